package it.quarozo.apps.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.WorkflowImpl;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The OSWorkflow engine of one request on one source document: models read from the process
 * archive (property wfArchiveName, default "xdocwayproc") by {@link XWWorkflowFactory}, instances
 * kept there by {@link XWWorkflowStore}, functions reaching {@link WorkflowInteraction} through
 * {@link WorkflowFunction}. The caller of the workflow is the login user of the request.
 */
public class WorkflowManager {

	private static Log log = LogFactory.getLogger(WorkflowManager.class, "workflowLogger");

	private Request rq;
	private Response resp;
	private WorkflowInteraction wi;
	private Map extra;
	private XMLDocumento sourceDoc;
	private int physDoc;
	private String nrecord;
	private String lock;
	private boolean lockSourceDoc;
	private String docsDb;

	private XWWorkflowFactory factory;
	private XWWorkflowStore store;
	private XWWorkflow workflow;

	/**
	 * @param rq            the request: its connection reaches the archives
	 * @param resp          the response of the request: user data and properties
	 * @param wi            the business operations of the functions (null: a new WorkflowImpl)
	 * @param extra         inputs added to {@link #getInputs()} (may be null)
	 * @param sourceDoc     the source document, or null to load it when needed by physDoc or nrecord
	 * @param physDoc       physical number of the source document (0 or -1: unknown)
	 * @param nrecord       nrecord of the source document (may be null)
	 * @param lock          lock code of the source document, when the caller holds one
	 * @param lockSourceDoc whether the source document is locked when this manager loads it
	 * @param docsDb        archive of the source document (null: the request's one, or property
	 *                      wf.document.archive when the request is on the process archive)
	 */
	public WorkflowManager(Request rq, Response resp, WorkflowInteraction wi, Map extra, XMLDocumento sourceDoc, int physDoc, String nrecord, String lock, boolean lockSourceDoc, String docsDb) throws Exception {
		this.rq = rq;
		this.resp = resp;
		// With a null wi a WorkflowImpl is used, so the "*wi" input is never null.
		this.wi = wi == null ? new WorkflowImpl() : wi;
		this.extra = extra;
		this.sourceDoc = sourceDoc;
		this.physDoc = physDoc;
		this.nrecord = nrecord;
		this.lock = lock;
		this.lockSourceDoc = lockSourceDoc;

		// For example, a request on the process archive "xdocwayproc" with no docsDb works on
		// "xdocwaydoc", the default of wf.document.archive. A request on any other archive works
		// on that archive.
		String wfArchiveName = resp.readProperty("wfArchiveName", "xdocwayproc");
		if (docsDb == null || docsDb.length() == 0)
			docsDb = rq.highwayDb.equals(wfArchiveName) ? resp.readProperty("wf.document.archive", "xdocwaydoc") : rq.highwayDb;
		this.docsDb = docsDb;

		factory = new XWWorkflowFactory(rq.connessione, wfArchiveName);
		store = new XWWorkflowStore(rq.connessione, wfArchiveName, factory);
		workflow = new XWWorkflow(rq.loginUser);
		// setStore is static, so WFPropertiesBridge reads go through the store of the most
		// recently built manager.
		WFPropertiesBridge.setStore(store);
		log.debug("WorkflowManager(): process archive: " + wfArchiveName + ", documents archive: " + docsDb + ", physDoc: " + physDoc + ", nrecord: " + nrecord);
	}

	/**
	 * The inputs of the workflow functions: "*request", "*response", the user ("*codSede",
	 * "*nomePersona", "*codPersona", "*nomeUff", "*codUff", "*email", "*smtp"), the documents
	 * archive "xwDb" and the server of the request ("xwHost", "xwPort", "xwAclDb", "xwUser", used by
	 * {@link WFArchiveConnection}), "*wi" (the WorkflowInteraction), "*sourceDoc" when the source
	 * document is loaded, and the extra inputs.
	 */
	public Map getInputs() {
		// A new map is built on every call, so what a caller adds, such as answers, stays out of
		// later calls.
		HashMap inputs = new HashMap();
		inputs.put("*request", rq);
		inputs.put("*response", resp);
		inputs.put("*codSede", resp.getCodSede());
		inputs.put("*nomePersona", resp.getNomePersona());
		inputs.put("*codPersona", resp.getCodPersona());
		inputs.put("*nomeUff", resp.getNomeUff());
		inputs.put("*codUff", resp.getCodUff());
		inputs.put("*email", resp.getMittente());
		inputs.put("*smtp", resp.getSmtpServer());
		inputs.put("xwDb", docsDb);
		inputs.put("xwHost", rq.connessione.getHost());
		inputs.put("xwPort", new Integer(rq.connessione.getPort()));
		inputs.put("xwAclDb", rq.connessione.getDbStruttur());
		inputs.put("xwUser", rq.loginUser);
		inputs.put("*wi", wi);
		// getInputs does not load the document. "*sourceDoc" is present only if it was already
		// loaded.
		if (sourceDoc != null)
			inputs.put("*sourceDoc", sourceDoc);
		// The extra inputs go in last, so they override the standard keys.
		if (extra != null)
			inputs.putAll(extra);
		return inputs;
	}

	/**
	 * Whether the action asks the user for an answer missing from inputs: a function of the
	 * action or of its results has an argument "interaction" naming the answer's input.
	 */
	public boolean actionRequiresInteraction(int actionId, long instId, Map inputs) throws Exception {
		List keys = getInteractionKeys(instId, actionId);
		for (int j = 0; j < keys.size(); j++)
			if (inputs == null || inputs.get(keys.get(j)) == null)
				return true;
		return false;
	}

	/**
	 * The actions the user can run now on the instance: action id (String) -> action name. The
	 * restrictions are checked with "actionId" set to each action.
	 */
	public Hashtable getAvailableActionsMap(long instId, Map inputs) throws Exception {
		if (inputs == null)
			inputs = getInputs();
		// Restrictions can test the source document. getSourceDoc loads it here if needed, and
		// locks it when lockSourceDoc is set. The caller's map is changed.
		if (inputs.get("*sourceDoc") == null && getSourceDoc() != null)
			inputs.put("*sourceDoc", sourceDoc);
		Hashtable result = new Hashtable();
		List actions = workflow.availableActions(instId, inputs);
		for (int j = 0; j < actions.size(); j++) {
			ActionDescriptor action = (ActionDescriptor) actions.get(j);
			result.put(String.valueOf(action.getId()), action.getName());
		}
		return result;
	}

	/** starts an instance of the model by its first initial action; returns the instance id */
	long initialize(String wfName, Map inputs) throws WorkflowException {
		// Only the first initial action is used. A model without initial actions makes get(0)
		// throw.
		ActionDescriptor initial = (ActionDescriptor) factory.getWorkflow(wfName).getInitialActions().get(0);
		return workflow.initialize(wfName, initial.getId(), inputs);
	}

	void doAction(long instId, int actionId, Map inputs) throws WorkflowException {
		workflow.doAction(instId, actionId, inputs);
	}

	void changeEntryState(long instId, int state) throws WorkflowException {
		workflow.changeEntryState(instId, state);
	}

	int getEntryState(long instId) {
		return workflow.getEntryState(instId);
	}

	String getActionName(long instId, int actionId) throws WorkflowException {
		ActionDescriptor action = descriptor(instId).getAction(actionId);
		// An id unknown to the model is returned as its own name.
		return action == null ? String.valueOf(actionId) : action.getName();
	}

	/** the inputs the interactive functions of the action expect (their "interaction" argument) */
	List getInteractionKeys(long instId, int actionId) throws WorkflowException {
		List keys = new ArrayList();
		ActionDescriptor action = descriptor(instId).getAction(actionId);
		if (action == null)
			return keys;
		// The keys are collected in this order: the action's pre-functions, then its
		// post-functions, then each conditional result and finally the unconditional one, each
		// with its pre-functions and then its post-functions. Duplicate keys are kept.
		List functions = new ArrayList(action.getPreFunctions());
		functions.addAll(action.getPostFunctions());
		List results = new ArrayList(action.getConditionalResults());
		results.add(action.getUnconditionalResult());
		for (int j = 0; j < results.size(); j++) {
			functions.addAll(((ResultDescriptor) results.get(j)).getPreFunctions());
			functions.addAll(((ResultDescriptor) results.get(j)).getPostFunctions());
		}
		for (int j = 0; j < functions.size(); j++) {
			String key = (String) ((FunctionDescriptor) functions.get(j)).getArgs().get("interaction");
			// A missing or empty "interaction" argument marks the function as not interactive.
			if (key != null && key.length() > 0)
				keys.add(key);
		}
		return keys;
	}

	/** the source document, loaded by physDoc or nrecord from the documents archive on first use */
	XMLDocumento getSourceDoc() throws Exception {
		// Without a given document, a positive physDoc or a non-empty nrecord, this returns null
		// and loads nothing. A loaded document is reused on later calls.
		if (sourceDoc == null && (physDoc > 0 || (nrecord != null && nrecord.length() > 0))) {
			Connessione conn = rq.connessione;
			// The documents archive is reached on the shared connection, and the connection is
			// restored whatever happens.
			conn.connect(docsDb);
			try {
				XmlDoc xmlDoc;
				if (physDoc > 0)
					xmlDoc = new XmlDoc("", 0, physDoc, conn);
				else {
					Selezione selezione = new Selezione(conn);
					// Exactly one match is required. Zero matches or several both fail.
					if (selezione.Search("[docnrecord]=\"" + nrecord + "\"", null, "", 0, 0) != 1)
						throw new Exception("Documento \"" + nrecord + "\" non trovato nell'archivio " + docsDb);
					xmlDoc = new XmlDoc(selezione.getSelId(), 0, -1, conn);
				}
				if (lockSourceDoc) {
					xmlDoc.loadAndLock();
					// The lock is recorded so that saveSourceDoc and releaseSourceDoc can use it.
					lock = xmlDoc.getLock();
				} else
					xmlDoc.load();
				sourceDoc = xmlDoc.getDocument();
				// physDoc now holds the real number even when the document was found by nrecord.
				physDoc = xmlDoc.getPhysDoc();
			} finally {
				conn.restoreConnect();
			}
		}
		return sourceDoc;
	}

	int getPhysDoc() {
		return physDoc;
	}

	String getLock() {
		return lock;
	}

	/** saves the source document with the lock held, which is released */
	void saveSourceDoc() throws Exception {
		rq.connessione.connect(docsDb);
		try {
			new XmlDoc(lock, physDoc, sourceDoc, rq.connessione).save();
			// The lock is cleared only after a successful save, so after a failed save a release
			// can still unlock the document.
			lock = null;
		} finally {
			rq.connessione.restoreConnect();
		}
	}

	/** releases the lock held on the source document, if any */
	void releaseSourceDoc() throws Exception {
		if (lock == null || lock.length() == 0)
			return;
		rq.connessione.connect(docsDb);
		try {
			new XmlDoc(lock, physDoc, sourceDoc, rq.connessione).unlock();
			lock = null;
		} finally {
			rq.connessione.restoreConnect();
		}
	}

	/** writes the instances changed, recording the source document on them */
	void flush() throws Exception {
		store.flush(sourceDoc, docsDb);
	}

	/** the connection and process archive on which instances and models are read and written */
	void setArchive(Connessione conn, String wfArchiveName) {
		factory.setArchive(conn, wfArchiveName);
		store.setArchive(conn, wfArchiveName);
	}

	private WorkflowDescriptor descriptor(long instId) throws WorkflowException {
		// The entry is read from the store to learn its model name.
		return factory.getWorkflow(store.findEntry(instId).getWorkflowName());
	}

	/** AbstractWorkflow on the process archive */
	private class XWWorkflow extends AbstractWorkflow {

		XWWorkflow(String caller) {
			// The caller of the workflow is the login user of the request.
			context = new BasicWorkflowContext(caller);
			setConfiguration(new XWConfiguration());
		}

		/** the available actions, their restrictions checked with "actionId" set to each action */
		List availableActions(long instId, Map inputs) throws WorkflowException {
			List result = new ArrayList();
			WorkflowEntry entry = store.findEntry(instId);
			// Only activated instances offer actions. Others get an empty list.
			if (entry.getState() != WorkflowEntry.ACTIVATED)
				return result;
			WorkflowDescriptor wf = factory.getWorkflow(entry.getWorkflowName());
			PropertySet ps = store.getPropertySet(instId);
			List currentSteps = store.findCurrentSteps(instId);
			// Global actions are checked with step id 0.
			addAvailable(result, wf.getGlobalActions(), 0, entry, wf, ps, currentSteps, inputs);
			for (Iterator i = currentSteps.iterator(); i.hasNext();) {
				Step step = (Step) i.next();
				// An action in two current steps is added once per step. In getAvailableActionsMap
				// the same id key keeps a single entry.
				addAvailable(result, wf.getStep(step.getStepId()).getActions(), step.getStepId(), entry, wf, ps, currentSteps, inputs);
			}
			return result;
		}

		private void addAvailable(List result, List actions, int stepId, WorkflowEntry entry, WorkflowDescriptor wf, PropertySet ps, List currentSteps, Map inputs) throws WorkflowException {
			for (int j = 0; j < actions.size(); j++) {
				ActionDescriptor action = (ActionDescriptor) actions.get(j);
				// Each action gets a fresh copy, so its "actionId" and registers do not reach the
				// next action. Conditions get a read-only view.
				Map transientVars = new HashMap(inputs);
				populateTransientMap(entry, transientVars, wf.getRegisters(), new Integer(action.getId()), currentSteps);
				RestrictionDescriptor restriction = action.getRestriction();
				if (passesConditions(null, restriction == null ? null : restriction.getConditions(), Collections.unmodifiableMap(transientVars), ps, stepId))
					result.add(action);
			}
		}
	}

	/** the configuration of {@link XWWorkflow}: this manager's factory and store */
	private class XWConfiguration implements Configuration {

		/**
		 * This is always initialized, and load does nothing. Models and instances come only from
		 * this manager's factory and store.
		 */
		public boolean isInitialized() {
			return true;
		}

		public String getPersistence() {
			return XWWorkflowStore.class.getName();
		}

		public Map getPersistenceArgs() {
			return new HashMap();
		}

		public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
			return factory.getWorkflow(name);
		}

		public String[] getWorkflowNames() throws FactoryException {
			return factory.getWorkflowNames();
		}

		public WorkflowStore getWorkflowStore() throws StoreException {
			return store;
		}

		public void load(URL url) throws FactoryException {
		}

		public boolean removeWorkflow(String name) throws FactoryException {
			return factory.removeWorkflow(name);
		}

		public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) throws FactoryException {
			return factory.saveWorkflow(name, descriptor, replace);
		}
	}
}
