package it.quarozo.db;

import it.quarozo.broker.ServerConnection;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

/**
 * One thesaurus node for the node editor: a term with all its relations, i.e. the thesaurus keys
 * (ThsKey) whose parent is the term, as ServerConnection.loadThNode reads them.
 * <p>
 * Text form of the relations (toString, and the rels argument of update): one entry per relation,
 * <code>rel,domain,child</code> with rel and domain in decimal (domain -1 is the plain one), the
 * entries joined by '|', e.g. <code>"1,-1,Banche|2,-1,Radice"</code>. The child is everything after
 * the second comma, so it may hold commas but not '|' (the pages use '|' between terms as well).
 */
public class ThNode {

	/** Stored name of the node, or the requested one when no node was found. */
	public String name;
	Vector        keys;
	int           keyNumber;

	/**
	 * Loads the node. When strict is false and the name is not found, the nearest node is loaded
	 * and name becomes its name.
	 */
	public ThNode(String db, String table, String field, ServerConnection conn, String name, boolean strict, int blockCount) throws SQLException, UnsupportedEncodingException {
		this.name = name;
		keyNumber = conn.getThsKeyNumber(db, table, field);
		keys = conn.loadThNode(db, table, field, name, strict, 0, blockCount);
		if (keys == null)
			keys = new Vector();
		else
			this.name = ((ThsKey) keys.get(0)).getParent();
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			ThsKey key = (ThsKey) keys.get(i);
			if (i > 0)
				result.append('|');
			result.append(key.getRel()).append(',').append(key.getDomain()).append(',').append(key.getChild());
		}
		return result.toString();
	}

	/**
	 * Makes the relations of node name equal to rels: deletes the loaded relations that rels lacks
	 * and inserts the ones it adds. relRules[rel-1] is the reciprocal of rel, which
	 * insertThsKey/deleteThsKey write on the child as well. A name other than the loaded one
	 * renames the node.
	 */
	public void update(String db, String table, String field, ServerConnection conn, String name, String rels, byte[] relRules) throws SQLException, UnsupportedEncodingException {
		int number = conn.getThsKeyNumber(db, table, field);
		Vector newKeys = new Vector();
		String[] items = rels.split("\\|");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() == 0)
				continue;
			String[] parts = items[i].split(",", 3);
			newKeys.add(new ThsKey(number, name.getBytes("ISO-8859-1"), Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), parts[2].getBytes("ISO-8859-1")));
		}
		for (int i = 0; i < keys.size(); i++)
			if (!contains(newKeys, (ThsKey) keys.get(i)))
				conn.deleteThsKey(db, (ThsKey) keys.get(i), relRules);
		for (int i = 0; i < newKeys.size(); i++)
			if (!contains(keys, (ThsKey) newKeys.get(i)))
				conn.insertThsKey(db, (ThsKey) newKeys.get(i), relRules);
		keys = newKeys;
		keyNumber = number;
		this.name = name;
	}

	private static boolean contains(Vector v, ThsKey key) {
		for (int i = 0; i < v.size(); i++)
			if (Arrays.equals(((ThsKey) v.get(i)).getKeyBytes(), key.getKeyBytes()))
				return true;
		return false;
	}

	/**
	 * Name of the node before this one, or null. The greater read puts the B-tree cursor on the
	 * first key at or after the node, and the previous key belongs to the node before.
	 */
	public String prevName(String db, ServerConnection conn) throws SQLException, UnsupportedEncodingException {
		if (conn.readThsGreater(db, new ThsKey(keyNumber, name.getBytes("ISO-8859-1"))) == 0)
			return null;
		ThsKey key = conn.readThsPrev(db, new ThsKey(keyNumber), 0);
		return key == null ? null : key.getParent();
	}

	/**
	 * Name of the node after this one, or null: the parent of the first key after every key of
	 * this node (name followed by 0x02 sorts after name followed by 0x01).
	 */
	public String nextName(String db, ServerConnection conn) throws SQLException, UnsupportedEncodingException {
		ThsKey key = new ThsKey(keyNumber, (name + '\u0002').getBytes("ISO-8859-1"));
		if (conn.readThsGreater(db, key) == 0 || key.getKeyNumber() != keyNumber)
			return null;
		return key.getParent();
	}
}
