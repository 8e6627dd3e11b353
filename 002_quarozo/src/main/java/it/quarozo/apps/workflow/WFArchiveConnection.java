package it.quarozo.apps.workflow;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.Map;

/**
 * A private connection to an archive, opened by the workflow functions from their transientVars:
 * server, port, ACL archive and user come from the keys "xwHost", "xwPort", "xwAclDb" and "xwUser"
 * that {@link WorkflowManager#getInputs()} puts there, the archive is "xwDb" (the documents
 * archive) unless another one is given. The caller disconnects it when done.
 */
public class WFArchiveConnection {

	private static Log log = LogFactory.getLogger(WFArchiveConnection.class, "workflowLogger");

	private Connessione connessione;

	/**
	 * Connects to the documents archive of the workflow ("xwDb").
	 */
	public WFArchiveConnection(Map transientVars) throws Exception {
		// "xwDb" must hold a String or the cast fails before connecting.
		this(transientVars, (String) transientVars.get("xwDb"));
	}

	/**
	 * Connects to the archive db (e.g. "acl").
	 */
	public WFArchiveConnection(Map transientVars, String db) throws Exception {
		String host = (String) transientVars.get("xwHost");
		// "xwPort" must be an Integer; when it is missing, port.intValue() throws
		// NullPointerException.
		Integer port = (Integer) transientVars.get("xwPort");
		String aclDb = (String) transientVars.get("xwAclDb");
		// Without "xwAclDb" the constructor without the ACL archive is used.
		connessione = aclDb == null ? new Connessione(host, port.intValue()) : new Connessione(host, port.intValue(), aclDb);
		// The user is set before connect(), so the connection opens as that user.
		connessione.setUserName((String) transientVars.get("xwUser"));
		log.debug("WFArchiveConnection(): connecting to db \"" + db + "\"...");
		connessione.connect(db);
	}

	public Connessione getConnection() {
		return connessione;
	}

	public void disconnect() throws SQLException {
		connessione.disconnect();
	}
}
