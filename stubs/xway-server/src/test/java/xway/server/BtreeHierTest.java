/*
 * Stand-in for the eXtraWay server (proprietary, not available): tests of the index and thesaurus
 * btrees, the hierarchy and the jdbc driver, through module 001 against the server started
 * in-process, one archive for each group.
 */
package xway.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.quarozo.broker.BrowseExtras;
import it.quarozo.broker.QKeys;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.DbKey;
import it.quarozo.db.HierPath;
import it.quarozo.db.HierTitle;
import it.quarozo.db.KeyPathList;
import it.quarozo.db.QueryResult;
import it.quarozo.db.ThsKey;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BtreeHierTest extends ServerTestBase
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		String archive = "<archive>"
				+ "<key value=\"/doc/@nrecord\" alias=\"DOCNRECORD\" idxmode=\"0x8\"/>"
				+ "<key value=\"/doc/oggetto\" alias=\"doc_oggetto\" idxmode=\"0x1\" th_alias=\"voce\" th_key=\"5\"/>"
				+ "<title>xml,/doc/oggetto</title><rel dval=\"1,NT,BT\"/><rel dval=\"2,BT,NT\"/><rel dval=\"4,SN,\"/></archive>";
		start("xkeys/archive.xml", archive, "xjdbc/archive.xml", archive, "xhier/archive.xml", "<archive><title>xml,/s/@nome</title></archive>");
	}

	/** the document numbers of a selection */
	static List<Integer> docs(int c, String db, QueryResult qr) throws SQLException
	{
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < qr.elements; i++)
			l.add(broker.getNumDoc(c, db, qr, i));
		return l;
	}

	static String keys(Vector<?> v)
	{
		StringBuilder sb = new StringBuilder();
		for (Object k : v)
			sb.append(sb.length() > 0 ? " " : "").append(k instanceof ThsKey ? ((ThsKey)k).getParent() + ">" + ((ThsKey)k).getRel() + ">" + ((ThsKey)k).getChild()
					: k + ":" + ((DbKey)k).getKeyFrequency());
		return sb.toString();
	}

	@Test
	public void indexAndThesaurus() throws Exception
	{
		String db = "xkeys";
		int c = connect(db, "mario", null);
		try {
			ServerConnection sc = broker.getServerConnection(c);
			save(c, db, "<doc nrecord=\"A1\"><oggetto>Richiesta ferie estive</oggetto></doc>");
			save(c, db, "<doc nrecord=\"A2\"><oggetto>Verbale riunione ferie</oggetto></doc>");
			save(c, db, "<doc nrecord=\"A3\"><oggetto>Ferie natalizie</oggetto></doc>");

			// index reads
			assertTrue(broker.readIdxKey(c, db, "TABELLA", "doc_oggetto", "ferie", 0));
			assertFalse(broker.readIdxKey(c, db, "TABELLA", "doc_oggetto", "fer", 0));
			assertEquals(3, broker.getFrequency(c, db, "TABELLA", "doc_oggetto", "ferie", 0));
			assertEquals(1, broker.getFrequency(c, db, "TABELLA", "DOCNRECORD", " A2", 0));
			assertEquals("ferie:3 natalizie:1 richiesta:1", keys(broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "f", null, 3, 5, 1)));
			DbKey key = new DbKey();
			assertTrue(broker.getNextIdxKey(c, db, "TABELLA", "doc_oggetto", key, 5, 1));
			assertEquals("riunione:1", key + ":" + key.getKeyFrequency());
			assertEquals("natalizie:1 richiesta:1", keys(broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "r", null, 2, 6, 1)));
			assertEquals("ferie:3", keys(broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "", null, 10, 5, 1, 2, -1, null)));
			assertEquals("verbale:1", keys(broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "zz", null, 5, 5, 1)));
			// the query keys of a find (mode 8)
			QKeys qk = new QKeys();
			broker.find(c, db, "[doc_oggetto]=ferie AND [doc_oggetto]=verbale", "", 8, 0, 0, null, qk);
			assertEquals(2, qk.size());
			assertEquals(sc.getKeyNumber(db, "TABELLA", "doc_oggetto"), qk.number(0));
			assertEquals(3, qk.frequency(0));
			assertEquals(1, qk.frequency(1));
			// offsets, and the frequency read through the vocabulary
			DbKey ferie = (DbKey)broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "ferie", null, 1, 5, 0).get(0);
			assertTrue(ferie.getKeyOffset() > 0);
			assertEquals(3, ferie.getFrequency(db, sc));

			// thesaurus: Economia NT Banche (and its reciprocal BT), Economia NT Finanza, Finanza SN text
			int kn = sc.getThsKeyNumber(db, "TABELLA", "voce");
			assertEquals(5, kn);
			byte[] rules = { 2, 1 };
			broker.insertThsKey(c, db, new ThsKey(kn, "Economia".getBytes(), 1, -1, "Banche".getBytes()), rules);
			broker.insertThsKey(c, db, new ThsKey(kn, "Economia".getBytes(), 1, -1, "Finanza".getBytes()), rules);
			broker.insertThsKey(c, db, new ThsKey(kn, "Finanza".getBytes(), 1, -1, "Borsa".getBytes()), rules);
			broker.insertThsKey(c, db, new ThsKey(kn, "ferie".getBytes(), 4, -1, "Giorni di riposo".getBytes()), null);
			assertEquals("Economia>1>Banche Economia>1>Finanza", keys(broker.getThsKeys(c, db, "TABELLA", "voce", "Economia", 0, 0, null, "Economia", 10, 5, 0)));
			assertEquals("Banche>2>Economia", keys(sc.loadThNode(db, "TABELLA", "voce", "Banche", true, 0, 16)));
			assertNull(sc.loadThNode(db, "TABELLA", "voce", "Cambio", true, 0, 16));
			assertTrue(broker.readThsKey(c, db, "TABELLA", "voce", "Finanza", 0, 0, "", 0) == false);
			assertTrue(broker.readThsKey(c, db, "TABELLA", "voce", "Economia", 1, -1, "Finanza", 0));
			KeyPathList paths = broker.getKeysEx(c, db, "TABELLA", "voce", (byte)-1, 10, 5 | 8, "1", null, null, "Economia", (byte)0, null);
			assertEquals(2, paths.length());
			assertEquals("Economia ~r01 Finanza", paths.keyPath(1).toString());
			// NT walked further (vfrels), then backwards from Finanza, which is included
			paths = broker.getKeysEx(c, db, "TABELLA", "voce", (byte)-1, 10, 5 | 8, "1", null, "1", null, "Economia", (byte)0, null);
			assertEquals(3, paths.length());
			assertEquals("Economia ~r01 Finanza ~r01 Borsa", paths.keyPath(2).toString());
			paths = broker.getKeysEx(c, db, "TABELLA", "voce", (byte)-1, 2, 6 | 8, "1", null, null, "Economia ~r01 Finanza", (byte)0, null);
			assertEquals("Economia ~r01 Banche", paths.keyPath(0).toString());
			assertEquals("Economia ~r01 Finanza", paths.keyPath(1).toString());
			// translate: the index keys with the scope note (SN) of their term
			Vector<?> v = broker.getIdxKeys(c, db, "TABELLA", "doc_oggetto", "ferie", null, 2, 5, 1, "SN");
			assertEquals("Giorni di riposo", ((DbKey)v.get(0)).getRelData());
			assertNull(((DbKey)v.get(1)).getRelData());
			broker.deleteThsKey(c, db, new ThsKey(kn, "Economia".getBytes(), 1, -1, "Banche".getBytes()), rules);
			assertEquals("Economia>1>Finanza", keys(broker.getThsKeys(c, db, "TABELLA", "voce", "Economia", 0, 0, null, "Economia", 10, 5, 0)));
			assertNull(sc.loadThNode(db, "TABELLA", "voce", "Banche", true, 0, 16));
			assertTrue(new String(Files.readAllBytes(new File(data, db + "/ths.txt").toPath())).startsWith("05"));
		} finally {
			broker.releaseConnection(c);
		}
	}

	@Test
	public void hierarchy() throws Exception
	{
		String db = "xhier";
		int c = connect(db, "mario", null);
		try {
			int r = save(c, db, "<s nome=\"R\" cod=\"r\"/>"), a = save(c, db, "<s nome=\"A\" cod=\"a\"/>"), b = save(c, db, "<s nome=\"B\" cod=\"b\"/>");
			int a1 = save(c, db, "<s nome=\"A1\" cod=\"a1\"/>"), x = save(c, db, "<s nome=\"X\" cod=\"x\" rif=\"a\"/>");
			broker.docRelInsert(c, db, 1, r, a);
			broker.docRelInsert(c, db, 1, r, b);
			broker.docRelInsert(c, db, 1, a, a1);

			BrowseExtras bx = new BrowseExtras("0", 0);
			Vector<?> l = broker.hierList(c, db, 0, 1, 10, bx);
			assertEquals("R X", titles(l));
			assertTrue(((HierTitle)l.get(0)).isFirst() && ((HierTitle)l.get(1)).isLast());
			bx = new BrowseExtras("0", r);
			assertEquals("R A B X", titles(broker.hierList(c, db, 0, 1, 10, bx)));
			assertEquals("1," + r, bx.readStatus());
			// from A1, its ancestors opened; backwards from B
			bx = new BrowseExtras("0", 0);
			assertEquals("A1 B", titles(broker.hierList(c, db, a1, 1, 2, bx)));
			assertEquals("2," + r + "," + a, bx.readStatus());
			assertEquals("A1 B", titles(broker.hierList(c, db, b, 2, 2, bx)));
			HierPath path = broker.hierPath(c, db, a1);
			assertEquals(3, path.depth());
			assertEquals("R/A/A1", path.getHier("/"));
			String xml = ((HierTitle)broker.hierList(c, db, a1, 1, 1, bx).get(0)).toXML(db, broker.getServerConnection(c), "/", true, true, true);
			assertEquals("<hier ndoc=\"" + a1 + "\" flags=\"0\" title=\"A1\" titlePath=\"R/A/A1\" father=\"" + a + "\" level=\"3\"/>", xml);

			assertEquals(List.of(r, a, a1, b), docs(c, db, broker.findHier(c, db, r, 1)));
			assertEquals(List.of(a1, a, r), docs(c, db, broker.findHier(c, db, a1, 5)));
			assertEquals(List.of(a, b), docs(c, db, broker.findSons(c, db, r)));
			QueryResult qr = broker.find(c, db, "[xml,/s/@nome]=A", "", 0, 0, 0);
			assertEquals(List.of(a1), docs(c, db, broker.findHier(c, db, qr.id, "2")));
			assertEquals(List.of(a), docs(c, db, broker.findProj(c, db, "/s/@rif=/s/@cod [xml,/s/@nome]=X")));
			assertEquals(a, broker.docRelNavigate(c, db, 1, r));
			assertEquals(0, broker.docRelNavigate(c, db, 1, a1));
			broker.docRelDelete(c, db, 1, a, a1);
			assertEquals(List.of(r, a, b), docs(c, db, broker.findHier(c, db, r, 1)));
			assertTrue(new String(Files.readAllBytes(new File(data, db + "/rel.txt").toPath())).startsWith("1 " + r + " " + a + "\n"));
			assertEquals(x, (int)docs(c, db, broker.findHier(c, db, x, 5)).get(0));
		} finally {
			broker.releaseConnection(c);
		}
	}

	static String titles(Vector<?> l)
	{
		StringBuilder sb = new StringBuilder();
		for (Object t : l)
			sb.append(sb.length() > 0 ? " " : "").append(((HierTitle)t).getTitle());
		return sb.toString();
	}

	@Test
	public void jdbc() throws Exception
	{
		String db = "xjdbc";
		int c = connect(db, "mario", null);
		int d1, d2;
		try {
			d1 = save(c, db, "<doc nrecord=\"J1\"><oggetto>Richiesta ferie</oggetto></doc>");
			save(c, db, "<doc nrecord=\"J2\"><oggetto>Verbale</oggetto></doc>");
			d2 = save(c, db, "<doc nrecord=\"J3\"><oggetto>Ferie estive</oggetto></doc>");
		} finally {
			broker.releaseConnection(c);
		}
		Properties p = new Properties();
		p.setProperty("user", USER);
		p.setProperty("password", PWD);
		try (Connection con = DriverManager.getConnection("jdbc:highway:" + HOST + ":" + port + ":::" + db, p)) {
			ResultSet rs = con.createStatement().executeQuery("[doc_oggetto]=ferie");
			assertEquals(3, rs.getMetaData().getColumnCount());
			assertEquals("NUMDOC", rs.getMetaData().getColumnName(1));
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getInt("NUMDOC") + " " + rs.getString("XML"));
			assertEquals(List.of(d1 + " <doc nrecord=\"J1\"><oggetto>Richiesta ferie</oggetto></doc>", d2 + " <doc nrecord=\"J3\"><oggetto>Ferie estive</oggetto></doc>"), rows);
			DatabaseMetaData md = con.getMetaData();
			rs = md.getTables(null, null, "TAB%", null);
			assertTrue(rs.next());
			assertEquals("TABELLA", rs.getString("TABLE_NAME"));
			assertFalse(rs.next());
			rs = md.getTableTypes();
			assertTrue(rs.next());
			assertEquals("TABLE", rs.getString(1));
			rs = md.getTypeInfo();
			List<String> types = new ArrayList<>();
			while (rs.next())
				types.add(rs.getString("TYPE_NAME"));
			assertArrayEquals(new String[] { "INTEGER", "VARCHAR" }, types.toArray());
			rs = con.createStatement().executeQuery("[doc_oggetto]=assente");
			assertFalse(rs.next());
		}
	}
}
