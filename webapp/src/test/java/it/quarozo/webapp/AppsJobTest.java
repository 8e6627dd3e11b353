package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The verbs of the it.quarozo.apps framework through its servlet (AppsServlet at
 * application/apps/engine/*) against the stand-in, on data made by the tests. Raw XML comes to
 * an agent of allowedTransformerAgents (HCAPI) on the even port of the harness; a browser gets
 * the page transformed with the default XSL.
 */
public class AppsJobTest extends JobTest {
	/**
	 * The mapping sits two levels deep inside the context, as AppsServlet requires.
	 */
	private static final String ENGINE = "application/apps/engine/apps";
	/** an allowed agent of it.quarozo.apps.properties: raw XML */
	private static final String AGENT = "HCAPI/1.0 (AppsJobTest)";

	/** a query string of name, value pairs, encoded */
	private static String q(String... nameValues) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Expects an even number of arguments. Names and values are both encoded.
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(encode(nameValues[i])).append('=').append(encode(nameValues[i + 1]));
		return sb.toString();
	}

	private Reply apps(String query, String user) throws Exception {
		return request(ENGINE, query, user, user, AGENT, null);
	}

	/** the raw XML of a verb run as the seed user; fails unless 200 text/xml */
	private String xml(String... nameValues) throws Exception {
		Reply r = apps(q(nameValues), USER);
		assertEquals(r.body, 200, r.status);
		assertTrue(r.contentType, r.contentType.startsWith("text/xml"));
		// The exact prolog: ISO-8859-1, the default XSL two folders up from the engine, then the
		// <response> root.
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"../../generic/formatter/factory/default.xsl\"?>\n<response "));
		return r.body;
	}

	/** the selection id of a query (queryPlain) */
	private String select(String query) throws Exception {
		Reply r = apps(q("verbo", "queryPlain", "query", query), USER);
		assertEquals(r.body, 200, r.status);
		// queryPlain replies "selid,count", so the id is everything before the comma.
		return r.body.substring(0, r.body.indexOf(','));
	}

	/** a new document from the skeleton "doc" (docEdit new, then showdoc): its physical number */
	private int newDoc(String... coordinates) throws Exception {
		// The first 8 slots are the fixed parameters. The coordinates follow them unchanged.
		String[] p = new String[coordinates.length + 8];
		System.arraycopy(new String[] { "verbo", "docEdit", "xverb", "new", "skeleton", "doc", "nextVerb", "showdoc" }, 0, p, 0, 8);
		System.arraycopy(coordinates, 0, p, 8, coordinates.length);
		// nextVerb=showdoc makes the reply carry the new document's physDoc.
		return Integer.parseInt(attr(xml(p), "physDoc"));
	}

	@Test
	public void query() throws Exception {
		String body = xml("verbo", "query", "query", "[doc_oggetto]=accesso", "[doc_tipo]", "arrivo");
		assertEquals("1", attr(body, "count"));
		String a = attr(body, "selid");
		// The first search of a session gets uid A at level 1.
		assertContains("<ricerca liv=\"1\" open=\"0\" tdata=\"9\" riferimento=\"" + a + "\" totale=\"1\" uid=\"A\" descr=\"[doc_oggetto]=accesso e arrivo\"></ricerca>", body);
		assertContains("descr=\" xdocwaydoc \"", body);
		// a search under search A (selid: its uid) goes into the tree as its child B
		body = xml("verbo", "query", "query", "[doc_tipo]=partenza", "sele", attr(body, "sele"), "selid", "A");
		assertContains("uid=\"A\" descr=\"[doc_oggetto]=accesso e arrivo\"><ricerca liv=\"2\" open=\"0\" tdata=\"17\" riferimento=\"" + attr(body, "selid") + "\" totale=\"1\" uid=\"B\" descr=\"[doc_tipo]=partenza\"></ricerca></ricerca>", body);
	}

	@Test
	public void queryExtensions() throws Exception {
		int parent = newDoc(".oggetto", "Perizia geologica");
		// pos -1 saves a new document. relatedPhysDoc with relation 1 places it under parent.
		xml("verbo", "docEdit", "xverb", "save", "pos", "-1", "pne", "doc", ".oggetto", "Carotaggio del terreno", "relatedPhysDoc", "" + parent, "relation", "1");
		// findHier: the document and its descendants
		String body = xml("verbo", "query", "query", "[{findHier " + parent + " 1}]");
		assertEquals("2", attr(body, "count"));
		assertContains("descr=\"contenuto di 1\"", body);
		// findProj: the folders (numero) named by the cod_fasc of the arrivals
		assertEquals("1", attr(xml("verbo", "query", "query", "[{findProj /doc/rif_interni/rif/@cod_fasc=/fascicolo/@numero [doc_tipo]=arrivo}]"), "count"));
		// findQuery inside a [?SEL] value; findSubsel: positions 1 and 3 of a selection counted from its end
		assertEquals("2", attr(xml("verbo", "query", "query", "[doc_tipo]=arrivo OR [?SEL]=\"[{findQuery [doc_tipo]=partenza}]\""), "count"));
		// Both counts are 2: findSubsel on three documents, and the [?SEL] query.
		body = xml("verbo", "query", "query", "[{findSubsel [{findQuery [doc_tipo]={arrivo,partenza,interno}}] {A}1,3}]");
		assertEquals("2", attr(body, "count"));
		assertContains("<titolo ndoc=\"1\"", xml("verbo", "titleLookup", "selid", attr(body, "selid")));
		// findFromTitles: the nrecord of the arrivals and departures as a query; findLabel: a label
		assertEquals("2", attr(xml("verbo", "query", "query", "[docnrecord]=[{findFromTitles xdocwaydoc \"xml,/doc/@nrecord\" \" OR \" [{findQuery [doc_tipo]={arrivo,partenza}}] }]"), "count"));
		body = xml("verbo", "query", "query", "[{findLabel Carotaggi}{[doc_oggetto]=carotaggio}]");
		assertEquals("1", attr(body, "count"));
		assertContains("uid=\"A\" descr=\"Carotaggi\"", body);
	}

	@Test
	public void queryOptions() throws Exception {
		// qopt 0x200 and 0x400: the XML command of the query, XML or CSV
		Reply r = apps(q("verbo", "query", "qopt", "512", "query", "[doc_tipo]=arrivo"), USER);
		assertEquals("text/xml", r.contentType);
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp ack=\"1\" e=\"0\"><hits n=\"1\"><hit physdoc=\"1\"><doc "));
		r = apps(q("verbo", "query", "qopt", "1024", "query", "[doc_tipo]={arrivo,partenza}"), USER);
		assertEquals("text/csv", r.contentType);
		assertEquals("1;doc;0000001\n2;doc;0000002\n", r.body);
		// qopt 0x100: the query with the SQL extension
		assertEquals("1", attr(xml("verbo", "query", "qopt", "256", "query", "[doc_tipo]=interno"), "count"));
	}

	@Test
	public void queryPlainAndMerger() throws Exception {
		Reply r = apps(q("verbo", "queryPlain", "query", "[doc_tipo]=partenza"), USER);
		// The selection id starts with 3se, and the count follows the comma.
		assertTrue(r.body, r.body.matches("3se\\w+,1"));
		// no query: the number of documents of the archive
		assertTrue(apps("verbo=queryPlain", USER).body.matches(",\\d+"));
		// two searches made elsewhere, one per archive, merged in one tree under their archives
		String body = xml("verbo", "queryMerger", "db", "xdocwaydoc,acl", "idList", "3seX,3seY", "countList", "2,3", "queryList", "[doc_tipo]=arrivo,[persint_cognome]=rossi");
		assertEquals("query", attr(body, "verbo"));
		// The merged searches take uids C and D, because A and B go to the two archive nodes.
		assertEquals("C,D", attr(body, "selid"));
		assertContains("uid=\"B\" descr=\"acl\"><ricerca liv=\"2\" open=\"0\" tdata=\"17\" riferimento=\"3seY\" totale=\"3\" uid=\"D\" descr=\"[persint_cognome]=rossi\"></ricerca></ricerca>", body);
		assertContains("uid=\"A\" descr=\"xdocwaydoc\"><ricerca liv=\"2\" open=\"0\" tdata=\"16\" riferimento=\"3seX\" totale=\"2\" uid=\"C\" descr=\"[doc_tipo]=arrivo\"></ricerca></ricerca>", body);
		// the three lists must be as long
		assertEquals(500, apps(q("verbo", "queryMerger", "idList", "3seX", "countList", "2,3", "queryList", "a"), USER).status);
	}

	@Test
	public void showdoc() throws Exception {
		String sel = select("[doc_tipo]={arrivo,partenza}");
		// a selection not in the tree is read from its end
		String body = xml("verbo", "showdoc", "selid", sel, "pos", "0");
		assertEquals("2", attr(body, "physDoc"));
		assertContains("<oggetto>Risposta alla richiesta di accesso agli atti</oggetto>", body);
		// no selection: the physical document pos+1; asText: the document as an attribute
		body = xml("verbo", "showdoc", "pos", "2", "xverb", "asText");
		assertEquals("3", attr(body, "physDoc"));
		assertContains("&lt;oggetto&gt;Variazione di bilancio del primo trimestre&lt;/oggetto&gt;", attr(body, "asText"));
		assertFalse(body, body.contains("<doc "));
	}

	@Test
	public void showindex() throws Exception {
		String body = xml("verbo", "showindex", "keypath", "doc_tipo");
		assertContains("<vocabolario chiave=\" arrivo\" frequenza=\"1\" />\n<vocabolario chiave=\" interno\" frequenza=\"1\" />\n<vocabolario chiave=\" partenza\" frequenza=\"1\" />", body);
		// within a selection
		body = xml("verbo", "showindex", "keypath", "doc_tipo", "selid", select("[doc_tipo]={arrivo,interno}"));
		// The blank line and the closing tag right after interno show that partenza is absent
		// within the selection.
		assertContains("\n<vocabolario chiave=\" arrivo\" frequenza=\"1\" />\n<vocabolario chiave=\" interno\" frequenza=\"1\" />\n\n</response>", body);
		// total: the sum of the frequencies and the number of keys
		assertContains("<vocabolario chiave=\"*\" frequenza=\"3\" descr=\"3 termini\" />", xml("verbo", "showindex", "keypath", "docnrecord", "xverb", "total", "selid", select("[doc_oggetto]=accesso")));
	}

	@Test
	public void hierBrowser() throws Exception {
		int parent = newDoc(".oggetto", "Progetto esecutivo");
		xml("verbo", "docEdit", "xverb", "save", "pos", "-1", "pne", "doc", ".oggetto", "Computo metrico", "relatedPhysDoc", "" + parent, "relation", "1");
		// hierStatus is expected back exactly as it was sent.
		String body = xml("verbo", "hierBrowser", "docStart", "" + parent, "hierStatus", "1," + parent);
		assertEquals("1," + parent, attr(body, "hierStatus"));
		assertTrue(body, Pattern.compile("<hier ndoc=\"" + parent + "\" flags=\"\\d\" title=\"varie\\|epn\\| - Progetto esecutivo[^>]*/><hier ndoc=\"\\d+\" flags=\"\\d\" title=\"\\|epn\\| - Computo metrico").matcher(body).find());
	}

	@Test
	public void titleAndDocLookup() throws Exception {
		String body = xml("verbo", "titleLookup", "selid", select("[doc_tipo]={arrivo,interno}"), "pos", "1");
		assertEquals("2", attr(body, "count"));
		assertContains("\n<titolo ndoc=\"3\" testo=\"interno|epn|2024-QRZCAOO-0000003 - Variazione di bilancio del primo trimestre|", body);
		// pos 1 of the two titles from the end starts after document 1, so it must not appear.
		assertFalse(body, body.contains("ndoc=\"1\""));
		// one element of each document of keylist, those matching one of the criteria
		body = xml("verbo", "docLookup", "keylist", "|1||2||3|", "inBoundary", "|", "outBoundary", ";", "listElements", "/doc/oggetto", "listCriteria", "Risposta;bilancio");
		assertEquals("Risposta alla richiesta di accesso agli atti;Variazione di bilancio del primo trimestre", attr(body, "keylist"));
	}

	@Test
	public void docEditFromSkeleton() throws Exception {
		// new: the skeleton filled, the empty note removed, a serial for nrecord; the subject added to its dictionary
		int d = newDoc(".oggetto", "Nomina del collaudatore", ".note", "", "pne", "doc", "dictNodeList", ".oggetto");
		assertContains("<dtl dtype=\"added\" dval=\"0\"/>", Xway.command("xdocwaydoc", "<cmd c=\"9\" bits=\"2\" fn=\"XML,/doc/oggetto\" key=\"Nomina del collaudatore\"/>"));
		String doc = Xway.doc(d);
		// The empty note is gone, nrecord gets 7 digits, and classif comes from the skeleton.
		assertTrue(doc, doc.matches("(?s).*<doc annullato=\"no\" bozza=\"no\" cod_amm_aoo=\"QRZCAOO\" nrecord=\"\\d{7}\" tipo=\"varie\">\\s*<oggetto>Nomina del collaudatore</oggetto>\\s*<classif cod=\"01/01\"/>\\s*</doc>\\s*"));
		// insert: the empty form
		assertContains(" pne=\"doc\" pnce=\"\" lock=\"\"", xml("verbo", "docEdit", "xverb", "insert", "pne", "doc"));
		// lock (a load), then save with the lock code, which unlocks
		String body = xml("verbo", "docEdit", "xverb", "lock", "pos", "" + (d - 1));
		String lock = attr(body, "lock");
		assertTrue(lock, lock.length() > 0);
		assertContains("<oggetto>Nomina del collaudatore</oggetto>", body);
		xml("verbo", "docEdit", "xverb", "save", "pos", "" + (d - 1), "lock", lock, "xmlDoc", "<doc tipo=\"varie\"><oggetto>Nomina del nuovo collaudatore</oggetto></doc>");
		assertContains("<doc tipo=\"varie\"><oggetto>Nomina del nuovo collaudatore</oggetto></doc>", Xway.doc(d));
		// update: the document given plus the coordinates
		xml("verbo", "docEdit", "xverb", "update", "pos", "" + (d - 1), "xmlDoc", "<doc tipo=\"varie\"><oggetto>Collaudo</oggetto></doc>", ".@anno", "2025");
		assertContains("<doc anno=\"2025\" tipo=\"varie\"><oggetto>Collaudo</oggetto></doc>", Xway.doc(d));
		// spot: the document as an attribute; unlock
		body = xml("verbo", "docEdit", "xverb", "spot", "pos", "" + (d - 1));
		assertEquals("<doc anno=\"2025\" tipo=\"varie\"><oggetto>Collaudo</oggetto></doc>", attr(body, "xmlDoc").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\""));
		xml("verbo", "docEdit", "xverb", "unlock", "pos", "" + (d - 1), "lock", attr(body, "lock"));
		// After the unlock another user can lock it again, so the reply is 200.
		assertEquals(200, apps(q("verbo", "docEdit", "xverb", "lock", "pos", "" + (d - 1)), "segreteria").status);
	}

	@Test
	public void docEditLockedByAnother() throws Exception {
		int d = newDoc(".oggetto", "Ordinanza di chiusura");
		// Without xverb, docEdit loads and locks the document for the seed user.
		String lock = attr(xml("verbo", "docEdit", "pos", "" + (d - 1)), "lock");
		// another user can neither save nor unlock it: the error reaches the Errlet page
		Reply r = apps(q("verbo", "docEdit", "xverb", "save", "pos", "" + (d - 1), "xmlDoc", "<doc><oggetto>x</oggetto></doc>"), "segreteria");
		assertEquals(500, r.status);
		assertContains("<h1>Errore 500</h1>", r.body);
		assertContains("bloccato da mrossi", r.body);
		// A wrong lock code from another user fails just like a missing one.
		assertEquals(500, apps(q("verbo", "docEdit", "xverb", "unlock", "pos", "" + (d - 1), "lock", "0"), "segreteria").status);
		assertContains("<oggetto>Ordinanza di chiusura</oggetto>", Xway.doc(d));
		// Releases the lock taken above with its own code.
		xml("verbo", "docEdit", "xverb", "unlock", "pos", "" + (d - 1), "lock", lock);
	}

	@Test
	public void docEditOnASelection() throws Exception {
		int a = newDoc(".oggetto", "Sopralluogo primo");
		int b = newDoc(".oggetto", "Sopralluogo secondo");
		String sel = select("[doc_oggetto]=sopralluogo");
		String lock = attr(xml("verbo", "docEdit", "selid", sel, "pos", "0"), "lock");
		// save@sel: saves the first one, then locks and shows the next one
		String body = xml("verbo", "docEdit", "xverb", "save@sel", "selid", sel, "pos", "0", "lock", lock, "xmlDoc", "<doc><oggetto>Sopralluogo primo eseguito</oggetto></doc>");
		assertContains("<doc><oggetto>Sopralluogo primo eseguito</oggetto></doc>", Xway.doc(a));
		assertEquals("1", attr(body, "pos"));
		assertContains("<oggetto>Sopralluogo secondo</oggetto>", body);
		// unlock@sel: unlocks it and moves on
		body = xml("verbo", "docEdit", "xverb", "unlock@sel", "selid", sel, "pos", "1", "lock", attr(body, "lock"));
		// After unlock@sel the second document is free, so another user's save succeeds.
		assertEquals(200, apps(q("verbo", "docEdit", "xverb", "save", "pos", "" + (b - 1), "xmlDoc", "<doc><oggetto>Sopralluogo annullato</oggetto></doc>"), "segreteria").status);
		// remove in a selection, then (nextVerb) the document now at that place of the selection
		body = xml("verbo", "docEdit", "xverb", "remove", "selid", sel, "pos", "1", "nextVerb", "showdoc");
		// The removed document's file is gone from the archive folder.
		assertFalse(new File(server.dataDir(), "xdocwaydoc/docs/" + b + ".xml").exists());
		assertEquals("1", attr(body, "count"));
		assertEquals("" + a, attr(body, "physDoc"));
	}

	@Test
	public void docEditRemoveHierAndMime() throws Exception {
		int parent = newDoc(".oggetto", "Pratica edilizia");
		xml("verbo", "docEdit", "xverb", "save", "pos", "-1", "pne", "doc", ".oggetto", "Variante alla pratica", "relatedPhysDoc", "" + parent, "relation", "1");
		String sel = select("[doc_oggetto]=variante");
		int child = Integer.parseInt(attr(xml("verbo", "showdoc", "selid", sel, "pos", "0"), "physDoc"));
		// removeHier takes the descendants too, and queryPlain then finds none (",0").
		Reply r = apps(q("verbo", "docEdit", "xverb", "removeHier", "pos", "" + (parent - 1), "nextVerb", "queryPlain", "query", "[doc_oggetto]=pratica"), USER);
		assertTrue(r.body, r.body.endsWith(",0"));
		assertFalse(new File(server.dataDir(), "xdocwaydoc/docs/" + parent + ".xml").exists());
		assertFalse(new File(server.dataDir(), "xdocwaydoc/docs/" + child + ".xml").exists());

		xml("verbo", "docEdit", "xverb", "save", "pos", "-1", "xmlDoc", "<doc xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\" id=\"DL7\"><oggetto>Determina allegata</oggetto><files><xw:file name=\"9.pdf\"/></files></doc>");
		int d = Integer.parseInt(attr(xml("verbo", "showdoc", "selid", select("[doc_oggetto]=determina"), "pos", "0"), "physDoc"));
		// asXml: the document alone; as<mime>: named by its id, without its files
		r = apps(q("verbo", "docEdit", "xverb", "asXml", "pos", "" + (d - 1)), USER);
		assertEquals("text/xml", r.contentType);
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<doc id=\"DL7\""));
		assertContains("<xw:file name=\"9.pdf\"/>", r.body);
		// Sent directly so the raw headers, Content-Disposition included, can be read.
		HttpResponse<String> h = send(HttpRequest.newBuilder(URI.create(server.url() + ENGINE + "?" + q("verbo", "docEdit", "xverb", "asapplication/xml:ulck", "pos", "" + (d - 1)))));
		assertEquals("application/xml", h.headers().firstValue("Content-Type").get());
		// The file name is the document's id plus the subtype of the requested MIME type: DL7.xml.
		assertEquals("inline; filename=\"DL7.xml\"", h.headers().firstValue("Content-Disposition").get());
		assertContains("<oggetto>Determina allegata</oggetto><files/></doc>", h.body());
	}

	@Test
	public void docEditAsXmlAndMimeInTheDeclaredEncoding() throws Exception {
		int d = newDoc(".oggetto", "Verifica di agibilità");
		// The accented letter must survive both asXml and as<mime> in the declared encoding.
		assertContains("<oggetto>Verifica di agibilità</oggetto>", apps(q("verbo", "docEdit", "xverb", "asXml", "pos", "" + (d - 1)), USER).body);
		assertContains("<oggetto>Verifica di agibilità</oggetto>", apps(q("verbo", "docEdit", "xverb", "asapplication/xml:ulck", "pos", "" + (d - 1)), USER).body);
	}

	/** an authenticated request of the seed user as an allowed agent */
	private static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
		// Basic credentials and the body both use ISO-8859-1, the encoding the engine declares.
		b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1))).header("User-Agent", AGENT);
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void attach() throws Exception {
		// a document saved with a file uploaded (multipart), then the file through attach
		Reply r = multipart(ENGINE, AGENT, "verbo", "docEdit", "xverb", "save", "pos", "-1", "pne", "doc", ".oggetto", "Relazione geotecnica", ".files.xw:file.@name", "relazione.txt",
				"filedata.files.xw:file.@name", new FilePart("relazione.txt", "Strati di argilla e sabbia".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(r.body, 200, r.status);
		String body = xml("verbo", "showdoc", "selid", select("[doc_oggetto]=geotecnica"), "pos", "0");
		String id = attr(body, "name");
		// The stored name is a number plus the original extension.
		assertTrue(id, id.matches("\\d+\\.txt"));
		// as<mime>: the document without its files (the upload declared the xw prefix)
		r = apps(q("verbo", "docEdit", "xverb", "asapplication/xml:ulck", "pos", "" + (Integer.parseInt(attr(body, "physDoc")) - 1)), USER);
		assertContains("<oggetto>Relazione geotecnica</oggetto><files/></doc>", r.body);

		r = apps(q("verbo", "attach", "id", id), USER);
		assertEquals(200, r.status);
		assertTrue(r.contentType, r.contentType.startsWith("text/plain"));
		assertEquals("Strati di argilla e sabbia", r.body);
		// a missing file: the error reaches the Errlet page
		r = apps(q("verbo", "attach", "id", "999.txt"), USER);
		assertEquals(500, r.status);
		assertContains("<p class=\"message\">Allegato 999.txt inesistente</p>", r.body);
	}

	@Test
	public void collect() throws Exception {
		String sel = select("[doc_tipo]={arrivo,partenza,interno}");
		// createAdd: a new folder with positions 1 and 3 of the selection (from its end: docs 3, 1)
		String body = xml("verbo", "collect", "xverb", "createAdd", "cName", "istruttoria", "selid", sel, "keylist", "1,3");
		assertEquals("2", attr(body, "cCount"));
		assertEquals("istruttoria", attr(body, "cList"));
		// open: its selection; openAdd: one more, already there or not
		String cId = attr(xml("verbo", "collect", "xverb", "open", "cName", "istruttoria"), "cId");
		body = xml("verbo", "titleLookup", "selid", cId);
		assertContains("<titolo ndoc=\"3\"", body);
		assertContains("<titolo ndoc=\"1\"", body);
		assertFalse(body, body.contains("ndoc=\"2\""));
		// openAdd adds document 2, giving 3 in all.
		assertEquals("3", attr(xml("verbo", "collect", "xverb", "openAdd", "cName", "istruttoria", "selid", sel, "keylist", "2"), "cCount"));
		// show; saveas, save and remove; copy, move
		cId = attr(xml("verbo", "collect", "xverb", "show", "cName", "istruttoria"), "cId");
		assertEquals("copia,istruttoria", attr(xml("verbo", "collect", "xverb", "saveas", "cName", "copia", "cId", cId), "cList"));
		assertEquals("copia,istruttoria", attr(xml("verbo", "collect", "xverb", "save", "cName", "copia", "cId", select("[doc_tipo]=interno")), "cList"));
		assertEquals("1", attr(xml("verbo", "titleLookup", "selid", attr(xml("verbo", "collect", "xverb", "open", "cName", "copia"), "cId")), "count"));
		assertEquals("istruttoria", attr(xml("verbo", "collect", "xverb", "remove", "cName", "copia"), "cList"));
		assertEquals("bozza,istruttoria", attr(xml("verbo", "collect", "xverb", "copy", "cParam", "(p:0)(d:istruttoria)(o:0)(c:bozza)"), "cList"));
		assertEquals("definitiva,istruttoria", attr(xml("verbo", "collect", "xverb", "move", "cName", "bozza", "cParam", "(p:0)(d:bozza)(o:0)(c:definitiva)"), "cList"));
		// create, then list
		assertEquals("definitiva,istruttoria,vuota", attr(xml("verbo", "collect", "xverb", "create", "cName", "vuota"), "cList"));
		assertEquals("vuota", attr(xml("verbo", "collect", "xverb", "open", "cName", "vuota"), "cName"));
		// public: a copy among the public folders, open with cIsPublic=1
		xml("verbo", "collect", "xverb", "public", "cParam", "(p:1)(d:istruttoria)(o:0)(c:comune)");
		assertEquals("comune", attr(xml("verbo", "collect", "cIsPublic", "1"), "cList"));
		assertEquals("3", attr(xml("verbo", "titleLookup", "selid", attr(xml("verbo", "collect", "xverb", "open", "cName", "comune", "cIsPublic", "1"), "cId")), "count"));
		// Public folders do not appear in the private list.
		assertFalse(xml("verbo", "collect", "xverb", "list").contains("comune"));
	}

	@Test
	public void export() throws Exception {
		File dir = Files.createTempDirectory("quarozo-export").toFile();
		String sel = select("[doc_tipo]={arrivo,partenza}");
		Reply r = apps(q("verbo", "export", "selid", sel, "path", dir.getAbsolutePath(), "jobTitle", "Esportazione di prova"), USER);
		assertEquals(200, r.status);
		// export answers with a form to watch.jsp, and its value is the observer id.
		assertContains("action=\"../../../engine/watch.jsp\"", r.body);
		String page = watch(attr(r.body, "value"));
		assertContains("<h1>Esportazione di prova</h1>", page);
		assertContains("<tr><th>Avanzamento</th><td> 2/2</td></tr>", page);
		// The exported files are named archive_physical number.html.
		String exported = new String(Files.readAllBytes(new File(dir, "xdocwaydoc_2.html").toPath()), StandardCharsets.ISO_8859_1);
		assertContains("Risposta alla richiesta di accesso agli atti", exported);
		assertTrue(new File(dir, "xdocwaydoc_1.html").isFile());
		// The folder is deleted so that the next export points at a path that no longer exists.
		WebappServer.delete(dir);
		// a folder that does not exist: the job ends with the error
		page = watch(attr(apps(q("verbo", "export", "selid", sel, "path", dir.getAbsolutePath()), USER).body, "value"));
		assertContains("<h2>Stato</h2><pre>\njava.io.FileNotFoundException: " + dir.getAbsolutePath(), page);
		// filename: the server exports the selection to a file
		page = watch(attr(apps(q("verbo", "export", "selid", sel, "filename", "/x/atti.xml"), USER).body, "value"));
		assertContains("dtype=\"count\" dval=\"2\"", page);
	}

	/** engine/watch.jsp of an observer, followed until the job ends */
	private String watch(String id) throws Exception {
		// At most 51 reads, 200 ms apart, so about 10 s. The last page is returned even if it
		// still refreshes.
		for (int i = 0; ; i++) {
			Reply r = request("engine/watch.jsp", "id=" + id, USER, PASSWORD, null, null);
			assertEquals(r.body, 200, r.status);
			// A refresh meta tag means the job is still running.
			if (!r.body.contains("http-equiv=\"refresh\"") || i == 50)
				return r.body;
			Thread.sleep(200);
		}
	}

	@Test
	public void batchCheck() throws Exception {
		// Processing instructions sit around the subject and after classif. The check is expected
		// to list cod and oggetto as unchecked.
		xml("verbo", "docEdit", "xverb", "save", "pos", "-1", "xmlDoc", "<doc nrecord=\".\" tipo=\"varie\"><oggetto><?xw-sc troppo lungo?>Collaudo statico<?xw-ec?></oggetto><classif cod=\"99\"/><?xw-ac @cod:codice inesistente?></doc>");
		String body = xml("verbo", "batchCheck", "selid", select("[doc_oggetto]=collaudo OR [doc_tipo]=arrivo"), "jobTitle", "Controllo");
		String id = attr(body, "observerId");
		// Polls the same observer up to 50 × 200 ms = 10 s, until <stopDate> appears.
		for (int i = 0; i < 50 && !body.contains("<stopDate>"); i++) {
			Thread.sleep(200);
			body = xml("verbo", "batchCheck", "observerId", id);
		}
		assertContains("<title>\nControllo\n</title>", body);
		// Arrival 0000001 must be checked with no findings.
		assertContains("<iu nrecord=\"0000001\">\n\n</iu>", body);
		assertTrue(body, Pattern.compile("<iu nrecord=\"\\d{7}\">\n<unchecked name=\"cod\">\n99</unchecked>\n<unchecked name=\"oggetto\">\nCollaudo statico</unchecked>\n").matcher(body).find());
	}

	@Test
	public void appDataAndXmlKeys() throws Exception {
		// The verb here is appData. AdminJobTest reaches the same data as appdata.
		assertEquals("versione=2", attr(xml("verbo", "appData", "xverb", "set", "appData", "versione=2"), "appData"));
		xml("verbo", "appData", "xverb", "add", "appData", ";revisione=1");
		assertEquals("versione=2;revisione=1", attr(xml("verbo", "appData", "xverb", "get"), "appData"));
		String body = xml("verbo", "XMLKeys");
		assertContains(" lang=\"it\">\n<container db=\"xdocwaydoc\"><field name=\"UD\">", body);
		assertContains("<pathelem value=\"/doc/@tipo/\" idxmode=\"0x00000008\" id=\"XML_", body);
		assertTrue(body, body.endsWith("</container></response>"));
	}

	@Test
	public void aBrowserGetsThePageAndErrorsTheErrlet() throws Exception {
		Reply r = request(ENGINE, q("verbo", "query", "query", "[doc_tipo]=arrivo"), USER, PASSWORD, BROWSER, null);
		assertEquals(200, r.status);
		assertTrue(r.contentType, r.contentType.startsWith("text/html"));
		assertContains("class=\"quarozo-response\"", r.body);
		assertContains("[doc_tipo]=arrivo", r.body);
		// an error inside a verb, and a wrong query
		r = apps(q("verbo", "query", "query", "[doc_tipo=arrivo"), USER);
		assertEquals(500, r.status);
		assertContains("<tr><th>Eccezione</th><td>java.sql.SQLException</td></tr>", r.body);
		assertContains("<tr><th>Servlet</th><td>apps</td></tr>", r.body);
		// a verb with no class
		r = apps("verbo=nonEsiste", USER);
		assertEquals(500, r.status);
		// The verb name starts the class name with a capital: nonEsiste becomes
		// it.quarozo.apps.NonEsiste.
		assertContains("it.quarozo.apps.NonEsiste", r.body);
		// an archive that does not exist: the server's error, no folder made
		r = apps(q("verbo", "queryPlain", "db", "nessuno", "query", "[doc_tipo]=arrivo"), USER);
		assertContains("<p class=\"message\">Archivio nessuno inesistente</p>", r.body);
		// A failed connect to an unknown archive must not create its folder.
		assertFalse(new File(server.dataDir(), "nessuno").exists());
	}
}
