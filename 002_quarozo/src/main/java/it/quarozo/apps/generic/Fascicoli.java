/*
 * Opens, closes, loads and creates fascicolo and raccoglitore XML documents. The closing and
 * reopening methods load a document by physical number and lock it, then check edit rights through
 * Rights.userCanEditDoc. If the check passes and the state fits, they change the stato attribute,
 * record the event through Storia and save; otherwise they just unlock. The fascicolo versions
 * also search for related fascicoli and change each of those first. Those methods and
 * caricaFascicolo store the document in the shared doc field, which
 * dirittoInterventoSuFascicoloCorrente checks, so one of them must run first. nuovoFascicolo
 * builds a new fascicolo in memory, and the special variants append extra data to it.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Doc;
import it.quarozo.db.ThsKey;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Fascicoli {
	/**
	 * Last document loaded or locked by this instance; nuovoFascicolo and its variants return
	 * their document without storing it here.
	 */
	private XMLDocumento doc;

	/**
	 * Date and time strings written as data_chiusura and passed to every Storia entry, fixed when
	 * the instance is built rather than when each method runs.
	 */
	private String data;
	private String ora;
	private Connessione cn;
	protected static final Log log = LogFactory.getLogger(Response.class);
	/**
	 * Filled by caricaFascicolo from the first RPA reference; the lookup form of nuovoFascicolo
	 * also sets cod_uff and cod_persona here.
	 */
	public String cod_uff = null;
	public String cod_persona = null;
	public String nome_uff = null;
	public String nome_persona = null;
	public String cod_amm_aoo = null;
	public String oggetto = null;
	public String numero = null;

	private static final String ENCODING = "ISO-8859-1";

	public XMLDocumento getDocument() {
		return this.doc;
	}

	public Fascicoli(String data, String ora, Connessione cn) {
		this.data = data;
		this.ora = ora;
		this.cn = cn;
	}

	/**
	 * Stamps the instance with the current date and time, formatted by GenericUtils.
	 */
	public Fascicoli(Connessione cn) {
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);
		this.data = data;
		this.ora = ora;
		this.cn = cn;
	}

	/**
	 * Closes an open fascicolo together with the fascicoli found by a search on its number. On any
	 * failure the exception is logged and rethrown after the main document's lock is released.
	 */
	public void archivia(int physDoc, Request request, Response response, String cod_sede, String codUff,
			String codPersona, String doceditUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificDbCode, Vector fascicoliSpeciali) throws Exception {
		XmlDoc xmlDoc = null;
		try {

			// The lock taken here is released either by save or by one of the unlock calls below,
			// whichever path is taken.
			xmlDoc = new XmlDoc("", 0, physDoc, request);
			xmlDoc.loadAndLock();
			this.doc = xmlDoc.getDocument();
			String stato = this.doc.getAttributeValue("/fascicolo/" + "@stato");
			Rights rights = new Rights();
			boolean intervento = rights.userCanEditDoc(this.doc, cod_sede, codUff, codPersona, doceditUOR,
					personalRights, personalRightsEnc, specificAppCode, specificDbCode, response.getGroups(),
					fascicoliSpeciali, response.getMansioni(), "");
			// Only an open fascicolo that the user may edit is closed; otherwise the lock taken
			// above is released.
			if (intervento && stato.equals("aperto")) {
				Selezione selezione = new Selezione(cn);
				// Finds open fascicoli whose numero matches this one's numero followed by the ".*"
				// pattern, sorted by numero. For example, with numero 2020-A-01/02.5 the pattern
				// is 2020-A-01/02.5.*.
				int count = selezione.Search(
						"[xml,/fascicolo/@numero]=\"" + this.doc.getAttributeValue("/fascicolo/" + "@numero")
								+ ".*\"" + " AND [xml,/fascicolo/@stato]=\"aperto\"",
						null, "xml(xpart:/fascicolo/@numero)", 0, 0);
				for (int i = 0; i < count; i++) {
					XmlDoc sottoFascXDoc = null;
					try {
						// Each result is addressed by selection id and position i, not by physical
						// number.
						sottoFascXDoc = new XmlDoc(selezione.getSelId(), i, -1, cn);
						sottoFascXDoc.loadAndLock();
						XMLDocumento sottoFascXml = sottoFascXDoc.getDocument();
						sottoFascXml.getRootElement().addAttribute("stato", "chiuso");
						sottoFascXml.getRootElement().addAttribute("data_chiusura", this.data);
						Storia storia = new Storia(sottoFascXml, this.data, this.ora);
						storia.addChiusuraFascicolo(response.codPersona, response.nomePersonaUff);
						sottoFascXDoc.save();
					} catch (Exception e) {
						log.error("Errore durante la chiusura del sottofascicolo", e);
						try {
							sottoFascXDoc.unlock();
						} catch (Exception e1) {
						}
						throw e;
					}
				}
				// The parent is changed only after every matched fascicolo has been saved.
				this.doc.getRootElement().addAttribute("stato", "chiuso");
				this.doc.getRootElement().addAttribute("data_chiusura", this.data);
				Storia storia = new Storia(this.doc, this.data, this.ora);
				storia.addChiusuraFascicolo(response.codPersona, response.nomePersonaUff);
				xmlDoc.save();

			} else
				xmlDoc.unlock();
		} catch (Exception e) {
			log.error("Errore durante la chiusura del fascicolo", e);
			try {
				xmlDoc.unlock();
			} catch (Exception e1) {
			}
			throw e;
		}

	}

	/**
	 * Reopens a closed fascicolo and the closed ancestors named in its number, mirroring archivia
	 * with the states swapped.
	 */
	public void apri(int physDoc, Request request, Response response, String cod_sede, String codUff, String codPersona,
			String doceditUOR, PersonalRights personalRights, String personalRightsEnc, String specificAppCode,
			String specificDbCode, Vector fascicoliSpeciali) throws Exception {
		XmlDoc xmlDoc = null;

		try {
			xmlDoc = new XmlDoc("", 0, physDoc, request);
			xmlDoc.loadAndLock();
			this.doc = xmlDoc.getDocument();
			String stato = this.doc.getAttributeValue("/fascicolo/" + "@stato");
			Rights rights = new Rights();
			boolean intervento = rights.userCanEditDoc(this.doc, cod_sede, codUff, codPersona, doceditUOR,
					personalRights, personalRightsEnc, specificAppCode, specificDbCode, response.getGroups(),
					fascicoliSpeciali, response.getMansioni(), "");
			// Only a closed fascicolo that the user may edit is reopened; otherwise the lock is
			// released.
			if (intervento && stato.equals("chiuso")) {
				Selezione selezione = new Selezione(cn);

				ArrayList l = new ArrayList();

				// collect the numbers of the parent fascicoli, nearest first
				String num_fasc = this.doc.getAttributeValue("/fascicolo/" + "@numero");
				// For 2020-A-01/02.5.3 the list becomes [2020-A-01/02.5, 2020-A-01/02], one entry
				// per dot, each stripped at the last dot.
				while (num_fasc.indexOf(".") != -1) {
					num_fasc = num_fasc.substring(0, num_fasc.lastIndexOf("."));
					l.add(num_fasc);
				}
				String query = "";
				// The loop stops one short of the end, so the last prefix (the part before the
				// first dot) is never queried. With the example above, only 2020-A-01/02.5 is
				// searched. A number with a single dot yields one entry and skips the search
				// entirely.
				if (l.size() > 1) {
					for (int i = 0; i < l.size() - 1; i++) {
						query += " OR \"" + (String) l.get(i) + "\"";
					}
					// Drops the leading " OR " left by the first loop step.
					query = query.substring(4);
					query = "[xml,/fascicolo/@numero]=" + query;
					int count = selezione.Search(query + " AND [xml,/fascicolo/@stato]=\"chiuso\"", null,
							"XML(xpart:/fascicolo/@numero)", 0, 0);
					for (int i = 0; i < count; i++) {
						XmlDoc sottoFascXDoc = null;
						try {
							sottoFascXDoc = new XmlDoc(selezione.getSelId(), i, -1, cn);
							sottoFascXDoc.loadAndLock();
							XMLDocumento sottoFascXml = sottoFascXDoc.getDocument();
							sottoFascXml.getRootElement().addAttribute("stato", "aperto");
							// Removes the closing date so a reopened document carries no
							// data_chiusura.
							sottoFascXml.removeXPath("/fascicolo/@data_chiusura");
							Storia storia = new Storia(sottoFascXml, this.data, this.ora);
							storia.addAperturaFascicolo(response.codPersona, response.nomePersonaUff);
							sottoFascXDoc.save();
						} catch (Exception e) {
							log.error("Errore durante l'apertura del fascicolo", e);
							try {
								sottoFascXDoc.unlock();
							} catch (Exception e1) {
							}
							throw e;
						}
					}
				}
				this.doc.getRootElement().addAttribute("stato", "aperto");
				this.doc.removeXPath("/fascicolo/@data_chiusura");
				Storia storia = new Storia(this.doc, this.data, this.ora);
				storia.addAperturaFascicolo(response.codPersona, response.nomePersonaUff);
				xmlDoc.save();

			} else
				xmlDoc.unlock();
		} catch (Exception e) {
			log.error("Errore durante l'apertura del fascicolo", e);
			try {
				xmlDoc.unlock();
			} catch (Exception e1) {
			}
			throw e;
		}

	}

	/**
	 * Closes an open raccoglitore. Edit rights are checked with no fascicoliSpeciali list.
	 */
	public void archiviaRaccoglitore(int physDoc, Request request, Response response, String cod_sede, String codUff,
			String codPersona, String doceditUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificDbCode) throws Exception {
		XmlDoc xmlDoc = new XmlDoc("", 0, physDoc, request);
		// The lock is taken outside the try, so if loading fails there is no unlock attempt here.
		xmlDoc.loadAndLock();
		try {
		this.doc = xmlDoc.getDocument();
		String stato = this.doc.getAttributeValue("/raccoglitore/" + "@stato");
		Rights rights = new Rights();
		boolean intervento = rights.userCanEditDoc(this.doc, cod_sede, codUff, codPersona, doceditUOR, personalRights,
				personalRightsEnc, specificAppCode, specificDbCode, response.getGroups(), null, response.getMansioni(),
				"");
		// Unlike the fascicolo versions, no sub-documents are touched and any exception reaches
		// the caller after the lock is released.
		if (intervento && stato.equals("aperto")) {
			this.doc.getRootElement().addAttribute("stato", "chiuso");
			this.doc.getRootElement().addAttribute("data_chiusura", this.data);
			Storia storia = new Storia(this.doc, this.data, this.ora);
			storia.addChiusuraFascicolo(response.codPersona, response.nomePersonaUff);
			xmlDoc.save();

		} else {
			xmlDoc.unlock();
		}
		} catch (Exception e) {
			try {
				xmlDoc.unlock();
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * Reopens a closed raccoglitore with the same lock and rights handling as
	 * archiviaRaccoglitore.
	 */
	public void apriRaccoglitore(int physDoc, Request request, Response response, String cod_sede, String codUff,
			String codPersona, String doceditUOR, PersonalRights personalRights, String personalRightsEnc,
			String specificAppCode, String specificDbCode) throws Exception {
		XmlDoc xmlDoc = new XmlDoc("", 0, physDoc, request);
		xmlDoc.loadAndLock();
		try {
		this.doc = xmlDoc.getDocument();
		String stato = this.doc.getAttributeValue("/raccoglitore/" + "@stato");
		Rights rights = new Rights();
		boolean intervento = rights.userCanEditDoc(this.doc, cod_sede, codUff, codPersona, doceditUOR, personalRights,
				personalRightsEnc, specificAppCode, specificDbCode, response.getGroups(), null, response.getMansioni(),
				"");
		if (intervento && stato.equals("chiuso")) {
			this.doc.getRootElement().addAttribute("stato", "aperto");
			// Detaches the closing date directly from the root and skips the step when the
			// attribute is absent.
			Attribute att = this.doc.getRootElement().attribute("data_chiusura");
			if (att != null)
				att.detach();
			Storia storia = new Storia(this.doc, this.data, this.ora);
			storia.addAperturaFascicolo(response.codPersona, response.nomePersonaUff);
			xmlDoc.save();
		} else {
			xmlDoc.unlock();
		}
		} catch (Exception e) {
			try {
				xmlDoc.unlock();
			} catch (Exception e1) {
			}
			throw e;
		}
	}


	/**
	 * Loads a single fascicolo by number, without locking it, and copies its subject, AOO code,
	 * number and RPA reference into the public fields.
	 */
	public void caricaFascicolo(String numFasc) throws Exception, SQLException, DocumentException {

		Documento documento = null;
		Doc doc = null;
		Selezione selezione = new Selezione(this.cn);

		// numFasc is appended to the query unquoted.
		int count = selezione.Search("[fasc_numero]=" + numFasc, null, "", 0, 0);

		// Zero matches and multiple matches are both treated as errors, and the number found is
		// included in the message.
		if (count != 1) {
			String error = "caricaFascicolo('" + numFasc + "') -> Atteso 1 documento. Trovati: "
					+ Integer.toString(count);
			log.error(error);
			throw new Exception(
					"Errore durante il recupero delle informazioni sul fascicolo: " + numFasc + "\r\n" + error);
		}

		documento = new Documento(selezione);
		doc = documento.getDoc(0);

		this.doc = new XMLDocumento(doc.XML());

		this.oggetto = (((Element) this.doc.selectNodes("//fascicolo/oggetto").get(0)).getText());
		this.cod_amm_aoo = (((Element) this.doc.selectNodes("//fascicolo").get(0)).attributeValue("cod_amm_aoo"));
		this.numero = (((Element) this.doc.selectNodes("//fascicolo").get(0)).attributeValue("numero"));
		List l = this.doc.selectNodes("//fascicolo/rif_interni/rif[@diritto='RPA']");
		// When no RPA reference exists, the four RPA fields keep whatever values they already
		// held.
		if (l.size() > 0) {
			Element rif = (Element) l.get(0);
			this.cod_uff = rif.attributeValue("cod_uff");
			this.cod_persona = rif.attributeValue("cod_persona");
			this.nome_uff = rif.attributeValue("nome_uff");
			this.nome_persona = rif.attributeValue("nome_persona");
		}

	}

	/**
	 * Resolves the RPA's codes and normalised names from the names given, by querying the
	 * structure database, then builds the fascicolo through the coded overload.
	 */
	public XMLDocumento nuovoFascicolo(String numeroFascicolo, String anno, String oggetto, String classif_cod,
			String classif_descr, String scarto, String cod_amm_aoo, String nome_uff, String nome_persona,
			String tipo_uff) throws Exception {
		// Switches the connection to the structure database only for the lookup; restoreConnect
		// switches it back before the null check, so a failed lookup leaves the connection
		// restored.
		this.cn.connect(this.cn.getDbStruttur());
		Struttura struttura = new Struttura(ENCODING);
		log.debug("nuovoFascicolo()  Lookup struttura. Persona:'" + nome_persona + "' Ufficio:'" + nome_uff + "'");
		String lookupResult = struttura.lookupRifInterni(this.cn, nome_persona, nome_uff, cod_amm_aoo, tipo_uff);
		this.cn.restoreConnect();
		if (lookupResult == null)
			throw new Exception("Impossibile recuperare le informazioni sull'RPA.");
		log.debug("nuovoFascicolo()  Lookup struttura. Risultato='" + lookupResult + "'");
		nome_persona = struttura.getNomePersona(lookupResult);
		nome_uff = struttura.getNomeUff(lookupResult);
		this.cod_persona = struttura.getCodPersona(lookupResult);
		this.cod_uff = struttura.getCodUff(lookupResult);
		return this.nuovoFascicolo(numeroFascicolo, anno, oggetto, classif_cod, classif_descr, scarto, cod_amm_aoo,
				this.cod_uff, nome_uff, this.cod_persona, nome_persona, tipo_uff);
	}

	/**
	 * Builds an unsaved fascicolo marked aperto with numero, RPA reference, classif and oggetto,
	 * and records creation in its history. If either RPA code is an empty string, the work is
	 * delegated to the lookup overload.
	 */
	public XMLDocumento nuovoFascicolo(String numeroFascicolo, String anno, String oggetto, String classif_cod,
			String classif_descr, String scarto, String cod_amm_aoo, String cod_uff, String nome_uff,
			String cod_persona, String nome_persona, String tipo_uff) throws Exception {
		Element elFasc = null;
		// An element is created before the code check, but it is discarded when the code
		// delegates.
		Element elFasc1 = DocumentHelper.createElement("fascicolo");
		elFasc = elFasc1;
		if (cod_uff.length() == 0 || cod_persona.length() == 0) {
			log.debug("NuovoFascicolo. Codici RPA non indicati, verr\u00e0 eseguito il lookup sui nomi.");
			return this.nuovoFascicolo(numeroFascicolo, anno, oggetto, classif_cod, classif_descr, scarto, cod_amm_aoo,
					nome_uff, nome_persona, tipo_uff);
		}
		elFasc.addAttribute("nrecord", ".");
		elFasc.addAttribute("stato", "aperto");

		elFasc.addAttribute("cod_amm_aoo", cod_amm_aoo);
		elFasc.addAttribute("anno", anno);
		if (scarto != null)
			elFasc.addAttribute("scarto", scarto);
		// Example: anno 2020, cod_amm_aoo A, classif 01/02 and number 15 give 2020-A-01/02.15.
		elFasc.addAttribute("numero", nuovoFascicolo_buildNumero(anno, cod_amm_aoo, classif_cod, numeroFascicolo));
		XMLDocumento newDoc = new XMLDocumento(elFasc);

		RifInterni rif = new RifInterni(newDoc);
		// The RPA reference is added before the classification check, so an invalid code throws
		// and the partly built document is dropped.
		rif.addRif(nome_persona, nome_uff, cod_persona, cod_uff, "RPA", tipo_uff);

		// Only a five-character code containing a slash passes: 03/07 is accepted, while 3/7 or
		// 003/07 throw.
		if (!(classif_cod.length() == 5 && classif_cod.indexOf("/") != -1)) {
			throw new Exception(
					"nuovoFascicolo: indicare un codice classificazione valido, nel formato ##/##. Codice indicato ["
							+ classif_cod + "]");
		} else {
			if (classif_descr.length() == 0) {
				ThsKey key = new ThsKey();
				{
					// The classification table is read from a database whose name is derived from
					// the current one with replaceFirst. restoreConnect runs on both the failure
					// path and the success path, so the connection always returns to its original
					// database.
					this.cn.connect(this.cn.getDb().replaceFirst("xdocwaydoc", "xdocwayproc"));
					try {
						this.cn.getBroker().readThsKey(this.cn.getConnection(), this.cn.getDb(), "TABELLA", "classif",
								"Radice", 1, -1, classif_cod + " ", 0);
						this.cn.getBroker().getNextThsKey(this.cn.getConnection(), this.cn.getDb(), "TABELLA", "classif",
								key, 5, 0);
						// Keeps the thesaurus child's text from " - " onward, so a child of 03/07
						// - Personale yields " - Personale", which becomes 03/07 - Personale.
						String classif_d = key.getChild().substring(key.getChild().indexOf(" - "));
						if (classif_d.length() == 0) {
							throw new Exception(
									"nuovoFascicolo: Impossibile recuperare la classificazione. Codice cercato["
											+ classif_cod + "]");
						}
						classif_descr = new StringBuilder().append(classif_cod).append(classif_d).toString();
					} catch (Exception ex) {
						this.cn.restoreConnect();
						throw ex;
					}
					this.cn.restoreConnect();

				}
			} else {
				// A supplied description gets the " - " separator only if it does not already
				// start with one, so Personale and " - Personale" both become 03/07 - Personale.
				classif_descr = (classif_descr.indexOf(" - ") == 0 ? classif_descr : " - " + classif_descr);
				classif_descr = new StringBuilder().append(classif_cod).append(classif_descr).toString();
			}
		}
		Element el1 = DocumentHelper.createElement("classif");
		el1.addAttribute("cod", classif_cod);
		// xml:space preserve keeps the text's spaces as written.
		el1.addAttribute("xml:space", "preserve");
		el1.setText(classif_descr);
		newDoc.getRootElement().add(el1);

		el1 = DocumentHelper.createElement("oggetto");
		el1.addAttribute("xml:space", "preserve");
		el1.setText(oggetto);
		newDoc.getRootElement().add(el1);

		Storia storia = new Storia(newDoc, this.data, this.ora);
		storia.addCreazione_ImportCsv();

		return newDoc;
	}

	/**
	 * Builds a student fascicolo: the matricola serves as the fascicolo number and the name as the
	 * subject, so matricola 12345 gives a numero ending in .12345. Personal data goes into a
	 * fascicolo_speciale child.
	 */
	@SuppressWarnings("unchecked")
	public XMLDocumento nuovoFascicoloSpeciale_Studenti(String matricola, String nome, String cod_fis,
			String data_nascita, String data_immatricolazione, String anno, String classif_cod, String classif_descr,
			String cod_amm_aoo, String cod_uff, String nome_uff, String cod_persona, String nome_persona,
			String tipo_uff) throws Exception {
		String numeroFascicolo = matricola;
		String oggetto = nome;
		// scarto is passed as null, so no scarto attribute is written.
		XMLDocumento newDoc = this.nuovoFascicolo(numeroFascicolo, anno, oggetto, classif_cod, classif_descr, null,
				cod_amm_aoo, cod_uff, nome_uff, cod_persona, nome_persona, tipo_uff);
		Element elFasc = DocumentHelper.createElement("fascicolo_speciale");
		elFasc.addAttribute("matricola", matricola);
		elFasc.addAttribute("cod_fis", cod_fis);
		elFasc.addAttribute("data_nascita", data_nascita);
		elFasc.addAttribute("data_immatricolazione", data_immatricolazione);

		newDoc.getRootElement().add(elFasc);

		return newDoc;
	}

	/**
	 * Same construction as the student variant, with category and employment dates added to the
	 * fascicolo_speciale element.
	 */
	@SuppressWarnings("unchecked")
	public XMLDocumento nuovoFascicoloSpeciale_Personale(String matricola, String nome, String cod_fis,
			String data_nascita, String categoria, String data_assunzione, String data_cessazione, String anno,
			String classif_cod, String classif_descr, String cod_amm_aoo, String cod_uff, String nome_uff,
			String cod_persona, String nome_persona, String tipo_uff) throws Exception {
		String numeroFascicolo = matricola;
		String oggetto = nome;
		XMLDocumento newDoc = this.nuovoFascicolo(numeroFascicolo, anno, oggetto, classif_cod, classif_descr, null,
				cod_amm_aoo, cod_uff, nome_uff, cod_persona, nome_persona, tipo_uff);
		Element elFasc = DocumentHelper.createElement("fascicolo_speciale");
		elFasc.addAttribute("matricola", matricola);
		elFasc.addAttribute("categoria", categoria);
		elFasc.addAttribute("cod_fis", cod_fis);
		elFasc.addAttribute("data_nascita", data_nascita);
		elFasc.addAttribute("data_assunzione", data_assunzione);
		elFasc.addAttribute("data_cessazione", data_cessazione);
		newDoc.getRootElement().add(elFasc);

		return newDoc;

	}

	/**
	 * Joins year, AOO code and classification with dashes, then a dot and the number. A null or
	 * empty number gives a trailing "..", for example 2020-A-01/02...
	 */
	private String nuovoFascicolo_buildNumero(String anno, String cod_amm_aoo, String cod_classif,
			String numeroFascicolo) throws Exception {
		String ret = anno + "-" + cod_amm_aoo + "-" + cod_classif + ".";
		if (numeroFascicolo != null && numeroFascicolo.length() > 0) {
			ret += numeroFascicolo;
		} else {
			ret += ".";
		}
		return ret;
	}

	/**
	 * Applies the same rights check as the closing and opening methods to whatever doc currently
	 * holds, so it needs caricaFascicolo or one of those methods to have run first. Groups and
	 * mansioni are passed in directly instead of being read from a Response.
	 */
	public boolean dirittoInterventoSuFascicoloCorrente(String cod_sede, String codUff, String codPersona,
			String doceditUOR, PersonalRights personalRights, String personalRightsEnc, String specificAppCode,
			String specificDbCode, Vector fascicoliSpeciali, String groups, String mansioni) throws Exception {
		Rights rights = new Rights();
		boolean intervento = rights.userCanEditDoc(this.doc, cod_sede, codUff, codPersona, doceditUOR, personalRights,
				personalRightsEnc, specificAppCode, specificDbCode, groups, fascicoliSpeciali, mansioni, "");
		return intervento;
	}
}
