package it.quarozo.db;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;

/**
 * Implementa un Field (campo), una informazione sulla struttura di un campo
 */
public class Field {
   protected static Log      log                  = LogFactory.getLogger(Class.class);

   /**
    * Offset alla parte di NOME_Offset del field
    */
   private static final int NOME_Offset               = 0;
   private static final int NOME_Size                 = 11;
   /**
    * Offset alla parte di TIPO_VAL_Offset del field
    */
   private static final int TIPO_VAL_Offset           = NOME_Offset + NOME_Size;
   private static final int TIPO_VAL_Size             = 1;
   /**
    * Offset alla parte di UNIQUEKEY_Offset del field
    */
   private static final int UNIQUEKEY_Offset          = TIPO_VAL_Offset + TIPO_VAL_Size;
   private static final int UNIQUEKEY_Size            = 2;
   /**
    * Offset alla parte di LIVVIS_Offset del field
    */
   private static final int LIVVIS_Offset             = UNIQUEKEY_Offset + UNIQUEKEY_Size;
   private static final int LIVVIS_Size               = 1;
   /**
    * Offset alla parte di LIVVAR_Offset del field
    */
   private static final int LIVVAR_Offset             = LIVVIS_Offset + LIVVIS_Size;
   private static final int LIVVAR_Size               = 1;
   /**
    * Offset alla parte di ATTR_Offset del field
    */
   private static final int ATTR_Offset               = LIVVAR_Offset + LIVVAR_Size;
   private static final int ATTR_Size                 = 2;
   /**
    * Offset alla parte di SERIAL_MASK_Offset del field
    */
   private static final int SERIAL_MASK_Offset        = ATTR_Offset + ATTR_Size;
   private static final int SERIAL_MASK_Size          = 21;
   /**
    * Offset alla parte di SERIAL_LAST_Offset del field
    */
   private static final int SERIAL_LAST_Offset        = SERIAL_MASK_Offset + SERIAL_MASK_Size;
   private static final int SERIAL_LAST_Size          = 21;
   /**
    * Offset alla parte di LIMINF_Offset del field
    */
   private static final int LIMINF_Offset             = SERIAL_LAST_Offset + SERIAL_LAST_Size;
   private static final int LIMINF_Size               = 8;
   /**
    * Offset alla parte di LIMSUP_Offset del field
    */
   private static final int LIMSUP_Offset             = LIMINF_Offset + LIMINF_Size;
   private static final int LIMSUP_Size               = 8;
   /**
    * Offset alla parte di DIMMAXCAMPOMEM_Offset del field
    */
   private static final int DIMMAXCAMPOMEM_Offset     = LIMSUP_Offset + LIMSUP_Size;
   private static final int DIMMAXCAMPOMEM_Size       = 2;
   /**
    * Offset alla parte di POS_Offset del field
    */
   private static final int POS_Offset                = DIMMAXCAMPOMEM_Offset
                                                            + DIMMAXCAMPOMEM_Size;
   private static final int POS_Size                  = 2;
   /**
    * Offset alla parte di DIMVARIABDISCO_Offset del field
    */
   private static final int DIMVARIABDISCO_Offset     = POS_Offset + POS_Size;
   private static final int DIMVARIABDISCO_Size       = 1;
   /**
    * Offset alla parte di CHIAVE_Offset del field
    */
   private static final int CHIAVE_Offset             = DIMVARIABDISCO_Offset
                                                            + DIMVARIABDISCO_Size;
   private static final int CHIAVE_Size               = 1;
   /**
    * Offset alla parte di TABELLA_Offset del field
    */
   private static final int TABELLA_Offset            = CHIAVE_Offset + CHIAVE_Size;
   private static final int TABELLA_Size              = 1;
   /**
    * Offset alla parte di CHIAMATAWP_Offset del field
    */
   private static final int CHIAMATAWP_Offset         = TABELLA_Offset + TABELLA_Size;
   private static final int CHIAMATAWP_Size           = 21;
   /**
    * Offset alla parte di TIPOWP_Offset del field
    */
   private static final int TIPOWP_Offset             = CHIAMATAWP_Offset + CHIAMATAWP_Size;
   private static final int TIPOWP_Size               = 2;
   /**
    * Offset alla parte di SEPAR_Offset del field
    */
   private static final int SEPAR_Offset              = TIPOWP_Offset + TIPOWP_Size;
   private static final int SEPAR_Size                = 22;
   /**
    * Offset alla parte di HYP_Offset del field
    */
   private static final int HYP_Offset                = SEPAR_Offset + SEPAR_Size;
   private static final int HYP_Size                  = 1;
   /**
    * Offset alla parte di STOPLIST_Offset del field
    */
   private static final int STOPLIST_Offset           = HYP_Offset + HYP_Size;
   private static final int STOPLIST_Size             = 9;
   /**
    * Offset alla parte di INDICEGRUPPO_Offset del field
    */
   private static final int INDICEGRUPPO_Offset       = STOPLIST_Offset + STOPLIST_Size;
   private static final int INDICEGRUPPO_Size         = 1;
   /**
    * Offset alla parte di EXTRA_ATTR_Offset del field
    */
   private static final int EXTRA_ATTR_Offset         = INDICEGRUPPO_Offset
                                                            + INDICEGRUPPO_Size;
   private static final int EXTRA_ATTR_Size           = 1;
   /**
    * Offset alla parte di VINCOLATODA_Offset del field
    */
   private static final int VINCOLATODA_Offset        = EXTRA_ATTR_Offset + EXTRA_ATTR_Size;
   private static final int VINCOLATODA_Size          = 2;
   /**
    * Offset alla parte di INDICEIMGTIT_Offset del field
    */
   private static final int INDICEIMGTIT_Offset       = VINCOLATODA_Offset + VINCOLATODA_Size;
   private static final int INDICEIMGTIT_Size         = 2;
   /**
    * Dimensione della parte EXTRAKEY del field
    */
   private static final int EXTRAKEY_Size             = 4;
   private static final int FIELDBLOCKSIZE_Size       = 256;
   /**
    * Offset alla parte di EXTRAKEY_Offset del field
    */
   private static final int EXTRAKEY_Offset           = FIELDBLOCKSIZE_Size - EXTRAKEY_Size;
   /**
    * Offset alla parte di FILLER_Offset del field
    */
   private static final int FILLER_Offset             = INDICEIMGTIT_Offset + INDICEIMGTIT_Size;
   private static final int FILLER_Size               = EXTRAKEY_Offset - FILLER_Offset;

   /**
    * Tipo alfa
    */
   final public static int  typeAlpha                 = 1;
   /**
    * Tipo numerico
    */
   final public static int  typeNumber                = 2;
   /**
    * Tipo data
    */
   final public static int  typeDate                  = 4;

   /**
    * Campo chiave
    */
   public static final int  attrChiave                = 0x00000001;
   /**
    * Campo multiriga
    */
   public static final int  attrMultiriga             = 0x00000002;
   /**
    * Campo a generazione automatica
    */
   public static final int  attrSeriale               = 0x00000004;
   /**
    * Campo obbligatorio
    */
   public static final int  attrObbligatorio          = 0x00000008;
   /**
    * Campo derivato
    */
   public static final int  attrDerivante             = 0x00000010;
   /**
    * Il campo viene controllato dai limiti
    */
   public static final int  attrCheckLimits           = 0x00000020;
   /**
    * Campo a ghost multiplo
    */
   public static final int  attrMultiFont             = 0x00000040;
   /**
    * Campo a istanza multipla
    */
   public static final int  attrMultiIstanza          = 0x00000080;
   /**
    * Indicizza le parole ed usa l'indice per i match
    */
   public static final int  attrIWord                 = 0x00000100;
   /**
    * Il campo viene importato da linker universale
    */
   public static final int  attrEsterno               = 0x00000200;
   /**
    * Il campo ? editabile dall'utente
    */
   public static final int  attrEditabile             = 0x00000400;
   /**
    * Il campo ? multivalente
    */
   public static final int  attrMultivalore           = 0x00000800;
   /**
    * Il campo viene importato da un linker esterno: tabella remota
    */
   public static final int  attrEsternoRich           = 0x00001000;
   /**
    * (BORLAND) Il field ? legato ad un controllo: richiamate le sue funzioni di
    * conversione tra interno/esterno che verranno applicate per tutti i record fa parte
    * della tabella
    */
   public static final int  attrLegaAdEikon           = 0x00002000;
   /**
    * Il campo ? fisicamente nella tabella
    */
   public static final int  attrTabellare             = 0x00004000;
   /**
    * Il campo contiene riferimenti a immagini
    */
   public static final int  attrImmagini              = 0x00010000;
   /**
    * Il campo contiene riferimenti a immagini titolate
    */
   public static final int  attrImgTit                = 0x00020000;
   /**
    * Il campo contiene riferimenti a OLE2
    */
   public static final int  attrOLE2                  = 0x00200000;
   /**
    * Il campo a stringa : fare capitalize su una stringa deve mettere in maiuscolo la
    * prima lettera di ogni parola
    */
   public static final int  attrCapitalize            = 0x00400000;

   /**
    * Attributi del campo
    */
   public final int         attributes;
   public final int         key;
   public final byte        type;
   public final byte        group;
   public final int         pos;
   public final int         pointLen;
   public final short       maxMem;
   public String            separators                = null;

   public String            name                      = null;

   /**
    * Inizializzatore della struttura Field a partire dai data read dal database
    */
   Field(RawData data, int offset, int position) {
      super();
      pos = position;
      name = data.readString(offset + NOME_Offset, NOME_Size).trim();
      separators = data.readString(offset + SEPAR_Offset, SEPAR_Size);
      // The low 16 bits come from the ATTR part and bits 16..23 come from the EXTRA_ATTR byte,
      // which is how attrImmagini and higher flags are reached.
      attributes = (data.readShort(offset + ATTR_Offset) & 0xffff)
            | (data.readByte(offset + EXTRA_ATTR_Offset) << 16);
      int knum;

      // Chiave estesa: il numero viene letto dalla parte EXTRAKEY
      if ((knum = (data.readByte(offset + CHIAVE_Offset) & 0xff)) == 254)
         key = 0x8080fefe
               | ((knum = data.readInt(offset + EXTRAKEY_Offset) & 0xffff) & 0x007f) << 16
               | (knum & 0x3f80) << 17;
      else
         key = knum;

      type = data.readByte(offset + TIPO_VAL_Offset);
      group = data.readByte(offset + INDICEGRUPPO_Offset);
      maxMem = data.readShort(offset + DIMMAXCAMPOMEM_Offset);
      // Se la dimensione variabile il pointer a documento ha lunghezza costante 0, altrimenti
      // ? il max dimensione del memo
      pointLen = (data.readByte(offset + DIMVARIABDISCO_Offset) != 0) ? 0 : maxMem;
   }
}
