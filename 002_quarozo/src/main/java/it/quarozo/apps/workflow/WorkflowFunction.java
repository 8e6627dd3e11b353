package it.quarozo.apps.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.WorkflowImpl;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.workflow.userinteraction.WfFunctionInteractionManager;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Workflow function and condition calling the {@link WorkflowInteraction} method named by the
 * argument "method":
 * <pre>
 * &lt;function type="class"&gt;
 *   &lt;arg name="class.name"&gt;it.quarozo.apps.workflow.WorkflowFunction&lt;/arg&gt;
 *   &lt;arg name="method"&gt;assignRPA&lt;/arg&gt;
 *   &lt;arg name="ufficio"&gt;Ufficio protocollo&lt;/arg&gt; &lt;arg name="persona"&gt;Rossi Mario&lt;/arg&gt; ...
 * &lt;/function&gt;
 * </pre>
 * The parameters of the method are filled by type: XMLDocumento is the source document
 * ("*sourceDoc"), the first Map the transientVars, a second Map these arguments, Request and
 * Response those of "*request" and "*response"; the other parameters, in order, are the arguments
 * "p1", "p2"... converted to the parameter type (boolean, int, byte[], StringBuffer; a Hashtable is
 * null). Among the methods of that name the one taking as many of those as there are "p" arguments
 * is called. Arguments go through OSWorkflow's ${...} substitution first.
 *
 * Other arguments:
 * <ul>
 * <li>"result": the method's result is saved as the instance property of that name (readable as
 * ${name} later on).
 * <li>"interaction": the function asks the user. If the input of that name is missing, the method
 * is called (it gives the proposal, e.g. selectPeople) and the action stops: the
 * WfFunctionInteractionManager "*wim" builds the page with the proposal, and the user's answer comes
 * back as the input of that name, usable as ${name} by the following functions. If the input is
 * there, nothing is called.
 * </ul>
 * As a condition it passes unless the method returns false.
 */
public class WorkflowFunction implements FunctionProvider, Condition {

	private static Log log = LogFactory.getLogger(WorkflowFunction.class, "workflowLogger");

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		String key = (String) args.get("interaction");
		// With the answer present, nothing is called and no "result" property is saved.
		if (key != null && key.length() > 0 && transientVars.get(key) != null) {
			log.debug("WorkflowFunction.execute(): got answer \"" + key + "\": " + transientVars.get(key));
			return;
		}

		Object result = invoke(transientVars, args);

		// An interaction always ends by throwing, so the result is not saved as a property in this
		// case.
		if (key != null && key.length() > 0) {
			WfFunctionInteractionManager wim = (WfFunctionInteractionManager) transientVars.get("*wim");
			if (wim == null)
				throw new WorkflowException("Risposta dell'utente \"" + key + "\" mancante e nessuna interazione possibile");
			try {
				throw new WfFunctionInteractionManager.InteractionRequired(wim.buildInteraction(key, (String) args.get("method"), result, transientVars));
			} catch (WorkflowException e) {
				// WorkflowExceptions pass unchanged; other failures are wrapped with the key in
				// the message.
				throw e;
			} catch (Exception e) {
				throw new WorkflowException("Errore nella costruzione della pagina di interazione \"" + key + "\"", e);
			}
		}

		String resultName = (String) args.get("result");
		// A null result saves nothing; any other result is saved as its toString().
		if (resultName != null && resultName.length() > 0 && result != null)
			ps.setString(resultName, result.toString());
	}

	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Only Boolean.FALSE fails the condition; null or any other result passes.
		return !Boolean.FALSE.equals(invoke(transientVars, args));
	}

	private Object invoke(Map transientVars, Map args) throws WorkflowException {
		String name = (String) args.get("method");
		WorkflowInteraction wi = (WorkflowInteraction) transientVars.get("*wi");
		// Without "*wi" each call gets a new WorkflowImpl.
		if (wi == null)
			wi = new WorkflowImpl();
		List params = new ArrayList();
		// The "p" arguments must be consecutive from p1: with p1 and p3, only p1 is taken.
		for (int j = 1; args.containsKey("p" + j); j++)
			params.add(args.get("p" + j));

		// getMethods() has no set order, so among overloads with the same number of other
		// parameters whichever comes first is called.
		Method[] methods = WorkflowInteraction.class.getMethods();
		for (int m = 0; m < methods.length; m++) {
			if (!methods[m].getName().equals(name))
				continue;
			Class[] types = methods[m].getParameterTypes();
			Object[] values = new Object[types.length];
			int p = 0, maps = 0;
			for (int j = 0; j < types.length; j++) {
				if (types[j] == XMLDocumento.class)
					values[j] = transientVars.get("*sourceDoc");
				else if (types[j] == Map.class)
					values[j] = maps++ == 0 ? transientVars : args;
				else if (types[j] == Request.class)
					values[j] = transientVars.get("*request");
				else if (types[j] == Response.class)
					values[j] = transientVars.get("*response");
				else {
					// A parameter beyond the "p" arguments gets false, 0 or null; the count check
					// below then skips the method.
					values[j] = convert(p < params.size() ? params.get(p) : null, types[j]);
					p++;
				}
			}
			// For example, with p1 and p2 the method (XMLDocumento, String, int) matches, but
			// (String) does not.
			if (p != params.size())
				continue;
			log.debug("WorkflowFunction.invoke(): calling " + methods[m]);
			try {
				return methods[m].invoke(wi, values);
			} catch (InvocationTargetException e) {
				// A WorkflowException thrown by the method is rethrown as is, so its own message
				// reaches the workflow.
				if (e.getCause() instanceof WorkflowException)
					throw (WorkflowException) e.getCause();
				throw new WorkflowException("Errore in " + name + "()", e.getCause());
			} catch (Exception e) {
				throw new WorkflowException("Errore nella chiamata di " + name + "()", e);
			}
		}
		throw new WorkflowException("Metodo " + name + " con " + params.size() + " parametri p1..pN non trovato in WorkflowInteraction");
	}

	/** the argument value as the parameter type */
	private static Object convert(Object value, Class type) {
		if (value == null)
			return type == boolean.class ? Boolean.FALSE : type == int.class ? new Integer(0) : null;
		// isInstance() is false for primitive classes, so boolean and int are always parsed from
		// the text.
		if (type.isInstance(value))
			return value;
		String s = value.toString();
		if (type == boolean.class)
			return Boolean.valueOf(s.trim());
		if (type == int.class)
			return new Integer(s.trim());
		if (type == byte[].class)
			return s.getBytes();
		if (type == StringBuffer.class)
			return new StringBuffer(s);
		if (type == String.class)
			return s;
		// Any other type, such as Hashtable, gets null.
		return null;
	}
}
