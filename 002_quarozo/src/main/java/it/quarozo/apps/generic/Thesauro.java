package it.quarozo.apps.generic;

import com.tredi.extraway.ir.ThesaurusRule;

import it.quarozo.apps.generic.utils.db.Vocabulary;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.ThsKey;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Thesaurus manager over the current connection: browsing and editing of the relations of a
 * thesaurus key, XML nodes and paths for the navigation, export to and import from a zip file
 * (the text format of THTools, run through the Loadingbar).
 */
public class Thesauro extends THTools {
	protected static Log log = LogFactory.getLogger(Thesauro.class);

	/** Keys read from the broker at each call while listing the relations of a term. */
	private static final int pageSize = 100;

	protected boolean multilangNav = false;
	/** The translation of a term is its child by the relation named as the language. */
	protected String language = "";
	protected int minFreq = 0;
	protected int maxFreq = 0;
	/** Alias searched, with the code before " - ", for the frequency of classification terms. */
	protected String classifAlias = null;

	public Thesauro(Connessione conn) {
		super(conn.getBroker(), conn.getConnection(), conn.getDb(), (String) null);
	}

	public Thesauro(Connessione conn, boolean multilangNav, String language) {
		this(conn);
		this.multilangNav = multilangNav;
		this.language = language;
	}

	/**
	 * Called by the LoadingbarThread before esporta or importa.
	 */
	public void setObserver(ServerObserver observer) {
		theObserver = observer;
	}

	/**
	 * Exports every attribute of the thesaurus to a zip file holding one text entry and hands the
	 * file to the Loadingbar for download.
	 *
	 * @return the path of the zip file
	 */
	@Override
	public String esporta() throws UnsupportedEncodingException, IOException {
		File f = File.createTempFile("thesaurus", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		zos.putNextEntry(new ZipEntry(theDB + ".txt"));
		esporta(zos);
		zos.closeEntry();
		zos.close();
		if (theObserver != null)
			theObserver.customData = "DO_LAST_REFRESH|SEND_FILE|" + f.getPath() + "|application/zip|" + theDB + "_thesaurus.zip";
		return f.getPath();
	}

	/**
	 * Imports the text file held by the first entry of the zip file, which is then deleted.
	 *
	 * @param zipPath the uploaded zip file
	 */
	public void importa(String zipPath) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration entries = zip.entries();
			ZipEntry entry = null;
			while (entries.hasMoreElements() && (entry = (ZipEntry) entries.nextElement()).isDirectory());
			if (entry == null || entry.isDirectory()) throw new IOException("Empty zip file");
			theFile = new ByteArray2Text(zip.getInputStream(entry).readAllBytes());
		} finally {
			zip.close();
			new File(zipPath).delete();
		}
		importa();
		setStatus("");
		if (theErrors.length() == 0)
			setWarning("<p>Import completed</p>");
		else
			setWarning("<p><b>Errors</b></p>" + theErrors.toString());
	}

	/**
	 * Reads the relations rel of root starting at startKey.
	 *
	 * @param key the thesaurus key (attribute)
	 * @param direction 5 forwards, 6 backwards
	 * @param keyValues if not null, receives the child terms
	 * @return the ThsKey found, never null
	 */
	public Vector getThsKeys(String key, String root, int rel, String startKey, int count, int direction, ArrayList keyValues, int mode) throws SQLException, UnsupportedEncodingException {
		Vector v = theBR.getThsKeys(theCN, theDB, "TABELLA", key, root, rel, -1, startKey, common(root, rel), count, direction, mode);
		if (v == null) v = new Vector();
		if (keyValues != null)
			for (int i = 0; i < v.size(); i++) keyValues.add(((ThsKey) v.get(i)).getChild());
		return v;
	}

	/**
	 * Adds ("ADD") or removes ("DEL") the relation root-rel-value and its inverse.
	 */
	public void editRelation(String op, String key, String root, int rel, String value) throws SQLException, UnsupportedEncodingException {
		ThsKey k = new ThsKey(theBR.keyString2ThsNumber(theCN, theDB, "TABELLA", key), root.getBytes(encoding), rel, -1, value.getBytes(encoding));
		if (op.equals("ADD"))
			theBR.insertThsKey(theCN, theDB, k, theRelRulesInv);
		else if (op.equals("DEL"))
			theBR.deleteThsKey(theCN, theDB, k, theRelRulesInv);
	}

	/**
	 * @return "double", "mono", "multi" or "unknown", the indexing of the alias
	 */
	public String getKeyIndexType(String alias) throws SQLException, UnsupportedEncodingException {
		int attr = theBR.getDb(theCN, theDB).keyAttributes(theBR.getServerConnection(theCN), "TABELLA", alias);
		if ((attr & 24) == 24) return Vocabulary.DOUBLE_INDEXING;
		if ((attr & 8) != 0) return Vocabulary.MONO_INDEXING;
		if ((attr & 16) != 0) return Vocabulary.MULTI_INDEXING;
		return "unknown";
	}

	/**
	 * Inserts the relation startPath-rel-newTerm and its inverse.
	 *
	 * @param rel the relation name, e.g. "NT"
	 */
	public void insert(int keyNumber, String xmlKey, String startPath, String rel, String newTerm) throws SQLException, UnsupportedEncodingException {
		theBR.insertThsKey(theCN, theDB, new ThsKey(keyNumber, startPath.getBytes(encoding), getRelationNumber(rel), -1, newTerm.getBytes(encoding)), theRelRulesInv);
	}

	/**
	 * Removes the relation alone; the caller removes the inverse one.
	 */
	public void remove(ThsKey key) throws SQLException {
		theBR.deleteThsKey(theCN, theDB, key, null);
	}

	/**
	 * @return the rule of the relation number, or null
	 */
	public ThesaurusRule getRule(int rel) {
		for (int k = 0; k < theDSP.size(); k++) {
			ThesaurusRule rule = (ThesaurusRule) theDSP.elementAt(k);
			if (rule.getKey().equals(Integer.toString(rel))) return rule;
		}
		return null;
	}

	/**
	 * @return the number of the relation (e.g. "NT"), -1 if not defined
	 */
	public int getRelationNumber(String rel) {
		return THGetRelNum(rel);
	}

	/**
	 * @return the number of the inverse of the relation, 0 if none
	 */
	public int getInvRelationNumber(String rel) {
		return THGetRelNumInv(rel);
	}

	/**
	 * @return one empty element &lt;thes chiave="term" [descr] [frequenza]&gt; for each relation
	 *         rel of start, one a line
	 */
	public String getXMLNodes(String xmlKey, String start, int rel) throws SQLException, UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		for (Element el : getNodes(xmlKey, start, rel)) result.append(el.asXML()).append('\n');
		return result.toString();
	}

	/**
	 * Expands every thes element under the root of doc with its relations rel, down to the
	 * leaves.
	 */
	public void getXMLAllNodes(XMLDocumento doc, String xmlKey, int rel) throws SQLException, UnsupportedEncodingException {
		List l = doc.getRootElement().elements("thes");
		for (int i = 0; i < l.size(); i++) expand((Element) l.get(i), xmlKey, rel);
	}

	/**
	 * @return the term in the language of the navigation, or the term itself
	 */
	public String translateThKey(String xmlKey, String term) {
		int rel = multilangNav ? getRelationNumber(language) : -1;
		if (rel <= 0) return term;
		try {
			Vector v = getTerms(xmlKey, term, rel);
			return v.size() > 0 ? (String) v.get(0) : term;
		} catch (Exception e) {
			log.error("Thesauro.translateThKey(): got exception translating \"" + term + "\":", e);
			return term;
		}
	}

	/**
	 * Follows the inverse of NT upwards from the term.
	 *
	 * @return the path "|root|…|term", or "" if the term has no broader term
	 */
	public String createCPathFromKey(String term, String xmlKey) {
		int bt = getInvRelationNumber("NT");
		List terms = new ArrayList();
		try {
			while (bt > 0 && term != null && !terms.contains(term)) {
				terms.add(0, term);
				Vector v = getTerms(xmlKey, term, bt);
				term = v.size() > 0 ? (String) v.get(0) : null;
			}
		} catch (Exception e) {
			log.error("Thesauro.createCPathFromKey(): got exception:", e);
			return "";
		}
		if (terms.size() < 2) return "";
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < terms.size(); i++) result.append('|').append(terms.get(i));
		return result.toString();
	}

	public String createThPath(String cPath, String xmlKey) {
		return createThPath(cPath, xmlKey, false, "");
	}

	/**
	 * @param cPath the path "|root|…|term"
	 * @param skipRoot leaves out the first term of the path
	 * @param searchAlias if not empty, the alias to search the terms with
	 * @return &lt;thpath chiave="xmlKey" [ricerca="alias"]&gt; with one &lt;nodo nome="term" [descr]/&gt;
	 *         for each term of the path
	 */
	public String createThPath(String cPath, String xmlKey, boolean skipRoot, String searchAlias) {
		Element path = DocumentHelper.createElement("thpath");
		path.addAttribute("chiave", xmlKey);
		if (searchAlias != null && searchAlias.length() > 0) path.addAttribute("ricerca", searchAlias);
		boolean skip = skipRoot;
		String[] terms = cPath.split("\\|");
		for (int i = 0; i < terms.length; i++) {
			if (terms[i].length() == 0) continue;
			if (skip) {
				skip = false;
				continue;
			}
			Element el = path.addElement("nodo").addAttribute("nome", terms[i]);
			String descr = translateThKey(xmlKey, terms[i]);
			if (!descr.equals(terms[i])) el.addAttribute("descr", descr);
		}
		return path.asXML();
	}

	public void setMinFreq(int minFreq) {
		this.minFreq = minFreq;
	}

	public void setMaxFreq(int maxFreq) {
		this.maxFreq = maxFreq;
	}

	/**
	 * The frequency of the navigation nodes is read on the alias, with the code before " - ".
	 */
	public void enableThNavWithClassifCodes(String searchAlias) {
		classifAlias = (searchAlias != null && searchAlias.length() > 0) ? searchAlias : null;
	}

	private String common(String term, int rel) {
		return term + '\u0001' + (rel > 0 ? String.valueOf((char) rel) : "");
	}

	/**
	 * All the relations rel (0 = any) of the term, read a page at a time; each page after the
	 * first starts with the last key of the previous one.
	 */
	private Vector getTerms(String xmlKey, String term, int rel) throws SQLException, UnsupportedEncodingException {
		Vector result = new Vector();
		String common = common(term, rel);
		Vector page = theBR.getThsKeys(theCN, theDB, "TABELLA", xmlKey, term, rel, -1, "", common, pageSize, 5, 0);
		for (int first = 0; page != null; first = 1) {
			for (int i = first; i < page.size(); i++) {
				ThsKey k = (ThsKey) page.get(i);
				if (k.getParent().equals(term) && (rel == 0 || k.getRel() == rel)) result.add(k.getChild());
			}
			if (page.size() < pageSize) break;
			page = theBR.getThsKeys(theCN, theDB, (ThsKey) page.lastElement(), common, pageSize, 5, 0);
		}
		return result;
	}

	/**
	 * The thes elements of the relations rel of the term. With a minimum frequency set, only the
	 * terms whose frequency is in [minFreq, maxFreq] are kept, with their frequency.
	 */
	private List<Element> getNodes(String xmlKey, String term, int rel) throws SQLException, UnsupportedEncodingException {
		List<Element> result = new ArrayList<Element>();
		Vector terms = getTerms(xmlKey, term, rel);
		for (int i = 0; i < terms.size(); i++) {
			String t = (String) terms.get(i);
			Element el = DocumentHelper.createElement("thes").addAttribute("chiave", t);
			String descr = translateThKey(xmlKey, t);
			if (!descr.equals(t)) el.addAttribute("descr", descr);
			if (minFreq > 0) {
				int f = getFrequency(xmlKey, t);
				if (f < minFreq || (maxFreq > 0 && f > maxFreq)) continue;
				el.addAttribute("frequenza", Integer.toString(f));
			}
			result.add(el);
		}
		return result;
	}

	private int getFrequency(String xmlKey, String term) throws SQLException, UnsupportedEncodingException {
		String alias = classifAlias != null ? classifAlias : xmlKey;
		String key = (classifAlias != null && term.indexOf(" - ") > 0) ? term.substring(0, term.indexOf(" - ")) : term;
		if (getKeyIndexType(alias).equals(Vocabulary.DOUBLE_INDEXING)) key = " " + key;
		return theBR.getFrequency(theCN, theDB, "TABELLA", alias, key, 1);
	}

	private void expand(Element parent, String xmlKey, int rel) throws SQLException, UnsupportedEncodingException {
		for (Element el : getNodes(xmlKey, parent.attributeValue("chiave"), rel)) {
			boolean cycle = false;
			for (Element e = parent; e != null && !cycle; e = e.getParent()) cycle = el.attributeValue("chiave").equals(e.attributeValue("chiave"));
			if (cycle) continue;
			parent.add(el);
			expand(el, xmlKey, rel);
		}
	}
}
