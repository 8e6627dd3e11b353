/*
 * Contract for writing response attributes to a Writer and executing to produce an IResponse.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;

import java.io.IOException;
import java.io.Writer;

public interface IIw_response 
{
	public void iw_responseSendAttributes(
			Writer w	
	) throws IOException;
	
	public IResponse iw_responseExec()
	throws Exception;

}
