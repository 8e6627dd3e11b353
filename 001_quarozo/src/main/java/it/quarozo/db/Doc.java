package it.quarozo.db;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;
import it.quarozo.util.Text;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Implementa un documento. Un'istanza di questa classe può essere creata a partire dai
 * dati estratti dal database oppure vuota.
 */
public class Doc {
   protected static Log           log                     = LogFactory.getLogger(Class.class);

   private static final int doc_BASEERROR                = 600;
   private static final int doc_UNSUPPORTEDENCODING      = doc_BASEERROR;
   private static final int doc_INVALIDTABLENAME         = doc_BASEERROR + 1;

   private static final int PADOFFSET_Size               = 4;

   /**
    * Reference al database
    */
   private Db                db;

   private String            key;

   /*
    * Esiste una immagine della stringa del field UD tutte le volte che ho bisogno della FileName o della NRecord
    * viene utilizzata questa immagine e non richiesta al DocField utilizzando tutte le volte la stringa del field richiesto.
    */
   private String            UDString                = null;

   /*
    * Esiste una immagine della stringa del field UD tutte le volte che ho bisogno della FileName o della NRecord
    * viene utilizzata questa immagine e non richiesta al DocField utilizzando tutte le volte la stringa del field richiesto.
    */
   String UDString(){
   	  // Reads the UD field once and reuses it for fileName and NRECORDString.
   	  if ( UDString == null )
   		 UDString = this.fields("UD").getContent();
   	  return UDString;
   }

   /**
    * Prendere il FileName del documeno
    */
   public String fileName() {
   	  // With UD holding FileName="a.xml", this returns a.xml. It returns "" when the attribute or
   	  // its closing quote is missing.
   	  String ud = UDString();
      String idString = "FileName=\"";
      int start = ud.indexOf(idString);
      if (start < 0)
         return "";
      start += idString.length();
      int stop = ud.indexOf('\"', start);
      if (stop < 0)
         return "";
      return ud.substring(start, stop);
   }

   /*
    * Prendere SOLO IL NRecord del documeno
    */
   public String NRECORDString() {
      String ud = UDString();
      String idString = "NRecord=\"";
      int start = ud.indexOf(idString);
      if (start < 0)
         return "";
      start += idString.length();
      int stop = ud.indexOf('\"', start);
      if (stop < 0)
         return "";
      return ud.substring(start, stop);
   }

   /**
    * Prendere il numero di record del documeno
    */
   public int NRECORD() {
      String result = NRECORDString();

      // -1 means that no NRecord is present. Text that is not numeric makes Integer.parseInt throw
      // NumberFormatException.
      if (result.length() == 0) return -1;

      return Integer.parseInt(result);
   }

   /**
    * Ritorna la posizione della root del documento
    *
    * @param buffer -
    *           Il buffer in cui cercare
    *
    * @return il numero che corrisponde all'offset alla root del documento
    */
   public static int XMLRoot(byte[] buffer) {
      for (int i = 0; i < buffer.length; i++)
         if ((buffer[i] == '<') && (buffer[i + 1] != '?') && (buffer[i + 1] != '!')) return i;

      return -1;
   }

   /**
    * Ritorna la posizione della root del documento
    *
    * @param buffer -
    *           Il buffer in cui cercare
    *
    * @return il numero che corrisponde all'offset alla root del documento
    */
   public static int XMLRoot(StringBuffer buffer) {
      return XMLRoot(buffer, 0, buffer.length());
   }

   /**
    * Ritorna la posizione della root del documento
    *
    * @param buffer -
    *           Il buffer in cui cercare
    * @param start -
    *           La posizione iniziale ove cercare
    * @param stop -
    *           L'estremo finale ove cercare
    *
    * @return il numero che corrisponde all'offset alla root del documento
    */
   public static int XMLRoot(StringBuffer buffer, int start, int stop) {
      for (int i = start; i < stop; i++)
         if ((buffer.charAt(i) == '<') && (buffer.charAt(i + 1) != '?') && (buffer.charAt(i + 1) != '!')) return i;

      return -1;
   }

   /**
    * Ritorna la posizione della root del documento
    *
    * @param buffer -
    *           Il buffer in cui cercare
    *
    * @return il numero che corrisponde all'offset alla root del documento
    */
   public static int XMLRoot(String buffer) {
      return XMLRoot(buffer, 0, buffer.length());
   }

   /**
    * Ritorna la posizione della root del documento
    *
    * @param buffer -
    *           Il buffer in cui cercare
    * @param start -
    *           La posizione iniziale ove cercare
    * @param stop -
    *           L'estremo finale ove cercare
    *
    * @return il numero che corrisponde all'offset alla root del documento
    */
   public static int XMLRoot(String buffer, int start, int stop) {
      for (int i = start; i < stop; i++)
         if ((buffer.charAt(i) == '<') && (buffer.charAt(i + 1) != '?') && (buffer.charAt(i + 1) != '!')) return i;

      return -1;
   }

   public static String XMLDecl() {
      return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
   }

   /**
    * Ritorna il contenuto con l'attributo aggiunto al tag root se non presente,
    * altrimenti ritorna il contenuto invariato
    *
    * @param attribute -
    *           L'attributo stringa da aggiungere
    *
    * @return il contenuto con l'attributo nel tag root, null se la root non viene trovata
    */
   public static String addRootAttribute(StringBuffer data, int start, int stop, String attribute) {

      // The root is searched only inside start..stop, so text outside that range never gets the
      // attribute.
      int root = XMLRoot(data, start, stop);
      if (root < 0) {
         log.error("Unable to find XML: \'" + data + "\'");
         return null;
      }

      // Cerco la fine del tag di apertura
      int last = Text.indexOf(data, '>', root, true);
      // For a self-closing root the insertion point moves before "/>". For example "<a/>" with
      // x="1" gives <a x="1"/>.
      if (data.charAt(last - 1) == '/') last--;

      // Se non ho trovato l'attributo nel tag lo aggiungo
      int nameStop = attribute.indexOf('=');
      // The attribute is added only if its name is not already found between the root '<' and the
      // end of the opening tag.
      if (Text.indexOf(data, attribute.substring(0, nameStop).trim(), root, last, true) < 0)
         return data.substring(start, last) + ' ' + attribute + data.substring(last, stop);

      return data.substring(start, stop);
   }

   /**
    * Ritorna il contenuto con l'attributo aggiunto al tag root se non presente,
    * altrimenti ritorna il contenuto invariato
    *
    * @param attribute -
    *           L'attributo stringa da aggiungere
    *
    * @return il contenuto con l'attributo nel tag root, i dati originali se la root non
    *         viene trovata
    */
   public static String addRootAttribute(String data, int start, int stop, String attribute) {

      int root = XMLRoot(data, start, stop);
      // Unlike the StringBuffer overload, this one returns the data unchanged instead of null.
      if (root < 0) {
         log.error("Unable to find XML: \'" + data + "\'");
         return data;
      }

      // Cerco la fine del tag di apertura
      int last = Text.indexOf(data, '>', root, true);
      if (data.charAt(last - 1) == '/') last--;

      // Se non ho trovato l'attributo nel tag lo aggiungo
      int nameStop = attribute.indexOf('=');
      if (Text.indexOf(data, attribute.substring(0, nameStop).trim(), root, last, true) < 0)
         return data.substring(start, last) + ' ' + attribute + data.substring(last, stop);

      return data.substring(start, stop);
   }

   static final String   XMLHead  = "<?x>";
   final String          XMLTail  = "<?/x>";

   /**
    * Numero del documento
    */
   public int                numDoc;

   /**
    * Tabella di appartenenza del documento
    */
   public int                tableIndex;

   /**
    * Reference alla tabella di appartenenza del documento
    */
   public Table              table;

   /**
    * Il vettore dei DocFields disposti per posizione nella tabella
    */
   private Vector            fieldByPos;


   /**
    * Estrae l'xml contenuto nel field XML del documento
    *
    * @param attrib -
    *           l'attributo da aggiungere alla root (se non è già presente)
    *
    * @return l'xml contenuto nel documento quindi senza XMLHead e XMLTail
    */
   public String XML(String attrib){
       // The XML field stores the document wrapped between XMLHead and XMLTail.
       StringBuffer data = this.fields("XML").getBuffer();
       int start;
       int stop;
       String xml = null;
       // If the head is missing, or the tail does not come after it, the result is "".
       if ((start = Text.indexOf(data, XMLHead)) < 0
               || (stop = Text.lastIndexOf(data, XMLTail)) <= start) {
       	   xml = "";
       }
       else {
           start += XMLHead.length();
           if (attrib != null && attrib.length() > 0)
              xml = addRootAttribute(data, start, stop, attrib);
           // If no root is found, the unwrapped content is used without the attribute.
           if (xml == null)
              xml = data.substring(start, stop);
           // The wrapper is expected to be exactly at the buffer's edges. Any text outside it is
           // logged but dropped.
           if (start != XMLHead.length()
                || stop != data.length() - XMLTail.length())
              log.error("Found extra content \'" + data.substring(0, start) + " ... "
                    +data.substring(stop) + "\'");
       }
       return xml;
   }

   /**
    * Estrae l'xml contenuto nel field XML del documento
    *
    * @return l'xml contenuto nel documento quindi senza XMLHead e XMLTail
    */
   public String XML() {
      return XML(null);
   }


   /**
    * Calcola il numero di documento di questa regione da chiave
    *
    * @return il numero documento
    */
   public int key2number() {
      if (key == null)
         return -1;
      int pos = key.indexOf(':');
      return Integer.parseInt((pos > 0) ? key.substring(0, pos) : key);
   }

   /**
    * Costruisce una chiave per un documento, una regione ecc dati i valori di paramatri
    * significativi
    *
    * @param numdoc -
    *           numero documento
    * @param mode -
    *           la modalità
    * @param rules -
    *           la costituente ruled
    *
    * @return chiave
    */
   public static String buildKey(int numdoc, int mode, String rules){
   	  // For example buildKey(12,0,null) gives "12:0", and with rules "r" it gives "12:0:r".
   	  return numdoc + ":" + mode + ((rules!=null) ? (":" + rules) : "");
   }

   /**
    * Costruisce una chiave per un documento, una regione ecc dati i valori di paramatri
    * significativi
    *
    * @param numdoc -
    *           numero documento
    *
    * @return chiave
    */
   public static String buildKey(int numdoc){
   	  return buildKey(numdoc,0,null);
   }

   /**
    * Inizializzatore di copia da doc originale
    */
   public Doc(Doc doc) {
      // Copia i data del Doc originale
      db = doc.db;
      numDoc = doc.numDoc;
      key = doc.key;
      tableIndex = doc.tableIndex;
      table = doc.table;
      fieldByPos = new Vector<DocField>(table.elements);
      // Position 0 holds the table name and is shared. Every other field is copied, so edits to
      // the copy leave the original unchanged.
      fieldByPos.addElement(doc.fieldByPos.elementAt(0));
      for (int index = 1; index < table.elements; index++)
         fieldByPos.addElement(new DocField((DocField) doc.fieldByPos.elementAt(index)));
   }

   /**
    * Riempie tutti i docfield del documento con i dativi estraendoli dal rawdata
    *
    * @param data -
    *           rawdata di cui estrarre i data
    */
   private void fill(RawData data) throws SQLException {
      /*
       * Riempie tutti i docfields da rawdata
       */
      int offPoint = 0; // Punta all'indice nei pointer
      // The data area of variable-length fields starts right after the db.pointLen bytes of the
      // pointer area.
      int offPad = db.pointLen; // Punta al campo data del documento
      // The first byte of the record is the table index. The field pointers follow it.
      tableIndex = data.readByte(offPoint++);
      table = db.tables(tableIndex);
      fieldByPos = new Vector<DocField>(table.elements);
      // Position 0 is always a DocField holding the table name, so real fields start at index 1.
      fieldByPos.addElement(new DocField(table.name));
      try {
         for (int index = 1; index < table.elements; index++) {
            // Fixed-length fields (pointLen != 0) are read inline at offPoint. Variable-length
            // fields keep a 4-byte offset into the data area instead.
            int lun = table.fields(index).pointLen;
            // Costruisce il docfield (da stringa nula o pad)
            fieldByPos.addElement(new DocField(data,
                  ((lun != 0) ? offPoint : offPad + data.readInt(offPoint)), lun));
            // Incrementa l'offset
            offPoint += (lun != 0) ? lun : PADOFFSET_Size;
         }
      } catch (UnsupportedEncodingException e) {
         throw new SQLException(this.getClass().getName() + ".Doc() " + e.toString(), "Unknown",
               doc_UNSUPPORTEDENCODING);
      }
   }

   /**
    * Costruttore di documento pieno, risultante di un'estrazione di record
    */
   public Doc(Db database, int docNumber, RawData data) throws SQLException {
      db = database;
      numDoc = docNumber;
      key = "" + docNumber;
      fill(data);
   }

   /**
    * Costruttore di documento pieno, risultante di un'estrazione di record
    */
   public Doc(Db database, int docNumber, RawData data, int mode, String rules)
         throws SQLException {
      db = database;
      numDoc = docNumber;
      // The key records the mode and rules, so key2number still finds docNumber before the first
      // ':'.
      key = docNumber + ":" + mode + ":" + rules;
      fill(data);
   }

   /**
    * Inizializzatore di vuoto della tabella indicata dal nome
    *
    * @param tableName -
    *           Il nome della tabella da inizializzare
    */
   public Doc(Db database, String tableName) throws SQLException {
      db = database;
      numDoc = 0;
      table = db.tables(tableName);
      if (table == null)
         throw new SQLException("Doc: invalid table name: " + tableName, "Unknown",
               doc_INVALIDTABLENAME);
      tableIndex = table.pos;
      // Vuoto sul vettore dei doc fields
      fieldByPos = new Vector<DocField>(table.elements);
      fieldByPos.addElement(new DocField(table.name));
      for (int index = 1; index < table.elements; index++) {
         fieldByPos.addElement(new DocField());
      }
   }

   /**
    * Restituisce il valore di docfield data la sua posizione
    *
    * @param pos -
    *           La posizione del field richiesto, nella tabella
    *
    * @return Il valore del docfield (null se non esistente)
    */
   public DocField fields(int pos) {
      // An out-of-range position, including the -1 of an unknown name, returns null instead of
      // throwing.
      return (pos >= 0 && pos < table.elements) ? (DocField) fieldByPos.get(pos) : null;
   }

   /**
    * Restituisce il valore di docfield dato il suo nome, NULL se non esistente
    *
    * @param fieldName -
    *           Il nome del field richiesto, nella tabella
    *
    * @return Il valore del docfield (null se non esistente)
    */
   public DocField fields(String fieldName) {
      return fields(db.fieldName2Pos(tableIndex, fieldName));
   }

   /**
    * Prende la chiave di questo documento, ricostruendola dal numero documento se assente
    * o non coerente
    */
   public String getKey() {
      // The key is rebuilt when numDoc was changed after the key was set, so any mode and rules
      // part is then lost.
      if (key == null || key2number() != numDoc) {
         key = "" + numDoc;
      }
      return key;
   }
}
