/*
 * Describes a response that is executed and then written: exec returns an IResponse, and the
 * writer-based methods split output into opening and closing a root element, its attributes and
 * its content.
 */
package it.quarozo.application;

import java.io.IOException;
import java.io.Writer;

public interface IResponse {
	public IResponse exec() throws Exception;

	public void send() throws Exception;

	public void sendAttributes(Writer out) throws IOException;

	public void sendAttribute(Writer out, String attrName, String attrValue) throws IOException;

	public void sendContent(Writer out) throws Exception;

	public void openRootElement(Writer out) throws IOException;

	public void closeRootElement(Writer out) throws IOException;

	public void send(Writer out) throws Exception;
}
