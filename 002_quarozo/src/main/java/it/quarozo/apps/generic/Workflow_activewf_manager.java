/*
 * Runs one workflow action on a group of selected workflow documents. The request gives the action
 * id in an xverb of the form "doAction|<id>" and the documents in "selectedWfDocs" as
 * comma-separated "nrecord|instId" pairs. Unless wfMode is "multipleAction.phase2", exec asks a
 * WorkflowManager whether the action needs user interaction on the first document's instance. If
 * it does, doActionWithInteraction continues only that instance through a
 * WfFunctionInteractionManager and stores its id in the custom tuple, where doActions later reads
 * it and clears it. Otherwise a loading bar calls doActions, which loads and locks each found
 * document, continues its workflow and records every step in an XML report held in the observer's
 * customData.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.workflow.WorkflowLauncher;
import it.quarozo.apps.workflow.WorkflowManager;
import it.quarozo.apps.workflow.userinteraction.WfFunctionInteractionManager;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Workflow_activewf_manager extends Response {
	/**
	 * Set only through setObserver. The counter helpers skip their work while it is null, but
	 * doActions and addItem use it without a check, so it must be set before doActions runs.
	 */
	protected ServerObserver observer = null;

	public Workflow_activewf_manager(Request tRq, IResponseContext context) throws Exception {
		super(tRq, context);
	}

	public IResponse exec() throws Exception {		
		super.exec();
		
		// Any xverb not starting with "doAction" falls through to the unknown-xverb error at the
		// end. For example "doAction|12" gives sepPos 8 and actionIdStr "12".
		if(xverb.startsWith("doAction")) {
			int sepPos = xverb.indexOf("|");
			if(sepPos == -1) {
				return createErrorResp(
					"Workflow_activewf_manager.exec(): action's id not specified!", 
					"Id dell'action da eseguire non specificato!", 
					"Xverb non contiene l'id dell'action da eseguire.", 
					"query", "history");
			}			
			String actionIdStr = xverb.substring(sepPos+1);
			if(actionIdStr.length() == 0) {
				return createErrorResp(
					"Workflow_activewf_manager.exec(): action's id is empty!", 
					"Id dell'action vuoto!", 
					"Xverb non contiene l'id dell'action da eseguire.", 
					"query", "history");
			}
			
			int actionId = 0;
			try {
				actionId = Integer.parseInt(actionIdStr);
			} catch(NumberFormatException ex) {
				log.error("Workflow_activewf_manager.exec(): action's id is not a number! [\"" + actionIdStr + "\"]", ex);
				return createErrorResp(
					"", 
					"L'id dell'action da eseguire non è un numero!", 
					"Xverb contiene un id non numerico [\"" + actionIdStr + "\"]", 
					"query", "history");
			}
			
			// The empty default means a missing parameter is rejected the same way as an empty
			// one.
			String selectedWfDocs = rq.readParameterValue("selectedWfDocs", "");
			if(selectedWfDocs.length() == 0) {
				return createErrorResp(
					"Workflow_activewf_manager.exec(): tuple 'selectedWfDocs' is empty", 
					"Non è stato selezionato alcun documento su cui eseguire l'action.", 
					"La tupla 'selectedWfDocs' è vuota.", 
					"query", "history");
			}
			
			// Because selectedWfDocs is non-empty here, selDocs holds at least one entry, so
			// get(0) below always finds an element.
			Vector selDocs = splitSelectedDocuments(selectedWfDocs);
			
			String wfMode = rq.readParameterValue("wfMode", "");
			
			boolean hasInteraction = false;
			SelWfDoc firstSelectedDoc = null;
			// In phase 2 the interaction check is skipped, hasInteraction stays false and the work
			// goes straight to the loading bar. firstSelectedDoc stays null, but it is only read
			// on the interaction branch.
			if(! wfMode.equals("multipleAction.phase2")) {
				firstSelectedDoc = (SelWfDoc)selDocs.get(0);
				String instIdStr = firstSelectedDoc.getInstId();
				// Instance ids may carry an "IN" prefix, which is removed before parsing, so
				// "IN345" becomes 345.
				if(instIdStr.startsWith("IN"))
					instIdStr = instIdStr.substring("IN".length());
				long instId = Long.parseLong(instIdStr);
				
				WorkflowManager wm =  new WorkflowManager(rq, this, null, null, null, -1, null, null, false, null);
				// Only the first selected document's instance is checked, and the answer decides
				// the path for the whole group.
				hasInteraction = wm.actionRequiresInteraction(actionId, instId, wm.getInputs());
			} else {
				log.debug("Workflow_activewf_manager.exec():  starting loadingbar for phase 2 [wfMode=\"" + wfMode + "\"]");
			}
			
			log.debug("Workflow_activewf_manager.exec(): action " + actionId + " has interaction: " + hasInteraction);
			
			if(! hasInteraction) {
				// The order and types must match doActions(Connessione, Integer, Vector), which
				// the loading bar is told to call by name. The trailing 0 is the custom data
				// offset.
				Object methodArgs[] = {rq.connessione, new Integer(actionId), selDocs};
				return launchLoadingBar(getClass(), this, "doActions", "esecuzione di una action su un gruppo di documenti", methodArgs, 0);
			} else {
				log.debug("Workflow_activewf_manager.exec(): starting action " + actionId + " on first document for interaction...");				
				// Only the first selected document is handled on this path.
				return doActionWithInteraction(actionId, firstSelectedDoc);
			}			
		}
		
		return createErrorResp("Workflow_activewf_manager.exec(): unknown xverb [\"" + xverb + "\"]", "Operazione non supportata.", "Xverb sconosciuto [\"" + xverb + "\"]", "query", "history");
	}

	/**
	 * Finds the selected document by its nrecord, loads it with a lock and continues its workflow
	 * instance with the action, using the interaction manager named by
	 * "WfFunctionInteractionManagerClass". It throws if the search does not find exactly one
	 * document or if no manager class name is given.
	 */
	public IResponse doActionWithInteraction(int actionId, SelWfDoc selectedDoc) throws Exception {


		String query = "[docnrecord]=\"" + selectedDoc.getNrecord() + "\"";
		log.debug("Workflow_activewf_manager.doActionWithInteraction(): searching for selected document. Query is: " + query);
		Selezione selezione = new Selezione(rq.connessione);
		int docsFound = selezione.Search(query, "", "", 0, 1);
		log.debug("Workflow_activewf_manager.doActionWithInteraction(): found " + docsFound + " documents");
		if(docsFound == 1) {								
			QueryResult qres = selezione.getQueryResult();

			String wimClass = rq.readParameterValue("WfFunctionInteractionManagerClass", "");
			WfFunctionInteractionManager wim = null;
			if(wimClass.length() > 0) {
				// A name containing a dot is taken as a fully qualified class: it is first checked
				// to implement WfFunctionInteractionManager, then built by reflection with a
				// (Request, IResponseContext) constructor. A name without a dot is built as a
				// response through rq.buildResponse.
				if(wimClass.indexOf(".") != -1) {
					checkInteractionManagerClass(wimClass);
					Class constructorParamsClass[] = { Request.class, IResponseContext.class };
					Object initArgs[] =  { rq, this.getContext() };
					wim = (WfFunctionInteractionManager)loadClass(wimClass, constructorParamsClass, initArgs);
				} else {
					wim = (WfFunctionInteractionManager)rq.buildResponse(wimClass);
				}
				
				try {
					log.debug("Workflow_activewf_manager.doActionWithInteraction(): loading workflow's source document with lock...");
					XmlDoc xdoc = new XmlDoc(qres.id, 0, -1, rq.connessione);
					// The lock taken here is handed on to continueWorkflow through xdoc.getLock().
					xdoc.loadAndLock();
	
					physDoc = xdoc.getPhysDoc();
					rq.writeParameterValue("physDoc", physDoc);
	
					// The routing verbs are cleared and wfMode records the current verb, xxverb
					// and dbTable joined by "#". For example verb "a", xxverb "" and dbTable "t"
					// give "multipleAction:a##t".
					rq.highwayXXVerb = rq.highwayXVerb = rq.highwayDBTable = "";			
					rq.writeParameterValue("xverb", "");
					rq.writeParameterValue("xxverb", "");
					rq.writeParameterValue("dbTable", "");
					rq.writeParameterValue("wfMode", "multipleAction:" + verb + "#" + xxverb + "#" + dbTable);
					XMLDocumento sourceDoc = xdoc.getDocument();
	
	
					String instId = selectedDoc.getInstId();
					log.debug("Workflow_activewf_manager.doActionWithInteraction(): starting action " + actionId + " on workflow instance \"" + instId + "\" [source doc.'s physDoc: " + physDoc + "]...");

					if(instId.startsWith("IN"))
						instId = instId.substring("IN".length());
					
					// The stripped instance id is stored in the custom tuple and written back as
					// "_cd", where doActions reads it and passes it to continueWorkflow.
					setParameterFromCustomTupleValue("firstInstanceIdWithInteraction", instId);
					rq.writeParameterValue("_cd", customTupleValue);

					return (IResponse)WorkflowLauncher.continueWorkflow(
						instId, 
						String.valueOf(actionId), 
						this, 
						rq,
						null,
						null, 
						sourceDoc,
						physDoc,
						null, 
						xdoc.getLock(),
						rq.highwayDb,
						wim);
				} catch(Exception ex) {
					log.error("Workflow_activewf_manager.doActionWithInteraction(): got exception:", ex);
					// The exception is rethrown after logging, so the caller still sees the
					// failure.
					throw ex;
				}				
			} else {
                log.error("Workflow_activewf_manager.doActionWithInteraction(): WfFunctionInteractionManager class name is empty!");
                throw new Exception("Not able to manage workflow's user interaction!");
			}
		} else {
            log.error("Workflow_activewf_manager.doActionWithInteraction(): not able to find workflow's source document!");
            throw new Exception("Not able to find workflow's source document!");
		}
		
	}
	
	/**
	 * Builds one OR query over every selected nrecord. For two documents "10" and "11" the query
	 * is [docnrecord]="10" OR "11".
	 */
	public void doActions(Connessione conn, Integer actionId, Vector selDocs) throws Exception {	
		
		log.debug("Workflow_activewf_manager.doActions(): using connection: " + conn.getConnection());
		
		    
		String query = "[docnrecord]=";
		log.debug("Workflow_activewf_manager.doActions(): there are " + selDocs.size() + " selected documents");
		for(int j = 0; j < selDocs.size(); j++) {
			SelWfDoc swd = (SelWfDoc)selDocs.get(j);
			query += "\"" + swd.getNrecord() + "\"";
			if(j < selDocs.size()-1)
				query += " OR ";
		}
		log.debug("Workflow_activewf_manager.doActions(): searching for selected documents. Query is: " + query);
		Selezione selezione = new Selezione(conn);
		int docsFound = selezione.Search(query, "", "", 0, 1);
		log.debug("Workflow_activewf_manager.doActions(): found " + docsFound + " selected documents");	
		// When nothing is found, no report is built and the observer's customData is left as it
		// was.
		if (docsFound > 0) {
			QueryResult qres = selezione.getQueryResult();	
			
			// The total is set to the number of documents found, and progress starts at 0.
			openStat(docsFound);
			updateObserver(0);
			
			// The report must be stored in customData before the two setters below, because they
			// write only when customData is non-null. They start the "done" and "failed" counters
			// at 0, which the add methods later parse.
			XMLDocumento resoconto = new XMLDocumento(DocumentHelper.createElement("resoconto"));
			observer.customData = resoconto;

			Element item = null;

			setCustomDataProcessed(0);
			setCustomDataFailed(0);

			String wimClass = rq.readParameterValue("WfFunctionInteractionManagerClass", "");
			WfFunctionInteractionManager wim = null;
			if(wimClass.length() > 0) {
				if(wimClass.indexOf(".") != -1) {
					checkInteractionManagerClass(wimClass);
					Class constructorParamsClass[] = { Request.class, IResponseContext.class };
					Object initArgs[] =  { rq, this.getContext() };
					wim = (WfFunctionInteractionManager)loadClass(wimClass, constructorParamsClass, initArgs);
				} else {
					wim = (WfFunctionInteractionManager)rq.buildResponse(wimClass);
				}
			} else {
                log.warn("Workflow_activewf_manager.doActions(): WfFunctionInteractionManager class name is empty!");
			}

			// Request closing is disabled for the loop. The request's connection is replaced by
			// the loading bar's conn and the old one is disconnected, so code that reads
			// rq.connessione during the loop uses conn. The finally block re-enables closing and
			// closes the request.
			rq.disableRequestClose();
			Connessione oldReqConn = rq.connessione;
			rq.connessione = conn;
			oldReqConn.disconnect();
			
			
			// Each document's index is appended to this prefix. With thread name "T" and millis
			// 123, document 0 gets "T_123_0".
			String callerId = Thread.currentThread().getName() + "_" + System.currentTimeMillis() + "_";
			HashMap extra = new HashMap();
			
			// The value is read once and then cleared in the tuple, which is written back as
			// "_cd". The local copy is still passed to every continueWorkflow call in the loop.
			String firstInstanceIdWithInteraction = getParameterFromCustomTupleValue("firstInstanceIdWithInteraction");
			if(firstInstanceIdWithInteraction != null) {
				setParameterFromCustomTupleValue("firstInstanceIdWithInteraction", null);
				rq.writeParameterValue("_cd", customTupleValue);
			}
			log.debug("Workflow_activewf_manager.doActions(): using firstInstanceIdWithInteraction: " + firstInstanceIdWithInteraction);

			boolean failure = false;
			try {
				// The loop runs over the search results, not over selDocs. Each result is matched
				// back to its selection entry through its nrecord.
				for(int j = 0; j < qres.elements; j++) {
					log.debug("Workflow_activewf_manager.doActions(): using multipleActionCallerId: " + callerId + j);
					extra.put("*multipleActionCallerId", callerId + j);
					
					log.debug("Workflow_activewf_manager.doActions(): loading workflow's source document " + j + "...");
					// Each document gets two report items: loading, then running the action. An
					// item's "esito" is set to "positivo" only after its step completes, so a
					// failing step leaves the current item for the catch to mark "negativo".
					item = addItem("Caricamento con lock del documento " + j);
					XmlDoc xdoc = new XmlDoc(qres.id, j, -1, conn);
					xdoc.loadAndLock();
	
					physDoc = xdoc.getPhysDoc();
					rq.writeParameterValue("physDoc", physDoc);
	
					XMLDocumento sourceDoc = xdoc.getDocument();
	
					String nrecord = sourceDoc.getRootElement().selectSingleNode("@nrecord").getText();
					log.debug("Workflow_activewf_manager.doActions(): document's nrecord is: " + nrecord);					
					item.addAttribute("descr", "Caricamento documento \"" + nrecord + "\"");
					item.addAttribute("esito", "positivo");
					
					
					item = addItem("Esecuzione dell'action " + actionId + " sul documento \"" + nrecord + "\"");
					
					// The probe built from "nrecord|" has an empty instId. indexOf relies on
					// SelWfDoc.equals, which compares nrecord only, so the probe finds the
					// selected entry with that nrecord. If no entry matches, pos is -1, get
					// throws, and the loop ends in the catch.
					int pos = selDocs.indexOf(new SelWfDoc(nrecord + "|"));
					String instId = ((SelWfDoc)selDocs.get(pos)).getInstId();
	
					log.debug("Workflow_activewf_manager.doActions(): starting action " + actionId + " on workflow instance \"" + instId + "\" [source doc.'s nrecord/physDoc: " + nrecord + "/" + physDoc + "]...");
					item.addAttribute("descr", item.attributeValue("descr") + " [id flusso: " + instId + "]");
					

					if(instId.startsWith("IN"))
						instId = instId.substring("IN".length());
					
					WorkflowLauncher.continueWorkflow(
						instId, 
						String.valueOf(actionId.intValue()), 
						this, 
						rq,
						new WorkflowImpl(),
						extra, 
						sourceDoc,
						physDoc,
						null, 
						xdoc.getLock(),
						rq.highwayDb,
						wim,
						firstInstanceIdWithInteraction);
					
					// Progress counts documents completed, so after document 0 it reads 1.
					updateObserver(j+1);
					addCustomDataProcessed();
					
					item.addAttribute("esito", "positivo");
				}				
			} catch(Exception ex) {
				log.error("Workflow_activewf_manager.doActions(): got exception:", ex);
				addCustomDataFailed();
				if(item != null) {
					item.addAttribute("esito", "negativo");
				}
				failure = true;
			} finally {
				
				rq.enableRequestClose();
				rq.close();
			}
			
			// On failure the observer receives the serialized report prefixed with "PRINT_XML|".
			// On success the request is rerouted to a "workflow_query" over activated workflow
			// entries in the archive named by the "wfArchiveName" property (default
			// "xdocwayproc"). The previous db is kept in the tuple as activeWfDocsDb, and the
			// query's response becomes customData.
			if(failure) {
				log.debug("Workflow_activewf_manager.doActions(): something's gone wrong. Showing actions' report...");
				observer.customData = "PRINT_XML|" + resoconto.getStringDocument();
			} else {
				log.debug("Workflow_activewf_manager.doActions(): job done successfully. Launching active workflow query...");
				
				rq.highwayVerb = "workflow_query";			
				rq.writeParameterValue("verbo", "workflow_query");				
				rq.highwayXXVerb = rq.highwayXVerb = "";			
				rq.writeParameterValue("xverb", "");
				rq.writeParameterValue("selid", "");
				rq.writeParameterValue("dbTable", "");
				rq.writeParameterValue("query", "[wf_entryState]=\"ACTIVATED\" AND ([WE_SEARCHKEY]=%WE_SEARCH_KEYS%)");
				rq.writeParameterValue("qord", "xml(xpart:/wf_entity/entity),xml(xpart:/wf_entity/currentStep/step-id)");
		        
				setParameterFromCustomTupleValue("activeWfDocsDb", rq.highwayDb);
				rq.writeParameterValue("_cd", customTupleValue);
		        
				String wfArchiveName = readProperty("wfArchiveName", "xdocwayproc");				
				rq.writeParameterValue("db", wfArchiveName);
				rq.highwayDb = wfArchiveName;
				
				Workflow_query wq = (Workflow_query)rq.buildResponse("workflow_query");
				IResponse wqResp = wq.exec();
				
				observer.customData = wqResp;
			}
		}
		
		
	}
	
	/**
	 * Splits on every comma without trimming, so "1|IN5,2|IN6" gives two entries. The piece after
	 * the last comma is always added.
	 */
	protected Vector splitSelectedDocuments(String s) {
		int start = 0;
		int pos = 0;
		Vector result = new Vector();
		while((pos = s.indexOf(",", start)) >= 0) {
			result.add(new SelWfDoc(s.substring(start, pos)));
			start = pos + 1;
		}
		result.add(new SelWfDoc(s.substring(start)));
		
		return result;
	}

	/**
	 * Builds the "loadingbar" response and gives it the class, instance, method name and arguments
	 * to call. It then runs the loading bar, sets its custom data offset and returns the loading
	 * bar itself as the response.
	 */
	protected IResponse launchLoadingBar(Class c, Object inst, String methodToBeCalled, String title, Object methodArgs[], int customDataOffset) throws Exception
	{
		log.info("Workflow_activewf_manager.launchLoadingBar(): launching loadingbar [connId='" + rq.connessione.getConnection() + "']");
		log.debug("Workflow_activewf_manager.launchLoadingBar(): class: " + c.getName());
		log.debug("Workflow_activewf_manager.launchLoadingBar(): inst: " + inst);
		log.debug("Workflow_activewf_manager.launchLoadingBar(): methodToBeCalled: " + methodToBeCalled);
		log.debug("Workflow_activewf_manager.launchLoadingBar(): title: " + title);
		log.debug("Workflow_activewf_manager.launchLoadingBar(): methodArgs: " + methodArgs.length);
		log.debug("Workflow_activewf_manager.launchLoadingBar(): customDataOffset: " + customDataOffset);
		
		Loadingbar loadingbar = (Loadingbar)rq.buildResponse("loadingbar");
		loadingbar.launchObserver(c, inst, methodToBeCalled, title, methodArgs);
		loadingbar.exec("");
		loadingbar.setCustomDataOff(customDataOffset);
		return loadingbar;
	}



	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}

	public void updateObserver(int nDoc) {
		if (this.observer != null)
			observer.updateDoc(nDoc);
	}

	public void openStat(int nStat) {
		if (this.observer != null)
			observer.openStat(nStat);
	}
	
	/**
	 * Writes the "done" counter on the report root. It does nothing without an observer or
	 * customData.
	 */
	public void setCustomDataProcessed(int n)
	{
		if (this.observer != null && this.observer.customData != null)
		{
			XMLDocumento d = (XMLDocumento)this.observer.customData;
			d.getRootElement().addAttribute("done", Integer.toString(n));
		}
	}
	
	/**
	 * Writes the "failed" counter on the report root under the same conditions as
	 * setCustomDataProcessed.
	 */
	public void setCustomDataFailed(int n)
	{
		if (this.observer != null && this.observer.customData != null)
		{
			XMLDocumento d = (XMLDocumento)this.observer.customData;
			d.getRootElement().addAttribute("failed", Integer.toString(n));
		}
	}
	
	/**
	 * Parses the current "done" value and adds one. If setCustomDataProcessed has not run first,
	 * the attribute is null and parseInt throws NumberFormatException.
	 */
	public void addCustomDataProcessed()
	{
		if (this.observer != null && this.observer.customData != null)
		{
			XMLDocumento d = (XMLDocumento)this.observer.customData;
			int val = Integer.parseInt(d.getRootElement().attributeValue("done")) + 1;
			d.getRootElement().addAttribute("done", Integer.toString(val));
		}
	}
	
	/**
	 * Same as addCustomDataProcessed, but for the "failed" counter, which setCustomDataFailed must
	 * set first.
	 */
	public void addCustomDataFailed()
	{
		if (this.observer != null && this.observer.customData != null)
		{
			XMLDocumento d = (XMLDocumento)this.observer.customData;
			int val = Integer.parseInt(d.getRootElement().attributeValue("failed")) + 1;
			d.getRootElement().addAttribute("failed", Integer.toString(val));
		}
	}

	private void checkInteractionManagerClass(String className) throws Exception {
		// Loading with initialize false runs no static initializers, so a wrong class is rejected
		// before any construction takes place.
		Class c = Class.forName(className, false, getClass().getClassLoader());
		if(! WfFunctionInteractionManager.class.isAssignableFrom(c))
			throw new Exception("Class \"" + className + "\" is not a WfFunctionInteractionManager!");
	}

	/**
	 * Appends an "item" element to the report root, stamped with the current date and time through
	 * GenericUtils. It returns the element so the caller can later set "descr" and "esito".
	 */
	private Element addItem(String descr) {
		Element tempResoconto = DocumentHelper.createElement("item");
		((XMLDocumento)this.observer.customData).getRootElement().add(tempResoconto);
		tempResoconto.addAttribute("data", GenericUtils.getDataIt(new Date()));
		tempResoconto.addAttribute("ora", GenericUtils.getOra(new Date()));
		tempResoconto.addAttribute("descr", descr);
		
		return tempResoconto;
	}

	
	
	/**
	 * One selected entry. Equality compares nrecord only, which lets selDocs.indexOf in doActions
	 * find an entry from its nrecord alone.
	 */
	class SelWfDoc {
		private String nrecord;
		private String instId;

		// expects "nrecord|instId"
		public SelWfDoc(String s) {
			// The string is split at the first "|", so "10|IN5" gives nrecord "10" and instId
			// "IN5".
			int pos = s.indexOf("|");
			nrecord = s.substring(0, pos);
			instId = s.substring(pos+1);
		}
		
		public String getNrecord() {
			return nrecord;
		}
		
		public String getInstId() {
			return instId;
		}

		public boolean equals(Object obj) {
			String nrec = ((SelWfDoc)obj).getNrecord();
			log.trace("Workflow_activewf_manager.SelWfDoc.equals(): testing: " + nrec + "=" + nrecord);
			return nrec.equals(nrecord);
		}		
	}
}
