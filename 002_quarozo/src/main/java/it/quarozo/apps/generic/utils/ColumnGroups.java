/*
 * Splits export XPaths into a base element path and a derived attribute part. Paths with the same
 * base are grouped into one ColumnGroup, kept in first-seen order. updateMaxInstanceForPaths then
 * records, per group, the most base matches found in a record.
 */
package it.quarozo.apps.generic.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

class ColumnGroups {

	private Map columnGroups = new HashMap();
	/**
	 * Records insertion order, which the HashMap does not keep, so columns follow the order of the
	 * input xpaths.
	 */
	private List columnGroupsKeys = new ArrayList();
	public String toString() {
		String ret = "";
		for(int i=0; i < columnGroupsKeys.size(); i++) {
			String xpathBase = (String)columnGroupsKeys.get(i);
			ColumnGroup cG = (ColumnGroup)columnGroups.get(xpathBase);
			ret += "columnGroup" + Integer.toString(i) + ":" 
						+ cG.toString() + " ";
		}
		return ret;
	}

	public void updateMaxInstanceForPaths(Element informationUnit) {
		for(int i=0; i < columnGroupsKeys.size(); i++) {
			String xpathBase = (String)columnGroupsKeys.get(i);
			ColumnGroup cG = (ColumnGroup)columnGroups.get(xpathBase);
			// An empty base means the record element itself, which always counts as one instance,
			// so nothing is selected.
			if(xpathBase.length() > 0) {
				List els = informationUnit.selectNodes(xpathBase);
				cG.updateMaxInstance(els.size());
			}
		}
	}

	public List getGroups() {
		List groupsL = new ArrayList();
		for(int i=0; i < columnGroupsKeys.size(); i++) {
			groupsL.add(columnGroups.get((String)columnGroupsKeys.get(i)));
		}
		return groupsL;
	}
	
	/**
	 * labels must have at least as many entries as xpaths. Entries are paired by index.
	 */
	public ColumnGroups(String[] xpaths, String[] labels) {
		for(int i=0; i < xpaths.length; i++) {
			String xpath = xpaths[i];
			String label = labels[i];
			String xpathBase = getXpathBase(xpath);
			String derivedPath = getXpathDerived(xpath);
			ColumnGroup columnGroup = getColumnGroup(xpathBase);
			addDerivedPathToColumnGroup(columnGroup,derivedPath,label);
		}
	}
	private void addDerivedPathToColumnGroup(ColumnGroup columnGroup,
			String derivedPath, String label) {
		columnGroup.addDerivedPath(derivedPath,label);
	}
	private ColumnGroup getColumnGroup(String xpathBase) {
		ColumnGroup columnGroup = (ColumnGroup)columnGroups.get(xpathBase);
		if(columnGroup == null) {
			columnGroup = new ColumnGroup(xpathBase);
			columnGroups.put(xpathBase,columnGroup);
			columnGroupsKeys.add(xpathBase);
		}
		return columnGroup;
	}
	private String getXpathDerived(String xpath) {
		if(indexOfStartAttribute(xpath) != -1) 
			return xpath.substring((indexOfStartAttribute(xpath)+1));
		else return "";
	}
	private String getXpathBase(String xpath) {
		// For example, "a/b/@id" gives base "a/b", derived "id". "a/b" gives base "a/b", derived
		// "" (element text).
		if(indexOfStartAttribute(xpath) != -1) xpath = xpath.substring(0,indexOfStartAttribute(xpath));
		if(xpath.endsWith("/")) xpath = xpath.substring(0,(xpath.length()-1));
		return xpath;
	}
	private int indexOfStartAttribute(String xpath) {
		if(xpath.indexOf("[") == -1) return xpath.lastIndexOf("@");
		else if(xpath.lastIndexOf("]") < xpath.lastIndexOf("@") ) return xpath.lastIndexOf("@");
		else return -1;
	}
	
}
