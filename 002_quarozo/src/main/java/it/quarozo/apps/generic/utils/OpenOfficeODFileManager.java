/*
 * Reads entries of an OpenDocument package, a zip archive opened through ZipArchiveManager from a
 * path or from bytes. getODEntryDOM parses one named entry into a dom4j Document with external
 * entity and external DTD loading turned off. getContent uses it to return content.xml as
 * pretty-printed XML text.
 */
package it.quarozo.apps.generic.utils;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.InputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class OpenOfficeODFileManager {

	private static  Log log =LogFactory.getLogger(OpenOfficeODFileManager.class);
	private ZipArchiveManager odFile=null;
	
	public OpenOfficeODFileManager(String odFilePath) throws Exception{
		odFile=new ZipArchiveManager(odFilePath);
	}
	
	public OpenOfficeODFileManager(byte[] odFileContent) throws Exception{
		odFile=new ZipArchiveManager(odFileContent);
	}
	
	/**
	 * Returns null rather than throwing when the archive reports size -1 or gives no stream for
	 * the entry; malformed XML still raises a DocumentException from dom4j.
	 */
	public Document getODEntryDOM(String entryName) throws Exception{
		log.debug("OpenOfficeODFileManager.getODEntryDOM(): entryName: "+entryName);
		
		long contentSize=odFile.getEntryUncompressedSize(entryName);
		InputStream is=odFile.getEntryInputStream(entryName);
		
		log.debug("OpenOfficeODFileManager.getODEntryDOM(): contentSize: "+contentSize);
		log.debug("OpenOfficeODFileManager.getODEntryDOM(): InputStream: "+is);
		
		if(contentSize==-1 || is==null){
			log.debug("OpenOfficeODFileManager.getODEntryDOM(): not able to get entry: "+entryName);
			return null;
		}

        SAXReader sr = new SAXReader();
        // do not resolve external entities or DTDs
        sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document content = sr.read(is);
        
        return content;
	}
	
	public String getContent() throws Exception{
		log.debug("OpenOfficeODFileManager.getContent(): getting OpenDocument's content...");
		Document contentDOM=this.getODEntryDOM("content.xml");
		
		if(contentDOM!=null){
		    OutputFormat outformat = OutputFormat.createPrettyPrint();
		    // The output keeps the encoding declared in the parsed document and falls back to
		    // UTF-8 when none is declared. Because the target is a StringWriter, this only affects
		    // the declaration written into the text.
		    String encoding=contentDOM.getXMLEncoding();
		    if(encoding==null) encoding="UTF-8";
		    outformat.setEncoding(encoding);
		    StringWriter w=new StringWriter();
		    XMLWriter writer=new XMLWriter(w, outformat);
			writer.write( contentDOM );
			writer.close();
			return w.toString();
		}else{
			log.error("OpenOfficeODFileManager.getContent(): OpenDocument's content not found!");
			return null;
		}
	}

	/** Closes the file and deletes its temp copy. */
	public void close() throws Exception{
		odFile.close();
	}

}
