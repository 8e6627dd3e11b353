package it.quarozo.apps.generic.utils;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Documento;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.apps.generic.utils.db.LockInfo;
import it.quarozo.broker.BinData;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Static helpers shared by the generic application: date and string formats, file and resource
 * loading, attachments read through the broker, and the copy-conoscenza (CC) references a
 * document inherits from its fascicoli.
 * <p>
 * Dates are AAAAMMGG ("20240305") in the documents and GG/MM/AAAA on the pages; times are
 * HH:mm:ss. The CCs of a fascicolo are copied into the documents filed in it (and into its
 * sub-fascicoli) only while they are checked or shown: the copies carry the attribute
 * "cc_from_fasc" with the number of the fascicolo they come from, and rimuoviCCFascicolo drops
 * them again before a document is saved.
 */
public final class GenericUtils {
	protected static Log log = LogFactory.getLogger(GenericUtils.class);

	/** Marks the CC references copied from a fascicolo; its value is the fascicolo's number. */
	private static final String CC_FROM_FASC = "cc_from_fasc";

	private static final String[] MESI = { "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio",
			"agosto", "settembre", "ottobre", "novembre", "dicembre" };

	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"tif", "tiff", "jpeg", "jpg", "png", "gif", "bmp", "ziw"));

	/** Articles, prepositions and conjunctions removed by nullStoplist. */
	private static final Set<String> STOPLIST = new HashSet<String>(Arrays.asList(
			"il", "lo", "la", "i", "gli", "le", "l", "un", "uno", "una",
			"di", "a", "da", "in", "con", "su", "per", "tra", "fra",
			"del", "dello", "della", "dei", "degli", "delle", "dell",
			"al", "allo", "alla", "ai", "agli", "alle", "all",
			"dal", "dallo", "dalla", "dai", "dagli", "dalle", "dall",
			"nel", "nello", "nella", "nei", "negli", "nelle", "nell",
			"sul", "sullo", "sulla", "sui", "sugli", "sulle", "sull",
			"col", "coi", "e", "ed", "o", "od", "che"));

	private GenericUtils() {
	}

	// ---------------------------------------------------------------- dates

	/** The date as AAAAMMGG, e.g. "20240305". */
	public static String getData(Date date) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe and
		// these methods are static.
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/** The date as GG/MM/AAAA, e.g. "05/03/2024". */
	public static String getDataIt(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/** The time as HH:mm:ss, e.g. "09:05:07". */
	public static String getOra(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * AAAAMMGG to GG/MM/AAAA: "20240305" gives "05/03/2024". A value of any other length (null
	 * included) is returned unchanged.
	 */
	public static String dateFormat(String s) {
		if (s != null && s.length() == 8)
			return s.substring(6, 8) + "/" + s.substring(4, 6) + "/" + s.substring(0, 4);
		return s;
	}

	/** The Italian name of the calendar's month, lower case ("marzo"). */
	public static String meseInLettere(GregorianCalendar calendar) {
		// Calendar.MONTH is zero-based, like the MESI array.
		return MESI[calendar.get(Calendar.MONTH)];
	}

	/** A duration as hours:minutes:seconds.milliseconds, e.g. 3723004 gives "01:02:03.004". */
	public static String millisToString(long millis) {
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}

	// ---------------------------------------------------------------- strings

	/**
	 * The string as an XPath literal, quotes included: 'abc', "l'ufficio", or a concat() when
	 * it holds both kinds of quote.
	 */
	public static String getXPathString(String s) {
		if (s.indexOf('\'') == -1)
			return "'" + s + "'";
		if (s.indexOf('"') == -1)
			return "\"" + s + "\"";
		// For example, a'b"c gives concat('a', "'", 'b"c').
		return "concat('" + s.replace("'", "', \"'\", '") + "')";
	}

	/** Strips the leading zeros: "0000123" gives "123", "000" gives "0". */
	public static String trimLeftZeros(String s) {
		int i = 0;
		// The scan stops before the last character, so "000" keeps one "0". An empty string is
		// returned empty.
		while (i < s.length() - 1 && s.charAt(i) == '0')
			i++;
		return s.substring(i);
	}

	/** Pads s on the left with zeros up to len characters: ("42", 7) gives "0000042". */
	public static String fillNumericStringWithZeros(String s, int len) {
		return XmlReplacer.fillChars(s, "0", len);
	}

	/** Escapes '&amp;', '&lt;' and '&gt;' so that the text can be an element's content. */
	public static String escapeTextForXMLElement(String s) {
		// '&' is replaced first so that the "&lt;" and "&gt;" just produced are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Decodes the "%XX" escapes, each into the character with that code (ISO-8859-1). A '%' not
	 * followed by two hex digits, and '+', are left as they are.
	 */
	public static String unescapeURLEncodedString(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each escape becomes one character with that code, so UTF-8 bytes are not combined:
			// "%C3%A8" gives two characters.
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True if the length of s is within [min, max] and the regular expression is found in s at
	 * least n times.
	 */
	public static boolean stringMatchesPattern(String s, int min, int max, String regex, int n) {
		if (s.length() < min || s.length() > max)
			return false;
		Matcher m = Pattern.compile(regex).matcher(s);
		int found = 0;
		// Counting stops at n. An n of 0 or less is satisfied by any s whose length is in range.
		while (found < n && m.find())
			found++;
		return found >= n;
	}

	/**
	 * The document numbers of a "}{"-separated key list (blank items skipped) as Integers in
	 * ascending order. An empty Vector if an item is not a number.
	 */
	public static Vector orderNumericStringVector(Vector v) {
		Vector<Integer> ret = new Vector<Integer>();
		try {
			for (int i = 0; i < v.size(); i++) {
				String s = ((String) v.get(i)).trim();
				if (s.length() > 0)
					ret.add(Integer.valueOf(s));
			}
		} catch (NumberFormatException e) {
			log.warn("GenericUtils.orderNumericStringVector(): not a number list: " + v);
			return new Vector<Integer>();
		}
		Collections.sort(ret);
		return ret;
	}

	/**
	 * A classification code as the pages show it (property "aspettoClassificazione"). The format
	 * gives one token per level: "I" (or "i") writes the level in Roman numerals, a number writes
	 * it in digits padded to the token's length; the text between the first two tokens is the
	 * separator. "I/1" turns "03/02 - Atti" into "III/2 - Atti", "01.01" into "03.02 - Atti". An
	 * empty format, or a code not made of digits and '/', leaves the value unchanged.
	 */
	public static String printClassif(String classif, String format) {
		if (format == null || format.length() == 0)
			return classif;
		int end = classif.indexOf(' ');
		// The code runs to the first space, and everything after it (" - Atti") is appended
		// unchanged at the end.
		String code = end == -1 ? classif : classif.substring(0, end);
		if (!code.matches("[0-9]+(/[0-9]+)*"))
			return classif;
		Matcher m = Pattern.compile("[A-Za-z0-9]+").matcher(format);
		List<String> tokens = new ArrayList<String>();
		String sep = null;
		int last = -1;
		while (m.find()) {
			// Only the text between the first and second tokens is the separator. A format with a
			// single token uses "/".
			if (last != -1 && sep == null)
				sep = format.substring(last, m.start());
			tokens.add(m.group());
			last = m.end();
		}
		if (tokens.size() == 0)
			return classif;
		if (sep == null)
			sep = "/";
		String[] levels = code.split("/");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < levels.length; i++) {
			// Levels beyond the last token reuse that token: "I" alone turns "03/02" into
			// "III/II".
			String token = tokens.get(Math.min(i, tokens.size() - 1));
			int n = Integer.parseInt(levels[i]);
			if (i > 0)
				sb.append(sep);
			if (token.equals("I"))
				sb.append(roman(n));
			else if (token.equals("i"))
				sb.append(roman(n).toLowerCase());
			else if (token.matches("[0-9]+"))
				sb.append(fillNumericStringWithZeros(String.valueOf(n), token.length()));
			else
				sb.append(levels[i]);
		}
		return sb.append(classif.substring(code.length())).toString();
	}

	/**
	 * A fascicolo number ("2008-AOO-03/02.00001[.00002...]") with its classification part
	 * written by printClassif; numbers without that shape are returned unchanged.
	 */
	public static String printFascNum(String num, String format) {
		int dot = num.indexOf('.');
		if (dot == -1)
			return num;
		// The last '-' before the first '.' starts the classification: "2008-AOO-03/02.00001"
		// gives "03/02".
		int dash = num.lastIndexOf('-', dot);
		return num.substring(0, dash + 1) + printClassif(num.substring(dash + 1, dot), format) + num.substring(dot);
	}

	private static String roman(int n) {
		int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuffer sb = new StringBuffer();
		// Greedy subtraction from the largest value: 14 gives "XIV", and 0 gives "".
		for (int i = 0; i < values.length; i++)
			for (; n >= values[i]; n -= values[i])
				sb.append(digits[i]);
		return sb.toString();
	}

	/**
	 * Fills a text model with values from the document: each "$xpath$" becomes the text of the
	 * first node the XPath selects ("$/bp/@nome$ $/bp/cognome$"). A placeholder that selects
	 * nothing becomes "" if removeUnresolved, otherwise it is left as it is.
	 */
	public static String parseModel(String model, XMLDocumento doc, boolean removeUnresolved) {
		StringBuffer sb = new StringBuffer();
		// At least one character must lie between the dollars, so "$$" is not a placeholder.
		Matcher m = Pattern.compile("\\$([^$]+)\\$").matcher(model);
		while (m.find()) {
			Node n = doc.selectSingleNode(m.group(1));
			String value = n != null ? n.getText() : removeUnresolved ? "" : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The value of a tag of the registration marking (segnatura) template, e.g.
	 * "&lt;NumProt&gt;3&lt;/NumProt&gt;". The value is the text at the XPath, "" if there is
	 * none. If sep is given and the tag holds a comma-separated list of 1-based positions, only
	 * those parts of the value split on sep are kept, joined by sep: with "/doc/@num_prot" =
	 * "2008-AOO-0000123" and sep "-", "&lt;NumProt&gt;3&lt;/NumProt&gt;" gives "0000123" and
	 * "&lt;NumProt&gt;1,3&lt;/NumProt&gt;" gives "2008-0000123". An empty tag gives the whole
	 * value.
	 */
	public static String replaceTagForSignature(String tag, String xpath, String sep, XMLDocumento doc) {
		Node n = doc.selectSingleNode(xpath);
		String value = n != null ? n.getText() : "";
		String params = tag.substring(tag.indexOf('>') + 1, tag.lastIndexOf('<')).trim();
		if (sep == null || params.length() == 0 || value.length() == 0)
			return value;
		// The limit -1 keeps trailing empty parts, so positions count them too. Positions outside
		// the parts are skipped.
		String[] parts = value.split(Pattern.quote(sep), -1);
		StringBuffer sb = new StringBuffer();
		String[] positions = params.split(",");
		for (int i = 0; i < positions.length; i++) {
			int p = Integer.parseInt(positions[i].trim()) - 1;
			if (p >= 0 && p < parts.length)
				sb.append(sb.length() > 0 ? sep : "").append(parts[p]);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- fascicolo CCs

	/** See {@link #inserisciCCFascicolo(Connessione, Element, boolean)}. */
	public static void inserisciCCFascicolo(Connessione conn, XMLDocumento doc, boolean noDuplicati) throws SQLException, DocumentException {
		inserisciCCFascicolo(conn, doc.getRootElement(), noDuplicati);
	}

	/**
	 * Adds to the document (its root element) the CC references of the fascicoli it is filed in
	 * (the cod_fasc of its rif_interni/rif) and of their parent fascicoli, each marked with
	 * cc_from_fasc. With noDuplicati (for display) a CC whose person and office already appear
	 * in the document is not added; without it (for rights checks) every CC is added, so that
	 * its "intervento" counts.
	 */
	public static void inserisciCCFascicolo(Connessione conn, Element iu, boolean noDuplicati) throws SQLException, DocumentException {
		// The LinkedHashSet loads each fascicolo once, even when several rif or sub-fascicoli
		// share a parent, in order of first appearance.
		Set<String> numeri = new LinkedHashSet<String>();
		List l = iu.selectNodes("rif_interni/rif/@cod_fasc");
		// The chain ends when getNumeroFascicoloPadre returns null at the top-level fascicolo.
		// "…/02.00001.00002" adds itself and then "…/02.00001".
		for (int i = 0; i < l.size(); i++)
			for (String numero = ((Node) l.get(i)).getText().trim(); numero != null && numero.length() > 0; numero = getNumeroFascicoloPadre(numero))
				numeri.add(numero);
		for (String numero : numeri)
			copiaCCFascicolo(conn, numero, iu, noDuplicati);
	}

	/** Adds to a fascicolo the CC references of its parent fascicoli, marked with cc_from_fasc. */
	public static void inserisciCCFascicoloSottoFasc(Connessione conn, XMLDocumento fascicolo) throws SQLException, DocumentException {
		String numero = fascicolo.getAttributeValue("/fascicolo/@numero", "");
		// The walk starts from the parent, so the fascicolo's own CCs are not copied onto it.
		while ((numero = getNumeroFascicoloPadre(numero)) != null)
			copiaCCFascicolo(conn, numero, fascicolo.getRootElement(), false);
	}

	/** Removes the CC references added by inserisciCCFascicolo*; returns how many. */
	public static int rimuoviCCFascicolo(XMLDocumento doc) {
		// Only the copies marked with cc_from_fasc are removed. The document's own CCs stay.
		List l = doc.getRootElement().selectNodes("rif_interni/rif[@" + CC_FROM_FASC + "]");
		for (int i = 0; i < l.size(); i++)
			((Node) l.get(i)).detach();
		return l.size();
	}

	/**
	 * The number of the parent of a sub-fascicolo: "2008-AOO-03/02.00001.00002" gives
	 * "2008-AOO-03/02.00001"; null for a top-level fascicolo (one '.' after the classification).
	 */
	private static String getNumeroFascicoloPadre(String numero) {
		// Dots are counted only after the last '/' or '-'. In "2008-AOO-03/02.00001.00002" the '/'
		// is at 11, and the previous '.' at 14 lies after it, so there is a parent. In
		// "…/02.00001" there is no such dot, so the result is null.
		int start = Math.max(numero.lastIndexOf('/'), numero.lastIndexOf('-'));
		int pos = numero.lastIndexOf('.');
		if (pos == -1 || numero.lastIndexOf('.', pos - 1) <= start)
			return null;
		return numero.substring(0, pos);
	}

	/** Loads fascicolo "numero" (if it exists) and copies its CCs under iu's rif_interni. */
	private static void copiaCCFascicolo(Connessione conn, String numero, Element iu, boolean noDuplicati) throws SQLException, DocumentException {
		Selezione selezione = new Selezione(conn);
		// A fascicolo with no hit is only logged and adds nothing.
		if (selezione.Search("[fasc_numero]=" + numero, null, "", 0, 0) == 0) {
			log.warn("GenericUtils.copiaCCFascicolo(): fascicolo \"" + numero + "\" not found");
			return;
		}
		XMLDocumento fascicolo = new XMLDocumento(new Documento(selezione).getDoc(0).XML());
		List l = fascicolo.selectNodes("/fascicolo/rif_interni/rif[@diritto='CC']");
		if (l.size() == 0)
			return;
		Element rifInterni = iu.element("rif_interni");
		if (rifInterni == null)
			rifInterni = iu.addElement("rif_interni");
		for (int i = 0; i < l.size(); i++) {
			Element rif = (Element) l.get(i);
			// The lookup also sees copies added earlier in this same pass, so a CC reached through
			// two fascicoli is added once.
			if (noDuplicati && rifInterni.selectSingleNode("rif[@cod_persona=" + getXPathString(rif.attributeValue("cod_persona", ""))
					+ "][@cod_uff=" + getXPathString(rif.attributeValue("cod_uff", "")) + "]") != null)
				continue;
			Element copy = rif.createCopy();
			// cod_fasc is dropped from the copy, otherwise a later inserisciCCFascicolo would read
			// the copy as a filing of the document in that fascicolo.
			if (copy.attribute("cod_fasc") != null)
				copy.remove(copy.attribute("cod_fasc"));
			copy.addAttribute(CC_FROM_FASC, numero);
			rifInterni.add(copy);
		}
	}

	// ---------------------------------------------------------------- attachments and files

	/** The content of attachment fileId of the current archive. */
	public static byte[] getAttach(String fileId, Connessione conn) throws SQLException, IOException {
		return getAttach(conn.getBroker().getAttachData(conn.getConnection(), conn.getDb(), fileId));
	}

	/**
	 * The file bytes of a broker attachment reply: after the NUL-terminated header if the header
	 * starts with '.' (the extension), otherwise read from the path on disk the header holds.
	 */
	public static byte[] getAttach(BinData binData) throws IOException {
		byte[] b = binData.content;
		int j = 0;
		// The content must hold a NUL, because the header runs up to it.
		while (b[j] != 0)
			j++;
		// The path is read as ISO-8859-1, one character per byte.
		if (b[0] != '.')
			return loadFile(new File(new String(b, 0, j, "ISO-8859-1")));
		// binData.length is the file length, counted from just after the NUL.
		return Arrays.copyOfRange(b, j + 1, j + 1 + binData.length);
	}

	/**
	 * The file id with its name part (up to the first '.' after the last path separator)
	 * encrypted by CryptoUtils and the extension kept: "dir/a.pdf" gives encrypt("dir/a") + ".pdf".
	 */
	public static String encryptFileId(String fileId) {
		int pos = Math.max(fileId.lastIndexOf('\\'), fileId.lastIndexOf('/'));
		// The first '.' after the last separator splits the name: "dir/a.b.pdf" gives
		// encrypt("dir/a") + ".b.pdf". decryptFileId is its inverse only while the encrypted text
		// holds no '.'.
		pos = fileId.indexOf('.', Math.max(pos, 0));
		if (pos == -1)
			return CryptoUtils.encrypt(fileId);
		return CryptoUtils.encrypt(fileId.substring(0, pos)) + fileId.substring(pos);
	}

	/** The inverse of encryptFileId; the encrypted part runs to the first '.'. */
	public static String decryptFileId(String encFileId) {
		int pos = encFileId.indexOf('.');
		if (pos == -1)
			return CryptoUtils.decrypt(encFileId);
		return CryptoUtils.decrypt(encFileId.substring(0, pos)) + encFileId.substring(pos);
	}

	/** The id of a signed file stored with the "f_" prefix without it: "f_123.pdf" gives "123.pdf". */
	public static String convertFileIdForHighwaySignedFiles(String fileId) {
		if (fileId.toLowerCase().startsWith("f_"))
			return fileId.substring(2);
		return fileId;
	}

	/** True if the file name has an image extension (tif, jpg, png, gif, bmp, ziw...). */
	public static boolean isImage(String fileName) {
		int pos = fileName.lastIndexOf('.');
		return pos != -1 && IMAGE_EXTENSIONS.contains(fileName.substring(pos + 1).toLowerCase());
	}

	/** The extension of the file name ("pdf", or ".pdf" withDot), "" if there is none. */
	public static String getFileExtension(File file, boolean withDot) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		if (pos == -1)
			return "";
		return name.substring(withDot ? pos : pos + 1);
	}

	/** The whole content of the file. */
	public static byte[] loadFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * A resource of the class path; a name not found there ("../../oswfdesigner/x") is taken
	 * relative to the class path root (WEB-INF/classes).
	 */
	public static byte[] loadResource(String name) throws IOException {
		return loadResource(getResourceURL(name));
	}

	/** The whole content at the URL. */
	public static byte[] loadResource(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/** A resource of the class path (see loadResource) as a file. */
	public static File getResourceAsFile(String name) throws IOException, URISyntaxException {
		return new File(getResourceURL(name).toURI());
	}

	/** Copies len bytes of the stream (all of it if len is -1) to the file. */
	public static void saveFile(InputStream in, int len, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int n;
			// A len of 0 writes nothing. A stream that ends before len bytes simply stops the
			// copy.
			while (len != 0 && (n = in.read(buffer, 0, len < 0 ? buffer.length : Math.min(len, buffer.length))) > 0) {
				out.write(buffer, 0, n);
				if (len > 0)
					len -= n;
			}
		} finally {
			out.close();
		}
	}

	private static URL getResourceURL(String name) throws IOException {
		ClassLoader loader = GenericUtils.class.getClassLoader();
		if (name.startsWith("/"))
			name = name.substring(1);
		URL url = loader.getResource(name);
		if (url == null) {
			// The name is resolved against the class path root directory, so "../" steps can reach
			// beyond it. With no such root, the resource is reported as not found.
			URL root = loader.getResource("");
			if (root == null)
				throw new FileNotFoundException("resource not found: " + name);
			url = new URL(root, name);
		}
		return url;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- queries and system

	/**
	 * The query with the stop words (articles, prepositions, conjunctions: see STOPLIST) taken out
	 * of its values, for a retry after the server refused them. Field names in [...], operators
	 * and words with wildcards ("del*") are kept.
	 */
	public static String nullStoplist(String query) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < query.length()) {
			char c = query.charAt(i);
			int j = i + 1;
			// A field name is copied whole up to its ']'. An unclosed '[' copies the rest of the
			// query.
			if (c == '[') {
				j = query.indexOf(']', i);
				j = j == -1 ? query.length() : j + 1;
				sb.append(query, i, j);
			} else if (Character.isLetterOrDigit(c)) {
				while (j < query.length() && Character.isLetterOrDigit(query.charAt(j)))
					j++;
				String word = query.substring(i, j);
				// A '*' or '?' right before or after the word keeps it, so "del*" survives.
				// Removed words leave their blanks and operators in place.
				boolean wildcard = j < query.length() && (query.charAt(j) == '*' || query.charAt(j) == '?')
						|| i > 0 && (query.charAt(i - 1) == '*' || query.charAt(i - 1) == '?');
				if (wildcard || !STOPLIST.contains(word.toLowerCase()))
					sb.append(word);
			} else
				sb.append(c);
			i = j;
		}
		return sb.toString();
	}

	/** Runs the query on the current archive; null when nothing is found. */
	public static QueryResult doXWQuery(Connessione conn, String query) throws SQLException {
		Selezione selezione = new Selezione(conn);
		return selezione.Search(query, null, "", 0, 0) > 0 ? selezione.getQueryResult() : null;
	}

	/**
	 * Looks up a role in the ACL archive (conn must be connected to it), by code if ruolo is one
	 * ("RL" and four digits), otherwise by name.
	 *
	 * @param unique if true, more than one matching role is an error; otherwise the first is taken
	 * @return { the role's XMLDocumento (/ruolo/@id, /ruolo/nome), its physical number (Integer) }
	 * @throws Exception if no role (or, with unique, more than one) matches
	 */
	public static Object[] findRole(Connessione conn, String ruolo, boolean unique) throws Exception {
		// Only exactly "RL" plus four digits is a code. Anything else is searched as a name.
		String query = stringMatchesPattern(ruolo, 6, 6, "^RL[0-9]{4}", 1)
				? "[xml,/ruolo/@id]=\"" + ruolo + "\""
				: "[ruoli_nome]=\" " + ruolo + "\"";
		Selezione selezione = new Selezione(conn);
		int count = selezione.Search(query, null, "", 0, 0);
		if (count == 0 || (unique && count > 1))
			throw new Exception("findRole('" + ruolo + "') -> Atteso 1 ruolo. Trovati: " + count);
		Doc doc = new Documento(selezione).getDoc(0);
		return new Object[] { new XMLDocumento(doc.XML()), Integer.valueOf(doc.numDoc) };
	}

	/**
	 * Adds under the root of doc an element named container with one
	 * &lt;property name="key" value="value"/&gt; per property, in key order.
	 */
	public static void insertPropertiesListDoc(String container, Properties props, XMLDocumento doc) {
		Element el = doc.getRootElement().addElement(container);
		// The TreeSet sorts the keys, so every key must be a String.
		for (Object key : new TreeSet<Object>(props.keySet()))
			el.addElement("property").addAttribute("name", (String) key).addAttribute("value", props.getProperty((String) key));
	}

	/** Lock information on the physical document: same as new LockInfo(conn, physDoc). */
	public static LockInfo getLockInfo(Connessione conn, int physDoc) throws Exception {
		return new LockInfo(conn, physDoc);
	}

	/** "windows" on any Windows, otherwise the lower-case os.name ("linux"). */
	public static String getOSName() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.startsWith("windows") ? "windows" : os;
	}
}
