/*
 * Turns request parameters whose names start with "x_files." into xw:file elements (or plain
 * elements and attributes) and places them in a dom4j document at positions spelled out by dotted
 * paths in the parameter names. The constructor does all the work. It copies the matching
 * name/value pairs into the parallel vectors vkey and vval. It then runs either the multipart
 * path, which stores uploaded bytes through the broker and uses the returned ids, or the enableIW
 * path, which takes already stored names from the values and decrypts them. Both paths blank a key
 * in vkey once it is consumed, so later scans skip it. When an original document is given,
 * existing xw:file elements whose name matches are moved from it instead of being created again.
 * getDocument and found expose the result after construction.
 */
package it.quarozo.apps.generic.misc;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Files_x {

	// prefisso dei parametri dei file multipli
	public static final  String toElaborateToken = "x_files.";	
	private static Log log = LogFactory.getLogger(Files_x.class);
	// DOM documents definition
	private Document theDocument;
	/**
	 * Null when the constructor receives no original document; otherwise it is searched by name so
	 * that existing xw:file elements are detached from it and reinserted into theDocument.
	 */
	private Document theOriginalDocument;
	/**
	 * Parallel to vval: entry i of vkey is the parameter name, with the "x_files." prefix removed,
	 * for value i. Consumed entries are set to "" so that every later loop skips them.
	 */
	private Vector vkey=null;//tupla elaborata name
	private Vector vval=null;//tupla elaborata value
	/**
	 * Set by the constructor from whichever path ran; the IW path reports true whenever any key
	 * was left after filtering, even if it inserted nothing.
	 */
	private boolean found=false;
	private Request request;
	/**
	 * Read from the request each time a file is handled; the two size limits are in KB and are
	 * skipped when empty.
	 */
	protected String mythumbMaxDim;
	protected String mysizeMaxImg;
	protected String mysizeMaxFile;

	private void setTupleToElaborate(Vector vkey, Vector vval,String name) {
		if (vkey ==null) return;
		for (int i = 0; i < vkey.size(); i++) {
			String key = (String) vkey.get(i);
			if (key.indexOf(name) == 0) {
				String val = (String) vval.get(i);
				if(name.equals("x_files.") && (key.endsWith("@name") || key.endsWith("@srn") || key.endsWith("@title"))) {
					if(val.trim().length()>0) {
						this.vkey.add(key.substring(name.length()));
						this.vval.add(val);
					}
				} else {
					this.vkey.add(key.substring(name.length()));
					this.vval.add(val);
				}
			}
		}
	}

	/**
	 * Wraps the live working document, including every element inserted during construction.
	 */
	public XMLDocumento getDocument() {        	
		return new XMLDocumento(theDocument);
	}
    
	/**
	 * Removes, bottom up, each element that has no child nodes of any kind and no attributes;
	 * nodes other than elements are left alone.
	 */
	public void cleanEmptynodes(Node theNode) {

		//an element is empty (text()) and his children too
		// we will remove it
		if(theNode.getNodeType() != Element.ELEMENT_NODE) return;
		// Children are pruned first, so a parent that becomes empty only after its children are
		// removed is removed in the same pass.
		List mylist = theNode.selectNodes("child::*");
		for (int k = 0; k < mylist.size(); k++) {
			cleanEmptynodes((Node) mylist.get(k));
		}
		// Text nodes count here, so an element that holds only whitespace text is kept.
		mylist = theNode.selectNodes("child::node()");
		if(mylist.size() == 0) {
			//cerco i nodi attributi
			List myattr = theNode.selectNodes("@*");
			if (myattr.size()==0) {
				theNode.getParent().remove(theNode);
			} else {
				return;
			}
		} else {
			return;
		}
	}

	public boolean found() {
		return found;
	}

	/**
	 * Stores the bytes through the connection's broker in request.highwayDb and returns the
	 * handle, which callers write as the name attribute or as element text. Null bytes are logged
	 * and rejected before the broker is called; broker exceptions are logged and rethrown
	 * unchanged.
	 */
	public String addAttach(String nome,String title,byte[] theFile) throws Exception{
		String fileHandle ="";

		if(theFile==null) {
			String mystr = "it.quarozo.apps.generic.Files_.java - failure at addAttach() method";
			log.error(mystr);
			throw new Exception(mystr);
		}
		try {
			fileHandle = request.connessione.getBroker().addAttach(request.connessione.getConnection(),request.highwayDb,theFile,nome);
		} catch (Exception e) {
			String mystr = "it.quarozo.apps.generic.Files_.java - failure at addAttach() method ";
			log.error(mystr+e);
			throw e;
		}
		return fileHandle;
	}

	/*
	 *  XMLDocumento content: documento contente l'elemento root da modificare
	 *  XMLDocumento originaleDocToModify: se presente il documento dal quale recuperare gli elementi
	 *  Vector myvkey: tupla dei name
	 *  Vector myvval: tupla dei value
	 *  Request _request: richiesta che contiene i parametri web dei files multipart
	 */

	public Files_x(XMLDocumento content,XMLDocumento originaleDocToModify,Vector myvkey,Vector myvval,Request _request) throws java.lang.Exception {
		request = _request;
		
		log.info("Starting Files_x Data transfer analisys");
		
		// The vectors must exist before filtering, because setTupleToElaborate appends to these
		// fields.
		vkey = new Vector();
		vval = new Vector();
		setTupleToElaborate(myvkey,myvval,toElaborateToken);
		theDocument = content.getDocument();
		if (originaleDocToModify != null) {
		theOriginalDocument = originaleDocToModify.getDocumentCopy();
		} else {
			theOriginalDocument = null;
		}
		// enableIW "false" or blank runs the multipart path only; "true" skips it and falls
		// through to the IW path below; any other value runs neither, and found stays false.
		if (request.readParameterValue("enableIW","").trim().equalsIgnoreCase("false")) {
			//disabilitato >> solo multipart
			found = execMultipartAction();
		} else if(request.readParameterValue("enableIW","").trim().equalsIgnoreCase("")) {
			//non valorizzato >> modo compatibile con le versioni precedenti
			found = execMultipartAction();
		}
		if (found) {
			//Data transfer via multipart catched
			log.info("Multipart data transfer detected");
			// Empty elements are pruned after a multipart transfer unless physDoc is "0".
			if (!request.readParameterValue("physDoc").equals("0"))
				this.cleanEmptynodes(theDocument.getRootElement());
		} else if (!found && request.readParameterValue("enableIW","").trim().equalsIgnoreCase("true")) {
			//try with other agents
			log.info("Multipart data transfer not detected: tryiing IW catch");
			// Reached only when enableIW is "true"; in that case the multipart path never ran, so
			// found is still false here.
			found = execActionsWithIW();
			if (found) {
				log.info("Agent data transfer detected");
				log.info(this.getDocument().getStringDocument());
				log.info("------------------------------------");
			}
		}

		if(!found)
			log.info("No data transfer detected");
	}

	/**
	 * Logs the toString of each element of v, one line per element.
	 */
	public void stampavec(Vector v) {
		for (int k = 0;k<v.size() ; k++) {
			log.info(v.get(k).toString());

		}
	}

	private boolean execMultipartAction() throws java.lang.Exception {
		log.info("testing multipart catch");
		try {
			boolean result = false;
			int nameIndex = -1;
			int titleIndex =-1;
			int thumbIndex =-1;
			int j=0;
			byte[] theFile=null;

			//elemento thumb corrente, inserito dopo il relativo xw:file
			Element thumbElement = null;

			if (theOriginalDocument == null) {
				for (;j < vkey.size();j++) {
					boolean isxwfile=false;
					boolean isfile = false;
					if (!vval.get(j).equals("")) {
						// Uploaded bytes are read under "*" followed by the full prefixed
						// parameter name.
						theFile = request.readParameterContent("*"+toElaborateToken+(String) vkey.get(j));
						if (theFile != null && theFile.length>0) {
							isfile = true;
							// Only keys ending ".xw:file.@name" build xw:file elements; other
							// uploaded keys become a plain element or attribute that holds the
							// file id.
							if(vkey.get(j).toString().endsWith(".xw:file.@name")) {
								isxwfile=true;
							}
						}
					}
					if (isfile) {
						this.mythumbMaxDim = request.readParameterValue("thumbMaxDim");
						this.mysizeMaxImg = request.readParameterValue("sizeMaxImg");
						this.mysizeMaxFile = request.readParameterValue("sizeMaxFile");
						String  titleVal ;
						// The title is the last segment of the client file path, split on a
						// backslash first and on a slash otherwise: "C:\docs\report.pdf" gives
						// "report.pdf", "/home/u/a.png" gives "a.png" and "a/b\c" gives "c".
						if(((String) vval.get(j)).lastIndexOf("\\") != -1) {
							titleVal = (((String) vval.get(j)).substring(((String) vval.get(j)).lastIndexOf("\\")+1,((String) vval.get(j)).length()));
						} else if(((String) vval.get(j)).lastIndexOf("/") != -1) {
							titleVal = (((String) vval.get(j)).substring(((String) vval.get(j)).lastIndexOf("/")+1,((String) vval.get(j)).length()));
						} else {
							titleVal =(String) vval.get(j);
						}
						if(isxwfile) {
							titleIndex = getTitleIndexOfName((String) vkey.get(j));
							thumbIndex = getThumbIndexOfName((String)vkey.get(j));
						}
						//controllo dimensione
						if(isxwfile && thumbIndex != -1 && !mysizeMaxImg.equals("") && theFile.length > Integer.parseInt(mysizeMaxImg) * 1024 ) {
							throw new Exception("La dimensione massima della immagine è "+mysizeMaxImg+" (KB)");
						}
						if(isxwfile && !mysizeMaxFile.equals("") && theFile.length > Integer.parseInt(mysizeMaxFile) * 1024 ) {
							throw new Exception("La dimensione massima del file è "+mysizeMaxFile+" (KB)");
						}
						String fileId = addAttach((String) vval.get(j),titleVal,theFile);
						if (isxwfile) {
							Element xwFileElement = DocumentHelper.createElement("xw:file");
							xwFileElement.addAttribute("name", fileId);
							// A non-empty @title value replaces the derived file name; the title
							// attribute is written only when a @title key exists.
							if(titleIndex != -1) {
								if (!((String) vval.get(titleIndex)).equals(""))
								titleVal = (String) vval.get(titleIndex);
								xwFileElement.addAttribute("title",titleVal);
							}

							// The thumbnail is stored as a second attachment, scaled to
							// thumbMaxDim, and wrapped in a thumb element whose xw:file srn
							// attribute holds the source file's id.
							if(thumbIndex != -1 && ImageMagick.canmakeThumbnail(theFile)) {
								String thumbFileId = addAttach(ImageMagick.getThumnailNames4XW((String) vval.get(j)),ImageMagick.getThumnailNames4XW(titleVal), new ImageMagick().creaThumbnail(Integer.parseInt(mythumbMaxDim),theFile));
								thumbElement = DocumentHelper.createElement("thumb");
								Element xwThumbFileElement = DocumentHelper.createElement("xw:file");
								xwThumbFileElement.addAttribute("name", thumbFileId);
								xwThumbFileElement.addAttribute("srn",fileId); //attributo file Source name
								thumbElement.add(xwThumbFileElement);
							}
							// The prefix before "xw:file" keeps its trailing dot, for example
							// "doc.immagini." from "doc.immagini.xw:file.@name". Extra attributes
							// given under that prefix are copied first, then the file element is
							// inserted, then the thumb element under the same parent.
							addExtraAttribute(((String)vkey.get(j)).substring(0,((String)vkey.get(j)).indexOf("xw:file")),xwFileElement);
							insertElementRespectXwayXPathSyntax(((String)vkey.get(j)).substring(0,((String)vkey.get(j)).indexOf("xw:file")),xwFileElement);
							if(thumbIndex != -1 && thumbElement != null){
								insertElementRespectXwayXPathSyntax(((String)vkey.get(j)).substring(0,((String)vkey.get(j)).indexOf("xw:file")),thumbElement);
								thumbElement = null;
							}
							// Reset after each xw:file, so on the non-xw:file branch below both
							// indexes are always -1.
							titleIndex =-1;
							thumbIndex =-1;
						}
						// .attr support for simple elements
						if(!isxwfile && titleIndex==-1 && thumbIndex==-1) {
							// For "doc.logo.@src", attrname is "src"; temp drops the "@" and the
							// dot before it to give "doc.logo", so elemname is "logo" and
							// insertpoint is "doc". The new element carries the file id in that
							// attribute.
							if(((String)vkey.get(j)).indexOf('@')!= -1) {
								String attrname = ((String)vkey.get(j)).substring(((String)vkey.get(j)).indexOf('@')+1,((String)vkey.get(j)).length());
								String temp=((String)vkey.get(j)).substring(0,((String)vkey.get(j)).indexOf('@')-1);
								String elemname = temp.substring(temp.lastIndexOf('.')+1,temp.length());
								int insertPos = temp.lastIndexOf('.');
								String insertpoint = (insertPos > 0) ? temp.substring(0,insertPos) : "";
								Element xwFileElement = DocumentHelper.createElement(elemname);
								xwFileElement.addAttribute(attrname,fileId);
								insertElementRespectXwayXPathSyntax(insertpoint,xwFileElement);
							} else {
								// Without "@", the last dotted segment names a new element whose
								// text is the file id, and the rest of the key is its insertion
								// path.
								String elemname = ((String)vkey.get(j)).substring(((String)vkey.get(j)).lastIndexOf('.')+1,((String)vkey.get(j)).length());
								String insertpoint = ((String)vkey.get(j)).substring(0,((String)vkey.get(j)).lastIndexOf('.'));
								Element xwFileElement = DocumentHelper.createElement(elemname);
								xwFileElement.setText(fileId);
								insertElementRespectXwayXPathSyntax(insertpoint,xwFileElement);
							}
						}
						result = true;
					}
				}
				return result;
			} else {
				// Original-document mode: with no keys left after filtering there is nothing to
				// match.
				if (vkey.size()==0) return false;
				String tupleName;
				String id;
				String tmp_id = null;
				int pos;
				// Every value except @title is decrypted. Only the part before the first dot is
				// decrypted and the suffix is kept, so "X.jpg" becomes decrypt("X") + ".jpg". A
				// null or empty result leaves the value as it was.
				for (int i=0; i<vval.size(); i++) {
					tupleName = (String) vkey.get(i);
					if(tupleName.endsWith("@title")) continue;
					id = (String) vval.get(i);
					pos = id.indexOf(".");
					if (pos!=-1) {
						log.debug("Files_x.execMultipartAction(): decrypting id: "+id.substring(0, pos));
						tmp_id = CryptoUtils.decrypt(id.substring(0, pos));
						if(tmp_id!=null && tmp_id.length() > 0)
							vval.set(i, tmp_id + id.substring(pos));
					} else {
						log.debug("Files_x.execMultipartAction(): decrypting id: "+id);
						tmp_id = CryptoUtils.decrypt(id);
						if(tmp_id!=null && tmp_id.length() > 0)
							vval.set(i, tmp_id);
					}
				}

				//rimuovo i file xw:file troppo profondi
				List l = theDocument.getRootElement().selectNodes("//xw:file[name(..)!='xw:file']");
				for (int i=0; i<l.size(); i++) {
					Element elTmp = (Element)l.get(i);
					Element elTmp1 = elTmp.getParent();
					if(!"immagini".equals(elTmp1.getName()) && !"files".equals(elTmp1.getName())) {
						elTmp.detach();
					}
				}

				// Each pass takes the next @name key at or after i. Its title, thumb and id keys
				// are blanked with it, so the same tuple is not handled twice. When no @name key
				// with a value remains, the method returns at once.
				for (int i=0; i<vkey.size(); i++) {
					String val = (String) vkey.get(i);
					if (val.length()==0) continue;
					nameIndex = getNameIndexOf(val,i);
					if (nameIndex==-1) 
						return result;
					
					String tupleKey = (String) vkey.get(nameIndex);
					titleIndex = getTitleIndexOfName(tupleKey);
					thumbIndex = getThumbIndexOfName(tupleKey);
					int idIndex = getIdIndexOfName(tupleKey);
					String nameVal = (String) vval.get(nameIndex);
					//Se name è vuoto e id è presente prendo id
					if(nameIndex!=-1 && nameVal.equals("") && idIndex!=-1 && !((String)vval.get(idIndex)).equals("")){
						nameVal = (String)vval.get(idIndex);
					}
					if (nameVal.length()==0) {
						//La tupla viene ignorata nel caso in cui non sia piu' valorizzato il campo Name
						//Questo e' per gestire la possibilita' di cancellare una immagine a partire da un pulsante
						//oppure quando non viene mai caricata
						vkey.set(nameIndex, "");
						if(titleIndex!=-1) vkey.set(titleIndex, "");
						if(thumbIndex!=-1) vkey.set(thumbIndex, "");
						if(idIndex!=-1) vkey.set(idIndex, "");
					} else {
						String titleVal = null;
						if(titleIndex!=-1) titleVal = (String) vval.get(titleIndex);
						String thumbVal = "";
						if(thumbIndex!=-1) thumbVal = (String) vval.get(thumbIndex);
						Element xwFileElement;
						//Cerco la tupla originale a partire dal nameVal
						if(theOriginalDocument!=null){
							xwFileElement = findXwFileByName(theOriginalDocument, nameVal);
						} else {
							xwFileElement = null;
						}
						Element xwFileElementFather = null;
						if (xwFileElement != null) {
							xwFileElementFather = xwFileElement.getParent();
						}
						// A name found in the original document means the file is already stored:
						// the element is moved over with the new title, and its thumb is replaced
						// only when the thumb value is set and differs from the name.
						if (xwFileElement != null) {
							//SE TROVA name in xway allora esegue -> salvo solo il title
							xwFileElement.detach();
							if(titleVal!=null) xwFileElement.addAttribute("title", titleVal);
							result = true;
							if(thumbVal.length()>0 && !thumbVal.equals(nameVal)) {
								xwFileElementFather.selectSingleNode("thumb").detach();
								thumbElement = DocumentHelper.createElement("thumb");
								Element xwThumbFileElement = DocumentHelper.createElement("xw:file");
								xwThumbFileElement.addAttribute("name", thumbVal);
								xwThumbFileElement.addAttribute("srn",nameVal); //attributo file Source name
								thumbElement.add(xwThumbFileElement);
							}
						} else {
							//SE NON TROVA name in xway allora esegue -> salva il nuovo file caricato
							boolean isxwfile=false;
							if(vkey.get(nameIndex).toString().endsWith(".xw:file.@name")) {
								isxwfile=true;
							}
							xwFileElement = DocumentHelper.createElement("xw:file");
							if(titleVal!=null) xwFileElement.addAttribute("title", titleVal);
							theFile = request.readParameterContent("*"+toElaborateToken+(String) vkey.get(nameIndex));
							result = true;
							this.mythumbMaxDim = request.readParameterValue("thumbMaxDim");
							this.mysizeMaxImg = request.readParameterValue("sizeMaxImg");
							this.mysizeMaxFile = request.readParameterValue("sizeMaxFile");
							if(((String) vval.get(nameIndex)).lastIndexOf("\\") != -1) {
								titleVal = (((String) vval.get(nameIndex)).substring(((String) vval.get(nameIndex)).lastIndexOf("\\")+1,((String) vval.get(nameIndex)).length()));
							} else if(((String) vval.get(nameIndex)).lastIndexOf("/") != -1) {
								titleVal = (((String) vval.get(nameIndex)).substring(((String) vval.get(nameIndex)).lastIndexOf("/")+1,((String) vval.get(nameIndex)).length()));
							} else {
								titleVal =(String) vval.get(nameIndex);
							}
							//controllo dimensione
							if(isxwfile && thumbIndex != -1 && !mysizeMaxImg.equals("") && theFile.length > Integer.parseInt(mysizeMaxImg) * 1024 ) {
								throw new Exception("La dimensione massima della immagine è "+mysizeMaxImg+" (KB)");
							}
							if(isxwfile && !mysizeMaxFile.equals("") && theFile.length > Integer.parseInt(mysizeMaxFile) * 1024 ) {
								throw new Exception("La dimensione massima del file è "+mysizeMaxFile+" (KB)");
							}
							String fileId = addAttach((String) vval.get(nameIndex),titleVal,theFile);
							xwFileElement.addAttribute("name", fileId);
							// This replaces the title set when the element was created, so a
							// stored upload always carries the name derived from the client path.
							xwFileElement.addAttribute("title", titleVal);
							if(thumbIndex!=-1 && !thumbVal.equals(nameVal) && ImageMagick.canmakeThumbnail(theFile)) {
								String thumbFileId = addAttach(ImageMagick.getThumnailNames4XW((String) vval.get(nameIndex)),ImageMagick.getThumnailNames4XW(titleVal), new ImageMagick().creaThumbnail(Integer.parseInt(mythumbMaxDim),theFile));
								thumbElement = DocumentHelper.createElement("thumb");
								Element xwThumbFileElement = DocumentHelper.createElement("xw:file");
								xwThumbFileElement.addAttribute("name", thumbFileId);
								xwThumbFileElement.addAttribute("srn",fileId); //attributo file Source name
								thumbElement.add(xwThumbFileElement);
							}
						}
						// Insertion mirrors the first mode: extra attributes, then the file, then
						// the thumb, all under the path before "xw:file".
						String xwayXPath = tupleKey.substring(0,tupleKey.indexOf("xw:file"));
						addExtraAttribute(((String)vkey.get(nameIndex)).substring(0,((String)vkey.get(nameIndex)).indexOf("xw:file")),xwFileElement);
						insertElementRespectXwayXPathSyntax(xwayXPath, xwFileElement);
						if(thumbIndex!=-1 && thumbElement != null) {
							insertElementRespectXwayXPathSyntax(xwayXPath,thumbElement);
							thumbElement = null;
						}
						vkey.set(nameIndex, "");
						if(titleIndex!=-1) vkey.set(titleIndex, "");
						if(thumbIndex!=-1) vkey.set(thumbIndex, "");
						if(idIndex!=-1) vkey.set(idIndex, "");
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw e;
		}
	}


	private boolean execActionsWithIW()  throws java.lang.Exception {

		String tmp_id = null;
		if (vkey.size()==0) return false;
		String id;
		int pos;
		log.info("Start vval decrypt cicle");
		for (int i=0; i<vval.size(); i++) {
			id = (String) vval.get(i);
			log.info("Processing "+id +" ("+(String)vkey.get(i)+")");
			if ( vkey.get(i).toString().endsWith("@name") || vkey.get(i).toString().endsWith("@srn")) {

				pos = id.indexOf(".");
				if (pos!=-1) {
					tmp_id = CryptoUtils.decrypt(id.substring(0, pos));
					if(tmp_id!=null && tmp_id.length() > 0)
						vval.set(i, tmp_id + id.substring(pos));
				} else {
					tmp_id = CryptoUtils.decrypt(id);
					if(tmp_id!=null && tmp_id.length() > 0)
						vval.set(i, tmp_id);
				}
			}
		}

		log.info("End vval decrypt cicle");

		//occorre creare il doc senza vecchi attachments
		String tupleKey ="";
		int nameIndex = -1;
		int titleIndex  = -1;
		int thumbIndex = -1;
		Element thumbElement = null;
		String nameVal = "";
		int i = 0;
		String val;
		String titleVal="";
		String thumbVal ="";

		//rimuovo i file xw:file troppo profondi
		List l = theDocument.getRootElement().selectNodes("//xw:file[name(..)!='xw:file']");
		for (int k=0; k<l.size(); k++) {
			Element elTmp = (Element)l.get(k);
			Element elTmp1 = elTmp.getParent();
			if(!"immagini".equals(elTmp1.getName()) && !"files".equals(elTmp1.getName())) {
				elTmp.detach();
			}
		}

		// Keys without a following @name key with a value produce an empty nameVal and are
		// skipped, so vkey.set is never called with index -1.
		while (i<vkey.size()) {
			val = (String) vkey.get(i);
			if (val.length()==0) {
				i++;
				continue;
			}

			nameIndex = getNameIndexOf(val, i);
			if (nameIndex !=-1) {
				tupleKey = (String) vkey.get(nameIndex);
				titleIndex = getTitleIndexOfName(tupleKey);
				thumbIndex = getThumbIndexOfName(tupleKey);
				nameVal = (String) vval.get(nameIndex);
			} else {
				titleIndex = -1;
				thumbIndex = -1;
				tupleKey = "";
				nameVal = "";
			}
			titleVal = null;
			if(titleIndex!=-1) titleVal = (String) vval.get(titleIndex);
			thumbVal = "";
			if(thumbIndex!=-1) thumbVal = (String) vval.get(thumbIndex);
			log.info("Riassunto per tupla di vkey["+i+"] -> nameVal<<"+nameVal+">> nameIndex<<"+nameIndex+">> titleIndex<<"+titleIndex+">> thumbIndex<<"+thumbIndex+">>");
			if (nameVal.equals("")) {
				i++;
				continue;
			}
			Element xwFileElement;
			//Cerco la tupla originale a partire dal nameVal
			if(theOriginalDocument!=null){
				xwFileElement = findXwFileByName(theOriginalDocument, nameVal);
			} else {
				xwFileElement = null;
			}
			Element xwFileElementFather = null;
			if (xwFileElement != null) {
				xwFileElementFather = xwFileElement.getParent();
			}
			// Both branches build a new thumb element whenever thumbVal is non-empty. Because the
			// insertion below is guarded on thumbVal, a thumb element left over from an earlier
			// tuple is never inserted again.
			if (xwFileElement != null) {
				//SE TROVA name in xway allora esegue -> salvo solo il title
				xwFileElement.detach();
				if(titleVal!=null) xwFileElement.addAttribute("title", titleVal);
				if(thumbVal.length()>0) {
					xwFileElementFather.selectSingleNode("thumb").detach();
					thumbElement = DocumentHelper.createElement("thumb");
					Element xwThumbFileElement = DocumentHelper.createElement("xw:file");
					xwThumbFileElement.addAttribute("name", thumbVal);
					xwThumbFileElement.addAttribute("srn",nameVal); //attributo file Source name
					thumbElement.add(xwThumbFileElement);
				}
			} else {
				//SE NON TROVA name in xway allora esegue -> crea un nuovo xw:file con name e title
				xwFileElement = DocumentHelper.createElement("xw:file");
				xwFileElement.addAttribute("name", nameVal);
				if(titleVal!=null) xwFileElement.addAttribute("title", titleVal);
				if(thumbVal.length()>0) {
					thumbElement = DocumentHelper.createElement("thumb");
					Element xwThumbFileElement = DocumentHelper.createElement("xw:file");
					xwThumbFileElement.addAttribute("name", thumbVal);
					xwThumbFileElement.addAttribute("srn",nameVal); //attributo file Source name
					thumbElement.add(xwThumbFileElement);
				}
			}
			String xwayXPath = tupleKey.substring(0,tupleKey.indexOf("xw:file"));
			insertElementRespectXwayXPathSyntax(xwayXPath, xwFileElement);
			if(thumbVal.length()>0 && thumbElement != null) {
				insertElementRespectXwayXPathSyntax(xwayXPath,thumbElement);
			}
			vkey.set(nameIndex, "");
			if(titleIndex!=-1) vkey.set(titleIndex, "");
			if(thumbIndex!=-1) vkey.set(thumbIndex, "");
			i++;
		}
		return true;
	}


	/**
	 * Walks from the root, consuming one segment per dot; any text after the last dot is ignored,
	 * which is why paths end with a dot. "name[n]" takes a zero-based index, converted to
	 * one-based. Missing children are appended until the count reaches that position, and the walk
	 * descends into the last one created. Example: "sezione[1].files." under a root with one
	 * sezione child appends a second sezione, then a files element inside it, and adds the element
	 * there.
	 */
	private void insertElementRespectXwayXPathSyntax(String xwayXPath,Element xwFileElement) throws Exception{
		try {
			Element elToInsert = null;
			Element theRoot 	= this.theDocument.getRootElement();
			Element lastSeenEl 	= theRoot;
			int index,instPos;
			List l;
			String currentEl;
			while (xwayXPath.indexOf(".")!= -1) {
				index = xwayXPath.indexOf(".");
				currentEl = xwayXPath.substring(0, index);
				xwayXPath =xwayXPath.substring(index+1);
				if (currentEl.endsWith("]")) {
					int index2 = currentEl.indexOf("[");
					instPos = Integer.parseInt(currentEl.substring(index2+1, currentEl.indexOf("]")));
					currentEl = currentEl.substring(0, index2);
					instPos++;
				} else 
					instPos = 1;
				l = lastSeenEl.selectNodes(currentEl);
				if (l.size()<instPos) {
					for (int j = l.size();j < instPos ;j++ ) {
						elToInsert = DocumentHelper.createElement(currentEl);
						lastSeenEl.add(elToInsert);
					}
					lastSeenEl = elToInsert;
				} else {
					lastSeenEl = (Element) l.get(instPos-1);
				}
			}
			lastSeenEl.add(xwFileElement);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the first index at or after pos whose key ends with "xw:file.@name", is not a
	 * thumb's name key and has a non-empty value, or -1 if there is none.
	 */
	private int getNameIndexOf(String val, int pos) {
		int index = -1 ;
		for (int i = pos ; i< vkey.size(); i++) {
			if (((String) vkey.get(i)).endsWith("xw:file.@name") && !((String) vkey.get(i)).endsWith("thumb.xw:file.@name") && !vval.get(i).equals("")) {
				log.info("getNameIndexOf: "+((String) vkey.get(i))+" at "+pos);
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Every key containing xwdotpath + "xw:file.@" adds the attribute named after that marker.
	 * name, id and title are skipped here because they are handled elsewhere. Copied keys are
	 * blanked. Example: prefix "doc.immagini." and key "doc.immagini.xw:file.@alt" = "logo" give
	 * alt="logo". lastIndexOf also matches keys with extra leading segments.
	 */
	private void addExtraAttribute(String xwdotpath,Element toadd) {
		int index;
		int mylength = (xwdotpath+"xw:file.@").length();
		String theAttr="";
		for (int k=0;k<vkey.size();k++) {
			index =((String)vkey.get(k)).lastIndexOf(xwdotpath+"xw:file.@");
			if(index!=-1) {
				theAttr = ((String)vkey.get(k)).substring(index+mylength,((String)vkey.get(k)).length());
				if(!(theAttr.equals("name") || theAttr.equals("id") || theAttr.equals("title"))) {
					toadd.addAttribute(theAttr,(String)vval.get(k));
					vkey.set(k, "");
				}
			}
		}

	}
	/**
	 * Replaces the trailing "name" (four characters) with "title": "a.xw:file.@name" looks up
	 * "a.xw:file.@title" by exact match, returning -1 if it is absent or if the key is too short.
	 */
	private int getTitleIndexOfName(String val) {
		int index = -1;
		if (val.length()<5) return index;
		String toSearch = val.substring(0, val.length()-4).concat("title");
		for (int i = 0; i < vkey.size() ; i++ ) {
			if( ((String) vkey.get(i)).equals(toSearch)) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Same rule as the title lookup, with "id" in place of "name".
	 */
	private int getIdIndexOfName(String val) {
		int index = -1;
		if (val.length()<5) return index;
		String toSearch = val.substring(0, val.length()-4).concat("id");
		for (int i = 0; i < vkey.size() ; i++ ) {
			if( ((String) vkey.get(i)).equals(toSearch)) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Returns the first xw:file anywhere in doc, in document order, whose name attribute equals
	 * name, or null.
	 */
	private Element findXwFileByName(Document doc, String name) {
		List l = doc.selectNodes("//xw:file");
		for (int k = 0; k < l.size(); k++) {
			Element el = (Element) l.get(k);
			if (name.equals(el.attributeValue("name"))) {
				return el;
			}
		}
		return null;
	}

	/**
	 * Cuts the 13 characters of "xw:file.@name" and appends "thumb.xw:file.@name":
	 * "doc.immagini.xw:file.@name" looks up "doc.immagini.thumb.xw:file.@name".
	 */
	private int getThumbIndexOfName(String val) {
		int index = -1;
		if (val.length()<14) return index;
		String toSearch = val.substring(0,val.length()-13).concat("thumb.xw:file.@name");
		for (int i = 0; i< vkey.size(); i++) {
			if(((String) vkey.get(i)).equals(toSearch)) {
				return i;
			}
		}
		return index;
	}
}
