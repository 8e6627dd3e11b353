package it.quarozo.apps.generic.misc;

import it.quarozo.application.Response;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Classe di servizio per il controllo ed esecuzione della pubblicazione XDB2XDB
 */

public class Publisher {

	// campi Origine
	protected String  pdborigin;                      // db di origine
    protected String  pdbTableorigin;                 // DbTable di origine
    /**
     * Must not be -1; the constructor rejects that value.
     */
    protected int     pphysDocorigin;                 // physDoc di origine del record da "propagare"
    
    // campi dell'host di destinazine
    protected String publichost_name;                 // host name del server di destinazione
    protected String publichost_port;                 // host port del server di destinazione
    protected String publichost_db;                   // file system xdb di destinazione
    protected String publichost_user;                 // utente di collegamento al dbs di destinazione
    protected String publichost_pwd;                  // password di collegamento al dbs di destinazione
    protected String publichost_url;                  // url di destinazione
    
    // regole per la pubblicazione
    protected String  ruledestination;                // query di destinazione
    protected String  elementorigin;                  // regola di univocità Xlevel Origine
    protected String  elementdestination;             // regola di univocità Xlevel Destinazione
    protected String  uniquekeyorigin;                // valore della univocità di origine
    protected String  domandapolacca;                 // query polacca per criteri pubblicazione
    protected boolean publishoverridemode;            // sovrascrivi modalità pubblicazione
    
    // campi della watermarck
    protected boolean watermarking;
    protected String  wt_host_name;                 // host name del server di watermarking
    protected String  wt_host_port;		            // host port del server di watermarking
    protected String  wt_host_db;                   // file system di collegamento al dbs di watermarking
    protected String  wt_host_user;                 // utente di collegamento al dbs di watermarking
    protected String  wt_host_pwd;                  // password di collegamento al dbs di watermarking
    protected String  wt_host_rif_watermark;
    protected String  wt_host_search_alias;
    protected String  wt_host_query_alias;
    protected String  wt_host_wt_rule;
    protected String  metadati;
    protected String  tag_metadati;
    
    // Private members
    private Request  myrq;
    private Response myrs;
    
    /**
     * State codes; getState maps each one to the string stored in the stato attribute.
     */
    private static final int stato_pubblicato     = 0;
    private static final int stato_dapubblicare   = 1;
    private static final int stato_dadepubblicare = 2;
    private static final int stato_depubblicato   = 3; 
    private static Log log = LogFactory.getLogger(Publisher.class);
    
    /**
     * Controlla le regole per la pubblicazione
     */
    
    protected void checkRules() throws Exception {
       
       // Both origin and destination uniqueness rules must be non-empty; they build the
       // destination query.
       if (!elementorigin.equals("") && !ruledestination.equals("")) { 
    	   
    	   // nothing to do
    	   
       } else {
    	   
    	   throw new Exception("Indicatori di univocità origine e/o destinazione non presenti nel file di properties o non corretti !!!");
    	   
       }
       
       // These values are read only from host index 0 and are all needed to connect and to fill
       // the url attribute.
       if (publichost_name.equals("") || publichost_port.equals("") || publichost_db.equals("") 
    		   || publichost_user.equals("") || publichost_url.equals("")) {
    	   
    	   throw new Exception("Parametri di collegamento verso il/i db di front office non presenti nel file di properties");
    	   
       }
    } // checkRules
    
    
    /**
     * Pubblica un documento xml (record dal db di back office al db di front office)
     */
    
    public void publish() throws Exception {
       // Copies the origin record to the destination. It inserts when no destination record has
       // the same key, overwrites when exactly one has and publishoverridemode allows it, and
       // fails when several have. It then records pubblicato in the origin record and saves it.
       Connessione pconn = null;
       XmlDoc xmlDoc = null;
      
    	try {
        // Prepara la query sui dati di destinazione
    	int thenrecord = 0;
        xmlDoc = new XmlDoc("",0,pphysDocorigin,myrq.connessione);
        // The origin record stays locked until the finally block unlocks it.
        xmlDoc.loadAndLock();
        log.info("lock record sul db origine");
        
        Document document = xmlDoc.getDocument().getDocument();
        // The origin document must contain the element at /elementorigin. Otherwise the cast
        // yields null and getStringValue throws.
        uniquekeyorigin = ((Element)document.selectSingleNode("/" + elementorigin)).getStringValue();
        // Example: dbTable doc, ruledestination [/doc/@id] and key 42 give " [UD,/xw/@UdType]=doc
        // AND [/doc/@id]=42". The key is appended as it is.
        domandapolacca  = " [UD,/xw/@UdType]="+pdbTableorigin+" AND "+ruledestination+"="+uniquekeyorigin;
        log.info("definizione query per db di destinazione: " + domandapolacca);
        pconn = new Connessione(publichost_name, Integer.parseInt(publichost_port));
        pconn.setUserName(publichost_user);
        pconn.connect(publichost_db);
        QueryResult result = pconn.getBroker().find(pconn.getConnection(), 
        		                                    publichost_db,
        		                                    domandapolacca, 
        		                                    "", 
        		                                    0,
        		                                    0,
        		                                    -1,
        		                                    null,
        		                                    null);
        log.info("risultato query su db di destinazione: " + result.elements);
    	// cerca un identico record nella destinazione
    	if (result.elements == 1) {
    		// trova il phisDoc a partire dal valore di ruledestination
    		log.info("permesso sovrascrittura record di destinazione: " + publishoverridemode);
    		// With overwriting disabled an existing record stops the publication before anything
    		// is written.
    		if (!publishoverridemode) {
    		   // se non permetti la risovrascrittura del documento, lancia un'eccezione
    		   throw new Exception("Record di destinazione preesistente: operazione annullata");
    		} else {
    		   // Only the first title is read. Its key minus one goes to getNumDoc, e.g. key "1"
    		   // gives 0.
    		   Vector myresults = pconn.getBroker().getTitles(pconn.getConnection(), pconn.getDb(), result, 0, 1);
    		   thenrecord = pconn.getBroker().getNumDoc(pconn.getConnection(),pconn.getDb(), result,
                          Integer.parseInt(((Title)myresults.elementAt(0)).getKey())-1);
    		   log.info("identificazione numero record di destinazione: "+thenrecord);
    		}
    	} else if (result.elements > 1) {
    		// ERRORE !!! Plurime occorrenze !!!
    		throw new Exception("Individuati Molteplici Records di destinazione: operazione annullata"); 
    	} // fi
    	
    	// Copia il file nel caso ho un allegato "normale"
    		XMLDocumento XMLDocumentodest = new XMLDocumento(new XMLDocumento(document).getDocumentCopy());
    		// The copy is sent to the destination. The origin document keeps its original
    		// attachment names, which are rewritten only in the copy.
    		Document documentdest = XMLDocumentodest.getDocument();    		
    		// Control if also thumbnail exist !!!
    		byte []theattach;
	        // Elements without srn are main files. Elements with srn are thumbnails whose srn
	        // holds the name of their main file.
	        List xwnodes = documentdest.selectNodes("//*[name()='xw:file']");
			for (int k = 0; k < xwnodes.size(); k++) {
				// Esamina ora il tipo prioritario cercato !!!
				if (((Element)xwnodes.get(k)).attribute("srn") == null) {
				    String xwname = ((Element)xwnodes.get(k)).attributeValue("name");
				    
				    // Only main files are watermarked; thumbnails are copied as they are.
				    if (watermarking) {
					    theattach = watermarkImage(getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), myrq.connessione.getDb(), xwname).content), (Element)xwnodes.get(k));
				    } else {
				    	theattach = getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), myrq.connessione.getDb(), xwname).content);    	
				    }

				    // addAttach returns the name the file has on the destination. The element is
				    // renamed to it so the copy references the destination attachment.
				    String newxwname = pconn.getBroker().addAttach(pconn.getConnection(), pconn.getDb(), theattach, xwname);
				    ((Element)xwnodes.get(k)).setAttributeValue("name",newxwname);
				    // Cerca il thumbnail per intero
				    for (int l = k+1; l < xwnodes.size(); l++) {
				        // Only thumbnails listed after their main file are matched. srn is
				        // compared with the old name kept in xwname, because the main element has
				        // already been renamed.
				        if (((Element)xwnodes.get(l)).attribute("srn") != null) {
				           // Provvede a calcolare il nuovo thumb
				           if (((Element)xwnodes.get(l)).attributeValue("srn").equals(xwname)) {
				           	    ((Element)xwnodes.get(l)).setAttributeValue("srn",newxwname);
				           	    String xwthumbname = ((Element)xwnodes.get(l)).attributeValue("name");
							    byte [] theattachthumb = 
								   myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
                                                                             myrq.connessione.getDb(), 
                                                                             xwthumbname).content;
							    String newthumbxwname = pconn.getBroker().addAttach(pconn.getConnection(), pconn.getDb(), getBinaryContent(theattachthumb), xwthumbname);
							    // Modifica il nome
							   ((Element)xwnodes.get(l)).setAttributeValue("name", newthumbxwname);
				           } // fi 
				        } // fi
				    } // all elements
				} // fi
			} // For
			    // Salva il record senza pubblico
    		String toeliminate = myrs.readProperty("np." + pdbTableorigin, "");
			XMLDocumentodest.removeXPath("//*[name()='pubblicato']");
			// Elimina gli elementi specificati
    		StringTokenizer st = new StringTokenizer(toeliminate, ",");
	        // np.<dbTable> holds XPath expressions separated by commas, each removed from the
	        // copy. An empty property removes nothing.
	        while (st.hasMoreTokens()) {
    	       String iccoetoken = st.nextToken();
 	   	       XMLDocumentodest.removeXPath(iccoetoken);
    		}	    		
    		XMLCommand theCommand;
           // invia un XMLCommand caricamento
    		if (thenrecord == 0) {
                // Insert case: record number 0 and no lock code.
                theCommand = new XMLCommand(3, 
                		                    4, 
                		                    thenrecord, 
                		                    XMLDocumentodest.getStringDocument(), 
							                pdbTableorigin, 
                                            "listof_" + pdbTableorigin, 
                                            null);
                // imposta la codifica
                theCommand.encoding = "ISO-8859-1";
                log.info("invio xmlcommand per inserimento nuovo record in db destinazione");
                pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand.toString());
    		} else {
    			int lockcode = 1;
    			// The overwrite passes the lock code returned by this first command to the second
    			// command.
    			theCommand = new XMLCommand(2, lockcode, thenrecord);
    			String xresponse = pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand.toString());
    			String theLock = XMLCommand.getLockCode(xresponse);
    			theCommand = new XMLCommand(3,
                                            4, 
                                            thenrecord, 
                                            XMLDocumentodest.getStringDocument(),
                                            pdbTableorigin,
                                            "listof_" + pdbTableorigin,
                                            theLock);
    			// imposta la codifica
    			theCommand.encoding = "ISO-8859-1";
    			log.info("invio xmlcommand per sovrascrittura record in db destinazione");
    			pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand.toString());
    		} // fi
           // aggiorna allo stato  di "pubblicato" lo status della pubblicazione nel db di origine 
           log.info("aggiornamento informazioni stato pubblicazione: + stato_pubblicato");
	       
	       // Recuper l'elemento << pubblicato >>
	       Element elementoStatoPubblicazioneAttuale = (Element)document.selectSingleNode("//*[name()='pubblicato']");
	       // The state update touches the origin document, not the copy. It is reached only when
	       // the destination commands returned without exception.
	       Element elementoStoria                    = (Element)document.selectSingleNode("//*[name()='storia']");
	       
	       // First publication: pubblicato is added under the root with no history entry.
	       if (elementoStatoPubblicazioneAttuale == null) {
	    	  /* 
	    	   * l'elemento non è prsente, creane un inteo con le giuste caratteristiche
	    	   */
	           
	    	   log.info("creazione nuovo elemento << pubblicato >>");
	    	   
	    	   // crea l'elemento e aggiungilo all'elemento radice
	    	   document.getRootElement().add(createPubElem(stato_pubblicato));    	   
	       
	       } else {
	    	   /*    	    	  
	    	    * L'elemento è già presente: crea un nuovo elemento che ti permetta
	    	    * di gestire una lista di change (Elemento ElencoRegistrazioniStatoPubblicazione)
	    	    * 
	    	    * Quindi:
	    	    * 
	    	    * 1. Controlla se l'elemento che raccoglie la lista esiste già;
	    	    * 
	    	    * 2. Se esiste, aggiungi un nuovo elemento di cambio stato
	    	    * 
	    	    * 3. Se non esiste, crealo e analizza l'elemento << pubblicato >> già
	    	    *    presente. Costruisci un nuovo elemento con gli attributi appropriati
	    	    *    e inseriscilo nell'elemento container.
	    	    */
	    	   
	    	   // controlla l'esistenza dell'elemento << ElencoRegistrazioniStatoPubblicazione >>
	    	   Element pubbListContainerElement = 
	    		   (Element)document.selectSingleNode("//ElencoRegistrazioniStatoPubblicazione");
	    	   
	    	   // The previous stato, data and url are copied into a history entry before
	    	   // setPubElemAttributes overwrites them; swapping the two steps would record the new
	    	   // values as the previous ones. A storia element must exist when the container is
	    	   // created, since the container is added to it.
	    	   if (pubbListContainerElement == null) {
	    		   // se non esiste il container, crealo
	    		   
	    		   log.info("creazione elemento << ElencoRegistrazioniStatoPubblicazione >>");
	    		   
	    		   pubbListContainerElement = DocumentHelper.createElement("ElencoRegistrazioniStatoPubblicazione");
	    		   
	    		   // aggiungi al container l'elemento che tiene traccia del fatto che lo stato è cambiato 
	    		   pubbListContainerElement.add(
	    				   createPubblicationChangeStateElement(elementoStatoPubblicazioneAttuale));
	    		   
	    		   // a cui va aggiunto l'elemento container nel nodeo storia
	    		   elementoStoria.add(pubbListContainerElement);
	    		   
	    	   } else {
	    		   /* se il container c'è già, aggiungi l'elemento che tiene
	    		    * traccia del cambio di stato
	    		    */	    		   
	    		   pubbListContainerElement.add(createPubblicationChangeStateElement(elementoStatoPubblicazioneAttuale));    	            		   
	    	   }	    	   
	    	
	    	   // ed imposta gli attributi dell'elemento << pubblicato >> non nuovo
	    	   log.info("utilizzo elemento << pubblicato >> esistente e ne sovrascrivo gli atrributi");	    	   
	    	   setPubElemAttributes(
	    			   (Element)document.selectSingleNode("//*[name()='pubblicato']"), 
	    			   stato_pubblicato
	    	   );
	       }
	      
	       xmlDoc.setDocument(new XMLDocumento(document));	               
	       // salva il documento nel db di origine
	       log.info("salvataggio record su db origine");
	       // Saving happens while the lock from loadAndLock is still held.
	       xmlDoc.save();
    	} finally {
	       // Disconnect comes before unlock. Unlock is attempted even when loadAndLock or save
	       // threw, because xmlDoc is non-null once constructed.
	       if (pconn != null && pconn.isConnected()) {
    	       pconn.disconnect();
	       }
	       if (xmlDoc != null) {
	    	   xmlDoc.unlock();
	       }
    	}
    } // publish
    
    /**
     * De-pubblica un documento xml (Via xmlCommand removeDoc) 
     */
    
    public void unpublish() throws Exception {
        // Removes the one destination record matching the origin key, refreshes destination db
        // info, then records depubblicato in the origin record and saves it. Zero or several
        // matches throw before any destination change.
        Connessione pconn = null;
        XmlDoc      xmlDoc = null;

        try {
	       // Prepara la query sui dati di destinazione
	       int thenrecord = 0;
           xmlDoc = new XmlDoc("", 0, pphysDocorigin, myrq.connessione);
           xmlDoc.loadAndLock();
           log.info("lock record sul db origine");

           Document document = xmlDoc.getDocument().getDocument();
           uniquekeyorigin = ((Element)document.selectSingleNode("/" + elementorigin)).getStringValue();
           domandapolacca  = " [UD,/xw/@UdType]=" + pdbTableorigin + 
                             " AND " + ruledestination + "=" + uniquekeyorigin;
           log.info("definizione query per db di destinazione: " + domandapolacca);
           pconn = new Connessione(publichost_name, Integer.parseInt(publichost_port));
           pconn.setUserName(publichost_user);
           pconn.connect(publichost_db);
           QueryResult result = pconn.getBroker().find(pconn.getConnection(), 
        		                                       publichost_db,
        		                                       domandapolacca, 
        		                                       "", 
        		                                       0,
        		                                       0,
        		                                       -1,
        		                                       null,
        		                                       null);
           log.info("risultato query su db di destinazione: " + result.elements);
           
    	   // cerca un identico record nella destinazione
           if (result.elements == 0) {
        	   
        	   // errore basta ricordarlo 
    	       throw new Exception("Record di destinazione non individuato: operazione annullata");
           } else if (result.elements > 1) {
    		
        	// ERRORE !!! Plurime occorrenze !!!
           	throw new Exception("Individuati Molteplici Records di destinazione: operazione annullata");
           } else if (result.elements == 1) {
        	   
        	   // ottieni phisDoc del risultato della query        	   
        	   Vector myresults = pconn.getBroker().getTitles(pconn.getConnection(), pconn.getDb(), result, 0, 1);
        	   thenrecord = pconn.getBroker().getNumDoc(pconn.getConnection(),
        			                                    pconn.getDb(), 
        			                                    result,
                                                        Integer.parseInt(((Title)myresults.elementAt(0)).getKey()) - 1);
           } else {        	   
        	   throw new Exception("Result.elements minore di 0: operazione annullata");
           }
    		
           log.info("invio commando removeDoc in db destinazione");
           // The record number comes from the first title's key minus one, as in publish.
           pconn.getBroker().removeDoc(pconn.getConnection(),
        		                       pconn.getDb(),
        		                       thenrecord);
    	       
           // aggiorna le informazioni del db
           log.info("invio commando updateDbInfo in db destinazione");
           pconn.getBroker().updateDbInfo(pconn.getConnection(), pconn.getDb());
 
           // aggiorna allo stato di "depubblicato" lo status della pubblicazione nel db di origine 
           log.info("aggiornamento informazioni stato pubblicazione: + stato_depubblicato");
           
           // Recuper l'elemento << pubblicato >>
	       Element elementoStatoPubblicazioneAttuale = (Element)document.selectSingleNode("//*[name()='pubblicato']");
	       Element elementoStoria                    = (Element)document.selectSingleNode("//*[name()='storia']");
	       
	       // History is kept exactly as in publish, with depubblicato as the new state.
	       if (elementoStatoPubblicazioneAttuale == null) {
	    	  /* 
	    	   * l'elemento non è prsente, creane un inteo con le giuste caratteristiche
	    	   */
	    	   
	    	   // crea l'elemento e aggiungilo all'elemento radice
	    	   document.getRootElement().add(createPubElem(stato_depubblicato));    	   
	       
	       } else {
	    	   /*    	    	  
	    	    * L'elemento è già presente: crea un nuovo elemento che ti permetta
	    	    * di gestire una lista di change (Elemento ElencoRegistrazioniStatoPubblicazione)
	    	    * 
	    	    * Quindi:
	    	    * 
	    	    * 1. Controlla se l'elemento che raccoglie la lista esiste già;
	    	    * 
	    	    * 2. Se esiste, aggiungi un nuovo elemento di cambio stato
	    	    * 
	    	    * 3. Se non esiste, crealo e analizza l'elemento << pubblicato >> già
	    	    *    presente. Costruisci un nuovo elemento con gli attributi appropriati
	    	    *    e inseriscilo nell'elemento container.
	    	    */
	    	   
	    	   // controlla l'esistenza dell'elemento << ElencoRegistrazioniStatoPubblicazione >>
	    	   Element pubbListContainerElement = 
	    		   (Element)document.selectSingleNode("//ElencoRegistrazioniStatoPubblicazione");
	    	   
	    	   if (pubbListContainerElement == null) {
	    		   // se non esiste il container, crealo
	    		   log.info("creazione elemento << ElencoRegistrazioniStatoPubblicazione >>");
	    		   pubbListContainerElement = DocumentHelper.createElement("ElencoRegistrazioniStatoPubblicazione");
	    		   // aggiungi al container l'elemento che tiene traccia del fatto che lo stato è cambiato 
	    		   pubbListContainerElement.add(
	    				   createPubblicationChangeStateElement(elementoStatoPubblicazioneAttuale));    		   
	    		   // a cui va aggiunto l'elemento container nel nodeo storia
	    		   elementoStoria.add(pubbListContainerElement);
	    	   } else {
	    		   /* se il container c'è già, aggiungi l'elemento che tiene
	    		    * traccia del cambio di stato
	    		    */
	    		   pubbListContainerElement.add(createPubblicationChangeStateElement(elementoStatoPubblicazioneAttuale));   	            		   
	    	   }	    	   
	    	
	    	   // ed imposta gli attributi dell'elemento << pubblicato >> non nuovo
	    	   log.info("utilizzo elemento << pubblicato >> esistente e ne sovrascrivo gli atrributi");	    	   
	    	   setPubElemAttributes(
	    			   (Element)document.selectSingleNode("//*[name()='pubblicato']"), 
	    			   stato_depubblicato
	    	   );
	       }
           
    	   // il documento è stato modificato
	       xmlDoc.setDocument(new XMLDocumento(document));
	       log.info("salvataggio record su db origine");
	       xmlDoc.save();
        } finally {
 	       if (pconn != null && pconn.isConnected()) {
    	       pconn.disconnect();
	       }
	       if (xmlDoc != null) {
	    	   xmlDoc.unlock();
	       }
        }
    } // unpublish

    
    /** 
     * Verifica lo stato di un documento in un back office e modifica di
     * conseguenza lo stato di pubblicazione. Il documento da verificare
     * è espresso come inputDocument
     *  
     */
    
    public void propagate(Document document) throws Exception {
       // Runs only when the passed document's pubblicato stato is "pubblicato". It rewrites the
       // single matching destination record, reusing destination attachments whose names did not
       // change and uploading the others. The passed document is changed in place through its
       // pubblicato attributes, but it is never saved here.
       Connessione pconn = null;        
       boolean ispublished = false;
       boolean difftrans   = false;
       boolean mustdo      = false;
    
       try 
       {
    	    // Verus l'esistenza o meno di dati sulla pubblicazione !!!
    	   Element mynewpubelem = (Element)document.selectSingleNode("//*[name()='pubblicato']");
    	   
    	   if (mynewpubelem != null) {
    	   	  Attribute myattr = mynewpubelem.attribute("stato");
    	   	 
    	   	  if (myattr != null) {
    	   	  	// The attribute is compared with the string from getState. A document with no
    	   	  	// pubblicato element, no stato attribute or any other state is left untouched, and
    	   	  	// no connection is opened.
    	   	  	if (myattr.getValue().equals(getState(stato_pubblicato))) {
    	   	  		mustdo = true;
    	   	  	}
    	   	  }
    	   }
    	   // Carica il mio documento da pubblicare
    	   if (mustdo) 
    	   {
    	      // Costruisci la star query percorrendo NODo della regola !!!
    	     Node existkey = document.selectSingleNode("/"+elementorigin); 
    	     // If the key path is missing, or selects something other than an element, the method
    	     // ends without contacting the destination.
    	     if (existkey != null && existkey.getNodeType() == Node.ELEMENT_NODE) {
    		   uniquekeyorigin = ((Element)existkey).getStringValue();
    		   domandapolacca  = " [UD,/xw/@UdType]=" + pdbTableorigin + " AND " + ruledestination + 
    		                     "=" + uniquekeyorigin;
    		   pconn = new Connessione(publichost_name, Integer.parseInt(publichost_port));
    		   pconn.setUserName(publichost_user);
    		   pconn.connect(publichost_db);
    		   QueryResult result = pconn.getBroker().find(pconn.getConnection(), 
    				                                       publichost_db,
    			        		                           domandapolacca, 
    			        		                           "", 
    			        		                           0,
    			        		                           0,
    			        		                           -1,
    			        		                           null,
    			        		                           null);
    		   int thenrecord = 0;
    		   // When nothing matches, nothing is inserted. When several records match, the record
    		   // of the first title is used.
    		   if (result.elements > 0) {
 	           	 Vector myresults = pconn.getBroker().getTitles(pconn.getConnection(), pconn.getDb(), result, 0, 1);
	      	     thenrecord = pconn.getBroker().getNumDoc(pconn.getConnection(), pconn.getDb(), result,
                                                          Integer.parseInt(((Title)myresults.elementAt(0)).getKey())-1);
    		     XmlDoc xmlDoc = null;
	             // The stored origin record is read without a lock. Its xw:file list (lls) is
	             // compared with the destination's list and with the passed document's list.
	             xmlDoc = new XmlDoc("", 0, pphysDocorigin, myrq);
	             xmlDoc.load(0);
    		     Document lstheDocument = xmlDoc.getDocument().getDocument();
                 List lls = lstheDocument.selectNodes("//*[name()='xw:file']");

                 int lockcode = 1;
    		     XMLCommand theCommand = new XMLCommand(2, lockcode, thenrecord);
    		     // The lock response carries two things: the lock code for the final write, and
    		     // the current destination XML, from which publsxwnodes is read.
    		     String xresponse = pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand.toString());
    		     String theLock = XMLCommand.getLockCode(xresponse);
    		     Document publstheDocument = new XMLDocumento(XMLCommand.getXMLContent(xresponse)).getDocument();
    		     List publsxwnodes = publstheDocument.selectNodes("//*[name()='xw:file']");    		     
    		     // The differential path runs only when the stored origin record and the
    		     // destination record hold the same number of xw:file elements. Otherwise the
    		     // other branch uploads every main attachment again.
    		     if (lls.size() == publsxwnodes.size()) {
	   		    	 difftrans = true;
    		     }
	   		     /* Effettua un vero aggiornamento del record con PHYSDOC = thenrecord
	   		        La strategia in questo caso è un po' più complsses !!!         
	   		      */
	   		     
	   		     
	   		     /* Modifica lo stato di pubblicazione */
	   		     setPubElemAttributes(
	   		    		 (Element)document.selectSingleNode("//*[name()='pubblicato']"), 
	   		    		 stato_dapubblicare);
	   		     if (difftrans) {
                 // Cerca se il file è da cambiare, da aggiungere o da cancellare 
                 // Se da cambiare lo aggiunge e sostituiscene solo il nome
                 List l = document.selectNodes("//*[name()='xw:file']");
                 // differences gets one entry per main file (no srn) of the passed document, in
                 // document order. The entry is S_NOCHANGE when a stored main file has the same
                 // name and S_CHANGE otherwise; thumbnails get no entry of their own. Example:
                 // stored a.jpg and document a.jpg, b.jpg give a as S_NOCHANGE and b as S_CHANGE.
                 Vector differences = new Vector();
                 // Controlla se due elementi sono uguali !!!
                 int quantinuovi = 0;
                 for (int kl = 0; kl < l.size(); kl++) {
                 	 String xwname = ((Element)l.get(kl)).attributeValue("name");
                 	 // cerca l'elemento interessato !!!
                 	 Element actualxwfile = (Element)l.get(kl);
                 	 Element actualxwfilethumb = (Element)null;
                 	 // se salli un thumbnail solo se hai name !!!
                 	 if (((Element)l.get(kl)).attribute("srn") == null) {
                 	 	// The search starts at kl itself. The main element has no srn, so only
                 	 	// later thumbnails can match.
                 	 	for (int klt = kl; klt < l.size(); klt++) {
                 	 		if (((Element)l.get(klt)).attribute("srn") != null) {
                 	 			   if (((Element)l.get(klt)).attributeValue("srn").equals(xwname)) {
                 	 			   	   actualxwfilethumb = (Element)l.get(klt);
                 	 			   }
                 	 		}
                 	 	}
                 	 }
               	     quantinuovi++;
                 	 boolean combacia = false;
                 	 XwFileChange thischange = null;
                 	 // When the stored record has no files at all, every main file counts as
                 	 // changed.
                 	 if (lls.size() == 0 && ((Element)l.get(kl)).attribute("srn") == null) {
                         thischange = new XwFileChange(kl,XwFileChange.S_CHANGE,actualxwfile,actualxwfilethumb);            	 		
                 		 differences.add(thischange);
                 	 } else { 
                 	     for (int klls = 0; klls < lls.size() && !combacia; klls++) {
                 	     	 if (((Element)lls.get(klls)).attribute("srn") == null) {
                 	     	 	// controllo per nome il file
                 	     	 	if (((Element)lls.get(klls)).attribute("name").getValue().equals(xwname)) {
                                combacia = true;
                                // Marca come no change
                                thischange = new XwFileChange(kl,XwFileChange.S_NOCHANGE,(Element)lls.get(klls),(Element)null);
                                for (int klslt = klls; klslt < lls.size(); klslt++) {
                                    // se hai name controlla immediatamente il thumb
                                	if (((Element)lls.get(klslt)).attribute("srn") != null) {
                                       if (((Element)lls.get(klslt)).attributeValue("srn").equals(xwname)) {
                                	      // Aggiorna il thum
                                	      thischange.setthumbElement((Element)lls.get(klslt));
                                	   }
                                	}
                                } // all thumb
                	     	 	} // fi
                 	     	 }   // fi
                             if (combacia) {
                             	differences.add(thischange);
                             // non funziona se è il primo e concordi   
                             } else {                             
                                 // A new-file entry is added only after the last stored element
                                 // has been compared, so each unmatched main file is recorded
                                 // once.
                                 if (!combacia && klls == lls.size()-1 && actualxwfile.attributeValue("srn") == null) {
                                	 thischange = new XwFileChange(kl,
                                			                       XwFileChange.S_CHANGE,
                                			                       actualxwfile,
                                				                   actualxwfilethumb);
                                	 differences.add(thischange);
                                 } // fi                
                             }
                 	     } // all elements
                 	 } // fi   
                 } // all elements   
                 // cancella bellamente oppure devi considerare anche i thumbnail !!!
                 if (lls.size() < l.size()) {
                 	// non considera a maggior ragione i nomi, non ha senso !!!
                 } else {
                 	// Runs only when the document has no more files than the stored record. Stored
                 	// files whose name is absent from the document are collected by position.
                 	Vector todel = new Vector();
                 	for (int kl = 0; kl < lls.size(); kl++) {
                 		boolean cancellato = true;
                 		for (int fr = 0; fr < l.size(); fr++) {
               				 if (((Element)(lls.get(kl))).attributeValue("name").equals(((Element)l.get(fr)).attributeValue("name"))) {
               			  	    cancellato = false;
               			  	    break;
               			     } // fi
                 		 } // all elements
                 		 // metti nel veltor todel l'indice dell elemento !!! importantissimo !!!
                 		 if (cancellato) {
                 		 	// The position comes from lls but is removed from publsxwnodes. This
                 		 	// relies on both lists holding the same files at the same positions.
                 		 	todel.addElement(new Integer(kl));
                 		 }
                     } // all elements
                     // elimina i nodi  
                     publsxwnodes = copyCond(publsxwnodes, todel);
                 } // fi
                 // Esegui lo scambio in modo duale a seconda della lista delta
                 Document newpublstheDocument = new XMLDocumento(document).getDocumentCopy();
                 List newpublsxwnodes         = newpublstheDocument.selectNodes("//*[name()='xw:file']");
                 if (lls.size() > l.size() && publsxwnodes.size() > newpublsxwnodes.size()) {
                 	// ragionamento logico da un'altra parte !!!   
                 	throw new Exception("Buco nel ragionamento logico per decimazione");
                 } // fi
                 // fileselaborati counts the main files of the copy. The copy comes from the same
                 // document that filled differences, so entry n of differences belongs to the n-th
                 // main file here.
                 int fileselaborati = 0;
                 for (int wdi = 0; wdi < newpublsxwnodes.size(); wdi++) {
                 	 if (fileselaborati > differences.size()) {
                 	 	// ragionamento logico
                 	 	throw new Exception("Buco nel ragionamento logico comune");                  	 
                 	 } 
                 	 // Controlla immediatamente se è un thumbnail oppure no !!!
	      	         if (((Element)newpublsxwnodes.get(wdi)).attribute("srn") != null) {
	      	         	// do nothing
	      	         } else {                 	 
                 	 // S_NOCHANGE indica anche se le informazioni del doc nuovo devono essere riversate in quello esistente
                 		 // guarda prima se hai in carico un thumbnail per aggiornare i suoi dati !!!
                 		 boolean hasthumb = false;
                	     // For an unchanged file, the destination's existing xw:file element,
                	     // carrying its destination name, replaces the copy's element, so the
                	     // attachment is not uploaded again. publsxwnodes is indexed with the
                	     // copy's position wdi.
                	     if (((XwFileChange)differences.elementAt(fileselaborati)).getStatus() == XwFileChange.S_NOCHANGE) {
                	     	// per ogni elemento del docXML clonato cerca se esiste uno volta successiva che ha SRN che
                	     	// contiene il mio nome !!!
                	     	for (int wdit = wdi; wdit < newpublsxwnodes.size(); wdit++) {
	      	                      if (((Element)newpublsxwnodes.get(wdit)).attribute("srn") != null) {
	      	                	      if (((Element)newpublsxwnodes.get(wdit)).attributeValue("srn").equals(((Element)newpublsxwnodes.get(wdi)).attributeValue("name"))) {
	      	                	      	  for (int wdim = 0; wdim < publsxwnodes.size(); wdim++) { 
	      	                	      	  	   if (((Element)publsxwnodes.get(wdim)).attribute("srn") != null) {
	      	                	      	  	      if (((Element)publsxwnodes.get(wdim)).attributeValue("srn").equals(((Element)publsxwnodes.get(wdi)).attributeValue("name"))) {
	      	                	      	  	      	  // un peccato non poter usare i thumnail provenienti dal db originale                	      	  	      	  	
	      	                	      	  	      	  hasthumb = true;
	      	                	      	  	      	  // Main file and thumbnail are both replaced only
	      	                	      	  	      	  // when a destination thumbnail points at the
	      	                	      	  	      	  // destination main file. Otherwise only the main
	      	                	      	  	      	  // element is replaced below.
	      	                	      	  	      	  updateNode((Node)publsxwnodes.get(wdi),(Node)newpublsxwnodes.get(wdi));
	      	                	      	  	      	  updateNode((Node)publsxwnodes.get(wdim),(Node)newpublsxwnodes.get(wdit));
	      	                  	                      break;
	      	                	      	  	      } // fi  
	      	                	      	  	   } // fi  
	      	                	      	  } // all elements
	 	    	                      } // fi
	 	    	                  } // fi	
	       	                } // all elements
                	     	if (!hasthumb) {
                	     		//compie un aggiornamento diretto, salvo che ha thumb !
                	    	    updateNode((Node)publsxwnodes.get(wdi),(Node)newpublsxwnodes.get(wdi));
                	     	} // fi
                	     } else {    
                          // Pubblica il file direttamente con l'immagine !!! 
  	                      if (((XwFileChange)differences.elementAt(fileselaborati)).getStatus() == XwFileChange.S_CHANGE) {
	                          // A changed file is uploaded as in publish: watermarked when
	                          // enabled, renamed to the destination name, and its thumbnail's srn
	                          // repointed to that name.
	                          String xwname = ((Element)newpublsxwnodes.get(wdi)).attributeValue("name");
	                          byte []theattach;
	                          if (watermarking) {
	                 	           theattach = watermarkImage(getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
	                                                                                                                      myrq.connessione.getDb(), 
	                                                                                                                      xwname).content), 
	                                                                                                                      (Element)newpublsxwnodes.get(wdi));
	                          } else {
	                          	    theattach = getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
 	                                                                                                        myrq.connessione.getDb(), 
	                                                                                                        xwname).content);    	
	                          } // fi
	                          String newxwname = pconn.getBroker().addAttach(pconn.getConnection(), 
	                                                                         pconn.getDb(), 
	                                                                         theattach, 
	                                                                         xwname);
	                          ((Element)newpublsxwnodes.get(wdi)).setAttributeValue("name",newxwname);
	                          // Cerca il thumbnail per intero
	                          for (int wdit = wdi; wdit < newpublsxwnodes.size(); wdit++) {
	                		      if (((Element)newpublsxwnodes.get(wdit)).attribute("srn") != null) {
	                		      	 if (((Element)newpublsxwnodes.get(wdit)).attributeValue("srn").equals(xwname)) {
	                		      	 	 ((Element)newpublsxwnodes.get(wdit)).setAttributeValue("srn",newxwname);
	                		      	 	 String xwthumbname = ((Element)newpublsxwnodes.get(wdit)).attributeValue("name");
	                		      	 	 byte [] theattachthumb = 
	                		      	 		 myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
	                		      	 		                                            myrq.connessione.getDb(), 
	                		      	 		                                            xwthumbname).content;
	                		      	 	 String newthumbxwname = 
	                		      	 		 pconn.getBroker().addAttach(pconn.getConnection(),
	                		      	 			                         pconn.getDb(), 
	                		      	 			                         getBinaryContent(theattachthumb), 
	                		      	 			                         xwthumbname);
	                		      	 	 ((Element)newpublsxwnodes.get(wdit)).setAttributeValue("name",newthumbxwname);
 	                		      	 } // fi
	                		      } // fi  
	                         } // all elements
                	     } // fi
  	                   } // fi
  	                   fileselaborati++;
   	                 } // fi
                 } // all elements
    		    // Salva il record senza pubblico
    		    XMLDocumento XMLDocumentodest = new XMLDocumento(newpublstheDocument);
    		    // The pubblicato element and the np.<dbTable> paths are never sent to the
    		    // destination.
    		    XMLDocumentodest.removeXPath("//*[name()='pubblicato']");
				// Elimina gli elementi specificati
				String toeliminate = myrs.readProperty("np." + pdbTableorigin, "");
				StringTokenizer st = new StringTokenizer(toeliminate, ",");
    		    while (st.hasMoreTokens()) {
         	        String iccoetoken = st.nextToken();
     	            XMLDocumentodest.removeXPath(iccoetoken);
    	        }	    		
		        // invia un XMLCommand di modifica !!!
                theCommand = new XMLCommand(3,
                                            4, 
                                            thenrecord, 
                                            XMLDocumentodest.getStringDocument(),
                                            pdbTableorigin,
                                            "listof_" + pdbTableorigin,
                                            theLock);
                pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand.toString());
                // si è sincronizzato stato_pubblicato
    	        setPubElemAttributes((Element)document.selectSingleNode("//*[name()='pubblicato']"), stato_pubblicato); 
	   		} else {
	   		     // Inserisce nel documento le informazioni sulla pubblicazione
                 setPubElemAttributes((Element)document.selectSingleNode("//*[name()='pubblicato']"), stato_dapubblicare); 
	   		     // Per ogni xw:file recupera il rispettivo allegato e caricalo nel db di destinazione
       	   		 // Riscrivi il record con stato pubblicato !!!
				     Document documentdest = (Document)document.clone();    		
		    		 // Control if also thumbnail exist
				     List xwnodes = documentdest.selectNodes("//*[name()='xw:file']");
		    	     // Non-differential branch: every main file is uploaded again and its
		    	     // thumbnails follow, as in publish.
		    	     for (int k = 0; k < xwnodes.size(); k++) {
				       // Esamina ora il tipo prioritario cercato !!!
		    		   if (((Element)xwnodes.get(k)).attribute("srn") == null) {
				          String xwname = ((Element)xwnodes.get(k)).attributeValue("name");
				          byte []theattach;
				          if (watermarking) {
				              theattach =  watermarkImage(getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
                                                                                                                     myrq.connessione.getDb(), 
                                                                                                                     xwname).content), (Element)xwnodes.get(k));
				          } else {
  				              theattach = getBinaryContent(myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(), 
  				                                                                                      myrq.connessione.getDb(), 
  				                                                                                      xwname).content);    	
				          }
				          String newxwname = 
        				        pconn.getBroker().addAttach(pconn.getConnection(),
                                                            pconn.getDb(), 
                                                            theattach, 
                                                            xwname);
        			      ((Element)xwnodes.get(k)).setAttributeValue("name",newxwname);
        			      // Cerca il thumbnail per intero
        			      for (int l = k+1; l < xwnodes.size(); l++) {
		        		      if (((Element)xwnodes.get(l)).attribute("srn") != null) {
		        		      	 if (((Element)xwnodes.get(l)).attributeValue("srn").equals(xwname)) {
		        		      	 	 ((Element)xwnodes.get(l)).setAttributeValue("srn",newxwname);
		        		      	 	 String xwthumbname = ((Element)xwnodes.get(l)).attributeValue("name");
		        		      	 	 byte [] theattachthumb = 
		        		      	 		     myrq.connessione.getBroker().getAttachData(myrq.connessione.getConnection(),
		        		      	 		    		                                    myrq.connessione.getDb(),
		        		      	 		    		                                    xwthumbname).content;
		        		      	 	 String newthumbxwname = 
		        		      	 		     pconn.getBroker().addAttach(pconn.getConnection(),
		        		      	 		    		                     pconn.getDb(),
		        		      	 		    		                     getBinaryContent(theattachthumb),
		        		      	 		    		                     xwthumbname);
		        		      	 	 ((Element)xwnodes.get(l)).setAttributeValue("name",newthumbxwname);
		        		      	 } // fi
		        		      } // fi  
		        		 } // all elements
				       } // fi
		    		 } // all elements
                     // documentdest was cloned before this call, so this mark stays in the passed
                     // document and does not reach the destination copy.
                     setPubElemAttributes((Element)document.selectSingleNode("//*[name()='pubblicato']"), stato_pubblicato);
                     XMLDocumento XMLDocumentodest = new XMLDocumento(documentdest);
       			     XMLDocumentodest.removeXPath("//*[name()='pubblicato']");
	  			     // Elimina gli elementi specificati
	  			     String toeliminate = myrs.readProperty("np." + pdbTableorigin, "");
		    	     StringTokenizer st = new StringTokenizer(toeliminate, ",");
		    	     while (st.hasMoreTokens()) {
		    	        String iccoetoken = st.nextToken();
		    	        XMLDocumentodest.removeXPath(iccoetoken);
    		     	 }	   
		    	    // Lock record di destinazione
		    	    int lockcode1 = 1;	         
    		    	// The lock code from this response is required by the write command that
    		    	// follows.
    		    	XMLCommand theCommand1 = new XMLCommand(2, lockcode, thenrecord);
    			    String xresponse1 = pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand1.toString());
    		        String theLock1 = XMLCommand.getLockCode(xresponse1); 
	        
	        		log.debug("salvo informazioni pubblicazione nel documento origine");
    		    	theCommand1 = new XMLCommand(3,
    		    			                     4, 
    		    			                     thenrecord, 
    		    			                     XMLDocumentodest.getStringDocument(),
    		    			                     pdbTableorigin, 
    		    			                     "listof_" + pdbTableorigin, 
    		    			                     theLock1);
    			     pconn.getBroker().XMLCommand(pconn.getConnection(), pconn.getDb(), theCommand1.toString());			
	            }   // fi   
    		}
    	  } // fi   
    	  // Disconnects on the path that opened the connection. On failure the catch block
    	  // disconnects and rethrows.
    	  if (pconn != null) {
              pconn.disconnect();
    	  }
    	   } // fi
       }// try
          catch (Exception e) {
          	if (pconn != null && pconn.isConnected()) {
            	pconn.disconnect();
          	}	
            throw e;
        }
    } // propagate 

    public Vector createEXIFvector(String exifString) throws Exception {
    	// Null gives an empty vector. StringTokenizer skips empty tokens, so "a;;b" gives [a, b].
    	Vector result = new Vector();
		
		if (exifString != null) {
		   try {
		   	  StringTokenizer st = new StringTokenizer(exifString, ";");
		   	  while (st.hasMoreTokens()) {
                 result.addElement(st.nextToken().toString());		   	  	
		   	  } 	
		   } catch (Exception enr) {
		   	 throw enr;
		   }	
		} // if
        return result;
    } // createEXIFvector


    /**
     * Returns origImg unchanged when the xw:file's parent has no node at wt_host_rif_watermark.
     * Otherwise it fetches the one watermark image from the watermark server and applies it. A new
     * connection is opened on every call.
     */
    public byte[] watermarkImage(byte[] origImg, Node xwfilenode) throws Exception {
       Connessione wconn = null;	
       byte[] watermarkfile = null;

       log.debug("wt_host_rif_watermark "+wt_host_rif_watermark);
           
       // The path is evaluated relative to the xw:file's parent, not to the document root.
       Node watermarknode = xwfilenode.getParent().
                                       selectSingleNode(wt_host_rif_watermark);
       if (watermarknode == null) {
          log.debug("Publishing normal attach !!!");
          return origImg;
       }
       String mysa = ((Element)watermarknode).attributeValue(wt_host_search_alias);
       String myqa = ((Element)watermarknode).attributeValue(wt_host_query_alias);
       String exiflist = ((Element)watermarknode).attributeValue(tag_metadati) +
                         ":" + ((Element)watermarknode).attributeValue(metadati);
       log.debug("exiflist "+exiflist);
    	
       String wtmode = ((Element)watermarknode).attributeValue(wt_host_wt_rule);
       log.debug("wt_host_wt_rule "+wt_host_wt_rule);
       
       // The rule attribute must be present. " XW:FILE;Center " passes because of lowercasing and
       // trimming; "file;center" throws.
       if (wtmode.toLowerCase().trim().indexOf("xw:file;") != 0) {
    	  throw new Exception("wt_host_wt_rule must start with the string xw:file;");
       }
      
       // A second token is required. "xw:file;" alone splits into one element, and index 1 throws
       // ArrayIndexOutOfBoundsException.
       String strmode = wtmode.toLowerCase().trim().split(";")[1];
       log.debug("strmode "+strmode);
       int mode = 0;
       
       // The accepted values are top_left, center and bottom_rigth, spelled exactly so, giving
       // modes 0, 1 and 2.
       if (strmode.equals("top_left")) {
    	  mode = 0;
       } else if (strmode.equals("center")) {
    	  mode = 1;
       } else if (strmode.equals("bottom_rigth")) {
    	  mode = 2;
       } else {
    	  throw new Exception("wt_host_wt_rule top_left,center or bottom_rigth");
       }       
       // Example: alias code and value W1 give ([code]="W1").
       String domandapolacca = "([" + mysa + "]=\"" + myqa + "\")";
       
       log.debug("domandapolacca "+domandapolacca);
       log.debug("wt_host_name "+wt_host_name);
       log.debug("wt_host_port "+wt_host_port);
       log.debug("wt_host_user "+wt_host_user);
       log.debug("wt_host_db "+wt_host_db);
       log.debug("watermarking "+watermarking);
       
       wconn = new Connessione(wt_host_name, Integer.parseInt(wt_host_port));
       wconn.setUserName(wt_host_user);
       wconn.connect(wt_host_db);
       QueryResult result = wconn.getBroker().find(wconn.getConnection(), 
    		                                       wt_host_db,
       		                                       domandapolacca, 
       		                                       "", 
       		                                       0,
       		                                       0,
       		                                       -1,
       		                                       null,
       		                                       null); 
       int thenrecord = 0;
       // Exactly one watermark record must match the query.
       if (result.elements == 0) {
    	  throw new Exception("Watermark not found");    	   
       } else if (result.elements == 1) {
    	  // trova il watermark e leggine il nome 
    	  Vector myresults = wconn.getBroker().getTitles(wconn.getConnection(),
    			                                         wconn.getDb(), 
    			                                         result, 0, 1);
    	  thenrecord = wconn.getBroker().getNumDoc(wconn.getConnection(),
    			                                   wconn.getDb(), 
    			                                   result,
              Integer.parseInt(((Title)myresults.elementAt(0)).getKey())-1);
          log.debug("thenrecord "+thenrecord);
          XMLCommand theCommand = new XMLCommand(2, 2, thenrecord);
          String xresponse = wconn.getBroker().XMLCommand(wconn.getConnection(), wconn.getDb(), theCommand.toString());
          // Analizza 
          Document watDocument = new XMLDocumento(XMLCommand.getXMLContent(xresponse)).getDocument();
          List publsxwnodes = watDocument.selectNodes("//*[name()='xw:file']");
          log.debug(watDocument.asXML());
          
          // More than one xw:file throws here. With none, get(0) below throws.
          if (publsxwnodes.size() > 1) {
        	 throw new Exception("watermark information unit must contain only one xw:file (the watermark)");        	  
          }
          String watname = ((Element)publsxwnodes.get(0)).attributeValue("name");
          log.debug("watname "+watname);
          try {
        	  watermarkfile = getBinaryContent(wconn.getBroker().
        			             getAttachData(wconn.getConnection(),
        			            		       wconn.getDb(), 
        			            		       watname).content);
              log.debug("watermark size "+watermarkfile.length);
        	  wconn.disconnect();
        	  log.debug("apply watermark");
        	  // The connection is closed before the image is processed.
        	  return new ImageMagick().applyWatermark(origImg, watermarkfile, mode, createEXIFvector(exiflist));
          } catch (Exception e) {
        	 throw e;
          }   
       } else {
          throw new Exception("Watermark image is not unique.");         
       }
    } // watermarkImage

    
    private Exception Exception(String string) {        
        return null;
    }


    /**
     * Costruttore
     */

    public Publisher(Request rq, Response rs) throws Exception {
    	
    	// salva i riferimenti alle richieste e alle risposte
    	myrq = rq;
    	// The parameters are validated before any property is read.
    	myrs = rs;
    
    	pdborigin         = rq.readParameterValue("db","");
    	// '@' is removed because dbTable is later used in property keys, queries and listof_
    	// names.
    	pdbTableorigin    = rq.readParameterValue("dbTable","").replaceAll("@","");
    	// -1 is the default when physDoc is absent and is rejected below.
    	pphysDocorigin    = rq.readParameterValue("physDoc",-1);
 
        if (pdborigin.equals("") || pdbTableorigin.equals("") || pphysDocorigin == -1) {
            throw new Exception("db dbTable o physDoc non corretti.");
        }
        
        // Overwriting an existing destination record is allowed unless the property says
        // otherwise. Watermarking is off unless the property turns it on.
        publishoverridemode = Boolean.valueOf(rs.readProperty("publishoverridemode", "true")).booleanValue();
        
        /* Watermarking */
        watermarking = Boolean.valueOf(rs.readProperty("watermarking", "false")).booleanValue();
        
        wt_host_name         = rs.readProperty("wt_host_name","");
        wt_host_port         = rs.readProperty("wt_host_port","");
        wt_host_db           = rs.readProperty("wt_host_db","");
        wt_host_user         = rs.readProperty("wt_host_user","");
        wt_host_pwd          = rs.readProperty("wt_host_pwd","");
        wt_host_rif_watermark = rs.readProperty("wt_host_rif_watermark","");
        wt_host_search_alias  = rs.readProperty("wt_host_search_alias","");
        wt_host_query_alias   = rs.readProperty("wt_host_query_alias","");
        wt_host_wt_rule       = rs.readProperty("wt_host_wt_rule","");
        metadati              = rs.readProperty("wt_host_wt_metadati","");
        tag_metadati          = rs.readProperty("wt_host_wt_tag_metadati","");
     
        // Publichost information
        publichost_name = rs.readProperty("publichost_name.0","");
        // Only destination host index 0 is read.
        publichost_port = rs.readProperty("publichost_port.0","");
        publichost_db   = rs.readProperty("publichost_db.0","");
        publichost_user = rs.readProperty("publichost_user.0","");
        publichost_pwd  = rs.readProperty("publichost_pwd.0","");
        publichost_url  = rs.readProperty("publichost_url.0","");
        
        // informazioni sul record di origine e destinaizoe 
        elementorigin      = rs.readProperty("sp." + pdbTableorigin, "");
        // Example: "[abc]" gives elementdestination "abc". Values of two characters or fewer give
        // "".
        ruledestination    = rs.readProperty("publichost.0.sp." + pdbTableorigin, "");
        if (ruledestination.length() > 2) {
           elementdestination = ruledestination.substring(1,ruledestination.length()-1);
        } else {
           elementdestination = "";
        }
        // Construction fails unless the uniqueness rules and destination connection parameters are
        // set.
        checkRules();
    } // Publisher

    
    /**
     * Esegue una estrazione dell'immagine a partire da un attachdata 
     */
    public byte[] getBinaryContent(byte[] content) {
      // Everything up to and including the first zero byte is a header. Example: 10 bytes with the
      // first zero at index 3 give start 4 and contentsize 10-4-1=5, copying bytes 4 to 8, so the
      // final byte is never copied. Without a zero byte, start stays 0.
      int start = 0;
      int size = content.length;

      // 2. HEAD viene cercato nel file
      for (int k = 0; k < size; k++) {
          if (content[k] == 0) {
        	  start = k+1;
        	  break;
          }
      }
      // l'immagine resta l'ultima parte del file
      int contentsize = size-start-1;
      // An empty array, or a zero only at the last position, makes contentsize -1, and new byte[]
      // throws NegativeArraySizeException.
      byte[] result  = new byte[contentsize];
      
      for (int l = 0; l < contentsize; l++) {
         result[l] = content[l+start];
      }
      return result;
    } // getBinaryContent
    
    
    /**
     * Copia condizionata di liste
     */
   
    public List copyCond(List origin, Vector index) throws Exception {
       // Returns a new list holding the elements of origin whose positions are not in index, in
       // their original order. An empty index gives a full copy; duplicate positions change
       // nothing.
       List result = new ArrayList();
       int lasize = origin.size();
       int lasizeindex = index.size();

       for (int k=0; k < lasize; k++) {
       	   boolean aggiungi = true;
           for (int l = 0; l < lasizeindex; l++) {
           	   // Any position at or beyond origin's size throws. The check runs only when origin
           	   // is not empty, and negative positions never match, so they are ignored.
           	   if (((Integer)index.elementAt(l)).intValue() >= lasize) {
           	      throw new Exception("Indice fuori dai limiti");
           	   } // fi
       	       if (((Integer)index.elementAt(l)).intValue() == k) {
                   aggiungi = false;
                   break;
       	       } // fi
           } // all
         
           if (aggiungi) {
              result.add(origin.get(k));
    	   } // fi
       } // all
       return result;
    } // copyCond 
    
    
   /**
    * Scambia due nodi
    */
    
   public void updateNode(Node nodedocumentorig, Node nodedocumentdest) {
      // nodedocumentdest must have a parent. nodedocumentorig is detached from its own document
      // and appended at the end of that parent, so it does not take dest's former position.
      Element parentdest = nodedocumentdest.getParent();
      parentdest.remove(nodedocumentdest);
      parentdest.add((Node)nodedocumentorig.detach());
   } // updateNode

   
   /**
    * Controlla che il valore dello stato passato sia consentito 
    */
   
   protected void checkState(int pubstate) throws Exception {
	   // Accepts only the four state codes 0 to 3 and throws for anything else.
	   if (
			(pubstate == stato_pubblicato) || 
			(pubstate == stato_dapubblicare)   || 
			(pubstate == stato_dadepubblicare) || 
			(pubstate == stato_depubblicato)) {
	   }
	   else {
		   throw new Exception("Stato non previsto !!!");
	   }
   }
   
   
   /**
    * Restituisce la stringa che descrive lo stato
    */
   
   protected String getState(int pubstate) throws Exception {
	   // These strings are what is written to the stato attribute and what propagate compares
	   // against.
	   try {
		   checkState(pubstate);
		   
		   if (pubstate == stato_pubblicato) {
			   return "pubblicato";
		   }
		   else if (pubstate == stato_dapubblicare) {
			   return "dapubblicare";
		   }
		   else if (pubstate == stato_dadepubblicare) {
			   return "dadepubblicare";
		   }
		   else if (pubstate == stato_depubblicato) {
			   return "depubblicato";
		   }
		   else return "";
	   }
	   catch (Exception e) {
		   throw e;
	   }
   }
   
   
   /**
    * Imposta gli attributi di un elemento di publishing
    */
    
    protected void setPubElemAttributes(Element pubelem, int pubstate) throws Exception {
	   // addAttribute replaces existing values, so on an existing pubblicato element stato, data
	   // and url are overwritten. url is always publichost_url.
	   try {
	   //Inserisce in un documento anche le informazioni corrette sulla pubblicazione !!!
       Date data_obj = new Date();
       String data   = GenericUtils.getData(data_obj);
       String ora    = GenericUtils.getOra(data_obj);
       pubelem.addAttribute("stato", getState(pubstate));
       pubelem.addAttribute("data", data);
       pubelem.addAttribute("url", publichost_url);
	   }
	   catch (Exception e) {
		   throw e;
	   }
    }
    

    /**
     * Crea un elemento per tenere traccia di informazioni relative alla pubblicazione
     * del record e in modo sequenziale conserva i vari aggiornamenti di stato
     * @param pubstate
     * @return Element
     * @throws Exception
     */
    
    protected Element createPubElem(int pubstate) throws Exception {
    	// Builds a detached pubblicato element; the caller must add it to a document.
    	try {
    		// crea l'elemento
    		Element pubelem = DocumentHelper.createElement("pubblicato");
    		setPubElemAttributes(pubelem, pubstate);

    		return pubelem;
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }

   
    /**
     * Imposta data, ora e gli attributi dello stato di pubblicazione precedente
     * @param ElementToElaborate
     * @param ElementFromWhichGetSomeAttributes
     * @throws Exception
     */
    
    protected void createPubblicationChangeStateAttributes(
    		Element ElementToElaborate, Element ElementFromWhichGetSomeAttributes) throws Exception {
    	// Must run before setPubElemAttributes changes the source element, or the previous_*
    	// attributes would hold the new values.
    	try {
    		// Inserisce in un documento anche le informazioni corrette sulla pubblicazione !!!
    		Date data_obj = new Date();
    		
    		String data   = GenericUtils.getData(data_obj);
    		String ora    = GenericUtils.getOra(data_obj);
    		
    		ElementToElaborate.addAttribute("data", data);
    		ElementToElaborate.addAttribute("ora", ora);
    	
    		ElementToElaborate.addAttribute(
    				"previous_stato", ElementFromWhichGetSomeAttributes.attributeValue("stato"));
    		ElementToElaborate.addAttribute(
    				"previous_data", ElementFromWhichGetSomeAttributes.attributeValue("data"));
    		ElementToElaborate.addAttribute(
    				"previous_url", ElementFromWhichGetSomeAttributes.attributeValue("url"));
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
    
    
    /**
     * crea un elemento che memorizzeràil previous stato pubblicazione
     * @param ElementFromWhichGetSomeAttributes
     * @return
     * @throws Exception
     */
    
    protected Element createPubblicationChangeStateElement(Element ElementFromWhichGetSomeAttributes) throws Exception {
    	// Builds a detached history entry; the caller adds it to
    	// ElencoRegistrazioniStatoPubblicazione.
    	try {
    		// crea l'elemento
    		Element PubblicationStateChangeElement = DocumentHelper.createElement("RegistrazioneModificaStatoPubblicazione");
    		// setta gli attributi dell'elemento
    		createPubblicationChangeStateAttributes(PubblicationStateChangeElement, ElementFromWhichGetSomeAttributes);

    		// restituisci l'elemento completo dei suoi attributi
    		return PubblicationStateChangeElement;
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
}
