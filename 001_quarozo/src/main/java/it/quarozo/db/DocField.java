package it.quarozo.db;

import it.quarozo.util.RawData;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Implementa un campo di un documento
 */
public class DocField {

   /**
    * rowStop holds the end index of each row, before any "\r\n". It is valid only while numRows !=
    * -1.
    */
   private Vector            rowStop     = null;
   private int               numRows     = -1;
   private StringBuffer      content     = null;

   /**
    * Contenuto del campo
    */
   public String getContent() {
      return (content == null) ? "" : content.toString();
   }

   /**
    * Contenuto del campo
    */
   public StringBuffer getBuffer() {
      // This returns the live buffer, so edits made through it do not reset the cached row count.
      if (content == null)
         content = new StringBuffer();
      return content;
   }

   /**
    * Settatore del contenuto
    */
   public void setBuffer(StringBuffer x) {
      content = x;
      // Any change to the content invalidates the cached row count.
      numRows = -1;
   }

   /**
    * Settatore del contenuto
    */
   public void setContent(String x) {
      content = new StringBuffer(x);
      numRows = -1;
   }

   /**
    * Settatore/completamento del contenuto
    */
   public void addContent(String x) {
      if (content == null)
         setContent(x);
      else
         content.append(x);
      numRows = -1;
   }

   /**
    * Lunghezza del campo
    */
   public int length() {
      return (content == null) ? 0 : content.length();
   }

   /**
    * Inizializzatore di vuoto (campo vuoto)
    */
   DocField() {
   }

   /**
    * Inizializzatore di stringa
    */
   DocField(String theContent) {
      content = new StringBuffer(theContent);
   }

   /**
    * Inizializzatore di copia (copia in csontent)
    */
   DocField(DocField field) {
      if (field.content != null)
         content = new StringBuffer(field.getContent());
   }

   /**
    * Inizializzatore di stringa a partire dal raw data
    */
   DocField(RawData data, int offset, int len) throws UnsupportedEncodingException {
      // A len of 0 means a NUL-terminated string, and the length is found by scanning up to the 0
      // byte.
      if (len == 0) // Stringa nulla
         for (; data.data[offset + len] != 0; len++)
            ;
      if (len > 0)
         content = new StringBuffer(new String(data.data, offset, len, data.encoding));
   }

   /**
    * Restituisce la riga "index"-esima nel campo. Calcola prima le righe se necessario
    * (calcolo di rows).
    *
    * @param index -
    *           la row da restituire
    */
   public String row(int index) {
      // index is 0-based and must be below rows().
      if (rows() == 0)
         return "";
      int firstPos = 0;
      if (index > 0) {
         firstPos = ((Integer) rowStop.get(index - 1)).intValue();
         // Skips the "\r\n" or "\n" that ends the previous row.
         if (content.charAt(firstPos) == '\r')
            firstPos++;
         firstPos++;
      }
      return content.substring(firstPos, ((Integer) rowStop.get(index)).intValue());
   }

   /**
    * Restituisce il numero di righe del docfield. Il valore viene calcolato una volta e
    * memorizzato finché il contenuto non cambia
    */
   public int rows() {
      if (numRows != -1)
         return numRows;
      if (length() != 0) {
         int pos = 0;
         int lastpos = 0;
         String content = getContent();
         numRows = 0;
         rowStop = new Vector();
         // "a\r\nb" gives stops [1,4] and 2 rows. A trailing "\n" does not add an empty last row.
         while ((pos = content.indexOf('\n', lastpos)) >= 0) {
            rowStop.addElement(new Integer((pos > 0 && content.charAt(pos - 1) == '\r') ? pos - 1 : pos));
            lastpos = pos + 1;
            numRows++;
         }
         if (lastpos < content.length()) {
            rowStop.addElement(new Integer(content.length()));
            numRows++;
         }
      } else
         numRows = 0;
      return numRows;
   }

}
