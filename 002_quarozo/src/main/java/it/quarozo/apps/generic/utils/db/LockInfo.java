/*
 * Fetches lock information from the broker and answers queries about which documents are locked,
 * by whom and since when. The constructor picks a query (one document, one user's locks, or all
 * locks), sends it through sendXMLCommand and keeps the parsed reply in lockInfo. sendXMLCommand
 * retries with bits="6" if the bits="12" command fails or answers empty. A reply made of dtl
 * elements is rewritten by rebuildXML into the same document/usr/time shape as a direct reply, so
 * the getters can run the same XPath queries on either kind.
 */
package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class LockInfo {
	private static Log log = LogFactory.getLogger(LockInfo.class);
	
	/**
	 * Set only by the constructor, which otherwise throws, so the getters can rely on it being
	 * non-null.
	 */
	private Document lockInfo = null;
	
	/**
	 * @param conn Connessione
	 * @param physdoc physdoc
	 * @throws Exception
	 */
	public LockInfo(Connessione conn, int physdoc) throws Exception {
		this(conn, physdoc, null);
	}
	
	/**
	 * @param conn Connessione
	 * @param user login utente
	 * @throws Exception
	 */
	public LockInfo(Connessione conn, String user) throws Exception {
		// A physdoc of -1 (or any value not above zero) means no document filter in the full
		// constructor.
		this(conn, -1, user);
	}
	
	/**
	 * @param conn Connessione
	 * @throws Exception
	 */
	public LockInfo(Connessione conn) throws Exception {
		this(conn, -1, null);
	}
	
	/**
	 * @param conn Connessione
	 * @param physdoc physdoc del documento lockato per il quale estrarre le informazioni del lock
	 * @param user login utente per il quale estrarre l'informazione di lock
	 * @throws Exception
	 */
	public LockInfo(Connessione conn, int physdoc, String user) throws Exception {
		log.debug("LockInfo(Connessione, int, String): conn: " + conn);
		log.debug("LockInfo(Connessione, int, String): physdoc: " + physdoc);
		log.debug("LockInfo(Connessione, int, String): user: " + user);
		
		// A document and a user cannot be combined. Passing a physdoc above zero together with a
		// non-empty login fails before anything is sent.
		if (physdoc > 0 && user != null && user.length() > 0)
			throw new Exception("Parameters error! See constructor's javadoc for details.");
		
		String xwCommand = null;
		// The user branch builds the command by hand so that usr can be set. The ampersand is
		// replaced first so that the entities added afterwards are not escaped a second time.
		if (user != null && user.length() > 0) {
			log.debug("LockInfo(Connessione, int, String): getting lock info for documents locked by user '" + user + "'");
			// escape the login so it cannot break out of the attribute value
			String escapedUser = user.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			xwCommand = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><cmd c=\"4\" bits=\"12\" usr=\"" + escapedUser + "\">";
		}
		else {
			if (physdoc > 0)
				log.debug("LockInfo(Connessione, int, String): getting lock info for document '" + physdoc + "'");
			else
				log.debug("LockInfo(Connessione, int, String): getting lock info for all locked documents");
			// Without a physdoc above zero, the two-argument XMLCommand asks for every locked
			// document.
			XMLCommand xmlCommand = (physdoc > 0 ? new XMLCommand(4, 12, physdoc) : new XMLCommand(4, 12));
			xmlCommand.encoding = "iso-8859-1";
			xwCommand = xmlCommand.toString();
		}
		log.debug("LockInfo(Connessione, int, String): sending xml command: " + xwCommand);
		
		String commandResult = sendXMLCommand(conn, xwCommand);
		// A reply already containing document elements is parsed as is. Only a dtl-style reply
		// needs rebuilding, and anything else makes the constructor throw.
		if (commandResult.indexOf("<document") != -1) {
			log.debug("LockInfo(Connessione, int, String): parsing response: " + commandResult);
			lockInfo = DocumentHelper.parseText(commandResult);
		}
		else if (commandResult.indexOf("<dtl") != -1) {
			log.debug("LockInfo(Connessione, int, String): rebuilding and parsing response: " + commandResult);
			rebuildXML(commandResult);
		}
		else {
			log.error("LockInfo(Connessione, int, String): unknown server response: " + commandResult);
			throw new Exception("Unknown server response!");
		}
	}
	
	/**
	 * A reply containing this exact acknowledgement with no content counts as empty and triggers
	 * the bits="6" retry.
	 */
	private static final String cmd6Errore = "<rsp ack=\"1\" e=\"0\"></rsp>";
	/**
	 * Sends cmd once. On an exception or an empty acknowledgement it rewrites bits="12" to
	 * bits="6" and sends again. An exception from the retry is not caught and reaches the
	 * constructor.
	 */
	private String sendXMLCommand(Connessione conn, String cmd) throws Exception {
		log.debug("LockInfo.sendXMLCommand(): sending xml command: " + cmd);
		String commandResult = null;
		boolean sendOldCmd = false;
		try {
			commandResult = conn.getBroker().XMLCommand(conn.getConnection(), conn.getDb(), cmd);
			log.debug("LockInfo.sendXMLCommand(): got response: " + commandResult);
			
			if (commandResult.indexOf(cmd6Errore) != -1) {
				log.warn("LockInfo.sendXMLCommand(): empty response --> trying to use old command 4 bits 6");
				sendOldCmd = true;
			}
		} catch (Exception ex) {
			log.error("LockInfo.sendXMLCommand(): got exception:", ex);
			log.warn("LockInfo.sendXMLCommand(): trying to use old command 4 bits 6");
			sendOldCmd = true;
		}
		
		if (sendOldCmd) {
			// replaceAll takes a regular expression, but this pattern has no special characters,
			// so it matches the literal attribute text.
			cmd = cmd.replaceAll("bits=\"12\"", "bits=\"6\"");
			log.debug("LockInfo.sendXMLCommand(): sending old xml command: "+cmd);
			commandResult = conn.getBroker().XMLCommand(conn.getConnection(), conn.getDb(), cmd);
			log.debug("LockInfo.sendXMLCommand(): got response: "+commandResult);
		}
		return commandResult;
	}
	
	/**
	 * Turns flat dtl elements into the document/usr/time layout. A dtl with dtype "d" becomes a
	 * document element and its dval becomes physdoc. Each following usr or time dtl becomes a text
	 * child moved under the most recent document, so the reply must list a document before its
	 * details.
	 */
	private void rebuildXML(String _lockInfo) throws DocumentException {
		log.trace("LockInfo.rebuildXML(): parsing lock info:\r\n\n"+_lockInfo+"\n");
		lockInfo = DocumentHelper.parseText(_lockInfo);
		List dtlNodeList = lockInfo.selectNodes("//dtl");
		Element documentEl = null;
		for (int j=0; j<dtlNodeList.size(); j++) {
			Element dtlEl = (Element) dtlNodeList.get(j);
			String dtype = dtlEl.attributeValue("dtype");
			if (dtype.equals("d"))  {
				documentEl = dtlEl;
				dtlEl.setName("document");
				// dval is read into physdoc before it is removed, and passing null to addAttribute
				// deletes the attribute in dom4j.
				dtlEl.addAttribute("dtype", null);
				dtlEl.addAttribute("physdoc", dtlEl.attributeValue("dval"));
				dtlEl.addAttribute("dval", null);
			}
			else if (dtype.equals("usr")) {
				dtlEl.setName("usr");
				dtlEl.setText(dtlEl.attributeValue("dval"));
				dtlEl.addAttribute("dtype", null);
				dtlEl.addAttribute("dval", null);
				// detach removes the element from its old parent before it is added under the
				// document element.
				documentEl.add((Node) dtlEl.detach());
			}
			else if (dtype.equals("time")) {
				dtlEl.setName("time");
				dtlEl.setText(dtlEl.attributeValue("dval"));
				dtlEl.addAttribute("dtype", null);
				dtlEl.addAttribute("dval", null);
				documentEl.add((Node) dtlEl.detach());
			}
			else {
				log.warn("LockInfo.rebuildXML(): found an unknown dtl element parsing lock info: " + dtlEl.asXML());
			}
		}
		log.trace("LockInfo.rebuildXML(): parsed lock info:\r\n\n"+lockInfo.asXML()+"\n");
	}
	
	public String asXml() {
		return lockInfo.asXML();
	}
	
	public String getLockUser(int physdoc) {
		// Returns the usr text of the matching document. It gives null if the document is not in
		// the lock list, and also if it has no usr child.
		Element docEl = (Element)lockInfo.selectSingleNode("//document[@physdoc=\"" + physdoc + "\"]");
		if(docEl != null)
			return docEl.elementText("usr");
		return null;
	}
	
	public String getLockTime(int physdoc, boolean formatTime) {
		Element docEl = (Element)lockInfo.selectSingleNode("//document[@physdoc=\"" + physdoc + "\"]");
		if(docEl != null) {
			String time = docEl.elementText("time");
			if(formatTime && time != null && time.length() > 0) {
				// Chars 0–7 go to GenericUtils.dateFormat, 8–9 and 10–11 are joined with colons,
				// and the rest is appended. For example, a 14-char value "DDDDDDDDhhmmss" becomes
				// "<formatted> hh:mm:ss". Shorter non-empty values would make substring throw.
				String date = GenericUtils.dateFormat(time.substring(0, 8));
				time = date + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12);
			}
			return time;
		}
		return null;
	}
	
	// ritona l'elenco dei docuemnti lockati, ordinato come da risposta server
	public int[] getLockedPhysdocs() {
		// Order follows document order in lockInfo, which is the server order. A missing or
		// non-numeric physdoc makes parseInt throw NumberFormatException.
		List documentList = lockInfo.selectNodes("//document");
		int[] result = new int[documentList.size()];
		for (int j=0; j<documentList.size(); j++) {
			Element docEl = (Element) documentList.get(j);
			result[j] = Integer.parseInt(docEl.attributeValue("physdoc"));
		}
		return result;
	}
}
