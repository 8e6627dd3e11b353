package it.quarozo.apps.workflow;

import it.quarozo.apps.generic.XMLDocumento;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wf_entity documents of the workflow instances most recently read or written by the
 * {@link XWWorkflowStore}, by instance id (without the "IN" prefix).
 */
public class WFCache {

	private static final int MAX_INSTANCES = 200;

	/**
	 * Access order makes get() count as a use; after a put beyond 200 entries, the least recently
	 * used instance is dropped.
	 */
	private static Map instances = new LinkedHashMap(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_INSTANCES;
		}
	};

	/**
	 * The instance document, or null when the instance is not cached. The text of its
	 * /wf_entity/entity is the instance name.
	 */
	public static synchronized XMLDocumento getInstanceXml(String wfId) {
		return (XMLDocumento) instances.get(wfId);
	}

	static synchronized void putInstanceXml(String wfId, XMLDocumento doc) {
		instances.put(wfId, doc);
	}
}
