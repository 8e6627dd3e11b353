/*
 * Stand-in for com.tredi.extraway.ir.query (proprietary, not available): a server selection of an
 * archive connection.
 */
package com.tredi.extraway.ir.query;

import com.tredi.extraway.ir.ArchiveConnection;

import it.quarozo.db.QueryResult;

import java.io.Serializable;

/**
 * The selection id and size of a query result of the connection, kept in the search hierarchy
 * (so in the HttpSession) and used in queries as "[?SEL]=id".
 */
public class IRQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private int size;

	public IRQueryResult(ArchiveConnection connection, QueryResult qr) {
		this.id = qr.id;
		this.size = qr.elements;
	}

	/**
	 * @return the server's selection id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the number of documents in the selection
	 */
	public int size() {
		return size;
	}
}
