package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search and show: the search form and tree, the search restricted by the user's
 * rights, the title lists, one document by selection or physical number, its history, and the
 * error page. Besides the seed documents, the archive holds one document of the Servizio
 * Ragioneria with a copy (CC) to Bianchi Anna of the Ufficio Protocollo, saved here.
 */
public class SearchShowJobTest extends JobTest {
	@BeforeClass
	public static void saveADocumentWithTwoRifs() throws Exception {
		// This is saved once for the class. It becomes physical number 6, the physDoc=6 used in
		// the history tests.
		Xway.save("<doc nrecord=\".\" tipo=\"interno\" num_prot=\"2024-QRZCAOO-0000009\" data_prot=\"20240312\" anno=\"2024\""
				+ " cod_amm_aoo=\"QRZCAOO\" annullato=\"no\" bozza=\"no\"><oggetto>Parere contabile sul regolamento dei tributi</oggetto><rif_interni>"
				+ "<rif diritto=\"RPA\" cod_persona=\"PI000003\" nome_persona=\"Verdi Luca\" cod_uff=\"SI000002\" nome_uff=\"Servizio Ragioneria\"/>"
				+ "<rif diritto=\"CC\" cod_persona=\"PI000002\" nome_persona=\"Bianchi Anna\" cod_uff=\"SI000001\" nome_uff=\"Ufficio Protocollo\"/></rif_interni><storia>"
				+ "<creazione cod_oper=\"PI000003\" oper=\"Verdi Luca\" cod_uff_oper=\"SI000002\" uff_oper=\"Servizio Ragioneria\" data=\"20240312\" ora=\"10:00:00\"/>"
				+ "<assegnazione_cc cod_persona=\"PI000002\" nome_persona=\"Bianchi Anna\" cod_uff=\"SI000001\" nome_uff=\"Ufficio Protocollo\" data=\"20240312\" ora=\"10:01:00\"/>"
				+ "</storia></doc>");
	}

	/**
	 * the body of query as one of the two people of the login segreteria (Bianchi Anna PI000002,
	 * Verdi Luca PI000003); the rights are read again, since the cache of the rights is by login
	 */
	String as(String matricola, String query) throws Exception {
		// FORCE_LOGIN makes the rights be read again. Both people share the login "segreteria", so
		// cached rights would be the other person's.
		Reply r = request(LoginJobTest.PATH, "matricola=" + matricola + LoginJobTest.FORCE_LOGIN + "&" + query, "segreteria", "segreteria", null, null);
		assertEquals(r.body, 200, r.status);
		return r.body;
	}

	/** the subject of each title of body, in order, joined by '/' */
	static String titles(String body) {
		StringBuilder sb = new StringBuilder();
		// Splitting on "<titolo " leaves the text before the first title as a chunk. Only chunks
		// starting with "indice=" are titles.
		for (String t : body.split("<titolo ")) {
			if (t.startsWith("indice="))
				sb.append(sb.length() > 0 ? "/" : "").append(attr(" " + t, "testo").replaceAll("^[^|]* - ([^ ]+).*", "$1"));
		}
		return sb.toString();
	}

	/** a selection of the documents doc (not folders): 6 4 3 2 1 in this order on the list */
	String selection() throws Exception {
		// The query is on doc_annullato, so folder 5 is left out.
		return attr(get("verbo=queryplain&transformJava=ajax&query=" + encode("[doc_annullato]=no")), "selid");
	}

	@Test
	public void searchFormAndTree() throws Exception {
		assertContains("<ricerca liv=\"0\" open=\"0\" tdata=\"0\" riferimento=\"\" totale=\"6\" uid=\"\" descr=\" xdocwaydoc \"/>", get("verbo=query&transformJava=ajax"));
		String body = get("verbo=query&transformJava=ajax&" + encode("[doc_oggetto]") + "=accesso");
		assertContains("count=\"3\"", body);
		// The search becomes a level-1 node under the root, pointing (riferimento) at the
		// selection just made.
		assertContains("<ricerca liv=\"1\" open=\"0\" tdata=\"8\" riferimento=\"" + attr(body, "selid") + "\" totale=\"3\" uid=\"A\" descr=\"accesso\"/></ricerca>", body);
		// sele describes the whole tree, so it holds the node's selid.
		assertContains(attr(body, "selid"), attr(body, "sele"));
	}

	@Test
	public void queryplain() throws Exception {
		String body = get("verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=accesso"));
		assertContains("verbo=\"showtitles\"", body);
		assertEquals("Approvazione/Risposta/Richiesta", titles(body));
		assertContains("count=\"3\"", body);
		// one hit: the document itself
		body = get("verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=bilancio"));
		assertContains("verbo=\"showdoc\"", body);
		assertContains("<oggetto>Variazione di bilancio del primo trimestre</oggetto>", body);
		// "di" is a stop word of the archive: the search is made again without it
		assertEquals("Risposta/Richiesta", titles(get("verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=richiesta di accesso"))));
	}

	@Test
	public void queryplainOnARepertoryNumberWithoutItsCode() throws Exception {
		assertContains("<errtype>Esito della ricerca nullo.</errtype>", get("verbo=queryplain&transformJava=ajax&query=" + encode("[doc_repertorionumero]=20240000001")));
	}

	@Test
	public void queryplainIsRestrictedByTheRights() throws Exception {
		// Bianchi Anna sees the documents of her office and those she is named in
		String body = as("PI000002", "verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=bilancio"));
		// The rights are added to the query itself: her own code, or everything of office
		// SI000001.
		assertContains("<errtype>Esito della ricerca nullo.</errtype><extra>Ricerca impostata: (([doc_oggetto]=bilancio) AND ([xml,/*/rif_interni/rif/@cod_persona]={PI000002,tutti_SI000001}", body);
		// the document of the Ragioneria is in her list through its second rif (CC)
		body = as("PI000002", "verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=regolamento"));
		assertEquals("Parere/Approvazione", titles(body));
		assertFalse(body, body.contains("visible=\"false\""));
		// Several rifs are given as ';'-separated lists in the same order for right, person and
		// office.
		assertContains("|D!RPA;CC|DP!PI000003;PI000002|DU!SI000002;SI000001|", body);
	}

	@Test
	public void showtitles() throws Exception {
		String sel = selection();
		// pos counts from 0. With the order 6 4 3 2 1, pos=2 starts at the third title (indice 3),
		// and pageCount=2 gives documents 3 and 2.
		String body = get("verbo=showtitles&transformJava=ajax&selid=" + sel + "&pos=2&pageCount=2");
		assertEquals("Variazione/Risposta", titles(body));
		assertContains("<titolo indice=\"3\"", body);
		assertContains("count=\"5\"", body);
		// sorted by subject: a new selection
		body = get("verbo=showtitles&xverb=sort&transformJava=ajax&selid=" + sel + "&qord=" + encode("xml(xpart:/doc/oggetto)"));
		assertEquals("Variazione/Risposta/Richiesta/Parere/Approvazione", titles(body));
		// Sorting makes a new selection, and the original keeps its order.
		assertFalse(sel.equals(attr(body, "selid")));
		// the first and third of the list removed from the selection
		body = get("verbo=showtitles&xverb=remove&transformJava=ajax&selid=" + sel + "&keylist=1,3");
		assertEquals("Approvazione/Risposta/Richiesta", titles(body));
		assertContains("count=\"3\"", body);
		assertEquals("3", attr(get("verbo=showtitles&transformJava=ajax&selid=" + sel), "count"));
	}

	@Test
	public void showtitlesSavesTheColumnSizes() throws Exception {
		get("verbo=showtitles&xverb=saveColsSize&transformJava=ajax&selid=" + selection() + "&colsSize=10,20,30");
		assertContains("<profile applicationCode=\"GEN\"><property name=\"colsSize\">10,20,30</property>", Xway.first("acl", "[persint_loginname]=mrossi"));
	}

	@Test
	public void searchTreeNodes() throws Exception {
		String body = get("verbo=query&transformJava=ajax&" + encode("[doc_oggetto]") + "=accesso");
		String tree = attr(body, "sele"), node = attr(body, "selid");
		body = get("verbo=apps.generic.QTree&transformJava=ajax&sele=" + encode(tree));
		assertContains("<ricerca liv=\"1\" open=\"0\" tdata=\"8\" riferimento=\"" + node + "\" totale=\"3\" uid=\"A\" descr=\"accesso\">", body);
		assertEquals(tree, attr(body, "sele"));
		body = get("verbo=remove&transformJava=ajax&selid=" + node + "&sele=" + encode(tree));
		assertFalse(body, body.contains("liv=\"1\""));
		assertFalse(attr(body, "sele").contains(node));
		assertContains("<ricerca liv=\"0\"", body);
	}

	@Test
	public void reflectAndListfields() throws Exception {
		String body = get("verbo=reflect&transformJava=ajax&foo=bar");
		// reflect echoes the request parameters one per line and, unlike listfields, adds no
		// userInfo.
		assertContains("verbo=\"reflect\"\n transformJava=\"ajax\"\n foo=\"bar\"", body);
		assertFalse(body.contains("userInfo="));
		body = get("verbo=listfields&transformJava=ajax");
		assertContains("verbo=\"listfields\"", body);
		assertContains("userInfo=\"Rossi Mario", body);
	}

	@Test
	public void showdoc() throws Exception {
		String sel = selection();
		// pos=2 is the third of 6 4 3 2 1, that is physical document 3.
		String body = get("verbo=showdoc&transformJava=ajax&selid=" + sel + "&pos=2&count=5");
		assertContains("<oggetto>Variazione di bilancio del primo trimestre</oggetto>", body);
		assertContains("dbTable=\"@doc\"", body);
		assertContains("physDoc=\"3\"", body);
		// by physical number (no selection): pos is the physical number less one
		body = get("verbo=showdoc&xverb=hierBrowser&transformJava=ajax&pos=4");
		assertContains("<oggetto>Accesso agli atti - Ditta Alfa s.r.l.</oggetto>", body);
		assertContains("dbTable=\"@fascicolo\"", body);
		// removed from the selection: the next one is shown
		body = get("verbo=showdoc&xverb=removeDocFromSel&transformJava=ajax&selid=" + sel + "&pos=2&count=5");
		assertContains("count=\"4\"", body);
		assertContains("<oggetto>Risposta alla richiesta di accesso agli atti</oggetto>", body);
		assertEquals("Parere/Approvazione/Risposta/Richiesta", titles(get("verbo=showtitles&transformJava=ajax&selid=" + sel)));
	}

	@Test
	public void showdocBranches() throws Exception {
		// the documents of the same classification as the one shown
		String body = get("verbo=showdoc&xverb=getLinkedDocs&transformJava=ajax&pos=0&query=" + encode("[doc_classifcod]=getFromXPath(/doc/classif/@cod)"));
		assertContains("<oggetto>Richiesta di accesso agli atti del procedimento edilizio</oggetto>", body);
		assertContains("<linked_docs><titolo indice=\"1\" testo=\"DEL^QRZCAOO-20240000001 - Approvazione", body);
		assertTrue(attr(body, "showLinkedDocsInfo").endsWith("|3"));
		// an expired selection: the physical document
		body = get("verbo=showdoc&transformJava=ajax&selid=3sezzzzz&physDoc=2");
		assertContains("warnings=\"Selezione scaduta: se necessario ripetere la ricerca.\"", body);
		assertContains("<oggetto>Risposta alla richiesta di accesso agli atti</oggetto>", body);
		// a document of another office is refused
		body = as("PI000002", "verbo=showdoc&transformJava=ajax&pos=2");
		assertContains(" estremi=\"Prot. n. 3 del 05/02/2024\">DOCUMENTO NON DISPONIBILE</non_disponibile>", body);
		assertFalse(body.contains("<oggetto>"));
	}

	@Test
	public void showdocMarksSeenAndHistory() throws Exception {
		// Bianchi Anna opens the document sent to her in copy: "visto" goes into its history
		String body = as("PI000002", "verbo=queryplain&transformJava=ajax&query=" + encode("[doc_oggetto]=parere"));
		assertContains("<oggetto>Parere contabile sul regolamento dei tributi</oggetto>", body);
		// One hit opens the document directly, and opening it stamps data_visto (8 digits) on her
		// assegnazione_cc.
		assertTrue(Xway.first("xdocwaydoc", "[doc_numprot]=2024-QRZCAOO-0000009").matches("(?s).*<assegnazione_cc [^>]*data_visto=\"\\d{8}\".*"));

		// its history, for Verdi Luca of the office in charge
		body = as("PI000003", "verbo=storia_response&transformJava=ajax&physDoc=6");
		assertContains("dbTable=\"@history\"", body);
		assertContains("index=\"0\" tipo=\"creazione\" operatore=\"Verdi Luca(Servizio Ragioneria)\"/>", body);
		assertContains("<item nome_persona=\"Bianchi Anna\" nome_uff=\"Ufficio Protocollo\" data=\"" + LoginJobTest.TODAY + "\"", body);
		assertContains("operatore=\"Bianchi Anna (Ufficio Protocollo)\" index=\"2\" tipo=\"visto\"/>", body);
	}

	@Test
	public void theHistoryIsNotShownToWhoCannotEditTheDocument() throws Exception {
		// Bianchi Anna has the document only in copy
		String body = as("PI000002", "verbo=storia_response&transformJava=ajax&physDoc=6");
		assertContains("DOCUMENTO NON DISPONIBILE</non_disponibile>", body);
		assertFalse(body, body.contains("<oggetto>"));
	}

	@Test
	public void messaggio() throws Exception {
		String body = get("verbo=messaggio&transformJava=ajax");
		assertContains("verbo=\"messaggio\"", body);
		assertContains("userInfo=\"Rossi Mario", body);
	}

	@Test
	public void theJdbcDriverGivesTheDocumentsAsRows() throws Exception {
		// registered by this class loader: the web application's copy of the driver is not this one
		Class.forName("it.quarozo.jdbc.jdbcDriver");
		Properties p = new Properties();
		p.setProperty("user", "quarozo");
		p.setProperty("password", "quarozo");
		try (Connection con = DriverManager.getConnection("jdbc:highway:127.0.0.1:" + server.xwayPort + ":::xdocwaydoc", p)) {
			// the JDBC driver (README): a row per document found, its number, unit type and XML
			ResultSet rs = con.createStatement().executeQuery("[doc_oggetto]=accesso");
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getInt("NUMDOC")).append(' ').append(attr(rs.getString("UD"), "UdType")).append(rs.getString("XML").replaceAll("(?s).*<oggetto>(\\w+).*", " $1|"));
			assertEquals("1 doc Richiesta|2 doc Risposta|4 doc Approvazione|", rows.toString());
		}
	}

	@Test
	public void errorPageAndErrorEmail() throws Exception {
		String body = get("verbo=nonesiste&transformJava=ajax");
		assertContains("verbo=\"errormsg\"", body);
		assertContains("<errore handType=\"history\"><errtype>it.quarozo.application.Nonesiste</errtype>", body);
		// an archive that does not exist: the application's error (errormsg cannot open it either), no folder made
		Reply r = request("application/generic/engine/generic", "verbo=queryplain&db=nessuno&query=x", USER, PASSWORD, null, null);
		// The trailing newline is part of the body.
		assertEquals("Errore di accesso all'archivio\n", r.body);
		// A request for an unknown archive must not create its folder in the data directory.
		assertFalse(new File(server.dataDir(), "nessuno").exists());

		get("verbo=errormsg&xverb=sendErrorEmail&transformJava=ajax&emailDetail=" + encode("|^||^|ERROR DETAILS:|^||^|java.lang.Exception: prova|^|\tat it.quarozo.X"));
		assertTrue(server.mail.waitForIncomingEmail(5000, 1));
		MimeMessage m = server.mail.getReceivedMessages()[0];
		assertEquals("java.lang.Exception: prova", m.getSubject());
		assertEquals("errors@support.example", m.getAllRecipients()[0].toString());
		assertEquals("mario.rossi@quarozo.example", ((InternetAddress)m.getFrom()[0]).getAddress());
		// MIME text parts use CRLF, so line ends are made '\n' before matching.
		assertContains("DOCWAY VERSION: UNKNOWN\n\nERROR DETAILS:\n\njava.lang.Exception: prova\n\tat it.quarozo.X", ((String)((MimeMultipart)m.getContent()).getBodyPart(0).getContent()).replace("\r\n", "\n"));
	}
}
