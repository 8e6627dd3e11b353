/*
 * Persists OSWorkflow instances as documents of a process archive and serves all WorkflowStore
 * calls from an in-memory copy of each one. An instance is read from the archive once, through
 * instance(), and kept in the instances map together with its physical number and its property
 * set. Every later step or state change edits that DOM directly. Only createEntry writes at once,
 * because it needs the physical number to use as the entry id; everything else reaches the archive
 * only when flush is called. The factory supplies the step descriptors that give current steps
 * their name and search keys.
 */
package it.quarozo.apps.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.xml.XMLPropertySet;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.QueryNotSupportedException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * OSWorkflow store that keeps each workflow instance as a wf_entity document of the process
 * archive:
 * <pre>
 * &lt;wf_entity tipo="instance" nome="<i>model</i>" entryState="ACTIVATED" lastStepId="2"&gt;
 *   &lt;entity id="IN<i>id</i>"&gt;<i>model</i>&lt;/entity&gt;
 *   &lt;sourceDoc nrecord="<i>nrecord</i>" db="<i>documents archive</i>" cod_amm_aoo="..." cod_oper="<i>creator</i>"&gt;<i>subject</i>
 *     &lt;rif diritto="RPA" cod_persona="..." cod_uff="..."/&gt;...   (the internal references of the document)
 *   &lt;/sourceDoc&gt;
 *   &lt;currentStep id="2" name="<i>step name</i>" status="Underway" owner="..." startDate="yyyyMMddHHmmss"
 *                previousIds="1"&gt;
 *     &lt;step-id&gt;2&lt;/step-id&gt;
 *     &lt;searchKey&gt;$1<i>UOR</i>&lt;/searchKey&gt;...
 *   &lt;/currentStep&gt;
 *   &lt;historyStep id="1" ... actionId="11" finishDate="..." caller="..."&gt;&lt;step-id&gt;1&lt;/step-id&gt;&lt;/historyStep&gt;
 *   &lt;property-set&gt;...&lt;/property-set&gt;     (the XMLPropertySet format)
 * &lt;/wf_entity&gt;
 * </pre>
 * The instance id is the physical number the document got when it was created. The searchKey
 * elements (index WE_SEARCHKEY) tell who may act on a current step: the items of the step's meta
 * attribute "WE_SEARCHKEY" and of the step owner, both separated by ';'.
 *
 * Changes are kept in memory and written by {@link #flush(XMLDocumento, String)}; the archive
 * is reached through the connection given, switched to the process archive for each read or write.
 */
public class XWWorkflowStore implements WorkflowStore {

	private static Log log = LogFactory.getLogger(XWWorkflowStore.class, "workflowLogger");

	/** names of the entry states, indexed by the WorkflowEntry constants */
	static final String[] STATES = { "CREATED", "ACTIVATED", "SUSPENDED", "KILLED", "COMPLETED" };

	private Connessione conn;
	private String archive;
	private XWWorkflowFactory factory;
	/** instance id (Long) -> Instance */
	private Map instances = new HashMap();

	/**
	 * Holds the in-memory state of one instance. doc is the wf_entity tree that the store methods
	 * edit. physDoc is both its physical number and the entry id. ps holds the instance variables
	 * and is serialized into the property-set element only by flush.
	 */
	private static class Instance {
		XMLDocumento doc;
		int physDoc;
		XMLPropertySet ps = new XMLPropertySet();
	}

	public XWWorkflowStore(Connessione conn, String archive, XWWorkflowFactory factory) {
		this.conn = conn;
		this.archive = archive;
		this.factory = factory;
	}

	void setArchive(Connessione conn, String archive) {
		this.conn = conn;
		this.archive = archive;
	}

	/**
	 * The props are ignored, because the connection, the archive and the factory all come from the
	 * constructor.
	 */
	public void init(Map props) {
	}

	public WorkflowEntry createEntry(String workflowName) throws StoreException {
		Element root = DocumentHelper.createElement("wf_entity");
		root.addAttribute("tipo", "instance");
		root.addAttribute("nome", workflowName);
		root.addAttribute("entryState", STATES[WorkflowEntry.CREATED]);
		// This is the per-instance step counter. createCurrentStep increments it before use, so
		// the first step gets id 1.
		root.addAttribute("lastStepId", "0");
		// The id starts as a bare "IN" because the physical number is not known until the first
		// save.
		root.addElement("entity").addAttribute("id", "IN").setText(workflowName);
		Instance in = new Instance();
		in.doc = new XMLDocumento(root);
		in.ps.init(null, null);
		// Saving with 0 creates a new document, and its physical number becomes the entry id. For
		// example, a returned 57 gives entity id "IN57", map key 57 and entry id 57. The corrected
		// id attribute exists only in memory until flush writes the document again.
		in.physDoc = save(in.doc, 0);
		root.element("entity").addAttribute("id", "IN" + in.physDoc);
		instances.put(new Long(in.physDoc), in);
		log.debug("XWWorkflowStore.createEntry(): created instance " + in.physDoc + " of \"" + workflowName + "\"");
		return new SimpleWorkflowEntry(in.physDoc, workflowName, WorkflowEntry.CREATED);
	}

	public WorkflowEntry findEntry(long entryId) throws StoreException {
		Element root = instance(entryId).doc.getRootElement();
		SimpleWorkflowEntry entry = new SimpleWorkflowEntry(entryId, root.attributeValue("nome"), state(root.attributeValue("entryState")));
		entry.setInitialized(true);
		return entry;
	}

	public void setEntryState(long entryId, int state) throws StoreException {
		// state indexes STATES directly, so it must lie between 0 and 4, or an
		// ArrayIndexOutOfBoundsException is thrown.
		instance(entryId).doc.getRootElement().addAttribute("entryState", STATES[state]);
	}

	public PropertySet getPropertySet(long entryId) throws StoreException {
		return instance(entryId).ps;
	}

	public Step createCurrentStep(long entryId, int wfStepId, String owner, Date startDate, Date dueDate, String status, long[] previousIds) throws StoreException {
		Element root = instance(entryId).doc.getRootElement();
		// If lastStepId is "2", the new step gets id 3, and 3 is stored back at once so the next
		// call gets 4. Ids are unique within an instance only.
		long id = Long.parseLong(root.attributeValue("lastStepId", "0")) + 1;
		root.addAttribute("lastStepId", String.valueOf(id));
		StepDescriptor sd;
		try {
			// The descriptor supplies the step name and the WE_SEARCHKEY meta attribute. If
			// getStep returns null, both stay null and the step is still created.
			sd = factory.getWorkflow(root.attributeValue("nome")).getStep(wfStepId);
		} catch (FactoryException e) {
			throw new StoreException("Modello dell'istanza di workflow " + entryId + " non disponibile", e);
		}

		Element el = root.addElement("currentStep");
		el.addAttribute("id", String.valueOf(id));
		el.addAttribute("name", sd == null ? null : sd.getName());
		el.addAttribute("status", status);
		el.addAttribute("owner", owner);
		el.addAttribute("startDate", format(startDate));
		el.addAttribute("dueDate", format(dueDate));
		String ids = "";
		// Joins the ids with commas, so {1, 4} becomes "1,4". A null or empty array gives "",
		// which step() reads back as no previous ids.
		for (int j = 0; previousIds != null && j < previousIds.length; j++)
			ids += (j > 0 ? "," : "") + previousIds[j];
		el.addAttribute("previousIds", ids);
		el.addElement("step-id").setText(String.valueOf(wfStepId));

		String meta = sd == null ? null : (String) sd.getMetaAttributes().get("WE_SEARCHKEY");
		// The meta value and the owner are joined with ';' and split. For example, meta "$1A;$2B"
		// and owner "bob" give three keys. Blank pieces are dropped, so a null owner or a missing
		// meta adds nothing, and an owner that contains ';' yields several keys.
		String[] key = ((meta == null ? "" : meta) + ";" + (owner == null ? "" : owner)).split(";");
		for (int j = 0; j < key.length; j++)
			if (key[j].trim().length() > 0)
				el.addElement("searchKey").setText(key[j].trim());

		// Rebuilds the Step from the element, so it matches what findCurrentSteps later returns
		// for it.
		return step(el, entryId);
	}

	public List findCurrentSteps(long entryId) throws StoreException {
		return steps(entryId, "currentStep");
	}

	public List findHistorySteps(long entryId) throws StoreException {
		return steps(entryId, "historyStep");
	}

	public Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) throws StoreException {
		// stepElement only looks among currentStep elements, so a step must be marked finished
		// before moveToHistory renames it.
		Element el = stepElement(step);
		el.addAttribute("actionId", String.valueOf(actionId));
		el.addAttribute("finishDate", format(finishDate));
		el.addAttribute("status", status);
		el.addAttribute("caller", caller);
		return step(el, step.getEntryId());
	}

	public void moveToHistory(Step step) throws StoreException {
		Element el = stepElement(step);
		// Renaming keeps the step's attributes and step-id. Removing its searchKey elements means
		// a finished step no longer appears under the index of who may act.
		el.setName("historyStep");
		for (Iterator i = el.elements("searchKey").iterator(); i.hasNext();)
			((Element) i.next()).detach();
	}

	public List query(WorkflowQuery query) throws StoreException {
		throw new QueryNotSupportedException("XWWorkflowStore: the instances are searched in the process archive");
	}

	public List query(WorkflowExpressionQuery query) throws StoreException {
		throw new QueryNotSupportedException("XWWorkflowStore: the instances are searched in the process archive");
	}

	/**
	 * Writes the instances read or changed since the store was built, with their property sets.
	 * When sourceDoc is not null the instances record it (of archive db): nrecord, subject, AOO,
	 * creator and internal references, the markers of the title by which Titoli shows an
	 * instance to whoever may see its document.
	 */
	void flush(XMLDocumento sourceDoc, String db) throws Exception {
		// Every instance read or created since construction is written, whether it changed or not.
		// The map is not cleared afterwards.
		for (Iterator i = instances.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Instance in = (Instance) e.getValue();
			Element root = in.doc.getRootElement();
			if (sourceDoc != null) {
				// The sourceDoc element is rebuilt from scratch each time. When sourceDoc is null,
				// the one saved earlier stays unchanged.
				Element src = root.element("sourceDoc");
				if (src != null)
					src.detach();
				src = root.addElement("sourceDoc");
				// The XPaths below use the source document's own root name, so a root "doc" gives
				// paths such as "/doc/oggetto".
				String pne = "/" + sourceDoc.getRootElement().getName();
				src.addAttribute("nrecord", sourceDoc.getRootElement().attributeValue("nrecord", ""));
				src.addAttribute("db", db);
				src.addAttribute("cod_amm_aoo", sourceDoc.getRootElement().attributeValue("cod_amm_aoo"));
				src.addAttribute("cod_oper", sourceDoc.getAttributeValue(pne + "/storia/creazione/@cod_oper", null));
				src.setText(sourceDoc.getElementText(pne + "/oggetto", ""));
				for (Iterator r = sourceDoc.selectNodes(pne + "/rif_interni/rif").iterator(); r.hasNext();) {
					Element rif = (Element) r.next();
					src.addElement("rif").addAttribute("diritto", rif.attributeValue("diritto")).addAttribute("cod_persona", rif.attributeValue("cod_persona"))
							.addAttribute("cod_uff", rif.attributeValue("cod_uff"));
				}
			}
			// The old property-set element is replaced by a fresh serialization of ps. That text
			// is parsed, and its root is detached from the parsed document before being added,
			// because a dom4j node can have only one parent.
			Element old = root.element("property-set");
			if (old != null)
				old.detach();
			StringWriter w = new StringWriter();
			in.ps.save(w);
			root.add(new XMLDocumento(w.toString()).getRootElement().detach());
			// The instance is written back to the same physical document, and only after that
			// saved tree is published to WFCache under the entry id.
			save(in.doc, in.physDoc);
			WFCache.putInstanceXml(e.getKey().toString(), in.doc);
		}
	}

	private Instance instance(long entryId) throws StoreException {
		// A cache hit skips the archive, so later calls see the in-memory edits that have not yet
		// been flushed.
		Instance in = (Instance) instances.get(new Long(entryId));
		if (in != null)
			return in;
		try {
			conn.connect(archive);
			try {
				Selezione selezione = new Selezione(conn);
				// The search must match exactly one document by its entity id, for example "IN57".
				// No hit or several hits both give a StoreException.
				if (selezione.Search("[xml,/wf_entity/entity/@id]=\"IN" + entryId + "\"", null, "", 0, 0) != 1)
					throw new StoreException("Istanza di workflow " + entryId + " non trovata nell'archivio " + archive);
				XmlDoc xmlDoc = new XmlDoc(selezione.getSelId(), 0, -1, conn);
				xmlDoc.load();
				in = new Instance();
				in.doc = xmlDoc.getDocument();
				in.physDoc = xmlDoc.getPhysDoc();
			} finally {
				conn.restoreConnect();
			}
			// The property set starts empty and is filled from the stored property-set element
			// when there is one.
			in.ps.init(null, null);
			Element ps = in.doc.getRootElement().element("property-set");
			if (ps != null)
				in.ps.load(new StringReader(ps.asXML()));
		} catch (StoreException e) {
			throw e;
		} catch (Exception e) {
			throw new StoreException("Errore nella lettura dell'istanza di workflow " + entryId, e);
		}
		// The instance is cached so that every later call shares this DOM, and the tree as read is
		// published to WFCache as well.
		instances.put(new Long(entryId), in);
		WFCache.putInstanceXml(String.valueOf(entryId), in.doc);
		return in;
	}

	/** saves doc as physDoc (0 = a new document) and returns its physical number */
	private int save(XMLDocumento doc, int physDoc) throws StoreException {
		try {
			conn.connect(archive);
			try {
				// physDoc 0 creates a new document. Any other value overwrites that physical
				// document, and the number is returned either way.
				XmlDoc xmlDoc = new XmlDoc(null, physDoc, doc, conn);
				xmlDoc.save();
				return xmlDoc.getPhysDoc();
			} finally {
				conn.restoreConnect();
			}
		} catch (Exception e) {
			throw new StoreException("Errore nel salvataggio dell'istanza di workflow nell'archivio " + archive, e);
		}
	}

	private List steps(long entryId, String name) throws StoreException {
		List result = new ArrayList();
		// Steps are rebuilt on each call, in the order their elements appear in the document.
		for (Iterator i = instance(entryId).doc.getRootElement().elements(name).iterator(); i.hasNext();)
			result.add(step((Element) i.next(), entryId));
		return result;
	}

	private Element stepElement(Step step) throws StoreException {
		// Matches the step's id attribute among currentStep elements only, so a history step is
		// never found here.
		Element el = (Element) instance(step.getEntryId()).doc.selectSingleNode("/wf_entity/currentStep[@id='" + step.getId() + "']");
		if (el == null)
			throw new StoreException("Step " + step.getId() + " non trovato nell'istanza di workflow " + step.getEntryId());
		return el;
	}

	private static Step step(Element el, long entryId) {
		// Splitting "" gives [""], and the length check turns that into an empty array. "1,4"
		// gives {1, 4}.
		String[] ids = el.attributeValue("previousIds", "").split(",");
		long[] previousIds = new long[ids[0].length() == 0 ? 0 : ids.length];
		for (int j = 0; j < previousIds.length; j++)
			previousIds[j] = Long.parseLong(ids[j]);
		// A missing actionId becomes 0, and a missing or unparsable date becomes null. The step-id
		// text and the id attribute must be numeric, or parsing throws NumberFormatException.
		return new SimpleStep(Long.parseLong(el.attributeValue("id")), entryId, Integer.parseInt(el.elementTextTrim("step-id")),
				Integer.parseInt(el.attributeValue("actionId", "0")), el.attributeValue("owner"), date(el.attributeValue("startDate")),
				date(el.attributeValue("dueDate")), date(el.attributeValue("finishDate")), el.attributeValue("status"), previousIds,
				el.attributeValue("caller"));
	}

	private static int state(String name) {
		for (int j = 0; j < STATES.length; j++)
			if (STATES[j].equals(name))
				return j;
		// A null or unrecognized state name maps to UNKNOWN instead of failing.
		return WorkflowEntry.UNKNOWN;
	}

	private static String format(Date d) {
		// Uses 14 digits with seconds precision, so milliseconds are lost when date() reads the
		// value back.
		return d == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}

	private static Date date(String s) {
		try {
			return s == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").parse(s);
		} catch (java.text.ParseException e) {
			// An unparsable stored date is read as null instead of raising an error.
			return null;
		}
	}
}
