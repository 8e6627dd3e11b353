/*
 * Handles a document import request. When the method is importFromZipFile, it first saves the
 * uploaded archive to a temporary .zip file, then hands the work to a loadingbar response. The
 * loadingbar is told to run the chosen method of it.quarozo.apps.generic.ImportDocs with the
 * connection, uniqueness expression, element name, user and rights data, the rangeDocs option and
 * the update flag, plus the file path and custom update method.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

import java.io.File;
import java.io.FileOutputStream;



public class Importdocs_response extends Response {
	 public static final String importFileTupleName = "importFile";
	protected String customUpdateMethod;
	protected String thePne;
	protected String univocity;
	protected String importMethod;
	protected String path = "";
	protected Boolean update;
	protected int customDataOffset;

	public Importdocs_response(Request request,IResponseContext ctx) throws Exception {
		// Defaults are element doc, uniqueness on its nrecord attribute, update on, zip import, no
		// custom update method and offset 0.
		this(request,ctx,"doc","[doc_nrecord]=$/doc/@nrecord$",new Boolean(true),"importFromZipFile","",0);
	}
	
		public Importdocs_response(Request request, IResponseContext ctx,String pne, String univ, Boolean up,String importM, String customUM, int customDOffset)
	throws Exception {
    	
		// The base exec runs before the import settings below are assigned.
		super(request,ctx);
		super.exec();
		thePne = pne;
		univocity = univ;
		update = up;
		importMethod = importM;
		customUpdateMethod = customUM;
		customDataOffset=customDOffset;
    }
		
    public IResponse exec() throws Exception {
    	// Other import methods leave path as the empty string.
    	if (importMethod.equals("importFromZipFile")){
	    	byte theFile [] = rq.readParameterContent(importFileTupleName);
	    	File tmpf = File.createTempFile("import",".zip");
	    	path = tmpf.getPath();
	    	FileOutputStream fw=new FileOutputStream(path); 
	    	fw.write(theFile);
	    	fw.flush();
	    	fw.close();    
    	}
		Loadingbar loadingbar = launchLoadingbar();
		return loadingbar;
	}
	
	protected Loadingbar launchLoadingbar() throws Exception {
		Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
		// The rangeDocs checkbox value is "?" when the parameter is absent.
		String checkBoxAttach = rq.readParameterValue("rangeDocs","?");
		log.debug("Importdocs_response.launchLoadingbar(): checkbox \"Importa allegati\" is \""+checkBoxAttach+"\"");
        Object[] constructorArgs=new Object[] {
                rq.connessione, univocity,thePne,
                nomePersonaUff, codPersona, specificAppCode, specificDbCode,
                personalRightsEnc, personalRights,checkBoxAttach,update
        };
		Object[] methodArgs = new Object[] {
		    path, customUpdateMethod
		};
		loadingbar.launchObserver("it.quarozo.apps.generic.ImportDocs", importMethod,
				"import su "+ extrawayArchive, constructorArgs, methodArgs);
	    loadingbar.exec("");
	    // The custom data offset is applied only after exec("") has run.
	    loadingbar.setCustomDataOff(customDataOffset);
	    return loadingbar;
	}
}
