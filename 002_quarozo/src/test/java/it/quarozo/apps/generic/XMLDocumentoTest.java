/*
 * XMLDocumento paths are checked in two forms: the dotted form of the edit forms, where an index
 * in brackets counts from 0, an @name takes the rest of the path and $cdata, $fragment or a bare
 * [n] pick content nodes, and a slash form where brackets count from 1 as in XPath. Inserts create
 * missing steps, replace what is already there and raise DocumentException on unknown selectors or
 * indexes out of range, while getElement returns null on a miss. Further cases cover the XPath
 * readers, the undeclared xw prefix, the encoding flags and whether a wrapped Document is shared
 * or copied.
 */
package it.quarozo.apps.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import org.junit.Test;

/**
 * The dotted-path grammar of the edit forms and the XPath helpers of XMLDocumento.
 */
public class XMLDocumentoTest {

	private static XMLDocumento doc(String xml) throws DocumentException {
		return new XMLDocumento(xml);
	}

	@Test
	public void theAttributeNameRunsToTheEndOfThePath() throws Exception {
		XMLDocumento d = doc("<doc><oggetto>prova</oggetto></doc>");
		// The attribute name is "agent.collect", dot included; [0] is the first xw:file, created
		// here.
		d.insertXPath("immagini.xw:file[0].@agent.collect", "z1");
		d.insertXPath("oggetto.@xml:space", "preserve");
		// A second insert replaces the value, so the element keeps one attribute.
		d.insertXPath("oggetto.@xml:space", "default");
		assertEquals("z1", d.getElement("immagini.xw:file.@agent.collect").getText());
		assertEquals("default", d.getElement("oggetto.@xml:space").getText());
		assertEquals(1, d.getRootElement().element("oggetto").attributeCount());
	}

	@Test
	public void rootStepAndSlashFormAreAccepted() throws Exception {
		XMLDocumento d = doc("<doc><oggetto>x</oggetto></doc>");
		// A first step naming the root is skipped, so extra goes under doc and no nested doc is
		// made.
		d.insertXPath("doc.extra.@a", "1");
		d.insertXPath("/doc/@num_prot", "2024-1");
		// Slash form counts from 1: voce[2] creates an empty first voce and puts nome in the
		// second.
		d.insertXPath("/doc/voce[2]/nome", "b");
		// Without a leading slash the path starts from the root element.
		d.insertXPath("classif/sotto", "c");
		assertEquals("<doc num_prot=\"2024-1\"><oggetto>x</oggetto><extra a=\"1\"/><voce/><voce><nome>b</nome></voce>"
			+ "<classif><sotto>c</sotto></classif></doc>", d.getStringDocument());
		assertEquals("b", d.getElement("/doc/voce[2]/nome").getText());
		assertEquals("c", d.getElement("classif/sotto").getText());
	}

	@Test
	public void cdataFragmentAndTextNodeSelectors() throws Exception {
		XMLDocumento d = doc("<doc><note>a<![CDATA[old]]><b/></note><testo>t</testo></doc>");
		// The old CDATA section is removed and the new one appended after the other children, its
		// markup left unescaped.
		d.insertXPath("note.$cdata", "new <x>");
		assertEquals("<note>a<b/><![CDATA[new <x>]]></note>", d.getRootElement().element("note").asXML());
		assertEquals("new <x>", d.getElement("note.$cdata").getText());
		// $fragment parses the value as XML: &amp; stays escaped and &#232; turns into è.
		d.insertXPath("testo.$fragment", "&amp; &#232;");
		assertEquals("<testo>&amp; \u00e8</testo>", d.getRootElement().element("testo").asXML());
		d.insertXPath("testo.$fragment", "uno <i>due</i>");
		// An empty fragment leaves the content unchanged.
		d.insertXPath("testo.$fragment", "");
		assertEquals("<testo>uno <i>due</i></testo>", d.getRootElement().element("testo").asXML());
		assertEquals("due", d.getElement("testo.i").getText());
		// A bare [n] counts every child node: 0 is the text "uno ", 1 is <i>, and 2, one past the
		// end, appends a text node.
		d.insertXPath("testo.[0]", "tre ");
		d.insertXPath("testo.[2]", " fine");
		assertEquals("<testo>tre <i>due</i> fine</testo>", d.getRootElement().element("testo").asXML());
		try {
			d.insertXPath("testo.$boh", "x");
			fail();
		} catch (DocumentException expected) {
		}
		try {
			// An index further past the end is refused, as is the unknown selector above.
			d.insertXPath("testo.[9]", "x");
			fail();
		} catch (DocumentException expected) {
		}
	}

	@Test
	public void getElementMissesReturnNull() throws Exception {
		XMLDocumento d = doc("<doc a=\"1\"><r/><r cod=\"x\"/></doc>");
		// r[1] is the second r, since the dotted form counts from 0.
		assertEquals("x", d.getElement("r[1].@cod").getText());
		assertNull(d.getElement("r[2]"));
		// Without an index the first r is read, and it has no cod.
		assertNull(d.getElement("r.@cod"));
		assertNull(d.getElement("s.t"));
		assertNull(d.getElement("r.$cdata"));
		assertEquals("1", d.getElement("@a").getText());
	}

	@Test
	public void insertElementPlacesOrReplacesNodes() throws Exception {
		XMLDocumento d = doc("<doc><extra><x>old</x></extra></doc>");
		Element x = DocumentHelper.createElement("x");
		x.setText("new");
		// The existing x is replaced, not joined by a second one.
		d.insertElement("extra.x", x);
		Element linked = DocumentHelper.createElement("linked_docs");
		d.insertElement("doc.extra.linked_docs", linked);
		d.insertElement("extra.linked_docs.@info", DocumentHelper.createAttribute(linked, "info", "3"));
		// An attribute made without a parent is attached at rif[1], after an empty rif[0] is
		// created.
		d.insertElement("rif_interni.rif[1].@cod_persona", DocumentHelper.createAttribute(null, "cod_persona", "P1"));
		assertEquals("<doc><extra><x>new</x><linked_docs info=\"3\"/></extra><rif_interni><rif/><rif cod_persona=\"P1\"/></rif_interni></doc>",
			d.getStringDocument());
	}

	@Test
	public void xpathReaders() throws Exception {
		XMLDocumento d = doc("<persona_interna><nome>Rossi</nome><recapito><email addr=\"a@x\"/><email addr=\"b@x\"/></recapito></persona_interna>");
		// The "xml," prefix of the query syntax is accepted before the XPath.
		assertEquals("Rossi", d.getElementText("xml,/persona_interna/nome"));
		assertEquals("a@x,b@x", d.getNodesValues("/persona_interna/recapito/email/@addr", "", ","));
		// The default comes back when no node matches.
		assertEquals("none", d.getNodesValues("//pec/@addr", "none", ","));
	}

	@Test
	public void unboundXwPrefixIsDeclaredOnTheRoot() throws Exception {
		// The xw prefix is not declared in the input, and parsing still succeeds.
		XMLDocumento d = doc("<doc><files><xw:file name=\"a.pdf\"/></files></doc>");
		assertEquals("a.pdf", d.getAttributeValue("//*[name()='xw:file']/@name"));
		d.insertXPath("files.xw:file[1].@name", "b.pdf");
		assertEquals(2, d.selectNodes("/doc/files/*[name()='xw:file']").size());
		String s = d.getStringDocument();
		// The declaration ends up once, on the root, even after a second xw:file is added.
		assertTrue(s, s.startsWith("<doc xmlns:xw=") && s.indexOf("xmlns:xw") == s.lastIndexOf("xmlns:xw"));
	}

	@Test
	public void serialisationAndEncodings() throws Exception {
		XMLDocumento d = doc("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><doc>\u00e8 \u20ac</doc>");
		d.insertXPath("note", "a &#x80; b");
		// Against iso-8859-1, è stays literal while € is written as a reference; the inserted text
		// keeps &#x80; as given.
		assertEquals("<doc>\u00e8 &#8364;<note>a &#x80; b</note></doc>", d.getStringDocument());
		assertTrue(d.getStringXMLDocument().startsWith("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"));
		// SET_UTF8 with false rereads the Latin-1 characters as UTF-8 bytes: &#195;&#168; becomes
		// è, while the lone &#233; stays é.
		XMLDocumento u = new XMLDocumento("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><doc>&#195;&#168; &#233;</doc>",
			XMLDocumento.SET_UTF8, false);
		assertEquals("UTF-8", u.getXMLEncoding());
		assertEquals("\u00e8 \u00e9", u.getRootElement().getText());
		// With flags 0 and true no encoding is set and the characters are kept as they are.
		XMLDocumento k = new XMLDocumento("<doc>&#195;&#168;</doc>", 0, true);
		assertNull(k.getXMLEncoding());
		assertEquals("\u00c3\u00a8", k.getRootElement().getText());
		// With true, FORCE_UTF8 sets UTF-8 on a document without declaration and SET_UTF8 does
		// not.
		assertEquals("UTF-8", new XMLDocumento("<doc/>", XMLDocumento.FORCE_UTF8, true).getXMLEncoding());
		assertNull(new XMLDocumento("<doc/>", XMLDocumento.SET_UTF8, true).getXMLEncoding());
	}

	@Test
	public void sharingAndCopies() throws Exception {
		Document shared = DocumentHelper.parseText("<Segnatura><Intestazione/></Segnatura>");
		// false wraps the given Document, so the insert is seen through shared.
		new XMLDocumento(shared, false).insertXPath("/Segnatura/Intestazione/Oggetto", "o");
		assertEquals("o", shared.getRootElement().element("Intestazione").elementText("Oggetto"));
		// true and clone work on copies, so shared keeps "o".
		new XMLDocumento(shared, true).insertXPath("Intestazione.Oggetto", "copy");
		((XMLDocumento) new XMLDocumento(shared).clone()).insertXPath("Intestazione.Oggetto", "clone");
		assertEquals("o", shared.getRootElement().element("Intestazione").elementText("Oggetto"));
	}
}
