/*
 * Stand-in for it.extrawaytech.dialogue (proprietary, not available): helpers of the file
 * conversion service dialogue.
 */
package it.extrawaytech.dialogue;

import it.quarozo.util.Log;

import java.util.Arrays;

public class Tools {
	/**
	 * @return whether the two arrays hold the same bytes; a mismatch is logged at debug level
	 *         (log may be null)
	 */
	public static boolean byteArrayCollimate(byte[] a, byte[] b, Log log) {
		boolean same = Arrays.equals(a, b);
		if (!same && log != null)
			log.debug("Tools.byteArrayCollimate(): " + Arrays.toString(a) + " differs from " + Arrays.toString(b));
		return same;
	}

	/**
	 * @return the text after the last '.' of the file name (path excluded), without the dot; ""
	 *         if there is none
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? "" : fileName.substring(dot + 1);
	}
}
