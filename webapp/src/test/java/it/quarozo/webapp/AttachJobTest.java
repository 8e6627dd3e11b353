package it.quarozo.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fcs.FcsServer;

/**
 * Attachments: download and upload (attach), check-out, check-in and versions
 * (attach_response), the attachments of a selection (get_docs_attach) and the signers of a signed
 * file (signaturechecker). The documents are made by docedit with the files of the tests; the
 * comparison of versions goes through the stand-in conversion server (FCS), which FCSBridge finds
 * on localhost:4870.
 */
public class AttachJobTest extends JobTest {
	private static FcsServer fcs;

	@BeforeClass
	public static void startFcs() throws Exception {
		try {
			fcs = new FcsServer();
			fcs.start("localhost", FcsServer.DEFAULT_PORT);
		} catch (BindException e) {
			fcs = null; // a stand-in FCS of another run already listens there
		}
	}

	/** a personal view on register DEL (personalView.N: xpath,value,template,icon,table,descr,ins,vis) */
	@BeforeClass
	public static void startServers() throws Exception {
		start("personalView.1", "/doc/repertorio/@cod,DEL,,,V,,false,true");
	}

	@AfterClass
	public static void stopFcs() throws Exception {
		if (fcs != null)
			fcs.stop();
	}

	/** A new document of xdocwaydoc (docedit save) with the given files; its physdoc. */
	private int newDoc(String oggetto, FilePart... files) throws Exception {
		Object[] fields = new Object[10 + 4 * files.length];
		Object[] head = { "verbo", "docedit", "xverb", "save", "physDoc", "0", "transformJava", "ajax", ".oggetto", oggetto };
		System.arraycopy(head, 0, fields, 0, head.length);
		for (int i = 0; i < files.length; i++) {
			Object[] f = { "*files.addATTACH[" + i + "].@name", files[i], "*files.addATTACH[" + i + "].@title", files[i].fileName };
			System.arraycopy(f, 0, fields, head.length + 4 * i, 4);
		}
		return Integer.parseInt(attr(upload(fields), "physDoc"));
	}

	/** The document as showdoc shows it (file ids encrypted). */
	private String showdoc(int physDoc) throws Exception {
		return get("verbo=showdoc&transformJava=ajax&pos=" + (physDoc - 1));
	}

	/** The encrypted id of the (last) file with that title in a document shown by showdoc. */
	static String fileId(String title, String doc) {
		Matcher m = Pattern.compile("<xw:file [^>]*name=\"([^\"]+)\" title=\"" + Pattern.quote(title) + "\"").matcher(doc);
		String id = null;
		while (m.find())
			id = m.group(1);
		assertTrue("no file " + title + " in:\n" + doc, id != null);
		return id;
	}

	private String attachResponse(int physDoc, String xverb, String fileId) throws Exception {
		return get("verbo=attach_response&transformJava=ajax&physDoc=" + physDoc + "&xverb=" + encode(xverb) + "&attach=" + encode(fileId));
	}

	private static FilePart text(String name, String... lines) {
		return new FilePart(name, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A PNG made by ImageMagick. */
	private static byte[] png() throws Exception {
		Process p = new ProcessBuilder("/usr/bin/convert", "-size", "80x60", "gradient:white-green", "png:-").start();
		byte[] b = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return b;
	}

	@Test
	public void attachDownloadsTheUploadedBytes() throws Exception {
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		int doc = newDoc("Documento con dati binari", new FilePart("dati.bin", data));
		Reply r = request("application/generic/engine/generic", "verbo=attach&name=dati&id=" + encode(fileId("dati.bin", showdoc(doc))), USER, PASSWORD, null, null);
		assertEquals(r.body, 200, r.status);
		assertEquals("application/octet-stream", r.contentType);
		assertArrayEquals(data, r.body.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aConfigurationFileIsValidatedByItsDtd() throws Exception {
		// property repLocation: the registers file that the application reads (of the test's work folder)
		// the file as downloaded goes back unchanged (valid by WEB-INF/classes/repertori.dtd)
		String shipped = request("application/generic/engine/generic", "verbo=attach&propertyEntry=repLocation&id=x", USER, PASSWORD, null, null).body;
		assertContains("verbo=\"query\"", postForm("verbo", "attach", "xverb", "upload", "propertyEntry", "repLocation", "transformJava", "ajax", "repLocation", new FilePart("repertori.xml", shipped.getBytes(StandardCharsets.ISO_8859_1))).body);
		String good = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE repertori SYSTEM \"repertori.dtd\">\n"
				+ "<repertori><repertorio codice=\"DEL\"><descrizione>Determine</descrizione><tabella tipo=\"V\">Determine</tabella></repertorio></repertori>\n";
		Reply r = postForm("verbo", "attach", "xverb", "upload", "propertyEntry", "repLocation", "transformJava", "ajax", "repLocation", new FilePart("repertori.xml", good.getBytes(StandardCharsets.ISO_8859_1)));
		assertContains("verbo=\"query\"", r.body);
		r = request("application/generic/engine/generic", "verbo=attach&propertyEntry=repLocation&id=x", USER, PASSWORD, null, null);
		assertEquals(good, r.body);
		// the personal view of register DEL takes its description from there
		assertContains("<personalView codice=\"DEL\"><descrizione>Determine</descrizione>", get("verbo=query&transformJava=ajax&dbTable=@personalView"));

		// not valid: refused with the parser's message, the file keeps its content
		String bad = good.replace("tipo=\"V\"", "tipo=\"X\"");
		r = postForm("verbo", "attach", "xverb", "upload", "propertyEntry", "repLocation", "transformJava", "ajax", "repLocation", new FilePart("repertori.xml", bad.getBytes(StandardCharsets.ISO_8859_1)));
		assertContains("<errtype>riga 3, colonna 91: Attribute \"tipo\" with value \"X\" must have a value from the list \"A P I V \".</errtype>", r.body);
		assertEquals(good, request("application/generic/engine/generic", "verbo=attach&propertyEntry=repLocation&id=x", USER, PASSWORD, null, null).body);

		r = postForm("verbo", "attach", "xverb", "upload", "propertyEntry", "nonDefinita", "id", "x", "transformJava", "ajax");
		assertContains("La property 'nonDefinita' non è stata definita o è vuota.", r.body);
	}

	@Test
	public void versionsAreCheckedOutCheckedInAndCompared() throws Exception {
		int doc = newDoc("Relazione in due versioni", text("relazione.txt", "Premessa", "Conclusioni"));
		String first = fileId("relazione.txt", showdoc(doc));

		String body = attachResponse(doc, "chkout", first);
		assertContains("toDo=\"@openChkinPage\"", body);
		assertContains("<chkout cod_operatore=\"PI000001\"", body);

		body = attachResponse(doc, "chkin@load", first);
		assertContains("verbo=\"documento_response\"", body);
		assertContains("xverb=\"@openChkinPage\"", body);
		assertContains("loadAttach=\"true\"", body);
		assertContains("attach=\"" + first + "\"", body);

		Reply r = postForm("verbo", "attach_response", "xverb", "commitChkin", "physDoc", "" + doc, "attach", first, "transformJava", "ajax", "name", "relazione-2.txt",
				"fileId", text("relazione-2.txt", "Premessa", "Istruttoria", "Conclusioni"));
		assertEquals(r.body, 200, r.status);
		String shown = showdoc(doc);
		// the new version inside the first one, no longer checked out
		assertTrue(shown, Pattern.compile("title=\"relazione.txt\"[^>]*><chkin [^>]*/><chkout [^>]*/><xw:file [^>]*title=\"relazione-2.txt\"").matcher(shown).find());
		String last = fileId("relazione-2.txt", shown);
		// get_docs_attach lists the last version among the files too
		assertContains("title=\"relazione-2.txt\"/></document>", get("verbo=get_docs_attach&transformJava=ajax&attachType=files&query=" + encode("[doc_oggetto]=relazione")));

		body = attachResponse(doc, "fileVersions", last);
		assertContains("xverb=\"@fileversions\"", body);
		assertContains("title=\"relazione.txt\"", body);
		assertContains("<msg handType=\"CLOSE\"><title>Verifica impronta</title><message>I file associati al documento corrispondono all'impronta",
				attachResponse(doc, "checkImpronta", ""));

		r = request("application/generic/engine/generic", "verbo=attach&id=" + encode(last) + "&xverb=" + encode("showDiffFirst&LastVer#" + doc + "#od"), USER, PASSWORD, null, null);
		assertEquals(r.body, 200, r.status);
		assertEquals("application/vnd.oasis.opendocument.text", r.contentType);
		assertContains("<text:p><text:s/><text:s/>Premessa</text:p><text:p>+<text:s/>Istruttoria</text:p><text:p><text:s/><text:s/>Conclusioni</text:p>",
				new String(ExportImportJobTest.unzip(r.body.getBytes(StandardCharsets.ISO_8859_1)).get("content.xml"), StandardCharsets.UTF_8));
		// no PDF from the stand-in FCS
		assertContains("E' stato ricevuto un errore dal servizio FCS", get("verbo=attach&id=" + encode(last) + "&xverb=" + encode("showDiffFirst&LastVer#" + doc + "#pdf")));
	}

	@Test
	public void checkOutIsAbandonedAndFilesAndImagesAreRemoved() throws Exception {
		int doc = newDoc("Documento con due allegati", text("uno.txt", "uno"), text("due.txt", "due"));
		String uno = fileId("uno.txt", showdoc(doc));
		attachResponse(doc, "chkout", uno);
		attachResponse(doc, "abandonChkout", uno);
		assertFalse(showdoc(doc).contains("<chkout"));

		attachResponse(doc, "removeFile", uno);
		String shown = showdoc(doc);
		assertFalse(shown, shown.contains("uno.txt"));
		assertContains("title=\"due.txt\"", shown);
		assertContains("corrispondono all'impronta", attachResponse(doc, "checkImpronta", ""));

		Reply r = postForm("verbo", "docedit", "xverb", "save", "physDoc", "0", "transformJava", "ajax", ".oggetto", "Documento con immagine",
				"*x_files.immagini.xw:file.@name", new FilePart("pianta.png", png()), "*x_files.immagini.xw:file.@title", "pianta.png",
				"*x_files.immagini.thumb.xw:file.@name", "thumb", "thumbMaxDim", "50", "sizeMaxImg", "", "sizeMaxFile", "");
		int img = Integer.parseInt(attr(r.body, "physDoc"));
		attachResponse(img, "removeImmagine", fileId("pianta.png", showdoc(img)));
		assertFalse(showdoc(img).contains("pianta.png"));

		// an id that does not decrypt
		assertContains("Errore nella decodifica dell'id del file.", attachResponse(doc, "abandonChkout", "xyz.txt"));
	}

	@Test
	public void aFileIsHiddenFromTheWholeNamesOfItsListOnly() throws Exception {
		int doc = newDoc("Documento con allegati riservati", text("mariolina.txt", "a"), text("mario.txt", "b"));
		Xway.save("xdocwaydoc", doc, Xway.doc(doc).replace("title=\"mariolina.txt\"", "title=\"mariolina.txt\" acl.black_users_list=\"Rossi Mariolina\"")
				.replace("title=\"mario.txt\"", "title=\"mario.txt\" acl.black_users_list=\"Bianchi Anna,Rossi Mario\""));
		String shown = showdoc(doc);
		assertContains("title=\"mariolina.txt\"", shown);
		assertFalse(shown, shown.contains("mario.txt"));
	}

	@Test
	public void aFileCheckedOutTwiceLeavesTheDocumentUnlocked() throws Exception {
		int doc = newDoc("Documento prenotato due volte", text("prenotato.txt", "prenotato"));
		String id = fileId("prenotato.txt", showdoc(doc));
		attachResponse(doc, "chkout", id);
		assertContains("Il file è già in uso", attachResponse(doc, "chkout", id));
		// another user can save it
		Xway.save("xdocwaydoc", doc, Xway.doc(doc));
	}

	@Test
	public void aChangedFileDoesNotMatchTheFingerprintAndIsNotCheckedOut() throws Exception {
		int doc = newDoc("Documento alterato", text("alterato.txt", "originale"));
		String id = fileId("alterato.txt", showdoc(doc));
		// the file's content changed on the server, behind the application
		String xml = Xway.first("xdocwaydoc", "[doc_oggetto]=alterato");
		Matcher m = Pattern.compile("name=\"(\\d+\\.txt)\"").matcher(xml);
		assertTrue(xml, m.find());
		byte[] changed = "alterato\n".getBytes(StandardCharsets.ISO_8859_1);
		int c = Xway.connect("xdocwaydoc");
		try {
			Xway.broker.changeAttach(c, "xdocwaydoc", changed, 0, changed.length, "alterato.txt", m.group(1));
		} finally {
			Xway.broker.releaseConnection(c);
		}
		String body = attachResponse(doc, "checkImpronta", "");
		assertContains("I file associati al documento NON corrispondono all'impronta", body);
		assertContains("<type>ERROR</type>", body);

		body = attachResponse(doc, "chkout", id);
		assertContains("warnings=\"I file associati al documento non corrispondono all'impronta.\nImpossibile prenotare il file.\"", body);
		assertFalse(showdoc(doc).contains("<chkout"));
	}

	@Test
	public void theContentOfAnOpenDocumentFileIsShownAsXml() throws Exception {
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII));
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text><text:p>Verbale di gara</text:p></office:text></office:body>"
					+ "</office:document-content>").getBytes(StandardCharsets.UTF_8));
		}
		int doc = newDoc("Verbale in formato OpenDocument", new FilePart("verbale.odt", odt.toByteArray()));
		Reply r = request("application/generic/engine/generic", "verbo=attach&toDo=getXmlConversionResult&id=" + encode(fileId("verbale.odt", showdoc(doc))), USER, PASSWORD, null, null);
		assertEquals("text/xml", r.contentType);
		assertContains("<?xml-stylesheet type=\"text/xsl\" href=\"../../../formatter/factory/utils/showXmlTree.xsl\"?>", r.body);
		assertContains("<?page-title value=\"content.xml\"?>", r.body);
		assertContains("<text:p>Verbale di gara</text:p>", r.body);
		// the browser's view of it, where the stylesheet's address leads from the request's
		String xsl = request(URI.create("application/generic/engine/generic").resolve("../../../formatter/factory/utils/showXmlTree.xsl").toString(), null, USER, PASSWORD, null, null).body;
		StringWriter html = new StringWriter();
		TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl))).transform(new StreamSource(new StringReader(r.body)), new StreamResult(html));
		assertContains("<title>content.xml</title>", html.toString());
		assertContains("<span class=\"name\">text:p</span> Verbale di gara</div>", html.toString());
	}

	@Test
	public void getDocsAttachListsTheAttachmentsOfASearch() throws Exception {
		int doc = newDoc("Pratica allegati elenco", text("elenco.txt", "elenco"));
		String body = get("verbo=get_docs_attach&transformJava=ajax&query=" + encode("[doc_oggetto]=elenco"));
		assertContains("<attachments num_docs=\"1\"><document physdoc=\"" + doc + "\" nrecord=\"?\"><attachment name=\"", body);
		assertContains("title=\"elenco.txt\"/></document></attachments>", body);
	}

	@Test
	public void getDocsAttachTellsFilesFromImages() throws Exception {
		postForm("verbo", "docedit", "xverb", "save", "physDoc", "0", "transformJava", "ajax", ".oggetto", "Pratica mista tipi",
				"*files.addATTACH[0].@name", text("testo.txt", "testo"), "*files.addATTACH[0].@title", "testo.txt",
				"*x_files.immagini.xw:file.@name", new FilePart("foto.png", png()), "*x_files.immagini.xw:file.@title", "foto.png",
				"*x_files.immagini.thumb.xw:file.@name", "thumb", "thumbMaxDim", "50", "sizeMaxImg", "", "sizeMaxFile", "");
		String query = "&query=" + encode("[doc_oggetto]=mista");
		String body = get("verbo=get_docs_attach&transformJava=ajax&attachType=files" + query);
		assertContains("title=\"testo.txt\"", body);
		assertFalse(body, body.contains("foto"));
		// the images without their thumbnails
		body = get("verbo=get_docs_attach&transformJava=ajax&attachType=immagini" + query);
		assertContains("title=\"foto.png\"/></document>", body);
		assertFalse(body, body.contains("testo.txt"));
		assertContains("<errtype>Errore nel recupero degli allegati della selezione", get("verbo=get_docs_attach&transformJava=ajax&attachType=video" + query));
	}

	@Test
	public void signatureCheckerListsTheSignersOfASignedFile() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair keys = g.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Comune di Quarozo,C=IT");
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4242), new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L * 365), name, keys.getPublic()).build(signer);
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		cms.addCertificate(cert);
		byte[] p7m = cms.generate(new CMSProcessableByteArray("Determina firmata".getBytes(StandardCharsets.ISO_8859_1)), true).getEncoded();
		// the same with the signed text changed
		String s = new String(p7m, StandardCharsets.ISO_8859_1);
		byte[] altered = s.replace("Determina firmata", "Determina falsata").getBytes(StandardCharsets.ISO_8859_1);

		int doc = newDoc("Determina firmata digitalmente", new FilePart("determina.txt.p7m", p7m), new FilePart("falsa.txt.p7m", altered));
		String shown = showdoc(doc);
		Reply r = request("application/generic/engine/generic", "verbo=signaturechecker&db=xdocwaydoc&id=" + encode(fileId("determina.txt.p7m", shown)), USER, PASSWORD, null, null);
		assertEquals(r.body, 200, r.status);
		assertEquals("text/plain", r.contentType);
		assertTrue(r.body, r.body.startsWith("<SignatureChecker>Trusted: false\nVerified: true\nVersion: 3\nSerial Number: 4242\nSignature Algorithm: SHA256withRSA\n"));
		assertContains("Subject: C=IT,  O=Comune di Quarozo,  CN=Mario Rossi\n", r.body);

		r = request("application/generic/engine/generic", "verbo=signaturechecker&db=xdocwaydoc&id=" + encode(fileId("falsa.txt.p7m", shown)), USER, PASSWORD, null, null);
		assertContains("Verified: false\n", r.body);
	}
}
