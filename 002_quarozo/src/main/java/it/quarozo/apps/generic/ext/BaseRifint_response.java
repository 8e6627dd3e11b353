/*
 * Layer for the rifint response. It forwards XmlDoc loading and saving, attribute writing,
 * execution and both constructor-argument builders to the decorated object, which is cast to
 * IRifint_responseDecorator on each call. Nothing is computed or stored here beyond what
 * BaseResponse keeps.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;
import java.io.Writer;

public class BaseRifint_response 
extends BaseResponse 
implements IRifint_responseDecorator 
{
	public BaseRifint_response(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}
	
	public IResponse _loadDocument(
			XmlDoc xmlDoc
	)
	throws Exception
	{
		return ((IRifint_responseDecorator)decorated)._loadDocument(xmlDoc);
	}
	
	public IResponse _saveDocument(
			XmlDoc xmlDoc
	)
	throws Exception
	{
		return ((IRifint_responseDecorator)decorated)._saveDocument(xmlDoc);
	}
	
	public void _rifint_responseSendAttributes(
			Writer w
	)
	throws IOException
	{
		((IRifint_responseDecorator)decorated)._rifint_responseSendAttributes(w);
	}
	
	public IResponse _rifint_responseExec()
	throws Exception
	{
		return ((IRifint_responseDecorator)decorated)._rifint_responseExec();
	}
	
	public Object[] _transfDocsConstructorArgs() 
	throws IOException
	{
		return ((IRifint_responseDecorator)decorated)._transfDocsConstructorArgs();
	}
	
	/**
	 * checkNomi is handed on unchanged, and the target alone decides how it shapes the returned
	 * array.
	 */
	public Object[] _transfFascConstructorArgs(
			String checkNomi
	)
	throws IOException
	{
		return ((IRifint_responseDecorator)decorated)._transfFascConstructorArgs(checkNomi);
	}
	
}
