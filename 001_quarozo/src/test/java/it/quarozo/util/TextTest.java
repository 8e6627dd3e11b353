/*
 * Pins down the Text helpers: literal replacement, quoting and escaping round trips, HTML
 * escaping, quote-aware searching, and parsing.
 */
package it.quarozo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Text rules that record formats and wire buffers rely on.
 */
public class TextTest {

	@Test
	public void replaceIsLiteral() {
		// Dollar signs and backslashes are taken literally, and an empty search string leaves the
		// text unchanged.
		assertEquals("<X> and <X>", Text.replace("$A$ and $A$", "$A$", "<X>"));
		assertEquals("\\cf12\\b \\cf12", Text.replace("\\cf3\\b \\cf3", "\\cf3", "\\cf12"));
		assertEquals("a$1\\b", Text.replace("a.b", ".", "$1\\"));
		assertEquals("aaa", Text.replace("aaa", "", "x"));
	}

	@Test
	public void qStringAndEscapeRoundTrip() {
		String text = "titolo:\"a, b\"; c & d=100% \u20ac";
		// The quoted form holds none of these separators, and both unQString and unescape restore
		// the original.
		String q = Text.qString(text).toString();
		for (char c : " ,;&=\"".toCharArray())
			assertEquals(-1, q.indexOf(c));
		assertEquals(text, Text.unQString(q).toString());
		assertEquals(text, Text.unescape(q).toString());
		assertEquals(text, Text.unescape(Text.escape(text)).toString());
		// A euro sign becomes %u20AC, and a percent sign with no hex digits after it is left as
		// is.
		assertEquals("a%20b%2C%u20AC", Text.escape("a b,\u20ac"));
		assertEquals("100%", Text.unescape("100%").toString());
	}

	@Test
	public void quotedValues() {
		String s = "\"a \\\"b\\\" c\" rest";
		// The closing quote is at index 10, past the two escaped quotes, and unescape drops the
		// backslashes.
		int end = Text.findSeparator(s, 1, '"', '\\');
		assertEquals(10, end);
		assertEquals("a \"b\" c", Text.unescape(s, 1, end, '"', '\\'));
	}

	@Test
	public void tohtmlKeepsEntitiesUnlessDoubleEscaping() {
		// With true, existing entities are escaped again. Without it they are kept and only a bare
		// & is escaped, so escaping twice changes nothing.
		assertEquals("&lt;a t=&quot;x&quot;&gt; &amp; &amp;amp; &amp;#38;", Text.tohtml("<a t=\"x\"> & &amp; &#38;", true).toString());
		assertEquals("&lt;a&gt; &amp; &amp; &#38; &amp;x", Text.tohtml("<a> & &amp; &#38; &x").toString());
		String once = Text.tohtml("a<b & c").toString();
		assertEquals(once, Text.tohtml(once).toString());
	}

	@Test
	public void indexOfSkipsQuotedValues() {
		StringBuffer data = new StringBuffer("<?x><doc a=\"x>y\" b='name'>name</doc>");
		int root = 4;
		// The '>' inside the quoted "x>y" is skipped, so the doc tag ends at index 25. Before that
		// point, "name" occurs only inside quotes.
		int last = Text.indexOf(data, '>', root, true);
		assertEquals(25, last);
		assertEquals(-1, Text.indexOf(data, "name", root, last, true));
		assertEquals(17, Text.indexOf(data, "b", root, last, true));
		assertEquals(last, Text.indexOf(data.toString(), '>', root, true));
		assertEquals(-1, Text.indexOf("<a b=\"unclosed>", '>', 0, true));
	}

	@Test
	public void indexOfAndParseIntOnBytes() {
		byte[] xml = "<?xml version=\"1.0\"?><r ack=\"-12\" e=\"805\"/>".getBytes();
		assertEquals(19, Text.indexOf(xml, "?>"));
		assertEquals(-1, Text.indexOf(xml, "?>", 20));
		assertEquals(-12, Text.parseInt(xml, Text.indexOf(xml, " ack=\"") + 6));
	}

	@Test
	public void hexFields() {
		StringBuffer data = new StringBuffer("1a 4f0 x");
		assertEquals(0x1a, Text.parseXString(data, 0));
		assertEquals(0x4f0, Text.parseXString(data, 3));
		assertEquals(0, Text.parseXString(data, 7));
	}

	@Test
	public void compareBytesIsUnsigned() {
		assertEquals(0, Text.compareBytes("xab".getBytes(), 1, "abc".getBytes(), 0, 2));
		// 0xe0 sorts above 'z', so bytes are compared as unsigned values.
		assertEquals(true, Text.compareBytes(new byte[] { (byte) 0xe0 }, 0, new byte[] { 'z' }, 0, 1) > 0);
	}
}
