/*
 * Serves the edit page for one thesaurus node of table TABELLA. exec reads the key path, name and
 * relation parameters, loads the node through the broker's server connection, saves it when the
 * request verb is "save", and then looks up the neighbouring node names. sendAttributes writes all
 * of this as response attributes, and the body stays empty.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.db.ThNode;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public class Thedit extends Response
{
	
	/**
	 * Each name is both the request parameter read in exec and the attribute written back by
	 * sendAttributes.
	 */
	private final String keyTupleName = "keypath";
	private final String nameTupleName = "name";
	private final String nextTupleName = "next";
	private final String prevTupleName = "prev";
	private final String relsTupleName = "rels";
	private final String relRulesTupleName = "relRules";
	private final String relDescrTupleName = "relDescr";
	private final String relIndexTupleName = "relIndex";
	
	private final String saveXVerbTupleValue = "save";
	
	
	String keyTupleValue;
	String nameTupleValue;
	String nextTupleValue = null;
	String prevTupleValue = null;
	String relDescrTupleValue;
	String relRulesTupleValue;
	
	ThNode node;
	
	
	public Thedit(Request rq, IResponseContext c) throws Exception
	{
		super(rq,c);
		super.exec();
	}
	
	/**
	 * Empty: all page data travels in the attributes.
	 */
	public void sendContent(Writer w) throws IOException, SQLException
	{
	}
	
	public void sendAttributes(Writer w)
	throws IOException
	{
		super.sendAttributes(w);
		
		sendAttribute(w,keyTupleName,keyTupleValue);
		sendAttribute(w,nameTupleName,nameTupleValue);
		sendAttribute(w,relDescrTupleName,relDescrTupleValue);
		sendAttribute(w,relRulesTupleName,relRulesTupleValue);
		// relIndex is echoed straight from the request, defaulting to "0".
		sendAttribute(w,relIndexTupleName,rq.readParameterValue(relIndexTupleName,"0"));
		sendAttribute(w,nextTupleName,(nextTupleValue != null) ? nextTupleValue : "");
		sendAttribute(w,prevTupleName,(prevTupleValue != null) ? prevTupleValue : "");
		// rels is sent HTML-escaped, and only once exec has built a node.
		if (node != null)
			sendAttribute(w,relsTupleName,Text.tohtml(node.toString()).toString());
	}
	
	
	public IResponse exec() throws SQLException, UnsupportedEncodingException
	{
		keyTupleValue = rq.readParameterValue(keyTupleName);
		nameTupleValue = rq.readParameterValue(nameTupleName);
		relDescrTupleValue = rq.readParameterValue(relDescrTupleName);
		relRulesTupleValue = rq.readParameterValue(relRulesTupleName);
		// Only the verb "save" turns on editing; any other verb just reads the node.
		boolean edit = rq.highwayXVerb.compareTo(saveXVerbTupleValue) == 0;
		
		node = new ThNode(
			rq.highwayDb,
			"TABELLA",keyTupleValue,
			rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection()),
			nameTupleValue,
			edit,
			16
		);
		
		// The name shown and saved is the one the node reports, replacing the request value.
		nameTupleValue = node.name;
		
		if (edit)
			node.update(
				rq.highwayDb,
				"TABELLA",
				keyTupleValue,
				rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection()),
				nameTupleValue,
				rq.readParameterValue("rels"),
				getRelRules(relRulesTupleValue)
			);
		// Neighbour names are looked up after the optional update.
		prevTupleValue = node.prevName(rq.highwayDb,rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection()));
		nextTupleValue = node.nextName(rq.highwayDb,rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection()));
		
		return this;
	}
	
	byte[] getRelRules(String relRulesAsString)
	{
		// Turns the comma-separated list of rule numbers from the request into the byte array
		// passed to update.
		return Text.split2byteArray(relRulesAsString,",");
	}
}
