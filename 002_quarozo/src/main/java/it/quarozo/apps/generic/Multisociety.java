/*
 * Loads the society list from the classpath resource META-INF/multisocieta/societa.xml into a
 * lazily created singleton and returns filtered copies of it for select boxes.
 * getSocietyXMLForUser clones the loaded document. It then keeps only the codes the user may see,
 * unless the list holds the all-societies marker, and can mark a default as selected. The other
 * methods build on that clone to add an empty first option or to join the remaining codes into a
 * string.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Multisociety {
	
  private static Multisociety instance = null;
  private Log log = LogFactory.getLogger(Multisociety.class);
  private XMLDocumento societyXML = null;
  private final String SOCIETY_ALL = "TUTTE";
  private final String SOCIETY_NOT_SELECTED = "_";

  private Multisociety() {
    try {
      byte[] b = GenericUtils.loadResource("META-INF/multisocieta/societa.xml");
      societyXML = new XMLDocumento(new String(b, "iso-8859-1"));
    }
    catch(Exception e) {
      // The failure is only logged, so the instance still exists with societyXML null, and every
      // method that then reads it throws a NullPointerException.
      log.error("Errore in caricamento/parsing di 'multisocieta/societa.xml'", e);
    }
  }

  public static Multisociety getInstance() {
    if (instance == null) instance = new Multisociety();
    return instance;
  }
  
  public XMLDocumento getSocietyXMLForUser(String userSocietyList, String selectedSociety) throws Exception {
    return getSocietyXMLForUser(userSocietyList, selectedSociety, null);
  }


  /**
   * Prepare society select box for a defined user
   */
  public XMLDocumento getSocietyXMLForUser(String userSocietyList, String selectedSociety, String defaultSociety) throws Exception {
    // Works on a clone, so detaching nodes and moving the selected attribute never change the
    // shared document that later calls start from.
    XMLDocumento clonedSocietyXML = (XMLDocumento)societyXML.clone();
    //search for society requested
    if (selectedSociety != null && selectedSociety.trim().length() > 0 && !selectedSociety.equals(SOCIETY_NOT_SELECTED))
      userSocietyList = selectedSociety;

    // Wrapping the list and each code in commas makes indexOf match whole codes only: "A,B"
    // becomes ",A,B,", so code "B" matches ",B," while code "AB" looks for ",AB," and is removed.
    userSocietyList = new StringBuilder(",").append(userSocietyList).append(",").toString();
 
    int idx = XmlReplacer.indexOfIgnoreCase(userSocietyList, SOCIETY_ALL);
    // if SOCIETY_ALL not in user list -> keep only the societies in the user list
    if (idx == -1) {
      //search for every society in list, and delete if not in user list
      List l = clonedSocietyXML.selectNodes("/societa_select/societa");
      for (int i = 0; i < l.size(); i++) {
        Element el = (Element)l.get(i);
        if (userSocietyList.indexOf(new StringBuilder(",").append(el.attributeValue("cod")).append(",").toString()) ==-1)
          el.detach();
      }
    }
    // The default applies only if a society with exactly that cod survives filtering; otherwise
    // selected attributes from the file stay untouched.
    if (defaultSociety != null) {
      Element el = (Element)clonedSocietyXML.selectSingleNode(new StringBuilder("/societa_select/societa[@cod=\"").append(defaultSociety).append("\"]").toString());
      if (el != null) {
        //remove other selected
        clonedSocietyXML.removeXPath("/societa_select/societa/@selected");
        el.addAttribute("selected", "selected");
      }
    }
    return clonedSocietyXML;
  }

  public String getSocietyNameByCode(String societyCod) {
    return societyXML.getElementText(new StringBuilder("/societa_select/societa[@cod=\"").append(societyCod).append("\"]").toString(), "").trim();
  }
  
  public XMLDocumento getSocietyXMLForUserWithEmptyVal(String userSocietyList, String selectedSociety) throws Exception {
    return getSocietyXMLForUserWithEmptyVal(userSocietyList, selectedSociety, false);
  }

  public XMLDocumento getSocietyXMLForUserWithEmptyVal(String userSocietyList, String selectedSociety, boolean selectEmptyVal) throws Exception {
    XMLDocumento doc = getSocietyXMLForUser(userSocietyList, selectedSociety, null);
    List l = doc.selectNodes("/societa_select/societa");
    // With zero or one society the document is returned as it is, so no empty choice is added.
    if (l.size() > 1) {
      for (int i=0; i<l.size(); i++) {
        Element el = (Element)l.get(i);
        el.detach();
      }
      // All options are detached and added back after a new element with an empty cod, so the
      // empty choice comes first and the others keep their order.
      Element el = DocumentHelper.createElement("societa");
      el.addAttribute("cod", "");
      if (selectEmptyVal) el.addAttribute("selected", "selected");
      doc.getRootElement().add(el);
      for (int i=0; i<l.size(); i++) {
        Element current = (Element)l.get(i);
        if (selectEmptyVal && current.attribute("selected") != null)
          current.attribute("selected").detach();
        doc.getRootElement().add(current);
      }
      return doc;
    }
    return doc;
  }
    
  public XMLDocumento getSocietyXML() throws Exception {
    return (XMLDocumento)(societyXML.clone());
  }


  public String getSocietyListForUser() throws Exception {
    String societies = "";
    // "Tutte" is checked against SOCIETY_ALL by XmlReplacer.indexOfIgnoreCase; when it matches,
    // nothing is filtered and every code is joined in file order, e.g. "A,B,C".
    XMLDocumento doc = getSocietyXMLForUser("Tutte", SOCIETY_NOT_SELECTED, null);
    List l = doc.selectNodes("/societa_select/societa");
    for (int i = 0; i < l.size(); i++) {
      societies += ((Element)l.get(i)).attributeValue("cod") + (i != l.size()-1?",":"");
    }
    return societies;
  }
  
  public String getSocietyCodesForUser(String userSocietyList, String selectedSociety, String separator) throws Exception {
    XMLDocumento listaSoc = getSocietyXMLForUser(userSocietyList,selectedSociety,null);
    String listaCod = "";
    List codici = listaSoc.selectNodes("//societa/@cod");
    // A null separator falls back to a comma, and no separator follows the last code.
    if (separator == null)
      separator = ",";
    for (int j=0; j<codici.size(); j++)
      listaCod = listaCod + ((Node)codici.get(j)).getText() + (j<codici.size()-1 ? separator : "");
    return listaCod;
  } 

}
