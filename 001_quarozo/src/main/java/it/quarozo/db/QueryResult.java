package it.quarozo.db;

import it.quarozo.broker.ServerCommand;
import it.quarozo.util.Text;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Handle of a selection kept on the server (the result of a find). id is the server selection
 * id, null until a selection exists; elements is the number of documents in it. The creation
 * parameters are kept because the broker cache matches finds on them.
 * <p>
 * The same reply (new current selection in the name, its count in NDoc) comes from:
 * <ul>
 * <li>findHier (0x74) with "*n*m" (the documents n to m) or a selection id, and a rule: 1 each
 * document and its descendants, depth first; 2 its sons; 5 the document and its ancestors, from
 * the document up to the root. The hierarchy is the set of document relations (docRelInsert,
 * parent to child, any relation number).</li>
 * <li>findSons (0x77): the sons of the document.</li>
 * <li>findProj (0x71) with the rule "/from/path=/to/path query": the documents whose value at the
 * second path equals a value at the first path of a document that the query finds.</li>
 * </ul>
 * A find with mode bit 0x08 also gets its QKeys in the reply data: for each word (or " whole
 * value") of each [alias]=value term of the query, the alias' key number, the word, ':' and the
 * number of documents [alias]=word finds; without the bit the data is empty.
 */
public class QueryResult {
	public String id = null;
	public int elements = 0;
	/**
	 * Last position resolved, -1 before any.
	 */
	public int lastPos = -1;
	/**
	 * Position (Integer) to document number (Integer).
	 */
	public Hashtable nDocByNumber = new Hashtable(16);
	/**
	 * Position (Integer) to archive name (StringBuffer) for selections spanning archives, created
	 * on first use.
	 */
	public Hashtable nDbByNumber = null;

	public String query = null;
	public String sort = null;
	public int mode = 0;
	public int adj = 0;
	public int maxd = 0;
	public String refineSet = null;

	public QueryResult() {
	}

	/**
	 * Result of a find: the reply's name field holds the NUL-terminated selection id, NDoc the
	 * number of documents found.
	 */
	public QueryResult(ServerCommand cmd, String query, String sort, int mode, int adj, int maxd, String refineSet) {
		// copyHeader leaves a NUL after the name, so the search finds the end. The id is decoded
		// with the platform default charset.
		id = new String(cmd.db, 0, Text.indexOf(cmd.db, (char) 0));
		elements = cmd.NDoc;
		this.query = query;
		this.sort = sort;
		this.mode = mode;
		this.adj = adj;
		this.maxd = maxd;
		this.refineSet = refineSet;
	}

	/**
	 * Sorted copy of src: the new selection id is the NUL-terminated name db, rule the new sort.
	 */
	public QueryResult(QueryResult src, String rule, byte[] db, String encoding) throws SQLException {
		try {
			// db must hold a 0; a name taken from a reply has one after it.
			id = new String(db, 0, Text.indexOf(db, (char) 0), encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding is reported as SQLException with SQLState "Unknown".
			throw new SQLException("QueryResult: " + e.toString(), "Unknown");
		}
		// lastPos and the position maps are not copied: the sort changes which document is at each
		// position, so they start empty.
		elements = src.elements;
		query = src.query;
		sort = rule;
		mode = src.mode;
		adj = src.adj;
		maxd = src.maxd;
		refineSet = src.refineSet;
	}
}
