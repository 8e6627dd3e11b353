/*
 * Runs one search from the extra query and answers "id,count" as text/html. With no query left
 * after parsing, it answers "," followed by the catDocs value of the current database. init builds
 * the text; send writes it.
 */
package it.quarozo.apps;

import it.quarozo.db.QueryResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;

public class QueryPlain extends Response
{
   StringBuffer
   output = new StringBuffer("");
   
   private void send(Writer w) throws SQLException, IOException
   {
      w.write(output.toString());
   }
   @Override
   public void send() throws SQLException, IOException
   {
      request.rq.setContentType("text/html");
      send(request.rq.getWriter());
   }

   @Override
   public void init(Request request) throws SQLException, UnsupportedEncodingException
   {
      super.init(request);

      String
      query = parseXQuery(extraQuery, null);
      if (query.length() > 0)
      {
         // A non-empty xwayQExt is put in front of the query, separated by a space.
         if (xwayQExt.length() > 0)
            query = xwayQExt+" "+query;

         QueryResult
         qr = Search(query, null, xwayQOrd, xwayQOpt, xwayQAdj);
         
         output.append(qr.id);
         output.append(",");
         output.append(qr.elements);
      }
      else
      {
         output.append(",");
         output.append(Integer.toString(request.broker.getDb(request.highwayConnection, request.highwayDb).catDocs));
      }
   }   
}
