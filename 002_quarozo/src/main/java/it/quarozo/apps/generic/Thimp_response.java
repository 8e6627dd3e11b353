/*
 * Writes the uploaded importFileTH bytes to a new temporary .zip file, then starts a background
 * job through a loadingbar response. The job constructs Thesauro with the request connection and
 * calls importa with that file's path.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

import java.io.File;
import java.io.FileOutputStream;

public class Thimp_response extends Response
{
	public Thimp_response(Request rq, IResponseContext rs) throws Exception
	{		
		super(rq, rs);		
	}
	
	public IResponse exec() throws Exception
	{		
		byte[] FileTH = rq.readParameterContent("importFileTH");
		// createTempFile gives a unique name; the job receives only the path, so the file must be
		// fully written and closed before launchObserver.
		File tmpf = File.createTempFile("import", ".zip") ;
		String LocalPath =  tmpf.getPath();
		FileOutputStream fw = new FileOutputStream(LocalPath);
	    fw.write(FileTH);
	    fw.flush();
	    fw.close();		
		Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
		log.debug("Import TH");
		Object[] constructorArgs = new Object[] { rq.connessione };
		Object[] methodArgs = new Object[]{ LocalPath };
		loadingbar.launchObserver("it.quarozo.apps.generic.Thesauro", "importa", "Import Thesaurus", constructorArgs, methodArgs);		
				
		loadingbar.exec("");
		loadingbar.setCustomDataOff(9);
		
		return loadingbar;			
	}
}
