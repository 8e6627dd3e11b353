/*
 * Parses a packed list of keys from a raw byte buffer into QKey entries and serves them by index.
 * feed reads a short count, then for each entry a key number whose byte length comes from
 * Db.keySize, followed by the key text, a colon, a decimal frequency and a zero byte.
 */
package it.quarozo.broker;

import it.quarozo.util.RawData;

public class QKeys {
    private java.util.ArrayList al;

    public QKeys()
    {
        al = null;
    }

    public void feed(RawData rDes, int start) throws java.io.UnsupportedEncodingException
    {
        // Drops any earlier list first, so a null buffer or a zero count leaves size() at 0.
        al = null;
        if(rDes == null)
            return;

        int n = rDes.readShort(start);

        if(n == 0)
            return;

        start += 2;

        al = new java.util.ArrayList(n);

        int keyNum, keySize;
        int vstart, vend;

        for(int j = 0; j < n; j++)
        {
            keyNum = it.quarozo.db.Db.readKeyNumber(rDes.data, start,
                rDes.data.length-start);

            keySize = it.quarozo.db.Db.keySize(keyNum);

            vend = rDes.indexOf((byte) 0, start + keySize);
            // Searching back from the zero byte for the last colon lets the key text itself
            // contain colons; only the digits after that colon form the frequency.
            vstart = rDes.reverseIndexOf((byte) ':', vend-1);

            al.add(new QKey(keyNum, new String(rDes.data, start + keySize, vstart-(start + keySize), rDes.encoding),
                Integer.parseInt(new String(rDes.data, vstart+1, vend-(vstart+1)))));

            start = vend + 1;
        }
    }

    public QKeys(RawData rDes, int start) throws java.io.UnsupportedEncodingException
    {
        feed(rDes, start);
    }

    public boolean hasZeroFrequency()
    {
        if(al == null)
            return false;

        for(int j = 0; j < al.size(); j++)
            if(((QKey) al.get(j)).frequency == 0)
                return true;

        return false;
    }

    public int size()
    {
        return al == null ? 0 : al.size();
    }

    /**
     * When nothing was parsed al is null, so check size() before calling this or the other item
     * getters.
     */
    public int number(int item)
    {
        return ((QKey) al.get(item)).number;
    }

    String key(int item)
    {
        return ((QKey) al.get(item)).key;
    }

    public int frequency(int item)
    {
        return ((QKey) al.get(item)).frequency;
    }
}
