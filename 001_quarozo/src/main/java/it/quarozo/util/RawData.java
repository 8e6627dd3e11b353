/*
 * Wraps a byte array as a fixed-size buffer that is read and written at explicit positions. It
 * handles single bytes, 16- and 32-bit integers in a chosen byte order, byte runs, strings in a
 * chosen encoding, forward searches for bytes or byte patterns with or without case folding, and a
 * hex dump. The array is held in a public field, so every method works on that one shared buffer.
 * Each write method returns how many bytes it wrote, letting callers advance a position.
 */
package it.quarozo.util;

import java.io.UnsupportedEncodingException;

public class RawData {

	protected static Log log = LogFactory.getLogger(Class.class);

	/**
	 * Ordering markers compared by the integer readers and writers: only littleEndian selects
	 * little-endian, and any other byte value is treated as big-endian.
	 */
	public static final byte bigEndian = (byte) 'm';
	public static final byte littleEndian = (byte) 'i';
	public static final String defaultEncoding = "ISO-8859-1";

	/**
	 * Used by string conversion and by the String and StringBuffer searches, which turn the search
	 * text into bytes with this encoding.
	 */
	public String encoding = defaultEncoding;
	public byte byteOrdering = littleEndian;

	public byte[] data;

	/**
	 * Keeps the caller's array itself, so later writes through this object change that array.
	 */
	public RawData(byte[] bData) {
		this.data = bData;
		return;
	}

	/**
	 * Copies from offset to the end of bData; an offset larger than bData.length gives a negative
	 * size and the allocation throws.
	 */
	public RawData(byte[] bData, int offset) {
		this.data = new byte[bData.length - offset];
		for (int j = 0; j < bData.length - offset; j++)
			this.data[j] = bData[j + offset];
		return;
	}

	/**
	 * Copies exactly len bytes, so offset + len must not exceed bData.length.
	 */
	public RawData(byte[] bData, int offset, int len) {
		this.data = new byte[len];
		for (int j = 0; j < len; j++)
			this.data[j] = bData[j + offset];
		return;
	}

	public RawData(byte[] bData, byte bByteOrdering) {
		this.data = bData;
		this.byteOrdering = bByteOrdering;
		return;
	}

	public RawData(byte[] bData, byte bByteOrdering, String sEncoding) {
		if (sEncoding != null)
			this.encoding = sEncoding;
		this.byteOrdering = bByteOrdering;
		this.data = bData;
		return;
	}

	public RawData(byte value, int dataSize) {
		this.data = new byte[dataSize];
		for (int j = 0; j < dataSize; j++)
			this.data[j] = value;
		return;
	}

	public RawData(int dataSize) {
		this.data = new byte[dataSize];
		return;
	}

	public RawData(int dataSize, String sEncoding) {
		if (sEncoding != null)
			this.encoding = sEncoding;
		this.data = new byte[dataSize];
		return;
	}

	public RawData(int dataSize, byte bByteOrdering, String sEncoding) {
		if (sEncoding != null)
			this.encoding = sEncoding;
		this.byteOrdering = bByteOrdering;
		this.data = new byte[dataSize];
		return;
	}

	public RawData(int dataSize, byte bByteOrdering) {
		this.byteOrdering = bByteOrdering;
		this.data = new byte[dataSize];
		return;
	}

	/**
	 * The encoding field's initializer has already run here, so the string is always encoded with
	 * defaultEncoding.
	 */
	public RawData(String sData) throws UnsupportedEncodingException {
		this.data = sData.getBytes(this.encoding);
		return;
	}

	public byte readByte(int pos) {
		return this.data[pos];
	}

	/**
	 * Only the low 8 bits are stored, so 0x1FF is written as 0xFF.
	 */
	public int writeByte(int pos, int value) {
		this.data[pos] = (byte) value;
		return 1;
	}

	public int writeByte(int pos, byte value) {
		this.data[pos] = value;
		return 1;
	}

	/**
	 * Little-endian example: bytes 0x34, 0x12 give 0x1234. The short cast makes 0xFF, 0xFF read as
	 * -1.
	 */
	public short readShort(int pos) {
		if (this.byteOrdering == littleEndian)
			return (short) (((this.data[pos + 0] & 0xFF) << 0) + ((this.data[pos + 1] & 0xFF) << 8));
		return (short) (((this.data[pos + 1] & 0xFF) << 0) + ((this.data[pos + 0] & 0xFF) << 8));
	}

	/**
	 * The short is widened to int with its sign, but each mask keeps only the eight bits that one
	 * byte needs, so negative values round-trip through readShort.
	 */
	public int writeShort(int pos, short value) {
		if (this.byteOrdering == littleEndian) {
			this.data[pos + 0] = (byte) ((value & 0x000000FF) >> 0);
			this.data[pos + 1] = (byte) ((value & 0x0000FF00) >> 8);
		} else {
			this.data[pos + 0] = (byte) ((value & 0x0000FF00) >> 8);
			this.data[pos + 1] = (byte) ((value & 0x000000FF) >> 0);
		}
		return 2;
	}

	/**
	 * Big-endian example: bytes 12 34 56 78 give 0x12345678. Adding with + works because the four
	 * shifted bytes never overlap.
	 */
	public int readInt(int pos) {
		if (this.byteOrdering == littleEndian)
			return ((this.data[pos + 0] & 0xFF) << 0) + ((this.data[pos + 1] & 0xFF) << 8)
					+ ((this.data[pos + 2] & 0xFF) << 16) + ((this.data[pos + 3] & 0xFF) << 24);
		return ((this.data[pos + 3] & 0xFF) << 0) + ((this.data[pos + 2] & 0xFF) << 8)
				+ ((this.data[pos + 1] & 0xFF) << 16) + ((this.data[pos + 0] & 0xFF) << 24);
	}

	/**
	 * For negative values the >> 24 shift brings sign bits into the upper bits, but the byte cast
	 * keeps only the low eight, which is the wanted byte.
	 */
	public int writeInt(int pos, int value) {
		if (this.byteOrdering == littleEndian) {
			this.data[pos + 0] = (byte) ((value & 0x000000FF) >> 0);
			this.data[pos + 1] = (byte) ((value & 0x0000FF00) >> 8);
			this.data[pos + 2] = (byte) ((value & 0x00FF0000) >> 16);
			this.data[pos + 3] = (byte) ((value & 0xFF000000) >> 24);
		} else {
			this.data[pos + 0] = (byte) ((value & 0xFF000000) >> 24);
			this.data[pos + 1] = (byte) ((value & 0x00FF0000) >> 16);
			this.data[pos + 2] = (byte) ((value & 0x0000FF00) >> 8);
			this.data[pos + 3] = (byte) ((value & 0x000000FF) >> 0);
		}
		return 4;
	}

	/**
	 * Copies bytes into <code>where</code>; a negative <code>maxlen</code> stops the copy
	 * after the first zero byte.
	 */
	public int read(byte[] where, int pos, int whereOffset, int maxlen) {
		// The length is clamped to the room left in where and the bytes left in data. For example,
		// with where.length 8, whereOffset 2, data.length 10, pos 7 and maxlen 20, len becomes 3.
		// Without a zero byte, the return value is the count copied.
		int len = maxlen < 0 ? -maxlen : maxlen;

		if (len > where.length - whereOffset)
			len = where.length - whereOffset;
		if (len > this.data.length - pos)
			len = this.data.length - pos;

		if (maxlen < 0) {
			for (int index = 0; index < len; index++) {
				where[whereOffset + index] = this.data[pos + index];
				if (this.data[pos + index] == 0)
					return len;
			}
			return len;
		}
		for (int index = 0; index < len; index++)
			where[whereOffset + index] = this.data[pos + index];
		return len;
	}

	/**
	 * Fills at most up to the end of data and returns the number of bytes actually filled.
	 */
	public int set(int pos, byte what, int len) {
		if (len > this.data.length - pos)
			len = this.data.length - pos;
		for (int index = 0; index < len; index++)
			this.data[pos + index] = what;
		return len;
	}

	public int write(int pos, byte[] what, int whatOffset, int len) {
		// A null source writes a single zero byte, as an empty zero-terminated string would.
		if (what == null) {
			this.data[pos] = 0;
			return 1;
		}
		// The length is clamped both to what remains of the source and to the space left in data,
		// so the return value can be less than len.
		if (len > what.length - whatOffset)
			len = what.length - whatOffset;
		if (len > this.data.length - pos)
			len = this.data.length - pos;
		for (int index = 0; index < len; index++)
			this.data[pos + index] = what[whatOffset + index];
		return len;
	}

	public int write(int pos, byte[] what) {
		// The source must not be null here, because its length is read before the call.
		return this.write(pos, what, 0, what.length);
	}

	public int write(byte[] what) {
		return this.write(0, what, 0, what.length);
	}

	public String readString() {
		return this.readString(0, this.data.length, this.encoding);
	}

	public String readString(int pos) {
		return this.readString(pos, this.data.length - pos, this.encoding);
	}

	public String readString(int pos, int length) {
		return this.readString(pos, length, this.encoding);
	}

	/**
	 * An unknown encoding is logged and yields null; a range outside data that the String
	 * constructor reports as StringIndexOutOfBoundsException is logged and yields an empty string.
	 */
	public String readString(int pos, int length, String encoding) {
		try {
			return new String(this.data, pos, length, encoding);
		} catch (UnsupportedEncodingException e) {
			log.error(this.getClass().getName() + ".readString(): UnsupportedEncodingException: " + e.getMessage(), e);
		} catch (StringIndexOutOfBoundsException e) {
			log.error(this.getClass().getName() + ".readString(): StringIndexOutOfBoundsException: " + e.getMessage(), e);
			return "";
		}
		return null;
	}

	public int reverseIndexOf(byte b, int fromIndex) {
		// Scans downward from fromIndex to 0 inclusive, so fromIndex must be below data.length.
		for (int index = fromIndex; index >= 0; index--)
			if (this.data[index] == b)
				return index;
		return -1;
	}

	public byte charAt(int index) {
		return this.data[index];
	}

	public int indexOf(int ch) {
		return this.indexOf(ch, 0, this.data.length);
	}

	public int indexOf(int ch, int fromIndex) {
		return this.indexOf(ch, fromIndex, this.data.length);
	}

	public int indexOf(int ch, int fromIndex, int lastIndex) {
		return this.indexOf((byte) ch, fromIndex, lastIndex);
	}

	public int indexOf(byte b) {
		return this.indexOf(b, 0, this.data.length);
	}

	public int indexOf(byte b, int fromIndex) {
		return this.indexOf(b, fromIndex, this.data.length);
	}

	/**
	 * lastIndex is exclusive: the search covers fromIndex up to lastIndex - 1 and returns -1 when
	 * nothing matches.
	 */
	public int indexOf(byte b, int fromIndex, int lastIndex) {
		for (int index = fromIndex; index < lastIndex; index++)
			if (this.data[index] == b)
				return index;
		return -1;
	}

	public int indexOf(StringBuffer str) throws UnsupportedEncodingException {
		return this.indexOf(str, 0, this.data.length);
	}

	public int indexOf(StringBuffer str, int fromIndex) throws UnsupportedEncodingException {
		return this.indexOf(str, fromIndex, this.data.length);
	}

	public int indexOf(StringBuffer str, int fromIndex, int lastIndex) throws UnsupportedEncodingException {
		return this.indexOf(str.toString(), fromIndex, lastIndex);
	}

	public int indexOf(String str) throws UnsupportedEncodingException {
		return this.indexOf(str, 0, this.data.length);
	}

	public int indexOf(String str, int fromIndex) throws UnsupportedEncodingException {
		return this.indexOf(str, fromIndex, this.data.length);
	}

	public int indexOf(String str, int fromIndex, int lastIndex) throws UnsupportedEncodingException {
		return this.indexOf(str.getBytes(this.encoding), fromIndex, lastIndex);
	}

	public int indexOf(byte[] what) {
		return this.indexOf(what, 0, this.data.length);
	}

	public int indexOf(byte[] what, int fromIndex) {
		return this.indexOf(what, fromIndex, this.data.length);
	}

	/**
	 * The pattern must have at least one byte, because what[0] is read first. Trace with data
	 * "abcabd" and what "abd": the first 'a' is at 0, 'b' matches, and 'c' differs from 'd', so
	 * the search resumes at 1. The next 'a' is at 3, 3 + 3 fits within 6, all bytes match, and the
	 * result is 3.
	 */
	public int indexOf(byte[] what, int fromIndex, int lastIndex) {
		int result;
		int size = what.length;
		final byte b = what[0];
		// find each occurrence of the first byte, then compare the rest
		while ((result = this.indexOf((byte) b, fromIndex, lastIndex)) != -1) {
			// Later candidates lie further right, so once one cannot fit before lastIndex, none
			// can, and the search ends.
			if (result + size > lastIndex)
				return -1;
			int index = 1;
			while (index < size) {
				if (this.data[result + index] == what[index])
					;
				else {
					fromIndex = result + 1;
					if (fromIndex >= lastIndex)
						return -1;
					break;
				}
				index++;
			}
			if (index == size)
				return result;
		}
		return -1;
	}

	public int indexOfIgnoreCase(int ch) {
		return this.indexOfIgnoreCase(ch, 0, this.data.length);
	}

	public int indexOfIgnoreCase(int ch, int fromIndex) {
		return this.indexOfIgnoreCase(ch, fromIndex, this.data.length);
	}

	public int indexOfIgnoreCase(int ch, int fromIndex, int lastIndex) {
		return this.indexOfIgnoreCase((byte) ch, fromIndex, lastIndex);
	}

	public int indexOfIgnoreCase(byte b) {
		return this.indexOfIgnoreCase(b, 0, this.data.length);
	}

	public int indexOfIgnoreCase(byte b, int fromIndex) {
		return this.indexOfIgnoreCase(b, fromIndex, this.data.length);
	}

	public int indexOfIgnoreCase(byte b, int fromIndex, int lastIndex) {
		// For letters such as 'a', both 'a' and 'A' match. When both cases fold to the same byte,
		// the plain search is used instead.
		final byte bLow = (byte) Character.toLowerCase((char) b);
		final byte bHig = (byte) Character.toUpperCase((char) b);
		if (bHig == bLow)
			return this.indexOf(b, fromIndex, lastIndex);
		for (int index = fromIndex; index < lastIndex; index++)
			if (this.data[index] == bLow || this.data[index] == bHig)
				return index;
		return -1;
	}

	public int indexOfIgnoreCase(StringBuffer str) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str, 0, this.data.length);
	}

	public int indexOfIgnoreCase(StringBuffer str, int fromIndex) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str, fromIndex, this.data.length);
	}

	public int indexOfIgnoreCase(StringBuffer str, int fromIndex, int lastIndex) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str.toString(), fromIndex, lastIndex);
	}

	public int indexOfIgnoreCase(String str) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str, 0, this.data.length);
	}

	public int indexOfIgnoreCase(String str, int fromIndex) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str, fromIndex, this.data.length);
	}

	public int indexOfIgnoreCase(String str, int fromIndex, int lastIndex) throws UnsupportedEncodingException {
		return this.indexOfIgnoreCase(str.getBytes(this.encoding), fromIndex, lastIndex);
	}

	public int indexOfIgnoreCase(byte[] what) {
		return this.indexOfIgnoreCase(what, 0, this.data.length);
	}

	public int indexOfIgnoreCase(byte[] what, int fromIndex) {
		return this.indexOfIgnoreCase(what, fromIndex, this.data.length);
	}

	public int indexOfIgnoreCase(byte[] what, int fromIndex, int lastIndex) {
		int result;
		int size = what.length;
		final byte b = what[0];
		// find each occurrence of the first byte, then compare the rest ignoring case
		while ((result = this.indexOfIgnoreCase((byte) b, fromIndex, lastIndex)) != -1) {
			if (result + size > lastIndex)
				return -1;
			int index = 1;
			while (index < size) {
				// Each remaining pattern byte matches either its lower- or upper-case form, so
				// "abd" also finds "ABd".
				if (this.data[result + index] == (byte) Character.toLowerCase((char) what[index])
						|| this.data[result + index] == (byte) Character.toUpperCase((char) what[index]))
					;
				else {
					fromIndex = result + 1;
					if (fromIndex >= lastIndex)
						return -1;
					break;
				}
				index++;
			}
			if (index == size)
				return result;
		}
		return -1;
	}

	@Override
	public String toString() {
		// A null array gives length 0, but toString(int) returns "null" before using that length.
		return this.toString(this.data == null ? 0 : this.data.length);
	}

	/**
	 * Hex dump of the first <code>datalength</code> bytes, 16 per line, followed by their printable characters.
	 */
	public String toString(int datalength) {
		// Each row holds a 6-digit hex offset, two spaces, 16 two-digit hex bytes with an extra
		// space after the eighth, then a space and a character column. Bytes outside 0x20 to 0x7E,
		// including all negative bytes, show as '.'. datalength must not exceed data.length.
		final StringBuffer result = new StringBuffer();
		String s;
		if (this.data == null)
			return "null";
		for (int index = 0; index < datalength; index++) {

			if ((index & 0x0F) == 0) {

				// At each 16-byte boundary after the first, the previous row's character column is
				// written before the new offset starts.
				if (index > 0) {
					result.append(" ");
					for (int j = index - 16; j < index; j++)
						result.append((this.data[j] > 0x1F && this.data[j] < 0x7F) ? (char) (this.data[j]) : '.');
					result.append("\n");
				}
				s = Integer.toHexString(index);
				if (s.length() < 6)
					for (int j = 0; j < 6 - s.length(); j++)
						result.append("0");
				result.append(s);
				result.append("  ");
			}
			s = Integer.toHexString(this.data[index] & 0xFF);
			if (s.length() < 2)
				result.append("0");
			result.append(s);
			result.append(" ");
			if ((index & 0x0F) == 7)
				result.append(" ");

		}

		// In a partial last row, each missing hex column is padded with three spaces, plus the
		// mid-row gap, so the character column lines up. For example, with datalength 20, 12
		// columns are padded and the characters for bytes 16 to 19 follow, since 20 & 0xFFFFFFF0
		// is 16.
		if ((datalength & 0x0F) != 0) {
			for (int j = datalength & 0x0F; j < 16; j++) {
				result.append("   ");
				if ((j & 0x0F) == 7)
					result.append(" ");
			}
			result.append(" ");
			for (int j = datalength & 0xFFFFFFF0; j < datalength; j++)
				result.append((this.data[j] > 0x1F && this.data[j] < 0x7F) ? (char) (this.data[j]) : '.');
		} else if (datalength > 0) {
			// When the length is a multiple of 16, the loop never reached another boundary, so the
			// last full row's character column is written here.
			result.append(" ");
			for (int j = datalength - 16; j < datalength; j++)
				result.append((this.data[j] > 0x1F && this.data[j] < 0x7F) ? (char) (this.data[j]) : '.');
		}

		return result.toString();
	}

}
