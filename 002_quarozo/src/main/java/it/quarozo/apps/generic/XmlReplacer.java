package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Text;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * String utilities for XML texts, query phrases and dates. The XML methods work on the text by
 * scanning it, without parsing, unless they take or return a dom4j Document.
 */
public class XmlReplacer {

	/** Declaration of the xw prefix, as StoreDocs adds it to the units it parses. */
	static final String xwNamespaceURI = "http://www.3di.it/ns/xw-200303121136";
	static final String xmlnsXwAttribute = "xmlns:xw=\"" + xwNamespaceURI + "\"";

	/** An "&amp;" that does not start a character or entity reference. */
	private static final Pattern BARE_AMPERSAND = Pattern.compile("&(?!#[0-9]+;|#x[0-9a-fA-F]+;|[A-Za-z_][A-Za-z0-9._-]*;)");

	/**
	 * Replaces every occurrence of what, taken literally; an empty what changes nothing.
	 */
	public static String replaceString(String s, String what, String with) {
		return Text.replace(s, what, with);
	}

	/**
	 * Prepares a value for a quoted extraway query phrase: runs of blanks (tabs and new lines
	 * included) become one space, the ends are trimmed and double quotes are escaped as \".
	 */
	public static String normalizeSpacesAndQuotesForQuery(String s) {
		// Blanks are collapsed before quotes are escaped. Backslashes already in the value are
		// left as they are.
		return replaceString(s.replaceAll("\\s+", " ").trim(), "\"", "\\\"");
	}

	/**
	 * Makes a number written in the Italian way parsable by Float.parseFloat: only digits, sign
	 * and separators are kept, with a comma the dots are thousands separators and the comma is
	 * the decimal one; an empty result is "0". For example "1.234,5" gives "1234.5".
	 */
	public static String getNumericFormat(String s) {
		// For example, "EUR -1.234,50" becomes "-1.234,50" and then "-1234.50". Without a comma,
		// the dots are kept, so "1.234" stays 1.234.
		s = s.replaceAll("[^0-9,.+-]", "");
		if (s.indexOf(',') >= 0)
			s = replaceString(s, ".", "").replace(',', '.');
		return s.length() == 0 ? "0" : s;
	}

	/** Escapes as &amp;amp; every ampersand that does not already start a reference. */
	public static String escapeAmpersand(String s) {
		// For example, "a & b &amp; c &#232;" becomes "a &amp; b &amp; c &#232;".
		return BARE_AMPERSAND.matcher(s).replaceAll("&amp;");
	}

	/** Replaces the euro sign, as \u20AC or as the windows-1252 code \u0080, with repl. */
	public static String escapeEuroSymbol(String s, String repl) {
		return replaceString(replaceString(s, "\u20AC", repl), "\u0080", repl);
	}

	public static int indexOfIgnoreCase(String s, String what) {
		return s.toLowerCase().indexOf(what.toLowerCase());
	}

	/** Pads s on the left with c up to length n; longer strings are returned as they are. */
	public static String fillChars(String s, String c, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < n; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	/** AAAAMMGG to the AAAA-MM-GG of the AIPA segnatura; other values are returned as they are. */
	public static String normalizeDateForAIPA(String s) {
		if (s == null || s.length() != 8)
			return s;
		return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
	}

	/** GG/MM/AAAA to AAAAMMGG; other values (AAAAMMGG included) are returned as they are. */
	public static String normalizeDate(String s) {
		// Only the length is checked, so any 10-character value is rearranged as if it were
		// GG/MM/AAAA.
		if (s.length() != 10)
			return s;
		return s.substring(6, 10) + s.substring(3, 5) + s.substring(0, 2);
	}

	/** Today as AAAAMMGG. */
	public static String giorno() {
		return GenericUtils.getData(new Date());
	}

	/** The current time as HH:mm:ss. */
	public static String ora() {
		return GenericUtils.getOra(new Date());
	}

	/** Offset of the root's start tag (declaration, comments and DOCTYPE skipped), or -1. */
	private static int rootTag(String xml) {
		// Skipping "<?" and "<!" passes over the declaration, processing instructions, comments
		// and DOCTYPE.
		for (int i = 0; (i = xml.indexOf('<', i)) >= 0 && i + 1 < xml.length(); i++)
			if (xml.charAt(i + 1) != '?' && xml.charAt(i + 1) != '!')
				return i;
		return -1;
	}

	/** Offset of the first start tag named name at or after from, or -1. */
	private static int indexOfTag(String xml, String name, int from) {
		String open = "<" + name;
		// The name must be followed by a blank, '>' or '/', so searching for "doc" does not stop
		// at "<docs".
		for (int i = from; (i = xml.indexOf(open, i)) >= 0; i++) {
			int e = i + open.length();
			if (e < xml.length() && (Character.isWhitespace(xml.charAt(e)) || xml.charAt(e) == '>' || xml.charAt(e) == '/'))
				return i;
		}
		return -1;
	}

	/** Value of the attribute inside a start tag, or null. */
	private static String attributeInTag(String tag, String attr) {
		// The leading \s keeps "attr" from matching the tail of "xattr". Group 2 holds a
		// double-quoted value and group 3 a single-quoted one.
		Matcher m = Pattern.compile("\\s" + Pattern.quote(attr) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
		if (!m.find())
			return null;
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/** Name of the root element of an XML text, "" if there is none. */
	public static String getPrimaryNode(String xml) {
		int s = rootTag(xml);
		if (s < 0)
			return "";
		int e = s + 1;
		while (e < xml.length() && !Character.isWhitespace(xml.charAt(e)) && xml.charAt(e) != '>' && xml.charAt(e) != '/')
			e++;
		return xml.substring(s + 1, e);
	}

	/** Attribute of the first element named elem in an XML text, "" if not found. */
	public static String getAttribute(String xml, String elem, String attr) {
		int s = indexOfTag(xml, elem, 0);
		if (s < 0)
			return "";
		String value = attributeInTag(xml.substring(s, xml.indexOf('>', s) + 1), attr);
		return value != null ? value : "";
	}

	/** Removes every element named elem, with its content, from an XML text. */
	public static String removeMultistElement(String xml, String elem) {
		int s;
		// The search restarts from 0 each time because the text has just been shortened.
		while ((s = indexOfTag(xml, elem, 0)) >= 0) {
			int gt = xml.indexOf('>', s);
			int end = gt + 1;
			// A non-empty element ends at the first following "</elem>". If there is none, only
			// its start tag is removed.
			if (xml.charAt(gt - 1) != '/') {
				int close = xml.indexOf("</" + elem + ">", gt);
				if (close >= 0)
					end = close + elem.length() + 3;
			}
			xml = xml.substring(0, s) + xml.substring(end);
		}
		return xml;
	}

	/**
	 * Collects, in document order, the values of every element named by the first step of path
	 * whose start tag contains filter (null or "" for all): with isAttribute the value of the
	 * attribute named by the step after "/@" (e.g. "dtl/@dval"), otherwise the element's content.
	 */
	public static Vector getMultistAttrOrElm(String xml, String path, String filter, boolean isAttribute) {
		Vector v = new Vector();
		int slash = path.indexOf('/');
		String elem = slash < 0 ? path : path.substring(0, slash);
		// "dtl/@dval" gives elem "dtl" and attr "dval". "dtl/x" gives attr "x".
		String attr = slash < 0 ? "" : path.substring(path.charAt(slash + 1) == '@' ? slash + 2 : slash + 1);
		// s++ resumes the search just after the start tag found.
		for (int s = 0; (s = indexOfTag(xml, elem, s)) >= 0; s++) {
			int gt = xml.indexOf('>', s);
			String tag = xml.substring(s, gt + 1);
			if (filter != null && filter.length() > 0 && tag.indexOf(filter) < 0)
				continue;
			if (isAttribute) {
				String value = attributeInTag(tag, attr);
				if (value != null)
					v.add(value);
			} else if (!tag.endsWith("/>")) {
				int close = xml.indexOf("</" + elem + ">", gt);
				if (close >= 0)
					v.add(xml.substring(gt + 1, close));
			} else
				v.add("");
		}
		return v;
	}

	/**
	 * Parses an XML text (a unit without declaration, or several) inside an element named root,
	 * e.g. "DUMMY". A leading XML declaration is dropped.
	 */
	public static Document mountXML(String root, String xml) throws DocumentException {
		if (xml.startsWith("<?xml"))
			xml = xml.substring(xml.indexOf("?>") + 2);
		return XMLDocumento.parse("<" + root + ">" + xml + "</" + root + ">");
	}

	/**
	 * The document as text without declaration, and without the root element if it is named
	 * root (the one given to mountXML; "" keeps the whole document). Namespaces declared on
	 * the removed root are declared on the elements below it.
	 */
	public static String unmountXML(Document document, String root) {
		Element el = document.getRootElement();
		// Both "" and a root with a different name serialise the whole document, without
		// declaration, as ISO-8859-1.
		if (root.length() == 0 || !el.getName().equals(root))
			return XMLDocumento.toXML(document, null, false);
		StringBuffer sb = new StringBuffer();
		for (Iterator i = el.content().iterator(); i.hasNext();) {
			Node n = (Node) i.next();
			if (n.getNodeType() == Node.NAMESPACE_NODE)
				continue;
			if (n instanceof Element) {
				n = ((Element) n).createCopy();
				// Each child is serialised alone, so the wrapper's namespace declarations are
				// copied onto it to keep its prefixes declared.
				for (Iterator j = el.declaredNamespaces().iterator(); j.hasNext();)
					((Element) n).add((Namespace) j.next());
			}
			sb.append(XMLDocumento.toXML(n, null, false));
		}
		return sb.toString();
	}

	/** Adds the xw namespace declaration to the root tag of an XML text, unless it is there. */
	public static String addNamespacesToIU(String xml) {
		int s = rootTag(xml);
		if (s < 0 || xml.substring(s, xml.indexOf('>', s)).indexOf("xmlns:xw") >= 0)
			return xml;
		// The declaration goes right after the element name: "<doc a='1'>" becomes "<doc
		// xmlns:xw=... a='1'>".
		int e = s + 1 + getPrimaryNode(xml).length();
		return xml.substring(0, e) + " " + xmlnsXwAttribute + xml.substring(e);
	}

	/** Removes the xw namespace declaration from the root tag of an XML text. */
	public static String removeNamespacesToIU(String xml) {
		int s = rootTag(xml);
		if (s < 0)
			return xml;
		int gt = xml.indexOf('>', s);
		String tag = xml.substring(s, gt).replaceAll("\\s+xmlns:xw\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
		return xml.substring(0, s) + tag + xml.substring(gt);
	}

	/**
	 * Name of the unit in a document built by mountXML: the first element under the wrapper
	 * root, or def if there is none.
	 */
	public static String getDocPneName(Document document, String def) {
		Iterator i = document.getRootElement().elementIterator();
		return i.hasNext() ? ((Element) i.next()).getName() : def;
	}
}
