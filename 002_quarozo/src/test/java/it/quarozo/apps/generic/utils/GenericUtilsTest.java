/*
 * GenericUtils formats are pinned with fixed inputs: dates and durations, XPath string literals,
 * zero padding and key lists, classification and fascicolo numbering styles, URL unescaping,
 * pattern counts, stop word removal from queries and file ids. Each assertion gives the exact text
 * expected, so a change of format fails here.
 */
package it.quarozo.apps.generic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.quarozo.util.Text;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The date, number and string formats that the documents, the history entries, the job
 * reports and the queries rely on.
 */
public class GenericUtilsTest {

	@Test
	public void datesAndTimes() {
		// Calendar months count from 0, so 2 is March.
		GregorianCalendar c = new GregorianCalendar(2024, 2, 5, 9, 5, 7);
		assertEquals("20240305", GenericUtils.getData(c.getTime()));
		assertEquals("05/03/2024", GenericUtils.getDataIt(c.getTime()));
		assertEquals("09:05:07", GenericUtils.getOra(c.getTime()));
		// dateFormat: other lengths pass unchanged: already formatted, partial or missing dates
		assertEquals("05/03/2024", GenericUtils.dateFormat("05/03/2024"));
		assertEquals("2024", GenericUtils.dateFormat("2024"));
		assertNull(GenericUtils.dateFormat(null));
		assertEquals("marzo", GenericUtils.meseInLettere(c));
		assertEquals("dicembre", GenericUtils.meseInLettere(new GregorianCalendar(2020, 11, 31)));
		// 3723004 ms is 1 h, 2 min, 3 s and 4 ms.
		assertEquals("01:02:03.004", GenericUtils.millisToString(3723004));
		// Hours are not wrapped at 24.
		assertEquals("30:00:00.000", GenericUtils.millisToString(30L * 3600000));
	}

	@Test
	public void xpathLiteralsSelectTheValueTheyQuote() throws Exception {
		// The four values hold an apostrophe, double quotes, both kinds, and neither; the loop
		// checks that each literal selects its own element, and the mixed one cannot be wrapped by
		// either quote alone.
		Document doc = DocumentHelper.parseText("<r><rif a=\"l'ufficio\"/><rif a='say &quot;x&quot;'/><rif a=\"it's &quot;x&quot;\"/><rif a=\"plain\"/></r>");
		for (Object o : doc.getRootElement().elements()) {
			String value = ((Element) o).attributeValue("a");
			Element found = (Element) doc.selectSingleNode("/r/rif[@a=" + GenericUtils.getXPathString(value) + "]");
			assertEquals(value, found.attributeValue("a"));
		}
		// A value without an apostrophe is wrapped in apostrophes, one with an apostrophe in
		// double quotes.
		assertEquals("'plain'", GenericUtils.getXPathString("plain"));
		assertEquals("\"l'ufficio\"", GenericUtils.getXPathString("l'ufficio"));
	}

	@Test
	public void numbersAndZeros() {
		assertEquals("123", GenericUtils.trimLeftZeros("0000123"));
		// A string of zeros keeps one zero.
		assertEquals("0", GenericUtils.trimLeftZeros("0000000"));
		assertEquals("0000042", GenericUtils.fillNumericStringWithZeros("42", 7));
		// Padding never cuts a longer string.
		assertEquals("12345678", GenericUtils.fillNumericStringWithZeros("12345678", 7));
		// keylists "}{4}{}{9}{" give 1-based numbers in ascending order, as Integers
		assertEquals(Arrays.asList(2, 4, 10), GenericUtils.orderNumericStringVector(Text.split("}{10}{}{2}{4}{", "}{")));
		// One item that is not a number empties the whole result.
		assertEquals(0, GenericUtils.orderNumericStringVector(Text.split("}{3}{x}{", "}{")).size());
	}

	@Test
	public void classificationAndFascicoloNumbers() {
		// An empty style keeps the code; I/1 turns the first level to Roman and drops the padding,
		// 01.01 pads to two digits with a dot, and I/i uses lower case Roman for the second level.
		assertEquals("03/02 - Atti", GenericUtils.printClassif("03/02 - Atti", ""));
		assertEquals("III/2 - Atti", GenericUtils.printClassif("03/02 - Atti", "I/1"));
		assertEquals("03.02", GenericUtils.printClassif("3/2", "01.01"));
		assertEquals("XIV/i", GenericUtils.printClassif("14/01", "I/i"));
		// Only the classification inside the fascicolo number is restyled; a number without one
		// passes unchanged.
		assertEquals("2008-AOO-III/2.00001.00002", GenericUtils.printFascNum("2008-AOO-03/02.00001.00002", "I/1"));
		assertEquals("123456", GenericUtils.printFascNum("123456", "I/1"));
	}

	@Test
	public void urlEscapesAndPatterns() {
		// Both %3C and %3e decode, + stays a plus, and broken escapes such as %zz or a trailing %4
		// stay as written.
		assertEquals("<a>&amp; x+y %zz %4", GenericUtils.unescapeURLEncodedString("%3Ca%3e&amp;%20x+y %zz %4"));
		// The length must lie between the two bounds, here exactly 6, so RL00012 fails on length
		// and Segreteria on the pattern.
		assertTrue(GenericUtils.stringMatchesPattern("RL0001", 6, 6, "^RL[0-9]{4}", 1));
		assertFalse(GenericUtils.stringMatchesPattern("RL00012", 6, 6, "^RL[0-9]{4}", 1));
		assertFalse(GenericUtils.stringMatchesPattern("Segreteria", 6, 20, "^RL[0-9]{4}", 1));
		// The last argument counts matches: two hyphens pass, one does not.
		assertTrue(GenericUtils.stringMatchesPattern("a-b-c", 0, 5, "-", 2));
		assertFalse(GenericUtils.stringMatchesPattern("a-b", 0, 5, "-", 2));
	}

	@Test
	public void stopWordsLeaveFieldsOperatorsAndWildcards() {
		// Stop words go from quoted and bare values, leaving their blanks; field names, operators
		// and words ending in * stay.
		assertEquals("[doc_oggetto]=\"ufficio  personale*\" AND [struint_nome]= personale",
				GenericUtils.nullStoplist("[doc_oggetto]=\"ufficio del personale*\" AND [struint_nome]=il personale"));
		// An elided article goes up to the apostrophe, so Dell'Anno leaves 'Anno.
		assertEquals("[xml,/doc/@a]=del* OR [di]=\"'Anno\" AND 2024",
				GenericUtils.nullStoplist("[xml,/doc/@a]=del* OR [di]=\"Dell'Anno\" AND 2024"));
	}

	@Test
	public void fileIdsKeepTheirExtension() {
		// Everything from the first dot, here .b.pdf, stays in clear; the encoded part before it
		// has no dot.
		String enc = GenericUtils.encryptFileId("dir/a.b.pdf");
		assertTrue(enc.endsWith(".b.pdf"));
		assertEquals(-1, enc.substring(0, enc.length() - 6).indexOf('.'));
		assertEquals("dir/a.b.pdf", GenericUtils.decryptFileId(enc));
		// A name without extension round trips too.
		assertEquals("f_x", GenericUtils.decryptFileId(GenericUtils.encryptFileId("f_x")));
		// The F_ prefix is removed.
		assertEquals("123.pdf", GenericUtils.convertFileIdForHighwaySignedFiles("F_123.pdf"));
		// The extension is matched without regard to case.
		assertTrue(GenericUtils.isImage("scan.TIF"));
		assertFalse(GenericUtils.isImage("lettera.pdf"));
	}
}
