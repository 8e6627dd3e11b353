/*
 * Merges the results of several earlier queries, one per database, into the accumulated search
 * tree and a comma-separated selection id. init splits parallel comma lists from the request;
 * idList, countList and queryList must be the same length or an SQLException is thrown. A first
 * pass makes sure each entry with an id but no selid has a database node, and stores that node's
 * uid as the entry's selid. A second pass adds each result under its selid node, or at the root,
 * or reuses an existing node with the same description. The compose hooks do nothing; sendContent
 * writes the tree's XML.
 */
package it.quarozo.apps;

import it.quarozo.util.Text;
import it.quarozo.util.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

public class QueryMerger extends GenericQuery
{
   /**
    * The parameter-list code becomes the vendor code of the SQLException thrown by init.
    */
   final private static int
   QueryMerger_BASEERROR            = 1300,
   QueryMerger_PARAMETERLISTERROR   = 1300;
   private String xmlSearchTree;

   @Override
   protected void composeQueryStart(SearchTree tree)
   {
   }

   @Override
   protected void composeQueryElement(String uid, String hyaUid)
   {
   }

   @Override
   protected void composeQueryEnd()
   {
   }

   @Override
   protected void sendContent(Writer w) throws IOException, SQLException
   {
      w.write(xmlSearchTree);
   }

   /**
    * Separator for every list read or written by init, including the resulting selId.
    */
   static String
   iteratorString = ",";
   @Override
   public void init(Request request) throws SQLException, UnsupportedEncodingException
   {
      super.init(request);
      int
      treeAppendMode = getIntParameter("childLast") != 0 ? 2 : 1;

      String
      idListStr = request.readStringParameter("idList", "");

      // dbList comes from highwayDbList when set, otherwise from the single highwayDb.
      Vector
      selidList = Text.split(selId, iteratorString),
      idList = Text.split(idListStr, iteratorString),
      dbCountList = Text.split(request.readStringParameter("dbCountList", ""), iteratorString),
      countList = Text.split(request.readStringParameter("countList", ""), iteratorString),
      queryList = Text.split(request.readStringParameter("queryList", ""), iteratorString),
      dbList = Text.split(request.highwayDbList == null ? request.highwayDb : request.highwayDbList, iteratorString);
      Trace.out(this, "countList.size()="+countList.size());
      Trace.out(this, "queryList.size()="+queryList.size());
      if (!(idList.size() == countList.size() && countList.size() == queryList.size()))
         throw new SQLException("Bad parameter list", "Unknown", QueryMerger_PARAMETERLISTERROR);
   
      String
      theDb, theUid, description;
      int
      position, dbCount, selCount;

      // First we build the chains of Search Trees' nodes
      for (int i=0; i<dbList.size(); i++)
      {
         // Only entries with an id but without a selid need a database node
         if (((String)idList.get(i)).length() != 0 && (selidList.size() <= i || ((String)selidList.get(i)).length() == 0))
         {
            theDb = (String)dbList.get(i);
            // A database node is created only when find gives a negative position; otherwise the
            // uid of the existing node is used.
            if ((position = SearchTree.find(accumulatedSearchTree, theDb, 1)) < 0)
            {  // it is a new node, make it...
               request.connect(theDb);
               // Takes the count from dbCountList when that entry is present and non-empty, else
               // asks visibleDocs on the database just connected.
               dbCount = dbCountList.size() > i && ((String)dbCountList.get(i)).length() != 0 ? Integer.parseInt((String)dbCountList.get(i)) : visibleDocs(request.highwayDb, request.broker, request.highwayConnection);
               accumulatedSearchTree = SearchTree.addFirstChild(accumulatedSearchTree, SearchTree.getDbLeaf(accumulatedSearchTree, dbCount, theDb));
               // theUid is the uid of the new archive node
               theUid = SearchTree.getUid(accumulatedSearchTree, SearchTree.find(accumulatedSearchTree, theDb, 1));
            }
            else
               theUid = SearchTree.getUid(accumulatedSearchTree, position);

            // Add the archive node's uid to the initial selid
            if (selidList.size() > i)
               selidList.set(i, theUid);
            else
            {
               // Pads with empty strings so the uid lands at index i, e.g. size 1 and i 3 adds ""
               // at 1 and 2, then the uid at 3.
               while (selidList.size() < i)
                  selidList.add("");
               selidList.add(i, theUid);
            }
         }
      }
   
      Trace.out(this, "idList.size()="+idList.size());
      SearchTree
      tree = new SearchTree(accumulatedSearchTree);
   
      StringBuffer
      selIdResult = new StringBuffer();
      for (int i=0; i<idList.size(); i++)
      {
         // A count that is not an integer makes parseInt throw NumberFormatException.
         selCount = Integer.parseInt((String)countList.get(i));
         description = getQueryDescription(Text.unQString((String)queryList.get(i)).toString(), tree);
         // With a selid the result goes under that node; otherwise it is added at the root unless
         // a node with the same description already exists, whose uid is reused.
         if (selidList.size() > i && ((String)selidList.get(i)).length() > 0)
         {
            tree.addByUid((String)selidList.get(i), (String)idList.get(i), selCount, xwayQOpt&1, description, treeAppendMode);
            theUid = tree.getLastUid();
         }
         else if ((position = SearchTree.find(accumulatedSearchTree, description, 1)) < 0)
         {
            tree.add(0, (String)idList.get(i), selCount, xwayQOpt&1, description, treeAppendMode);
            theUid = tree.getLastUid();
         }
         else
            theUid = SearchTree.getUid(accumulatedSearchTree, position);
         // A separator is written only after something has been written, e.g. counts 0 and 5 with
         // no selids give just the second uid.
         if (selIdResult.length() > 0)
            selIdResult.append(iteratorString);
            
         // A non-empty result contributes its new node's uid; an empty one keeps the incoming
         // selid, if any.
         if (selCount > 0)
            selIdResult.append(theUid);
         else if (selidList.size() > i)
            selIdResult.append((String)selidList.get(i));
      }
      xmlSearchTree = tree.outputXML();
      accumulatedSearchTree = tree.toString();
      selId = selIdResult.toString();

      if (request.highwayDbList != null)
         xwayArchive = request.highwayDbList;
      verb = "query";
      request.highwayVerb = "query";
      
      // The header is set only if idList contains some character other than a comma, e.g. ",,"
      // sets none.
      for (int i=0; i<idListStr.length(); i++)
      {
         if (idListStr.charAt(i) != ',')
         {
            request.rq.setHeader("Hw-Selid", idListStr);
            break;
         }
      }
      // Uses this. because the local position above shadows the field.
      this.position=0;
   }
}
