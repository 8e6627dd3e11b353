package it.quarozo.apps;

import it.quarozo.util.Text;

/**
 * The search tree of the apps layer. The records, their flags and the node numbering are those
 * of {@link it.quarozo.apps.generic.SearchTree} ("lev status id,totale opt,uid descr;" with the
 * node counter after the last ';'); this class adds the multi archive handling: a root with an
 * empty id and an empty description whose level 1 children are the archives (descr = db name)
 * and the searches made at the top level.
 */
public class SearchTree extends it.quarozo.apps.generic.SearchTree {

	/**
	 * @param tupleval the tree as sent back by the client ("sele")
	 */
	public SearchTree(String tupleval) {
		super(tupleval);
	}

	/**
	 * Replaces the totale field of the record at pos.
	 *
	 * @param pos the offset of the record, as returned by find
	 * @param count the new number of documents
	 */
	public void updateCount(int pos, int count) {
		// The -1 of a failed find is ignored.
		if (pos < 0) return;
		// totale runs from the first comma to the next blank. For example, updateCount on "1 3
		// 5,12 0,u d;" with 7 gives "1 3 5,7 0,u d;".
		int start = data.indexOf(",", pos) + 1;
		int stop = start;
		while (stop < data.length() && data.charAt(stop) != ' ' && data.charAt(stop) != ',') stop++;
		data.replace(start, stop, Integer.toString(count));
	}

	/**
	 * Finds the record of the given level whose description is descr.
	 *
	 * @param tree the tree
	 * @param descr the description (a db name or a query description)
	 * @param level the level of the record
	 * @return the offset of the record, or -1
	 */
	public static int find(String tree, String descr, int level) {
		if (tree == null) return -1;
		int pos = 0;
		// The first record matching both level and unescaped, trimmed description wins.
		for (int end; (end = tree.indexOf(';', pos)) >= 0; pos = end + 1) {
			if (getLevel(tree, pos) == level && getDescr(tree, pos, end).equals(descr)) return pos;
		}
		return -1;
	}

	/**
	 * @param tree the tree
	 * @param pos the offset of a record
	 * @return the uid of the record ("" for the roots, which have none)
	 */
	public static String getUid(String tree, int pos) {
		if (pos < 0) return "";
		int end = tree.indexOf(';', pos);
		int start = tree.indexOf(',', tree.indexOf(',', pos) + 1) + 1;
		int space = tree.indexOf(' ', start);
		// Without a blank before the ';', the text after the second comma is the description and
		// there is no uid.
		return (space < 0 || space > end) ? "" : tree.substring(start, space);
	}

	/**
	 * @param tree the tree
	 * @return true if the first record is a multi archive root: empty id and empty description
	 */
	public static boolean isMulti(String tree) {
		int end = tree.indexOf(';');
		if (end < 0) return false;
		// The id starts after the second blank, so a comma right there means an empty id.
		int id = tree.indexOf(' ', tree.indexOf(' ') + 1) + 1;
		return tree.charAt(id) == ',' && getDescr(tree, 0, end).length() == 0;
	}

	/**
	 * @return a multi archive root with no children (the root of the generic tree for a list of
	 *         archives)
	 */
	public static String getMultiRoot() {
		return getEmptyRoot(0, "");
	}

	/**
	 * Puts a multi archive root above the tree: every record goes one level down, so its level
	 * grows by one and its flags (kept at bit positions offset by the level) move one bit up.
	 *
	 * @param tree the tree
	 * @return the new tree, with the node counter of the given one
	 */
	public static String AddMultipleRoot(String tree) {
		String root = getMultiRoot();
		int last = tree.lastIndexOf(';');
		if (last < 0) return root;
		// The root is copied without its node counter and is marked open with children.
		StringBuilder result = new StringBuilder(setRootOpen(root.substring(0, root.lastIndexOf(';') + 1)));
		for (int pos = 0, end; pos <= last; pos = end + 1) {
			end = tree.indexOf(';', pos);
			int s1 = tree.indexOf(' ', pos);
			int s2 = tree.indexOf(' ', s1 + 1);
			// Level and status are hex. For example, level "a" becomes "b", and status "5" becomes
			// "a" when shifted one bit up.
			result.append(Integer.toHexString(Integer.parseInt(tree.substring(pos, s1), 16) + 1))
				.append(' ')
				.append(Integer.toHexString(Integer.parseInt(tree.substring(s1 + 1, s2), 16) << 1))
				.append(tree, s2, end + 1);
		}
		// The node counter after the last ';' is kept unchanged.
		return result.append(tree.substring(last + 1)).toString();
	}

	/**
	 * Builds the node of an archive as the first child of the root of the tree, numbered after the
	 * last node of the tree.
	 *
	 * @param tree the tree
	 * @param total the number of documents of the archive
	 * @param db the archive name, used as description
	 * @return the record followed by the new node counter, for addFirstChild
	 */
	public static String getDbLeaf(String tree, int total, String db) {
		SearchTree t = new SearchTree(tree);
		// The record after the root in the result is taken as the new one, so this relies on
		// childFirst putting it right under the root.
		t.add(0, "", total, 0, db, childFirst);
		String s = t.toString();
		int start = s.indexOf(';') + 1;
		return s.substring(start, s.indexOf(';', start) + 1) + s.substring(s.lastIndexOf(';') + 1);
	}

	/**
	 * Inserts a record made by getDbLeaf as the first child of the root, which is marked open and
	 * with children; the node counter of the child replaces the one of the tree.
	 *
	 * @param tree the tree
	 * @param child the record followed by its node counter
	 * @return the new tree
	 */
	public static String addFirstChild(String tree, String child) {
		int first = tree.indexOf(';') + 1;
		int last = child.lastIndexOf(';') + 1;
		// The child's node counter replaces the tree's, which is dropped.
		return setRootOpen(tree.substring(0, first)) + child.substring(0, last)
			+ tree.substring(first, tree.lastIndexOf(';') + 1) + child.substring(last);
	}

	/**
	 * Sets the has child and open flags (bits 0 and 1 at level 0) in the status of the root.
	 */
	private static String setRootOpen(String tree) {
		int s1 = tree.indexOf(' ');
		int s2 = tree.indexOf(' ', s1 + 1);
		// OR-ing with 3 sets both bits and can be repeated: "0" gives "3", "4" gives "7".
		return tree.substring(0, s1 + 1) + Integer.toHexString(Integer.parseInt(tree.substring(s1 + 1, s2), 16) | 3) + tree.substring(s2);
	}

	private static int getLevel(String tree, int pos) {
		return Integer.parseInt(tree.substring(pos, tree.indexOf(' ', pos)), 16);
	}

	/**
	 * The text after the uid (or after the second comma if the record has no uid), unescaped and
	 * trimmed.
	 */
	private static String getDescr(String tree, int pos, int end) {
		int start = tree.indexOf(',', tree.indexOf(',', pos) + 1) + 1;
		int space = tree.indexOf(' ', start);
		if (space >= 0 && space < end) start = space + 1;
		return Text.unQString(tree.substring(start, end)).toString().trim();
	}
}
