package it.quarozo.broker;

import it.quarozo.db.Db;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the query results, documents and titles of one database (host@port@db). It is shared
 * by all the pooled connections to that database, so every method is synchronized. Each part
 * keeps at most its limit of entries, dropping the least recently used one; a limit of 0 keeps
 * nothing.
 */
class Cache {
	Db db;
	private final Map<String, QueryResult> queries;
	private final Map<Integer, Title> titles;
	private final Map<Integer, Doc> docs;

	Cache(Db db, int maxQuery, int maxTitle, int maxDoc) {
		this.db = db;
		queries = lruMap(maxQuery);
		titles = lruMap(maxTitle);
		docs = lruMap(maxDoc);
	}

	private static <K, V> Map<K, V> lruMap(final int max) {
		// With access order true, get and put mark an entry as recently used. After each put the
		// eldest, least recently used, entry is dropped once size exceeds max. A max of 0 drops
		// every entry right after it is put.
		return new LinkedHashMap<K, V>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > max;
			}
		};
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The result of an earlier find with exactly the same parameters, or null.
	 */
	synchronized QueryResult findQuery(String query, String sort, int mode, int adj, int maxd, String refineSet) {
		// Linear scan; the first match wins.
		for (Iterator<QueryResult> it = queries.values().iterator(); it.hasNext();) {
			QueryResult qr = it.next();
			if (same(qr.query, query) && same(qr.sort, sort) && qr.mode == mode && qr.adj == adj && qr.maxd == maxd
					&& same(qr.refineSet, refineSet)) {
				// In an access-ordered map this get changes the map, so the loop must end here;
				// iterating on would throw ConcurrentModificationException.
				queries.get(qr.id); // marks it as recently used
				return qr;
			}
		}
		return null;
	}

	synchronized QueryResult getQuery(String selId) {
		return selId == null ? null : queries.get(selId);
	}

	synchronized void storeQuery(QueryResult qr) {
		// A result with no selection id is not cached.
		if (qr.id != null)
			queries.put(qr.id, qr);
	}

	synchronized void invalidateQuery(QueryResult qr) {
		if (qr != null && qr.id != null)
			queries.remove(qr.id);
	}

	synchronized void invalidateQuery() {
		queries.clear();
	}

	/**
	 * The cached document numDoc, if it was read with the same mode and rules (ext).
	 */
	synchronized Doc findDoc(int numDoc, int mode, String ext) {
		Doc doc = docs.get(numDoc);
		if (doc == null)
			return null;
		String key = doc.getKey();
		// Three key forms are accepted. Concatenation writes a null ext as "null", e.g.
		// "12:0:null"; the bare number, e.g. "12", matches only mode 0 with no rules.
		if (key.equals(Doc.buildKey(numDoc, mode, ext)) || key.equals(numDoc + ":" + mode + ":" + ext)
				|| (mode == 0 && ext == null && key.equals("" + numDoc)))
			return doc;
		return null;
	}

	synchronized void storeDoc(Doc doc) {
		// Keyed by number only, so a document read with another mode or rules replaces the earlier
		// one.
		docs.put(doc.numDoc, doc);
	}

	synchronized void invalidateDoc(int numDoc) {
		docs.remove(numDoc);
	}

	synchronized Title findTitle(int numDoc) {
		return titles.get(numDoc);
	}

	synchronized void storeTitle(Title title) {
		titles.put(title.docNumber(), title);
	}

	synchronized void invalidateTitle(int numDoc) {
		titles.remove(numDoc);
	}
}
