/*
 * Shares a fixed pool of ServerConnection slots among callers and hands out integer handles that
 * index the static conn array, which is split into one contiguous range per configured host. Pool
 * size, default endpoint, credentials and cache sizes come from a properties file read when the
 * class loads. Callers take a handle with acquireConnection, bind it with Connect, call the
 * delegating methods (most first run checkConnId), and give it back with releaseConnection. The
 * hand-off between waiting and releasing threads uses Snl objects with wait/notify under the conn
 * monitor. A Cache per host@port@db serves query, document and title reads and is invalidated on
 * writes. Document counts are copied to every connection on the same host and port, and for busy
 * connections the copy is deferred to their release.
 */
package it.quarozo.broker;

import it.quarozo.db.BtKey;
import it.quarozo.db.Db;
import it.quarozo.db.DbKey;
import it.quarozo.db.Doc;
import it.quarozo.db.HierPath;
import it.quarozo.db.KeyPath;
import it.quarozo.db.KeyPathList;
import it.quarozo.db.QueryResult;
import it.quarozo.db.ThsKey;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;
import it.quarozo.util.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All pool state is static, so every Broker instance works on the same connections, queues, caches
 * and observers; an instance contributes only its methods and acts as the outer object for the
 * worker thread classes.
 */
public class Broker
{
	protected static Log		log				= LogFactory.getLogger(Class.class);
	// fixed exception numbers
	private static final int Broker_BASEERROR				 = 500;
	/**
	 * Each code goes into the vendor code of the SQLException it tags, counting up from 500, so
	 * callers can tell pool failures apart with getErrorCode().
	 */
	private static final int Broker_BADCONNID				 = Broker_BASEERROR;
	private static final int Broker_CANTFINDCONNECTION		 = Broker_BASEERROR + 1;
	private static final int Broker_CANTGETCONNECTION		 = Broker_BASEERROR + 2;
	private static final int Broker_DEADLOCK1				 = Broker_BASEERROR + 3;
	private static final int Broker_DEADLOCK2				 = Broker_BASEERROR + 4;
	private static final int Broker_INTERRUPTEDEXCEPTION	 = Broker_BASEERROR + 5;
	private static final int Broker_BADCONNECTIONLOCKCOUNT	 = Broker_BASEERROR + 6;
	private static final int Broker_BADTABLEINDEX			 = Broker_BASEERROR + 7;
	private static final int Broker_HIERSTATUSPASRSEERROR	 = Broker_BASEERROR + 8;
	private static final int Broker_READERNOTCLOSED			 = Broker_BASEERROR + 9;
	private static final int Broker_NOCONFDATA				 = Broker_BASEERROR + 10;
	private static final int Broker_NODTDDATA				 = Broker_BASEERROR + 11;

	/**
	 * When 0, Connect drops the user name and address it forwards, and notifyUser does nothing.
	 */
	private static int		 needUser			   = 1;
	/**
	 * maxQuery, maxTitle and maxDoc are handed to each new Cache as its sizes, and a value of 0 or
	 * less also sets the option bit that turns that cache off in defaultConnectionOptions.
	 */
	private static int		 maxQuery			   = 32;
	private static int		 maxTitle			   = 32;
	private static int		 maxDoc				   = 0;
	private static boolean	 logStream			   = false;
	private static boolean	 logCommand			   = false;
	private static boolean	 cacheNumDoc		   = false;
	/**
	 * Seconds acquireConnection waits for a hand-off before giving up; 60 becomes a wait of 60000
	 * ms.
	 */
	private static int		 conTimeout			   = 60;

	/**
	 * Default endpoint and credentials. A request that carries exactly defaultUser and password is
	 * treated as asking for default credentials and gets the target host's own
	 * userName.<host>/password.<host> instead.
	 */
	private static int		 port				   = -1;
	private static String	 host				   = null;
	private static String	 password			   = null;
	private static String	 defaultUser		   = null;

	/**
	 * Maps "host@port@db" to the Cache that is shared by every connection to that database;
	 * entries are created lazily by Connect and are never removed here.
	 */
	private static Hashtable dbCache;
	/**
	 * Global FIFO of Snl waiters that asked for any connection; waiters for one specific
	 * connection queue on that connection's own requestQ instead.
	 */
	private static Vector	 requestQ;
	/**
	 * Position i holds the observer whose id is i+1; ids are positions, so removing one shifts
	 * every later entry down by one.
	 */
	public static Vector<ServerObserver> observers;
	public final static String versionString	   = "1.9.2";
	protected final static String className		   = "it.quarozo.broker";
	protected final static String propertyFilename = className + ".properties";
	protected final static String notifyUserPropertyName = "notifyUser";
	protected final static String notifyUserPropertyDefaultValue = "1";
	protected final static String maxConnPropertyName = "maxConn";
	protected final static String maxConnPropertyDefaultValue = "1";
	protected final static String maxQueryPropertyName = "maxQuery";
	protected final static String maxQueryPropertyDefaultValue = "32";
	protected final static String maxTitlePropertyName = "maxTitle";
	protected final static String maxTitlePropertyDefaultValue = "32";
	protected final static String maxDocPropertyName = "maxDoc";
	protected final static String maxDocPropertyDefaultValue	= "0";
	protected final static String numDocPropertyName = "cacheNumDoc";
	protected final static String numDocPropertyDefaultValue = "0";
	protected final static String logStreamPropertyName = "logStream";
	protected final static String logStreamPropertyDefaultValue = "0";
	protected final static String logCommandPropertyName = "logCommand";
	protected final static String logCommandPropertyDefaultValue = "0";
	/**
	 * The whole text, spaces and parentheses included, is the property key; in a properties file
	 * the spaces must be escaped to set it, which Properties.store does when it writes the
	 * defaults out.
	 */
	protected final static String conTimeoutPropertyName = "conTimeout (# of seconds before acquireConnection() gives up)";
	protected final static String conTimeoutPropertyDefaultValue = "60";
	protected final static String portPropertyName = "port";
	protected final static String portPropertyDefaultValue = Integer.toString(ServerConnection.defaultServerPort);
	protected final static String hostPropertyName = "host";
	protected final static String hostPropertyDefaultValue = "localhost";
	protected final static String userNamePropertyName = "userName";
	protected final static String userNamePropertyDefaultValue = "Lettore";
	protected final static String passwordPropertyName = "password";
	protected final static String passwordPropertyDefaultValue = "";
	/**
	 * Starts with every default, is then overlaid by the file, and is read again later for keys
	 * built at run time: maxConn.<host>, userName.<host>, password.<host>, host.<db> and
	 * port.<db>.
	 */
	static Properties               defaultProps = new Properties();
	/**
	 * Connection cap for the default host, which also serves as the fallback cap for hosts that
	 * lack their own maxConn.<host>.
	 */
	private static int									maxConn = 1;
	/**
	 * Per-host arrays indexed by the host index: totalAvailable counts opened slots that are
	 * unlocked, totalConnection counts opened slots, maxConnection is the cap, and connIndex is
	 * the first slot. Host h owns conn[connIndex[h]] up to conn[connIndex[h]+maxConnection[h]-1],
	 * and those slots are filled from the front.
	 */
	private static int [] totalAvailable;
	private static int [] totalConnection;
	private static int [] maxConnection;
	private static int [] connIndex;
	private static String[] hostUser;
	private static String[] hostPassword;
	private static ServerConnection [] conn;
	/**
	 * Host name to host index. The default host always gets 0, and getHostIndex also sends
	 * undeclared hosts to 0.
	 */
	private static Hashtable host2Index = new Hashtable();

	static {
		ContextListenerHelper.brokerInitialized = true ;
		// The defaults are assigned before the try, so every field holds a usable value even if
		// reading or parsing the properties fails partway.
		defaultUser = userNamePropertyDefaultValue;
		host = hostPropertyDefaultValue;
		password = passwordPropertyDefaultValue;
		needUser = Integer.parseInt(notifyUserPropertyDefaultValue);
		maxConn = Integer.parseInt(maxConnPropertyDefaultValue);
		maxQuery = Integer.parseInt(maxQueryPropertyDefaultValue);
		maxTitle = Integer.parseInt(maxTitlePropertyDefaultValue);
		maxDoc = Integer.parseInt(maxDocPropertyDefaultValue);
		cacheNumDoc = Integer.parseInt(numDocPropertyDefaultValue) != 0;
		logCommand = Integer.parseInt(logCommandPropertyDefaultValue) != 0;
		logStream = Integer.parseInt(logStreamPropertyDefaultValue) != 0;
		conTimeout = Integer.parseInt(conTimeoutPropertyDefaultValue);
		port = Integer.parseInt(portPropertyDefaultValue);
		host = hostPropertyDefaultValue;
		password = passwordPropertyDefaultValue;
		try
		{
			// Seeding defaultProps means a file written out below lists every key, and that keys
			// missing from a loaded file still resolve.
			defaultProps.put(notifyUserPropertyName        , notifyUserPropertyDefaultValue        );
			defaultProps.put(maxConnPropertyName           , maxConnPropertyDefaultValue           );
			defaultProps.put(maxQueryPropertyName          , maxQueryPropertyDefaultValue          );
			defaultProps.put(maxTitlePropertyName          , maxTitlePropertyDefaultValue          );
			defaultProps.put(maxDocPropertyName            , maxDocPropertyDefaultValue            );
			defaultProps.put(numDocPropertyName            , numDocPropertyDefaultValue            );
			defaultProps.put(logStreamPropertyName         , logStreamPropertyDefaultValue         );
			defaultProps.put(logCommandPropertyName        , logCommandPropertyDefaultValue        );
			defaultProps.put(conTimeoutPropertyName        , conTimeoutPropertyDefaultValue        );
			defaultProps.put(portPropertyName              , portPropertyDefaultValue              );
			defaultProps.put(hostPropertyName              , hostPropertyDefaultValue              );
			defaultProps.put(passwordPropertyName          , passwordPropertyDefaultValue          );
			defaultProps.put(userNamePropertyName          , userNamePropertyDefaultValue          );
			InputStream is = null;
			try
			{
				is = new InfoProperties().readProperties(propertyFilename);
			}
			catch(Throwable t)
			{
				log.error(className + " " + t.toString(), t);
			}
			finally
			{
				if(is != null)
				{
					defaultProps.load(is);
					is.close();
				} else {
					// fall back to the file in the working directory, writing the defaults if it can't be read
					FileInputStream in = null;
					// If the file is missing, the constructor throws and the finally writes the
					// defaults to a new file. The exception then reaches the outer catch, so the
					// parsing step at the end of the try is skipped and the fields keep the values
					// assigned above.
					try
					{
						in = new FileInputStream(propertyFilename);
					}
					finally
					{
						if(in != null)
						{
							defaultProps.load(in);
							in.close();
						} else {
							FileOutputStream out = null;
							try
							{
								out = new FileOutputStream(propertyFilename);
							}
							catch(Throwable t)
							{
								log.error(className + " " + t.toString(), t);
							}
							finally
							{
								if(out != null)
								{
									// The header line carries the class name and version string;
									// store adds the date itself.
									defaultProps.store(out, "### " + className + " " + versionString + " ####");
									out.close();
								}
							}
						}
					}
				}
			}
			// Values are trimmed before parseInt. A non-numeric value throws, the outer catch logs
			// it, and this field and every later one keep their defaults.
			needUser = Integer.parseInt(defaultProps.getProperty(notifyUserPropertyName                     , notifyUserPropertyDefaultValue                  ).trim());
			maxConn = Integer.parseInt(defaultProps.getProperty(maxConnPropertyName                       , maxConnPropertyDefaultValue                     ).trim());
			maxQuery = Integer.parseInt(defaultProps.getProperty(maxQueryPropertyName                     , maxQueryPropertyDefaultValue                    ).trim());
			maxTitle = Integer.parseInt(defaultProps.getProperty(maxTitlePropertyName                     , maxTitlePropertyDefaultValue                    ).trim());
			maxDoc = Integer.parseInt(defaultProps.getProperty(maxDocPropertyName                         , maxDocPropertyDefaultValue                      ).trim());
			cacheNumDoc = Integer.parseInt(defaultProps.getProperty(numDocPropertyName                    , numDocPropertyDefaultValue                      ).trim()) != 0;
			logCommand = Integer.parseInt(defaultProps.getProperty(logCommandPropertyName                 , logCommandPropertyDefaultValue                  ).trim()) != 0;
			logStream = Integer.parseInt(defaultProps.getProperty(logStreamPropertyName                   , logStreamPropertyDefaultValue                   ).trim()) != 0;
			conTimeout = Integer.parseInt(defaultProps.getProperty(conTimeoutPropertyName                 , conTimeoutPropertyDefaultValue                  ).trim());
			port = Integer.parseInt(defaultProps.getProperty(portPropertyName                             , portPropertyDefaultValue                        ).trim());
			// Host, user and password are kept untrimmed, so surrounding spaces in the file become
			// part of the value.
			host = defaultProps.getProperty(hostPropertyName                                              , hostPropertyDefaultValue                        );
			defaultUser = defaultProps.getProperty(userNamePropertyName                                   , userNamePropertyDefaultValue                    );
			password = defaultProps.getProperty(passwordPropertyName                                      , passwordPropertyDefaultValue                    );
		}
		catch(Throwable t)
		{ 
			log.error(className + " " + t.toString(), t); 
		}
		// Runs whether or not the properties were read, so the pool arrays always exist before any
		// public method is used.
		initializeConnections();
		requestQ = new Vector();
		observers = new Vector<ServerObserver>();
		dbCache = new Hashtable(8);
		log.info(className + " " + versionString + " initializing with default port " + port);
		log.info(className + " " + versionString + " initializing with default host " + host);
	}

	/**
	 * Works out how many hosts there are and lays out their slot ranges. Example: maxConn=2 plus
	 * maxConn.srv2=3 gives two hosts and conn.length 5; the default host takes 2 slots and srv2
	 * takes 3. Which host comes first in the array depends on Hashtable order.
	 */
	static void initializeConnections()
	{
		int connSize = maxConn ;
		int declaredHosts = 0 ;
		// The default host is registered first, so it always gets index 0.
		host2Index.put(host,new Integer(declaredHosts++));
		for(Enumeration e = defaultProps.propertyNames() ; e.hasMoreElements() ; )
		{
			String key = (String) e.nextElement() ;
			// Each key of the form maxConn.<name> declares another host. Its value is added to the
			// array size, and the host is registered only if the value parses; otherwise it is
			// logged and skipped.
			if(key.startsWith(maxConnPropertyName + "."))
			{
				try
				{
					int val = Integer.parseInt(defaultProps.getProperty(key));
					host2Index.put(key.substring(maxConnPropertyName.length() + 1),new Integer(declaredHosts++));
					connSize = connSize + val ;
				}
				catch(Throwable t)
				{
					log.error("unable to read property " + key, t);
				}
			}
		}
		hostUser = new String[declaredHosts] ;
		hostPassword = new String[declaredHosts] ;
		totalAvailable = new int [declaredHosts];
		totalConnection = new int [declaredHosts];
		maxConnection = new int [declaredHosts];
		connIndex = new int [declaredHosts];
		conn = new ServerConnection[connSize];
		int startIndex = 0 ;
		// Start offsets follow Hashtable enumeration order, which is unspecified. The ranges are
		// still contiguous and never overlap, because startIndex moves forward by each host's cap.
		for(Enumeration e = host2Index.keys() ; e.hasMoreElements() ; )
		{
			String key = (String) e.nextElement() ;	
			int hostIndex = getHostIndex(key) ;
			connIndex[hostIndex] = startIndex ;
			// Looks up maxConn.<host> and falls back to the global maxConn, so the default host
			// can also be given its own cap.
			maxConnection[hostIndex] = Integer.parseInt(defaultProps.getProperty(maxConnPropertyName + "." + key ,"" + maxConn));
			// Per-host credentials fall back to the global ones.
			hostUser[hostIndex] = defaultProps.getProperty(userNamePropertyName + "." + key, defaultUser) ;
			hostPassword[hostIndex] = defaultProps.getProperty(passwordPropertyName + "." + key, password) ;
			log.info(className + " " + versionString + " initializing host " + key + " with " + maxConnection[hostIndex] + " connection (starting index: " + startIndex + ")");  
			startIndex += maxConnection[hostIndex] ;
			totalAvailable[hostIndex] = 0;
			totalConnection[hostIndex] = 0 ;
		}
	}
	
	/**
	 * A host that is not declared maps to index 0 and therefore shares the default host's slots
	 * and caps.
	 */
	private static int getHostIndex(String host)
	{
		Integer result = (Integer) host2Index.get(host) ;
		if(result == null) return 0 ;
		return result.intValue() ;
	}

	/**
	 * Reports only opened slots, host by host, reading under the same conn monitor that guards
	 * every change to the pool.
	 */
	public ArrayList getConnectionInfo()
	{
		ArrayList result = new ArrayList();
		for(Enumeration e = host2Index.keys() ; e.hasMoreElements() ; )
		{
			String host = (String) e.nextElement() ;	
			int hostIndex = getHostIndex(host) ;
			synchronized (conn)
			{
				for(int index = connIndex[hostIndex] ; index < (connIndex[hostIndex]+totalConnection[hostIndex]) ; index++)
				{
					result.add(new ConnectionInfo(conn[index]));
				}
			}	
		}
		return (result) ;
	}
	
	public static int getMaxConnection()
	{
		return maxConn ;
	}
	
	public static int getMaxConnection(String host)
	{
		return maxConnection[getHostIndex(host)] ;
	}

	private String dbKeyByHostPortAndName(int connId,String dbName)
	{
		return new String(conn[connId].connHost + "@" + conn[connId].connPort + "@" + dbName);
	}

	private Cache getCache(int connId,String dbName)
	{
		return (Cache) dbCache.get(dbKeyByHostPortAndName(connId,dbName));
	}

	/**
	 * Rejects a handle that is out of range or never opened, with code 500. It also throws code
	 * 509 while a reader that was returned earlier on this connection is still open, and clears
	 * the reference once that reader has closed. It does not check that the caller holds the lock.
	 */
	private void checkConnId(int connId) throws SQLException
	{
		log.debug("Broker.checkConnId(): verifying connection handle");
		if (connId < 0 || connId >= conn.length || conn[connId] == null) { throw new SQLException("Bad Connection Handle (" + connId + ")", "Unknown", Broker_BADCONNID); }
		if (conn[connId].serverReader != null) {
			log.debug("Broker.checkConnId(): verifying if last reader is closed");
			if (!conn[connId].serverReader.isClosed()) {
				throw new SQLException("Reader not closed", "Unknown", Broker_READERNOTCLOSED);
			} else {
				conn[connId].serverReader = null;
			}			
		}
		log.debug("Broker.checkConnId(): connection " + connId + " is valid");
	}

	public ServerConnection getServerConnection(int connId) throws SQLException
	{
		checkConnId(connId);
		return conn[connId];
	}

	public String getInfo(int connId) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getInfo();
	}

	public Db getDb(int connId, String dbName) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getDb(dbName);
	}

	Vector connectionInfo()
	{
		Vector result = new Vector();
		synchronized(conn)
		{
			for (int index = 0; index < conn.length; index++)
			{
				if(conn[index] == null) continue ;
				result.add(new ConnectionInfo(conn[index]));
			}
		}
		return(result) ;
	}

	/**
	 * Scans only the opened, unlocked slots of one host. A slot on the requested endpoint that
	 * already has sDb open is returned at once. Otherwise the last idle slot on that endpoint
	 * wins, then -1 if the host may still open a new slot, and last of all an idle slot bound to
	 * another endpoint, which will have to reconnect.
	 */
	private int findConnection(int hostIndex,String sHost, int iPort, String sDb, String sUsr, String sPwd)
	{
		// priorita' 1: hanno il database gia` aperto
		// priorita' 2: possono aprire questa sessione ma non possono aprire il database
		// priorita' 3: non possono aprire questa sessione
		int availableindex			 = -1;
		int availablehostindex		 = -1;
		for (int index = connIndex[hostIndex]; index < (connIndex[hostIndex]+totalConnection[hostIndex]); index++)
		{
			if(conn[index].lockCount != 0) continue ;
			// Port -1 marks a slot that has never been connected, and it counts as matching the
			// requested endpoint.
			if (conn[index].getPort() != -1 && (iPort != conn[index].getPort() || sHost.compareTo(conn[index].getHost()) != 0))
			{
				availableindex = index;	// priorita' 3
			} else {
				if (sDb != null && conn[index].dbByName.containsKey(sDb)) return (index);
				availablehostindex = index;	// priorita' 2
				availableindex = index;			 // priorita' 3
			}
		}
		if (availablehostindex != -1) return (availablehostindex);
		// Returning -1 here tells acquireConnection to open a fresh slot rather than take over one
		// bound to another endpoint.
		if (totalConnection[hostIndex] < maxConnection[hostIndex]) return (-1);	// priorita' 0: qualsiasi ma ancora da aprire
		if (availableindex != -1) return (availableindex);
		return (-1);
	}

	/**
	 * Uses the default host, port and user, and asks for no particular connection.
	 */
	public int acquireConnection(String sDb) throws SQLException
	{
		return acquireConnection(null, -1, sDb, null, null, -1);
	}

	/**
	 * Returns a slot index that is locked for the calling thread. It first resolves host, port and
	 * credentials, applying the host.<db>/port.<db> redirect. It then re-grants the requested
	 * connId, takes an idle slot, or opens a new slot, in that order. Failing all three it queues
	 * an Snl and waits. The thread name is recorded so a second acquire by the same owner can be
	 * detected.
	 */
	public int acquireConnection(String							 sHost,
							 		   int								 iPort,
							 String							 sDb,
							 		   String								 sUsr,
							 		   String								 sPwd,
							 int	connId) throws SQLException
	{	
		// Each call waits on its own Snl, locked before conn. releaseConnection locks conn and
		// then the Snl it notifies, but an Snl only enters a queue while its owner holds conn. The
		// owner keeps the Snl lock until wait releases it, so a notify cannot arrive before the
		// wait starts, and the lock order cannot deadlock.
		Snl snl = null;
		int retval = -1;
		log.debug("Broker.acquireConnection(): method start");
		log.debug("Broker.acquireConnection(): sHost: " + sHost);
		log.debug("Broker.acquireConnection(): iPort: " + iPort);
		log.debug("Broker.acquireConnection(): sDb: " + sDb);
		log.debug("Broker.acquireConnection(): sUsr: " + sUsr);
		log.debug("Broker.acquireConnection(): connId: " + connId);
		snl = new Snl();
		if (sUsr == null || sUsr.length() == 0)
		{
			sUsr = defaultUser;
			sPwd = password;
		}
		// With no host, both host and port become the defaults. A host given without a port keeps
		// the host and takes the default port.
		if (sHost == null || sHost.length() == 0)
		{
			sHost = Broker.host;
			iPort = Broker.port;
		} else {
			if (iPort == -1) iPort = Broker.port;
		}
		// Only requests aimed at the default endpoint are redirected. Example: host.archA=srv2
		// with no port.archA sends archA to srv2 on the same port. A non-numeric port.archA throws
		// NumberFormatException.
		if (sDb != null && sDb.length() > 0 && sHost.equals(host) && iPort == port)
		{
			String dbHost = defaultProps.getProperty("host."+sDb,sHost);
			int dbPort = Integer.parseInt(defaultProps.getProperty("port."+sDb,""+iPort));
			if(!dbHost.equals(sHost) || dbPort != iPort)
			{
				log.trace("Broker.acquireConnection(): redirecting db " + sDb + " to " + dbHost + ":" + dbPort);
				sHost = dbHost;
				iPort = dbPort;
			}		
		}
		int hostIndex = getHostIndex(sHost); 
		// Only requests carrying exactly the global default credentials switch to the target
		// host's own credentials; explicit credentials are kept.
		if(sUsr.equals(defaultUser) && sPwd.equals(password))
		{
			sUsr = hostUser[hostIndex] ;
			sPwd = hostPassword[hostIndex] ;
		}
		int	 returnIndex		= -1;
		int	 connectionIndex	= -1;
		String threadName		= Thread.currentThread().getName() ;
		synchronized (snl)
		{
			synchronized (conn)
			{
				// connId falls in this host's opened range only when the caller asks for a
				// specific connection back; the one-argument overload passes -1, which never
				// matches.
				if (connId >= connIndex[hostIndex] && connId < (connIndex[hostIndex]+totalConnection[hostIndex]))
				{
					// voleva riacquisire la connessione che gia' possiede
					if (conn[connId].lockCount == 0)
					{
						// nessuno ha intanto acquisito la connessione
						conn[connId].lockCount = 1;
						totalAvailable[hostIndex]--;
						conn[connId].threadName = threadName;
						conn[connId].ownerCommands = 0;
						log.info("Broker.acquireConnection(): " + Text.timeStamp(connId) + " acquired (" + threadName + ")");
						return (connId);
					} else {
						if (conn[connId].threadName.compareTo(threadName) == 0)
						{
							throw new SQLException("The same thread is attempting to own twice this connection.", "Unknown", Broker_DEADLOCK1);
						} 
					}
					// A waiter for one specific connection goes on that connection's queue, which
					// releaseConnection serves before the global queue.
					conn[connId].requestQ.addElement(snl);
				} else {
					// non voleva riacquisire la connessione che gia' possiede
					if (requestQ.size() == 0)
					{
						// nessuno in coda per ottenere una connessione se cercassi una connessione libera so di avere il diritto di ottenerla
						if (totalAvailable[hostIndex] > 0)
						{
							returnIndex = findConnection(hostIndex,sHost, iPort, sDb, sUsr, sPwd);
							if (returnIndex >= 0)
							{
								conn[returnIndex].lockCount = 1;
								totalAvailable[hostIndex]--;
								conn[returnIndex].threadName = threadName;
								conn[returnIndex].ownerCommands = 0;
								log.info("Broker.acquireConnection(): " + Text.timeStamp(returnIndex) + " acquired (" + threadName + ")");
								return (returnIndex);
							} else if (totalConnection == maxConnection) { throw new SQLException("Can't find Connection", "Unknown", Broker_CANTFINDCONNECTION); }
						}
						// Opens the next unused slot in the host's range. Example: connIndex 3,
						// totalConnection 1, cap 3 gives slot 4, the method returns 4, and
						// totalConnection becomes 2. totalAvailable is not touched because the new
						// slot starts locked, and the caller still has to Connect it.
						if (totalConnection[hostIndex] < maxConnection[hostIndex])
						{
							connectionIndex = connIndex[hostIndex] + totalConnection[hostIndex] ;
							conn[connectionIndex] = new ServerConnection();
							conn[connectionIndex].lockCount = 1;
							conn[connectionIndex].threadName = threadName;
							conn[connectionIndex].ownerCommands = 0;
							conn[connectionIndex].hostIndex = hostIndex ;
							log.info("Broker.acquireConnection(): " + Text.timeStamp(connectionIndex) + " acquired (" + threadName + ")");
							return (connIndex[hostIndex] + totalConnection[hostIndex]++);
						}
					}
					int index;
					// Advances while each opened slot of this host records the calling thread as
					// its owner. If it reaches the end, this thread alone would have to release a
					// slot to end its own wait, so it fails at once with code 504 instead of
					// waiting.
					for (index = connIndex[hostIndex]; index < (connIndex[hostIndex]+totalConnection[hostIndex]) && conn[index].threadName.compareTo(threadName) == 0; index++)
					{
					}
					if (index == (connIndex[hostIndex]+totalConnection[hostIndex]))
						throw new SQLException("This thread already owns all available connections (" + threadName + ").", "Unknown", Broker_DEADLOCK2);
					requestQ.addElement(snl);
				}
			}

			try
			{
				// Waits at most conTimeout seconds. A hand-off from releaseConnection sets
				// snl.result before notify, and the lock on snl makes that write visible here.
				snl.wait(1000 * conTimeout);
			}
			catch (InterruptedException e)
			{
				throw new SQLException("Exception waiting for available connection: " + e.getMessage(), "Unknown", Broker_INTERRUPTEDEXCEPTION);
			}
		}
			// After a timeout the Snl is taken out of the same queue it was put on, under conn, so
			// a later release cannot hand a slot to a caller that has already given up.
			if (connId >= connIndex[hostIndex] && connId < (connIndex[hostIndex]+totalConnection[hostIndex]))
			{
				synchronized (conn)
				{
					if (snl.result == -1)
						conn[connId].requestQ.removeElement(snl);
				}
			} else {
				synchronized (conn)
				{
					if (snl.result == -1)
						requestQ.removeElement(snl);
				}
			}
			retval = snl.result;
		// A result of -1 means no slot was handed over within the timeout, which is reported as
		// code 502.
		if (retval == -1)
		{
			throw new SQLException("Can't get Connection", "Unknown", Broker_CANTGETCONNECTION);
		}
		log.info("Broker.acquireConnection(): " + Text.timeStamp(retval) + " acquired (" + threadName + ")");
		log.debug("Broker.acquireConnection(): method end");
		return (retval);
	}

	/**
	 * Adds one nested lock and takes the slot out of the available count on the first lock. There
	 * is no owner check, and each call must be matched by one releaseConnection.
	 */
	public void lockConnection(int connId)
	{
		synchronized (conn)
		{
			if ((++conn[connId].lockCount) == 1) { totalAvailable[conn[connId].hostIndex]--; }
		}
	}

	/**
	 * Only the release that drops the last lock frees the slot. Earlier releases just decrement
	 * the count, and lockCount 0 or below is rejected with code 506.
	 */
	public void releaseConnection(int connId) throws SQLException
	{
		synchronized (conn)
		{
			if (conn[connId].lockCount <= 0)
				throw new SQLException("Bad Connection lockCount (connId=" + connId + ")", "Unknown", Broker_BADCONNECTIONLOCKCOUNT);
			if (conn[connId].lockCount == 1)
			{
				log.info(Text.timeStamp(connId) + " released (" + Thread.currentThread().getName() + ")");
				// A slot that closeConnection or invalidateHost marked while it was busy, or any
				// slot once ContextListenerHelper.contextDestroyed is set, is closed here. Its
				// slot stays in the pool and can still be handed to a waiter.
				if(conn[connId].invalidate || ContextListenerHelper.contextDestroyed)
				{
					conn[connId].invalidate = false ;
					conn[connId].close();
				} else {
					// Replays the count updates that were deferred while this connection was
					// locked, before the next owner can see its Db data.
					emptyOpList(conn[connId].opList) ;
				}
				// The hand-off keeps lockCount at 1 and leaves totalAvailable unchanged, so
				// ownership passes straight to the woken waiter. snl.result is set before notify,
				// and the waiter reads it once it holds conn again.
				if (conn[connId].requestQ.size() > 0)
				{
					Snl snl = (Snl) conn[connId].requestQ.firstElement();
					conn[connId].requestQ.removeElementAt(0);
					snl.result = connId;
					synchronized (snl)
					{
						snl.notify();
					}
				} else {
					if (requestQ.size() > 0)
					{
						Snl snl = (Snl) requestQ.firstElement();
						requestQ.removeElementAt(0);
						snl.result = connId;
						synchronized (snl)
						{
							snl.notify();
						}
					} else {
						// With nobody waiting, the slot becomes idle and counts as available again
						// for its host.
						conn[connId].lockCount = 0;
						totalAvailable[conn[connId].hostIndex]++;
					}
				}
			} else {
				log.info(Text.timeStamp(connId) + " NOT released (" + Thread.currentThread().getName() + ") because it's locked more than 1 time [" + conn[connId].lockCount + "]: decreasing lock counter");
				conn[connId].lockCount--;
			}
		}
	}

	/**
	 * An idle connection is closed now. A locked one is only flagged, and the final
	 * releaseConnection closes it.
	 */
	public void closeConnection(int connId) throws SQLException
	{
		checkConnId(connId);
		synchronized (conn)
		{
			if (conn[connId].lockCount == 0)
				conn[connId].close();
			else
				conn[connId].invalidate = true;
		}
	}

	public void invalidateHost(String sHost, int iPort) throws SQLException
	{
		if(iPort == -1) iPort = Broker.port ;
		synchronized (conn)
		{
			for (int index = 0; index < conn.length; index++)
			{
				if(conn[index] == null) continue ;
				String connHost = conn[index].getHost() ;
				if ((iPort == conn[index].getPort() || iPort == -2) && (sHost == null || sHost.length() == 0 || sHost.compareTo(connHost) == 0 || (sHost.compareTo("127.0.0.1") == 0 || sHost.compareTo("localhost") == 0) && (connHost.compareTo("127.0.0.1") == 0 || connHost.compareTo("localhost") == 0 || connHost.length() == 0)))
				{
					if (conn[index].lockCount == 0)
						try{conn[index].close();}catch (Exception e) {}
					else
						conn[index].invalidate = true;
				}
			}
		}
	}

	public void invalidateHost() throws SQLException
	{
		invalidateHost(null,-2) ;
	}

	/**
	 * Builds a "host:port:db" string from getHost and getPort, a different form from the '@' key
	 * that dbCache uses.
	 */
	private String getDbKey(int connId, String sDb)
	{
		return new String(conn[connId].getHost() + ':' + conn[connId].getPort() + ':' + sDb);
	}
	
	// option bits: 8 command log, 16 stream log, 0x80 no document number cache, 4 no document cache, 0x100 no title cache, 0x40 no query cache
	int defaultConnectionOptions()
	{
		// With all defaults (no command or stream log, cacheNumDoc off, maxDoc 0, maxTitle and
		// maxQuery 32) this yields 0x80|4 = 0x84: document numbers and documents are not cached,
		// while queries and titles are.
		return 	(logCommand?8:0) | 
				(logStream?16:0) |
				(cacheNumDoc?0:0x80) |
				(maxDoc>0?0:4) | 
				(maxTitle>0?0:0x100) | 
				(maxQuery>0?0:0x40);
	}

	/**
	 * Connects the slot to a server without opening a database; options -1 selects
	 * defaultConnectionOptions. The db redirect is not applied here. The result is always true,
	 * and failures arrive as SQLException from ServerConnection.
	 */
	public boolean Connect(int connId, String sHost, int iPort, int options, String sConnUsr, String sPwd, String sUsr, String sAddr) throws SQLException
	{
		checkConnId(connId);
		if (needUser == 0)
		{
			sAddr = null;
			sUsr = null;
		}
		if (sConnUsr == null || sConnUsr.length() == 0)
		{
			sConnUsr = defaultUser;
			sPwd = password;
		}
		if (sHost == null || sHost.length() == 0) sHost = Broker.host;
		if (iPort == -1) iPort = Broker.port;
		conn[connId].Connect(sHost, iPort, options == -1 ? defaultConnectionOptions() : options, sConnUsr, sPwd, sUsr, sAddr, connId);
		return (true);
	}

	public boolean Connect(int connId, String sHost, int iPort, int options, String sUsr, String sPwd) throws SQLException
	{
		return Connect(connId, sHost, iPort, options, sUsr, sPwd, null, null);
	}
	
	/**
	 * Uses the default endpoint, default options and default credentials.
	 */
	public boolean Connect(int connId, String sDb) throws SQLException
	{
		return Connect(connId, null, -1, sDb,-1, null, null, null, null);
	}
	
	/**
	 * With an empty sDb this falls back to the connection-only Connect. Otherwise it opens the
	 * database, applying the same host.<db>/port.<db> redirect as acquireConnection. Unlike
	 * acquireConnection, it swaps in per-host credentials only when a redirect actually happens.
	 */
	public boolean Connect(int connId, String sHost, int iPort, String sDb, int options, String sConnUsr, String sPwd, String sUsr, String sAddr) throws SQLException
	{
		if (sDb == null || sDb.length() == 0) return(Connect(connId,sHost,iPort,options,sConnUsr,sPwd,sUsr,sAddr));
		checkConnId(connId);
		if (needUser == 0)
		{
			sAddr = null;
			sUsr = null;
		}
		if (sConnUsr == null || sConnUsr.length() == 0)
		{
			sConnUsr = defaultUser;
			sPwd = password;
		}
		if (sHost == null || sHost.length() == 0)
		{
			sHost = Broker.host;
			iPort = Broker.port;
		} else {
			if (iPort == -1) iPort = Broker.port;
		}
		if(sHost.equals(host) && iPort == port)
		{
			String dbHost = defaultProps.getProperty("host."+sDb,sHost);
			int dbPort = Integer.parseInt(defaultProps.getProperty("port."+sDb,""+iPort));
			if(!dbHost.equals(sHost) || dbPort != iPort)
			{
				log.trace("redirecting db " + sDb + " to " + dbHost + ":" + dbPort);
				sHost = dbHost;
				iPort = dbPort;		
				int hostIndex = getHostIndex(sHost); 
				if(sConnUsr.equals(defaultUser) && sPwd.equals(password))
				{
					sConnUsr = hostUser[hostIndex] ;
					sPwd = hostPassword[hostIndex] ;
				}
			}
		}
		// The cache key is built after this call, from the host and port the connection holds at
		// that point.
		Db db = (conn[connId].Connect(sHost, iPort, sDb, options == -1 ? defaultConnectionOptions() : options, sConnUsr, sPwd, sUsr, sAddr, connId));
		// Creation and replacement happen under the dbCache lock. An existing Cache keeps its
		// entries but gets the new Db, so every connection that shares the key sees the latest Db
		// object.
		synchronized (dbCache)
		{
			Cache cache = getCache(connId,sDb);
			if (cache == null)
			{
				cache = new Cache(db, maxQuery, maxTitle, maxDoc);
				dbCache.put(dbKeyByHostPortAndName(connId,sDb), cache);
			} else {
				cache.db = db;
			}
		}
		return (true);
	}
	
	/**
	 * Clears XMLKeys only on the Db held by this one connection; it takes no lock and does nothing
	 * if sDb is not open there.
	 */
	public void invalidateXMLKeys(int connId, String sDb)
	{
		DbData dbData = (DbData)conn[connId].dbByName.get(sDb);
		if(dbData!=null) dbData.db.XMLKeys = null ;
	}

	public boolean Connect(int connId, String sHost, int iPort, String sDb, int options, String sConnUsr, String sPwd) throws SQLException
	{
		return Connect(connId,sHost,iPort,sDb,options,sConnUsr,sPwd,null,null);
	}

	/**
	 * Applies the statistics only when they are newer than the Db's own timestamp, so a late
	 * deferred update cannot overwrite fresher values. It must stay public, because emptyOpList
	 * finds it through getMethod, which sees only public methods.
	 */
	public void updateConnDbInfo(int connId, String sDb, int totDocs, int catDocs, int delDocs, int totKeys, long when)
	{
		DbData dbData = (DbData)conn[connId].dbByName.get(sDb);
		if(dbData!=null && dbData.db.when<when)
		{
			dbData.db.totDocs = totDocs ;
			dbData.db.catDocs = catDocs ;
			dbData.db.delDocs = delDocs ;
			dbData.db.totKeys = totKeys ;
			dbData.db.when = when ;
		}
	}

	/**
	 * Sends an info command for sDb and parses the reply, then parses the CDATA of its bst element
	 * again as a second XML document; a missing section throws code 510. Each string is turned
	 * into bytes using the encoding XMLCommand.getEncoding picks for that text.
	 */
	public Document conf(int connId,String sDb) throws SQLException, UnsupportedEncodingException, SAXException, IOException
	{
		checkConnId(connId);
		String dbInfo = XMLCommand(connId,sDb,"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><cmd c=\"5\" bits=\"x11\" arc=\"" + sDb + "\"></cmd>");
		Document responseDocument = XMLDocument.createDocument(dbInfo.getBytes(XMLCommand.getEncoding(dbInfo)));
		Node node = XMLDocument.getNode(responseDocument.getDocumentElement(),"bst.$cdata");
		if(node==null) throw new SQLException("Unable to find CDATA SECTION" , "Unknown", Broker_NOCONFDATA) ;
		String confNodeValue = node.getNodeValue().trim(); 
		return XMLDocument.createDocument(confNodeValue.getBytes(XMLCommand.getEncoding(confNodeValue)));
	}
	
	/**
	 * Same request as conf, but it returns the trimmed CDATA of bst2 as text and returns null
	 * rather than throwing when it is absent.
	 */
	public String dtd(int connId,String sDb) throws SQLException, UnsupportedEncodingException, SAXException, IOException
	{
		checkConnId(connId);
		String dbInfo = XMLCommand(connId,sDb,"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><cmd c=\"5\" bits=\"x11\" arc=\"" + sDb + "\"></cmd>");
		Document responseDocument = XMLDocument.createDocument(dbInfo.getBytes(XMLCommand.getEncoding(dbInfo)));
		Node node = XMLDocument.getNode(responseDocument.getDocumentElement(),"bst2.$cdata");
		if(node==null) return null ;
		return node.getNodeValue().trim();
	}
	
	/**
	 * Refreshes the statistics on this connection and then copies them to every opened connection
	 * on the same host and port. Busy connections other than this one get the update queued in
	 * their opList, so their owner's Db is not changed under them. The values are boxed as Integer
	 * and Long so emptyOpList maps them back to int and long.
	 */
	public void updateDbInfo(int connId, String sDb) throws SQLException
	{
		if(sDb==null) return ;
		checkConnId(connId);
		Db db = conn[connId].updateDbInfo(sDb);
		synchronized(conn)
		{
			for(int index = 0 ; index < conn.length ; index++)
			{
				if(conn[index] !=null && conn[connId].getPort() == conn[index].getPort() &&  conn[connId].getHost().compareTo(conn[index].getHost()) == 0)
				{
					if(index!=connId && conn[index].lockCount != 0)
					{
						conn[index].opList.add(new Object[]{"updateConnDbInfo",new Object[]{new Integer(index), new String(sDb), new Integer(db.totDocs), new Integer(db.catDocs), new Integer(db.delDocs), new Integer(db.totKeys), new Long(db.when)}}) ;
					} else {
						updateConnDbInfo(index,sDb,db.totDocs, db.catDocs, db.delDocs, db.totKeys,db.when);
					}
				}
			}
		}
	}

	/**
	 * The query cache is used only while option bit 0x40 is clear. With bit 0x20 in mode, the
	 * current set of sDb becomes part of the lookup key, and such results are never stored
	 * afterwards.
	 */
	public QueryResult find(int connId, String sDb, String query, String sort, int mode, int adj, int maxd) throws SQLException
	{
		Cache cache = null;
		checkConnId(connId);
		QueryResult qr = null;
		if((conn[connId].options & 0x40) == 0)
		{
			cache = getCache(connId, sDb);
			if (cache != null)
			{
				qr = cache.findQuery(query, sort, mode, adj, maxd, (mode&0x20)==0?null:conn[connId].getCurrentSet(sDb));
				if (qr != null)
				{
					// A cache hit is confirmed by asking the server for a document number. Any
					// SQLException drops the entry and falls through to a fresh search.
					int numDoc = -1;
					int selPos = -1;
					if((conn[connId].options & 0x80) == 0 && qr.elements > 0)
					{
						// Pre-fetches the position after the last one read and wraps past the end.
						// Example: with 10 elements, lastPos 3 gives 4 and lastPos 9 gives 0. With
						// bit 0x80 set or an empty result the probe uses -1, the same value
						// getQuery passes.
						selPos = qr.lastPos + 1 >= 0 && qr.lastPos + 1 < qr.elements ? qr.lastPos + 1 : 0;
					}
					try {
						numDoc = conn[connId].getNumDoc(sDb, qr.id, selPos);
					} catch (SQLException e) {
						cache.invalidateQuery(qr);
						qr = null;
					}
					if (qr != null)
					{
						if((conn[connId].options & 0x80) == 0)
						{
							// The fetched number is remembered under its position, so the next
							// getNumDoc for that position needs no server call.
							qr.lastPos = selPos;
							qr.nDocByNumber.put(new Integer(selPos), new Integer(numDoc));
						}
						return (qr);
					}
				}
			}
		}
		qr = conn[connId].find(sDb, query, sort, mode, adj, maxd, null);
		if (cache != null && (mode&0x20)==0 && (conn[connId].options & 0x40) == 0) cache.storeQuery(qr);
		return (qr);
	}

	/**
	 * A non-empty refine that differs from the current set is made current on the server first. It
	 * is part of the cache key, and it adds 0x20 to the mode sent to the server. A non-null qk
	 * bypasses the cache lookup entirely.
	 */
	public QueryResult find(int connId, String sDb, String query, String sort, int mode, int adj, int maxd, String refine, QKeys qk) throws SQLException
	{
		Cache cache = null;
		checkConnId(connId);
		QueryResult qr = null;
		String currentSet = conn[connId].getCurrentSet(sDb);
		if(refine!=null && refine.length()>0 && (currentSet==null || refine.compareTo(currentSet)!=0)) conn[connId].setCurrentSet(sDb,refine) ;
		if(qk==null && (conn[connId].options & 0x40) == 0)
		{
			cache = getCache(connId, sDb);
			if (cache != null)
			{
				qr = cache.findQuery(query, sort, mode, adj, maxd, refine);
				if (qr != null)
				{
					int numDoc = -1;
					int selPos = -1;
					if((conn[connId].options & 0x80) == 0)
					{
						// Unlike the other find, an empty result still probes position 0, because
						// lastPos+1 falls outside 0..elements-1.
						selPos = qr.lastPos + 1 >= 0 && qr.lastPos + 1 < qr.elements ? qr.lastPos + 1 : 0;
					}
					try {
						numDoc = conn[connId].getNumDoc(sDb, qr.id, selPos);
					} catch (SQLException e) {
						cache.invalidateQuery(qr);
						qr = null;
					}
					if (qr != null)
					{
						if((conn[connId].options & 0x80) == 0)
						{
							qr.lastPos = selPos;
							qr.nDocByNumber.put(new Integer(selPos), new Integer(numDoc));
						}
						return (qr);
					}
				}
			}
		}

		qr = conn[connId].find(sDb, query, sort, mode | ((refine!=null && refine.length()>0)?0x20:0), adj, maxd, qk);
		if (cache != null && (conn[connId].options & 0x40) == 0)
			cache.storeQuery(qr);
		return (qr);
	}

	public QueryResult find(int connId, String sDb, String query, String sort, int mode, int adj, int maxd, String refine) throws SQLException
	{
		return find(connId,sDb,query,sort,mode,adj,maxd,refine,null);
	}
	
	public QueryResult findProj(int connId, String sDb, String rule) throws SQLException
	{
		return conn[connId].findProj(sDb,rule);
	}
	
	public QueryResult findHier(int connId, String sDb, int startDoc, String rule) throws SQLException
	{
		// Builds the selection id from the start document twice; startDoc 42 gives "*42*42".
		return conn[connId].findHier(sDb,"*"+Integer.toString(startDoc)+"*"+Integer.toString(startDoc),rule);
	}

	public QueryResult findHier(int connId, String sDb, int startDoc, int rule) throws SQLException
	{
		return conn[connId].findHier(sDb,"*"+Integer.toString(startDoc)+"*"+Integer.toString(startDoc),rule);
	}

	public QueryResult findHier(int connId, String sDb, String selId, int rule) throws SQLException
	{
		return conn[connId].findHier(sDb,selId,rule);
	}

	public QueryResult findHier(int connId, String sDb, String selId, String rule) throws SQLException
	{
		return conn[connId].findHier(sDb,selId,rule);
	}
	
	public QueryResult findSons(int connId, String sDb, int numDoc) throws SQLException
	{
		return conn[connId].findSons(sDb,numDoc);
	}
	
	public void setCurrentSet(int connId, String sDb,QueryResult qr) throws SQLException
	{
		conn[connId].setCurrentSet(sDb,qr.id);
	}

	/**
	 * Resolves a result position to a document number. The cached number is used unless option bit
	 * 0x80 is set. When docDb is given, it is cleared and refilled with the database name recorded
	 * for that position, if any, so callers can tell which database the document comes from.
	 */
	public int getNumDoc(int connId, String sDb, QueryResult qr, int selPos, StringBuffer docDb) throws SQLException
	{
		checkConnId(connId);
		Integer thePos = new Integer(selPos);
		if ((conn[connId].options & 0x80) == 0)
		{
			Integer result = (Integer)qr.nDocByNumber.get(thePos);
			if (result != null)
			{
				if(docDb!=null)
				{
					docDb.setLength(0) ;
					if(qr.nDbByNumber!=null)
					{
						StringBuffer theDb = (StringBuffer)qr.nDbByNumber.get(thePos);
						if(theDb!=null && theDb.length()>0) docDb.append(theDb.toString());
					}
				}
				return (result.intValue());
			}
		}
		int numDoc;
		try {
			numDoc = conn[connId].getNumDoc(sDb, qr.id, selPos, docDb);
		} catch (SQLException e) {
			// Server error 804 also drops the query from the cache before the exception is
			// rethrown.
			if(e.getErrorCode()==804)
			{
				Cache cache = getCache(connId, sDb);	// dovrebbe esser gia non-null ma se non lo e` si becca senza problemi la NullPointerException
				cache.invalidateQuery(qr);
			}
			throw e;
		}
		if ((conn[connId].options & 0x80) == 0)
		{
			qr.lastPos = selPos;
			qr.nDocByNumber.put(thePos, new Integer(numDoc));
			// The caller's StringBuffer itself is stored, not a copy, so a caller that reuses one
			// buffer across positions would change the earlier entries.
			if(docDb!=null && docDb.length()>0)
			{
				if(qr.nDbByNumber==null) qr.nDbByNumber = new Hashtable(16);
				qr.nDbByNumber.put(thePos,docDb);
			}
		}
		return (numDoc);
	}

	public int getNumDoc(int connId, String sDb, QueryResult qr, int selPos) throws SQLException
	{
		return(getNumDoc(connId,sDb,qr,selPos,null));
	}

	/**
	 * Goes by selection id, with no QueryResult to cache into, so every call reaches the server.
	 */
	public int getNumDoc(int connId, String sDb, String selId, int selPos, StringBuffer docDb) throws SQLException
	{
		checkConnId(connId);
		return(conn[connId].getNumDoc(sDb, selId, selPos, docDb));
	}

	public int getNumDoc(int connId, String sDb, String selId, int selPos) throws SQLException
	{
		return(getNumDoc(connId,sDb,selId,selPos,null));
	}
	
	/**
	 * When option bit 4 turns the document cache off, the server fetches by position directly.
	 * Otherwise the position is resolved to a number first so the document cache can serve it.
	 */
	public Doc getDoc(int connId, String sDb, QueryResult qr, int selPos, int mode, String ext) throws SQLException
	{
		checkConnId(connId);
		if ((conn[connId].options & 4) == 4)
		{
			return conn[connId].getDoc(sDb, qr.id, selPos, mode, ext);
		}
		return getDoc(connId, sDb, getNumDoc(connId, sDb, qr, selPos), mode, ext);
	}

	public Doc getDoc(int connId, String sDb, QueryResult qr, int selPos, int mode) throws SQLException
	{
		return getDoc(connId, sDb, qr, selPos, mode, null) ;
	}

	public Doc getDoc(int connId, String dbName, int numDoc, int mode, String ext) throws SQLException
	{
		checkConnId(connId);
		Doc doc = null;
		Cache cache = null;
		// Only mode 0 reads consult the document cache, and only those get stored, because cache
		// stays null for every other mode.
		if (mode == 0 && (conn[connId].options & 4) == 0)
		{
			cache = getCache(connId, dbName);
			if (cache != null)
			{
				doc = cache.findDoc(numDoc, mode, ext);
				if (doc != null) return (doc);
			}
		}
		doc = conn[connId].getDoc(dbName, numDoc, mode, ext);
		if (cache != null) cache.storeDoc(doc);
		return (doc);
	}
	
	public Doc getDoc(int connId, String dbName, int numDoc, int mode) throws SQLException
	{
		return getDoc(connId,dbName,numDoc,mode,null);
	}

	/**
	 * Does not validate the handle, but building the key reads the connection's host fields, so
	 * connId must be an opened slot.
	 */
	public void invalidateDoc(int connId, String dbName, int docNumber)
	{
		Cache cache = getCache(connId, dbName);
		if (cache != null) cache.invalidateDoc(docNumber);
	}

	public byte[] getAttach(int connId, String dbName, String id, boolean temp) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getAttach(dbName, id, temp);
	}

	public byte[] getAttach(int connId, String dbName, String id) throws SQLException
	{
		return getAttach(connId, dbName, id, false);
	}

	public BinData getAttachData(int connId, String dbName, String id, boolean temp) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getAttachData(dbName, id, temp);
	}

	public BinData getAttachData(int connId, String dbName, String id) throws SQLException
	{
		return getAttachData(connId, dbName, id, false);
	}

	public AttachReader getAttachReader(int connId, String dbName, String id, boolean temp) throws SQLException, IOException
	{
		checkConnId(connId);
		return conn[connId].getAttachReader(dbName, id, temp);
	}

	public AttachReader getAttachReader(int connId, String dbName, String id) throws SQLException, IOException
	{
		return getAttachReader(connId, dbName, id, false);
	}

	public String addAttach(int connId, String dbName, byte[] content, int offset, int length, String name, boolean temp) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].addAttach(dbName, content, offset, length, name, temp);
	}

	public String addAttach(int connId, String dbName, byte[] content, String name,boolean temp) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].addAttach(dbName, content, 0, content.length, name, temp);
	}

	public String addAttach(int connId, String dbName, File content, String name, boolean temp) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].addAttach(dbName, content, name, temp);
	}

	public String addAttach(int connId, String dbName, File content, String name) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].addAttach(dbName, content, name, false);
	}

	public String addAttach(int connId, String dbName, byte[] content, String name) throws SQLException
	{
		return addAttach(connId, dbName, content, 0, content.length, name, false);
	}

	/**
	 * Passes straight to the connection, with the same argument order as the offset/length form of
	 * addAttach plus the id being replaced.
	 */
	public String changeAttach(int connId, String dbName, byte[] content, int offset, int length, String name, String oldId) throws SQLException
	{
		return conn[connId].changeAttach(dbName, content, offset, length, name, oldId);
	}

	public void setTitleRule(int connId, String dbName, String titleString) throws SQLException
	{
		checkConnId(connId);
		conn[connId].setTitleRule(dbName, titleString);
	}

	public void restoreTitleRule(int connId, String dbName) throws SQLException
	{
		checkConnId(connId);
		conn[connId].restoreTitleRule(dbName);
	}

	public Vector getFullTitles(int connId, String dbName, QueryResult qr, int selPos, int count, String titleString) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getFullTitles(dbName, qr, selPos, count, titleString);
	}

	public Vector getTitles(int connId, String dbName, QueryResult qr, int selPos, int count, String titleString) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getTitles(dbName, qr, selPos, count, titleString);
	}
	
	public Vector getTitles(int connId, String dbName, QueryResult qr, int selPos, int count, String titleString, int options) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getTitles(dbName, qr, selPos, count, titleString, options);
	}

	public Vector getTitles(int connId, String dbName, QueryResult qr, int selPos, int count) throws SQLException
	{
		return getTitles(connId, dbName, qr, selPos, count, null);
	}

	/**
	 * Option bit 0x100 turns the title cache off, so the title is fetched by position. Otherwise
	 * the position becomes a document number and the cached path below is used.
	 */
	public Title getTitle(int connId, String dbName, QueryResult qr, int selPos) throws SQLException
	{
		checkConnId(connId);
		if ((conn[connId].options & 0x100) == 0x100)
			return conn[connId].getTitle(dbName, qr, selPos);
		return getTitle(connId, dbName, getNumDoc(connId, dbName, qr, selPos));
	}

	public Title getTitle(int connId, String dbName, int numDoc) throws SQLException
	{
		checkConnId(connId);
		Cache cache = null;
		if ((conn[connId].options & 0x100) == 0)
		{
			cache = getCache(connId, dbName);
			if (cache != null)
			{
				Title title = cache.findTitle(numDoc);
				if (title != null) return (title);
			}
		}
		Title title =  conn[connId].getTitle(dbName, numDoc);
		if(cache != null) cache.storeTitle(title) ;
		return title ;
	}

	/**
	 * The riprOpz variant always goes to the server and never touches the title cache.
	 */
	public Title getTitle(int connId, String dbName, int numDoc, String riprOpz) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].getTitle(dbName, numDoc, riprOpz);
	}

	/**
	 * After a save any cached query could now match differently, so all of them are dropped along
	 * with the saved document and its title. The returned document is cached only when the
	 * document cache is on and mode has any bit of 0x300 set.
	 */
	public Doc saveDoc(int connId, String dbName, Doc doc, int mode) throws SQLException
	{
		checkConnId(connId);
		doc = conn[connId].saveDoc(conn[connId].getDb(dbName), doc, mode);
		Cache cache = getCache(connId, dbName);
		if (cache != null)
		{
			cache.invalidateQuery();
			cache.invalidateDoc(doc.numDoc);
			cache.invalidateTitle(doc.numDoc);
			if ((conn[connId].options & 4) == 0 && (mode & 0x300) != 0) cache.storeDoc(doc);
		}
		return (doc);
	}

	public void unlockDoc(int connId, String dbName, int docNumber) throws SQLException
	{
		checkConnId(connId);
		conn[connId].unlockDoc(dbName, docNumber);
	}

	/**
	 * Any cached copy of qr and its position map are dropped first, because adding documents
	 * shifts positions. Duplicate document numbers are removed before sending, keeping their first
	 * occurrence.
	 */
	public void addToQueryResult(int connId, String dbName, QueryResult qr, Vector numDoc) throws SQLException
	{
		checkConnId(connId);
		Cache cache = getCache(connId, dbName);
		if (cache != null) cache.invalidateQuery(qr);
		qr.nDocByNumber.clear();
		conn[connId].addToQueryResult(dbName, qr, eliminadup(numDoc));
	}

	public void addToQueryResult(int connId, String dbName, QueryResult qr, int[] numDoc) throws SQLException
	{
		checkConnId(connId);
		Cache cache = getCache(connId, dbName);
		if (cache != null) cache.invalidateQuery(qr);
		qr.nDocByNumber.clear();
		conn[connId].addToQueryResult(dbName, qr, eliminadup(numDoc));
	}
		
	/**
	 * Converts positions to document numbers in place, overwriting the caller's array. A null pos
	 * means every position 0..elements-1. Example: pos {2,0,5} becomes {n2,n0,n5}, and with
	 * reverse {n5,n0,n2}. posDb is kept parallel to the numbers and falls back to dbName when no
	 * database was recorded.
	 */
	public int[] selPos2numDoc(int connId,String dbName,QueryResult qr,int[] pos, boolean reverse, String[] posDb) throws SQLException
	{
		if (pos == null)
		{
			pos = new int[qr.elements];
			for (int index = 0; index < pos.length; index++)
				pos[index] = index;
		}
		for (int index = 0; index < pos.length; index++)
		{
			if(posDb!=null)
			{
				StringBuffer docDb = new StringBuffer();
				pos[index] = getNumDoc(connId,dbName,qr,pos[index],docDb);
				posDb[index] = docDb.toString() ;
				if(posDb[index].length()==0) posDb[index] = dbName ;
			} else {
				pos[index] = getNumDoc(connId,dbName,qr,pos[index]);
			}
		}
		if(reverse && pos.length > 1)
		{
			for (int index = 0; index < pos.length / 2; index++)
			{
				int x = pos[index];
				pos[index] = pos[pos.length - index - 1];
				pos[pos.length - index - 1] = x;
				if(posDb!=null)
				{
					String sx = posDb[index];
					posDb[index] = posDb[pos.length - index - 1];
					posDb[pos.length - index - 1] = sx;
				}
			}
		}
		return(pos);
	}

	public int[] selPos2numDoc(int connId,String dbName,QueryResult qr,int[] pos, boolean reverse) throws SQLException
	{
		return(selPos2numDoc(connId, dbName, qr, pos, reverse, null));
	}
	
	/**
	 * A null qrTo is created here and filled by the server. An existing one loses its cache entry
	 * and position map before the documents are added.
	 */
	public QueryResult addToQueryResult(int connId, String dbName, QueryResult qrTo, QueryResult qrFrom, int[] pos, boolean reverse) throws SQLException
	{
		checkConnId(connId);
		pos = selPos2numDoc(connId,dbName,qrFrom,pos,reverse);
		Cache cache = getCache(connId, dbName);
		if (qrTo == null)
		{
			qrTo = new QueryResult();
		} else {
			if (cache != null) cache.invalidateQuery(qrTo);
			qrTo.nDocByNumber.clear();
		}
		conn[connId].addToQueryResult(dbName, qrTo, pos);
		return (qrTo);
	}

	public QueryResult addToQueryResultEx(int connId, String dbName, QueryResult qrTo, QueryResult qrFrom, int[] pos, boolean reverse) throws SQLException
	{
		checkConnId(connId);
		// posDb needs one slot per converted position: all elements of qrFrom when pos is null,
		// otherwise pos.length.
		String[] posDb = new String[pos==null? qrFrom.elements : pos.length] ;
		pos = selPos2numDoc(connId,dbName,qrFrom,pos,reverse,posDb);
		Cache cache = getCache(connId, dbName);
		if (qrTo == null)
		{
			qrTo = new QueryResult();
		} else {
			if (cache != null) cache.invalidateQuery(qrTo);
			qrTo.nDocByNumber.clear();
		}
		conn[connId].addToQueryResult(dbName, qrTo, pos, posDb);
		return (qrTo);
	}

	public QueryResult addToQueryResult(int connId, String dbName, QueryResult qrTo, QueryResult qrFrom, int[] pos) throws SQLException
	{
		return addToQueryResult(connId, dbName, qrTo, qrFrom, pos, false);
	}

	public void removeDocFromQueryResult(int connId, String dbName, QueryResult qr, int pos) throws SQLException
	{
		checkConnId(connId);
		Cache cache = getCache(connId, dbName);
		if (cache != null) cache.invalidateQuery(qr);
		qr.nDocByNumber.clear();
		conn[connId].removeDocFromQueryResult(dbName, qr, pos);
	}

	/**
	 * Drops every cached query of the database, not just qr, because the documents themselves are
	 * removed.
	 */
	public void removeDocInQueryResult(int connId, String dbName, QueryResult qr) throws SQLException
	{
		checkConnId(connId);
		Cache cache = getCache(connId, dbName);
		if (cache != null) cache.invalidateQuery();
		qr.nDocByNumber.clear();
		conn[connId].removeDocInQueryResult(dbName, qr);
	}
	
	public void removeHier(int connId, String dbName, int numDoc) throws SQLException
	{
		checkConnId(connId);
		// Collects the hierarchy below numDoc with rule 1 and removes those documents through
		// removeDocInQueryResult.
		removeDocInQueryResult(connId,dbName,findHier(connId,dbName,numDoc,1));
	}

	/**
	 * After the server removal, the new count is copied to every connection on the same host and
	 * port through decreaseDocCount.
	 */
	public void removeDoc(int connId, String dbName, int numDoc) throws SQLException
	{
		checkConnId(connId);
		Cache cache = getCache(connId, dbName);
		if (cache != null)
		{
			cache.invalidateDoc(numDoc);
			cache.invalidateQuery();
		}
		conn[connId].removeDoc(dbName, numDoc);
		decreaseDocCount(connId,dbName);
	}

	public void removeDoc(int connId, String dbName, Doc doc) throws SQLException
	{
		removeDoc(connId, dbName, doc.numDoc);
	}

	/**
	 * Serves a cached result by id if there is one. Otherwise it builds a bare QueryResult holding
	 * only the id and the count the server returns for position -1.
	 */
	public QueryResult getQuery(int connId, String sDb, String id) throws SQLException
	{
		Cache cache = null;
		checkConnId(connId);
		QueryResult qr = null;
		cache = getCache(connId, sDb);
		if (cache != null)
		{
			qr = cache.getQuery(id);
			if (qr != null)
				return (qr);
		}
		qr = new QueryResult();
		qr.elements = conn[connId].getNumDoc(sDb, id, -1);
		qr.id = id;
		return (qr);
	}

	public QueryResult sortQueryResult(int connId, String dbName, QueryResult qr, String rule, byte options) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].sortQueryResult(dbName, qr, rule, options);
	}

	public boolean getNextIdxKey(int connId, String sDb, String tableName, String fieldName, BtKey key, int subcommand, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getNextIdxKey(sDb, tableName, fieldName, key, subcommand, mode, null);
	}

	public boolean getNextIdxKey(int connId, String sDb, String tableName, String fieldName, BtKey key, int subcommand, int mode, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getNextIdxKey(sDb, tableName, fieldName, key, subcommand, mode, rel!=null && rel.length()>0?new KeyExtras(rel):null);
	}

	public boolean readIdxKey(int connId, String sDb, String tableName, String fieldName, String theKey, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].readIdxKey(sDb, tableName, fieldName, theKey, mode);
	}

	public boolean readIdxKey(int connId, String sDb, BtKey theKey, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].readIdxKey(sDb, theKey, mode);
	}

	public int getFrequency(int connId, String sDb, String tableName, String fieldName, String theKey, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getFrequency(sDb, tableName, fieldName, theKey, mode);
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, rel!=null && rel.length()>0?new KeyExtras(rel):null);
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, int minF, int maxF, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, new KeyExtras(rel,minF,maxF));
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, int minF, int maxF, String rel, String regExp) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, new KeyExtras(rel,minF,maxF,regExp));
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, int minF, int maxF, int minR, int maxR, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, new KeyExtras(rel,minF,maxF,minR,maxR));
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, int minF, int maxF, String minK, String maxK, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, new KeyExtras(rel,minF,maxF,minK,maxK));
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode, int minF, int maxF, int minR, int maxR, String minK, String maxK, String rel) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode,new KeyExtras(rel,minF,maxF,minR,maxR,minK,maxK));
	}

	public Vector getIdxKeys(int connId, String sDb, String tableName, String fieldName, String radix, String common, int count, int subcommand, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getIdxKeys(sDb, tableName, fieldName, radix, common, count, subcommand, mode, null);
	}

	public int deleteIdxKey(int connId, String sDb, DbKey key) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].deleteIdxKey(sDb, key);
	}

	public int deleteIdxKey(int connId, String dbName, String tableName, String fieldName, String key) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].deleteIdxKey(dbName, tableName, fieldName, key);
	}

	public boolean getNextThsKey(int connId, String sDb, String tableName, String fieldName, BtKey key, int subcommand, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getNextThsKey(sDb, tableName, fieldName, key, subcommand, mode);
	}

	public boolean readThsKey(int connId, String sDb, String tableName, String fieldName, String t1, int rel, int domain, String t2, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].readThsKey(sDb, tableName, fieldName, t1, rel, domain, t2, mode);
	}

	public boolean readThsKey(int connId, String sDb, ThsKey theKey, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].readThsKey(sDb, theKey, mode);
	}

	public Vector getThsKeys(int connId, String sDb, String tableName, String fieldName, String t1, int rel, int domain, String t2, String common, int count, int subcommand, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getThsKeys(sDb, tableName, fieldName, t1, rel, domain, t2, common, count, subcommand, mode);
	}

	public Vector getThsKeys(int connId, String sDb, ThsKey key, String common, int count, int subcommand, int mode) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getThsKeys(sDb, key, common, count, subcommand, mode);
	}

	public int insertThsKey(int connId, String sDb, ThsKey key, byte[] relRules) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].insertThsKey(sDb, key, relRules);
	}

	public int deleteThsKey(int connId, String sDb, ThsKey key, byte[] relRules) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].deleteThsKey(sDb, key, relRules);
	}

	public KeyPathList getKeysEx(int connId, String sDb, String tableName, String fieldName, byte domain, int count, int flags, byte[] vrels, byte[] xrels, byte[] common, byte[] start, byte lastrel, byte[] bound) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].getKeysEx(sDb, tableName, fieldName, domain, count, flags, vrels, xrels,common, start, lastrel, bound);
	}

	/**
	 * Converts the string arguments to bytes. Every vrel that also appears in vfrels gets its high
	 * bit set; for example vrels {3,5} and vfrels {5} give {3,0x85}. vrels must yield at least one
	 * byte, because the relation byte for the start key is read from it.
	 */
	public KeyPathList getKeysEx(int connId, String sDb, String tableName, String fieldName, byte domain, int count, int flags, String vrels, String xrels, String vfrels, String common, String start, byte lastrel, String bound) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		byte [] bVrels = Text.string2byteArray(vrels) ;
		byte [] bVfrels = vfrels==null? null : Text.string2byteArray(vfrels) ;
		if(bVfrels!=null)
		{
			for(int vIndex = 0 ; vIndex < bVrels.length ; vIndex++)
			{
				for(int vfIndex = 0 ; vfIndex < bVfrels.length ; vfIndex++)
				{
					if(bVrels[vIndex] == bVfrels[vfIndex])
					{
						bVrels[vIndex] |= 0x80 ;
						break ;
					}
				}
			}
		}
		byte [] bStart ;
		// A start containing KeyPath.relPrefix after its first character is parsed as a full key
		// path. An empty start becomes {2,1,rel}, and plain text becomes its bytes followed by 1
		// and rel.
		if(start!=null && start.indexOf(KeyPath.relPrefix)>0)
		{
			bStart = new KeyPath(start,0,(byte)0).getBytes() ;
		} else {	
			if(start==null || start.length()==0)
			{
				bStart = new byte[3] ;
				bStart[0] = 2 ;
				bStart[1] = 1 ;
				// With both bits 2 and 4 set in flags the last vrel is used; otherwise the first.
				// Either way the byte includes any 0x80 mark set above.
				bStart[2] = (byte)((flags & 6)==6?bVrels[bVrels.length-1]:bVrels[0]) ;
			} else {
				bStart = new byte[start.length()+2] ;
				byte [] b = start.getBytes() ;
				for(int index = 0 ; index < b.length ; index++) bStart[index] = b[index] ;
				bStart[start.length()] = 1 ;
				bStart[start.length()+1] = (byte)((flags & 6)==6?bVrels[bVrels.length-1]:bVrels[0]) ;
			}
		}
		if(bound!=null && (flags & 5)==5)
		{
			int pos = bound.lastIndexOf(KeyPath.relPrefix) ;
			if(pos>0 && pos+KeyPath.relPrefix.length()<bound.length() && pos+KeyPath.relPrefix.length()+3==bound.length() && bound.charAt(pos+KeyPath.relPrefix.length()+2)==' ')
			{
				bound += '\u00ff' ;
			}
		}
		return conn[connId].getKeysEx( sDb, tableName, fieldName, domain,count,flags, bVrels, Text.string2byteArray(xrels), Text.string2byteArray(common), bStart, lastrel, bound!=null && bound.length()>0?new KeyPath(bound,0,(byte)0).getBytes():null);
	}	
		
	public KeyPathList getKeysEx(int connId, String sDb, String tableName, String fieldName, byte domain, int count, int flags, String vrels, String xrels, String common, String start, byte lastrel, String bound) throws SQLException, UnsupportedEncodingException
	{
		return getKeysEx(connId,sDb,tableName,fieldName,domain,count,flags,vrels,xrels,null,common,start,lastrel,bound);
	}

	public int keyString2IdxNumber(int connId, String sDb, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].keyString2IdxNumber(sDb, tableName, fieldName);
	}

	public int keyString2ThsNumber(int connId, String sDb, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return conn[connId].keyString2ThsNumber(sDb, tableName, fieldName);
	}

	public void createDb(int connId, String sDb, String alias) throws SQLException
	{
		checkConnId(connId);
		conn[connId].createDb(sDb, alias);
	}

	public void createDb(int connId, String sDb, String alias, boolean overwrite) throws SQLException
	{
		checkConnId(connId);
		conn[connId].createDb(sDb, alias, overwrite);
	}

	/**
	 * The id is the list size after adding, so ids start at 1 and match position plus one.
	 */
	public int storeObserver(ServerObserver o)
	{
		observers.addElement(o);
		int observerId = observers.size();
		o.setObserverId(observerId);
		return (observerId);
	}

	public int removeObserver(int id)
	{
		observers.removeElementAt(id - 1);
		return (observers.size());
	}

	public int getObserverCount()
	{
		return (observers.size());
	}

	public ServerObserver getObserver(int id)
	{
		// Returns null only when the list is empty; an id out of range throws from Vector.get.
		return (observers.size() > 0 ? observers.get(id - 1) : null);
	}

	/**
	 * Every worker thread class below follows the same pattern. run performs the work through
	 * ServerObserverThread, logs any SQLException and stores it on the observer, then always
	 * releases the connection and finally ends the observer. The caller therefore hands over a
	 * locked connection and must not release it itself.
	 */
	public class compactIndexThread extends ServerObserverThread
	{
		compactIndexThread(Broker parentBroker,int connId, String dbName, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
		}

		public void run()
		{
			try
			{
				compactIndices();
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);			
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	/**
	 * An observerId of 0 or less runs the job in the caller's thread, and the caller keeps its
	 * lock. A positive id starts a worker that releases the connection when it finishes.
	 */
	public void compactIndex(int connId, String dbName, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].compactIndex(dbName, null);
		} else {
			new compactIndexThread(this, connId, dbName, observerId).start();
		}
	}

	public class compactDbThread extends ServerObserverThread
	{
		compactDbThread(Broker parentBroker,int connId, String dbName, int opt, boolean full, int observerId)
		{
			// full adds bit 4 to the options, the same way the synchronous compactDb path combines
			// them.
			super(parentBroker, connId, dbName, null, opt|(full?4:0), observerId);
		}

		public void run()
		{
			try
			{
				compactArch();
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	public void compactDb(int connId, String dbName,int opt, boolean full, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].compactDb(dbName, opt|(full?4:0),null);
		} else {
			new compactDbThread(this, connId, dbName, opt,full, observerId).start();
		}
	}

	public void compactDb(int connId, String dbName, boolean full, int observerId) throws SQLException
	{
		compactDb(connId,dbName, 0, full,observerId);
	}

	public class reTitleThread extends ServerObserverThread
	{
		reTitleThread(Broker parentBroker,int connId, String dbName, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
		}

		public void run()
		{
			try
			{
				makeTitles();
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	public void reTitle(int connId, String dbName, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].reTitle(dbName, null);
		} else {
			new reTitleThread(this, connId, dbName, observerId).start();
		}
	}

	public class removeTitlesThread extends ServerObserverThread
	{
		removeTitlesThread(Broker parentBroker,int connId, String dbName, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
		}

		public void run()
		{
			try
			{
				removeTitles();
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	public void removeTitles(int connId, String dbName, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].removeTitles(dbName, null);
		} else {
			new removeTitlesThread(this, connId, dbName, observerId).start();
		}
	}

	public class mkIndexThread extends ServerObserverThread
	{
		/**
		 * Stays 0 with the constructor that takes no opt.
		 */
		int opt = 0;

		mkIndexThread(Broker parentBroker,int connId, String dbName, boolean reTitle, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
			this.reTitle = reTitle;
		}

		mkIndexThread(Broker parentBroker,int connId, String dbName,int opt, boolean reTitle, int observerId)
		{
			super(parentBroker, connId, dbName, null, opt, observerId);
			this.reTitle = reTitle;
			this.opt = opt;
		}

		public void run()
		{
			try
			{
				makeIndices(opt);
				if (reTitle)
				{
					makeTitles();
				}
				// Refreshes and spreads the database statistics after indexing, matching the
				// synchronous mkIndex path.
				Broker.this.updateDbInfo(connId, dbName);
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	public void mkIndex(int connId, String dbName, int opt, boolean reTitle, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].mkIndex(dbName,opt, null);
			if (reTitle) { conn[connId].reTitle(dbName, null); }
			updateDbInfo(connId, dbName);
		} else {
			new mkIndexThread(this, connId, dbName,opt, reTitle, observerId).start();
		}
	}

	public void mkIndex(int connId, String dbName, boolean reTitle, int observerId) throws SQLException { mkIndex(connId, dbName, 0, reTitle, observerId); }

	public void mkIndex(int connId, String dbName, int observerId) throws SQLException
	{
		mkIndex(connId, dbName, false, observerId);
	}

	public class checkVocabularyThread extends ServerObserverThread implements ObserverStatus
	{
		checkVocabularyThread(Broker parentBroker,int connId, String dbName, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
			// Registers this thread as the observer's status source, so the observer can ask it
			// for getProgressString.
			o.os = this;
		}

		public void run()
		{
			try
			{
				String checkVocabularyString = "Controllo vocabolario " + "\t" + "terminato.";
				openOp(checkVocabularyString);
				((ServerConnection)broker.getServerConnection(connId)).checkVocabulary(dbName,o);
				closeOp(checkVocabularyString);
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
		
		public String getProgressString()
		{
			return(nKey + "/" + totKey + " chiavi processate") ;
		}

		int totKey = -1 ;
		int nKey = 0 ;
		
		/**
		 * The first call records the total and later calls record progress. Example:
		 * updateKey(500) then updateKey(120) reports "120/500"; before any call the text reads
		 * "0/-1".
		 */
		public void updateKey(int nKey)
		{
			if(totKey == -1)
			{
				totKey = nKey ;
			} else {
				this.nKey = nKey ;
			}
		}
	}

	public void checkVocabulary(int connId, String dbName, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].checkVocabulary(dbName, null);
		} else {
			new checkVocabularyThread(this, connId, dbName, observerId).start();
		}
	}

	public void rmIndex(int connId, String dbName) throws SQLException
	{
		checkConnId(connId);
		conn[connId].rmIndex(dbName);
	}

	public byte[] XMLKeys(int connId, String dbName) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].getXMLKeys(dbName));
	}

	public class XMLImportThread extends ServerObserverThread
	{
		XMLImportThread(Broker parentBroker,int connId, String dbName, String path, int mode, boolean mkIndex, boolean reTitle, boolean cmpIndex, int observerID)
		{
			super(parentBroker, connId, dbName, path, mode, observerID);
			this.mkIndex = mkIndex;
			this.reTitle = reTitle;
			this.cmpIndex = cmpIndex;
		}

		/**
		 * Each non-null string both turns its step on and replaces the inherited text; a null
		 * string leaves that step and its text as set by ServerObserverThread.
		 */
		XMLImportThread(Broker parentBroker,int connId, String dbName, String path, int mode, int observerID, String catalogString, String indexString, String titleString, String compactString)
		{
			super(parentBroker, connId, dbName, path, mode, observerID);
			if(catalogString!=null) this.catalogString = catalogString ;
			if(indexString!=null) 
			{
				mkIndex = true ;
				this.indexString = indexString ;
			}
			if(titleString!=null)
			{
				reTitle = true ;
				this.titleString = titleString ;
			}
			if(compactString!=null)
			{
				cmpIndex = true ;
				this.compactString = compactString ;
			}
			
		}

		public void run()
		{
			try
			{
				// The steps run in a fixed order: catalog, optional indexing, optional compaction,
				// and then the statistics refresh.
				makeCatalog(reTitle);
				if(mkIndex) makeIndices();
				if(cmpIndex) compactIndices() ;
				Broker.this.updateDbInfo(connId, dbName);
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}
	
	public class XMLCommandThread extends ServerObserverThread
	{
		XMLCommandThread(Broker parentBroker,int connId, String dbName, String command, int observerId)
		{
			super(parentBroker, connId, dbName, null, 0, observerId);
			// Stores the command in the inherited field that ServerObserverThread.XMLCommand
			// sends.
			XMLCommand = command ;
		}

		public void run()
		{
			try
			{
				super.XMLCommand();
			}
			catch(SQLException e)
			{
				Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				o.storeException(e);
			}
			finally
			{
				try
				{
					broker.releaseConnection(connId);
				}
				catch(SQLException e)
				{
					Broker.log.error(Text.timeStamp(connId) + " " + e.getMessage(), e);
				}
				finally
				{
					o.end();
				}
			}
		}
	}

	/**
	 * Applies only when the total grows and the timestamp is newer. A non-positive catDocs
	 * (XMLCommand passes -1 when the reply lacks it) adds one to the count instead, and delDocs is
	 * set only when positive. The parameter order is totDocs, delDocs, catDocs, unlike
	 * updateConnDbInfo.
	 */
	public void updateConnDocCount(int connId, String sDb, int totDocs, int delDocs, int catDocs, long when)
	{
		DbData dbData = (DbData)conn[connId].dbByName.get(sDb);
		if(dbData != null)
		{
			if(dbData.db.totDocs < totDocs && when > dbData.db.when)
			{
				dbData.db.when = when ;
				dbData.db.totDocs = totDocs ;
				if(catDocs>0)
				{
					dbData.db.catDocs = catDocs ;
				} else {
					dbData.db.catDocs++ ;
				}
				if(delDocs>0)dbData.db.delDocs = delDocs ;
			}
		}
	}

	/**
	 * Copies the counts to every opened connection on the same host and port; busy connections
	 * other than connId get them queued for their final release.
	 */
	private void updateDocCount(int connId, String sDb, int totDocs, int delDocs, int catDocs, long when)
	{
		synchronized(conn)
		{
			for(int index = 0 ; index < conn.length ; index++)
			{
				if(conn[index] !=null && conn[connId].getPort() == conn[index].getPort()  && conn[connId].getHost().compareTo(conn[index].getHost()) == 0)
				{
					if(index!=connId && conn[index].lockCount!=0)
					{
						conn[index].opList.add(new Object[]{"updateConnDocCount",new Object[]{new Integer(index),new String(sDb), new Integer(totDocs), new Integer(delDocs), new Integer(catDocs), new Long(when)}}) ;
					} else {
						updateConnDocCount(index,sDb,totDocs, delDocs, catDocs, when);
					}
				}
			}
		}
	}

	/**
	 * A removal is recorded by adding one to the deleted-documents count, and totDocs is left
	 * unchanged.
	 */
	public void decreaseConnDocCount(int connId, String sDb)
	{
		DbData dbData = (DbData)conn[connId].dbByName.get(sDb);
		if(dbData != null) dbData.db.delDocs++ ;
	}

	private void decreaseDocCount(int connId, String sDb)
	{
		synchronized(conn)
		{
			for(int index = 0 ; index < conn.length ; index++)
			{
				if(conn[index] !=null && conn[connId].getPort() == conn[index].getPort() &&	conn[connId].getHost().compareTo(conn[index].getHost()) == 0)
				{
					if(index!=connId && conn[index].lockCount!=0)
					{
						conn[index].opList.add(new Object[]{"decreaseConnDocCount",new Object[]{new Integer(index),new String(sDb)}}) ;
					} else {
						decreaseConnDocCount(index,sDb);
					}
				}
			}
		}
	}
		
	/**
	 * Each entry is {method name, argument array} and is called on this Broker by reflection.
	 * Integer, Long and the other boxed values map to their primitive types so getMethod finds the
	 * public int/long signatures, while other arguments use their runtime class. A failing entry
	 * is logged and the rest still run. It is called under the conn lock.
	 */
	private void emptyOpList(ArrayList opList)
	{
		for(int index = 0 ; index < opList.size() ; index++)
		{
			try
			{
				Object[] o = (Object[])opList.get(index);
				String methodName = (String)o[0] ;
				Object[] methodArgs = (Object[])o[1] ;
				Class[] methodArgsClass = new Class[methodArgs.length] ;
				for(int i=0 ;i<methodArgs.length ; i++)
				{
					if(methodArgs[i] instanceof Integer)
					{
						methodArgsClass[i] = Integer.TYPE;
					} else if(methodArgs[i] instanceof Byte) {
						methodArgsClass[i] = Byte.TYPE;
					} else if(methodArgs[i] instanceof Short) {
						methodArgsClass[i] = Short.TYPE;
					} else if(methodArgs[i] instanceof Character) {
						methodArgsClass[i] = Character.TYPE;
					} else if(methodArgs[i] instanceof Long) {
						methodArgsClass[i] = Long.TYPE;
					} else if(methodArgs[i] instanceof Float) {
						methodArgsClass[i] = Float.TYPE;
					} else if(methodArgs[i] instanceof Double) {
						methodArgsClass[i] = Double.TYPE;
					} else if(methodArgs[i] instanceof Boolean) {
						methodArgsClass[i] = Boolean.TYPE;
					} else {
						methodArgsClass[i] = methodArgs[i].getClass();
					}
				}
				Method theMethod = getClass().getMethod(methodName, methodArgsClass);
				theMethod.invoke(this,methodArgs);
			} catch (Throwable t) {
				log.error("opList error: " + t.toString(), t);
			}
		}
		opList.clear();
	}
	
	/**
	 * A command that XMLCommand.mayChange flags drops every cached query of the database, and also
	 * the document if hasDocument names one above 0. With a positive observerId the command runs
	 * in a worker that releases the connection, and "" is returned at once.
	 */
	public String XMLCommand(int connId, String dbName, String command, int observerId) throws SQLException
	{
		checkConnId(connId);
		int docNumber = -1;
		if(XMLCommand.mayChange(command))
		{
			Cache cache = getCache(connId, dbName);
			if (cache != null)
			{
				cache.invalidateQuery();
				docNumber = XMLCommand.hasDocument(command); 
				if(docNumber>0) cache.invalidateDoc(docNumber);
			}
		}
		if(observerId<=0)
		{
			String result =  conn[connId].XMLCommand(dbName,command);
			// docNumber is 0 only when the command was checked against an existing cache and
			// hasDocument returned 0. The reply's counts are then spread to peer connections: the
			// total falls back to "ndoc", and missing counts pass as -1.
			if(docNumber == 0)
			{
				String lastDoc = XMLCommand.getDval(result,"ndoc") ;
				String totDocs = XMLCommand.getDval(result,"docs.tot") ;
				String catDocs = XMLCommand.getDval(result,"docs.idx") ;
				String delDocs = XMLCommand.getDval(result,"docs.del") ;
				updateDocCount(connId,dbName,Integer.parseInt(totDocs.length()>0?totDocs:lastDoc),delDocs.length()>0?Integer.parseInt(delDocs):-1,catDocs.length()>0?Integer.parseInt(catDocs):-1,new Date().getTime());
			}
			return result ;
		}
		new XMLCommandThread(this,connId,dbName,command,observerId).start();
		return "" ;
	}
	
	public String XMLCommand(int connId, String dbName, String command) throws SQLException
	{
		return XMLCommand(connId, dbName, command, -1) ;
	}

	public void XMLImport(int connId, String dbName, String path, int mode, boolean mkIndex, boolean reTitle, boolean cmpIndex, int observerId) throws SQLException
	{
		checkConnId(connId);
		if (observerId <= 0)
		{
			conn[connId].XMLImport(dbName, path, mode, null, reTitle);
			if(mkIndex) conn[connId].mkIndex(dbName, null) ;
			if(cmpIndex) conn[connId].compactIndex(dbName, null) ;
			updateDbInfo(connId, dbName);
		} else {
			new XMLImportThread(this, connId, dbName, path, mode, mkIndex, reTitle, cmpIndex, observerId).start();
		}
	}

	public void XMLImport(int connId, String dbName, String path, int mode, boolean mkIndex, boolean reTitle, int observerId) throws SQLException
	{
		XMLImport(connId,dbName,path,mode,mkIndex,reTitle,false,observerId) ;
	}

	public void XMLImport(int connId, String dbName, String path, int mode, boolean makeIndex, int observerId) throws SQLException
	{
		XMLImport(connId, dbName, path, mode, makeIndex, true, observerId);
	}
	
	public void reloadDb(int connId,String dbName) throws SQLException
	{
		// Sends a fixed command through XMLCommand, so cache invalidation applies, and then
		// refreshes the statistics on every connection to the same endpoint.
		XMLCommand(connId,dbName,"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><cmd c=\"7\" bits=\"2\" num=\"2\"></cmd>");
		updateDbInfo(connId, dbName);
	}

	public String impliedFileList(int connId, String dbName, int legaAdEikon) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].impliedFileList(dbName,legaAdEikon));
	}

	public HierPath hierPath(int connId, String dbName, int docNumber) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].hierPath(dbName,docNumber));
	}

	/**
	 * With needUser 0 this returns without checking the handle or contacting the server.
	 */
	public void notifyUser(int connId, String name, String netAddress) throws SQLException
	{
		if (needUser != 0)
		{
			checkConnId(connId);
			conn[connId].notifyUser(name, netAddress);
		}
	}

	public void notifyUser(int connId, String name) throws SQLException
	{
		notifyUser(connId, name, null);
	}

	public String collectionCreate(int connId, String dbName, String collName,boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].collectionCreate(dbName, collName,isPublic);
	}

	public String collectionCreate(int connId, String dbName, String collName) throws SQLException
	{
		return collectionCreate(connId, dbName, collName, false) ;
	}

	public void collectionSave(int connId, String dbName, String selId, String collName, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].collectionSave(dbName, selId, collName, isPublic);
	}

	public void collectionSave(int connId, String dbName, String selId, String collName) throws SQLException
	{
		collectionSave(connId, dbName, selId, collName, false);
	}

	public String collectionList(int connId, String dbName, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].collectionList(dbName, isPublic));
	}

	public String collectionList(int connId, String dbName) throws SQLException
	{
		return collectionList(connId, dbName, false);
	}

	public String collectionOpen(int connId, String dbName, String collName, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].collectionOpen(dbName, collName, isPublic);
	}

	public String collectionOpen(int connId, String dbName, String collName) throws SQLException
	{
		return collectionOpen(connId, dbName, collName, false);
	}

	public void collectionRemove(int connId, String dbName, String collName, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].collectionRemove(dbName, collName, isPublic);
	}

	public void collectionRemove(int connId, String dbName, String collName) throws SQLException
	{
		collectionRemove(connId, dbName, collName, false);
	}

	/**
	 * Goes through removeDocFromQueryResult, so the cache entry and position map of qr are dropped
	 * first.
	 */
	public void collectionRemoveDoc(int connId, String dbName, QueryResult qr, int pos) throws SQLException
	{
		removeDocFromQueryResult(connId, dbName, qr, pos);
	}

	public void collectionAdd(int connId, String dbName, QueryResult qrTo, QueryResult qrFrom, boolean reverse) throws SQLException
	{
		addToQueryResult(connId, dbName, qrTo, qrFrom, null, reverse);
	}

	public void collectionAdd(int connId, String dbName, QueryResult qr, Vector numDoc) throws SQLException
	{
		addToQueryResult(connId, dbName, qr, numDoc);
	}

	public void collectionAddEx(int connId, String dbName, QueryResult qrTo, QueryResult qrFrom, int[] pos, boolean reverse) throws SQLException
	{
		addToQueryResultEx(connId, dbName, qrTo, qrFrom, pos, reverse) ;
	}

	public void collectionCopy(int connId, String dbName, boolean sourceIsPublic, String parameters) throws SQLException
	{
		checkConnId(connId);
		conn[connId].collectionCopy(dbName, sourceIsPublic, parameters);
	}

	public void collectionCopy(int connId, String dbName,boolean sourceIsPublic, String sourceName, boolean destinationIsPublic, String destinationName, boolean allowOverwrite) throws SQLException
	{
		checkConnId(connId);
		conn[connId].collectionCopy(dbName, sourceIsPublic, sourceName, destinationIsPublic, destinationName, allowOverwrite);
	}

	public String appDataGet(int connId, String dbName, String id, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].appDataGet(dbName, id, isPublic);
	}

	public String appDataGet(int connId, String dbName, String id) throws SQLException
	{
		return appDataGet(connId, dbName, id, false);
	}

	public String appDataGet(int connId, String dbName, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		return conn[connId].appDataGet(dbName, null, isPublic);
	}

	public String appDataGet(int connId, String dbName) throws SQLException
	{
		return appDataGet(connId, dbName, false);
	}

	public void appDataAdd(int connId, String dbName, String data, String id, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].appDataAdd(dbName, data, id, isPublic);
	}

	public void appDataAdd(int connId, String dbName, String data, String id) throws SQLException
	{
		appDataAdd(connId, dbName, data, id, false);
	}

	public void appDataAdd(int connId, String dbName, String data, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].appDataAdd(dbName, data, null, isPublic);
	}

	public void appDataAdd(int connId, String dbName, String data) throws SQLException
	{
		appDataAdd(connId, dbName, data, false);
	}

	public void appDataSet(int connId, String dbName, String data, String id, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].appDataSet(dbName, data, id, isPublic);
	}

	public void appDataSet(int connId, String dbName, String data, String id) throws SQLException
	{
		appDataSet(connId, dbName, data, id, false);
	}

	public void appDataSet(int connId, String dbName, String data, boolean isPublic) throws SQLException
	{
		checkConnId(connId);
		conn[connId].appDataSet(dbName, data, null, isPublic);
	}

	public void appDataSet(int connId, String dbName, String data) throws SQLException
	{
		appDataSet(connId, dbName, data, false);
	}
	
	public Vector lib(int connId, String dbName, String libName, String function, String parameters, boolean discard, int observerId) throws SQLException
	{
		checkConnId(connId);
		ServerObserver o = null ;
		// Any failure to look up the observer is ignored, so an id that is not in the list sends a
		// null observer.
		try{o = getObserver(observerId);}catch(Exception e){}
		return conn[connId].lib(dbName, libName, function, parameters,discard,o);
	}

	public Vector lib(int connId, String dbName, String libName, String function, String parameters) throws SQLException
	{
		return(lib(connId, dbName, libName,function,parameters,false,-1)) ;
	}

	public Vector lib(int connId, String dbName, String libName, String function, String parameters, boolean discard) throws SQLException
	{
		return(lib(connId, dbName, libName,function,parameters,discard,-1)) ;
	}

	public void arrangeQueryResult(int connId, String dbName, QueryResult qr, String pairList) throws SQLException
	{
		checkConnId(connId);
		conn[connId].arrangeQueryResult(dbName, qr, pairList);
	}

	public Vector hierList(int connId,String dbName, int docStart, int mode, int count, BrowseExtras x) throws SQLException, UnsupportedEncodingException
	{
		checkConnId(connId);
		return (conn[connId].hierList(dbName, docStart, mode, count, x));
	}		

	public void hierStatus(int connId,String dbName, BrowseExtras x)	throws SQLException
	{
		checkConnId(connId);
		conn[connId].hierStatus(dbName, x);
	}		

	public int docRelInsert(int connId,String dbName, int rel, int doc1, int doc2, int doc, int t1, int t2) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].docRelInsert(dbName, rel, doc1, doc2,doc,t1,t2));
	}		

	public int docRelInsert(int connId,String dbName, int rel, int doc1, int doc2) throws SQLException
	{
		return(docRelInsert(connId,dbName,rel,doc1,doc2,0,0,0)) ;
	}		

	public int docRelDelete(int connId,String dbName, int rel, int doc1, int doc2) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].docRelDelete(dbName, rel, doc1, doc2));
	}		

	public int docRelSetRoot(int connId,String dbName, int doc) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].docRelSetRoot(dbName, doc));
	}		

	public int docRelNavigate(int connId,String dbName, int rel, int docStart, NavigateExtras x) throws SQLException
	{
		checkConnId(connId);
		return (conn[connId].docRelNavigate(dbName, rel, docStart, x));
	}		

	public int docRelNavigate(int connId, String dbName, int rel, int docStart) throws SQLException
	{
		return(docRelNavigate(connId,dbName,rel,docStart,null)) ;
	}		

	public void docRelEmpty(int connId, String dbName, byte flags) throws SQLException
	{
		checkConnId(connId);
		conn[connId].docRelEmpty(dbName,flags);
	}

	public void docRelEmpty(int connId, String dbName) throws SQLException
	{
		docRelEmpty(connId,dbName,(byte)0);
	}

	public void dbRel(int connId, String dbName, byte flags) throws SQLException
	{
		checkConnId(connId);
		conn[connId].dbRel(dbName,flags);
	}
	
	public String collectionSync(int connId,String dbName, String collName) throws SQLException
	{
		// Routed through XMLCommand on this Broker, so the same cache invalidation applies as for
		// any other raw command.
		XMLCommand theCommand = new XMLCommand(XMLCommand.SyncCollection, XMLCommand.SyncCollection_Sync, collName) ;
		String result = XMLCommand(connId,dbName,theCommand.toString());
		return(result) ;
	}

	public void collectionReset(int connId,String dbName, String collName) throws SQLException
	{
		XMLCommand theCommand = new XMLCommand(XMLCommand.SyncCollection, XMLCommand.SyncCollection_Reset, collName) ;
		XMLCommand(connId,dbName,theCommand.toString());
	}

	public void collectionSyncDone(int connId,String dbName, String collName) throws SQLException
	{
		XMLCommand theCommand = new XMLCommand(XMLCommand.SyncCollection, XMLCommand.SyncCollection_SyncDone, collName) ;
		XMLCommand(connId,dbName,theCommand.toString());
	}

	public void clearWarnings(int connId, String connDB)
	{
	}

	/**
	 * Returns the text of the connection's warning buffer, or null when there is none.
	 */
	public String getWarnings(int connId) throws SQLException
	{
		checkConnId(connId);
		StringBuffer w = conn[connId].warning;
		if (w != null)
			return w.toString();
		return null;
	}

	/**
	 * An invalid handle, or one with a reader still open, returns false without contacting the
	 * server.
	 */
	public boolean checkSocket(int connId)
	{
		log.debug("Broker.checkSocket(): verifying socket for connection " + connId);
		try {
			log.debug("Broker.checkSocket(): verifying connection id");
			checkConnId(connId);
		} catch (SQLException e) {
			log.error("Broker.checkSocket(): connection id " + connId + " is not valid");
			return (false);
		}
		log.debug("Broker.checkSocket(): sending command MSG_INFO");
		return conn[connId].checkSocket();
	}

	/**
	 * Keeps the first occurrence of each element, compared with equals, in the original order.
	 * Example: [3,5,3,7,5] gives [3,5,7]. It does not change the input and takes quadratic time.
	 */
	public Vector eliminadup(Vector v)
	{
		Vector l = new Vector();
		for (int k = 0; k < v.size(); k++)
		{
			boolean dup = false;
			for (int l2 = 0; l2 < l.size(); l2++)
			{
				if (v.elementAt(k).equals(l.elementAt(l2)))
				{
					dup = true;
					break;
				}
			}
			if (!dup)
				l.addElement(v.elementAt(k));
		}
		return (l);
	}

	/**
	 * Marks each later duplicate as -1 in the caller's array and then copies the rest into a new
	 * array. Example: {4,2,4,9} becomes {4,2,-1,9} and the result is {4,2,9}. With no duplicates
	 * the same array comes back, and an input -1 is dropped as a duplicate whenever any duplicate
	 * exists.
	 */
	public int[] eliminadup(int[] i)
	{
		int dup = 0;
		for (int k = 1; k < i.length; k++)
		for (int j = 0; j < k; j++)
			if (i[k] == i[j])
			{
				i[k] = -1;
				dup++;
				break;
			}
		if (dup == 0) return(i);
        int result[] = new int[i.length - dup];
		int k = 0;
		for (int j = 0; j < i.length; j++)
		{
			if (i[j] == -1) continue ;
			result[k++] = i[j];
		}
		return(result);
	}
	
	/**
	 * Sends the same info request as conf and reparses its bst CDATA. It then reads
	 * primary_node[0], primary_node[1] and so on until getNode returns null, collecting each
	 * trimmed ud_name attribute in document order. A missing CDATA section throws a plain
	 * Exception.
	 */
	public ArrayList nodeList(int connId,String dbName) throws Exception
	{
		ArrayList result = new ArrayList();
		String dbInfo = XMLCommand(connId,dbName,"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><cmd c=\"5\" bits=\"x11\" arc=\"" + dbName + "\"></cmd>");
		log.trace(dbInfo);
		Document document = XMLDocument.createDocument(dbInfo.getBytes(XMLCommand.getEncoding(dbInfo)));
		String xPath;
		Node node = XMLDocument.getNode(document.getDocumentElement(),"bst.$cdata");
		if(node == null) throw new Exception("unable to find CDATA SECTION") ;
		document = XMLDocument.createDocument(node.getNodeValue().trim().getBytes(XMLCommand.getEncoding(node.getNodeValue())));
		for(int index=0 ;;index++)
		{
			 xPath = "primary_node[" + index + "]" ;
			 node = XMLDocument.getNode(document.getDocumentElement(),xPath);
			 if(node==null)
			 {
				 log.trace("getNode returned null on '" + xPath + "'");
				 break ;
			 }
			result.add(((Element)node).getAttribute("ud_name").trim());
		} 
		return (result) ;
	}
	
}
