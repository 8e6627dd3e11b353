package it.quarozo.webapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.quarozo.broker.Broker;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.QueryResult;

/**
 * The documents of the stand-in for the job tests, behind the application: read, found and saved
 * through the broker as the server account (quarozo), on server.xwayPort of the running test class.
 */
public class Xway {
	static final Broker broker = new Broker();

	/** A connection to archive db for endUser (the owner of its locks, the user of its register entries); release it. */
	static int connect(String db, String endUser) throws Exception {
		int c = broker.acquireConnection("127.0.0.1", JobTest.server.xwayPort, db, "quarozo", "quarozo", -1);
		broker.Connect(c, "127.0.0.1", JobTest.server.xwayPort, db, -1, "quarozo", "quarozo", endUser, "127.0.0.1");
		return c;
	}

	/** A connection to archive db for the end user "test", none of the application's: its locks hold against it. */
	static int connect(String db) throws Exception {
		return connect(db, "test");
	}

	/** The reply of an XML command on archive db. */
	static String command(String db, String cmd) throws Exception {
		// Each command opens its own connection and releases it in finally, even when the command
		// fails.
		int c = connect(db);
		try {
			return broker.XMLCommand(c, db, cmd);
		} finally {
			broker.releaseConnection(c);
		}
	}

	/** Document physDoc of db as stored. */
	static String doc(String db, int physDoc) throws Exception {
		return XMLCommand.getXMLContent(command(db, new XMLCommand(XMLCommand.LoadDocument, 0, physDoc).toString()));
	}

	/** Document physDoc of xdocwaydoc as stored. */
	static String doc(int physDoc) throws Exception {
		return doc("xdocwaydoc", physDoc);
	}

	/** The physdocs of the documents of db the query finds, in the order of the selection. */
	static List<Integer> find(String db, String query) throws Exception {
		List<Integer> docs = new ArrayList<>();
		int c = connect(db);
		try {
			QueryResult qr = broker.find(c, db, query, "", 0, 0, 0);
			for (int i = 0; i < qr.elements; i++)
				docs.add(broker.getNumDoc(c, db, qr, i));
		} finally {
			broker.releaseConnection(c);
		}
		return docs;
	}

	/** The first document of db the query finds, as stored. */
	static String first(String db, String query) throws Exception {
		// get(0) throws when nothing is found.
		return doc(db, find(db, query).get(0));
	}

	/** Saves xml as a new document of db; its physdoc. */
	static int save(String db, String xml) throws Exception {
		return Integer.parseInt(XMLCommand.getDval(command(db, new XMLCommand(XMLCommand.SaveDocument, 0x2004, 0, xml, root(xml), "").toString()), "ndoc"));
	}

	/** Saves xml as a new document of xdocwaydoc; its physdoc. */
	static int save(String xml) throws Exception {
		return save("xdocwaydoc", xml);
	}

	/** Saves xml over document physDoc of db: locked, then saved with the lock code (refused while another holds the lock). */
	static void save(String db, int physDoc, String xml) throws Exception {
		int c = connect(db);
		try {
			// The load takes the lock and returns its code. The save over physDoc is accepted only
			// with that code.
			String chk = XMLCommand.getLockCode(broker.XMLCommand(c, db, new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, physDoc).toString()));
			broker.XMLCommand(c, db, new XMLCommand(XMLCommand.SaveDocument, 0x2004, physDoc, xml, root(xml), "", chk).toString());
		} finally {
			broker.releaseConnection(c);
		}
	}

	/** The name of the root element of xml. */
	private static String root(String xml) {
		// An optional XML declaration and the whitespace after it are skipped. For example, "<?xml
		// version=\"1.0\"?>\n<wf_entity tipo=...>" gives "wf_entity". Input without an element is
		// returned unchanged.
		return xml.replaceFirst("(?s)^(<\\?.*?\\?>)?\\s*<([^\\s>/]+).*", "$2");
	}

	/** A new attachment of db; its id. */
	static String attach(String db, String fileName, byte[] content) throws Exception {
		int c = connect(db);
		try {
			return broker.addAttach(c, db, content, fileName);
		} finally {
			broker.releaseConnection(c);
		}
	}

	/** The content of attachment id of xdocwaydoc. */
	static byte[] attachment(String id) throws Exception {
		return attachment("xdocwaydoc", id);
	}

	/** The content of attachment id of db. */
	static byte[] attachment(String db, String id) throws Exception {
		int c = connect(db);
		try {
			byte[] a = broker.getAttach(c, db, id);
			// Everything up to and including the first zero byte is dropped. For example,
			// "abc\0DATA" gives nul = 3 and returns "DATA". Without a zero byte, the loop runs
			// past the end and throws.
			int nul = 0;
			while (a[nul] != 0)
				nul++;
			return Arrays.copyOfRange(a, nul + 1, a.length);
		} finally {
			broker.releaseConnection(c);
		}
	}

	/** Gives the seed user (ACL document 4) more rights. */
	static void grant(String... rights) throws Exception {
		String p = doc("acl", 4);
		// If there is no </diritti>, nothing is added and no error is raised. Granting the same
		// right twice adds it twice.
		for (String r : rights)
			p = p.replace("</diritti>", "<diritto cod=\"" + r + "\" val=\"TRUE\"/></diritti>");
		save("acl", 4, p);
	}

	/** Fails unless document physDoc of xdocwaydoc is gone. */
	static void assertGone(int physDoc) throws Exception {
		// A missing document shows as an SQLException mentioning "inesistente". Any other
		// SQLException fails the assertion.
		try {
			doc(physDoc);
			fail("document " + physDoc + " still there");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("inesistente"));
		}
	}
}
