/*
 * Builds and sends notification emails through JavaMail, and finds each recipient's address from
 * the personnel records identified by a matricola. The constructors turn an SMTP "host:port"
 * string and the application properties into a mail Session, an enable flag and an optional
 * failed-email queue. The sendMail variants either send directly or hand the message to that queue
 * when the queue is in asynchronous mode, when sending is disabled, or when the send throws.
 * sendWithMatricola switches the shared Connessione to the structure database and looks addresses
 * up through getEmailWithMatricola, which can filter people by a deferred-notification right via
 * hasNotificaDifferita. It then calls sendMail for each recipient. Failures are not thrown to
 * callers but appended to a text that getSendfFailed reports until clearSendfFailed resets it.
 */
package it.quarozo.apps.generic.mail;

import it.quarozo.apps.generic.ApplicationPropertiesReader;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Documento;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.Titoli;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.queues.FailedEmailQueue;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.Element;
import org.dom4j.Node;

public class EMail {
	
	/**
	 * Fixed Italian opening lines for assignment notices, one for each kind of assignment and for
	 * a document or a folder.
	 */
	public final String RPABody = "Il sistema di protocollo le ha assegnato il seguente documento:";
	public final String RPABodyFasc = "Il sistema di protocollo le ha assegnato il seguente fascicolo:";
	public final String CCBody = "Il sistema di protocollo le ha assegnato il seguente documento in copia conoscenza:";
	public final String CCBodyFasc = "Il sistema di protocollo le ha assegnato il seguente fascicolo in copia conoscenza:";
	public final String OPBody = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato:";
	public final String OPMBody = "Il sistema di protocollo le ha assegnato il seguente documento come operatore incaricato della minuta:";
	public final String RPAMBody = "Il sistema di protocollo le ha assegnato il seguente documento come responsabile della minuta:";
	/**
	 * Prefix that getSendfFailed puts in front of the collected failure messages.
	 */
	public final String errorMsg = "Errore nell'invio email:\n";
	public static final String RICEZ_NOTIF_DIFFERITE = "MD002";
	
	private Connessione connessione;
	private Session ss;
	/**
	 * Comma-joined failure messages gathered by addSendFailed; it starts empty and only
	 * clearSendfFailed empties it again, so failures from every send on this instance pile up.
	 */
	private String sendFailed = "";
	/**
	 * Charset for the sender name, subject and plain-text body; only the two constructors taking
	 * newEnc replace this default, and a null there makes those calls fall back to JavaMail's
	 * defaults.
	 */
	private String encoding = "iso-8859-1";
	private static Log log = LogFactory.getLogger(EMail.class);
	/**
	 * Stays null unless the constructor got both a package and an app name; every use of the queue
	 * checks for null and isActive first.
	 */
	private FailedEmailQueue feQueue;
	/**
	 * Read from the invioEmailNotifica property, where only "si" (any case) turns sending on;
	 * without package and app names it keeps true.
	 */
	private boolean invioEmailAbilitato = true;
	/**
	 * Property scope for customEmailSender lookups; the constructors replace these defaults only
	 * with non-null, non-empty names.
	 */
	private String nomePackage = "apps", nomeApp = "xdocway";
	
	/**
	 * Builds the return notice, e.g. ("ufficio A", "ufficio B") gives "ufficio A ha reso a ufficio
	 * B il seguente documento".
	 */
	public String getResoBody(String operatore, String reso){
		return operatore+" ha reso a "+reso+" il seguente documento";
	}
	
	/**
	 * Runs the full setup first and only then swaps the encoding, so newEnc affects message text
	 * but not the session.
	 */
	public EMail(String newEnc, String smtpServer) {
		this(smtpServer);
		encoding = newEnc;
	}
	
	public EMail(String newEnc, String smtpServer, String packageName, String appName) {
		this(smtpServer, packageName, appName);
		encoding = newEnc;
	}
	
	public EMail(String smtpServer) {
		this(smtpServer, null, null);
	}
	
	/**
	 * With a null package or app name no properties are read, so sending stays enabled and no
	 * queue is created.
	 */
	public EMail(String smtpServer, String packageName, String appName) {
		if(packageName != null && appName != null)
			invioEmailAbilitato = Response.readProperty(packageName, appName, "invioEmailNotifica", "si").equalsIgnoreCase("si");
		
		String smtpPort = null;
		int pos;
		// Splits the port off at the first colon, e.g. "smtp.local:25" becomes host "smtp.local"
		// and port "25"; without a colon the port stays unset and JavaMail's default applies.
		if ((pos = smtpServer.indexOf(":")) != -1) {
			smtpPort = smtpServer.substring(pos + 1);
			smtpServer = smtpServer.substring(0, pos);
		}
		
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		
		// Only the user name is logged; the password is masked.
		log.debug("EMail(): smtpUser=" + apr.getProperty("smtpUser", ""));
		log.debug("EMail(): smtpPassword=********");
		
		// Any value other than "smtp" or "smtps" is replaced with "smtp", so the property keys
		// below are always built from one of those two.
		String smtpProtocol = apr.getProperty("smtpProtocol", "smtp");
		if(smtpProtocol == null || (!smtpProtocol.equals("smtp") && !smtpProtocol.equals("smtps"))){
			log.warn("EMail(): unknown smtp protocol (\""+smtpProtocol+"\"). Using default (\"smtp\")");
			smtpProtocol = "smtp";
		}
		
		// System properties act as defaults underneath the keys put here, which take precedence
		// when JavaMail reads them.
		Properties props = new Properties(System.getProperties());
		props.put("mail.transport.protocol", smtpProtocol);
		props.put("mail." + smtpProtocol + ".host", smtpServer);
		//timeout: 5s
		props.put("mail.smtp.connectiontimeout", "5000");
		props.put("mail.smtp.timeout", "5000");
		if (smtpPort != null && smtpPort.length() > 0)
			props.put("mail." + smtpProtocol + ".port", smtpPort);
		
		// A null authenticator, meaning no valid credentials or an error while building them,
		// turns SMTP authentication off for this protocol.
		SMTPAuthenticator authenticator = getSMTPAuthenticator();
		if(authenticator != null)
			props.put("mail."+smtpProtocol+".auth", "true");
		else
			props.put("mail."+smtpProtocol+".auth", "false");
		
		// getInstance builds a new Session for each EMail rather than a shared default one, so
		// each instance keeps its own host and authenticator.
		ss = Session.getInstance(props, authenticator);
		
		feQueue = null;
		if(packageName != null && appName != null){
			// The queue gets the same host, port and protocol as the session plus its own
			// settings, defaulting to disabled, an "email_queue" work dir, 72 for attemptsDuration
			// and 30 for sleepDelay.
			feQueue = FailedEmailQueue.getInstance(
					Response.readProperty(packageName, appName, "failedEmailQueue.enable", "no"),
					Response.readProperty(packageName, appName, "failedEmailQueue.workDir", "email_queue"),
					smtpServer, smtpPort, smtpProtocol,
					Response.readProperty(packageName, appName, "failedEmailQueue.attemptsDuration", "72"),
					Response.readProperty(packageName, appName, "invioEmailNotifica", "si").equalsIgnoreCase("si"),
					Response.readProperty(packageName, appName, "failedEmailQueueThread.sleepDelay", "30"));
		}
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase(""))?packageName:this.nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase(""))?appName:this.nomeApp;
	}
	
	/**
	 * Defaults to "localhost" with no port and no property names, so there is no queue.
	 */
	public EMail(Connessione connessione) {
		this(connessione, "localhost", "", null, null);
	}
	
	public EMail(Connessione connessione, String smtpServer){
		this(connessione, smtpServer, "", null, null);
	}
	
	public EMail(Connessione connessione, String smtpServer, String packageName, String appName){
		this(connessione, smtpServer, "", packageName, appName);
	}
	
	/**
	 * Unlike the string-only constructor, an explicit smtpPort wins over one in the server string:
	 * ("mx:25", "587") gives host "mx" and port 587.
	 */
	public EMail(Connessione connessione, String smtpServer, String smtpPort, String packageName, String appName) {
		if(packageName != null && appName != null)
			invioEmailAbilitato = Response.readProperty(packageName, appName, "invioEmailNotifica", "si").equalsIgnoreCase("si");
		
		// Kept for sendWithMatricola, which needs it for address lookups; the constructors without
		// a Connessione leave it null.
		this.connessione = connessione;
		int pos;
		if ((pos = smtpServer.indexOf(":")) != -1) {
			if (smtpPort == null || smtpPort.length() == 0)
				smtpPort = smtpServer.substring(pos + 1);
			smtpServer = smtpServer.substring(0, pos);
		}
		
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		
		log.debug("EMail(): smtpUser=" + apr.getProperty("smtpUser", ""));
		log.debug("EMail(): smtpPassword=********");
		
		String smtpProtocol = apr.getProperty("smtpProtocol", "smtp");
		if(smtpProtocol == null || (!smtpProtocol.equals("smtp") && !smtpProtocol.equals("smtps"))){
			log.warn("EMail(): unknown smtp protocol (\""+smtpProtocol+"\"). Using default (\"smtp\")");
			smtpProtocol = "smtp";
		}
		
		Properties props = new Properties(System.getProperties());
		props.put("mail.transport.protocol", smtpProtocol);
		props.put("mail." + smtpProtocol + ".host", smtpServer);
		if (smtpPort != null && smtpPort.length() > 0)
			props.put("mail." + smtpProtocol + ".port", smtpPort);
		
		SMTPAuthenticator authenticator = getSMTPAuthenticator();
		if(authenticator != null)
			props.put("mail."+smtpProtocol+".auth", "true");
		else
			props.put("mail."+smtpProtocol+".auth", "false");
		
		ss = Session.getInstance(props, authenticator);
		
		feQueue = null;
		if(packageName != null && appName != null){
			feQueue = FailedEmailQueue.getInstance(
					Response.readProperty(packageName, appName, "failedEmailQueue.enable", "no"),
					Response.readProperty(packageName, appName, "failedEmailQueue.workDir", "email_queue"),
					smtpServer, smtpPort, smtpProtocol,
					Response.readProperty(packageName, appName, "failedEmailQueue.attemptsDuration", "72"),
					Response.readProperty(packageName, appName, "invioEmailNotifica", "si").equalsIgnoreCase("si"),
					Response.readProperty(packageName, appName, "failedEmailQueueThread.sleepDelay", "30"));
		}
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase(""))?packageName:this.nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase(""))?appName:this.nomeApp;
	}
	
	public EMail(Connessione connessione, String smtpServer, String smtpPort) {
		this(connessione, smtpServer, smtpPort, null, null);
	}
	
	/**
	 * Sends with an empty display name.
	 */
	public void sendMail(String subject, String body, String sourceAddr, String destAddr) {
		sendMail(subject, body, sourceAddr, destAddr, "");
	}
	
	public void sendMail(String subject, String body, String sourceAddr, String destAddr, String sourceName) {
		// A non-empty customEmailSender property replaces any sender address passed by the caller.
		String customEmailSender = "";
		if(nomePackage != null && nomeApp != null)
			customEmailSender = Response.readProperty(nomePackage, nomeApp, "customEmailSender", "");
		if(!customEmailSender.equalsIgnoreCase(""))
			sourceAddr = customEmailSender;
		
		// Missing addresses are only recorded as a failure; the method carries on afterwards.
		if(sourceAddr == null || destAddr == null || sourceAddr.length() == 0 || destAddr.length() == 0){
			log.error("EMail.sendMail(): null or empty address of sender/receiver");
			addSendFailed("l'indirizzo sorgente/destinazione è null o vuoto [sourceAddr: "+sourceAddr+", destAddr: "+destAddr+"]");
		}
		
		//toglie eventuali indirizzi di email alternativi
		if(destAddr.indexOf(";")!=-1) destAddr = destAddr.substring(0, destAddr.indexOf(";"));
		if(sourceAddr.indexOf(";")!=-1) sourceAddr = sourceAddr.substring(0, sourceAddr.indexOf(";"));
		
		if(invioEmailAbilitato){
			log.info("EMail.sendMail(): sending email from "+sourceAddr+" to "+destAddr);
			// In asynchronous mode nothing is sent here: the message goes straight into the queue
			// with no exception attached, and a queuing failure is not recorded in sendFailed.
			if(feQueue != null && feQueue.isActive()){
				log.info("EMail.sendMail(): asynchronous mode");
				queueFailedEmail(subject, body, sourceAddr, destAddr, null);
			}
			else{
				try {
					MimeMessage msg = new MimeMessage(ss);
					
					if(sourceName == null) sourceName = "";
					InternetAddress fromAddress;
					if(encoding != null)
						fromAddress = new InternetAddress(sourceAddr, sourceName, encoding);
					else
						fromAddress = new InternetAddress(sourceAddr, sourceName);
					msg.setFrom(fromAddress);
					
					String[] addrParts;
					// Any display name in the recipient is discarded and only the text inside the
					// angle brackets is kept; that text may be a comma list, which parse splits
					// into several recipients.
					addrParts = cleanEmailAddress(destAddr, false);
					destAddr = addrParts[0];
					InternetAddress addresses[] = InternetAddress.parse(destAddr);
					msg.setRecipients(javax.mail.Message.RecipientType.TO, addresses);
					
					if(encoding != null)
						msg.setSubject(subject, encoding);
					else
						msg.setSubject(subject);
					Multipart mp = new MimeMultipart();
					
					MimeBodyPart mbpText = new MimeBodyPart();
					// Bodies containing "<html>" in any case are sent as text/html with no charset
					// parameter; all others go out as plain text in the instance encoding.
					if(body.toLowerCase().indexOf("<html>")==-1){
						if(encoding != null)
							mbpText.setText(body, encoding);
						else
							mbpText.setText(body);
					}
					else{
						mbpText.setContent(body, "text/html");
					}
					mp.addBodyPart(mbpText);
					
					msg.setContent(mp);
					msg.setSentDate(new Date());
					// One transport connection is opened per message and closed in the finally
					// block even when sendMessage throws.
					Transport transport = ss.getTransport();
					transport.connect();
					try {
						transport.sendMessage(msg, msg.getAllRecipients());
					} finally {
						transport.close();
					}
					
					log.info("EMail.sendMail(): message sent");
					
					// After a successful direct send, the queue's sender thread is started if the
					// queue is active at this point.
					if(feQueue != null && feQueue.isActive()){
						feQueue.launchSenderThread();
					}
				}
				catch (Exception e) {
					log.error("EMail.sendMail(): error sending email", e);
					// A failed send falls back to the queue with the exception attached; the error
					// is recorded for getSendfFailed only when queuing also fails.
					boolean queued = queueFailedEmail(subject, body, sourceAddr, destAddr, e);
					if(!queued){
						addSendFailed("errore nell'accodamento del messaggio da "+sourceAddr+" a "+destAddr);
					}
				}
			}
		}
		else{
			// With sending disabled the message is offered to the queue; if the queue is inactive,
			// queueFailedEmail only logs a warning and the message is dropped.
			log.info("EMail.sendMail(): emails' sending disabled --> trying to queue message...");
			queueFailedEmail(subject, body, sourceAddr, destAddr, null);
		}
	}
	
	public void sendMail(String subject, String body, String sourceAddr, String destAddr, Vector allegati) {
		sendMail(subject, body, sourceAddr, destAddr, allegati, null);
	}
	
	public void sendMail(String subject, String body, String sourceAddr, String destAddr, Vector allegati, Vector nomiAllegati) {
		sendMail(subject, body, sourceAddr, destAddr, allegati, nomiAllegati, null, false);
	}
	
	/**
	 * This attachment variant always tries a direct send, even when the queue is active, and it
	 * cleans the sender address through cleanEmailAddress.
	 */
	public void sendMail(String subject, String body, String sourceAddr, String destAddr, Vector allegati, Vector nomiAllegati, String sourceName, boolean deleteAllegati) {
		
		String customEmailSender = Response.readProperty(nomePackage, nomeApp, "customEmailSender", "");
		if(!customEmailSender.equalsIgnoreCase(""))
			sourceAddr = customEmailSender;
		
		if(sourceAddr == null || destAddr == null || sourceAddr.length() == 0 || destAddr.length() == 0){
			log.error("EMail.sendMail(): null or empty address of sender/receiver");
			addSendFailed("l'indirizzo sorgente/destinazione è null o vuoto [sourceAddr: "+sourceAddr+", destAddr: "+destAddr+"]");
		}
		
		if(invioEmailAbilitato){
			log.info("EMail.sendMail(): sending email from "+sourceAddr+" to "+destAddr);
			try {
				MimeMessage msg = new MimeMessage(ss);
				
				String[] addrParts;
				addrParts = cleanEmailAddress(sourceAddr, true);
				sourceAddr = addrParts[0];
				sourceName = addrParts[1];
				
				if(sourceName == null) sourceName = "";
				InternetAddress fromAddress;
				if(encoding != null)
					fromAddress = new InternetAddress(sourceAddr, sourceName, encoding);
				else
					fromAddress = new InternetAddress(sourceAddr, sourceName);
				msg.setFrom(fromAddress);
				
				addrParts = cleanEmailAddress(destAddr, false);
				destAddr = addrParts[0];
				InternetAddress[] destAddresses;
				// A comma means a list, which is parsed into several recipients; otherwise a
				// single address is built directly.
				if(destAddr.indexOf(',') != -1)
					destAddresses = InternetAddress.parse(destAddr);
				else{
					destAddresses = new InternetAddress[1];
					destAddresses[0] = new InternetAddress(destAddr);
				}
				msg.setRecipients(javax.mail.Message.RecipientType.TO, destAddresses);
				
				if(encoding != null)
					msg.setSubject(subject, encoding);
				else
					msg.setSubject(subject);
				Multipart mp = new MimeMultipart();
				
				MimeBodyPart mbpText = new MimeBodyPart();
				if(body.toLowerCase().indexOf("<html>") == -1){
					if(encoding != null)
						mbpText.setText(body, encoding);
					else
						mbpText.setText(body);
				}
				else{
					mbpText.setContent(body, "text/html");
				}
				mp.addBodyPart(mbpText);
				
				// Each entry of allegati must be a File; when nomiAllegati is non-empty it is
				// indexed in step with allegati, so it needs at least as many names as there are
				// files.
				if(allegati != null && allegati.size() > 0){
					for(int j=0; j<allegati.size(); j++){
						File f = (File)allegati.get(j);
						DataHandler dh = new DataHandler(new FileDataSource(f));
						MimeBodyPart attach = new MimeBodyPart();
						attach.setDataHandler(dh);
						if(nomiAllegati != null && nomiAllegati.size() > 0)
							attach.setFileName((String)nomiAllegati.get(j));
						else
							attach.setFileName(f.getName());
						mp.addBodyPart(attach);
					}
				}
				
				msg.setContent(mp);
				msg.setSentDate(new Date());
				Transport transport = ss.getTransport();
				transport.connect();
				try {
					transport.sendMessage(msg, msg.getAllRecipients());
				} finally {
					transport.close();
				}
				
				log.info("EMail.sendMail(): message sent");
				
				// Attachment files are deleted only on request and only after a successful send;
				// the boolean result of delete is ignored.
				if(deleteAllegati && allegati != null && allegati.size() > 0){
					for(int j=0; j<allegati.size(); j++){
						File f = (File)allegati.get(j);
						f.delete();
					}
				}
				
				if(feQueue != null && feQueue.isActive()){
					feQueue.launchSenderThread();
				}
			}
			catch (Exception e) {
				log.error("EMail.sendMail(): error sending email", e);
				// The queued copy carries the subject, body and addresses only, without the
				// attachments.
				boolean queued = queueFailedEmail(subject, body, sourceAddr, destAddr, e);
				if(!queued){
					addSendFailed("errore nell'accodamento del messaggio da "+sourceAddr+" a "+destAddr);
				}
			}
		}
		else{
			log.info("EMail.sendMail(): emails' sending disabled --> trying to queue message...");
			queueFailedEmail(subject, body, sourceAddr, destAddr, null);
		}
	}
	
	public void sendWithMatricola(String subject, String body, String sourceAddr, String matricolaDestinatario) {
		sendWithMatricola(subject, body, sourceAddr, matricolaDestinatario, "");
	}
	
	/**
	 * An empty notificheDifferiteRight means no deferred-notification filtering.
	 */
	public void sendWithMatricola(String subject, String body, String sourceAddr, String matricolaDestinatario, String sourceName) {
		sendWithMatricola(subject, body, sourceAddr, matricolaDestinatario, sourceName, "");
	}
	
	public void sendWithMatricola(String subject, String body, String sourceAddr, String matricolaDestinatario, String sourceName, String notificheDifferiteRight) {
		log.debug("Email.sendWithMatricola(): subject: " + subject);
		log.debug("Email.sendWithMatricola(): body: " + body);
		log.debug("Email.sendWithMatricola(): sourceAddr: " + sourceAddr);
		log.debug("Email.sendWithMatricola(): matricolaDestinatario: " + matricolaDestinatario);
		log.debug("Email.sendWithMatricola(): sourceName: " + sourceName);
		// The lookup runs when sending is on or when the queue is active, because in the second
		// case sendMail can still queue the message.
		if(invioEmailAbilitato || (feQueue != null && feQueue.isActive())){
			log.debug("Email.sendWithMatricola(): sending is enabled");
			
			if(matricolaDestinatario == null || matricolaDestinatario.length() == 0){
				log.warn("Email.sendWithMatricola(): param 'matricolaDestinatario' is null --> nothing to do --> exiting...");
				return;
			}
			
			try {
				// Points the shared connection at the structure database for the lookup; the
				// finally block below restores the previous one and ignores any error while doing
				// so.
				connessione.connect(connessione.getDbStruttur());
				// A non-empty right code turns on the deferred-notification check with
				// checkDefaultVersus false, so a person qualifies only if that right exists and
				// its text is not "true".
				String destEmail = EMail.getEmailWithMatricola(connessione, matricolaDestinatario, (notificheDifferiteRight.length()>0), notificheDifferiteRight, false);
				
				if(matricolaDestinatario.startsWith("tutti_")) {
					// destEmail: <matricola>#<indirizzo email>|...
					Vector destinatari = Text.split(destEmail, "|");
					for(int i=0; i<destinatari.size(); i++){
						String dest = (String)destinatari.get(i);
						int index = dest.indexOf("#");
						matricolaDestinatario = dest.substring(0, index);
						String indirizzo = dest.substring(index + 1);
						// Entries without "@" are recorded per person and skipped; each of the
						// others goes out as its own message.
						if(indirizzo.indexOf("@") == -1){
							addSendFailed("indirizzo di destinazione della matricola '"+ matricolaDestinatario+"' errato ("+indirizzo+")");
							log.error("Email.sendWithMatricola(): error looking for email address for matricola " + matricolaDestinatario);
						}
						else
							sendMail(subject, body, sourceAddr, indirizzo, sourceName);
					}
				}
				else{
					// A single person yields one address or a comma list; an empty result, which
					// means the person lacks the right, is passed on to sendMail as it is.
					sendMail(subject, body, sourceAddr, destEmail, sourceName);
				}
			}
			catch (Exception e2) {
				// Lookup errors, such as an unknown or duplicate matricola, a bad address or a
				// database error, are recorded and stop this recipient only.
				log.error("Email.sendWithMatricola(): got exception looking for email address for matricola " + matricolaDestinatario, e2);
				addSendFailed("impossibile recuperare l'indirizzo email del destinatario (matricola: "+ matricolaDestinatario+")");
				log.error("Email.sendWithMatricola(): error looking for email address for matricola " + matricolaDestinatario);
			}
			finally {
				try { connessione.restoreConnect(); }
				catch (Exception e) { }
			}
			
		}
		else {
			log.debug("Email.sendWithMatricola(): sending is disabled");
		}
	}
	
	public void sendWithMatricola(String subject, String body, String sourceAddr, Vector matricoleDestinatari) {
		sendWithMatricola(subject, body, sourceAddr, matricoleDestinatari, "");
	}
	
	public void sendWithMatricola(String subject, String body, String sourceAddr, Vector matricoleDestinatari, String sourceName) {
		sendWithMatricola(subject, body, sourceAddr, matricoleDestinatari, sourceName, "");
	}
	
	/**
	 * Calls the single-recipient variant once per entry, so each recipient gets its own lookup,
	 * connection switch and failure record.
	 */
	public void sendWithMatricola(String subject, String body, String sourceAddr, Vector matricoleDestinatari, String sourceName, String notificheDifferiteRight) {
		if(invioEmailAbilitato || (feQueue != null && feQueue.isActive())){
			if(matricoleDestinatari == null) return;
			for (int i = 0; i < matricoleDestinatari.size(); i++) {
				sendWithMatricola(subject, body, sourceAddr, (String)matricoleDestinatari.get(i), sourceName, notificheDifferiteRight);
			}
		}
	}
	
	
	/**
	 * Prefixes each message with ", "; getSendfFailed later strips only the first character.
	 */
	private void addSendFailed(String message) {
		sendFailed += ", "+message;
	}
	
	/**
	 * Plain lookup: there is no right check, so the checkDefaultVersus value of true has no effect
	 * here.
	 */
	public static String getEmailWithMatricola(Connessione conn, String matricola) throws Exception {
		return getEmailWithMatricola(conn, matricola, false, "", true);
	}
	
	/**
	 * Returns the addresses of one person or, for "tutti_<code>", of everyone in that office,
	 * group or role.
	 */
	public static String getEmailWithMatricola(Connessione conn, String matricola, boolean chkNotificaDifferita, String dirittoND, boolean checkDefaultVersus) throws Exception {
		log.debug("EMail.getEmailWithMatricola(): conn: " + conn.getConnection());
		log.debug("EMail.getEmailWithMatricola(): db: " + conn.getDb());
		log.debug("EMail.getEmailWithMatricola(): matricolaDestinatario: " + matricola);
		log.debug("EMail.getEmailWithMatricola(): chkNotificaDifferita: " + chkNotificaDifferita);
		log.debug("EMail.getEmailWithMatricola(): dirittoND: " + dirittoND);
		String res = "";
		Selezione selezione = new Selezione(conn);
		if(matricola.startsWith("tutti_")) {
			//è un indirizzo di un ufficio: va recuperata la collezione degli utenti
			String codUff = matricola.substring(matricola.indexOf("_")+1);
			// For "tutti_U12" codUff is "U12", the text after the first underscore, and the query
			// matches people whose office, group or role code equals it.
			String query = "[persint_coduff]="+codUff+" OR [persint_gruppoappartenenzacod]="+codUff+" OR [persint_mansionecod]="+codUff;
			log.debug("EMail.getEmailWithMatricola(): querying: "+query);
			int n = selezione.Search(query, null, "", 0, 0);
			Titoli titoli = new Titoli(selezione);
			Vector vt = titoli.getTitles(0, n, "");
			// A Documento over the same selection is built only when rights are checked; index i
			// is used both for the title and for that Documento, so their orders must agree or
			// hasNotificaDifferita throws.
			Documento documento = (chkNotificaDifferita)?new Documento(selezione):null;
			for (int i=0; i<vt.size(); i++) {
				String theTitle = ((Title)vt.get(i)).getTitle();
				XMLDocumento xmlDocumento = Titoli.buildXMLDoc(theTitle);
				matricola = xmlDocumento.getAttributeValue("/persona_interna/@matricola");
				
				String indirizzo = "";
				if(chkNotificaDifferita){
					boolean hasDifferita = hasNotificaDifferita(documento, i, matricola, dirittoND, checkDefaultVersus);
					if(hasDifferita){
						// getNodesValues joins every email addr of the person with commas.
						indirizzo = xmlDocumento.getNodesValues("/persona_interna/recapito/email/@addr", "", ",");
					}
					else{
						log.warn("EMail.getEmailWithMatricola(): \""+matricola+"\" has not 'notifica differita'");
					}
				}
				else{
					indirizzo = xmlDocumento.getNodesValues("/persona_interna/recapito/email/@addr", "", ",");
				}
				// People with no address, or who fail the right check, are left out; each of the
				// others adds "matricola#addresses|".
				if(indirizzo.length() > 0)
					res += matricola+"#"+indirizzo+"|";
			}
		}
		else {
			log.debug("EMail.getEmailWithMatricola(): querying: [persint_matricola]="+matricola);
			int n = selezione.Search("[persint_matricola]=" + matricola, null, "", 0, 0);
			// Exactly one record must match; more or none throws, and sendWithMatricola records
			// that as a failure.
			if (n>1) {
				log.error("EMail.getEmailWithMatricola(): found "+String.valueOf(n)+" documents!");
				throw new Exception("matricola non univoca");
			}
			else if (n==0) {
				log.error("EMail.getEmailWithMatricola(): 0 documents found!");
				throw new Exception("matricola non trovata");
			}
			
			Titoli titoli = new Titoli(selezione);
			Vector vt = titoli.getTitles(0, 1, "");
			XMLDocumento xmlDocumento = Titoli.buildXMLDoc(((Title)vt.get(0)).getTitle());
			String email = xmlDocumento.getNodesValues("/persona_interna/recapito/email/@addr", "", ",");
			
			if(chkNotificaDifferita){
				log.debug("EMail.getEmailWithMatricola(): checking 'notifica differita'...");
				boolean hasDifferita = hasNotificaDifferita(new Documento(selezione), 0, matricola, dirittoND, checkDefaultVersus);
				if(hasDifferita){
					// The address is validated only when the person qualifies; otherwise res stays
					// empty and no exception is raised.
					if(email.indexOf("@")==-1){
						log.error("EMail.getEmailWithMatricola(): wrong email address: \""+email+"\"");
						throw new Exception("Indirizzo email non valido");
					}
					res = email;
				}
				else{
					log.warn("EMail.getEmailWithMatricola(): \""+matricola+"\" has not 'notifica differita'");
				}
			}
			else{
				if(email.indexOf("@")==-1){
					log.error("EMail.getEmailWithMatricola(): wrong email address: \""+email+"\"");
					throw new Exception("Indirizzo email non valido");
				}
				res = email;
			}
		}
		if(res.length() > 0 && res.endsWith("|"))
			res = res.substring(0, res.length() - 1);
		
		log.debug("EMail.getEmailWithMatricola(): returning: \""+res+"\"");
		return res;
	}
	
	/**
	 * Checks whether the person at position pos of the selection holds a right with the given
	 * code.
	 */
	public static boolean hasNotificaDifferita(Documento documento, int pos, String matricola, String dirittoND, boolean checkDefaultVersus) throws Exception {
		matricola = matricola.trim();
		
		log.debug("EMail.hasNotificaDifferita(): pos: " + pos);
		log.debug("EMail.hasNotificaDifferita(): matricola: " + matricola);
		log.debug("EMail.hasNotificaDifferita(): dirittoND: " + dirittoND);
		
		XMLDocumento doc = new XMLDocumento(documento.getDoc(pos).XML());
		String pne = doc.getIUName();
		String matr = doc.getRootElement().attributeValue("matricola").trim();
		
		// The record must be a persona_interna whose trimmed matricola equals the requested one;
		// anything else throws rather than returning false.
		if(pne.equals("persona_interna") && (matr != null && matr.equals(matricola))){
			Node dirittoRicNotifDifferita = doc.getRootElement().selectSingleNode("//right[@cod=\""+dirittoND+"\"]");
			if(dirittoRicNotifDifferita != null)
				log.debug("EMail.hasNotificaDifferita(): found right: " + dirittoRicNotifDifferita.asXML());
			else
				log.debug("EMail.hasNotificaDifferita(): right with @cod=\""+dirittoND+"\" not found");
			// checkDefaultVersus decides how the right's text counts: when true, the person
			// qualifies only when the text is "true" (any case); when false, only when it is
			// anything else. A missing right gives false either way.
			if(checkDefaultVersus)
				return ((dirittoRicNotifDifferita != null) ? dirittoRicNotifDifferita.getText().equalsIgnoreCase("true") : false);
			else
				return ((dirittoRicNotifDifferita != null) ? !dirittoRicNotifDifferita.getText().equalsIgnoreCase("true") : false);
		}
		else{
			log.error("EMail.hasNotificaDifferita(): pne="+pne+", matr="+matr);
			throw new Exception("La matricola indicata non coincide con quella del documento "+pos+" della selezione");
		}
	}
	
	/**
	 * Fewer than three characters means nothing was recorded; otherwise the leading comma is cut,
	 * so ", errore" becomes errorMsg followed by " errore".
	 */
	public String getSendfFailed() {
		if (sendFailed.length()<3) return "";
		return errorMsg+sendFailed.substring(1);
	}
	
	/**
	 * No send method resets this text itself, so callers clear it between batches of sends.
	 */
	public void clearSendfFailed() {
		sendFailed = "";
	}
	
	
	/**
	 * Lists the responsible (RPA) reference first and then every CDS reference, one "nome_persona
	 * - nome_uff" line each.
	 */
	public String cdsNewBody(XMLDocumento document) throws Exception{
		String msg = "Il sistema di protocollo le ha assegnato il seguente documento in Conferenza di Servizi tra:";
		Element el = (Element)document.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
		List l = document.selectNodes("//rif_interni/rif[@diritto='CDS']");
		// Index 0 is taken by the RPA element, so the RPA person heads the list.
		l.add(0,el);
		for (int i = 0; i < l.size(); i++) {
			el = (Element) l.get(i);
			msg += "\n"+el.attributeValue("nome_persona")+" - "+el.attributeValue("nome_uff");
		}
		return msg+"\n";
	}
	
	
	public String cdsModifiedBody(XMLDocumento document) throws Exception{
		String msg = "E' stata modificata la lista delle persone in Conferenza di Servizi. La nuova lista è:";
		Element el = (Element)document.selectSingleNode("//rif_interni/rif[@diritto='RPA']");
		List l = document.selectNodes("//rif_interni/rif[@diritto='CDS']");
		
		// When no CDS references are left, the text becomes the deactivation notice and no names
		// are listed, not even the RPA.
		if (l.size()!=0){
			l.add(0,el);
			for (int i = 0; i < l.size(); i++) {
				el = (Element) l.get(i);
				msg += "\n"+el.attributeValue("nome_persona")+" - "+el.attributeValue("nome_uff");
			}
		}
		else {
			msg = "E' stata disattivata la Conferenza di Servizi:";
		}
		return msg+"\n";
	}
	
	/**
	 * Returns true only when the queue is present, active and storeEmail reports success; e is
	 * null when the message is queued for a reason other than a send error.
	 */
	protected boolean queueFailedEmail(String subject, String body, String sourceAddr, String destAddr, Exception e){
		if(feQueue != null && feQueue.isActive()){
			try {
				return feQueue.storeEmail(subject, body, sourceAddr, destAddr, e);
			} catch (Exception ex) {
				log.error("EMail.queueFailedEmail(): got exception storing email in the failed email queue", ex);
				return false;
			}
		}
		else{
			log.warn("EMail.queueFailedEmail(): queue not active");
			return false;
		}
	}
	
	public static String[] cleanEmailAddress(String address, boolean onlyFirstAddress){
		String[] result = new String[2];
		int sepAddrStart = address.indexOf("<"), sepAddrEnd = address.indexOf(">");
		if(sepAddrStart != -1 && sepAddrEnd != -1 && sepAddrEnd > sepAddrStart){
			result[0] = address.substring(sepAddrStart + 1, sepAddrEnd);	//address
			result[1] = address.substring(0, sepAddrStart).trim().replaceAll("\"", "");		//name
			if(onlyFirstAddress){
				String[] addresses = result[0].split(",");
				result[0] = addresses[0];
			}
		}
		else
			result[0] = address;
		return result;
	}
	
	/**
	 * Returns null when the authenticator reports itself not valid or its construction throws; the
	 * constructors treat null as no SMTP authentication.
	 */
	public static SMTPAuthenticator getSMTPAuthenticator(){
		log.debug("EMail.getSMTPAuthenticator(): looking for a SMTP authenticator");
		SMTPAuthenticator authenticator = null;
		try{
			authenticator = new SMTPAuthenticator();
			if(!authenticator.isValid()){
				log.debug("EMail.getSMTPAuthenticator(): SMTP authentication not required");
				authenticator = null;
			}
			else
				log.debug("EMail.getSMTPAuthenticator(): found a valid SMTP authenticator");
		}
		catch(Exception ex){
			log.error("EMail.getSMTPAuthenticator(): got exception looking for a SMTP authenticator:", ex);
		}
		return authenticator;
	}
	
	public String getNomePackage() {
		return nomePackage;
	}
	/**
	 * Changes the property scope used for customEmailSender in later sends; it does not re-read
	 * invioEmailNotifica or rebuild the queue.
	 */
	public void setNomePackage(String nomePackage) {
		this.nomePackage = nomePackage;
	}
	public String getNomeApp() {
		return nomeApp;
	}
	public void setNomeApp(String nomeApp) {
		this.nomeApp = nomeApp;
	}
	
}
