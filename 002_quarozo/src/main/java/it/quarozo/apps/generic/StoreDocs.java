/*
 * Exports a selection of documents into a new dated folder under a base path and later stamps each
 * exported document in the database with preservation data. storeDocs creates the folder and its
 * files subfolder and writes index.xml, holding one cleaned XML record per document. It copies
 * each referenced attachment into files/ and collects the documents whose conservazione tipo is
 * "oriuni" into a second selection. updateDocs reads date and time back from the folder name,
 * loads each document under lock, sets date, time and operator on its conservazione element and
 * saves it. Both report progress to the observer and leave a redirect string in its customData.
 */
package it.quarozo.apps.generic;

import it.quarozo.broker.BinData;
import it.quarozo.broker.ServerObserver;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;
import it.quarozo.util.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Esegue l'elaborazione richiesta dalla request storedocs.
 * Crea il file XML da inviare in risposta (index.xml).
 * Esplicita in file alcune informazioni contenute (anche) nel DBMS (immagini, file, ...).
 * Aggiorna i documenti del DBMS (conservazione).
 */
public class StoreDocs {

	/**
	 * Progress and error calls are skipped while this is null.
	 */
	ServerObserver observer = null;
	Connessione connessione;
	/**
	 * Index output stream, open from the header write until storeDocs closes it after the footer.
	 */
	FileOutputStream fw;
	String encoding;
	String relPath;
	String folder;
	String filesFolder;
	/**
	 * Selection being processed; getPhysDoc resolves positions against it.
	 */
	QueryResult qr;

	/**
	 * Physical numbers of "oriuni" documents, created on the first match; it stays null when there
	 * is none, so no second selection is built.
	 */
	Vector docUnique = null;

	private static Log log = LogFactory.getLogger(StoreDocs.class);
	
	public StoreDocs(Connessione _connessione) throws Exception{
		connessione = _connessione;
		encoding = "ISO-8859-1";
	}

	public void setObserver(ServerObserver _observer){
		observer=_observer;
		// customData starts empty and receives the redirect string from setFinalXml at the end of
		// a successful run.
		observer.customData=new String("");
	}

	/**
	 * Namespace declaration handed to doc.XML and getXMLContent so that "xw:" prefixed elements
	 * such as xw:file parse.
	 */
	static final String xmlnsXwAttribute="xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\"";

	/**
	 * The attachment content starts with a zero-terminated header. When it does not begin with
	 * '.', the header is a path on disk and that file is copied to path in 64 KB chunks; otherwise
	 * the bytes after the terminator are written from the record itself.
	 */
	private void writeFile(String theId, String path) throws SQLException, FileNotFoundException, IOException{
		BinData binData = connessione.getBroker().getAttachData(connessione.getConnection(), connessione.getDb(), theId);
		byte[] b=binData.content;
		int j;
		// j stops on the first zero byte; a header "/d/a.pdf" followed by 0 gives j = 8, the
		// length of the path.
		for(j=0;b[j]!=0;j++);

		FileOutputStream fos=new FileOutputStream(path);
		if(b[0]!='.'){
			String filename=new String(b,0,j);
			File f=new File(filename);
			int filelen=(int)f.length();
			FileInputStream fis=new FileInputStream(filename);

			int l,l2=0;
			byte[] buffer=new byte[65536];
			while( (l=fis.read(buffer))>0 ){
				fos.write(buffer,0,l);
				l2+=l;
			}
			fis.close();
		}
		else{
			// Steps over the terminating zero byte.
			j++;
			fos.write(b,j,binData.length);
		}
		fos.flush();
		fos.close();
	}

	/**
	 * Children are visited from last to first, so removing a node does not shift the indexes still
	 * to be visited. Only text nodes holding non-blank text are removed; whitespace-only text
	 * nodes stay.
	 */
	private void removeDescendantNotEmptyTextNodes(Element element) {
		if (element.hasChildNodes ()) {
			NodeList nodeList = element.getChildNodes ();
			for(int i = nodeList.getLength ()-1;i>=0;i--) {
				Node node = nodeList.item (i); 
				if (node.getNodeType() == Node.TEXT_NODE) {
					if(!node.getNodeValue().trim().equals("")){
						// il nodo contiene del testo valorizzato
						element.removeChild (node);
					}
				}else if (node.getNodeType() == Node.ELEMENT_NODE) {
					removeDescendantNotEmptyTextNodes ((Element) node);
				}
			}
		}
	}

	/**
	 * Applies the text removal to every element with the given name at any depth below element,
	 * leaving their child elements and attributes in place.
	 */
	private void removeElementDescendantNotEmptyTextNodes(Element element, String elementName) {
		NodeList result = element.getElementsByTagName(elementName);
		if (result != null && result.getLength() > 0) {
			for(int i=0;i<result.getLength();i++){
				element = (Element) result.item (i);
				removeDescendantNotEmptyTextNodes(element);
			}
		}
	}

	private void cleanDocument(Document domDocument) {
		// Processing instructions and storia are removed, and the content of immagini and files is
		// emptied, before the document is written to the index.
		Element element = domDocument.getDocumentElement();
		// rimuovo tutti i nodi di tipo processing instruction
		XMLDocument.removeChilds(element, Node.PROCESSING_INSTRUCTION_NODE, null);
		// rimuovo l'elemento storia
		XMLDocument.removeChilds(element, Node.ELEMENT_NODE, "storia");
		// rimuovo il contenuto degli elementi immagini
		removeElementDescendantNotEmptyTextNodes(element, "immagini");
		// rimuovo il contenuto degli elementi files
		removeElementDescendantNotEmptyTextNodes(element, "files");
	}

	/**
	 * Maps a position in the selection to the physical document number through the broker.
	 */
	private int getPhysDoc(int selIndex) throws SQLException{
		return connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(), qr, selIndex);
	}

	/**
	 * Only the first conservazione element is examined; getAttribute returns "" for a missing
	 * attribute, which does not match "oriuni".
	 */
	private void checkUnico(Element element, int selIndex) throws SQLException{
		NodeList result = element.getElementsByTagName(elementConservazione);
		String tipo;
		if (result != null && result.getLength() > 0) {
			// l'elemento di tipo conservazione dovrebbe essere solo 1
			element = (Element) result.item (0);
			tipo=element.getAttribute("tipo");
			if (tipo!=null && tipo.compareTo("oriuni")==0){
				if(docUnique==null) docUnique=new Vector();
				docUnique.add(new Integer(getPhysDoc(selIndex)));
			}
		}
	}

	/**
	 * Writes the XML declaration, then the opening index tag with the current date (yyyy-MM-dd)
	 * and time (HH:mm:ss) as attributes.
	 */
	void writeIndexHeader() throws IOException{
		fw.write((Doc.XMLDecl()+"\n").getBytes(encoding));
		fw.write(("<index data=\""+
			new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())+"\" "+
			"ora=\""+new SimpleDateFormat("HH:mm:ss").format(new java.util.Date())+"\""+
			">\n").getBytes());
	}

	/**
	 * Produces one index record. The document is serialised with the xw namespace and parsed back
	 * into DOM. It is cleaned and checked for uniqueness, and each xw:file attachment is copied
	 * into the files folder. The record is then written without its XML declaration.
	 */
	void writeIndexDocument( Documento documento, int selIndex ) throws IOException, SQLException, Exception{
		Doc doc=documento.getDoc(selIndex);
		String theDocument="";

		// weird, but getXML returns a String and Document requires a byte[]
		theDocument=Doc.XMLDecl()+doc.XML(xmlnsXwAttribute);
		Document domDocument = XMLDocument.createDocument(theDocument.getBytes(encoding));
		Element element = domDocument.getDocumentElement();

		// Cleaning comes before checkUnico, but it leaves conservazione untouched, so the
		// uniqueness check still sees it.
		cleanDocument(domDocument);
		checkUnico(domDocument.getDocumentElement(), selIndex);
		Element fileElement = null;
		NodeList result = element.getElementsByTagName("xw:file");
		if (result != null && result.getLength() > 0) {
			for(int i=0;i<result.getLength();i++){
				fileElement = (Element) result.item (i);
				String theId=fileElement.getAttribute("name");
				// The name is validated before writeFile creates anything, so an id resolving
				// outside filesFolder stops the export with no file written.
				checkFileName(theId);

				try{
					writeFile(theId,filesFolder+File.separatorChar+theId);
				}
				catch(SQLException e){
					// The document number in the message is 1-based, so selIndex 0 is reported as
					// document 1.
					throw new SQLException("error reading file "+theId+" on document "+(1+selIndex),"Unknown",-1);
				}
				// The name becomes relative to index.xml, e.g. "abc.pdf" turns into
				// "files/abc.pdf".
				fileElement.setAttribute("name","files/"+theId);
			}
		}
		theDocument=XMLDocument.toDocument(domDocument,encoding,false,true);
		// The declaration is cut so each record can sit inside the single index element: "<?xml
		// version=\"1.0\"?><doc/>" becomes "<doc/>".
		int i=theDocument.indexOf("<?xml");
		if(i>=0) {
			theDocument=theDocument.substring(theDocument.indexOf("?>",i)+2);
		}
		updateXML(theDocument);
	}

	/**
	 * Canonical paths resolve ".." and links. With base /p/files, the id "../x" becomes /p/x and
	 * fails the prefix test. The appended separator also rejects a sibling such as /p/filesX.
	 */
	private void checkFileName(String theId) throws IOException, SQLException {
		File base = new File(filesFolder).getCanonicalFile();
		File target = new File(base, theId).getCanonicalFile();
		if(!target.getPath().startsWith(base.getPath()+File.separator))
			throw new SQLException("invalid file name "+theId,"Unknown",-1);
	}

	/**
	 * Closes the index element opened by writeIndexHeader.
	 */
	void writeIndexFooter() throws IOException {
		fw.write("\n</index>".getBytes());
	}

	private final String FILESFOLDER="files";
	private final String INDEXFILENAME="index.xml";

	/**
	 * Element and attribute names read by checkUnico and written by updateDocument.
	 */
	static final String elementConservazione="conservazione";
	static final String attributeDate="data";
	static final String attributeTime="ora";
	static final String attributeOper="operatore";

	public void storeDocs(QueryResult _qr, String _basePath) throws IOException, SQLException, Exception{
		try{
		int i,nDocs=_qr.elements;
		qr=_qr;
		// The observer learns the total count first, then progress is reported from 0 and after
		// each document.
		openStat(nDocs);
		updateObserver(0);

		// The stamp separates fields with '@', so updateDocs finds the date at index 1 and the
		// time at index 2 after splitting.
		relPath=connessione.getDb()+(new SimpleDateFormat("@yyyyMMdd@HHmmss@")).format(new java.util.Date());
		folder=_basePath+File.separatorChar+relPath;

		filesFolder=folder+File.separatorChar+FILESFOLDER;

		Selezione selezione=new Selezione(connessione,_qr);
		Documento documento=new Documento(selezione);

		i=0;
		// mkdir fails when the folder already exists or its parent is missing; either case ends
		// the export with an SQLException.
		if( !(new File(folder)).mkdir() )
			throw new SQLException("error creating folder "+folder,"Unknown",-1);
		
		if( !(new File(filesFolder)).mkdir() )
			throw new SQLException("error creating folder "+filesFolder,"Unknown",-1);
		String path=new File(folder,INDEXFILENAME).getPath();
		
		fw=new FileOutputStream(path);
		writeIndexHeader();
		for(;i<nDocs;i++){
			writeIndexDocument(documento,i);
			updateObserver(i+1);
		}
		writeIndexFooter();
		fw.flush();
		fw.close();

		QueryResult qr2=null;
		// The second selection is built only when "oriuni" documents were found; its id is passed
		// on as uniqueSelId.
		if(docUnique!=null){
			qr2=new QueryResult();
			connessione.getBroker().addToQueryResult( connessione.getConnection(), connessione.getDb(), qr2, docUnique);
		}

		// These parameters are read by Storedocs_response; storePath is relative to the
		// preservation base path.
		setFinalXml("storePath="+relPath+File.separatorChar+INDEXFILENAME
			+"&"+"verb"+"="+"storedocs_response"
			+"&"+"xverb"+"="
			+"&"+"selid"+"="+_qr.id
			+(qr2!=null ? "&"+"uniqueSelId"+"="+qr2.id : "")
		);
		closeObserver();
		}catch(Exception e){
			// Any failure is logged, handed to the observer and rethrown to the caller.
			log.error("",e);
			storeException(e);
			throw e;
		}
	}

	private void closeObserver() {
		if(observer!=null) observer.end();
	}

	private void updateObserver(int i) {
		if(observer!=null) observer.updateDoc(i);
	}

	private void storeException( Exception e ) {
		if(observer!=null) observer.storeException(e);
	}

	private void setFinalXml(String val) {
		// The redirect is the fixed prefix "REDIRECT|StoreDocs_response|" followed by the query
		// string.
		observer.customData="REDIRECT|StoreDocs_response|"+val;
	}

	private void updateXML(String xml) throws IOException {
		fw.write(xml.getBytes(encoding));
	}

	public void openStat( int nStat ){
		if(observer!=null) observer.openStat(nStat);
	}

	/**
	 * Reuses the first conservazione element, or appends a new one to the root, then overwrites
	 * its data, ora and operatore attributes.
	 */
	private void updateDocument(Document domDocument, String user, String date, String time) {
		Element element;
		Element root=domDocument.getDocumentElement();
		NodeList result = root.getElementsByTagName(elementConservazione);
		if (result != null && result.getLength() > 0) {
			element = (Element) result.item (0);
		} else {
			element = domDocument.createElement(elementConservazione);
			root.appendChild(element);
		}
		element.setAttribute(attributeDate,date); 
		element.setAttribute(attributeTime,time);
		element.setAttribute(attributeOper,user);
	}

	public void updateDocs( QueryResult _qr, String user, String storePath ) throws SQLException, Exception{
		try{
		int i,nDocs=_qr.elements;
		qr=_qr;
		openStat(nDocs);
		updateObserver(0);

		// storePath contiene data e ora separate da '@'
		String [] dataOra = Text.split2stringArray(storePath, "@");
		// With storePath "db@yyyyMMdd@HHmmss@" the date is the second field; a time field "142501"
		// becomes "14:25:01".
		final String date = dataOra[1];
		final String time = dataOra[2].substring(0,2)+":"+dataOra[2].substring(2,4)+":"+dataOra[2].substring(4,6);

		Selezione selezione=new Selezione(connessione,_qr);
		Documento documento=new Documento(selezione);

		for (i=0;i<nDocs;i++) {
			int phys = getPhysDoc(i);
			// prelevo il documento dal DBMS
			XMLCommand theCommand = new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, phys);
			String xResponse = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString() );
			String theLock = XMLCommand.getLockCode(xResponse);
			String theDocument = XMLCommand.getXMLContent(xResponse, xmlnsXwAttribute);
			// This local encoding hides the field and is the document's own encoding, used both to
			// parse it and to write it back.
			String encoding = XMLCommand.getEncoding( xResponse );

			// weird, but getXML returns a String and Document requires a byte[]
			Document domDocument = XMLDocument.createDocument(theDocument.getBytes(encoding));
			
			// modifico il documento
			updateDocument(domDocument, user, date, time);

			// aggiorno il documento
			theDocument=XMLDocument.toDocument(domDocument,encoding,false, true);
			// The declaration is removed before the content is sent back with SaveDocument.
			int k=theDocument.indexOf("<?xml");
			if(k>=0) {
				theDocument=theDocument.substring(theDocument.indexOf("?>",k)+2);
			}
			// The save passes the physical number, the stripped XML, the root element name and the
			// lock obtained on load.
			theCommand = new XMLCommand(XMLCommand.SaveDocument, XMLCommand.SaveDocument_Save, phys, theDocument, domDocument.getDocumentElement().getNodeName(), "", theLock );
			xResponse = connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), theCommand.toString() );
			
			updateObserver(i+1);
		}

		// xverb "@done" marks the redirect as the end of the update step.
		setFinalXml("storePath="+storePath+File.separatorChar+INDEXFILENAME
			+"&"+"verb"+"="+"storedocs_response"
			+"&"+"xverb"+"=@done"
			+"&"+"selid"+"="+_qr.id);
		closeObserver();
		}catch(Exception e){
			log.error("",e);
			storeException(e);
			throw e;
		}
	}
}
