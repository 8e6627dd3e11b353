/*
 * Manages the attachment list of an XML document and keeps a digest of the attachment contents.
 * Form key/value pairs are filtered into vkey/vval. The exec methods then read the uploads, store
 * them through the connection's broker and write xw:file elements under an immagini node, each
 * with name (the stored handle) and title. When the form asks for a pdf conversion, convertible
 * images are grouped into named collects through agent.* attributes, based on titles such as
 * "pagina 1", "pagina 2". computePrint hashes every referenced attachment in document order, and
 * setPrint stores the result as an impronta element. rigeneratePDFForScanner re-marks scanned page
 * runs whose derived file is missing or no longer matches.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.broker.BinData;
import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Immagini {
	public final String xmlPathValore = "impronta.@valore";
	
	public final String  xmlPathTipo = "impronta.@tipo";

	private static Log log = LogFactory.getLogger(Immagini.class);

	private Request request;
	
	private Response response;
	
	// token che indica quando un file e' stato impostato per l'upload.
	private String          toElaborateToken = "files.";
	
	/**
	 * A form key with this prefix whose value is exactly "1" requests the conversion named by the
	 * rest of the key, so "iagent_pdf" = "1" puts "pdf" into conversioniRichieste.
	 */
	public static final String     conversionTokenPrefix = "iagent_";
	
	private static final String    conversionTokenValue = "1";
	
	/**
	 * Prefix of the per-file attributes read by the conversion step: with the suffixes below it
	 * gives agent.collect (the collect key) and agent.delete, and the code also writes agent.pdf.
	 */
	public static final String 	   agentAttributesPrefix = "agent.";
	
	public static final String     mergePdfAttributeSuffix = "collect";
	
	public static final String     deleteFilesAttributeSuffix = "delete";
	
	
	// estensioni dei file che possono essere inseriti in un pdf
	private String[] estensioniInseribiliInPdf = {"tif","tiff","jpeg","jpg","png","gif","bmp"};
	
	// raccoglie le conversioni richieste dall'utente
	private ArrayList conversioniRichieste = new ArrayList();
	
	/**
	 * The collect state of this instance; execActions resets it at the end, so the next batch
	 * starts a new collect.
	 */
	private ArrayList zipNamesWithoutIw = new ArrayList();
	
	/**
	 * Number of pdf-convertible files already placed in a collect by addImmagine during the
	 * current batch; zero means the next one opens the first collect under its own nomenclatura.
	 */
	private int fileConsideratiWithoutIw = 0;
	
	/**
	 * Collect key of the latest convertible file; following files keep it until startsNewCollect
	 * reports a break.
	 */
	private String ultimoNomeZipWithoutIw = "";
	
	// token che indica quando un allegato va aggiunto.
	private static final String addATTACHToken    = "addIMG";

	// token che indica quando un allegato va rimosso.
	private static final String  delATTACHToken    = "delIMG";

	private XMLDocumento document;

	// tuple (key, val) del documento in elaborazione
	private Vector vkey = null;
	/**
	 * Parallel to vkey: vval.get(i) is the value of form field vkey.get(i), whose upload prefix
	 * has already been stripped, so removing or blanking an entry must touch the same index in
	 * both.
	 */
	private Vector vval = null;

	/**
	 * MessageDigest algorithm name used by computePrint() and written as the tipo of the impronta
	 * by setPrint(String); computePrint(provider) overwrites it with whatever it was given.
	 */
	private String  printDigest = "SHA1";

	/**
	 * Root element name, read from the document at construction, which heads the absolute XPaths
	 * such as /name/immagini and /name/impronta.
	 */
	private String docPneName;
	
	private final String          defaultDocPneName = "doc";
	
	/**
	 * Newline-separated list of "title (N KB)" lines for uploads larger than alertSize;
	 * execActions resets it to "" and the upload methods append to it.
	 */
	public String filesWithSize;
	
	
	/**
	 * Only appends to this.vkey and this.vval, so both vectors must exist first. Keys starting
	 * with toElaborateToken are kept without the prefix: with "files.", "files.addIMG[0].@name"
	 * becomes "addIMG[0].@name". Conversion keys add each conversion name once, and all other keys
	 * are dropped. A null key vector leaves everything unchanged.
	 */
	private void setTupleToElaborate(Vector vkey, Vector vval){
		if (vkey==null)
			return;
		for (int i = 0; i < vkey.size(); i++) {
			String key = (String) vkey.get(i);
			if (key.indexOf(toElaborateToken) == 0){
				this.vkey.add(key.substring(toElaborateToken.length()));
				this.vval.add(vval.get(i));
			} else if (key.indexOf(conversionTokenPrefix) == 0){
				if (vval.get(i).equals(conversionTokenValue)){
					String newConv = key.substring(conversionTokenPrefix.length());
					if (conversioniRichieste.indexOf(newConv)==-1)
						conversioniRichieste.add(newConv);
				}
			}
		}
	}

	/**
	 * Reads the integer between the first "[" and the next "]", e.g. "addIMG[3].@title" gives 3; a
	 * key without "[" gives -1, which the instance loops never ask for since they count from 0.
	 */
	private int getInstNumber(int index){
		String key = (String) vkey.get(index);
		int left_index = key.indexOf("[");
		if (left_index == -1) return -1;
		left_index++;
		int right_index = key.indexOf("]", left_index);
		String instNumberString = key.substring(left_index, right_index);
		return Integer.parseInt(instNumberString);
	}

	/**
	 * Returns the text after the last ".@", e.g. "name" for "addIMG[0].@name"; execActions uses it
	 * to tell whether the first key of a pair carries the file or its title.
	 */
	private String getTypeField(int index){
		String key = (String) vkey.get(index);
		int i = key.lastIndexOf(".@") + 2;
		return key.substring(i);
	}

	/**
	 * Builds an xw:file element for a stored handle. If pdf was requested and the handle has an
	 * image extension, it also tags the element with the collect kept in the *WithoutIw fields, so
	 * consecutive calls in one batch share collect state.
	 */
	private void addImmagine(String title, String fileHandle){
		
		Element el = DocumentHelper.createElement("xw:file");
		el.addAttribute("name", fileHandle);
		el.addAttribute("title", title);
		
		// The collect base name is the title up to its first dot, lowercased: "Pagina 2.jpg" gives
		// "pagina 2", and a title without a dot is used whole.
		String nomenclatura = (title.indexOf(".") == -1) ? title : title.substring(0, title.indexOf("."));
		nomenclatura = nomenclatura.toLowerCase();
		// The extension comes from the stored handle, not the title, after its last dot; a handle
		// without a dot gives "" and is never convertible.
		String estensione = (fileHandle.lastIndexOf(".") == -1) ? "" : fileHandle.substring(fileHandle.lastIndexOf(".")+1);
		if (conversioniRichieste.indexOf("pdf")!= -1)
			if(isPdfConvertable(estensione)){
				log.trace("Ho trovato un candidato per il merge in un pdf: " + "nome="+fileHandle+", titolo="+title+", nomenclatura="+nomenclatura+",estensione="+estensione);
				if (fileConsideratiWithoutIw == 0){
					ultimoNomeZipWithoutIw = nomenclatura;
					zipNamesWithoutIw.add(ultimoNomeZipWithoutIw);
				} else {
					// A title that continues the page run ("pagina 2" after "pagina 1") keeps the
					// current collect; any break opens a new one.
					if (startsNewCollect(nomenclatura)){
						log.trace("Rottura nella lista: nuovo zip");
						// The new key must be unused both in this batch and in any agent.collect
						// already in the document, so a second "pagina 1" run becomes "pagina
						// 1_1", then "pagina 1_2".
						ultimoNomeZipWithoutIw = calculateUniqueInListAndDoc(nomenclatura,zipNamesWithoutIw,document,".//*[name()='xw:file' and ./@"+agentAttributesPrefix+mergePdfAttributeSuffix+"=\"%\"]",1);
						log.trace("Da qui in poi uso una nuova raccolta con chiave "+ultimoNomeZipWithoutIw);
						zipNamesWithoutIw.add(ultimoNomeZipWithoutIw);
					}
				}
				el.addAttribute(agentAttributesPrefix+mergePdfAttributeSuffix,ultimoNomeZipWithoutIw);
				el.addAttribute(agentAttributesPrefix+"pdf","yes");
				// response is only consulted for convertible files, so a document with no pdf
				// request never touches it.
				if (response.deleteImagesAfterPDFWanted())
					el.addAttribute(agentAttributesPrefix+"delete","true");
				fileConsideratiWithoutIw++;
			}
	        
        // The immagini node is created on first use under the root element, and each call appends
        // at its end, so attachment order follows call order.
        Element immaginiNode = (Element)document.getRootElement().selectSingleNode("./immagini");
        if (immaginiNode == null){
        	immaginiNode = document.getRootElement().addElement("immagini");
        }
        immaginiNode.add(el);
        
	}

	/**
	 * Drops the impronta child of the root if present; afterwards getPrint returns "" and
	 * getPrintDigest falls back to printDigest.
	 */
	protected void removePrint() throws Exception{
		Element mainNode   = document.getRootElement();
		Element oldImpronta = (Element)mainNode.selectSingleNode("./impronta");
		if (oldImpronta!=null){
			oldImpronta.getParent().remove(oldImpronta);
		}
	}
	/**
	 * The old impronta is detached before anything is added, so the root keeps at most one. A new
	 * one with valore and tipo is added only for a non-empty impronta, so "" simply clears it.
	 */
	private void setPrint(String impronta, String provider){
		Element nuovaImpronta = null;
		if (impronta.length()>0){
			nuovaImpronta = DocumentHelper.createElement("impronta");
			nuovaImpronta = nuovaImpronta.addAttribute("valore", impronta);
			nuovaImpronta = nuovaImpronta.addAttribute("tipo",   provider);
		}
		Element mainNode   = document.getRootElement();
		Element oldImpronta = (Element)mainNode.selectSingleNode("./impronta");
		if (oldImpronta!=null){
			oldImpronta.detach();
		}
		if (nuovaImpronta!=null){
			mainNode.add(nuovaImpronta);
		}
	}


	/*
	 * Restituisce l'indice (nel Vector vkey) del token (file|title) selezionato e
	 * dell'instNumber con start offset 'start'
	 */
	private int getIndexCouple(String token, int instNumber, int start){
		// Scans from start for the first key that begins with token and has instance number
		// instNumber, or gives -1. execActions calls it a second time from just past the first hit
		// to find the other key of the same pair.
		for (int i = start; i < vkey.size(); i++) {
			if (((String)vkey.get(i)).indexOf(token) == 0)
				if (getInstNumber(i)==instNumber)
					return i;
		}
		return -1;
	}

	/**
	 * execActionsWithIW replaces the document with a new instance, so callers must read it again
	 * after that call.
	 */
	public XMLDocumento getDocument(){
		return document;
	}

	/**
	 *
	 * @param doc e' il documento dentro il quale vanno aggiunti/rimossi gli allegati
	 * @param vkey e' il vector dei campi del form
	 * @param vval e' il vector dei valori del form
	 */
	public Immagini(XMLDocumento doc, Vector vkey, Vector vval,Request _request,Response _response){
		
		// This constructor elaborates the keys of the default token.
		toElaborateToken = "files.";
		
		document = doc;
		// New vectors are needed before setTupleToElaborate, which only appends to them.
		this.vkey = new Vector();
		this.vval = new Vector();
		
		request  = _request;
		
		response = _response;
		
		setTupleToElaborate(vkey, vval);
		
		docPneName = document.getIUName();
		
	}

	/**
	 *
	 * @param doc e' il documento dentro il quale vanno aggiunti/rimossi gli allegati
	 * @param vkey e' il vector dei campi del form
	 * @param vval e' il vector dei valori del form
	 */
	public Immagini(XMLDocumento doc, Vector vkey, Vector vval, String toElaborateToken,Request _request,Response _response){
		document  = doc;
		this.vkey = new Vector();
		this.vval = new Vector();
		
		request  = _request;
		
		response = _response;
		
		// The token has to be set before setTupleToElaborate, because it decides both which keys
		// are kept and how much of each is cut off.
		this.toElaborateToken = toElaborateToken;
		setTupleToElaborate(vkey, vval);
		docPneName = document.getIUName();
	}

	/**
	 *
	 * @param doc e' il documento dentro il quale vanno aggiunti/rimossi gli allegati
	 */
	public Immagini(XMLDocumento doc, Request request, Response response){
		// Null vectors make setTupleToElaborate return at once, so the tuples stay empty and the
		// exec methods find nothing to do.
		this(doc, (Vector)null, (Vector)null,request,response);
	}

	/**
	 * This constructor permits to add image's attach directly.
	 *
	 * @param doc a valorized XMLDocumento instance.
	 */
	public Immagini(XMLDocumento doc){
		// Leaves request, response and the tuple vectors unset. addAttach on this instance needs
		// an explicit Connessione, and conversioniRichieste stays empty until setTuple fills it,
		// so no collect attributes are written.
		toElaborateToken = "files.";
		document  = doc;
		docPneName = document.getIUName();
	}
		


	public boolean addAttach(String nome, String title, byte[] theFile){
		// Relies on the request's connection, so it returns false on an instance built without a
		// Request.
		return addAttach(nome,title,theFile,null);
	}
	
	/**
	 * Add an attach to it file
	 * @param nome name with extension of file
	 * @param title title of attach
	 * @param theFile content of file
	 */
	public boolean addAttach(String nome, String title, byte[] theFile, Connessione connessione){
		// Fails with false, leaving the document as it was, when there is no content or no
		// connection. Otherwise the broker stores the bytes under nome and returns the handle that
		// becomes the element's name.
		if (connessione==null && request!=null)
			connessione=request.connessione;
		if (theFile==null || connessione==null) return false;
		String fileHandle;
		try {
			fileHandle = connessione.getBroker().addAttach(connessione.getConnection(),connessione.getDb(),theFile, nome);
		} catch (Exception e) {
			log.error("it.quarozo.apps.generic.Immagini.java - failure at addAttach() method");
			// A broker failure is logged and reported as false before addImmagine, so no element
			// points to content that was not stored.
			return false;
		}
		addImmagine(title, fileHandle);
		return true;
	}
	
    /**
     * Delete an attach to document
     * @param name handle of the attach (value of its name attribute)
     */
    public void delAttach(String name){
        // xpathLiteral quotes the handle so that names containing either quote character still
        // form a valid predicate. Only the first match under any immagini node is detached, and a
        // missing one is ignored.
        Element element = (Element)document.selectSingleNode("//immagini/xw:file[@name=" + xpathLiteral(name) + "]");
        if (element!=null){
            element.detach();
        }
    }

	/**
	 * Compute the (default print "SHA1") impronta
	 *
	 * @return  the SHA1 if a file is present, otherweise a "".
	 */
	public String computePrint() throws Exception{
		return computePrint(printDigest);
	}

	public String getPrint() throws Exception {
		// An absent impronta gives "" rather than null, so callers can compare it directly with
		// computePrint's "" for a document without files.
		String val = document.getAttributeValue("/"+docPneName+"/impronta/@valore");
		if(null == val) {
			return "";
		}
		else {
			return val;
		}    	
	}

	public String getPrintDigest() throws Exception {
		// Falls back to the field's algorithm name when no tipo is stored.
		String s = document.getAttributeValue("/"+docPneName+"/impronta/@tipo");
		if(null == s) {
			return printDigest;
		}
		else {
			return s;
		}    	
	}
	
	/**
	 * Compute the impronta with the specified provider.
	 *
	 * @return the digest if a file is present, otherweise a "".
	 */
	public String computePrint(String provider) throws Exception{
		// Null broker, null database and -1 make the full version use the request's connection and
		// highwayDb.
		return computePrint(provider,null,null,-1);
	}


	/*
	 * Visita ricorsiva del documento
	 * */
	private Vector invisita(Vector xwFileNodeList, Element el){
		// Pre-order walk: each element is checked before its children, so nested xw:file elements
		// are collected after their parent and in document order, which fixes the digest order.
		if (el.getQualifiedName().equals("xw:file")){
			xwFileNodeList.add(el);
		}
		List l = el.elements();
		if (l != null && l.size() > 0){
			for (int i = 0; i < l.size(); i++)
				invisita(xwFileNodeList,	(Element)l.get(i));
			return xwFileNodeList;
		} else
			return xwFileNodeList;
	}
	/**
	 * Compute the impronta with the specified provider.
	 *
	 * @return the digest if a file is present, otherweise a "".
	 */
	public String computePrint(String provider, Broker broker, String dbName, int connId) throws Exception{
		String retValue = "";
		try{
			String name = null;
			// The field changes even if hashing later fails, so a following setPrint(String)
			// records this algorithm.
			printDigest = provider;
			Vector xwFileNodeList = new Vector();
			// questa e' la visita ricorsiva dell'albero
			xwFileNodeList = invisita(xwFileNodeList,document.getRootElement());
			// With no xw:file anywhere no digest is created and the method returns "".
			if (xwFileNodeList != null && xwFileNodeList.size() > 0){
				
				
				MessageDigest md = MessageDigest.getInstance(provider);
				Element xwFileNode = null;
				Attribute nameAttr = null;
				for (ListIterator iterator = xwFileNodeList.listIterator(); iterator.hasNext();) {
					xwFileNode = (Element)iterator.next();
					if (xwFileNode!=null){
						nameAttr = xwFileNode.attribute("name");
						if (nameAttr != null){
							name = nameAttr.getValue();
							log.debug("Immagini.computePrint(): downloading file: " + name);
							// Each source falls back to the request on its own: a null broker, a
							// connId of -1, or a null or empty dbName.
							BinData binData = (broker!=null?broker:request.connessione.getBroker()).getAttachData((connId>-1)?connId:request.connessione.getConnection(), (dbName!=null&&!dbName.equals(""))?dbName:request.highwayDb, name);
							byte b[] = binData.content;
							int  k;
							// k stops at the first zero byte. The bytes before it form a header
							// and the stored content starts at k + 1.
							for (k = 0; b[k]!= 0; k++);
							// A header starting with '.' means the content follows inline after
							// the zero byte; any other header is the path of a file on disk, whose
							// bytes are hashed instead.
							if (b[0] == ((byte)'.')){
								if (name.endsWith(".ziw")){
									// Inline .ziw content is written to a temporary file because
									// Ziw.unziwShell works on a path. The digest then covers the
									// unpacked file, or the raw ziw bytes when unpacking returns
									// null.
									File tmpf = File.createTempFile("unziw", ".ziw");
									FileOutputStream fw = new FileOutputStream(tmpf.getPath());
									fw.write(b, k + 1, binData.length);
									fw.flush();
									fw.close();
									String realFileName = Ziw.unziwShell(tmpf.getPath());
									// cancella immediatamente ziw temporaneo
									tmpf.delete();
									if (realFileName != null){
										log.debug("Immagini.computePrint(): loading unziwed file: " + realFileName);
										FileInputStream fileData = new FileInputStream(realFileName);
										int count = 0;
										// Files are fed to the digest in 64 KiB chunks, so large
										// attachments are never held whole in memory.
										byte[] buffer = new byte[65536];
										while ((count = fileData.read(buffer)) > 0)
											md.update(buffer, 0, count);
										fileData.close();
										File f = new File(realFileName);
										f.delete();
									} else {
										log.warn("Immagini.computePrint(): got error unziwing file: " + name);
										// uso il contenuto dello ziw come tale
										log.warn("Immagini.computePrint(): using ziw file for print");
										md.update(b,k + 1, binData.length);
									}
								} else { 
									md.update(b,k + 1, binData.length);
								}
							} else {
								log.debug("Immagini.computePrint(): b[0] != '.'");
								// The header bytes before the zero byte are read as the on-disk
								// path, decoded with the platform charset.
								String fileName = new String(b, 0, k);
								String realFileName = "";
								boolean unziwExecuted = false;
								if (fileName.endsWith(".ziw")){
									realFileName = Ziw.unziwShell(fileName);
									if (realFileName != null)
										unziwExecuted = true;
									else {
										log.warn("Immagini.computePrint(): got error unziwing file: " + fileName);
										// uso il contenuto dello ziw come tale
										log.warn("Immagini.computePrint(): using ziw file for print");
										realFileName = fileName;
									}
								} else
									realFileName = fileName;
								log.debug("Immagini.computePrint(): loading "+(unziwExecuted?"unziwed ":"")+"file: " + realFileName);
								FileInputStream fileData = new FileInputStream(realFileName);
								int count = 0;
								byte[] buffer = new byte[65536];
								while ((count = fileData.read(buffer)) > 0){
									md.update(buffer, 0, count);
								}
								fileData.close();
								// Only the unpacked copy is removed; the stored path itself is
								// left in place.
								if (unziwExecuted)
									Ziw.removeFile(realFileName);
							}
						}
					}
				}
				byte[] ret_dg = md.digest();
				// Base64 output is pure ASCII, so decoding it as iso-8859-1 maps each byte to one
				// character.
				retValue=  new String(new Base64().encode(ret_dg), "iso-8859-1");
			}
		}
		catch (Exception e){
			// Errors are logged and rethrown, never turned into "", so a failed read cannot pass
			// for an empty document.
			log.error("Immagini.computePrint(): got exception:",e);
			throw e;
		}
		return retValue;
	}

	/**
	 * Imposta l'impronta.
	 *
	 * @param  impronta
	 *         se non e' un String di lunghezza maggiore di zero, cancella
	 *         l'impronta precedentemente impostata.
	 */
	public void setPrint(String impronta){
		setPrint(impronta, printDigest);
	}

	/**
	 * Executes actions on highway: uploads single set of files only
	 *
	 * returns true if something uploaded
	 */
	public boolean execActions() throws SQLException, IOException {
		// Empty size strings turn off both the hard limit and the alert.
		return execActions("","");
	}

	/**
	 * Executes actions on highway: uploads single set of files only
	 *
	 * returns true if something uploaded
	 */
	public boolean execActions(String maxSize, String alertSize) throws SQLException, IOException {
		// Handles pairs of addIMG keys sharing an instance number, counting up from 0 and stopping
		// at the first number that lacks either key of its pair. maxSize and alertSize are
		// kilobyte thresholds given as integer strings.
		boolean ret = false;
		int index = 0;
		this.filesWithSize = "";
		for (int instNumberToElaborate = 0 ; ; instNumberToElaborate++){
			int index0 = this.getIndexCouple(addATTACHToken, instNumberToElaborate, 0);
			if (index0 == -1) break;
			// The second key is searched from index0 + 1, so the pair is the first two matching
			// keys in vkey order, whichever of name and title comes first.
			index = this.getIndexCouple(addATTACHToken, instNumberToElaborate, index0 + 1);
			if (index == -1) break;
			String type_i  = this.getTypeField(index0);
			// When the first key is the name, its value is the file name and the second key is the
			// title. The else branch handles the swapped order, reading the upload from the name
			// key in both cases.
			if (type_i.compareTo("name")==0){
				byte[] theFile = request.readParameterContent("*"+toElaborateToken + (String)vkey.get(index0));
				// Size is compared in kilobytes as a float: with maxSize "2", 2049 bytes is 2.0009
				// KB, over the limit, and throws before anything of this pair is stored.
				if (theFile != null && maxSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(maxSize))){
					throw new SQLException("size threshold reached");
				}
				if (theFile != null && alertSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(alertSize))){
					float f = theFile.length / 1024f;
					// Rounds up to whole KB: 2200 bytes is 2.148 KB, which rounds to 2, and 2 <
					// 2.148 gives 3; 2560 bytes is 2.5 KB, which rounds to 3, and stays 3.
					int fr = Math.round(f);
					this.filesWithSize += (String)vval.get(index) + " (" + (fr < f ? fr + 1 : fr) + " KB)\n";
				}
				boolean added = addAttach((String)vval.get(index0), (String)vval.get(index), theFile);
				// The result is true if any pair was stored, even when others failed.
				ret |= added;
			} else{
				// consiglio: metti il titolo del documento piu' significativo... e' quello che l'utente vede
				byte[] theFile = request.readParameterContent("*"+toElaborateToken + (String)vkey.get(index));
				if (theFile != null && maxSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(maxSize))){
					throw new SQLException("size threshold reached");
				}
				if (theFile != null && alertSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(alertSize))){
					float f = theFile.length / 1024f;
					int fr = Math.round(f);
					this.filesWithSize += (String)vval.get(index0) + " (" + (fr < f ? fr + 1 : fr) + " KB)\n";
				}
				boolean added = addAttach((String)vval.get(index), (String)vval.get(index0), theFile);
				ret |= added;
			}
			// Blanking both keys, instead of removing them, keeps vkey and vval aligned and makes
			// getIndexCouple skip them on a later call.
			vkey.set(index0, "");
			vkey.set(index, "");
		}
		fileConsideratiWithoutIw = 0;
		if (zipNamesWithoutIw.size() > 0)
			zipNamesWithoutIw = new ArrayList();
		return ret;
	}


	/**
	 * restituisce true se almeno c'e' un allegato, al di la' delle specifiche modifiche contemplate dall'istanza
	 * del gestore allegati.
	 */
	public boolean atLeastOneImmagine(){
		// Counts only direct xw:file children of the root's immagini node with a non-empty name,
		// whatever this instance has changed.
		return document.isXPathFound("/"+docPneName+"/immagini/*[name()='xw:file'][@name!='']");
	}

	/**
	 * Ritorna l'effettivo numero di allegati, al netto di altre operazioni sulle immagini
	 */
	public int getCountImmagini() throws DocumentException{
		// Unlike atLeastOneImmagine, this counts named xw:file children of any immagini node in
		// the document.
		List l = document.selectNodes("//immagini/xw:file[@name != '']");
		return l.size();
	}
	
	/**
	 * Executes actions on DOM: replace full images set at once
	 *
	 * returns true if something done
	 */
	public boolean execActionsWithIW () throws DocumentException{
		// Keeps only the xw:file form keys, in pairs of name and title per instance; without any
		// it returns false and the document is left as it was.
		for (int j = 0; j<vkey.size();){
			if (!((String)vkey.get(j)).startsWith("xw:file")){
				vkey.remove(j);
				vval.remove(j);
			} else
				j++;
		}
		if (vkey.size() == 0) return false;
		// The new list is built in a copy reparsed from the current text, whose immagini node is
		// replaced by an empty one, while existing entries are looked up and detached in the
		// current document.
		XMLDocumento newDocument = new  XMLDocumento(document.getStringDocument());
		Element element = (Element)newDocument.selectSingleNode("//"+docPneName+"/immagini");
		if (element !=null){
			element.detach();
		}
                Element immaginiElement   = DocumentHelper.createElement("immagini");
                newDocument.getRootElement().add(immaginiElement);
                ArrayList immaginiVersoPdf = new ArrayList();
                int primipostiOccupati = 0;
		// Instance numbers run from 0 to half the key count, and name and title are found by "[i]"
		// plus the attribute suffix. A name without a dot is skipped entirely.
		for (int i=0; i< vkey.size()/2;i++){
			String id = (String) vval.get(getIndexOfIdAtInstance(i));
			int pos = id.indexOf(".");
			if (pos != -1){
				// Only the part before the first dot is decrypted; a null or empty result keeps
				// the id as received, so "enc.jpg" becomes "<plain>.jpg".
				String tmpId = CryptoUtils.decrypt(id.substring(0,pos));
				if (tmpId != null && tmpId.length() > 0)
					id = tmpId + id.substring(pos);
				String title = (String) vval.get(getIndexOfTitleAtInstance(i));
				// Deep layout: a top-level xw:file that holds a nested xw:file with this name. The
				// title then goes on its innermost leaf.
				element = (Element)document.selectSingleNode("//"+docPneName+"/immagini/xw:file[.//xw:file/@name="+xpathLiteral(id)+"]");
				Element deepElement = null;
				// qui l'id file e' notato nelle struttura deep
				if (element == null){
					element = (Element)document.selectSingleNode("//"+docPneName+"/immagini/xw:file[@name="+xpathLiteral(id)+"]");
					if (element!=null){
						element.addAttribute("title", title);
						// qui l'id file e' notato nelle struttura flat
						deepElement = element;
					}
				} else {
					if (element != null){
						Element innerElement = (Element)element.selectSingleNode(".//xw:file[count(./xw:file)=0]");
						innerElement.addAttribute("title", title);
						// qui l'id file e' notato nelle struttura deep
						deepElement = innerElement;
					}
				}
				if (element!=null){
					// Detaching from the current document means a duplicate name in the form is
					// not found again, and the element moves to the new list.
					element.detach(); // per non duplicare
					if (deepElement != null){
						Attribute richiestaConversione = deepElement.attribute(agentAttributesPrefix+"pdf");
						if(( richiestaConversione == null)){
							if (conversioniRichieste.indexOf("pdf")!= -1){
								// Existing files without agent.pdf go to the front of the pdf list
								// in the order met, ahead of newly created ones, so they open the
								// collects.
								immaginiVersoPdf.add(primipostiOccupati,deepElement);
								primipostiOccupati++;
							}
						}
					}
				} else {
					// An id not found in the document becomes a plain xw:file with the given name
					// and title.
					title = (String) vval.get(getIndexOfTitleAtInstance(i));
					element = DocumentHelper.createElement("xw:file");
					element.addAttribute("name", id);
					element.addAttribute("title",title);
					if (conversioniRichieste.indexOf("pdf")!= -1){
						immaginiVersoPdf.add(element);
					}
				}
				immaginiElement.add(element);
			}
		}
		log.trace("Ho richiesto le seguenti conversioni: "+conversioniRichieste);
		if (immaginiVersoPdf.size()>0){
			log.trace("Ho trovato "+immaginiVersoPdf.size()+" file che voglio inserire in un pdf");
			ArrayList zipNames = new ArrayList();
			int fileConsiderati = 0;
			String ultimoNomeZip = "";
			// Same collect rule as addImmagine, but the state is local to this call, so collects
			// start fresh for every full replacement.
			for (int ti = 0 ; ti < immaginiVersoPdf.size(); ti++ ){
				Element currentImageElement = (Element)immaginiVersoPdf.get(ti);
				String nomeFile   = currentImageElement.attributeValue("name");
				String titoloFile = currentImageElement.attributeValue("title");
				String nomenclatura = (titoloFile.indexOf(".") == -1) ? titoloFile : titoloFile.substring(0, titoloFile.indexOf("."));
				nomenclatura = nomenclatura.toLowerCase();
				String estensione = (nomeFile.lastIndexOf(".") == -1) ? "" : nomeFile.substring(nomeFile.lastIndexOf(".")+1);
				if (isPdfConvertable(estensione)){
					log.trace("Ho trovato un candidato per il merge in un pdf: " + "nome="+nomeFile+", titolo="+titoloFile+", nomenclatura="+nomenclatura+",estensione="+estensione);
					if (fileConsiderati == 0){
						ultimoNomeZip = nomenclatura;
						zipNames.add(ultimoNomeZip);
					} else {
						if (startsNewCollect(nomenclatura)){
							log.trace("Rottura nella lista: nuovo zip");
							ultimoNomeZip = calculateUniqueInListAndDoc(nomenclatura,zipNames,document,".//*[name()='xw:file' and ./@"+agentAttributesPrefix+mergePdfAttributeSuffix+"='%']",1);
							log.trace("Da qui in poi uso una nuova raccolta con chiave "+ultimoNomeZip);
							zipNames.add(ultimoNomeZip);
						}
					}
					currentImageElement.addAttribute(agentAttributesPrefix+mergePdfAttributeSuffix,ultimoNomeZip);
					currentImageElement.addAttribute(agentAttributesPrefix+"pdf","yes");
					if (response.deleteImagesAfterPDFWanted())
						currentImageElement.addAttribute(agentAttributesPrefix+deleteFilesAttributeSuffix,"true");
					fileConsiderati++;
				}
			}
		}
		// Only now does the instance switch to the rebuilt document, which holds just the listed
		// files.
		document = newDocument;
		return true;
	}


	/**
	 * Finds the name key of instance index by its "[index]" part and ".@name" ending; if there is
	 * none, index 0 is returned.
	 */
	private int getIndexOfIdAtInstance(int index) {
		for (int i=0;i<vkey.size();i++){
			String val = (String)vkey.get(i);
			if ((val.indexOf("["+index+"]")!= -1) && (val.endsWith(".@name"))){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same search as getIndexOfIdAtInstance for the ".@title" key, also falling back to index 0.
	 */
	private int getIndexOfTitleAtInstance(int index) {
		for (int i=0;i<vkey.size();i++){
			String val = (String)vkey.get(i);
			if ((val.indexOf("["+index+"]") != -1) && (val.endsWith(".@title"))){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds an XPath string literal for any value: double quotes when it has none, otherwise
	 * single quotes. When both kinds occur it splits at each '"' and joins the pieces with concat,
	 * e.g. a"b'c gives concat("a", '"', "b'c").
	 */
	private static String xpathLiteral(String value) {
		if (value.indexOf('"') == -1)
			return "\"" + value + "\"";
		if (value.indexOf('\'') == -1)
			return "'" + value + "'";
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = value.split("\"", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(", '\"', ");
			sb.append('"').append(parts[i]).append('"');
		}
		return sb.append(')').toString();
	}

	/**
	 * A value counts as unique only when it is absent from alreadyUsed and the xpath, with its "%"
	 * filled in, selects no node; a null list or a null document skips that check.
	 */
	private boolean isUniqueInListAndDoc(String newValue, List alreadyUsed, XMLDocumento fieldDoc, String xpath) {
		boolean resultList = true;
		boolean resultDoc  = true;
		if (alreadyUsed != null)
			resultList = (alreadyUsed.indexOf(newValue) == -1);
		if ((fieldDoc != null) && (xpath != null)){
			// The placeholder may be written bare, as "%" or as '%'. The quotes are removed first
			// so that xpathLiteral supplies the only quoting.
			xpath = xpath.replace("\"%\"", "%").replace("'%'", "%").replace("%", xpathLiteral(newValue));
			List visibilio = fieldDoc.selectNodes(xpath);
			resultDoc = (visibilio.size() == 0);
		}
		if (resultList && resultDoc)
			return true;
		else
			return false;
	}

	/**
	 * Tries newValue, then appends "_1", then swaps the trailing number for the next one until the
	 * value is unique: "pagina 1" used gives "pagina 1_1", and if that is used too, "pagina 1_2".
	 */
	private String calculateUniqueInListAndDoc(String newValue, List alreadyUsed, XMLDocumento fieldDoc, String xpath, int discriminante) {
		String lavoriInCorso = newValue;
		int discr = discriminante;
		while (! isUniqueInListAndDoc(lavoriInCorso,alreadyUsed,fieldDoc,xpath)){
			if (discr == 1)
				lavoriInCorso += "_"+discr;
			else {
				// The previous number is cut at its last occurrence, so "x_9" becomes "x_" and
				// then "x_10".
				String terminatore = String.valueOf((discr-1));
				// toglie il discriminante precedente dalla nomenclatura
				lavoriInCorso =lavoriInCorso.substring(0,lavoriInCorso.lastIndexOf(terminatore));
				// appende il nuovo discriminante alla nomenclatura
				lavoriInCorso +=discr;
			}
			discr++;
		}
		return lavoriInCorso;
	}

	/**
	 * Executes actions on DOM: uploads all sets of files with action readParameterContent (server side)
	 *
	 * returns true if something done
	 */
	public boolean execActionsWithParser(String maxSize, String alertSize) throws SQLException, IOException, DocumentException{
	    // Rebuilds the attachment list from modifyIMG[i] name/title pairs. Existing files are
	    // kept, and ids that cannot be decrypted are treated as new uploads to store. With nothing
	    // left after filtering it returns false and changes nothing.
	    String id,title;
	    Element element;
	    ArrayList immaginiVersoPdf = new ArrayList();
	    int primipostiOccupati = 0;
		// Drops the keys that execActionsWithIW handles and modifyATTACH entries; the modifyIMG
		// name/title pairs are then looked up by instance number among what is left.
		for (int j = 0; j<vkey.size();)
			if (((String)vkey.get(j)).startsWith("xw:file") || ((String)vkey.get(j)).startsWith("modifyATTACH[")){
				vkey.remove(j);
				vval.remove(j);
			}
			else
				j++;
		if (vkey.size() == 0) return false;
		// The clone is the state restored when a broker store fails halfway, so earlier detaches
		// do not leak out.
		XMLDocumento documentoIniziale = (XMLDocumento)document.clone();
		int i;
		int indexName, indexTitle;
		Vector fileReplicati = new Vector();
		// An id that decrypts to a non-empty value refers to an attachment already stored, and its
		// instance number is recorded so it is never uploaded again.
		for (i=0; i<vkey.size()/2;i++){
			int idIndexAtI = vkey.indexOf("modifyIMG["+Integer.toString(i)+"].@name");
			if (idIndexAtI == -1) continue;
			id = (String) vval.get(idIndexAtI);
			int pos = id.indexOf(".");
			if (pos != -1){
			  	log.trace("Immagini.execActionsWithParser(): decrypting: "+id.substring(0,pos));
			    String tmp_id = CryptoUtils.decrypt(id.substring(0,pos));
			    if (tmp_id != null && tmp_id.length() > 0){
				vval.set(idIndexAtI,tmp_id + id.substring(pos));
				// fileReplicati stores instance numbers i, later tested against the instance
				// number of each modifyIMG entry.
				fileReplicati.add(new Integer(i));
			    }
			} else {
			  	log.trace("Immagini.execActionsWithParser(): decrypting: "+id);
			    String tmp_id = CryptoUtils.decrypt(id);
			    if (tmp_id != null && tmp_id.length() > 0){
				vval.set(idIndexAtI,tmp_id);
				fileReplicati.add(new Integer(i));
			    }
			}
		}
		byte[] theFile;
		Element el_files = DocumentHelper.createElement("immagini");
		// Here i is an instance number, not a vkey index. Looping up to the key count covers every
		// instance the pairs could carry, and gaps are skipped because indexOf gives -1.
		for (i=0; i<vkey.size();i++){
			indexName = vkey.indexOf("modifyIMG["+Integer.toString(i)+"].@name");
			if (indexName != -1) {
				indexTitle = vkey.indexOf("modifyIMG["+Integer.toString(i)+"].@title");
				id = (String)vval.get(indexName);
				title = (String)vval.get(indexTitle);
				if (id.length() != 0){
					Element deepElement = null;
					// Existing files are searched first in the deep layout, then flat. Both are
					// detached so the final list holds each one once.
					element = (Element)document.selectSingleNode("//"+docPneName+"/immagini/xw:file[.//xw:file/@name="+xpathLiteral(id)+"]");
					if (element == null){
						element = (Element)document.selectSingleNode("//"+docPneName+"/immagini/xw:file[@name="+xpathLiteral(id)+"]");
						if (element!=null){
							// file annotato flat
							element.addAttribute("title", title);
						    deepElement = element;
						}
					} else {
						Element element2 = (Element)element.selectSingleNode(".//*[name()='xw:file'][count(./xw:file)=0]");
						element2.addAttribute("title", title);
					    deepElement = element2;
					}
					if (element!=null){
	    					element.detach(); // per non duplicare
	    					if (deepElement != null){
							Attribute richiestaConversione = deepElement.attribute(agentAttributesPrefix+"pdf");
							if(( richiestaConversione == null)){
								if (conversioniRichieste.indexOf("pdf")!= -1){
									immaginiVersoPdf.add(primipostiOccupati,deepElement);
									primipostiOccupati++;
								}
							}
	    					}
					} else {
	    					// A name not found in the document and not decrypted is a new upload:
	    					// its content is read under the original form key, checked against the
	    					// size limits, and stored.
	    					if (fileReplicati.indexOf(new Integer(i)) == -1){
	    						theFile = request.readParameterContent("*"+toElaborateToken+(String)vkey.get(indexName));
	    						if (theFile != null && maxSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(maxSize))){
	    							throw new SQLException("size threshold reached");
	    						}
	    						if (theFile != null && alertSize.length() > 0 && (theFile.length / 1024f) > (Integer.parseInt(alertSize))){
	    							float f = theFile.length / 1024f;
	    							int fr = Math.round(f);
	    							this.filesWithSize += title + " (" + (fr < f ? fr + 1 : fr) + " KB)\n";
	    						}
	    						try {
	    							// Sends the new content to the broker, which returns the
	    							// stored handle that becomes the name; a broker failure
	    							// returns false with the document as it was before this call.
	    							id = request.connessione.getBroker().addAttach(request.connessione.getConnection(), request.highwayDb, theFile, id);
	    						} catch (Exception e) {
	    							log.error("Immagini.execActionsWithParser(): got exception:",e);
	    							document = documentoIniziale;
	    							return false;
	    						}
	    					}
	    					element = DocumentHelper.createElement("xw:file");
	    					element.addAttribute("name",  id);
	    					element.addAttribute("title", title);
						if (conversioniRichieste.indexOf("pdf")!= -1){
							immaginiVersoPdf.add(element);
						}
					}
					el_files.add(element);
				}
			}
		}
	    log.trace("Ho richiesto le seguenti conversioni: "+conversioniRichieste);
       	    // Collects are assigned as in execActionsWithIW, with existing unmarked files placed
       	    // ahead of new ones.
       	    if (immaginiVersoPdf.size()>0){
	    	log.trace("Ho trovato "+immaginiVersoPdf.size()+" file che voglio inserire in un pdf");
	    	ArrayList zipNames = new ArrayList();
	    	int fileConsiderati = 0;
	    	String ultimoNomeZip = "";
	    	for (int ti = 0 ; ti < immaginiVersoPdf.size(); ti++ ){
	    		Element currentImageElement = (Element)immaginiVersoPdf.get(ti);
	    		String nomeFile   = currentImageElement.attributeValue("name");
	    		String titoloFile = currentImageElement.attributeValue("title");
	    		String nomenclatura = (titoloFile.indexOf(".") == -1) ? titoloFile : titoloFile.substring(0, titoloFile.indexOf("."));
	            nomenclatura = nomenclatura.toLowerCase();
	    		String estensione = (nomeFile.lastIndexOf(".") == -1) ? "" : nomeFile.substring(nomeFile.lastIndexOf(".")+1);
	            if (isPdfConvertable(estensione)){
	    			log.trace("Ho trovato un candidato per il merge in un pdf: " + "nome="+nomeFile+", titolo="+titoloFile+", nomenclatura="+nomenclatura+",estensione="+estensione);
	    			if (fileConsiderati == 0){
	    				ultimoNomeZip = nomenclatura;
	    				zipNames.add(ultimoNomeZip);
	    			} else {
	    				if (startsNewCollect(nomenclatura)){
	    					log.trace("Rottura nella lista: nuovo zip");
	    					ultimoNomeZip = calculateUniqueInListAndDoc(nomenclatura,zipNames,document,".//*[name()='xw:file' and ./@"+agentAttributesPrefix+mergePdfAttributeSuffix+"='%']",1);
	    					log.trace("Da qui in poi uso una nuova raccolta con chiave "+ultimoNomeZip);
	    					zipNames.add(ultimoNomeZip);
	    				}
	    			}
	    			currentImageElement.addAttribute(agentAttributesPrefix+mergePdfAttributeSuffix,ultimoNomeZip);
	    			currentImageElement.addAttribute(agentAttributesPrefix+"pdf","yes");
	    			if(response.deleteImagesAfterPDFWanted())
	    				currentImageElement.addAttribute(agentAttributesPrefix+deleteFilesAttributeSuffix,"true");
	    			fileConsiderati++;
	    		}
	    	}
	    }
		// The old list is removed even when the new one is empty, so an empty form result leaves
		// the document without an immagini node.
		document.removeXPath(docPneName+"/immagini");
		if (el_files.elements().size() > 0)
			document.getRootElement().add(el_files);
		return true;
	}


	/**
	 * Turns a name key into the title key of the same field by replacing its last four characters,
	 * e.g. "x.@name" becomes "x.@title", and returns that key's index or -1.
	 */
	private int getTitleIndexOfName(String vkeyName) {
		int index = -1;
		String toSearch = vkeyName.substring(0,vkeyName.length()-4);
		toSearch += "title";
		for (int i = 0; i < vkey.size(); i++ ){
			if (((String)vkey.get(i)).equals(toSearch)) return i;
		}
		return index;
	}

	/**
	 * Case-sensitive exact match on the lowercase list, so "JPG" is not convertible.
	 */
	private boolean isPdfConvertable(String extension){
		boolean result = false;
		for (int i = 0; i < estensioniInseribiliInPdf.length; i++){
			if (estensioniInseribiliInPdf[i].equals(extension)){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Changing the token only affects tuples set afterwards and the upload keys rebuilt by the
	 * exec methods.
	 */
	public void setToElaborateToken(String toElaborateToken) {
		this.toElaborateToken = toElaborateToken;
	}

	/**
	 * Replaces the tuples with new vectors. conversioniRichieste is not cleared, so conversions
	 * from earlier tuples remain requested.
	 */
	public void setTuple(Vector newVkey, Vector newVval){
		this.vkey = new Vector();
		this.vval = new Vector();
		setTupleToElaborate(newVkey, newVval);
	}
	
	
	// table of formulae of collect
	
	private boolean startsNewCollect(String nomeAllegato){
		// A new collect starts for any name not beginning with "pagina", for exactly "pagina 1",
		// and for "pagina 1" followed by a non-digit. "pagina 2", "pagina 12" and "pagina" itself
		// continue the current run.
		boolean result = false;
		String primaryKey = "pagina";
		String defaultStart = "pagina 1";
		if (!nomeAllegato.startsWith(primaryKey))
			result = true;
		else {
			if (nomeAllegato.startsWith(defaultStart))
				if (nomeAllegato.equals(defaultStart))
					result = true;
				else {
					// The index is in range because the name starts with "pagina 1" and differs
					// from it, so it is longer.
					if( !Character.isDigit(nomeAllegato.charAt(defaultStart.length())))
						result = true;
				}
		}
		return result;
	}

	/**
	 * Describes the collects without touching the document. vkey is read as consecutive pairs
	 * (2ti, 2ti+1), and the attribute after '@' in the first key decides which value is the name
	 * and which the title. Without a pdf request the list is empty.
	 */
	public ArrayList processAttachmentCollect(){
    		ArrayList zipNames = new ArrayList();
    		int fileConsiderati = 0;
    		String ultimoNomeZip = "";
    		ArrayList imagesToModify = new ArrayList();
    		if (conversioniRichieste.indexOf("pdf")!= -1){
    			for (int ti = 0 ; ti < vkey.size()/2; ti++ ){
    				// The position keeps the upload prefix and drops the "@attribute" part, giving
    				// the form path of the element to be changed.
    				String xmlPathCompressed = toElaborateToken + (String)vkey.get(2*ti);
    				boolean firstNameThenTitle = false;
    				int chiocciolaIndex = xmlPathCompressed.indexOf('@');
    				if (chiocciolaIndex != -1){
					String specificAttribute = xmlPathCompressed.substring(chiocciolaIndex);
					xmlPathCompressed = xmlPathCompressed.substring(0,chiocciolaIndex);
					if (specificAttribute.indexOf("name")!= -1)
						firstNameThenTitle = true;
    				}
    				// An odd last key has no partner and is skipped.
    				if (ti*2+1 < vkey.size()){
					String nomeFile   = firstNameThenTitle? 
							(String)vval.get(2*ti):
							(String)vval.get(2*ti+1);
					String titoloFile = firstNameThenTitle? 
							(String)vval.get(2*ti+1):
							(String)vval.get(2*ti);
					File2collect singleImage = new File2collect();
					String nomenclatura = (titoloFile.indexOf(".") == -1) ? titoloFile : titoloFile.substring(0, titoloFile.indexOf("."));
					nomenclatura = nomenclatura.toLowerCase();
					String estensione = (nomeFile.lastIndexOf(".") == -1) ? "" : nomeFile.substring(nomeFile.lastIndexOf(".")+1);
					if (isPdfConvertable(estensione)){
						log.trace("Ho trovato un candidato per il merge in un pdf: " + "nome="+nomeFile+", titolo="+titoloFile+", nomenclatura="+nomenclatura+",estensione="+estensione);
						if (fileConsiderati == 0){
							ultimoNomeZip = nomenclatura;
							zipNames.add(ultimoNomeZip);
						} else {
							if (startsNewCollect(nomenclatura)){
								log.trace("Rottura nella lista: nuovo zip");
								ultimoNomeZip = calculateUniqueInListAndDoc(nomenclatura,zipNames,document,".//*[name()='xw:file' and ./@"+agentAttributesPrefix+mergePdfAttributeSuffix+"='%']",1);
								log.trace("Da qui in poi uso una nuova raccolta con chiave "+ultimoNomeZip);
								zipNames.add(ultimoNomeZip);
							}
						}
						singleImage.setCollectId(ultimoNomeZip);
						singleImage.addConversioni("pdf");
						singleImage.setDelete(response.deleteImagesAfterPDFWanted());
						singleImage.setPositionInXmldoc(xmlPathCompressed);
						imagesToModify.add(singleImage);
						fileConsiderati++;
					}
    				}
    			}
    			return imagesToModify;
    		} else {
    			return imagesToModify;
    		}
	}
	
	/**
	 * Groups xw:file entries whose titles run exactly "Pagina 1", "Pagina 2", … in document order.
	 * Any entry out of sequence closes the current group, and entries are ignored until the next
	 * "Pagina 1".
	 */
	public void rigeneratePDFForScanner(){
		List<List> groups = new ArrayList<List>();
		List<Element> l = document.selectNodes("//immagini/*[name()='xw:file']");
		List<Element> currentGroup = null;
		int lastPage = 0;
		for (int i = 0; i < l.size(); i++){
			Element el = l.get(i);
			String title = el.attributeValue("title");
			if (title == null)
				title = "";
			// The match is exact and case-sensitive, unlike the lowercased names used by the
			// collect logic.
			if (title.equals("Pagina 1")){
				currentGroup = new ArrayList<Element>();
				currentGroup.add(el);
				groups.add(currentGroup);
				lastPage = 1;
			} else {
				if (currentGroup != null && title.equals("Pagina "+Integer.toString(lastPage +1))){
					currentGroup.add(el);
					lastPage++;
				} else {
					lastPage = 0;
					currentGroup = null;
				}
			}
		}
		// Each group is first checked, and only those reported as "true" are rewritten.
		for (int i = 0; i < groups.size() ; i++ ){
			List group = groups.get(i); 
			Map<String,String> map = shouldRigeneratePDFForGroup(group);
			if (map.get("result").equalsIgnoreCase("true"))
				rigeneratePDFForGroup(map,group);
		}
	}
	
	/**
	 * Reports in a map of strings whether a page group's derived pdf must be rebuilt, together
	 * with the collect name, the derived file name and whether any page asked for conversion.
	 */
	public Map<String,String> shouldRigeneratePDFForGroup(List<Element> group){
		Map<String,String> map = new HashMap<String,String>();
		boolean result = false;
		String agent_collect = "";
		String der_to = "";
		boolean agent_pdf = false;
		boolean convert = false;
		for (int i = 0; i < group.size(); i++){
			Element el = group.get(i);
			// A flag that is set once in the group stays set; only the first non-empty der_to is
			// used.
			if ((! agent_pdf)&&(el.attributeValue("agent.pdf") != null) && (el.attributeValue("agent.pdf").equalsIgnoreCase("yes")))
				agent_pdf = true;
			if ((! convert)&&(el.attributeValue("convert") != null) && (el.attributeValue("convert").equalsIgnoreCase("yes")))
				convert = true;
			if ( der_to.length() == 0 ){
				if ((el.attributeValue("der_to") != null) && (el.attributeValue("der_to").length() > 0)){
					// The derived file's title, cut at its first dot, becomes the collect name, so
					// the new pdf keeps the old base name.
					der_to = dertoPartWithPDF(el.attributeValue("der_to"));
					agent_collect = document.getAttributeValue("//files/*[name()='xw:file'][@name="+xpathLiteral(der_to)+"]/@title");
					if ((agent_collect != null)&&(agent_collect.indexOf(".") != -1))
						agent_collect = agent_collect.substring(0, agent_collect.indexOf("."));
				}
			}
		}
		// Rebuild when a page is already marked for pdf, when the derived file no longer exists,
		// or when its der_from lists a different number of pages than the group holds. For
		// example, three pages with der_from "a;b" gives 2 ≠ 3.
		if (agent_pdf && der_to.length() > 0)
			result = true;
		else {
			if (der_to.length() > 0){
				Element der_toEl = (Element)document.selectSingleNode("//files/*[name()='xw:file'][@name="+xpathLiteral(der_to)+"]");
				if (der_toEl == null)
					result = true;
				else {
					Vector parts = Text.split(der_toEl.attributeValue("der_from"), ";");
					if (parts.size()!= group.size())
						result = true;
				}
			}
		}
		// A rebuild without a usable title falls back to the collect name "pagina 1".
		if (result)
			if ((agent_collect == null)|| (agent_collect.length() == 0))
				agent_collect =  "pagina 1";
		
		
		map.put("result", Boolean.toString(result));
		map.put("agent_collect", agent_collect);
		map.put("der_to", der_to);
		map.put("convert", Boolean.toString(convert));
		return map;
	}

	/**
	 * Picks the first ';'-separated part ending in ".pdf", else the first part: "x.tif;y.pdf"
	 * gives "y.pdf".
	 */
	private String dertoPartWithPDF(String der_to) {
		Vector<String> parts = Text.split(der_to, ";");
		for (int i = 0; i < parts.size(); i++){
			String s = parts.get(i);
			if (s.endsWith(".pdf"))
				return s;
		}
		return (String)parts.get(0);
	}

	/**
	 * Marks every page for pdf conversion under the collect name and removes its der_to link, then
	 * deletes the old derived file from files so the rebuilt one replaces it.
	 */
	public void rigeneratePDFForGroup(Map<String,String> map, List<Element> group){
		String agent_collect = map.get("agent_collect");
		String der_to = map.get("der_to"); 
		boolean convert = Boolean.parseBoolean(map.get("convert"));
		for (int i = 0; i < group.size(); i++) {
			Element el = group.get(i);
			el.addAttribute("agent.pdf", "yes");
			el.addAttribute("agent.collect", agent_collect);
			if (convert)
				el.addAttribute("convert", "yes");
			Attribute der_toAt = el.attribute("der_to");
			if ( der_toAt != null)
				der_toAt.detach();
		}
		document.removeXPath("//files/*[name()='xw:file'][@name="+xpathLiteral(der_to)+"]");
	}
}
