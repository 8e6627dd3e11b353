package it.quarozo.broker;

/**
 * An attachment as returned by the server (0xA9/2). content is the whole reply payload: a
 * NUL-terminated header, then the data. A header starting with '.' is the extension and the data
 * follows the NUL inline, length bytes long (length = the reply's OffPad). Any other header is
 * the path of a file on disk holding the data, and nothing follows the NUL.
 */
public class BinData {
	public byte[] content;
	public int length;

	/**
	 * The reply array is kept, not copied, header included.
	 */
	BinData(byte[] replyData, int length) {
		// length is the reply's OffPad.
		this.content = replyData;
		this.length = length;
	}
}
