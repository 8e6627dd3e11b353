/*
 * Stand-in for the eXtraWay server (proprietary, not available): the btrees of an archive
 * (ServerConnection.readKey), MSG_BTREE 0x40 and MSG_VOCAB 0x41. The name field is the file <archive>.idx,
 * .ths, .thv or .vcb; 0x40/2 and 0x41/0 open a handle (size), with its own cursor, that 0x40/3 and
 * 0x41/1 close. Keys sort as unsigned bytes.
 *   idx       the index, read only: for each <key> of archive.xml and each live document the keys
 *             of QueryEngine.keys, after the key number Db.keyString2IdxNumber gives its id XML_x:
 *             0x01 0xFE 0x80|(x>>7&0xFE) 0x80|(x&0xFF). The value read is the frequency (number of
 *             documents) with Cancellato 1, else the offset: the 1-based position of the key in the
 *             index, which 0x41/2 turns into a 16-byte vocabulary record with the frequency at 12.
 *             Sub bit 0x80 counts over the documents of the session's current selection only.
 *   ths, thv  thesaurus keys (ThsKey) with the value given at insert (11, OffPad) and delete (12),
 *             kept in ths.txt / thv.txt: one key a line in hexadecimal, a space, the value.
 * The key of a request follows its prefixes:
 *   "[code,\x01]" (sub 0x40, translate): a key of an idx <key> with th_key="n" is read as the key,
 *             0x01 and the child of the first ths key "n term 0x01 rel" (term = the key's text
 *             without a leading space; rel = the number of <rel dval="rel,code,..."> or code itself).
 *   "[(fmin:n)(fmax:n)(rmin:n)(rmax:n)(minK)(maxK)(regexp:r)]" (sub 0x20, or any buffer starting
 *             with '['): only the keys with fmin <= frequency <= fmax, rmin <= frequency * 100 /
 *             documents <= rmax, minK <= text and (text <= maxK or text starting with maxK), text
 *             matching r as a whole; the first bare group is minK, the second maxK. The text is the
 *             key after its key number.
 * A thesaurus term is the whole value of its idx key (see translate): an exact read (9) of a key
 * with th_key whose text is not found reads ' ' + text.
 * Replies: 9 exact: NDoc 1 if found. 10 greater or equal, 16 smaller or equal: NDoc 3 the key read
 * equals the request key, 2 it starts with it (longer: greater only), 1 another key, 0 none. Both
 * with data key\0 and OffPad the value. 5 next, 6 previous, 7 first, 8 last: up to NDoc (at least 1)
 * keys as key\0[int value]..., then \0 (previous ones nearest first); OffPad = the value of the
 * first, 0 for none. Every read leaves the cursor on the last key read, or on the request key.
 * 13 (keysEx, by the name field without a handle) gives thesaurus paths, see keysEx.
 */
package xway.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

class Btree
{
	static final Comparator<byte[]> ORDER = Arrays::compareUnsigned;

	/** idx, ths or thv */
	final String kind;
	/** the key at the cursor: empty before the first key, null after the last */
	byte[] cursor = new byte[0];

	Btree(String kind)
	{
		this.kind = kind;
	}

	static Frame exec(Session s, Frame f, Frame r, Archive a, String kind) throws XwException
	{
		int op = f.sub & 0x1f;
		if (f.command == 0x41 && op == 2) {
			int freq = 0;
			for (int[] v : index(a, null).values())
				if (v[1] == f.offPad)
					freq = v[0];
			r.data = f.wrap(new byte[16]).putInt(12, freq).array();
			return r;
		}
		if (f.command == 0x41 ? op == 0 : op == 2) {
			if (!Arrays.asList("idx", "ths", "thv", "vcb").contains(kind))
				throw new XwException(803, "Btree sconosciuto: " + kind);
			r.size = ++s.lastHandle;
			s.btrees.put(r.size, new Btree(kind));
			return r;
		}
		if (f.command == 0x41 || op == 3) {
			s.btrees.remove(f.size);
			return r;
		}
		if (op == 13) // no handle: the name field says the btree
			return keysEx(f, r, kind.equals("idx") ? index(a, null) : thesaurus(a, kind));
		Btree b = s.btrees.get(f.size);
		if (b == null || b.kind.equals("vcb"))
			throw new XwException(803, "Handle di btree non valido: " + f.size);
		boolean idx = b.kind.equals("idx");
		List<Integer> sel = idx && (f.sub & 0x80) != 0 ? s.currentSel(a) : null;
		TreeMap<byte[], int[]> keys = idx ? index(a, sel) : thesaurus(a, b.kind);
		String t = new String(f.data, StandardCharsets.ISO_8859_1);
		int p = 0;
		String code = null;
		if ((f.sub & 0x40) != 0 && t.startsWith("[")) {
			code = t.substring(1, t.indexOf(','));
			p = t.indexOf(']') + 1;
		}
		long[] lim = { -1, -1, -1, -1 };
		String minK = null, maxK = null;
		Pattern re = null;
		if (t.startsWith("[", p)) {
			for (p++; t.startsWith("(", p);) {
				int e = t.startsWith("(regexp:", p) ? t.indexOf(")]", p) : t.indexOf(')', p);
				String g = t.substring(p + 1, e);
				int n = Arrays.asList("fmin:", "fmax:", "rmin:", "rmax:").indexOf(g.length() > 5 ? g.substring(0, 5) : g);
				if (g.startsWith("regexp:"))
					re = Pattern.compile(g.substring(7));
				else if (n >= 0)
					lim[n] = Long.parseLong(g.substring(5));
				else if (minK == null)
					minK = g;
				else
					maxK = g;
				p = e + 1;
			}
			p++;
		}
		int end = t.indexOf('\0', p);
		byte[] key = Arrays.copyOfRange(f.data, p, end < 0 ? f.data.length : end);
		long docs = sel != null ? sel.size() : a.docNumbers().size();
		String lo = minK, hi = maxK;
		Pattern rx = re;
		Predicate<Map.Entry<byte[], int[]>> ok = e -> {
			long fr = e.getValue()[0];
			String text = new String(e.getKey(), StandardCharsets.ISO_8859_1).substring(keySize(e.getKey(), 0));
			return (lim[0] < 0 || fr >= lim[0]) && (lim[1] < 0 || fr <= lim[1]) && (lim[2] < 0 || fr * 100 >= lim[2] * docs)
					&& (lim[3] < 0 || fr * 100 <= lim[3] * docs) && (lo == null || text.compareTo(lo) >= 0)
					&& (hi == null || text.compareTo(hi) <= 0 || text.startsWith(hi)) && (rx == null || rx.matcher(text).matches());
		};
		for (KeyDef k : a.keyDefs())
			if (op == 9 && idx && !keys.containsKey(key) && !a.keyAttribute(k, "th_key").isEmpty() && startsWith(key, keyNumber(k.number)))
				key = concat(keyNumber(k.number), new byte[] { ' ' }, Arrays.copyOfRange(key, 4, key.length));
		int v = f.cancellato != 0 ? 0 : 1;
		Map.Entry<byte[], int[]> e;
		Frame.Out o = f.out();
		switch (op) {
		case 9:
		case 10:
		case 16:
			e = step(keys, key, op != 16, true, ok);
			if (op == 9 && e != null && !Arrays.equals(e.getKey(), key))
				e = null;
			b.cursor = e == null ? key : e.getKey();
			r.nDoc = e == null ? 0 : Arrays.equals(e.getKey(), key) ? (op == 9 ? 1 : 3) : startsWith(e.getKey(), key) ? 2 : 1;
			if (e != null) {
				r.offPad = e.getValue()[v];
				byte[] k = translate(a, idx, e.getKey(), code);
				o.write(k, 0, k.length);
				o.write(0);
				r.data = o.toByteArray();
			}
			return r;
		case 5:
		case 6:
		case 7:
		case 8:
			boolean up = op == 5 || op == 7;
			if (op >= 7)
				b.cursor = op == 7 ? new byte[0] : null;
			r.offPad = 0;
			int n = 0;
			for (; n < Math.max(f.nDoc, 1); n++) {
				if ((e = step(keys, b.cursor, up, false, ok)) == null) {
					b.cursor = up ? null : new byte[0];
					break;
				}
				b.cursor = e.getKey();
				if (n == 0)
					r.offPad = e.getValue()[v];
				byte[] k = translate(a, idx, e.getKey(), code);
				o.write(k, 0, k.length);
				o.write(0);
				o.putInt(e.getValue()[v]);
			}
			o.write(0);
			r.nDoc = n;
			r.data = o.toByteArray();
			return r;
		case 11:
		case 12:
			if (idx)
				throw new XwException(803, "L'indice si aggiorna solo dai documenti");
			r.nDoc = op == 11 ? (keys.put(key, new int[] { f.offPad, f.offPad }) == null ? 1 : 0) : (keys.remove(key) == null ? 0 : 1);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<byte[], int[]> k : keys.entrySet())
				sb.append(HexFormat.of().formatHex(k.getKey())).append(' ').append(k.getValue()[0]).append('\n');
			Archive.write(new File(a.dir, b.kind + ".txt"), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			return r;
		}
		throw new XwException(803, "Operazione su btree non supportata: " + op);
	}

	/** the first entry from k (null = after the last) upwards or downwards that passes ok */
	private static Map.Entry<byte[], int[]> step(TreeMap<byte[], int[]> m, byte[] k, boolean up, boolean inclusive, Predicate<Map.Entry<byte[], int[]>> ok)
	{
		Map.Entry<byte[], int[]> e = k == null ? (up ? null : m.lastEntry()) : up ? (inclusive ? m.ceilingEntry(k) : m.higherEntry(k)) : (inclusive ? m.floorEntry(k) : m.lowerEntry(k));
		while (e != null && !ok.test(e))
			e = up ? m.higherEntry(e.getKey()) : m.lowerEntry(e.getKey());
		return e;
	}

	/** the key of Db.keyString2IdxNumber for the id XML_x */
	static byte[] keyNumber(int x)
	{
		int kn = 1 | 0xfe00 | (((x & 0xff) | ((x << 1) & 0xff00) | 0x8080) << 16);
		return new byte[] { (byte)kn, (byte)(kn >> 8), (byte)(kn >> 24), (byte)(kn >> 16) };
	}

	/** the size of the key number at p: 4 when extended (Db.isKeyPath), else 1 */
	static int keySize(byte[] b, int p)
	{
		return b.length > p + 3 && (b[p + 1] & 0xff) == 0xfe && (b[p + 2] & 0x80) != 0 && (b[p + 3] & 0x80) != 0 ? 4 : 1;
	}

	static boolean startsWith(byte[] b, byte[] prefix)
	{
		return b.length >= prefix.length && Arrays.equals(b, 0, prefix.length, prefix, 0, prefix.length);
	}

	static byte[] concat(byte[]... parts)
	{
		byte[] r = new byte[0];
		for (byte[] p : parts) {
			int l = r.length;
			r = Arrays.copyOf(r, l + p.length);
			System.arraycopy(p, 0, r, l, p.length);
		}
		return r;
	}

	/** key -> {frequency, offset} of the live documents, or of sel; cached for all the documents */
	static TreeMap<byte[], int[]> index(Archive a, List<Integer> sel)
	{
		if (sel == null && a.index != null && a.indexVersion == a.version)
			return a.index;
		TreeMap<byte[], int[]> m = new TreeMap<>(ORDER);
		for (int d : sel == null ? a.docNumbers() : new TreeSet<>(sel)) {
			Document doc = a.document(d);
			if (doc != null)
				for (KeyDef k : a.keyDefs())
					for (String t : QueryEngine.keys(doc, k))
						m.computeIfAbsent(concat(keyNumber(k.number), t.getBytes(StandardCharsets.ISO_8859_1)), x -> new int[2])[0]++;
		}
		int i = 0;
		for (int[] v : m.values())
			v[1] = ++i;
		if (sel == null) {
			a.index = m;
			a.indexVersion = a.version;
		}
		return m;
	}

	/** key -> {value, value} of ths.txt or thv.txt */
	static TreeMap<byte[], int[]> thesaurus(Archive a, String kind) throws XwException
	{
		TreeMap<byte[], int[]> m = a.thesauri.get(kind);
		if (m == null) {
			a.thesauri.put(kind, m = new TreeMap<>(ORDER));
			File file = new File(a.dir, kind + ".txt");
			if (file.exists())
				for (String line : new String(Archive.read(file), StandardCharsets.ISO_8859_1).split("\n"))
					if (line.indexOf(' ') > 0) {
						int v = Integer.parseInt(line.substring(line.indexOf(' ') + 1).trim());
						m.put(HexFormat.of().parseHex(line.substring(0, line.indexOf(' '))), new int[] { v, v });
					}
		}
		return m;
	}

	/** the idx key followed by 0x01 and its translation by the relation code, when there is one */
	private static byte[] translate(Archive a, boolean idx, byte[] key, String code) throws XwException
	{
		if (!idx || code == null || key.length < 4)
			return key;
		for (KeyDef k : a.keyDefs()) {
			String th = a.keyAttribute(k, "th_key");
			if (th.isEmpty() || !startsWith(key, keyNumber(k.number)))
				continue;
			int rel = code.matches("\\d+") ? Integer.parseInt(code) : 0;
			for (String dval : a.relations)
				if (dval.split(",").length > 1 && dval.split(",")[1].trim().equals(code))
					rel = Integer.parseInt(dval.split(",")[0].trim());
			String term = new String(key, 4, key.length - 4, StandardCharsets.ISO_8859_1).replaceFirst("^ ", "");
			byte[] from = concat(new byte[] { (byte)Integer.parseInt(th) }, term.getBytes(StandardCharsets.ISO_8859_1), new byte[] { 1, (byte)rel });
			byte[] found = thesaurus(a, "ths").ceilingKey(from);
			if (found != null && startsWith(found, from) && found.length > from.length)
				return concat(key, new byte[] { 1 }, Arrays.copyOfRange(found, from.length + 1, found.length));
		}
		return key;
	}

	/**
	 * 0x40/13, thesaurus paths (KeyPathList): rec = vrels\0 xrels\0 common\0 domain keyNo start\0
	 * [lastrel]\0 bound\0, NDoc = count, bit 31 backwards.
	 */
	private static Frame keysEx(Frame f, Frame r, TreeMap<byte[], int[]> ths)
	{
		byte[] d = f.data;
		int[] p = { 0 };
		byte[] vrels = field(d, p), xrels = field(d, p);
		field(d, p);
		byte domain = d[p[0]++];
		byte[] kn = Arrays.copyOfRange(d, p[0], p[0] += keySize(d, p[0]));
		byte[] start = field(d, p), last = field(d, p), bound = field(d, p);
		List<Integer> seps = new ArrayList<>();
		for (int i = 0; i < start.length; i++)
			if (start[i] == 1 && i + 1 < start.length) {
				start[i + 1] &= 0x7f; // Broker may write a vfrels flag there
				seps.add(i++);
			}
		int s = seps.isEmpty() ? start.length : seps.get(seps.size() - 1);
		byte[] parent = Arrays.copyOfRange(start, seps.size() < 2 ? 0 : seps.get(seps.size() - 2) + 2, s);
		TreeSet<byte[]> rows = new TreeSet<>(ORDER);
		if (s == 1 && start[0] == 2) {
			// the virtual root: every term with keys
			for (byte[] k : ths.keySet())
				if (startsWith(k, kn))
					for (int i = kn.length; i < k.length; i++)
						if (k[i] == 1) {
							rows.add(Arrays.copyOfRange(k, kn.length, i));
							break;
						}
		} else
			walk(ths, kn, Arrays.copyOf(start, s), parent, new HashSet<>(), vrels, xrels, last.length > 0 ? last[0] & 0xff : -1, domain, rows);
		boolean back = f.nDoc < 0;
		List<byte[]> out = new ArrayList<>();
		for (byte[] row : back ? rows.headSet(start, true).descendingSet() : rows.tailSet(start, true)) {
			if (out.size() >= (f.nDoc & 0x7fffffff) || bound.length > 0 && (back ? ORDER.compare(row, bound) < 0 : ORDER.compare(row, bound) > 0))
				break;
			out.add(back ? 0 : out.size(), row);
		}
		Frame.Out o = f.out();
		for (byte[] row : out) {
			o.write(row, 0, row.length);
			o.write(0);
		}
		r.nDoc = out.size();
		r.data = o.toByteArray();
		return r;
	}

	/** adds the paths below term (path ends with it); a relation of vrels with 0x80 is walked further */
	private static void walk(TreeMap<byte[], int[]> ths, byte[] kn, byte[] path, byte[] term, Set<String> onPath, byte[] vrels, byte[] xrels, int last, byte domain, TreeSet<byte[]> rows)
	{
		byte[] from = concat(kn, term, new byte[] { 1 });
		onPath.add(new String(term, StandardCharsets.ISO_8859_1));
		for (byte[] k : ths.tailMap(from, true).keySet()) {
			if (!startsWith(k, from))
				break;
			if (k.length < from.length + 2)
				continue;
			int rel = k[from.length] & 0xff, shown = -1;
			for (byte vr : vrels)
				if ((vr & 0x7f) == rel)
					shown = vr & 0xff;
			boolean excluded = false;
			for (byte xr : xrels)
				excluded |= (xr & 0xff) == rel;
			if (shown < 0 && rel != last || excluded || domain != -1 && k[from.length + 1] != domain)
				continue;
			byte[] child = Arrays.copyOfRange(k, from.length + 2, k.length);
			byte[] row = concat(path, new byte[] { 1, (byte)rel }, child);
			rows.add(row);
			if (shown >= 0x80 && !onPath.contains(new String(child, StandardCharsets.ISO_8859_1)))
				walk(ths, kn, row, child, onPath, vrels, xrels, last, domain, rows);
		}
		onPath.remove(new String(term, StandardCharsets.ISO_8859_1));
	}

	/** the bytes from p[0] to the next NUL, p[0] moved past it */
	private static byte[] field(byte[] d, int[] p)
	{
		int s = p[0];
		p[0] = Frame.nul(d, s);
		return Arrays.copyOfRange(d, s, p[0]++);
	}

	/**
	 * The QKeys of a find (mode 0x08): [short n], then for each word (or " whole value") of each
	 * [alias]=value term of the query the alias' key number, the word, ':', the number of documents
	 * that [alias]=word finds, and \0.
	 */
	static byte[] qkeys(Frame f, Archive a, String query) throws XwException
	{
		Frame.Out o = f.out();
		o.write(0);
		o.write(0);
		int n = 0;
		Matcher m = Pattern.compile("\\[([^\\]?{][^\\]]*)\\]\\s*=\\s*(\"[^\"]*\"|[^\\s()\\[\\]\"]+)").matcher(query);
		while (m.find())
			for (String alias : m.group(1).split(",")) {
				KeyDef k = a.alias(alias.trim());
				if (k == null)
					continue;
				String v = m.group(2);
				List<String> terms = new ArrayList<>();
				if (v.startsWith("\" "))
					terms.add(" " + v.substring(1, v.length() - 1).trim());
				else
					for (String w : v.replace("\"", "").toLowerCase().split("[^\\p{L}\\p{N}*?]+"))
						if (w.length() > 0)
							terms.add(w);
				for (String w : terms) {
					byte[] b = concat(keyNumber(k.number), (w + ":" + QueryEngine.find(a, "[" + alias.trim() + "]=" + (w.startsWith(" ") ? "\"" + w + "\"" : w)).length).getBytes(StandardCharsets.ISO_8859_1));
					o.write(b, 0, b.length);
					o.write(0);
					n++;
				}
			}
		byte[] b = o.toByteArray();
		f.wrap(b).putShort(0, (short)n);
		return b;
	}
}
