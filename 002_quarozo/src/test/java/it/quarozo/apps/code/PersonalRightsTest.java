package it.quarozo.apps.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lookups in a rights string; reading the person from the ACL archive needs a server and is not
 * covered here.
 */
public class PersonalRightsTest {

	@Test
	public void valuesOfTheRightsString() {
		PersonalRights pr = new PersonalRights(null, null, null, "acl");
		String enc = SessionManager.encrypt("PROT-D1-RIS32=TRUE|PROT-D1-RIS3=FALSE|ACL-20=G1,G2|colsSize=|");
		assertTrue(pr.getBooleanValue(enc, "PROT-D1-RIS32"));
		assertFalse(pr.getBooleanValue(enc, "PROT-D1-RIS3"));
		// Keys match whole names only. "D1-RIS32" does not match inside "PROT-D1-RIS32", and
		// "ACL-2" does not match "ACL-20".
		assertFalse(pr.getBooleanValue(enc, "D1-RIS32"));
		assertEquals("G1,G2", pr.getStringValue(enc, "ACL-20"));
		assertEquals("", pr.getStringValue(enc, "colsSize"));
		assertEquals("", pr.getStringValue(enc, "ACL-2"));
		// Text that cannot be decoded, or a null string, gives false or "" rather than an
		// exception.
		assertFalse(pr.getBooleanValue("bad", "PROT-D1-RIS32"));
		assertEquals("", pr.getStringValue(null, "ACL-20"));
	}
}
