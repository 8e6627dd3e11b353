/*
 * Runs a background pass over every document of a stored selection, using its own broker
 * connection to fetch each one, parse it against the database DTD and report the values marked as
 * unchecked. The constructor copies connection settings and request parameters. run then connects
 * and gives the total to the ServerObserver with openStat. For each document it calls updateDoc
 * and addContent with an <iu> block that checkDoc builds from scanAttributes and scanElements.
 * Errors reach storeStatus through logException, and the observer is ended and the connection
 * released whatever happens.
 */
package it.quarozo.apps;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;
import it.quarozo.util.XMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
	Thread for batch check
*/

class batchCheckThread	extends Thread {
	private static final Log log = LogFactory.getLogger(batchCheckThread.class);

	/**
	 * Stays -1 until run acquires a connection; the finally block only releases a non-negative id.
	 */
	int xwConn = -1,
	xwPort;
	boolean reversePosition = false;
	Broker broker= null;
	ServerObserver observer = null;
	String xwDb,
	xwHost,
	xwUser,
	xwPassword,
	selId,
	requestEncoding,
	theXmlns;
	Request request;
	static final String attributeErrorPIName = "xw-ac";
	static final String elementStartErrorPIName = "xw-sc";
	static final String elementStopErrorPIName = "xw-ec";
	/**
		Thread costructor
		@param observer registered <code>ServerObserver</code>
		@param rq <code>Client</code> request
	*/

	public batchCheckThread(ServerObserver observer, Request rq)
	throws SQLException {
		this.observer = observer;
		request = rq;
		xwPort = rq.highwayPort;
		xwHost = rq.highwayHost;
		xwDb = rq.highwayDb;
		xwUser = rq.highwayUser;
		xwPassword = rq.highwayPwd;
		selId = rq.readStringParameter("selid", "");
		reversePosition = rq.readStringParameter("revSel", "").equals("1");
		requestEncoding = rq.rq.getCharacterEncoding();
		theXmlns = rq.readStringParameter("xmlns",
			"xmlns:xw=\"http://www.3di.it/ns/xw-200203121136\"");
		// battere il chiodo della mappa dei DTD
		DocEdit.getDTD(request, xwDb);
	}

	/**
		Store status (called in Broker error situation)
		@param s extra message to store
	*/

	public void storeStatus(String s) {
		// Each observer call is skipped when no observer was supplied.
		if (observer != null)
			observer.storeStatus(s);
	}

	/**
		Update processed doc number <code>nDoc</code>
		@param nDoc processed doc number
	*/

	public void updateDoc(int nDoc) {
		if (observer != null)
			observer.updateDoc(nDoc);
	}

	/**
		Open filling stat table
		@param nStat filling entries number
	*/

	public void openStat(int nStat) {
		if (observer != null)
			observer.openStat(nStat);
	}

	/**
		Stores stat table content
		@param content stat table content
	*/

	public void addContent(String content) {
		if (observer != null)
			observer.addContent(content);
	}


	/**
	 * Wraps one HTML-escaped value in an <unchecked> element named after the element or attribute
	 * it belongs to.
	 */
	void addUncheckedElement( StringBuffer result, String attrName, String value) {
			result.append("<unchecked name=\"" + attrName + "\">\n");
			result.append(Text.tohtml(value));
			result.append("</unchecked>\n");
	}
	void scanElements(Node node, StringBuffer result) {
		if (node.hasChildNodes()) {
			NodeList nodeList = node.getChildNodes();
			for (int k = 0; k < nodeList.getLength(); k++) {
				Node child = nodeList.item(k);
				// A start PI opens a run of sibling values that ends at the stop PI or at the last
				// child, and the joined values are recorded under the parent's name; the outer
				// loop does not skip those siblings, so they are also scanned recursively.
				if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && child.getNodeName().compareTo(elementStartErrorPIName) == 0) {
					if (k < nodeList.getLength()-1) {
						StringBuffer theValue = new StringBuffer("");
						// raccoglie i valori fino alla PI di chiusura
						for (int childIndex = k + 1; childIndex < nodeList.getLength()&&(nodeList.item(childIndex).getNodeType() != Node.PROCESSING_INSTRUCTION_NODE || nodeList.item(childIndex).getNodeName().compareTo(elementStopErrorPIName) != 0); childIndex++) {
							
							theValue.append(nodeList.item(childIndex).getNodeValue());
						}
						addUncheckedElement(result,  child.getParentNode().getNodeName(),theValue.toString());
					}
				} else {
					scanElements(child, result);
				}
			}
		}
	}
	/**
	 * Uses the nearest preceding element sibling, skipping other PIs, or the parent when text,
	 * another node type or the start of the list comes first; for <a x="1"/><?xw-ac ...?> it
	 * returns x of a.
	 */
	String getUncheckedAttributeValue(Node piNode, String attributeName) {
		Node node = piNode;
		// cerca all'indietro il primo elemento fratello, saltando le PI
		do {
			 node= node.getPreviousSibling();
			 if (node == null || (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)) {
				 return piNode.getParentNode().getAttributes().getNamedItem(attributeName).getNodeValue();
			 }
		} while (node.getNodeType() != Node.ELEMENT_NODE);
		return node.getAttributes().getNamedItem(attributeName).getNodeValue();
	}

	void scanAttributes(Node node, StringBuffer result) {
		if (node.hasChildNodes()) {
			NodeList nodeList = node.getChildNodes();
			for (int k = 0; k < nodeList.getLength(); k++) {
				Node child = nodeList.item(k);
				if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && child.getNodeName().compareTo(attributeErrorPIName) == 0) {
					String PIValue = child.getNodeValue();
					// The attribute name lies between the first '@' and the first ':' of the PI
					// data, so data "p@id:q" gives id.
					String attributeName = PIValue.substring(PIValue.indexOf('@')+1,PIValue.indexOf(':'));
					addUncheckedElement(result, attributeName ,getUncheckedAttributeValue(child, attributeName));
				} else {
					scanAttributes(child, result);
				}
			}
		}
	}

	String checkDoc(Document theDocument, String nrecord) {
		StringBuffer result = new StringBuffer();
		Node root = theDocument.getDocumentElement();
		// Attribute findings are appended before element findings inside each record's block.
		result.append( "\n<iu nrecord=\""+nrecord +"\">\n");
		scanAttributes(root, result);
		scanElements(root, result);
		result.append( "\n</iu>");
		return result.toString();
	}

	void logException(Exception e) {
		log.error("apps.batchCheckThread.logException(): got exception:", e);
		// The message and stack trace are HTML-escaped before reaching the observer status.
		storeStatus("\n" + Text.tohtml(e.toString()));
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bOut));
		storeStatus("\n" + Text.tohtml(bOut.toString()));
	}

	public void run() {
		try {
			broker= new Broker();
			xwConn = broker.acquireConnection(xwHost, xwPort, xwDb,
				xwUser, xwPassword, -1);
				broker.Connect(xwConn, xwHost, xwPort, xwDb, -1,
				xwUser, xwPassword);
			broker.notifyUser(xwConn, request.rq.userName, request.rq.userAddr);
			QueryResult qr = broker.getQuery(xwConn, xwDb,
			selId);
			openStat(qr.elements);
			for (int docIndex = 0; docIndex < qr.elements; docIndex++)
			{
				updateDoc(docIndex + 1);
				try {
					// Positions sent to the broker are 1-based; in reverse mode with 5 elements,
					// docIndex 0 asks for position 5 and docIndex 4 for position 1. Flag 16 is
					// added only when revSel is 1.
					XMLCommand theCommand = new XMLCommand(
						10,
						0x22 | (reversePosition ? 16 : 0),
						selId, (reversePosition) ?(qr.elements - 1 - docIndex + 1) : (docIndex + 1)
					);
					String xresponse = broker.XMLCommand(xwConn, xwDb,
					theCommand.toString());
					String theLock = XMLCommand.getLockCode(xresponse);
					int start = XMLCommand.getBstContentStartOffset(xresponse);
					int stop = XMLCommand.getBstContentStopOffset(xresponse);
					if (start >= 0 && stop > 0) {
						String theContent= xresponse.substring(start, stop);
						// Resynchronises the loop to the num the server reports; in reverse mode
						// with 5 elements, num 5 gives docIndex 0, and the index later passed to
						// getNumDoc and getTitles is again 4, that is num minus 1.
						docIndex =  Integer.parseInt(XMLCommand.getDval(xresponse,"num")) -1;
						if (reversePosition) { 
							docIndex = qr.elements - 1 - docIndex;
						}
						// A lock returned with the document is released at once by document
						// number; an unlock failure is only logged so checking continues.
						if (theLock.length() > 0) {
							int docNumber =
								broker.getNumDoc(xwConn, xwDb, qr, (reversePosition ?(qr.elements - 1 - docIndex) : (docIndex)));
							XMLCommand unlockCommand = new XMLCommand(docNumber, theLock);
							try {
	    						broker.XMLCommand(xwConn, xwDb,
		    							unlockCommand.toString());
							} catch (SQLException e) {
								log.error("apps.batchCheckThread.run(): got exception with command '" + unlockCommand.toString() + "'", e);	
							}
						}
						Document theDocument;
						try {
							try {
								// The DTD text follows the XML declaration. The declaration is
								// added, in the request encoding, when the content does not start
								// with one, and the whole text is encoded with that same encoding.
								theDocument = XMLDocument.createDocument(((theContent.startsWith("<?xml ")) ?
										DocEdit.getDTD(request, xwDb) + theContent
										: "<?xml version=\"1.0\" encoding=\"" + requestEncoding + "\"?>\r\n" + DocEdit.getDTD(request, xwDb) + theContent
									).getBytes(requestEncoding));
							} catch (SAXParseException e) {
								// When the parser message contains xw after its first character,
								// the xmlns parameter is added to the root element and parsing is
								// tried once more.
								if (e.getMessage().indexOf("xw") > 0) {
									theContent = Doc.addRootAttribute(theContent, 0, theContent.length(), theXmlns);
									theDocument = XMLDocument.createDocument(((theContent.startsWith("<?xml ")) ? 
											DocEdit.getDTD(request, xwDb) + theContent
											: "<?xml version=\"1.0\" encoding=\"" + requestEncoding + "\"?>\r\n" + DocEdit.getDTD(request, xwDb) + theContent
											).getBytes(requestEncoding));
								} else {
						 			logException(e);
									throw e;
								}
							}
						} catch (Exception e) {
					 			// Any parse failure, including a failed retry, is wrapped in an
					 			// SQLException with code 1800, which the per-document catch logs
					 			// before moving to the next document.
					 			logException(e);
								throw new SQLException(e.getMessage(),"Unknown", 1800);
						}

						// Fetches the NRECORD title of the same document to label its <iu> block.
						Vector v = broker.getTitles(xwConn, xwDb, qr, (reversePosition ?(qr.elements - 1 - docIndex) : (docIndex)), 1, "NRECORD");
						addContent(checkDoc(theDocument, ((Title) (v.firstElement())).getTitle()));
					} else {
						// A reply without content ends the loop.
						docIndex = qr.elements - 1;
					}
					updateDoc(docIndex +1);
				} catch (SQLException e) {
					logException(e);
				}
			} // for
		} catch (Throwable t) {
				// Show any other Exception
				storeStatus("\n" + Text.tohtml(t.toString()));
				log.error("apps.batchCheckThread.run(): got exception:", t);
		} finally {
			if (observer != null)
				observer.end();
			// Release broker connection, if possible
			if (broker != null && xwConn >= 0) {
				try {
					broker.releaseConnection(xwConn);
				} catch (SQLException e2) {
				} finally {
					xwConn = -1;
				}
			}
	    }
	}
}
