/*
 * Exercises the docedit and documento_response verbs of the generic engine over HTTP, then reads
 * the stored XML back through Xway.doc to check what the server saved. Class setup turns on
 * web-service interoperability towards the register started by startRegister(), caps images at 1
 * KB and grants the seed user the remove and cancel rights. Each test starts with empty mailboxes,
 * so mail() sees only that test's notices. Most tests use seed documents 1 to 4, and they rely on
 * a lock taken by modify being released by a save or an unlock.
 */
package it.quarozo.webapp;

import static it.quarozo.webapp.Xway.assertGone;
import static it.quarozo.webapp.Xway.command;
import static it.quarozo.webapp.Xway.doc;
import static it.quarozo.webapp.Xway.grant;
import static it.quarozo.webapp.Xway.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Docedit (new, modify, ripetinuovo, newDocFromDoc, save, unlock, remove, removesel)
 * with the notices to RPA and CC, and documento_response (annulla, valida, openChkinPage,
 * fileversions). The seed user gets the rights to remove (RIS30) and to cancel (RIS36) documents;
 * Luca Verdi (login segreteria) has neither. The e-mail helper serves other job tests too.
 */
public class DoceditJobTest extends JobTest {

	/** raw XML */
	@Override
	protected String get(String query) throws Exception {
		// Every test reads attributes such as physDoc, lock or selid out of the reply, so the ajax
		// transform is forced on each request, whatever the caller's query.
		return super.get("transformJava=ajax&" + query);
	}
	/**
	 * New registrations carry the current year in their number, while the seed documents keep
	 * their fixed numbers, so only the patterns for freshly saved documents use this.
	 */
	static final String YEAR = Year.now().toString();
	/**
	 * Query prefixes that getAs puts before the form to pick the person acting under the
	 * segreteria login.
	 */
	static final String VERDI = "matricola=PI000003", BIANCHI = "matricola=PI000002";

	/** the drafts received by web service are confirmed and cancelled at the register interop.InteropServer; images up to 1 KB */
	@BeforeClass
	public static void startServers() throws Exception {
		// The start options come as key/value pairs. With sizeMaxImg(KB) at 1, the 2048-byte image
		// in anImageOverTheLimitLeavesNoCollectOpenForTheNextDocument is refused while the 1-byte
		// images pass. The grant must come before any test that calls remove or annulla as the
		// seed user.
		start("interoperabilitaConWebServices", "si", "interoperabilitaConWebServices_URL", startRegister(), "sizeMaxImg(KB)", "1");
		grant("GEN-D1-RIS30", "GEN-D1-RIS36");
	}


	@Before
	public void purgeMail() throws Exception {
		// mail() and the notice checks count every message received for an address, so messages
		// left over from an earlier test would satisfy or spoil them.
		server.mail.purgeEmailFromAllMailboxes();
	}

	/** the element name of text, from its start tag to its end tag */
	static String root(String text, String name) {
		// The end index adds the length of "</" and ">" to the length of name. For name "doc" in
		// "<a><doc x=\"1\">y</doc></a>", the result is "<doc x=\"1\">y</doc>". The match stops at
		// the first closing tag. A longer tag starting with the same letters, such as "<docs",
		// also matches the start. If the name is missing, the -1 start index throws.
		return text.substring(text.indexOf("<" + name), text.indexOf("</" + name + ">") + name.length() + 3);
	}

	/** a request as Luca Verdi or Anna Bianchi (login segreteria, person chosen by matricola) */
	String getAs(String matricola, String query) throws Exception {
		// The matricola goes first in the parameters, in the same slot that post uses for its
		// form. The reply body is the message of the status assertion, so a failure shows the
		// server's answer.
		Reply r = request("application/generic/engine/generic", null, "segreteria", "segreteria", null, matricola + "&transformJava=ajax&" + query);
		assertEquals(r.body, 200, r.status);
		return r.body;
	}

	/** POST as the seed user, raw XML */
	String post(String form) throws Exception {
		Reply r = request("application/generic/engine/generic", null, USER, PASSWORD, null, "transformJava=ajax&" + form);
		assertEquals(r.body, 200, r.status);
		return r.body;
	}

	/** the subjects of the e-mail received by address, waiting a little for the expected count */
	static List<String> mail(String address, int expected) throws Exception {
		List<String> subjects = new ArrayList<>();
		// The list is rebuilt from all received messages on every round, for up to 50 rounds of
		// 100 ms (about 5 s). The sleep sits in the update clause, so it also runs once after the
		// round that reaches the count. Fewer subjects than expected can come back, and a caller's
		// get(0) then throws.
		for (int i = 0; i < 50 && subjects.size() < expected; i++, Thread.sleep(100)) {
			subjects.clear();
			// The address is matched as a substring of all recipients, so a prefix like
			// "luca.verdi@" matches in To or Cc, at any domain.
			for (MimeMessage m : server.mail.getReceivedMessages())
				if (Arrays.toString(m.getAllRecipients()).contains(address))
					subjects.add(m.getSubject());
		}
		return subjects;
	}

	@Test
	public void newDocumentSavedWithSerialsAndNotices() throws Exception {
		String body = get("verbo=docedit&dbTable=@arrivo");
		assertContains("verbo=\"docedit\"", body);
		assertContains("pne=\"doc\"", body);

		body = post("verbo=docedit&xverb=save&dbTable=@arrivo&.@tipo=arrivo&.@nrecord=&.@num_prot=" + YEAR + "-QRZCAOO-."
				+ "&.oggetto=Segnalazione+guasto&*sendMailRifInterni=true"
				+ "&*rif_interni.assegnazioneRPA.@nome_persona=Verdi+Luca&*rif_interni.assegnazioneRPA.@nome_uff=Servizio+Ragioneria"
				+ "&*rif_interni.assegnazioneCC[0].@nome_persona=Bianchi+Anna&*rif_interni.assegnazioneCC[0].@nome_uff=Ufficio+Protocollo");
		assertContains("verbo=\"showdoc\"", body);
		String saved = doc(Integer.parseInt(attr(body, "physDoc")));
		assertTrue(saved, Pattern.compile("nrecord=\"\\d{7}\"").matcher(saved).find());
		assertTrue(saved, Pattern.compile("num_prot=\"" + YEAR + "-QRZCAOO-\\d{7}\"").matcher(saved).find());
		assertContains("cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"RPA\"", saved);
		assertContains("cod_persona=\"PI000002\" cod_uff=\"SI000001\" diritto=\"CC\"", saved);
		// The creation is stamped with the seed user's code PI000001, since post logs in as that
		// user.
		assertContains("<creazione cod_oper=\"PI000001\"", saved);
		// Each person gets one notice, and its subject names the role (RPA or CC) they were
		// assigned.
		assertTrue(mail("luca.verdi@", 1).get(0).contains("RPA"));
		assertTrue(mail("anna.bianchi@", 1).get(0).contains("CC"));
	}

	@Test
	public void modifySaveAndUnlock() throws Exception {
		// modify takes a lock on document 2 and returns it as the lock attribute; the save and
		// unlock below must send it back.
		String body = get("verbo=docedit&xverb=modify&physDoc=2");
		assertContains("num_prot=\"2024-QRZCAOO-0000002\"", body);
		String lock = attr(body, "lock");
		assertFalse(lock.isEmpty());
		assertContains("<document physdoc=\"2\">", command("xdocwaydoc", "<cmd c=\"4\" bits=\"12\" d=\"2\"/>"));
		body = post("verbo=docedit&xverb=save&physDoc=2&lock=" + lock + "&.oggetto=Risposta+integrata");
		assertContains("verbo=\"showdoc\"", body);
		String saved = doc(2);
		assertContains(">Risposta integrata</oggetto>", saved);
		assertContains("<ultima_modifica", saved);
		assertFalse(command("xdocwaydoc", "<cmd c=\"4\" bits=\"12\" d=\"2\"/>").contains("<document "));

		// Second path: the lock is dropped by unlock with no save, and the reply goes to destPage.
		lock = attr(get("verbo=docedit&xverb=modify&physDoc=1"), "lock");
		assertContains("verbo=\"showdoc\"", get("verbo=docedit&xverb=unlock&physDoc=1&destPage=showdoc&lock=" + lock));
		assertFalse(command("xdocwaydoc", "<cmd c=\"4\" bits=\"12\" d=\"1\"/>").contains("<document "));

		// Luca Verdi may edit only the documents of his office
		assertContains("Non si dispone dell'autorizzazione necessaria", getAs(VERDI, "verbo=docedit&xverb=modify&physDoc=1"));
	}

	/** The reply of docedit saving a new document, RPA the seed user, with the fields of a multipart form. */
	private String saveNew(String oggetto, Object... fields) throws Exception {
		// upload takes alternating names and values. physDoc 0 makes the save create a document,
		// and the RPA is fixed to the seed user's name and office. The fields from the caller are
		// appended after these.
		List<Object> form = new ArrayList<>(Arrays.asList("verbo", "docedit", "xverb", "save", "physDoc", "0", "transformJava", "ajax", ".oggetto", oggetto,
				"*rif_interni.assegnazioneRPA.@nome_persona", "Rossi Mario", "*rif_interni.assegnazioneRPA.@nome_uff", "Ufficio Protocollo"));
		form.addAll(Arrays.asList(fields));
		return upload(form.toArray());
	}

	/** A new document with the files uploaded, images (.png) as addIMG[i], the others as addATTACH[i]; its physdoc. */
	private int newDocWithFiles(String oggetto, String... files) throws Exception {
		List<Object> form = new ArrayList<>();
		// n[0] counts attachments and n[1] counts images, so each list is indexed from 0 on its
		// own. For "uno.txt", "due.txt", "uno.png", "due.png" the names are addATTACH[0],
		// addATTACH[1], addIMG[0], addIMG[1]. Only ".png" files go to the image list, and each
		// file's content is its own name in bytes.
		int[] n = new int[2];
		for (String file : files) {
			int k = file.endsWith(".png") ? 1 : 0;
			String f = "*files." + (k == 1 ? "addIMG[" : "addATTACH[") + n[k]++ + "].@";
			form.addAll(Arrays.asList(f + "name", new FilePart(file, file.getBytes()), f + "title", file));
		}
		return Integer.parseInt(attr(saveNew(oggetto, form.toArray()), "physDoc"));
	}

	@Test
	public void aNewFileThatIsNotStoredLeavesTheStoredOnes() throws Exception {
		int d = newDocWithFiles("Allegati del sopralluogo", "uno.txt", "due.txt", "uno.png", "due.png");
		// The showdoc reply (looked up at position d - 1) is where AttachJobTest.fileId finds the
		// encoded ids of the stored files. The form carries the lock just taken by modify.
		String shown = get("verbo=showdoc&transformJava=ajax&pos=" + (d - 1)), form = "verbo=docedit&xverb=save&physDoc=" + d + "&lock=" + attr(get("verbo=docedit&xverb=modify&physDoc=" + d), "lock");
		// each list sends a new entry without its file, which cannot be stored
		for (String[] l : new String[][] { { "modifyATTACH", ".txt" }, { "modifyIMG", ".png" } })
			form += "&*files." + l[0] + "[0].@name=" + encode(AttachJobTest.fileId("uno" + l[1], shown)) + "&*files." + l[0] + "[0].@title=uno" + l[1]
					+ "&*files." + l[0] + "[1].@name=nuovo" + l[1] + "&*files." + l[0] + "[1].@title=nuovo" + l[1]
					+ "&*files." + l[0] + "[2].@name=" + encode(AttachJobTest.fileId("due" + l[1], shown)) + "&*files." + l[0] + "[2].@title=due" + l[1];
		// In both lists, entries [0] and [2] name stored files by id, and entry [1] names a file
		// that was never uploaded. The check below requires all four stored titles to survive the
		// save.
		post(form);
		String saved = doc(d);
		for (String title : new String[] { "uno.txt", "due.txt", "uno.png", "due.png" })
			assertContains("title=\"" + title + "\"", saved);
	}

	@Test
	public void storedFilesAreRenamedBesideANewImageSentBeforeThem() throws Exception {
		// The save sends a new 1-byte image first, then renames the stored attachment and image
		// through their modify lists. All three titles must be present afterwards.
		int d = newDocWithFiles("Allegati del cantiere", "uno.txt", "uno.png");
		String shown = get("verbo=showdoc&transformJava=ajax&pos=" + (d - 1));
		upload("verbo", "docedit", "xverb", "save", "physDoc", "" + d, "lock", attr(get("verbo=docedit&xverb=modify&physDoc=" + d), "lock"), "transformJava", "ajax",
				"*files.addIMG[0].@name", new FilePart("nuova.png", new byte[] { 1 }), "*files.addIMG[0].@title", "nuova.png",
				"*files.modifyATTACH[0].@name", AttachJobTest.fileId("uno.txt", shown), "*files.modifyATTACH[0].@title", "primo.txt",
				"*files.modifyIMG[0].@name", AttachJobTest.fileId("uno.png", shown), "*files.modifyIMG[0].@title", "prima.png");
		String saved = doc(d);
		for (String title : new String[] { "primo.txt", "prima.png", "nuova.png" })
			assertContains("title=\"" + title + "\"", saved);
	}

	@Test
	public void anImageOverTheLimitLeavesNoCollectOpenForTheNextDocument() throws Exception {
		// the first image opens the PDF collect "scansione", the second is over sizeMaxImg(KB): the save is refused
		assertContains("La dimensione di un allegato supera la massima soglia consentita", saveNew("Scansione rifiutata", "*iagent_pdf", "1",
				"*files.addIMG[0].@name", new FilePart("scansione.jpg", new byte[1]), "*files.addIMG[0].@title", "scansione.jpg",
				"*files.addIMG[1].@name", new FilePart("grande.jpg", new byte[2048]), "*files.addIMG[1].@title", "grande.jpg"));
		// This second save must get its collect name from its own first image ("Pagina 2.jpg"
		// shows as "pagina 2"). That proves the refused save above left no collect open.
		String body = saveNew("Scansione accettata", "*iagent_pdf", "1",
				"*files.addIMG[0].@name", new FilePart("Pagina 2.jpg", new byte[1]), "*files.addIMG[0].@title", "Pagina 2.jpg");
		assertContains("agent.collect=\"pagina 2\"", doc(Integer.parseInt(attr(body, "physDoc"))));
	}

	@Test
	public void newDocumentsFromAnother() throws Exception {
		// ripetinuovo copies document 1, including its num_prot, into the form but drops the
		// history.
		String body = get("verbo=docedit&xverb=ripetinuovo&physDoc=1");
		assertContains("num_prot=\"2024-QRZCAOO-0000001\"", body);
		assertFalse(body, body.contains("<storia"));

		// the reply in partenza takes what newdoc.FROM.arrivo...TO.partenza...1 names
		body = root(get("verbo=docedit&xverb=newDocFromDoc&physDoc=1&dbTable=@partenza"), "doc");
		assertContains("<oggetto>Richiesta di accesso agli atti del procedimento edilizio</oggetto>", body);
		assertContains("<nome>Ditta Alfa s.r.l.</nome>", body);
		assertFalse(body, body.contains("num_prot") || body.contains("rif_interni"));
	}

	@Test
	public void registerNumberFromTheServerSerial() throws Exception {
		String form = "verbo=docedit&xverb=save&dbTable=@varie&codice_rep=DEL&.@tipo=varie&.@nrecord=&.oggetto=Nomina+commissione"
				+ "&.repertorio.@cod=DEL&.repertorio.@numero=DEL%5EQRZCAOO-" + YEAR + ".&.repertorio=Delibere+di+giunta"
				+ "&*rif_interni.assegnazioneRPA.@nome_persona=Rossi+Mario&*rif_interni.assegnazioneRPA.@nome_uff=Ufficio+Protocollo";
		String saved = doc(Integer.parseInt(attr(post(form), "physDoc")));
		assertTrue(saved, Pattern.compile("numero=\"DEL\\^QRZCAOO-" + YEAR + "\\d{7}\"").matcher(saved).find());
		// Anna Bianchi has no right on the register of repertori.xml
		assertContains("Non si dispone dell'autorizzazione necessaria", getAs(BIANCHI, form));
	}

	@Test
	public void saveErrorsOfTheServer() throws Exception {
		// The num_prot of document 1 is sent again, so the save is refused. The error names the
		// other document, the doProjection call and the duplicated XML field.
		String body = post("verbo=docedit&xverb=save&dbTable=@arrivo&.@tipo=arrivo&.@num_prot=2024-QRZCAOO-0000001&.oggetto=Doppio");
		assertContains("verbo=\"errormsg\"", body);
		assertContains("appartengono ad un altro documento [id: ", body);
		assertContains("doProjection(1,", body);
		assertContains("XML,/doc/@num_prot", body);

		// a refused save takes no serial: the next one saved gets the next number
		String form = "verbo=docedit&xverb=save&dbTable=@arrivo&.@tipo=arrivo&.@nrecord=&.oggetto=Numerato";
		int nrecord = Integer.parseInt(attr(doc(Integer.parseInt(attr(post(form), "physDoc"))), "nrecord"));
		body = post("verbo=docedit&xverb=save&dbTable=@fascicolo&pne=fascicolo&.@nrecord=&.oggetto=Senza+numero");
		assertContains("verbo=\"errormsg\"", body);
		assertContains("<errtype>Campo obbligatorio mancante: /fascicolo/@numero</errtype>", body);
		assertEquals(nrecord + 1, Integer.parseInt(attr(doc(Integer.parseInt(attr(post(form), "physDoc"))), "nrecord")));

		// an RPA who is not in the ACL
		body = post("verbo=docedit&xverb=save&dbTable=@varie&.@tipo=varie&.@nrecord=&.oggetto=Senza+RPA"
				+ "&*rif_interni.assegnazioneRPA.@nome_persona=Neri+Paolo&*rif_interni.assegnazioneRPA.@nome_uff=Ufficio+Protocollo");
		assertContains("<extra>Persona 'Neri Paolo' non trovata</extra>", body);
	}

	@Test
	public void removeAndRemoveSelection() throws Exception {
		String rif = "<rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" cod_uff=\"SI000001\" nome_persona=\"Rossi Mario\" nome_uff=\"Ufficio Protocollo\"/></rif_interni>";
		// These documents are written straight to the archive through Xway.save, bypassing
		// docedit, with the seed user as RPA.
		int one = save("<doc tipo=\"varie\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Scarto uno</oggetto>" + rif + "</doc>");
		int two = save("<doc tipo=\"varie\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Scarto due</oggetto>" + rif + "</doc>");
		int three = save("<doc tipo=\"varie\" cod_amm_aoo=\"QRZCAOO\"><oggetto>Eliminando</oggetto>" + rif + "</doc>");

		assertContains("verbo=\"query\"", get("verbo=docedit&xverb=remove&physDoc=" + three));
		assertGone(three);

		// Both "Scarto" documents match the query. Its selid lets removesel delete them in one
		// request, while "Eliminando" is already gone.
		String selid = attr(get("verbo=queryplain&query=" + encode("[doc_oggetto]=scarto")), "selid");
		get("verbo=docedit&xverb=removesel&selid=" + selid);
		assertGone(one);
		assertGone(two);

		// Luca Verdi edits his documents but may not remove them
		assertContains("Non si dispone dell'autorizzazione necessaria", getAs(VERDI, "verbo=docedit&xverb=remove&physDoc=3"));
		doc(3);
	}

	@Test
	public void draftsReceivedByWebService() throws Exception {
		// A draft (bozza="si") from an external administration, carrying a Segnatura.xml
		// interoperability ref, so saving or removing it sends messages to the register.
		String draft = "<doc tipo=\"arrivo\" cod_amm_aoo=\"QRZCAOO\" bozza=\"si\"><oggetto>Richiesta di Altrove</oggetto><rif_esterni><rif CodiceAmministrazione=\"c_alt\" CodiceAOO=\"ALT\""
				+ " n_prot=\"2024-c_altALT-0000007\" data_prot=\"20240301\"><nome>Comune di Altrove</nome><email_certificata addr=\"wsi-rif_pos-0 protocollo@altrove.example\"/>"
				+ "<interoperabilita title=\"Segnatura.xml\"/></rif></rif_esterni><rif_interni><rif diritto=\"RPA\" cod_persona=\"PI000001\" cod_uff=\"SI000001\"/></rif_interni></doc>";
		// protocolled: the register accepts the confirmation, which carries the whole number
		int d = save(draft);
		// bozzaDaProt=DOC, with a num_prot ending in ".", protocols the draft. The reply's
		// warnings report the confirmation sent to the register.
		assertContains("warnings=\"La conferma di protocollazione", get("verbo=docedit&xverb=save&physDoc=" + d + "&bozzaDaProt=DOC&.@num_prot=" + YEAR + "-QRZCAOO-."));
		// The register number is the last 7 characters of num_prot, e.g. "...-QRZCAOO-0000042"
		// gives 0000042. It must appear in the first message the register stored.
		String n = attr(doc(d), "num_prot");
		assertContains("<NumeroRegistrazione>" + n.substring(n.length() - 7) + "</NumeroRegistrazione>",
				new String(Files.readAllBytes(new File(register.messages().get(0), "elaboraConfermaProtocollazione.xml").toPath())));
		// removed: the register accepts the cancellation
		d = save(draft);
		assertContains("warnings=\"La notifica di annullamento di protocollazione", get("verbo=docedit&xverb=remove&physDoc=" + d));
		assertEquals(2, register.messages().size());
	}

	@Test
	public void cancelAndValidate() throws Exception {
		String body = get("verbo=documento_response&xverb=openAnnullaPage&physDoc=1");
		assertContains("<doc num_prot=\"2024-QRZCAOO-0000001\" data_prot=\"15/01/2024\"><oggetto>Richiesta di accesso", body);

		// The reason given in doc_responseText is stored in the document, and the reply marks the
		// dialog with _CLOSE_.
		body = get("verbo=documento_response&xverb=annulla&physDoc=1&doc_responseText=Errore+materiale");
		assertContains("doc_responseText=\"_CLOSE_\"", body);
		String saved = doc(1);
		assertContains("annullato=\"si\"", saved);
		assertContains("Errore materiale", saved);

		// without the right the document stays as it was, and unlocked
		getAs(VERDI, "verbo=documento_response&xverb=annulla&physDoc=3&doc_responseText=No");
		assertContains("annullato=\"no\"", doc(3));
		assertFalse(command("xdocwaydoc", "<cmd c=\"4\" bits=\"12\" d=\"3\"/>").contains("<document "));

		assertContains("verbo=\"showdoc\"", get("verbo=documento_response&xverb=valida&physDoc=4"));
		assertContains("validato=\"si\"", doc(4));
	}

	@Test
	public void checkinPageAndFileVersions() throws Exception {
		assertContains("xverb=\"openChkinPage\"", get("verbo=documento_response&xverb=openChkinPage&physDoc=1"));

		// the versions of a file (attach: the encrypted id of one of them), reached through attach_response
		int n = save("<doc xmlns:xw=\"http://www.vendor.example/ns/xw-200203121136\" tipo=\"varie\"><oggetto>Con versioni</oggetto><files>"
				+ "<xw:file name=\"3.txt\" title=\"relazione.txt\"><xw:file name=\"2.txt\" title=\"relazione v1.txt\"/></xw:file>"
				+ "<xw:file name=\"4.txt\" title=\"allegato.txt\"/></files></doc>");
		// The id of the older version is taken from the showdoc reply. The answer comes back under
		// documento_response.
		String body = get("verbo=attach_response&xverb=fileVersions&physDoc=" + n + "&attach=" + encode(AttachJobTest.fileId("relazione v1.txt", get("verbo=showdoc&transformJava=ajax&pos=" + (n - 1)))));
		assertContains("verbo=\"documento_response\"", body);
		// The files list must hold both versions of relazione.txt, without the unrelated
		// allegato.txt and without the name attribute of the older version.
		body = root(body, "files");
		assertContains("title=\"relazione.txt\"/>", body);
		assertContains("title=\"relazione v1.txt\"/>", body);
		assertFalse(body, body.contains("allegato.txt") || body.contains("name=\"2.txt\""));
	}
}
