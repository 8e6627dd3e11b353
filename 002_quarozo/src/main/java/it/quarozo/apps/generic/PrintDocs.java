/*
 * Serves two separate jobs. printDocs exports the documents of a query result: it takes the XML
 * embedded in each record, checks whether the user may see it, and writes each visible one to a
 * temporary file, reporting progress and finally the file path to the observer. mergeModel fills a
 * template by replacing tag tokens with context variables or values read from an XML document,
 * recursing into blocks that may repeat. The block logic shares alreadyExploredFields: a block
 * start stores a list of found values, and the value tags inside it use up that list one entry at
 * a time. printDocs ends by writing into the observer's customData, so setObserver must be called
 * first.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.workflow.WFArchiveConnection;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.Db;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * PROBLEMA: se ci sono MOLTEPLICI APERTURE di blocchi di XML,
 * ad esempio per i clienti e per i fornitori:
 * {cli/cod_anagrafica} codice: {]cod_anagrafica}  <-- 
 * {/cli}
 * 
 * {fsp/cod_anagrafica} codice: {]cod_anagrafica} <--
 * {/fsp}
 * 
 * si riescono a chiudere correttamente SOLO a partire dall'ULTIMA !!!!!
 * i valori del questo caso particolare sono riempiti SOLO UNA VOLTA!!!
 * ed USATI *correttamente* SOLO PER LA PRIMA COPPIA di TAG {/cli}...{/cli} 
 * trovata ... LE ALTRE vengono considerate VUOTE!!!!
 *
 */
public class PrintDocs 
{
	/**
	 * Receives the total count and per-document progress through openStat and updateObserver,
	 * which skip a null observer; setFinalXml uses it without a null check.
	 */
	ServerObserver observer = null;
	Connessione connessione = null;
	/**
	 * This field and the ones below, down to multiSocieta, are set only by the full constructor
	 * and are passed unchanged to the visibility check in printDocs; repManager is used to build
	 * the Rights object.
	 */
	String cod_sede = null;
    String 		codUff = null;
    String codPersona;
    String showdocUOR;
    String specificAppCode;
    String specificDbCode;
    String groups;
    String personalRightsEnc;
    PersonalRights personalRights;
    Repertori repManager;
    String specificAppName;
    Vector fascicoliSpeciali;
    String mansioni;
	String multiSocieta;
	private static Log log = LogFactory.getLogger(PrintDocs.class);
	/**
	 * Stream to the temporary export file. printDocs opens it and updateXML writes to it, so it is
	 * only usable during a printDocs call.
	 */
	FileOutputStream fw;

	/**
	 * Maps a block key exactly as written in the template, brackets included, to the list of
	 * values found for it. replaceBlock fills an entry when it meets a block start and reads the
	 * list size to pick the repetition count; replaceSingleValue removes the head of the list for
	 * each value tag with the same key. Opening the same key again overwrites the entry.
	 */
	private HashMap alreadyExploredFields;;
	
	
	/**
	 * Stores the user and rights context that printDocs needs. It does not create
	 * alreadyExploredFields, so it leaves that field null.
	 */
	public PrintDocs(Connessione connessione, String cod_sede, String codUff, String codPersona, 
	          String showdocUOR, String specificAppCode, String specificDbCode, String groups, 
	          String personalRightsEnc, PersonalRights personalRights, Repertori repManager, 
	          String specificAppName, Vector fascicoliSpeciali, String mansioni, String multiSocieta
	) throws Exception {
		this.connessione = connessione;
		this.cod_sede = cod_sede;
		this.codUff = codUff;
        this.codPersona = codPersona;
        this.showdocUOR = showdocUOR;
        this.specificAppCode = specificAppCode;
        this.specificDbCode = specificDbCode;
        this.groups = groups;
        this.personalRightsEnc = personalRightsEnc;
        this.personalRights = personalRights;
        this.repManager = repManager;
        this.specificAppName = specificAppName;
        this.fascicoliSpeciali = fascicoliSpeciali;
        this.mansioni = mansioni;
        this.multiSocieta = multiSocieta;
	}
	/**
	 * Creates only the map that mergeModel relies on; the connection and rights fields stay null.
	 */
	public PrintDocs() {
	    this.alreadyExploredFields = new HashMap();
	}
	public void setObserver(ServerObserver observer) {
		// Clears customData, which setFinalXml later replaces with the export path.
		this.observer = observer;
		
		/**
		 * "customdata" è il file temporaneo che si comunicherà al client
		 * al termine delle operazioni!
		 */
		observer.customData = new String("");			
	}
	
	
    public void printDocs( 
    		QueryResult qr) 
    throws java.io.IOException, DocumentException, SQLException, Exception 
    {
        // Reports the total before the loop and progress after each document, including hidden
        // ones, so the count reaches qr.elements. Any exception is rethrown wrapped in a plain
        // Exception.
        String theDocument = "";
    	try{
	        int i,count = qr.elements;
	        
	    	// The observer first gets the total, then a progress value of 0.
	    	openStat(count);
	    	updateObserver(0);
	    	
	    	Selezione selezione = new Selezione( connessione, qr);
	        Documento documento = new Documento( selezione);
	        // The temp file only supplies a unique path; the export is written through fw opened
	        // on that path.
	        File tmpf = File.createTempFile("print",".txt");
	        String path = tmpf.getPath();
	        fw = new FileOutputStream(path);
	        Rights rights = new Rights( repManager);
	        Doc doc;
	        StringBuffer xmlData;
	        
	        boolean visible = false;
	        for ( i=1; i <= count; i++)
	        	{
	            // The loop counter runs from 1 to count so it can double as the progress value,
	            // while the document index is zero-based.
	            doc = documento.getDoc(i-1);
		        xmlData = doc.fields("XML").getBuffer();    
		        // If the record lacks the markers, theDocument is an empty string.
		        theDocument = xmlContent( xmlData);
	        	XMLDocumento xmlDocument = new XMLDocumento(theDocument);
				log.info("PrintDocs.printDocs(): adding fasc. CCs to loaded document...");
				// The CCs are added to xmlDocument, which only the rights check uses. theDocument
				// is an immutable String, so the exported text does not contain them.
				GenericUtils.inserisciCCFascicolo(this.connessione, xmlDocument, false);
	            visible = rights.userCanSeeDoc(xmlDocument, cod_sede, codUff,
	                    codPersona, showdocUOR, this.personalRights,
	                    this.personalRightsEnc, specificAppCode, specificDbCode, groups,
	                    fascicoliSpeciali, mansioni, multiSocieta);
	            if (visible){
					// These three sections are cut from the text before writing, so the export
					// contains neither them nor any hidden document.
					theDocument = XmlReplacer.removeMultistElement(theDocument, "files");
					theDocument = XmlReplacer.removeMultistElement(theDocument, "immagini");
					theDocument = XmlReplacer.removeMultistElement(theDocument, "storia");
	                // Each visible document is written followed by a newline.
	                updateXML( theDocument + '\n');
	                }	// i doc non visibili non sono esportati!
	                updateObserver(i);	            
	        }
	        // The observer gets "READFILE_XML|" plus the path before the stream is flushed and
	        // closed.
	        setFinalXml(path);
	        fw.flush();
	        fw.close();
    	} catch(Exception e) 
          { 
    	    throw new Exception(e);
          } 
    }
    
    /**
     * Progress is skipped when no observer is set.
     */
    private void updateObserver(int nDoc){
    	if (observer!=null)observer.updateDoc(nDoc);
    	}
    
    private void setFinalXml(String val){
    	// Dereferences observer directly, so an observer must be set.
    	observer.customData = new String("READFILE_XML|" + val);    	
    	}

    private void updateXML(String xml) throws java.io.IOException{
    	// Writes the bytes in the platform default charset.
    	fw.write(xml.getBytes());
    	}
    
    public void openStat(int nStat){
    	if (observer!=null)observer.openStat(nStat);
    	}

    /**
     * Returns the text between the first head marker and the last tail marker that lies after it.
     * For data "ab" + head + "<d/>" + tail, it returns "<d/>". If either marker is missing, or the
     * tail ends before the head, it returns "".
     */
    private String xmlContent(StringBuffer data){
		String head = "<?x>";
		String tail = "<?/x>";
        
		int start, stop;
		String xml;

		if ((start=Text.indexOf(data,head)) >= 0 
			&& (stop=Text.lastIndexOf(data,tail)) > start) 
		{
			xml = data.substring(start + head.length(), stop);
		}
		else xml = "";
		return xml;
		}
        
    public StringBuffer mergeModel(StringBuffer modelContent, Map contextVars, XMLDocumento sourceDoc) 
    throws java.io.IOException, SQLException, Exception {
        // With an empty key and operator, replaceBlock does a single pass, so the tags in
        // modelContent are replaced in that same buffer and the same object is returned.
        return replaceBlock(modelContent,"","",contextVars, sourceDoc);
    }
    
    
    /**
     * Repeats the block body as many times as its key allows. It then scans the body for tags left
     * to right: value tags are replaced with a value, and whole start-to-end blocks are replaced
     * with the result of a recursive call on their inner text.
     */
    private StringBuffer replaceBlock(
    		StringBuffer originalBlockBody
    		, String pTestoLetturaChiave
    		, String pOperatoreUltimaChiave
    		, Map contextVars, XMLDocumento sourceDoc) 
    throws java.io.IOException, SQLException, Exception 
    {
        XMLToken crack = new XMLToken();
        String coin;
        
        int numeroRipetizioni = 0;
        
        // An empty key means the top level of the template, which is always processed once.
        if (pTestoLetturaChiave.length()==0) {
            // siamo arrivati SE SIAMO FUORI DA UN BLOCK MULTI-ELEMENTO
            numeroRipetizioni = 1;
        } else { 
            // sono un blocco MULTI-ELEMENTO: recupero la presenza
		    int effectivePresence = ((List)this.alreadyExploredFields.get(pTestoLetturaChiave)).size();
		    
			// The operator turns the list size into a count: one-or-more gives 3 for 3 values and
			// 1 for none; zero-or-more gives the size; if-present gives 1 or 0; if-not-present
			// gives 1 only when the list is empty. Any other operator leaves the count at 0.
			if (pOperatoreUltimaChiave.equals(XMLToken.oneOrMoreOperator)) {
			    numeroRipetizioni = (effectivePresence > 0) ? effectivePresence : 1;
	        } else if (pOperatoreUltimaChiave.equals(XMLToken.zeroOrMoreOperator)) {
			    numeroRipetizioni = effectivePresence;
	        } else if (pOperatoreUltimaChiave.equals(XMLToken.ifPresentOperator)) {
				numeroRipetizioni = (effectivePresence > 0) ? 1 : 0;
	        } else if (pOperatoreUltimaChiave.equals(XMLToken.ifNotPresentOperator)) {
				numeroRipetizioni
					= (effectivePresence == 0) ? 1 : 0;
	        }
        }
        
	    // With zero repetitions the text disappears, but braces opened in one block and closed in
	    // another must stay balanced. So only the surplus braces are kept.
	    if (numeroRipetizioni == 0) {
			/**
			 *  devo eliminare dal blocco all'altezza giusta
			 * le parentesi in modo da non squilibrare le viste a valle con
			 * l'utilizzo delle parentesi graffe per mostrare i tag di blocco
			 **/
			 
		    int nAperte = 0;
		    
		    for (int e=0;e<originalBlockBody.length(); e++) {
		    	if ( originalBlockBody.charAt(e)=='{' ) {
		    	    nAperte++;
		    	} else if ( originalBlockBody.charAt(e)=='}' ) {
		    	    nAperte--;
		    	}
		    }
		    // For example, "{a}{b" counts +1 and becomes "{", while "x}" counts -1 and becomes
		    // "}".
		    if (nAperte == 0) {
		        return new StringBuffer("");
		    } else {
                StringBuffer soloParentesi = new StringBuffer();
                if (nAperte > 0) {
	    		    for (int g=0;g<nAperte;g++) {
		    		    soloParentesi.append('{');
		    		}
		    	} else {
	    		    for (int g=0;g< (-nAperte);g++) {
		    		    soloParentesi.append('}');
		    		}		    	  
		    	}
			    // inutile passare avanti agli atri tag che comunque
			    // non stamperanno nulla perché il blocco è a 0 ripetizioni:
			    // resta solo il bilanciamento delle parentesi
			    originalBlockBody = soloParentesi;
		    }
	    } else {
		    // The body is copied and appended count-1 times to the same buffer, so 3 repetitions
		    // give three consecutive copies. Value tags are then met in document order, so copy k
		    // uses the k-th list entry.
		    StringBuffer singleBlock = new StringBuffer();
		    singleBlock = singleBlock.append(originalBlockBody);
		    
		    for (int r=1; r<numeroRipetizioni ; r++) {
                originalBlockBody = originalBlockBody.append(singleBlock);
		    }
		    singleBlock = null;
	    }
		
	    // stick is the start of the next tag and stack the index just past its closing sequence.
	    int stick = originalBlockBody.indexOf("<" + XMLToken.prefix);
	    int stack; // descrizione metaforica del tag del blocco
	    
	    while (stick > -1) {
	        
	        try{
	            stack = originalBlockBody.indexOf(XMLToken.closing, stick) 
	                + XMLToken.closing.length();
	            //se non riesco a leggere la fine del tag allora 
	            //il problema si sposta su quest'istruzione!
	            crack = new XMLToken(originalBlockBody.substring(stick, stack));
	            if (crack.getNodeType()==XMLToken.SINGLE_VALUE) {
	                // Only a value tag whose key equals the enclosing block key, brackets
	                // included, takes values from the block's list; other tags are resolved
	                // independently.
	                boolean iAmInARepetition = (crack.getCoin().equals(pTestoLetturaChiave));
	                coin = replaceSingleValue(
	                        crack.getCoin(),
	                        crack.getTestValue(),
	                        crack.getSizeValue(),
	                        iAmInARepetition,
		        		    contextVars,
			        		sourceDoc
		        );
	            } else if (crack.getNodeType()==XMLToken.START_BLOCK) {
	                // Searches for the end-block marker and steps back to its '<' so the whole end
	                // tag can be parsed.
	                int stuck = originalBlockBody.indexOf(XMLToken.endBlockTag, stick);
	                while ((stuck > -1) && (originalBlockBody.charAt(stuck) != '<')) {
	                    // arretro fino all'inizio del tag di fine blocco
	                    stuck--;
	                }
	                
	                boolean twinFound = false;
	                
	                // The first later end tag with the same key is taken as the match. Nesting
	                // depth is not counted, so nested blocks with the same key pair with the
	                // nearest end tag.
	                while ((stuck > -1) && !(twinFound)) {
			       		// verifico se il blocco che ho trovato con stuck 
						// è di fine corrispondente al blocco di start
						// che ho trovato con stick
			       		stack = originalBlockBody.indexOf(XMLToken.closing, stuck) 
			       			+ XMLToken.closing.length();
						XMLToken candidate = new XMLToken
							(originalBlockBody.substring(stuck,stack));

						// When the loop exits with a match, stack is just past the matching end
						// tag, so the later replace covers the entire block.
						if (candidate.getCoin().equals(crack.getCoin())) {
		        		    twinFound = true;
		        		}
						if (!twinFound) {
		        		    // se no riprovo a trovare un altro blocco di fine più a valle
		        		    stuck = originalBlockBody.indexOf("<" + XMLToken.endBlockTag, stuck+1);
		        		}
	                }
	                
					// Both failures end the merge with an IOException.
					if (stuck == -1) {
					    throw new IOException("Non trovato nessun tag di fine blocco");
					} else if (!twinFound) {
						throw new IOException(
						    "Non trovato nessun tag di fine blocco corrispondente a " 
							+ crack.getCoin()
					    );
					}
					
	                /** 
	                 * ora sono certo di avere il CORRETTO PER
	                 * dentro un blocco di START e un blocco di END
	                 * 
	                 * a questo punto e solo ora posso dare il vincolo di
	                 * presenza minima del blocco: l'operatore è
	                 * sempre bene indentificato al momento dell'apertura.
	                 * 
	                 * Ora leggo il valore del campo che da il vincolo di
	                 * presenza minima
	                 */
					String perno = crack.getCoin();
					// The unstripped key is the map key, which is why value tags inside the block
					// must repeat it with its brackets.
					String originalPerno = perno;
	                // A bracketed key such as "[ /doc/cli ]" is stripped to "/doc/cli" and
	                // resolved to nodes, with the block's test filter applied. A null result is
	                // stored as an empty list, so the counts above never see null.
	                if (perno.startsWith("[")){
		        		perno = perno.substring(1);
		        		
		        		if (perno.endsWith("]")) {
		        		    perno = perno.substring(0, perno.length() - 1);
		        		}
		        		
		        		perno = perno.trim();
		        		String dbName = (String) contextVars.get("xwDb");
		        		List couldBeMultiNodesList 
		        			= this.extractNodesByKey( 
		        			        perno
			                        , crack.getTestValue()
			        				, contextVars 
			        				, sourceDoc
			        				, dbName
			    			);
		        		if (couldBeMultiNodesList == null) {
		        		    this.alreadyExploredFields.put(originalPerno, new ArrayList());
		        		} else {
	        		        this.alreadyExploredFields.put(originalPerno, couldBeMultiNodesList);
		        		    }
	                    } else {
                            // A plain key gives a list of at most one context value, so the block
                            // repeats at most once.
                            List tempList = new ArrayList();
                            if (contextVars.get(perno) != null) {
                                tempList.add((String)contextVars.get(perno));
                            }
		        		    this.alreadyExploredFields.put(originalPerno, tempList);
		        		}
		    	        
					// The inner text starts right after the start tag's closing sequence.
					int inizioBlocco4Recursione 
						= originalBlockBody.indexOf(XMLToken.closing, stick) 
							+ XMLToken.closing.length();
					// Searching backward from the end of the end tag finds the prefix inside it;
					// stepping back to '<' puts the inner end at the start of the end tag.
					int fineBlocco4Recursione
						= originalBlockBody.lastIndexOf(XMLToken.prefix, stack);
					while ((fineBlocco4Recursione > -1) 
							&& (originalBlockBody.charAt(fineBlocco4Recursione) != '<')) 
					{
		        		fineBlocco4Recursione --;
		        	}
					
				    // The inner text is passed as a new buffer, so the repetition appends in the
				    // recursive call do not touch this body.
				    coin = replaceBlock( 
		        		    new StringBuffer(originalBlockBody.substring(inizioBlocco4Recursione, fineBlocco4Recursione)),
		        		    originalPerno,
		        		    crack.getOperator(),
		        		    contextVars,
		        		    sourceDoc
			    	).toString();
					
		    } else {
				    // Unknown tag types are replaced with a visible message instead of failing.
				    coin = ("Not Recognized: " + crack.getNodeName());
			}							
	        // This replaces the tag, or the whole block from start tag to end tag, with the
	        // computed text.
	        originalBlockBody = originalBlockBody.replace(stick, stack, coin);
	        
			int inizioPulizia = originalBlockBody.length();
			int finePulizia = originalBlockBody.capacity();
			originalBlockBody = originalBlockBody.delete( inizioPulizia, finePulizia);
			
			// sta roba dura due caffé ed è finita per il XMLToken processato
			crack = null;
				
			// Scanning restarts at the start of the inserted text, so a tag contained in a
			// substituted value is processed too.
			stick = originalBlockBody.indexOf("<" + XMLToken.prefix, stick);

            } catch (DocumentException e1) {
		    // A tag that fails to parse is only logged and left as it is; the search resumes
		    // after it.
		    log.error("", e1);
		    stick = originalBlockBody.indexOf("<" + XMLToken.prefix, stick + 1);
	    	}
	    }
	    // The caller gets this same buffer, modified in place.
	    return originalBlockBody;
	}
    
    
    // RICORDARSI: SE E' UNA QUERY "CHIAVE" CON PIU' RECORD DI RISULTATO
    // DEVE ESTRARRE SOLO IL PRIMO
    // - nome del db in contextVars.get("xwDb");
    private String replaceSingleValue(
    		String key
    		, String test
    		, String size
    		, boolean checkCycle
    		, Map contextVars
    		, XMLDocumento sourceDoc
    ) throws java.io.IOException, SQLException, Exception {
        // Resolves one value tag in one of three ways: from the enclosing block's list, from a
        // bracketed key resolved against the document, or from contextVars. It then optionally
        // fits the result to a fixed width.
        String originalKey = key;
        boolean isKey = false;
        // Brackets and surrounding spaces are removed from the lookup key. originalKey keeps them
        // for the map lookup.
        if (key.startsWith("[")){
            isKey = true;
            key = key.substring(1);
        			
            if (key.endsWith("]")) {
                // che era "[<numero>]"
                // mentre ora e' "<numero>"
        		   key = key.substring(0, key.length() - 1);
            }
        	   		
            key = key.trim();        	   	
        }
	   
        // Inside a repeating block the value comes from the list, not from a new lookup.
        if (checkCycle) {
            // ESTRAZIONE DEI VALORI DI UN MULTI-STEP PRECEDENTE
            // PROCEDO DIRETTAMENTE CON L'ESTRAZIONE
            List recoveredList = (List)this.alreadyExploredFields.get(originalKey);
            // An empty list means the body contains more such value tags than there were values,
            // for example three tags for two values.
            if (recoveredList.size() == 0) {
                throw new Exception("Tutti i valori da sostituire alla chiave " 
                        + key + " sono stati consumati!");
            }
            try {
                /* 
                 * potrebbe essere stato una query "chiave" con solo key ma non path
                 * e quindi in realtà il valore è già disponibile e non è un Node
                 */
                key = (String)recoveredList.get(0);
            } catch(ClassCastException e) {
                Node rescuedNode = (Node)recoveredList.get(0);
                if (rescuedNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                    key = ((Attribute)rescuedNode).getValue();
                } else if (rescuedNode.getNodeType() == Node.ELEMENT_NODE) {
                    key = ((Element)rescuedNode).getTextTrim();
                }
            }
	        // Removing the head makes the next occurrence, in the next copy of the body, take the
	        // next value.
	        recoveredList.remove(0);
	        this.alreadyExploredFields.put(originalKey, recoveredList);
        } else if (isKey) {
            // ESTRARRE IL VALORE DA UNA TABELLA CHIAVE-VALORE UNICA
            String dbName = (String) contextVars.get("xwDb");
            // si usa solo il primo risultato
            List mustBeMonoNodeList = this.extractNodesByKey(key, test, contextVars, sourceDoc, dbName);
            if (mustBeMonoNodeList != null && mustBeMonoNodeList.size() > 0) {
                Node interestingNode = (Node)mustBeMonoNodeList.get(0);
                if (interestingNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                    key = ((Attribute)interestingNode).getValue();
                } else if (interestingNode.getNodeType() == Node.ELEMENT_NODE) {
                    key = ((Element)interestingNode).getTextTrim();
                }
            } else {
                key = "";
            }
        } else {
            // A plain key reads contextVars directly. A missing value becomes "".
            key = (String) contextVars.get(key);
	       	if (key==null) key = "";
        } 
	    
        // Fits the value to the given width: "abcdef" with size "4" becomes "abcd", and "ab" with
        // size "4" becomes "ab" plus two spaces. An equal length passes through unchanged.
        if (size != null) {
            try {
        		   int intSize = Integer.parseInt(size);
        		   if (key.length()>intSize) {
        		       key = key.substring(0,intSize);
        		   } else if (key.length()<intSize) {
        			    for (int s = key.length();s<intSize;s++){
        		           key = key + ' ';
        			    }
        		   		// A padded value returns here; a truncated one falls through to the final
        		   		// return.
        		   		return key;
        		   	}
            } catch (NumberFormatException e) {
                // A non-numeric size is logged and the value is returned unchanged.
                log.error( 
                "***La dimensione specificata (" 
                + size 
                + ") non \u00e8 riconoscibile come numero", e
        		   );
            }
    	   } 
        return key;        
	}
    
    /**
     * se il parametro "key" inizia per "/" (anche dopo la risoluzione
     * dell'alias) allora estrae una lista di Node, altrimenti
     * null
     */ 
	// - nome del db in contextVars.get("xwDb");     
	public List extractNodesByKey( String key, String test, Map contextVars, XMLDocumento theDoc, String dbName) 
    throws java.io.IOException, SQLException, Exception
    {
        // potrebbe essere una query "chiave" con solo key ma non path
        if (!key.startsWith("/")) {
                   // A key that does not start with "/" is treated as an alias. It is translated
                   // through the "TABELLA" mapping of the database named by dbName, using a
                   // connection opened from contextVars that is always closed in finally.
                   WFArchiveConnection wfArcConn = null;
            
		           if (theDoc == null) {
				       throw new IOException("Il documento da cui prelevare la chiave " + key + " \u00e8 nullo");
			       }
			       
				   try {
				       wfArcConn = new WFArchiveConnection(contextVars);
				       // The numeric connection handle selects both the Db object and the server
				       // connection passed to alias2path.
				       int realConnection = wfArcConn.getConnection().getConnection();
				       Db db = wfArcConn.getConnection().getBroker().getDb( realConnection, dbName);
				       key = db.alias2path(
				                wfArcConn.getConnection().getBroker().getServerConnection(realConnection)
				               , "TABELLA"
				               , key
			           );
			       } catch (Exception ex) {
				       // Lookup failures are propagated unchanged to the merge.
				       throw ex;
			       } finally {
				       if (wfArcConn != null) {
			               try
			               {
			    		           log.debug("PrintDocs.extractNodesByKey(): trying to disconnect...");
			    		           // An exception during disconnection is rethrown and replaces
			    		           // any exception raised in the try block.
			    		           wfArcConn.disconnect();
			               } catch(Exception e) {
			                   log.error("PrintDocs.extractNodesByKey(): got exception during disconnection:", e);
			                   throw e;			    	       
			               }
			           }
			       }
        }
        
        // An alias that does not translate into a path yields null. Callers turn that into an
        // empty list or an empty string.
        if (!key.startsWith("/")) {
            // la chiave non si risolve in un path: nessun nodo
            return null;
        }


        // A trailing "/" is dropped before the path is used, so "/doc/cli/" and "/doc/cli" select
        // the same nodes.
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
           
        if (theDoc == null) {
            throw new IOException("Il documento da cui prelevare la chiave " + key + " \u00e8 nullo");
        }
           
        List interestingNodes = null;
           
    	// Without a test, the selected nodes are returned as they are.
    	interestingNodes = theDoc.selectNodes(key);

    	if (test != null) {
    	    int cambiatoreDiVerso = 0;
    	    // A test like "^.100" holds an operator character, a '.', and the value. '+', '^', '-'
    	    // and '%' compare as numbers (greater, greater-or-equal, less, less-or-equal). 'M',
    	    // 'O', 'm' and 'o' compare as text in the same order. Without a recognized prefix the
    	    // whole test is matched for equality, so "x.5" is compared as "x.5".
    	    if ((test.length() > 1) && (test.charAt(1) == '.')) { 
    	        // secondo carattere per forza == '.'
    	        char orienteering = test.charAt(0);
    	        if (orienteering == '+') {
    	            cambiatoreDiVerso = 1;
    	        } else if (orienteering == '-') {
    	            cambiatoreDiVerso = -1;
    	        } else if (orienteering == 'M') {
    	            cambiatoreDiVerso = 2;
    	        } else if (orienteering == 'm') {
    	            cambiatoreDiVerso = -2;
    	        } else if (orienteering == '^') {
    	            cambiatoreDiVerso = 3;
    	        } else if (orienteering == '%') {
    	            cambiatoreDiVerso = -3;
    	        } else if (orienteering == 'O') {
    	            cambiatoreDiVerso = 4;
    	        } else if (orienteering == 'o') {
    	            cambiatoreDiVerso = -4;
    	        }
    	    }
    	    // Only a recognized prefix is stripped, leaving "100" in the example above.
    	    if (cambiatoreDiVerso != 0) {
    	        test = test.substring(2);
    	    }
    	    
    	    // This stays null when no node passes, so a test that matches nothing returns null
    	    // rather than an empty list.
    	    ArrayList nodesThroughTest = null;
    	    for (int t = 0; t < interestingNodes.size(); t++) {
    	        Node previousInterestingNode = (Node)interestingNodes.get(t);
    	        String valoreDaConfrontareConTest = null;
    	        // Attributes are compared by value and elements by trimmed text.
    	        if (previousInterestingNode.getNodeType() == Node.ATTRIBUTE_NODE) {
    	            valoreDaConfrontareConTest = ((Attribute)previousInterestingNode).getValue();
    	        } else if (previousInterestingNode.getNodeType() == Node.ELEMENT_NODE) {
    	            valoreDaConfrontareConTest = ((Element)previousInterestingNode).getTextTrim();
    	        }
    	        boolean buonaCiliegia = false;
                // The code selects the comparison: ±1 and ±3 are numeric, ±2 and ±4 are text, 0 is
                // equality.
                switch (cambiatoreDiVerso) {
	                case -4: {
                        // o: minore-uguale (testuale)
	                    buonaCiliegia = valoreDaConfrontareConTest.compareTo(test) <= 0;
	                    break;
                    }
	                case -3: {
	                    // %: minore-uguale (numerico)
                        String numericTest = XmlReplacer.getNumericFormat(test);
                        String numericValoreDaConfrontareConTest = XmlReplacer.getNumericFormat(valoreDaConfrontareConTest);
	                    buonaCiliegia =
                            Float.parseFloat(numericValoreDaConfrontareConTest) 
                            <= Float.parseFloat(numericTest);
	                    break;
                    }
	                case -2: {
	                    // m < che e' diverso da o < e' MINORE (senza uguale)
	                    buonaCiliegia = valoreDaConfrontareConTest.compareTo(test) < 0;
	                    break;
                    }
	                case -1: {
	                    // -: minore (numerico)
                        String numericTest = XmlReplacer.getNumericFormat(test);
                        String numericValoreDaConfrontareConTest = XmlReplacer.getNumericFormat(valoreDaConfrontareConTest);
	                    buonaCiliegia =
                            Float.parseFloat(numericValoreDaConfrontareConTest) 
                            < Float.parseFloat(numericTest);
	                    break;
                    }
	                case 0: {
	                    // =
	                    buonaCiliegia = valoreDaConfrontareConTest.equals(test);
	                    break;
                    }
	                case 1: {
	                    // +
                        String numericTest = XmlReplacer.getNumericFormat(test);
                        String numericValoreDaConfrontareConTest = XmlReplacer.getNumericFormat(valoreDaConfrontareConTest);
	                    buonaCiliegia =
                            Float.parseFloat(numericValoreDaConfrontareConTest) 
                            > Float.parseFloat(numericTest);
	                    break;
                    }
	                case 2: {
	                    // M maggiore di
	                    buonaCiliegia = valoreDaConfrontareConTest.compareTo(test) > 0;
	                    break;
                    }
	                case 3: {
	                    // ^: MAGGIORE-UGUALE (numerico)
                        String numericTest = XmlReplacer.getNumericFormat(test);
                        String numericValoreDaConfrontareConTest = XmlReplacer.getNumericFormat(valoreDaConfrontareConTest);
	                    buonaCiliegia =
                            Float.parseFloat(numericValoreDaConfrontareConTest) 
                            >= Float.parseFloat(numericTest);
	                    break;
                    }
	                case 4: {
	                    // O: maggiore-uguale (testuale)
	                    buonaCiliegia = valoreDaConfrontareConTest.compareTo(test) >= 0;
	                    break;
                    }
	                default: {
	                    break;
	                }
	            }
	            // Passing nodes keep their original document order.
	            if (buonaCiliegia) {
	                if (nodesThroughTest == null) {
	                    nodesThroughTest = new ArrayList();
	                }
	                nodesThroughTest.add(previousInterestingNode);
	            }
	        }
	        interestingNodes = nodesThroughTest;
    	    return interestingNodes;
    	} else {
    	    return interestingNodes;
    	}
    }
}
