/*
 * Stand-in for com.tredi.extraway.ir (proprietary, not available): the factory of archive
 * connections, a thin layer over it.quarozo.broker.
 */
package com.tredi.extraway.ir;

/**
 * Hands out connections to an archive of the eXtraWay server (used by the search hierarchy).
 */
public class ArchiveManager {
	private static ArchiveManager instance = new ArchiveManager();

	public static ArchiveManager getInstance() {
		return instance;
	}

	/**
	 * A new, not yet connected, connection to archive db of the server at host:port; doConnect
	 * opens it.
	 */
	public ArchiveConnection getArchiveConnection(String host, int port, String db, String user, String pwd) throws Exception {
		return new ArchiveConnection(host, port, db, user, pwd);
	}
}
