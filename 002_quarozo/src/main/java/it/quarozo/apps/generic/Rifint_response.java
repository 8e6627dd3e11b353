/*
 * Handles requests that change a record's internal references (rif_interni): assigning or removing
 * persons and offices, rejecting, discarding, toggling intervention, and transferring folders or
 * selected documents. The request's xverb picks the branch, and rifInterno carries the
 * "|"-separated payload. Bulk transfers and CC assignment are handed to a Loadingbar response,
 * which runs a named worker class with two argument arrays. Single-record actions load and lock
 * the XML record, edit it through RifInterni, save it, send notification emails, and return a
 * Showdoc or this response. Each public entry point forwards to the matching underscore method on
 * the object held in the inherited decorator field, so a decorator can replace any step.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.ext.IRifint_response;
import it.quarozo.apps.generic.ext.IRifint_responseDecorator;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class Rifint_response extends Response implements IRifint_response, IRifint_responseDecorator
{
  /**
   * Payload of the rifInt tuple; its format depends on xverb. The assignRif branch sets it to
   * "close" so the value is sent back to the client as an attribute.
   */
  private String rifInterno;
  public static final String rifIntTupleName = "rifInt";
  public static final String sendMailTupleName = "sendMail";

  /**
   * Set only by the openRif branch when rifInterno is "CDS"; sendContent writes it after the
   * inherited content, or writes nothing while it is null.
   */
  protected XMLDocumento theDocument = null;

  public Rifint_response (Request request, IResponseContext ctx) throws Exception
  {
    super (request, ctx);

    // The inherited exec runs before rifInt is read, so anything it sets up is in place before
    // this class reads request parameters.
    super.exec ();

    rifInterno = rq.readParameterValue (rifIntTupleName);
  }
  
  public IResponse exec (String _verb, String _xverb, String _rifInterno) throws Exception
  {
    verb = _verb;
    xverb = _xverb;
    rifInterno = _rifInterno;

    xverbContainsChiocciola = determinaChiocciola (xverb, "");
    if (xverb.startsWith ("@"))
      xverb = xverb.substring (1);
    
    return exec ();
  }

  /**
   * Constructor arguments for the worker class TrasferimentoDocumenti, passed by position, so
   * their order must match its constructor. The thirteenth entry is the string "true" only when
   * xverb is exactly "trasferisciSelRPAM".
   */
  public Object[] _transfDocsConstructorArgs () throws IOException
  {
    return new Object[] {
      rq.connessione,
      cod_sede,
      codUff,
      codPersona,
      doceditUOR,
      nomePersonaUff,
      specificAppCode,
      specificDbCode,
      groups,
      personalRightsEnc,
      personalRights,
      repManager,
      xverb.equals ("trasferisciSelRPAM") ? "true" : "false",
      getHttpWebServerHost (),
      getHttpWebServerForSecondaryURL (),
      getCurrentURL (rq),
      wfActive,
      transformJavaTupleValue (),
      rq.packageName,
      rq.appName,
      mansioni,
      multiSocieta
    };
  }
  
  /**
   * Constructor arguments for TrasferimentoFascicoli, also positional; the mantieniRPADocInFasc
   * property defaults to "No" when unset.
   */
  public Object[] _transfFascConstructorArgs (String checkNomi) throws IOException
  {
    return new Object[] {
      rq.connessione,
      cod_sede,
      codUff,
      codPersona,
      doceditUOR,
      nomePersonaUff,
      specificAppCode,
      specificDbCode,
      groups,
      personalRightsEnc,
      personalRights,
      rq.packageName,
      rq.appName,
      readProperty ("mantieniRPADocInFasc", "No"),
      checkNomi,
      ClassifFormat,
      mansioni,
      multiSocieta
    };
  }

  /**
   * Dispatches on xverb, and the first matching branch returns. The openRif, TRASF, trasferisciSel
   * and assegnaCCSel branches run before the record is loaded, so only the later branches lock and
   * save the XML record.
   */
  public IResponse _rifint_responseExec () throws Exception
  {
    // The deferred-notification code is built as app-db-MD002 (for example "A-B-MD002" when the
    // codes are "A" and "B") only when invioDifferitoNotifiche is "si" in any case. Otherwise it
    // is empty, and every sendWithMatricola call below receives it.
    String notificheDifferiteRight = readProperty("invioDifferitoNotifiche","no").equalsIgnoreCase("si") ? specificAppCode + "-" + specificDbCode + "-" + "MD002" : "";

    if (xverb.equals ("openRif"))
    {
      // The leading "@" matches the form that assignRif later produces from its xverb suffix, such
      // as "@CDS".
      xxverb = "@" + rifInterno;

      if (rifInterno.equals ("CDS"))
      {
        XmlDoc xmlDoc = new XmlDoc (selId, position, physDoc, rq);
        xmlDoc.load(0);
        theDocument = xmlDoc.getDocument();
      }

      return this;
    }

    if (xverb.equals ("TRASF") || xverb.equals ("TRASF_SEL"))
    {
      Loadingbar loadingbar = (Loadingbar) rq.buildResponse ("loadingbar");
      // Mail is sent only when the request asks for it and notification email is enabled with the
      // exact value "Si"; either condition alone gives "false".
      String sendMail = rq.readParameterValue ("sendMail", "false").equals ("true") && getInvioEmailNotifica().equals ("Si") ? "true" : "false";

      // Any non-empty incaricatoTenutaFascicolo property enables the ITF mail, whatever its value.
      String sendMailITF = readProperty ("incaricatoTenutaFascicolo", "").length () > 0 ? "true" : "false";

      // Each element looks like "*rif_interni.assegnazioneTRASF.@nome_uff=VALUE". getValueOf
      // returns the text after the first "=", or "" when no element has the prefix.
      Vector v = Text.split (rifInterno, "|");
      String newUOR = getValueOf (v, "*rif_interni.assegnazioneTRASF.@nome_uff");
      String newRPA = getValueOf (v, "*rif_interni.assegnazioneTRASF.@nome_persona");
      String newTipoUff = getValueOf(v, "*rif_interni.assegnazioneTRASF.@tipo_uff");
      String checkNomi = getParameterFromCustomTupleValue ("checkNomi");
      
      // A missing checkNomi custom value becomes "", so the worker never gets null in that
      // position.
      if (checkNomi == null)
        checkNomi = "";

      Object[] constructorArgs = transfFascConstructorArgs (checkNomi);
      String mittente = ""; String nomeMittente = "";

      try
      {
        // Drops the first two characters and the last one of the stored address. An email that is
        // null or shorter than three characters throws, and the empty catch leaves both sender
        // values as "", because nomeMittente is assigned after the substring.
        mittente = this.email.substring (2, this.email.length () - 1);
        nomeMittente = this.nomePersona + " (" + super.readProperty ("productName", "Docway") + ")";
      }
      catch (Exception e) {}

      // Positional arguments for trasferisciFascicolo. The selection fields selRac and klRac are
      // passed only for TRASF_SEL; plain TRASF passes empty strings.
      Object[] methodArgs = {
        sendMail,
        sendMailITF,
        new Integer (physDoc),
        newUOR,
        newRPA,
        getSmtpServer (),
        getHttpWebServerHost (),
        getHttpWebServerForSecondaryURL (),
        getCurrentURL (rq),
        mittente,
        nomeMittente,
        xverb.equals ("TRASF_SEL") ? selRac : "",
        xverb.equals ("TRASF_SEL") ? klRac  : "",
        newTipoUff
      };

      // The worker is named by class and method strings and built from constructorArgs, so
      // renaming either breaks the transfer at run time rather than at compile time.
      loadingbar.launchObserver (
        "it.quarozo.apps.generic.TrasferimentoFascicoli",
        "trasferisciFascicolo",
        "Trasferimento fascicolo",
        constructorArgs,
        methodArgs
      );

      loadingbar.exec ("");

      return loadingbar;
    }
    
    // Matches every xverb starting with trasferisciSel, including trasferisciSelRPAM, which
    // changes only the flag in the constructor arguments.
    if (xverb.startsWith ("trasferisciSel"))
    {
      Loadingbar loadingbar = (Loadingbar) rq.buildResponse ("loadingbar");
      String sendMail = rq.readParameterValue (sendMailTupleName, "false").equals ("true") && getInvioEmailNotifica().equals ("Si") ? "true" : "false";

      Vector v = Text.split (rifInterno, "|");
      String newUOR = getValueOf (v, "*rif_interni.assegnazioneRPA.@nome_uff");
      String newRPA = getValueOf (v, "*rif_interni.assegnazioneRPA.@nome_persona");
      String newTipoUff = getValueOf(v, "*rif_interni.assegnazioneRPA.@tipo_uff");
      
      
      Object[] constructorArgs = transfDocsConstructorArgs ();
      String mittente = ""; String nomeMittente = "";
      try {
          mittente = this.email.substring(2, this.email.length() - 1);
          nomeMittente = this.nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
      } catch (Exception e) {}

      Object[] methodArgs = 
      {
        sendMail,
        selRac,
        klRac,
        newUOR,
        newRPA,
        getSmtpServer (),
        getHttpWebServerHost (),
        getCurrentURL (rq),
        mittente,
        nomeMittente,
        newTipoUff
      };

      loadingbar.launchObserver (
        "it.quarozo.apps.generic.TrasferimentoDocumenti",
        "trasferisciDocumenti",
        "Trasferimento documenti",
        constructorArgs,
        methodArgs
      );

      loadingbar.exec("");

      return loadingbar;
    }

    // Assigns CC to a whole selection through a background worker; the full rifInterno string is
    // passed on unparsed.
    if (xverb.startsWith("assegnaCCSel"))
    {
      String sendMail = rq.readParameterValue(sendMailTupleName, "");
      log.info("Rifint_response._rifint_responseExec(): assegnaCCSel --> tuple '" + sendMailTupleName + "' is: " + sendMail);

      log.info("Rifint_response._rifint_responseExec(): assegnaCCSel --> tuple '" + rifIntTupleName + "' is: " + rifInterno);
      
      if (sendMail.length() == 0)
      {
        // Senza la tupla "sendMail", l'informazione sull'invio delle email
        // va cercata nella tupla "rifInt", nel primo elemento "*sendMailRifInterni="

        log.warn("Rifint_response._rifint_responseExec(): tuple '" + sendMailTupleName + "' not found --> looking for mail info in tuple '" + rifIntTupleName + "'...");

        // Without a "|" the first element stays "", so a rifInt that holds only the sendMail
        // element still disables mail.
        int firstPipePos = rifInterno.indexOf("|");
        String sendMailParam = "";

        if (firstPipePos != -1)
          sendMailParam = rifInterno.substring(0,firstPipePos);

        // 20 is the length of "*sendMailRifInterni=", so the substring is the value after the "=";
        // "true" still needs notification email set to "Si".
        if (sendMailParam.startsWith("*sendMailRifInterni="))
           sendMail = sendMailParam.substring(20).equals("true") && getInvioEmailNotifica().equals("Si") ? "true" : "false";
        else
         {
          log.warn("Rifint_response._rifint_responseExec(): not able to find mail info in tuple '" + rifIntTupleName + "' --> emails are disabled");
          sendMail = "false";
         }
      }
      else
        sendMail = sendMail.equals("true") && getInvioEmailNotifica().equals("Si") ? "true" : "false";

      log.info("Rifint_response._rifint_responseExec(): assegnaCCSel --> emails are " + (sendMail.equals("true") ? "enabled" : "disabled"));


      log.info("Rifint_response._rifint_responseExec(): assegnaCCSel --> starting loadingbar...");

      Loadingbar loadingbar = (Loadingbar) rq.buildResponse("loadingbar");

      // Unlike the transfer arguments, this array includes showdocUOR and has no RPAM flag; the
      // order must match the AssegnaCCASelezione constructor.
      Object[] constructorArgs = new Object[]
    {
        rq.connessione,
        cod_sede,
        codUff,
        codPersona,
        showdocUOR,
        doceditUOR,
        nomePersonaUff,
        specificAppCode,
        specificDbCode,
        groups,
        personalRightsEnc,
        personalRights,
        repManager,
        getHttpWebServerHost(),
        getHttpWebServerForSecondaryURL(),
        getCurrentURL(rq),
        wfActive,
        transformJavaTupleValue(),
        rq.packageName,
        rq.appName,
        mansioni,
        multiSocieta
      };

      String mittente = ""; String nomeMittente = "";
      try
      {
        mittente = this.email.substring(2, this.email.length() - 1);
        nomeMittente = this.nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
      }
      catch (Exception e) 
      {
        // Unlike the other branches, a failure to derive the sender is logged here, with the raw
        // values, before the worker starts with empty sender fields.
        log.error("Rifint_response._rifint_responseExec(): got exception getting sender's name: " + e.getMessage());
        log.error("Rifint_response._rifint_responseExec(): var 'email' is: " + this.email);
        log.error("Rifint_response._rifint_responseExec(): var 'nomePersona' is: " + nomePersona);
      }
      
      Object[] methodArgs = 
      {
        sendMail,
        selRac,
        klRac,
        rifInterno,
        getSmtpServer (),
        getHttpWebServerHost (),
        getCurrentURL ( rq),
        mittente,
        nomeMittente
      };

      loadingbar.launchObserver (
        "it.quarozo.apps.generic.AssegnaCCASelezione",
        "elaboraDocumenti",
        "Assegnazione CC alla selezione di documenti",
        constructorArgs,
        methodArgs
      );

      loadingbar.exec("");

      return loadingbar;
    }

    // Date and time are taken once, so every reference written by RifInterni in this request
    // carries the same timestamp.
    Date data_obj = new Date ();
    String data = GenericUtils.getData (data_obj);
    String ora = GenericUtils.getOra (data_obj);

    XmlDoc xmlDoc = new XmlDoc (selId, position, physDoc, rq);

    IResponse resp;

    // A non-null result from loading is an error or redirect response and is returned unchanged.
    // The default load also locks the record, so each later branch either saves or unlocks it.
    if ( (resp = loadDocument (xmlDoc)) != null)
      return resp;

    XMLDocumento document = xmlDoc.getDocument ();

    if (xverb.compareTo ("removeRif") == 0)
    {
      Vector v = Text.split (rifInterno, "|");
      // Expects at least three "|"-separated fields: person code, office code, right. Fewer fields
      // make get throw.
      String cod_persona = (String) v.get (0);
      String cod_uff = (String) v.get (1);
      String diritto = (String) v.get (2);

      RifInterni rifInt = new RifInterni(document, data, ora, null, rq, this);

      // Only OP and OPM are matched exactly; any other right, including an unknown one, is removed
      // as CC.
      if (diritto.equals ("OP"))
        rifInt.removeOP (cod_uff, cod_persona);
      else if (diritto.equals ("OPM"))
        rifInt.removeOPM (cod_uff, cod_persona);
      else  
        rifInt.removeCC (cod_uff, cod_persona);

      if ( (resp = saveDocument (xmlDoc)) != null)
        return resp;

      // Inside a selection the current position is kept; otherwise the zero-based position is
      // derived from the one-based physical number, so physDoc 7 gives 6.
      int docPosition;
      if (selId.length () > 0)
        docPosition = position;
      else
        docPosition = physDoc - 1;

      Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
      docResponse.setReloadPrevent("", selId, foundCount, docPosition);

      return docResponse;
    }

    if (xverb.startsWith ("assignRif"))
    {
       Vector v_tmp = Text.split (rifInterno, "|");
       Vector vkey = new Vector ();
       Vector vval = new Vector ();

       // Each element is "*key=value". The first character is dropped and the key ends at the
       // first "=", so "*rif_interni.x.@nome_uff=U1" gives key "rif_interni.x.@nome_uff" and value
       // "U1". An element without "=" makes substring(1, -1) throw.
       for (int i = 0; i < v_tmp.size (); i++) 
       {
         String tmp_val = (String) v_tmp.get (i);
         int index = tmp_val.indexOf("=");
         String key = tmp_val.substring (1, index);
         String val = tmp_val.substring (index + 1);
         vkey.add (key);
         vval.add (val);
       }

       String sendMail = rq.readParameterValue (sendMailTupleName, "false");
       
       // Stays null unless this is a CDS update with mail requested and the record already holds
       // CDS references; the mail block below depends on null meaning none.
       Vector sendMailRecipientsExtistingCDS = null;
       
       if (xverb.endsWith ("_@CDS"))
       {
         if (sendMail.equals ("true"))
           sendMailRecipientsExtistingCDS = getExistingCdsCodPersona (document);
         
         // Compares "persona|office" pairs. Each existing CDS pair missing from the new set gets a
         // numbered removal entry, so existing "P1|U1" and "P2|U2" with only "P2|U2" resubmitted
         // add rimozioneCDS[0].@nome_persona=P1 and rimozioneCDS[0].@nome_uff=U1.
         Vector v = getExistingCds (document);
         Vector v_new = getNewCds (vkey, vval);

         int instNum = 0;

         for (int i = 0; i < v.size (); i++)
         {
           String s = (String) v.get (i);

           if (!v_new.contains (s))
           {
             vkey.add ("rif_interni.rimozioneCDS[" + Integer.toString (instNum) + "].@nome_persona");
             vkey.add ("rif_interni.rimozioneCDS[" + Integer.toString (instNum) + "].@nome_uff");
             int index = s.indexOf ("|");
             vval.add (s.substring (0, index));
             vval.add (s.substring (index + 1));
             instNum++;
           }
         }
       }

       // RifInterni runs against the structure database. The request's database and
       // extrawayArchive are switched for the call and set back right after, before saving.
       String newDb = rq.connessione.getDbStruttur ();
       rq.connessione.connect (newDb);
       rq.highwayDb = newDb;

       String oldDb = extrawayArchive;
       extrawayArchive = newDb;
       
       RifInterni rifInt = new RifInterni(document, data, ora, vkey, vval, null, rq, this);
       // Recipient getters are read only after execActions; a null getter result means that role
       // gets no mail.
       rifInt.setSendMail (sendMail.equals ("true"));
       rifInt.execActions (cod_sede);
       String sendMailRecipientRPA = rifInt.getSendMailRecipientRPA ();
       String sendMailRecipientOP = rifInt.getSendMailRecipientOP ();
       String sendMailRecipientOPM = rifInt.getSendMailRecipientOPM ();
       Vector sendMailRecipientsCC = rifInt.getSendMailRecipientsCC ();
       Vector sendMailRecipientsCDS = rifInt.getSendMailRecipientsCDS ();

       // Restored before the mail block, so the email body links below use the original archive.
       extrawayArchive = oldDb;
       rq.highwayDb = oldDb;
       rq.connessione.restoreConnect ();

       // Saving comes before any mail, so a failed save returns its response and no notification
       // is sent.
       if ( (resp = saveDocument (xmlDoc)) != null)
         return resp;

       // blocco invio email di notifica rifint
       if (
           (sendMailRecipientRPA          != null ||
            sendMailRecipientOP           != null ||
            sendMailRecipientOPM          != null ||
            sendMailRecipientsCC          != null ||
            sendMailRecipientsCDS         != null ||
            sendMailRecipientsExtistingCDS != null) &&
           (document.getIUName().equals("doc") || document.getIUName().equals("fascicolo"))
           )
       {
         // Mail goes out only for doc and fascicolo records with at least one recipient collected.
         // Each single recipient equal to the current user is skipped, and the current user is
         // removed from each recipient list.
         EMail email = new EMail (rq.connessione, getSmtpServer (), rq.packageName, rq.appName);
         Protocollo protocollo = new Protocollo (document, new Boolean (wfActive).booleanValue (), new Boolean (transformJavaTupleValue ()).booleanValue (), rq.packageName, rq.appName);
         // A doc gets the protocol body; a fascicolo gets the folder body. The CC text below
         // follows the same split.
         String doc_body = document.getIUName ().equals ("doc") ?
         protocollo.getBodyForEmail (getHttpWebServerHost (), getHttpWebServerForSecondaryURL (), getCurrentURL (rq), extrawayArchive) :
         protocollo.getBodyForEmailFascicolo (getHttpWebServerHost (), getHttpWebServerForSecondaryURL (), getCurrentURL (rq), extrawayArchive);

         String body = "";
         String mittente = ""; String nomeMittente = "";
         try { mittente = this.email.substring (2, this.email.length () - 1); nomeMittente = this.nomePersona + " (" + super.readProperty ("productName", "Docway") + ")"; }
         catch (Exception e) {}

         // Only this branch passes the sender name through getDicituraMittenteEmail; the rigetta
         // mail uses the raw name.
         nomeMittente = getDicituraMittenteEmail(nomeMittente);

         if (sendMailRecipientRPA != null && sendMailRecipientRPA.compareTo (codPersona) != 0)
         {
           body = "Il sistema di protocollo le ha assegnato il seguente documento:" + "\n" + doc_body;

           email.sendWithMatricola (protocollo.getMailSubject ("RPA"), body, mittente, sendMailRecipientRPA, nomeMittente, notificheDifferiteRight);
         }

         if (sendMailRecipientOP != null && sendMailRecipientOP.compareTo (codPersona) != 0)
         {
           body = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato:" + "\n" + doc_body;

           email.sendWithMatricola (protocollo.getMailSubject ("Operatore"), body, mittente, sendMailRecipientOP, nomeMittente, notificheDifferiteRight);
         }

         if (sendMailRecipientOPM != null && sendMailRecipientOPM.compareTo (codPersona) != 0)
         {
           body = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato della minuta:" + "\n" + doc_body;

           email.sendWithMatricola (protocollo.getMailSubject ("Operatore minuta"), body, mittente, sendMailRecipientOPM, nomeMittente, notificheDifferiteRight);
         }

         if (sendMailRecipientsCC != null)
         {
           String s;

           if (document.getIUName().equals("doc"))
             s = "Il sistema di protocollo le ha assegnato il seguente documento in copia conoscenza:";
           else
             s = "Il sistema di protocollo le ha assegnato il seguente fascicolo in copia conoscenza:";

           body = s + "\n" + doc_body;
           // Removing the current user changes the vector returned by RifInterni before it is
           // passed to the mailer.
           sendMailRecipientsCC.remove (codPersona);
           email.sendWithMatricola (protocollo.getMailSubject ("CC"), body, mittente, sendMailRecipientsCC, nomeMittente, notificheDifferiteRight);
         }

         if (sendMailRecipientsCDS != null)
         {
           body = email.cdsNewBody (document) + "\n" + doc_body;
           sendMailRecipientsCDS.remove (codPersona);
           email.sendWithMatricola (protocollo.getMailSubject ("CDS"), body, mittente, sendMailRecipientsCDS, nomeMittente, notificheDifferiteRight);
         }

         if (sendMailRecipientsExtistingCDS != null)
         {
           body = email.cdsModifiedBody (document) + "\n" + doc_body;
           sendMailRecipientsExtistingCDS.remove (codPersona);
           email.sendWithMatricola (protocollo.getMailSubject ("CDS"), body, mittente, sendMailRecipientsExtistingCDS, nomeMittente, notificheDifferiteRight);
         }

         // Send failures are not thrown; getSendfFailed text is appended to the warnings shown
         // with the response.
         String warnings = this.warnings;
         this.warnings = warnings + email.getSendfFailed ();
       }
       // fine blocco

       String typeToOpen = xverb.substring (10);

       // Index 10 skips "assignRif" plus one separator character, so "assignRif_@CDS" yields
       // "@CDS". An xverb shorter than ten characters throws here.
       xxverb = typeToOpen;
       rifInterno = "close";

       return this;
     }

     if (xverb.compareTo ("scartaDoc") == 0)
     {
       Vector v = Text.split (rifInterno, "|");
       String cod_persona = (String) v.get (0);
       String cod_uff = (String) v.get (1);
       String diritto = (String) v.get (2);

       RifInterni rifInt = new RifInterni(document, data, ora, null, rq, this);
       // Returns 1 when the record changed; any other value skips saving and only redisplays the
       // record.
       int r = rifInt.scartaDoc (cod_uff, cod_persona, doceditUOR, nomePersonaUff, codPersona, diritto);

       if (r == 1)
         if ( (resp = saveDocument (xmlDoc)) != null)
           return resp;

       int docPosition;
       if (selId.length () > 0)
       {
         // Advances to the next record of the selection unless already on the last one: with
         // foundCount 5, position 3 becomes 4 and position 4 stays 4.
         if (position < foundCount - 1)
           position++;
         docPosition = position;
       }
       else
         docPosition = physDoc - 1;

       Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
       docResponse.setReloadPrevent("", selId, foundCount, docPosition);

       return docResponse;
     }

     if (xverb.compareTo ("rigetta") == 0)
     {
       RifInterni rifInt = new RifInterni (document, data, ora, null, rq, this);
       String ret = rifInt.rigetta ();

       // A null result means the rejection was applied. A non-empty string is an error message
       // that unlocks the record and is shown to the user. An empty string skips both saving and
       // the error and goes straight to redisplay.
       if (ret == null)
       {
         // An optional check class named by the RigettaBeforeSaving property runs before saving;
         // any Throwable from it unlocks the record and returns an error pointing back to history.
         GenericXMLBuilder xmlBuilder = (GenericXMLBuilder) loadClassFromProperty ("RigettaBeforeSaving", null, null);

         try { specificXmlCheck (xmlBuilder, document); }

         catch (Throwable t)
         {
           xmlDoc.unlock ();
           return createErrorResp ("", t.getMessage (), "", "", "history");
         }

         if ( (resp = saveDocument (xmlDoc)) != null)
           return resp;

         String sendMailRecipientReso = rifInt.getSendMailRecipientReso ();

         EMail email = new EMail (rq.connessione, getSmtpServer (), rq.packageName, rq.appName);
         Protocollo protocollo = new Protocollo (document, new Boolean (wfActive).booleanValue (), new Boolean (transformJavaTupleValue ()).booleanValue (), rq.packageName, rq.appName);
         String doc_body = protocollo.getBodyForEmail (getHttpWebServerHost (), getHttpWebServerForSecondaryURL (), getCurrentURL (rq), extrawayArchive);
         String body = "";
         String mittente = ""; String nomeMittente = "";
         try { mittente = this.email.substring (2, this.email.length () - 1); nomeMittente = this.nomePersona + " (" + super.readProperty ("productName", "Docway") + ")"; }
         catch (Exception e) {}

         if (sendMailRecipientReso != null && sendMailRecipientReso.compareTo (codPersona) != 0)
         {
           body = email.getResoBody (nomePersonaUff, rifInt.getResoNomePersonaUff ()) + "\n" + doc_body;
           email.sendWithMatricola (protocollo.getMailSubject ("RESO"), body, mittente, sendMailRecipientReso, nomeMittente, notificheDifferiteRight);
         }

         // The protocol manager is copied only when configured and not already the returned-to
         // person or the current user, so nobody gets the same notice twice.
         String responsabileProtocollo = readProperty ("responsabileDelProtocollo","");

         if (responsabileProtocollo.length() > 0 &&
             !responsabileProtocollo.equals (sendMailRecipientReso) && 
             !responsabileProtocollo.equals (codPersona))
         {
           body = email.getResoBody (nomePersonaUff, rifInt.getResoNomePersonaUff ()) + "\n" + doc_body;
           email.sendWithMatricola (protocollo.getMailSubject ("RESO"), body, mittente, responsabileProtocollo, nomeMittente, notificheDifferiteRight);
         }

         String warnings = this.warnings;
         this.warnings = warnings + email.getSendfFailed ();
       }
       else
         if (ret.length() > 0)
         {
           xmlDoc.unlock ();
           return createErrorResp ("Rifint_response._rifint_responseExec(): " + ret, ret, "", null, null);
         }

       int docPosition;
       if (selId.length () > 0)
         docPosition = position;
       else
         docPosition = physDoc - 1;

       Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
       docResponse.setReloadPrevent("", selId, foundCount, docPosition);

       return docResponse;
     }

     if (xverb.equals("assegnaIntervento") || xverb.equals("rimuoviIntervento"))
     {
       Vector v = Text.split (rifInterno, "|");
       String cod_persona = (String) v.get (0);
       String cod_uff = (String) v.get(1);
       String diritto = (String) v.get(2);

       RifInterni rifInt = new RifInterni(document, data, ora, null, rq, this);

       // Both verbs share one call, with the boolean choosing assignment or removal; the record is
       // saved only when the call returns 1.
       boolean intervento = xverb.equals("assegnaIntervento");
       int r = rifInt.cambiaIntervento(cod_uff, cod_persona, diritto, intervento, nomePersonaUff, codPersona,
                                       personalRights, personalRightsEnc, codUff, specificAppCode, specificDbCode, cod_sede, doceditUOR, repManager, groups, mansioni, multiSocieta);

       if (r == 1)
         if ( (resp = saveDocument(xmlDoc)) != null)
           return resp;

       int docPosition;
       if (selId.length () > 0)
         docPosition = position;
       else
         docPosition = physDoc - 1;

       Showdoc docResponse = (Showdoc) rq.buildResponse ("showdoc");
       docResponse.setReloadPrevent ("", selId, foundCount, docPosition);

       return docResponse;
     }

     if (xverb.compareTo ("scartaRuoli") == 0)
     {
       RifInterni rifInt = new RifInterni (document, data, ora, null, rq, this);
       // Same save-on-1 and selection-advance rules as scartaDoc, but no single reference is
       // named: the role list in mansioni drives the discard.
       int r = rifInt.scartaRuoli (nomePersonaUff, codPersona, mansioni);

       if (r == 1)
         if ( (resp = saveDocument (xmlDoc)) != null)
           return resp;

       int docPosition;
       if (selId.length () > 0)
       {
         if (position < foundCount - 1)
           position++;

         docPosition = position;
       }
       else
         docPosition = physDoc - 1;

       Showdoc docResponse = (Showdoc) rq.buildResponse ("showdoc");
       docResponse.setReloadPrevent ("", selId, foundCount, docPosition);

       return docResponse;
     }

     // Any other xverb returns this response with the record loaded by the default path and no
     // save.
     return this;
  }

  /**
   * Adds the current position and the rifInt value to the inherited attributes; after assignRif
   * the rifInt value is "close".
   */
  public void _rifint_responseSendAttributes (Writer w) throws IOException
  {
    super.sendAttributes (w);

    sendAttribute (w, "pos", Integer.toString (position));
    sendAttribute (w, rifIntTupleName, rifInterno);
  }

  /**
   * Builds "persona|office" pairs for new CDS entries by finding, for each key ending in
   * nome_persona, the sibling key ending in nome_uff. The loop starts at index 1, so the first key
   * is never paired. A missing sibling makes indexOf return -1 and get throw.
   */
  private Vector getNewCds (Vector vkey, Vector vval) throws Exception
  {
    Vector v = new Vector ();

    for (int i = 1; i < vkey.size (); i++)
    {
      String s = (String) vkey.get (i);

      if (s.endsWith ("nome_persona"))
      {
        // Keeps everything up to and including the last "@" and appends nome_uff, so
        // "a.b[0].@nome_persona" becomes "a.b[0].@nome_uff".
        s = s.substring (0, s.lastIndexOf ("@") + 1) + "nome_uff";
        int index = vkey.indexOf (s);
        v.add (vval.get (i) + "|" + vval.get (index));
      }
    }

    return v;
  }

  /**
   * Returns pairs in the same "persona|office" form that getNewCds builds, so contains can compare
   * them directly.
   */
  private Vector getExistingCds (XMLDocumento doc) throws Exception
  {
    Vector v = new Vector ();
    List l = doc.selectNodes ("//rif_interni/rif[@diritto=\"CDS\"]");

    for (int i = 0; i < l.size (); i++)
    {
      Element el = (Element) l.get (i);
      v.add (el.attributeValue ("nome_persona") + "|" + el.attributeValue ("nome_uff"));
    }

    return v;
  }

  /**
   * Returns null rather than an empty vector when the record has no CDS references, which keeps
   * that recipient list out of the mail block.
   */
  private Vector getExistingCdsCodPersona (XMLDocumento doc) throws Exception
  {
    Vector v = new Vector ();
    List l = doc.selectNodes ("//rif_interni/rif[@diritto=\"CDS\"]");

    for (int i = 0; i < l.size (); i++)
    {
      Element el = (Element) l.get (i);
      v.add (el.attributeValue ("cod_persona"));
    }

    if (v.size() == 0)
      v = null;

    return v;
  }

  /**
   * Scans in order and returns the value of the first element with the prefix, split at its first
   * "=", so later "=" signs stay in the value; "" when nothing matches.
   */
  private String getValueOf (Vector v, String prefix)
  {
    for (int i = 0; i < v.size (); i++)
    {
      String s = (String) v.get (i);

      if (s.startsWith (prefix))
        return s.substring (s.indexOf ("=") + 1);
    }

    return "";
  }

  public void sendContent (Writer w) throws Exception
  {
    super.sendContent (w);
    w.write (theDocument != null ? theDocument.getStringDocument () : "");
  }

  /**
   * Default load also takes the record lock; a non-null result is a response the caller returns at
   * once.
   */
  public IResponse _loadDocument (XmlDoc xmlDoc) throws Exception
  {
    return xmlDoc.loadAndLock ();
  }
  
  /**
   * A non-null result from save is likewise an error response for the caller to return.
   */
  public IResponse _saveDocument (XmlDoc xmlDoc) throws Exception
  {
    return xmlDoc.save ();
  }

  /**
   * Each public method from here on forwards to the underscore method of the object in decorator,
   * so replacing that object changes behavior without touching the callers above.
   */
  public void rifint_responseSendAttributes(java.io.Writer w)
    throws java.io.IOException
  {
    ((IRifint_responseDecorator) decorator)._rifint_responseSendAttributes(w);
  }

  /**
   * Attribute output goes through the decorator chain instead of straight to the inherited method.
   */
  public void sendAttributes(java.io.Writer w)
    throws java.io.IOException
  {
    rifint_responseSendAttributes(w);
  }

  public IResponse rifint_responseExec()
    throws Exception
  {
    return ((IRifint_responseDecorator) decorator)._rifint_responseExec();
  }

  /**
   * The no-argument exec is the entry point used after the constructor and by the three-argument
   * exec.
   */
  public IResponse exec()
    throws Exception
  {
    return rifint_responseExec();
  }

  public IResponse loadDocument(XmlDoc xmlDoc)
    throws Exception
  {
    return ((IRifint_responseDecorator) decorator)._loadDocument(xmlDoc);
  }

  public IResponse saveDocument(XmlDoc xmlDoc)
    throws Exception
  {
    return ((IRifint_responseDecorator) decorator)._saveDocument(xmlDoc);
  }

  public Object[] transfDocsConstructorArgs()
    throws java.io.IOException
  {
    return ((IRifint_responseDecorator) decorator)._transfDocsConstructorArgs();
  }

  public Object[] transfFascConstructorArgs(String checkNomi)
    throws java.io.IOException
  {
    return ((IRifint_responseDecorator) decorator)._transfFascConstructorArgs(checkNomi);
  }
  
}
