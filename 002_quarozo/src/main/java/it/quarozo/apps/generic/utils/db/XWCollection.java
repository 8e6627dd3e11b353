/*
 * Wraps one named document collection on the server, reaching it through the broker, database and
 * connection id held by a Connessione. Calling create or open first stores the collection's name,
 * public flag and selection id. save needs both name and selection id, addDocs and removeDoc need
 * the selection id, and delete and copy need the name; each throws before any broker call if its
 * field is still null. addDocs turns a comma list of 1-based positions within a query result into
 * document numbers before adding them, or else hands the whole result to the broker.
 */
package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.util.Vector;

public class XWCollection {
	private static Log log = LogFactory.getLogger(XWCollection.class);
	  
	private Connessione connection;
	
	private String collectionName;
	private String collectionSelId;
	/**
	 * Stays false until create or open sets it, so delete and copy use false for a collection that
	 * was never created or opened.
	 */
	private boolean isPublic;

	public XWCollection(Connessione _connection) {
		this.connection = _connection;
		this.collectionName = null;
		this.collectionSelId = null;
		
		log.debug("XWCollection(): connection's id: " + this.connection.getConnection());
	}

	/**
	 * Passes the flag straight to the broker and returns its string unchanged; needs no prior
	 * create or open.
	 */
	public String getCollectionsList(boolean publicCollections) throws Exception {
		return this.connection.getBroker().collectionList(this.connection.getConnection(), this.connection.getDb(), publicCollections);
	}
	
	public String create(String cName, boolean _isPublic) throws Exception {
		log.debug("XWCollection.create(): cName: " + cName);
		log.debug("XWCollection.create(): _isPublic: " + _isPublic);
		
		// The three fields are assigned only after the broker call returns, so a call that throws
		// leaves any previously opened collection's state as it was.
		this.collectionSelId = this.connection.getBroker().collectionCreate(this.connection.getConnection(), this.connection.getDb(), cName, _isPublic);
		this.collectionName = cName;
		this.isPublic = _isPublic;
		
		log.debug("XWCollection.create(): collection created. Selection id: " + this.collectionSelId);

		return this.collectionSelId;
	}
	
	public String open(String cName, boolean _isPublic) throws Exception {
		log.debug("XWCollection.open(): cName: " + cName);
		log.debug("XWCollection.open(): _isPublic: " + _isPublic);
		
		// The returned selection id is what save, addDocs and removeDoc later use to reach the
		// collection.
		this.collectionSelId = this.connection.getBroker().collectionOpen(this.connection.getConnection(), this.connection.getDb(), cName, _isPublic);
		this.collectionName = cName;
		this.isPublic = _isPublic;
		
		log.debug("XWCollection.open(): collection opened. Selection id: " + this.collectionSelId);

		return this.collectionSelId;
	}

	public void save() throws Exception {
		log.debug("XWCollection.save(): saving collection \"" + this.collectionName + "\" [selId: " + this.collectionSelId + "]...");
		
		// Both values are set only by a create or open that returned normally.
		if (this.collectionName != null && this.collectionSelId != null) {
			this.connection.getBroker().collectionSave(this.connection.getConnection(), this.connection.getDb(), this.collectionSelId, this.collectionName);
		} else {
			throw new Exception("Collection's name/selId is null. A collection must be created/opened before saving it!");
		}
	}

	public String getCollectionName() {
		return this.collectionName;
	}
	
	public String getCollectionSelId() {
		return this.collectionSelId;
	}

	public boolean isPublicCollection() {
		return this.isPublic;
	}
	
	public void addDocs(QueryResult docSelection, String selectedDocuments, boolean reverseSelection) throws Exception {
		log.debug("XWCollection.addDocs(): adding documents to collection: " + this.collectionName);
		log.debug("XWCollection.addDocs(): docSelection: " + docSelection.id + " [elements: " + docSelection.elements + "]");
		log.debug("XWCollection.addDocs(): selectedDocuments: " + selectedDocuments);
		log.debug("XWCollection.addDocs(): reverseSelection: " + reverseSelection);

		if (this.collectionSelId == null) {
			throw new Exception("Collection's selId is null. A collection must be created/opened before adding documents to it!");
		}

		// Null, empty or "*" means add every document of docSelection; anything else is read as a
		// comma-separated list of positions.
		if (selectedDocuments != null && selectedDocuments.length() != 0 && !selectedDocuments.equals("*")) {
			String[] idList = Text.split2stringArray(selectedDocuments, ",");
			Vector numDocs = new Vector(idList.length);
			for (int i = 0; i < idList.length; i++) {
				//ATTENZIONE all'ordine!!!
				int nd;
				// The list is 1-based while getNumDoc takes a 0-based index: "3" becomes 2;
				// reversed, positions count from the end, so with 10 elements "3" becomes 10 - 3 =
				// 7, the third from last.
				if (!reverseSelection) {
					nd = this.connection.getBroker().getNumDoc(this.connection.getConnection(), this.connection.getDb(), docSelection, Integer.parseInt(idList[i]) - 1);
				} else {
					nd = this.connection.getBroker().getNumDoc(this.connection.getConnection(), this.connection.getDb(), docSelection, docSelection.elements - Integer.parseInt(idList[i]));
				}
				// A non-numeric entry makes parseInt throw inside the loop, so nothing is added
				// because collectionAdd runs only after every position is converted.
				numDocs.add(new Integer(nd));
			}
			log.debug("XWCollection.addDocs(): adding " + numDocs.size() + " documents...");
			// The collection is fetched again as a query from its stored selection id on every
			// call rather than cached.
			this.connection.getBroker().collectionAdd(this.connection.getConnection(), this.connection.getDb(), this.connection.getBroker().getQuery(this.connection.getConnection(), this.connection.getDb(), this.collectionSelId), numDocs);
		} else {
			log.debug("XWCollection.addDocs(): adding " + docSelection.elements + " documents...");
			// Here reverseSelection is not applied locally but passed to the broker together with
			// the whole selection.
			this.connection.getBroker().collectionAdd(this.connection.getConnection(), this.connection.getDb(), this.connection.getBroker().getQuery(this.connection.getConnection(), this.connection.getDb(), this.collectionSelId), docSelection, reverseSelection);
		}

	}
	
	public void removeDoc(int pos) throws Exception {
		log.debug("XWCollection.delete(): removing document " + pos + " from collection \"" + this.collectionName + "\"...");
		if (this.collectionSelId == null) {
			throw new Exception("Collection's selId is null. A collection must be created/opened before removing documents from it!");
		}

		// pos goes to the broker unchanged, with no range check here.
		this.connection.getBroker().collectionRemoveDoc(this.connection.getConnection(), this.connection.getDb(), this.connection.getBroker().getQuery(this.connection.getConnection(), this.connection.getDb(), this.collectionSelId), pos);
	}
	
	public void delete() throws Exception {
		log.debug("XWCollection.delete(): deleting collection \"" + this.collectionName + "\"...");
		if (this.collectionName == null) {
			throw new Exception("Collection's name is null. A collection must be created/opened before deleting it!");
		}
		
		// Removal is by name and public flag, not selection id, and the fields are not cleared
		// afterwards.
		this.connection.getBroker().collectionRemove(this.connection.getConnection(), this.connection.getDb(), this.collectionName, this.isPublic);
	}
	
	public void copy(boolean destinationIsPublic, String destinationName, boolean allowOverwrite) throws Exception {
		log.debug("XWCollection.copy(): copying collection \"" + this.collectionName + "\" to \"" + destinationName + "\" [destinationIsPublic: " + destinationIsPublic + ", destinationName: " + destinationName + ", allowOverwrite: " + allowOverwrite + "]");
		if (this.collectionName == null) {
			throw new Exception("Collection's name is null. A collection must be created/opened before copying it!");
		}
		
		// The source is the stored name and public flag; the destination comes only from the
		// arguments.
		this.connection.getBroker().collectionCopy(this.connection.getConnection(), this.connection.getDb(), this.isPublic, this.collectionName, destinationIsPublic, destinationName, allowOverwrite);

	}
}
