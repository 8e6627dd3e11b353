/*
 * Stand-in for the eXtraWay server (proprietary, not available): the XML command sub-protocol
 * (0xAC/FF, XMLCommand of module 001). The request <cmd c= bits= ...>[<bst>content</bst>]</cmd> is read
 * leniently as text; the reply is <?xml ... encoding="E"?><rsp ack="1" e="0" [chk=]>...</rsp> in the
 * request's encoding. Errors come back as error frames (XwException). A save is written to the
 * activity register (operation 2 new document, 3 changed document, Session.register).
 */
package xway.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class XmlCommands
{
	static final String[] REGISTER = { "tstamp", "usr", "ip", "arc", "id", "num", "num2" };

	static String exec(Session s, Archive a, String text, String enc) throws XwException, IOException
	{
		int start = text.indexOf("<cmd");
		if (start < 0)
			throw new XwException(803, "Comando XML non valido");
		int stop = text.indexOf('>', start);
		Map<String, String> at = new HashMap<>();
		Matcher m = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"").matcher(text.substring(start, stop < 0 ? text.length() : stop));
		while (m.find())
			at.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
		int b = text.indexOf("<bst"), be = text.lastIndexOf("</bst>");
		String bst = b >= 0 && be > b ? text.substring(text.indexOf('>', b) + 1, be) : "";
		int c = num(at.get("c")), bits = num(at.get("bits")), d = num(at.get("d"));
		String owner = s.owner(), chk = null, body = "";
		Document doc;
		switch (c) {
		case 2: // load, bit 1 lock
			doc = a.doc(d);
			if ((bits & 1) != 0)
				chk = a.lock(d, owner);
			body = "<bst>" + Archive.toXml(doc.getDocumentElement(), enc) + "</bst>";
			break;
		case 3: // save (bits 4: and unlock, 0x40: keep the lock); without content: unlock d with chk
			// (the reply carries the archive's counts, which the broker reads after a command on d=0)
			if (bst.trim().isEmpty()) {
				a.unlock(d, at.get("chk"), owner);
				body = dtl("docs.tot", a.counter("doc")) + dtl("docs.idx", a.docNumbers().size()) + dtl("docs.del", a.counter("deleted"));
			} else {
				doc = Archive.parse(bst);
				if (d > 0)
					a.checkLock(d, at.get("chk"), owner);
				String op = d > 0 ? "3" : "2";
				d = a.save(d, doc, owner);
				s.register(a, op, d);
				if ((bits & 0x40) == 0)
					a.unlock(d, at.get("chk"), owner);
				body = dtl("ndoc", d) + dtl("docs.tot", a.counter("doc")) + dtl("docs.idx", a.docNumbers().size()) + dtl("docs.del", a.counter("deleted"));
			}
			break;
		case 4: // bits 2: thesaurus relations; else (12, 6) lock info of d, of usr or of all
			if ((bits & 4) == 0)
				for (String rel : a.relations)
					body += dtl("rel", rel);
			else {
				body = "<documents>";
				for (Map.Entry<Integer, String[]> e : a.locks().entrySet())
					if ((d <= 0 || e.getKey() == d) && (at.get("usr") == null || at.get("usr").equals(e.getValue()[1])))
						body += "<document physdoc=\"" + e.getKey() + "\"><usr>" + Archive.esc(e.getValue()[1]) + "</usr><time>" + e.getValue()[2] + "</time></document>";
				body += "</documents>";
			}
			break;
		case 5: // the archive's conf.xml and DTD
			Archive t = at.containsKey("arc") ? s.server.archive(at.get("arc")) : a;
			java.io.File conf = new java.io.File(t.dir, "conf.xml"), dtd = new java.io.File(t.dir, "conf.dtd");
			byte[] cb = conf.isFile() ? Archive.read(conf) : "<conf/>".getBytes(StandardCharsets.UTF_8);
			String cx = new String(cb, new String(cb, StandardCharsets.ISO_8859_1).startsWith("<?xml ") ? Session.encoding(cb) : StandardCharsets.UTF_8);
			if (!cx.startsWith("<?xml "))
				cx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + cx;
			body = "<bst><![CDATA[" + cx + "]]></bst>" + (dtd.isFile() ? "<bst2><![CDATA[" + new String(Archive.read(dtd), StandardCharsets.UTF_8) + "]]></bst2>" : "");
			break;
		case 8: // export a selection (sel) or a physdoc range (num, num2) to an attachment
			List<Integer> list = new ArrayList<>();
			if (at.containsKey("sel"))
				list.addAll(a.sel(at.get("sel")));
			else
				for (int n : a.docNumbers())
					if (n >= num(at.get("num")) && (num(at.get("num2")) <= 0 || n <= num(at.get("num2"))))
						list.add(n);
			// a bst holds a stylesheet that filters each document (the fields to include or exclude)
			Transformer filter = bst.trim().isEmpty() ? null : stylesheet(bst.trim());
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xw_export>");
			for (int n : list)
				if (a.document(n) != null && filter == null)
					x.append(Archive.toXml(a.document(n).getDocumentElement(), "UTF-8"));
				else if (a.document(n) != null) {
					StringWriter w = new StringWriter();
					try {
						filter.transform(new DOMSource(a.document(n)), new StreamResult(w));
					} catch (TransformerException e) {
						throw new XwException(803, "Filtro di esportazione non valido: " + e.getMessage());
					}
					x.append(w);
				}
			// bit 30: also the documents' attachments (xw:file/@name), a gzipped tar
			String info = (bits & (1 << 30)) != 0 ? a.addAttach(".gz", tarGz(a, list), false, 0) : "";
			body = dtl("file", a.addAttach(".xml", x.append("</xw_export>").toString().getBytes(StandardCharsets.UTF_8), false, 0)) + dtl("info", info) + dtl("count", list.size());
			break;
		case 9: // the dictionary of key fn (dict.txt, "fn\tvalue" lines): a new value is added, a known one checked
			java.io.File df = new java.io.File(a.dir, "dict.txt");
			String entry = at.get("fn") + "\t" + at.getOrDefault("key", "") + "\n", dict = df.isFile() ? new String(Archive.read(df), StandardCharsets.UTF_8) : "";
			boolean known = ("\n" + dict).contains("\n" + entry);
			if (!known)
				Archive.write(df, (dict + entry).getBytes(StandardCharsets.UTF_8));
			body = dtl("added", known ? 0 : 1);
			break;
		case 10: // CheckDocument: bits 2 the first doc from position num of sel (16 reversed) not locked by
			// others, else the doc d; locked unless bit 0x20
			list = new ArrayList<>((bits & 2) != 0 ? a.sel(at.get("sel")) : Collections.singletonList(d));
			if ((bits & 16) != 0)
				Collections.reverse(list);
			for (int i = (bits & 2) != 0 ? Math.max(num(at.get("num")), 1) - 1 : 0; i < list.size(); i++) {
				d = list.get(i);
				if (a.document(d) == null || ((bits & 2) != 0 && a.lockedByOther(d, owner)))
					continue;
				if ((bits & 0x20) == 0)
					chk = a.lock(d, owner);
				body = dtl("num", i + 1) + dtl("ndoc", d) + "<bst>" + Archive.toXml(a.doc(d).getDocumentElement(), enc) + "</bst>";
				break;
			}
			break;
		case 12: // the activity register, filtered by arc, usr, ip, id, num, num2 (comma lists), tstamp from[-to]
			String[] ts = at.getOrDefault("tstamp", "").split("-", 2);
			body = "<register>";
			for (String[] e : s.server.register()) {
				boolean ok = e.length == REGISTER.length && e[0].compareTo(ts[0]) >= 0 && (ts.length < 2 || ts[1].isEmpty() || e[0].substring(0, 8).compareTo(ts[1]) <= 0);
				for (int i = 1; ok && i < REGISTER.length; i++)
					ok = at.getOrDefault(REGISTER[i], "").isEmpty() || Arrays.asList(at.get(REGISTER[i]).split(",")).contains(e[i]);
				if (ok) {
					body += "<op";
					for (int i = 0; i < REGISTER.length; i++)
						body += " " + REGISTER[i] + "=\"" + Archive.esc(e[i]) + "\"";
					body += "/>";
				}
			}
			body += "</register>";
			break;
		case 13: // query (module 003): bits 0 the hits' XML, bit 4 CSV lines physdoc;unit;nrecord in CDATA
			String q = bst;
			if (q.contains("<![CDATA["))
				q = q.substring(q.indexOf("<![CDATA[") + 9, q.lastIndexOf("]]>") > 0 ? q.lastIndexOf("]]>") : q.length());
			int[] hits = QueryEngine.find(a, q.trim());
			StringBuilder sb = new StringBuilder((bits & 4) != 0 ? "<![CDATA[" : "<hits n=\"" + hits.length + "\">");
			for (int n : hits) {
				org.w3c.dom.Element root = a.doc(n).getDocumentElement();
				if ((bits & 4) != 0)
					sb.append(n).append(';').append(root.getNodeName()).append(';').append(root.getAttribute("nrecord")).append('\n');
				else
					sb.append("<hit physdoc=\"").append(n).append("\">").append(Archive.toXml(root, enc)).append("</hit>");
			}
			body = sb.append((bits & 4) != 0 ? "]]>" : "</hits>").toString();
			break;
		default:
			throw new XwException(803, "Comando XML " + c + " non supportato");
		}
		return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?><rsp ack=\"1\" e=\"0\"" + (chk == null ? "" : " chk=\"" + chk + "\"") + ">" + body + "</rsp>";
	}

	/** the stylesheet xsl (the JDK's XSLT), writing no XML declaration */
	static Transformer stylesheet(String xsl) throws XwException
	{
		try {
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer(new StreamSource(new StringReader(xsl)));
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			return t;
		} catch (TransformerException e) {
			throw new XwException(803, "Filtro di esportazione non valido: " + e.getMessage());
		}
	}

	/** the attachments of the documents as a gzipped tar (ustar), one entry per attachment id */
	static byte[] tarGz(Archive a, List<Integer> list) throws XwException, IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			for (int n : list) {
				NodeList files = a.document(n) == null ? null : a.document(n).getElementsByTagName("xw:file");
				for (int i = 0; files != null && i < files.getLength(); i++) {
					String id = ((org.w3c.dom.Element)files.item(i)).getAttribute("name");
					byte[] c = a.attach(id, false), h = new byte[512];
					String[] fields = { id, "0000644", "0000000", "0000000", String.format("%011o", c.length), String.format("%011o", System.currentTimeMillis() / 1000) };
					int[] at = { 0, 100, 108, 116, 124, 136 };
					for (int f = 0; f < fields.length; f++)
						System.arraycopy(fields[f].getBytes(StandardCharsets.ISO_8859_1), 0, h, at[f], fields[f].length());
					h[156] = '0';
					System.arraycopy("ustar\00000".getBytes(StandardCharsets.ISO_8859_1), 0, h, 257, 8);
					Arrays.fill(h, 148, 156, (byte)' ');
					int sum = 0;
					for (byte b : h)
						sum += b & 0xff;
					System.arraycopy(String.format("%06o\0 ", sum).getBytes(StandardCharsets.ISO_8859_1), 0, h, 148, 8);
					out.write(h);
					out.write(c);
					out.write(new byte[(512 - c.length % 512) % 512]);
				}
			}
			out.write(new byte[1024]);
		}
		return bytes.toByteArray();
	}

	static String dtl(String type, Object value)
	{
		return "<dtl dtype=\"" + type + "\" dval=\"" + Archive.esc(String.valueOf(value)) + "\"/>";
	}

	/** a number as the commands write it: decimal, or hex with x / 0x; absent = 0 */
	static int num(String v)
	{
		if (v == null || v.isEmpty())
			return 0;
		v = v.trim().toLowerCase();
		if (v.startsWith("0x") || v.startsWith("x"))
			return (int)Long.parseLong(v.substring(v.indexOf('x') + 1), 16);
		return (int)Long.parseLong(v);
	}
}
