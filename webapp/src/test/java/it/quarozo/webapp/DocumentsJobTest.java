package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import it.quarozo.broker.Broker;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.QueryResult;

/**
 * Base of the job tests that make their documents in the stand-in (through the broker, as the
 * server account) and follow background jobs through the loadingbar to their end.
 */
public abstract class DocumentsJobTest extends JobTest {
	static final String XW = "xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\"";
	static final String DB = "xdocwaydoc";
	static final Broker broker = new Broker();

	static void assertContains(String expected, String body) {
		assertTrue("missing " + expected + " in:\n" + body, body.contains(expected));
	}

	/** A connection of the broker of the test to the stand-in, on archive db. */
	static int connect(String db) throws Exception {
		int c = broker.acquireConnection("127.0.0.1", server.xwayPort, db, "quarozo", "quarozo", -1);
		broker.Connect(c, "127.0.0.1", server.xwayPort, db, -1, "quarozo", "quarozo", USER, "127.0.0.1");
		return c;
	}

	/** Saves a new document of the seed user's office in db, with the attachment fileName if not null; returns its physdoc. */
	static int saveDoc(String db, String oggetto, String fileName, byte[] content) throws Exception {
		int c = connect(db);
		try {
			String files = fileName == null ? "" : "<files><xw:file name=\"" + broker.addAttach(c, db, content, fileName) + "\" title=\"" + fileName + "\"/></files>";
			String xml = "<doc " + XW + " nrecord=\".\" tipo=\"varie\" anno=\"2026\" cod_amm_aoo=\"QRZAOO\" annullato=\"no\" bozza=\"no\"><oggetto>" + oggetto + "</oggetto>" + files
					+ "<rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" nome_persona=\"Rossi Mario\" cod_uff=\"SI000001\" nome_uff=\"Ufficio Protocollo\"/></rif_interni></doc>";
			return Integer.parseInt(XMLCommand.getDval(broker.XMLCommand(c, db, new XMLCommand(3, 8196, 0, xml, "doc", "").toString()), "ndoc"));
		} finally {
			broker.releaseConnection(c);
		}
	}

	/** nrecord -> XML of the documents of db the query finds, read back from the stand-in. */
	static Map<String, String> docs(String db, String query) throws Exception {
		Map<String, String> docs = new HashMap<>();
		int c = connect(db);
		try {
			QueryResult qr = broker.find(c, db, query, "", 0, 0, 0);
			for (int i = 0; i < qr.elements; i++) {
				String xml = broker.getDoc(c, db, qr, i, 0).XML();
				docs.put(attribute(xml, "nrecord"), xml);
			}
		} finally {
			broker.releaseConnection(c);
		}
		return docs;
	}

	static String attribute(String body, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	/** The selection of a title list of the seed user's search. */
	String search(String query) throws Exception {
		return attribute(get("verbo=queryplain&transformJava=ajax&query=" + encode(query)), "selid");
	}

	/**
	 * The loadingbar of the job (the observer id of its reply) polled, with the extra parameters,
	 * until its reply holds expected.
	 */
	Reply poll(String jobReply, String params, String expected) throws Exception {
		String id = attribute(jobReply, "observerId");
		assertTrue(jobReply, id != null && !id.equals("-1"));
		Reply r = null;
		for (int i = 0; i < 100; i++) {
			r = request("application/generic/engine/generic", "verbo=loadingbar&observerId=" + id + params, USER, PASSWORD, null, null);
			if (r.body.contains(expected))
				return r;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + expected + " in:\n" + r.body);
	}

	/** The body of POST multipart/form-data of the form fields (name, value, ...) and one file, as the seed user; fails unless 200. */
	String upload(String fileField, String fileName, byte[] content, String... fields) throws Exception {
		String boundary = "----quarozo" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest rq = HttpRequest.newBuilder(URI.create(server.url() + "application/generic/engine/generic"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(rq, HttpResponse.BodyHandlers.ofByteArray());
		String r = new String(response.body(), StandardCharsets.ISO_8859_1);
		assertEquals(r, 200, response.statusCode());
		return r;
	}

	/** The text of the pages of a PDF. */
	static String pdfText(String pdf) throws Exception {
		assertTrue(pdf, pdf.startsWith("%PDF"));
		PdfReader reader = new PdfReader(pdf.getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
		return text.toString();
	}
}
