/*
 * Manages named document collections of the current database through the broker, choosing the
 * action from the extended verb in init. Actions open, create, save, remove, copy or move
 * collections, or add documents from a search selection, and most then reload the collection list.
 * sendAttributes returns that list and the request's keylist. The collection id, name, count and
 * public flag live in inherited fields, which Appl copies into the request when chaining to
 * another verb.
 */
package it.quarozo.apps;

import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public class Collect extends Response {

	public static final String cParamTupleName = "cParam";
	public static final String cListTupleName = "cList";

	public static final String listXVerbTupleValue = "list";
	public static final String openXVerbTupleValue = "open";
	public static final String openAddXVerbTupleValue = "openAdd";
	public static final String createAddXVerbTupleValue = "createAdd";
	public static final String showXVerbTupleValue = "show";
	public static final String createXVerbTupleValue = "create";
	public static final String saveXVerbTupleValue = "save";
	public static final String saveasXVerbTupleValue = "saveas";
	public static final String removeXVerbTupleValue = "remove";
	public static final String addDocXVerbTupleValue = "addDoc";
	public static final String publicXVerbTupleValue = "public";
	public static final String copyXVerbTupleValue = "copy";
	public static final String moveXVerbTupleValue = "move";
	public static final String removeDocXVerbTupleValue = "removeDoc";

	private String cListTupleValue;

	/**
	 * Set in init only when cIsPublicTupleValue is "1". It is passed to open and to the default
	 * listing.
	 */
	boolean isPublic = false;

	@Override
	protected void sendContent(Writer w) throws IOException, SQLException {
	}

	@Override
	protected void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w,"cList",Text.toAttribute(cListTupleValue).toString());

		sendAttribute(w,"keylist",request.rq.keyVal("keylist"));
	}

	/**
	 * Unlike the default branch of init, this listing omits the public flag.
	 */
	void list() throws SQLException {
		cListTupleValue = request.broker.collectionList(request.highwayConnection, request.highwayDb);
	}

	void create() throws SQLException {
		cIdTupleValue = request.broker.collectionCreate(request.highwayConnection, request.highwayDb, cNameTupleValue);
	}

	void open() throws SQLException {
		cIdTupleValue = request.broker.collectionOpen(request.highwayConnection, request.highwayDb, cNameTupleValue, isPublic);
	}

	/**
	 * Adds chosen hits of search selId to collection cIdTupleValue, then saves the collection,
	 * recounts it and relists.
	 */
	void addDoc() throws SQLException {
		QueryResult qr = getSearch(request, request.highwayDb, selId);
		String theList = request.rq.keyVal("keylist");
		int options = SearchTree.getOptions(accumulatedSearchTree, selId);
		// An unset bit 0 in the search options means reverse order. A nonempty revSel overrides
		// this, with "1" meaning reverse.
		boolean reverse = (options & 1) == 0;
		String reversePosition = request.readStringParameter("revSel","");
		if (reversePosition.length() > 0)
			reverse = reversePosition.equals("1");
		int[] pos;
		// An empty or "*" keylist takes every hit; for example, 3 hits in reverse order give
		// positions 2, 1, 0.
		if (theList.equals("*") || theList.length() == 0) {
			pos = new int[qr.elements];
			for (int index = 0; index < pos.length; index++)
				pos[index] = reverse ? pos.length - index - 1 : index;
		}
		else {
			// Otherwise keylist holds 1-based numbers. With 10 hits, number 3 maps to index 2 in
			// forward order and to 10-3=7 in reverse, so in reverse mode numbers count from the
			// other end.
			String[] idList = Text.split2stringArray(theList, ",");
			pos = new int[idList.length];
			for (int index = 0; index < idList.length; index++) {
				pos[index] = reverse ? qr.elements - Integer.parseInt(idList[index]) : Integer.parseInt(idList[index]) - 1;
			}
		}

		request.broker.collectionAddEx(request.highwayConnection, request.highwayDb, getSearch(request, request.highwayDb, cIdTupleValue), qr, pos, false);

		// save the new selection to db record
		if (cNameTupleValue.length() > 0)
			request.broker.collectionSave(request.highwayConnection, request.highwayDb, cIdTupleValue, cNameTupleValue);

		// calculate cCount
		qr = getSearch(request, request.highwayDb, cIdTupleValue);
		// cCount is recomputed from the collection itself, not from the number of positions added.
		cCountTupleValue = new StringBuilder().append(qr.elements).toString();
		list();
	}

	/**
	 * Tramite questo metodo è possibile richiamare il visualizzazione delle cartelle create.
	 *
	 * Genera la schermata l'elenco delle cartella.
	 *
	 */
	@Override
	public void init(Request request) throws SQLException, UnsupportedEncodingException {
		super.init(request);

		cListTupleValue = request.readStringParameter(cListTupleName,"");
		// cIsPublicTupleValue is filled by the superclass init, so super.init must run first.
		isPublic = cIsPublicTupleValue.equals("1");
		if (openXVerbTupleValue.equals(xverb) || showXVerbTupleValue.equals(xverb)) {
			open();
		}
		else if (createXVerbTupleValue.equals(xverb)) {

			create();
			list();

		}
		else if (saveasXVerbTupleValue.equals(xverb)) {

			// Creates a collection under the given name but discards the returned id, then saves
			// the current cIdTupleValue contents under that name.
			request.broker.collectionCreate(request.highwayConnection, request.highwayDb, cNameTupleValue);
			request.broker.collectionSave(request.highwayConnection, request.highwayDb, cIdTupleValue, cNameTupleValue);
			list();

		}
		else if (saveXVerbTupleValue.equals(xverb)) {

			request.broker.collectionSave(request.highwayConnection, request.highwayDb, cIdTupleValue, cNameTupleValue);
			list();

		}
		else if (removeXVerbTupleValue.equals(xverb)) {

			request.broker.collectionRemove(request.highwayConnection, request.highwayDb, cNameTupleValue);
			list();

		}
		else if (openAddXVerbTupleValue.equals(xverb)) {

			open();
			addDoc();

		}
		else if (createAddXVerbTupleValue.equals(xverb)) {

			create();
			addDoc();

		}
		else if (addDocXVerbTupleValue.equals(xverb)) {

			addDoc();

		}
		else if (removeDocXVerbTupleValue.equals(xverb)) {
			// nothing to do
		}
		else if (publicXVerbTupleValue.equals(xverb)) {
			// The public, copy and move verbs all call collectionCopy with the same arguments.
			// Copy and move also relist, and move first removes the collection named
			// cNameTupleValue.
			request.broker.collectionCopy(request.highwayConnection, request.highwayDb, false, request.readStringParameter("cParam",""));
		}
		else if (copyXVerbTupleValue.equals(xverb)) {
			request.broker.collectionCopy(request.highwayConnection, request.highwayDb, false, request.readStringParameter("cParam",""));
			list();
		}
		else if (moveXVerbTupleValue.equals(xverb)) {
			request.broker.collectionCopy(request.highwayConnection, request.highwayDb, false, request.readStringParameter("cParam",""));
			request.broker.collectionRemove(request.highwayConnection, request.highwayDb, cNameTupleValue);
			list();
		}
		else {
			// Default is list collection
			cListTupleValue = request.broker.collectionList(request.highwayConnection, request.highwayDb, isPublic);
		}
	}
}
