/*
 * Serves the upload, tmpUpload and download verbs of an IW request and answers uploads with a
 * "<--remotefile:...;-->" marker. The constructor reads workflow parameters from the request.
 * exec() goes through the decorator to _iw_responseExec, which first passes chunked uploads to
 * checkChunkedUpload. It then either stores the file as an attachment through the connection's
 * broker or writes it to a temp file, leaving a handle in fileHandle or an error marker in
 * content. send() writes that marker, or for download defers to Response.send(); the workflow
 * upload count and handle list are static, so every instance shares them.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.ext.IIw_response;
import it.quarozo.apps.generic.ext.IIw_responseDecorator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;

public class Iw_response
extends Response 
implements IIw_response, IIw_responseDecorator 
{
	/**
	 * Name of the request parameter holding the uploaded bytes and the client's file name;
	 * checkChunkedUpload rewrites it once all chunks are joined.
	 */
	public static final String attachFileName = "filename";
	public static final String fileTypeTupleName = "tipo";
	public static final String fileTypeImmagini = "immagini";

	/**
	 * Holds a temp file path, a broker attachment handle, or the path of a chunked upload still in
	 * progress; send() reports it when content is still null.
	 */
	String fileHandle = null;
	String filename;
	/**
	 * Non-null means the reply is already decided: an error or size-warning marker that send()
	 * writes instead of the plain handle.
	 */
	String content = null;

	private String wfAttach;
	private String wfFileName;

	private String wfId;
	private String wfAction;
	private String wfDoc;
	private String wfText;
	private String wfLock;
	private String wfSelId;
	private String wfMode;
	private int wfPos;
	private int wfFCount;

	/**
	 * Per-request target, from parameter numFiles with default 1, for how many workflow uploads
	 * close a batch.
	 */
	private int numFiles2uploadBeforeRestarWf;
	/**
	 * Static like fileHandlerBlock, so the count and the handles build up across separate requests
	 * and instances until the batch target is reached.
	 */
	private static int alreadyUploaded = 0;

	private String next;
	private static String fileHandlerBlock = "";
	private static final String fileHandlerSeparator = "$%$";

	//costruttore
	public Iw_response(Request request, IResponseContext ctx) throws Exception{
		super(request, ctx);
		super.exec();
		wfId = request.readParameterValue("wfId");
		wfAction= request.readParameterValue("wfAction");
		wfDoc = request.readParameterValue("wfDoc");
		wfText = request.readParameterValue("wfText");
		wfLock = request.readParameterValue("wfLock");
		wfSelId = request.readParameterValue("wfSelId");
		// -1000 and -1 are used when wfPos and wfFCount are absent, and are sent back unchanged by
		// _iw_responseSendAttributes.
		wfPos = request.readParameterValue("wfPos",-1000);
		wfFCount = request.readParameterValue("wfFCount",-1);
		numFiles2uploadBeforeRestarWf = request.readParameterValue("numFiles", 1);
		next = request.readParameterValue("next");

	}

	/**
	 * Sets the verbs and attachment details explicitly and then runs the normal exec path; docId
	 * must be a decimal integer, or parseInt throws NumberFormatException before any upload work
	 * starts.
	 */
	public IResponse exec(String _verb ,String _xverb, String atch,
			String fName, String docId )throws Exception{
		verb = _verb;
		xverb = _xverb;
		xxverb ="@"+_xverb;	

		xverbContainsChiocciola = determinaChiocciola(xverb, "");

		wfAttach = atch;
		wfFileName = fName;
		physDoc = Integer.parseInt(docId);


		return exec();
	}

	/**
	 * Records a failure as the error marker, so the storage branches and send() skip normal
	 * handling.
	 */
	void handleFileDataException(Exception ex)
	{
		content = "<--remotefile:UPLOAD_ERROR;-->";
		log.error("Iw_response.exec(): IW - upload failed! Got exception:", ex);		
	}

	/**
	 * Appends one chunk to a temp file. cont="?" starts a new iwTmpUpload_ file, and any other
	 * cont must name such a file directly inside java.io.tmpdir. While more chunks are expected it
	 * returns the path, for the client to send back as cont. With close=1 it loads the whole file
	 * into the filename parameter and returns null, so the caller handles it as an ordinary
	 * upload; empty or absent cont also gives null.
	 */
	public static String checkChunkedUpload(Request rq)
	throws IOException
	{
		String result = null;
		String iwCont = rq.readParameterValue("cont", "").trim();

		if (!iwCont.equals(""))
		{
    	    String fileName, fileExt = rq.readParameterValue("fileExt", ".tmp");
    	    byte[] theContent;
    	    
    	    
    	    if (iwCont.equals("?"))
    	    {
    	    	File tmpf = File.createTempFile("iwTmpUpload_", fileExt);
    	    	fileName = tmpf.getPath();
    	    }
    	    else
    	    {
    	    	// only continue uploads into temp files created here
    	    	File contFile = new File(iwCont).getCanonicalFile();
    	    	// Canonical paths resolve ".." segments and links before the parent directory and
    	    	// the name prefix are compared.
    	    	File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
    	    	if (!tmpDir.equals(contFile.getParentFile()) || !contFile.getName().startsWith("iwTmpUpload_"))
    	    		throw new IOException("Invalid upload continuation file: " + iwCont);
    	    	fileName = iwCont;
    	    }
    	    
    	    // Append mode puts each chunk after the ones already written.
    	    FileOutputStream fw = new FileOutputStream(fileName, true);
    	    theContent = rq.readParameterContent(attachFileName);
    	    fw.write(theContent);
    	    fw.flush();
    	    fw.close();
    	    
    	    if (rq.readParameterValue("close", "").trim().equals("1"))
        	    {
        	    	File tmpf = new File(fileName);
        	    	theContent = new byte[(int)tmpf.length()];
        	    	FileInputStream fr = new FileInputStream(tmpf);
        	    	fr.read(theContent);
        	    	fr.close();
        	    	rq.writeParameterContent(attachFileName, rq.readParameterValue(attachFileName, ""), theContent);
        	    }
    	    else    	    
        	    result = fileName;
		}
		
		return result;
	}

	public IResponse _iw_responseExec()throws SQLException,UnsupportedEncodingException{
		boolean signed = (rq.readParameterValue("signed","false").equals("true"));
		Response ricevutaDiRitorno = this;
		
		// Chunked handling runs first; a returned path, or an IOException turned into content,
		// makes the next if skip normal storage.
		if (xverb.equals("upload") || xverb.equals("tmpUpload"))
		{
			try 
			{
				fileHandle = checkChunkedUpload(rq);
			}
		    catch (IOException ex)
		    {
		    	handleFileDataException(ex);
		    }
		}
		
		// content set means an error is already recorded; fileHandle set means a chunked upload is
		// still open, so nothing more happens in this request.
		if ((content != null) || (fileHandle != null))
		{
			//facciamo in modo che non facciamo una replica inutile; l'errore viene gia'
			//segnalato in catch (IOException ex), in altri path in content == null
			//in altri a causa del fatto che verb soddisfa nessun 'if'	
		}
		else if (xverb.equals("upload")){

			filename = rq.readParameterValue("filename", "");
			byte[] theFile = rq.readParameterContent("filename");
			try {
				// Signed uploads whose name contains a dot get .p7m appended, e.g. doc.pdf becomes
				// doc.pdf.p7m.
				if(signed && filename.indexOf(".")!=-1){
					filename = filename +".p7m";
				}
				fileHandle = rq.connessione.getBroker().addAttach(
						rq.connessione.getConnection(),rq.highwayDb,theFile, filename);
				log.info("IW - upload eseguito di "+filename+" -> "+fileHandle);

				if (next.equals("workflow"))
				{
					// Handles are joined with $%$, e.g. after two workflow uploads the block is
					// h1$%$h2$%$.
					fileHandlerBlock += fileHandle + fileHandlerSeparator;
				}

				String warnSize;
				// Uploads with tipo=immagini use the sizeAlertImg(KB) property and others use
				// sizeAlertFile(KB); an empty property turns the size check off.
				if (rq.readParameterValue(fileTypeTupleName, "").equals(fileTypeImmagini))
					warnSize = readProperty("sizeAlertImg(KB)","");
				else
					warnSize = readProperty("sizeAlertFile(KB)","");

				//verifica della dimensione del file.
				float f;
				int fr;
				//Facciamo il float e poi lo arrotondiamo.. per eccesso.
				//Se la dimensione e' di 721,456 Kb, to' che ti dico 722...

				if(theFile != null && warnSize.length() > 0 
						&& (f = ((float)theFile.length)/1024) > Integer.parseInt(warnSize) ){
					// Rounds up: 1126 bytes gives f≈1.0996, round gives 1, which is below f, so fr
					// becomes 2; 2048 bytes gives exactly 2.0 and fr stays 2.
					fr = Math.round(f);

					//che problema c'e' se la dimensione e' di 1.10 KB?..
					if(fr < f){
						++fr;
					}
					// The warning marker replaces the plain handle reply but still carries the
					// handle.
					content = "<--remotefile:WithSize:"+fileHandle+";"+ " ("+ fr +" KB);-->";
				}

			}
			catch (Exception e){
				// Any failure here, including a non-numeric size property, becomes the error
				// marker; the workflow counting below still runs.
				content = "<--remotefile:UPLOAD_ERROR;-->";
				log.error("IW - upload FALLITO di "+filename);
			}
			
			if ("workflow".equals(next))
	        {
	            ++alreadyUploaded;
	            // Failed uploads count too. With numFiles=3 the third workflow upload closes the
	            // batch: the trailing separator is cut, giving h1$%$h2$%$h3, and the counter,
	            // target and block are reset.
	            if (alreadyUploaded == numFiles2uploadBeforeRestarWf)
	            {
	                if (fileHandlerBlock.endsWith(fileHandlerSeparator))
	                    fileHandlerBlock = fileHandlerBlock.substring(0, fileHandlerBlock.length()-fileHandlerSeparator.length());
	                log.info("Possiamo tornare al workflow " + fileHandlerBlock);
	                alreadyUploaded = 0;
	                numFiles2uploadBeforeRestarWf = 1;
	                fileHandlerBlock = "";
	            }
	        }
 		}
		else if (xverb.equals("tmpUpload"))
 		{
 			filename = rq.readParameterValue("filename", "");
 			byte[] theFile = rq.readParameterContent("filename");
    	    String fileExt = rq.readParameterValue("fileExt", ".tmp");
            // An empty upload gets the error marker instead of an empty temp file.
            if (theFile.length > 0)
            {
                try
                {
					File tmpf = File.createTempFile("iwTmpUpload_", fileExt);
					FileOutputStream fw = new FileOutputStream(tmpf.getPath());
					fw.write(theFile, 0, theFile.length);
					fw.flush();
					fw.close();
					fileHandle = tmpf.getPath();
                }
                catch (Exception ex)
                {
                    handleFileDataException(ex);
                }
            }
            else
            {
                content = "<--remotefile:UPLOAD_ERROR;-->";
                log.error("Iw_response.exec(): IW - upload failed! The file \"" +
                    filename + "\" is empty");
            }
 		}
		return ricevutaDiRitorno;
	}

	/**
	 * Adds the workflow fields to the base attributes so the client gets back the values it sent;
	 * attach appears only after exec(String, ...) has set wfAttach.
	 */
	public void _iw_responseSendAttributes(Writer w)throws IOException{
		super.sendAttributes(w);

		sendAttribute(w,"pos",Integer.toString(position));
		sendAttribute(w,"wfId",wfId);
		sendAttribute(w,"wfAction",wfAction);
		sendAttribute(w,"wfDoc",wfDoc);
		sendAttribute(w,"wfText",wfText);
		sendAttribute(w,"wfLock",wfLock);
		sendAttribute(w,"wfSelId",wfSelId);
		sendAttribute(w,"wfPos",String.valueOf(wfPos));
		sendAttribute(w,"wfFCount",String.valueOf(wfFCount));

		if(wfAttach!=null){
			sendAttribute(w,"attach",wfAttach);
		}
	}

	/**
	 * Upload verbs write the marker as bytes in the platform default charset. Download defers to
	 * Response.send and only logs its IO, SQL and transform errors. Other verbs write nothing
	 * here.
	 */
	public void send()
	throws Exception
	{
		OutputStream out = null;
		if (xverb.equals("upload") || xverb.equals("tmpUpload"))
		{
			out = getOutputStream();
			if (content == null)
				content = "<--remotefile:" + fileHandle + ";-->";
			out.write(content.getBytes());
		}
		else if (xverb.equals("download"))
		{
			try
			{
				super.send();
			}
			catch (java.io.IOException ex)
			{
				log.error("", ex);
			}
			catch (java.sql.SQLException ex)
			{
				log.error("", ex);
			}
			catch (TransformerException ex)
			{
				log.error("", ex);
			}
		}
		if (out != null)
		{
			out.flush();
			out.close();
		}
	}
	
	/**
	 * sendAttributes and exec both dispatch through decorator, so the underscore methods run on
	 * whatever object it holds; that object must implement IIw_responseDecorator or the cast
	 * throws ClassCastException.
	 */
	public void iw_responseSendAttributes(Writer w)throws IOException{
		((IIw_responseDecorator) decorator)._iw_responseSendAttributes(w);
	}
	public void sendAttributes(Writer w)throws IOException{
		iw_responseSendAttributes(w);
	}

	public IResponse iw_responseExec()throws Exception{
		return ((IIw_responseDecorator) decorator)._iw_responseExec();
	}
	public IResponse exec()throws Exception{
		return iw_responseExec();
	}
}
