/*
 * Holds one quoted literal of a title rule, where a '~' marks it as a separator for a neighbouring
 * rule rather than plain text. A leading '~' sets rightrule, a trailing one after trimming sets
 * leftrule and wins if both apply, and getValue strips every '~'.
 */
package it.quarozo.apps.generic.misc;

public class JXMLTitleDic {
	protected String valueread;
	protected boolean normal=true;
	protected boolean leftrule;
	protected boolean rightrule;
	
	public boolean IsLeftRule(){
		return this.leftrule;
	}
	public boolean IsRightRule(){
		return this.rightrule;
	}
	public boolean IsNormal(){
		return this.normal;
	}
	public String getValue(){
		if(this.normal){
			return valueread;
		} else {
			return valueread.replaceAll("~","");
		}
	}
	
	public JXMLTitleDic(String s) {
		this.valueread=s;
		if(s.indexOf('~')!=-1){
			this.normal=false;
			if(s.indexOf('~')==0){
				this.rightrule=true;
				this.leftrule=false;
			}
			if(s.trim().indexOf('~')==s.trim().length()-1){
				this.rightrule=false;
				this.leftrule=true;
			}
		}
	}

}
