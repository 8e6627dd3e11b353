package it.quarozo.db;

import it.quarozo.util.RawData;

import java.io.UnsupportedEncodingException;

/**
 * Title (short display text) of one document, from a reply to 0x95. A reply to N titles holds
 * N 4-byte document numbers, then N NUL-terminated titles: <code>[int docNo]&times;N</code>
 * then N &times; <code>title\0</code>. A single title is the same with N = 1.
 * <p>
 * getKey() is the 1-based index of the title in the reply, as decimal text: with titles read
 * from selection position 0, it is the selection position of the document plus 1.
 */
public class Title {
	private final int docNumber;
	private final String title;
	private final String key;

	public Title(RawData reply) throws UnsupportedEncodingException {
		// Single title: the document number is at offset 0, and the text runs from offset 4 to its
		// terminating NUL.
		this(reply, 0, 4, reply.indexOf(0, 4));
	}

	/**
	 * The document number is the int at intOffset, the title the text in [start, end).
	 */
	public Title(RawData reply, int intOffset, int start, int end) throws UnsupportedEncodingException {
		// Without a NUL the title runs to the end of the data.
		if (end < 0)
			end = reply.data.length;
		docNumber = reply.readInt(intOffset);
		title = new String(reply.data, start, end - start, reply.encoding);
		// 1-based index of the int in the reply: intOffset 0, 4 and 8 give the keys "1", "2" and
		// "3".
		key = Integer.toString(intOffset / 4 + 1);
	}

	public String getTitle() {
		return title;
	}

	public int docNumber() {
		return docNumber;
	}

	public String getKey() {
		return key;
	}
}
