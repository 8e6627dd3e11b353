package it.quarozo.apps.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Codes from the rights files of userRightsPath, and lookups in a rights string; reading the
 * person from the ACL archive needs a server and is not covered here.
 */
public class PersonalRightsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private void rightsFile(String name, String content) throws Exception {
		Files.write(new File(dir.getRoot(), name).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE listof_rights>\n<listof_rights>" + content + "</listof_rights>\n").getBytes("UTF-8"));
	}

	@Test
	public void codesFromTheRightsFiles() throws Exception {
		rightsFile("acl.xml", "<applicativo cod=\"ACL\">acl</applicativo><common><group label=\"ACL\"><group label=\"Amministrazione\"/></group></common>");
		rightsFile("docway.xml", "<applicativo cod=\"PROT\">xdocway</applicativo><archivio cod=\"D1\">xdocwaydoc</archivio><archivio cod=\"D2\">xdocwaydoc-b</archivio>"
				+ "<common><group label=\"Documenti\"><right cod=\"PROT-D1-RIS02\" label=\"x\" default=\"true\"/></group></common>");
		rightsFile("notes.txt", "<applicativo cod=\"NO\">xdocway</applicativo>");
		PersonalRights pr = new PersonalRights(null, dir.getRoot().getPath(), "UTF-8", "acl");
		assertEquals("PROT", pr.getApplicationCode("xdocway"));
		assertEquals("ACL", pr.getApplicationCode("acl"));
		assertEquals("D2", pr.getDbCode("xdocwaydoc-b"));
		assertEquals("", pr.getDbCode("other"));
	}

	@Test
	public void valuesOfTheRightsString() {
		PersonalRights pr = new PersonalRights(null, null, null, "acl");
		String enc = SessionManager.encrypt("PROT-D1-RIS32=TRUE|PROT-D1-RIS3=FALSE|ACL-20=G1,G2|colsSize=|");
		assertTrue(pr.getBooleanValue(enc, "PROT-D1-RIS32"));
		assertFalse(pr.getBooleanValue(enc, "PROT-D1-RIS3"));
		assertFalse(pr.getBooleanValue(enc, "D1-RIS32"));
		assertEquals("G1,G2", pr.getStringValue(enc, "ACL-20"));
		assertEquals("", pr.getStringValue(enc, "colsSize"));
		assertEquals("", pr.getStringValue(enc, "ACL-2"));
		assertFalse(pr.getBooleanValue("bad", "PROT-D1-RIS32"));
		assertEquals("", pr.getStringValue(null, "ACL-20"));
	}
}
