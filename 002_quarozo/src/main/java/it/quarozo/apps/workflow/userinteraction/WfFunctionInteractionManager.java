package it.quarozo.apps.workflow.userinteraction;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;

import java.util.Map;

import org.dom4j.Element;

/**
 * The page asking the user the answer of an interactive workflow function (see
 * it.quarozo.apps.workflow.WorkflowFunction, argument "interaction"). The request tuple
 * WfFunctionInteractionManagerClass names the class: this one or a subclass building another page.
 *
 * This page adds to the response
 * <pre>
 * &lt;wfInteraction key="<i>answer's input</i>" method="<i>function's method</i>" wfId="<i>instance</i>" actionId="<i>action</i>"&gt;<i>proposal</i>&lt;/wfInteraction&gt;
 * </pre>
 * where the proposal is what the method returned (e.g. selectPeople: "names%%%offices", each
 * list separated by "_|_"). The form of the page sends the answer as the request parameter named
 * key, with the tuples of the request (verb, xverb, selectedWfDocs, wfMode=multipleAction.phase2
 * for a multiple action, _cd).
 */
public class WfFunctionInteractionManager extends Response {

	public WfFunctionInteractionManager(Request rq, IResponseContext ctx) throws Exception {
		super(rq, ctx);
	}

	/**
	 * Builds the page asking the answer key.
	 *
	 * @param key            the input the answer is expected in
	 * @param method         the WorkflowInteraction method of the function
	 * @param proposal       the method's result (may be null)
	 * @param transientVars  the function's transientVars ("entry", "actionId", "*sourceDoc"...)
	 */
	public IResponse buildInteraction(String key, String method, Object proposal, Map transientVars) throws Exception {
		// Builds the base response document first; the element is added to its root.
		super.exec();
		Element el = responseDocument.getRootElement().addElement("wfInteraction");
		el.addAttribute("key", key);
		el.addAttribute("method", method);
		// transientVars must hold "entry" as a WorkflowEntry. A missing actionId is written as
		// "null".
		el.addAttribute("wfId", String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId()));
		el.addAttribute("actionId", String.valueOf(transientVars.get("actionId")));
		// Without a proposal the element is empty and the page shows no proposal.
		if (proposal != null)
			el.setText(proposal.toString());
		return this;
	}

	/**
	 * Thrown by an interactive function to stop the action; carries the page asking the answer.
	 */
	public static class InteractionRequired extends WorkflowException {
		private IResponse response;

		public InteractionRequired(IResponse response) {
			super("Azione in attesa della risposta dell'utente");
			this.response = response;
		}

		public IResponse getResponse() {
			return response;
		}
	}
}
