package it.quarozo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Text rules that record formats and wire buffers rely on.
 */
public class TextTest {

	@Test
	public void splitKeepsEmptyTokensAndUsesLiteralSeparators() {
		assertEquals(Arrays.asList("a", "b", "c", "d", ""), Text.split("a_|_b_|_c_|_d_|_", "_|_"));
		assertEquals(Arrays.asList("", "x", "", ""), Text.split(",x,,", ","));
		assertEquals(Arrays.asList("a.b", "c"), Text.split("a.b|c", "|"));
		assertEquals(Arrays.asList(""), Text.split("", ","));
		assertArrayEquals(new String[] { "k=v", "", "z" }, Text.split2stringArray("k=v&&z", "&"));
	}

	@Test
	public void split2stringArrayWithEscape() {
		assertArrayEquals(new String[] { "a,b", "c/d", "e" }, Text.split2stringArray("a/,b,c//d,e", ',', '/'));
		assertArrayEquals(new String[] { "x/y", "" }, Text.split2stringArray("x/y,", ',', '/'));
	}

	@Test
	public void numberLists() {
		assertArrayEquals(new int[] { 3, 7, 9 }, Text.split2intArray("3, 7,9,", ","));
		assertArrayEquals(new byte[] { 1, 2, 16 }, Text.split2byteArray("1,2,16", ","));
		assertEquals(null, Text.string2byteArray(null));
		assertEquals(0, Text.string2byteArray("").length);
	}

	@Test
	public void replaceIsLiteral() {
		assertEquals("<X> and <X>", Text.replace("$A$ and $A$", "$A$", "<X>"));
		assertEquals("\\cf12\\b \\cf12", Text.replace("\\cf3\\b \\cf3", "\\cf3", "\\cf12"));
		assertEquals("a$1\\b", Text.replace("a.b", ".", "$1\\"));
		assertEquals("aaa", Text.replace("aaa", "", "x"));
	}

	@Test
	public void qStringAndEscapeRoundTrip() {
		String text = "titolo:\"a, b\"; c & d=100% \u20ac";
		String q = Text.qString(text).toString();
		for (char c : " ,;&=\"".toCharArray())
			assertEquals(-1, q.indexOf(c));
		assertEquals(text, Text.unQString(q).toString());
		assertEquals(text, Text.unescape(q).toString());
		assertEquals(text, Text.unescape(Text.escape(text)).toString());
		assertEquals("a%20b%2C%u20AC", Text.escape("a b,\u20ac"));
		assertEquals("100%", Text.unescape("100%").toString());
	}

	@Test
	public void quotedValues() {
		String s = "\"a \\\"b\\\" c\" rest";
		int end = Text.findSeparator(s, 1, '"', '\\');
		assertEquals(10, end);
		assertEquals("a \"b\" c", Text.unescape(s, 1, end, '"', '\\'));
	}

	@Test
	public void tohtmlKeepsEntitiesUnlessDoubleEscaping() {
		assertEquals("&lt;a t=&quot;x&quot;&gt; &amp; &amp;amp; &amp;#38;", Text.tohtml("<a t=\"x\"> & &amp; &#38;", true).toString());
		assertEquals("&lt;a&gt; &amp; &amp; &#38; &amp;x", Text.tohtml("<a> & &amp; &#38; &x").toString());
		String once = Text.tohtml("a<b & c").toString();
		assertEquals(once, Text.tohtml(once).toString());
	}

	@Test
	public void indexOfSkipsQuotedValues() {
		StringBuffer data = new StringBuffer("<?x><doc a=\"x>y\" b='name'>name</doc>");
		int root = 4;
		int last = Text.indexOf(data, '>', root, true);
		assertEquals(25, last);
		assertEquals(-1, Text.indexOf(data, "name", root, last, true));
		assertEquals(17, Text.indexOf(data, "b", root, last, true));
		assertEquals(last, Text.indexOf(data.toString(), '>', root, true));
		assertEquals(-1, Text.indexOf("<a b=\"unclosed>", '>', 0, true));
	}

	@Test
	public void indexOfOnBuffersAndBytes() {
		StringBuffer data = new StringBuffer("0 3 id,1 0,A descr;1 2 x,2 0,B d;2");
		assertEquals(32, Text.lastIndexOf(data, ';'));
		assertEquals(18, Text.lastIndexOf(data, ';', 31));
		assertEquals(-1, Text.lastIndexOf(data, ';', 17));
		assertEquals(20, Text.indexOf(data, ' ', 19));
		byte[] xml = "<?xml version=\"1.0\"?><r ack=\"-12\" e=\"805\"/>".getBytes();
		assertEquals(19, Text.indexOf(xml, "?>"));
		assertEquals(-1, Text.indexOf(xml, "?>", 20));
		assertEquals(-12, Text.parseInt(xml, Text.indexOf(xml, " ack=\"") + 6));
		assertEquals(805, Text.parseInt("e=\"805\"", 3));
		assertEquals(3, Text.indexOf(new byte[] { 'd', 'b', '1', 0, 'x' }, (char) 0));
	}

	@Test
	public void hexFields() {
		StringBuffer data = new StringBuffer("1a 4f0 x");
		assertEquals(0x1a, Text.parseXString(data, 0));
		assertEquals(0x4f0, Text.parseXString(data, 3));
		assertEquals(0, Text.parseXString(data, 7));
		assertEquals(15, Text.xDigit2Byte('F'));
		assertEquals('b', Text.byte2XDigit((byte) 11));
	}

	@Test
	public void byteBuffers() {
		byte[] d = new byte[16];
		int i = Text.string2ByteArray("(fmin:", d, 1);
		i = Text.integer2ByteArray(-42, d, i);
		assertEquals(10, i);
		assertEquals("(fmin:-42", new String(d, 1, i - 1));
		assertEquals(0, Text.compareBytes("xab".getBytes(), 1, "abc".getBytes(), 0, 2));
		assertEquals(true, Text.compareBytes(new byte[] { (byte) 0xe0 }, 0, new byte[] { 'z' }, 0, 1) > 0);
	}

	@Test
	public void changeFileExt() {
		assertEquals("db.ths", Text.changeFileExt("db", "ths"));
		assertEquals("xdocway.idx", Text.changeFileExt("xdocway.dat", "idx"));
		assertEquals("/data/v1.2/db.vcb", Text.changeFileExt("/data/v1.2/db", "vcb"));
	}
}
