/*
 * Moves a folder record (root element fascicolo), its subfolders and the documents filed in them
 * to a new responsible person and office, the RPA reference. It works either on one folder chosen
 * by physical number or on a saved selection of folders, and it writes an XML report step by step.
 * The public entry picks the mode. Each mode loads the folder, checks edit rights, resolves the
 * new office and person in the structure database, and then calls the recursive folder walk. That
 * walk updates each record through the per-document transfer and finally updates the folder
 * itself. Progress and the report live in the shared observer: its customData holds the resoconto
 * document while work runs, and at the end it is swapped for a "PRINT_XML|" string, so setObserver
 * must be called first and the counter setters must run before the counter increments.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.ext.Decorated;
import it.quarozo.apps.generic.ext.xData;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TrasferimentoFascicoli extends Decorated {

	private static Log log = LogFactory.getLogger(TrasferimentoFascicoli.class);
        
        /**
         * Result codes of trasferisciDocumento. The folder walk treats only TRASF_DOC_OK and
         * TRASF_NON_NEC as success, and any other code keeps the enclosing folder from being
         * transferred.
         */
        private static final int TRASF_DOC_OK			=	0;
        private static final int SAVE_DOC_ERROR			=	1;
        private static final int PARSER_UPDATE_DOC		=	3;
        private static final int LOCK_DOC_ERROR    		=	4;
        private static final int LOAD_DOC_ERROR			=	5;
        private static final int TRASF_NON_NEC			=	6;
                
        /**
         * Character encoding handed to the Struttura used for the new RPA lookup.
         */
        private static final String ENCODING = "iso-8859-1";
        
        /**
         * Progress sink and carrier of the report. Its customData first holds resoconto and is
         * replaced by a string when a run ends; only updateObserver and openStat check it for
         * null.
         */
        ServerObserver observer = null;
	
	/**
	 * Shared connection. The structure lookup switches it to the structure database, and
	 * restoreConnect must follow before other records are read through it.
	 */
	Connessione			connessione;
	/**
	 * Operator name written into each history entry that trasferisciDocumento appends.
	 */
	String				operatore;
        /**
         * Identity and rights of the current user, passed unchanged to Rights.userCanEditDoc.
         * cod_sede also goes to the RPA lookup, and codPersona is stored as cod_operatore in
         * history entries and compared with mail recipients.
         */
        String				cod_sede;
	String				codUff;
	String				codPersona;
        String                          doceditUOR;
	String				specificAppCode;
	String				specificDbCode;
	String				groups;
        String                          mansioni;
	String				multiSocieta;
	String				personalRightsEnc;       
	PersonalRights			personalRights;	
	/**
	 * Date and time taken once when a run starts, so every history entry of that run carries the
	 * same stamp.
	 */
	String				data;
	String				ora;
        /**
         * Physical number of the top-level folder: the one the user chose, or in selection mode
         * the folder now being processed. The recursive walk compares against it so that counters
         * and failure items are written only for that folder.
         */
        Integer                         originalPhysDoc;
	
	/**
	 * Progress totals; docsProcessati is reset at the start of each run and incremented by the
	 * folder walk.
	 */
	int				docsTotali;
	int				docsProcessati;
	
	/**
	 * Report document. Its root carries the counters locked, transferred, failed and
	 * trasf_non_nec, plus physDoc, as attributes, and it gets one item child per step.
	 */
	XMLDocumento			resoconto = new XMLDocumento(DocumentHelper.createElement("resoconto"));
        
        String 				packageName;
        String				appName;
	/**
	 * Flags compared as exact strings. mantieniRPADocInFasc must equal "Si" to keep documents
	 * whose RPA differs from the folder's. checkNomi must equal "si" to also require matching
	 * names before a record counts as already transferred.
	 */
	String				mantieniRPADocInFasc;
	String				checkNomi;
	/**
	 * Passed to the builder of the notification mail body.
	 */
	String				classifFormat;
        
        /**
         * RPA office and person codes of the top-level folder being transferred, set while loading
         * it. trasferisciDocumento compares each document's RPA with them when
         * mantieniRPADocInFasc is "Si".
         */
        String                          oldUOR=null;
        String                          oldRPA=null;
	
	/**
	 * Only stores the settings. No observer is set here, and data, ora and the report counters are
	 * filled in when a transfer starts.
	 */
	public TrasferimentoFascicoli( Connessione	connessione,
                                       String		cod_sede,
                                       String		codUff,
                                       String		codPersona,
                                       String		doceditUOR,
                                       String		operatore,
                                       String		specificAppCode,
                                       String		specificDbCode,
                                       String		groups,
				       String		personalRightsEnc,
				       PersonalRights	personalRights,
				       String		packageName,
				       String		appName,
				       String		mantieniRPADocInFasc,
				       String		checkNomi,
				       String		classifFormat, 
				       xData		extra,
                                       String           mansioni,
				       String		multiSocieta) throws Exception {		
		
		
		this.connessione=connessione;
		this.operatore=operatore;
		this.specificAppCode=specificAppCode;
		this.specificDbCode=specificDbCode;
		this.groups=groups;
                this.mansioni=mansioni;
		this.multiSocieta=multiSocieta;
		this.personalRightsEnc=personalRightsEnc;
		this.personalRights=personalRights;
                this.cod_sede           = cod_sede;
                this.codUff=codUff;
                this.codPersona=codPersona;
                this.doceditUOR=doceditUOR;
		
                this.packageName=packageName;
                this.appName=appName;
		this.mantieniRPADocInFasc=mantieniRPADocInFasc;
		this.checkNomi=checkNomi;
		this.classifFormat=classifFormat;
		
	}


	/**
	 * Same as the full constructor, with extra passed as null.
	 */
	public TrasferimentoFascicoli( Connessione	connessione,
                                       String		cod_sede,
                                       String		codUff,
                                       String		codPersona,
                                       String		doceditUOR,
                                       String		operatore,
                                       String		specificAppCode,
                                       String		specificDbCode,
                                       String		groups,
				       String		personalRightsEnc,
				       PersonalRights		personalRights,
				       String		packageName,
				       String		appName,
				       String		mantieniRPADocInFasc,
				       String		checkNomi,
				       String		classifFormat, 
                                       String           mansioni,
				       String		multiSocieta) throws Exception {		

            this(   connessione,
                    cod_sede,
                    codUff,
                    codPersona,
                    doceditUOR,
                    operatore,
                    specificAppCode,
                    specificDbCode,
                    groups,
                    personalRightsEnc,
                    personalRights,
                    packageName,
                    appName,
                    mantieniRPADocInFasc,
                    checkNomi,
                    classifFormat,
                    null,
                    mansioni,
                    multiSocieta);
        
        
        }

	

	 
	 /**
	  * Must be called before trasferisciFascicolo, because a run reads and writes
	  * observer.customData without a null check.
	  */
	 public void setObserver(ServerObserver observer) {
		 this.observer = observer;
	 }
	 
	 
	 /**
	  * Chooses the mode. When selRac and klRac are both empty, the single folder given by physDoc
	  * is transferred; otherwise the folders listed in klRac are taken out of the selection
	  * selRac, and physDoc is replaced by each one's number. Both strings must be non-null, since
	  * length() is called on them.
	  */
	 public void trasferisciFascicolo(  String sendMail,
				    String sendMailITF,                                    
				    Integer physDoc, 
				    String newUOR, 
				    String newRPA,
				    String smtpServer,
				    String httpWebServerHost,
				    String httpWebServerHost1,
				    String currentURL,
				    String mittente,
				    String nomeMittente,
				    String selRac,
				    String klRac,
                                    String newTipoUff) throws IOException, DocumentException, SQLException, Exception {

            boolean singleTransfer = ( selRac.length() == 0 && klRac.length() == 0);

            if( singleTransfer )
                    trasferisciSingoloFascicolo( sendMail, sendMailITF, physDoc, newUOR, newRPA, smtpServer, httpWebServerHost, httpWebServerHost1, currentURL, mittente, nomeMittente, selRac, klRac, newTipoUff );
            else  
                    trasferisciSelezioneFascicoli( sendMail, sendMailITF, physDoc, newUOR, newRPA, smtpServer, httpWebServerHost, httpWebServerHost1, currentURL, mittente, nomeMittente, selRac, klRac, newTipoUff);
	 }
		 
	 
	 /**
	  * Runs five reported steps in order: load, rights check, count, new RPA lookup and the
	  * recursive transfer. It stops at the first failed step after turning the report into its
	  * final string. The two notification mails come after a successful transfer, and their
	  * failure is only recorded in the report.
	  */
	 private void trasferisciSingoloFascicolo(  String sendMail,
				    String sendMailITF,                                    
				    Integer physDoc, 
				    String newUOR, 
				    String newRPA,
				    String smtpServer,
				    String httpWebServerHost,
				    String httpWebServerHost1,
				    String currentURL,
				    String mittente,
				    String nomeMittente,
				    String selRac,
				    String klRac,
                                    String newTipoUff) throws SQLException, Exception {
		 
		            // Resets progress and installs resoconto as customData before the counter
		            // setters, which cast customData to XMLDocumento.
		            docsProcessati=0;
	                    updateObserver(0);    
	                    observer.customData=resoconto;
                            setCustomDataLocked(0);
	 		    setCustomDataTransferred(0);
	 		    setCustomDataFailed(0);
                            setCustomDataTrasfNonNec(0);
                            setCustomDataPhysDoc(physDoc);
                            // Marks this folder as the top level for trasferisciFascicoloHier,
                            // which updates counters only for the physDoc equal to this value.
                            originalPhysDoc = physDoc;
	                    
	 		    data=GenericUtils.getDataIt(new Date());
	 		    ora=GenericUtils.getOra(new Date());
	 	    		           
	 		    // Each step adds an item and sets its descr, then its esito once the step's
	 		    // outcome is known; item always refers to the latest step.
	 		    Element item = addItem(); 
	 		    item.addAttribute("descr","Caricamento fascicolo");
	 		    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Caricamento fascicolo");
                            
	 		    String codFasc = null;
                            XMLDocumento document = null;
                            String oldUORname;
                            String oldRPAname;
	 		    try {
	 			    Documento documento = new Documento(connessione);
	 			    Doc doc = documento.getPhysDoc(physDoc);	 						    
	 			    document=new XMLDocumento(doc.XML());
				    
                                    // Takes the folder's current RPA reference. A folder without
                                    // one leaves el null, and the resulting exception is reported
                                    // as a failed load.
                                    Element el = (Element)document.selectSingleNode("//fascicolo/rif_interni/rif[@diritto=\"RPA\"]");
                                            
                                    // Stored in the fields so that trasferisciDocumento can
                                    // compare each document's RPA with the folder's.
                                    oldUOR = el.attributeValue("cod_uff");
                                    oldRPA = el.attributeValue("cod_persona");
                                    oldUORname = el.attributeValue("nome_uff");
                                    oldRPAname = el.attributeValue("nome_persona");
                                       
	 			    // The folder number is the prefix used by the searches below.
	 			    codFasc=document.getRootElement().attributeValue("numero");
	 			    item.addAttribute("esito","positivo");
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e); 
	 			    item.addAttribute("esito","negativo");
	 			    // Replacing customData with the string ends the report. addItem and the
	 			    // counter methods cast customData to XMLDocumento, so every failure path
	 			    // returns right after this.
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
                            }
	 		    
	 		    
	 		    item = addItem(); 
	 		    item.addAttribute("descr","Verifica dei diritti per il trasferimento");
	 		    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Verifica dei diritti per il trasferimento");
	 		    try {	
	 			    Rights rights=new Rights();
	 			    boolean can_tr=rights.userCanEditDoc( document, 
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
	 			    // A denial is turned into an exception so it shares the failure path of an
	 			    // error thrown by the check itself.
	 			    if (!can_tr)
	 				    throw new Exception();
	 			    item.addAttribute("esito","positivo");		
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e);
	 			    item.addAttribute("esito","negativo");
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
	 		    }
	 		    
	 		    item = addItem(); 
	 		    item.addAttribute("descr","Ricerca dei documenti/fascicoli da trasferire");
	 		    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Ricerca dei documenti/fascicoli da trasferire");
	 		    // Local count that shadows the docsTotali field; it only sizes the progress bar.
	 		    int docsTotali=0;
	 		    try {
	 			    Selezione selezione=new Selezione(connessione);
	 			    
	 			    // Three alternatives joined with OR: documents filed under codFasc, folders
	 			    // whose number is codFasc followed by a dot and more, and documents filed
	 			    // under such folders. In each, the office code and the person code are joined
	 			    // by adj to a diritto of RPA, and they must equal the folder's current RPA.
	 			    String query =	"("		+ 
	 						"[doc_rifinternirifcodfasc]=" + codFasc		+
	 							" AND "		+
	 						"(("			+
	 						  "[doc_rifinternirifcoduff]=" + oldUOR		+
	 						") adj (" 		+
	 						  "[doc_rifinternirifdiritto]=RPA" 		+
	 						"))"			+
	 							" AND "		+
	 						"(("			+
	 						  "[doc_rifinternirifcodpersona]=" + oldRPA	+
	 						") adj (" 		+
	 						  "[doc_rifinternirifdiritto]=RPA" 		+
	 						"))"			+
	 					")"			+	
	 						" OR"		+
	 						"([fasc_numero]=" + codFasc	+ ".*" 	+ 
	 							" AND "						+			
	 								"(("				+
	 								  "[fasc_rifinternirifcoduff]=" + oldUOR	+
	 									") adj (" 		+
	 								  "[fasc_rifinternirifdiritto]=RPA" 		+
	 									"))"			+
	 										" AND "		+
	 								"(("					+
	 								  "[fasc_rifinternirifcodpersona]=" + oldRPA	+
	 									") adj (" 		+
	 								  "[fasc_rifinternirifdiritto]=RPA" 		+
	 									"))"			+	
	 						")"	 	+ 
	 								" OR "		+ 
	 						"([doc_rifinternirifcodfasc]=" + codFasc + ".*"			 		+ 
	 							" AND "							+
	 							"(("				+
	 							  "[doc_rifinternirifcoduff]=" + oldUOR	+
	 							") adj (" 		+
	 								"[doc_rifinternirifdiritto]=RPA" 	+
	 							"))"				+
	 								" AND "					+
	 							"(("				+
	 							  "[doc_rifinternirifcodpersona]=" + oldRPA	+
	 							") adj (" 		+
	 								"[doc_rifinternirifdiritto]=RPA" 	+
	 							"))"				+
	 						")";	 		     
	 						    			    
	 			    // Search returns the number of hits, and the +1 counts the folder itself. For
	 			    // example, 3 documents directly in it, 1 subfolder and 2 documents in that
	 			    // subfolder give 6 hits, so docsTotali is 7.
	 			    docsTotali = selezione.Search( query, null, "", 0, 0)+1;
	 			    item.addAttribute("esito","positivo");
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e);
	 			    item.addAttribute("esito","negativo");
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
	 		    }
	 		    
	 		    // openStat checks for a null observer, unlike the customData writes above.
	 		    openStat(docsTotali);
	 		    
	 		    Struttura struttura = null;
	 		    String lookupResult = null;
	 		    String nome_persona = null;
	                    String nome_uff = null;
                            String cod_persona = null;
	                    String cod_uff = null;
	 		    
	 		    item = addItem();
	 		    item.addAttribute("descr","Verifica parametri UOR-RPA");
	 		    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Verifica parametri UOR-RPA");
	 		    try {
	 			    // The lookup runs against the structure database. restoreConnect follows on
	 			    // both the success and the failure path, so later record reads use the
	 			    // previous database again.
	 			    connessione.connect(connessione.getDbStruttur());
	 			    struttura  = new Struttura(null,
	 					    		       null,
	 					    		       ENCODING);
	 			    
	 			    // Resolves the requested person and office, with cod_sede and newTipoUff, into
	 			    // one result string. The four values written into records are read from that
	 			    // result rather than taken from newRPA and newUOR directly.
	 			    lookupResult = struttura.lookupRifInterni(   connessione,			    					     
	 				    					                 newRPA,    
	 									                 newUOR, 
	 							                                 cod_sede, 
                                                                                         newTipoUff);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): lookupResult: "+lookupResult);
	 			    
	 			    nome_persona = struttura.getNomePersona(lookupResult);
	 			    nome_uff = struttura.getNomeUff(lookupResult);
	 			    cod_persona = struttura.getCodPersona(lookupResult);
	 			    cod_uff = struttura.getCodUff(lookupResult);
	 			    
	 			    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): nome_persona: "+nome_persona);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): nome_uff: "+nome_uff);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): cod_persona: "+cod_persona);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): cod_uff: "+cod_uff);
                                    log.debug("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): newTipoUff: "+newTipoUff);
	                
	 			    item.addAttribute("esito","positivo");
	 			    connessione.restoreConnect();
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e);
	 			    item.addAttribute("esito","negativo");
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
                                    connessione.restoreConnect();
	 			    return;
	 		    }
	 		    
	 		    item = addItem();
	 		    item.addAttribute("descr","Inizio trasferimento");
	 		    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Inizio trasferimento");
	 		    try {	 			
                                    // With singleTrasf true, the walk advances the progress bar
                                    // after every record inside the folders, in line with the
                                    // docsTotali counted above.
                                    trasferisciFascicoloHier(sendMail, physDoc, nome_persona, nome_uff, cod_persona, cod_uff, true, newTipoUff);
	 			    item = addItem();
	 			    item.addAttribute("descr","Fine trasferimento");
	 			    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Fine trasferimento");
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e);
	 			    item = addItem();
	 			    item.addAttribute("descr","Trasferimento interrotto");
	 			    log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Trasferimento interrotto");
	 			    // The exception message becomes the esito. trasferisciFascicoloHier wraps its
	 			    // errors with Exception(Throwable), so this is the original exception's class
	 			    // name and message.
	 			    item.addAttribute("esito",e.getMessage());
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
	 		    }
                  
	 		    // Notifies the new RPA only when mails are enabled and the new RPA is not the user
	 		    // doing the transfer. The body is built from the folder as loaded before the
	 		    // transfer; the header names the old and the new person with their offices.
	 		    if (sendMail.equals("true") && !codPersona.equals(cod_persona))	{			 
                            item = addItem();
                            item.addAttribute("descr", "Invio email di notifica a RPA");
                            log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Invio email di notifica a RPA");
                            try {
                                EMail email = new EMail(connessione, smtpServer, packageName, appName);

                                Protocollo protocollo = new Protocollo(document, true, (currentURL.indexOf(".jsp") != -1), packageName, appName);											
                                String header = Protocollo.getHeaderTrasfFascicolo( oldRPAname+" ("+oldUORname+")",
                                              nome_persona+" ("+ nome_uff+")" );
                                String body = protocollo.getBodyForEmailFascicolo(  httpWebServerHost,
                                                                                    httpWebServerHost1,
                                                                                    currentURL,
                                                                                    connessione.getDb(),
                                                                                    classifFormat );

                                // The new RPA's code from the lookup is given as recipient.
                                email.sendWithMatricola(protocollo.getMailSubject("TRASF. FASC."), header+"\n"+body, mittente, cod_persona, nomeMittente);						
                                item.addAttribute("esito", "positivo");
                            } catch (Exception e) {
                                log.error("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): got exception:", e);
                                // A mail failure is recorded but neither stops nor undoes the
                                // transfer.
                                item.addAttribute("esito", "negativo");
                            }
                        }
	                             
		    // The ITF person is read from the folder as loaded before the transfer.
		    RifInterni rifInterni = new RifInterni(document);	
		    String itfMatricola = rifInterni.getITFCodPersona();                    
	                             
		    // Sent only when both mail flags are "true", the folder has an ITF person, and that
		    // person is not the current user. getITFCodPersona must return a non-null string,
		    // since length() is called on it.
		    if (sendMail.equals("true") && sendMailITF.equals("true") && itfMatricola.length() > 0 && !itfMatricola.equals(codPersona))	{	 		             
                        item = addItem();
                        item.addAttribute("descr", "Invio email di notifica a ITF");
                        log.info("TrasferimentoFascicoli.trasferisciSingoloFascicolo(): Invio email di notifica a ITF");
                        try {
                                EMail email = new EMail(connessione, smtpServer, packageName, appName);

                                Protocollo protocollo = new Protocollo(packageName, appName, document);						
                                String header = Protocollo.getHeaderTrasfFascicolo( oldRPAname+" ("+oldUORname+")",
                                                                                    nome_persona+" ("+ nome_uff+")" );	                                                                                    
                                String doc_body = protocollo.getBodyForEmailFascicolo(  httpWebServerHost,
                                                                                        httpWebServerHost1,
                                                                                        currentURL,
                                                                                        connessione.getDb(),
                                                                                        classifFormat );
		                String body = header+"\n"+doc_body;			                  
		                email.sendWithMatricola(protocollo.getMailSubject("ITF - Trasferimento fasc."), body, mittente, itfMatricola, nomeMittente);						
                                item.addAttribute("esito", "positivo");
                        } catch (Exception e) {
                                log.error("",e);
                                item.addAttribute("esito", "negativo");
                            }
                    }
	 		    
	 		    // Success path: the report becomes the final string in the same way as on failure.
	 		    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	  }
	 
	 
	 
	  /**
	   * Transfers each folder whose position is listed in klRac, out of the result of the saved
	   * query selRac. Rights are checked per folder and a denied folder is skipped, while an error
	   * loading or walking any folder ends the whole run. Mails to the new RPA are collected into
	   * one message sent after the loop.
	   */
	  private void trasferisciSelezioneFascicoli(String sendMail, 
						     String sendMailITF,                                   
						     Integer physDoc, 
						     String newUOR, 
						     String newRPA,
						     String smtpServer,
						     String httpWebServerHost,
						     String httpWebServerHost1,
						     String currentURL,
						     String mittente,
						     String nomeMittente,
						     String selRac,
						     String klRac,
                                                     String newTipoUff) throws SQLException, Exception {							     
	 		    // Same reset as in single mode, but physDoc is not written to the report, since it
	 		    // changes with every folder.
	 		    docsProcessati=0;
	                    updateObserver(0);    
	                    observer.customData=resoconto;
	                    setCustomDataLocked(0);
	 		    setCustomDataTransferred(0);
	 		    setCustomDataFailed(0);
                            setCustomDataTrasfNonNec(0);
	 		    
	 		    data=GenericUtils.getDataIt(new Date());
	 		    ora=GenericUtils.getOra(new Date());
	 	    
	 		    Element item = addItem(); 
	 		    item.addAttribute("descr","Numero di fascicoli selezionati");
	 		    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Numero di fascicoli selezionati");
	 		    int index=0;
	 		    docsTotali=0;
	 		    // klRac wraps each selected number between two separators, so counting separators
	 		    // and halving gives the number of folders. For example, "x}{7}{y}{12}{z" has four
	 		    // separators and gives 2.
	 		    String separator="}{";
	 		    while ((index=klRac.indexOf(separator, index)) != -1) {
	 			    // Stepping by one still finds each separator exactly once, because "}{" cannot
	 			    // overlap itself.
	 			    index++;    			    
	 			    docsTotali++;
	 		    }
	 		    docsTotali/=2;
	 		    
	 		    openStat(docsTotali);
	 		    
	 		    item.addAttribute("esito", "trovati... "+Integer.toString(docsTotali));
	 		    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): trovati... "+Integer.toString(docsTotali));
	 		    
	 		    item = addItem(); 
	 		    item.addAttribute("descr","Recupero della selezione");	    
	 		    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Recupero della selezione");
	 		    QueryResult qr=null;
	 		    try {
	 			    // Fetches the result of the saved selection, so the numbers in klRac can be
	 			    // turned into physical record numbers.
	 			    qr = connessione.getBroker().getQuery( connessione.getConnection(), 
	 				    					       connessione.getDb(),	 						
	 				    					       selRac);		 			
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): got exception:", e);
	 			    item.addAttribute("esito","negativo");
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
	 		    }
	 		    		 		    
	 		    item.addAttribute("esito", "positivo");
			    openStat(docsTotali);
	 		    
	 		    Struttura struttura = null;
	 		    String lookupResult = null;
	 		    String nome_persona = null;
	                    String nome_uff = null;
                            String cod_persona = null;
                            String cod_uff = null;
	 		    
	 		    item = addItem();
	 		    item.addAttribute("descr","Verifica parametri UOR-RPA");
	 		    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Verifica parametri UOR-RPA");
	 		    try {
	 			    // Same structure-database lookup as in single mode, with the same restore on
	 			    // both paths.
	 			    connessione.connect(connessione.getDbStruttur());
	 			    struttura = new Struttura(null,
	 					    		      null,
	 					    		      ENCODING);
	 			    
	 			    lookupResult = struttura.lookupRifInterni( connessione,			    					     
	 				    					               newRPA,    
	 							                       newUOR, 
	 							                       cod_sede, 
                                                                               newTipoUff );
	 			    log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): lookupResult: "+lookupResult);
	 			    
	 			    nome_persona = struttura.getNomePersona(lookupResult);
	 			    nome_uff = struttura.getNomeUff(lookupResult);
	 			    cod_persona = struttura.getCodPersona(lookupResult);
	 			    cod_uff = struttura.getCodUff(lookupResult);
	 			    
	 			    log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): nome_persona: "+nome_persona);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): nome_uff: "+nome_uff);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): cod_persona: "+cod_persona);
	 			    log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): cod_uff: "+cod_uff);
	                                log.debug("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): newTipoUff: "+newTipoUff);
	                
	 			    item.addAttribute("esito","positivo");
	 			    connessione.restoreConnect();
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): got exception:", e);
	 			    item.addAttribute("esito","negativo");
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    connessione.restoreConnect();
	 			    return;
	 		    }
	 		    
	 		    item = addItem();
	 		    item.addAttribute("descr","Inizio trasferimento");
	 		    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Inizio trasferimento");
	 		    String rpaMail="";
	 		    // Decided once for the whole run, because the new RPA is the same for every
	 		    // folder.
	 		    boolean invioEmailRPA = sendMail.equals("true") && !codPersona.equals(cod_persona) ;
	 		    try {					
	 			    index=0;
	 			    // Parses klRac in the same way as the count above: skip a separator, read the
	 			    // number up to the next separator, then skip that one too. With
	 			    // "x}{7}{y}{12}{z" the numbers read are 7 and 12.
	 			    while ((index=klRac.indexOf(separator, index)) != -1) {
	 				    index+=2;
	 				    int index1 = klRac.indexOf(separator, index);				    
	 				    // The number is counted back from the end of the result; with qr.elements
	 				    // equal to 10 and a number of 7, the position is 3.
	 				    int pos = qr.elements - Integer.parseInt(klRac.substring(index, index1));				    
	 				    index = index1+2;
	 				    
	 				    // Each selected folder becomes the top level for the walk, so its counters
	 				    // and failure item are recorded. The physDoc passed by the caller is
	 				    // discarded.
	 				    originalPhysDoc = physDoc = new Integer(connessione.getBroker().getNumDoc( connessione.getConnection(), 
	 										              	       connessione.getDb(),	 						
	 										              	       qr, 
	 										              	       pos));
	 				
	 				    Documento documento = new Documento(connessione);
	 				    Doc doc = documento.getPhysDoc(physDoc);	 						    
	 				    XMLDocumento document = new XMLDocumento(doc.XML());
					  
                                            // A folder without an RPA reference throws here,
                                            // outside the rights try, and so stops the whole loop.
                                            Element el = (Element)document.selectSingleNode("//fascicolo/rif_interni/rif[@diritto=\"RPA\"]");
                                            
                                            // Overwritten for each folder, so trasferisciDocumento
                                            // compares with the current folder's RPA.
                                            oldUOR = el.attributeValue("cod_uff");
                                            oldRPA = el.attributeValue("cod_persona");
                                            String oldUORname = el.attributeValue("nome_uff");
                                            String oldRPAname = el.attributeValue("nome_persona");
                                       
	 				    String codFasc=document.getRootElement().attributeValue("numero");
	 				    item = addItem();				    
	 				    item.addAttribute("descr","Check diritti trasf. "+codFasc);
	 				    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Check diritti trasf. "+codFasc);
					    
	 				    try {	
	 					    Rights rights = new Rights();
	 					    boolean can_tr = rights.userCanEditDoc( document, 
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
	 					    if (!can_tr)
	 						    throw new Exception();
	 					    item.addAttribute("esito","positivo");		
	 				    } catch (Exception e) {
	 					    // A denied or failing rights check only marks this folder negative and
	 					    // moves on; the failed counter is not incremented for it.
	 					    item.addAttribute("esito","negativo");
	 					    continue;
	 				    }				    
					    
	 				    				    
                                            // With singleTrasf false, progress advances only when
                                            // a folder or subfolder reaches its own transfer step,
                                            // not after every record.
                                            trasferisciFascicoloHier( sendMail,
                                                                      physDoc,
                                                                      nome_persona,
                                                                      nome_uff,
                                                                      cod_persona,
                                                                      cod_uff,
                                                                      false,
                                                                      newTipoUff);
	 				    		    
	 				    // The body is built from the folder as loaded before the walk and appended
	 				    // whatever the walk returned. The single mail therefore lists every folder
	 				    // that passed the rights check, separated by blank lines.
	 				    if (invioEmailRPA)	{				    	
	 					    Protocollo protocollo = new Protocollo(document, true, (currentURL.indexOf(".jsp")!=-1), packageName, appName) ;
	 					    rpaMail+=protocollo.getBodyForEmailFascicolo(httpWebServerHost,httpWebServerHost1,currentURL,connessione.getDb(),classifFormat)+"\n\n\n";  		
	 				    }
	 				    
	 				    RifInterni rifInterni = new RifInterni(document);	
	 				    String itfMatricola = rifInterni.getITFCodPersona();                    
	                                             
                                    		
                                    // Unlike the RPA mail, one ITF mail is sent per folder,
                                    // immediately.
                                    if (sendMail.equals("true") && sendMailITF.equals("true") && itfMatricola.length() > 0 && !itfMatricola.equals(codPersona)) {	 		             
                                            item = addItem();
                                             item.addAttribute("descr", "Invio email di notifica a ITF");
                                             log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Invio email di notifica a ITF");
                                             try {
                                                 EMail email = new EMail(connessione, smtpServer, packageName, appName);

                                                 Protocollo protocollo = new Protocollo(packageName, appName, document);						
                                                 String header = Protocollo.getHeaderTrasfFascicolo( oldRPAname+" ("+oldUORname+")",
                                                                                                     nome_persona+" ("+ nome_uff+")" );	                                                                                    
                                                 String doc_body = protocollo.getBodyForEmailFascicolo(  httpWebServerHost,
                                                                                                         httpWebServerHost1,
                                                                                                         currentURL,
                                                                                                         connessione.getDb(),
                                                                                                         classifFormat );
                                                 String body = header+"\n"+doc_body;			                  
                                                 email.sendWithMatricola(protocollo.getMailSubject("ITF - Trasferimento fasc."), body, mittente, itfMatricola, nomeMittente);						
                                                 item.addAttribute("esito", "positivo");
                                             } catch (Exception e) {
                                                 log.error("",e);
                                                 item.addAttribute("esito", "negativo");
                                             }
                                         }				    
	 			    }
	 			    
	 			    item = addItem();
	 			    item.addAttribute("descr","Fine trasferimento");
	 			    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Fine trasferimento");
	 			    
	 		    } catch (Exception e) {
	 			    log.error("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): got exception:", e);
	 			    item = addItem();
	 			    item.addAttribute("descr","Trasferimento interrotto");
	 			    item.addAttribute("esito",e.getMessage());
	 			    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();
	 			    return;
	 		    }
	 		    
	 		    // Reached only when the loop ended without an exception; rpaMail holds one body
	 		    // per folder.
	 		    if (invioEmailRPA) {
	 			    item = addItem(); 
	 			    item.addAttribute("descr","Invio email di notifica a RPA");
	 			    log.info("TrasferimentoFascicoli.trasferisciSelezioneFascicoli(): Invio email di notifica a RPA");
	 			    try {
	 				    EMail email = new EMail(connessione, smtpServer, packageName, appName);
	 				    String header = "Notifica automatica di trasferimento fascicoli.";
	 				    email.sendWithMatricola("Notifica automatica di trasferimento fascicoli", header+"\n"+rpaMail, mittente, cod_persona, nomeMittente);						
	 				    item.addAttribute("esito", "positivo");
	 			    } catch (Exception e) {
	 				    log.error("",e);
	 				    item.addAttribute("esito", "negativo");
	 			    }
	 		    }	            
	 		    observer.customData = "PRINT_XML|"+resoconto.getStringDocument();  	
	 		    
	  } 


        /**
         * Works depth first. It transfers the subfolders recursively, then the documents filed in
         * the folder, and then the folder itself, but only if all of those succeeded or needed
         * nothing. It returns true when the folder ends up with the new RPA or already had it.
         * Example: if one document of a subfolder fails to save, that subfolder returns false; the
         * parent's own documents are still processed, but the parent is not transferred, and as
         * the top level it adds one to failed.
         */
        public boolean trasferisciFascicoloHier(String sendMail, 
                                           Integer physDoc,
                                           String nome_persona,
                                           String nome_uff,
                                           String cod_persona,
                                           String cod_uff,
                                           boolean singleTrasf,
                                           String tipo_uff) throws IOException, DocumentException, SQLException, Exception {                    
            
            try {  
                    Documento documento = new Documento(connessione);
                    Doc doc = documento.getPhysDoc(physDoc);	 						    
                    // Reloads the folder by physDoc, so each recursion level reads its own RPA.
                    XMLDocumento document = new XMLDocumento(doc.XML());
                    
                    
                    Element el = (Element)document.selectSingleNode("//fascicolo/rif_interni/rif[@diritto=\"RPA\"]");
                                            
                    // Locals shadowing the fields. The searches here use this folder's RPA, while
                    // trasferisciDocumento still compares with the top-level folder's values held
                    // in the fields.
                    String oldUOR = el.attributeValue("cod_uff");
                    String oldRPA = el.attributeValue("cod_persona");
                                       
	 	    String codFasc=document.getRootElement().attributeValue("numero");
                    
                    Selezione selezione=new Selezione(connessione);
                    
                    // Subfolder pattern: codFasc, a dot and five ? characters, which is narrower
                    // than the .* of the counting query. Only subfolders whose RPA equals this
                    // folder's are found.
                    String query =  "[fasc_numero]=" +codFasc + ".???" + "?? AND "                 + 
                                    "(("			+
                                    "[fasc_rifinternirifcoduff]=" + oldUOR		+
                                    ") adj (" 		+
                                    "[fasc_rifinternirifdiritto]=RPA" 		+
                                    "))"			+
                                            " AND "		+
                                    "(("					+
                                    "[fasc_rifinternirifcodpersona]=" + oldRPA	+
                                    ") adj (" 		+
                                    "[fasc_rifinternirifdiritto]=RPA" 		+
                                    "))";
                    // Search returns the hit count and keeps the result in selezione, which
                    // getNumDoc reads by position.
                    int numSottoFasc = selezione.Search( query, null, "", 0, 0);         
                    
                    int pDocFasc;
                    
                    boolean canTrasfFasc = true;
                    for( int j=0 ; j<numSottoFasc ; j++ ) {
                        pDocFasc=connessione.getBroker().getNumDoc( connessione.getConnection(), 
                                                                    connessione.getDb(),	 						
                                                                    selezione.getQueryResult(), 
                                                                    j);
                        // The recursive call comes first in the &&, so every subfolder is
                        // attempted even after an earlier one has failed.
                        canTrasfFasc = trasferisciFascicoloHier(sendMail, 
                                                        new Integer(pDocFasc), 
                                                        nome_persona, 
                                                        nome_uff, 
                                                        cod_persona, 
                                                        cod_uff,
                                                        singleTrasf,
                                                        tipo_uff) && canTrasfFasc; 
                    }
                    
                    // A fresh Selezione, because the document loop below reads its positions from
                    // getQueryResult of this search.
                    selezione = new Selezione(connessione);
                    
                    query =	"[doc_rifinternirifcodfasc]=" + codFasc		+
                            " AND "		+
                            "(("			+
                              "[doc_rifinternirifcoduff]=" + oldUOR		+
                            ") adj (" 		+
                              "[doc_rifinternirifdiritto]=RPA" 		+
                            "))"			+
                                " AND "		+
                            "(("			+
                              "[doc_rifinternirifcodpersona]=" + oldRPA	+
                            ") adj (" 		+
                              "[doc_rifinternirifdiritto]=RPA" 		+
                            "))";
                            
                    int numDocsInFasc = selezione.Search( query, null, "", 0, 0); 
                    int res;
                    // Positions are 0-based, hence i-1. A physdoc of 0 tells trasferisciDocumento
                    // to read the number from the selection.
                    for(int i=1 ; i<=numDocsInFasc ; i++ ) {
                        res = trasferisciDocumento( 0, 
                                    selezione, 
                                    i-1, 
                                    nome_persona, 
                                    nome_uff, 
                                    cod_persona, 
                                    cod_uff, 
                                    operatore, 
                                    codPersona, 
                                    tipo_uff );
                        // Any result other than done or not needed blocks the folder's own
                        // transfer, but the remaining documents are still processed.
                        if (res != TRASF_DOC_OK && res != TRASF_NON_NEC)
                            canTrasfFasc = false;  
                        //se devo trasferire più di un fascicolo non aggiorno la status bar fino ad aver trasferito tutto 
                        if (singleTrasf) 
                            updateObserver(++docsProcessati);                        
                    }
                    // The folder itself goes through the same per-record transfer, so its RPA
                    // reference and history get the same update.
                    if ( canTrasfFasc ) {
                        res = trasferisciDocumento( physDoc, 
                                    null, 
                                    0, 
                                    nome_persona, 
                                    nome_uff, 
                                    cod_persona, 
                                    cod_uff, 
                                    operatore, 
                                    codPersona, 
                                    tipo_uff );
                        // Counters count only top-level folders; subfolders affect them through
                        // the return value. LOCK_DOC_ERROR maps to locked, and every other failure
                        // maps to failed.
                        if (physDoc.intValue()==originalPhysDoc.intValue()) {
                            if( res == TRASF_DOC_OK )
                                addCustomDataTransferred();
                            else if( res == TRASF_NON_NEC )
	                        addCustomDataTrasfNonNec();        
	                    else if( res == LOCK_DOC_ERROR )
                                addCustomDataLocked();
                            else 
                                addCustomDataFailed();
                        }
                        // Progress advances for every folder that reaches this step, in both modes
                        // and at every level.
                        updateObserver(++docsProcessati);  
                        if( res == TRASF_DOC_OK || res == TRASF_NON_NEC )
                            return true;
                        else
                            return false;
                    }    
                    else { 
                        // Only the top-level folder gets a report item and a failed count here; a
                        // blocked subfolder just returns false.
                        if (physDoc.intValue()==originalPhysDoc.intValue()) {
                            Element item = addItem(); 
		            item.addAttribute("descr","Trasferimento fascicolo "+codFasc);
                            item.addAttribute("esito","negativo");
                            log.error("TrasferimentoFascicolo.trasferimentoFascicolo(): Trasferimento fascicolo "+codFasc+"negativo");
                            addCustomDataFailed();                            
                        }  
                        return false;
                    }                      
            } catch (Exception e) {
		log.error("TrasferimentoFascicolo.trasferimentoFascicolo(): catched exception:",e);
                // Wrapping keeps the cause, and the cause's toString becomes the message that the
                // callers put in the report.
                throw new Exception(e);
            }
        }


	/**
	 * Builds an XMLDocumento from XML text; a DocumentException from it propagates to the caller.
	 */
	public XMLDocumento _buildDocument(String s_xmlData) throws DocumentException {
                return new XMLDocumento(s_xmlData);                      
        }
           	
	
	/**
	 * Loads and locks one record, by _physdoc or, when that is 0, by position pos in selection. It
	 * then rewrites the record's RPA reference to the new person and office and appends a history
	 * entry. It returns TRASF_NON_NEC when nothing needs changing; LOAD_DOC_ERROR,
	 * PARSER_UPDATE_DOC or SAVE_DOC_ERROR for the step that failed; otherwise TRASF_DOC_OK. Every
	 * failure and early return unlocks first.
	 */
	private int trasferisciDocumento( int _physdoc, 
                                          Selezione selezione,
                                          int pos,
                                          String nome_persona,
                                          String nome_uff,
                                          String cod_persona,
                                          String cod_uff,
                                          String operatore,
                                          String cod_operatore,
                                          String tipo_uff ) throws Exception {


            int physdoc = _physdoc;
            // Root element name; it starts as "doc" and is replaced by the real name once the
            // record is loaded.
            String iu = "doc";		 	
            XmlDoc xDoc = null;
            // The item is created before loading, so a load failure is reported too.
            Element item = addItem(); 
            try {
                    if (physdoc==0)
                            physdoc=connessione.getBroker().getNumDoc( connessione.getConnection(), 
                                                                       connessione.getDb(),	 						
                                                                       selezione.getQueryResult(), 
                                                                       pos);

                    item.addAttribute("descr","Trasferimento di "+Integer.toString(physdoc)+" (physdoc)");
                    log.info("TrasferimentoFascicoli.trasferisciDocumento(): Trasferimento di "+Integer.toString(physdoc)+" (physdoc)");
                    
                    // xDoc stays null if construction throws, hence the null check before unlock
                    // in the catch.
                    xDoc = new XmlDoc(null,-1,physdoc,connessione);
                    xDoc.loadAndLock();
            } catch (Exception e5) {
                    log.error("TrasferimentoFascicoli.trasferisciDocumento(): error loading document '"+physdoc+"(physdoc)",e5);


                    item.addAttribute("esito","negativo - errore di caricamento");
                    
                    if (xDoc!=null)
                            xDoc.unlock();

                    return LOAD_DOC_ERROR;
            }
            
 

            XMLDocumento document = xDoc.getDocument();
            try {

                    Element iuEl = document.getRootElement();
                    iu = iuEl.getName();	                     

                    if (iu.equals("fascicolo")) {
                            // For a folder, the descr set above is replaced with the folder
                            // number, since dom4j's addAttribute overwrites an existing attribute
                            // of the same name.
                            item.addAttribute("descr","Trasferimento fascicolo "+iuEl.attributeValue("numero"));
                            log.info("TrasferimentoFascicoli.trasferisciDocumento(): Trasferimento fascicolo "+iuEl.attributeValue("numero"));                            
                    } else {
                            String s = iuEl.attributeValue("num_prot");
                            // A record without num_prot is described by its data_prot date
                            // instead.
                            if (s == null) {
                                    item.addAttribute("descr","Trasferimento documento n.p. del "+GenericUtils.dateFormat(iuEl.attributeValue("data_prot")));
                                    log.info("Trasferimento documento n.p. del "+GenericUtils.dateFormat(iuEl.attributeValue("data_prot")));
                            } else {
                                    item.addAttribute("descr","Trasferimento documento "+s);
                                    log.info("Trasferimento documento "+s);
                            }
                    }
	                                                            

                    // Searched at any depth, and the first rif with diritto RPA is the one
                    // rewritten. A record without one throws on el and is reported as a parse
                    // error.
                    Element el = (Element)document.selectSingleNode("//rif_interni/rif[@diritto=\"RPA\"]");

                    String codPersonaInDoc = el.attributeValue("cod_persona");
                    String codUffInDoc = el.attributeValue("cod_uff");
                    String nomePersonaInDoc = el.attributeValue("nome_persona");
                    String nomeUffInDoc = el.attributeValue("nome_uff");

                    // Already transferred: the codes match and, when checkNomi is "si", the names
                    // match too. For example, with checkNomi set to anything else, a record whose
                    // codes match but whose nome_uff is outdated is left unchanged.
                    if ((codPersonaInDoc.equals(cod_persona)) && (codUffInDoc.equals(cod_uff)) &&
                                ((!checkNomi.equals("si")) || ((checkNomi.equals("si")) && (nomePersonaInDoc.equals(nome_persona)) && (nomeUffInDoc.equals(nome_uff))))) {  


                            item.addAttribute("esito","non necessario");
                            if (xDoc!=null)
                                    xDoc.unlock();
                            return TRASF_NON_NEC;      
                    } else if ( iu.equals("doc")    && 
                                (!codPersonaInDoc.equals(oldRPA) || !codUffInDoc.equals(oldUOR))   && 
                                mantieniRPADocInFasc.equals("Si")
                                ) {
                            // Kept back only when the root is doc, its RPA differs in person or
                            // office from the top-level folder's, and mantieniRPADocInFasc is
                            // "Si".
                            item.addAttribute("esito", "non effettuato (mantieniRPADocInFasc=Si)");
                            if (xDoc != null)
                                    xDoc.unlock();
                            return TRASF_NON_NEC;
                    }


                    // The RPA reference is rewritten in place, with tipo_uff added as well.
                    el.addAttribute("nome_persona", nome_persona);
                    el.addAttribute("nome_uff", nome_uff);
                    el.addAttribute("cod_persona", cod_persona);
                    el.addAttribute("cod_uff", cod_uff);
                    el.addAttribute("tipo_uff", tipo_uff);

                    // The history entry name depends on the record type: responsabilita for
                    // documents, trasferimento for folders. It carries the run's data and ora and
                    // the operator.
                    String storia_el = "responsabilita";
                    if (iu.equals("fascicolo"))
                            storia_el = "trasferimento";
                    Element el1 = DocumentHelper.createElement(storia_el);	
                    el1.addAttribute("nome_persona", nome_persona);
                    el1.addAttribute("nome_uff", nome_uff);
                    el1.addAttribute("cod_persona", cod_persona);
                    el1.addAttribute("cod_uff", cod_uff);
                    el1.addAttribute("data", data);
                    el1.addAttribute("ora", ora);
                    el1.addAttribute("operatore", operatore);
                    el1.addAttribute("cod_operatore", cod_operatore);


                    // Appended to the first storia element; a record without one throws here and
                    // returns PARSER_UPDATE_DOC before anything is saved.
                    el = (Element)document.selectSingleNode("//storia");	    
                    el.add(el1);	    

            } catch (Exception e) {
                    log.error("TrasferimentoFascicoli.trasferisciDocumento(): error transferring document '"+physdoc+"(physdoc)",e);
                    item.addAttribute("esito","negativo - errore parsing documento modificato");
                    if (xDoc!=null)
                            xDoc.unlock();
                    return PARSER_UPDATE_DOC;    	
            }

            try {
                    // The edited tree is written back; only a failure at this point returns
                    // SAVE_DOC_ERROR.
                    xDoc.setDocument(document);
                    xDoc.save();
            } catch (Exception e) {
                    log.error("TrasferimentoFascicoli.trasferisciDocumento(): error saving document '"+physdoc+"(physdoc)",e);
                    item.addAttribute("esito","negativo - errore salvataggio");
                    if (xDoc!=null)
                            xDoc.unlock();
                    return SAVE_DOC_ERROR;
            }
            item.addAttribute("esito","positivo");
            return TRASF_DOC_OK;
	}

	 /**
	  * Progress update that does nothing when no observer is set.
	  */
	 private void updateObserver(int nDoc) {
		if (observer!=null) 
			observer.updateDoc(nDoc);
	 }
	 
	 /**
	  * Sizes the progress bar; does nothing without an observer.
	  */
	 public void openStat(int nStat) {
		 if (observer!=null)
			 observer.openStat(nStat);
	 }
	 
	 /**
	  * The counter setters write their value as an attribute on the report root. They need
	  * customData to be the report document, so they only work between its installation and the
	  * final string swap.
	  */
	 public void setCustomDataLocked(int n) {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 d.getRootElement().addAttribute("locked", Integer.toString(n));		 
	 }
	 
	 public void setCustomDataTransferred(int n) {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 d.getRootElement().addAttribute("transferred", Integer.toString(n));
	 }
	 
	 public void setCustomDataFailed(int n) {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 d.getRootElement().addAttribute("failed", Integer.toString(n));
	 }
         
	 public void setCustomDataTrasfNonNec(int n) {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 d.getRootElement().addAttribute("trasf_non_nec", Integer.toString(n));		 
	 }
         
         /**
          * Records the top-level folder number; n must be non-null, since toString is called on
          * it.
          */
         public void setCustomDataPhysDoc(Integer n) {
	 	 XMLDocumento d = (XMLDocumento) observer.customData;
	 	 d.getRootElement().addAttribute("physDoc", n.toString());
	 }

	 /**
	  * The increments read the attribute back, so the matching setter must have run first, because
	  * Integer.parseInt(null) throws NumberFormatException. Example: locked="2" becomes "3".
	  */
	 public void addCustomDataLocked() {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 int val = Integer.parseInt(d.getRootElement().attributeValue("locked"))+1;
		 d.getRootElement().addAttribute("locked", Integer.toString(val));		 
	 }
	 
	 public void addCustomDataTransferred() {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 int val = Integer.parseInt(d.getRootElement().attributeValue("transferred"))+1;
		 d.getRootElement().addAttribute("transferred", Integer.toString(val));
	 }
	 
	 public void addCustomDataFailed() {
		 XMLDocumento d = (XMLDocumento) observer.customData;
		 int val = Integer.parseInt(d.getRootElement().attributeValue("failed"))+1;
		 d.getRootElement().addAttribute("failed", Integer.toString(val));
	 }
         
	 public void addCustomDataTrasfNonNec() {
                XMLDocumento d = (XMLDocumento) observer.customData;
	 	int val = Integer.parseInt(d.getRootElement().attributeValue("trasf_non_nec"))+1;
	 	d.getRootElement().addAttribute("trasf_non_nec", Integer.toString(val));		 
	 }
	 
	 /**
	  * Appends a new step item, stamped with the current date and time, to the report root and
	  * returns it for the caller to fill with descr and esito.
	  */
	 private Element addItem() {
	 	Element tempResoconto = DocumentHelper.createElement("item");
	 	((XMLDocumento) observer.customData).getRootElement().add(tempResoconto);
	 	tempResoconto.addAttribute("data", GenericUtils.getDataIt(new Date()));
	 	tempResoconto.addAttribute("ora", GenericUtils.getOra(new Date()));
	 	return tempResoconto;
	 }

}
