package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.db.QueryResult;

public class Printselection_response extends Response {

	/** 
	 * the print_selection constructor needs some more args
	 * 1. htmlFieldsList : array containing a list of fields to be extracted by html source
	 *  			content 
	 *    and appended to source document's xml
	 * 2. jsEditorRem: whether to remove all javascript references from the 
	 * 		original document's xml before printing it
	 */
	protected String[] htmlFieldsList = null;
	protected Boolean jsEditorRem = new Boolean(false); 
		
   public Printselection_response(Request request,
            IResponseContext context) throws Exception {
      super( request, context );
   }

   public IResponse exec() throws Exception {
		super.exec();
				
	      // An empty selection id cannot identify what to print, so the request fails.
	      if (selId.length()>0)   {
  
	          QueryResult qr=getSearch(rq, rq.highwayDb, selId );
	          
	          // Build response
	          String outType = rq.readParameterValue( "outType", "html" );
	          Loadingbar loadingbar = (Loadingbar) rq.buildResponse( "loadingbar" );
	          
	          // An empty array is passed in place of null so the reflective constructor argument
	          // has a concrete String[] value.
	          if( htmlFieldsList == null )
	        	  htmlFieldsList = new String[ 0 ];
	          
	          // These arguments must match Print_selection's five-argument constructor and
	          // printSel in order and type, because they are bound by name through launchObserver.
	          Object[] constructorArgs = new Object[] { rq.connessione, htmlFieldsList, outType, prepareDocURL(), jsEditorRem };
	          Object[] methodArgs = { qr, selId, rq.readParameterValue( "keylist", "" ), accumulatedSearchTree };
	          loadingbar.launchObserver( "it.quarozo.apps.generic.Print_selection", "printSel", "", constructorArgs, methodArgs );
	          loadingbar.exec( "" );
	          
	          return loadingbar;
	      }
	      else
	      {
	    	  throw new Exception("it.quarozo.apps.generic.Printselection_response: Impossibile determinare la selezione di documenti che si vuole stampare. " +
	    	  		"L'identificatore di tale selezione risulta essere vuoto.\n");
	      }

   }

}
