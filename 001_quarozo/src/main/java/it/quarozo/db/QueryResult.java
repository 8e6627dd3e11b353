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
			id = new String(db, 0, Text.indexOf(db, (char) 0), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException("QueryResult: " + e.toString(), "Unknown");
		}
		elements = src.elements;
		query = src.query;
		sort = rule;
		mode = src.mode;
		adj = src.adj;
		maxd = src.maxd;
		refineSet = src.refineSet;
	}
}
