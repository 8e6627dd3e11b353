/*
 * Echoes each request parameter back as a response attribute named after it, by overriding the
 * attribute step that Response runs when it writes its output.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponseContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Restituisce come attributi tutti i parametri della richiesta.
 */
public class Reflect extends Response {

	public Reflect(Request request, IResponseContext ctx) throws IOException, TransformerConfigurationException,
			SQLException, InterruptedException {
		super(request, ctx);
	}

	@Override
	public void sendAttributes(Writer w) throws IOException {

		// Each value is read again by its key, so the attributes come out in the order of the
		// request's parameter enumeration.
		Enumeration en = rq.parameterKeys();

		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			sendAttribute(w, key, rq.readParameterValue(key));
		}
	}
}
