/*
 * Starts a background export: it builds the loadingbar response, which constructs Thesauro with
 * the request connection and calls its esporta method with no arguments, and returns that loading
 * bar as the response.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

public class Thexp_response extends Response
{
	public Thexp_response(Request rq, IResponseContext rs) throws Exception
	{		
		super(rq, rs);
		super.exec();		
	}
	
	public IResponse exec() throws Exception
	{
		Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
		log.debug("Export TH");
		Object[] constructorArgs = new Object[] { rq.connessione };
		Object[] methodArgs = new Object[]{  };
		loadingbar.launchObserver("it.quarozo.apps.generic.Thesauro", "esporta", "Export Thesaurus", constructorArgs, methodArgs);		
				
		loadingbar.exec("");
		loadingbar.setCustomDataOff(0);
		return loadingbar;			
	}
}
