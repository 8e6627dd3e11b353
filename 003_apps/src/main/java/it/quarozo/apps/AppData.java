/*
 * Serves the application-data value of the current database. init stores, appends or reads that
 * value through the broker, depending on the extended verb, and sending returns it as attributes
 * with an empty body. init must run before sendAttributes, since the attribute reads the field
 * that init fills.
 */
package it.quarozo.apps;

import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public class AppData extends Response {

	private String appDataTupleValue;
	
	public static final String appDataTupleName = "appData";
	public static final String getXVerbTupleValue = "get";
	public static final String addXVerbTupleValue = "add";
	public static final String setXVerbTupleValue = "set";

	@Override
	protected void sendContent(Writer w) throws IOException, SQLException {
	}
	
	@Override
	protected void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w,"qext",request.readStringParameter("qext",""));
		sendAttribute(w,"appData",Text.toAttribute(appDataTupleValue).toString());
		// extraQuery is inherited and is HTML-escaped here, while appData uses attribute escaping.
		sendAttribute(w,"query",Text.tohtml(extraQuery).toString());
	}

	@Override
	public void init(Request request) throws SQLException, UnsupportedEncodingException {
		super.init(request);

		// Holds the client's appData parameter. Only the read branch replaces it with the stored
		// value, so set and add echo back what the client sent.
		appDataTupleValue = request.readStringParameter(appDataTupleName,"");

		if (setXVerbTupleValue.equals(xverb)) {
			request.broker.appDataSet(request.highwayConnection, request.highwayDb, appDataTupleValue);
		}
		else if (addXVerbTupleValue.equals(xverb)) {
			request.broker.appDataAdd(request.highwayConnection, request.highwayDb, appDataTupleValue);
		}
		else {
			// Default is 'GET'
			appDataTupleValue = request.broker.appDataGet(request.highwayConnection, request.highwayDb);
		}
	}
}
