/*
 * Base class for query responses. Subclasses supply the three compose hooks, which are fed the
 * request's bracketed parameters. parseXQuery rewrites nested [{find…}] blocks in extraQuery into
 * selection ids, keeping the last broker result in qr.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponseContext;
import it.quarozo.db.QueryResult;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.xml.transform.TransformerConfigurationException;

public abstract class GenericQuery extends Response {

	protected final boolean isQueryParameter(String name) {
		return name.startsWith("[");
	}

	/**
	 * Calls the hooks in a fixed order: start, then one element per "["-named parameter with a
	 * non-empty value, then end.
	 */
	protected final void compose(Request request, SearchTree tree) {
		composeQueryStart(tree);

		Enumeration en = request.parameterKeys();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();

			if (isQueryParameter(name)) {
				String queried_key = request.readParameterValue(name);

				if (queried_key.length()>0)
					composeQueryElement(name, queried_key);
			}
		}

		composeQueryEnd();
	}

	protected abstract void composeQueryStart(SearchTree tree);
	protected abstract void composeQueryElement(String name, String value);
	protected abstract void composeQueryEnd();

	/**
	 * Holds the result of the last find block resolved by parseXQuery.
	 */
	protected QueryResult qr = null;
	protected StringBuffer highwayQuery = null;

	protected boolean composedQueryIsValid = false;

	// Replaces the nested [{findHier ...}], [{findProj ...}] and [{findQuery ...}] blocks with the resulting selection ids
	protected String parseXQuery(SearchTree tree,String toParse,int sFrom,int sTo)throws SQLException {

		int pos = sFrom;
		int lastpos = sFrom;
		StringBuffer result = new StringBuffer("");

		// Only markers starting before sTo are handled. Text between markers is copied unchanged.
		while ((pos = toParse.indexOf("[{find",lastpos)) >= 0 && pos < sTo) {
			result.append(toParse.substring(lastpos,pos));
			lastpos = pos;

			// The inner text starts after the first space that follows "[{find". If there is no
			// space, indexOf gives -1 and start becomes 0.
			int start = toParse.indexOf(' ',pos+"[{find".length()) + 1;
			int stop = matchExtension(toParse,start);

			// Recursing over the inner range resolves nested find blocks before the outer one
			// runs.
			String parsed = parseXQuery(tree,toParse,start,stop);

			if (toParse.substring(pos).startsWith("[{findHier ")) {

				log.debug("parseXQuery:findHier: "+parsed.substring(0,parsed.indexOf(' ')));

				// The hierarchy id is the integer before the first space of the parsed inner text,
				// so the text must contain a space.
				qr = rq.connessione.getBroker().findHier(rq.connessione.getConnection(),extrawayArchive,Integer.parseInt(parsed.substring(0,parsed.indexOf(' '))),1);

				// Hier and Proj results are wrapped as ([?SEL]="id"), while findQuery below
				// appends the bare id.
				result.append("([?SEL]=\"");
				result.append(qr.id);
				result.append("\")");

				lastpos = stop+"}]".length();
				continue;
			}

			if (toParse.substring(pos).startsWith("[{findProj ")) {

				log.debug("parseXQuery:findProj "+parsed);

				qr = rq.connessione.getBroker().findProj(rq.connessione.getConnection(),extrawayArchive,parsed);

				result.append("([?SEL]=\"");
				result.append(qr.id);
				result.append("\")");

				lastpos = stop+"}]".length();
				continue;
			}

			if (toParse.substring(pos).startsWith("[{findQuery ")) {

				log.debug("parseXQuery:find "+parsed);

				qr = Search(parsed,0);

				result.append(qr.id);
				lastpos = stop+"}]".length();
				continue;
			}

			// For an unrecognised find block the marker text is dropped and the parsed inner text
			// is kept. Copying then resumes at stop.
			lastpos = stop;
			result.append(parsed);
		}

		result.append(toParse.substring(lastpos,sTo));

		return result.toString();
	}

	protected void parseXQuery(SearchTree tree) throws SQLException {

		extraQuery = parseXQuery(tree,extraQuery,0,extraQuery.length());

		// qr stays set only when the rewritten query is exactly one selection clause built from
		// it. Otherwise it is cleared.
		if (qr!=null && ("([?SEL]=\""+qr.id+"\")").compareTo(extraQuery) != 0)
			qr = null;

	}

	public void sendAttributes(Writer w)throws IOException {
		// Adds the accumulated search tree, the position and the found count to the inherited
		// attributes.
		super.sendAttributes(w);
		sendAttribute(w,"sele",accumulatedSearchTree);
		sendAttribute(w,"pos",Integer.toString(position));
		sendAttribute(w,"count",Integer.toString(foundCount));
	}

	public GenericQuery(Request request, IResponseContext ctx) throws IOException,SQLException,TransformerConfigurationException, InterruptedException {
		super(request,ctx);
	}
}
