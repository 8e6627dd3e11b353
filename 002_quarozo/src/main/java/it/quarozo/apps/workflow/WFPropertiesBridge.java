package it.quarozo.apps.workflow;

import com.opensymphony.module.propertyset.PropertySet;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

/**
 * Reaches the PropertySet of a workflow instance from code that has no store at hand (the
 * WorkflowImpl functions and reports). The store is the one of the last {@link WorkflowManager}
 * built on the current thread; the values are saved with the instance document.
 */
public class WFPropertiesBridge {

	private static Log log = LogFactory.getLogger(WFPropertiesBridge.class, "workflowLogger");

	/**
	 * Each thread sees only its own store, which stays set until the next setStore() on that
	 * thread.
	 */
	private static ThreadLocal currentStore = new ThreadLocal();

	static void setStore(XWWorkflowStore store) {
		currentStore.set(store);
	}

	/**
	 * The property key of the instance wfId, or null when it is not set.
	 */
	public static Object getInstanceProperty(String wfId, String key) {
		PropertySet ps = getPropertySet(wfId);
		// The exists() test makes a missing key give null.
		return ps != null && ps.exists(key) ? ps.getAsActualType(key) : null;
	}

	/**
	 * Sets the property key of the instance wfId; a null value removes it.
	 */
	public static void setInstanceProperty(String wfId, String key, Object value) {
		PropertySet ps = getPropertySet(wfId);
		// Without a store, or when reading fails, the value is dropped and only logged.
		if (ps == null)
			return;
		if (value == null) {
			if (ps.exists(key))
				ps.remove(key);
		} else
			ps.setAsActualType(key, value);
	}

	private static PropertySet getPropertySet(String wfId) {
		XWWorkflowStore store = (XWWorkflowStore) currentStore.get();
		if (store == null) {
			log.warn("WFPropertiesBridge: no workflow store on this thread! [wfId=" + wfId + "]");
			return null;
		}
		try {
			// wfId must be a decimal number; a prefix such as "IN" gives NumberFormatException,
			// logged, and null.
			return store.getPropertySet(Long.parseLong(wfId));
		} catch (Exception e) {
			log.error("WFPropertiesBridge: not able to read the properties of instance " + wfId, e);
			return null;
		}
	}
}
