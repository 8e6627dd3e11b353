/*
 * Stand-in for it.tredi.generic_xls_import (proprietary, not available): the spreadsheet
 * importer that verb launchxlsimport runs in a loadingbar, with xverb
 * "it.tredi.generic_xls_import.XlsImporter|importXls". It reads the sheet with Apache POI and
 * saves one document per row through ArchiveManager4ExcelImport.
 */
package it.tredi.generic_xls_import;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.excel_import.ArchiveManager4ExcelImport;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Imports the first sheet of an .xls or .xlsx attachment. Its first row holds the headings: each
 * is the path of a field of the document, "/root/elem/elem" (the element's text) or
 * "/root/elem/@attr", with the same root in every heading; an empty heading leaves its column
 * out. A heading starting with '*' marks a key: when a row has keys, the document is saved only
 * if the query [xml,path]="value" (joined with AND over the keys) finds none. Every later row
 * with some text is one document; cells give their text as the sheet shows it, and empty cells
 * give no field. For example the headings "/doc/oggetto", "/doc/autore/@nome" and, as a key,
 * '*' followed by "/doc/@codice".
 * The outcome of each row is added to the loadingbar's customData.
 */
public class XlsImporter {
	protected static Log log = LogFactory.getLogger(XlsImporter.class);

	private Connessione conn;
	private String nomePersona;
	private String codPersona;
	private String nomeUff;
	private String codUff;
	private ServerObserver observer;

	public XlsImporter(Connessione conn, String nomePersona, String codPersona, String nomeUff, String codUff) {
		this.conn = conn;
		this.nomePersona = nomePersona;
		this.codPersona = codPersona;
		this.nomeUff = nomeUff;
		this.codUff = codUff;
	}

	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}

	/**
	 * Imports the spreadsheet attached with id fileId to document physDoc into the connection's
	 * archive.
	 */
	public void importXls(Integer physDoc, String fileId) throws Exception {
		log.info("XlsImporter.importXls(): importing " + fileId + " of document " + physDoc + " into " + conn.getDb() + " for " + nomePersona + " (" + codPersona + "), " + nomeUff + " (" + codUff + ")");
		report("import di " + fileId + " (documento " + physDoc + ") da " + nomePersona + " - " + nomeUff);
		ArchiveManager archiveManager = new ArchiveManager4ExcelImport(conn);
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(GenericUtils.getAttach(fileId, conn)));
		try {
			Sheet sheet = wb.getSheetAt(0);
			DataFormatter formatter = new DataFormatter();
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
			Row headingRow = sheet.getRow(sheet.getFirstRowNum());
			if (headingRow == null)
				throw new Exception("il foglio non ha intestazioni");
			String[] headings = new String[headingRow.getLastCellNum() < 0 ? 0 : headingRow.getLastCellNum()];
			String rootName = null;
			for (int c = 0; c < headings.length; c++) {
				headings[c] = formatter.formatCellValue(headingRow.getCell(c)).trim();
				String path = headings[c].startsWith("*") ? headings[c].substring(1) : headings[c];
				if (path.length() == 0)
					continue;
				String[] steps = path.split("/");
				if (!path.startsWith("/") || steps.length < 2 || (rootName != null && !rootName.equals(steps[1])))
					throw new Exception("intestazione non valida: " + headings[c]);
				rootName = steps[1];
			}
			if (rootName == null)
				throw new Exception("il foglio non ha intestazioni");
			if (observer != null)
				observer.openStat(sheet.getLastRowNum() - sheet.getFirstRowNum());
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				if (observer != null)
					observer.updateDoc(r - sheet.getFirstRowNum());
				Row row = sheet.getRow(r);
				if (row == null)
					continue;
				Document doc = DocumentHelper.createDocument(DocumentHelper.createElement(rootName));
				String query = "";
				boolean empty = true;
				for (int c = 0; c < headings.length; c++) {
					String value = formatter.formatCellValue(row.getCell(c), evaluator).trim();
					if (headings[c].length() == 0 || value.length() == 0)
						continue;
					empty = false;
					boolean key = headings[c].startsWith("*");
					String path = key ? headings[c].substring(1) : headings[c];
					setField(doc.getRootElement(), path.substring(Math.min(path.length(), rootName.length() + 2)), value);
					if (key)
						query += (query.length() > 0 ? " AND " : "") + "[xml," + path + "]=\"" + value.replace("\"", "") + "\"";
				}
				if (empty)
					continue;
				String result = archiveManager.saveDocument(doc, query);
				log.info("XlsImporter.importXls(): row " + (r + 1) + ": " + result);
				report("riga " + (r + 1) + ": " + (result != null ? result : "salvato, nrecord " + doc.getRootElement().attributeValue("nrecord", "")));
			}
			if (observer != null)
				observer.closeStep();
		} finally {
			wb.close();
		}
	}

	/**
	 * Sets the field at path, relative to root ("" is root's text, "a/b", "a/@x" or "@x").
	 */
	private static void setField(Element root, String path, String value) {
		int at = path.lastIndexOf('@');
		String elemPath = at == -1 ? path : path.substring(0, at);
		if (elemPath.endsWith("/"))
			elemPath = elemPath.substring(0, elemPath.length() - 1);
		Element el = elemPath.length() == 0 ? root : DocumentHelper.makeElement(root, elemPath);
		if (at == -1)
			el.setText(value);
		else
			el.addAttribute(path.substring(at + 1), value);
	}

	/**
	 * Adds a line to the loadingbar's customData.
	 */
	private void report(String line) {
		if (observer != null && observer.customData instanceof Vector)
			((Vector)observer.customData).add(line);
	}
}
