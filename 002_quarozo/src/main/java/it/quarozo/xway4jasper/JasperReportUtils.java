package it.quarozo.xway4jasper;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Response;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.awt.HeadlessException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;

import org.xml.sax.InputSource;

/**
 * Static helpers of the Jasper prints: report parameters, data sources (XML or eXtraWay),
 * fill and export.
 */
public class JasperReportUtils {

	protected static Log log = LogFactory.getLogger(JasperReportUtils.class);

	/**
	 * The report parameters of the tuple "jReportParams": "name=value" pairs separated by ';'
	 * (e.g. "titolo=Elenco;JRXWRightsCustomClass=my.Rights"). The values are Strings; a pair
	 * without '=' is ignored.
	 */
	public static HashMap createJReportParamsMap(String jReportParams) {
		HashMap params = new HashMap();
		// "a=1;b;c=x=y" gives {a=1, c=x=y}. Only the first '=' splits, so values may hold '='. A
		// pair starting with '=' is ignored too.
		Vector pairs = Text.split(jReportParams, ";");
		for (int i = 0; i < pairs.size(); i++) {
			String pair = (String) pairs.get(i);
			int pos = pair.indexOf('=');
			if (pos > 0)
				params.put(pair.substring(0, pos), pair.substring(pos + 1));
		}
		return params;
	}

	/**
	 * The data source of a print. When dsInfo starts with "JRXW" it is a JRXWDataSource over the
	 * documents the user may see (rights, a JRXWRights): the document at pos of qr, the whole qr
	 * (pos -1, or the selectedDocs of it) or, without qr, the physical document pos of conn's
	 * archive. Otherwise it is a JRXmlDataSource over xml, with dsInfo as select XPath.
	 * @return the data source, null on failure
	 */
	public static JRDataSource createDataSource(String dsInfo, String xml, QueryResult qr, Connessione conn, int pos, Vector selectedDocs, Object rights) {
		try {
			// dsInfo must not be null. Rights of another type make the cast fail, and null is
			// returned.
			if (dsInfo.startsWith("JRXW"))
				return new JRXWDataSource(conn, qr, pos, selectedDocs, (JRXWRights) rights);
			// xml is parsed only on this path, so it is not needed for JRXW.
			return new JRXmlDataSource(JRXmlUtils.parse(new InputSource(new StringReader(xml))), dsInfo);
		} catch (Exception ex) {
			log.error("JasperReportUtils.createDataSource(): error creating data source \"" + dsInfo + "\":", ex);
			// Failures are logged and give null; callers must check.
			return null;
		}
	}

	/**
	 * Fills the report reportFile, a resource of classLoader (e.g. "jasper/report.jrxml" under
	 * WEB-INF/classes) or else a file path. A ".jrxml" is compiled first, any other file is read
	 * as a compiled report (.jasper).
	 * @return the filled report, null on failure
	 */
	public static JasperPrint createReport(String reportFile, JRDataSource dataSource, ClassLoader classLoader, HashMap params) {
		try {
			// A resource of classLoader is tried first, then the same string as a file path.
			URL url = classLoader.getResource(reportFile);
			InputStream is = url != null ? url.openStream() : new FileInputStream(reportFile);
			JasperReport report;
			try {
				// The stream is closed even when compiling or loading fails.
				report = reportFile.endsWith(".jrxml") ? JasperCompileManager.compileReport(is) : (JasperReport) JRLoader.loadObject(is);
			} finally {
				is.close();
			}
			// Added to the caller's map, which is changed. Resources named in the report are
			// looked up with this loader.
			params.put(JRParameter.REPORT_CLASS_LOADER, classLoader);
			return JasperFillManager.fillReport(report, params, dataSource);
		} catch (HeadlessException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error("JasperReportUtils.createReport(): error creating report \"" + reportFile + "\":", ex);
			return null;
		}
	}

	/** The content type of an output type: "html" or "pdf" (also the default). */
	public static String getContentType(String outType) {
		// Every type other than "html", including an empty one, gets the PDF type.
		return outType.equals("html") ? "text/html; charset=UTF-8" : "application/pdf";
	}

	/** Writes the report as outType ("pdf", the default, or "html") to os. */
	public static void exportReport(JasperPrint jasperPrint, String outType, OutputStream os) throws JRException {
		// outType must not be null. An empty type means PDF.
		if (outType.length() == 0 || outType.equals("pdf"))
			JasperExportManager.exportReportToPdfStream(jasperPrint, os);
		else if (outType.equals("html")) {
			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(os));
			exporter.exportReport();
		} else
			throw new JRException("output type \"" + outType + "\" not supported");
	}

	/** Sends the report as outType ("pdf", the default, or "html") on the response's output stream. */
	public static void exportReport(Response resp, JasperPrint jasperPrint, String outType) throws IOException, TransformerException {
		log.debug("JasperReportUtils.exportReport(): exporting report as \"" + outType + "\"...");
		resp.setHeader("Pragma", "");
		resp.setHeader("Cache-Control", "private");
		// Shown inline as "stampa.pdf" or "stampa.html".
		resp.setHeader("Content-Disposition", "inline; filename=\"stampa." + (outType.equals("html") ? "html" : "pdf") + "\"");
		resp.setContentType(getContentType(outType));
		OutputStream os = resp.getOutputStream();
		try {
			exportReport(jasperPrint, outType, os);
		} catch (JRException ex) {
			log.error("JasperReportUtils.exportReport(): got exception:", ex);
			// Only the message is kept. Part of the report may already be on the stream.
			throw new TransformerException(ex.getMessage());
		}
		// Flushed and closed only when the export succeeds.
		os.flush();
		os.close();
	}
}
