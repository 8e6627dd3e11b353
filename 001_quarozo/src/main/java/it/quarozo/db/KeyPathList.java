package it.quarozo.db;

/**
 * The paths of a getKeysEx reply (MSG_BTREE 0x40, sub 13). The reply has NDoc = number of paths
 * and the data holds the paths one after the other, each in the KeyPath server form followed by a
 * 0x00:
 * <pre>
 * term0 0x01 rel0 term1 ... 0x00  term0 0x01 rel0 term1 ... 0x00  ...
 * </pre>
 * The paths are the walk of the start path's next-to-last term (the parent of its last term): its
 * thesaurus keys whose relation is in vrels or is lastrel, not in xrels, with the given domain
 * (-1 any), each giving the path to the child; a relation of vrels with bit 0x80 is walked further
 * (a term already in the path is not). Paths sort as unsigned bytes, i.e. depth first; the reply
 * holds the count paths from the start path on (up to it, in the same order, backwards), not past
 * bound (before it, backwards) when one is given. A start whose first term is 0x02 lists all the
 * terms. common and mode bit 8 are not used.
 */
public class KeyPathList {

	KeyPath[] paths;

	/**
	 * Reads count paths from replyData. lastrel is not needed: the server writes the relation
	 * requested as last step in the paths like any other.
	 */
	public KeyPathList(byte[] replyData, int count, byte lastrel) {
		// count is the reply's NDoc; 0 gives an empty list and reads no data.
		paths = new KeyPath[count];
		int off = 0;
		for (int i = 0; i < count; i++) {
			int end;
			// Every path must end with a 0x00 inside replyData, or the scan runs past the array.
			for (end = off; replyData[end] != 0; end++);
			paths[i] = new KeyPath(replyData, off, end);
			// Skips the 0x00 that ends the path.
			off = end + 1;
		}
	}

	public KeyPath keyPath(int i) {
		return paths[i];
	}

	public int length() {
		return paths.length;
	}
}
