package it.quarozo.util.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Reading a mailbox with ReceiveSession and Received: messages sent over SMTP to GreenMail and
 * read back over IMAP and POP3.
 */
public class ReceiveSessionTest {
	private GreenMail mail;

	@Before
	public void start() throws Exception {
		mail = new GreenMail(new ServerSetup[] { free(ServerSetup.SMTP), free(ServerSetup.POP3), free(ServerSetup.IMAP) });
		mail.start();
		mail.setUser("luca.verdi@quarozo.example", "verdi", "segreto");
	}

	@After
	public void stop() {
		mail.stop();
	}

	private static ServerSetup free(ServerSetup s) throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return new ServerSetup(socket.getLocalPort(), "127.0.0.1", s.getProtocol());
		}
	}

	/** a message to Verdi Luca: a text and the parts more */
	private MimeMessage message(Session session, String subject, String text, MimeBodyPart... more) throws Exception {
		MimeMessage m = new MimeMessage(session);
		m.setFrom(new InternetAddress("mario.rossi@quarozo.example", "Rossi Mario"));
		m.setRecipients(Message.RecipientType.TO, "luca.verdi@quarozo.example");
		m.setRecipients(Message.RecipientType.CC, "anna.bianchi@quarozo.example, mario.rossi@quarozo.example");
		m.setSubject(subject, "iso-8859-1");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "iso-8859-1");
		mp.addBodyPart(body);
		for (MimeBodyPart p : more)
			mp.addBodyPart(p);
		m.setContent(mp);
		m.saveChanges();
		return m;
	}

	private Session smtp() {
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", "" + mail.getSmtp().getPort());
		return Session.getInstance(p);
	}

	private static MimeBodyPart file(String name, String content) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new BytesDataSource(content.getBytes("ISO-8859-1"), "text/plain")));
		p.setFileName(name);
		return p;
	}

	@Test
	public void imapReadsSenderSubjectBodyAndAttachments() throws Exception {
		Transport.send(message(smtp(), "Relazione \u00e8 pronta", "In allegato la relazione.", file("relazione.txt", "Testo della relazione")));
		ReceiveSession rs = new ReceiveSession("imap", "127.0.0.1", mail.getImap().getPort(), "verdi", "segreto");
		try {
			assertEquals(1, rs.getMessageCount());
			Received r = rs.getMessage(1);
			assertEquals("Rossi Mario <mario.rossi@quarozo.example>", r.from());
			assertEquals("luca.verdi@quarozo.example", r.to());
			assertEquals("anna.bianchi@quarozo.example; mario.rossi@quarozo.example", r.cc("; "));
			assertEquals("Relazione \u00e8 pronta", r.subject());
			assertTrue(r.getMessageID().startsWith("<"));
			assertTrue(r.getHeaders().contains("\r\nSubject: =?iso-8859-1?"));
			assertEquals(2, r.leafCount());
			assertEquals("In allegato la relazione.", r.leaf(0).getContent());
			Part attachment = r.leaf(1);
			assertEquals(Part.ATTACHMENT, attachment.getDisposition());
			assertEquals("relazione.txt", attachment.getFileName());
			assertEquals("Testo della relazione", attachment.getContent());
		} finally {
			rs.close();
		}
	}

	@Test
	public void anAttachedMessageIsReadToItsLeaves() throws Exception {
		MimeMessage inner = message(smtp(), "Originale", "Testo originale", file("nota.txt", "Nota"));
		MimeBodyPart forwarded = new MimeBodyPart();
		forwarded.setContent(inner, "message/rfc822");
		Transport.send(message(smtp(), "Inoltro", "Vedi sotto.", forwarded));
		ReceiveSession rs = new ReceiveSession("pop3", "127.0.0.1", mail.getPop3().getPort(), "verdi", "segreto");
		try {
			Received r = rs.getMessage(1);
			assertEquals(3, r.leafCount());
			assertEquals("Vedi sotto.", r.leaf(0).getContent());
			assertEquals("Testo originale", r.leaf(1).getContent());
			assertEquals("nota.txt", r.leaf(2).getFileName());
			// raw: the message only, its source in body()
			Received raw = rs.getMessage(1, true);
			assertEquals(0, raw.leafCount());
			String source = new String(raw.body(), "ISO-8859-1");
			assertTrue(source, source.contains("Content-Type: message/rfc822") && source.contains("Testo originale"));
		} finally {
			rs.close();
		}
	}

	@Test
	public void removedMessagesAreGoneAfterClose() throws Exception {
		Transport.send(message(smtp(), "Primo", "uno"));
		Transport.send(message(smtp(), "Secondo", "due"));
		ReceiveSession rs = new ReceiveSession("imap", "127.0.0.1", mail.getImap().getPort(), "verdi", "segreto");
		assertEquals(2, rs.getMessageCount());
		rs.removeMessage(1);
		rs.close();
		rs.close();
		rs = new ReceiveSession("imap", "127.0.0.1", mail.getImap().getPort(), "verdi", "segreto");
		try {
			assertEquals(1, rs.getMessageCount());
			assertEquals("Secondo", rs.getMessage(1).subject());
		} finally {
			rs.close();
		}
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		try {
			new ReceiveSession("pop3", "127.0.0.1", mail.getPop3().getPort(), "verdi", "sbagliata");
			fail();
		} catch (AuthenticationFailedException e) {
			// expected
		}
	}
}
