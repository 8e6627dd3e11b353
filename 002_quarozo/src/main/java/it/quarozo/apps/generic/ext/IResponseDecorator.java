/*
 * Response steps that BaseResponse forwards: executing, sending with or without a Writer, and
 * writing the root element, attributes and content. It extends IDecorator, so implementers accept
 * a target too.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;

import java.io.IOException;
import java.io.Writer;

public interface IResponseDecorator 
extends IDecorator 
{
	public IResponse _exec()
	throws Exception;

	public void _send()
	throws Exception;

	public void _sendAttributes(Writer w) 
	throws IOException;
	
	public void _sendAttribute(Writer w, String name, String value) 
	throws IOException;
	
	public void _sendContent(Writer w)
	throws Exception;

	public void _openRootElement(Writer w) 
	throws IOException;
	
	public void _closeRootElement(Writer w) 
	throws IOException;
	
	public void _send(Writer w) 
	throws Exception;

}
