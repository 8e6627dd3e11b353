package it.quarozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Static text utilities: splitting on literal separators, searching in buffers and byte arrays,
 * escaping for XML, JavaScript and records, and number parsing. No method throws a checked
 * exception. Bytes and chars are matched as ISO-8859-1 (the low byte of each char).
 */
public class Text {

	private static final String xDigits = "0123456789abcdef";

	/**
	 * Splits s on every occurrence of the literal separator sep. Empty tokens, leading and
	 * trailing ones included, are kept: "a,,b," gives "a", "", "b", "". An empty s gives one
	 * empty token, a null s an empty Vector.
	 */
	public static Vector<String> split(String s, String sep) {
		Vector<String> result = new Vector<String>();
		if (s == null)
			return result;
		// String.indexOf("") matches at every position, so without this check the loop below would
		// never end.
		if (sep == null || sep.length() == 0) {
			result.add(s);
			return result;
		}
		int start = 0, pos;
		while ((pos = s.indexOf(sep, start)) >= 0) {
			result.add(s.substring(start, pos));
			// The whole separator is skipped, so occurrences never overlap: "aaa" split on "aa"
			// gives "", "a".
			start = pos + sep.length();
		}
		result.add(s.substring(start));
		return result;
	}

	/**
	 * Same tokens as split, as an array.
	 */
	public static String[] split2stringArray(String s, String sep) {
		Vector<String> v = split(s, sep);
		return v.toArray(new String[v.size()]);
	}

	/**
	 * Splits on the char sep. The char esc escapes the following sep or esc, which is kept as a
	 * plain char: with ',' and '/', "a/,b,c//" gives "a,b", "c/". An esc before any other char is
	 * kept as it is. Empty tokens are kept as in split.
	 */
	public static String[] split2stringArray(String s, char sep, char esc) {
		Vector<String> result = new Vector<String>();
		StringBuffer token = new StringBuffer();
		// Unlike split, s must not be null.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An esc as the last char is kept as a plain char.
			if (c == esc && i + 1 < s.length() && (s.charAt(i + 1) == sep || s.charAt(i + 1) == esc))
				token.append(s.charAt(++i));
			else if (c == sep) {
				result.add(token.toString());
				token.setLength(0);
			} else
				token.append(c);
		}
		result.add(token.toString());
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Decimal numbers separated by sep ("3,7,9"); tokens are trimmed and empty ones skipped.
	 */
	public static int[] split2intArray(String s, String sep) {
		Vector<String> v = split(s, sep);
		int[] values = new int[v.size()];
		int n = 0;
		for (int i = 0; i < v.size(); i++) {
			String token = v.get(i).trim();
			if (token.length() > 0)
				values[n++] = Integer.parseInt(token);
		}
		int[] result = new int[n];
		// Trims to the count of non-empty tokens: " 3,,7" fills 2 of 3 slots and gives {3, 7}.
		System.arraycopy(values, 0, result, 0, n);
		return result;
	}

	/**
	 * As split2intArray, each number stored in a byte (relation numbers).
	 */
	public static byte[] split2byteArray(String s, String sep) {
		int[] values = split2intArray(s, sep);
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	/**
	 * A comma-separated list of relation numbers ("1,2,16") as bytes; null gives null.
	 */
	public static byte[] string2byteArray(String s) {
		return s == null ? null : split2byteArray(s, ",");
	}

	/**
	 * Writes the low byte of each char of s into d from index i.
	 *
	 * @return the index after the last byte written
	 */
	public static int string2ByteArray(String s, byte[] d, int i) {
		// Chars above 0xff lose their high byte. d must have room for s.length() bytes from i.
		for (int j = 0; j < s.length(); j++)
			d[i++] = (byte) s.charAt(j);
		return i;
	}

	/**
	 * Writes v in decimal ASCII into d from index i.
	 *
	 * @return the index after the last byte written
	 */
	public static int integer2ByteArray(int v, byte[] d, int i) {
		return string2ByteArray(Integer.toString(v), d, i);
	}

	/**
	 * Replaces every occurrence of what with with, literally ('$' and '\' have no special
	 * meaning). An empty what leaves s unchanged.
	 */
	public static String replace(String s, String what, String with) {
		// String.replace("", x) would insert x between every char, hence the check. A null with
		// becomes the text "null".
		return what.length() == 0 ? s : s.replace(what, String.valueOf(with));
	}

	public static int indexOf(StringBuffer data, char c, int from) {
		for (int i = Math.max(from, 0); i < data.length(); i++)
			if (data.charAt(i) == c)
				return i;
		return -1;
	}

	public static int indexOf(StringBuffer data, String s) {
		return data.indexOf(s);
	}

	public static int indexOf(StringBuffer data, String s, int from) {
		return data.indexOf(s, from);
	}

	public static int indexOf(byte[] data, char c) {
		return indexOf(data, c, 0);
	}

	public static int indexOf(byte[] data, char c, int from) {
		for (int i = Math.max(from, 0); i < data.length; i++)
			if (data[i] == (byte) c)
				return i;
		return -1;
	}

	public static int indexOf(byte[] data, String s) {
		return indexOf(data, s, 0);
	}

	public static int indexOf(byte[] data, String s, int from) {
		for (int i = Math.max(from, 0); i + s.length() <= data.length; i++) {
			int j = 0;
			while (j < s.length() && data[i + j] == (byte) s.charAt(j))
				j++;
			if (j == s.length())
				return i;
		}
		return -1;
	}

	/**
	 * Index of c at or after from. With q, text between double or single quotes is skipped, so
	 * a '>' inside an attribute value is not found; an unclosed quote gives -1.
	 */
	public static int indexOf(CharSequence data, char c, int from, boolean q) {
		return indexOf(data, String.valueOf(c), from, data.length(), q);
	}

	/**
	 * Index of s at or after from, wholly before to. With q, quoted text is skipped as in
	 * indexOf(data, c, from, q).
	 */
	public static int indexOf(CharSequence data, String s, int from, int to, boolean q) {
		// to bounds the whole match. With q, a quote char is never itself found.
		for (int i = Math.max(from, 0); i + s.length() <= to; i++) {
			char c = data.charAt(i);
			if (q && (c == '"' || c == '\'')) {
				// Stops on the matching quote, and the loop step then moves past it. A quote of
				// the other kind inside is plain text. If the quote is unclosed, i reaches to and
				// the result is -1.
				while (++i < to && data.charAt(i) != c)
					;
				continue;
			}
			int j = 0;
			while (j < s.length() && data.charAt(i + j) == s.charAt(j))
				j++;
			if (j == s.length())
				return i;
		}
		return -1;
	}

	public static int lastIndexOf(StringBuffer data, String s) {
		return data.lastIndexOf(s);
	}

	public static int lastIndexOf(StringBuffer data, char c) {
		return lastIndexOf(data, c, data.length() - 1);
	}

	/**
	 * Index of the last c at or before from, as String.lastIndexOf(int, int).
	 */
	public static int lastIndexOf(StringBuffer data, char c, int from) {
		// A from past the end starts at the last char; a negative from gives -1.
		for (int i = Math.min(from, data.length() - 1); i >= 0; i--)
			if (data.charAt(i) == c)
				return i;
		return -1;
	}

	/**
	 * Escapes '&lt;', '&gt;', '"' and '&amp;' for XML element content and attribute values. An
	 * '&amp;' that already starts an entity ("&amp;amp;", "&amp;#38;") is left as it is, so
	 * escaping twice gives the same text. A null s gives an empty buffer.
	 */
	public static StringBuffer tohtml(String s) {
		return tohtml(s, false);
	}

	/**
	 * As tohtml(s); with doubleEscaping every '&amp;' is escaped, entities included, so that
	 * escaped XML survives one more unescaping (XML sent inside an attribute).
	 */
	public static StringBuffer tohtml(String s, boolean doubleEscaping) {
		StringBuffer result = new StringBuffer();
		if (s == null)
			return result;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '&':
				if (doubleEscaping || !isEntity(s, i)) result.append("&amp;");
				else result.append(c);
				break;
			default: result.append(c);
			}
		}
		return result;
	}

	/**
	 * True when an entity ("&amp;name;", "&amp;#123;" or "&amp;#x1f;") starts at i.
	 */
	private static boolean isEntity(String s, int i) {
		int j = i + 1, first;
		if (j < s.length() && s.charAt(j) == '#') {
			// After "&#", an optional x or X selects hex. "&#;" and "&#x;" fail, since no digit
			// follows (j == first).
			boolean x = ++j < s.length() && (s.charAt(j) == 'x' || s.charAt(j) == 'X');
			first = x ? ++j : j;
			while (j < s.length() && Character.digit(s.charAt(j), x ? 16 : 10) >= 0) j++;
		} else {
			first = j;
			while (j < s.length() && s.charAt(j) < 128 && Character.isLetterOrDigit(s.charAt(j))) j++;
			if (j > first && !Character.isLetter(s.charAt(first))) return false;
		}
		// The ';' must follow at once: "&amp" at the end of the text, or "&amp x", is escaped.
		return j > first && j < s.length() && s.charAt(j) == ';';
	}

	/**
	 * As tohtml, and also escapes '\'', newline, carriage return and tab as character
	 * references, so the value keeps them inside a quoted XML attribute.
	 */
	public static StringBuffer toAttribute(String s) {
		StringBuffer html = tohtml(s);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			switch (c) {
			case '\'': result.append("&#39;"); break;
			case '\n': result.append("&#10;"); break;
			case '\r': result.append("&#13;"); break;
			case '\t': result.append("&#9;"); break;
			default: result.append(c);
			}
		}
		return result;
	}

	/**
	 * Escapes s for a JavaScript string literal in single or double quotes.
	 */
	public static String tojs(String s) {
		// Only backslash, quotes, \n and \r are escaped. Tabs and other control chars pass
		// unchanged.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '\'': result.append("\\'"); break;
			case '"': result.append("\\\""); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The current date and time as "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String timeStamp() {
		// A new formatter for each call, since SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * The connection id followed by the current date and time, for log lines: "conn[3] 2024-01-31
	 * 10:20:30.456".
	 */
	public static String timeStamp(int connId) {
		return "conn[" + connId + "] " + timeStamp();
	}

	/**
	 * The decimal number, optionally negative, that starts at off and ends at the first
	 * non-digit; 0 when there is no digit.
	 */
	public static int parseInt(byte[] b, int off) {
		boolean negative = off < b.length && b[off] == '-';
		int result = 0;
		// "-42x" gives -42 and "-" alone gives 0. More digits than an int holds wrap without
		// error.
		for (int i = negative ? off + 1 : off; i < b.length && b[i] >= '0' && b[i] <= '9'; i++)
			result = result * 10 + (b[i] - '0');
		return negative ? -result : result;
	}

	/**
	 * As parseInt(byte[], int), on a String.
	 */
	public static int parseInt(String s, int off) {
		boolean negative = off < s.length() && s.charAt(off) == '-';
		int result = 0;
		for (int i = negative ? off + 1 : off; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
			result = result * 10 + (s.charAt(i) - '0');
		return negative ? -result : result;
	}

	/**
	 * The hexadecimal number that starts at off and ends at the first non-hex char; 0 when
	 * there is no hex digit.
	 */
	public static int parseXString(StringBuffer data, int off) {
		int result = 0, d;
		// Each digit shifts the older ones left, so only the last 8 hex digits survive: "1fz"
		// gives 31.
		for (int i = off; i < data.length() && (d = Character.digit(data.charAt(i), 16)) >= 0; i++)
			result = (result << 4) | d;
		return result;
	}

	/**
	 * A hex digit (either case) as 0..15.
	 */
	public static byte xDigit2Byte(char c) {
		// A non-hex char gives -1.
		return (byte) Character.digit(c, 16);
	}

	/**
	 * 0..15 as a lower case hex digit.
	 */
	public static char byte2XDigit(byte b) {
		// Only the low 4 bits are used: 0x1a gives 'a'.
		return xDigits.charAt(b & 0x0f);
	}

	/**
	 * Encodes text like JavaScript's escape(): letters, digits and "@*_+-./" are kept, other
	 * chars up to 0xff become %XX and the rest %uXXXX (upper case hex). The result holds no
	 * space, ',', ';', '&amp;', '=' or quote.
	 */
	public static String escape(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example "a b" gives "a%20b", 0xe9 gives "%E9", and 0x20AC gives "%u20AC".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0)
				result.append(c);
			else if (c < 0x100)
				result.append('%').append(hex(c, 2));
			else
				result.append("%u").append(hex(c, 4));
		}
		return result.toString();
	}

	private static String hex(int v, int len) {
		String h = Integer.toHexString(v).toUpperCase();
		// Pads to a fixed width: '\n' gives "0A".
		while (h.length() < len)
			h = "0" + h;
		return h;
	}

	/**
	 * Reverses escape and qString: %XX and %uXXXX become the char; a '%' not followed by a
	 * complete sequence is kept as it is.
	 */
	public static StringBuffer unescape(String s) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				// After "%u" exactly 4 hex digits are read, otherwise 2. If they fail, "%u" is not
				// retried as "%XX": "%uZZ" stays as it is.
				int n = (i + 1 < s.length() && s.charAt(i + 1) == 'u') ? 4 : 2;
				int start = n == 4 ? i + 2 : i + 1;
				int v = hexValue(s, start, start + n);
				if (v >= 0) {
					result.append((char) v);
					// Points at the last char of the sequence, and the loop step moves past it:
					// "%41" advances i by 2.
					i = start + n - 1;
					continue;
				}
			}
			result.append(c);
		}
		return result;
	}

	private static int hexValue(String s, int start, int end) {
		if (end > s.length())
			return -1;
		int v = 0;
		for (int i = start; i < end; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
				return -1;
			// At most 4 digits are read, so v is at most 0xFFFF and fits a char.
			v = (v << 4) | d;
		}
		return v;
	}

	/**
	 * Encodes free text for a record field (the search phrases of SearchTree): the encoding of
	 * escape, so the result holds no space, ',' or ';'.
	 */
	public static StringBuffer qString(String s) {
		return new StringBuffer(escape(s));
	}

	/**
	 * Reverses qString.
	 */
	public static StringBuffer unQString(String s) {
		return unescape(s);
	}

	/**
	 * Returns s[start, end) with each esc + char pair replaced by the char (a quoted value such
	 * as "a \"b\"" read between findSeparator positions).
	 * quote is not used: an escaped quote is handled like any other escaped char.
	 */
	public static String unescape(String s, int start, int end, char quote, char esc) {
		StringBuilder result = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = s.charAt(i);
			// end is exclusive. An esc as the last char before end is kept.
			if (c == esc && i + 1 < end)
				c = s.charAt(++i);
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Index of the first quote at or after start that is not preceded by esc, or -1.
	 */
	public static int findSeparator(String s, int start, char quote, char esc) {
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			// The char after esc is skipped, so an escaped quote or an escaped esc never ends the
			// search.
			if (c == esc)
				i++;
			else if (c == quote)
				return i;
		}
		return -1;
	}

	/**
	 * Replaces the extension of name (the part after the last '.' of its last path element) with
	 * ext, or appends "." + ext when there is none: ("db", "ths") gives "db.ths".
	 */
	public static String changeFileExt(String name, String ext) {
		int dot = name.lastIndexOf('.');
		// A dot at or before the last path separator, or none at all, means no extension:
		// "dir.v/db" gives "dir.v/db.ths". A leading dot as in ".cfg" counts as an extension.
		if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')))
			return name + '.' + ext;
		return name.substring(0, dot + 1) + ext;
	}

	/**
	 * Compares len bytes of a from ao with those of b from bo, as unsigned values.
	 *
	 * @return 0 when equal, otherwise the difference of the first different bytes
	 */
	public static int compareBytes(byte[] a, int ao, byte[] b, int bo, int len) {
		for (int i = 0; i < len; i++) {
			// Masking with 0xff makes bytes 0x80..0xff sort above 0x7f: 0x80 against 0x7f gives 1,
			// not a negative value.
			int d = (a[ao + i] & 0xff) - (b[bo + i] & 0xff);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
