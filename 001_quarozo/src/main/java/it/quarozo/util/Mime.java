/*
 * Maps a file name or bare extension to a MIME type string. It takes the text after the last dot
 * and compares it, ignoring case, against a fixed list of extensions, falling back to a generic
 * binary type when nothing matches.
 */
package it.quarozo.util;

/**
 * MIME/mime-type related utility class;
 * so far, it only allows to retrieve the mime-type of a file, given its filename/extension.
 */
public class Mime {

	/**
	 * Retrieve the mime-type of a file, given its filename/extension.
	 * @param name file name or bare extension
	 * @return mime-type
	 */
	public static String ext2ContentType(String name) {
		// Only the last dot counts, so "report.tar.zip" yields "zip". A name with no dot is used
		// whole, which is how a bare extension such as "pdf" is handled. The name must not be
		// null.
		int pos = name.lastIndexOf('.');
		// A trailing dot, as in "file.", leaves an empty extension, which matches nothing below
		// and ends at the default.
		if (pos >= 0)
			name = name.substring(pos + 1, name.length());
		// A zero from compareToIgnoreCase is a case-insensitive equality test, so "TIF", "Tiff"
		// and "tiff" give the same type. The checks run in order and the first match returns.
		if (name.compareToIgnoreCase("tif") == 0 || name.compareToIgnoreCase("tiff") == 0)
			return "image/tiff";
		if (name.compareToIgnoreCase("jpg") == 0 || name.compareToIgnoreCase("jpeg") == 0)
			return "image/jpeg";
		if (name.compareToIgnoreCase("pdf") == 0)
			return "application/pdf";
		if (name.compareToIgnoreCase("rtf") == 0)
			return "application/rtf";
		if (name.compareToIgnoreCase("txt") == 0)
			return "text/plain";
		if (name.compareToIgnoreCase("doc") == 0)
			return "application/msword";
		if (name.compareToIgnoreCase("xls") == 0)
			return "application/x-msexcel";
		if (name.compareToIgnoreCase("wri") == 0)
			return "application/x-mswrite";
		if (name.compareToIgnoreCase("xml") == 0)
			return "text/xml";
		if (name.compareToIgnoreCase("htm") == 0 || name.compareToIgnoreCase("html") == 0)
			return "text/html";
		if (name.compareToIgnoreCase("zip") == 0)
			return "application/x-zip-compressed";
		if (name.compareToIgnoreCase("sxw") == 0)
			return "application/vnd.sun.xml.writer";
		if (name.compareToIgnoreCase("stw") == 0)
			return "application/vnd.sun.xml.writer.template";
		if (name.compareToIgnoreCase("sxc") == 0)
			return "application/vnd.sun.xml.calc";
		if (name.compareToIgnoreCase("stc") == 0)
			return "application/vnd.sun.xml.calc.template";
		if (name.compareToIgnoreCase("sxd") == 0)
			return "application/vnd.sun.xml.draw";
		if (name.compareToIgnoreCase("std") == 0)
			return "application/vnd.sun.xml.draw.template";
		if (name.compareToIgnoreCase("sxi") == 0)
			return "application/vnd.sun.xml.impress";
		if (name.compareToIgnoreCase("sti") == 0)
			return "application/vnd.sun.xml.impress.template";
		if (name.compareToIgnoreCase("sxg") == 0)
			return "application/vnd.sun.xml.writer.global";
		if (name.compareToIgnoreCase("sxm") == 0)
			return "application/vnd.sun.xml.math";
		if (name.compareToIgnoreCase("p7m") == 0)
			return "application/x-pkcs7-mime";
		if (name.compareToIgnoreCase("eml") == 0)
			return "message/rfc822";
		if (name.compareToIgnoreCase("jnlp") == 0)
			return "application/x-java-jnlp-file";
		// Reached for any unlisted, empty or misspelled extension, so the result is never null.
		return "application/octet-stream";
	}

}
