package it.quarozo.apps.generic;

import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Informazioni sulle chiavi di un database, ottenute in XML dal Broker.
 */
public class DbXmlKeys {
	private String stringDbIdxInfo; /*stringa X getDocXMLKeys*/
	private Document dbIdxInfo; /* Rappresentazione del db in un Document DOM*/
	private Broker broker;
	private static Log log = LogFactory.getLogger(DbXmlKeys.class);

	/**
	 * Parses the given XML string into a Document
	 */
	private Document createDocFromString(String theContent)throws DocumentException {
		return DocumentHelper.parseText(theContent);
	}

	public DbXmlKeys(int connId, String dbName, Broker b) throws DocumentException,	SQLException {
		broker = b;
		// Broker errors surface as SQLException. Malformed XML surfaces as DocumentException from
		// the parse below.
		stringDbIdxInfo = new String(broker.XMLKeys(connId, dbName));
		dbIdxInfo = createDocFromString(stringDbIdxInfo);
	}


	/**
	 * Gets the stringDbIdxInfo attribute of the DbXmlKeys object
	 * 
	 * @return The StringDbIdxInfo value
	 */
	public String getStringDbIdxInfo() {
		return stringDbIdxInfo;
	}


	/**
	 * Gets the dbIdxInfo attribute of the DbXmlKeys object
	 * 
	 * @return The DbIdxInfo value
	 */
	public Document getDbIdxInfo() {
		return dbIdxInfo;
	}
	
	/** Get the alias atributes (if present) for the specified thAlias */
	public Object[] getIdxAlias(String thAlias) {
		ArrayList retList=new ArrayList();
		
		// name() matches the literal tag name 'pathelem', so a prefixed element would not match.
		List l = dbIdxInfo.selectNodes("//*[name()='pathelem']");
		for (int j = 0; j < l.size(); j++){
			Element el=(Element)l.get(j);
			String thAttr=el.attributeValue("th_alias");
			if (thAttr != null && thAttr.equals(thAlias)) {
				String aliasAttr=el.attributeValue("alias");
				// Distinct, non-empty aliases in document order; an empty array when nothing
				// matches.
				if (aliasAttr != null && aliasAttr.length()>0 && !retList.contains(aliasAttr)) {
					retList.add(aliasAttr);
					log.debug("DbXmlKeys.getIdxAlias(): found alias \""+aliasAttr+"\" for thkey \""+thAlias+"\"");
				}
			}
		}
		return retList.toArray();
	}
}
