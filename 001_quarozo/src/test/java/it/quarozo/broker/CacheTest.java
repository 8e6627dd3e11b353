/*
 * Checks the broker Cache with hand-built results. A stored query is found only when every search
 * parameter matches, a query touched by getQuery survives eviction, and invalidateTitle removes a
 * stored title.
 */
package it.quarozo.broker;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.RawData;

import org.junit.Test;

/**
 * Matching and limits of the shared cache, and invalidation of a title.
 */
public class CacheTest {

	/**
	 * Builds a QueryResult from a fake reply with no socket. Its db bytes are the id followed by a
	 * NUL, so the id is the key getQuery uses.
	 */
	static QueryResult query(String id, String query, String refineSet) {
		ServerCommand reply = new ServerCommand(null, (byte) 0x46, (byte) 0, (short) -1, null, null);
		reply.db = (id + "\0").getBytes();
		reply.NDoc = 3;
		return new QueryResult(reply, query, "", 0x10, -1, 0, refineSet);
	}

	/**
	 * The title reply is laid out as the document number (an int at offset 0) and then the text,
	 * in a buffer one byte longer than the text.
	 */
	static Title title(int docNumber, String text) throws Exception {
		RawData reply = new RawData(4 + text.length() + 1);
		reply.writeInt(0, docNumber);
		reply.write(4, text.getBytes());
		return new Title(reply);
	}

	@Test
	public void queriesMatchOnAllParametersAndTheLimitDropsTheLeastRecentlyUsed() {
		Cache cache = new Cache(null, 2, 2, 0);
		QueryResult a = query("3se1", "[doc_bozza]=si", null);
		QueryResult b = query("3se2", "[doc_bozza]=si", "3se1");
		cache.storeQuery(a);
		cache.storeQuery(b);
		assertSame(b, cache.findQuery("[doc_bozza]=si", "", 0x10, -1, 0, "3se1"));
		assertSame(a, cache.findQuery("[doc_bozza]=si", "", 0x10, -1, 0, null));
		assertNull(cache.findQuery("[doc_bozza]=si", "", 0, -1, 0, null));
		assertNull(cache.findQuery("[doc_bozza]=no", "", 0x10, -1, 0, null));

		// Touching 3se1 makes 3se2 the least recently used, so storing a third query drops 3se2.
		cache.getQuery("3se1");
		cache.storeQuery(query("3se3", "x", null));
		assertNull(cache.getQuery("3se2"));
		assertSame(a, cache.getQuery("3se1"));
	}

	@Test
	public void aTitleIsInvalidatedByItsDocumentNumber() throws Exception {
		Cache cache = new Cache(null, 0, 32, 0);
		Title t = title(12, "Delibera|2007");
		cache.storeTitle(t);
		assertSame(t, cache.findTitle(12));
		cache.invalidateTitle(12);
		assertNull(cache.findTitle(12));
	}
}
