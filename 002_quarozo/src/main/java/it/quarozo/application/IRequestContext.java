/*
 * Abstracts an incoming request: accessors for method, query, script name, user and server
 * details, path and container resource lookup, and parameters held as key tuples that can be read
 * by index or key as text, file bytes or type, written back or emptied, together with forwarding
 * and closing.
 */
package it.quarozo.application;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

public interface IRequestContext {
	public String method();

	public String queryString();

	public String scriptName();

	public String getRequestURL();

	public String userName();

	public String userAddr();

	public String protocol();

	public int serverPort();

	public String serverName();

	public ServerContext serverContext();

	public String protocolHeader(String headerName);

	public String realPath(String virtualPath);

	public InputStream containerResource(String containerPath);

	public Object attribute(String key);

	public void emptyParameters();

	public int numTuples();

	public String tupleKey(int id);

	public String keyVal(String key);

	public byte[] keyFile(String key);

	public String keyType(String key);

	public void writeTuple(String key, String value);

	public void writeTupleContent(String key, String value, byte[] binaryContent);

	public int checkIntParameter(String parmName, int defaultVal, int min, int max);

	public void forward(String path) throws ServletException, IOException;

	public void close();

	public void setAnonymousUserName(String userName);

	public String characterEncoding();
}
