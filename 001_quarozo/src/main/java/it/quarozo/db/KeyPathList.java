package it.quarozo.db;

/**
 * The paths of a getKeysEx reply (MSG_BTREE 0x40, sub 13). The reply has NDoc = number of paths
 * and the data holds the paths one after the other, each in the KeyPath server form followed by a
 * 0x00:
 * <pre>
 * term0 0x01 rel0 term1 ... 0x00  term0 0x01 rel0 term1 ... 0x00  ...
 * </pre>
 */
public class KeyPathList {

	KeyPath[] paths;

	/**
	 * Reads count paths from replyData. lastrel is not needed: the server writes the relation
	 * requested as last step in the paths like any other.
	 */
	public KeyPathList(byte[] replyData, int count, byte lastrel) {
		paths = new KeyPath[count];
		int off = 0;
		for (int i = 0; i < count; i++) {
			int end;
			for (end = off; replyData[end] != 0; end++);
			paths[i] = new KeyPath(replyData, off, end);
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
