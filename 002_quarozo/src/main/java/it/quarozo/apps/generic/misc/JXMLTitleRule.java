/*
 * Holds the table-relative path of one rule token; getPath returns it unchanged and ISRmDup is
 * always false.
 */
package it.quarozo.apps.generic.misc;

public class JXMLTitleRule {
	protected String valueread;
	protected String myxpath;
	protected boolean rmdup;
	public String getPath(){
		return myxpath;
	}

	public boolean ISRmDup(){
		return rmdup;
	}

	public JXMLTitleRule(String s) {
		this.valueread=s;
		this.myxpath=this.valueread;
		this.rmdup=false;
	}

}
