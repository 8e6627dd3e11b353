/*
 * Builds and reads Segnatura interoperability messages as dom4j XML trees. For sending,
 * creaSegnaturaXMLPerSpedizione copies the subject, protocol number, date, classification, notes
 * and attachment list out of a protocol document and adds sender and recipient data from its
 * arguments, then wraps the tree in a Segnatura; the imposta* setters rewrite single recipient or
 * address nodes afterwards. For receiving, creaBozzaInArrivo turns the wrapped message into an
 * incoming draft, storing the message itself and each declared attachment through the connection's
 * broker. bozzaPresente searches saved drafts with the same sender, protocol number, date and
 * office code and compares attachment prints to detect a duplicate. Attachment descriptions travel
 * between the two sides inside a Note text between "#|#ALLEGATI:" and "#|#", separated by "<$>".
 */
package it.quarozo.apps.generic.interoperability;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Files;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.apps.generic.utils.GenericUtils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Wraps a Segnatura XML Document in the MessaggioInteroperabilita base; instances come from the
 * static builder through the protected constructor, and the inherited getNodeText, setNodeContent
 * and messaggioXML are the access path to the tree.
 */
public class Segnatura extends MessaggioInteroperabilita {

	/**
	 * Same text as the literal bozzaPresente returns when a duplicate draft is found and no CC
	 * description is produced, so callers can compare its result against this constant.
	 */
	public final static String CHK_DUPL_BOZZA_PRESENTE = "BOZZA_PRESENTE";

	/**
	 * Reason text for a creaBozzaInArrivo call that returned null because an attachment's bytes
	 * were missing; it is set only on that path and read through getErroreCreaBozzaInArrivo.
	 */
	private String erroreCreaBozzaInArrivo;

	/**
	 * Builds the outgoing Segnatura tree from the protocol document documentoSPS and the sender
	 * and recipient arguments. Most elements are created and appended as empty shells and filled
	 * afterwards, so child order in the output follows when each element was added, not when its
	 * text was set. nomiUO must not be null, since its size is read.
	 */
	public static Segnatura creaSegnaturaXMLPerSpedizione(
		Document documentoSPS,
		String encodingSegnatura,
		String indirizzoTelematicoOrigine,
		String indirizzoTelematicoDestinazione, 
		String codAMM, 
		String codAOO, 
		String destinatario_destNome, 
		String destinatario_referente, 
		String destinatario_destIndirizzo, 
		boolean destinatario_cc, 
		String mittenteNome, 
		Vector nomiUO,
		String mittente_nomePersona,
		String mittente_cognomePersona,
		String mittente_emailPersona,
		String mittente_telPersona,
		String mittente_faxPersona,
		String mittente_indirizzoPostaleOrigine,
		String mittente_denominazioneAOO
		) throws Exception {
		
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): encodingSegnatura: "+encodingSegnatura);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): indirizzoTelematicoOrigine: "+indirizzoTelematicoOrigine);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): indirizzoTelematicoDestinazione: "+indirizzoTelematicoDestinazione);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): codAMM: "+codAMM);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): codAOO: "+codAOO);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): destinatario_destNome: "+destinatario_destNome);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): destinatario_referente: "+destinatario_referente);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): destinatario_destIndirizzo: "+destinatario_destIndirizzo);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): destinatario_cc: "+destinatario_cc);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittenteNome: "+mittenteNome);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): nomiUO: "+nomiUO);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_nomePersona: "+mittente_nomePersona);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_cognomePersona: "+mittente_cognomePersona);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_emailPersona: "+mittente_emailPersona);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_telPersona: "+mittente_telPersona);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_faxPersona: "+mittente_faxPersona);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_indirizzoPostaleOrigine: "+mittente_indirizzoPostaleOrigine);
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): mittente_denominazioneAOO: "+mittente_denominazioneAOO);
		
		//recupero oggetto
		Element e = documentoSPS.getRootElement().element("oggetto");
		// oggetto and classif must exist under the root, because their text is read without a null
		// check; note is optional.
		String oggetto = e.getText();
		//recupero num protocollo
		String complete_num_prot = documentoSPS.getRootElement().attributeValue("num_prot");
		// Keeps everything after the first 13 characters as the registration number, so a
		// 20-character num_prot yields its last 7 characters; a value shorter than 13 characters
		// throws.
		String num_prot = complete_num_prot.substring(13);
	
		//recupero la data protocollo
		String data_prot = XmlReplacer.normalizeDateForAIPA(documentoSPS.getRootElement().attributeValue("data_prot"));
		//recupero classifica
		e = documentoSPS.getRootElement().element("classif");
		String classif = e.getText();
		String classif_cod = "";
		// The trailing slash lets the Livello loop below also emit the last segment of the code.
		classif_cod += e.attributeValue("cod") + "/";
		//recupero note
		String note = "";
		e = documentoSPS.getRootElement().element("note");
		// note stays empty when the element is absent; the same text is later written both to
		// Intestazione/Note and to Descrizione/Documento/Note.
		if (e != null) note = e.getText();
		
		//1. creo l'elemento segnatura
		Element segnatura = DocumentHelper.createElement("Segnatura");
		// The encoding argument only sets the declared XML encoding of the new document.
		Document segnaturaSPS = DocumentHelper.createDocument(segnatura);
		segnaturaSPS.setXMLEncoding(encodingSegnatura);
		
		//2. creo l'elemento intestazione
		Element intestazione = DocumentHelper.createElement("Intestazione");
		segnatura.add(intestazione);
		//3. creo l'elemento identificatore
		Element identificatore = DocumentHelper.createElement("Identificatore");
		intestazione.add(identificatore);
		//4. recupero i dati del mittente
		//4.1 elemento origine
		Element origine = DocumentHelper.createElement("Origine");
		intestazione.add(origine);
		//4.1.1 elemento indirizzoTelematico	
		e = DocumentHelper.createElement("IndirizzoTelematico");
		e.setText(indirizzoTelematicoOrigine);
		origine.add(e);
		//4.2 elemento mittente
		Element mittente = DocumentHelper.createElement("Mittente");
		origine.add(mittente);
		//4.2.1 amministrazione
		Element amministrazione = DocumentHelper.createElement("Amministrazione");
		mittente.add(amministrazione);
		Element AOO =DocumentHelper.createElement("AOO");
		mittente.add(AOO);
		
		//5. recupero i dati della destinazione
		// 5.1 elemento Destinazione
		Element destinazione = DocumentHelper.createElement("Destinazione");
		intestazione.add(destinazione);
		// Every outgoing message carries confirmaRicezione set to si on Destinazione.
		destinazione.addAttribute("confermaRicezione","si");
		//5.2 elemento Oggetto
		e = DocumentHelper.createElement("Oggetto");
		e.setText(oggetto);
		intestazione.add(e);
		
		//6 recupero i dati della classifica
		Element classifica = DocumentHelper.createElement("Classifica");
		intestazione.add(classifica);
			
		//7 elemento Destinatario (IndirizzoTelematico)
		Element destinatario = DocumentHelper.createElement("Destinatario");
									
		//8 Parte La Descrizione del Messaggio
		Element descrizione = DocumentHelper.createElement("Descrizione");
		// Descrizione is appended after Intestazione, so the root holds Intestazione then
		// Descrizione; the Destinatario element created above stays detached until the cc choice
		// near the end.
		segnatura.add(e = descrizione);
		e = DocumentHelper.createElement("Documento");
		descrizione.add(e);
		Element documento_ = e;
		e = DocumentHelper.createElement("TitoloDocumento");
		Element titoloDocumento = e;
		documento_.add(titoloDocumento);
		e = DocumentHelper.createElement("Classifica");
		Element classifica_ = e;
		documento_.add(classifica_);
		
		//creazione intestazione
		
		//"Segnatura/Intestazione/Identificatore/"
		
		//1 elemento CodiceAmministrazione
		e = DocumentHelper.createElement("CodiceAmministrazione");
		e.setText(codAMM);
		identificatore.add(e);
		//2 elemento CodiceAOO
		e = DocumentHelper.createElement("CodiceAOO");
		e.setText(codAOO);
		identificatore.add(e);
		//3 elemento NumeroRegistrazione
		e = DocumentHelper.createElement("NumeroRegistrazione");
		e.setText(num_prot);
		identificatore.add(e);
		//4 elemento DataRegistrazione
		e = DocumentHelper.createElement("DataRegistrazione");
		e.setText(data_prot);
		identificatore.add(e);

		//"Segnatura/Intestazione/Destinazione/"
		//1 elemento IndirizzoTelematico (metto l'indirizzo palese)
		e = DocumentHelper.createElement("IndirizzoTelematico");
		e.setText(indirizzoTelematicoDestinazione);
		destinazione.add(e);

		//"Segnatura/Intestazione/Classifica/"
		//1 elemento Denominazione
		e = DocumentHelper.createElement("Denominazione");
		e.setText(classif);
		classifica.add(e);

		//"Segnatura/Descrizione/Documento/Classifica/"
		//1 elemento Denominazione
		e = DocumentHelper.createElement("Denominazione");
		e.setText(classif);
		classifica_.add(e);

		//"Segnatura/Intestazione/Classifica/" e "Segnatura/Descrizione/Documento/Classifica/"
		//Livello
		int i = 0;
		String st = "";
		// Splits the code on '/' and writes each segment as a Livello into both Classifica
		// elements; for cod '3/2' the string is '3/2/', the loop emits '3' then '2', and it ends
		// when no slash remains.
		while (classif_cod.indexOf("/") != -1) {
			i=classif_cod.indexOf("/");
			st = classif_cod.substring(0,i);
			e = DocumentHelper.createElement("Livello");
			e.setText(st);
			classifica.add(e);
			e = DocumentHelper.createElement("Livello");
			e.setText(st);
			classifica_.add(e);
			classif_cod=classif_cod.substring(i+1,classif_cod.length());
		}	
		
		//"Segnatura/Intestazione/Note"
		//1 elemento Note1
		e = DocumentHelper.createElement("Note");
		e.setText(note);
		intestazione.add(e);

		// 2. Denominazione
		e = DocumentHelper.createElement("Denominazione");
		e.setText(destinatario_destNome);
		destinatario.add(e);
			
		//3. Persona
		Element persona = DocumentHelper.createElement("Persona");
		destinatario.add(persona);
		//3.1 Denominazione
		e = DocumentHelper.createElement("Denominazione");
		// A null referente still leaves an empty Denominazione under Persona, so the path
		// impostaReferenteDestinatario writes to exists.
		if (destinatario_referente != null) {
			e.setText(destinatario_referente);
		}
		persona.add(e);
							
		//4. IndirizzoTelematico
		e = DocumentHelper.createElement("IndirizzoTelematico");
		e.setText(indirizzoTelematicoDestinazione);
		destinatario.add(e);									

		//5. IndirizzoPostale
		Element indirizzo_postale = DocumentHelper.createElement("IndirizzoPostale");
		destinatario.add(indirizzo_postale);
		
		//5.1 Denominazione
		e = DocumentHelper.createElement("Denominazione");
		e.setText(destinatario_destIndirizzo);
		indirizzo_postale.add(e);
			

		// With cc the Destinatario goes under a new PerConoscenza child of Intestazione, otherwise
		// inside Destinazione; the imposta* setters below must be called with the same flag to
		// reach it.
		if (destinatario_cc) // DA ESEGUIRE se cc è stato checkato (flag di controllo)
		{ // Segnatura/Intestazione/PerConoscenza/Destinatario
			e = DocumentHelper.createElement("PerConoscenza");
			intestazione.add(e);
			e.add(destinatario);
		} else { // altrimenti solo destinatario mittente dell'email
			destinazione.add(destinatario);
		}
										
		//recupero allegati XW
		List lAllegati = documentoSPS.selectNodes("//*[name()='xw:file'][count(./*[name()='xw:file'])=0][not(@der_from)]");
		// Without any such attachment the build fails, since a main document is required.
		if (lAllegati == null || lAllegati.size()==0) {
			log.error("Segnatura.creaSegnaturaXMLPerSpedizione(): no attachments found! Throwing exception...");
			throw new Exception("Impossibile effettuare l'invio telematico del documento.\nNessun documento informatico allegato al documento");
		}
		// 0. Attributi documento principale (il primo dei documenti informatici allegati)
		e = (Element)lAllegati.get(0);
		documento_.addAttribute("nome",e.attributeValue("name"));
		titoloDocumento.setText(e.attributeValue("title"));
		e = DocumentHelper.createElement("Note");
		e.setText(note);
		documento_.add(e);
		
		//recupero i dettagli relativi agli allegati
		//in note del documento (non del msg)
		// forma tipica:     "#|#ALLEGATI:descrAll1<$>descrAll2<$>descrAll3<$>...#|#"
		//elenco degli elementi <allegato>
		List listOfAllegato = documentoSPS.selectNodes("//allegato");
		// Joins the text of every allegato element, so descriptions A and B give
		// '#|#ALLEGATI:A<$>B#|#'; with no allegato elements the string stays empty. setAllegati
		// parses this same format on the receiving side.
		String note_allegato = "";
		if (listOfAllegato.size() > 0) {
			note_allegato = "#|#ALLEGATI:";
			for (int allegatoIndex = 0; allegatoIndex < listOfAllegato.size(); allegatoIndex++)
				note_allegato += ((Element)listOfAllegato.get(allegatoIndex)).getText() + (allegatoIndex < listOfAllegato.size()-1 ? "<$>" : "");
			note_allegato += "#|#";
		}
		
		
		// 1. Allegati....solo i fieli e immagini (se ci sono più di uno)
		if (lAllegati.size() > 1) {
			Element allegati = DocumentHelper.createElement("Allegati");
			descrizione.add(allegati);
			//inserisco tutti gli altri allegati
			for (int i1=1;i1 < lAllegati.size(); i1++) {
				e = (Element)lAllegati.get(i1);
				if (e.attributeValue("name") != null) {
					Element t_documento = DocumentHelper.createElement("Documento");
					allegati.add(t_documento);
					t_documento.addAttribute("nome",e.attributeValue("name"));
					Element el1 = DocumentHelper.createElement("TitoloDocumento");
					el1.setText(e.attributeValue("title", ""));
					t_documento.add(el1);
				}
			}
		}
		
		// This Note is the one setAllegati reads back through //Descrizione/Note; it is added even
		// when empty.
		e = DocumentHelper.createElement("Note");
		e.setText(note_allegato);
		descrizione.add(e);
						
		//6. modifica intestazione (mittente effettivo)
		//6.1 Denominazione  (nome amministrazione)
		e = DocumentHelper.createElement("Denominazione");
		e.setText(mittenteNome);
		amministrazione.add(e);
		
		//creo il livello delle unità organizzative
		Element uo = amministrazione;//e, prima connesso tutto ad amministrazione
		for (int i1 = 0; i1 < nomiUO.size(); i1++) {
			Element elUO = DocumentHelper.createElement("UnitaOrganizzativa");
			e = DocumentHelper.createElement("Denominazione");
			e.setText((String)nomiUO.get(i1));
			uo.add(elUO);
			elUO.add(e);
			uo = elUO;
		}

		//inserisco l'elemento Persona
		Element persona_ = DocumentHelper.createElement("Persona");
		uo.add(persona_);
		
		//elemento Nome
		e = DocumentHelper.createElement("Nome");
		e.setText(mittente_nomePersona);
		persona_.add(e);
		//elemento Cognome
		e = DocumentHelper.createElement("Cognome");
		e.setText(mittente_cognomePersona);
		persona_.add(e);
		
		//inserisco l'elemento IndirizzoPostale
		Element indirizzoPostale = DocumentHelper.createElement("IndirizzoPostale");
		// IndirizzoPostale is appended here, before the telematic address, phone and fax, and only
		// gets its Denominazione later; the append position fixes its order among the siblings.
		uo.add(indirizzoPostale);
		
		//elemento IndirizzoTelematico
		e = DocumentHelper.createElement("IndirizzoTelematico");
		e.setText(mittente_emailPersona);
		uo.add(e);
		//elemento Telefono
		e = DocumentHelper.createElement("Telefono");
		e.setText(mittente_telPersona);
		uo.add(e);
		//elemento Fax
		e = DocumentHelper.createElement("Fax");
		e.setText(mittente_faxPersona);
		uo.add(e);
		//inserisco poi l'indirizzo postale dell'amministrazione 	
			
		e = DocumentHelper.createElement("Denominazione");
		e.setText(mittente_indirizzoPostaleOrigine);
		indirizzoPostale.add(e);
		
		//Denominazione AOO
		e = DocumentHelper.createElement("Denominazione");
		e.setText(mittente_denominazioneAOO);
		AOO.add(e);

		//Creazione istanza segnatura
		Segnatura result = new Segnatura(segnaturaSPS);
		
		log.debug("Segnatura.creaSegnaturaXMLPerSpedizione(): returning:\r\n\n"+result.asXML()+"\n");
		
		return result;
	}

	/**
	 * Rewrites the recipient name; destinatario_cc picks the PerConoscenza or Destinazione branch
	 * and must match the flag used when the message was built. Any exception from setNodeContent
	 * is discarded without logging.
	 */
	public void impostaNomeDestinatario(String destinatario_destNome, boolean destinatario_cc) {
		String xPath;
		if (destinatario_cc) // DA ESEGUIRE se cc è stato checkato (flag di controllo)
		{ // Segnatura/Intestazione/PerConoscenza/Destinatario
			xPath="/Segnatura/Intestazione/PerConoscenza/Destinatario/Denominazione"; 
		} else { // altrimenti solo destinatario mittente dell'email
			xPath="/Segnatura/Intestazione/Destinazione/Destinatario/Denominazione";
		}
		try { setNodeContent(xPath,destinatario_destNome); } catch (Exception ignore) {}
	}

	/**
	 * Same branch choice as impostaNomeDestinatario, targeting the referent's Denominazione under
	 * Persona.
	 */
	public void impostaReferenteDestinatario(String destinatario_referente, boolean destinatario_cc) {
		String xPath;
		if (destinatario_cc) // DA ESEGUIRE se cc è stato checkato (flag di controllo)
		{ 
			xPath="/Segnatura/Intestazione/PerConoscenza/Destinatario/Persona/Denominazione"; 
		} else { // altrimenti solo destinatario mittente dell'email
			xPath="/Segnatura/Intestazione/Destinazione/Destinatario/Persona/Denominazione";
		}
		try { setNodeContent(xPath,destinatario_referente); } catch (Exception ignore) {}
	}

	/**
	 * Same branch choice as impostaNomeDestinatario, targeting the Denominazione under the
	 * recipient's IndirizzoPostale.
	 */
	public void impostaIndirizzoDestinatario(String destinatario_destIndirizzo, boolean destinatario_cc) {
		String xPath;
		if (destinatario_cc) // DA ESEGUIRE se cc è stato checkato (flag di controllo)
		{ 
			xPath="/Segnatura/Intestazione/PerConoscenza/Destinatario/IndirizzoPostale/Denominazione"; 
		} else { // altrimenti solo destinatario mittente dell'email
			xPath="/Segnatura/Intestazione/Destinazione/Destinatario/IndirizzoPostale/Denominazione";
		}
		try { setNodeContent(xPath,destinatario_destIndirizzo); } catch (Exception ignore) {}
	}

	/**
	 * Writes the address into Destinazione/IndirizzoTelematico and
	 * Destinazione/Destinatario/IndirizzoTelematico only; a Destinatario placed under
	 * PerConoscenza lies outside these paths. If the first write throws, the second is skipped.
	 */
	public void impostaIndirizzoTelematicoDestinazione(String emailTo) {
		try { 
			setNodeContent("/Segnatura/Intestazione/Destinazione/IndirizzoTelematico", emailTo); 
			setNodeContent("/Segnatura/Intestazione/Destinazione/Destinatario/IndirizzoTelematico", emailTo); 
		} catch (Exception ignore) {}
	}

	/**
	 * Rewrites the sender address under Origine; exceptions are discarded.
	 */
	public void impostaIndirizzoTelematicoOrigine(String emailFrom) {
		try { setNodeContent("/Segnatura/Intestazione/Origine/IndirizzoTelematico", emailFrom); } catch (Exception ignore) {}
	}

	
	/****************************************************************************************/	
	/**************************** PARTE NON DI INVIO ****************************************/	
	/****************************************************************************************/	

	protected Segnatura(Document messaggio) {
		// The message tree is handed to the base class as is; creaSegnaturaXMLPerSpedizione uses
		// this constructor for its result.
		super(messaggio);
		log.debug("Segnatura(Document): instance created");
	}

	@Override
	public String getErroreCreaBozzaInArrivo() {
		return erroreCreaBozzaInArrivo;
	}
	
	/**
	 * Builds an incoming draft with root name docRoot from the received Segnatura. Header data is
	 * read through getNodeText with defaults, references, history and classification come from the
	 * message and params, then Segnatura.xml and each declared document are stored through the
	 * broker, and a SHA1 print and a chkin per file are added. Returns null, with
	 * erroreCreaBozzaInArrivo set, when an attachment cannot be retrieved; Segnatura.xml and
	 * earlier files have already been stored by then.
	 */
	@Override
	public XMLDocumento creaBozzaInArrivo(Connessione connessione, String docRoot, GestoreAllegatiPerSegnatura allegati, Hashtable<String,String> params) throws NullPointerException, Exception {
	    log.info("Segnatura.creaBozzaInArrivo(): connessione: "+connessione);
	    log.info("Segnatura.creaBozzaInArrivo(): docRoot: "+docRoot);
	    log.info("Segnatura.creaBozzaInArrivo(): allegati: "+allegati);
	    log.info("Segnatura.creaBozzaInArrivo(): params: "+params);
	    
	    // Rejects null connessione, allegati or params and an empty docRoot or params before
	    // anything is stored.
	    if (connessione==null || docRoot == null || docRoot.length()==0
	    	|| allegati==null || params==null || params.size()==0) {
	    	log.error("Segnatura.creaBozzaInArrivo(): parameters 'connessione', 'docRoot', 'allegati', 'params' must not be null (or empty if string/Hashtable)!");
	    	throw new NullPointerException("Parameters 'connessione', 'docRoot', 'allegati', 'params' must not be null (or empty if string/Hashtable)!");
	    }
	    
	    log.info("Segnatura.creaBozzaInArrivo(): creating draft...");
	    	    
		XMLDocumento bozza = new XMLDocumento("<"+docRoot+"/>");
		
		Element pne = bozza.getRootElement();
		
		pne.addAttribute("nrecord", ".");	
		pne.addAttribute("anno", "");	
		pne.addAttribute("data_prot", "");
		pne.addAttribute("num_prot", "");
		pne.addAttribute("tipo", "arrivo");
		pne.addAttribute("annullato","no");
		pne.addAttribute("bozza","si");
		
		Element el = DocumentHelper.createElement("oggetto");
		pne.add(el);
		el.addAttribute("xml:space","preserve");
		el.setText(getNodeText("//Intestazione/Oggetto",""));

		el = DocumentHelper.createElement("rif_esterni");
		pne.add(el);
		
		Element el1 = DocumentHelper.createElement("rif");
		el.add(el1);
			Element rif = el1;
		
			rif.addAttribute("CodiceAmministrazione",getNodeText("//Intestazione/Identificatore/CodiceAmministrazione",""));
			rif.addAttribute("CodiceAOO",getNodeText("//Intestazione/Identificatore/CodiceAOO",""));
			String n_prot = GenericUtils.fillNumericStringWithZeros(getNodeText("//Intestazione/Identificatore/NumeroRegistrazione",""),7);
			// n_prot is the first four characters of DataRegistrazione, a dash, the administration
			// and AOO codes run together, a dash, and the registration number passed through
			// fillNumericStringWithZeros with width 7. Without a DataRegistrazione the default
			// '????' becomes the first part.
			el1.addAttribute("n_prot",getNodeText("//Intestazione/Identificatore/DataRegistrazione","????").substring(0,4)+"-"+getNodeText("//Intestazione/Identificatore/CodiceAmministrazione","")+getNodeText("//Intestazione/Identificatore/CodiceAOO","")+"-"+n_prot);
			String dataISO8601 = getNodeText("//Intestazione/Identificatore/DataRegistrazione","????????????");
			// Turns a 'YYYY-MM-DD' value into 'YYYYMMDD' by taking characters 0-3, 5-6 and 8-9;
			// the 12-character default keeps every substring in range and gives '????????', while
			// a shorter non-empty date throws.
			el1.addAttribute("data_prot",dataISO8601.substring(0,4)+dataISO8601.substring(5,7)+dataISO8601.substring(8,10));
			
			el = DocumentHelper.createElement("nome");
			el.addAttribute("xml:space","preserve");
			el1.add(el);
			String path = "//Intestazione/Origine/Mittente/Amministrazione/Denominazione";
			// Walks down one UnitaOrganizzativa level per pass and joins the names with ' - ', so
			// the tree built with nomiUO ['A','B'] under administration 'Ente' gives 'Ente - A -
			// B'; it stops at the first empty name or after 10 levels.
			for (int salvagente = 0; salvagente < 10; salvagente++) {
				String value = getNodeText(path, "");
				if (value.length()==0) break;
				if (el.getText().length()!=0) el.addText(" - ");
				el.addText(value);
				path = path + "/UnitaOrganizzativa/Denominazione";
			}

			el = DocumentHelper.createElement("indirizzo");
			el.addAttribute("xml:space","preserve");
			el1.add(el);
			// The dug prefix comes from the first-level UnitaOrganizzativa's postal address, while
			// the rest is joined from all children of Amministrazione/IndirizzoPostale.
			String dug = getNodeText("//Intestazione/Origine/Mittente/Amministrazione/UnitaOrganizzativa/IndirizzoPostale/Toponimo/@dug","");
			if (dug.length() > 0) el.setText(dug+" ");
			el.addText(concatNodesText("//Intestazione/Origine/Mittente/Amministrazione/IndirizzoPostale/*"," - ").trim());
			
			String email = getNodeText("//Intestazione/Origine/IndirizzoTelematico", "");
			// The origin's IndirizzoTelematico becomes email_certificata/@addr on rif, while the
			// IndirizzoTelematico found under Mittente fills the email attribute of indirizzo; tel
			// and fax are set on indirizzo too.
			String emailPersona = getNodeText("//Intestazione/Origine/Mittente//IndirizzoTelematico", "");
			el.addAttribute("email",emailPersona);
			Element el2 = DocumentHelper.createElement("email_certificata");
			rif.add(el2);
				el2.addAttribute("addr",email);
			el.addAttribute("tel",getNodeText("//Intestazione/Origine/Mittente//Telefono", ""));
			el.addAttribute("fax",getNodeText("//Intestazione/Origine/Mittente//Fax", ""));
			
			el = DocumentHelper.createElement("referente");
			el1.add(el);
			// Joins the title, surname and name of the sender's Persona with spaces through
			// concatXpaths.
			el.addAttribute("nominativo",concatXpaths(new String[]{"//Intestazione/Origine/Mittente/Amministrazione//Persona/Titolo","//Intestazione/Origine/Mittente/Amministrazione//Persona/Cognome","//Intestazione/Origine/Mittente/Amministrazione//Persona/Nome"}," "));

		el = DocumentHelper.createElement("rif_interni");
		pne.add(el);
		el1 = DocumentHelper.createElement("rif");
		el.add(el1);
			el1.addAttribute("diritto","RPA");
			el1.addAttribute("nome_uff",params.get("*NOME_STRUTTURA*"));
			el1.addAttribute("nome_persona",params.get("*NOME_PERSONA*"));
			el1.addAttribute("cod_uff",params.get("*COD_UFF*"));
			el1.addAttribute("cod_persona",params.get("*COD_PERSONA*"));
				
		el = DocumentHelper.createElement("storia");
		pne.add(el);
		// This single timestamp is reused for creazione, responsabilita, the interoperabilita
		// record and every chkin, so they all carry the same date and time.
		Date currDate = new Date();
		String g_dataCorrente = new SimpleDateFormat("yyyyMMdd").format(currDate);
		String g_oraCorrente = new SimpleDateFormat("HH:mm:ss").format(currDate);
		el1 = DocumentHelper.createElement("creazione");
			el1.addAttribute("oper",params.get("*OPER*"));
			el1.addAttribute("uff_oper",params.get("*UFF_OPER*"));
			el1.addAttribute("data",g_dataCorrente);
			el1.addAttribute("ora",g_oraCorrente);
		el.add(el1);
		el1 = DocumentHelper.createElement("responsabilita");
			el1.addAttribute("nome_persona",params.get("*NOME_PERSONA*"));
			el1.addAttribute("nome_uff",params.get("*NOME_STRUTTURA*"));
			el1.addAttribute("cod_persona",params.get("*COD_PERSONA*"));
			el1.addAttribute("cod_uff",params.get("*COD_UFF*"));
			el1.addAttribute("data",g_dataCorrente);
			el1.addAttribute("ora",g_oraCorrente);
			el1.addAttribute("cod_operatore","");
			el1.addAttribute("operatore",params.get("*OPERATORE*"));
		el.add(el1);
		
		pne.addAttribute("cod_amm_aoo",params.get("*COD_AMM_AOO*"));

		el = DocumentHelper.createElement("classif");
		pne.add(el);
		String classif = getNodeText("//Intestazione/Classifica/Denominazione","");
		el.addAttribute("xml:space","preserve");
		el.setText(classif);
		// cod is the text before the first space, so '01 Organi' gives '01'; with no space, or a
		// space at index 0, no cod is set.
		if (classif.indexOf(" ") > 0) el.addAttribute("cod",classif.substring(0,classif.indexOf(" ")));
		
		el1 = DocumentHelper.createElement("interoperabilita");
		rif.add(el1);
		// Stores this message's own bytes as an attachment named Segnatura.xml and keeps the value
		// addAttach returns as the name attribute.
		el1.addAttribute("name",connessione.getBroker().addAttach(connessione.getConnection(),connessione.getDb(),this.getBytes(),"Segnatura.xml"));
		el1.addAttribute("title","Segnatura.xml");
		el1.addAttribute("info","Ricezione Telematica (Segnatura.xml)");
		el1.addAttribute("data",g_dataCorrente);
		el1.addAttribute("ora",g_oraCorrente);
		
		// Turns the attachment descriptions carried in Descrizione/Note into allegato elements
		// before the file containers are added.
		setAllegati(pne);

		Element insertFile = null;
		Element immagini = null;
		Element files = null;
		
		Element elFile = null;
		
		// k == -1 handles the main Descrizione/Documento and k >= 0 the (k+1)-th Documento under
		// Allegati, since XPath positions start at 1; k >= -1 stays true, so the loop ends only on
		// the first empty @nome or on a missing attachment. Image files go into an immagini
		// container and others into files, each created on first use.
		for (int k = -1; k >= -1; k++) {
			String fileDocumento;
			if (k == -1) {
				fileDocumento = getNodeText("//Descrizione/Documento/@nome","");
			} else {
				fileDocumento = getNodeText("//Descrizione/Allegati/child::Documento[" + (k + 1) + "]/@nome","");
			}
			//length==0 solo se non ci sono allegati (k == -1) o se non ci sono più allegati (k > -1)...
			if (fileDocumento.length() == 0) break;
			
			if (GenericUtils.isImage(fileDocumento)) {
				if (immagini == null) {
					pne.add(immagini = DocumentHelper.createElement("immagini"));
				}
				insertFile = immagini;
			} else {
				if (files == null) {
					pne.add(files = DocumentHelper.createElement("files"));
				}
				insertFile = files;
			}
			String docTitle;
			if (k == -1) 
				docTitle = getNodeText("//Descrizione/Documento/TitoloDocumento","");
			else 
				docTitle = getNodeText("//Descrizione/Allegati/child::Documento[" + (k + 1) + "]/TitoloDocumento","");
			// An empty title falls back to the file name; both values are passed to
			// recuperaAllegato.
			if (docTitle.length() == 0) docTitle = fileDocumento;
			elFile = DocumentHelper.createElement("xw:file");
			insertFile.add(elFile);
			elFile.addAttribute("title",docTitle);
			
    		//recupero l'allegato
			byte[] attachContent = allegati.recuperaAllegato(fileDocumento, docTitle);
			// A null content abandons the whole draft and returns null after recording the reason.
			if (attachContent == null) {
				log.error("Segnatura.creaBozzaInArrivo(): attachment '"+fileDocumento+"' [title: '"+docTitle+"'] not found! Returning null...");
				erroreCreaBozzaInArrivo = "attachment '"+fileDocumento+"' [title: '"+docTitle+"'] not found!";
				return null;
			}
    		elFile.addAttribute("name",connessione.getBroker().addAttach(connessione.getConnection(),connessione.getDb(),attachContent,fileDocumento));
		}

		// Lets the attachment manager append files not listed in the Segnatura before the print is
		// computed over the draft.
		allegati.aggiungiAllegatiNonDichiarati(bozza,connessione);
		
		//calcolo impronta bozza
		log.info("Segnatura.creaBozzaInArrivo(): updating print of document...");
		// Files computes a SHA1 print over the draft's attachments via the broker; on a null or
		// empty result the draft is returned without a print and only a warning is logged.
		Files genFiles = new Files(bozza);
		String impronta = genFiles.computePrint(
			"SHA1",
			connessione.getBroker(),
			connessione.getDb(),
			connessione.getConnection()
		);
		if (impronta != null && impronta.length() > 0) {
			genFiles.setPrint(impronta);
		} else {
			log.warn("Segnatura.creaBozzaInArrivo(): error computing attachments' hash");
		}

		log.info("Segnatura.creaBozzaInArrivo(): setting chkin for attachments...");
		// Every xw:file, declared or added, gets a chkin with the operator and the shared
		// timestamp; those under 'files' rather than 'immagini' are also marked convert='yes'.
		List attachList = bozza.selectNodes("//*[name()='xw:file']");
		for (int i = 0; i < attachList.size(); i++) {
			Element attachEl = (Element)attachList.get(i);
			Element chkinEl = DocumentHelper.createElement("chkin");
			chkinEl.addAttribute("operatore",params.get("*OPERATORE*"));
			chkinEl.addAttribute("cod_operatore","");
			chkinEl.addAttribute("data",g_dataCorrente);
			chkinEl.addAttribute("ora",g_oraCorrente);
			attachEl.add(chkinEl);
			if (attachEl.getParent().getName().equals("files")) {
				attachEl.addAttribute("convert", "yes");
			}
		}
		
		log.info("Segnatura.creaBozzaInArrivo(): draft created");
		return bozza;
	}
	
	/**
	 * Parses '#|#ALLEGATI:A<$>B#|#' in //Descrizione/Note into one allegato per description; 12 is
	 * the length of '#|#ALLEGATI:'. Empty text between the markers still yields one empty
	 * allegato, since split returns a single empty string. With no Note, no start marker or no
	 * closing marker, a single '0 - nessun allegato' is added.
	 */
	private void setAllegati(Element pneBozza) {
		Element notePerAllegati = (Element)messaggioXML.selectSingleNode("//Descrizione/Note");
		boolean nessunAllegato = true;
		if (notePerAllegati != null) {
			String testoNote = notePerAllegati.getText();
			int tagAllStart;
			if ((tagAllStart = testoNote.indexOf("#|#ALLEGATI:")) != -1) {
				int tagAllEnd = testoNote.indexOf("#|#",tagAllStart + 12);
				if (tagAllEnd != -1) {
					String[] singleAttaches = testoNote.substring(tagAllStart + 12, tagAllEnd).split("<\\$>");
					for (int atc = 0; atc < singleAttaches.length; atc++) {
					    Element el = DocumentHelper.createElement("allegato");
					    el.addAttribute("xml:space","preserve");
						el.setText(singleAttaches[atc]);
						pneBozza.add(el);
						nessunAllegato = false;
				    }
				}
			}
		}
		if (nessunAllegato) {
		    Element el = DocumentHelper.createElement("allegato");
		    el.addAttribute("xml:space","preserve");
		    el.setText("0 - nessun allegato");
		    pneBozza.add(el);
		}
	}
	
	/**
	 * Looks for saved drafts with the same sender name, protocol number, protocol date and
	 * cod_amm_aoo as bozza, then compares attachment prints. Returns null when none matches,
	 * otherwise 'BOZZA_PRESENTE' or the CC description from inserisciDestinatarioComeCC. Each
	 * candidate is loaded and locked and then either saved, when its print was generated or a CC
	 * was added, or unlocked; checking stops at the first match.
	 */
	public static String bozzaPresente(XMLDocumento bozza, Connessione connessione) throws Exception {
		String result = null;
		
		log.debug("Segnatura.bozzaPresente(): bozza xml:\r\n\n"+bozza.asXML()+"\n");
		
		String dataMitt = bozza.getAttributeValue("/doc/rif_esterni/rif/@data_prot");
		// The number goes through the same fillNumericStringWithZeros width 7 that
		// creaBozzaInArrivo applies.
		String protMitt = GenericUtils.fillNumericStringWithZeros(bozza.getAttributeValue("/doc/rif_esterni/rif/@n_prot"),7); 
		
		String nomeMitt = bozza.getElementText("/doc/rif_esterni/rif/nome");
		String codammaoo = bozza.getAttributeValue("/doc/@cod_amm_aoo");
		String improntaDTS = bozza.getAttributeValue("/doc/impronta/@valore");
		
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes a\"b and a\b becomes a\\b.
		nomeMitt = XmlReplacer.replaceString(XmlReplacer.replaceString(nomeMitt, "\\", "\\\\"), "\"", "\\\"");
		if (protMitt != null) protMitt = XmlReplacer.replaceString(XmlReplacer.replaceString(protMitt, "\\", "\\\\"), "\"", "\\\"");
		if (dataMitt != null) dataMitt = XmlReplacer.replaceString(XmlReplacer.replaceString(dataMitt, "\\", "\\\\"), "\"", "\\\"");
		if (codammaoo != null) codammaoo = XmlReplacer.replaceString(XmlReplacer.replaceString(codammaoo, "\\", "\\\\"), "\"", "\\\"");
		String query =
			"([/doc/rif_esterni/rif/nome]=\""+nomeMitt+"\") AND ([/doc/rif_esterni/rif/@n_prot]=\""+protMitt+"\") AND ([/doc/rif_esterni/rif/@data_prot]=\""+dataMitt+"\") AND ([/doc/@cod_amm_aoo]=\""+codammaoo+"\")";
	    log.info("Segnatura.bozzaPresente(): checking for duplicated drafts");
	    log.info("Segnatura.bozzaPresente(): using connection: "+connessione);
	    log.info("Segnatura.bozzaPresente(): querying: "+query);
		Selezione sel = new Selezione(connessione);
		// Search returns the number of matching documents; each is then loaded by its index within
		// the selection id.
		int docs = sel.Search(query,null,"",0,0);
		log.info("Segnatura.bozzaPresente(): found "+docs+" possible duplicated drafts");
		
		if (docs > 0) {
			log.info("Segnatura.bozzaPresente(): checking docs' attachments' print...");
			boolean duplicateFound = false;
			for (int d = 0; d < docs && !duplicateFound; d++) {
				log.info("Segnatura.bozzaPresente(): loading document "+(d+1)+"/"+docs+"...");
				XmlDoc xDoc = new XmlDoc(sel.getSelId(), d, -1, connessione);
				// The catch below unlocks the candidate on any exception and rethrows it.
				xDoc.loadAndLock();
				boolean saveLoadedDoc = false;
				try {
				XMLDocumento xmlDoc = xDoc.getDocument();
				
				String improntaFoundDoc = xmlDoc.getAttributeValue("/doc/impronta/@valore");
				// A candidate without a stored print gets one computed and written, which forces a
				// save even when it turns out not to be a duplicate.
				if (improntaFoundDoc == null || improntaFoundDoc.length() == 0) {
					log.warn("Segnatura.bozzaPresente(): attachments' print not found --> generating it...");
					Files files = new Files(xmlDoc);
					String impronta = files.computePrint(
						"SHA1",
						connessione.getBroker(),
						connessione.getDb(),
						connessione.getConnection()
					);
					if (impronta != null && impronta.length() > 0) {
						files.setPrint(impronta);
						improntaFoundDoc = impronta;
					} else {
						log.warn("Segnatura.bozzaPresente(): error computing attachments' hash");
					}
					saveLoadedDoc = true;
				}
				//nuove versioni o conversioni degli allegati (attacchi con figli o con der_from)
				if (xmlDoc.selectNodes("//*[name()='xw:file']" +
														"[count(./*[name()='xw:file'])>0" +
														" or @der_from]").size() > 0) {
					log.info("Segnatura.bozzaPresente(): found new attachments' versions/FCA-FCS conversions --> generating print of original attachments...");
					//impronta calcolata sui soli allegati originali
					List filesList = xmlDoc.selectNodes("//files/*[name()='xw:file'][not(@der_from)]");
					List imgsList = xmlDoc.selectNodes("//immagini/*[name()='xw:file'][not(@der_from)]");
					if (imgsList.size() > 0) filesList.addAll(imgsList);
					if (filesList.size() > 0) {
				   		//calcolo l'impronta
				        MessageDigest md = MessageDigest.getInstance("SHA1");
				        for (int j = 0; j < filesList.size(); j++) {
				           Element file = (Element)filesList.get(j);
				           String attachmentId = file.attributeValue("name");
				           md.update(GenericUtils.getAttach(attachmentId, connessione));
				        }
				        improntaFoundDoc = new String(new Base64().encode(md.digest()), "iso-8859-1");
					}
				} else {
					log.info("Segnatura.bozzaPresente(): document has only original attachments --> using print found in the document");
				}
				
				log.debug("Segnatura.bozzaPresente(): loaded document's print: "+improntaFoundDoc);
				log.debug("Segnatura.bozzaPresente(): print of document to be saved: "+improntaDTS);
				
				// The incoming draft's print must equal the candidate's print exactly.
				if (improntaFoundDoc.equals(improntaDTS)) {
					log.info("Segnatura.bozzaPresente(): draft already present");
					// A CC insertion modifies the candidate, so it is marked for saving; with no
					// description the fixed BOZZA_PRESENTE result is used.
					Object[] res = inserisciDestinatarioComeCC(bozza, xmlDoc);
					if (((Boolean)res[1]).booleanValue()) saveLoadedDoc = true;
					if (res[0] == null)
						result = "BOZZA_PRESENTE";
					else
						result = (String)res[0];
					duplicateFound = true;
				}
				} catch (Exception ex) {
					xDoc.unlock();
					throw ex;
				}
				if (saveLoadedDoc)
					xDoc.save();
				else
					xDoc.unlock();
			}
		}

		log.info("Segnatura.bozzaPresente(): returning: "+result);
		return result;
	}

	/**
	 * Acts only for sender addresses starting with 'wsi-destint_pos-' or 'wsi-rif_pos-': if the
	 * incoming draft's RPA person is neither RPA nor CC in the saved draft, that RPA element is
	 * relabelled CC, detached from bozzaDaSalvare and appended to the saved draft's rif_interni.
	 * Returns {description, modified}: description is set when the person is added or is already
	 * CC, modified only when added; other senders or an RPA without code return {null, false}.
	 */
	private static Object/*[String, Boolean]*/[] inserisciDestinatarioComeCC(XMLDocumento bozzaDaSalvare, XMLDocumento bozzaPresente) {
		String description = null;
		Boolean modified = new Boolean(false);
		Node nodoIndMittente = bozzaDaSalvare.selectSingleNode("//rif_esterni/rif/email_certificata/@addr");
		String indMittente = (nodoIndMittente != null) ? nodoIndMittente.getText().trim() : "";
		if (indMittente.startsWith("wsi-destint_pos-") || indMittente.startsWith("wsi-rif_pos-")) {
			//cooperazione applicativa
			//cerco RPA bozza da salvare
			Element rpa = (Element)bozzaDaSalvare.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
			if (rpa != null) {
				String rpaCod = rpa.attributeValue("cod_persona", "");
				if (rpaCod.length() > 0) {
					//cerco RPA bozza salvata
					if (bozzaPresente.selectSingleNode("//rif_interni/rif[@diritto='RPA'][@cod_persona='" + rpaCod + "']") == null) {
						//cerco CC bozza salvata...
						if (bozzaPresente.selectSingleNode("//rif_interni/rif[@diritto='CC'][@cod_persona='" + rpaCod + "']") == null) {
							//non sono CC --> lo inserisco come CC...
							log.info("Segnatura.inserisciDestinatarioComeCC(): inserting rpa of draft to be saved as CC in saved draft");
							// Detaching moves the element, so the incoming draft loses its RPA
							// reference.
							rpa.addAttribute("diritto", "CC");
							Element rifIntContainer = (Element)bozzaPresente.selectSingleNode("//rif_interni");
							rifIntContainer.add((Node)rpa.detach());
							modified = new Boolean(true);
						} else {
							log.info("Segnatura.inserisciDestinatarioComeCC(): rpa of draft to be saved is already a CC in saved draft");
						}
						// The description uses nome_persona from the incoming RPA plus the saved
						// draft's nrecord and its RPA name.
						description = rpa.attributeValue("nome_persona","") + " inserito come CC nella bozza con id " + bozzaPresente.getRootElement().attributeValue("nrecord","") + " assegnata a " + bozzaPresente.getAttributeValue("//rif_interni/rif[@diritto='RPA']/@nome_persona");
					} else {
						log.info("Segnatura.inserisciDestinatarioComeCC(): rpa of draft to be saved is RPA in saved draft --> nothing to do...");
					}
				} else {
					log.error("Segnatura.inserisciDestinatarioComeCC(): draft to be saved has a RPA without code! Exiting...");
				}
			} else {
				log.error("Segnatura.inserisciDestinatarioComeCC(): draft to be saved without RPA! Exiting...");
			}
		} else {
			log.info("Segnatura.inserisciDestinatarioComeCC(): using PEC/email --> nothing to do...");
		}
		return new Object[]{description, modified};
	}

	@Override
	public String aggiornaDocumentoOriginale(Document doc, Connessione connessione, String origine, String interopInfo, String attachTitle, byte[] attachContent) throws Exception {
		log.info("Segnatura.aggiornaDocumentoOriginale(): original document must be updated by sender! Don't use this method!");
		return "Don't use this method!";
    }
}
