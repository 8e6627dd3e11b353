/*
 * Stand-in for the interoperability web service of another register (another installation of the
 * product, not available here): the Axis 1.4 RPC service that Interoperabilita calls at
 * [codAmmAoo.]interoperabilitaConWebServices_URL. It answers, over SOAP 1.1 on HTTP:
 *   elaboraSegnatura(segnatura, codAmmAoo, extraParams), with the zip of the document's files as
 *     the attachment of a multipart/related request: "INFO: ..." with the number given to the
 *     message, or "ERROR: ..." when the segnatura is not XML with the root Segnatura;
 *   elaboraConfermaProtocollazione and elaboraAnnullamentoProtocollazione(xml, rifPosition,
 *     codAmmAoo): true when xml is XML with the root ConfermaRicezione, respectively
 *     AnnullamentoProtocollazione; false otherwise.
 * Each message is stored in a folder of its own, dataDir/<n>/: the first argument as
 * <Operation>.xml (Segnatura.xml for elaboraSegnatura), the other arguments in args.txt (one a
 * line) and the attachments as attachment-<k>.zip with their entries unpacked in attachment-<k>/.
 * With a user set (setUser), a request without its BASIC credentials gets HTTP 401.
 * In-process: InteropServer s = new InteropServer(dataDir); int port = s.start(0); ... s.stop();
 * the URL is http://127.0.0.1:<port>/services/Interoperabilita (any path is accepted).
 */
package interop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InteropServer {
	private final File dataDir;
	private HttpServer http;
	private String authorization;
	private int count;

	public InteropServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** requires BASIC credentials from now on */
	public void setUser(String user, String password) {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** listens on 127.0.0.1:port (0 = any free port); the bound port */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** the folders of the messages received, in order */
	public synchronized List<File> messages() {
		List<File> result = new ArrayList<>();
		for (int i = 1; i <= count; i++)
			result.add(new File(dataDir, "" + i));
		return result;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"interoperabilita\"");
				reply(ex, 401, "text/plain", "Unauthorized");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			List<byte[]> parts = new ArrayList<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/"))
				parts = parts(body, type.replaceFirst("(?is).*boundary=\"?([^\";]+)\"?.*", "$1"));
			else
				parts.add(body);
			Element op = (Element)DocumentHelper.parseText(new String(parts.get(0), StandardCharsets.UTF_8)).getRootElement().selectSingleNode("*[local-name()='Body']/*");
			List<String> args = new ArrayList<>();
			for (Iterator i = op.elementIterator(); i.hasNext();)
				args.add(((Element)i.next()).getText());
			String answer = store(op.getName(), args, parts.subList(1, parts.size()));
			String returnType = op.getName().equals("elaboraSegnatura") ? "xsd:string" : "xsd:boolean";
			reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<soapenv:Body><ns1:" + op.getName() + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:interoperabilita\">"
					+ "<" + op.getName() + "Return xsi:type=\"" + returnType + "\">" + escape(answer) + "</" + op.getName() + "Return>"
					+ "</ns1:" + op.getName() + "Response></soapenv:Body></soapenv:Envelope>");
		} catch (Exception e) {
			reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
					+ "<faultcode>soapenv:Server</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
		}
	}

	/** stores a message; the answer of the operation */
	private synchronized String store(String operation, List<String> args, List<byte[]> attachments) throws IOException {
		File dir = new File(dataDir, "" + (++count));
		dir.mkdirs();
		String first = args.isEmpty() ? "" : args.get(0);
		Files.write(new File(dir, (operation.equals("elaboraSegnatura") ? "Segnatura" : operation) + ".xml").toPath(), first.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "args.txt").toPath(), String.join("\n", args.subList(Math.min(1, args.size()), args.size())).getBytes(StandardCharsets.UTF_8));
		List<String> entries = new ArrayList<>();
		for (int k = 0; k < attachments.size(); k++) {
			Files.write(new File(dir, "attachment-" + (k + 1) + ".zip").toPath(), attachments.get(k));
			File unpacked = new File(dir, "attachment-" + (k + 1));
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(attachments.get(k)))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					File f = new File(unpacked, new File(e.getName()).getName());
					if (e.isDirectory())
						continue;
					unpacked.mkdirs();
					Files.write(f.toPath(), zip.readAllBytes());
					entries.add(f.getName());
				}
			}
		}
		boolean segnatura = operation.equals("elaboraSegnatura");
		String root = segnatura ? "Segnatura" : operation.equals("elaboraConfermaProtocollazione") ? "ConfermaRicezione" : "AnnullamentoProtocollazione";
		try {
			if (!DocumentHelper.parseText(first).getRootElement().getName().equals(root))
				return segnatura ? "ERROR: messaggio " + count + " senza Segnatura" : "false";
		} catch (DocumentException e) {
			return segnatura ? "ERROR: Segnatura.xml non leggibile (" + e.getMessage() + ")" : "false";
		}
		if (!segnatura)
			return "true";
		return "INFO: Ricevuto come messaggio " + count + " (Segnatura.xml" + (entries.isEmpty() ? "" : ", " + String.join(", ", entries)) + ")";
	}

	/** the parts of a multipart body, without their headers */
	private static List<byte[]> parts(byte[] body, String boundary) {
		// ISO-8859-1 keeps one char a byte
		String s = new String(body, StandardCharsets.ISO_8859_1);
		List<byte[]> parts = new ArrayList<>();
		String delimiter = "--" + boundary;
		for (int start = s.indexOf(delimiter); start >= 0;) {
			int next = s.indexOf("\r\n" + delimiter, start + delimiter.length());
			if (next < 0)
				break;
			String part = s.substring(start + delimiter.length(), next);
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0)
				parts.add(part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
			start = next + 2;
		}
		return parts;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
