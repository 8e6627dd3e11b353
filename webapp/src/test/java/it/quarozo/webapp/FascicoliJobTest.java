/*
 * Tests fascicoli_response, which closes (archivia) and reopens (apri) folders and raccoglitori,
 * by reading the stored XML back through Xway after each request. get is overridden so every
 * request of the seed user returns the raw ajax answer, while verdi sends the same verb as a
 * second user with matricola PI000003. A successful close answers with a showdoc redirect and sets
 * stato and data_chiusura. When the close is refused, no redirect comes back and the folder keeps
 * stato aperto.
 */
package it.quarozo.webapp;

import static it.quarozo.webapp.Xway.doc;
import static it.quarozo.webapp.Xway.save;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import it.quarozo.broker.XMLCommand;

/** Closing and reopening folders and raccoglitori (fascicoli_response). */
public class FascicoliJobTest extends JobTest {

	/** raw XML */
	@Override
	protected String get(String query) throws Exception {
		// Putting transformJava=ajax in front of every query makes the server answer with raw XML,
		// so the assertions can match attributes such as verbo and xverb directly.
		return super.get("transformJava=ajax&" + query);
	}

	/**
	 * Sends fascicoli_response for physdoc 5 with the segreteria credentials and matricola
	 * PI000003. Its reply is ignored; only the state it leaves in the document is checked.
	 */
	void verdi(String xverb) throws Exception {
		request("application/generic/engine/generic", null, "segreteria", "segreteria", null, "matricola=PI000003&transformJava=ajax&verbo=fascicoli_response&physDoc=5&xverb=" + xverb);
	}

	@Test
	public void closeAndReopenAFolder() throws Exception {
		// Luca Verdi may not close a folder of another office (nor reopen it), and leaves it unlocked
		verdi("archivia");
		// The second user's close must not have changed the folder.
		assertContains("stato=\"aperto\"", doc(5));
		String body = get("verbo=fascicoli_response&xverb=archivia&physDoc=5");
		assertContains("verbo=\"showdoc\"", body);
		assertContains("xverb=\"@fascicolo\"", body);
		// The stored folder now records the closure with stato chiuso and a data_chiusura
		// attribute, whose value is not checked.
		String saved = doc(5);
		assertContains("stato=\"chiuso\"", saved);
		assertContains("data_chiusura=\"", saved);

		verdi("apri");
		get("verbo=fascicoli_response&xverb=apri&physDoc=5");
		assertContains("stato=\"aperto\"", doc(5));
	}

	@Test
	public void aFolderWithASubfolderInUseIsNotReportedClosed() throws Exception {
		String rif = "<rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" cod_uff=\"SI000001\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\"/></rif_interni>";
		int n = save("<fascicolo numero=\"2024-QRZCAOO-01/01.00009\" stato=\"aperto\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Lavori</oggetto>" + rif + "</fascicolo>");
		int sub = save("<fascicolo numero=\"2024-QRZCAOO-01/01.00009.00001\" stato=\"aperto\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Collaudo</oggetto>" + rif + "</fascicolo>");
		// another user has the subfolder open
		String chk = XMLCommand.getLockCode(Xway.command("xdocwaydoc", new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, sub).toString()));
		// The close is tried while the subfolder is locked. The lock code is used to release the
		// lock before any assertion runs, so a failing assertion does not leave the subfolder
		// locked.
		String body = get("verbo=fascicoli_response&xverb=archivia&physDoc=" + n);
		Xway.command("xdocwaydoc", new XMLCommand(sub, chk).toString());
		// A reply without the showdoc redirect means the close was refused, and the subfolder must
		// still be open.
		assertFalse(body, body.contains("verbo=\"showdoc\""));
		assertContains("stato=\"aperto\"", doc(sub));
	}

	@Test
	public void closeAndReopenARaccoglitore() throws Exception {
		int n = save("<raccoglitore stato=\"aperto\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Rassegna stampa</oggetto><rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" cod_uff=\"SI000001\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\"/></rif_interni></raccoglitore>");
		// Raccoglitori use their own xverbs, archiviaRaccoglitore and apriRaccoglitore, and the
		// reply points back to @raccoglitore.
		assertContains("xverb=\"@raccoglitore\"", get("verbo=fascicoli_response&xverb=archiviaRaccoglitore&physDoc=" + n));
		assertContains("stato=\"chiuso\"", doc(n));
		get("verbo=fascicoli_response&xverb=apriRaccoglitore&physDoc=" + n);
		assertContains("stato=\"aperto\"", doc(n));
	}
}
