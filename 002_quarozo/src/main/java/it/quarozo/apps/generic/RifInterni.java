/*
 * Keeps the rif elements under the document's rif_interni container, each holding a right code in
 * @diritto, person and office codes and names, and optional intervento, cod_fasc, scartato or
 * notificaDifferita attributes. Assignment methods resolve names through Struttura or a prepacked
 * result, fill role defaults for RL office codes, replace or add rif elements and log each change
 * through Storia. execActions replays key/value tuples captured by the constructor, in a fixed
 * order of rights. Query methods test rights by person, office or role. Folder and binder methods
 * check Rights before stamping or detaching references, and collected mail recipients are filtered
 * against deferred notifications when read.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.XMLCommand;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RifInterni {
    
    private static Log log=LogFactory.getLogger(RifInterni.class);
    
    /**
     * Display name given to a role reference that has no person, both here in addRif and in
     * completeLookupRifInterniResult4Roles.
     */
    public static final String TUTTI = "Tutti";
    /**
     * Prefix of the synthetic person code for role references: an RL office with no person gets
     * cod_persona "tutti_" followed by the office code. hasIntervento and addRif match on this
     * prefix.
     */
    public static final String TUTTI_COD = "tutti";
    /**
     * Classification code that insInFascicolo treats as compatible with any folder, whether it
     * appears on the document or on the folder.
     */
    public static final String NON_CLASSIFICATO_COD = "00/00";
    
    /**
     * Applied by the constructors whenever they receive a null encoding. The single-argument
     * constructor leaves encoding null.
     */
    private static final String DEFAULT_ENCODING = "iso-8859-1";
    
    /**
     * Source of Struttura lookups and of the current operator (response.codPersona,
     * response.nomePersonaUff) whenever no explicit operator or connection is passed. Both stay
     * null with the four-argument and single-argument constructors.
     */
    private Request request;
    private Response response;
    
    /**
     * Prefix selected by setTupleToElaborate; it is cut off before the key is stored, so the
     * tokens below are matched against the remainder.
     */
    private static final String toElaborateToken="rif_interni.";
    /**
     * Key prefixes that execActions looks for at the start of the stored keys, one per assignment
     * or removal action. Keys may carry an instance number in brackets and end with ".@field".
     */
    private static final String assignCCToken="assegnazioneCC";
    private static final String assignCDSToken="assegnazioneCDS";
	private static final String removeCDSToken="rimozioneCDS";
	private static final String assignRPAToken="assegnazioneRPA";
	private static final String assignRPAMToken="assegnazioneRPAM";
    private static final String assignITFToken="assegnazioneITF";
	private static final String assignOPToken="assegnazioneOP";
	private static final String assignOPMToken="assegnazioneOPM";
    
    /**
     * Key prefix that turns on sendMail when its value is exactly "true".
     */
    private static final String sendMailToken="sendMailRifInterni";
    
    
    /**
     * Shared by every method. Its root name, from getIUName, starts most XPath expressions, so one
     * instance works on one document type at a time.
     */
    private XMLDocumento document;
    /**
     * Date and time handed to every Storia this class creates, so all history entries from one
     * instance carry the same timestamp.
     */
    private String data;
    private String ora;
    
    
    /**
     * Parallel vectors: vval.get(i) is the value for vkey.get(i). extractRifintInfo overwrites
     * consumed keys with "" while keeping the indexes aligned.
     */
    private Vector vkey;
    private Vector vval;
    private String encoding;
    
    
    
    /**
     * Gates three things: filling the recipient fields during assignments, writing
     * notificaDifferita in addRif, and recording deferred recipients. Set by a tuple or by
     * setSendMail.
     */
    private boolean sendMail = false;
    
    
    /**
     * Person codes that gain CC or CDS during this instance's assignments. The getters filter them
     * through cleanRecipient.
     */
    private Vector sendMailRecipientsCC;
    private Vector sendMailRecipientsCDS;
    private String sendMailRecipientRPA;
    private String sendMailRecipientITF;
    private String sendMailRecipientOP;
    private String sendMailRecipientOPM;
    private String sendMailRecipientReso;
    private String resoNomePersonaUff;
    private String sendMailRecipientRPAM;
    /**
     * Person codes with deferred notification, each followed by "|" (for example "P1|P2|"). addRif
     * appends to it and cleanRecipient uses it to drop direct recipients.
     */
    private String recipientNotificheDifferite="";
    
    /**
     * When equal to PREPACKED_MODE, assignRPA, assignCC and assignCDS skip the Struttura lookup
     * and use prepackedRifInterni instead.
     */
    private String mode = "";
    public static final String PREPACKED_MODE = "pre";
    
    
    /**
     * Lookup result in the same "_|_"-separated five-field form that Struttura returns. It must be
     * set through setPrepackedRifInterni before an assignment in prepacked mode.
     */
    private String prepackedRifInterni = null;
    
    
    /**
     * When wfId is non-null, several methods build Storia with wfId and actionId attached;
     * otherwise they use the plain constructor.
     */
    private String wfId = null;
    private String actionId = null;
    
    /**
     * Marker stored in the oper attribute of the CC added by assignCCProtocollistaBozza.
     * removeCCProtocollistaBozza later finds that CC by this marker.
     */
    public static final String DESCR_SRV_AUTO_BOZZE = "Gestione Bozze";
    
    /**
     * 
     * Cerca tutte le tuple che iniziano con "rif_interni."
     * quindi le inserisce in vector separati;
     * abilita l'invio mail se trova sendMailRifInterni=true
     * 
     */
    private void setTupleToElaborate(Vector vkey, Vector vval){
        // A null key vector leaves the instance vectors empty, which is how the delegating
        // constructor that passes nulls gets no actions.
        if(vkey==null)
            return;
        for(int i=0; i<vkey.size(); i++){
            String key = (String)vkey.get(i);
            
            
            
            // indexOf(...)==0 acts as startsWith. For example
            // "rif_interni.assegnazioneCC[1].@nome_uff" is stored as
            // "assegnazioneCC[1].@nome_uff", with its value at the same index.
            if(key.indexOf(toElaborateToken)==0){
                this.vkey.add(key.substring(toElaborateToken.length()));
                this.vval.add(vval.get(i));
            }else if(key.indexOf(sendMailToken)==0 && ((String)vval.get(i)).equals("true")){
                sendMail=true;
            }
            
        }//for
    }//setTupleToElaborate
    
    /**
     * cerca la tupla con token che cominci per token
     * e con numero di istanza instNumber
     * a partire dalla posizione index
     * 
     * attenzione: questo metodo e' specifico per
     * la coppia assegnazione/intervento e non va usato per
     * nient'altro
     * 
     * -1 = non trovato
     */
    private int getIndexCouple(String token, int instNumber, int index){
        // Starts at index so that extractRifintInfo can resume after its previous hit. Keys ending
        // in "@intervento" are skipped here because getInterventoValueFor reads them separately.
        // Keys without brackets have instance -1, which is how single-instance rights are matched.
        for(int i=index; i<vkey.size(); i++){
            if( ((String)vkey.get(i)).indexOf(token)==0
                    && getInstNumber(i)==instNumber
                    && !((String)vkey.get(i)).endsWith("@intervento")){
                return i;
            }
        }//for
        
        return -1;
    }
    
    private boolean getInterventoValueFor(String token, int instNumber){
        // Returns the value of the first key that starts with token and has the instance number.
        // When called after extractRifintInfo has blanked that instance's field keys, the first
        // match left is its @intervento key. Any value other than "si" (any case) gives false, as
        // does no match.
        for(int i=0; i<vkey.size(); i++){
            if( ((String)vkey.get(i)).indexOf(token)==0
                    && getInstNumber(i)==instNumber){
                if(((String)vval.get(i)).equalsIgnoreCase("si")){
                    return true;
                }else{
                    return false;
                }
            }
        }//for
        
        return false;
    }
    
    private int getInstNumber(int index){
        // Parses the digits between the first "[" and the next "]": "assegnazioneCC[2].@nome_uff"
        // gives 2. A key without "[" (including a blanked "") gives -1.
        String key = (String)vkey.get(index);
        int left_index = key.indexOf("[");
        if(left_index==-1)
            return -1;
        ++left_index;
        int right_index = key.indexOf("]", left_index);
        String instNumberString = key.substring(left_index, right_index);
        
        return Integer.parseInt(instNumberString);
    }
    
    private String getTypeField(int index){
        String key = (String)vkey.get(index);
        // Returns the text after the last ".@": "assegnazioneCC[2].@nome_uff" gives "nome_uff".
        // extractRifintInfo compares this text to its three field names.
        int i = key.lastIndexOf(".@");
        return key.substring(i+2);
        
    }
    
    /**
     * 
     * tiene in considerazione anche il numero di istanza
     * in modo che nei casi di classi multi-istanza non stampi
     * valori incongruenti
     * 
     */
    private String[] extractRifintInfo(String token, int instNumberToElaborate){
        // The order fixes the result slots: [0] office name, [1] person name, [2] office type.
        // That is why callers pass rifintInfo[1] as the person and rifintInfo[0] as the office.
        String[] resultPosition =
            {
                "nome_uff",
                "nome_persona",
                "tipo_uff"
            };
        
        // A list copy, so indexOf can map a field name to its slot.
        ArrayList resultPositionAL = new ArrayList();
        for(int i=0; i<resultPosition.length; i++){
            resultPositionAL.add(resultPosition[i]);
        }
        
        String[] result= new String[resultPosition.length];
        
        boolean atLeastOneValue = false;
        
        int index=-1;
        
        // Each pass finds the next matching key after the previous one, fills the slot for a known
        // field and blanks the key. Unknown fields are blanked too, but on their own they do not
        // make the result non-null.
        while(true){
            index=getIndexCouple(token, instNumberToElaborate, index+1);
            
            // Null means no known field was found for this token and instance. execActions uses it
            // to end its instance loops. A non-null array can still hold null in slots that had no
            // tuple.
            if(index==-1){
                if(!atLeastOneValue)
                    return null;
                return result;
            }
            
            String type = getTypeField(index);
            
            
            int resultIndex = resultPositionAL.indexOf(type);
            
            if(resultIndex!=-1){
                result[resultIndex] = (String)vval.get(index);
                atLeastOneValue=true;
            }
            
            // Blanking consumes the tuple, so a later call for the same token and instance returns
            // null and getInterventoValueFor sees only the @intervento key.
            vkey.set(index,"");//per scartarli nelle successive ricerche...
        }
    }
    
    
    
    /**
     * Shortest form: no intervento, no automatic operator and no folder code.
     */
    public void addRif(String nome_persona, String nome_uff, String cod_persona, String cod_uff, String diritto, String tipo_uff){
        addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, false, tipo_uff);
    }
    
    public void addRif(String nome_persona, String nome_uff, String cod_persona, String cod_uff, String diritto, boolean intervento, String tipo_uff){
        addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, intervento, null, tipo_uff, null);
    }
    
    public void addRif(String nome_persona, String nome_uff, String cod_persona, String cod_uff, String diritto, boolean intervento, String operatore_auto, String tipo_uff){
    	addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, intervento, operatore_auto, tipo_uff, null);    	
    }
    
    /**
     * Builds one rif element and appends it to rif_interni, creating the container under the root
     * if it is missing. nome_uff, cod_uff and diritto are read without null checks, so they must
     * be non-null. A null tipo_uff, nome_persona or cod_persona becomes "".
     */
    public void addRif(String nome_persona, String nome_uff, String cod_persona, String cod_uff, String diritto, boolean intervento, String operatore_auto, String tipo_uff, String cod_fasc){
    	// For CDS the element is added only if the same person and office are not already RPA.
    	// isRPACheckUff is called with null mansioni, so its role fallback returns false and only
    	// the document is checked. Other rights skip the test.
    	boolean testCDS=diritto.equalsIgnoreCase("CDS");
        
        
    	//per ruoli: testo solo se sono RPA
    	//se sono CDS non mi interessa sapere se sono RPA
    	if(!testCDS || (testCDS && !isRPACheckUff(cod_uff, cod_persona, null))){
            
            log.debug("RifInterni.addRif(): ****************** adding rif");
            log.debug("RifInterni.addRif(): nome_persona: "+nome_persona);
            log.debug("RifInterni.addRif(): nome_uff: "+nome_uff);
            log.debug("RifInterni.addRif(): cod_persona: "+cod_persona);
            log.debug("RifInterni.addRif(): cod_uff: "+cod_uff);
            log.debug("RifInterni.addRif(): diritto: "+diritto);
            log.debug("RifInterni.addRif(): intervento: "+intervento);
            log.debug("RifInterni.addRif(): operatore_auto: "+operatore_auto);
            log.debug("RifInterni.addRif(): tipo_uff: "+tipo_uff);
            
            // Attributes are added one at a time below, and empty values get no attribute at all.
            Element el = DocumentHelper.createElement("rif");
            
            if(tipo_uff!=null)
                tipo_uff=tipo_uff.trim();
            else
                tipo_uff="";
            
            if(nome_persona!=null)
                nome_persona=nome_persona.trim();
            else
                nome_persona="";
            
            if(cod_persona!=null)
                cod_persona=cod_persona.trim();
            else
                cod_persona="";
            
            //inserisco esplicitamente parametri x RL...
            if(tipo_uff.length()==0 && cod_uff.startsWith("RL")){
                // Role defaults mirror completeLookupRifInterniResult4Roles. For example cod_uff
                // "RL0001" with no person gives tipo_uff "ruolo", nome_persona "Tutti" and
                // cod_persona "tutti_RL0001".
                tipo_uff="ruolo";
            }
            
            if(nome_persona.length()==0 && cod_uff.startsWith("RL")){
                nome_persona=TUTTI;
            }
            
            if(cod_persona.length()==0 && cod_uff.startsWith("RL")){
                cod_persona=TUTTI_COD+"_"+cod_uff;
            }
            ///////////////////////////////////////////////////
            
            if(nome_persona.length()>0)
                el.addAttribute("nome_persona", nome_persona);
            if(nome_uff.length()>0)
                el.addAttribute("nome_uff", nome_uff);
            if(cod_persona.length()>0)
                el.addAttribute("cod_persona", cod_persona);
            if(cod_uff.length()>0)
                el.addAttribute("cod_uff", cod_uff);
            
            if(tipo_uff.length()>0){
                el.addAttribute("tipo_uff", tipo_uff);
            }

            // The trim is assigned inside the test, so a blank folder code adds nothing and a
            // padded one is stored trimmed.
            if(cod_fasc!=null && !(cod_fasc = cod_fasc.trim()).equals("")){
            	el.addAttribute("cod_fasc", cod_fasc);
            	log.debug("RifInterni.addRif(): cod_fasc: "+cod_fasc);
            }
            
            // The right code is written unconditionally; every lookup in this class filters on it.
            el.addAttribute("diritto", diritto);
            
            if(operatore_auto!=null)
                el.addAttribute("oper", operatore_auto);
            
            // Only the value "si" is written. Having no attribute means no intervento, which is
            // the convention changeIntervento and the readers follow.
            if(intervento){
                el.addAttribute("intervento", "si");
            }
            
            //gestione notifiche differite
            log.debug("RifInterni.addRif(): getting addresses for differed emails...");
            // getNotificaDifferita returns "" when request or response is missing or the feature
            // property is "no", so no attribute is added in those cases.
            String notificaDifferita = getNotificaDifferita(cod_persona);
            if(sendMail && notificaDifferita.length()>0){
            	el.addAttribute("notificaDifferita", notificaDifferita);
            	
            	//memorizzo la persona fra i destinatari con notifica differita
                if(!cod_persona.startsWith(TUTTI_COD+"_") && recipientNotificheDifferite.indexOf(cod_persona)==-1){
                	// Synthetic role codes ("tutti_...") are not recorded. A substring test keeps
                	// a person from being appended twice.
                	recipientNotificheDifferite += cod_persona+"|";
                }
            }
            
            // The container is looked up directly under the root element and created there on
            // first use; the new element always goes to its end.
            Element rif_interni = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni");
            if(rif_interni==null){
                rif_interni = DocumentHelper.createElement("rif_interni");
                
                document.getRootElement().add(rif_interni);
            }
            
            rif_interni.add(el);
            log.debug("RifInterni.addRif(): ****************** rif added");
    	}
    }//addRif
    
    public XMLDocumento getDocument(){
        return document;
    }
    
    /**
     * Builds the working instance used by execActions. data and ora are copied with new String, so
     * they must be non-null here, unlike in the four-argument constructor.
     */
    public RifInterni(
            XMLDocumento doc, String data, String ora,
            Vector vkey, Vector vval, String encoding,
            Request _request, Response _response) {
        
        document=doc;
        this.data=new String(data);
        this.ora=new String(ora);
        
        // Fresh vectors are created, then filled from the caller's tuples by setTupleToElaborate.
        // The caller's vectors are read but not kept.
        this.vkey=new Vector();
        this.vval=new Vector();
        this.encoding=encoding==null ? DEFAULT_ENCODING : encoding;
        
        this.request = _request;
        this.response = _response;
        
        // Created empty so that assignCC and assignCDS can add to them. The single-argument
        // constructor leaves them null.
        sendMailRecipientsCC=new Vector();
        sendMailRecipientsCDS=new Vector();
        
        //setta i vector dei tuple da elaborare
        setTupleToElaborate(vkey, vval);
        
    }//costruttore
    
    /**
     * costruttore per quando non si ha necessita' di manipolare 
     * i rif interni assegnati nei tabellari
     *
     */
    public RifInterni(
            XMLDocumento doc, String data, String ora, String encoding, Request request, Response response) {
    	
    	// Passes null tuple vectors, so the instance starts with no actions to replay.
    	this(doc, data, ora,
                (Vector)null, (Vector)null,
                encoding==null ? DEFAULT_ENCODING : encoding,
                request, response);
    	
    }//costruttore
    
    /**
     * costruttore per quando non si ha necessita' di manipolare 
     * i rif interni assegnati nei tabellari
     *
     */
    public RifInterni(
            XMLDocumento doc, String data, String ora,
            String encoding,
            String mode, String _wfId, String _actionId) {
    
        // Goes through the four-argument constructor, which leaves request, response and the tuple
        // vectors null, so operator data must come from explicit arguments.
        this(doc, data, ora, encoding);
        this.mode = mode;
        this.wfId = _wfId;
        this.actionId = _actionId;
        
    }
    
    
    /**
     * costruttore per quando non si ha necessita' di manipolare 
     * i rif interni assegnati nei tabellari
     *
     */
    public RifInterni(
            XMLDocumento doc, String data, String ora,
            String encoding,
            String mode, String _wfId, String _actionId,
            Request _request, Response _response) {
        
    	// Same as the previous constructor but keeps request and response, so Struttura lookups
    	// and response-based operators are available.
    	this(doc, data, ora, encoding, _request, _response);
        this.mode = mode;
        this.wfId = _wfId;
        this.actionId = _actionId;
    }
    
    /**
     * costruttore per quando non si ha necessita' di manipolare 
     * i rif interni assegnati nei tabellari
     *
     */
    public RifInterni(
            XMLDocumento doc, String data, String ora, String encoding) {
        
    	// Assigns data and ora without copying and leaves request, response, vkey and vval unset.
    	// Only the recipient vectors are created.
    	this.document=doc;
        this.data=data;
        this.ora=ora;
        if(encoding!=null)
            this.encoding=encoding;
        else
            this.encoding=DEFAULT_ENCODING;
        
        sendMailRecipientsCC=new Vector();
        sendMailRecipientsCDS=new Vector();
    }//costruttore
    
    /**
     * costruttore x quando si vuole solo accedere alle
     * informazioni dei rif interni disponibili in document
     * 
     */
    public RifInterni(XMLDocumento doc){
        // Every other field keeps its Java default (null or false), including encoding, data and
        // ora.
        this.document = doc;
    }
    
//  RPA
    public boolean assignRPA(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        // No connection, so Struttura is built from request and response, and the operator comes
        // from response.
        return assignRPA(null, _nome_persona, _nome_uff, "RPA", cod_sede, null, null, false, tipo_uff, false);
    }//assignRPA
    
    public boolean assignRPA(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, String tipo_uff) throws IOException, SQLException{
        return assignRPA(conn, _nome_persona, _nome_uff, "RPA", cod_sede, cod_operatore, operatore, false, tipo_uff, false);
    }//assignRPA
    
    public boolean assignRPA(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, String tipo_uff, boolean changeRPAFromFolder) throws IOException, SQLException{
        // changeRPAFromFolder lets the RPA be replaced even when the document's RPA already has a
        // folder code.
        return assignRPA(conn, _nome_persona, _nome_uff, "RPA", cod_sede, cod_operatore, operatore, false, tipo_uff, changeRPAFromFolder);
    }//assignRPA
    
    public boolean assignRPAM(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        // RPAM forms share the private implementation. The folder guard there applies to RPA only,
        // so RPAM can change while filed.
        return assignRPA(null, _nome_persona, _nome_uff, "RPAM", cod_sede, null, null, false, tipo_uff, false);
    }//assignRPAM
    
    public boolean assignRPAM(String _nome_persona, String _nome_uff, String cod_sede, boolean intervento, String tipo_uff) throws IOException, SQLException{
        return assignRPA(null, _nome_persona, _nome_uff, "RPAM", cod_sede, null, null, intervento, tipo_uff, false);
    }//assignRPAM
    
    public boolean assignRPAM(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, String tipo_uff) throws IOException, SQLException{
        return assignRPA(conn, _nome_persona, _nome_uff, "RPAM", cod_sede, cod_operatore, operatore, false, tipo_uff, false);
    }//assignRPAM
    
    /**
     * Returns true when the right was added or its intervento flag changed. Returns false on empty
     * input, a blocked folder case, a failed lookup or nothing to change. _nome_persona and
     * _nome_uff must be non-null.
     */
    private boolean assignRPA(Connessione conn, String _nome_persona, String _nome_uff, String diritto, String cod_sede, String cod_operatore, String operatore, boolean intervento, String tipo_uff, boolean changeRPAFromFolder) throws IOException, SQLException{
        log.debug("RifInterni.assignRPA(): conn: "+conn);
        log.debug("RifInterni.assignRPA(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignRPA(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignRPA(): diritto: "+diritto);
        log.debug("RifInterni.assignRPA(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignRPA(): cod_operatore: "+cod_operatore);
        log.debug("RifInterni.assignRPA(): operatore: "+operatore);
        log.debug("RifInterni.assignRPA(): intervento: "+intervento);
        log.debug("RifInterni.assignRPA(): tipo_uff: "+tipo_uff);
        log.debug("RifInterni.assignRPA(): changeRPAFromFolder: "+changeRPAFromFolder);
        
        String cod_fasc = null;
        
        if(_nome_persona.length()==0 && _nome_uff.length()==0)
            return false;
        
        
        // A filed RPA is locked: isInFascicolo() tests for an RPA with a non-empty cod_fasc.
        if(isInFascicolo() && diritto.equals("RPA") && !changeRPAFromFolder)
            return false;
        
        
        Struttura struttura = null;
        // With no connection, Struttura uses request and response; with one, only the encoding,
        // and the lookup below goes through conn.
        if(conn==null){
            struttura=new Struttura(request, response, encoding);
        }else{
            struttura=new Struttura(encoding);
        }
        
        String lookupResult;
        
        // In prepacked mode the same stored string serves every assignment. Struttura is still
        // needed to parse it.
        if(mode!=null && mode.equals(PREPACKED_MODE)){
            
            lookupResult = prepackedRifInterni;
            
        }else{
            
            if(conn==null){
                
                lookupResult = struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
            }else{
                
                lookupResult=struttura.lookupRifInterni(conn, _nome_persona, _nome_uff, cod_sede, tipo_uff);
            }
        }
        
        // A null lookup means no matching person or office. The document stays untouched apart
        // from nothing, since the reso removal comes later.
        if(lookupResult==null)
            return false;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        // The fields are read from the completed string, so role defaults such as "Tutti" and
        // "tutti_RL..." are what reach the document and the history.
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        // Any reso reference is removed before the comparison below, so it is gone even when the
        // method then returns false because the holder was unchanged.
        document.removeXPath("/"+document.getIUName()+"/rif_interni/rif[@diritto='reso']");
        
        boolean dirittoAdded=false;
        boolean interventoChanged=false;
        
        // Finds the current holder of this right, whoever it is. Its cod_fasc is kept so that a
        // replacement holder inherits the folder code.
        Element el1 = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]");
        if(el1!=null){
            
       		cod_fasc = el1.attributeValue("cod_fasc");
       		
            // Narrows to the same person and the same office, which is the "already assigned"
            // case.
            Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]"
                    +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                    +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");

            if(el!=null){
                
				//l'RPA e' gia' assegnato: nulla da fare
				if(diritto.equals("RPA")){
					// For RPA an identical holder means nothing to do, so the RPA branch below is
					// reached only after an actual addition.
					return false;
				}
				
                
                boolean interventoInDoc=false;
                if( el.attributeValue("intervento") != null && el.attributeValue("intervento").equalsIgnoreCase("si")){
                    interventoInDoc=true;
                }
                
                // For RPAM with the same holder, only a change of intervento counts. An equal flag
                // returns false.
                if(interventoInDoc==intervento){
                    return false;
                }
                
                changeIntervento(el, intervento);
                
                interventoChanged=true;
                
            }else{
                dirittoAdded=true;
                
                // A different holder is detached, so each right keeps a single holder; the new one
                // is appended by addRif at the end.
                el1.detach();
                
                // A new RPAM that arrives with intervento also logs an intervento assignment
                // below.
                if( diritto.equals("RPAM") && intervento){
                    interventoChanged=true;
                }
            }
        }else{
            dirittoAdded=true;
            
            if( diritto.equals("RPAM") 
                    && intervento){
                interventoChanged=true;
            }
        }
        
        
        Storia storia=null;
        
        if(wfId!=null){
            storia = new Storia(document, data, ora, wfId, actionId);
        }else{
            storia = new Storia(document, data, ora);
        }
        
        String operatore_finale;
        String cod_operatore_finale;
        // With no connection the operator is the current user from response. With a connection the
        // explicit operator arguments are used, even when they are null.
        if(conn==null){
            operatore_finale=response.nomePersonaUff;
            cod_operatore_finale=response.codPersona;
        }else{
            operatore_finale=operatore;
            cod_operatore_finale=cod_operatore;
        }
        
        if(diritto.compareTo("RPA")==0){
            
            if(dirittoAdded){
                storia.addResponsabilita(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
            }
            // Set whenever this branch runs, which for RPA implies an addition (see the early
            // return above).
            if(sendMail){
                sendMailRecipientRPA=cod_persona;
            }
        }else{
            
            // RPAM logs responsibility and sets the mail recipient only when added. An intervento
            // toggle on an existing holder is logged separately below.
            if(dirittoAdded){
                storia.addResponsabilitaMinuta(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
                if(sendMail){
                    sendMailRecipientRPAM=cod_persona;
                }
            }
            
            if(interventoChanged){
                if(intervento){
                    storia.addAssegnazioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
                }else{
                    storia.addRimozioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
                }
            }
        }
        
        
        // The element is appended after the history entries, carrying the previous holder's folder
        // code, if any, through cod_fasc.
        if(dirittoAdded){
            addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, intervento, null, tipo_uff, cod_fasc);
        }
        
        
        return true;
    }//assignRPA
    
    
//  CC
    public void assignCC(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        // Convenience forms without a connection use request and response for both the lookup and
        // the operator.
        assignCC(null, _nome_persona, _nome_uff, cod_sede, null, null, false, tipo_uff);
    }//assignCC
    
    public void assignCC(String _nome_persona, String _nome_uff, String cod_sede, boolean intervento, String tipo_uff) throws IOException, SQLException{
        assignCC(null, _nome_persona, _nome_uff, cod_sede, null, null, intervento, tipo_uff);
    }//assignCC
    
    public void assignCC(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, String tipo_uff) throws IOException, SQLException{
        assignCC(conn, _nome_persona, _nome_uff, cod_sede, cod_operatore, operatore, false, tipo_uff);
    }//assignCC
    
    /**
     * Adds a CC reference or toggles its intervento flag, logs the change and, with mail on,
     * records the new recipient. A person name must be given or an office name; otherwise nothing
     * happens.
     */
    public void assignCC(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, boolean intervento, String tipo_uff) throws IOException, SQLException{
        log.debug("RifInterni.assignCC(): conn: "+conn);
        log.debug("RifInterni.assignCC(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignCC(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignCC(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignCC(): cod_operatore: "+cod_operatore);
        log.debug("RifInterni.assignCC(): operatore: "+operatore);
        log.debug("RifInterni.assignCC(): intervento: "+intervento);
        log.debug("RifInterni.assignCC(): tipo_uff: "+tipo_uff);
        
        // The nested ifs return only when the person is empty or "Tutti" and the office is also
        // empty. ("Tutti","") returns, while ("Tutti","Office") goes on to look up the office.
        if(_nome_persona.length()==0 || _nome_persona.equals(TUTTI))
            if(_nome_uff.length()==0)
                return;
        
        
        
        Struttura struttura = null;
        
        if(conn==null){
            struttura=new Struttura(request, response, encoding);
        }else{
            struttura=new Struttura(encoding);
        }
        
        String lookupResult;
        
        if(mode!=null && mode.equals(PREPACKED_MODE)){
            
            lookupResult = prepackedRifInterni;
            
        }else{
            
            if(conn==null){
                
                lookupResult = struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
            }else{
                
                lookupResult=struttura.lookupRifInterni(conn, _nome_persona, _nome_uff, cod_sede, tipo_uff);
            }
        }
        
        if(lookupResult==null)
            return;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        Attribute att = null;
        
        boolean ccAdded=false;
        boolean interventoChanged=false;
        
        // CC can have many holders, so the match is on right, person and office together, unlike
        // the single-holder RPA case.
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CC']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        
        if(el!=null){
            
            boolean interventoInDoc=false;
            if( el.attributeValue("intervento") != null && el.attributeValue("intervento").equalsIgnoreCase("si")){
                interventoInDoc=true;
            }
            
            // An unchanged CC is reactivated by dropping scartato, with no history entry.
            // Assigning an already discarded CC therefore brings it back.
            if(interventoInDoc==intervento){
                
                att = el.attribute("scartato");
                if(att!=null)
                    att.detach();
                
                return;
            }
            
            
            changeIntervento(el, intervento);
            
            interventoChanged=true;
            
        }else{
            ccAdded=true;
            
            // addRif's RPA check applies to CDS only, so a CC element is appended here
            // unconditionally.
            addRif(nome_persona, nome_uff, cod_persona, cod_uff, "CC", intervento, tipo_uff);
            
            // A new CC with intervento logs both the assignment and the intervento below.
            if(intervento){
                interventoChanged=true;
            }
            
        }
        
        
        
        Storia storia=null;
        
        if(wfId!=null){
            storia = new Storia(document, data, ora, wfId, actionId);
        }else{
            storia = new Storia(document, data, ora);
        }
        
        String operatore_finale;
        String cod_operatore_finale;
        if(conn==null){
            operatore_finale=response.nomePersonaUff;
            cod_operatore_finale=response.codPersona;
        }else{
            operatore_finale=operatore;
            cod_operatore_finale=cod_operatore;
        }
        
        
        
        
        
        if(ccAdded){
            storia.addAssegnazioneCC(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
        }
        
        
        
        if(interventoChanged){
            if(intervento){
                storia.addAssegnazioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
            }else{
                storia.addRimozioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
            }
        }
        
        
        
        // Only a newly added CC goes to the mail list. An intervento toggle on an existing CC
        // sends no mail.
        if(sendMail && ccAdded){
            sendMailRecipientsCC.add(cod_persona);
        }
        
        
        
        
        
    }//assignCC
    
    
//  CDS
    public void assignCDS(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        assignCDS(null, _nome_persona, _nome_uff, cod_sede, null, null, false, tipo_uff);
    }//assignCDS
    
    public void assignCDS(String _nome_persona, String _nome_uff, String cod_sede, boolean intervento, String tipo_uff) throws IOException, SQLException{
        assignCDS(null, _nome_persona, _nome_uff, cod_sede, null, null, intervento, tipo_uff);
    }//assignCDS
    
    public void assignCDS(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, String tipo_uff) throws IOException, SQLException{
        assignCDS(conn, _nome_persona, _nome_uff, cod_sede, cod_operatore, operatore, false, tipo_uff);
    }//assignCDS
    
    /**
     * Mirrors assignCC for CDS. The difference is that an unchanged CDS returns without touching
     * scartato.
     */
    public void assignCDS(Connessione conn, String _nome_persona, String _nome_uff, String cod_sede, String cod_operatore, String operatore, boolean intervento, String tipo_uff) throws IOException, SQLException{
        log.debug("RifInterni.assignCDS(): conn: "+conn);
        log.debug("RifInterni.assignCDS(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignCDS(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignCDS(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignCDS(): cod_operatore: "+cod_operatore);
        log.debug("RifInterni.assignCDS(): operatore: "+operatore);
        log.debug("RifInterni.assignCDS(): intervento: "+intervento);
        log.debug("RifInterni.assignCDS(): tipo_uff: "+tipo_uff);
        
        if(_nome_persona.length()==0 || _nome_persona.equals(TUTTI))
            if(_nome_uff.length()==0)
                return;
        
        
        
        Struttura struttura = null;
        
        if(conn==null){
            struttura=new Struttura(request, response, encoding);
        }else{
            struttura=new Struttura(encoding);
        }
        
        String lookupResult;
        
        if(mode!=null && mode.equals(PREPACKED_MODE)){
            
            lookupResult = prepackedRifInterni;
            
        }else{
            
            if(conn==null){
                
                lookupResult = struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
            }else{
                
                lookupResult=struttura.lookupRifInterni(conn, _nome_persona, _nome_uff, cod_sede, tipo_uff);
            }
        }
        
        if(lookupResult==null)
            return;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        
        
        boolean cdsAdded=false;
        boolean interventoChanged=false;
        
        // Matched on right, person and office, so one person can hold CDS from several offices as
        // separate elements.
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CDS']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        
        if(el!=null){
            
            boolean interventoInDoc=false;
            if( el.attributeValue("intervento") != null && el.attributeValue("intervento").equalsIgnoreCase("si")){
                interventoInDoc=true;
            }
            
            if(interventoInDoc==intervento){
                
                return;
            }
            
            
            changeIntervento(el, intervento);
            
            interventoChanged=true;
            
        }else{
            cdsAdded=true;
            
            // Goes through addRif, which for CDS applies its RPA test on the same person and
            // office.
            addRif(nome_persona, nome_uff, cod_persona, cod_uff, "CDS", intervento, tipo_uff);
            
            if(intervento){
                interventoChanged=true;
            }
        }
        
        
        Storia storia=null;
        
        if(wfId!=null){
            storia = new Storia(document, data, ora, wfId, actionId);
        }else{
            storia = new Storia(document, data, ora);
        }
        
        String operatore_finale;
        String cod_operatore_finale;
        if(conn==null){
            operatore_finale=response.nomePersonaUff;
            cod_operatore_finale=response.codPersona;
        }else{
            operatore_finale=operatore;
            cod_operatore_finale=cod_operatore;
        }
        
        
        
        
        
        if(cdsAdded){
            storia.addAssegnazioneCDS(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
        }
        
        
        
        if(interventoChanged){
            if(intervento){
                storia.addAssegnazioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
            }else{
                storia.addRimozioneIntervento(cod_uff, cod_persona, cod_operatore_finale, operatore_finale, nome_uff, nome_persona);
            }
        }
        
        
        
        // Only newly added CDS holders are collected; getSendMailRecipientsCDS filters them later.
        if(sendMail && cdsAdded){
            sendMailRecipientsCDS.add(cod_persona);
        }
        
        
        
        
        
    }//assignCDS
    
    
    
//  Eliminazioni
    public void removeCC(String cod_uff, String cod_persona){
        // Null operator arguments make the history use the current user from response.
        removeCC(cod_uff, cod_persona, null, null);
    }//removeCC
    
    /**
     * Removes one CC held by this person for this office and logs the removal. If no such CC
     * exists, nothing changes.
     */
    public void removeCC(String cod_uff, String cod_persona, String cod_operatore, String operatore){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CC']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        if(el!=null){
            el.getParent();
            
            // Names are read before detaching, because the history entry needs them and the
            // element is gone afterwards.
            String nome_persona=el.attributeValue("nome_persona");
            String nome_uff=el.attributeValue("nome_uff");
            
            el.detach();
            
            Storia storia=null;
            if(wfId!=null){
                storia = new Storia(document, data, ora, wfId, actionId);
            }else{
                storia = new Storia(document, data, ora);
            }
            
            // Operator falls back to response and, when response is also null, to literal
            // placeholders, so removal still produces a history entry.
            if(cod_operatore==null && operatore==null){
                if(response!=null){
                    storia.addRimozioneCC(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
                }else{
                    storia.addRimozioneCC(cod_uff, cod_persona, "?(cod_operatore)", "?(operatore)", nome_uff, nome_persona);
                }
            }else{
                storia.addRimozioneCC(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }
            
            storia=null;
        }
    }//removeCC
    
    
    
    public void removeOP(String cod_uff, String cod_persona){
        removeOP(cod_uff, cod_persona, null, null);
    }//removeOP
    
    /**
     * Same flow as removeCC for the OP right, but the fallback operator comes from response with
     * no placeholder branch.
     */
    public void removeOP(String cod_uff, String cod_persona, String cod_operatore, String operatore){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OP']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        if(el!=null){
            el.getParent();
            
            String nome_persona=el.attributeValue("nome_persona");
            String nome_uff=el.attributeValue("nome_uff");
            
            el.detach();
            
            Storia storia=null;
            if(wfId!=null){
                storia = new Storia(document, data, ora, wfId, actionId);
            }else{
                storia = new Storia(document, data, ora);
            }
            
            if(cod_operatore==null && operatore==null){
                storia.addRimozioneOP(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
            }else{
                storia.addRimozioneOP(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }
            
            storia=null;
        }
    }//removeOP
    
    
    
    public void removeOPM(String cod_uff, String cod_persona){
        removeOPM(cod_uff, cod_persona, null, null);
    }//removeOPM
    
    /**
     * Same flow as removeOP for the OPM right.
     */
    public void removeOPM(String cod_uff, String cod_persona, String cod_operatore, String operatore){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OPM']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        if(el!=null){
            el.getParent();
            
            String nome_persona=el.attributeValue("nome_persona");
            String nome_uff=el.attributeValue("nome_uff");
            
            el.detach();
            
            Storia storia=null;
            if(wfId!=null){
                storia = new Storia(document, data, ora, wfId, actionId);
            }else{
                storia = new Storia(document, data, ora);
            }
            
            if(cod_operatore==null && operatore==null){
                storia.addRimozioneOPM(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
            }else{
                storia.addRimozioneOPM(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }
            
            storia=null;
        }
    }//removeOPM
    
    
    
    /**
     * Resolves the CDS by displayed names, then delegates with its codes. The response operator is
     * used for history.
     */
    public void removeCDS(String nome_persona, String nome_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CDS']"
                +"[@nome_persona="+GenericUtils.getXPathString(nome_persona)+"]"
                +"[@nome_uff="+GenericUtils.getXPathString(nome_uff)+"]");
        if(el!=null){
            String cod_persona=el.attributeValue("cod_persona");
            String cod_uff=el.attributeValue("cod_uff");
            
            removeCDS(cod_uff, cod_persona, null, null);
        }
    }//removeCDS
    
    
    
    /**
     * History here is built without wfId and actionId, unlike the CC, OP and OPM removals.
     */
    public void removeCDS(String cod_uff, String cod_persona, String cod_operatore, String operatore){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CDS']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        if(el!=null){
            el.getParent();
            
            String nome_persona=el.attributeValue("nome_persona");
            String nome_uff=el.attributeValue("nome_uff");
            
            el.detach();
            
            Storia storia=new Storia(document, data, ora);
            
            if(cod_operatore==null && operatore==null){
                storia.addRimozioneCDS(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
            }else{
                storia.addRimozioneCDS(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }
        }
    }//removeCDS
    
    
    public boolean execActions(String cod_sede) throws SQLException, IOException{
        boolean ret=true;
        
        // -1 targets keys without brackets, because getInstNumber returns -1 for them. The
        // single-holder rights are read this way.
        int instNumberToElaborate=-1;
        boolean intervento;
        
        String[] rifintInfo =
            extractRifintInfo(assignRPAMToken, instNumberToElaborate);
        if(rifintInfo!=null){
            intervento =
                getInterventoValueFor(assignRPAMToken, instNumberToElaborate);
            
            // assignRPAM also returns false when nothing changed, so an unchanged RPAM tuple ends
            // the replay here.
            ret=assignRPAM(rifintInfo[1], rifintInfo[0], cod_sede, intervento, rifintInfo[2]);
            if(!ret)
                return false;
        }
        
        rifintInfo =
            extractRifintInfo(assignRPAToken, instNumberToElaborate);
        if(rifintInfo!=null){
            ret=assignRPA(rifintInfo[1], rifintInfo[0], cod_sede, rifintInfo[2]);
            // For the "@indice_titolario" table a false RPA result does not stop the remaining
            // actions.
            if( !ret
                    && !response.dbTable.equals("@indice_titolario")){
                return false;
            }
        }
        
        rifintInfo =
            extractRifintInfo(assignITFToken, instNumberToElaborate);
        
        if(rifintInfo!=null){
            // From here the return value is whatever the last executed single-holder assignment
            // returned.
            ret=assignITF(rifintInfo[1], rifintInfo[0], cod_sede, rifintInfo[2]);
        }
        
        rifintInfo =
            extractRifintInfo(assignOPMToken, instNumberToElaborate);
        
        if(rifintInfo!=null){
            ret=assignOPM(rifintInfo[1], rifintInfo[0], cod_sede, rifintInfo[2]);
        }
        
        rifintInfo =
            extractRifintInfo(assignOPToken, instNumberToElaborate);
        
        if(rifintInfo!=null){
            ret=assignOP(rifintInfo[1], rifintInfo[0], cod_sede, rifintInfo[2]);
        }               
        
        // Instances are numbered from 0 or 1. If 0 is absent the loop retries with 1, then stops
        // at the first gap. For tuples [1],[2] it runs 0 (absent), 1, 2 and stops at 3. For
        // [0],[2] it stops at 1, so [2] is not processed.
        instNumberToElaborate=0;
        
        while(true){
            rifintInfo =
                extractRifintInfo(assignCCToken, instNumberToElaborate);
            
            if(rifintInfo==null){
                if(instNumberToElaborate>0)
                    break;
                instNumberToElaborate=1;
                continue;
            }
            
            // Read after extractRifintInfo has blanked this instance's field keys, so the first
            // remaining key for the instance is its @intervento tuple.
            intervento=getInterventoValueFor(assignCCToken, instNumberToElaborate);
            
            assignCC(rifintInfo[1], rifintInfo[0], cod_sede, intervento, rifintInfo[2]);
            ++instNumberToElaborate;
        }
        
//      ------------------------------------------
        
        instNumberToElaborate=0;
        
        while(true){
            rifintInfo =
                extractRifintInfo(assignCDSToken, instNumberToElaborate);
            
            if(rifintInfo==null){
                if(instNumberToElaborate>0)
                    break;
                instNumberToElaborate=1;
                continue;
            }
            
            intervento=getInterventoValueFor(assignCDSToken, instNumberToElaborate);
            
            assignCDS(rifintInfo[1], rifintInfo[0], cod_sede, intervento, rifintInfo[2]);
            ++instNumberToElaborate;
        }
        
//      ------------------------------------------
        
        instNumberToElaborate=0;
        
        while(true){
            rifintInfo =
                extractRifintInfo(removeCDSToken, instNumberToElaborate);
            
            if(rifintInfo==null){
                if(instNumberToElaborate>0)
                    break;
                instNumberToElaborate=1;
                continue;
            }
            
            // removeCDS takes names: slot [1] is the person and slot [0] the office.
            removeCDS(rifintInfo[1], rifintInfo[0]);
            ++instNumberToElaborate;
        }
        
        
        return ret;
    }//execActions
    
    
    
    
//  Ri-ricerche
    public boolean isRPA(String cod_uff, String cod_persona, String mansioni){
        // Matches on person code alone; cod_uff is not used. Without a match, the role fallback
        // checks whether the RPA office code appears in mansioni.
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        boolean res=false;
        
        if(el==null){
            res = singleRifIntIsRole("RPA", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isRPA	
    
    
    
    /**
     * Adds the office to the match. addRif uses this form with null mansioni, so there only the
     * document decides.
     */
    public boolean isRPACheckUff(String cod_uff, String cod_persona, String mansioni){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        boolean res=false;
        
        if(el==null){
            res= singleRifIntIsRole("RPA", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isRPACheckUff
    
    

    
    /**
     * Same as isRPA for the RPAM right.
     */
    public boolean isRPAM(String cod_uff, String cod_persona, String mansioni){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPAM']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        boolean res=false;
        
        if(el==null){
            res = singleRifIntIsRole("RPAM", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isRPAM

    
//  ITF
    public boolean isITF(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='ITF']"
                                                        +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = singleRifIntIsRole("ITF", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isITF
    
    
//  OP
    public boolean isOP(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OP']"
                                                        +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = singleRifIntIsRole("OP", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isOP
    
    
//  OPM
    public boolean isOPM(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OPM']"
                                                        +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = singleRifIntIsRole("OPM", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isOPM
    
    
//  CC
    public boolean isCC(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CC']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = multipleRifIntIsRole("CC", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isCC
    
//  CDS
    public boolean isCDS(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CDS']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = multipleRifIntIsRole("CDS", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isCDS
    
    
//  reso
    public boolean isReso(String cod_uff, String cod_persona, String mansioni){
        boolean res=false;
        
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='reso']"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el==null){
            res = singleRifIntIsRole("reso", mansioni);
        }else{
            res=true;
        }
        return res;
    }//isReso
    
    
//  ------------------------------------------
    public boolean isUOR(String cod_uff){
        // True if an RPA is held by anyone in this office. The name is kept as it stands.
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUOR
    
    
    /**
     * The isUff… methods share one pattern: some rif with that right and this office code exists.
     */
    public boolean isUffCC(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CC']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffCC
    
    
    public boolean isUffCDS(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='CDS']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffCDS
    
    
    public boolean isUffReso(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='reso']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffReso
    
    
    public boolean isUffITF(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='ITF']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffITF
    
    
    public boolean isUffOP(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OP']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffOP
    
    public boolean isUffOPM(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='OPM']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffOPM
    
    
    public boolean isUORMinuta(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPAM']"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUORMinuta
    
    
    
    /**
     * Any right at all held by this person code, including discarded and reso references.
     */
    public boolean isPersonaRifInt(String cod_persona){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isPersonaRifInt
    
    
    /**
     * Any right at all held with this office code.
     */
    public boolean isUffRifInt(String cod_uff){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        
        if(el!=null)
            return true;
        return false;
    }//isUffRifInt
    
    /**
     * controlla se almeno uno dei rif interni e' un ruolo
     * 
     * @param mansioni stringa contente i codici delle mansioni
     * 
     * @return true se almeno uno e' un ruolo
     */
    public boolean isRole(String mansioni){
        
        
        
        
        
        // Builds an XPath that ORs every "RL" plus four digits found in mansioni. For
        // "RL0001;RL0002" it ends as rif[@cod_uff='RL0001' or @cod_uff='RL0002'] under the root.
        // mansioni must be non-null.
        String rifIntXpath="/"+document.getIUName()+"/rif_interni/rif[";
        
        String patternStr="RL[0-9]{4}";
        Pattern p = Pattern.compile(patternStr);
        Matcher m = p.matcher(mansioni);
        
        
        String matchedStr;
        while (m.find()) {
            matchedStr = m.group();
            
            rifIntXpath += "@cod_uff='"+matchedStr+"' or ";
        }
        
        
        
        // If nothing matched, the string still ends with "[", and there is no role to test.
        if(rifIntXpath.endsWith("[")){
            //non e' un RL...
            return false;
        }
        
        // Cuts the trailing " or " (four characters) and closes the predicate.
        rifIntXpath=rifIntXpath.substring(0,rifIntXpath.length()-4)+"]";
        
        
        Element rifEl = (Element)document.selectSingleNode(rifIntXpath);
        
        if(rifEl!=null){
            return true;
        }
        
        return false;
    }
    
    
    
//  ritorna il nome_persona dell'RPA minuta, o "" se non c'e' RPA minuta
    public String getNomePersonaRPAM(){
        return getRPAM("nome_persona");
    }//getNomePersonaRPAM
    
    
//  ritorna il nome_uff dell'RPA minuta, o "" se non c'e' RPA minuta
    public String getNomeUffRPAM(){
        return getRPAM("nome_uff");
    }//getNomeUffRPAM
    
    
    /**
     * Returns "" when there is no RPAM; when an RPAM lacks the requested attribute, attributeValue
     * yields null.
     */
    private String getRPAM(String tipo){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPAM']");
        if(el==null){
            return "";
        }else{
            return el.attributeValue(tipo);
        }
    }//getRPAM
    
    
//  ritorna il nome_persona dell'RPA, o "" se non c'e' RPA
    public String getNomePersonaRPA(){
        return getRPA("nome_persona");
    }//getNomePersonaRPA
    
    
//  ritorna il nome_uff dell'RPA, o "" se non c'e' RPA
    public String getNomeUffRPA(){
        return getRPA("nome_uff");
    }//getNomeUffRPA
    
    
    /**
     * Same contract as getRPAM for the RPA holder.
     */
    private String getRPA(String tipo){
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']");
        if(el==null){
            return "";
        }else{
            return el.attributeValue(tipo);
        }
    }//getRPA
    
    
//  ----------------------------------------
    public int insInFascicolo(int physDoc, String diritto, PersonalRights personalRights, String personalRightsEnc,
                                 String codUff, String specificAppCode, String specificDbCode, String cod_sede, String codPersona,
                                 String doceditUOR, Repertori repManager, String groups, Vector fascicoliSpeciali,
                                 String specificAppName, boolean mantieniRPADocInFasc, String mansioni,
                                 String multiSocieta, boolean docClassifEreditabile, boolean docRPAEreditabile,
                                 boolean ignoraSeFascicolato) 
    throws SQLException, Exception{
        
        // Uses the current user from response as operator and lets the overload load the folder by
        // physDoc. Results 1 and -1 pass through; every other code (2–7) is reported as 2.
        int ret=insInFascicolo(physDoc, diritto, personalRights, personalRightsEnc,
                                               codUff, specificAppCode, specificDbCode, cod_sede, codPersona,
                                               doceditUOR, repManager, groups, fascicoliSpeciali,
                                               specificAppName, null, response.nomePersonaUff, response.codPersona,
                                               mantieniRPADocInFasc, mansioni, multiSocieta,
                                               docClassifEreditabile, docRPAEreditabile, ignoraSeFascicolato);
        if(ret==1){
            return 1;
        }else if(ret==-1){
            return -1;
        }
        return 2;
    }

    
    /**
     * Set by insInFascicolo to the folder document it used, public so callers can read or save it
     * afterwards.
     */
    public XMLDocumento content_fasc;
    /**
     * Set by removeFromFascicolo to the folder code it detached.
     */
    public String fasc_removed;
    
    /**
     * Return codes: 1 filed, 2 not allowed by the folder rules, 3 no edit right, 4 already filed,
     * 5 document unclassified, 6 no holder for the right, 7 folder classification without "/00",
     * -1 folder load failed. A supplied fascicolo replaces loading by physDoc.
     */
    public int insInFascicolo(int physDoc, String diritto,
    		PersonalRights personalRights, String personalRightsEnc,
    		String codUff, String specificAppCode, String specificDbCode, String cod_sede, String codPersona,
    		String doceditUOR, Repertori repManager, String groups, Vector fascicoliSpeciali,
    		String specificAppName, XMLDocumento fascicolo, String operatore, String cod_operatore,
    		boolean mantieniRPADocInFasc, 
    		String mansioni,
    		String multiSocieta,
    		boolean docClassifEreditabile,
    		boolean docRPAEreditabile,
                    boolean ignoraSeFascicolato) 
    throws SQLException, Exception{
        
    	// repManager must be initialised from the encoded rights before Rights reads it. The
    	// document edit check that follows returns 3 on failure.
    	repManager.initializeByRights(personalRightsEnc);
        Rights rights = new Rights(repManager);
        
        //controllo di edit sul documento
        if( !rights.userCanEditDoc(document, cod_sede, codUff, codPersona,
                    doceditUOR, personalRights, personalRightsEnc,
                    specificAppCode, specificDbCode, diritto, groups, null, mansioni, multiSocieta)){
            return 3;
        }
    	
    	
        String pne=document.getIUName();

        // The current holder of the requested right, RPA or RPAM. Its codes are compared against
        // the folder's RPA below.
        String rifIntXpath = "/"+pne+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]";
        
        
        Element rifIntEl = (Element)document.selectSingleNode(rifIntXpath);
        
        String cod_persona_doc="";
        String cod_uff_doc="";

        if(rifIntEl!=null){
            
            cod_persona_doc = rifIntEl.attributeValue("cod_persona", "");
            cod_uff_doc = rifIntEl.attributeValue("cod_uff", "");
            
            
        }
        
        
        // A document with no holder is refused, unless it can inherit the folder's RPA further
        // down.
        if(cod_persona_doc.length()==0
            && (   diritto.equals("RPA")
                || diritto.equals("RPAM"))
            && !docRPAEreditabile){
            log.error("RifInterni.insInFascicolo(): document without RPA/RPAM! Exiting...");
            return 6;
        }
        
        
        
        
        
        String classif_doc="";
        String classif_doc_xpath="";
        
        Element classif_doc_el;
        
        // RPA filing reads /classif, while any other right reads /minuta/classif. The dotted path
        // is the form insertXPath needs when the element must be created.
        if(diritto.equals("RPA")){
            classif_doc_el = (Element)document.selectSingleNode("/"+pne+"/classif");
            classif_doc_xpath="classif";
        }else{
            classif_doc_el = (Element)document.selectSingleNode("/"+pne+"/minuta/classif");
            classif_doc_xpath="minuta.classif";
        }
        if (classif_doc_el != null)
            classif_doc = classif_doc_el.getText();
        
        // An unclassified document can be filed only when it inherits the folder classification.
        if(!docClassifEreditabile && classif_doc.length()==0){
            return 5;
        }
        

        //se fascicolato non si puo' inserire
        if(isInFascicolo(diritto) && !ignoraSeFascicolato)
            return 4;
        
        // Loading by physDoc is used when no folder was passed. A non-null result from load is
        // treated as a failure.
        if(fascicolo==null){
            XmlDoc xmlDoc_fasc = new XmlDoc("", 0, physDoc, request);
            
            if (xmlDoc_fasc.load(0) != null)
                return -1;
            
            content_fasc = xmlDoc_fasc.getDocument();
            
        }else{
        	content_fasc = fascicolo;
        }
        
        // The folder's RPA codes, classification code and text, number and state drive every
        // decision below.
        String cod_persona_fasc = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@cod_persona");
        String cod_uff_fasc = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@cod_uff");
        String classif_fasc = content_fasc.getAttributeValue("/fascicolo/classif/@cod");
        String complete_classif_fasc = content_fasc.getElementText("/fascicolo/classif");
        String cod_fasc = content_fasc.getAttributeValue("/fascicolo/@numero");
        
        String stato_fasc = content_fasc.getAttributeValue("/fascicolo/@stato");
        
        
        // Inheritance overwrites both the text and @cod, or creates them when the document has no
        // classif element.
        if(docClassifEreditabile){
            
	        //il documento eredita la classificazione del fascicolo
	        if(classif_doc_el!=null){
		       	classif_doc_el.addAttribute("cod", classif_fasc);
		       	classif_doc_el.setText(complete_classif_fasc);
	        }else{
	        	document.insertXPath(
	        		classif_doc_xpath,
	        		complete_classif_fasc);
	        	document.insertXPath(
	        		classif_doc_xpath+".@cod",
	        		classif_fasc);
	        }
	        
	        
	        // The document now carries the folder classification, so the prefix test below
	        // succeeds on the classification side.
	        classif_doc=complete_classif_fasc;
            
        }
        
        
        
        
        // Without a holder, the document takes the folder's RPA, creating the container and the
        // rif if they are missing.
        if(cod_persona_doc.length()==0
                && (diritto.equals("RPA") || diritto.equals("RPAM"))
                && docRPAEreditabile){
            
            
            String nome_persona_fasc = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@nome_persona");
            String nome_uff_fasc = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@nome_uff");
            String tipo_uff_fasc = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@tipo_uff");
            
            
            cod_persona_doc=cod_persona_fasc;
            cod_uff_doc=cod_uff_fasc;
            



            if(rifIntEl==null){
                Element rifIntContainer =
                    (Element)document.selectSingleNode("/"+pne+"/rif_interni");
                if(rifIntContainer==null){
                    rifIntContainer = DocumentHelper.createElement("rif_interni");
                    
                    document.getRootElement().add(rifIntContainer);
                }
                
                rifIntEl =
                    DocumentHelper.createElement("rif");
                rifIntEl.addAttribute("diritto", diritto);
                
                rifIntContainer.add(rifIntEl);
            }
            
            rifIntEl.addAttribute("cod_persona", cod_persona_doc);
            rifIntEl.addAttribute("cod_uff", cod_uff_doc);
            rifIntEl.addAttribute("nome_persona", nome_persona_fasc);
            rifIntEl.addAttribute("nome_uff", nome_uff_fasc);
            rifIntEl.addAttribute("tipo_uff", tipo_uff_fasc);
                        
        }
        ////////////////////////////////////////
        
        
        
        
        
        boolean assign = false;
        // assign means the document's holder already matches the folder's RPA; assign_ext means
        // filing by someone else's authority, which can replace the holder below.
        boolean assign_ext=false;
        
        boolean isFascicoloSpeciale=false;
        


        // controllo abilitazione fascicolazione
        if(stato_fasc.equals("aperto")
            && (classif_doc.startsWith(classif_fasc) ||
            		classif_doc.startsWith(NON_CLASSIFICATO_COD) ||
                classif_fasc.equals(NON_CLASSIFICATO_COD)) ){
            
            
            // Reached for an open folder whose classification is a prefix of the document's, or
            // when either side is "00/00": folder "03/02" accepts document "03/02/05". The RIS43
            // right allows any folder; otherwise offices and persons are compared.
            if(personalRights.getBooleanValue(personalRightsEnc, specificAppCode+"-"+specificDbCode+"-"+"RIS43")){
                assign_ext=true;
            }else if(cod_uff_doc.equals(cod_uff_fasc)){
                
                // Same office and same person as the folder's RPA is a direct match. Same office
                // as the operator needs the RIS16 right. Otherwise the folder office must be one
                // of the operator's groups.
                if(cod_persona_doc.equals(cod_persona_fasc))
                    assign=true;
                else if(cod_uff_fasc.equals(codUff)){//fascicoli x UOR, verifica diritti specifici
                    if(personalRights.getBooleanValue(personalRightsEnc, specificAppCode+"-"+specificDbCode+"-"+"RIS16")){
                        assign_ext=true;
                    }
                }else{//fascicoli x gruppo
                    // Commas are added on both ends so the test matches whole codes: ",A,B,"
                    // contains ",A," but not ",AB,".
                    String gruppi = ","+personalRights.getStringValue(personalRightsEnc, "ACL-20")+",";
                    if(gruppi.indexOf(","+cod_uff_fasc+",")!=-1){
                        assign_ext=true;
                    }
                }
            }
            
            // With no match by office or group, edit rights on the folder itself are the last way
            // in; without them the result is 3.
            if(!assign_ext && !assign){
                //serve il diritto di edit sul fascicolo
                if( !rights.userCanEditDoc(content_fasc, cod_sede, codUff, codPersona,
                    doceditUOR, personalRights, personalRightsEnc,
                    specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta)){
                	
                    return 3;
                }
                
                assign_ext=true;
            }
            
        }else if(stato_fasc.equals("aperto")){


            // Open folder with an incompatible classification: filing is possible only for special
            // folders.
            String shortClassif_fasc="";
            
            // The short classification is the part before "/00": "07/00" gives "07". Without "/00"
            // the result is 7.
            int index=classif_fasc.indexOf("/00");
            
            if(index==-1)
            	return 7;
            
            shortClassif_fasc = classif_fasc.substring(0, index);
            
            
            boolean fsi_b=false;
            
            
            
            //fascicoli speciali
            Vector v_tmp;
            String s="";
            
            // Each entry is comma-separated, and its second field is compared with the short
            // classification. A match requires the "FS"+code+"01" right.
            for(int i=0; i<fascicoliSpeciali.size(); i++){
                
                v_tmp=Text.split(((String)fascicoliSpeciali.get(i)),",");
                s=((String)v_tmp.get(1));
                if(shortClassif_fasc.equals(s)){
                    isFascicoloSpeciale=true;
                    
                    if(personalRights.getBooleanValue(personalRightsEnc, specificAppCode+"-"+specificDbCode+"-"+"FS"+s+"01")){
                        fsi_b=true;
                    }else{
                        fsi_b=false;
                    }
                    
                    break;
                }
            }
            //fine fascicoli speciali
            
            
            
            
            if(classif_doc.startsWith(shortClassif_fasc)){
                // A matching classification without the special-folder right gives 3; a
                // non-matching one leaves both flags false and ends with 2.
                if(!fsi_b)
                    return 3;
                assign=true;
            }
            
        }
        
//      alla fine decido se inserirlo o meno
        if(!assign && !assign_ext)
            return 2;
        
        
       
        // Filing on someone else's authority, without keeping the document's holder and outside
        // special folders, replaces the holder with the folder's RPA and logs it as a
        // responsibility change.
        if(    assign_ext
            && !mantieniRPADocInFasc
            && !isFascicoloSpeciale){
            //Rimuovo operatore uscente dalla storia e da rif interni
            String nome_persona = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@nome_persona");
            String nome_uff = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@nome_uff");
            String tipo_uff = content_fasc.getAttributeValue("/fascicolo/rif_interni/rif[@diritto='RPA']/@tipo_uff");

            Storia storia = new Storia(document, data, ora);
            if(diritto.equals("RPAM"))
                storia.addResponsabilitaMinuta(cod_uff_fasc, cod_persona_fasc, cod_operatore, operatore, nome_uff, nome_persona);
            else
                storia.addResponsabilita(cod_uff_fasc, cod_persona_fasc, cod_operatore, operatore, nome_uff, nome_persona);
            storia=null;
            
            
            Element el = (Element)document.selectSingleNode("/"+pne+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]");
            
            el.getParent();
            if(el!=null)
                el.detach();
        
            // The six-argument addRif re-adds the holder with intervento off and no cod_fasc;
            // cod_fasc is stamped just below.
            addRif(nome_persona, nome_uff, cod_persona_fasc, cod_uff_fasc, diritto, tipo_uff);
            
        }
        
        // Filing is marked by cod_fasc on the first rif carrying this right; isInFascicolo tests
        // exactly that.
        Element el = (Element)document.selectSingleNode("/"+pne+"/rif_interni/rif[@diritto="+
        		GenericUtils.getXPathString(diritto)+"]");
        el.addAttribute("cod_fasc", cod_fasc);
        
        // scarto is inherited from the folder only when the document has none or has it empty.
        if( document.getAttributeValue("/"+pne+"/@scarto", "").length()==0){
	        //se manca, l'attributo scarto viene preso dal fascicolo
	        document.getRootElement().addAttribute("scarto", content_fasc.getAttributeValue("/fascicolo/@scarto", ""));
        }
        
        Storia storia = new Storia(document, data, ora);
        storia.addInFascicolo(cod_operatore, operatore, "inserimento", cod_fasc);
        
        return 1;
    }//insInFascicolo
    
//  ----------------------------------------
    public void insInFascicolo(String numeroFascicolo, String diritto){
        // Stamps the folder code without any rights or classification checks, logging with the
        // response operator. A rif with this right must exist.
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]");
        el.addAttribute("cod_fasc", numeroFascicolo);
        
        Storia storia = new Storia(document, data, ora);
        storia.addInFascicolo(response.codPersona, response.nomePersonaUff, "inserimento", numeroFascicolo);
    }//insInFascicolo
    
//  l'RPA e' nel fascicolo?
    public boolean isInFascicolo(){
        return isInFascicolo("RPA");
    }//isInFascicolo
    
    
    public boolean isInFascicolo(String diritto){
        // "@cod_fasc!=''" is false when the attribute is missing, so only a non-empty folder code
        // counts as filed.
        return document.isXPathFound("/"+document.getIUName()+"/rif_interni/rif[@cod_fasc!=''][@diritto="+GenericUtils.getXPathString(diritto)+"]");
    }//isInFascicolo
    
    
    /**
     * rimuove il documento dal fascicolo (se vi trova l'RPA o RPAM)
     * 
     * @return 1 fatta la rimozione
     * @return 2 non autorizzato alla rimozione
     * @return 3 documento non fascicolato
     * 
     */
    public int removeFromFascicolo(String diritto,
    						  String cod_sede,
    						  String codUff,
                              String codPersona,
                              String nomePersonaUff,
                              String doceditUOR,
                              PersonalRights personalRights,
                              String allRightsEnc,
                              String specificAppCode,
                              String specificDbCode,
                              String groups,
                              Repertori repManager,
                              String mansioni,
                              String multiSocieta) throws SQLException, Exception{
    
    // Returns 3 when the right is not filed. Rights are checked only after that, and the rights
    // checks apply to RPA and RPAM alone.
    if(!isInFascicolo(diritto))
        return 3;
    
    repManager.initializeByRights(allRightsEnc);
    Rights rights = new Rights(repManager);
    
    if(diritto.equals("RPA") && !rights.userCanEditDoc(document, cod_sede, codUff, codPersona,
            doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta)){
        return 2;
    }
    
    if(diritto.equals("RPAM") && !rights.userCanEditMinuta(document, cod_sede, codUff, codPersona,
            doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, mansioni, multiSocieta)){
        return 2;
    }

    // The filed check above guarantees a rif of this right with a folder code; its attribute is
    // read, remembered in fasc_removed, then detached.
    Attribute att = (Attribute) document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto=" + GenericUtils.getXPathString(diritto) + "]/@cod_fasc");
    String cod_fasc = att.getValue();
    
    
    ///////////////////////////////////////////
    fasc_removed=cod_fasc;
    ///////////////////////////////////////////
    
    att.detach();
    
    Storia storia = new Storia(document, data, ora);
    storia.addInFascicolo(codPersona, nomePersonaUff, "rimozione", cod_fasc);
    
    return 1;
    }//removeFromFascicolo
    
    
//  ----------------------------------------
    
    public int scartaDoc(String cod_uff, String cod_persona, String doceditUOR, String operatore, String codOperatore) throws Exception{
        // Discards the person's CC references by default.
        return scartaDoc(cod_uff, cod_persona, doceditUOR, operatore, codOperatore, "CC");
    }
    
    /**
     * Scarta il documento dall'operatore cod_persona dal medesimo
     * 
     * @return 1 doc. scartato
     * @return 2 operazione non permessa a codOperatore da doceditUOR, o doc gia' scartato
     * 
     */
    public int scartaDoc(String cod_uff, String cod_persona, String doceditUOR, String operatore, String codOperatore, String diritto) throws Exception{
        // Permitted when the office is in the comma-separated doceditUOR list, when the operator
        // is the person concerned, or when doceditUOR is "-1".
        Vector v = Text.split(doceditUOR, ",");
        
        /**
         * se doceditUOR e' a -1 allora devo consentire a qualsiasi operatore
         * lo scarto
         */
        if(!v.contains(cod_uff) && (codOperatore.compareTo(cod_persona)!=0) && !doceditUOR.equals("-1")){
            return 2;
        }
        
        // The "//" path reaches every rif_interni in the document. References already marked
        // scartato="true" are excluded, so a second call finds none and returns 2.
        List l = document.selectNodes("//rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+" and @cod_persona="+GenericUtils.getXPathString(cod_persona)+" and not(@scartato='true')]");
        
        
        
        
        
        if(l!=null && l.size()!=0){//caso 1
            for( int i = 0; i < l.size(); i++){
                Element element = (Element) l.get(i);
                element.addAttribute("scartato", "true");
            }//for
            
        }else{//caso 2
            
            return 2;
            
        }
        
        if(l!=null && l.size()!=0){
            // A single history entry is written, named after the first discarded reference,
            // however many were marked.
            String nome_persona=((Element)l.get(0)).attributeValue("nome_persona");
            Storia storia=null;
            if(wfId!=null){
                storia = new Storia(document, data, ora, wfId, actionId);
            }else{
                storia = new Storia(document, data, ora);
            }
            storia.addScarto(nome_persona, operatore);
            return 1;
        }
        
        return 2;
        
    }//scartaDoc
    
    
//  valori RPA x send mail
    
    public String getSendMailRecipientRPA(){
        
        // The single code is wrapped in a vector for cleanRecipient. An empty result means the
        // person gets a deferred notification, so null is returned. A null code stays in the
        // vector, so null comes back anyway.
        log.debug("RifInterni.getSendMailRecipientRPA(): RPA recipient is: "+sendMailRecipientRPA);
        String result;
        log.debug("RifInterni.getSendMailRecipientRPA(): cleaning recipient for differed emails...");
        
        Vector rec = new Vector();
        rec.add(sendMailRecipientRPA);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            result = sendMailRecipientRPA;
        else
            result = null;
        
        log.debug("RifInterni.getSendMailRecipientRPA(): returning: "+result);
        return result;
    }//getSendMailRecipientRPA

//  valori op per send mail
    public String getSendMailRecipientOP(){
        
        // Same pattern as getSendMailRecipientRPA for the OP recipient set by assignOP.
        log.debug("RifInterni.getSendMailRecipientOP(): OP recipient is: "+sendMailRecipientOP);
        String result;
        log.debug("RifInterni.getSendMailRecipientOP(): cleaning recipient for differed emails...");
        
        Vector rec = new Vector();
        rec.add(sendMailRecipientOP);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            result = sendMailRecipientOP;
        else
            result = null;
        
        log.debug("RifInterni.getSendMailRecipientOP(): returning: "+result);
        return result;
    }//getSendMailRecipientOP
    
//  valori opm per send mail
    public String getSendMailRecipientOPM(){
        
        log.debug("RifInterni.getSendMailRecipientOPM(): OPM recipient is: "+sendMailRecipientOPM);
        String result;
        log.debug("RifInterni.getSendMailRecipientOPM(): cleaning recipient for differed emails...");
        
        Vector rec = new Vector();
        rec.add(sendMailRecipientOPM);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            result = sendMailRecipientOPM;
        else
            result = null;
        
        log.debug("RifInterni.getSendMailRecipientOPM(): returning: "+result);
        return result;
    }//getSendMailRecipientOPM
    
//  valori ITF per send mail
    public String getSendMailRecipientITF(){
        
        log.debug("RifInterni.getSendMailRecipientITF(): ITF recipient is: "+sendMailRecipientITF);
        String result;
        log.debug("RifInterni.getSendMailRecipientITF(): cleaning recipient for differed emails...");
        
        Vector rec = new Vector();
        rec.add(sendMailRecipientITF);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            result = sendMailRecipientITF;
        else
            result = null;
        
        log.debug("RifInterni.getSendMailRecipientITF(): returning: "+result);
        return result;
    }//getSendMailRecipientITF
    
//  valori reso per send mail
    public String getSendMailRecipientReso(){
        
        // Recipient set by rigetta. It is filtered the same way, without debug output.
        log.trace("RifInterni.getSendMailRecipientReso(): Reso recipient requested");
        Vector rec = new Vector();
        rec.add(sendMailRecipientReso);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            return sendMailRecipientReso;
        return null;
    }//getSendMailRecipientReso
    
    
//  valori CC x send mail
    public Vector getSendMailRecipientsCC(){
        
        log.debug("RifInterni.getSendMailRecipientCC(): CC recipient is: "+sendMailRecipientsCC);
        Vector result;
        log.debug("RifInterni.getSendMailRecipientCC(): cleaning recipient for differed emails...");
        
        // cleanRecipient removes entries from the vector it is given, and the result is stored
        // back, so deferred recipients are dropped from the field for good. An empty list is
        // reported as null.
        sendMailRecipientsCC = cleanRecipient(sendMailRecipientsCC);
        
        if(sendMailRecipientsCC!=null && sendMailRecipientsCC.size()==0)
            result = null;
        else
            result = sendMailRecipientsCC;
        
        log.debug("RifInterni.getSendMailRecipientCC(): returning: "+result);
        return result;
    }//getRecipientsCC
    
    
//  valori CDS x send mail
    public Vector getSendMailRecipientsCDS(){
        
        
        log.debug("RifInterni.getSendMailRecipientCDS(): CDS recipient is: "+sendMailRecipientsCDS);
        Vector result;
        log.debug("RifInterni.getSendMailRecipientCDS(): cleaning recipient for differed emails...");
        
        // Same in-place filtering as the CC recipients.
        sendMailRecipientsCDS = cleanRecipient(sendMailRecipientsCDS);
        
        if(sendMailRecipientsCDS!=null && sendMailRecipientsCDS.size()==0)
            result = null;
        else
            result = sendMailRecipientsCDS;
        
        log.debug("RifInterni.getSendMailRecipientCDS(): returning: "+result);
        return result;
    }//getRecipientsCDS
    
    
//  valori RPAM per send mail
    public String getSendMailRecipientRPAM(){
        
        // Recipient set only when assignRPA actually added a new RPAM.
        log.debug("RifInterni.getSendMailRecipientRPAM(): RPAM recipient is: "+sendMailRecipientRPAM);
        String result;
        log.debug("RifInterni.getSendMailRecipientRPAM(): cleaning recipient for differed emails...");
        
        Vector rec = new Vector();
        rec.add(sendMailRecipientRPAM);
        
        Vector res = cleanRecipient(rec);
        
        if(res.size()>0)
            result = sendMailRecipientRPAM;
        else
            result = null;
        
        log.debug("RifInterni.getSendMailRecipientRPAM(): returning: "+result);
        return result;
    }//getSendMailRecipientRPAM
    
    
    /**
     * Must be set before the assignments to have effect, since addRif and the assign methods read
     * it while running.
     */
    public void setSendMail(boolean val){
        sendMail=val;
    }
    
    
    /**
     * Used by assignRPA, assignCC and assignCDS when mode is PREPACKED_MODE.
     */
    public void setPrepackedRifInterni(String preVal){
        prepackedRifInterni=preVal;
    }
    
    
    /**
     * Decides visibility through groups, both comma-separated. Groups that hold no RPA, RPAM, CC
     * or CDS office are ignored. A remaining non-personal group makes the document visible;
     * otherwise the person must hold one of those rights. groups and groups_personal must be
     * non-null.
     */
    public boolean isGroupVisible(String groups, String groups_personal, String codPersona){
        if(groups.length()==0)
            return false;
        
        Vector v_groups=Text.split(groups, ",");
        Vector v_groups_personal=Text.split(groups_personal, ",");
        
        String val;
        for(int i=0; i<v_groups.size(); i++){
            val=(String)v_groups.get(i);
            
            if(    !isUOR(val) && !isUORMinuta(val)
                    && !isUffCC(val) && !isUffCDS(val)){
                
                // The group is removed from both lists, and i is stepped back so the element that
                // shifted into this slot is examined next.
                v_groups.remove(val);
                v_groups_personal.remove(val);
                i--;
                
            }
        }//for
        
        
        
        if(v_groups.size()==0){
            return false;
        }
        
        
        // Personal groups are subtracted. Any group left is a non-personal group holding a right,
        // which is enough for visibility.
        for(int i=0; i<v_groups_personal.size(); i++){
            v_groups.remove((String)v_groups_personal.get(i));
        }//for
        
        
        
        
        if(v_groups.size()>0)
            return true;
        
        
        
        
        
        
        for(int i=0; i<v_groups_personal.size(); i++){
            
            
            val=(String)v_groups_personal.get(i);
            
            // The is… helpers match on codPersona; val is passed as the office but isRPA, isRPAM,
            // isCC and isCDS do not use it.
            if(isRPA(val, codPersona, null)
                    || isRPAM(val, codPersona, null)
                    || isCC(val, codPersona, null)
                    || isCDS(val, codPersona, null))
                return true;
            
        }//for
        
        //se anche qua ho fallito allora per forza no
        return false;
    }//isGroupVisible
    
    /**
     * Returns a document to a previous operator by adding a reso reference and dropping the RPA.
     * Returns null on success, "" when a reso exists and there is no pending for_rigetta, or an
     * error message naming what is missing.
     */
    public String rigetta(){
        
        // A for_rigetta reference with no child elements names the target explicitly. Without it
        // the operator comes from the protocollazione entry of the history, or else the creazione
        // entry.
        Element rifintRigetta =
            (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni//rif[@diritto='for_rigetta'][count(./*)=0]");
        
        Element resoEl = (Element)document.selectSingleNode("//rif_interni/rif[@diritto='reso']");
        
        // An existing reso blocks a new one unless a for_rigetta target is pending; in that case
        // the old reso is replaced.
        if(resoEl!=null){
            if(rifintRigetta==null){
                return "";
            }
            resoEl.detach();
        }
        
        
        Element el;
        
        if(rifintRigetta==null){
            
            el = (Element)document.selectSingleNode("//storia/protocollazione[@cod_oper!='']");
            
            if(el==null){
                el = (Element)document.selectSingleNode("//storia/creazione[@cod_oper!='']");
            }
            
            
        }else{
            el = rifintRigetta;
        }
        
        if(el==null){
            return "Impossibile effettuare il reso: il protocollista/creatore del documento è privo del codice operatore"
            +" [doc Id: "+document.getRootElement().attributeValue("nrecord")+"]";
        }
        
        String cod_uff_oper = el.attributeValue("cod_uff_oper", "");
        String oper = el.attributeValue("oper", "");
        String uff_oper = el.attributeValue("uff_oper", "");
        
        String attrMancanti="";
        
        // Collects the missing parts into the message. With cod_uff_oper and oper missing, the
        // text becomes "codice ufficio, nome, " and the trailing ", " is then cut.
        if(cod_uff_oper.length()==0){
            attrMancanti+="codice ufficio, ";
        }
        
        if(oper.length()==0){
            attrMancanti+="nome, ";
        }
        
        if(uff_oper.length()==0){
            attrMancanti+="nome ufficio";
        }
        
        if(attrMancanti.endsWith(", ")){
            attrMancanti = attrMancanti.substring(0, attrMancanti.length()-2);
        }
        
        if(attrMancanti.length()>0){
            return "Impossibile effettuare il reso. Il protocollista/creatore del documento è privo di: "+
            attrMancanti+" [doc Id: "+document.getRootElement().attributeValue("nrecord")+"]";
        }
        
        // Copies the operator's codes and names into a new reso reference. tipo_uff may be absent
        // on the source element.
        Element el1 = DocumentHelper.createElement("rif");
        el1.addAttribute("cod_persona", el.attributeValue("cod_oper"));
        el1.addAttribute("cod_uff", el.attributeValue("cod_uff_oper"));
        el1.addAttribute("nome_persona", el.attributeValue("oper"));
        el1.addAttribute("nome_uff", el.attributeValue("uff_oper"));
        el1.addAttribute("tipo_uff", el.attributeValue("tipo_uff"));
        el1.addAttribute("diritto", "reso");
        
        // Appended to the first rif_interni anywhere in the document, without the root-relative
        // path used by addRif.
        Element el2 = (Element)document.selectSingleNode("//rif_interni");
        el2.add(el1);
        
        sendMailRecipientReso=el1.attributeValue("cod_persona");
        // Display form "name(office)" returned by getResoNomePersonaUff.
        resoNomePersonaUff = el1.attributeValue("nome_persona")+"("+el1.attributeValue("nome_uff")+")";
        
        // The reso replaces the RPA. The for_rigetta target, if used, is consumed so that it is
        // not applied twice.
        el = (Element)document.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
        if(el!=null)
            el.detach();
        
        if(rifintRigetta != null)
            rifintRigetta.detach();

        Storia storia = new Storia(document, data, ora);
        storia.addReso(el1.attributeValue("cod_uff"), el1.attributeValue("cod_persona"), response.codPersona, response.nomePersonaUff, el1.attributeValue("nome_uff"), el1.attributeValue("nome_persona"));
        
        return null;
    }
    
    
    
    public String getResoNomePersonaUff(){
        return resoNomePersonaUff;
    }
    
//  caso ITF
    private boolean assignITF(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        log.debug("RifInterni.assignITF(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignITF(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignITF(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignITF(): tipo_uff: "+tipo_uff);
        
        String diritto = "ITF";
        
        if(_nome_persona.length()==0 && _nome_uff.length()==0)
            return false;
        
        
        
        
        String lookupResult;
        Struttura struttura=new Struttura(request, response, encoding);
        
        
        
        lookupResult=struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
        
        
        if(lookupResult==null)
            return false;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        
        // The path is fixed at /fascicolo, not at getIUName, so ITF is handled in folder
        // documents.
        Element el = (Element)document.selectSingleNode("/fascicolo/rif_interni/rif[@diritto='"+diritto+"']");
        
        
        if(el!=null){
            
            //stessa persona e stesso ufficio: nulla da fare,
            //altrimenti rimuovo il precedente e assegno il nuovo
            if(    el.attributeValue("cod_persona")!=null && el.attributeValue("cod_persona").equals(cod_persona)
                && el.attributeValue("cod_uff")!=null && el.attributeValue("cod_uff").equals(cod_uff) ){
                
                return false;
                
            }
            
            el.detach();
        }
        
        // History is written before addRif appends the element, using the operator from response.
        Storia storia=new Storia(document, data, ora);
        storia.addIncaricatoTenutaFascicolo(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
        storia=null;
        
        
        
        
        
        if(sendMail){
            sendMailRecipientITF=cod_persona;
        }
        
        
        addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, tipo_uff);
        
        return true;
    }//assignITF
    
    
    
    /**
     * Same flow as assignITF for OP, with the existing holder searched under a /doc root.
     */
    private boolean assignOP(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        log.debug("RifInterni.assignOP(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignOP(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignOP(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignOP(): tipo_uff: "+tipo_uff);
        
        
        String diritto = "OP";
        
        if(_nome_persona.length()==0 && _nome_uff.length()==0)
            return false;
        
        
        
        
        String lookupResult;
        Struttura struttura=new Struttura(request, response, encoding);
        
        
        
        lookupResult=struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
        
        
        if(lookupResult==null)
            return false;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        
        Element el = (Element)document.selectSingleNode("/doc/rif_interni/rif[@diritto=\""+diritto+"\"]");
        
        
        if(el!=null){
            
            //stessa persona e stesso ufficio: nulla da fare,
            //altrimenti rimuovo il precedente e assegno il nuovo
            if(    el.attributeValue("cod_persona")!=null && el.attributeValue("cod_persona").equals(cod_persona)
                && el.attributeValue("cod_uff")!=null && el.attributeValue("cod_uff").equals(cod_uff) ){
                
                return false;
                
            }
            
            el.detach();
        }
        
        Storia storia=new Storia(document, data, ora);
        storia.addAssegnazioneOP(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
        storia=null;
        
        
        if(sendMail){
            sendMailRecipientOP=cod_persona;
        }
        
        
        addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, tipo_uff);
        
        return true;
    }//assignOP
 
    /**
     * Same flow as assignOP for the OPM right.
     */
    private boolean assignOPM(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException{
        
		log.debug("RifInterni.assignOPM(): _nome_persona: "+_nome_persona);
        log.debug("RifInterni.assignOPM(): _nome_uff: "+_nome_uff);
        log.debug("RifInterni.assignOPM(): cod_sede: "+cod_sede);
        log.debug("RifInterni.assignOPM(): tipo_uff: "+tipo_uff);
        
        
        String diritto = "OPM";
        
        if(_nome_persona.length()==0 && _nome_uff.length()==0)
            return false;
        
        
        
        
        String lookupResult;
        Struttura struttura=new Struttura(request, response, encoding);
        
        
        
        lookupResult=struttura.lookupRifInterni(_nome_persona, _nome_uff, cod_sede, tipo_uff);
        
        
        if(lookupResult==null)
            return false;
        
        
        
        ///////////////////////////////////////////////////
        //aggiunta per gestione ruoli
        lookupResult=completeLookupRifInterniResult4Roles(lookupResult);
        //////////////////////////////////////////////
        
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
        
        String nome_persona = struttura.getNomePersona(lookupResult);
        String nome_uff = struttura.getNomeUff(lookupResult);
        String cod_persona = struttura.getCodPersona(lookupResult);
        String cod_uff = struttura.getCodUff(lookupResult);
        
        
        Element el = (Element)document.selectSingleNode("/doc/rif_interni/rif[@diritto=\""+diritto+"\"]");
        
        
        if(el!=null){
            
            //stessa persona e stesso ufficio: nulla da fare,
            //altrimenti rimuovo il precedente e assegno il nuovo
            if(    el.attributeValue("cod_persona")!=null && el.attributeValue("cod_persona").equals(cod_persona)
                    && el.attributeValue("cod_uff")!=null && el.attributeValue("cod_uff").equals(cod_uff) ){
                
                return false;
                
            }
            
            el.detach();
        }
        
        Storia storia=new Storia(document, data, ora);
        storia.addAssegnazioneOPM(cod_uff, cod_persona, response.codPersona, response.nomePersonaUff, nome_uff, nome_persona);
        storia=null;
        
        
        if(sendMail){
            sendMailRecipientOPM=cod_persona;
        }
        
        
        addRif(nome_persona, nome_uff, cod_persona, cod_uff, diritto, tipo_uff);
        
        return true;
    }//assignOPM
    
    public String getITFCodPersona(){
        // First ITF anywhere in the document; "" when there is none.
        Element el = (Element)document.selectSingleNode("//rif_interni/rif[@diritto='ITF']");
        if(el==null){
            return "";
        }
        
        return el.attributeValue("cod_persona");
    }//getITFCodPersona
    
    
    

    
    
    
    
    /**
     * Brings the flag to the requested state and does nothing if it is already there: it adds
     * intervento="si" or detaches the attribute.
     */
    private void changeIntervento(Element el, boolean intervento){
        boolean interventoInDoc=false;
        if( el.attributeValue("intervento") != null && el.attributeValue("intervento").equalsIgnoreCase("si")){
            interventoInDoc=true;
        }
        
        if(intervento && !interventoInDoc){
            el.addAttribute("intervento", "si");
            
        }else if(!intervento && interventoInDoc){
            Attribute at = el.attribute("intervento");
            at.detach();
        }
    }//changeIntervento
    
    
//  cambia intervento
    /**
     * 
     * @return (1) tutto ok, (2) errore di edit, (-1) non trovato rif_int-coppia operatore/ufficio per cambiare intervento
     * 
     */
    public int cambiaIntervento(String cod_uff, String cod_persona, String diritto, boolean intervento, String operatore, String cod_operatore,
                                 PersonalRights personalRights, String personalRightsEnc, String cod_uff_operatore, String specificAppCode, String specificDbCode,
                                 String cod_sede, String doceditUOR, Repertori repManager, String groups, String mansioni, String multiSocieta) throws Exception{
        // Returns 1 when the flag changed, 2 when the operator may not edit, and -1 both when the
        // reference is missing and when the flag already had the requested value. The edit check
        // uses the RPAM mode for RPAM and the RPA mode for every other right.
        repManager.initializeByRights(personalRightsEnc);
        Rights rights = new Rights(repManager);
        
        // controllo abilitazione all'edit
        boolean can_edit_doc=
            rights.userCanEditDoc(document, cod_sede, cod_uff_operatore, cod_operatore,
                                doceditUOR, personalRights, personalRightsEnc,
                                specificAppCode, specificDbCode, (diritto.equals("RPAM")) ? "RPAM" : "RPA", groups, null, mansioni, multiSocieta);
        
        if(!can_edit_doc)
            return 2;
        
        
        Element el = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif[@diritto="+GenericUtils.getXPathString(diritto)+"]"
                +"[@cod_persona="+GenericUtils.getXPathString(cod_persona)+"]"
                +"[@cod_uff="+GenericUtils.getXPathString(cod_uff)+"]");
        if(el==null)
            return -1;
        

        
        boolean interventoInDoc=false;
        if( el.attributeValue("intervento") != null && el.attributeValue("intervento").equalsIgnoreCase("si")){
            interventoInDoc=true;
        }
        
        // History is written only on a real change, with the names taken from the element itself.
        if(interventoInDoc != intervento){
            changeIntervento(el, intervento);
            
            String nome_uff = el.attributeValue("nome_uff");
            String nome_persona = el.attributeValue("nome_persona");
            
            Storia storia=new Storia(document, data, ora);
            if(intervento){
                storia.addAssegnazioneIntervento(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }else{
                storia.addRimozioneIntervento(cod_uff, cod_persona, cod_operatore, operatore, nome_uff, nome_persona);
            }
            storia=null;
            
            return 1;
        }
        
        return -1;
    }//cambiaIntervento
    
    /**
     * un tuple della tabella rifInt ha intervento=si?
     * se trova il cod_uff in rifint e intervento=si ritorna true
     * (se cod_persona=null cerca solo il cod_uff)
     * 
     * poi verifica anche i rif "tutti_" di codUff e dei gruppi
     * 
     * @param codUff codUff di uff (o gruppo) da verificare per intervento
     * @param codPersona opzionale
     * @param groups gruppi separati da ';' (puo' essere null)
     * 
     */
    public boolean hasIntervento(String codUff, String codPersona, String groups){
        
        // With codPersona null the first query matches any person in the office. After that,
        // role-style references "tutti_<code>" are checked for the office and for each group.
        String s="";
        if(codPersona!=null){
            s="[@cod_persona="+GenericUtils.getXPathString(codPersona)+"]";
        }
        
        List l =
            document.selectNodes("//rif_interni/rif[@cod_uff="+GenericUtils.getXPathString(codUff)+"]"+
                                    s+
                                    "[@intervento='si']");
        
        if(l!=null && l.size()>0){
            return true;
        }
        
        
        if(groups==null)
            groups="";
        // The office is appended to the ';'-separated groups. Office "U1" with groups "G1" checks
        // "tutti_G1" and "tutti_U1".
        groups+=(groups.length()==0 ? codUff : ";"+codUff);
        
        Vector v = Text.split(groups, ";");
        
        
        for(int i=0; i<v.size(); i++){
            l = document.selectNodes("//rif_interni/rif[@cod_persona="+GenericUtils.getXPathString(TUTTI_COD+"_"+v.get(i))+"]"+
                                      "[@intervento='si']");
            if(l!=null && l.size()>0){
                return true;
            }
        }//for
        
        return false;
    }//hasIntervento
    
    
    /**
    * 
    * inserisce il doc nel raccoglitore
    * 
    * cod_uff e cod_persona di chi esegue
    * 
    */
   public int insInRaccoglitore(int physDoc, PersonalRights personalRights, String allRightsEnc, String codUff, String codPersona,
                                   String cod_sede, String doceditUOR, String showdocUOR, String specificAppCode, String specificDbCode, 
                                   Connessione connessione, String groups, Vector fascicoliSpeciali, 
                                   Repertori repManager) 
   throws SQLException, Exception{
       // Operator and mansioni come from response, and the binder is loaded by physDoc. Only 1
       // passes through; codes 2, 3 and 4 are all reported as 2.
       int ret =
           insInRaccoglitore(physDoc, personalRights, allRightsEnc,
                           codUff, codPersona,
                           cod_sede, doceditUOR, showdocUOR,
                           specificAppCode, specificDbCode,
                           connessione, groups,
                           fascicoliSpeciali, 
                           repManager, response.codPersona, response.nomePersonaUff, null,
                           response.mansioni, "");
       if(ret==1){
           return 1;
       }
       return 2;
   }
   public int insInRaccoglitore(int physDoc, PersonalRights personalRights, String allRightsEnc, String codUff, String codPersona,
           String cod_sede, String doceditUOR, String showdocUOR, String specificAppCode, String specificDbCode, 
           Connessione connessione, String groups, Vector fascicoliSpeciali, 
           Repertori repManager,
           String cod_operatore, String operatore, XMLDocumento raccoglitore) throws SQLException, Exception{
       
       // Passes empty mansioni and multiSocieta to the full form.
       return
	       insInRaccoglitore(physDoc, personalRights, allRightsEnc,
					       codUff, codPersona,
					       cod_sede, doceditUOR, showdocUOR,
					       specificAppCode, specificDbCode,
					       connessione, groups,
					       fascicoliSpeciali, 
					       repManager,
					       cod_operatore, operatore, raccoglitore,
					       "",
					       "");
   
   }
   /**
    * Return codes: 1 inserted, 3 no binder handling right, document not visible or binder closed
    * or not editable, 4 document already in the binder, 2 failure while updating. A binder loaded
    * here is locked, saved with the lock and released on the early exits.
    */
   public int insInRaccoglitore(int physDoc, PersonalRights personalRights, String allRightsEnc, String codUff, String codPersona,
           String cod_sede, String doceditUOR, String showdocUOR, String specificAppCode, String specificDbCode, 
           Connessione connessione, String groups, Vector fascicoliSpeciali, 
           Repertori repManager,
           String cod_operatore, String operatore, XMLDocumento raccoglitore,
           String mansioni, String multiSocieta) 
           throws SQLException, Exception{
   	

   	
       // Rights are initialised from the encoded rights before any check; no binder is loaded
       // until both checks pass.
       repManager.initializeByRights(allRightsEnc);
       Rights rights = new Rights(repManager);
       
       
       if(!rights.userCanHandleRaccoglitori(personalRights, allRightsEnc, specificAppCode, specificDbCode)){
           return 3;
       }
       
       // controllo abilitazione alla visione
       boolean can_see_doc=
           rights.userCanSeeDoc(document, cod_sede, codUff, codPersona,
                               showdocUOR, personalRights, allRightsEnc,
                               specificAppCode, specificDbCode, groups,
                               fascicoliSpeciali, mansioni, multiSocieta);
       
       
       if(!can_see_doc){
           return 3;
       }
       
       
       // Stays "" when the caller supplies the binder, because no broker load or lock takes place
       // then.
       String theLock = "";
       
       
       XMLDocumento xmlRacDocument;
       
      
       if(raccoglitore==null){
           // Loads the binder with a lock. The lock code and the XML body are cut out of the
           // broker response by the XMLCommand helpers.
           XMLCommand theCommand = new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, physDoc);
           String xresponse=connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
           theLock = XMLCommand.getLockCode(xresponse);
           
           String xmlRac = xresponse.substring(
                   XMLCommand.getBstContentStartOffset(xresponse),
                   XMLCommand.getBstContentStopOffset(xresponse));


           xmlRacDocument = new XMLDocumento(xmlRac);
       }else{
    	   xmlRacDocument = raccoglitore;
       }
       
       
       // Insertion needs an open binder that is either public or editable by the user.
       boolean pubblico = xmlRacDocument.testAttributeValue("/raccoglitore/@pubblico", "si");
       boolean aperto = xmlRacDocument.testAttributeValue("/raccoglitore/@stato", "aperto");
       
       
       
       Element el;
       
       boolean edit =
           rights.userCanEditDoc(xmlRacDocument, cod_sede, codUff, codPersona,
                               doceditUOR, personalRights, allRightsEnc,
                               specificAppCode, specificDbCode, groups,
                               null, mansioni, multiSocieta);


       //il raccoglitore deve essere aperto e pubblico o editabile
       if(aperto && (pubblico || edit)){
           
           String nrecord="";
           String nrecordRac = xmlRacDocument.getAttributeValue("/raccoglitore/@nrecord");
           
           
           
           //       see if rif_contenuto (root level 1) exists, if not create it
           el = (Element)xmlRacDocument.selectSingleNode("/raccoglitore/rif_contenuto");
           // The rif_contenuto container is created on first insertion.
           if (el == null) {
               Element root = (Element) xmlRacDocument.selectSingleNode("/raccoglitore");
               el = DocumentHelper.createElement("rif_contenuto");
               root.add(el);
           } 
           
           try{
               nrecord = document.getRootElement().attributeValue("nrecord");
               
               // The document is identified by its nrecord. A duplicate adds a warning, releases a
               // lock taken here and returns 4.
               if(xmlRacDocument.selectSingleNode("/raccoglitore/rif_contenuto/oggetto[@codice="+GenericUtils.getXPathString(nrecord)+"]")!=null){
                   if(raccoglitore==null){
                       response.warnings+="Oggetto già inserito all'interno di questo raccoglitore";
                       
                       XMLCommand theCommand = new XMLCommand(physDoc, theLock);
                       connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
                   }
                   
                   return 4;
               }
               
               Element el1 = DocumentHelper.createElement("oggetto");
               el1.addAttribute("codice", nrecord);
               el.add(el1);
               
               if(raccoglitore==null){

                   // Saves with the lock code. Nothing is saved when the caller supplied the
                   // binder, which leaves saving to that caller.
                   XMLCommand theCommand = new XMLCommand(XMLCommand.SaveDocument, XMLCommand.SaveDocument_Save, physDoc,
                           xmlRacDocument.getStringDocument(), "", "",
                           theLock);
                   theCommand.encoding = encoding;
                   
                   connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
               }
               
           }catch(Exception e){
               log.error("",e);
               
               
               
               // Any failure while editing or saving releases the lock and reports 2.
               XMLCommand theCommand = new XMLCommand(physDoc, theLock);
               connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
               
               return 2;
           }
           
           
           // After insertion the executing user's CC, CDS, OP and OPM references are discarded.
           // Their results are not checked, so a 2 (nothing to discard) does not affect the
           // return.
           scartaDoc(codUff, codPersona, doceditUOR, operatore, cod_operatore, "CC");
           
           scartaDoc(codUff, codPersona, doceditUOR, operatore, cod_operatore, "CDS");
           
           scartaDoc(codUff, codPersona, doceditUOR, operatore, cod_operatore, "OP");
           
           scartaDoc(codUff, codPersona, doceditUOR, operatore, cod_operatore, "OPM");
           
           
           
           
           
           // History is written on the document, not on the binder, naming the binder's nrecord.
           Storia storia = new Storia(document, data, ora);
           storia.addInRaccoglitore(cod_operatore, operatore, "inserimento", nrecordRac);
           
           
           return 1;
       }else{
           //ad ogni uscita va sbloccato il raccoglitore
           if(raccoglitore==null){
               // Rejected insertion: a binder loaded here is unlocked before returning 3.
               XMLCommand theCommand = new XMLCommand(physDoc, theLock);
               connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
           }
           return 3;
       }
   }//insInRaccoglitore
   
   
   
   /**
    * rimuove il documento nrecordDoc dal raccoglitore nrecordRac
    * 
    */
   public int removeFromRaccoglitore(
           Connessione connessione,
           String nrecordRac,
           String nrecordDoc,
           PersonalRights personalRights, String allRightsEnc,
           String specificAppCode, String specificDbCode) 
   throws SQLException, Exception{
       
       
       // Rights come from response.repManager, so response must be set. The binder is found by
       // searching rac_nrecord and must match exactly one record, otherwise 2.
       response.repManager.initializeByRights(allRightsEnc);
       Rights rights = new Rights(response.repManager);
       
       if(!rights.userCanHandleRaccoglitori(personalRights, allRightsEnc, specificAppCode, specificDbCode)){
           return 2;
       }
       
       Selezione selezione = new Selezione(connessione);
       
       int count = selezione.Search("[rac_nrecord]="+nrecordRac, null, "", 0, 0);
       
       if(count!=1){
           return 2;
       }
       
       int physDoc = connessione.getBroker().getNumDoc(
               request.connessione.getConnection(),
               request.connessione.getDb(),
               selezione.getQueryResult(), 0);
       
       
       // Loads with a lock, removes the oggetto and saves with the same lock.
       XMLCommand theCommand = new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, physDoc);
       String xresponse = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
       String theLock = XMLCommand.getLockCode(xresponse);
       
       String xmlRac = xresponse.substring(
               XMLCommand.getBstContentStartOffset(xresponse),
               XMLCommand.getBstContentStopOffset(xresponse));
       
       XMLDocumento xmlRacDocument=
           new XMLDocumento(xmlRac);
       
       // A missing oggetto leaves el null; the resulting exception falls into the catch below,
       // which releases the lock and returns 2.
       Element el =
           (Element)xmlRacDocument.selectSingleNode("/raccoglitore/rif_contenuto/oggetto[@codice="+GenericUtils.getXPathString(nrecordDoc)+"]");
       
       
       
       try{
           el.detach();
           
           xmlRac = xmlRacDocument.getStringDocument();
           
           
           
           theCommand = new XMLCommand(XMLCommand.SaveDocument, XMLCommand.SaveDocument_Save, physDoc,
                                       xmlRac, "", "", theLock);
           theCommand.encoding = encoding;
           
           connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
       }catch(Exception e){
           log.error("",e);
           
           theCommand = new XMLCommand(physDoc, theLock);
           connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
           
           return 2;
       }
       
       // The removal is recorded in the document's history with the response operator.
       Storia storia = new Storia(document, data, ora);
       storia.addInRaccoglitore(response.codPersona, response.nomePersonaUff, "rimozione", nrecordRac);
       
       return 1;
       
   }
   
   
   
   /**
    * Returns the address for deferred notification of a person, or "" when the feature is off, the
    * context is missing, none is found or the lookup fails.
    */
   public String getNotificaDifferita(String cod_persona){
       
   	log.debug("RifInterni.getNotificaDifferita(): checking 'NotificaDifferita'...");
   	
       if(request==null || response==null){
           log.warn("RifInterni.getNotificaDifferita(): request/response object is null. Impossible to proceed!");
           return "";
       }
       
       // Any value other than "no" (ignoring case) enables the lookup.
       String invioDifferitoNotifiche = response.readProperty("invioDifferitoNotifiche", "no");
       if(invioDifferitoNotifiche.equalsIgnoreCase("no")){
       	log.debug("RifInterni.getNotificaDifferita(): property \"invioDifferitoNotifiche\" is \"no\" --> exiting...");
       	return "";
       }
        
       
       
       String res = "";
       
       boolean restoreConnection = false;
       
       try {
           
           // The lookup needs the structure database. The connection is switched and then
           // restored, even if an exception is thrown.
           if(!request.connessione.getDb().equals(request.connessione.getDbStruttur())){
               request.connessione.connect(request.connessione.getDbStruttur());
               restoreConnection = true;
           }
       	
       	
   		// Lookup keyed on the person code and the application-specific "MD002" right. Exceptions
   		// are logged and leave res as "".
   		res = EMail.getEmailWithMatricola(
           		request.connessione,
                   cod_persona,
                   true,
                   response.specificAppCode+"-"+response.specificDbCode+"-"+"MD002",
                   true);
           
       } catch (Exception e) {
           log.error("RifInterni.getNotificaDifferita(): got exception:",e);
       } finally {
           if(restoreConnection){
               try {
                   request.connessione.restoreConnect();
               } catch (Exception e) {
                   log.error("RifInterni.getNotificaDifferita(): got exception:",e);
               }
           }
       }
       
       
       log.debug("RifInterni.getNotificaDifferita(): returning: "+res);
       return res;
   }
    
   
   
   
   /**
    * Removes from recipient, in place, every code listed in recipientNotificheDifferite and
    * returns the same vector. With no deferred list, or a null vector, the input comes back
    * unchanged.
    */
   private Vector cleanRecipient(Vector recipient){
   	   	
    if(recipientNotificheDifferite.length()>0){
    	if(recipient!=null){
    		
    		log.debug("RifInterni.cleanRecipient(): recipient: "+recipient.toString());
			
    		// The trailing "|" is cut from the field itself, so later calls split it the same way.
    		if(recipientNotificheDifferite.endsWith("|")){
				recipientNotificheDifferite = recipientNotificheDifferite.substring(0,(recipientNotificheDifferite.length()-1));
			}
    		
    		Vector notificheDifferite = Text.split(recipientNotificheDifferite, "|");
    		
    		log.debug("RifInterni.cleanRecipient(): notificheDifferite: "+notificheDifferite.toString());
    		
        	String cod_pers;
        	
        	// Walking backwards keeps the remaining indexes valid while entries are removed. With
        	// a deferred list "P1|P2" and recipients [P1,P3], the result is [P3].
        	for(int j=recipient.size()-1; j>=0; j--){
        		cod_pers=(String)recipient.get(j);
        		
        		if(cod_pers!=null){
        			
        			//i destinatari con notifica differita non ricevono la mail diretta
        			if (notificheDifferite.contains(cod_pers)) {
	        			recipient.remove(cod_pers);
	        		}
        		}
			
    		}//FOR
        	
        	
        	log.debug("RifInterni.cleanRecipient(): returning: "+recipient.toString());
    		
    		return recipient;
    	}
    }
    
    return recipient;
   }//cleanRecipient
   
   
   /**
    * True when the feature property is "si" and the element has a non-empty notificaDifferita.
    * With checkId, a non-empty idNotificaDifferita also counts.
    */
   public static boolean hasNotificaDifferita(
           Element rifInt, Response respObj,
           boolean checkId){
       
   	
   	if(!respObj.readProperty("invioDifferitoNotifiche", "no").equalsIgnoreCase("si")){
   		log.trace("RifInterni.hasNotificaDifferita(): property \"invioDifferitoNotifiche\" is \"no\" --> returning false");
   		return false;
   	}
       
       String attrVal = rifInt.attributeValue("notificaDifferita");
       
       log.trace("RifInterni.hasNotificaDifferita(): element rifInt: "+rifInt.asXML());
       log.trace("RifInterni.hasNotificaDifferita(): @notificaDifferita: "+attrVal);
       
       if(attrVal!=null && attrVal.length()>0)
           return true;
       
       if(checkId){
           attrVal = rifInt.attributeValue("idNotificaDifferita");
           
           if(attrVal!=null && attrVal.length()>0)
               return true;
           
           return false;
       }
       
       return false;
   }//hasNotificaDifferita
   
   
   public void assignCCProtocollistaBozza() throws IOException, SQLException{
	   	
	   // Reads all four creator attributes from storia/creazione, so the creazione entry must
	   // exist and carry them.
	   String oper = document.selectSingleNode("/"+document.getIUName()+"/storia/creazione/@oper").getStringValue();
	   String uff_oper = document.selectSingleNode("/"+document.getIUName()+"/storia/creazione/@uff_oper").getStringValue();
	   String cod_oper = document.selectSingleNode("/"+document.getIUName()+"/storia/creazione/@cod_oper").getStringValue();
	   String cod_uff_oper = document.selectSingleNode("/"+document.getIUName()+"/storia/creazione/@cod_uff_oper").getStringValue();
	   
           
       // Adds a CC for the creator unless the creator is already the RPA, with both person and
       // office codes matching.
       if(   
           !document.testAttributeValue("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']/@cod_persona", cod_oper)
           ||
           !document.testAttributeValue("/"+document.getIUName()+"/rif_interni/rif[@diritto='RPA']/@cod_uff", cod_uff_oper)
           ){
           
           // The DESCR_SRV_AUTO_BOZZE marker goes into oper with intervento on, which is how
           // removeCCProtocollistaBozza finds this CC later.
           addRif(oper, uff_oper, cod_oper, cod_uff_oper, "CC", true, DESCR_SRV_AUTO_BOZZE, null);
           
           String operatore_bozze = DESCR_SRV_AUTO_BOZZE+"(Servizio Automatico)";
           
           Storia storia = new Storia(document, data, ora);
           // The automatic service is the operator: empty code, descriptive name.
           storia.addAssegnazioneCC(cod_uff_oper, cod_oper, "", operatore_bozze, uff_oper, oper);
       }
            
   }//assignCCProtocollistaBozza
   
   
   
   public void removeCCProtocollistaBozza(){
       
       // Looks under a fixed /doc root for the CC carrying the draft-service marker and logs its
       // removal under the same service name.
       Element el = (Element)document.selectSingleNode("/doc/rif_interni/rif[@diritto='CC'][@oper=\""+DESCR_SRV_AUTO_BOZZE+"\"]");
       if(el!=null){
           
           String nome_persona=el.attributeValue("nome_persona");
           String nome_uff=el.attributeValue("nome_uff");
           String cod_persona=el.attributeValue("cod_persona");
           String cod_uff=el.attributeValue("cod_uff");
           
           el.detach();
           
           Storia storia=null;
           if(wfId!=null){
               storia = new Storia(document, data, ora, wfId, actionId);
           }else{
               storia = new Storia(document, data, ora);
           }
           
           String operatore_bozze = DESCR_SRV_AUTO_BOZZE+"(Servizio Automatico)";
           
           storia.addRimozioneCC(cod_uff, cod_persona, "", operatore_bozze, nome_uff, nome_persona);
           
           storia=null;
       }
   }//removeCCProtocollistaBozza
   
   
   
   public void chkAllRifInt4NotifDiff() throws Exception{
   	
   	// Fills notificaDifferita on every rif that lacks it. The structure database is selected for
   	// the loop and restored at the end; rifs that already carry the attribute are skipped.
   	List rifIntList = document.selectNodes("//rif_interni/rif");
   	
   	log.debug("RifInterni.chkAllRifInt4NotifDiff(): checking "+rifIntList.size()+" elements 'rif'...");
   	
   	request.connessione.connect(request.connessione.getDbStruttur());
   	
   	Element rif;
   	
   	for(int j=0 ; j<rifIntList.size(); j++){
   		rif = (Element)rifIntList.get(j);
   		
   		//se esiste gia' la notificaDifferita non rifaccio i controlli
   		String notifDifAttr = rif.attributeValue("notificaDifferita");
   		if(notifDifAttr==null || notifDifAttr.length()<=0){
   		      			
	        
	        log.debug("RifInterni.chkAllRifInt4NotifDiff(): checking element: "+rif.asXML());
	        
			    String email =
			        getNotificaDifferita(rif.attributeValue("cod_persona"));
			    
			    // Only a found address is stored; an empty lookup leaves the element unchanged so
			    // a later run can retry.
			    if(email.length()>0){
			        rif.addAttribute("notificaDifferita", email);
			    }
			    
			log.debug("RifInterni.chkAllRifInt4NotifDiff(): new element: "+rif.asXML());
					
   		}
   		
   	}//FOR
   	
   	request.connessione.restoreConnect();
   	   	
   }//chkAllRifInt4NotifDiff
   
   
   
   /**
    * verifica se il cod_uff del rif interno con il diritto indicato
    * compare fra le mansioni
    * 
    * @param diritto diritto del rif interno da verificare
    * @param mansioni stringa contente i codici delle mansioni
    * 
    */
   private boolean singleRifIntIsRole(String diritto, String mansioni){

       // Looks at the first rif with the right and tests whether its office code occurs as a
       // substring of mansioni. Null or empty mansioni gives false.
       if(mansioni!=null && mansioni.length()>0){
           
           Element rifEl = (Element)document.selectSingleNode("/"+document.getIUName()+"/rif_interni/rif"
                   + "[@diritto=" + GenericUtils.getXPathString(diritto) + "]");
           
           if(rifEl!=null){
               if(mansioni.indexOf(rifEl.attributeValue("cod_uff",""))!=-1)
                   return true;
           }
       }
       
       return false;
   }
   
   
   /**
    * verifica se il cod_uff di almeno uno dei rif interni con il diritto
    * indicato compare fra le mansioni
    * 
    * @param diritto diritto dei rif interni da verificare
    * @param mansioni stringa contente i codici delle mansioni
    * 
    */
   private boolean multipleRifIntIsRole(String diritto, String mansioni){

       List rifEls;
       Element rifEl;
       
       // Same substring test as singleRifIntIsRole, applied to each rif with the right until one
       // matches.
       if(mansioni!=null && mansioni.length()>0){
               
               rifEls = document.selectNodes("/"+document.getIUName()+"/rif_interni/rif"
                       +"[@diritto=" + GenericUtils.getXPathString(diritto) + "]");
               
               for(int j=0; j<rifEls.size(); j++){
                   rifEl = (Element)rifEls.get(j);
                   if(mansioni.indexOf(rifEl.attributeValue("cod_uff",""))!=-1){
                       return true;
                   }
               }
               
       }
       
       return false;
   }
   
   
   /**
    * 
    * risultato lookup incompleto, abbisogna di eventuale
    * completamento in caso di ruoli
    * 
    */
   private String completeLookupRifInterniResult4Roles(String lookupResult){
       
//      nome_persona|_|nome_uff|_|cod_persona|_|cod_uff|_|tipo_uff
       
       log.debug("RifInterni.completeLookupRifInterniResult4Roles(): checking lookup result: "+lookupResult);
       
       // The string needs at least four "_|_"-separated fields; the fifth, tipo_uff, is optional.
       Vector splittedLookupResult=
           Text.split(lookupResult, "_|_");
       

       String result;
       
       String nome_persona = ((String)splittedLookupResult.get(0)).trim();
       String nome_uff = ((String)splittedLookupResult.get(1)).trim();
       String cod_persona = ((String)splittedLookupResult.get(2)).trim();
       String cod_uff = ((String)splittedLookupResult.get(3)).trim();
       
       String tipo_uff = "";
       
       if(splittedLookupResult.size()==5){
           tipo_uff = ((String)splittedLookupResult.get(4)).trim();
       }
       
       
       // For RL offices the fields are filled and rebuilt trimmed. "|_|Office|_||_|RL0001" becomes
       // "Tutti_|_Office_|_tutti_RL0001_|_RL0001_|_ruolo". Other results are returned exactly as
       // received.
       if(cod_uff.startsWith("RL")){
           
           if(tipo_uff.length()==0){
               tipo_uff="ruolo";
           }
           
           if(nome_persona.length()==0){
               nome_persona=TUTTI;
           }
           
           if(cod_persona.length()==0){
               cod_persona=TUTTI_COD+"_"+cod_uff;
           }
           
           
           result = nome_persona+"_|_"+nome_uff+"_|_"+
           cod_persona+"_|_"+cod_uff+"_|_"+
           tipo_uff;
           
       }else{
           result = lookupResult;
       }
       
       log.debug("RifInterni.completeLookupRifInterniResult4Roles(): returning: "+result);
       
       return result;
       
   }
   
   
   /**
    * Marks as discarded the role references whose office code or office name appears in mansioni.
    * Empty or null mansioni returns 2.
    */
   public int scartaRuoli(String operatore, String codOperatore, String mansioni)
   	throws Exception{
   	
   	if(mansioni==null || mansioni.length()==0){
   		return 2;
   	}
   	
   	// Only role references (tipo_uff="ruolo") not yet discarded are considered.
   	List l = document.selectNodes("//rif_interni/rif[@tipo_uff='ruolo'][not(@scartato='true')]");
   	
   	
   	if(l!=null && l.size()!=0){
           for( int i = 0; i < l.size(); i++){
               Element element = (Element) l.get(i);
               if(
            		   (mansioni.indexOf(element.attributeValue("cod_uff","")))!=-1
            		   || (mansioni.indexOf(element.attributeValue("nome_uff","")))!=-1
            		   ){
            	   
                   element.addAttribute("scartato", "true");
                   
               }
                
           }//for
           
           // The history entry and the result 1 are produced whenever such a reference exists,
           // whether or not any of them matched mansioni.
           Storia storia=null;
           if(wfId!=null){
               storia = new Storia(document, data, ora, wfId, actionId);
           }else{
               storia = new Storia(document, data, ora);
           }
   	       storia.addScartoRuoli(codOperatore, operatore);
   	       return 1;
   	}
   	
   	
   	
   	return 2;
   	
   }//scartaRuoli
   
   
   
   
}//CLASS
