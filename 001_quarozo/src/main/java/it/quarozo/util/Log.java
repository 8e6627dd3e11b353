package it.quarozo.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logger handed out by LogFactory. It writes through a log4j Logger named after the given name,
 * or after the class when the name is null (the root logger when both are null).
 * When a custom logger object is given, every message is forwarded instead to its
 * <code>error, warn, info, debug</code> methods (trace goes to debug, fatal to error) and the
 * log4j level settings are ignored.
 */
public class Log {

	private Logger logger;

	private Object custom;

	Log(Class theClass, Object custom) {
		this(theClass, null, null, custom);
	}

	Log(Class theClass, String theName, Object custom) {
		this(theClass, theName, null, custom);
	}

	/**
	 * @param fname when not null, a file that gets its own appender if the logger has none yet
	 */
	Log(Class theClass, String theName, String fname, Object custom) {
		this.custom = custom;
		if (theName != null)
			logger = Logger.getLogger(theName);
		else if (theClass != null)
			logger = Logger.getLogger(theClass);
		else
			logger = Logger.getRootLogger();
		// getAllAppenders lists only this logger's own appenders, not inherited ones. A file
		// appender is added only when there is none and no custom logger takes the messages.
		if (fname != null && custom == null && !logger.getAllAppenders().hasMoreElements()) {
			try {
				logger.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), fname));
			} catch (IOException e) {
				// The IOException is logged, not thrown, so the Log is still built, writing
				// through whatever appenders log4j already has.
				logger.error("Unable to open log file " + fname, e);
			}
		}
	}

	/**
	 * Calls the custom logger's method with two String parameters when there is a Throwable and
	 * the method exists, otherwise the one with a single String parameter.
	 */
	private void forward(String method, Object message, Throwable t) {
		try {
			if (t != null) {
				try {
					// The (String, String) overload receives the message and t.toString() only;
					// the stack trace is not passed.
					Method m = custom.getClass().getMethod(method, String.class, String.class);
					m.setAccessible(true);
					m.invoke(custom, String.valueOf(message), t.toString());
					return;
				} catch (NoSuchMethodException e) {
					// Without the two-argument method, the Throwable's text is appended to the
					// message and the one-argument method is called.
					message = message + " " + t;
				}
			}
			Method m = custom.getClass().getMethod(method, String.class);
			m.setAccessible(true);
			m.invoke(custom, String.valueOf(message));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trace(Object message) {
		if (custom != null) forward("debug", message, null);
		else logger.trace(message);
	}

	public void trace(Object message, Throwable t) {
		if (custom != null) forward("debug", message, t);
		else logger.trace(message, t);
	}

	/**
	 * Traces raw bytes (the XML keys of an archive) decoded as ISO-8859-1.
	 */
	public void trace(byte[] data) {
		// Checked before decoding, so bytes are turned into a String only when they will be
		// logged. A custom logger always gets them.
		if (custom != null || logger.isTraceEnabled())
			trace(data == null ? "null" : new String(data, StandardCharsets.ISO_8859_1));
	}

	public void debug(Object message) {
		if (custom != null) forward("debug", message, null);
		else logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		if (custom != null) forward("debug", message, t);
		else logger.debug(message, t);
	}

	public void info(Object message) {
		if (custom != null) forward("info", message, null);
		else logger.info(message);
	}

	public void info(Object message, Throwable t) {
		if (custom != null) forward("info", message, t);
		else logger.info(message, t);
	}

	public void warn(Object message) {
		if (custom != null) forward("warn", message, null);
		else logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		if (custom != null) forward("warn", message, t);
		else logger.warn(message, t);
	}

	public void error(Object message) {
		if (custom != null) forward("error", message, null);
		else logger.error(message);
	}

	public void error(Object message, Throwable t) {
		if (custom != null) forward("error", message, t);
		else logger.error(message, t);
	}

	public void fatal(Object message) {
		if (custom != null) forward("error", message, null);
		else logger.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		if (custom != null) forward("error", message, t);
		else logger.fatal(message, t);
	}

	/**
	 * The effective level name in upper case ("TRACE", "DEBUG", ...); "DEBUG" with a custom
	 * logger, which receives every message.
	 */
	public String getLogLevel() {
		if (custom != null)
			return Level.DEBUG.toString();
		return logger.getEffectiveLevel().toString();
	}

	public Logger getLog4jLogger() {
		return logger;
	}
}
