/*
 * Declares the document operations that workflow model functions call, plus the report callbacks
 * that keep each instance's progress on the source document. On a launcher step, activationReport
 * runs only when an instance starts, and executedActionsReport runs after a successful action.
 * Then endReport runs for a completed or killed instance, and availableActionsReport runs
 * otherwise. Both are preceded by removing that instance's actionContainer node. WorkflowUtils
 * also calls endReport when it closes active instances, but leaves saving the document to its
 * caller. WorkflowManager.getInputs also stores the implementation under "*wi", so functions can
 * reach it from the same map.
 */
package it.quarozo.apps.workflow;

import com.opensymphony.workflow.WorkflowException;

import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.XMLDocumento;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The business operations a workflow model can ask for on its source document, and the callbacks
 * that keep the document's workflow report (/doc/wflow/wfEntity) up to date. Implemented by
 * {@link it.quarozo.apps.generic.WorkflowImpl}; the workflow functions of the models reach it
 * through {@link WorkflowFunction}.
 *
 * In the methods taking a transientVars map, the map is the OSWorkflow one filled by
 * {@link WorkflowManager#getInputs()} (keys "*request", "*response", "*codSede", "*nomePersona",
 * "*codPersona", "*nomeUff", "*codUff", "*email", "*smtp", "xwDb"...), plus "entry" and "actionId".
 */
public interface WorkflowInteraction {

	// reports on the source document

	public void activationReport(XMLDocumento doc, String wfId, String wfName);

	/**
	 * The four lists are parallel, one entry per available action. They are ordered by the action
	 * id as a string, because the launcher builds them from a TreeMap, so "10" comes before "2".
	 * An actor or office actor with no instance property set arrives as an empty string, never
	 * null.
	 */
	public void availableActionsReport(XMLDocumento doc, ArrayList actionIds, ArrayList actionDescriptions, String wfId, ArrayList actionActor, ArrayList actionUffActor);

	/**
	 * The launcher passes one-element lists: the id of the action just run and its name, or the id
	 * again when the model has no such action. The person and office of the response are given as
	 * the performer.
	 */
	public void executedActionsReport(XMLDocumento doc, ArrayList actionIds, ArrayList actionDescriptions, String wfId, String nomeP, String codP, String nomeU, String codU);

	/**
	 * Called for an instance that is completed or killed, with wfId as its decimal id. Every shown
	 * caller first removes the actionContainer of that wfEntity, so only the end needs recording
	 * here.
	 */
	public void endReport(XMLDocumento doc, String wfId);

	// internal references

	public void assignCC(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void assignCC(XMLDocumento doc, Map transientVars, String ruolo, boolean intervento) throws WorkflowException;

	public void assignCDS(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void assignCDS(XMLDocumento doc, Map transientVars, String ruolo, boolean intervento) throws WorkflowException;

	public void assignRPA(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void assignRPA(XMLDocumento doc, Map transientVars, String ruolo) throws WorkflowException;

	public void removeCC(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void removeCC(XMLDocumento doc, Map transientVars, String ruolo);

	public void scartaCC(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void scartaCC(XMLDocumento doc, Map transientVars, String ruolo) throws WorkflowException;

	// protocol, post-it and mail

	public void applicaSegnatura(XMLDocumento doc, boolean stampaSegnatura, boolean firmaFile, String wfId, String actionId, String codSede, String codPersona, String codUff, String nomePersona, String nomeUff) throws WorkflowException;

	public void nuovoPostit(XMLDocumento doc, String pText, String nomePersona, String nomeUff, String codPersona) throws WorkflowException;

	public void sendMail(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public String processEmailBody(XMLDocumento mailDoc, String orgBody, Response response, Request request, String db) throws WorkflowException;

	public boolean isRif(XMLDocumento doc, String cod_persona, String cod_uff, String mansioni, String wantedRif) throws WorkflowException;

	// offices and people

	public String extractUORinfo(Map transientVars, Map parameters) throws WorkflowException;

	public ArrayList extractUORuncles(Map transientVars, Map parameters) throws WorkflowException;

	public ArrayList extractUORancestors(Map transientVars, Map parameters) throws WorkflowException;

	public String selectPeople(Map transientVars, Map args) throws WorkflowException;

	// files

	public void attachFile(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException;

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, boolean assignChkin, boolean computePrint) throws Exception;

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert) throws Exception;

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, String blackUORList, String blackUsersList) throws Exception;

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, Hashtable extraAttributes) throws Exception;

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, String blackUORList, String blackUsersList, Hashtable extraAttributes) throws Exception;

	public void addNewFileVersion(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, String pos, String tipoAll, boolean computePrint, boolean ignoreChkout) throws Exception;

	public void addNewFileVersion(XMLDocumento doc, Map transientVars, String attachName, String attachTitle, byte[] attachContent, String pos, String tipoAll, boolean computePrint, boolean ignoreChkout, boolean convert) throws Exception;

	public void resetPrint(XMLDocumento doc, Request currentRequest, Response currentResponse) throws WorkflowException;

	public StringBuffer mergeModel(XMLDocumento doc, Map transientVars, StringBuffer originalBuffer) throws WorkflowException;

	public List pickNodes(String key, Map transientVars, XMLDocumento theDoc) throws WorkflowException;

	public String replaceWhole(String where, String what, String with);

	// conditions and actors

	public boolean testRight(Map transientVars, String codDiritto, String tipo, String valore);

	public boolean interventoUOR(Map transientVars, String ufficio) throws WorkflowException;

	public String risaliUOR(Map transientVars, String startUOR, String xPath, String valore) throws WorkflowException;

	public boolean statoSeduta(XMLDocumento doc, String stato);

	public void attoreAzione(Map transientVars, Map args, boolean isAction) throws WorkflowException;
}
