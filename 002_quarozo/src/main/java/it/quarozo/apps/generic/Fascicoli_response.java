/*
 * Carries out four verbs on a stored document: archiving and reopening a fascicolo, and the same
 * two steps on a raccoglitore. Each branch builds a Fascicoli helper stamped with the current date
 * and time, and lets it change the record. For the two fascicolo verbs it may then email the
 * person named in the ITF internal reference. Every branch ends by building a showdoc response
 * told which record to reload, and any other verb returns this response unchanged.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class Fascicoli_response extends Response {

	public static final String sendMailTupleName = "sendMail";

	@Override
	public void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
	}

	public Fascicoli_response(Request request, IResponseContext ctx) throws Exception {
		super(request, ctx);
		// The super call binds statically, so this runs Response's own exec and not the override
		// below.
		super.exec();
	}

	public IResponse exec() throws Exception {

		// One Date object feeds both strings, so the date and the time describe the same instant.
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);

		if (xverb.equals("archivia")) {
			Fascicoli fascicoli = new Fascicoli(data,ora,rq.connessione);
			// The fascicoliSpeciali property list is read for the current application and database
			// and passed to the helper.
			fascicoli.archivia(physDoc, rq, this, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()));
			RifInterni rifInterni = new it.quarozo.apps.generic.RifInterni(fascicoli.getDocument());
			String itfMatricola = rifInterni.getITFCodPersona();
			// Mail goes out only when incaricatoTenutaFascicolo is set, an ITF person exists, and
			// that person is not the current user, so nobody notifies themselves.
			if (readProperty("incaricatoTenutaFascicolo", "").length() > 0 && itfMatricola.length() > 0 && !itfMatricola.equals(codPersona)) {
				String mittente = "";
				String nomeMittente = "";
				try {
					// Here email is still the inherited string field, because the local EMail
					// below is declared later. The call drops the first two characters and the
					// last one. On a null or too-short value the exception is swallowed, which
					// leaves both sender values empty.
					mittente = email.substring(2, email.length() - 1);
					nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
				} catch (Exception ex) {
				}
				// From here on, email names the local sender object and hides the field for the
				// rest of the block.
				EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);
				Protocollo protocollo = new Protocollo(fascicoli.getDocument(),new Boolean(wfActive).booleanValue(),
						new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);	
				String doc_body = protocollo.getBodyForEmailFascicolo(getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), getCurrentURL(rq), extrawayArchive, ClassifFormat);
				String body = "Notifica automatica di archiviazione fascicolo\n"+doc_body;
				email.sendWithMatricola(protocollo.getMailSubject("ITF - Archiviazione fasc."),body,mittente,itfMatricola,nomeMittente);
			}
			int docPosition;	
			// With a selection the current position is kept. Without one, the position comes from
			// the physical number, so physDoc 12 gives 11.
			if (selId.length() > 0)
				docPosition = position;	
			else		
				docPosition = physDoc-1;	//previous
			Showdoc docResponse = (Showdoc)(rq.buildResponse("showdoc"));
			// The "@fascicolo" tag tells showdoc which kind of record to reload at the computed
			// position.
			docResponse.setReloadPrevent("@fascicolo", selId, foundCount, docPosition);
			return docResponse;

		} else if (xverb.equals("apri")) {
			Fascicoli fascicoli = new Fascicoli(data,ora,rq.connessione);
			fascicoli.apri(physDoc, rq, this, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode, getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()));
			RifInterni rifInterni = new it.quarozo.apps.generic.RifInterni(fascicoli.getDocument());
			String itfMatricola = rifInterni.getITFCodPersona();
			// Uses the same rule as archiving, so only a different ITF person is notified of the
			// reopening.
			if (readProperty("incaricatoTenutaFascicolo", "").length() > 0 && itfMatricola.length() > 0 && !itfMatricola.equals(codPersona)) {
				String mittente = "";
				String nomeMittente = "";
				try {
					mittente = email.substring(2, email.length() - 1);
					nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
				} catch (Exception ex) {
				}
				EMail email = new EMail(rq.connessione, getSmtpServer(), rq.packageName, rq.appName);
				Protocollo protocollo = new Protocollo(fascicoli.getDocument(),new Boolean(wfActive).booleanValue(), 
						new Boolean(transformJavaTupleValue()).booleanValue(), rq.packageName, rq.appName);
				String doc_body = protocollo.getBodyForEmailFascicolo(getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), getCurrentURL(rq), extrawayArchive, ClassifFormat);
				String body = "Notifica automatica di riapertura fascicolo\n" + doc_body;
				email.sendWithMatricola(protocollo.getMailSubject("ITF - Riapertura fasc."),body,mittente,itfMatricola,nomeMittente);
			}

			int docPosition;
			if (selId.length() > 0)
				docPosition = position;
			else
				docPosition = physDoc-1;  //previous			

			Showdoc docResponse = (Showdoc)(rq.buildResponse("showdoc"));
			docResponse.setReloadPrevent("@fascicolo", selId, foundCount, docPosition);
			return docResponse;

		} else if (xverb.equals("archiviaRaccoglitore")) {
			Fascicoli fascicoli = new Fascicoli(data,ora,rq.connessione);
			// Raccoglitore verbs send no notification and do not pass the fascicoliSpeciali
			// property list.
			fascicoli.archiviaRaccoglitore(physDoc, rq, this, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode);

			int docPosition;

			if (selId.length() > 0)
				docPosition = position;
			else
				docPosition = physDoc-1;	//previous

			Showdoc docResponse = (Showdoc)(rq.buildResponse("showdoc"));
			// Raccoglitore branches use the "@raccoglitore" tag instead of "@fascicolo".
			docResponse.setReloadPrevent("@raccoglitore", selId, foundCount, docPosition);
			return docResponse;
		} else if (xverb.equals("apriRaccoglitore")) {
			Fascicoli fascicoli = new Fascicoli(data,ora,rq.connessione);
			fascicoli.apriRaccoglitore(physDoc, rq, this, cod_sede, codUff, codPersona, doceditUOR, personalRights, personalRightsEnc, specificAppCode, specificDbCode);

			int docPosition;

			if (selId.length() > 0)
				docPosition = position;
			else
				docPosition = physDoc-1;	//previous

			Showdoc docResponse = (Showdoc)(rq.buildResponse("showdoc"));
			docResponse.setReloadPrevent("@raccoglitore", selId, foundCount, docPosition);
			return docResponse;
		}


		// Unknown verbs do nothing and return this response.
		return this;
	}

}
