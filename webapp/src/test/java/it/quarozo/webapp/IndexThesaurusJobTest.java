/*
 * Drives the index, hierarchy and thesaurus verbs through ajax requests of the seed user and
 * checks their raw XML answers. newDoc creates documents by saving through the apps framework,
 * then finds the new physdoc with a queryplain on a word unique to the test. addNT adds thesaurus
 * terms through showthes on doc_voceindice, and related reads them back. Export and import run as
 * background jobs. pollToTheEnd follows the loadingbar observer until a stopDate appears, then
 * fetches the final reply: the zip for an export, the report for an import.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Index, hierarchy and thesaurus: showindex, hierbrowser, showthes, thesauro_response,
 * thedit, thexp_response and thimp_response on the thesaurus of doc_voceindice (key number 1, rules
 * 1 NT/BT, 2 BT/NT, 3 RT of the seed's archive.xml). Each test works on terms of its own.
 */
public class IndexThesaurusJobTest extends JobTest {

	/**
	 * On failure the whole body is reported, so the unexpected text can be seen in context.
	 */
	private static void assertLacks(String unexpected, String body) {
		assertFalse("unexpected " + unexpected + " in:\n" + body, body.contains(unexpected));
	}

	private String ajax(String query) throws Exception {
		return get("transformJava=ajax&" + query);
	}

	/** A new doc saved through the apps framework's docEdit, a son of parent (0: none); its physdoc. */
	private int newDoc(String word, String voce, int parent) throws Exception {
		// A null voce leaves out voce_indice, giving a document without an index key, which the
		// hierarchy test relies on.
		String xml = "<doc nrecord=\".\" tipo=\"varie\"><oggetto>Pratica " + word + "</oggetto>" + (voce == null ? "" : "<voce_indice>" + voce + "</voce_indice>") + "</doc>";
		// pos=-1 saves a new record. When parent is above zero, relation=1 and relatedPhysDoc link
		// the new document under parent.
		Reply r = request("application/apps/engine/apps", null, USER, PASSWORD, null, "verbo=docEdit&xverb=save&db=xdocwaydoc&pne=doc&pos=-1&xmlDoc=" + encode(xml)
				+ (parent > 0 ? "&relation=1&relatedPhysDoc=" + parent : ""));
		assertEquals(r.body, 200, r.status);
		// The physdoc is found by searching doc_oggetto for word, so word must be unique among the
		// documents, or another match could be returned.
		return Integer.parseInt(attr(ajax("verbo=queryplain&query=" + encode("[doc_oggetto]=" + word)), "physDoc"));
	}

	private String showthes(String query) throws Exception {
		return ajax("verbo=showthes&keypath=doc_voceindice&" + query);
	}

	/** showthes xverb=new: term NT child, with the reciprocal BT */
	private void addNT(String term, String child) throws Exception {
		// The reply is ignored; the relation is checked later through related.
		showthes("xverb=new&relation=NT&startkey=" + encode(term) + "&newTerm=" + encode(child));
	}

	/** the relations rel (NT, BT, RT) of term, as showthes navigates them */
	private String related(String term, String rel) throws Exception {
		// rel is used as both xverb and relation. The answer is cut at the first "<thes " so
		// comparisons skip the header. When there is no such tag the result is "", which the tests
		// read as no relations.
		String body = showthes("xverb=" + rel + "&relation=" + rel + "&startkey=" + encode(term));
		return body.indexOf("<thes ") < 0 ? "" : body.substring(body.indexOf("<thes "));
	}

	// ---- index

	@Test
	public void showindexBrowsesTheKeysBothWaysWithFrequencies() throws Exception {
		newDoc("Tirolo", "Turismo", 0);
		newDoc("Trento", "Turismo", 0);
		newDoc("Tributo", "Tributi", 0);
		String body = ajax("verbo=showindex&keypath=doc_voceindice&startkey=tr");
		// The keys come back lowercased. turismo has two documents, hence frequenza 2, and the
		// page runs from the first key at or after tr to the end.
		assertContains("<vocabolario chiave=\"tributi\" frequenza=\"1\"/><vocabolario chiave=\"turismo\" frequenza=\"2\"/></response>", body);
		assertEquals("1", attr(body, "pos")); // keys before the start key
		assertEquals("2", attr(body, "count")); // and none after the page

		// keylower=1 with keyCount=2, starting at turismo, returns the same two-key page as above,
		// with pos again 1.
		body = ajax("verbo=showindex&keypath=doc_voceindice&keyCount=2&keylower=1&startkey=turismo");
		assertContains("<response><vocabolario chiave=\"tributi\" frequenza=\"1\"/><vocabolario chiave=\"turismo\" frequenza=\"2\"/></response>", body);
		assertEquals("1", attr(body, "pos"));
	}

	@Test
	public void showindexCountsInASelectionAndTranslatesThroughTheThesaurus() throws Exception {
		newDoc("Pavia", "Pastorizia", 0);
		newDoc("Pesaro", "Pesca", 0);
		// The selection holds only the Pavia document, so showindex with its selid counts inside
		// it alone: pesca drops out and maxFreq is 1.
		String sel = attr(ajax("verbo=queryplain&query=" + encode("[doc_voceindice]=pastorizia")), "selid");
		String body = ajax("verbo=showindex&keypath=doc_voceindice&startkey=p&selid=" + sel);
		assertContains("<response><vocabolario chiave=\"pastorizia\" frequenza=\"1\"/></response>", body);
		assertEquals("1", attr(body, "maxFreq"));

		addNT("Agricoltura", "Pastorizia");
		// With threl=2 each key, given here with a leading space and its case kept, is listed with
		// its related term as descr. Pesca has none, so its descr is empty.
		body = ajax("verbo=showindex&keypath=doc_voceindice&threl=2&startkey=" + encode(" Pastorizia"));
		assertContains("<vocabolario chiave=\" Pastorizia\" frequenza=\"1\" descr=\"Agricoltura\"/><vocabolario chiave=\" Pesca\" frequenza=\"1\" descr=\"\"/>", body);
		assertEquals("2", attr(body, "threl"));
	}

	@Test
	public void showindexKeepsToTheCommonPrefix() throws Exception {
		newDoc("Verona", "Vendemmia", 0);
		// cPath limits the listing to keys that begin with it. No key begins with "vendemmia
		// tardiva", so nothing is listed.
		assertContains("<vocabolario chiave=\"vendemmia\"", ajax("verbo=showindex&keypath=doc_voceindice&cPath=vend"));
		assertLacks("<vocabolario ", ajax("verbo=showindex&keypath=doc_voceindice&cPath=" + encode("vendemmia tardiva")));
	}

	// ---- hierarchy

	@Test
	public void hierbrowserOpensAndClosesTheDocumentHierarchy() throws Exception {
		// a becomes a child of document 5, and b a child of a.
		int a = newDoc("Gerarchia", null, 5), b = newDoc("Sottopratica", null, a);
		// docToggle opens document 5. hierStatus holds the number of open nodes followed by their
		// physdocs, here 1 and then 5.
		String body = ajax("verbo=hierbrowser&docToggle=5");
		assertEquals("1,5", attr(body, "hierStatus"));
		assertContains("<hier ndoc=\"1\" flags=\"1\" title=", body); // the first root, nothing above it
		assertContains("<hier ndoc=\"5\" flags=\"0\" title=\"2024-QRZCAOO-01/01.00001|Accesso agli atti", body);
		assertContains("<hier ndoc=\"" + a + "\" flags=\"0\" title=\" - Pratica Gerarchia|U!doc", body);
		// b stays hidden because a is still closed.
		assertLacks("ndoc=\"" + b + "\"", body);
		assertEquals("0", attr(body, "pos"));

		// Opening a while 5 is open gives two open nodes. docStart=5 with hierCount=3 begins the
		// page at 5, one row after the first root, so pos is 1.
		body = ajax("verbo=hierbrowser&hierStatus=1,5&docToggle=" + a + "&docStart=5&hierCount=3");
		assertEquals("2,5," + a, attr(body, "hierStatus"));
		assertContains("<hier ndoc=\"5\" flags=\"0\" title=\"2024-QRZCAOO-01/01.00001|Accesso agli atti - Ditta Alfa s.r.l.|U!fascicolo", body);
		assertContains("\"/><hier ndoc=\"" + a + "\" flags=\"0\" title=\" - Pratica Gerarchia|U!doc|DT!varie", body);
		assertContains("\"/><hier ndoc=\"" + b + "\" flags=", body);
		assertEquals("1", attr(body, "pos"));
		assertEquals("2024-QRZCAOO-01/01.00001|Accesso agli atti - Ditta Alfa s.r.l.|U!fascicolo|FC!01/01|D!RPA|DP!PI000001|DU!SI000001|S!QRZCAOO|ST!aperto|NR!0000005",
				attr(body, "docTitle"));

		// backward=1 with docStart=b pages up to b, giving the two rows a and b and leaving 5 out.
		body = ajax("verbo=hierbrowser&hierStatus=2,5," + a + "&docStart=" + b + "&backward=1&hierCount=2");
		assertContains("<hier ndoc=\"" + a + "\"", body);
		assertContains("\"/><hier ndoc=\"" + b + "\"", body);
		assertLacks("ndoc=\"5\"", body);

		// Toggling 5 again closes it, leaving only a open, and a is no longer shown under the
		// closed 5.
		body = ajax("verbo=hierbrowser&hierStatus=2,5," + a + "&docToggle=5");
		assertEquals("1," + a, attr(body, "hierStatus"));
		assertLacks("ndoc=\"" + a + "\"", body);
	}

	// ---- thesaurus

	@Test
	public void showthesAddsNavigatesAndDeletesRelations() throws Exception {
		// Finanza gets one document, so its frequenza below is 1.
		newDoc("Finanziamento", "Finanza", 0);
		addNT("Economia", "Finanza");
		addNT("Economia", "Banche");
		addNT("Banche", "Credito");
		// cPath gives the path above startkey. The reply lists Economia's NT terms in alphabetical
		// order and repeats the path as thpath nodes.
		String body = showthes("xverb=NT&relation=NT&cPath=" + encode("|Radice") + "&startkey=Economia");
		assertContains("<thes chiave=\"Radice\" nome=\"Economia\">\n<thes chiave=\"Banche\"/>\n<thes chiave=\"Finanza\"/>\n</thes>", body);
		assertContains("<thpath chiave=\"doc_voceindice\"><nodo nome=\"Radice\"/><nodo nome=\"Economia\"/></thpath>", body);
		assertContains("<thes chiave=\"Economia\"/>", related("Finanza", "BT"));

		// the paths below a term, a page at a time: pos and count say what lies before and after; frequenza: the documents of the term
		body = showthes("startkey=Economia");
		// coord joins a term, the rule ~r01 and the child, and it is the key from which a later
		// page can start.
		assertContains("<thes chiave=\"Economia\" frequenza=\"0\" coord=\"Economia ~r01 Banche\">\n<thes chiave=\"Banche\" relnum=\"1\" reldes=\"NT\" frequenza=\"0\">\n</thes>\n"
				+ "<thes chiave=\"Finanza\" relnum=\"1\" reldes=\"NT\" frequenza=\"1\" coord=\"Economia ~r01 Finanza\">\n</thes>\n</thes>\n<thes descr=\"--- Fine lista ---\"></thes>", body);
		assertEquals("0", attr(body, "pos"));
		// Starting from Finanza's coord with keylower=1 and keyCount=1 returns a page with one
		// entry before it, so pos is 1.
		body = showthes("keyCount=1&startkey=" + encode("Economia ~r01 Finanza") + "&keylower=1");
		assertEquals("1", attr(body, "pos"));

		// a term with narrower terms stays, a leaf goes with its BT
		body = showthes("xverb=delete&startkey=Economia&mycPath=Banche&relation=NT&cPath=" + encode("|Radice|Economia"));
		// Deleting Banche is refused with thesauro_integrity because Credito still lies below it.
		assertContains("<errtype>thesauro_integrity</errtype>", body);
		// Finanza is a leaf, so deleting it removes both Economia's NT and the reciprocal BT.
		showthes("xverb=delete&startkey=Economia&mycPath=Finanza&relation=NT&cPath=" + encode("|Radice|Economia"));
		assertLacks("Finanza", related("Economia", "NT"));
		assertLacks("Economia", related("Finanza", "BT"));
		assertContains("<thes chiave=\"Banche\"/>", related("Economia", "NT"));
	}

	@Test
	public void thesauroResponseKeepsTheListOfATerm() throws Exception {
		// Every request shares this lookup_campi. As the checks on related show, terms added with
		// lookup_fieldVal become NT terms of Enti.
		String enti = "verbo=thesauro_response&lookup_campi=" + encode("Enti|1|doc_voceindice|[doc_voceindice]") + "&";
		for (String t : new String[] { "Province", "Comuni", "Regioni" })
			assertContains("<titolo indice=\"1\" testo=\"" + t + "\" campo=\"[doc_voceindice]\" frequenza=\"0\"/>", ajax(enti + "xverb=new&lookup_fieldVal=" + t));
		// Terms are listed in alphabetical order, two per page. The first page has nothing before
		// it, hence enablePrev is false.
		String body = ajax(enti + "keyCount=2");
		assertContains("<titolo indice=\"1\" testo=\"Comuni\" campo=\"[doc_voceindice]\" frequenza=\"0\"/><titolo indice=\"2\" testo=\"Province\"", body);
		assertEquals("false", attr(body, "enablePrev"));
		assertEquals("true", attr(body, "enableNext"));
		// next, given the firstKey and lastKey of the current page, moves on one term to Province
		// and Regioni. Regioni is the last term, so enableNext is false.
		body = ajax(enti + "keyCount=2&xverb=next&firstKey=Comuni&lastKey=Province");
		assertContains("testo=\"Province\" campo=\"[doc_voceindice]\" frequenza=\"0\"/><titolo indice=\"2\" testo=\"Regioni\"", body);
		assertEquals("true", attr(body, "enablePrev"));
		assertEquals("false", attr(body, "enableNext"));
		body = ajax(enti + "keyCount=2&xverb=prev&firstKey=Province&lastKey=Regioni");
		assertEquals("Comuni", attr(body, "firstKey"));
		// seek starts the page at the first term at or after the prefix Reg.
		body = ajax(enti + "keyCount=2&xverb=seek&startkey=Reg");
		assertContains("<titolo indice=\"1\" testo=\"Regioni\"", body);

		// rename takes <new>|<old>. The new name takes over the BT to Enti, and the old name
		// leaves Enti's NT list.
		body = ajax(enti + "xverb=rename&lookup_fieldVal=" + encode("<Citta>|<Comuni>"));
		assertContains("<titolo indice=\"1\" testo=\"Citta\"", body);
		assertContains("<thes chiave=\"Enti\"/>", related("Citta", "BT"));
		assertLacks("Comuni", related("Enti", "NT"));

		// rights: GEN-D1-RIS32 (inserts) is the user's, GEN-D1-RIS30 (removes) is not
		body = ajax(enti + "lookup_new=GEN-D1-RIS32%7CGEN-D1-RIS30&xverb=remove&lookup_fieldVal=" + encode("Citta or Regioni"));
		// With only the insert right, the remove is not carried out and Regioni is still listed.
		assertContains("<funzionalita_disponibili ins_record_thvincolato=\"true\"/>", body);
		assertContains("testo=\"Regioni\"", body);
		// After this request, Quartieri does not appear under Enti, and the remove that follows,
		// sent without lookup_new, does take out Citta and Regioni, leaving only Province.
		ajax(enti + "lookup_new=disableAll&xverb=new&lookup_fieldVal=Quartieri");
		ajax(enti + "xverb=remove&lookup_fieldVal=" + encode("Citta or Regioni"));
		assertContains("<thes chiave=\"Enti\" nome=\"Enti\">\n<thes chiave=\"Province\"/>\n</thes>", showthes("xverb=NT&relation=NT&startkey=Enti&cPath=%7CEnti"));
		assertLacks("Regioni", related("Enti", "NT"));
	}

	@Test
	public void theditSavesANode() throws Exception {
		// Each rels entry is a rule number, -1 and a term, and entries are separated by |. Per the
		// class comment, rule 1 is NT with the reciprocal BT and rule 3 is RT.
		String save = "verbo=thedit&keypath=doc_voceindice&relRules=2,1,3&xverb=save&name=Sanita&rels=";
		String body = ajax(save + encode("1,-1,Sanita mentale|3,-1,Assistenza"));
		assertEquals("1,-1,Sanita mentale|3,-1,Assistenza", attr(body, "rels"));
		assertContains("<thes chiave=\"Sanita\"/>", related("Assistenza", "RT"));
		assertContains("<thes chiave=\"Sanita\"/>", related("Sanita mentale", "BT"));

		// Saving again replaces the node's relations: the RT to Assistenza goes and Sanita
		// pubblica is added.
		body = ajax(save + encode("1,-1,Sanita mentale|1,-1,Sanita pubblica"));
		assertEquals("1,-1,Sanita mentale|1,-1,Sanita pubblica", attr(body, "rels"));
		assertEquals("", related("Assistenza", "RT"));
		assertContains("<thes chiave=\"Sanita\"/>", related("Sanita pubblica", "BT"));

		// loading: the node and its neighbours by name; a name not found gives the nearest node
		body = ajax("verbo=thedit&keypath=doc_voceindice&name=" + encode("Sanita mentale"));
		// Loading Sanita mentale shows its reciprocal relation, rule 2 to Sanita, and its
		// neighbours in key order as prev and next.
		assertEquals("2,-1,Sanita", attr(body, "rels"));
		assertEquals("Sanita", attr(body, "prev"));
		assertEquals("Sanita pubblica", attr(body, "next"));
		assertEquals("Sanita", attr(ajax("verbo=thedit&keypath=doc_voceindice&name=Sanit"), "name"));
	}

	/** The observer of a loadingbar reply, polled until its job ends; the next reply. */
	private Reply pollToTheEnd(String body) throws Exception {
		// If the first reply already holds a stopDate, the job ended before it, so polling is
		// skipped.
		if (!body.contains("<stopDate>"))
			poll(body, "&transformJava=ajax", "<stopDate>");
		// This last request to the observer returns the job's output together with its content
		// type.
		return request("application/generic/engine/generic", "transformJava=ajax&verbo=loadingbar&observerId=" + attr(body, "observerId"), USER, PASSWORD, null, null);
	}

	private String importTh(byte[] zip) throws Exception {
		// The zip is posted as a multipart file. The immediate reply is the loadingbar page, and
		// the import report comes with the final poll.
		String body = postForm("verbo", "thimp_response", "transformJava", "ajax", "importFileTH", new FilePart("th.zip", zip)).body;
		assertContains("<title>\nImport Thesaurus\n</title>", body);
		return pollToTheEnd(body).body;
	}

	@Test
	public void thexpExportsAndThimpImportsTheThesaurus() throws Exception {
		addNT("Trasporti", "Ferrovie");
		addNT("Trasporti", "Porti");
		// The export runs as a job, and the final loadingbar reply is the zip itself, turned back
		// into bytes with ISO-8859-1.
		Reply r = pollToTheEnd(ajax("verbo=thexp_response"));
		assertEquals("application/zip", r.contentType);
		byte[] zip = r.body.getBytes(StandardCharsets.ISO_8859_1);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals("xdocwaydoc.txt", in.getNextEntry().getName());
		String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("\r\n[doc_voceindice]\r\n"));
		// Lines end in CRLF. A quoted term sits on its own line, followed by the relation name and
		// a tab before each related term; continuation lines leave the name out.
		assertContains("\r\n\"Trasporti\"\r\n NT\t \"Ferrovie\"\r\n\t \"Porti\"\r\n", text);
		assertContains("\r\n\"Porti\"\r\n BT\t \"Trasporti\"\r\n", text);

		// The thesaurus is changed after the export so the import can be seen replacing it: Porti
		// returns, and Aeroporti is missing from the exact NT list checked below.
		showthes("xverb=delete&startkey=Trasporti&mycPath=Porti&relation=NT&cPath=" + encode("|Trasporti"));
		addNT("Trasporti", "Aeroporti");
		assertContains("<warnings>\n&lt;p&gt;Import completed&lt;/p&gt;\n</warnings>", importTh(zip));
		assertContains("<thes chiave=\"Trasporti\" nome=\"Trasporti\">\n<thes chiave=\"Ferrovie\"/>\n<thes chiave=\"Porti\"/>\n</thes>",
				showthes("xverb=NT&relation=NT&startkey=Trasporti&cPath=%7CTrasporti"));
		assertContains("<thes chiave=\"Trasporti\"/>", related("Porti", "BT"));
	}

	@Test
	public void thimpReportsTheLinesItCannotImport() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(b);
		zip.putNextEntry(new ZipEntry("th.txt"));
		zip.write("[doc_voceindice]\r\n\"Cultura\"\r\n NT\t \"Musei\"\r\n\r\n\"Teatri\"\r\n\t \"Lirica\"\r\n".getBytes(StandardCharsets.ISO_8859_1));
		zip.close();
		String body = importTh(b.toByteArray());
		// The report is escaped HTML inside the XML and gives the key name, the term and the
		// relation of the failing line.
		assertContains("&lt;p&gt;&lt;b&gt;Errors&lt;/b&gt;&lt;/p&gt;KN=[doc_voceindice]&lt;br/&gt;", body);
		assertContains("T1=[Teatri]&lt;br/&gt;", body);
		assertContains("RL=[]&lt;br/&gt;", body);
		assertContains("Line number: 6&lt;br/&gt;", body);
		// The valid lines before the error are still imported.
		assertContains("<thes chiave=\"Musei\"/>", related("Cultura", "NT"));
		assertLacks("Lirica", related("Teatri", "NT"));
	}
}
