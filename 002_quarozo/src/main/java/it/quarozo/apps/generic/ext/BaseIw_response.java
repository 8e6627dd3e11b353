/*
 * Forwards attribute writing and execution to the decorated object cast to IIw_responseDecorator,
 * on top of the common response forwarding inherited from BaseResponse.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;

import java.io.IOException;
import java.io.Writer;

public class BaseIw_response 
extends BaseResponse 
implements IIw_responseDecorator 
{
	public BaseIw_response(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}

	/**
	 * The writer is passed straight through; this layer writes nothing itself.
	 */
	public void _iw_responseSendAttributes(
			Writer w
	)
	throws IOException
	{
		((IIw_responseDecorator)decorated)._iw_responseSendAttributes(w);
	}

	public IResponse _iw_responseExec()
	throws Exception
	{
		return ((IIw_responseDecorator)decorated)._iw_responseExec();
	}
	
}
