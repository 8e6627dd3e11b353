/*
 * Turns a range of broker search hits into <titolo> elements under an XML document's root,
 * deciding for each hit what the current user may see and which rights, file, image and folder
 * flags to expose. The full addXMLTitlesWithInfo does the work: it fetches titles through the
 * broker for positions held by the Selezione, rebuilds a small XML document from each encoded
 * title with buildXMLDoc and addToDocument, checks visibility with Rights, then strips markers and
 * separators from the title text before writing attributes. The shorter overloads only fill
 * default arguments. Mode, image containers, db lookup flag, personal view rules and folder number
 * are instance state to set before the call; the static clean and check helpers also work on their
 * own.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Titoli {
	
	/**
	 * Marks where the table name at the head of a title ends: addXMLTitlesWithInfo keeps the text
	 * before it as dbTable, and buildXMLDoc reads the primary node name right after it when no |U!
	 * marker is present.
	 */
	private static final String endPrimaryNodeSeparator = "|epn|";
	
	/**
	 * Any text before this marker only serves ordering and is dropped from the displayed title.
	 */
	private final String sortSeparator = "|sort|";
	/**
	 * Its last occurrence splits off a trailing image block, kept in imgContent and parsed by
	 * addXmlForImmaginiFromTitles in TITLES_WITH_XW_TITLES_INFO mode.
	 */
	private final String imgSeparator = "|FSRC!~|";
	
	/**
	 * Values for titlesMode: 2 parses image elements from each title's text using the broker's
	 * title separator, 1 moves xw:file elements out of the rebuilt document, 0 adds neither.
	 */
	public static final int TITLES_WITH_XW_TITLES_INFO = 2;
	public static final int TITLES_WITH_IMMAGINI_INFO = 1;
	public static final int TITLES_WITH_DEFAULT_INFO = 0;
	
	// Contesto applicativo
	private Connessione connessione;
	/**
	 * Supplies the query result and maps page numbers to broker positions and signed counts for
	 * getTitles, getFullTitles and the db lookup.
	 */
	private Selezione selezione;
	
	private int titlesMode = TITLES_WITH_DEFAULT_INFO;
	/**
	 * Comma-separated element names whose descendant xw:file elements addXmlForImmagini gathers;
	 * read only in mode 1.
	 */
	private String whichXWFiles = "immagini";
	
	/**
	 * Kept in a field rather than a local, and reset at the start of each title.
	 */
	private String imgContent = "";
	
	// per la gestione della vista personale
	private Vector personalViewVector;
	/**
	 * Indexes for getPersonalView, choosing the template name or the icon name of the matching
	 * rule.
	 */
	private static final int VIEW = 0;
	private static final int ICON = 1;
	
	// per recuperare dal broker l'attributo "db" di ogni documento
	private boolean dbGetMode = false;
	
	// per elenco titoli nella vista di un fascicolo
	// (determina se gestire documenti collegati)
	private String numFasc = null;
	
	private static Log log = LogFactory.getLogger(Titoli.class);
	
	/**
	 * Leaves selezione null, so setSelezione must be called before any title is fetched.
	 */
	public Titoli(Connessione connessione) {
		this(connessione, null);
	}

	public Titoli(Connessione connessione, Selezione selezione) {
		this.connessione = connessione;
		this.selezione = selezione;
	}
	
	/**
	 * Takes the connection from the selection itself.
	 */
	public Titoli(Selezione selezione) {
		this(selezione.getConnessione(), selezione);
	}
	
	public void setSelezione(Selezione selezione) {
		this.selezione = selezione;
	}
	
	// metodi "set"
	public void setMode(int mode) {
		titlesMode = mode;
	}
	
	public void setWhichXWFiles(String xpaths) {
		whichXWFiles = xpaths;
	}
	
	public void setDbGetMode(boolean mode) {
		dbGetMode = mode;
	} 
	
	/**
	 * The selection turns begin into a position in its query result and the begin..end range into
	 * a signed count; riprOpz goes to the broker unchanged.
	 */
	public Vector getTitles(int begin, int end, String riprOpz) throws SQLException {
		log.debug("Titoli.getTitles(): truncated titles requested...");
		return connessione.getBroker().
			getTitles(connessione.getConnection(), 
				connessione.getDb(), 
				selezione.getQueryResult(), 
				selezione.getPosition(begin), 
				selezione.getSignedCountRange(begin, end),
				riprOpz);
	}
	
	/**
	 * Same range mapping as getTitles but for full titles; this is the call addXMLTitlesWithInfo
	 * uses to get its results.
	 */
	public Vector getFullTitles(int begin, int end, String riprOpz) throws SQLException  {
		log.debug("Titoli.getFullTitles(): full titles requested...");
		return connessione.getBroker().
			getFullTitles(connessione.getConnection(), 
				connessione.getDb(), 
				selezione.getQueryResult(), 
				selezione.getPosition(begin), 
				selezione.getSignedCountRange(begin, end),
				riprOpz);
	}
	
	/**
	 * [aggiunge alla root element del doc xml una lista di elementi <titolo>
	 * senza informazioni sui diritti dell'utente]
	 * 
	 * @param doc
	 * @param begin
	 * @param end
	 * @param riprOpz
	 * @throws SQLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	public void addXMLTitles(XMLDocumento doc, int begin, int end, String riprOpz) throws SQLException, IOException, FileNotFoundException, DocumentException {
		// Passes null for every user and rights argument and empty mansioni and multiSocieta; with
		// codUff and codPersona null the diritto, files, immagini, fascicolato, visto and ass_rac
		// attributes are never added.
		addXMLTitlesWithInfo(doc, begin, end, riprOpz, null, null, null, null, null, null, null, null, null, "", "");
	}
	
	/**
	 * A non-empty number makes every visible title be compared with it to flag documents linked
	 * to, rather than filed in, that folder.
	 */
	public void setNumFascPerInfoContenutoFasc(String numFasc) {
		this.numFasc = numFasc;
	}
	
	public void addXMLTitlesWithInfo(XMLDocumento doc, int begin, int end, String riprOpz, String cod_sede, String codUff, String codPersona, String showdocUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, Repertori repertori) throws SQLException, FileNotFoundException, IOException, DocumentException {
		// Uses empty groups, no special folders and no doceditUOR, so the collector association
		// check is skipped, with empty mansioni and multiSocieta.
		addXMLTitlesWithInfo(doc, begin, end, riprOpz, cod_sede, codUff, codPersona, showdocUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, repertori, "", null, null, "", "");
	}

	public void addXMLTitlesWithInfo(XMLDocumento doc, int begin, int end, String riprOpz, String cod_sede, String codUff, String codPersona, String showdocUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, Repertori repertori, String mansioni, String multiSocieta) throws SQLException, FileNotFoundException, IOException, DocumentException {
		// As the previous overload but with the given mansioni and multiSocieta.
		addXMLTitlesWithInfo(doc, begin, end, riprOpz, cod_sede, codUff, codPersona, showdocUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, repertori, "", null, null, mansioni, multiSocieta);
	}

	public void addXMLTitlesWithInfo(XMLDocumento doc, int begin, int end, String riprOpz, String cod_sede, String codUff, String codPersona, String showdocUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, Repertori repertori, String groups, Vector fascicoliSpeciali) throws SQLException, FileNotFoundException, IOException {
		// Leaves doceditUOR null and passes empty mansioni and multiSocieta.
		addXMLTitlesWithInfo(doc, begin, end, riprOpz, cod_sede, codUff, codPersona, showdocUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, repertori, groups, fascicoliSpeciali, null, "", "");
	}
	
	/**
	 * [aggiunge alla root element del doc xml una lista di elementi <titolo> con gli attributi
	 * 'testo' (testo preso dal record),
	 * 'dbTable' (nome tabella db),
	 * 'diritto' (diritto su oggetto),
	 * 'files' ("true" se oggetto con files)]
	 * 
	 * @param doc
	 * @param begin
	 * @param end
	 * @param cod_sede
	 * @param codUff
	 * @param codPersona
	 * @param showdocUOR
	 * @throws SQLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void addXMLTitlesWithInfo(XMLDocumento doc, int begin, int end, String riprOpz, String cod_sede, String codUff, String codPersona, String showdocUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode, Repertori repertori, String groups, Vector fascicoliSpeciali, String doceditUOR, String mansioni, String multiSocieta) throws SQLException, FileNotFoundException, IOException {
		Vector results;
		
		String dbTable = "";
		// Separator between names in a title's image block; stays ';' unless the broker profile
		// gives another.
		String titolosep=";";
		
		// In XW titles mode the broker is also sent an XML command whose bst node holds further
		// XML text; the value of its profile of type title.separ becomes the separator. Any
		// failure here, including a missing profile node, is only logged and ';' is kept.
		if (titlesMode == TITLES_WITH_XW_TITLES_INFO) {
			results = getFullTitles(begin, end, riprOpz);
			// recupero separatore xw-titles
			String cmdhead = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
			String theCommand= cmdhead + ("<cmd c=\"5\" bits=\"x11\"/>");
			String myresult=connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
			try {
				XMLDocumento sepDocument= new XMLDocumento(myresult);
				Node mynode = sepDocument.getDocument().selectSingleNode("//bst");					
					if (mynode!=null) {
						String toclean=((Element)mynode).getTextTrim(); 
						Document sepParsed = DocumentHelper.parseText(toclean);
						titolosep=((Element)sepParsed.selectSingleNode("//profile[@type='title.separ']")).attributeValue("value");
					}
			}
			catch (Exception e) {
				log.error("errore in ricerca separatore titolo "+e.toString());
			}

		}
		else
			results = getFullTitles(begin, end, riprOpz);
		
		// Filled by the broker only in dbGetMode; otherwise it stays empty and the connection's
		// database name is written as db.
		StringBuffer db = null;
		
		// i runs over absolute hit numbers, so results are read at i - begin and indice is
		// 1-based: with begin 20 and three results, indices 21, 22 and 23 are written.
		for (int i = begin; i < begin + results.size(); i++) {
			Element el = DocumentHelper.createElement("titolo");
			// The element is attached before its content is known, so every hit yields a <titolo>
			// even when its title cannot be processed.
			doc.getRootElement().add(el);
			el.addAttribute("indice", Integer.toString(i + 1));
			
			// Per-title state is reset here so values from the previous hit never carry over.
			dbTable = "";
			imgContent = "";
			XMLDocumento dom4jDoc = null;
			// visible stays false whenever the title cannot be parsed or checked, which later
			// hides the detail attributes and writes visible=false.
			boolean visible = false;
			String titolo = null;
			try {
				titolo = ((Title) results.get(i - begin)).getTitle();
				log.trace ("Titoli.addXMLTitlesWithInfo(): broker's title: " + titolo);
				if (titolo.length() > 0)
					// sostituisco i 0x80 con un mnemonic HTML entity
					titolo = titolo.replaceAll("\u0080", "&#x80;");
				log.trace ("Titoli.addXMLTitlesWithInfo(): building xml doc using title: " + titolo);
				dom4jDoc = buildXMLDoc(titolo);
				
				// riempimento gestione centri costo
				log.info ("Titoli.addXMLTitlesWithInfo(): adding fasc. CCs to xml doc built from title: " + titolo);
				// Cost-centre data is inserted into the rebuilt document before the rights check
				// runs, with a separate routine when the root is fascicolo.
				if (dom4jDoc.getIUName().equals("fascicolo"))
					GenericUtils.inserisciCCFascicoloSottoFasc(connessione, dom4jDoc); 
				else
					GenericUtils.inserisciCCFascicolo(connessione, dom4jDoc, false);

				// A new buffer for each title, so a db value found for one hit is not reused for
				// the next.
				db = new StringBuffer("");
				if (dom4jDoc != null) {
					log.trace("Titoli.addXMLTitlesWithInfo(): param 'repertori' is: " + repertori);
					
					Rights rights;
					// With repertori, its allowed registers are first initialised from the encoded
					// rights string and Rights is built on them.
					if (repertori != null) {
						repertori.initializeByRights(allRightsEnc);
						rights = new Rights(repertori);
					}
					else
						rights = new Rights();
					
					// Writes the db attribute of the document at position i into the buffer.
					if (dbGetMode)
						// recupero gli attributi "db"
						connessione.getBroker().
							getNumDoc(connessione.getConnection(), 
								connessione.getDb(), 
								selezione.getQueryResult(), 
								selezione.getPosition(i),
								db);
					
					// controllo di visibilità
					visible = rights.userCanSeeDoc(dom4jDoc, cod_sede, codUff, codPersona, showdocUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, fascicoliSpeciali, mansioni, multiSocieta);
					// NB: in database di controllo workflow check disabilitato
					if (connessione.getDb().indexOf("workflow") != -1) 
						visible = true;
					
					// Hidden documents keep their <titolo> but show the Rights report text, or a
					// generic message when the report is empty.
					if (!(visible)) {
						String report = rights.getUserCanSeeReport();
						titolo = (report.length() > 0) ? report : "Documento non disponibile";
						log.trace("Titoli.addXMLTitlesWithInfo(): visible is false. titolo: " + titolo);
					}
				}
			}
			catch (Exception e) {
				// Failures are told apart only by the exception text, so these SQLException
				// messages must keep their exact prefixes; any other error, including parse or
				// rights errors, gives the generic invalid message.
				if(e.toString().startsWith("java.sql.SQLException: Documento cancellato")) {
					titolo = "Documento cancellato";
				} else if(e.toString().startsWith("java.sql.SQLException: Documento inesistente; operazione non concessa")) {
					titolo = "Documento inesistente";
				} else {
					titolo = "Documento non valido o danneggiato";
				}
			}
			
			// In role titles society codes are replaced by names or removed, according to the
			// multiSocieta property.
			if (titolo.indexOf("|ruolo|") != -1) {
				// gestione degli eventuali codici società ("#^#codice") nel titolo del ruolo
				titolo = cleanRoleTitleFromSocietyCodes(titolo, false);
			}
			
			// External structure and person titles lose empty SAP, P.IVA and C.F. fragments before
			// the separators below are handled.
			if (titolo.indexOf("|struttura_esterna|") != -1 || titolo.indexOf("|persona_esterna|") != -1) {
				// se presente, elimino empty SAP code nel titolo di struest e persest
				titolo = cleanStruEstTitleFromEmptySAPCodes(titolo);
				// se presente, cancello indicazione vuota di P.IVA
				titolo = checkPIVACodeInStruEstTitle(titolo);
				// se presente, cancello indicazione vuota di C.F.
				titolo = checkCodFiscInTitle(titolo);
			}
			
			int index;
			// Order matters: sort prefix first, then $#$ becomes " - ", then the table name is cut
			// at |epn|, then the image block. Example: "abc|sort|doc|epn|Title$#$Sub" gives
			// dbTable "doc" and text "Title - Sub".
			if ((index = titolo.indexOf(sortSeparator)) != -1)
				// tolgo la parte del titolo usata per l'ordinamento
				titolo = titolo.substring(index + sortSeparator.length()); 
				
			titolo = titolo.replaceAll("\\$#\\$", " - ");
			
			if ((index = titolo.indexOf(endPrimaryNodeSeparator)) != -1) {
				dbTable = titolo.substring(0, index);
				titolo = titolo.substring(index + endPrimaryNodeSeparator.length());
			}
			
			// lastIndexOf keeps everything before the final image separator in the visible text.
			if ((index = titolo.lastIndexOf(imgSeparator)) != -1) {
				imgContent = titolo.substring(index + imgSeparator.length(), titolo.length());
				titolo = titolo.substring(0, index);	// tolto blocco file da titolo
			}
				
			el.addAttribute("testo", titolo);
			
			// Detail attributes need a rebuilt document, a visible result and a known office and
			// person.
			if (dom4jDoc != null && visible && codUff != null && codPersona != null) {
				// scorrimento 'rif_interni'
				RifInterni rifInt = new RifInterni(dom4jDoc);
				
				// le mansioni sono considerate solo se la gestione ruoli è attiva
				boolean rolesManagementIsActive = it.quarozo.application.Response.readProperty("apps", "generic", "attivaGestioneRuoli", (Rights.isDefaultRolesManagement()) ? "si" : "no").equalsIgnoreCase("si");
				
				// Only the first matching role in the order RPA, RPAM, CDS, CC, OP, OPM is written
				// as diritto; with no match diritto is absent.
				if (rifInt.isRPA(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "RPA");
				else if (rifInt.isRPAM(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "RPAM");
				else if (rifInt.isCDS(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "CDS");
				else if (rifInt.isCC(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "CC");
				else if (rifInt.isOP(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "OP");
				else if (rifInt.isOPM(codUff, codPersona, (rolesManagementIsActive) ? mansioni : null))
					el.addAttribute("diritto", "OPM");
				
				rifInt = null;
				
				// scorrimento 'files'
				Files files = new Files(dom4jDoc);
				if (files.atLeastOneFile())
					el.addAttribute("files", "true");
				files = null;
				
				// scorrimento 'immagini'
				Immagini immagini = new Immagini(dom4jDoc);
				if (immagini.atLeastOneImmagine())
					el.addAttribute("immagini", "true");
				immagini = null;
				
				// check se è fascicolato
				// cod_fasc: codice del fascicolo indicato nel RPA
				// cod_fascm: codice del fascicolo indicato nel RPAM
				String cod_fasc = dom4jDoc.getAttributeValue("//rif_interni/rif[@diritto='RPA']/@cod_fasc", "").trim();
				if (cod_fasc.length() > 0)
					el.addAttribute("fascicolato", cod_fasc);
				
				String cod_fascm = dom4jDoc.getAttributeValue("//rif_interni/rif[@diritto='RPAM']/@cod_fasc", "").trim();
				if (cod_fascm.length() > 0)
					el.addAttribute("fascicolato_m", cod_fascm);
				
				// check su VISTO da parte dell'utente
				List l = dom4jDoc.selectNodes("//storia/entry[@cod_persona=\"" + codPersona + "\"]");
				
				for(int j = 0; j < l.size(); j++) {					
					String visto_da = ((Element) l.get(j)).attributeValue("visto_da");
					if(visto_da != null && visto_da.trim().length() > 0) {
						el.addAttribute("visto", "true");
						break; // ce n'è almeno uno
					}
				}
				
				// check associabilità a un raccoglitore
				if (dom4jDoc.getIUName().equals("raccoglitore") && doceditUOR != null) {
					Rights rights = new Rights();
					boolean edit = rights.userCanEditDoc(dom4jDoc, cod_sede, codUff, codPersona, doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta);
					
					boolean pubblico = dom4jDoc.testAttributeValue("/raccoglitore/@pubblico", "si");
					
					if (pubblico || edit)
						el.addAttribute("ass_rac", "true");
				}
			}
			
			// <fascicolato> indica solo il documento inserito nel fascicolo, qui
			// si indica il fatto che sia "collegato" al fascicolo
			if (visible && numFasc != null && numFasc.length() > 0) {
				String cod_fasc = dom4jDoc.getAttributeValue("//rif_interni/rif[@diritto='RPA']/@cod_fasc", "");
                String cod_fascm = dom4jDoc.getAttributeValue("//rif_interni/rif[@diritto='RPAM']/@cod_fasc", "");
				if (!numFasc.equals(cod_fasc) && !numFasc.equals(cod_fascm))
					el.addAttribute("is_linked", "true");	// documento collegato al fascicolo
			}
			
			// check se documento ha view personale (icon == true) e inserimento dell'eventuale nome icona nel titolo
			if (dom4jDoc != null && personalViewVector != null && personalViewVector.size() > 0) {
				String icon = getPersonalView(dom4jDoc, ICON);
				
				if(icon.length() > 0) {
					el.addAttribute("dbTable", getPersonalView(dom4jDoc, VIEW));
					el.addAttribute("icon", getPersonalView(dom4jDoc, ICON));
				} else
					el.addAttribute("dbTable", dbTable);
			} else
				el.addAttribute("dbTable", dbTable);
				
			// db is always written: the broker value when one was found, else the connection's
			// database name.
			if (db != null && db.length() > 0) {
				String myStr=db.toString();
				el.addAttribute("db", myStr);
			}				
			else
				el.addAttribute("db", connessione.getDb());
			
			// settaggio visibilit?documento
			if (!visible)
				el.addAttribute("visible", "false");
			
			// Mode 1 moves xw:file elements out of the rebuilt document; mode 2 parses names from
			// the title's image block.
			if (dom4jDoc != null && titlesMode == TITLES_WITH_IMMAGINI_INFO) 
				addXmlForImmagini(dom4jDoc, el);
			

			
			if (dom4jDoc != null && titlesMode == TITLES_WITH_XW_TITLES_INFO)	
				addXmlForImmaginiFromTitles(imgContent, el, titolosep);
		}
	}
	
	/**
	 * The block loses its first and last character; inside, '?' splits file names from thumbnail
	 * names and each list is split on mytokensep. Example with ';': "'a.jpg;b.jpg?ta.jpg;tb.jpg'"
	 * gives two xw:file elements, a.jpg with thumb ta.jpg and b.jpg with thumb tb.jpg.
	 */
	private void addXmlForImmaginiFromTitles(String theContent, Element el,String mytokensep) {
		String sfile;
		String sthumb;
		
		// se vuoto o ' ?' .
		if (theContent.length() <=2 || (theContent.equals("' ?'") || theContent.equals("' '")))
			return ;
		Element root = DocumentHelper.createElement("immagini");
		
		boolean hasthumb=false; // '?' separa i file dalle thumb
		if (theContent.indexOf('?')!=-1) hasthumb=true;
		
		//titolo senza thumb
		if (hasthumb==false) {
			String sTokens=theContent.substring(1, theContent.length()-1);
			//split tokens
			Vector tokens=Text.split(sTokens,mytokensep);
			for (int k=0; k < tokens.size() ; k++) {
				Element element = DocumentHelper.createElement("xw:file");
			
				// A name containing character code 160 has its final character dropped.
				if (tokens.elementAt(k).toString().indexOf(((char) 160))==-1)
					element.addAttribute("name",tokens.elementAt(k).toString());
				else
					element.addAttribute("name",tokens.elementAt(k).toString().substring(0,tokens.elementAt(k).toString().length()-1));
				root.add(element);
			}
		}//THUMB
		else {
			//troviamo le thumbs
			sfile=theContent.substring( 1, theContent.indexOf('?')).trim();
			sthumb=theContent.substring(theContent.indexOf('?')+1, theContent.length()-1);
						
			Vector files=Text.split(sfile,mytokensep);
			Vector thumbs=Text.split(sthumb,mytokensep);
						
			//solo se non vuoti
			if (sfile.equals("") == false) {
				for (int k=0 ; k<files.size() ; k++) {
					Element element = DocumentHelper.createElement("xw:file");
					element.addAttribute("name",files.elementAt(k).toString());
					Element thumbElement = DocumentHelper.createElement("thumb");
					// A thumb is attached only when both lists have the same length; otherwise
					// each file is still added without a thumb and the mismatch is logged once per
					// file.
					if (files.size()==thumbs.size()) {
						thumbElement.addAttribute("name", (thumbs.elementAt(k).toString().trim()));
						element.add(thumbElement);
					}
					else 
						log.error("Trovato record con titolo malformato durante procedura estrazione immagini");
					root.add(element);
				}//k
			}
				
		}//modalita' thumb
		// An empty root is not attached, so no empty <immagini> appears.
		if (root.elements().size()>0)
			el.add(root);
		else return;
	}
	
	/**
	 * Moves the xw:file descendants of every container named in whichXWFiles under one new
	 * <immagini> child of el; each element is detached first because a dom4j node can have only
	 * one parent, which also removes it from the rebuilt document.
	 */
	private void addXmlForImmagini(XMLDocumento document, Element el) {
		int i, j;
		Element root = DocumentHelper.createElement("immagini");
		boolean found = false;
		
		// raccolgo gli xw:file di tutti i node-set indicati
		Vector containers = Text.split(whichXWFiles, ",");
		
		for (i = 0; i < containers.size(); i++) {
			// Each name becomes a descendant search, so a container matches at any depth.
			String xwFileContainer = "//" + (String) containers.get(i);
			
			List l = document.selectNodes(xwFileContainer + "//*[name()='xw:file']");
			
			if (l != null && l.size() > 0) {
				for(j = 0; j < l.size(); j++) {
					Element element = (Element) l.get(j);
					element.detach(); // sgancio elemento xw:file
					root.add(element);
				}
				found = true;
			}
		}
		
		if (found)
			el.add(root);
	}

	/**
	 * Each entry is a comma-separated rule: XPath, expected value, template name and an optional
	 * icon name.
	 */
	protected void setPersonalViewVector(Vector v) {
		personalViewVector = v;
	}
	
	protected String getPersonalView(XMLDocumento document, int mode) {
		int i;
		String xpath, value, templateName, iconName;
		Vector propertyValueVector;
		for (i = 0; i < personalViewVector.size(); i++) {
			propertyValueVector = Text.split((String) personalViewVector.get(i), ",");
			xpath = (String) propertyValueVector.get(0);
			value = (String) propertyValueVector.get(1);
			templateName = (String) propertyValueVector.get(2);
			iconName = (propertyValueVector.size() < 4) ? "" : (String) propertyValueVector.get(3);	// non immediato, in quanto potrebbero esserci view senza icona...
			
			if (xpath.indexOf("@") == -1) {	//elemento
				Element el = (Element) document.selectSingleNode(xpath);
				
				if (el != null) {
					String docValue = el.getText();
					if (docValue.equalsIgnoreCase(value)) {
						return (mode  == VIEW) ? templateName : iconName;
					}
				}
			}
			else {	// attributo
				Attribute att = (Attribute) document.selectSingleNode(xpath);
				
				if (att != null) {
					String docValue = att.getValue();
					if (docValue.equalsIgnoreCase(value)) {
						return (mode  == VIEW) ? templateName : iconName;
					}
				}
			}
		}
		
		return "";
	}
	
	// algoritmo di ricostruzione entità XML a partire dal titolo
	// NB: se il titolo non indica il nodo primario viene restituito null
	public static XMLDocumento buildXMLDoc(String titolo) {
		log.debug("Titoli.buildXMLDoc(): titolo: " + titolo);
		
		int index, index1;
		String pne;
		
		XMLDocumento document = null;
		
		// Two encodings are recognised: after "|U!" the paths are relative to the root, after
		// "|epn|" they start with the root name; a title with neither marker gives null.
		if ((index = titolo.indexOf("|U!")) != -1) {
			// The root name runs from just after the marker to the next '|' or the end: in
			// "x|U!fascicolo|D!RPA" it is "fascicolo".
			index1 = titolo.indexOf("|", index + 1);
			index += 3;
			pne = (index1 == -1) ? titolo.substring(index) : titolo.substring(index, index1);
		
			// primary node name - 1: root element
			Element root = DocumentHelper.createElement(pne);
			
			// primary node name - 2: XML document istance
			document = new XMLDocumento(root);
					
			// Each call copies the value after its marker into the document at the dotted path;
			// markers absent from the title are skipped. Markers with a shared start such as |D!
			// and |DP! do not collide, because the '!' must follow at once.
			addToDocument(titolo, document, "|D!", "rif_interni.rif[$INSTANCE].@diritto");
			addToDocument(titolo, document, "|DP!", "rif_interni.rif[$INSTANCE].@cod_persona");
			addToDocument(titolo, document, "|DU!", "rif_interni.rif[$INSTANCE].@cod_uff");
			addToDocument(titolo, document, "|DUN!", "rif_interni.rif[$INSTANCE].@nome_uff");
			addToDocument(titolo, document, "|DPN!", "rif_interni.rif[$INSTANCE].@nome_persona");
			addToDocument(titolo, document, "|DF!", "rif_interni.rif[$INSTANCE].@cod_fasc");
			addToDocument(titolo, document, "|RC!", "repertorio.@cod");
			addToDocument(titolo, document, "|V!", "visibilita.@tipo");
			addToDocument(titolo, document, "|VA!", "visibilita.@fino_al");
			addToDocument(titolo, document, "|F!", "files.xw:file[$INSTANCE].@name");
			addToDocument(titolo, document, "|I!", "immagini.xw:file[$INSTANCE].@name");
			addToDocument(titolo, document, "|VL!", "@validato");
			addToDocument(titolo, document, "|P!", "personalView.@cod");
			addToDocument(titolo, document, "|DT!", "@tipo");
			addToDocument(titolo, document, "|S!", "@cod_amm_aoo");
			addToDocument(titolo, document, "|PS!", "@personale");
			addToDocument(titolo, document, "|SCP!", "storia.entry[$INSTANCE].@cod_persona");
			addToDocument(titolo, document, "|SVD!", "storia.entry[$INSTANCE].@visto_da");	
			addToDocument(titolo, document, "|SPR!", "storia.creazione.@cod_oper");			
			addToDocument(titolo, document, "|SPRU!", "storia.creazione.@cod_uff_oper");
			addToDocument(titolo, document, "|NR!", "@nrecord");
			addToDocument(titolo, document, "|AM!", "@cod_amm");
			addToDocument(titolo, document, "|AO!", "@cod_aoo"); 
			addToDocument(titolo, document, "|OxSS!", "odg_seduta.@stato");
			addToDocument(titolo, document, "|OxPO!", "proposta.@cod_organo");
			addToDocument(titolo, document, "|OxST!", "proposta.@delib_seduta_stante");
			addToDocument(titolo, document, "|DS!", "scadenza.@data_scadenza");
			addToDocument(titolo, document, "|ST!", "@stato");
			addToDocument(titolo, document, "|SPRN!", "storia.creazione.@oper");
			addToDocument(titolo, document, "|SPRNU!", "storia.creazione.@uff_oper");
			addToDocument(titolo, document, "|bozza=", "@bozza");
			addToDocument(titolo, document, "|CONSID!", "extra.conservazione.@id");
			addToDocument(titolo, document, "|CONSERV!", "extra.conservazione.@servizio");
			
			// Further fields are read only for the matching root type.
			if (pne.equals("raccoglitore")) {
				addToDocument(titolo, document, "|R!", "@pubblico");
				addToDocument(titolo, document, "|RS!", "@stato");
			}	
			else if (pne.equals("fascicolo")) {
				addToDocument(titolo, document, "|FC!", "classif.@cod");
				
				// For folders the text before the first '|' becomes the trimmed numero attribute.
				int firstPipePos = titolo.indexOf("|");
				if (firstPipePos != -1)
					document.getRootElement().addAttribute("numero", titolo.substring(0, firstPipePos).trim());
			}
			else if (pne.equals("persona_interna") || pne.equals("struttura_interna") || pne.equals("aoo") || pne.equals("gruppo") || pne.equals("ruolo")) {
				addToDocument(titolo, document, "|RP!", "@cod_responsabile");
				addToDocument(titolo, document, "|N!", "nome");
				
				if (pne.equals("persona_interna")) {
					addToDocument(titolo, document, "|ID!", "@matricola");
					addToDocument(titolo, document, "|CU!", "@cod_uff");
					addToDocument(titolo, document, "|PN!", "@nome");
					addToDocument(titolo, document, "|PC!", "@cognome");
					addToDocument(titolo, document, "|PE!", "recapito.email[$INSTANCE].@addr");
				}
				else if (pne.equals("struttura_interna")) {
					addToDocument(titolo, document, "|ID!", "@cod_uff");
					addToDocument(titolo, document, "|CP!", "@cod_padre");
					addToDocument(titolo, document, "|MS!", "multisocieta");
				}
				else if (pne.equals("gruppo") || pne.equals("ruolo")) {
					addToDocument(titolo, document, "|ID!", "@id");
				}
			}
		}
		else if ((index = titolo.indexOf("|epn|")) != -1) {
			// The name starts after |epn| and ends at the next '|' or the end of the title.
			index1 = titolo.indexOf("|", index + endPrimaryNodeSeparator.length());
			index += endPrimaryNodeSeparator.length();
			pne = (index1 == -1) ? titolo.substring(index) : titolo.substring(index, index1);

			// primary node name - 1: root element
			Element root = DocumentHelper.createElement(pne);
			
			// primary node name - 2: XML document istance
			document = new XMLDocumento(root);
			
			addToDocument(titolo, document, "|D!", pne + ".rif_interni.rif[$INSTANCE].@diritto");
			addToDocument(titolo, document, "|DP!", pne + ".rif_interni.rif[$INSTANCE].@cod_persona");
			addToDocument(titolo, document, "|DU!", pne + ".rif_interni.rif[$INSTANCE].@cod_uff");
			addToDocument(titolo, document, "|DF!", pne + ".rif_interni.rif[$INSTANCE].@cod_fasc");
			addToDocument(titolo, document, "|RC!", pne + ".repertorio.@cod");
			addToDocument(titolo, document, "|V!", pne + ".visibilita.@tipo");
			addToDocument(titolo, document, "|VA!", pne + ".visibilita.@fino_al");
			addToDocument(titolo, document, "|F!", pne + ".files.xw:file[$INSTANCE].@name");
			addToDocument(titolo, document, "|I!", pne + ".immagini.xw:file[$INSTANCE].@name");
			addToDocument(titolo, document, "|VL!", pne + ".@validato");
			addToDocument(titolo, document, "|P!", pne + "personalView.@cod");
			addToDocument(titolo, document, "|DT!", pne + ".@tipo");
			addToDocument(titolo, document, "|S!", pne + ".@cod_amm_aoo");
			addToDocument(titolo, document, "|PS!", pne + ".@personale");
			
			// |bozza= keeps the root-relative path, without the name prefix.
			addToDocument(titolo, document, "|bozza=", "@bozza");
			
			if (pne.equals("raccoglitore")) {
				addToDocument(titolo, document, "|R!", pne + ".@pubblico");
			}	
			else if (pne.equals("fascicolo"))
				addToDocument(titolo, document, "|FC!", pne + ".classif.@cod");
		}
		
		log.debug("Titoli.buildXMLDoc(): returning:\r\n\n" + document + "\n");
		return document;
	}	

	/**
	 * Reads the value after the marker up to the next '|', splits it on ';' and inserts each
	 * non-empty part i at xPath with [$INSTANCE] replaced by [i]. Paths with '@' create an
	 * attribute on a new element named by the last dotted step without its index; other paths
	 * create an element holding the value as text. Example: "|D!RPA;CC" with
	 * rif_interni.rif[$INSTANCE].@diritto inserts diritto=RPA at rif[0] and diritto=CC at rif[1].
	 */
	private static void addToDocument(String titolo, XMLDocumento document, String type, String xPath) {
		int index, index1;
		Element el;
		Attribute attribute;
		
		if ((index = titolo.indexOf(type)) != -1) {
			// The search starts at index + 1 to skip the marker's own leading '|'.
			index1 = titolo.indexOf("|", index + 1);
			index += type.length();
			String val = (index1 == -1) ? titolo.substring(index) : titolo.substring(index, index1);
			Vector vals = Text.split(val, ";");
			
			for (int i = 0; i < vals.size(); i++) {
				val = (String) vals.get(i);
				
				// NB: serve per campo singolo e valore nullo (es. raccoglitore senza data)
				if (val.length() == 0)
					continue;
				
				// Skipped empty parts still use up their index, so "A;;B" places B at instance 2.
				String xPath2 = XmlReplacer.replaceString(xPath, "[$INSTANCE]", "[" + Integer.toString(i) + "]");
				
				if (xPath.indexOf("@") != -1) {
					// ".@" becomes "@" so the last '.' begins the element step: "visibilita.@tipo"
					// gives element visibilita and attribute tipo.
					String xPath1 = XmlReplacer.replaceString(xPath2, ".@", "@");
					
					index = xPath1.lastIndexOf(".");
					index1 = xPath1.indexOf("@", index);
					String elemento = xPath1.substring(index + 1, index1);
					if (elemento.indexOf("[") != -1)
						elemento = elemento.substring(0, elemento.indexOf("["));
					String attributo = xPath1.substring(index1 + 1);
					
					el = DocumentHelper.createElement(elemento);
					attribute = DocumentHelper.createAttribute(el, attributo, val);
					
					document.insertElement(xPath2, attribute);
				}
				else {
					index = xPath.lastIndexOf(".");
					String elemento = xPath.substring(index + 1);
					if (elemento.indexOf("[") != -1)
						elemento = elemento.substring(0, elemento.indexOf("["));
					
					el = DocumentHelper.createElement(elemento);
					el.setText(val);
					
					document.insertElement(xPath2, el);
				}
			}
		}	
	}
	
	/**
	 * gestisce le eventuali indicazioni di codice società ("#^#codice") nei titoli
	 * di ruolo: se multisocieta' è attivo i codici sono sostituiti dalla descrizione
	 * della società, altrimenti vengono cancellati
	 * 
	 * @param titolo
	 * @param alwaysDeleteSocietyCodes true per indicare che gli eventuali
	 * 			codici società devono essere sempre eliminati
	 * 			(quindi anche se multisocieta' è attivo)
	 * @return
	 */
	public static String cleanRoleTitleFromSocietyCodes(String titolo, boolean alwaysDeleteSocietyCodes) {
		log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): titolo: " + titolo);
		log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): alwaysDeleteSocietyCodes: " + alwaysDeleteSocietyCodes);
		
		// multiSocieta defaults to no.
		boolean multisocietyActive = it.quarozo.application.Response.readProperty("apps", "generic", "multiSocieta", "no").equalsIgnoreCase("si");
		
		log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): multisocietyActive: " + multisocietyActive);
		
		// Titles without "#^#" are returned unchanged.
		if (titolo.indexOf("#^#") != -1) {
			log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): role's title --> cleaning up title from any society codes...");
			
			if (alwaysDeleteSocietyCodes || !multisocietyActive) {
				log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): deleting society codes...");
				// Removes "#^#" with the run of characters that follows up to a space or '|', so
				// "Capo#^#S01 ufficio" becomes "Capo ufficio".
				titolo = titolo.replaceAll("#\\^#[^ |\\|]+", "");
			}
			else {
				log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): substituting society codes with descriptions...");
				
				// Works on each '|' segment and handles only its first "#^#"; the code runs to the
				// next space or the segment end and is replaced by " (name)" from Multisociety, so
				// "Capo#^#S01 ufficio" becomes "Capo (name) ufficio". Segments are rejoined with
				// '|'.
				String titleParts[] = titolo.split("\\|");
				
				titolo = "";
				
				for (int j = 0; j < titleParts.length; j++) {
					int sepPos = titleParts[j].indexOf("#^#");
					if (sepPos != -1) {
						int socCodeEnd = titleParts[j].indexOf(" ", sepPos);
						if (socCodeEnd == -1)
							socCodeEnd = titleParts[j].length();
						String socCode = titleParts[j].substring(sepPos + 3, socCodeEnd);
						titleParts[j] = titleParts[j].substring(0,  sepPos) + " (" + (Multisociety.getInstance()).getSocietyNameByCode(socCode) + ")" + titleParts[j].substring(socCodeEnd);
					}
					
					titolo += titleParts[j] + ((j < titleParts.length - 1) ? "|" : "");
				}
			}
		}
		
		log.debug("Titoli.cleanRoleTitleFromSocietyCodes(): returning: " + titolo);
		
		return titolo;
	}
	
	public static String cleanStruEstTitleFromEmptySAPCodes(String titolo) {
		log.debug("Titoli.cleanStruEstTitleFromEmptySAPCodes(): titolo: " + titolo);
		
		// Only the empty marker "[csap:]" is removed; filled SAP codes stay.
		if (titolo.indexOf("[csap:]") != -1) {
			log.debug("Titoli.cleanStruEstTitleFromEmptySAPCodes(): removing empty SAP code from struest's title...");
			
			titolo = titolo.replaceAll("\\[csap\\:\\]", "");
		}
		
		return titolo;
	}
	
	/*
	 * PIVA codice nel titolo di struest
	 */
	public static String checkPIVACodeInStruEstTitle(String titolo) {
		log.debug("Titoli.checkPIVACodeInStruEstTitle(): titolo: " + titolo);
		
		// An empty P.IVA, where "- P.IVA" is directly followed by '|', is removed with that '|'; a
		// filled one keeps its text and only the first '|' after it goes: "Ditta - P.IVA 123|x"
		// becomes "Ditta - P.IVA 123x".
		if (titolo.indexOf("- P.IVA|") != -1) {
			log.debug("Titoli.checkPIVACodeInStruEstTitle(): removing empty PIVA code from struest's title...");
			
			titolo = titolo.replaceAll("- P.IVA\\|", "");
		}
		else {
			int pos = titolo.indexOf("- P.IVA ");
			if (pos != -1) {
				log.debug("Titoli.checkPIVACodeInStruEstTitle(): removing final '|' from PIVA code in struest's title...");
				
				pos = titolo.indexOf("|", pos);
				titolo = titolo.substring(0, pos) + titolo.substring(pos + 1);
			}
		}
		
		return titolo;
	}
	
	public static String checkCodFiscInTitle(String titolo) {
		log.debug("Titoli.checkCodFiscInTitle(): titolo: " + titolo);
		
		// Same handling as checkPIVACodeInStruEstTitle, for the "- C.F." fragment.
		if (titolo.indexOf("- C.F.|") != -1) {
			log.debug("Titoli.checkCodFiscInTitle(): removing empty C.F. code from title...");
			
			titolo = titolo.replaceAll("- C.F.\\|", "");
		}
		else {
			int pos = titolo.indexOf("- C.F. ");
			if (pos != -1) {
				log.debug("Titoli.checkCodFiscInTitle(): removing final '|' from C.F. code title...");
				
				pos = titolo.indexOf("|", pos);
				titolo = titolo.substring(0, pos) + titolo.substring(pos + 1);
			}
		}
		
		return titolo;
	}
	
	public static String checkFaxInStruEstTitle(String titolo) {
		log.debug("Titoli.checkFaxInStruEstTitle(): titolo: " + titolo);
		
		// Only titles starting with "lkp_fax:" change: the prefix goes, and the part before the
		// first " -" holds numbers and types split by '|', each ';'-separated and aligned by
		// index; only numbers of type fax are kept. Example: "lkp_fax:111;222|voce;fax - Ditta"
		// becomes "222 - Ditta".
		if (titolo.startsWith("lkp_fax:")) {
			titolo = titolo.substring(8);
			
			int pos = titolo.indexOf(" -");
			
			String titleFirstPart = titolo.substring(0, pos);
			
			// titleFirstPart -> "numero1;numero2|fax;voce"
			int typeSepPos = titleFirstPart.indexOf("|");
			String numbers = titleFirstPart.substring(0, typeSepPos);
			String types = titleFirstPart.substring(typeSepPos + 1);
			
			String numbersParts[] = numbers.split(";");
			String typesParts[] = types.split(";");
			
			String newTitleFirstPart = "";
			
			for (int j = 0; j < numbersParts.length; j++) {
				if (typesParts[j].equals("fax"))
					newTitleFirstPart += numbersParts[j] + ";";
			}
			
			// cancello eventuale ";" presente in coda
			if (newTitleFirstPart.endsWith(";"))
				newTitleFirstPart = newTitleFirstPart.substring(0, newTitleFirstPart.length() - 1);
			
			titolo = newTitleFirstPart + titolo.substring(pos);
		}
		else
			log.debug("Titoli.checkFaxInStruEstTitle(): this is not a struest fax lookup title --> nothing to do");
		
		log.debug("Titoli.checkFaxInStruEstTitle(): returning: " + titolo);
		
		return titolo;
	}
}
