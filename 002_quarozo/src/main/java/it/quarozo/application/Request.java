package it.quarozo.application;

import it.quarozo.apps.generic.LoginException;
import it.quarozo.apps.generic.MultiSocietyException;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * This class is the main one of this package, with exec() method.
 * It <b>run </b> the use case
 */

public class Request {

    /**
     * Static logger; the static block below writes one line when this class is first loaded.
     */
    protected static final Log log = LogFactory.getLogger(Request.class);

    /** applicazione di default */
    protected static final String defaultAppName = "generic";

    /** package di default */
    protected static final String defaultPackageName = "generic";

    /** indicare la versione del codice */
    protected static final String versionString = "1.0.0.1";


    static {
        // solo questo per sapere quando carichiamo
        log.info("Starting it.quarozo.application " + versionString);
    }

    /**
     * verbo di default
     * 
     */
    public String defaultVerb = "Response";

    /**
     * package
     */
    public String packageName = defaultPackageName;

    /**
     * The application name
     */
    public String appName = defaultAppName;

    /**
     * The Context object
     */
    private IContext ctx = null;


    /*
     * Some parameter names
     */

    /**
     * Tbe verb to be executed
     */
    public static final String verb_TUPLENAME = "verbo";

    /**
     * The xverb parameter name
     */
    public static final String xverb_TUPLENAME = "xverb";

    /**
     * Puo' contenere qualsiasi tipo di contenuto
     */
    public static final String outContent_TUPLENAME = "outContent";


    /**
     * Costruttore
     */
    public Request(IContext ctx,
                   String appName,
                   String packageName,
                   final String defaultVerb) throws SQLException {
        
        //
        // Crea l'oggetto Request
        //
        log.trace("building it.quarozo.application.Request");
        // Every parameter, write, session and close call delegates to ctx, so a null ctx fails on
        // first use rather than here.
        this.ctx = ctx;

        // set app name
        if (appName != null) {
            // Only null keeps the defaults ("generic", "generic", "Response"); an empty string
            // replaces them.
            this.appName = appName;
        }
        // set package name
        if (packageName != null) {
            this.packageName = packageName;
        }
        //set default verb
        if (defaultVerb != null) {
            this.defaultVerb = defaultVerb;
        }

        log.trace("done with building it.quarozo.application.Request");
    }
    

    /**
     * Constructore di Request senza default verb
     * 
     * @param ctx
     * @param appName
     * @param packageName
     *
     */
    public Request(IContext ctx,
                   String appName,
                   String packageName) throws SQLException {

        // No default verb given, so defaultVerb stays "Response".
        this(ctx, appName, packageName, null);
    }

    /**
     * Constructore di Request senza default verb con default package name
     * @param ctx
     * @param appName
     * @throws SQLException
     */

    public Request(IContext ctx,
                   String appName) throws SQLException {
        // Package name is also left at its default "generic".
        this(ctx, appName, null);
    }

    /**
     * return the name of the package that will be used to search the BaseResponse
     * @return the package name 
     */
    static public String packageBase() {
        // Root for dotted verbs and for application class names.
        return "it.quarozo";
    }

    /**
     * return a string with the package name used to search classes 
     * @return the packcage Name 
     */
    private String packageName() {
        // Last fallback package; when Request is not subclassed it equals the package of the
        // runtime class.
        return "it.quarozo.application";
    }


    /**
     * Cerca la classe relativa ad un verbo
     * @param verb
     * @return la relativa Classe
     * @throws ClassNotFoundException
     */
    public Class findClass(String verb) throws ClassNotFoundException {
        return findClass(verb, false);
    }

    /**
     * Return the name of the class associated to verb, might be upercased
     * @param verb
     * @param asIs if true exact verbo name is used to find the class
     * otherwise first letter is converted to Uppercase
     * @return the associated class name
     */
    public String verb2ClassName(String verb, boolean asIs) {

        // se richiesto, usa il nome cosi'
        if (asIs) {
            return verb;
        }
        // First letter upper, the rest lower: "eDIT" and "edit" both become "Edit". An empty verb
        // throws StringIndexOutOfBoundsException and a null verb throws NullPointerException.
        return verb.substring(0, 1).toUpperCase()
            + verb.substring(1).toLowerCase();
    }

    /**
     * Cerca la classe relativa ad un verbo, data dal package in cui lo cerca
     * @param verb
     * @param asIs if true exact verbo name is used to find the class
     * otherwise first letter is converted to Uppercase
     * @return la corrispondente classe
     * @throws ClassNotFoundException
     */
    public Class findClass(String verb, boolean asIs) throws ClassNotFoundException {

        // A verb containing a dot, e.g. "apps.generic.Login", loads it.quarozo.apps.generic.Login
        // directly, without running its static initializers and with no fallback search; asIs is
        // ignored for it.
        String cName = "";
        // a qualified verb is resolved relative to the base package
        if( (verb.indexOf(".")) != -1)
      	  return Class.forName(packageBase() + "." + verb, false, Request.class.getClassLoader());


        //<packageBase>.<packageName>.<appName>.<ClassName>

        try {
            //
            // to allow version built on application name 
            // we assume that only - signals a version different from the 
            // default 
            String theAppName = appName;
            int pos;
            // Only the part before the first hyphen names the package: "generic-2" searches the
            // same package as "generic".
            if ( (pos = theAppName.indexOf("-")) != -1) {
                theAppName = theAppName.substring(0, pos);
            }
            

            // With packageName "generic", appName "generic" and verb "response" this gives
            // it.quarozo.generic.generic.Response.
            cName = packageBase() + "."
                + packageName + "."
                + theAppName + "."
                + verb2ClassName(verb, asIs);
            //cerca nel package dell'applicazione
            Class c = Class.forName(cName);
            // Any exception from this first lookup is swallowed so the search goes on to the next
            // package.
            log.trace("application class " + cName + " found");
            return c;
        } catch (Exception e) {
            // Classe non trovata
        }
        log.warn("application class " + cName + " not found");
        
        
        //
        // Try to find a response in the same package 
        //
        //cerca nel package della classe corrente
        cName = getClass().getPackage().getName() + "."
            + verb2ClassName(verb, asIs);
        // Uses the package of the runtime class, so a subclass of Request in another package is
        // searched before it.quarozo.application.
        try {
            Class c =  Class.forName(cName);
            log.trace("class " + cName + " found");
            return c;
        } catch (ClassNotFoundException e) {
            log.warn("class " + cName + " not found");
            //
            // se il package di questa classe e' l'applicazione di default
            // siamo a cavallo
            //
            if (getClass().getPackage().getName().equals(packageName())) {
                // When the runtime class lives in it.quarozo.application the final lookup would
                // repeat this one, so the failure is rethrown here.
                throw e;
            }
        }
        //
        // Per ultima cerco nel package it.quarozo.application
        //
        cName = packageName() + "." + verb2ClassName(verb, asIs);
        // Final fallback; if this fails too, ClassNotFoundException reaches the caller.
        try {
            Class c = Class.forName(cName);
            log.trace("class " + cName + " found");
            return c;
        } catch (ClassNotFoundException e) {
            log.warn("class " + cName + " not found");
            //
            // non trovata la lanciamo al chiamante
            //
            throw e;
        }
    }

    /**
     * Return a IResponse object built from the class associated with the parameter verb 
     * @param verb
     */
    public IResponse buildResponse(String verb) throws Exception {
        // Response classes need a public constructor taking (Request class, IResponseContext).
        // "Request" is resolved with the same search as verbs, so an application package may
        // supply its own Request class.
        log.trace("entering buildResponse with verb '" + verb + "'");
        //dichiara i parametri per trovare il costruttore
        Class[] constructorParamDef = {
            findClass("Request", true),
            IResponseContext.class};

        //i parametri per invocare il costruttore
        Object[] constructorParam = {this, ctx};

         //la classe da instanziare
        Class c = null;
        // Verb case is normalised here; a missing class throws before the try below, so it is not
        // wrapped.
        c = (Class) findClass(verb);

        // Checked before construction so a class that is not an IResponse is never instantiated.
        if (!IResponse.class.isAssignableFrom(c)) {
            log.warn("class " + c.getName() + " is not a response");
            throw new ClassNotFoundException("class " + c.getName() + " is not a response");
        }

        try {
	        // trovare il costruttore
	        Constructor theConstructor = c.getConstructor(constructorParamDef);
	       
	        //controlla se lo ha trovato
	        if (theConstructor == null) {
	            throw new Exception("Constructor not found!");
	        }
	         //invoca il costruttore trovato
	        IResponse r = (IResponse) theConstructor.newInstance(constructorParam);
	        return r;
	        
	    } catch(Throwable t) {
	        // Exceptions from the constructor arrive wrapped by reflection; LoginException and
	        // MultiSocietyException are unwrapped and rethrown as themselves, matched by class
	        // name, so the JSP caller can handle them.
	        if (t.getCause() != null && t.getCause().getClass().getName().equals("it.quarozo.apps.generic.LoginException")) {
	     	   log.debug("Request.buildResponse(): throwing the LoginException to jsp");
	     	   throw (LoginException)t.getCause();
	        } else {
			    if (t.getCause() != null && t.getCause().getClass().getName().equals("it.quarozo.apps.generic.MultiSocietyException")) {
			     	   log.debug("Request.buildResponse(): throwing the MultiSocietyException to jsp");
			     	   throw  (MultiSocietyException)t.getCause();
			    } else {
			        log.error("Request.buildResponse(): error building response", t);
			        // Everything else is wrapped, with the cause's text as message when there is
			        // one.
			        throw new Exception( (t.getCause() != null ? t.getCause().toString() : t.toString()), t);
		        }
	        }
	    }    
    }
    
    /**
     * Builds the response for the requested verb, executes it and sends its output
     */
    public void exec() throws Exception {

        //build the response
        IResponse r = buildResponse(readParameterValue(verb_TUPLENAME, defaultVerb));

        //execute the command
        r = r.exec();

        // se la esecuzione ha restituito un output lo manda
        if (r != null) {
            // A null result from exec() means there is nothing to send. An empty verb parameter
            // falls back to defaultVerb and is written back into the context.
            r.send();
        }
    }

    /**************** public to be used by classes extending this ************************************/

    /**
     * Return a byte array containing the parameter content read from external
     * execution environment
     * @param key the tuple used to store the value
     * @return byte array with the parameter content
     */
    public byte[] readParameterContent(String key) {
        return ctx.keyFile(key);
    }


    /**
     * Return a String containing the parameter content type read from external
     * execution environment
     * @param key the tuple used to store the value
     * @return String with the parameter value
     */
    public String readParameterType(String key) {
        return ctx.keyType(key);
    }

    /**
     * Return a String containing the parameter value read from external
     * execution environment
     * @param key the tuple used to store the value
     * @return String with the parameter value
     */
    public String readParameterValue(String key) {
        return ctx.keyVal(key);
    }

    /**
     * Return a String containing the parameter value read from external
     * execution environment
     * @param key the tuple used to store the value
     * @param defaultValue the value to be set if the parameter is not set
     * (lenght==0)
     * @return String with the parameter value (converted to defaultValue if empty)
     */
    public String readParameterValue(String key, String defaultValue) {
        String result = readParameterValue(key);

        // Assumes keyVal never returns null. Only a non-empty default is written back, so later
        // reads see it; a null or empty default is returned as is, and callers may get null.
        if (result.length() == 0) {
	        result = defaultValue;
	        if (defaultValue != null && defaultValue.length() > 0) {
	            writeParameterValue(key, result = defaultValue);
	        }
        }
        return result;
    }

    /**
     * Return a int containing the parameter value read from external
     * execution environment
     * @param key the tuple used to store the value
     * @param defaultValue the value to be set if the parameter is not set
     * @return the int with the parameter value (converted to defaultValue if empty)
     */
    public int readParameterValue(String key, int defaultValue) {
        String result = readParameterValue(key);
        //if the parameter has a decimal point, removes the fractional part
        int pos;
        // Fraction is cut, not rounded: "12.7" gives 12 and "-3.9" gives -3; ".5" becomes empty
        // and so takes the default. Other non-numeric text throws NumberFormatException.
        if ( (pos = result.indexOf(".")) != -1) {
            result = result.substring(0, pos);
        }
        if (result.length() == 0) {
            writeParameterValue(key, result = "" + defaultValue);
        }
        return Integer.parseInt(result);

    }

    /**
     * Return a boolean containing the parameter value read from external
     * execution environment
     * @param key the tuple used to store the value
     * @param defaultValue the value to be set if the parameter is not set
     * @return true if the parameter value is "true" (converted to defaultValue if empty)
     */
    public boolean readParameterBooleanValue(String key, boolean defaultValue) {
        // Stored as "true"/"false" text; any other value, including "1", reads as false.
        // readParameterValue(String, boolean) uses "1"/"0" instead.
        String val = readParameterValue(key, defaultValue ? "true" : "false");
        return val.equalsIgnoreCase("true");
    }

    /**
     * check that the parameter is in between limits spaecified
     * and return the parameter value
     * @param key name of the parameter
     * @param defaultValue int val or Integer.MIN_VALUE
     * @param minValue
     * @param maxValue
     * @return the checked value
     */
    public int checkParameterValue(String key, int defaultValue, int minValue, int maxValue) {
       // Range checking and defaulting are done by the context.
       return ctx.checkIntParameter(key, defaultValue, minValue, maxValue);
    }



    /**
     * Return a boolean containing the parameter value read from external
     * execution environment
     * @param key the tuple used to store the value
     * @param defaultValue the value to be set if the parameter is not set
     * @return the boolean with the parameter value (converted to defaultValue if empty)
     */
    public boolean readParameterValue(String key, boolean defaultValue) {
        // The empty default means nothing is written by this inner call. A stored value must be an
        // integer: any non-zero value is true, and "true" throws NumberFormatException.
        String result = readParameterValue(key, "");
        if (result.length() == 0) {
            writeParameterValue(key, defaultValue ? "1" : "0");
            return defaultValue;
        }
        return Integer.parseInt(result) != 0;
    }

    /**
     * Consente di utilizzare i parametri passati in una request per utilizzarli
     * in modo diverso.
     * Nello specifico, nell'ambito di passaggio di parametri ad una response
     * successiva (cioe' durante una risposta, la si chiama con un altro verbo)
     * cancella i tuple superflui ancora presenti
     * 
     */
    public void emptyParameters() {
        // Used when a response calls another verb, so the next response does not see leftover
        // tuples.
        ctx.emptyParameters();
    }

    /**
     * Write the parameter value in the external execution environment
     * @param key the tuple used to store the value
     * @param val string value to be stored
     */
    public void writeParameterValue(String key, String val) {
        ctx.writeTuple(key, val);
    }

    /**
     * Write the parameter value in the external execution environment
     * @param key the tuple used to store the value
     * @param val integer value to be stored
     */
    public void writeParameterValue(String key, int val) {
        ctx.writeTuple(key, "" + val);
    }

    /**
     * Write the parameter value in the external execution environment
     * @param key the tuple used to store the value
     * @param val boolean value to be stored
     */
    public void writeParameterValue(String key, boolean val) {
        // Same "1"/"0" encoding that readParameterValue(String, boolean) reads.
        ctx.writeTuple(key, val ? "" + 1 : "" + 0);
    }

    /**
     * Write the parameter value in the external execution environment
     * @param key the tuple used to store the value
     * @param val String value to be stored
     * @param content byte array to be stored
     */
    public void writeParameterContent(String key, String val, byte[] content) {
        ctx.writeTupleContent(key, val, content);
    }

    /**
     * Write the parameter value in the external execution environment
     * @param key the tuple used to store the value
     * @param content byte array to be stored
     */
    public void writeParameterContent(String key, byte[] content) {
        // Keeps the key's current value next to the new content.
        writeParameterContent(key, ctx.keyVal(key), content);
    }

    /**
     * Return the server port
     * @see it.quarozo.application.IContext#serverPort()
     */
    public int serverPort() {
    	return ctx.serverPort();
    }

    /**
     * Return the protocol
     * @see it.quarozo.application.IContext#protocol()
     */
    public String protocol() {
    	return ctx.protocol();
    }

    /**
     * Return the server name
     * @see it.quarozo.application.IContext#serverName()
     */
    public String serverName() {
    	return ctx.serverName();
    }

    /**
     * Return the protocol header
     * @see it.quarozo.application.IContext#protocolHeader(java.lang.String)
     */
    public String protocolHeader(String name) {
    	return ctx.protocolHeader(name);
    }

    /**
     * Return the character encoding
     * @see it.quarozo.application.IContext#characterEncoding()
     */
    public String characterEncoding() {
    	return ctx.characterEncoding();
    }

    /**
     * Return the file specified by path converted in the file's repository path
     * accordingly with the istance container/server characteristics
     * @param path	relative path of the file to be converted
     * @return String with repository path or null 
     * @see it.quarozo.application.IContext#realPath(java.lang.String)
     */
    public String realPath(String path) {
    	return ctx.realPath(path);
    }


    /**
     * Return the input stream to read a resource
     * @param name name of the resource
     * @return IputStream to read the resource
     * @see it.quarozo.application.IContext#containerResource(java.lang.String)
     */
    public InputStream containerResource(String name) {
    	return ctx.containerResource(name);
    }

    /**
     * Return the the value of the application attribute object
     * @param name of the attribute
     * @return the attribute object
     * @see it.quarozo.application.IContext#attribute(java.lang.String)
     */
    public Object attribute(String name) {
    	return ctx.attribute(name);
    }

    /**
     * Return the specific METHOD protocol header
     * @return the value of the method protocol header
     * @see it.quarozo.application.IContext#method()
     */
    public String method() {
    	return ctx.method();
    }

    /**
     * Return the specific QUERY_STRING protocol header
     * @return the value of the QUERY_STRING protocol header
     * @see it.quarozo.application.IContext#queryString()
     */
    public String queryString() {
    	return ctx.queryString();
    }

    /**
     * Return the script name
     * @return the value of the SCRIPT_NAME protocol header
     * @see it.quarozo.application.IContext#scriptName()
     */
    public String scriptName() {
    	return ctx.scriptName();
    }

    /**
     * Return the username
     * @return the username  
     * @see it.quarozo.application.IContext#userName()
     */
    public String userName() {
    	return ctx.userName();
    }

    /**
     * return IP address of the user
     * @return user's IP address
     * @see it.quarozo.application.IContext#userAddr()
     */
    public String userAddr() {
    	return ctx.userAddr();
    }

    /**
     * Return the keys of the parameteres passed in the request
     */
    public Enumeration parameterKeys() {
        // Each call returns a fresh enumeration that reads the context live.
        return new RequestKeys(ctx);
    }

    /**
     * Return the server context of the request
     * @see it.quarozo.application.IContext#serverContext()
     */
    public ServerContext serverContext() {
        return ctx.serverContext();
    }

    //
    // funzioni varie
    //

    /**
     * Return the URL thats started the request
     * @return the URL thats started the request
     * @see it.quarozo.application.IContext#getRequestURL()
     */
    public String getRequestURL() {
        return ctx.getRequestURL();
    }

    /**
     * Return a javax.servlet.http.HttpSession object
     * @param create if true it create a new session if it doesn't exists
     * @return a javax.servlet.http.HttpSession object
     * @see it.quarozo.application.IContext#getSession(boolean)
     */
    public HttpSession getSession(boolean create) {
    	return ctx.getSession(create);
    }
    

    /**
     * Return a javax.servlet.http.HttpSession object
     * @return a javax.servlet.http.HttpSession object
     * @see it.quarozo.application.IContext#getSession(boolean)
     */
    public HttpSession getSession() {
    	// Always creates a session if none exists.
    	return this.getSession(true);
    }

    /**
     * forwards the request to the given path
     * @param path the forward destination
     * @see it.quarozo.application.IContext#forward(java.lang.String)
     */
    public void forward(String path) throws Exception {
        log.info("forwarding to " + path);
        ctx.forward(path);
    }

    /**
     * closes the context
     */
    public void close() throws Exception {
        ctx.close();
    }

    /**
     * closes the context when the object is collected
     */
    @Override
    protected void finalize() throws Exception {
        // close() may thus run twice, explicitly and on collection, and at no predictable time;
        // ctx.close() has to tolerate a repeat.
        close();
    }

    /*************** privati **************************************************************************/


    /**
     * A enumeration class to return al the keys parameters
     */
    private class RequestKeys implements Enumeration {
        /**
         * Shadows the outer ctx; both refer to the same context.
         */
        IContext ctx;

        /**
         * Contains the index of the next key to be returned
         * when the method nextElement is called
         */
        int index = 0;

        /**
         * Constructor that initialize the enumerator
         * @param ctx the context containing the keys
         */
        RequestKeys(IContext ctx) {
            this.ctx = ctx;
        }

        /**
         * Checks if there's at least an element available for eneration
         * @return true if there's at least an element available for enumeration
         */
        public boolean hasMoreElements() {
            // The tuple count is re-read on every call, so tuples added during enumeration are
            // included.
            if (index < ctx.numTuples()) {
                return true;
            }
            return false;
        }

        /**
         * @return the key of the next element to be enumerated
         */
        public Object nextElement() {
            // Callers must check hasMoreElements first; no bounds check is done here, and index
            // advances before tupleKey is called.
            return ((Object) ctx.tupleKey(index++));
        }
    }

}
