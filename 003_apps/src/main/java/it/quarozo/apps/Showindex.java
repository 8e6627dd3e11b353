/*
 * Produces a page of index keys, the vocabolario, for one path of the archive's TABELLA index as
 * <vocabolario> elements. init reads the paging and filter parameters, narrows the keys to a
 * selection or database subset when one exists, and fetches keys through getKeys, which wraps
 * broker.getIdxKeys. getKeys also drops long keys and can rewrite relation data. Three modes
 * exist: full lists every key in chunks of 128, total emits a single summary entry, and the
 * default fills one page around startKey while adjusting position and foundCount. sendContent
 * writes the markup that init left in content.
 */
package it.quarozo.apps;

import it.quarozo.apps.generic.Showthes;
import it.quarozo.db.DbKey;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Text;
import it.quarozo.util.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

/** Implementa la visualizzazione del vocabolario della tabella del dbms
 *
 */
public class Showindex extends Response 
{
  public static final String doubleKeyTupleName = "doubleKey";
  public static final String fullListXverbValue = "full";
  public static final String totalizeXverbValue = "total";
  
  public static final String descrRelTupleName = "threl";
  
  private String shwMode;
  private String keyPath;
  private String keyList;
  private String startKey;
  /**
   * Markup of the vocabolario elements; it is built by init and written unchanged by sendContent,
   * so init must run first.
   */
  private StringBuffer content;
  private String cPath;
  private String doubleKey;

  @Override
  protected void sendAttributes(Writer w) throws IOException 
  {
    super.sendAttributes(w);
    sendAttribute(w, "keypath", Text.tohtml(keyPath).toString());
    sendAttribute(w, "keylist", Text.tohtml(keyList).toString());
    sendAttribute(w, "startkey", Text.tohtml(startKey).toString());
    sendAttribute(w, "cPath", Text.tohtml(cPath).toString());
    sendAttribute(w,doubleKeyTupleName, Text.tohtml(doubleKey).toString());
    sendAttribute(w, "shwMode", Text.tohtml(shwMode).toString());
    sendAttribute(w, descrRelTupleName, Text.tohtml(descRelTupleValue).toString());
    sendAttribute(w, "maxFreq", Integer.toString(maxFrequency));
    sendAttribute(w, "minFreq", Integer.toString(minFrequency));
    sendAttribute(w, "minRes", Integer.toString(minRes));
  }

  @Override
  protected void sendContent(Writer w) throws IOException 
  {
    w.write("\n");
    w.write(content.toString());
    w.write("\n");
  }

  /**
   * Registers the refining result as the broker's current set for this archive before any key is
   * read.
   */
  private void setCurrent(Request request, QueryResult qr) throws SQLException
  {
    request.broker.setCurrentSet(
      request.highwayConnection, 
      xwayArchive,
      qr);
  }

  private String getKeyPath(Request request)
  {
    return getParameter("keypath", "");
  }
  
  private String getKeyList(Request request)
  {
    return getParameter("keylist", "");
  }
  
  private String getStartKey(Request request)
  {
    return getParameter("startkey", "");
  }

  String keyRel = null;
  String descRelTupleValue;
  String descrRelParser = null;
  
  /**
   * A positive number in threl is mapped through Showthes.relNumber2Sint. A non-numeric value is
   * split at its first comma into the relation and a parser command; for example, ABC,replace$x,y
   * gives keyRel ABC and parser replace$x,y.
   */
  private String getKeyRel(Request request)
  {
    descRelTupleValue = getParameter(descrRelTupleName,"");
    if (descRelTupleValue.length() > 0)
    {
      try
      {
        int relNumber = Integer.parseInt(descRelTupleValue, 10);
        // Zero or negative numbers leave keyRel as it was, null unless set before.
        if (relNumber > 0)
          keyRel = Showthes.relNumber2Sint(relNumber);
      }
      catch (NumberFormatException e)
      {
        int pos = descRelTupleValue.indexOf(',');
        if (pos > 0)
        {
          keyRel = descRelTupleValue.substring(0, pos);
          descrRelParser = descRelTupleValue.substring(pos+1);
        }
        else
        {
          // With no comma, or a comma in first position, the whole value is used as the relation.
          keyRel = descRelTupleValue;
        }
      }
    }
    return keyRel;
  }
  
  private boolean getKeyLower(Request request)
  {
    String v = getParameter("keylower", "");
    return v.length() > 0;
  }

  /**
   * Long keys are dropped only when doubleKey is exactly 1 and no cPath prefix is in use.
   */
  private boolean mustAvoidLongKeys()
  {
    if ( (doubleKey.compareTo("1") == 0) &&
      (cPath == null || cPath.length() == 0) )
      return true;
    else
      return false;
  }

  /**
   * A key counts as long when its text starts with a blank.
   */
  private boolean thisKeyIsLong(DbKey key)
  {
    return key.toString().startsWith(" ");
  }

  private Vector getKeys(Request request, String path, String start, boolean keysBefore, int count, int mode, String keyRel, int minFrequency, int maxFrequency, int minRes) throws SQLException, UnsupportedEncodingException
  {
    // The index is always TABELLA. Direction code 6 is sent when reading keys before start and 5
    // otherwise.
    Vector result = request.broker.getIdxKeys(
      request.highwayConnection, 
      xwayArchive,
      "TABELLA", 
      path, 
      start,
      cPath,
      count, 
      keysBefore ? 6 : 5,
      mode,
      minFrequency,
      maxFrequency,
      minRes,
      minRes == -1 ? -1 : 100, //per non filtare niente,
      keyRel);
    // Only a run of long keys is removed, at the head of the list when reading backwards and at
    // the tail when reading forwards; long keys elsewhere stay.
    if (result != null && mustAvoidLongKeys())
    {
      if (keysBefore)
        for (int i = 0; i < result.size() && thisKeyIsLong((DbKey)result.get(i)); )
          result.remove(i);
      else
        for (int i = result.size()-1; i >= 0 && thisKeyIsLong((DbKey)result.get(i)); i--)
          result.remove(i); 
    }
    // An empty list is turned into null, which every caller treats as no keys.
    if (result == null || result.size() <= 0)
    {
      result = null;
    }
    else
    {
      if (descrRelParser != null)
      {
        String replaceCommand = "replace$";
        // For parser replace$x,y, the text after replace$ is split by Text.split2stringArray with
        // ',' and '/'. Every occurrence of x in each key's relation data is then replaced by y, or
        // by an empty string when there is no second piece.
        if (descrRelParser.startsWith(replaceCommand))
        {
          String [] parsed = Text.split2stringArray(descrRelParser.substring(replaceCommand.length()), ',', '/');
          String what = parsed[0];
          String with = parsed.length > 1 ? parsed[1] : "";
          for (int i = 0; i < result.size(); i++)
          {
            DbKey theKey = (DbKey)result.get(i);
            String theData = theKey.getRelData();
            if (theData != null)
            {
              theKey.setRelData(Text.replace(theData, what, with));
            }
          }
          return result;
        }
        else
        {
          // Any other parser command is only traced, and the keys are returned unchanged.
          Trace.out("unknown or incorrect parser data: "+descrRelParser);
        }
      }
    }
    return result;
  }

  /**
   * Reports whether no further key follows in the given direction. When needSeek is set, it first
   * repositions on key i, and a failed seek counts as last. The next key also counts as last when
   * it is missing, when it falls outside the cPath prefix, or when it is long while long keys are
   * avoided.
   */
  private boolean isLastKey(Request request, String path, Vector keys, int i, int mode, boolean needSeek, boolean keysBefore) throws SQLException, UnsupportedEncodingException
  {
    if (needSeek)
      if (! request.broker.readIdxKey(
        request.highwayConnection, 
        xwayArchive,
        "TABELLA", 
        path, 
        ((DbKey)keys.get(i)).toString(), 
        mode))
        return true;
    DbKey key = new DbKey();
    if (! request.broker.getNextIdxKey(
      request.highwayConnection, 
      xwayArchive,
      "TABELLA", 
      path, 
      key, 
      keysBefore ? 6 : 5,
      mode)
      || (cPath != null && cPath.length() > 0 && ! key.toString().startsWith(cPath))
      || (mustAvoidLongKeys() && thisKeyIsLong(key))
      )
      return true;
    else
      return false;
  }

  private String getKey(Vector keys, int i)
  {
    DbKey key = (DbKey)keys.get(i);
    return key.toString();
  }

  private int getFrequency(Vector keys, int i)
  {
    DbKey key = (DbKey)keys.get(i);
    return key.getKeyFrequency();
  }
  
  private String getDescription(Vector keys, int i)
  {
    DbKey key = (DbKey)keys.get(i);
    return key.getRelData();
  }

  /**
   * Writes one element, for example <vocabolario chiave="abc" frequenza="3" descr="d" />, escaping
   * key and description; descr is omitted when the description is null or empty.
   */
  private void writeKeyEx(StringBuffer content, String keyValue, int frequency, String description)
  {
    content.append("<");
    content.append("vocabolario");
    
    content.append(" ");
    content.append("chiave");
    content.append("=\"");
    content.append(Text.tohtml(keyValue));
    
    content.append("\" ");
    content.append("frequenza");
    content.append("=\"");
    content.append(frequency);

    if (description != null && description.length() > 0)
    {
      content.append("\" ");
      content.append("descr");
      content.append("=\"");
      content.append(Text.tohtml(description));
    }
    
    content.append("\" />\n");
  }
  
  /**
   * Relation data is emitted as descr only when a relation was requested.
   */
  private void writeKey(StringBuffer content, DbKey key, String keyRel)
  {
    writeKeyEx(content, key.toString(), key.getKeyFrequency(), keyRel != null && keyRel.length() > 0 ? key.getRelData() : null);
  }
  
  @Override
  public void init(Request request) throws SQLException, UnsupportedEncodingException 
  {
    super.init(request);

    shwMode = getParameter("shwMode", "");

    keyPath = getKeyPath(request);
    keyList = getKeyList(request);
    cPath = request.readStringParameter("cPath", "");
    doubleKey = request.readStringParameter(doubleKeyTupleName, "");
    startKey = getStartKey(request);
    
    // The start key is forced under the prefix: cPath ab with startkey c gives abc, while abc
    // stays abc.
    if (cPath.length() > 0 && ! startKey.startsWith(cPath))
      startKey = cPath + startKey;

    keyRel = getKeyRel(request);
    
    int mode = 0;
    position = 0;
    foundCount = 0;
    pageCount = keyCount;

    // Frequency bounds come from checkIntParameter, with minFreq bounded between 0 and the current
    // maximum, and maxFreq then bounded by the new minimum and that same maximum.
    minFrequency = request.checkIntParameter("minFreq", minFrequency, 0, maxFrequency);
    maxFrequency = request.checkIntParameter("maxFreq", maxFrequency, minFrequency, maxFrequency);

    minRes = request.checkIntParameter("minRes", -1, -1, 100);// -1 = nessun filtro, altrimenti da 0 a 100
    
    boolean keysBefore = getKeyLower(request);
    
    Trace.out(this, "path=\"" + keyPath + "\"" + " minF=" + minFrequency + " maxF=" + maxFrequency + " minRes=" + minRes);
    Trace.out(this, "start=\"" + startKey + "\" keysBefore=" + keysBefore);

    // Bit 1 is always set; 0xffffff80 is or-ed in below only when a non-empty refining set exists.
    mode |= 1;
    QueryResult qrRefine = null;
    if (selId.length() > 0)
      qrRefine = getSearch(request, xwayArchive, selId);
    // Without a usable selection the database subset is tried instead.
    if (qrRefine == null)
      qrRefine = dbSubset( xwayArchive, request.broker, request.highwayConnection);
    if (qrRefine != null && qrRefine.elements > 0)
    {
      setCurrent(request, qrRefine);
      // maxFrequency is capped at the number of documents in the refining set.
      if (maxFrequency > qrRefine.elements)
        maxFrequency = qrRefine.elements;
      mode |= 0xffffff80;
    } 
    else
    {
      Trace.out(this, "null result");
    }
    
    content = new StringBuffer();
    // The full mode pages forward 128 keys at a time, restarting from the last key of the previous
    // chunk and stopping at the first chunk shorter than 128.
    if (xverb.equals(fullListXverbValue))
    {
      int keyStep = 128;
      int keyCounter = 0;
      String theStart = "";
      while (true)
      {
        Vector result = getKeys(request, keyPath, theStart, false, keyStep, mode, keyRel, minFrequency, maxFrequency, minRes);
        if (result == null)
          break;

        // Each chunk after the first starts with the previous chunk's last key, so its first
        // element is skipped to avoid writing it twice.
        for (int index = keyCounter != 0 ? 1 : 0; index < result.size(); index++)
          writeKey(content, (DbKey)result.get(index), keyRel);
        // Example: chunks of 128, 128 and 50 give keyCounter 128, then 255, then 304.
        keyCounter = keyCounter != 0 ? keyCounter + result.size() - 1 : result.size();
        
        if (result.size() < keyStep)
          break;
        theStart = ((DbKey)result.get(result.size()-1)).toString();
      }
      foundCount = keyCounter;
      return;
    }
    
    // The total mode walks the keys the same way but only sums their frequencies.
    if (xverb.equals(totalizeXverbValue))
    {
      int keyStep = 128;
      int keyCounter = 0;
      int keyFrequency = 0;
      String theStart = "";
      while (true)
      {
        Vector result = getKeys(request, keyPath, theStart, false, keyStep, mode, keyRel, minFrequency, maxFrequency, minRes);
        if (result == null)
          break;

        for (int index = keyCounter != 0 ? 1 : 0; index < result.size(); index++)
          keyFrequency += ((DbKey)result.get(index)).getKeyFrequency();
        keyCounter = keyCounter != 0 ? keyCounter + result.size() - 1 : result.size();
        
        if (result.size() < keyStep)
          break;
        theStart = ((DbKey)result.get(result.size()-1)).toString();
      }
      // The summary is a single entry with key *, the summed frequency and the number of distinct
      // keys as its description, so foundCount is 1.
      writeKeyEx(content, "*", keyFrequency, keyCounter + " termini");
      foundCount = 1;
      return;
    }

    boolean recover = false;
    int checkBoundaries = 0;
    // checkBoundaries is 0 here, so exactly keyCount keys are requested from startKey.
    Vector keys = getKeys(request, keyPath, startKey, keysBefore, keyCount + checkBoundaries, mode, keyRel, minFrequency, maxFrequency, minRes);
    if (keys == null)
    { 
      // When nothing lies in the requested direction, the other direction is tried, and recover
      // marks that fallback.
      recover = true;
      keysBefore = ! keysBefore;
      keys = getKeys(request, keyPath, startKey, keysBefore, keyCount + checkBoundaries, mode, keyRel, minFrequency, maxFrequency, minRes);
    }
    if (keys != null)
    {
      foundCount = keys.size();
      // A short backward page is topped up with keys after its last key, dropping the repeated
      // first one. Example: keyCount 20 with 5 keys found requests 16 more forward and appends 15,
      // giving 20.
      if (!recover && keysBefore && foundCount < keyCount)
      {
        Vector moreKeys = getKeys(request, keyPath, getKey(keys, foundCount-1), false, keyCount - foundCount + 1 + checkBoundaries, mode, keyRel, minFrequency, maxFrequency, minRes);
        for (int i = 1; i < moreKeys.size(); i++)
          keys.add(moreKeys.get(i));
        foundCount = keys.size();
        if (checkBoundaries != 0)
        {
          if (keys.size() > keyCount)
            keys.remove(foundCount-1);
        }
        else
        {
          // When the merged page is exactly full, foundCount goes one past keyCount.
          if (foundCount == keyCount)
          {
            foundCount++;
          }
        }
      }
      else
      {
        if (checkBoundaries != 0)
        {
          if (keysBefore)
          {
            if (keys.size() > keyCount)
            {
              keys.remove(0);
              position++;
            }
            if (! recover && ! isLastKey(request, keyPath, keys, keys.size()-1, mode, true, false))
              foundCount++;
          }
          else
          {
            if (keys.size() > keyCount)
            {
              keys.remove(foundCount-1);
              foundCount++;
            }
            if (! recover && ! isLastKey(request, keyPath, keys, 0, mode, true, true))
              position++;
          }
        }
        else
        {
          // A full backward page sets position to 1, and without a fallback foundCount grows by 2.
          // A full forward page adds 2 to foundCount and, without a fallback, moves position to 1.
          if (keysBefore)
          {
            if (foundCount == keyCount)
            {
              position++;
            }
            if (! recover)
              foundCount += 2;
          }
          else
          {
            if (foundCount == keyCount)
            {
              foundCount += 2;
            }
            if (!recover)
              position++;
          }
        }
      }
      // The keys are written in the order the broker returned them.
      for (int i = 0; i < keys.size(); i++)
        writeKey(content, (DbKey)keys.get(i), keyRel);
    }
    else
    {
      Trace.out(this, "no keys");
    }
  }
}
