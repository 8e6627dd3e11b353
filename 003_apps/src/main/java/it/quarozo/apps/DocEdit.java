/*
 * Loads, saves, creates, removes or unlocks one XML document through the broker, depending on the
 * request's xverb, and then sends the result. init does the work first: it resolves the physical
 * document number from the position or the selection, runs the chosen broker command, and leaves
 * the text to send in theContent and the lock code in theLock. send then writes theContent in one
 * of three ways: as raw XML, as a MIME-typed inline download with xw:file elements removed, or
 * through super.send, which calls the overridden sendContent and sendAttributes. docNumber,
 * position, selPos and qr are shared between init, getDocNumber and loadDocument, so send must
 * follow init.
 */
package it.quarozo.apps;

import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;
import it.quarozo.util.XMLDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** DocEdit
 * <pre>
 * <b>Target:</b>      application-specific
 * <b>Header:</b>
 * xverb:    application-specific
 * xxverb:   application-specific
 * xOperand: used as pre-condition
 * xDoc:     used as post-condition:
 * command executed OK and document number is xDoc
 * <b>ContentType:</b> text/xml
 * <b>Body (parameters):</b>
 * skeleton:        if specified gets name of skeleton to be inserted
 * relatedPhysDoc:	document number of related document if any;
 *					if missing or blank, no document relation is created
 * relation:		if both relatedPhysDoc and relation not missing or blank, document i->relatedPhysDoc relation is created;
 *					if only one of the two is missing or blank, no relation is created
 *  ----- start new xml definition -----------------------------------------
 *  | pne:           ${root}    (root name only, no slashes;)
 *  | pnce:          yyyyyyyy (yyyyyyyy = creator userId)
 *  | lock:          lock code of the document
 *  | dictNodeList:  working dictionary node list, i.e. 'xw-ded1,xw-ded2,...,xw-dedn' where:
 *  |				- 'xw-ded1' is new node name, then it must be added to dictionary
 *  |				- value should be taken from below
 *  |				- 'xw-ded2' is node in dictionary to check against
 *  |					'value' for this node is taken from below
 *  |				- ...
 *  |				- 'xx-dedn' is node in dictionary to check against
 *  |					'value' for this node is taken from below
 *  | newLine:       coorDin2=value2;coord3=value3; ...; xwNodeN=valueN (in client coords format!!!) (optional)
 *  | --- start of client xml definition -----------
 *  | .${coord1}:    ${value}
 *  | .${coord2}:    ${value}
 *  |				...
 *  | .${coordN}:    ${value}
 *  | --- end of client xml definition -------------
 *  ----- ended new xml definition -----------------------------------------
 * </pre>
 */
public class DocEdit extends Response {
   // DocEdit error codes
   protected static final int DocEdit_BASEERROR = 1400;
   /**
    * Error codes are offsets from 1400 and are passed as the vendor code of the SQLException
    * thrown. For example, DocEdit_CREATEDOCUMENT is 1403 and DocEdit_TO_DOCUMENT5 is 1409.
    */
   protected static final int DocEdit_GETNUMDOC                          = DocEdit_BASEERROR;
   protected static final int DocEdit_TO_DOCUMENT1                       = DocEdit_BASEERROR+1;
   protected static final int DocEdit_TO_DOCUMENT2                       = DocEdit_BASEERROR+2;
   protected static final int DocEdit_CREATEDOCUMENT                     = DocEdit_BASEERROR+3;
   protected static final int DocEdit_UPDATENODOCUMENT                   = DocEdit_BASEERROR+4;
   protected static final int DocEdit_GETBSTCONTENT                      = DocEdit_BASEERROR+5;
   protected static final int DocEdit_UNEXPECTEDDOCCONTENT               = DocEdit_BASEERROR+6;
   protected static final int DocEdit_TO_DOCUMENT3                       = DocEdit_BASEERROR+7;
   protected static final int DocEdit_TO_DOCUMENT4                       = DocEdit_BASEERROR+8;
   protected static final int DocEdit_TO_DOCUMENT5                       = DocEdit_BASEERROR+9;					   

   /**
    * Names of request tuples read through request.readStringParameter; a missing tuple yields the
    * default given at each call.
    */
   public static final String newLineTupleName = "newLine";
   
   public static final String dictNodeListTupleName = "dictNodeList";

   public static final String  unlockXverbTupleValue = "unlock";
   public static final String unlockSelXverbTupleValue = "unlock@sel";

   public static final String insertXverbTupleValue = "insert";
   public static final String     newXverbTupleValue = "new";
   public static final String    saveXverbTupleValue = "save";
   public static final String saveSelXverbTupleValue = "save@sel";
   public static final String  updateXverbTupleValue = "update";

   /**
    * Only remove and removeHier are compared in the dispatch; removeHier asks the broker for
    * removeHier instead of removeDoc.
    */
   public static final String  lockXverbTupleValue = "lock";
   public static final String removeXverbTupleValue = "remove";
   public static final String removeHierXverbTupleValue = "removeHier";

   /**
    * Both spot forms contain "spot", so sendAttributes adds the escaped content as an xmlDoc
    * attribute for either; loadDocument picks a different read command for each.
    */
   public static final String	spotXverbTupleValue = "spot";
   public static final String  spotSelXverbTupleValue = "spot@sel";
   
   /**
    * The skeleton value is a key; init maps it through the application key properties to a
    * classpath resource holding the starting XML.
    */
   public static final String	skeletonTupleName = "skeleton";

   public static final String	pneTupleName = "pne";
   public static final String	pnceTupleName = "pnce";

   public static final String	lockTupleName = "lock";

   /**
    * Carries the document text sent by the client; an uploaded "file" tuple takes precedence over
    * it in the save path.
    */
   public static final String	xmlDocTupleName = "xmlDoc";
   public static final String	fileTupleName = "file";
   
   /**
    * With this xverb, send writes the declaration and theContent as raw text/xml instead of using
    * super.send.
    */
   public static final String	xmlContentTupleName = "asXml";
   
   /**
    * Read as ints after a save creates a new document; a relation is inserted only when both are
    * present and neither is -1.
    */
   public static final String	relatedPhysDocTupleName = "relatedPhysDoc";   
   public static final String	relationTupleName = "relation";   
   
   /**
    * The xmlns parameter must hold a quoted value such as the default; tuple2Document keeps only
    * the text between its first and last double quote, while the parse retry in init adds the
    * whole string to the root.
    */
   public static final String xmlnsTupleName = "xmlns";
   public static final String defaultXwXmlns = "xmlns:xw=\"http://www.3di.it/ns/xw-200203121136\"";

   /* The request.*/
   protected Request request;

   /** The main content of the page.
    */
   protected String theContent;
   /** The main content locking code of the page.
    */
   protected String theLock;
   /**
    * The pne and pnce parameters of the document.
    */
   protected String thePne,thePnce;

   /** Send the response to request.rq.out (HttpServletResponse).
    */
   public void send() throws SQLException, IOException, TransformerException {
		// send writes theContent, so it relies on init having filled it.
		if (xverb.equals(xmlContentTupleName)) {
			request.rq.setContentType("text/xml");
			OutputStream outputStream = request.rq.getOutputStream();

			initTransform();
			StringWriter w = new StringWriter();
			writeXMLandDoctypeDecl(w, true);
			outputStream.write(w.toString().getBytes(getEncoding()));
			outputStream.write(theContent.getBytes(getEncoding()));

			outputStream.flush();
			// The stream is closed here, so nothing from super.send follows in this branch.
			outputStream.close();
		} else if (xverb.startsWith("as") && !xverb.equals("asText")) {
			// MIME types
			String theFileName = "";
			// Any other xverb starting with "as" names a MIME type, for example
			// "asapplication/pdf" or "asapplication/pdf:ulck"; "asText" itself is left to
			// super.send.
			String theFileType = ""; // extension
			String theMime = ""; // contentType
			// Fallback file name: the last 8 digits of the current time in milliseconds.
			String theFileTime = String.valueOf(System.currentTimeMillis());

			// use last 8 digits
			if (theFileTime.length() > 8)
				theFileTime = theFileTime
						.substring(theFileTime.length() - 8);

			// Removes the two-character "as" and the five-character ":ulck", so
			// "asapplication/pdf:ulck" gives "application/pdf"; the suffix also changes the read
			// command in loadDocument.
			if (xverb.endsWith(":ulck"))
				theMime = xverb.substring(2, xverb.length() - 5); // strip off
			// 'as'
			// and
			// ':ulck'
			else
				theMime = xverb.substring(2); // strip off 'as'

			request.rq.setContentType(theMime);

			int theIndexType;
			// The extension is the subtype after the last slash, e.g. ".pdf"; a MIME type without
			// a slash gets no extension.
			if ((theIndexType = theMime.lastIndexOf("/")) > -1) {
				theFileType = "." + theMime.substring(theIndexType + 1);
			}

			// try to take name from theContent id="..."
			int idxSId = theContent.indexOf("id=\"");
			// The file name comes from the first id="..." in the content; for example, <doc
			// id="42"> with application/pdf gives "42.pdf". With no id, the time digits are used
			// instead.
			int idxEId = theContent.indexOf("\"", idxSId + 4);
			theFileName = ((idxSId > -1 && idxEId > -1) ? theContent
					.substring(idxSId + 4, idxEId) : theFileTime)
					+ theFileType;

			// "inline" asks the client to show the content rather than save it, while still
			// suggesting a file name.
			request.rq.setHeader("Content-Disposition", "inline; filename=\""
					+ theFileName + "\"");

			OutputStream outputStream = request.rq.getOutputStream();
			initTransform();

			// use complete xml header if any
			StringWriter w = new StringWriter();
			// The one-argument form writes the declaration and the DOCTYPE, so the parse below
			// sees the complete header.
			writeXMLandDoctypeDecl(w);

			// remove 'file' Node and get document
			Document theDocument;
			// The header and content are parsed using the request's character encoding; any
			// failure surfaces as error 1403.
			try {
				theDocument = XMLDocument.createDocument((w.toString()
						+ theContent).getBytes(request.rq
								.getCharacterEncoding()));
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), "Unknown",
						DocEdit_CREATEDOCUMENT);
			}
			// Drops xw:file elements under the root before the document is sent.
			XMLDocument.removeChilds(theDocument.getDocumentElement(),
					1, "xw:file");
			// The document is serialized as ISO-8859-1 and written in the same charset, so the
			// bytes match the declared encoding.
			theContent = XMLDocument.toDocument(theDocument, "ISO-8859-1",
					false, true);

			outputStream.write(theContent.getBytes("ISO-8859-1"));

			outputStream.flush();
			outputStream.close();

		} else
			super.send();
   }

   /**
    * Writes the XML declaration with the response encoding, or iso-8859-1 when none is set,
    * followed by the archive's DOCTYPE from the request.
    */
   protected void writeXMLandDoctypeDecl(Writer w) throws IOException {
	   w.write("<?xml version=\"1.0\" encoding=\""
			   + ((encoding == null) ? "iso-8859-1" : encoding) + "\"?>\n");
	   w.write(request.getDOCTYPE(request, xwayArchive));	   
   }

   /**
    * Stays -1 until the save path parses the "ndoc" value out of the broker's response.
    */
   private int physDoc = -1;
   /**
    * returns the physical document number saved by "save" or "update" commands.
    * Returns -1 if operation failed (or no saves were performed at all).
    */   
   public int savedDocNumber() {
	   return physDoc;
   }
   
   protected void sendContent(Writer w) throws IOException, SQLException {
	   // For asText xverbs the content goes out as an attribute in sendAttributes, so it is kept
	   // out of the body here.
	   if (xverb.indexOf("asText")<0)
		   w.write(theContent);
   }
      
   /** Send additional parameters to w.
    * @param w Calling Writer.
    */
   protected void sendAttributes(Writer w) throws IOException {
		// Adds the document header values, then echoes relatedPhysDoc, relation and xDoc back from
		// the request, using an empty string when one is missing.
		super.sendAttributes(w);

		sendAttribute(w, pneTupleName, thePne);
		sendAttribute(w, pnceTupleName, thePnce);
		sendAttribute(w, lockTupleName, theLock);

		sendAttribute(w, relatedPhysDocTupleName, request.readStringParameter(
				relatedPhysDocTupleName, ""));
		sendAttribute(w, relationTupleName, request.readStringParameter(
				relationTupleName, ""));

		sendAttribute(w, "xDoc", request
				.readStringParameter("xDoc", ""));

		boolean doubleEscaping = true;
		// The indexOf test matches both "spot" and "spot@sel".
		if (xverb.indexOf("spot") >= 0)
			sendAttribute(w, xmlDocTupleName, Text.tohtml(theContent, doubleEscaping).toString());

		// Only the exact "asText" verb reworks the content; other asText variants send it escaped
		// but otherwise unchanged.
		if (xverb.indexOf("asText") >= 0) {
			// in case of old documents, convert &lt; to _lt_
			if (xverb.equals("asText")) {
				log.info("it.quarozo.apps.DocEdit.sendAttributes(Writer): xverb=\"asText\" --> converting \"&lt;\" --> \"_lt_\" and \"&gt;\" --> \"_gt_\"");
				// Escaped angle brackets become _lt_ and _gt_ so they survive the reparse as plain
				// text; the save path in init turns them back into &lt; and &gt;.
				theContent = theContent.replaceAll("&lt;", "_lt_");
				theContent = theContent.replaceAll("&gt;", "_gt_");
				XMLDocumento document = null;
				try {
					document = new XMLDocumento(theContent);
					theContent=document.asXML();
					// Removes the declaration up to its "?>" so that only the element markup
					// remains.
					if (theContent.trim().startsWith("<?xml"))
						theContent=theContent.substring(theContent.indexOf("?>")+2);
					theContent=XmlReplacer.removeNamespacesToIU(theContent);

					// Leading newlines are stripped here, and the remaining newlines become _n_
					// below, so the text fits into one attribute value.
					while (theContent.startsWith("\n"))
						theContent=theContent.substring(1);					
				} catch (Exception e) {
					// Any parse or conversion failure is reported as an IOException, matching the
					// method's signature.
					throw new IOException(e);
				}
				theContent = theContent.replaceAll("\n", "_n_");
			}			
			sendAttribute(w, "asText", Text.tohtml(theContent).toString());
		}
   }
   /** Write tuples to Document.
    * @param theDocument Given Document.
    * @param skipEmpty If true skips empty tuples.
    * @param newLine given new inserted-line tuples.
    * @param removeEmpty If true removes the nodes of empty tuples.
    * @exception SQLException SQLException.
    */
   protected void tuple2Document(Document theDocument, boolean skipEmpty, Hashtable newLine, boolean removeEmpty) throws SQLException {
		// Only tuples whose key starts with '.' are document coordinates; the rest of the key, for
		// example "a/b" from ".a/b", is the node path passed to XMLDocument.
		for (int j=0; j < request.rq.numTuples; j++) {
			if (request.rq.tupleKey(j).charAt(0) == '.') {
				// In skip mode without removal, an empty value is dropped before any attachment
				// under "filedata" plus the key is looked at.
				if (!removeEmpty && skipEmpty && request.rq.tupleVal(j).length() <= 0) {
					continue;
				}
				String result;
				byte theFile[] = request.rq.keyFile("filedata"+request.rq.tupleKey(j));
				if (theFile!=null) {
					// An uploaded file under "filedata" plus the key is stored through
					// broker.addAttach, and the returned string becomes the node value instead of
					// the typed text.
					result = request.broker.addAttach(request.highwayConnection, request.highwayDb, theFile, request.rq.tupleVal(j));
				}
				else {
					result=request.rq.tupleVal(j);
					if (result.length()==0) {
						// In removal mode, an empty value deletes the node found at that path,
						// such as one that came with a skeleton, rather than writing it empty.
						if (removeEmpty) {
							Node node=XMLDocument.getNode(theDocument.getDocumentElement(),request.rq.tupleKey(j).substring(1));
							if (node != null)
								node.getParentNode().removeChild(node);
							continue;
						}
						else if (skipEmpty) {
							continue;							
						}
					}
				}
				// Keys using the xw: prefix need the prefix declared, so the root gets xmlns:xw
				// when it does not have it already.
				if (request.rq.tupleKey(j).indexOf("xw:") >= 0 && !theDocument.getDocumentElement().hasAttribute("xmlns:xw")) {
					// an xw: node: the root declares the prefix, as a saved xmlDoc gets it
					String theXmlns = request.readStringParameter(xmlnsTupleName, defaultXwXmlns);
					theDocument.getDocumentElement().setAttribute("xmlns:xw", theXmlns.substring(theXmlns.indexOf('"') + 1, theXmlns.lastIndexOf('"')));
				}
				String NodeInsertModify ;
				// When the request names an insert/modify element, xw: nodes go under the first
				// element with that tag; all other keys go under the root. newLine is passed
				// through to addElement.
				if ( request.rq.tupleKey(j).indexOf("xw:")>=0 && !(NodeInsertModify=request.getNodeInsertModify(xwayArchive)).equals("")) {
					XMLDocument.addElement( theDocument.getElementsByTagName(NodeInsertModify).item(0),
							request.rq.tupleKey(j).substring(1), result, newLine);
				}
				else XMLDocument.addElement( theDocument.getDocumentElement(),
						request.rq.tupleKey(j).substring(1), result, newLine);
			}
		}
   }
   /** Process dictionary.
    * @param rootElem Root element name.
    * @exception SQLException Thrown if database access error occurs.
    */
   protected void checkDict(String rootElem) throws SQLException {
	   // dictNodeList is comma-separated. Each non-empty path becomes a broker command built from
	   // the root-qualified key and the request value stored under that same path. For example,
	   // "a,,b" sends commands for "a" and "b" and skips the empty entry.
	   String dictList=request.readStringParameter(dictNodeListTupleName, "");
	   if (dictList.length() == 0)
		   return;
	   int start = 0;
	   do {
		   int stop = dictList.indexOf(',', start);
		   String keyPath = dictList.substring(start, stop >= 0 ? stop : dictList.length());

		   if (keyPath.length() > 0) {
			   XMLCommand theCommand = new XMLCommand(XMLDocument.coord2xwKey(rootElem, keyPath), request.rq.keyVal(keyPath));
			   log.debug("apps.DocEdit.checkDict(): sending command:\r\n\n" + theCommand.toString() + "\n");
			   // Only the broker's result is logged; nothing in it is checked.
			   String result = request.broker.XMLCommand(request.highwayConnection, request.highwayDb, theCommand.toString());
			   log.debug("apps.DocEdit.checkDict(): command's result:\r\n\n" + result + "\n");
		   }
		   // The loop ends after the last entry, the one with no comma after it.
		   if (stop < 0)
			   break;
		   start = stop + 1;
	   } while (true);
   }
   /** Get the path of the referenced DTD.
    * @param request The request.
    * @param db Archive name.
    * @return A String representation of DTD.
    */
   public static String referencedDTD(Request request, String db) {
	   // Joins the local DTD directory, a separator from getPathSeparator and the DTD name;
	   // returns "" when the archive has no DTD.
	   String dtd=request.getReferencedDTD(db);
	   return (dtd.length() > 0) ? request.localDTDPath() + getPathSeparator(request.localDTDPath(), dtd) + dtd : "";
   }
   /** Get the DOCTYPE declaration of the referenced DTD.
    * @param request The request.
    * @param db Archive name.
    * @return A String representation of DTD.
    */
   public static String getDTD(Request request, String db) {
	   String dtd=referencedDTD(request, db);
	   // The DOCTYPE always names "response" as the root; it is empty when no DTD is configured.
	   return (dtd.length() > 0) ? "<!DOCTYPE response SYSTEM \"" + dtd + "\">\n" : "";
   }
   /** Get ndoc.
    * @exception SQLException Thrown if database access error occurs.
    * @return The document number.
    */
   protected int getDocNumber() throws SQLException {
	   // Without a selection, position is zero-based over the whole archive, so position 4 gives
	   // physical document 5.
	   if (selId.length() == 0)
		   return position+1;
	   // The query result is loaded once and reused on later calls; an unknown selId gives error
	   // 1400.
	   if (qr == null) {
		   qr = getSearch(request,request.highwayDb, selId);
		   if (qr == null)
			   throw new SQLException("Invalid selId", "Unknown", DocEdit_GETNUMDOC);
	   }
	   // In reverse order the index is mirrored: with 10 elements, position 2 gives selPos 7.
	   // selPos is kept because remove and loadDocument use it.
	   selPos = reversePosition ? qr.elements-1-position : position;
	   return request.broker.getNumDoc(request.highwayConnection, request.highwayDb, qr, selPos);
   }
   /** true if the selection is traversed in reverse order. */
   protected boolean reversePosition=false;
   /** selection position of the current record. */
   protected int selPos=-1;

   /**
    * Physical document number of the current record; 0 or less means no document, and loadDocument
    * then empties theContent.
    */
   public int docNumber=0;
   /** query result of the current selection.
    */
   protected QueryResult qr=null;
   
   protected String saveDoc(XMLCommand theCommand) throws SQLException {
	   // Returns the broker's raw response; callers treat null as "stop without further updates".
	   String result =  request.broker.XMLCommand(request.highwayConnection, request.highwayDb, theCommand.toString());
	   return result;
   }
   /** remove DOCTYPE from document
    * @param theDocument document to elaborate
    * @return the document without the DOCTYPE declaration
    */
   String clearDOCTYPE (String theDocument) {
		// Everything up to the first '>' after "<!DOCTYPE" is dropped, including any text before
		// it, which is why init removes the prolog first. For example, "<!DOCTYPE r SYSTEM
		// \"x.dtd\"><r/>" becomes "<r/>".
		int docTypeOffset = theDocument.indexOf("<!DOCTYPE");
		if (docTypeOffset >= 0) {
			theDocument = theDocument.substring(theDocument.indexOf(">", docTypeOffset)+1);
		}
		return theDocument;
	}

   
   public void init(Request request) throws SQLException, UnsupportedEncodingException {
      // The parent init runs first; xverb, position, selId and the other fields used below are
      // read after it.
      super.init(request);

      this.request=request;

      // revSel equal to "1" makes the selection run from its last element backwards.
      reversePosition=request.readStringParameter("revSel","").equals("1");
      theLock = request.readStringParameter(lockTupleName, "");
      thePnce = request.readStringParameter(pnceTupleName, "");
      thePne  = request.readStringParameter(pneTupleName,  "");
      //select a record .. we hold a "physical" document number
      docNumber=getDocNumber();//is a physical number not an index in the selection
      
      if (xverb.equals(unlockXverbTupleValue) ||
          xverb.equals(unlockSelXverbTupleValue)) {
    	  theLock = request.readStringParameter(lockTupleName, "");
    	      	  
          // Unlocking needs the lock code held by the client; the broker's response is not
          // checked.
          XMLCommand theCommand = new XMLCommand(docNumber, theLock);
          request.broker.XMLCommand(request.highwayConnection,request.highwayDb,theCommand.toString());

          // unlock@sel moves to the next element unless the current one is already last in the
          // selection.
          if (xverb.equals(DocEdit.unlockSelXverbTupleValue) &&
              position < qr.elements-1) {
             request.rq.writeTuple("pos", "" + (++position));
          }
          theContent="";
      }
      else if (xverb.equals(removeXverbTupleValue) ||
               xverb.equals(removeHierXverbTupleValue)) {
         // The cache entry is invalidated and database info refreshed after either kind of
         // removal.
         if (xverb.equals(removeHierXverbTupleValue))
            request.broker.removeHier(request.highwayConnection, request.highwayDb, docNumber);
         else
            request.broker.removeDoc(request.highwayConnection, request.highwayDb, docNumber);
         request.broker.invalidateDoc(request.highwayConnection, request.highwayDb, docNumber);
         request.broker.updateDbInfo(request.highwayConnection, request.highwayDb);
         if (qr != null) {
            // After the removal the same selPos points at the following element, or past the end.
            // Forward order keeps it; reverse order steps back one. Past the end, it steps back,
            // or becomes -1 when the selection is empty. For example, removing the last of 5
            // leaves 4 elements, and selPos 4 becomes 3.
            request.broker.removeDocFromQueryResult(request.highwayConnection,
                     request.highwayDb,
                     qr,
                     selPos);
            if (qr.elements > selPos) {
               if (reversePosition && selPos > 0)
                  --selPos;
            }
            else {
               if (selPos > 0)
                  --selPos;
               else
                  selPos = -1;
            }
            // Turns selPos back into a client position, undoing the reverse mirroring, and writes
            // both the new position and the new count.
            position = reversePosition && selPos >= 0 ? qr.elements - 1 - selPos : selPos;
            foundCount=qr.elements;
            request.rq.writeTuple("pos", ""+position);//write current position
            request.rq.writeTuple("count", ""+foundCount);//write last position
         }
         else {
            // Without a selection the position moves forward while it is below dbTotDocs;
            // otherwise it moves back, or becomes -1 when there is nothing left.
            if (position < dbTotDocs)
               ++position;
            else
               if (position > 1)
                  --position;
               else
                  position = -1;
         }

         // -1 means nothing is left to show, so the content, document, selection and both verbs
         // are cleared.
         if (position == -1) {
            theContent = "";
            docNumber = 0;
            position = 0;
            selId = "";
            request.highwayXXVerb = "";
            request.highwayXVerb = "";
         }
      }
      else if ( xverb.equals(saveXverbTupleValue) ||
                xverb.equals(saveSelXverbTupleValue) ||
                xverb.equals(updateXverbTupleValue)) {
    	 	// Dictionary entries are sent before the document is built.
    	 	checkDict(thePne);

            // parse the new-line definitions
            {
               // newLine has the form "k1=v1;k2=v2", which becomes a map of keys to values; each
               // non-empty entry must contain '='.
               String newLineList = request.readStringParameter(newLineTupleName, "");

               Hashtable newLine=null;

               if (newLineList.length() > 0) {
                  String[] newLineArray = Text.split2stringArray(newLineList, ";");
                  newLine=new Hashtable(8);
                  for (int i = 0; i < newLineArray.length; ++i) {
                     if (newLineArray[i].length() > 0) {
                        int delim = newLineArray[i].indexOf('=');
                        newLine.put(newLineArray[i].substring(0, delim),
                                    newLineArray[i].substring(delim + 1, newLineArray[i].length()));
                     }
                  }
               }
               // save doc

               theContent = request.readStringParameter(xmlDocTupleName, "");

               // An uploaded file is the base document. Non-empty tuples are merged into it, then
               // it is serialized; I/O errors give 1401 and parse errors 1402.
               byte theFile[] = request.rq.keyFile(fileTupleName);

               if (theFile != null) {
            	   try {
            		   Document theDocument = XMLDocument.createDocument(theFile);
            		   tuple2Document(theDocument, true, newLine, false);
            		   theContent = XMLDocument.toDocument(theDocument, "ISO-8859-1", false, true);
            	   } catch (IOException e) {
            		   throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT1);
            	   } catch (SAXException saxe) {
            		   log.error("apps.DocEdit.init(): got exception:", saxe);
            		   throw new SQLException(saxe.getMessage(), "Unknown", DocEdit_TO_DOCUMENT2);
            	   }
               }
               else if (theContent.length() == 0) {
                  // Without either source only save can build a new document; update stops with
                  // error 1404.
                  if (xverb.equals(updateXverbTupleValue))
                     throw new SQLException("update not allowed without document", "Unknown", DocEdit_UPDATENODOCUMENT);

                  // we have to construct the document
                  String skeleton=request.readStringParameter(skeletonTupleName,"");//if missing it happens nothing special
                  
                  Document theDocument;
                  if (skeleton.length()>0) {
                	  // The skeleton name is resolved through the application keys and key
                	  // replacement into a classpath resource path.
                	  String emptyXML=request.keyReplace(request.getApplicationKeysPropertyString(skeletonTupleName, xwayArchive, skeleton, "", ""));
                	  InputStream is=this.getClass().getClassLoader().getResourceAsStream(emptyXML);
                	  try {

                		  try {
                			  theDocument = XMLDocument.createDocument(is);
                		  } catch (SAXException e) {
                			  log.error("apps.DocEdit.init(): got exception:",e);
                			  throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT4);
                		  }
                		  finally {
                			  // The stream is closed even when parsing fails. A parse error gives
                			  // 1408, and an I/O error from reading or closing gives 1409.
                			  is.close();
                		  }
                	  } catch (IOException e) {
                		  log.error("apps.DocEdit.init(): got exception:",e);
                		  throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT5);
                	  } 
                  }
                  else {
                	  String dtd = referencedDTD(request,xwayArchive);
                	  // Without a skeleton, a new document is rooted at pne and carries the
                	  // archive's DTD when one exists.
                	  theDocument = XMLDocument.createDocument(null, thePne, null, dtd==null || dtd.length()==0 ? null : dtd);
                  }
                  
                  // Removal of empty fields is on only for skeletons, so nodes from the skeleton
                  // that are left empty are deleted; without a skeleton, empty fields are just
                  // skipped.
                  tuple2Document(theDocument, true, newLine, skeleton.length()>0);
                  

                  try {
                     theContent = XMLDocument.toDocument(theDocument, "ISO-8859-1", false, true);
                  }
                  catch(IOException e) {
                     throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT5);
                  }
               }
               else {
                  Document theDocument;
                  try {
                	  try {
                		  // A declaration in the request's encoding and the DOCTYPE are added
                		  // before parsing; if the text already starts with "<?xml ", only the
                		  // DOCTYPE is prefixed.
                		  theDocument = XMLDocument.createDocument((
                        		  (theContent.startsWith("<?xml ")) ?
                        				  // the xml prolog is already there
                        				  getDTD(request,xwayArchive) + theContent
                        				  :
                        					  "<?xml version=\"1.0\" encoding=\"" + request.rq.getCharacterEncoding()+"\"?>\r\n" + getDTD(request,xwayArchive) + theContent
                        		  ).getBytes(request.rq.getCharacterEncoding()));	 	 	   
                	  }
                	  catch (SAXParseException e) {
                		  // A parse error whose message mentions "xw" is retried once with the
                		  // xmlns attribute added to the root element. Other parse errors are
                		  // rethrown, and every failure ends as error 1403.
                		  if (e.getMessage().indexOf("xw") > 0) { //retry with the xw namespace declared
                			  String theXmlns = request.readStringParameter(xmlnsTupleName, defaultXwXmlns);
                			  theContent=Doc.addRootAttribute(theContent, 0, theContent.length(), theXmlns);
                			  theDocument = XMLDocument.createDocument((
                					  (theContent.startsWith("<?xml ")) ?
                							  // the xml prolog is already there
                							  getDTD(request,xwayArchive) + theContent
                							  :
                								  "<?xml version=\"1.0\" encoding=\"" + request.rq.getCharacterEncoding()+"\"?>\r\n" + getDTD(request,xwayArchive) + theContent
                					  ).getBytes(request.rq.getCharacterEncoding()));
                		  }
                		  else
                			  throw e;
                	  }
                  } catch(Exception e) {
                	  throw new SQLException(e.getMessage(), "Unknown", DocEdit_CREATEDOCUMENT);
                  }

                  // Only update merges request tuples into the submitted document. Empty values
                  // are written rather than skipped, because skipEmpty is false.
                  if (xverb.equals(updateXverbTupleValue)) {
                     tuple2Document(theDocument, false, newLine, false);

                     // we've to remove acl and sec tags
                     XMLDocument.removeChilds(theDocument.getDocumentElement(), 7, "xw-ac");
                     XMLDocument.removeChilds(theDocument.getDocumentElement(), 7, "xw-sc");
                     XMLDocument.removeChilds(theDocument.getDocumentElement(), 7, "xw-ec");
                  }
                  try {
                     // For a plain save the submitted document is only parsed and reserialized.
                     theContent = XMLDocument.toDocument(theDocument, "ISO-8859-1", false, true);
                  }
                  catch(IOException e) {
                     throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT2);
                  }
               }
               // in case of old documents, convert _lt_ to &lt;
               if (theContent.length()>0) {//if blank no operatione anyhow
	               log.info("it.quarozo.apps.DocEdit.init(Request): converting \"_lt_\" --> \"&lt;\" and \"_gt_\" --> \"&gt;\"");
	               // Reverses the placeholders used by the asText output, so content edited in
	               // that form is saved with real escapes.
	               theContent = theContent.replaceAll("_lt_", "&lt;");
	               theContent = theContent.replaceAll("_gt_", "&gt;");
	               // The declaration is removed here and clearDOCTYPE removes the DOCTYPE, so the
	               // broker receives the root element alone.
	               int xmlDeclOffset = theContent.indexOf("<?xml");
	               if (xmlDeclOffset >= 0) {
	           	  theContent=theContent.substring(theContent.indexOf("?>", xmlDeclOffset)+2);
	               }
	               // docNumber is 0 when no document was selected. The lock is passed only when
	               // one is held, and is null otherwise.
	               XMLCommand theCommand = new XMLCommand(3,
	                      8196,
	                      docNumber,
	                      clearDOCTYPE(theContent),
	                      thePne,
	                      thePnce,
	                      theLock.length() > 0 ? theLock : null);
	               String result=saveDoc(theCommand);
	               // A null response returns at once, so the cache invalidation and database info
	               // update at the end of this branch do not run.
	               if (result==null) return;
	               try {
	            	   // An "ndoc" value that is missing or not numeric leaves physDoc at -1,
	            	   // which savedDocNumber then reports.
	            	   physDoc= Integer.parseInt(XMLCommand.getDval(result, "ndoc"));
	               } catch (NumberFormatException e) {
	            	   physDoc=-1;
	               }
	               //*** check for document relateddness.
	               if (docNumber==0 &&
	            	   physDoc>0) {
	            	   // A relation is created only for a newly created document. It is inserted
	            	   // with the relation code, the related document and the new document, in
	            	   // that order.
	            	   int relatedPhysDoc=request.readIntParameter(relatedPhysDocTupleName, -1);
	            	   if (relatedPhysDoc!=-1) {
	            		   int relation=request.readIntParameter(relationTupleName, -1);
	            		   if (relation!=-1)
	            			   request.broker.docRelInsert(request.highwayConnection, request.highwayDb, relation, relatedPhysDoc, physDoc);	            		   
	            	   }     
	               }
	               //*****************
	               docNumber=physDoc;//keep consistent with position
	               // After a save, the content and lock are cleared, so the response carries no
	               // document unless save@sel loads the next one below.
	               theContent = "";
	               theLock = "";
	               if (xverb.equals(saveSelXverbTupleValue) &&
	                   (position < qr.elements-1)) {
	            	   // save@sel drops the saved document from the cache, moves one step forward,
	            	   // maps the new position to a selection index and loads that document with
	            	   // its content and lock.
	            	   request.broker.invalidateDoc(request.highwayConnection, request.highwayDb, physDoc);
	            	   position ++;
	            	   selPos = reversePosition ? qr.elements-1-position : position;
	            	   docNumber= request.broker.getNumDoc(request.highwayConnection, request.highwayDb, qr, selPos);
	                   loadDocument(docNumber, selPos);            	   
	               }
               }
            }
            // Invalidates whichever document docNumber now holds, then refreshes the database
            // info.
            request.broker.invalidateDoc(request.highwayConnection, request.highwayDb, docNumber);
            request.broker.updateDbInfo(request.highwayConnection, request.highwayDb);
         }
         else if (xverb.equals(insertXverbTupleValue)) {
            // insert loads nothing and leaves the content empty.
            theContent = "";
         }
         else if (xverb.equals(newXverbTupleValue)) {
        	 // new builds a document as save does without xmlDoc or file, but never adds a DTD and
        	 // always passes -1 as the document number.
        	 checkDict(thePne);

             Hashtable newLine=null;

             String newLineList = request.readStringParameter(newLineTupleName, "");

             if (newLineList.length() > 0) {
                String[] newLineArray = Text.split2stringArray(newLineList, ";");
                newLine=new Hashtable(8);
                for (int i = 0; i < newLineArray.length; ++i) {
                   if (newLineArray[i].length() > 0) {
                      int delim = newLineArray[i].indexOf('=');
                      newLine.put(newLineArray[i].substring(0, delim),
                                  newLineArray[i].substring(delim + 1, newLineArray[i].length()));
                   }
                }
             }

             // we have to construct the document
             String skeleton=request.readStringParameter(skeletonTupleName,"");//if missing it happens nothing special
             Document theDocument;
             if (skeleton.length()>0) {
            	 String emptyXML=request.keyReplace(request.getApplicationKeysPropertyString(skeletonTupleName, xwayArchive, skeleton, "", ""));
            	  InputStream is=this.getClass().getClassLoader().getResourceAsStream(emptyXML);
            	  try {

            		  try {
            			  theDocument = XMLDocument.createDocument(is);
            		  } catch (SAXException e) {
            			  log.error("apps.DocEdit.init(): got exception:",e);
            			  throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT4);
            		  }
            		  finally {
            			  is.close();
            		  }
            	  } catch (IOException e) {
            		  log.error("apps.DocEdit.init(): got exception:",e);
            		  throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT5);
            	  } 
            	 
             } else
                theDocument = XMLDocument.createDocument(null, thePne, null, null);                

             tuple2Document(theDocument, true, newLine, skeleton.length()>0);

             try {
                theContent = XMLDocument.toDocument(theDocument, "ISO-8859-1", false, true);
             }
             catch(IOException e) {
                throw new SQLException(e.getMessage(), "Unknown", DocEdit_TO_DOCUMENT5);
             }

            String result=saveDoc(new XMLCommand(3,
                   8196,
                   -1,
                   clearDOCTYPE(theContent),
                   thePne,
                   thePnce,
                   null));
            if (result==null) return;
            // The new document's number is reported as a zero-based position, so ndoc 42 is
            // written as pos 41, which matches the position+1 mapping in getDocNumber.
            int id = Integer.parseInt(XMLCommand.getDval(result, "ndoc"));
            request.rq.writeTuple("pos", "" + (--id));
         }
         else {
           // Any other xverb, including spot and the "as" forms, loads the current document for
           // display.
           loadDocument(docNumber, selPos);
         }
  }

   /** Load 'docNumber' into 'theContent' variable.*/
   protected void loadDocument(int docNumber, int selPos) throws SQLException, UnsupportedEncodingException {
      // A document number of 0 or less leaves theContent empty.
      if (docNumber > 0) {
         XMLCommand theCommand;			         
         // The @sel verbs read by selection id and one-based index selPos+1, with 16 OR-ed into
         // the flags in reverse order; spot reads by number; a ":ulck" suffix picks a different
         // read form from the default.
         if (xverb.equals(spotSelXverbTupleValue) ||
             xverb.equals(saveSelXverbTupleValue))
            theCommand = new XMLCommand(10, 2 | (reversePosition?16:0), selId, selPos+1);
         else if (xverb.equals(spotXverbTupleValue)) {
            theCommand = new XMLCommand(10, 5, docNumber);
         }
         else if (xverb.endsWith(":ulck"))
        	 theCommand = new XMLCommand(2, 0, docNumber);         
         else {
        	 theCommand = new XMLCommand(2, 1, docNumber);
      }
         String xresponse =  request.broker.XMLCommand(request.highwayConnection,request.highwayDb,theCommand.toString());
         // The lock code and the content between the two bst offsets are taken from the broker's
         // response.
         theLock = XMLCommand.getLockCode(xresponse);
         int start = XMLCommand.getBstContentStartOffset(xresponse);
         int stop = XMLCommand.getBstContentStopOffset(xresponse);
         // When no content is found, the @sel verbs fall back to the last element of the selection
         // and reread it; getDocNumber recomputes selPos on the way. A second miss gives error
         // 1406, and any other verb gives 1405.
         if (start < 0 || stop <= 0) {
            if (xverb.equals(DocEdit.spotSelXverbTupleValue) ||
                xverb.equals(DocEdit.saveSelXverbTupleValue)) {
               // we get the last document
               position = qr.elements -1;
      		     request.rq.writeTuple("pos",""+position);//write new position
               theCommand = new XMLCommand(2, 1, (docNumber=getDocNumber()));
               xresponse =  request.broker.XMLCommand(request.highwayConnection,request.highwayDb,theCommand.toString());
               theLock = XMLCommand.getLockCode(xresponse);
               start = XMLCommand.getBstContentStartOffset(xresponse);
               stop = XMLCommand.getBstContentStopOffset(xresponse);
               if (start < 0 || stop <= 0)
                  throw new SQLException("Unexpected response: " + xresponse, "Unknown", DocEdit_UNEXPECTEDDOCCONTENT);
               theContent = xresponse.substring(start, stop);
            }
            else
               throw new SQLException("Invalid response: " + xresponse, "Unknown", DocEdit_GETBSTCONTENT);
         }
         else {
            theContent = xresponse.substring(start, stop);
            if (xverb.equals(DocEdit.spotSelXverbTupleValue) ||
                xverb.equals(DocEdit.saveSelXverbTupleValue)) {
    		 // The response's "num" is one-based. For example, num 3 gives position 2, and in
    		 // reverse order over 10 elements it becomes 7.
    		 position=Integer.parseInt(XMLCommand.getDval(xresponse,"num"))-1;
    		 if (reversePosition)
    			 position=qr.elements-1-position;
    	     request.rq.writeTuple("pos",""+position);//write new position
            }
         }
      }
      else
         theContent = "";
   }
}
