/*
 * Parses the connection, database and verb parameters of a request, opens the database connection,
 * and resolves the class that handles the requested verb. The static block registers the crypto
 * provider and sets the key once per class load. The constructor runs init first and only then
 * applies the default database and the customer name. findClass tries a customer-specific class,
 * then a database-specific class, then the base lookup. close can be switched off so that the
 * connection outlives the request.
 */
package it.quarozo.apps.generic;

import cryptix.jce.provider.CryptixCrypto;

import it.quarozo.application.Context;
import it.quarozo.apps.code.CryptoUtils;

import java.security.Security;
import java.sql.SQLException;

public class Request extends it.quarozo.application.Request {
	
	protected static final String versionString = "2.0.0.1";
	
	protected final static String className = "it.quarozo.apps.generic";
	
	public Connessione connessione;
	public boolean connected = false;
	
	public String highwayUser;
	public String highwayPwd;
	public String highwayHost;
	/**
	 * Stays null unless the "db" parameter holds a comma after its first character.
	 */
	public String highwayDbList = null;
	public String highwayDb;
	public String highwayVerb;
	public String highwayXVerb;
	public String highwayXXVerb;
	public String highwayDBTable;

	public String highwayStyle = null;
	
	public int highwayPort;
	public String appName = "apps";
	/**
	 * An empty value skips the customer-specific class lookup in findClass.
	 */
	public String customerName = "";
	public String loginUser;
	public String loginMatricola;
			
	static {
		try {
			// A failure here is only logged, so the class still loads without the provider or the
			// key.
			Security.addProvider(new CryptixCrypto());
			CryptoUtils.setKey();
		} catch (Throwable t) { log.info(className + " " + t.toString()); }
		log.info(className + " " + versionString + " initialized.");

	}

	public Request(Context ctx, String appString, String defaultDb ) throws SQLException
	{
		this(ctx, appString, defaultDb, null);
	}

	public Request(Context ctx, String appString, String defaultDb, String customerString ) throws SQLException
	{
		super(ctx, appString, "apps");
		log.trace("building it.quarozo.generic.Request");
		appName = appString;
		init();
		// The default applies after init, which attempts a connection only when the "db" parameter
		// itself is non-empty.
		if (this.highwayDb.length()==0) this.highwayDb = defaultDb;
		if(customerString != null && customerString.length() > 0)
			customerName = customerString;
		log.trace("done with building it.quarozo.generic.Request");
		
	}

	String decodeXVerb(String value)
	{
		// Strips one leading '@': "@list" gives "list", while "list" and "" are returned as they
		// are.
		return (value.length()>0 && value.charAt(0)=='@' ? value.substring(1) : value);
	}
	
	private void init() throws SQLException
	{
		log.trace("entering it.quarozo.generic.Request.init()");
		highwayUser = readParameterValue("user", "");
		highwayPwd = readParameterValue("pwd");
		
		highwayHost = readParameterValue("host");
		highwayPort = readParameterValue("port", -1);
		highwayDb = readParameterValue("db");
		highwayDBTable = readParameterValue("dbTable");
		loginUser = userName();
		loginMatricola = readParameterValue("matricola");
		
		log.trace("building it.quarozo.generic.Connessione");
		connessione = new Connessione(highwayHost, highwayPort);
		log.trace("done with building it.quarozo.generic.Connessione");
		
		connessione.setUserName(userName());
		connessione.setUserAddr(userAddr());
		
		// With db "A,B" the list keeps "A,B" and highwayDb becomes "A". A comma at position 0 is
		// not treated as a list.
		int pos = highwayDb.indexOf(',');
		if (pos > 0) {
			highwayDbList = highwayDb;
			highwayDb = highwayDbList.substring(0, pos);
		}
		highwayVerb = readParameterValue("verb");
				
		highwayXXVerb = readParameterValue("xverb");
		highwayXVerb = decodeXVerb(highwayXXVerb);
		
		// The "verbo" parameter is read only when "verb" is empty, and it defaults to "query".
		if(highwayVerb.length() == 0)
		{
			highwayVerb = readParameterValue("verbo", "query");
		}
				
		if (highwayDb.length()>0) {
			try {
				connessione.connect(highwayDb);
			} catch (Exception e) {
				log.warn("Connection error: ", e);
			}
		}
		log.trace("exiting it.quarozo.generic.Request.init()");
	}
	
	/**
	 * These wrappers forward to the base class's readParameterValue overloads, which are chosen by
	 * the type of the default value.
	 */
	public String readStringParameter(String paramName, String defaultValue)
	{
		return readParameterValue(paramName, defaultValue);
	}

	public int readIntParameter(String paramName, int defaultValue)
	{
		return readParameterValue(paramName, defaultValue);
	}
	
	public int checkIntParameter(String paramName, int defaultValue, int minValue, int maxValue)
	{
		return checkParameterValue(paramName, defaultValue, minValue, maxValue);
	}

	public boolean readBooleanParameter(String paramName, boolean defaultValue)
	{
		return readParameterValue(paramName, defaultValue);
	}
	
	String buildDbAndAppClassName(String theVerb, String appName, String db)
	{
		String theAppName = appName;
		// The db name must not be empty. Only its first letter is uppercased and the rest
		// lowercased, and both names are cut at the first hyphen: app "crm-x", db "ARCH-2", verb
		// "Query" give "it.quarozo.apps.crm.Arch_query".
		String theDbName = db.substring(0, 1).toUpperCase() + db.substring(1).toLowerCase();
		int pos;
		if((pos = theAppName.indexOf("-")) != -1)
			theAppName = theAppName.substring(0, pos);
		if((pos = theDbName.indexOf("-")) != -1)
			theDbName = theDbName.substring(0, pos);
		return "it.quarozo.apps."+ theAppName + "." + theDbName + "_" + theVerb.toLowerCase();
	}

	String buildCustomerAndDbAndAppClassName(String theVerb, String appName, String db, String customerName)
	{
		String theAppName = appName;
		String theDbName = db.substring(0, 1).toUpperCase() + db.substring(1).toLowerCase();
		int pos;
		if((pos = theAppName.indexOf("-")) != -1)
			theAppName = theAppName.substring(0, pos);
		if((pos = theDbName.indexOf("-")) != -1)
			theDbName = theDbName.substring(0, pos);
		// Same naming as buildDbAndAppClassName, with the customer name added as an extra package
		// level before the class.
		return "it.quarozo.apps."+ theAppName + "." + customerName + "." + theDbName + "_" + theVerb.toLowerCase();
	}

	public Class findClass(String theVerb) throws ClassNotFoundException
	{
		// A verb containing a dot skips both derived names and goes straight to the base lookup.
		if (theVerb.indexOf(".")==-1)
		{
			Class c;
			String cName = null;

			if (customerName.length() > 0)
			{
				try {
					cName = buildCustomerAndDbAndAppClassName(theVerb, appName, highwayDb, customerName);
					c = Class.forName(cName);
					log.trace("class " + cName + " found");
					return c;				
				}
				catch (ClassNotFoundException e) {
					// A missing class is logged and the search falls through to the next, less
					// specific name.
					log.warn("class " + cName + " not found"); 
				}
			}
			
			try {
				cName = buildDbAndAppClassName(theVerb, appName, highwayDb);
				c = Class.forName(cName);
				log.trace("class " + cName + " found");
				return c;				
			}
			catch (ClassNotFoundException e) {
				log.warn("class " + cName + " not found"); 
			}
		}
		// Reached when the verb has a dot or when neither derived class exists.
		return super.findClass(theVerb);
	}

	//flag impostabile dall'esterno tramite disableRequestClose()/enableRequestClose()
	private boolean disableCloseMethod = false;

 	public synchronized void close() throws Exception {
		// When disabled, neither the connection nor the base request is closed. Otherwise the
		// connection is disconnected before the base request is closed.
		if(!disableCloseMethod) {
			log.info("Request.close(): closing connection " + connessione.getConnection() + "...");
			connessione.disconnect();
			super.close();
		} else {
			log.warn("Request.close(): method is disabled --> skipping disconnect!");
		}
	}
	
 	/**
 	 * Lets a caller keep the connection open past close, until enableRequestClose clears the flag.
 	 */
 	public synchronized void disableRequestClose() {
 		disableCloseMethod = true;
 		log.warn("Request.disableRequestClose(): method 'Request.close()' is now disabled!");
 	}

 	public void enableRequestClose() {
 		disableCloseMethod = false;
 		log.warn("Request.enableRequestClose(): method 'Request.close()' is now enabled!");
 	}
}
