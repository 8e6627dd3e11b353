package it.quarozo.webapp;

import java.io.File;

import xway.server.XwServer;

/**
 * Starts the stand-in eXtraWay server (data folder target/xway-data, copied from src/main/seed at
 * the first start) and Tomcat 9 with the web application at /quarozo, until stopped:
 * mvn -f webapp exec:java [-Dexec.args="httpPort [xwayPort]"] (8080 and 4859 by default).
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		WebappServer s = new WebappServer(new File(WebappServer.BASE, "target"));
		// start takes the eXtraWay port first and the HTTP port second, while the command line
		// gives the HTTP port first: "9090 4900" means HTTP 9090 and eXtraWay 4900.
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : XwServer.DEFAULT_PORT, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in eXtraWay server on 127.0.0.1:" + s.xwayPort + ", data folder " + new File(WebappServer.BASE, "target/xway-data").getAbsolutePath());
		System.out.println("quarozo on " + s.url() + " (user " + JobTest.USER + ", password " + JobTest.PASSWORD + ")");
		System.out.println("e-mail of the application: GreenMail, SMTP 127.0.0.1:" + s.mail.getSmtp().getPort() + ", POP3 " + s.mail.getPop3().getPort() + ", IMAP " + s.mail.getImap().getPort()
				+ " (an account: login and password = the e-mail address)");
		// Blocks the main thread until the Tomcat server is shut down.
		s.tomcat.getServer().await();
	}
}
