package it.quarozo.apps.generic;

import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Jasper print of a selection with an XML data source: collects the documents' XML as
 * Print_selection does, within a root element "print_selection", and lets the Loadingbar make
 * the report from that file (customData "READFILE_XML|file|jasper:outType|dataSource|reportFile").
 * The data source's select XPath is applied to the whole file, e.g. "/print_selection/*".
 */
public class PrintSel4JasperXmlDs extends Print_selection {

	/** "dataSource|reportFile" */
	protected String jasperInfo;
	/** the file written by Print_selection.printSel */
	protected String xmlFile = null;
	protected static Log log = LogFactory.getLogger(PrintSel4JasperXmlDs.class);

	public PrintSel4JasperXmlDs(Connessione conn, String[] htmlFLst, String outContType, String dUrl, String dataSourceAndReport) throws IOException,
			TransformerConfigurationException, SQLException, InterruptedException, Throwable {
		super(conn, htmlFLst, outContType, dUrl);
		jasperInfo = dataSourceAndReport;
	}

	public void printSel(QueryResult qr, String selId, String selectedTitles, String accumulatedSearchTree) throws SQLException, TransformerConfigurationException,
			IOException, InterruptedException, Throwable {
		// The super call must set xmlFile through setFinalXml; new File(null) throws
		// NullPointerException.
		super.printSel(qr, selId, selectedTitles, accumulatedSearchTree);
		// the documents are put within a root element, in the encoding Print_selection and Loadingbar use
		File f = new File(xmlFile);
		// The whole file is read first, because opening the output stream truncates it.
		byte[] content = Files.readAllBytes(f.toPath());
		FileOutputStream fw = new FileOutputStream(f);
		try {
			// The tags are ASCII, so the default charset writes them identically in any
			// ASCII-compatible encoding.
			fw.write("<print_selection>\n".getBytes());
			fw.write(content);
			fw.write("</print_selection>\n".getBytes());
		} finally {
			fw.close();
		}
		// jasperInfo adds two fields, so five follow READFILE_XML.
		observer.customData = "DO_LAST_REFRESH|READFILE_XML|" + xmlFile + "|jasper:" + outContentType + "|" + jasperInfo;
		log.debug("PrintSel4JasperXmlDs.printSel(): end of job; setting observer's custom data to \"" + observer.customData + "\"");
	}

	/** Only keeps the file: customData is set by printSel once the file is complete. */
	protected void setFinalXml(String val) {
		xmlFile = val;
	}
}
