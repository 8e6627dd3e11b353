package it.quarozo.jdbc;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
* Driver jdbc.
*/
public class jdbcDriver implements java.sql.Driver
{
	/** logging class */ 
	protected static Log log = LogFactory.getLogger(java.lang.Class.class);
	/** Location of first custom message id, used then to compose it */ 
	private final static int jdbcDriver_BASEERROR = 50;
	final static private int jdbcDriver_PARSEURLERROR = 50;
	final static private int jdbcDriver_INTERRUPTEDERROR = 51;
	final static private int jdbcDriver_URLSINTAXERROR = 52;
	/** Version number of jdbcDriver class */ 
	protected final static String versionString = "1.1.0.0";
	/** Name of jdbcDriver class */ 
	protected final static String className = "it.quarozo.jdbc";
	/** Name of property file for jdbcDriver class */ 
	protected final static String propertyFilename = className + ".properties";
	/** Protocol string of jdbc URLs */ 
	final static String jdbcProtocolString = "jdbc:highway";
	/** Name of host for local connections */ 
	final static String localHost = "localhost";

	static {
		// Any failure reading or rewriting the property file is only logged, so class loading
		// still goes on to register the driver.
		try {
			Properties defaultProps = new Properties();
			FileInputStream in = null;
			/* Reading default properties */
			try {
				in = new FileInputStream(propertyFilename);
			} catch(Throwable t) {
				log.error(className + " " + t.toString(), t);
			} finally {
				if (in != null) {
					// Loading happens in the finally block, so it runs only when the file was
					// opened; a missing file leaves the properties empty.
					defaultProps.load(in);
					in.close();
				}
			}
			/* Writing properties */
			FileOutputStream out = null;
			try {
				// The file is rewritten on every class load, creating it when absent; the save
				// happens even when nothing was read.
				out = new FileOutputStream(propertyFilename);
			} catch(Throwable t) {
				log.error(className + " " + t.toString(), t);
			} finally {
				if (out != null) {
					defaultProps.save(out, "### " + className + " " + versionString + " ####");
					out.close();
				}
			}
		} catch(Throwable t) {
			log.error(className + " " + t.toString(), t);
		}
		try {
			// Registering from the static block makes loading this class enough for DriverManager
			// to find the driver.
			DriverManager.registerDriver(new jdbcDriver());
		} catch(Exception e) {
			e.printStackTrace();
		}
		  log.info(className + " " + versionString + " initializing.");
	}

	/**
	* Constructs a new Driver component.
	*/
	public jdbcDriver()
	{
	}

	/**
	* Major version of the driver.
	*/
	public int getMajorVersion()
	{
		return 1;
	}

	/**
	* Minor version of the driver.
	*/
	public int getMinorVersion()
	{
		return 0;
	}

	/**
	* Not JDBC Compliant now.
	*/
	public boolean jdbcCompliant()
	{
		return false;
	}

	/**
	* Opens a connection, parsing URL string.
	*
	* @param	sURL	the URL to connect to
	* @param	props	the information of the properties
	*
	* @return	jdbc connection
	* @throws	SQLException	if URL syntax is not recognized or the connection fails
	*/
	public java.sql.Connection connect(String sURL, java.util.Properties props) throws SQLException
	{
		// Only URLs starting with "jdbc:highway:" are parsed; anything else falls through to the
		// syntax error below.
		if (sURL.startsWith(jdbcProtocolString + ":")) {
			int start = jdbcProtocolString.length(); 
			// each colon is -1 when the previous one is missing
			int colon2 = sURL.indexOf(':', start + 1); 
			// A later colon is searched for only when the earlier one exists, so a missing one
			// stays -1 instead of matching further on.
			int colon3 = colon2 < 0 ? -1 : sURL.indexOf(':', colon2 + 1); 
			int colon4 = colon3 < 0 ? -1 : sURL.indexOf(':', colon3 + 1); 
			int colon5 = colon4 < 0 ? -1 : sURL.indexOf(':', colon4 + 1); 
			int lastindex = start; 
			// The database name is whatever follows the last colon found, up to the fifth.
			if (colon5 > colon4) lastindex = colon5;
			else if (colon4 > colon3) lastindex = colon4;
			else if (colon3 > colon2) lastindex = colon3;
			else if (colon2 > start) lastindex = colon2;
			try {
				// An empty field, meaning two adjacent colons or a missing colon, gives a
				// difference of 1 or less and falls back to the default (localhost or -1). For
				// "jdbc:highway:h:4853::db" the host is "h", the port 4853, the connection id -1
				// and the database "db".
				return new jdbcConnection((colon2 - start > 1 ? sURL.substring(start + 1,colon2) : localHost),
					(colon3 - colon2 > 1 ? Integer.parseInt(sURL.substring(colon2 + 1,colon3)) : -1),
					sURL.substring(lastindex + 1,sURL.length()),
					(colon4 - colon3 > 1 ? Integer.parseInt(sURL.substring(colon3 + 1,colon4)) : -1),
					(colon5 - colon4 > 1 ? Integer.parseInt(sURL.substring(colon4 + 1,colon5)) : -1),
					props);
			} catch(NumberFormatException e) {
				String message = new String(getClass().getName() + ".connect(): Sintax error parsing parameter URL");
				log.error(message + ": " + e.getMessage(), e);
				// A non-numeric port, connection id or options field ends up here as an
				// SQLException with vendor code 50.
				throw new SQLException(message, "Unknown", jdbcDriver_PARSEURLERROR);
			} catch(SQLException e) {
				// SQLExceptions from the connection are rethrown unchanged, so they keep their own
				// state and code.
				throw e;
			} catch(InterruptedException e) {
				String message = new String(getClass().getName() + ".connect(): " + e.toString());
				log.error(message, e);
				throw new SQLException(message, "Unknown", jdbcDriver_INTERRUPTEDERROR);
			}
		} else {
			String message = new String(getClass().getName() + ".connect(): url syntax: \"" + jdbcProtocolString + 
				"[:[<host=127.0.0.1>][:[<port=4853>][:[<connID=-1>][:[options=it.highwaytech.broker.ServerConnection.opt_*]]]]]:<db>\"");
			log.error(message);
			throw new SQLException(message, "Unknown", jdbcDriver_URLSINTAXERROR);
		}
	}

	/**
	* Not implemented.
	*
	* @param	sURL	the URL to connect to
	* @param	props	the information of the properties
	*
	* @return	always null
	*/
	public java.sql.DriverPropertyInfo[] getPropertyInfo(String sURL, java.util.Properties props)
	{
		return null;
	}

	/**
	* returns true if and only if the Driver can connect to the given URL
	*
	* @param	sURL	the URL to try
	*
	* @return	true if this is a valid URL
	*/
	public boolean acceptsURL(String sURL) throws SQLException 
	{
		// This uses the same prefix test as connect, so an accepted URL never gets the syntax
		// error, although its fields may still fail to parse.
		return sURL.startsWith(jdbcProtocolString + ":");
	}

	/**
	* Not implemented: the driver logs through it.quarozo.util.Log.
	*/
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
		throw new java.sql.SQLFeatureNotSupportedException();
	}
}
