/*
 * Forwards loading and saving of an XmlDoc, and the building of constructor arguments, to the
 * decorated object cast to IFascicolo_responseDecorator on each call.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.XmlDoc;

import java.io.IOException;

public class BaseFascicolo_response 
extends BaseResponse 
implements IFascicolo_responseDecorator 
{
	public BaseFascicolo_response(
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
		return ((IFascicolo_responseDecorator)decorated)._loadDocument(xmlDoc);
	}
	
	public IResponse _saveDocument(
			XmlDoc xmlDoc
	)
	throws Exception 
	{
		return ((IFascicolo_responseDecorator)decorated)._saveDocument(xmlDoc);
	}

	/**
	 * Returns the target's array directly, with no copy and no check on its length.
	 */
	public Object[] _addAllConstructorArgs()
	throws IOException 
	{
		return ((IFascicolo_responseDecorator)decorated)._addAllConstructorArgs();
	}
	
}
