package it.quarozo.apps.generic.utils;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dom4j.Element;

/**
 * Class used to generically manage a zip file.
 *
 */
public class ZipArchiveManager {
	private static Log log = LogFactory.getLogger(ZipArchiveManager.class);
	private ZipFile zipFile = null;
	private File tmpZipFile = null;
	
	/**
	 * Utility function: zip the attachments related to the specified XW item and puts them into the output stream
	 * @param out
	 * @param attachmentsList
	 * @param conn
	 * @throws Exception
	 */
	public static void zipXwAttachments(OutputStream out, List attachmentsList, Connessione conn) throws Exception {
		// The ZipOutputStream wraps the caller's stream, so closing it here also closes out.
		// Callers cannot write anything after this method returns.
		ZipOutputStream zos = new ZipOutputStream(out);
	    try {
	    	if(attachmentsList != null && attachmentsList.size() > 0) {
		    	log.debug("ZipArchiveManager.zipXwAttachments(): adding " + attachmentsList.size() + " attachments using connection " + conn.getConnection() + "...");
		    	for( int j = 0 ; j < attachmentsList.size() ; j++) {
		    		Element attachEl = (Element)attachmentsList.get(j);
		    		String attachId = attachEl.attributeValue("name");
		    		String attachTitle = attachEl.attributeValue("title");
		    		
		    		log.debug("ZipArchiveManager.zipXwAttachments(): loading attachment \"" + attachId + "\" [" + attachTitle + "]");
					byte[] attachContent = GenericUtils.getAttach(attachId, conn);
					log.debug("ZipArchiveManager.zipXwAttachments(): creating zip entry: " + attachTitle + "_" + attachId);
				    // The entry name is title, underscore, id; for example "report" and "123" give
				    // "report_123". ZipOutputStream throws a ZipException if two attachments give
				    // the same name.
				    ZipEntry ze = new ZipEntry(attachTitle + "_" + attachId);
				    zos.putNextEntry(ze);
				    zos.write(attachContent);
					zos.closeEntry();
		    	}
				zos.close();
				// Nulling zos marks the normal path as done, so the finally block does not close
				// the stream a second time.
				zos = null;
	    	} else {
		    	log.debug("ZipArchiveManager.zipXwAttachments(): there are no attachments to be zipped! Exiting...");
	    	}
		} catch(Exception ex) {
			throw ex;
		} finally {
			// This also runs on the empty-list path, so the stream gets closed there too.
			if(zos != null) { //clean up if something went wrong
				zos.flush();
				zos.close();
			}
		}
	}

	public ZipArchiveManager(String zipFilePath) throws Exception {
		zipFile = new ZipFile(zipFilePath);
	}
	
	/**
	 * ZipFile needs a file on disk, so the bytes are copied into a temp file first. close (or
	 * finalize) removes that file.
	 */
	public ZipArchiveManager(byte[] zipFileContent) throws Exception {
		tmpZipFile = File.createTempFile("ZipArchiveManager_", ".zip");
		FileOutputStream fos = new FileOutputStream(tmpZipFile);
		fos.write(zipFileContent);
		fos.flush();
		fos.close();
		zipFile = new ZipFile(tmpZipFile);
	}
	
	public ZipArchiveManager(InputStream zipStream) throws Exception{
		tmpZipFile = File.createTempFile("ZipArchiveManager_", ".zip");
		GenericUtils.saveFile(zipStream, -1, tmpZipFile);
		zipFile = new ZipFile(tmpZipFile);
	}
	
	public ZipEntry getEntry(String entryName) {
		return zipFile.getEntry(entryName);
	}
	
	public InputStream getEntryInputStream(String entryName) throws Exception {
		ZipEntry ze = zipFile.getEntry(entryName);
		if(ze != null) {
			return zipFile.getInputStream(ze);
		} else {
			// A missing entry gives null rather than an exception, so callers must check.
			return null;
		}
	}
	
	public InputStream getEntryInputStream(ZipEntry entry) throws Exception {
		return zipFile.getInputStream(entry);
	}
	
	/**
	 * Get the actual size of the entry (uncompressed data)
	 * @param entryName
	 * @return
	 * @throws Exception 
	 */
	public long getEntryUncompressedSize(String entryName) throws Exception {
		ZipEntry ze = zipFile.getEntry(entryName);
		if(ze != null) {
			return ze.getSize();
		} else {
			// A missing entry gives -1. ZipEntry.getSize also gives -1 when the size is not
			// recorded, so -1 does not always mean absent.
			return -1;
		}
	}
	
	public byte[] unzipEntry(String entryName) throws Exception {
		ZipEntry ze = getEntry(entryName);
		if(ze != null) {
			BufferedInputStream bufins = new BufferedInputStream(zipFile.getInputStream(ze));
			byte[] unzippedEntry = new byte[(int)ze.getSize()];
			bufins.read(unzippedEntry);
			bufins.close();
			return unzippedEntry;
		} else {
			return null;
		}
	}
	
	public byte[] unzipEntry(ZipEntry entry) throws Exception {
		BufferedInputStream bufins = new BufferedInputStream(zipFile.getInputStream(entry));
		byte[] unzippedEntry = new byte[(int)entry.getSize()];
		bufins.read(unzippedEntry);
		bufins.close();
		return unzippedEntry;
	}
	
	public Enumeration zipEntries() {
		return zipFile.entries();
	}
	
	public int getZipEntriesNumber(){
		return zipFile.size();
	}
	
	/**
	 * Closes the zip file and deletes the temp file (bytes or stream constructors only).
	 * The instance cannot be used after this call. finalize calls it as well.
	 */
	public void close() throws Exception {
		if(zipFile != null) {
			log.info("ZipArchiveManager.close(): closing zip file: " + zipFile.getName());
			zipFile.close();
			zipFile = null;
		}
		if(tmpZipFile != null){
			log.info("ZipArchiveManager.close(): deleting tmp zip file \"" + tmpZipFile.getAbsolutePath() + "\"... " + (tmpZipFile.delete() ? "done" : "failed"));
			tmpZipFile = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try{
			close();
		} catch(Throwable t) {
			log.error("ZipArchiveManager.finalize(): got exception:", t);
		}
	}
}
