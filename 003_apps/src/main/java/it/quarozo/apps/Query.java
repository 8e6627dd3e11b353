/*
 * Runs a search described by request parameters and returns its search tree as XML, or sends the
 * raw reply of an XML command. init parses the extra query into a SearchTree and calls compose.
 * The three compose hooks build highwayQuery, joining "(uid = hyaUid)" terms with " and ", and
 * build a matching explanation. Then init either sends the query as an XML command, when option
 * bits 0x600 are set, or calls Search; a search result updates the tree and the selection id. send
 * writes the command reply itself when there is one, and otherwise defers to the superclass, with
 * sendContent supplying xmlSearchTree.
 */
package it.quarozo.apps;

import it.quarozo.broker.XMLCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

import javax.xml.transform.TransformerException;

/**
 * Performs a query on HighWay and returns results in the specified format
 * together with the query expansion tree.
 */
public class Query extends GenericQuery
{
   /**
    * Holds the XML of the tree after parsing, and again after updateTree when a search result
    * exists.
    */
   private String xmlSearchTree;
   /**
    * Stays true until the first element is appended, so an empty extraQuery gets no leading " and
    * ".
    */
   private boolean skipFirstIntroducer;
   private StringBuffer
   highwayQuery = new StringBuffer("");
   private StringBuffer
   queryExplanation;

   /**
    * Set by composeQueryEnd; init runs no query unless it is true.
    */
   private boolean composedQueryIsValid;
   @Override
   final protected void composeQueryStart(SearchTree tree)
   {
      queryExplanation = new StringBuffer(getQueryDescription(unparsedExtraQuery, tree));
      highwayQuery = new StringBuffer(extraQuery);
      skipFirstIntroducer = highwayQuery.length() == 0;
   }

   @Override
   final protected void composeQueryEnd()
   {
      composedQueryIsValid = highwayQuery.length() > 0;
   }

   @Override
   final protected void composeQueryElement(String uid, String hyaUid)
   {
      // Example: with an empty extraQuery, elements (a,1) then (b,2) give "(a = 1) and (b = 2)".
      if (!skipFirstIntroducer)
      {
         highwayQuery.append(" and ");
         queryExplanation.append(" e ");
      }
      skipFirstIntroducer = false;

      highwayQuery.append("(");
      highwayQuery.append(uid);
      highwayQuery.append(" = ");
      highwayQuery.append(hyaUid);
      highwayQuery.append(")");
      queryExplanation.append(hyaUid);
   }
   
   /**
    * Non-null only after an XML command was sent in init; send uses it to choose the direct output
    * path.
    */
   String result = null;
   final static String
   SQLQExt = "[?SQL]";
   @Override
   public void send() throws IOException, SQLException, TransformerException
   {
      if (result == null)
      {
         super.send();
         return;
      }
      String encoding = XMLCommand.getEncoding(result);
      // Bit 0x400 asks for CSV: only the CDATA content is sent as text/csv, and if the reply has
      // none the bit is replaced by 0x200 so the whole XML goes out as text/xml.
      if ((xwayQOpt & 0x400) != 0)
      {
         String cdata = XMLCommand.getCDATAContent(result);
         if (cdata == null)
         {
            xwayQOpt &= ~0x400;
            xwayQOpt |= 0x200;
         }
         else
            result = cdata;
      }
      request.rq.setContentType((xwayQOpt & 0x400) != 0 ? "text/csv" : "text/xml");
         
      OutputStream
      outputStream = request.rq.getOutputStream();
      request.rq.setHeader("Content-Disposition", "inline; filename=\"sql"+"."+
         ((xwayQOpt & 0x400) != 0 ? "csv" : "xml")+"\"");
      // Encodes with the encoding the reply itself names, so Content-Length counts the bytes
      // actually written.
      byte[] 
      b = result.getBytes(encoding);
      request.rq.setIntHeader("Content-Length", b.length);
      outputStream.write(b, 0, b.length);
      outputStream.flush();
      outputStream.close();
   }

   @Override
   protected void sendContent(Writer w) throws IOException, SQLException
   {
      w.write(xmlSearchTree);
   }

   protected String queryXMLCommand(String query, int bits)
   {
      // Each "]]>" in the query is split across two CDATA sections so it cannot close the section
      // early.
      return "<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd c=\"xd\" bits=\""
        +bits+"\"><bst><![CDATA["+query.replace("]]>", "]]]]><![CDATA[>")+"]]></bst></cmd>";
   }

   @Override
   public void init(Request request) throws SQLException, UnsupportedEncodingException
   {
      super.init(request);
      // Mode 2 when childLast is non-zero, otherwise 1; passed on to updateTree.
      int
      treeAppendMode = getIntParameter("childLast") != 0 ? 2 : 1;
      // If a query tree already exists we initialize a new instance with this
      // as a fixed root.
      SearchTree
      tree = new SearchTree(accumulatedSearchTree);
      // Now we parse the query string; its parts either become conditions of
      // the query string or are entered into the tree.
      xmlSearchTree = tree.outputXML();
      // The part of the query that parseXQuery leaves over becomes extraQuery and so the start of
      // highwayQuery.
      extraQuery = parseXQuery(extraQuery, tree);
      compose(request, tree);

      // If no result is available yet we put the whole query together.
      if (qr == null)
      {
         if (composedQueryIsValid && highwayQuery.length() > 0)
         {
            // A non-empty xwayQExt is put in front of the whole query, separated by a space.
            if (xwayQExt.length() > 0)
               highwayQuery.insert(0, xwayQExt+" ");

            if ((xwayQOpt & 0x600) != 0)
            {
               qr = null;
               // Bits value 6 requests CSV output, 0 plain XML; qr stays null, so the tree update
               // below is skipped.
               result = request.broker.XMLCommand(request.highwayConnection, request.highwayDb, queryXMLCommand(highwayQuery.toString(), (xwayQOpt & 0x400) != 0 ? 6 : 0));
            }
            else
            {
               if ((xwayQOpt & 0x100) != 0)
               {  // set up SQL query
                  // With bit 0x100 the "[?SQL]" marker is put at the front unless the query
                  // already contains it.
                  if (highwayQuery.indexOf(SQLQExt) < 0)
                  {  // SQL extension not present: make one
                     highwayQuery.insert(0, SQLQExt);
                  }
               }
   
               qr = Search(highwayQuery.toString(), null, xwayQOrd, xwayQOpt, xwayQAdj);
            }
         }
         else
            log.error("apps.Query.init(): invalid query=\""+highwayQuery+"\"");
      }
      if (qr != null)
      {
         foundCount = qr.elements;
         log.debug("apps.Query.init(): elements = "+foundCount);
         updateTree(tree, qr, selId.length() == 0, queryExplanation.toString(), treeAppendMode);
         xmlSearchTree = tree.outputXML();
         accumulatedSearchTree = tree.toString();
         // selId and the Hw-Selid header change only when at least one element was found.
         position = 0;
         if (foundCount > 0)
         {
            selId = qr.id;
            request.rq.setHeader("Hw-Selid", selId);
         }
      }
   }
}
