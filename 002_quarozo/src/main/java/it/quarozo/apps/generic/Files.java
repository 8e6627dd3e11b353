/*
 * Keeps the file attachments of an XML document in step with a storage broker. Uploads are stored
 * through either a broker passed to the constructor or the one on the request connection, and each
 * stored handle is written as an xw:file element under the files or immagini nodes. Request
 * parameters arrive as parallel key/value vectors that the constructor or setTuple filters into
 * vkey/vval and the list of requested conversions; execActions, execActionsWithIW and
 * execActionsWithParser then consume those tuples. Other methods manage check-in/check-out
 * markers, nested versions, derived files (der_from/der_to) and a Base64 digest over every
 * attachment's content stored in the impronta element.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.broker.BinData;
import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Files {

	/**
	 * Source of uploaded content, parameters and the default broker connection; used whenever no
	 * broker was passed to the constructor.
	 */
	private Request request;

	/**
	 * When set, supplies the operator name and code for chkin/chkout elements and the meta-info
	 * flags, and takes precedence over operator arguments.
	 */
	private Response response;

	/**
	 * Broker passed to the constructor; it is used only when fDb is also set and fConnection
	 * differs from -1000.
	 */
	private Broker fBroker;

	private String fDb;

	/**
	 * -1000 is the sentinel meaning no connection was passed; every broker choice in this class
	 * compares against it.
	 */
	private int fConnection = -1000;

	private static Log log = LogFactory.getLogger(Files.class);

	private static final String toElaborateToken = "files.";

	private static final String conversionTokenPrefix = "agent_";
	
	private static final String conversionTokenValue = "1";
	
	private static final String agentAttributesPrefix = "agent.";

	/**
	 * Conversion names gathered from agent_X=1 parameters, plus "meta" when the response asks for
	 * it; assignChkin turns them into agent.X attributes.
	 */
	private ArrayList conversioniRichieste = new ArrayList();

	private static final String addATTACHToken = "addATTACH";

	private static final String delATTACHToken = "delATTACH";

	private XMLDocumento document;

	/**
	 * Date and time strings copied into every chkin and chkout element; the constructors without
	 * them leave these null.
	 */
	private String data;

	private String ora;

	/**
	 * Parallel to vval: key i matches value i. Only the tuple constructors and setTuple create
	 * these vectors, so the action methods need one of those to have run.
	 */
	private Vector vkey = null;

	private Vector vval = null;

	/**
	 * Digest algorithm last used by computePrint, and the default type written by
	 * setPrint(String).
	 */
	private String printDigest = "SHA1";

	/**
	 * Name of the root element, read from the document at construction and used to build absolute
	 * XPaths.
	 */
	private String docPneName;
	
	private final String defaultDocPneName = "doc";
	
	/**
	 * Filled by the execAction methods with one line per upload above alertSize, such as "Report
	 * (2 KB)".
	 */
	public String filesWithSize;

	/**
	 * Copies only keys starting with "files." (prefix removed) into the instance vectors, so
	 * "files.addATTACH[0].@name" becomes "addATTACH[0].@name". Keys like "agent_pdf" with value
	 * "1" add "pdf" to the requested conversions once.
	 */
	private void setTupleToElaborate(Vector vkey, Vector vval) {
		if (response != null && response.attachmentsMetaInfoWanted()
				&& conversioniRichieste.indexOf("meta") == -1) {
			conversioniRichieste.add("meta");
		}
		// The "meta" request above is recorded even when no tuples are given.
		if (vkey == null)
			return;
		for (int i = 0; i < vkey.size(); i++) {
			String key = (String) vkey.get(i);
			if (key.indexOf(toElaborateToken) == 0) {
				this.vkey.add(key.substring(toElaborateToken.length()));
				this.vval.add(vval.get(i));
			} else {
				if (key.indexOf(conversionTokenPrefix) == 0
						&& vval.get(i).equals(conversionTokenValue)) {
					String newConv = key.substring(conversionTokenPrefix
							.length());
					if (conversioniRichieste.indexOf(newConv) == -1) {
						conversioniRichieste.add(newConv);
					}
				}

			}
		}
	}


	/**
	 * Parses the number between the first "[" and the following "]", e.g. "addATTACH[3].@name"
	 * gives 3; returns -1 when the key has no "[".
	 */
	private int getInstNumber(int index) {
		String key = (String) vkey.get(index);
		int left_index = key.indexOf("[");
		if (left_index == -1)
			return -1;
		left_index++;
		int right_index = key.indexOf("]", left_index);

		String instNumberString = key.substring(left_index, right_index);
		return Integer.parseInt(instNumberString);
	}

	private void addFile(String radix, String title, String fileHandle) {
		addFile(radix, title, fileHandle, null);
	}

	/**
	 * Appends an xw:file to the root's files child, creating that child on first use. Map entries
	 * with a null key or value are skipped, and a non-null radix pulls further attributes from the
	 * tuples.
	 */
	private void addFile(String radix, String title, String fileHandle,
			Map extraAttributes) {
		Element filesNode = (Element) document.getRootElement()
				.selectSingleNode("./files");
		if (filesNode == null) {
			filesNode = document.getRootElement().addElement("files");
		}
		Element xwElement = filesNode.addElement("xw:file");
		xwElement.addAttribute("name", fileHandle);
		xwElement.addAttribute("title", title);
		if (extraAttributes != null) {
			Set keys = extraAttributes.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				Object keyObj = iterator.next();
				if (keyObj == null)
					continue;
				String key = keyObj.toString();
				Object valueObj = extraAttributes.get(keyObj);
				if (valueObj == null)
					continue;
				String value = valueObj.toString();
				xwElement.addAttribute(key, value);
			}
		}
		if (radix != null) {
			log.debug("Files.addFile(): getting extra attributes for radix: "
					+ radix);
			log.debug("Files.addFile(): vkey: " + vkey);
			log.debug("Files.addFile(): vval: " + vval);
			addExtraAttribute(radix, xwElement);
		}
	}

	/**
	 * Adds the file under the node at parentXPath; when that node is missing, an element named
	 * parentName is created under the node at parentParentXPath and used instead.
	 */
	public void addFile(String title, String fileHandle, String parentXPath,
			String parentName, String parentParentXPath) {
		addFile(title, fileHandle, parentXPath, parentName, parentParentXPath,
				null);
	}

	public void addFile(String title, String fileHandle, String parentXPath,
			String parentName, String parentParentXPath, Map attrs) {
		Element xwFile = DocumentHelper.createElement("xw:file");
		xwFile.addAttribute("name", fileHandle);
		xwFile.addAttribute("title", title);
		// Unlike the private variant, attribute keys and values here are not checked for null.
		if (attrs != null) {
			Set keys = attrs.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = attrs.get(key).toString();
				xwFile.addAttribute(key, value);
			}
		}
		Element xwFileParent = (Element) document.selectSingleNode(parentXPath);
		if (xwFileParent == null) {
			xwFileParent = ((Element) document.selectSingleNode(parentParentXPath))
					.addElement(parentName);
		}
		xwFileParent.add(xwFile);
	}

	/**
	 * Replaces the root's impronta element; an empty impronta only removes the old one, leaving no
	 * fingerprint.
	 */
	private void setPrint(String impronta, String provider) {
		Element nuovaImpronta = null;
		if (impronta.length() > 0) {
			nuovaImpronta = DocumentHelper.createElement("impronta");
			nuovaImpronta = nuovaImpronta.addAttribute("valore", impronta);
			nuovaImpronta = nuovaImpronta.addAttribute("tipo", provider);
		}

		Element mainNode = document.getRootElement();
		Element oldImpronta = (Element) mainNode
				.selectSingleNode("./impronta");
		if (oldImpronta != null) {
			// Detaching first keeps at most one impronta under the root.
			oldImpronta.detach();
		}
		if (nuovaImpronta != null) {
			((Branch) mainNode).add(nuovaImpronta);
		}
	}

	public XMLDocumento getDocument() {
		return document;
	}

	/**
	 * Only this constructor, and the one that delegates to it, parse tuples; they need doc to be
	 * non-null because its root name is read here.
	 */
	public Files(XMLDocumento doc, String data, String ora, Vector vkey,
			Vector vval, Request _request, Response _response) {
		document = doc;
		this.data = data;
		this.ora = ora;
		this.vkey = new Vector();
		this.vval = new Vector();
		request = _request;
		response = _response;
		setTupleToElaborate(vkey, vval);
		log.debug("Files(): vkey: " + vkey);
		log.debug("Files(): vval: " + vval);
		docPneName = document.getIUName();
	}

	public Files(XMLDocumento doc, String data, String ora, Request request,
			Response response) {
		this(doc, data, ora, null, null, request, response);

	}

	/**
	 * Leaves vkey and vval null, so tuple-driven methods cannot be used on this instance until
	 * setTuple is called.
	 */
	public Files(XMLDocumento doc, Request request, Response response) {
		document = doc;
		this.request = request;
		this.response = response;
		docPneName = document.getIUName();
	}

	public Files(XMLDocumento doc) {
		document = doc;
		docPneName = document.getIUName();
	}

	public Files(XMLDocumento doc, String data, String ora) {
		this.data = data;
		this.ora = ora;
		document = doc;
		docPneName = document.getIUName();
	}


	/**
	 * Binds a specific broker, database and connection, which addAttach, computePrint() and
	 * execActionsWithParser then prefer over the request connection.
	 */
	public Files(XMLDocumento doc, String data, String ora,
			Broker importedBroker, String importedDb, int importedConn) {
		document = doc;
		this.data = data;
		this.ora = ora;
		fBroker = importedBroker;
		fDb = importedDb;
		fConnection = importedConn;
		docPneName = document.getIUName();
	}

	public boolean addAttach(String nome, String title, byte[] theFile) {
		return addAttach(null, nome, title, theFile, null);
	}
	
	public boolean addAttach(String nome, String title, byte[] theFile,
			String blackUORList, String blackUsersList) {
		return addAttach(nome, title, theFile, blackUORList, blackUsersList,
				null);
	}

	/**
	 * Non-empty black lists are added as acl.black_uor_list and acl.black_users_list, creating the
	 * attribute table if needed; an existing entry with the same key is overwritten.
	 */
	public boolean addAttach(String nome, String title, byte[] theFile,
			String blackUORList, String blackUsersList,
			Hashtable extraAttributes) {
		boolean blackUORListNotEmpty = (blackUORList != null && blackUORList
				.length() > 0);
		boolean blackUsersListNotEmpty = (blackUsersList != null && blackUsersList
				.length() > 0);
		if (blackUORListNotEmpty || blackUsersListNotEmpty) {
			if (extraAttributes == null)
				extraAttributes = new Hashtable();
			if (blackUORListNotEmpty)
				extraAttributes.put("acl.black_uor_list", blackUORList);
			if (blackUsersListNotEmpty)
				extraAttributes.put("acl.black_users_list", blackUsersList);
		}
		return addAttach(null, nome, title, theFile, extraAttributes);
	}

	public boolean addAttach(String radix, String nome, String title,
			byte[] theFile) {
		return addAttach(radix, nome, title, theFile, null);
	}

	/**
	 * Stores the content and then records the returned handle as the file's name attribute. On
	 * null content or any broker exception it returns false and the document is left unchanged.
	 */
	public boolean addAttach(String radix, String nome, String title,
			byte[] theFile, Map extraAttributes) {

		String fileHandle;
		if (theFile == null) {
			log.error("Files.addAttach(): file content is null!");
			return false;
		}

		try {
			// All three imported values must be present; otherwise the request's broker,
			// connection and highwayDb are used, which needs a non-null request.
			if (fBroker != null && fDb != null
					&& fConnection != -1000) {
				fileHandle = fBroker.addAttach(fConnection, fDb, theFile, nome);
			} else {
				fileHandle = request.connessione.getBroker().addAttach(
						request.connessione.getConnection(), request.highwayDb,
						theFile, nome);
			}
		} catch (Exception e) {
			log.error("Files.addAttach(): got exception:", e);
			return false;
		}
		addFile(radix, title, fileHandle, extraAttributes);
		return true;
	}

	/**
	 * Removes the top-level file whose own name or any nested version's name matches. It then
	 * removes every top-level file derived from it through der_from, whether the match is on that
	 * file or on a nested version.
	 */
	public void delAttach(String name) {
		Element element = (Element) document.selectSingleNode("//files/xw:file"
				+ "[@name=" + xpathLiteral(name) + " or .//xw:file/@name="
				+ xpathLiteral(name) + "]");
		if (element != null)
			element.detach();
		List fileDerivati = document.selectNodes("//files/xw:file"
				+ "[@der_from=" + xpathLiteral(name)
				+ " or .//xw:file/@der_from=" + xpathLiteral(name) + "]");
		for (int d = 0; d < fileDerivati.size(); d++) {
			((Node) fileDerivati.get(d)).detach();
		}
	}

	/**
	 * Builds an XPath string literal for any text: it uses double quotes when the text has none,
	 * otherwise single quotes. When the text holds both, it builds concat(), e.g. x"y'z becomes
	 * concat("x",'"',"y'z"). A null value becomes the text "null".
	 */
	private static String xpathLiteral(String value) {
		String s = String.valueOf(value);
		if (s.indexOf('"') == -1)
			return "\"" + s + "\"";
		if (s.indexOf('\'') == -1)
			return "'" + s + "'";
		// XPath 1.0 literals cannot escape quotes, so each double quote is emitted as its own
		// single-quoted piece.
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int q;
		while ((q = s.indexOf('"', start)) != -1) {
			sb.append("\"").append(s.substring(start, q)).append("\",'\"',");
			start = q + 1;
		}
		sb.append("\"").append(s.substring(start)).append("\")");
		return sb.toString();
	}

	/**
	 * Uses SHA1 with the imported broker when all three imported values are set, and the request
	 * connection otherwise.
	 */
	public String computePrint() throws Exception {
		if (fBroker != null && fDb != null
				&& -1000 != fConnection) {
			return computePrint("SHA1", fBroker, fDb, fConnection);
		} else {
			return computePrint("SHA1");
		}
	}

	public String getPrintDigest() throws Exception {

		// The tipo attribute of the stored impronta wins; without it, the algorithm last used by
		// computePrint (SHA1 by default) is returned.
		String digestType = document.getAttributeValue("/" + docPneName
				+ "/impronta/@tipo");
		if (digestType == null) {
			return this.printDigest;
		} else {
			return digestType;
		}
	}

	public String getPrint() {
		String val = document.getAttributeValue("/" + docPneName
				+ "/impronta/@valore");
		if (val == null) {
			return "";
		} else {
			return val;
		}
	}

	public String computePrint(String provider) throws Exception {
		return computePrint(provider, null, null, -1);
	}

	/**
	 * Depth-first, parent before children, so versions appear after the file that contains them;
	 * the same vector is filled and returned.
	 */
	private Vector invisita(Vector xwFileNodeList, Element el) {
		if (el.getQualifiedName().equals("xw:file"))
			xwFileNodeList.add(el);
		List l = (List) el.elements();
		if (l != null && l.size() > 0) {
			for (int i = 0; i < l.size(); i++) {
				invisita(xwFileNodeList, (Element) l.get(i));
			}
			return xwFileNodeList;
		}

		return xwFileNodeList;
	}

	/**
	 * Feeds the content of every named xw:file, in document order, into one digest and returns it
	 * Base64-encoded. With no xw:file elements it returns an empty string. Null broker or dbName,
	 * or a negative connId, fall back to the request connection.
	 */
	public String computePrint(String provider, Broker broker, String dbName,
			int connId) throws Exception {
		String retValue = "";
		try {
			String name = null;
			// Recorded before any work, so getPrintDigest and setPrint(String) report this
			// provider even if hashing later fails.
			this.printDigest = provider;
			Vector xwFileNodeList = new Vector();
			xwFileNodeList = invisita(xwFileNodeList, document.getRootElement());
			if (xwFileNodeList != null && xwFileNodeList.size() > 0) {
				MessageDigest md = MessageDigest.getInstance(provider);
				ListIterator iterator = xwFileNodeList.listIterator();
				while (iterator.hasNext()) {
					Element xwFileNode = (Element) iterator.next();
					if (xwFileNode == null)
						continue;

					name = xwFileNode.attributeValue("name", "");
					if (name.length() == 0)
						continue;
					log.debug("Files.computePrint(): downloading file: " + name);
					// The attachment's raw data; the bytes before its first NUL decide how it is
					// hashed below.
					BinData binData = (broker != null ? broker : request.connessione
							.getBroker()).getAttachData(
									connId > -1 ? connId : request.connessione
											.getConnection(), (dbName != null && !dbName
											.equals("")) ? dbName
											: request.highwayDb, name);
					byte b[] = binData.content;
					int i = 0;
					// Scans to the first NUL byte; content with no NUL runs past the array end.
					while (b[i] != '\0')
						i++;
					// A leading '.' means the data after the NUL is the file content. Otherwise
					// the bytes before the NUL are a path that is read from disk.
					if (b[0] == '.') {
						if (name.endsWith(".ziw")) {
							// Inline .ziw content is written to a temporary file so Ziw.unziwShell
							// can expand it; the expanded file is hashed and then deleted.
							File tmpf = File.createTempFile("unziw", ".ziw");
							FileOutputStream fw = new FileOutputStream(tmpf
									.getPath());
							fw.write(b, i + 1, binData.length);
							fw.flush();
							fw.close();
							String realFileName = Ziw.unziwShell(tmpf.getPath());
							tmpf.delete();
							if (realFileName != null) {
								log.debug("Files.computePrint(): loading unziwed file: "
										+ realFileName);
								FileInputStream fileData = new FileInputStream(
										realFileName);
								byte byteChunk[] = new byte[65536];
								int byteQty;
								while ((byteQty = fileData.read(byteChunk)) > 0) {
									md.update(byteChunk, 0, byteQty);
								}
								fileData.close();
								File f = new File(realFileName);
								f.delete();
							} else {
								// If expansion fails, the packed bytes are hashed instead, so the
								// print still covers this attachment.
								log
										.warn("Files.computePrint(): got error unziwing file: "
												+ name);
								log
										.warn("Files.computePrint(): using ziw file for print");
								md.update(b, i + 1, binData.length);
							}
						} else {
							md.update(b, i + 1, binData.length);
						}
					} else {
						log.debug("Files.computePrint(): b[0] != '.'");
						String fileName = new String(b, 0, i);
						String realFileName = "";
						boolean unziwExecuted = false;
						if (fileName.endsWith(".ziw")) {
							realFileName = Ziw.unziwShell(fileName);
							if (realFileName != null) {
								unziwExecuted = true;
							} else {
								log
										.warn("Files.computePrint(): got error unziwing file: "
												+ fileName);
								log
										.warn("Files.computePrint(): using ziw file for print");
								realFileName = fileName;
							}
						} else {
							realFileName = fileName;
						}
						log.debug("Files.computePrint(): loading "
								+ (unziwExecuted ? "unziwed " : "") + "file: "
								+ realFileName);
						FileInputStream fileData = new FileInputStream(
								realFileName);
						byte byteChunk[] = new byte[65536];
						int byteQty;
						while ((byteQty = fileData.read(byteChunk)) > 0) {
							md.update(byteChunk, 0, byteQty);
						}
						fileData.close();

						// Only a file produced by unziwShell is removed; the original path from
						// the attachment is never deleted.
						if (unziwExecuted) {
							Ziw.removeFile(realFileName);
						}
					}
				}
				byte[] digestBytes = md.digest();
				// Base64 output is ASCII, so decoding it as ISO-8859-1 keeps it exact.
				retValue = new String(new Base64().encode(digestBytes),
						"iso-8859-1");
			}
			return retValue;
		} catch (Exception e) {
			log.error("Files.computePrint(): got exception:", e);
			throw e;
		}
	}

	/**
	 * Writes the given value with the algorithm last used by computePrint, so call computePrint
	 * first when the type matters.
	 */
	public void setPrint(String impronta) {
		setPrint(impronta, this.printDigest);
	}

	public boolean execActions() throws SQLException, IOException {
		return execActions("", "");
	}

	/**
	 * Exact match on e.g. "addATTACH[2].@name"; returns -1 when that instance has no name key.
	 */
	private int getNameIndex(String myaddATTACHToken, int instnum) {
		int index = -1;
		String tosearch = myaddATTACHToken + "[" + instnum + "].@name";
		for (int i = 0; i < vkey.size(); i++) {
			if (((String) vkey.get(i)).equals(tosearch))
				return i;
		}
		return index;
	}

	private int getTitleIndex(String myaddATTACHToken, int instnum) {
		int index = -1;
		String tosearch = myaddATTACHToken + "[" + instnum + "].@title";
		for (int i = 0; i < vkey.size(); i++) {
			if (((String) vkey.get(i)).equals(tosearch))
				return i;
		}
		return index;
	}

	/**
	 * Processes addATTACH[0], addATTACH[1] and so on until an instance lacks a name or title key,
	 * so a gap stops later instances from being read. Returns true if at least one upload was
	 * stored. Sizes are in KB: an upload above maxSize throws SQLException, and one above
	 * alertSize is listed in filesWithSize; an empty string disables either check.
	 */
	public boolean execActions(String maxSize, String alertSize)
			throws SQLException, IOException {
		boolean ret = false;
		this.filesWithSize = "";
		int instNumberToElaborate = 0;
		while (true) {
			int index0 = getNameIndex(addATTACHToken, instNumberToElaborate);
			log.debug("index0 " + index0);
			if (index0 == -1)
				return ret;
			int index = getTitleIndex(addATTACHToken, instNumberToElaborate);
			log.debug("index " + index);
			if (index == -1)
				return ret;
			if (index != -1 && index0 != -1) {
				// The upload is read under the original parameter name, which is the stored key
				// with "*files." put back in front.
				byte[] theFile = request
						.readParameterContent("*files."
								+ (String) vkey.get(index0));
				// Integer.parseInt throws NumberFormatException for a non-numeric limit.
				if (theFile != null && maxSize.length() > 0
						&& theFile.length / 1024f > Integer.parseInt(maxSize))
					throw new SQLException("size threshold reached");
				if (theFile != null && alertSize.length() > 0
						&& theFile.length / 1024f > Integer.parseInt(alertSize)) {
					// Rounds up to whole KB: 1536 bytes gives 1.5, round gives 2; 1331 bytes gives
					// 1.3, round gives 1, which is below 1.3, so it becomes 2.
					float f = theFile.length / 1024f;
					int fr = Math.round(f);
					filesWithSize += (String) vval.get(index) + " ("
							+ ((fr < f) ? ++fr : fr) + " KB)\n";
				}
				log.debug("Files.execActions(): caso 1 "
						+ (String) vkey.get(index0));
				log.debug("Files.execActions(): vkey: " + vkey);
				log.debug("Files.execActions(): vval: " + vval);
				// The name key is passed as radix, so addExtraAttribute copies sibling keys such
				// as addATTACH[0].@desc onto the new element; the name value becomes the broker
				// file name.
				boolean addedOk = addAttach((String) vkey.get(index0),
						(String) vval.get(index0), (String) vval.get(index),
						theFile);
				ret |= addedOk;
			}
			// Blanks the consumed keys so later lookups and addExtraAttribute no longer match
			// them.
			vkey.set(index0, "");
			vkey.set(index, "");
			instNumberToElaborate++;
		}
	}

	/**
	 * Counts only direct children of /root/files with a non-empty name, while getCountFiles
	 * matches any files element at any depth.
	 */
	public boolean atLeastOneFile() {
		return this.document.isXPathFound("/" + docPneName
				+ "/files/*[name()='xw:file'][@name!='']");
	}

	public int getCountFiles() throws DocumentException {
		List l = this.document
				.selectNodes("//files/*[name()='xw:file'][@name != '']");
		return l.size();
	}

	public void assignChkin() {
		assignChkin(null, null);
	}

	public void assignChkin(String operatore, String codOperatore) {
		assignChkin(operatore, codOperatore, true);
	}

	/**
	 * Handles each leaf file, meaning one without nested versions and not derived. When it has no
	 * chkin and no srn attribute, it adds a chkin stamped with the operator and date/time. It then
	 * sets conversion flags based on the nearest non-xw:file ancestor, either files or immagini.
	 */
	public void assignChkin(String operatore, String codOperatore,
			boolean convert) {
		List l = this.document
				.selectNodes("//*[name()='xw:file'][count(./xw:file)=0][count(@der_from)=0]"); 
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				Element cEl = (Element) l.get(i);
				List chkinNodes = cEl.selectNodes("./chkin");
				Element pater = cEl.getParent();
				String tipologia_allegati = "";
				// Climbs past enclosing version elements, so a version nested at any depth takes
				// its container's name.
				while ((tipologia_allegati = pater.getQualifiedName())
						.equals("xw:file")) {
					pater = pater.getParent();
				}
				if ((chkinNodes == null || chkinNodes.size() == 0)
						&& cEl.attributeValue("srn") == null) {
					Element element = DocumentHelper.createElement("chkin");
					element.addAttribute("operatore",
							(response != null ? response.nomePersonaUff
									: operatore));
					element.addAttribute("cod_operatore",
							(response != null ? response.codPersona
									: codOperatore));
					element.addAttribute("data", data);
					element.addAttribute("ora", ora);
					cEl.add(element);
					// convert="yes" is set here only when the chkin is new; the agent flags below
					// are added on every call but never duplicated.
					if (tipologia_allegati.equals("files")
							&& convert == true) {
						cEl.addAttribute("convert", "yes");
					}
				}
				if (tipologia_allegati.equals("files") && convert == true) {
					for (int jc = 0; jc < conversioniRichieste.size(); jc++) {
						// OCR applies only to images; for files every other requested conversion
						// becomes an agent.X="yes" attribute.
						if (!conversioniRichieste.get(jc).equals("ocr")) {
							Attribute alreadyPresentAttribute = cEl
									.attribute(agentAttributesPrefix
											+ (String) conversioniRichieste
													.get(jc));
							if (alreadyPresentAttribute == null) {
								cEl
										.addAttribute(agentAttributesPrefix
												+ (String) conversioniRichieste
														.get(jc), "yes");
							}
						}
					}
				} else if (tipologia_allegati.equals("immagini")) {
					// An image gets convert="yes" only when OCR was requested, even though its
					// chkin is otherwise handled like a file's.
					if (convert) {
						if (conversioniRichieste.indexOf("ocr") != -1) {
							cEl.addAttribute("convert", "yes");
						}
					}
					if (response != null && response.imagesMetaInfoWanted()) {
						Attribute metaAlreadyPresentAttribute = cEl
								.attribute(agentAttributesPrefix + "meta");
						if (metaAlreadyPresentAttribute == null) {
							cEl.addAttribute(agentAttributesPrefix + "meta",
									"yes");
						}
					}
				}
			}
		}
	}

	/**
	 * Only when the document's annullato is absent or "no", it marks each leaf file without a
	 * chkout child with chkout="true".
	 */
	public void setChkout() {
		String annullato = this.document
				.getAttributeValue("/" + docPneName + "/@annullato");
		if ((annullato == null)
				|| (annullato.equalsIgnoreCase("no"))) {
			List l = this.document
					.selectNodes("//*[name()='xw:file'][count(./xw:file)=0 and count(./chkout)=0]");
			if (l != null) {
				for (int i = 0; i < l.size(); i++) {
					Element cEl = (Element) l.get(i);
					cEl.addAttribute("chkout", "true");
				}
			}
		}
	}

	public boolean assignChkout(String fileId) {
		return assignChkout(fileId, null, null);
	}

	/**
	 * Adds a chkout element only to a leaf file that has none yet and returns false otherwise. The
	 * fileId must match an element, since the result is used without a null check.
	 */
	public boolean assignChkout(String fileId, String operatore,
			String codOperatore) {
		boolean retValue = true;
		Element new_element = DocumentHelper.createElement("chkout");
		new_element.addAttribute("operatore",
				(response != null ? response.nomePersonaUff : operatore));
		new_element.addAttribute("cod_operatore",
				(response != null ? response.codPersona : codOperatore));
		new_element.addAttribute("data", data);
		new_element.addAttribute("ora", ora);
		Element element4 = (Element) this.document
				.selectSingleNode("//*[name()='xw:file'][@name= "
						+ xpathLiteral(fileId) + "]");
		if (element4.selectSingleNode("./chkout") == null
				&& element4.selectSingleNode("./*[name()='xw:file']") == null) {
			element4.add(new_element);
		} else {
			retValue = false;
		}
		return retValue;
	}

	public int numVersions(String fileId) {
		Element element = (Element) this.document
				.selectSingleNode("//*[name()='xw:file'][@name= "
						+ xpathLiteral(fileId) + "]");
		int i = 0;
		while (element.getQualifiedName().equals("xw:file")) {
			element = element.getParent();
			i++;
		}
		return i;
	}

	/**
	 * Needs a non-null response. For leaf files with exactly one chkout, it sets chkin="true" when
	 * that chkout belongs to the current person and used="true" otherwise.
	 */
	public void setChkin() {
		Attribute attribute = (Attribute) this.document
				.selectSingleNode("//" + docPneName + "/@annullato");
		if ((attribute == null)
				|| (attribute.getValue().equalsIgnoreCase("no"))) {

			List l = this.document
					.selectNodes("//*[name()='xw:file'][count(./xw:file)=0 and count(./chkout)=1]");
			if (l != null) {
				for (int i = 0; i < l.size(); i++) {
					Element el = (Element) l.get(i);
					if (el.element("chkout").attribute("cod_operatore")
							.getValue().equals(response.codPersona))
						el.addAttribute("chkin", "true");
					else
						el.addAttribute("used", "true");
				}
			}
		}
	}

	/**
	 * Removes the chkout without checking the operator; the fileId must exist and have a chkout.
	 */
	public void abandonChkout(String fileId) {
		Element element = (Element) this.document
				.selectSingleNode("//*[name()='xw:file'][@name= "
						+ xpathLiteral(fileId) + "]");
		element.element("chkout").detach();
	}

	/**
	 * Removes the chkout only from a leaf file checked out by the same person (response first,
	 * else codOperatore), and returns whether it did.
	 */
	public boolean abandonChkout(String fileId, String codOperatore) {
		boolean retValue = false;
		Element element = (Element) this.document
				.selectSingleNode("//*[name()='xw:file'][@name= "
						+ xpathLiteral(fileId) + "]");
		if (element != null) {
			String codPersona = (response != null ? response.codPersona
					: codOperatore);
			if (element.selectSingleNode("./chkout") != null
					&& element.selectSingleNode("./*[name()='xw:file']") == null
					&& element
							.element("chkout")
							.attribute("cod_operatore")
							.getValue()
							.equals(codPersona)) {
				element.element("chkout").detach();
				retValue = true;
			}
		}
		return retValue;
	}


	public boolean addNewVersion(String fileIdToUpdate, String newFileTitle,
			String newFileId) {
		return addNewVersion(fileIdToUpdate, newFileTitle, newFileId, null,
				null, null, true);
	}


	public boolean addNewVersion(String fileIdToUpdate, String newFileTitle,
			String newFileId, String operatore, String codOperatore) {
		return addNewVersion(fileIdToUpdate, newFileTitle, newFileId,
				operatore, codOperatore, null, true);
	}

	public boolean addNewVersion(String fileIdToUpdate, String newFileTitle,
			String newFileId, String operatore, String codOperatore, Map attrs) {
		return addNewVersion(fileIdToUpdate, newFileTitle, newFileId,
				operatore, codOperatore, attrs, true);
	}

	/**
	 * Nests a new version inside the file being updated, but only when that file is a leaf checked
	 * out by the same person; otherwise it returns false and changes nothing. The new version gets
	 * a chkin and conversion flags. Old agent.meta and agent.txt flags always carry over, while
	 * other old flags carry over only if re-requested in convReq. For example, old flags pdf and
	 * txt with convReq "pdf;ocr" give pdf, txt and ocr.
	 */
	public boolean addNewVersion(String fileIdToUpdate, String newFileTitle,
			String newFileId, String operatore, String codOperatore, Map attrs,
			boolean convert) {
		ArrayList conversioniCheckate = new ArrayList();
		if (request != null) {
			String convReqTupleValue = request.readParameterValue("convReq",
					"");
			// convReq is a ';'-separated list; empty items from doubled or trailing separators are
			// dropped.
			String[] convReqTupleValues = convReqTupleValue.split("[;]");
			for (int t = 0; t < convReqTupleValues.length; t++) {
				if (convReqTupleValues[t].length() > 0) {
					conversioniCheckate.add(convReqTupleValues[t]);
				}
			}
		}
		Element element = (Element) this.document
				.selectSingleNode("//*[name()='xw:file'][@name= "
						+ xpathLiteral(fileIdToUpdate) + "]");
		Element newEl = DocumentHelper.createElement("xw:file");
		Element newEl2 = DocumentHelper.createElement("chkin");
		List vecchiAttributi = element.attributes();
		boolean retValue = true;
		newEl.addAttribute("name", newFileId);
		newEl.addAttribute("title", newFileTitle);
		newEl.addAttribute("convert", ((convert) ? "yes" : "no"));
		if (attrs != null) {
			Set keys = attrs.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = attrs.get(key).toString();
				newEl.addAttribute(key, value);
			}
		}
		for (int va = 0; va < vecchiAttributi.size(); va++) {
			String nomeAttr = ((Attribute) vecchiAttributi.get(va)).getName();
			if (nomeAttr.startsWith(agentAttributesPrefix)) {
				String conversionAttributeSpecificPart = nomeAttr
						.substring(agentAttributesPrefix.length());
				int overriddenRequest = conversioniCheckate
						.indexOf(conversionAttributeSpecificPart);
				if (conversionAttributeSpecificPart.equalsIgnoreCase("meta")
						|| conversionAttributeSpecificPart
								.equalsIgnoreCase("txt")
						|| overriddenRequest != -1) {
					newEl.addAttribute(nomeAttr, "yes");
					if (overriddenRequest != -1) {
						// Removing matched entries leaves only new requests, which the next loop
						// adds, so no flag is written twice.
						conversioniCheckate.remove(overriddenRequest);
					}
				}
			}
		}
		for (int nc = 0; nc < conversioniCheckate.size(); nc++) {
			newEl.addAttribute(agentAttributesPrefix
					+ conversioniCheckate.get(nc), "yes");
		}
		newEl2.addAttribute("operatore",
				(response != null ? response.nomePersonaUff : operatore));
		newEl2.addAttribute("cod_operatore",
				(response != null ? response.codPersona : codOperatore));
		newEl2.addAttribute("data", data);
		newEl2.addAttribute("ora", ora);
		newEl.add(newEl2);
		if (element != null
				&& element.selectSingleNode("./*[name()='xw:file']") == null
				&& element.selectSingleNode("./chkout") != null
				&& element
						.element("chkout")
						.attribute("cod_operatore")
						.getValue()
						.equals(
								(response != null ? response.codPersona
										: codOperatore))) {
			// The old version is marked convert="remove" once the new one is attached under it.
			element.addAttribute("convert", "remove");
			element.add(newEl);
		} else {
			retValue = false;
		}
		return retValue;
	}


	/**
	 * Rebuilds the files element around the version fileId. Top-level files not containing it are
	 * detached but remembered by name. The der_to targets of the kept file and its chain of nested
	 * versions are collected. All remaining files are then flattened into a new files element,
	 * followed by the files those der_to lists name.
	 */
	public void selectFileVersion(String fileId) {
		List l = this.document.selectNodes("//files/xw:file");
		Attribute nameAttr = null;
		HashMap name_xwfile = new HashMap();
		ArrayList idConversioniDiVersioni = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			Element element = (Element) l.get(i);
			nameAttr = element.attribute("name");
			if (nameAttr != null) {
				name_xwfile.put(nameAttr.getValue(), element);
			}
			Element element1 = (Element) element
					.selectSingleNode(".//*[name()='xw:file'][@name= "
							+ xpathLiteral(fileId) + "]");
			if (element1 != null) {
					Attribute derToAttr = element.attribute("der_to");
					if (derToAttr != null) {
						String[] riferimentiAvanti = derToAttr.getValue().split(
								"[;]");
						for (int ra = 0; ra < riferimentiAvanti.length; ra++) {
							if (riferimentiAvanti[ra].length() > 0) {
								idConversioniDiVersioni.add(riferimentiAvanti[ra]);
							}
						}
					}

				// Follows only the first nested xw:file at each level, the version chain built by
				// addNewVersion.
				element1 = (Element) element
						.selectSingleNode("./*[name()='xw:file']");
				while (element1 != null) {
					derToAttr = element1.attribute("der_to");
					if (derToAttr != null) {
						String[] riferimentiAvanti = derToAttr.getValue().split(
								"[;]");
						for (int ra = 0; ra < riferimentiAvanti.length; ra++) {
							if (riferimentiAvanti[ra].length() > 0) {
								idConversioniDiVersioni.add(riferimentiAvanti[ra]);
							}
						}
					}
					element1 = (Element) element1
							.selectSingleNode("./*[name()='xw:file']");
				}
			} else {
				element.detach();
			}
		}
		l = this.document.selectNodes("//files//xw:file");
		Element element2 = DocumentHelper.createElement("files");
		// Walks the list backwards, so the deepest version is added first and the top-level file
		// last.
		for (int i = l.size() - 1; i >= 0; i--) {
			element2.add((Node) ((Element) l.get(i)).detach());
		}
		for (int cv = 0; cv < idConversioniDiVersioni.size(); cv++) {
			// A der_to value that names no remembered file adds null here.
			element2.add((Element) name_xwfile.get(idConversioniDiVersioni
					.get(cv)));
		}
		this.document.selectSingleNode("//files").detach();
		((Element) this.document.selectSingleNode("//" + docPneName)).add(element2);
	}

	/**
	 * Rebuilds the files section from "xw:file" tuples, keeping only those keys. It works on a
	 * copy parsed from the document's string, which replaces this.document only at the end.
	 * Returns false when no such tuple exists.
	 */
	public boolean execActionsWithIW() throws DocumentException {
		int j = 0;
		while (j < vkey.size()) {
			if (!((String) vkey.get(j)).startsWith("xw:file")) {
				vkey.remove(j);
				vval.remove(j);
			} else {
				j++;
			}
		}
		if (vkey.size() == 0) {
			return false;
		}
		Element oldFiles = null;
		XMLDocumento newDocument = new XMLDocumento(this.document
				.getStringDocument());
		Element oldImages = (Element) newDocument
				.selectSingleNode("//" + docPneName + "/immagini");
		Element element = (Element) newDocument
				.selectSingleNode("//" + docPneName + "/files");
		if (element != null) {
			oldFiles = (Element) element.detach();
		}
		Element element1 = DocumentHelper.createElement("files");
		newDocument.getRootElement().add(element1);
		// Assumes one name key and one title key per instance, so half the tuple count is the
		// number of instances.
		for (int i = 0; i < vkey.size() / 2; i++) {
			// A missing name key makes the lookup return 0, which falls back to the first value.
			String id = (String) vval.get(getIndexOfIdAtInstance(i));
			int pos = id.indexOf(".");
			// Only ids containing "." are handled. The part before the first dot is decrypted when
			// possible, e.g. "abc.pdf" with "abc" decrypting to "h1" becomes "h1.pdf".
			if (pos != -1) {
				String tmpId = CryptoUtils.decrypt(id.substring(0, pos));
				if (tmpId != null && tmpId.length() > 0) {
					id = tmpId + id.substring(pos);
				}
				String title = (String) vval.get(getIndexOfTitleAtInstance(i));
				// First looks for a top-level file that has a nested version with this id; its
				// leaf version receives the new title.
				element = (Element) this.document.selectSingleNode("//"
						+ docPneName + "/files/xw:file[.//xw:file/@name="
						+ xpathLiteral(id) + "]");
				if (element == null) {
					element = (Element) this.document.selectSingleNode("//"
							+ docPneName + "/files/xw:file[@name="
							+ xpathLiteral(id) + "]");
					if (element != null) {
						element.addAttribute("title", title);
					}
				} else {
					Element element2 = (Element) element
							.selectSingleNode(".//*[name()='xw:file']"
									+ "[count(./xw:file)=0]");
					element2.addAttribute("title", title);
				}
				// Existing elements come from the original document and are moved into the copy;
				// unknown ids get a fresh element.
				if (element != null)
					element.detach();
				else {
					element = DocumentHelper.createElement("xw:file");
					element.addAttribute("name", id);
					element.addAttribute("title", title);
				}
				element1.add(element);
				List derivatiGiaPresenti = new ArrayList();
				// Derived files already in the old section follow their source, so conversions are
				// not lost.
				if (oldFiles != null) {
					derivatiGiaPresenti = oldFiles
							.selectNodes(".//*[name() = 'xw:file' and ./@der_from="
									+ xpathLiteral(id) + "]");
				}
				for (int of = 0; of < derivatiGiaPresenti.size(); of++) {
					element1
							.add((Node) ((Element) derivatiGiaPresenti.get(of))
									.detach());
				}
			}
		}
		// Files that an image points to through der_to are preserved even if no tuple names them.
		if (oldImages != null && oldFiles != null) {
			List immaginiGiaAllegate = oldImages
					.selectNodes(".//*[name() = 'xw:file']");
			for (int ii = 0; ii < immaginiGiaAllegate.size(); ii++) {
				Attribute dertoAttr = ((Element) immaginiGiaAllegate.get(ii))
						.attribute("der_to");
				if (dertoAttr != null) {
					String derto = dertoAttr.getStringValue();
					Element file2preserve = (Element) oldFiles
							.selectSingleNode(".//*[name() = 'xw:file' and @name="
									+ xpathLiteral(derto) + "]");
					if (file2preserve != null) {
						element1.add((Node) file2preserve.detach());
					}
				}
			}
		}
		this.document = newDocument;
		return true;
	}

	/**
	 * Builds the search text by cutting ".@name" from the radix; the dot is a regex wildcard
	 * there. Every key containing that text has the part after it and ".@" used as an attribute
	 * name, e.g. addATTACH[0].@desc gives desc. The keys name, id and title are skipped, and
	 * copied keys are blanked.
	 */
	private void addExtraAttribute(String xwdotpath, Element toadd) {
		String searchname = xwdotpath.replaceAll(".@name", "");
		int mylength = searchname.length();
		String theAttr = "";
		for (int k = 0; k < vkey.size(); k++) {
			int index = ((String) vkey.get(k)).lastIndexOf(searchname);
			if (index != -1) {
				theAttr = ((String) vkey.get(k)).substring(index + mylength
						+ 2, ((String) vkey.get(k)).length());
				if (!theAttr.equals("name") && !theAttr.equals("id")
						&& !theAttr.equals("title")) {
					toadd.addAttribute(theAttr, (String) vval.get(k));
					vkey.set(k, "");
				}
			}
		}
	}

	/**
	 * Returns 0 rather than -1 when nothing matches, so callers silently read the first tuple.
	 */
	private int getIndexOfIdAtInstance(int index) {
		for (int i = 0; i < vkey.size(); i++) {
			String val = (String) vkey.get(i);
			if (val.indexOf("[" + index + "]") != -1 && val.endsWith(".@name"))
				return i;
		}
		return 0;
	}

	private int getIndexOfTitleAtInstance(int index) {
		for (int i = 0; i < vkey.size(); i++) {
			String val = (String) vkey.get(i);
			if (val.indexOf("[" + index + "]") != -1
					&& val.endsWith(".@title"))
				return i;
		}
		return 0;
	}

	/**
	 * Rebuilds the files section from modifyATTACH tuples, after removing "xw:file" and
	 * "modifyIMG[" keys. Existing files are moved; new uploads are size-checked and stored. A
	 * broker failure restores the clone taken at the start and returns false. A missing oldFiles
	 * or an empty result leaves the document without a files node.
	 */
	public boolean execActionsWithParser(String maxSize, String alertSize)
			throws SQLException, IOException, DocumentException {
		Element oldImages = (Element) document.selectSingleNode("//"
				+ docPneName + "/immagini");
		Element oldFiles = (Element) document.selectSingleNode("//"
				+ docPneName + "/files");
		int j = 0;
		while (j < vkey.size()) {
			if (!((String) vkey.get(j)).startsWith("xw:file")
					&& !((String) vkey.get(j)).startsWith("modifyIMG[")) {
				j++;
			} else {
				vkey.remove(j);
				vval.remove(j);
			}
		}
		if (vkey.size() == 0) {
			return false;
		}
		XMLDocumento documentoIniziale = (XMLDocumento) document.clone();
		Element element;
		Vector fileReplicati = new Vector();
		// fileReplicati records the pair index i, which is later tested against the pair number
		// of each modifyATTACH entry.
		for (int i = 0; i < vkey.size() / 2; i++) {
			// A name that decrypts, whole or up to its first dot, refers to content already
			// stored, so it is not uploaded again.
			int idIndexAtI = vkey.indexOf("modifyATTACH[" + Integer.toString(i) + "].@name");
			if (idIndexAtI == -1)
				continue;
			String id = (String) vval.get(idIndexAtI);
			int pos = id.indexOf(".");
			if (pos != -1) {
				log.trace("Files.execActionsWithParser(): decrypting: "
						+ id.substring(0, pos));
				String tmpId = CryptoUtils.decrypt(id.substring(0, pos));
				if (tmpId != null && tmpId.length() > 0) {
					vval.set(idIndexAtI, tmpId + id.substring(pos));
					fileReplicati.add(new Integer(i));
				}
			} else {
				log.trace("Files.execActionsWithParser(): decrypting: " + id);
				String tmpId = CryptoUtils.decrypt(id);
				if (tmpId != null && tmpId.length() > 0) {
					vval.set(idIndexAtI, tmpId);
					fileReplicati.add(new Integer(i));
				}
			}
		}
		Element el_files = DocumentHelper.createElement("files");
		// Scans indexes up to the tuple count, so instances need not be numbered contiguously,
		// unlike execActions.
		for (int i = 0; i < vkey.size(); i++) {
			int indexName = vkey.indexOf("modifyATTACH[" + Integer.toString(i)
					+ "].@name");
			if (indexName != -1) {
				int indexTitle = vkey.indexOf("modifyATTACH["
						+ Integer.toString(i) + "].@title");
				String id = (String) vval.get(indexName);
				// Assumes every name key has a matching title key.
				String title = (String) vval.get(indexTitle);
				if (id.length() != 0) {
					element = (Element) this.document.selectSingleNode("//"
							+ docPneName
							+ "/files/*[name()='xw:file']"
							+ "[.//*[name()='xw:file']/@name=" + xpathLiteral(id) + "]");
					if (element == null) {
						element = (Element) this.document.selectSingleNode("//"
								+ docPneName + "/files/*[name()='xw:file']"
								+ "[@name=" + xpathLiteral(id) + "]");
						if (element != null)
							element.addAttribute("title", title);
					} else {
						Element element2 = (Element) element
								.selectSingleNode(".//*[name()='xw:file']"
										+ "[count(./xw:file)=0]");
						element2.addAttribute("title", title);
					}
					if (element != null)
						element.detach();
					else {
						// Only ids that did not decrypt are read from the request and stored; a
						// decrypted id not found in the document gets a new element without an
						// upload.
						if (!(fileReplicati.indexOf(new Integer(i)) > -1)) {
							byte[] theFile = request
									.readParameterContent("*files."
											+ (String) vkey.get(indexName));
							if (theFile != null && maxSize.length() > 0
									&& theFile.length / 1024f > Integer
											.parseInt(maxSize)) {
								throw new SQLException("size threshold reached");
							}
							if (theFile != null && alertSize.length() > 0
									&& theFile.length / 1024f > Integer
											.parseInt(alertSize)) {
								float f = theFile.length / 1024f;
								int fr = Math.round(f);
								// Same round-up-to-KB rule as execActions; the title is followed
								// by a space here.
								filesWithSize += title + " "
										+ "(" + ((fr < f) ? ++fr : fr) + " KB)"
										+ "\n";
							}
							if (fBroker != null
									&& fDb != null
									&& fConnection != -1000) {
								try {
									id = fBroker.addAttach(fConnection, fDb,
											theFile, id);
								} catch (Exception e) {
									log
											.error(
													"Files.execActionsWithParser(): got exception:",
													e);
									// Restoring the clone undoes titles changed and elements moved
									// earlier in this loop.
									document = documentoIniziale;
									return false;
								}
							} else {
								try {
									id = request.connessione.getBroker()
											.addAttach(
													request.connessione
															.getConnection(),
													request.highwayDb,
													theFile, id);
								} catch (Exception e) {
									log
											.error(
													"Files.execActionsWithParser(): got exception:",
													e);
									document = documentoIniziale;
									return false;
								}
							}

						}
						element = DocumentHelper.createElement("xw:file");
						element.addAttribute("name", id);
						element.addAttribute("title", title);
					}
					el_files.add(element);
					// Matches derived files against the final id, which for a new upload is the
					// handle returned by the broker.
					if (oldFiles != null) {
						List derivatiGiaPresenti = oldFiles
								.selectNodes(".//*[name() = 'xw:file' and ./@der_from="
										+ xpathLiteral(id) + "]");
						for (int of = 0; of < derivatiGiaPresenti.size(); of++) {
							el_files
									.add((Node) ((Element) derivatiGiaPresenti
											.get(of)).detach());
						}
					}
				}
			}
		}
		if (oldImages != null && oldFiles != null) {
			List immaginiGiaAllegate = oldImages
					.selectNodes(".//*[name() = 'xw:file']");
			for (int ii = 0; ii < immaginiGiaAllegate.size(); ii++) {
				Attribute dertoAttr = ((Element) immaginiGiaAllegate.get(ii))
						.attribute("der_to");
				if (dertoAttr != null) {
					String derto = dertoAttr.getStringValue();
					Element file2preserve = (Element) oldFiles
							.selectSingleNode(".//*[name() = 'xw:file' and @name="
									+ xpathLiteral(derto) + "]");
					if (file2preserve != null) {
						el_files.add((Node) file2preserve.detach());
					}
				}
			}
		}
		// The old section is removed even if every file was moved out; an empty new files element
		// is not added.
		document.removeXPath(docPneName + "/files");
		if (el_files.elements().size() > 0) {
			document.getRootElement().add(el_files);
		}
		return true;
	}

	/**
	 * Replaces the last four characters, "name", with "title", e.g. "x[0].@name" gives
	 * "x[0].@title"; returns -1 if that key is absent.
	 */
	private int getTitleIndexOfName(String vkeyName) {
		int index = -1;
		String toSearch = vkeyName.substring(0, vkeyName.length() - 4) + "title";
		for (int i = 0; i < vkey.size(); i++) {
			if (((String) vkey.get(i)).equals(toSearch))
				return i;
		}
		return index;
	}

	/**
	 * Calls setText("") on every xw:file at any depth, whatever its container.
	 */
	public void removeFilesText() {
		List l = this.document.selectNodes("//*[name()='xw:file']");
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				Element cEl = (Element) l.get(i);
				cEl.setText("");
			}
		}
	}

	/**
	 * Moves the first storia element to the end of its parent's children; the document otherwise
	 * stays the same.
	 */
	public void spostaStoria() {
		Element element = (Element) this.document.selectSingleNode("//storia");
		if (element != null) {
			Element daddy = element.getParent();
			element.detach();
			daddy.add(element);
		}
	}

	/**
	 * Starts new vectors rather than clearing, so keys blanked by earlier actions are dropped,
	 * then filters the new tuples as the constructor does.
	 */
	public void setTuple(Vector newVkey, Vector newVval) {
		vkey = new Vector();
		vval = new Vector();
		setTupleToElaborate(newVkey, newVval);
	}

	/**
	 * Removes every derived file, at any depth, along with its subtree.
	 */
	public void stornaDerivati() {
		List derivedFiles = this.document
				.selectNodes(".//*[name()='xw:file'][count(@der_from) > 0]");
		for (int d = 0; d < derivedFiles.size(); d++)
			((Element) derivedFiles.get(d)).detach();
	}
	
	/**
	 * Removes every xw:file whose name is missing or empty; nested versions go with it.
	 */
	public void removeDummyXWFiles() {
		List l = this.document.selectNodes("//*[name()='xw:file']");
		for(int k = 0; k < l.size(); k++) {
			Element el = (Element) l.get(k);
			if(el.attributeValue("name") == null || el.attributeValue("name").length() == 0) {
				el.detach();
			}
		}
	}

}
