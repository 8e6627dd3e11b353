/*
 * Sends a registered document, with a Segnatura.xml descriptor and its file attachments, to
 * external or internal recipients, either as an SMTP email or through an Axis SOAP call; the
 * interoperabilitaConWebServices property chooses which. It also sends the confirmation and
 * cancellation messages for documents that arrived this way. The sending methods read the
 * document's RPA reference and switch the connection to the structures database to look up the
 * owning office and person, restoring the connection in a finally block. They then take the sender
 * address, SMTP settings and codes from the Aoo record, build and send the message, and reload the
 * document under lock to append an interoperabilita element that points to the stored copy of the
 * XML. In web-service mode the sender address carries a wsi-rif_pos- or wsi-destint_pos- prefix
 * with the 1-based recipient position. The confirmation and cancellation paths require that prefix
 * on received documents and pass it back to the remote service.
 */
package it.quarozo.apps.generic.interoperability;

import it.quarozo.apps.generic.ApplicationPropertiesReader;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Documento;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.apps.generic.utils.ZipArchiveManager;
import it.quarozo.broker.BinData;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Mime;
import it.quarozo.util.Text;
import it.quarozo.util.XMLDocument;
import it.quarozo.util.mailer.Authenticator;
import it.quarozo.util.mailer.BytesDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Interoperabilita
{
	/**
	 * Passed as the DTD location when the AnnullamentoProtocollazione and ConfermaRicezione XML
	 * messages are created with XMLDocument.createDocument.
	 */
	static String dtdLocation;
	public final static String ENCODING = "iso-8859-1";

    /**
     * Upper bound, in characters, on the document object text placed in email subjects;
     * prepareObj4EmailSubject keeps only the first 255 characters of longer text.
     */
    private final static int MAX_LEN_OBJECT_4_EMAIL_SUBJECT = 255;

    private static Log log = LogFactory.getLogger(Interoperabilita.class);
	
    /**
     * Builds the JavaMail session from the Aoo sending settings. The properties take the JVM
     * system properties as defaults, so any mail.* value set there applies unless it is put here.
     * Both TLS variants are rewritten to the plain smtp protocol with STARTTLS enabled, and
     * smtp-tls-ssl also wraps the socket in SSLSocketFactory on the given port with fallback
     * disabled. A port of -1 leaves the port property unset, so the protocol default is used. A
     * non-empty login enables authentication with an Authenticator; a null password is passed as
     * empty, while login itself must not be null.
     */
    private static Session buildMailSession(String protocol, String host, int port, String login, String password)
    {
		Properties props = new Properties(System.getProperties());
		Session ss;
		
		// Any protocol string other than the two TLS names passes through unchanged and becomes
		// the mail.<protocol>.* prefix, e.g. "smtp" yields mail.smtp.host and mail.smtp.port.
		if (protocol.equals("smtp-tls")) {
			protocol = "smtp";
			props.put("mail.smtp.starttls.enable",	"true");
		}
		else if (protocol.equals("smtp-tls-ssl")) {
			protocol = "smtp";
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", port);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}
		
		props.put("mail.transport.protocol",	protocol);
		props.put("mail." + protocol + ".host",	host);
		if (port != -1) {
			props.put("mail." + protocol + ".port",	Integer.toString(port));
		}
		// Authentication depends only on login length; with an empty login the session has no
		// authenticator, although the transport connect calls in the senders still pass the empty
		// login and password.
		if (login.length() > 0) {
			props.put("mail." + protocol + ".auth",	"true");
			ss = Session.getInstance(props, new Authenticator(login, password != null ? password : ""));
		} 
		else {
			props.put("mail." + protocol + ".auth",	"false");
			ss = Session.getInstance(props, null);
		}
		
		// imposta di default un timeout di 5s per connessioni smtp
		props.put("mail." + protocol + ".connectiontimeout", "5000");
		props.put("mail." + protocol + ".timeout", "5000");

		log.debug("Interoperabilita: smtp properties: " + props);

		return ss;
	}
    
    /**
     * Sends the document to one external reference: rifPosition is the 0-based index of the rif
     * under rif_esterni. Data flows through the ACL lookup of the owning office and RPA person,
     * the Aoo lookup for codes and SMTP settings, and Segnatura creation. The message goes out by
     * email, with the signature and each file as MIME parts, or by web service, with the files
     * zipped. A locked reload then adds an interoperabilita element under the same rif. Because
     * the send precedes the save, a save failure throws after the recipient already got the
     * message.
     */
    public static void invioSegnatura(Connessione connessione, int physDoc, int rifPosition) throws Exception
	{
		Element el, el1;
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		// Web-service mode is on only when the property reads "si" in any letter case; a missing
		// property defaults to "no", which selects email.
		boolean useWebServices = apr.getProperty("interoperabilitaConWebServices", "no").equalsIgnoreCase("si");

		log.info("Interoperabilita.invioSegnatura(): ****************** method start");
		log.debug("Interoperabilita.invioSegnatura(): connessione: " + connessione);
		log.debug("Interoperabilita.invioSegnatura(): physDoc: " + physDoc);
		log.debug("Interoperabilita.invioSegnatura(): rifPosition: " + rifPosition);
		log.debug("Interoperabilita.invioSegnatura(): useWebServices: " + useWebServices);
		
		log.info("Interoperabilita.invioSegnatura(): loading document " + physDoc + " (physDoc)");
		XmlDoc xDoc = new XmlDoc(null, -1, physDoc, connessione);
		xDoc.load();
        Document document = xDoc.getDocument().getDocument();
		
        String login = "";
        String password = "";
		String emailFrom = null, host = null, emailTo = null, codAMM = null, codAOO = null, protocol = null;
		int port = -1;
		Element interopWebserviceEl = null;
		// The reference with diritto='RPA' supplies the owning office code (UOR) and the
		// responsible person code (RPA) used by the ACL searches; a document without such a
		// reference fails here with a NullPointerException.
		el = (Element)document.selectSingleNode("//rif_interni/rif"+"[@diritto='RPA']");
		String UOR = el.attributeValue("cod_uff");
		String RPA = el.attributeValue("cod_persona");
		String complete_num_prot = document.getRootElement().attributeValue("num_prot");
		
		// rifPosition indexes the external references in document order starting at 0; an index
		// past the end makes List.get throw before anything is sent.
		List l = document.selectNodes("//rif_esterni/rif");
		el = (Element)l.get(rifPosition);
		boolean cc = false;
		// Only the exact value "si" marks the recipient as copia_conoscenza; the flag is handed to
		// the signature so the recipient is written in the copy role.
		if (el.attributeValue("copia_conoscenza") != null && el.attributeValue("copia_conoscenza").equals("si")) cc = true;
		
		String rifEstCod = el.element("nome").attributeValue("cod");
		// Certified email takes precedence over the plain address. From the indirizzo email
		// attribute only the text before the first ';' is kept: appending ';' guarantees indexOf
		// finds one, so "x@a;y@b" gives "x@a" and an empty attribute gives "".
		Element emailCertificataEl = el.element("email_certificata");
		if (emailCertificataEl != null) {
			emailTo = emailCertificataEl.attributeValue("addr", "");
		}
		else {
			Element indirizzoEl = el.element("indirizzo");
			if (indirizzoEl != null) {
				emailTo = indirizzoEl.attributeValue("email", "") + ";";
				emailTo = emailTo.substring(0, emailTo.indexOf(";"));
			}
			else {
				emailTo = "";
			}
		}
		String destNome = el.element("nome").getText();
		String destIndirizzo = "";
		el1 = el.element("indirizzo");
		if (el1 != null) destIndirizzo = el1.getText();
		String referente = "";
		el1 = el.element("referente");
		if (el1 != null) referente = el1.attributeValue("nominativo");
		
		// The oggetto element is required; its text becomes the subject line after
		// prepareObj4EmailSubject cleans it.
		el = document.getRootElement().element("oggetto");
		String oggetto = el.getText();

		String mittenteNome = "";
		String nomePersona = "";
		String cognomePersona = "";
		String emailPersona = "";
		String telPersona = "";
		String faxPersona = "";
		String dcwCodAMM, dcwCodAOO;
		Vector nomiUO;
		String indirizzoPostaleOrigine;
		Aoo aoo;
		String denominazioneAOO;

		try
		{
			// The connection is pointed at the structures database for the ACL searches; the
			// finally block calls restoreConnect so the later broker calls, such as attachment
			// reads and saves, run against the documents database again even when a search throws.
			connessione.connect(connessione.getDbStruttur());
			Selezione selezione = new Selezione(connessione);
			// Exactly one internal structure must match the office code; zero or several matches
			// abort the send with a message meant for the user.
			int count = selezione.Search("[struint_coduff]=\""+UOR+"\"", null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nUnita' Organizzativa non trovata in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' documenti corrispondenti alla Unita' Organizzativa trovati in ACL");
			}
			else {
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document uorDocument = xDoc.getDocument().getDocument();
				el = (Element)uorDocument.selectSingleNode("//struttura_interna");
				dcwCodAMM = el.attributeValue("cod_amm");
				dcwCodAOO = el.attributeValue("cod_aoo");
				// getNumDoc turns the first search hit into the physical document number that
				// getRootHierInfoStruttura needs to walk the structure hierarchy.
				int pdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
						selezione.getQueryResult(),
			      		0);
				Vector v = getRootHierInfoStruttura(connessione, pdoc, dcwCodAOO);
				// Element 0 holds the names of the matching hierarchy levels joined by "#|#"; the
				// first name becomes the sender name written in the signature, and the whole list
				// is passed along as the office names.
				nomiUO = Text.split((String)v.get(0), "#|#");
				mittenteNome = (String)nomiUO.get(0);
				indirizzoPostaleOrigine = (String)v.get(1);
				// Element 2 is the packed certified email, possibly empty. Example:
				// "pec@x#|#u#|#p" splits into three parts, so login u and password p replace the
				// empty defaults; with fewer than three parts only the address is taken and the
				// credentials stay empty for the Aoo fallback below.
				Vector tmpV = Text.split((String)v.get(2), "#|#");
		        emailFrom = (String)tmpV.get(0);
		        if (tmpV.size() > 2) {
		        	login = (String)tmpV.get(1);
		        	password = (String)tmpV.get(2);
		        }
			}
			// The person code is compared without quotes, unlike the office code in the structure
			// search above.
			count = selezione.Search("[persint_matricola]="+RPA, null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nResponsabile del documento non trovato in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' persone corrispondenti al responsabile del documento trovate in ACL");
			}
			else {
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document rpaDocument = xDoc.getDocument().getDocument();
				el = (Element)rpaDocument.selectSingleNode("//persona_interna");
				nomePersona = el.attributeValue("nome");
				cognomePersona = el.attributeValue("cognome");
				// For each kind of contact only the first recapito entry with a non-empty value is
				// used; a person without one keeps the empty string in the signature.
				l = rpaDocument.selectNodes("//persona_interna/recapito/email[@addr!='']");
				if (l != null && l.size() > 0) {
					emailPersona = ((Element)l.get(0)).attributeValue("addr", "");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='tel']");
				if (l != null && l.size() > 0) {
					telPersona = ((Element)l.get(0)).attributeValue("num");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='fax']");
				if (l != null && l.size() > 0) {
					faxPersona = ((Element)l.get(0)).attributeValue("num");
				}
	  		}
	        
	        // In web-service mode the recipient's nome cod must identify exactly one external
	        // structure, and that structure must carry an interop_webservice element, which later
	        // supplies the remote cod_amm_aoo used to pick the service URL.
	        if(useWebServices){
	        	count = selezione.Search("[struest_coduff]=\""+rifEstCod+"\"", null, "", 0, 0);
	        	if(count != 1){
	        		throw new Exception("Impossibile effettuare l'invio telematico del documento.\nDestinatario dell'invio non trovato in ACL!");
	        	}
	        	else{
					xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
					xDoc.load();
					XMLDocumento structureDoc = xDoc.getDocument();
					interopWebserviceEl = (Element)structureDoc.selectSingleNode("//interop_webservice");
					if(interopWebserviceEl == null){
						log.error("Interoperabilita.invioSegnatura(): element 'interop_webservice' not found for structure \"" +
								structureDoc.getAttributeValue("/" + structureDoc.getIUName() + "/@cod_uff") + "\" ["+
								structureDoc.getElementText("/" + structureDoc.getIUName() + "/nome") + "]");
						throw new Exception("Impossibile effettuare l'invio telematico del documento.\nInformazioni sull'AOO della struttura di destinazione non trovate in ACL!");
					}
					log.debug("Interoperabilita.invioSegnatura(): found 'interop_webservice' element for structure \"" +
							structureDoc.getAttributeValue("/" + structureDoc.getIUName() + "/@cod_uff") + "\" ["+
							structureDoc.getElementText("/" + structureDoc.getIUName() + "/nome") + "]");
	        	}
	        }

		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			connessione.restoreConnect();
		}

		// The ACL codes are the defaults. Only in email mode do non-empty Aoo codes replace them;
		// the web-service path keeps the codes read from the owning structure.
		aoo = null; codAMM = dcwCodAMM; codAOO = dcwCodAOO; denominazioneAOO = "";
		try
		{
			log.debug("Interoperabilita.invioSegnatura(): loading AOO information [dcwCodAMM: "+dcwCodAMM+", dcwCodAOO: "+dcwCodAOO+"]");
			aoo = new Aoo(connessione, dcwCodAMM, dcwCodAOO);
			if (!useWebServices) {
				if (aoo.getCodAMM() != null && aoo.getCodAMM().length() > 0) {
					codAMM = aoo.getCodAMM();
				}
				if (aoo.getCodAOO() != null && aoo.getCodAOO().length() > 0) {
					codAOO = aoo.getCodAOO();
				}
			}
	        host	 = aoo.getHostInvio();
	        port	 = aoo.getPortInvio();
	        protocol = aoo.getProtocolInvio();
	        denominazioneAOO = aoo.getDenominazione();
	        // The AOO address and credentials are used when the structure hierarchy has no
	        // certified email, the AOO credentials also when the certified email has no login.
	        if (emailFrom == null || emailFrom.length() == 0) {
		        emailFrom = aoo.getEmailInvio();
		        login = aoo.getLoginInvio();
		        password = aoo.getPasswordInvio();
	        }
	        else if (login.length() == 0) {
		        login = aoo.getLoginInvio();
		        password = aoo.getPasswordInvio();
	        }
		}
		catch(Exception ex)
		{
			if(!useWebServices){
				throw ex;
			}
			log.info("Interoperabilita.invioSegnatura(): not able to load AOO information [dcwCodAMM: "+dcwCodAMM+", dcwCodAOO: "+dcwCodAOO+"]. Got error: " +
					 ex.getMessage());
		}

		if (emailFrom == null) emailFrom = "";
		
		if(useWebServices){
			// The prefix records the 1-based position of the reference, e.g. rifPosition 0 gives
			// "wsi-rif_pos-1 addr". The confirmation and cancellation senders later require this
			// prefix on the received copy and pass the address back so the remote side can find
			// the reference to update.
			emailFrom = "wsi-rif_pos-"+(rifPosition+1)+" "+emailFrom;
		}
		
		// The signature is serialized once here; the same string is mailed or posted to the
		// service and later stored as the Segnatura.xml attachment, so the record matches what was
		// sent.
		String segnaturaXml = Segnatura.creaSegnaturaXMLPerSpedizione(document, ENCODING, emailFrom, emailTo,
						codAMM, codAOO, destNome, referente, destIndirizzo,
						cc, mittenteNome, nomiUO, nomePersona, cognomePersona, emailPersona,
						telPersona, faxPersona, indirizzoPostaleOrigine, denominazioneAOO)
							.asXML();

		log.info("Interoperabilita.invioSegnatura(): ****************** sending document");
		// Selects xw:file elements that have no nested xw:file children and no der_from attribute,
		// that is the leaf files not derived from another file; these are the attachments that
		// travel with the signature.
		List lAllegati = document.selectNodes("//*[name()='xw:file']"+
		  	"[count(./*[name()='xw:file'])=0][not(@der_from)]");

		String info4Update = null;
		
		if (!useWebServices) {
			
			log.info("Interoperabilita.invioSegnatura(): sending document using email");
			
			// The session and the transport opened further down use the same protocol, host, port
			// and credentials.
			Session ss = buildMailSession(protocol, host, port, login, password);
	
			MimeMessage msg = new MimeMessage(ss);
			msg.setFrom(new InternetAddress(emailFrom));
			InternetAddress[] address = {new InternetAddress(emailTo)};
			msg.setRecipients(Message.RecipientType.TO,	address);
			// The subject is the protocol number, the 0-based reference index in parentheses and
			// the cleaned object, e.g. "N(0) Object"; the web-service prefix counts from 1
			// instead.
			msg.setSubject(complete_num_prot+"("+rifPosition+") "+prepareObj4EmailSubject(oggetto));
	
			Multipart mp = new MimeMultipart();
			
			log.debug("Interoperabilita.invioSegnatura(): adding signature file to message...");
			log.debug("Interoperabilita.invioSegnatura(): segnaturaXml:\r\n\n" + segnaturaXml + "\n");
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(new BytesDataSource(segnaturaXml.getBytes(ENCODING), "text/xml")));
			// The signature is the first body part, and the explicit Content-Type header names the
			// part Segnatura.xml for the receiving system.
			mbp.setHeader("Content-Type", "text/xml; name=Segnatura.xml");
			mp.addBodyPart(mbp);
			
			log.debug("Interoperabilita.invioSegnatura(): adding doc's attachments to message...");
			// The MIME type comes from the JDK file-name map first and falls back to
			// Mime.ext2ContentType when the map has no entry for the file extension.
			FileNameMap fnmap = URLConnection.getFileNameMap();
			for (int i=0; i<lAllegati.size(); i++)
			{
				el = (Element)lAllegati.get(i);
				// Files without a name attribute have no stored attachment to fetch and are left
				// out of the message.
				if (el.attributeValue("name") != null) {
					String id = ((Element)lAllegati.get(i)).attributeValue("name");
					
					log.debug("Interoperabilita.invioSegnatura(): adding file '" + id + "'...");
					
					String mime = fnmap.getContentTypeFor(id);
					if (mime == null)
						mime = Mime.ext2ContentType(id);
					BinData binData = connessione.getBroker().getAttachData(connessione.getConnection(), connessione.getDb(), id);
					// i dati del file iniziano dopo il primo byte nullo
					int dataOffset = 0;
					while (binData.content[dataOffset]!=0) dataOffset++;
					// The scan stops at the first zero byte and the pre-increment skips it, so for
					// content laid out as header bytes, 0, data the copy starts at the first data
					// byte; content with no zero byte makes the scan run past the array and throw.
					ByteArrayOutputStream ba = new ByteArrayOutputStream();
					ba.write(binData.content, ++dataOffset, binData.length);
					byte[] fdata = ba.toByteArray();
					
					mbp = new MimeBodyPart();
					mbp.setDataHandler(new DataHandler(new BytesDataSource(fdata, mime)));
					mbp.setHeader("Content-Type", mime);
					// The stored attachment name is also the filename the recipient sees.
					mbp.setHeader("Content-Disposition", 
							"attachment; filename=\""+id+"\"");
					mp.addBodyPart(mbp);
				}
			}
			
			msg.setContent(mp);
			
			msg.setSentDate(new Date());
	
			log.info("Interoperabilita.invioSegnatura(): sending email from \""+emailFrom+"\" to \""+emailTo+"\"");
			log.info("Interoperabilita.invioSegnatura(): subject: "+msg.getSubject());
			// A transport is opened for this single message and closed in finally; port -1 selects
			// the connect overload without a port, leaving the protocol default.
			Transport tr = ss.getTransport(protocol);
			if (port != -1) {
				tr.connect(host, port, login, password);
			}
			else {
				tr.connect(host, login, password);
			}
			// saveChanges updates the message headers before sending, which Transport.sendMessage
			// does not do by itself.
			msg.saveChanges();
			try {
				tr.sendMessage(msg, msg.getAllRecipients());
			} finally {
				tr.close();
			}
			
			log.info("Interoperabilita.invioSegnatura(): email sent");
			
		}
		else{
			
			log.info("Interoperabilita.invioSegnatura(): sending document using web services");
			
			// remote_administration must exist inside interop_webservice; its cod_amm_aoo selects
			// the per-AOO URL and credentials in recuperaURLWebServices.
			Element remoteAdminEl = interopWebserviceEl.element("remote_administration");
			String remoteCodAmmAoo = remoteAdminEl.attributeValue("cod_amm_aoo");

			// The list overload zips the attachments into a temporary file and deletes it
			// afterwards; no extra parameters are sent for external references.
			String callResult = invioSegnaturaConWebServices(remoteCodAmmAoo, segnaturaXml, lAllegati, connessione, null);

			// The service answers with a prefixed string: "ERROR: " (7 characters) marks a failure
			// whose text follows, "INFO: " (6 characters) carries text stored on the record, and
			// any other answer counts as success with the default info.
			if(callResult.startsWith("ERROR: ")){
				String errorMsg = callResult.substring(7);
				log.error("Interoperabilita.invioSegnatura(): error sending document using web services: " + errorMsg);
				throw new Exception("Errore nell'invio telematico del documento: " + errorMsg);
			}
			
			if(callResult.startsWith("INFO: ")){
				info4Update = callResult.substring(6);
			}
			
		}
		
		log.info("Interoperabilita.invioSegnatura(): ****************** document sent");

		log.info("Interoperabilita.invioSegnatura(): saving signature into document " + physDoc + " (physDoc)");
		xDoc = null;
		try
		{
			// Lock retries and delay come from the xdocway application properties, defaulting to
			// 10 attempts and 6000; Integer.parseInt throws on a non-numeric value, which the
			// catch turns into the save error.
			int lalAttemps = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockAttemps", "10"));
			int lalDelay = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockDelay", "6000"));
			xDoc = new XmlDoc(null, -1, physDoc, connessione);
			// loadAndLock reads the document again, so changes made since the first load are kept,
			// and holds the lock until save or until the unlock in the catch.
			xDoc.loadAndLock(lalAttemps, lalDelay);
			// The sent signature bytes are stored as a new attachment named Segnatura.xml; the
			// returned id becomes the name attribute of the record element.
			String id = connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(),
					segnaturaXml.getBytes(ENCODING),
					"Segnatura.xml");
			String dataCorrente = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String oraCorrente = new SimpleDateFormat("HH:mm:ss").format(new Date());
			
			XMLDocumento docToBeSaved = xDoc.getDocument();
			// The record goes under the reference at the same index in the reloaded document, so
			// the order of the references must not change between send and save.
			l = docToBeSaved.selectNodes("//rif_esterni/rif");
			el = (Element)l.get(rifPosition);
			// Each send appends a new interoperabilita element with date as yyyyMMdd and time as
			// HH:mm:ss; repeated sends to one reference accumulate elements.
			el1 = DocumentHelper.createElement("interoperabilita");
			el1.addAttribute("name", id);
			el1.addAttribute("title", "Segnatura.xml");
			el1.addAttribute("data", dataCorrente);
			el1.addAttribute("ora", oraCorrente);
			el1.addAttribute("info", info4Update!=null && info4Update.length()!=0? info4Update : "Invio Telematico (Segnatura.xml)");
			
			el.add(el1);
			
			xDoc.save();
		}
		catch(Exception e)
		{
			// The document is unlocked only if the XmlDoc was created; the original exception is
			// kept as the cause of the wrapped one.
			log.error("Interoperabilita.invioSegnatura(): got exception:", e);
			if(xDoc!=null){
				xDoc.unlock();
			}
			throw new Exception("Errore durante il salvataggio per l'aggiornamento delle informazioni di invio segnatura.", e);
		}
		
        document = null;
        Document uorDocument = null, rpaDocument = null;
		
		log.info("Interoperabilita.invioSegnatura(): ****************** method end");
		
	}
	
	/**
	 * Invio elettronico di un documento ai destinatari interni (dest_int)
	 * attraverso web services, con:
	 * Segnatura.xml - messaggio xml con appositi dati;
	 * Allegati vari (forniti dal documento, inviati in un unico zip).
	 * 
	 * @param connessione
	 * @param physDoc
	 * @param destIntPosition posizione del destinatario interno (da 1), 0 o negativo per tutti
	 * @param opNomeUff
	 * @param opNomePersona
	 * @throws Exception
	 */
	public static void invioSegnaturaWSDestInt(Connessione connessione, int physDoc, int destIntPosition, String opNomeUff, String opNomePersona) throws Exception
	{
		// Unlike invioSegnatura, sender data comes only from the ACL and the Aoo name, no SMTP
		// settings are read, and a failure loading the Aoo is only logged. One Segnatura object is
		// rewritten for each destination, the attachments are zipped once for all, and records are
		// saved only after every destination was sent. An ERROR answer stops the loop before the
		// save, so nothing is recorded, including for destinations already sent.
		log.info("Interoperabilita.invioSegnaturaWSDestInt(): ****************** method start");
		log.debug("Interoperabilita.invioSegnaturaWSDestInt(): connessione: " + connessione);
		log.debug("Interoperabilita.invioSegnaturaWSDestInt(): physDoc: " + physDoc);
		log.debug("Interoperabilita.invioSegnaturaWSDestInt(): destIntPosition: " + destIntPosition);
		
		// Load doc
		
		log.info("Interoperabilita.invioSegnaturaWSDestInt(): loading document " + physDoc + " (physDoc)");
		XmlDoc xDoc = new XmlDoc(null, -1, physDoc, connessione);
		xDoc.load();
        Document document = xDoc.getDocument().getDocument();

        Element el;

        // variabili di utilità
        String emailFrom = null, emailTo = null, codAMM = null, codAOO = null;
        
		// dati della UO proprietaria dell'area
		el = (Element)document.selectSingleNode("//rif_interni/rif"+"[@diritto='RPA']");
		String UOR = el.attributeValue("cod_uff");
		String RPA = el.attributeValue("cod_persona");
		
		// recupero informazioni su uo proprietaria del documento e su persona
		// che l'ha salvato
		String mittenteNome = "";
		String nomePersona = "";
		String cognomePersona = "";
		String emailPersona = "";
		String telPersona = "";
		String faxPersona = "";
		String dcwCodAMM, dcwCodAOO;
		Vector nomiUO;
		String indirizzoPostaleOrigine;
		String denominazioneAOO;
		
		// recupero informazioni dal db strutture e le salvo nelle variabili sopra dichiarate
		try{
			connessione.connect(connessione.getDbStruttur());
			Selezione selezione = new Selezione(connessione);
			
			// recupero documento su DB struttura
			int count = selezione.Search("[struint_coduff]=\""+UOR+"\"", null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nUnita' Organizzativa non trovata in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' documenti corrispondenti alla Unita' Organizzativa trovati in ACL");
			}
			else {
				// leggo il documento della struttura
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document uorDocument = xDoc.getDocument().getDocument();
				el = (Element)uorDocument.selectSingleNode("//struttura_interna");
				dcwCodAMM = el.attributeValue("cod_amm");
				dcwCodAOO = el.attributeValue("cod_aoo");
				// recupero le informazioni dalla gerarchia della struttura
				int pdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
						selezione.getQueryResult(),
			      		0);
				Vector v = getRootHierInfoStruttura(connessione, pdoc, dcwCodAOO);
				// record usati nella segnatura:
				// 1. nome UO alto livello proprietaria documento
				// 2. indirizzo postale UO alto livello proprietaria documento
				nomiUO = Text.split((String)v.get(0), "#|#");
				mittenteNome = (String)nomiUO.get(0);
				indirizzoPostaleOrigine = (String)v.get(1);
				Vector tmpV = Text.split((String)v.get(2), "#|#");
				// Only the address part is used here; login and password are not needed because
				// nothing is mailed.
				emailFrom = (String)tmpV.get(0);
			}
			
			// recupero info persona proprietaria del documento
			count = selezione.Search("[persint_matricola]="+RPA, null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nResponsabile del documento non trovato in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' persone corrispondenti al responsabile del documento trovate in ACL");
			}
			else{
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document rpaDocument = xDoc.getDocument().getDocument();
				el = (Element)rpaDocument.selectSingleNode("//persona_interna");
				nomePersona = el.attributeValue("nome");
				cognomePersona = el.attributeValue("cognome");
				List l;
				l = rpaDocument.selectNodes("//persona_interna/recapito/email[@addr!='']");
				if (l != null && l.size() > 0) {
					emailPersona = ((Element)l.get(0)).attributeValue("addr", "");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='tel']");
				if (l != null && l.size() > 0) {
					telPersona = ((Element)l.get(0)).attributeValue("num");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='fax']");
				if (l != null && l.size() > 0) {
					faxPersona = ((Element)l.get(0)).attributeValue("num");
				}
				
	  		} // else count == 1
		}// try
		finally
		{
			connessione.restoreConnect();
		}
		
		// carico informazioni AOO che ha creato il documento
		Aoo aoo = null; codAMM = dcwCodAMM; codAOO = dcwCodAOO; denominazioneAOO = "";
		
		try
		{
	        // carico i dati sull'AOO che ha creato il documento
			log.debug("Interoperabilita.invioSegnaturaWSDestInt(): loading AOO information [dcwCodAMM: "+dcwCodAMM+", dcwCodAOO: "+dcwCodAOO+"]");
			aoo = new Aoo(connessione, dcwCodAMM, dcwCodAOO);
	        denominazioneAOO = aoo.getDenominazione();
	        // The Aoo address is used only when the hierarchy gave no certified email.
	        if (emailFrom == null || emailFrom.length() == 0) {
		        emailFrom = aoo.getEmailInvio();
	        }
		}
		catch(Exception ex)
		{
			log.info("Interoperabilita.invioSegnaturaWSDestInt(): not able to load AOO information [dcwCodAMM: "+dcwCodAMM+", dcwCodAOO: "+dcwCodAOO+"]. Got error: " +
					 ex.getMessage());
		}

		// imposto l'email di invio
		if (emailFrom == null) emailFrom = "";
		
		
		// costruisco template segnatura
		Segnatura segnaturaXml = Segnatura.creaSegnaturaXMLPerSpedizione(document, ENCODING, "", "",
						codAMM, codAOO, "", "", "",
						false, mittenteNome, nomiUO, nomePersona, cognomePersona, emailPersona,
						telPersona, faxPersona, indirizzoPostaleOrigine, denominazioneAOO);
		
		
		
		// Parte relativa all'invio del doc a destinatari interni attraverso WS
		
		// recupero info sugli allegati da inviare
		List lAllegati = document.selectNodes("//*[name()='xw:file']"+
		  	"[count(./*[name()='xw:file'])=0][not(@der_from)]");
  		// recupero gli elementi dei destinatari interni (uno x destinatario)
  		List destIntList = document.selectNodes("//extra/interop_webservice/dest_int" +
  				(destIntPosition > 0 ? ("[" + destIntPosition + "]") : ""));
  		
  		// restoreConn becomes true only after the switch to the structures database succeeds, so
  		// the finally block restores the connection only when it was actually switched.
  		boolean restoreConn = false;
  		File attachmentsZip = null;
  		// Signature bytes and service info are collected per destination at index j; a null info
  		// entry keeps both lists aligned for the save loop.
  		List<byte[]> segnatureInviate = new ArrayList<byte[]>();
  		List<String> info4Update = new ArrayList<String>();
  		// Keeps the unprefixed sender address, because emailFrom is rebuilt with a new
  		// wsi-destint_pos- prefix for each destination.
  		String originalEmailFrom = emailFrom;
  		
  		try
  		{
  		
  			// preparo file zip che sarà inviato (uguale) a tutti i destinatari interni
  			if (lAllegati.size() > 0) {
	  			log.info("Interoperabilita.invioSegnaturaWSDestInt(): zipping " + lAllegati.size() + " attachments using connection " + connessione.getConnection() + "...");
	  			// The zip is built before the connection switch and reused unchanged for every
	  			// destination; the finally block deletes it.
	  			attachmentsZip = zipAttachments(lAllegati, connessione);
  			}
	        
  			// connessione al db strutture
  			log.info("Interoperabilita.invioSegnaturaWSDestInt(): connecting to db '"+connessione.getDbStruttur()+"'");
  			connessione.connect(connessione.getDbStruttur());
  			restoreConn = true;
  			
  			// per ogni destinatario interno:
  			// carico informazioni dalla struttura di destinazione
  			// aggiorno la segnatura
  			// invio segnatura
  			//
  			// al termine dell'invio:
  			// salvo informazioni sul documento
  			for (int j = 0; j < destIntList.size(); j++)
  			{
  				log.info("Interoperabilita.invioSegnaturaWSDestInt(): sending document to internal destination " + (j+1) + "/" + destIntList.size());
  	  			
  				// recupero dati struttura di destinazione
  				Element destInt = (Element)destIntList.get(j);
  				// Only the exact value "si" puts this destination in the copy role; a missing
  				// attribute reads as "".
  				boolean cc = destInt.attributeValue("copia_conoscenza", "").equals("si");
  				String codUff = destInt.attributeValue("cod_uff", "");
  				log.info("Interoperabilita.invioSegnaturaWSDestInt(): loading internal office '" + codUff + "'");
  				Selezione selezione = new Selezione(connessione);
  				// Each destination office code must match exactly one internal structure;
  				// otherwise the whole loop aborts with the records unsaved.
  				int count = selezione.Search("[struint_coduff]=\""+codUff+"\"", null, "", 0, 0);
  				if (count == 0) throw new Exception("Impossibile effettuare l'invio telematico del documento: ufficio di destinazione non trovato in ACL!");
  				else if (count > 1) throw new Exception("Impossibile effettuare l'invio telematico del documento: pi\u00f9 documenti corrispondenti all'ufficio di destinazione trovati in ACL!");
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				XMLDocumento destUffDoc = xDoc.getDocument();
				// recupero l'indirizzo email
				Node uffEmail = destUffDoc.selectSingleNode("//email_certificata/@addr");
				if (uffEmail == null) uffEmail = destUffDoc.selectSingleNode("//email/@addr");
				if(uffEmail != null) emailTo = uffEmail.getText();
				else emailTo = "";
				// recupero il nome
				String destNome = destUffDoc.getRootElement().element("nome").getText();
				// recupero l'indirizzo di posta
				String destIndirizzo = "";
				// Example: text "Via Roma 1", cap "00100", comune "Roma", prov "RM" gives "Via
				// Roma 1 - 00100 Roma (RM)". With an empty cap the " - " already ends in a space,
				// so no second space is added: "Via Roma 1 - Roma (RM)".
				Element destIndirizzoEl = destUffDoc.getRootElement().element("indirizzo");
				if(destIndirizzoEl != null){
					destIndirizzo = destIndirizzoEl.getText();
					String comune = destIndirizzoEl.attributeValue("comune", "");
					String cap = destIndirizzoEl.attributeValue("cap", "");
					String prov = destIndirizzoEl.attributeValue("prov", "");
					String nazione = destIndirizzoEl.attributeValue("nazione ", "");
					if(cap.length() > 0 || comune.length() > 0 || prov.length() > 0){
						destIndirizzo += " - " + cap;
						if(comune.length() > 0){
							destIndirizzo += (!destIndirizzo.endsWith(" ") ? " " : "") + comune;
						}
						if(prov.length() > 0){
							destIndirizzo += (!destIndirizzo.endsWith(" ") ? " " : "") + "(" + prov + ")";
						}
					}
					if(nazione.length() > 0){
						destIndirizzo += " - " + nazione;
					}
				}
				// recupero eventuale referente
				String referente = destInt.attributeValue("nome_persona", "");
	  			// invio doc
				emailFrom = "wsi-destint_pos-"+ (j + 1) +" "+originalEmailFrom;
				// These setters overwrite the destination fields of the shared signature, so each
				// iteration replaces what the previous one wrote.
				segnaturaXml.impostaIndirizzoTelematicoOrigine(emailFrom);
				segnaturaXml.impostaIndirizzoTelematicoDestinazione(emailTo);
				segnaturaXml.impostaIndirizzoDestinatario(destIndirizzo, cc);
				segnaturaXml.impostaNomeDestinatario(destNome, cc);
				segnaturaXml.impostaReferenteDestinatario(referente, cc);
				log.info("Interoperabilita.invioSegnaturaWSDestInt(): ****************** sending document using web services");
				// The remote key is cod_amm directly followed by cod_aoo of the destination
				// office, e.g. "A1" and "B2" give "A1B2"; it selects the service URL and prefixes
				// every extra parameter name.
				String remoteCodAmmAoo = destUffDoc.getRootElement().attributeValue("cod_amm", "") + destUffDoc.getRootElement().attributeValue("cod_aoo", "");
				// The extra parameters tell the receiving side the responsible office and person
				// and the operator who sent the document; each value is escaped because it sits
				// inside a double-quoted attribute.
				String callResult = invioSegnaturaConWebServices(remoteCodAmmAoo, segnaturaXml.asXML(), attachmentsZip,
				        new String(
				        "<?xml version=\"1.0\" encoding=\""+ENCODING+"\"?>" +
				        "<extra_param_list>" +
				        " <param name=\""+remoteCodAmmAoo+".segnatura.rpa.cod_uff\" value=\""+ escapeXmlAttr(codUff) + "\"/>" +
				        " <param name=\""+remoteCodAmmAoo+".segnatura.rpa.nome_uff\" value=\""+ escapeXmlAttr(destInt.attributeValue("nome_uff", "")) + "\"/>" +
                        " <param name=\""+remoteCodAmmAoo+".segnatura.rpa.cod_persona\" value=\""+ escapeXmlAttr(destInt.attributeValue("cod_persona", "")) + "\"/>" +
                        " <param name=\""+remoteCodAmmAoo+".segnatura.rpa.nome_persona\" value=\""+ escapeXmlAttr(destInt.attributeValue("nome_persona", "")) + "\"/>" +
                        " <param name=\""+remoteCodAmmAoo+".segnatura.operatore.uff\" value=\""+ escapeXmlAttr(opNomeUff) + "\"/>" +
                        " <param name=\""+remoteCodAmmAoo+".segnatura.operatore.nome\" value=\""+ escapeXmlAttr(opNomePersona) + "\"/>" +
				        "</extra_param_list>"));
				// An ERROR answer ends the loop with an exception; later destinations are not sent
				// and the save section is skipped.
				if (callResult.startsWith("ERROR: ")) {
					String errorMsg = callResult.substring(7);
					log.error("Interoperabilita.invioSegnaturaWSDestInt(): error sending document using web services: " + errorMsg);
					throw new Exception("Errore nell'invio telematico del documento: " + errorMsg);
				}
				log.info("Interoperabilita.invioSegnaturaWSDestInt(): ****************** document sent");
				// The bytes are taken after this destination's settings were applied, so each
				// stored copy matches what that destination received.
				segnatureInviate.add(segnaturaXml.getBytes());
				if (callResult.startsWith("INFO: ")) {
					info4Update.add(callResult.substring(6));
				}
				else {
					info4Update.add(null);
				}
  			} // for che continua su destInt
  		}catch(Exception ex){
			log.error("Interoperabilita.invioSegnaturaWSDestInt(): got exception sending document:", ex);
			throw ex;
  		}finally{
  			if(restoreConn){
  				connessione.restoreConnect();
  			}
  			// The zip is deleted whether the loop finished or threw; deleteOnExit set at creation
  			// remains a fallback if this delete fails.
  			if(attachmentsZip != null){
				log.debug("Interoperabilita.invioSegnaturaWSDestInt(): deleting tmp file: " + attachmentsZip.getAbsolutePath());
				log.debug("Interoperabilita.invioSegnaturaWSDestInt(): deleting "+((attachmentsZip.delete()) ? "done" : "failed"));
  			}
  		}
  		
  		
  		
  		// Parte relativa al salvataggio delle segnature inviate nel documento
		
		log.info("Interoperabilita.invioSegnaturaWSDestInt(): saving signatures into document " + physDoc + " (physDoc)");
		xDoc = null;
		try
		{
			int lalAttemps = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockAttemps", "10"));
			int lalDelay = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockDelay", "6000"));
			xDoc = new XmlDoc(null, -1, physDoc, connessione);
			xDoc.loadAndLock(lalAttemps, lalDelay);
			document = xDoc.getDocument().getDocument();
	  		// The same positional filter is applied to the locked copy, so index j here must refer
	  		// to the same dest_int as in the sending loop.
	  		destIntList = document.selectNodes("//extra/interop_webservice/dest_int" +
	  				(destIntPosition > 0 ? ("[" + destIntPosition + "]") : ""));
			String dataCorrente = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String oraCorrente = new SimpleDateFormat("HH:mm:ss").format(new Date());
	
			for (int j = 0; j < destIntList.size(); j++)
  			{
				log.info("Interoperabilita.invioSegnaturaWSDestInt(): updating internal destination " + (j+1) + "/" + destIntList.size());
	
				Element destInt = (Element)destIntList.get(j);
		
				// Each destination gets its own Segnatura.xml attachment and its own
				// interoperabilita record.
				String id = connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(), 
						segnatureInviate.get(j),
						"Segnatura.xml");
				
				String info = info4Update.get(j);
				Element interop = DocumentHelper.createElement("interoperabilita");
				interop.addAttribute("name", id);
				interop.addAttribute("title", "Segnatura.xml");
				interop.addAttribute("data", dataCorrente);
				interop.addAttribute("ora", oraCorrente);
				interop.addAttribute("info", info!=null && info.length()!=0 ? info : "Invio Telematico (Segnatura.xml)");
				
				destInt.add(interop);
  			}
			
			xDoc.save();
		}
		catch(Exception e)
		{
			log.error("Interoperabilita.invioSegnaturaWSDestInt(): got exception:", e);
			if(xDoc!=null){
				xDoc.unlock();
			}
			throw new Exception("Errore durante il salvataggio per l'aggiornamento delle informazioni di invio segnatura.", e);
		}
		
		document = null;
        Document uorDocument = null, rpaDocument = null;
        
		log.info("Interoperabilita.invioSegnaturaWSDestInt(): ****************** method end");
        
	} // invioSegnaturaWSDestInt
	
	/**
	 * Esegue l'escape di un valore da inserire in un attributo xml.
	 */
	private static String escapeXmlAttr(String value)
	{
		// A null value becomes the text "null". The ampersand is replaced first so the ampersands
		// of the later entities are not escaped again; e.g. a"b<c becomes a&quot;b&lt;c.
		// Apostrophes are left unchanged, since the caller wraps every value in double quotes.
		if (value == null) return "null";
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Invio elettronico di un documento con PEC multiplo, attraverso:
	 * Segnatura.xml - messaggio xml con appositi dati;
	 * Allegati vari (forniti dal documento).
	 * Il (MIME) messaggio ottenuto viene inviato a tutti
	 * i riferimenti esterni del documento.
	 * 
	 * @param connessione
	 * @param physDoc
	 * @throws Exception
	 */
	public static void invioSegnaturaPECMultiplo(Connessione connessione, int physDoc) throws Exception
	{
		// Builds one message per external reference, saves the interoperabilita records of all
		// built messages, and only then sends, removing the record of any reference whose send
		// fails. Problems with one reference (empty address, build error, record error, send
		// error) are logged and skip it rather than aborting. The null entries in
		// segnatureDaInviare and emailDaInviare keep both lists aligned with the reference index j
		// across all three loops.
		Element el;
		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): ****************** method start");
		log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): connessione: " + connessione);
		log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): physDoc: " + physDoc);
		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): loading document " + physDoc + " (physDoc)");
		XmlDoc xDoc = new XmlDoc(null, -1, physDoc, connessione);
		xDoc.load();
        Document document = xDoc.getDocument().getDocument();
		
        String login = "";
        String password = "";
		String emailFrom = null, host = null, emailTo = null, codAMM = null, codAOO = null, protocol = null;
		int port = -1;
		el = (Element)document.selectSingleNode("//rif_interni/rif"+"[@diritto='RPA']");
		String UOR = el.attributeValue("cod_uff");
		String RPA = el.attributeValue("cod_persona");
		String complete_num_prot = document.getRootElement().attributeValue("num_prot");
		
		el = document.getRootElement().element("oggetto");
		String oggetto = el.getText();

		String mittenteNome = "";
		String nomePersona = "";
		String cognomePersona = "";
		String emailPersona = "";
		String telPersona = "";
		String faxPersona = "";
		String dcwCodAMM, dcwCodAOO;
		Vector nomiUO;
		String indirizzoPostaleOrigine;

		try
		{
			connessione.connect(connessione.getDbStruttur());
			Selezione selezione = new Selezione(connessione);
			int count = selezione.Search("[struint_coduff]=\""+UOR+"\"", null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nUnita' Organizzativa non trovata in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' documenti corrispondenti alla Unita' Organizzativa trovati in ACL");
			}
			else {
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document uorDocument = xDoc.getDocument().getDocument();
				el = (Element)uorDocument.selectSingleNode("//struttura_interna");
				dcwCodAMM = el.attributeValue("cod_amm");
				dcwCodAOO = el.attributeValue("cod_aoo");
				int pdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
						selezione.getQueryResult(),
			      		0);
				Vector v = getRootHierInfoStruttura(connessione, pdoc, dcwCodAOO);
				nomiUO = Text.split((String)v.get(0), "#|#");
				mittenteNome = (String)nomiUO.get(0);
				indirizzoPostaleOrigine = (String)v.get(1);
				Vector tmpV = Text.split((String)v.get(2), "#|#");
		        emailFrom = (String)tmpV.get(0);
		        if (tmpV.size() > 2) {
		        	login = (String)tmpV.get(1);
		        	password = (String)tmpV.get(2);
		        }
			}
			count = selezione.Search("[persint_matricola]="+RPA, null, "", 0, 0);
			if (count == 0) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nResponsabile del documento non trovato in ACL");
			}
			else if (count > 1) {
				throw new Exception("Impossibile effettuare l'invio telematico del documento.\nPiu' persone corrispondenti al responsabile del documento trovate in ACL");
			}
			else {
				xDoc = new XmlDoc(selezione.getSelId(), 0, -1, connessione);
				xDoc.load();
				Document rpaDocument = xDoc.getDocument().getDocument();
				el = (Element)rpaDocument.selectSingleNode("//persona_interna");
				nomePersona = el.attributeValue("nome");
				cognomePersona = el.attributeValue("cognome");
				List l;
				l = rpaDocument.selectNodes("//persona_interna/recapito/email[@addr!='']");
				if (l != null && l.size() > 0) {
					emailPersona = ((Element)l.get(0)).attributeValue("addr", "");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='tel']");
				if (l != null && l.size() > 0) {
					telPersona = ((Element)l.get(0)).attributeValue("num");
				}
				l = rpaDocument.selectNodes("//persona_interna/recapito/telefono[@num!=''][@tipo='fax']");
				if (l != null && l.size() > 0) {
					faxPersona = ((Element)l.get(0)).attributeValue("num");
				}
	  		}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			connessione.restoreConnect();
		}

		// Here Aoo codes replace the ACL codes when non-empty, and an Aoo failure is rethrown,
		// because the SMTP settings come from it.
		Aoo aoo = null; codAMM = dcwCodAMM; codAOO = dcwCodAOO; String denominazioneAOO = "";
		try
		{
			log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): loading AOO information [dcwCodAMM: "+dcwCodAMM+", dcwCodAOO: "+dcwCodAOO+"]");
			aoo = new Aoo(connessione, dcwCodAMM, dcwCodAOO);
	        if (aoo.getCodAMM() != null && aoo.getCodAMM().length() > 0) {
		        codAMM = aoo.getCodAMM();
	        }
	        if (aoo.getCodAOO() != null && aoo.getCodAOO().length() > 0) {
		        codAOO = aoo.getCodAOO();
	        }
	        host	 = aoo.getHostInvio();
	        port	 = aoo.getPortInvio();
	        protocol = aoo.getProtocolInvio();
	        denominazioneAOO = aoo.getDenominazione();
	        if (emailFrom == null || emailFrom.length() == 0) {
		        emailFrom = aoo.getEmailInvio();
		        login = aoo.getLoginInvio();
		        password = aoo.getPasswordInvio();
	        }
	        else if (login.length() == 0) {
		        login = aoo.getLoginInvio();
		        password = aoo.getPasswordInvio();
	        }
		}
		catch(Exception ex)
		{
			throw ex;
		}

		if (emailFrom == null) emailFrom = "";
		
		// The sender address is set once; destination fields are filled in per reference inside
		// the loop.
		Segnatura segnaturaXml = Segnatura.creaSegnaturaXMLPerSpedizione(document, ENCODING, emailFrom, "",
						codAMM, codAOO, "", "", "",
						false, mittenteNome, nomiUO, nomePersona, cognomePersona, emailPersona,
						telPersona, faxPersona, indirizzoPostaleOrigine, denominazioneAOO);

		boolean cc = false;
		String destNome;
		String destIndirizzo;
		String referente;
		List<byte[]> segnatureDaInviare = new ArrayList<byte[]>();
		List<MimeMessage> emailDaInviare = new ArrayList<MimeMessage>();
  		
		// genero email per invio effettivo
		
		// leggo allegati
		List lAllegati = document.selectNodes("//*[name()='xw:file']"+
		  	"[count(./*[name()='xw:file'])=0][not(@der_from)]");
  		// recupero gli elementi riferimento esterno    
        List rifEstList = document.selectNodes("//rif_esterni/rif");

        // sessione di posta per l'invio
        Session ss = buildMailSession(protocol, host, port, login, password);

        // costruisco email per tutti destinatari esterni (un email x destinatario)
		for (int j = 0; j < rifEstList.size(); j++)
		{
			MimeMessage msg = null;
			try
			{
				log.info("Interoperabilita.invioSegnaturaPECMultiplo(): building mail for sending document to external destination " + (j+1) + "/" + rifEstList.size());
				
				// recupero dati riferimento esterno
				el = (Element)rifEstList.get(j);
				// Only the exact value "si" puts this reference in the copy role.
				cc = el.attributeValue("copia_conoscenza", "").equals("si");

				Element emailCertificataEl = el.element("email_certificata");
				if (emailCertificataEl != null) {
					emailTo = emailCertificataEl.attributeValue("addr", "");
				}
				else {
					Element indirizzoEl = el.element("indirizzo");
					if (indirizzoEl != null) {
						emailTo = indirizzoEl.attributeValue("email", "") + ";";
						emailTo = emailTo.substring(0, emailTo.indexOf(";"));
					}
					else {
						emailTo = "";
					}
				}
				// A reference with no usable address gets null in both lists, so no record is
				// saved and no mail is sent for it.
				if (emailTo.length() == 0) {
					log.info("Interoperabilita.invioSegnaturaPECMultiplo(): skipping external destination " + (j+1) + "/" + rifEstList.size() + " - empty email address");
					segnatureDaInviare.add(null);
					emailDaInviare.add(null);
					continue;
				}
				
				destNome = el.element("nome").getText();
				destIndirizzo = "";
				Element el1 = el.element("indirizzo");
				if (el1 != null) {
				  destIndirizzo = el1.getText();
				}
				
				referente = "";
				el1 = el.element("referente");
				if (el1 != null) {
				  referente = el1.attributeValue("nominativo");
				}

				// These setters overwrite the destination fields of the shared signature with this
				// reference's data.
				segnaturaXml.impostaIndirizzoTelematicoDestinazione(emailTo);
				segnaturaXml.impostaIndirizzoDestinatario(destIndirizzo, cc);
				segnaturaXml.impostaNomeDestinatario(destNome, cc);
				segnaturaXml.impostaReferenteDestinatario(referente, cc);
				
				// creo singolo email
				log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): creating email message...");
				msg = new MimeMessage(ss);
				msg.setFrom(new InternetAddress(emailFrom));
				InternetAddress[] address = {new InternetAddress(emailTo)};
				msg.setRecipients(Message.RecipientType.TO,	address);
				// The subject index is the 0-based reference position j.
				msg.setSubject(complete_num_prot+"("+j+") "+prepareObj4EmailSubject(oggetto));
		
				Multipart mp = new MimeMultipart();
				
				MimeBodyPart mbp = new MimeBodyPart();
				log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): adding signature file to message...");
				log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): segnaturaXml:\r\n\n" + segnaturaXml.asXML() + "\n");
				// segnaturaXml.getBytes() is read right after this reference's settings; the copy
				// stored for the record is read again at the end of the iteration with no change
				// in between.
				mbp.setDataHandler(new DataHandler(new BytesDataSource(segnaturaXml.getBytes(), "text/xml")));
				mbp.setHeader("Content-Type", "text/xml; name=Segnatura.xml");
				mp.addBodyPart(mbp);
				
				log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): adding doc's attachments to message...");
				FileNameMap fnmap = URLConnection.getFileNameMap();
				for (int i=0; i<lAllegati.size(); i++)
				{
					el = (Element)lAllegati.get(i);
					if (el.attributeValue("name") != null) {
						String id = ((Element)lAllegati.get(i)).attributeValue("name");
						
						log.debug("Interoperabilita.invioSegnaturaPECMultiplo(): adding file '" + id + "'...");
						
						String mime = fnmap.getContentTypeFor(id);
						if (mime == null)
							mime = Mime.ext2ContentType(id);
						BinData binData = connessione.getBroker().getAttachData(connessione.getConnection(), connessione.getDb(), id);
						int dataOffset = 0;
						while (binData.content[dataOffset]!=0) dataOffset++;
						ByteArrayOutputStream ba = new ByteArrayOutputStream();
						ba.write(binData.content, ++dataOffset, binData.length);
						byte[] fdata = ba.toByteArray();
						
						mbp = new MimeBodyPart();
						mbp.setDataHandler(new DataHandler(new BytesDataSource(fdata, mime)));
						mbp.setHeader("Content-Type", mime);
						mbp.setHeader("Content-Disposition", 
								"attachment; filename=\""+id+"\"");
						mp.addBodyPart(mbp);
					}
				}
				
				msg.setContent(mp);
			}
			catch (Exception e)
			{
				// A build error skips only this reference; the null placeholders keep the later
				// indices aligned.
				log.error("Interoperabilita.invioSegnaturaPECMultiplo(): skipping external destination " + (j+1) + "/" + rifEstList.size() + " - error", e);
				emailDaInviare.add(null);
				segnatureDaInviare.add(null);
				continue;
			}
			emailDaInviare.add(msg);
			segnatureDaInviare.add(segnaturaXml.getBytes());
		} // chiudo for di email
		
		
    	// salvo le segnature nel documento
		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): saving signatures into document " + physDoc + " (physDoc)");
		xDoc = null;
		
		// The lock settings are parsed outside the try so they are also available to the rollback
		// in the sending loop.
		int lalAttemps = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockAttemps", "10"));
		int lalDelay = Integer.parseInt(Response.readProperty("apps", "xdocway", "loadAndLockDelay", "6000"));
		try
		{
			xDoc = new XmlDoc(null, -1, physDoc, connessione);
			xDoc.loadAndLock(lalAttemps, lalDelay);
			document = xDoc.getDocument().getDocument();
	  		// The references are read again from the locked copy; their order must match the
	  		// building loop because index j links each record to its message.
	  		rifEstList = document.selectNodes("//rif_esterni/rif");
			String dataCorrente = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String oraCorrente = new SimpleDateFormat("HH:mm:ss").format(new Date());
	
			for (int j = 0; j < rifEstList.size(); j++)
  			{
				log.info("Interoperabilita.invioSegnaturaPECMultiplo(): updating destination " + (j+1) + "/" + rifEstList.size());
	
				Element rifEst = (Element)rifEstList.get(j);
				
				try{
					// A null signature marks a reference skipped while building; nothing is stored
					// for it.
					if (segnatureDaInviare.get(j) == null) {
						log.info("Interoperabilita.invioSegnaturaPECMultiplo(): skipping update for external destination " + (j+1) + "/" + rifEstList.size());
						continue;
					}
					String id = connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(), 
							segnatureDaInviare.get(j),
							"Segnatura.xml");
					
					Element interop = DocumentHelper.createElement("interoperabilita");
					interop.addAttribute("name", id);
					interop.addAttribute("title", "Segnatura.xml");
					interop.addAttribute("data", dataCorrente);
					interop.addAttribute("ora", oraCorrente);
					interop.addAttribute("info", "Invio Telematico (Segnatura.xml)");
	
					rifEst.add(interop);
				}catch(Exception e){
					// If storing the record fails, the message is dropped so no mail goes out
					// without a matching record.
					emailDaInviare.set(j, null);
					log.error("Interoperabilita.invioSegnaturaPECMultiplo(): skipping update for external destination " + (j+1) + "/" + rifEstList.size() + " - error", e);
				}
  			}
			
			// One save writes the records of all references before any mail is sent.
			xDoc.save();
		}
		catch(Exception e)
		{
			log.error("Interoperabilita.invioSegnaturaPECMultiplo(): got exception:", e);
			if(xDoc!=null){
				xDoc.unlock();
			}
			throw new Exception("Errore durante il salvataggio per l'aggiornamento delle informazioni di invio segnatura.", e);
		}

		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): ****************** sending document");
		// invio effettivo messaggi email
        for (int j = 0; j < rifEstList.size(); j++)
        {
			log.info("Interoperabilita.invioSegnaturaPECMultiplo(): sending document to external destination " + (j+1) + "/" + rifEstList.size());
        	MimeMessage msg = null;
        	try{
	        	
	        	msg = emailDaInviare.get(j);
	        	if(msg == null){
	        		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): skipping email for external destination " + (j+1) + "/" + rifEstList.size());
	        		continue;
	        	}
	
	        	msg.setSentDate(new Date());
	
			    // The recipient is read back from the message only for the log line.
			    emailTo = msg.getRecipients(Message.RecipientType.TO)[0].toString();
				log.info("Interoperabilita.invioSegnaturaPECMultiplo(): sending email from \""+emailFrom+"\" to \""+emailTo+"\"");
				log.info("Interoperabilita.invioSegnaturaPECMultiplo(): subject: "+msg.getSubject());
				// A separate transport is opened and closed for each message.
				Transport tr = ss.getTransport(protocol);
				if (port != -1) {
					tr.connect(host, port, login, password);
				}
				else {
					tr.connect(host, login, password);
				}
				msg.saveChanges();
				try {
					tr.sendMessage(msg, msg.getAllRecipients());
				} finally {
					tr.close();
				}
				
				log.info("Interoperabilita.invioSegnaturaPECMultiplo(): email sent");
	        	
	        }catch (Exception e){
	        	log.error("Interoperabilita.invioSegnaturaPECMultiplo(): skipping email for external destination " + (j+1) + "/" + rifEstList.size() + " - error", e);
	        	
	        	// invio non riuscito: rimuovo l'ultima segnatura registrata per il destinatario
        		try{
					// A fresh locked load is done for each failed send. The last interoperabilita
					// under reference j is taken to be the one just added, so detaching it undoes
					// the record. If this cleanup fails, the error is logged, the lock released
					// and the loop continues with the next reference.
					xDoc = new XmlDoc(null, -1, physDoc, connessione);
					xDoc.loadAndLock(lalAttemps, lalDelay);
					document = xDoc.getDocument().getDocument();
			  		List tmpRifEstList = document.selectNodes("//rif_esterni/rif");
			  		Element rifEst = (Element)tmpRifEstList.get(j);
			  		List interopL = rifEst.elements("interoperabilita");
			  		Element elToDetach = (Element)interopL.get(interopL.size() - 1);
			  		elToDetach.detach();
		    		xDoc.save();
        		}catch(Exception e1){
        			log.error("Errore durante la rimozione della segnatura per il destintario (non essendo l'invio email riuscito): " + (j+1) + "/" + rifEstList.size(), e1);
        			if(xDoc != null){
        				xDoc.unlock();
        			}
        		}
	        	
	        }
		} // for su rif
		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): ****************** document sent");
		
        document = null;
        Document uorDocument = null, rpaDocument = null;
		
		log.info("Interoperabilita.invioSegnaturaPECMultiplo(): ****************** method end");
	}
	
    
    /**
     * Collects sender data from the hierarchy of the structure with physical number pdoc, keeping
     * only levels whose cod_aoo equals dcwCodAOO. Returns three strings: level names joined by
     * "#|#", a postal address, and the packed certified email (empty when none). Levels are
     * visited from the last result index down to 0. Names are appended in visiting order. A level
     * with non-empty address text replaces the address, and a non-empty certified address replaces
     * the email, so index 0 wins when it has them.
     */
    private static Vector getRootHierInfoStruttura(Connessione connessione, int pdoc, String dcwCodAOO) throws Exception
    {
        Vector v = new Vector();
        
        String nome = "";
        String email = "";
        String indirizzo = "";
        QueryResult qr = connessione.getBroker().findHier(connessione.getConnection(), connessione.getDbStruttur(), pdoc, 5);
        for (int i=qr.elements-1; i>=0; i--) {
            Doc doc = connessione.getBroker().getDoc(connessione.getConnection(), connessione.getDb(), qr, i, 0, "");
            Document document = DocumentHelper.parseText(doc.XML());
            Element struint = (Element)document.selectSingleNode("struttura_interna");
            // Every visited level must carry cod_aoo; a level without it makes equals run on null
            // and throw.
            if (struint.attributeValue("cod_aoo").equals(dcwCodAOO)) {
	            nome += "#|#"+struint.element("nome").getText();
	            Element el = struint.element("indirizzo");
	            if (el != null) {
	                String att;
	                // Example: text "Via X 1", cap "00100", comune "C", prov "P" gives "Via X 1 -
	                // 00100 - C - P". An empty text keeps the previous level's address and appends
	                // the parts to it.
	                if ((att = el.getText()) != null && att.length() > 0) indirizzo = att;
	                if ((att = el.attributeValue("cap")) != null && att.length() > 0) indirizzo += " - " + att;
	                if ((att = el.attributeValue("comune")) != null && att.length() > 0) indirizzo += " - " + att;
	                if ((att = el.attributeValue("prov")) != null && att.length() > 0) indirizzo += " - " + att;
	            }
	            el = struint.element("email_certificata");
	            if (el != null) {
	                String att;
	                if ((att = el.attributeValue("addr")) != null && att.length() > 0) {
		                // The value packs address, login and password as
		                // "addr#|#login#|#password". Callers split it on "#|#" and read login and
		                // password only when there are more than two parts. A missing attribute is
		                // written as an empty string.
		                email = att + "#|#"+el.attributeValue("login", "")+"#|#"+el.attributeValue("password", "");
	                }
	            }
            }
        }
        
        // Cuts the leading "#|#" (3 characters). If no level matched, nome is empty and substring
        // throws, so at least one level with the same cod_aoo is required.
        v.add(nome.substring(3));
        v.add(indirizzo);
        v.add(email);
        
        return v;
    }
    
    
	/**
	 * Invio di un messaggio di annullamento protocollazione
	 * ad un indirizzo di riferimento esterno.
	 * 
	 * @param connessione
	 * @param hDoc
	 * @return true se è stato inviato, altrimenti false
	 * @throws Exception
	 */
	public static boolean invioAnnullamentoProtocollazione(Connessione connessione, XMLDocumento hDoc) throws Exception
	{
		// Sends a cancellation message for a document that arrived with a Segnatura.xml record
		// under an external reference; without one it returns false and sends nothing. The message
		// goes to the first external reference: by email with the owning office's sender data in
		// email mode, or through elaboraAnnullamentoProtocollazione in web-service mode, where no
		// ACL or Aoo lookup is done. Unlike the other senders it records nothing on the document.
		Element el;
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		boolean useWebServices = apr.getProperty("interoperabilitaConWebServices", "no").equalsIgnoreCase("si");
		log.info("Interoperabilita.invioAnnullamentoProtocollazione(): ****************** method start");
		log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): connessione: " + connessione);
		log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): hDoc:\r\n\n" + hDoc.asXML() + "\n");
		log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): useWebServices: " + useWebServices);

		String motivo = "";
		String provvedimento = "";
		String emailFrom = "";
		String login = "";
		String password = "";
		String host = "";
		String protocol = "";
		int port = -1;
		
		String pneName = hDoc.getIUName();
		// The check matches a Segnatura.xml record under any external reference of the document,
		// not only the first.
		Element segnaturaEl = (Element)hDoc.selectSingleNode("//"+pneName+"/rif_esterni/rif/interoperabilita[@title='Segnatura.xml']");
		if (segnaturaEl == null) {
			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): draft not inserted using 'Segnatura.xml' --> returning false");
			return false;
		}
		
		String dcwCodAMM;
		String dcwCodAOO;
		
		if(!useWebServices){
			
			el = (Element)hDoc.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
			String UOR = el.attributeValue("cod_uff");
			
			try{
				log.info("Interoperabilita.invioAnnullamentoProtocollazione(): looking for struint '" + UOR + "'");
		
				connessione.connect(connessione.getDbStruttur());
			
				Selezione selezione = new Selezione(connessione);
				int count = selezione.Search("[struint_coduff]=\""+UOR+"\"", null, "", 0, 0);
				if (count == 0) {
					log.error("Interoperabilita.invioAnnullamentoProtocollazione(): struint '" + UOR + "' not found!");
					throw new Exception("Impossibile inviare notifica di annullamento.\nUnita' Organizzativa non trovata in ACL");
				}
				else if (count > 1) {
					log.error("Interoperabilita.invioAnnullamentoProtocollazione(): found " + count + " struint '" + UOR + "'!");
					throw new Exception("Impossibile inviare notifica di annullamento.\nPiu' documenti corrispondenti alla Unita' Organizzativa trovati in ACL");
				}
				
				log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): loading struint '" + UOR + "'");
		
				Documento documento = new Documento(selezione);
				Doc doc = documento.getDoc(0);
				Document uorDocument = XmlReplacer.mountXML("DUMMY", doc.XML());
				el = (Element)uorDocument.selectSingleNode("//struttura_interna");
				dcwCodAMM = el.attributeValue("cod_amm");
				dcwCodAOO = el.attributeValue("cod_aoo");

				log.info("Interoperabilita.invioAnnullamentoProtocollazione(): examining hierarchy of struint '" + UOR + "'");
		
				int pdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
					selezione.getQueryResult(), 0);
				Vector v = getRootHierInfoStruttura(connessione, pdoc, dcwCodAOO);
				Vector tmpV = Text.split((String)v.get(2), "#|#");
				emailFrom = (String)tmpV.get(0);
				if (tmpV.size() > 2) {
					login = (String)tmpV.get(1);
					password = (String)tmpV.get(2);
				}
				
			}
			catch(Exception e){
				log.error("Interoperabilita.invioAnnullamentoProtocollazione(): got exception:", e);
				throw e;
			}
			finally
			{
				connessione.restoreConnect();
			}
		
			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): looking for AOO '" + dcwCodAMM + "/" + dcwCodAOO + "'");
			// The Aoo is created outside the try, so a lookup failure propagates without the ACL
			// error log.
			Aoo aoo = new Aoo(connessione, dcwCodAMM, dcwCodAOO);
	        host	 = aoo.getHostInvio();
	        port	 = aoo.getPortInvio();
	        protocol = aoo.getProtocolInvio();
			if (emailFrom == null || emailFrom.length() == 0) {
				emailFrom = aoo.getEmailInvio();
				login = aoo.getLoginInvio();
				password = aoo.getPasswordInvio();
			}
			else if (login.length() == 0) {
				login = aoo.getLoginInvio();
				password = aoo.getPasswordInvio();
			}
		}
		
		log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): creating 'Annullamento.xml' document");

		String msgSubject = "Annullamento Protocollazione: "+prepareObj4EmailSubject(hDoc.getElementText("//oggetto", ""));
		
		org.w3c.dom.Document msgDocument = XMLDocument.createDocument(null, "AnnullamentoProtocollazione", null, dtdLocation);

		// The first external reference is the original sender; its CodiceAmministrazione,
		// CodiceAOO, n_prot and data_prot identify the registration being cancelled.
		el = (Element)hDoc.selectSingleNode("//"+pneName+"/rif_esterni/rif");
		
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.CodiceAmministrazione", el.attributeValue("CodiceAmministrazione"));
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.CodiceAOO", el.attributeValue("CodiceAOO"));
		
		String n_prot = el.attributeValue("n_prot");
		// Keeps the text after the last '-', e.g. "X-Y-42" gives "42"; with no '-' the index
		// becomes 0 and the whole value is kept.
		n_prot = n_prot.substring(n_prot.lastIndexOf("-") + 1);
		
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.NumeroRegistrazione", n_prot);
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.DataRegistrazione", XmlReplacer.normalizeDateForAIPA(el.attributeValue("data_prot")));
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Motivo", motivo);
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Provvedimento", provvedimento);
		
		if (useWebServices) {

			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): sending 'Annullamento.xml' using web services");

			// la posizione del rif./dest. originale è indicata nell'indirizzo email certificata
			Element emailCertificata = el.element("email_certificata");
			String address = emailCertificata.attributeValue("addr", "");
			if (!address.startsWith("wsi-rif_pos-") && !address.startsWith("wsi-destint_pos-")) {
				log.error(
						"Interoperabilita.invioAnnullamentoProtocollazione(): original document's rif./dest. position not found! Rif.'s xml is:\r\n\n" +
						el.asXML() + "\n");
				throw new Exception("Posizione del riferimento esterno/destinatario interno da aggiornare nel documento originale non trovata!");
			}

			// The prefixed address is passed as the position argument, and CodiceAmministrazione
			// plus CodiceAOO of the reference select the service URL.
			if(!invioAnnullamentoProtocollazioneConWebServices(XMLDocument.toDocument(msgDocument, ENCODING, true), address,
					el.attributeValue("CodiceAmministrazione", "")+el.attributeValue("CodiceAOO", ""))){
				log.error("Interoperabilita.invioAnnullamentoProtocollazione(): error sending 'Annullamento.xml' using web services!");
				throw new Exception("Errore nell'invio dell'annullamento della protocollazione!");
			}
			
		}
		else {
			
	        Session ss = buildMailSession(protocol, host, port, login, password);
	
	        String destAddress = el.element("email_certificata").attributeValue("addr");
			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): sending email message from \""+emailFrom+"\" to \""+destAddress+"\"");
			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): subject: "+msgSubject);
			log.debug("Interoperabilita.invioAnnullamentoProtocollazione(): Annullamento.xml:\r\n\n" + XMLDocument.toDocument(msgDocument, ENCODING, true) + "\n");
			
			MimeMessage msg = new MimeMessage(ss);
			msg.setFrom(new InternetAddress(emailFrom));
			InternetAddress[] address = {new InternetAddress(destAddress)};
			msg.setRecipients(Message.RecipientType.TO,	address);
			msg.setSubject(msgSubject);
			Multipart mp = new MimeMultipart();
			
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(new BytesDataSource(XMLDocument.toDocument(msgDocument, ENCODING, true).getBytes(), "text/xml")));
			mbp.setHeader("Content-Type", "text/xml; name=Annullamento.xml");
			mp.addBodyPart(mbp);
			
			msg.setContent(mp);
			
			msg.setSentDate(new Date());
		
			Transport tr = ss.getTransport(protocol);
			if (port != -1) {
				tr.connect(host, port, login, password);
			}
			else {
				tr.connect(host, login, password);
			}
			msg.saveChanges();
			try {
				tr.sendMessage(msg, msg.getAllRecipients());
			} finally {
				tr.close();
			}
	
			log.info("Interoperabilita.invioAnnullamentoProtocollazione(): message sent");
		}

		log.info("Interoperabilita.invioAnnullamentoProtocollazione(): ****************** method end");
		
		return true;
	}
	
	
	/**
	 * Invio di un messaggio di conferma protocollazione
	 * ad un indirizzo di riferimento esterno.
	 * 
	 * @param connessione
	 * @param physDoc
	 * @return true se è stato inviato, altrimenti false
	 * @throws Exception
	 */
	public static boolean invioConfermaProtocollazione(Connessione connessione, int physDoc) throws Exception
	{
		// Sends a receipt confirmation for a document that arrived with a Segnatura.xml record,
		// found by physical number. The message carries this side's registration (codes, number,
		// date) and the sender's registration read from the first external reference. After
		// sending by email or through elaboraConfermaProtocollazione it stores Conferma.xml as an
		// attachment and records it under the first external reference, using broker XMLCommand
		// load-with-lock and save instead of XmlDoc.
		Element el;

		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		boolean useWebServices = apr.getProperty("interoperabilitaConWebServices", "no").equalsIgnoreCase("si");
		log.info("Interoperabilita.invioConfermaProtocollazione(): ****************** method start");
		log.debug("Interoperabilita.invioConfermaProtocollazione(): connessione: " + connessione);
		log.debug("Interoperabilita.invioConfermaProtocollazione(): physDoc: " + physDoc);
		log.debug("Interoperabilita.invioConfermaProtocollazione(): useWebServices: " + useWebServices);
		
		String emailFrom = "";
		String login = "";
		String password = "";
		String host = "";
		String protocol = "";
		int port = -1;

		log.info("Interoperabilita.invioConfermaProtocollazione(): loading document " + physDoc + " (physDoc)");

		Documento documento = new Documento(connessione);
		Doc doc = documento.getPhysDoc(physDoc);
		Document hDoc = XmlReplacer.mountXML("DUMMY", doc.XML());

	    // The document root element name is read from the mounted XML, with "doc" as the default,
	    // and scopes the XPath queries below.
	    String pneName = XmlReplacer.getDocPneName(hDoc, "doc");
		Element segnaturaEl = (Element)hDoc.selectSingleNode("//"+pneName+"/rif_esterni/rif/interoperabilita[@title='Segnatura.xml']");
		if (segnaturaEl == null) {
			log.info("Interoperabilita.invioConfermaProtocollazione(): draft not inserted using 'Segnatura.xml' --> returning false");
			return false;
		}
		
		String dcwCodAMM;
		String dcwCodAOO;
		
		el = (Element)hDoc.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
		String UOR = el.attributeValue("cod_uff");
		
		try{
			log.info("Interoperabilita.invioConfermaProtocollazione(): looking for struint '" + UOR + "'");
		
			connessione.connect(connessione.getDbStruttur());
			
			Selezione selezione = new Selezione(connessione);
			int count = selezione.Search("[struint_coduff]=\""+UOR+"\"", null, "", 0, 0);
			if (count == 0) {
				log.error("Interoperabilita.invioConfermaProtocollazione(): struint '" + UOR + "' not found!");
				throw new Exception("Impossibile inviare notifica di annullamento.\nUnita' Organizzativa non trovata in ACL");
			}
			else if (count > 1) {
				log.error("Interoperabilita.invioConfermaProtocollazione(): found " + count + " struint '" + UOR + "'!");
				throw new Exception("Impossibile inviare notifica di annullamento.\nPiu' documenti corrispondenti alla Unita' Organizzativa trovati in ACL");
			}
			else {
			
				log.debug("Interoperabilita.invioConfermaProtocollazione(): loading struint '" + UOR + "'");
		
				documento = new Documento(selezione);
				doc = documento.getDoc(0);
				Document uorDocument = XmlReplacer.mountXML("DUMMY", doc.XML());
				el = (Element)uorDocument.selectSingleNode("//struttura_interna");
				dcwCodAMM = el.attributeValue("cod_amm");
				dcwCodAOO = el.attributeValue("cod_aoo");

				// The hierarchy is read only in email mode; the web-service path needs just the
				// structure codes.
				if(!useWebServices){

					log.info("Interoperabilita.invioConfermaProtocollazione(): examining hierarchy of struint '" + UOR + "'");
	
					int pdoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(),
						selezione.getQueryResult(), 0);
					Vector v = getRootHierInfoStruttura(connessione, pdoc, dcwCodAOO);
					Vector tmpV = Text.split((String)v.get(2), "#|#");
					emailFrom = (String)tmpV.get(0);
					if (tmpV.size() > 2) {
						login = (String)tmpV.get(1);
						password = (String)tmpV.get(2);
					}
				}
				
			}
		}
		catch(Exception e){
			log.error("Interoperabilita.invioConfermaProtocollazione(): got exception:", e);
			throw e;
		}
		finally
		{
			connessione.restoreConnect();
		}
		
		// The ACL codes are the defaults; only email mode replaces them with non-empty Aoo codes.
		String codAMM = dcwCodAMM;
		String codAOO = dcwCodAOO;
		
		if(!useWebServices){
			
			log.info("Interoperabilita.invioConfermaProtocollazione(): looking for AOO '" + dcwCodAMM + "/" + dcwCodAOO + "'");
			Aoo aoo = new Aoo(connessione, dcwCodAMM, dcwCodAOO);
	        host	 = aoo.getHostInvio();
	        port	 = aoo.getPortInvio();
	        protocol = aoo.getProtocolInvio();
			if (aoo.getCodAMM() != null && aoo.getCodAMM().length() > 0) {
		        codAMM = aoo.getCodAMM();
	        }
	        if (aoo.getCodAOO() != null && aoo.getCodAOO().length() > 0) {
		        codAOO = aoo.getCodAOO();
	        }
			if (emailFrom == null || emailFrom.length() == 0) {
				emailFrom = aoo.getEmailInvio();
				login = aoo.getLoginInvio();
				password = aoo.getPasswordInvio();
			}
			else if (login.length() == 0) {
				login = aoo.getLoginInvio();
				password = aoo.getPasswordInvio();
			}
			
		}
		
		log.debug("Interoperabilita.invioConfermaProtocollazione(): creating 'Conferma.xml' document");

	    el = hDoc.getRootElement().element(pneName);
		String complete_num_prot = el.attributeValue("num_prot");
		// num_prot must have at least 13 characters, otherwise substring throws; the part after
		// them becomes the registration number.
		String num_prot = complete_num_prot.substring(13);
		
		
		// The index in parentheses is fixed at 0, matching the first external reference that
		// receives the confirmation.
		String msgSubject = "Conferma Ricezione: "+complete_num_prot+"(0) "+prepareObj4EmailSubject(el.element("oggetto").getText());
		
		org.w3c.dom.Document msgDocument = XMLDocument.createDocument(null, "ConfermaRicezione", null, dtdLocation);

		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.CodiceAmministrazione", codAMM);
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.CodiceAOO", codAOO);
		
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.NumeroRegistrazione", num_prot);
		XMLDocument.addElement(msgDocument.getDocumentElement(), "Identificatore.DataRegistrazione", 
				XmlReplacer.normalizeDateForAIPA(el.attributeValue("data_prot")));

		// From here el is the first external reference; its email_certificata is both the position
		// check and, in email mode, the destination.
		el = (Element)hDoc.selectSingleNode("//"+pneName+"/rif_esterni/rif");
		XMLDocument.addElement(msgDocument.getDocumentElement(), "MessaggioRicevuto.Identificatore.CodiceAmministrazione", el.attributeValue("CodiceAmministrazione"));
		XMLDocument.addElement(msgDocument.getDocumentElement(), "MessaggioRicevuto.Identificatore.CodiceAOO", el.attributeValue("CodiceAOO"));
		
		String n_prot = el.attributeValue("n_prot");
		n_prot = n_prot.substring(n_prot.lastIndexOf("-") + 1);
		
		XMLDocument.addElement(msgDocument.getDocumentElement(), "MessaggioRicevuto.Identificatore.NumeroRegistrazione", n_prot);
		XMLDocument.addElement(msgDocument.getDocumentElement(), "MessaggioRicevuto.Identificatore.DataRegistrazione",
				XmlReplacer.normalizeDateForAIPA(el.attributeValue("data_prot")));
		
		
		if(useWebServices){
			log.info("Interoperabilita.invioConfermaProtocollazione(): sending 'Conferma.xml' using web services");
			
			Element emailCertificata = el.element("email_certificata");
			String address = emailCertificata.attributeValue("addr", "");
			if(!address.startsWith("wsi-rif_pos-") && !address.startsWith("wsi-destint_pos-")){
				log.error("Interoperabilita.invioConfermaProtocollazione(): original document's rif./dest. position not found! Rif.'s xml is:\r\n\n" +
						el.asXML() + "\n");
				throw new Exception("Posizione del riferimento esterno/destinatario interno da aggiornare nel documento originale non trovata!");
			}
			
			if(!invioConfermaProtocollazioneConWebServices(
					XMLDocument.toDocument(msgDocument, ENCODING, true),
						address,
						el.attributeValue("CodiceAmministrazione", "")+el.attributeValue("CodiceAOO", ""))){
				log.error("Interoperabilita.invioConfermaProtocollazione(): error sending 'Conferma.xml' using web services!");
				throw new Exception("Errore nell'invio della conferma di protocollazione!");
			}
		}
		else{
			
			Session ss = buildMailSession(protocol, host, port, login, password);

			String destAddress = el.element("email_certificata").attributeValue("addr");
			log.info("Interoperabilita.invioConfermaProtocollazione(): sending email message from \""+emailFrom+"\" to \""+destAddress+"\"");
			log.info("Interoperabilita.invioConfermaProtocollazione(): subject: "+msgSubject);
			log.debug("Interoperabilita.invioConfermaProtocollazione(): Conferma.xml:\r\n\n" + XMLDocument.toDocument(msgDocument, ENCODING, true) + "\n");
			
			MimeMessage msg = new MimeMessage(ss);
			msg.setFrom(new InternetAddress(emailFrom));
			InternetAddress[] address = {new InternetAddress(destAddress)};
			msg.setRecipients(Message.RecipientType.TO,	address);
			msg.setSubject(msgSubject);
			Multipart mp = new MimeMultipart();
			
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(new BytesDataSource(XMLDocument.toDocument(msgDocument, ENCODING, true).getBytes(), "text/xml")));
			mbp.setHeader("Content-Type", "text/xml; name=Conferma.xml");
			mp.addBodyPart(mbp);
			
			msg.setContent(mp);
			
			msg.setSentDate(new Date());
		
			Transport tr = ss.getTransport(protocol);
			if (port != -1) {
				tr.connect(host, port, login, password);
			}
			else {
				tr.connect(host, login, password);
			}
			msg.saveChanges();
			try {
				tr.sendMessage(msg, msg.getAllRecipients());
			} finally {
				tr.close();
			}
	
			log.info("Interoperabilita.invioConfermaProtocollazione(): message sent");
		}

		
		log.info("Interoperabilita.invioConfermaProtocollazione(): adding \"Conferma.xml\" to document " + physDoc + " (physDoc)");
		// The lock code stays empty until the locked load succeeds; the catch uses it to release
		// the lock.
		String theLock = "";
		try
		{
			// The load command locks the document; the lock code and the content offsets are
			// parsed from the broker's response.
			XMLCommand theCommand = new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, physDoc);
			String xresponse = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
			theLock = XMLCommand.getLockCode(xresponse);
			String xml = xresponse.substring(XMLCommand.getBstContentStartOffset(xresponse), XMLCommand.getBstContentStopOffset(xresponse));

			// The confirmation is stored as an attachment before the document is edited, so its id
			// can be written into the record.
			String id = connessione.getBroker().addAttach(connessione.getConnection(), connessione.getDb(), 
					XMLDocument.toDocument(msgDocument, ENCODING, true).getBytes(),

					"Conferma.xml");
			String dataCorrente = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String oraCorrente = new SimpleDateFormat("HH:mm:ss").format(new Date());
			
			Document document = XmlReplacer.mountXML("DUMMY", xml);
			List l = document.selectNodes("//rif_esterni/rif");
			el = (Element)l.get(0);
			Element el1 = DocumentHelper.createElement("interoperabilita");
			el1.addAttribute("name", id);
			el1.addAttribute("title", "Conferma.xml");
			el1.addAttribute("data", dataCorrente);
			el1.addAttribute("ora", oraCorrente);
			el1.addAttribute("info", "Invio Conferma Protocollazione (Conferma.xml)");
	
			el.add(el1);
			
			// The edited XML is unmounted and saved with the lock code from the load, in ENCODING.
			xml = XmlReplacer.unmountXML(document, "DUMMY");
	
			theCommand = new XMLCommand(XMLCommand.SaveDocument, XMLCommand.SaveDocument_Save, physDoc, xml, "", "", theLock);
        	theCommand.encoding = ENCODING;
	        connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
		}
		catch(Exception e)
		{
			log.error("Interoperabilita.invioConfermaProtocollazione(): got exception:", e);
			log.error("Interoperabilita.invioConfermaProtocollazione(): unlocking document");
			// The unlock command is built from the physical number and the lock code taken at load
			// time.
			XMLCommand theCommand = new XMLCommand(physDoc, theLock);
            connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString());
			throw new Exception("Errore durante il salvataggio per l'aggiornamento delle informazioni di invio conferma protocollazione.", e);
		}

		hDoc = null;
		Document uorDocument = null;
		doc = null;
		documento = null;
		
		log.info("Interoperabilita.invioConfermaProtocollazione(): ****************** method end");
		
		return true;
	}
	
	
    /**
     * Zips the attachments only when the list is non-empty, forwards the call, and returns the
     * service answer unchanged; the temporary zip is deleted in finally whether the call succeeded
     * or threw.
     */
    private static String invioSegnaturaConWebServices(String remoteCodAmmAoo, String segnaturaXml, List attachmentsList, Connessione conn, String extraParams) throws Exception
    {
    	log.info("Interoperabilita.invioSegnaturaConWebServices(): number of attachments: " + (attachmentsList != null ? ""+attachmentsList.size() : "0 (null object)"));
  		File attachmentsZip = null;
  		try
  		{
  			if (attachmentsList != null && attachmentsList.size() > 0) {
	  			log.info("Interoperabilita.invioSegnaturaConWebServices(): adding "+attachmentsList.size()+" attachments using connection " + conn.getConnection() + "...");
	  			attachmentsZip = zipAttachments(attachmentsList, conn);
  			}
  			
  			return invioSegnaturaConWebServices(remoteCodAmmAoo, segnaturaXml, attachmentsZip, extraParams);
	  	}
	  	catch(Exception ex)
	  	{
	  		throw ex;
	  	}
	  	finally
	  	{
	  		if(attachmentsZip != null){
				log.debug("Interoperabilita.invioSegnaturaConWebServices(): deleting tmp file: " + attachmentsZip.getAbsolutePath());
				log.debug("Interoperabilita.invioSegnaturaConWebServices(): deleting "+((attachmentsZip.delete()) ? "done" : "failed"));
	  		}
	  	}
  	
    }
    
    /**
     * Creates an interopWSAttachments*.zip file in the default temporary directory and has
     * ZipArchiveManager write the xw attachments into it through conn. deleteOnExit is a backstop
     * for the explicit delete done by the callers.
     */
    private static File zipAttachments(List attachmentsList, Connessione conn) throws Exception
    {
		File attachmentsZip = File.createTempFile("interopWSAttachments", ".zip");
		attachmentsZip.deleteOnExit();
		log.debug("Interoperabilita.zipAttachments(): creating tmp file: " + attachmentsZip.getAbsolutePath());
		ZipArchiveManager.zipXwAttachments(new FileOutputStream(attachmentsZip), attachmentsList, conn);
		return attachmentsZip;
    }
    
    /**
     * Calls the remote elaboraSegnatura operation with the signature XML, the remote key and the
     * extra-parameter XML as its three arguments, and returns the String answer that callers check
     * for the ERROR: and INFO: prefixes. When a zip is given it travels as an application/zip MIME
     * attachment; the stream opened on it is closed in finally.
     */
    private static String invioSegnaturaConWebServices(String remoteCodAmmAoo, String segnaturaXml, File attachmentsZip, String extraParams) throws Exception
    {
    	String[] wsAddress = recuperaURLWebServices(remoteCodAmmAoo);
    	String wsUrl = wsAddress[0];
    	String serviceUsr = wsAddress[1];
    	String servicePwd = wsAddress[2];

    	log.info("Interoperabilita.invioSegnaturaConWebServices(): invoking service: " + wsUrl);
    	log.info("Interoperabilita.invioSegnaturaConWebServices(): with user: " + serviceUsr);
    	log.info("Interoperabilita.invioSegnaturaConWebServices(): attachments' zip: " + (attachmentsZip != null ? attachmentsZip.getAbsolutePath() : "null"));
    	log.info("Interoperabilita.invioSegnaturaConWebServices(): extraParams: " + extraParams);
		log.debug("Interoperabilita.invioSegnaturaConWebServices(): segnaturaXml:\r\n\n" + segnaturaXml + "\n");
		
  		FileInputStream fis = null;
		try{
	        Service service = new Service();
	        service.setMaintainSession(true);
			Call call = (Call)service.createCall();
	        
	        call.setTargetEndpointAddress(new URL(wsUrl));
	        call.setOperationName("elaboraSegnatura");
	        
	        Object[] call_params=new Object[3];
	        call_params[0] = segnaturaXml;
	        call_params[1] = remoteCodAmmAoo;
	        call_params[2] = extraParams;
	        
	        if(attachmentsZip != null){
	        	log.debug("Interoperabilita.invioSegnaturaConWebServices(): adding zip file to soap request...");
	        	call.setProperty("attachment_encapsulation_format", "axis.attachment.style.mime");
				AttachmentPart attachmentPart = new AttachmentPart();
				fis = new FileInputStream(attachmentsZip);
				attachmentPart.setContent(fis, "application/zip");
				call.addAttachmentPart(attachmentPart);
	        }
	
			// Axis timeouts are in milliseconds, so each call may take up to 600000 ms, i.e. 10
			// minutes.
			call.setTimeout(new Integer(600000));
	
			// Username and password are set only when non-empty, leaving the call unauthenticated
			// otherwise.
			if (serviceUsr != null && serviceUsr.length() > 0) {
	    		call.setUsername(serviceUsr);
	    	}
	    	if (servicePwd != null && servicePwd.length() > 0) {
	    		call.setPassword(servicePwd);
	    	}
	
	    	log.info("Interoperabilita.invioSegnaturaConWebServices(): invoking service \"elaboraSegnatura\" at: " + wsUrl);
        	String result = (String)call.invoke(call_params);
        	return result;
	    	
	  	}
	  	catch(Exception ex)
	  	{
	  		throw ex;
	  	}
	  	finally
	  	{
	    	if(fis != null){
	    		fis.close();
	    	}
	  	}
  	
    }
    
    /**
     * Drops carriage returns, turns line feeds into spaces and cuts the text to 255 characters,
     * e.g. "a\r\nb" becomes "a b"; a null object throws.
     */
    private static String prepareObj4EmailSubject(String oggetto){
		oggetto = XmlReplacer.replaceString(oggetto, "\r", "");
		oggetto = XmlReplacer.replaceString(oggetto, "\n", " ");
		if (oggetto.length() > MAX_LEN_OBJECT_4_EMAIL_SUBJECT ) oggetto = oggetto.substring(0, MAX_LEN_OBJECT_4_EMAIL_SUBJECT);
		return oggetto;
    }

    /**
     * The position argument is the prefixed address from the received document. The answer is
     * unboxed from Boolean, so a reply of another type throws ClassCastException and a null reply
     * throws NullPointerException.
     */
    private static boolean invioConfermaProtocollazioneConWebServices(String confermaXml, String rifPosition, String codAmmAoo) throws Exception
    {
    	String[] wsAddress = recuperaURLWebServices(codAmmAoo);
    	String wsUrl = wsAddress[0];
    	String serviceUsr = wsAddress[1];
    	String servicePwd = wsAddress[2];
    	
    	log.info("Interoperabilita.invioConfermaProtocollazioneConWebServices(): invoking service: " + wsUrl);
    	log.info("Interoperabilita.invioConfermaProtocollazioneConWebServices(): with user: " + serviceUsr);
    	log.info("Interoperabilita.invioConfermaProtocollazioneConWebServices(): rifPosition: " + rifPosition);
    	log.info("Interoperabilita.invioConfermaProtocollazioneConWebServices(): codAmmAoo: " + codAmmAoo);
		log.debug("Interoperabilita.invioConfermaProtocollazioneConWebServices(): confermaXml:\r\n\n" + confermaXml + "\n");

        Service service = new Service();
        service.setMaintainSession(true);
		Call call = (Call)service.createCall();
        
        call.setTargetEndpointAddress(new URL(wsUrl));
        call.setOperationName("elaboraConfermaProtocollazione");
        
        Object[] call_params=new Object[3];
        call_params[0] = confermaXml;
        call_params[1] = rifPosition;
        call_params[2] = codAmmAoo;

		call.setTimeout(new Integer(600000));

		if (serviceUsr != null && serviceUsr.length() > 0) {
    		call.setUsername(serviceUsr);
    	}
    	if (servicePwd != null && servicePwd.length() > 0) {
    		call.setPassword(servicePwd);
    	}

    	log.info("Interoperabilita.invioConfermaProtocollazioneConWebServices(): invoking service \"elaboraConfermaProtocollazione\" at: " + wsUrl);
    	boolean result = ((Boolean)call.invoke(call_params)).booleanValue();
    	return result;
		
    }

    /**
     * Same call pattern as the confirmation, against the elaboraAnnullamentoProtocollazione
     * operation; the boolean answer decides whether the caller throws.
     */
    private static boolean invioAnnullamentoProtocollazioneConWebServices(String annullXml, String rifPosition, String codAmmAoo) throws Exception
    {
    	String[] wsAddress = recuperaURLWebServices(codAmmAoo);
    	String wsUrl = wsAddress[0];
    	String serviceUsr = wsAddress[1];
    	String servicePwd = wsAddress[2];
    	
    	log.info("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): invoking service: " + wsUrl);
    	log.info("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): with user: " + serviceUsr);
    	log.info("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): rifPosition: " + rifPosition);
    	log.info("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): codAmmAoo: " + codAmmAoo);
		log.debug("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): annullXml:\r\n\n" + annullXml + "\n");

        Service service = new Service();
        service.setMaintainSession(true);
		Call call = (Call)service.createCall();
        
        call.setTargetEndpointAddress(new URL(wsUrl));
        call.setOperationName("elaboraAnnullamentoProtocollazione");
        
        Object[] call_params=new Object[3];
        call_params[0] = annullXml;
        call_params[1] = rifPosition;
        call_params[2] = codAmmAoo;

		call.setTimeout(new Integer(600000));

		if (serviceUsr != null && serviceUsr.length() > 0) {
    		call.setUsername(serviceUsr);
    	}
    	if (servicePwd != null && servicePwd.length() > 0) {
    		call.setPassword(servicePwd);
    	}

    	log.info("Interoperabilita.invioAnnullamentoProtocollazioneConWebServices(): invoking service \"elaboraAnnullamentoProtocollazione\" at: " + wsUrl);
    	boolean result = ((Boolean)call.invoke(call_params)).booleanValue();
    	return result;
		
    }

    /**
     * Returns URL, username and password for the remote service. Properties prefixed with the key
     * come first, e.g. key "AB" reads "AB.interoperabilitaConWebServices_URL"; a null or empty key
     * skips them.
     */
    private static String[] recuperaURLWebServices(String codAmmAoo)
    {
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		
    	String[] result = new String[3];
    	result[0] = "";
    	result[1] = "";
    	result[2] = "";

		if(codAmmAoo != null && codAmmAoo.length() > 0){
			result[0] = apr.getProperty(codAmmAoo+".interoperabilitaConWebServices_URL", "");
			result[1] = apr.getProperty(codAmmAoo+".interoperabilitaConWebServices_USRNAME", "");
			result[2] = apr.getProperty(codAmmAoo+".interoperabilitaConWebServices_PASSWD", "");
		}
    	
    	// When no per-key URL exists, all three values are replaced with the global ones, so a
    	// per-key username or password without a URL is not used.
    	if(result[0].length() == 0){
			result[0] = apr.getProperty("interoperabilitaConWebServices_URL", "");
			result[1] = apr.getProperty("interoperabilitaConWebServices_USRNAME", "");
			result[2] = apr.getProperty("interoperabilitaConWebServices_PASSWD", "");
    	}
    	
    	return result;
    	
    }
}
