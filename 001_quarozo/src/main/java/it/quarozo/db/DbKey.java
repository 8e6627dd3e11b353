/*
 * Holds an index key whose bytes are a key number, encoded by Db in dbKeyLength bytes, followed by
 * the key text. setKeyBytes decodes the number and can split off relation data that follows a 0x01
 * byte. toString decodes the text after the number once and caches it, and equals and hashCode use
 * that string. getFrequency asks a ServerConnection once and then keeps the value.
 */
package it.quarozo.db;

import it.quarozo.broker.ServerConnection;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class DbKey implements BtKey {
   protected static Log           log              = LogFactory.getLogger(Class.class);

   private static final int DbKey_BASEERROR      = 650;
   private static final int DbKey_BADENCODING    = DbKey_BASEERROR;

   public static final int  invalidFrequency     = -1;
   public static final int  unknownFrequency     = -2;
   public static final int  invalidOffset        = -1;
   int                      dbKeyLength          = 1;
   RawData                  key;
   int                      keyNumber;
   int                      frequency            = invalidFrequency;
   int                      offset               = invalidOffset;

   public void setKeyFrequency(int data) {
      // Clears the sign bit, so the stored value is never negative: setKeyFrequency(-1) stores
      // 2147483647, so neither invalidFrequency nor unknownFrequency can be set here.
      frequency = data & 0x7FFFFFFF; // Per estrarre la frequency (in questo

      // caso al massimo 31 bit)
   }

   public void setKeyOffset(int data) {
      offset = data;
   }

   public int getKeyFrequency() {
      return frequency;
   }

   public int getKeyOffset() {
      return offset;
   }

   public byte[] getKeyBytes() {
      return key.data;
   }

   public void setKeyBytes(byte[] data, int off, int len, boolean hasRelData) throws SQLException {
      keyNumber = Db.readKeyNumber(data, off, len);
      // The number is read first because its encoded size decides where the key text begins.
      dbKeyLength = Db.keySize(keyNumber);
      if (hasRelData) { // Nel caso del search (normalmente) i dati della relazione non esistono
         int index;
         // Finds the first 0x01 after the key number. With off 0, len 10, dbKeyLength 1 and 0x01
         // at index 6, relData gets bytes 7 to 9 and len becomes 6, dropping the separator from
         // the stored key.
         for (index = off + dbKeyLength; (index < off + len) && (data[index] != 0x01); index++);
         // Without a separator the whole slice is kept and relData keeps its earlier value.
         if (index < off + len) {
            try {
               relData = new String(data, index + 1, off + len - (index + 1), "ISO-8859-1");
               len = index - off;
            } catch (UnsupportedEncodingException e) {
               throw new SQLException("Bad Encoding", "Unknown", DbKey_BADENCODING);
            }
         }
      }

      this.key = new RawData(data, off, len);
   }

   public BtKey createKey() {
      return new DbKey();
   }

   public int getKeyNumberLength() {
      return dbKeyLength;
   }

   public int getKeyNumber() {
      return keyNumber;
   }

   private String relData = null;

   /**
    * Dati della relazione che seguono il separatore 0x01 nella chiave
    */
   public String getRelData() {
      return relData;
   }

   public void setRelData(String relData) {
      this.relData = relData;
   }

   private String keyString = null;

   public String toString() {
      if (keyString == null)
         try {
            keyString = new String(key.data, dbKeyLength, key.data.length - dbKeyLength, "ISO-8859-1");
         } catch (UnsupportedEncodingException e) {
            keyString = new String(key.data, dbKeyLength, key.data.length - dbKeyLength);
         }
      return keyString;
   }

   public DbKey() {
      super();
   }

   public DbKey(int number) {
      super();
      dbKeyLength = Db.keySize(number);
      keyNumber = number;
      key = new RawData(dbKeyLength);
      Db.writeKeyNumber(keyNumber, key.data, 0);
      offset = invalidOffset;
   }

   public DbKey(int number, byte[] t) {
      super();
      dbKeyLength = Db.keySize(number);
      keyNumber = number;
      key = new RawData(dbKeyLength + t.length);
      Db.writeKeyNumber(keyNumber, key.data, 0);
      key.write(dbKeyLength, t, 0, t.length);
      offset = invalidOffset;
   }

   public DbKey(byte[] data, int off, int len) throws SQLException {
      super();
      this.setKeyBytes(data, off, len, false);
   }

   /**
    * No key bytes are set; toString returns keyName directly, so equals and hashCode compare by
    * this name.
    */
   public DbKey(String keyName) {
      super();
      this.keyString = keyName;
   }

   /**
    * A cached value is returned whatever the mode, so a later call with another mode gets the
    * first result; a known offset is used only when mode is 0.
    */
   public int getFrequency(String dbName, ServerConnection conn, int mode) throws SQLException {
      if (this.frequency != invalidFrequency) return this.frequency;

      if ((this.offset != invalidOffset) && (mode == 0))
         this.frequency = conn.getFrequency(dbName, this.offset);
      else
         this.frequency = conn.getFrequency(dbName, this, mode);

      return this.frequency;
   }

   public int getFrequency(String dbName, ServerConnection conn) throws SQLException {
      return getFrequency(dbName, conn, 0);
   }

   /**
    * Compares only the text after the key number, so keys with different numbers but the same text
    * are equal.
    */
   public boolean equals(Object dbKey) {
      return this.toString().equals(((DbKey) dbKey).toString());
   }

   public int hashCode() {
      return this.toString().hashCode();
   }
}
