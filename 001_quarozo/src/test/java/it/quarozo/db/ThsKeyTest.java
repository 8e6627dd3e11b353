package it.quarozo.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Byte layouts of the thesaurus key and of the key path.
 */
public class ThsKeyTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void extendedKeyNumber() {
		int number = 0x81 | 0xFE00 | (0x8480 << 16);
		ThsKey key = new ThsKey(number, bytes("a"), 3, -1, bytes("b"));
		assertEquals(4, key.getKeyNumberLength());
		ThsKey parsed = new ThsKey();
		parsed.setKeyBytes(key.getKeyBytes(), 0, key.getKeyBytes().length, false);
		assertEquals(number, parsed.getKeyNumber());
		assertEquals("a", parsed.getParent());
		assertEquals(3, parsed.getRel());
		assertEquals("b", parsed.getChild());
	}

	@Test
	public void keyPathRoundTrip() {
		String s = "Radice" + KeyPath.relPrefix + "01 Economia" + KeyPath.relPrefix + "0A Banche ";
		KeyPath path = new KeyPath(s, 0, (byte) 0);
		assertEquals(3, path.length());
		assertEquals("Radice", path.getTerm(0));
		assertEquals("Economia", path.getTerm(1));
		assertEquals("Banche ", path.getTerm(2));
		assertEquals(1, path.getRel(0));
		assertEquals(10, path.getRel(1));
		assertEquals(s, path.toString());
		assertArrayEquals(bytes("Radice\u0001\u0001Economia\u0001\nBanche "), path.getBytes());

		KeyPathList list = new KeyPathList(bytes("Radice\u0001\u0001Economia\u0001\nBanche \u0000X\u0001\u0003\u0000"), 2, (byte) 0);
		assertEquals(2, list.length());
		assertEquals(s, list.keyPath(0).toString());
		assertEquals("X" + KeyPath.relPrefix + "03 ", list.keyPath(1).toString());
		assertEquals("", list.keyPath(1).getTerm(1));
		assertArrayEquals(bytes("X\u0001\u0003"), new KeyPath(list.keyPath(1).toString(), 0, (byte) 0).getBytes());
	}
}
