package it.quarozo.apps;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Date;

/**
    Export operation.
    <br>
<table class="fields" border="1" width="100%">
<tr>
    <th> entry </th>
    <th> description </th>
</tr>
<tr>
    <td> selId </td>
    <td> UID of the nodeset of the source archive </td>
</tr>
<tr>
    <td> path </td>
    <td> destination directory </td>
</tr>
<tr>
    <td> xDoc </td>
    <td> default xDoc for the documents of the source nodeset </td>
</tr>
</table>
 */
public class Export extends Response
    {
    /**
     * Error codes for this operation start at 1900. Export_CREATETHREAD is therefore 1900 and is
     * reported as the vendor code of the SQLException thrown by init().
     */
    private static final int Export_BASEERROR=1900;
    /** Server side: thread handling this operation cannot be created */
    public static final int Export_CREATETHREAD=Export_BASEERROR+0;
    /**
     <i>request parameters name</i>: Tuple name for the ID of an observer on the Broker.
     (valid only when used as request parameter)

     @see it.quarozo.broker.ServerObserver
     */
    public static final String observerIdTupleName="observerId";
    /**
     <i>request parameters name</i>: Tuple name for the name of a file on the server;
     when set, the export is delegated to the Broker via XMLCommand.
     (valid only when used as request parameter)
     */
    public static final String filenameTupleName="filename";
    /**
     <i>request parameters name</i>: Tuple name for the bit mask used to activate dump parameters.
     (valid only when used as request parameter)
     */
    public static final String bitsTupleName="bits";


    /**
     <i>Override this method</i> to start the thread used for report generation requested via Web
     */
    public void startThread(ServerObserver po,Export p) throws SQLException
        {
        new ExportThread(po,p).start();
        }

    public void send() throws SQLException,IOException
        {
        // Replies with a form that submits itself at once, sending the browser to the watch page
        // for this observer id so progress can be followed.
        request.rq.setContentType("text/html");
        Writer w=request.rq.getWriter();
        w.write("<html><body onload=\"document.theForm.submit()\"><form name=\"theForm\" method=\"get\" "+
                "action=\"../../../engine/watch.jsp\"><input type=\"hidden\" name=\"id\" value=\""+theObserverId+
                "\"><input type=\"submit\" value=\"watch...\"></form></body></html>");
        }

    public int theObserverId=-1;
    public ServerObserver observer;
    public void init(Request request) throws SQLException,UnsupportedEncodingException
        {
        super.init(request);

        // An id of -1 means no observer was passed, so a new one is created and the export is
        // started. A given id is kept and nothing is started.
        theObserverId=request.readIntParameter(observerIdTupleName,-1);
        if (theObserverId==-1)
            synchronized(Broker.observers)
                {
                String theTitle=request.readStringParameter("jobTitle","");
                theObserverId=request.broker.storeObserver(
                    observer=new ServerObserver(new Date(),theTitle.length()>0?theTitle:"Esportazione "+
                    request.highwayDb));
                try {
                    observer.storeStatus("");
                    String filename=request.readStringParameter(filenameTupleName,"");
                    // With no filename the export runs in a local ExportThread; otherwise it is
                    // handed to the Broker as command 8.
                    if (filename.equals(""))
                        startThread(observer,this);
                    else{
                        // get bits
                        int bits=request.readIntParameter(bitsTupleName,7);
                        File xFile=new File(filename);
                        // Only the last path element is kept, e.g. "/tmp/out/a.xml" gives "a.xml".
                        filename=xFile.getName();
                        // clear sign bit
                        bits&=0x7FFFFFFF;

                        request.broker.XMLCommand(request.highwayConnection,request.highwayDb,
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"+
                            "<cmd c=\"8\" bits=\""+bits+"\" sel=\""+selId+
                              "\" fn=\""+Text.tohtml(filename,true)+"\"></cmd>",theObserverId);
                        }
                   }
                catch (Throwable t)
                    {
                    // On any failure the observer is removed and the id reset to -1, then the
                    // error is rethrown as an SQLException with code Export_CREATETHREAD.
                    request.broker.removeObserver(theObserverId);
                    theObserverId=-1;
                    throw new SQLException(t.getMessage(), "Unknown", Export_CREATETHREAD);
                    }
                }
        }
    }
