/*
 * Underscore-prefixed twin of IIw_response; BaseIw_response casts its decorated target to this
 * type.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;

import java.io.IOException;
import java.io.Writer;

public interface IIw_responseDecorator 
{
	public void _iw_responseSendAttributes(
			Writer w	
	) throws IOException;
	
	public IResponse _iw_responseExec()
	throws Exception;
}
