/*
 * Renders one stored document as a response. init resolves which record to show, either from a
 * search result or by absolute position in the archive, and fetches it through the broker. It may
 * switch archive and connection when the search is a collection, then keeps the record's XML field
 * in xmlDocument. sendAttributes and sendContent read that state afterwards. The XML goes out
 * either as body content followed by an xw:usr element taken from the UD field, or, when xverb
 * contains asText, escaped into an attribute with an empty body.
 */
package it.quarozo.apps;

import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;
import it.quarozo.util.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

/** Implementa la visualizzazione di un documento del dbms
 *
 */
public class Showdoc extends Response 
{
  /**
   * XML body of the loaded record, filled by init through extractXmlContent and written by
   * sendContent.
   */
  protected String xmlDocument;
  
  public static final String xDocTupleName = "xDoc";
  /** Modalita' di visualizzazione
   */
  protected String xDoc;
  
  @Override
  protected void sendAttributes(Writer w) throws IOException 
  {
    super.sendAttributes(w);
    sendAttribute(w, "keypath", "");
    sendAttribute(w, "keylist", "");
    if(xwayDoc != null)
    	sendAttribute(w, "physDoc", Integer.toString(xwayDoc.numDoc));
    
    // request: asText in xverb
    if (xverb.indexOf("asText") >= 0)
    	sendAttribute(w, "asText", Text.tohtml(xmlDocument).toString());
  }

  @Override
  protected void sendContent(Writer w) throws IOException 
  {
	// request: asText in xverb
	if (xverb.indexOf("asText") >= 0)
		return;
	
    w.write("\n");
    
    w.write(xmlDocument);
    
    // aggiungo xw:usr
    if(xwayDoc != null)
    {
    	// The UD field is searched for a <UserId tag. The text after it up to and including the
    	// next /> is written after <xw:usr. For example, <UserId id="7"/> becomes <xw:usr
    	// id="7"/>.
    	StringBuffer data = xwayDoc.fields("UD").getBuffer();
    	String usrTag="<UserId ";

    	int start = Text.indexOf(data, usrTag);
    		
       	if(start > 0)
    	{
    		start += usrTag.length();
    		String stopString = "/>";
    		w.write("\n<xw:usr ");
    		w.write(data.substring(start, Text.indexOf(data, stopString, start) + stopString.length()));
    	}

    }

    w.write("\n");
  }

  private void extractXmlContent(StringBuffer data)
  {
    xmlDocument = xmlContent(data);
  }
  
  /**
   * Record fetched by init; while it is null, physDoc, the xw:usr element and the XML extraction
   * are all skipped.
   */
  Doc xwayDoc = null;
  private String keyList;

  @Override
  public void init(Request request) throws SQLException, UnsupportedEncodingException 
  {
    super.init(request);
    xDoc = request.rq.keyVal(xDocTupleName);

    final String hlOpt = "(hl:1)";	// aggiungi opzione highlighting
    final String noHlOpt = "(hl:0)";	// aggiungi opzione NON highlighting
    // With a selection id the record is taken from that search result; otherwise position is used
    // directly against the whole archive.
    if (selId.length() > 0) 
    {
      QueryResult qr = getSearch(request, xwayArchive, selId);
      if (qr != null) 
      {
        foundCount = qr.elements;
        int options = SearchTree.getOptions(accumulatedSearchTree, selId);
        boolean isCollection = selId.equals(cIdTupleValue);
        this.keyList = modifySel(qr, options);
        // Unless bit 0 of the search options is set, and outside the collection, the position
        // counts from the end of the result: with 10 elements and position 2, selPos is 7.
        int selPos = (options & 1) == 0 && ! isCollection ? qr.elements - 1 - position : position;
    
        // se sono nella collection recupero il db del record
        if(isCollection)
        {
          StringBuffer db = new StringBuffer("");
          // getNumDoc writes the record's archive name into db. When that name is non-empty, the
          // archive is switched and the connection reopened before the record is fetched.
          request.broker.getNumDoc( request.highwayConnection, this.xwayArchive, qr, selPos, db);
          if (db.length() > 0)
          {
          	this.xwayArchive = db.toString();
          	// si resetta la connessione
          	request.connect(this.xwayArchive);
          }
        }
        
	    Trace.out(this, "showing " + (1 + selPos) + "/" + qr.elements + ", " + this.pageCount + " per page, from \"" + this.selId + "\" of " + qr.elements + " documents (ext=\"" + xDoc + "\")");
        
        // hl:1 is appended only when xDoc has neither hl:1 nor hl:0, so an explicit choice in the
        // request wins.
        xwayDoc = this.getDoc(request, this.xwayArchive, qr, selPos, (xDoc.indexOf(noHlOpt)<0 && xDoc.indexOf(hlOpt)<0)? xDoc + hlOpt : xDoc);
      }
      else
        Trace.out(this, "null query result");
    }
    else
    {
    	// Without a selection the record is read at position+1, defaults to hl:0, and foundCount
    	// becomes the archive's total document count.
    	xwayDoc = request.broker.getDoc(request.highwayConnection, this.xwayArchive, this.position+1, 0 , xDoc.indexOf(noHlOpt)<0 && xDoc.indexOf(hlOpt)<0? xDoc+noHlOpt : xDoc);
      foundCount = dbTotDocs; 
    }

    if (xwayDoc != null) 
    {
    	StringBuffer xmlData = xwayDoc.fields("XML").getBuffer();
    	extractXmlContent(xmlData);
    }
  }
  
}
