package it.quarozo.webapp;

import static it.quarozo.webapp.Xway.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workflow jobs against the stand-in with the seed model "Presa in carico"
 * (step 1, action 11 "Prendi in carico" gives the user the document in CC with intervento; step 2,
 * action 21 "Concludi" finishes): start on a saved document, the list of active instances, actions
 * run in the background and with the user's answer, workflows closed on annulment and removal.
 */
public class WorkflowJobTest extends JobTest {

	static final String WF_QUERY = "verbo=workflow_query&transformJava=ajax&db=xdocwayproc&qord="
			+ enc("xml(xpart:/wf_entity/entity),xml(xpart:/wf_entity/currentStep/step-id)") + "&query=";
	static final String SEARCH = "[wf_entryState]=\"ACTIVATED\" AND ([WE_SEARCHKEY]=%WE_SEARCH_KEYS%)";
	static final String MANAGER = "verbo=workflow_activewf_manager&transformJava=ajax&db=xdocwaydoc&xverb=";

	/** a model asking in action 11 whom of Servizio Ragioneria to give the document in CC, then finishing */
	static final String CHOICE_MODEL = "<wf_entity tipo=\"model\" nome=\"Scelta\"><entity>Scelta</entity><workflow><initial-actions>"
			+ "<action id=\"100\" name=\"Avvio\"><results><unconditional-result old-status=\"Finished\" status=\"Underway\" step=\"1\" owner=\"$4${*nomePersona}\"/></results></action>"
			+ "</initial-actions><steps><step id=\"1\" name=\"Da assegnare\"><actions><action id=\"11\" name=\"Assegna\" finish=\"true\"><pre-functions>"
			+ function("selectPeople", "interaction", "persona", "ufficio", "Servizio Ragioneria", "mansione", "", "qualifica", "", "persona", "", "gruppo", "")
			+ function("assignCC", "ufficio", "Servizio Ragioneria", "persona", "${persona}", "mansione", "", "qualifica", "", "intervento", "false")
			+ "</pre-functions><results><unconditional-result old-status=\"Finished\" status=\"Finished\" step=\"1\"/></results></action></actions></step></steps></workflow></wf_entity>";

	/**
	 * a model choosing in action 11 the heads of Servizio Ragioneria and of the offices above it, then
	 * asking the user about a template merged on the document: a tag in single quotes, the subject
	 * tested against another value, the subject and the selection of the chosen people
	 */
	static final String MERGE_MODEL = CHOICE_MODEL.replace("Scelta", "Unione").replaceFirst("<pre-functions>.*</pre-functions>", "<pre-functions>"
			+ function("selectPeople", "ufficio", "", "mansione", "", "qualifica", "", "persona", "", "gruppo", "", "hierarchyRelation", "avo", "codUff", "SI000002", "codPadre", "SI000002")
			+ function("mergeModel", "interaction", "testo", "p1", "&lt;xw:xml_value name='oggetto'/&gt;|&lt;xw:xml_value name=\"[/doc/oggetto]\" test=\"altro\"/&gt;|"
					+ "&lt;xw:xml_value name=\"[/doc/oggetto]\"/&gt;|&lt;xw:xml_value name=\"selid\"/&gt;") + "</pre-functions>");

	/** the models of the user's choice and of the merge; the right to annul documents (RIS36) to the seed user */
	@BeforeClass
	public static void prepare() throws Exception {
		Xway.save("xdocwayproc", CHOICE_MODEL);
		Xway.save("xdocwayproc", MERGE_MODEL);
		Xway.grant("GEN-D1-RIS36");
	}

	static String function(String method, String... args) {
		String f = "<function type=\"class\"><arg name=\"class.name\">it.quarozo.apps.workflow.WorkflowFunction</arg><arg name=\"method\">" + method + "</arg>";
		for (int j = 0; j < args.length; j += 2)
			f += "<arg name=\"" + args[j] + "\">" + args[j + 1] + "</arg>";
		return f + "</function>";
	}

	static String enc(String s) {
		try {
			return encode(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** group 1 of regex in s */
	static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue("no " + regex + " in:\n" + s, m.find());
		return m.group(1);
	}

	/** the documents of db found by query, read through the broker */
	static String docs(String db, String query) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int d : Xway.find(db, query))
			sb.append(Xway.doc(db, d));
		return sb.toString();
	}

	/** the wf_entity of the (last) workflow on the document physDoc */
	static String instance(int physDoc) throws Exception {
		return docs("xdocwayproc", "[wf_id]=IN" + id(physDoc));
	}

	static String id(int physDoc) throws Exception {
		return find(doc(physDoc), "(?s).*wfEntity id=\"(\\d+)\"");
	}

	/** "nrecord|INid", a document selected for workflow_activewf_manager */
	static String selected(int physDoc) throws Exception {
		return find(doc(physDoc), "nrecord=\"(\\d+)\"") + "|IN" + id(physDoc);
	}

	/** saves a new document through docedit with the extra tuples (wfName: the model to start); returns its physDoc */
	int save(String oggetto, String tuples) throws Exception {
		String reply = get("verbo=docedit&xverb=save&dbTable=@varie&transformJava=ajax&" + enc(".@tipo") + "=varie&" + enc(".@nrecord") + "=.&"
				+ enc(".oggetto") + "=" + enc(oggetto) + tuples);
		return Integer.parseInt(find(reply, "physDoc=\"(\\d+)\""));
	}

	/** runs the action on the documents in the background (no interaction); returns the final reply */
	String doAction(int action, String selectedWfDocs) throws Exception {
		return poll(get(MANAGER + enc("doAction|" + action) + "&selectedWfDocs=" + enc(selectedWfDocs)), "&transformJava=ajax", null).body;
	}

	@Test
	public void startOnSave() throws Exception {
		// an accented letter of the GET (%E0 in ISO-8859-1) stored and shown back
		int d = save("Pratica gi\u00e0 avviata", "&wfName=" + enc("Presa in carico"));
		String doc = doc(d), id = id(d);
		assertContains(">Pratica gi\u00e0 avviata</oggetto>", get("verbo=showdoc&transformJava=ajax&pos=" + (d - 1)));
		assertContains("<wfEntity id=\"" + id + "\" name=\"Presa in carico\" status=\"active\"><actionContainer attore=\"\"><av_action attore=\"\" id=\"11\">Prendi in carico</av_action>", doc);
		String wf = docs("xdocwayproc", "[wf_entryState]=ACTIVATED AND [wf_id]=IN" + id);
		assertContains("<entity id=\"IN" + id + "\">Presa in carico</entity>", wf);
		assertContains("name=\"Da prendere in carico\"", wf);
		assertContains("<step-id>1</step-id><searchKey>$1Ufficio Protocollo</searchKey><searchKey>$4Rossi Mario</searchKey>", wf);
		assertContains("nrecord=\"" + find(doc, "nrecord=\"(\\d+)\"") + "\"", wf);
		assertContains(">Pratica gi\u00e0 avviata</sourceDoc>", wf.replaceAll("<rif [^>]*/>", ""));
	}

	@Test
	public void unknownModel() throws Exception {
		JobTest.Reply r = request("application/generic/engine/generic", "verbo=docedit&xverb=save&dbTable=@varie&transformJava=ajax&wfName=Inesistente&"
				+ enc(".@tipo") + "=varie&" + enc(".@nrecord") + "=.&" + enc(".oggetto") + "=" + enc("Pratica modello mancante"), USER, PASSWORD, null, null);
		assertContains("Modello di workflow \"Inesistente\" non trovato", r.body);
		// the document is saved, without workflow
		String doc = docs("xdocwaydoc", "[doc_oggetto]=mancante");
		assertContains("Pratica modello mancante", doc);
		assertFalse(doc, doc.contains("wflow"));
	}

	@Test
	public void activeInstancesByModelAndStep() throws Exception {
		int d1 = save("Pratica elenco primo", "&wfName=" + enc("Presa in carico"));
		int d2 = save("Pratica elenco secondo", "&wfName=" + enc("Presa in carico"));
		doAction(11, selected(d2));
		String reply = get(WF_QUERY + enc(SEARCH));
		assertContains("verbo=\"workflow_query\"", reply);
		String model = find(reply, "(<wfModel name=\"Presa in carico\">.*?</wfModel>)");
		String step1 = find(model, "(<cstep id=\"1\"><actionsGroup id=\"11\"><link action_id=\"11\">Prendi in carico</link>.*?</cstep>)");
		assertContains("<title nrecord=\"" + selected(d1).replace("|", "\" instId=\"") + "\">Pratica elenco primo</title>", step1);
		assertFalse(step1.contains("Pratica elenco secondo"));
		String step2 = find(model, "(<cstep id=\"2\"><actionsGroup id=\"21\"><link action_id=\"21\">Concludi</link>.*?</cstep>)");
		assertContains("<title nrecord=\"" + selected(d2).replace("|", "\" instId=\"") + "\">Pratica elenco secondo</title>", step2);

		// one instance found: its source document
		reply = get(WF_QUERY + enc("[wf_id]=IN" + id(d1) + " AND " + SEARCH));
		assertContains("verbo=\"showdoc\"", reply);
		assertContains("<oggetto xml:space=\"preserve\">Pratica elenco primo</oggetto>", reply);

		// the search keys of another person (Verdi Luca, Servizio Ragioneria) name none of them
		JobTest.Reply r = request("application/generic/engine/generic", null, "segreteria", "segreteria", null,
				WF_QUERY + enc("[wf_id]=IN" + id(d1) + " AND " + SEARCH) + "&matricola=PI000003");
		assertContains("Esito della ricerca nullo", r.body);
	}

	@Test
	public void actionsInBackground() throws Exception {
		int d = save("Pratica esecuzione", "&wfName=" + enc("Presa in carico"));
		save("Pratica esecuzione altra", "&wfName=" + enc("Presa in carico"));
		String id = id(d), sel = selected(d);
		String reply = doAction(11, sel);
		// the job ends with the list of the active instances (at least these two)
		assertContains("verbo=\"workflow_query\"", reply);
		assertContains("<link action_id=\"21\">Concludi</link><title nrecord=\"" + sel.replace("|", "\" instId=\"") + "\">Pratica esecuzione</title>", reply);
		String doc = doc(d);
		assertContains("<ex_action actionId=\"11\" cod_persona=\"PI000001\" cod_uff=\"SI000001\"", doc);
		assertContains("<av_action attore=\"\" id=\"21\">Concludi</av_action>", doc);
		assertContains("<rif cod_persona=\"PI000001\" cod_uff=\"SI000001\" diritto=\"CC\" intervento=\"si\"", doc);
		String wf = instance(d);
		assertContains("<historyStep actionId=\"11\" caller=\"mrossi\"", wf);
		assertContains("<currentStep id=\"2\" name=\"In carico\" owner=\"$4Rossi Mario\"", wf);

		doAction(21, sel);
		assertContains("<wfEntity id=\"" + id + "\" name=\"Presa in carico\" status=\"ended\">", doc(d));
		assertFalse(doc(d).contains("av_action"));
		assertContains("entryState=\"COMPLETED\"", instance(d));
	}

	@Test
	public void anActionNotAvailableFails() throws Exception {
		int d = save("Pratica azione errata", "&wfName=" + enc("Presa in carico"));
		String reply = doAction(21, selected(d));
		assertContains(" done=\"0\" failed=\"1\">", reply);
		assertContains("esito=\"negativo\"", reply);
		assertContains("<currentStep id=\"1\"", instance(d));
		assertFalse(doc(d).contains("ex_action"));
		// the instance is left as it was: action 11 still runs
		doAction(11, selected(d));
		assertContains("<currentStep id=\"2\"", instance(d));
	}

	@Test
	public void actionWithTheUsersAnswer() throws Exception {
		int d1 = save("Pratica scelta primo", "&wfName=Scelta"), d2 = save("Pratica scelta secondo", "&wfName=Scelta");
		String q = MANAGER + enc("doAction|11") + "&selectedWfDocs=" + enc(selected(d1) + "," + selected(d2)) + "&WfFunctionInteractionManagerClass="
				+ enc("it.quarozo.apps.workflow.userinteraction.WfFunctionInteractionManager");
		String reply = get(q);
		assertContains("<wfInteraction key=\"persona\" method=\"selectPeople\" wfId=\"" + id(d1) + "\" actionId=\"11\">Verdi Luca%%%Servizio Ragioneria</wfInteraction>", reply);
		assertContains("wfMode=\"multipleAction:workflow_activewf_manager#doAction|11#\"", reply);
		assertContains("_cd=\"&amp;firstInstanceIdWithInteraction=" + id(d1) + "&amp;\"", reply);
		assertFalse(doc(d1).contains("ex_action"));

		// phase 2: the answer given for the first document is used for all of them
		reply = poll(get(q + "&wfMode=multipleAction.phase2&persona=" + enc("Verdi Luca") + "&_cd=" + enc("&firstInstanceIdWithInteraction=" + id(d1) + "&")), "&transformJava=ajax", null).body;
		assertFalse(reply, reply.contains("esito=\"negativo\""));
		for (int d : new int[] { d1, d2 }) {
			String doc = doc(d);
			assertContains("status=\"ended\"><ex_action actionId=\"11\"", doc);
			assertContains("<rif cod_persona=\"PI000003\" cod_uff=\"SI000002\" diritto=\"CC\" nome_persona=\"Verdi Luca\"", doc);
			assertContains("entryState=\"COMPLETED\"", instance(d));
		}

		// phase 2 without the answer: the action fails
		int d3 = save("Pratica scelta terzo", "&wfName=Scelta");
		reply = poll(get(MANAGER + enc("doAction|11") + "&selectedWfDocs=" + enc(selected(d3)) + "&wfMode=multipleAction.phase2"), "&transformJava=ajax", null).body;
		assertContains("failed=\"1\"", reply);
		assertContains("entryState=\"ACTIVATED\"", instance(d3));
	}

	/** the text of the model Unione merged on a new document with subject oggetto (action 11 up to its question) */
	String merged(String oggetto) throws Exception {
		return find(get(MANAGER + enc("doAction|11") + "&selectedWfDocs=" + enc(selected(save(oggetto, "&wfName=Unione"))) + "&WfFunctionInteractionManagerClass="
				+ enc("it.quarozo.apps.workflow.userinteraction.WfFunctionInteractionManager")), "key=\"testo\"[^>]*>(.*?)</wfInteraction>");
	}

	@Test(timeout = 20000)
	public void theMergeLeavesATagItCannotReadAndGivesNothingForAKeyWithoutNodes() throws Exception {
		assertContains("&lt;xw:xml_value name='oggetto'/&gt;||Pratica da unire|[?SEL]=", merged("Pratica da unire"));
	}

	@Test
	public void selectPeopleOverTheOfficesAboveSelectsThePeopleOfEach() throws Exception {
		String sel = find(merged("Pratica gerarchia"), "\\|(\\[\\?SEL\\]=\\w+)$");
		// the two offices and their heads, Rossi Mario and Verdi Luca
		assertEquals("[2, 3, 4, 6]", Xway.find("acl", sel).toString());
	}

	@Test
	public void annulmentClosesTheWorkflow() throws Exception {
		int d = save("Pratica annullata", "&wfName=" + enc("Presa in carico"));
		doAction(11, selected(d));
		get("verbo=documento_response&xverb=annulla&transformJava=ajax&physDoc=" + d + "&doc_responseText=" + enc("Errore di registrazione"));
		String doc = doc(d);
		assertContains("annullato=\"si\"", doc);
		assertContains("name=\"Presa in carico\" status=\"ended\"", doc);
		assertFalse(doc.contains("av_action"));
		assertContains("entryState=\"KILLED\"", instance(d));
	}

	@Test
	public void removalClosesTheWorkflow() throws Exception {
		int d = save("Pratica rimossa", "&wfName=" + enc("Presa in carico") + "&" + enc(".@bozza") + "=si");
		String id = id(d);
		get("verbo=docedit&xverb=remove&transformJava=ajax&physDoc=" + d);
		assertEquals("", docs("xdocwaydoc", "[doc_oggetto]=rimossa"));
		assertContains("entryState=\"KILLED\"", docs("xdocwayproc", "[wf_id]=IN" + id));
	}

	@Test
	public void managerErrors() throws Exception {
		assertContains("Id dell'action da eseguire non specificato!", get(MANAGER + "doAction&selectedWfDocs=1%7CIN1"));
		assertContains("non è un numero!", get(MANAGER + enc("doAction|x") + "&selectedWfDocs=1%7CIN1"));
		assertContains("Non è stato selezionato alcun documento", get(MANAGER + enc("doAction|11")));
		assertContains("Operazione non supportata.", get(MANAGER + "esegui"));
	}
}
