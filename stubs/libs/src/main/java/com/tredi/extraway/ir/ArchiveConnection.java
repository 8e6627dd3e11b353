/*
 * Stand-in for com.tredi.extraway.ir (proprietary, not available): a connection to one archive,
 * a thin layer over it.quarozo.broker.Broker (acquire plus Connect, as Connessione does).
 */
package com.tredi.extraway.ir;

import it.quarozo.broker.Broker;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The address of an archive and the broker handle held while connected. It is kept in the
 * HttpSession with the search hierarchy, so the Broker (whose pool state is static) is made
 * again after deserialization.
 */
public class ArchiveConnection implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Broker broker;
	private String host;
	private int port;
	private String db;
	private String user;
	private String pwd;
	/** broker handle, -1 when not connected */
	private int connection = -1;

	public ArchiveConnection(String host, int port, String db, String user, String pwd) {
		this.host = host;
		this.port = port;
		this.db = db;
		this.user = user;
		this.pwd = pwd;
	}

	public String getDb() {
		return db;
	}

	public Broker getBroker() {
		if (broker == null)
			broker = new Broker();
		return broker;
	}

	/**
	 * Acquires a broker handle and connects it to the archive; a handle still held is released
	 * first.
	 *
	 * @return the broker handle
	 */
	public int doConnect() throws SQLException {
		disConnect();
		connection = getBroker().acquireConnection(host, port, db, user, pwd, -1);
		try {
			getBroker().Connect(connection, host, port, db, -1, user, pwd, null, null);
		} catch (SQLException e) {
			disConnect();
			throw e;
		}
		return connection;
	}

	/**
	 * Releases the handle taken by doConnect; does nothing when none is held.
	 */
	public void disConnect() throws SQLException {
		if (connection >= 0) {
			int c = connection;
			connection = -1;
			getBroker().releaseConnection(c);
		}
	}
}
