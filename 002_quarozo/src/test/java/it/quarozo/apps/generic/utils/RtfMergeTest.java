/*
 * RtfMerge is checked on tiny RTF strings, comparing whole outputs so the renumbering of slave
 * fonts, lists and colors is fixed exactly.
 */
package it.quarozo.apps.generic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Appending an RTF document to another renumbers its fonts, colors and lists into the tables
 * of the main document, and the text of both keeps its own fonts, colors and lists.
 */
public class RtfMergeTest {

	/**
	 * The slave body replaces $APP$ in the master, after the master text and a blank.
	 */
	private static String merge(String master, String slave) {
		return new RtfMerge("{\\rtf1" + master + " $APP$}", "{\\rtf1" + slave + "}").merge("$APP$");
	}

	@Test
	public void fontsKeepTheirFaces() {
		// The slave Arial reuses master f1 and Courier is added as f2.
		assertEquals("{\\rtf1{\\fonttbl{\\f0\\froman Times;}{\\f1\\fswiss Arial;}{\\f2\\fmodern Courier;}}\\f1 M \\f1 A\\f2 C}",
				merge("{\\fonttbl{\\f0\\froman Times;}{\\f1\\fswiss Arial;}}\\f1 M", "{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\fmodern Courier;}}\\f0 A\\f1 C"));
	}

	@Test
	public void listsStayDistinct() {
		// The slave lists ls1 and ls2 become ls3 and ls4, added to the master override table.
		assertEquals("{\\rtf1{\\fonttbl{\\f0\\fnil T;}}{\\*\\listoverridetable{\\listoverride\\listid5\\ls1}{\\listoverride\\listid7\\ls3}{\\listoverride\\listid8\\ls4}}\\ls1\\ilvl0 M \\ls3\\ilvl0 X\\ls4\\ilvl0 Y}",
				merge("{\\fonttbl{\\f0\\fnil T;}}{\\*\\listoverridetable{\\listoverride\\listid5\\ls1}}\\ls1\\ilvl0 M",
						"{\\fonttbl{\\f0\\fnil T;}}{\\*\\listoverridetable{\\listoverride\\listid7\\ls1}{\\listoverride\\listid8\\ls2}}\\ls1\\ilvl0 X\\ls2\\ilvl0 Y"));
	}

	@Test
	public void colorsKeepTheirShades() {
		String blues = "";
		for (int k = 3; k <= 10; k++)
			blues += "\\red0\\green0\\blue" + k + ";";
		String merged = merge("{\\fonttbl{\\f0\\fnil T;}}{\\colortbl;\\red0\\green255\\blue0;}\\cf1 M",
				"{\\fonttbl{\\f0\\fnil T;}}{\\colortbl;\\red0\\green0\\blue0;\\red0\\green255\\blue0;" + blues + "}\\cf1 K\\cb2 G\\cf10 B");
		// Slave black becomes 2 and slave green reuses 1, while blues 3 to 10 keep their numbers,
		// so cf10 must not be read as cf1.
		assertEquals("{\\colortbl;\\red0\\green255\\blue0;\\red0\\green0\\blue0;" + blues + "}\\cf1 M \\cf2 K\\cb1 G\\cf10 B}", merged.substring(merged.indexOf("{\\colortbl")));
	}
}
