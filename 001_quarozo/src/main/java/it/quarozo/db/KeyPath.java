package it.quarozo.db;

import it.quarozo.broker.ServerConnection;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Path of thesaurus terms joined by relations: one row of the getKeysEx (0x40/13) reply. Relation i
 * leads from term i to term i+1, so a path of n terms has n-1 relations.
 * <p>
 * String form (toString, and the "coord", start and bound strings of the pages): the terms joined
 * by relPrefix, 2 upper-case hex digits of the relation and a space, e.g.
 * <code>"Radice ~r01 Economia ~r03 Finanza"</code>. The last term may be empty
 * (<code>"Radice ~r01 "</code>).
 * <p>
 * Server form (getBytes, the getKeysEx start and bound, and each path of the reply):
 * <pre>
 * term0  0x01 rel0  term1  0x01 rel1  term2 ...
 * </pre>
 * in ISO-8859-1 with no 0x00. A term holds no 0x01, and the byte after each 0x01 is the relation
 * whatever its value.
 */
public class KeyPath {

	/** Introduces a relation in the string form. It starts with the space that ends the term. */
	public static final String relPrefix = " ~r";

	ArrayList<String>  terms = new ArrayList<String>();
	ArrayList<Integer> rels  = new ArrayList<Integer>();

	/**
	 * Parses the string form from offset. lastrel is not needed: a relation requested as last step
	 * is written in the path like any other.
	 */
	public KeyPath(String path, int offset, byte lastrel) {
		int pos;
		// A relPrefix counts only when its 2 digits and the space follow
		while ((pos = path.indexOf(relPrefix, offset)) >= 0 && pos + relPrefix.length() + 3 <= path.length()) {
			terms.add(path.substring(offset, pos));
			// Parsed as hex, so lower case is accepted too. A non-hex digit throws
			// NumberFormatException.
			rels.add(Integer.valueOf(path.substring(pos + relPrefix.length(), pos + relPrefix.length() + 2), 16));
			// The space before "~r" belongs to relPrefix, so terms keep no trailing space. In
			// "Radice ~r01 Economia", pos is 6, the term is "Radice", the relation 1 and the next
			// offset 12.
			offset = pos + relPrefix.length() + 3;
		}
		// The rest is the last term, possibly empty.
		terms.add(path.substring(offset));
	}

	/**
	 * Parses the server form in data[off, end).
	 */
	KeyPath(byte[] data, int off, int end) {
		int start = off;
		for (int i = off; i < end; i++)
			if (data[i] == 0x01) {
				terms.add(new String(data, start, i - start, StandardCharsets.ISO_8859_1));
				// ++i takes the relation byte, so a relation of 0x01 is not read as a separator.
				rels.add(data[++i] & 0xFF);
				start = i + 1;
			}
		terms.add(new String(data, start, end - start, StandardCharsets.ISO_8859_1));
	}

	public byte[] getBytes() {
		int len = 0;
		for (int i = 0; i < terms.size(); i++)
			len += terms.get(i).length();
		// ISO-8859-1 gives one byte per char, so String.length() is the byte count; the 2 is the
		// 0x01 and the relation byte.
		byte[] result = new byte[len + 2 * rels.size()];
		int pos = 0;
		for (int i = 0; i < terms.size(); i++) {
			byte[] term = terms.get(i).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(term, 0, result, pos, term.length);
			pos += term.length;
			if (i < rels.size()) {
				result[pos++] = 0x01;
				// Only the low 8 bits of the relation are kept.
				result[pos++] = (byte) rels.get(i).intValue();
			}
		}
		return result;
	}

	/**
	 * Number of terms.
	 */
	public int length() {
		return terms.size();
	}

	public String getTerm(int i) {
		return terms.get(i);
	}

	/**
	 * Relation between term i and term i+1.
	 */
	public int getRel(int i) {
		return rels.get(i);
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < terms.size(); i++) {
			result.append(terms.get(i));
			if (i < rels.size())
				result.append(relPrefix).append(String.format("%02X", rels.get(i))).append(' ');
		}
		return result.toString();
	}

	/**
	 * Text that term termIndex reaches through relation lastRel (e.g. its scope note), read from
	 * the thesaurus: the child of the first key with that parent and relation, or null if there is
	 * none.
	 */
	public String getRelData(int termIndex, int lastRel, ServerConnection conn, String db, String table, String field) throws SQLException, UnsupportedEncodingException {
		String term = getTerm(termIndex);
		Vector keys = conn.getThsKeys(db, table, field, term, lastRel, 0, null, null, 1, 5, 0);
		// null means no key was returned.
		if (keys == null)
			return null;
		ThsKey key = (ThsKey) keys.get(0);
		// The first key may belong to another term or relation, and then there is no text.
		if (key.getRel() != lastRel || !key.getParent().equals(term))
			return null;
		return key.getChild();
	}
}
