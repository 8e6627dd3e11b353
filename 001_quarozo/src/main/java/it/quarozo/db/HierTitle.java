package it.quarozo.db;

import it.quarozo.broker.ServerConnection;
import it.quarozo.util.RawData;
import it.quarozo.util.Text;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * One node of a hierarchy browse (reply to 0x94). The reply holds n 4-byte document numbers,
 * then n items; each item is one flag byte followed by the NUL-terminated title. Flag bits:
 * 0x01 = first node (nothing to scroll up to), 0x02 = last node (nothing to scroll down to);
 * the other bits are 0. The browse list is the roots (documents without a father) and, below each
 * open document of the status (BrowseExtras), its sons, depth first.
 * <p>
 * toXML gives one element:
 * <code>&lt;hier ndoc="N" flags="F" title="..." [titlePath="..."] [father="P"] [level="L"]/&gt;</code>,
 * where titlePath, father and level come from the document's hierPath (0x96): the titles from the
 * top down to this node joined by the separator, the document number one level up (0 at the top)
 * and the depth.
 */
public class HierTitle {
	private static final int flagFirst = 0x01;
	private static final int flagLast = 0x02;
	private static final String defaultPathSeparator = "\u00a7\u00a7";

	private final int flags;
	private final String title;
	private final int docNumber;

	public HierTitle(RawData reply, int itemOffset, int docNumber) throws UnsupportedEncodingException {
		this.docNumber = docNumber;
		// & 0xff reads the flag byte unsigned; first and last together give 3.
		flags = reply.readByte(itemOffset) & 0xff;
		// With no NUL the title runs to the end of the data.
		int end = reply.indexOf(0, itemOffset + 1);
		if (end < 0)
			end = reply.data.length;
		// The length skips the flag byte and stops before the NUL.
		title = new String(reply.data, itemOffset + 1, end - itemOffset - 1, reply.encoding);
	}

	public String getTitle() {
		return title;
	}

	public int docNumber() {
		return docNumber;
	}

	public boolean isFirst() {
		return (flags & flagFirst) != 0;
	}

	public boolean isLast() {
		return (flags & flagLast) != 0;
	}

	public String toXML() {
		return element().append("/>").toString();
	}

	public String toXML(String db, ServerConnection conn, String pathSep, boolean withPath) throws SQLException {
		return toXML(db, conn, pathSep, withPath, false, false);
	}

	/**
	 * withPath adds titlePath (pathSep null means "&sect;&sect;"), addFather adds father and
	 * withLevel adds level; any of them reads the path from the server.
	 */
	public String toXML(String db, ServerConnection conn, String pathSep, boolean withPath, boolean addFather, boolean withLevel)
			throws SQLException {
		// One hierPath call serves all three attributes. With none of them requested, no server
		// request is made.
		HierPath path = (withPath || addFather || withLevel) ? conn.hierPath(db, docNumber) : null;
		StringBuffer result = element();
		if (withPath)
			result.append(" titlePath=\"").append(path.getHtmlHier(pathSep != null ? pathSep : defaultPathSeparator)).append('"');
		if (addFather)
			result.append(" father=\"").append(path.depth() > 1 ? path.docNumber(path.depth() - 1) : 0).append('"');
		if (withLevel)
			result.append(" level=\"").append(path.depth()).append('"');
		return result.append("/>").toString();
	}

	private StringBuffer element() {
		StringBuffer result = new StringBuffer("<hier ndoc=\"");
		// The title is escaped for the attribute; the flags are written in decimal.
		result.append(docNumber).append("\" flags=\"").append(flags).append("\" title=\"").append(Text.tohtml(title)).append('"');
		return result;
	}
}
