package it.quarozo.webapp;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Base of the job tests that make their documents in the stand-in (through the broker, Xway) and
 * follow background jobs through the loadingbar (poll) to their end.
 */
public abstract class DocumentsJobTest extends JobTest {
	static final String XW = "xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\"";
	static final String DB = "xdocwaydoc";

	/** Saves a new document of the seed user's office in db, with the attachment fileName if not null; returns its physdoc. */
	static int saveDoc(String db, String oggetto, String fileName, byte[] content) throws Exception {
		// The attachment is stored first so that the name Xway.attach returns goes into xw:file. A
		// null fileName leaves out the files element, and content is then not read.
		String files = fileName == null ? "" : "<files><xw:file name=\"" + Xway.attach(db, fileName, content) + "\" title=\"" + fileName + "\"/></files>";
		return Xway.save(db, "<doc " + XW + " nrecord=\".\" tipo=\"varie\" anno=\"2026\" cod_amm_aoo=\"QRZCAOO\" annullato=\"no\" bozza=\"no\"><oggetto>" + oggetto + "</oggetto>" + files
				+ "<rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" nome_persona=\"Rossi Mario\" cod_uff=\"SI000001\" nome_uff=\"Ufficio Protocollo\"/></rif_interni></doc>");
	}

	/** nrecord -> XML of the documents of db the query finds, read back from the stand-in. */
	static Map<String, String> docs(String db, String query) throws Exception {
		Map<String, String> docs = new HashMap<>();
		for (int d : Xway.find(db, query)) {
			String xml = Xway.doc(db, d);
			// Keyed by nrecord, so two documents with the same nrecord keep only the last one
			// read. The maps of two archives can be compared with equals.
			docs.put(attr(xml, "nrecord"), xml);
		}
		return docs;
	}

	/** The selection of a title list of the seed user's search. */
	String search(String query) throws Exception {
		return attr(get("verbo=queryplain&transformJava=ajax&query=" + encode(query)), "selid");
	}

	/** The text of the pages of a PDF. */
	static String pdfText(String pdf) throws Exception {
		assertTrue(pdf, pdf.startsWith("%PDF"));
		// ISO-8859-1 turns each char below 256 into the byte of the same value, so the reply text
		// becomes the PDF bytes again.
		PdfReader reader = new PdfReader(pdf.getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder text = new StringBuilder();
		// PdfReader counts pages from 1, so the loop runs up to and including getNumberOfPages.
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
		return text.toString();
	}
}
