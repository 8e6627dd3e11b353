package it.quarozo.util;

public class LogFactory {

	/**
	 * Read on every getLogger call, so setting it changes only the Log objects created after the
	 * call; a null value passes null to each new Log.
	 */
	private static Object customLoggerToBeUsed = null;

	/**
	 * Used to force code to use a different logging mechanism than the one included in this framework.
	 * The object passed as parameter must implement an <code>error, warn, info, debug</code> methods accepting one or two string parameters (two optional);
	 * anyway in this case all the verbose level settings done with this framework will be ignored;
	 * @param loggerObject the logger object to be passed to every newly created Log
	 */
	public static void setCustomLoggerToBeUsed(Object loggerObject) {
		customLoggerToBeUsed = loggerObject;
		return;
	}

	public static Log getLogger() {
		return new Log(null, customLoggerToBeUsed);
	}

	public static Log getLogger(Class theClass) {
		// The name is passed on as null.
		return getLogger(theClass, null);
	}

	public static Log getLogger(Class theClass, String theName) {
		return new Log(theClass, theName, customLoggerToBeUsed);
	}

	public static Log getLogger(Class theClass, String theName, String fname) {
		return new Log(theClass, theName, fname, customLoggerToBeUsed);
	}

}
