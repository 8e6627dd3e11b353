/*
 * Serves the files of a preservation export. For xverb getIndex it streams the file at storePath
 * below the configured base path. For putIndex it stores an uploaded signed copy beside that file
 * with a .p7m suffix, or accepts a chunked upload, and answers with a remote-file marker. Any
 * other xverb goes to the inherited send.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;

public class Storedocs_response extends Response {

	static final String getIndexXVerb="getIndex";
	static final String putIndexXVerb="putIndex";
	static final String pathTupleName="storePath";
	static final String fileIdTupleName="fileId";

	static final String uniqueSelIdTupleName="uniqueSelId";

	String path=null, relPath=null, uniqueSelId=null;

	/**
	 * The base path comes from the preservePath property, defaulting to the separator followed by
	 * "preserve".
	 */
	protected static String getBasePath(Response r){
		return r.readProperty("preservePath",""+File.separatorChar+"preserve");
	}

	public void sendContent(java.io.Writer outx) throws IOException, SQLException{}

	public void sendAttributes(java.io.Writer outx) throws IOException{
		super.sendAttributes(outx);
		sendAttribute(outx,pathTupleName,relPath);
		sendAttribute(outx,uniqueSelIdTupleName,uniqueSelId);
	}

	/**
	 * The inherited exec runs before the parameters are read; path is base path, separator, then
	 * relPath.
	 */
	public Storedocs_response(Request _rq, IResponseContext _ctx) throws Exception {
		super(_rq, _ctx);
		super.exec();
		relPath=rq.readParameterValue(pathTupleName);
		uniqueSelId=rq.readParameterValue(uniqueSelIdTupleName);
		path=getBasePath(this)+File.separatorChar+relPath;
	}

	/**
	 * Returns itself, since the constructor has already read the request.
	 */
	public IResponse exec() {
		return this;
	}

	/**
	 * Keeps the text after the last separator, e.g. "/preserve/a/index.xml" gives "index.xml".
	 */
	String filename(String f){
		int pos = f.lastIndexOf(File.separatorChar);
		return(pos >= 0)?f.substring(pos+1):f;
	}

	// il percorso richiesto non deve uscire dalla cartella di conservazione
	private boolean isSafeRelPath(){
		return relPath==null || relPath.indexOf("..")<0;
	}

	public void send() throws SQLException, IOException, TransformerException, Exception{
		if(xverb.equals(getIndexXVerb)){
			if(!isSafeRelPath())
				throw new SQLException("invalid path","Unknown",-1);
			try{

			FileNameMap fnmap = URLConnection.getFileNameMap();
			// The MIME type comes from the JDK file name map, with Mime.ext2ContentType as
			// fallback when it returns null.
			String mime = fnmap.getContentTypeFor(this.path);
			if(mime == null) mime = it.quarozo.util.Mime.ext2ContentType(this.path);
			this.setContentType( mime );
			this.setHeader("Content-Disposition", "inline; filename=\""+this.filename(this.path)+'"');
			FileInputStream is=new FileInputStream(this.path);
			try{
			OutputStream os=this.getOutputStream();
			// The file is streamed in 128 KB chunks.
			byte b[]=new byte[131072];
			int count;
			while((count=is.read(b))>0){
				os.write(b,0,count);
			}
			os.flush();
			os.close();
			} finally {
				is.close();
			}
			return;

			} catch(IOException e){
				log.error("",e);
				// I/O errors are logged and rethrown as SQLException.
				throw new SQLException(e.getMessage(),"Unknown",-1);
			}
		}
		else if(xverb.equals(putIndexXVerb)){
			// chunked file
			String remoteFile = Iw_response.checkChunkedUpload(rq);
			// A null result means the upload is not chunked and the content arrives as the fileId
			// parameter.
			if( remoteFile == null ){
				// normal file
				if(!isSafeRelPath())
					throw new SQLException("invalid path","Unknown",-1);
				byte []x=rq.readParameterContent(fileIdTupleName);

				// The signed copy goes next to the requested file, e.g. "x/index.xml" becomes
				// "x/index.xml.p7m", and relPath follows so the reply names it.
				path=path+".p7m";
				relPath=relPath+".p7m";

				java.io.OutputStream os=new java.io.FileOutputStream(path);
				os.write(x,0,x.length);
				os.close();
			}
			else{
				relPath=remoteFile;
			}

			setContentType("text/plain");

			java.io.OutputStream os=this.getOutputStream();

			// The reply tells the client which file was stored and that the upload is complete.
			byte [] b=("<--remotefile:"+relPath+";--><--completed-->").getBytes();
			os.write(b,0,b.length);
			os.flush();
			os.close();
			}
		else super.send();
	}
}
