package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Collects the XML of a search or selection into one temp file, reporting progress through an
 * optional ServerObserver and handing the file path back through its customData.
 */
public class Print_selection {

	/**
	 * we need to calculate some updating
	 * parameters: to do so, we get the total
	 * number of docs to be printed
	 */
	protected int numDocsToBePrinted;
	/**
	 * we need to update this field too during
	 * the xmls collecting; once we reach the
	 * numDocsToBePrinted, the collecting job is done
	 */
	protected int currentDoc;

	protected ServerObserver observer = null;
	protected Connessione connessione;
	protected String outContentType;
	protected String docUrl;
	protected static Log log = LogFactory.getLogger(Print_selection.class);
 
	public Print_selection(Connessione conn, String[] htmlFLst, String outContType, String dUrl) throws IOException,
	            TransformerConfigurationException, SQLException, InterruptedException, Throwable {
	         // Same as the five-argument constructor, with JavaScript references kept.
	         this(conn, htmlFLst, outContType, dUrl, new Boolean(false));
	 }

	 /**
	  * print_selection constructor 
	  * @param conn: the connection used to load the documents
	  * @param htmlFLst: array containing a list of fields to be extracted by html source content 
	  * and appended to source document's xml
	  * @param outContType: the content-type to which the output will be made; if equals 'pdf', then 
	  * xml document which will be collected at the end of the job will be checked in order to find
	  * possible html content among its fields.
	  * @param dUrl: the server url
	  * @param jsEditorRem: whether to remove all javascript references from the original document
	  * @throws Throwable 
	 */
 	public Print_selection(Connessione conn, String[] htmlFLst, String outContType, String dUrl, Boolean jsEditorRem) throws IOException,
            TransformerConfigurationException, SQLException, InterruptedException, Throwable {
 		htmlFieldsList = htmlFLst;
 		connessione = conn;
 		outContentType = outContType;
 		docUrl = dUrl;
 		removeJSEditor = jsEditorRem;
 	}

 	protected String[] htmlFieldsList = null;
 	protected boolean removeJSEditor = false;
	public void printSel(QueryResult qr, String selId, String selectedTitles, String accumulatedSearchTree) throws SQLException, TransformerConfigurationException,
            IOException, InterruptedException, Throwable {
		
		Vector selectedDocs; // the vector which will contain the documents numbers present in 'selectedTitles'
		File tmpf = null;
		FileOutputStream fw = null;
		int i;
		boolean cicla;
		Selezione selezione;
		Documento documento;
		Doc extrawayDoc; // the current document
		String docContent;
		String docPne;
		String nrecord;
		String xmlResult = "";
		XMLDocumento toenc;
		int options; // the options of the selection
		boolean isCollection;
		int docToBeLoaded;
		
		try {
			tmpf = File.createTempFile("print_selection", ".xml");
			String path = tmpf.getPath();
			fw = new FileOutputStream(path);
			
			/* got tmp_file, we have to pick xmls belonging to qr's docs and append them to tmp_file */
			

			// we check whether a callContent box has been selected
			// titleSelected will be null or "" if no docs have been selected
			selectedDocs = null;
			if( selectedTitles != null && selectedTitles.length() > 0 ){
				// Entries are 1-based document numbers joined by "}{". Line 171 casts each to
				// Integer and subtracts 1, so the ordered vector must hold Integer values.
				selectedDocs = Text.split( selectedTitles, "}{" );
				selectedDocs = GenericUtils.orderNumericStringVector( selectedDocs );
				
				if( selectedDocs.size() > 0 ) {
					numDocsToBePrinted = selectedDocs.size();
				} else {
					// If splitting yields nothing, fall back to printing every document of the
					// result.
					numDocsToBePrinted = qr.elements;
					selectedDocs = null;
				}
			}else{
				// we have to print all docs belonging to this collection/search
				numDocsToBePrinted = qr.elements;
			}
			log.info("Print_selection.printSel(): preparing list of " + numDocsToBePrinted + " docs...");
			log.debug("Print_selection.printSel(): selId = " + selId);
			log.debug("Print_selection.printSel(): titlesSelected = " + selectedTitles);
			log.debug("Print_selection.printSel(): docSelected = " + selectedDocs);
			log.debug("Print_selection.printSel(): tmp_file = " + path);
			
			/*
			 * if we are dealing with a collection or if the order is
			 * forced (options:"descending"), we have to print docs list
			 * in reverse order
			 */
			isCollection = selId.startsWith("3co");
			
			/* get the options of the selection */
			options = SearchTree.getOptions( accumulatedSearchTree, selId );
			
			// Bit 1 of the options means descending. Collections (selId starting with "3co") are
			// always walked backwards, starting from the last index of whichever list is used.
			if ((!isCollection) && ((options & (1)) == 0))
				/*
				 * must be called either when
				 * docId (qr's index corresponding to choosed document) is an increased value
				 */
				i = 0;
			else
				/*
				 * must be called either when
				 * docId (qr's index corresponding to choosed document) is a decreased value
				 */
				if( selectedDocs == null )
					i = qr.elements - 1;
				else
					i = selectedDocs.size() - 1;

			// init everything for while
			cicla = true;
			selezione = new Selezione(connessione, qr);
			
			documento = new Documento( selezione );
			
			/*
			 * we must reset currentDoc; this way, at the end of the job
			 * it will contain the number of added docs to the tmp_file
			 */
			currentDoc = 1;
			
			/*
			 * we have to update observer's variables; this
			 * way, client will be able to calculate how much
			 * the job has gone through, by receiving the
			 * 'ServerObserver'instance
			 */
			openStat( numDocsToBePrinted );
			// Report zero progress before the first document so the client can show a start state.
			updateObserver( 0 );
			
			while (cicla) {
				if( selectedDocs == null)
					docToBeLoaded = i;
				else
					docToBeLoaded = ((Integer)(selectedDocs.get(i))).intValue() - 1;
				extrawayDoc = documento.getDoc( docToBeLoaded );
				
				docContent = extrawayDoc.XML();	
				docPne = XmlReplacer.getPrimaryNode(docContent);
				/* get nrecord: its value will be written in the trace */
				nrecord = docPne != null && docPne.length()>0 ? XmlReplacer.getAttribute(docContent, docPne, "nrecord") : "";
				log.info("Print_selection.printSel(): checking document " + docToBeLoaded + " [pne: " + docPne + " - nrecord: " + nrecord + "]");
					
				xmlResult = prepareXmlForPrint( docContent );
				
				/* 
				 * we must encrypt the fileid
				 */
				toenc = new XMLDocumento( xmlResult );
				// Every document goes through encryptFileId before it is written, including ones
				// left unchanged by prepareXmlForPrint.
				Documento.encryptFileId( toenc );
				xmlResult = toenc.getStringDocument();								
				
				// Documents whose XML comes out empty are skipped. The others are written one per
				// line, encoded with the platform default charset.
				if( xmlResult.length( ) > 0 ) {
					xmlResult += "\n";
					fw.write( xmlResult.getBytes() );
				}
				
	
				/*
				 * we have to update observer's variables; this
				 * way, client will be able to calculate how much
				 * the job has gone through, by receiving the
				 * 'ServerObserver'instance
				 */
				updateObserver( currentDoc );
				
				/*
				 * if we are dealing with a collection or if the order is
				 * forced (options:"descending"), we have to print docs list
				 * in reverse order
				 * Then, 'qr' indexes increase, except when dealing with collections
				 */
				currentDoc++;
				if ((!isCollection) && ((options & (1)) == 0 )) {
					i++;
					// numDocsToBePrinted equals either the selection size or qr.elements, so this
					// bound matches whichever list i indexes.
					if (i >= numDocsToBePrinted)
						cicla = false;
				}
				else {
					i--;
					if (i < 0)
						cicla = false;
				}			
			}
			
			// Reached only after every document is written. setFinalXml dereferences observer, so
			// setObserver must have been called before printSel.
			setFinalXml(path);
		}
		catch( Exception ex )
		{
			log.error("Print_selection.printSel(): got exception:", ex);
			if( fw != null ) {
				log.debug("Print_selection.printSel(): flushing and closing stream on tmp file...");
				fw.flush();
				fw.close();
				// Nulling the stream keeps the finally block from flushing and closing it a second
				// time.
				fw = null;
			}
			// A failed job leaves no partial file behind. The exception is then rethrown to the
			// caller.
			if( tmpf != null ) {
				log.debug("Print_selection.printSel(): deleting tmp file: " + tmpf.getAbsolutePath());
				log.debug("Print_selection.printSel(): outcome: " + tmpf.delete());
			}
			throw ex;
		}
		finally
		{
			if( fw != null ) {
				log.debug("Print_selection.printSel(): flushing and closing stream on tmp file...");
				fw.flush();
				fw.close();
			}
		}
	}

	/**
	 * in the original xml used to load the document, we have to check whether there are cross-references
	 * to html source content, when the output is pdf and there are fields to be checked
	 * @param docXml the document's xml
	 * @return the xml to be printed
	 * @throws Throwable
	 */
	protected String prepareXmlForPrint( String docXml ) throws Throwable {
		/* 
		 * check xml's fields in order to extract
		 * those fields which contain referencies to
		 * the orig. document html content
		 */
		log.debug("Print_selection.prepareXmlForPrint(): checking document's xml...");
		
		String result = "";
		
		// HTML extraction happens only for pdf output with a non-empty field list. Otherwise the
		// XML passes through unchanged.
		if( outContentType.equalsIgnoreCase( "pdf" ) 
			/* we have to perform this check only if there are fieldsList to be checked */
			&& htmlFieldsList != null && htmlFieldsList.length > 0){
			result = PrepareDocForPdf.checkHtmlContent( docXml , htmlFieldsList, docUrl, removeJSEditor );
		}else{
			result = docXml;
		}
		
		return result;
	}

	public void setObserver( ServerObserver observer )
	{
		this.observer = observer;
		// Clearing customData means a marker left over from an earlier job is not mistaken for the
		// end of this one.
		observer.customData = new String( "" );
	}
	
	/**
	 * 
	 * @param nStat
	 *            the number of objects that we will consider as 100% progress
	 */
	public void openStat( int nStat )
	{
		if( observer != null )
			observer.openStat( nStat );
	}

	/**
	 * 
	 * @param nDoc
	 *            the current number of objects processed so far
	 */
	protected void updateObserver( int nDoc )
	{
		if( observer != null )
			observer.updateDoc( nDoc );
	}
	
	protected void setFinalXml( String val ) {
		// For example, "DO_LAST_REFRESH|READFILE_XML|/tmp/print_selection123.xml|pdf" gives the
		// client the file to read and its output type.
		observer.customData = "DO_LAST_REFRESH|READFILE_XML|" + val + "|" + outContentType;
		log.debug("Print_selection.setFinalXml(): end of job; setting observer's custom data to \"" + observer.customData + "\"");		
	}
}
