/*
 * Handles the postit action on a document. exec reads the postit position and text from the
 * request, loads and locks the document through XmlDoc, changes it with Postit, saves it, and
 * e-mails the internal references. The xverb picks the branch: "addPage" returns at once to show
 * the form, "remove" ends on a showdoc response, and "add" adds a note when no position is given
 * or edits one otherwise. After add or edit, sendAttributes returns "_CLOSE_" as the text.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Postit_response extends Response
{
	private String postitPos = "";
	private String postitText = "";

	public final static String postitPosTupleName  = "postitPos";
	public final static String postitTextTupleName = "postitText";
	
	
	public Postit_response(Request request,IResponseContext ctx) throws Exception
	{
		super(request,ctx);
				
		// super.exec() runs the base class method, not the override below; the override runs
		// through exec(verb, xverb).
		super.exec();
	}
	
	public IResponse exec(String _verb,String _xverb) throws Exception
	{
		verb   = _verb;
		xverb  = _xverb;

		xverbContainsChiocciola = determinaChiocciola(xverb,"");
		
		return exec();
	}
	
	@Override
	public IResponse exec() throws Exception
	{
		IResponse resp;

		postitPos  = rq.readParameterValue(postitPosTupleName);
		postitText = rq.readParameterValue(postitTextTupleName);
		
		if(xverb.compareTo("addPage") == 0)
			return this;
		
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);
		
		XmlDoc xmlDoc = new XmlDoc(selId,position,physDoc,rq);

		// A non-null response from loading, or from save below, ends the flow and is returned in
		// place of this one.
		if((resp = xmlDoc.loadAndLock()) != null)
			return resp;

		if(xverb.compareTo("remove") == 0)
		{
			Postit postit = new Postit(xmlDoc.getDocument(),data,ora);
			// postitPos is one-based, so "1" removes index 0; a missing or non-numeric value makes
			// parseInt throw.
			postit.removePostit(Integer.parseInt(postitPos)-1);
			
			if((resp = xmlDoc.save()) != null)
				return resp;

      warnings += sendMail(rq.connessione, xmlDoc.getDocument(), getCurrentURL(rq),"REMOVE");

			// With a selection the current position is kept; otherwise physDoc - 1 is used, e.g.
			// physDoc 5 gives 4.
			int docPosition;
			if (selId.length() > 0) 
			  docPosition = position;
			else
			  docPosition = physDoc - 1;
			Showdoc docResponse = (Showdoc)rq.buildResponse("showdoc");
			docResponse.setReloadPrevent("", selId, foundCount, docPosition);
			return docResponse;
		}

		if(xverb.compareTo("add") == 0)
		{
			Postit postit = new Postit(xmlDoc.getDocument(),data,ora);

			if (postitPos.length() == 0)
 		  	postit.addPostit(postitText,nomePersonaUff,codPersona);
 		  else
 		  	postit.modifyPostit(postitText,nomePersonaUff,codPersona,Integer.parseInt(postitPos)-1);
 		  	
			if((resp = xmlDoc.save()) != null)
				return resp;
				
			// Coming from a rejection, the rifint_response flow runs with the rigetta verbs, and
			// no postit mail is sent here.
			if(toDo.indexOf("%doRigetta%") != -1)
			{
			  log.info("Postit_response.exec(): coming from rigetta --> executing 'rifint_response'...");
		    rq.highwayXVerb = "rigetta";
		    rq.highwayXXVerb = "@rigetta";

		    Rifint_response rifResp = (Rifint_response)rq.buildResponse("rifint_response");
		    rifResp.exec();
			}
			else {
        warnings += sendMail(rq.connessione, xmlDoc.getDocument(), getCurrentURL(rq),postitPos.length()==0?"NEW":"MODIFY");
      }
			postitText = "_CLOSE_";

		}
		
		
		return this;
	}
	
	@Override
	public void sendAttributes(Writer w) throws IOException
	{
    super.sendAttributes(w);
		sendAttribute(w,"pos",Integer.toString(position));

		sendAttribute(w,postitPosTupleName,postitPos);
		sendAttribute(w,postitTextTupleName,postitText);
		
		// The text is sent both as an attribute and as the content of a postitText element on the
		// response root.
		Element el = DocumentHelper.createElement(postitTextTupleName);
		el.setText(postitText);
		responseDocument.getRootElement().add(el);
	}
  //Ritorna un vector contenente il codice persona di tutti i r.i. trovati
  //che abbiano un diritto assegnato (null se nessuno).
  private Vector getRifInterniCodPersona(XMLDocumento doc) throws Exception
  {
      Vector v = new Vector();
      // The comparison is true only for rif elements whose diritto attribute exists and is not
      // empty.
      List l = doc.selectNodes("//rif_interni/rif[@diritto!='']");
      Element el;
      for(int i=0;i<l.size();i++)
      {
          el = (Element)l.get(i);

          //invio differito notifiche: salta i riferimenti gia' gestiti in differita
          if (readProperty("invioDifferitoNotifiche", "no").equalsIgnoreCase("si"))
          {
              String notificaDifferita = el.attributeValue("notificaDifferita");
              if (notificaDifferita != null && notificaDifferita.length()>0) 
                continue;
              String idNotificaDifferita = el.attributeValue("idNotificaDifferita");
              if (idNotificaDifferita != null && idNotificaDifferita.length()>0) 
                continue;
          }

          String val  = el.attributeValue("cod_persona");
          // Each person is added once, even when several rif elements name them.
          if (v.indexOf(val) == -1)
            v.add(val);
      }
      if (v.size() == 0)
        v = null;

      return v;
  }      
  private String sendMail(Connessione connessione , XMLDocumento doc,String url,String type) throws Exception{
    Vector sendMailRecipients = getRifInterniCodPersona(doc);
    // Mail goes out only when the property is exactly "Si" and at least one recipient was found;
    // the null from getRifInterniCodPersona means none.
    if(getInvioEmailNotificaPostit().equals("Si")&& sendMailRecipients != null){
      log.trace("Postit_response.sendMail(): sendMailRecipients: "+sendMailRecipients.toString());
      Protocollo protocollo;
      EMail email = new EMail(connessione,getSmtpServer(),rq.packageName,rq.appName); 
      protocollo = new Protocollo(doc,new Boolean(wfActive).booleanValue(),new Boolean(transformJavaTupleValue()).booleanValue(),rq.packageName,rq.appName);
      String doc_body = protocollo.getBodyForPostitEmail(postitText,getHttpWebServerHost(),getHttpWebServerForSecondaryURL(),url,extrawayArchive,type);
      String subject =  protocollo.getPostitSubject();
      String mittente = "";
      String nomeMittente = "";
      try{
        // The sender address drops the first two characters and the last one of this.email; an
        // exception leaves any field not yet assigned empty.
        mittente=this.email.substring(2,this.email.length()-1);
        nomeMittente = nomePersona + " ("+super.readProperty("productName","Docway")+")";
      }catch(Exception e){
        //nop
      }
      nomeMittente = getDicituraMittenteEmail(nomeMittente);     
      if (sendMailRecipients!=null) { 
     	  // The current user's code is removed, so the author of the change gets no notification.
     	  sendMailRecipients.remove(codPersona);
      	email.sendWithMatricola(subject, doc_body, mittente, sendMailRecipients, nomeMittente);
      }
      // The failure text is returned so the caller can append it to warnings.
      return email.getSendfFailed();
    }
    return "";
  }
}
