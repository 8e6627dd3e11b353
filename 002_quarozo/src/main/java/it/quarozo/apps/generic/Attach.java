/*
 * Serves a stored attachment or a configured file as an HTTP download, and accepts uploads that
 * overwrite a file named by a property. At construction, exec reads the request parameters into
 * fields. For the "upload" verb with a property entry, it writes the uploaded bytes to that file,
 * puts back the old content if the write fails, and returns a query response; otherwise it returns
 * itself. send then picks the byte source: a property file or "local_" path, a rewritten designer
 * launcher, or the broker's attachment store. It can transform the bytes, sets the content type
 * and disposition headers, and writes the body. Every public operation calls an
 * underscore-prefixed method on the decorator cast to IAttachDecorator, so _attachSend depends on
 * the fields that _attachExec filled.
 */
package it.quarozo.apps.generic;

import com.opensymphony.workflow.loader.DTDEntityResolver;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.generic.ext.IAttach;
import it.quarozo.apps.generic.ext.IAttachDecorator;
import it.quarozo.apps.generic.utils.FCSBridge;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.OpenOfficeODFileManager;
import it.quarozo.broker.BinData;
import it.quarozo.util.Mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Attach extends Response implements IAttach, IAttachDecorator {
	
	
	
	/**
	 * Attach_IOEXCEPTION, 1500, is the vendor code of the SQLException that _attachSend throws
	 * when an IOException escapes it.
	 */
	private static final int Attach_BASEERROR = 1500;
	private static final int Attach_IOEXCEPTION = Attach_BASEERROR + 0;
	
	/**
	 * Names of the request parameters read in _attachExec.
	 */
	public static final String attachVerbTupleValue = "attach";
	public static final String attachIdTupleName = "id";
	public static final String attachFileNameTupleNAme = "name";
	public static final String propertyEntryTupleName = "propertyEntry";
	public static final String designerLaunchTupleName = "designer";
	public static final String wantedWfTitleTupleName = "wantedName";
	public static final String id4designerTupleName = "designerId";

	public static final String disegnaNuovoFlusso_name = "designer";
	
	
	
	/**
	 * Set from the request by _attachExec; _attachSend reads them and then overwrites theId and
	 * name with the name actually sent.
	 */
	public String theId;
	String name;
	String thePropertyEntry;
	String designerMode;
	String wantedWfTitle;
	String id4designer;
	
	/**
	 * Runs the parent's exec during construction, so that work is done before a caller can reach
	 * send.
	 */
	public Attach(Request request, IResponseContext ctx) throws Exception {
		super(request,ctx);
		super.exec();
	}
	
	/**
	 * Spaces in the raw id become newlines before the value goes through
	 * getCorrectAttachTupleValue. Only the part before the first dot is decrypted and the
	 * extension is added back: "X.pdf" becomes decrypt("X") + ".pdf". An id with no dot comes back
	 * undecrypted.
	 */
	public static String decodeId(Request rq,Response rs){
		
		String theId =rq.readParameterValue(attachIdTupleName);
		theId =rs.getCorrectAttachTupleValue(theId.replaceAll(" ","\n"));
		int pos;
		// the part before the extension is encrypted
		if ((pos = theId.indexOf("."))!=-1)
			theId=CryptoUtils.decrypt(theId.substring(0,pos)) + theId.substring(pos);
		return theId;
	}
	
	public IResponse _attachExec() throws Exception {
		thePropertyEntry = rq.readParameterValue(propertyEntryTupleName);
		theId = decodeId(rq,this);		
		name = rq.readParameterValue(attachFileNameTupleNAme);
		designerMode = rq.readParameterValue(designerLaunchTupleName, "");
		wantedWfTitle = rq.readParameterValue(wantedWfTitleTupleName, "");
		id4designer = rq.readParameterValue(id4designerTupleName, "");
		
		// The upload path runs only for xverb "upload" with a non-empty property entry; any other
		// request just returns this response.
		if (xverb.equals("upload")&& thePropertyEntry.length()>0) {
			String originalPropertyEntry = thePropertyEntry;
			// The parameter holds a property name, which is replaced here by its value: a path
			// relative to getPathSpecific(). "repLocation" alone falls back to "/repertori.xml"
			// when that value is empty.
			thePropertyEntry = super.readProperty(thePropertyEntry, "");
			
			if (originalPropertyEntry.equals("repLocation") && thePropertyEntry.length()==0) {
				thePropertyEntry = "/repertori.xml";
			};
			
			if (thePropertyEntry.length()==0) {
				log.error( "Attach._attachSend(): property '" + originalPropertyEntry + "' not found or empty!" ) ;				
				return createErrorResp(null, "La property '" + originalPropertyEntry + "' non è stata definita o è vuota.", "Definire la property indicando il file da creare (percorso relativo rispetto a '" + getPathSpecific() + "').", null, null);
			}
			
			String filePath = getPathSpecific() + thePropertyEntry;
			filePath = rq.realPath(filePath);		
			byte[] previousFileContent = null;
			FileOutputStream fw = null;
			ParsingErrorsHandler errorHandler = new ParsingErrorsHandler();
			try {				
				// keep the current content so it can be restored on failure
				File previousFile = new File(filePath);
				// The old content is read in a single read and must fill the buffer, or an
				// IOException is thrown. At that point fw is still null, so the catch below leaves
				// the file as it is.
				if (previousFile.exists() && previousFile.length() > 0) {
					FileInputStream fi = new FileInputStream(filePath);
					previousFileContent = new byte[(int)previousFile.length()];
					int bytesRead = fi.read(previousFileContent);
					fi.close();
					
					
					if (bytesRead != previousFile.length()) throw new IOException("Letti " + bytesRead + " bytes su " + previousFile.length() + " del file " + filePath);					
				};
				
				// Opening the stream truncates the file. From here on, a failure leaves it empty
				// unless the old bytes are written back.
				fw = new FileOutputStream(filePath);
				try {					
					
					// When "uploadFile" yields null, write throws NullPointerException, and the
					// catch takes the content from the parameter named after the property.
					fw.write(rq.readParameterContent("uploadFile"));				
					
				} catch (NullPointerException e1) {
					// no "uploadFile" part: the content comes from the parameter named after the property
					if (originalPropertyEntry.equals("repLocation")) {
						// For "repLocation" the content is first parsed as validating XML, with
						// DTDs resolved by DTDEntityResolver and the classpath root as system id.
						// The handler collects the errors, and the first one is thrown as
						// InvalidObjectException before anything is written.
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						
						dbf.setValidating(true);					
						
						DocumentBuilder db = dbf.newDocumentBuilder();
						
						
						db.setEntityResolver(new DTDEntityResolver());
						db.setErrorHandler(errorHandler);
						
						byte[] prova = rq.readParameterContent(originalPropertyEntry);						
						ByteArrayInputStream contenutoDelFile = new ByteArrayInputStream(prova);
						db.parse(contenutoDelFile, this.getClass().getResource("/").getPath());
						
						if (errorHandler.getExceptions().size() > 0) throw (new InvalidObjectException((String)(errorHandler.getExceptions().get(0))));
						
					};				
					
					fw.write(rq.readParameterContent(originalPropertyEntry));
					
				};
				
				fw.flush();
				fw.close();
				// The verbs are cleared in the request before the query response is built and run
				// on dbTable, and cleared again on that response.
				rq.writeParameterValue("xverb","");
				rq.writeParameterValue("xxverb","");
				Query queryResponse = (Query)rq.buildResponse("query");
				queryResponse.exec("",dbTable);
				queryResponse.xxverb = "";
				queryResponse.xverb = "";
				return queryResponse;
				
			} catch (Throwable t) {
				
				log.error("" , t) ;
				
				// The old bytes are written back only if the file had content and the output
				// stream was opened. An absent or empty file stays truncated.
				if (previousFileContent != null && fw != null) {
					fw.close();
					fw = new FileOutputStream(filePath);
					fw.write(previousFileContent);
					fw.flush();
					fw.close();					
				};
				
				String message = t.getMessage();
				// The first parser error, when there is one, replaces the throwable's message in
				// the rethrown exception.
				if (errorHandler.getExceptions().size() > 0) message = (String)(errorHandler.getExceptions().get(0));
				throw new Exception (message, t);
			}
			
		}
		return this;
	}
	
	public BinData _getAttachData(String theId) throws SQLException {
		// Fetches the stored attachment through the broker, using the connection, database name
		// and id.
		return rq.connessione.getBroker().getAttachData(rq.connessione.getConnection(),rq.connessione.getDb(), theId);
	};
	
	/**
	 * Writes the bytes to a temporary ".ziw" file, lets Ziw.unziwShell unpack it and deletes the
	 * temporary file. The caller must read and delete the unpacked file whose path is returned.
	 */
	public static String ziwData2Disk(byte[] b) throws IOException {
				
		File tmpf = File.createTempFile("unziw",".ziw");
		FileOutputStream fw = new FileOutputStream(tmpf.getPath());
		fw.write(b);
		fw.flush();
		fw.close();
		String realFileName = Ziw.unziwShell(tmpf.getPath());
		tmpf.delete();
		return realFileName;
		
	}
	
	public void _attachSend() throws Exception {
				try {
					boolean propertyMode = false;
					byte[] b = null;
					
					// The first source applies when there is a property entry, or an id of the
					// form "local_" plus a path that contains a dot.
					if (thePropertyEntry.length()>0 || (theId.startsWith("local_") && theId.indexOf(".")!=-1)) {
						String filePath;
						if (thePropertyEntry.length()>0) {
							String originalPropertyEntry = thePropertyEntry;
							thePropertyEntry = super.readProperty(thePropertyEntry, "");
							if (originalPropertyEntry.equals("repLocation") && thePropertyEntry.length()==0) {
								thePropertyEntry = "/repertori.xml";
							}
							if (thePropertyEntry.length()==0) {
								log.error( "Attach._attachSend(): property '" + originalPropertyEntry + "' not found or empty!" ) ;				
								createErrorResp(null, "La property '" + originalPropertyEntry + "' non è stata definita o è vuota.", "Definire la property indicando il file da scaricare (percorso relativo rispetto a '" + this.getPathSpecific() + "').", null, null).send();
								return;
							};
							
							// The last "/" segment becomes both the download name and theId, so
							// the MIME type and extension come from the file:
							// "/conf/segnatura_a.xml" gives "segnatura_a.xml".
							name=thePropertyEntry.substring(thePropertyEntry.lastIndexOf("/")+1);
							theId = name;
							filePath = getPathSpecific() + thePropertyEntry;
							filePath = rq.realPath(filePath);
						} else {
							// substring(6) drops the "local_" prefix. The rest is used unchanged
							// as the file path, and its last File.separator segment becomes the
							// name.
							thePropertyEntry = theId.substring(6);
							name=thePropertyEntry.substring(thePropertyEntry.lastIndexOf(File.separator)+1);
							theId = name;
							filePath = thePropertyEntry;
						};
						
						// Reads the whole file in 64 KB chunks. propertyMode later turns an
						// "inline" disposition into "attachment".
						ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
						try {							
							FileInputStream fw = new FileInputStream(filePath);
							int count;
							byte[] buffer = new byte[65536];
							while ((count=fw.read(buffer))>0) fileContent.write(buffer,0,count);
							fw.close();
							b = fileContent.toByteArray();
							propertyMode = true;
							
						} catch (Exception ex) {
							// A missing file whose path contains "segnatura_" produces an error
							// page telling the user to upload it. Any other failure is rethrown.
							if (ex instanceof FileNotFoundException && thePropertyEntry.indexOf("segnatura_")!=-1) {
								log.error( "Attach._attachSend(): " + ex.getMessage() ) ;
								createErrorResp(null, "Non è stato trovato il file di segnatura indicato. Il file deve essere caricato nell'applicazione mediante l'upload negli strumenti di amministrazione.", "<br><br>Il file cercato è: " + filePath, null, null).send();
								return;
							} else {
								throw ex;
							}
						}
						
					} else if (designerMode.length()>0) {
						
						// The designer launcher is loaded as a resource. The href attribute is
						// removed from the root, and four JNLP property elements are added under
						// "resources": id, verb, title and database name.
						theId = "designer.jnlp";
						name = "designer.jnlp";;
						
						SAXReader sr = null; 
						Document launcherDoc = null; 
						Element launcherRoot = null;
						Attribute att = null;
						
						log.debug("Attach._attachSend(): loading resource \"../../oswfdesigner/" + theId + "\"...");
						b = GenericUtils.loadResource("../../oswfdesigner/" + theId);
						String launcherDocStr = "";
						try {
							
								
							log.debug("Attach._attachSend(): updating resource \"../../oswfdesigner/" + theId + "\"...");
							log.debug("Attach._attachSend(): ------- designer parameters -------");
							log.debug("Attach._attachSend(): id4designer: " + id4designer);
							log.debug("Attach._attachSend(): designerMode: " + designerMode);
							log.debug("Attach._attachSend(): wantedWfTitle: " + wantedWfTitle);
							log.debug("Attach._attachSend(): -----------------------------------");
							log.trace("Attach._attachSend(): parsing content:\r\n\n" + new String(b) + "\n");
							sr = new SAXReader();
							launcherDoc = sr.read(new ByteArrayInputStream(b));
							launcherRoot = launcherDoc.getRootElement();
							att = launcherRoot.attribute("href");
							if (att!=null) att.detach();
							
							// pass the designer parameters as JNLP properties
							Element resourceElement = (Element) launcherRoot.selectSingleNode("resources");
							if (resourceElement != null) {
								Element propertyId = DocumentHelper.createElement("property");
								propertyId.addAttribute("name", "com.opensymphony.workflow.jws.id_1");
								propertyId.addAttribute("value", id4designer);
								resourceElement.add(propertyId);
								Element propertyVerb = DocumentHelper.createElement("property");
								propertyVerb.addAttribute("name", "com.opensymphony.workflow.jws.verb");
								propertyVerb.addAttribute("value", designerMode);
								resourceElement.add(propertyVerb);
								Element propertyName = DocumentHelper.createElement("property");
								propertyName.addAttribute("name", "com.opensymphony.workflow.jws.name_1");
								propertyName.addAttribute("value", wantedWfTitle);
								resourceElement.add(propertyName);
								Element propertyDB = DocumentHelper.createElement("property");
								propertyDB.addAttribute("name", "com.opensymphony.workflow.jws.db");
								propertyDB.addAttribute("value", rq.connessione.getDb());
								resourceElement.add(propertyDB);
							}
							launcherDocStr = launcherDoc.asXML();
							log.trace("Attach._attachSend(): sending content:\r\n\n" + launcherDocStr + "\n");
							// The XML is re-encoded in the document's declared encoding, or utf-8
							// if none is declared. An unknown encoding falls back to the platform
							// default. Any other failure is logged, and b keeps whatever bytes it
							// held when it occurred.
							String encoding = launcherDoc.getXMLEncoding();
							if (encoding==null) {
								encoding = "utf-8";
							}
							b = launcherDocStr.getBytes(encoding);
						} catch (UnsupportedEncodingException uee) {
							b = launcherDocStr.getBytes();
						} catch (Exception e) {
							log.error("Attach._attachSend(): got exception:", e);
						}
						
					} else {					
						// The default source is the attachment store, looked up with the trimmed
						// id.
						b = GenericUtils.getAttach(getAttachData(theId.trim()));
					};
					
					boolean xmlConversionResultRequested = false;
					if (toDo.indexOf("getXmlConversionResult") != -1 && !(readProperty("disableDisplayODContent4XmlConversion","no").equalsIgnoreCase("si"))) {
						log.info("Attach._attachSend(): xml conversion's content requested --> extracting 'content.xml' from OpenDocument file...");
						try {
							OpenOfficeODFileManager odManager = new OpenOfficeODFileManager(b);
							String odContent;
							try {
								odContent = odManager.getContent();
							} finally {
								odManager.close();
							}
							if (odContent != null) {
								// A stylesheet instruction goes right after the XML declaration;
								// if there is none, a UTF-8 declaration is added first. A
								// page-title instruction follows the opening
								// office:document-content tag.
								int insertPoint = odContent.indexOf("?>");
								if (insertPoint != -1) {
									odContent = odContent.substring(0,insertPoint + 2) + "\n<?xml-stylesheet type=\"text/xsl\" href=\"../../../formatter/factory/utils/showXmlTree.xsl\"?>" + odContent.substring(insertPoint + 2);
								} else {
									odContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"../../../formatter/factory/utils/showXmlTree.xsl\"?>" + odContent;
								};
								insertPoint = odContent.indexOf("<office:document-content");
								if (insertPoint != -1) {
									int end = odContent.indexOf(">",insertPoint);
									if (end != -1) {
										odContent = odContent.substring(0,end + 1) + "\n<?page-title value=\"content.xml\"?>" + odContent.substring(end + 1);
									};
								};
								b = odContent.getBytes("UTF-8");
								xmlConversionResultRequested = true;
							};
						} catch (Throwable t) {
							log.error("Attach._attachSend(): got exception:", t);
						};						
					};			
					
					// xverb has the form "showDiffFirst&LastVer#<physdoc>#<format>". A third part
					// equal to "pdf", in any case, asks the comparison for PDF output.
					if (xverb.startsWith("showDiffFirst&LastVer#")) {
						log.info("Attach._attachSend(): comparison between last and first version of current file");
						String[] xverbParts = xverb.split("#");
						String physDocNum = xverbParts[1];
						boolean pdfExp = xverbParts[2].equalsIgnoreCase("pdf");
						
						log.info("Attach._attachSend(): loading document " + physDocNum + " (physdoc)");
						XmlDoc xDoc = new XmlDoc("", -1, Integer.parseInt(physDocNum), rq.connessione);
						xDoc.load();
						XMLDocumento currDoc = xDoc.getDocument();
						// The latest version is the xw:file element named theId. Its ancestors are
						// followed up while each parent is still xw:file, and the outermost one is
						// the first version.
						Element lastVerEl = (Element)currDoc.selectSingleNode("//*[name()='xw:file'][@name=\"" + theId + "\"]");
						// older versions are the enclosing xw:file elements
						Element firstVerEl = lastVerEl;
						while (firstVerEl.getParent().getQualifiedName().equals("xw:file")) {
							firstVerEl = firstVerEl.getParent();
						};
						
						String firstVerId = firstVerEl.attributeValue("name", "");
						log.debug("Attach._attachSend(): last version's id: " + theId);
						log.debug("Attach._attachSend(): first version's id: " + firstVerId);
						log.info("Attach._attachSend(): comparing documents...");
						FCSBridge bridge = new FCSBridge();
						// Each version's extension is the text after its last dot. The result
						// holds the output extension at index 0 and the bytes at index 1, sent as
						// "differenze.<ext>".
						Object[] comparisonResult = bridge.compareDocuments(theId.substring(theId.lastIndexOf(".") + 1), b, firstVerId.substring(firstVerId.lastIndexOf(".") + 1), GenericUtils.getAttach(firstVerId, rq.connessione), pdfExp);
						b = (byte[])(comparisonResult[1]);
						theId = "differenze." + (String)(comparisonResult[0]);
						name = theId;
						log.debug("Attach._attachSend(): comparison result: " + name + " (" + b.length + " bytes)");
						log.debug("Attach._attachSend(): comparison result --> forcing contentDisposition to 'attachment'");
					};
					
					// The type comes from theId; content.xml output overrides it with "text/xml".
					String mime = attachId2Mime(theId);
					if (xmlConversionResultRequested) {
						mime = "text/xml";
						name = "content.xml";
					};
					log.debug( "Attach._attachSend(): setting \"ContentType\" to: " + mime ) ;
					setContentType(mime);
					
					
					
					log.debug( "Attach._attachSend(): clearing \"Pragma\" header" ) ;
					setHeader("Pragma", "");
					
					log.debug( "Attach._attachSend(): setting \"Cache-Control\" to: private" ) ;
					setHeader("Cache-Control", "private");
					
					// A diff is always sent as "attachment"; otherwise the disposition comes from
					// the property, with "inline" as the default.
					String contentDispType = xverb.startsWith("showDiffFirst&LastVer#")?"attachment":readProperty("contentDispositionType4Download", "inline");
					if (name.length()>0) {
						// The extension is taken from theId's last dot ("a.b.pdf" gives ".pdf")
						// and added to name if missing.
						String extension = theId.substring(theId.lastIndexOf("."));
						if (xmlConversionResultRequested) {
							extension = ".xml";
						};
						if (!name.endsWith(extension)) name += extension;
						// "inline" becomes "attachment" for files read from disk and for .sxw,
						// .sxc and .sxi documents.
						if (contentDispType.equals("inline")) {
							if (propertyMode) {
								contentDispType = "attachment";
							} else if (extension.equalsIgnoreCase(".sxw") || extension.equalsIgnoreCase(".sxc") || extension.equalsIgnoreCase(".sxi")) {
								contentDispType = "attachment";
							};
						};
						String validFName = toValidFileName(name);
						log.debug( "Attach._attachSend(): setting \"Content-Disposition\" to: " + contentDispType + "; filename=\"" + validFName + "\"" );
						setHeader("Content-Disposition", contentDispType + "; filename=\"" + validFName  + "\"");
					} else {
						log.debug( "Attach._attachSend(): setting \"Content-Disposition\" to: " + contentDispType + ";" );
						setHeader("Content-Disposition", contentDispType + ";");
					};
					
					log.debug( "Attach._attachSend(): data length: " + b.length ) ;
					
					// On Resin, the stream's WriteStream gets buffer offset 0 and is passed back
					// to the stream's init method, both by reflection. On any other container, a
					// missing class or method is logged and the stream is used as is.
					OutputStream outputStream;
					outputStream = getOutputStream();
					OutputStream tempOutputStream = outputStream;
					// on Resin, reset the buffer offset of the underlying write stream
					try {
						Class[] NO_ARGS = new Class[0];
						Method obtainerMethod = tempOutputStream.getClass().getDeclaredMethod("getWriteStream", NO_ARGS);
						
						Class c = Class.forName("com.caucho.vfs.WriteStream");
						Object oc = (c.newInstance());
						oc = (obtainerMethod.invoke(tempOutputStream, NO_ARGS));
						
						Class[] INT_ARG = {int.class};
						Method setterMethod = c.getDeclaredMethod("setBufferOffset", INT_ARG);
						Object[] valore0={new Integer(0)};
						setterMethod.invoke(oc, valore0);
						
						Class[] ws_arg = new Class[1];
						ws_arg[0] = c;
						Method assestaMethod = tempOutputStream.getClass().getDeclaredMethod("init", ws_arg);
						Object[] ws_arg_val={oc};			
						assestaMethod.invoke(tempOutputStream, ws_arg_val);
						
						outputStream = tempOutputStream;
					} catch (Exception e) {
						log.warn( "Attach._attachSend(): got exception trying to use 'com.caucho.vfs.WriteStream': " + e.getMessage() ) ;
						log.warn( "Attach._attachSend(): going on..." ) ;
					};
					
					// A ".ziw" name is unpacked unless the User-Agent is exactly "iw". The type
					// and file name are then taken from the unpacked file, which is streamed
					// without Content-Length and then deleted. A null name from unpacking writes
					// no body.
					if (name.endsWith(".ziw") && !rq.protocolHeader("User-Agent").equals("iw")) {
						String realFileName = ziwData2Disk(b);
						if (realFileName!=null) {
							FileNameMap fnmap = URLConnection.getFileNameMap();
							mime = fnmap.getContentTypeFor(realFileName);
							if (mime==null) mime = Mime.ext2ContentType(realFileName);
							setContentType(mime);
							
							String sRealFileName = realFileName.substring(realFileName.lastIndexOf(File.separator)+1);
							setHeader("Content-Disposition", contentDispType + "; filename=\"" + toValidFileName(sRealFileName) + "\"");
							
							FileInputStream fileData = new FileInputStream(realFileName);
							byte[] buffer = new byte[65536];
							int count;
							while ((count=fileData.read(buffer))>0) {
								log.debug("writing " + count + " bytes");
								outputStream.write(buffer,0,count);
							}
							fileData.close();
							File f = new File(realFileName);
							f.delete();
						}
					} else {
						// Other payloads are sent whole, with Content-Length set to the byte
						// count.
						setIntHeader("Content-Length",b.length);
						outputStream.write(b);
					}
					
					outputStream.flush();
					outputStream.close();
					
					
				} catch (IOException e) {
					log.error( "Attach._attachSend(): got exception:", e ) ;
					throw new SQLException(e.getMessage(),"Unknown",Attach_IOEXCEPTION);
				}
	};
	
	/**
	 * Each of / \ : * ? " < > | ' becomes an underscore, for use in the Content-Disposition
	 * filename: "a/b:c.pdf" becomes "a_b_c.pdf".
	 */
	public String _toValidFileName(String name) {
		String fileName = name.replaceAll("[/]", "_");
		fileName = fileName.replaceAll("[\\\\]", "_");
		fileName = fileName.replaceAll("[:]", "_");
		fileName = fileName.replaceAll("[*]", "_");
		fileName = fileName.replaceAll("[?]", "_");
		fileName = fileName.replaceAll("[\"]", "_");
		fileName = fileName.replaceAll("[<]", "_");
		fileName = fileName.replaceAll("[>]", "_");
		fileName = fileName.replaceAll("[|]", "_");
		fileName = fileName.replaceAll("[']", "_");
		return fileName;
	};
	
	public String _attachId2Mime(String theId) {
		// The JDK file-name map is tried first; Mime.ext2ContentType is used only when it has no
		// entry.
		FileNameMap fnmap = URLConnection.getFileNameMap();
		String mime = fnmap.getContentTypeFor(theId);
		if (mime==null) mime = Mime.ext2ContentType(theId);
		return mime;
	};
	
	/**
	 * send and exec go through these forwarders, so whichever object is set as decorator supplies
	 * the real behaviour.
	 */
	public void attachSend() throws Exception {
		((IAttachDecorator)decorator)._attachSend();
		
	};
	
	@Override
	public void send() throws Exception {
		attachSend();
	};
	
	public IResponse attachExec() throws Exception {
		return ((IAttachDecorator)decorator)._attachExec();
	};
	
	@Override
	public IResponse exec() throws Exception {
		return attachExec();
	};
	
	public String attachId2Mime(String theId) {
		return ((IAttachDecorator)decorator)._attachId2Mime(theId);
	};
	
	public BinData getAttachData(String theId) throws Exception {
		return ((IAttachDecorator)decorator)._getAttachData(theId);
	};
	
	public String toValidFileName(String name) {
		return ((IAttachDecorator)decorator)._toValidFileName(name);
	};
	
	
	

}
