package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The XML content of one document (informative unit), kept in a dom4j Document that is shared,
 * not copied, with whoever built this wrapper.
 * <p>
 * Besides plain XPath, insertXPath, insertElement and getElement accept the dotted paths of the
 * edit forms, the grammar of {@link it.quarozo.util.XMLDocument#addElement}: "a.b[1].c" names
 * the second b under a (indexes are zero-based, missing elements are created on insert),
 * ".@name" an attribute of the element reached so far (the name runs to the end of the path, so
 * "xw:file.@agent.collect" is allowed), "$cdata" and "$fragment" a CDATA section or a parsed XML
 * fragment as the element's content, and a last step "[n]" the n-th child node. Paths are
 * relative to the root element; a leading step naming the root itself is skipped, and the
 * slash form ("/doc/a[2]/@b", "a/b", one-based indexes) is turned into the dotted one.
 */
public class XMLDocumento {
	private static Log log = LogFactory.getLogger(XMLDocumento.class);

	/** Leaves the encoding declaration as it is. */
	public static final int KEEP = 1;
	/** Sets the encoding of an existing XML declaration to UTF-8. */
	public static final int SET_UTF8 = 2;
	/** Sets the declaration to UTF-8, adding one if there is none. */
	public static final int FORCE_UTF8 = 3;

	private static final String UTF8_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String FRAGMENT_ROOT = "fictitious_root";
	private static final String FUNCTIONALITIES = "funzionalita_disponibili";
	/** A run of decimal character references in 128..255: possibly the bytes of UTF-8 characters. */
	private static final Pattern BYTE_ENTITIES = Pattern.compile("(?:&#(?:12[89]|1[3-9][0-9]|2[0-4][0-9]|25[0-5]);)+");

	private Document document;

	/**
	 * Parses the text; a text using the xw prefix without declaring it is parsed again with the
	 * xw namespace declared on its root.
	 */
	public XMLDocumento(String xml) throws DocumentException {
		document = parse(xml);
	}

	/**
	 * Parses the content of a document loaded from the server.
	 *
	 * @param xmlVerEncDeclarationManagement KEEP, SET_UTF8 or FORCE_UTF8; any other value leaves
	 *                                       the declaration as it is
	 * @param doNotModifyEntities if false, runs of references such as "&amp;#195;&amp;#168;" that
	 *                            are the bytes of UTF-8 characters become references to those
	 *                            characters ("&amp;#232;")
	 */
	public XMLDocumento(String xml, int xmlVerEncDeclarationManagement, boolean doNotModifyEntities) throws DocumentException {
		// The whole declaration up to its first "?>" is replaced, so its version and any other
		// pseudo-attributes become those of UTF8_DECLARATION. Without SET or FORCE, an existing
		// declaration is never touched here.
		if (xmlVerEncDeclarationManagement == SET_UTF8 || xmlVerEncDeclarationManagement == FORCE_UTF8) {
			if (xml.startsWith("<?xml"))
				xml = UTF8_DECLARATION + xml.substring(xml.indexOf("?>") + 2);
			else if (xmlVerEncDeclarationManagement == FORCE_UTF8)
				xml = UTF8_DECLARATION + xml;
		}
		// This has to run on the text before parsing. Once parsed, each reference is already a
		// single character, and the byte runs can no longer be told apart from real Latin-1
		// characters.
		if (!doNotModifyEntities)
			xml = recodeUTF8Entities(xml);
		document = parse(xml);
	}

	/**
	 * Builds a new document with the given (parentless) element as root. A new unit gets the xw
	 * namespace declared on its root, as loaded ones have it, so that xw:file elements can be
	 * added to it by prefix (Files.addFile); the response document of the verbs does not.
	 */
	public XMLDocumento(Element root) {
		if (!root.getName().equals("response") && root.getNamespaceForPrefix("xw") == null)
			root.addNamespace("xw", XmlReplacer.xwNamespaceURI);
		document = DocumentHelper.createDocument(root);
	}

	/** Wraps the document itself: changes made here are seen by its other users. */
	public XMLDocumento(Document doc) {
		document = doc;
	}

	/** Wraps the document itself, or a deep copy of it if copy is set. */
	public XMLDocumento(Document doc, boolean copy) {
		document = copy ? (Document) doc.clone() : doc;
	}

	static Document parse(String xml) throws DocumentException {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			// Only a failure whose message mentions "xw" is retried, and only once. A null
			// message, or a failure of the second parse, reaches the caller.
			if (e.getMessage() == null || e.getMessage().indexOf("xw") < 0)
				throw e;
			log.debug("XMLDocumento.parse(): parsing again with the xw namespace declared (" + e.getMessage() + ")");
			return DocumentHelper.parseText(XmlReplacer.addNamespacesToIU(xml));
		}
	}

	private static String recodeUTF8Entities(String xml) {
		Matcher m = BYTE_ENTITIES.matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String run = m.group();
			// The run "&#195;&#168;" loses its leading "&#" and trailing ";" to give "195;&#168;",
			// which splits into "195" and "168". The pattern only matches codes in 128..255, so
			// the byte cast keeps each value as the unsigned byte.
			String[] codes = run.substring(2, run.length() - 1).split(";&#");
			byte[] bytes = new byte[codes.length];
			for (int i = 0; i < codes.length; i++)
				bytes[i] = (byte) Integer.parseInt(codes[i]);
			StringBuffer repl = new StringBuffer();
			try {
				// A new decoder reports malformed input rather than replacing it. A run that is
				// not valid UTF-8 as a whole, such as Latin-1 text written as references, is
				// therefore kept exactly as it was.
				String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
				// Stepping by code point writes a character outside the BMP as one reference, not
				// as two surrogate references.
				for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1))
					repl.append("&#").append(s.codePointAt(i)).append(';');
			} catch (CharacterCodingException e) {
				repl.append(run);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(repl.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Name of a declaration management mode, for logging. */
	public static String xmlVerEncDeclarationManagementToString(int mode) {
		switch (mode) {
			case KEEP: return "KEEP";
			case SET_UTF8: return "SET_UTF8";
			case FORCE_UTF8: return "FORCE_UTF8";
			default: return "NONE (" + mode + ")";
		}
	}

	/**
	 * Parses the fragment (several nodes or bare text are allowed) and appends its nodes to the
	 * parent; an empty fragment does nothing.
	 */
	public static void writeFragment(Element parent, String fragment) throws DocumentException {
		if (fragment.length() == 0)
			return;
		// Wrapping the fragment in one element lets several top-level nodes or bare text parse.
		// Going through parse also declares an undeclared xw prefix, on the wrapper.
		Element dummy = parse("<" + FRAGMENT_ROOT + ">" + fragment + "</" + FRAGMENT_ROOT + ">").getRootElement();
		// Iterate over a copy, because each detach removes the node from dummy's live content
		// list.
		for (Iterator i = new ArrayList(dummy.content()).iterator(); i.hasNext();)
			parent.add(((Node) i.next()).detach());
	}

	/**
	 * Serialises the node. Characters the encoding cannot hold (above 255 unless it is a UTF
	 * one) become character references, and references written as text ("&amp;#x80;") are let
	 * through as references.
	 */
	static String toXML(Node node, String encoding, boolean declaration) {
		OutputFormat format = new OutputFormat();
		// A document without a declared encoding is written as ISO-8859-1, which also sets the 255
		// limit below.
		format.setEncoding(encoding == null ? "ISO-8859-1" : encoding);
		format.setSuppressDeclaration(!declaration);
		StringWriter sw = new StringWriter();
		try {
			XMLWriter writer = new XMLWriter(sw, format);
			writer.setMaximumAllowedCharacter(format.getEncoding().toUpperCase().startsWith("UTF") ? -1 : 255);
			writer.write(node);
			writer.flush();
		} catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
		return XmlReplacer.replaceString(sw.toString(), "&amp;#", "&#");
	}

	public Document getDocument() {
		return document;
	}

	/** A deep copy of the wrapped document. */
	public Document getDocumentCopy() {
		return (Document) document.clone();
	}

	/** A new XMLDocumento around a deep copy of the document. */
	public Object clone() {
		return new XMLDocumento(getDocumentCopy());
	}

	public Element getRootElement() {
		return document.getRootElement();
	}

	/** Name of the root element, i.e. the type of the unit ("doc", "fascicolo", ...). */
	public String getIUName() {
		return document.getRootElement().getName();
	}

	public String getXMLEncoding() {
		return document.getXMLEncoding();
	}

	public Node selectSingleNode(String xpath) {
		return document.selectSingleNode(xpath);
	}

	public List selectNodes(String xpath) {
		return document.selectNodes(xpath);
	}

	/** The nodes sorted by the value of comparisonXPath. */
	public List selectNodes(String xpath, String comparisonXPath) {
		return document.selectNodes(xpath, comparisonXPath);
	}

	/** The whole document, declaration included (dom4j serialisation). */
	public String asXML() {
		return document.asXML();
	}

	/** The document without the XML declaration, as it is saved and sent. */
	public String getStringDocument() {
		return toXML(document, document.getXMLEncoding(), false);
	}

	/** The document with the XML declaration. */
	public String getStringXMLDocument() {
		return toXML(document, document.getXMLEncoding(), true);
	}

	/** Text of the node at the XPath; an extraway "xml," prefix is ignored. */
	public String getElementText(String xpath) {
		return getElementText(xpath, null);
	}

	public String getElementText(String xpath, String def) {
		if (xpath.toLowerCase().startsWith("xml,"))
			xpath = xpath.substring(4);
		Node n = document.selectSingleNode(xpath);
		return n != null ? n.getText() : def;
	}

	/** Value of the attribute at the XPath, null if there is none. */
	public String getAttributeValue(String xpath) {
		return getAttributeValue(xpath, null);
	}

	public String getAttributeValue(String xpath, String def) {
		Node n = document.selectSingleNode(xpath);
		return n != null ? n.getText() : def;
	}

	/** The values of all nodes at the XPath joined by sep, or def if there is none. */
	public String getNodesValues(String xpath, String def, String sep) {
		List l = document.selectNodes(xpath);
		if (l.size() == 0)
			return def;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++)
			sb.append(i > 0 ? sep : "").append(((Node) l.get(i)).getText());
		return sb.toString();
	}

	public boolean testAttributeValue(String xpath, String value) {
		return value.equals(getAttributeValue(xpath));
	}

	public boolean testAttributeValueIgnoreCase(String xpath, String value) {
		return value.equalsIgnoreCase(getAttributeValue(xpath));
	}

	public boolean isXPathFound(String xpath) {
		return document.selectSingleNode(xpath) != null;
	}

	/** Detaches every node (element, attribute, ...) the XPath selects. */
	public void removeXPath(String xpath) {
		List l = document.selectNodes(xpath);
		for (int i = 0; i < l.size(); i++)
			((Node) l.get(i)).detach();
	}

	/** Appends a copy of the other document's root element under this root. */
	public void addDocument(XMLDocumento other) {
		getRootElement().add(other.getRootElement().createCopy());
	}

	/** Records a flag for the pages as an attribute of /root/funzionalita_disponibili. */
	public void addFunctionality(String name, String value) {
		Element el = getRootElement().element(FUNCTIONALITIES);
		if (el == null)
			el = getRootElement().addElement(FUNCTIONALITIES);
		el.addAttribute(name, value);
	}

	/** The path relative to the root, in the dotted form. */
	private String dotPath(String path) {
		// For example, "/doc/a[2]/@b" becomes "doc/a[1]/@b", then "doc.a[1].@b", and then
		// "a[1].@b" once the root step is stripped. Only slash paths have their indexes shifted
		// down by one.
		if (path.indexOf('/') >= 0) {
			StringBuffer sb = new StringBuffer();
			int s = path.startsWith("/") ? 1 : 0, b;
			while ((b = path.indexOf('[', s)) > 0) {
				int e = path.indexOf(']', b);
				sb.append(path.substring(s, b + 1)).append(Integer.parseInt(path.substring(b + 1, e)) - 1);
				s = e;
			}
			path = sb.append(path.substring(s)).toString().replace('/', '.');
		}
		// Only the root name followed by a dot is stripped, so a path made of the root name alone
		// stays as it is.
		String root = getRootElement().getQualifiedName() + ".";
		return path.startsWith(root) ? path.substring(root.length()) : path;
	}

	/**
	 * Sets the value at the path, creating the missing elements. The element's first text node
	 * is overwritten, or a text node is added.
	 *
	 * @throws DocumentException on an unknown "$" step, a bad "[n]" step or a bad fragment
	 */
	public void insertXPath(String path, String value) throws DocumentException {
		String p = dotPath(path);
		Element node = getRootElement();
		for (int start = 0;;) {
			int dot = p.indexOf('.', start);
			String item = p.substring(start, dot < 0 ? p.length() : dot);
			if (item.startsWith("@")) {
				// The attribute name is the rest of the path, dots included.
				setAttribute(node, p.substring(start + 1), value);
				return;
			}
			if (item.equals("$cdata")) {
				// Every existing CDATA section is removed first, so the element ends up with
				// exactly one.
				for (Iterator i = new ArrayList(node.content()).iterator(); i.hasNext();) {
					Node n = (Node) i.next();
					if (n.getNodeType() == Node.CDATA_SECTION_NODE)
						node.remove(n);
				}
				node.addCDATA(value);
				return;
			}
			if (item.equals("$fragment")) {
				if (value.length() == 0)
					return;
				// Text, elements and comments are replaced, while CDATA and namespace nodes stay.
				// An empty value returns earlier and leaves the content as it was, rather than
				// clearing it.
				for (Iterator i = new ArrayList(node.content()).iterator(); i.hasNext();) {
					Node n = (Node) i.next();
					if (n.getNodeType() != Node.CDATA_SECTION_NODE && n.getNodeType() != Node.NAMESPACE_NODE)
						node.remove(n);
				}
				writeFragment(node, value);
				return;
			}
			if (item.startsWith("$"))
				throw new DocumentException("unknown syntax '" + item + "' in '" + path + "'");
			if (item.startsWith("[")) {
				int pos = Integer.parseInt(item.substring(1, item.indexOf(']')));
				List content = node.content();
				// "[n]" counts every content node, not only text nodes, and must be the last step.
				// n equal to the content size appends a new text node.
				if (dot >= 0 || pos > content.size())
					throw new DocumentException("Bad index or position for text node '" + path + "'");
				if (pos < content.size())
					((Node) content.get(pos)).setText(value);
				else
					node.addText(value);
				return;
			}
			node = child(node, item, true);
			if (dot < 0)
				break;
			start = dot + 1;
		}
		// Only the first text node gets the value. Any later text nodes of mixed content keep
		// theirs.
		for (Iterator i = node.nodeIterator(); i.hasNext();) {
			Node n = (Node) i.next();
			if (n.getNodeType() == Node.TEXT_NODE) {
				n.setText(value);
				return;
			}
		}
		node.addText(value);
	}

	/**
	 * Puts the element or attribute at the path, creating the missing parents. The last step
	 * names the node itself: an attribute is set on the element before ".@", an element takes
	 * the place of the same-named sibling at the step's index (or is appended). A node that
	 * already belongs to a document is copied.
	 */
	public void insertElement(String path, Node n) {
		String p = dotPath(path);
		Element node = getRootElement();
		for (int start = 0;;) {
			int dot = p.indexOf('.', start);
			String item = p.substring(start, dot < 0 ? p.length() : dot);
			if (item.startsWith("@")) {
				setAttribute(node, p.substring(start + 1), n.getText());
				return;
			}
			if (dot >= 0) {
				node = child(node, item, true);
				start = dot + 1;
				continue;
			}
			// A node that already has a parent or a document is cloned, so it stays where it is. A
			// free node is inserted itself.
			if (n.getParent() != null || n.getDocument() != null)
				n = (Node) n.clone();
			Element old = child(node, item, false);
			if (old != null) {
				// The new node takes the old element's place among all the content, not at the
				// end.
				int i = node.indexOf(old);
				node.remove(old);
				node.content().add(i, n);
			} else {
				int b = item.indexOf('[');
				// A step without an index means index 0. For "a[2]" with no a present, a[0] and
				// a[1] are created empty and n is appended after them, so it becomes the third.
				int pos = b > 0 ? Integer.parseInt(item.substring(b + 1, item.indexOf(']', b))) : 0;
				// the missing same-named siblings before it are created empty
				if (pos > 0)
					child(node, item.substring(0, b) + "[" + (pos - 1) + "]", true);
				node.add(n);
			}
			return;
		}
	}

	/**
	 * The node at the path, or null. A path with a slash is an XPath, evaluated from the root
	 * element; otherwise it is dotted, where "$cdata" is the first CDATA section.
	 */
	public Node getElement(String path) {
		if (path.indexOf('/') >= 0)
			return getRootElement().selectSingleNode(path);
		String p = dotPath(path);
		Element node = getRootElement();
		for (int start = 0;;) {
			int dot = p.indexOf('.', start);
			String item = p.substring(start, dot < 0 ? p.length() : dot);
			if (item.startsWith("@"))
				return attribute(node, p.substring(start + 1));
			if (item.equals("$cdata")) {
				for (Iterator i = node.nodeIterator(); i.hasNext();) {
					Node n = (Node) i.next();
					if (n.getNodeType() == Node.CDATA_SECTION_NODE)
						return n;
				}
				return null;
			}
			// The walk stops at the first missing step and returns null.
			if ((node = child(node, item, false)) == null || dot < 0)
				return node;
			start = dot + 1;
		}
	}

	/**
	 * The child element named by the step "name" or "name[pos]" (compared with qualified names),
	 * or null; with create set, the missing same-named children up to pos are appended.
	 */
	private static Element child(Element parent, String item, boolean create) {
		int b = item.indexOf('['), pos = 0;
		String name = item;
		if (b > 0) {
			pos = Integer.parseInt(item.substring(b + 1, item.indexOf(']', b)));
			name = item.substring(0, b);
		}
		int count = 0;
		for (Iterator i = parent.elementIterator(); i.hasNext();) {
			Element el = (Element) i.next();
			// count is incremented only for same-named elements, because the name test comes
			// first, so pos is a zero-based index among those.
			if (el.getQualifiedName().equals(name) && count++ == pos)
				return el;
		}
		if (!create)
			return null;
		Element el = null;
		// Creation continues from the number of same-named children already present. With one b
		// and the step "b[2]", two are added and the last one is returned.
		for (; count <= pos; count++) {
			int c = name.indexOf(':');
			// an undeclared prefix (e.g. xw in a new document) stays part of the plain name
			if (c > 0 && parent.getNamespaceForPrefix(name.substring(0, c)) == null)
				parent.add(el = DocumentHelper.createElement(name));
			else
				el = parent.addElement(name);
		}
		return el;
	}

	private static Attribute attribute(Element el, String name) {
		for (Iterator i = el.attributeIterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			if (a.getQualifiedName().equals(name))
				return a;
		}
		return null;
	}

	private static void setAttribute(Element el, String name, String value) {
		Attribute a = attribute(el, name);
		if (a != null)
			a.setValue(value);
		else
			el.add(DocumentHelper.createAttribute(el, name, value));
	}
}
