/*
 * Base layer for response decorators. It keeps the request and response it was built with, and it
 * forwards every response step to the decorated object cast to IResponseDecorator. Those steps run
 * from execution through writing the root element, attributes and content. Subclasses add their
 * own forwarding methods and can reuse the stored request and response.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.IOException;
import java.io.Writer;

public class BaseResponse 
extends Decorator 
implements IResponseDecorator 
{
	/**
	 * Shared by all instances; inside this class and its subclasses this logger hides the one
	 * declared in Decorator.
	 */
	protected final static Log log = LogFactory.getLogger(BaseResponse.class);
	protected Request request;
	protected Response response;
	

	public BaseResponse(
			Request request, 
			Response response
	)
	{
		this.request = request;
		this.response = response;
	}
	
	/**
	 * Throws NullPointerException if decorate has not been called yet, because decorated starts as
	 * null.
	 */
	public IResponse _exec() 
	throws Exception
	{
		return ((IResponseDecorator)decorated)._exec();
	}

	public void _send() 
	throws Exception
	{
		((IResponseDecorator)decorated)._send();
	}

	public void _sendAttributes(
			Writer w
	)
	throws IOException
	{
		((IResponseDecorator)decorated)._sendAttributes(w);
	}

	public void _sendAttribute(
			Writer w, 
			String name,
			String value
	)
	throws IOException
	{
		((IResponseDecorator)decorated)._sendAttribute(w, name, value);
	}


	public void _sendContent(
			Writer w
	)
	throws Exception
	{
		((IResponseDecorator)decorated)._sendContent(w);
	}
	
	public void _openRootElement(
			Writer w
	)
	throws IOException
	{
		((IResponseDecorator)decorated)._openRootElement(w);
	}

	public void _closeRootElement(
			Writer w
	)
	throws IOException
	{
		((IResponseDecorator)decorated)._closeRootElement(w);
	}
	
	public void _send(
			Writer w
	)
	throws Exception
	{
		((IResponseDecorator)decorated)._send(w);
	}
	
}
