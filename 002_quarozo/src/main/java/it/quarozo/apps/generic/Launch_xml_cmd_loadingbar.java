/*
 * Starts an XML command on the server behind a loading bar, with the command described by the
 * custom tuple value. The constructor reads the command code, bits, a pipe-separated list of
 * parameter names and a bst value from customTupleValue. exec() rejects a missing code or missing
 * bits, resolves each listed parameter into cmdAttributes and calls the additionalParamsCheck
 * hook. It then calls launchLoadingbar, which has the request build a Loadingbar that runs
 * ExecuteXMLCommand.sendCommand. Subclasses can override the hook, the launch and the message.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

import java.util.Hashtable;

public class Launch_xml_cmd_loadingbar extends Response
{
    
    protected String xmlcommand_c = "";
    protected String xmlcommand_bits = "";
    protected String xmlcommandParamsList = "";
    /**
     * May be null if the tuple lacks it; exec replaces null with an empty string before the
     * launch.
     */
    protected String xmlcommand_bst = "";
    
    // empty, not null, without a parameter list: LoadingbarThread takes the constructor's
    // parameter types from the arguments' classes
    protected Hashtable<String, String> cmdAttributes = new Hashtable<String, String>();

    public Launch_xml_cmd_loadingbar(Request request, IResponseContext ctx) throws Exception
    {
        super(request, ctx);
        super.exec();

        log.info("Launch_xml_cmd_loadingbar(): instance created");
        
        // Each value is looked up by name in customTupleValue; exec treats null and empty alike.
        xmlcommand_c = Response.getParameterFromCustomTupleValue("xmlcommand_c", customTupleValue);
        xmlcommand_bits = Response.getParameterFromCustomTupleValue("xmlcommand_bits", customTupleValue);
        xmlcommandParamsList = Response.getParameterFromCustomTupleValue("xmlcommandParamsList", customTupleValue);
        xmlcommand_bst = Response.getParameterFromCustomTupleValue("xmlcommand_bst", customTupleValue);

        log.info("Launch_xml_cmd_loadingbar(): 'xmlcommand_c' is: " + xmlcommand_c);
        log.info("Launch_xml_cmd_loadingbar(): 'xmlcommand_bits' is: " + xmlcommand_bits);
        log.info("Launch_xml_cmd_loadingbar(): 'xmlcommandParamsList' is: " + xmlcommandParamsList);
        log.info("Launch_xml_cmd_loadingbar(): 'xmlcommand_bst' is: " + xmlcommand_bst);
    }


    public IResponse exec() throws Exception
    {
        // Code and bits are required; if either is missing, an error response is returned and
        // nothing is launched.
        if (xmlcommand_c == null || xmlcommand_c.length() == 0)
        {
            log.error("Launch_xml_cmd_loadingbar.exec(): xml command code null or empty!");
            return (createErrorResp(
                null,
                "Impossibile determinare il codice del comando xml da inviare al server.",
                "Parametro 'xmlcommand_c' non trovato o vuoto nella tupla _cd.", 
                null, null));
        }
        if (xmlcommand_bits == null || xmlcommand_bits.length() == 0)
        {
            log.error("Launch_xml_cmd_loadingbar.exec(): xml command bits null or empty!");
            return (createErrorResp(
                null,
                "Impossibile determinare i bit del comando xml da inviare al server.",
                "Parametro 'xmlcommand_bits' non trovato o vuoto nella tupla _cd.", 
                null, null));
        }
        if (xmlcommandParamsList != null && xmlcommandParamsList.length() > 0)
        {
            // Names are separated by |, and a trailing * marks a mandatory one, e.g.
            // xmlcommand_db*|note makes db mandatory and note optional.
            String[] parNamesList = xmlcommandParamsList.split("\\|");
            log.info("Launch_xml_cmd_loadingbar.exec(): there are " +
                parNamesList.length + " xml command's parameters to be checked...");
            if (parNamesList.length > 0)
            {
                // A fresh map on each exec, so attributes from an earlier run do not carry over.
                cmdAttributes = new Hashtable<String, String>();
                for (int j = 0; j < parNamesList.length; j++)
                {
                    String paramName = parNamesList[j];
                    String paramValue;
                    boolean isMandatory;
                    if (paramName.endsWith("*"))
                    {
                        isMandatory = true;
                        paramName = paramName.substring(0, paramName.length() - 1);
                    }
                    else
                        isMandatory = false;
                    log.debug("Launch_xml_cmd_loadingbar.exec(): checking parameter '" + 
                        paramName + "' (" + (isMandatory ? "" : "not ") + "mandatory)...");

                    // Looked up with the * already removed, so xmlcommand_db* reads the tuple
                    // entry xmlcommand_db.
                    paramValue = Response.getParameterFromCustomTupleValue(
                        paramName, customTupleValue);
                    // The else belongs to the inner if: a missing mandatory value aborts, while a
                    // missing optional one becomes "". This keeps null out of the Hashtable, whose
                    // put would throw NullPointerException.
                    if (paramValue == null || paramValue.length() == 0)
                        if (isMandatory)
                        {
                            log.error("Launch_xml_cmd_loadingbar.exec(): mandatory parameter '" + 
                                paramName + "' is null or empty!");
                            
                            return (createErrorResp(
                                null,
                                "Impossibile determinare il parametro '" + paramName +
                                    "' del comando xml da inviare al server.",
                                "Parametro '" + paramName +
                                    "' non trovato o vuoto nella tupla _cd.", 
                                null, null));
                        }
                        else
                            paramValue = "";
                    // The prefix is removed only for the map key, e.g. xmlcommand_db is stored as
                    // db.
                    if (paramName.startsWith("xmlcommand_"))
                        paramName = paramName.substring("xmlcommand_".length());
                    cmdAttributes.put(paramName, paramValue);
                }
            }
        }

        // cmdAttributes stays empty when no parameter list is set.
        log.debug("Launch_xml_cmd_loadingbar.exec(): map 'cmdAttributes' is: " + cmdAttributes);

        // A null argument would leave LoadingbarThread no class to read this parameter's type
        // from, so it becomes empty.
        if (xmlcommand_bst == null)
            xmlcommand_bst = "";
        
        log.info("Launch_xml_cmd_loadingbar.exec(): invoking 'additionalParamsCheck' method...");
        // Subclass hook: a non-null response stops the launch and is returned as it is.
        IResponse errorMsg = additionalParamsCheck();
        if (errorMsg != null)
            return(errorMsg);
        
        return launchLoadingbar();
    }

    protected Loadingbar launchLoadingbar() throws Exception
    {
        log.info("Launch_xml_cmd_loadingbar.launchLoadingbar(): starting loadingbar...");
        // The request builds the response registered as loadingbar; it must be a Loadingbar, or
        // the cast throws ClassCastException.
        Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
        // Passed by position, so their order and runtime classes select the observer's
        // constructor; sendCommand receives no arguments.
        Object[] constructorArgs = new Object[] { 
            rq.connessione, xmlcommand_c, xmlcommand_bits, cmdAttributes, xmlcommand_bst};
        Object[] methodArgs = new Object[] { };
        loadingbar.launchObserver("it.quarozo.apps.generic.utils.db.ExecuteXMLCommand",
            "sendCommand",getLoadingbarMsg(),
            constructorArgs, methodArgs);
        // The bar is run with an empty argument and then returned as this request's response.
        loadingbar.exec("");
        return loadingbar;
    }

    protected IResponse additionalParamsCheck() throws Exception
    {
        return(null);
    }

    /**
     * Text shown by the bar, e.g. code C1 and bits 3 give "Esecuzione comando C1 [bit: 3] su "
     * followed by the inherited extrawayArchive.
     */
    protected String getLoadingbarMsg()
    {
        return("Esecuzione comando " + xmlcommand_c + 
            " [bit: " + xmlcommand_bits + "] su " + extrawayArchive);
    }
}
