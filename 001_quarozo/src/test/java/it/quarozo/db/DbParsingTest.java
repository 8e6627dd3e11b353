package it.quarozo.db;

import static org.junit.Assert.assertEquals;

import it.quarozo.util.RawData;

import org.junit.Test;

/**
 * Parsing of the reply layouts: a hierarchy item written as XML.
 */
public class DbParsingTest {

	@Test
	public void theTitleOfAHierarchyItemIsEscaped() throws Exception {
		// 0x94: [int docNo], then flag byte + title\0
		RawData hier = new RawData(4 + 7);
		hier.writeInt(0, 32);
		hier.write(4, "\u0002be<ta\0".getBytes("ISO-8859-1"));
		assertEquals("<hier ndoc=\"32\" flags=\"2\" title=\"be&lt;ta\"/>", new HierTitle(hier, 4, hier.readInt(0)).toXML());
	}
}
