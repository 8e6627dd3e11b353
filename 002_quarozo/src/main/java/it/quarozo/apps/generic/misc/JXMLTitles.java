/*
 * Holds one or more parsed title rules for a table and writes the resulting titles into a dom4j
 * document. For each rule, refreshTitle concatenates plain literals with the text of nodes matched
 * by each rule path, while '~'-marked literals wrap those matches through Composer. The result is
 * set on every node matching the rule's xpath, or a node is created along that path when none
 * matches. Rules run in the order given, so a later rule reads the document as earlier ones left
 * it.
 */
package it.quarozo.apps.generic.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JXMLTitles {
	protected List mytitles;
	protected String mytablename;
	
	public JXMLTitles(String tablename, String rule) throws Exception {
		try{
			this.mytablename=tablename;
			this.mytitles=new ArrayList(0);
			this.mytitles.add(this.parseTitleRule(rule));
		} catch (Exception e) {
			throw e;
		}
	}
	
	public JXMLTitles(String tablename, Vector rules) throws Exception {
		this.mytitles=new ArrayList(0);
		this.mytablename=tablename;
		for(int h=0; h<rules.size(); h++){
			this.mytitles.add(this.parseTitleRule(rules.elementAt(h).toString()));
		}
	}

	protected JXMLTitle parseTitleRule(String rule) throws Exception{
		try {
			return (new JXMLTitle(this.mytablename, rule));
		} catch (Exception e) {
			throw e;
		}
	}
	
	public int size() throws Exception {
		try{
		return this.mytitles.size();
		} catch (Exception e) {
			throw e;
		}
	}

	public JXMLTitle get(int pos) throws Exception {
		try{
			return (JXMLTitle)this.mytitles.get(pos);
		} catch (Exception e) {
			throw e;
		}
	}
	/*
	 * Creates an attribute using the xpath
	 */
	protected void createAttributewithXpath(String xpath, String value, Document document) throws Exception {
		try {
			// The attribute name is what follows the last '@', and the element path is what
			// precedes it minus one character, the slash before '@': "/doc/meta/@title" gives name
			// title and parts doc and meta.
			String attribname=xpath.substring(xpath.lastIndexOf('@')+1,xpath.length());
			String[] parts=xpath.substring(0,xpath.lastIndexOf('@')-1).split("/");
			/*
			 * jumps empty items as /dpzw/dokumenty <- dokumenty is the third item
			 */
			Vector reduced=new Vector();
			for(int z=0; z<parts.length; z++){
				if(!parts[z].trim().equals("")){
					reduced.addElement(parts[z]);
				}
			}
			/*
			 * Root is reduced.elementAt(0)
			 */
			Element position=document.getRootElement();
			for(int k=1; k<reduced.size();k++){
				List temp=position.selectNodes(reduced.elementAt(k).toString());
				boolean found=false;
				Element added;
				for(int l=0; l<temp.size();l++){
					if(temp.get(l) instanceof org.dom4j.Element){
						position=(Element)temp.get(l);
						found=true;
						break;
					}
				}
				if((!found)){
					added=DocumentHelper.createElement(reduced.elementAt(k).toString());
					position.add(added);
					position=added;
				}
			}
			position.addAttribute(attribname,value.toString());
		} catch (Exception e) {
			throw e;
		}
	}
	
	/*
	 * Creates an element using the xpath
	 */
	protected void createElemetwithXpath(String xpath, String value, Document document) throws Exception {
		try {
			// Intermediate parts are found or created as for attributes, but the last part is
			// always created anew with the value even if such an element exists; with a single
			// part the new element is added under the root.
			String[] parts=xpath.split("/");
			/*
			 * jumps empty items as /dpzw/dokumenty/ <- dpzw is the second item
			 */
			Vector reduced=new Vector();
			for(int z=0; z<parts.length; z++){
				if(!parts[z].trim().equals("")){
					reduced.addElement(parts[z]);
				}
			}
			/*
			 * Root is reduced.elementAt(0)
			 */
			Element position=document.getRootElement();
			Element added;
			if(reduced.size()>1){
				for(int k=1; k<reduced.size()-1;k++){
					List temp=position.selectNodes(reduced.elementAt(k).toString());
					boolean found=false;
					for(int l=0; l<temp.size();l++){
						if(temp.get(l) instanceof org.dom4j.Element){
							position=(Element)temp.get(l);
							found=true;
							break;
						}
					}
					if(!found){
						added=DocumentHelper.createElement(reduced.elementAt(k).toString());
						position.add(added);
						position=added;
					}
				}
			}
			if(reduced.size()>0){
				added=DocumentHelper.createElement(reduced.elementAt(reduced.size()-1).toString());
				added.setText(value.toString());
				position.add(added);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the text for one rule: lv before the first value, rv between values and rv1 after the
	 * last, using element text or attribute value for each node. With one value, rv is also
	 * appended when rv1 is empty and lv is not, so lv "(", rv ")" and value A give "(A)"; no
	 * values give an empty string.
	 */
	protected String Composer(List values, String lv, String rv, String rv1){
		StringBuffer result=new StringBuffer("");
		if(values.size()>0){
			result.append(lv);
		}
		for(int z=0; z<values.size(); z++){
			if(values.get(z) instanceof org.dom4j.Element){
				result.append(((Element)values.get(z)).getText());
			}
			if(values.get(z) instanceof org.dom4j.Attribute){
				result.append(((Attribute)values.get(z)).getValue());
			}
			if(z<values.size()-1){
				result.append(rv);
			}
		}
		if(values.size()==1){
			if((rv1.equals(""))&&(!rv.equals(""))){
				if(!lv.equals("")){	
					result.append(rv);
				}
			}
		}
		if(values.size()>0){
			if(!rv1.equals("")){	
				result.append(rv1);
			}
		}
		
		return result.toString();
	}

	
	protected void refreshTitle(int pos, Document document) throws Exception{
		try{
			boolean found=false;
			JXMLTitle thistitle=(JXMLTitle)this.get(pos);
			String xpath=thistitle.getXPath();
			StringBuffer title= new StringBuffer("");
			boolean foundelement=false;
			boolean firstelement=true;
			List valuesfound = new ArrayList(0);
			/*
			 * Building the Title
			 */
			String leftopt="";
			String rightopt="";
			String rightopt1="";

			for(int z=0; z<thistitle.size(); z++){
				// Plain literals go straight into the title; literals marked with '~' are used
				// only as lv, rv or rv1 of an adjacent rule.
				if(thistitle.getJXMLTitleElementType(z)==thistitle.TYPE_JXMLTitleDic){
					if(((JXMLTitleDic)thistitle.getJXMLTitleElement(z)).IsNormal()){
						title.append(((JXMLTitleDic)thistitle.getJXMLTitleElement(z)).getValue ());
					}
				} else if(thistitle.getJXMLTitleElementType(z)==thistitle.TYPE_JXMLTitleRule){
					leftopt="";
					rightopt="";
					rightopt1="";
					// The // prefix matches the rule path at any depth, and all matches are passed
					// to Composer.
					valuesfound = document.getRootElement().selectNodes("//"+((JXMLTitleRule)thistitle.getJXMLTitleElement(z)).getPath());
					// A left-marked literal just before the rule becomes its prefix, a
					// right-marked literal just after it the separator, and a second right-marked
					// literal after that the suffix.
					if(z>0){
						if((thistitle.getJXMLTitleElementType(z-1)==thistitle.TYPE_JXMLTitleDic)&&(((JXMLTitleDic)(thistitle.getJXMLTitleElement(z-1))).IsLeftRule())){
							leftopt=((JXMLTitleDic)(thistitle.getJXMLTitleElement(z-1))).getValue();
						}
					}
					if(z<thistitle.size()-1){
						if((thistitle.getJXMLTitleElementType(z+1)==thistitle.TYPE_JXMLTitleDic)&&(((JXMLTitleDic)(thistitle.getJXMLTitleElement(z+1))).IsRightRule())){
							rightopt=((JXMLTitleDic)(thistitle.getJXMLTitleElement(z+1))).getValue();
						}
					}
					if(z<thistitle.size()-2){
						if((thistitle.getJXMLTitleElementType(z+1)==thistitle.TYPE_JXMLTitleDic)&&(((JXMLTitleDic)(thistitle.getJXMLTitleElement(z+1))).IsRightRule())&&(thistitle.getJXMLTitleElementType(z+2)==thistitle.TYPE_JXMLTitleDic)&&(((JXMLTitleDic)(thistitle.getJXMLTitleElement(z+2))).IsRightRule())){
							rightopt1=((JXMLTitleDic)(thistitle.getJXMLTitleElement(z+2))).getValue();
						}
					}
					title.append(Composer(valuesfound,leftopt,rightopt,rightopt1));
				}
			}
			if(thistitle.isAttribute()){
				// xpath already begins with '/', so the query becomes "//table/..." and matches at
				// any depth; every match receives the same title.
				List myattrbtndlst=document.getRootElement().selectNodes("/"+xpath);
				if(myattrbtndlst.size()>0){
					for(int k=0; k<myattrbtndlst.size(); k++){
						((Attribute)myattrbtndlst.get(k)).setValue(title.toString());
					}
				} else {
					this.createAttributewithXpath(xpath,title.toString(),document);
				}
			} else {
				List mylmntndlst=document.getRootElement().selectNodes("/"+xpath);
				if(mylmntndlst.size()>0){
					for(int k=0; k<mylmntndlst.size(); k++){
						((Element)mylmntndlst.get(k)).setText(title.toString());
					}
				} else {
					this.createElemetwithXpath(xpath,title.toString(),document);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Rules are refreshed in list order, and an exception from one stops the remaining ones.
	 */
	public void refreshTitles(Document document) throws Exception{
		try {
			for(int k=0; k<this.size(); k++){
				this.refreshTitle(k, document);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
}
