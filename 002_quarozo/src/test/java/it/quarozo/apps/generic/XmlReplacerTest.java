/*
 * XmlReplacer works on XML as plain text, so these cases check its string scans directly:
 * escaping, query and number normalisation, the date form, element and attribute lookups by tag
 * text, and adding or removing the xw namespace declaration. The mount cases wrap a document under
 * a named root and unwrap it back.
 */
package it.quarozo.apps.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dom4j.Document;

import org.junit.Test;

/**
 * The string replacements of XmlReplacer and its XML text scans.
 */
public class XmlReplacerTest {

	@Test
	public void ampersandsAndEuroSigns() {
		// Bare ampersands, "&c" without a semicolon and "&#;" without digits are escaped; entity,
		// decimal and hex references stay.
		assertEquals("a &amp; b &amp;c &lt; &#232; &#x80; &amp;#;", XmlReplacer.escapeAmpersand("a & b &c &lt; &#232; &#x80; &#;"));
		// Both U+20AC and U+0080 are replaced by the given text.
		assertEquals("10&#128; 5&#128;", XmlReplacer.escapeEuroSymbol("10\u20ac 5\u0080", "&#128;"));
	}

	@Test
	public void queryValuesAndNumbers() {
		// Runs of blanks, tabs and newlines become one space, the ends are trimmed and quotes get
		// a backslash.
		assertEquals("Ufficio \\\"Protocollo\\\" generale", XmlReplacer.normalizeSpacesAndQuotesForQuery("  Ufficio\t\"Protocollo\"\n  generale "));
		// Dots are taken as thousand marks and the comma as decimal point; with no comma, as in
		// 12.50, the dot stays decimal and the currency sign is dropped.
		assertEquals("1234.5", XmlReplacer.getNumericFormat("1.234,5"));
		assertEquals("12.50", XmlReplacer.getNumericFormat("\u20ac 12.50"));
		assertEquals("-3", XmlReplacer.getNumericFormat("-3"));
		// An empty value gives 0; the last case only has to parse as a float.
		assertEquals("0", XmlReplacer.getNumericFormat(""));
		Float.parseFloat(XmlReplacer.getNumericFormat("1.000.000,25"));
	}

	@Test
	public void dateOfTheAipaSegnatura() {
		assertEquals("2024-03-05", XmlReplacer.normalizeDateForAIPA("20240305"));
		// A value already in dashed form passes unchanged.
		assertEquals("2024-03-05", XmlReplacer.normalizeDateForAIPA("2024-03-05"));
	}

	@Test
	public void xmlTextScans() {
		String xml = "<?xml version=\"1.0\"?><!-- c --><doc nrecord='000123' tipo=\"arrivo\"><files><xw:file name=\"a\"/></files>"
			+ "<storia><creazione/></storia><immagini/><filesx>k</filesx></doc>";
		assertEquals("doc", XmlReplacer.getPrimaryNode(xml));
		// Single quoted values are read too; a missing attribute gives an empty string.
		assertEquals("000123", XmlReplacer.getAttribute(xml, "doc", "nrecord"));
		assertEquals("", XmlReplacer.getAttribute(xml, "doc", "cod"));
		// Each call drops one element with its content; filesx is left alone, since the name must
		// match in full.
		String r = XmlReplacer.removeMultistElement(xml, "files");
		r = XmlReplacer.removeMultistElement(r, "immagini");
		r = XmlReplacer.removeMultistElement(r, "storia");
		assertTrue(r, r.endsWith("<doc nrecord='000123' tipo=\"arrivo\"><filesx>k</filesx></doc>"));
		String rsp = "<rsp><dtl dtype=\"ndoc\" dval=\"42\"/><dtl dtype=\"docs.tot\" dval=\"1\"/><dtl dtype=\"ndoc\" dval=\"43\"/><dtlx dtype=\"ndoc\"/></rsp>";
		// Only dtl elements whose tag holds the filter text give their dval; dtlx does not count
		// as dtl.
		assertEquals(Arrays.asList("42", "43"), XmlReplacer.getMultistAttrOrElm(rsp, "dtl/@dval", "dtype=\"ndoc\"", true));
		assertEquals(Arrays.asList("a", "b"), XmlReplacer.getMultistAttrOrElm("<r><v>a</v><v>b</v></r>", "v", null, false));
	}

	@Test
	public void namespacesAndMounting() throws Exception {
		String iu = "<doc nrecord=\"1\"><files><xw:file name=\"a\"/></files></doc>";
		// The declaration is added as the first attribute of the root, only once, and also to a
		// bare start tag; removeNamespacesToIU undoes it.
		String withNs = XmlReplacer.addNamespacesToIU(iu);
		assertTrue(withNs, withNs.startsWith("<doc xmlns:xw=\"") && withNs.endsWith("\" nrecord=\"1\"><files><xw:file name=\"a\"/></files></doc>"));
		assertEquals(withNs, XmlReplacer.addNamespacesToIU(withNs));
		assertEquals("<pnce xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\">", XmlReplacer.addNamespacesToIU("<pnce>"));
		assertEquals(iu, XmlReplacer.removeNamespacesToIU(withNs));

		// The XML declaration is dropped and the document goes under a new root named DUMMY.
		Document d = XmlReplacer.mountXML("DUMMY", "<?xml version=\"1.0\"?>" + iu);
		assertEquals("DUMMY", d.getRootElement().getName());
		assertEquals("doc", XmlReplacer.getDocPneName(d, "x"));
		// With nothing under the root, the default name comes back.
		assertEquals("x", XmlReplacer.getDocPneName(XmlReplacer.mountXML("DUMMY", ""), "x"));
		String back = XmlReplacer.unmountXML(d, "DUMMY");
		assertEquals(iu, XmlReplacer.removeNamespacesToIU(back));
		// An empty name returns the whole tree, root and namespace declaration included.
		String whole = XmlReplacer.unmountXML(d, "");
		assertTrue(whole, whole.startsWith("<DUMMY xmlns:xw=") && whole.endsWith("\"><doc nrecord=\"1\"><files><xw:file name=\"a\"/></files></doc></DUMMY>"));
	}
}
