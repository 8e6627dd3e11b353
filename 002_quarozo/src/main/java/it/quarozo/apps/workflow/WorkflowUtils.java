package it.quarozo.apps.workflow;

import com.opensymphony.workflow.spi.WorkflowEntry;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;

import org.dom4j.Element;

/**
 * Operations on the workflow instances recorded on a source document.
 */
public class WorkflowUtils {

	private static Log log = LogFactory.getLogger(WorkflowUtils.class, "workflowLogger");

	/**
	 * Closes the workflow instances still active on a document (those of
	 * /doc/wflow/wfEntity[@status='active']): each instance is killed (or completed) and its wf_entity
	 * document updated in the process archive, then the end is reported on the document. The
	 * document itself is not saved: the caller does it, or removes it.
	 *
	 * @param doc           the source document
	 * @param wfId          the only instance to close, or null for all
	 * @param wm            the workflow manager of the request
	 * @param kill          true to kill the instances, false to complete them
	 * @param wi            gives the end report on the document; null for no report (e.g. the
	 *                      document is being removed)
	 * @param wfArchiveName the process archive
	 * @param conn          the connection on which the process archive is reached
	 */
	public static void closeActiveWorkflows(XMLDocumento doc, String wfId, WorkflowManager wm, boolean kill, WorkflowInteraction wi, String wfArchiveName, Connessione conn) throws Exception {
		// The archive is switched before any instance is touched, and the same archive is used for
		// the final flush.
		wm.setArchive(conn, wfArchiveName);
		List entities = doc.selectNodes("/*/wflow/wfEntity[@status='active']");
		log.debug("WorkflowUtils.closeActiveWorkflows(): found " + entities.size() + " active instances");
		for (int j = 0; j < entities.size(); j++) {
			String id = ((Element) entities.get(j)).attributeValue("id");
			if (wfId != null && !wfId.equals(id))
				continue;
			// A failure on one instance is logged and the loop goes on. The end is still reported
			// on the document.
			try {
				wm.changeEntryState(Long.parseLong(id), kill ? WorkflowEntry.KILLED : WorkflowEntry.COMPLETED);
			} catch (Exception e) {
				log.error("WorkflowUtils.closeActiveWorkflows(): not able to close instance " + id + ":", e);
			}
			if (wi != null) {
				doc.removeXPath("/*/wflow/wfEntity[@id='" + id + "']/actionContainer");
				wi.endReport(doc, id);
			}
		}
		// The instances are written once, after all of them have changed state.
		wm.flush();
	}
}
