package it.quarozo.apps.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The round trip of the values sent to the browser, and null for a value changed on the way or
 * made before a new start.
 */
public class CryptoUtilsTest {

	@Test
	public void roundTripGivesUrlSafeText() {
		CryptoUtils.setKey();
		String[] values = { "", "1234567.pdf", "PROT", "U1,U2,-1", "àè|€\n<listof_rights/>" };
		for (String s : values) {
			String enc = CryptoUtils.encrypt(s);
			assertTrue(enc, enc.matches("[A-Za-z0-9_-]+"));
			assertEquals(s, CryptoUtils.decrypt(enc));
		}
		// a value wrapped or with its line breaks turned into blanks still decodes
		String enc = CryptoUtils.encrypt("a long value, long enough to be wrapped by someone on the way");
		assertEquals("a long value, long enough to be wrapped by someone on the way", CryptoUtils.decrypt(enc.substring(0, 20) + " \n" + enc.substring(20)));
	}

	@Test
	public void decryptGivesNullForATruncatedOrTamperedValueOrOneOfAnotherStart() {
		String enc = CryptoUtils.encrypt("12345");
		assertNull(CryptoUtils.decrypt(enc.substring(0, enc.length() - 2)));
		assertNull(CryptoUtils.decrypt((enc.charAt(0) == 'A' ? "B" : "A") + enc.substring(1)));
		// a value of an earlier start: each start has its own key
		CryptoUtils.setKey();
		assertNull(CryptoUtils.decrypt(enc));
	}
}
