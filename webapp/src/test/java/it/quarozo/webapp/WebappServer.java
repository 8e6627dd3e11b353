package it.quarozo.webapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.realm.UserDatabaseRealm;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.users.MemoryUserDatabase;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import xway.server.XwServer;

/**
 * The stand-in eXtraWay server and the web application in an embedded Tomcat 9, both on
 * 127.0.0.1. The stand-in works on workDir/xway-data, copied from src/main/seed when missing. The
 * web application is src/main/webapp with target/classes as WEB-INF/classes and target/webapp-lib
 * (its runtime dependencies, copied there by the build) as WEB-INF/lib, at context /quarozo, with
 * BASIC login against a copy of src/main/tomcat/tomcat-users.xml in workDir/tomcat/conf (read again when it
 * changes), and WEB-INF/userRights a copy in workDir/userRights made when missing. The broker reads
 * it.quarozo.broker.properties from the class path: a copy of the shipped file with the host and
 * port of the stand-in is put in front of it, and so is a copy of it.quarozo.apps.generic.properties
 * whose smtpServer is the GreenMail SMTP server started here (mail on, notices sent). Paths are relative to the module folder: the system
 * property basedir (set by Maven's test and exec runs), else the working folder.
 */
public class WebappServer {
	public static final String CONTEXT = "/quarozo";
	/** the module folder */
	public static final File BASE = new File(System.getProperty("basedir", "."));

	private final File workDir;
	private XwServer xway;
	Tomcat tomcat;
	/** the SMTP server (with POP3 and IMAP) that receives the application's e-mail */
	public GreenMail mail;
	public int xwayPort, httpPort;
	/** more keys of it.quarozo.apps.generic.properties (key, value, ...), set before start */
	public String[] appProperties = {};
	/** the data file of the SAP lookup (sapWsURL4Reading), in the work folder: a test writes it */
	public File sapPartners;

	public WebappServer(File workDir) {
		this.workDir = workDir;
	}

	/** Starts the stand-in on xwayPort (0: any free port) and Tomcat on httpPort (0: any free even port). */
	public void start(int xwayPort, int httpPort) throws Exception {
		// The seed is copied only when the data folder is missing, so saved documents persist
		// between runs in the same workDir. A fresh start needs the folder deleted.
		File data = new File(workDir, "xway-data");
		if (!data.exists())
			copy(new File(BASE, "src/main/seed").toPath(), data.toPath());
		xway = new XwServer(data);
		// start returns the port actually bound, so 0 becomes a real port. The broker properties
		// and Xway read this field.
		this.xwayPort = xway.start(xwayPort);

		File brokerFile = override("it.quarozo.broker.properties", "host", "127.0.0.1", "port", "" + this.xwayPort);

		mail = new GreenMail(new ServerSetup[] { free(ServerSetup.SMTP), free(ServerSetup.POP3), free(ServerSetup.IMAP) });
		mail.start();
		sapPartners = new File(workDir, "sap-partners.xml");
		// GreenMail is started before this copy is written, because the SMTP port goes into
		// smtpServer.
		File appFile = override("it.quarozo.apps.generic.properties", "smtpServer", "127.0.0.1:" + mail.getSmtp().getPort(), "invioEmailNotifica", "Si", "sapWsURL4Reading", sapPartners.getAbsolutePath());
		// This is applied after the three keys above, so a test's appProperties can replace any of
		// them.
		override(appFile, appProperties);

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(workDir, "tomcat").getAbsolutePath());
		// With 0, the port comes from evenFreePort. Any other value is used as given, even or odd.
		tomcat.setPort(httpPort == 0 ? evenFreePort() : httpPort);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// the pages send ISO-8859-1: their GET parameters too (Tomcat decodes URIs as UTF-8)
		tomcat.getConnector().setURIEncoding("ISO-8859-1");
		Context ctx = tomcat.addWebapp(CONTEXT, new File(BASE, "src/main/webapp").getAbsolutePath());
		ctx.setParentClassLoader(WebappServer.class.getClassLoader());
		WebResourceRoot resources = new StandardRoot(ctx);
		// The pre-resource set added first that holds a path is the one used. These two copies
		// must therefore come before target/classes to hide the shipped files.
		resources.addPreResources(new FileResourceSet(resources, "/WEB-INF/classes/it.quarozo.broker.properties", brokerFile.getAbsolutePath(), "/"));
		resources.addPreResources(new FileResourceSet(resources, "/WEB-INF/classes/it.quarozo.apps.generic.properties", appFile.getAbsolutePath(), "/"));
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File(BASE, "target/classes").getAbsolutePath(), "/"));
		// the failed e-mail queue (failedEmailQueue.workDir email_queue, in the web application root)
		emailQueue().mkdirs();
		// The folder was made just above: a DirResourceSet refuses a base folder that does not
		// exist.
		resources.addPreResources(new DirResourceSet(resources, "/email_queue", emailQueue().getAbsolutePath(), "/"));
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/lib", new File(BASE, "target/webapp-lib").getAbsolutePath(), "/"));
		// the rights files and registers, copied when missing: the administrator's upload of the registers writes there
		File rights = new File(workDir, "userRights");
		if (!rights.exists())
			copy(new File(BASE, "src/main/webapp/WEB-INF/userRights").toPath(), rights.toPath());
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/userRights", rights.getAbsolutePath(), "/"));
		ctx.setResources(resources);
		// Class-path scanning is off because the parent class loader is the test's. Only
		// WEB-INF/lib (target/webapp-lib) is scanned for jars.
		StandardJarScanner scanner = new StandardJarScanner();
		scanner.setScanClassPath(false);
		ctx.setJarScanner(scanner);
		// the realm's file under catalina.base, where the application's password change rewrites it;
		// the user database reads it again when it changes, in the context's background process (every
		// second, not every 10 s as the engine's: a test sees the change sooner)
		File users = new File(workDir, "tomcat/conf/tomcat-users.xml");
		if (!users.exists()) {
			users.getParentFile().mkdirs();
			Files.copy(new File(BASE, "src/main/tomcat/tomcat-users.xml").toPath(), users.toPath());
		}
		MemoryUserDatabase db = new MemoryUserDatabase();
		db.setPathname(users.getAbsolutePath());
		db.open();
		// The database opened above is set directly in the instance initializer, not looked up by
		// a resource name.
		ctx.setRealm(new UserDatabaseRealm() {
			{
				database = db;
			}
		});
		ctx.setBackgroundProcessorDelay(1);
		tomcat.start();
		// With port 0 the connector's real port is only known after start; url() depends on it.
		this.httpPort = tomcat.getConnector().getLocalPort();
	}

	/**
	 * Each part is checked for null, so stop also works after a start that failed partway.
	 */
	public void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		if (xway != null)
			xway.stop();
		if (mail != null)
			mail.stop();
	}

	/** A copy in workDir of a shipped properties file of src/main/resources with keys set (key, value, ...). */
	File override(String name, String... keyValues) throws IOException {
		Properties p = new Properties();
		// This always reads the shipped file, not the earlier copy, so every start begins from the
		// shipped values.
		try (InputStream in = new FileInputStream(new File(BASE, "src/main/resources/" + name))) {
			p.load(in);
		}
		// The values come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		// store rewrites the whole file: the shipped comments and key order are lost.
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		File f = new File(workDir, name);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "set by " + getClass().getName());
		}
		return f;
	}

	/** Sets keys (key, value, ...) in a properties file of workDir. */
	void override(File f, String... keyValues) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "set by " + getClass().getName());
		}
	}

	/** A GreenMail server setup on 127.0.0.1 and a free port. */
	private static ServerSetup free(ServerSetup s) throws IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return new ServerSetup(socket.getLocalPort(), "127.0.0.1", s.getProtocol());
		}
	}

	/** The folder of the failed e-mail queue: email_queue of the web application root. */
	public File emailQueue() {
		return new File(workDir, "email_queue");
	}

	/**
	 * A free even port: the it.quarozo.apps framework sends raw XML (to the allowed agents) only on
	 * an even port or one ending in 41. Linux gives odd ports to bind(0): the one next to it.
	 */
	private static int evenFreePort() throws IOException {
		while (true) {
			int port;
			try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
				// bind(0) may give an odd port, and the next one is taken. For example, 40001
				// becomes 40002, while 40002 stays 40002.
				port = socket.getLocalPort() + socket.getLocalPort() % 2;
			}
			// The even port may be taken, so it is checked by binding it on 127.0.0.1. If that
			// fails, the loop tries another one. The socket is closed before Tomcat binds, so a
			// small window remains.
			try (java.net.ServerSocket socket = new java.net.ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
				return port;
			} catch (IOException busy) {
			}
		}
	}

	/** The data folder of the stand-in (one folder per archive). */
	public File dataDir() {
		return new File(workDir, "xway-data");
	}

	/** The base URL of the web application, ending with '/'. */
	public String url() {
		return "http://127.0.0.1:" + httpPort + CONTEXT + "/";
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a folder before its contents, so folders exist before files are
			// copied into them. The root maps to `to` itself. An existing target throws, which is
			// why callers copy only when it is missing.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
	}

	/**
	 * This is recursive. listFiles is null for a plain file, and the results of delete are
	 * ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
