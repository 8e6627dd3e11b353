/*
 * Tests the reference and annotation verbs over HTTP as the seed user, then reads the saved XML
 * back with doc and the notices with mail. Every request here goes through get, so replies come
 * back as raw XML rather than rendered pages. newDoc builds each test document with the seed user
 * already as RPA, so each assignment starts from a known owner. The mass transfers run as
 * background jobs: their first reply is handed to poll, which repeats the request until the body
 * contains <stopDate>, and only that final body carries the counts that are checked.
 */
package it.quarozo.webapp;

import static it.quarozo.webapp.DoceditJobTest.mail;
import static it.quarozo.webapp.Xway.doc;
import static it.quarozo.webapp.Xway.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The internal references of a document (rifint_response, with the mass transfers run in
 * the background through Loadingbar) and its annotations (postit_response), with their notices.
 */
public class RifintJobTest extends JobTest {

	/** raw XML */
	@Override
	protected String get(String query) throws Exception {
		// The prefix goes first so that the query's own parameters follow it unchanged.
		return super.get("transformJava=ajax&" + query);
	}
	/**
	 * The rif_interni element is left open here: newDoc appends the extra rifs after it and then
	 * closes it.
	 */
	static final String RPA_ROSSI = "<rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" cod_uff=\"SI000001\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\"/>";

	@Before
	public void purgeMail() throws Exception {
		// Runs before each test, so the mail counts asserted below see only the notices sent
		// during that test.
		server.mail.purgeEmailFromAllMailboxes();
	}

	/** a new document created by the seed user (RPA) with more references */
	static int newDoc(String oggetto, String rifs) throws Exception {
		// Returns the physical number of the saved document, which the tests then pass as physDoc
		// and to doc.
		return save("<doc tipo=\"interno\" cod_amm_aoo=\"QRZCAOO\" nrecord=\".\"><oggetto>" + oggetto + "</oggetto>" + RPA_ROSSI + rifs + "</rif_interni>"
				+ "<storia><creazione cod_oper=\"PI000001\" oper=\"Rossi Mario\" cod_uff_oper=\"SI000001\" uff_oper=\"Ufficio Protocollo\" data=\"20260105\" ora=\"10:00:00\"/></storia></doc>");
	}

	/** rifInt: the tuples of a reference, e.g. rif("CC[0]", "Bianchi Anna", "Ufficio Protocollo") */
	static String rif(String right, String persona, String uff) throws Exception {
		// Joins a name pair and an office pair with '|' and URL-encodes the result. For example,
		// rif("RPA", "Verdi Luca", "Servizio Ragioneria") encodes
		// *rif_interni.assegnazioneRPA.@nome_persona=Verdi
		// Luca|*rif_interni.assegnazioneRPA.@nome_uff=Servizio Ragioneria.
		return encode("*rif_interni.assegnazione" + right + ".@nome_persona=" + persona + "|*rif_interni.assegnazione" + right + ".@nome_uff=" + uff);
	}

	@Test
	public void assignReferences() throws Exception {
		int n = newDoc("Riferimenti", "");
		// The right being assigned is the suffix after assignRif_, and it matches the right inside
		// rifInt.
		String body = get("verbo=rifint_response&xverb=assignRif_@CC&sendMail=true&physDoc=" + n + "&rifInt=" + rif("CC[0]", "Bianchi Anna", "Ufficio Protocollo"));
		assertContains("rifInt=\"close\"", body);
		// The request carries only names, yet the saved rif holds the codes PI000002 and SI000001,
		// so the server resolves the codes from the names.
		assertContains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"CC\"", doc(n));
		assertTrue(mail("anna.bianchi@", 1).get(0).contains("CC"));

		get("verbo=rifint_response&xverb=assignRif_@CDS&sendMail=true&physDoc=" + n + "&rifInt=" + rif("CDS[0]", "Verdi Luca", "Servizio Ragioneria"));
		assertContains("cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"CDS\"", doc(n));
		assertEquals(1, mail("luca.verdi@", 1).size());

		body = get("verbo=rifint_response&xverb=openRif&rifInt=CDS&physDoc=" + n);
		assertContains("xverb=\"@CDS\"", body);
		assertContains("<oggetto>Riferimenti</oggetto>", body);

		get("verbo=rifint_response&xverb=assignRif_@RPA&sendMail=true&physDoc=" + n + "&rifInt=" + rif("RPA", "Verdi Luca", "Servizio Ragioneria"));
		String saved = doc(n);
		assertContains("cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"RPA\"", saved);
		// Assigning a new RPA replaces the seed user's RPA rif instead of adding a second one.
		assertFalse(saved, saved.contains("cod_persona=\"PI000001\" cod_uff=\"SI000001\" diritto=\"RPA\""));
		// Two notices by now: one for the CDS assignment and one for the RPA assignment.
		assertEquals(2, mail("luca.verdi@", 2).size());

		// the RPA of a document kept in a folder follows the folder's
		get("verbo=rifint_response&xverb=assignRif_@RPA&physDoc=1&rifInt=" + rif("RPA", "Verdi Luca", "Servizio Ragioneria"));
		assertContains("cod_persona=\"PI000001\" cod_uff=\"SI000001\" diritto=\"RPA\"", doc(1));
	}

	@Test
	public void workOnTheReferences() throws Exception {
		int n = newDoc("In lavorazione", "<rif diritto=\"CC\" cod_persona=\"PI000002\" cod_uff=\"SI000001\" nome_persona=\"Bianchi Anna\" nome_uff=\"Ufficio Protocollo\"/>");
		// Unlike rif, these verbs take rifInt as person code, office code and right, in that
		// order.
		String cc = encode("PI000002|SI000001|CC");
		assertContains("verbo=\"showdoc\"", get("verbo=rifint_response&xverb=assegnaIntervento&physDoc=" + n + "&rifInt=" + cc));
		assertContains("diritto=\"CC\" intervento=\"si\"", doc(n));
		get("verbo=rifint_response&xverb=rimuoviIntervento&physDoc=" + n + "&rifInt=" + cc);
		assertFalse(doc(n).contains("intervento=\"si\""));
		get("verbo=rifint_response&xverb=removeRif&physDoc=" + n + "&rifInt=" + cc);
		String saved = doc(n);
		assertFalse(saved, saved.contains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"CC\""));
		// Removing the CC rif still leaves a rimozione_cc entry in the saved document.
		assertContains("<rimozione_cc", saved);

		// the seed user in CC of a document of another office sets it aside
		int other = save("<doc tipo=\"interno\"><oggetto>Da scartare</oggetto><rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000003\" cod_uff=\"SI000002\" nome_persona=\"Verdi Luca\" nome_uff=\"Servizio Ragioneria\"/>"
				+ "<rif diritto=\"CC\" cod_persona=\"PI000001\" cod_uff=\"SI000001\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\"/></rif_interni></doc>");
		get("verbo=rifint_response&xverb=scartaDoc&physDoc=" + other + "&rifInt=" + encode("PI000001|SI000001|CC"));
		assertContains("diritto=\"CC\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\" scartato=\"true\"", doc(other));

		// the RPA sends the document back
		get("verbo=rifint_response&xverb=rigetta&physDoc=" + n);
		saved = doc(n);
		// rigetta takes no rifInt: the seed user's own rif changes its right to reso, and a reso
		// entry records who did it.
		assertContains("cod_persona=\"PI000001\" cod_uff=\"SI000001\" diritto=\"reso\"", saved);
		assertContains("<reso cod_operatore=\"PI000001\"", saved);

		// no roles: nothing to set aside, the document is shown again
		assertContains("verbo=\"showdoc\"", get("verbo=rifint_response&xverb=scartaRuoli&physDoc=" + n));
	}

	@Test
	public void massTransfers() throws Exception {
		int a = newDoc("Pratica trasferita", ""), b = newDoc("Pratica trasferita bis", "");
		String selid = attr(get("verbo=queryplain&query=" + encode("[doc_oggetto]=trasferita")), "selid");
		// The whole selection is sent through selRac, so both documents matched by the query move
		// to Verdi Luca.
		String body = poll(get("verbo=rifint_response&xverb=trasferisciSelRPA&sendMail=true&selRac=" + selid + "&klRac=" + encode("}{1}{}{2}{")
				+ "&rifInt=" + rif("RPA", "Verdi Luca", "Servizio Ragioneria")), "&transformJava=ajax", "<stopDate>").body;
		// Both documents matched the query, so the job reports 2 transferred and none failed.
		assertContains("transferred=\"2\" failed=\"0\"", body);
		assertContains("cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"RPA\"", doc(a));
		assertContains("cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"RPA\"", doc(b));
		assertTrue(mail("luca.verdi@", 1).contains("[RPA - Trasferimento documenti]"));

		body = poll(get("verbo=rifint_response&xverb=assegnaCCSel&sendMail=true&selRac=" + selid + "&klRac=" + encode("}{1}{}{2}{")
				+ "&rifInt=" + rif("CC[0]", "Bianchi Anna", "Ufficio Protocollo")), "&transformJava=ajax", "<stopDate>").body;
		// The same two-document selection, so 2 are updated here.
		assertContains("updated=\"2\" failed=\"0\"", body);
		assertContains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"CC\"", doc(a));

		// the folder (5) and its documents (1, 2) to Anna Bianchi
		body = poll(get("verbo=rifint_response&xverb=TRASF&sendMail=true&physDoc=5&rifInt=" + rif("TRASF", "Bianchi Anna", "Ufficio Protocollo")), "&transformJava=ajax", "<stopDate>").body;
		assertContains("Trasferimento fascicolo 2024-QRZCAOO-01/01.00001\" esito=\"positivo\"", body);
		assertContains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"RPA\"", doc(5));
		// Document 2 belongs to folder 5, so it gets the folder's new RPA along with it.
		assertContains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"RPA\"", doc(2));

		// a selection of folders back to the seed user
		selid = attr(get("verbo=queryplain&query=" + encode("[fasc_oggetto]=accesso")), "selid");
		body = poll(get("verbo=rifint_response&xverb=TRASF_SEL&selRac=" + selid + "&klRac=" + encode("}{1}{")
				+ "&rifInt=" + rif("TRASF", "Rossi Mario", "Ufficio Protocollo")), "&transformJava=ajax", "<stopDate>").body;
		assertContains("cod_persona=\"PI000001\" cod_uff=\"SI000001\" diritto=\"RPA\"", doc(5));
	}

	@Test
	public void annotations() throws Exception {
		// addPage only returns the annotation form; nothing is saved yet.
		assertContains("verbo=\"postit_response\"", get("verbo=postit_response&xverb=addPage&physDoc=3"));
		String body = get("verbo=postit_response&xverb=add&physDoc=3&postitText=Verificare+gli+importi");
		// The reply to a successful add carries _CLOSE_ in postitText.
		assertContains("<postitText>_CLOSE_</postitText>", body);
		get("verbo=postit_response&xverb=add&physDoc=3&postitText=Importi+verificati");
		String saved = doc(3);
		// The annotation records the operator as name and office, taken from the logged-in seed
		// user.
		assertContains("operatore=\"Rossi Mario (Ufficio Protocollo)\"", saved);
		assertContains(">Verificare gli importi</postit>", saved);
		// Each of the two annotations sends its own notice, so the count is 2.
		assertEquals(2, mail("luca.verdi@", 2).size());

		// postitPos=1 removes the annotation added first, and the reply goes back to showdoc.
		assertContains("verbo=\"showdoc\"", get("verbo=postit_response&xverb=remove&physDoc=3&postitPos=1"));
		saved = doc(3);
		assertFalse(saved, saved.contains("Verificare gli importi"));
		assertContains(">Importi verificati</postit>", saved);
	}
}
