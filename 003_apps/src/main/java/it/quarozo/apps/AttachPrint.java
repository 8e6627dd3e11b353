/*
 * Runs in a background thread to compute an SHA1 print of each found document's attachments and
 * store it in the document, reporting progress to a ServerObserver. With no query it selects
 * documents that have files but no print; with a query it recomputes prints for whatever the query
 * returns. Each document is loaded and locked, then either saved with the new print or unlocked.
 * Failures are collected by nrecord and reported at the end, and the connection is released and
 * the observer ended in every case.
 */
package it.quarozo.apps;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Files;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.broker.ServerObserverThread;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;

/**
 * Calcola (SHA1) e salva l'impronta degli allegati dei documenti trovati dalla query,
 * riportando lo stato dell'elaborazione all'observer.
 */
public class AttachPrint extends ServerObserverThread {

	private static final Log log = LogFactory.getLogger(AttachPrint.class);

	// instance variables
	Broker broker;
	int connId;
	String dbName;
	int observerId;
	ServerObserver o;
	String query;

	public AttachPrint(Broker broker, int connId, String dbName, int observerId) {
		this(broker, connId, dbName, observerId, null);
	}

	public AttachPrint(Broker broker, int connId, String dbName, int observerId, String query) {
		super(broker, connId, dbName, null, 0, observerId);

		this.broker = broker;
		this.connId = connId;
		this.dbName = dbName;
		this.observerId = observerId;
		this.query = query;

		// The observer is fetched once here, so observerId must already be registered with the
		// broker when the thread is built.
		o = broker.getObserver(observerId);
	}

	@Override
	public void run() {
		XmlDoc xdoc = null;
		String failed = "";
		try {
			log.info("AttachPrint.run(): ****************** method start ******************");

			// overrideMode changes only the status messages; both queries go through the same
			// processing loop.
			boolean overrideMode = true;
			if (query == null || query.length() == 0) { // default query for search
				overrideMode = false;
				query = "(not([xml,/*/impronta/@valore]=*)) and ([xml,/*/xw:file/@name]=*)";
			}
			log.info(new StringBuilder("AttachPrint.run(): executing query: ").append(query).toString());
			// 0 - look for docs
			if (overrideMode)
				o.storeStatus("Ricerca dei documenti con impronta da ricalcolare ");
			else
				o.storeStatus("Ricerca dei documenti senza impronta ");
			Connessione conn = new Connessione(broker, connId, dbName);
			Selezione sel = new Selezione(conn);
			// Search returns the hit count. Zero skips processing and only reports that nothing
			// was found.
			int elements = sel.Search(query, null, "", 0, 0);
			o.storeStatus("conclusa.<br/><br/>");
			log.info(new StringBuilder("AttachPrint.run(): found ").append(elements).append(" documents").toString());

			if (elements != 0) {
				log.info("AttachPrint.run(): start processing documents...");
				// 1 - start processing documents
				o.storeStatus("Generazione dell'impronta ");
				o.updateDoc(0);
				QueryResult qr = sel.getQueryResult();
				// openStat receives the total so the observer can show progress as updateDoc
				// advances from 0 to qr.elements.
				o.openStat(qr.elements);
				for (int i = 0; i < qr.elements; i++) {
					log.debug(new StringBuilder("AttachPrint.run(): loading document ").append(i+1).append("/").append(qr.elements).append("...").toString());
					// 1 - get doc
					xdoc = new XmlDoc(qr.id, i, -1, conn);
					xdoc.loadAndLock();
					XMLDocumento doc = xdoc.getDocument();
					if (log.getLogLevel().startsWith("TRACE"))
						log.trace(new StringBuilder("AttachPrint.run(): loaded document:\r\n\n").append(doc.asXML()).toString());
					// 2 - compute print
					log.debug("AttachPrint.run(): computing print...");
					Files files = new Files(doc);
					files.removeDummyXWFiles();
					String impronta = null;
					// A failed print only records the document's nrecord. impronta stays null,
					// which sends the document to the unlock branch, so one bad attachment does
					// not stop the batch.
					try {
						impronta = files.computePrint("SHA1", broker, dbName, connId);
					} catch (Throwable t) {
						failed += doc.getAttributeValue("//doc/@nrecord", "") + " ";
					}
					// 3 - save
					if (impronta != null && impronta.length() > 0) {
						files.setPrint(impronta);
						log.debug(new StringBuilder("AttachPrint.run(): saving document ").append(xdoc.getPhysDoc()).append("...").toString());
						xdoc.save();
					}
					else {
						log.error("AttachPrint.run(): error computing print --> skipping to next document");
						// Without this, the lock taken by loadAndLock would remain on a document
						// that is not saved.
						xdoc.unlock();
					}
					// increment
					o.updateDoc(i+1);
				}
				String endString = "conclusa.<br/><br/>";
				if (failed.trim().length() > 0)
					endString += "Controllare manualmente gli allegati dei seguenti documenti (nrecord):<br/>"+failed;
				o.storeStatus(endString);
			}
			else
				o.storeStatus("Nessun documento trovato.");
		}
		catch (Exception e) {
			// Any other exception abandons the remaining documents. xdoc still refers to the last
			// loaded document, so that document is unlocked here.
			log.error("AttachPrint.run(): got exception:", e);
			o.storeException(e);

			try {
				if (xdoc != null)
					xdoc.unlock();
			} catch (Exception ex) {
				log.error("AttachPrint.run(): got exception unlocking last document:", ex);
			}
		}
		finally {
			try {
				// The nested finally makes o.end() run even when releasing the connection throws.
				broker.releaseConnection(connId);
			} catch (SQLException e) {
				log.error("AttachPrint.run(): got exception releasing connection:", e);
			}
			finally {
				o.end();
			}
		}

		log.info("AttachPrint.run(): ****************** method end ******************");
	}
}
