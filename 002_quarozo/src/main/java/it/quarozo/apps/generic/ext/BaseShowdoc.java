/*
 * Document display layer that forwards attribute writing, execution, content writing, and the
 * loading of a Doc into an XMLDocumento, to the decorated object cast to IShowdocDecorator.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.db.Doc;

import java.io.IOException;
import java.io.Writer;

public class BaseShowdoc 
extends BaseResponse 
implements IShowdocDecorator 
{
	public BaseShowdoc(
			Request request, 
			Response response
	)
	{
		super(request, response);
	}
	
	public void _showdocSendAttributes(
			Writer w
	)
	throws IOException
	{
		((IShowdocDecorator)decorated)._showdocSendAttributes(w);
	}
	
	public IResponse _showdocExec()
	throws Exception 
	{
		return ((IShowdocDecorator)decorated)._showdocExec();
	}

	public void _showdocSendContent(
			Writer w
	)
	throws Exception
	{
		((IShowdocDecorator)decorated)._showdocSendContent(w);
	}
	
	/**
	 * Returns the target's XMLDocumento directly, so a null from the target reaches the caller as
	 * null.
	 */
	public XMLDocumento _loadDocument(
			Doc extrawayDoc
	)
	throws Exception
	{
		return ((IShowdocDecorator)decorated)._loadDocument(extrawayDoc);
	}
	
}
