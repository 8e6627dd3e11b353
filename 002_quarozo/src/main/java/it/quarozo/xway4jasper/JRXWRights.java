package it.quarozo.xway4jasper;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.XMLDocumento;

/**
 * Default rights class of the Jasper prints: keeps the user data and tells whether the user may
 * see a document, with the same Rights check Titoli makes on the titles. A custom class given in
 * the report parameter "JRXWRightsCustomClass" must extend this one.
 */
public class JRXWRights {

	protected String codSede;
	protected String codPersona;
	protected String codUff;
	protected String showdocUOR;
	protected PersonalRights personalRights;
	protected String personalRightsEnc;
	protected String specificAppCode;
	protected String specificAppCodeEnc;
	protected String specificDbCode;
	protected String groups;
	protected String mansioni;
	protected String multiSocieta;

	public JRXWRights() {
	}

	/**
	 * Must be called before userCanSeeDoc; until then every field is null.
	 */
	public void setUserRights(String codSede, String codPersona, String codUff, String showdocUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificAppCodeEnc, String specificDbCode, String groups, String mansioni, String multiSocieta) {
		this.codSede = codSede;
		this.codPersona = codPersona;
		this.codUff = codUff;
		this.showdocUOR = showdocUOR;
		this.personalRights = personalRights;
		this.personalRightsEnc = personalRightsEnc;
		this.specificAppCode = specificAppCode;
		this.specificAppCodeEnc = specificAppCodeEnc;
		this.specificDbCode = specificDbCode;
		this.groups = groups;
		this.mansioni = mansioni;
		this.multiSocieta = multiSocieta;
	}

	/**
	 * Whether the user may see the document of archive db. As in Titoli the check is off in the
	 * workflow archives; the special folders (fascicoliSpeciali) are not known here and are not
	 * checked.
	 */
	public boolean userCanSeeDoc(XMLDocumento doc, String db) {
		// Any archive whose name contains "workflow" skips the check.
		if (db != null && db.indexOf("workflow") != -1)
			return true;
		// A new Rights for each document. The null stands where the special folders would go, as
		// the method comment says.
		return new Rights().userCanSeeDoc(doc, codSede, codUff, codPersona, showdocUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta);
	}
}
