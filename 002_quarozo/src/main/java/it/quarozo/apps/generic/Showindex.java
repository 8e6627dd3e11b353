/*
 * Builds an XML page of index keys for a browse request. exec reads the key path, start key,
 * prefix and filters from the request. When a stored search is named, exec makes it the broker's
 * current set. It then fetches one key more than the page size, trims the page and adds one
 * vocabolario element per key. sendAttributes emits the resulting position and count with the
 * request values, so it depends on exec having run. getKeys and isLastKey apply the same prefix
 * and long-key rules, so the page contents and the end-of-list checks agree.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.db.DbKey;
import it.quarozo.db.QueryResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Showindex extends Response {

    private final static int checkBoundaries = 1;

    public final static String doubleKeyTupleName = "doubleKey";

    private String
        shwMode,
        keyPath, fillField, keyList,
        startKey, doubleKey;

    public final static String
        xmlKeyTupleName = "keypath",
        keyListTupleName = "keylist",
        startKeyTupleName = "startkey";

    private int thRel;

    public Showindex(Request request, IResponseContext ctx) throws Exception {
        super(request, ctx);
        super.exec();
    }


    /**
     * The descr attribute appears only when a relation was requested. It stays empty when the key
     * carries no relation data.
     */
    protected void writeItem(DbKey k, String keyRel) {
        Element el = DocumentHelper.createElement("vocabolario");
        el.addAttribute("chiave", k.toString());
        el.addAttribute("frequenza", Integer.toString(k.getKeyFrequency()));
        responseDocument.getRootElement().add(el);
        if(keyRel != null && keyRel.length() > 0) {
            el.addAttribute("descr", "");
            String description = k.getRelData();
            if (description != null) {
                el.addAttribute("descr", description);
            }
        }
    }

    protected void writeResult(Vector keys, String keyRel) {
        for(int i = 0; i < keys.size(); i++) {
            DbKey k = (DbKey)keys.get(i);
            writeItem(k, keyRel);
        }
    }


    @Override
    public IResponse exec() throws IOException, SQLException, TransformerConfigurationException, InterruptedException {

        shwMode = rq.readParameterValue("shwMode");

        keyPath = getKeyPath(rq);
        fillField = getFillField(rq);
        keyList = getKeyList(rq);
        cPath = rq.readParameterValue("cPath");
        doubleKey = rq.readParameterValue(doubleKeyTupleName);
        startKey = getStartKey(rq);

        // Forces the start key into the prefix: with cPath "AB", start key "C" becomes "ABC" while
        // "ABX" is left as is.
        if(cPath.length() > 0 && startKey.startsWith(cPath) == false ) {
            startKey = cPath + startKey;
        }

        log.debug("Showindex.exec(): keypath =\"" + keyPath + "\"");

        boolean keysBefore = getKeyLower(rq);
        boolean keysTimer = false;
        int mode = 1;


        log.debug("Showindex.exec(): selId " + selId );
        log.debug("Showindex.exec(): foundCount " + Integer.toString(foundCount));
            // A non-empty selId restricts the index to that search. Its element count becomes the
            // upper frequency bound before getKeys clamps the request's filters.
            if(selId.length() > 0) {
                log.debug("Showindex.exec(): faccio query da selId con elementi " + foundCount );
                QueryResult qr = getSearch(rq, extrawayArchive, selId);
                if(qr != null) {
                    setCurrent(rq, qr);
                    maxFrequency = qr.elements;
                    // ORs a fixed mask into mode, which every later getKeys and isLastKey call in
                    // this request receives.
                    mode |= 0xffffff80;
                } else {
                    log.debug("Showindex.exec(): null result");
                }
            }

            String keyRel = null;
            Vector keys = null;
            try {
                keyRel = getKeyRel(rq);
                // Asks for keyCount+1 keys, where the extra one shows whether more lie beyond the
                // page. Any exception here, including one from getKeyRel, leaves both keys and
                // keyRel null.
                keys = getKeys(rq, keyPath, startKey, keysBefore, keyCount+1, mode, keyRel);
            } catch(Exception e) {
                keyRel = null;
                keys = null;
            }

            position = 0;
            foundCount = 0;
            // When nothing was found and no selection is in use, the lookup is repeated once in
            // the other direction. keysTimer then disables the extension and end checks below.
            // Exceptions from this retry propagate.
            if(keys == null && selId.equals("")) {
                // try to recover if none found and selId not exists
                log.debug("Showindex.exec(): Try to recover if none found and selId not exists");
                keysTimer = true;
                keysBefore = !keysBefore;
                keys = getKeys(rq, keyPath, startKey, keysBefore, keyCount+1, mode, keyRel);
            }

            if(keys != null) {
                foundCount = keys.size();
                // A backward page that came up short is filled forward from its last key, and that
                // key's own copy at index 0 is skipped. With keyCount 10 and 4 found, up to 8 more
                // are asked for, 7 are kept, and an 11th is dropped. foundCount keeps the size
                // before that drop.
                if(!keysTimer && keysBefore && foundCount < keyCount) {
                    // correctly get keyCount-1 + this relative to prev startKey
                    Vector moreKeys = getKeys(rq, keyPath, getKey(keys, foundCount-1), false, keyCount-foundCount+1+1,
                            mode, keyRel);
                    for(int i=1;i < moreKeys.size(); i++) {
                        keys.add(moreKeys.get(i));
                    }
                    foundCount = keys.size();
                    if(keys.size() > keyCount) {
                        keys.remove(foundCount-1);
                    }
                } else if(keysBefore) {
                    if(keys.size() > keyCount) {
                        keys.remove(0);
                        position ++;
                    }
                    if ( keysTimer == false && isLastKey(rq, keyPath, keys, keys.size()-1, mode, true, false) == false ) {
                        foundCount ++;
                    }
                } else {
                    if(keys.size() > keyCount) {
                        keys.remove(foundCount-1);
                        foundCount++;
                    }
                    if ( keysTimer == false && isLastKey(rq, keyPath, keys, 0, mode, true, true) == false ) {
                        position ++;
                    }
                }
                writeResult(keys, keyRel);
            } else {
                log.debug("Showindex.exec(): no keys");
            }
        return this;

    }

    /**
     * position and foundCount are the values exec left. thRel stays 0 if getKeyRel never ran.
     */
    @Override
    public void sendAttributes(Writer w) throws IOException {
        super.sendAttributes(w);
        sendAttribute(w, "pos", Integer.toString(position));
        sendAttribute(w, "count", Integer.toString(foundCount));
        sendAttribute(w, xmlKeyTupleName, keyPath);
        sendAttribute(w, keyListTupleName, keyList);
        sendAttribute(w, "fillField", fillField);
        sendAttribute(w, startKeyTupleName, startKey);
        sendAttribute(w, doubleKeyTupleName, doubleKey);
        sendAttribute(w, "shwMode", shwMode);
        sendAttribute(w, "threl", Integer.toString(thRel));
        sendAttribute(w, "maxFreq", Integer.toString(maxFrequency));
        sendAttribute(w, "minFreq", Integer.toString(minFrequency));
        sendAttribute(w, "minRes", Integer.toString(minRes));
    }


    private void setCurrent(Request request, QueryResult qr) throws SQLException {
        request.connessione.getBroker().setCurrentSet(
                request.connessione.getConnection(),
                extrawayArchive,
                qr);
    }

    private String getKeyPath(Request request) {
        return request.readParameterValue(xmlKeyTupleName);
    }

    private String getFillField(Request request) {
        return request.readParameterValue("fillField");
    }

    private String getKeyList(Request request) {
        return request.readParameterValue(keyListTupleName);
    }

    private String getStartKey(Request request) {
        return request.readParameterValue(startKeyTupleName);
    }

    /**
     * Stores the threl parameter for sendAttributes. Only a positive value yields a relation code.
     */
    private String getKeyRel(Request request) {
        thRel = request.readParameterValue("threl", -1);
        return thRel > 0
            ? relNumber2Sint(thRel)
            : null;
    }

    private boolean getKeyLower(Request request) {
        String v = request.readParameterValue("keylower");
        return v.length() > 0 ? true : false;
    }

    /**
     * Long keys, whose text starts with a space, are filtered only when doubleKey is "1" and no
     * prefix is set.
     */
    private boolean mustAvoidLongKeys() {
        if( doubleKey.compareTo("1") == 0 &&
            (cPath == null || cPath.length() == 0 )) {
            return true;
        } else {
            return false;
        }
    }

    private boolean thisKeyIsLong(DbKey key) {
        return key.toString().startsWith(" ") ? true : false;
    }

    private Vector getKeys(Request request, String path, String start, boolean keysBefore, int count, int mode, String keyRel ) throws SQLException, UnsupportedEncodingException {
        // Each call clamps minFreq to between 1 and the current maxFrequency, and maxFreq to
        // between minFreq and that same bound. Repeated calls can therefore only narrow the range.
        // minRes defaults to -1 and stays within -1..100.
        minFrequency = request.checkParameterValue("minFreq", minFrequency, 1, maxFrequency);
        maxFrequency = request.checkParameterValue("maxFreq", maxFrequency, minFrequency, maxFrequency);
        minRes = request.checkParameterValue("minRes", -1, -1, 100);
        log.debug("Showindex.getKeys(): path=\"" + path + "\"" + " minF=" + minFrequency +
                " maxF=" + maxFrequency +
                " minRes=" + minRes
        );
        log.debug("Showindex.getKeys(): start=\"" + start + "\" keysBefore=" + keysBefore);
        // Direction code 6 is used for backward reads and 5 for forward reads, the same pair
        // isLastKey passes. The upper resolution bound is 100 unless minRes is -1.
        Vector result = request.connessione.getBroker().getIdxKeys(
            request.connessione.getConnection(),
            extrawayArchive,
            "TABELLA",
            path,
            start,
            cPath, // startLetter
            count,
            keysBefore ? 6 : 5, mode,
            minFrequency, maxFrequency,
            minRes, minRes == -1 ? -1 : 100,
            keyRel
        );
        // Long keys are trimmed only from the page edge away from the start key: from the front
        // when reading backward, from the back otherwise. Trimming stops at the first normal key,
        // so long keys in between remain.
        if(result!=null && mustAvoidLongKeys()) {
            if(keysBefore) {
                for(int i=0;i<result.size();i++) {
                    if (thisKeyIsLong((DbKey)result.get(i))) {
                        result.remove(i);
                        i--;
                    } else {
                        break;
                    }
                }
            } else {
                for(int i=result.size()-1;i>=0;i--) {
                    if (thisKeyIsLong((DbKey)result.get(i))) {
                        result.remove(i);
                    } else {
                        break;
                    }
                }
            }
        }
        // An empty result is reported as null, so callers test only for null.
        return result == null || result.size() == 0 ? null : result;
    }

    /**
     * Reports true when key i can't be found again with needSeek set, or when the next key in the
     * given direction is missing, falls outside the prefix, or is a long key that would be
     * filtered.
     */
    private boolean isLastKey(Request request, String path, Vector keys, int i, int mode, boolean needSeek, boolean keysBefore ) throws SQLException, UnsupportedEncodingException  {
        if ( needSeek
                && request.connessione.getBroker().readIdxKey(
                                request.connessione.getConnection(),
                                extrawayArchive,
                                "TABELLA",
                                path,
                                ((DbKey)keys.get(i)).toString() , mode) == false ) {
            return true;
        }
        DbKey key =  new DbKey();
        if ( request.connessione.getBroker().getNextIdxKey(
                request.connessione.getConnection(),
                extrawayArchive,
                "TABELLA",
                path,
                key,
                keysBefore ? 6 : 5,
                mode ) == false
                ||  ( cPath != null && cPath.length() > 0 && key.toString().startsWith(cPath) == false )
                || ( mustAvoidLongKeys() && thisKeyIsLong(key) ) ) {
            return true;
        } else {
            return false;
        }
    }

    private String getKey(Vector keys, int i) {
        DbKey key = (DbKey)keys.get(i);
        return key.toString();
    }

    private int getFrequency(Vector keys, int i) {
        DbKey key = (DbKey)keys.get(i);
        return key.getKeyFrequency();
    }

    private String getDescription(Vector keys, int i) {
        DbKey key = (DbKey)keys.get(i);
        return key.getRelData();
    }

    /**
     * Codes 1 to 16 map to fixed relation names; any other value is returned as its decimal text,
     * so 17 gives "17".
     */
    static String relNumber2Sint(int relNumber) {
        switch (relNumber) {
          case 1:
            return "NT";
          case 2:
            return "BT";
          case 3:
            return "RT";
          case 4:
            return "SN";
          case 5:
            return "USE";
          case 6:
            return "UF";
          case 7:
            return "VI";
          case 8:
            return "CL";
          case 9:
            return "xx";
          case 10:
            return "IN";
          case 11:
            return "F";
          case 12:
            return "L";
          case 13:
            return "A";
          case 14:
            return "O";
          case 15:
            return "S";
          case 16:
            return "IS";
          default:
            return relNumber + "";
        }
    }



}
