/*
 * Collects the text of one chosen element from a list of documents and returns the values, joined,
 * as the keylist attribute. init reads the document numbers from keylist, loads each document's
 * XML, and getData appends the content of every matching element, optionally keeping only those
 * that contain a listCriteria term. Values are joined with outBoundary into result, which
 * sendAttributes writes, so init must run first.
 */
package it.quarozo.apps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public class DocLookup extends Response {

	private String xmlContent;

	StringBuffer result;

	String listCriteria;
	String listElements;

	@Override
	protected void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w,"keylist",result.toString());
	}

	@Override
	protected void sendContent(Writer w) throws IOException {
	}

	/**
	 * listCriteria is a list of terms separated by outBoundary, each matched as a plain substring
	 * of the element text. For example, criteria "a|b" with boundary "|" accepts "cab".
	 */
	boolean checkCriteria(String data) {
		int pos = 0;
		int stop;
		while (pos >= 0) {
			stop = listCriteria.indexOf(outBoundary,pos);
			if (data.indexOf(listCriteria.substring(pos,(stop > 0 ? stop : listCriteria.length()))) >= 0)
				return true;
			if (stop < 0)
				break;
			pos = stop + outBoundary.length();
		}
		return false;
	}

	/**
	 * Returns the next index of tag whose following character is '>', '/' or whitespace, so "<ab"
	 * does not match "<abc". An occurrence ending exactly at the end of the string is returned
	 * without that check.
	 */
	private int findTag(String xml, String tag, int from) {
		int p = xml.indexOf(tag,from);
		while (p >= 0 && p + tag.length() < xml.length()) {
			char c = xml.charAt(p + tag.length());
			if (c == '>' || c == '/' || Character.isWhitespace(c))
				break;
			p = xml.indexOf(tag,p + 1);
		}
		return p;
	}

	/**
	 * Each opening tag is paired with the first closing tag after it, so content runs up to that
	 * closing tag even when elements of the same name are nested.
	 */
	void getData(String xml) {
		int pos = 0;
		int stop = 0;
		boolean hasCriteria = listCriteria.length() > 0;
		// ricerca il campo elemento
		while ((pos = findTag(xml,new StringBuilder().append('<').append(listElements).toString(),stop)) > 0) {
			// trova il termine del tag di partenza
			pos = xml.indexOf('>',pos);
			if (pos < 0)
				break;
			pos++;
			// cerca la fine elemento
			if ((stop = findTag(xml,new StringBuilder().append("</").append(listElements).toString(),pos)) < 0)
				break;
			String item = xml.substring(pos,stop);
			// se esiste un criterio di ricerca lo valuta
			if (hasCriteria) {
				// se il criterio di ricerca è soddisfatto copia l'elemento nella stringa di output
				if (checkCriteria(item)) {
					if (result.length() > 0)
						result.append(outBoundary);
					result.append(item);
				}
			}
			else {
				// copia l'elemento nella stringa di output
				if (result.length() > 0)
					result.append(outBoundary);
				result.append(item);
			}
			// Moves the search start past the closing tag's name, so the next opening tag is
			// looked for after it.
			stop += listElements.length();
		}
	}

	String outBoundary;

	@Override
	public void init(Request request) throws SQLException, UnsupportedEncodingException {
		super.init(request);

		result = new StringBuffer();
		String keyList = request.rq.keyVal("keylist");
		listCriteria = request.rq.keyVal("listCriteria");
		listElements = request.rq.keyVal("listElements");

		request.broker.find(request.highwayConnection, xwayArchive, new StringBuilder().append("[").append(listElements).append("]=akeythatnotexist").toString(), "", 0, 0, 0, null);

		// Only the last path step is used as the tag name; for example, "a/b/c" becomes "c".
		listElements = listElements.substring(listElements.lastIndexOf('/') + 1);

		String inBoundary = request.rq.keyVal("inBoundary");
		outBoundary = request.rq.keyVal("outBoundary");
		// ogni chiave è racchiusa tra due inBoundary
		int pos = keyList.indexOf(inBoundary);
		int stop;
		while (pos >= 0) {
			pos += inBoundary.length();
			stop = keyList.indexOf(inBoundary,pos);

			// The key is parsed as an int, so a nonnumeric key throws NumberFormatException.
			getData(request.broker.getDoc(request.highwayConnection, xwayArchive, Integer.parseInt(keyList.substring(pos,stop)), 0).fields("XML").getContent());

			pos = keyList.indexOf(inBoundary,stop + inBoundary.length());
		}
	}
}
