/*
 * Adds CC references to each document of a client selection and records every step in an XML
 * report. elaboraDocumenti counts the selected keys, parses the CC tuple with buildCCsVector, runs
 * the selection query and resolves each CC against the structure database. It then calls
 * elaboraDocumento once per key to lock, check, modify and save a document, and finally mails the
 * collected document summaries to the CCs. The report and its counters live in
 * observer.customData, which holds resoconto during the run and a "PRINT_XML|" string afterwards.
 * setObserver must be called first, because elaboraDocumenti dereferences the observer without a
 * null check.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.util.Date;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AssegnaCCASelezione
{
	private static Log                  log                    = LogFactory.getLogger(AssegnaCCASelezione.class);

	/**
	 * Result codes returned by elaboraDocumento. elaboraDocumenti maps UPDATE_DOC_OK to the
	 * updated counter, UPDATE_NON_NEC to update_non_nec and LOAD_DOC_ERROR to both locked and
	 * failed. Any other code (SAVE_DOC_ERROR, UPDATE_DOC_ERROR) goes to failed.
	 */
	private static final int            UPDATE_DOC_OK          = 0;

	private static final int            SAVE_DOC_ERROR         = 1;

	private static final int            UPDATE_DOC_ERROR       = 2;

	private static final int            LOAD_DOC_ERROR         = 3;

	private static final int            UPDATE_NON_NEC         = 4;

	/**
	 * Receives progress through updateDoc and openStat and carries the report in customData. The
	 * report helpers cast customData to XMLDocumento, so they only work between the start of
	 * elaboraDocumenti and its final assignment of the result string.
	 */
	private ServerObserver              observer               = null;

	private Connessione                 connessione;

	private String                      operatore;

	private String                      cod_sede;

	private String                      codUff;

	private String                      codPersona;

	private String                      showdocUOR;

	private String                      doceditUOR;

	private String                      specificAppCode;

	private String                      specificDbCode;

	private String                      groups;

	private String                      mansioni;

	private String                      multiSocieta;

	/**
	 * Encoded rights string passed to repManager.initializeByRights before each document's rights
	 * check, and forwarded to both Rights checks alongside the decoded personalRights.
	 */
	private String                      personalRightsEnc;

	private PersonalRights              personalRights;

	/**
	 * Date and time are taken once per run in elaboraDocumenti. Every assegnazione_cc history
	 * entry written in that run carries these same values, whenever its document was actually
	 * processed.
	 */
	private String                      data;

	private String                      ora;

	/**
	 * Number of keys found in klRac, used to open the progress statistics. docsProcessati counts
	 * the keys handled so far and is pushed to the observer after each document, whatever its
	 * outcome.
	 */
	private int                         docsTotali;

	private int                         docsProcessati;

	private Repertori                   repManager;

	/**
	 * Accumulated mail text. elaboraDocumento appends one summary per saved document of type "doc"
	 * when mail is enabled, and elaboraDocumenti sends the whole text once to each CC. It is only
	 * ever appended to, never cleared, so it spans every call on this instance.
	 */
	private String                      body                   = "";

	/**
	 * Report root. elaboraDocumenti installs it as observer.customData, the set/add helpers keep
	 * locked, updated, failed and update_non_nec as attributes on it, and addItem appends one
	 * timestamped item element per step.
	 */
	private XMLDocumento                resoconto              = new XMLDocumento(DocumentHelper
	                                                                   .createElement("resoconto"));

	private String                      httpWebServerHost;

	private String                      httpWebServerHost1;

	private String                      currentURL;

	private String                      wfActive;

	private String                      transformJava;

	private String                      packageName;

	private String                      appName;

	/**
	 * Inserimento CC su una selezione di documenti.
	 */
	public AssegnaCCASelezione(
		final Connessione connessione,
		final String cod_sede,
		final String codUff,
		final String codPersona,
		final String showdocUOR,
		final String doceditUOR,
		final String operatore,
		final String specificAppCode,
		final String specificDbCode,
		final String groups,
		final String personalRightsEnc,
		final PersonalRights personalRights,
		final Repertori repManager,
		final String httpWebServerHost,
		final String httpWebServerHost1,
		final String currentURL,
		final String wfActive,
		final String transformJava,
		final String packageName,
		final String appName,
		final String mansioni,
		final String multiSocieta)
	{

		// Only logs and stores the parameters; no connection, query or lookup happens until
		// elaboraDocumenti runs.
		log.debug("AssegnaCCASelezione(): connessione: " + connessione);
		log.debug("AssegnaCCASelezione(): operatore: " + operatore);
		log.debug("AssegnaCCASelezione(): specificAppCode: " + specificAppCode);
		log.debug("AssegnaCCASelezione(): specificDbCode: " + specificDbCode);
		log.debug("AssegnaCCASelezione(): groups: " + groups);
		log.debug("AssegnaCCASelezione(): mansioni: " + mansioni);
		log.debug("AssegnaCCASelezione(): multiSocieta: " + multiSocieta);
		log.debug("AssegnaCCASelezione(): personalRightsEnc: " + personalRightsEnc);
		log.debug("AssegnaCCASelezione(): personalRights: " + personalRights);
		log.debug("AssegnaCCASelezione(): cod_sede: " + cod_sede);
		log.debug("AssegnaCCASelezione(): codUff: " + codUff);
		log.debug("AssegnaCCASelezione(): codPersona: " + codPersona);
		log.debug("AssegnaCCASelezione(): showdocUOR: " + showdocUOR);
		log.debug("AssegnaCCASelezione(): doceditUOR: " + doceditUOR);
		log.debug("AssegnaCCASelezione(): repManager: " + repManager);
		log.debug("AssegnaCCASelezione(): httpWebServerHost: " + httpWebServerHost);
		log.debug("AssegnaCCASelezione(): httpWebServerHost1: " + httpWebServerHost1);
		log.debug("AssegnaCCASelezione(): currentURL: " + currentURL);
		log.debug("AssegnaCCASelezione(): wfActive: " + wfActive);
		log.debug("AssegnaCCASelezione(): transformJava: " + transformJava);
		log.debug("AssegnaCCASelezione(): packageName: " + packageName);
		log.debug("AssegnaCCASelezione(): appName: " + appName);

		this.connessione = connessione;
		this.operatore = operatore;
		this.specificAppCode = specificAppCode;
		this.specificDbCode = specificDbCode;
		this.groups = groups;
		this.mansioni = mansioni;
		this.multiSocieta = multiSocieta;
		this.personalRightsEnc = personalRightsEnc;
		this.personalRights = personalRights;
		this.cod_sede = cod_sede;
		this.codUff = codUff;
		this.codPersona = codPersona;
		this.showdocUOR = showdocUOR;
		this.doceditUOR = doceditUOR;
		this.repManager = repManager;
		this.httpWebServerHost = httpWebServerHost;
		this.httpWebServerHost1 = httpWebServerHost1;
		this.currentURL = currentURL;
		this.wfActive = wfActive;
		this.transformJava = transformJava;
		this.packageName = packageName;
		this.appName = appName;
	}

	public void setObserver(final ServerObserver observer)
	{
		this.observer = observer;
	}

	/**
	 * klRac lists the selected keys as "}{n}{" groups, selRac is the query whose result the keys
	 * index into, and infoCCs is the "|"-separated CC tuple. sendMail enables notification only
	 * when it equals exactly "true". Every early exit still leaves the partial report in
	 * observer.customData as a "PRINT_XML|" string.
	 */
	public void elaboraDocumenti(
		String sendMail,
		String selRac,
		String klRac,
		String infoCCs,
		String smtpServer,
		String httpWebServerHost,
		String currentURL,
		String mittente,
		String nomeMittente)
	throws Exception
	{
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): sendMail: " + sendMail);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): selRac: " + selRac);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): klRac: " + klRac);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): infoCCs: " + infoCCs);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): smtpServer: " + smtpServer);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): httpWebServerHost: " + httpWebServerHost);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): currentURL: " + currentURL);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): mittente: " + mittente);
		log.debug("AssegnaCCASelezione.elaboraDocumenti(): nomeMittente: " + nomeMittente);

		// The counters must be set to 0 before any add* helper runs, since those parse the current
		// attribute value and would throw on a missing one. The observer must already be set here,
		// because customData is assigned on it directly.
		docsProcessati = 0;
		updateObserver(0);
		observer.customData = resoconto;
		setCustomDataLocked(0);
		setCustomDataUpdated(0);
		setCustomDataFailed(0);
		setCustomDataUpdateNonNec(0);

		data = GenericUtils.getDataIt(new Date());
		ora = GenericUtils.getOra(new Date());

		Element item = this.addItem();
		item.addAttribute("descr", "Numero di documenti selezionati");

		// Each key occurs as "}{n}{" and so contributes two separators; the loop counts separators
		// and the count is then halved. Example: "}{3}{}{7}{" has separators at offsets 0, 3, 5
		// and 8, giving 4, so docsTotali is 2. Advancing by one character is enough because two
		// "}{" pairs cannot overlap.
		int index = 0;
		docsTotali = 0;
		final String separator = "}{";

		while ((index = klRac.indexOf(separator, index)) != -1)
		{
			docsTotali++;
			index++;
		}

		docsTotali = docsTotali / 2;

		openStat(docsTotali);
		item.addAttribute("esito", "trovati... " + Integer.toString(docsTotali));

		// CONTROLLO SULLA TUPLA PASSATA DAL CLIENT
		log.info("AssegnaCCASelezione.elaboraDocumenti(): checking cc's info...");

		item = this.addItem();
		item.addAttribute("descr", "Controllo delle informazioni sui CC da inserire");
		// The CC list is built once, and the same CCInfo objects are reused for every document
		// after being rewritten by the structure lookup below.
		final Vector ccs = buildCCsVector(infoCCs, sendMail);

		if (ccs == null)
		{
			log.error("AssegnaCCASelezione.elaboraDocumenti(): " + "tuple \"rifInt\" has a sintax error! Not able to go on...");
			item.addAttribute("esito", "negativo");
			observer.customData = "PRINT_XML|" + resoconto.getStringDocument();
			return;
		}

		item.addAttribute("esito", "positivo");
		printCCsVector(ccs);

		// RECUPERO LA QUERY
		log.info("AssegnaCCASelezione.elaboraDocumenti(): getting doc's selection...");

		item = this.addItem();
		item.addAttribute("descr", "Recupero della selezione");

		// The numeric keys from klRac are turned into positions in this result, computed as
		// qr.elements minus the key.
		QueryResult qr;
		try
		{
			qr = connessione.getBroker().getQuery(connessione.getConnection(),
				connessione.getDb(),
				selRac);
		}
		catch (final Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumenti(): got exception getting selection:", e);
			item.addAttribute("esito", "negativo");
			observer.customData = "PRINT_XML|" + resoconto.getStringDocument();
			return;
		}

		item.addAttribute("esito", "positivo");
		openStat(docsTotali);

		// CONTROLLO DEI RIFERIMENTI INSERITI
		log.info("AssegnaCCASelezione.elaboraDocumenti(): verifying cc's info in ACL...");

		Struttura struttura = null;
		String lookupResult = null;

		item = this.addItem();
		item.addAttribute("descr", "Verifica parametri CC");

		try
		{
			// Switches the connection to the structure database for the lookups. restoreConnect is
			// called on both the success and the failure path, so later document access runs on
			// the original database again.
			connessione.connect(connessione.getDbStruttur());
			struttura = new Struttura(null,
									null,
									"iso-8859-1");

			for (int j = 0; j < ccs.size(); j++)
			{
				final CCInfo ccInfo = (CCInfo) ccs.get(j);

				log.info("AssegnaCCASelezione.elaboraDocumenti(): verifying: " +
						ccInfo.getNomePersona() + " - " +
						ccInfo.getNomeUff());

				// The lookup result replaces the names and codes supplied by the client, so the
				// codes written into documents come from the structure database and not from the
				// tuple. Any exception here aborts the whole run before any document is touched.
				lookupResult = struttura.lookupRifInterni(connessione,
															ccInfo.getNomePersona(),
															ccInfo.getNomeUff(),
															cod_sede,
															ccInfo.getTipoUff());
				
				log.info("AssegnaCCASelezione.elaboraDocumenti(): lookupResult: " + lookupResult);
				
				ccInfo.setNomePersona(struttura.getNomePersona(lookupResult));
				ccInfo.setNomeUff(struttura.getNomeUff(lookupResult));
				ccInfo.setCodPersona(struttura.getCodPersona(lookupResult));
				ccInfo.setCodUff(struttura.getCodUff(lookupResult));
				
				log.debug("AssegnaCCASelezione.elaboraDocumenti(): nome persona: " + ccInfo.getNomePersona());
				log.debug("AssegnaCCASelezione.elaboraDocumenti(): nome uff: " + ccInfo.getNomeUff());
				log.debug("AssegnaCCASelezione.elaboraDocumenti(): cod persona: " + ccInfo.getCodPersona());
				log.debug("AssegnaCCASelezione.elaboraDocumenti(): cod uff: " + ccInfo.getCodUff());
			}

			item.addAttribute("esito", "positivo");
			connessione.restoreConnect();
		}
		catch (final Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumenti(): got exception:", e);
			item.addAttribute("esito", "negativo");
			observer.customData = "PRINT_XML|" + resoconto.getStringDocument();
			connessione.restoreConnect();
			return;
		}

		printCCsVector(ccs);

		// AGGIORNAMENTO ---------------------------------------------------------
		log.info("AssegnaCCASelezione.elaboraDocumenti(): inserting ccs...");

		item = this.addItem();
		item.addAttribute("descr", "Inizio inserimento dei CC");

		try
		{
			index = 0;
			int pos;
			int res;

			// Second pass over klRac: after each separator, the characters up to the next
			// separator form the key, and index then jumps past that closing separator. Example:
			// for "}{3}{}{7}{" it reads "3", then "7". With qr.elements equal to 10, key 3 gives
			// position 7.
			while ((index = klRac.indexOf(separator, index)) != -1)
			{
				index = index + 2;

				final int index1 = klRac.indexOf(separator, index);

				// A non-numeric key, or a key with no closing separator (indexOf returns -1, so
				// substring throws), raises an exception. The outer catch then ends the loop,
				// leaving later keys unprocessed and reporting the insertion as interrupted.
				pos = qr.elements - Integer.parseInt(klRac.substring(index, index1));
				index = index1 + 2;

				res = elaboraDocumento(sendMail,
								qr,
								pos,
								ccs,
								operatore,
								codPersona);
				if (res == UPDATE_DOC_OK)
				{
					addCustomDataUpdated();
				}
				else
				{
					if (res == UPDATE_NON_NEC)
					{
						addCustomDataUpdateNonNec();
					}
					else
					{
						if (res == LOAD_DOC_ERROR)
						{
							addCustomDataLocked();
							addCustomDataFailed();
						}
						else
						{
							addCustomDataFailed();
						}
					}
				}
				// Progress advances once per key whatever the outcome, so docsProcessati ends
				// equal to the number of keys reached.
				updateObserver(++docsProcessati);
			}

			item = this.addItem();
			item.addAttribute("descr", "Fine inserimento CC");
		}
		catch (final Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumenti(): got exception:", e);
			item = this.addItem();
			item.addAttribute("descr", "Inserimento CC interrotto");
			item.addAttribute("esito", e.getMessage());
			observer.customData = "PRINT_XML|" + resoconto.getStringDocument();

			return;
		}

		// INVIO EMAIL
		if (sendMail.equals("true") && body.length() > 0)
		{
			log.info("AssegnaCCASelezione.elaboraDocumenti(): sending emails to CCs...");

			final EMail email = new EMail(connessione, smtpServer, packageName, appName);

			for (int j = 0; j < ccs.size(); j++)
			{
				final CCInfo ccInfo = (CCInfo) ccs.get(j);

				// Non spedisco email all'operatore che fa il CC
				if (!codPersona.equals(ccInfo.getCodPersona()))
				{
					// Each recipient gets its own report item; a send failure is recorded there
					// without stopping the mails to the remaining CCs.
					item = this.addItem();
					item.addAttribute("descr", "Invio email di notifica");

					try
					{
						email.sendWithMatricola(
								"[CC - Inserimento CC su una selezione di documenti]",
								"Il sistema le ha assegnato i seguenti documenti:" + body,
								mittente,
								ccInfo.getCodPersona(),
								nomeMittente);
						item.addAttribute("esito", "positivo");
					}
					catch (final Exception e)
					{
						log.error("AssegnaCCASelezione.elaboraDocumenti(): got exception:", e);
						item.addAttribute("esito", "negativo");
					}
				}
			}
		}

		// This assignment replaces the XMLDocumento with a string, so the counter helpers and
		// addItem can no longer be used after this point.
		observer.customData = "PRINT_XML|" + resoconto.getStringDocument();
	}

	/**
	 * Handles the document at the given position and returns one of the result codes. Order
	 * matters: it locks first, then rejects fascicolo/raccoglitore, deposited and cancelled
	 * documents, then checks rights with the fascicolo CCs temporarily added, then edits and
	 * saves. Every early return that follows a successful lock unlocks the document first.
	 */
	private int elaboraDocumento(
		final String sendMail,
		final QueryResult qr,
		final int pos,
		final Vector ccs,
		final String operatore,
		final String cod_operatore)
	{
		Element el;
		Element el1;
		boolean ccInserted;
		XmlDoc xDoc = null;
		XMLDocumento document;
		// The report item is created before loading so that even a lock failure gets its own
		// entry. Its descr is overwritten with the protocol number or date once the document is
		// readable.
		Element item = this.addItem();
		String ccSenzaIntervento = "";

		try
		{
			xDoc = new XmlDoc(qr.id,
							pos,
							-1,
							this.connessione);

			log.info("AssegnaCCASelezione.elaboraDocumento(): loading document " + xDoc.getPhysDoc() + " (physdoc)...");
			item.addAttribute("descr", "Aggiornamento di " + xDoc.getPhysDoc() + " (physdoc)");
			// If loading or locking throws, the document is reported as already reserved, and the
			// caller counts it as both locked and failed.
			xDoc.loadAndLock(5, 1000);
		}
		catch (final Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumento(): error locking document '" +
					((xDoc != null) ? String.valueOf(xDoc.getPhysDoc()) : "?") + " (physdoc)", e);

			item.addAttribute("esito", "negativo - gi\u00e0 prenotato");
			return LOAD_DOC_ERROR;
		}

		document = xDoc.getDocument();

		try
		{
			log.info("AssegnaCCASelezione.elaboraDocumento(): checking document's pne and getting info...");

			// These IU types are never modified here. Returning UPDATE_NON_NEC counts them as not
			// needing an update rather than as failures.
			if (document.getIUName().equals("fascicolo") || document.getIUName().equals("raccoglitore"))
			{
				log.info("AssegnaCCASelezione.elaboraDocumento(): pne not handled. Skipping...");

				xDoc.unlock();
				item.addAttribute("esito", "non possibile per i fascicoli e i raccoglitori");
				return UPDATE_NON_NEC;
			}

			Element iuEl = document.getRootElement();
			String nprot;
			String nrecord;

			// Documents without num_prot are described by their data_prot date and nrecord instead
			// of a protocol number.
			if ((nprot = iuEl.attributeValue("num_prot")) == null)
			{
				item.addAttribute("descr",
								"Aggiornamento documento n.p. del " +
										GenericUtils.dateFormat(iuEl.attributeValue("data_prot")) +
										" [nrecord: " + iuEl.attributeValue("nrecord") + "]");
			}
			else
			{
				item.addAttribute("descr", "Aggiornamento documento " + nprot +
						" [nrecord: " + (nrecord = iuEl.attributeValue("nrecord")) + "]");
			}

			// A deposito state on either the document or its minuta blocks the update.
			if (document.testAttributeValue("/doc/extra/deposito/@stato", "deposito") ||
				document.testAttributeValue("/doc/extra/deposito_minuta/@stato", "deposito"))
			{
				log.info("AssegnaCCASelezione.elaboraDocumento(): document is 'versato in Archivio di Deposito'. Skipping...");

				xDoc.unlock();
				item.addAttribute("esito", "non possibile - versato in Archivio di Deposito");
				return UPDATE_NON_NEC;
			}

			Attribute at = (Attribute) document.selectSingleNode("//" + document.getIUName() + "/@annullato");
			if (at != null && at.getValue().equals("si"))
			{
				log.info("AssegnaCCASelezione.elaboraDocumento(): document is 'annullato'. Skipping...");

				xDoc.unlock();
				item.addAttribute("esito", "non possibile - annullato");
				return UPDATE_NON_NEC;
			}

			log.info("AssegnaCCASelezione.elaboraDocumento(): adding fasc. CCs to loaded document...");
			// The fascicolo CCs are added so that the visibility and edit checks below take them
			// into account. They are removed again by rimuoviCCFascicolo before any CC from the
			// tuple is written.
			GenericUtils.inserisciCCFascicolo(connessione, document, false);

			// CONTROLLO DI INTERVENTO
			log.info("AssegnaCCASelezione.elaboraDocumento(): checking user's rights...");
			boolean edit;

			try
			{
				// The rights manager is re-initialised for every document before the checks.
				// Visibility is needed to touch the document at all; edit rights only decide
				// whether an intervento flag may be written.
				repManager.initializeByRights(personalRightsEnc);

				Rights rights = new Rights(repManager);
				boolean show = rights.userCanSeeDoc(document,
													cod_sede,
													codUff,
													codPersona,
													showdocUOR,
													personalRights,
													personalRightsEnc,
													specificAppCode,
													specificDbCode,
													groups,
													null, 
													mansioni, 
													multiSocieta);
				log.info("AssegnaCCASelezione.elaboraDocumento(): user can see: " + show);

				// A document the user cannot see is left unchanged and counted as not needing an
				// update, not as a failure.
				if (show == false)
				{
					item.addAttribute("esito", "negativo - non si dispone dei diritti di visibilita'");
					xDoc.unlock();
					return UPDATE_NON_NEC;
				}

				edit = rights.userCanEditDoc(document,
											cod_sede,
											codUff,
											codPersona,
											doceditUOR,
											personalRights,
											personalRightsEnc,
											specificAppCode,
											specificDbCode,
											groups,
											null, 
											mansioni, 
											multiSocieta);
				log.info("AssegnaCCASelezione.elaboraDocumento(): user can edit: " + edit);
			}
			catch (final Exception e)
			{
				log.error("AssegnaCCASelezione.elaboraDocumento(): got exception:", e);
				xDoc.unlock();
				item.addAttribute("esito", "impossibile verificare la visibilita'/intervento sul documento");
				return UPDATE_DOC_ERROR;
			}

			log.info("AssegnaCCASelezione.elaboraDocumento(): removing fasc. CCs from document before saving...");
			int fascCCsRemoved = GenericUtils.rimuoviCCFascicolo(document);
			log.info("AssegnaCCASelezione.elaboraDocumento(): removed " + fascCCsRemoved + " fasc. CCs");
			
			// ASSEGNAZIONE CCS
			log.info("AssegnaCCASelezione.elaboraDocumento(): inserting ccs...");

			// For each CC, an existing CC reference with the same cod_persona is updated in place;
			// otherwise a new rif is appended under rif_interni. ccInserted records whether
			// anything changed, and a history entry is written only in that case.
			for (int j = 0; j < ccs.size(); j++)
			{
				final CCInfo ccInfo = (CCInfo) ccs.get(j);
				el = (Element) document
						.selectSingleNode("//rif_interni/rif[@diritto='CC'][@cod_persona=\"" +
										ccInfo.getCodPersona() + "\"]");
				ccInserted = false;

				if (el != null)
				{
					// With edit rights, the supplied intervento replaces a different existing
					// value, even when the supplied one is empty. Without edit rights the CC is
					// listed in ccSenzaIntervento and the reference keeps its old flag.
					if (ccInfo.getIntervento() != null &&
						!(ccInfo.getIntervento().equals(el.attributeValue("intervento", ""))))
					{
						if (edit == true)
						{
							el.addAttribute("intervento", ccInfo.getIntervento());
							ccInserted = true;
						}
						else
						{
							ccSenzaIntervento += ccInfo.getNomeUff() + " - " + ccInfo.getNomePersona() + ", ";
						}
					}

					// A change of office for the same person rewrites cod_uff, nome_uff and
					// tipo_uff together. tipo_uff comes from getTipoUff, so it may be derived from
					// cod_uff.
					if (!ccInfo.getCodUff().equals(el.attributeValue("cod_uff", "")))
					{
						el.addAttribute("cod_uff", ccInfo.getCodUff());
						el.addAttribute("nome_uff", ccInfo.getNomeUff());
						el.addAttribute("tipo_uff", ccInfo.getTipoUff());
						ccInserted = true;
					}
				}
				else
				{
					// The new reference gets intervento only when a non-empty one was supplied and
					// the user may edit; a request without edit rights is reported in
					// ccSenzaIntervento. If the document has no rif_interni element, the add
					// throws and the document is reported as an update error.
					el = DocumentHelper.createElement("rif");
					el.addAttribute("cod_persona", ccInfo.getCodPersona());
					el.addAttribute("nome_persona", ccInfo.getNomePersona());
					el.addAttribute("cod_uff", ccInfo.getCodUff());
					el.addAttribute("nome_uff", ccInfo.getNomeUff());
					el.addAttribute("tipo_uff", ccInfo.getTipoUff());
					el.addAttribute("diritto", "CC");

					if (ccInfo.getIntervento() != null && ccInfo.getIntervento().length() > 0)
					{
						if (edit == true)
						{
							el.addAttribute("intervento", ccInfo.getIntervento());
						}
						else
						{
							ccSenzaIntervento += ccInfo.getNomeUff() + " - " + ccInfo.getNomePersona() + ", ";
						}
					}

					Element rifIntContainer = (Element) document.selectSingleNode("//rif_interni");
					rifIntContainer.add(el);
					ccInserted = true;
				}

				// scartato is removed from existing and new references alike, so a previously
				// discarded CC becomes active again. If nothing else changed, that happens without
				// a history entry.
				if (el.attribute("scartato") != null)
				{
					el.attribute("scartato").detach();
				}

				if (ccInserted)
				{
					// The history entry uses the run-wide data and ora plus the operator passed
					// in, and is appended to the storia element.
					el1 = DocumentHelper.createElement("assegnazione_cc");
					el1.addAttribute("nome_persona", ccInfo.getNomePersona());
					el1.addAttribute("nome_uff", ccInfo.getNomeUff());
					el1.addAttribute("cod_persona", ccInfo.getCodPersona());
					el1.addAttribute("cod_uff", ccInfo.getCodUff());
					el1.addAttribute("data", data);
					el1.addAttribute("ora", ora);
					el1.addAttribute("operatore", operatore);
					el1.addAttribute("cod_operatore", cod_operatore);

					el = (Element) document.selectSingleNode("//storia");
					el.add(el1);
				}
			}
		}
		catch (final Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumento(): error updating document '" +
					xDoc.getPhysDoc() + " (physdoc)", e);
			item.addAttribute("esito", "negativo - errore nell'aggiornamento del documento");
			try
			{
				xDoc.unlock();
			}
			catch (final Exception ex)
			{
				log.error("AssegnaCCASelezione.elaboraDocumento(): got exception unlocking document '" +
						xDoc.getPhysDoc() + " (physdoc)", ex);
			}
			return UPDATE_DOC_ERROR;
		}

		log.info("AssegnaCCASelezione.elaboraDocumento(): saving document " + xDoc.getPhysDoc() + " (physdoc)...");

		try
		{
			xDoc.save();

			// The mail summary is built only after a successful save and only for IU type "doc",
			// using the host and URL fields stored by the constructor. new Boolean reads wfActive
			// and transformJava as true only when they equal "true", ignoring case.
			if (sendMail.equals("true") && document.getIUName().equals("doc"))
			{
				Protocollo protocollo = new Protocollo(document,
														new Boolean(wfActive).booleanValue(),
														new Boolean(transformJava).booleanValue(),
														packageName,
														appName);

				body += "\n\n" + protocollo.getBodyForEmail(
						httpWebServerHost,
						httpWebServerHost1,
						currentURL,
						connessione.getDb());
			}
		}
		catch (Exception e)
		{
			log.error("AssegnaCCASelezione.elaboraDocumento(): error saving document '" +
					xDoc.getPhysDoc() + " (physdoc)", e);
			item.addAttribute("esito", "negativo - errore salvataggio");
			try
			{
				xDoc.unlock();
			}
			catch (final Exception ex)
			{
				log.error("AssegnaCCASelezione.elaboraDocumento(): got exception unlocking document '" +
						xDoc.getPhysDoc() + " (physdoc)", ex);
			}
			return SAVE_DOC_ERROR;
		}

		// Example: with ccSenzaIntervento equal to "Ufficio A - Persona A, Ufficio B - Persona B,
		// ", the trailing separator is dropped. The outcome becomes "positivo - CC inseriti senza
		// diritto d'intervento: Ufficio A - Persona A, Ufficio B - Persona B".
		String esito = "positivo";
		if (ccSenzaIntervento.length() > 0)
		{
			if (ccSenzaIntervento.endsWith(", "))
			{
				ccSenzaIntervento = ccSenzaIntervento.substring(0, ccSenzaIntervento.length() - 2);
			}

			esito += " - CC inseriti senza diritto d'intervento: " + ccSenzaIntervento;
		}

		item.addAttribute("esito", esito);
		return UPDATE_DOC_OK;
	}

	/**
	 * Parses the "|"-separated tuple into CCInfo objects. Only entries starting with
	 * "*rif_interni.assegnazioneCC[" are used: the text between that 28-character prefix and the
	 * first "]" is the instance number, and the value is everything after the first "=", trimmed.
	 * Other entries are logged and skipped, so a tuple with no matching entry yields an empty
	 * vector.
	 */
	private Vector buildCCsVector(String infoCCs, final String sendMail)
	{
		log.debug("AssegnaCCASelezione.buildCCsVector(): infoCCs: " + infoCCs);
		log.debug("AssegnaCCASelezione.buildCCsVector(): sendMail: " + sendMail);

		final Vector splittedInfo = Text.split(infoCCs, "|");
		CCInfo ccInfo = null;
		String currNumInstance = "";
		String cc;

		Vector<CCInfo> ccs = new Vector<CCInfo>();

		// createCCInfoObj is true when no object exists yet or the current one already has a name.
		// A new instance number then creates a new object; otherwise the nameless current object
		// is cleared and reused, so an instance without any name never survives.
		boolean createCCInfoObj = true;

		for (int j = 0; j < splittedInfo.size(); j++)
		{
			cc = (String) splittedInfo.get(j);
			if (cc.startsWith("*rif_interni.assegnazioneCC["))
			{
				// Example: "*rif_interni.assegnazioneCC[2]@nome_persona=Persona A" gives instance
				// "2" and value "Persona A".
				String numInstance = cc.substring(28, cc.indexOf("]"));
				if (currNumInstance.length() == 0 || !(currNumInstance.equals(numInstance)))
				{
					currNumInstance = numInstance;

					if (createCCInfoObj)
					{
						ccInfo = new CCInfo();
						ccs.add(ccInfo);
						createCCInfoObj = false;
					}
					else
					{
						ccInfo.clear();
					}
				}
				int pos = cc.indexOf("=");
				String val = cc.substring(pos + 1).trim();

				// intervento and tipo_uff are stored even when empty. The two names are stored
				// only when non-empty, and only a stored name marks the object as complete.
				if (cc.indexOf("@intervento") != -1)
				{
					ccInfo.setIntervento(val);
				}
				else if (cc.indexOf("@tipo_uff") != -1)
				{
					ccInfo.setTipoUff(val);
				}
				else if (val.length() > 0)
				{
					if (cc.indexOf("@nome_uff") != -1)
					{
						ccInfo.setNomeUff(val);
						createCCInfoObj = true;
					}
					else if (cc.indexOf("@nome_persona") != -1)
					{
						ccInfo.setNomePersona(val);
						createCCInfoObj = true;
					}
				}

				// The mail flag is copied on every matched entry, so each CCInfo reflects
				// sendMail.
				if (sendMail.equals("true"))
				{
					ccInfo.setEmailRequired(true);
				}
				else
				{
					ccInfo.setEmailRequired(false);
				}
			}
			else
			{
				log.debug("AssegnaCCASelezione.buildCCsVector(): skipping: " + cc);
			}
		}

		// Trace: instance 1 carries nome_persona, instance 2 only tipo_uff. The second object is
		// created but never named, so the flag stays false and the object is removed here, leaving
		// one CC.
		if (!createCCInfoObj && ccs.size() > 0)
		{
			ccs.remove(ccs.size() - 1);
		}

		return ccs;
	}

	/**
	 * Debug aid only; it is called before and after the structure lookup so that both the client
	 * values and the resolved values appear in the log.
	 */
	private void printCCsVector(final Vector ccs)
	{
		log.debug("AssegnaCCASelezione.printCCsVector(): *** ccs' vector ***");

		for (int j = 0; j < ccs.size(); j++)
		{
			log.debug("AssegnaCCASelezione.printCCsVector(): " + ((CCInfo)ccs.get(j)).toString());
		}

		log.debug("AssegnaCCASelezione.printCCsVector(): *** ccs' vector ***");
	}

	// ------------------------------------------------------------------------
	// Classe CCInfo che contiene i dati di un CC estratti dalla tupla rifInt ricevuta dal client
	// ------------------------------------------------------------------------
	private static class CCInfo
	{
		/**
		 * All fields start as empty strings, so the getters return null only if a setter was given
		 * null. clear() restores this state when buildCCsVector reuses an object.
		 */
		private String	nome_persona	= "";
		private String	nome_uff		= "";
		private String	cod_persona		= "";
		private String	cod_uff			= "";
		private String	tipo_uff		= "";
		private String	intervento		= "";
		private boolean	emailRequired	= false;

		public CCInfo()
		{

		}

		// -----------------------
		// Setter
		// -----------------------
		public void setNomePersona(final String nomePersona)
		{
			nome_persona = nomePersona;
		}

		public void setNomeUff(final String nomeUff)
		{
			nome_uff = nomeUff;
		}

		public void setCodUff(final String codUff)
		{
			cod_uff = codUff;
		}

		public void setTipoUff(final String tipoUff)
		{
			tipo_uff = tipoUff;
		}

		public void setCodPersona(final String codPersona)
		{
			cod_persona = codPersona;
		}

		public void setIntervento(final String _intervento)
		{
			intervento = _intervento;
		}

		public void setEmailRequired(final boolean _emailRequired)
		{
			emailRequired = _emailRequired;
		}

		// -----------------------
		// Getter
		// -----------------------
		public String getNomePersona()
		{
			return nome_persona;
		}

		public String getNomeUff()
		{
			return nome_uff;
		}

		public String getCodUff()
		{
			return cod_uff;
		}

		/**
		 * When no tipo_uff was supplied, it is derived from cod_uff: codes starting with "RL"
		 * become "ruolo", all others "ufficio". The derived value is not kept in the field, so it
		 * always follows the current cod_uff.
		 */
		public String getTipoUff()
		{

			if (tipo_uff == null || tipo_uff.length() ==0)
			{
				if (cod_uff != null && cod_uff.startsWith("RL"))
				{
					return "ruolo";
				}
				else
				{
					return "ufficio";
				}
			}

			return tipo_uff;
		}

		public String getCodPersona()
		{
			return cod_persona;
		}

		public String getIntervento()
		{
			return intervento;
		}

		public boolean getEmailRequired()
		{
			return emailRequired;
		}

		/**
		 * Prints the raw tipo_uff field, so an empty field shows as empty rather than as the value
		 * getTipoUff would derive.
		 */
		public String toString()
		{
			return nome_uff + " [" + cod_uff + ", " + tipo_uff + "] - " + nome_persona + " [" + cod_persona +
					"], intervento: " + intervento + ", emailRequired: " + emailRequired;
		}

		public void clear()
		{
			nome_persona = "";
			nome_uff = "";
			cod_persona = "";
			cod_uff = "";
			tipo_uff = "";
			intervento = "";
			emailRequired = false;
		}

	}

	// ------------------------------------------------------------------------
	// Permette di fare un update allo ServerObserver in base al numero di
	// documenti processati
	// ------------------------------------------------------------------------
	private void updateObserver(final int nDoc)
	{
		// Null-checked, unlike the report helpers, so progress updates alone would tolerate a
		// missing observer.
		if (this.observer != null)
		{
			this.observer.updateDoc(nDoc);
		}
	}

	// ------------------------------------------------------------------------
	// Permette di inizializzare lo StatMonitor
	// ------------------------------------------------------------------------
	public void openStat(final int nStat)
	{
		if (this.observer != null)
		{
			this.observer.openStat(nStat);
		}
	}

	// ------------------------------------------------------------------------
	// Permette di settare l'intero locked del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void setCustomDataLocked(final int n)
	{
		// Overwrites the attribute on the report root. The cast fails if customData no longer
		// holds the XMLDocumento.
		final XMLDocumento d = (XMLDocumento) observer.customData;
		d.getRootElement().addAttribute("locked", Integer.toString(n));
	}

	// ------------------------------------------------------------------------
	// Permette di settare l'intero update del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void setCustomDataUpdated(final int n)
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		d.getRootElement().addAttribute("updated", Integer.toString(n));
	}

	// ------------------------------------------------------------------------
	// Permette di settare l'intero failed del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void setCustomDataFailed(final int n)
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		d.getRootElement().addAttribute("failed", Integer.toString(n));
	}

	// ------------------------------------------------------------------------
	// Permette di settare l'intero update_non_nec del CustomDataDocument
	// contenuto nell'oggetto observer
	// ------------------------------------------------------------------------
	public void setCustomDataUpdateNonNec(final int n)
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		d.getRootElement().addAttribute("update_non_nec", Integer.toString(n));
	}

	// ------------------------------------------------------------------------
	// Permette di settare l'intero physDoc del CustomDataDocument
	// contenuto nell'oggetto observer
	// ------------------------------------------------------------------------
	public void setCustomDataPhysDoc(final Integer n)
	{
		// n must be non-null, since toString is called on it.
		final XMLDocumento d = (XMLDocumento) observer.customData;
		d.getRootElement().addAttribute("physDoc", n.toString());
	}

	// ------------------------------------------------------------------------
	// Incrementa il contatore locked del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void addCustomDataLocked()
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		// Reads the current value and writes it back plus one. A missing attribute makes parseInt
		// throw, which is why the matching set* helper must run first; the other add* helpers
		// follow the same rule.
		final int val = Integer.parseInt(d.getRootElement().attributeValue("locked")) + 1;
		d.getRootElement().addAttribute("locked", Integer.toString(val));
	}

	// ------------------------------------------------------------------------
	// Incrementa il contatore updated del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void addCustomDataUpdated()
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		final int val = Integer.parseInt(d.getRootElement().attributeValue("updated")) + 1;
		d.getRootElement().addAttribute("updated", Integer.toString(val));
	}

	// ------------------------------------------------------------------------
	// Incrementa il contatore failed del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void addCustomDataFailed()
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		final int val = Integer.parseInt(d.getRootElement().attributeValue("failed")) + 1;
		d.getRootElement().addAttribute("failed", Integer.toString(val));
	}

	// ------------------------------------------------------------------------
	// Incrementa il contatore update_non_nec del CustomDataDocument contenuto
	// nell'oggetto observer
	// ------------------------------------------------------------------------
	public void addCustomDataUpdateNonNec()
	{
		final XMLDocumento d = (XMLDocumento) observer.customData;
		final int val = Integer.parseInt(d.getRootElement().attributeValue("update_non_nec")) + 1;
		d.getRootElement().addAttribute("update_non_nec", Integer.toString(val));
	}

	// ------------------------------------------------------------------------
	// Genera un item
	// ------------------------------------------------------------------------
	private Element addItem()
	{
		// Items are appended to the report root in call order, so the report reads as a
		// chronological log. An element is created even for steps that later add no esito.
		final Element tempResoconto = DocumentHelper.createElement("item");
		((XMLDocumento) this.observer.customData).getRootElement().add(tempResoconto);
		tempResoconto.addAttribute("data", GenericUtils.getDataIt(new Date()));
		tempResoconto.addAttribute("ora", GenericUtils.getOra(new Date()));
		return tempResoconto;
	}
}
