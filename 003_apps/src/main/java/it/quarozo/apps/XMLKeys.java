package it.quarozo.apps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Richiede ed interpreta un dizionario, restituendo per ogni titolo di indice trovato la relativa chiave.
 * 
 * */
public class XMLKeys extends Response {
	byte[] result;

	protected void sendContent(Writer w)
		throws SQLException, IOException {
		// The bytes are decoded with the platform default charset.
		String out = new String(result);
		// Anything before the first <container tag is dropped; with no such tag the whole text is
		// written.
		int pos = out.indexOf("<container");
		if (pos != -1) {
			// sottostringa di out iniziando dalla posizione di <container
			w.write(out.substring(pos));
		} else {
			w.write(out);
		}
	}
	public void init(Request req) throws SQLException, UnsupportedEncodingException {
		super.init(req);
		// Richiesta del dizionario XML
		result = request.broker.XMLKeys(request.highwayConnection, request.highwayDb);
	}
}
