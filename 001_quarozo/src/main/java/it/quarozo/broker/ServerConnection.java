/*
 * Keeps one socket connection to a database server. Connect opens the socket and logs in,
 * openDatabase caches a Db per name, and every other method packs its arguments into a RawData
 * payload and ServerCommand header fields, hands them to send, then reads header fields or the
 * reply payload back. dbByName holds each open database with idx, ths, thv and vcb handles that
 * are opened on first use, and close or invalidateDatabase releases them. A single
 * current-selection id is shared by all databases. send counts commands, carries the packet
 * counter and warning, and after an I/O error may reconnect once with the saved host, port,
 * database and user and resend the command.
 */
package it.quarozo.broker;

import it.quarozo.db.BtKey;
import it.quarozo.db.Db;
import it.quarozo.db.DbKey;
import it.quarozo.db.Doc;
import it.quarozo.db.HierPath;
import it.quarozo.db.HierTitle;
import it.quarozo.db.KeyPathList;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Table;
import it.quarozo.db.ThsKey;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;
import it.quarozo.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * ServerConnection, a (physical) socket connection to a server.
 * <p>
 * Each connection is identified by host and port number. It keeps track of
 * the start and stop dates, the number of commands sent on the socket and
 * the number of exceptions raised.
 */
public class ServerConnection {
	protected static Log log = (Log)LogFactory.getLogger(java.lang.Class.class);
	/**
	 * Error codes handed to SQLException as the vendor code: every specific code below is this
	 * base plus a fixed offset, so they run from 300 for a socket connect failure to 318 for a
	 * smaller-key read failure.
	 */
	private static final int ServerConnection_BASEERROR=300; 															    // Errore base

	private static final int ServerConnection_CONNECTSOCKETERROR=ServerConnection_BASEERROR; 			// Errore di connect
	private static final int ServerConnection_SENDIOSOCKETERROR=ServerConnection_BASEERROR+1; 			// Errore di comunicazione
	private static final int ServerConnection_WRITEDOCERROR1=ServerConnection_BASEERROR+2;				// Errore in Save Document
	private static final int ServerConnection_WRITEDOCERROR2=ServerConnection_BASEERROR+3;				// Errore in Save Document
	private static final int ServerConnection_WRITEDOCERROR3=ServerConnection_BASEERROR+4;				// Errore in Save Document
	private static final int ServerConnection_WRITEDOCERROR4=ServerConnection_BASEERROR+5;				// Errore in Save Document
	private static final int ServerConnection_UNSUPPORTEDENCODING=ServerConnection_BASEERROR+6;		// Errore di encoding
	private static final int ServerConnection_USERNAMEERROR=ServerConnection_BASEERROR+7;					// Errore Username
	private static final int ServerConnection_BTHANDLEINVALID=ServerConnection_BASEERROR+8;				// Errore Btree
	private static final int ServerConnection_VCBHANDLEINVALID=ServerConnection_BASEERROR+9;			// Errore vcb
	private static final int ServerConnection_OPENIDXFAILED=ServerConnection_BASEERROR+10;				// Open idx failed
	private static final int ServerConnection_READGREATERKEYERROR=ServerConnection_BASEERROR+11;	// Errore read key
	private static final int ServerConnection_OPENTHSFAILED=ServerConnection_BASEERROR+12;				// Open Thesaurus Fallita
	private static final int ServerConnection_CHECKUSERERROR=ServerConnection_BASEERROR+13;			// Errore Login
	private static final int ServerConnection_COLLECTIONPARAMETERENCODINGERROR=ServerConnection_BASEERROR+14;				// Errore Conversione Parametri
	private static final int ServerConnection_NOTIFYUSERPARAMETERENCODINGERROR=ServerConnection_BASEERROR+15;				// Errore Conversione Parametri
	private static final int ServerConnection_FINDENCODINGERROR=ServerConnection_BASEERROR+16;				// Errore Conversione Parametri
	private static final int ServerConnection_UNKNOWNEXCEPTION=ServerConnection_BASEERROR+17;					// Errore Sconosciuto
	private static final int ServerConnection_READSMALLERKEYERROR=ServerConnection_BASEERROR+18;				// Errore read smaller key
	
	// costanti per le opzioni della connessione
	static final int opt_none      = 0;// default:     	
	/**
	 * Option bits OR-ed into options by the caller of Connect. Each flag is its own power of two,
	 * except opt_none and opt_littleEndian, which are both 0 and so only mean that no bit, in
	 * particular not opt_bigEndian, is set. In this class opt_connRefresh, opt_dbRefresh,
	 * opt_logCommand, opt_logStream and opt_bigEndian are read; e.g. options 9 forces a new socket
	 * and turns on command logging.
	 */
	static final int opt_connRefresh = 1;// refresh del socket
	static final int opt_dbRefresh   = 2;// refresh del database
	static final int opt_docNoCache  = 4;// no cache documents
	static final int opt_logCommand  = 8; // log command (true/false)
	static final int opt_logStream   =16; // log stream (true/false)
	static final int opt_bigEndian   =32; // big endian
	static final int opt_littleEndian= 0; // little endian
	static final int opt_queryNoCache= 64;// no cache (super) querys
	static final int opt_numDocNoCache=128;// no cache getNumDoc
	static final int opt_titleNoCache=256;// no cache querys (partial) titles

	/**
	 * Applied to the 32-bit value returned with a key when a frequency is asked for: it clears the
	 * top bit, so 0x80000005 becomes 5 and a frequency is never negative.
	 */
	public static final int keyFrequencyMask= 0x7fffffff; // key frequency mask

	/**
	 * Set from connOptions on each Connect. send reads the two logging bits from it and
	 * openDatabase the refresh bit, and the same value is passed back to Connect when send
	 * reconnects.
	 */
	int options=opt_none;
	
	/**
	 * Packet counter that continues across commands: send stores it in each command before sending
	 * and takes back the value the command leaves, and Connect resets it to 0 whenever a new
	 * socket is opened.
	 */
	private short cmdcounter=(short)0;

	/**
	 * Warning of the last command handed to send, copied in send's finally block, so it is
	 * overwritten even when that command fails.
	 */
	protected StringBuffer warning=null;

	/**
	 * Port Connect uses when the caller passes 0 or a negative port.
	 */
	public final static int defaultServerPort=4859;

	/**
	 * connPort equal to invalidPort is the only test isClosed makes. The constructor and close set
	 * it, and Connect stores the real port only after a socket is open.
	 */
	public final static int invalidPort=-1;
	public final static int dontCarePort=-2;

	boolean invalidate = false;

	/**
	 * 'i' selects little-endian and 'm' big-endian payloads. Connect sets it from opt_bigEndian,
	 * checkUser then takes the ordering of the login reply, and every RawData built here with
	 * byteOrdering uses the value current at that moment.
	 */
	private byte byteOrdering = (byte)'i';	// default: little-endian ordering

	Vector requestQ=new Vector();

	/**
	 * Open databases keyed by the name given to openDatabase. Each DbData keeps the Db plus the
	 * handles of its idx, ths, thv and vcb files. The open methods below fill a handle on first
	 * use and compare it with btInvalid or vcbInvalid, and close and invalidateDatabase close the
	 * handles still open.
	 */
	HashMap dbByName=new HashMap();
	ArrayList opList=new ArrayList();
	
	/**
	 * Connection id given by Connect, passed to every ServerCommand.send and put in the time
	 * stamps of error log lines.
	 */
	private int connId = -1;
	int connPort = invalidPort;
	/**
	 * Host of the current socket. Connect compares the requested host with it, together with
	 * connPort, to decide whether the socket can be reused.
	 */
	String connHost = new String();

	/**
	 * Last database, login user and password, kept so that send can reconnect to the same database
	 * with the same credentials after an I/O error; close clears all three.
	 */
	private String connDB = new String();
	private String connUsr = new String();
	private String connPwd = new String();

	private Socket connSocket;
	/**
	 * Id of the current selection. There is a single value for the whole connection:
	 * storeCurrentSet ignores its dbName argument, so opening or querying another database
	 * replaces it.
	 */
	private String currentSet = null;
	/**
	 * Reader of the last attachment opened with getAttachReader.
	 */
	protected ServerReader serverReader=null;

	int lockCount = 1;
	String threadName=null;

	/**
	 * Time stamps from Text.timeStamp: Connect sets startDate and empties stopDate when it opens a
	 * socket, and close sets stopDate.
	 */
	String  startDate="";
	String  stopDate="";
	
	/**
	 * sendCounter counts calls to send and throwCounter the I/O errors send catches. ownerCommands
	 * counts commands completed on the current socket outside recovery; Connect zeroes it, and
	 * send reconnects after an I/O error only while it is still 0.
	 */
	int     sendCounter=0;
	int     throwCounter=0;
	int     ownerCommands=0;
	
	int     hostIndex=-1;

	/**
	 * Extensions that openIdx, openThs, openThv and openVcb give to the database name through
	 * Text.changeFileExt when the Db has no file name for that file yet.
	 */
	static final String idxExt="idx";
	static final String thsExt="ths";
	static final String thvExt="thv";
	static final String vcbExt="vcb";

	static final int btreeClusterSize=512;
	
	static final int maxBtreeKeyLength=240;

	/**
	 * Mode for openBtree: openThs and openThv pass btreeThs, openIdx passes btreeIdx.
	 */
	static final int btreeThs=256;
	static final int btreeIdx=0;
	
	static final int thskeyMinlen=7;
	/**
	 * Byte that loadThNode writes after a parent name to build the prefix that every child key
	 * read by readMoreKeys must start with.
	 */
	static final int thskeyTerm=1;
	
	/**
	 * Handle value meaning not open. The close methods reject it with an SQLException, and the
	 * open methods compare with it to tell whether a file is already open.
	 */
	static final int btInvalid=-1;
	static final int vcbInvalid=-1;
	
	private static final String InvalidBtHandleString="Invalid btree handle";
	private static final String InvalidVcbHandleString="Invalid vcb handle";

	// frequency field of a vocabulary record
	static final int vocabFrequencyOffset=12;
	/**
	 * getFrequency reads the 32-bit int at byte vocabFrequencyOffset of the vocabulary reply and
	 * keeps its low 24 bits; e.g. 0x0A000010 gives 16.
	 */
	static final int vocabFrequencyMask=0x00ffffff;
		
	
	/**
	 * A new connection is closed until Connect succeeds, because connPort starts as invalidPort.
	 */
	ServerConnection() {
		connPort=invalidPort;
		lockCount=1;
	}

	/**
	 * The closed state depends only on connPort, not on the socket; close and a failed login both
	 * reset it.
	 */
	boolean isClosed() {
		if (connPort==invalidPort)
			return true;
		return false;
	}

	public int getPort() {
		return connPort;
	}

	public String getHost() {
		return connHost;
	}

	String getUsr() {
		return connUsr;
	}

	String getPwd() {
		return connPwd;
	}
	
	/**
	 * Returns the cached Db or opens the database. openDatabase caches the new entry before
	 * returning, so the second lookup finds it, and an open failure surfaces as the SQLException
	 * from send.
	 */
	Db getDb(String dbName) throws SQLException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData!=null)
			return dbData.db;

		openDatabase(dbName);

		if ((dbData=((DbData)dbByName.get(dbName)))!=null)
			return dbData.db;

		return null;
	}
	/**
	 * Drops one database from the cache after closing, in order, its ths, thv, idx and vcb files
	 * and then the database itself; the next getDb opens it afresh. If any close throws, the entry
	 * stays cached.
	 */
	public void invalidateDatabase(String dbName) throws SQLException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData!=null) {
			if (dbData.thsHandle!=btInvalid)
				closeBtree(dbData.db.thsName,dbData.thsHandle);
			if (dbData.thvHandle!=btInvalid)
				closeBtree(dbData.db.thvName,dbData.thvHandle);
			if (dbData.idxHandle!=btInvalid)
				closeBtree(dbData.db.idxName,dbData.idxHandle);
			if (dbData.vcbHandle!=vcbInvalid)
				closeVcb(dbData.db.vcbName,dbData.vcbHandle);
			closeDatabase(dbData.db.name);
			dbByName.remove(dbData.db.name);
		}
	}
	
	/**
	 * Resets port, user, password and database first, so the connection counts as closed even if a
	 * later step fails. Each cached database has its files and itself closed, and an error there
	 * is only logged. Then the socket is shut. The cache, opList and stopDate are reset in
	 * finally, whatever happened.
	 */
	public void close() {
		if (!isClosed()) {
			log.debug("ServerConnection.close(): closing connection");
			connPwd="";
			connUsr="";
			connDB="";
			connPort=invalidPort;

			try {
				Set set=dbByName.keySet();
				Iterator iterator=set.iterator();
				// When send calls close during recovery, recovering is recover_DENYWRITE and send
				// skips every command. These close requests are then not sent, and only the local
				// state and the socket are released.
				while (iterator.hasNext()) {
					String dbName=((String)iterator.next());
					try {
						DbData dbData=((DbData)dbByName.get(dbName));
						if (dbData.thsHandle!=btInvalid)
							closeBtree(dbData.db.thsName,dbData.thsHandle);
						if (dbData.thvHandle!=btInvalid)
							closeBtree(dbData.db.thvName,dbData.thvHandle);
						if (dbData.idxHandle!=btInvalid)
							closeBtree(dbData.db.idxName,dbData.idxHandle);
						if (dbData.vcbHandle!=vcbInvalid)
							closeVcb(dbData.db.vcbName,dbData.vcbHandle);
						log.debug(new StringBuilder().append("ServerConnection.close(): shutting down archive '").append(dbData.db.name).append("'").toString());
						closeDatabase(dbData.db.name);
					} catch (Exception e) {
						log.error(new StringBuilder().append(getClass().getName()).append(".close(): Exception: ").append(e.getMessage()).append(" closing ").append(dbName).toString(),e);
					}
				}
				log.debug(new StringBuilder().append("ServerConnection.close(): closing ").append(connSocket.toString()).toString());
				// Output is shut, then input, then the socket closed; an exception from any of
				// them is caught below and logged.
				connSocket.shutdownOutput();
				connSocket.shutdownInput();
				connSocket.close();
			} catch (Exception e) {
				log.error(new StringBuilder().append("ServerConnection.close(): Exception: ").append(e.getMessage()).toString(),e);
			} finally {
				dbByName.clear();	
				opList.clear();
				stopDate=Text.timeStamp();
			}
			log.debug("ServerConnection.close(): connection closed");
		} else
			log.debug("ServerConnection.close(): connection already closed");
	}

	/**
	 * Keeps the socket when host and port are unchanged and opt_connRefresh is off; otherwise
	 * closes, connects to the first reachable address of the host and logs in. On a kept socket,
	 * different credentials cause a fresh checkUser. A non-empty sUsr is then reported with
	 * notifyUser. Socket failures become SQLException code 300, and login failures are rethrown as
	 * checkUser raised them.
	 */
	void Connect(String sHost, int iPort, int connOptions, String sConnUsr, String sPwd, String sUsr, String sAddr, int connectionId) throws SQLException {
			log.debug("ServerConnection.Connect(): method start");
			log.debug(new StringBuilder().append("ServerConnection.Connect(): sHost: ").append(sHost).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): iPort: ").append(iPort).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): connOptions: ").append(connOptions).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): sConnUsr: ").append(sConnUsr).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): sUsr: ").append(sUsr).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): sAddr: ").append(sAddr).toString());
			log.debug(new StringBuilder().append("ServerConnection.Connect(): connectionId: ").append(connectionId).toString());

			connId = connectionId;
			options = connOptions;

			// e.g. connOptions 32 gives 'm', and any value without bit 32 gives 'i'.
			byteOrdering = (((options & opt_bigEndian) == opt_bigEndian)?(byte)'m':(byte)'i');
			
			if (iPort <= 0)
				iPort=defaultServerPort;

			// close runs first so that cached databases and the old socket are released before the
			// new socket is opened.
			if (connPort != iPort || connHost.compareTo(sHost) != 0 || (options & opt_connRefresh) == opt_connRefresh ) {
				// now connect to host
				log.debug("ServerConnection.Connect(): closing connection");
				close();
				try {
					log.debug(new StringBuilder().append("ServerConnection.Connect(): connecting to: ").append(sHost).toString());
					// Every address of the host is tried in turn. Errors on all but the last are
					// ignored and the last one is rethrown; with two addresses where the first
					// refuses, the second is used. An unknown host is an IOException too and ends
					// as code 300.
					InetAddress[] Host=java.net.InetAddress.getAllByName(sHost);
					for (int i=0; i < Host.length;i++) {
						try {
							connSocket = new java.net.Socket(Host[i],iPort);
							connSocket.setKeepAlive(true);
							log.info(new StringBuilder().append("ServerConnection.Connect(): connected with host '").append(Host[i].getHostName()).append("' at address '").append(Host[i].getHostAddress()).append("' (keepAlive:").append(connSocket.getKeepAlive()).append(", ").append(connSocket.toString()).append(")").toString());
							break;
						}
						catch (java.io.IOException e) {
							if (i==Host.length-1) {
								log.error(new StringBuilder().append("ServerConnection.Connect(): unable to connect ").append((e.getCause()!=null)?(e.getCause().toString()):(e.toString())).toString(),e);
								throw e;
							} 
						}
					}
		
					// Counters and dates are reset only once a socket exists, so a failed attempt
					// leaves stopDate as close set it.
					cmdcounter=0;
					
					connPort = iPort;
					connHost = sHost;
		
					startDate=Text.timeStamp();
					sendCounter=0;
					throwCounter=0;
					ownerCommands=0;
					stopDate="";

					// Stored before checkUser so that the credential comparison further down finds
					// them equal and does not log in a second time; if login fails, close clears
					// them again.
					connUsr = sConnUsr;
					connPwd = sPwd;
					try {
						log.debug(new StringBuilder().append("ServerConnection.Connect(): checking user: ").append(sConnUsr).toString());
						checkUser(sConnUsr, sPwd);
					} catch (SQLException e) {
						log.error(new StringBuilder().append("ServerConnection.Connect(): checkUser('").append(sConnUsr).append("') failed!").toString(),e);
						close();
						throw e;
					}

				} catch (java.io.IOException e) {
					log.error(new StringBuilder().append("ServerConnection.Connect(): IOException: ").append(e.getMessage()).toString(),e);
					throw  new SQLException(e.getMessage(),"Unknown",ServerConnection_CONNECTSOCKETERROR);
				}
			}
			// Reached also when the socket was reused. A change of user or password means a new
			// login on the same socket, and the new values are stored only once checkUser returns.
			if ((connUsr.compareTo(sConnUsr)!=0)||(connPwd.compareTo(sPwd)!=0)) {
				log.debug(new StringBuilder().append("ServerConnection.Connect(): checking user: ").append(sConnUsr).toString());
				checkUser(sConnUsr, sPwd);
				connUsr = sConnUsr;
				connPwd = sPwd;
			}				
			// notifyUser itself skips the request when name and address equal the last ones sent.
			if (sUsr!=null && sUsr.length()>0) {
				log.debug(new StringBuilder().append("ServerConnection.Connect(): notifying user: ").append(sUsr).toString());
				notifyUser(sUsr, sAddr);
			}
			log.debug("ServerConnection.Connect(): method end");
	}

	/**
	 * Same as the other Connect, then opens or reuses sDB and returns its Db. send uses this form
	 * when it reconnects.
	 */
	Db Connect(String sHost, int iPort, String sDB, int connOptions, String sConnUsr, String sPwd, String sUsr, String sAddr, int connectionId) throws SQLException {
		Connect(sHost, iPort, connOptions, sConnUsr, sPwd, sUsr, sAddr, connectionId);
		return openDatabase(sDB);
	}
	
	/**
	 * Sends only the database name. The cache entry is left alone, so callers remove it
	 * themselves, as invalidateDatabase does.
	 */
	void closeDatabase(String dbName) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)94,(byte)0,(short)-1,dbName.getBytes(),null);

		send(theCommand);
  }

	/**
	 * Unless opt_dbRefresh is set, a cached Db is returned without contacting the server.
	 * Otherwise the reply is parsed into a new Db that replaces any cached DbData, connDB is
	 * updated for reconnection, and the current selection is forgotten.
	 */
	public Db openDatabase(String dbName) throws SQLException {
		// se ho già in lista e non ho richiesto un refresh ritorno il db
		if ((options & opt_dbRefresh)==0) { 
			DbData dbData=(DbData)dbByName.get(dbName);
			if (dbData!=null) {
				connDB=dbName;
				return dbData.db;
			}
		}

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)57,(byte)0,(short)-1,dbName.getBytes(),null);

		send(theCommand);
		
		// The Db is built from the reply payload together with host and port.
		Db retval=new Db(connHost, connPort, dbName, theCommand.rawData);
		dbByName.put(dbName, new DbData(retval));

		connDB=dbName;

		// se c'era un current set lo dimentico
		storeCurrentSet(dbName,null);

		return retval;
  }
	
	/**
	 * Asks the server again but copies only the document and key counts and the time value into
	 * the Db already cached. Db references held elsewhere therefore see the new numbers, and the
	 * open file handles stay valid.
	 */
	Db updateDbInfo(String dbName) throws SQLException {
		DbData dbData=(DbData)dbByName.get(dbName);
		// se non c'è avvio una openDatabase viceversa aggiorno l'oggetto Db
		if (dbData==null) {
			return openDatabase(dbName);
		}

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)57,(byte)0,(short)-1,dbName.getBytes(),null);

		send(theCommand);
		Db result=new Db(connHost, connPort, dbName, theCommand.rawData);

		// set the fields
		dbData.db.totDocs=result.totDocs;
		dbData.db.catDocs=result.catDocs;
		dbData.db.delDocs=result.delDocs;
		dbData.db.totKeys=result.totKeys;
		dbData.db.when=result.when;		

		return dbData.db;
	}
	
	/**
	 * Payload is the query in CP1252, a NUL, the sort text and a NUL; e.g. query 'a' with an empty
	 * sort gives the three bytes 'a', 0, 0. An encoding failure becomes code 316.
	 */
	QueryResult find(String dbName, String query, String sort, int mode, int adj, int maxd, QKeys qk) throws SQLException {
		RawData rec=new RawData(query.length()+1+sort.length()+1, byteOrdering);
		byte[] bQuery;
		try {
			bQuery=query.getBytes("CP1252");
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(new StringBuilder().append(getClass().getName()).append(".find() ").append(e.toString()).toString(),"Unknown",ServerConnection_FINDENCODINGERROR);
		}

		int offset=rec.write(0, bQuery, 0, query.length());
		rec.writeByte(offset++, (byte)0);
		offset+=rec.write(offset, sort.getBytes(), 0, sort.length());
		rec.writeByte(offset++, (byte)0);
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)70,(byte)mode,(short)-1,dbName.getBytes(),rec);
	
		// Header fields carry the rest: bits 24 to 30 of mode go to Cancellato (mode 0x03000008
		// gives 3), adj goes to size, and the low 16 bits of maxd go to NDoc, so maxd 70000
		// becomes 4464.
		theCommand.Cancellato=(byte)((mode & 0x7f000000)>>24);
		theCommand.Occupato=(byte)0xCD;
		theCommand.size=adj;
		theCommand.NDoc=maxd & 0xffff;
		
		// Bit 8 of mode selects a fixed non-zero OffPad; otherwise OffPad is 0.
		if ((mode&8)==8)
			theCommand.OffPad=0x50001;
		else
			theCommand.OffPad=0;
		
		send(theCommand);

		// The current set is read before it is replaced and is passed on only when mode has bit
		// 0x20; the new result's id then becomes the current set.
		QueryResult qr=new QueryResult(theCommand, query, sort, mode, adj, maxd, ((mode&0x20)==0)?null:getCurrentSet(dbName));
		storeCurrentSet(dbName, qr.id);
		
		// When a QKeys is given it is filled from the start of the reply payload; an encoding
		// failure there becomes code 306.
		if (qk!=null)
			try {
				qk.feed(theCommand.rawData,0);
			} catch (UnsupportedEncodingException e) {
				throw new SQLException(new StringBuilder().append(getClass().getName()).append(".find() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
			}
		
		return qr;
  }
	
	/**
	 * Sends the rule text as payload with subcommand 1 and wraps the reply in a QueryResult whose
	 * id becomes the current set.
	 */
	QueryResult findProj(String dbName, String rule) throws SQLException {
		RawData rec=new RawData(rule.length()+1, byteOrdering);
		rec.write(0,rule.getBytes(),0,rule.length());
		
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)113,(byte)1,(short)-1,dbName.getBytes(),rec);
		
  	send(theCommand);
  	QueryResult qr = new QueryResult(theCommand, rule, "", 1, 0, 0, null);
  	storeCurrentSet(dbName, qr.id);
  	return qr;

  }

	/**
	 * The integer rule travels as the subcommand byte, so only its low 8 bits reach the server;
	 * e.g. 260 is sent as 4.
	 */
	QueryResult findHier(String dbName, String selOrRange, int rule) throws SQLException {
		RawData rec=new RawData(selOrRange.length()+1,byteOrdering);
		rec.write(0,selOrRange.getBytes(),0,selOrRange.length());
		
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)116,(byte)rule,(short)-1,dbName.getBytes(),rec);

  	send(theCommand);
  	QueryResult qr = new QueryResult(theCommand, selOrRange, "", rule, 0, 0, null);
  	storeCurrentSet(dbName, qr.id);
  	return qr;
  }

	/**
	 * Payload is selOrRange, a comma and the rule, e.g. '10-20' and 'x' give '10-20,x', sent with
	 * subcommand 0.
	 */
	QueryResult findHier(String dbName, String selOrRange, String rule) throws SQLException {
		RawData rec=new RawData(selOrRange.length()+1+rule.length()+1, byteOrdering);
		rec.write(0,selOrRange.getBytes(),0,selOrRange.length());
		rec.writeByte(selOrRange.length(), (byte)',');
		rec.write(selOrRange.length()+1, rule.getBytes(), 0, rule.length());
				
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)116,(byte)0,(short)-1,dbName.getBytes(),rec);

  	send(theCommand);
  	QueryResult qr = new QueryResult(theCommand, selOrRange, rule, 0, 0, 0, null);
  	storeCurrentSet(dbName, qr.id);
  	return qr;

  }

	/**
	 * The document number goes in NDoc with the other header fields zeroed. The QueryResult
	 * records the number as text and 'sons' as its sort.
	 */
	QueryResult findSons(String dbName, int numDoc) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)119,(byte)2,(short)-1,dbName.getBytes(),null);
		theCommand.NDoc=numDoc;
		theCommand.Cancellato = 0; 
		theCommand.Occupato = 0;
		theCommand.size = 0;
		
		send(theCommand);
		QueryResult qr = new QueryResult(theCommand, "" + numDoc, "sons", 0, 0, 0, null);
		storeCurrentSet(dbName, qr.id);
		return qr;
  }

	/**
	 * Makes id current. When it differs from the stored one, a getNumDoc with position -1 (so NDoc
	 * 0) is sent for it before it is recorded; when it is already current, no request is made. The
	 * stored value is per connection, not per database.
	 */
	public void setCurrentSet(String dbName, String id) throws SQLException {
		String currentSet=getCurrentSet(dbName);
		if (currentSet == null || currentSet.compareTo(id)!=0 ) {
			getNumDoc(dbName, id, -1);
			storeCurrentSet(dbName, id);
		}
	}

	private void storeCurrentSet(String dbName, String id) {
		this.currentSet=id;
	}	
	public String getCurrentSet(String dbName) throws SQLException {
		return currentSet;
	}

	/**
	 * Returns the reply payload as text up to its first NUL.
	 */
	String getInfo() throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)117,(byte)1,(short)-1,"".getBytes(),null);
		theCommand.NDoc=0;

		send(theCommand);
		return theCommand.rawData.readString(0,theCommand.rawData.indexOf(0));
  }

	/**
	 * Payload is [libName NUL] function NUL parameters NUL in a buffer of at least 256 bytes. The
	 * subcommand is 1, plus 2 when a library name is given, plus 4 unless discard; e.g. a library
	 * with discard false gives 7. The reply is a list of NUL-terminated strings ended by an empty
	 * one, and a leading space of an item is dropped.
	 */
	Vector lib(String dbName, String libName, String function, String parameters, boolean discard, ServerObserver o) throws SQLException {
		// libName, function e parameters sono separati da zeri
		int libNameSubCommand=0;
		// libName is trimmed in place, so a blank name counts as no name in the size and layout
		// below.
		if (libName!=null && !((libName=libName.trim()).equals("")))
			libNameSubCommand=2;
		int size=((libName!=null && !libName.equals(""))?libName.length()+1:0)+function.length()+1+parameters.length()+1;
		if (size < 256)
			size=256;
		RawData rec=new RawData(size, byteOrdering);

		int pos=0;
		if (libNameSubCommand!=0) {
			pos+=rec.write(pos, libName.getBytes(), 0, libName.length());
			pos+=rec.writeByte(pos, (byte)0);
		}
		pos+=rec.write(pos, function.getBytes(), 0, function.length());
		pos+=rec.writeByte(pos, (byte)0);
  	pos+=rec.write(pos, parameters.getBytes(), 0, parameters.length());
		pos+=rec.writeByte(pos, (byte)0);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-102,(byte)(1+libNameSubCommand+(discard?0:4)),(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=0;
		theCommand.observer=o;

		send(theCommand);

		Vector result=new Vector();
		rec = theCommand.rawData;
		int start=0;
		// Parsing 'ab' NUL ' cd' NUL NUL gives 'ab' (from 0 to the first NUL), then 'cd' (space
		// dropped), then stops at the two adjacent NULs. A reply that starts with NUL gives an
		// empty Vector.
		while (true) {
			int stop=rec.indexOf(0,start+1);
			if ((start == 0 && rec.readByte(0)==0) || (start > 0 && (stop - start) == 1))
				break;
			int from=(start==0?0:start+1);
			if (rec.readByte(from)==' ')
				result.add(rec.readString(from+1,stop-from-1));
			else
				result.add(rec.readString(from,stop-from));
			start=stop;
		} 
		return result;
	}

  /**
   * selPos is 0-based and sent as selPos+1 in NDoc; the count comes back in NDoc. The selection
   * becomes current. When docDb is given it is emptied and, if the reply sets Cancellato, filled
   * with the database name found in the reply's db field up to its NUL.
   */
  int getNumDoc(String dbName,String selId,int selPos, StringBuffer docDb) throws SQLException {
		RawData rec=new RawData(selId.length()+1, byteOrdering);
		rec.write(0,selId.getBytes(),0,selId.length());
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)56,(byte)(8+8),(short)-1,dbName.getBytes(),rec);
  	theCommand.NDoc=selPos+1;
  	theCommand.Cancellato = 0;
  	
  	send(theCommand);
  	storeCurrentSet(dbName, selId);
  	if (docDb!=null) {
  		docDb.setLength(0);
  		if (theCommand.Cancellato!=0)
  			docDb.append(new String(theCommand.db,0,Text.indexOf(theCommand.db,(char)0)));
  	}
  	return theCommand.NDoc;
  }

  int getNumDoc(String dbName,String selId,int selPos) throws SQLException {
  	return getNumDoc(dbName,selId,selPos,null);
  }
  
	/**
	 * With non-empty rules the rules text is sent and bit 1 is added to mode, e.g. mode 4 becomes
	 * 5. The Doc is built with getDb, which may open the database if this connection has not
	 * cached it.
	 */
	Doc getDoc(String dbName, int numDoc, int mode, String rules) throws SQLException {
		boolean haveRules=(rules!=null && rules.length()>0);
		RawData rec=(!haveRules?(RawData)null:new RawData(rules.length()+1, byteOrdering));
		if (haveRules)
			rec.write(0,rules.getBytes(),0,rules.length());		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)76,(byte)((mode|(haveRules?1:0))),(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=numDoc;

		send(theCommand);
		return new Doc(getDb(dbName),numDoc,theCommand.rawData,mode,rules);
	}
	
  Doc getDoc(String dbName,int numDoc,int mode) throws SQLException {
  	return getDoc(dbName,numDoc,mode,null);
  }

  /**
   * Fetches the document at 0-based selPos of selection selId. Payload is the id, then '*' and the
   * rules when rules are given. NDoc is sent as selPos+1, and the Doc gets the document number
   * returned in NDoc. The selection becomes current.
   */
  Doc getDoc(String dbName, String selId, int selPos, int mode, String rules) throws SQLException {
		boolean haveRules=(rules!=null && rules.length()>0);
		RawData rec=new RawData(selId.length()+1+(haveRules?(1+rules.length()):0), byteOrdering);
		rec.write(0,selId.getBytes(),0,selId.length());
		if (haveRules) {
			rec.writeByte(selId.length(),(byte)'*');
			rec.write(selId.length()+1,rules.getBytes(),0,rules.length());		
		}

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)56,(byte)(16+64),(short)-1,dbName.getBytes(),rec);
  	theCommand.NDoc=selPos+1;
  	theCommand.Cancellato=0;

  	send(theCommand);

  	storeCurrentSet(dbName, selId);

  	return new Doc(getDb(dbName), theCommand.NDoc, theCommand.rawData);
  }

  Doc getDoc(String dbName, String selId, int selPos, int mode) throws SQLException {
  	return getDoc(dbName, selId, selPos, mode, null);
  }
  
  /**
   * Payload is two ints, the document number and a 0 that ends the list; relaz 0 and totDoc 1 ask
   * for one title.
   */
  Title getTitle(String dbName,int numDoc) throws SQLException {
		RawData rec=new RawData(8, byteOrdering);
		rec.writeInt(0,numDoc);
		rec.writeInt(4,0);

  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-107,(byte)0,(short)-1,dbName.getBytes(),rec);
  	theCommand.relaz=0;
  	theCommand.totDoc=1;

  	send(theCommand);
  	
  	try {
  		return new Title(theCommand.rawData);
  	} catch (UnsupportedEncodingException e) {
  		throw new SQLException(new StringBuilder().append(getClass().getName()).append(".getTitle() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
  	}
  }

	/**
	 * Installs titleString as the title rule only around this one read and restores the server's
	 * rule afterwards; with a null or empty titleString the current rule is used.
	 */
	Title getTitle(String dbName,int numDoc,String titleString) throws SQLException {
		if (titleString!=null && titleString.length()>0)
				setTitleRule(dbName,titleString);
		Title result = getTitle(dbName, numDoc);
		if (titleString!=null && titleString.length()>0)
				restoreTitleRule(dbName);	
		return result;
	}

	/**
	 * Sends the rule in ISO-8859-1 followed by a NUL; an encoding failure becomes code 306. The
	 * rule stays in effect until restoreTitleRule.
	 */
	void setTitleRule(String dbName, String titleString) throws SQLException {
		  byte[] bString;
  		try {
			  bString=titleString.getBytes("ISO-8859-1");
		  } catch (UnsupportedEncodingException e) {
		  	throw new SQLException(new StringBuilder().append(getClass().getName()).append(".setTitleRule() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
		  }
		  RawData rec=new RawData(bString.length+1);
  		rec.write(0,bString,0,bString.length);
  		rec.writeByte(bString.length,(byte)0);
  		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-104,(byte)0,(short)-1,dbName.getBytes(),rec);
  		send(theCommand);
	}	
  void restoreTitleRule(String dbName) throws SQLException {
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-104,(byte)1,(short)-1,dbName.getBytes(),null);
		send(theCommand);		
	}

  Vector getTitles(String dbName,QueryResult qr, int selPos, int count, String titleString) throws SQLException {
  	return getTitles(dbName, qr, selPos, count, titleString, 0);
  }
  
  Vector getFullTitles(String dbName,QueryResult qr, int selPos, int count, String titleString) throws SQLException {
  	return getTitles(dbName, qr, selPos, count, titleString, 2);
  }
  
  /**
   * count gives direction and size. A positive count reads positions selPos+1, selPos+2 and so on;
   * a negative one reads selPos+1, selPos and so on downward. E.g. selPos 9 and count -3 send 10,
   * 9, 8 and a closing 0. The reply holds one int per title followed by NUL-separated title texts.
   * Any failure, including one from send, becomes code 317, and the title rule is restored in
   * finally. The options parameter hides the field of the same name.
   */
  Vector getTitles(String dbName,QueryResult qr, int selPos, int count, String titleString, int options) throws SQLException {
  	Vector result=null;
  	int modCount=(count>0?count:-count);
  	
  	// set the specified title rule
		if (titleString!=null && titleString.length()>0)
			setTitleRule(dbName,titleString);

		try {
	  	// The selection must be current on the server before positions inside it are sent.
	  	setCurrentSet(dbName,qr.id);
			RawData rec=new RawData((1+modCount)*4, byteOrdering);
	
	  	for (int index=0;index<modCount;index++) {
	  		rec.writeInt(index*4,selPos+1+(index*(count>0?1:-1)));
	  	}
			rec.writeInt((modCount)*4,0);
			
			// When the count does not fit in a short, bit 4 is set, the high half of count goes to
			// level and totDoc gets the low half; e.g. count 70000 gives level 1 and totDoc 4464.
			if ((short)modCount != modCount) // solo se overflow
				options|=4;
	
	  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-107,(byte)(1 | options),(short)-1,dbName.getBytes(),rec);
	  	if ((short)modCount == modCount)
	  		theCommand.level = 0; // default
	  	else
	  		theCommand.level = (short)((count&0xffff0000)>>16);
	  	theCommand.relaz=0;
	  	theCommand.totDoc=(short)modCount;
	
	  	send(theCommand);
	
	  	result = new Vector(modCount);
	  	
			// Title texts start right after the int array. Each pass moves offset past the next
			// NUL, and the title at position index takes its int from index*4.
			int offset=4*modCount;
			for (int index=0;index<modCount;offset=1+theCommand.rawData.indexOf(0,offset),index++)
				try {
					result.add(new Title(theCommand.rawData,index*4,offset,theCommand.rawData.indexOf(0, offset)));
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(new StringBuilder().append(getClass().getName()).append(".getTitles() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
				}
				
  	} catch (Exception e)	{
  		throw new SQLException(new StringBuilder().append(getClass().getName()).append(".getTitles() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNKNOWNEXCEPTION);
	  } finally {
	  	// restore all title rule
		  if (titleString!=null && titleString.length()>0)
		  	restoreTitleRule(dbName);
		}

		return result;
  }
  
  /**
   * Makes the selection current, then asks with subcommand 1 for the single title at 0-based
   * selPos, sent as selPos+1.
   */
  Title getTitle(String dbName, QueryResult qr, int selPos) throws SQLException {
		setCurrentSet(dbName,qr.id);
		RawData rec=new RawData(8, byteOrdering);
		rec.writeInt(0,selPos+1);
		rec.writeInt(4,0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-107,(byte)1,(short)-1,dbName.getBytes(),rec);
		theCommand.relaz=0;
		theCommand.totDoc=1;

		// send
		send(theCommand);

		try {
			return new Title(theCommand.rawData);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(new StringBuilder().append(getClass().getName()).append(".getTitle() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
		}
	}
  
  Title getTitle(String dbName, QueryResult qr, int selPos, String titleString) throws SQLException {
		if (titleString!=null && titleString.length()>0)
				setTitleRule(dbName,titleString);
		Title result = getTitle(dbName, qr, selPos);
		if (titleString!=null && titleString.length()>0)
				restoreTitleRule(dbName);	
		return result;
  }
  
  /**
   * Payload is the selection id, a NUL, the rule and a NUL; options is the subcommand byte. The
   * sorted result is a new QueryResult built from the old one, the rule, the db field of the reply
   * and the reply's encoding. The current set is not changed.
   */
  QueryResult sortQueryResult(String dbName, QueryResult qr, String rule, byte options) throws SQLException {
		RawData rec=new RawData(rule.length()+1+qr.id.length()+1, byteOrdering);
		int offset=rec.write(0,qr.id.getBytes(),0,qr.id.length());
		offset+=rec.writeByte(offset,(byte)0);
		offset+=rec.write(offset,rule.getBytes(),0,rule.length());
		offset+=rec.writeByte(offset,(byte)0);
	  ServerCommand theCommand=new ServerCommand(connSocket,(byte)100,options,(short)-1,dbName.getBytes(),rec);	  
	  send(theCommand);
	  return new QueryResult(qr,rule,theCommand.db,theCommand.rawData.encoding);
  }
  
	/**
	 * Login. Payload is user, NUL, password, NUL, NUL, each char cut to its low 8 bits and then
	 * scrambled in place; a checksum of each name goes in Cancellato and Occupato. A reply size of
	 * 0 or -1 rejects the login with code 313. Otherwise the user becomes lastUserName and the
	 * reply's byte order becomes the connection's.
	 */
	void checkUser(String sUsr, String sPwd) throws SQLException {
		log.debug(new StringBuilder().append("ServerConnection.checkUser(): sUsr: ").append(sUsr).toString());
		final int Seed=0;
		int j;
		// Utente e password vengono spediti criptati insieme ai rispettivi checksum

		if (sUsr==null || sUsr.length()==0 || sUsr.charAt(0)=='\0')
			throw new SQLException("Username required","Unknown",ServerConnection_USERNAMEERROR);

		log.debug("ServerConnection.checkUser(): inserting sUsr and sPwd in a byte array");
		// Array length is the user length plus the password length plus 3; e.g. user 'ab' with an
		// empty password gives 'a', 'b', 0, 0, 0.
		byte[] theBytes=new byte[sUsr.length()+1+sPwd.length()+1+1];
		
		for (j=0;j<sUsr.length();j++)
			theBytes[j]=(byte)sUsr.charAt(j);
		theBytes[sUsr.length()]=0;
		for (j=0;j<sPwd.length();j++)
			theBytes[sUsr.length()+1+j]=(byte)sPwd.charAt(j);
		theBytes[sUsr.length()+1+j]=0;
		theBytes[sUsr.length()+1+j+1]=0;
		
		log.debug("ServerConnection.checkUser(): created byte array");
		
		log.debug("ServerConnection.checkUser(): creating checksum for user");
		byte CheckSumPassword=0;
		// CHECKSUM_UTENTE=somma di tutti i caratteri dell'utente
		j=0;

		// Seed is 0, so the start value is 0 and the first character adds nothing. Summing runs
		// from the second character up to the NUL in byte arithmetic that wraps: for 'abc' the sum
		// is 98+99=197, stored as the byte -59.
		byte CheckSumUser=(byte)((int)Seed%(int)theBytes[j++]);

		while (theBytes[j]!='\0')
			CheckSumUser+=theBytes[j++];

		log.debug(new StringBuilder().append("ServerConnection.checkUser(): checksum for user is: ").append(Integer.toHexString(CheckSumUser)).append(" (1 byte)").toString());
		log.debug("ServerConnection.checkUser(): creating checksum for pwd");
		// CHECKSUM_PASSWORD=somma di tutti i caratteri della password
		boolean DoingPassword=false;
		// SKIP NULL
		j++;
		// j has just passed the NUL after the user. An empty password leaves its checksum at 0;
		// otherwise the same rule as for the user applies.
		if (DoingPassword=theBytes[j]!='\0') {
			CheckSumPassword=(byte)((int)Seed%(int)theBytes[j++]);
			while(theBytes[j]!='\0')
				CheckSumPassword+=theBytes[j++];
		}

		log.debug(new StringBuilder().append("ServerConnection.checkUser(): checksum for pwd is: ").append(Integer.toHexString(CheckSumPassword)).append(" (1 byte)").toString());
		
		log.debug("ServerConnection.checkUser(): encrypting byte array");
		// CriptSeed is incremented and, when odd, doubled before each byte. This gives 2, 6, 14,
		// 30, 62, 126, 254, and then 254 for every later byte after the 0xff mask. Each character
		// gets that value added, each of the first two NULs is replaced by it, and the loop stops
		// after the second, leaving the last byte 0. For user 'ab' with no password the bytes
		// become 'a'+2, 'b'+6, 14, 30, 0.
		int CriptSeed=Seed;
		j=0;
		DoingPassword=false;
		while(true) {
			CriptSeed++;
			if ((CriptSeed & 0x1)!=0)
				CriptSeed*=2;
			if (theBytes[j]=='\0') {
				theBytes[j]=(byte)(CriptSeed & 0xff);
				if (DoingPassword)
					break;
				DoingPassword=true;
			} else {
				theBytes[j]+=(byte)(CriptSeed & 0xff);
			}
			j++;
		}

		log.debug("ServerConnection.checkUser(): encrypted byte array");
		// spedisco username e password criptata
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-96,(byte)0,(short)-1,theBytes,null);
		// The two checksums travel in header fields, not in the payload.
		theCommand.Cancellato = CheckSumUser;
		theCommand.Occupato = CheckSumPassword;
			
		log.debug("ServerConnection.checkUser(): sending command 'MSG_CHECK_USER' [0xA0]...");
		send(theCommand);

		if (theCommand.size==0 || theCommand.size==-1) {
			throw new SQLException("Invalid login","Unknown",ServerConnection_CHECKUSERERROR);
		} else {
			// With lastUserName set here, a later notifyUser with this same name and the same
			// address as last time is skipped as a repeat.
			lastUserName=sUsr;
			byteOrdering=theCommand.rawData.byteOrdering;
		}
		
		log.debug("ServerConnection.checkUser(): user checked. Exiting...");
	}	

	/**
	 * Buffer size for saveDoc: the fixed area pointLen plus, for each field after the first that
	 * has no fixed width, its length plus a NUL. A further 4 bytes are added when attribute 0x40
	 * is set, or when the field is empty and 0x200000 is set. E.g. fields 'abc' with 0x40 and ''
	 * with 0x200000 add 4+4 and 1+4, so pointLen+13.
	 */
	int getDocSize(Db db, Doc doc) {
		int result=db.pointLen; 

		Table table=db.tables(doc.tableIndex);

		// Scorro la tavola (skip al primo elemento)
		for (int index=1;index<table.elements;index++) {
			// Solo i non puntati
			if (table.fields(index).pointLen==0) {
				int fieldSize=doc.fields(index).length()+1;
				result+=fieldSize;
				// 4 byte in più per la long spacer (0x40: sempre, 0x200000: solo se vuoto)
				if (((table.fields(index).attributes & 0x40)==0x40) ||
						(fieldSize==1 && 
						((table.fields(index).attributes & 0x200000)==0x200000)))
							result+=4;
			}
		}
		return result;
	}
	
	/**
	 * Serialises the document into two areas. The fixed area of pointLen bytes starts with the
	 * table index and then holds, field by field from index 1, either a fixed-width field or a
	 * 4-byte offset into the variable area, which begins at pointLen. size tells the server the
	 * variable area's length. After sending, doc.numDoc takes the number the server returns.
	 */
	public Doc saveDoc(Db db, Doc doc, int mode) throws SQLException {
		// Scrivo il doc
		int buffersize=getDocSize(db, doc);
		RawData rawData=new RawData(buffersize, db.byteOrdering);

		int pointOffset=0; // pOffPad
		int padOffset=db.pointLen; // lOffPad
		Table table=db.tables(doc.tableIndex);
		rawData.writeByte(pointOffset++,(byte)doc.tableIndex);

		// Scorro la tavola (skip al primo elemento)
		for(int index=1;index<table.elements;index++) {
			int dataSize=doc.fields(index).length();
			int fieldSize;
			
			// A fixed-width field is copied up to its width and padded with spaces: with width 5,
			// 'abcdefg' becomes 'abcde' and 'ab' becomes 'ab' followed by three spaces.
			if ((fieldSize=table.fields(index).pointLen)!=0) {
				// Solo i puntati
				int dataLen=dataSize<fieldSize?dataSize:fieldSize;
				// Spedisco n BYTE (caratteri)
				byte[] bField;
				try {
					bField = doc.fields(index).getContent().getBytes("ISO-8859-1");	
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(new StringBuilder().append(getClass().getName()).append(".saveDoc() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
				}
				rawData.write(pointOffset,bField,0,dataLen);
				pointOffset+=dataLen;
				// Padding del non utilizzato
				if (dataLen<fieldSize) {
					rawData.set(pointOffset,(byte)' ',fieldSize-dataLen);
					pointOffset+=fieldSize-dataLen;
				}
			} else {
				// Solo i non puntati: mi salvo l'offset
				if (rawData.writeInt(pointOffset,padOffset-db.pointLen)!=4) {
					String message=new String(new StringBuilder().append(getClass().getName()).append(".savedoc() Error writing data (1).").toString());
					log.error(message);
					throw new SQLException(message,"Unknown",ServerConnection_WRITEDOCERROR1);
				}
				pointOffset+=4;
				
				// Se ho lunghezza>0 scrivo
				if (dataSize!=0 ) {
					byte[] bField;
					try {
						bField = doc.fields(index).getContent().getBytes("ISO-8859-1");		
					} catch (UnsupportedEncodingException e) {
						throw new SQLException(new StringBuilder().append(getClass().getName()).append(".saveDoc() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
					}
					if (rawData.write(padOffset,bField,0,dataSize) != dataSize) {
						String message=new String(new StringBuilder().append(getClass().getName()).append(".savedoc() Error writing data (2).").toString());
						log.error(message);
						throw new SQLException(message,"Unknown",ServerConnection_WRITEDOCERROR2);
					}
					padOffset+=dataSize;
				}
				// Un byte a zero
				if (rawData.writeByte(padOffset++,(byte)0)!=1) {
					String message=new String(new StringBuilder().append(getClass().getName()).append(".savedoc() Error writing data (3).").toString());
					log.error(message);
					throw new SQLException(message,"Unknown",ServerConnection_WRITEDOCERROR3);
				}
				// A zero int follows the NUL for a non-empty field with attribute 0x40, or for an
				// empty one with 0x200000.
				if (
						// Mi salvo con una long spacer se non vuoto
						(dataSize>0 && ((table.fields(index).attributes & 0x40)==0x40)) ||
						// Mi salvo con una long spacer se vuoto e con il flag
						(dataSize==0 && ((table.fields(index).attributes & 0x200000)==0x200000))) {
					if (rawData.writeInt(padOffset,0)!=4) {
						String message=new String(new StringBuilder().append(getClass().getName()).append(".savedoc() Error writing data (4).").toString());
						log.error(message);
						throw new SQLException(message,"Unknown",ServerConnection_WRITEDOCERROR4);
					}
					padOffset+=4;
				}
			}
		}

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)83,(byte)mode,(short)-1,db.name.getBytes(),rawData);

		theCommand.NDoc=doc.numDoc;
		theCommand.Occupato=0;
		theCommand.Cancellato=0;
		theCommand.size=padOffset-db.pointLen;

		// send
		send(theCommand);
		doc.numDoc=theCommand.NDoc;
	
		// Mode 0x100 returns a Doc parsed from the reply, and mode 0x200 reads the saved document
		// back by number; otherwise the same Doc object is returned with its number updated.
		if ((mode&0x100)!=0)
			return new Doc(db, doc.numDoc, theCommand.rawData);
		else if ((mode&0x200)!=0)
			return getDoc(db.name, doc.numDoc, 0);
		return doc;
	}

	// Operazioni sulle selezioni
	String createEmptySel(String dbName) throws SQLException {
		// Subcommand 0x80 creates an empty selection; its id is read from the reply's db field up
		// to the NUL and made current.
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-103,(byte)0x80,(short)-1,dbName.getBytes(),null);

		send(theCommand);

		String retval= new String(theCommand.db,0,Text.indexOf(theCommand.db,(char)0));
		storeCurrentSet(dbName, retval);
		return retval;
	}

	/**
	 * Sends the document number alone in NDoc; nothing is read from the reply.
	 */
	public void unlockDoc(String dbName, int docNumber) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)85,(byte)0,(short)-1,dbName.getBytes(),null);
		theCommand.NDoc=docNumber;

		send(theCommand);
	}

	/**
	 * Adds one document. A QueryResult without an id first gets a new empty selection. Payload is
	 * the number as an int, then the id and a NUL. qr.elements is set from the NDoc the server
	 * returns, and the selection becomes current.
	 */
	public void addToQueryResult(String dbName,QueryResult qr, int numDoc) throws SQLException {
		if (qr.id==null) // creo la selezione se manca
			qr.id=createEmptySel(dbName);
		RawData rec=new RawData(qr.id.length()+1+4, byteOrdering);
		rec.writeInt(0,numDoc);
		rec.write(4,qr.id.getBytes(),0,qr.id.length());
		rec.writeByte(4+qr.id.length(),(byte)0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-103,(byte)65,(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=1;

		// send
		send(theCommand);
		qr.elements = theCommand.NDoc;
		storeCurrentSet(dbName, qr.id);
	}
	
	/**
	 * Adds each document through the single-document form, using posDb[index] as its database, so
	 * posDb must have at least as many entries as numDoc. One request is sent per document.
	 */
	public void addToQueryResult(String dbName,QueryResult qr, int[] numDoc, String[] posDb) throws SQLException {
		if (qr.id==null) // creo la selezione se manca
			qr.id=createEmptySel(dbName);
		for (int index=0;index<numDoc.length;index++)
			addToQueryResult(posDb[index],qr,numDoc[index]);
	}
	/**
	 * Batch form: all numbers as ints, then the id and a NUL, with the count in NDoc; e.g. three
	 * numbers and id 'S1' make 12 + 2 + 1 bytes.
	 */
	public void addToQueryResult(String dbName,QueryResult qr, int[] numDoc) throws SQLException {
		if (qr.id==null) // creo la selezione se manca
			qr.id=createEmptySel(dbName);
		RawData rec=new RawData(qr.id.length()+1+(numDoc.length*4), byteOrdering);

		// Spedisco i numdoc e la sel
		for (int index=0;index<numDoc.length;index++)
			rec.writeInt(index*4,numDoc[index]);

		rec.write(numDoc.length*4,qr.id.getBytes(),0,qr.id.length());
		rec.writeByte(numDoc.length*4+qr.id.length(),(byte)0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-103,(byte)65,(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=numDoc.length;

		// send
		send(theCommand);
		qr.elements = theCommand.NDoc;
		storeCurrentSet(dbName, qr.id);
	}

	/**
	 * Same as the array form; every element must be an Integer.
	 */
	public void addToQueryResult(String dbName, QueryResult qr, Vector numDoc) throws SQLException {
		if (qr.id==null) // creo la selezione se manca
			qr.id=createEmptySel(dbName);
		RawData rec=new RawData(qr.id.length()+1+(numDoc.size()*4), byteOrdering);

		// Spedisco i numdoc e la sel
		for (int index=0;index<numDoc.size();index++)
			rec.writeInt(index*4,((Integer)numDoc.elementAt(index)).intValue());

		rec.write(numDoc.size()*4,qr.id.getBytes(),0,qr.id.length());
		rec.writeByte(numDoc.size()*4+qr.id.length(),(byte)0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-103,(byte)65,(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=numDoc.size();

		// send
		send(theCommand);
		qr.elements = theCommand.NDoc;
		storeCurrentSet(dbName, qr.id);
	}
  /**
   * Makes the selection current and removes the entry at 0-based pos, sent as pos+1. qr.elements
   * is decremented locally rather than read from the reply.
   */
  public void removeDocFromQueryResult(String dbName, QueryResult qr, int pos) throws SQLException {
  	setCurrentSet(dbName,qr.id);
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)78,(byte)0,(short)-1,dbName.getBytes(),null);
  	theCommand.NDoc = pos+1;
  	
  	send(theCommand);
  	--(qr.elements);
	}
  /**
   * Sends just the selection id as payload, with no header fields set.
   */
  public void removeDocInQueryResult(String dbName, QueryResult qr) throws SQLException {
  	RawData rec=new RawData(qr.id.length()+1);
		rec.write(0,qr.id.getBytes(),0,qr.id.length());

  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-91,(byte)0,(short)-1,dbName.getBytes(),rec);
  	send(theCommand);
}

	public void removeDoc(String dbName, int numDoc) throws SQLException{
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)90,(byte)0,(short)-1,dbName.getBytes(),null);
		theCommand.NDoc=numDoc;

		send(theCommand);
	}
	
  /**
   * Subcommand 2 reads an attachment, with 32 added for a temporary one; the reply's data array
   * itself is returned.
   */
  public byte[] getAttach(String dbName, String id, boolean temp) throws SQLException {
  	RawData rec=new RawData(id.length()+1);
  	rec.write(0,id.getBytes(),0,id.length());
  	rec.writeByte(id.length(),(byte)0);
  	
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)(2|(temp?32:0)),(short)-1,dbName.getBytes(),rec);  	

  	send(theCommand);
  	return theCommand.rawData.data;
	}
	
	/**
	 * Same request; the reply data is paired with the value the server puts in OffPad.
	 */
	public BinData getAttachData(String dbName, String id, boolean temp) throws SQLException {
		RawData rec=new RawData(id.length()+1);
		rec.write(0,id.getBytes(),0,id.length());
		rec.writeByte(id.length(),(byte)0);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)(2|(temp?32:0)),(short)-1,dbName.getBytes(),rec);
	
		send(theCommand);
		return new BinData(theCommand.rawData.data,theCommand.OffPad);
	}
	
	/**
	 * Same request, built with the extra true argument. The content is read through the command's
	 * ServerReader, which is kept in serverReader and wrapped together with OffPad in the returned
	 * AttachReader.
	 */
	public AttachReader getAttachReader(String dbName, String id, boolean temp) throws SQLException, IOException {
		RawData rec=new RawData(id.length()+1);
		rec.write(0,id.getBytes(),0,id.length());
		rec.writeByte(id.length(),(byte)0);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)(2|(temp?32:0)),(short)-1,dbName.getBytes(),rec,true);
	
		send(theCommand);
		serverReader=theCommand.serverReader;
		return new AttachReader(theCommand.serverReader,theCommand.OffPad);
	}
	
	/**
	 * Returns the extension of a file name in ISO-8859-1, after removing the path at the last
	 * slash or backslash. Moving left from the last dot, a further dot is included while the part
	 * between the two dots has at most four chars. 'a/archive.tar.gz' gives '.tar.gz' and
	 * 'report.final.pdf' gives '.pdf'; a name without a dot, or with only a leading one, gives
	 * '.'.
	 */
	public static byte[] getAttachExtension(String name) throws SQLException{
		int bsPos=name.lastIndexOf('\\');
		int sPos=name.lastIndexOf('/');
		if (bsPos>=0 || sPos>=0)
			name=name.substring((bsPos>sPos?bsPos:sPos)+1);
		int maxSingleExtensionLength=4;
		int pos;
		int leftPoint;
		// estensioni multiple (es. ".tar.gz") se ogni parte è abbastanza corta
		for (pos=name.lastIndexOf('.');pos>0;pos=leftPoint) {
			leftPoint=name.lastIndexOf('.',pos-1);
			if (leftPoint<0 || (pos-leftPoint) > (maxSingleExtensionLength+1))
				break;
		}
		try {
			return (pos>0?name.substring(pos):".").getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage());
		}
	}
	/**
	 * Payload is the extension, a NUL, then length bytes of content starting at offset; OffPad
	 * carries the length. The subcommand is 1, plus 32 for a temporary attachment. The new
	 * attachment id is returned as the reply text up to its first NUL.
	 */
	public String addAttach(String dbName, byte[] content, int offset, int length, String name, boolean temp) throws SQLException {
		// Recupera l'estensione del file
		byte[] bExt=getAttachExtension(name);
		int position=0;
		
		RawData rec=new RawData(1+bExt.length+length, byteOrdering);
		position+=rec.write(position,bExt);
		position+=rec.writeByte(position,(byte)0);

		position+=rec.write(position,content,offset,length);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)(1|(temp?32:0)),(short)-1,dbName.getBytes(),rec);  	
		theCommand.OffPad=length;
		send(theCommand);
		return theCommand.rawData.readString(0, theCommand.rawData.indexOf(0));
	}

	public String addAttach(String dbName, byte[] content, String name, boolean temp) throws SQLException {
		return addAttach(dbName, content, 0, content.length, name, temp);
	}

	/**
	 * Same as the byte-array form, but only the extension and NUL are in the payload; the File is
	 * given to the ServerCommand to send. OffPad holds the file length as an int, which represents
	 * lengths up to Integer.MAX_VALUE.
	 */
	public String addAttach(String dbName, File content, String name, boolean temp) throws SQLException {
		// Recupera l'estensione del file
		byte[] bExt=getAttachExtension(name);
		int position=0;
		
		RawData rec=new RawData(1+bExt.length, byteOrdering);
		position+=rec.write(position,bExt);
		position+=rec.writeByte(position,(byte)0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)(1|(temp?32:0)),(short)-1,dbName.getBytes(),rec,content);
		theCommand.OffPad=(int)content.length();
		send(theCommand);
		return theCommand.rawData.readString(0, theCommand.rawData.indexOf(0));
	}

	/**
	 * Replaces attachment oldId with subcommand 3. The number before the first dot of oldId goes
	 * in NDoc, e.g. '1234.pdf' sends 1234. An id that is not numeric there raises
	 * NumberFormatException rather than SQLException. Returns the id from the reply.
	 */
	public String changeAttach(String dbName, byte[] content, int offset, int length, String name, String oldId) throws SQLException {
		// Recupera l'estensione del file
		byte[] bExt=getAttachExtension(name);
		int position=0;
		
		RawData rec=new RawData(1+bExt.length+length, byteOrdering);
		position+=rec.write(position,bExt);
		position+=rec.writeByte(position,(byte)0);

		position+=rec.write(position,content,offset,length);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-87,(byte)3,(short)-1,dbName.getBytes(),rec);  	
		theCommand.OffPad=length;
		position=oldId.indexOf('.');
		if (position>0)
			oldId=oldId.substring(0,position);
		theCommand.NDoc=Integer.parseInt(oldId);
		send(theCommand);
		return theCommand.rawData.readString(0, theCommand.rawData.indexOf(0));
	}
	/**
	 * send reconnects at most this many times for one command.
	 */
	static final int maxTryConn=1;

  /**
   * Opens a b-tree file by name: modo is combined with a fixed flag in OffPad, 512 is sent in
   * size, and the handle comes back in size.
   */
  int openBtree(byte[] btName, int modo) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,(byte)2,(short)-1,btName,null);
  	theCommand.OffPad=(modo|0x10000);
  	theCommand.size=512;

  	send(theCommand);
		return theCommand.size;
  }

  /**
   * Sends the handle in size; an invalid handle is refused before any request, with code 308.
   */
  int closeBtree(byte[] btName, int btHandle) throws SQLException {
		if (btHandle==btInvalid)
			throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,(byte)3,(short)-1,btName,null);
		theCommand.size=btHandle;
		theCommand.NDoc=0;

		send(theCommand);
		return theCommand.size;
  }

  /**
   * Opens a vocabulary file; the handle comes back in size.
   */
  int openVcb(byte[] vcbName) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)65,(byte)0,(short)-1,vcbName,null);
		theCommand.NDoc=0;

		send(theCommand);
		return theCommand.size;
  }

  /**
   * Same shape as closeBtree, with its own code 309.
   */
  int closeVcb(byte[] vcbName, int vcbHandle) throws SQLException {
		if (vcbHandle==vcbInvalid)
			throw new SQLException(InvalidVcbHandleString,"Unknown",ServerConnection_VCBHANDLEINVALID);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)65,(byte)1,(short)-1,vcbName,null);
		theCommand.size=vcbHandle;
		theCommand.NDoc=0;

		send(theCommand);
		return theCommand.size;
  }

  /**
   * A translate block is written only for a non-empty rel.
   */
  boolean checkKeyTranslateCommand(KeyExtras kx) {
  	if (kx!=null && kx.rel!=null && kx.rel.length()>0)
  		return true;
  	return false;
  }
  
  /**
   * A range block is written when any frequency bound or key bound is set. rmin, rmax and regexp
   * alone do not open one; a regexp then gets its own block in writeKeyRangeCommand.
   */
  boolean checkKeyRangeCommand(KeyExtras kx) {
  	if (kx!=null && (
  			kx.minF!=-1 || kx.maxF!=-1 ||
				(kx.minK!=null && kx.minK.length()>0) ||
				(kx.maxK!=null && kx.maxK.length()>0)))
  		return true;
  	return false;
  }
  
	/**
	 * Writes at index and returns the next free index, so d must have room. For rel 'BT' it writes
	 * '[', 'B', 'T', ',', byte 1, ']', i.e. rel length + 4 bytes, the figure
	 * getKeyExtrasCommandLen uses.
	 */
	int writeKeyTranslateCommand(KeyExtras kx, byte[] d, int index) { // scrive '[' + "rel" + ',' + '\001' + ']'
  	if (checkKeyTranslateCommand(kx)) {
    	// scrivo il translate
    	d[index++]='[';
    	for (int j=0; j< kx.rel.length(); j++)
        d[index++]=(byte)kx.rel.charAt(j);
      d[index++]=',';
      d[index++]='\001';
      d[index++]=']';
  	}
  	return index;
	}
	
	/**
	 * Bounds are written only when set, in the fixed order shown; e.g. minF 5 and minK 'a' give
	 * '[(fmin:5)(a)]'. Without a range but with a regexp, only '[(regexp:r)]' is written; with
	 * neither, nothing is written.
	 */
	int writeKeyRangeCommand(KeyExtras kx, byte[] d, int index) { // scrive '[' + "(fmin:n)" + "(fmax:n)" + "(rmin:n)" + "(rmax:n)" + "(minK)" + "(maxK)" + "(regexp:r)" + ']'
  	if (checkKeyRangeCommand(kx)) {
    	// scrivo il range
    	d[index++]='[';
  		if (kx.minF!=-1) {
    		index=Text.string2ByteArray("(fmin:", d, index);
    		index=Text.integer2ByteArray(kx.minF,d,index);
    		d[index++]=')';
    	}
    	if (kx.maxF!=-1) {
    		index=Text.string2ByteArray("(fmax:", d, index);
    		index=Text.integer2ByteArray(kx.maxF,d,index);
    		d[index++]=')';
    	}
    	if (kx.minR!=-1) {
    		index=Text.string2ByteArray("(rmin:", d, index);
    		index=Text.integer2ByteArray(kx.minR,d,index);
    		d[index++]=')';
    	}
    	if (kx.maxR!=-1) {
    		index=Text.string2ByteArray("(rmax:", d, index);
    		index=Text.integer2ByteArray(kx.maxR,d,index);
    		d[index++]=')';
    	}
  		if (kx.minK!=null && kx.minK.length()>0) {
    		d[index++]='(';
				for (int j=0; j< kx.minK.length(); j++)
    			d[index++]=(byte)kx.minK.charAt(j);
    		d[index++]=')';
  		}
  		if (kx.maxK!=null && kx.maxK.length()>0) {
    		d[index++]='(';
				for (int j=0; j< kx.maxK.length(); j++)
    			d[index++]=(byte)kx.maxK.charAt(j);
    		d[index++]=')';
  		}
  		if (kx.regexp!=null) {
    		index=Text.string2ByteArray("(regexp:", d, index);
    		index=Text.string2ByteArray(kx.regexp, d, index);
    		d[index++]=')';
  		}
    	d[index++]=']';
  	} else if (kx!=null && kx.regexp!=null) {
  		// solo la regexp
  		d[index++]='[';
  		index=Text.string2ByteArray("(regexp:", d, index);
  		index=Text.string2ByteArray(kx.regexp, d, index);
  		d[index++]=')';
  		d[index++]=']';
  	}
  	return index;
	}

	/**
	 * Request buffer for key reads that send no key: the extras followed by a NUL, in len+1 bytes,
	 * so len must cover the extras.
	 */
	byte[] getBtKeyBuffer(KeyExtras kx, int len) {
    byte[] retval;
		int index=0;
		// genero un buffer sufficiente per contenere tutte le key ext
		retval=new byte[len+1];
  	// scrivo il translate
		index=writeKeyTranslateCommand(kx,retval,index);
  	// scrivo il range/regexp
		index=writeKeyRangeCommand(kx,retval,index);
		retval[index]=0;
    return retval;
  }
	
	/**
	 * Copies value and ends it with a NUL in an array of max(len, value length)+1 bytes; e.g. 3
	 * bytes with len 245 give 246 bytes, with the NUL at index 3.
	 */
	byte[] getBtKeyBuffer(byte[] value, int len) {
		byte[] retval;
		// spazio sufficiente per il valore e almeno len byte
		retval=new byte[(len>value.length?len:value.length)+1];
		for (int i=0;i<value.length;i++)
  		retval[i]=value[i];
		retval[value.length]=0;
    return retval;
  }
  
	/**
	 * Writes the extras first, then the key bytes and a NUL, in exactly len bytes. Callers pass
	 * the larger of 245 and the key length plus the estimated extras, plus 1. With kx null the
	 * plain form is used.
	 */
	byte[] getBtKeyBuffer(KeyExtras kx, byte[] value, int len) {
    byte[] retval;
    if (kx==null)
    	return getBtKeyBuffer(value,len);
  	retval=new byte[len];
		int index=0;
  	// scrivo il translate
		index=writeKeyTranslateCommand(kx,retval,index);
  	// scrivo il range/regexp
		index=writeKeyRangeCommand(kx,retval,index);
		// segue il valore della key
		for (int i=0;i<value.length;i++)
  		retval[index++]=value[i];
		retval[index]=0;
    return retval;
  }
  
  /**
   * Estimate of the extras' length used for buffer sizing: rel length + 4 for the translate block,
   * 23 per numeric bound, and key bound length + 7 for each key bound.
   */
  int getKeyExtrasCommandLen(KeyExtras kx) {
    if (kx==null)
    	return 0;
  	int retval=0;
	  if (this.checkKeyTranslateCommand(kx)) {
	  	retval+=kx.rel.length()+4;
	  }
	  if (this.checkKeyRangeCommand(kx)) {
	  	if (kx.minF!=-1) retval+=23;
	  	if (kx.maxF!=-1) retval+=23;
	  	if (kx.minR!=-1) retval+=23;
	  	if (kx.maxR!=-1) retval+=23;
	  	if (kx.minK!=null && kx.minK.length()>0) retval+=(kx.minK.length()+7);
	  	if (kx.maxK!=null && kx.maxK.length()>0) retval+=(kx.maxK.length()+7);
	  }
	  return retval;
	}
    	
  int readSmallerKey(byte[] btName, int btHandle, BtKey theKey, int mode, KeyExtras kx) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		// The subcommand byte is 16, plus 32 for a range and 64 for a translate. Of mode only the
		// bits above 0x7f are kept, and after the byte cast only 0x80 survives; e.g. mode 0x81
		// with no extras gives 0x90. Cancellato carries the lowest bit of mode, which makes the
		// returned OffPad a frequency rather than an offset.
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(16 | (mode & ~0x7f) |
				(this.checkKeyRangeCommand(kx)?32:0) |
				(this.checkKeyTranslateCommand(kx)?64:0)),
	  		(short)-1,btName,new RawData(getBtKeyBuffer(kx,theKey.getKeyBytes(),Math.max(245,theKey.getKeyBytes().length+getKeyExtrasCommandLen(kx))+1))
	  		);
	
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=0;
	
		send(theCommand);
		// When the server sets NDoc, the key is rewritten from the reply text up to its NUL, and
		// its masked frequency or its offset is set from OffPad. NDoc is returned as a status:
		// callers treat 0 as nothing found and 1, 2 and 3 as distinct outcomes.
		if (theCommand.NDoc!=0 && theKey!=null) {
			theKey.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
			if ((mode&1)!=0) {
				theKey.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
			} else {
				theKey.setKeyOffset(theCommand.OffPad);
			}
		}
		return theCommand.NDoc;
	}

  /**
   * Same as readSmallerKey, with subcommand 10.
   */
  int readGreaterKey(byte[] btName, int btHandle, BtKey theKey, int mode, KeyExtras kx) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(10 | (mode & ~0x7f) |
				(this.checkKeyRangeCommand(kx)?32:0) |
				(this.checkKeyTranslateCommand(kx)?64:0)),
  		(short)-1,btName,new RawData(getBtKeyBuffer(kx,theKey.getKeyBytes(),Math.max(245,theKey.getKeyBytes().length+getKeyExtrasCommandLen(kx))+1))
  		);
	
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=0;
	
		send(theCommand);
		if (theCommand.NDoc!=0 && theKey!=null) {
			theKey.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
			if ((mode&1)!=0) {
				theKey.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
			} else {
				theKey.setKeyOffset(theCommand.OffPad);
			}
		}
		return theCommand.NDoc;
  }

  /**
   * Same request shape with subcommand 9. Returns true when the server sets NDoc, in which case
   * theKey now holds the server's key and its frequency or offset.
   */
  boolean readKey(byte[] btName, int btHandle, BtKey theKey, int mode, KeyExtras kx) throws SQLException {
  	// aggiorna la key con quella ricevuta dal server
  	if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(9 | (mode & ~0x7f) |
				(this.checkKeyRangeCommand(kx)?32:0) |
				(this.checkKeyTranslateCommand(kx)?64:0)),
  		(short)-1,btName,new RawData(getBtKeyBuffer(kx,theKey.getKeyBytes(),Math.max(245,theKey.getKeyBytes().length+getKeyExtrasCommandLen(kx))+1))
  		);
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=0;
	
		send(theCommand);
		if (theCommand.NDoc!=0) {
			theKey.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
			if ((mode&1)!=0) {
				theKey.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
			} else {
				theKey.setKeyOffset(theCommand.OffPad);
			}
		}
		if (theCommand.NDoc!=0)
	  	return true;
  	return false;
  }

  /**
   * Moves from the b-tree's position in the direction given by subCommand (readThsNext passes 5,
   * readThsPrev 6). Only the extras are sent, no key value. Success is signalled by a non-zero
   * OffPad, which is both the return value and the key's frequency or offset.
   */
  int readNextKey(byte[] btName, int btHandle, BtKey key, int subCommand, int mode, KeyExtras kx) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(subCommand | (mode & ~0x7f) |
					(this.checkKeyRangeCommand(kx)?32:0) |
					(this.checkKeyTranslateCommand(kx)?64:0)),
				(short)-1,btName,new RawData(getBtKeyBuffer(kx,Math.max(245,getKeyExtrasCommandLen(kx))+1))
				);
	
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=1;
	
		send(theCommand);
		if (theCommand.OffPad!=0) {
	  	key.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
			if ((mode&1)!=0) {
				key.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
			} else {
				key.setKeyOffset(theCommand.OffPad);
			}
		}
		return theCommand.OffPad;
  }

  /**
   * Reads up to count keys in one request. The reply is a list of entries, each a key, a NUL and a
   * 4-byte value, ended by a 0 where a key would start. Reading also stops, without adding, at the
   * first key whose key number differs from generator's or whose bytes after the key number do not
   * begin with common. Keys are appended, or put in front when subCommand has both bits 2 and 4,
   * e.g. 6. result is reused when given, and the method returns null when OffPad is 0 and none was
   * given.
   */
  Vector readMoreKeys(byte[] btName, int btHandle, int count, BtKey generator, byte[] common, int subCommand, int mode, KeyExtras kx, Vector result) throws SQLException {
  	// la risposta è un elenco di key separate da zeri, ognuna seguita da 4 byte (offset o frequenza);
  	// ci si ferma alla prima key con keyNumber diverso o che non inizia con common
  	if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(subCommand | (mode & ~0x7f) |
				(this.checkKeyRangeCommand(kx)?32:0) |
				(this.checkKeyTranslateCommand(kx)?64:0)),
  			(short)-1,btName,new RawData(getBtKeyBuffer(kx,Math.max(count*245,getKeyExtrasCommandLen(kx))+1))
  			);
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=count;
	
		send(theCommand);
		int bindocOffset=0;
		if (theCommand.OffPad!=0) {
			int datacodeKey=generator.getKeyNumber();
			if (result==null)
		  	result=new Vector();
			while (theCommand.rawData.data[bindocOffset]!=0) {
				BtKey theKey=generator.createKey();
				int keyLength=theCommand.rawData.indexOf(0,bindocOffset)-bindocOffset;
				theKey.setKeyBytes(theCommand.rawData.data,bindocOffset,keyLength,this.checkKeyTranslateCommand(kx));
				// e.g. with common 'ab' and a 2-byte key number, key bytes n1 n2 'a' 'b' 'c' pass,
				// while n1 n2 'a' 'c' stop the reading.
				if (datacodeKey!=theKey.getKeyNumber() || (common!=null && common.length>0 && (common.length>(theKey.getKeyBytes().length-theKey.getKeyNumberLength()) || Text.compareBytes(common,0,theKey.getKeyBytes(),theKey.getKeyNumberLength(),common.length)!=0)))
		  	break;
				bindocOffset+=(keyLength+1);
				if ((mode&1)!=0) {
					theKey.setKeyFrequency(keyFrequencyMask&theCommand.rawData.readInt(bindocOffset));
				} else {
					theKey.setKeyOffset(theCommand.rawData.readInt(bindocOffset));
				}
				bindocOffset+=4;
				// con il subcommand previous le key vanno in testa
				if ((subCommand&6)==6)
					result.add(0,theKey);
				else
					result.add(theKey);
			}
		}
		return result;
  }

  /**
   * Subcommand 7, with the same request and reply handling as readNextKey; returns true when
   * OffPad is non-zero.
   */
  boolean readFirstKey(byte[] btName, int btHandle, BtKey result, int mode, KeyExtras kx) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(7 | (mode & ~0x7f) |
					(this.checkKeyRangeCommand(kx)?32:0) |
					(this.checkKeyTranslateCommand(kx)?64:0)),
	  			(short)-1,btName,new RawData(getBtKeyBuffer(kx,Math.max(245,getKeyExtrasCommandLen(kx))+1))
	  			);
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=0;
	
		send(theCommand);
		if (result!=null && theCommand.OffPad!=0) {
  		result.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
  		if ((mode&1)!=0) {
  			result.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
  		} else {
  			result.setKeyOffset(theCommand.OffPad);
  		}
		}
		if (theCommand.OffPad!=0)
			return true;
  	return false;
  }

  /**
   * Subcommand 8, otherwise the same as readFirstKey.
   */
  boolean readLastKey(byte[] btName, int btHandle, BtKey result, int mode, KeyExtras kx) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,
			(byte)(8 | (mode & ~0x7f) |
					(this.checkKeyRangeCommand(kx)?32:0) |
					(this.checkKeyTranslateCommand(kx)?64:0)),
  			(short)-1,btName,new RawData(getBtKeyBuffer(kx,Math.max(245,getKeyExtrasCommandLen(kx))+1))
  			);
		theCommand.Cancellato=(byte)(mode & 1);
		theCommand.size=btHandle;
		theCommand.NDoc=0;
	
		send(theCommand);
		if (result!=null && theCommand.OffPad!=0) {
			result.setKeyBytes(theCommand.rawData.data,0,theCommand.rawData.indexOf(0),this.checkKeyTranslateCommand(kx));
			if ((mode&1)!=0) {
				result.setKeyFrequency(keyFrequencyMask&theCommand.OffPad);
			} else {
				result.setKeyOffset(theCommand.OffPad);
			}
		}
		if (theCommand.OffPad!=0)
	  return true;
  	return false;
  }

  /**
   * Subcommand 12, with the key bytes and a NUL in at least 246 bytes; returns the NDoc the server
   * sets.
   */
  int deleteKey(byte[] btName, int btHandle, BtKey theKey) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,(byte)12,(short)-1,btName,new RawData(getBtKeyBuffer(theKey.getKeyBytes(),245)));
		theCommand.Cancellato=0;
		theCommand.size=btHandle;
		theCommand.NDoc=0;
		send(theCommand);
		return theCommand.NDoc;
  }

  /**
   * Subcommand 11; data travels in OffPad.
   */
  int insertKey(byte[] btName, int btHandle, BtKey theKey, int data) throws SQLException {
		if (btHandle==btInvalid)
		 	throw new SQLException(InvalidBtHandleString,"Unknown",ServerConnection_BTHANDLEINVALID);
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,(byte)11,(short)-1,btName,new RawData(getBtKeyBuffer(theKey.getKeyBytes(),245)));
		theCommand.OffPad=data;
		theCommand.Cancellato=0;
		theCommand.size=btHandle;
		theCommand.NDoc=0;
		send(theCommand);
		return theCommand.NDoc;
  }

	/**
	 * Opens the thesaurus file on first use. Returns the cached handle if the file is already open
	 * and -1 when the database is not cached. Otherwise it derives the file name if missing, opens
	 * the file with btreeThs and stores the handle. Callers compare the result with btInvalid, so
	 * an unknown database reads as a failed open.
	 */
	public int openThs(DbData dbData, String dbName) throws SQLException {
		if (dbData==null)
			dbData=((DbData)dbByName.get(dbName));
		if (dbData==null)
			return -1;
		if (dbData.thsHandle!=btInvalid)
			return dbData.thsHandle;
		if (dbData.db.thsName==null)
			dbData.db.thsName=Text.changeFileExt(dbName,thsExt).getBytes();
		dbData.thsHandle = openBtree(dbData.db.thsName,btreeThs);
		return dbData.thsHandle;
	}

	/**
	 * Same as openThs, for the thv file.
	 */
	public int openThv(DbData dbData, String dbName) throws SQLException {
		if (dbData==null)
			dbData=((DbData)dbByName.get(dbName));
		if (dbData==null)
			return -1;
		if (dbData.thvHandle!=btInvalid)
			return dbData.thvHandle;
		if (dbData.db.thvName==null)
			dbData.db.thvName=Text.changeFileExt(dbName,thvExt).getBytes();
		dbData.thvHandle = openBtree(dbData.db.thvName,btreeThs);
		return dbData.thvHandle;
	}

	/**
	 * Same pattern for the idx file, opened with btreeIdx.
	 */
	public int openIdx(DbData dbData, String dbName) throws SQLException {
		if (dbData==null)
			dbData=((DbData)dbByName.get(dbName));
		if (dbData==null)
			return -1;
		if (dbData.idxHandle!=btInvalid)
			return dbData.idxHandle;
		if (dbData.db.idxName==null)
			dbData.db.idxName=Text.changeFileExt(dbName,idxExt).getBytes();
		dbData.idxHandle = openBtree(dbData.db.idxName,btreeIdx);
		return dbData.idxHandle;
	}
	
	/**
	 * Same pattern for the vocabulary file, through openVcb.
	 */
	public int openVcb(DbData dbData, String dbName) throws SQLException {
		if (dbData==null)
			dbData=((DbData)dbByName.get(dbName));
		if (dbData==null)
			return -1;
		if (dbData.vcbHandle!=vcbInvalid)
			return dbData.vcbHandle;
		if (dbData.db.vcbName==null)
			dbData.db.vcbName=Text.changeFileExt(dbName,vcbExt).getBytes();
		dbData.vcbHandle = openVcb(dbData.db.vcbName);
		return dbData.vcbHandle;
	}
	// close versions
	public int closeThs(String dbName) throws SQLException {
		// Returns 0 without a request when the database is not cached or the file is not open.
		// After closing, the handle is reset, so the next openThs opens the file again.
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData==null || dbData.thsHandle==btInvalid)
			return 0;
		int retval = closeBtree(dbData.db.thsName,dbData.thsHandle);
		dbData.thsHandle = btInvalid;
		return retval;
	}

	public int closeThv(String dbName) throws SQLException {
		// Same as closeThs, for the thv file.
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData==null || dbData.thvHandle==btInvalid)
			return 0;
		int retval = closeBtree(dbData.db.thvName,dbData.thvHandle);
		dbData.thvHandle = btInvalid;
		return retval;
	}

	public int closeIdx(String dbName) throws SQLException {
		// Same as closeThs, for the idx file.
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData==null || dbData.idxHandle==btInvalid)
			return 0;
		int retval = closeBtree(dbData.db.idxName,dbData.idxHandle);
		dbData.idxHandle = btInvalid;
		return retval;
	}

	public int closeVcb(String dbName) throws SQLException {
		// Same as closeThs, for the vocabulary file.
		DbData dbData=((DbData)dbByName.get(dbName));
		if (dbData==null || dbData.vcbHandle==vcbInvalid)
			return 0;
		int retval = closeVcb(dbData.db.vcbName,dbData.vcbHandle);
		dbData.vcbHandle = vcbInvalid;
		return retval;
	}

	// get frequenze
  
  public int getFrequency(String dbName, int offset) throws SQLException {
  	// Reads a vocabulary record by offset, opening the vocabulary file on first use; returns -1
  	// when the database is not cached or the file cannot be opened.
  	DbData dbData=((DbData)dbByName.get(dbName));
  	if (dbData==null)
			return -1;
		if (dbData.vcbHandle==btInvalid)
			// apertura automatica (se esiste)
			openVcb(dbData, dbName);
		if (dbData.vcbHandle==btInvalid)
			return -1;
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)65,(byte)2,(short)-1,dbData.db.vcbName,null);
		theCommand.OffPad=offset;
		theCommand.size=dbData.vcbHandle;
		theCommand.NDoc=0;
		send(theCommand);
  	return theCommand.rawData.readInt(vocabFrequencyOffset)&vocabFrequencyMask;
	}

	public int getFrequency(String dbName, BtKey theKey) throws SQLException {
  	return getFrequency(dbName, theKey, opt_none);
  }

	/**
	 * Looks a key up in the idx file with the lowest mode bit set, so the reply gives a frequency.
	 * Returns -1 when the database or file is unavailable and -2 when the key is absent.
	 */
	public int getFrequency(String dbName, BtKey theKey,int mode) throws SQLException {
   	DbData dbData=((DbData)dbByName.get(dbName));
   	if (dbData==null)
			return -1;
		if (dbData.idxHandle==btInvalid)
			// apertura automatica btree (se esiste)
			openIdx(dbData, dbName);
		if (dbData.idxHandle==btInvalid)
			return -1;
  	if (readKey(dbData.db.idxName, dbData.idxHandle, theKey, 1|mode, null))
  		return theKey.getKeyFrequency();
  	else
  		return -2;
	}
  
  /**
   * True only when a key was read and it still has the key number of tableName.fieldName, i.e. the
   * scan has not left that field's keys. A database not opened on this connection ends in code
   * 310.
   */
  public boolean getNextIdxKey(String dbName, String tableName, String fieldName, BtKey key, int subCommand, int mode, KeyExtras kx) throws SQLException, UnsupportedEncodingException {
  	DbData dbData=((DbData)dbByName.get(dbName));
  	if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
		int keyNumber = dbData.db.keyString2IdxNumber(this, tableName, fieldName);
		if (key==null)
			key=new DbKey();
  	int retval=readNextKey(dbData.db.idxName, dbData.idxHandle, key, subCommand , mode, kx);
		if (retval!=0 && keyNumber==key.getKeyNumber())
  		return true;
		return false;
  }
  
  /**
   * Same for the thesaurus, without extras; a failure to open gives code 312.
   */
  public boolean getNextThsKey(String dbName, String tableName, String fieldName, BtKey key, int subCommand, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
  	if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
		int keyNumber = dbData.db.keyString2ThsNumber(this, tableName, fieldName);
		if (key==null)
			key=new ThsKey();
  	int retval=readNextKey(dbData.db.thsName, dbData.thsHandle, key, subCommand , mode, null);
		if (retval!=0 && keyNumber==key.getKeyNumber())
  		return true;
		return false;
  }

  /**
   * Builds the key from the field's key number and the ISO-8859-1 bytes of theKey, then looks it
   * up.
   */
  public boolean readIdxKey(String dbName, String tableName, String fieldName, String theKey, int mode) throws SQLException, UnsupportedEncodingException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
		int keyNumber = dbData.db.keyString2IdxNumber(this, tableName, fieldName);
		DbKey key=new DbKey(keyNumber, theKey.getBytes("ISO-8859-1"));
		return readKey(dbData.db.idxName, dbData.idxHandle, key, mode, null);
  }

	/**
	 * The database must already be open on this connection.
	 */
	public int getKeyNumber(String dbName, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    return dbData.db.keyString2IdxNumber(this, tableName, fieldName);
  }
  
  public int getThsKeyNumber(String dbName, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    return dbData.db.keyString2ThsNumber(this, tableName, fieldName);
  }
	
  public boolean readIdxKey(String dbName, BtKey theKey, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
  	if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
		return readKey(dbData.db.idxName, dbData.idxHandle, theKey, mode, null);
  }

	public boolean readThsKey(String dbName, ThsKey key, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
  	return readKey(dbData.db.thsName, dbData.thsHandle, key, mode, null);
  }

	/**
	 * Moves key to the previous thesaurus key with subcommand 6. Returns the same object, or null
	 * when nothing was read or the key number changed; in the second case the key object has been
	 * overwritten as well.
	 */
	public ThsKey readThsPrev(String dbName, ThsKey key, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
    int keyNumber=key.getKeyNumber();
  	if (!(readNextKey(dbData.db.thsName, dbData.thsHandle, key, 6, mode, null)!=0 && keyNumber==key.getKeyNumber()))
  		key=null;
  	return key;
  }

	/**
	 * Same as readThsPrev, with subcommand 5.
	 */
	public ThsKey readThsNext(String dbName, ThsKey key, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
    int keyNumber=key.getKeyNumber();
  	if (!(readNextKey(dbData.db.thsName, dbData.thsHandle, key, 5, mode, null)!=0 && keyNumber==key.getKeyNumber()))
  		key=null;
  	return key;
  }
  	
  public boolean readThsKey(String dbName, String tableName, String fieldName, String t1, int rel, int domain,	String t2, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
    if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
  	int keyNumber = dbData.db.keyString2ThsNumber(this, tableName, fieldName);
		ThsKey key=new ThsKey(keyNumber, t1.getBytes("ISO-8859-1"), rel, domain, t2.getBytes("ISO-8859-1")); 
  	return readKey(dbData.db.thsName, dbData.thsHandle, key, mode, null);
  }
  	
  /**
   * Unlike the BtKey form, an absent key gives -1 here.
   */
  public int getFrequency(String dbName, String tableName, String fieldName, String theKey, int mode) throws SQLException, UnsupportedEncodingException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
  	int keyNumber = dbData.db.keyString2IdxNumber(this, tableName, fieldName);
  	DbKey key=new DbKey(keyNumber, theKey.getBytes("ISO-8859-1"));
  	if (readKey(dbData.db.idxName, dbData.idxHandle, key, 1|mode, null))
  		return key.getKeyFrequency();
  	else
  		return -1;
  }
  	
  /**
   * A key passes when its key number is keyNumber and, if common is non-empty, the bytes after its
   * key number start with common; a key shorter than common fails.
   */
  private boolean testKey(BtKey key, int keyNumber, String common) {
  	if (key.getKeyNumber()!=keyNumber )
			return false;
		if (common==null || common.length()==0)
	  	return true;
  	int keyNumberLen=key.getKeyNumberLength();
  	byte[] keyBytes=key.getKeyBytes();
  	if (!(key.getKeyNumber()==keyNumber &&
					(common==null || (common.length()<=(keyBytes.length-keyNumberLen) &&
					common.compareTo(new String(keyBytes,keyNumberLen,common.length()))==0))))
	  	return false;
  	return true;
  }
  	  	
  /**
   * Positions on radix with a greater-or-equal read first, falling back to a smaller read when
   * none is found or the found key fails testKey. Results 2 and 3 are taken as they are, and any
   * other unexpected code throws 311 or 318. With subCommand 5, a key found by the fallback limits
   * the answer to that one key. Then count-1 more keys follow through readMoreKeys; the positioned
   * key goes first for subCommand 5 and last otherwise. null means nothing compatible was found.
   */
  Vector getIdxKeys (String dbName, String tableName, String fieldName, String radix, String common, int count, int subCommand, int mode, KeyExtras kx) throws SQLException, UnsupportedEncodingException {
  	DbData dbData=((DbData)dbByName.get(dbName));
		if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
  	int keyNumber = dbData.db.keyString2IdxNumber(this, tableName, fieldName);
  	DbKey key=new DbKey(keyNumber,radix.getBytes("ISO-8859-1"));
  	int readResult=readGreaterKey(dbData.db.idxName, dbData.idxHandle, key, mode, kx);

		switch (readResult) {
			case 0:
				// nessuna greater: tentiamo con una smaller
				readResult=readSmallerKey(dbData.db.idxName, dbData.idxHandle, key, mode, kx);
				if (readResult==0)
					return null;
				if (readResult==1) {
					if (this.testKey(key,keyNumber,common)) {
						// keys compatibili
						if (subCommand==5)
							count=1;
					} else
						return null;
				} else if (readResult!=2 && readResult!=3)
					throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
				break;
			case 1:
				if (this.testKey(key,keyNumber,common))
					break;
				// tentiamo con una smaller
   			key=new DbKey(keyNumber,radix.getBytes("ISO-8859-1"));
				readResult=readSmallerKey(dbData.db.idxName, dbData.idxHandle, key, mode, kx);
				if (readResult==0)
					return null;
				if (readResult==1) {
					if (this.testKey(key,keyNumber,common)) {
						// keys compatibili
						if (subCommand==5)
							count=1;
					} else
						return null;
				} else if (readResult!=2 && readResult!=3)
					throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
				break;
			case 2:
			case 3:
				break;
			default:
				throw new SQLException("readGreaterKey() error","Unknown",ServerConnection_READGREATERKEYERROR);
		}

    Vector result=null;
		if (count>1) {
  		// preleviamo il vettore di count altre key
  		result=readMoreKeys(dbData.db.idxName, dbData.idxHandle, count-1, key, common==null?null:common.getBytes("ISO-8859-1"), subCommand, mode, kx, null);
		}
		
		if (result==null) {
			result=new Vector(1);
		}
		
		if (subCommand==5)
			result.add(0, key);
		else
			result.add(key);
		
		return result;
	}
	
  public int readThsGreater(String dbName,ThsKey key) throws SQLException {
    DbData dbData=((DbData)dbByName.get(dbName));
	  	if (openThs(dbData, dbName)==btInvalid)
				throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
	  	return readGreaterKey(dbData.db.thsName, dbData.thsHandle,key,0, null);
  }
  	
  	/**
  	 * Finds the thesaurus node name and loads the keys that share its parent. A greater read
  	 * positions on name. With strict, codes 0 and 1 give null, and code 2 is kept only when the
  	 * key's parent equals name. On a smaller hit with the same key number, the read is repeated
  	 * from that key's parent. The found key is the first element; readMoreKeys with subcommand 5
  	 * then runs in blocks of blockCount until a call adds nothing.
  	 */
  	public Vector loadThNode(String dbName, String tableName, String fieldName, String name, boolean strict, int mode, int blockCount, KeyExtras kx) throws SQLException, UnsupportedEncodingException {
  		DbData dbData=((DbData)dbByName.get(dbName));
	  	if (openThs(dbData, dbName)==btInvalid)
				throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
	  	int keyNumber = dbData.db.keyString2ThsNumber(this, tableName, fieldName);
  		// creo la key
  		ThsKey key=new ThsKey(keyNumber, name.getBytes("ISO-8859-1"));
  		int readResult=readGreaterKey(dbData.db.thsName, dbData.thsHandle, key, mode, kx);
  		// vedo se la key attuale va bene
  		switch (readResult) {
  			case 0:
  				if (strict)
  					return null;
  				readResult=readSmallerKey(dbData.db.thsName, dbData.thsHandle, key, mode, kx);
  				if (readResult==0)
  					return null;
  				if (readResult==1) {
  					if (strict)
  						return null;
  					if (key.getKeyNumber()==keyNumber) {
  						// rifacciamo una greater a partire dal parent
  						key=new ThsKey(keyNumber, key.getParent().getBytes("ISO-8859-1"));
  						if (readGreaterKey(dbData.db.thsName, dbData.thsHandle, key, 0, kx)<2)
  							return null;
  						break;
  					}
  					return null;
  				}
  				if (readResult==2) {
  					if (strict && key.getParent().compareTo(name)!=0)
  						return null;
  					break;
  				}
  				if (readResult==3)
  					break;
  				throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
  			case 1:
  				if (strict)
    	  		return null;
  				if (key.getKeyNumber()==keyNumber)
  					break;
  				key=new ThsKey(keyNumber, name.getBytes("ISO-8859-1"));
    			readResult=readSmallerKey(dbData.db.thsName, dbData.thsHandle, key, mode, kx);
  				if (readResult==0)
  					return null;
  				if (readResult==1) {
  					if (strict)
  						return null;
  					if (key.getKeyNumber()==keyNumber) {
  						// rifacciamo una greater a partire dal parent
  						key=new ThsKey(keyNumber, key.getParent().getBytes("ISO-8859-1"));
  						if (readGreaterKey(dbData.db.thsName, dbData.thsHandle, key, 0, kx)<2)
  							return null;
  						break;
  					}
  					return null;
  				}
  				if (readResult==2) {
  					if (strict && key.getParent().compareTo(name)!=0)
  						return null;
  					break;
  				}
  				if (readResult==3)
  					break;
  				throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
  			case 2:
    			if (strict && key.getParent().compareTo(name)!=0) {
    				return null;
  				}
    			break;
  			case 3:
  				break;
  			default:
    			throw new SQLException("readGreaterKey() error","Unknown",ServerConnection_READGREATERKEYERROR);
  		}
  		Vector result=new Vector();
  		result.add(key);
  		// prende il parent
  		name=key.getParent();
  		// Prefix every child must carry: the parent text followed by thskeyTerm; e.g. parent
  		// 'fruit' gives 'fruit' and the byte 1.
  		RawData common=new RawData(name.length()+1);
  		common.write(0,name.getBytes("ISO-8859-1"),0,name.length());
  		common.writeByte(name.length(),(byte)thskeyTerm);
  		int keyCounter;
  		do {
				keyCounter=result.size();
				result=readMoreKeys(dbData.db.thsName, dbData.thsHandle, blockCount, key, common.data, 5, mode, kx, result);
			} while (keyCounter!=result.size()); // finché arrivano nuove key
  		return result;
  	}
  	
	public Vector loadThNode(String dbName, String tableName, String fieldName, String name, boolean strict, int mode, int blockCount) throws SQLException, UnsupportedEncodingException {
  	return loadThNode(dbName, tableName, fieldName, name, strict, mode, blockCount, null);
  }
  	
  /**
   * Like getIdxKeys, for the thesaurus and without extras. theKey keeps a copy of the start key,
   * because readGreaterKey overwrites key and the fallback must restart from the original.
   */
  Vector getThsKeys(String dbName, ThsKey key, String common, int count, int subCommand, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
		if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
  	int keyNumber=key.getKeyNumber();
		ThsKey theKey=new ThsKey(key);
  	int readResult=readGreaterKey(dbData.db.thsName, dbData.thsHandle, key, mode, null);

		switch (readResult) {
			case 0:
				// nessuna greater: tentiamo con una smaller
				key=new ThsKey(theKey);
				readResult=readSmallerKey(dbData.db.thsName, dbData.thsHandle, key, mode, null);
				System.err.println("************ readResult:"+readResult);
				if (readResult==0)
					return null;
				if (readResult==1) {
					if (this.testKey(key,keyNumber,common)) {
						// keys compatibili
						if (subCommand==5)
							count=1;
					} else
						return null;
				} else if (readResult!=2 && readResult!=3)
    			throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
				break;
			case 1:
				if (this.testKey(key,keyNumber,common))
					break;
				// tentiamo con una smaller
   			key=new ThsKey(theKey);
				readResult=readSmallerKey(dbData.db.thsName, dbData.thsHandle, key, mode, null);
				if (readResult==0)
					return null;
				if (readResult==1) {
					if (this.testKey(key,keyNumber,common)) {
						// keys compatibili
						if (subCommand==5)
							count=1;
					} else
						return null;
				} else if (readResult!=2 && readResult!=3)
					throw new SQLException("readSmallerKey() error","Unknown",ServerConnection_READSMALLERKEYERROR);
				break;
			case 2:
			case 3:
				break;
			default: 
				throw new SQLException("readGreaterKey() error","Unknown",ServerConnection_READGREATERKEYERROR);
		}

    Vector result=null;
		if (count>1) {
  		result=readMoreKeys(dbData.db.thsName, dbData.thsHandle, count-1, key, common==null?null:common.getBytes("ISO-8859-1"), subCommand, mode, null, null);
		}

		if (result==null) {
			result=new Vector(1);
		}
		
		if (subCommand==5)
			result.add(0, key);
		else
			result.add(key);
		
		return result;
	}

  /**
   * Builds the start key from as many parts as are given. An empty t1 gives only the key number,
   * rel 0 the term, domain 0 the term and rel, and a null t2 the term, rel and domain; otherwise
   * all five parts are used. The database must be open on this connection.
   */
  public Vector getThsKeys(String dbName, String tableName, String fieldName, String t1, int rel, int domain,	String t2, String common,	int count, int subCommand, int mode) throws SQLException, UnsupportedEncodingException {
    DbData dbData=((DbData)dbByName.get(dbName));
  	int keyNumber = dbData.db.keyString2ThsNumber(this, tableName, fieldName);
  	ThsKey key;
		if (t1==null || t1.length()==0)
			key=new ThsKey(keyNumber);// si risponde con la prima key
		else if (rel==0)
			key=new ThsKey(keyNumber, t1.getBytes("ISO-8859-1"));
		else if (domain==0)
			key=new ThsKey(keyNumber, t1.getBytes("ISO-8859-1"), rel);
		else if (t2==null)
			key=new ThsKey(keyNumber, t1.getBytes("ISO-8859-1"), rel, domain);
		else
			key=new ThsKey(keyNumber, t1.getBytes("ISO-8859-1"), rel, domain, t2.getBytes("ISO-8859-1"));
  	return getThsKeys(dbName, key, common, count, subCommand, mode);
	}

	/**
	 * Payload: vrels NUL, xrels NUL, common NUL, domain, the key number, start NUL, lastrel if
	 * non-zero, NUL, bound NUL. The buffer reserves at least 2 bytes for start and Db.keySize for
	 * the number. Mode bit 8 sets Cancellato, and bits 2 and 4 together set the top bit of NDoc,
	 * which otherwise holds count. A positive NDoc in the reply is passed with the data and
	 * lastrel to KeyPathList; otherwise null is returned. vrels must not be null.
	 */
	public KeyPathList getKeysEx(String dbName, String tableName, String fieldName, byte domain, int count, int mode, byte[] vrels, byte[] xrels, byte[] common, byte[] start, byte lastrel, byte[] bound) throws SQLException, UnsupportedEncodingException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (openThs(dbData, dbName)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
		int keyNumber = dbData.db.keyString2ThsNumber(this, tableName, fieldName);

		byte[] b=new byte[vrels.length+1+(xrels!=null?xrels.length:0)+1+(common!=null?common.length:0)+1+1+Db.keySize(keyNumber)+(start!=null && start.length>2?start.length:2)+1+1+1+(bound!=null?bound.length:0)+1];
		int destOffset=0;
		int sourceOffset=0;
		while (sourceOffset<vrels.length) {
			b[destOffset]=vrels[sourceOffset++];
			++destOffset;
		}
		b[destOffset++]=0;
		if (xrels!=null)
			for (sourceOffset=0;sourceOffset<xrels.length;destOffset++,sourceOffset++)
				b[destOffset]=xrels[sourceOffset];
		b[destOffset++]=0;
		if (common!=null)
			for (sourceOffset=0;sourceOffset<common.length;destOffset++,sourceOffset++)
				b[destOffset]=common[sourceOffset];
		b[destOffset++]=0;
		b[destOffset++]=domain;
		// push number
		destOffset+=Db.writeKeyNumber(keyNumber, b, destOffset);
		if (start!=null) {
			for (sourceOffset=0;sourceOffset<start.length;destOffset++,sourceOffset++)
				b[destOffset]=start[sourceOffset];
		}
		b[destOffset++]=0;
		if (lastrel!=0) {
			b[destOffset++]=lastrel;
		}
		b[destOffset++]=0;
		if (bound!=null)
			for (sourceOffset=0;sourceOffset<bound.length;destOffset++,sourceOffset++)
				b[destOffset]=bound[sourceOffset];
		b[destOffset++]=0;
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)64,(byte)13,(short)-1,dbData.db.thsName,new RawData(b));
		if ((mode&8)==8) theCommand.Cancellato=1; else theCommand.Cancellato=0;
		theCommand.NDoc=count;
		if ((mode&6)==6) {
			theCommand.NDoc|=0x80000000;
		}
		send(theCommand);
		if (theCommand.NDoc>0) {
			return new KeyPathList(theCommand.rawData.data, theCommand.NDoc, lastrel);
		}
		return null;
	}

	/**
	 * Inserts key with data 1, then its reciprocal when relRules[rel-1] gives a positive relation.
	 * E.g. rel 2 with relRules {0, 3} also inserts child to parent with rel 3 and the same domain.
	 * Only the first insert's result is returned.
	 */
	public int insertThsKey(String sDb, ThsKey key, byte[] relRules) throws SQLException {
		DbData dbData=((DbData)dbByName.get(sDb));
		if (openThs(dbData, sDb)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
		int result=insertKey(dbData.db.thsName, dbData.thsHandle, key, 1);
		// inserisco anche la relazione reciproca se definita
		int keyRel;
		if ((keyRel=key.getRel())>0 && relRules!=null && relRules.length>=keyRel) {
			int rel=relRules[keyRel-1];
			if (rel>0) {
				try {
					insertKey(dbData.db.thsName, dbData.thsHandle, new ThsKey(key.getKeyNumber(), key.getChild().getBytes("ISO-8859-1"), rel, key.getDomain(), key.getParent().getBytes("ISO-8859-1")), 1);
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(new StringBuilder().append(getClass().getName()).append(".insertThsKey() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
				}
			}
		}
		return result;
	}

	public int deleteIdxKey(String sDb, DbKey key) throws SQLException {
		DbData dbData=((DbData)dbByName.get(sDb));
		if (openIdx(dbData, sDb)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
		return deleteKey(dbData.db.idxName, dbData.idxHandle, key);
	}

	/**
	 * Builds the key from table, field and text, as readIdxKey does, and deletes it.
	 */
	public int deleteIdxKey(String dbName, String tableName, String fieldName, String theKey) throws SQLException, UnsupportedEncodingException {
		DbData dbData=((DbData)dbByName.get(dbName));
		if (openIdx(dbData, dbName)==btInvalid)
			throw new SQLException("Open idx failed","Unknown",ServerConnection_OPENIDXFAILED);
		int keyNumber = dbData.db.keyString2IdxNumber(this, tableName, fieldName);
		DbKey key=new DbKey(keyNumber, theKey.getBytes("ISO-8859-1"));
		return deleteKey(dbData.db.idxName, dbData.idxHandle, key);
	}

	/**
	 * Deletes key and, by the same relRules rule as insertThsKey, its reciprocal.
	 */
	public int deleteThsKey(String sDb, ThsKey key, byte[] relRules) throws SQLException {
		DbData dbData=((DbData)dbByName.get(sDb));
		if (openThs(dbData, sDb)==btInvalid)
			throw new SQLException("Open ths failed","Unknown",ServerConnection_OPENTHSFAILED);
		int result=deleteKey(dbData.db.thsName, dbData.thsHandle, key);
		// cancello anche la relazione reciproca se definita
		int keyRel;
		if ((keyRel=key.getRel())>0 && relRules!=null && relRules.length>=keyRel) {
			int rel=relRules[keyRel-1];
			if (rel>0) {
				try {
					deleteKey(dbData.db.thsName, dbData.thsHandle, new ThsKey(key.getKeyNumber(), key.getChild().getBytes("ISO-8859-1"), rel, key.getDomain(), key.getParent().getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(new StringBuilder().append(getClass().getName()).append(".deleteThsKey() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
				}
			}
		}
		return result;
	}
  	
  /**
   * The subcommand adds 16 for overwrite and 8 when an alias payload is sent, e.g. 24 for both.
   */
  void createDb(String dbName, String alias, boolean overwrite) throws SQLException {
		RawData rec=null;
		if (alias!=null && alias.length()>0) {
			rec=new RawData(alias.length()+1);
			rec.write(0,alias.getBytes(),0,alias.length());
			rec.writeByte(alias.length(),(byte)0);
		}
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)104,(byte)((overwrite?16:0)|(rec==null?0:8)),(short)-1,dbName.getBytes(),rec);
		send(theCommand);
  }

  	void createDb(String dbName, String alias) throws SQLException {
		createDb(dbName, alias, false);
	}

  /**
   * This and the following maintenance requests attach the ServerObserver, if any, to the command
   * and return when send returns, reading nothing from the reply.
   */
  void compactIndex(String dbName, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)53,(byte)9,(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;

		send(theCommand);
  }

  /**
   * flags are OR-ed with 0x10 and cut to a byte.
   */
  void compactDb(String dbName, int flags, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)53,(byte)(0x10|flags),(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;

		send(theCommand);
  }
  
  /**
   * reTitle and removeTitles send the same command, with subcommands 1 and 2.
   */
  void reTitle(String dbName, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)97,(byte)1,(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;
		send(theCommand);
	}

	void removeTitles(String dbName, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)97,(byte)2,(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;
		send(theCommand);
	}

	void mkIndex(String dbName, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)67,(byte)0,(short)-1,dbName.getBytes(),null);
		
		theCommand.observer=o;
		send(theCommand);
	}

	/**
	 * opt is sent as the subcommand byte.
	 */
	void mkIndex(String dbName, int opt, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)67,(byte)opt,(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;
		send(theCommand);
	}

	void rmIndex(String dbName) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)122,(byte)0,(short)-1,dbName.getBytes(),null);
		send(theCommand);
	}

	void checkVocabulary(String dbName, ServerObserver o) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)72,(byte)0,(short)-1,dbName.getBytes(),null);
		theCommand.observer=o;
		send(theCommand);
	}

	/**
	 * Cached on the Db: the first call copies the reply up to its NUL into a new array and stores
	 * it, and later calls return the cached bytes. The database must be open on this connection.
	 */
	public byte[] getXMLKeys(String dbName) throws SQLException {
    DbData dbData=((DbData)dbByName.get(dbName));
  	if (dbData.db.XMLKeys!=null)
  		return dbData.db.XMLKeys.data;
  	
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-84,(byte)1,(short)-1,dbName.getBytes(),null);
		send(theCommand);
		int len=theCommand.rawData.indexOf(0);
		byte[] result=new byte[len];
		for (int j=0;j<len;j++)
			result[j]=theCommand.rawData.data[j];
		dbData.db.XMLKeys=new RawData(result);
  	return result;
	}

	public void XMLImport(String dbName, String path, int mode, ServerObserver o) throws SQLException {
	  XMLImport(dbName, path, mode, o, true);
	}
	
	/**
	 * Payload is path and a NUL. The subcommand is 4 with mkTitles and 2 without, and mode goes to
	 * Cancellato as a byte.
	 */
	public void XMLImport(String dbName, String path, int mode, ServerObserver o, boolean mkTitles) throws SQLException {
		RawData rec=new RawData(path.length()+1);
		rec.write(0,path.getBytes(),0,path.length());
		rec.writeByte(path.length(),(byte)0);
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-84,mkTitles?(byte)4:(byte)2,(short)-1,dbName.getBytes(),rec);
		theCommand.Cancellato=(byte)mode;
		theCommand.observer=o;
		send(theCommand);
	}
	
	public void XMLImport(String dbName, String path, int mode, boolean mkTitles) throws SQLException {
	  XMLImport(dbName, path, mode, null, mkTitles);
	}

	public void XMLImport(String dbName, String path, int mode) throws SQLException {
	  XMLImport(dbName, path, mode, null, true);
	}
	// utility public routine
	public int keyString2IdxNumber(String sDb, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException {
		DbData dbData=(DbData)dbByName.get(sDb);
		return dbData.db.keyString2IdxNumber(this, tableName, fieldName);
	}
		
	public int keyString2ThsNumber(String sDb, String tableName, String fieldName) throws SQLException, UnsupportedEncodingException {
		DbData dbData=(DbData)dbByName.get(sDb);
		return dbData.db.keyString2ThsNumber(this, tableName, fieldName);
	}

	// utility
	static int ipString2int(String ip) {
		int result=0;
		
		if (ip==null)
			return 0;
		
		// ip: a.b.c.d
		int xpos=0;
		int pos=ip.indexOf('.');
		if (pos<0)
			return 0;
		try {
			result=Integer.parseInt(ip.substring(xpos,pos))<<24;
		} catch (NumberFormatException e) {
			return 0;
		}
		xpos=pos+1;
		pos=ip.indexOf('.',xpos);
		if (pos<0)
			return 0;
		try {
			result|=Integer.parseInt(ip.substring(xpos,pos))<<16;
		} catch (NumberFormatException e) {
			return 0;
		}
		xpos=pos+1;
		pos=ip.indexOf('.',xpos);
		if (pos<0)
			return 0;
		try {
			result|=Integer.parseInt(ip.substring(xpos,pos))<<8;
		} catch (NumberFormatException e) {
			return 0;
		}
		xpos=pos+1;
		pos=ip.indexOf(',',xpos);
		if (pos<0)
			pos=ip.indexOf(' ',xpos);
		try {
			result|=Integer.parseInt(pos>0?ip.substring(xpos,pos):ip.substring(xpos));
		} catch (NumberFormatException e) {
			return 0;
		}

		return result;
	}
	
	public int getLastUserAddr() {
		return lastUserAddr;
	}
	/**
	 * Address last sent by notifyUser, packed by ipString2int; 0 until then.
	 */
	private int lastUserAddr=0;
	
	public String getLastUserName() {
		return lastUserName;
	}
	/**
	 * User last reported to the server, by checkUser or notifyUser.
	 */
	private String lastUserName=null;
	
	/**
	 * Record id used by the appData methods when id is null or empty.
	 */
	static final String defaultAppDataId="defaultAppDataId";
	
	/**
	 * Reports the application user. An empty name means the login user, without an address. A
	 * request identical in name and address to the last one is not sent. Payload is the name and a
	 * NUL; subcommand 8 marks a non-zero address, which travels in OffPad. Name and address are
	 * recorded only after send succeeds.
	 */
	public void notifyUser(String name, String netAddress) throws SQLException {
		if (name==null || name.length()==0) {
			name=connUsr;
			netAddress=null;
		}
		
  	int ipAddr=ipString2int(netAddress);
		if (lastUserName!=null && ipAddr==lastUserAddr && name.compareTo(lastUserName)==0)
  		return;
		
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-89,(byte)(0|(ipAddr!=0?8:0)),(short)-1,"\0".getBytes(),new RawData((name==null?"anonymous":name)+"\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_NOTIFYUSERPARAMETERENCODINGERROR);
		}
		theCommand.OffPad=ipAddr;
		send(theCommand);
		lastUserAddr=ipAddr;
		lastUserName=name;
	}

	/**
	 * Subcommand 3, with 0x80 for a private collection. The id is taken from the reply without its
	 * first three bytes and without the byte before the first NUL; e.g. '(s:abc)' gives 'abc'.
	 * When a name is given, a second request (subcommand 9) sends '(s:id)(d:name)'.
	 */
	public String collectionCreate(String dbName, String collName, boolean isPublic) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(3 | (isPublic?0:-128)),(short)-1,dbName.getBytes(),null);
		send(theCommand);
		String result=theCommand.rawData.readString(3, theCommand.rawData.indexOf(0)-4);
		if (collName!=null && collName.length()>0) {
			try {
				theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(9 | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(s:"+result+")(d:"+collName+")\0"));
			} catch (UnsupportedEncodingException e) {
				throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
			}
			send(theCommand);
		}
		return result;
	}
	public String collectionCreate(String dbName, String collName) throws SQLException {
		return collectionCreate(dbName, collName, false);
	}
	/**
	 * Subcommand 6 stores selection selId under collName, with payload '(s:selId)(d:collName)' and
	 * a NUL.
	 */
	public void collectionSave(String dbName, String selId, String collName, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(6 | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(s:"+selId+")(d:"+collName+")\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
	}
	public void collectionSave(String dbName, String selId, String collName) throws SQLException {
		collectionSave(dbName, selId, collName, false);
	}
	/**
	 * Subcommand 1; the reply is trimmed as in collectionCreate.
	 */
	public String collectionList(String dbName, boolean isPublic) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(1|(isPublic?0:-128)),(short)-1,dbName.getBytes(),null);
		send(theCommand);
		return theCommand.rawData.readString(3, theCommand.rawData.indexOf(0)-4);
	}
	public String collectionList(String dbName) throws SQLException {
		return collectionList(dbName, false);
	}
	/**
	 * Subcommand 0xd, with 0x80 when the source is private; parameters are sent as given with a
	 * NUL added.
	 */
	public void collectionCopy(String dbName, boolean sourceIsPublic, String parameters) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(0xd|(!sourceIsPublic?-128:0)),(short)-1,dbName.getBytes(),new RawData(parameters+'\0'));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
	}
	/**
	 * Builds the parameters '(p:1 or 0)(d:source)(o:1 or 0)(c:destination)' ending in a NUL, to
	 * which the other form adds one more.
	 */
	public void collectionCopy(String dbName, boolean sourceIsPublic, String sourceName, boolean destinationIsPublic, String destinationName, boolean allowOverwrite) throws SQLException {
		collectionCopy(dbName, sourceIsPublic, "(p:"+(destinationIsPublic?"1":"0")+")(d:"+sourceName+")(o:"+(allowOverwrite?"1":"0")+")(c:"+destinationName+")\0");
	}
	
	/**
	 * Subcommand 2 with '(d:collName)'; returns the reply trimmed as in collectionCreate.
	 */
	public String collectionOpen(String dbName, String collName, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(2 | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(d:"+collName+")\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
		return theCommand.rawData.readString(3, theCommand.rawData.indexOf(0)-4);
	}
	public String collectionOpen(String dbName, String collName) throws SQLException {
		return collectionOpen(dbName, collName, false);
	}
	
	/**
	 * Subcommand 5, with the same payload as collectionOpen.
	 */
	public void collectionRemove(String dbName, String collName, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(5|(isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(d:"+collName+")\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
	}
	public void collectionRemove(String dbName, String collName) throws SQLException {
		collectionRemove(dbName, collName, false);
	}
	
	/**
	 * Subcommand 0xa reads the record '(fn:id)'. Server error 805 gives an empty string, and send
	 * has already logged the error by then; other errors are rethrown.
	 */
	public String appDataGet(String dbName, String id, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(0xa | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(fn:"+(id==null || id.length()==0?defaultAppDataId:id)+")\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		try {
			send(theCommand);
		} catch (SQLException e) {
			if (e.getErrorCode()==805) // notfound
				return "";
			throw e;
		}
		return theCommand.rawData.readString(0, theCommand.rawData.indexOf(0));
	}
	public String appDataGet(String dbName, String id) throws SQLException {
		return appDataGet(dbName, id, false);
	}
	
	/**
	 * Subcommand 0xb; the payload is '(fn:id)' followed by data and a NUL. appDataSet below
	 * differs only in using subcommand 0xc.
	 */
	public void appDataAdd(String dbName, String data, String id, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(0xb | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(fn:"+(id==null || id.length()==0?defaultAppDataId:id)+")"+data+"\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
	}
	public void appDataAdd(String dbName, String data, String id) throws SQLException {
		appDataAdd(dbName, data, id, false);
	}
	
	public void appDataSet(String dbName, String data, String id, boolean isPublic) throws SQLException {
		ServerCommand theCommand;
		try {
			theCommand=new ServerCommand(connSocket,(byte)-83,(byte)(0xc | (isPublic?0:-128)),(short)-1,dbName.getBytes(),new RawData("(fn:"+(id==null || id.length()==0?defaultAppDataId:id)+")"+data+"\0"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.toString(),"Unknown",ServerConnection_COLLECTIONPARAMETERENCODINGERROR);
		}
		send(theCommand);
	}
	public void appDataSet(String dbName, String data, String id) throws SQLException {
		appDataSet(dbName, data, id, false);
	}
	
	/**
	 * Sends pairList followed by a NUL, with subcommand 4.
	 */
	public void arrangeQueryResult(String dbName, QueryResult qr, String pairList) throws SQLException {
		RawData rec=new RawData(pairList.length()+1, byteOrdering);
		rec.write(0,pairList.getBytes(),0,pairList.length());
		rec.writeByte(pairList.length(),(byte)0);

		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-103,(byte)4,(short)-1,dbName.getBytes(),rec);

		send(theCommand);
	}
	
	/**
	 * The value goes in NDoc; returns the reply text up to its NUL.
	 */
	public String impliedFileList(String dbName, int legaAdEikon) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)103,(byte)6,(short)-1,dbName.getBytes(),null);
		theCommand.NDoc=legaAdEikon;

		send(theCommand);
		return theCommand.rawData.readString(0, theCommand.rawData.indexOf(0));
	}
	
	/**
	 * Payload is the document number and a closing 0. The HierPath is built from the totDoc the
	 * reply returns and from its payload.
	 */
	public HierPath hierPath(String dbName, int docNumber) throws SQLException {
		RawData rec=new RawData(8, byteOrdering);
		int offset=rec.writeInt(0,docNumber);
		offset+=rec.writeInt(offset,0);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-106,(byte)0,(short)-1,dbName.getBytes(),rec);
		theCommand.level=0;
		theCommand.totDoc=1;
		theCommand.bottomLevel=0;
		theCommand.relaz=0;

		send(theCommand);
		
		return new HierPath(docNumber, theCommand.totDoc, theCommand.rawData);
	}
	
	/**
	 * Payload: docStart, then the status block (its count and values) or the default count 2 with
	 * two zeros, then the table ints and the NUL-terminated selection id when present; e.g. no
	 * status, tables or id gives 16 bytes. Reply: totDoc doc-number ints, NUL-separated titles,
	 * then a status block copied into x.status, which is reallocated when too small. Returns null
	 * when the reply has no items.
	 */
	private Vector rawHierList(String dbName, int docStart, int mode, int count, BrowseExtras x) throws SQLException, UnsupportedEncodingException{
		Vector result=null;
		
		int statusLength=(x.status!=null?x.status[0]:0);
		int tablesLength=(x.tables!=null?2:0);
		int selIdLength=(x.selId!=null && x.selId.length()>0?x.selId.length()+1:0);
		RawData rec=new RawData(4*(1+(statusLength>0?statusLength+1:3)+tablesLength)+selIdLength,byteOrdering);
		int offset=rec.writeInt(0,docStart);
		if (statusLength>0) {
			offset+=rec.writeInt(offset,statusLength>0?x.status[0]:0);
			for (int index=1;index<=x.status[0];index++)
				offset+=rec.writeInt(offset,x.status[index]);
		} else {
			offset+=rec.writeInt(offset,2);
			offset+=rec.writeInt(offset,0);
			offset+=rec.writeInt(offset,0);
		}
		if (tablesLength>0)
			for (int index=0;index<x.tables.length;index++)
				offset+=rec.writeInt(offset,x.tables[index]);
		if (selIdLength>0) {
			offset+=rec.write(offset,x.selId.getBytes(),0,x.selId.length());
			offset+=rec.writeByte(offset,(byte)0);
		}
	
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-108,(byte)(0x18| 
														(tablesLength>0?32:0)|
														(selIdLength>0?1:0)|
														((x.mode&4)!=0?4:0)),(short)-1,dbName.getBytes(),rec);
		theCommand.level=0;
		theCommand.totDoc=(short)count;
		// docStart -1 and 0 select fixed level and relaz pairs; any other start takes relaz from
		// the low three bits of mode.
		switch (docStart) {
			case -1:
					theCommand.bottomLevel=1;
					theCommand.relaz=4;
				break;
			case 0:
					theCommand.bottomLevel=1;
					theCommand.relaz=3;
					break;
			default:
					theCommand.bottomLevel=0;
					theCommand.relaz=(byte)(mode & 07);
					break;
		}
		
		// Send Command
		send(theCommand);
		
		int bindocOffset=0;
		int itemOffset=4*theCommand.totDoc;
		if (itemOffset>0) {
			result=new Vector(theCommand.totDoc);
			while (theCommand.totDoc--!=0) {
				// Each HierTitle gets the title starting at itemOffset and the doc number from the
				// int array. The next title starts after the following NUL, which is searched from
				// one byte past the current start.
				result.add(new HierTitle(theCommand.rawData,itemOffset,theCommand.rawData.readInt(bindocOffset)));
				bindocOffset += 4;
				itemOffset= 1+theCommand.rawData.indexOf(0,itemOffset+1);
			}
		}

		// segue lo status
		statusLength=theCommand.rawData.readInt(itemOffset);
		if (x.status==null || x.status.length<statusLength+1)
			x.status=new int[statusLength+1];
		
		x.status[0]=statusLength;
		for (int index=1;index<=statusLength;index++)
			x.status[index]=theCommand.rawData.readInt(itemOffset+(4*index));
		
		return result;
	}

	/**
	 * Reads count items plus one, to tell whether more follow. A low mode value of 1 is turned
	 * into 7 (mode 1 becomes 7, 9 becomes 15). Mode 7 reads forward and drops the extra item when
	 * all arrived. Mode 2 reads the start item, then count items with mode 2, appends the start
	 * item, and tops up forward from the last item when room is left and that item is not marked
	 * last; a full list loses its first item. Other modes return null. x.startTitle is updated
	 * only when it is already non-null.
	 */
	Vector hierList(String dbName, int docStart, int mode, int count, BrowseExtras x) throws SQLException, UnsupportedEncodingException {
		Vector result=null;
		int maxItems=count+1;
		// aggiornamento dello status
		if (x.docToggle>0)
			hierStatus(dbName, x);

		switch (mode&07) {
			case 1:
				mode=(mode&~1)|7;
				// fall through
			case 7:
					if ((result=rawHierList(dbName, docStart, mode, maxItems, x))!=null) {
						if (x.startTitle!=null)
							x.startTitle=((HierTitle)result.get(0)).getTitle();							

						// elimino l'ultimo record se sono stati letti tutti
						if (result.size()==maxItems)
							result.removeElementAt(maxItems-1);
					}
				break;
			case 2:
				{
					Vector tmpResult;
					if ((tmpResult=rawHierList(dbName, docStart, mode & ~07 | 7, 1, x))!=null) {
						result=rawHierList(dbName, docStart, mode & ~07 | 2, (maxItems-1), x);
						if (x.startTitle!=null)
							x.startTitle=((HierTitle)tmpResult.get(0)).getTitle();

						int index;
						if (result!=null && (index=tmpResult.size())>0) {
		  					result.add(tmpResult.get(0));
		  					while (index--!=0)
		  						tmpResult.removeElementAt(index);
								if (result.size()<maxItems) {
									// get the second part of the chain
									if (!((HierTitle)result.get(result.size()-1)).isLast() &&
											(tmpResult=rawHierList(dbName, ((HierTitle)result.get(result.size()-1)).docNumber(), mode & ~07 | 1, maxItems-result.size(), x))!=null) {
										int items=tmpResult.size();
			  						if (items+result.size()==maxItems) {
			  							--items;
			  							tmpResult.removeElementAt(items);
			  						}
			  						for (index=0; index<items; index++)
			                			result.add(tmpResult.get(index));
			  						while (items--!=0)
			  							tmpResult.removeElementAt(items);
									}
								} else // removeFirst
									result.removeElementAt(0);
						} else
							result=tmpResult;
					}
					} // fine blocco
					break;
			default:
					break;
			}
		
		return result;
	}
	
	/**
	 * Same payload as rawHierList, with x.docToggle in place of the start. It asks for one item,
	 * stores the last title returned in x.startTitle, and then refreshes x.status from the reply.
	 */
	void hierStatus(String dbName, BrowseExtras x) throws SQLException {
		int statusLength=(x.status!=null?x.status[0]:0);
		int tablesLength=(x.tables!=null?2:0);
		int selIdLength=(x.selId!=null && x.selId.length()>0?x.selId.length()+1:0);
		RawData rec=new RawData(4*(1+(statusLength>0?statusLength+1:3)+tablesLength)+selIdLength,byteOrdering);
		
		int offset=rec.writeInt(0,x.docToggle);
		if (statusLength>0) {
			offset+=rec.writeInt(offset,statusLength>0?x.status[0]:0);
			for (int index=1;index<=x.status[0];index++)
				offset+=rec.writeInt(offset,x.status[index]);
		} else {
			offset+=rec.writeInt(offset,2);
			offset+=rec.writeInt(offset,0);
			offset+=rec.writeInt(offset,0);
		}
		if (tablesLength>0)
			for (int index=0;index<x.tables.length;index++)
				offset+=rec.writeInt(offset,x.tables[index]);
		if (selIdLength>0) {
			offset+=rec.write(offset,x.selId.getBytes(),0,x.selId.length());
			offset+=rec.writeByte(offset,(byte)0);
		}
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-108,(byte)(0x18| 
														(tablesLength>0?32:0)|
														(selIdLength>0?1:0)),(short)-1,dbName.getBytes(),rec);
		theCommand.level=0;
		theCommand.totDoc=1;
		theCommand.bottomLevel=1;
		theCommand.relaz=1;

		// Send Command
		send(theCommand);

		int itemOffset=4*theCommand.totDoc;
		if (itemOffset>0) {
			while (theCommand.totDoc--!=0) {
				int start= itemOffset + 1;
				itemOffset= 1+theCommand.rawData.indexOf(0,start);
				x.startTitle=theCommand.rawData.readString(start,itemOffset-start);
			}
		}
		
		statusLength=theCommand.rawData.readInt(itemOffset);
		if (x.status==null || x.status.length<statusLength+1)
			x.status=new int[statusLength+1];
		
		x.status[0]=statusLength;
		for (int index=1;index<=statusLength;index++)
			x.status[index]=theCommand.rawData.readInt(itemOffset+(4*index));
	}
      
  /**
   * Payload: doc2, t1 and t2 as shorts, then doc, 12 bytes in all. rel is the subcommand and doc1
   * goes in NDoc. Returns 0 whenever send succeeds.
   */
  int docRelInsert(String dbName, int rel, int doc1, int doc2, int doc, int t1, int t2) throws SQLException {
		RawData rec=new RawData(12, byteOrdering);
		int pos = rec.writeInt(0,doc2);
		pos += rec.writeShort(pos,(short)t1);
		pos += rec.writeShort(pos,(short)t2);
		pos += rec.writeInt(pos,doc);
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-112,(byte)rel,(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=doc1;
		send(theCommand);

		return 0;
  }

  /**
   * doc2 alone is the payload, doc1 goes in NDoc and rel is the subcommand.
   */
  int docRelDelete(String dbName, int rel, int doc1, int doc2) throws SQLException {
		RawData rec=new RawData(4, byteOrdering);
		rec.writeInt(0,doc2);
		
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-111,(byte)rel,(short)-1,dbName.getBytes(),rec);
		theCommand.NDoc=doc1;
		send(theCommand);

		return 0;
  }

  /**
   * Sends the document in NDoc with no payload.
   */
  int docRelSetRoot(String dbName, int doc) throws SQLException {
		ServerCommand theCommand=new ServerCommand(connSocket,(byte)-109,(byte)0,(short)-1,dbName.getBytes(),
					null);
		theCommand.NDoc=doc;
		send(theCommand);

		return 0;
  }
  	
  /**
   * Payload is x.docPadre (0 without x), two zero ints and a zero byte, in a 70-byte buffer;
   * docStart goes in NDoc. Server errors 863 and 864 give 0; otherwise the NDoc of the reply is
   * returned.
   */
  public int docRelNavigate(String dbName, int rel, int docStart, NavigateExtras x) throws SQLException {
		RawData rec = new RawData(70, byteOrdering);

		int offset=rec.writeInt(0,x==null?0:x.docPadre);
  	offset+=rec.writeInt(offset,0);
  	offset+=rec.writeInt(offset,0);
  	offset+=rec.writeByte(offset,(byte)0);
  	
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-110,(byte)rel,(short)-1,dbName.getBytes(),rec);
  	theCommand.NDoc=docStart;
  	try {
  		send(theCommand);
  	} catch (SQLException e) {
  		int errorCode=e.getErrorCode();
  		if (errorCode==863 || errorCode==864) { // nessun documento raggiungibile
  			theCommand.NDoc=0;
  		} else
  			throw e;
  	}

		return theCommand.NDoc;
  }
  
  /**
   * flags is the subcommand; the one-argument form sends 0.
   */
  public void docRelEmpty(String dbName, byte flags) throws SQLException {
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)-105,flags,(short)-1,dbName.getBytes(),
					null);
		send(theCommand);
  }
  public void docRelEmpty(String dbName) throws SQLException {
		docRelEmpty(dbName,(byte)0);
	}
	
  /**
   * Sends flags as the subcommand with no payload.
   */
  public void dbRel(String dbName, byte flags) throws SQLException {
  	ServerCommand theCommand=new ServerCommand(connSocket,(byte)96,flags,(short)-1,dbName.getBytes(),null);
		send(theCommand);
  }

	/**
	 * Text searched for inside an XML declaration; the value starts right after it and ends at the
	 * next double quote.
	 */
	final String encodingAttributeKey=" encoding=\"";

	// encoding dichiarato nell'intestazione XML, null se assente
	String getXMLEncoding(String where) {
		// Needs '<?xml ' and a following '?>'; the attribute is then searched from the start of
		// the declaration. <?xml version="1.0" encoding="UTF-8"?> gives UTF-8, and a missing
		// declaration or attribute gives null.
		int start;
		int stop;
		if ((start=where.indexOf("<?xml "))>=0 && (stop=where.indexOf("?>",start))>0
				&& (start=where.indexOf(encodingAttributeKey,start))>0
				&& (stop=where.indexOf('"',start+=encodingAttributeKey.length()))>0)
			return where.substring(start,stop);
		return null;
	}

	/**
	 * Same search on the reply bytes; a read failure becomes code 306.
	 */
	String getXMLEncoding(RawData where) throws SQLException {
		try {
			int start;
			int stop;
			if ((start=where.indexOf("<?xml "))<0 || (stop=where.indexOf("?>",start))<=0
					|| (start=where.indexOf(encodingAttributeKey,start))<=0
					|| (stop=where.indexOf('"',start+=encodingAttributeKey.length()))<=0)
				return null;
			return where.readString(start,stop-start);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(new StringBuilder().append(getClass().getName()).append(".getXMLEncoding() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
		}
	}
  
  /**
   * The command and database name are encoded with the encoding the command declares, or
   * ISO-8859-1 without a declaration, and sent with subcommand 0xff. The reply is decoded with its
   * own declared encoding or, lacking one, the request's. An encoding Java does not support gives
   * code 306.
   */
  String XMLCommand(String dbName, String command, ServerObserver o) throws SQLException {
  	// ricavo l'encoding dell'XML
  	String encoding=getXMLEncoding(command);
  	
  	// nel caso non l'abbia trovato usa l'encoding di default
  	if (encoding==null)
  		encoding="ISO-8859-1";

  	// creo il comando XML
  	ServerCommand theCommand;
  	try {
   		byte[] b=command.getBytes(encoding);
  		RawData rec=new RawData(b.length+1,byteOrdering);
  		rec.write(0,b,0,b.length);
  		rec.writeByte(b.length,(byte)0);
  		theCommand=new ServerCommand(connSocket,(byte)-84,(byte)-1,(short)-1,dbName.getBytes(encoding),rec);
  	} catch (UnsupportedEncodingException e) {
  		throw new SQLException(new StringBuilder().append(getClass().getName()).append(".XMLCommand() ").append(e.toString()).toString(),"Unknown",ServerConnection_UNSUPPORTEDENCODING);
  	}
		theCommand.observer=o;
		
		// eseguo il comando
		send(theCommand);
		
		// ricavo l'encoding di ritorno se presente una dichiarazione xml
		String outEncoding = getXMLEncoding(theCommand.rawData);
		if (outEncoding==null)
			outEncoding=encoding;
		return theCommand.rawData.readString(0,theCommand.rawData.indexOf(0), outEncoding);
  }
  	
  String XMLCommand(String dbName, String command) throws SQLException {
		return XMLCommand(dbName, command, null);
	}	
	/**
	 * Probes the socket with the same command as getInfo but subcommand 0. Any exception means
	 * false, and true is returned once send returns.
	 */
	public boolean checkSocket() {
		log.debug("ServerConnection.checkSocket(): sending command MSG_INFO (117)");
		try {
			ServerCommand theCommand=new ServerCommand(connSocket,(byte)117,(byte)0,(short)-1,"".getBytes(),null);
			theCommand.NDoc=0;
			send(theCommand);
		} catch (Exception e) {
			log.error(new StringBuilder().append("ServerConnection.checkSocket(): socket is not valid (got exception: ").append(e.getMessage()).append(")").toString());
			return false;
		}
		log.error("ServerConnection.checkSocket(): socket is valid");
		return true;
	}
	/**
	 * Recovery states. recover_DENYWRITE makes send skip every command, which is how close avoids
	 * sending during recovery. recoverTry marks the reconnect, during which an I/O error is final
	 * and commands do not count in ownerCommands.
	 */
	static final int recover_NO=0;
	static final int recover_DENYWRITE=1;
	static final int recoverTry=2;

	private int recovering=recover_NO;
		
	/**
	 * Sends with the current packet counter and logging flags and keeps the counter the command
	 * leaves. On an I/O error outside recovery, the connection data is saved and close runs with
	 * writes blocked. If a command already completed on this socket, or the retry was used, code
	 * 301 is thrown; otherwise Connect reopens host, database and user, and the command is pointed
	 * at the new socket and resent. Server errors are rethrown, and are logged unless command
	 * logging is on.
	 */
	void send(ServerCommand theCommand) throws SQLException  {
		sendCounter++;
  	
		int tryCount=0;
		
		if (recovering==recover_DENYWRITE)
			log.info(new StringBuilder().append("send aborted on command ").append(ServerCommand.ServerCommandLookupString(theCommand.command)).toString());
				
		// The loop runs again only after a successful reconnect; the break below ends it after a
		// normal send.
		while (recovering!=recover_DENYWRITE) {
			try {
				theCommand.packetCounter=cmdcounter;
				theCommand.send(connId,(options & opt_logStream)==opt_logStream,(options & opt_logCommand)==opt_logCommand, byteOrdering);
				cmdcounter=theCommand.packetCounter;
			} catch (IOException e) {
				throwCounter++;
				
				if (recovering==recover_NO) {
					// salvo i dati correnti di connessione
					String theHost=connHost;
					int thePort=connPort;
					String theDb=connDB;
					String theUsr=connUsr;
					String thePwd=connPwd;
					String theCurrentSet=currentSet;						
					String theLastUserName=lastUserName;
					// The address is turned back into text so Connect can pass it to notifyUser;
					// lastUserName is saved before close, which does not clear it.
					String theLastUserAddr=ConnectionInfo.iAddr2String(lastUserAddr);
					try {
						recovering=recover_DENYWRITE;
						close();
						if (ownerCommands!=0 || tryCount>=maxTryConn)
							throw new SQLException(new StringBuilder().append(getClass().getName()).append(".send(): IOException: ").append(e.getMessage()).toString(),"Unknown",ServerConnection_SENDIOSOCKETERROR);
						
						String messageHeader=new StringBuilder().append(getClass().getName()).append(".send():").toString();
						String message=new String(new StringBuilder().append(messageHeader).append("IOException: ").append(e.getMessage()).toString());
						log.error(new StringBuilder().append(Text.timeStamp(connId)).append(" ").append(message).toString(),e);
						try {
							log.info(new StringBuilder().append(messageHeader).append("try recover from IOException: ").append(e.getMessage()).toString());
							recovering=recoverTry;
							Connect(theHost,thePort,theDb,options,theUsr,thePwd,theLastUserName,theLastUserAddr,connId);
							theCommand.socket=connSocket;
							++tryCount;
						} catch (SQLException ex) {
							if (ex.getMessage().indexOf("IOException")>=0)
								log.info(new StringBuilder().append(messageHeader).append("recovering got another IOException: ").append(ex.getMessage()).toString());
							throw ex;
						}
					} finally {
						// recovering is reset whatever the outcome, so a later send works
						// normally.
						recovering=recover_NO;
					}
					// riprovo il comando sulla nuova connessione
					continue;
				} else
					throw new SQLException(new StringBuilder().append(getClass().getName()).append(".send(): IOException: ").append(e.getMessage()).append(" on recovery").toString(),"Unknown",ServerConnection_SENDIOSOCKETERROR);
			} catch (SQLException e) {
				if ((options & opt_logCommand) != opt_logCommand)
					log.error(new StringBuilder().append(Text.timeStamp(connId)).append(" ").append(e.getMessage()).toString(), e);
				throw e;
			} finally {
				warning=theCommand.warning;
			}
			// Commands sent during the reconnect itself are not counted.
			if (recovering==recover_NO)
				++ownerCommands;
			break;
		}
	}

	/**
	 * Closes the connection when the object is collected, if it is still open.
	 */
	@Override
	protected void finalize() throws SQLException {
		close();
	}
  
}
