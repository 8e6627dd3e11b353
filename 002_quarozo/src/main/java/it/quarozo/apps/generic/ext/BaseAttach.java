/*
 * Attachment layer that forwards each attachment call to the decorated object, which must
 * implement IAttachDecorator; the request and response are kept by BaseResponse.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.broker.BinData;

public class BaseAttach 
extends BaseResponse 
implements IAttachDecorator 
{
	public BaseAttach(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}
	
	/**
	 * Each method here casts decorated again and passes arguments and results through unchanged,
	 * so exceptions from the target propagate as they are.
	 */
	public String _attachId2Mime(
			String theId
	)
	{
		return ((IAttachDecorator)decorated)._attachId2Mime(theId);
	}
	
	public BinData _getAttachData(
			String theId
	)
	throws Exception
	{
		return ((IAttachDecorator)decorated)._getAttachData(theId);
	}
	
	public String _toValidFileName(
			String name
	)
	{
		return ((IAttachDecorator)decorated)._toValidFileName(name);
	}
	
	public void _attachSend() 
	throws Exception
	{
		((IAttachDecorator)decorated)._attachSend();
	}
	
	public IResponse _attachExec() 
	throws Exception
	{
		return ((IAttachDecorator)decorated)._attachExec();
	}
	
}
