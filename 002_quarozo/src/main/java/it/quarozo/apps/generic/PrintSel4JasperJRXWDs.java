/*
 * Prints a query result through Jasper with the eXtraWay data source, filtering the documents by
 * the rights of the calling user. setObserver must come before printSel: it clears the observer's
 * customData, the data source reports progress to the same observer, and printSel finally writes
 * the file instructions there. The rights, the list of selected documents and the report
 * parameters all feed one fill and export.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;
import it.quarozo.xway4jasper.JRXWDataSource;
import it.quarozo.xway4jasper.JasperReportUtils;
import it.quarozo.xway4jasper.Xw4JasperBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Jasper print of a selection with the eXtraWay data source (documents filtered by the user
 * rights). The report is filled and exported in background to a temp file, which the Loadingbar
 * then sends (customData "SEND_FILE|file|contentType|stampa.pdf").
 */
public class PrintSel4JasperJRXWDs {

	protected ServerObserver observer = null;
	protected Connessione connessione;
	protected String outContentType;
	/**
	 * Copied into the fill parameters after "xwBridge", so a key of the same name here replaces
	 * the bridge; "JRXWRightsCustomClass" also selects how rights are built.
	 */
	protected HashMap jReportParams;
	protected static Log log = LogFactory.getLogger(PrintSel4JasperJRXWDs.class);

	public PrintSel4JasperJRXWDs(Connessione conn, String outContType, HashMap jRParams) {
		connessione = conn;
		outContentType = outContType;
		jReportParams = jRParams;
	}

	/**
	 * Prints the documents of qr (only those of keylist, "}{"-separated 1-based numbers, if not
	 * empty) with reportFile. origSel and origDb, the selection and archive replaced by an
	 * "initQuery", are only logged.
	 */
	public void printSel(QueryResult qr, String reportFile, String codSede, String codPersona, String codUff, String showdocUOR, PersonalRights personalRights,
			String personalRightsEnc, String specificAppCode, String specificAppCodeEnc, String specificDbCode, String groups, String mansioni, String multiSocieta,
			String keylist, String origSel, String origDb) throws Exception {
		log.info("PrintSel4JasperJRXWDs.printSel(): printing selection " + qr.id + " with report " + reportFile + " [origSel: " + origSel + ", origDb: " + origDb + "]");
		Xw4JasperBridge bridge = new Xw4JasperBridge();
		String customClass = (String) jReportParams.get("JRXWRightsCustomClass");
		// A non-empty custom class builds the rights in place of the default setUserRights; both
		// receive the same arguments.
		if (customClass != null && customClass.length() > 0)
			bridge.setUserRightsUsingCustomClass(customClass, codSede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
		else
			bridge.setUserRights(codSede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
		// An empty keylist passes null as the subset, while "3}{1" is split into "3" and "1" and
		// then ordered numerically.
		Vector selectedDocs = keylist.length() > 0 ? GenericUtils.orderNumericStringVector(Text.split(keylist, "}{")) : null;
		JRXWDataSource jrds = (JRXWDataSource) JasperReportUtils.createDataSource("JRXW", "", qr, connessione, -1, selectedDocs, bridge.getUserRights());
		if (jrds == null)
			throw new Exception("Errore nella creazione della sorgente dati per la stampa.");
		jrds.setObserver(observer);
		HashMap params = new HashMap();
		params.put("xwBridge", bridge);
		params.putAll(jReportParams);
		// The report is loaded with this class's class loader.
		JasperPrint jasperPrint = JasperReportUtils.createReport(reportFile, jrds, getClass().getClassLoader(), params);
		if (jasperPrint == null)
			throw new Exception("Errore nella creazione del report di stampa!");
		// Only "html" gives an .html file; any other type, even an unknown one, is named .pdf,
		// though exportReport gets the raw type.
		String ext = outContentType.equals("html") ? "html" : "pdf";
		File f = File.createTempFile("print_selection", "." + ext);
		FileOutputStream os = new FileOutputStream(f);
		try {
			JasperReportUtils.exportReport(jasperPrint, outContentType, os);
		} finally {
			// Closed even when the export throws, so the file handle is released.
			os.close();
		}
		// For "html" this ends in "|stampa.html"; the content type comes from the same
		// outContentType.
		observer.customData = "DO_LAST_REFRESH|SEND_FILE|" + f.getPath() + "|" + JasperReportUtils.getContentType(outContentType) + "|stampa." + ext;
		log.debug("PrintSel4JasperJRXWDs.printSel(): end of job; setting observer's custom data to \"" + observer.customData + "\"");
	}

	public void setObserver(ServerObserver observer) {
		this.observer = observer;
		// Clears the customData of any earlier job, so no stale instruction is read before
		// printSel sets its own.
		observer.customData = "";
	}
}
