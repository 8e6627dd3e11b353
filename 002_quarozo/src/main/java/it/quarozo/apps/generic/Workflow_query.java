/*
 * Searches the workflow instances that match the current user and shapes the answer. buildWfQuery
 * derives search keys from the "userInfo" tuple and the "respUOR" and "mansioni" parameters, and
 * puts them into the inherited query. exec then runs the inherited search on the "@workflow"
 * table. A single hit is followed to its source document by a second search on the document
 * archive. Several hits are regrouped into a wfModel/cstep/title tree in responseDocument;
 * removeDeletedWfModels then drops models that no longer exist, and addAvailableAction groups the
 * remaining titles by their available actions. The methods share the inherited rq, query, dbTable,
 * result and responseDocument, so the order of calls in exec matters.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.workflow.WorkflowManager;
import it.quarozo.util.Text;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Questa classe codifica una query su tutte le istanze di workflow presenti.
*/
public class Workflow_query extends Queryplain
{    
    /**
     * Costruttore.
	 * 
	 * @param request            Richiesta all'applicazione.
     * @param extContext         Contesto di esecuzione.
     * 
	 * @throws Exception
     */
    public Workflow_query(Request request, IResponseContext extContext)
    throws Exception
    {
        super(request, extContext);
        // This inherited flag is set once here, so it stays on for every search that exec runs,
        // including the second search for a single instance.
        forzaPaginaUnica = true;
    }


    /**
     * Metodo per l'esecuzione di una query sulle istanze di workflow attive.
     * 
     * @return                  Se si verifica un errore restituisce un oggetto IResponse con l'errore,
     *                          altrimenti restituisce il risultato della ricerca.
     * 
     * @exception Exception     In caso di errore imprevisto.
     */
    @Override
    public IResponse exec()
    throws Exception
    {        
        // Si costruisce la query di ricerca sulle istanze di workflow
        IResponse buildQuery = buildWfQuery();
        
        // A non-null value is an error response caused by a malformed "userInfo", and returning it
        // skips the search. Null means query now holds the substituted keys.
        if (buildQuery != null) return buildQuery;
        
        // Si fa la ricerca
        applyQueryRestriction = false;
        // The first search runs with applyQueryRestriction off, and both dbTable and
        // rq.highwayDBTable point at "@workflow".
        dbTable = "@workflow";
        rq.highwayDBTable = "@workflow";

        // The type of the parent's response picks the branch below: Showdoc for one hit,
        // Showtitles for a list, and anything else is returned unchanged at the end.
        IResponse queryResp = super.exec(); 
        
        // This is set only after the first search. The second search and the action lookups that
        // follow use the archive read from "wf.document.archive", which defaults to "xdocwaydoc".
        rq.highwayDb = extrawayArchive = readProperty("wf.document.archive", "xdocwaydoc");
        
        if (queryResp instanceof Showdoc)
        {
            // E' stata rilevata un'unica istanza attiva, quindi, ora si fa la ricerca del documento
            // al quale è relativa l'istanza in questione
            log.info("Workflow_query.exec(): found 1 active instance --> searching source document...");

            // Si reperisce l'id dell'istanza
            XMLDocumento wfInstance = ((Showdoc)queryResp).cloneTheDocument();
            // The instance id is read from the id attribute of /wf_entity/entity in a clone of the
            // found document.
            Node instIdNode = wfInstance.selectSingleNode("/wf_entity/entity/@id");
            if (instIdNode != null)
            {
                String instId = instIdNode.getText();
                log.debug("Workflow_query.exec(): instance's id: "+instId);

                // Only ids with the "IN" prefix count as instances. For example, "IN00042" becomes
                // "00042", parses to 42 and is written back as "42", so leading zeros never reach
                // the query.
                if (instId.startsWith("IN"))  // Istanza di workflow
                {
                    instId = instId.substring(2);
                    
                    // Controllo l'id dell'istanza
                    long id;
                    try
                    {
                        id = Long.parseLong(instId);
                        instId = String.valueOf(id);
                    }
                    catch (Exception ex)
                    {
                        log.error("Workflow_query.exec(): instance's id is wrong!", ex);
                        // A remainder that does not parse, such as "IN12a", ends with an error
                        // response instead of an exception.
                        return createErrorResp("", "L'id dell'istanza trovato non e' corretto.", "Dettaglio: "+ex.getMessage(), "query", "history");
                    }
                    
                    // The second search matches documents whose /doc/wflow/wfEntity/@id equals the
                    // normalized id. userQuery, extraQuery, selId, dbTable and result are reset so
                    // that the values of the first search do not apply to it, and dbToUse points
                    // it at the archive.
                    query = "[xml,/doc/wflow/wfEntity/@id]=\""+instId+"\"";
                    userQuery = query;
                    extraQuery = "";
                    selId = "";
                    rq.writeParameterValue("dbToUse", extrawayArchive);
                    dbTable = "";
                    result = null;
                    
                    // The response of this second search replaces queryResp and is returned at the
                    // end of exec, whatever its type.
                    queryResp = super.exec();
                }
                else
                    return createErrorResp("Workflow_query.exec(): the document found is not a workflow instance!", "Non sono state trovate istanze di workflow che soddisfano la ricerca.", "Il documento trovato non e' un'istanza di workflow!", "query", "history");
            }
            else
                return createErrorResp("Workflow_query.exec(): instance's id not found. The document found is not a valid workflow instance!", "Non sono state trovate istanze di workflow che soddisfano la ricerca.", "Impossibile trovare l'id dell'istanza. Il documento trovato non e' un'istanza di workflow valida!", "query", "history");
        }
        else if (queryResp instanceof Showtitles)
        {
            // Sono state rilevate più istanze attive, quindi, ora si costruisce la struttura XML
            // con i titoli delle notifiche e le relative Azioni possibili    
            log.info("Workflow_query.exec(): found "+result.elements+" active instances --> creating response's xml...");

            // Si reperisce il document contenente l'xml delle istanze attive
            Document titlesXml = ((Showtitles)queryResp).responseDocument.getDocument();
            log.trace("Workflow_query.exec(): titles' xml:\r\n\n"+titlesXml.asXML()+"\n");

            // Si costruisce il document con la struttura definitiva
            List titles = titlesXml.selectNodes("//titolo");
            // Grouping depends on the order of the titles. A new wfModel opens whenever the model
            // name differs from the previous title's, and a new cstep whenever the step id
            // differs. A model that reappears after another one gets a second wfModel element with
            // the same name.
            String oldModel = "";
            String oldCurStepId = "";
            Element wfInstEl = null;
            Element curStepEl = null;
            log.debug("Workflow_query.exec(): found "+titles.size()+" titles");
            for (int j = 0; j < titles.size(); j++)
            {
                Element title = (Element)titles.get(j);
                String titleText = title.attributeValue("testo");
                // Titles with an empty "testo" attribute are skipped with a warning and add
                // nothing to the response.
                if (titleText.length() > 0)
                {

                    // Si fa il parsing del titolo e si reperiscono: modello del workflow, id step corrente
                    Vector titleTextElements = Text.split(titleText, "|");

                    // The title is a "|"-separated record. Index 0 is the model name, 2 is the
                    // instance id, 4 is the current step id, 5 is the subject and 6 is the
                    // nrecord. For example, "M|x|IN7|y|S2|Subj|123" yields model M, step S2 and
                    // instId IN7.
                    String modelName = (String)titleTextElements.get(0);
                    String curStepId = (String)titleTextElements.get(4);
                    if (modelName.length() != 0 && curStepId.length() != 0)     // Si accettano solo titoli integri
                    {
                        // Si aggiunge il modello se non ancora presente
                        if (!oldModel.equals(modelName)) 
                        {
                            oldModel = modelName;
                            // Clearing the previous step id makes the first title of a new model
                            // open its own cstep, even when its step id equals the last step of
                            // the previous model.
                            oldCurStepId = "";  // Si resettano i valori del preced. step id
                            wfInstEl = DocumentHelper.createElement("wfModel");
                            wfInstEl.addAttribute("name", modelName);
                            // Models are appended to this object's own responseDocument, not to
                            // the parent's titles document.
                            responseDocument.getRootElement().add(wfInstEl);
                        }
                        
                        // Si aggiunge il nodo dello step se non già presente
                        if (!oldCurStepId.equals(curStepId)) 
                        {
                            oldCurStepId = curStepId;
                            curStepEl = DocumentHelper.createElement("cstep");
                            curStepEl.addAttribute("id", curStepId);
                            wfInstEl.add(curStepEl);
                        }
                        
                        // Si reperiscono subject, nrecord, id dell'istanza
                        String sourceDocObject = (String)titleTextElements.get(5);
                        String sourceDocNrecord = (String)titleTextElements.get(6);
                        String instId = (String)titleTextElements.get(2);
                        
                        // Si aggiunge il titolo
                        if (sourceDocObject.length() == 0) sourceDocObject = "Nessun oggetto";
                        
                        // The title text is the subject, or "Nessun oggetto" when the subject is
                        // empty. The nrecord and instId attributes are set only when they are
                        // non-empty, and addAvailableAction later drops titles that have no
                        // actions found.
                        Element wfTitle = DocumentHelper.createElement("title");
                        wfTitle.setText(sourceDocObject);
                        if (sourceDocNrecord.length() > 0) wfTitle.addAttribute("nrecord", sourceDocNrecord);
                        if (instId.length() > 0) wfTitle.addAttribute("instId", instId);
                        curStepEl.add(wfTitle);
                    }
                    else
                    {
                        // A title that is missing either its model name or its step id is left out
                        // entirely, so it never creates an empty wfModel or cstep.
                        log.warn("Workflow_query.exec(): modelName/curStepId empty! Skipping title... [modelName="+modelName+", curStepId="+curStepId+", title="+titleText+"]");
                    }
                }
                else
                    log.warn("Workflow_query.exec(): empty title! Skipping... ["+title.asXML()+"]");
            } 

            // Si controllano i modelli relativi ai titoli trovati, in quanto potrebbero essere stati cancellati
            removeDeletedWfModels();
            
            // Si aggiunge su ogni nodo "title" il "nodo" delle azioni disponibili relativo all'istanza del titolo
            addAvailableAction();
            
            // Si estrae dal document di titoli il nodo funzionalita_disponibili per integrarlo nel nuovo document
            Element funDisp = (Element)titlesXml.selectSingleNode("//funzionalita_disponibili");
            // The funzionalita_disponibili node is detached from the parent's document and
            // appended after the models, so it becomes the last child of the new root.
            if (funDisp != null)
                responseDocument.getRootElement().add((Node)funDisp.detach());    // Si stacca dal document originale e si aggiunge al nuovo

            // Returning this object makes the rebuilt responseDocument the response, in place of
            // the parent's title list.
            return this;
        }
        
        return queryResp;   // Altrimenti si restituisce la risposta così com'è
    }

    // Metodo per costruire la query di ricerca delle istanze di workflow attivi
    protected IResponse buildWfQuery()
    throws Exception
    {
        // "userInfo" is parsed by position. The name is the text before the first "(", the office
        // is between the first "(" and the first ")", and an optional qualifica is between the
        // first two "%". For example, "ABC DEF (UFF1) %capo%" gives cognNome "ABC DEF", ufficio
        // "UFF1" and qualifica "capo".
        int ufficioStart = userInfo.indexOf("(");
        int ufficioEnd = userInfo.indexOf(")");
        if (ufficioStart == -1 || ufficioEnd == -1) return createErrorResp("Workflow_query.exec(): office not found in request's parameter \"userInfo\"!", "Informazioni sull'ufficio dell'utente non trovate.", "Ufficio non trovato nella tupla \"userInfo\"!", "query", "history");

        String ufficio = userInfo.substring(ufficioStart+1, ufficioEnd);
        if (ufficio.length() == 0) return createErrorResp("Workflow_query.exec(): office is empty in request's parameter \"userInfo\"!", "Informazioni sull'ufficio dell'utente non trovate.", "Ufficio vuoto nella tupla \"userInfo\"!", "query", "history");

        String cognNome = userInfo.substring(0, ufficioStart).trim();
        if (cognNome.length() == 0) return createErrorResp("Workflow_query.exec(): user name not found in request's parameter \"userInfo\"!", "Informazioni sull'utente non trovate.", "Cognome e nome non trovati nella tupla \"userInfo\"!", "query", "history");
        
        String qualifica = null;
        // When "userInfo" has only one "%", qualifica stays null and the role pieces are removed
        // below.
        int qualificaStart = userInfo.indexOf("%");
        if (qualificaStart != -1)
        {
            int qualificaEnd = userInfo.indexOf("%", qualificaStart+1);
            if (qualificaEnd != -1) qualifica = userInfo.substring(qualificaStart+1, qualificaEnd);
        }

        // Both lists are ";"-separated. A missing or empty parameter leaves the list null, which
        // later selects the branch without those keys.
        String respUorStr = rq.readParameterValue("respUOR");
        Vector respUor = null;
        if (respUorStr != null && respUorStr.length() > 0)
            respUor = Text.split(respUorStr, ";");

        String mansioniStr = rq.readParameterValue("mansioni");
        Vector mansioni = null;
        if (mansioniStr != null && mansioniStr.length() > 0)
            mansioni = Text.split(mansioniStr, ";");
        
        log.debug("Workflow_query.buildWfQuery(): ufficio: "+ufficio);
        log.debug("Workflow_query.buildWfQuery(): cognNome: "+cognNome);
        log.debug("Workflow_query.buildWfQuery(): qualifica: "+qualifica);
        log.debug("Workflow_query.buildWfQuery(): respUor: "+respUor);
        log.debug("Workflow_query.buildWfQuery(): mansioni: "+mansioni);

        // Costruzione query
        String baseQuery = "\"$1%UFFICIO%\" OR \"$2%UFFICIO%#%RUOLO%\" OR \"$3%MANSIONE%\" OR \"$4%PERSONA%\" OR "+
                           "\"$4%PERSONA%#%UFFICIO%\" OR \"$1%UFFICIO%$2%UFFICIO%#%RUOLO%\" OR \"$1%UFFICIO%$3%MANSIONE%\" OR "+
                           "\"$1%UFFICIO%$4%PERSONA%\" OR \"$2%UFFICIO%#%RUOLO%$3%MANSIONE%\" OR \"$2%UFFICIO%#%RUOLO%$4%PERSONA%\" OR "+
                           "\"$3%MANSIONE%$4%PERSONA%\" OR \"$1%UFFICIO%$2%UFFICIO%#%RUOLO%$3%MANSIONE%\" OR "+
                           "\"$1%UFFICIO%$2%UFFICIO%#%RUOLO%$4%PERSONA%\" OR \"$2%UFFICIO%#%RUOLO%$3%MANSIONE%$4%PERSONA%\" OR "+
                           "\"$1%UFFICIO%$2%UFFICIO%#%RUOLO%$3%MANSIONE%$4%PERSONA%\"";

        // baseQuery ORs quoted combinations of the %UFFICIO%, %UFFICIO%#%RUOLO%, %MANSIONE% and
        // %PERSONA% pieces. The person is substituted first because it is the same in every copy
        // made below.
        baseQuery = XmlReplacer.replaceString(baseQuery, "%PERSONA%", cognNome);
        if (qualifica != null && qualifica.length() > 0)
        {
            // With a qualifica, a second copy of the whole base is prepended, with "*" in place of
            // the office in each office#role piece. %RUOLO% is then filled in both halves, which
            // doubles the number of terms.
            baseQuery = XmlReplacer.replaceString(baseQuery, "%UFFICIO%#%RUOLO%", "*#%RUOLO%")+" OR "+baseQuery;
            baseQuery = XmlReplacer.replaceString(baseQuery, "%RUOLO%", qualifica);
        }
        else
        {
            // Without a qualifica, every office#role piece is blanked. A term made only of that
            // piece becomes an empty quoted term, which the replacement of OR "" further down
            // removes.
            baseQuery = XmlReplacer.replaceString(baseQuery, "$2%UFFICIO%#%RUOLO%", "");
            baseQuery = XmlReplacer.replaceString(baseQuery, "OR \" \" OR ", "OR ");
        }

        // One copy of the base is made for the user's office and one for each respUOR office. For
        // example, ufficio "A" with respUOR "B;C" gives three OR'ed copies, for A, B and C.
        String tmpQuery = XmlReplacer.replaceString(baseQuery, "%UFFICIO%", ufficio);
        if (respUor != null)
        {
            for (int j = 0; j < respUor.size(); j++)
            {
                tmpQuery += " OR "+XmlReplacer.replaceString(baseQuery, "%UFFICIO%", (String)respUor.get(j));
            }
        }

        // Each task then repeats the whole office expansion. With three offices and two mansioni,
        // tmpQuery holds 3 × 2 = 6 copies of the base, and twice that with a qualifica.
        if (mansioni != null && mansioni.size() >= 1)
        {
            String tmpQuery2 = XmlReplacer.replaceString(tmpQuery, "%MANSIONE%", (String)mansioni.get(0));
            for (int j = 1; j < mansioni.size(); j++)
            {
                tmpQuery2 = tmpQuery2+" OR "+XmlReplacer.replaceString(tmpQuery, "%MANSIONE%", (String)mansioni.get(j));
            }
            tmpQuery = tmpQuery2;
        }
        else
        {
            // Without mansioni, the task pieces are blanked in the same way, and any resulting
            // empty terms are removed by the next replacement.
            tmpQuery = XmlReplacer.replaceString(tmpQuery, "$3%MANSIONE%", "");
            tmpQuery = XmlReplacer.replaceString(tmpQuery, "OR \" \" OR ", "OR ");
        }
        tmpQuery = XmlReplacer.replaceString(tmpQuery, "OR \"\"", "");

        // " OR $6RPA" is appended whatever the user's data, so the search keys are never limited
        // to the personal combinations alone.
        tmpQuery += " OR $6RPA";
        // The keys replace the %WE_SEARCH_KEYS% placeholder in the inherited query. Everything
        // else in query is kept as it is.
        query = XmlReplacer.replaceString(query, "%WE_SEARCH_KEYS%", tmpQuery);

        log.debug("Workflow_query.buildWfQuery(): returning query: "+query);

        // Null tells exec that the query is ready and the search can run.
        return null;
    }



    // Metodo per aggiungere su ogni titolo il nodo delle azioni disponibili relativo all'istanza di workflow del titolo.
    // I titoli di ogni step corrente vengono raggruppati per insieme di azioni disponibili.
    protected void addAvailableAction()
    throws Exception
    {
        log.trace("Workflow_query.addAvailableAction(): restructuring xml:\r\n\n"+responseDocument.getStringDocument()+"\n");

        // When the custom tuple names "activeWfDocsDb", the connection and rq.highwayDb are
        // switched to it for the action lookups. The tuple value is cleared after reading, and the
        // old db is restored at the end of the method.
        String activeWfDocsDb = getParameterFromCustomTupleValue("activeWfDocsDb");
        boolean restoreConnection = false;
        String oldDb = "";
        if (activeWfDocsDb != null && activeWfDocsDb.length() > 0)
        {
            log.debug("Workflow_query.addAvailableAction(): connecting to document's db \""+activeWfDocsDb+"\"...");
            oldDb = rq.highwayDb;
            rq.highwayDb = activeWfDocsDb;
            rq.connessione.connect(activeWfDocsDb);
            restoreConnection = true;
            setParameterFromCustomTupleValue("activeWfDocsDb", null);
        }

        log.debug("Workflow_query.addAvailableAction(): looking for current steps...");
        // Each cstep is processed on its own, so titles are grouped only within their step.
        List currentStepList = responseDocument.selectNodes("//cstep");
        log.debug("Workflow_query.addAvailableAction(): found "+currentStepList.size()+" current steps");
        
        for (int j = 0; j < currentStepList.size(); j++) 
        {
            Element currentStep = (Element)currentStepList.get(j);
            log.debug("Workflow_query.addAvailableAction(): looking for titles of current step "+currentStep.attributeValue("id")+"...");

            List titlesList = currentStep.selectNodes("title");
            log.debug("Workflow_query.addAvailableAction(): found "+titlesList.size()+" titles");
            // Within the step, groups are keyed by the "-"-joined action ids, so titles that
            // produce the same key share one actionsGroup.
            Hashtable<String, Element> groupList = new Hashtable<String, Element>();
            for (int k = 0; k < titlesList.size(); k++)
            {
                Element title = (Element)titlesList.get(k);
                String nrecord = title.attributeValue("nrecord");
                String instIdStr = title.attributeValue("instId");

                // A title without nrecord or instId is only logged and stays where it is. It
                // survives only if its step keeps at least one action group.
                if (nrecord == null || nrecord.length() == 0 || instIdStr == null || instIdStr.length() == 0)
                {
                    log.error("Workflow_query.addAvailableAction(): title without nrecord and/or instId [instId=\""+instIdStr+"\", nrecord=\""+nrecord+"\"]");
                }
                else
                {
                    log.debug("Workflow_query.addAvailableAction(): looking for available actions for instance \""+instIdStr+"\" [nrecord=\""+nrecord+"\"]");
                    // The "IN" prefix is stripped before parsing. A parse failure is caught below
                    // and leaves actionList empty, so the title is dropped.
                    if (instIdStr.startsWith("IN")) instIdStr = instIdStr.substring("IN".length());
                    Hashtable actions = null;
                    Enumeration keys = null;
                    String actionId;
                    String actionList = "";
                    try
                    {
                        long instId = Long.parseLong(instIdStr);
                        // A WorkflowManager is built for each title with its nrecord and
                        // activeWfDocsDb. getAvailableActionsMap returns a map from action id to
                        // description.
                        WorkflowManager wm = new WorkflowManager(rq, this, null, null, null, 0, nrecord, null, false, activeWfDocsDb);
                        actions = wm.getAvailableActionsMap(instId, null);
                        keys = actions.keys();
                        log.debug("Workflow_query.addAvailableAction(): found "+actions.size()+" available actions");
                        while (keys.hasMoreElements())
                        {
            				actionId = (String)keys.nextElement();
            				// The action ids are joined in the Hashtable's enumeration order. For
            				// example, ids "A" and "B" give "A-B-", which the trim below turns
            				// into "A-B".
            				actionList += actionId+"-";
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failure is logged and the title is handled as one with no available
                        // actions.
                        log.error("Workflow_query.addAvailableAction(): got exception looking for available actions for instance \""+instIdStr+"\" [nrecord=\""+nrecord+"\"]", ex);
                    }
                            
                    if (actionList.length() > 0)
                    {
                        actionList = actionList.substring(0, actionList.length()-1);
    
                        // The first title with a given key creates the group, with one link per
                        // action. Later titles with the same key reuse that group without adding
                        // links again.
                        Element actionsGroup = groupList.get(actionList);
                        if (actionsGroup == null)
                        {
                            actionsGroup = DocumentHelper.createElement("actionsGroup");
                            actionsGroup.addAttribute("id", actionList);
                            
                            keys = actions.keys();
                            while (keys.hasMoreElements())
                            {
                				actionId = (String)keys.nextElement();
                				String actionDescr = (String)actions.get(actionId);
    
                				// Si aggiunge l'azione specifica
                                Element linkEl = DocumentHelper.createElement("link");
                                linkEl.addAttribute("action_id", actionId);
                                linkEl.setText(actionDescr);
                                actionsGroup.add(linkEl);
                            }
                        }
                        
                        // The title is moved out of the cstep into its group. Putting the group
                        // back is harmless when the key already exists.
                        actionsGroup.add((Node)title.detach());
                        groupList.put(actionList, actionsGroup);
                    }
                    else
                    {
                        // Si stacca il nodo relativo al titolo perchè l'istanza
                        // non ha azioni disponibili
                        title.detach(); 
                    }
    
                }   // nrecord & instId != null && length > 0
            }    // Fine loop titoli dello step corrente
        
            // Groups are appended only after all titles are moved, so each cstep ends up holding
            // its actionsGroups. A step with no groups is removed.
            if (groupList.size() > 0) 
            {
                Enumeration groups = groupList.elements();
                while (groups.hasMoreElements())
                {
                    // Aggiunge all'xml della response i nodi dei titoli per ogni gruppo di azioni
                    currentStep.add((Element)groups.nextElement());
                }
            }
            else
            {
                currentStep.detach();
            }
        }    // Fine loop cstep correnti
            
        // Si cancellano eventuali modelli senza step
        List modelsToBeRemoved = responseDocument.selectNodes("//wfModel[count(child::*)=0]");
        // A wfModel is removed when all of its steps were removed above, so no model is left
        // without children.
        log.debug("Workflow_query.addAvailableAction(): found "+modelsToBeRemoved.size()+" empty 'wfModel' to be removed");
        for (int j = 0; j < modelsToBeRemoved.size(); j++)
        {
            ((Node)modelsToBeRemoved.get(j)).detach();
        }
        
        // Se si era cambiato DB di connessione, lo si ripristina
        if (restoreConnection)
        {
            // The db is restored only when it was switched at the start, which leaves the shared
            // rq as it was before the call.
            log.debug("Workflow_query.addAvailableAction(): restoring Request's connection...");
            rq.highwayDb = oldDb;
            rq.connessione.restoreConnect();
        }
    }
        
    // Metodo per togliere dalla risposta i nodi relativi ai modelli di workflow che non esistono più.
    private void removeDeletedWfModels()
    {
        log.debug("Workflow_query.removeDeletedWfModels(): checking for deleted wf models...");
        log.trace("Workflow_query.removeDeletedWfModels(): current xml is:\r\n\n"+responseDocument.getStringDocument()+"\n");
        List wfModelsList = responseDocument.selectNodes("//wfModel");
        log.debug("Workflow_query.removeDeletedWfModels(): found "+wfModelsList.size()+" wf models");
        // Each model is checked with a query on wf_tipo and wf_nome. A null result removes the
        // model together with its steps, while an exception leaves the model in place.
        for (int j = 0; j < wfModelsList.size(); j++)
        {
            Element wfModel = (Element)wfModelsList.get(j);
            String wfName = wfModel.attributeValue("name", "");
            log.debug("Workflow_query.removeDeletedWfModels(): checking wf model \""+wfName+"\"...");
            try
            {
                // Si cerca il modello per "vedere" se ancora esiste
                if (GenericUtils.doXWQuery(rq.connessione, "[wf_tipo]=model AND [wf_nome]=\" "+wfName+"\"") == null)
                {
                    log.warn("Workflow_query.removeDeletedWfModels(): wf model \""+wfName+"\" does not exist --> removing it");
                    wfModel.detach();
                }
                else
                    log.debug("Workflow_query.removeDeletedWfModels(): wf model exists");
            }
            catch (Exception ex)
            {
                log.error("Workflow_query.removeDeletedWfModels(): got exception checking wf model \""+wfName+"\"", ex);
                log.error("Workflow_query.removeDeletedWfModels(): leaving wf model...");
            }
        }
        log.debug("Workflow_query.removeDeletedWfModels(): job done");
        log.trace("Workflow_query.removeDeletedWfModels(): now xml is:\r\n\n"+responseDocument.getStringDocument()+"\n");
    }
}
