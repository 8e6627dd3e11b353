package it.quarozo.apps;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.SQLException;

/**
 Thread for report generation.
 */
public class ExportThread extends Thread
    {
    private static final Log log=LogFactory.getLogger(ExportThread.class);

    /**
     Code for the connection to the Broker used by the thread.
     */
    public int xwConn=-1,xwPort;
    boolean reversePosition=false;
    public Broker broker=null;
    public ServerObserver observer=null;
    public String xwDb,xwHost,xwUser,xwPassword,selId;
    public String requestEncoding,theXmlns;
    public Request request;
    public Export export;
    public String webAppPath;

    /**
     * Connection data and selection parameters are copied here, in the thread that creates the
     * export.
     */
    public ExportThread(ServerObserver po,Export e) throws SQLException
        {
        observer=po; export=e;
        request=export.request;

        xwPort=request.highwayPort;
        xwHost=request.highwayHost;
        xwDb=request.highwayDb;
        xwUser=request.highwayUser;
        xwPassword=request.highwayPwd;
        selId=request.readStringParameter("selid","");
        reversePosition=request.readStringParameter("revSel","").equals("1");

        requestEncoding=request.rq.getCharacterEncoding();
        // Used as the namespace declaration when the request has no xmlns parameter.
        theXmlns=request.readStringParameter("xmlns","xmlns:xw=\"http://www.3di.it/ns/xw-200203121136\"");
        request.localDTDPath();
        request.localStylesheetPath();
        webAppPath=request.rq.rq.getRealPath("/");
        }

    public void storeStatus(String s)
        {
        // All progress methods do nothing when no observer was given.
        if (observer!=null) observer.storeStatus(s);
        }

    /**
     * Update the number of processed documents.
     *
     * @param nDoc the number of currently processed document.
     */
    public void updateDoc(int nDoc)
        {
        if (observer!=null) observer.updateDoc(nDoc);
        }
    /**
     * Open the "stats" tab.
     *
     * @param nStat the number of processed documents
     */
    public void openStat(int nStat)
        {
        if (observer!=null) observer.openStat(nStat);
        }
    /**
     * Add an entry or a group to the "stats" tab.
     *
     * @param content the content to add
     */
    public void addContent(String content)
        {
        if (observer!=null) observer.addContent(content);
        }
        
    /**
     * Extract relevant information from an exception in order to store it in
     * observer.status attribute and log it. 
     *
     * @param e the exception.
     */
    public void logException(Exception e)
        {
        log.error("apps.ExportThread.logException(): got exception:",e);
        storeStatus("\n"+Text.tohtml(e.toString()));
        // The stack trace is captured in memory so it can be stored, escaped, in the observer
        // status.
        ByteArrayOutputStream bOut=new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(bOut));
        storeStatus("\n"+Text.tohtml(bOut.toString()));
        }

    /**
     This method controls if a document has to be skipped or not.
     <br><br>It is called for every document and can be overridden by applications
     subclassing ExportThread. By default this method returns {@code false}.
     
     @return {@code true} if the document must be skipped, {@code false} otherwise
    */
    public boolean skipDocument(Doc xwayDoc) throws SQLException
        {
        return false;
        }

    public void run() 
        {
        try
            {
            // The thread opens its own Broker and connection. The finally block releases them.
            broker=new it.quarozo.broker.Broker();
            xwConn=broker.acquireConnection(xwHost,xwPort,xwDb,xwUser,xwPassword,-1);
            broker.Connect(xwConn,xwHost,xwPort,xwDb,-1,xwUser,xwPassword);
            broker.notifyUser(xwConn,request.rq.userName,request.rq.userAddr);
            QueryResult qr=broker.getQuery(xwConn,xwDb,selId);

            // log
            openStat(qr.elements);

            // The transform is set up once and reused for every document.
            export.initTransform();
            String xDoc=request.readStringParameter("xDoc","(lt:1)");
            String path=request.readStringParameter("path",webAppPath);
            String pathName=request.getApplicationKeysPropertyString("exportPath",xwDb,null,null,path);
            pathName=request.keyReplace(pathName);
            String extension=request.readStringParameter("extension",".html");
            // nDoc is zero-based, while the observer is given a 1-based count; skipped documents
            // still advance it.
            for (int nDoc=0; nDoc<qr.elements;nDoc++)
                {
                updateDoc(nDoc+1);

                // gets the doc
                try
                    {
                    Doc xwayDoc=broker.getDoc(xwConn,xwDb,qr,nDoc,0,xDoc);

                    if (skipDocument(xwayDoc)) continue;

                    // E.g. database "arc", document 12, extension ".html" gives "arc_12.html".
                    String name=xwDb+"_"+xwayDoc.numDoc+extension;
                    String fullname=pathName+Export.getPathSeparator(pathName,name)+name;
                    // Creates the file, or truncates it to empty, before the FileWriter opens it.
                    FileOutputStream r=new FileOutputStream(fullname);
                    r.close();

                    FileWriter f=new FileWriter(fullname);
                    StringWriter w=new StringWriter(4096);

                    export.writeXMLandDoctypeDecl(w,false);
                    export.openRootElement(w);
                    w.write(export.xmlContent(xwayDoc.fields("XML").getBuffer()));
                    export.closeRootElement(w);
                    export.doTransform(w.toString(),f);
                    }
                catch (SQLException e)
                    {
                    // A failure on one document is logged and the loop goes on. Any other
                    // Throwable ends the whole export through the outer catch.
                    logException(e);
                    }
                }
            }
        catch (Throwable t)
            {
            storeStatus("\n"+Text.tohtml(t.toString()));
            log.error("apps.ExportThread.run(): got exception:",t);
            }
        finally
            {
            // end() always runs, so watchers see the job finish even after an error. xwConn is
            // reset so the connection is released only once.
            if (observer!=null) observer.end();
            if (broker!=null && xwConn>=0)
                try { broker.releaseConnection(xwConn); }
                catch (SQLException ignored) { }
                finally { xwConn=-1; }
            }
        }
    }
