package it.quarozo.apps.generic;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.SessionManager;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

// *
// * Classe per l' estrazione, ed in generale per la gestione,
// * dei dati relativi ai repertori sia autorizzati che non.
// * In fase di inizializzazione analizza tutti gli applicativi censiti
// * nel file dei diritti alla ricerca di eventuali file contenenti la
// * definizione dei repertori associati a quell' applicativo
// * (locazioni dei file multiple per ciascun applicativo).
// * Vengono considerati tutti i gruppi di diritti definiti nel file
// * dei diritti dell' applicativo senza curarsi dell' appartenenza ad uno specifico
// * gruppo di diritti di un certo utente.
// *
// * Per quel che riguarda i diritti di inserimento e visibilita' dei numeri di repertorio
// * e' possibile estrarre informazioni relative ad un
// * utente specificato ed ad un dato applicativo,
// * oppure di tutti gli applicativi censiti in base ad
// * un determinato utente.
public class Repertori
{
    private static Log log = LogFactory.getLogger(Repertori.class);
    private Connessione connessione = null; // database informazioni utenti
    private String aclDb = null;
    /* vector contenente la lista dei file dei diritti/repertori specifici di ciascun applicativo */
    /* <applicativo>$<cod_applicativo>|<path_1>; ..........; <path_n> */
    private static Vector<String> rep_locations = new Vector<String>();
    /* path e codifica del file globale dei diritti utente (tutti gli applicativi) */
    private static String realUserRightsPath,
                          encoding;
    /* flag esistenza di almeno un file dei repertori */
    private static boolean rep_existence = false;

    /* indicatore dell' operazione di inizializzazione;
     * per qualsiasi utilizzo ragionevole di questa classe prima
     * di qualsiasi altra operazione si deve chiamare il metodo
     * 'initialize' (come anche suggerito dall' output dei vari
     * metodi di controllo e/o modifica effettuati da questa classe);
     * 'init.equals("no_init")' rimane a 'true' finche' le locazioni
     * dei repertori non sono state caricate.
     */
    private static String init = "no_init";

    /* insieme numeri di repertorio inseribili (rep-tabella|) */
    protected String insList = "";
    /* insieme numeri di repertorio visibili (rep-tabella|) */
    protected String visList = "";
    /* insieme repertori con visibilita' completa (rep-tabella|) */
    protected String compList = "";

    /* etichette dei gruppi di operazioni nel file dei diritti */
    private final static String insLabel = "I";
    private final static String visLabel = "V";
    private final static String compLabel = "C";

    /* codici (definizioni) relativi a tutti i tipi di tabella */
    private final static String arrivo_code = "A";
    private final static String partenza_code = "P";
    private final static String interno_code = "I";
    private final static String varie_code = "V";

    /* codici/descrizioni gruppi di operazioni */
    public static String insCode = "", // codice utilizzato per inserimento
                         visCode = "", // codice utilizzato per visibilita' vincolata al numrep (ma anche al codrep)
                         compCode = "";// codice utilizzato per visibilita' completa

    public static String insDescr = "", // label per il codice di inserimento
                            visDescr = "", // label per il codice di visibilita' vincolata al numrep (ma anche al codrep)
                            compDescr = "";// label per il codice di visibilita' completa

    /* definizione per l' utilizzo del file dei repertori
       diverso da quello predefinito */
    public static final String repositoryLocationPropertyName = "repLocation";
    public static final String repositoryLocationDefault = "/" + "repertori.xml";
    
    /* carica le locazioni dei repertori di tutti gli applicativi (ed eventualmente i codici di operazione) */
    private static void getLocationsAndCodes(boolean alsoCodes) throws FileNotFoundException, NullPointerException, IOException
    {
            log.debug("Repertori.getLocationsAndCodes(): alsoCodes: " + alsoCodes);
            log.debug("Repertori.getLocationsAndCodes(): getting rights' xml description...");
            XMLDocumento allXML = Struttura.getAllRights(realUserRightsPath, encoding);
            log.trace("Repertori.getLocationsAndCodes(): rights' xml description is:\r\n\n" + allXML.getStringDocument() + "\n");

            /* effettua una ricerca di tutti i diritti per ciascun applicativo per analizzare
               la seguente struttura: */
            
            /* <listof_rights>...
                              <rep_location>f1; ...; fn</rep_location>
                            </listof_rights> */

            List rightsGroups = allXML.selectNodes("//listof_rights");
            String trivialName = null;
            String trivialCode = null;
            String trivialLocation = null;

            Element rightsGroup, appEl, repLocationEl;
            for(int j=0; j<rightsGroups.size(); j++)
            {
              rightsGroup = (Element)rightsGroups.get(j);
              appEl = (Element)rightsGroup.selectSingleNode("./applicativo");
              repLocationEl = (Element)rightsGroup.selectSingleNode("./rep_location");

              // considera solo i gruppi di diritti che
              // dichiarano una locazione dei repertori
              if(repLocationEl != null)
              {
                // Set for any rights group that has rep_location, even when its application
                // element is missing.
                rep_existence = true;

                // Without an 'applicativo' element, name and code stay null and the entry is
                // stored as "noName$noCode|...".
                if(appEl != null)
                {
                  trivialName = appEl.getText();
                  trivialCode = appEl.attributeValue("cod");
                }

                trivialLocation = repLocationEl.getText();

                // inserisce nel vector la sequenza <applicativo>$<cod_applicativo>|<path_1>; ..........; <path_n>
                String cell = (trivialName == null ? "noName$" : trivialName+"$");
                cell += (trivialCode == null ? "noCode|" : trivialCode+"|");
                cell += (trivialLocation == null ? "noRep" : trivialLocation);

                // Reset for each group so values from one group never carry over into the next.
                trivialLocation = null;
                trivialCode = null;
                trivialName = null;

                // Entries only ever accumulate in this static vector; a second load would add
                // duplicates, which the init flag prevents.
                rep_locations.add(cell);
              }
            }

            // The flag is set before the codes are read, so a failure inside getCodes does not
            // trigger a reload on the next initialize.
            init = "ok_init";

            if(alsoCodes)
            {
                /* estrae le informazioni relative ai codici di repertorio e le relative visibilita' a ciò associate */
                getCodes(allXML);
            }

           log.debug("Repertori.getLocationsAndCodes(): rep_locations: " + rep_locations);
    }
    
    /* dato un documento interamente costruito sulla struttura dei diritti degli applicativi,
       estrae le informazioni relative ai codici di repertorio e le relative visibilita' a ciò associate
     */
    private static void getCodes(XMLDocumento rightsXML)
    {
        // Only the first 'repertories' element in the merged rights is read; if there is none, the
        // three codes stay "".
        Element repertoriesEl = (Element)rightsXML.selectSingleNode("//repertories");
        if(repertoriesEl != null)
        {
            List repRightList = repertoriesEl.selectNodes("./rep_right");
            Element repRight;
            String trivialCode = null, trivialLabel = null, trivialDescr = null;
            for(int j=0; j<repRightList.size(); j++)
            {
                repRight = (Element)repRightList.get(j);
                trivialCode = repRight.attributeValue("opcod", "");
                trivialLabel = repRight.attributeValue("label", "");
                trivialDescr = repRight.getText();

                // Labels I, V and C map to insert, plain visibility and complete visibility; a
                // repeated label overwrites the earlier value.
                if(trivialLabel.equals(insLabel))
                {
                    insCode = trivialCode;
                    insDescr = trivialDescr;
                }
                else if(trivialLabel.equals(visLabel))
                {
                    visCode = trivialCode;
                    visDescr = trivialDescr;
                }
                else if(trivialLabel.equals(compLabel))
                {
                    compCode = trivialCode;
                    compDescr = trivialDescr;
                }
                else
                {
                  log.warn("Repertori.getCodes(): label found is not recognized -> "+trivialLabel+" [ "+repRight.asXML()+" ]");
                  // An unknown label stops the scan, so rep_right elements after it are ignored
                  // and their codes keep their previous values.
                  return;
                }
            }
        }
    }

    /* trivial constructor */
    public Repertori(){}

    /* oviously set's some fields */
    public Repertori(String realUserRightsPath, String encoding, String aclDb)
    {
        // These fields are static, so every constructor overwrites the path and encoding for all
        // instances; only aclDb and connessione belong to the instance.
        this.realUserRightsPath = realUserRightsPath;
        this.encoding = encoding;
        this.aclDb = aclDb;
    }
    
    public Repertori(String realUserRightsPath, String encoding, Connessione connessione)
    {
        this.realUserRightsPath = realUserRightsPath;
        this.encoding = encoding;
        this.connessione = connessione;
        // This constructor needs a non-null connessione, because the acl database name is read
        // from it.
        this.aclDb = connessione.getDbStruttur();
    }
    
    public Repertori(String realUserRightsPath, String encoding, Connessione connessione, String aclDb)
    {
        this.realUserRightsPath = realUserRightsPath;
        this.encoding = encoding;
        this.connessione = connessione;
        this.aclDb = aclDb;
    }
    
    
    /* metodi di inizializzazione */

    // nel caso in cui questa classe
    // va inizializzata solo con la struttura
    // dei repertori senza 'contaminarsi' con
    // nessun elenco di codici di visibilita'
    public synchronized void initialize() throws FileNotFoundException,
                                    NullPointerException,
                                    IOException
    {
      // nel caso membri privati 'rep_location'
      // e 'rep_existence' non fossero correttamente
      // inizializzate chiama i metodi che se ne occupano
      synchronized(Repertori.class)
      {
        if(init.equals("no_init"))
        { getLocationsAndCodes(true); }
      }
    }
    
    // nel caso in cui questa classe
    // vada inizializzata sia con
    // la struttura del file dei repertori
    // che con le liste di inserimento
    // e di visibilita'
    // ma SOLO LIMITANDOSI ad una utenza
    public synchronized void initialize(String loginName) throws FileNotFoundException,
                                               NullPointerException,
	                                       IOException,
	                                       Exception
    {
      // vedi sopra
      synchronized(Repertori.class)
      {
        if(init.equals("no_init"))
        { getLocationsAndCodes(true); }
      }

      // Index 0, 1 and 2 hold the insert, visibility and complete lists; a list with no entries
      // comes back as "*NHL*", and all three stay "" if the codes were never loaded.
      String allTogether[] = getUsableRep(loginName);
      insList = allTogether[0];
      visList = allTogether[1];
      compList = allTogether[2];
    }
    
    // nel caso in cui questa classe
    // vada inizializzata sia con
    // la struttura del file dei repertori
    // che con le liste di inserimento
    // e di visibilita'
    // ma SOLO LIMITANDOSI ad un applicativo
    // piu' una utenza
    public synchronized void initialize(String loginName, String appName) throws FileNotFoundException,
                                                            NullPointerException,
	                                                    IOException,
	                                                    Exception
    {
      // vedi sopra
      synchronized(Repertori.class)
      {
        if(init.equals("no_init"))
        { getLocationsAndCodes(true); }
      }

      String allTogether[] = getUsableRep(loginName, appName);
      insList = allTogether[0];
      visList = allTogether[1];
      compList = allTogether[2];
    }
    
    // nel caso in cui questa classe
    // vada inizializzata sia con
    // la struttura del file dei repertori
    // che con le liste di inserimento
    // e di visibilita'
    // ma estraendo la lista direttamente
    // dai diritti personali cifrati.
    public synchronized void initializeByRights(String personalRightsEnc) throws FileNotFoundException,
                                                                NullPointerException,
        	                                                IOException
    {
      // vedi sopra
      synchronized(Repertori.class)
      {
        if(init.equals("no_init"))
        { getLocationsAndCodes(true); }
      }

      // Same as above, but taken from already encrypted personal rights, without reading the user
      // database.
      String allTogether[] = extractUsableRep(personalRightsEnc);
      insList = allTogether[0];
      visList = allTogether[1];
      compList = allTogether[2];
    }

    // funzioni di estrazione dei repertori

    /* costruisce il documento con la struttura di tutti gli uffici/repertori */
    private Document getRepertoriDoc() throws Exception
    { return(getRepertoriDoc("*")); }
    
    /* costruisce il documento con la struttura degli uffici/repertori
       dell' applicativo indicato da 'criptCode', lasciando solo le tabelle
       per cui i diritti 'criptRights' concedono almeno uno dei codici
       di operazione 'codeOper' */
    private Document getRepertoriWith(String criptRights, String criptCode, String[] codeOper, boolean orderRep) throws Exception
    {
      log.debug("Repertori.getRepertoriWith(): orderRep: " + orderRep);

      boolean correctCode = true;

      int i_check;
      // After a break, i_check points at the first unrecognized code, and the warning below prints
      // it; without a break the warning is skipped, so the index is never read out of range.
      for(i_check=0; i_check<codeOper.length; i_check++)
      {
        log.debug("Repertori.getRepertoriWith(): checking operation code: "+codeOper[i_check]);

        if(!codeOper[i_check].equals(insCode) &&
           !codeOper[i_check].equals(visCode) &&
           !codeOper[i_check].equals(compCode))
        {
          correctCode = false;
          break;
        }
      }
    
     // An unknown operation code is only logged; filtering still runs and simply keeps no table
     // for that code.
     if(!correctCode)
     {
       log.warn("Repertori.getRepertoriWith(): operation code not recognized --> "+codeOper[i_check]);
     }

     // The rights and the application code come in encrypted through two different helpers, and
     // both must be decrypted before use.
     String rules = SessionManager.decrypt(criptRights);
     String appCode = CryptoUtils.decrypt(criptCode);

     // The application code is passed as targetId, so only the files of the application whose name
     // or code matches are loaded.
     Document elencoRep = getRepertoriDoc(appCode);
     List repList = elencoRep.selectNodes("//repertorio");
     Element repEl, tableEl;
     String repCode, tipo, toFind, toFindMoreover;
     List tableList;
     boolean i_etichetta, removeRep, removeTab;

     for(int j=0; j<repList.size(); j++)
     {
         repEl = (Element)repList.get(j);
         repCode = repEl.attributeValue("codice", "");

         tableList = repEl.selectNodes("./tabella");
         // A 'repertorio' is kept as soon as one of its tables survives; one with no tables at all
         // is always removed.
         removeRep = true;

         for(int k=0; k<tableList.size(); k++)
         {
             tableEl = (Element)tableList.get(k);
             tipo = tableEl.attributeValue("tipo", "");
             removeTab = true;

             // Operation codes are tried in array order and the loop stops at the first one
             // granted, so for the visibility call {visCode, compCode} a table granted by visCode
             // never goes on to test compCode directly; the extra lookup below covers that case.
             for(int i_choose=0; i_choose<codeOper.length; i_choose++)
             {
               i_etichetta = true;

               // Rights are matched as a plain substring of the decrypted string, e.g. rep "R1",
               // table "A", op "I" looks for "-R1-A-I=TRUE|"; the leading '-' is what separates
               // the table from the application code that comes before it.
               toFind = "-"+repCode+"-"+tipo+"-"+codeOper[i_choose]+"=TRUE|";
               if(rules.indexOf(toFind) == -1)
               { i_etichetta = false; }

               if(i_etichetta)
               {
                   // goal che se soddisfatto annulla la rimozione
                   // del nodo ('detach') sia nel caso di 'vis' che di
                   // 'comp'
                   removeTab = false;

                   if(codeOper[i_choose].equals(compCode))
                   { tableEl.addAttribute("vis", "completa"); }
                   // con il solo codice di visibilita' la tabella
                   // e' marcata come 'completa' solo se e' presente
                   // anche il diritto di visibilita' completa
                   else if(codeOper[i_choose].equals(visCode))
                   {
                       // With only the plain visibility code matched, the table is still marked
                       // 'completa' when the complete-visibility right is also present for the
                       // same rep/table.
                       toFindMoreover = "-"+repCode+"-"+tipo+"-"+compCode+"=TRUE|";

                       if(rules.indexOf(toFindMoreover) != -1)
                       { tableEl.addAttribute("vis", "completa"); }
                   }

                   break;
               }
           }

            // 'cancella' tutti i nodi 'tabella' che
            // non rispettano alcun codice di operazione
            if(removeTab)
            { tableEl.detach(); }
            // altrimenti il repertorio va mantenuto
            else
            { removeRep = false; }
         }

         // 'cancella' tutti i nodi 'repertorio' che non contengono
         // alcun nodo 'tabella'
         if(removeRep)
         { repEl.detach(); }
      }
      
      if(orderRep)
      {
        // cerca nel documento 'elencoRep' tutti gli elementi
        // 'repertorio' rimasti dopo la rimozione di quelli
        // non autorizzati
        List l = elencoRep.selectNodes("//repertorio");
        log.debug("Repertori.getRepertoriWith(): found "+l.size()+" elements 'repertorio'");

        // With zero or one element there is nothing to reorder; the document is returned as it is.
        if(l.size() > 1)
        {     
          log.debug("Repertori.getRepertoriWith(): sorting elements 'repertorio'...");
          
          Repertorio[] listaRepertori = new Repertorio[l.size()];
          Element repEL, entryPointEl = null;
          for(int j=0; j<l.size(); j++)
          {
            repEL = (Element)l.get(j);
          
            // All surviving 'repertorio' elements were added under the single root built by
            // getRepertoriDoc, so the parent of the first one is the parent for all of them.
            if(entryPointEl == null)
              entryPointEl = repEL.getParent();
            
            // Each element is detached while being wrapped, so after the sort the parent is empty
            // and re-adding the wrapped elements in sorted order rebuilds it without duplicates.
            listaRepertori[j] = new Repertorio((Element)repEL.detach());
          }
          
          Arrays.sort(listaRepertori);
          
          for(int j=0; j<listaRepertori.length; j++)
            entryPointEl.add(listaRepertori[j].getRepertorio());
          
          return(elencoRep); 
        }
        else
          log.debug("Repertori.getRepertoriWith(): sorting of elements 'repertorio' is not necessary");
      }

     return(elencoRep);       
    }


    /* elenco dei repertori/numrep sui quali avere diritto di inserimento */
    public Document getRepertoriWithIns(String criptRights, String criptCode) throws Exception
    { return(getRepertoriWithIns(criptRights, criptCode, false)); }

    /* elenco dei repertori/numrep sui quali avere diritto di inserimento */
    public Document getRepertoriWithIns(String criptRights, String criptCode, boolean orderRep) throws Exception
    {
      if(insCode.equals(""))
      { log.error("Repertori.getRepertoriWithIns(): operation code not found. This object MUST be initialized!"); }

      String[] codici = { insCode };
      return(getRepertoriWith(criptRights, criptCode, codici, orderRep));
    }

        
    /* elenco dei repertori/numrep sui quali
       avere diritto di visibilita'*/
    public Document getRepertoriWithGenericVis(String criptRights,
                                               String criptCode) throws Exception
    { return(getRepertoriWithGenericVis(criptRights, criptCode, false)); }

    /* elenco dei repertori/numrep sui quali
       avere diritto di visibilita'*/
    public Document getRepertoriWithGenericVis(String criptRights,
                                               String criptCode,
                                               boolean orderRep) throws Exception
    {
      // Both codes must be loaded, since a table counts as visible through either one.
      if(visCode.equals("") || compCode.equals(""))
      { log.error("Repertori.getRepertoriWithGenericVis(): operation code not found. This object MUST be initialized!"); }

      String[] codici = { visCode, compCode };
      return(getRepertoriWith(criptRights, criptCode, codici, orderRep));
    }
                                               
    // versione testuale di 'getRepertoriWithGenericVis(...)'
    public String getListaRepertoriWithGenericVis(String criptRights, String criptCode) throws Exception
    {
      Document reps = getRepertoriWithGenericVis(criptRights, criptCode);
      String res = "";
      Element tabella, repertorio;
      
      log.trace("Repertori.getListaRepertoriWithGenericVis(): looking for nodes \"//repertorio/tabella[@vis='completa']\"...");
      
      // Only tables marked 'completa' by getRepertoriWith are listed, as "rep-tipo|" pairs; tables
      // reached through plain visibility only are left out.
      List l = reps.getRootElement().selectNodes("//repertorio/tabella[@vis='completa']");
      
      log.trace("Repertori.getListaRepertoriWithGenericVis(): found "+l.size()+" nodes");
      
      for(int j=0; j<l.size(); j++)
      {
        tabella = (Element)l.get(j);
        repertorio = tabella.getParent();
        
        res += repertorio.attributeValue("codice") + "-" +
               tabella.attributeValue("tipo") + "|";
      }
      
      log.trace("Repertori.getListaRepertoriWithGenericVis(): returning: "+res);
      
      return(res);
    }
                                               
                                               
    /* funzione che costruisce il documento con la struttura degli uffici/repertori
       richiesti. Se il parametro targetId fosse proprio '*' viene restituito
       l' elenco di tutti uffici/repertori integralmente, altrimenti
       viene estratto l' unico ufficio la cui nomeclatura
       e' uguale al parametro targetId */
    public String getRepertori(String targetId) throws Exception
    {
      String repContent = getRepertoriDoc(targetId).getRootElement().asXML();
      log.trace("Repertori.getRepertori(): returning:\r\n\n" + repContent + "\n");
      return repContent;
    }

    /* funzione che costruisce il documento con la struttura degli uffici/repertori
     * richiesti. Se il parametro targetId fosse proprio '*' viene restituito
     * l' elenco di tutti uffici/repertori integralmente, altrimenti
     * viene estratto l' unico ufficio la cui nomeclatura (o codice)
     * e' uguale al parametro targetId 
     */

    public Document getRepertoriDoc(String targetId) throws Exception
    {
      // A fresh document is built on every call, so callers can detach or change nodes freely
      // without touching rep_locations or other results.
      Document contenutoGlobale = DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" +
                                                             "<listof_rep></listof_rep>");
      Element contenutoGlobaleRoot = contenutoGlobale.getRootElement();

      /* parametri di scansione del vector 'rep_locations' */
      String repAppList,       // contiene tutti i valori che servono per una singola iterazione
             repAppId,         // contiene la specfiche per identificare l' ufficio/applicativo
             repAppName,       // contiene il nome simbolico dell' ufficio/applicativo
             repAppCode,       // contiene la codifica dell' ufficio/applicativo
             repAppLocs;       // contiene le locazioni dei file, ciascuno relativo ad uno degli uffici/repertori

      String[] repAppLocations; // contiene le locazioni dei file,
                                // ciascuno relativo ad uno degli uffici/repertori
                                // spezzate by splitter ';'

      String repAppSingleLoc;   // contiene le singole locazioni di repertori
                                // spezzate by splitter ';'

      File repFile;
      Document repFileContent;
      Node repFromThatFile;
      List repList;

      for(int i=0; i<rep_locations.size(); i++)
      {
        repAppList = rep_locations.get(i);
        // Each entry has the form name$code|paths, as built in getLocationsAndCodes; a missing
        // name or code was stored as "noName"/"noCode", so both split indexes exist.
        repAppId = repAppList.split("[|]")[0];
        repAppName = repAppId.split("[$]")[0];
        repAppCode = repAppId.split("[$]")[1];
        // A rep_location element with empty text would leave nothing after '|', and index 1 would
        // then throw.
        repAppLocs = repAppList.split("[|]")[1];

        // se e' stato chiesto di estrarre un particolare
        // ufficio/applicativo allora estrae solo quest' ultimo
        if(targetId.equals("*") ||
           repAppName.equals(targetId) ||
           repAppCode.equals(targetId))
        {
            repAppLocations = repAppLocs.split("[;]");

            for(int j=0; j<repAppLocations.length; j++)
            {
                repAppSingleLoc = repAppLocations[j];

                // Each path from the ';'-separated list is resolved against the rights directory;
                // any spaces around the ';' are kept as part of the file name.
                repFile = new File(realUserRightsPath+"/"+repAppSingleLoc);

                log.debug("Repertori.getRepertoriDoc(): parsing file: " + repFile.getAbsolutePath());

                repFileContent = loadRepFile(repFile);

                repList = repFileContent.selectNodes("//repertorio");

                for(int k=0; k<repList.size(); k++)
                {
                    // The node must be detached from the document it was parsed into before it can
                    // be added under the new root.
                    repFromThatFile = ((Node)repList.get(k)).detach();
                    contenutoGlobaleRoot.add(repFromThatFile);
                }
            }
	  }
      }

      log.trace("Repertori.getRepertoriDoc(): returning:\r\n\n" + contenutoGlobale.asXML() + "\n");
      return contenutoGlobale;
    }

    /* carica e normalizza ( rimuove DTD dichiarazione ) un generico file dei repertori */
    private Document loadRepFile(File repFile) throws Exception
    {
      byte[] fileContent = GenericUtils.loadFile(repFile);
      // The file is read as ISO-8859-1 bytes, which matches the encoding the merged documents are
      // declared with.
      String fileContentStr = new String(fileContent, "ISO-8859-1");
      // rimuove la dichiarazione DOCTYPE
      int dtdDeclarationStart = fileContentStr.indexOf("<!DOCTYPE");
      if (dtdDeclarationStart != -1)
      {
        int dtdDeclarationEnd = fileContentStr.indexOf(">", dtdDeclarationStart);
        if (dtdDeclarationEnd != -1)
        {
          fileContentStr = fileContentStr.substring(0, dtdDeclarationStart) + fileContentStr.substring(dtdDeclarationEnd + 1);
        }
      }
      try
      {      
        return DocumentHelper.parseText(fileContentStr);
      }
      catch (Exception ex)
      {
        String errorMessage = "File dei diritti/repertori non ben formato.<br/>ATTENZIONE: potrebbe essere stata effettuata una duplicazione involontaria del file dei diritti dell' applicativo Docway.";
        log.error("Repertori.loadRepFile(): got exception parsing file: " + repFile.getAbsolutePath(), ex);
        log.error("Repertori.loadRepFile(): " + errorMessage);
        // The parse failure is wrapped with a user-facing message; the original exception is kept
        // as the cause.
        throw new Exception(errorMessage, ex);
      }
    }

    
    /* returna se al momento almeno un file dei repertori
       e' stato trovato positivo in termini di locazione */
    public boolean isRep()
    { return(rep_existence); }


    /*
       scrive una serie di diritti relativi ai soli numeri di
       repertorio partendo dalla struttura per ufficio/repertorio (file repertori.xml)
     */
  public String writeRepRights() throws Exception
  {
    // contiene la serie di diritti in output
    // da questo metodo
    String elaborazione = new String("");

    // variabili di passaggio

    Element el = null, repEl = null, descrEl = null;
    List l;

    String attributeCodName = "codice",
           elementDescrName = "descrizione",
           elementFatherName = "repertorio",
           elementChildName = "tabella",
           attributeChildName = "tipo";

    
    Document descrizione;

    String trivialCode, trivialDescr, tabCode;

    String repAppList, repAppId, repAppName, repAppCode;
    

    String errorMessage2 = "Error from writeRepRights(): XML structure not valid!";

    // costruisce la roba

    elaborazione += "<listof_rights>\n"; // inizio documento

    elaborazione += "<common>"+"\n"; // inizio root gruppi di diritti

    for(int i=0; i<rep_locations.size(); i++)
    {
      repAppList = rep_locations.get(i);
      repAppId = repAppList.split("[|]")[0];
      repAppName = repAppId.split("[$]")[0];
      repAppCode = repAppId.split("[$]")[1];

      // recupera tutte le informazioni dei repertori a partire 
      // dall' elenco dei repertori stesso
      descrizione = getRepertoriDoc(repAppName);
      // controllo di esistenza dei repertori in 'descrizione'
      if(descrizione.selectNodes("//"+elementFatherName).size() > 0)
      {     
        // costruisce la intestazione/spiegazione del repertorio
        elaborazione += "<group label=\"Repertori di ";
        // Names and descriptions are written into the markup as they are, with no escaping, so
        // they must not contain quotes or '<'.
        elaborazione += repAppName;
        elaborazione += "\" tipo=\"multiple\">"+"\n";

        elaborazione += "<explain>";
        elaborazione += "I"+"="+insDescr+"  ";
        elaborazione += "V"+"="+visDescr+"  ";
        elaborazione += "C"+"="+compDescr+"  ";
        elaborazione += "</explain>"+"\n";

        // costruisce lo xml contenente i repertori da
        // rendere disponibili nel file dei diritti utente
        l = descrizione.selectNodes("//"+elementFatherName+"/"+elementChildName);

        for(int j=0; j<l.size(); j++)
        {
          try
          {
            el = (Element)l.get(j);

            repEl = el.getParent();

            // A 'repertorio' without 'descrizione' throws here, and the catch turns it into an
            // IOException that drops the whole output.
            descrEl = repEl.element(elementDescrName);

            trivialCode = repEl.attributeValue(attributeCodName);

            // la descrizione del rep + quella della tabella
            trivialDescr = descrEl.getText() + " " + el.getText();

            // il codice della tabella
            tabCode = el.attributeValue(attributeChildName);
            
            // costruisce i diritti ...
            elaborazione += "<group label=\""; // || inizio del diritto aka el
            elaborazione += trivialDescr;
            elaborazione += "\">"+"\n";

            // ... di inserimento
            elaborazione += "<right cod=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + insCode;
            elaborazione += "\" ";
            elaborazione += "label=\"";
            elaborazione += insDescr;
            elaborazione += "\">"+"\n";
            elaborazione += "<oncheck action=\"check\" what=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + visCode;
            elaborazione += "\"/>"+"\n";
            elaborazione += "</right>"+"\n";

            // ... di visibilita'
            elaborazione += "<right cod=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + visCode;
            elaborazione += "\" ";
            elaborazione += "label=\"";
            elaborazione += visDescr;
            elaborazione += "\">"+"\n";
            elaborazione += "<onuncheck action=\"uncheck\" what=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + insCode;
            elaborazione += "\"/>"+"\n";
            elaborazione += "<onuncheck action=\"uncheck\" what=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + compCode;
            elaborazione += "\"/>"+"\n";
            elaborazione += "</right>"+"\n";

            // ... e completa al contenuto
            elaborazione += "<right cod=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + compCode;
            elaborazione += "\" ";
            elaborazione += "label=\"";
            elaborazione += compDescr;
            elaborazione += "\">"+"\n";
            elaborazione += "<oncheck action=\"check\" what=\"";
            elaborazione += repAppCode + "-"
                          + trivialCode + "-"
                          + tabCode + "-"
                          + visCode;
            elaborazione += "\"/>"+"\n";
            elaborazione += "</right>"+"\n";

            elaborazione += "</group>"+"\n"; // || fine del diritto
          }
          catch(Exception e)
          {
            log.error(errorMessage2, e);
            throw new IOException(errorMessage2);
          }
        } // fine for su numero repertori

        elaborazione += "</group>"+"\n"; // fine del gruppo
      } // fine if su esistenza di almeno un repertorio per l' applicativo
    } // fine for su vector totale elenco repertori di ciascun applicativo

    elaborazione += "</common>"+"\n"; // fine root gruppi di diritti

    elaborazione += "</listof_rights>"; // fine documento

    return elaborazione;
  }


    /* FUNZIONI AUSILIARIE (LAVORANO SENZA PREVIA 'initialize(String)') */


    /* lista di codici di repertorio (rep-tabella|) a cui loginName ha diritto (su aclDb)
       per il codice di operazione 'opCode' restringendo la ricerca ad una sola applicazione..
       "*NHL*" in output indica una lista vuota
     */
    public String getSpecificRep(String opCode, String loginName, String appName) throws Exception
    {
        String targetRepList = new String("");

        PersonalRights pR = new PersonalRights(connessione, realUserRightsPath, encoding, aclDb);

        String criptRights = pR.extractPersonalRightsWithName(loginName, appName);
        String[] plainRights = SessionManager.decrypt(criptRights).split("[|]");

        String code, val, codeSplit[];
        for(int i=0; i<plainRights.length; i++)
        {
            if(!plainRights[i].equals(""))
            {
                // Entries are "code=value" and only the exact value "TRUE" grants; a missing or
                // other value is skipped.
                code = plainRights[i].split("[=]")[0];

                if(plainRights[i].split("[=]").length > 1)
                    val = plainRights[i].split("[=]")[1];
                else
                    val = "";

                if(val.equals("TRUE"))
                {
                    // Only four-part codes count, so a rep or table code that itself contains '-'
                    // never matches.
                    codeSplit = code.split("[-]");

                    /* considera solo quei diritti il cui codice (in formato 
                       appl-rep-tabella-opType) ha come tipo di operazione 'opCode' */
                    if(codeSplit.length == 4 &&
                       codeSplit[3].equals(opCode))
                        targetRepList += (codeSplit[1]+"-"+codeSplit[2]+"|");
                }
            }
        }

        if(targetRepList.equals(""))
        {
            targetRepList = new String("*NHL*");
        }

        return targetRepList;
    }


    /* funzione simile alla version con 'appName' che pero' fa riferimento
      alla struttura, detta sistema, intera dei diritti/repertori */
    public String getSpecificRep(String opCode, String loginName) throws Exception
    {
      String targetRepList = new String("");

      PersonalRights pR = new PersonalRights(connessione, realUserRightsPath, encoding, aclDb);

      String criptRights = pR.extractAllPersonalRights(loginName);
      String[] plainRights = SessionManager.decrypt(criptRights).split("[|]");

      String code, val, codeSplit[];
      for(int i=0; i<plainRights.length; i++) {
        if(!plainRights[i].equals("")) {
          code = plainRights[i].split("[=]")[0];

          if(plainRights[i].split("[=]").length > 1)
          {
            val = plainRights[i].split("[=]")[1];
          }
          else
          {
            val = "";
          }

          if(val.equals("TRUE"))
          {
            codeSplit = code.split("[-]");

            /* considera solo quei diritti il cui codice (in formato 
               appl-rep-tabella-opType) ha come tipo di operazione 'opCode' */
            if(codeSplit.length == 4 &&
               codeSplit[3].equals(opCode))
            {
              targetRepList += (codeSplit[1]+"-"+codeSplit[2]+"|");
            }
          }
        }
      }

      if(targetRepList.equals(""))
      {
        targetRepList = new String("*NHL*");
      }

    return targetRepList;
  }


    /* lista di codici di repertorio a cui loginName ha diritto (su aclDb)
       di inserimento restringendo la ricerca ad una sola applicazione..
       "*NHL*" in output indica una lista vuota
     */
    public String getInsRep(String loginName, String appName) throws Exception
    {
        if(insCode.equals(""))
            log.error("Repertori.getInsRep(String, String): operation code not found. This object MUST be initialized!");

        return(getSpecificRep(insCode, loginName, appName));
    }


    /* funzione simile alla version con 'appName' che pero' fa riferimento
      alla struttura, detta sistema, intera dei diritti/repertori */
    public String getInsRep(String loginName) throws Exception
    {
        if(insCode.equals(""))
            log.error("Repertori.getInsRep(String): operation code not found. This object MUST be initialized!");

        return(getSpecificRep(insCode, loginName));
    }


    /* lista di codici di repertorio a cui loginName ha diritto (su aclDb)
       di visualizzare restringendo la ricerca ad una sola applicazione..
       "*NHL*" in output indica una lista vuota
     */
    public String getVisRep(String loginName, String appName) throws Exception
    {
         if(visCode.equals(""))
             log.error("Repertori.getVisRep(String, String): operation code not found. This object MUST be initialized!");

         return(getSpecificRep(visCode, loginName, appName));
    }

                
    /* funzione simile alla version con 'appName' che pero' fa riferimento
       alla struttura, detta sistema, intera dei diritti/repertori */
    public String getVisRep(String loginName) throws Exception
    {
        if(visCode.equals(""))
            log.error("Repertori.getVisRep(String): operation code not found. This object MUST be initialized!");

        return(getSpecificRep(visCode, loginName));
    }


    /* lista di codici di repertorio a cui loginName ha diritto (su aclDb)
       di visualizzare completamente restringendo la ricerca ad una sola applicazione..
       "*NHL*" in output indica una lista vuota
     */
    public String getCompRep(String loginName, String appName) throws Exception
    {
         if(compCode.equals(""))
             log.error("Repertori.getCompRep(String, String): operation code not found. This object MUST be initialized!");

         return(getSpecificRep(compCode, loginName, appName));
    }


    /* funzione simile alla version con 'appName' che pero' fa riferimento
       alla struttura, detta sistema, intera dei diritti/repertori */
    public String getCompRep(String loginName) throws Exception
    {
        if(compCode.equals(""))
            log.error("Repertori.getCompRep(String): operation code not found. This object MUST be initialized!");

        return(getSpecificRep(compCode, loginName));
    }


    /* restituisce una 'array' (lista) contenente tutte e tre
    le liste (inserimento, visibilita', visibilita' completa) di
    repertori usabili dall' utente specificato */
    public String[] getUsableRep(String loginName, String appName) throws Exception
    {
      String scaffale[] = {"", "", ""};

      // Without loaded codes the three lists come back as "" and not "*NHL*", which the can*Rep
      // checks log as uninitialized.
      if(insCode.equals("") || visCode.equals("") || compCode.equals(""))
      {
        log.error("Repertori.getUsableRep(String, String): operation code not found. This object MUST be initialized!");
        return scaffale;
      }

      String plain;
      String[] tuple, codeSplit;

      PersonalRights pR = new PersonalRights(connessione, realUserRightsPath, encoding, aclDb);
      String criptRights = pR.extractPersonalRightsWithName(loginName, appName);

      plain = SessionManager.decrypt(criptRights);
      tuple = plain.split("[|]");
      String code, val;

      // Each right goes to the first list whose code it matches; if two codes are equal, only the
      // first of them, in ins/vis/comp order, gets the right.
      for(int iT=0; iT<tuple.length; iT++)
      {
        if(!tuple[iT].equals(""))
        {
          code = tuple[iT].split("[=]")[0];

          if(tuple[iT].split("[=]").length > 1)
          {
            val = tuple[iT].split("[=]")[1];
          }
          else
          {
            val = "";
          }

          if(val.equals("TRUE"))
          {
            codeSplit = code.split("[-]");

            // rispetta il formato app-rep-tab-opCode
            if(codeSplit.length == 4)
            {
              if(codeSplit[3].equals(insCode))
              {
                scaffale[0] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(visCode))
              {
                scaffale[1] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(compCode))
              {
                scaffale[2] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
            }
          }
        }
      }

      // "*NHL*" marks an empty list, so an empty result can be told apart from an object that was
      // never initialized.
      for(int is=0; is<3; is++)
      {
        if(scaffale[is].equals("")) 
        { scaffale[is] = new String("*NHL*"); }
      }

      return scaffale;
    }

    
    /* restituisce una 'array' (lista) contenente tutte e tre
       le liste (inserimento, visibilita', visibilita' completa) di
       repertori usabili dall' utente specificato (ATTENZIONE: prende i diritti da tutti gli applicativi)
      */
    public String[] getUsableRep(String loginName) throws Exception
    {
      String scaffale[] = {"", "", ""};

      if(insCode.equals("") || visCode.equals("") || compCode.equals(""))
      {
        log.error("Repertori.getUsableRep(String): operation code not found. This object MUST be initialized!");
        return scaffale;
      }

      String plain;
      String[] tuple, codeSplit;

      PersonalRights pR = new PersonalRights(connessione, realUserRightsPath, encoding, aclDb);
      String criptRights = pR.extractAllPersonalRights(loginName);

      plain = SessionManager.decrypt(criptRights);
      tuple = plain.split("[|]");
      String code, val;

      for(int iT=0; iT<tuple.length; iT++)
      {
        if(!tuple[iT].equals(""))
        {
          code = tuple[iT].split("[=]")[0];

          if(tuple[iT].split("[=]").length > 1)
          {
            val = tuple[iT].split("[=]")[1];
          }
          else
          {
            val = "";
          }

          if(val.equals("TRUE"))
          {
            codeSplit = code.split("[-]");

            // rispetta il formato app-rep-tab-opCode
            if(codeSplit.length == 4)
            {
              if(codeSplit[3].equals(insCode))
              {
                scaffale[0] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(visCode))
              {
                scaffale[1] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(compCode))
              {
                scaffale[2] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
            }
          }
        }
      }

      for(int is=0; is<3; is++)
      {
        if(scaffale[is].equals("")) 
        { scaffale[is] = new String("*NHL*"); }
      }

      return scaffale;
    }
    
    
    /* restituisce una 'array' (lista) contenente tutte e tre
       le liste (inserimento, visibilita', visibilita' completa) di
       repertori usabili in base ai diritti personali cifrati */
    public String[] extractUsableRep(String personalRightsEnc)
    {
      String scaffale[] = {"", "", ""};

      if(insCode.equals("") || visCode.equals("") || compCode.equals(""))
      {
        log.error("Repertori.extractUsableRep(String): operation code not found. This object MUST be initialized!");
        return scaffale;
      }

      String plain;
      String[] tuple, codeSplit;

      plain = SessionManager.decrypt(personalRightsEnc);
      tuple = plain.split("[|]");
      String code, val;

      for(int iT=0; iT<tuple.length; iT++)
      {
        if(!tuple[iT].equals("") && tuple[iT].split("[=]").length > 0)
        {
          code = tuple[iT].split("[=]")[0];

          if(tuple[iT].split("[=]").length > 1)
          {
            val = tuple[iT].split("[=]")[1];
          }
          else
          {
            val = "";
          }

          if(val.equals("TRUE"))
          {
            codeSplit = code.split("[-]");

            // rispetta il formato app-rep-tab-opCode
            if(codeSplit.length == 4)
            {
              if(codeSplit[3].equals(insCode))
              {
                scaffale[0] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(visCode))
              {
                scaffale[1] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
              else if(codeSplit[3].equals(compCode))
              {
                scaffale[2] += codeSplit[1] + "-" + codeSplit[2] + "|";
              }
            }
          }
        }
      }

      for(int is=0; is<3; is++)
      {
        if(scaffale[is].equals("")) 
        { scaffale[is] = new String("*NHL*"); }
      }

      return scaffale;
    }

    /* false se l' insList e' vuota o il repertorio
       indicato da 'targetRepCode' non risulta essere
       elemento della lista, vero altrimenti */
    public boolean canInsRep(String targetRepCode)
    {
      boolean exitus = false;

      // "*NHL*" means the user has no rights of this kind, while "" means the list was never
      // filled.
      if(insList.equals("*NHL*"))
      { exitus = false; }
      else if(insList.equals(""))
      {
       log.error("Repertori.canInsRep(String): 'insList' is empty. This object MUST be initialized!");
       exitus = false;
      }
      else
      { exitus = (insList.indexOf(targetRepCode+"|") != -1); }

      return exitus;
    }


   /* false se la visList e' vuota o il repertorio
      indicato da 'targetRepCode' non risulta essere
      elemento della lista, vero altrimenti */
   public boolean canVisRep(String targetRepCode)
   {
      boolean exitus = false;

      if(visList.equals("*NHL*"))
      {
         exitus = false;
      }
	 else
	 {
         if(visList.equals(""))
         {
            log.error("Repertori.canVisRep(String): 'visList' is empty. This object MUST be initialized!");
            exitus = false;
         }
	    else
	    {
	      exitus = (visList.indexOf(targetRepCode+"|") != -1);
		 }
	 }

      return exitus;
   }


    /* false se la compList e' vuota o il repertorio
    indicato da 'targetRepCode' non risulta essere
    elemento della lista, vero altrimenti */
    public boolean canCompRep(String targetRepCode)
    {
      boolean exitus = false;

      if(compList.equals("*NHL*"))
      {
        exitus = false;
      }
      else
      {
        if(compList.equals(""))
        {
          log.error("Repertori.canCompRep(String): 'compList' is empty. This object MUST be initialized!");
          exitus = false;
        }
        else
        {
          exitus = (compList.indexOf(targetRepCode+"|") != -1);
        }
      }

      return exitus;
    }


    /* restituisce la descrizione del repertorio dato il suo codice */
    public String getDescr(String repCode) throws Exception
    {
        String repDescr = new String("!NOT FOUND!");

        Document allRep = getRepertoriDoc();

        // The code is placed inside double quotes in the XPath, so a code containing '"' breaks
        // the expression.
        Element repEl = (Element)allRep.selectSingleNode("//repertorio[@codice=\""+repCode+"\"]");

        if(repEl != null)
        {
           String tmpDescr = repEl.elementText("descrizione");
           if(tmpDescr != null && tmpDescr.length() > 0) repDescr = tmpDescr;
        }

        return repDescr;
    }


    /* restituisce la descrizione del repertorio, seguita da quella della tabella indicata, dato il suo codice */
    public String getFullDescr(String repCode, String tableType) throws Exception
    {
        String repDescr = new String("!NOT FOUND!");

        Document allRep = getRepertoriDoc();

        Element repEl = (Element)allRep.selectSingleNode("//repertorio[@codice=\""+repCode+"\"]");

        if(repEl != null)
        {
            String tmpDescr = repEl.elementText("descrizione");

            if(tmpDescr != null && tmpDescr.length() > 0)
            {
                repDescr = tmpDescr;
                // tableType is the long name (e.g. "arrivo") and is converted to its one-letter
                // code; an unknown name becomes "" and matches no table.
                Element tabella = (Element)repEl.selectSingleNode("./tabella[@tipo='"+codifyTable(tableType)+"']");
                String tabVal;
                if (tabella != null && (tabVal = tabella.getText()).length() > 0)
                    repDescr+=" "+tabVal;
            }
            else
                repDescr = "";
        }

        return repDescr;
    }


   /* ritorna se il repertorio specificato ha la tabella specificata valorizzata
      @param  repCode codice del repertorio di cui si vuole testare la valorizzazione della tabella specificata 'tableType'
              tableType tipo della tabella che si vuole testare la valorizzazione
      @return TRUE  se la tabella esiste ed ha un testo non vuoto
              FALSE altrimenti.
   */
    public boolean repertorioConTabellaValorizzata(String repCode, String tableType) throws Exception
    {
        boolean res = false;
        Document allRep = getRepertoriDoc();
        Element repEl = (Element)allRep.selectSingleNode("//repertorio[@codice=\""+repCode+"\"]");
        if (repEl != null)
        {
            Element tabella = (Element)repEl.selectSingleNode("./tabella[@tipo='"+codifyTable(tableType)+"']");
            String tabVal;
            if (tabella != null && (tabVal = tabella.getText()).length() > 0)
                res = true;
        }
        return res;
    }


    /* true se in criptRights e' presente *almeno un* diritto
       di inserimento su un repertorio, false altrimenti */

    public boolean canInsRepAtLeast(String criptRights)
    {
      if(insCode.equals(""))
      { log.error("Repertori.canInsRepAtLeast(String): operation code not found. This object MUST be initialized!"); }

      boolean atLeast = false;
      String plain = SessionManager.decrypt(criptRights);
      String[] tuple = plain.split("[|]");
      String code, val, codeSplit[];

      for(int iT=0; iT<tuple.length; iT++)
      {
        if(!tuple[iT].equals(""))
        {
          code = tuple[iT].split("[=]")[0];

          if(tuple[iT].split("[=]").length > 1)
          {
            val = tuple[iT].split("[=]")[1];
          }
          else
          {
            val = "";
          }

          if(val.equals("TRUE"))
          {
            codeSplit = code.split("[-]");

            // rispetta il formato app-rep-tab-opCode
            if(codeSplit.length == 4 &&
               codeSplit[3].equals(insCode))
            {
              atLeast = true;
              // Returns at the first matching right; an uninitialized insCode "" can never equal a
              // four-part code's last field after split, except an empty last field, which split
              // drops.
              return atLeast; // ricerca un diritto per poi uscire
            }
          }
        }
      }

    return atLeast;
  }


  /* true se in criptRights e' presente *almeno un* diritto
     di visibilita' su un repertorio, false altrimenti */
  public boolean canVisRepAtLeast(String criptRights)
  {
    if(visCode.equals(""))
    { log.error("Repertori.canVisRepAtLeast(String): operation code not found. This object MUST be initialized!"); }

    boolean atLeast = false;
    String plain = SessionManager.decrypt(criptRights);
    String[] tuple = plain.split("[|]");
    String code, val, codeSplit[];

    for(int iT=0; iT<tuple.length; iT++)
    {
      if(!tuple[iT].equals(""))
      {
        code = tuple[iT].split("[=]")[0];

        if(tuple[iT].split("[=]").length > 1)
        {
          val = tuple[iT].split("[=]")[1];
        }
        else
        {
          val = "";
        }

        if(val.equals("TRUE"))
        {
          codeSplit = code.split("[-]");

          // rispetta il formato app-rep-tab-opCode
          if(codeSplit.length == 4 &&
             codeSplit[3].equals(visCode))
          {
            atLeast = true;
            return atLeast; // ricerca un diritto per poi uscire
          }
        }
      }
    }

    return atLeast;
  }

  /* true se in criptRights e' presente *almeno un* diritto
     di visibilita' completa su un repertorio, false altrimenti */
  public boolean canCompRepAtLeast(String criptRights)
  {
    if(compCode.equals(""))
    { log.error("Repertori.canCompRepAtLeast(String): operation code not found. This object MUST be initialized!"); }

    boolean atLeast = false;
    String plain = SessionManager.decrypt(criptRights);
    String[] tuple = plain.split("[|]");
    String code, val, codeSplit[];

    for(int iT=0; iT<tuple.length; iT++)
    {
      if(!tuple[iT].equals(""))
      {
        code = tuple[iT].split("[=]")[0];

        if(tuple[iT].split("[=]").length > 1)
        {
          val = tuple[iT].split("[=]")[1];
        }
        else
        {
          val = "";
        }

        if(val.equals("TRUE"))
        {
          codeSplit = code.split("[-]");

          // rispetta il formato app-rep-tab-opCode
          if(codeSplit.length == 4 &&
             codeSplit[3].equals(compCode))
          {
            atLeast = true;
            return atLeast; // ricerca un diritto per poi uscire
          }
        }
      }
    }

    return atLeast;
  }


    /**
     * Maps long table names to their one-letter codes; any other name, including a different case,
     * gives "".
     */
    public static String codifyTable(String nomeTabellaEsteso)
    {
        String codiceTabella = "";

        if(nomeTabellaEsteso.equals("arrivo"))
          codiceTabella = arrivo_code;

        else if(nomeTabellaEsteso.equals("interno"))
          codiceTabella = interno_code;

        else if(nomeTabellaEsteso.equals("partenza"))
          codiceTabella = partenza_code;

        else if(nomeTabellaEsteso.equals("varie"))
          codiceTabella = varie_code;

        return codiceTabella;
    }

    /**
     * Reverse of codifyTable; an unknown code gives "".
     */
    public static String decodifyTable(String codiceTabella)
    {
        String nomeTabellaEsteso = "";

        if(codiceTabella.equals(arrivo_code))
            nomeTabellaEsteso = "arrivo";

        else if(codiceTabella.equals(interno_code))
          nomeTabellaEsteso = "interno";

        else if(codiceTabella.equals(partenza_code))
          nomeTabellaEsteso = "partenza";

        else if(codiceTabella.equals(varie_code))
          nomeTabellaEsteso = "varie";

        return nomeTabellaEsteso;
    }

    //restituisce le locazioni dei file di repertori associati al (primo) applicativo con il nome dato
    public String getLocation(String applicativo)
    {
        String location = "";

        String repAppList, repAppId, repAppName, repAppLocs;

        // Only the first entry whose name matches is returned; its paths are the raw ';'-separated
        // text.
        for(int i=0; i<rep_locations.size(); i++)
        {
          repAppList = rep_locations.get(i);
          repAppId = repAppList.split("[|]")[0];
          repAppName = repAppId.split("[$]")[0];
          repAppLocs = repAppList.split("[|]")[1];

          if (repAppName.equals(applicativo))
          {
              location = repAppLocs;
              break;
          }
        }

        return location;
    }


    /**
     * Letters, digits and '_' are allowed, with letters and digits as Character.isLetterOrDigit
     * defines them, so non-ASCII letters pass too.
     */
    public static boolean isCharValidForRepCode(char c)
    {
        if (!Character.isLetterOrDigit(c) && c!='_')
            return false;
        return true;
    }


    public boolean repHasNumberWithoutYear(String targetId, String repCode) throws Exception {
    	Document repXml = getRepertoriDoc(targetId);
    	boolean res = false;
    	String xpath="//repertorio[@codice=\""+repCode+"\"]";
    	
    	log.debug("Repertori.repHasNumberWithoutYear(): evaluating xpath \""+xpath+"\"...");
    	
    	Element repEl = (Element)repXml.selectSingleNode(xpath);
    	if (repEl!=null) {
    		// Only the attribute value "si", in any case, means the number has no year; a missing
    		// attribute gives false.
    		res = repEl.attributeValue("numrep_senza_anno", "").equalsIgnoreCase("si");
    	}

    	log.debug("Repertori.repHasNumberWithoutYear(): returning: "+res);
    	return res;
    }  
    
    public String getDataInizioNumrep(String targetId, String repCode) throws Exception {
    	Document repXml = getRepertoriDoc(targetId);
    	String res = "";
    	String xpath="//repertorio[@codice=\""+repCode+"\"]";
    	Element repEl = (Element)repXml.selectSingleNode(xpath);
    	if (repEl!=null) {
    		res = repEl.attributeValue("data_inizio_numrep", "");
    	}
    	return res;
    }
    
    
    /**
     * Wrapper that lets Arrays.sort order 'repertorio' elements by their 'descrizione' text; a
     * missing description sorts as the empty string, so those elements come first.
     */
    private static class Repertorio implements Comparable
    {
      private Element repertorio;
      private String repDescr;
      
      public Repertorio(Element rep)
      {
        repertorio = rep;
        repDescr = repertorio.elementText("descrizione");
        if(repDescr == null) repDescr = "";
      }
      
      public int compareTo(Object o)
      { return(repDescr.compareTo(((Repertorio)o).getRepDescr())); }
      
      public String getRepDescr()
      { return(repDescr); }
      
      public Element getRepertorio()
      { return(repertorio); }
    }

    public static void leaveOnlyThisRep(XMLDocumento repXML, String repToInsertCode) {
      List repNodes = repXML.selectNodes("//repertorio");
      for (int i=0;i<repNodes.size();i++) {
        Element repertorio = (Element) repNodes.get(i);
        // A 'repertorio' without a 'codice' attribute throws here; the match ignores case.
        if (!repertorio.attributeValue("codice").equalsIgnoreCase(repToInsertCode))
          repertorio.detach();
      } 
    }
}
