/*
 * Drives the export and import background jobs end to end. A request starts a job, and poll
 * follows its loadingbar until a marker such as <stopDate> or <errore appears. The finished reply
 * carries pathFile and pathAttachments, which getfile turns into the downloaded zip and unzip
 * splits into entries. Imports go into new archives under the server's data dir, made by copying
 * archive.xml of DB, so docs() can compare the imported documents with the originals. saveDoc,
 * search, docs and DB come from DocumentsJobTest.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * Export, import and their background jobs: exportdocs_response (selection, range,
 * CSV, the zip of getfile) and importdocs_response (the exported zip into an empty archive), each
 * followed through the loadingbar to its end.
 */
public class ExportImportJobTest extends DocumentsJobTest {
	/** The entries of a zip, by name (ISO-8859-1 text). */
	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		// A repeated entry name keeps its last content. readAllBytes reads only up to the end of
		// the current entry.
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	/** The zip of getfile of a finished export (its loadingbar reply). */
	byte[] getfile(String finished) throws Exception {
		// The export id and the attachments path both go in the query slot of request. The zip
		// must come back with the application/zip content type.
		Reply r = request("application/generic/engine/generic", "verbo=exportdocs_response&xverb=getfile&id=" + encode(attr(finished, "pathFile")) + "&attachments="
				+ encode(attr(finished, "pathAttachments")), USER, PASSWORD, null, null);
		assertEquals(r.body, 200, r.status);
		assertEquals("application/zip", r.contentType);
		// ISO-8859-1 maps each character to exactly one byte, so the zip's bytes come back intact
		// as long as the reply text was decoded with the same charset.
		return r.body.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void exportASelectionWithAttachmentsAndImportItIntoAnEmptyArchive() throws Exception {
		saveDoc(DB, "Esportazione uno", "allegato.txt", "Testo allegato alla prima esportazione".getBytes(StandardCharsets.ISO_8859_1));
		saveDoc(DB, "Esportazione due", null, null);
		String sel = search("[doc_oggetto]=esportazione");
		// rangeDocs is pipe-separated. Here it holds the type (0), the selid, two zeroes for the
		// range bounds, the "selection" mode, and true to export attachments too.
		String done = poll(get("verbo=exportdocs_response&transformJava=ajax&selid=" + sel + "&rangeDocs=" + encode("0|" + sel + "|0|0|selection|true")), "&transformJava=ajax", "<stopDate>").body;
		assertContains("<nDoc>\n2\n</nDoc>", done);
		Map<String, byte[]> zip = unzip(getfile(done));
		// Two entries: the exported XML, stored under the name given by pathFile, and the gzipped
		// attachments.simultar.gz.
		assertEquals(zip.keySet().toString(), 2, zip.size());
		String exported = new String(zip.get(attr(done, "pathFile")), StandardCharsets.UTF_8);
		assertContains("<oggetto>Esportazione uno</oggetto>", exported);
		assertContains("<oggetto>Esportazione due</oggetto>", exported);
		String attachments = new String(new GZIPInputStream(new ByteArrayInputStream(zip.get("attachments.simultar.gz"))).readAllBytes(), StandardCharsets.ISO_8859_1);
		assertContains("Testo allegato alla prima esportazione", attachments);

		// the empty archive: the keys of the documents archive and no document
		File imp = new File(server.dataDir(), "xdocwayimp");
		imp.mkdirs();
		Files.copy(new File(server.dataDir(), DB + "/archive.xml").toPath(), new File(imp, "archive.xml").toPath());
		// The same zip bytes feed all three imports below.
		byte[] zipFile = getfile(done);
		String imported = poll(upload("verbo", "importdocs_response", "db", "xdocwayimp", "transformJava", "ajax", "importFile", new FilePart("export.zip", zipFile)), "&db=xdocwayimp&transformJava=ajax", "<stopDate>").body;
		assertContains("<customData0>\n2\n</customData0>", imported); // new
		assertContains("<customData1>\n0\n</customData1>", imported); // updated
		// The two documents in the target must match the originals, as docs returns them, entry by
		// entry.
		Map<String, String> originals = docs(DB, "[doc_oggetto]=esportazione"), copies = docs("xdocwayimp", "[doc_oggetto]=esportazione");
		assertEquals(2, originals.size());
		assertEquals(originals, copies);

		// again: the documents are found by nrecord and replaced, with a note in their history
		imported = poll(upload("verbo", "importdocs_response", "db", "xdocwayimp", "transformJava", "ajax", "importFile", new FilePart("export.zip", zipFile)), "&db=xdocwayimp&transformJava=ajax", "<stopDate>").body;
		assertContains("<customData0>\n0\n</customData0>", imported);
		assertContains("<customData1>\n2\n</customData1>", imported);
		for (String xml : docs("xdocwayimp", "[doc_oggetto]=esportazione").values())
			assertTrue(xml, xml.matches("(?s).*<ultima_modifica [^>]*azione=\"importazione\".*") && xml.contains("cod_oper=\"PI000001\""));

		// with the attachments (the checkbox rangeDocs) into another empty archive: they are stored
		// again, and the document points at its new id
		imp = new File(server.dataDir(), "xdocwayimp2");
		imp.mkdirs();
		Files.copy(new File(server.dataDir(), DB + "/archive.xml").toPath(), new File(imp, "archive.xml").toPath());
		imported = poll(upload("verbo", "importdocs_response", "db", "xdocwayimp2", "rangeDocs", "on", "transformJava", "ajax", "importFile", new FilePart("export.zip", zipFile)), "&db=xdocwayimp2&transformJava=ajax", "<stopDate>").body;
		assertContains("<customData0>\n2\n</customData0>", imported);
		String copy = docs("xdocwayimp2", "[doc_oggetto]=esportazione").values().stream().filter(x -> x.contains("xw:file")).findFirst().get();
		assertContains("Testo allegato alla prima esportazione", new String(Xway.attachment("xdocwayimp2", attr(copy, "name")), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aRangeWithoutAttachmentsAndTheCsvOfASelection() throws Exception {
		// physdocs 1 to 2, without attachments: the zip holds the exported file only
		String done = poll(get("verbo=exportdocs_response&transformJava=ajax&rangeDocs=" + encode("0|-|1|2|range|false")), "&transformJava=ajax", "<stopDate>").body;
		assertEquals("", attr(done, "pathAttachments"));
		Map<String, byte[]> zip = unzip(getfile(done));
		assertEquals(zip.keySet().toString(), 1, zip.size());
		String exported = new String(zip.get(attr(done, "pathFile")), StandardCharsets.UTF_8);
		assertContains("nrecord=\"0000001\"", exported);
		assertContains("nrecord=\"0000002\"", exported);
		assertFalse(exported.contains("nrecord=\"0000003\""));

		// CSV: one column per path of the documents, one line per document; the file through attach
		done = poll(get("verbo=exportdocs_response&xverb=exportCSV&transformJava=ajax&selid=" + search("[doc_tipo]=interno OR [doc_tipo]=partenza")), "&transformJava=ajax", "<stopDate>").body;
		Reply csv = request("application/generic/engine/generic", "verbo=attach&id=" + encode(attr(done, "pathFile")), USER, PASSWORD, null, null);
		assertEquals(csv.body, 200, csv.status);
		String[] lines = new String(csv.body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("\n");
		// Three lines: the header with one column per path, then one line each for the outgoing
		// document 0000002 and the internal document 0000003.
		assertEquals(csv.body, 3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("doc;doc/@anno;doc/@annullato;doc/@bozza;doc/@cod_amm_aoo;doc/@data_prot;doc/@nrecord;"));
		assertContains(";0000002;2024-QRZCAOO-0000002;partenza;", csv.body);
		assertContains(";0000003;2024-QRZCAOO-0000003;interno;", csv.body);
	}

	@Test
	public void theRightsOfTheUserLimitTheExports() throws Exception {
		String sel = search("[doc_tipo]=interno OR [doc_tipo]=partenza");
		// Verdi Luca (login segreteria) has no export right (RIS29) and sees the documents of his office only
		String verdi = "&matricola=PI000003&transformJava=ajax&selid=" + sel;
		// This export runs under the segreteria login as PI000003. Without the export right, the
		// finished job lists no exportfile.
		Reply r = request("application/generic/engine/generic", "verbo=exportdocs_response" + verdi + "&rangeDocs=" + encode("0|" + sel + "|0|0|selection|false"), "segreteria", "segreteria", null, null);
		String done = poll(r.body, "&transformJava=ajax", "<stopDate>").body;
		assertFalse(done, done.contains("<exportfile"));
		r = request("application/generic/engine/generic", "verbo=exportdocs_response&xverb=exportCSV" + verdi, "segreteria", "segreteria", null, null);
		done = poll(r.body, "&transformJava=ajax", "<stopDate>").body;
		// The CSV job does run, but only over the documents this person can see: 0000003 is there
		// and 0000002 is not. The file is downloaded as the seed user.
		String csv = request("application/generic/engine/generic", "verbo=attach&id=" + encode(attr(done, "pathFile")), USER, PASSWORD, null, null).body;
		assertContains(";0000003;2024-QRZCAOO-0000003;interno;", csv);
		assertFalse(csv, csv.contains(";0000002;"));
	}

	@Test
	public void aZipWithoutDocumentsEndsTheImportWithAnError() throws Exception {
		// The zip holds only an attachments entry and no documents, so every import of it must end
		// in the errormsg reply.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("attachments.simultar.gz"));
			out.write(new byte[] { 1 });
		}
		// more failed jobs than the broker's connections (maxConn): each gives its connection back
		for (int i = 0; i < 9; i++) {
			String error = poll(upload("verbo", "importdocs_response", "transformJava", "ajax", "importFile", new FilePart("vuoto.zip", zip.toByteArray())), "&transformJava=ajax", "<errore").body;
			assertContains("verbo=\"errormsg\"", error);
			assertContains("<errtype>Nessun documento da importare</errtype>", error);
		}
		// The 5-second bound on this search checks that the failed imports above left a broker
		// connection free.
		long start = System.currentTimeMillis();
		search("[doc_tipo]=arrivo");
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void theExportLeavesOutOrKeepsTheChosenFields() throws Exception {
		String sel = search("[doc_tipo]=partenza");
		// the lists end with '|'
		String excluded = exported(sel, 2, "&exclusionFields=" + encode("rif_esterni|storia|"));
		assertContains("<oggetto>Risposta alla richiesta di accesso agli atti</oggetto>", excluded);
		assertFalse(excluded, excluded.contains("<rif_esterni") || excluded.contains("<storia"));
		String included = exported(sel, 1, "&inclusionFields=" + encode("doc|nrecord|oggetto|"));
		// Inclusion type 1 keeps only the listed nodes. Whitespace between tags is removed so the
		// whole export can be compared as one string.
		assertContains("<xw_export><doc nrecord=\"0000002\"><oggetto>Risposta alla richiesta di accesso agli atti</oggetto></doc></xw_export>", included.replaceAll(">\\s+<", "><"));
	}

	@Test
	public void theXmlExportOfASearchIsSavedInTheExportFolder() throws Exception {
		// Only the file name is sent. The reply must report this path in java.io.tmpdir, so the
		// export folder here is the temp dir. nanoTime keeps the name from clashing with other
		// runs.
		File saved = new File(System.getProperty("java.io.tmpdir"), "ricerca-" + System.nanoTime() + ".xml");
		try {
			String body = get("verbo=queryplain&xverb=export_xml&outFile=" + saved.getName() + "&query=" + encode("[doc_tipo]=partenza"));
			assertContains(saved.getCanonicalPath(), body);
			assertContains("<oggetto>Risposta alla richiesta di accesso agli atti</oggetto>", Files.readString(saved.toPath(), StandardCharsets.ISO_8859_1));
			// A subfolder that does not exist makes the output file impossible to create, so the
			// reply carries the opening error.
			assertContains("Errore nell'apertura/creazione del file di output", get("verbo=queryplain&xverb=export_xml&outFile=assente/" + saved.getName() + "&query=" + encode("[doc_tipo]=partenza")));
		} finally {
			saved.delete();
		}
	}

	/** The XML of the export of type (1 inclusion, 2 exclusion) of a selection, with the field list. */
	String exported(String sel, int type, String fields) throws Exception {
		// type goes first in rangeDocs, with the same layout as the selection exports above, and
		// attachments false. The XML entry is chosen by pathFile.
		String done = poll(get("verbo=exportdocs_response&transformJava=ajax&selid=" + sel + fields + "&rangeDocs=" + encode(type + "|" + sel + "|0|0|selection|false")), "&transformJava=ajax", "<stopDate>").body;
		return new String(unzip(getfile(done)).get(attr(done, "pathFile")), StandardCharsets.UTF_8);
	}
}
