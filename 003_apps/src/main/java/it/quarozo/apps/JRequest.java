package it.quarozo.apps;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @brief Wraps the request of a complex document and provides accessor
 * methods.
 * In order to be processed as a "complex document", a request must follow
 * the rules of "Content Type Of Multiple Parts" in RFC 2388.
 * I.E. it must have the MIME type "multipart/form-data"
 */
public class JRequest
{
   private static final Log log = LogFactory.getLogger(JRequest.class);

   /// The value returned by HttpServletRequest.getRequestURI()
   public String script;
   /// The "Hw-Uri" header, or the request URI when the header is missing
   public String hwScript;
   /// The path info of the request
   public String pathInfo;
   /// User name  and addr given by the Request
   public String userName, userAddr;
   /// The tuples composing the requested document
   private Vector tupleData = new Vector();
   /// hash table that associates tuple name and related TupleData class
   private Hashtable key2Tuple = new Hashtable();
   public String tupleType(int i)
   {
      if (i >= 0 && i<tupleData.size())
         return ((TupleData)tupleData.elementAt(i)).mimeType();
      else
         return "";
   }
   public String tupleKey(int i)
   {
      if (i >= 0 && i<tupleData.size())
         return ((TupleData)tupleData.elementAt(i)).name;
      else
         return "";
   }
   public String tupleVal(int i)
   {
      if (i >= 0 && i<tupleData.size())
         return ((TupleData)tupleData.elementAt(i)).value;
      else
         return "";
   }
   public String keyType(String key)
   {
      String out = "";
      TupleData td = (TupleData)key2Tuple.get(key);
      if (td != null)
         out = td.mimeType();
      return out;
   }
   public boolean keyExist(String key)
   {
      boolean exist = false;
      TupleData td = (TupleData)key2Tuple.get(key);
      if (td != null)
         exist = true;
      return exist;
   }
   public String keyVal(String key)
   {
      String out = "";
      TupleData td = (TupleData)key2Tuple.get(key);
      if (td != null)
         out = td.value;
      return out;
   }
   public byte[] tupleFile(int i)
   {
      if (i >= 0 && i<tupleData.size())
         return ((TupleData)tupleData.elementAt(i)).fileData();
      else
         return null;
   }
   public byte[] keyFile(String key)
   {
      byte[] out = null;
      TupleData td = (TupleData)key2Tuple.get(key);
      if (td != null)
         out = td.fileData();
      return out;
   }
   /// Integer serial number reflecting the number of request
   private int requestId = 0;
   private long tEnter = 0;
   private long tExit = 0;
   private int contentLength = 0;
   /// reflects the number of fields in the html form
   public int numTuples = 0;
   private String contentType = null;

   public HttpServletRequest rq;
   public ServletContext sc = null;
   private HttpServletResponse rs = null;
   /// tags we search in the html form header...
   public static final String
   nameToken = " name=",
   filenameToken = " filename=",
   boundaryTag = "boundary=",
   mimeTypeMultipartFormData = "multipart/form-data",
   contentToken = "Content-Type: "
   ;

   public String getHeader(String header)
   {
      return rq.getHeader(header);
   }

   public PrintWriter getWriter() throws IOException
   {
      return rs != null ? rs.getWriter() : null;
   }

   public OutputStream getOutputStream() throws IOException
   {
      return rs != null ? rs.getOutputStream() : null;
   }
   public void setContentType(String type)
   {
      if (rs != null)
         rs.setContentType(type);
   }

   public void setHeader(String key, String value)
   {
      if (rs != null)
         rs.setHeader(key, value);
   }

   public void setIntHeader(String key, int value)
   {
      if (rs != null)
         rs.setIntHeader(key, value);
   }
   /**
    * Rename a a tuple of the complex document
    */
   public boolean renameTuple(String oldName, String newName)
   {
      TupleData td = (TupleData)key2Tuple.get(oldName);
      if (td == null)
         return false;
      key2Tuple.remove(oldName);
      td.name = newName;
      key2Tuple.put(newName, td);
      return true;
   }

   /**
    * writes a new tuple in the complex document
    */
   public void writeTuple(String tupleName, String tupleValue)
   {
      TupleData td = (TupleData)key2Tuple.get(tupleName);
      if (td != null)
         td.value = tupleValue;
      else
      {
         td = new TupleData(tupleName, tupleValue);
         tupleData.addElement(td);
         key2Tuple.put(tupleName, td);
      }
   }

   /**
    * fills the JRequest with tuples of the request. I use the
    * HttpServletRequest.getParameterValues() method to get the tuple data
    */
   private void fillTuple(String tupleName)
   {
      String[] arrayOfValues = rq.getParameterValues(tupleName);
      for (int i=0; i<arrayOfValues.length; i++)
      {
         TupleData tData;
         tupleData.addElement(tData = new TupleData(tupleName, arrayOfValues[i]));
         // There may be two or more tuples with the same name.
         // In this case only the first tuple is indexed by name.
         if (i == 0) key2Tuple.put(tupleName, tData);
      }
   }
   /**
    * Extract a string from a string, the string beginning after an
    * occurrence of "token" found between offset and the lastOffset position
    */
   public static int getValue(StringBuffer value, String where, int offset, int lastOffset, String token, boolean allowImplicitStop) throws UnsupportedEncodingException
   {
      return getValue(value, new RawData(where.getBytes()), offset, lastOffset, token, allowImplicitStop);
   }
   /**
    * Extract a string from a raw data buffer (i.e. byte array), the string beginning
    * after an occurrence of "token" found between offset and the lastOffset position
    */
   public static int getValue(StringBuffer value, RawData where, int offset, int lastOffset, String token, boolean allowImplicitStop) throws UnsupportedEncodingException
   {
      int start = where.indexOf(token, offset, lastOffset);
      if (start < 0) return 0;
      start += token.length();

      while (where.charAt(start) == ' ') start++;
      int 
      stop = -1;
      if (where.charAt(start) == '"')
         stop = where.indexOf('"', start+1, lastOffset);
      if (stop >= 0)
         start++;
      else
      {
         stop = where.indexOf(';', start, lastOffset);
         if (stop < 0)
         {
            stop = where.indexOf("\r\n", start, lastOffset);
            int stop2 = where.indexOf('\n', start, lastOffset);
            if (stop < 0 || stop2 > 0 && stop > stop2)
               stop = stop2;
            if (stop < 0)
            {
               if (allowImplicitStop)
                  stop = lastOffset;
               else
                  return 0;
            }
         }
      }
      value.setLength(0);
      value.append(where.readString(start, stop-start));
      return stop;
   }

   /**
    * @brief Returns the name of the character encoding
    * used to read the multipart body of the request.
    * Always ISO-8859-1.
    */
    public String getCharacterEncoding()
    {
       return "ISO-8859-1";
    }
   /**
    * Builds the complex document and reads the contents of the multipart
    * html form section - 
    */
   private void build(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws IOException
   {
      rq = request;
      rs = response;
      sc = ctx;
      Date date = new Date();
      tEnter = date.getTime();

      String requestEncoding = rq.getCharacterEncoding();
      log.info("apps.JRequest.build(): requestEncoding: " + requestEncoding);
      // Default to CP1252 when the request specifies no encoding
      if (requestEncoding == null) {
         try {
            rq.setCharacterEncoding("CP1252");
            log.info("apps.JRequest.build(): request's encoding has been set to: " + rq.getCharacterEncoding());
         } catch (UnsupportedEncodingException ex) {
            log.error("apps.JRequest.build(): got exception:", ex);
         }
      }
      
      contentLength = request.getContentLength();
      contentType = request.getContentType();

      script = request.getRequestURI();
      hwScript = request.getHeader("Hw-Uri");
      if (hwScript == null || hwScript.length() == 0)
         hwScript = script;
      pathInfo = request.getPathInfo();
      // userName is read from the "Hw-Username" header, otherwise with getRemoteUser()
      userName = request.getHeader("Hw-Username");
      if (userName == null) {
         userName = request.getRemoteUser();
      }
      userAddr = request.getHeader("Hw-Client-Addr");
      if (userAddr == null) userAddr = request.getRemoteAddr();

      // let's parse the parameters....
      Enumeration paramNames = request.getParameterNames();
      while (paramNames.hasMoreElements())
         fillTuple((String)paramNames.nextElement());

      if (contentLength > 0 && contentType != null &&
            contentType.regionMatches(true, 0, mimeTypeMultipartFormData, 0, mimeTypeMultipartFormData.length()))
      {
         StringBuffer boundary = new StringBuffer();
         int pos = getValue(boundary, contentType, 0, contentType.length(), boundaryTag, true);
         if (pos > 0)
         {
            RawData rawData = new RawData(Math.min(contentLength, 8192), getCharacterEncoding());
            int bytesRead = 0;
            if (contentLength-bytesRead > 0)
            {
               ServletInputStream iStream = request.getInputStream();
               int result;
               while (contentLength-bytesRead > 0)
               {
                  if (bytesRead == rawData.data.length)
                     rawData.data = Arrays.copyOf(rawData.data, (int)Math.min(contentLength, 2L*bytesRead));
                  if ((result = iStream.read(rawData.data, bytesRead, rawData.data.length-bytesRead)) < 0) break;
                  bytesRead += result;
               }
            }
            if (bytesRead != contentLength)
            {
               log.debug("apps.JRequest.build(): bytesRead="+bytesRead+" contentLength="+contentLength);
            }

            int offset = 0;
            pos = rawData.indexOf(boundary, offset);
            if (pos >= 0)
            {
               StringBuffer name = new StringBuffer();
               StringBuffer filename = new StringBuffer();
               while (true)
               {
                  // pos is positioned on the just consumed boundary
                  pos += boundary.length();
                  int endOfPart = rawData.indexOf(boundary, pos);
                  if (endOfPart < 0)
                     break;

                  int endOfHeader = rawData.indexOf("\r\n\r\n", pos, endOfPart);
                  int endOfHeader2 = rawData.indexOf("\n\n", pos, endOfPart);
                  if (endOfHeader < 0 || endOfHeader2 > 0 && endOfHeader > endOfHeader2)
                     endOfHeader = endOfHeader2;
                  if (endOfHeader < 0)
                  {
                     log.error("apps.JRequest.build(): end of header not found!");
                     break;
                  }
                  offset = getValue(name, rawData, pos, endOfHeader, nameToken, false);
                  if (offset <= 0)
                  {
                     log.error("apps.JRequest.build(): endOfHeader="+endOfHeader +" endOfHeader2="+endOfHeader2+ " endOfPart="+endOfPart);
                     log.error("apps.JRequest.build(): attribute 'name' not found!");
                     break;
                  }

                  filename.setLength(0);
                  if (rawData.charAt(offset) == ';' ||
                      rawData.charAt(offset) == '"' && rawData.charAt(offset+1) == ';')
                  {
                     // further attributes follow the name: look for a file name
                     getValue(filename, rawData, offset, endOfHeader, filenameToken, false);
                  }
                  if (rawData.charAt(endOfHeader) == '\n')
                  {
                     endOfHeader += 2;
                     endOfPart -= 3;
                  }
                  else
                  {
                     endOfHeader += 4;
                     endOfPart -= 4;
                  }
                  TupleData tData;
                  byte 
                  value[] = new byte[endOfPart-endOfHeader];
                  rawData.read(value, endOfHeader, 0, endOfPart-endOfHeader);
                  if (filename.length() > 0)
                  {  /// It is a real file!
                     // The file content is kept in memory in the tuple.
                     tData = new TupleData(name.toString(), filename.toString());
                     tData.fData = value;
                     // The MIME type is read from the header section of the part.
                     StringBuffer mimeType = new StringBuffer();
                     getValue(mimeType, rawData, pos, endOfHeader, contentToken, false);
                     if (mimeType.length() > 0)
                     {
                        tData.mType = mimeType.toString();
                     }
                     else
                     {
                        log.error("apps.JRequest.build(): mimeType not found (header:"+rawData.readString(pos, (endOfHeader-pos))+")");
                     }
                  }
                  else
                     tData = new TupleData(name.toString(), new String(value, rq.getCharacterEncoding()));

                  tupleData.addElement(tData);
                  // Only the first tuple with a given name is indexed by name
                  if (key2Tuple.get(name.toString()) == null)
                     key2Tuple.put(name.toString(), tData);

                  pos = endOfPart + 4;
               }
            }
            else
               log.error("apps.JRequest.build(): boundary not found!");
         }
         else
            log.error("apps.JRequest.build(): boundary attribute not found!");
      }
      // The request counter of each script is kept in a system property
      try
      {
         requestId = 1 + Integer.parseInt(System.getProperty(script, Integer.toString(requestId)));
         System.setProperty(script, Integer.toString(requestId));
         log.info("apps.JRequest.build(): "+script + " entering request #"+requestId+" "+key2Tuple.toString());
      }
      catch (Throwable t)
      { // the system properties could not be used as a counter
         log.info("apps.JRequest.build(): "+script + " entering request "+key2Tuple.toString());
      }
      numTuples = tupleData.size();
   }
   /**
    * Returns the parameter value if exists in the request-object,
    * otherwise the default value.
    * @param paramName the parameter name
    * @param defaultValue the default value
    * @return the parameter value or the default value
    */
   public String readStringParameter(String paramName, String defaultValue)
   {
      String 
      result = keyVal(paramName);
      if (result.length() > 0)
         return result;
      else
         return defaultValue;
   }
   /**
    * Returns the parameter value if exists in the request-object,
    * otherwise the default value.
    * @param paramName the parameter name
    * @param defaultValue the default value
    * @return the parameter value or the default value
    */
   public int readIntParameter(String paramName, int defaultValue)
   {
      String 
      result = keyVal(paramName);
      if (result.length() > 0)
         return Integer.parseInt(result);
      else
         return defaultValue;
   }
   public int checkIntParameter(String paramName, int defaultValue, int minValue, int maxValue)
   {
      String 
      result = keyVal(paramName);
      if (result.length() > 0)
      {	
         int valInt = Integer.parseInt(result);
         if (valInt >= minValue && valInt <= maxValue)
            return Integer.parseInt(result);
      }
      return defaultValue;
   }
   /**
    * Returns the parameter value if exists in the request-object,
    * otherwise the default value.
    * @param paramName the parameter name
    * @param defaultValue the default value
    * @return the parameter value or the default value
    */
   public boolean readBooleanParameter(String paramName, boolean defaultValue)
   {
      String 
      result = keyVal(paramName);
      if (result.length() > 0)
         return Integer.parseInt(result) != 0;
      else
         return defaultValue;
   }
   /**
    * Constructor which accepts also a ServletContext in addition to the
    * other parameters.
    */
   public JRequest(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws IOException
   {
      this.build(request, response, sc);
   }
   /**
    * Constructor with two parameters only.
    */
   public JRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      this.build(request, response, null);
   }
   /**
    * Constructor with a single parameter only. For example useful to have
    * access to HttpServletRequest.isSecure().
    */
   public JRequest(HttpServletRequest request) throws IOException
   {
      this.build(request, null, null);
   }

   public void close()
   {
      if (tEnter != 0)
      {
         Date date = new Date();
         tExit = date.getTime();
         log.info("apps.JRequest.close(): "+script + " exiting request #"+requestId+" ("+Long.toString(tExit-tEnter)+"ms)");
         tEnter = 0;
      }
   }
   @Override
   protected void finalize()
   {
      this.close();
   }
}
