/*
 * Carries out the document and archive operations that a workflow engine requests through
 * WorkflowInteraction, on dom4j XML documents wrapped in XMLDocumento. Report methods keep a
 * wflow/wfEntity subtree for each workflow id, holding its status, its available actions grouped
 * by actor and its executed actions. Rights methods resolve people through Lookup over a
 * WFArchiveConnection, then add, remove or discard CC, CDS and RPA references through RifInterni.
 * transientVars supplies the current user under "*" keys, plus the workflow entry and actionId.
 * WFPropertiesBridge instance properties carry the actor chosen by attoreAzione over to
 * executedActionsReport, which clears them. Every archive connection opened here is closed in a
 * finally block.
 */
package it.quarozo.apps.generic;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.workflow.WFArchiveConnection;
import it.quarozo.apps.workflow.WFCache;
import it.quarozo.apps.workflow.WFPropertiesBridge;
import it.quarozo.apps.workflow.WorkflowInteraction;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Has no instance fields besides the shared static logger, so all per-call data comes from the
 * arguments, the transientVars map and the XML document being changed.
 */
public class WorkflowImpl implements WorkflowInteraction {

	/**
	 * Static logger bound to the "workflowLogger" channel; the report methods also send full
	 * document dumps through it when an expected report element is missing.
	 */
	private static Log log = LogFactory.getLogger(WorkflowImpl.class,
			"workflowLogger");

	/**
	 * Marks workflow wfId as active in doc's report. The wflow container and the wfEntity child
	 * are created when absent; an existing wfEntity keeps its id and name, and only its status is
	 * overwritten.
	 */
	public void activationReport(XMLDocumento doc, String wfId, String wfName) {
		Element primaryNode = doc.getRootElement();
		Element wfContainerElement = (Element) primaryNode
				.selectSingleNode("./wflow");

		if (wfContainerElement == null) {
			Element newWfContainerElement = DocumentHelper.createElement("wflow");
			newWfContainerElement.addText("");
			List actualNodes = ((Branch) primaryNode).content();
			// The scan stops at the first element child of the root, so leading text, comments or
			// processing instructions stay ahead of the new container. For root content [text,
			// comment, <a/>] the scan stops at index 2 and wflow is placed just before <a/>; with
			// no element children it goes at the end.
			int insertIndex;
			for (insertIndex = 0; insertIndex < actualNodes.size()
					&& ((Node) actualNodes.get(insertIndex)).getNodeType() != Node.ELEMENT_NODE; insertIndex++)
				;
			actualNodes.add(insertIndex, newWfContainerElement);
			((Branch) primaryNode).setContent(actualNodes);
			// Selects the container again from the root, so later code works on the node that is
			// now in the tree.
			wfContainerElement = (Element) primaryNode
					.selectSingleNode("./wflow");
		}

		Element wfElement = (Element) primaryNode
				.selectSingleNode("./wflow/wfEntity[@id='" + wfId + "']");
		// For a new entity, updateReport with overwrite false appends a fresh wfEntity with id,
		// name and status "active". updateReport returns the container, not the new child.
		if (wfElement == null) {
			String an[] = {"id", "name", "status"};
			String av[] = {wfId, wfName, "active"};
			wfContainerElement = updateReport(wfContainerElement, "wfEntity",
					an, av, false);
		} else {
			// Passing a null element name makes updateReport write onto wfElement itself, and
			// overwrite true replaces status even when it is already set.
			String an[] = {"status"};
			String av[] = {"active"};
			wfElement = updateReport(wfElement, null, an, av, true);
		}
	}


	/**
	 * Replaces the available-action list of workflow wfId with one av_action per entry of
	 * actionIds, then groups the actions into actionContainer elements by actor.
	 * actionDescriptions, actionActor and actionUffActor are read at the same index as actionIds,
	 * so each must be at least as long. Any exception is logged and not rethrown, so the caller
	 * gets no signal when the update stops part way.
	 */
	public void availableActionsReport(XMLDocumento doc, ArrayList actionIds,
			ArrayList actionDescriptions, String wfId, ArrayList actionActor,
			ArrayList actionUffActor) {
		try {
			Node primaryNode = doc.getRootElement();
			// The ".//" prefix finds the wfEntity anywhere below the root, while activationReport,
			// executedActionsReport and endReport look only under a direct wflow child.
			String reportXPath = ".//wflow/wfEntity[@id='" + wfId + "']";
			Element wfElement = (Element) primaryNode
					.selectSingleNode(reportXPath);

			// Recovery path for a missing entity: the document is dumped to the log,
			// wflow/wfEntity with this id is created through insertXPath, and the entity is then
			// selected again. Its name is taken from the //entity text of the cached instance XML,
			// with the id-based label as the default; an instance that is not cached gets the
			// id-based label directly.
			if (wfElement == null) {
				log
						.error("WorkflowImpl.availableActionsReport(): not able to find element: "
								+ primaryNode.getName()
								+ "/"
								+ reportXPath);
				log
						.error("WorkflowImpl.availableActionsReport(): document's xml is:\r\n\n************\n\n"
								+ doc.asXML() + "\n************\n");
				log
						.warn("WorkflowImpl.availableActionsReport(): creating element: "
								+ primaryNode.getName() + "/" + reportXPath);

				doc.insertXPath("wflow.wfEntity.@id", wfId);

				wfElement = (Element) primaryNode
						.selectSingleNode(reportXPath);
				XMLDocumento instanceXML = WFCache.getInstanceXml(wfId);

				if (instanceXML != null) {
					log
							.warn("WorkflowImpl.availableActionsReport(): found instance "
									+ wfId
									+ " in cache --> extracting wf name...");
					wfElement.addAttribute("name", instanceXML
							.getElementText("//entity", "Istanza numero "
									+ wfId));
				} else {
					log
							.warn("WorkflowImpl.availableActionsReport(): instance "
									+ wfId
									+ " not found in cache --> using id as wf name...");
					wfElement.addAttribute("name", "Istanza numero " + wfId);
				}

				// The rebuilt entity is marked active, because actions are being offered for it.
				wfElement.addAttribute("status", "active");
			}

			// Flat av_action children and the actionContainer groups left by an earlier call are
			// both detached first, so the report holds only the actions passed in this call.
			List oldAvailableActions = wfElement.selectNodes("./av_action | ./actionContainer");
			for (int j = 0; j < oldAvailableActions.size(); j++)
				((Node) oldAvailableActions.get(j)).detach();

			// With overwrite false, updateReport always appends a new av_action. The new element
			// is then found again by its id, to set the actor and the trimmed description.
			for (int i = 0; i < actionIds.size(); i++) {
				String an[] = {"id"};
				String av[] = {(String) actionIds.get(i)};
				wfElement = updateReport(wfElement, "av_action", an, av, false);
				Element actionElement = (Element) wfElement
						.selectSingleNode("./av_action[@id='"
								+ actionIds.get(i) + "']");
				String attoreAzione = (String) actionActor.get(i);
				// An empty actor stays empty; otherwise the office is appended, so actor "A" with
				// office "U" gives the label "A - U".
				if (attoreAzione.length() > 0)
					attoreAzione = attoreAzione + " - "
							+ actionUffActor.get(i);
				actionElement.addAttribute("attore", attoreAzione);
				actionElement
						.setText(((String) actionDescriptions.get(i)).trim());
			}


			// dom4j's two-argument selectNodes sorts the av_action children by their attore value,
			// which makes actions with the same actor adjacent. Without the sort, actors "X", "Y",
			// "X" would produce three containers instead of two.
			List actionEls = wfElement.selectNodes("av_action",
					"av_action/@attore");
			// currAttore starts at a sentinel, so the first action opens a container, and each
			// later change of attore opens another. Each av_action is detached from wfEntity and
			// re-added inside its group; for sorted actors X, X, Y this gives one container
			// holding two actions and one holding one.
			String currAttore = "_NOT_FOUND_";
			Element curContainer = null;
			for (int i = 0; i < actionEls.size(); i++) {
				Element el = (Element) actionEls.get(i);
				el.detach();
				String attore = el.attributeValue("attore");
				if (!currAttore.equals(attore)) {
					curContainer = DocumentHelper.createElement("actionContainer");
					wfElement.add(curContainer);
					curContainer.addAttribute("attore", attore);
					currAttore = attore;
				}
				curContainer.add(el);
			}


		} catch (Exception e) {
			log
					.error(
							"WorkflowImpl.availableActionsReport(): got exception updating document:",
							e);
		}

	}

	/**
	 * Appends one ex_action per executed action id, recording date, time and who acted. The actor
	 * stored by attoreAzione is used when there is one. nomeP/codP and nomeU/codU describe the
	 * user who ran the step. Exceptions are logged and not rethrown.
	 */
	public void executedActionsReport(XMLDocumento doc, ArrayList actionIds,
			ArrayList actionDescriptions, String wfId, String nomeP,
			String codP, String nomeU, String codU) {
		try {
			Element primaryNode = doc.getRootElement();
			String reportXPath = "./wflow/wfEntity[@id='" + wfId + "']";
			Element wfElement = (Element) primaryNode
					.selectSingleNode(reportXPath);

			if (wfElement == null) {
				log
						.error("WorkflowImpl.executedActionsReport(): not able to find element: "
								+ primaryNode.getName()
								+ "/"
								+ reportXPath);
				log
						.error("WorkflowImpl.executedActionsReport(): document's xml is:\r\n\n************\n\n"
								+ doc.asXML() + "\n************\n");
				log
						.warn("WorkflowImpl.executedActionsReport(): creating element: "
								+ primaryNode.getName() + "/" + reportXPath);

				doc.insertXPath("wflow.wfEntity.@id", wfId);

				wfElement = (Element) primaryNode
						.selectSingleNode(reportXPath);
				XMLDocumento instanceXML = WFCache.getInstanceXml(wfId);

				if (instanceXML != null) {
					log
							.warn("WorkflowImpl.executedActionsReport(): found instance "
									+ wfId
									+ " in cache --> extracting wf name...");
					wfElement.addAttribute("name", instanceXML
							.getElementText("//entity", "Istanza numero "
									+ wfId));
				} else {
					log
							.warn("WorkflowImpl.executedActionsReport(): instance "
									+ wfId
									+ " not found in cache --> using id as wf name...");
					wfElement.addAttribute("name", "Istanza numero " + wfId);
				}

				wfElement.addAttribute("status", "active");
			}

			// These four properties are written by attoreAzione when isAction is true. They are
			// read here first and cleared at the end of this method.
			String nome_attore = (String) WFPropertiesBridge.getInstanceProperty(wfId, "nome_attore");
			String cod_attore = (String) WFPropertiesBridge.getInstanceProperty(wfId, "cod_attore");
			String nome_uff_attore = (String) WFPropertiesBridge.getInstanceProperty(wfId, "nome_uff_attore");
			String cod_uff_attore = (String) WFPropertiesBridge.getInstanceProperty(wfId, "cod_uff_attore");
			String operatore = null, codOperatore = null;
			String nomePersona, codPersona, nomeUff, codUff;
			// With a stored actor, the report names that actor and adds an operator only when the
			// executing user's code differs. Stored actor P1 in office U1, executed by P2 in
			// office U2, gives operatore "nomeU - nomeP" and cod_operatore P2; executed by P2 in
			// office U1, it gives just "nomeP". With no stored actor, the executing user is
			// recorded as the person.
			if(cod_attore != null) {
				nomePersona = nome_attore;
				codPersona = cod_attore;
				nomeUff = nome_uff_attore;
				codUff = cod_uff_attore;
				if(!cod_attore.equals(codP)) {
					operatore = nomeP;
					codOperatore = codP;
					if(!cod_uff_attore.equals(codU)) {
						operatore = nomeU + " - " + operatore;
					}
				}
			} else {
				nomePersona = nomeP;
				codPersona = codP;
				nomeUff = nomeU;
				codUff = codU;
			}

			for (int i = 0; i < actionIds.size(); i++) {
				// When operatore is null, the last two attribute names are null too. updateReport
				// skips null names, so the ex_action then has no operator attributes at all.
				String an[] = {"actionId", "data", "ora", "cod_persona", "cod_uff", "nome_persona", "nome_uff", operatore==null?null:"cod_operatore", operatore==null?null:"operatore"};

				// giorno() and ora() are called again for each action, so every entry gets its own
				// timestamp.
				String av[] = {(String) actionIds.get(i), giorno(), ora(), codPersona, codUff, nomePersona, nomeUff, codOperatore, operatore};
				wfElement = updateReport(wfElement, "ex_action", an, av, false);
				// Every ex_action with this actionId is selected, including earlier ones, but only
				// those still without text get the description. An entry written by a previous
				// call keeps its own text.
				List actionElementList = wfElement.selectNodes("./ex_action[@actionId='" + actionIds.get(i) + "']");
				for (int j = 0; j < actionElementList.size(); j++) {
					Element actionElement = (Element) actionElementList.get(j);
					if (actionElement.getTextTrim().length() == 0)
						actionElement.setText(((String) actionDescriptions.get(i)).trim());
				}
			}


			// After the actor properties are cleared, a later execution without a fresh
			// attoreAzione call records the executing user rather than the actor chosen for this
			// step.
			WFPropertiesBridge.setInstanceProperty(wfId, "nome_attore", null);
			WFPropertiesBridge.setInstanceProperty(wfId, "cod_attore", null);
			WFPropertiesBridge.setInstanceProperty(wfId, "nome_uff_attore",
					null);
			WFPropertiesBridge.setInstanceProperty(wfId, "cod_uff_attore",
					null);

		} catch (Exception e) {
			log.error("WorkflowImpl.executedActionsReport(): got exception:", e);
		}

	}

	/**
	 * Marks workflow wfId as ended and removes its available-action elements; executed actions
	 * stay. A missing entity is rebuilt the same way as in the other report methods, but without
	 * the "active" status, since status is set to "ended" below. Exceptions are only logged.
	 */
	public void endReport(XMLDocumento doc, String wfId) {
		try {
			Element primaryNode = doc.getRootElement();
			String reportXPath = "./wflow/wfEntity[@id='" + wfId + "']";
			Element wfElement = (Element) primaryNode
					.selectSingleNode(reportXPath);

			if (wfElement == null) {
				log.error("WorkflowImpl.endReport(): not able to find "
						+ "element: " + primaryNode.getName() + "/"
						+ reportXPath);
				log
						.error("WorkflowImpl.endReport(): document's xml is:\r\n\n************\n\n"
								+ doc.asXML() + "\n************\n");
				log.warn("WorkflowImpl.endReport(): creating element: "
						+ primaryNode.getName() + "/" + reportXPath);

				doc.insertXPath("wflow.wfEntity.@id", wfId);

				wfElement = (Element) primaryNode
						.selectSingleNode(reportXPath);
				XMLDocumento instanceXML = WFCache.getInstanceXml(wfId);

				if (instanceXML != null) {
					log.warn("WorkflowImpl.endReport(): found instance "
							+ wfId + " in cache --> extracting wf name...");
					wfElement.addAttribute("name", instanceXML
							.getElementText("//entity", "Istanza numero "
									+ wfId));
				} else {
					log.warn("WorkflowImpl.endReport(): instance " + wfId
							+ " not found in cache --> using id as wf name...");
					wfElement.addAttribute("name", "Istanza numero " + wfId);
				}
			}

			// The same selection as in availableActionsReport removes both flat actions and
			// grouped containers, so an ended workflow offers no actions.
			List oldAvailableActions = wfElement.selectNodes("./av_action | ./actionContainer");
			for (int j = 0; j < oldAvailableActions.size(); j++)
				((Node) oldAvailableActions.get(j)).detach();

			wfElement.addAttribute("status", "ended");

		} catch (Exception e) {
			log.error("WorkflowImpl.endReport(): got exception:", e);
		}
	}


	/**
	 * Adds CC references to doc for the people matched by the args criteria ufficio, mansione,
	 * qualifica and persona, or for the current user when all four are empty. A non-empty
	 * hierarchyRelation switches the search to offices derived from the codUff and codPadre args.
	 * All four criteria must be present in args, because their lengths are read. Every failure
	 * reaches the caller as a WorkflowException wrapping the cause.
	 */
	public void assignCC(XMLDocumento doc, Map transientVars, Map args)
			throws WorkflowException {

		boolean assign2currentUser = false;
		boolean intervento = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");
		String interventoStr = (String) args.get("intervento");
		String hierarchyRelationString = (String) args.get("hierarchyRelation");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();
		// intervento becomes true only when the trimmed value equals "true" in any case, so " TRUE
		// " counts; a missing or different value leaves it false.
		if (interventoStr != null && interventoStr.length() > 0) {
			interventoStr = interventoStr.trim();
			intervento = interventoStr.equalsIgnoreCase("true");
		}
		if (hierarchyRelationString != null)
			hierarchyRelationString = hierarchyRelationString.trim();

		log
				.debug("WorkflowImpl.assignCC(): ------------------ method start ------------------");
		log
				.debug("WorkflowImpl.assignCC(): nome_ufficio: "
						+ nome_ufficio);
		log.debug("WorkflowImpl.assignCC(): mansione: " + mansione);
		log.debug("WorkflowImpl.assignCC(): qualifica: " + qualifica);
		log.debug("WorkflowImpl.assignCC(): nome_persona: " + nome_persona);
		log.debug("WorkflowImpl.assignCC(): interventoStr: " + interventoStr);
		log
				.debug("WorkflowImpl.assignCC(): hierarchyRelationString: "
						+ hierarchyRelationString);

		String cod_sede = (String) transientVars.get("*codSede");

		WFArchiveConnection wfArcConn = null;
		try {

			wfArcConn = new WFArchiveConnection(transientVars);

			Lookup cercatore = new Lookup(wfArcConn.getConnection());

			// Any non-empty hierarchyRelation turns on office expansion. "avo" takes the first
			// element of extractUORancestors' result and "zii" the first element of
			// extractUORuncles' result.
			boolean hierarchyRelation = false;
			if (hierarchyRelationString != null && hierarchyRelationString.length() > 0)
				hierarchyRelation = true;

			ArrayList ufficiAggiuntivi = null;
			if (hierarchyRelation) {
				if (hierarchyRelationString.equals("avo")) {
					log.debug("WorkflowImpl.assignCC(): looking for UOR ancestors...");
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORancestors(
							(String) args.get("codUff"),
							(String) args.get("codPadre"),
							cod_sede)).get(0);
				} else if (hierarchyRelationString.equals("zii")) {
					log.debug("WorkflowImpl.assignCC(): looking for UOR uncles...");
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORuncles(
							(String) args.get("codUff"),
							(String) args.get("codPadre"),
							cod_sede)).get(0);
				}
				log
						.debug("WorkflowImpl.assignCC(): new UORs found: "
								+ ufficiAggiuntivi);
			}

			// With no criteria at all, the reference goes to the current user taken from
			// transientVars.
			if (nome_ufficio.length() == 0 && mansione.length() == 0 && qualifica.length() == 0 && nome_persona.length() == 0)
				assign2currentUser = true;


			// Workflow id and action id come from the engine's transient variables and are passed
			// to the single RifInterni used for every reference added in this call.
			String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
			String actionId = ((Integer) transientVars.get("actionId")).toString();


			RifInterni wRif = null;

			wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId, actionId);

			if (hierarchyRelation) {
				// Each office in the hierarchy list is searched with the same mansione, qualifica
				// and persona. The code reads estrazione as the match count, the office name and
				// the office code.
				for (int ai = 0; ai < ufficiAggiuntivi.size(); ai++) {
					String nome_ufficio_add = (String) ufficiAggiuntivi.get(ai);
					Object[] estrazione = new Object[3];
					log
							.debug("WorkflowImpl.assignCC(): extracting info for internal person: uff="
									+ nome_ufficio_add
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede="
									+ cod_sede);
					cercatore.extractInternalPeople(nome_ufficio_add, mansione, qualifica, nome_persona, cod_sede, estrazione);
					int provvisorio = ((Integer) estrazione[0]).intValue();
					nome_ufficio_add = (String) estrazione[1];
					String cod_ufficio = (String) estrazione[2];

					if (provvisorio > 0) {
						// The result of fullfillPeople is read as "%%%"-separated sections, each a
						// ";"-separated list: surnames, names, office names, person codes, office
						// codes. Entry i of every list is the same person, so
						// "R;B%%%M;A%%%U1;U2%%%P1;P2%%%C1;C2" yields (R M, U1, P1, C1) and (B A,
						// U2, P2, C2).
						String informazioniComplete = cercatore.fullfillPeople(cercatore.getSelezione(), nome_ufficio_add, cod_ufficio);

						String elencoCognomi[] = informazioniComplete.split("%%%")[0].split("[;]");
						String elencoNomi[] = informazioniComplete.split("%%%")[1].split("[;]");
						String elencoNomiuff[] = informazioniComplete.split("%%%")[2].split("[;]");
						String elencoCodpersona[] = informazioniComplete.split("%%%")[3].split("[;]");
						String elencoCoduff[] = informazioniComplete.split("%%%")[4].split("[;]");

						for (int i = 0; i < elencoCognomi.length; i++) {
							// Empty surnames are skipped. Each person is first packed as "surname
							// name_|_office_|_personCode_|_officeCode" and then assigned as CC,
							// with the current user's "name (office)" string passed along.
							if (elencoCognomi[i].length() > 0) {
								wRif.setPrepackedRifInterni(elencoCognomi[i] + " " + elencoNomi[i] + "_|_" + elencoNomiuff[i] + "_|_" + elencoCodpersona[i] + "_|_" + elencoCoduff[i]);
								wRif.assignCC(wfArcConn.getConnection(), elencoCognomi[i] + " " + elencoNomi[i], elencoNomiuff[i], cod_sede, null, transientVars.get("*nomePersona") + " (" + transientVars.get("*nomeUff") + ")", intervento, null);
							}
						}

					} else {
						// An office with no match stops the whole call, even if references for
						// offices handled earlier in the loop were already added to doc.
						log.error("WorkflowImpl.assignCC(): person not found! "
								+ "Lookup data: uff=" + nome_ufficio_add
								+ ", " + "mansione=" + mansione + ", "
								+ "qualifica=" + qualifica + ", " + "pers="
								+ nome_persona + ", " + "cod_sede="
								+ cod_sede);
						throw new WorkflowException(
								"Persona non trovata! Parametri della ricerca "
								+ "effettuata: ufficio=" + nome_ufficio_add
								+ ", " + "mansione=" + mansione + ", "
								+ "qualifica=" + qualifica + ", " + "persona="
								+ nome_persona + ", " + "cod_sede="
								+ cod_sede);
					}
				}

			} else {
				if (!assign2currentUser) {
					// Several people can be given as "|"-separated persona and ufficio values,
					// paired by position: "P1|P2" with "U1|U2" gives (P1, U1) and (P2, U2).
					// Different counts stop the call before any lookup. mansione and qualifica
					// apply to every pair.
					Vector persone = Text.split(nome_persona, "|");
					Vector uffici = Text.split(nome_ufficio, "|");
					if (persone.size() != uffici.size()) {
						log
								.error("WorkflowImpl.assignCC(): Numero persone-uffici incongruente! Impossibile comporre le coppie");
						throw new Exception(
								"WorkflowImpl.assignCC(): Numero persone-uffici incongruente! Impossibile comporre le coppie");
					}
					for (int p = 0; p < persone.size(); p++) {
						nome_persona = (String) persone.get(p);
						nome_ufficio = (String) uffici.get(p);

						Object[] estrazione = new Object[3];
						log
								.debug("WorkflowImpl.assignCC(): extracting info for internal person: uff="
										+ nome_ufficio
										+ ", "
										+ "mansione="
										+ mansione
										+ ", "
										+ "qualifica="
										+ qualifica
										+ ", "
										+ "pers="
										+ nome_persona
										+ ", "
										+ "cod_sede="
										+ cod_sede);
						cercatore.extractInternalPeople(nome_ufficio, mansione, qualifica, nome_persona, cod_sede, estrazione);
						int provvisorio = ((Integer) estrazione[0]).intValue();
						nome_ufficio = (String) estrazione[1];
						String cod_ufficio = (String) estrazione[2];

						if (provvisorio > 0) {
							String informazioniComplete =
								cercatore.fullfillPeople(
										cercatore.getSelezione(), nome_ufficio,
										cod_ufficio);

							String elencoCognomi[] = informazioniComplete.split("%%%")[0].split("[;]");
							String elencoNomi[] = informazioniComplete.split("%%%")[1].split("[;]");
							String elencoNomiuff[] = informazioniComplete.split("%%%")[2].split("[;]");
							String elencoCodpersona[] = informazioniComplete.split("%%%")[3].split("[;]");
							String elencoCoduff[] = informazioniComplete.split("%%%")[4].split("[;]");

							for (int i = 0; i < elencoCognomi.length; i++) {
								if (elencoCognomi[i].length() > 0) {
									wRif.setPrepackedRifInterni(elencoCognomi[i] + " " + elencoNomi[i] + "_|_" + elencoNomiuff[i] + "_|_" + elencoCodpersona[i] + "_|_" + elencoCoduff[i]);
									wRif.assignCC(wfArcConn.getConnection(), elencoCognomi[i] + " " + elencoNomi[i], elencoNomiuff[i], cod_sede, null, transientVars.get("*nomePersona") + " (" + transientVars.get("*nomeUff") + ")", intervento, null);
								}
							}

						} else {
							log
									.error("WorkflowImpl.assignCC(): person not found! "
											+ "Lookup data: uff="
											+ nome_ufficio
											+ ", "
											+ "mansione="
											+ mansione
											+ ", "
											+ "qualifica="
											+ qualifica
											+ ", "
											+ "pers="
											+ nome_persona
											+ ", "
											+ "cod_sede=" + cod_sede);
							throw new WorkflowException("Persona non trovata! "
									+ "Parametri della ricerca effettuata: ufficio="
									+ nome_ufficio + ", " + "mansione="
									+ mansione + ", " + "qualifica="
									+ qualifica + ", " + "persona="
									+ nome_persona + ", " + "cod_sede="
									+ cod_sede);
						}
					}
				} else {
					// Current-user case: the packed reference is built directly from the "*"
					// transient values, with no lookup.
					wRif.setPrepackedRifInterni(transientVars.get("*nomePersona") + "_|_" + transientVars.get("*nomeUff") + "_|_" + transientVars.get("*codPersona") + "_|_" + transientVars.get("*codUff"));
					wRif.assignCC(wfArcConn.getConnection(), (String) transientVars.get("*nomePersona"), (String) transientVars.get("*nomeUff"), cod_sede, null, transientVars.get("*nomePersona") + " (" + transientVars.get("*nomeUff") + ")", intervento, null);
				}
			}
		} catch (Exception e) {
			// Every exception is wrapped in a new WorkflowException, including the
			// WorkflowException thrown for a person not found.
			log.error("WorkflowImpl.assignCC(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			// Disconnecting in finally releases the connection on every path. If disconnect itself
			// fails, its WorkflowException replaces any exception already leaving the try block,
			// as Java does for exceptions thrown in finally.
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignCC(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error("WorkflowImpl.assignCC(): got exception during disconnection:", e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignCC(): ------------------ method end ------------------");
		}
	}


	/**
	 * Adds role ruolo as a CC of doc, unless a CC reference whose cod_uff equals the role code is
	 * already there, so repeated calls add no duplicate. The role is looked up on the "acl"
	 * archive connection, and the first element of findRole's result is read as the role's XML.
	 */
	public void assignCC(XMLDocumento doc, Map transientVars, String ruolo, boolean intervento) throws WorkflowException {
		log
				.debug("WorkflowImpl.assignCC(): ------------------ method start ------------------");

		WFArchiveConnection wfArcConn = null;

		try {
			log.debug("WorkflowImpl.assignCC(): connecting to db 'acl'...");
			wfArcConn = new WFArchiveConnection(transientVars, "acl");

			log.debug("WorkflowImpl.assignCC(): looking for role: " + ruolo);
			Object res[] = GenericUtils.findRole(wfArcConn.getConnection(), ruolo, false);

			log.debug("WorkflowImpl.assignCC(): inserting role \"" + ruolo
					+ "\" as source document's CC");

			XMLDocumento docRuolo = (XMLDocumento) res[0];
			String codRuolo = docRuolo.getAttributeValue("/ruolo/@id");

			// Role references store the role code in cod_uff, and the duplicate check matches on
			// that attribute.
			Element targetRif = (Element) doc.selectSingleNode("//rif_interni/rif[@diritto='CC'][@cod_uff='" + codRuolo + "']");
			if (targetRif == null) {
				String nomeRuolo = docRuolo.getElementText("/ruolo/nome", "").trim();

				String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
				String actionId = ((Integer) transientVars.get("actionId")).toString();

				RifInterni wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId, actionId);
				// A role reference uses "Tutti" as the person and packs five fields, the last one
				// "ruolo". Code R1 with name N gives "Tutti_|_N_|_tutti_R1_|_R1_|_ruolo". The same
				// "ruolo" marker is also passed as the last argument of assignCC.
				wRif.setPrepackedRifInterni("Tutti" + "_|_" + nomeRuolo
						+ "_|_" + "tutti_" + codRuolo + "_|_" + codRuolo
						+ "_|_ruolo");

				wRif.assignCC(wfArcConn.getConnection(), "Tutti", nomeRuolo,
						(String) transientVars.get("*codSede"), null,
						transientVars.get("*nomePersona") + " ("
						+ transientVars.get("*nomeUff") + ")",
						intervento, "ruolo");
			} else {
				log
						.debug("WorkflowImpl.assignCC(): role \"" + ruolo
								+ "\" is already a source document's CC");
			}

		} catch (Exception ex) {
			// Only the message is logged here, not the stack trace, and the cause is then wrapped.
			log
					.error("WorkflowImpl.assignCC(): got exception: "
							+ ex.getMessage());
			throw new WorkflowException(ex);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignCC(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.assignCC(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignCC(): ------------------ method end ------------------");
		}
	}


	/**
	 * Same search-and-assign flow as the criteria-based assignCC, but it adds CDS references.
	 * Outside hierarchy mode it makes one lookup for the criteria as given, with no "|" pairing.
	 * The intervento flag is read from args at each assignment and is true only for "true" in any
	 * case.
	 */
	public void assignCDS(XMLDocumento doc, Map transientVars, Map args)
			throws WorkflowException {
		boolean assign2currentUser = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");
		String hierarchyRelationString = (String) args.get("hierarchyRelation");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();
		if (hierarchyRelationString != null)
			hierarchyRelationString = hierarchyRelationString.trim();

		log
				.debug("WorkflowImpl.assignCDS(): ------------------ method start ------------------");
		log
				.debug("WorkflowImpl.assignCDS(): nome_ufficio: "
						+ nome_ufficio);
		log.debug("WorkflowImpl.assignCDS(): mansione: " + mansione);
		log.debug("WorkflowImpl.assignCDS(): qualifica: " + qualifica);
		log.debug("WorkflowImpl.assignCDS(): nome_persona: " + nome_persona);
		log
				.debug("WorkflowImpl.assignCDS(): hierarchyRelationString: "
						+ hierarchyRelationString);

		String cod_sede = (String) transientVars.get("*codSede");

		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars);

			Lookup cercatore = new Lookup(wfArcConn.getConnection());

			boolean hierarchyRelation = false;
			if (hierarchyRelationString != null && hierarchyRelationString.length() > 0)
				hierarchyRelation = true;

			ArrayList ufficiAggiuntivi = null;
			if (hierarchyRelation) {
				if (hierarchyRelationString.equals("avo")) {
					log.debug("WorkflowImpl.assignCDS(): looking for UOR ancestors...");
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORancestors(
							(String) args.get("codUff"),
							(String) args.get("codPadre"),
							cod_sede)).get(0);
				} else if (hierarchyRelationString.equals("zii")) {
					log.debug("WorkflowImpl.assignCDS(): looking for UOR uncles...");
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORuncles(
							(String) args.get("codUff"),
							(String) args.get("codPadre"),
							cod_sede)).get(0);
				}
				log
						.debug("WorkflowImpl.assignCDS(): new UORs found: "
								+ ufficiAggiuntivi);
			}

			// With no criteria at all, the reference goes to the current user.
			if (nome_ufficio.length() == 0 && mansione.length() == 0
					&& qualifica.length() == 0 && nome_persona.length() == 0)
				assign2currentUser = true;


			String wfId = String.valueOf(((WorkflowEntry) transientVars
					.get("entry")).getId());
			String actionId = ((Integer) transientVars.get("actionId"))
					.toString();

			RifInterni wRif = null;

			wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId,
					actionId);

			// Hierarchy mode: each derived office is searched, and a missing match stops the call
			// after references for earlier offices were added.
			if (hierarchyRelation) {
				for (int ai = 0; ai < ufficiAggiuntivi.size(); ai++) {
					String nome_ufficio_add = (String) ufficiAggiuntivi.get(ai);
					Object[] estrazione = new Object[3];
					log
							.debug("WorkflowImpl.assignCDS(): extracting info for internal person: uff="
									+ nome_ufficio_add
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede="
									+ cod_sede);
					cercatore.extractInternalPeople(nome_ufficio_add, mansione,
							qualifica, nome_persona, cod_sede, estrazione);
					int provvisorio = ((Integer) estrazione[0]).intValue();
					nome_ufficio_add = (String) estrazione[1];
					String cod_ufficio = (String) estrazione[2];

					if (provvisorio > 0) {
						String informazioniComplete = cercatore.fullfillPeople(
								cercatore.getSelezione(), nome_ufficio_add,
								cod_ufficio);

						String elencoCognomi[] = informazioniComplete.split("%%%")[0]
								.split("[;]");
						String elencoNomi[] = informazioniComplete.split("%%%")[1]
								.split("[;]");
						String elencoNomiuff[] = informazioniComplete.split("%%%")[2]
								.split("[;]");
						String elencoCodpersona[] = informazioniComplete.split("%%%")[3]
								.split("[;]");
						String elencoCoduff[] = informazioniComplete.split("%%%")[4]
								.split("[;]");

						// Each non-empty surname is packed in the same field order as in assignCC
						// and assigned as CDS.
						for (int i = 0; i < elencoCognomi.length; i++) {
							if (elencoCognomi[i].length() > 0) {
								wRif.setPrepackedRifInterni(elencoCognomi[i]
								    + " " + elencoNomi[i] + "_|_"
									    + elencoNomiuff[i] + "_|_"
									    + elencoCodpersona[i] + "_|_"
									    + elencoCoduff[i]);
								wRif.assignCDS(wfArcConn.getConnection(),
											   elencoCognomi[i] + " " + elencoNomi[i],
											   elencoNomiuff[i],
											   cod_sede,
											   null,
											   transientVars.get("*nomePersona") + " ("
											   + transientVars.get("*nomeUff") + ")",
											   args.get("intervento") != null ? ((String) args.get("intervento")).equalsIgnoreCase("true") : false,
											   null);
							}
						}

					} else {
						log
								.error("WorkflowImpl.assignCDS(): person not found! "
										+ "Lookup data: uff="
										+ nome_ufficio_add
										+ ", "
										+ "mansione="
										+ mansione
										+ ", "
										+ "qualifica="
										+ qualifica
										+ ", "
										+ "pers="
										+ nome_persona
										+ ", "
										+ "cod_sede="
										+ cod_sede);
						throw new WorkflowException("Persona non trovata! "
								+ "Parametri della ricerca effettuata: ufficio="
								+ nome_ufficio_add + ", " + "mansione="
								+ mansione + ", " + "qualifica=" + qualifica
								+ ", " + "persona=" + nome_persona + ", "
								+ "cod_sede=" + cod_sede);
					}
				}

			} else {
				// Outside hierarchy mode there is a single lookup, so a persona value that
				// contains "|" reaches extractInternalPeople unchanged.
				if (!assign2currentUser) {
					Object[] estrazione = new Object[3];
					log
							.debug("WorkflowImpl.assignCDS(): extracting info for internal person: uff="
									+ nome_ufficio
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede="
									+ cod_sede);
					cercatore.extractInternalPeople(nome_ufficio, mansione,
							qualifica, nome_persona, cod_sede, estrazione);
					int provvisorio = ((Integer) estrazione[0]).intValue();
					nome_ufficio = (String) estrazione[1];
					String cod_ufficio = (String) estrazione[2];

					if (provvisorio > 0) {
						String informazioniComplete =
							cercatore.fullfillPeople(
									cercatore.getSelezione(), nome_ufficio,
									cod_ufficio);

						String elencoCognomi[] = informazioniComplete.split("%%%")[0]
								.split("[;]");
						String elencoNomi[] = informazioniComplete.split("%%%")[1]
								.split("[;]");
						String elencoNomiuff[] = informazioniComplete.split("%%%")[2]
								.split("[;]");
						String elencoCodpersona[] = informazioniComplete.split("%%%")[3]
								.split("[;]");
						String elencoCoduff[] = informazioniComplete.split("%%%")[4]
								.split("[;]");

						for (int i = 0; i < elencoCognomi.length; i++) {
							if (elencoCognomi[i].length() > 0) {
								wRif.setPrepackedRifInterni(
										elencoCognomi[i] + " " + elencoNomi[i]
										                                    + "_|_" + elencoNomiuff[i] + "_|_"
										                                    + elencoCodpersona[i] + "_|_"
										                                    + elencoCoduff[i]);
								wRif.assignCDS(wfArcConn.getConnection(),
											   elencoCognomi[i] + " " + elencoNomi[i],
											   elencoNomiuff[i],
											   cod_sede,
											   null,
											   transientVars.get("*nomePersona") + " ("
											   + transientVars.get("*nomeUff") + ")",
											   args.get("intervento") != null ? ((String) args.get("intervento")).equalsIgnoreCase("true") : false,
											   null);
							}
						}

					} else {
						log
								.error("WorkflowImpl.assignCDS(): person not found! "
										+ "Lookup data: uff="
										+ nome_ufficio
										+ ", "
										+ "mansione="
										+ mansione
										+ ", "
										+ "qualifica="
										+ qualifica
										+ ", "
										+ "pers="
										+ nome_persona
										+ ", "
										+ "cod_sede="
										+ cod_sede);
						throw new WorkflowException("Persona non trovata! "
								+ "Parametri della ricerca effettuata: ufficio="
								+ nome_ufficio + ", " + "mansione="
								+ mansione + ", " + "qualifica="
								+ qualifica + ", " + "persona="
								+ nome_persona + ", " + "cod_sede="
								+ cod_sede);
					}
				} else {
					// Current-user case: packed and assigned from the "*" transient values, with
					// no lookup.
					wRif.setPrepackedRifInterni(transientVars.get("*nomePersona") + "_|_" + transientVars.get("*nomeUff") + "_|_" + transientVars.get("*codPersona") + "_|_" + transientVars.get("*codUff"));
					wRif.assignCDS(wfArcConn.getConnection(), (String) transientVars.get("*nomePersona"), (String) transientVars.get("*nomeUff"), cod_sede, null, transientVars.get("*nomePersona") + " (" + transientVars.get("*nomeUff") + ")", args.get("intervento") != null ? ((String) args.get("intervento")).equalsIgnoreCase("true") : false, null);
				}
			}
		} catch (Exception e) {
			log.error("WorkflowImpl.assignCDS(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignCDS(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.assignCDS(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignCDS(): ------------------ method end ------------------");
		}
	}


	/**
	 * CDS counterpart of the role-based assignCC. The role is skipped when a CDS reference with
	 * its code as cod_uff already exists; otherwise it is added in the "Tutti" packed form.
	 */
	public void assignCDS(XMLDocumento doc, Map transientVars, String ruolo, boolean intervento) throws WorkflowException {
		log
				.debug("WorkflowImpl.assignCDS(): ------------------ method start ------------------");

		WFArchiveConnection wfArcConn = null;

		try {
			log.debug("WorkflowImpl.assignCDS(): connecting to db 'acl'...");
			wfArcConn = new WFArchiveConnection(transientVars, "acl");

			log.debug("WorkflowImpl.assignCDS(): looking for role: " + ruolo);
			Object res[] = GenericUtils.findRole(wfArcConn.getConnection(),
					ruolo, false);

			log.debug("WorkflowImpl.assignCDS(): inserting role \"" + ruolo
					+ "\" as source document's CDS");

			XMLDocumento docRuolo = (XMLDocumento) res[0];
			String codRuolo = docRuolo.getAttributeValue("/ruolo/@id");

			Element targetRif = (Element) doc
					.selectSingleNode("//rif_interni/rif[@diritto='CDS'][@cod_uff='"
							+ codRuolo + "']");
			if (targetRif == null) {
				String nomeRuolo = docRuolo.getElementText("/ruolo/nome", "")
						.trim();

				String wfId = String.valueOf(((WorkflowEntry) transientVars
						.get("entry")).getId());
				String actionId = ((Integer) transientVars.get("actionId"))
						.toString();

				RifInterni wRif = new RifInterni(doc, giorno(), ora(), null,
						"pre", wfId, actionId);
				wRif.setPrepackedRifInterni("Tutti" + "_|_" + nomeRuolo
						+ "_|_" + "tutti_" + codRuolo + "_|_" + codRuolo
						+ "_|_ruolo");
				wRif.assignCDS(wfArcConn.getConnection(), "Tutti", nomeRuolo,
						(String) transientVars.get("*codSede"), null,
						transientVars.get("*nomePersona") + " ("
								+ transientVars.get("*nomeUff") + ")",
						intervento, "ruolo");
			} else {
				log
						.debug("WorkflowImpl.assignCDS(): role \"" + ruolo
								+ "\" is already a source document's CDS");
			}

		} catch (Exception ex) {
			log
					.error("WorkflowImpl.assignCDS(): got exception: "
							+ ex.getMessage());
			throw new WorkflowException(ex);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignCDS(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.assignCDS(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignCDS(): ------------------ method end ------------------");
		}
	}


	/**
	 * Resolves the criteria to exactly one person and adds that person as RPA. Zero or several
	 * matches stop the call with a WorkflowException that states the count. The archive connection
	 * is opened on both paths, including the current-user one.
	 */
	public void assignRPA(XMLDocumento doc, Map transientVars, Map args)
			throws WorkflowException {
		boolean assign2currentUser = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();

		log
				.debug("WorkflowImpl.assignRPA(): ------------------ method start ------------------");
		log
				.debug("WorkflowImpl.assignRPA(): nome_ufficio: "
						+ nome_ufficio);
		log.debug("WorkflowImpl.assignRPA(): mansione: " + mansione);
		log.debug("WorkflowImpl.assignRPA(): qualifica: " + qualifica);
		log.debug("WorkflowImpl.assignRPA(): nome_persona: " + nome_persona);

		if (nome_ufficio.length() == 0 && mansione.length() == 0
				&& qualifica.length() == 0 && nome_persona.length() == 0)
			assign2currentUser = true;

		String wfId = String.valueOf(((WorkflowEntry) transientVars
				.get("entry")).getId());
		String actionId = ((Integer) transientVars.get("actionId")).toString();
		String cod_sede = (String) transientVars.get("*codSede");

		RifInterni wRif = null;
		WFArchiveConnection wfArcConn = null;
		try {
			// RifInterni is built before the connection is opened; it needs only the document, the
			// timestamps and the workflow ids.
			wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId,
					actionId);

			wfArcConn = new WFArchiveConnection(transientVars);

			if (!assign2currentUser) {
				Lookup cercatore = new Lookup(wfArcConn.getConnection());
				Object[] estrazione = new Object[3];
				log
						.debug("WorkflowImpl.assignRPA(): extracting info for internal person: uff="
								+ nome_ufficio
								+ ", "
								+ "mansione="
								+ mansione
								+ ", "
								+ "qualifica="
								+ qualifica
								+ ", "
								+ "pers="
								+ nome_persona
								+ ", "
								+ "cod_sede="
								+ cod_sede);
				cercatore.extractInternalPeople(nome_ufficio, mansione,
						qualifica, nome_persona, cod_sede, estrazione);
				int provvisorio = ((Integer) estrazione[0]).intValue();
				nome_ufficio = (String) estrazione[1];
				String cod_ufficio = (String) estrazione[2];

				// The CC and CDS variants accept any positive count, but RPA needs provvisorio to
				// be exactly 1, so criteria that match 3 people are rejected here.
				if (provvisorio == 1) {
					String informazioniComplete = cercatore.fullfillPeople(
							cercatore.getSelezione(), nome_ufficio, cod_ufficio);

					String elencoCognomi[] = informazioniComplete.split("%%%")[0]
							.split("[;]");
					String elencoNomi[] = informazioniComplete.split("%%%")[1]
							.split("[;]");
					String elencoNomiuff[] = informazioniComplete.split("%%%")[2]
							.split("[;]");
					String elencoCodpersona[] = informazioniComplete.split("%%%")[3]
							.split("[;]");
					String elencoCoduff[] = informazioniComplete.split("%%%")[4]
							.split("[;]");

					for (int i = 0; i < elencoCognomi.length; i++) {
						if (elencoCognomi[i].length() > 0) {
							wRif.setPrepackedRifInterni(elencoCognomi[i] + " "
									+ elencoNomi[i] + "_|_" + elencoNomiuff[i]
									+ "_|_" + elencoCodpersona[i] + "_|_"
									+ elencoCoduff[i]);
							wRif.assignRPA(wfArcConn.getConnection(),
									elencoCognomi[i] + " " + elencoNomi[i],
									elencoNomiuff[i], cod_sede, null,
									transientVars.get("*nomePersona") + " ("
											+ transientVars.get("*nomeUff")
											+ ")", null);
						}
					}

				} else {
					log
							.error("WorkflowImpl.assignRPA(): found "
									+ provvisorio
									+ " persons! "
									+ "Lookup data: uff="
									+ nome_ufficio
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede=" + cod_sede);
					throw new WorkflowException(
							"Non è possibile individuare univocamente la persona che deve "
									+ "diventare RPA! Parametri della ricerca effettuata: ufficio="
									+ nome_ufficio + ", " + "mansione="
									+ mansione + ", " + "qualifica="
									+ qualifica + ", " + "persona="
									+ nome_persona + ", " + "cod_sede="
									+ cod_sede);
				}
			} else {
				wRif.setPrepackedRifInterni(transientVars.get("*nomePersona")
						+ "_|_" + transientVars.get("*nomeUff") + "_|_"
						+ transientVars.get("*codPersona") + "_|_"
						+ transientVars.get("*codUff"));
				wRif.assignCC(wfArcConn.getConnection(),
						(String) transientVars.get("*nomePersona"),
						(String) transientVars.get("*nomeUff"), cod_sede, null,
						transientVars.get("*nomePersona") + " ("
								+ transientVars.get("*nomeUff") + ")", false,
						null);
			}
		} catch (WorkflowException we) {
			// A WorkflowException passes through unwrapped, so the caller sees the RPA message
			// itself; other exceptions are wrapped.
			throw we;
		} catch (Exception e) {
			log.error("WorkflowImpl.assignRPA(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignRPA(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.assignRPA(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignRPA(): ------------------ method end ------------------");
		}
	}


	/**
	 * Adds role ruolo as RPA in the "Tutti" packed form. Unlike the CC and CDS role variants, it
	 * does not first look for an existing reference.
	 */
	public void assignRPA(XMLDocumento doc, Map transientVars, String ruolo)
			throws WorkflowException {
		log
				.debug("WorkflowImpl.assignRPA(): ------------------ method start ------------------");

		WFArchiveConnection wfArcConn = null;

		try {
			log.debug("WorkflowImpl.assignRPA(): connecting to db 'acl'...");
			wfArcConn = new WFArchiveConnection(transientVars, "acl");

			log.debug("WorkflowImpl.assignRPA(): looking for role: " + ruolo);
			Object res[] = GenericUtils.findRole(wfArcConn.getConnection(),
					ruolo, false);

			log.debug("WorkflowImpl.assignRPA(): inserting role \"" + ruolo
					+ "\" as source document's RPA");

			XMLDocumento docRuolo = (XMLDocumento) res[0];
			String codRuolo = docRuolo.getAttributeValue("/ruolo/@id");
			String nomeRuolo = docRuolo.getElementText("/ruolo/nome", "").trim();

			String wfId = String.valueOf(((WorkflowEntry) transientVars
					.get("entry")).getId());
			String actionId = ((Integer) transientVars.get("actionId"))
					.toString();

			RifInterni wRif = new RifInterni(doc, giorno(), ora(), null, "pre",
					wfId, actionId);
			wRif.setPrepackedRifInterni("Tutti" + "_|_" + nomeRuolo + "_|_"
					+ "tutti_" + codRuolo + "_|_" + codRuolo + "_|_ruolo");
			wRif.assignRPA(wfArcConn.getConnection(), "Tutti", nomeRuolo,
					(String) transientVars.get("*codSede"), null,
					transientVars.get("*nomePersona") + " ("
							+ transientVars.get("*nomeUff") + ")", "ruolo");

		} catch (Exception ex) {
			log
					.error("WorkflowImpl.assignRPA(): got exception: "
							+ ex.getMessage());
			throw new WorkflowException(ex);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.assignRPA(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.assignRPA(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.assignRPA(): ------------------ method end ------------------");
		}
	}


	/**
	 * Removes the CC references of the people matched by the criteria, or of the current user when
	 * all four are empty. This RifInterni gets the request and response from transientVars. An
	 * archive connection is opened only when a lookup is needed.
	 */
	public void removeCC(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException {
		Request currentRequest = (Request) transientVars.get("*request");
		Response currentResponse = (Response) transientVars.get("*response");

		boolean removeCurrentUser = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();

		log.debug("WorkflowImpl.removeCC(): ------------------ method start ------------------");
		log.debug("WorkflowImpl.removeCC(): nome_ufficio: " + nome_ufficio);
		log.debug("WorkflowImpl.removeCC(): mansione: " + mansione);
		log.debug("WorkflowImpl.removeCC(): qualifica: " + qualifica);
		log.debug("WorkflowImpl.removeCC(): nome_persona: " + nome_persona);

		// All four criteria must be present in args, because their lengths are read; when all are
		// empty, the current user is the target.
		if (nome_ufficio.length() == 0 && mansione.length() == 0 && qualifica.length() == 0 && nome_persona.length() == 0)
			removeCurrentUser = true;

		String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
		String actionId = ((Integer) transientVars.get("actionId")).toString();
		String cod_sede = (String) transientVars.get("*codSede");

		RifInterni wRif = null;
		WFArchiveConnection wfArcConn = null;
		try {
			wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId,
					actionId, currentRequest, currentResponse);

			if (!removeCurrentUser) {

				wfArcConn = new WFArchiveConnection(transientVars);

				Lookup cercatore = new Lookup(wfArcConn.getConnection());
				Object[] estrazione = new Object[3];
				log
						.debug("WorkflowImpl.removeCC(): extracting info for internal person: uff="
								+ nome_ufficio
								+ ", "
								+ "mansione="
								+ mansione
								+ ", "
								+ "qualifica="
								+ qualifica
								+ ", "
								+ "pers="
								+ nome_persona
								+ ", "
								+ "cod_sede="
								+ cod_sede);
				cercatore.extractInternalPeople(nome_ufficio, mansione,
						qualifica, nome_persona, cod_sede, estrazione);
				int provvisorio = ((Integer) estrazione[0]).intValue();
				nome_ufficio = (String) estrazione[1];
				String cod_ufficio = (String) estrazione[2];

				if (provvisorio > 0) {
					String informazioniComplete = cercatore.fullfillPeople(
							cercatore.getSelezione(), nome_ufficio, cod_ufficio);

					// Only surnames, person codes and office codes are read. Removal is keyed by
					// office code and person code; surnames only filter out empty entries.
					String elencoCognomi[] = informazioniComplete.split("%%%")[0]
							.split("[;]");
					String elencoCodpersona[] = informazioniComplete.split("%%%")[3]
							.split("[;]");
					String elencoCoduff[] = informazioniComplete.split("%%%")[4]
							.split("[;]");

					for (int i = 0; i < elencoCognomi.length; i++) {
						if (elencoCognomi[i].length() > 0) {
							wRif.removeCC(elencoCoduff[i], elencoCodpersona[i],
									null, transientVars.get("*nomePersona") + " ("
											+ transientVars.get("*nomeUff")
											+ ")");
						}
					}

				} else {
					log
							.error("WorkflowImpl.removeCC(): person not found! "
									+ "Lookup data: uff="
									+ nome_ufficio
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede=" + cod_sede);
					throw new WorkflowException(
							"Persona non trovata! Parametri della ricerca "
									+ "effettuata: ufficio=" + nome_ufficio
									+ ", " + "mansione=" + mansione + ", "
									+ "qualifica=" + qualifica + ", "
									+ "persona=" + nome_persona + ", "
									+ "cod_sede=" + cod_sede);
				}
			} else {
				// The current user's reference is removed using the "*codUff" and "*codPersona"
				// transient values.
				wRif.removeCC((String) transientVars.get("*codUff"),
						(String) transientVars.get("*codPersona"), null,
						transientVars.get("*nomePersona")
								+ " ("
								+ transientVars.get("*nomeUff") + ")");
			}
		} catch (Exception e) {
			log.error("WorkflowImpl.removeCC(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.removeCC(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.removeCC(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.removeCC(): ------------------ method end ------------------");
		}
	}


	/**
	 * Removes every CC reference that matches ruolo, without an archive connection and without a
	 * checked exception. When GenericUtils.stringMatchesPattern accepts ruolo with the
	 * "^RL[0-9]{4}" pattern, ruolo is compared with cod_uff; otherwise it is compared with
	 * nome_uff.
	 */
	public void removeCC(XMLDocumento doc, Map transientVars, String ruolo) {
		log.debug("WorkflowImpl.removeCC(): ------------------ method start ------------------");
		log.debug("WorkflowImpl.removeCC(): removing CC role \""
				+ ruolo + "\" from wf source document...");
		String xpath = "//rif_interni/rif[@diritto='CC']";
		if (GenericUtils.stringMatchesPattern(ruolo, 6, 6, "^RL[0-9]{4}", 1))
			xpath += "[@cod_uff='" + ruolo + "']";
		else
			xpath += "[@nome_uff='" + ruolo + "']";

		String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
		String actionId = ((Integer) transientVars.get("actionId")).toString();

		RifInterni wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId, actionId);

		// The matches are collected before anything is removed, so the loop walks a fixed list;
		// with no match nothing changes. A missing cod_uff or cod_persona is passed as an empty
		// string.
		List rifs = doc.selectNodes(xpath);
		log
				.debug("WorkflowImpl.removeCC(): found " + rifs.size()
						+ " CC roles \"" + ruolo + "\"");
		for (int j = 0; j < rifs.size(); j++) {
			Element rif = (Element) rifs.get(j);
			log.debug("WorkflowImpl.removeCC(): removing: " + rif.asXML());

			wRif.removeCC(rif.attributeValue("cod_uff", ""), rif.attributeValue("cod_persona", ""), null, transientVars.get("*nomePersona") + " (" + transientVars.get("*nomeUff") + ")");
		}
		log
				.debug("WorkflowImpl.removeCC(): ------------------ method end ------------------");
	}


	/**
	 * Works like the criteria-based removeCC but calls scartaDoc for each matched person. It
	 * passes "-1", the current user's "name (office)" string and the current user's code.
	 */
	public void scartaCC(XMLDocumento doc, Map transientVars, Map args)
			throws WorkflowException {
		Request currentRequest = (Request) transientVars.get("*request");
		Response currentResponse = (Response) transientVars.get("*response");

		boolean scartaCurrentUser = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();

		log
				.debug("WorkflowImpl.scartaCC(): ------------------ method start ------------------");
		log
				.debug("WorkflowImpl.scartaCC(): nome_ufficio: "
						+ nome_ufficio);
		log.debug("WorkflowImpl.scartaCC(): mansione: " + mansione);
		log.debug("WorkflowImpl.scartaCC(): qualifica: " + qualifica);
		log.debug("WorkflowImpl.scartaCC(): nome_persona: " + nome_persona);

		// All four criteria must be present in args; when all are empty, the current user is the
		// target, with no lookup and no connection.
		if (nome_ufficio.length() == 0 && mansione.length() == 0
				&& qualifica.length() == 0 && nome_persona.length() == 0)
			scartaCurrentUser = true;

		String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
		String actionId = ((Integer) transientVars.get("actionId")).toString();
		String cod_sede = (String) transientVars.get("*codSede");

		RifInterni wRif = null;
		WFArchiveConnection wfArcConn=null;
		try {
			wRif = new RifInterni(doc, giorno(), ora(), null, "pre", wfId,
					actionId, currentRequest, currentResponse);

			if (!scartaCurrentUser) {

				wfArcConn = new WFArchiveConnection(transientVars);

				Lookup cercatore = new Lookup(wfArcConn.getConnection());
				Object[] estrazione = new Object[3];
				log
						.debug("WorkflowImpl.scartaCC(): extracting info for internal person: uff="
								+ nome_ufficio
								+ ", "
								+ "mansione="
								+ mansione
								+ ", "
								+ "qualifica="
								+ qualifica
								+ ", "
								+ "pers="
								+ nome_persona
								+ ", "
								+ "cod_sede="
								+ cod_sede);
				cercatore.extractInternalPeople(nome_ufficio, mansione,
						qualifica, nome_persona, cod_sede, estrazione);
				int provvisorio = ((Integer) estrazione[0]).intValue();
				nome_ufficio = (String) estrazione[1];
				String cod_ufficio = (String) estrazione[2];

				if (provvisorio > 0) {
					String informazioniComplete = cercatore.fullfillPeople(
							cercatore.getSelezione(), nome_ufficio, cod_ufficio);

					String elencoCognomi[] = informazioniComplete.split("%%%")[0]
							.split("[;]");
					String elencoCodpersona[] = informazioniComplete.split("%%%")[3]
							.split("[;]");
					String elencoCoduff[] = informazioniComplete.split("%%%")[4]
							.split("[;]");

					for (int i = 0; i < elencoCognomi.length; i++) {
						if (elencoCognomi[i].length() > 0) {
							// Each matched person is discarded using office code and person code,
							// in the same order as the removal path.
							wRif
									.scartaDoc(elencoCoduff[i],
											elencoCodpersona[i], "-1",
											transientVars.get("*nomePersona")
													+ " ("
													+ transientVars
															.get("*nomeUff")
													+ ")",
											(String) transientVars.get("*codPersona"));
						}
					}

				} else {
					log
							.error("WorkflowImpl.scartaCC(): person not found! "
									+ "Lookup data: uff="
									+ nome_ufficio
									+ ", "
									+ "mansione="
									+ mansione
									+ ", "
									+ "qualifica="
									+ qualifica
									+ ", "
									+ "pers="
									+ nome_persona
									+ ", "
									+ "cod_sede=" + cod_sede);
					throw new WorkflowException(
							"Persona non trovata! Parametri della ricerca "
									+ "effettuata: ufficio=" + nome_ufficio
									+ ", " + "mansione=" + mansione + ", "
									+ "qualifica=" + qualifica + ", "
									+ "persona=" + nome_persona + ", "
									+ "cod_sede=" + cod_sede);
				}
			} else {
				wRif.scartaDoc((String) transientVars.get("*codUff"),
						(String) transientVars.get("*codPersona"), "-1",
						transientVars.get("*nomePersona") + " ("
								+ transientVars.get("*nomeUff") + ")",
						(String) transientVars.get("*codPersona"));
			}
		} catch (Exception e) {
			log.error("WorkflowImpl.scartaCC(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.scartaCC(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.scartaCC(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
			log
					.debug("WorkflowImpl.scartaCC(): ------------------ method end ------------------");
		}
	}


	/**
	 * Role-based counterpart of the role-based removeCC that calls scartaDoc on every matching CC
	 * reference. The first failure stops the loop and is rethrown as a WorkflowException;
	 * references handled before it stay discarded.
	 */
	public void scartaCC(XMLDocumento doc, Map transientVars, String ruolo)
			throws WorkflowException {
		log
				.debug("WorkflowImpl.scartaCC(): ------------------ method start ------------------");
		log.debug("WorkflowImpl.scartaCC(): discarding CC role \"" + ruolo
				+ "\" from wf source document...");

		String xpath = "//rif_interni/rif[@diritto='CC']";
		if (GenericUtils.stringMatchesPattern(ruolo, 6, 6, "^RL[0-9]{4}", 1))
			xpath += "[@cod_uff='" + ruolo + "']";
		else
			xpath += "[@nome_uff='" + ruolo + "']";

		String wfId = String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId());
		String actionId = ((Integer) transientVars.get("actionId")).toString();

		RifInterni wRif =
			new RifInterni(doc, giorno(), ora(), null, "pre", wfId, actionId);

		// Matches are collected up front; with none, the method only logs a count of zero.
		List rifs = doc.selectNodes(xpath);
		log.debug("WorkflowImpl.scartaCC(): found " + rifs.size() + " CC roles \""
						+ ruolo + "\"");
		for (int j = 0; j < rifs.size(); j++) {
			Element rif = (Element) rifs.get(j);
			log.debug("WorkflowImpl.scartaCC(): discarding: " + rif.asXML());

			try {
				wRif.scartaDoc(rif.attributeValue("cod_uff", ""), rif
						.attributeValue("cod_persona", ""), "-1",
						transientVars.get("*nomePersona") + " ("
								+ transientVars.get("*nomeUff") + ")",
						(String) transientVars.get("*codPersona"));
			} catch (Exception ex) {
				log
						.error("WorkflowImpl.scartaCC(): got exception: "
								+ ex.getMessage());
				throw new WorkflowException(ex);
			}
		}
		log
				.debug("WorkflowImpl.scartaCC(): ------------------ method end ------------------");
	}


	/**
	 * Turns a draft into a registered document. The root must carry bozza="si" in any case,
	 * otherwise a WorkflowException is thrown before any change. Draft-only attributes and the
	 * xw-meta processing instruction are removed. Protocollo and Storia then record the
	 * registration with one shared date and time, and a repertorio element, when present, also
	 * gets protocollaRep with its cod value.
	 */
	public void applicaSegnatura(XMLDocumento doc, boolean stampaSegnatura,
			boolean firmaFile, String wfId, String actionId, String codSede,
			String codPersona, String codUff, String nomePersona, String nomeUff)
			throws WorkflowException {

		String pne = doc.getIUName();
		boolean isBozza = doc.testAttributeValueIgnoreCase("/" + pne
				+ "/@bozza", "si");
		boolean isRep = doc.isXPathFound("//repertorio");
		String codiceRepertorio = null;
		try {
			// This WorkflowException leaves the method directly, because the catch below handles
			// only DocumentException.
			if (!isBozza)
				throw new WorkflowException(
						"Richiesta di protocollazione di un documento che non è una bozza!");
			if (isRep) {
				Element repElement = (Element) doc.selectSingleNode("//repertorio");
				if (repElement == null)
					throw new DocumentException("Impossibile recuperare l'elemento XML che contiene le indicazioni sul repertorio");

				codiceRepertorio = repElement.attributeValue("cod");
			}

			log.trace("WorkflowImpl.applicaSegnatura(): doc's pne: \"" + pne + "\"");

			// dom4j's addAttribute with a null value removes the attribute, so these five calls
			// delete bozza, data_prot, anno, cod_amm_aoo and annullato from the root.
			Element rootEl = doc.getRootElement();
			rootEl.addAttribute("bozza", null);
			rootEl.addAttribute("data_prot", null);
			rootEl.addAttribute("anno", null);
			rootEl.addAttribute("cod_amm_aoo", null);
			rootEl.addAttribute("annullato", null);
			Node elemToDel = rootEl
					.selectSingleNode("./processing-instruction('xw-meta')");
			if (elemToDel != null)
				elemToDel.detach();

			// Date and time are read once and given to both Protocollo and Storia, so the document
			// and its history show the same moment.
			String data = giorno();
			String ora = ora();
			Protocollo protos = new Protocollo(doc, data, ora);
			protos.addAttrsToNewDoc(codSede);

			Storia storia = new Storia(doc, data, ora, wfId, actionId);
			storia.addProtocollazione(codPersona, codUff, nomePersona, nomeUff);

			// protocollaRep runs after addAttrsToNewDoc and the history entry, using the code read
			// before the root attributes were changed.
			if (isRep) {
				protos.protocollaRep(codSede, codiceRepertorio);
			}

			if (stampaSegnatura) {
				log.warn("WorkflowImpl.applicaSegnatura(): 'stampaSegnatura' not implemented yet!");
			}

			if (firmaFile) {
				log.warn("WorkflowImpl.applicaSegnatura(): 'firmaFile' not implemented yet!");
			}
		} catch (DocumentException e) {
			throw new WorkflowException(e);
		}
	}


	/**
	 * Adds a note with text pText, signed with the "name (office)" string. codPersona + "" turns a
	 * null code into the text "null". A DocumentException becomes a WorkflowException carrying
	 * only its message.
	 */
	public void nuovoPostit(XMLDocumento doc, String pText, String nomePersona, String nomeUff, String codPersona) throws WorkflowException {
		try {
			Postit wPostit = new Postit(doc, giorno(), ora());
			wPostit.addPostit(pText, nomePersona + " (" + nomeUff + ")", codPersona + "");
		} catch (DocumentException e) {
			throw new WorkflowException(e.getMessage());
		}
	}


	/**
	 * Sends a mail built from the args oggetto and testo, to the args email address, to the people
	 * matched by the criteria, or to the sender alone when email and every criterion are empty.
	 * The sender is the current user's "*email", replaced by a fixed placeholder when missing. The
	 * SMTP server is "*smtp" when not blank, otherwise the response's server. email and the four
	 * criteria must be present in args, because their lengths are read.
	 */
	public void sendMail(XMLDocumento doc, Map transientVars, Map args) throws WorkflowException {
		Request currentRequest = (Request) transientVars.get("*request");
		Response currentResponse = (Response) transientVars.get("*response");

		String myEmail = (String)transientVars.get("*email");
		if(myEmail == null || myEmail.length() == 0) {
			myEmail = "\"Indirizzo Sconosciuto\" <unknown_address@domain.dom>";
			log.warn("WorkflowImpl.sendMail(): sender's address not found! Using: " + myEmail);
		}


		boolean assign2currentUser = false;

		String email = (String) args.get("email");
		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");

		String mailSubject = (String) args.get("oggetto");
		String mailBody = (String) args.get("testo");

		String smtpServer = (String) transientVars.get("*smtp");
		smtpServer = (smtpServer != null && !smtpServer.trim().equals("")) ? smtpServer
				: currentResponse.getSmtpServer();

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();


		if (nome_ufficio.length() == 0 && mansione.length() == 0
				&& qualifica.length() == 0 && nome_persona.length() == 0
				&& email.length() == 0)
			assign2currentUser = true;

		// "<UOR>" and "<RPA>" are replaced by the office name and the person name of the
		// document's first RPA reference, so the mail goes to whoever is RPA when this runs.
		if (nome_ufficio.equals("<UOR>"))
			nome_ufficio = ((Element) doc.selectSingleNode("//rif_interni/rif[@diritto='RPA']")).attributeValue("nome_uff");
		if (nome_persona.equals("<RPA>"))
			nome_persona = ((Element) doc.selectSingleNode("//rif_interni/rif[@diritto='RPA']")).attributeValue("nome_persona");


		String cod_sede = (String) transientVars.get("*codSede");

		// The mail uses iso-8859-1; package and application names come from the request when there
		// is one, otherwise null.
		EMail wEmail = new EMail("iso-8859-1", smtpServer, (currentRequest != null)?currentRequest.packageName:null, (currentRequest != null)?currentRequest.appName:null);

		WFArchiveConnection wfArcConn = null;
		try {
			if (!assign2currentUser) {
				// An explicit email address takes precedence over the criteria: only that address
				// is mailed.
				if (email.length() == 0) {
					Vector persone = Text.split(nome_persona, "|");
					Vector uffici = Text.split(nome_ufficio, "|");
					if (persone.size() != uffici.size()) {
						log
								.error("WorkflowImpl.sendMail(): Numero persone-uffici incongruente! Impossibile comporre le coppie");
						throw new Exception(
								"WorkflowImpl.sendMail(): Numero persone-uffici incongruente! Impossibile comporre le coppie");
					}

					// Pairs are resolved in order on one shared connection, so a large list costs
					// one connection, not one per pair.
					for (int p = 0; p < persone.size(); p++) {
						nome_persona = (String) persone.get(p);
						nome_ufficio = (String) uffici.get(p);

						// The connection is opened for the first pair, reused for the others and
						// closed in finally.
						if (wfArcConn == null)
							wfArcConn = new WFArchiveConnection(transientVars);

						Lookup cercatore = new Lookup(wfArcConn.getConnection());

						Object[] estrazione = new Object[3];
						cercatore.extractInternalPeople(nome_ufficio, mansione, qualifica, nome_persona, cod_sede, estrazione);
						int provvisorio = ((Integer) estrazione[0]).intValue();
						nome_ufficio = (String) estrazione[1];
						String cod_ufficio = (String) estrazione[2];

						// Pairs with no match are skipped without error, unlike in the assign
						// methods. Addresses come from the sixth "%%%" section of fullfillPeople's
						// result. Empty entries and the sender's own address are skipped, so the
						// sender gets no copy through this path.
						if (provvisorio > 0) {
							String informazioniComplete = cercatore.fullfillPeople(cercatore.getSelezione(), nome_ufficio, cod_ufficio);

							String elencoEmail[] = informazioniComplete.split("%%%")[5].split("[;]");


							for (int i = 0; i < elencoEmail.length; i++) {
								if (elencoEmail[i].length() > 0
										&& !myEmail.equals(elencoEmail[i]))
									wEmail.sendMail(mailSubject, mailBody, myEmail, elencoEmail[i]);
							}

						}
					}
				} else {
					wEmail.sendMail(mailSubject, mailBody, myEmail, email);
				}

			} else {
				// With no recipient given, the sender mails themself.
				wEmail.sendMail(mailSubject, mailBody, myEmail, myEmail);
			}

		} catch (Exception e) {
			log.error("WorkflowImpl.sendMail(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.sendMail(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error("WorkflowImpl.sendMail(): got exception during disconnection:", e);
					throw new WorkflowException(e);
				}
			}
		}
	}


	/**
	 * Expands the placeholders <oggetto>, <link>, <link_wf_attivi>, <xpath:...> and <br> in a mail
	 * body template and returns the result. Values come from mailDoc and from URLs built with the
	 * response's host settings. An IOException from the response becomes a WorkflowException
	 * carrying only its message.
	 */
	public String processEmailBody(XMLDocumento mailDoc, String orgBody, Response response, Request request, String db) throws WorkflowException {

		// The uppercase spellings are rewritten to lowercase first, so the later checks test one
		// spelling only. For "<XPATH:" only the prefix changes and the path keeps its case, so
		// "<XPATH:/a/B>" becomes "<xpath:/a/B>".
		String tags[] = {"<LINK>", "<OGGETTO>", "<BR>", "<LINK_WF_ATTIVI>", "<XPATH:"};
		for (int i = 0; i < tags.length; i++) {
			orgBody = XmlReplacer.replaceString(orgBody, tags[i], tags[i].toLowerCase());
		}


		if (orgBody.indexOf("<oggetto>") != -1 || orgBody.indexOf("<link>") != -1 || orgBody.indexOf("<link_wf_attivi>") != -1) {

			// <oggetto> takes the trimmed text of the first oggetto element; when there is no such
			// element, the tag stays in the body.
			if (orgBody.indexOf("<oggetto>") != -1) {
				Element oggettoNode = (Element) mailDoc.selectSingleNode(".//oggetto");
				if (oggettoNode != null) {
					String bodyContent = oggettoNode.getTextTrim();
					String insteadOfOggetto = bodyContent;
					orgBody = orgBody.replaceAll("<oggetto>", insteadOfOggetto);
				}
			}

			if (orgBody.indexOf("<link>") != -1 || orgBody.indexOf("<link_wf_attivi>") != -1) {
				try {
					String httpHost = response.getHttpWebServerHost();
					String httpHostForSecondaryURL = response.getHttpWebServerForSecondaryURL();
					String transformJava = "";
					// When transformJavaTupleValue is "true", transformJava=true is appended to
					// every generated link.
					if(response.transformJavaTupleValue().equalsIgnoreCase("true"))
						transformJava = "&transformJava=true";

					if (orgBody.indexOf("<link>") != -1) {
						// The <link> URL opens the document by the root element's nrecord
						// attribute in database db. Each link starts on a new line, and a
						// configured secondary host adds a second link after a blank line.
						String rootName = mailDoc.getRootElement().getName();
						log.debug("WorkflowImpl.processEmailBody(): doc's pne: \"" + rootName + "\"");
						Element mainElement = (Element) mailDoc.selectSingleNode("//" + rootName);
						String nrecord = mainElement.attributeValue("nrecord");

						String insteadOfLink = httpHost + response.getRelativeCurrentURL(request)
						+ "?db=" + db + "&verbo=queryplain&query=%5Bdocnrecord%5D%3d" + nrecord +
						transformJava;

						insteadOfLink = "\n" + insteadOfLink;

						if (httpHostForSecondaryURL.length() > 0) {
							String secondLink = httpHostForSecondaryURL+response.getRelativeCurrentURL(request)+"?db="+db+"&verbo=queryplain&query=%5Bdocnrecord%5D%3d"+nrecord+transformJava;
							insteadOfLink += "\n\n"+secondLink;
						}

						orgBody = orgBody.replaceAll("<link>", insteadOfLink);
					}

					if (orgBody.indexOf("<link_wf_attivi>") != -1) {
						// <link_wf_attivi> points to a fixed query over activated workflow
						// instances and uses the same primary and secondary host pattern as
						// <link>.
						String insteadOfLink = httpHost + response.getRelativeCurrentURL(request) +
						"?db=xdocwayproc" +
						"&verbo=workflow_query" +
						"&query=%5Bwf_entryState%5D%3d%22ACTIVATED%22%20AND%20(%5BWE_SEARCHKEY%5D%3d%25WE_SEARCH_KEYS%25)" +
						"&qord=xml(xpart:/wf_entity/entity),xml(xpart:/wf_entity/currentStep/step-id)" +
						"&_cd=%26activeWfDocsDb=xdocwaydoc%26forceLogin=true%26comingFromEmail=true%26" +
						transformJava;

						insteadOfLink = "\n" + insteadOfLink;

						if (httpHostForSecondaryURL.length() > 0) {
							String secondLink = httpHostForSecondaryURL+response.getRelativeCurrentURL(request)+
							"?db=xdocwayproc" +
							"&verbo=workflow_query" +
							"&query=%5Bwf_entryState%5D%3d%22ACTIVATED%22%20AND%20(%5BWE_SEARCHKEY%5D%3d%25WE_SEARCH_KEYS%25)" +
							"&qord=xml(xpart:/wf_entity/entity),xml(xpart:/wf_entity/currentStep/step-id)" +
							"&_cd=%26activeWfDocsDb=xdocwaydoc%26forceLogin=true%26comingFromEmail=true%26" +
							transformJava;
							insteadOfLink += "\n\n"+secondLink;
						}

						orgBody = orgBody.replaceAll("<link_wf_attivi>", insteadOfLink);
					}

				} catch (IOException e) {
					log.error("WorkflowImpl.processEmailBody(): got exception:", e);
					throw new WorkflowException(e.getMessage());
				}
			}
		}

		// Each pass replaces one <xpath:...> tag with the trimmed text of the first node its path
		// selects, or removes the tag when nothing matches. A tag with no closing ">" ends the
		// loop and stays in the body. "<xpath:/doc/@id>" yields the path "/doc/@id", because
		// substring(7) skips the seven characters of "<xpath:".
		while (orgBody.indexOf("<xpath:") > -1)
		{
			String xpathTag = orgBody.substring(orgBody.indexOf("<xpath:"));
			if(xpathTag.indexOf(">") != -1) {
				xpathTag = xpathTag.substring(0, xpathTag.indexOf(">") + 1);
				String xpath = xpathTag.substring(7, xpathTag.indexOf(">"));
				Node xpathNode = mailDoc.selectSingleNode(xpath);
				if (xpathNode != null) {
					String bodyContent = xpathNode.getText().trim();
					String insteadOfXPath = bodyContent;
					// The tag is replaced as literal text, so XPath characters such as "[" or "("
					// are matched as written.
					orgBody = XmlReplacer.replaceString(orgBody, xpathTag, insteadOfXPath);
				} else
					orgBody = XmlReplacer.replaceString(orgBody, xpathTag, "");
			} else
				break;
		}


		// <br> is expanded last, so a <br> that came in through substituted document text also
		// becomes a newline.
		orgBody = orgBody.replaceAll("<br>","\n");

		return orgBody;
	}


	/**
	 * Tells whether the given person or office holds the reference type wantedRif in doc; RPA, CDS
	 * and CC are matched in any case, and any other type gives false.
	 */
	public boolean isRif(XMLDocumento doc, String cod_persona, String cod_uff,
			String mansioni, String wantedRif) throws WorkflowException {
		boolean exitus = false;

		log.trace("WorkflowImpl.isRif(): doc's xml:\r\n\n"+doc.asXML()+"\n");

		log.debug("WorkflowImpl.isRif(): cod_persona: " + cod_persona);
		log.debug("WorkflowImpl.isRif(): cod_uff: " + cod_uff);
		log.debug("WorkflowImpl.isRif(): mansioni: " + mansioni);
		log.debug("WorkflowImpl.isRif(): wantedRif: " + wantedRif);

		// This RifInterni is built from the document alone, with no timestamps or workflow ids,
		// since it is only queried.
		RifInterni wRif = new RifInterni(doc);
		if (wantedRif.equalsIgnoreCase("RPA")) {
			exitus = wRif.isRPA(cod_uff, cod_persona, mansioni);
		} else if (wantedRif.equalsIgnoreCase("CDS")) {
			exitus = wRif.isCDS(cod_uff, cod_persona, mansioni);
		} else if (wantedRif.equalsIgnoreCase("CC")) {
			exitus = wRif.isCC(cod_uff, cod_persona, mansioni);
		}

		return exitus;
	}

	/**
	 * Opens a connection, asks Lookup for the office info of the parameters' codUff at the current
	 * "*codSede", and disconnects before the value reaches the caller. If disconnecting fails,
	 * that WorkflowException is thrown instead of the result.
	 */
	public String extractUORinfo(Map transientVars, Map parameters)
			throws WorkflowException {
		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars);
			Lookup cercatore = new Lookup(wfArcConn.getConnection());

			return cercatore.extractUORinfo((String) parameters.get("codUff"),
					(String) transientVars.get("*codSede"));
		} catch (Exception e) {
			log.error("WorkflowImpl.extractUORinfo(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.extractUORinfo(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error(
							"WorkflowImpl.extractUORinfo(): got exception during disconnection:",
							e);
					throw new WorkflowException(e);
				}
			}
		}
	}

	/**
	 * Returns Lookup's uncles result for codUff and codPadre as a whole list; the assign methods
	 * use only its first element.
	 */
	public ArrayList extractUORuncles(Map transientVars, Map parameters)
			throws WorkflowException {
		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars);
			Lookup cercatore = new Lookup(wfArcConn.getConnection());
			return cercatore.extractUORuncles((String) parameters.get("codUff"),
					(String) parameters.get("codPadre"),
					(String) transientVars.get("*codSede"));
		} catch (Exception e) {
			log.error("WorkflowImpl.extractUORuncles(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.extractUORuncles(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error("WorkflowImpl.extractUORuncles(): got exception during disconnection:", e);
					throw new WorkflowException(e);
				}
			}
		}
	}

	/**
	 * Returns Lookup's ancestors result for codUff and codPadre as a whole list, with the same
	 * connection handling as extractUORuncles.
	 */
	public ArrayList extractUORancestors(Map transientVars, Map parameters) throws WorkflowException {
		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars);
			Lookup cercatore = new Lookup(wfArcConn.getConnection());
			return cercatore.extractUORancestors((String) parameters.get("codUff"),
					(String) parameters.get("codPadre"),
					(String) transientVars.get("*codSede"));
		} catch (Exception e) {
			log.error("WorkflowImpl.extractUORancestors(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.extractUORancestors(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error(
							"WorkflowImpl.extractUORancestors(): got exception during disconnection:",
							e);
					throw new WorkflowException(e);
				}
			}
		}
	}


	/**
	 * Resolves several search rows at once and returns names and offices as "names%%%offices",
	 * each half joined with "_|_", so two people give "A B_|_C D%%%U1_|_U2". It also stores under
	 * "selid" in transientVars a selection covering everyone found, or "" when no lookup ran. Each
	 * criterion (ufficio, mansione, qualifica, persona, gruppo) may hold ";"-separated values, one
	 * per row.
	 */
	public String selectPeople(Map transientVars, Map args) throws WorkflowException {

		boolean assign2currentUser = false;
		String nome_ufficio_multiplo = (String) args.get("ufficio");
		String mansione_multipla = (String) args.get("mansione");
		String qualifica_multipla = (String) args.get("qualifica");
		String nome_persona_multiplo = (String) args.get("persona");
		String gruppo_multiplo = (String) args.get("gruppo");
		String hierarchyRelationString = (String) args.get("hierarchyRelation");

		if (nome_ufficio_multiplo != null)
			nome_ufficio_multiplo = nome_ufficio_multiplo.trim();
		if (mansione_multipla != null)
			mansione_multipla = mansione_multipla.trim();
		if (qualifica_multipla != null)
			qualifica_multipla = qualifica_multipla.trim();
		if (nome_persona_multiplo != null)
			nome_persona_multiplo = nome_persona_multiplo.trim();
		if (gruppo_multiplo != null)
			gruppo_multiplo = gruppo_multiplo.trim();
		if (hierarchyRelationString != null)
			hierarchyRelationString = hierarchyRelationString.trim();


		Object[] nomI_ufficio = {""};
		Object[] mansionI = {""};
		Object[] qualificHE = {""};
		Object[] nomI_persona = {""};
		Object[] gruppI = {""};

		// longestArray becomes the number of rows, which is the largest value count among the
		// criteria. Java's split drops trailing empty strings, so "U1;U2;" counts as two values.
		int longestArray = 0;
		if (nome_ufficio_multiplo.length() > 0) {
			nomI_ufficio = (String[])nome_ufficio_multiplo.split("[;]");
			if (nomI_ufficio.length > longestArray)
				longestArray = nomI_ufficio.length;
		}

		if (mansione_multipla.length() > 0) {
			mansionI = (String[])mansione_multipla.split("[;]");
			if (mansionI.length > longestArray)
				longestArray = mansionI.length;
		}

		if (qualifica_multipla.length() > 0) {
			qualificHE = (String[])qualifica_multipla.split("[;]");
			if (qualificHE.length > longestArray)
				longestArray = qualificHE.length;
		}

		if (nome_persona_multiplo.length() > 0) {
			nomI_persona = (String[])nome_persona_multiplo.split("[;]");
			if (nomI_persona.length > longestArray)
				longestArray = nomI_persona.length;
		}

		if (gruppo_multiplo.length() > 0) {
			gruppI = (String[])gruppo_multiplo.split("[;]");
			if (gruppI.length > longestArray)
				longestArray = gruppI.length;
		}



		WFArchiveConnection wfArcConn = null;
		try {

			// With no value in any criterion, the current user is returned. Otherwise every
			// criterion is stretched to longestArray entries by normalizzaParametriRicerca, which
			// throws for counts other than 1 or longestArray, such as 3 rows with mansione
			// "M1;M2".
			if(longestArray == 0)
				assign2currentUser = true;
			else {

				nomI_ufficio = normalizzaParametriRicerca(nomI_ufficio, longestArray);
				mansionI = normalizzaParametriRicerca(mansionI, longestArray);
				qualificHE = normalizzaParametriRicerca(qualificHE, longestArray);
				nomI_persona = normalizzaParametriRicerca(nomI_persona, longestArray);
				gruppI = normalizzaParametriRicerca(gruppI, longestArray);
			}



			String cod_sede = (String) transientVars.get("*codSede");

			wfArcConn = new WFArchiveConnection(transientVars);

			Lookup cercatore = new Lookup(wfArcConn.getConnection());
			boolean hierarchyRelation = false;
			if (hierarchyRelationString != null && hierarchyRelationString.length() > 0)
				hierarchyRelation = true;

			ArrayList ufficiAggiuntivi = null;
			if (hierarchyRelation) {
				if (hierarchyRelationString.equals("avo")) {
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORancestors((String) args.get("codUff"), (String) args.get("codPadre"), cod_sede)).get(0);
				} else if (hierarchyRelationString.equals("zii")) {
					ufficiAggiuntivi = (ArrayList) (cercatore.extractUORuncles((String) args.get("codUff"), (String) args.get("codPadre"), cod_sede)).get(0);
				}
			}

			String finalNomi = "";
			String finalUffici="";
			String selidQuery = "";
			// After normalization every array has longestArray entries, so row j reads index j of
			// each. When no criterion had values, the arrays hold one empty entry, and outside
			// hierarchy mode the single pass takes the current-user branch.
			for (int j = 0; j < nomI_persona.length; ) {

				String nome_ufficio =  ((String)nomI_ufficio[j]).trim();
				String mansione =   ((String)mansionI[j]).trim();
				String qualifica =  ((String)qualificHE[j]).trim();
				String nome_persona =  ((String)nomI_persona[j]).trim();
				String gruppo =  ((String)gruppI[j]).trim();


				if (hierarchyRelation) {

					for (int ai = 0; ai < ufficiAggiuntivi.size(); ai++) {
						String nome_ufficio_add = (String) ufficiAggiuntivi.get(ai);

						// The seven-argument extractInternalPeople also takes gruppo and fills a
						// fourth slot, which is read here as the id of a selection for this row.
						Object[] estrazione = new Object[4];
						cercatore.extractInternalPeople(nome_ufficio_add, mansione,
								qualifica, nome_persona, gruppo, cod_sede,
								estrazione);
						int provvisorio = ((Integer) estrazione[0]).intValue();
						nome_ufficio_add = (String) estrazione[1];
						String cod_ufficio = (String) estrazione[2];
						// The per-office selections are joined with OR, as in the flat branch, so
						// the stored selection holds the people of every office.
						selidQuery += (( selidQuery.length() > 0 )?" OR [?SEL]=":"[?SEL]=") + (String) estrazione[3] +
							((cod_ufficio != null && cod_ufficio.length() > 0)?
									" OR " + "([/struttura_interna/@cod_uff]=" + cod_ufficio + ")":
									"");


						if (provvisorio > 0) {

							String informazioniComplete = cercatore.fullfillPeople(
									cercatore.getSelezione(), nome_ufficio_add, cod_ufficio);

							String elencoCognomi[] = informazioniComplete.split("%%%")[0].split("[;]");
							String elencoNomi[] = informazioniComplete.split("%%%")[1].split("[;]");
							String elencoNomiuff[] = informazioniComplete.split("%%%")[2].split("[;]");

							for (int i = 0; i < elencoCognomi.length; i++) {
								if (elencoCognomi[i].length() > 0) {
									finalNomi = finalNomi + elencoCognomi[i] + " " + elencoNomi[i] + "_|_";
									finalUffici = finalUffici+ elencoNomiuff[i] + "_|_";
								}
							}

						}
					}

				} else {
					// The current user replaces any earlier text, and break leaves the row loop at
					// once.
					if(assign2currentUser) {
						finalNomi = transientVars.get("*nomePersona") + "_|_";
						finalUffici = transientVars.get("*nomeUff") + "_|_";
						break;

					} else {
						Object[] estrazione = new Object[4];
						cercatore.extractInternalPeople(nome_ufficio, mansione,
								qualifica, nome_persona, gruppo, cod_sede,
								estrazione);
						int provvisorio = ((Integer) estrazione[0]).intValue();
						nome_ufficio = (String) estrazione[1];
						String cod_ufficio = (String) estrazione[2];
						// For two rows with selection ids S1 (office code C1) and S2 (no office
						// code), the query becomes "[?SEL]=S1 OR
						// ([/struttura_interna/@cod_uff]=C1) OR [?SEL]=S2".
						selidQuery += ((selidQuery.length() > 0)?" OR [?SEL]=":"[?SEL]=") +
							(String) estrazione[3] +
							((cod_ufficio != null && cod_ufficio.length() > 0)?
									" OR " + "([/struttura_interna/@cod_uff]=" + cod_ufficio + ")":
									"");


						if (provvisorio > 0) {

							String informazioniComplete = cercatore.fullfillPeople(
									cercatore.getSelezione(), nome_ufficio, cod_ufficio);

							String elencoCognomi[] = informazioniComplete.split("%%%")[0].split("[;]");
							String elencoNomi[] = informazioniComplete.split("%%%")[1].split("[;]");
							String elencoNomiuff[] = informazioniComplete.split("%%%")[2].split("[;]");

							for (int i = 0; i < elencoCognomi.length; i++) {
								if (elencoCognomi[i].length() > 0) {
									finalNomi = finalNomi + elencoCognomi[i] + " " + elencoNomi[i] + "_|_";
									finalUffici = finalUffici+ elencoNomiuff[i] + "_|_";
								}
							}

						}
					}
				}
				j++;

			}


			// The combined query runs against the structure database, and the resulting selection
			// id is stored as "[?SEL]=<id>" under "selid". Failures here are only logged and leave
			// "selid" unset. restoreConnect runs only when connect returned true.
			if (selidQuery.length() > 0) {
				Connessione conn = wfArcConn.getConnection();
				boolean restore = false;
				try {
					restore = conn.connect(conn.getDbStruttur());
					Selezione sel = new Selezione(conn);
					sel.Search(selidQuery, null, "", 0, 0);
					transientVars.put("selid", "[?SEL]=" + sel.getSelId());
				} catch(Exception exc) {
					log.error("WorkflowImpl.selectPeople(): got exception:", exc);
				} finally {
					if (restore)
						conn.restoreConnect();
				}

			} else {
				// With no lookup, "selid" is set to an empty string, so callers always find the
				// key after a successful return.
				transientVars.put("selid", "");
			}




			// Strips the trailing "_|_". When nobody was found both strings are empty, lastIndexOf
			// returns -1 and substring throws, which reaches the caller as a WorkflowException.
			finalNomi = finalNomi.substring(0, finalNomi.lastIndexOf("_|_"));
			finalUffici  = finalUffici.substring(0, finalUffici.lastIndexOf("_|_"));

			return (finalNomi + "%%%" + finalUffici);

		} catch (Exception e) {
			log.error("WorkflowImpl.selectPeople(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.selectPeople(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception ex) {
					log.error("WorkflowImpl.selectPeople(): got exception during disconnection:", ex);
					throw new WorkflowException(ex);
				}
			}
		}

	}
	/**
	 * Reads nomeAllegato, titoloAllegato and contenutoAllegato (a StringBuffer) from args and
	 * forwards them with check-in and print both enabled. The content is turned into bytes with
	 * the platform default charset.
	 */
	public void attachFile(XMLDocumento doc, Map transientVars, Map args)
			throws WorkflowException {

		log.debug("WorkflowImpl.attachFile(): old method called --> calling \"attachFile(XMLDocumento, Map, String, String, "+
				"byte[], boolean, boolean)\"");

		String nomeFile = (String) args.get("nomeAllegato");
		String titoloFile = (String) args.get("titoloAllegato");
		StringBuffer contenutoFile = (StringBuffer) args.get("contenutoAllegato");

		try {
			attachFile(doc, transientVars, nomeFile, titoloFile, new String(contenutoFile).getBytes(), true, true);
		} catch (Exception ex) {
			throw new WorkflowException(ex);
		}
	}

	/**
	 * The overloads form a chain: each shorter form fills defaults and calls the next one (convert
	 * true, no black lists, no extra attributes), ending in the eleven-argument version.
	 */
	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, boolean assignChkin, boolean computePrint) throws Exception {
		attachFile(doc, transientVars, attachName, attachTitle, attachContent,assignChkin, computePrint, true);
	}

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert) throws Exception {
		attachFile(doc, transientVars, attachName, attachTitle, attachContent, assignChkin, computePrint, convert, null, null);
	}

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, String blackUORList, String blackUsersList) throws Exception {
		attachFile(doc, transientVars, attachName, attachTitle, attachContent, assignChkin, computePrint, convert, blackUORList, blackUsersList, null);
	}

	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, Hashtable extraAttributes) throws Exception {
		attachFile(doc, transientVars, attachName, attachTitle, attachContent, assignChkin, computePrint, convert, null, null, extraAttributes);
	}

	/**
	 * Adds an attachment to doc through Files, optionally assigns check-in to the current user,
	 * and optionally recomputes the document print. With a request in transientVars, Files is
	 * built from it. Without one, a dedicated archive connection supplies broker, database and
	 * connection and is closed in finally. Exceptions are logged and rethrown unchanged.
	 */
	public void attachFile(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, boolean assignChkin, boolean computePrint, boolean convert, String blackUORList, String blackUsersList, Hashtable extraAttributes) throws Exception {

		Request currentRequest = (Request) transientVars.get("*request");
		Response currentResponse = (Response) transientVars.get("*response");

		log.debug("WorkflowImpl.attachFile(): attachName: " + attachName);
		log.debug("WorkflowImpl.attachFile(): attachTitle: " + attachTitle);
		log.debug("WorkflowImpl.attachFile(): attachContent's length: " + attachContent.length);
		log.debug("WorkflowImpl.attachFile(): assignChkin: " + assignChkin);
		log.debug("WorkflowImpl.attachFile(): computePrint: " + computePrint);
		log.debug("WorkflowImpl.attachFile(): convert: " + convert);
		log.debug("WorkflowImpl.attachFile(): blackUORList: " + blackUORList);
		log.debug("WorkflowImpl.attachFile(): blackUsersList: " + blackUsersList);
		log.debug("WorkflowImpl.attachFile(): extraAttributes: " + extraAttributes);

		log.debug("WorkflowImpl.attachFile(): attaching file...");

		WFArchiveConnection wfArcConn = null;
		try {
			Files wFiles;
			if (currentRequest != null) {
				wFiles = new Files(doc, giorno(), ora(), currentRequest, currentResponse);
			} else {
				log.warn("WorkflowImpl.attachFile(): Request object not found in transient vars! Creating a new connection...");
				wfArcConn = new WFArchiveConnection(transientVars);
				Connessione conn = wfArcConn.getConnection();
				wFiles = new Files(doc, giorno(), ora(),
						conn.getBroker(), conn.getDb(), conn.getConnection());
			}

			// A false result from addAttach becomes an exception, so check-in and print are
			// skipped for an attachment that was not added.
			if (!wFiles.addAttach(attachName, attachTitle, attachContent, blackUORList, blackUsersList, extraAttributes))
				throw new Exception("Error attaching file!");

			if (assignChkin) {
				log.debug("WorkflowImpl.attachFile(): assigning chkin...");
				wFiles.assignChkin((String) transientVars
						.get("*nomePersona"), (String) transientVars
						.get("*codPersona"), convert);
			}

			// The print is computed after the attachment and any check-in are in place, and then
			// stored in the document.
			if (computePrint) {
				log.debug("WorkflowImpl.attachFile(): computing print...");
				String impronta = wFiles.computePrint();
				wFiles.setPrint(impronta);
			}

			log
					.trace("WorkflowImpl.attachFile(): updated document's xml:\r\n\n"
							+ doc.asXML() + "\n");
		} catch (Exception e) {
			log.error("WorkflowImpl.attachFile(): got exception:", e);
			throw e;
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.attachFile(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception ex) {
					log.error("WorkflowImpl.attachFile(): got exception during disconnection:", ex);
					throw ex;
				}
			}
		}
	}


	/**
	 * Shorter form that passes convert true to the full version.
	 */
	public void addNewFileVersion(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, String pos, String tipoAll, boolean computePrint, boolean ignoreChkout) throws Exception {
		addNewFileVersion(doc, transientVars, attachName, attachTitle, attachContent, pos, tipoAll, computePrint, ignoreChkout, true);
	}

	/**
	 * Uploads attachContent as a new version of an existing file attachment of doc. tipoAll must
	 * be "file" in any case. doc must contain at least one candidate, meaning an xw:file element
	 * with no xw:file children and no der_from attribute.
	 */
	public void addNewFileVersion(XMLDocumento doc, Map transientVars, String attachName, String attachTitle,
			byte[] attachContent, String pos, String tipoAll, boolean computePrint, boolean ignoreChkout, boolean convert) throws Exception {

		if (doc == null) {
			log.error("WorkflowImpl.addNewFileVersion(): document to be modified must not be null!");
			throw new NullPointerException("Document to be modified must not be null!");
		}

		if (!tipoAll.equalsIgnoreCase("file")) {
			log
					.error("WorkflowImpl.addNewFileVersion(): versioning allowed only for files! Exiting...");
			throw new Exception("Versioning allowed only for files!");
		}

		log
				.debug("WorkflowImpl.addNewFileVersion(): attachName: "
						+ attachName);
		log
				.debug("WorkflowImpl.addNewFileVersion(): attachTitle: "
						+ attachTitle);
		log
				.debug("WorkflowImpl.addNewFileVersion(): attachContent's length: "
						+ attachContent.length);
		log.debug("WorkflowImpl.addNewFileVersion(): pos: " + pos);
		log.debug("WorkflowImpl.addNewFileVersion(): tipoAll: " + tipoAll);
		log
				.debug("WorkflowImpl.addNewFileVersion(): computePrint: "
						+ computePrint);
		log
				.debug("WorkflowImpl.addNewFileVersion(): ignoreChkout: "
						+ ignoreChkout);

		List possibleAttachments = doc.selectNodes(".//*[name()='xw:file'][count(./*[name()='xw:file'])=0][not(@der_from)]");

		if (possibleAttachments.size() == 0) {
			log.error("WorkflowImpl.addNewFileVersion(): attachments not found! Exiting...");
			throw new Exception("Attachments not found!");
		}

		Request currentRequest = (Request) transientVars.get("*request");
		Response currentResponse = (Response) transientVars.get("*response");

		WFArchiveConnection wfArcConn = null;
		try {
			Element targetAttachmentElement = null;
			if (pos.startsWith("xpath:")) {
				pos = pos.substring(pos.indexOf(":") + 1);
				if (pos.indexOf("[count(./xw:file)=0]") == -1)
					pos += "[count(./xw:file)=0]";
				if (pos.indexOf("[count(@der_from)=0]") == -1)
					pos += "[count(@der_from)=0]";
				targetAttachmentElement = (Element) doc.selectSingleNode(pos);
			} else
				targetAttachmentElement = (Element) possibleAttachments.get(Integer.parseInt(pos) - 1);

			// The target's name attribute identifies the file that the new version is attached to.
			String fileId = targetAttachmentElement.attributeValue("name");

			log.debug("WorkflowImpl.addNewFileVersion(): uploading file...");
			Connessione conn;
			Files files;
			// One Date supplies both date and time, so the chkout element and Files share the same
			// moment.
			Date data_obj = new Date();
			String data = GenericUtils.getData(data_obj);
			String ora = GenericUtils.getOra(data_obj);
			if (currentRequest != null) {
				conn = currentRequest.connessione;
				files = new Files(doc, data, ora, currentRequest, currentResponse);
			} else {
				log.warn("WorkflowImpl.attachFile(): Request object not found in transient vars! Creating a new WFArchiveConnection...");
				wfArcConn = new WFArchiveConnection(transientVars);
				conn = wfArcConn.getConnection();
				files = new Files(doc, data, ora, conn.getBroker(),
						conn.getDb(), conn.getConnection());
			}

			// The content is stored first through the broker; the id it returns is then linked as
			// a new version of the target file.
			String newFileId = conn.getBroker().addAttach(
					conn.getConnection(), conn.getDb(), attachContent, attachName);
			log
					.debug("WorkflowImpl.addNewFileVersion(): got file's id: "
							+ newFileId);
			if (newFileId == null || newFileId.length() == 0) {
				log
						.error("WorkflowImpl.addNewFileVersion(): error uploading file [file's id null or empty]! Exiting...");
				throw new Exception(
						"Error uploading file [file's id null or empty]!");
			}

			String codPersona, nomePersona;
			// The operator comes from the response when there is one, otherwise from the "*"
			// transient values.
			if (currentResponse != null) {
				codPersona = currentResponse.getCodPersona();
				nomePersona = currentResponse.getNomePersona();
			} else {
				codPersona = (String) transientVars.get("*codPersona");
				nomePersona = (String) transientVars.get("*nomePersona");
			}

			log.debug("WorkflowImpl.addNewFileVersion(): adding new version...");
			// With ignoreChkout, a chkout element for the operator is added when the target has
			// none, before addNewVersion runs; an existing chkout is left unchanged.
			if (ignoreChkout && targetAttachmentElement.selectSingleNode("./chkout") == null) {
				log
						.debug("WorkflowImpl.addNewFileVersion(): 'ignoreChkout' is true --> adding chkout element...");
				Element chkoutEl = DocumentHelper.createElement("chkout");
				chkoutEl.addAttribute("cod_operatore", codPersona);
				chkoutEl.addAttribute("data", data);
				chkoutEl.addAttribute("ora", ora);
				targetAttachmentElement.add(chkoutEl);
			}
			boolean res = files.addNewVersion(fileId, attachTitle, newFileId,
					nomePersona, codPersona, null, convert);

			// A false result stops the method before the print is recomputed.
			if (!res) {
				log
						.error("WorkflowImpl.addNewFileVersion(): error adding new version! Exiting...");
				throw new Exception("Error adding new version!");
			}

			if (computePrint) {
				log
						.debug("WorkflowImpl.addNewFileVersion(): updating file's print...");
				String impronta = files.computePrint();
				files.setPrint(impronta);
			}

		} catch (Exception e) {
			log
					.error("WorkflowImpl.addNewFileVersion(): got exception:", e);
			throw e;
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.addNewFileVersion(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception ex) {
					log.error( "WorkflowImpl.addNewFileVersion(): got exception during disconnection:", ex);
					throw new WorkflowException(ex);
				}
			}
		}

	}


	/**
	 * Recomputes and stores the print of doc using the given request and response; any failure
	 * becomes a WorkflowException carrying only the message.
	 */
	public void resetPrint(XMLDocumento doc, Request currentRequest, Response currentResponse) throws WorkflowException {
		Files wFiles=null;
		try {
			wFiles = new Files(doc, giorno(), ora(), currentRequest, currentResponse);
			String impronta = wFiles.computePrint();
			wFiles.setPrint(impronta);
		} catch (Exception e) {
			log.error("WorkflowImpl.resetPrint(): got exception:", e);
			throw new WorkflowException(e.getMessage());
		}
	}


	/**
	 * Hands the merge of originalBuffer with doc and transientVars to PrintDocs and returns the
	 * buffer it produces.
	 */
	public StringBuffer mergeModel(XMLDocumento doc, Map transientVars, StringBuffer originalBuffer)

	throws WorkflowException {

		try {

			PrintDocs pd = new PrintDocs();
			
			originalBuffer = pd.mergeModel(originalBuffer, transientVars, doc);

			return originalBuffer;

		} catch (Exception e) {
			log.error("WorkflowImpl.mergeModel(): got exception:", e);
			throw new WorkflowException(e);
		}
	}


	/**
	 * Extracts nodes of theDoc by key through PrintDocs, using the database name stored under
	 * "xwDb" in transientVars.
	 */
	public List pickNodes(String key, Map transientVars, XMLDocumento theDoc)
	throws WorkflowException {
		List resultList = null;
		try {

			String dbName = (String) transientVars.get("xwDb");

			PrintDocs instrumentalPd = new PrintDocs();

			resultList = instrumentalPd.extractNodesByKey(key, null,
					transientVars, theDoc, dbName);

			return resultList;

		} catch (Exception e) {
			log.error("WorkflowImpl.pickNodes(): got exception:", e);
			throw new WorkflowException(e.getMessage());
		}
	}


	/**
	 * The date and time strings used for every reference, history entry and attachment written
	 * here come from these two delegates to XmlReplacer.
	 */
	private String giorno(){
		return XmlReplacer.giorno();
	}


	private String ora(){
		return XmlReplacer.ora();
	}


	// Expands a single (or empty) search parameter so that it has maxSize entries
	private Object[] normalizzaParametriRicerca(Object[] unNormalized, int maxSize) throws NumberFormatException{

		// With maxSize 3: {"A"} becomes "A;A;A", split back into three "A" entries; {""} becomes
		// three empty strings; an array already of length 3 comes back unchanged; length 2 throws.
		// With maxSize 1 nothing is stretched, and a one-entry array is returned as it is.
		boolean singleValue = (maxSize == 1);

		// Entry 0 must exist and be a String; callers pass either a split result or the one-entry
		// default {""}.
		boolean emptyFirstValue = (((String)unNormalized[0]).length() == 0);

		String valoriEstesi = "";
		ArrayList valoriIninfluenti = new ArrayList();

		if (!singleValue) {
			if (!emptyFirstValue) {
				for (int i = 0; i < maxSize; i++) {
					valoriEstesi += ((String)unNormalized[0]);
					if (i < maxSize - 1)
						valoriEstesi += ";";
				}
			} else {
				for (int i = 0; i < maxSize; i++) {
					valoriIninfluenti.add(new String(""));
				}
			}
		}

		if (unNormalized.length < maxSize) {
			if (unNormalized.length == 1 && emptyFirstValue) {
				if (maxSize <= 1)
					throw new NumberFormatException("Situazione di lunghezza array non coerente!");
				unNormalized = valoriIninfluenti.toArray();
			} else if (unNormalized.length == 1) {
				unNormalized = (String[]) valoriEstesi.split("[;]");
			} else {
				throw new NumberFormatException("Parametri di query non correttamente interpretabili!");
			}
		}

		return unNormalized;
	}


	/**
	 * Adds or updates one child of container and sets attributes on it. It returns container
	 * itself, not the child, so callers select the child again by XPath. With newElementName null,
	 * the attributes go onto container.
	 */
	private Element updateReport(Element container, String newElementName, String newAttributeNames[], String newAttributeValues[], boolean overwrite) {
		Element toFillWithAttribute = null;
		if(newElementName == null)
			toFillWithAttribute = container;
		else {
			// Without overwrite, a new child is always appended, even when children with that name
			// exist. With overwrite, a single existing child is reused, while two or more leave
			// the document unchanged.
			boolean aggiungiEl = false;
			List verifica = container.selectNodes("./" + newElementName);
			if ( verifica.size() == 0 )
				aggiungiEl = true;

			else if ( ! overwrite )
				aggiungiEl = true;

			else if (overwrite) {
				if ( verifica.size() == 1 )
					toFillWithAttribute = (Element) verifica.get(0);
				else {
					log.info("Non so quale istanza di " + newElementName + " sovrascrivere, quindi" +
							" non modifico il documento!");
					toFillWithAttribute = null;
				}
			}

			if ( aggiungiEl )
				toFillWithAttribute = container.addElement(newElementName);
		}

		if( toFillWithAttribute != null && newAttributeNames != null && newAttributeValues != null && newAttributeNames.length > 0 ) {
			for ( int i = 0; i < newAttributeNames.length; i++ ) {
				// Null attribute names are skipped, which lets callers leave out optional
				// attributes by position. An existing attribute is replaced only when overwrite is
				// set.
				if ( newAttributeNames[i] != null ) {

					Attribute currentAttribute = toFillWithAttribute.attribute(newAttributeNames[i]);
					if ( currentAttribute == null || overwrite  )
						toFillWithAttribute.addAttribute(newAttributeNames[i], newAttributeValues[i]);
				}
			}
		}

		return container;
		
	}


	/**
	 * Replaces the text what with with in where, using XmlReplacer.replaceString.
	 */
	public String replaceWhole(String where, String what, String with) {
		return XmlReplacer.replaceString(where, what, with);
	}


	/**
	 * Checks the current user's right codDiritto against valore. Type "B" compares the boolean
	 * right with valore, read as true only for "true" in any case; type "S" needs exact string
	 * equality; any other type gives false. The placeholders [specificAppCode] and
	 * [specificDbCode] are replaced first with the response's codes, so with app code A,
	 * "[specificAppCode]X" becomes "AX".
	 */
	public boolean testRight(Map transientVars, String codDiritto, String tipo, String valore){
		log.trace("WorkflowImpl.testRight(): transientVars: "+transientVars);
		log.debug("WorkflowImpl.testRight(): codDiritto: "+codDiritto);
		log.debug("WorkflowImpl.testRight(): tipo: "+tipo);
		log.debug("WorkflowImpl.testRight(): valore: "+valore);
		Response cR = (Response) transientVars.get("*response");

		codDiritto = XmlReplacer.replaceString(codDiritto, "[specificAppCode]", cR.specificAppCode);
		codDiritto = XmlReplacer.replaceString(codDiritto, "[specificDbCode]", cR.specificDbCode);
		log.debug("WorkflowImpl.testRight(): codDiritto now is: "+codDiritto);


		if (tipo.equals("B")) {
			boolean boolVal = valore.equalsIgnoreCase("true");
			if (cR.personalRights.getBooleanValue(cR.personalRightsEnc, codDiritto) == boolVal) {
				return true;
			} else {
				return false;
			}

		} else if (tipo.equals("S")) {
			return ((cR.personalRights.getStringValue(cR.personalRightsEnc, codDiritto)).equals(valore));

		} else {
			return false;
		}
	}


	/**
	 * Tells whether the office named ufficio is in the response's doceditUOR comma list; the value
	 * "-1" returns true for any office, with no lookup. The office is searched by name on the
	 * connection named by the response's accessControlListPropertyValue.
	 */
	public boolean interventoUOR(Map transientVars, String ufficio) throws WorkflowException{
		log
				.debug("ingresso in it.quarozo.apps.generic.WorkflowImpl.interventoUOR()");
		String cod_ufficio;
		Response cR = (Response) transientVars.get("*response");

		String docEditUOR = cR.doceditUOR;

		if (docEditUOR.equals("-1"))
			return true;

		// Commas around the list make the test match whole codes. List "U12" becomes ",U12,", and
		// ",U1," is not found in it, whereas a plain search for "U1" would match.
		docEditUOR = "," + docEditUOR + ",";

		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars,
					cR.accessControlListPropertyValue);

			Selezione selezione = new Selezione(wfArcConn.getConnection());
			String query = "[struint_nome]=\" " + ufficio + "\"";

			int count = selezione.Search(query, null, "", 0, 0);

			// A name that matches no office or more than one is logged and answered with false,
			// not with an exception.
			if (count != 1) {
				log
						.error(ufficio
								+ ": ignorata permission in quanto esistono più uffici/nessun ufficio con questo nome");
				return false;
			}

			// The first title of the single hit is parsed to read its cod_uff attribute.
			Titoli titoli = new Titoli(selezione);
			Vector v = titoli.getTitles(0, 1, "");
			XMLDocumento document = Titoli.buildXMLDoc(((Title) v
					.get(0)).getTitle());
			cod_ufficio = document.getAttributeValue("/struttura_interna/@cod_uff");
			log.debug("Trovato cod_uff: " + ufficio + " -> " + cod_ufficio);
			log.debug("docEditUOR: " + docEditUOR);
			return (docEditUOR.indexOf("," + cod_ufficio + ",") != -1);

		} catch (Exception e) {
			log.error("WorkflowImpl.interventoUOR(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.interventoUOR(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log.error("WorkflowImpl.interventoUOR(): got exception during disconnection:",e);
					throw new WorkflowException(e);
				}
			}
		}
	}


	/**
	 * Walks up the office tree from startUOR through cod_padre until an office's node at xPath has
	 * text equal to valore, and returns that office's name. It returns null when the top is
	 * reached with no match. Every step must find exactly one office by code, otherwise a
	 * WorkflowException is thrown. For U3 under U2 under U1, with the condition true at U2, it
	 * returns U2's nome after two searches.
	 */
	public String risaliUOR(Map transientVars, String startUOR, String xPath,
			String valore) throws WorkflowException {
		log
				.debug("ingresso in it.quarozo.apps.generic.WorkflowImpl.risaliUOR()");

		Response cR = (Response) transientVars.get("*response");

		WFArchiveConnection wfArcConn = null;
		try {
			wfArcConn = new WFArchiveConnection(transientVars,
					cR.accessControlListPropertyValue);

			String foundUOR = null;
			Selezione selezione = new Selezione(wfArcConn.getConnection());
			String codPadre = null;
			String query = "[xml,/struttura_interna/@cod_uff]=" + startUOR;

			int count = selezione.Search(query, null, "", 0, 0);

			if (count != 1) {
				log
						.error(startUOR
								+ ": esistono più uffici/nessun ufficio con questo codice");
				throw new WorkflowException(
						startUOR
								+ ": esistono più uffici/nessun ufficio con questo codice");
			}

			// The loop reuses one Selezione: each Search replaces its result, and Documento reads
			// the first hit. The loop ends on a match or when cod_padre is missing or empty.
			boolean found = false;
			do {
				Documento documento = new Documento(selezione);
				XMLDocumento xmlDoc = new XMLDocumento(documento.getDoc(0)
						.XML());
				String nomeUOR = xmlDoc.getRootElement().element("nome")
						.getText();
				log.debug("ufficio in esame: " + nomeUOR);
				Node node = xmlDoc.selectSingleNode(xPath);
				// A missing node or different text means no match, and the walk moves on to the
				// parent.
				if (node != null && node.getText().equals(valore)) {
					found = true;
					foundUOR = nomeUOR;
					log.debug("soddisfa: " + xPath + "=" + valore);
				} else {
					log.debug("non soddisfa: " + xPath + "=" + valore);
					codPadre = xmlDoc.getRootElement().attributeValue("cod_padre");
					if (codPadre != null && codPadre.length() > 0) {
						log.debug("navigazione verso " + codPadre);
						query = "[xml,/struttura_interna/@cod_uff]=" + codPadre;
						count = selezione.Search(query, null, "", 0, 0);
						if (count != 1) {
							log
									.error(codPadre
											+ ": esistono più uffici/nessun ufficio con questo codice");
							throw new WorkflowException(
									codPadre
											+ ": esistono più uffici/nessun ufficio con questo codice");
						}
					} else {
						log.debug("fine navigazione");
					}
				}
			} while (!found && codPadre != null && codPadre.length() > 0);

			return foundUOR;

		} catch (Exception e) {
			log.error("WorkflowImpl.risaliUOR(): got exception:", e);
			throw new WorkflowException(e);
		} finally {
			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.risaliUOR(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception e) {
					log
							.error(
									"WorkflowImpl.risaliUOR(): got exception during disconnection:",
									e);
					throw new WorkflowException(e);
				}
			}
		}
	}


	/**
	 * Compares odg_seduta's stato attribute with stato. A missing attribute counts as "aperta", so
	 * statoSeduta(doc, "aperta") is true for a document that has none.
	 */
	public boolean statoSeduta(XMLDocumento doc, String stato){
		String stato_seduta = doc.getAttributeValue("//doc/odg_seduta/@stato", "aperta");
		return stato_seduta.equals(stato);
	}


	/**
	 * Resolves one actor from the criteria, or the current user when all four are empty, and
	 * stores it as workflow instance properties. With isAction true, four plain properties are
	 * written, which executedActionsReport reads and then clears. Otherwise only name and office
	 * name are written, under keys prefixed by the action id and "|", such as "12|nome_attore".
	 * When nobody is found, the stored values are empty strings.
	 */
	public void attoreAzione(Map transientVars, Map args, boolean isAction) throws WorkflowException{

		boolean assign2currentUser = false;

		String nome_ufficio = (String) args.get("ufficio");
		String mansione = (String) args.get("mansione");
		String qualifica = (String) args.get("qualifica");
		String nome_persona = (String) args.get("persona");
		String hierarchyRelationString =
			(String) args.get("hierarchyRelation");

		if (nome_ufficio != null)
			nome_ufficio = nome_ufficio.trim();
		if (mansione != null)
			mansione = mansione.trim();
		if (qualifica != null)
			qualifica = qualifica.trim();
		if (nome_persona != null)
			nome_persona = nome_persona.trim();
		if (hierarchyRelationString != null)
			hierarchyRelationString = hierarchyRelationString.trim();

		WFArchiveConnection wfArcConn = null;
		try {

			String cod_sede = (String) transientVars.get("*codSede");

			wfArcConn = new WFArchiveConnection(transientVars);

			Lookup cercatore = new Lookup(wfArcConn.getConnection());

			boolean hierarchyRelation = false;
			if (hierarchyRelationString != null
					&& hierarchyRelationString.length() > 0)
				hierarchyRelation = true;

			ArrayList ufficiAggiuntivi = null;
			if (hierarchyRelation) {
				if (hierarchyRelationString.equals("avo")) {
					ufficiAggiuntivi = (ArrayList) (cercatore
							.extractUORancestors((String) args.get("codUff"),
									(String) args.get("codPadre"), cod_sede))
							.get(0);

				} else if (hierarchyRelationString.equals("zii")) {
					ufficiAggiuntivi = (ArrayList) (cercatore
							.extractUORuncles((String) args.get("codUff"),
									(String) args.get("codPadre"), cod_sede))
							.get(0);

				}
			}

			if (nome_ufficio.length() == 0 && mansione.length() == 0
					&& qualifica.length() == 0 && nome_persona.length() == 0) {
				assign2currentUser = true;
			}

			String wfId = String
					.valueOf(((WorkflowEntry) transientVars.get("entry"))
							.getId());

			// String.valueOf on the Integer gives "null" when actionId is missing, so the keys
			// would then begin with "null|".
			String actionId = String.valueOf((Integer) transientVars
					.get("actionId"));

			String nome_attore = "";
			String nome_uff_attore = "";
			String cod_attore = "";
			String cod_uff_attore = "";

			// In hierarchy mode every office is searched, and each match overwrites the previous
			// one. The actor therefore comes from the last office with results: offices A and B
			// both matching give B's first person.
			if (hierarchyRelation) {
				for (int ai = 0; ai < ufficiAggiuntivi.size(); ai++) {
					String nome_ufficio_add = (String) ufficiAggiuntivi.get(ai);
					Object[] estrazione = new Object[3];

					cercatore.extractInternalPeople(nome_ufficio_add, mansione,
							qualifica, nome_persona, cod_sede, estrazione);

					int provvisorio = ((Integer) estrazione[0]).intValue();
					nome_ufficio_add = (String) estrazione[1];
					String cod_ufficio = (String) estrazione[2];

					if (provvisorio > 0) {
						String informazioniComplete = cercatore
								.fullfillPeople(cercatore.getSelezione(),
										nome_ufficio_add, cod_ufficio);

						String elencoCognomi[] =
							informazioniComplete.split("%%%")[0]
									.split("[;]");
						String elencoNomi[] = informazioniComplete.split("%%%")[1]
								.split("[;]");
						String elencoNomiuff[] =
							informazioniComplete.split("%%%")[2]
									.split("[;]");
						String elencoCodpersona[] =
							informazioniComplete.split("%%%")[3]
									.split("[;]");
						String elencoCoduff[] =
							informazioniComplete.split("%%%")[4]
									.split("[;]");

						// Only the first person of the result becomes the actor; any others are
						// ignored.
						nome_attore = elencoCognomi[0] + " "
								+ elencoNomi[0];
						cod_attore = elencoCodpersona[0];
						nome_uff_attore = elencoNomiuff[0];
						cod_uff_attore = elencoCoduff[0];

					}
				}
			} else {
				if (!assign2currentUser) {
					Object[] estrazione = new Object[3];

					cercatore.extractInternalPeople(nome_ufficio, mansione,
							qualifica, nome_persona, cod_sede, estrazione);

					int provvisorio = ((Integer) estrazione[0]).intValue();
					nome_ufficio = (String) estrazione[1];
					String cod_ufficio = (String) estrazione[2];

					if (provvisorio > 0) {
						String informazioniComplete = cercatore
								.fullfillPeople(cercatore.getSelezione(),
										nome_ufficio, cod_ufficio);

						String elencoCognomi[] =
							informazioniComplete.split("%%%")[0]
									.split("[;]");
						String elencoNomi[] = informazioniComplete.split("%%%")[1]
								.split("[;]");
						String elencoNomiuff[] =
							informazioniComplete.split("%%%")[2]
									.split("[;]");
						String elencoCodpersona[] =
							informazioniComplete.split("%%%")[3]
									.split("[;]");
						String elencoCoduff[] =
							informazioniComplete.split("%%%")[4]
									.split("[;]");
						nome_attore = elencoCognomi[0] + " "
								+ elencoNomi[0];
						cod_attore = elencoCodpersona[0];
						nome_uff_attore = elencoNomiuff[0];
						cod_uff_attore = elencoCoduff[0];
					}
				} else {
					nome_attore = (String)transientVars.get("*nomePersona");
					cod_attore = (String)transientVars.get("*codPersona");
					nome_uff_attore =  (String)transientVars.get("*nomeUff");
					cod_uff_attore = (String)transientVars.get("*codUff");
				}
			}
			// The plain keys are the only ones executedActionsReport reads; the per-action keys
			// keep one actor for each action id on the same instance.
			if (isAction) {
				WFPropertiesBridge.setInstanceProperty(wfId, "nome_attore", nome_attore);
				WFPropertiesBridge.setInstanceProperty(wfId, "cod_attore", cod_attore);
				WFPropertiesBridge.setInstanceProperty(wfId, "nome_uff_attore", nome_uff_attore);
				WFPropertiesBridge.setInstanceProperty(wfId, "cod_uff_attore", cod_uff_attore);
			} else {
				WFPropertiesBridge.setInstanceProperty(wfId, actionId + "|" + "nome_attore", nome_attore);
				WFPropertiesBridge.setInstanceProperty(wfId, actionId + "|" + "nome_uff_attore", nome_uff_attore);
			}

		} catch (Exception e) {
			log
					.error("WorkflowImpl.attoreAzione(): got exception:", e);
			throw new WorkflowException(e);
		} finally {

			if (wfArcConn != null) {
				try {
					log.debug("WorkflowImpl.attoreAzione(): trying to disconnect...");
					wfArcConn.disconnect();
				} catch (Exception ex) {
					log
							.error(
									"WorkflowImpl.attoreAzione(): got exception during disconnection:",
									ex);
					throw new WorkflowException(ex);
				}
			}
		}
	}


}
