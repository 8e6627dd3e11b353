/*
 * Stand-in for the eXtraWay server (proprietary, not available): one client connection. Each
 * request frame gets one reply frame, or an error frame carrying a vendor code (ServerCommand):
 *   801 document, attachment or collection not found   802 lock failure ("Protezione file non riuscita")
 *   803 invalid or unsupported request                  804 unknown selection
 *   805 appData not found                               800 / 895 query errors (QueryEngine)
 *   863, 864 no document reachable (Hier)
 * Per connection: the user, the current selection and the title rule of each archive. Locks belong
 * to the end user (NOTIFY_USER name, else the login user), so the same user may lock again.
 */
package xway.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

class Session implements Runnable
{
	final XwServer server;
	private final Socket socket;
	private String user, endUser;
	String address;
	/** archive name -> current selection id */
	final Map<String, String> current = new HashMap<>();
	/** archive name -> title rule set by 0x98 */
	final Map<String, String> titleRules = new HashMap<>();
	/** the open btrees (Btree) by handle */
	final Map<Integer, Btree> btrees = new HashMap<>();
	int lastHandle;

	Session(XwServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
		address = socket.getInetAddress().getHostAddress();
	}

	public void run()
	{
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			Frame f;
			while ((f = Frame.read(in)) != null) {
				Frame r;
				try {
					r = handle(f);
				} catch (XwException e) {
					r = f.error(e.code, e.getMessage());
				} catch (RuntimeException e) {
					r = f.error(803, e.toString());
				}
				r.write(out);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			server.sockets.remove(socket);
		}
	}

	/** the owner of locks and private collections */
	String owner()
	{
		return endUser != null && endUser.length() > 0 ? endUser : user;
	}

	/**
	 * writes an operation on document d to the activity register; the operation codes are those
	 * the register is filtered by (Viewregister): 2 new document, 3 changed document, 4 removed
	 */
	void register(Archive a, String id, int d) throws IOException
	{
		Document doc = d > 0 ? a.document(d) : null;
		server.register(Archive.now(), owner(), address, a.name, id, d > 0 ? "" + d : "", doc == null ? "" : doc.getDocumentElement().getAttribute("nrecord"));
	}

	private Frame handle(Frame f) throws XwException, IOException
	{
		Frame r = f.reply();
		switch (f.command) {
		case (byte)0xA0: // CHECK_USER: user\0pwd\0 scrambled (ServerConnection.checkUser)
			StringBuilder[] up = { new StringBuilder(), new StringBuilder() };
			for (int j = 0, seed = 0, p = 0; j < f.name.length && p < 2; j++) {
				seed++;
				if ((seed & 1) != 0)
					seed *= 2;
				int c = (f.name[j] - seed) & 0xff;
				if (c == 0)
					p++;
				else
					up[p].append((char)c);
			}
			// a refused login keeps the connection's previous user, as the client does
			boolean ok = server.checkUser(up[0].toString(), up[1].toString());
			user = ok ? up[0].toString() : user;
			r.size = ok ? 1 : -1;
			return r;
		case 0x75: // INFO: 0 ping, 1 info string
			if (f.sub == 1)
				r.data = "stand-in eXtraWay server\0".getBytes(StandardCharsets.ISO_8859_1);
			return r;
		}
		if (user == null)
			throw new XwException(803, "Utente non autenticato");
		if (f.command == (byte)0xA7) { // NOTIFY_USER
			endUser = f.string(0);
			int ip = f.offPad;
			address = ip == 0 ? socket.getInetAddress().getHostAddress() : (ip >>> 24) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
			return r;
		}
		String name = f.command == (byte)0xAC ? new String(f.name, encoding(f.data)).replace("\0", "") : f.nameString();
		if (f.command == 0x40 || f.command == 0x41) // btree files <archive>.idx|ths|thv|vcb
			name = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
		Archive a = server.archive(name);
		synchronized (a) {
			return handle(f, r, a);
		}
	}

	private Frame handle(Frame f, Frame r, Archive a) throws XwException, IOException
	{
		List<Integer> l;
		String id;
		switch (f.command) {
		case 0x39: // OPEN_DB
			r.data = a.dbHeader(f);
			return r;
		case 0x5E: // CLOSE_DB
			return r;
		case 0x4C: // GETDOC
			r.data = a.docRecord(f.nDoc, f);
			return r;
		case 0x38: // SELPOS: 16 number at position (0 = count), 16|64 also the doc record
			id = f.string(0);
			if (id.indexOf('*') >= 0)
				id = id.substring(0, id.indexOf('*'));
			l = a.sel(id);
			current.put(a.name, id);
			r.cancellato = 0;
			r.nDoc = f.nDoc <= 0 ? l.size() : f.nDoc <= l.size() ? l.get(f.nDoc - 1) : 0;
			if ((f.sub & 64) != 0)
				r.data = a.docRecord(r.nDoc, f);
			return r;
		case 0x53: // SAVEDOC: binary doc record, NDoc 0 = new; replies the saved record
			String xml = f.string(9 + f.getInt(5));
			if (xml.startsWith("<?x>"))
				xml = xml.substring(4, xml.lastIndexOf("<?/x>") > 4 ? xml.lastIndexOf("<?/x>") : xml.length());
			if (f.nDoc > 0)
				a.checkLock(f.nDoc, null, owner());
			r.nDoc = a.save(f.nDoc, Archive.parse(xml), owner());
			r.data = a.docRecord(r.nDoc, f);
			register(a, f.nDoc > 0 ? "3" : "2", r.nDoc);
			return r;
		case 0x55: // UNLOCK
			a.unlock(f.nDoc, null, owner());
			return r;
		case 0x5A: // REMOVEDOC
			a.checkLock(a.doc(f.nDoc) == null ? 0 : f.nDoc, null, owner());
			register(a, "4", f.nDoc);
			a.remove(f.nDoc, owner());
			return r;
		case 0x46: // FIND: query\0sort\0 (query in CP1252); 0x20 refine, 0x10 sort
			int end = Frame.nul(f.data, 0);
			String query = new String(f.data, 0, end, Charset.forName("windows-1252"));
			String sort = end < f.data.length ? f.string(end + 1) : "";
			int[] hits = QueryEngine.find(a, query);
			String cur = current.get(a.name);
			if ((f.sub & 0x20) != 0 && cur != null) {
				Set<Integer> in = new HashSet<>(a.sel(cur));
				hits = Arrays.stream(hits).filter(in::contains).toArray();
			}
			if ((f.sub & 0x10) != 0 && sort.length() > 0)
				hits = QueryEngine.sort(a, hits, sort);
			id = a.newSelection("3se", list(hits));
			current.put(a.name, id);
			r.name = id.getBytes(StandardCharsets.ISO_8859_1);
			r.nDoc = hits.length;
			if ((f.sub & 8) != 0)
				r.data = Btree.qkeys(f, a, query);
			return r;
		case 0x64: // SORT: selId\0rule\0 -> a new selection (not current)
			id = f.string(0);
			hits = QueryEngine.sort(a, a.sel(id).stream().mapToInt(Integer::intValue).toArray(), f.string(id.length() + 1));
			r.name = a.newSelection(id.startsWith("3co") ? "3co" : "3se", list(hits)).getBytes(StandardCharsets.ISO_8859_1);
			return r;
		case (byte)0x99: // SELECTION: 0x80 create empty, 0x41 add [int]xn selId\0, 4 arrange the current one
			if (f.sub == (byte)0x80) {
				id = a.newSelection("3se", new ArrayList<>());
				current.put(a.name, id);
				r.name = id.getBytes(StandardCharsets.ISO_8859_1);
			} else if (f.sub == 0x41) {
				id = f.string(f.nDoc * 4);
				l = a.sel(id);
				for (int i = 0; i < f.nDoc; i++)
					if (!l.contains(f.getInt(i * 4)))
						l.add(f.getInt(i * 4));
				current.put(a.name, id);
				r.nDoc = l.size();
			} else if (f.sub == 4) {
				// the pair list: numbers taken two by two, move the doc at 1-based position p1 to p2
				l = currentSel(a);
				Matcher m = Pattern.compile("\\d+").matcher(f.string(0));
				while (m.find()) {
					int from = Integer.parseInt(m.group()) - 1;
					if (!m.find())
						break;
					int to = Integer.parseInt(m.group()) - 1;
					if (from >= 0 && from < l.size() && to >= 0 && to < l.size())
						l.add(to, l.remove(from));
				}
			} else
				throw new XwException(803, "Operazione di selezione non supportata: " + f.sub);
			return r;
		case 0x4E: // SELREMOVE: position NDoc of the current selection
			l = currentSel(a);
			if (f.nDoc > 0 && f.nDoc <= l.size())
				l.remove(f.nDoc - 1);
			return r;
		case (byte)0xA5: // SELDELETE: removes every document of the selection from the archive
			for (int d : new ArrayList<>(a.sel(f.string(0))))
				if (a.document(d) != null) {
					register(a, "4", d);
					a.remove(d, owner());
				}
			return r;
		case (byte)0x98: // TITLERULE: 0 set, 1 restore
			if (f.sub == 0)
				titleRules.put(a.name, f.string(0));
			else
				titleRules.remove(a.name);
			return r;
		case (byte)0x95: // TITLES: 0 [int docNo]; else [int pos1]... [int 0] of the current selection
			List<Integer> docs = new ArrayList<>();
			if (f.sub == 0)
				docs.add(f.getInt(0));
			else {
				l = currentSel(a);
				for (int off = 0, p; off + 4 <= f.data.length && (p = f.getInt(off)) != 0; off += 4)
					docs.add(p > 0 && p <= l.size() ? l.get(p - 1) : 0);
			}
			Frame.Out o = f.out();
			for (int d : docs)
				o.putInt(d);
			for (int d : docs)
				o.putString(a.title(d, titleRules.get(a.name)));
			r.totDoc = (short)docs.size();
			r.data = o.toByteArray();
			return r;
		case (byte)0xA9: // ATTACH: 1 add, 2 get, 3 change; |0x20 temp area
			boolean temp = (f.sub & 0x20) != 0;
			if ((f.sub & 0x1f) == 2) {
				id = f.string(0);
				byte[] c = a.attach(id, temp);
				o = f.out().putString(id.indexOf('.') >= 0 ? id.substring(id.indexOf('.')) : ".");
				o.write(c, 0, c.length);
				r.data = o.toByteArray();
				r.offPad = c.length;
			} else {
				String ext = f.string(0);
				byte[] c = Arrays.copyOfRange(f.data, ext.length() + 1, f.data.length);
				r.data = f.out().putString(a.addAttach(ext, c, temp, (f.sub & 0x1f) == 3 ? f.nDoc : 0)).toByteArray();
			}
			return r;
		case (byte)0xAC: // XML: 1 XMLKeys, -1 XML command
			if (f.sub == 1)
				r.data = (a.xmlKeys() + "\0").getBytes(StandardCharsets.ISO_8859_1);
			else if (f.sub == (byte)0xFF) {
				Charset enc = encoding(f.data);
				int n = Frame.nul(f.data, 0);
				r.data = (XmlCommands.exec(this, a, new String(f.data, 0, n, enc), enc.name()) + "\0").getBytes(enc);
			} else
				throw new XwException(803, "Importazione XML non supportata");
			return r;
		case (byte)0xAD: // COLLECTION: |0x80 private (the owner's)
			String owner = (f.sub & 0x80) != 0 ? owner() : null;
			String arg = f.string(0);
			String reply = null;
			switch (f.sub & 0x7f) {
			case 1:
				reply = "(s:" + a.collections(owner) + ")";
				break;
			case 2:
			case 3:
				id = a.newSelection("3co", (f.sub & 0x7f) == 2 ? a.collection(owner, param(arg, "d")) : new ArrayList<>());
				current.put(a.name, id);
				reply = "(s:" + id + ")";
				break;
			case 5:
				a.removeCollection(owner, param(arg, "d"));
				break;
			case 6:
			case 9:
				a.saveCollection(owner, param(arg, "d"), a.sel(param(arg, "s")));
				break;
			case 0xd:
				String to = param(arg, "c"), toOwner = "1".equals(param(arg, "p")) ? null : owner();
				if (!"1".equals(param(arg, "o")) && a.hasCollection(toOwner, to))
					throw new XwException(803, "Collezione " + to + " gia' esistente");
				a.saveCollection(toOwner, to, a.collection(owner, param(arg, "d")));
				break;
			case 0xa:
				reply = a.appData(owner, param(arg, "fn"));
				break;
			case 0xb:
			case 0xc:
				a.appData(owner, param(arg, "fn"), arg.substring(arg.indexOf(')') + 1), (f.sub & 0x7f) == 0xb);
				break;
			default:
				throw new XwException(803, "Operazione su collezioni non supportata: " + (f.sub & 0x7f));
			}
			if (reply != null)
				r.data = (reply + "\0").getBytes(StandardCharsets.ISO_8859_1);
			return r;
		case 0x40: // btrees
		case 0x41:
			return Btree.exec(this, f, r, a, f.nameString().substring(f.nameString().lastIndexOf('.') + 1));
		case 0x60: // relations and hierarchy
		case 0x71:
		case 0x74:
		case 0x77:
		case (byte)0x90:
		case (byte)0x91:
		case (byte)0x92:
		case (byte)0x93:
		case (byte)0x94:
		case (byte)0x96:
		case (byte)0x97:
			return Hier.exec(this, f, r, a);
		}
		throw new XwException(803, "Comando " + Integer.toHexString(f.command & 0xff) + " non supportato");
	}

	List<Integer> currentSel(Archive a) throws XwException
	{
		String id = current.get(a.name);
		if (id == null)
			throw new XwException(804, "Nessuna selezione corrente");
		return a.sel(id);
	}

	static List<Integer> list(int[] docs)
	{
		List<Integer> l = new ArrayList<>();
		for (int d : docs)
			l.add(d);
		return l;
	}

	/** the value of (key:value) in a collection parameter string */
	private static String param(String arg, String key)
	{
		int s = arg.indexOf("(" + key + ":");
		if (s < 0)
			return "";
		s += key.length() + 2;
		int e = arg.indexOf(')', s);
		return arg.substring(s, e < 0 ? arg.length() : e);
	}

	/** the encoding of the XML declaration at the start of data, else ISO-8859-1 */
	static Charset encoding(byte[] data)
	{
		String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("^<\\?xml [^>]*encoding=\"([^\"]+)\"").matcher(head);
		try {
			return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
		} catch (RuntimeException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}
}
