package it.quarozo.jdbc;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
* Used to have a trace of sql calls.
* <p>
* Configuration file:<br>
* <b>logging</b>: logging level if any (0=no log file, <&gt;0=trace to file) <br>
*/
public class jdbcTrace
{
	/** logging class */ 
	protected static Log log = LogFactory.getLogger(java.lang.Class.class);
	/** Name of jdbcTrace class */ 
	protected final static String className = "it.quarozo.jdbc.Trace";
	/** Name of logging property */ 
	protected final static String loggingPropertyName = "logging";
	/** Version number of jdbcTrace class */ 
	protected final static String versionString = "1.0.0.0";
	/** Default value for logging property */ 
	protected final static String loggingPropertyDefaultValue = "0";
	/** property file for jdbcTrace class */ 
	protected final static String propertyFilename = className + ".properties";
	/** Name of file containing log, to be empty if no log is required */ 
	protected final static String logFilename = className + ".log";
	/** Levels of sql interface trace */ 
	private static int logging = 0; 

	static {
		try {
			Properties defaultProps = new Properties();
			// The default is put first so that a file without the property still produces
			// logging=0 and writes it back out.
			defaultProps.put(loggingPropertyName,loggingPropertyDefaultValue);
			FileInputStream in = null;
			/* Reading properties */
			try {
				in = new FileInputStream(propertyFilename);
			} catch(Throwable t) {
				log.error(className + " " + t.toString(), t);
			} finally {
				if (in != null) {
					defaultProps.load(in);
					in.close();
				}
			}
			/* Writing properties */
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(propertyFilename);
			} catch(Throwable t) {
				log.error(className + " " + t.toString(), t);
			} finally {
				if (out != null) {
					// Saving the merged properties makes the "logging" key appear in the file even
					// when it was absent.
					defaultProps.save(out, "### " + className + " " + versionString + " ####");
					out.close();
				}
			}
			/* Setting properties value */
			logging = Integer.parseInt(defaultProps.getProperty(loggingPropertyName,loggingPropertyDefaultValue));
			/* Creating file */
			if (logging != 0) {
				// Opening without append truncates the log, so each class load starts a fresh
				// trace file.
				out = new FileOutputStream(logFilename);
				if (out != null) out.close();
			}
		} catch(Throwable t) {
			log.error(className + " " + t.toString(), t);
		}
		try {
			// This registers another jdbcDriver instance each time this class loads, alongside the
			// one registered by jdbcDriver's own static block.
			DriverManager.registerDriver(new jdbcDriver());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeStackTrace(int logging, SQLException sqle)
	{
		// When logging is 0 the log file is never opened.
		if (logging == 0) return;
		try {
			FileOutputStream out = null;
			try {
				// This opens in append mode, so traces collect after the truncation done at class
				// load.
				out = new FileOutputStream(logFilename,true);
			} catch(Throwable t) {
				log.error("writeStackTrace (1): " + t.toString(), t);
			} finally {
				if (out != null) {
					// The exception is used only as a carrier for the stack trace of the traced
					// call; it is not thrown here.
					sqle.printStackTrace(new PrintStream(out));
					out.close();
				}
			}
		} catch(Throwable t) {
			log.error("writeStackTrace (2): " + t.toString(), t);
		}
	}

	static SQLException printStackTrace(String s1,String s2,int code)
	{
		// The exception is always returned so callers can throw it, whether or not it was logged.
		SQLException sqle = new SQLException(s1,s2,code);
		if (logging == 0) return sqle;
		writeStackTrace(logging, sqle);
		return sqle;
	}

	static SQLException printStackTrace()
	{
		// The code is -1 here, unlike the 0 used for traced return values, which tells "not
		// implemented" entries apart in the log.
		SQLException sqle = new SQLException("Not yet implemented","Unknown",-1);
		if (logging == 0) return sqle;
		writeStackTrace(logging, sqle);
		return sqle;
	}

	static boolean printStackTrace(boolean result)
	{
		if (logging != 0) {
			SQLException sqle = new SQLException("returning from boolean method with result " + result,"Unknown",0);
			writeStackTrace(logging, sqle);
		}
		return result;
	}

	static int printStackTrace(int result)
	{
		if (logging != 0) {
			SQLException sqle = new SQLException("returning from int method with result " + result,"Unknown",0);
			writeStackTrace(logging, sqle);
		}
		return result;
	}

	static short printStackTrace(short result)
	{
		if (logging != 0) {
			SQLException sqle = new SQLException("returning from short method with result " + result,"Unknown",0);
			writeStackTrace(logging, sqle);
		}
		return result;
	}

	static Object printStackTrace(Object result)
	{
		if (logging != 0) {
			// A null result is traced with "null" in place of its type and value.
			SQLException sqle = new SQLException("returning from " + (result == null ? "null" : result.getClass().getName()) + " method with result '" + result + "'","Unknown",0);
			writeStackTrace(logging, sqle);
		}
		return result;
	}
}
