/*
 * Holds the catalog of one database on a host: the constructor decodes a packed binary header into
 * document counters, attributes and one Table per record type, reachable by position or by
 * upper-cased name. On top of that catalog, key names written as field names, "field,/path" groups
 * or aliases are turned into numeric key numbers by searching an XML key description fetched once
 * from the ServerConnection. Resolved numbers and the attributes found beside them (idx mode,
 * path, serial id, mask and flags) are cached per lower-cased name. Each accessor creates its own
 * cache before calling parseXMLKEYS, because the parser fills only caches that already exist.
 * Extended key numbers carry the 0x8080fe00 marker and take four bytes in encoded form; plain ones
 * take one.
 */
package it.quarozo.db;

import it.quarozo.broker.ServerConnection;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Db {

	protected static Log log = LogFactory.getLogger(Class.class);
	
	/**
	 * Vendor codes passed to the SQLExceptions thrown below, running from 2100 to 2114;
	 * Db_BASEERROR shares its value with the first code.
	 */
	private static final int Db_BASEERROR		     = 2100;
	private static final int Db_INVALIDKEYNAME1     = 2100;
	/*
	Invalid key name (1): <keyname>
	*/
	private static final int Db_INVALIDKEYNAME2     = 2101;
	/*
	Invalid key name (2): <keyname>
	*/
	private static final int Db_INVALIDKEYNUMBER    = 2102;
	private static final int Db_INVALIDTABLENAME    = 2103;
	/*
	e.g. passed an invalid table name
	*/
    private static final int Db_INVALIDFIELDNAME    = 2104;
	/*
	e.g. passed an invalid field name
	*/
    private static final int Db_INVALIDKEYNAME3     = 2105;
	/*
	Invalid key name (3): <keyname>
	*/
    private static final int Db_INVALIDKEYNAME4     = 2106;
    private static final int Db_INVALIDKEYNAME5     = 2107;
    private static final int Db_INVALIDKEYNAME6     = 2108;
    private static final int Db_KEYATTRIBUTENOTFOUND = 2109;
	/*
	Key attribute not found
	*/
	private static final int Db_KEYPATHNOTFOUND     = 2110;
	private static final int Db_SERIALMASKNOTFOUND  = 2111;
	private static final int Db_SERIALIDNOTFOUND    = 2112;
    private static final int Db_SERIALFLAGSNOTFOUND = 2113;
    private static final int Db_KEYNUMBERNOTFOUND   = 2114;
	

	// TODO rivedi tipi e nomi e lunghezze (java signed)
	private static final int ATTR_Offset    = 0;
	private static final int ATTR_Size      = 2;
	/**
	 * Each offset is the previous offset plus the previous size, so the header is packed with no
	 * gaps: CAMPO1PERTIPOREC starts at 26, NOMITIPIREC at 154 and runs 64 × 21 = 1344 bytes to
	 * 1498, and FILLER3 ends at 1729 + 63 = 1792, exactly FIELD_PTR_Offset.
	 */
	private static final int LIVCONFIG_Offset     = ATTR_Offset + ATTR_Size;
	private static final int LIVCONFIG_Size       = 1;
	private static final int CANCELLAB_Offset     = LIVCONFIG_Offset + LIVCONFIG_Size;
	private static final int CANCELLAB_Size       = 1;
	private static final int N_DOC_Offset   = CANCELLAB_Offset + CANCELLAB_Size;
	private static final int N_DOC_Size     = 4;
	private static final int DOCANC_Offset    = N_DOC_Offset + N_DOC_Size;
	private static final int DOCANC_Size      = 4;
	private static final int DOCA_Offset    = DOCANC_Offset + DOCANC_Size;
	private static final int DOCA_Size      = 4;
	private static final int NCHIAVI_Offset = DOCA_Offset + DOCA_Size;
	private static final int NCHIAVI_Size   = 4;
	private static final int SERIALTABVAL_Offset= NCHIAVI_Offset + NCHIAVI_Size;
	private static final int SERIALTABVAL_Size  = 4;
	private static final int TIPIRECORD_Offset  = SERIALTABVAL_Offset + SERIALTABVAL_Size;
	private static final int TIPIRECORD_Size    = 2;
	/**
	 * Sixty-four two-byte entries; the constructor takes entry i as the first field slot of record
	 * type i and entry i+1 as the slot just past its last field.
	 */
	private static final int CAMPO1PERTIPOREC_Offset   = TIPIRECORD_Offset + TIPIRECORD_Size;
	private static final int CAMPO1PERTIPOREC_FieldSize= 2;
	private static final int CAMPO1PERTIPOREC_Elements = 64;
	private static final int CAMPO1PERTIPOREC_Size     = CAMPO1PERTIPOREC_FieldSize*CAMPO1PERTIPOREC_Elements;
	private static final int NOMITIPIREC_Offset  = CAMPO1PERTIPOREC_Offset + CAMPO1PERTIPOREC_Size;
	private static final int NOMITIPIREC_FieldSize = 21;
	private static final int NOMITIPIREC_Elements  = 64;
	private static final int NOMITIPIREC_Size      = NOMITIPIREC_FieldSize*NOMITIPIREC_Elements;	// [64]["20 char +\0"]
	private static final int POINTLEN_Offset       = NOMITIPIREC_Offset + NOMITIPIREC_Size;
	private static final int POINTLEN_Size         = 2;
	private static final int RICATALOGA_Offset     = POINTLEN_Offset + POINTLEN_Size;
	private static final int RICATALOGA_Size       = 2;
	private static final int PASSWORD_Offset       = RICATALOGA_Offset + RICATALOGA_Size;
	private static final int PASSWORD_Size         = 14;
	private static final int PROT_Offset           = PASSWORD_Offset + PASSWORD_Size;
	private static final int PROT_Size             = 1;
	private static final int PASSWORDCKS_Offset    = PROT_Offset + PROT_Size;
	private static final int PASSWORDCKS_Size      = 1;
	private static final int NOMEARC_Offset        = PASSWORDCKS_Offset + PASSWORDCKS_Size;
	private static final int NOMEARC_Size          = 128;	// [127] string \0
	private static final int FILLER1_Offset        = NOMEARC_Offset + NOMEARC_Size;
	private static final int FILLER1_Size          = 2;
	private static final int HUTENTI_Offset        = FILLER1_Offset + FILLER1_Size;
	private static final int HUTENTI_Size          = 4;
	private static final int NFORMS_Offset         = HUTENTI_Offset + HUTENTI_Size;
	private static final int NFORMS_Size           = 4;
	private static final int FILLER2_Offset        = NFORMS_Offset + NFORMS_Size;
	private static final int FILLER2_Size          = 28;
	private static final int N_OPEN_Offset         = FILLER2_Offset + FILLER2_Size;
	private static final int N_OPEN_Size           = 2;
	private static final int N_CAT_Offset          = N_OPEN_Offset + N_OPEN_Size;
	private static final int N_CAT_Size            = 2;
	private static final int N_LOCK_Offset         = N_CAT_Offset + N_CAT_Size;
	private static final int N_LOCK_Size           = 2;
	private static final int UTILIZZO_Offset       = N_LOCK_Offset + N_LOCK_Size;
	private static final int UTILIZZO_Size         = 2;
	private static final int CRC_Offset            = UTILIZZO_Offset + UTILIZZO_Size;
	private static final int CRC_Size              = 4;
	private static final int DATAEXTFIELD_Offset   = CRC_Offset + CRC_Size;
	private static final int DATAEXTFIELD_Size     = 11;	// [10]+\0
	private static final int FILEEXTFIELD_Offset   = DATAEXTFIELD_Offset + DATAEXTFIELD_Size;
	private static final int FILEEXTFIELD_Size     = 11;	// [10]+\0
	private static final int DESTINFIELD_Offset    = FILEEXTFIELD_Offset + FILEEXTFIELD_Size;
	private static final int DESTINFIELD_Size      = 11;	// [10]+\0
	private static final int FILLER3_Offset        = DESTINFIELD_Offset + DESTINFIELD_Size;
	private static final int FILLER3_Size          = 63;
	/**
	 * Field descriptors follow the header directly, one FIELDDATA_Size block per field slot.
	 */
	private static final int FIELD_PTR_Offset      = 1792;

	public static final int FIELDDATA_Size = 256;
	
	/*
	 *  THS start   -   RHS end
	 *  [current len]+var:  valore campo indice
	 *  [current len]+var:  valore chiave
	 */
	public static final short S_DOC_HDR_Size       = 3*4;
	public final String name;
	public byte[] thsName = null;
	public byte[] thvName = null;
	public byte[] idxName = null;
	public byte[] vcbName = null;

	// FIXME: add functions to get these values from char[] CAMPO1PERTIPOREC[CAMPO1PERTIPOREC_Size]
	public final short                     attr;
	public final byte                      deletability;
	/**
	 * The document counters are the only header values left non-final.
	 */
	public int totDocs, catDocs, delDocs, totKeys;
	public final int CRC;
	public final short pointLen;

	private static final int invalidBtHandle = -1;
	private static final int inErrorBtHandle = -2;
	private int thsHandle = invalidBtHandle;
	private int thvHandle = invalidBtHandle;
	private int idxHandle = invalidBtHandle;
	private int vcbHandle = invalidBtHandle;
	
	// Attributes (16 bits)
	public final short attrCatOnLine          = 0x0001;
	public final short attrNoAbbandonoIns     = 0x0004;
	public final short attrInsContinuo        = 0x0008;
	public final short attrLongDoc            = 0x0080;
	// Extended attributes (8 bits)
	public final short exattrAttrImg          = 0x0001;
	// multisearch flags
	public final short msUnione               = 0x0001;
	public final short msIntersezione         = 0x0002;
	// thsKey min len
	public final short thsKeyMinLen           = 7;
	public final short thsKeyTerm             = 0x0001;
	// Idx mode handling
	public static final int //                        fetch, read,   MD, textsearch, btseek
		ximAlfa             = 0x00000001,   // dir   SK ASC   AD/SC
		ximNum              = 0x00000002,   // dir   RN ASC   AD/SC
		ximDate             = 0x00000004,   // dir   DA ASC   AD/SC
		ximInstance         = 0x02000000,
		ximAlias            = 0x04000000,
		ximRelative         = 0x08000000,
		ximEs               = 0x00000040,   // dir   ES mono   AD/SC
		ximMono             = 0x00000008,   // dir   mono mono AD/SC
		ximMulti            = 0x00000010,   // dir   mono multi SC
		ximSkip             = 0x00000020,   // skip  mono multi AD
		ximAttrcat          = 0x00000080,
		ximAttrsp           = 0x00000100,
		ximAttrrule			= 0x00000200,
		ximExtracat			= 0x00000400,
		ximKeyalso			= 0x00000800,
		ximContainer		= 0x10000000,
		ximContainerChild	= 0x20000000,
		ximTransparent		= 0x40000000,
		ximDefault			= 0x80000000;
	// Xml extended key num values
	//                                                    parentKeyNumber  keyType 
	//                                                           |             |      slave number / position
	//                                                           |             |         |
	public static final int keyPathMask = 0x8080fe00;
	/**
	 * Recognises the four-byte form produced by writeKeyNumber. At least four bytes must be
	 * available, the second must be 0xfe, and the third and fourth must have their high bit set;
	 * the first byte is not checked. Example: 05 fe 83 81 is a key path, while 05 followed by
	 * anything else is a one-byte key.
	 */
	public static boolean isKeyPath(byte[] bytes, int pos, int size) {
		if(size > 3 && (bytes[pos+1] & 0xff) == 0xfe && (bytes[pos+2] & 0x80) == 0x80 && (bytes[pos+3] & 0x80) == 0x80)
			return true;
		return false;
	}
	/**
	 * A number containing every bit of keyPathMask takes 4 bytes and any other takes 1. For
	 * example, 0x8483fe05 needs 4 and 0x05 needs 1.
	 */
	public static int keySize(int keyNumber) {
		return (keyNumber & keyPathMask) == keyPathMask ? 4 : 1;
	}
	/**
	 * Makes the same 4-or-1 decision from encoded bytes, so a caller can step over a key number in
	 * a buffer.
	 */
	public static int keySize(byte[] bytes, int pos, int size) {
		return isKeyPath(bytes, pos, size) ? 4 : 1;
	}
	/**
	 * Reverses writeKeyNumber. The first byte is always the low byte; only for a key path do the
	 * next three bytes supply bits 8-15, 24-31 and 16-23, in that order. Each shifted byte is
	 * masked to its own 8 bits so that sign extension of Java's signed bytes cannot leak into
	 * higher bits. Example: 05 fe 83 81 reads back as 0x8381fe05.
	 */
	public static int readKeyNumber(byte[] bytes, int pos, int size) {
		int retval = bytes[pos] & 0x000000ff;
		if(isKeyPath(bytes, pos, size))
			retval |= (bytes[pos+1]<<8) & 0x000000ff00L | (bytes[pos+2]<<24) & 0x00000000ff000000L |
					  (bytes[pos+3]<<16) & 0x0000000000ff0000L;
		return retval;
	}
	/**
	 * Writes the low byte first and returns the number of bytes used. For a key path, bits 8-15,
	 * 24-31 and 16-23 follow in that order, which puts 0xfe second and the two high-bit bytes
	 * third and fourth: the pattern isKeyPath tests. The caller must leave four bytes of room at
	 * pos in that case. Example: 0x8381fe05 is written as 05 fe 83 81 and returns 4.
	 */
	public static int writeKeyNumber(int keyNumber, byte[] bytes, int pos) {
		bytes[pos+0] = (byte) (keyNumber  & 0x000000ffL);
		if((keyNumber & keyPathMask) == keyPathMask) {
			bytes[pos+1] = (byte) (( keyNumber & 0x0000ff00L) >>  8);
			bytes[pos+2] = (byte) (( keyNumber & 0xff000000L) >> 24);
			bytes[pos+3] = (byte) (( keyNumber & 0x00ff0000L) >> 16);
			return 4;
		}
		return 1;
	}
	// Serial handling
	public static final int serialRepProt = 0x00000001;
	public static final int serialEmpty   = 0x00000002;
	public static final int serialNoCheck = 0x00000004;

	/**
	 * Count of record types read from the header at offset 24; it sizes both table indexes and
	 * bounds the constructor loop.
	 */
	public final int elements;
	public final byte byteOrdering;

	/**
	 * Handle sentinels -1 and -2, republished for users of ths, thv, idx and vcb, which all start
	 * at -1.
	 */
	public static final int btInvalid = invalidBtHandle;
	public static final int btError   = inErrorBtHandle;

	public static final int vcbInvalid = invalidBtHandle;
	public static final int vcbError   = inErrorBtHandle;
	public int ths = btInvalid;
	public int thv = btInvalid;
	public int idx = btInvalid;
	public int vcb = vcbInvalid;// use vcb instead of vcbName
	/**
	 * Loaded from the ServerConnection on the first XML lookup and reused afterwards; every cache
	 * below is filled by searching this text.
	 */
	public RawData XMLKeys = null;
	/**
	 * Caches keyed by lower-cased key name, each created lazily. The Integer maps hold key numbers
	 * or attribute bits and the others hold strings.
	 */
	private Hashtable keyPathByAlias = null;
	private Hashtable keyAttributeByName = null;
	private Hashtable serialIdByName = null;
	private Hashtable serialMaskByName = null;
	private Hashtable serialFlagsByName = null;
	private Hashtable idxKeyNumberByName = null;
	private Hashtable thsKeyNumberByName = null;
	/**
	 * Markers stored when an attribute is absent from a key's tag. The accessors report these
	 * markers as not found, except serialFlags, which returns a stored unknownSerialFlags like any
	 * other value.
	 */
	final String unknownXMLKeysStringAttribute = "";
	final int unknownKeyAttributes = 0;
	final int unknownSerialFlags   = 0;
	
	/**
	 * Resolves one key name, records everything found in the existing caches and returns the key
	 * number. A plain field name of tName whose field exists needs no XML. A "FIELD,/path" group
	 * whose field exists is found through the pathelem with that value. Any other name is treated
	 * as an alias. Both XML routes end at four hex digits after an id attribute, and these are
	 * folded into the key number. With a null or empty tName and the name "generico", nothing is
	 * looked up and 0xff is returned.
	 */
	public int parseXMLKEYS(ServerConnection conn, String tName, String keyName) 
	throws SQLException, UnsupportedEncodingException 
	{
		// As an int this is -1, and it means no key number found yet; every route check below
		// compares against it.
		int retval = 0xffffffff;	// invalid keynumber
		// Blanks are dropped before the name is split or used as a cache key.
		keyName = keyName.trim();
		Integer number = null;
		// A group is written as field name, comma, slash path. Example: "SIMPLEX,/0/1" gives
		// groupPos 7 and fName "SIMPLEX". A groupPos of 0 means an empty field name, and the name
		// then falls to the alias route.
		int groupPos = keyName.indexOf(",/");
		String fName = groupPos > 0 ? keyName.substring(0,groupPos) : keyName;
		if(((tName != null && tName.length() != 0) || fName.compareToIgnoreCase("generico") != 0)) {
			int pos;
			if(XMLKeys == null)
				XMLKeys = new RawData(conn.getXMLKeys(name));
			Table table;
			Field field;
			// Any failure here, whether a null tName, an unknown table or an unknown field, leaves
			// retval at -1 and sends the name to the alias route instead of throwing.
			try {
				table = tables(tName);
				field = table.fields(fName);
				retval = field.key;
			}
			catch(Throwable t){
				retval = 0xffffffff;
			}
			// Plain field name: the field's own key is cached together with its attributes, and
			// the name is mapped to itself as its path, so alias2path can answer without XML.
			if(groupPos < 0 && retval != 0xffffffff) {
				number = new Integer(retval);
				if(idxKeyNumberByName == null)
					idxKeyNumberByName = new Hashtable(16);
				idxKeyNumberByName.put(keyName.toLowerCase(), number);
				if(keyAttributeByName == null)
					keyAttributeByName = new Hashtable(16);
				keyAttributeByName.put(keyName.toLowerCase(),
										new Integer(tables(tName).fields(fName).attributes));
				// generate default alias
				if(keyPathByAlias == null)
					keyPathByAlias = new Hashtable(16);
				keyPathByAlias.put(fName = keyName.toLowerCase(), fName);
				return retval;
			}
			else if(groupPos > 0 && retval != 0xffffffff) {
				// Only the low byte of the field key is expected here, because the path bits are
				// ORed into the upper three bytes further down; a wider key is logged and still
				// used.
				if((retval & 0xffffff00) != 0)
					log.error("XML data mixed on extended keys");
				// template is: <pathelem value="0/1/" resval="0x..
				final String key1 = "<pathelem value=\"" + keyName.substring(groupPos+1, keyName.length())
									+ ((keyName.endsWith("/")) ? "" : "/") + "\" ";
				// template is: <field name="SIMPLEX">..
				if((pos = XMLKeys.indexOf("<field name=\""+fName.toUpperCase()+"\">")) < 0) {
					log.error("unable to find field " + fName.toUpperCase());
					pos = 0;
				}
				if((pos = XMLKeys.indexOf(key1, pos)) < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (1): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME1);
				}
				// template is: " id="((fName)_((# of tokens found)?))"
				final String key2 = "\" id=\"" + fName.toUpperCase() + "_";
				// The id must follow the matched pathelem text and start with the upper-cased
				// field name and an underscore; pos is then moved onto the hex digits after it.
				if((pos = XMLKeys.indexOf(key2, pos+key1.length())) < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (2): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME2);
				}
				pos += key2.length();
			}
			else {
				// check if it's an alias
				String tmpTemplate = " alias=\"" + keyName.toUpperCase() + "\"";

				if((pos = XMLKeys.indexOf(tmpTemplate)) < 0)
					for(int index = 2 ; index <= 10 ; index++) {
						tmpTemplate = " alias"+index+"=\"" + keyName.toUpperCase() + "\"";
						if((pos = XMLKeys.indexOf(tmpTemplate)) > 0)
							break;
					}
				// try to get simplex key name from alias
				if(pos < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (3): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME3);
				}
				// From the matching alias attribute, the search goes back to the '<' opening its
				// tag and then forward to that tag's id. The id's text before the first underscore
				// names the field.
				if((pos = XMLKeys.reverseIndexOf((byte)'<',pos)) < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (6): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME6);
				}
				final int providedGroupPos = pos;
				final String key2 = "\" id=\"";
				if((pos = XMLKeys.indexOf(key2, providedGroupPos)) < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (4): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME4);
				}
				pos += key2.length();
				final int end = XMLKeys.indexOf("_", pos);
				if(end < 0) {
					log.trace(XMLKeys.data);
					throw new SQLException("Invalid key name (5): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME5);
				}
				// Example: id="SIMPLEX_0203" yields fName SIMPLEX, and pos then moves past the
				// underscore onto 0203.
				fName = XMLKeys.readString(pos, end-pos);
				// On this route tName must name a real table: a null table fails at fields() and
				// is reported as Db_INVALIDTABLENAME, while a missing field fails only at
				// field.key and is reported as Db_INVALIDFIELDNAME.
				try {
					table = tables(tName);
					field = table.fields(fName);
				}
				catch(Throwable t) {
					throw new SQLException(t.toString() + " check invalid table name: " + "'"+tName+"'", "Unknown", Db_INVALIDTABLENAME);
				}
				try {
					retval = field.key;
					pos = end + 1;
				}
				catch(Throwable t) {
					throw new SQLException(t.toString() + " check field name: " + "'"+fName+"'", "Unknown", Db_INVALIDFIELDNAME);
				}
			}
			// here pos points to beginning of the 4 char hex keyNumber
			int xValue;
			// The four hex digits become the upper half of the key number. The low byte is kept,
			// the high byte is shifted left one bit, both get their top bit set, and 0xfe fills
			// bits 8-15. Example: field key 0x05 with digits 0203 gives 0x03 | 0x0400 | 0x8080 =
			// 0x8483, so retval is 0x8483fe05, which matches keyPathMask and is encoded in four
			// bytes.
			xValue = Integer.parseInt(XMLKeys.readString(pos, 4), 16);
			retval |=  0xfe00 | (((xValue&0x000000ff) |((xValue<<1)&0x0000ff00) | 0x00008080)<<16);
			number = new Integer(retval);
			if(idxKeyNumberByName == null)
				idxKeyNumberByName = new Hashtable(16);
			idxKeyNumberByName.put(keyName.toLowerCase(), number);
			// attributes are searched between the enclosing '<' and the next '>'
			int end = XMLKeys.indexOf((byte)'>',pos);
			if((pos = XMLKeys.reverseIndexOf((byte)'<',pos)) < 0) {
				log.trace(XMLKeys.data);
				throw new SQLException("Invalid key name (7): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME6);
			}
			// Each attribute cache is filled only if it already exists; a missing attribute stores
			// the matching unknown marker rather than leaving the name absent.
			if(keyAttributeByName != null) {
				// this really searches attributes from the seek pos -> <pathelem ...>
				final String seekBranch = " idxmode=\"";
				int pathend;
				if((pathend = XMLKeys.indexOf(seekBranch, pos, end)) > 0) {
					// The two extra characters skip the 0x prefix. Parsing as long and then
					// narrowing keeps values with bit 31 set, such as ximDefault, which
					// Integer.parseInt would reject.
					pathend += seekBranch.length() + 2; // 0x[endpos]
					keyAttributeByName.put(keyName.toLowerCase(), new Integer((int)Long.parseLong(
									XMLKeys.readString(pathend, XMLKeys.indexOf('"', pathend) - pathend), 16)));
				}
				else
					keyAttributeByName.put(keyName.toLowerCase(), new Integer(unknownKeyAttributes));
			}
			if(keyPathByAlias != null) {
				// this really searches attributes from the seek pos -> <pathelem ...>
				final String seekBranch = " value=\"";
				int pathend;
				// The path stored for an alias or group is the tag's value attribute text, without
				// the enclosing quotes.
				if((pathend = XMLKeys.indexOf(seekBranch, pos, end)) > 0) {
					pathend += seekBranch.length();
					keyPathByAlias.put(keyName.toLowerCase(), XMLKeys.readString(pathend, XMLKeys.indexOf('"', pathend) - pathend));
				}
				else
					keyPathByAlias.put(keyName.toLowerCase(), unknownXMLKeysStringAttribute);
			}
			if(serialIdByName != null) {
				// this really searches attributes from the seek pos -> <pathelem ...>
				final String seekBranch = " serial_id=\"";
				int pathend;
				if((pathend = XMLKeys.indexOf(seekBranch, pos, end)) > 0) {
					pathend += seekBranch.length();
					serialIdByName.put(keyName.toLowerCase(), XMLKeys.readString(pathend, XMLKeys.indexOf('"', pathend) - pathend));
				}
				else
					serialIdByName.put(keyName.toLowerCase(), unknownXMLKeysStringAttribute);
			}
			// FIXME: merge serial code (2 functions differing from 2 values, an object like Integer / String is passed through hashtable
			if(serialMaskByName != null) {
				// this really searches attributes from the seek pos -> <pathelem ...>
				final String seekBranch = " serial_mask=\"";
				int pathend;
				if((pathend = XMLKeys.indexOf(seekBranch, pos, end)) > 0) {
					pathend += seekBranch.length();
					serialMaskByName.put(keyName.toLowerCase(), XMLKeys.readString(pathend, XMLKeys.indexOf('"', pathend) - pathend));
				}
				else
					serialMaskByName.put(keyName.toLowerCase(), unknownXMLKeysStringAttribute);
			}
			if(serialFlagsByName != null) {
				// this really searches attributes from the seek pos -> <pathelem ...>
				final String seekBranch = " serial_flags=\"";
				int pathend;
				if((pathend = XMLKeys.indexOf(seekBranch, pos, end)) > 0) {
					// Same 0x skip and long-then-int parse as for idxmode.
					pathend += seekBranch.length() + 2;
					serialFlagsByName.put(keyName.toLowerCase(), new Integer((int)Long.parseLong(
									XMLKeys.readString(pathend, XMLKeys.indexOf('"', pathend) - pathend), 16)));
				}
				else
					serialFlagsByName.put(keyName.toLowerCase(), new Integer(unknownSerialFlags));
			}
			
			// number was set just above on both XML routes, so this returns the extended key
			// number.
			return number.intValue();
		}
		return 0xff;
	}
	
	/**
	 * Cached lookup of the idx key number. On a miss, parseXMLKEYS runs once and the cache is read
	 * again. A name that gets no cached number, such as "generico" with no table, ends in
	 * Db_KEYNUMBERNOTFOUND, while parse failures propagate with their own codes.
	 */
	public int keyString2IdxNumber(ServerConnection conn, String tName, String keyName)
	throws SQLException, UnsupportedEncodingException
	{
		Integer number = null;
		if(idxKeyNumberByName == null)
			idxKeyNumberByName = new Hashtable(16);
		if((number = (Integer) idxKeyNumberByName.get(keyName.toLowerCase())) == null)
		{
			parseXMLKEYS(conn, tName, keyName);
			number = (Integer) idxKeyNumberByName.get(keyName.toLowerCase());
		}
		if(number != null)
			return number.intValue();
		throw new SQLException("Key number not found", "Unknown", Db_KEYNUMBERNOTFOUND);
	}

	/**
	 * Returns the idx mode bits of a key. The map is created first so that parseXMLKEYS records
	 * idxmode for it. A cached unknownKeyAttributes, from a tag without idxmode, is reported as
	 * Db_KEYATTRIBUTENOTFOUND.
	 */
	public int keyAttributes(ServerConnection conn, String tName, String keyName)
	throws SQLException, UnsupportedEncodingException
	{
		Integer mode = null;
		if(keyAttributeByName == null)
			keyAttributeByName = new Hashtable(16);
		if((mode = (Integer) keyAttributeByName.get(keyName.toLowerCase())) == null)
		{
			//TODO: change to generic ... 
			parseXMLKEYS(conn, tName, keyName);
			mode = (Integer) keyAttributeByName.get(keyName.toLowerCase());
		}
		if(mode != null && mode.intValue() != unknownKeyAttributes)
			return mode.intValue();
		throw new SQLException("Key attribute not found", "Unknown", Db_KEYATTRIBUTENOTFOUND);
	}

	/**
	 * Returns the serial_flags bits of a key, parsing on a cache miss. Any cached value, including
	 * a stored unknownSerialFlags, is returned; only a name with no entry at all throws.
	 */
	public int serialFlags(ServerConnection conn, String tName, String keyName)
	throws SQLException, UnsupportedEncodingException
	{
		Integer flags = null;
		if(serialFlagsByName == null)
			serialFlagsByName = new Hashtable(16);
		if((flags = (Integer) serialFlagsByName.get(keyName.toLowerCase())) == null)
		{
			//TODO: change to generic ... 
			parseXMLKEYS(conn, tName, keyName);
			flags = (Integer) serialFlagsByName.get(keyName.toLowerCase());
		}
		if(flags != null)
			return flags.intValue();
		if(flags != null && flags.intValue() != unknownSerialFlags)
			return flags.intValue();
		throw new SQLException("SerialFlags not found", "Unknown", Db_SERIALFLAGSNOTFOUND);
	}

	/**
	 * Returns the serial_id text of a key. A tag without serial_id leaves the unknown marker,
	 * which is reported as Db_SERIALIDNOTFOUND.
	 */
	public String serialId(ServerConnection conn, String tName, String keyName)
	throws SQLException, UnsupportedEncodingException
	{
		String serial = null;
		if(serialIdByName == null)
			serialIdByName = new Hashtable(16);
		if((serial = (String) serialIdByName.get(keyName.toLowerCase())) == null)
		{
			//TODO: change to generic ... 
			parseXMLKEYS(conn, tName, keyName);
			serial = (String) serialIdByName.get(keyName.toLowerCase());
		}
		if(serial != null && !serial.equals(unknownXMLKeysStringAttribute))
			return serial;
		throw new SQLException("SerialId not found", "Unknown", Db_SERIALIDNOTFOUND);
	}

	/**
	 * Same scheme as serialId, for the serial_mask attribute.
	 */
	public String serialMask(ServerConnection conn, String tName, String keyName)
	throws SQLException, UnsupportedEncodingException
	{
		String mask = null;
		if(serialMaskByName == null)
			serialMaskByName = new Hashtable(16);
		if((mask = (String) serialMaskByName.get(keyName.toLowerCase())) == null) {
			//TODO: change to generic ... 
			parseXMLKEYS(conn, tName, keyName);
			mask = (String) serialMaskByName.get(keyName.toLowerCase());
		}
		if(mask != null && !mask.equals(unknownXMLKeysStringAttribute))
			return mask;
		throw new SQLException("SerialMask not found", "Unknown", Db_SERIALMASKNOTFOUND);
	}

	/**
	 * Returns the path for a key: the lower-cased name itself for a plain field, or the value
	 * attribute of its tag for a group or alias.
	 */
	public String alias2path(ServerConnection conn, String tName, String keyName) throws SQLException, UnsupportedEncodingException {
		String path = null;
		if(keyPathByAlias == null)
			keyPathByAlias = new Hashtable(16);
		if((path = (String) keyPathByAlias.get(keyName)) == null)
		{
			parseXMLKEYS(conn, tName, keyName);
			path = (String) keyPathByAlias.get(keyName.toLowerCase());
		}
		if(path != null && !path.equals(unknownXMLKeysStringAttribute))
			return path;
		throw new SQLException("Key Path not found", "Unknown", Db_KEYPATHNOTFOUND);
	}
	
	/**
	 * Resolves the th key number, cached separately in thsKeyNumberByName. A plain field name
	 * found in tName gives the field key directly. Otherwise the tag is located by pathelem value
	 * for a group, or by th_alias, th_alias2 and th_alias3 for an alias, and its th_key attribute
	 * is read. Unlike parseXMLKEYS, the name is not trimmed, and aliases must match case and be
	 * followed by a space.
	 */
	public int keyString2ThsNumber(ServerConnection conn, String tName, String keyName) throws SQLException, UnsupportedEncodingException {
		int retval = 0xffffffff;	// invalid keynumber
		int groupPos = keyName.indexOf(",/");
		String fName = groupPos > 0 ? keyName.substring(0,groupPos) : keyName;
		Integer number = null;
		if(((tName != null && tName.length() != 0) || fName.compareToIgnoreCase("generico") != 0)) {
			if(XMLKeys == null)
				XMLKeys = new RawData(conn.getXMLKeys(name));
			// get number if already searched
			if(thsKeyNumberByName == null)
				thsKeyNumberByName = new Hashtable(16);
			else
				number = (Integer)thsKeyNumberByName.get(keyName.toLowerCase());
			if(number != null)
				return number.intValue();
			Table table;
			Field field;
			try {
				table = tables(tName);
				field = table.fields(fName);
				retval = field.key;
			}
			catch(Throwable t) {
				retval = 0xffffffff;
			}
			if(groupPos < 0 && retval != 0xffffffff) {
				number = new Integer(retval);
				thsKeyNumberByName.put(keyName.toLowerCase(), number);
				return retval;
			}
			String tmpTemplate;
			int pos;
			if(groupPos > 0 && retval != 0xffffffff) {
				// same as idx for keyPath style, alias for aliases
				tmpTemplate = "<pathelem value=\"" + keyName.substring(groupPos+1, keyName.length())
									+ ((keyName.endsWith("/")) ? "" : "/") + "\" ";
				pos = XMLKeys.indexOf(tmpTemplate);
			}
			else // try to get simplex key name from alias
			{
				tmpTemplate = " th_alias=\"" + keyName + "\" ";
				// search for th_alias, th_alias2, th_alias3 in turn
				pos = XMLKeys.indexOf(tmpTemplate);
				// Each fallback changes the template only after a miss; when th_alias matched, the
				// second search finds it again and keeps it.
				if(pos < 0) {
					tmpTemplate = " th_alias2=\"" + keyName + "\" ";
				}
				if((pos = XMLKeys.indexOf(tmpTemplate)) < 0) {
					tmpTemplate = " th_alias3=\"" + keyName + "\" ";
					pos = XMLKeys.indexOf(tmpTemplate);
				}
			}
			if(pos < 0) {
				log.trace(XMLKeys.data);
				throw new SQLException("Invalid key name (1): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME1);
			}
			// th_key counts only inside the tag that matched: lastPos is that tag's closing '>',
			// and a th_key found beyond it is rejected as Db_INVALIDKEYNAME2.
			pos = XMLKeys.reverseIndexOf((byte)'<', pos);
			int lastPos = XMLKeys.indexOf(">", pos+tmpTemplate.length());
			final String key2 = "\" th_key=\"";
			pos = XMLKeys.indexOf(key2, pos+tmpTemplate.length());
			if(pos < 0 || pos > lastPos) {
				log.trace(XMLKeys.data);
				throw new SQLException("Invalid key name (2): " + keyName + "(db:" + name + ")", "Unknown", Db_INVALIDKEYNAME2);
			}
			pos += key2.length();
			// try to retrieve th_key value
			final int last = XMLKeys.indexOf('"', pos);
			// Read as decimal, unlike the hex digits used by parseXMLKEYS; a non-numeric value
			// throws NumberFormatException.
			retval = Integer.parseInt(XMLKeys.readString(pos, last-pos), 10);
			// add alias to hashtable
			number = new Integer(retval);
			thsKeyNumberByName.put(keyName.toLowerCase(), number);
			// return
			return retval;
		}
		return 0xff;
	}

	/**
	 * Stay an empty string and -1 until the constructor sets them; toString prints them.
	 */
	public String hostName = new String();
	public int hostPort = -1;
	/**
	 * Decodes the header held in tmpRaw, copying its byteOrdering, and stamps the construction
	 * time into when.
	 */
	public Db(String hName, int hPort, String dbName, RawData tmpRaw) {

		when = new Date().getTime();
		byteOrdering = tmpRaw.byteOrdering;
		name = dbName;
		hostName = hName;
		hostPort = hPort;
		int nextFreeFieldPtr = FIELD_PTR_Offset;
		attr          = tmpRaw.readShort(ATTR_Offset);
		deletability  = tmpRaw.readByte(CANCELLAB_Offset);
		totDocs       = tmpRaw.readInt(N_DOC_Offset);
		// catDocs is read from DOCA_Offset (12) and delDocs from DOCANC_Offset (8), so the two
		// header slots appear in the opposite order to these fields.
		catDocs       = tmpRaw.readInt(DOCA_Offset);
		delDocs       = tmpRaw.readInt(DOCANC_Offset);
		totKeys       = tmpRaw.readInt(NCHIAVI_Offset);
		CRC           = tmpRaw.readInt(CRC_Offset);
		pointLen      = (short) (tmpRaw.readShort(POINTLEN_Offset) - 12);
		elements      = tmpRaw.readShort(TIPIRECORD_Offset);
		tableByPos = new Vector(elements);
		tableByName = new Hashtable(elements);
		int start,end;
		// Record type i owns field slots from start up to end - 1, where end is the next entry's
		// start. Example: entries 3 and 7 give a table of 4 fields whose descriptors begin at 1792
		// + 3 × 256 = 2560. Names come from fixed 21-byte slots and are trimmed.
		for(int i=0; i<elements ; i++) {
			start = tmpRaw.readShort(CAMPO1PERTIPOREC_Offset+2*i);
			end   = tmpRaw.readShort(CAMPO1PERTIPOREC_Offset+2*(i+1));
			Table theTable = new Table(tmpRaw.readString(NOMITIPIREC_Offset+NOMITIPIREC_FieldSize*i, NOMITIPIREC_FieldSize).trim(),
									   end - start, tmpRaw, nextFreeFieldPtr + start*FIELDDATA_Size, i);
			// Name lookups ignore case because keys are upper-cased here and in tables(String).
			// With duplicate names, the last table wins by name, while all of them stay reachable
			// by position.
			tableByName.put(theTable.name.toUpperCase(), theTable);
			tableByPos.addElement(theTable);
		}
	}

	/**
	 * Returns null rather than throwing for a position outside 0 to elements - 1.
	 */
	public Table tables(int pos) {
		return (pos >= 0 && pos < tableByPos.size()) ? (Table) tableByPos.get(pos) : (Table) null;
	}

	/**
	 * An unknown name returns null; a null name throws NullPointerException from toUpperCase,
	 * which parseXMLKEYS catches on its first lookup.
	 */
	public Table tables(String name) {
		return (Table) tableByName.get(name.toUpperCase());
	}

	/**
	 * Construction time in milliseconds since the epoch.
	 */
	public long when;
	private Vector tableByPos;
	private Hashtable tableByName;
	
	/**
	 * Returns -1 when either lookup returns null, otherwise the field's pos.
	 */
	public int fieldName2Pos(String tableName, String fieldName) {
		Table theTable;
		if((theTable = tables(tableName)) == null) {
			return -1;
		}
		Field theField;
		if((theField = theTable.fields(fieldName)) == null) {
			return -1;
		}
		return theField.pos;
	}

	/**
	 * Same as the name-based variant, with the table chosen by position.
	 */
	public int fieldName2Pos(int tablePos, String fieldName) {
		Table theTable;
		if((theTable = tables(tablePos)) == null) {
			return -1;
		}
		Field theField;
		if((theField = theTable.fields(fieldName)) == null) {
			return -1;
		}
		return theField.pos;
	}

	@Override
	public String toString() {
		// Gives name@host:port, using the empty host and -1 port if they were never set.
		return new String(name + "@" + hostName + ":" + hostPort);
	}
	
}
