/*
 * Declares an index key's accessors: raw bytes, key number and its encoded length, frequency,
 * offset, and a createKey factory.
 */
package it.quarozo.db;

import java.sql.SQLException;

public interface BtKey {

   public abstract void setKeyFrequency(int data);

   public abstract int getKeyFrequency();

   public abstract void setKeyOffset(int data);

   public abstract int getKeyOffset();

   public abstract int getKeyNumber();

   public abstract byte[] getKeyBytes();

   public abstract BtKey createKey();

   /**
    * hasRelData says whether the slice may carry trailing relation data.
    */
   public abstract void setKeyBytes(byte[] data, int off, int len, boolean hasRelData) throws SQLException;

   public abstract int getKeyNumberLength();

}
