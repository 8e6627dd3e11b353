/*
 * Stand-in for the eXtraWay server (proprietary, not available): the query engine. Evaluates the
 * query language of Broker.find over the live documents of an archive (no persistent index: each
 * term walks the documents), sorts by "xml(xpart:/path)" rules and gives the index keys of a document.
 *
 * Paths: /root/elem/@attr; a '*' step is any element and, when an element step follows, also spans
 * several levels (the apps look for xw:file right under a '*' root, but it sits in /doc/files). Names
 * are compared as qualified names (xw:file). A last step "@a|@b|@c" is a composite key: the attribute
 * values of one element joined by '|' (e.g. "RPA|P123|" with an empty last part).
 */
package xway.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QueryEngine
{
	/** value kinds: any value, empty value, whole value, all words, phrase, {a,b} list, {from|to} range */
	private static final int ANY = 0, EMPTY = 1, WHOLE = 2, WORDS = 3, PHRASE = 4, LIST = 5, RANGE = 6;

	/** the idxmode used for paths that are not declared as keys: words and whole value */
	private static final int FREE = KeyDef.ALFA | KeyDef.MULTI;

	/** a query value */
	private static class Val
	{
		int kind;
		/** the value as written (for [?SEL]) and lower-cased */
		String raw, text;
		/** the words, lower case, with their wildcards */
		List<String> words;
		String from, to;
		List<Val> items;

		Val(int kind, String raw)
		{
			this.kind = kind;
			this.raw = raw;
			this.text = raw.toLowerCase();
			this.words = tokens(raw, true);
		}
	}

	/** a field selector: paths with their idxmode, the unit type ('U') or a selection ('S') */
	private static class Field
	{
		char kind = 'P';
		List<String> paths = new ArrayList<>();
		List<Integer> modes = new ArrayList<>();
	}

	/** a node found at a path (an attribute, or an element for text and composite keys) and its value */
	private static class Hit
	{
		final Node node;
		final String value;

		Hit(Node node, String value)
		{
			this.node = node;
			this.value = value;
		}
	}

	private final Archive c;
	private final String q;
	private int pos;
	/** the last field selector: a value with no selector ("[a]=x OR y") uses it */
	private Field last;
	private final Map<Integer, Document> docs = new HashMap<>();

	private QueryEngine(Archive c, String q)
	{
		this.c = c;
		this.q = q;
	}

	/**
	 * Evaluates a query over the live documents.
	 * @return the matching physical document numbers, ascending
	 * @throws XwException 800 for a syntax error or an unknown field, 895 for a stop word
	 */
	public static int[] find(Archive c, String query) throws XwException
	{
		// "[?SQL]" in front marks the SQL mode of the 003 Query (qopt 0x100): the query that follows
		// is evaluated in the language above
		if (query.regionMatches(true, 0, "[?SQL]", 0, 6))
			query = query.substring(6);
		QueryEngine e = new QueryEngine(c, query);
		Map<Integer, List<Hit>> r = e.or();
		e.skip();
		if (e.pos < query.length())
			throw e.error("testo inatteso '" + query.substring(e.pos) + "'");
		return toArray(r.keySet());
	}

	/**
	 * Sorts documents by a rule: a comma list of "xml(xpart:/path)"; each path gives the first value
	 * of the document, compared ignoring case (numerically when both are plain numbers). An empty
	 * rule gives the natural (physdoc) order.
	 */
	public static int[] sort(Archive c, int[] docs, String rule)
	{
		List<String> paths = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i <= rule.length(); i++)
		{
			char ch = i < rule.length() ? rule.charAt(i) : ',';
			if (ch == '(')
				depth++;
			else if (ch == ')')
				depth--;
			else if (ch == ',' && depth <= 0)
			{
				String p = rule.substring(start, i).trim();
				start = i + 1;
				if (p.regionMatches(true, 0, "xml(", 0, 4) && p.endsWith(")"))
					p = p.substring(4, p.length() - 1).trim();
				if (p.regionMatches(true, 0, "xpart:", 0, 6))
					p = p.substring(6).trim();
				if (p.startsWith("/"))
					paths.add(p);
			}
		}
		Map<Integer, String[]> values = new HashMap<>();
		Integer[] a = new Integer[docs.length];
		for (int i = 0; i < docs.length; i++)
		{
			a[i] = docs[i];
			Document d = paths.isEmpty() ? null : c.document(docs[i]);
			String[] v = new String[paths.size()];
			for (int j = 0; j < v.length; j++)
			{
				List<Hit> h = d == null ? new ArrayList<>() : nodes(d, paths.get(j));
				v[j] = h.isEmpty() ? "" : h.get(0).value;
			}
			values.put(docs[i], v);
		}
		Arrays.sort(a, (x, y) -> {
			String[] vx = values.get(x), vy = values.get(y);
			for (int j = 0; j < vx.length; j++)
			{
				int r = compare(vx[j], vy[j]);
				if (r != 0)
					return r;
			}
			return Integer.compare(x, y);
		});
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

	/**
	 * The index keys of a document for a key definition: lower-cased words (alfa, multi), the whole
	 * value as ' ' + value (mono, multi), dates as YYYYMMDD, numbers as written. No duplicates.
	 */
	public static List<String> keys(Document d, KeyDef k)
	{
		Set<String> out = new LinkedHashSet<>();
		for (Hit h : nodes(d, k.path))
		{
			if (h.value.length() == 0)
				continue;
			if ((k.idxmode & KeyDef.DATE) != 0)
				out.add(date(h.value));
			else if ((k.idxmode & KeyDef.NUM) != 0)
				out.add(h.value);
			else
			{
				if (hasWords(k.idxmode))
					out.addAll(tokens(h.value, false));
				if ((k.idxmode & (KeyDef.MONO | KeyDef.MULTI)) != 0)
					out.add(" " + h.value);
			}
		}
		return new ArrayList<>(out);
	}

	// ---- parser: or := and {OR and}; and := adj {AND adj | NOT...}; adj := unary {ADJ unary}

	private Map<Integer, List<Hit>> or() throws XwException
	{
		Map<Integer, List<Hit>> r = and();
		while (keyword("OR"))
			r = merge(r, and(), false);
		return r;
	}

	private Map<Integer, List<Hit>> and() throws XwException
	{
		Map<Integer, List<Hit>> r = adj();
		while (true)
		{
			skip();
			if (keyword("AND") || keywordAt(pos, "NOT"))
				r = merge(r, adj(), true);
			else
				return r;
		}
	}

	private Map<Integer, List<Hit>> adj() throws XwException
	{
		Map<Integer, List<Hit>> r = unary();
		while (keyword("ADJ"))
			r = adjacent(r, unary());
		return r;
	}

	private Map<Integer, List<Hit>> unary() throws XwException
	{
		skip();
		if (keyword("NOT"))
		{
			Map<Integer, List<Hit>> x = unary(), r = new TreeMap<>();
			for (int n : c.docNumbers())
				if (!x.containsKey(n))
					r.put(n, new ArrayList<>());
			return r;
		}
		if (at('('))
		{
			pos++;
			Map<Integer, List<Hit>> r = or();
			skip();
			if (!at(')'))
				throw error("manca ')'");
			pos++;
			return r;
		}
		if (at('['))
		{
			int e = q.indexOf(']', pos);
			if (e < 0)
				throw error("manca ']'");
			last = field(q.substring(pos + 1, e).trim());
			pos = e + 1;
			skip();
			if (!at('='))
				throw error("manca '='");
			pos++;
			return term(last, value(last));
		}
		if (last != null && pos < q.length() && !at(')'))
			return term(last, value(last));
		throw error(pos < q.length() ? "atteso un termine" : "query incompleta");
	}

	private Field field(String s) throws XwException
	{
		Field f = new Field();
		if (s.startsWith("?"))
		{
			if (!s.equalsIgnoreCase("?SEL"))
				throw error("campo non supportato [" + s + "]");
			f.kind = 'S';
			return f;
		}
		if (s.regionMatches(true, 0, "UD,", 0, 3))
		{
			if (!s.toLowerCase().endsWith("@udtype"))
				throw error("campo non supportato [" + s + "]");
			f.kind = 'U';
			return f;
		}
		if (s.regionMatches(true, 0, "xml,", 0, 4))
			s = s.substring(4).trim();
		if (s.startsWith("/"))
		{
			f.paths.add(s);
			f.modes.add(FREE);
			return f;
		}
		for (String a : s.split(","))
		{
			KeyDef k = c.alias(a.trim());
			if (k == null)
				throw error("campo sconosciuto [" + a.trim() + "]");
			f.paths.add(k.path);
			f.modes.add(k.idxmode);
		}
		return f;
	}

	private Val value(Field f) throws XwException
	{
		skip();
		Val v;
		if (at('"') || at('{'))
		{
			char close = at('"') ? '"' : '}';
			int e = q.indexOf(close, pos + 1);
			if (e < 0)
				throw error("manca '" + close + "'");
			String s = q.substring(pos + 1, e);
			v = close == '"' ? quoted(s) : braces(s);
			pos = e + 1;
		}
		else
		{
			int s = pos;
			while (pos < q.length() && "()[\"{".indexOf(q.charAt(pos)) < 0
					&& !(pos > s && Character.isWhitespace(q.charAt(pos - 1))
						&& (keywordAt(pos, "AND") || keywordAt(pos, "OR") || keywordAt(pos, "NOT") || keywordAt(pos, "ADJ"))))
				pos++;
			String b = q.substring(s, pos).trim();
			if (b.length() == 0)
				throw error("valore mancante");
			v = bare(b);
		}
		if (f.kind == 'P')
			for (int m : f.modes)
				if (hasWords(m))
				{
					stopWords(v);
					break;
				}
		return v;
	}

	private static Val bare(String s)
	{
		return new Val(s.equals("*") ? ANY : s.indexOf('|') >= 0 ? WHOLE : WORDS, s);
	}

	private static Val quoted(String s)
	{
		if (s.length() == 0)
			return new Val(EMPTY, s);
		if (s.equals("*"))
			return new Val(ANY, s);
		if (s.startsWith(" ") || s.indexOf('|') >= 0)
			return new Val(WHOLE, s.trim());
		return new Val(PHRASE, s.trim());
	}

	/** {from|to} (one '|', no ',') is a range, anything else {a,b,"c d"} a list */
	private static Val braces(String s)
	{
		int bar = s.indexOf('|');
		if (s.indexOf(',') < 0 && bar >= 0 && s.indexOf('|', bar + 1) < 0)
		{
			Val v = new Val(RANGE, s);
			v.from = s.substring(0, bar).trim().toLowerCase();
			v.to = s.substring(bar + 1).trim().toLowerCase();
			return v;
		}
		Val v = new Val(LIST, s);
		v.items = new ArrayList<>();
		for (String i : s.split(","))
		{
			i = i.trim();
			if (i.length() > 1 && i.startsWith("\"") && i.endsWith("\""))
				v.items.add(quoted(i.substring(1, i.length() - 1)));
			else if (i.length() > 0)
				v.items.add(bare(i));
		}
		return v;
	}

	private void stopWords(Val v) throws XwException
	{
		if (v.kind == LIST)
			for (Val i : v.items)
				stopWords(i);
		if (v.kind == WORDS || v.kind == PHRASE)
			for (String w : v.words)
				if (c.stopWords().contains(w))
					throw new XwException(895, "Errore nella query: \"" + w + "\" e' una parola di Stoplist");
	}

	// ---- evaluation: a result maps each matching document to the nodes that matched (for ADJ)

	private Map<Integer, List<Hit>> term(Field f, Val v)
	{
		Map<Integer, List<Hit>> r = new TreeMap<>();
		if (f.kind == 'S')
		{
			int[] s = c.selection(v.raw.trim());
			if (s != null)
				for (int n : s)
					if (c.docNumbers().contains(n))
						r.put(n, new ArrayList<>());
			return r;
		}
		for (int n : c.docNumbers())
		{
			Document d = docs.computeIfAbsent(n, c::document);
			if (d == null || d.getDocumentElement() == null)
				continue;
			List<Hit> hits = new ArrayList<>();
			if (f.kind == 'U')
			{
				Element root = d.getDocumentElement();
				if (matches(v, root.getNodeName(), KeyDef.MONO))
					hits.add(new Hit(root, root.getNodeName()));
			}
			else
				for (int i = 0; i < f.paths.size(); i++)
					for (Hit h : nodes(d, f.paths.get(i)))
						if (v.kind == EMPTY ? h.value.length() > 0 : matches(v, h.value, f.modes.get(i)))
							hits.add(h);
			// "" matches the documents with no value at the path
			if (v.kind == EMPTY ? hits.isEmpty() : !hits.isEmpty())
				r.put(n, v.kind == EMPTY ? new ArrayList<>() : hits);
		}
		return r;
	}

	/** whether a node value matches a query value, for a key of the given idxmode */
	private static boolean matches(Val v, String value, int mode)
	{
		String whole = ((mode & KeyDef.DATE) != 0 ? date(value) : value).toLowerCase();
		List<String> words = hasWords(mode) ? tokens(value, false) : new ArrayList<>();
		switch (v.kind)
		{
		case ANY:
			return value.length() > 0;
		case EMPTY:
			return value.length() == 0;
		case LIST:
			for (Val i : v.items)
				if (matches(i, value, mode))
					return true;
			return false;
		case RANGE:
			words.add(0, date(whole));
			for (String k : words)
				if ((v.from.length() == 0 || compare(v.from, k) <= 0) && (v.to.length() == 0 || compare(k, v.to) <= 0))
					return true;
			return false;
		}
		if (glob(v.text, whole))
			return true;
		if (v.kind == WHOLE || v.words.isEmpty())
			return false;
		if (v.kind == WORDS)
		{
			for (String w : v.words)
			{
				boolean found = false;
				for (String k : words)
					found |= glob(w, k);
				if (!found)
					return false;
			}
			return true;
		}
		for (int i = 0; i + v.words.size() <= words.size(); i++)
		{
			int j = 0;
			while (j < v.words.size() && glob(v.words.get(j), words.get(i + j)))
				j++;
			if (j == v.words.size())
				return true;
		}
		return false;
	}

	/** AND (documents in both) or OR (documents in either), keeping the nodes of both sides */
	private static Map<Integer, List<Hit>> merge(Map<Integer, List<Hit>> a, Map<Integer, List<Hit>> b, boolean and)
	{
		Map<Integer, List<Hit>> r = new TreeMap<>();
		for (Map.Entry<Integer, List<Hit>> e : a.entrySet())
			if (!and || b.containsKey(e.getKey()))
				r.put(e.getKey(), new ArrayList<>(e.getValue()));
		for (Map.Entry<Integer, List<Hit>> e : b.entrySet())
			if (r.containsKey(e.getKey()))
				r.get(e.getKey()).addAll(e.getValue());
			else if (!and)
				r.put(e.getKey(), new ArrayList<>(e.getValue()));
		return r;
	}

	/**
	 * ADJ: documents where a node of each side lies in the same instance of their common element
	 * path (e.g. two attributes of one rif_interni/rif). A side with no nodes (NOT, [?SEL]) acts as AND.
	 */
	private static Map<Integer, List<Hit>> adjacent(Map<Integer, List<Hit>> a, Map<Integer, List<Hit>> b)
	{
		Map<Integer, List<Hit>> r = new TreeMap<>();
		for (Map.Entry<Integer, List<Hit>> e : a.entrySet())
		{
			List<Hit> hb = b.get(e.getKey());
			if (hb == null)
				continue;
			List<Hit> hits = new ArrayList<>();
			if (e.getValue().isEmpty() || hb.isEmpty())
			{
				hits.addAll(e.getValue());
				hits.addAll(hb);
			}
			for (Hit x : e.getValue())
				for (Hit y : hb)
					if (sameInstance(x.node, y.node))
					{
						hits.add(x);
						hits.add(y);
					}
			if (!hits.isEmpty() || e.getValue().isEmpty() || hb.isEmpty())
				r.put(e.getKey(), hits);
		}
		return r;
	}

	private static boolean sameInstance(Node x, Node y)
	{
		List<Node> cx = chain(x), cy = chain(y);
		int k = 0;
		while (k < cx.size() && k < cy.size() && cx.get(k).getNodeName().equals(cy.get(k).getNodeName()))
			k++;
		return k > 0 && cx.get(k - 1) == cy.get(k - 1);
	}

	/** the elements from the root down to the node (an attribute's owner element) */
	private static List<Node> chain(Node n)
	{
		List<Node> l = new ArrayList<>();
		for (Node e = n instanceof Attr ? ((Attr) n).getOwnerElement() : n; e instanceof Element; e = e.getParentNode())
			l.add(0, e);
		return l;
	}

	// ---- paths

	/** the nodes of a document at a path, with their trimmed values */
	private static List<Hit> nodes(Document d, String path)
	{
		if (path.regionMatches(true, 0, "xml,", 0, 4))
			path = path.substring(4).trim();
		List<String> st = new ArrayList<>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				st.add(s);
		List<Hit> out = new ArrayList<>();
		Element root = d.getDocumentElement();
		if (root != null && !st.isEmpty() && named(st.get(0), root))
			walk(root, st, 0, out);
		return out;
	}

	/** e matches step i */
	private static void walk(Element e, List<String> st, int i, List<Hit> out)
	{
		if (i == st.size() - 1)
		{
			out.add(new Hit(e, e.getTextContent().trim()));
			return;
		}
		String next = st.get(i + 1);
		if (next.startsWith("@"))
		{
			String[] as = next.split("\\|");
			if (as.length == 1)
			{
				Attr a = e.getAttributeNode(next.substring(1));
				if (a != null)
					out.add(new Hit(a, a.getValue().trim()));
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < as.length; k++)
				sb.append(k > 0 ? "|" : "").append(e.getAttribute(as[k].replace("@", "").trim()).trim());
			if (sb.length() > as.length - 1)
				out.add(new Hit(e, sb.toString()));
			return;
		}
		for (Node ch = e.getFirstChild(); ch != null; ch = ch.getNextSibling())
			if (ch instanceof Element)
			{
				if (named(next, ch))
					walk((Element) ch, st, i + 1, out);
				else if (st.get(i).equals("*"))
					walk((Element) ch, st, i, out);
			}
	}

	private static boolean named(String step, Node n)
	{
		return step.equals("*") || step.equals(n.getNodeName());
	}

	// ---- values

	private static boolean hasWords(int mode)
	{
		return (mode & (KeyDef.ALFA | KeyDef.MULTI)) != 0 || (mode & (KeyDef.MONO | KeyDef.DATE | KeyDef.NUM)) == 0;
	}

	/** the lower-cased alphanumeric words of a value (keeping '*' and '?' in query words) */
	private static List<String> tokens(String s, boolean wild)
	{
		List<String> l = new ArrayList<>();
		StringBuilder w = new StringBuilder();
		for (int i = 0; i <= s.length(); i++)
		{
			char ch = i < s.length() ? s.charAt(i) : ' ';
			if (Character.isLetterOrDigit(ch) || wild && (ch == '*' || ch == '?'))
				w.append(Character.toLowerCase(ch));
			else if (w.length() > 0)
			{
				l.add(w.toString());
				w.setLength(0);
			}
		}
		return l;
	}

	/** YYYY-MM-DD... and D/M/YYYY as YYYYMMDD; anything else unchanged */
	private static String date(String v)
	{
		String s = v.trim();
		if (s.matches("\\d{4}-\\d{2}-\\d{2}.*"))
			return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10);
		if (s.matches("\\d{1,2}/\\d{1,2}/\\d{4}"))
		{
			String[] p = s.split("/");
			return p[2] + (p[1].length() < 2 ? "0" : "") + p[1] + (p[0].length() < 2 ? "0" : "") + p[0];
		}
		return s;
	}

	/** numerically when both are plain numbers, else ignoring case */
	private static int compare(String a, String b)
	{
		if (a.matches("\\d+") && b.matches("\\d+"))
		{
			String x = a.replaceFirst("^0+(?=.)", ""), y = b.replaceFirst("^0+(?=.)", "");
			return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
		}
		return a.compareToIgnoreCase(b);
	}

	/** '*' any characters, '?' one character */
	private static boolean glob(String p, String s)
	{
		int i = 0, j = 0, star = -1, mark = 0;
		while (j < s.length())
		{
			if (i < p.length() && (p.charAt(i) == '?' || p.charAt(i) == s.charAt(j)))
			{
				i++;
				j++;
			}
			else if (i < p.length() && p.charAt(i) == '*')
			{
				star = i++;
				mark = j;
			}
			else if (star >= 0)
			{
				i = star + 1;
				j = ++mark;
			}
			else
				return false;
		}
		while (i < p.length() && p.charAt(i) == '*')
			i++;
		return i == p.length();
	}

	// ---- scanning

	private void skip()
	{
		while (pos < q.length() && Character.isWhitespace(q.charAt(pos)))
			pos++;
	}

	private boolean at(char ch)
	{
		return pos < q.length() && q.charAt(pos) == ch;
	}

	/** a keyword (any case) at p, not followed by a letter or digit */
	private boolean keywordAt(int p, String kw)
	{
		int e = p + kw.length();
		return q.regionMatches(true, p, kw, 0, kw.length()) && (e == q.length() || !Character.isLetterOrDigit(q.charAt(e)) && q.charAt(e) != '_');
	}

	private boolean keyword(String kw)
	{
		skip();
		if (!keywordAt(pos, kw))
			return false;
		pos += kw.length();
		return true;
	}

	private XwException error(String m)
	{
		return new XwException(800, "Errore di sintassi nella query (posizione " + pos + "): " + m);
	}

	private static int[] toArray(Set<Integer> s)
	{
		int[] r = new int[s.size()];
		int i = 0;
		for (int n : s)
			r[i++] = n;
		return r;
	}
}
