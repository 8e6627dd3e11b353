/*
 * Integration tests that drive administration verbs over HTTP through the helpers inherited from
 * DocumentsJobTest (get, poll, docs, saveDoc, Xway). Background jobs start with an ajax request,
 * and poll follows each one until its body holds <stopDate>. Results are then checked both in that
 * final body and in the archive DB through docs queries. Job parameters travel as a single _cd
 * value built by cd.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/**
 * Background and administration jobs: launch_xml_cmd_loadingbar, the spreadsheet import
 * (LaunchXlsImport with the importer of stubs/xls-import), CleanSAPLookupSessionData, appdata and
 * viewregister.
 */
public class AdminJobTest extends DocumentsJobTest {

	/** A _cd tuple of name=value pairs, the values escaped as the pages' escape() does. */
	static String cd(String... nameValues) throws Exception {
		// The tuple starts and ends with "&": cd("a", "1", "b", "x y") builds "&a=1&b=x%20y&", and
		// the whole string is then passed through encode. URLEncoder writes a space as "+", so "+"
		// is turned into %20. An odd number of arguments fails on nameValues[i + 1].
		StringBuilder cd = new StringBuilder("&");
		for (int i = 0; i < nameValues.length; i += 2)
			cd.append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "ISO-8859-1").replace("+", "%20")).append('&');
		return encode(cd.toString());
	}

	@Test
	public void anXmlCommandRunsInTheBackground() throws Exception {
		String doc = "<doc nrecord=\".\" tipo=\"varie\" annullato=\"no\"><oggetto>Salvato dal comando in background</oggetto></doc>";
		// The job reports command 3 with bits 4 on the default archive once poll sees <stopDate>.
		String done = poll(get("verbo=launch_xml_cmd_loadingbar&transformJava=ajax&_cd=" + cd("xmlcommand_c", "3", "xmlcommand_bits", "4", "xmlcommand_bst", doc)), "&transformJava=ajax", "<stopDate>").body;
		assertContains("Esecuzione comando 3 [bit: 4] su xdocwaydoc", done);
		// The saved document may not be searchable yet when the job ends, so the search is retried
		// up to 50 times, 100 ms apart (about 5 s), before the exact count is asserted.
		for (int i = 0; i < 50 && docs(DB, "[doc_oggetto]=background").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, docs(DB, "[doc_oggetto]=background").size());
	}

	@Test
	public void anXmlCommandNeedsItsCodeBitsAndMandatoryParameters() throws Exception {
		assertContains("<errtype>Impossibile determinare il codice del comando xml da inviare al server.</errtype>", get("verbo=launch_xml_cmd_loadingbar&transformJava=ajax&_cd=" + cd("xmlcommand_bits", "4")));
		assertContains("<errtype>Impossibile determinare i bit del comando xml da inviare al server.</errtype>", get("verbo=launch_xml_cmd_loadingbar&transformJava=ajax&_cd=" + cd("xmlcommand_c", "3")));
		// Of the two names in xmlcommandParamsList, only the starred one, xmlcommand_d, is
		// reported as missing.
		assertContains("<errtype>Impossibile determinare il parametro 'xmlcommand_d' del comando xml da inviare al server.</errtype>",
				get("verbo=launch_xml_cmd_loadingbar&transformJava=ajax&_cd=" + cd("xmlcommand_c", "3", "xmlcommand_bits", "4", "xmlcommandParamsList", "xmlcommand_pne|xmlcommand_d*")));
	}

	@Test
	public void aSpreadsheetIsImportedAsDocuments() throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			// The first row holds the XPaths and the star marks the @nrecord column as the
			// uniqueness key. Row 4 repeats XLS0001, so it is reported as found by the univocity
			// query and not saved.
			String[][] rows = { { "/doc/oggetto", "/doc/@tipo", "*/doc/@nrecord" }, { "Importato dal foglio uno", "varie", "XLS0001" },
					{ "Importato dal foglio due", "varie", "XLS0002" }, { "Importato dal foglio ancora uno", "varie", "XLS0001" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
					row.createCell(c).setCellValue(rows[r][c]);
			}
			wb.write(xls);
		}
		int physDoc = saveDoc(DB, "Foglio da importare", "foglio.xls", xls.toByteArray());
		// the attachment's id as the page of the document (physical pos + 1) has it, encrypted
		String fileId = attr(get("verbo=showdoc&transformJava=ajax&pos=" + (physDoc - 1)).replaceFirst("(?s).*<xw:file ", "<xw:file "), "name");
		assertTrue(fileId, fileId.endsWith(".xls"));
		// xverb names the importer class and its method, separated by "|", and physDoc points at
		// the saved spreadsheet.
		String done = poll(get("verbo=apps.generic.utils.excel_import.LaunchXlsImport&transformJava=ajax&xverb=" + encode("it.tredi.generic_xls_import.XlsImporter|importXls")
				+ "&physDoc=" + physDoc + "&_cd=" + cd("xls_import_xwfile_id", fileId, "xls_import_loadingbar_title", "Import del foglio")), "&transformJava=ajax", "<stopDate>").body;
		assertContains("<title>\nImport del foglio\n</title>", done);
		assertContains("riga 2: salvato, nrecord XLS0001", done);
		assertContains("riga 3: salvato, nrecord XLS0002", done);
		assertContains("riga 4: warning:univocity query has found the document. It must not be saved!", done);
		Map<String, String> imported = docs(DB, "[doc_oggetto]=foglio AND [doc_oggetto]=importato");
		// Rows 2 and 3 are saved and row 4 is rejected, so exactly 2 documents come back, keyed by
		// nrecord.
		assertEquals(imported.keySet().toString(), 2, imported.size());
		assertContains("<oggetto>Importato dal foglio uno</oggetto>", imported.get("XLS0001"));
		assertContains("tipo=\"varie\"", imported.get("XLS0002"));
	}

	@Test
	public void cleaningTheSapLookupGoesBackToTheDocumentForm() throws Exception {
		String body = get("verbo=apps.generic.utils.sap.CleanSAPLookupSessionData&transformJava=ajax&currentSAPLookupId=lookup1");
		assertContains("verbo=\"docEdit\"", body);
		assertContains("dbTable=\"@arrivo\"", body);
	}

	@Test
	public void appDataIsSetAddedToAndRead() throws Exception {
		// set replaces the stored value and add appends it as given, with the ";" coming from the
		// value itself. A read with no xverb ignores its appData ("ignorato") and returns "nuovo".
		assertContains("appData=\"prima parte\"", get("verbo=appdata&xverb=set&transformJava=ajax&appData=" + encode("prima parte")));
		get("verbo=appdata&xverb=add&transformJava=ajax&appData=" + encode(";seconda parte"));
		assertContains("appData=\"prima parte;seconda parte\"", get("verbo=appdata&transformJava=ajax"));
		get("verbo=appdata&xverb=set&transformJava=ajax&appData=nuovo");
		assertContains("appData=\"nuovo\"", get("verbo=appdata&transformJava=ajax&appData=ignorato"));
	}

	@Test
	public void theRegisterIsFilteredByDateUserAndOperation() throws Exception {
		int d = saveDoc(DB, "Documento del registro", null, null);
		Xway.save(DB, d, "<doc nrecord=\"REG0001\"><oggetto>Documento del registro, modificato</oggetto></doc>");
		int c = Xway.connect(DB, USER);
		try {
			Xway.broker.removeDoc(c, DB, d);
		} finally {
			Xway.broker.releaseConnection(c);
		}
		// dateFrom is today in yyyyMMdd form. ours matches the num attribute of this document
		// only.
		String today = "&dateFrom=" + new SimpleDateFormat("yyyyMMdd").format(new Date()), ours = " num=\"" + d + "\"";
		String removed = get("verbo=viewregister&transformJava=ajax&usrList=" + USER + "&opList=4" + today);
		assertContains("<op ", removed);
		// The entry must carry the seed user, the archive, operation 4, this document's number
		// and, as num2, the nrecord REG0001 written by Xway.save.
		assertTrue(removed, removed.matches("(?s).*<op [^>]*usr=\"mrossi\"[^>]*arc=\"xdocwaydoc\" id=\"4\"" + ours + " num2=\"REG0001\"/>.*"));
		assertFalse(removed, removed.contains(" id=\"2\""));
		String changes = get("verbo=viewregister&xverb=xml&opList=2,3&docList=" + d + today);
		// xverb=xml returns the raw register, so the body starts with <register>. Filtering on 2,3
		// must list both operations for the document and never 4.
		assertTrue(changes, changes.startsWith("<register><op ") && changes.contains(" id=\"2\"" + ours) && changes.contains(" id=\"3\"" + ours) && !changes.contains(" id=\"4\""));
		// Filtering on another user, or on a date range within 2000, finds no operation of this
		// document.
		assertFalse(get("verbo=viewregister&transformJava=ajax&usrList=segreteria&docList=" + d + today).contains("<op "));
		assertFalse(get("verbo=viewregister&transformJava=ajax&dateFrom=20000101&dateTo=20001231&docList=" + d).contains("<op "));
	}
}
