/*
 * Stand-in for the eXtraWay server (proprietary, not available): an error the server reports to the
 * client as an error frame (ServerCommand of module 001), carrying the vendor code the client branches on.
 */
package xway.server;

public class XwException extends Exception
{
	public final int code;

	public XwException(int code, String message)
	{
		super(message);
		this.code = code;
	}
}
