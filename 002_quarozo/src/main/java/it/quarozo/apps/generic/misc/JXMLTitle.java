/*
 * Parses one title rule into an ordered list of parts that JXMLTitles uses to build a text value.
 * The text inside the first braces becomes the target xpath under the table name, marked as an
 * attribute when it contains '@'. The text after the first closing brace is split into bare
 * tokens, which become JXMLTitleRule paths, and quoted literals, which become JXMLTitleDic
 * separators, all kept in source order.
 */
package it.quarozo.apps.generic.misc;

import java.util.ArrayList;
import java.util.List;

public class JXMLTitle {
	protected List myelements;
	protected String myxpath;
	protected String mytablename;
	protected boolean isAttribute=false;
	public final int TYPE_JXMLTitleRule=0;
	public final int TYPE_JXMLTitleDic=1;
	
	
	public JXMLTitle(String dbTable, String rule) throws Exception {
		try {
			this.myelements=new ArrayList(0);	
			mytablename=dbTable;
			this.parseTitleRule(rule);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public int size(){
		return this.myelements.size();
	}
	
	public boolean isAttribute(){
		return this.isAttribute;
	}
	
	protected void parseTitleRule(String rule) throws Exception {
		try{
			if((rule.indexOf('{')!=-1)&&(rule.indexOf('}')!=-1)){
				this.myxpath="/"+mytablename+"/"+rule.substring(rule.indexOf('{')+1,rule.indexOf('}'));
				if(this.myxpath.indexOf('@')!=-1){
					this.isAttribute=true;
				}
				// The rule's final character is dropped; everything between the first '}' and that
				// character forms the body.
				String xwrule=rule.substring(rule.indexOf('}')+1,rule.length()-1);
				
				int actualTypeRecognized=-1;
				boolean recognizedObject=false;
				StringBuffer readObject=new StringBuffer("");
				// A space ends a bare token but is kept inside quotes; a quote opens a literal,
				// the next quote closes it, and a quote inside a bare token is ignored. Body `name
				// "~ - " date` yields a rule for table/name, a literal "~ - " and a rule for
				// table/date, the last one flushed when the final character is reached.
				for(int k=0; k<xwrule.length(); k++){
					if(xwrule.charAt(k)==' '){
						if(actualTypeRecognized==TYPE_JXMLTitleDic){
							readObject.append(xwrule.charAt(k));
						} else {
							if((actualTypeRecognized!=-1)&&(actualTypeRecognized!=TYPE_JXMLTitleDic)&&(!readObject.toString().equals(""))){
								recognizedObject=true;
							}
						}
					} else {
						if(xwrule.charAt(k)=='"'){
							if(actualTypeRecognized==TYPE_JXMLTitleDic){
								recognizedObject=true;
							} else {
								if(actualTypeRecognized==-1){
									actualTypeRecognized=TYPE_JXMLTitleDic;
								}
							}
						} else {
							if(actualTypeRecognized==-1){
								actualTypeRecognized=TYPE_JXMLTitleRule;
							}
							readObject.append(xwrule.charAt(k));
						}
					}
					if(k==xwrule.length()-1){
						recognizedObject=true;
					}
					if(recognizedObject){
						if(actualTypeRecognized!=-1){
							switch(actualTypeRecognized){
								case TYPE_JXMLTitleRule:
								{
									this.myelements.add(new JXMLTitleRule(mytablename+"/"+readObject.toString()));
									break;
								}
								case TYPE_JXMLTitleDic:
								{
									this.myelements.add(new JXMLTitleDic(readObject.toString()));
									break;
								}
							}
							// Resetting after each emitted part lets runs of spaces pass without
							// producing empty parts.
							recognizedObject=false;
							actualTypeRecognized=-1;
							readObject=new StringBuffer("");
						}
					}
				}
			} else {
				throw new Exception("No xpath {XML,...} in the rule");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public String getXPath(){
		return this.myxpath;
	}
	
	public Object getJXMLTitleElement(int pos) throws Exception {
		try{
			return this.myelements.get(pos);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Tells callers which cast is valid for the part at pos; an index out of range throws from the
	 * list.
	 */
	public int getJXMLTitleElementType(int pos) throws Exception {
		try{
			if(this.myelements.get(pos) instanceof JXMLTitleRule){
				return TYPE_JXMLTitleRule;
			} else {
				if(this.myelements.get(pos) instanceof JXMLTitleDic){
					return TYPE_JXMLTitleDic;
				} else {
					throw new Exception("undefined type object");
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
	}

}
