/*
 * Stand-in for the eXtraWay server (proprietary, not available): the base of the tests through the
 * broker of module 001, with the server started in-process on a free loopback port over a
 * temporary data folder holding the user admin and the archives of the test class.
 */
package xway.server;

import it.quarozo.broker.Broker;
import it.quarozo.broker.XMLCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Comparator;

import org.junit.AfterClass;

public abstract class ServerTestBase
{
	static final String HOST = "127.0.0.1", USER = "admin", PWD = "segreto";
	static File data;
	static XwServer server;
	static int port;
	static Broker broker = new Broker();

	/** starts the server over a new data folder with the user and the files (path in the folder, content, ...) */
	static void start(String... files) throws Exception
	{
		data = Files.createTempDirectory("xway").toFile();
		write(new File(data, "users.properties"), USER + "=" + PWD + "\n");
		for (int i = 0; i < files.length; i += 2)
			write(new File(data, files[i]), files[i + 1]);
		server = new XwServer(data);
		port = server.start(0);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
		Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	static void write(File f, String s) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	/** a connection to archive db for endUser from address (null: the connection's own) */
	static int connect(String db, String endUser, String address) throws SQLException
	{
		int c = broker.acquireConnection(HOST, port, db, USER, PWD, -1);
		broker.Connect(c, HOST, port, db, -1, USER, PWD, endUser, address);
		return c;
	}

	/** saves a new document with XML command c=3 and returns its physdoc */
	static int save(int c, String db, String xml) throws SQLException
	{
		String r = broker.XMLCommand(c, db, new XMLCommand(3, 8196, 0, xml, "doc", "").toString());
		return Integer.parseInt(XMLCommand.getDval(r, "ndoc"));
	}
}
