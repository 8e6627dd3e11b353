/*
 * Starts a spreadsheet import as a job run through a loadingbar response. exec takes the target
 * class and method from xverb, and the file id, title and data offset from the custom tuple, hands
 * them to the loadingbar, then clears those tuple entries and returns the loadingbar.
 */
package it.quarozo.apps.generic.utils.excel_import;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.Loadingbar;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.utils.GenericUtils;

public class LaunchXlsImport extends Response {
    /**
     * simple ctor
     * @param request
     * @param ctx
     * @throws Exception 
     */
    public LaunchXlsImport(Request request, IResponseContext ctx) throws Exception {
        super(request, ctx);
    }

    /**
     * Launches the xls import through a loadingbar.
     * @return The loadingbar response.
     * @throws Exception 
     */
    @Override
    public IResponse exec() throws Exception {
        super.exec();
		Loadingbar loadingbar = (Loadingbar) rq.buildResponse("loadingbar");
		log.debug("LaunchXlsImport.exec(): launching loadingbar for xls import...");
		// Handed to launchObserver as the constructor arguments, alongside the method arguments
		// built below.
		Object[] constructorArgs = {rq.connessione, nomePersona, codPersona, nomeUff, codUff};
		// xverb has the form class|method: "a.b.Importer|run" gives className "a.b.Importer" and
		// methodName "run"; without a "|", indexOf returns -1 and substring(0, -1) throws.
		int sepPos = xverb.indexOf("|");
		String className = xverb.substring(0, sepPos);
		String methodName = xverb.substring(sepPos + 1);
		log.debug("LaunchXlsImport.exec(): className: " + className);
		log.debug("LaunchXlsImport.exec(): methodName: " + methodName);
		log.debug("LaunchXlsImport.exec(): physDoc: " + physDoc);
		log.debug("LaunchXlsImport.exec(): tuple _cd: " + customTupleValue);
		// The file id read from the tuple goes through GenericUtils.decryptFileId before it is
		// passed on.
		Object[] methodArgs = {new Integer(physDoc), GenericUtils.decryptFileId(getParameterFromCustomTupleValue("xls_import_xwfile_id"))};
		String loadingbarTitle = getParameterFromCustomTupleValue("xls_import_loadingbar_title");
		if ((loadingbarTitle == null) || (loadingbarTitle.length() == 0)) {
			// With no title in the tuple, the title is built from the archive name.
			loadingbarTitle = "import da file excel su " + extrawayArchive;
		}
		//launch loadingbar
		loadingbar.launchObserver(className, methodName, loadingbarTitle, constructorArgs, methodArgs);
		loadingbar.exec("");
		String loadingbarCustomDataOffset = getParameterFromCustomTupleValue("xls_import_loadingbar_customDataOffset");
		// A missing or empty offset leaves the loadingbar untouched; a non-numeric value makes
		// parseInt throw.
		if (loadingbarCustomDataOffset == null) {
			loadingbarCustomDataOffset = "";
		}
		if (loadingbarCustomDataOffset.length() > 0) {
			loadingbar.setCustomDataOff(Integer.parseInt(loadingbarCustomDataOffset));
		}
		//clear parameters from custom tuple
		setParameterFromCustomTupleValue("xls_import_xwfile_id", null);
		setParameterFromCustomTupleValue("xls_import_loadingbar_title", null);
		setParameterFromCustomTupleValue("xls_import_loadingbar_customDataOffset", null);
		return loadingbar;
    }
    
}
