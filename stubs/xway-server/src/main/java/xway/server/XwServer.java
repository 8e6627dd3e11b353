/*
 * Stand-in for the eXtraWay server (proprietary, not available): a small server speaking to the
 * broker of module 001 (it.quarozo.broker ServerConnection, ServerCommand) over a data folder:
 *   users.properties        accounts (user=password); without the file no account is accepted
 *   register.log            the activity register (XML command c=12)
 *   <archive>/              one folder per archive (see Archive); opening any other name is refused
 * Started as: java -jar xway-server.jar [port (4859)] [data folder (xway-data)]
 * or in-process: int port = new XwServer(dataDir).start(0); ... stop();
 */
package xway.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XwServer
{
	public static final int DEFAULT_PORT = 4859;

	final File dataDir;
	private ServerSocket serverSocket;
	private final Map<String, Archive> archives = new HashMap<>();
	final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	public XwServer(File dataDir)
	{
		this.dataDir = dataDir;
	}

	/** listens on 127.0.0.1 (port 0 = any free port) and returns the bound port */
	public int start(int port) throws IOException
	{
		dataDir.mkdirs();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					sockets.add(s);
					Thread st = new Thread(new Session(this, s), "xway-session-" + s.getPort());
					st.setDaemon(true);
					st.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "xway-accept-" + serverSocket.getLocalPort());
		t.setDaemon(true);
		t.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException
	{
		serverSocket.close();
		for (Socket s : sockets)
			s.close();
	}

	/** the archive of that name; 803 when it has no folder */
	synchronized Archive archive(String name) throws XwException
	{
		if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith("."))
			throw new XwException(803, "Nome di archivio non valido: " + name);
		Archive a = archives.get(name);
		if (a == null && !new File(dataDir, name).isDirectory())
			throw new XwException(803, "Archivio " + name + " inesistente");
		if (a == null)
			archives.put(name, a = new Archive(name, new File(dataDir, name)));
		return a;
	}

	/** the accounts of users.properties; none when the file is missing */
	boolean checkUser(String user, String pwd) throws IOException
	{
		File f = new File(dataDir, "users.properties");
		if (!f.exists())
			return false;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return pwd.equals(p.getProperty(user));
	}

	/** appends one entry (tstamp usr ip arc id num num2, tab separated) to the activity register */
	synchronized void register(String... fields) throws IOException
	{
		try (OutputStream out = new FileOutputStream(new File(dataDir, "register.log"), true)) {
			out.write((String.join("\t", fields).replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	synchronized List<String[]> register() throws IOException
	{
		List<String[]> result = new ArrayList<>();
		File f = new File(dataDir, "register.log");
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				result.add(line.split("\t", -1));
		return result;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = new File(args.length > 1 ? args[1] : "xway-data");
		port = new XwServer(data).start(port);
		System.out.println("stand-in eXtraWay server listening on 127.0.0.1:" + port + ", data folder " + data.getAbsolutePath());
		Thread.currentThread().join();
	}
}
