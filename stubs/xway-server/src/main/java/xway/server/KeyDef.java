/*
 * Stand-in for the eXtraWay server (proprietary, not available): one indexed path of an archive,
 * read from a <key> element of the archive's archive.xml:
 *   <key value="/doc/@nrecord" alias="DOCNRECORD" alias2="NRECORD" idxmode="0x11"/>
 * value is an XPath-like path (/root/elem/@attr, '*' for any element, xw: prefixes kept as written);
 * idxmode uses the XMLKeys bits: 1 alfa (words), 2 num, 4 date, 8 mono (whole value only),
 * 0x10 multi (words and the whole value). The whole value is indexed as ' ' + value.
 */
package xway.server;

import java.util.List;

public class KeyDef
{
	public static final int ALFA = 1, NUM = 2, DATE = 4, MONO = 8, MULTI = 0x10;

	/** the path as written in the configuration */
	public final String path;
	/** the aliases, upper case, first one the main alias (may be empty) */
	public final List<String> aliases;
	/** XMLKeys idxmode bits */
	public final int idxmode;
	/** position in the archive's key list: gives the XMLKeys id XML_hhhh */
	public final int number;

	public KeyDef(String path, List<String> aliases, int idxmode, int number)
	{
		this.path = path;
		this.aliases = aliases;
		this.idxmode = idxmode;
		this.number = number;
	}
}
