/*
 * Wraps one HTTP request for an application: the constructors read user, password, host, session
 * id, database, verb and port from the JRequest and, when a database is named, open a Broker
 * connection at once. Settings come from one static Properties table, seeded at class load with
 * built-in defaults and then overlaid by a properties file. Values are looked up through layered
 * keys built from the app name, database, style and verb, cached per instance and in the shared
 * table, then expanded by keyReplace, which fills %token% placeholders with request values. Static
 * helpers keep one "public subset" query per database and server in a shared Hashtable, reopening
 * or creating a stored collection on demand. close, or finalize, releases the connection and
 * closes the wrapped request.
 */
package it.quarozo.apps;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ConnectionInfo;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
*   Helper class to handle HTTP Highway requests
*/
public class Request {
    //
    private static final Log log=LogFactory.getLogger(Request.class);
    protected static final String versionString="1.3.88.330";
    /**
     * className is also the prefix of both properties file names, "it.quarozo.apps.properties" and
     * "it.quarozo.apps.dbsubset.properties".
     */
    protected static final String className="it.quarozo.apps";
    //   
    protected static final String  propertyFilename=className+".properties";

    protected static final String localStylesheetPathPropertyName="localStylesheetPath";
    protected static final String remoteStylesheetPathPropertyName="remoteStylesheetPath";
    protected static final String localDTDPathPropertyName="localDTDPath";
    protected static final String remoteDTDPathPropertyName="remoteDTDPath";
            
    protected static final String noQueryExtensionOnAttributesPropertyName="noQueryExtensionOnAttributes";
            
    protected static final String defaultReferencedElementPropertyName="defaultReferencedElement";
    /**
     * Default opening element of the response; a properties file can replace it under the
     * defaultReferencedElement key.
     */
    protected static final String defaultReferencedElementPropertyValue="response xml:space=\"preserve\" xmlns=\"\" xmlns:xw=\"http://www.3di.it/ns/xw-200203121136\"";
    /**
     * The static finals left blank here are assigned at the end of the static block from appProps,
     * so each holds the file's value when the file sets one and the built-in value otherwise.
     */
    protected static final String defaultReferencedElement;
    protected static final String defaultReferencedStylesheetPropertyName="defaultReferencedStylesheet";
    /**
     * keyReplace turns %verb% into the request verb, so with verb "query" this gives
     * "../formatter/factory/query.xsl".
     */
    protected static final String defaultReferencedStylesheetPropertyValue="../formatter/factory/%verb%.xsl";
    protected static final String defaultReferencedStylesheet;
    protected static final String defaultReferencedDTDPropertyName="defaultReferencedDTD";
    protected static final String defaultReferencedDTDPropertyValue="";
    protected static final String defaultReferencedDTD;

    /**
     * Parsed from appProps at class load; a non-numeric value in the file makes Integer.parseInt
     * throw and class initialization fail.
     */
    protected static final int defaultNoQueryExtensionOnAttributes;
    protected static final String defaultNoQueryExtensionOnAttributesPropertyName="defaultNoQueryExtensionOnAttributes";
    protected static final String defaultNoQueryExtensionOnAttributesPropertyValue="0";

    protected static final String defaultLocalStylesheetPathPropertyName="defaultLocalStylesheetPath";
    /**
     * %realPath% expands to the real path of the script's directory, as computed in keyReplace.
     */
    protected static final String defaultLocalStylesheetPathPropertyValue="file:%realPath%";
    protected static final String defaultLocalStylesheetPath;
    protected static final String defaultLocalDTDPathPropertyName="defaultLocalDTDPath";
    protected static final String defaultLocalDTDPathPropertyValue="file:%realPath%";
    protected static final String defaultLocalDTDPath;
    protected static final String defaultRemoteStylesheetPathPropertyName="defaultRemoteStylesheetPath";
    protected static final String defaultRemoteStylesheetPathPropertyValue="";
    protected static final String defaultRemoteStylesheetPath;
    protected static final String defaultRemoteDTDPathPropertyName="defaultRemoteDTDPath";
    protected static final String defaultRemoteDTDPathPropertyValue="";
    protected static final String defaultRemoteDTDPath;

    protected static final String defaultAllowedTransformerAgentsPropertyName="allowedTransformerAgents";
    /**
     * A '#'-separated list; it is passed to Text.split2stringArray at class load to fill
     * allowedTransformerAgentsStrings.
     */
    protected static final String defaultAllowedTransformerAgentsPropertyValue="HCAPI#HC ISAPI#MSIE 6#Mozilla/5.0";
    protected static final String defaultAllowedTransformerAgents;
    protected static final String[] allowedTransformerAgentsStrings;

    /**
     * Shared by every instance and thread; holds the seeded defaults, the file values and every
     * value resolved by getApplicationKeysPropertyString, which writes its results back here.
     */
    private static Properties appProps;
    /** 
     * Looks up "propertyName.appName[.subKey][.subSubKey][.subSubSubKey]",
     * then drops the sub keys one at a time, falling back to the plain
     * property name and finally to the default value.
     * The resolved value is cached under the full key.
     */
    String getApplicationKeysPropertyString (
            String  propertyName
            ,String defaultSubKey
            ,String  defaultSubSubKey
            ,String  defaultSubSubSubKey
            ,String defaultValue
    ) {
        // With propertyName "xsl", appName "generic" and sub keys "mydb", "blue", "query", the
        // full key is "xsl.generic.mydb.blue.query"; the three offsets mark the ends of
        // "xsl.generic", "xsl.generic.mydb" and "xsl.generic.mydb.blue".
        StringBuffer keyBuffer=new StringBuffer(propertyName+"."+appName);
        int    key1Offset=keyBuffer.length();
        // A null or empty sub key adds nothing, so its offset equals the previous one and the cuts
        // below pass over it.
        if (defaultSubKey!=null && defaultSubKey.length()>0) {
            keyBuffer.append(".");
            keyBuffer.append(defaultSubKey);
        }
        int    key2Offset=keyBuffer.length();
        if (defaultSubSubKey!=null && defaultSubSubKey.length()>0) {
            keyBuffer.append(".");
            keyBuffer.append(defaultSubSubKey);
        }
        int    keyLastOffset=keyBuffer.length();
        if (defaultSubSubSubKey!=null && defaultSubSubSubKey.length()>0) {
            keyBuffer.append(".");
            keyBuffer.append(defaultSubSubSubKey);
        }
        String  key=keyBuffer.toString();
        // A hit here includes values cached by earlier calls, so whatever the first call resolved
        // for a full key, default included, is what every later caller gets.
        String result=appProps.getProperty(key);
        // check
        if (result!=null) {
            return result;
        }
        // 1st key
        if (defaultSubSubKey!=null && defaultSubSubKey.length()>0) {
            // Cuts out the sub-sub key but keeps the last one: "xsl.generic.mydb.query".
            String  keyLess=key.substring(0,key2Offset)+key.substring(keyLastOffset);
            result=appProps.getProperty(keyLess);
        }
        if (result==null) {
            // 2nd key minus
            if (defaultSubKey!=null && defaultSubKey.length()>0) {
                // Cuts out both middle keys: "xsl.generic.query".
                String  keyLess=key.substring(0,key1Offset)+key.substring(keyLastOffset);
                result=appProps.getProperty(keyLess);
            }
            if (result==null) {
                // main key minus
                String  keyLess=key.substring(0,propertyName.length())+key.substring(keyLastOffset);
                result=appProps.getProperty(keyLess);
                // Needed only when a last key was appended, since otherwise the lookup above
                // already used the plain property name.
                if (result==null && defaultSubSubSubKey!=null && defaultSubSubSubKey.length()>0) {
                    // main property only
                    result=appProps.getProperty(propertyName);
                }
            }
        }
        // if not found, use default
        if (result==null) {
            // Properties is a Hashtable and rejects null values, so defaultValue must not be null
            // when no key matches, or the caching put below throws NullPointerException.
            result=defaultValue;
        }
        
        // cache the resolved value
        appProps.put(key,result);
        // and return
        return result;
    }
    /**
     * Returns app specific properties
     */
    public String getApplicationPropertyString (String propertyName,String defaultValue) {
        // With no sub keys the chain is "name.<appName>", then plain "name", then the default.
        return getApplicationKeysPropertyString(propertyName
                ,null,null,null
                ,defaultValue);
    }
    /**
     * Returns app specific properties
     */
    int getApplicationKeysPropertyNumber (
            String propertyName
            ,String defaultSubKey
            ,String  defaultSubSubKey
            ,String  defaultSubSubSubKey
            ,int defaultValue) {
        String  result=getApplicationKeysPropertyString(propertyName
                ,defaultSubKey,defaultSubSubKey,defaultSubSubSubKey
                ,Integer.toString(defaultValue));
        // The default travels as text and is parsed back; a configured value that is not an
        // integer throws NumberFormatException here.
        return Integer.parseInt(result);
    }
    /**
     * Returns app specific properties
     */
    public int getApplicationPropertyNumber (String propertyName,int defaultValue) {
        return getApplicationKeysPropertyNumber(propertyName
                ,null,null,null
                ,defaultValue);
    }
    //
    private int noQueryExtensionOnAttributesPropertyValue=-1;
    public int noQueryExtensionOnAttributes() {
        // -1 marks "not read yet", so a configured value of -1 is looked up again on every call;
        // the key uses the current database, e.g. "noQueryExtensionOnAttributes.generic.mydb".
        if (noQueryExtensionOnAttributesPropertyValue==-1) {
            noQueryExtensionOnAttributesPropertyValue=getApplicationKeysPropertyNumber(noQueryExtensionOnAttributesPropertyName,highwayDb,null,null,defaultNoQueryExtensionOnAttributes);
        }
        return noQueryExtensionOnAttributesPropertyValue;
    }
    //
    private String remoteDTDPathPropertyValue=null;
    public String remoteDTDPath() {
        if (remoteDTDPathPropertyValue==null) {
            // Resolved once per instance from "remoteDTDPath.<appName>" or "remoteDTDPath" and
            // token-expanded; later changes to the request fields do not alter the cached value.
            remoteDTDPathPropertyValue=keyReplace(getApplicationPropertyString(remoteDTDPathPropertyName,defaultRemoteDTDPath));
        }
        return remoteDTDPathPropertyValue;
    }
    private String localDTDPathPropertyValue=null;
    public String localDTDPath() {
        if (localDTDPathPropertyValue==null) {
            localDTDPathPropertyValue=keyReplace(getApplicationPropertyString(localDTDPathPropertyName,defaultLocalDTDPath));
        }
        return localDTDPathPropertyValue;
    }
    private String remoteStylesheetPathPropertyValue=null;
    public String remoteStylesheetPath() {
        if (remoteStylesheetPathPropertyValue==null) {
            remoteStylesheetPathPropertyValue=keyReplace(getApplicationPropertyString(remoteStylesheetPathPropertyName,defaultRemoteStylesheetPath));
        }
        return remoteStylesheetPathPropertyValue;
    }
    private String localStylesheetPathPropertyValue=null;
    public String localStylesheetPath() {
        if (localStylesheetPathPropertyValue==null) {
            localStylesheetPathPropertyValue=keyReplace(getApplicationPropertyString(localStylesheetPathPropertyName,defaultLocalStylesheetPath));
        }
        return localStylesheetPathPropertyValue;
    }
    
    /**
     * Token names recognized by keyReplace, matched ignoring case.
     */
    private static final String appNameKey="appName";
    private static final String dbNameKey="dbName";
    private static final String appStyleKey="appStyle";
    private static final String verbKey="verb";
    private static final String realPathKey="realPath";
    private static final String appPathKey="appPath";
    private static final String uriPathKey="uriPath";
    private static final String serverPortKey="serverPort";
    // replaces %key% tokens with request values
    public String keyReplace(String s) {
        // Strings without any '%' are returned unchanged without building a buffer.
        int pos=s.indexOf('%',0);
        if (pos<0) {
            return s;
        }
        StringBuffer result=new StringBuffer();
        int lastpos=0;
        // Each pass finds the next '%' from lastpos and the '%' after it, copies the text before
        // the token, and moves lastpos past the token when its name is recognized.
        while (pos>=0 && (pos=s.indexOf('%',lastpos))>=0) {
            int  endpos=s.indexOf('%',pos+1);
            // An unmatched '%' ends the scan; the tail from lastpos, including that '%', is copied
            // after the loop.
            if (endpos<0) {
                // no more tokens
                break;
            }
            result.append(s.substring(lastpos,pos));
            lastpos=pos;
            String  key=s.substring(pos+1,endpos);
            if (key.compareToIgnoreCase(appNameKey)==0) {
                result.append(appName);
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(dbNameKey)==0) {
                result.append(highwayDb);
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(realPathKey)==0) {
                if (realPath==null) {
                    // Real path of the script's directory minus its first segment: script
                    // "/ctx/app/page.jsp" gives getRealPath("/app/"); kept in realPath for later
                    // expansions.
                    realPath=rq.rq.getRealPath(rq.script.substring(rq.script.indexOf('/',1),rq.script.lastIndexOf('/')+1));
                }
                result.append(realPath);
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(appPathKey)==0) {
                String  appPath;
                if (this.appPath!=null) {
                    appPath=this.appPath;
                } else {
                    // Stored in the field so later expansions reuse it instead of asking the
                    // container again.
                    this.appPath=appPath=rq.rq.getRealPath("/");
                }
                result.append(appPath);
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(uriPathKey)==0) {
                String  uriPath;
                if (this.uriPath!=null) {
                    uriPath=this.uriPath;
                } else {
                    // Script path without the leading slash and file name: "/ctx/app/page.jsp"
                    // gives "ctx/app".
                    this.uriPath=uriPath=rq.script.substring(1,rq.script.lastIndexOf('/'));
                }
                result.append(uriPath);
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(serverPortKey)==0) {
                result.append(rq.rq.getServerPort()+"");
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(verbKey)==0) {
                result.append(highwayVerb);
                // Equal lengths mean xverb did not start with '@', since getXVerb strips it: verb
                // "query" with xverb "list@x" gives "query@list", while xverb "@list" gives just
                // "query".
                if (highwayXXVerb.length()>0 && highwayXXVerb.length()==highwayXVerb.length()) {
                    // xverb for replacement
                    result.append('@');
                    result.append(xverbPropertyKey());
                }
                lastpos=endpos+1;
            } else if (key.compareToIgnoreCase(appStyleKey)==0) {
                // With no style, a token between two slashes also drops the following slash, so
                // "../%appStyle%/x.xsl" becomes "../x.xsl" rather than "..//x.xsl"; otherwise the
                // token is removed.
                if (highwayStyle!=null) {
                    result.append(highwayStyle);
                    lastpos=endpos+1;
                } else if (pos>0 && s.length()>endpos+1 && s.charAt(pos-1)=='/' && s.charAt(endpos+1)=='/') {
                    // trim one slash
                    lastpos=endpos+2;
                } else {
                    lastpos=endpos+1;
                }
            } else {
                // Unknown token: its '%' and name are copied and lastpos stays on the closing '%',
                // which may open the next token; "a%foo%verb%" with verb "query" yields
                // "a%fooquery".
                result.append(s.substring(pos,endpos));
                lastpos=endpos;
            }
        }
        // Copies whatever follows the last handled token.
        result.append(s.substring(lastpos));
        return result.toString();
    }
    // remove xxverb tail
    private String xverbPropertyKey() {
        // Cuts at the first '@' only when it is not the first character: "list@x" gives "list",
        // "@x" stays "@x".
        int pos=highwayXVerb.indexOf('@');
        return (pos>0)? highwayXVerb.substring(0,pos):highwayXVerb;
    }
    // add xverb tail
    private String verbPropertyKey() {
        // Uses the same condition as the %verb% branch of keyReplace, so the property key matches
        // the expanded verb, e.g. "query@list".
        return highwayVerb+((highwayXVerb.length()>0 && highwayXVerb.length()==highwayXXVerb.length())? "@"+xverbPropertyKey():"")
        ;
    }
    //
    private String ReferencedElement=null;
    String getReferencedElement(String dbName) {
        if (ReferencedElement==null) {
            // Resolved once per instance, so later calls return this value whatever dbName is
            // passed; the lookup starts at "element.<appName>.<dbName>.<style>.<verbKey>" and
            // falls back as in getApplicationKeysPropertyString.
            ReferencedElement=keyReplace(getApplicationKeysPropertyString(  "element"
                                                        ,dbName,highwayStyle,verbPropertyKey()
                                                        ,defaultReferencedElement));
        }
        return ReferencedElement;
    }
    //
    private String ReferencedStylesheet=null;
    String getReferencedStylesheet(String dbName) {
        if (ReferencedStylesheet==null) {
            // Same chain under "xsl"; with no configuration and verb "query" the result is
            // "../formatter/factory/query.xsl".
            ReferencedStylesheet=keyReplace(getApplicationKeysPropertyString(  "xsl"
                                                        ,dbName,highwayStyle,verbPropertyKey()
                                                        ,defaultReferencedStylesheet));
        }
        return ReferencedStylesheet;
    }
    //
    private String ReferencedDTD=null;
    String getReferencedDTD(String dbName) {
        if (ReferencedDTD==null) {
            ReferencedDTD=keyReplace(getApplicationKeysPropertyString(  "dtd"
                                                        ,dbName,highwayStyle,verbPropertyKey()
                                                        ,defaultReferencedDTD));
        }
        return ReferencedDTD;
    }
    //
    private String ReferencedDOCTYPE=null;
    public String getDOCTYPE(Request rq, String dbName) {
        if (ReferencedDOCTYPE==null) { 
            // Empty style and verb keys leave the chain "DOCTYPE.<appName>.<dbName>",
            // "DOCTYPE.<appName>", "DOCTYPE", and finally "".
            ReferencedDOCTYPE=keyReplace(getApplicationKeysPropertyString(    "DOCTYPE"
                                                        ,dbName,"","",""));
        }
        return ReferencedDOCTYPE;
    }
    //
    private String ReferencedNodeInsertModify=null;
    public String getNodeInsertModify(String dbName) {
        if (ReferencedNodeInsertModify==null) { 
            ReferencedNodeInsertModify=keyReplace(getApplicationKeysPropertyString(    "NodeInsertModify"
                                                        ,dbName,"","",""));
        }
        return ReferencedNodeInsertModify;
    }
    //
    public JRequest rq=null;
    public Broker broker=null;
    /**
     * Broker connection id, -1 when none is held; connected turns true only after broker.Connect
     * succeeds on that id.
     */
    public int     highwayConnection=-1;
    public boolean connected=false;
    public String  highwayUser;
    public String  highwayPwd;
    public String  highwayHost;
    public String  _sid;
    /**
     * Set only when the db parameter holds a comma-separated list; highwayDb then holds its first
     * entry.
     */
    public String  highwayDbList=null;
    public String  highwayDb;
    public String  highwayVerb;
    /**
     * highwayXXVerb is the raw xverb parameter and highwayXVerb the same text without a leading
     * '@'.
     */
    public String  highwayXVerb;
    public String  highwayXXVerb;
    /**
     * Nothing in this class sets it; while null it is skipped as a lookup key and dropped from
     * %appStyle% expansion.
     */
    public String  highwayStyle=null;
    /**
     * These three are filled by keyReplace on first use of the matching token.
     */
    public String  realPath=null;
    public String  appPath=null;
    public String  uriPath=null;
    public int     highwayPort;
    /**
     * Second segment of every application key; the two- and three-argument constructors replace
     * it.
     */
    public String  appName="generic";
    //
    static {
        // The seeded values keep every getProperty after this block non-null, because loading a
        // file can override keys but not remove them.
        try {
            // init
            appProps=new Properties();
            appProps.put(defaultReferencedStylesheetPropertyName,defaultReferencedStylesheetPropertyValue);
            appProps.put(defaultReferencedElementPropertyName,defaultReferencedElementPropertyValue);
            appProps.put(defaultReferencedDTDPropertyName,"");
            appProps.put(defaultNoQueryExtensionOnAttributesPropertyName,defaultNoQueryExtensionOnAttributesPropertyValue);
            appProps.put(defaultLocalStylesheetPathPropertyName,defaultLocalStylesheetPathPropertyValue);
            appProps.put(defaultLocalDTDPathPropertyName,    defaultLocalDTDPathPropertyValue);
            appProps.put(defaultRemoteStylesheetPathPropertyName,defaultRemoteStylesheetPathPropertyValue);
            appProps.put(defaultRemoteDTDPathPropertyName,    defaultRemoteDTDPathPropertyValue);
            appProps.put(defaultAllowedTransformerAgentsPropertyName,defaultAllowedTransformerAgentsPropertyValue);
            // load properties ...
            InputStream is=null;
            try {
                // First source is InfoProperties; an exception is logged and leaves is null, so
                // the working-directory fallback runs.
                is=new InfoProperties().readProperties(propertyFilename);
            } catch (Throwable t) {
                log.error("apps.Request - static code: got exception:",t);
            } finally {
                if (is!=null) {
                    // File values overlay the seeded defaults.
                    appProps.load(is);
                    is.close();        
                } else {
                    // fall back to the working directory
                    FileInputStream in=null;
                    try {
                        // If the file is missing the constructor throws; the finally still runs
                        // with in null and writes the seeded defaults to a new file, and the
                        // exception is then logged by the outer catch.
                        in=new FileInputStream(propertyFilename);
                    } finally {
                        if (in!=null) {
                            appProps.load(in);
                            in.close();
                        } else {
                            // write the defaults to a new file
                            FileOutputStream out=null;
                            try {
                                out=new FileOutputStream(propertyFilename);
                            } catch (Throwable t) {
                                log.error("apps.Request - static code: got exception:",t);
                            } finally {
                                if (out!=null) {
                                    // Only the seeded defaults are stored, since nothing was
                                    // loaded on this path.
                                    appProps.store(out,"### "+className+" "+versionString+" ####");
                                    out.close();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            log.error("apps.Request - static code: got exception:",t);
        }
        defaultReferencedStylesheet=appProps.getProperty(defaultReferencedStylesheetPropertyName);
        defaultReferencedElement=appProps.getProperty(defaultReferencedElementPropertyName);
        defaultReferencedDTD=appProps.getProperty(defaultReferencedDTDPropertyName);
        // properties about stylesheets
        defaultLocalStylesheetPath=appProps.getProperty(defaultLocalStylesheetPathPropertyName);
        defaultLocalDTDPath=appProps.getProperty(defaultLocalDTDPathPropertyName);
        defaultRemoteStylesheetPath=appProps.getProperty(defaultRemoteStylesheetPathPropertyName);
        defaultRemoteDTDPath=appProps.getProperty(defaultRemoteDTDPathPropertyName);
        //
        defaultAllowedTransformerAgents=appProps.getProperty(defaultAllowedTransformerAgentsPropertyName);
        allowedTransformerAgentsStrings=Text.split2stringArray(defaultAllowedTransformerAgents,"#");
        defaultNoQueryExtensionOnAttributes=Integer.parseInt(appProps.getProperty(defaultNoQueryExtensionOnAttributesPropertyName));
        log.info("apps.Request - static code: "+versionString+" initializing with "+defaultLocalStylesheetPathPropertyName+" = '"+defaultLocalStylesheetPath+"'");
        log.info("apps.Request - static code: "+versionString+" initializing with "+defaultRemoteStylesheetPathPropertyName+" = '"+defaultRemoteStylesheetPath+"'");
        log.info("apps.Request - static code: "+versionString+" initializing with "+defaultLocalDTDPathPropertyName+" = '"+defaultLocalDTDPath+"'");
        log.info("apps.Request - static code: "+versionString+" initializing with "+defaultRemoteDTDPathPropertyName+" = '"+defaultRemoteDTDPath+"'");
        log.info("apps.Request - static code: "+versionString+" initializing with "+defaultNoQueryExtensionOnAttributesPropertyName+" = '"+defaultNoQueryExtensionOnAttributes+"'");
    }
    //
    /**
     * returns true if param exists
     */
    public boolean keyExist(String paramName) {
        // Parameter access delegates to the wrapped JRequest, so rq must already be set, which
        // init does first.
        return rq.keyExist(paramName);
    }

    /**
     * returns string param value
     */
    
    public String readStringParameter(String paramName, String defaultValue) {
        return rq.readStringParameter(paramName,defaultValue);
    }

    public int readIntParameter(String paramName, int defaultValue) {
        return rq.readIntParameter(paramName,defaultValue);
    }

    public int checkIntParameter(String paramName,int defaultValue, int minValue, int maxValue) {
        return rq.checkIntParameter(paramName,defaultValue,minValue,maxValue);    
    }

    public boolean readBooleanParameter(String paramName,boolean defaultValue) {
        return rq.readBooleanParameter(paramName,defaultValue);
    }

    public String getXXVerb() {
        return readStringParameter("xverb","");
    }
    
    public static String getXVerb(String XXVerb) {
        // Strips one leading '@': "@list" gives "list", while "list" and "" come back unchanged.
        return (XXVerb.length()>0 && XXVerb.charAt(0)=='@')? XXVerb.substring(1):XXVerb;
    }
    
    private void init(JRequest req) throws SQLException {
        // Set before the reads below, since they all go through rq.
        rq=req;
        broker=new Broker();
        // get credentials
        highwayUser=readStringParameter("user","");
        highwayPwd= readStringParameter("pwd","");
        highwayHost=readStringParameter("host","");
        _sid=          readStringParameter("_sid","");
        highwayDb=     readStringParameter("db","");
        // A comma after the first character marks a list: "a,b" gives highwayDbList "a,b" and
        // highwayDb "a"; a leading comma is not treated as a list.
        int pos=highwayDb.indexOf((int)',');
        if (pos>0) {
            // exists db list!
            highwayDbList=highwayDb;
            highwayDb=highwayDbList.substring(0,pos);
        }
        highwayVerb=   readStringParameter("verb","");
        // The xverb pair is read before the verb fallback and does not depend on it.
        highwayXXVerb= getXXVerb();
        highwayXVerb=  getXVerb(highwayXXVerb);
        if (highwayVerb.length()==0) {
            // "verbo" is a second parameter name for the verb; with neither present the verb is
            // "query".
            highwayVerb=readStringParameter("verbo","query");
        }
        highwayPort=   readIntParameter("port",-1);
        if (highwayDb.length()>0) {
            // auto connect only when db specified!
            connect();
        }
    }
    
    public Request(JRequest req) throws SQLException {
        super();
        init(req);
    }

    public Request(JRequest req, String appString) throws SQLException {
        super();
        appName=appString;
        init(req);
    }

    public Request(JRequest req, String appString, String defaultDb) throws SQLException {
        super();
        appName=appString;
        init(req);
        // The default database is applied after init, so no automatic connection is made for it; a
        // caller needs connect() to use it.
        if (highwayDb.length()==0) {
            highwayDb=defaultDb;
        }
    }
    
    public void connect() throws SQLException {
        // Releases any connection already held, so a repeated call replaces the previous
        // connection instead of keeping it.
        disconnect();
        highwayConnection = broker.acquireConnection(highwayHost,highwayPort,highwayDb,highwayUser,highwayPwd,-1);
        //
        if (highwayConnection>=0) {
            try {
                // When Connect returns false, the acquired id stays in highwayConnection with
                // connected false until disconnect.
                if (connected=broker.Connect(highwayConnection,highwayHost,highwayPort,highwayDb,-1,highwayUser,highwayPwd)) {
                    // notify user and addr
                    log.info("apps.Request.connect(): user=\""+rq.userName+"\" addr="+rq.userAddr);
                    broker.notifyUser(highwayConnection,rq.userName,rq.userAddr);
                }
            } catch (SQLException e) {
                // release the connection before rethrowing
                disconnect();
                throw e;
            }
        }
    }
    
    public void connect(String dbName) throws SQLException {
        // Reconnects only when not connected or the name differs ignoring case; "MyDb" after
        // "mydb" keeps the current connection.
        if (!connected || dbName.compareToIgnoreCase(highwayDb)!=0) {
            highwayDb=dbName;
            connect();
        }
    }

    public void disconnect() throws SQLException {
        // Does nothing when no connection is held, so close and connect may call it at any time.
        if (highwayConnection>=0) {
            broker.releaseConnection(highwayConnection);
            connected=false;
            highwayConnection=-1;
        }
    }
    
    /**
     * Rule table mapping "db" or "db@host:port" to the query that selects that database's public
     * subset; loaded on first use.
     */
    private static Properties  dbSubsetRule=null;
    private static String       syncMe="";
    private static Properties getDbSubsetRule() {
        // Double-checked lazy load: the second test under the lock keeps two threads from both
        // loading the file.
        if (dbSubsetRule==null) {
            synchronized (syncMe) {
                if (dbSubsetRule==null) {
                    dbSubsetRule=loadDbSubsetRule();
                }
            }
        }
        return dbSubsetRule;
    }
    private static Properties loadDbSubsetRule() {
        // A missing or unreadable file yields an empty table, so dbSubset then returns null for
        // every database.
        Properties  p=new Properties();
        String  fileName=className+".dbsubset.properties";
        InputStream is=null;
        try {
            if ((is=new InfoProperties().readProperties(fileName))!=null) {
                p.load(is);
                log.info("apps.Request.loadDbSubsetRule(): "+fileName+" loaded");
            } else {
                log.info("apps.Request.loadDbSubsetRule(): "+fileName+" not found");
            }
        } catch (Exception e) {
            log.error("apps.Request.loadDbSubsetRule(): unable to load: "+fileName,e);
        }
        return p;
    }
    private static final String publicSubSetCollectionNameSuffix="-public-subset";
    private static String dbSubsetName(String db) {
        // "mydb" gives the collection name "mydb-public-subset".
        return db+publicSubSetCollectionNameSuffix;
    }
    /**
     * Cached subset query results keyed by fullDbSubsetKey, shared by all instances.
     */
    private static Hashtable dbSubsetQr=new Hashtable(8);
    // dbset key with host and port label
    private static String fullDbSubsetKey(String db,String host,int port) {
        // ("mydb","srv",4859) gives "mydb@srv:4859"; a null host gives just "mydb".
        return db+((host==null)? "":"@"+host+":"+port);
    }
    public static void invalidateDbSubset(String db,Broker broker,int connId) throws SQLException {
        // check if it's set!
        ServerConnection sc=broker.getServerConnection(connId);
        Properties  dbSubSet=getDbSubsetRule();
        // The server-specific rule is tried first, then the plain db name; a blank value counts as
        // absent.
        String      value=dbSubSet.getProperty(fullDbSubsetKey(db,sc.getHost(),sc.getPort()));
        if (value==null || value.trim().length()==0) {
            value=dbSubSet.getProperty(db);
            if (value==null || value.trim().length()==0) {
                // do not exist
                return;
            }
        }
        // Saved so the connection's notified user can be put back after acting as "gestore".
        String  currentUser=sc.getLastUserName();
        int     currentAddr=sc.getLastUserAddr();
        // notify unique user (gestore)
            broker.notifyUser(connId,"gestore");
        // Cache removal and collection delete run under the same lock dbSubset uses, so a rebuild
        // cannot interleave with them.
        synchronized (dbSubsetQr) {
            dbSubsetQr.remove(fullDbSubsetKey(db,sc.getHost(),sc.getPort()));
            try {
                broker.collectionRemove(connId,db,dbSubsetName(db),/*delete document?*/true);
            } finally{
                // notify saved user
                broker.notifyUser(connId,currentUser,ConnectionInfo.iAddr2String(currentAddr));
            }
        }
    }
    public static QueryResult dbSubset(String db,Broker broker,int connId) throws SQLException {
        // 2 cases: exists in memory or
        // search querying backend!
        ServerConnection sc=broker.getServerConnection(connId);
        Properties  dbSubSet=getDbSubsetRule();
        String      value=dbSubSet.getProperty(fullDbSubsetKey(db,sc.getHost(),sc.getPort()));
        if (value==null || value.trim().length()==0) {
            value=dbSubSet.getProperty(db);
            if (value==null || value.trim().length()==0) {
                // do not exist
                return null;
            }
        }
        // The cache key is always the server-specific form, even when the rule came from the plain
        // db name, so each server keeps its own result.
        String      qrKey=fullDbSubsetKey(db,sc.getHost(),sc.getPort());
        // Unlocked first read; the entry is read again under the lock before it is used.
        QueryResult qr=(QueryResult)dbSubsetQr.get(qrKey);
        String  currentSet;
        if (qr!=null) {
            synchronized (dbSubsetQr) {
                qr=(QueryResult)dbSubsetQr.get(qrKey);
                if (qr!=null) {
                    // check if still exist
                    currentSet=sc.getCurrentSet(db);
                    try {
                        // The probe only checks that the server still knows qr.id; any exception
                        // drops the cached entry and falls through to the rebuild below.
                        broker.getQuery(connId,db,qr.id);
                    } catch (Exception e) {
                        // not present invalidate memory variable and continue
                        dbSubsetQr.remove(qrKey);
                        qr=null;
                    } finally {
                        if (currentSet!=null) {
                            sc.setCurrentSet(db,currentSet);
                        }
                    }
                }
            }
        }
        if (qr==null) {
            synchronized (dbSubsetQr) {
                // Rechecked under the lock so that only one thread opens or builds the collection
                // for a key.
                qr=(QueryResult)dbSubsetQr.get(qrKey);
                String  collName=dbSubsetName(db);
                if (qr==null) {
                    // get subset collection:
                    currentSet=null;
                    String  selId=null;
                    try {
                        currentSet=sc.getCurrentSet(db);
                        try {
                            // An SQLException here is taken to mean the collection does not exist
                            // yet.
                            selId=broker.collectionOpen(connId,db,collName,/*locked*/true);
                        } catch (SQLException e) {
                            selId=null;
                        }
                        if (selId==null) {
                            String  currentUser=sc.getLastUserName();
                            int     currentAddr=sc.getLastUserAddr();
                            // notify unique user (gestore)
                                broker.notifyUser(connId,"gestore");
                            // As "gestore", creates the collection, runs the rule value as the
                            // find query and saves the result into the collection, so a later
                            // rebuild reopens it instead of searching again; the finally restores
                            // the saved user.
                            try {
                                // collection does not exist
                                broker.collectionCreate(connId,db,collName,/*locked*/true);
                                // select set of records
                                qr=broker.find(connId,db,value,"",0,0,0);
                                broker.collectionSave(connId,db,qr.id,collName,/*locked*/true);
                            } catch (SQLException e) {
                                log.error("apps.Request.dbSubset(): unable to create collection: "+collName,e);
                                // Rethrown after logging; the finally blocks still restore user
                                // and current set, and nothing is cached.
                                throw e;
                            } finally {
                                // notify saved user
                                broker.notifyUser(connId,currentUser,ConnectionInfo.iAddr2String(currentAddr));
                            }
                        } else {
                            // get selection:
                            qr=broker.getQuery(connId,db,selId);
                        }
                    } finally {
                        // Restores the caller's current set whether opening or building succeeded
                        // or failed.
                        if (currentSet!=null) {
                            sc.setCurrentSet(db,currentSet);
                        }
                    }
                    // Reached only when the result was obtained, since any exception above skips
                    // it.
                    dbSubsetQr.put(qrKey,qr);
                }
            }
        }
        return qr;
    }
    //
    public void close() throws SQLException {
        // The broker connection is released before the wrapped request is closed.
        disconnect();
        if (rq!=null) {
            rq.close();
        }
    }
    
    protected void finalize() throws SQLException {
        // Runs close when the object is collected; if close already ran, disconnect does nothing
        // because highwayConnection is already -1.
        close();
    }
}
