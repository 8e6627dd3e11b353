/*
 * Sends the broker a filter command built from request parameters and shows the reply as the
 * response document. The constructor runs the base exec and then reads the filters. exec sends one
 * cmd element, only when dateFrom is given, and replaces responseDocument with the extracted reply
 * content, or with the whole reply when there is none. sendAttributes writes each filter back, and
 * send writes raw text/xml for the xml verb, otherwise deferring to the base send.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.XMLCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.SQLException;

public class Viewregister extends Response
{
	/**
	 * Vendor code used when send wraps an IOException in an SQLException; it equals the base value
	 * 2000.
	 */
	private static final int Viewregister_BASEERROR = 2000;	
	private static final int Viewregister_IOEXCEPTION = Viewregister_BASEERROR;
	
	public final static String xmlXverbTupleValue = "xml";	
    
	public final static String bitsTupleName = "bits";
	public final static String dbListTupleName = "dbList";
	public final static String usrListTupleName = "usrList";	
	public final static String ipListTupleName = "ipList";
	public final static String opListTupleName = "opList";
	public final static String docListTupleName = "docList";
	public final static String nRecListTupleName = "nRecList";
	public final static String dateFromTupleName = "dateFrom";
	public final static String dateToTupleName = "dateTo";
	
	// options values to set opList parameters
	public final static int opStartReg	= 0;
	public final static int opStopReg	= 1;
	public final static int opNewDoc	= 2;
	public final static int opChangeDoc	= 3;
	public final static int opDeleteDoc	= 4;
	public final static int opCreateDb	= 5;
	public final static int opCatalog	= 6;
	public final static int opTitles	= 7;
	public final static int opCompactData	= 8;
	public final static int opCompactIndex	= 9;
	public final static int opDeleteIndex	= 10;
	public final static int opReindex	= 11;
	public final static int opCheckIn	= 12;
	public final static int opCheckOut	= 13;
	
	// advanced options values for bitsTuplename parameter
	public final static int bitGenericOp	= 1;
	public final static int bitCurrentDb	= 2;
	public final static int bitCurrentuser	= 4;
	public final static int bitServerIp		= 8;
	public final static int bitNoDocDetail	= 16;
	public final static int bitNoVerbose	= 32;
	public final static int bitCurrentIp	= 64;
	
	/**
	 * exec calls length() on each of these, so each must be non-null.
	 */
	String bits, dbList, usrList, ipList, opList, docList, nRecList, dateFrom, dateTo;
		
	public Viewregister(Request request, IResponseContext rs) throws Exception
	{
		super(request, rs);
		super.exec();
		
		bits = request.readParameterValue(bitsTupleName);
		dbList = request.readParameterValue(dbListTupleName);
		usrList = request.readParameterValue(usrListTupleName);
		ipList = request.readParameterValue(ipListTupleName);
		opList = request.readParameterValue(opListTupleName);
		docList = request.readParameterValue(docListTupleName);
		nRecList = request.readParameterValue(nRecListTupleName);
		dateFrom = request.readParameterValue(dateFromTupleName);
		dateTo = request.readParameterValue(dateToTupleName);
	}	
	
	/**
	 * Only dateFrom decides whether a query runs; with it empty, exec keeps the base document
	 * whatever the other filters hold.
	 */
	private boolean hasParameters()
	{
		if (dateFrom.length() > 0)
			return true;
		
		return false;
	}
	
	private boolean asXml()
	{
		return xverb.equals(xmlXverbTupleValue);
	}
	
	// escapes a value placed inside an XML attribute of the broker command
	private static String xmlAttr(String s)
	{
		// & is replaced first so that the entities added afterwards are not escaped twice; for
		// example, a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	// <cmd c="12" tstamp="20071019" />
	public IResponse exec()
			throws Exception
	{
		if (hasParameters())
		{
			StringBuffer command = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			// The c value is left open, and each later append first closes the previous quote;
			// with bits 3 and dateFrom X the command is <cmd c="12" bits="3" tstamp="X"/>.
			command.append("<cmd c=\"12");
			
			if (bits.length() > 0)
				command.append("\" bits=\"" + xmlAttr(bits));
			if (dbList.length() > 0)
				command.append("\" arc=\"" + xmlAttr(dbList));
			if (usrList.length() > 0)
				command.append("\" usr=\"" + xmlAttr(usrList));
			if (ipList.length() > 0)
				command.append("\" ip=\"" + xmlAttr(ipList));
			if (opList.length() > 0)
				command.append("\" id=\"" + xmlAttr(opList));			
			if (docList.length() > 0)
				command.append("\" num=\"" + xmlAttr(docList));
			if (nRecList.length() > 0)
				command.append("\" num2=\"" + xmlAttr(nRecList));
			
			command.append("\" tstamp=\"" + xmlAttr(dateFrom));			
			// When dateTo is present, it is joined to dateFrom with a dash inside tstamp, so X and
			// Y give tstamp="X-Y".
			if (dateTo.length() > 0)
				command.append("-" + xmlAttr(dateTo));
			
			command.append("\"/>");			
			// When getContent returns null, the whole broker reply is parsed as the document
			// instead.
			final String result = rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb, command.toString());				
			final String s = XMLCommand.getContent(result);			
			if (s == null)
				responseDocument = new XMLDocumento(result);
			else
				responseDocument = new XMLDocumento(s);
		}
		
		return this;
	}		
	
	/**
	 * Each filter value is written back after the base attributes.
	 */
	public void sendAttributes(Writer w) throws IOException
	{
		super.sendAttributes(w);

		sendAttribute(w, bitsTupleName, bits);
		sendAttribute(w, dbListTupleName, dbList);
		sendAttribute(w, usrListTupleName, usrList);
		sendAttribute(w, ipListTupleName, ipList);
		sendAttribute(w, opListTupleName, opList);
		sendAttribute(w, docListTupleName, docList);
		sendAttribute(w, nRecListTupleName, nRecList);
		sendAttribute(w, dateFromTupleName, dateFrom);
		sendAttribute(w, dateToTupleName, dateTo);
	}
	
	public void send()
			throws Exception
	{
		// With the xml verb the document is written as bytes in the platform default charset; an
		// IOException is rethrown as an SQLException with state Unknown and code 2000.
		if (asXml())
        {			
			try
			{
	            setContentType("text/xml");
	            OutputStream outputStream = getOutputStream();
	            byte[] buffer = responseDocument.getStringDocument().getBytes();
	            outputStream.write(buffer, 0, buffer.length);
	            outputStream.flush();
	            outputStream.close();
			}
			catch (IOException e)
			{
				log.error("", e);
				throw new SQLException(e.getMessage(), "Unknown", Viewregister_IOEXCEPTION);
			}
        }
        else
        {
            super.send();
        }
	}
}
