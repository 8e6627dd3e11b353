package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.ArrayList;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the messages of the errors met while validating a document, instead of stopping at
 * the first one; warnings are only logged.
 */
public class ParsingErrorsHandler implements ErrorHandler {
	private static Log log = LogFactory.getLogger(ParsingErrorsHandler.class);

	private ArrayList exceptions = new ArrayList();

	/** The messages (Strings) of the errors, in the order met. */
	public ArrayList getExceptions() {
		return exceptions;
	}

	public void warning(SAXParseException e) {
		log.warn("ParsingErrorsHandler.warning(): " + message(e));
	}

	/**
	 * Not throwing lets the validation go on past the error.
	 */
	public void error(SAXParseException e) {
		exceptions.add(message(e));
	}

	/**
	 * Fatal errors are collected too. The parser may still stop after this, so later errors can go
	 * unreported.
	 */
	public void fatalError(SAXParseException e) {
		exceptions.add(message(e));
	}

	private static String message(SAXParseException e) {
		// E.g. "riga 3, colonna 15: " followed by the parser's message.
		return "riga " + e.getLineNumber() + ", colonna " + e.getColumnNumber() + ": " + e.getMessage();
	}
}
