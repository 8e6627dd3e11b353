/*
 * Document edit layer over BaseResponse that passes saving, attribute writing and execution
 * straight to the decorated object, cast to IDoceditDecorator on each call.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;

import java.io.IOException;
import java.io.Writer;

public class BaseDocedit 
extends BaseResponse 
implements IDoceditDecorator 
{

	public BaseDocedit(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}
	
	/**
	 * showPage is forwarded untouched; any effect it has comes from the decorated implementation.
	 */
	public void _salva(
			boolean showPage
	)
	throws Exception
	{
		((IDoceditDecorator)decorated)._salva(showPage);
	}
	
	public void _doceditSendAttributes(
			Writer w
	)
	throws IOException
	{
		((IDoceditDecorator)decorated)._doceditSendAttributes(w);
	}
	
	public IResponse _doceditExec(
			boolean toSave
	)
	throws Exception
	{
		return ((IDoceditDecorator)decorated)._doceditExec(toSave);
	}
	
}
