/*
 * Checks the e-mail notices that docedit, postit_response, fascicoli_response and attach_response
 * send to the people in a document's rif_interni, by reading the messages received by the
 * GreenMail server started with the test server. Documents are written straight to xdocwaydoc with
 * Xway.save, always with PI000001 as RPA; the seed user acts as that person and is the sender. CC
 * or ITF refs are added per test. Mailboxes are purged before each test, so received() can demand
 * exactly one message. A failed delivery must show up as a warning in the reply.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * E-mail notices: docedit, postit_response, fascicoli_response and attach_response
 * check-in notify the people of the document's rif_interni at the addresses of the acl archive,
 * through GreenMail; the documents are put in the stand-in through the broker.
 */
public class MailJobTest extends JobTest {
	/**
	 * The RPA ref for every document and fascicolo here; the same person acts as the logged-in
	 * seed user, so that person is the author.
	 */
	static final String RIF_RPA = "<rif diritto=\"RPA\" cod_persona=\"PI000001\" nome_persona=\"Rossi Mario\" cod_uff=\"SI000001\" nome_uff=\"Ufficio Protocollo\"/>";

	@BeforeClass
	public static void startServers() throws Exception {
		start("incaricatoTenutaFascicolo", "si");
	}

	@Before
	public void purge() throws Exception {
		server.mail.purgeEmailFromAllMailboxes();
	}

	/** a document of xdocwaydoc with the RPA mrossi and the rifs more */
	static int doc(String oggetto, String rifs) throws Exception {
		// nrecord "." lets the server assign the record number. The extra refs go after the RPA
		// inside rif_interni.
		return Xway.save("<doc nrecord=\".\" tipo=\"interno\" anno=\"2024\" cod_amm_aoo=\"QRZCAOO\" annullato=\"no\" bozza=\"no\"><oggetto>" + oggetto
				+ "</oggetto><rif_interni>" + RIF_RPA + rifs + "</rif_interni></doc>");
	}

	/**
	 * The matricola may also name a whole office as "tutti_" plus the office code, which
	 * aNoticeToAnOfficeGoesToEachOfItsPeople uses.
	 */
	static String cc(String matricola, String nome, String codUff, String nomeUff) {
		return "<rif diritto=\"CC\" cod_persona=\"" + matricola + "\" nome_persona=\"" + nome + "\" cod_uff=\"" + codUff + "\" nome_uff=\"" + nomeUff + "\"/>";
	}

	/** the one message received, sent to "to" */
	private MimeMessage received(String to) throws Exception {
		// Exactly one message must arrive. Its first To address must equal "to", and the sender
		// must be the seed user's name and address.
		MimeMessage[] m = server.mail.getReceivedMessages();
		assertEquals("messages received", 1, m.length);
		assertEquals(to, m[0].getRecipients(MimeMessage.RecipientType.TO)[0].toString());
		assertEquals("\"Rossi Mario (Docway)\" <mario.rossi@quarozo.example>", m[0].getFrom()[0].toString());
		return m[0];
	}

	/** the text of the first part of m */
	static String text(MimeMessage m) throws Exception {
		// The content is cast to Multipart, so a single-part message would throw. CRLF becomes LF
		// so the assertions can use "\n".
		return ((javax.mail.Multipart)m.getContent()).getBodyPart(0).getContent().toString().replace("\r\n", "\n");
	}

	@Test
	public void doceditNoticeToTheCc() throws Exception {
		// Names and values are URL-encoded because they hold *, [ ], @ and spaces. With
		// sendMailRifInterni, only the CC gets mail, since the RPA is the author; received() also
		// rules out a second message.
		String form = "verbo=docedit&xverb=save&dbTable=@varie&transformJava=ajax&.@tipo=varie&.@nrecord=.&.oggetto=" + encode("Nuovo documento assegnato")
				+ "&" + encode("*rif_interni.assegnazioneRPA.@nome_persona") + "=" + encode("Rossi Mario")
				+ "&" + encode("*rif_interni.assegnazioneRPA.@nome_uff") + "=" + encode("Ufficio Protocollo")
				+ "&" + encode("*rif_interni.assegnazioneCC[0].@nome_persona") + "=" + encode("Verdi Luca")
				+ "&" + encode("*rif_interni.assegnazioneCC[0].@nome_uff") + "=" + encode("Servizio Ragioneria")
				+ "&" + encode("*sendMailRifInterni") + "=true";
		Reply r = request("application/generic/engine/generic", null, USER, PASSWORD, null, form);
		assertEquals(r.body, 200, r.status);
		assertContains("verbo=\"showdoc\"", r.body);
		MimeMessage m = received("luca.verdi@quarozo.example");
		assertEquals("[CC]:Nuovo documento assegnato", m.getSubject());
		String text = text(m);
		assertContains("Il sistema di protocollo le ha assegnato il seguente documento in copia conoscenza:", text);
		assertContains("Oggetto: Nuovo documento assegnato", text);
		assertTrue(text, Pattern.compile("query=%5Bdocnrecord%5D%3D\\d{7}").matcher(text).find());
	}

	@Test
	public void postitNoticeToTheOthers() throws Exception {
		// the seed's protocollo in arrivo 1, with Luca Verdi in CC
		Xway.save("xdocwaydoc", 1, Xway.doc(1).replace("</rif_interni>", cc("PI000003", "Verdi Luca", "SI000002", "Servizio Ragioneria") + "</rif_interni>"));
		Reply r = request("application/generic/engine/generic", null, USER, PASSWORD, null, "verbo=postit_response&xverb=add&physDoc=1&postitText=" + encode("Da vedere entro venerd\u00ec") + "&transformJava=ajax");
		assertContains("postitText=\"_CLOSE_\"", r.body);
		// the author (the RPA) is not notified
		MimeMessage m = received("luca.verdi@quarozo.example");
		// The subject carries the sender and a shortened subject of the document.
		assertEquals("[POST-IT]Ditta Alfa s.r.l.:Richiesta di accesso agli...", m.getSubject());
		String text = text(m);
		assertContains("Postit: notifica automatica di aggiunta annotazione.", text);
		assertContains("Annotazione:\nDa vedere entro venerd\u00ec\n", text);
		assertContains("\nN. 1 del 20240115 (2024-QRZCAOO-0000001)\nMittente: Ditta Alfa s.r.l.\nOggetto: Richiesta", text);
	}

	@Test
	public void fascicoloClosedNoticeToTheItf() throws Exception {
		// The fascicolo names PI000003 as ITF. Archiving it must set stato to chiuso and notify
		// that person.
		int d = Xway.save("<fascicolo nrecord=\".\" numero=\"2024-QRZCAOO-01/01.00009\" anno=\"2024\" stato=\"aperto\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Fascicolo da chiudere</oggetto>"
				+ "<classif cod=\"01/01\">Amministrazione generale - Accesso agli atti</classif><rif_interni>" + RIF_RPA
				+ "<rif diritto=\"ITF\" cod_persona=\"PI000003\" nome_persona=\"Verdi Luca\" cod_uff=\"SI000002\" nome_uff=\"Servizio Ragioneria\"/></rif_interni></fascicolo>");
		get("verbo=fascicoli_response&xverb=archivia&physDoc=" + d + "&transformJava=ajax");
		assertContains("stato=\"chiuso\"", Xway.doc(d));
		MimeMessage m = received("luca.verdi@quarozo.example");
		assertContains("ITF - Archiviazione fasc.", m.getSubject());
		assertContains("Notifica automatica di archiviazione fascicolo", text(m));
	}

	@Test
	public void checkinNoticeToTheOthers() throws Exception {
		// Xway.attach stores the first version and returns the id that the xw:file below refers
		// to.
		String id = Xway.attach("xdocwaydoc", "relazione.txt", "prima versione".getBytes());
		int d = doc("Relazione tecnica", cc("PI000003", "Verdi Luca", "SI000002", "Servizio Ragioneria"));
		// the file checked out by mrossi
		Xway.save("xdocwaydoc", d, Xway.doc(d).replace("<doc ", "<doc xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\" ").replace("</rif_interni>", "</rif_interni><files><xw:file name=\"" + id
				+ "\" title=\"relazione.txt\"><chkout operatore=\"Rossi Mario (Ufficio Protocollo)\" cod_operatore=\"PI000001\" data=\"20240301\" ora=\"10:00:00\"/></xw:file></files>"));
		// The encoded file id comes from the showdoc reply. commitChkin uploads the second version
		// against it, and the reply closes the dialog.
		String enc = AttachJobTest.fileId("relazione.txt", get("verbo=showdoc&transformJava=ajax&pos=" + (d - 1)));
		assertContains("doc_responseText=\"_CLOSE_\"", upload("verbo", "attach_response", "xverb", "commitChkin", "physDoc", "" + d, "transformJava", "ajax", "attach", enc, "name", "relazione.txt",
				"fileId", new FilePart("relazione-v2.txt", "seconda versione".getBytes(StandardCharsets.ISO_8859_1))));
		// the new version nested in the checked out file
		assertTrue(Pattern.compile("name=\"" + id + "\" [^>]*><chkout [^>]*/><xw:file [^>]*><chkin cod_operatore=\"PI000001\"").matcher(Xway.doc(d)).find());
		MimeMessage m = received("luca.verdi@quarozo.example");
		assertEquals("[CHKIN]:Relazione tecnica", m.getSubject());
		assertContains("Notifica automatica di nuova versione di file.\nNome file:\nrelazione.txt\n", text(m));
	}

	@Test
	public void aNoticeToAnOfficeGoesToEachOfItsPeople() throws Exception {
		// The CC is the whole office, so each of its people gets a message, the RPA included. The
		// two messages may arrive in either order, so their To addresses are joined before
		// checking.
		int d = doc("Avviso all'ufficio", cc("tutti_SI000001", "Tutti", "SI000001", "Ufficio Protocollo"));
		get("verbo=postit_response&xverb=add&physDoc=" + d + "&postitText=Avviso&transformJava=ajax");
		MimeMessage[] m = server.mail.getReceivedMessages();
		assertEquals(2, m.length);
		String to = m[0].getRecipients(MimeMessage.RecipientType.TO)[0] + " " + m[1].getRecipients(MimeMessage.RecipientType.TO)[0];
		assertContains("mario.rossi@quarozo.example", to);
		assertContains("anna.bianchi@quarozo.example", to);
	}

	@Test
	public void failuresAreWarnings() throws Exception {
		// a person missing from the acl archive
		int d = doc("Destinatario sconosciuto", cc("PI999999", "Neri Paolo", "SI000002", "Servizio Ragioneria"));
		String body = get("verbo=postit_response&xverb=add&physDoc=" + d + "&postitText=Nota&transformJava=ajax");
		assertContains("impossibile recuperare l'indirizzo email del destinatario (matricola: PI999999)", body);
		assertEquals(0, server.mail.getReceivedMessages().length);
		// the SMTP server does not answer, and the queue is off
		d = doc("Server di posta spento", cc("PI000003", "Verdi Luca", "SI000002", "Servizio Ragioneria"));
		// The mail server is restarted in finally, so the later tests have it even if the request
		// throws. The reply must report the queuing failure, and nothing arrives after the
		// restart.
		server.mail.stop();
		try {
			body = get("verbo=postit_response&xverb=add&physDoc=" + d + "&postitText=Nota&transformJava=ajax");
		} finally {
			server.mail.start();
		}
		assertContains("errore nell'accodamento del messaggio da mario.rossi@quarozo.example a luca.verdi@quarozo.example", body);
		assertEquals(0, server.mail.getReceivedMessages().length);
	}
}
