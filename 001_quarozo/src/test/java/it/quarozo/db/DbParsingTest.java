package it.quarozo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.quarozo.broker.ServerCommand;
import it.quarozo.util.RawData;

import java.util.Vector;

import org.junit.Test;

/**
 * Parsing of the reply layouts: the Db header with its Table and Fields, a document record,
 * titles, hierarchy items and find results.
 */
public class DbParsingTest {

	/**
	 * Db header (reply to 0x39) with one table TABELLA: slot 0, UD and XML, both variable.
	 */
	static RawData dbHeader() {
		RawData h = new RawData(1792 + 3 * 256, RawData.littleEndian);
		h.writeInt(4, 10);
		h.writeInt(8, 1);
		h.writeInt(12, 9);
		h.writeInt(16, 100);
		h.writeShort(24, (short) 1);
		h.writeShort(26, (short) 0);
		h.writeShort(28, (short) 3);
		h.write(154, "TABELLA".getBytes());
		h.writeShort(1498, (short) 21);
		h.write(1792, "TABELLA".getBytes());
		h.write(1792 + 256, "UD".getBytes());
		h.writeByte(1792 + 256 + 11, Field.typeAlpha);
		h.writeByte(1792 + 256 + 80, 1);
		h.write(1792 + 512, "XML".getBytes());
		h.writeByte(1792 + 512 + 11, Field.typeAlpha);
		h.writeShort(1792 + 512 + 16, (short) Field.attrIWord);
		h.writeByte(1792 + 512 + 80, 1);
		h.writeByte(1792 + 512 + 81, 1);
		return h;
	}

	@Test
	public void dbHeaderTablesAndFields() throws Exception {
		Db db = new Db("localhost", 4859, "xdocwaydoc", dbHeader());
		assertEquals(10, db.totDocs);
		assertEquals(1, db.delDocs);
		assertEquals(9, db.catDocs);
		assertEquals(100, db.totKeys);
		assertEquals(9, db.pointLen);
		assertEquals(1, db.elements);

		Table table = db.tables("tabella");
		assertEquals("TABELLA", table.name);
		assertEquals(3, table.elements);
		assertEquals(0, table.pos);
		assertEquals(table, db.tables(0));
		assertEquals("UD", table.fields(1).name);
		assertEquals(2, table.fields("xml").pos);
		assertEquals(1, table.fields("XML").key);
		assertEquals(0, table.fields("XML").pointLen);
		assertEquals(Field.attrIWord, table.fields("XML").attributes);
		assertNull(table.fields("NOTE"));
		assertNull(table.fields(3));
		assertEquals(1, db.fieldName2Pos("TABELLA", "UD"));
		assertEquals(-1, db.fieldName2Pos("TABELLA", "NOTE"));

		// document record: table index, two offsets into the data area at pointLen, the strings
		String ud = "<xw UdType=\"doc\" NRecord=\"000123\" FileName=\"a.xml\"/>";
		String xml = "<?x><doc nrecord=\"000123\"/><?/x>";
		RawData rec = new RawData(9 + ud.length() + 1 + xml.length() + 1);
		rec.writeByte(0, 0);
		rec.writeInt(1, 0);
		rec.writeInt(5, ud.length() + 1);
		rec.write(9, ud.getBytes());
		rec.write(9 + ud.length() + 1, xml.getBytes());
		Doc doc = new Doc(db, 5, rec);
		assertEquals(ud, doc.fields("UD").getContent());
		assertEquals("<doc nrecord=\"000123\"/>", doc.XML());
	}

	@Test
	public void titlesAndHierarchyItems() throws Exception {
		// [int docNo] x N, then N x title\0 (reply to 0x95/1)
		RawData reply = new RawData(8 + 6 + 12);
		reply.writeInt(0, 11);
		reply.writeInt(4, 22);
		reply.write(8, "primo\0secondo|x\0".getBytes());
		Vector<Title> titles = new Vector<Title>();
		int offset = 8;
		for (int index = 0; index < 2; offset = 1 + reply.indexOf(0, offset), index++)
			titles.add(new Title(reply, index * 4, offset, reply.indexOf(0, offset)));
		assertEquals("primo", titles.get(0).getTitle());
		assertEquals(11, titles.get(0).docNumber());
		assertEquals("1", titles.get(0).getKey());
		assertEquals("secondo|x", titles.get(1).getTitle());
		assertEquals(22, titles.get(1).docNumber());
		assertEquals("2", titles.get(1).getKey());

		RawData single = new RawData(4 + 5);
		single.writeInt(0, 7);
		single.write(4, "solo\0".getBytes());
		Title title = new Title(single);
		assertEquals("solo", title.getTitle());
		assertEquals(7, title.docNumber());

		// 0x94: [int docNo] x 2, then flag byte + title\0 per item
		RawData hier = new RawData(8 + 7 + 7);
		hier.writeInt(0, 31);
		hier.writeInt(4, 32);
		hier.write(8, "\u0001alpha\0\u0002be<ta\0".getBytes("ISO-8859-1"));
		HierTitle first = new HierTitle(hier, 8, hier.readInt(0));
		HierTitle last = new HierTitle(hier, 1 + hier.indexOf(0, 9), hier.readInt(4));
		assertTrue(first.isFirst() && !first.isLast());
		assertTrue(last.isLast() && !last.isFirst());
		assertEquals("alpha", first.getTitle());
		assertEquals(32, last.docNumber());
		assertEquals("<hier ndoc=\"32\" flags=\"2\" title=\"be&lt;ta\"/>", last.toXML());
	}

	@Test
	public void findResultAndSortedCopy() throws Exception {
		ServerCommand reply = new ServerCommand(null, (byte) 0x46, (byte) 0, (short) -1, null, null);
		reply.db = "3se1a2\0".getBytes();
		reply.NDoc = 4;
		QueryResult qr = new QueryResult(reply, "[doc_annullato]=no", "", 0, -1, 0, null);
		assertEquals("3se1a2", qr.id);
		assertEquals(4, qr.elements);
		assertEquals(-1, qr.lastPos);
		assertTrue(qr.nDocByNumber.isEmpty());
		assertNull(qr.nDbByNumber);

		QueryResult sorted = new QueryResult(qr, "xml(xpart:/doc/@nrecord)", "3so9\0".getBytes(), "ISO-8859-1");
		assertEquals("3so9", sorted.id);
		assertEquals(4, sorted.elements);
		assertEquals("xml(xpart:/doc/@nrecord)", sorted.sort);

		QueryResult empty = new QueryResult();
		assertNull(empty.id);
		assertEquals(0, empty.elements);
		assertTrue(empty.nDocByNumber.isEmpty());
	}
}
