/*
 * One base XPath with parallel, index-aligned lists of derived paths and their column labels. A
 * derived path is an attribute name, or "" for element text. maxInstance is the largest number of
 * base matches seen in any record and sets how many times the group's columns repeat. It starts at
 * 1, so each group yields at least one set of columns.
 */
package it.quarozo.apps.generic.utils;

import java.util.ArrayList;
import java.util.List;

class ColumnGroup {
	private String xpathBase;
	private List xpathsDerived;
	private List labels;
	private int maxInstance = 1;
	
	public String toString() {
		return "xpathBase:" + xpathBase + "; "
				+  "maxInstance:"+ maxInstance + "; "
				+ "xpathsDerived:" + xpathsDerived + "; "
				+ "labels:" + labels;
	}
	
	/**
	 * Only raises the value, so after all records are scanned it holds the maximum. Counts of 0 or
	 * 1 leave the initial 1 in place.
	 */
	public void updateMaxInstance(int instanceNum) {
		if(instanceNum > maxInstance)
			maxInstance = instanceNum; 
	}

	public int getMaxInstance() {
		return maxInstance;
	}

	public String getXpathsDerivedAtIndex(int index) {
		return (String)xpathsDerived.get(index);
	}
	public int getXpathsDerivedSize() {
		return xpathsDerived.size();
	}
	public String getLabelAtIndex(int index) {
		return (String)labels.get(index);
	}

	public String getXpathBase() {
		return xpathBase;
	}
	/**
	 * Both lists grow together, so derived path i and label i always describe the same column.
	 */
	public void addDerivedPath(String derivedPath, String label) {
		xpathsDerived.add(derivedPath);
		labels.add(label);
	}
	public ColumnGroup(String xpathBase) {
		this.xpathBase = xpathBase;
		xpathsDerived = new ArrayList();
		labels = new ArrayList();
	}
}
