package it.quarozo.db;

import java.nio.charset.StandardCharsets;

/**
 * Key of the thesaurus B-tree: one relation from a parent term to a child term. The key bytes are
 * <pre>
 * keyNumber (1 or 4 bytes, Db.writeKeyNumber)  parent  0x01  rel  domain  child
 * </pre>
 * with both terms in ISO-8859-1. Lookup keys stop early and are prefixes of the full ones:
 * keyNumber alone, keyNumber parent 0x01, keyNumber parent 0x01 rel, keyNumber parent 0x01 rel
 * domain. A key holds no 0x00 byte, because the server sends keys NUL-terminated, so rel and
 * domain are never 0 (the apps write domain -1, i.e. 0xFF). A term holds no 0x01, so the parent
 * ends at the first 0x01 after the key number, and rel and domain are the two bytes after it
 * whatever their value (NT = 1 is 0x01 too).
 * <p>
 * Read codes of the B-tree reads (MSG_BTREE 0x40), for these keys and DbKey alike: the greater
 * read (10, first key &gt;= the request key) and the smaller read (16, last key &lt;= it) reply in
 * NDoc 3 when the key read equals the request key, 2 when it starts with it (so only a greater
 * read), 1 for any other key (the caller checks its key number and prefix) and 0 when there is
 * none. The exact read (9) replies NDoc 1 when found; next, previous, first and last (5-8) reply in
 * OffPad the value read, 0 when there is none. The value is the frequency with mode bit 1, else the
 * offset (for a thesaurus key, the number given at insert).
 */
public class ThsKey implements BtKey {

	public static final int invalidFrequency = -1;
	public static final int invalidOffset    = -1;
	byte[] key;
	int    keyNumber;
	int    keyNumberLength = 1;
	/** Position of the 0x01 after the parent, or the key length when there is none. */
	int    parentEnd;
	int    frequency       = invalidFrequency;
	int    offset          = invalidOffset;

	public ThsKey() {
		super();
	}

	public ThsKey(int number) {
		this(number, null, 0, 0, null);
	}

	public ThsKey(int number, byte[] parent) {
		this(number, parent, 0, 0, null);
	}

	public ThsKey(int number, byte[] parent, int rel) {
		this(number, parent, rel, 0, null);
	}

	public ThsKey(int number, byte[] parent, int rel, int domain) {
		this(number, parent, rel, domain, null);
	}

	/**
	 * The parts are written in key order and the key stops at the first one missing (parent null,
	 * rel 0, domain 0 or child null).
	 */
	public ThsKey(int number, byte[] parent, int rel, int domain, byte[] child) {
		super();
		// Sized for the largest key: up to 4 bytes of key number, the parent plus 0x01, rel and
		// domain, then the child. E.g. a parent and a child of 6 bytes allocate 4 + 9 + 6 = 19, of
		// which a 1-byte key number uses 16.
		byte[] b = new byte[4 + (parent == null ? 0 : parent.length + 3) + (child == null ? 0 : child.length)];
		int len = Db.writeKeyNumber(number, b, 0);
		if (parent != null) {
			System.arraycopy(parent, 0, b, len, parent.length);
			len += parent.length;
			// The 0x01 is written even without rel, so a parent lookup key matches only this term:
			// "Banc" 0x01 is not a prefix of "Banche" 0x01.
			b[len++] = 0x01;
			if (rel != 0) {
				b[len++] = (byte) rel;
				if (domain != 0) {
					// Only the low byte is kept: domain -1 is stored as 0xFF, which getDomain
					// reads back as -1.
					b[len++] = (byte) domain;
					if (child != null) {
						System.arraycopy(child, 0, b, len, child.length);
						len += child.length;
					}
				}
			}
		}
		// Copies exactly the len bytes written, so the key holds only the parts given, and
		// keyNumber and parentEnd are derived from them.
		setKeyBytes(b, 0, len, false);
	}

	public ThsKey(ThsKey copy) {
		super();
		setKeyBytes(copy.key, 0, copy.key.length, false);
		frequency = copy.frequency;
		offset = copy.offset;
	}

	public void setKeyFrequency(int data) {
		// The top bit is cleared, so a stored frequency is never negative and never equals
		// invalidFrequency: 0x80000005 gives 5.
		frequency = data & 0x7FFFFFFF;
	}

	public int getKeyFrequency() {
		return frequency;
	}

	public void setKeyOffset(int data) {
		offset = data;
	}

	public int getKeyOffset() {
		return offset;
	}

	public int getKeyNumber() {
		return keyNumber;
	}

	public byte[] getKeyBytes() {
		return key;
	}

	public BtKey createKey() {
		return new ThsKey();
	}

	/**
	 * hasRelData is not used: in a thesaurus key the 0x01 ends the parent and is part of the key.
	 */
	public void setKeyBytes(byte[] data, int off, int len, boolean hasRelData) {
		keyNumber = Db.readKeyNumber(data, off, len);
		keyNumberLength = Db.keySize(keyNumber);
		key = new byte[len];
		System.arraycopy(data, off, key, 0, len);
		// The scan starts after the key number, so a 0x01 inside a 4-byte key number does not end
		// the parent. With no 0x01, parentEnd is len, and rel, domain and child read as absent.
		for (parentEnd = keyNumberLength; parentEnd < len && key[parentEnd] != 0x01; parentEnd++);
	}

	public int getKeyNumberLength() {
		return keyNumberLength;
	}

	public String getParent() {
		return new String(key, keyNumberLength, parentEnd - keyNumberLength, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Relation number (1 = NT, 2 = BT, 3 = RT, ...), or 0 when the key stops before it.
	 */
	public int getRel() {
		return parentEnd + 1 < key.length ? key[parentEnd + 1] & 0xFF : 0;
	}

	/**
	 * Domain byte as a signed value (0xFF gives -1, as the apps write it), or 0 when the key stops
	 * before it.
	 */
	public int getDomain() {
		return parentEnd + 2 < key.length ? key[parentEnd + 2] : 0;
	}

	/**
	 * The child term, empty when the key stops before it.
	 */
	public String getChild() {
		return parentEnd + 3 < key.length ? new String(key, parentEnd + 3, key.length - parentEnd - 3, StandardCharsets.ISO_8859_1) : "";
	}
}
