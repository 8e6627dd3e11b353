/*
 * Stand-in for the eXtraWay server (proprietary, not available): one archive, a folder of the data
 * folder holding
 *   archive.xml            the archive's server configuration (all parts optional):
 *       <archive>
 *         <key value="/doc/@nrecord" alias="DOCNRECORD" alias2="NRECORD" idxmode="0x11"
 *              serial_id="nrecord" serial_mask="0000000"/>     an indexed path (KeyDef); other
 *                                                               attributes go to XMLKeys as written
 *         <title>xml,/doc/@nrecord " - " xml,/doc/oggetto</title>    the default title rule
 *         <title ud="persona_interna">...</title>               the rule of a unit type
 *         <stopwords>il lo la di</stopwords>
 *         <rel dval="1,NT,BT"/>                                 thesaurus relations (c=4 bits 2):
 *                                                               number, code, code of the reciprocal
 *       </archive>
 *     A key with th_alias="name" th_key="n" also names a thesaurus key number (Db.keyString2ThsNumber).
 *     A key with serial_id is a serial: a value "." or ending in "." is replaced on save by the
 *     value without the dot followed by the next counter (padded to serial_mask when it is zeros).
 *   conf.xml, conf.dtd     returned by XML command c=5; the unique rules of conf.xml are checked
 *                          on save (checkUnique)
 *   docs/<n>.xml           the document of physical number n (a processing instruction xw-ud
 *                          before the root keeps the user and time of the last save)
 *   attach/<id>, temp/<id> attachments, id = <n><ext>
 *   counters.properties    doc (last physdoc), deleted, attach, serial.<serial_id>[.<prefix>]
 *   collections/{public|users/<user>}/<name>, appdata/{public|users/<user>}/<id>
 *   ths.txt, thv.txt       the thesaurus btrees (Btree), rel.txt the document relations (Hier)
 *   dict.txt               the key dictionaries of XML command c=9
 * Locks and selections live in memory.
 */
package xway.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class Archive
{
	private static final AtomicInteger selCounter = new AtomicInteger((int)(System.currentTimeMillis() / 1000) & 0xfffff);

	final String name;
	final File dir;
	private final List<KeyDef> keys = new ArrayList<>();
	private final List<Element> keyElements = new ArrayList<>();
	private final Map<String, String> titleRules = new HashMap<>();
	private final Set<String> stopWords = new HashSet<>();
	final List<String> relations = new ArrayList<>();
	private final TreeMap<Integer, Document> docs = new TreeMap<>();
	private final Properties counters = new Properties();
	/** physdoc -> {code, owner, time} */
	private final TreeMap<Integer, String[]> locks = new TreeMap<>();
	private final Map<String, List<Integer>> selections = new HashMap<>();
	/** bumped by every save and remove: the cached index of Btree is rebuilt when it changes */
	int version;
	TreeMap<byte[], int[]> index;
	int indexVersion = -1;
	/** the thesaurus btrees by file kind (ths, thv) and the document relations, loaded on first use */
	final Map<String, TreeMap<byte[], int[]>> thesauri = new HashMap<>();
	List<int[]> rels;

	Archive(String name, File dir) throws XwException
	{
		this.name = name;
		this.dir = dir;
		new File(dir, "docs").mkdirs();
		try {
			File conf = new File(dir, "archive.xml");
			if (conf.exists()) {
				Element root = parse(new InputSource(conf.toURI().toString())).getDocumentElement();
				NodeList nl = root.getElementsByTagName("key");
				for (int i = 0; i < nl.getLength(); i++) {
					Element k = (Element)nl.item(i);
					List<String> aliases = new ArrayList<>();
					for (int j = 1; j <= 10; j++)
						if (k.hasAttribute(j == 1 ? "alias" : "alias" + j))
							aliases.add(k.getAttribute(j == 1 ? "alias" : "alias" + j).toUpperCase());
					String mode = k.getAttribute("idxmode").toLowerCase();
					keys.add(new KeyDef(k.getAttribute("value"), aliases, mode.isEmpty() ? KeyDef.ALFA : (int)Long.decode(mode).longValue(), i + 1));
					keyElements.add(k);
				}
				nl = root.getElementsByTagName("title");
				for (int i = 0; i < nl.getLength(); i++)
					titleRules.put(((Element)nl.item(i)).getAttribute("ud"), nl.item(i).getTextContent().trim());
				nl = root.getElementsByTagName("stopwords");
				for (int i = 0; i < nl.getLength(); i++)
					for (String w : nl.item(i).getTextContent().trim().split("\\s+"))
						if (w.length() > 0)
							stopWords.add(w.toLowerCase());
				nl = root.getElementsByTagName("rel");
				for (int i = 0; i < nl.getLength(); i++)
					relations.add(((Element)nl.item(i)).getAttribute("dval"));
			}
			File cf = new File(dir, "counters.properties");
			if (cf.exists())
				try (InputStream in = new FileInputStream(cf)) {
					counters.load(in);
				}
			for (File f : new File(dir, "docs").listFiles())
				if (f.getName().matches("\\d+\\.xml"))
					docs.put(Integer.valueOf(f.getName().replace(".xml", "")), parse(new InputSource(f.toURI().toString())));
			if (!docs.isEmpty() && docs.lastKey() > counter("doc"))
				counters.setProperty("doc", "" + docs.lastKey());
		} catch (IOException | RuntimeException e) {
			throw new XwException(803, "Archivio " + name + ": " + e);
		}
	}

	// read by the query engine

	public synchronized SortedSet<Integer> docNumbers()
	{
		return new TreeSet<>(docs.keySet());
	}

	public synchronized Document document(int physDoc)
	{
		return docs.get(physDoc);
	}

	public KeyDef alias(String alias)
	{
		for (KeyDef k : keys)
			for (String a : k.aliases)
				if (a.equalsIgnoreCase(alias))
					return k;
		return null;
	}

	public List<KeyDef> keyDefs()
	{
		return keys;
	}

	/** an attribute of the key's element in archive.xml, "" when missing */
	String keyAttribute(KeyDef k, String attr)
	{
		return keyElements.get(keys.indexOf(k)).getAttribute(attr);
	}

	public Set<String> stopWords()
	{
		return stopWords;
	}

	public synchronized int[] selection(String selId)
	{
		List<Integer> l = selections.get(selId);
		return l == null ? null : l.stream().mapToInt(Integer::intValue).toArray();
	}

	// documents

	static Document parse(InputSource in) throws XwException
	{
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			return b.parse(in);
		} catch (Exception e) {
			throw new XwException(803, "XML non valido: " + e.getMessage());
		}
	}

	static Document parse(String xml) throws XwException
	{
		return parse(new InputSource(new StringReader(xml)));
	}

	/** the node as XML text without declaration; characters outside encoding become references */
	static String toXml(Node n, String encoding)
	{
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String now()
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	synchronized Document doc(int d) throws XwException
	{
		Document doc = docs.get(d);
		if (doc == null)
			throw new XwException(801, "Documento " + d + " inesistente nell'archivio " + name);
		return doc;
	}

	/**
	 * saves doc as physdoc d (0 = a new document) for user, assigning its serials (their counters
	 * move only when the save is accepted); returns the physdoc
	 */
	synchronized int save(int d, Document doc, String user) throws XwException
	{
		if (d > 0)
			doc(d);
		Map<String, Integer> taken = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			Element k = keyElements.get(i);
			if (k.getAttribute("serial_id").isEmpty())
				continue;
			for (Node n : select(doc, keys.get(i).path)) {
				String v = n.getTextContent().trim();
				if (!v.endsWith("."))
					continue;
				v = v.substring(0, v.length() - 1);
				String c = "serial." + k.getAttribute("serial_id") + (v.isEmpty() ? "" : "." + v);
				String num = "" + (counter(c) + taken.merge(c, 1, Integer::sum));
				String mask = k.getAttribute("serial_mask");
				if (mask.matches("0+") && num.length() < mask.length())
					num = mask.substring(num.length()) + num;
				n.setTextContent(v + num);
			}
		}
		checkUnique(d, doc);
		for (Map.Entry<String, Integer> e : taken.entrySet())
			for (int i = 0; i < e.getValue(); i++)
				next(e.getKey());
		if (d <= 0)
			d = next("doc");
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof ProcessingInstruction && ((ProcessingInstruction)n).getTarget().equals("xw-ud"))
				doc.removeChild(n);
		doc.insertBefore(doc.createProcessingInstruction("xw-ud", "usr=\"" + esc(user) + "\" time=\"" + now() + "\""), doc.getDocumentElement());
		write(new File(dir, "docs/" + d + ".xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + toXml(doc, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		docs.put(d, doc);
		version++;
		return d;
	}

	/**
	 * The unique rules of conf.xml for the document's unit, e.g. <primary_node ud_name="doc">
	 * <unique_rule unique="yes" [required="yes"] search_rule="[XML,/doc/@num_prot]"/>: another
	 * document with the same values of the rule's paths is refused, naming its physdoc; with
	 * required="yes" a path without a value is refused too.
	 */
	private void checkUnique(int d, Document doc) throws XwException
	{
		File cf = new File(dir, "conf.xml");
		if (!cf.isFile())
			return;
		String root = doc.getDocumentElement().getNodeName();
		NodeList rules = parse(new InputSource(cf.toURI().toString())).getElementsByTagName("unique_rule");
		for (int i = 0; i < rules.getLength(); i++) {
			Element r = (Element)rules.item(i);
			if (!root.equals(((Element)r.getParentNode()).getAttribute("ud_name")) || !r.getAttribute("unique").equals("yes"))
				continue;
			List<String> paths = new ArrayList<>();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(?i:xml),(/[^\\]]+)\\]").matcher(r.getAttribute("search_rule"));
			while (m.find())
				paths.add(m.group(1));
			String key = "";
			boolean missing = false;
			for (String p : paths) {
				String v = value(doc, p);
				if (v.isEmpty() && r.getAttribute("required").equals("yes"))
					throw new XwException(810, "Campo obbligatorio mancante: " + p);
				missing |= v.isEmpty();
				key += "\n" + v;
			}
			if (missing)
				continue;
			for (Map.Entry<Integer, Document> e : docs.entrySet())
				if (e.getKey() != d && e.getValue().getDocumentElement().getNodeName().equals(root)) {
					String k = "";
					for (String p : paths)
						k += "\n" + value(e.getValue(), p);
					if (k.equals(key))
						throw new XwException(810, "Valore non univoco Required (Violing " + e.getKey() + ")");
				}
		}
	}

	synchronized void remove(int d, String owner) throws XwException
	{
		doc(d);
		checkLock(d, null, owner);
		docs.remove(d);
		locks.remove(d);
		version++;
		new File(dir, "docs/" + d + ".xml").delete();
		next("deleted");
	}

	// locks

	/** locks d for owner and returns the lock code; the owner of a lock gets its code again */
	synchronized String lock(int d, String owner) throws XwException
	{
		doc(d);
		String[] l = locks.get(d);
		if (l != null && !l[1].equals(owner))
			throw lockError(d, l);
		if (l == null)
			locks.put(d, l = new String[] { Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000000, Integer.MAX_VALUE)), owner, now() });
		return l[0];
	}

	boolean lockedByOther(int d, String owner)
	{
		String[] l = locks.get(d);
		return l != null && !l[1].equals(owner);
	}

	/** refuses a change of d when another owner holds its lock (a matching code is enough) */
	synchronized void checkLock(int d, String code, String owner) throws XwException
	{
		String[] l = locks.get(d);
		if (l != null && !l[0].equals(code) && !l[1].equals(owner))
			throw lockError(d, l);
	}

	synchronized void unlock(int d, String code, String owner) throws XwException
	{
		checkLock(d, code, owner);
		locks.remove(d);
	}

	private static XwException lockError(int d, String[] l)
	{
		return new XwException(802, "Protezione file non riuscita: documento " + d + " bloccato da " + l[1]);
	}

	/** the locks as physdoc -> {code, owner, time} */
	synchronized Map<Integer, String[]> locks()
	{
		return new TreeMap<>(locks);
	}

	// selections

	synchronized String newSelection(String prefix, List<Integer> list)
	{
		String id = prefix + Integer.toHexString(selCounter.incrementAndGet());
		selections.put(id, new ArrayList<>(list));
		return id;
	}

	/** the (live) list of a selection; 804 when unknown */
	synchronized List<Integer> sel(String id) throws XwException
	{
		List<Integer> l = selections.get(id);
		if (l == null)
			throw new XwException(804, "Selezione " + id + " sconosciuta o scaduta");
		return l;
	}

	// counters and the header

	synchronized int counter(String c)
	{
		return Integer.parseInt(counters.getProperty(c, "0"));
	}

	synchronized int next(String c) throws XwException
	{
		int n = counter(c) + 1;
		counters.setProperty(c, "" + n);
		try (OutputStream out = new FileOutputStream(new File(dir, "counters.properties"))) {
			counters.store(out, "stand-in eXtraWay server counters");
		} catch (IOException e) {
			throw new XwException(803, e.toString());
		}
		return n;
	}

	/** the Db header (it.quarozo.db.Db): table TABELLA with the fields UD and XML */
	synchronized byte[] dbHeader(Frame f)
	{
		ByteBuffer b = f.wrap(new byte[1792 + 3 * 256]);
		b.put(3, (byte)1);
		b.putInt(4, counter("doc"));
		b.putInt(8, counter("deleted"));
		b.putInt(12, docs.size());
		b.putInt(16, keys.size());
		b.putShort(24, (short)1);
		b.putShort(26, (short)0);
		b.putShort(28, (short)3);
		put(b, 154, "TABELLA", 20);
		b.putShort(1498, (short)(12 + 9));
		put(b, 1518, name, 127);
		String[] fields = { "TABELLA", "UD", "XML" };
		for (int i = 0; i < 3; i++) {
			int off = 1792 + i * 256;
			put(b, off, fields[i], 10);
			b.put(off + 11, (byte)1);
			b.put(off + 80, (byte)1);
			b.put(off + 81, (byte)(i == 0 ? 0 : 3 - i));
		}
		return b.array();
	}

	private static void put(ByteBuffer b, int off, String s, int max)
	{
		byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
		b.position(off);
		b.put(v, 0, Math.min(v.length, max));
	}

	/** the doc record (it.quarozo.db.Doc): table 0, the offsets of UD and XML, then both strings */
	synchronized byte[] docRecord(int d, Frame f) throws XwException
	{
		Document doc = doc(d);
		Element root = doc.getDocumentElement();
		String usr = "";
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof ProcessingInstruction && ((ProcessingInstruction)n).getTarget().equals("xw-ud"))
				usr = "<UserId " + ((ProcessingInstruction)n).getData() + "/>";
		byte[] ud = ("<xw UdType=\"" + root.getNodeName() + "\" NRecord=\"" + esc(root.getAttribute("nrecord")) + "\" FileName=\"" + d + ".xml\">" + usr + "</xw>").getBytes(StandardCharsets.ISO_8859_1);
		byte[] xml = ("<?x>" + toXml(root, "ISO-8859-1") + "<?/x>").getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer b = f.wrap(new byte[9 + ud.length + 1 + xml.length + 1]);
		b.put((byte)0).putInt(0).putInt(ud.length + 1).put(ud).put((byte)0).put(xml);
		return b.array();
	}

	/**
	 * the XMLKeys document (it.quarozo.db.Db) generated from the keys of archive.xml; the root is
	 * "container", where the it.quarozo.apps XMLKeys verb takes the dictionary from
	 */
	String xmlKeys()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><container db=\"" + esc(name) + "\">");
		sb.append("<field name=\"UD\"><paths><pathelem value=\"/xw/@UdType/\" idxmode=\"0x00000008\" id=\"UD_0001\" /></paths></field>");
		sb.append("<field name=\"XML\"><paths>");
		for (int i = 0; i < keys.size(); i++) {
			KeyDef k = keys.get(i);
			sb.append("<pathelem value=\"").append(esc(k.path.endsWith("/") ? k.path : k.path + "/"));
			sb.append("\" idxmode=\"").append(String.format("0x%08x", k.idxmode)).append("\" id=\"XML_").append(String.format("%04x", k.number)).append('"');
			for (int j = 0; j < k.aliases.size(); j++)
				sb.append(j == 0 ? " alias=\"" : " alias" + (j + 1) + "=\"").append(esc(k.aliases.get(j))).append('"');
			NamedNodeMap attrs = keyElements.get(i).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				String n = attrs.item(j).getNodeName();
				if (!n.equals("value") && !n.equals("idxmode") && !n.startsWith("alias"))
					sb.append(' ').append(n).append("=\"").append(esc(attrs.item(j).getNodeValue())).append('"');
			}
			// a serial: bit 4 of serial_flags asks the client to send "." for an empty value (Docedit)
			if (!keyElements.get(i).getAttribute("serial_id").isEmpty() && !keyElements.get(i).hasAttribute("serial_flags"))
				sb.append(" serial_flags=\"0x4\"");
			sb.append(" />");
		}
		return sb.append("</paths></field></container>").toString();
	}

	// titles (it.quarozo.db.Title)

	/** the title of d by rule, null = the archive's rule for the unit type, else its default rule */
	synchronized String title(int d, String rule)
	{
		Document doc = docs.get(d);
		if (doc == null)
			return "";
		if (rule == null)
			rule = titleRules.getOrDefault(doc.getDocumentElement().getNodeName(), titleRules.getOrDefault("", "NRECORD"));
		StringBuilder sb = new StringBuilder();
		String pending = null;
		boolean lastValue = false;
		List<String> items = tokens(rule);
		for (int i = 0; i < items.size(); i++) {
			String t = items.get(i);
			boolean literal = t.startsWith("\"");
			String v = literal ? t.substring(1) : value(doc, t);
			// items joined by a bare "^" are alternatives: the first non-empty one
			// (xml,/struttura_interna/nome "^" xml,/gruppo/nome)
			while (!literal && i + 2 < items.size() && items.get(i + 1).equals("\"^") && !items.get(i + 2).startsWith("\"")) {
				i += 2;
				if (v.isEmpty())
					v = value(doc, items.get(i));
			}
			// a literal "^text" goes out only before a non-empty item; consecutive ones add up
			if (literal && v.startsWith("^")) {
				pending = (pending == null ? "" : pending) + v.substring(1);
				continue;
			}
			if (v.length() == 0) {
				pending = null;
				continue;
			}
			if (pending != null)
				sb.append(pending);
			else if (!literal && lastValue)
				sb.append(' ');
			sb.append(v);
			pending = null;
			lastValue = !literal;
		}
		return sb.toString();
	}

	/** the items of a title rule; a literal keeps its opening quote */
	private static List<String> tokens(String rule)
	{
		List<String> l = new ArrayList<>();
		for (int i = 0, n = rule.length(); i < n;) {
			char c = rule.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '"') {
				int e = rule.indexOf('"', i + 1);
				l.add(rule.substring(i, e < 0 ? n : e));
				i = e < 0 ? n : e + 1;
			} else {
				int s = i;
				while (i < n && !Character.isWhitespace(rule.charAt(i)) && rule.charAt(i) != '"')
					i++;
				l.add(rule.substring(s, i));
			}
		}
		return l;
	}

	/**
	 * a title item: NRECORD, xml,/path, /path, UD,/xw/@UdType; anything else is empty. The values
	 * of a path found several times are joined with ';', the title separator that
	 * Titoli.buildXMLDoc splits marker values on (|D!RPA;CC|DU!SI000001;SI000002).
	 */
	private static String value(Document doc, String item)
	{
		if (item.equalsIgnoreCase("NRECORD"))
			return doc.getDocumentElement().getAttribute("nrecord");
		int comma = item.indexOf(",/");
		String kind = comma > 0 ? item.substring(0, comma) : "xml";
		String path = comma > 0 ? item.substring(comma + 1) : item;
		if (kind.equalsIgnoreCase("UD"))
			return path.endsWith("@UdType") ? doc.getDocumentElement().getNodeName() : "";
		if (!kind.equalsIgnoreCase("xml") || !path.startsWith("/"))
			return "";
		StringBuilder sb = new StringBuilder();
		for (Node n : select(doc, path)) {
			String v = n.getTextContent().trim();
			if (v.length() > 0)
				sb.append(sb.length() > 0 ? ";" : "").append(v);
		}
		return sb.toString();
	}

	/** the nodes of a simple path: /name, /*, /@attr, text(); predicates are ignored */
	static List<Node> select(Document doc, String path)
	{
		List<Node> cur = new ArrayList<>();
		cur.add(doc);
		for (String step : path.split("/")) {
			if (step.isEmpty() || step.equals("text()"))
				continue;
			if (step.indexOf('[') > 0)
				step = step.substring(0, step.indexOf('['));
			List<Node> next = new ArrayList<>();
			for (Node n : cur)
				if (step.startsWith("@")) {
					Attr a = n instanceof Element ? ((Element)n).getAttributeNode(step.substring(1)) : null;
					if (a != null)
						next.add(a);
				} else
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
						if (c.getNodeType() == Node.ELEMENT_NODE && (step.equals("*") || step.equals(c.getNodeName())))
							next.add(c);
			cur = next;
		}
		cur.remove(doc);
		return cur;
	}

	// attachments

	private File area(boolean temp)
	{
		File f = new File(dir, temp ? "temp" : "attach");
		f.mkdirs();
		return f;
	}

	/** stores an attachment and returns its id <n><ext>; replace > 0 reuses the number n */
	synchronized String addAttach(String ext, byte[] content, boolean temp, int replace) throws XwException
	{
		if (!ext.startsWith("."))
			ext = "." + ext;
		if (ext.contains("/") || ext.contains("\\"))
			throw new XwException(803, "Estensione non valida: " + ext);
		int n = replace > 0 ? replace : next("attach");
		if (replace > 0)
			for (File f : area(temp).listFiles())
				if (f.getName().startsWith(n + "."))
					f.delete();
		write(new File(area(temp), n + ext), content);
		return n + ext;
	}

	synchronized byte[] attach(String id, boolean temp) throws XwException
	{
		File f = new File(area(temp), id);
		if (id.contains("/") || id.contains("\\") || id.startsWith(".") || !f.isFile())
			throw new XwException(801, "Allegato " + id + " inesistente");
		return read(f);
	}

	// collections and appData

	/** the folder of an owner, null = public */
	private File ownerDir(String area, String owner) throws XwException
	{
		File f = new File(dir, area + (owner == null ? "/public" : "/users/" + fileName(owner)));
		f.mkdirs();
		return f;
	}

	private static String fileName(String s) throws XwException
	{
		try {
			return URLEncoder.encode(s, "UTF-8").replace(".", "%2E").replace("*", "%2A");
		} catch (IOException e) {
			throw new XwException(803, e.toString());
		}
	}

	synchronized void saveCollection(String owner, String cName, List<Integer> list) throws XwException
	{
		StringBuilder sb = new StringBuilder();
		for (int d : list)
			sb.append(d).append('\n');
		write(new File(ownerDir("collections", owner), fileName(cName)), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** the live documents of a collection; 801 when there is none of that name */
	synchronized List<Integer> collection(String owner, String cName) throws XwException
	{
		File f = new File(ownerDir("collections", owner), fileName(cName));
		if (!f.isFile())
			throw new XwException(801, "Collezione " + cName + " inesistente");
		List<Integer> l = new ArrayList<>();
		for (String s : new String(read(f), StandardCharsets.ISO_8859_1).split("\n"))
			if (s.length() > 0 && docs.containsKey(Integer.valueOf(s)))
				l.add(Integer.valueOf(s));
		return l;
	}

	synchronized boolean hasCollection(String owner, String cName) throws XwException
	{
		return new File(ownerDir("collections", owner), fileName(cName)).isFile();
	}

	synchronized boolean removeCollection(String owner, String cName) throws XwException
	{
		return new File(ownerDir("collections", owner), fileName(cName)).delete();
	}

	/** the collection names of an owner, comma separated */
	synchronized String collections(String owner) throws XwException
	{
		List<String> l = new ArrayList<>();
		for (String s : ownerDir("collections", owner).list())
			try {
				l.add(java.net.URLDecoder.decode(s, "UTF-8"));
			} catch (IOException e) {
				throw new XwException(803, e.toString());
			}
		l.sort(null);
		return String.join(",", l);
	}

	/** the appData of an owner; 805 when missing */
	synchronized String appData(String owner, String id) throws XwException
	{
		File f = new File(ownerDir("appdata", owner), fileName(id));
		if (!f.isFile())
			throw new XwException(805, "appData " + id + " inesistente");
		return new String(read(f), StandardCharsets.ISO_8859_1);
	}

	synchronized void appData(String owner, String id, String data, boolean append) throws XwException
	{
		File f = new File(ownerDir("appdata", owner), fileName(id));
		byte[] old = append && f.isFile() ? read(f) : new byte[0];
		byte[] add = data.getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = Arrays.copyOf(old, old.length + add.length);
		System.arraycopy(add, 0, all, old.length, add.length);
		write(f, all);
	}

	static byte[] read(File f) throws XwException
	{
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new XwException(803, e.toString());
		}
	}

	static void write(File f, byte[] b) throws XwException
	{
		try {
			Files.write(f.toPath(), b);
		} catch (IOException e) {
			throw new XwException(803, e.toString());
		}
	}
}
