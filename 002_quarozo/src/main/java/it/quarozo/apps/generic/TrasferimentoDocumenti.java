/*
 * Moves a batch of selected archive documents to a new responsible person and office (UOR-RPA) and
 * builds an XML report of the run. trasferisciDocumenti decodes the selection keys, runs the
 * selection query and resolves the new UOR-RPA names and codes. It then calls trasferisciDocumento
 * once per key, which loads and locks the record, checks rights and state, rewrites the matching
 * rif element, adds a history entry and saves. The report lives in observer.customData while
 * counters and items are added, and is replaced at the end by a "PRINT_XML|" string; setObserver
 * must therefore be called before trasferisciDocumenti.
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

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TrasferimentoDocumenti {
	private static Log log = LogFactory.getLogger(TrasferimentoDocumenti.class);

	/**
	 * Result codes returned by trasferisciDocumento and mapped by the batch loop onto the report
	 * counters transferred, trasf_non_nec, locked and failed.
	 */
	private static final int TRASF_DOC_OK                = 0;
	private static final int SAVE_DOC_ERROR              = 1;
	private static final int PARSER_UPDATE_DOC           = 3;
	private static final int LOCK_DOC_ERROR              = 4;
	private static final int LOAD_DOC_ERROR              = 5;
	private static final int TRASF_NON_NEC               = 6; // trasferimento non necessario
	
	/**
	 * Encoding passed to Struttura when resolving the new UOR-RPA.
	 */
	private static final String ENCODING = "iso-8859-1";
	
	ServerObserver observer = null;
	Connessione connessione;
	String operatore;
	String cod_sede;
	String codUff;
	String codPersona;
	String doceditUOR;
	String specificAppCode;
	String specificDbCode;
	String groups;
	String mansioni;
	String multiSocieta;
	String personalRightsEnc;
	PersonalRights personalRights;
	String data;
	String ora;
	/**
	 * Number of documents decoded from the key string; sent to the observer through openStat as
	 * the progress total.
	 */
	int docsTotali;
	/**
	 * Documents handled so far, whatever their result; pushed to the observer after each one.
	 */
	int docsProcessati;
	Repertori repManager; 
	/**
	 * Parsed from the constructor string: true only for exactly "true". When set, internal
	 * documents are checked and transferred on the RPAM right instead of RPA.
	 */
	boolean checkRPAM;
	/**
	 * Notification text grown by trasferisciDocumento, one block per saved "doc" record, when mail
	 * is requested. Empty means no mail is sent.
	 */
	String body = "";
	/**
	 * Report document whose root "resoconto" carries the four counters as attributes and one
	 * "item" child per step or document.
	 */
	XMLDocumento resoconto = new XMLDocumento(DocumentHelper.createElement("resoconto"));
	String httpWebServerHost;
	String httpWebServerHost1;
	String currentURL;
	String wfActive;
	String transformJava;
	String packageName;
	String appName;
	
	public TrasferimentoDocumenti(Connessione connessione, String cod_sede, String codUff, String codPersona, String doceditUOR, 
			String operatore, String specificAppCode, String specificDbCode, String groups, String personalRightsEnc, 
			PersonalRights personalRights, Repertori repManager, String checkRPAM, String httpWebServerHost,
			String httpWebServerHost1, String currentURL, String wfActive, String transformJava, String packageName, String appName, String mansioni, String multiSocieta
			)
			throws Exception {

		log.debug("TrasferimentoDocumenti(): connessione: "+connessione);
		log.debug("TrasferimentoDocumenti(): cod_sede: "+cod_sede);
		log.debug("TrasferimentoDocumenti(): codUff: "+codUff);
		log.debug("TrasferimentoDocumenti(): codPersona: "+codPersona);
		log.debug("TrasferimentoDocumenti(): doceditUOR: "+doceditUOR);
		log.debug("TrasferimentoDocumenti(): operatore: "+operatore);
		log.debug("TrasferimentoDocumenti(): specificAppCode: "+specificAppCode);
		log.debug("TrasferimentoDocumenti(): specificDbCode: "+specificDbCode);
		log.debug("TrasferimentoDocumenti(): groups: "+groups);
		log.debug("TrasferimentoDocumenti(): personalRightsEnc: "+personalRightsEnc);
		log.debug("TrasferimentoDocumenti(): personalRights: "+personalRights);
		log.debug("TrasferimentoDocumenti(): repManager: "+repManager);
		log.debug("TrasferimentoDocumenti(): checkRPAM: "+checkRPAM);
		log.debug("TrasferimentoDocumenti(): httpWebServerHost: "+httpWebServerHost);
		log.debug("TrasferimentoDocumenti(): httpWebServerHost1: "+httpWebServerHost1);
		log.debug("TrasferimentoDocumenti(): currentURL: "+currentURL);
		log.debug("TrasferimentoDocumenti(): wfActive: "+wfActive);
		log.debug("TrasferimentoDocumenti(): transformJava: "+transformJava);
		log.debug("TrasferimentoDocumenti(): packageName: "+packageName);
		log.debug("TrasferimentoDocumenti(): appName: "+appName);
		log.debug("TrasferimentoDocumenti(): mansioni: "+mansioni);
		log.debug("TrasferimentoDocumenti(): multiSocieta: "+multiSocieta);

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
		this.doceditUOR = doceditUOR;
		this.repManager = repManager;
		// Throws if checkRPAM is null; the match is case-sensitive, so "TRUE" gives false.
		this.checkRPAM = checkRPAM.equals("true"); 
		this.httpWebServerHost = httpWebServerHost;
		this.httpWebServerHost1 = httpWebServerHost1;
		this.currentURL = currentURL;
		this.wfActive = wfActive;
		this.transformJava = transformJava;
		this.packageName = packageName;
		this.appName = appName;
	}
	
	public void setObserver(ServerObserver observer) {
		this.observer = observer;
	}
	
	/**
	 * Runs the whole batch in four phases: count keys, run the selection, resolve the new UOR-RPA,
	 * then transfer each document. A failure in any of the first three phases, or an exception
	 * escaping the loop, writes a negative item, publishes the report and returns early, so no
	 * mail is sent. Single-document failures are only counted and do not stop the batch.
	 */
	public void trasferisciDocumenti(String sendMail, String selRac, String klRac, String newUOR, String newRPA,
									 String smtpServer, String httpWebServerHost, String currentURL, String mittente,
									 String nomeMittente, String newTipoUff)
	throws IOException, DocumentException, SQLException, Exception {
		
		log.info("TrasferimentoDocumenti.trasferisciDocumenti(): *********************** transfer started ***********************");
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): sendMail: "+sendMail);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): selRac: "+selRac);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): klRac: "+klRac);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): newUOR: "+newUOR);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): newRPA: "+newRPA);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): smtpServer: "+smtpServer);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): httpWebServerHost: "+httpWebServerHost);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): currentURL: "+currentURL);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): mittente: "+mittente);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): nomeMittente: "+nomeMittente);
		log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): newTipoUff: "+newTipoUff);

		Element item;
		String separator  = "}{";
		QueryResult qr;
		int pos;
		int index;
		int index1;
		int res;
		this.docsProcessati = 0;
		// Progress is reset to zero and customData is pointed at the report before any counter
		// setter runs, because those setters cast customData to XMLDocumento.
		this.updateObserver(this.docsProcessati);
		this.observer.customData = resoconto;
		this.setCustomDataLocked(0);
		this.setCustomDataTransferred(0);
		this.setCustomDataFailed(0);
		this.setCustomDataTrasfNonNec(0);
		// Date and time are taken once per batch, so every history entry written by
		// trasferisciDocumento carries the same timestamp.
		this.data = GenericUtils.getDataIt(new Date());
		this.ora = GenericUtils.getOra(new Date());
		item = this.addItem();
		item.addAttribute("descr", "Numero di documenti selezionati");
		// CONTO I DOCUMENTI
		index = 0;
		this.docsTotali = 0;
		// Each key is wrapped as "}{N}{", so it holds two separators. Example: "}{3}{}{7}{" has
		// four matches, which halves to two documents. Advancing by one after each match stops the
		// same match from being counted twice.
		while ((index = klRac.indexOf(separator, index)) != -1) {
			this.docsTotali += 1;
			index++;
		}
		this.docsTotali = this.docsTotali / 2;
		this.openStat(this.docsTotali);
		item.addAttribute("esito", "trovati... " + Integer.toString(this.docsTotali));
		log.info("TrasferimentoDocumenti.trasferisciDocumenti(): selected documents: " + this.docsTotali);
		
		// RECUPERO LA SELEZIONE
		item = this.addItem();
		item.addAttribute("descr", "Recupero della selezione");
		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): getting selection \"" + selRac + "\"...");
			// The query result qr is shared with every trasferisciDocumento call, which uses it to
			// map a position to a physical document number.
			qr = connessione.getBroker().getQuery(connessione.getConnection(), connessione.getDb(), selRac);
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumenti(): got exception:", e);
			item.addAttribute("esito", "negativo");
			this.observer.customData = "PRINT_XML|"+this.resoconto.getStringDocument();
			return;
		}
		item.addAttribute("esito", "positivo");
		
		// VERIFICO IL NUOVO UOR E RPA
		Struttura struttura = null;
		String lookupResult = null;
		String nome_persona = null;
		String nome_uff = null;
		String cod_persona = null;
		String cod_uff = null;
		item = this.addItem();
		item.addAttribute("descr", "Verifica parametri UOR-RPA");
		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): verifying new UOR-RPA ["+newUOR+"-"+newRPA+"]...");
			// The structure database is selected only for the lookup. restoreConnect is called on
			// both the success and the error path, so document access afterwards runs on the
			// connection that was active before.
			connessione.connect(connessione.getDbStruttur());
			struttura = new Struttura(null, null, ENCODING);
			// The single lookup string is then split into name and code of both person and office.
			// These four values are written unchanged into every transferred document.
			lookupResult = struttura.lookupRifInterni(connessione, newRPA, newUOR, cod_sede, newTipoUff);
			log.debug("TrasferimentoDocumenti.trasferisciDocumenti(): lookupResult: "+lookupResult);
			nome_persona = struttura.getNomePersona(lookupResult);
			nome_uff = struttura.getNomeUff(lookupResult);
			cod_persona = struttura.getCodPersona(lookupResult);
			cod_uff = struttura.getCodUff(lookupResult);
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): nome_persona: "+nome_persona);
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): nome_uff: "+nome_uff);
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): cod_persona: "+cod_persona);
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): cod_uff: "+cod_uff);
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): newTipoUff: "+newTipoUff);
			item.addAttribute("esito", nome_persona+" - "+nome_uff);
			connessione.restoreConnect();
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumenti(): got exception:", e);
			item.addAttribute("esito", "negativo");
			this.observer.customData = "PRINT_XML|"+this.resoconto.getStringDocument();
			connessione.restoreConnect();
			return;
		}

		// TRASFERIMENTO VERO E PROPRIO
		item = this.addItem();
		item.addAttribute("descr", "Inizio Trasferimento");
		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumenti(): starting transfer...");
			index = 0;
			// Parses the same "}{N}{" layout: it skips the opening separator, reads up to the next
			// one, and jumps past the closing one. The key is counted back from the end of the
			// selection. Example: qr.elements 10 and key 3 give position 7.
			while ((index = klRac.indexOf(separator, index)) != -1) {
				index = index + 2;
				index1 = klRac.indexOf(separator, index);
				pos = qr.elements - Integer.parseInt(klRac.substring(index, index1));
				index = index1 + 2;
				log.info("TrasferimentoDocumenti.trasferisciDocumenti(): transfering document in position " + pos + " in selection " + qr.id);
				res = this.trasferisciDocumento(sendMail, qr, pos, nome_persona, nome_uff, cod_persona, cod_uff, this.operatore, this.codPersona, newTipoUff);
				// LOCK_DOC_ERROR raises both the locked and the failed counters. Any code other
				// than the three named ones counts as failed only.
				if (res == TRASF_DOC_OK) {
					this.addCustomDataTransferred();
				}
				else if (res == TRASF_NON_NEC) {
					this.addCustomDataTrasfNonNec();
				}
				else if (res == LOCK_DOC_ERROR) {
					this.addCustomDataLocked();
					this.addCustomDataFailed();
				}
				else {
					this.addCustomDataFailed();
				}
				this.docsProcessati = this.docsProcessati + 1;
				this.updateObserver(this.docsProcessati);
			}
			item = this.addItem();
			item.addAttribute("descr", "Fine trasferimento");
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumenti(): got exception:", e);
			item = this.addItem();
			item.addAttribute("descr", "Trasferimento interrotto");
			item.addAttribute("esito", e.getMessage());
			this.observer.customData = "PRINT_XML|"+this.resoconto.getStringDocument();
			return;
		}

		// INVIO LE MAIL DI NOTIFICA
		if (sendMail.equals("true") && !(this.codPersona.equals(cod_persona))) {
			if (this.body.length() > 0) {
				log.info("TrasferimentoDocumenti.trasferisciDocumenti(): sending email to new RPA...");
				item = this.addItem();
				item.addAttribute("descr", "Invio email di notifica");
				try {
					EMail email = new EMail(connessione, smtpServer, packageName, appName);
					email.sendWithMatricola("[RPA - Trasferimento documenti]", "Il sistema le ha assegnato i seguenti documenti:"+this.body, mittente, cod_persona, nomeMittente);
					item.addAttribute("esito", "positivo");
				} catch (Exception e) {
					log.error("TrasferimentoDocumenti.trasferisciDocumenti(): got exception:", e);
					item.addAttribute("esito", "negativo");
				}
			}
		}
		
		// RIPORTO IL RESOCONTO SULLA SESSIONE
		this.observer.customData = "PRINT_XML|"+this.resoconto.getStringDocument();
		
		log.info("TrasferimentoDocumenti.trasferisciDocumenti(): *********************** transfer ended ***********************");
		return;
	}
	
	/**
	 * Transfers one selection entry and returns a result code instead of throwing. The document
	 * stays locked from loadAndLock until it is either unlocked on every early exit or saved.
	 * Rights are checked with the folder CCs temporarily merged in, and those CCs are removed
	 * again before the document is changed and saved.
	 */
	private int trasferisciDocumento(String sendMail, QueryResult qr, int pos, String nome_persona, String nome_uff,
			String cod_persona, String cod_uff, String operatore, String cod_operatore, String tipo_uff) {

		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): sendMail: "+sendMail);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): qr: "+qr.id);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): pos: "+pos);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): nome_persona: "+nome_persona);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): nome_uff: "+nome_uff);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): cod_persona: "+cod_persona);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): cod_uff: "+cod_uff);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): operatore: "+operatore);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): cod_operatore: "+cod_operatore);
		log.debug("TrasferimentoDocumenti.trasferisciDocumento(): tipo_uff: "+tipo_uff);

		Attribute at;
		Element el;
		Element el1;
		Element item;
		Protocollo protocollo;
		XmlDoc xDoc = null;
		XMLDocumento doc;
		String s;
		String diritto;
		String storia_el;
		String iu = "doc";
		int physdoc = 0;
		boolean edit;
		boolean interno = false;

		// The report item is created before loading, so even a load failure leaves an entry, with
		// only its outcome set.
		item = this.addItem();
		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): loading document: " + pos);
			physdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(), qr, pos);
			item.addAttribute("descr", "Trasferimento di "  + Integer.toString(physdoc) + " (physdoc)");
			xDoc = new XmlDoc("", -1, physdoc, connessione);
			// If loading or locking fails, nothing is unlocked and the result is LOAD_DOC_ERROR.
			xDoc.loadAndLock();
			doc = xDoc.getDocument();
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumento(): error loading document '"+physdoc+"' (physdoc)", e);
			item.addAttribute("esito", "negativo - errore di caricamento");
			return LOAD_DOC_ERROR;
		}

		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): trying to transfer document '"+xDoc.getPhysDoc()+"' (physdoc)");
			Element iuEl = doc.getRootElement();
			// The root element name selects the branch: "fascicolo", "raccoglitore", "doc" or any
			// other name. The same name also prefixes the XPath queries for the annullato and tipo
			// attributes.
			iu = iuEl.getName();
			
			// fascicoli
			if (iu.equals("fascicolo")) {
				log.info("TrasferimentoDocumenti.trasferisciDocumento(): transfer not possible for fascicoli. Use specific procedure");
				xDoc.unlock();
				item.addAttribute("esito", "non possibile (per i fascicoli utilizzare l'apposita funzione)");
				item.addAttribute("descr", "Trasferimento fascicolo "+iuEl.attributeValue("numero"));
				return TRASF_NON_NEC;
			}
			// raccoglitori
			if (iu.equals("raccoglitore")) {
				// Throws if the raccoglitore has no oggetto child; the outer catch then unlocks
				// and returns PARSER_UPDATE_DOC.
				s = iuEl.element("oggetto").getText();
				item.addAttribute("descr", "Trasferimento raccoglitore \""+s+"\"");
			}
			// doc
			else if (iu.equals("doc")) {
				s = iuEl.attributeValue("num_prot");
				if (s == null) {
					item.addAttribute("descr", "Trasferimento documento n.p. del " + GenericUtils.dateFormat(iuEl.attributeValue("data_prot")));
				}
				else {
					item.addAttribute("descr", "Trasferimento documento " + s);
				}
			}
			// altro
			else {
				// Root names other than the three handled ones are rejected only on databases
				// whose name starts with "xdocwaydoc". Elsewhere they go ahead and are labelled by
				// physdoc.
				if (connessione.getDb().startsWith("xdocwaydoc")) {
					log.warn("TrasferimentoDocumenti.trasferisciDocumento(): transfer not possible for iu \"" + iu+"\"");
					xDoc.unlock();
					item.addAttribute("esito", "negativo perchè "+iu);
					return TRASF_NON_NEC;
				}
				else {
					item.addAttribute("descr", "Trasferimento documento " + physdoc);
				}
			}
			
			// non trasferisce i documenti annullati
			at = (Attribute) doc.selectSingleNode("//" + iu + "/@annullato");
			if (at != null && at.getValue().equals("si")) {
				log.info("TrasferimentoDocumenti.trasferisciDocumento(): transfer not possible for docs of type 'annullato'");
				xDoc.unlock();
				item.addAttribute("esito", "non possibile - annullato");
				return TRASF_NON_NEC;
			}

			// AGGIUNGO L'ELEMENTO <fasc> PER TROVARE LE CC CON LE FUNZIONI ORDINARIE
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): adding fasc. CCs to loaded document...");
			// The folder CCs must be present here so that the rights check can find them through
			// its usual lookups. They are stripped again at rimuoviCCFascicolo before saving.
			GenericUtils.inserisciCCFascicolo(connessione, doc, false);
			
			// VERIFICA DEI DIRITTI
			diritto = "RPA";
			try {
				log.info("TrasferimentoDocumenti.trasferisciDocumento(): checking user's rights...");
				at = (Attribute) doc.selectSingleNode("//" + iu + "/@tipo");
				if (at != null && at.getValue().equals("interno")) {
					interno = true;
				}
				repManager.initializeByRights(personalRightsEnc);
				Rights rights = new Rights(repManager);
				// Internal documents with checkRPAM set are judged by userCanEditMinuta. Every
				// other document goes through userCanEditDoc with the operator's groups.
				if (interno && checkRPAM) {
					edit = rights.userCanEditMinuta(doc, cod_sede, codUff, codPersona, doceditUOR, personalRights,
									personalRightsEnc, specificAppCode, specificDbCode, mansioni, multiSocieta);
					diritto = "RPAM";
				}
				else
					edit = rights.userCanEditDoc(doc, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc,
									specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta);
			} catch (Exception e) {
				log.error("TrasferimentoDocumenti.trasferisciDocumento(): got exception checking user's rights:", e);
				// A failing rights check counts as no right, so the document is skipped as
				// TRASF_NON_NEC rather than failed.
				edit = false;
			}
			if (!edit) {
				log.info("TrasferimentoDocumenti.trasferisciDocumento(): user cannot transfer document " + xDoc.getPhysDoc() + " (physdoc)");
				item.addAttribute("esito", "negativo - non si dispone dei diritti");
				xDoc.unlock();
				return TRASF_NON_NEC;
			}
			
			// RIMUOVO LE CC SU FASCICOLO
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): removing fasc. CCs from document before saving...");
			int fascCCsRemoved = GenericUtils.rimuoviCCFascicolo(doc);
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): removed "+fascCCsRemoved+" fasc. CCs");

			// DOCUMENTI SENZA RPA
			el = (Element) doc.selectSingleNode("//rif_interni/rif[@diritto=\"" + diritto + "\"]");
			if (el == null) {
				log.warn("TrasferimentoDocumenti.trasferisciDocumento(): transfer not possible for docs without RPA");
				xDoc.unlock();
				item.addAttribute("esito", "non possibile - privo di RPA");
				return TRASF_NON_NEC;
			}

			// CONTROLLO SE I PARAMETRI FORNITI SONO GIÀ CORRETTI
			if (el.attributeValue("cod_persona").equals(cod_persona) && el.attributeValue("cod_uff").equals(cod_uff)) {
				log.info("TrasferimentoDocumenti.trasferisciDocumento(): new UOR-RPA are the same of old UOR-RPA. Transfer not necessary");
				item.addAttribute("esito", "non necessario");
				xDoc.unlock();
				return TRASF_NON_NEC;
			}

			// TRASFERISCO IL DOCUMENTO AL NUOVO UOR E RPA
			el.addAttribute("nome_persona", nome_persona);
			el.addAttribute("nome_uff", nome_uff);
			el.addAttribute("cod_persona", cod_persona);
			el.addAttribute("cod_uff", cod_uff);
			
			// RIMUOVO L'EVENTUALE AUTORIZZAZIONE ALLO SCARTO
			if (el.attribute("scartato") != null) el.attribute("scartato").detach();
			
			// IMPOSTO IL NUOVO TIPO_UFF
			el.addAttribute("tipo_uff", tipo_uff);

			// AGGIUNGO IL TRASFERIMENTO NELLA STORIA
			el = (Element) doc.selectSingleNode("//storia");
			// A document without a storia element is still saved; only the history entry is
			// missing.
			if (el == null) {
				log.warn("TrasferimentoDocumenti.trasferisciDocumento(): document without story element '"+physdoc+"(physdoc)");
			}
			else {
				storia_el = "responsabilita";
				el1 = DocumentHelper.createElement(storia_el);
				el1.addAttribute("nome_persona", nome_persona);
				el1.addAttribute("nome_uff", nome_uff);
				el1.addAttribute("cod_persona", cod_persona);
				el1.addAttribute("cod_uff", cod_uff);
				el1.addAttribute("data", this.data);
				el1.addAttribute("ora", this.ora);
				el1.addAttribute("operatore", operatore);
				// Each entry also records who ran the transfer: the operator's name and, here,
				// their code.
				el1.addAttribute("cod_operatore", cod_operatore); //codice matricola di chi ha eseguito il trasferimento.
				el.add(el1);
			}
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumento(): error transferring document '"+physdoc+"' (physdoc)", e);
			item.addAttribute("esito", "negativo - errore parsing documento modificato");
			try {
				xDoc.unlock();
			} catch (Exception ex) {
				log.error("TrasferimentoDocumenti.trasferisciDocumento(): got exception unlocking document '"+physdoc+"' (physdoc)", ex);
			}
			return PARSER_UPDATE_DOC;
		}

		try {
			log.info("TrasferimentoDocumenti.trasferisciDocumento(): saving document '"+xDoc.getPhysDoc()+"' (physdoc)...");
			// Body text is built only after a successful save and only for "doc" roots. Because it
			// shares this try, an exception from Protocollo after the save is also reported as
			// SAVE_DOC_ERROR.
			xDoc.save();
			// if user checked the sendMail options
			if (sendMail.equals("true") && !(this.codPersona.equals(cod_persona)) && iu.equals("doc")) {
				// create a protocollo to parse document
				protocollo = new Protocollo(doc, new Boolean(wfActive).booleanValue(),
											new Boolean(transformJava).booleanValue(), this.packageName, this.appName);
				this.body += "\n\n"+protocollo.getBodyForEmail(httpWebServerHost, httpWebServerHost1, currentURL, connessione.getDb());
			}
		} catch (Exception e) {
			log.error("TrasferimentoDocumenti.trasferisciDocumento(): error saving document '"+physdoc+"' (physdoc)", e);
			item.addAttribute("esito", "negativo - errore salvataggio");
			try {
				xDoc.unlock();
			} catch (Exception ex) {
				log.error("TrasferimentoDocumenti.trasferisciDocumento(): got exception unlocking document '"+physdoc+"' (physdoc)", ex);
			}
			return SAVE_DOC_ERROR;
		}

		// SE È UNA MINUTA
		s = "positivo";
		if (interno && checkRPAM) {
			s += " (trasferita minuta)";
		}
		item.addAttribute("esito", s);
		return TRASF_DOC_OK;
	}
	
	/**
	 * The observer is optional for progress updates, unlike the customData accessors below, which
	 * need it set.
	 */
	private void updateObserver(int nDoc) {
		if (this.observer != null) {
			this.observer.updateDoc(nDoc);
		}
	}

	public void openStat(int nStat) {
		if (this.observer != null) {
			this.observer.openStat(nStat);
		}
	}

	/**
	 * The set and add counter methods keep their counts as string attributes on the report root.
	 * The add methods parse the current value, so the matching set method must run first;
	 * trasferisciDocumenti does this with zero.
	 */
	public void setCustomDataLocked(int n) {
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().addAttribute("locked", Integer.toString(n));
	}

	public void setCustomDataTransferred(int n) {
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().addAttribute("transferred", Integer.toString(n));
	}

	public void setCustomDataFailed(int n) {
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().addAttribute("failed", Integer.toString(n));
	}

	public void setCustomDataTrasfNonNec(int n) {
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().addAttribute("trasf_non_nec", Integer.toString(n));
	}

	/**
	 * Unlike the counters, physDoc is not written by the batch flow; the Integer must be non-null.
	 */
	public void setCustomDataPhysDoc(Integer n) {
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().addAttribute("physDoc", n.toString());
	}

	public void addCustomDataLocked() {
		int val;
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		// Example: locked="2" becomes "3". A missing attribute would make parseInt throw.
		val = Integer.parseInt(d.getRootElement().attributeValue("locked")) + 1;
		d.getRootElement().addAttribute("locked", Integer.toString(val));
	}

	public void addCustomDataTransferred() {
		int val;
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		val = Integer.parseInt(d.getRootElement().attributeValue("transferred")) + 1;
		d.getRootElement().addAttribute("transferred", Integer.toString(val));
	}

	public void addCustomDataFailed() {
		int val;
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		val = Integer.parseInt(d.getRootElement().attributeValue("failed")) + 1;
		d.getRootElement().addAttribute("failed", Integer.toString(val));
	}

	public void addCustomDataTrasfNonNec() {
		int val;
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		val = Integer.parseInt(d.getRootElement().attributeValue("trasf_non_nec")) + 1;
		d.getRootElement().addAttribute("trasf_non_nec", Integer.toString(val));
	}

	/**
	 * Appends a new item to the report root, stamped with the current date and time. Callers then
	 * add descr and esito, which may be set or replaced later as the outcome becomes known.
	 */
	private Element addItem() {
		Element tempResoconto = DocumentHelper.createElement("item"); 
		XMLDocumento d = (XMLDocumento) this.observer.customData;
		d.getRootElement().add(tempResoconto);
		tempResoconto.addAttribute("data", GenericUtils.getDataIt(new Date()));
		tempResoconto.addAttribute("ora", GenericUtils.getOra(new Date()));
		return tempResoconto;
	}
}
