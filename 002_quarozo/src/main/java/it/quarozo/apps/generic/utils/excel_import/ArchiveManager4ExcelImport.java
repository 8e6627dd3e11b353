/*
 * Saves an imported spreadsheet document into the archive unless a uniqueness query already finds
 * it, then gives the caller's document the root of the stored record. saveDocument runs the
 * optional query through Selezione, then either saves and reloads through XmlDoc, loads the single
 * match, or refuses when several match. The returned string is the outcome: null after a fresh
 * save, a "warning:" prefix when the match is reused, and an "error:" prefix otherwise.
 */
package it.quarozo.apps.generic.utils.excel_import;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.tredi.generic_xls_import.ArchiveManager;

import org.dom4j.Document;
import org.dom4j.Element;

public class ArchiveManager4ExcelImport implements ArchiveManager {
	
	/**
	 * Returned after the "warning:" prefix when exactly one document matches the query.
	 */
	public static final String UNIVOCITY_WARNING = "univocity query has found the document. It must not be saved!";
	
	private static Log log = LogFactory.getLogger(ArchiveManager4ExcelImport.class);
	
	private Connessione conn;
	
	public ArchiveManager4ExcelImport(Connessione _conn) {
		conn = _conn;
	}
	
	@Override
	public String saveDocument(Document doc, String univocityQuery) throws Exception {
		String result = null;
		try {
			int elements = 0;
			XMLDocumento savedDoc = null;
			Selezione sel = null;
			//step 1
			//perform search using univocityQuery (if specified)
			if ((univocityQuery != null) && (univocityQuery.length() > 0)) {
				sel = new Selezione(conn);
				log.info("ArchiveManager4ExcelImport.saveDocument(): using univocity query");
				log.info("ArchiveManager4ExcelImport.saveDocument(): querying: " + univocityQuery);
				elements = sel.Search(univocityQuery, null, "", 0, 0);
				log.info("ArchiveManager4ExcelImport.saveDocument(): found " + elements + " docs");
			}
			//step 2
			//no results?
			//--> save doc
			if (elements == 0) {
				// The record is saved and then loaded back, so savedDoc holds what load returns
				// for the stored record.
				XmlDoc xDoc = new XmlDoc(null, 0, new XMLDocumento(doc), conn);
				log.info("ArchiveManager4ExcelImport.saveDocument(): saving document...");
				xDoc.save();
				//load saved doc
				log.info("ArchiveManager4ExcelImport.saveDocument(): loading saved document...");
				xDoc.load();
				savedDoc = xDoc.getDocument();
			//one result?
			//--> documento already saved
			//	  load it
			} else if (elements == 1) {
				log.info("ArchiveManager4ExcelImport.saveDocument(): document already saved!");
				result = "warning:" + UNIVOCITY_WARNING;
				XmlDoc xDoc = new XmlDoc(sel.getSelId(), 0, -1, conn);
				//load saved doc
				log.info("ArchiveManager4ExcelImport.saveDocument(): loading saved document...");
				xDoc.load();
				savedDoc = xDoc.getDocument();
			//more than one result?
			//--> univocity query error, should not happen...
			} else {
				log.error("ArchiveManager4ExcelImport.saveDocument(): univocity query has found more than one document. New doc. must not be saved!");
				result = "error:univocity query has found more than one document (" + elements + " docs found). New doc. must not be saved!";
			}
			//merge doc & savedDoc
			if (savedDoc != null) {
				doc.getRootElement().detach();
				doc.setRootElement(((Element)savedDoc.getRootElement().detach()));
			}
		} catch (Exception ex) {
			log.info("ArchiveManager4ExcelImport.saveDocument(): got exception:", ex);
			result = "error:got exception: " + ex.getMessage();
		}
		log.info("ArchiveManager4ExcelImport.saveDocument(): returning: " + result);
		return result;
	}

}
