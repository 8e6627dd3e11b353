package it.quarozo.apps.generic;

import java.nio.charset.StandardCharsets;

/**
 * Reads an uploaded text file (a thesaurus to import) line by line. The bytes are decoded as
 * ISO-8859-1; lines end with "\n" or "\r\n".
 */
public class ByteArray2Text {
	/** Number of lines in the file. */
	public int LinesNumber;
	/** Number (1-based) of the line read last, 0 before the first readLine. */
	public int CurrentLineNumber = 0;
	/** The line read last, null before the first readLine and at the end. */
	public String CurrentLine = null;

	private String[] lines;

	public ByteArray2Text(byte[] fileBytes) {
		String text = new String(fileBytes, StandardCharsets.ISO_8859_1);
		// An empty text would split into one empty line, so it gives no lines. Split drops
		// trailing empty strings, so a final newline adds no line.
		lines = text.length() == 0 ? new String[0] : text.split("\r?\n");
		LinesNumber = lines.length;
	}

	/** The next line without its terminator, or null at the end of the file. */
	public String readLine() {
		// The index is taken before the increment, so afterwards CurrentLineNumber is the 1-based
		// number of the line returned.
		CurrentLine = CurrentLineNumber < lines.length ? lines[CurrentLineNumber++] : null;
		return CurrentLine;
	}
}
