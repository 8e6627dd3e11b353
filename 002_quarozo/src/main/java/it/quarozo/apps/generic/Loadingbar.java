/*
 * Reports the progress of a job that runs on its own thread and is tracked by a ServerObserver
 * held by the broker, and at the end delivers that job's result. Either the constructor finds an
 * existing observer from the "observerId" parameter, or launchObserver creates and registers one
 * and starts a LoadingbarThread that fills it. exec() reads the prefix of observer.customData
 * (REDIRECT|, READFILE_XML|, SEND_FILE|, or a Response object) to redirect, to reconfigure this
 * response, or to return another one. It also sets the jasperReportPrint and sendOnlyFile flags.
 * Those flags later choose how _send, testLocalTransform and doTransform work, so exec() must run
 * before sending.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;
import it.quarozo.xway4jasper.JasperReportUtils;
import it.quarozo.xway4jasper.Xw4JasperBridge;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Risposta che mostra lo stato di avanzamento di un'elaborazione eseguita in un thread separato e monitorata da un ServerObserver
 */
public class Loadingbar extends Response
{
	/**
	 * Parameter name read by the constructor and echoed back by sendAttributes, so the client's
	 * next poll reaches the same observer.
	 */
	public static final String observerIdTupleName = "observerId";

	/**
	 * Stays -1 when no observer is linked; launchObserver sets it again to -1 if the thread cannot
	 * be started.
	 */
	int observerId;
	ServerObserver observer = null;
	/**
	 * Set in exec() when the READFILE_XML info starts with "jasper:"; it makes _send skip the
	 * envelope, testLocalTransform return true and doTransform build a Jasper report.
	 */
	protected boolean jasperReportPrint = false;
	/**
	 * Set in exec() for SEND_FILE customData; doTransform then streams the file and sendContent
	 * writes nothing.
	 */
	protected boolean sendOnlyFile = false;
	/**
	 * Handed to each LoadingbarThread at launch, so setOriginalDb4ErrorMsg only has an effect when
	 * it is called before launchObserver.
	 */
	protected String originalDb4ErrorMsg = null;

	static final String redirectKeyData = "REDIRECT|";

	public Loadingbar(Request request,IResponseContext ctx) throws Exception
	{
		super(request,ctx);
		super.exec();

		// Missing parameter yields -1, which leaves observer null.
		observerId = request.readParameterValue(observerIdTupleName,-1);

		if (observerId != -1)
			observer = request.connessione.getBroker().getObserver(observerId);
	}

	protected void writeParameters(Request request,String parameters)
	{
		// Input is "key=value&key=value". Each side goes through Text.unQString before being
		// written into the request. For example "db=abc&verb=show" writes db and verb.
		String[] tuples = Text.split2stringArray(parameters,"&");
		for (int j=0 ; j < tuples.length ; j++)
		{
			int pos = tuples[j].indexOf('=');
			String key = Text.unQString(tuples[j].substring(0,pos)).toString();
			String value = Text.unQString(tuples[j].substring(pos+1)).toString();
			request.writeParameterValue(key,value);
			// Besides the generic parameter, these four keys also update the request's own highway
			// fields.
			if (key.equals("db"))
				request.highwayDb = value;
			else if (key.equals("dbTable"))
				request.highwayDBTable = value;
			else if (key.equals("verb"))
				request.highwayVerb = value;
			else if (key.equals("xverb"))
			{
				// The raw xverb is kept in highwayXXVerb and its decodeXVerb form in highwayXVerb.
				request.highwayXXVerb = value;
				request.highwayXVerb = request.decodeXVerb(value);
			}
		}
	}

	@Override
	public IResponse exec() throws Exception
	{
		// Starts from the request's verbs; the branches below may replace them.
		xverb = rq.highwayXVerb;
		xxverb = rq.highwayXXVerb;

		// se esiste un observer associato all'esecuzione di un altro verbo, che ritorna
		// una stringa del tipo: "REDIRECT|actionname[|chiave=valore&chiave=valore...]" è necessario rimandare l'utente
		// al verbo corrispondente ma completo di tutti i dati richiesti...

		if (observer != null && observer.customData != null && observer.customData.toString().startsWith(redirectKeyData))
		{
			// getting keys and values
			String s = (String) observer.customData;
			// Searches for the pipe after the prefix. For "REDIRECT|showdoc|db=x", the prefix is 9
			// chars, so stop=16, the action is "showdoc" and the parameters are "db=x". With no
			// second pipe, stop is -1 and the whole remainder is the action.
			int stop = s.indexOf('|',redirectKeyData.length());
			// A pipe found after the prefix is at index 9 or more, so stop > 0 means it exists.
			if (stop > 0)
				writeParameters(rq,s.substring(stop+1));	// writing in 'rq' keys & values

			// The parameters are already in rq when the action's response is built, and that
			// response's exec result replaces this one.
			IResponse result = rq.buildResponse(s.substring(redirectKeyData.length(),stop == -1 ? s.length() : stop));
			return result.exec();
		}
		else if (observer != null && observer.customData != null && observer.customData.toString().startsWith("READFILE_XML|"))
		{
			// Format is "READFILE_XML|path[|info]"; a bare path is only printed by sendContent.
			String fName = ((String) observer.customData).substring("READFILE_XML|".length());
			if (fName.indexOf("|") != -1)
			{
				// il file viene letto per ottenere un rendering simile alla lettura
				// di un record da parte di un verbo di lettura singola, digitale, di stampa selezione, ecc.
				String info = fName.substring(fName.indexOf("|")+1);
				// "standard_rendering:verb,xverb,xxverb,dbTable" supplies four comma-separated
				// values that replace this response's routing fields.
				if (info.startsWith("standard_rendering:"))
				{
					info = info.substring("standard_rendering:".length());
					Vector params = Text.split(info,",");
					verb = (String) params.get(0);
					xverb = (String) params.get(1);
					xxverb = (String) params.get(2);
					dbTable = (String) params.get(3);
				}
				else
				{
					// prima del rendering bisogna eseguire l'esecuzione standard
					// e impostare il tipo di output nella request corrente
					super.exec();
					// For "f.xml|jasper:pdf|ds|rep" this gives "jasper:pdf|ds|rep", and the next
					// step cuts it to "pdf". The same string split on '|' yields the five parts
					// doTransform expects: the data source info at index 3 and the report file at
					// index 4.
					String outContentType = fName.substring(fName.indexOf("|")+1);
					if (outContentType.startsWith("jasper:"))
					{
						outContentType = outContentType.substring("jasper:".length(),outContentType.indexOf("|"));
						jasperReportPrint = true;
					}
					// Read back as "outContent" by sendContent and doTransform.
					rq.writeParameterValue("outContent",outContentType);

					// se non siamo di fronte ad una stampa con Jasper, è necessario ricomporre
					// le informazioni in modo da poter creare l'oggetto xml corrispondente all'oggetto html/pdf
					if (!jasperReportPrint && (outContentType.equals("pdf") || outContentType.equals("html")))
					{
						// Non-Jasper pdf/html output is rendered as a selection print with an
						// empty table and verbs.
						verb = "print_selection";
						dbTable = "";
						xverb = "";
						xxverb = "";
						log.debug("preparing for "+(outContentType.equals("pdf") ? "pdf" : "html")+" output"
										+" [verb: "+verb+", dbTable:"+dbTable+", xverb:"+xverb+", xxverb:"+xxverb+"]");
					}
				}
			}
		}
		else if (observer != null && observer.customData != null && observer.customData.toString().startsWith("SEND_FILE|"))
		{
			// The file itself is streamed by doTransform; this only flags the mode and sets
			// transformJava.
			sendOnlyFile = true;
			rq.writeParameterValue("transformJava","true");
		}
		else if (observer != null && observer.customData instanceof Response)
		{
			// The job's thread stored a whole Response as its result.
			Response retResp = (Response) observer.customData;

			log.debug("Loadingbar.exec(): customData is a Response object: "+observer.customData.getClass().getName());

			// customData è un verbo in grado di ritornare un oggetto Response: come si comporta
			// dipende dal verbo. Nel caso del verbo SHOWDOC@RELOAD è necessario mandare in esecuzione
			// un verbo 'renderer' che deve lavorare con i dati del db che ha prodotto il reload,
			// quindi, a pagina creata, è necessario branciare il loadingbar al verbo 'renderer'
			if (retResp.verb.equalsIgnoreCase("showdoc") && retResp.dbTable.equals("@reload"))
			{
				log.debug("Loadingbar.exec(): showdoc@reload - executing customData Response...");
				// si prendono i valori dalla response
				verb = retResp.verb;
				xverb = retResp.xverb;
				xxverb = retResp.xxverb;
				dbTable = retResp.dbTable;
				selId = retResp.selId;
				position = retResp.position;
				foundCount = retResp.foundCount;
				oldTable = retResp.oldTable;
				physDoc = retResp.physDoc;
				// si esegue il renderer che resituirà la response che dovrà essere spedita al client
				Showdoc docResponse = (Showdoc) rq.buildResponse("showdoc");
				// With no selection, the single physical document is shown: foundCount 1 and the
				// zero-based position physDoc-1.
				if (selId.length() == 0)
					docResponse.exec("",/*selId*/"",/*foundCount*/1,/*position*/physDoc-1);
				else
					docResponse.exec("",selId,foundCount,position);

				docResponse.setReloadPrevent();

				// Clears this loadingbar's verbs once the showdoc response has been built and
				// executed.
				xxverb = xverb = "";
				docResponse.setReloadPrevent();
				return docResponse;
			}
			else
			{
				log.debug("Loadingbar.exec(): returning customData Response...");
				// made by the job's thread with the exchange that launched it (recycled since): sent on
				// this one (the other branches build their responses on this request already)
				retResp.setContext(getContext());
				return retResp;
			}
		}
		// Any other customData, or no observer: this response renders the progress data itself.
		return this;
	}

	public IResponse exec(String _xverb) throws Exception
	{
		// The _xverb argument is not used; the verb becomes "loadingbar" before delegating to
		// exec().
		verb = "loadingbar";
		// in ogni caso xverb DEVE essere "" 

		xverb = "";
		xxverb = "";

		return exec();
	}

	@Override
	public void sendAttributes(Writer w) throws IOException
	{
		super.sendAttributes(w);
		// The observer id and progress let the client keep polling; jReportParams is echoed so
		// that a later Jasper print receives the same parameters.
		sendAttribute(w,observerIdTupleName,Integer.toString(observerId));
		sendAttribute(w,"progress",observer.getProgressString());
		sendAttribute(w,"jReportParams",rq.readParameterValue("jReportParams",""));
	}

	@Override
	public void sendContent(Writer w) throws IOException,SQLException
	{
		// A selection print leaves ready XML after the prefix; it is written raw, followed by the
		// observer elements below.
		if (observer.customData != null && observer.customData.toString().startsWith("PRINT_XML|"))
		{
			// la stampa selezione scrive dentro al customData un xml da rendere
			String stringDocument = ((String) observer.customData).substring("PRINT_XML|".length());
			w.write(stringDocument);
		}
		else if (observer.customData != null && observer.customData.toString().startsWith("READFILE_XML|"))
		{
			String fName = ((String) observer.customData).substring("READFILE_XML|".length());
			// A bare path is printed whole; with extra info, only the part before the first pipe
			// is the path.
			if (fName.indexOf("|") == -1)
				printFileContent(w,fName);
			else if (!fName.substring(fName.indexOf("|")+1).startsWith("standard_rendering:"))
			{
				printFileContent(w,fName.substring(0,fName.indexOf("|")));
				String outType = rq.readParameterValue("outContent","");
				// For Jasper, pdf or html output only the file content is sent, without the
				// observer elements, so the loading bar can finish.
				if (jasperReportPrint || outType.equals("pdf") || outType.equals("html"))
				{
					// rispondo alla chiamata del client, in modo da consentire la terminazione del loadingbar
					// (se fosse un normale transform() --> verbo di stampa, selezione, digitale, ecc.)
					log.trace("Loadingbar.sendContent(): selection's print --> exiting...");
					log.trace("Loadingbar.sendContent(): jasperReportPrint="+jasperReportPrint+", outType="+outType);
					return;
				}
			}
			else
				printFileContent(w,fName.substring(0,fName.indexOf("|")));
		}
		else if (observer != null && observer.customData != null && observer.customData.toString().startsWith("DO_LAST_REFRESH|"))
		{
			// Strips the marker so that this rendering and later ones see only the remaining data.
			observer.customData = observer.customData.toString().substring("DO_LAST_REFRESH|".length());
			log.debug("Loadingbar.sendContent(): \"DO_LAST_REFRESH\" requested before result's rendering");
		}
		else if (observer != null && observer.customData != null && observer.customData.toString().startsWith("SEND_FILE|"))
			return;

		// Elements are collected in a buffer so the block can be logged and then written to the
		// real writer in one call.
		Writer originalWriter = w;
		w = new StringWriter();

		writeElement(w,"title",observer.title);
		writeElement(w,"startDate",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(observer.start));
		if (observer.jobStatus != null)
			writeElement(w,"status",observer.jobStatus.toString());
		if (observer.warnings != null)
			writeElement(w,"warnings",observer.warnings.toString());
		if (observer.exceptions != null)
			writeElement(w,"exceptions",observer.exceptions.toString());
		if (observer.content != null)
			w.write(observer.getContent());		// già contiene la sua formattazione xml
		Object customData = observer.customData;		// read once: the job's thread may replace it meanwhile
		// Each Vector item becomes an element numbered from an offset.
		if (customData != null && customData instanceof Vector)
		{
			int customDataOff = 0;
			String observerInfo = observer.getInfo();
			int startpos,endpos;
			// The offset comes from an "info" marker written by setCustomDataOff. With info
			// "customDataOff=[3]" the items become customData3, customData4, and so on. An
			// unparsable number is logged and the offset stays 0.
			if (observerInfo != null && observerInfo.length() > "customDataOff=[".length() && (startpos = observerInfo.indexOf("customDataOff=[")) != -1
						&& (endpos = observerInfo.indexOf("]",startpos+"customDataOff=[".length())) != -1)
			try { customDataOff = new Integer(observerInfo.substring(startpos+"customDataOff=[".length(),endpos)).intValue(); }
			catch (NumberFormatException ex) { log.error("error getting the value of customDataOff offset [observer.info=\""+observerInfo+"\"]"); }
			log.debug("customDataOff offset = "+customDataOff);

			for (int i=0 ; i < ((Vector) customData).size() ; i++)
				writeElement(w,"customData"+String.valueOf(i+customDataOff),((Vector) customData).get(i).toString());
		}
		if (observer.nStat != -1)
			writeElement(w,"nStat",String.valueOf(observer.nStat));
		if (observer.nDoc != -1)
			writeElement(w,"nDoc",String.valueOf(observer.nDoc));
		if (observer.nKey != -1)
			writeElement(w,"nKey",String.valueOf(observer.nKey));
		// When setCustomDataOff was used, this info text also carries the offset marker.
		if (observer.getInfo() != null)
			writeElement(w,"info",observer.getInfo());
		// A running job (no stop date) reports progress; a finished one reports its stop date
		// instead.
		if (observer.stop == null)
			writeElement(w,"progress",observer.getProgressString());
		else
			writeElement(w,"stopDate",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(observer.stop));

		log.trace("Loadingbar.sendContent(): sending content:\r\n\n"+w.toString()+"\n");

		originalWriter.write(w.toString());
	}

	private void printFileContent(Writer w,String filePath) throws IOException
	{
		// "OBS_CDATAV:N" names index N in the observer's custom data vector; any other string is a
		// file path.
		if (!filePath.startsWith("OBS_CDATAV:"))
		{
			log.debug("Loadingbar.printFileContent(): loading file \""+filePath+"\"...");
			FileReader fw = new FileReader(filePath);
			// Copies the file in 64K-char chunks and then deletes it, so a path can be printed
			// only once.
			char[] buffer = new char[0x10000];
			int count;
			while ((count = fw.read(buffer)) > 0)
				w.write(buffer,0,count);
			fw.close();
			log.debug("Loadingbar.printFileContent(): file loaded. Deleting \""+filePath+"\"...");
			new File(filePath).delete();
		}
		else
		{	// non è un file: devo usare l'observer per recuperare il dato
			int pos = Integer.parseInt(filePath.substring("OBS_CDATAV:".length()));
			log.debug("Loadingbar.printFileContent(): getting file content from observer's customDataVector at position "+pos+"...");
			Object o = observer.getDataFromCustomDataVector(pos);
			log.debug("Loadingbar.printFileContent(): using object of type: "+o.getClass().getName());
			// XMLDocumento objects supply their document text; other objects are written via
			// toString.
			if (o instanceof XMLDocumento)
				w.write(((XMLDocumento) o).getStringDocument());
			else
				w.write(o.toString());
		}
	}

	private void writeElement(Writer w,String name,String content) throws IOException
	{
		// Only the content goes through Text.tohtml; the element name is written as given.
		w.write("<"+name+">\n");
		w.write(Text.tohtml(content).toString());			// replacements for html/xml compliance 
		w.write("\n</"+name+">\n");
	}

	public void launchObserver(String className,String methodName,String title,Object[] constructorArgs,Object[] methodArgs)
	{
		log.debug("Loadingbar.launchObserver(): creating a new observer");
		// The observer starts with an empty Vector as customData and is stored in the broker to
		// get the id that the client will poll. constructorArgs and methodArgs must be non-null,
		// since their lengths are read.
		observer = new ServerObserver(new Date(),title);
		observer.customData = new Vector();
		observerId = rq.connessione.getBroker().storeObserver(observer);
		log.debug("Loadingbar.launchObserver(): created observer with id: "+observerId);
		log.debug("Loadingbar.launchObserver(): className: "+className);
		log.debug("Loadingbar.launchObserver(): methodName: "+methodName);
		log.debug("Loadingbar.launchObserver(): title: "+title);
		for (int j=0 ; j < constructorArgs.length ; j++)
			log.debug("Loadingbar.launchObserver(): constructor's parameter "+j+"/"+(constructorArgs.length-1)+": "+constructorArgs[j]);
		for (int j=0 ; j < methodArgs.length ; j++)
			log.debug("Loadingbar.launchObserver(): method's parameter "+j+"/"+(methodArgs.length-1)+": "+methodArgs[j]);
		try
		{
			// If starting the thread throws, the observer is removed from the broker and
			// observerId returns to -1.
			new LoadingbarThread(observer,className,methodName,constructorArgs,methodArgs,rq.appName,rq.packageName,this,originalDb4ErrorMsg).start();
		}
		catch (Throwable t)
		{
			log.error("",t);
			rq.connessione.getBroker().removeObserver(observerId);
			observerId = -1;
		}
	}

	public void launchObserver(Class classe,Object instance,String methodName,String title,Object[] methodArgs)
	{
		log.debug("Loadingbar.launchObserver(): creating a new observer");
		// Same as the other overload, but the thread calls methodName on the given instance
		// instead of using a class name and constructor arguments.
		observer = new ServerObserver(new Date(),title);
		observer.customData = new Vector();
		observerId = rq.connessione.getBroker().storeObserver(observer);
		log.debug("Loadingbar.launchObserver(): created observer with id: "+observerId);
		log.debug("Loadingbar.launchObserver(): class: "+classe.getName());
		log.debug("Loadingbar.launchObserver(): instance: "+instance.getClass().getName());
		log.debug("Loadingbar.launchObserver(): methodName: "+methodName);
		log.debug("Loadingbar.launchObserver(): title: "+title);
		for (int j=0 ; j < methodArgs.length ; j++)
			log.debug("Loadingbar.launchObserver(): method's parameter "+j+"/"+(methodArgs.length-1)+": "+methodArgs[j]);
		try
		{
			new LoadingbarThread(observer,classe,instance,methodName,methodArgs,this,originalDb4ErrorMsg).start();
		}
		catch (Throwable t)
		{
			log.error("",t);
			rq.connessione.getBroker().removeObserver(observerId);
			observerId = -1;
		}
	}

	public void setCustomDataOff(int base)
	{
		// Does nothing without an observer. The value is stored as "customDataOff=[base]" in the
		// observer's info, where sendContent reads it back.
		if (observer != null)
			observer.setInfo("customDataOff=["+String.valueOf(base)+"]");
	}

	@Override
	public void _send(Writer w) throws Exception
	{
		// Jasper and SEND_FILE output is sent without the base envelope, only with sendContent.
		if (!jasperReportPrint && !sendOnlyFile)
		{
			log.debug("Loadingbar._send(): sending a normal response...");
			super._send(w);
		}
		else
		{
			log.debug("Loadingbar._send(): jasper print/SEND_FILE --> sending xml without root element \"response\"...");
			sendContent(w);
		}
	}

	@Override
	protected boolean testLocalTransform()
	{
		// A Jasper print is always transformed locally, whatever the base test would decide.
		if (jasperReportPrint)
		{
			log.debug("Loadingbar.testLocalTransform(): jasper print --> returning always true");
			return true;
		}
		log.debug("Loadingbar.testLocalTransform(): normal test --> calling super.testLocalTransform()...");
		return super.testLocalTransform();
	}

	@Override
	public void doTransform(String what) throws IOException,TransformerException
	{
		if (!jasperReportPrint && !sendOnlyFile)
		{
			log.debug("Loadingbar.doTransform(): normal transform...");
			super.doTransform(what);
		}
		else if (!jasperReportPrint)
		{	// con sendOnlyFile true
			log.debug("Loadingbar.doTransform(): \"SEND_FILE\" requested");
			// Format is "SEND_FILE|path[|contentType[|fileName]]". For
			// "SEND_FILE|/tmp/r.pdf|application/pdf|r.pdf" this gives path /tmp/r.pdf, type
			// application/pdf and name r.pdf. Without a type, application/octet-stream is used.
			String filePath = observer.customData.toString().substring("SEND_FILE|".length());
			int pipePos;
			String fname = null;
			if ((pipePos = filePath.indexOf("|")) != -1)
			{
				String outType = filePath.substring(pipePos+1);
				filePath = filePath.substring(0,pipePos);
				if ((pipePos = outType.indexOf("|")) != -1)
				{
					fname = outType.substring(pipePos+1);
					outType = outType.substring(0,pipePos);
				}
				log.debug("Loadingbar.doTransform(): setting response's content type to: "+outType);
				setContentType(outType);
			}
			else
			{
				log.debug("Loadingbar.doTransform(): setting default content type: application/octet-stream");
				setContentType("application/octet-stream");
			}
			if (fname == null)
			{
				String fsep = System.getProperty("file.separator");
				if (fsep == null)
					fsep = "\\";
				// With no explicit name, the last path segment after the platform separator is
				// used.
				fname = filePath.indexOf(fsep) != -1 ? filePath.substring(filePath.lastIndexOf(fsep)+1) : filePath;
			}
			log.debug("Loadingbar.doTransform(): file's name: "+fname);

			log.debug("Loadingbar.doTransform(): clearing response's header \"Pragma\"");
			setHeader("Pragma","");
			log.debug("Loadingbar.doTransform(): setting response's header \"Cache-Control\" to: private");
			setHeader("Cache-Control","private");
			log.debug("Loadingbar.doTransform(): setting response's header \"Content-Disposition\" to: inline; filename=\""+fname+"\"");
			setHeader("Content-Disposition","inline; filename=\""+fname+"\"");

			File fileToBeSent = new File(filePath);
			// The file length becomes Content-Length, cast to int.
			int flen = (int) fileToBeSent.length();
			log.debug("Loadingbar.doTransform(): setting response's header \"Content-Length\" to: "+flen);
			setIntHeader("Content-Length",flen);

			log.debug("Loadingbar.doTransform(): reading file: "+filePath);
			try
			{
				FileInputStream fis = new FileInputStream(filePath);
				OutputStream os = getOutputStream();
				byte[] buffer = new byte[0x10000];	// invio gruppi di 65536 bytes
				int count;
				while ((count = fis.read(buffer)) > 0)
					os.write(buffer,0,count);
				fis.close();
				os.flush();
				log.debug("Loadingbar.doTransform(): file sent");

				log.debug("Loadingbar.doTransform(): deleting file: "+filePath);
				// The file is deleted only after a complete send; on an exception it stays, and
				// the error is rethrown as a TransformerException.
				fileToBeSent.delete();
			}
			catch (Exception ex)
			{
				log.error("Loadingbar.doTransform(): caught exception sending report --> exiting...",ex);
				throw new TransformerException(ex.getMessage());
			}
		}
		else
		{
			log.debug("Loadingbar.doTransform(): jasper print --> generating report from xml file...");

			String outType = rq.readParameterValue("outContent","");
			// The customData must split into exactly five pipe-separated parts, for example
			// "READFILE_XML|f.xml|jasper:pdf|ds|rep".
			Vector tmp = Text.split(observer.customData.toString(),"|");
			String dataSourceInfo,reportFile;
			if (tmp.size() != 5)
			{
				log.error("Loadingbar.doTransform(): syntax error in 'observer.customData' ["+observer.customData.toString()+"] --> exiting...");
	       		throw new TransformerException("Informazioni insufficienti per la generazione del report di stampa!");
			}
			dataSourceInfo = (String) tmp.get(3);
			reportFile = (String) tmp.get(4);

			try
			{
				// The records for the report come from a search on the request's database and this
				// response's selId.
				QueryResult qr = getSearch(rq,rq.highwayDb,selId);

				Xw4JasperBridge bridge = new Xw4JasperBridge();
		        // The user's rights are given to the bridge, and from there to the data source
		        // builder.
		        bridge.setUserRights(cod_sede,codPersona,codUff,
					     showdocUOR,personalRights,personalRightsEnc,
					     specificAppCode,specificAppCodeEnc,specificDbCode,groups,mansioni,multiSocieta);
				JRDataSource jrds = JasperReportUtils.createDataSource(dataSourceInfo,what,qr,rq.connessione,-1,null,bridge.getUserRights());

				JasperPrint jasperPrintObj = null;
				if (jrds == null)
				{
					log.error("Loadingbar.doTransform(): error creating xml data source --> exiting...");
		       		throw new TransformerException("Errore nella creazione della sorgente dei dati da stampare!");
				}
				else
				{
		        	bridge.setRequest(rq);
					// The report always gets the bridge under "xwBridge", plus any parsed
					// jReportParams from the client.
					HashMap params = new HashMap();
					params.put("xwBridge",bridge);
					String jReportParamsStr = rq.readParameterValue("jReportParams","");
					log.debug("Loadingbar.doTransform(): additional parameters for jasper print: "+jReportParamsStr);
					if (jReportParamsStr.length() > 0)
					{
						HashMap jReportParams = JasperReportUtils.createJReportParamsMap(jReportParamsStr);
						if (jReportParams.size() > 0)
							params.putAll(jReportParams);
					}
					try
					{
						jasperPrintObj = JasperReportUtils.createReport(reportFile,jrds,getClass().getClassLoader(),params);
					}
                	catch(HeadlessException ex) { throw new TransformerException(ex.getMessage()); }

					if (jasperPrintObj == null)
					{
						log.error("Loadingbar.doTransform(): error creating report --> exiting...");
		       			throw new TransformerException("Errore nella creazione del report di stampa!");
					}
					else
						JasperReportUtils.exportReport(this,jasperPrintObj,outType);
				}
			}
			catch (Exception ex)
			{
				// Every failure, including the TransformerExceptions thrown above, is logged and
				// rethrown with only its message.
				log.error("Loadingbar.doTransform(): caught exception creating report --> exiting...",ex);
		       	throw new TransformerException(ex.getMessage());
			}
		}
	}

	/**
	 * Must be called before launchObserver to reach the job's thread.
	 */
	public void setOriginalDb4ErrorMsg(String db) { originalDb4ErrorMsg = db; }
	public String getOriginalDb4ErrorMsg() { return originalDb4ErrorMsg; }
}
