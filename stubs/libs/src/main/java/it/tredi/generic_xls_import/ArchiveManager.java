/*
 * Stand-in for it.tredi.generic_xls_import (proprietary, not available): how the spreadsheet
 * importer saves the documents it builds. The importer itself, XlsImporter, is in
 * stubs/xls-import, since it needs the application's classes.
 */
package it.tredi.generic_xls_import;

import org.dom4j.Document;

public interface ArchiveManager {
	/**
	 * Saves doc, unless univocityQuery (when not empty) finds it already saved. On return doc
	 * holds the saved document.
	 *
	 * @return null when saved, "warning:..." when already there, "error:..." when not saved
	 */
	String saveDocument(Document doc, String univocityQuery) throws Exception;
}
