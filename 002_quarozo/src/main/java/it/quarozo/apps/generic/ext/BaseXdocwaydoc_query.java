/*
 * Adds one forwarded call, for the mass-transfer constructor arguments, to the decorated object
 * cast to IXdocwaydoc_queryDecorator.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;

import java.io.IOException;

public class BaseXdocwaydoc_query 
extends BaseResponse 
implements IXdocwaydoc_queryDecorator 
{
	public BaseXdocwaydoc_query(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}
	
	public Object[] _trasferimentoMassivoConstructorArgs() 
	throws IOException
	{
		return ((IXdocwaydoc_queryDecorator)decorated)._trasferimentoMassivoConstructorArgs();
	}
	
}
