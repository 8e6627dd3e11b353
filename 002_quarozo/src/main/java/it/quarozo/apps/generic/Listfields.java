/*
 * A Response subclass with no behaviour of its own: both its constructor and its content output
 * pass straight to Response.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponseContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.xml.transform.TransformerConfigurationException;

public class Listfields extends Response
{

	public Listfields(Request req, IResponseContext cont) 
		throws
		IOException, 
		TransformerConfigurationException, 
		SQLException, InterruptedException 
	{
		super(req, cont);
	}
	
    /**
     * Delegates unchanged, so the output is exactly what Response._sendContent writes.
     */
    public void _sendContent(Writer out)
    	throws 
    	IOException,
        SQLException
	{
            super._sendContent(out);
    }
}
