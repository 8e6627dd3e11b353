/*
 * Wraps one servlet request, its response and the servlet context for the code that handles that
 * request. On construction, build() records timing and the resolved user name and address. It then
 * gathers every parameter into an ordered tuple list plus a name index. For multipart/form-data
 * bodies it reads the whole body itself and splits it into parts, keeping file bytes and MIME
 * types. Accessors read tuples by position or by name, with typed fallbacks, and response setters
 * delegate to the servlet response. close(), or finalize(), logs the exit time once.
 */
package it.quarozo.application;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Context implements IContext {
	public String method() {
		return rq.getMethod();
	}

	public String queryString() {
		return rq.getQueryString();
	}

	private String scriptName = null;

	public String scriptName() {
		return scriptName;
	}

	public String getRequestURL() {
		return rq.getRequestURL().toString();
	}

	private String pathInfo = null;

	public String pathInfo() {
		return pathInfo;
	}

	private String userName = null;

	public String userName() {
		return userName;
	}

	private String userAddr = null;

	public String userAddr() {
		return userAddr;
	}

	/**
	 * tupleData keeps every value in arrival order, including repeated names. key2Tuple indexes a
	 * name only by the first tuple added for it, so keyVal gives the first value, while
	 * tupleVal(idx) reaches all of them.
	 */
	private ArrayList tupleData = new ArrayList();
	private HashMap key2Tuple = new HashMap();

	public int numTuples() {
		return tupleData.size();
	}

	public void emptyParameters() {
		key2Tuple.clear();
		tupleData.clear();
	}

	private ServletContext sc = null;

	private HttpServletRequest rq = null;

	private HttpServletResponse rs = null;

	private int requestId = 0;

	private long tEnter = 0;
	private long tExit = 0;

	private int contentLength = 0;
	private String contentType = null;

	/**
	 * The leading space keeps " name=" from matching inside "filename=".
	 */
	private static final String nameToken = " name=";
	private static final String filenameToken = " filename=";
	private static final String boundaryTag = "boundary=";
	private static final String mimeTypeMultipartFormData = "multipart/form-data";
	private static final String contentToken = "Content-Type: ";

	private static Log log = LogFactory.getLogger(Context.class);

	/**
	 * When set, this writer takes precedence over the response writer in getWriter().
	 */
	private Writer jspWriter = null;

	/**
	 * Runs the full request parsing first, then keeps the writer for getWriter().
	 */
	public Context(HttpServletRequest request, HttpServletResponse response, ServletContext context, Writer out) throws IOException {
		this(request, response, context);
		this.jspWriter = out;
	}

	public Context(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
		rq = request;
		rs = response;
		sc = context;
		build(request, response, sc);
	}

	public void setWriter(Writer w) {
		jspWriter = w;
	}

	public String protocol() {
		return (rq != null ? rq.getScheme() : null);
	}

	/**
	 * Returns -1 both when there is no request and when the container throws.
	 */
	public int serverPort() {
		try {
			return (rq != null ? rq.getServerPort() : -1);
		} catch (Exception ex) {
			log.trace("Context.serverPort(): got exception:", ex);
			return -1;
		}
	}

	public String serverName() {
		try {
			return (rq != null ? rq.getServerName() : null);
		} catch (Exception ex) {
			log.trace("Context.serverName(): got exception:", ex);
			return null;
		}
	}

	public String realPath(String path) {
		return (sc != null ? sc.getRealPath(path) : null);
	}

	public InputStream containerResource(String resource) {
		return (sc != null ? sc.getResourceAsStream(resource) : null);
	}

	public Set resourcePaths(String resource) {
		return (sc != null ? sc.getResourcePaths(resource) : null);
	}

	public ServerContext serverContext() {
		return new ServerContext(sc);
	}

	public Object attribute(String key) {
		return sc.getAttribute(key);
	}

	public OutputStream getOutputStream() throws IOException {
		return (rs != null ? rs.getOutputStream() : null);
	}

	public String protocolHeader(String header) {
		try {
			return (rq != null ? rq.getHeader(header) : null);
		} catch (Exception ex) {
			log.trace("Context.protocolHeader(): got exception:", ex);
			return null;
		}
	}

	/**
	 * Out-of-range indexes give an empty string rather than an exception, as in tupleKey and
	 * tupleVal.
	 */
	public String tupleType(int idx) {
		if (idx >= 0 && idx < tupleData.size())
			return ((TupleData) tupleData.get(idx)).mimeType();
		else
			return "";
	}

	public String tupleKey(int idx) {
		if (idx >= 0 && idx < tupleData.size())
			return ((TupleData) tupleData.get(idx)).name;
		else
			return "";
	}

	public String tupleVal(int idx) {
		if (idx >= 0 && idx < tupleData.size())
			return ((TupleData) tupleData.get(idx)).value();
		else
			return "";
	}

	public String keyType(String key) {
		TupleData tuple = (TupleData) key2Tuple.get(key);
		return (tuple != null ? tuple.mimeType() : "");
	}

	public boolean keyExist(String key) {
		TupleData tuple = (TupleData) key2Tuple.get(key);
		if (tuple != null)
			return true;
		else
			return false;
	}

	public String keyVal(String key) {
		TupleData tuple = (TupleData) key2Tuple.get(key);
		return (tuple != null ? tuple.value : "");
	}

	/**
	 * An empty value is treated the same as a missing key, so both yield valueIfEmpty.
	 */
	public String keyVal(String key, String valueIfEmpty) {
		String result = keyVal(key);
		if (result.length() > 0)
			return result;
		else
			return valueIfEmpty;
	}

	/**
	 * Examples: "12" gives 12, while "abc" or an empty value gives valueIfEmpty.
	 */
	public int keyVal(String key, int valueIfEmpty) {
		String result = keyVal(key);
		if (result.length() > 0)
			try {
				return Integer.parseInt(result);
			} catch (NumberFormatException ex) {
				return valueIfEmpty;
			}
		else
			return valueIfEmpty;
	}

	/**
	 * Any integer other than 0 counts as true ("2" gives true, "0" false), and non-numeric text
	 * gives valueIfEmpty.
	 */
	public boolean keyVal(String key, boolean valueIfEmpty) {
		String result = keyVal(key);
		if (result.length() > 0)
			try {
				return (Integer.parseInt(result) != 0);
			} catch (NumberFormatException ex) {
				return valueIfEmpty;
			}
		else
			return valueIfEmpty;
	}

	/**
	 * Gives null for an index out of range and for tuples that carry no file bytes.
	 */
	public byte[] tupleFile(int idx) {
		if (idx >= 0 && idx < tupleData.size())
			return ((TupleData) tupleData.get(idx)).fileData();
		else
			return null;
	}

	public byte[] keyFile(String key) {
		TupleData tuple = (TupleData) key2Tuple.get(key);
		return (tuple != null ? tuple.fileData() : null);
	}

	/**
	 * Each call wraps jspWriter in a new PrintWriter; otherwise the response writer is used.
	 */
	public PrintWriter getWriter() throws IOException {
		if (jspWriter != null)
			return new PrintWriter(jspWriter);
		else
			return (rs != null ? rs.getWriter() : null);
	}

	/**
	 * These response setters, like setHeader and setIntHeader, log failures at trace level and
	 * never throw.
	 */
	public void setContentType(String s) {
		try {
			if (rs != null)
				rs.setContentType(s);
		} catch (Exception ex) {
			log.trace("Context.setContentType(): got exception:", ex);
		}
	}

	public void setHeader(String name, String value) {
		try {
			if (rs != null)
				rs.setHeader(name, value);
		} catch (Exception ex) {
			log.trace("Context.setHeader(): got exception:", ex);
		}
	}

	public void setIntHeader(String name, int value) {
		try {
			if (rs != null)
				rs.setIntHeader(name, value);
		} catch (Exception ex) {
			log.trace("Context.setIntHeader(): got exception:", ex);
		}
	}

	/**
	 * Holds one parameter. For an uploaded file, value is the filename, fData the raw bytes and
	 * mimeType the part's Content-Type. compareTo orders by name only, for the sorted
	 * tuplesToString.
	 */
	class TupleData implements Comparable {
		String name;
		String value;
		byte[] fData = null;
		String mimeType = null;

		byte[] fileData() {
			return fData;
		}

		/**
		 * Swaps in the new buffer and hands back the previous one, which may be null.
		 */
		byte[] writeFileData(byte[] newBuf) {
			byte[] oldBuf = fData;
			fData = newBuf;
			return oldBuf;
		}

		String mimeType() {
			return (mimeType != null ? mimeType : "");
		}

		TupleData(String name, String value) {
			this.name = name;
			this.value = value;
		}

		String value() {
			return value;
		}

		public String toString() {
			return value;
		}

		public int compareTo(Object other) {
			return name.compareTo(((TupleData) other).name);
		}
	}

	/**
	 * An existing name is updated in place, changing only its first tuple and keeping its
	 * position; an unknown name is appended and indexed.
	 */
	public void writeTuple(String name, String value) {
		TupleData tuple = (TupleData) key2Tuple.get(name);
		if (tuple != null)
			tuple.value = value;
		else {
			tuple = new TupleData(name, value);
			tupleData.add(tuple);
			key2Tuple.put(name, tuple);
		}
	}

	/**
	 * Like writeTuple, but also replaces the file bytes, so passing null content clears them.
	 */
	public void writeTupleContent(String name, String value, byte[] content) {
		TupleData tuple = (TupleData) key2Tuple.get(name);
		if (tuple != null)
			tuple.value = value;
		else {
			tuple = new TupleData(name, value);
			tupleData.add(tuple);
			key2Tuple.put(name, tuple);
		}
		tuple.writeFileData(content);
	}

	/**
	 * Each value of a repeated parameter becomes its own tuple, but only the first is indexed by
	 * name.
	 */
	private void fillTuple(String name) {
		String[] arrayOfValues = rq.getParameterValues(name);
		for (int i = 0; i < arrayOfValues.length; i++) {
			TupleData tuple = new TupleData(name, arrayOfValues[i]);
			tupleData.add(tuple);
			if (i == 0)
				key2Tuple.put(name, tuple);
		}
	}

	/**
	 * Converts the string with the platform default charset before searching it as raw bytes.
	 */
	private static int getValue(StringBuffer value, String where, int offs, int lastOffs, String what, boolean allowImplicitEnd) throws UnsupportedEncodingException {
		return getValue(value, new RawData(where.getBytes()), offs, lastOffs, what, allowImplicitEnd);
	}

	/**
	 * Reads the value following the given token (quoted, or terminated by ';' or a line end) into value and returns
	 * the offset where the value ends, or 0 if it is not found.
	 */
	private static int getValue(StringBuffer value, RawData where, int offs, int lastOffs, String what, boolean allowImplicitEnd) throws UnsupportedEncodingException {
		int nextOffs = where.indexOf(what, offs, lastOffs);
		if (nextOffs < 0)
			return 0;

		// Skips spaces between the token and its value.
		for (nextOffs += what.length(); where.charAt(nextOffs) == (byte) ' '; ++nextOffs)
			;
		int endOffs = -1;
		// For a quoted value, endOffs is the closing quote, the quotes are excluded, and the
		// returned offset points at that quote. The multipart parser relies on this when it checks
		// for '"' followed by ';'.
		if (where.charAt(nextOffs) == (byte) '"')
			endOffs = where.indexOf((byte) '"', nextOffs + 1, lastOffs);

		if (endOffs >= 0)
			++nextOffs;
		else {
			endOffs = where.indexOf((byte) ';', nextOffs, lastOffs);
			if (endOffs < 0) {
				endOffs = where.indexOf("\r\n", nextOffs, lastOffs);
				int x = where.indexOf((byte) '\n', nextOffs, lastOffs);
				// Takes whichever line end, CRLF or bare LF, comes first.
				if (endOffs < 0 || (x > 0 && endOffs > x))
					endOffs = x;
				// With no terminator, the value runs to lastOffs only when allowImplicitEnd is
				// set. Example: "multipart/form-data; boundary=xyz" with token "boundary=" yields
				// "xyz", ending at the string's length.
				if (endOffs < 0)
					if (allowImplicitEnd)
						endOffs = lastOffs;
					else
						return 0;
			}
		}

		value.setLength(0);
		value.append(where.readString(nextOffs, endOffs - nextOffs));

		return endOffs;
	}

	private void build(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
		Date date = new Date();
		tEnter = date.getTime();

		contentLength = request.getContentLength();
		contentType = request.getContentType();
		scriptName = request.getRequestURI();
		pathInfo = request.getPathInfo();

		userName = request.getHeader("Hw-Username");
		if (userName == null || userName.length() == 0)
			userName = request.getRemoteUser();
		if (userName != null && (userName.endsWith("\\") || userName.endsWith("/")))
			userName = userName.substring(0, userName.length() - 1);
		if (userName != null && userName.indexOf("\\") != -1)
			userName = userName.substring(userName.lastIndexOf("\\") + 1);
		if (userName != null && userName.indexOf("/") != -1)
			userName = userName.substring(userName.lastIndexOf("/") + 1);

		// Only a missing header falls back to the remote address; an empty header value is kept.
		userAddr = request.getHeader("Hw-Client-Addr");
		if (userAddr == null)
			userAddr = request.getRemoteAddr();

		// Container-parsed parameters come first; multipart parts are appended after them.
		Enumeration enumParms = request.getParameterNames();

		while (enumParms.hasMoreElements()) {
			String aName = (String) enumParms.nextElement();
			fillTuple(aName);
		}

		// Case-insensitive prefix test, so "Multipart/Form-Data; boundary=..." also qualifies.
		if ((contentLength > 0) && (contentType != null) && (contentType.length() >= mimeTypeMultipartFormData.length())
				&& (contentType.substring(0, mimeTypeMultipartFormData.length()).compareToIgnoreCase(mimeTypeMultipartFormData) == 0)) {
			StringBuffer boundary = new StringBuffer();
			int nextboundary = getValue(boundary, contentType, 0, contentType.length(), boundaryTag, true);
			if (nextboundary > 0) {
				// The buffer starts at min(contentLength, 8192) bytes and doubles whenever it
				// fills, capped at contentLength. For a length of 20000, it grows 8192, 16384,
				// 20000. A short read ends at end of stream and only logs a warning.
				RawData builtContent = new RawData(Math.min(contentLength, 8192), request.getCharacterEncoding());
				int bytesRead = 0;
				if (contentLength - bytesRead > 0) {
					ServletInputStream retVal = request.getInputStream();
					while (contentLength - bytesRead > 0) {
						if (bytesRead == builtContent.data.length)
							builtContent.data = Arrays.copyOf(builtContent.data, (int) Math.min(contentLength, 2L * bytesRead));
						int numrd = retVal.read(builtContent.data, bytesRead, builtContent.data.length - bytesRead);
						if (numrd < 0)
							break;
						bytesRead += numrd;
					}
				}
				if (bytesRead != contentLength)
					log.warn("bytesRead=" + bytesRead + " contentLength=" + contentLength);
				int offs = 0;
				// The search is for the bare boundary text, so the "--" that precedes it in the
				// body is part of the previous part's tail.
				nextboundary = builtContent.indexOf(boundary, offs);
				if (nextboundary >= 0) {
					StringBuffer name = new StringBuffer();
					StringBuffer filename = new StringBuffer();
					while (true) {
						// Each pass covers the bytes between one boundary and the next. The final
						// boundary has no successor, so the loop ends there.
						nextboundary += boundary.length();
						int endOfPart = builtContent.indexOf(boundary, nextboundary);
						if (endOfPart < 0)
							break;
						int x1;
						int x2;
						// The header ends at whichever blank line, CRLF or bare LF style, comes
						// first inside this part.
						x1 = builtContent.indexOf("\r\n\r\n", nextboundary, endOfPart);
						x2 = builtContent.indexOf("\n\n", nextboundary, endOfPart);
						if (x1 < 0 || (x2 > 0 && x1 > x2))
							x1 = x2;
						int endHeader = x1;

						if (endHeader < 0) {
							log.warn("End of header not found!");
							break;
						}

						// A part without a name attribute stops parsing of all remaining parts.
						offs = getValue(name, builtContent, nextboundary, endHeader, nameToken, false);
						if (offs <= 0) {
							log.debug("endOfHeader=" + endHeader + " endOfHeader2=" + x2 + " endOfPart=" + endOfPart);
							log.warn("Attribute 'name' not found!");
							break;
						}

						filename.setLength(0);
						// The filename is searched only when the name value ended at ';', either
						// unquoted or as a closing quote directly followed by ';'.
						if ((builtContent.charAt(offs) == ';') || ((builtContent.charAt(offs) == '"') && (builtContent.charAt(offs + 1) == ';')))
							getValue(filename, builtContent, offs, endHeader, filenameToken, false);

						// skip the blank line after the header and the line end before the next boundary
						if (builtContent.charAt(endHeader) == (byte) '\n') {
							endHeader += 2;
							endOfPart -= 3;
						} else {
							endHeader += 4;
							endOfPart -= 4;
						}

						// Example in CRLF style: blank line at 100, next boundary at 120. The data
						// runs from 104 to 116, which is 12 bytes, dropping the "\r\n--" before
						// the boundary.
						byte[] data = new byte[endOfPart - endHeader];
						builtContent.read(data, endHeader, 0, endOfPart - endHeader);

						TupleData tuple;
						// File parts keep the bytes undecoded. Other parts are decoded as text
						// with characterEncoding(), which falls back to CP1252.
						if (filename.length() > 0) {
							tuple = new TupleData(name.toString(), filename.toString());
							tuple.fData = data;
							StringBuffer mimeType = new StringBuffer();
							getValue(mimeType, builtContent, nextboundary, endHeader, contentToken, false);
							if (mimeType.length() > 0)
								tuple.mimeType = mimeType.toString();
							else
								log.warn("mimeType not found (header:" + builtContent.readString(nextboundary, endHeader - nextboundary) + ")");
						} else
							tuple = new TupleData(name.toString(), new String(data, this.characterEncoding()));

						// As in fillTuple, every part is listed, but only the first per name is
						// indexed.
						tupleData.add(tuple);
						if (key2Tuple.get(name.toString()) == null)
							key2Tuple.put(name.toString(), tuple);

						// In CRLF style this points back at the boundary that ended the part, and
						// the loop top then steps past it.
						nextboundary = endOfPart + 4;
					}
				} else
					log.warn("boundary not found!");
			} else
				log.warn("boundary attribute not found!");
		}

		try {
			// Keeps a per-URI request counter in JVM system properties: read the old count
			// (default 0), add 1, store it back. Any Throwable, such as a key the property API
			// rejects, falls back to logging without a number.
			requestId = 1 + Integer.parseInt(System.getProperty(scriptName, Integer.toString(requestId)));
			System.setProperty(scriptName, Integer.toString(requestId));
			log.info(scriptName + " entering request #" + requestId + " " + key2Tuple.toString());
		} catch (Throwable t) {
			log.info(scriptName + " entering request " + key2Tuple.toString());
		}
	}

	public String readStringParameter(String paramName, String defaultValue) {
		String result = keyVal(paramName);
		if (result.length() > 0)
			return result;
		else
			return defaultValue;
	}

	/**
	 * Unlike keyVal(String, int), non-numeric text here throws NumberFormatException.
	 */
	public int readIntParameter(String paramName, int defaultValue) {
		String result = keyVal(paramName);
		if (result.length() > 0)
			return Integer.parseInt(result);
		else
			return defaultValue;
	}

	/**
	 * Out-of-range values fall back to the default. With min 1 and max 10, "42" gives
	 * defaultValue.
	 */
	public int checkIntParameter(String paramName, int defaultValue, int min, int max) {
		int result = keyVal(paramName, defaultValue);
		if (result >= min && result <= max)
			return result;
		else
			return defaultValue;
	}

	/**
	 * Non-numeric text throws NumberFormatException; non-zero numbers mean true.
	 */
	public boolean readBooleanParameter(String paramName, boolean defaultValue) {
		String result = keyVal(paramName);
		if (result.length() > 0)
			return (Integer.parseInt(result) != 0);
		else
			return defaultValue;
	}

	public HttpSession getSession(boolean create) {
		try {
			return rq.getSession(create);
		} catch (Exception ex) {
			log.trace("Context.getSession(): got exception:", ex);
			return null;
		}
	}

	/**
	 * Resetting tEnter makes repeat calls, including the one from finalize, log only once.
	 */
	public void close() {
		if (tEnter != 0) {
			Date date = new Date();
			tExit = date.getTime();
			log.info(scriptName + " exiting request #" + requestId + " (" + Long.toString(tExit - tEnter) + "ms)");
			tEnter = 0;
		}
	}

	public void forward(String to) throws ServletException, IOException {
		RequestDispatcher rd = rq.getRequestDispatcher(to);
		rd.forward(rq, rs);
	}

	protected void finalize() {
		close();
	}

	/**
	 * Replaces only a null user name; any resolved name, even empty, is kept.
	 */
	public void setAnonymousUserName(String anonymousUserName) {
		if (userName == null)
			userName = anonymousUserName;
	}

	/**
	 * Overwrites unconditionally, unlike setAnonymousUserName.
	 */
	public void setAnonymousUserAddr(String anonymousUserAddr) {
		userAddr = anonymousUserAddr;
	}

	/**
	 * An absent or empty request encoding falls back to CP1252.
	 */
	public String characterEncoding() {
		String result = rq.getCharacterEncoding();
		log.trace("Context.characterEncoding(): request's character encoding: " + result);
		if (result == null || result.length() == 0)
			result = "CP1252";
		log.trace("Context.characterEncoding(): returning: " + result);
		return result;
	}

	/**
	 * Works from key2Tuple, so each name appears once with its first value. Unsorted, the output
	 * follows HashMap order. Sorted, non-empty pairs come first and empty ones follow after
	 * badSep. Example: a="1", b="", c="3" with "&" and " | " gives "a=1&c=3 | b=".
	 */
	public String tuplesToString(String goodSep, boolean sort, String badSep) {
		Object[] values = key2Tuple.values().toArray();
		String result = "";
		String empty = "";

		if (sort)
			Arrays.sort(values);

		for (Object value : values) {
			if (!sort)
				result += ((TupleData) value).name + "=" + ((TupleData) value).value + goodSep;
			else if (((TupleData) value).value.length() > 0)
				result += ((TupleData) value).name + "=" + ((TupleData) value).value + goodSep;
			else
				empty += ((TupleData) value).name + "=" + goodSep;
		}

		// Trims the separator left after the last pair.
		if (result.endsWith(goodSep))
			result = result.substring(0, result.lastIndexOf(goodSep));
		if (empty.length() > 0) {
			if (empty.endsWith(goodSep))
				empty = empty.substring(0, empty.lastIndexOf(goodSep));
			result += badSep + empty;
		}

		return result;
	}
}
