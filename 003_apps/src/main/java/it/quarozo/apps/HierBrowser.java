/*
 * Builds one page of a hierarchical title listing from the broker and writes it out. init reads
 * the toggle and direction parameters, resolves a "[?col]=" subset through collectionOpen, fetches
 * titles with hierList, then derives position and foundCount. sendAttributes and sendContent write
 * the stored docToggle, docTitle and titles, so init must run first.
 */
package it.quarozo.apps;

import it.quarozo.broker.BrowseExtras;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.HierTitle;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

public class HierBrowser extends Response
    {
    final String docToggleTupleName="docToggle";
    final int docToggleDefaultValue=0;
    final String backwardTupleName="backward";
    final boolean backwardDefaultValue=false;

    public boolean addFather=false;

    int docToggle;
    boolean backward;
    Vector result;
    protected void sendContent(Writer w) throws IOException,SQLException
        {
        if (result==null) return;
        ServerConnection conn=request.broker.getServerConnection(request.highwayConnection);
        for (int i=0; i<result.size();i++)
            if (i!=0 && (optTupleValue&2)==0)
                w.write(((HierTitle)result.get(i)).toXML(this.xwayArchive,conn,null,false,addFather,false));
            else
                w.write(((HierTitle)result.get(i)).toXML(this.xwayArchive,conn,"\u00a7\u00a7",true,addFather,true));
        }

    String docTitle=null;
    protected void sendAttributes(Writer w) throws IOException
        {
        super.sendAttributes(w);
        sendAttribute(w,docToggleTupleName,Integer.toString(docToggle));
        if (docTitle!=null) sendAttribute(w,"docTitle",Text.tohtml(docTitle).toString());
        }

    public void init(Request request) throws SQLException,UnsupportedEncodingException
        {
        super.init(request);
        docToggle=request.readIntParameter(docToggleTupleName,docToggleDefaultValue);
        backward=request.readBooleanParameter(backwardTupleName,backwardDefaultValue);

        if (hierSubset.length()>0)
            {
            String prefix="[?col]=";
            // A prefixed subset becomes whatever collectionOpen returns for the text after the
            // prefix; any other subset is used as it is.
            if (hierSubset.startsWith(prefix))
                hierSubset=request.broker.collectionOpen(
                    request.highwayConnection,xwayArchive,hierSubset.substring(prefix.length()),true);
            }
        BrowseExtras bExtras=new BrowseExtras(hierStatus,docToggle,hierSubset);
        // Direction is 2 when backward is set, otherwise 1.
        result=request.broker.hierList(request.highwayConnection,xwayArchive,docStart,
            backward?2:1,hierCount,bExtras);

        // With no result, status, docTitle and the counts stay unchanged, and sendContent writes
        // nothing.
        if (result==null) return;

        hierStatus=bExtras.readStatus();
        docTitle=bExtras.startTitle;

        boolean upEnabled=!((HierTitle)result.firstElement()).isFirst(),
                downEnabled=!((HierTitle)result.lastElement()).isLast();

        // One extra slot is counted for each open side: 10 titles with both sides open give
        // position 1 and foundCount 12.
        foundCount=(position=(upEnabled?1:0))+result.size()+(downEnabled?1:0);
        }
    }
