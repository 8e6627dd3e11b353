package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class to execute generic xml commands against the specified db.
 *
 */
public class ExecuteXMLCommand {
	private ServerObserver observer = null;
	private static Log log = LogFactory.getLogger(ExecuteXMLCommand.class);
	private Connessione connessione;
	private Document xmlCommand; 
	
	/**
	 * Create a new xml command ready to be sent to the db
	 * @param conn connection to be used
	 * @param xmlcommand_c the c of the command
	 * @param xmlcommand_bits the bits of the command
	 * @param cmdAttributes optional list of attributes to add to the root command element (if null then it will be ignored)
	 * @param xmlcommand_bst optional custom bst section (could be null or empty)
	 * @throws Exception 
	 */
	public ExecuteXMLCommand(Connessione conn, String xmlcommand_c, String xmlcommand_bits, Hashtable<String,String> cmdAttributes, String xmlcommand_bst) throws Exception {
		log.info("ExecuteXMLCommand(): conn: " + conn);
		log.info("ExecuteXMLCommand(): xmlcommand_c: " + xmlcommand_c);
		log.info("ExecuteXMLCommand(): xmlcommand_bits: " + xmlcommand_bits);
		log.info("ExecuteXMLCommand(): cmdAttributes: " + cmdAttributes);
		log.info("ExecuteXMLCommand(): xmlcommand_bst: " + xmlcommand_bst);
		String xmlCommandString;
		
		// The checks run in this order: connection, then c, then bits. Only the first failure is
		// thrown.
		if(conn != null && conn.isConnected()) {
			if(xmlcommand_c != null && xmlcommand_c.length() != 0) {
				if(xmlcommand_bits != null && xmlcommand_bits.length() != 0) {
					this.connessione = conn;
					
					xmlCommandString = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>";
					// c and bits are pasted into the markup as they are. A value that breaks the
					// XML makes parseText throw.
					xmlCommandString += "<cmd c=\"" + xmlcommand_c + "\"" + " bits=\"" + xmlcommand_bits + "\">";
					// The bst section is added only when it is non-empty. It is inserted as a raw
					// XML fragment, so it must be well-formed.
					xmlCommandString += ((xmlcommand_bst != null && xmlcommand_bst.length() > 0) ? "<bst>" + xmlcommand_bst + "</bst>" : "");
					xmlCommandString += "</cmd>";
					this.xmlCommand = DocumentHelper.parseText(xmlCommandString);
					
					// The attributes are added after parsing, so dom4j escapes their values. A key
					// named "c" or "bits" replaces that attribute. Hashtable gives no fixed order.
					if(cmdAttributes != null) {
						Enumeration<String> attrNames = cmdAttributes.keys();
						Element cmdEl = this.xmlCommand.getRootElement();
						while(attrNames.hasMoreElements()) {
							String attrName = attrNames.nextElement();
							cmdEl.addAttribute(attrName, cmdAttributes.get(attrName));
						}
					}
					
					log.info("ExecuteXMLCommand(): instance created");
					log.debug("ExecuteXMLCommand(): xml command is:\r\n\n" + xmlCommand.asXML() + "\n");
					
				} else {
					log.error("ExecuteXMLCommand(): xml command bits null or empty!");
					throw new Exception("Xml command bits null or empty!");
				}
			} else {
				log.error("ExecuteXMLCommand(): xml command code null or empty!");
				throw new Exception("Xml command code null or empty!");
			}
		} else {
			log.error("ExecuteXMLCommand(): connection is null or not connected!");
			throw new Exception("Connection is null or not connected!");
		}
	}
	
	/**
	 * This needs a successfully built instance. Each call sends the command again, serialized by
	 * asXML.
	 */
	public String sendCommand() throws Exception {
		log.info("ExecuteXMLCommand.sendCommand(): launching xml command...");
		log.debug("ExecuteXMLCommand.sendCommand(): xml command is:\r\n\n" + xmlCommand.asXML() + "\n");
		log.debug("ExecuteXMLCommand.sendCommand(): observer: " + observer);
		// -1 stands for "no observer" when calling the broker.
		int observerId = (observer!=null) ? observer.getObserverId() : -1;
		String res = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), xmlCommand.asXML(), observerId);
		if(observerId <= 0) { //if an observer was registered please skip presenting of result in order to prevent clogging up the log file
			log.debug("ExecuteXMLCommand.sendCommand(): xml command's result:\r\n\n" + res + "\n");
		}
		return res;
	}
	
	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}
}
