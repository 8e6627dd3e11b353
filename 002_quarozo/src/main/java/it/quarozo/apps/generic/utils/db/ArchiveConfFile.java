package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.broker.Broker;
import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.XMLDocument;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * Wraps the management of the conf.xml file of an archive in order to obtain easily values of particular profiles defined in the db and much more
 *
 */
public class ArchiveConfFile {
	private static Log log = LogFactory.getLogger(ArchiveConfFile.class);
	
	/**
	 * The constructor replaces %DB% with the archive name before sending.
	 */
	private String xmlCommand = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><cmd c=\"5\" bits=\"x11\" arc=\"%DB%\"></cmd>";
	private org.dom4j.Document confFile = null;
	private String dbName;
	
	/**
	 * Load the conf.xml file of the specified db.
	 * If conn is not null (and connected) then it will be used without change its state, otherwise provided db will be connected using xwHost and xwPort.
	 * Connection will be closed only if it was not given
	 * @param db
	 * @param conn
	 * @param xwHost 
	 * @param xwPort 
	 * @throws Exception
	 */
	public ArchiveConfFile(String db, Connessione conn, String xwHost, int xwPort) throws Exception {
		log.info("ArchiveConfFile(): trying to load conf.xml of archive \"" + db + "\" using connection " + ((conn == null) ? "null" : "" + conn.getConnection()));
		this.dbName = db;
		// This records ownership: only a connection opened by this constructor gets disconnected,
		// and a caller's connection keeps its state.
		boolean disconnect = false;
		int connection;
		
		if(conn != null && conn.isConnected()) {
			connection = conn.getConnection();
		} else {
			log.info("ArchiveConfFile(): connecting to db \"" + db + "\"...");
			conn = new Connessione(xwHost, xwPort);
			conn.connect(db);
			connection = conn.getConnection();
			disconnect = true;
		}
		
		String resp;
		try {
			Broker broker = conn.getBroker();
			String cmd = XmlReplacer.replaceString(this.xmlCommand, "%DB%", db);
			log.info("ArchiveConfFile(): getting conf.xml of db \"" + db + "\" using command: " + cmd);
			resp = broker.XMLCommand(connection, db, cmd);
		} catch(Exception ex) {
			log.error("ArchiveConfFile(): got exception!", ex);
			throw ex;
		} finally {
			// The finally block disconnects an owned connection even when the command fails.
			// Parsing happens after this, using only the response already in memory.
			if(disconnect) {
				log.info("ArchiveConfFile(): disconnecting from db \"" + db + "\"...");
				conn.disconnect();
			}
		}
		log.trace("ArchiveConfFile(): command's result:\r\n" + resp + "\n");
		
		log.info("ArchiveConfFile(): extracting conf's xml...");
		// The bytes are encoded with the charset declared in the response itself, so the parser
		// decodes the same characters the broker sent.
		org.w3c.dom.Document xmlResp = XMLDocument.createDocument(resp.getBytes(XMLCommand.getEncoding(resp)));
		// The conf XML is carried as CDATA inside the bst element. It is trimmed because parseText
		// rejects anything before the XML declaration.
		Node confNode = XMLDocument.getNode(xmlResp.getDocumentElement(), "bst.$cdata");
		String conf = confNode.getNodeValue().trim();
			
		log.info("ArchiveConfFile(): parsing xml...");
		confFile = DocumentHelper.parseText(conf);
		log.info("ArchiveConfFile(): conf.xml loaded");
	}
	
	/**
	 * Get the value of the specified profile (in the conf, @type attribute)
	 * @param profileType
	 * @return
	 */
	public String getProfileValue(String profileType) {
		// Only the first profile with that type is used. Null means no such profile, or a profile
		// without a value attribute.
		Element profile = (Element) confFile.selectSingleNode("//profile[@type=\"" + profileType + "\"]");
		if(profile != null) {
			return profile.attributeValue("value");
		}
		return null;
	}
	
	/**
	 * Get the name of the db related to this conf file
	 * @return
	 */
	public String getDbName() {
		return this.dbName;
	}
	
	public String asXml() {
		return confFile.asXML();
	}

	public Document getDocument() {
		return confFile;
	}
	
	public org.dom4j.Node selectSingleNode(String xpath) {
		return confFile.selectSingleNode(xpath);
	}
	
    @SuppressWarnings("rawtypes")
	public List selectNodes(String xpath) {
		return confFile.selectNodes(xpath);
	}

    public Element getRootElement() {
    	return confFile.getRootElement();
    }
    
    /**
     * Get the unique rule name for the primary node with specified name
     * @param udName
     * @return
     */
    public String getUniqueRule(String udName) {
    	//<unique_rule unique="yes" search_rule="idx_dotacao_car"/>
    	org.dom4j.Node uniqueRuleNode = confFile.selectSingleNode("//primary_node[@ud_name=\"" + udName + "\"]/unique_rule/@search_rule");
    	// Null means there is no primary_node with that ud_name, or it has no search_rule.
    	if(uniqueRuleNode != null) {
    		return uniqueRuleNode.getText();
    	} else {
    		return null;
    	}
    }
	
}
