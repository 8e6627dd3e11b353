/*
 * Builds the XML catalogue of user rights and resolves internal references (an office or group and
 * a person) into names and codes. The static getAllRights merges the listof_rights bodies of every
 * .xml file in a folder under one DUMMY root. It then adds a right per application under the ACL
 * administration group, drops the applications the current user may not manage, and applies text
 * overrides read from properties. getAllGroupRights, setDicitVisibilita and checkRightsRestriction
 * reshape such a document further, while addTORights builds a separate one from organ records. The
 * instance lookupRifInterni methods query the database and pack their answer into a
 * "_|_"-separated string, which the five get accessors split back by position.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Classe per la gestione di operazioni comuni a più applicativi.
 * La classe centralizza la lettura dei diritti degli utenti  e la funzionalità di lookup.
 */

public class Struttura
{
  protected static final Log log=LogFactory.getLogger(Struttura.class);

  /**
   * Set only by the three-argument constructor; when they are null, lookups search through the
   * connection's broker instead of response.Search.
   */
  private Request request;
  private Response response;
  private String encoding;
  /**
   * Error codes either passed to ErrorMessages.getErrorMessage or embedded bare in an error
   * element, depending on whether the caller supplied a Connessione.
   */
  private static final int LOOKUP_ERROR_MESSAGE_1=1;
  private static final int LOOKUP_ERROR_MESSAGE_2=2;
  private static final int LOOKUP_ERROR_MESSAGE_3=3;
  private static final int LOOKUP_ERROR_MESSAGE_4=4;
  private static final int LOOKUP_ERROR_MESSAGE_5=5;
  private static final int LOOKUP_ERROR_MESSAGE_6=6;
  private static final int LOOKUP_ERROR_MESSAGE_7=7;
  private static final int LOOKUP_ERROR_MESSAGE_9=9;
  private static final int LOOKUP_ERROR_MESSAGE_10=10;
  /**
   * Static and shared by every instance and call; it is rebuilt just before each throw with the
   * quoted values to insert into the message.
   */
  private static String[] arSourceErr;

  /**
   * Legge tutti i file XML dal percorso specificato.
   * @param realUserRightsPath percorso
   * @param theEncoding encoding da applicare.
   * @return istanza di XMLDocumento contenente tutti i diritti definiti.
   * @throws FileNotFoundException errore nella lettura
   * @throws NullPointerException errore nella lettura
   * @throws IOException errore nella lettura
   */
  public static XMLDocumento getAllRights(String realUserRightsPath, String theEncoding) throws FileNotFoundException, NullPointerException, IOException
  {
    // Passing null personal rights skips every removal step, so all applications and the
    // administration group stay in the result.
    return getAllRights(realUserRightsPath, theEncoding, null, null);
  }

  /**
   * Legge tutti i file XML dal percorso specificato.
   * @param realUserRightsPath percorso
   * @param theEncoding encoding da applicare
   * @param personalRights diritti personali dell'utente corrente
   * @param personalRightsEnc encoding dei diritti personali
   * @return istanza di XMLDocumento contenente tutti i diritti definiti.
   * @throws FileNotFoundException errore nella lettura
   * @throws NullPointerException errore nella lettura
   * @throws IOException errore nella lettura
   */
  public static XMLDocumento getAllRights(String realUserRightsPath, String theEncoding, PersonalRights personalRights, String personalRightsEnc) throws FileNotFoundException, NullPointerException, IOException
  {
    // A single 16 KB buffer is reused for every file; each read decodes only the first count bytes
    // it returned.
    byte[] buffer=new byte[1024*16];
    File rightFile;
    FileInputStream rightReader;
    String contenuto;
    // Collects the stripped body of every file, in the order listFiles returns them, which the
    // platform does not define.
    String contenutoGlobale=new String("");
    String nomeFile;
    File rightDir=new File(realUserRightsPath);
    // listFiles returns null when the path is not a readable directory; the length access below
    // then throws the NullPointerException this method declares.
    File[] fileTree=rightDir.listFiles();
    for(int fIndex=0;fIndex<fileTree.length;fIndex++)
    {
      nomeFile=fileTree[fIndex].toString();
      if(nomeFile.endsWith(".xml"))
      {
        log.debug("Struttura.getAllRights(): loading: "+nomeFile);
        rightFile=new File(nomeFile);
        rightReader=new FileInputStream(rightFile);
        int count;
        contenuto="";
        //+++ variabile count settata nell'istruzione di controllo
        while((count=rightReader.read(buffer))>0)
        {
          contenuto+=(new String(buffer,0,count,theEncoding));
        }
        rightReader.close();
        for(int svuota=0;svuota<buffer.length;svuota++)
        {
          buffer[svuota]=0;
        }        
        // Strips the prolog. The cut starts after the first ">" that follows the "<!" declaration
        // after "?>", and ends after the last closing tag, so "<?xml ...?><!DOCTYPE
        // r><listof_rights>..</listof_rights>\n" yields "<listof_rights>..</listof_rights>". Each
        // file therefore needs both declarations before its root.
        String fineTag=new String("</listof_rights>");
        int finePrimaRiga=contenuto.indexOf("?>");
        int inizioSecondaRiga=contenuto.indexOf("<!",finePrimaRiga);
        int fineSecondaRiga=contenuto.indexOf(">",inizioSecondaRiga);
        int fineEstrazione=contenuto.lastIndexOf(fineTag);
        fineEstrazione+=fineTag.length();
        contenuto=contenuto.substring(fineSecondaRiga+1,fineEstrazione);
        contenutoGlobale+=contenuto;
      }
    }
    
    
    XMLDocumento docR=null;
    try
    {
      // Several listof_rights roots are not well-formed XML on their own, so they are wrapped in
      // one DUMMY root. Any parse failure is rethrown as IOException with its message, or a fixed
      // text if it has none.
      docR=new XMLDocumento("<DUMMY>"+contenutoGlobale+"</DUMMY>");
    }
    catch (Exception e)
    {
      log.error("Struttura.getAllRights(): got exception:", e);
      throw new IOException(e.getMessage()!=null?e.getMessage():"root exception with no message");
    }
    Element el2, el3, el;
    Element el1;
    String appCode, appName;
    // Generated per-application rights are added to the "Amministrazione" subgroup found in the
    // rights file whose applicativo has cod ACL.
    el=(Element)docR.selectSingleNode("//listof_rights[applicativo/@cod='ACL']/common/group/group[@label='Amministrazione']");
    // Every applicativo with a non-empty cod across all files, including ACL itself.
    List l=docR.selectNodes("//listof_rights/applicativo[@cod!='']");
    for(int i=0;i<l.size();i++)
    {
      el2=(Element)l.get(i);
      appCode=el2.attributeValue("cod");
      appName=el2.getText();

      //--- se non esiste genero il right
      if(el.selectSingleNode("./right[@label='"+appName+"'][@cod='ACL-24-"+appCode+"']")==null)
      {
        el1=DocumentHelper.createElement("right");
        el1.addAttribute("cod", "ACL-24-"+appCode);
        el1.addAttribute("label", appName);
        el1.addAttribute("default", "false");
        el.add(el1);

        // Checking the generated right also checks ACL-2.
        el3=DocumentHelper.createElement("oncheck");
        el3.addAttribute("action", "check");
        el3.addAttribute("what", "ACL-2");
        el1.add(el3);
        
        if(personalRights!=null && personalRightsEnc!=null)
        {
          // The ACL application itself survives if the user holds either its own ACL-24 right or
          // ACL-25; any other application needs its own ACL-24-<cod> right.
          if(appCode.equals("ACL"))
          {
            if(!personalRights.getBooleanValue(personalRightsEnc, "ACL-24-"+appCode) && !personalRights.getBooleanValue(personalRightsEnc, "ACL-25"))
            {
              // Detaching the parent drops that application's whole listof_rights block. The right
              // just added to the ACL subgroup stays.
              el2.getParent().detach();
            }
          }
          else
          {
            //--- se l'utente non ha il diritto su quell'applicativo lo rimuovo
            if(!personalRights.getBooleanValue(personalRightsEnc, "ACL-24-"+appCode))
            {
              log.debug("Struttura.getAllRights(): removing applicativo/@cod="+appCode+" ("+appName+")");
              el2.getParent().detach();
            }
          }
        }
      }
    }
    //--- se l'utente non ha il diritto per la gestione applicativi disabilito anche la sezione amministrazione
    if(personalRights!=null)
    {
      if(!personalRights.getBooleanValue(personalRightsEnc, "ACL-25"))
      {
        el.detach();
      }  
    }

    String setAllRightsNodeTxt;
    String[] propertyParts;
    Node n;
    // Reads properties setAllRightsNodeTxt.1, .2, and so on until the first one that is missing or
    // empty; a gap in the numbering ends the loop. Each value has the form "xpath|text", e.g.
    // "//applicativo[@cod='X']|New name", so it must contain "|". Text after a second "|" is
    // ignored.
    for(int j=1;(setAllRightsNodeTxt=Response.readProperty("apps", "generic", "setAllRightsNodeTxt."+j, "")).length()>0;j++)
    {
      log.debug("Struttura.getAllRights(): found property setAllRightsNodeTxt."+j);
      propertyParts=setAllRightsNodeTxt.split("\\|");
      log.debug("Struttura.getAllRights(): property setAllRightsNodeTxt."+j+" xpath: "+propertyParts[0]);
      log.debug("Struttura.getAllRights(): property setAllRightsNodeTxt."+j+" value: "+propertyParts[1]);
      n=docR.selectSingleNode(propertyParts[0]);
      if(n!=null)
      {
        // Only the first node matching the XPath is changed; a missing node is logged and skipped.
        n.setText(propertyParts[1]);
      }
      else
      {
        log.warn("Struttura.getAllRights(): property setAllRightsNodeTxt."+j+": xpath not found! ("+propertyParts[0]+")");
      }
    }
    
    
    
    
    log.trace("Struttura.getAllRights(): returning:\r\n\n"+docR.asXML()+"\n");
    return docR;
  }

  /**
   * Returns only the first common_gr section of the unfiltered rights, placed under a fresh
   * listof_rights root. group_gr and right_gr are renamed to group and right so it reads like an
   * ordinary rights tree. The loaded files must contain a common_gr element.
   */
  public static XMLDocumento getAllGroupRights(String realUserRightsPath, String theEncoding) throws Exception
  {
    XMLDocumento document=Struttura.getAllRights(realUserRightsPath,theEncoding);

    XMLDocumento retDocument=new XMLDocumento(DocumentHelper.createElement("listof_rights"));
    Element el;
    el=(Element)document.selectSingleNode("//common_gr");
    // A dom4j element can have only one parent, so it is detached from the merged document before
    // being added to the new root.
    el.detach();
    retDocument.getRootElement().add(el);
    List l=retDocument.selectNodes("//group_gr");
    for(int i=0;i<l.size();i++)
    {
      el=(Element)l.get(i);
      el.setName("group");
    }
    l=retDocument.selectNodes("//right_gr");
    for(int i=0;i<l.size();i++)
    {
      el=(Element)l.get(i);
      el.setName("right");
    }

    return retDocument;
  }
  
  /**
   * Without request and response, callers must pass a Connessione to lookupRifInterni, because the
   * fallback reads the connection from the request.
   */
  public Struttura(String _encoding)
  {
    encoding=_encoding;
  }

  public Struttura(Request _request, Response _response, String _encoding)
  {
    this.request=_request;
    this.response=_response;
    encoding=_encoding;
  }

  /**
   * All overloads end in the six-argument version. A missing connection becomes null,
   * cercaResponsabile defaults to true, and tipo_uff defaults to null, which searches offices and
   * groups rather than roles.
   */
  public String lookupRifInterni(String _nome_persona, String _nome_uff, String cod_sede) throws IOException, SQLException
  {
    return lookupRifInterni(null, _nome_persona, _nome_uff, cod_sede, null);
  }

  public String lookupRifInterni(Connessione connessione, String _nome_persona, String _nome_uff, String cod_sede) throws IOException, SQLException
  {
    return lookupRifInterni(connessione, _nome_persona, _nome_uff, cod_sede, true, null);
  }

  public String lookupRifInterni(Connessione connessione, String _nome_persona, String _nome_uff, String cod_sede, boolean cercaResponsabile) throws IOException, SQLException
  {
    return lookupRifInterni(connessione, _nome_persona, _nome_uff, cod_sede, cercaResponsabile, null);
  }
  
  
  public String lookupRifInterni(String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException
  {
    return lookupRifInterni(null, _nome_persona, _nome_uff, cod_sede, tipo_uff);
  }

  public String lookupRifInterni(Connessione connessione, String _nome_persona, String _nome_uff, String cod_sede, String tipo_uff) throws IOException, SQLException
  {
    return lookupRifInterni(connessione, _nome_persona, _nome_uff, cod_sede, true, tipo_uff);
  }
  
  
  public String lookupRifInterni(Connessione connessione, String _nome_persona, String _nome_uff, String cod_sede, boolean cercaResponsabile, String tipo_uff) throws IOException, SQLException
  {
    // Role lookups need the attivaGestioneRuoli property to read "si" in any case; when it is
    // absent, the default comes from Rights.isDefaultRolesManagement.
    boolean rolesManagementIsActive=Response.readProperty("apps", "generic", "attivaGestioneRuoli", Rights.isDefaultRolesManagement()?"si":"no").equalsIgnoreCase("si");
    
    String qext_stru;
    // Restricts searches to cod_sede. For "ABC" the office filter is "[struint_codammaoo]=ABC OR
    // [gruppi_codammaoo]=ABC", or only the role field when tipo_uff is "ruolo" and roles are
    // active.
    if(rolesManagementIsActive && tipo_uff!=null && tipo_uff.equals("ruolo"))
    {
      qext_stru="[ruoli_codammaoo]="+cod_sede;
    }
    else
    {
      qext_stru="[struint_codammaoo]="+cod_sede+" OR [gruppi_codammaoo]="+cod_sede;
    }
    String qext_pers="[persint_codammaoo]="+cod_sede;
    QueryResult qr;
    Vector vt;
    Title titolo;
    XMLDocumento document;
    boolean trovato=false;
    Connessione conn;
    // An explicit connection wins; otherwise the request's connection is used.
    if(connessione!=null)
    {
      conn=connessione;
    }
    else
    {
      conn=request.connessione;
    }

    Lookup lookup=new Lookup(conn);
    // Parts that a branch does not resolve stay empty in the returned string.
    String nome_persona="";
    String nome_uff="";
    String cod_persona="";
    String cod_uff="";
    String pne="";
    // Branches on which names are given: both, no person (office only) or a person with no office.
    // Both names must be non-null.
    if(_nome_persona.length()!=0 && _nome_uff.length()!=0)
    {
      if(rolesManagementIsActive && tipo_uff!=null && tipo_uff.equals("ruolo"))
      {
        qr=lookup.simpleLookup("ruoli_nome",_nome_uff,qext_stru);
      }
      else
      {
        qr=lookup.simpleLookup("struint_nome,gruppi_nome",_nome_uff,qext_stru);
      }
      // The office name must match exactly one structure, group or role; zero or several matches
      // raise code 1.
      if(qr.elements!=1)
      {
        arSourceErr=new String[1];
        arSourceErr[0]="'"+_nome_uff+"'";
        log.trace(""+qr.elements+" found, 1 expected!");
        // Callers without their own connection get a message built from arSourceErr; callers that
        // passed one get only an error element carrying the code. Every error below follows this
        // pattern.
        if(connessione==null)
        {
          throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_1,arSourceErr));
        }
        else
        {
          throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_1+"\"/>");
        }
      }
      // Loads the title of the single hit and parses it into an XML document to read the name and
      // code.
      vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
      titolo=(Title)vt.elementAt(0);
      document=Titoli.buildXMLDoc(titolo.getTitle());
      nome_uff=document.getRootElement().element("nome").getText().trim();
      // The root element name decides where the code sits; any root other than struttura_interna
      // or gruppo is read as a role.
      pne=document.getIUName();
      if(pne.equals("struttura_interna"))
      {
        cod_uff=document.getAttributeValue("/struttura_interna/@cod_uff");
      }
      else if(pne.equals("gruppo"))
      {
        cod_uff=document.getAttributeValue("/gruppo/@id");
      }
      else //ruolo
      {
        cod_uff=document.getAttributeValue("/ruolo/@id");
      }

      // The office's manager code, or "" when the attribute is absent; the branches below use it.
      cod_persona=document.getRootElement().attributeValue("cod_responsabile","");
      // The literal "Tutti" selects everyone in the office. An office without a manager must have
      // at least one member by office, group or, with roles active, job code, or code 10 is
      // raised. The person code becomes "tutti_"+cod_uff, e.g. "tutti_U12".
      if(_nome_persona.equals("Tutti"))
      {
        if(cod_persona.length()==0)
        {
          String query="[persint_coduff]="+cod_uff+" OR [persint_gruppoappartenenzacod]="+cod_uff+(rolesManagementIsActive?" OR [persint_mansionecod]="+cod_uff:"");
          if((response!=null) && (request!=null))
          {
            qr=response.Search(request,query,null,"",0,0);
          }
          else
          {
            qr=conn.getBroker().find(conn.getConnection(),conn.getDb(),query,"",0,-1,0);
          }
          if(qr.elements==0)
          {
            arSourceErr=new String[1];
            arSourceErr[0]=nome_uff;
            if(connessione==null)
            {
              throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_10,arSourceErr));
            }
            else
            {
              throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_10+"\"/>");
            }
          }
        }
        nome_persona="Tutti";
        cod_persona="tutti_"+cod_uff;
      }
      else
      {
        // Searches the name among the office's members and group members, ordered by surname.
        qr=lookup.simpleLookup("persint_nomcogn",_nome_persona,"[persint_coduff]="+cod_uff+" OR [persint_gruppoappartenenzacod]="+cod_uff,"persint_cognome");
        // Several members with the name raise code 2. No member falls through to a search across
        // the whole cod_sede.
        if(qr.elements>1)
        {
          arSourceErr=new String[1];
          arSourceErr[0]="'"+_nome_persona+"'";
          if(connessione==null)
          {
            throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_2,arSourceErr));
          }
          else
          {
            throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_2+"\"/>");
          }
        }
        else if(qr.elements!=1)
        {
          qr=lookup.simpleLookup("persint_nomcogn",_nome_persona,qext_pers,"persint_cognome");
          if(qr.elements==0)
          {
            arSourceErr=new String[1];
            arSourceErr[0]="'"+_nome_persona+"'";
            if(connessione==null)
            {
              throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_3,arSourceErr));
            }
            else
            {
              throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_3+"\"/>");
            }
          }
          else
          {
            // Someone outside the office is accepted only if their matricola equals the office
            // manager's code. If no hit matches, code 9 is raised. On success, nome_persona holds
            // the matching person's surname and first name.
            trovato=false;
            //--- itero gli eventuali risultati ottenuti per trovare quello corretto
            for(int i=0; i<qr.elements; i++)
            {
              vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,i,1,"");
              titolo=(Title)vt.elementAt(0);
              document=Titoli.buildXMLDoc(titolo.getTitle());
              nome_persona=document.getAttributeValue("/persona_interna/@cognome")+" "+document.getAttributeValue("/persona_interna/@nome");
              String local_cod_persona=document.getAttributeValue("/persona_interna/@matricola");
              if(cod_persona.equals(local_cod_persona))
              {
                trovato=true;
                break;
              }
            }
            if(!trovato)
            {
              arSourceErr=new String[2];
              arSourceErr[0]="'"+_nome_persona+"'";
              arSourceErr[1]="'"+_nome_uff+"'";
              if(connessione==null)
              {
                throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_9,arSourceErr));
              }
              else
              {
                throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_9+"\"/>");
              }
            }
          }
        }
        else
        {
          // Exactly one member matched, so the name and matricola come straight from that record.
          vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
          titolo=(Title)vt.elementAt(0);
          document=Titoli.buildXMLDoc(titolo.getTitle());
          nome_persona=document.getAttributeValue("/persona_interna/@cognome")+" "+document.getAttributeValue("/persona_interna/@nome");
          cod_persona=document.getAttributeValue("/persona_interna/@matricola");
        }
      }
    }
    else if(_nome_persona.length()==0)
    {
      // Office only: the same exactly-one rule and code 1 as above. A role never looks up a
      // manager.
      String alias;
      if(rolesManagementIsActive && tipo_uff!=null && tipo_uff.equals("ruolo"))
      {
        alias="ruoli_nome";
      }
      else
      {
        alias="struint_nome,gruppi_nome";
      }
      qr=lookup.simpleLookup(alias,_nome_uff,qext_stru);
      if(qr.elements!=1)
      {
        arSourceErr=new String[1];
        arSourceErr[0]="'"+_nome_uff+"'";
        if(connessione==null)
        {
          throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_1,arSourceErr));
        }
        else
        {
          throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_1+"\"/>");
        }
      }
      vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
      titolo=(Title)vt.elementAt(0);
      document=Titoli.buildXMLDoc(titolo.getTitle());
      nome_uff=document.getRootElement().element("nome").getText();
      pne=document.getIUName();
      if(pne.equals("struttura_interna"))
      {
        cod_uff=document.getAttributeValue("/struttura_interna/@cod_uff");
      }
      else if(pne.equals("gruppo"))
      {
        cod_uff=document.getAttributeValue("/gruppo/@id");
      }
      else if(pne.equals("ruolo"))
      {
        cod_uff=document.getAttributeValue("/ruolo/@id");
        cercaResponsabile=false;
      }
      // The office must name a manager (code 4 otherwise), and that matricola must match exactly
      // one person record (also code 4).
      if(cercaResponsabile)
      {
        cod_persona=document.getRootElement().attributeValue("cod_responsabile","");
        if(cod_persona.length()==0)
        {
          arSourceErr=new String[1];
          arSourceErr[0]="";
          if(connessione==null)
          {
            throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_4,arSourceErr));
          }
          else
          {
            throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_4+"\"/>");
          }
        }
        String query="[persint_matricola]="+cod_persona;
        if((response!=null)&&(request!=null))
        {
          qr=response.Search(request,query,null,"",0,0);
        }
        else
        {
          qr=conn.getBroker().find(conn.getConnection(),conn.getDb(),query,"",0,-1,0);
        }
        if(qr.elements!=1)
        {
          arSourceErr=new String[1];
          arSourceErr[0]="";
          if(connessione==null)
          {
            throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_4,arSourceErr));
          }
          else
          {
            throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_4+"\"/>");
          }
        }
        vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
        titolo=(Title)vt.elementAt(0);
        document=Titoli.buildXMLDoc(titolo.getTitle());
        nome_persona=document.getAttributeValue("/persona_interna/@cognome")+" "+document.getAttributeValue("/persona_interna/@nome");
      }
      else
      {
        // Without a manager lookup, only the office fields are filled.
        nome_persona="";
        cod_persona="";
      }
    }
    else if(_nome_persona.length()!=0 && _nome_uff.length()==0)
    {
      // The person must be unique within cod_sede (code 5). Their cod_uff must then match exactly
      // one structure or group (code 6).
      qr=lookup.simpleLookup("persint_nomcogn",_nome_persona,qext_pers,"persint_cognome");
      if(qr.elements!=1)
      {
        arSourceErr=new String[1];
        arSourceErr[0]="'"+_nome_persona+"'";
        if(connessione==null)
        {
          throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_5,arSourceErr));
        }
        else
        {
          throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_5+"\"/>");
        }
      }
      vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
      titolo=(Title)vt.elementAt(0);
      document=Titoli.buildXMLDoc(titolo.getTitle());
      nome_persona=document.getAttributeValue("/persona_interna/@cognome")+" "+document.getAttributeValue("/persona_interna/@nome");
      cod_persona=document.getAttributeValue("/persona_interna/@matricola");
      cod_uff=document.getAttributeValue("/persona_interna/@cod_uff");
      // pne here comes from the person record, not from an office.
      pne=document.getIUName();
      String query="[struint_coduff]=\""+cod_uff+"\" OR [gruppi_id]=\""+cod_uff+"\"";
      if((request!=null)&&(response!=null))
      {
        qr=response.Search(request,query,null,"",0,0);
      }
      else
      {
        qr=conn.getBroker().find(conn.getConnection(),conn.getDb(),query,"",0,-1,0);
      }
      if(qr.elements!=1)
      {
        arSourceErr=new String[1];
        arSourceErr[0]="";
        if(connessione==null)
        {
          throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_6,arSourceErr));
        }
        else
        {
          throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_6+"\"/>");
        }
      }
      vt=conn.getBroker().getTitles(conn.getConnection(),conn.getDb(),qr,0,1,"");
      titolo=(Title)vt.elementAt(0);
      document=Titoli.buildXMLDoc(titolo.getTitle());
      nome_uff=document.getRootElement().element("nome").getText();
    }
    else
    {
      if(_nome_uff.length()!=0)
      {
        arSourceErr=new String[1];
        arSourceErr[0]="";
        if(connessione==null)
        {
          throw new SQLException(ErrorMessages.getErrorMessage(LOOKUP_ERROR_MESSAGE_7,arSourceErr));
        }
        else
        {
          throw new SQLException("<error code=\""+LOOKUP_ERROR_MESSAGE_7+"\"/>");
        }
      }
    }
    // Fields are joined in a fixed order that the accessors below rely on, e.g. "Rossi
    // Mario_|_Protocollo_|_P001_|_U12_|_struttura_interna".
    return nome_persona+"_|_"+nome_uff+"_|_"+cod_persona+"_|_"+cod_uff+"_|_"+pne;
  }
  
  /**
   * Position 1 of the lookup string; the accessors read positions 0 to 4 in the order
   * lookupRifInterni writes them.
   */
  public String getNomeUff(String returnLookupString)
  {
    return (String)Text.split(returnLookupString,"_|_").get(1);
  }

  public String getNomePersona(String returnLookupString)
  {
    return (String)Text.split(returnLookupString,"_|_").get(0);
  }

  public String getCodUff(String returnLookupString)
  {
    return (String)Text.split(returnLookupString,"_|_").get(3);
  }

  public String getCodPersona(String returnLookupString)
  {
    return (String)Text.split(returnLookupString,"_|_").get(2);
  }

  public String getPne(String returnLookupString)
  {
    return (String)Text.split(returnLookupString,"_|_").get(4);
  }

  /**
   * add the TO rights, based on existing organi in the given cod_sede
   */  
  public static XMLDocumento addTORights(Connessione connessione, String cod_sede) throws Exception
  {
    // Finds every organ record of cod_sede; the hit count is then used to fetch all titles at
    // once.
    Selezione selezione=new Selezione(connessione);
    int count=selezione.Search("[UD,/xw/@UdType]=organo AND [organo_codammaoo]="+cod_sede, null, "", 0, 0);
    Titoli titoli=new Titoli(selezione);
    // Each title holds the organ code, organ name, proposal codes and proposal names. They are
    // split on "|" in that order below, and the last two lists on ";".
    Vector v=titoli.getTitles(0, count, "xml,/organo/@cod \"^|\" xml,/organo/nome \"^|\" xml,/organo/proposte/proposta/@cod \"^|\" xml,/organo/proposte/proposta");
    Vector v1, v2, v3;
    // Header shared by every organ: an info element, an applicativo with cod TO and an empty base
    // group.
    XMLDocumento document=new XMLDocumento(DocumentHelper.createElement("listof_rights"));
    Element el, el1, el2, el3;
    el=DocumentHelper.createElement("info");
    el.setText("Docway Delibere");
    document.getRootElement().add(el);
    el=DocumentHelper.createElement("applicativo");
    el.addAttribute("cod","TO");
    el.setText("Docway Delibere");
    document.getRootElement().add(el);
    el=DocumentHelper.createElement("group");
    el.addAttribute("label","Diritti dell'utente per Docway Delibere");
    el.addAttribute("tipo","base");
    document.getRootElement().add(el);
    for(int i=0;i<v.size();i++)
    {
      v1=Text.split(((Title)v.get(i)).getTitle(),"|");
      // Proposal codes and names are paired by index, so both lists must have the same length.
      v2=Text.split((String)v1.get(2),";");
      v3=Text.split((String)v1.get(3),";");
      
      //--- dati dell'organo (solo I e V)
      el=DocumentHelper.createElement("group");
      el.addAttribute("label",(String)v1.get(1));
      el.addAttribute("tipo","multiple");
      document.getRootElement().add(el);
      el1=DocumentHelper.createElement("explain");
      el1.setText("I=Inserimento  V=Visualizzazione  ");
      el.add(el1);
      //--- dati delle singole proposte (I e V)
      for(int j=0;j<v2.size();j++)
      {
        // Proposals with an empty name get no rights.
        if(((String)v3.get(j)).length()!=0)
        {
          el1=DocumentHelper.createElement("group");
          el1.addAttribute("label",(String)v3.get(j));
          el.add(el1);
          el2=DocumentHelper.createElement("right");
          el2.addAttribute("cod","TO-"+(String)v1.get(0)+"-"+(String)v2.get(j)+"-I");
          el2.addAttribute("label","Inserimento");
          el1.add(el2);
          el3=DocumentHelper.createElement("oncheck");
          el3.addAttribute("action","check");
          el3.addAttribute("what","TO-"+(String)v1.get(0)+"-"+(String)v2.get(j)+"-V");
          el2.add(el3);
          el2=DocumentHelper.createElement("right");
          el2.addAttribute("cod","TO-"+(String)v1.get(0)+"-"+(String)v2.get(j)+"-V");
          el2.addAttribute("label","Visualizzazione");
          el1.add(el2);
          el3=DocumentHelper.createElement("onuncheck");
          el3.addAttribute("action","uncheck");
          el3.addAttribute("what","TO-"+(String)v1.get(0)+"-"+(String)v2.get(j)+"-I");
          el2.add(el3);
        }
      }
      //--- dati delle sedute (solo ESed e VSed)
      el=DocumentHelper.createElement("group"); //--- base group
      el.addAttribute("tipo","base");
      document.getRootElement().add(el);
      el1=DocumentHelper.createElement("group");
      el1.addAttribute("label","Gestione sedute");
      el.add(el1);
      el2=DocumentHelper.createElement("right");
      el2.addAttribute("cod","TO-"+(String)v1.get(0)+"-ESed");
      el2.addAttribute("label","Aggiunta/modifica/rimozione");
      el1.add(el2);
      el3=DocumentHelper.createElement("oncheck");
      el3.addAttribute("action","check");
      el3.addAttribute("what","TO-"+(String)v1.get(0)+"-VSed");
      el2.add(el3);
      el2=DocumentHelper.createElement("right");
      el2.addAttribute("cod","TO-"+(String)v1.get(0)+"-VSed");
      el2.addAttribute("label","Visualizzazione");
      el1.add(el2);
      el3=DocumentHelper.createElement("onuncheck");
      el3.addAttribute("action","uncheck");
      el3.addAttribute("what","TO-"+(String)v1.get(0)+"-ESed");
      el2.add(el3);
    }
    return document;
  }

  /**
   * Each label uses the text after the first "|" of its argument, or the whole string when there
   * is none, since indexOf then returns -1. "X|Riservati" gives "Documenti Riservati" for RIS21.
   */
  public static void setDicitVisibilita(XMLDocumento xmlDocumento, String dicitRiservato, String dicitAltamenteConfidenziale, String dicitSegreto)
  {
    setSingleRightDicitVisibilita(xmlDocumento, "RIS21", "Documenti "+dicitRiservato.substring(dicitRiservato.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "RIS22", "Documenti "+dicitAltamenteConfidenziale.substring(dicitAltamenteConfidenziale.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "RIS39", "Documenti "+dicitSegreto.substring(dicitSegreto.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "RIS19", "Visione dei Documenti "+dicitRiservato.substring(dicitRiservato.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "RIS20", "Visione dei Documenti "+dicitAltamenteConfidenziale.substring(dicitAltamenteConfidenziale.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "RIS40", "Visione dei Documenti "+dicitSegreto.substring(dicitSegreto.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "ACL-22", "Visione dei Documenti "+dicitRiservato.substring(dicitRiservato.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "ACL-23", "Visione dei Documenti "+dicitAltamenteConfidenziale.substring(dicitAltamenteConfidenziale.indexOf("|")+1));
    setSingleRightDicitVisibilita(xmlDocumento, "ACL-27", "Visione dei Documenti "+dicitSegreto.substring(dicitSegreto.indexOf("|")+1));
  }

  private static void setSingleRightDicitVisibilita(XMLDocumento xmlDocumento, String rightCode, String label)
  {
    Element el;
    // Matches every right whose cod ends with the code, so "ABC-RIS21" is relabelled along with
    // "RIS21".
    List l=xmlDocumento.selectNodes("//right[ends-with(@cod,'"+rightCode+"')]");
    for(int i=0;i<l.size();i++)
    {
      el=(Element)l.get(i);
      el.addAttribute("label",label);
    }
  }

  /**
   * Questo metodo serve per eliminare una certa classe dei diritti a seconda di una condizione interna dell'applicazione
   * @param document
   * @param resp
   */
  public static void checkRightsRestriction(XMLDocumento document, Response resp)
  {
    /*
     * Tale funzione si appoggia alla property "mostraDiritto" (se non presente non fa nulla)
     * es:
     *   <property name="mostraDiritto" value="RIS100-I;com.application.smistamentoPrivato;CP;test=1&#36;#&#36;test2=3" />
     *
     * La property utilizza quattro stringhe separate da ";", in cui:
     *
     * - 1. La prima stringa definisce il diritto da rimuovere se la condizione non e' verificata.
     *   Se il diritto riguarda non un dg ma un gruppo aggiungere in testa "GROUP-" seguito dall'etichetta del gruppo
     *   es: GROUP-Inoltro/Spedizione
     *   E' possibile usare il wildcard "*" (es: RIS100*-I)
     * - 2. La seconda stringa definisce il package java dell'applicativo di cui leggere le property.
     * - 3. La terza stringa definisce il nome dell'applicativo passato a Response.readProperty(...).
     * - 4. La quarta stringa definisce una o piu' condizioni del tipo nomeProperty=valore oppure nomeProperty!=valore,
     *   concatenate con "&#36;#&#36;"
     *
     * Il diritto viene rimosso se almeno una delle condizioni non e' verificata.
     */

    Vector prList;
    Vector v;
    String[] propertiesToBeVerified;
    String[] propertyParts;
    String property;
    String rightCode;
    String packageName;
    String appName;
    String key;
    String propRealValue;
    String separator;
    boolean removeRight;
    boolean failedTest;
    String rightInit;
    String rightEnd;
    String groupLabel;

    // leggo la lista delle expression
    prList=resp.getSpecificAppPropertyListWithDb("mostraDiritto",resp.specificAppName,resp.rq.connessione.getDb());

    // Each mostraDiritto entry is evaluated on its own, so one document can lose several rights or
    // groups.
    for(int i=0; i<prList.size(); i++)
    {

      property=(String)prList.get(i);

      // divido la property nei suoi 4 argomenti
      v=Text.split(property,";");
      // Every entry must have all four ";"-separated fields.
      rightCode=(String)v.get(0);
      packageName=(String)v.get(1);
      appName=(String)v.get(2);
      key=(String)v.get(3);

      // Drops the base package and its dot, so if packageBase() were "p", "p.apps.generic" would
      // become "apps.generic" before the property is read.
      if(packageName.startsWith(Request.packageBase()))
      {
        packageName=packageName.substring(packageName.indexOf(Request.packageBase()+".")+Request.packageBase().length()+1);
      }

      // divido la chiave in piu' parti (una per condizione)
      propertiesToBeVerified=key.split("\\$#\\$");

      // verifico per ogni chiave se la properties e' verificata
      removeRight=false;
      // A condition containing "!=" anywhere is read as "different"; otherwise its first "="
      // splits name from expected value. A missing property reads as "", and the expected value
      // must be non-empty because split discards the trailing empty part.
      for(int j=0; j<propertiesToBeVerified.length; j++)
      {
        // leggo il meccanismo adatto: "=" "equal" oppure "!=" "different"
        if(propertiesToBeVerified[j].indexOf("!=")!=-1)
        {separator="\\!=";}
        else
        {separator="=";}

        // divido il valore in due, sul separatore trovato sopra: nome della property e valore atteso
        // es: property.split("=");[0] --> "test8", [1] --> "sede test8"
        propertyParts=propertiesToBeVerified[j].split(separator);

        // leggo la property e confronto se il valore attuale e' il stesso atteso
        propRealValue=Response.readProperty(packageName,appName,propertyParts[0],"");

        //determino il verificato sulla base del tipo di test
        if(separator.equals("="))
        {
          failedTest = !propertyParts[1].equals(propRealValue);
        }
        else
        {
          failedTest = propertyParts[1].equals(propRealValue);
        }

        // The first failing condition decides removal, and the remaining ones are not read.
        if(failedTest)
        {
          removeRight=true;
          break;
        }
      }

      //rimuovo il diritto se la condizione è verificata, cioè se le feature dell'ambiente non sono verificate
      if(removeRight)
      {
        //rimuovi il right o il gruppo dei right che si riferisce
        if(!rightCode.startsWith("GROUP-"))
        {
          //se nel codice c'e' il wildcard
          if(rightCode.indexOf("*-")!=-1)
          {
            // Only a "*" followed by "-" counts as a wildcard. "RIS100*-I" removes every right
            // whose cod starts with "RIS100" and ends with "-I", plus the oncheck elements that
            // point to such rights.
            rightInit=rightCode.substring(0,rightCode.indexOf("*"));
            rightEnd=rightCode.substring(rightCode.indexOf("*")+1);
            document.removeXPath("//right[starts-with(@cod,'"+rightInit+"')][ends-with(@cod,'"+rightEnd+"')]");
            document.removeXPath("//right/oncheck[starts-with(@what,'"+rightInit+"')][ends-with(@what,'"+rightEnd+"')]");
          }
          //altrimenti rimozione del singolo diritto
          else
          {
            // An exact code removes that right and every oncheck that would check it.
            document.removeXPath("//right[@cod=\""+rightCode+"\"]");
            document.removeXPath("//right/oncheck[@what=\""+rightCode+"\"]");
          }
        }
        //gruppo di diritti
        else
        {
          // "GROUP-Inoltro/Spedizione" gives the label "Inoltro/Spedizione", and every group with
          // that label is removed with its contents.
          groupLabel=rightCode.substring(rightCode.indexOf("-")+1);

          document.removeXPath("//group[@label=\""+groupLabel+"\"]");
        }

      }
    }
  }
}
