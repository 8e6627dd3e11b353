/*
 * Builds an XML document for one request and either sends it to the client with a stylesheet
 * processing instruction, or transforms it on the server into HTML, PDF (through FOP) or CSV. The
 * entry point is send(), which first calls initTransform() to decide localTransform and to read
 * the root element, stylesheet, template, DTD and path settings; send(Writer) then writes the
 * prolog, the root element with its attributes, sendContent() and the closing tag. Settings come
 * from a layered lookup: the app's properties file, the package's generic file, the
 * generic.generic file, then a coded default, with %key% placeholders expanded by
 * solvePropertyKey. A static store keeps named snapshots of public String fields; each snapshot
 * expires after fieldStoreLifeTime milliseconds, checked when it is read and by a low-priority
 * background thread. All output, headers and path lookups go through the IResponseContext held in
 * ctx.
 */
package it.quarozo.application;

import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;

/*	
 *	generic response handler
 *	
 *	the data is sent within a root element <response> with attributes
 *	defining the output stylesheet, template, and/or document type definition
 */

public class Response implements IResponse, Http3DResponse
{

    /**
     * Holds attributes as well as the tag name; closeRootElement writes only the text before the
     * first space, so this default closes with "</response>".
     */
    protected static final String defaultReferencedElement = "response xml:space=\"preserve\" xmlns=\"\" xmlns:xw=\"http://www.vendor.example/ns/xw-200203121136\"";
    /**
     * Like every default read through readProperty, this is expanded by replacePropertyKeys, so
     * with verbo "list" and no xverb it becomes "../formatter/factory/list.xsl".
     */
    protected static final String defaultReferencedStylesheet = "../formatter/factory/%verb%.xsl";
    protected static final String defaultReferencedTemplate = "../html/templates/%verb%.html";
    /**
     * Empty means writeXMLandDoctypeDecl emits no DOCTYPE line.
     */
    protected static final String defaultReferencedDtd = "";
    /**
     * Expands to "file:" plus the real path of the request directory, with a "/" inserted when
     * that path does not start with one.
     */
    protected static final String defaultLocalStylesheetPath = "%realPathWithProtocol%";
    protected static final String defaultLocalDtdPath = "%realPathWithProtocol%";
    protected static final String defaultRemoteStylesheetPath = "";
    protected static final String defaultRemoteDtdPath = "";
    /**
     * A '#'-separated list; isAllowedUserAgent looks for each non-empty entry as a substring of
     * the User-Agent header.
     */
    protected static final String defaultAllowedTransformerAgents = "HCAPI#HC ISAPI";
    /**
     * Relative to the web application: transformToPdf passes it through realPath before opening
     * it.
     */
    protected static final String defaultFopConfigPropertyValue = "fop/fop.xml";
    protected static final Log log = LogFactory.getLogger(Response.class);
    /**
     * Receiver of every header, writer, stream and real-path call; setContext can swap it after
     * construction.
     */
    private IResponseContext ctx;
    protected Request rq;
    /**
     * Set only by initTransform; true means the XML is transformed on the server before it is
     * sent.
     */
    private boolean localTransform;
    // must be initialized before the static field store setup reads the generic properties
    private static HashMap/*<String,Properties>*/ appProperties = new HashMap(4);

    /**
     * Returns true as soon as one configured entry occurs in userAgent, e.g. entries "A#B" and
     * agent "x B y" give true; empty entries are skipped and a null agent gives false because the
     * loop never runs.
     */
    protected boolean isAllowedUserAgent(String userAgent)
    {
        String allowedTransformerAgents = readProperty("allowedTransformerAgents", defaultAllowedTransformerAgents);
        log.debug("Response.isAllowedUserAgent(): allowedTransformerAgents: "+allowedTransformerAgents);
        log.debug("Response.isAllowedUserAgent(): allowedTransformerAgents's default val: "+defaultAllowedTransformerAgents);
        log.debug("Response.isAllowedUserAgent(): userAgent info: "+userAgent);
        String[] allowedTransformerAgentsStrings;
        allowedTransformerAgentsStrings = Text.split2stringArray(allowedTransformerAgents, "#");
        for (int i = 0; userAgent != null && i < allowedTransformerAgentsStrings.length; i++)
            if (allowedTransformerAgentsStrings[i].length() > 0 && userAgent.indexOf(allowedTransformerAgentsStrings[i]) >= 0)
                return true;
        return false;
    }

    public static final String outContentHtml = "html";
    public static final String outContentPdf = "pdf";
    public static final String outContentCsv = "csv";
    public static final String outContentXml = "xml";
    public static final String outContent_TUPLENAME = "outContent";
    public static final String transformJava_TUPLENAME = "transformJava";
    public static final String agentURI_TUPLENAME = "uri";
    public static final String template_TUPLENAME = "template";
    /**
     * Falls back to "html" when the request has no outContent parameter.
     */
    public String requestedContentType()
    {
        return rq.readParameterValue(outContent_TUPLENAME, outContentHtml);
    }

    public String transformJavaTupleValue()
    {
        return rq.readParameterValue(transformJava_TUPLENAME);
    }
    /**
     * Decides where the XSLT runs: "pdf" and "csv" always on the server, any other non-html type
     * (such as "xml") on the client. For html, transformJava chooses: "clientJS" goes to the
     * client only for an allowed agent, "false" and "ajax" go to the client, "true" goes to the
     * server, and any other value goes to the server unless the agent is allowed.
     */
    protected boolean testLocalTransform()
    {
        String outContentType = requestedContentType();
        if (outContentType.equals(outContentPdf))
            return true;
        if (outContentType.equals(outContentCsv))
            return true;
        if (!outContentType.equals(outContentHtml))
            return false;
        String transformJava = transformJavaTupleValue();
        String userAgent = rq.protocolHeader("User-Agent");
        // clientJS testa l'abilitazione negli useragent e forza a true se localmente non previsto
        if (transformJava.equals("clientJS"))
        {
            if (isAllowedUserAgent(userAgent))
                return false;
            else
            {
                // Rewrites the request parameter so later reads, such as the transformJava
                // attribute written by sendAttributes, see "true" instead of "clientJS".
                rq.writeParameterValue(transformJava_TUPLENAME, "true");
                return true;
            }
        }
        if (transformJava.equals("false") || transformJava.equals("ajax"))
            return false;
        if (transformJava.equals("true"))
            return true;
        log.info("User-Agent: "+userAgent);
        // With an unrecognised transformJava value, allowed agents receive raw XML and all others
        // get server-side output.
        return !isAllowedUserAgent(userAgent);
    }

    /**
     * Reads no settings here; initTransform must run before send(Writer), because the referenced
     * element, stylesheet and paths are null until then.
     */
    public Response(Request rq, IResponseContext ctx)
    {
        this.ctx = ctx;
        this.rq = rq;
    }
    
    /**
     * Returns this same response with no other work.
     */
    public IResponse exec() throws Exception
    {
        return this;
    }
    
    /**
     * Fallback body written between the root tags when the method is not overridden.
     */
    public void sendContent(Writer w) throws Exception
    {
        w.write("Hello from " + getClass().getName()+", perhaps you have forgotten to override sendContent()!");
    }

    /**
     * Null by default, and then the XML declaration uses ISO-8859-1.
     */
    private String outputEncoding;
    public String getOutputEncoding()
    {
        return outputEncoding;
    }
    public String setOutputEncoding()
    {
        return outputEncoding;
    }
    
    /**
     * Writes the declaration and, only when a DTD is configured, a DOCTYPE whose system id is the
     * local or remote DTD path joined to the DTD name, e.g. "dtd" and "r.dtd" give "dtd/r.dtd".
     */
    public void writeXMLandDoctypeDecl(Writer w) throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\""+((getOutputEncoding() == null)? "ISO-8859-1" : getOutputEncoding())+"\"?>\n");
        if (referencedDtd != null && referencedDtd.length() > 0)
        {
            w.write("<!DOCTYPE response SYSTEM \"");
            w.write(localTransform ? localDtdPath : remoteDtdPath);
            w.write(getPathSeparator(localTransform ? localDtdPath : remoteDtdPath, referencedDtd));
            w.write(referencedDtd);
            w.write("\">\n");
        }
    }
    
    /**
     * Uses the remote stylesheet path, since this instruction is for the client that receives the
     * XML.
     */
    public void writeStylesheetPI(Writer w) throws IOException
    {
        w.write("<?xml-stylesheet type=\"text/xsl\" href=\"");
        w.write(getRemoteStylesheet());
        w.write("\"?>\n");
    }
    
    /**
     * referencedElement can already carry attributes; sendAttributes appends more before the
     * closing '>'.
     */
    public void openRootElement(Writer w) throws IOException
    {
        w.write("<");
        w.write(referencedElement);
        sendAttributes(w);
        w.write(">\n");	
    }

    public void closeRootElement(Writer w) throws IOException
    {
        w.write("</");
        // pos > 0 keeps the whole string as the tag name when it has no space.
        int pos = referencedElement.indexOf(' ');
        w.write(referencedElement.substring(0, pos > 0 ? pos : referencedElement.length()));
        w.write(">");
    }

    /**
     * The order is required: the declaration and any processing instruction must come before the
     * root element, and sendContent must sit inside it.
     */
    public void send(Writer w) throws Exception
    {
        writeXMLandDoctypeDecl(w);
        // The stylesheet instruction is left out when the server transforms, for ajax requests,
        // and when no stylesheet is configured.
        if (!localTransform && !transformJavaTupleValue().equals("ajax") && referencedStylesheet.length() > 0)
            writeStylesheetPI(w);
        openRootElement(w);
        sendContent(w);
        closeRootElement(w);
    }

    /**
     * All of these stay null until initTransform fills them from properties.
     */
    private String referencedElement = null;
    private String referencedStylesheet = null;
    private String referencedTemplate = null;
    private String referencedDtd = null;
    private String localStylesheetPath = null;
    private String remoteStylesheetPath = null;
    private String localDtdPath = null;
    private String remoteDtdPath = null;
    /**
     * Adds "/" only when both parts lack one at the join and the first part is non-empty:
     * ("a","b") gives "/", ("a/","b") gives "", ("","b") gives "".
     */
    private static String getPathSeparator (String before, String after)
    {
        return (before.length() > 0 && !before.endsWith("/") && !after.startsWith("/")) ? "/" : "";
    }
    /**
     * e.g. "file:/srv/app/sub" and "../formatter/factory/list.xsl" join as
     * "file:/srv/app/sub/../formatter/factory/list.xsl".
     */
    private String getLocalStylesheet ()
    {
        return localStylesheetPath+getPathSeparator(localStylesheetPath, referencedStylesheet)+referencedStylesheet;
    }
    private String getRemoteStylesheet ()
    {
        return remoteStylesheetPath+getPathSeparator(remoteStylesheetPath, referencedStylesheet)+referencedStylesheet;
    }

    /**
     * One factory shared by every response; each transform compiles its stylesheet again from this
     * factory.
     */
    private static TransformerFactory tf = TransformerFactory.newInstance();
    private static TransformerErrorListener listener = new TransformerErrorListener(log);
    
    private static final String packageName_KEY = "packageName";
    private static final String appName_KEY = "appName";
    private static final String realPath_KEY = "realPath";
    private static final String realPathWithProtocol_KEY = "realPathWithProtocol";
    /**
     * Same as doTransformEx with no stylesheet parameters.
     */
    public void doTransform(String stylesheet, String what, Result result) throws IOException,TransformerException
    {
        doTransformEx(stylesheet, what, result, null);
    }
    /**
     * Compiles the stylesheet from its system id, passes each map entry as a stylesheet parameter
     * (keys must be Strings), and transforms the XML held in the string into the given result.
     */
    public void doTransformEx(String stylesheet, String what, Result result, HashMap parameters) throws IOException,TransformerException
    {
        log.debug("Transforming with "+stylesheet);
        Transformer engine = tf.newTransformer(new StreamSource(stylesheet));
        engine.setErrorListener(listener);
        if (parameters != null)
        {
            Iterator iterator;
            iterator = parameters.keySet().iterator();
            while (iterator.hasNext())
            {
                String key = (String)iterator.next();
                engine.setParameter(key, parameters.get(key));
            }
        }
        engine.transform(new StreamSource(new StringReader(what)), result);
    }

    /**
     * Loads the FOP configuration from a properties-named file, expands %key% placeholders in its
     * text, then streams the XSL-FO output of the stylesheet straight into a FOP Driver that
     * writes to the response output stream.
     */
    public void transformToPdf(String what, String stylesheet) throws TransformerException, IOException
    {
        log.trace("Response.transformToPdf(): transforming xml:\r\n"+what+"\n");

        String fopConfigFile = readProperty("fopConfig", defaultFopConfigPropertyValue);
        log.info("FOP configuration file property is '"+fopConfigFile+"'");
        // realPath turns the relative setting, e.g. "fop/fop.xml", into a file-system path inside
        // the web application.
        fopConfigFile = realPath(fopConfigFile);
        log.info("FOP configuration file is '"+fopConfigFile+"'");
        // l'encoding del file di configurazione è rilevato dalla sua dichiarazione XML
        File userConfigFile = new File(fopConfigFile);
        // The file is read as raw bytes so its own XML declaration can decide the encoding.
        FileInputStream fis = new FileInputStream(fopConfigFile);
        byte[] bContent = new byte[(int)userConfigFile.length()];
        fis.read(bContent);fis.close();
        // l'encoding è rilevato dal codice e il file convertito in stringa constiderando quell'encoding
        String encoding = XMLCommand.getEncoding(bContent);
        // ISO-8859-1 is used when the bytes declare no encoding.
        if (encoding == null)
            encoding = "ISO-8859-1";
        // Expansion lets the configuration refer to values such as %realPath% or %appPath%.
        String sContent = replacePropertyKeys(new String(bContent, encoding));
        log.trace(sContent);
    	try
    	{
        	// The Options object is built only for the effect of loading the configuration; the
        	// instance is not kept.
        	new Options(new ByteArrayInputStream(sContent.getBytes(encoding)));
    	}
    	catch(FOPException e)
    	{
    		e.printStackTrace();
    		// A FOP configuration failure is reported to callers as an IOException carrying the
    		// original message.
    		throw new IOException(e.toString());
    	}
    	Driver driver = new Driver();
        driver.setLogger(new Log4JLogger(log.getLog4jLogger()));
        driver.setRenderer(1);

        OutputStream outputStream = getOutputStream();
        driver.setOutputStream(outputStream);
        // The SAXResult feeds transformation events directly into the driver, so no intermediate
        // FO document is built.
        doTransform(stylesheet, what, new SAXResult(driver.getContentHandler()));
        // The stream is closed only after the transform, which produces all of the PDF output.
        outputStream.flush();outputStream.close();
    }

    /**
     * Called only for server-side transforms, where the requested type is pdf, csv or html; the
     * type picks the headers, the content type and the stylesheet.
     */
    public void doTransform(String what) throws TransformerException,IOException
    {
        String stylesheet = getLocalStylesheet(); 
        String outContentType = requestedContentType();
        if (outContentType.equals(outContentPdf))
        {
            // Headers are set before any output, since the transform writes the body through the
            // stream or writer.
            setHeader("Pragma", "");
            setHeader("Cache-Control", "private");
            setHeader("Content-Disposition", "inline; filename=\"stampa.pdf\"");
            setContentType("application/pdf");
            setHeader("Content-Type", "application/pdf");
            // The FO stylesheet name comes from replaceFirst, e.g. ".../list.xsl" becomes
            // ".../list-fo.xsl".
            transformToPdf(what, stylesheet.replaceFirst(".xsl", "-fo.xsl"));
        }
        else
        if (outContentType.equals(outContentCsv))
        {
        	// The field list is read from the "_cd" request value; an empty or missing list fails
        	// with an IOException before any header is set.
        	String fieldList = it.quarozo.apps.generic.Response.getParameterFromCustomTupleValue("fieldList",rq.readParameterValue("_cd", ""));
        	if (fieldList == null || fieldList.length() == 0)
        		throw new IOException("empty field list!");
            setHeader("Pragma", "");
            setHeader("Cache-Control", "private");
            setHeader("Content-Disposition", "inline; filename=\"stampa.csv\"");
            setContentType("text/csv");
            setHeader("Content-Type", "text/csv");
            // passa i parametri necessari allo stylesheet per generare i dati da passare al trasformatore vero e proprio
            stylesheet = "file:";
            // The generic CSV stylesheet lives in a fixed spot relative to the request directory's
            // real path.
            String stylesheetName = requestRealPath()+File.separator+"../formatter/factory/toCsv.xsl";
            // A path that does not start with "/" but contains ':' gets "/" after "file:", e.g.
            // "C:\x" becomes "file:/C:\x".
            if (!stylesheetName.startsWith("/") && stylesheetName.indexOf(":")>0)
            	stylesheet += "/";
            stylesheet += stylesheetName;
            // First pass: toCsv.xsl runs on a dummy <root/> document with param-fieldList and
            // produces the text of a second stylesheet in baos.
            Transformer engine = tf.newTransformer(new StreamSource(stylesheet));
            engine.setErrorListener(listener);
            engine.setParameter("param-fieldList", fieldList);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            engine.transform(new StreamSource(new StringReader("<?xml version='1.0'?><root/>")), new StreamResult(baos));
            log.trace("transforming with:\n"+new String(baos.toByteArray()));
            // trasforma con il secondo stylesheet
            engine = tf.newTransformer(new StreamSource(new ByteArrayInputStream(baos.toByteArray())));
            engine.setErrorListener(listener);
            engine.transform(new StreamSource(new StringReader(what)), new StreamResult(getWriter()));;
        }
        else
        {
            // Plain HTML output uses the configured stylesheet with no parameters.
            setContentType("text/html");
            doTransform(stylesheet, what, new StreamResult(getWriter()));
        }
    }

    /**
     * Looks up the view-specific key first, then a property named after the default, then the
     * coded constant, e.g. "xsl.list", then "defaultReferencedStylesheet", then
     * defaultReferencedStylesheet.
     */
    private String readTransformationProperty(String key, String defaultKey, String defaultValue)
    {
        String result = readProperty(key, null); 
        if (result == null)
        {
            result = readProperty(defaultKey, defaultValue);
        }
        return result;
    }

    public void initTransform()
    {
        // With verbo "list" and xverb "edit@x", the key is "list@edit", so the stylesheet is read
        // from "xsl.list@edit".
        String key = buildViewPropertyKey();
        // Runs before the settings are read because testLocalTransform can rewrite the
        // transformJava parameter.
        localTransform = testLocalTransform();
        referencedDtd = readTransformationProperty("dtd."+key, "defaultReferencedDtd", defaultReferencedDtd);
        referencedElement = readTransformationProperty("element."+key, "defaultReferencedElement", defaultReferencedElement);
        referencedStylesheet = readTransformationProperty("xsl."+key, "defaultReferencedStylesheet", defaultReferencedStylesheet);
        referencedTemplate = readTransformationProperty("html."+key, "defaultReferencedTemplate", defaultReferencedTemplate);
        
        // The directory settings are shared by all views and are not keyed by verb.
        remoteDtdPath = readTransformationProperty("remoteDtdPath", "defaultRemoteDtdPath", defaultRemoteDtdPath);
        localDtdPath = readTransformationProperty("localDtdPath", "defaultLocalDtdPath", defaultLocalDtdPath);
        remoteStylesheetPath = readTransformationProperty("remoteStylesheetPath", "defaultRemoteStylesheetPath", defaultRemoteStylesheetPath);
        localStylesheetPath = readTransformationProperty("localStylesheetPath", "defaultLocalStylesheetPath", defaultLocalStylesheetPath);
    }

    /**
     * Entry point: prepares the settings, then either builds the whole document in memory and
     * transforms it, or streams the XML straight to the client.
     */
    public void send() throws Exception
    {
        initTransform();

        if (localTransform)
        {
            // The initial capacity is 64*64*64*4 = 1,048,576 characters, so most documents fit
            // without the buffer growing.
            StringWriter sw = new StringWriter(64*64*64*4);
            send(sw);
            doTransform(sw.toString());
        }
        else
        {
            // Picks the content type for the client-side cases: clientJS gets text/html, ajax gets
            // XML with an explicit charset, any other value gets text/xml.
            if (transformJavaTupleValue().equals("clientJS"))
                setContentType("text/html");
            else
            if (transformJavaTupleValue().equals("ajax"))
                setContentType("text/xml; charset=ISO-8859-1");
            else
                setContentType("text/xml");
            send(getWriter());
        }
    }

    /*
     	Calcola l'uri da passare al trasformatore ricercando il valore nell'header custom "Hw-Uri".
     	Se non trovato, utilizza l'url di questa servlet.
     */
    protected String agentURI()
        {
        String header_uri = rq.protocolHeader("Hw-Uri");
        return (header_uri == null || header_uri.length() == 0) ? rq.scriptName() : header_uri;
        }

    /**
     * Writes four attributes on the root element; every value is escaped with Text.tohtml.
     */
    public void sendAttributes(Writer w) throws IOException
    {
        sendAttribute(w, transformJava_TUPLENAME, rq.readParameterValue(transformJava_TUPLENAME));
        sendAttribute(w, outContent_TUPLENAME, requestedContentType());
        sendAttribute(w, agentURI_TUPLENAME, agentURI());
        sendAttribute(w, template_TUPLENAME, referencedTemplate);
    }
    /**
     * Each attribute goes on its own line, e.g. name "uri" and value "/app/bind" give a newline
     * then ` uri="/app/bind"`.
     */
    public void sendAttribute(Writer w, String name, String value) throws IOException
    {
        w.write("\n "+name+"=\""+Text.tohtml(value)+"\"");
    }

    /**
     * Joins verbo with the first segment of xverb: verbo "list" with xverb "edit@sub" or "edit"
     * gives "list@edit"; an xverb that is empty or starts with '@' leaves just "list".
     */
    public String buildViewPropertyKey()
    {
        StringBuffer result = new StringBuffer(rq.readParameterValue("verbo"));
        String xVerb = rq.readParameterValue("xverb");
        if (xVerb.length() > 0 && xVerb.charAt(0) != xverb_XCHAR)
        {
            // ensure that extension is running subverb
            result.append(xverb_XCHAR);
            int last = xVerb.indexOf(xverb_XCHAR);
            result.append(xVerb.substring(0, last > 0 ? last : xVerb.length()));
        }
        return result.toString();
    }
    
    /**
     * Filled lazily by solvePropertyKey and reused for the rest of this response.
     */
    private String realPath = null;
    
	private static final String uriPath_KEY = "uriPath";
	private String uriPath = null;
	
    private static final String appPath_KEY = "appPath";
    private String appPath = null;
    
    private static final String serverPort_KEY = "serverPort";

    // solvePropertyKey reuse item
    protected static final String verb_KEY = "verb";
    /**
     * Prefix of placeholders of the form parameter(name); unlike the other keys it is matched
     * case-sensitively.
     */
    protected static final String parameter_KEY = "parameter(";

    public static final char xverb_XCHAR = '@';
    public static final String pathSeparator = "/";
    
    /**
     * Delimits placeholders: the text between two '%' characters is a key for solvePropertyKey.
     */
    protected static char keyId_CHR = '%';
    
    protected static final String fieldStoreLifeTimePropertyName = "fieldStoreLifeTime";
    protected static final String defaultFieldStoreLifeTimePropertyValue = "30";
    /**
     * Computed when the class loads, from the generic.generic file; the setting is in minutes, so
     * the default "30" becomes 30*1000*60 = 1,800,000 ms, and a non-numeric value makes class
     * initialisation fail.
     */
    protected static int fieldStoreLifeTime = Integer.parseInt(getProperties("generic", "generic").getProperty(fieldStoreLifeTimePropertyName, defaultFieldStoreLifeTimePropertyValue))*1000*60;
    /**
     * Reserved map key under which each field snapshot keeps its creation time in milliseconds.
     */
    private static final String storeTimeStampKey = ".time";
    /**
     * Shared by every response instance; Hashtable synchronises each single call.
     */
    private static Hashtable/*<String,HashMap>*/ fieldStore = new Hashtable(64);

    /**
     * Runs after the static fields above, so fieldStoreLifeTime is already known when the cleanup
     * thread starts; it starts once per class load.
     */
    static
    {
        tf.setErrorListener(listener);
        ContextListenerHelper.applicationInitialized = true;
        // avvia subito un thread per il controllo della validità degli stores
        (new storeCheckThread()).start();
    }

    /**
     * Keeps the middle of the script name, e.g. "/app/sub/bind" gives "/sub/" (from the second '/'
     * through the last one).
     */
    public String requestPath()
    {
        return rq.scriptName().substring(rq.scriptName().indexOf("/", 1), rq.scriptName().lastIndexOf("/") + 1);
    }
    public String requestRealPath()
    {
        return realPath(requestPath());
    }

    /**
     * Compares keys without regard to case and appends the value to result; it returns false and
     * appends nothing for an unknown key, so the caller can keep that text unchanged.
     */
    public boolean solvePropertyKey(String key, StringBuffer result)
    {
        if (key.compareToIgnoreCase(appName_KEY) == 0)
            result.append(((Request)rq).appName);
        else
        if (key.compareToIgnoreCase(packageName_KEY) == 0)
            result.append(rq.packageName);
        else
        if (key.compareToIgnoreCase(appPath_KEY) == 0)
        {
            String appPath;
            // appPath is the real path of the web application root, worked out once per response.
            if (this.appPath != null)
                appPath = this.appPath;
            else
            {
                appPath = realPath("/");
                this.appPath = appPath;
            }
            result.append(appPath);
        }
        else
        if (key.compareToIgnoreCase(serverPort_KEY) == 0)
        	result.append(rq.serverPort()+"");
        else
        if (key.compareToIgnoreCase(realPath_KEY) == 0)
        {
            if (realPath == null)
                realPath = requestRealPath();
            result.append(realPath);
        }
        else
        if (key.compareToIgnoreCase(realPathWithProtocol_KEY) == 0)
        {
            if (realPath == null)
                realPath = requestRealPath();
            // e.g. "/srv/app/sub" becomes "file:/srv/app/sub", and "C:\app" becomes
            // "file:/C:\app".
            result.append("file:");
            if (!realPath.startsWith("/"))
                result.append("/");
            result.append(realPath);
        }
        else
        if (key.compareToIgnoreCase(uriPath_KEY) == 0)
        {
            // For script name "/app/sub/bind" the cached value is "app/sub".
            String uriPath;
            if (this.uriPath != null)
                uriPath = this.uriPath;
            else
            {
                // delete last "/bind"... to get "app" path part
                this.uriPath = uriPath = rq.scriptName().substring(1, rq.scriptName().lastIndexOf('/'));
            }
            result.append(uriPath);
        }
        else
        if (key.compareToIgnoreCase(verb_KEY) == 0)
        {
            // Same join of verbo and xverb as buildViewPropertyKey, e.g. "list@edit".
            StringBuffer verb = new StringBuffer(rq.readParameterValue("verbo"));
            String xVerb = rq.readParameterValue("xverb");
            if (xVerb.length() > 0 && xVerb.charAt(0) != xverb_XCHAR)
            {
                // ensure that extension is running subverb
                verb.append(xverb_XCHAR);
                int last = xVerb.indexOf(xverb_XCHAR);
                verb.append(xVerb.substring(0, last > 0 ? last : xVerb.length()));
            }
            // The verb ends up inside stylesheet and template file paths, so a ".." segment aborts
            // the expansion with an exception.
            result.append(checkedPathPart(verb.toString()));
        }
        else
        if (key.startsWith(parameter_KEY))
        {
            // get parameter
            String parameter = key.substring(parameter_KEY.length(), key.indexOf(')'));
            // e.g. key "parameter(id)" appends the request value of "id".
            result.append(rq.readParameterValue(parameter));
        }
        else
            return false; // unknown key: please, leave !!!
        return true;
    }
    /**
     * Splits on '/' and '\' and throws IllegalArgumentException when any trimmed segment is
     * exactly "..": "a/../b" is rejected, while "a..b" passes.
     */
    private static String checkedPathPart(String part)
    {
        String[] segments = part.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++)
            if (segments[i].trim().equals(".."))
                throw new IllegalArgumentException("invalid path part: " + part);
        return part;
    }
    /**
     * Walks each pair of '%' signs, e.g. "x%verb%y" with verbo "list" gives "xlisty". Text without
     * '%' comes back as the same object, and an unpaired '%' is copied as is.
     */
    public String replacePropertyKeys(String s)
    {
        if (s == null)
            return null;
        int pos = s.indexOf(keyId_CHR, 0);
        if (pos < 0)
            return s;
        StringBuffer result = new StringBuffer();
        int lastpos = 0;
        while (pos >= 0)
        {
            // With no closing '%' the loop stops and the rest is copied at the end.
            int endpos = s.indexOf(keyId_CHR, pos+1);
            if (endpos < 0)
                break;
            result.append(s.substring(lastpos, pos));
            lastpos = pos;
            String key = s.substring(pos+1, endpos);
            if (solvePropertyKey(key, result))
                lastpos = endpos+1;
            else
            {
                // Unknown key: for "50%off%now", "%off" is copied, and lastpos stays on the
                // closing '%' so it can open the next key; the result is unchanged, "50%off%now".
                result.append(s.substring(pos, endpos));
                lastpos = endpos;
            }
            pos = s.indexOf(keyId_CHR, lastpos);
        }
        result.append(s.substring(lastpos));
        return result.toString();
    }
    
    /**
     * Loads "/<packageBase>.<key>.properties" through LoaderResource and caches the result even
     * when the file is missing or fails to load, so a missing file yields an empty set and is not
     * tried again.
     */
    protected static Properties initAppProperty(String key)
    {
        Properties p = new Properties();
        String fileName = "/"+Request.packageBase()+"."+key+".properties";
        InputStream is = (new LoaderResource()).open(fileName);
        if (is != null)
            {
            try
                {
                p.load(is);
                log.info(fileName+" loaded");
                is.close();
                }
            catch (IOException e)
                {
                log.info("unable to load "+fileName);
                }
            }
        appProperties.put(key, p);
        return p;
    }
    /**
     * The key is "package.app"; the second lookup inside the lock means only one thread loads a
     * given file.
     */
    public static Properties getProperties(String packageName, String appName)
    {
        String propertyKey = packageName+"."+appName;
        Properties p = (Properties)appProperties.get(propertyKey);
        if (p == null)
        {
            synchronized(appProperties) 
            {
                p = (Properties)appProperties.get(propertyKey);
                if (p == null)
                    p = initAppProperty(propertyKey); 
            }
        }
        return p;
    }
    
    /**
     * Per-instance cache of expanded values, cleared by the three-argument writeProperty.
     */
    private final HashMap/*<String,String>*/ propertyCache = new HashMap();
    /**
     * The lookup order is this instance's cache, the app file, the package's generic file (skipped
     * for the generic app), generic.generic (skipped for the generic package), then defaultValue.
     * A value found in a fallback file is copied raw into the app's shared Properties, and the
     * expanded result is cached here.
     */
    public String readProperty(String key, String defaultValue)
    {
    	String result = (String)propertyCache.get(key);
        if (result != null)
        	return result;
        if (propertyCache.containsKey(null))
        	return null;
        Properties ap = getProperties(rq.packageName, ((Request)rq).appName); 
        result = ap.getProperty(key);
        if (result == null)
        {
            Properties p;
            if (!((Request)rq).appName.equals("generic"))
            {
                p = getProperties(rq.packageName, "generic");
                result = p.getProperty(key);
                if (result == null && !rq.packageName.equals("generic"))
                {
                    p = getProperties("generic", "generic");
                    result = p.getProperty(key);
                }
            }
            if (result == null)
            {
                result = defaultValue;
            }
            // The reference comparison keeps the caller's default out of the shared Properties, so
            // another default can be given next time.
            if (result != null && result != defaultValue)
            {
                ap.put(key, result);
                log.trace("cached property '"+key+"' as '"+result+"'");
            }
        }
        // The expansion runs on each lookup that misses the cache, so placeholders resolve against
        // this request.
        result = replacePropertyKeys(result); 
        log.trace("got property '"+key+"' as '"+String.valueOf(result)+"'");
        // A default without '%' comes back as the same object and is not cached; an expanded one
        // is a new string and is cached.
        if (result != null && result != defaultValue)
        	propertyCache.put(key, result);
        return result;
    }
    /**
     * The same fallback chain as the instance method, but without placeholder expansion or
     * caching; a null appName skips both fallback files.
     */
    public static String readProperty(String packageName, String appName, String key, String defaultValue)
        {
        log.trace("Response.readProperty(static): looking for properties' file: "+Request.packageBase()+"."+packageName+"."+appName+".properties");
        Properties ap = getProperties(packageName, appName);
        String result = ap.getProperty(key);
        if (result == null)
            {
            Properties p;
            if (appName != null && !appName.equals("generic"))
                {
                log.trace("Response.readProperty(static): looking for properties' file: "+Request.packageBase()+"."+packageName+"."+"generic"+".properties");
                p = getProperties(packageName, "generic");
                result = p.getProperty(key);
                if (result == null && !packageName.equals("generic"))
                    {
                    log.trace("Response.readProperty(static): looking for properties' file: "+Request.packageBase()+"."+"generic"+"."+"generic"+".properties");
                    p = getProperties("generic", "generic");
                    result = p.getProperty(key);
                    }
                }
            if (result == null)
                {
                result = defaultValue;
                }
            }
        log.trace("Response.readProperty(static): got property '"+key+"' as '"+String.valueOf(result)+"'");
        return result;
        }
    public String readProperty(String key)
    {
        return readProperty(key, null);
    }

    /**
     * The default travels as text, e.g. 5 becomes "5"; a non-numeric stored value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int readProperty(String key, int defaultValue)
    {
        String result = readProperty(key, defaultValue+"");
        return Integer.parseInt(result);
    }

    /**
     * Changes only the in-memory Properties for this app, which every response shares through
     * appProperties; values already in an instance's propertyCache keep their old form.
     */
    public void writeProperty(String key, String value)
    {
        Properties p = getProperties(rq.packageName, ((Request)rq).appName);
        p.setProperty(key, value);
    }

    /**
     * Properties.store writes the whole in-memory set, so layout and comments from the original
     * file are not kept.
     */
    public void storeProperties() throws IOException
    {
        String fileName = realPath("/WEB-INF/classes/"+Request.packageBase()+"."+rq.packageName+"."+((Request)rq).appName+".properties");
        log.info("writing to property file "+fileName);
        FileOutputStream os = new FileOutputStream(fileName);
        getProperties(rq.packageName, ((Request)rq).appName).store(os, null);
        os.close();
    }

    /**
     * Updates memory first, then optionally edits the file found through the class loader line by
     * line, keeping every other line. Errors in the file update are logged and not thrown.
     */
    public void writeProperty(String key, String value, boolean updatePropertyFile)
    {
    	log.trace("Response.writeProperty(): writing: "+key+"="+value);
        writeProperty(key, value);
        // invalidate property cache
        propertyCache.clear();
        if (updatePropertyFile)
        {
            // locate the property file and update it
            String fileName = "/"+Request.packageBase()+"."+rq.packageName+"."+((Request)rq).appName+".properties";
            URL resUrl = (new LoaderResource()).getResourceURL(fileName);
            if (resUrl == null)
            {
                log.error("Response.writeProperty(): file \""+fileName+"\" not found or not accessible --> exiting...");
                return;
            }
            log.info("Response.writeProperty(): updating file: "+resUrl.toExternalForm());
            try
            {
                File fp = new File(new URI(resUrl.toExternalForm()));
                BufferedReader inBuf = new BufferedReader(new FileReader(fp));
                String line, s = "";
                String lineSep = System.getProperty("line.separator", "\n");
                boolean propFound = false;
                while ((line = inBuf.readLine()) != null)
                {
                    // Only lines that start with "key=" are replaced, e.g. key "a" turns "a=1"
                    // into "a=2" for value "2".
                    if (line.startsWith(key+"="))
                    {
                    	// considering commented lines
                    	if (line.startsWith("#"))
                    		line = line.substring(1);
                    	// extract key to avoid any kind of broken matches
                    	int pos = line.indexOf(key+"=");
                    	line = line.substring(0, pos+key.length()+1)+value;
                        propFound = true;
                    }
                    s += line + lineSep;
                }
                // A key not yet in the file is added as a new last line.
                if (!propFound)
                    s += key+"="+value+lineSep;
                inBuf.close();
                FileOutputStream out = new FileOutputStream(fp);
                // getBytes() uses the platform default encoding to write the file.
                out.write(s.getBytes());
                out.flush();out.close();
                log.info("Response.writeProperty(): properties' file updated");
            }
            catch (Exception ex)
            {
                log.error("Response.writeProperty(): got exception updating properties' file", ex);
            }
        }
    }
    public InputStream loaderResource(String name)
        {
        return (InputStream)(this.getClass().getClassLoader().getResourceAsStream(name));
        }

    /**
     * This and the methods below pass straight through to ctx.
     */
    public void setContentType(String type)
    {
        ctx.setContentType(type);
    }
    public OutputStream getOutputStream() throws IOException
    {
        return ctx.getOutputStream();
    }
    public PrintWriter getWriter() throws IOException
    {
        return ctx.getWriter();
    }
    public String realPath(String path)
    {
        return ctx.realPath(path);
    }
    public InputStream containerResource(String name)
    {
        return ctx.containerResource(name);
    }
    public void setHeader(String name, String value)
    {
        ctx.setHeader(name, value);
    }
    public void setIntHeader(String name, int value)
    {
        ctx.setIntHeader(name, value);
    }
    public Set resourcePaths(String path)
    {
        return ctx.resourcePaths(path);
    }

    /*
     *	saves a set of fields on an internal store 
     */
    public void pushFields(String key, String[] fieldList) throws SecurityException, NoSuchFieldException, IllegalArgumentException, java.lang.IllegalAccessException
    {
        // Uses reflection on the runtime class: getField finds only public fields, each value is
        // cast to String, and the map replaces any earlier snapshot under the same key.
        log.trace("Response.pushFields(): using key: "+key);
        Class c = this.getClass();
        HashMap store = new HashMap(fieldList.length+1);
        for (int index = 0; index < fieldList.length; index++)
        {
            Field field = c.getField(fieldList[index]);
            String value = (String) field.get(this);
            store.put(fieldList[index], value);
            log.trace("Response.pushFields(): pushing field "+fieldList[index]+" as '"+field.get(this)+"'");
        }
        // save timestamp for time based eviction
        store.put(storeTimeStampKey, new Long((new Date()).getTime()));
        // The stored timestamp lets setFields and checkFieldStore work out the snapshot's age.
        fieldStore.put(key, store);
    }
    /*
     *	sets a field values restoring them from internal store(s)
     */
    public boolean setFields(String key, String[] fieldList) throws SecurityException, NoSuchFieldException, IllegalArgumentException, java.lang.IllegalAccessException
    {
        // Returns false for an unknown or expired key; otherwise it sets each listed public field
        // from the snapshot, and a name that was never pushed gets null.
        log.info("Response.setFields(): using key: "+key);
        HashMap store = (HashMap) fieldStore.get(key);
        if (store == null)
        {
            log.info("Response.setFields(): key \""+key+"\" not found. Exiting...");
            return false;
        }
        // e.g. pushed 1,900,000 ms ago against a 1,800,000 ms lifetime means expired; an age
        // exactly equal to the lifetime is still valid.
        long age = (new Date()).getTime()-((Long)store.get(storeTimeStampKey)).longValue();
        log.info("Response.setFields(): field age: "+age+"ms [fieldStoreLifeTime: "+Response.fieldStoreLifeTime+"]");
        if (age > Response.fieldStoreLifeTime)
        {
            fieldStore.remove(key);
            log.info("Response.setFields(): trashing fields data on key '"+key+"' (age is "+(age/(60*1000))+" minutes). Exiting...");
            return false;
        }
        Class c = this.getClass();
        for (int index = 0; index < fieldList.length; index++)
        {
            Field field = c.getField(fieldList[index]);
            field.set(this, store.get(fieldList[index]));
            log.info("Response.setFields(): setting field "+fieldList[index]+" to '"+field.get(this)+"'");
        }
        return true;
    }
    /*
     *	invalidates a set field values
     */
    public void invalidateFields(String key)
    {
        // Drops the snapshot right away without waiting for it to expire.
        fieldStore.remove(key);
        log.info("Response.invalidateFields(): trashing fields data on key '"+key+"'");
    }

    /*
     * cleans up fieldStore from expired fields stores
     */
    private static void checkFieldStore()
    {
        // Removes every snapshot older than fieldStoreLifeTime, using a single time reading for
        // all of them.
        long currentTime = (new Date()).getTime();
        Enumeration en = Response.fieldStore.keys();
        log.trace("Response.checkFieldStore(): checking fields store");
        while (en.hasMoreElements())
        {
            Object key = en.nextElement();
            HashMap store = (HashMap) Response.fieldStore.get(key);
            long age = currentTime - ((Long)store.get(storeTimeStampKey)).longValue();
            if (age > Response.fieldStoreLifeTime)
            {
                Response.fieldStore.remove(key);
                log.trace("Response.checkFieldStore(): fields data on key '"+key+"' expired after "+(age/(60*1000))+" minutes");
            }
        }
        log.trace("Response.checkFieldStore(): done checking fields store");
    }
    /*
     * thread che controlla la validità dei field stores
     */
    private static class storeCheckThread extends Thread
    {
        /**
         * Registers with ContextListenerHelper, then sweeps once per lifetime until
         * contextDestroyed is set. Because a sweep runs only every fieldStoreLifeTime, a snapshot
         * can stay stored for up to about two lifetimes, though setFields still refuses it once it
         * has expired.
         */
        public void run()
        {
            final Thread thisThread = Thread.currentThread();
            ContextListenerHelper.addThread(thisThread);
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (!ContextListenerHelper.contextDestroyed)
            {
                try
                {
                    synchronized(this)
                    {
                        try
                        {
                            log.info("storeCheckThread.run(): waiting for "+(Response.fieldStoreLifeTime/(60*1000))+" minutes");
                            // Waits on the thread object itself, so a notify on it or an interrupt
                            // wakes it early; either way the sweep below still runs.
                            this.wait(Response.fieldStoreLifeTime);
                        }
                        catch(InterruptedException e)
                        {
                            log.trace("storeCheckThread.run(): interrupted while waiting "+e.getMessage());
                        }
                    }
                    // qui potrebbe rendere contextDestroyed == true prima di chiamare il prossimo checkFieldStore().
                    // rientrerebbe nel prossimo ciclo dove verrebbe terminato. Quindi non lascia il ciclo perché 
                    // innesca un test una seconda volta. Chiamare l'invalidazione dal contextDestroyed del 
                    // listener equivale a rientrare in un intervallo successivo di timeout
                    Response.checkFieldStore();
                }
                catch (Throwable t)
                {
                    log.trace("storeCheckThread.run(): troubles checking store "+(t.getMessage() != null ? t.getMessage() 
                    	: t.getClass().getName()));
                }
            }
            // The thread deregisters only after the loop ends, which happens once the context is
            // destroyed.
            ContextListenerHelper.removeThread(thisThread);
        }
    }


    /**
     * Lets subclasses reach the context directly.
     */
    protected IResponseContext getContext()
    {
        return ctx;
    }

    /** Binds the response to the exchange it is sent on, e.g. one made by a background job. */
    public void setContext(IResponseContext ctx)
    {
        this.ctx = ctx;
    }

}
