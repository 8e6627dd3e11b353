/*
 * Rights is checked against one fixed user: the helpers build an AOO AMMAOO document with a single
 * internal reference and call userCanSeeDoc with the same user arguments, so each case varies only
 * the document and the office list. After a refusal, getUserCanSeeReport is read to check the
 * reason, and it stays empty when no special rule applied. The query restrictions are compared as
 * whole strings, so any change to clause order or brackets shows up here. The last test feeds
 * posted form values through the actions of a rights template and checks every resulting flag.
 */
package it.quarozo.apps.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.quarozo.apps.generic.XMLDocumento;

import java.util.Vector;

import org.junit.Test;

/**
 * Visibility, edit rights, query restriction and the rights editor, for user P1 of office U1 in
 * AOO AMMAOO with role RL0001 and group G1.
 */
public class RightsTest {

	/**
	 * Key prefix matching the "PROT" and "D1" codes passed to every Rights call below.
	 */
	private static final String P = "PROT-D1-";
	private final PersonalRights pr = new PersonalRights(null, null, null, "acl");
	/**
	 * Flags RIS02, RIS19 and RIS06 set to TRUE, RIS20 to FALSE and ACL-20 to G1, encrypted with
	 * SessionManager.encrypt, the form the lookups of PersonalRights read.
	 */
	private final String enc = SessionManager.encrypt(P + "RIS02=TRUE|" + P + "RIS19=TRUE|" + P + "RIS20=FALSE|" + P + "RIS06=TRUE|ACL-20=G1|");

	/**
	 * attrs is pasted right after the tipo attribute, so it must start with a blank, as in "
	 * bozza=\"si\"".
	 */
	private static XMLDocumento doc(String attrs, String content) throws Exception {
		return new XMLDocumento("<doc cod_amm_aoo=\"AMMAOO\" tipo=\"arrivo\"" + attrs + ">" + content + "</doc>");
	}

	private static String rif(String diritto, String persona, String uff) {
		return "<rif_interni><rif diritto=\"" + diritto + "\" cod_persona=\"" + persona + "\" cod_uff=\"" + uff + "\"/></rif_interni>";
	}

	/**
	 * Fixed user P1 of office U1 with group G1 and the role string "Capo$#$RL0001"; uor is the
	 * office list argument, given below as "", "U1" or "-1".
	 */
	private boolean sees(Rights r, XMLDocumento d, String uor) {
		return r.userCanSeeDoc(d, "AMMAOO", "U1", "P1", uor, pr, enc, "PROT", "D1", "G1", null, "Capo$#$RL0001", "");
	}

	@Test
	public void userCanSeeDoc() throws Exception {
		Rights r = new Rights();
		String secret = "<visibilita tipo=\"altamente confidenziale\"/>";
		// Being named in a CC reference is enough, even for another office and a highly
		// confidential document.
		assertTrue(sees(r, doc("", rif("CC", "P1", "U9") + secret), ""));
		// The pseudo person tutti_U1 covers the user's own office.
		assertTrue(sees(r, doc("", rif("RPA", "tutti_U1", "U1")), ""));
		// A reference whose office is the role code RL0001 grants sight, as the group code G1 does
		// below.
		assertTrue(sees(r, doc("", rif("RPA", "P7", "RL0001")), ""));
		assertTrue(sees(r, doc("", rif("RPA", "P7", "U1")), "U1"));
		assertTrue(sees(r, doc("", rif("CC", "P7", "G1")), ""));
		// With "-1" a reserved document of the unrelated office U2 is still visible, while the
		// list "U1" alone does not reach U2.
		assertTrue(sees(r, doc("", rif("RPA", "P7", "U2") + "<visibilita tipo=\"riservato\"/>"), "-1"));
		assertFalse(sees(r, doc("", rif("RPA", "P7", "U2")), "U1"));
		// A plain refusal leaves the report empty.
		assertEquals("", r.getUserCanSeeReport());
		// High confidentiality overrides the office list and is reported by name.
		assertFalse(sees(r, doc("", rif("RPA", "P7", "U1") + secret), "U1"));
		assertEquals("Documento altamente confidenziale", r.getUserCanSeeReport());
		// A fino_al limit that has already passed lifts the confidentiality.
		assertTrue(sees(r, doc("", rif("RPA", "P7", "U1") + "<visibilita tipo=\"altamente confidenziale\" fino_al=\"20000101\"/>"), "U1"));
		// A draft stays hidden even with "-1"; only its creator, found in storia/creazione, sees
		// it.
		assertFalse(sees(r, doc(" bozza=\"si\"", rif("RPA", "P7", "U1")), "-1"));
		assertEquals("Bozza non disponibile", r.getUserCanSeeReport());
		assertTrue(sees(r, doc(" bozza=\"si\"", "<storia><creazione cod_oper=\"P1\"/></storia>"), ""));
		// Another AOO is refused whatever the other arguments.
		assertFalse(r.userCanSeeDoc(doc("", rif("RPA", "P7", "U1")), "OTHER", "U1", "P1", "-1", pr, enc, "PROT", "D1", "", null, "", ""));
		assertEquals("Documento di altra AOO", r.getUserCanSeeReport());
	}

	@Test
	public void userCanEditDoc() throws Exception {
		Rights r = new Rights();
		// The RPA person may edit even when the reference office is not in the list.
		assertTrue(r.userCanEditDoc(doc("", rif("RPA", "P1", "U9")), "AMMAOO", "U1", "P1", "", pr, enc, "PROT", "D1", "", null, "", ""));
		// An RPA reference by office counts when that office is in the list.
		assertTrue(r.userCanEditDoc(doc("", rif("RPA", "P7", "U1")), "AMMAOO", "U1", "P1", "U1", pr, enc, "PROT", "D1", "", null, "", ""));
		// A CC reference gives sight but no edit right.
		assertFalse(r.userCanEditDoc(doc("", rif("CC", "P1", "U1")), "AMMAOO", "U1", "P1", "U1", pr, enc, "PROT", "D1", "", null, "", ""));
		// A cancelled document refuses edit even to its RPA person with "-1".
		assertFalse(r.userCanEditDoc(doc(" annullato=\"si\"", rif("RPA", "P1", "U1")), "AMMAOO", "U1", "P1", "-1", pr, enc, "PROT", "D1", "", null, "", ""));
		// userCanEditMinuta looks at RPAM references, and an RPA one is not enough.
		assertTrue(r.userCanEditMinuta(doc("", rif("RPAM", "P7", "U1")), "AMMAOO", "U1", "P1", "U1", pr, enc, "PROT", "D1", "", ""));
		assertFalse(r.userCanEditMinuta(doc("", rif("RPA", "P7", "U1")), "AMMAOO", "U1", "P1", "U1", pr, enc, "PROT", "D1", "", ""));
		Vector<String> special = new Vector<String>();
		// An entry naming classification 03/01 blocks the document classified 03/01/00, even for
		// its RPA person.
		special.add("Personale,03/01,x");
		assertFalse(r.userCanEditDoc(doc("", "<classif cod=\"03/01/00\"/>" + rif("RPA", "P1", "U1")), "AMMAOO", "U1", "P1", "U1", pr, enc, "PROT", "D1", "", special, "", ""));
	}

	@Test
	public void officeListsOfTheOwnOfficeRight() {
		Rights r = new Rights();
		// With enc the show list is the own office U1.
		assertEquals("U1", r.getShowdocUOR(pr, enc, "PROT", "D1", "P1", "U1"));
		// With RIS06 set to FALSE the edit list is empty.
		assertEquals("", r.getDoceditUOR(pr, SessionManager.encrypt(P + "RIS06=FALSE|"), "PROT", "D1", "P1", "U1"));
	}

	@Test
	public void restringiRicerca() {
		Rights r = new Rights();
		// Person clause: the user is named in a reference, directly or as tutti_U1, or is the
		// creator.
		String named = "[xml,/*/rif_interni/rif/@cod_persona]={P1,tutti_U1} OR [xml,/*/storia/creazione/@cod_oper]=\"P1\"";
		// With office list U1 and group G1 the query becomes two branches, each wrapping the
		// original: the person clause, or the office clause (offices U1 and G1, or repertorio R1
		// of tipo arrivo from the entry "R1-A|") that also excludes drafts, personal, highly
		// confidential and secret documents.
		assertEquals("(([doc_oggetto]=x) AND (" + named + ")) OR (([doc_oggetto]=x) AND ([xml,/*/rif_interni/rif/@cod_uff]={U1,G1} OR ([xml,/*/repertorio/@cod]=\"R1\" AND [xml,/*/@tipo]=\"arrivo\"))"
				+ " AND NOT([xml,/*/@bozza]=si) AND NOT([xml,/*/@personale]=si) AND NOT([xml,/*/visibilita/@tipo]=\"altamente confidenziale\") AND NOT([xml,/*/visibilita/@tipo]=\"segreto\"))",
				r.restringiRicerca("[doc_oggetto]=x", "AMMAOO", "P1", "U1", "U1", pr, enc, "PROT", "D1", "R1-A|", "G1", "", "", ""));
		// With an empty office list only the person branch is left.
		assertEquals("([doc_oggetto]=x) AND (" + named + ")", r.restringiRicerca("[doc_oggetto]=x", "AMMAOO", "P1", "U1", "", pr, enc, "PROT", "D1", "", "", "", "", ""));
		// With "-1" the edit restriction is an empty string.
		assertEquals("", r.restringiRicercaEdit("P1", "U1", "-1", "AMMAOO", pr, enc, "PROT", "D1"));
		// Otherwise RPA must be adjacent to the user's code or to an office of the list.
		assertEquals("(([xml,/*/rif_interni/rif/@diritto]=RPA) ADJ ([xml,/*/rif_interni/rif/@cod_persona]=\"P1\")) OR (([xml,/*/rif_interni/rif/@diritto]=RPA) ADJ ([xml,/*/rif_interni/rif/@cod_uff]=\"U1\"))",
				r.restringiRicercaEdit("P1", "U1", "U1", "AMMAOO", pr, enc, "PROT", "D1"));
	}

	@Test
	public void execActionsAppliesPostedRightsAndTheirActions() throws Exception {
		Vector<String> vkey = new Vector<String>(), vval = new Vector<String>();
		// Posted keys carry the diritti. prefix: A is checked with "on", T is a text right with a
		// value.
		vkey.add("diritti.A");
		vval.add("on");
		vkey.add("diritti.T");
		vval.add("G1,G2");
		// The person already holds X and C as TRUE; C is not posted, so it is read as unchecked.
		Rights r = new Rights("<persona_interna matricola=\"P1\"><diritti><diritto cod=\"X\" val=\"TRUE\"/><diritto cod=\"C\" val=\"TRUE\"/></diritti></persona_interna>", vkey, vval, null, "UTF-8");
		// Checking A checks B; unchecking B would uncheck A, and unchecking C unchecks D.
		String template = "<listof_rights><group><right cod=\"A\"><oncheck action=\"check\" what=\"B\"/></right>"
				+ "<right cod=\"B\"><onuncheck action=\"uncheck\" what=\"A\"/></right><right cod=\"C\"><onuncheck action=\"uncheck\" what=\"D\"/></right>"
				+ "<right cod=\"D\"/><right cod=\"T\"/></group></listof_rights>";
		r.execActions("acl", null, "AMMAOO", template);
		XMLDocumento d = new XMLDocumento(r.getContent());
		// X, absent from the template, keeps TRUE; B turns TRUE through A's action, D FALSE
		// through C's, and T takes the posted text; each is looked up by cod, so their order in
		// the result is not checked.
		String[][] expected = { { "X", "TRUE" }, { "C", "FALSE" }, { "A", "TRUE" }, { "B", "TRUE" }, { "D", "FALSE" }, { "T", "G1,G2" } };
		for (String[] e : expected)
			assertEquals(e[0], e[1], d.getAttributeValue("/persona_interna/diritti/diritto[@cod='" + e[0] + "']/@val"));
	}
}
