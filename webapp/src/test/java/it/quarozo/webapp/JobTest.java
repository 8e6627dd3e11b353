package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import interop.InteropServer;

/**
 * Base of the job tests: the stand-in eXtraWay server on a temporary copy of the seed data and
 * the web application in Tomcat, started once per test class, and HTTP requests with BASIC login.
 * get(query) runs the generic application as the seed user (mrossi); request(...) gives status,
 * content type and body of any request.
 */
public abstract class JobTest {
	/** the seed user of the ACL archive and of tomcat-users.xml */
	public static final String USER = "mrossi", PASSWORD = "mrossi";
	/** a browser's User-Agent: such a client gets HTML transformed on the server */
	public static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

	/**
	 * Shared by all tests of a class and replaced at each class's start().
	 */
	protected static WebappServer server;
	private static File workDir;
	/** the stand-in register interop.InteropServer of a class that starts it (startRegister) */
	protected static InteropServer register;
	private static File registerDir;
	private static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startServers() throws Exception {
		start();
	}

	/**
	 * Starts the servers with more keys (key, value, ...) of it.quarozo.apps.generic.properties;
	 * a test class shadows startServers() with its own @BeforeClass calling this.
	 */
	protected static void start(String... appProperties) throws Exception {
		// A fresh temporary copy per class, deleted in stopServers.
		workDir = Files.createTempDirectory("quarozo-jobs").toFile();
		server = new WebappServer(workDir);
		server.appProperties = appProperties;
		server.start(0, 0);
	}

	/** Starts the register on a temporary folder, stopped with the servers; returns its web service URL. */
	protected static String startRegister() throws Exception {
		registerDir = Files.createTempDirectory("quarozo-interop").toFile();
		register = new InteropServer(registerDir);
		return "http://127.0.0.1:" + register.start(0) + "/services/Interoperabilita";
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Null when start() failed before creating the server.
		if (server != null)
			server.stop();
		WebappServer.delete(workDir);
		if (register != null) {
			register.stop();
			WebappServer.delete(registerDir);
			// The field is static and outlives the class. Nulling it keeps a later class that
			// never starts a register from stopping this one again.
			register = null;
		}
	}

	/** An HTTP reply; the body decoded as ISO-8859-1, the encoding of the application. */
	public static class Reply {
		public int status;
		public String contentType;
		public String body;
	}

	/** The body of GET application/generic/engine/generic?query as the seed user; fails unless 200. */
	protected String get(String query) throws Exception {
		Reply r = request("application/generic/engine/generic", query, USER, PASSWORD, null, null);
		if (r.status != 200)
			throw new AssertionError("HTTP " + r.status + " for " + query + ":\n" + r.body);
		return r.body;
	}

	/**
	 * GET (form null) or POST (form: a query string) of path?query, relative to the web
	 * application; user null: no login; userAgent null: the client's own.
	 */
	protected Reply request(String path, String query, String user, String password, String userAgent, String form) throws Exception {
		// Callers pass query and form already encoded. The form goes out as ISO-8859-1 with the
		// urlencoded content type.
		return send(path + (query == null ? "" : "?" + query), user, password, userAgent, "application/x-www-form-urlencoded",
				form == null ? null : HttpRequest.BodyPublishers.ofString(form, StandardCharsets.ISO_8859_1));
	}

	/** GET (body null) or POST of the body of contentType to path, relative to the web application. */
	private Reply send(String path, String user, String password, String userAgent, String contentType, HttpRequest.BodyPublisher body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url() + path));
		if (user != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1)));
		if (userAgent != null)
			b.header("User-Agent", userAgent);
		if (body != null)
			b.header("Content-Type", contentType).POST(body);
		HttpResponse<byte[]> response = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
		Reply r = new Reply();
		r.status = response.statusCode();
		r.contentType = response.headers().firstValue("Content-Type").orElse("");
		// ISO-8859-1 maps each byte to one char, so binary replies such as a zip round-trip
		// through getBytes(ISO_8859_1).
		r.body = new String(response.body(), StandardCharsets.ISO_8859_1);
		return r;
	}

	/** A file part of a multipart form (postForm): the file name sent and the content. */
	protected static class FilePart {
		final String fileName;
		final byte[] content;

		public FilePart(String fileName, byte[] content) {
			this.fileName = fileName;
			this.content = content;
		}
	}

	/**
	 * POST of a multipart/form-data form (the way the pages upload files) to the generic
	 * application as the seed user; fields: name, value, ..., a value a String or a FilePart.
	 */
	protected Reply postForm(Object... fields) throws Exception {
		return multipart("application/generic/engine/generic", null, fields);
	}

	/** postForm to path (relative to the web application) with a userAgent (null: the client's own). */
	protected Reply multipart(String path, String userAgent, Object... fields) throws Exception {
		// The boundary must not occur in any field's content.
		String boundary = "quarozo-" + System.nanoTime();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// Fields come in name/value pairs; an odd count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"";
			if (fields[i + 1] instanceof FilePart) {
				FilePart f = (FilePart) fields[i + 1];
				form.write((head + "; filename=\"" + f.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				form.write(f.content);
			} else
				form.write((head + "\r\n\r\n" + fields[i + 1]).getBytes(StandardCharsets.ISO_8859_1));
			form.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		form.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return send(path, USER, PASSWORD, userAgent, "multipart/form-data; boundary=" + boundary, HttpRequest.BodyPublishers.ofByteArray(form.toByteArray()));
	}

	/** The body of postForm(fields); fails unless 200. */
	protected String upload(Object... fields) throws Exception {
		Reply r = postForm(fields);
		assertEquals(r.body, 200, r.status);
		return r.body;
	}

	/**
	 * The loadingbar of a background job (the observer of its reply, a loadingbar page) polled,
	 * with the extra parameters, until its reply holds expected (null: until the job has ended, the
	 * reply holding its stopDate or being the page of the job's result); fails after 10 s.
	 */
	protected Reply poll(String jobReply, String params, String expected) throws Exception {
		assertContains("verbo=\"loadingbar\"", jobReply);
		String id = attr(jobReply, "observerId");
		assertTrue(jobReply, !id.equals("-1"));
		Reply r = null;
		// 100 tries, 100 ms apart: about 10 s plus request time.
		for (int i = 0; i < 100; i++) {
			r = request("application/generic/engine/generic", "verbo=loadingbar&observerId=" + id + params, USER, PASSWORD, null, null);
			assertEquals(r.body, 200, r.status);
			// With expected null, a reply that is no longer a loadingbar page also ends the wait,
			// because the job has handed over its result.
			if (expected == null ? r.body.contains("<stopDate>") || !r.body.contains("verbo=\"loadingbar\"") : r.body.contains(expected))
				return r;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + (expected == null ? "end" : expected) + " in:\n" + r.body);
	}

	protected static void assertContains(String expected, String body) {
		assertTrue("missing " + expected + " in:\n" + body, body.contains(expected));
	}

	/** The value of the (first) attribute name in the XML text, unescaped; fails if there is none. */
	protected static String attr(String body, String name) {
		// The leading \s keeps a name from matching the end of a longer attribute, as pos would
		// inside xpos.
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(body);
		assertTrue("no " + name + " in:\n" + body, m.find());
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
	}

	protected static String encode(String s) throws Exception {
		// Spaces become "+". ISO-8859-1 matches the encoding used for the bodies.
		return URLEncoder.encode(s, "ISO-8859-1");
	}
}
