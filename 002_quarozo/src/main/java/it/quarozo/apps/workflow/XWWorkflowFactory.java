/*
 * Serves OSWorkflow descriptors that are kept as XML documents in an archive and caches each
 * parsed descriptor by name. getWorkflow first checks the in-memory map. On a miss it runs a
 * search through models(), parses the workflow element of the first hit and stores the result.
 * getWorkflowNames searches again on every call and caches nothing. The save and remove methods
 * always throw, so descriptors can only be changed in the archive. Every search switches the
 * shared connection to the archive and restores it afterwards.
 */
package it.quarozo.apps.workflow;

import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.AbstractWorkflowFactory;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * OSWorkflow factory that reads the workflow models from the process archive. A model is a
 * wf_entity document with tipo="model":
 * <pre>
 * &lt;wf_entity tipo="model" nome="<i>name</i>"&gt;
 *   &lt;entity&gt;<i>name</i>&lt;/entity&gt;
 *   &lt;workflow&gt;...the OSWorkflow 2.7 descriptor...&lt;/workflow&gt;
 * &lt;/wf_entity&gt;
 * </pre>
 * found by the query [wf_tipo]=model AND [wf_nome]=" <i>name</i>". The descriptors read are kept
 * for the life of the factory.
 */
public class XWWorkflowFactory extends AbstractWorkflowFactory {

	private static Log log = LogFactory.getLogger(XWWorkflowFactory.class, "workflowLogger");

	private Connessione conn;
	private String archive;
	/**
	 * Maps each model name to its parsed WorkflowDescriptor. Nothing ever removes an entry, and
	 * setArchive leaves the map as it is.
	 */
	private Map workflows = new HashMap();

	public XWWorkflowFactory(Connessione conn, String archive) {
		this.conn = conn;
		this.archive = archive;
	}

	/**
	 * Package-private rebinding of the connection and archive. Descriptors already cached stay
	 * valid and are still returned for their names.
	 */
	void setArchive(Connessione conn, String archive) {
		this.conn = conn;
		this.archive = archive;
	}

	public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
		WorkflowDescriptor descriptor = (WorkflowDescriptor) workflows.get(name);
		if (descriptor != null)
			return descriptor;
		// When several documents match, only the first, models[0], is parsed and the rest are
		// ignored.
		XMLDocumento[] models = models("[wf_tipo]=model AND [wf_nome]=\" " + name + "\"");
		if (models.length == 0)
			throw new FactoryException("Modello di workflow \"" + name + "\" non trovato nell'archivio " + archive);
		Element workflow = models[0].getRootElement().element("workflow");
		if (workflow == null)
			throw new FactoryException("Il modello di workflow \"" + name + "\" non contiene l'elemento 'workflow'");
		try {
			// The stored workflow element has no prolog, so the XML header and the DOCTYPE
			// declaration are prepended to give the loader a complete descriptor document, which
			// is then encoded as UTF-8 bytes.
			String xml = WorkflowDescriptor.XML_HEADER + "\n" + WorkflowDescriptor.DOCTYPE_DECL + "\n" + workflow.asXML();
			descriptor = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new FactoryException("Modello di workflow \"" + name + "\" non valido", e);
		}
		log.debug("XWWorkflowFactory.getWorkflow(): loaded model \"" + name + "\"");
		workflows.put(name, descriptor);
		return descriptor;
	}

	public String[] getWorkflowNames() throws FactoryException {
		XMLDocumento[] models = models("[wf_tipo]=model");
		String[] names = new String[models.length];
		for (int j = 0; j < models.length; j++)
			names[j] = models[j].getAttributeValue("/wf_entity/@nome", "");
		return names;
	}

	public boolean removeWorkflow(String name) throws FactoryException {
		throw new FactoryException("I modelli di workflow si gestiscono nell'archivio " + archive);
	}

	public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) throws FactoryException {
		throw new FactoryException("I modelli di workflow si gestiscono nell'archivio " + archive);
	}

	/** the model documents found by query in the process archive */
	private XMLDocumento[] models(String query) throws FactoryException {
		try {
			// restoreConnect in the finally block undoes the switch even when the search or a load
			// fails, so the caller's connection is left as it was.
			conn.connect(archive);
			try {
				Selezione selezione = new Selezione(conn);
				// Search returns the number of hits, and each hit j is then loaded by its position
				// in the selection.
				int count = selezione.Search(query, null, "", 0, 0);
				XMLDocumento[] models = new XMLDocumento[count];
				for (int j = 0; j < count; j++) {
					XmlDoc xmlDoc = new XmlDoc(selezione.getSelId(), j, -1, conn);
					xmlDoc.load();
					models[j] = xmlDoc.getDocument();
				}
				return models;
			} finally {
				conn.restoreConnect();
			}
		} catch (Exception e) {
			throw new FactoryException("Errore nella ricerca dei modelli di workflow [" + query + "]", e);
		}
	}
}
