package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Prints: printselection_response (pdf through FOP and the -fo.xsl view, html),
 * genericprinthandler print_doc / print_sel with the fop and the jasper profiles, the print profile
 * of the properties through queryplain, and the pdf and csv views of a title list. Each print
 * is checked on the text of the documents the test saved.
 */
public class PrintJobTest extends DocumentsJobTest {
	/**
	 * The template path and the profile type for the jasper prints.
	 */
	static final String JASPER = "&printTemplate=jasper/stampa_documenti.jrxml&profileType=jasper";

	/** the physdoc of the document beta */
	static int beta;

	@BeforeClass
	public static void saveDocs() throws Exception {
		saveDoc(DB, "Stampa di prova alfa", null, null);
		// The physdoc of beta, used as the pos of print_doc.
		beta = saveDoc(DB, "Stampa di prova beta", null, null);
	}

	/** The selection of the two documents of the test. */
	String sel() throws Exception {
		// Both saved objects contain "stampa".
		return search("[doc_oggetto]=stampa");
	}

	/** The final rendering of a print run in background (the loadingbar's reply to the job's reply). */
	String printed(String jobReply, String params, String expected) throws Exception {
		// Polls with params until the body contains expected.
		return poll(jobReply, params, expected).body;
	}

	@Test
	public void printASelectionAsPdfAndAsHtml() throws Exception {
		String sel = sel();
		// "%PDF" starts every PDF, so it marks the finished print.
		String pdf = pdfText(printed(get("verbo=printselection_response&transformJava=ajax&outType=pdf&selid=" + sel), "", "%PDF"));
		assertTrue(pdf, pdf.startsWith("print_selection - xdocwaydoc"));
		assertTrue(pdf, pdf.contains("oggetto: Stampa di prova alfa") && pdf.contains("oggetto: Stampa di prova beta"));
		String html = printed(get("verbo=printselection_response&transformJava=ajax&outType=html&selid=" + sel), "", "Stampa di prova alfa");
		assertContains("<h1>print_selection - xdocwaydoc</h1>", html);
		assertContains("Stampa di prova beta", html);
	}

	@Test
	public void printTheDocumentAndTheSelectionWithTheFopProfile() throws Exception {
		String sel = sel(), fop = "&printTemplate=default-fo.xsl&profileType=fop&selid=" + sel;
		// print_doc: the physical document pos + 1 (the document shown)
		Reply r = request("application/generic/engine/generic", "verbo=genericprinthandler&xverb=print_doc&pos=" + (beta - 1) + fop, USER, PASSWORD, null, null);
		assertEquals("application/pdf", r.contentType);
		String doc = pdfText(r.body);
		assertTrue(doc, doc.startsWith("showdoc - xdocwaydoc") && doc.contains("oggetto: Stampa di prova beta"));
		assertFalse(doc, doc.contains("alfa"));
		// print_sel runs in background; its reply is polled until the PDF is ready.
		String all = pdfText(printed(get("verbo=genericprinthandler&transformJava=ajax&xverb=print_sel" + fop), "", "%PDF"));
		assertTrue(all, all.contains("oggetto: Stampa di prova alfa") && all.contains("oggetto: Stampa di prova beta"));
	}

	@Test
	public void printTheDocumentAndTheSelectionWithTheJasperProfile() throws Exception {
		String sel = sel();
		// print_doc: the document at selPos of the eXtraWay source, or the physical document pos + 1 of the XML source
		Reply r = request("application/generic/engine/generic", "verbo=genericprinthandler&xverb=print_doc&dataSource=JRXW&selPos=0&selid=" + sel + JASPER, USER, PASSWORD, null, null);
		assertEquals("application/pdf", r.contentType);
		String one = pdfText(r.body);
		assertTrue(one, one.startsWith("Stampa documenti") && one.contains("Stampa di prova"));
		assertFalse(one, one.contains("Stampa di prova alfa") && one.contains("Stampa di prova beta"));
		String xml = pdfText(request("application/generic/engine/generic", "verbo=genericprinthandler&xverb=print_doc&dataSource=/*&pos=" + (beta - 1) + JASPER, USER, PASSWORD, null, null).body);
		assertTrue(xml, xml.contains("Stampa di prova beta") && !xml.contains("alfa"));

		// print_sel in background: the eXtraWay source, with a report parameter, and the XML source
		String all = pdfText(printed(get("verbo=genericprinthandler&transformJava=ajax&xverb=print_sel&dataSource=JRXW&selid=" + sel + JASPER + "&jReportParams=" + encode("titolo=Elenco di prova")), "", "%PDF"));
		assertTrue(all, all.startsWith("Elenco di prova") && all.contains("Stampa di prova alfa") && all.contains("Stampa di prova beta"));
		// The XML source needs the selid again in the poll.
		all = pdfText(printed(get("verbo=genericprinthandler&transformJava=ajax&xverb=print_sel&dataSource=" + encode("/print_selection/*") + "&selid=" + sel + JASPER), "&selid=" + sel, "%PDF"));
		assertTrue(all, all.startsWith("Stampa documenti") && all.contains("Stampa di prova alfa") && all.contains("Stampa di prova beta"));
	}

	@Test
	public void thePrintProfileOfTheArchiveGoesThroughQueryplain() throws Exception {
		String titles = get("verbo=showtitles&transformJava=ajax&selid=" + sel());
		assertContains("showPrintButton", titles);
		// The profile is template%type%format%source, with "%" as the separator.
		String profile = "jasper/stampa_documenti.jrxml%jasper%pdf%JRXW";
		String all = pdfText(printed(get("verbo=queryplain&xverb=genericPrint&transformJava=ajax&jReportInfo=" + encode(profile) + "&query=" + encode("[doc_oggetto]=stampa")), "", "%PDF"));
		assertTrue(all, all.contains("Stampa di prova alfa") && all.contains("Stampa di prova beta"));
	}

	@Test
	public void theJasperSourceLeavesOutTheDocumentsTheUserMayNotSee() throws Exception {
		// Verdi Luca (login segreteria) prints the seed user's selection: only his office's document
		String sel = search("[doc_tipo]=interno OR [doc_tipo]=partenza");
		// Under the shared login segreteria, matricola selects Verdi Luca, whose rights filter the
		// selection.
		Reply r = request("application/generic/engine/generic", "verbo=genericprinthandler&transformJava=ajax&xverb=print_sel&dataSource=JRXW&matricola=PI000003&selid=" + sel + JASPER, "segreteria", "segreteria", null, null);
		String all = pdfText(printed(r.body, "", "%PDF"));
		assertTrue(all, all.contains("Variazione di bilancio del primo trimestre"));
		assertFalse(all, all.contains("Risposta alla richiesta di accesso agli atti"));
	}

	@Test
	public void theHandlerRefusesWhatItCannotPrint() throws Exception {
		String sel = "&transformJava=ajax&selid=" + sel();
		// In turn: no template, an unknown profile type, an unsupported verb and no selection.
		assertContains("<errtype>Informazioni insufficienti per proseguire!</errtype>", get("verbo=genericprinthandler&xverb=print_sel&profileType=jasper" + sel));
		assertContains("<errtype>Tipo di profilo</errtype>", get("verbo=genericprinthandler&xverb=print_sel&printTemplate=x&profileType=word" + sel));
		assertContains("<errtype>Operazione non supportata</errtype>", get("verbo=genericprinthandler&xverb=print_all" + JASPER + sel));
		assertContains("<errtype>Impossibile determinare la selezione di documenti che si vuole stampare.</errtype>", get("verbo=genericprinthandler&xverb=print_sel&transformJava=ajax" + JASPER));
	}

	@Test
	public void pdfAndCsvViewsOfATitleList() throws Exception {
		String titles = "verbo=showtitles&selid=" + sel();
		Reply r = request("application/generic/engine/generic", titles + "&outContent=pdf", USER, PASSWORD, null, null);
		assertEquals("application/pdf", r.contentType);
		String pdf = pdfText(r.body);
		assertTrue(pdf, pdf.contains("Stampa di prova alfa") && pdf.contains("Stampa di prova beta"));
		r = request("application/generic/engine/generic", titles + "&outContent=csv&_cd=" + encode("&fieldList=@indice,@testo&"), USER, PASSWORD, null, null);
		assertTrue(r.contentType, r.contentType.startsWith("text/csv"));
		// The csv quotes every value, separates them with ";" and starts with a header row of the
		// field names.
		assertTrue(r.body, r.body.startsWith("\"@indice\";\"@testo\"\n\"1\";"));
		assertContains("Stampa di prova alfa", r.body);
		// a field of the xw namespace, on a document shown with its file
		int d = saveDoc(DB, "Documento con allegato", "nota.txt", new byte[1]);
		// pos d - 1 shows the document just saved.
		r = request("application/generic/engine/generic", "verbo=showdoc&pos=" + (d - 1) + "&outContent=csv&_cd=" + encode("&fieldList=files/xw:file/@title&"), USER, PASSWORD, null, null);
		assertTrue(r.body, r.body.startsWith("\"files/xw:file/@title\"\n\"nota.txt\"\n"));
	}
}
