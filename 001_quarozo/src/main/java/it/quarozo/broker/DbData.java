package it.quarozo.broker;

import it.quarozo.db.Db;

/**
 * State of one archive opened on a connection: its header and the handles of its btrees and
 * vocabulary. A handle of -1 (btInvalid, vcbInvalid) means "not open yet".
 */
class DbData {
	Db db;
	/**
	 * Every handle starts as not open; a new DbData holds none.
	 */
	int thsHandle = ServerConnection.btInvalid;
	int idxHandle = ServerConnection.btInvalid;
	int thvHandle = ServerConnection.btInvalid;
	int vcbHandle = ServerConnection.vcbInvalid;

	DbData(Db db) {
		this.db = db;
	}
}
