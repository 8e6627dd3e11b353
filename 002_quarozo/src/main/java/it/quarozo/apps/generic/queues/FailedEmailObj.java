package it.quarozo.apps.generic.queues;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class FailedEmailObj
{
	private Log tLog; //eventuale log all'interno del quale scrivere eventuali operazioni relative all'oggetto e alla mail che rappresenta
	private Document emailDoc; //document con i dati della mail
	private File emailFile; //file xml con l'email da inviare nel caso fallisca l'invio "al volo"
	private Session smtpSession = null; //sessione per l'invio dell'email
	private String encoding = "utf-8"; //encoding con cui e' scritto l'XML che contiene i dati dell'email

	private boolean constructedFromStrings = false;

	//COSTRUTTORE DA FILE-EMAIL
	//in questo caso si hanno tutti i riferimenti al file, in modo da poterlo eliminare nel caso la mail sia stata inviata correttamente
	protected FailedEmailObj(File file, Log log, Session session) throws Exception
	{
		this.tLog = log;

		emailFile = file;
		smtpSession = session;

		//utilizzo un riferimento al file per leggere l'xml - un oggetto document - utile anche per i metodi di ricerca xpath (in getMimeMsg())
		SAXReader reader = new SAXReader();
		emailDoc = reader.read(file);
	}

	//COSTRUTTORE DA STRINGHE
	//questo costruttore e' piu complicato perche devo rifare il parsing dell'xml prodotto, ma serve per procedere con l'invio dell'email appena dopo il fallimento (senza aspettare assieme alle altre)
	protected FailedEmailObj(String attemptsDuration, long storageTime, String sourceAddr, String destAddr, String subject, String body, Log log) throws Exception
	{
		this.tLog = log;
		
		//costruisco una stringa contenente l'xml dell'email che verrebbe salvato se non potesse essere inviato immediatamente
		StringBuilder emaiBuffer = new StringBuilder("<?xml version=\"1.0\" encoding=\"")
		.append(encoding)
		.append("\"?>")
		.append("<email attemptsDuration=\"").append(attemptsDuration).append("\" storageTime=\"").append(String.valueOf(storageTime)).append("\" storageTimeStr=\"").append(new Date(storageTime).toString()).append("\">")
		.append("<from>").append(GenericUtils.escapeTextForXMLElement(sourceAddr)).append("</from>")
		.append("<to>").append(GenericUtils.escapeTextForXMLElement(destAddr)).append("</to>")
		.append("<subject>").append(GenericUtils.escapeTextForXMLElement(subject)).append("</subject>")
		.append("<body xml:space=\"preserve\">").append(GenericUtils.escapeTextForXMLElement(body)).append("</body>") //anche se non strettamente necessario, si puo aggiungere in modo che poi risalti all'interno dell'XML
		.append(" </email>");
		tLog.debug(new StringBuilder("FailedEmailObj(): email xml before parsing:\r\n\n").append(emaiBuffer.toString()).append("\n").toString());
		
		// The string is parsed back into a Document so the same XPath getters work as for an
		// object read from a file.
		emailDoc = DocumentHelper.parseText(emaiBuffer.toString());

		constructedFromStrings = true;
	}

	protected boolean deleteEmailFile()
	{
		try
		{
			// emailFile is null for objects built from strings, so this call throws, and the error
			// log builds its message from that same null file.
			return emailFile.delete();
		}
		catch (Exception ex)
		{
			tLog.error(new StringBuilder("FailedEmailObj.deleteEmailFile(): got exception deleting: ").append(emailFile.getAbsolutePath()).toString(), ex);
		}
		return false;
	}
	
	protected String asXML()
	{
		String result;
		try
		{
			StringWriter sw = new StringWriter();
			OutputFormat outformat = OutputFormat.createPrettyPrint(); //scrittura ben indentata (tab,newline,ecc.)
			outformat.setEncoding(encoding);
			XMLWriter writer = new XMLWriter(sw, outformat);
			writer.write(emailDoc);
			writer.flush();
			sw.close();
			result = sw.toString();
		}
		catch (Exception ex)
		{
			// If pretty printing fails, the unindented dom4j output is used so the caller still
			// gets the XML.
			tLog.error("FailedEmailObj.asXML(): got exception trying to format xml string. Using method Document.asXML()...", ex);
			result = emailDoc.asXML();
		}
		return result;
	}

	protected String getEmailFilePath()
	{
		return emailFile.getAbsolutePath();
	}
	
	protected String getEmailFileName()
	{
		return emailFile.getName();
	}
	
	//AGGIORNO IL TIMESTAMP DEL PRIMO TENTATIVO DI INVIO DELL'EMAIL
	//(utile quando bisogna ritentare l'invio dell'email dopo un fallimento)
	protected void setStorageTime(String val) throws NumberFormatException
	{
		emailDoc.getRootElement().addAttribute("storageTime", val);
		// storageTimeStr is refreshed only for a non-empty value, and a non-numeric one throws
		// NumberFormatException after storageTime is already written.
		if (val != null && val.length() > 0)
			emailDoc.getRootElement().addAttribute("storageTimeStr", new Date(Long.parseLong(val)).toString());
	}
	
	//AGGIORNO ALCUNE CARATTERISTICHE DEL TENTATIVO DI INVIO DELL'EMAIL
	//(utile per il riporto su file)
	protected void setAttemptsDuration(String val)
	{
		emailDoc.getRootElement().addAttribute("attemptsDuration", val);
	}
	
	//RECUPERO IL TEMPO (DEL PRIMO TENTATIVO) DI SCRITTURA DELL'EMAIL IN UN FILE (SE UTILIZZATO UN COSTRUTTORE A PARTIRE DA XML)
	//oppure	IL TEMPO IN CUI E' STATO COSTRUITO L'OGGETTO
	//(questo tempo e' utilizzato per la definizione dello path di scrittura sottoforma di xml dell'email)
	protected long getStorageTime()
	{
		String sTime = emailDoc.getRootElement().attributeValue("storageTime");
		if (sTime != null)
		{
			try
			{
				return Long.parseLong(sTime);
			}
			catch (Exception ex)
			{
				tLog.error(new StringBuilder("FailedEmailObj.getStorageTime(): storage time \"").append(sTime).append("\" is not a number").toString(), ex);
			}
		}
		// Returns -1 when the attribute is missing or not a number; getRelativeFailedDir then
		// builds a path from a time just before the epoch.
		return -1;
	}
	
	//RECUPERO IL TEMPO DI COMPLESSIVO IN CUI COMPLESSIVAMENTE SI CONTINUERANNO A RITENTARE INVII DELLA STESSA EMAIL
	protected long getAttemptsDuration()
	{
		String aDTime = emailDoc.getRootElement().attributeValue("attemptsDuration");
		if (aDTime != null)
		{
			try
			{
				// The attribute holds hours, so "48" gives 48 * 3600000 = 172800000 ms; a
				// non-numeric value is logged and yields -1.
				return Long.parseLong(aDTime) * 60 * 60 * 1000; //aDTime e' in ore, quindi lo converto in millisecondi
			}
			catch (Exception ex)
			{
				tLog.error(new StringBuilder("FailedEmailObj.getAttemptsDuration(): attempts' duration \"").append(aDTime).append("\" is not a number").toString(), ex);
			}
		}
		return -1;
	}
	
	
	
	
	protected String getFrom()
	{
		Node from = emailDoc.selectSingleNode("//from");
		if (from != null)
			return from.getText();
		else
			return null;
	}
	
	
	protected String getTo()
	{
		Node to = emailDoc.selectSingleNode("//to");
		if (to != null)
			return to.getText();
		else
			return null;
	}
	
	
	//RISCRIVE QUESTO OGGETTO SU FILE
	protected void updateStoredEmailXml() throws Exception
	{
		tLog.info(new StringBuilder("FailedEmailObj.updateStoredEmailXml(): updating file: ").append(emailFile.getAbsolutePath()).toString());
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(emailFile));
		// Bytes are written in the declared encoding so they match the encoding named in the XML
		// header.
		dos.write(asXML().getBytes(encoding));
		dos.flush();
		dos.close();
	}
	
	
	protected MimeMessage getMimeMsg() throws Exception
	{
		// Only the file constructor sets smtpSession; an object built from strings has a null
		// session, so it is rejected here.
		if (constructedFromStrings)
			throw new Exception("This method must be used only if constructor FailedEmailObj(File, int, Log, Session) has been called!");
		
		MimeMessage msg = new MimeMessage(smtpSession);
		
		String sourceAddr = emailDoc.selectSingleNode("//from").getText();
		msg.setFrom(new InternetAddress(sourceAddr));

		String destAddr = emailDoc.selectSingleNode("//to").getText();
		InternetAddress[] destAddresses;
		// A comma means several recipients and goes through InternetAddress.parse; a single
		// address is built directly, so a list without commas becomes one address.
		if (destAddr.indexOf(',') != -1)
			destAddresses = InternetAddress.parse(destAddr);
		else
		{
			destAddresses = new InternetAddress[1];
			destAddresses[0] = new InternetAddress(destAddr);
		}
		msg.setRecipients(Message.RecipientType.TO, destAddresses);
		
		String subject = emailDoc.selectSingleNode("//subject").getText();
		if (encoding != null)
			msg.setSubject(subject, encoding); //immagino sia ok usare l'encoding set per il file xml generato
		else
			msg.setSubject(subject);

	    //Creo una sola parte per settare non l'alternativa tra diverse parti, ma la parte in HTML
	    MimeBodyPart mbpText = new MimeBodyPart();

		String body = emailDoc.selectSingleNode("//body").getText();
		// The body is sent as HTML only if it contains "<html>", in any case; otherwise it is
		// plain text in the XML encoding.
		if (body.toLowerCase().indexOf("<html>") == -1) //se non e' html
		{
			if (encoding != null)
				mbpText.setText(body, encoding); //immagino sia ok usare l'encoding set per il file xml generato
			else
				mbpText.setText(body);
		}
		else //e' html
			mbpText.setContent(body, "text/html");
	    
	    // Creo l'oggetto multipart che contiene l'unica parte
	    Multipart mp = new MimeMultipart();
	    mp.addBodyPart(mbpText);

	    // aggiungo tutta la parte multipart detro al messaggio
	    msg.setContent(mp);
		msg.setSentDate(new Date());
		
	    return msg;
	}
	
	
	protected void setFailure(String failureReason)
	{
		if (failureReason != null && failureReason.length() > 0)
		{
			// The relative path finds only a direct child of the root; an existing element is
			// reused, so repeated failures keep just the latest reason and time.
			Element failureElem = (Element)emailDoc.getRootElement().selectSingleNode("./failureReason"); //se esiste questo elemento e' un sottonodo del root element
			if (failureElem == null)
			{
				failureElem = DocumentHelper.createElement("failureReason");
				emailDoc.getRootElement().add(failureElem);
			}
			failureElem.setText(failureReason);
			failureElem.addAttribute("time", new Date().toString());
		}
	}
	
	
	protected String getSubject()
	{
		Node subject = emailDoc.selectSingleNode("//subject");
		if (subject != null)
			return subject.getText();
		else
			return null;
	}
	

	protected String getBody()
	{
		Node body = emailDoc.selectSingleNode("//body");
		if (body != null)
			return body.getText();
		else
			return null;
	}
	
	
	protected String getEncoding()
	{
		return this.encoding;
	}
	
	
	protected String getRelativeFailedDir()
	{
		long storageTime = getStorageTime();
		return getRelativeFailedDir(storageTime);
	}
	
	
	protected static String getRelativeFailedDir(long time)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time);
		// Gives year/month name/day, e.g. "2020/<month>/7"; the day is not zero-padded, and the
		// month text comes from GenericUtils.meseInLettere.
		return new StringBuilder(String.valueOf(calendar.get(Calendar.YEAR))).append("/").append(GenericUtils.meseInLettere(calendar)).append("/").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
	}
	
	
	protected Session getSmtpSession()
	{
		return this.smtpSession;
	}

}
