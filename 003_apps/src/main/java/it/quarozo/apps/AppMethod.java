/*
 * Two-phase contract: init reads the request and does the work, then send writes the response.
 */
package it.quarozo.apps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;

public interface AppMethod {

	public abstract void init(Request req) throws SQLException, UnsupportedEncodingException;

	public abstract void send() throws SQLException, TransformerException, IOException;

}
