/*
 * Handles the attachment operations on a document and chooses the action from xverb: removing a
 * file or image, checking the stored print, check-out, abandoning a check-out, check-in of a new
 * version, and opening the check-in or file-versions pages. Most branches take an encoded
 * attachment id and decrypt the part before its first dot. They then load the XML document, with a
 * lock when it will change, update it through Files or Immagini, recompute the print and save.
 * Each branch returns a Showdoc, Documento_response, Messaggio or Errormsg response. Workflow
 * callers use the five-argument exec, which sets the verbs, attachment id, file name and document
 * id and then runs the same logic, and after a check-in sendMail notifies the internal references
 * and, if a size threshold was passed, an alert address.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.XMLCommand;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class Attach_response extends Response {

	// Attributes
	private String attach;
	public static final String attachTupleName = "attach";
	private String fileName;
	public static final String fileNameTupleName = "name";
	public static final String fileIdTupleName = "fileId";
	
	/**
	 * Set only by the five-argument exec; while it is null, the attachment id comes from the
	 * request instead, and wfFileName works the same way for the file name.
	 */
	private String wfAttach;
	private String wfFileName;
	private String wfId;
	private String wfAction;
	private String wfDoc;
	private String wfText;
	private String wfLock;
	private String wfSelId;
	private int wfPos;
	private int wfFCount;
	private String convRequested;
	/**
	 * Starts empty and is filled only during commitChkin, either from the request or with the name
	 * and rounded-up size of an upload above the alert threshold; sendMail sends the size alert
	 * only when it is non-empty.
	 */
	private String filesWithSize = "";

	// Methods
	public Attach_response(Request request, IResponseContext ctx) throws Exception
	{
		super(request, ctx);

		super.exec();
		
		wfId = request.readParameterValue("wfId");
		wfAction = request.readParameterValue("wfAction");
		wfDoc = request.readParameterValue("wfDoc");
		wfText = request.readParameterValue("wfText");
		wfLock = request.readParameterValue("wfLock");
		wfSelId = request.readParameterValue("wfSelId");
		// wfPos defaults to -1000 and wfFCount to -1 when the request lacks them; sendAttributes
		// echoes both, and Showdoc uses them after check-out operations when wfSelId is non-empty.
		wfPos = request.readParameterValue("wfPos", -1000);
		wfFCount = request.readParameterValue("wfFCount", -1);
	}
	
	/** Executes the request using the given verbs, attachment id, file name
	 *  and document id instead of the corresponding request parameter values
	 *  (used when the request is made by a workflow process).
	 */
	public IResponse exec(String _verb, String _xverb, String atch, String fName, String docId) throws Exception
	{
		verb = _verb;
		xverb = _xverb;
		xverbContainsChiocciola = determinaChiocciola(xverb, "");
		wfAttach = atch;
		wfFileName = fName;
		// docId must be a decimal integer, otherwise Integer.parseInt throws NumberFormatException
		// before anything is loaded.
		physDoc = Integer.parseInt(docId);
		return exec();
	}
	
	public IResponse exec() throws Exception
	{
		XmlDoc xmlDoc = null;
		Files files = null;
		IResponse resp;
		String ora, data;
		String commitMsg = rq.readParameterValue("doc_responseText");
		convRequested = rq.readParameterValue("convReq");
		// When the message parameter is _WF_, physDoc is replaced by wfDoc (-1 if missing),
		// overriding any value set by the five-argument exec.
		if (commitMsg.equals("_WF_")) // la richiesta è stata formulata dallo script di un workflow: 
			// occorre quindi prelevare il doc id del protocollo dai parametri di sistema fra i valori dinamici
			physDoc = Integer.parseInt(rq.readParameterValue("wfDoc", "-1"));

		if (xverb.equals("removeFile") || xverb.equals("removeImmagine"))
		{
			if (wfAttach == null)
				attach = rq.readParameterValue("attach");
			else
				attach = wfAttach;
			attach = getCorrectAttachTupleValue(attach.replaceAll(" ", "\n"));
			// Only the part before the first dot is decrypted and the extension is kept, so X.pdf
			// becomes decrypt(X) followed by .pdf; an id without a dot makes indexOf return -1 and
			// substring throw.
			int pos = attach.indexOf(".");
			attach = CryptoUtils.decrypt(attach.substring(0, pos)) + attach.substring(pos);
			Date data_obj = new Date (); 
			data = GenericUtils.getData(data_obj);
			ora = GenericUtils.getOra(data_obj);

			xmlDoc = new XmlDoc (selId, position, physDoc, rq);
			// loadAndLock returns null on success; any other value is an error response, returned
			// as it is before any change is made.
			if ( (resp = xmlDoc.loadAndLock()) != null)
				return resp; 

			if (xverb.compareTo("removeFile") == 0) // rimozione di un file
			{
				files = new Files (xmlDoc.getDocument(), data, ora, rq, this);
				files.delAttach(attach);
				// The print is recomputed after the deletion so the stored value matches the files
				// that remain.
				String impronta = files.computePrint();
				files.setPrint(impronta);
			}
			else // rimozione di un'immagine
			{
				Immagini immagini = new Immagini (xmlDoc.getDocument(), rq, this);
				immagini.delAttach(attach);
				
				String impronta = immagini.computePrint();
				immagini.setPrint(impronta);
			}

			if ( (resp = xmlDoc.save ()) != null)
				return resp; 

			int docPosition;

			// With no selection the position is zero-based from the physical number, so document 5
			// is shown at position 4.
			if (selId.length() > 0)
				docPosition = position;
			else
				docPosition = physDoc - 1;

			Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
			docResponse.setReloadPrevent("", selId, foundCount, docPosition);
			return docResponse;
	    }
	    else
			if (xverb.compareTo("checkImpronta") == 0)
			{
				Impronta oImpronta = new Impronta(readProperty("CalcoloImpronta", "Si"));
				
				if (oImpronta.getCalcoloImprontaDisattivato())
				{
					String msg = "Impossibile verificare l'impronta. \r\n" +
											"Il calcolo dell'impronta è disattivato.";
				     
					Messaggio msgResponse = (Messaggio) rq.buildResponse("messaggio");
					msgResponse.exec("Verifica impronta", msg, "", "Torna", "", "CLOSE");
					
					return msgResponse;
				}

				xmlDoc = new XmlDoc(selId, position, physDoc, rq);

				// The document is loaded without a lock because this branch only reads it and
				// never saves.
				if ( (resp = xmlDoc.load(0)) != null)
					return resp; 

				files = new Files (xmlDoc.getDocument(), "", "", rq, this);

				boolean result = false;
				String improntaInDoc = files.getPrint();
				try
				{
					// The print is recomputed with the digest recorded in the document; any
					// exception leaves result false, so a failed computation is reported as a
					// mismatch of type ERROR.
					String impronta = files.computePrint(files.getPrintDigest());
					result = improntaInDoc.equals(impronta);
				}
				catch (Exception e) {}

				String msg = (result ? "I file associati al documento corrispondono all'impronta" : "I file associati al documento NON corrispondono all'impronta");
				String tipo = (result ? "INFO" : "ERROR");

				// The stored print is appended in quotes whatever the outcome.
				msg += "\n\"" + improntaInDoc + "\"";

				Messaggio msgResponse = (Messaggio) rq.buildResponse("messaggio");
				msgResponse.exec("Verifica impronta", msg, tipo, "Torna", "", "CLOSE");

				return msgResponse;
			}
			else
			{
				if (xverb.equals("chkout") || xverb.equals("abandonChkout") || xverb.equals("commitChkin"))
				{
					if (wfAttach == null)
						attach = rq.readParameterValue("attach");
					else
						attach = wfAttach;
					attach = getCorrectAttachTupleValue(attach.replaceAll(" ", "\n"));
					int pos = attach.indexOf(".");
					attach = CryptoUtils.decrypt(attach.substring(0, pos)) + attach.substring(pos);
					Date data_obj = new Date (); 
					data = GenericUtils.getData(data_obj);
					ora = GenericUtils.getOra(data_obj);

					xmlDoc = new XmlDoc (selId, position, physDoc, rq);
					if ( (resp = xmlDoc.loadAndLock()) != null)
						return resp; 

					files = new Files (xmlDoc.getDocument(), data, ora, rq, this);

					boolean res = true;
					if (xverb.equals("chkout"))
					{
						boolean result = false;
						String message = "";

						Impronta oImpronta = new Impronta(readProperty("CalcoloImpronta", "Si"));
						
						// When either verification or calculation is turned off, the print is not
						// compared and only the version limit is applied.
						if (oImpronta.getVerificaImprontaDisattivata() || oImpronta.getCalcoloImprontaDisattivato())
							result = true;
						else
							try
							{
								String impronta = files.computePrint(files.getPrintDigest());
								String improntaInDoc = files.getPrint();
								result = (improntaInDoc.compareTo(impronta) == 0);
								// message is set only after a successful comparison and is used
								// only if result is false.
								message = "I file associati al documento non corrispondono all'impronta.\n";
							}
							catch (Exception e) {}

						if (result)
						{
							int numVersions = files.numVersions(attach);	
							int maxFileVersions = getMaxFileVersions();
							// The limit counts as reached when the count equals the maximum, so
							// with a maximum of 3 a file that already has 3 versions cannot be
							// checked out.
							if (numVersions >= maxFileVersions)
							{
								message = "E' stato raggiunto il numero massimo di versioni.\n";
								result = false;
							}
						}
						
						if (!result)
						{
							// On refusal the document is not saved; instead the lock taken by
							// loadAndLock is sent back to the broker.
							warnings += message + "Impossibile prenotare il file.";
							Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
							docResponse.warnings = warnings;

							// Ripristino il blocco originale:
							XMLCommand theCommand = new XMLCommand(physDoc, xmlDoc.getLock());
							rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.highwayDb,	theCommand.toString());

							docResponse.setReloadPrevent("", selId, foundCount, position);

							return docResponse;
						}

						res = files.assignChkout(attach);
						toDo = "@openChkinPage";
					}
					else
						if (xverb.equals("abandonChkout") && attach != null)
						{
							// When decryption yields null, string concatenation produces an id
							// starting with null., which is rejected before the document is
							// touched.
							if (attach.startsWith("null."))
								return createErrorResp(null, "Errore nella decodifica dell'id del file." ,"Ritornare in visualizzazione del documento e ripetere l'operazione \"abbandona\".", null, null);
							files.abandonChkout(attach);
						}
						else
							if (xverb.equals("commitChkin"))
							{
								if (wfFileName == null)
									fileName = rq.readParameterValue("name");
								else
									fileName = wfFileName;
	
								String fileHandle = null;
								// With enableIW equal to true the upload is not read here: the
								// file handle and the size list come from request parameters.
								if (enableIW.equals("true")) // Nell'IW la seguente quadra:
								{
									fileHandle = rq.readParameterValue("fileToLoad.name");
									filesWithSize = rq.readParameterValue("filesWithSize", "");
								}
								else // Mentre nell'IH invece vale la seguente:
								{
									byte[] theFile = rq.readParameterContent(fileIdTupleName);
									if (theFile != null) 
									{
										String s = readProperty("sizeMaxFile(KB)", "");
										// Sizes are compared in kilobytes as floats, so 2,150,400
										// bytes is 2100 KB and exceeds a sizeMaxFile(KB) of 2048;
										// an empty property turns the check off.
										if (s.length() > 0 && theFile.length / 1024f > Integer.parseInt(s))
										{
											Errormsg errResponse = (Errormsg) rq.buildResponse("errormsg");
											errResponse.exec("L'operazione non può essere effettuata", "La dimensione del file supera la massima soglia consentita", "showdoc", "history");
											return errResponse;
										}
										try {
											String newFileName = rq.readParameterValue(fileIdTupleName);
											
											fileHandle = rq.connessione.getBroker().addAttach(rq.connessione.getConnection(), rq.highwayDb, theFile, newFileName);
																																															
											if ((s = readProperty("sizeAlertFile(KB)", "")).length() > 0 && theFile.length / 1024f > Integer.parseInt(s))
											{
												float f = theFile.length / 1024f;
												int fr = Math.round(f);
												// The size is rounded up unless it is exact: 100.3
												// KB rounds to 100, which is smaller, so 101 is
												// written; 100.6 rounds to 101 and stays.
												filesWithSize = fileName + " (" + (fr < f ? fr + 1 : fr) + " KB)\n";
											}
										} catch (Exception e) {
											log.error("it.quarozo.apps.generic.Attach_response.java - failure at commitChkin() method");
											xmlDoc.unlock();
											Errormsg errResponse = (Errormsg) rq.buildResponse("errormsg");
											errResponse.exec("L'operazione non può essere effettuata", "Errore nel caricamento del file", "showdoc", "history");
											return errResponse;
										}
									}
								}
								// With no uploaded content the handle stays null, so the lock is
								// released and nothing is saved.
								if (fileHandle != null)
								{
									res = files.addNewVersion(attach, fileName, fileHandle);

									if (res == false)
									{
										xmlDoc.unlock();
										Errormsg errResponse = (Errormsg) rq.buildResponse("errormsg");
										errResponse.exec("L'operazione non può essere effettuata", "Il file è già in uso", "showdoc", "history");
										return errResponse;
									}

									// The print is recomputed only after the new version is added,
									// so it covers the new file.
									String impronta = files.computePrint();
									files.setPrint(impronta);

									if ( (resp = xmlDoc.save()) != null)
										return resp; 
								}
								else
									xmlDoc.unlock();

								Documento_response docResponse = (Documento_response) rq.buildResponse("documento_response");
								// Workflow requests skip the notification mail and pass _WF_ on;
								// other requests send the mail and close the page.
								if (commitMsg.equals("_WF_"))
									docResponse.exec("@openChkinPage", commitMsg);
								else
								{
									// Manda una mail a tutti i codPersona associati al doc, per notificare il fatto che è stato passato un nuovo file
									warnings += sendMail(rq.connessione, xmlDoc.getDocument(), getCurrentURL(rq));
									docResponse.warnings = warnings;
									docResponse.exec("@openChkinPage", "_CLOSE_");
								}
								return docResponse;
							}

					// res can only be false here after assignChkout refused the check-out;
					// abandonChkout leaves it true.
					if (res == false)
					{
						xmlDoc.unlock();
						Errormsg errResponse = (Errormsg) rq.buildResponse("errormsg");
						errResponse.exec("L'operazione non può essere effettuata", "Il file è già in uso", "showdoc", "history");
						return errResponse;
					}

					if ( (resp = xmlDoc.save()) != null)
						return resp; 

					int docPosition;

					if (selId.length() > 0)
						docPosition = position;
					else
						docPosition = physDoc - 1;
					
					Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");	
					// A workflow selection, when present, takes precedence and uses the wfFCount
					// and wfPos read in the constructor.
					if (wfSelId.length() > 0)
						docResponse.exec ("", wfSelId, wfFCount, wfPos);
					else
						docResponse.exec ("", selId, foundCount, docPosition);
					
					docResponse.toDo = toDo;

					if (!xverb.equals("chkout"))
						docResponse.setReloadPrevent();

					return docResponse;
				}
				else
					if (xverb.equals("chkin") || xverb.equals("chkin@load"))
					{
						if (wfAttach == null)
							attach = rq.readParameterValue("attach");
						else
							attach = wfAttach;
						// Unlike the other branches, the id is passed on still encrypted, and no
						// document is loaded or locked.
						attach = getCorrectAttachTupleValue(attach.replaceAll(" ", "\n"));
						if (wfFileName == null)
							fileName = rq.readParameterValue("name");
						else
							fileName = wfFileName;

						Documento_response docResponse = (Documento_response) rq.buildResponse("documento_response");
						// chkin@load keeps its suffix in the page verb; plain chkin maps to
						// @openChkinPage.
						String newXverb = xverb.equals("chkin") ? "@openChkinPage" : "@openChkinPage@load";
						docResponse.exec (newXverb, attach, fileName);
						return docResponse;
					}
					else
						if (xverb.equals("fileVersions"))
						{
							if (wfAttach == null)
								attach = rq.readParameterValue("attach");
							else
								attach = wfAttach;
							attach = getCorrectAttachTupleValue(attach.replaceAll(" ", "\n"));
							int pos = attach.indexOf(".");
							attach = CryptoUtils.decrypt(attach.substring(0, pos)) + attach.substring(pos);
							Documento_response docResponse = (Documento_response) rq.buildResponse("documento_response");
							docResponse.exec ("@fileversions", attach, "");
							return docResponse;
						}
			}

		// Any other xverb returns this response unchanged.
		return this;
	}

	public void sendAttributes(Writer w) throws IOException {

		// Besides the base attributes, the position and every workflow parameter are written out,
		// with wfPos and wfFCount as decimal strings.
		super.sendAttributes(w);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "wfId", wfId);
		sendAttribute(w, "wfAction", wfAction);
		sendAttribute(w, "wfDoc", wfDoc);
		sendAttribute(w, "wfText", wfText);
		sendAttribute(w, "wfLock", wfLock);
		sendAttribute(w, "wfSelId", wfSelId);
		sendAttribute(w, "wfPos", String.valueOf(wfPos));
		sendAttribute(w, "wfFCount", String.valueOf(wfFCount));
		sendAttribute(w, "convReq", convRequested);
	}
	
	/**
	 * Raccoglie i codici persona (senza duplicati) dei rif_interni con diritto
	 * che non hanno notifica differita; restituisce null se non ce ne sono.
	 */
	 private Vector getRifInterniCodPersona(XMLDocumento doc) throws Exception {
		Vector v = new Vector();
		List l = doc.selectNodes("//rif_interni/rif[@diritto!='']");
		for (int i = 0; i < l.size(); i++) {
			Element el = (Element) l.get(i);
			if (RifInterni.hasNotificaDifferita(el, this, true))
				continue;
			String val = el.attributeValue("cod_persona");
			if (v.indexOf(val) == -1)
				v.add(val);
		}
		// An empty result becomes null, which is what sendMail tests to decide whether there are
		// recipients.
		if (v.size() == 0) v = null;
		return v;
	}
	
	private String sendMail(Connessione connessione, XMLDocumento doc, String url) throws Exception 
	{
		String ret = "";

		Vector sendMailRecipients = getRifInterniCodPersona(doc);
		// The notification goes out only if the chkin mail property is exactly Si and at least one
		// recipient was found.
		if (getInvioEmailNotificaChkin().equals("Si") && sendMailRecipients != null)
		{
			EMail email = new EMail(connessione, getSmtpServer(), rq.packageName, rq.appName);
			Protocollo protocollo = new Protocollo(doc, (new Boolean(wfActive)).booleanValue(), (new Boolean(transformJavaTupleValue())).booleanValue(), rq.packageName, rq.appName);

			String doc_body = protocollo.getBodyForChkinEmail(fileName, getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), url, extrawayArchive);
			
			String	subject = protocollo.getChkinSubject();
			String mittente = "";
			String nomeMittente = "";
			
			try
			{
				// The sender address drops the first two characters and the last one of the user's
				// email value; if that throws, sender and sender name both stay empty.
				mittente = this.email.substring(2, this.email.length() - 1);
				nomeMittente = nomePersona + " (" + super.readProperty("productName", "Docway") + ")";
			}
			catch (Exception e) {}

			if (sendMailRecipients != null) {
				// The current user is removed from the recipients so they are not notified of
				// their own check-in.
				sendMailRecipients.remove(codPersona);
				email.sendWithMatricola(subject, doc_body, mittente, sendMailRecipients, nomeMittente); 
			}
			// ret collects the delivery-failure text, which the caller adds to the warnings.
			ret = email.getSendfFailed();
		}
		
		/** Mail che segnala il superamento della soglia di dimensione degli allegati
		 */
		
		// se emailAlert non è definito si usa il responsabile del protocollo
		String emailAlert = readProperty("emailAlert", super.readProperty("responsabileDelProtocollo", ""));
		// The alert mail does not depend on the notification above and needs both an alert address
		// and a non-empty filesWithSize.
		if (emailAlert.length() > 0 && filesWithSize.length() > 0)
		{
			EMail email = new EMail(connessione, getSmtpServer(), rq.packageName, rq.appName);
			Protocollo protocollo = new Protocollo(doc, (new Boolean(wfActive)).booleanValue(), (new Boolean(transformJavaTupleValue())).booleanValue(), rq.packageName, rq.appName);

			String doc_body = protocollo.getBodyForAttachSizeAlert(nomePersona + " (" + nomeUff + ")", 
					readProperty("sizeAlertFile(KB)"), readProperty("sizeAlertImg(KB)"), filesWithSize,
						getHttpWebServerHost(), getHttpWebServerForSecondaryURL(), url, extrawayArchive);
			String	subject = protocollo.getAttachSizeAlertSubject(super.readProperty("productName", "Docway"));
			String mittente = "";
			String nomeMittente = "";
			
			try
			{
				mittente = this.email.substring(2, this.email.length() - 1);
				nomeMittente = super.readProperty("productName", "Docway");
			}
			catch (Exception e) {}
			
			// Unlike the first mail, the sender name is only the productName property (with a
			// default), passed through getDicituraMittenteEmail, without the user's name.
			nomeMittente = getDicituraMittenteEmail(nomeMittente);
			email.sendWithMatricola(subject, doc_body, mittente, emailAlert, nomeMittente);
			// The failure texts of both mails are joined into one result.
			ret += email.getSendfFailed();
		}
		// fine blocco mail segnalazione alert allegati
		
		return ret;
	}
}
