package it.quarozo.xway4jasper;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.generic.Request;

/**
 * Link between the application and a Jasper print: it holds the user rights used by the
 * eXtraWay data source and the request, and is given to the report as parameter "xwBridge".
 */
public class Xw4JasperBridge {

	protected Object userRights = null;
	protected Request request = null;

	public Xw4JasperBridge() {
	}

	/** User rights handled by the standard class JRXWRights. */
	public void setUserRights(String codSede, String codPersona, String codUff, String showdocUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificAppCodeEnc, String specificDbCode, String groups, String mansioni, String multiSocieta) {
		JRXWRights rights = new JRXWRights();
		rights.setUserRights(codSede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
		// The field is set only after setUserRights returns, so a call that throws leaves the
		// previous rights in place.
		userRights = rights;
	}

	/** User rights handled by className, a subclass of JRXWRights with a public constructor (). */
	public void setUserRightsUsingCustomClass(String className, String codSede, String codPersona, String codUff, String showdocUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificAppCodeEnc, String specificDbCode, String groups, String mansioni, String multiSocieta) throws Exception {
		// The class must extend JRXWRights and have a public no-argument constructor. Otherwise
		// the reflection or cast exception reaches the caller, and userRights keeps its previous
		// value.
		JRXWRights rights = (JRXWRights) Class.forName(className).getConstructor().newInstance();
		rights.setUserRights(codSede, codPersona, codUff, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificAppCodeEnc, specificDbCode, groups, mansioni, multiSocieta);
		userRights = rights;
	}

	/** The JRXWRights (or subclass) instance, null before setUserRights. */
	public Object getUserRights() {
		// The value is typed Object, so callers cast it to JRXWRights themselves.
		return userRights;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	/** The request of the print, for the report's expressions ($P{xwBridge}.getRequest()); null for prints made in background. */
	public Request getRequest() {
		return request;
	}
}
