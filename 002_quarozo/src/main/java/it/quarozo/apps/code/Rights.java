package it.quarozo.apps.code;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Repertori;
import it.quarozo.apps.generic.Struttura;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Document-level permission engine. A document (full record, or the partial one Titoli.buildXMLDoc
 * rebuilds from a title) is judged on its rif_interni/rif entries, its storia/creazione/@cod_oper,
 * its attributes cod_amm_aoo, bozza, personale, annullato, tipo, its visibilita/@tipo and
 * @fino_al, its repertorio/@cod and classif/@cod, against the user data and the personal rights
 * string (see PersonalRights). The instance keeps the reason of the last refusal of
 * userCanSeeDoc.
 * <p>
 * A rif names the user when its cod_persona is the user's code or "tutti_" plus the user's
 * office, or when its cod_uff is one of the role codes (RLnnnn) of mansioni. Groups and offices
 * are comma-separated codes; "-1" as office list means every office.
 * <p>
 * Right codes read here, p = app + "-" + db + "-":
 * p+RIS01 / p+RIS02 see the documents of every office / of the own office;
 * p+RIS05 / p+RIS06 edit the documents of every office / of the own office;
 * p+RIS19, RIS20, RIS40 (ACL-22, ACL-23, ACL-27 for the ACL application) see the documents whose
 * visibilita/@tipo is "riservato", "altamente confidenziale", "segreto", until @fino_al (yyyyMMdd);
 * p+RIS30 remove documents; p+RIS35 handle raccoglitori; p+RIS36 annul documents;
 * p+0001..0004 insert into arrivo, partenza, interno, varie;
 * p+FS&lt;classif&gt;01 access to the special folders of that classification.
 * <p>
 * The constructor with the XML of an ACL record (persona_interna, profilo, gruppo) is the rights
 * editor: execActions writes the posted rights into the record as
 * &lt;diritti&gt;&lt;diritto cod="..." val="..."/&gt;&lt;/diritti&gt;.
 */
public class Rights {
	protected static Log log = LogFactory.getLogger(Rights.class);

	private static final Pattern rolePattern = Pattern.compile("RL[0-9]{4}");

	private Repertori repertori;
	private String userCanSeeReport = "";

	private XMLDocumento content;
	private Vector vkey, vval;
	private String realUserRightsPath, encoding;
	/**
	 * 0 takes the group rights; any other value takes the full rights plus those read from aclDb.
	 */
	private int docType = 1;

	public Rights() {
	}

	/**
	 * @param repertori initialised on the user's rights; a document of a repertorio is visible
	 *          to whoever may see that repertorio and table
	 */
	public Rights(Repertori repertori) {
		this.repertori = repertori;
	}

	/**
	 * Rights editor on an ACL record.
	 * @param vkey posted keys; "diritti.&lt;cod&gt;" carries the value of right cod
	 * @param vval the values, at the same positions
	 */
	public Rights(String xml, Vector vkey, Vector vval, String realUserRightsPath, String encoding) throws DocumentException {
		content = new XMLDocumento(xml);
		this.vkey = vkey;
		this.vval = vval;
		this.realUserRightsPath = realUserRightsPath;
		this.encoding = encoding;
	}

	/** Roles management is off unless the property attivaGestioneRuoli turns it on. */
	public static boolean isDefaultRolesManagement() {
		// Always false here.
		return false;
	}

	/** Whether code is defined, with any value, in the encrypted rights string. */
	public boolean testRight(String allRightsEnc, String code) {
		String plain = SessionManager.decrypt(allRightsEnc);
		// The leading "|" lets the first entry match too, and the trailing "=" keeps a code from
		// matching a longer one, so "X-RIS0" is not found in "X-RIS01=TRUE". Any value counts,
		// including FALSE.
		return plain != null && ("|" + plain).indexOf("|" + code + "=") != -1;
	}

	public String getUserCanSeeReport() {
		return userCanSeeReport;
	}

	public boolean userCanSeeDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String showdocUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String mansioni, String multiSocieta) {
		return userCanSeeDoc(doc, codSede, codUff, codPersona, showdocUOR, pr, allRightsEnc, appCode, dbCode, "", null, mansioni, multiSocieta);
	}

	/**
	 * Visible if the user is named in a rif or created it; else, unless it is a bozza, a
	 * personal document, of another AOO, of a special folder without right, or of a level the
	 * user may not see, if a rif has an office of showdocUOR or of groups, or its repertorio is
	 * visible.
	 */
	public boolean userCanSeeDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String showdocUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		// Cleared so a refusal from an earlier call is not reported for this document.
		userCanSeeReport = "";
		String root = "/" + doc.getIUName();
		// Being named or being the creator is checked before the AOO, bozza, personale,
		// special-folder and level tests, so it overrides all of them.
		if (isNamed(doc, "", codUff, codPersona, mansioni) || doc.getAttributeValue(root + "/storia/creazione/@cod_oper", "").equals(codPersona))
			return true;
		String p = appCode + "-" + dbCode + "-";
		String tipo = doc.getAttributeValue(root + "/visibilita/@tipo", "");
		String level = levelRight(tipo, appCode, p);
		// A missing @fino_al defaults to "99999999", so the level never lapses. Fixed-width
		// yyyyMMdd strings compare like dates, and the restriction lapses only once @fino_al is
		// before today.
		if (level != null && doc.getAttributeValue(root + "/visibilita/@fino_al", "99999999").compareTo(XmlReplacer.giorno()) < 0)
			level = null;
		// Only the first failing check sets the refusal reason, so this order decides which
		// message the user gets.
		if (!sameAoo(doc, codSede))
			userCanSeeReport = "Documento di altra AOO";
		else if (doc.getAttributeValue(root + "/@bozza", "").equals("si"))
			userCanSeeReport = "Bozza non disponibile";
		else if (doc.getAttributeValue(root + "/@personale", "").equals("si"))
			userCanSeeReport = "Documento personale";
		else if (!special(doc, fascicoliSpeciali, pr, allRightsEnc, p))
			userCanSeeReport = "Fascicolo speciale non disponibile";
		else if (level != null && !pr.getBooleanValue(allRightsEnc, level))
			userCanSeeReport = "Documento " + tipo;
		else if (inOffices(doc, "", showdocUOR, groups) || repVisible(doc))
			return true;
		return false;
	}

	public boolean userCanEditDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		return userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, "RPA", groups, fascicoliSpeciali, mansioni, multiSocieta);
	}

	/**
	 * Editable, unless annulled, of another AOO or of a special folder without right, by the
	 * holder of the right diritto (RPA, RPAM), by a CC with intervento, by the offices of
	 * doceditUOR or of groups holding that right, and a bozza also by its creator.
	 */
	public boolean userCanEditDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String diritto, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		String root = "/" + doc.getIUName();
		if (doc.getAttributeValue(root + "/@annullato", "").equals("si") || !sameAoo(doc, codSede) || !special(doc, fascicoliSpeciali, pr, allRightsEnc, appCode + "-" + dbCode + "-"))
			return false;
		String d = "[@diritto='" + diritto + "']";
		// A rif with intervento='si' allows editing whatever its diritto.
		return isNamed(doc, d, codUff, codPersona, mansioni) || isNamed(doc, "[@intervento='si']", codUff, codPersona, mansioni)
				|| inOffices(doc, d, doceditUOR, groups)
				|| (doc.getAttributeValue(root + "/@bozza", "").equals("si") && doc.getAttributeValue(root + "/storia/creazione/@cod_oper", "").equals(codPersona));
	}

	public boolean userCanEditMinuta(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String mansioni, String multiSocieta) {
		return userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, "RPAM", "", null, mansioni, multiSocieta);
	}

	/** A bozza by whoever may edit it, any other document with the right to remove documents. */
	public boolean userCanRemoveThisDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		return userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, groups, fascicoliSpeciali, mansioni, multiSocieta)
				&& (doc.getAttributeValue("/" + doc.getIUName() + "/@bozza", "").equals("si") || userCanRemoveDocs(pr, allRightsEnc, appCode, dbCode));
	}

	/** Whoever may edit the folder and remove documents; physDoc is not needed for the check. */
	public boolean userCanRemoveThisFascicolo(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, int physDoc, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		// Here "" is groups; the diritto stays RPA.
		return userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, "", fascicoliSpeciali, mansioni, multiSocieta)
				&& userCanRemoveDocs(pr, allRightsEnc, appCode, dbCode);
	}

	public boolean userCanAnnulThisDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) {
		return pr.getBooleanValue(allRightsEnc, appCode + "-" + dbCode + "-RIS36")
				&& userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, groups, fascicoliSpeciali, mansioni, multiSocieta);
	}

	/** Validation belongs to whoever may edit the document. */
	public boolean userCanValidateThisDoc(XMLDocumento doc, String codSede, String codUff, String codPersona, String doceditUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String groups) {
		// Null fascicoliSpeciali skips the special-folder test, and empty mansioni adds no role.
		return userCanEditDoc(doc, codSede, codUff, codPersona, doceditUOR, pr, allRightsEnc, appCode, dbCode, groups, null, "", "");
	}

	/**
	 * @param codiceRep a repertorio code, or empty for a plain document
	 * @param dbTable the table without '@': arrivo, partenza, interno, varie, raccoglitore, ...;
	 *          other tables need no insert right
	 */
	public boolean userCanInsertDoc(PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String codiceRep, String dbTable) {
		String t = Repertori.codifyTable(dbTable);
		if (codiceRep != null && codiceRep.length() > 0)
			return repertori != null && repertori.canInsRep(codiceRep + "-" + t);
		if (dbTable.equals("raccoglitore"))
			return userCanHandleRaccoglitori(pr, allRightsEnc, appCode, dbCode);
		// The index in "APIV" gives the right number: index 1 gives "-0002". The empty-table test
		// comes first because indexOf("") is 0.
		int i = "APIV".indexOf(t);
		return t.length() == 0 || pr.getBooleanValue(allRightsEnc, appCode + "-" + dbCode + "-000" + (i + 1));
	}

	public boolean userCanRemoveDocs(PersonalRights pr, String allRightsEnc, String appCode, String dbCode) {
		return pr.getBooleanValue(allRightsEnc, appCode + "-" + dbCode + "-RIS30");
	}

	public boolean userCanHandleRaccoglitori(PersonalRights pr, String allRightsEnc, String appCode, String dbCode) {
		return pr.getBooleanValue(allRightsEnc, appCode + "-" + dbCode + "-RIS35");
	}

	public String getShowdocUOR(PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String codPersona, String codUff) {
		return getShowdocUOR(pr, allRightsEnc, appCode, dbCode, codPersona, codUff, false);
	}

	/**
	 * Offices whose documents the user may see: "-1" for all, else the own office (if granted)
	 * and, when complete, the offices the user is responsible for; comma-separated, "" for none.
	 */
	public String getShowdocUOR(PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String codPersona, String codUff, boolean complete) {
		return uorList(pr, allRightsEnc, appCode + "-" + dbCode + "-RIS01", appCode + "-" + dbCode + "-RIS02", codUff, complete);
	}

	public String getDoceditUOR(PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String codPersona, String codUff) {
		return getDoceditUOR(pr, allRightsEnc, appCode, dbCode, codPersona, codUff, false);
	}

	/** As getShowdocUOR, for the documents the user may edit. */
	public String getDoceditUOR(PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String codPersona, String codUff, boolean complete) {
		return uorList(pr, allRightsEnc, appCode + "-" + dbCode + "-RIS05", appCode + "-" + dbCode + "-RIS06", codUff, complete);
	}

	/**
	 * The query restricted as userCanSeeDoc judges (AOO and special folders apart): documents
	 * naming the user or created by the user, or else (not bozza, not personal, of an allowed level) with a rif of the offices
	 * of showdocUOR or groups, of a repertorio-table of listaRepVisCompleta ("rep-tab|..."), or
	 * matching extension.
	 */
	public String restringiRicerca(String query, String codSede, String codPersona, String codUff, String showdocUOR, PersonalRights pr, String allRightsEnc, String appCode, String dbCode, String listaRepVisCompleta, String groups, String extension, String mansioni, String multiSocieta) {
		// Two branches: documents naming or created by the user pass without the bozza, personale
		// and level filters. All others must pass them.
		String rif = "[xml,/*/rif_interni/rif/";
		String named = rif + "@cod_persona]=" + anyOf(codPersona, "tutti_" + codUff) + " OR [xml,/*/storia/creazione/@cod_oper]=\"" + codPersona + "\"";
		List<String> roles = roles(mansioni);
		if (roles.size() > 0)
			named += " OR " + rif + "@cod_uff]=" + anyOf(roles.toArray(new String[0]));
		String other = "";
		// With "-1", other stays empty before the filters are appended, so every document passing
		// them matches.
		if (!"-1".equals(showdocUOR)) {
			List<String> uff = offices(showdocUOR, groups);
			if (uff.size() > 0)
				other = rif + "@cod_uff]=" + anyOf(uff.toArray(new String[0]));
			for (String rep : Text.split(listaRepVisCompleta == null ? "" : listaRepVisCompleta, "|")) {
				// An entry without '-' is skipped. "X-Y" becomes repertorio X with @tipo
				// decodifyTable("Y").
				if (rep.indexOf('-') != -1)
					other += (other.length() > 0 ? " OR " : "") + "([xml,/*/repertorio/@cod]=\"" + rep.substring(0, rep.indexOf('-')) + "\" AND [xml,/*/@tipo]=\"" + Repertori.decodifyTable(rep.substring(rep.indexOf('-') + 1)) + "\")";
			}
			if (extension != null && extension.length() > 0)
				other += (other.length() > 0 ? " OR " : "") + "(" + extension + ")";
			// With no office, repertorio or extension, only the named branch remains.
			if (other.length() == 0)
				return "(" + query + ") AND (" + named + ")";
			other = " AND (" + other + ")";
		}
		other += " AND NOT([xml,/*/@bozza]=si) AND NOT([xml,/*/@personale]=si)";
		String p = appCode + "-" + dbCode + "-";
		String[] tipi = { "riservato", "altamente confidenziale", "segreto" };
		for (int i = 0; i < tipi.length; i++) {
			// Each level the user lacks the right for is excluded.
			if (!pr.getBooleanValue(allRightsEnc, levelRight(tipi[i], appCode, p)))
				other += " AND NOT([xml,/*/visibilita/@tipo]=\"" + tipi[i] + "\")";
		}
		return "((" + query + ") AND (" + named + ")) OR ((" + query + ")" + other + ")";
	}

	/**
	 * Query finding the documents whose RPA is the user or an office of doceditUOR; "" when
	 * doceditUOR is "-1" (no restriction).
	 */
	public String restringiRicercaEdit(String codPersona, String codUff, String doceditUOR, String codSede, PersonalRights pr, String allRightsEnc, String appCode, String dbCode) {
		// "" means no restriction. Callers must not AND it in as is.
		if ("-1".equals(doceditUOR))
			return "";
		String rpa = "(([xml,/*/rif_interni/rif/@diritto]=RPA) ADJ ([xml,/*/rif_interni/rif/";
		String query = rpa + "@cod_persona]=\"" + codPersona + "\"))";
		List<String> uff = offices(doceditUOR, "");
		// No office means the person clause alone.
		if (uff.size() > 0)
			query += " OR " + rpa + "@cod_uff]=" + anyOf(uff.toArray(new String[0])) + "))";
		return query;
	}

	public void setDocType(int docType) {
		this.docType = docType;
	}

	/**
	 * Writes into the record the rights of the template: the posted value of "diritti.&lt;cod&gt;",
	 * TRUE for "on"/"true", FALSE when not posted (an unchecked box); then, until nothing
	 * changes, each right set to TRUE applies its &lt;oncheck action="check|uncheck" what="cod"/&gt;
	 * and each other right its &lt;onuncheck&gt;. Rights outside the template are left as they are.
	 * @param rightsTemplate the rights XML the form was built on; if null, the rights files
	 *          (group rights for docType 0), with the Delibere rights of the organi of codSede
	 *          read from aclDb
	 */
	public void execActions(String aclDb, Connessione connessione, String codSede, String rightsTemplate) throws Exception {
		XMLDocumento template;
		if (rightsTemplate != null)
			template = new XMLDocumento(rightsTemplate);
		else if (docType == 0)
			template = Struttura.getAllGroupRights(realUserRightsPath, encoding);
		else {
			template = Struttura.getAllRights(realUserRightsPath, encoding);
			// addTORights reads from aclDb. restoreConnect sits in finally so the connection goes
			// back even when the read throws.
			connessione.connect(aclDb);
			try {
				template.addDocument(Struttura.addTORights(connessione, codSede));
			} finally {
				connessione.restoreConnect();
			}
		}
		Element diritti = content.getRootElement().element("diritti");
		if (diritti == null)
			diritti = content.getRootElement().addElement("diritti");
		// With duplicate cod elements in the record, only the last one is kept in the map and
		// updated.
		Map<String, Element> record = new HashMap<String, Element>();
		for (Object o : diritti.elements("diritto"))
			record.put(((Element) o).attributeValue("cod"), (Element) o);
		List rights = template.selectNodes("//right[@cod]");
		for (Object o : rights) {
			String cod = ((Element) o).attributeValue("cod");
			int i = vkey.indexOf("diritti." + cod);
			// An unposted key is an unchecked box. Any posted value other than on/true is stored
			// as posted.
			String v = (i == -1) ? "FALSE" : (String) vval.get(i);
			setRight(diritti, record, cod, v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") ? "TRUE" : v);
		}
		boolean changed = true;
		// At most rights.size()+1 passes, so oncheck/onuncheck rules that keep flipping each other
		// still end. The loop also stops early after a pass with no change.
		for (int n = 0; changed && n <= rights.size(); n++) {
			changed = false;
			for (Object o : rights) {
				Element r = (Element) o;
				// Never null: the first loop put every template cod into record.
				Element own = record.get(r.attributeValue("cod"));
				// The branch is picked on the value at this moment, so a change made earlier in
				// the same pass is seen here.
				for (Object a : r.elements(own.attributeValue("val").equals("TRUE") ? "oncheck" : "onuncheck")) {
					// Any action other than "check", or none, sets the target to FALSE. A target
					// outside the template is added to the record by setRight.
					String v = ((Element) a).attributeValue("action", "").equals("check") ? "TRUE" : "FALSE";
					changed |= setRight(diritti, record, ((Element) a).attributeValue("what"), v);
				}
			}
		}
	}

	/** The record as edited by execActions. */
	public String getContent() {
		return content.getStringDocument();
	}

	/** Sets right cod of the record to v; true if it changed. */
	private static boolean setRight(Element diritti, Map<String, Element> record, String cod, String v) {
		Element el = record.get(cod);
		if (el == null) {
			el = diritti.addElement("diritto").addAttribute("cod", cod);
			record.put(cod, el);
		} else if (v.equals(el.attributeValue("val")))
			return false;
		// A newly added element always counts as a change.
		el.addAttribute("val", v);
		return true;
	}

	/** Whether a rif with predicate d names the user (person, "tutti_" of the office, role). */
	private static boolean isNamed(XMLDocumento doc, String d, String codUff, String codPersona, String mansioni) {
		String rif = "/" + doc.getIUName() + "/rif_interni/rif" + d;
		List<String> roles = roles(mansioni);
		// The codes are put between double quotes in the XPath.
		return doc.selectSingleNode(rif + "[@cod_persona=\"" + codPersona + "\" or @cod_persona=\"tutti_" + codUff + "\"]") != null
				|| (roles.size() > 0 && doc.selectSingleNode(rif + "[" + anyAttr("cod_uff", roles) + "]") != null);
	}

	/** Whether a rif with predicate d has an office of uorList ("-1": any) or of groups. */
	private static boolean inOffices(XMLDocumento doc, String d, String uorList, String groups) {
		if ("-1".equals(uorList))
			return true;
		List<String> uff = offices(uorList, groups);
		// An empty office list means no match, not any office.
		return uff.size() > 0 && doc.selectSingleNode("/" + doc.getIUName() + "/rif_interni/rif" + d + "[" + anyAttr("cod_uff", uff) + "]") != null;
	}

	private static boolean sameAoo(XMLDocumento doc, String codSede) {
		String aoo = doc.getAttributeValue("/" + doc.getIUName() + "/@cod_amm_aoo", "");
		// A document without cod_amm_aoo, or a null codSede, counts as the same AOO.
		return aoo.length() == 0 || codSede == null || aoo.equals(codSede);
	}

	/** False for a record classified in a special folder (fascicoliSpeciali "x,classif,...") without its FS right. */
	private static boolean special(XMLDocumento doc, Vector fascicoliSpeciali, PersonalRights pr, String allRightsEnc, String p) {
		String classif = doc.getAttributeValue("/" + doc.getIUName() + "/classif/@cod", "");
		// Only classif codes containing "/00" can be special. The part before the first "/00" is
		// compared with field 1 of each "x,classif,..." entry: "7/00/12" gives "7" and the right
		// p+"FS701".
		if (fascicoliSpeciali == null || classif.indexOf("/00") == -1)
			return true;
		classif = classif.substring(0, classif.indexOf("/00"));
		for (Object fs : fascicoliSpeciali) {
			Vector v = Text.split((String) fs, ",");
			// The first matching entry decides. Entries with fewer than two fields are ignored.
			if (v.size() > 1 && classif.equals(v.get(1)))
				return pr.getBooleanValue(allRightsEnc, p + "FS" + classif + "01");
		}
		return true;
	}

	private boolean repVisible(XMLDocumento doc) {
		String rep = doc.getAttributeValue("/" + doc.getIUName() + "/repertorio/@cod", "");
		if (repertori == null || rep.length() == 0)
			return false;
		rep += "-" + Repertori.codifyTable(doc.getAttributeValue("/" + doc.getIUName() + "/@tipo", ""));
		// Either the view or the compile right on the repertorio-table is enough.
		return repertori.canVisRep(rep) || repertori.canCompRep(rep);
	}

	/** The right to see documents of level tipo, null for a public one. */
	private static String levelRight(String tipo, String appCode, String p) {
		int i = tipo.equals("riservato") ? 0 : tipo.equals("altamente confidenziale") ? 1 : tipo.equals("segreto") ? 2 : -1;
		if (i == -1)
			return null;
		// The ACL application uses fixed codes without the app-db prefix.
		return appCode.equals("ACL") ? new String[] { "ACL-22", "ACL-23", "ACL-27" }[i] : p + new String[] { "RIS19", "RIS20", "RIS40" }[i];
	}

	private static String uorList(PersonalRights pr, String allRightsEnc, String all, String own, String codUff, boolean complete) {
		// The all-offices right wins, and the own-office and responsibility lists are then not
		// built.
		if (pr.getBooleanValue(allRightsEnc, all))
			return "-1";
		String list = pr.getBooleanValue(allRightsEnc, own) ? codUff : "";
		if (complete) {
			for (String uff : Text.split(pr.getRespUORCodes(), ",")) {
				// Commas around both sides make the test match whole codes. List "U1" with
				// responsibilities "U1,U2" gives "U1,U2".
				if (uff.length() > 0 && !("," + list + ",").contains("," + uff + ","))
					list += (list.length() > 0 ? "," : "") + uff;
			}
		}
		return list;
	}

	/** The office codes of the two comma-separated lists. */
	private static List<String> offices(String uorList, String groups) {
		List<String> l = new ArrayList<String>();
		// A null list counts as empty. Blank entries and spaces around codes are dropped, and
		// duplicates are kept.
		for (String s : Text.split((uorList == null ? "" : uorList) + "," + (groups == null ? "" : groups), ",")) {
			if (s.trim().length() > 0)
				l.add(s.trim());
		}
		return l;
	}

	private static List<String> roles(String mansioni) {
		List<String> l = new ArrayList<String>();
		// Role codes are found anywhere in mansioni. "RL0001;RL0002" gives two, and "RL12345"
		// gives "RL1234".
		Matcher m = rolePattern.matcher(mansioni == null ? "" : mansioni);
		while (m.find())
			l.add(m.group());
		return l;
	}

	/** XPath test: attribute attr equal to one of values. */
	private static String anyAttr(String attr, List<String> values) {
		String s = "";
		for (String v : values)
			s += (s.length() > 0 ? " or " : "") + "@" + attr + "=\"" + v + "\"";
		return s;
	}

	/** Query value matching any of values. */
	private static String anyOf(String... values) {
		String s = "";
		for (String v : values)
			s += (s.length() > 0 ? "," : "") + v;
		// One value is quoted, several go in braces unquoted: ("a") gives "\"a\"", ("a","b") gives
		// "{a,b}". Callers pass at least one value.
		return values.length == 1 ? "\"" + s + "\"" : "{" + s + "}";
	}
}
