package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.xml.transform.TransformerConfigurationException;

/**********************************
 * Legge o scrive l'appData del database
 *********************************/
public class Appdata extends Response
	{
	private String appDataTupleValue=null;
	public final static String appDataTupleName="appData";
	public final static String getXVerbTupleValue="get";
	public final static String addXVerbTupleValue="add";
	public final static String setXVerbTupleValue="set";

	/**
	 * Costruttore. Riceve la richiesta e il context. Da notare che questa classe può essere usata come
	 * wrapper per altre funzioni, e La funzione IResponse.exec() può non dare come |response| questa classe.
	 * 
	 * @param rq La richiesta
	 * @param context Il contesto.
	 * @throws IOException
	 * @throws TransformerConfigurationException
	 * @throws SQLException
	 * @throws InterruptedException 
	 */
	public Appdata(Request rq,IResponseContext context) throws IOException, TransformerConfigurationException, SQLException, InterruptedException
		{
		super(rq,context);
		}

	@Override
	public void sendContent(Writer w) throws IOException, SQLException
		{
		// per ora lascio vuoto il content
		}

	@Override
	public void sendAttributes(Writer w) throws IOException
		{
		super.sendAttributes(w);
		// On set and add this echoes the value sent in the request; on any other verb it is the
		// value read back from the database.
		sendAttribute(w,appDataTupleName,Text.toAttribute(appDataTupleValue).toString());
		sendAttribute(w,"query",Text.tohtml(extraQuery).toString());
		}


	@Override
	/**
	 * Funzione principale: in base a xverb imposta, aggiunge o legge l'appData
	 */
	public IResponse exec() throws Exception
		{
		// The base exec runs first, so xverb and the connection it relies on are in place before
		// the branch below uses them.
		IResponse r=super.exec();
		// A missing appData parameter becomes an empty string, so set and add receive "" rather
		// than null.
		appDataTupleValue=rq.readParameterValue(appDataTupleName,"");

		// Only the exact strings "set" and "add" write to the store; any other xverb, including
		// null or an unknown verb, falls through to a read.
		if(setXVerbTupleValue.equals(xverb))
			rq.connessione.getBroker().appDataSet(rq.connessione.getConnection(), rq.connessione.getDb(), appDataTupleValue);
		else if(addXVerbTupleValue.equals(xverb))
			rq.connessione.getBroker().appDataAdd(rq.connessione.getConnection(), rq.connessione.getDb(), appDataTupleValue);
		else
			appDataTupleValue=rq.connessione.getBroker().appDataGet(rq.connessione.getConnection(), rq.connessione.getDb()); 

		return r;
		}
	}
