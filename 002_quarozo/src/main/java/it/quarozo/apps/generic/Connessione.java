package it.quarozo.apps.generic;

import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Connessione ad un database tramite il Broker.
 */
public class Connessione {
	/**
	 * One Broker per instance. Instances built from host and port create their own; the
	 * three-argument constructor with a Broker shares the one it is given.
	 */
	private Broker broker;
	/**
	 * Handle from acquireConnection; -1 means none held, and disconnect() and isConnected() test
	 * against it.
	 */
	private int connection = -1;
	private String db;
	private String host;
	private int port;
	private String pwd;
	private String oldDb;
	private String userName;
	private String userAddr;
	private String user;
	private String aclDb;

	private static String DEFAULT_ACL_DB = "acl";

	public boolean connected = false;

	/**
	 * Counts connect(String) calls to the database already open. Each restoreConnect() uses one up
	 * instead of reconnecting.
	 */
	private int doRestore = 0; // serve ad indicare il numero di restore pendenti per la connessione
	
	private static Log log = LogFactory.getLogger(Connessione.class);

	/**
	 * Constructor for the Connessione object, using the default acl db
	 */
	public Connessione(String host, int port) {
		this(host, port, DEFAULT_ACL_DB);
	}

	/**
	 * Constructor for the Connessione object
	 */
	public Connessione(String host, int port, String aclDb) {
		log.debug("Connessione(String host, int port, String aclDb): host: "+host);
		log.debug("Connessione(String host, int port, String aclDb): port: "+port);
		log.debug("Connessione(String host, int port, String aclDb): aclDb: "+aclDb);
		
		broker = new Broker();
		userName = null;
		user = null;
		userAddr = "";
		pwd = "";
		
		// A loopback host is stored as "localhost", so equivalent loopback names give the same
		// host string. Resolving may do a name lookup; an unresolvable host is kept as given.
		if (host != null && host.length()>0) {
			//normalize host name (set to localhost if it's a loopback address)
			try {
				InetAddress ia=InetAddress.getByName(host);
				this.host=ia.isLoopbackAddress()?"localhost":host;
			} catch (UnknownHostException uhe) {
				log.error("Connessione(String host, int port, String aclDb): got exception examining host \""+host+"\" to check if it's a loopback address:",uhe);
				log.warn("Connessione(String host, int port, String aclDb): loopback ip addresses will not be normalized to 'localhost'");
				this.host=host;
			}
		} else
			this.host=host;
		
		this.port = port;
		db = "";
		this.aclDb = aclDb;
	}

	/**
	 * Constructor for the Connessione object on an already acquired connection
	 */
	public Connessione(Broker broker, int connection, String db) {

		// Only broker, connection and db are set. Host, port, credentials, userAddr and aclDb stay
		// at their defaults.
		this.broker = broker;
		this.connection = connection;
		this.db = db;
	}

	/**
	 * Gets the Broker attribute of the Connessione object
	 *
	 * @return The Broker value
	 */
	public Broker getBroker() {
		return broker;
	}

	/**
	 * Gets the Connection attribute of the Connessione object
	 *
	 * @return The Connection value
	 */
	public int getConnection() {
		return connection;
	}

	/**
	 * Gets the Db attribute of the Connessione object
	 *
	 * @return The Db value
	 */
	public String getDb() {
		return db;
	}

	/**
	 * Gets the Host attribute of the Connessione object
	 *
	 * @return The Host value
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Gets the Port attribute of the Connessione object
	 *
	 * @return The Port value
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the userName attribute of the Connessione object
	 *
	 * @param userName
	 *          The new userName value
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Sets the userAddr attribute of the Connessione object
	 *
	 * @param userAddr
	 *          The new userAddr value
	 */
	public void setUserAddr(String userAddr) {
		this.userAddr = userAddr;
	}

	/**
	 * Gets the DbStruttur attribute of the Connessione object
	 *
	 * @return The DbStruttur value
	 */
	public String getDbStruttur() {
		return aclDb;
	}

	/**
	 * Connette questa connessione al database host, port, db.
	 */
	private boolean connect() throws SQLException {
		// sconnette eventuali connessioni precedenti
		disconnect();

		// Runs after disconnect() so no earlier handle is left held. A negative result leaves
		// connected false and returns without error.
		connection = broker.acquireConnection(host, port, db, user, pwd, -1);
		if (connection >= 0) {
			try {
				connected = broker.Connect(connection, host, port, db, -1, user, pwd, userName, userAddr);
			} catch (SQLException e) {
				// Releases the handle just acquired before rethrowing, so a failed Connect does
				// not keep it.
				disconnect();
				throw e;
			}
		}
		return true;
	}

	/**
	 * Connette questa connessione al database db
	 */
	public boolean connect(String dbName) throws SQLException {
		log.info("Connessione.connect(String): dbName: "+dbName);
		// A null or empty name only disconnects; db and oldDb are left as they were.
		if (dbName == null || dbName.equals("")) {
			log.info("Connessione.connect(String): 'dbName' null or empty --> disconnecting...");
			disconnect();
		} else {
			// Same database compared ignoring case. No reconnect happens, only the pending restore
			// count grows.
			if (connected && dbName.compareToIgnoreCase(db) == 0) {
				doRestore++;
				log.info("Connessione.connect(String): connection already connected to db \"" + dbName + "\" --> doRestore = " + doRestore);
			} else {
				disconnect();
				// The first switch records the target itself as oldDb; later switches record the
				// database being left, if one was set.
				if (oldDb == null)
					oldDb = dbName;
				else if (db != null && db.length() > 0)
					oldDb = db;

				db = dbName;
				// A real switch discards restores still pending for the previous database.
				doRestore = 0;
				log.info("Connessione.connect(String): oldDb=\"" + oldDb + "\" -> db=\"" + db + "\" [doRestore: " + doRestore + "]");
				connect();
			}
		}
		return true;
	}

	/**
	 * Disconnette questa connessione ad eventuali database.
	 */
	public void disconnect() throws SQLException {
		// Safe to call repeatedly; with no handle held it only logs.
		if (connection >= 0) {
			log.info("Connessione.disconnect(): releasing connection '"+connection+"'");
			broker.releaseConnection(connection);
			connected = false;
			connection = -1;
		}
		else {
			log.info("Connessione.disconnect(): connection already disconnected");
		}
	}

	/**
	 * Ritorna nella connessione il database di default della stessa.
	 */
	public void restoreConnect() throws SQLException {
		// Nested connects to the same database undo one level each. Only at zero does it reconnect
		// to oldDb.
		if (doRestore == 0) {
			log.info("Connessione.restoreConnect(): reconnecting to oldDb \"" + oldDb + "\" [doRestore: " + doRestore + "]");
			connect(oldDb);
		} else {
			log.info("Connessione.restoreConnect(): connection's restore not required [doRestore: " + doRestore + "]");
			doRestore--;
		}
	}

	/**
	 * Ritorna se la connessione e' attiva o meno.
	 */
	public boolean isConnected() {
		// Reports whether a handle is held, not the connected flag set by the Broker.
		return connection != -1;
	}

	/**
	 * Ritorna un oggetto Connessione clonato da quello attuale.
	 */
	public Connessione cloneConnessione() throws SQLException {
		log.info("Connessione.cloneConnessione(): cloning connection to " + host + ":" + port + "[userName=" + userName + ", userAddr="
				+ userAddr + ", db=" + db + "]");
		// The copy gets a new Broker and the empty password from the constructor. pwd, oldDb and
		// doRestore are not carried over.
		Connessione newConnessione = new Connessione(host, port, aclDb);
		newConnessione.setUserName(userName);
		newConnessione.setUserAddr(userAddr);
		newConnessione.connect(db);
		return newConnessione;
	}

	public void setAclDb(String aclDb) {
		this.aclDb = aclDb;
	}

	/** Set the default db */
	public void setOldDb(String db) {
		this.oldDb = db;
	}

	/** Get the default db */
	public String getOldDb() {
		return this.oldDb;
	}

	/** Set the password for next connection */
	public void setPwd(String password) {
		this.pwd = password;
	}

	/**
	 * Notifies the user to the broker on the current connection
	 * 
	 * @param userName
	 * @throws SQLException
	 */
	public void notifyUser(String userName) throws SQLException {
		//chiama il notifyUser con "ipAddress" pari a null per generare automaticamente l'ip address
		this.notifyUser(userName, null);
	}

	/**
	* Notifies the user to the broker on the current connection
	* 
	* @param userName
	* @param ipAddress
	* @throws SQLException
	*/
	public void notifyUser(String userName, String ipAddress) throws SQLException {
		// Without a handle the notification is skipped and only logged, with no exception.
		if (connection >= 0) {
			if (ipAddress==null || ipAddress.length()==0) {
				try {
					log.info("Connessione.notifyUser(): getting ip address of localhost...");
					InetAddress addr=InetAddress.getLocalHost();
					ipAddress=addr.getHostAddress();
				} catch (UnknownHostException uhe) {
					log.error("Connessione.notifyUser(): got exception getting ip address of localhost. Error is: "+uhe.getMessage());
					log.warn("Connessione.notifyUser(): using \"127.0.0.1\" for localhost");
					ipAddress="127.0.0.1";
				}
			}
			log.info("Connessione.notifyUser(): notifying user \""+userName+"\" with ip address "+ipAddress+" on connection "+connection);
			broker.notifyUser(connection, userName, ipAddress);
		} else {
			log.info("Connessione.notifyUser(): connection not active. Not able to notify user \""+userName+"\"");
		}
	}

	public String toString() {
		return "connection " + connection + " (connected: " + connected + ") to " + db + "@" + host + ":" + port + " [oldDb: " + oldDb + ", userName: " + userName + ", userAddr: "
				+ userAddr + ", owner: " + user + ", aclDb: " + aclDb + ", doRestore: " + doRestore + "]";
	}
}
