package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.db.LockInfo;
import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Classe che mappa il contenuto di un documento caricato da db.
 */
public class XmlDoc {
  /**
   * Oggetto che rappresenta il documento 
   */  
  private XMLDocumento theDocument;
  /**
   * Numero fisico del documento 
   */  
  private int physDoc;
  /**
   * Stringa di selezione 
   */  
  private String selId;
  /**
   * Riferimento all'oggetto request 
   */  
  private Request request;
  /**
   * Connessione 
   */  
  private Connessione connessione;
  /**
   * Tipo di encoding del documento xml
   */
  private String encoding = "iso-8859-1";
  /**
   * Codice di lock 
   */  
  private String theLock;
  /**
   * Image-Id del documento
   */  
  private String thePne;
  /**
   * Image-Id contra del documento
   */
  private String thePnce;
  /**
   * Oggetto logger 
   */
  private static Log log = LogFactory.getLogger(XmlDoc.class);
  
  /**
   * Flag che indica se si vuole caricare e lockare il doc  
   */
  public final static int LOAD_AND_LOCK_FLAG = 0x01;
  
  private String[] entitiesToBeReplaced = new String[]{"",
                                               "",
                                               "",
                                               "",
                                               "",
                                               "",
                                               "",
                                               "",
                                               "",
                                                  };
  
  private char[] charsToBeReplaced = new char[]{};
  
  private String[] unicodeEntitiesToBeInserted = new String[]{"&#8364;",  //euro
                                                      "&#8216;",  //single quote
                                                      "&#8217;",  //single quote
                                                      "&#8220;",  //double quote
                                                      "&#8221;",  //double quote
                                                      "&#8226;",  //bullet list
                                                      "&#8211;",  //EN dash                        
                                                      "&#8212;",  //EM dash
                                                      "&#732;",   //small tilde
                                                      };
  
  private String replaceEntitiesAndChars(String docContent) {
    StringBuffer buf = new StringBuffer();
    int pos;
    for (int j = 0; j < docContent.length(); j++){
      char c = docContent.charAt(j);
      if ((pos = Arrays.binarySearch(charsToBeReplaced, c)) >= 0) {
        buf.append(unicodeEntitiesToBeInserted[pos]);
      } else {
        buf.append(c);
      }
    } 
    docContent = buf.toString();
    
    for (int j = 0; j < entitiesToBeReplaced.length; j++) {
      docContent = XmlReplacer.replaceString(docContent, 
                                             entitiesToBeReplaced[j], 
                                             unicodeEntitiesToBeInserted[j]);
    }
    
    return docContent;
  }
  
  /**
   * Restituisce il tipo di encoding con cui e' stato codificato 
   * il documento caricato.
   * 
   * @return Stringa con il tipo di encoding, ad esempio
   * "UTF-8"
   */
  public String getEncoding(){
    return encoding;
  }
  
  /**
   * Restituisce il documento.
   * 
   * @return Un {@link XMLDocumento} 
   */
  public XMLDocumento getDocument(){
    return theDocument;
  }
  
  /**
   * Imposta un documento per questo oggetto
   * 
   * @param _theDocument Oggetto {@link XMLDocumento}
   */
  public void setDocument(XMLDocumento _theDocument){
    theDocument = _theDocument;
    thePne = theDocument.getIUName();
    encoding = theDocument.getXMLEncoding();
    if (encoding == null) encoding = "iso-8859-1";
  }
  
  /**
  * Costruttore utilizzato per caricare documenti partendo dal risultato 
  * di una query.
  * 
  * @param _selId Stringa di selezione
  * @param _position Numero progressivo del doc
  * @param _physDoc Numero fisico del documento, se noto, altrimenti
  *                 -1 per caricare
  * @param _request Oggetto {@link Request} di appartenenza
  *
  * @exception Exception viene lanciata un'eccezione se si verificano problemi 
  *              durante il caricamento o se il numero progressivo
  *              e' errato 
  */
  public XmlDoc(String _selId, int _position, int _physDoc, Request _request) throws Exception{
    this(_selId, _position, _physDoc, _request.connessione);
    request = _request;
  }
  
  /**
   * Costruttore utilizzato per caricare documenti partendo dal risultato 
   * di una query.
   * 
   * @param _selId Stringa di selezione
   * @param _position Numero progressivo del doc
   * @param _physDoc Numero fisico del documento, se noto, altrimenti
   *                 -1 per caricare
   * @param conn Oggetto {@link Connessione}
   *
   * @exception Exception viene lanciata un'eccezione se si verificano problemi 
   *              durante il caricamento o se il numero progressivo
   *              e' errato 
   */
  public XmlDoc(String _selId, int _position, int _physDoc, Connessione conn) throws Exception{
    selId = _selId;
    request = null;
    connessione = conn;
    try{
      if (_physDoc == -1) {
        physDoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
                                                    connessione.getBroker().getQuery(connessione.getConnection(), 
                                                              connessione.getDb(), 
                                                            selId),
                                                    _position);
      }else{
        physDoc = _physDoc;
      }
    }catch(Exception e){
      log.error("XmlDoc(String, int, int, Connessione): got exception: ", e);
      throw e;
    }
    thePne = "";
    thePnce = "";
  }
  
  /**
   * Costruttore utilizzato per salvare documenti.
   * 
   * @param lock Codice di lock del documento da salvare
   * @param physDoc Numero fisico del documento 
   * @param doc Oggetto rappresentante il documento 
   * @param conn Connessione 
   */
  public XmlDoc(String lock, int physDoc, XMLDocumento doc, Connessione conn) {
    theLock = lock;
    this.physDoc = physDoc;
    setDocument(doc);
    connessione = conn;
  }

  /**
   * Salva il documento su db.
   * 
   * @return Un oggetto {@link Errormsg} se si verificano problemi durante 
   *         il salvataggio
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il salvataggio
   */
  public IResponse save() throws Exception{ 
    return save(-1);
  }
  
  /**
  * Salva il documento su db.
  * 
  * @param skipSerialsCheck flag che determina se saltare il controllo 
  *                         sull'unicita' dei numeri seriali.
  * @param skipUniqueRuleCheck flag che determina se saltare il controllo 
  *                            sull'unicita' degli  xlinks.
   * 
   * @return Un oggetto {@link Errormsg} se si verificano problemi durante 
   *         il salvataggio
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il salvataggio
   */
  public IResponse save(boolean skipSerialsCheck, 
                        boolean skipUniqueRuleCheck) throws Exception{ 
    int commandBits = 8196;
    if (skipSerialsCheck) {
      commandBits |= 0x80000;
    }
    if (skipUniqueRuleCheck) {
      commandBits |= 0x200000;
    }
      
    return save(commandBits);
  }
  
  /**
   * Salva il documento su db.
   * 
   * @param commandBits Bit di comando, oppure un valore negativo per 
   *                    utilizzare quelli predefiniti
   * 
   * @return Un oggetto {@link Errormsg} se si verificano problemi durante 
   *         il salvataggio
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il salvataggio
   */
  public IResponse save(int commandBits) throws Exception{ 
    String theContent = theDocument.getStringDocument();
    if (theContent.length() > 0){
      try{
        if (commandBits < 0) commandBits = 8196;      
        log.debug("XmlDoc.save(): saving: " + physDoc);
        log.debug("XmlDoc.save(): commandBits: " + commandBits);
        log.debug("XmlDoc.save(): pne: " + thePne);
        log.debug("XmlDoc.save(): pnce: " + thePnce);
        log.debug("XmlDoc.save(): lock code: " + theLock);
        log.trace("XmlDoc.save(): xml:\r\n\n" + theContent + "\n");
        // comando 3: salvataggio documento
        XMLCommand theCommand = 
          new XMLCommand(XMLCommand.SaveDocument,
                        commandBits,
                        physDoc,
                        theContent, 
                        thePne,  
                        thePnce,
                        (theLock != null && theLock.length() > 0) ? theLock : null);   
        theCommand.encoding = encoding;
        String result;
            result = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
        theLock = null;
        //al salvataggio riceve il numero fisico nel messaggio di conferma
        if (physDoc == 0){
          log.debug("Xmldoc.save(): parsing command's result...");
          log.trace("\r\n" + result);
          String ndocStr = XMLCommand.getDval(result, "ndoc");
          if (ndocStr != null && ndocStr.length() > 0 ){
            physDoc = Integer.parseInt(ndocStr);
            log.debug("Xmldoc.save(): got physDoc: " + physDoc);
          } else throw new Exception("Document's physical number not found!");
        }  
      }catch(SQLException e){
        log.error("Xmldoc.save(): got exception:", e);
        /* tentativo di intercettare eventuali problemi di lock */
        String errMsg = e.getMessage();
        String errDetails = "";
        boolean unlockDoc = true;
        String[] res = checkIfLockingError(errMsg, "XmlDoc.save(): ");
        if (res != null){
          errMsg = res[0];
          errDetails = res[1];
          unlockDoc = false; 
        }else errMsg = "Errore durante il salvataggio del documento"; 
        if (unlockDoc){
          try {
            log.warn("Xmldoc.save(): trying to unlock document...");
            unlock();
          }catch(Exception ex){
            log.error("Xmldoc.save(): got exception unlocking document:", ex);
          }
        }
        if (request != null){
          Errormsg errResponse = (Errormsg)request.buildResponse("errormsg");
          errResponse.exec(errMsg,
                           errDetails,
                           "showdoc",
                           "history");
          return errResponse;
		} else throw e;
      }
    }
    return null;
  }
  
  /**
   * Carica il documento.
   * 
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse load() throws Exception{
    return load(0);
  }
  
  /**
   * Carica il documento.
   * 
   * @param xmlVerEncDeclarationManagement Se si desidera gestire la dichiarazione dell'encoding del documento,
   *                             impostare uno dei seguenti valori:<ul>
   *                             <li>KEEP: lascia comunque inalterata la dichiarazione dell'encoding 
   *                             <li>SET_UTF8: imposta l'encoding a UTF-8 se e' presente una dichiarazione dell'encoding (ma la forza anche se non c'era)
   *                             <li>FORCE_UTF8: imposta UTF-8 anche se non e' presente la dichiarazione dell'encoding
   *                             </ul>Nel caso in cui non sia impostato uno di questi valori, la dichiarazione dell'encoding e' lasciata inalterata.
   * @param doNotModifyEntities Se impostato a true, evita di ricodificare eventuali caratteri UTF-8 che sono stati
   *                                ricodificati come entita' (con formato del tipo: &#xxx;). Questo vuol dire che tali
   *                                entita' non vengono modificate, nemmeno se non risutlassero ricodificate in UTF-8.
   * @param replaceSpecialEntitiesAndChars Se true, fa in modo di sostituire i caratteri speciali come apici inclinati ancora presenti in caso di caricamento incompleto, o doppio caricamento,
   *                             oppure encoding diverso ('iso-8859-1') con la ricodifica in formato unicode corretto (ad esempio euro:
   *                             &#8364;).                                        
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   *
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */  
  public IResponse load(int xmlVerEncDeclarationManagement, 
                        boolean doNotModifyEntities,
                        boolean replaceSpecialEntitiesAndChars) throws Exception{
    return load(0,1,1,xmlVerEncDeclarationManagement, 
                doNotModifyEntities,
                replaceSpecialEntitiesAndChars
                );
  }
  
  /**
   * Carica il documento con un utilizzo personalizzato
   * del retry al reperimento del documento.
   * 
   * @param attempts numero di tentativi di caricamento documento.
   * @param delay tempo intercorrente tra ogni tentativo di caricamento, in millisecondi
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse load(int attempts, int delay) throws Exception{
    return load(0, attempts, delay);
  }

  /**
   * Carica e lockta il documento.
   * 
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse loadAndLock() throws Exception{
    return load(LOAD_AND_LOCK_FLAG);
  }
  
  /**
   * Carica e lockta il documento con un utilizzo personalizzato
   * del retry al reperimento del documento.
   * 
   * @param attempts numero di tentativi di caricamento documento.
   * @param delay tempo intercorrente tra ogni tentativo di caricamento, in millisecondi
   * 
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse loadAndLock(int attempts, int delay) throws Exception{
    return load(LOAD_AND_LOCK_FLAG, attempts, delay);
  }
  
  /**
   * Carica il documento specificando i bits di comando.
   *  
   * @param bits Bits di comando
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse load(int bits) throws Exception{
    return load(bits, 1, 1);
  }
  
  /**
   * Carica il documento specificando val bits di comando con un utilizzo personalizzato
   * del retry al reperimento del documento.
   *  
   * @param bits Bits di comando
   * @param attempts numero di tentativi di caricamento documento.
   * @param delay tempo intercorrente tra ogni tentativo di caricamento, in millisecondi
   * @return Un {@link IResponse} se si verificano problemi durante il
   *          caricamento
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse load(int bits, int attempts, int delay) throws Exception{
    return load(bits, attempts, delay, 0, false, false);
  }
    
  /**
   * Carica il documento specificando i bits di comando. 
   *  
   * @param bits Bits di comando
   * @param attempts numero di tentativi di caricamento documento.
   * @param delay tempo intercorrente tra ogni tentativo di caricamento, in millisecondi
   * @param xmlVerEncDeclarationManagement Se si desidera gestire la dichiarazione dell'encoding del documento,
   *                             impostare uno dei seguenti valori:<ul>
   *                             <li>KEEP: lascia comunque inalterata la dichiarazione dell'encoding 
   *                             <li>SET_UTF8: imposta l'encoding a UTF-8 se e' presente una dichiarazione dell'encoding (ma la forza anche se non c'era)
   *                             <li>FORCE_UTF8: imposta UTF-8 anche se non e' presente la dichiarazione dell'encoding
   *                             </ul>Nel caso in cui non sia impostato uno di questi valori, la dichiarazione dell'encoding e' lasciata inalterata.
   * @param doNotModifyEntities Se impostato a true, evita di ricodificare eventuali caratteri UTF-8 che sono stati
   *                                ricodificati come entita' (con formato del tipo: &#xxx;). Questo vuol dire che tali
   *                                entita' non vengono modificate, nemmeno se non risutlassero ricodificate in UTF-8.
   * @param replaceSpecialEntitiesAndChars Se true, fa in modo di sostituire i caratteri speciali come apici inclinati ancora presenti in caso di caricamento incompleto, o doppio caricamento,
   *                             oppure encoding diverso ('iso-8859-1') con la ricodifica in formato unicode corretto 
   *                             (ad esempio euro: &#8364;).                                       
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante il caricamento
   */
  public IResponse load(int bits, int attempts, int delay, 
                        int xmlVerEncDeclarationManagement,
                        boolean doNotModifyEntities,
                        boolean replaceSpecialEntitiesAndChars)
    throws Exception{
    log.debug("XmlDoc.load(): loading document \"" + physDoc + "\"...");
    log.debug("XmlDoc.load(): bits: " + bits);
    log.debug("XmlDoc.load(): attempts: " + attempts);
    log.debug("XmlDoc.load(): delay: " + delay);
    log.debug("XmlDoc.load(): xmlVerEncDeclarationManagement: " + 
      XMLDocumento.xmlVerEncDeclarationManagementToString(xmlVerEncDeclarationManagement));
    log.debug("XmlDoc.load(): doNotModifyEntities: " + doNotModifyEntities);
    log.debug("XmlDoc.load(): replaceSpecialEntitiesAndChars: " + replaceSpecialEntitiesAndChars);
    try{    
      // comando 2: caricamento documento
      XMLCommand theCommand = 
                             new XMLCommand(XMLCommand.LoadDocument,
                                            bits,
                                            physDoc);
      boolean loadOK = false;
      String xresponse = null;
      for (int i = 0; i < attempts && !loadOK; i++){
        loadOK = true;
        try{
          xresponse = connessione.getBroker().XMLCommand(connessione.getConnection(), 
                                         connessione.getDb(), 
                                         theCommand.toString());
        }catch(Exception e){
          log.error("XmlDoc.load(): Loading failed [attempts: " + (attempts - i) + ", delay: " + delay + "]");
          Thread.sleep(delay);
          loadOK = false;
          if (i + 1 == attempts) throw e;
        }
      }
      theLock = XMLCommand.getLockCode(xresponse);
      String theContent = xresponse.substring(XMLCommand.getBstContentStartOffset(xresponse), XMLCommand.getBstContentStopOffset(xresponse));  
      
      if (replaceSpecialEntitiesAndChars) {
        log.debug("XmlDoc.load(): replacing special entities/chars before DOM creation...");
        theContent = replaceEntitiesAndChars(theContent);
      }
      
      theDocument = new XMLDocumento(theContent, xmlVerEncDeclarationManagement, doNotModifyEntities);      
      thePne = theDocument.getIUName();
      encoding = theDocument.getXMLEncoding();
      if (encoding == null) encoding = "iso-8859-1";
      return null;
    }catch(SQLException e){
      log.error("Xmldoc.load(): got exception:", e);
      String errMsg = e.getMessage();
      String errDetails = "";
      String[] res = checkIfLockingError(errMsg, "XmlDoc.load(): ");
      if (res != null){
        errMsg = res[0];
        errDetails = res[1]; 
      }else errDetails = "[ Errore nel caricamento del documento " + physDoc
	      + " (numero fisico); bit del comando di caricamento: " + bits + " ]";
	  if (request != null){
        Errormsg errResponse = (Errormsg)request.buildResponse("errormsg");
        errResponse.exec(errMsg,
                         errDetails,
                         "showdoc",
                         "history");
        return errResponse;
      }else{
        if (errDetails.length() == 0) throw e;
        else throw new Exception(errMsg + " " + errDetails, e);
      }
    }
  }
  
  /**
   * Sblocca il documento.
   * 
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante lo sblocco
   */
  public void unlock() throws Exception{
    if (theLock != null && theLock.length() != 0){
      log.debug("XmlDoc.unlock(): unlocking document \"" + physDoc + "\"...");
      XMLCommand theCommand = new XMLCommand(physDoc, theLock);
      connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
      theLock = null;     
    }else{
      log.debug("XmlDoc.unlock(): document already unlocked");	
    }
  }
  
  /**
   * Restituisce il codice di lock.
   * 
   * @return Una stringa con il codice di lock, oppure null
   */
  public String getLock(){
    return theLock;
  }
  
  /**
   * Restituisce il numero fisico del documento.
   * 
   * @return Un intero rappresentante il numero fisico
   */
  public int getPhysDoc(){
    return physDoc;
  }
  
  /**
   * Elimina il documento.
   * 
   * @return Un oggetto {@link IResponse} se si verificano problemi
   *          oppure null
   *
   * @exception Exception viene lanciata un'eccezione se si verificano 
   *              problemi durante la rimozione
   */
  public IResponse delete() throws Exception{
    log.debug("XmlDoc.delete(): deleting document \"" + physDoc + "\"...");
    try{
    connessione.getBroker().removeDoc(connessione.getConnection(), connessione.getDb(), physDoc);  
    return null;
    }catch(Exception e){
      log.error("Xmldoc.delete(): got exception deleting document \"" 
                + physDoc + "\":", e);
      if (request != null){
        Errormsg errResponse = (Errormsg)request.buildResponse("errormsg");
        errResponse.exec("Errore nella rimozione del documento",
                         "[numero fisico del documento: " + physDoc + "]",
                         "", 
                         "history");
        return errResponse;
      }else throw e;
    }
  }
  
  /**
   * Tenta di rilevare eventuali problemi di lock documento che hanno causato 
   * l'attuale errore.
   * 
   * @param errMsg Stringa con il messaggio d'errore visualizzabile
   * @param logPrefix Inizio del messaggio scritto nel log, per capire 
   *                  chi ha chiamato questo metodo
   * @return Un array di 2 stringhe: il primo elemento contiene il messaggio
   *         d'errore, mentre il secondo elemento contiene ulteriori 
   *         dettagli. Se non e' stato identificato alcun problema di lock,
   *         viene restituito null
   */
  private String[] checkIfLockingError(String errMsg, String logPrefix){
    String[] errorMsgs = null;
    /* tentativo di intercettare eventuali problemi di lock */
    if (errMsg != null && errMsg.indexOf("Protezione file non riuscita") != -1){
      try{
        log.error(logPrefix + "Document locked!");
        LockInfo li = GenericUtils.getLockInfo(connessione, physDoc);
        log.error(logPrefix + "Lock info:\r\n\n" + li.asXml() + "\n");
        int[] docList = li.getLockedPhysdocs();
        for (int j = 0; j < docList.length; j++){
          log.error(logPrefix + "Document " + docList[j] + " locked by user " 
                    +  li.getLockUser(docList[j]) + "" 
                    + li.getLockTime(docList[j], true));
        }
        errorMsgs = new String[]{
          "Documento bloccato in modifica da un altro utente. Riprovare più tardi.",
          "[ Documento bloccato dall'utente " +  li.getLockUser(docList[0]) + "" 
                        + li.getLockTime(docList[0], true) + "; " +
          "Numero fisico del documento: " +docList[0] + " ]"};

      }catch(Exception ex){
        log.error("XmlDoc.checkIfLockingError(): got exception getting lock info:", ex);
      }
    }
    return errorMsgs;
  }
  
}
