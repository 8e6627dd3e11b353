package it.quarozo.apps.workflow;

import com.opensymphony.workflow.spi.WorkflowEntry;

import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.WorkflowImpl;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.workflow.userinteraction.WfFunctionInteractionManager;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts and continues workflow instances on a source document. After the step it reports on the
 * document (/doc/wflow/wfEntity: executed action, available actions with their actors, end),
 * saves the document with the lock given (which is released) and saves the instance.
 */
public class WorkflowLauncher {

	private static Log log = LogFactory.getLogger(WorkflowLauncher.class, "workflowLogger");

	/**
	 * Starts an instance of the model wfName on the source document.
	 *
	 * @param sourceDoc the document, or null to load it with lock by physDoc from db
	 * @param lock      the lock held on sourceDoc (null when it is loaded here)
	 * @param db        the archive of the source document
	 * @return the id of the new instance
	 */
	public static long startWorkflow(String wfName, Response resp, Request rq, WorkflowInteraction wi, XMLDocumento sourceDoc, int physDoc, String lock, String db) throws Exception {
		// The launcher keeps its own reference for the reports. The manager builds a separate
		// WorkflowImpl for a null wi that is not reachable from here.
		if (wi == null)
			wi = new WorkflowImpl();
		// A lockSourceDoc of true means a document loaded here by physDoc is locked, and
		// saveSourceDoc later releases that lock.
		WorkflowManager wm = new WorkflowManager(rq, resp, wi, null, sourceDoc, physDoc, null, lock, true, db);
		// The document is loaded before getInputs so that "*sourceDoc" is among the inputs of the
		// initial action.
		XMLDocumento doc = wm.getSourceDoc();
		Map inputs = wm.getInputs();
		long instId;
		try {
			// On failure the lock is released and nothing is flushed, so the instance is never
			// written.
			instId = wm.initialize(wfName, inputs);
		} catch (Exception e) {
			log.error("WorkflowLauncher.startWorkflow(): not able to start workflow \"" + wfName + "\" on document " + wm.getPhysDoc() + ":", e);
			wm.releaseSourceDoc();
			throw e;
		}
		log.info("WorkflowLauncher.startWorkflow(): started instance " + instId + " of \"" + wfName + "\" on document " + wm.getPhysDoc());
		wi.activationReport(doc, String.valueOf(instId), wfName);
		report(wm, wi, doc, instId, inputs);
		// The document is saved, releasing its lock, before flush, because flush records this
		// document on the instances.
		wm.saveSourceDoc();
		wm.flush();
		return instId;
	}

	public static Object continueWorkflow(String instId, String actionId, Response resp, Request rq, WorkflowInteraction wi, HashMap extra, XMLDocumento sourceDoc, int physDoc, String nrecord, String lock, String db, WfFunctionInteractionManager wim) throws Exception {
		return continueWorkflow(instId, actionId, resp, rq, wi, extra, sourceDoc, physDoc, nrecord, lock, db, wim, null);
	}

	/**
	 * Runs the action actionId on the instance instId.
	 *
	 * The answers of the interactive functions (argument "interaction") are read from the request
	 * parameters of the same name. When one is missing and wim is given, the action is not run:
	 * the source document stays as it is (locked, when a lock is given), the request gets the
	 * tuples wfId, wfAction, wfDoc and wfLock, and the page built by wim is returned. In the second
	 * phase of a multiple action (firstInstanceIdWithInteraction not null) every instance uses the
	 * answers the request carries, those given for the first instance, and a missing answer is an
	 * error.
	 *
	 * @param sourceDoc the source document, or null to load it by physDoc or nrecord from db
	 * @param lock      the lock held on the source document, released when it is saved
	 * @return the interaction page, or resp when the action has been run
	 */
	public static Object continueWorkflow(String instId, String actionId, Response resp, Request rq, WorkflowInteraction wi, HashMap extra, XMLDocumento sourceDoc, int physDoc, String nrecord, String lock, String db, WfFunctionInteractionManager wim, String firstInstanceIdWithInteraction) throws Exception {
		if (wi == null)
			wi = new WorkflowImpl();
		// A lockSourceDoc of false means a document loaded here is not locked. The only lock is
		// the one the caller passes.
		WorkflowManager wm = new WorkflowManager(rq, resp, wi, extra, sourceDoc, physDoc, nrecord, lock, false, db);
		// A malformed id fails here, before any document is loaded or locked.
		long id = Long.parseLong(instId);
		int action = Integer.parseInt(actionId);
		XMLDocumento doc = wm.getSourceDoc();
		Map inputs = wm.getInputs();

		List keys = wm.getInteractionKeys(id, action);
		for (int j = 0; j < keys.size(); j++) {
			// An empty answer is treated as no answer, so its key stays missing from the inputs.
			String answer = rq.readParameterValue((String) keys.get(j));
			if (answer.length() > 0)
				inputs.put(keys.get(j), answer);
		}
		// "*wim" is withheld in the second phase of a multiple action, so instances after the
		// first cannot ask the user again.
		if (wim != null && firstInstanceIdWithInteraction == null)
			inputs.put("*wim", wim);

		log.info("WorkflowLauncher.continueWorkflow(): running action " + action + " on instance " + id + " [source doc.: " + wm.getPhysDoc() + "]...");
		try {
			wm.doAction(id, action, inputs);
		} catch (WfFunctionInteractionManager.InteractionRequired ir) {
			log.info("WorkflowLauncher.continueWorkflow(): action " + action + " on instance " + id + " waits for the user's answer");
			rq.writeParameterValue("wfId", instId);
			rq.writeParameterValue("wfAction", actionId);
			rq.writeParameterValue("wfDoc", String.valueOf(wm.getPhysDoc()));
			rq.writeParameterValue("wfLock", wm.getLock() == null ? "" : wm.getLock());
			return ir.getResponse();
		} catch (Exception e) {
			// Any other failure releases the lock and passes the error on. The instance changes
			// are not flushed.
			log.error("WorkflowLauncher.continueWorkflow(): action " + action + " on instance " + id + " failed:", e);
			wm.releaseSourceDoc();
			throw e;
		}

		ArrayList ids = new ArrayList();
		ids.add(actionId);
		ArrayList names = new ArrayList();
		names.add(wm.getActionName(id, action));
		wi.executedActionsReport(doc, ids, names, instId, resp.getNomePersona(), resp.getCodPersona(), resp.getNomeUff(), resp.getCodUff());
		// This runs after doAction, so the available actions are those of the steps the action led
		// to.
		report(wm, wi, doc, id, inputs);
		wm.saveSourceDoc();
		wm.flush();
		return resp;
	}

	/** reports the available actions, or the end of the instance, on the source document */
	private static void report(WorkflowManager wm, WorkflowInteraction wi, XMLDocumento doc, long instId, Map inputs) throws Exception {
		String wfId = String.valueOf(instId);
		// The old actionContainer is dropped first so that reports never pile up, including when
		// the instance has ended.
		doc.removeXPath("/*/wflow/wfEntity[@id='" + wfId + "']/actionContainer");
		int state = wm.getEntryState(instId);
		if (state == WorkflowEntry.COMPLETED || state == WorkflowEntry.KILLED) {
			wi.endReport(doc, wfId);
			return;
		}
		ArrayList ids = new ArrayList(), names = new ArrayList(), actors = new ArrayList(), uffActors = new ArrayList();
		// The TreeMap sorts ids as strings, so for example "10" comes before "9".
		TreeMap actions = new TreeMap(wm.getAvailableActionsMap(instId, inputs));
		for (Iterator i = actions.keySet().iterator(); i.hasNext();) {
			String action = (String) i.next();
			// The actor is read from the instance property "<action>|nome_attore", for example
			// "12|nome_attore".
			Object actor = WFPropertiesBridge.getInstanceProperty(wfId, action + "|nome_attore");
			Object uffActor = WFPropertiesBridge.getInstanceProperty(wfId, action + "|nome_uff_attore");
			ids.add(action);
			names.add(actions.get(action));
			// A missing property becomes "" so the lists stay aligned with ids.
			actors.add(actor == null ? "" : actor.toString());
			uffActors.add(uffActor == null ? "" : uffActor.toString());
		}
		wi.availableActionsReport(doc, ids, names, wfId, actors, uffActors);
	}
}
