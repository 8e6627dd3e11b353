/*
 * Static helpers that read and build W3C DOM trees with Xerces: they parse bytes or streams with
 * external entities switched off, create empty documents, and serialize to strings, writers or
 * streams. Nodes are addressed by element name plus a zero-based position among same-named
 * siblings, given either as String[]/int[] pairs (findElement, readValue, writeValue) or as dotted
 * strings such as "a.b[1].@id" (addElement creates, getNode looks up). Writes create any missing
 * intermediate elements, while reads return null or "" instead. Failures while building content
 * are reported as SQLException carrying one of the vendor codes below.
 */
package it.quarozo.util;

import it.quarozo.broker.XMLCommand;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//************************************************************************//
//*********************** General XML-DOM routines ***********************//
//************************************************************************//

public class XMLDocument {
    /**
     * In the code here, only addElement uses it, to log the positions before rejecting a bad
     * text-node path.
     */
    protected static Log log = LogFactory.getLogger(Class.class);

	/**
	 * Vendor codes for the SQLExceptions thrown here: the base plus an offset, so 1600 to 1604.
	 */
	private static final int XMLDocument_BASEERROR = 1600; 
	private static final int XMLDocument_BADINDEXORPOSITIONFORTEXTNODE = XMLDocument_BASEERROR + 0;
	private static final int XMLDocument_UNEXPECTEDTEXTNODEMAPPINGNEWLINES = XMLDocument_BASEERROR + 1;
	private static final int XMLDocument_UNKNOWNSYNTAXINELEMENTNAME = XMLDocument_BASEERROR + 2;
	private static final int XMLDocument_CREATEDOCUMENTFRAGMENT = XMLDocument_BASEERROR + 3;
	private static final int XMLDocument_COPYNODE = XMLDocument_BASEERROR + 4;

	/**
	 * Every parser factory below sets both features to false, so external entities are never
	 * fetched while parsing.
	 */
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	
	/**
	 * Walks children from last to first because removing a child shifts the later entries of the
	 * live NodeList. A matching child is removed without searching its subtree; every other child
	 * is searched recursively. A null nodeName matches any name.
	 */
	public static void removeChilds(Node node, int nodeType, String nodeName ) {
		if (!node.hasChildNodes()) return;

		NodeList nodeList = node.getChildNodes();
		for(  int i= nodeList.getLength()-1 ; i>=0 ; --i ) {
			Node child = nodeList.item(i);
			if ( child.getNodeType() == nodeType &&
				( nodeName == null || child.getNodeName().compareTo(nodeName)==0 ) )
				node.removeChild(child);
			else
				removeChilds( child, nodeType, nodeName );
		}
	}
	
/**
 * Depth-first, pre-order collection; the start node itself is included when it matches.
 */
private static void findElements(Vector result, Node node, short nodeType, String nodeName) {
		if ( node.getNodeType() == nodeType && ( nodeName == null || nodeName.compareTo( node.getNodeName() )==0 ) ) {
			result.add(node);
		}
		if (!node.hasChildNodes()) return;
		NodeList nodeList = node.getChildNodes(); 
		for (int i = 0; i < nodeList.getLength(); i++ ) {
			findElements(result, nodeList.item(i), nodeType, nodeName );
		}
	}

	public static Vector findElements(Node start, short nodeType, String nodeName) {
		Vector result = new Vector();
		findElements(result, start, nodeType, nodeName);
		// Returns null instead of an empty Vector, so callers must check for null.
		return result.size() > 0 ? result : null;
	}	

	/**
	 * pos[j] is the zero-based index among element children named path[j], so pos must be at least
	 * as long as path. When add is true, missing elements are appended at each level.
	 */
	public static Node findElement(Node node, String[] path, int[] pos, boolean add) {
		Node nextNode = null;
		int i, j, targetPos;
		
				// for each level in the path
		for ( j = 0; j < path.length; ++j ) {
			// search or simulate search the target child node and its position
			targetPos = 0;
			if ( node.hasChildNodes() ) {
				NodeList nodeList = node.getChildNodes();
				for ( i=0; i < nodeList.getLength(); ++i ) {
					nextNode = nodeList.item(i);
				    if (
				    ( nextNode.getNodeType()==Node.ELEMENT_NODE ) &&
					    ( path[j].compareTo(nextNode.getNodeName()) == 0 ) &&
					    	( targetPos++ == pos[j]) ) {
					        break;
					}
				} // for i<nodeList.getLength()
			} // if ( node.hasChildNodes() )

			if (targetPos <= pos[j] && add==false)
				return null;
				// for each nonexistant child node
			for (i = targetPos; i<=pos[j]; ++i)
				nextNode = node.appendChild( node.getOwnerDocument().createElement(path[j]) );
			node = nextNode;
		} // for j < path.length
		return node;
	} // findElement(path: String[])


	/**
	 * Only the first direct TEXT_NODE child counts; CDATA sections and text inside nested elements
	 * are ignored, and "" is returned when there is none.
	 */
	public static String readValue(Node node) {
		NodeList nodeList = node.getChildNodes();
		for ( int i=0; i < nodeList.getLength(); ++i)
			if ( nodeList.item(i).getNodeType() == Node.TEXT_NODE )
				return nodeList.item(i).getNodeValue();
		return "";
	} // readValue(node: Node)


	/**
	 * newLine maps an element name to the name of an empty element that stands for each line break
	 * in value. Example: value "ab\r\ncd" on <p> with {p: "br"} gives text "ab", <br/>, text "cd".
	 * Returns false, changing nothing, when there is no mapping, no '\n', or newLine is null.
	 */
	static boolean checkNewLine(Hashtable newLine, String value, Node node, Node next) {
		String nlElem;
		int s = 0, e = value.indexOf("\n");
		
		 if ( newLine == null || e < 0 || (nlElem = (String) newLine.get(node.getNodeName())) == null ) return false;
		while( true ) {
			// Stepping back over '\r' keeps it out of the text; the step at the end then skips two
			// characters instead of one.
			if ( e > 0 && value.charAt(e-1)=='\r' ) --e;
			if( e > s || e < 0 ) {
				// When e is negative this takes the rest of value, the part after the last line
				// break.
				String nval = ( e > 0 ? value.substring(s, e ) : value.substring(s, value.length() ) );
				if( next != null )
					node.insertBefore( node.getOwnerDocument().createTextNode( nval ), next);
				else
					node.appendChild( node.getOwnerDocument().createTextNode( nval ) );
			}
			if ( e < 0 ) return true;

			if( next != null )
				node.insertBefore( node.getOwnerDocument().createElement(nlElem), next );
			else
				node.appendChild( node.getOwnerDocument().createElement(nlElem) );
			s = e + ( value.charAt(e)=='\n' ? 1:2 );
			e = value.indexOf("\n", s);
		}
	} // checkNewLine(nl: Hashtable, value: String, node: Node)
	
	/**
	 * Uses findElement with add=false, so a missing path yields "" and the tree is never changed.
	 */
	public static String readValue(Node node, String[] path, int[] pos) {
		// see if the element exists...
		node = findElement(node, path, pos, false);
		return ( node != null ? readValue(node) : "" );
	} // readValue(node: Node, path: String[], pos: int[])


	/**
	 * Replaces the value of the first text child only. An element mapped in newLine must not
	 * already hold text, which raises vendor code 1601. Otherwise the value is split by
	 * checkNewLine or added as one text node.
	 */
	public static void writeValue(Node node, String value, Hashtable newLine ) throws DOMException, SQLException {
		NodeList nodeList = node.getChildNodes();
		
		for ( int i = 0; i < nodeList.getLength(); ++i )
			if ( nodeList.item(i).getNodeType() == Node.TEXT_NODE ) {
			    if( newLine != null && newLine.get( node.getNodeName()) != null )
					throw new SQLException( "unexpected text node mapping newlines at element '" + node.getNodeName() + "'", "Unknown", XMLDocument_UNEXPECTEDTEXTNODEMAPPINGNEWLINES );
				nodeList.item(i).setNodeValue(value);
				return;
			}
		if( !checkNewLine( newLine, value, node, null ) )
			node.appendChild( node.getOwnerDocument().createTextNode( value ) );
	} // writeValue(node: Node, value: String, newLine: Hashtable)

	public static void writeValue(Node node, String value) throws DOMException, SQLException {
		writeValue(node, value, null);
	} // writeValue(node: Node, value: String)

	public static void writeValue(Node node, String[] path, int[] pos, String value) throws DOMException, SQLException {
		// Missing elements along the path are created, and no newline mapping is applied.
		writeValue(findElement(node, path, pos, true), value);
	} // writeValue(node: Node, String[] path, int[] pos, String value)

	/**
	 * Throws ClassCastException when node is not an Element.
	 */
	public static String readAttribute(Node node, String attrName) {
		return ( (Element) node ).getAttribute(attrName);
	} // readAttribute(node: Node, String attrName)

	public static void writeAttribute(Node node, String name, String value) {
		( (Element) node ).setAttribute(name, value);
	} // writeAttribute(node: Node, String name, String value)

	/**
	 * With deletePrevious, CDATA children are removed before the new section is appended; text and
	 * element children are kept.
	 */
	public static void writeCDataSection(Node node, String value, boolean deletePrevious) {
		if( deletePrevious ) {
			NodeList todel = node.getChildNodes();
			for(int i = 0; i < todel.getLength(); ++i )
				if( todel.item(i).getNodeType() == Node.CDATA_SECTION_NODE )
					node.removeChild( todel.item(i) );
		}
		CDATASection cds = (CDATASection)node.getOwnerDocument().createCDATASection(value);
		node.appendChild( cds );
	}

	/**
	 * Makes a shallow copy of v owned by document, without children or attributes. Node kinds not
	 * listed, such as attributes or document nodes, raise vendor code 1604.
	 */
	static Node buildNode(Node v, Document document) throws SQLException {
		switch ( v.getNodeType() ) {	//<!> incomplete list
		    case org.w3c.dom.Node.COMMENT_NODE:
				return (Comment) document.createComment(((Comment)v).getData());
			case org.w3c.dom.Node.ELEMENT_NODE:
			    return document.createElement( v.getNodeName() );
			case org.w3c.dom.Node.TEXT_NODE:
			    return document.createTextNode( ((org.w3c.dom.Text)v).getData() );
			case org.w3c.dom.Node.CDATA_SECTION_NODE:
			    return document.createCDATASection( ((CDATASection)v).getData() );
		    case org.w3c.dom.Node.ENTITY_REFERENCE_NODE:
				return document.createEntityReference(v.getNodeName());
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				return document.createProcessingInstruction( ((ProcessingInstruction)v).getTarget(), ((ProcessingInstruction)v).getData() );
		}

        throw new SQLException( "copyNode: NodeType unknown " + v.getNodeType() , "Unknown", XMLDocument_COPYNODE );
	}
	/**
	 * Deep-copies prev, a node from another document, under parent as its last child. Attributes
	 * are copied by name and value through setAttribute, and children are then copied recursively
	 * in order.
	 */
	static void copyNode(Node parent, Node prev) throws SQLException {
		Node cv = buildNode( prev, parent.getOwnerDocument() );
		if( prev.hasAttributes() && prev.getNodeType() == Node.ELEMENT_NODE  ) {
			NamedNodeMap nnmv = prev.getAttributes();
    		for( int k=0; nnmv != null && k < nnmv.getLength() ; ++k )
	    		((Element)cv).setAttribute(nnmv.item(k).getNodeName(), nnmv.item(k).getNodeValue() );
		}
		parent.appendChild( cv );
		
		NodeList nl = prev.getChildNodes();
		for(int c=0; c < nl.getLength(); ++c)
    		copyNode(cv, nl.item(c));
	}

	/**
	 * Wraps value in a synthetic root element, parses it, and copies each top-level node of the
	 * result under root. An empty value changes nothing, and a parse failure raises vendor code
	 * 1603.
	 */
	public static void writeFragment(Node root, String value, boolean deletePrevious) throws SQLException {
		if( value.equals("") ) return;
		
		String tmp;
		String encoding = XMLCommand.getEncoding( value );
		// The declared encoding is whatever XMLCommand.getEncoding returns for value, otherwise
		// the platform default. getBytes uses the same choice, so the declaration matches the
		// bytes.
		String declared = encoding == null ? Charset.defaultCharset().name() : encoding;
		tmp = "<?xml version=\"1.0\" encoding=\"" + declared + "\"?><fictitious_root>"+value+"</fictitious_root>";
		Document d = null;
		
		try {
			d = XMLDocument.createDocument( encoding == null ? tmp.getBytes() : tmp.getBytes(encoding) );
		} catch( Exception e ) { throw new SQLException( "createDocumentFragment:" + e.getMessage(), "Unknown", XMLDocument_CREATEDOCUMENTFRAGMENT ); }
		try {
		    if( deletePrevious ) {
				NodeList todel;
				boolean hascdata = false;
				// Runs repeated passes over the live child list, since each removal shifts later
				// children down. It stops once the list is empty or a CDATA child has been seen;
				// CDATA children themselves are never removed.
				while( (todel = root.getChildNodes()).getLength() != 0 && !hascdata )
					for(int i = 0; i < todel.getLength(); ++i ) {
						if( todel.item(i).getNodeType() == Node.CDATA_SECTION_NODE )
							hascdata = true;
						if( todel.item(i).getNodeType() != Node.CDATA_SECTION_NODE )
					    	root.removeChild( todel.item(i) );
					}
			}
			NodeList el = d.getDocumentElement().getChildNodes();
			for(int i = 0; i < el.getLength(); ++i )
		    	copyNode(root, el.item(i));
        } catch( Exception e ) { throw new SQLException( "copyDocumentFragment:" + e.getMessage(), "Unknown", XMLDocument_CREATEDOCUMENTFRAGMENT ); }
	}
	
	public static void addElement(Node node, String path, String value, Hashtable newLine) throws SQLException {
		Node next = null;
		int index, bracket, stop, pos, indexPos, posPos;

		indexPos = 0;
		for (;;) {
			posPos = path.indexOf('.', indexPos);
			String item = path.substring(indexPos, posPos < 0 ? path.length() : posPos), name;
			// writeAttribute
			if( item.charAt(0) == '@' ) {
				writeAttribute(node, path.substring(indexPos+1), value);
				return;
			}
			else if( item.charAt(0) == '$' ) {
				if ( item.equals("$cdata") ) {
						writeCDataSection( node, value, true);
					return;
				} else if( item.equals("$fragment") ) {
					    writeFragment( node, value, true );
						return;
				} else
					throw new SQLException("unknown syntax '" + item + "'", "Unknown", XMLDocument_UNKNOWNSYNTAXINELEMENTNAME);
			}
			
			// test if indexed name "name[pos]"
			if ( (bracket = item.indexOf('[')) >= 0) {
				stop = item.indexOf(']', bracket);
				pos = Integer.parseInt( item.substring(bracket+1, stop) );
				name = item.substring(0, bracket);
			} else {
				pos = 0;
				name = item;
			}

			// indexPos is reused here as the match counter; the path offset is recomputed from
			// posPos at the end of each level.
			indexPos = 0;
			next = null;
			// search or simulate search the target child node and its position
			if ( node.hasChildNodes() ) {
				NodeList nodeList = node.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); ++i ) {
					next = nodeList.item(i);
				    // With a leading "[", bracket is 0 and name is empty, so every child, whatever
				    // its type, counts toward the position.
				    if (
				    	( bracket == 0 || next.getNodeType()==Node.ELEMENT_NODE &&
						name.compareTo(next.getNodeName()) == 0 ) &&
						( indexPos++ == pos ) ) {
						break;
					}
				}
			}
			if (bracket == 0) {
				// A text-node segment followed by more path, or one whose position lies beyond the
				// next free slot, is rejected with vendor code 1600.
				if ( posPos > 0 || indexPos + 0 < pos ) {
                     log.error("pos="+posPos+" elementIndex="+indexPos+" childPos="+pos);
					throw new SQLException("Bad index or position for text node '" + path + "'", "Unknown", XMLDocument_BADINDEXORPOSITIONFORTEXTNODE);
				}
				// With fewer than pos+1 children a text node is appended; otherwise the value of
				// the pos-th child is replaced. value is set to null so the final writeValue is
				// skipped.
				if ( next == null || indexPos <= pos )
					node.appendChild( node.getOwnerDocument().createTextNode(value) );
				else
					next.setNodeValue(value);
				value = null;
				break;
			}
			// for each nonexistant child node
			for (index = indexPos; index <= pos; ++index) {
				next = node.appendChild( node.getOwnerDocument().createElement(name) );
			}
		
			if (posPos < 0) break;
			node = next;
			indexPos = posPos + 1;
		} // for each level

		// Reached only for an element path; the last element receives the value, split at newlines
		// when newLine maps its name.
		if( value != null )
			writeValue( next, value, newLine );

	} // addElement(node: Node, path: String)

	public static void addElement(Node node, String path, String value) throws SQLException {
		addElement(node, path, value, null);
	}

	public static Node getNode(Node node, String path) {
		Node next = null;
		int bracket, stop, pos, indexPos, posPos;

		indexPos = 0;
		for (;;) {
			posPos = path.indexOf('.', indexPos);
			String item = path.substring(indexPos, posPos < 0 ? path.length() : posPos), name;
			// attribute
			if( item.charAt(0) == '@' ) {
				return ((Element)node).getAttributeNode( item.substring(1, item.length()) );
			}
			
			// test if indexed name "name[pos]"
			if ( (bracket = item.indexOf('[')) > 0 ) {
				stop = item.indexOf(']', bracket);
				pos = Integer.parseInt( item.substring(bracket+1, stop) );
				name = item.substring(0, bracket);
			} else {
				pos = 0;
				name = item;
			}

			indexPos = 0;
			// search or simulate search the target child node and its position
			if ( node.hasChildNodes() ) {
				NodeList nodeList = node.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); ++i ) {
					next = nodeList.item(i);
				    if (
				    ( next.getNodeType()==Node.ELEMENT_NODE) &&
					    ( name.compareTo(next.getNodeName()) == 0 ) &&
					    	( indexPos++ == pos) )
					    break;
					else
						if( name.equals("$cdata") && next.getNodeType() == Node.CDATA_SECTION_NODE )
							return next;
				}
			}

			if (indexPos <= pos) return null;

			node = next;
			if (posPos < 0) return node;
			indexPos = posPos + 1;
		} // for each level
	}


	/**
	 * Returns "" when the path does not resolve.
	 */
	public static String getValue(Node node, String path) {
		node = getNode(node, path);
		if( node != null )
			return readValue(node);
		else
			return "";
	}

	/**
	 * Depth-first, pre-order search that returns the first node named nodeName; start is compared
	 * whatever its type, but descent goes only through element children.
	 */
	public static Node findNode(Node start, String nodeName)
	{
		if( nodeName.compareTo( start.getNodeName() ) == 0 )
			return start;

		if (!start.hasChildNodes()) return null;
		NodeList nodeList = start.getChildNodes(); 
		for (int i = 0; i < nodeList.getLength(); ++i )
    		if ( nodeList.item(i).getNodeType() == Node.ELEMENT_NODE ) {
				Node n = findNode(nodeList.item(i), nodeName);
				if( n != null) return n;
    		}
    	return null;
	}
	
	/**
	 * Appends the first text value of start and of each descendant element in pre-order, skipping
	 * whitespace-only values. delimiter goes in only when result already holds non-blank text.
	 * Example: <a>x<b>y</b><c> </c><d>z</d></a> with "," gives "x,y,z".
	 */
	public static void concatNodes(Node start, StringBuffer result, String delimiter)
	{
		String val;
		
		if( (val = readValue(start)).trim().length() > 0 ) {
			if( !result.toString().trim().equals("") && delimiter != null) result.append(delimiter);
			result.append(val);
		}
		
		if( !start.hasChildNodes() ) return;
		NodeList nodeList = start.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); ++i )
    		if ( nodeList.item(i).getNodeType() == Node.ELEMENT_NODE )
				concatNodes(nodeList.item(i), result, delimiter );
	}

	/**
	 * Resolves objpath with getNode, then takes the first node named nodeName at or below it; ""
	 * when either step fails.
	 */
	public static String findValue(Node start, String objpath, String nodeName)
	{
		if( (start = getNode(start, objpath)) != null && ( start = findNode(start, nodeName) ) != null )
			return readValue(start);
		else
			return "";
	}


	public static String concatValues(Node start, String objpath, String nodeName, String delimiter)
	{
		if( (start = getNode(start, objpath)) != null && ( start = findNode(start, nodeName) ) != null ) {
			StringBuffer result = new StringBuffer("");
			concatNodes(start, result, delimiter);
			return result.toString();
		} else
			return "";
	}

	/**
	 * Turns a 1-based slash path into the 0-based dotted form used by addElement and getNode.
	 * Example: "a/b[2]/c" appends "a/b[", then 2-1=1, then "]/c", giving "a.b[1].c".
	 */
	public static String encodePath(String path) {
		int b, s = 0;
		StringBuffer r = new StringBuffer();
		
		while( (b = path.indexOf('[', s)) > 0 ) {
			r.append( path.substring(s, b+1) );
			s = path.indexOf(']', b);
			r.append( String.valueOf( Integer.parseInt( path.substring(b+1,s), 10 ) - 1 ) );
		}
		r.append( path.substring(s, path.length() ) );

		return r.toString().replace('/', '.');
	}

	/**
	 * Removes every bracketed index and turns dots into slashes. Example: "a.b[1].c" becomes
	 * "a.b.c", then "a/b/c".
	 */
	private static String translatePath(String coord) {
		int b, s = 0;
		StringBuffer r = new StringBuffer();
		
		while( (b = coord.indexOf('[', s)) > 0 ) {
			r.append( coord.substring(s, b) );
			s = coord.indexOf(']', b) + 1;
		}
		r.append( coord.substring(s, coord.length() ) );

		return r.toString().replace('.', '/');
	}

	public static String coord2xwKey(String xmlRoot, String coord) {
		// Example: xmlRoot "doc" and coord ".a[0].b" give "XML,/doc/a/b".
		return "XML,/"+xmlRoot+translatePath(coord);
	}

	/**
	 * The stream is read by Xerces's DOMParser and the resulting Document is returned.
	 */
	public static Document createDocument(InputStream in) throws SAXException, IOException {
         DOMParser parser = new DOMParser();
         // external entities are not resolved
         parser.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
         parser.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
       parser.parse( new InputSource(in) );
         return parser.getDocument();
	}

	public static Document createDocument(byte[] data) throws SAXException, IOException {
         DOMParser parser = new DOMParser();
         // external entities are not resolved
         parser.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
         parser.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
         parser.parse( new InputSource( new ByteArrayInputStream( data ) ) );
         return parser.getDocument();
	}

	/**
	 * Only checks that data parses, throwing SAXException when it is not well-formed; no tree is
	 * built or returned.
	 */
	public static void parse(byte[] data) throws SAXException, IOException {
      SAXParser parser = new SAXParser();
      // external entities are not resolved
      parser.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
      parser.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
      parser.parse( new InputSource( new ByteArrayInputStream( data ) ) );
	}

	public static Document createDocument(String namespaceURI, String qualifiedName, String publicID, String systemID) {
		DOMImplementationImpl DOM = new DOMImplementationImpl();
		// A DocumentType is attached only when a public or a system id is given.
		DocumentType docType = publicID == null && systemID == null ? null : DOM.createDocumentType(qualifiedName, publicID, systemID) ;
		return DOM.createDocument(namespaceURI, qualifiedName, docType);
	}

	public static Document createDocument(String namespaceURI, String qualifiedName) {
		return createDocument(namespaceURI, qualifiedName, null, null);
	}
	
	public static Document createDocument(String qualifiedName) {
		return createDocument(null, qualifiedName);
	}
	
	/**
	 * Only the document element is serialized, so nodes outside it, such as prolog comments or
	 * processing instructions, are not written.
	 */
	public static String toDocument(Document document, String enc, boolean indent) throws IOException {
		OutputFormat format = new OutputFormat(document, enc, indent);
		StringWriter stringOut = new StringWriter();
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
		// Turns escaped character references back into references, so text holding "&#233;" comes
		// out as written instead of "&amp;#233;".
		return stringOut.toString().replaceAll("&amp;#","&#");
	}

	public static String toDocument(Document document, String enc,
									boolean indent, boolean preserve)
		throws IOException
	{
		OutputFormat format = new OutputFormat(document, enc, indent);
		// preserve sets OutputFormat's preserve-space flag, keeping whitespace text as it is in
		// the tree.
		format.setPreserveSpace(preserve);
		StringWriter stringOut = new StringWriter();
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
		return stringOut.toString().replaceAll("&amp;#","&#");
	}
	
	/**
	 * Serializes a supplied Document into a String using the
	 * DOMImplementationLS class and its LSSerializer.  DOM Level 3
	 * Load and Save must be available for this to work.
	 * 
	 * @param doc the Document to serialize
	 * @return a String containing the serialized Document
	 * @throws ClassNotFoundException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws ClassCastException 			   
	 */

	public String serializeDocument(Document doc) throws ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		DOMImplementationRegistry registry;


	      registry = DOMImplementationRegistry.newInstance();

		DOMImplementationLS impl = 
								 (DOMImplementationLS) registry.getDOMImplementation("LS");

		LSSerializer writer = impl.createLSSerializer();

		return writer.writeToString(doc);
	}

	public static String toDocument(Element element, String enc,
									boolean indent, boolean preserve)
		throws IOException
	{
		// Output format settings come from the element's owner document, but only the element and
		// its subtree are written.
		OutputFormat format = new OutputFormat(element.getOwnerDocument(), enc, indent);
		format.setPreserveSpace(preserve);
		StringWriter stringOut = new StringWriter();
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		serial.serialize(element);
		return stringOut.toString().replaceAll("&amp;#","&#");
	}
	
	public static String toDocument(Element element, boolean indent, boolean preserve) throws IOException {
		// The shorter overloads default to ISO-8859-1, and the one-argument forms also turn on
		// indent and preserve-space.
		return toDocument(element, "ISO-8859-1", indent, preserve);
	}

	public static String toDocument(Element element) throws IOException {
		return toDocument(element, "ISO-8859-1", true, true);
	}
	
	public static String toDocument(Document document, boolean indent, boolean preserve) throws IOException {
		return toDocument(document, "ISO-8859-1", indent, preserve);
	}

	public static String toDocument(Document document) throws IOException {
		return toDocument(document, "ISO-8859-1", true, true);
	}
	
	/**
	 * Writes to the supplied writer or stream without the "&amp;#" rewrite done by the
	 * String-returning overloads.
	 */
	public static void toDocument(Document document, PrintWriter printWriter, String enc, boolean indent)
		throws IOException
	{
		OutputFormat format = new OutputFormat(document, enc, indent);
		XMLSerializer serial = new XMLSerializer(printWriter, format);
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
	}
	
	public static void toDocument(Document document, OutputStream out, String enc, boolean indent)
		throws IOException
	{
		OutputFormat format = new OutputFormat(document, enc, indent);
		XMLSerializer serial = new XMLSerializer(out, format);
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
	}
	
	public static String getDocumentName(Document document) {
		return document.getDocumentElement().getTagName();
	}
	
	/**
	 * Sets or overwrites attributeName on every element named tagName anywhere in the document,
	 * root included, in document order; a DOMException is passed on to the caller.
	 */
	public static void addAttribute(Document document, String tagName, String attributeName, String value) {
		int i;
		NodeList entries;
		Element entry;
		
		entries = document.getElementsByTagName(tagName);
		for (i = 0, entry = (Element)entries.item(i); i < entries.getLength(); entry = (Element)entries.item(++i))
		try {
			entry.setAttribute(attributeName, value);
		} catch(DOMException de) {
			throw de;
		}
	}
}
