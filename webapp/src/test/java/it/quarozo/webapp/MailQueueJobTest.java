package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The failed e-mail queue: with failedEmailQueue.enable=si every notice is stored in
 * email_queue and sent by FailedEmailQueueThread (here every second, after 4 s) once the SMTP
 * server answers; a notice older than its attemptsDuration goes to email_failed.
 */
public class MailQueueJobTest extends JobTest {
	@BeforeClass
	public static void startServers() throws Exception {
		// The queue thread wakes every second, so the tests wait seconds rather than minutes.
		start("failedEmailQueue.enable", "si", "failedEmailQueueThread.sleepDelay", "1");
	}

	/** a postit notice to Verdi Luca queued while the SMTP server is down; the queued file */
	private File queueANotice(String oggetto) throws Exception {
		int d = MailJobTest.doc(oggetto, MailJobTest.cc("PI000003", "Verdi Luca", "SI000002", "Servizio Ragioneria"));
		String body = get("verbo=postit_response&xverb=add&physDoc=" + d + "&postitText=Nota&transformJava=ajax");
		// With the queue on, a notice that cannot be sent is not a warning.
		assertFalse(body, body.contains("warnings="));
		// Exactly one queued file is expected, so any file left over by another test would fail
		// this.
		File[] queued = server.emailQueue().listFiles((dir, name) -> name.endsWith(".xml"));
		assertEquals(1, queued.length);
		String xml = new String(Files.readAllBytes(queued[0].toPath()), StandardCharsets.UTF_8);
		assertContains("<to>luca.verdi@quarozo.example</to>", xml);
		assertContains("<subject>[POST-IT]:" + oggetto + "</subject>", xml);
		return queued[0];
	}

	/** waits up to 20 s for the condition */
	private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks 100 ms apart (20 s); the last check decides the result.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	@Test
	public void sentWhenTheServerAnswers() throws Exception {
		server.mail.stop();
		File queued;
		try {
			queued = queueANotice("Posta in coda");
			// the thread tries and fails: the notice stays
			Thread.sleep(6000);
			assertTrue(queued.exists());
		} finally {
			server.mail.start();
		}
		// The queued notice goes out once GreenMail answers.
		assertTrue(await(() -> server.mail.getReceivedMessages().length == 1));
		assertEquals("[POST-IT]:Posta in coda", server.mail.getReceivedMessages()[0].getSubject());
		assertTrue(await(() -> !queued.exists()));
	}

	@Test
	public void expiresAfterTheAttemptsDuration() throws Exception {
		server.mail.stop();
		try {
			File queued = queueANotice("Posta scaduta");
			// stored 73 hours ago, beyond the 72 of attemptsDuration
			String xml = new String(Files.readAllBytes(queued.toPath()), StandardCharsets.UTF_8);
			// The file is written under another name and then moved over the queued one, so the
			// thread never reads it half-written.
			File tmp = new File(queued.getParentFile(), "expired.tmp");
			// 73 × 3600000 ms = 262800000 ms before now.
			Files.write(tmp.toPath(), xml.replaceFirst("storageTime=\"\\d+\"", "storageTime=\"" + (System.currentTimeMillis() - 73 * 3600000L) + "\"").getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), queued.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			assertTrue(await(() -> !queued.exists()));
			File failed;
			// The failed notice is searched by its name in the whole tree, not only at the top of
			// email_failed.
			try (Stream<java.nio.file.Path> files = Files.walk(new File(server.emailQueue(), "email_failed").toPath())) {
				failed = files.filter(p -> p.getFileName().toString().equals(queued.getName())).findFirst().map(java.nio.file.Path::toFile).orElse(null);
			}
			assertNotNull(failed);
			xml = new String(Files.readAllBytes(failed.toPath()), StandardCharsets.UTF_8);
			assertContains("Attempts' duration expired</failureReason>", xml);
		} finally {
			server.mail.start();
		}
		// Two more seconds with the server up show that the expired notice is never sent.
		Thread.sleep(2000);
		assertEquals(0, server.mail.getReceivedMessages().length);
	}
}
