/*
 * Builds the XML reply for an internal-reference lookup dialog by running a new office or person
 * search, or by reloading an earlier selection, and then writing the current page of hits as
 * "titolo" elements with nested "campo" elements. exec switches the connection and the request's
 * highwayDb to the structure archive and picks a query from xverb, alias and fieldVal. It can then
 * arrange, remove or sort hits before it reads titles. It updates the inherited selId, foundCount,
 * position and cIdTupleValue, which sendAttributes later writes out so the next request can resume
 * the same selection. restoreConnect is called on both the normal and the exception path.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.utils.db.Vocabulary;
import it.quarozo.db.DbKey;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Esibisce il risultato delle ricerche dialog rif_int lookup
 */
public class Rifintlookup_response extends Response {

  /**
   * These names serve both as request parameter names read in exec and as attribute names echoed
   * back in sendAttributes.
   */
  private final String keyListTupleName = "keylist";
	private final String removeXVerb = "remove";
	private final String titoloTupleName = "lookup_titolo";
	private final String campiTupleName = "lookup_campi";
	private final String fieldValTupleName = "lookup_fieldVal";
	private final String aliasTupleName = "lookup_alias";
	private final String selectedCampiTupleName = "selected_campi";
	private String keyList;
	/**
	 * Title-extraction spec passed to getTitles; it always starts with titolo and the "|xdata|"
	 * marker that the title parsing splits on.
	 */
	private String riprOpz;
	private String fieldVal;
	private String alias;
	private String campi;
	private String titolo;
	private String qextRifint;
	private String selCampi;
	/**
	 * Archive that was active before exec switched to the structure archive; restored on the
	 * normal path.
	 */
	private String oldDb;
	private boolean skipAOORestriction;
	
	public void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w, "sele", accumulatedSearchTree);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "count", Integer.toString(foundCount));
		sendAttribute(w, keyListTupleName, keyList);
		sendAttribute(w, titoloTupleName, titolo);
		sendAttribute(w, campiTupleName, campi);
		sendAttribute(w, fieldValTupleName, fieldVal);
		sendAttribute(w, selectedCampiTupleName, selCampi);
		sendAttribute(w, aliasTupleName, alias);
	}
	
	/**
	 * Asks the broker for the document number of hit index, and the broker may fill db with
	 * another archive name. When it does, the connection and request.highwayDb move to that
	 * archive before the title is read. The caller reuses db across calls, so it still holds the
	 * last archive name.
	 */
	private String getTitle(Request request, QueryResult qr, int index, StringBuffer db)
			throws SQLException {
		int docNumber = request.connessione.getBroker().getNumDoc(request.connessione.getConnection(),
				request.highwayDb, qr, index, db);
		if (db.length() > 0)
			request.connessione.connect(request.highwayDb = db.toString());
		return (request.connessione.getBroker()
				.getTitle(request.connessione.getConnection(), request.highwayDb, docNumber)).getTitle();
	}

	/**
	 * Costruttore - genera il contenuto del documento xml di risposta
	 * 
	 * @param request
	 *          i parametri della richiesta di interrogazione
	 */
	public Rifintlookup_response(Request request, IResponseContext ctx)
			throws Exception {
		super(request, ctx);
		super.exec();
	}

	public IResponse exec() throws Exception {
		// The lookup always queries the structure archive.
		String newDb = rq.connessione.getDbStruttur();
		oldDb = extrawayArchive;
		rq.connessione.connect(newDb);
		rq.highwayDb = newDb;
		extrawayArchive = newDb;
		try {
			titolo = rq.readParameterValue(titoloTupleName);
			qextRifint = rq.readParameterValue("qext_rifint_lookup");
			// Extra clauses are AND-joined: qextRifint "A" plus lookup_xq "B" gives "A AND B", and
			// an empty qextRifint gives just "B".
			String lookup_xq = rq.readParameterValue("lookup_xq", "");
			if (lookup_xq.length() > 0)
			 qextRifint = qextRifint + ((qextRifint.length() > 0) ? " AND " : "") + lookup_xq;
			lookup_xq = getParameterFromCustomTupleValue("lookupRifInt_xq");
			if ((lookup_xq != null) && (lookup_xq.length() > 0)) 
				qextRifint = qextRifint + ((qextRifint.length() > 0) ? " AND " : "") + lookup_xq;
			// Every CUR_COD_AMMAOO placeholder in the combined query becomes the current site
			// code.
			qextRifint = qextRifint.replaceAll("CUR_COD_AMMAOO", cod_sede);
			campi = rq.readParameterValue(campiTupleName);
			keyList = rq.readParameterValue(keyListTupleName);
			riprOpz = titolo + " \"^|xdata|\" " +
					"xml,/gruppo/nome \"^\" " +
					"xml,/struttura_interna/nome \"^\" " +
					"xml,/persona_interna/@cognome " +
					"xml,/persona_interna/@nome";
			selCampi = rq.readParameterValue(selectedCampiTupleName);
			// fieldVal is "office|person", split at the first "|": "Ufficio A|Rossi" gives
			// nome_uff "Ufficio A" and nome_persona "Rossi". A value without "|" makes
			// substring(0, -1) throw.
			fieldVal = rq.readParameterValue(fieldValTupleName, "\"|\"");
			int index1 = fieldVal.indexOf("|");
			String nome_uff = fieldVal.substring(0, index1);
			String nome_persona = fieldVal.substring(index1 + 1);
			alias = rq.readParameterValue(aliasTupleName);
			QueryResult qr;
			String codUff = "";
			String codPers = "";
			String skipAOORestrictionStr = getParameterFromCustomTupleValue("skipAOORestriction");
			// Only the exact string "true" disables the AOO clauses added below.
			skipAOORestriction = (skipAOORestrictionStr != null) && skipAOORestrictionStr.equals("true");
			if (skipAOORestriction)
				log.info("Rifintlookup_response.exec(): '_cd' tuple contains 'skipAOORestriction=true' --> skipping AOO restriction for lookup query");
			boolean getUORData4Titles = false;
			// An empty selId means a new search; otherwise the stored selection is reloaded.
			if (selId.length() == 0) {
				if (xverb.compareTo("search_persona") == 0) {
					int extraInfoPos;
					// nome_persona may be "matricola|codUff": "123|U1" searches matricola 123 and
					// keeps U1 as codUff.
					if ((extraInfoPos = nome_persona.indexOf("|")) != -1) {
						codUff = nome_persona.substring(extraInfoPos + 1);
						nome_persona = nome_persona.substring(0, extraInfoPos);
					}
					String query = "[persint_matricola]=" + nome_persona;
					qr = Search(rq, query, null, "", 0, 0);
					riprOpz = riprOpz + " \"^|\" \"^|\" xml,/persona_interna/@matricola";
				}
				else if (xverb.compareTo("search_uff") == 0) {
					int extraInfoPos;
					// Here nome_persona may be "codPers|name", the reverse order of the
					// search_persona case.
					if ((extraInfoPos = nome_persona.indexOf("|")) != -1) {
						codPers = nome_persona.substring(0, extraInfoPos);
						nome_persona = nome_persona.substring(extraInfoPos + 1);
					}
					String query = "[struint_coduff]=\"" + nome_uff + "\"";
					qr = Search(rq, query, null, "", 0, 0);
					riprOpz = riprOpz + " \"^|\" \"^|\" xml,/struttura_interna/@cod_uff";
				}
				else {
					Lookup lookup = new Lookup(rq.connessione, extrawayQOrd, extrawayQOpt, 0);
					if (alias.startsWith("struint_nome")) {
						nome_persona = "";
						// Unless skipped, the AOO clause keeps only structures or groups whose AOO
						// code matches cod_sede; nome_persona is cleared because only an office is
						// chosen.
						String qext = qextRifint + ((!skipAOORestriction) ? ((qextRifint.length() > 0) ? " AND " : "") +
								"([struint_codammaoo]=" + cod_sede + " OR [gruppi_codammaoo]=" + cod_sede + ")" : "");
						qr = lookup.simpleLookup(alias, nome_uff, qext, alias, true);
						riprOpz += " \"^|\" xml,/struttura_interna/@cod_responsabile \"^\" xml,/gruppo/@cod_responsabile \"^|\" xml,/struttura_interna/@cod_uff \"^\" xml,/gruppo/@id";
					}
					else if (nome_uff.length() > 0) {
						String qext = qextRifint + ((!skipAOORestriction) ? ((qextRifint.length() > 0) ? " AND " : "") +
								"([struint_codammaoo]=" + cod_sede + " OR [gruppi_codammaoo]=" + cod_sede + ")" : "");
						// Finds offices or groups by name, reads the code and responsible of the
						// first hit, then looks up people belonging to that office.
						qr = lookup.simpleLookup("struint_nome,gruppi_nome", nome_uff, qext);
						if (qr.elements > 0) {
						Vector vt = rq.connessione.getBroker().getTitles(rq.connessione.getConnection(),
								rq.highwayDb, qr, 0, 1, "xml,/gruppo/@id \"^\" xml,/struttura_interna/@cod_uff \"^|\"xml,/struttura_interna/@cod_responsabile \"^|\"xml,/gruppo/@cod_responsabile");
						Title titolo = (Title)vt.elementAt(0);
						Vector v_title = Text.split(titolo.getTitle(), "|");
						String cod_uff = (String)v_title.get(0);
						// The default is two quote characters, so its length is 2 and the fallback
						// search below runs even when the title had no responsible code.
						String cod_responsabile = "\"\"";
						if (v_title.size() > 1)
							cod_responsabile = (String)v_title.get(1);
						qext = qextRifint + ((qextRifint.length() > 0) ? " AND " : "") +
								"([persint_coduff]=" + cod_uff + " OR [persint_gruppoappartenenzacod]=" + cod_uff + ")";
						qr = lookup.simpleLookup("persint_nomcogn", nome_persona, qext, "persint_cognome");
						// When no person matches inside the office, the search retries against the
						// responsible's matricola.
						if (qr.elements == 0 && cod_responsabile.length() > 0)
							qr = lookup.simpleLookup("persint_nomcogn", nome_persona, "[persint_matricola]=" + cod_responsabile,
									"persint_cognome");
						codUff = cod_uff;
						}
						// This is appended even when the office search found nothing.
						riprOpz = riprOpz + " \"^|\" \"^|\" xml,/persona_interna/@matricola"; 
					}
					else {
						// Profile entries are excluded; the AOO clause here filters people by
						// their own AOO code.
						String qext = qextRifint + ((qextRifint.length() > 0) ? " AND " : "") + "not([xml,/persona_interna/@tipo]=profilo)" +
								((!skipAOORestriction) ? (" AND ([persint_codammaoo]=" + cod_sede + ")") : "");
						qr = lookup.simpleLookup(alias, nome_persona, qext, "persint_cognome");
						riprOpz += " \"^|\" xml,/persona_interna/@cod_uff \"^|\" xml,/persona_interna/@matricola";
						String getUORData4TitlesStr = getParameterFromCustomTupleValue("lookupRifInt_getUORData4Titles");
						// Office data replaces titles only when there are several hits and the
						// custom flag is "true" in any case.
						getUORData4Titles = ((qr.elements > 1) && (getUORData4TitlesStr != null) && getUORData4TitlesStr.equalsIgnoreCase("true"));
					}
				}
				selId = qr.id;
				foundCount = qr.elements;
				position = 0;
			}
			else {
				// foundCount and position keep their inherited values here; riprOpz is extended as
				// in the new-search branch so the same title parsing applies.
				qr = getSearch(rq, rq.highwayDb, selId);
				if (alias.startsWith("struint_nome"))
					riprOpz += " \"^|\" xml,/struttura_interna/@cod_responsabile \"^\" xml,/gruppo/@cod_responsabile \"^|\" xml,/struttura_interna/@cod_uff \"^\" xml,/gruppo/@id";
				else {
					riprOpz += " \"^|\" xml,/persona_interna/@cod_uff \"^|\" xml,/persona_interna/@matricola";
					String getUORData4TitlesStr = getParameterFromCustomTupleValue("lookupRifInt_getUORData4Titles");
					getUORData4Titles = ((qr.elements > 1) && (getUORData4TitlesStr != null) && getUORData4TitlesStr.equalsIgnoreCase("true"));
				}
			}
			
			if (selId.length() > 0 && foundCount > 0) {
				log.debug("pos=" + position + " count=" + foundCount + " chunk=" + pageCount);
				if (qr != null) {
					// Bit 1 of the options selects forward order; when it is clear, titles are
					// read and removed counting from the end.
					int options = SearchTree.getOptions(accumulatedSearchTree, selId);
					if (keyList.length() > 0) {
						// "@a,b@3,5" arranges the result with "a,b" and leaves "3,5". Without a
						// closing "@", stop is 0 and only the leading "@" is dropped.
						if (keyList.startsWith("@")) {
							int stop = keyList.indexOf('@', 1);
							if (stop < 0) {
								log.warn("badly formed arrange string");
								stop = 0;
							}
							else {
								String pairList = keyList.substring(1, stop);
								if (pairList.length() > 0)
									rq.connessione.getBroker().arrangeQueryResult(rq.connessione.getConnection(),
											rq.highwayDb, qr, pairList);
							}
							keyList = keyList.substring(stop + 1);
						}
						if (keyList.length() > 0) {
							if (xverb.startsWith(removeXVerb)) {
								int[] idList = Text.split2intArray(keyList, ",");
								Arrays.sort(idList);
								if (selId.compareTo(cIdTupleValue) != 0 && (options & 1) == 0)
									for (int index = 0; index < idList.length; index++)
										rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(),
												rq.highwayDb, qr, qr.elements + index - idList[index]); // adjust index with removed list offset
								else
									for (int index = idList.length - 1; index >= 0; index--)
										rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(),
												rq.highwayDb, qr, idList[index] - 1);
								// Moves position to the start of the last page: 25 hits with
								// pageCount 10 gives (24 / 10) * 10 = 20.
								if (position >= qr.elements)
									position = (qr.elements - 1) / pageCount * pageCount;
								foundCount = qr.elements;
								keyList = "";
								// A removal from the saved collection is persisted at once.
								if (selId.compareTo(cIdTupleValue) == 0)
									rq.connessione.getBroker().collectionSave(rq.connessione.getConnection(),
											rq.highwayDb, cIdTupleValue, cNameTupleValue);
							}
						}
					}
					if (xverb.compareTo("sort") == 0) {
						// An order of "*" sends an empty order with flag 1. The sort yields a new
						// result id, so the collection id is updated when it was the sorted
						// selection.
						qr = rq.connessione.getBroker().sortQueryResult(rq.connessione.getConnection(),
								rq.highwayDb, qr, (extrawayQOrd.equals("*") ? "" : extrawayQOrd),
								(extrawayQOrd.equals("*") ? (byte)1: (byte)0));
						if (selId.equals(cIdTupleValue))
							cIdTupleValue = qr.id;
						selId = qr.id;
					}
					int begin = position;
					int count = qr.elements;
					// position 20, pageCount 10 and 25 hits give begin 20 and end 25.
					int end = Math.min(position + pageCount, count);
					// Collection hits may live in different archives, so each title is fetched on
					// its own and the element records its archive.
					if (selId.equals(cIdTupleValue)) {
						StringBuffer db = new StringBuffer("");
						for (int i = begin; i < end; i++) {
							Element el = DocumentHelper.createElement("titolo");
							el.addAttribute("indice", Integer.toString(i + 1));
							el.addAttribute("testo", getTitle(rq, qr, i, db));
							el.addAttribute("db", db.toString());
							responseDocument.getRootElement().add(el);
						}
					}
					else {
						boolean reverse = (options & 1) == 0;
						// In reverse order with 25 hits, begin 0 and end 10, reading starts at
						// index 24 with a count of -10.
						Vector result = rq.connessione.getBroker().getTitles(rq.connessione.getConnection(),
								rq.highwayDb, qr, (reverse ? count - 1 - begin : begin),
								(reverse ? -1 : 1) * (end - begin), riprOpz);
						Vocabulary voc = null;
						for (int i = begin; i < begin + result.size(); i++) {
							String title = ((Title)result.get(i - begin)).getTitle();
							// The marker is 7 characters long; text before it is displayed, and
							// the text after it is "data|extra".
							String visPart = title.substring(0, title.indexOf("|xdata|"));
							String extra = "";
							String dataPart = title.substring(title.indexOf("|xdata|") + 7);
							log.debug("Rifintlookup_response.exec(): final lookup title - dataPart: " + dataPart);
							int i_extra = dataPart.indexOf("|");
							if (i_extra != -1) {
								extra = dataPart.substring(i_extra + 1);
								int codiceSep;
								// extra is "x|code": the code after the second "|" becomes codUff
								// for office aliases and codPers otherwise.
								if ((codiceSep = extra.indexOf("|")) != -1) {
									if (alias.startsWith("struint_nome"))
										codUff = extra.substring(codiceSep + 1);
									else
										codPers = extra.substring(codiceSep + 1);
								}
								// For office aliases this keeps "Tutti" as the person value,
								// because non-office aliases overwrite nome_persona with dataPart
								// below.
								if (fieldVal.substring(fieldVal.indexOf("|") + 1).equals("Tutti")) {
									extra = "";
									nome_persona = "Tutti";
								}
								dataPart = dataPart.substring(0, i_extra);
							}
							log.debug("Rifintlookup_response.exec(): final lookup title - extra (" + (alias.startsWith("struint_nome") ? "cod. responsabile|cod. uff." : "cod. uff. appartenenza|cod. persona") + "): " + extra);
							log.debug("Rifintlookup_response.exec(): final lookup title - codUff: " + codUff);
							log.debug("Rifintlookup_response.exec(): final lookup title - codPers: " + codPers);
							log.debug("Rifintlookup_response.exec(): final lookup title - dataPart: " + dataPart);
							log.debug("Rifintlookup_response.exec(): campi: " + campi);
							// campi names the campo elements in order: office, person, then
							// optionally office code and person code.
							Vector v1 = Text.split(campi, "|");
							if (alias.startsWith("struint_nome"))
								nome_uff = dataPart;
							else {
								nome_persona = dataPart;
							}
							Vector v = Text.split(dataPart, "|");
							if (getUORData4Titles) {
								String[] extraSplitted = extra.split("\\|");
								// The vocabulary is opened once and then repositioned for each
								// later title. A key of the form "code|name" replaces the visible
								// text with "person (office)" and sets codUff.
								if (voc == null) {
									voc = new Vocabulary(rq.connessione, "xml,/struttura_interna/#main_info",
											extraSplitted[0] + "|", 34, null);
								}
								else
									voc.goTo(extraSplitted[0] + "|");
								DbKey key = voc.getFirstKey();
								if (key != null) {
									String strKey = key.toString();
									nome_uff = strKey.substring(strKey.indexOf("|") + 1);
									visPart = (nome_persona + " (" + nome_uff + ")");
									extra = "";
									codUff = strKey.substring(0, strKey.indexOf("|"));
								}
							}
							Element el = DocumentHelper.createElement("titolo");
							el.addAttribute("indice", Integer.toString(i + 1));
							el.addAttribute("testo", visPart);
							el.addAttribute("db", rq.highwayDb);
							el.addAttribute("extra", extra);
							responseDocument.getRootElement().add(el);
							// One set of campo elements is added per "|"-separated piece of
							// dataPart, each with the same values.
							for (int j = 0; j < v.size(); j++) {
								Element el1 = DocumentHelper.createElement("campo");
								el1.addAttribute("nome", (String)v1.get(0));
								el1.setText(nome_uff);
								el.add(el1);
								el1 = DocumentHelper.createElement("campo");
								el1.addAttribute("nome", (String)v1.get(1));
								el1.setText(nome_persona);
								el.add(el1);
								if (v1.size() > 2) {
									el1 = DocumentHelper.createElement("campo");
									el1.addAttribute("nome", (String)v1.get(2));
									el1.setText(codUff);
									el.add(el1);
								}
								if (v1.size() > 3) {
									el1 = DocumentHelper.createElement("campo");
									el1.addAttribute("nome", (String)v1.get(3));
									el1.setText(codPers);
									el.add(el1);
								}
							}
						}
					}
					// The count is refreshed after any removal or sort.
					foundCount = qr.elements;
				}
				else
					log.debug("null result from selection " + selId);
			}
			else
				log.debug("empty selId");

			// The chained assignment restores both the inherited archive and the request's archive
			// before the connection is restored.
			extrawayArchive = rq.highwayDb = oldDb;
			rq.connessione.restoreConnect();
			return this;
		}
		catch (Exception e) {
			// On failure the connection is restored, but extrawayArchive and highwayDb keep the
			// structure archive.
			rq.connessione.restoreConnect();	
			throw e;
		}
	}
	
}
