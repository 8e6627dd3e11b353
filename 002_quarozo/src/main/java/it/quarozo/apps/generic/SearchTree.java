package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

/**
 * Keep an XML strucured storage of search informations used as global hash
 * interface of all the search made from the application. It permits to identify 
 * hierarchy of search named from an automatic mechanism as Search "A" or Search "AA"
 * This function work inserting informations in a consistent manner as they are effectively
 * different search tree placed horizontally along the tip part of the hierarchy.
 * A Search it is based on different analysis made from a user as logical searching and filtering
 * information.
 */
public class SearchTree {
	/**
	 * Each record in data has the form "lev status id,totale opt,uid descr;" with lev and status
	 * in hex. The text after the last ';' is the running node counter.
	 */
	protected static final Log log = LogFactory.getLogger(it.quarozo.application.Response.class);
	
	public final static int childFirst = 1;
	public final static int childLast = 2;

	protected StringBuffer data	= null;

	static final int attributeIsOpen	= 2;
	static final int attributeHasChild	= 1;
	static final int attributeSonFollow = 0;

	
	
	/**
	 * Initialize all private internal data to the initial Object state used to insert and manage Selection
	 * 
	 * @param tupleval
	 */
	public SearchTree(String tupleval) {
		data = new StringBuffer(tupleval);
	}

	/**
	 * The function expand matches the element relative to the id presented as parameter to identify
	 * the generic element, setting the attribute attributeIsOpen in tiny notation creted to explain
	 * if a state is open or closed
	 * 
	 * @param id the reference string defining the element
	 */
	public boolean expand(String id) {
		int pos = find(id);
		if (pos < 0) return false;
		setAttribute(pos, attributeIsOpen, true);
		return true;
	}

	/**
	 * The function collapse matches the element relative to the id presented as parameter to identify
	 * the generic element, resetting the attribute attributeIsOpen in tiny notation creted to explain
	 * if a state is open or closed
	 * 
	 * @param id the reference string defining the element
	 */
	public boolean collapse(String id) {
		int pos = find(id);
		if (pos < 0) return false;
		setAttribute(pos, attributeIsOpen, false);
		return true;
	}

	/**
	 * Emits one closing tag for each level from lastlev down to lev, inclusive. When lev is deeper
	 * than lastlev, nothing is closed, because the new node is a child.
	 */
	void closeTag(StringBuffer result, int lastlev, int lev) {
		for (; lastlev >= lev; lastlev--) {
			result.append("</ricerca>"); /*attention: this syntax is right and must be this one do not change*/
			if (lastlev == lev) break;
		}
	}
	
	/**
	 * Skips the level and status fields, then returns the text up to the next comma, which is the
	 * id.
	 */
	String getId(int pos) {
		if ((pos < 0) || (data == null) || (data.length() == 0)) return "";

		//jump the first two fields
		pos = Text.indexOf(data, ' ', pos);
		pos = Text.indexOf(data, ' ', pos + 1);
		
		// Returns "" for a negative position or empty data.
		return data.substring(pos + 1, Text.indexOf(data, ',', pos));
	}
	
	/**
	 * Function used to get the UID (unique identifier in upper case chars) of the last inserted tree element
	 * in the SearchHierarchy. We needed to do this because in the SearchHierahcy class now we have both 
	 * object Id and UID grouped together so in order to took data correctly we need a way to differ between these
	 * two types of data. 
	 * 
	 * @return String the UID of the last Inserted Element using one letter and one number string as example "A1"
	 */
	public String getLastUid() {
		String result = "";
		if(data == null)
			return result;
		int lastPos = Text.lastIndexOf(data, ';');	
		// The trailing counter is the number of the last node, which friendlyId turns back into
		// its letter code.
		int counter = Integer.parseInt(data.substring(lastPos + 1));
		result = this.friendlyId(counter);
		return result;
	}
		
	/**
	 * Function used to get the Identifier of the last tree inserted element in the SearchHierarchy
	 * the returned Id isn't any longer right because now we have two type of identifier: the first 
	 * one is the Id making reference to the tree object in the db and the second one the unique 
	 * identifier (UID) made by the sequence (A1, B1, C1, etc.....). To base the movement between different
	 * selection only on an informative letter which aren't stored on the storage. To take the Last Id 
	 * we want to present always the second of the element inserted, because such element will be at the parent 
	 * level to link all level grouped together
	 * 
	 * @return String the Id of the second to last Inserted Element as example "9150"
	 */
	public String getLastId() {
		String result = "";
		if(data == null)
			return result;
		int pos = Text.lastIndexOf(data, ';');
		if (pos == -1) return "";
		//jump inside the two element to access the associated level
		pos = Text.lastIndexOf(data, ';', pos - 1);
		result = this.getId(pos == -1 ? 0 : pos + 1);
		return result;
	}
	
	/**
	 * Creates a String output of the class object already stored to a formatted XML output
	 * made with child parent syntax and who of course respect the XML tag rules
	 * 
	 * @return the XML String stored Tree Object with the copy of all its contained data
	 */
	public String outputXML() {
		if ((data == null) || (data.length() == 0)) { return "";}

		int pos = 0;
		int lastlev = -1, lev = -1;
		StringBuffer result = new StringBuffer();
		for (;;) {
			int status;

			lev = Text.parseXString(data, pos);

			pos = Text.indexOf(data, ' ', pos);
			if (pos < 0) {lev = 0; break;}
			pos++;
			//closing all TAG: it give the closing tag at the bottom of the
			//Searched SearchHierarchy
			closeTag(result, lastlev, lev);
			
			status = Text.parseXString(data, pos);
			pos = Text.indexOf(data, ' ', pos);
			if (pos < 0) {break;}
			pos++;
			//riferimento=_uid_offset and lengh
			int rifOffset = pos;
			int totOffset = Text.indexOf(data, ',', rifOffset) + 1;
			//the next element could be the descrOffset if no extended information present
			int lastTotOffset = Text.indexOf(data, ' ', totOffset);
			
			//totale=_obj_id_offset and lengh:here i should understand where the description start
			int friendlyIdOffset = Text.indexOf(data, ',', totOffset) + 1;
			//total is extended so understand the posid to start with descr
			int descrOffset = Text.indexOf(data, ' ', friendlyIdOffset);
			
			//descr=_descr_offet and lengh
			pos = Text.indexOf(data, ';', descrOffset);

			result.append(	"<ricerca liv=" + '"' + lev + '"'
						+	" open=" + '"' + (((status & (1<<(lev+1))) != 0) ? '1' : '0') + '"'
						+	" tdata=" + '"' + status + '"'
						+	" riferimento=" + '"' + Text.qString(data.substring(rifOffset, totOffset - 1)) + '"'
						+	" totale=" + '"' + data.substring(totOffset, (lastTotOffset > 0 && lastTotOffset < friendlyIdOffset) ? lastTotOffset : friendlyIdOffset - 1) + '"'
						+	" uid=" + '"' + data.substring(friendlyIdOffset, descrOffset) + '"'
						+	" descr=" + '"' + Text.tohtml(Text.unescape(data.substring((friendlyIdOffset == descrOffset) ? descrOffset : descrOffset + 1, pos)).toString()) + '"'
						+	">");
			lastlev = lev;
			pos++; //skip file separatot.
		} // end of for(;;)
		closeTag(result, lastlev, lev);
		return result.toString();
	}

	/**
	 * Provides the String representation of the object retrieved from the storage
	 * 
	 * @return String the StringBuffer object transformed with the toString method
	 */
	@Override
	public String toString() {
		return data.toString();
	}

	int findUid(String uid) {
		// A uid is preceded by ',' and followed by ' '. The match is then moved back to the start
		// of its record.
		int pos = Text.indexOf(data, new StringBuilder(",").append(uid).append(" ").toString());
		if (pos < 0) return -1;
		pos = Text.lastIndexOf(data, ';', pos);
		if (pos < 0) pos = 0; else pos++;

		return pos;
	}
	
	
	public int find(String riferimento) {
		// An id is preceded by ' ' and followed by ','. The result is the offset of the record
		// that holds it, or -1.
		int pos = Text.indexOf(data, new StringBuilder(" ").append(riferimento).append(",").toString());
		if (pos < 0) return -1;
		pos = Text.lastIndexOf(data, ';', pos);
		if (pos < 0) pos = 0; else pos++;
		
		return pos;
	}

	int findPrev(int pos) {
		// Valid only for a record start that directly follows a ';'. The result is the start of
		// the preceding record.
		if (pos <= 0 || data == null || data.charAt(pos-1) != ';') return -1;
		return 1+Text.lastIndexOf(data, ';', pos-2);
	}

	public String getParentId(String riferimento) {
		if (data == null) return "";
		
		int pos = find(riferimento);
		if(pos < 0) return "";
		
		int lev = getLev(pos);
		do { pos = findPrev(pos); } while (pos >= 0 && getLev(pos) >= lev);
		if(pos < 0) return "";
		
		return getId(pos);
	}

	
	public boolean erase(String riferimento) {
		if(data == null) return false;
		
		// If riferimento is not found, pos is -1.
		int pos = find(riferimento);
		if (pos < 0) return false;
		int prev= findPrev(pos);
		int curlev = getLev(pos);
		int start = pos;
		int stop = 0;

		// Removes the record plus every following record at a deeper level, which is its whole
		// subtree. It stops at the first record at the same or a shallower level.
		while (true) {
			pos = Text.indexOf(data, ';', pos);
			if(pos<0) break;
			pos++;
			stop = pos;
			if (getLev(pos) <= curlev) break;
		};

		data = new StringBuffer(data.substring(0, start) + data.substring(stop, data.length()));
		// The preceding record's flags are updated to match what now follows it. If no sibling
		// follows, a parent loses its has-child and open flags.
		if(prev >= 0) {
			int livPrev = getLev(prev);
			int next = data.length() > start ? start : -1;
			int livNext = getLev(next);
			if(livPrev==curlev)	{if((livNext==curlev) && (livPrev!=0)) setAttribute(prev, attributeSonFollow, false);}
			else 				{if(livNext!=curlev) {if(livPrev!=0) setAttribute(prev, attributeSonFollow, false); setAttribute(prev, attributeHasChild, false); setAttribute(prev, attributeIsOpen, false);} }
		}
		return true;
	}


	/**
	 * Flags are stored as single bits inside the hex status field, with the bit position offset by
	 * the record's level. The hex digit holding that bit is rewritten in place, so the length of
	 * data does not change.
	 */
	boolean setAttribute(int offset, int attribute, boolean set) {
		if (offset < 0) return false;
		int pos = Text.indexOf(data, ' ', offset);
		pos = Text.indexOf(data, ' ', pos+1);
		int bit = getLev(offset) + attribute - 1;
		pos = pos-1-bit/4;
		byte b = Text.xDigit2Byte(data.charAt(pos));
		if (set) b |= (1 << (bit%4));
		else     b &= ~(1 << (bit%4));
		data.setCharAt(pos, Text.byte2XDigit(b));
		return true;
	}

	int getStatus(int offset) {
		if (offset < 0) return 0;
		return Text.parseXString(data, Text.indexOf(data, ' ', offset)+1);
	}

	int getLev(int offset) {
		return (offset < 0) ? -1 : Text.parseXString(data, offset);
	}
	
	boolean getAttribute(int offset, int attribute) {
		int dataoffset = Text.indexOf(data, ' ', offset);
		return (Text.parseXString(data, dataoffset+1) & (1 << (getLev(offset)+attribute))) != 0;
	}
		
	public String getFriendlyId(String id) {
		if (data != null) {
			int pos = Text.lastIndexOf(data, new StringBuilder(" ").append(id).append(",").toString());
			if (pos > 0) {
				int start = Text.indexOf(data, ',', pos+id.length()+2);
				return data.substring(start + 1, Text.indexOf(data, ' ', start));
			}
		}
		return "";
	}

	/**
	 * Define the logical Id for the tree activity like A for selection 1, B for selection 2, etc...
	 * 
	 * @param nodeNumber the number of the node
	 * @return the letter of the node, followed by a number for nodes over 26
	 */
	String friendlyId(int nodeNumber) {
		StringBuffer result = new StringBuffer("");
		//one letter from A to Z, followed by a number for node numbers over 26
		result.append((char)(65 + ((nodeNumber - 1) % 26)));
		if(nodeNumber > 26)
			result.append((nodeNumber / 26));
		return result.toString();
	}
	
	public boolean add(int parent, String idSel, int totale, int opt, String fraseRicerca, int where) {
		if (parent < 0) {
			log.debug("entered add with invalid parent number");
			return false;
		}
		int pos = parent;
		int curlev = getLev(parent);
		// With childFirst, the new record goes directly after the parent. Otherwise it goes after
		// the parent's last descendant.
		for(;;) {
			int nextpos = Text.indexOf(data, ';', pos);
			if (nextpos < 0)  break;
			nextpos++;
			if (where == childFirst) {pos = nextpos; break;}
			pos = nextpos;
			if(getLev(pos) <= curlev) break;
		}

		int lastPos = Text.lastIndexOf(data, ';');
		// The next node number comes from the trailing counter. Numbers that would give 'E' (5) or
		// 'O' (15) are skipped.
		int counter = 1 + Integer.parseInt(data.substring(lastPos + 1));
		//skip the letters E and O
		if((65 + counter - 1) == 0x45 || (65 + counter - 1) == 0x4F)
			counter++;

		// The new record is inserted at pos. The old trailing counter is dropped, and the new
		// counter is appended after the last ';'.
		data = new StringBuffer( 
								data.substring(0, pos) 
								+ Integer.toHexString(curlev + 1) 
								+ " " 
								+ Integer.toHexString(getStatus(parent) + (1 << (curlev + 3))) 
								+ " "
								+ idSel 
								+ "," 
								+ totale 
								+ " " 
								+ opt 
								+ "," 
								+ this.friendlyId(counter) 
								+ " " 
								+ Text.qString(fraseRicerca) + ";" 
								+ data.substring(pos, lastPos + 1)
								+ counter
								);

		// The flags are set only after insertion, because they are located through the record
		// offsets in the rebuilt buffer.
		setAttribute(pos, attributeSonFollow,	where == childFirst && getAttribute(parent, attributeHasChild));
		setAttribute(pos, attributeHasChild,	false);
		setAttribute(pos, attributeIsOpen,		false);
		setAttribute(parent, attributeHasChild,	true);
		setAttribute(parent, attributeIsOpen,	true);

		return true;
	}

	public boolean addByUid(String uidParent, String idSel, int totale, int opt, String fraseRicerca, int where) {
		//some test to check possible errors in calling
		if(uidParent == null) { //add the node always as the first with level 0
			// A null parent replaces the whole tree with a single level-0 record and a counter of
			// 0. This root record has an empty uid field.
			data = new StringBuffer("0 0 " + idSel + "," + totale + " " + opt + ", " +  Text.qString(fraseRicerca) + ";0");
			return true;
		} else if(data == null) { //if data is null it isn't possible to insert the element into
			return false;
		} else {
			return add(this.findUid(uidParent), idSel, totale, opt, fraseRicerca, where);
		}
	}

	public boolean add(String idParent, String idSel, int totale, int opt, String fraseRicerca, int where) {
		//some test to check possible errors in calling
		if(idParent == null) { //add the node always as the first with level 0
			data = new StringBuffer("0 0 " + idSel + "," + totale + " " + opt + ", " +  Text.qString(fraseRicerca) + ";0");
			return true;
		} else if(data == null) { //if data is null it isn't possible to insert the element into
			return false;
		} else {
			return add(this.find(idParent), idSel, totale, opt, fraseRicerca, where);
		}
	}

	/**
	 * Returns the opt field, which lies between the space after totale and the next comma. Returns
	 * 0 when any delimiter is missing.
	 */
	public static int getOptions(String buffer, String idSel) {
		if(buffer == null) return 0;
		int pos = buffer.indexOf(idSel);
		if(pos < 0) return 0;
		pos = buffer.indexOf(',', pos);
		if(pos < 0) return 0;
		int lastPos = buffer.indexOf(',', pos + 1);
		if(lastPos < 0) return 0;
		pos = buffer.indexOf(' ', pos);
		if(pos > lastPos) return 0;
		
		return Integer.parseInt(buffer.substring(pos + 1, lastPos));
	}
	
	public static String getEmptyRoot(int total, String descr) {
		// The root record has empty id and uid fields, and its counter is 0.
		return "0 0 ," + total + ", " + descr + " ;0";
	}

	
}
