package it.quarozo.apps.generic;

import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Adds values taken from other documents or server keys onto a document's XML, matching on
 * attribute values it reads from that XML.
 */
public class Projection {

  private Request _request;
  private Response _response;
  private static Log log = LogFactory.getLogger (Projection.class);

  /**
   * Class to project data from the server to web pages
   * using docs xml.
   * Can be read a value from xml document and add an informations to xml
   * using another server key, that contains values like a read ones.
   */
  public Projection( Request request, Response response ) {
    _request = request;
    _response = response;
  }

  /**
   * Add a frequence key counted to an xml
   * @param document: xml document to read from and write to
   * @param db: database where count frequence
   * @param keyName: key where count frequence of attributes
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param writeElemName: name of element where add frequence count
   * @param writeAttrName: name of the attribute holding frequence count
   * @throws SQLException
   * @throws IOException
   */
  public void addFrequenceKey(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String writeElemName, String writeAttrName ) throws SQLException, IOException {
    // A threshold of -1 turns off filtering, so any valid count is written.
    addFrequenceKey( document, db, keyName,
        readElemName, readAttrName,
        writeElemName, writeAttrName,-1  );
  }

  /**
   * Add a frequence key counted (only if count >= threshold when threshold >= 0) to an xml 
   * @param document: xml document to read from and write to
   * @param db: database where count frequence
   * @param keyName: key where count frequence of attributes
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param writeElemName: name of element where add frequence count
   * @param writeAttrName: name of the attribute holding frequence count
   * @param threshold: used like minimum count of attribute 
   */
  public void addFrequenceKey(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String writeElemName, String writeAttrName, int threshold ) throws SQLException, IOException {

    if (document == null) {
      return;
    }
    
    // Get value
    String attrVal = document.getAttributeValue( 
      "//" + readElemName + "/@" + readAttrName );
    
    if ( attrVal == null ) {
      log.warn( "it.quarozo.apps.generic.Projection" +
        " -> method addFrequency : attribute not found\n" );
      return;
    }
    
    // Freq count attr
    int freq = _request.connessione.getBroker().getFrequency(
        _request.connessione.getConnection(),db, "TABELLA",
        keyName, attrVal, 1 );

    // Write freq
    if ( freq != -1 && ( ( threshold >= 0 && freq >= threshold ) || (threshold < 0) ) ) {
      // Only the first element named writeElemName receives the count.
      Element el = ( Element ) document.selectSingleNode( "//" + writeElemName );
      el.addAttribute( writeAttrName, Integer.toString( freq ) );
    }
  }

  /**
   * Add attrbutes to element value using another server key, filtered
   * using specified values contained in xml read
   * @param document: xml document to read from and write to
   * @param db: database of the joined documents
   * @param keyName: key with values to filter attributes that will be added
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param joinElemName: element of the joined document whose text is added
   * @param writeElemName: name of element to write attribute
   * @param writeAttrName: name of the attribute to be written
   * @throws IOException
   * @throws Exception
   */
  public void addAttributesToElement(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String joinElemName,
      String writeElemName, String writeAttrName ) throws Exception, IOException {

    if (document == null) {
      return;
    }
    
    // Get attrs
    List attributes = document.selectNodes( "//" + readElemName + "/@" + readAttrName );
    for ( int i = 0; i < attributes.size(); i++ ) {

      Attribute attribute = (Attribute)attributes.get( i );
      if ( attribute != null ) {

        String attrVal = attribute.getValue();
      
        // Empty values are skipped rather than searched.
        if ( attrVal.length() == 0 ) 
          continue;
        
        // Search
        String query = "[" + keyName + "]=" + attrVal ;
        QueryResult result = _response.Search( _request, query, null, "", 0, 0 );
        
        // Each value must match exactly one document. Any other count logs an error and abandons
        // the remaining attributes, while those already processed keep their new attributes.
        if ( result.elements == 1 ) {
          // Get attribute val
          Doc resultDoc = _response.getDoc( _request, db, result, 0, "(hl:0)" );
          XMLDocumento resultDocument = new XMLDocumento( resultDoc.XML() );
          Element el = (Element) resultDocument.selectSingleNode( "//" + joinElemName );
                  
          String elemVal = el.getText();      
          // The target element is chosen by carrying the same readAttrName value that was read, so
          // read and write elements must share that attribute.
          Element writeEl = (Element) document.selectSingleNode( "//" + writeElemName + "[@" +
            readAttrName + "=\"" + attrVal + "\"]" );
          writeEl.addAttribute( writeAttrName, elemVal );

          // Add physicalDoc = number-1
          writeEl.addAttribute( "physDoc", Integer.toString( resultDoc.numDoc - 1 ) );
        } else {
          log.error( "it.quarozo.apps.generic.Projection" +
            " -> method addAttributesToElement : only one document expected \n" );
          return;
        }
      }
    }

  }

  /**
   * Add attrbutes to element value using another server key
   * if joinAttrName equals null then search for title, 
   * else search for attribute
   * @param document: xml document to read from and write to
   * @param db: database of the joined documents
   * @param keyName: key with values to filter attributes that will be added
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param joinElemName: element (or title) of the joined document
   * @param joinAttrName: attribute of the joined element, or null
   * @param writeElemName: name of element to write attribute
   * @param writeAttrName: name of the attribute to be written
   * @throws Exception
   */
  public void addAttributesToElement(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String joinElemName, String joinAttrName,
      String writeElemName, String writeAttrName ) throws Exception {

    // Defaults addPhysDoc to 0, so no physDoc attribute is added.
    addAttributesToElement( document, db, keyName,
        readElemName, readAttrName,
        joinElemName, joinAttrName,
        writeElemName, writeAttrName, 0 );
  }
  
  /**
   * Add attrbutes to element value using another server key
   * if joinAttrName equals null then search for title, 
   * else search for attribute
   * if addPhysDoc != 0 then also add physical doc number
   * @param document: xml document to read from and write to
   * @param db: database of the joined documents
   * @param keyName: key with values to filter attributes that will be added
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param joinElemName: element (or title) of the joined document
   * @param joinAttrName: attribute of the joined element, or null
   * @param writeElemName: name of element to write attribute
   * @param writeAttrName: name of the attribute to be written
   * @param addPhysDoc: whether to add the physical doc number
   * @throws Exception
   */
  public void addAttributesToElement(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String joinElemName, String joinAttrName,
      String writeElemName, String writeAttrName, int addPhysDoc ) throws Exception {

    if (document == null) {
      return;
    }
    
    // Get values
    List attributes = document.selectNodes( "//" + readElemName + "/@" + readAttrName );
    for ( int i = 0; i < attributes.size(); i++ ) {

    	Attribute attribute = (Attribute)attributes.get( i );
    	if ( attribute != null ) {

    		String attrVal = attribute.getValue();
    		if ( attrVal.length() == 0 ) 
    			continue;
        
    		// Search
    		String query = "[" + keyName + "]=" + attrVal ;
    		QueryResult result = _response.Search( _request, query, null, "", 0, 0 );
        
    		if ( result.elements == 1 ) {
          
    			String elemVal;
    			int physNumDoc;
    			
    			// With no join attribute, the first title of the match supplies both text and
    			// document number. Its docNumber is used as is, while the document path below
    			// subtracts 1.
    			if ( joinAttrName == null ) {     
    				Vector titles = _request.connessione.getBroker()
    				.getTitles( _request.connessione.getConnection(), db, result, 0, 1, joinElemName );
    				Title titolo = ( Title ) titles.elementAt(0);
    				elemVal = titolo.getTitle();
    				physNumDoc = titolo.docNumber();
    			} else {
    				Doc resultDoc = _response.getDoc( _request, db, result, 0, "(hl:0)" );
    				// For example, numDoc 5 gives physDoc 4.
    				physNumDoc = resultDoc.numDoc - 1;
    				XMLDocumento resultDocument = new XMLDocumento( resultDoc.XML() );
    				elemVal = resultDocument.getAttributeValue( 
    						"//" + joinElemName + "/@" + joinAttrName );
    			}
          
    			Element writeEl = (Element) document.selectSingleNode( "//" + writeElemName + "[@" +
    					readAttrName + "=\"" + attrVal + "\"]" );
    			writeEl.addAttribute( writeAttrName, elemVal );
    			// Add physicalDoc = number-1
    			if (addPhysDoc != 0) {
    				writeEl.addAttribute( "physDoc", Integer.toString( physNumDoc ) );
    			}
    		} else {
    			log.error( "it.quarozo.apps.generic.Projection" +
    					" -> method addAttributesToElement : only one document expected \n" );
    			return;
    		}
    	}
    }
  }  

  /**
   * Add elements with attributes using another server key
   * search for the joined element's text, 
   * create an element named 'writeElemName' and merge it to 'writeElemParentName' with attribute
   * add physicalDoc = number-1
   * ex.
   * <total><elem attr="val"/><elem attr="2val"/></total>
   * @param document: xml document to read from and write to
   * @param db: database of the joined documents
   * @param keyName: key with values to filter the joined documents
   * @param readElemName: name of element to read attribute
   * @param readAttrName: name of the attribute to be read
   * @param joinElemName: element of the joined document whose text is added
   * @param writeElemParentName: name of the parent of the new elements
   * @param writeElemName: name of the new elements
   * @param writeAttrName: name of the attribute to be written
   * @throws Exception
   */
  public void addElementWithAttributes(
      XMLDocumento document, String db, String keyName,
      String readElemName, String readAttrName,
      String joinElemName,
      String writeElemParentName,
      String writeElemName, String writeAttrName ) throws Exception {
    
    if (document == null) {
      return;
    }

    // Get values
    String attrVal = document.getAttributeValue( 
    			"//" + readElemName + "/@" + readAttrName );
      
    // Search
    String query = "[" + keyName + "]=" + attrVal ;
    QueryResult result = _response.Search( _request, query, null, "", 0, 0 );
        
    // Every matching document adds one new element, all appended under the first element named
    // writeElemParentName.
    for (int i = 0; i < result.elements; i++) {
      Doc resultDoc = _response.getDoc( _request, db, result, i, "(hl:0)" );
      XMLDocumento resultDocument = new XMLDocumento( resultDoc.XML() );
      Element el = (Element) resultDocument.selectSingleNode( "//" + joinElemName );     
      
      String elemVal = el.getText();
      
      Element parentEl = (Element) document.selectSingleNode( "//" + writeElemParentName );
      Element newEl = DocumentHelper.createElement( writeElemName );
      newEl.addAttribute( writeAttrName, elemVal );
      parentEl.add( newEl );

      // Add physicalDoc = number-1
      newEl.addAttribute( "physDoc", Integer.toString( resultDoc.numDoc - 1 ) );
    }

  }
          
  
}
