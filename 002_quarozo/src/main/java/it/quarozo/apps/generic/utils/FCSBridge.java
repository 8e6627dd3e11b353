/*
 * Moves documents to and from a conversion server over a TCP socket and packs files into zip
 * archives. getFile reads bytes either from the broker attachment store reached through a
 * Connessione or from the local filesystem, and createZip writes those bytes, or bytes the caller
 * supplies, as entries of a new archive. convertResource and compareDocuments each open their own
 * socket through connect and run one fixed request/response exchange with Prot. Each of them then
 * sends h_END and closes the socket in a finally block. The only instance state is the target host
 * and port, set at construction and read by connect on every call.
 */
package it.quarozo.apps.generic.utils;

import it.extrawaytech.dialogue.Prot;
import it.extrawaytech.dialogue.Tools;
import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.broker.BinData;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FCSBridge {
	protected final static Log log =LogFactory.getLogger(FCSBridge.class);
	
	/**
	 * Counts retries after the first failed connection attempt, so with 3 connect makes up to four
	 * attempts before giving up.
	 */
	private final int connectionAttempts=3;
	/**
	 * Pause in milliseconds between connection attempts, passed to Thread.sleep; three retries
	 * wait about 9 seconds in total.
	 */
	private final int connectionAttemptsInterval=3000;
    /**
     * Defaults kept by the no-argument constructor and by the two-argument one when it gets an
     * empty host or a port of zero or less.
     */
    private int fcsPort=4870;
    /**
     * The literal "localhost" is special-cased in connect, which then uses
     * InetAddress.getLocalHost instead of a name lookup.
     */
    private String fcsHost="localhost";
	
	public FCSBridge(){}
	
	/**
	 * A null or empty host and a non-positive port each leave the matching default in place, so
	 * new FCSBridge(null, 0) targets localhost:4870.
	 */
	public FCSBridge(String host, int port){
		if(host!=null && host.length()>0)
			fcsHost=host;
		if(port > 0)
			fcsPort=port;
		log.debug("FCSBridge(): fcsHost: "+fcsHost);
		log.debug("FCSBridge(): fcsPort: "+fcsPort);
	}
	
	/**
	 * Returns the raw bytes of one file: from the broker when isXwId is true, with file taken as
	 * an attachment id in the connection's database, or from the filesystem path otherwise. Any
	 * failure is logged with the file name and rethrown unchanged.
	 */
	public byte[] getFile(Connessione connessione,String file,boolean isXwId,byte[][] filesContent) throws Exception{
		log.debug("FCSBridge.getFile(): loading file "+(isXwId?"with id \"":"\"")+file+"\"...");
		
		try{
			byte[] b;
			
			if(isXwId){
				// load via xw
				BinData binData=connessione.getBroker().getAttachData(connessione.getConnection(), connessione.getDb(), file);
				// The content carries a prefix ended by the first zero byte; the scan and the +1
				// below put dataOffset just past it, so for content {65, 66, 0, 7, 8} with length
				// 2 dataOffset becomes 3 and the result is {7, 8}.
				byte[] tmp=binData.content;
				// the data starts after the first zero byte
				int dataOffset=0;
				while(tmp[dataOffset]!=(byte)0) dataOffset++;
				dataOffset+=1;
				b=new byte[binData.length];
				for(int j=dataOffset;j<(dataOffset+binData.length);j++)
					b[j-dataOffset]=tmp[j];
				
				return b;
			}else{
				// load via filesystem
				File f=new File(file);
				FileInputStream fis=new FileInputStream(f);
				try{
					// Sizes the buffer from the file length and fills it with one read call; the
					// finally block closes the stream even when reading throws.
					b=new byte[(int)f.length()];
					fis.read(b);
				}finally{
					fis.close();
				}
				
				return b;
			}
		}catch(Exception ex){
			log.error("FCSBridge.getFile(): error loading file \""+file+"\"",ex);
			throw ex;
		}
	}
	
	/**
	 * Zips files on disk by their absolute paths, reading each from the filesystem and adding no
	 * ordinal prefixes.
	 */
	public String createZip(Connessione connessione,String zipFullPath,File[] files) throws Exception{
		String[] fpaths=new String[files.length];
		for(int j=0;j<files.length;j++) fpaths[j]=files[j].getAbsolutePath();
		return createZip(connessione, zipFullPath, fpaths, false);
	}
	
	public String createZip(Connessione connessione,String zipFullPath,String[] files,boolean useXwIds) throws Exception{
		return createZip(connessione, zipFullPath, files, useXwIds, false);
	}
	
	public String createZip(Connessione connessione,String zipFullPath,String[] files,boolean useXwIds,boolean forceOrd) throws Exception{
		return createZip(connessione, zipFullPath, files, useXwIds, forceOrd, null);
	}
	
	/**
	 * Writes one entry per element of files, in array order, and returns the archive path. When
	 * filesContent is given, it must line up with files by index and be at least as long;
	 * otherwise each entry is loaded through getFile using the useXwIds flag.
	 */
	public String createZip(Connessione connessione,String zipFullPath,String[] files,boolean useXwIds,boolean forceOrd,byte[][] filesContent) throws Exception{
		log.debug("FCSBridge.createZip(): creating zip of "+files.length+" files...");
		
	    ZipOutputStream zos=null;
		String archiveName=zipFullPath;
	    try{
	    	if(zipFullPath!=null && zipFullPath.length()>0){
		    	log.debug("FCSBridge.createZip(): creating file \""+zipFullPath+"\"...");
		    	zos=new ZipOutputStream(new FileOutputStream(zipFullPath));
	    	}else{
		    	log.debug("FCSBridge.createZip(): creating zip file in the system temporary directory...");
		    	// With no target path, the archive goes to a temp file that is deleted when the
		    	// JVM exits, so the caller must use or copy the returned path before then.
		    	File tmpf=File.createTempFile("FCSBridge_zip_archive_", ".zip");
		    	tmpf.deleteOnExit();
		     	zos=new ZipOutputStream(new FileOutputStream(tmpf.getPath()));
	    		archiveName=tmpf.getPath();
	    	}
	    }catch(Exception ex){
	    	log.error("FCSBridge.createZip(): error creating zip file",ex);
	    	throw ex;
	    }
	    
	    for(int j=0;j<files.length;j++){
	    	byte[] fContent=(byte[])null;
	    	if(filesContent==null){
	    		fContent=this.getFile(connessione, files[j], useXwIds, null);
	    	}else fContent=filesContent[j];
	    	
	    	// Keeps only the part after the last File.separator, so "/tmp/a/report.pdf" becomes
	    	// "report.pdf". Two inputs with the same base name give duplicate entry names, which
	    	// ZipOutputStream rejects with a ZipException unless forceOrd prefixes make them
	    	// differ.
	    	String entryName=files[j].indexOf(File.separator)!=-1?files[j].substring(files[j].lastIndexOf(File.separator)+1):files[j];
	    	// With forceOrd, the loop index passed through XmlReplacer.fillChars with "0" and 4 is
	    	// prepended, so each entry name also carries its position in files.
	    	if(forceOrd) entryName=XmlReplacer.fillChars(Integer.toString(j), "0", 4)+entryName;
	    	
	        ZipEntry zEntry=new ZipEntry(entryName);
	        zos.putNextEntry(zEntry);
	        zos.write(fContent);
	        zos.flush();
	    }
	    
	    // Closing writes the zip central directory; the archive on disk is incomplete until this
	    // runs.
	    zos.close();
		
		return archiveName;
	}
	
	public byte[] convertFile(File sourcefile,String reqConversion) throws Exception{
		// Reads the whole file into memory and passes the extension GenericUtils reports as the
		// source format to convertResource.
		return this.convertResource(GenericUtils.loadFile(sourcefile), GenericUtils.getFileExtension(sourcefile, false), reqConversion);
	}
	
	/**
	 * Runs one conversion exchange: an h_INI handshake answered by h_ACK, then the source
	 * extension, the count "1" and the target extension as strings. Only an h_ACK header lets the
	 * content be sent; h_ERR or any other header raises an exception. The returned array holds
	 * whatever receiveFile wrote; a count that differs from the announced size only skips the
	 * debug message.
	 */
	public byte[] convertResource(byte[] sourceContent,String sourceExt,String reqConversion) throws Exception{
		Socket socket=connect();
		byte[] answer;
		Prot prot=new Prot();
		
		try{
			prot.setStreams(new DataInputStream(socket.getInputStream()),new DataOutputStream(socket.getOutputStream()));
			
			log.debug("FCSBridge.convertResource(): sending h_INI...");
			prot.writeByteArrayWithAck(Prot.h_INI,Prot.h_ACK,log);
			
			log.debug("FCSBridge.convertResource(): sending file's extension "+sourceExt+"...");
			prot.sendString(sourceExt);
			
			log.debug("FCSBridge.convertResource(): sending conversions number (1)...");
			prot.sendString("1");
			
			// A leading dot is dropped, so ".pdf" and "pdf" send the same request.
			if(reqConversion.startsWith(".")) reqConversion=reqConversion.substring(1);
			log.debug("FCSBridge.convertResource(): sending wanted extension "+reqConversion+"...");
			prot.sendString(reqConversion);
			
			log.debug("FCSBridge.convertResource(): waiting for fcs response...");
			answer=prot.receiveHeader();
			
			if(Tools.byteArrayCollimate(answer,Prot.h_ACK,log)){
				// conversion accepted!
				
				int countBytesF=-1;
				
				log.debug("FCSBridge.convertResource(): sending file's dimension ["+sourceContent.length+"]...");
				// The size goes as a decimal string ahead of the raw bytes, for example "5120" for
				// a 5120-byte source.
				prot.sendString(String.valueOf(sourceContent.length));
				
				log.debug("FCSBridge.convertResource(): sending file...");
				countBytesF=prot.sendFile(new ByteArrayInputStream(sourceContent), sourceContent.length);
				
				log.debug("FCSBridge.convertResource(): waiting for fcs response...");
				String dimExt=prot.receiveString();
				log.debug("FCSBridge.convertResource(): response received: "+dimExt);
				
				if(dimExt.equals("-1")){
					log.error("FCSBridge.convertResource(): received an error response from fcs");
					throw new Exception("E' stato ricevuto un errore dal servizio FCS");
				}else{
					
					int essentialSize;
					
					// The reply is either a plain size or a size and a suffix joined by a colon.
					// With two parts only the first is parsed, so "4096:x" gives 4096, while a
					// reply with more colons is parsed whole and fails with NumberFormatException.
					String[] sResults=dimExt.split(":");
					
					if(sResults.length==2)
						essentialSize=Integer.parseInt(sResults[0]);
					else
						essentialSize=Integer.parseInt(dimExt);
					
					log.debug("FCSBridge.convertResource(): waiting for converted file...");
					// essentialSize sets both the initial buffer capacity and the byte count asked
					// of receiveFile.
					ByteArrayOutputStream result=new ByteArrayOutputStream(essentialSize);
					countBytesF=prot.receiveFile(result,essentialSize);
					
					if(countBytesF==essentialSize)
						log.debug("FCSBridge.convertResource(): file received from fcs");
					
					return result.toByteArray();
				}
			}else{
				if(Tools.byteArrayCollimate(answer,Prot.h_ERR,log)){
					// conversion NOT accepted!
					log.error("FCSBridge.convertResource(): conversion NOT ACCEPTED by server");
					throw new Exception("La conversione richiesta non è stata accettata dal servizio FCS");
				}else{
					// answer not recognized!
					log.error("FCSBridge.convertResource(): answer from server NOT RECOGNIZED");
					throw new Exception("E' stato ricevuto dal servizio FCS un messaggio sconosciuto");
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			// The closing handshake and the socket close sit in separate try blocks, so a failed
			// h_END still lets the socket close. Neither failure replaces the exception or return
			// value of the exchange.
			try{
				log.debug("FCSBridge.convertResource(): closing dialog with fcs. Sending h_END...");
				prot.writeByteArrayWithAck(Prot.h_END, Prot.h_ACK, log);
			}catch(Exception e){
				log.error("FCSBridge.convertResource(): got exception closing dialog with fcs!",e);
			}
			
			try{
				log.debug("FCSBridge.convertResource(): closing connection...");
				socket.close();
			}catch(Exception e){
				log.error("FCSBridge.convertResource(): got exception closing connection!",e);
			}
		}
	}
	
	/**
	 * Loads both files fully into memory and takes each extension from Tools.getFileExtension
	 * before running the comparison exchange.
	 */
	public Object[] compareDocuments(String firstFileName,String secondFileName,boolean createPDF) throws Exception{
		return compareDocuments(Tools.getFileExtension(firstFileName),GenericUtils.loadFile(new File(firstFileName)),Tools.getFileExtension(secondFileName),GenericUtils.loadFile(new File(secondFileName)),createPDF);
	}
	
	/**
	 * Uses the conversion protocol: after h_INI it sends the first extension, the count "1", the
	 * target "docs_comp" and then the second extension. The server acknowledges the request and
	 * again after the first file, and only then is the second file sent; any h_ERR or unknown
	 * header raises an exception. Returns a two-element array: the text after the colon in the
	 * size reply, then the result bytes.
	 */
	public Object[] compareDocuments(String firstFileExt,byte[] firstFileContent,String secondFileExt,byte[] secondFileContent,boolean createPDF) throws Exception{
		Socket socket=connect();
		byte[] answer;
		Prot prot=new Prot();
		
		try{
			prot.setStreams(new DataInputStream(socket.getInputStream()),new DataOutputStream(socket.getOutputStream()));
			
			log.debug("FCSBridge.compareDocuments(): sending h_INI...");
			prot.writeByteArrayWithAck(Prot.h_INI,Prot.h_ACK,log);
			
			log.debug("FCSBridge.compareDocuments(): sending first file's extension "+firstFileExt+"...");
			prot.sendString(firstFileExt);
			
			log.debug("FCSBridge.compareDocuments(): sending conversions number (1)...");
			prot.sendString("1");
			
			log.debug("FCSBridge.compareDocuments(): sending wanted extension 'docs_comp'...");
			prot.sendString("docs_comp");
			
			log.debug("FCSBridge.compareDocuments(): sending second file's extension "+secondFileExt+"...");
			prot.sendString(secondFileExt);
			
			log.debug("FCSBridge.compareDocuments(): waiting for fcs response...");
			answer=prot.receiveHeader();
			
			if(Tools.byteArrayCollimate(answer,Prot.h_ACK,log)){
				// comparison accepted!
				
				int countBytesF=-1;
				
				log.debug("FCSBridge.compareDocuments(): sending first file's dimension ["+firstFileContent.length+"]...");
				prot.sendString(String.valueOf(firstFileContent.length));
				
				log.debug("FCSBridge.compareDocuments(): sending first file...");
				countBytesF=prot.sendFile(new ByteArrayInputStream(firstFileContent), firstFileContent.length);
				
				// A second h_ACK is required between the two uploads; any other header ends the
				// exchange before the second file goes out.
				answer=prot.receiveHeader();
				if(Tools.byteArrayCollimate(answer,Prot.h_ACK,log)){
					log.debug("FCSBridge.compareDocuments(): sending second file's dimension ["+secondFileContent.length+"]...");
					prot.sendString(String.valueOf(secondFileContent.length));
					
					log.debug("FCSBridge.compareDocuments(): sending second file...");
					countBytesF=prot.sendFile(new ByteArrayInputStream(secondFileContent), secondFileContent.length);
				}else{
					if(Tools.byteArrayCollimate(answer,Prot.h_ERR,log)){
						log.error("FCSBridge.compareDocuments(): got error by server after first file send!");
						throw new Exception("Ricevuto errore dal servizio FCS");
					}else{
						// answer not recognized!
						log.error("FCSBridge.compareDocuments(): answer from server NOT RECOGNIZED");
						throw new Exception("E' stato ricevuto dal servizio FCS un messaggio sconosciuto");
					}
				}
				
				// Picks the result format sent to the server: "pdf" when createPDF is true, "od"
				// otherwise.
				String expType=createPDF?"pdf":"od";
				log.debug("FCSBridge.compareDocuments(): sending comparison export type "+expType+"...");
				prot.sendString(expType);
				
				log.debug("FCSBridge.compareDocuments(): waiting for fcs response...");
				String dimExt=prot.receiveString();
				log.debug("FCSBridge.compareDocuments(): response received: "+dimExt);
				
				if(dimExt.equals("-1")){
					log.error("FCSBridge.compareDocuments(): received an error response from fcs");
					throw new Exception("E' stato ricevuto un errore dal servizio FCS");
				}else{
					
					int essentialSize;
					
					// The reply must have the form size:suffix, so "2048:3" yields {"3", the 2048
					// received bytes}. A reply without a colon makes sResults[1] throw
					// ArrayIndexOutOfBoundsException.
					String[] sResults=dimExt.split(":");
					
					essentialSize=Integer.parseInt(sResults[0]);
					
					log.debug("FCSBridge.compareDocuments(): waiting for comparison result...");
					ByteArrayOutputStream result=new ByteArrayOutputStream(essentialSize);
					countBytesF=prot.receiveFile(result,essentialSize);
					
					if(countBytesF==essentialSize)
						log.debug("FCSBridge.compareDocuments(): file received from fcs");
					
					return new Object[]{sResults[1],result.toByteArray()};
				}
			}else{
				if(Tools.byteArrayCollimate(answer,Prot.h_ERR,log)){
					// comparison NOT accepted!
					log.error("FCSBridge.compareDocuments(): comparison NOT ACCEPTED by server");
					throw new Exception("Il confronto richiesto non è stato accettato dal servizio FCS");
				}else{
					// answer not recognized!
					log.error("FCSBridge.compareDocuments(): answer from server NOT RECOGNIZED");
					throw new Exception("E' stato ricevuto dal servizio FCS un messaggio sconosciuto");
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			// Same two-stage shutdown as convertResource: h_END and socket close fail
			// independently and are only logged.
			try{
				log.debug("FCSBridge.compareDocuments(): closing dialog with fcs. Sending h_END...");
				prot.writeByteArrayWithAck(Prot.h_END, Prot.h_ACK, log);
			}catch(Exception e){
				log.error("FCSBridge.compareDocuments(): got exception closing dialog with fcs!",e);
			}
			
			try{
				log.debug("FCSBridge.compareDocuments(): closing connection...");
				socket.close();
			}catch(Exception e){
				log.error("FCSBridge.compareDocuments(): got exception closing connection!",e);
			}
		}
	}
	
	/**
	 * Resolves the host once, then opens the socket in a retry loop. Only ConnectException is
	 * retried, so with the field values the call tries four times over about nine seconds before
	 * rethrowing it with the endpoint appended. UnknownHostException is rethrown at once with the
	 * endpoint added, and other exceptions, including an InterruptedException from the sleep,
	 * propagate unchanged.
	 */
	private Socket connect() throws Exception{
		boolean isLocalHost=false;
		Socket socket;
		if(fcsHost.equals("localhost")) isLocalHost=true;
		
		// get fcs address
		InetAddress fcsAddress=null;
		try{
			if(!isLocalHost)
				fcsAddress=InetAddress.getByName(fcsHost);
			else
				fcsAddress=InetAddress.getLocalHost();
		}catch(Exception ex){
			log.error("FCSBridge.connect(): error getting fcs address",ex);
			throw ex;
		}
		
		log.debug("FCSBridge.connect(): fcs host is: "+fcsHost);
		log.debug("FCSBridge.connect(): fcs address is: "+fcsAddress.toString()+":"+fcsPort);
		
		// connect to fcs
		socket=null;
        boolean tentaConnessione=true;
        int numTentativi=0;
        log.info("FCSBridge.connect(): connecting to the conversion module at the address: "+fcsAddress.toString()+":"+String.valueOf(fcsPort));
        
        log.debug("FCSBridge.connect(): connectionAttempts="+String.valueOf(connectionAttempts)+", connectionAttemptsInterval="+String.valueOf(connectionAttemptsInterval));
        
        while(tentaConnessione){
        	try{
        		socket=new Socket(fcsAddress,fcsPort);
    			tentaConnessione=false;
    		}catch(UnknownHostException e){
    			log.error("FCSBridge.connect(): error connecting to "+fcsAddress.toString()+":"+String.valueOf(fcsPort),e);
    			throw new UnknownHostException(e.getMessage()+" - trying connecting to host "+fcsAddress.toString()+" at port "+String.valueOf(fcsPort));
    		}catch(ConnectException e){
    			// numTentativi is incremented before the test, so failures 1 to 3 sleep and loop
    			// and failure 4 rethrows.
    			if(++numTentativi<=connectionAttempts){
    				log.error("FCSBridge.connect(): answer not received; retrying... [endpoint: "+fcsAddress.toString()+":"+String.valueOf(fcsPort)+"]");
    				Thread.sleep(connectionAttemptsInterval);
    			}else{
    				log.error("FCSBridge.connect(): answer not received [endpoint: "+fcsAddress.toString()+":"+String.valueOf(fcsPort)+"]",e);
    				throw new ConnectException(e.getMessage()+" - trying connecting to host "+fcsAddress.toString()+" at port "+String.valueOf(fcsPort));
    			}
    		}
        }
        log.info("FCSBridge.connect(): connected to the conversion module at the address "+socket.getRemoteSocketAddress().toString());
		return socket;
	}
}
