package it.quarozo.apps.generic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Appending an RTF document to another renumbers its fonts, colors and lists into the tables
 * of the main document, and the text of both keeps its own fonts, colors and lists.
 */
public class RtfMergeTest {

	private static String merge(String master, String slave) {
		return new RtfMerge("{\\rtf1" + master + " $APP$}", "{\\rtf1" + slave + "}").merge("$APP$");
	}

	@Test
	public void fontsKeepTheirFaces() {
		assertEquals("{\\rtf1{\\fonttbl{\\f0\\froman Times;}{\\f1\\fswiss Arial;}{\\f2\\fmodern Courier;}}\\f1 M \\f1 A\\f2 C}",
				merge("{\\fonttbl{\\f0\\froman Times;}{\\f1\\fswiss Arial;}}\\f1 M", "{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\fmodern Courier;}}\\f0 A\\f1 C"));
	}
}
