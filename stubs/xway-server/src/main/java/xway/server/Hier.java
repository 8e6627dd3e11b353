/*
 * Stand-in for the eXtraWay server (proprietary, not available): document relations and the
 * hierarchy (ServerConnection.docRel*). A relation is a pair parent -> child with a relation number
 * (0x90 sub), kept in rel.txt of the archive folder, one "rel parent child" line each in insertion
 * order. The hierarchy is made of the pairs of every relation number between live documents: the
 * sons of a document are the children of its pairs in insertion order, its father the parent of its
 * first pair as a child, the roots the live documents without a father, by physical number.
 *   0x94 hierList: the visible list is the roots and, below each open document (the status), its
 *        sons, depth first; only the documents of selId and their ancestors with sub bit 1. relaz
 *        3 gives the first totDoc documents of the list, 4 the last ones, 7 those from docStart,
 *        1 those after it, 2 those before it (in list order); the ancestors of docStart are opened.
 *        bottomLevel 1 with relaz 1 (hierStatus) opens or closes docStart and gives it alone. Reply
 *        (HierTitle): totDoc = n, [int doc] x n, n x (flag byte 1 first / 2 last of the list, title
 *        \0), then the status [int m][int open doc] x m. Status entries 0 are ignored.
 *   0x96 hierPath: totDoc = depth, the documents from the root down to NDoc, then their titles.
 *   0x74 findHier: rec "*a*b" (the live documents a..b) or a selection id, with sub = rule, or sub
 *        0 and ",rule" at the end of rec. Rule 1: each document and its descendants (depth first),
 *        2: its sons, 5: the document and its ancestors up to the root. 0x77 findSons: the sons of
 *        NDoc. 0x71 findProj: rec "/from/path=/to/path query": the documents whose value at the
 *        second path equals a value at the first path of a document the query finds. Each gives a
 *        new current selection: name = its id, NDoc = its count.
 *   0x90 insert, 0x91 delete (NDoc = parent, rec [int child]), 0x93 setRoot (drops the pairs where
 *   NDoc is the child), 0x97 empty (drops all), 0x60 dbRel (drops the pairs of deleted documents),
 *   0x92 navigate: with [int parent] 0 the first son of NDoc by the relation (sub), else the son of
 *   parent after NDoc; NDoc = that document, errors 863 (no son) and 864 (no next one).
 */
package xway.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

class Hier
{
	static Frame exec(Session s, Frame f, Frame r, Archive a) throws XwException
	{
		List<int[]> rels = rels(a);
		Set<Integer> out = new LinkedHashSet<>();
		switch (f.command) {
		case (byte)0x90:
			a.doc(f.nDoc);
			a.doc(f.getInt(0));
			if (pair(rels, f.sub & 0xff, f.nDoc, f.getInt(0)) == null)
				rels.add(new int[] { f.sub & 0xff, f.nDoc, f.getInt(0) });
			save(a);
			return r;
		case (byte)0x91:
			rels.remove(pair(rels, f.sub & 0xff, f.nDoc, f.getInt(0)));
			save(a);
			return r;
		case (byte)0x93:
			rels.removeIf(p -> p[2] == f.nDoc);
			save(a);
			return r;
		case (byte)0x97:
			rels.clear();
			save(a);
			return r;
		case 0x60:
			rels.removeIf(p -> a.document(p[1]) == null || a.document(p[2]) == null);
			save(a);
			return r;
		case (byte)0x92:
			int parent = f.getInt(0);
			List<Integer> l = sons(a, parent == 0 ? f.nDoc : parent, f.sub & 0xff);
			int i = parent == 0 ? 0 : l.indexOf(f.nDoc) + 1;
			if (i == 0 && parent != 0 || i >= l.size())
				throw new XwException(parent == 0 ? 863 : 864, "Nessun documento raggiungibile da " + f.nDoc);
			r.nDoc = l.get(i);
			return r;
		case (byte)0x94:
			return list(s, f, r, a);
		case (byte)0x96:
			l = path(a, f.getInt(0));
			Frame.Out o = f.out();
			for (int d : l)
				o.putInt(d);
			for (int d : l)
				o.putString(a.title(d, s.titleRules.get(a.name)));
			r.totDoc = (short)l.size();
			r.data = o.toByteArray();
			return r;
		case 0x74:
			String arg = f.string(0);
			int rule = f.sub & 0xff;
			if (rule == 0) {
				rule = Integer.parseInt(arg.substring(arg.lastIndexOf(',') + 1).trim());
				arg = arg.substring(0, arg.lastIndexOf(','));
			}
			List<Integer> base = new ArrayList<>();
			if (arg.startsWith("*")) {
				String[] ab = arg.substring(1).split("\\*");
				for (int d : a.docNumbers())
					if (d >= Integer.parseInt(ab[0]) && d <= Integer.parseInt(ab[ab.length - 1]))
						base.add(d);
			} else
				base = a.sel(arg);
			for (int d : base)
				if (rule == 1)
					subtree(a, d, out);
				else if (rule == 2)
					out.addAll(sons(a, d, 0));
				else if (rule == 5) {
					l = path(a, d);
					for (int j = l.size() - 1; j >= 0; j--)
						out.add(l.get(j));
				} else
					throw new XwException(803, "Regola di findHier non supportata: " + rule);
			break;
		case 0x77:
			out.addAll(sons(a, f.nDoc, 0));
			break;
		case 0x71:
			String proj = f.string(0).trim();
			int eq = proj.indexOf('='), sp = proj.indexOf(' ');
			if (eq < 0 || sp < eq)
				throw new XwException(803, "Regola di proiezione non valida: " + proj);
			String from = proj.substring(0, eq).replaceFirst("^(?i)xml,", ""), to = proj.substring(eq + 1, sp).replaceFirst("^(?i)xml,", "");
			Set<String> values = new HashSet<>();
			for (int d : QueryEngine.find(a, proj.substring(sp + 1)))
				for (Node n : Archive.select(a.document(d), from))
					values.add(n.getTextContent().trim());
			values.remove("");
			for (int d : a.docNumbers())
				for (Node n : Archive.select(a.document(d), to))
					if (values.contains(n.getTextContent().trim()))
						out.add(d);
			break;
		}
		String id = a.newSelection("3se", new ArrayList<>(out));
		s.current.put(a.name, id);
		r.name = id.getBytes(StandardCharsets.ISO_8859_1);
		r.nDoc = out.size();
		return r;
	}

	/** 0x94, hierList and hierStatus */
	private static Frame list(Session s, Frame f, Frame r, Archive a) throws XwException
	{
		int start = f.getInt(0), n = f.getInt(4);
		Set<Integer> open = new LinkedHashSet<>();
		for (int i = 0; i < n; i++)
			if (f.getInt(8 + 4 * i) != 0)
				open.add(f.getInt(8 + 4 * i));
		Set<Integer> only = null;
		if ((f.sub & 1) != 0) {
			only = new HashSet<>();
			for (int d : a.sel(f.string(8 + 4 * n + ((f.sub & 0x20) != 0 ? 8 : 0))))
				only.addAll(path(a, d));
		}
		boolean status = f.bottomLevel == 1 && f.relaz == 1;
		if (status && !open.remove(start))
			open.add(start);
		else if (!status && start > 0)
			open.addAll(path(a, start).subList(0, path(a, start).size() - 1));
		List<Integer> all = new ArrayList<>();
		for (int d : a.docNumbers())
			if (father(a, d) == 0)
				visible(a, d, open, only, all);
		int i = all.indexOf(start), count = f.totDoc;
		List<Integer> items = new ArrayList<>();
		if (status)
			items.add(start);
		else if (f.relaz == 3 || f.relaz == 4)
			items = all.subList(f.relaz == 3 ? 0 : Math.max(0, all.size() - count), f.relaz == 3 ? Math.min(count, all.size()) : all.size());
		else if (i >= 0 && (f.relaz == 7 || f.relaz == 1))
			items = all.subList(i + (f.relaz == 1 ? 1 : 0), Math.min(all.size(), i + (f.relaz == 1 ? 1 : 0) + count));
		else if (i >= 0 && f.relaz == 2)
			items = all.subList(Math.max(0, i - count), i);
		Frame.Out o = f.out();
		for (int d : items)
			o.putInt(d);
		for (int d : items) {
			o.write((all.indexOf(d) == 0 ? 1 : 0) | (all.indexOf(d) == all.size() - 1 ? 2 : 0));
			o.putString(a.title(d, s.titleRules.get(a.name)));
		}
		o.putInt(open.size());
		for (int d : open)
			o.putInt(d);
		r.totDoc = (short)items.size();
		r.data = o.toByteArray();
		return r;
	}

	private static void visible(Archive a, int d, Set<Integer> open, Set<Integer> only, List<Integer> all) throws XwException
	{
		if (only != null && !only.contains(d) || all.contains(d))
			return;
		all.add(d);
		if (open.contains(d))
			for (int c : sons(a, d, 0))
				visible(a, c, open, only, all);
	}

	/** the pairs {rel, parent, child} of rel.txt */
	static List<int[]> rels(Archive a) throws XwException
	{
		if (a.rels == null) {
			a.rels = new ArrayList<>();
			File file = new File(a.dir, "rel.txt");
			if (file.exists())
				for (String line : new String(Archive.read(file), StandardCharsets.ISO_8859_1).split("\n"))
					if (line.trim().length() > 0) {
						String[] p = line.trim().split("\\s+");
						a.rels.add(new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
					}
		}
		return a.rels;
	}

	private static void save(Archive a) throws XwException
	{
		StringBuilder sb = new StringBuilder();
		for (int[] p : a.rels)
			sb.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
		Archive.write(new File(a.dir, "rel.txt"), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static int[] pair(List<int[]> rels, int rel, int parent, int child)
	{
		for (int[] p : rels)
			if (p[0] == rel && p[1] == parent && p[2] == child)
				return p;
		return null;
	}

	/** the live children of d by relation rel (0 = any), in insertion order */
	static List<Integer> sons(Archive a, int d, int rel) throws XwException
	{
		List<Integer> l = new ArrayList<>();
		for (int[] p : rels(a))
			if (p[1] == d && (rel == 0 || p[0] == rel) && p[2] != d && a.document(p[2]) != null && !l.contains(p[2]))
				l.add(p[2]);
		return l;
	}

	/** the father of d, 0 for none */
	static int father(Archive a, int d) throws XwException
	{
		for (int[] p : rels(a))
			if (p[2] == d && p[1] != d && a.document(p[1]) != null)
				return p[1];
		return 0;
	}

	/** the documents from the root down to d */
	static List<Integer> path(Archive a, int d) throws XwException
	{
		List<Integer> l = new ArrayList<>();
		for (; d != 0 && !l.contains(d); d = father(a, d))
			l.add(0, d);
		return l;
	}

	private static void subtree(Archive a, int d, Set<Integer> out) throws XwException
	{
		if (out.add(d))
			for (int c : sons(a, d, 0))
				subtree(a, c, out);
	}
}
