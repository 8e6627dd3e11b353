/*
 * Sends protocolli through the documento_response verbs, then checks what arrives and what is
 * recorded on the document. startServers starts the register and the webapp with the register's
 * URL and credentials, then gives the AOO in the acl archive an outgoing mailbox on the test mail
 * server's SMTP port. purge empties that server before each test. protocollo saves a partenza
 * document with an attached file and its own protocol number. Each test triggers a sending and
 * then reads the mails received, the files the register stored and the document's interoperabilita
 * records.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Interoperability of documento_response: invioTelematico (an e-mail with
 * Segnatura.xml and the files, through the AOO's mailbox_out of the acl archive, here an account
 * of GreenMail), invioTelematicoPECMultiplo (one such e-mail for each rif_esterni/rif) and
 * invioTelematicoWSDestIntMultiplo (an Axis call to interoperabilitaConWebServices_URL, here the
 * stand-in register interop.InteropServer); each records the Segnatura.xml sent on its rif.
 */
public class InteropJobTest extends JobTest {
	@BeforeClass
	public static void startServers() throws Exception {
		// The register's URL and the same credentials set on the register go into the webapp's
		// properties, so its calls are accepted. After that, the acl document gets a mailbox_out
		// on the mail server's port.
		String url = startRegister();
		register.setUser("quarozo", "segreto");
		start("interoperabilitaConWebServices_URL", url,
				"interoperabilitaConWebServices_USRNAME", "quarozo", "interoperabilitaConWebServices_PASSWD", "segreto");
		// the AOO's outgoing mailbox: an account of GreenMail
		Xway.save("acl", 1, Xway.doc("acl", 1).replace("db=\"xdocwaydoc\"/>", "db=\"xdocwaydoc\"><mailbox_out email=\"protocollo@quarozo.example\" host=\"127.0.0.1\" port=\""
				+ server.mail.getSmtp().getPort() + "\" protocol=\"smtp\" login=\"protocollo\" password=\"segreto\"/></interoperabilita>"));
	}


	@Before
	public void purge() throws Exception {
		// Each test counts received messages from zero, so messages from earlier tests must be
		// removed.
		server.mail.purgeEmailFromAllMailboxes();
		// again after a restart of GreenMail
		server.mail.setUser("protocollo@quarozo.example", "protocollo", "segreto");
	}

	/** a protocollo in partenza with the RPA mrossi (of the office rpaUff) and the file delibera.txt */
	static int numero = 90;

	/**
	 * numero goes up by one on every call, so each protocollo gets its own num_prot (…0090, …0091
	 * and so on). Tests read numero - 1 to find the last number used.
	 */
	static int protocollo(String rpaUff, String oggetto, String rifEsterni, String extra) throws Exception {
		// The file is attached first so that its id can be put into files.
		String id = Xway.attach("xdocwaydoc", "delibera.txt", "Testo della delibera".getBytes());
		return Xway.save("<doc nrecord=\".\" tipo=\"partenza\" num_prot=\"2024-QRZCAOO-00000" + numero++ + "\" data_prot=\"20240301\" anno=\"2024\" cod_amm_aoo=\"QRZCAOO\" annullato=\"no\" bozza=\"no\">"
				+ "<oggetto>" + oggetto + "</oggetto><classif cod=\"01/01\">Amministrazione generale - Accesso agli atti</classif><rif_esterni>" + rifEsterni + "</rif_esterni>"
				+ "<rif_interni>" + MailJobTest.RIF_RPA.replace("SI000001", rpaUff) + "</rif_interni>"
				+ "<files><xw:file xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\" name=\"" + id + "\" title=\"delibera.txt\"/></files>" + extra + "</doc>");
	}

	/**
	 * The name has a cod and the indirizzo has an e-mail, which is enough to send one message.
	 */
	static final String ALTROVE = "<rif><nome cod=\"SE000001\">Comune di Altrove</nome><indirizzo email=\"protocollo@altrove.example\">Via Roma 1</indirizzo></rif>";

	static String dest(String nome, String address) {
		return "<rif><nome>" + nome + "</nome>" + address + "</rif>";
	}

	/** the parts of a message sent by the AOO's mailbox */
	private static Multipart parts(MimeMessage m, String to) throws Exception {
		// Each outgoing message must have two parts, and the second must be the attached file's
		// text. Callers check part 0, the Segnatura.
		assertEquals("protocollo@quarozo.example", m.getFrom()[0].toString());
		assertEquals(to, m.getRecipients(MimeMessage.RecipientType.TO)[0].toString());
		Multipart mp = (Multipart)m.getContent();
		assertEquals(2, mp.getCount());
		BodyPart file = mp.getBodyPart(1);
		assertEquals("Testo della delibera", file.getContent());
		return mp;
	}

	/**
	 * ISO-8859-1 reads the part's bytes unchanged as characters.
	 */
	private static String text(BodyPart part) throws Exception {
		return new String(part.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void invioTelematico() throws Exception {
		int d = protocollo("SI000001", "Trasmissione della delibera", ALTROVE, "");
		String body = get("verbo=documento_response&xverb=invioTelematico&physDoc=" + d + "&postitPos=0&transformJava=ajax");
		assertContains("warnings=\"Invio telematico effettuato con successo\"", body);
		MimeMessage[] m = server.mail.getReceivedMessages();
		assertEquals(1, m.length);
		// The subject is the protocol number, a copy index in parentheses (0 for the first
		// recipient) and the oggetto. \d\d matches whichever two digits numero had.
		assertTrue(m[0].getSubject().matches("2024-QRZCAOO-00000\\d\\d\\(0\\) Trasmissione della delibera"));
		Multipart mp = parts(m[0], "protocollo@altrove.example");
		assertTrue(mp.getBodyPart(0).getContentType(), mp.getBodyPart(0).getContentType().startsWith("text/xml; name=Segnatura.xml"));
		String segnatura = text(mp.getBodyPart(0));
		assertContains("<CodiceAmministrazione>c_qrz</CodiceAmministrazione><CodiceAOO>AOO</CodiceAOO>", segnatura);
		assertContains("<Origine><IndirizzoTelematico>protocollo@quarozo.example</IndirizzoTelematico>", segnatura);
		assertContains("<Destinazione confermaRicezione=\"si\"><IndirizzoTelematico>protocollo@altrove.example</IndirizzoTelematico>", segnatura);
		// numero - 1 is the number that protocollo just used.
		assertContains("<NumeroRegistrazione>00000" + (numero - 1) + "</NumeroRegistrazione>", segnatura);
		assertContains("<Oggetto>Trasmissione della delibera</Oggetto>", segnatura);
		assertContains("<TitoloDocumento>delibera.txt</TitoloDocumento>", segnatura);
		// The interoperabilita record is written right after the rif's indirizzo.
		assertContains("</indirizzo><interoperabilita data=", Xway.doc(d));
		assertContains("info=\"Invio Telematico (Segnatura.xml)\"", Xway.doc(d));
	}

	@Test
	public void invioTelematicoFromTheCertifiedMailboxOfTheOffice() throws Exception {
		// the office's own address, sent through the AOO's server without credentials of its own
		Xway.save("acl", "<struttura_interna nrecord=\"0000077\" cod_uff=\"SI000077\" cod_amm=\"QRZC\" cod_aoo=\"AOO\" cod_amm_aoo=\"QRZCAOO\"><nome>Ufficio Relazioni</nome>"
				+ "<email_certificata addr=\"urp@quarozo.example\"/></struttura_interna>");
		// The office has an email_certificata in acl, so the message is sent from that address
		// instead of the AOO's mailbox.
		int d = protocollo("SI000077", "Risposta dell'ufficio", ALTROVE, "");
		String body = get("verbo=documento_response&xverb=invioTelematico&physDoc=" + d + "&postitPos=0&transformJava=ajax");
		assertContains("warnings=\"Invio telematico effettuato con successo\"", body);
		MimeMessage[] m = server.mail.getReceivedMessages();
		assertEquals(1, m.length);
		assertEquals("urp@quarozo.example", m[0].getFrom()[0].toString());
	}

	@Test
	public void invioTelematicoPECMultiplo() throws Exception {
		// There are three rif: one with a certified and an ordinary address, one with a
		// semicolon-separated list, and one with only a postal address.
		int d = protocollo("SI000001", "Convocazione della conferenza", dest("Provincia", "<email_certificata addr=\"pec@provincia.example\"/><indirizzo email=\"info@provincia.example\"/>")
				+ dest("Regione", "<indirizzo email=\"protocollo@regione.example;urp@regione.example\">Piazza Grande 2</indirizzo>") + dest("Ditta Beta", "<indirizzo>Via Verdi 3</indirizzo>"), "");
		String body = get("verbo=documento_response&xverb=invioTelematicoPECMultiplo&physDoc=" + d + "&transformJava=ajax");
		assertContains("warnings=\"Invio telematico effettuato con successo\"", body);
		MimeMessage[] m = server.mail.getReceivedMessages();
		// Only two messages arrive, because the rif without any e-mail gets none.
		assertEquals(2, m.length);
		// the certified address first; the first of a list; no address: skipped
		parts(m[0], "pec@provincia.example");
		assertTrue(m[0].getSubject().matches("2024-QRZCAOO-00000\\d\\d\\(0\\) Convocazione della conferenza"));
		assertContains("<IndirizzoTelematico>pec@provincia.example</IndirizzoTelematico>", text(((Multipart)m[0].getContent()).getBodyPart(0)));
		parts(m[1], "protocollo@regione.example");
		// The second message carries copy index 1.
		assertTrue(m[1].getSubject().matches("2024-QRZCAOO-00000\\d\\d\\(1\\) Convocazione della conferenza"));
		String xml = Xway.doc(d);
		// Each rif that was sent to gets its own interoperabilita record, and the rif that was
		// skipped stays without one.
		assertContains("<nome>Provincia</nome><email_certificata addr=\"pec@provincia.example\"/><indirizzo email=\"info@provincia.example\"/><interoperabilita ", xml);
		assertContains("Piazza Grande 2</indirizzo><interoperabilita ", xml);
		assertContains("Via Verdi 3</indirizzo></rif>", xml);
	}

	@Test
	public void invioTelematicoWSDestIntMultiplo() throws Exception {
		// The register's count before the call lets the test find the new message at index before.
		int before = register.messages().size();
		int d = protocollo("SI000001", "Trasmissione interna", "", "<extra><interop_webservice><dest_int cod_uff=\"SI000002\" nome_uff=\"Servizio Ragioneria\" cod_persona=\"PI000003\" nome_persona=\"Verdi Luca\"/></interop_webservice></extra>");
		String body = get("verbo=documento_response&xverb=invioTelematicoWSDestIntMultiplo&physDoc=" + d + "&transformJava=ajax");
		assertContains("warnings=\"Invio telematico effettuato con successo\"", body);
		List<File> received = register.messages();
		assertEquals(before + 1, received.size());
		File message = received.get(before);
		// Each message received by the register is a folder holding Segnatura.xml, args.txt and an
		// attachment-1 folder with the files.
		String segnatura = new String(Files.readAllBytes(new File(message, "Segnatura.xml").toPath()), StandardCharsets.UTF_8);
		assertContains("<Origine><IndirizzoTelematico>wsi-destint_pos-1 protocollo@quarozo.example</IndirizzoTelematico>", segnatura);
		assertContains("<Destinatario><Denominazione>Servizio Ragioneria</Denominazione>", segnatura);
		String args = new String(Files.readAllBytes(new File(message, "args.txt").toPath()), StandardCharsets.UTF_8);
		// args.txt starts with a cod_amm_aoo line, followed by param lines.
		assertTrue(args, args.startsWith("QRZCAOO\n"));
		assertContains("<param name=\"QRZCAOO.segnatura.rpa.cod_persona\" value=\"PI000003\"/>", args);
		assertContains("<param name=\"QRZCAOO.segnatura.operatore.nome\" value=\"Rossi Mario\"/>", args);
		File[] files = new File(message, "attachment-1").listFiles();
		assertEquals(1, files.length);
		assertEquals("Testo della delibera", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1));
		assertContains("nome_uff=\"Servizio Ragioneria\"><interoperabilita ", Xway.doc(d));
		// The record gives the register's message number, before + 1, and the name of the stored
		// file.
		assertContains("info=\"Ricevuto come messaggio " + (before + 1) + " (Segnatura.xml, " + files[0].getName() + ")\"", Xway.doc(d));
	}

	@Test
	public void failedSendingsLeaveNoRecord() throws Exception {
		// the register refuses the credentials
		int before = register.messages().size();
		int d = protocollo("SI000001", "Credenziali errate", "", "<extra><interop_webservice><dest_int cod_uff=\"SI000002\" nome_uff=\"Servizio Ragioneria\" cod_persona=\"PI000003\" nome_persona=\"Verdi Luca\"/></interop_webservice></extra>");
		// The password no longer matches. The finally block restores it so later tests are not
		// refused.
		register.setUser("quarozo", "altra");
		String body;
		try {
			body = get("verbo=documento_response&xverb=invioTelematicoWSDestIntMultiplo&physDoc=" + d + "&transformJava=ajax");
		} finally {
			register.setUser("quarozo", "segreto");
		}
		assertContains("<errore ", body);
		// The register's HTTP 401 is passed on in the error.
		assertContains("(401)Unauthorized", body);
		assertEquals(before, register.messages().size());
		assertFalse(Xway.doc(d).contains("<interoperabilita"));
		// PEC: the SMTP server does not answer; the records saved before sending are removed
		d = protocollo("SI000001", "Server spento", ALTROVE + dest("Provincia", "<email_certificata addr=\"pec@provincia.example\"/>"), "");
		// Stopping the mail server makes the SMTP connection fail. The finally block restarts it,
		// and purge sets up the account again before the next test.
		server.mail.stop();
		try {
			get("verbo=documento_response&xverb=invioTelematicoPECMultiplo&physDoc=" + d + "&transformJava=ajax");
		} finally {
			server.mail.start();
		}
		// Neither the ALTROVE rif nor the Provincia rif keeps an interoperabilita record.
		assertFalse(Xway.doc(d).contains("<interoperabilita"));
		// the office of the RPA is not in the acl archive
		d = protocollo("SI999999", "Ufficio sconosciuto", ALTROVE, "");
		body = get("verbo=documento_response&xverb=invioTelematico&physDoc=" + d + "&postitPos=0&transformJava=ajax");
		// The RPA's office code is missing from acl, so sending stops before any mail goes out.
		assertContains("Unita' Organizzativa non trovata in ACL", body);
		assertEquals(0, server.mail.getReceivedMessages().length);
	}
}
