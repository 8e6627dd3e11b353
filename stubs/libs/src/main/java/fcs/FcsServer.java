/*
 * Stand-in for the file conversion service, FCS (proprietary, not available): a small server
 * speaking the dialogue of it.extrawaytech.dialogue.Prot. It does only the comparison of two
 * documents (target "docs_comp", FCSBridge.compareDocuments, verb attach's
 * showDiffFirst&LastVer): the result is a line diff of the two files' text, returned for the
 * export type "od" as an OpenDocument text (extension "odt", one paragraph a line); the export
 * type "pdf" is answered "-1" (not made here). Other conversions are refused with ERR.
 * The text of a file is the text of its content.xml (OpenDocument) or word/document.xml (OOXML)
 * when it is a zip holding one of them, one line per paragraph; otherwise its bytes read as UTF-8.
 * The second file is taken as the original and the first as the revised one (attach sends the
 * last version first and the first version second): "- " lines are only in the second file,
 * "+ " lines only in the first, "  " lines in both.
 * Started as: java -cp ... fcs.FcsServer [port (4870)] [host (localhost)]
 * "localhost" is resolved as FCSBridge resolves it, with InetAddress.getLocalHost().
 * In-process: int port = new FcsServer().start("localhost", 0); ... stop();
 */
package fcs;

import it.extrawaytech.dialogue.Prot;
import it.extrawaytech.dialogue.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FcsServer {
	public static final int DEFAULT_PORT = 4870;

	private ServerSocket serverSocket;

	/**
	 * Listens on host:port (port 0 = any free port).
	 *
	 * @return the bound port
	 */
	public int start(String host, int port) throws IOException {
		InetAddress address = host.equals("localhost") ? InetAddress.getLocalHost() : InetAddress.getByName(host);
		serverSocket = new ServerSocket(port, 50, address);
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					Thread st = new Thread(() -> serve(s), "fcs-session-" + s.getPort());
					st.setDaemon(true);
					st.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "fcs-accept-" + serverSocket.getLocalPort());
		t.setDaemon(true);
		t.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/**
	 * One dialogue: INI, a request, END. Any failure of the dialogue closes the connection.
	 */
	private void serve(Socket s) {
		try (Socket socket = s) {
			Prot prot = new Prot();
			prot.setStreams(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
			if (!Tools.byteArrayCollimate(prot.receiveHeader(), Prot.h_INI, null))
				return;
			prot.sendHeader(Prot.h_ACK);
			String firstExt = prot.receiveString();
			prot.receiveString(); // number of conversions, always "1"
			String target = prot.receiveString();
			if (target.equals("docs_comp"))
				compare(prot, firstExt, prot.receiveString());
			else
				prot.sendHeader(Prot.h_ERR);
			if (Tools.byteArrayCollimate(prot.receiveHeader(), Prot.h_END, null))
				prot.sendHeader(Prot.h_ACK);
		} catch (IOException e) {
			System.err.println("FcsServer: " + e);
		}
	}

	private void compare(Prot prot, String firstExt, String secondExt) throws IOException {
		prot.sendHeader(Prot.h_ACK);
		byte[] first = receiveFile(prot);
		prot.sendHeader(Prot.h_ACK);
		byte[] second = receiveFile(prot);
		String type = prot.receiveString();
		byte[] result;
		try {
			if (!type.equals("od"))
				throw new IOException("export type " + type + " not made");
			result = odt(diff(text(second), text(first), secondExt, firstExt));
		} catch (IOException e) {
			System.err.println("FcsServer: " + e);
			prot.sendString("-1");
			return;
		}
		prot.sendString(result.length + ":odt");
		prot.sendFile(new ByteArrayInputStream(result), result.length);
	}

	private static byte[] receiveFile(Prot prot) throws IOException {
		int size = Integer.parseInt(prot.receiveString());
		ByteArrayOutputStream os = new ByteArrayOutputStream(size);
		if (prot.receiveFile(os, size) != size)
			throw new IOException("connection closed while receiving a file");
		return os.toByteArray();
	}

	/**
	 * The text lines of a file (see the header comment).
	 */
	static List<String> text(byte[] file) throws IOException {
		if (file.length > 1 && file[0] == 'P' && file[1] == 'K') {
			try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(file))) {
				ZipEntry e;
				while ((e = zis.getNextEntry()) != null) {
					if (e.getName().equals("content.xml") || e.getName().equals("word/document.xml")) {
						String xml = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
						xml = xml.replaceAll("</(text:p|text:h|w:p)>", "\n").replaceAll("<[^>]*>", "");
						xml = xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
						return Arrays.asList(xml.split("\n"));
					}
				}
			}
		}
		return Arrays.asList(new String(file, StandardCharsets.UTF_8).split("\r?\n"));
	}

	/**
	 * An OpenDocument text holding the lines of text, one paragraph each (a space as text:s).
	 */
	static byte[] odt(String text) throws IOException {
		String office = "urn:oasis:names:tc:opendocument:xmlns:", mime = "application/vnd.oasis.opendocument.text";
		StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"" + office
				+ "office:1.0\" xmlns:text=\"" + office + "text:1.0\" office:version=\"1.2\"><office:body><office:text>");
		for (String line : text.split("\n"))
			content.append("<text:p>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "<text:s/>")).append("</text:p>");
		content.append("</office:text></office:body></office:document-content>");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(os)) {
			// the mimetype first and stored, as ODF packages require
			ZipEntry e = new ZipEntry("mimetype");
			CRC32 crc = new CRC32();
			crc.update(mime.getBytes(StandardCharsets.US_ASCII));
			e.setMethod(ZipEntry.STORED);
			e.setSize(mime.length());
			e.setCrc(crc.getValue());
			zip.putNextEntry(e);
			zip.write(mime.getBytes(StandardCharsets.US_ASCII));
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"" + office + "manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + mime + "\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content.toString().getBytes(StandardCharsets.UTF_8));
		}
		return os.toByteArray();
	}

	/**
	 * A line diff from a to b (longest common subsequence of the lines between their common head
	 * and tail).
	 */
	static String diff(List<String> a, List<String> b, String aExt, String bExt) {
		StringBuilder sb = new StringBuilder();
		sb.append("--- secondo file (").append(aExt).append(")\n");
		sb.append("+++ primo file (").append(bExt).append(")\n");
		int head = 0;
		while (head < a.size() && head < b.size() && a.get(head).equals(b.get(head)))
			head++;
		int tail = 0;
		while (tail < a.size() - head && tail < b.size() - head && a.get(a.size() - 1 - tail).equals(b.get(b.size() - 1 - tail)))
			tail++;
		List<String> ma = a.subList(head, a.size() - tail);
		List<String> mb = b.subList(head, b.size() - tail);
		// lcs[i][j] = length of the longest common subsequence of ma[i..] and mb[j..]
		int[][] lcs = new int[ma.size() + 1][mb.size() + 1];
		for (int i = ma.size() - 1; i >= 0; i--)
			for (int j = mb.size() - 1; j >= 0; j--)
				lcs[i][j] = ma.get(i).equals(mb.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		List<String> out = new ArrayList<>();
		for (int k = 0; k < head; k++)
			out.add("  " + a.get(k));
		int i = 0, j = 0;
		while (i < ma.size() || j < mb.size()) {
			if (i < ma.size() && j < mb.size() && ma.get(i).equals(mb.get(j))) {
				out.add("  " + ma.get(i++));
				j++;
			} else if (i < ma.size() && (j == mb.size() || lcs[i + 1][j] >= lcs[i][j + 1])) {
				out.add("- " + ma.get(i++));
			} else {
				out.add("+ " + mb.get(j++));
			}
		}
		for (int k = a.size() - tail; k < a.size(); k++)
			out.add("  " + a.get(k));
		for (String line : out)
			sb.append(line).append('\n');
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String host = args.length > 1 ? args[1] : "localhost";
		port = new FcsServer().start(host, port);
		System.out.println("stand-in FCS server listening on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
