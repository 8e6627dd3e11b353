/*
 * Stand-in for the eXtraWay server (proprietary, not available): tests through the broker of
 * module 001, with the server started in-process on a free loopback port over a temporary data
 * folder.
 */
package xway.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.quarozo.broker.BinData;
import it.quarozo.broker.ServerConnection;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Db;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class XwServerTest extends ServerTestBase
{
	static final String DB = "xtest";

	@BeforeClass
	public static void startServer() throws Exception
	{
		start(DB + "/archive.xml", "<archive>"
				+ "<key value=\"/doc/@nrecord\" alias=\"DOCNRECORD\" alias2=\"NRECORD\" idxmode=\"0x18\" serial_id=\"nrecord\" serial_mask=\"0000000\"/>"
				+ "<key value=\"/doc/oggetto\" alias=\"doc_oggetto\" idxmode=\"0x1\"/>"
				+ "<key value=\"/doc/@data_prot\" alias=\"DOC_DATAPROT\" idxmode=\"0x4\"/>"
				+ "<key value=\"/doc/@annullato\" alias=\"DOC_ANNULLATO\" idxmode=\"0x8\"/>"
				+ "<title>xml,/doc/@nrecord \" - \" xml,/doc/oggetto</title>"
				+ "<stopwords>il di la</stopwords></archive>",
				DB + "/conf.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><conf><profile type=\"title.separ\" value=\"|\"/></conf>",
				DB + "/conf.dtd", "<!ELEMENT doc ANY>");
	}

	static int connect(String endUser) throws SQLException
	{
		return connect(DB, endUser, "10.0.0.1");
	}

	static int[] find(int c, String query) throws SQLException
	{
		QueryResult qr = broker.find(c, DB, query, "", 0, 0, 0);
		int[] r = new int[qr.elements];
		for (int i = 0; i < r.length; i++)
			r[i] = broker.getNumDoc(c, DB, qr, i);
		return r;
	}

	@Test
	public void session() throws Exception
	{
		int c = connect("mario");
		try {
			Db db = broker.getDb(c, DB);
			assertEquals(3, db.tables("TABELLA").elements);
			assertEquals(2, db.fieldName2Pos("TABELLA", "XML"));
			ServerConnection sc = broker.getServerConnection(c);
			assertEquals("/doc/oggetto/", db.alias2path(sc, "TABELLA", "doc_oggetto"));
			assertEquals(0x1, db.keyAttributes(sc, "TABELLA", "DOC_OGGETTO"));
			assertEquals(db.keyString2IdxNumber(sc, "TABELLA", "NRECORD"), db.keyString2IdxNumber(sc, "TABELLA", "XML,/doc/@nrecord"));
			assertEquals("conf", broker.conf(c, DB).getDocumentElement().getNodeName());
			assertEquals("<!ELEMENT doc ANY>", broker.dtd(c, DB));
		} finally {
			broker.releaseConnection(c);
		}
		c = broker.acquireConnection(HOST, port, DB, USER, "sbagliata", -1);
		try {
			broker.Connect(c, HOST, port, DB, -1, USER, "sbagliata", null, null);
			fail("wrong password accepted");
		} catch (SQLException e) {
			assertEquals("Invalid login", e.getMessage());
		} finally {
			broker.releaseConnection(c);
		}
	}

	@Test
	public void documentsAndQueries() throws Exception
	{
		int c = connect("mario");
		try {
			int d1 = save(c, DB, "<doc nrecord=\".\" data_prot=\"20070115\" annullato=\"no\"><oggetto>Richiesta ferie estive</oggetto>"
					+ "<rif_interni><rif nome_persona=\"Mario Rossi\"/></rif_interni></doc>");
			int d2 = save(c, DB, "<doc nrecord=\".\" data_prot=\"20071019\" annullato=\"si\"><oggetto>Verbale riunione ferie</oggetto></doc>");
			Doc doc = broker.getDoc(c, DB, d1, 0);
			String nrecord = doc.NRECORDString();
			assertTrue(nrecord, nrecord.matches("\\d{7}"));
			assertTrue(doc.XML().contains("<oggetto>Richiesta ferie estive</oggetto>"));

			assertArrayEquals(new int[] { d1, d2 }, find(c, "[doc_oggetto]=ferie"));
			assertArrayEquals(new int[] { d1 }, find(c, "[xml,/doc/rif_interni/rif/@nome_persona]=rossi"));
			assertArrayEquals(new int[] { d1 }, find(c, "[doc_oggetto]=ferie AND NOT([doc_annullato]=\"si\")"));
			assertArrayEquals(new int[] { d1 }, find(c, "[doc_dataprot]={20070101|20070630}"));
			assertArrayEquals(new int[] { d2 }, find(c, "[doc_oggetto]=verb*"));
			assertArrayEquals(new int[] { d1 }, find(c, "[docnrecord]=" + nrecord));

			QueryResult qr = broker.find(c, DB, "[doc_oggetto]=riunione OR [doc_oggetto]=richiesta", "xml(xpart:/doc/oggetto)", 0x10, 0, 0);
			assertEquals(2, broker.getNumDoc(c, DB, qr.id, -1));
			assertEquals(d2, broker.getNumDoc(c, DB, qr, 1));
			assertEquals(d2, broker.getDoc(c, DB, qr, 1, 0).numDoc);
			Vector titles = broker.getTitles(c, DB, qr, 0, 2);
			assertEquals(nrecord + " - Richiesta ferie estive", ((Title)titles.get(0)).getTitle());
			assertEquals(d2, ((Title)titles.get(1)).docNumber());
			titles = broker.getTitles(c, DB, qr, 0, 1, "xml,/doc/oggetto \"^|\" xml,/doc/@manca \"^|\" xml,/doc/@annullato");
			assertEquals("Richiesta ferie estive|no", ((Title)titles.get(0)).getTitle());
			assertEquals("Verbale riunione ferie", broker.getTitle(c, DB, d2, "xml,/doc/oggetto").getTitle());

			try {
				broker.find(c, DB, "[doc_oggetto]=(ferie", "", 0, 0, 0);
				fail("syntax error accepted");
			} catch (SQLException e) {
				assertEquals(800, e.getErrorCode());
			}
		} finally {
			broker.releaseConnection(c);
		}
	}

	@Test
	public void locks() throws Exception
	{
		int c1 = connect("mario"), c2 = connect("luigi");
		try {
			int d = save(c1, DB, "<doc nrecord=\".\"><oggetto>Documento da bloccare</oggetto></doc>");
			String r = broker.XMLCommand(c1, DB, new XMLCommand(2, 1, d).toString());
			String chk = XMLCommand.getLockCode(r);
			assertTrue(chk.length() > 0);
			assertTrue(XMLCommand.getXMLContent(r).contains("Documento da bloccare"));
			try {
				broker.XMLCommand(c2, DB, new XMLCommand(2, 1, d).toString());
				fail("second lock granted");
			} catch (SQLException e) {
				assertTrue(e.getMessage().contains("Protezione file non riuscita"));
			}
			assertTrue(broker.XMLCommand(c2, DB, new XMLCommand(4, 12, d).toString()).contains("<usr>mario</usr>"));
			broker.XMLCommand(c1, DB, new XMLCommand(d, chk).toString());
			r = broker.XMLCommand(c2, DB, new XMLCommand(2, 1, d).toString());
			broker.XMLCommand(c2, DB, new XMLCommand(3, 4, d, "<doc nrecord=\"x\"><oggetto>Modificato</oggetto></doc>", "doc", "", XMLCommand.getLockCode(r)).toString());
			assertTrue(broker.getDoc(c1, DB, d, 0).XML().contains("Modificato"));
			assertTrue(broker.XMLCommand(c1, DB, "<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd c=\"12\" usr=\"luigi\" id=\"3\" tstamp=\"20000101\"/>").contains(" num=\"" + d + "\""));
		} finally {
			broker.releaseConnection(c1);
			broker.releaseConnection(c2);
		}
	}

	@Test
	public void selections() throws Exception
	{
		int c = connect("mario");
		try {
			int d1 = save(c, DB, "<doc><oggetto>selezione uno</oggetto></doc>");
			int d2 = save(c, DB, "<doc><oggetto>selezione due</oggetto></doc>");
			int d3 = save(c, DB, "<doc><oggetto>selezione tre</oggetto></doc>");
			QueryResult all = broker.find(c, DB, "[doc_oggetto]=selezione", "", 0, 0, 0);
			QueryResult qr = broker.addToQueryResult(c, DB, null, all, new int[] { 2, 0 });
			assertEquals(2, qr.elements);
			assertEquals(d3, broker.getNumDoc(c, DB, qr.id, 0));
			QueryResult sorted = broker.sortQueryResult(c, DB, qr, "", (byte)1);
			assertEquals(d1, broker.getNumDoc(c, DB, sorted.id, 0));
			broker.setCurrentSet(c, DB, qr);
			broker.removeDocFromQueryResult(c, DB, qr, 0);
			assertEquals(1, broker.getNumDoc(c, DB, qr.id, -1));

			String r = broker.XMLCommand(c, DB, new XMLCommand(10, 2, all.id, 2).toString());
			assertEquals("2", XMLCommand.getDval(r, "num"));
			assertTrue(XMLCommand.getLockCode(r).length() > 0 && XMLCommand.getXMLContent(r).contains("selezione due"));
			r = broker.XMLCommand(c, DB, "<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd c=\"xd\" bits=\"0\"><bst><![CDATA[[doc_oggetto]=selezione]]></bst></cmd>");
			assertTrue(r.contains("<hits n=\"3\">"));

			broker.removeDocInQueryResult(c, DB, qr);
			assertArrayEquals(new int[] { d2, d3 }, find(c, "[doc_oggetto]=selezione"));
		} finally {
			broker.releaseConnection(c);
		}
	}

	@Test
	public void attachmentsAndCollections() throws Exception
	{
		int c = connect("mario");
		try {
			byte[] content = "%PDF-1.4 contenuto\0binario".getBytes(StandardCharsets.ISO_8859_1);
			String id = broker.addAttach(c, DB, content, "prova.pdf");
			assertTrue(id, id.matches("\\d+\\.pdf"));
			BinData b = broker.getAttachData(c, DB, id);
			assertEquals(content.length, b.length);
			assertArrayEquals(content, Arrays.copyOfRange(b.content, 5, 5 + b.length));

			int d = save(c, DB, "<doc nrecord=\".\"><oggetto>Per la collezione</oggetto></doc>");
			QueryResult qr = broker.find(c, DB, "[doc_oggetto]=collezione", "", 0, 0, 0);
			broker.collectionSave(c, DB, qr.id, "preferiti");
			assertTrue(broker.collectionList(c, DB).contains("preferiti"));
			String sel = broker.collectionOpen(c, DB, "preferiti");
			assertTrue(sel.startsWith("3co"));
			assertEquals(d, broker.getNumDoc(c, DB, sel, 0));

			String r = broker.XMLCommand(c, DB, "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><cmd c=\"8\" bits=\"7\" sel=\"" + sel + "\"></cmd>");
			b = broker.getAttachData(c, DB, XMLCommand.getDval(r, "file"));
			assertTrue(new String(b.content, 5, b.length, StandardCharsets.UTF_8).contains("Per la collezione</oggetto></doc></xw_export>"));

			assertEquals("", broker.appDataGet(c, DB));
			broker.appDataSet(c, DB, "abc");
			broker.appDataAdd(c, DB, "def");
			assertEquals("abcdef", broker.appDataGet(c, DB));
		} finally {
			broker.releaseConnection(c);
		}
	}
}
