/*
 * Builds a response whose content is a run of <titolo> elements, one per document in a page of the
 * selection named by selId, each carrying the document number and the HTML-escaped title. init
 * fetches the selection and fills xmlContent, sendContent later writes it between newlines, and
 * sendAttributes echoes the keylist request parameter. init must run before sendContent so that
 * xmlContent is set.
 */
package it.quarozo.apps;

import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;
import it.quarozo.util.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Risposta che contiene i titoli del riassunto passato come parametro
 * */
public class TitleLookup extends Response {
	private String xmlContent;

	protected void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		// Parametro aggiuntivo
		sendAttribute(w, "keylist", request.rq.keyVal("keylist"));
	}

	protected void sendContent(Writer w) throws IOException {

		w.write("\n");
		w.write(xmlContent);
		w.write("\n");
	}

	/** 
	 * Ottiene il titolo di un singolo elemento
	 * */
	private String getTitle(Request request, QueryResult qr, int index)
		throws SQLException {
		Trace.out(this, "getTitle " + index);
		Title t = request.broker.getTitle(request.highwayConnection, xwayArchive, qr, index);
		return t.getTitle();
	}

	/** 
	 * Inizializza la risposta con i titoli della selezione
	 * */
	public void init(Request request)
		throws SQLException, UnsupportedEncodingException {
		super.init(request);
		// Starts empty so that an empty selId or a null search result still sends only the two
		// newlines.
		xmlContent = "";
		if (selId.length() > 0) {
		    StringBuffer content = new StringBuffer();

			QueryResult qr = getSearch(request, xwayArchive, selId);
			Trace.out(
				this,
				"pos="
					+ position
					+ " count="
					+ foundCount
					+ " chunk="
					+ keyCount);
			if (qr != null) {
				int begin = position;
				int count = qr.elements;
				// Page bounds: with position 20, keyCount 10 and 25 results, end is 25 and titles
				// 20 to 24 are emitted.
				int end = Math.min(position + keyCount, count);
				for (int i = begin; i < end; i++) {
					Title t = request.broker.getTitle(request.highwayConnection, xwayArchive, qr, i);
					content.append("<titolo ndoc=\"");
					content.append(request.broker.getNumDoc(request.highwayConnection, xwayArchive, qr, i));
					content.append("\" testo=\"");
					content.append(Text.tohtml(t.getTitle()));
					content.append("\" />\n");
				}
			    xmlContent = content.toString();
				// Overwrites foundCount with the selection size actually returned.
				foundCount = qr.elements;
			} else {
				Trace.out(this, "null result from selection " + selId);
			}
		} else {
			Trace.out(this, "empty selId");
		}

	}
}
