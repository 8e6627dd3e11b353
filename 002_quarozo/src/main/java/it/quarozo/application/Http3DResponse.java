/*
 * Declares the response operations callers need: content type, header setting and an output stream
 * for the body.
 */
package it.quarozo.application;

import java.io.OutputStream;

public interface Http3DResponse {
	public void setContentType(String type);

	public OutputStream getOutputStream() throws Exception;

	public void setHeader(String name, String value);

	public void setIntHeader(String name, int value);
}
