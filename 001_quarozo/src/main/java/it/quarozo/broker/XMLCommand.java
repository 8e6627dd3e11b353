package it.quarozo.broker;

import it.quarozo.db.Doc;
import it.quarozo.util.Text;

/**
 * <code>XMLCommand</code> is a number of static routines for the use of any
 * dedicated connector program.
 */
public class XMLCommand {

	/** Save a document. */
	public static final int SaveDocument = 0x03;
	/** Save changes, unlock document. */
	public static final int SaveDocument_Save = 0x04;

	/** Save changes only, don't unlock document. */
	public static final int SaveDocument_Update = 0x44;

	/** Set lock and save. */
	public static final int SaveDocument_Unlock = 0x10;

	/** Don't run exit extensions. */
	public static final int SaveDocument_NoValidate = 0x2000;

	/**
	 * Don't create serial numbers or assign default values
	 */
	public static final int SaveDocument_DisableExtension = 0x80000000;

	/**
	 * Don't check serials for uniqueness
	 */
	public static final int SaveDocument_SkipSerialsCheck = 0x80000;

	/**
	 * Don't check unique rules
	 */
	public static final int SaveDocument_SkipUniqueRuleCheck = 0x200000;

	/** Load a document. */
	public static final int LoadDocument = 0x02;
	/** Lock the document. */
	public static final int LoadDocument_Lock = 0x01;
	/** Hilight search terms, and keep document locked too implicit. */
	public static final int LoadDocument_Hilight = 0x02;
	/**
	 * Do not reply with meta information.
	 * This bit is ignored for XMLCommands
	 */
	public static final int LoadDocument_NoMeta = 0x08;
	/**
	 * Reply with document as shared object.
	 * Only valid for XMLCommands
	 */
	public static final int LoadDocument_SharedObject = 0x20;

	/** Check document lock status. */
	public static final int CheckDocument = 0x0a;
	/** Return lock information for a document. */
	public static final int CheckDocument_SingleDoc = 0x01;
	/** Return lock information on all selected documents. */
	public static final int CheckDocument_Selection = 0x02;
	/** Return lock information even for unlocked documents. */
	public static final int CheckDocument_GetAlways = 0x04;
	/** Turn lock check off temporarily. */
	public static final int CheckDocument_NoLock = 0x08;
	/** Interpret input list as list of "do not lock" documents. */
	public static final int CheckDocument_Reverse = 0x10;
	/** Do not lock the document. */
	public static final int CheckDocument_NeverLock = 0x20;

	/** Query document or list according to a key. */
	public final static int QueryProb = 0x0e;

	/** Conduct collection synchronisation. */
	public final static int SyncCollection = 0x10;
	/** Synchronize lists and send all new documents. */
	public final static int SyncCollection_Sync = 0x01;
	/**
	 * Reset synchronisation status.
	 */
	public final static int SyncCollection_Reset = 0x02;
	/**
	 * Request new documents and reset synchronisation status. 
	 */
	public final static int SyncCollection_SyncReset = 0x03;
	/**
	 * Mark the given documents as done.
	 * 
	 * It is possible to send the ID instead of simply the document number. The ID must of course
	 * already exsist in the list.
	 */
	public final static int SyncCollection_Done = 0x04;
	/** Synchronize lists, send all new documents, reset sync status. */
	public final static int SyncCollection_SyncDone = 0x05;
	
	/** Export a document. */
	public static final int Export = 0x08;
	/**
	 * Export full XML document.
	 */
	public static final int Export_Full = 0x06;
	/**
	 * Export simple XML document.
	 * 
	 * Only very simple mappings are applied. The document structure remains flat and all
	 * attributes are kept even on non-atom elements. Attribute names in subject elements are 
	 * prepended with the element tag name plus '_'.
	 */
	public final static int Export_Simple = 0x07;
	/**
	 * Export simple XML document.
	 * 
	 * All mapping rules are applied. Element children of element children will be loaded. Confusing
	 * results can be caused by recursive mappings.
	 */
	public final static int Export_Nested = 0x08;
	/**
	 * Return XML document by referenc in memory.
	 * 
	 * Only valid for XMLCommands. 
	 */
	public static final int Export_Memory = 0x80000000;

	/** Manipulate attachment file. */
	public static final int ManageAttachment = 0x0b;
	/** Check if attachment file exists and return size. */
	public static final int ManageAttachment_Check = 0x01;
	/** Return hash of attachment file. */
	public static final int ManageAttachment_Hash = 0x02;
	/** Return a list of all attached file names. */
	public static final int ManageAttachment_List = 0x10;
	/** Move the attachment file from "fn" to "pne". */
	public static final int ManageAttachment_Move = 0x20;

	/** Default encoding for Strings. */
	public static final String defaultEncoding = "ISO-8859-1";
	/** Encoding used in XML header. */
	public String encoding = "ISO-8859-1";

	/** XMLCommand content to be transmitted. */
	public String content = null;

	// attribute data
	/** Command code. */
	int c;
	/** Control bits. */
	int bits = 0;
	/** Document number. */
	int d = -1;
	/**
	 * Number of items, changed for some commands now to <i>size</i>
	 * file, or process.
	 */
	public int num = -1;
	/** Physical file name or section ID. */
	public String pne = null;
	/** Physical file name in shortened form. */
	public String pnce = null;
	/** Lock code. */
	public String chk = null;
	/**
	 * Selection list used in selection commands, now overloaded by
	 * <i>num</i>. Also destination project for other commands.
	 */
	public String sel = null;
	/** Current file name and various. */
	public String fn = null;
	/** Atom element name. */
	public String key = null;
	/** Content ID. */
	public String id = null;
	/** Extension directory. */
	public String dir = null;

	/** Import stored as watchdoc. */
	public static final int importWatchDoc = 0x80000000;
	/**
	 * Import stored as raw document still intermediate.
	 * 
	 * Raw documents are CAtoms, not XML trees.
	 */
	public static final int importIntermediate = 0x40000000;
	/** Return a synchronized xml document. */
	public static final int importReturnXML = 0x20000000;
	/** Process as update. */
	public static final int importUpdate = 0x10000000;
	/** Do not run well formed validators. */
	public static final int importNoWFV = 0x08000000;
	/** Do not run house rules either. */
	public static final int importNOV = 0x04000000;

	/**
	 * Import argument as CSV content.
	 */
	public static final int importCSV = 0x01;
	/**
	 * Import argument as field level CSV, parse into XML first.
	 */
	public static final int importCSV2XML = 0x02;
	/**
	 * Import argument as XML with normal import rules.
	 */
	public static final int importXML = 0x03;

	/** Command XML start tag. */
	static final String commandId = "<cmd c=\"";
	/** Command XML document number attribute lead-in. */
	static final String docNumberId = "\" d=\"";
	/** Command XML command start tag stop characters. */
	static final String cmdStopId = "\">";
	/** Command response XML accknowledge attribute. */
	static final String acknowledgeAttribute = " ack=\"";
	/** Command response XML error code attribute. */
	static final String errorAttribute = " e=\"";
	/** Command response lock code attribute. */
	static final String lockCodeAttribute = " chk=\"";
	/** Command response XML beginning. */
	static final String rspTag = "<rsp";
	/** Command response CDATA beginning. */
	static final String cdataTag = "<![CDATA[";
	/** AtomProcessor XML directly following if available, followed by a PNE definition. */
	static final String bstTag = "<bst";

	/**
	 * The trailing space keeps processing instructions such as "<?xml-stylesheet" from matching.
	 */
	private static final String XMLDeclStart = "<?xml ";
	private static final String XMLDeclStop = "?>";

	/** beginning of dtl tag */
	final static String dtlTag = "<dtl ";

	/**
	 * Create command without parameters or document.
	 *
	 * @param commandCode Command code
	 * @param controlBits Control bits
	 * @param cntnt Content ID
	 */
	public XMLCommand(int commandCode, int controlBits, String cntnt) {
		this.c = commandCode;
		this.bits = controlBits;
		this.id = cntnt;
	}

	/**
	 * Create import or extension command.
	 *
	 * @param filExtN     File or extension name
	 * @param controlBits Control bits
	 */
	public XMLCommand(String filExtN, int controlBits) {
		// fn carries the file or extension name and is the only attribute set besides c and bits.
		this.c = 0x15;
		this.bits = controlBits;
		this.fn = filExtN;
	}

	/**
	 * Create list creation commands.
	 *
	 * @param selectionN Listname
	 * @param key        Selection key
	 */
	public XMLCommand(String selectionN, String key) {
		this.c = 0x09;
		this.bits = 0x02;
		this.fn = selectionN;
		this.key = key;
	}

	/**
	 * Create save document command with unlock bit.
	 *
	 * @param doc Document number
	 * @param chk Lock info
	 */
	public XMLCommand(int doc, String chk) {
		this.c = SaveDocument;
		this.bits = SaveDocument_Unlock;
		this.d = doc;
		this.chk = chk;
	}

	/**
	 * Create null command.
	 *
	 * @param command Command
	 * @param bits    Control bits
	 */
	public XMLCommand(int command, int bits) {
		// d and num stay -1, so toString leaves them out.
		this.c = command;
		this.bits = bits;
	}

	/**
	 * Create collection selection command.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param sel  Selection
	 * @param num  Number of elements
	 */
	public XMLCommand(int cmd, int bits, String sel, int num) {
		this.c = cmd;
		this.bits = bits;
		this.sel = sel;
		this.num = num;
	}

	/**
	 * Create document reference commands.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param doc  Document number
	 */
	public XMLCommand(int cmd, int bits, int doc) {
		this.c = cmd;
		this.bits = bits;
		this.d = doc;
	}

	/**
	 * Create export command with document reference.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param doc  Document number
	 * @param s    Element key
	 */
	public XMLCommand(int cmd, int bits, int doc, String s) {
		this.key = s;
		this.c = cmd;
		this.d = doc;
		this.bits = bits;
	}

	/**
	 * Create collection selection command.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param sel  Selection
	 * @param key  Location
	 */
	public XMLCommand(int cmd, int bits, String sel, String key) {
		this.key = key;
		this.c = cmd;
		this.sel = sel;
		this.bits = bits;
	}

	/**
	 * Create XML command.
	 *
	 * @param cmd      Command
	 * @param xml      XML document
	 * @param bits     Control bits
	 * @param location Location
	 */
	public XMLCommand(int cmd, String xml, int bits, String location) {
		this.key = location;
		this.c = cmd;
		this.content = xml;
		this.bits = bits;
	}

	/**
	 * Create XML command.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param doc  Document number
	 * @param data XML data
	 * @param pne  Section name/ file name
	 * @param pnce Project name
	 */
	public XMLCommand(int cmd, int bits, int doc, String data, String pne, String pnce) {
		this.content = data;
		this.pne = pne;
		this.pnce = pnce;
		this.bits = bits;
		this.d = doc;
		this.c = cmd;
	}

	/**
	 * Create XML command.
	 *
	 * @param cmd  Command
	 * @param bits Control bits
	 * @param doc  Document number
	 * @param data XML content
	 * @param pne  File name/ folder name
	 * @param pnce Project name
	 * @param chk  Lock information
	 */
	public XMLCommand(int cmd, int bits, int doc, String data, String pne, String pnce, String chk) {
		this.content = data;
		this.pne = pne;
		this.pnce = pnce;
		this.bits = bits;
		this.d = doc;
		this.c = cmd;
		this.chk = chk;
	}

	/**
	 * do we expect to document to be changed?
	 *
	 */
	static boolean mayChange(String s) {
		int i = s.indexOf(commandId);
		// The tag must not start at offset 0. In toString output it always follows the XML
		// declaration.
		if (i > 0) {
			i += commandId.length();
			int radix = 10;
			char c = s.charAt(i);
			// Both "x3" and "0x3" are read as hex; anything else is read as decimal. c="0x03" and
			// c="3" both give 3, which equals SaveDocument. A non-numeric value throws
			// NumberFormatException.
			if (c == 'x' || c == 'X' || (c == '0'
					&& (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X'))) {
				radix = 16;
				i += 1;
				if (c == '0') {
					i += 1;
				}
			}
			int idx = Integer.parseInt(s.substring(i, s.indexOf('\"', i)), radix);
			if (idx == SaveDocument) {
				return true;
			}
		}
		return false;
	}

	// check if command is document-related
	static int hasDocument(String s) {
		int j = s.indexOf(cmdStopId);
		int i = s.indexOf(docNumberId);
		// d counts only when it occurs before the first cmdStopId, that is, inside the cmd start
		// tag, so a d inside the content is ignored. Without that stop sequence j is -1, and 0 is
		// returned.
		if (i > 0 && i < j) {
			i += docNumberId.length();
			// Parsed as decimal only, matching what toString writes. 0 doubles as the result for
			// no document.
			int idx = Integer.parseInt(s.substring(i, s.indexOf('\"', i)));
			return idx;
		}
		return 0;
	}

	// content is passed through unchanged
	private String cleanContent(String s) {
		return s;
	}

	// encode markup characters for use inside a double-quoted attribute value
	private static String escapeAttribute(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			// Each character is mapped on its own, so an existing "&amp;" becomes "&amp;amp;".
			// Callers pass raw text. A null argument throws NullPointerException.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * get XML command as string.
	 * @return string containing XML command
	 */
	public java.lang.String toString() {
		StringBuffer result = new StringBuffer("");

		result.append("<?xml version=\"1.0\" encoding=\"");
		// The encoding field only names the charset in the declaration. This method returns a
		// String and does no byte encoding.
		result.append(escapeAttribute(encoding));
		result.append("\"?>");
		// Each optional attribute below opens with the quote that closes the previous value, and
		// cmdStopId closes the last one. New attributes must follow the same pattern. Example:
		// c=3, bits=16, d=5 gives <cmd c="3" bits="16" d="5"></cmd> after the declaration.
		result.append(commandId);
		result.append(Integer.toString(c));
		result.append("\" bits=\"");
		// Bits are written in signed decimal. 0x80000000 becomes "-2147483648", and 0x2000|0x04
		// becomes "8196".
		result.append(Integer.toString(bits));

		if (sel != null) {
			result.append("\" sel=\"");
			result.append(escapeAttribute(sel));
		}

		// -1 is the unset value for d and num, so -1 itself can never be sent.
		if (d != -1) {
			result.append(docNumberId);
			result.append(Integer.toString(d));
		}

		if (num != -1) {
			result.append("\" num=\"");
			result.append(Integer.toString(num));
		}

		if (pne != null) {
			result.append("\" pne=\"");
			result.append(escapeAttribute(pne));
		}

		if (pnce != null) {
			result.append("\" pnce=\"");
			result.append(escapeAttribute(pnce));
		}

		if (chk != null) {
			result.append("\" chk=\"");
			result.append(escapeAttribute(chk));
		}

		if (fn != null) {
			result.append("\" fn=\"");
			result.append(escapeAttribute(fn));
		}

		if (key != null) {
			result.append("\" key=\"");
			result.append(escapeAttribute(key));
		}

		if (id != null) {
			result.append("\" id=\"");
			result.append(escapeAttribute(id));
		}

		if (dir != null) {
			result.append("\" dir=\"");
			result.append(escapeAttribute(dir));
		}

		result.append(cmdStopId);

		if (content != null) {
			result.append(bstTag);
			result.append(">");
			// Content goes inside bst verbatim, unlike attribute values, which are escaped.
			result.append(cleanContent(content));
			result.append("</bst>");
		}

		result.append("</cmd>");

		return result.toString();
	}

	/**
	 * Get acknowledge from server response.
	 * 
	 * @param xml The server response
	 * @return Acknowledge
	 */
	public static int getAcknowledge(byte[] xml) {
		// -1 means the attribute is absent. A response carrying an ack of -1 cannot be told apart
		// from that.
		int x = Text.indexOf(xml, acknowledgeAttribute);
		if (x < 0) {
			return -1;
		}
		return Text.parseInt(xml, x + acknowledgeAttribute.length());
	}

	/**
	 * Get error code from server response.
	 * 
	 * @param xml The server respons
	 * @return Error code
	 */
	public static int getErrorCode(byte[] xml) {
		// As with the acknowledge, -1 stands for a missing error attribute.
		int x = Text.indexOf(xml, errorAttribute);
		if (x < 0) {
			return -1;
		}
		return Text.parseInt(xml, x + errorAttribute.length());
	}

	/**
	 * Get acknowledge from server return.
	 * 
	 * @param xml The server response
	 * @return Acknowledge
	 */
	public static int getAcknowledge(String xml) {
		int x = xml.indexOf(acknowledgeAttribute);
		if (x < 0) {
			return -1;
		}
		return Text.parseInt(xml, x + acknowledgeAttribute.length());
	}

	/**
	 * Get error code from server response.
	 * 
	 * @param xml The server response
	 * @return Error code
	 */
	public static int getErrorCode(String xml) {
		int x = xml.indexOf(errorAttribute);
		if (x < 0) {
			return -1;
		}
		return Text.parseInt(xml, x + errorAttribute.length());
	}

	/**
	 * Get content offset from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Offset where content starts
	 */
	public static int getContentStartOffset(String xml) {
		int x = xml.indexOf(rspTag);
		if (x >= 0) {
			x = xml.indexOf('>', x + 1);
		}
		// This is the offset just past the '>' that closes the rsp start tag, or -1 if either is
		// missing. For <rsp ack="1">abc</rsp> the start is 13 and the stop 16, giving "abc".
		return (x > 0) ? x + 1 : x;
	}

	/**
	 * Get content stop offset from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Offset where content stops
	 */
	public static int getContentStopOffset(String xml) {
		// The last occurrence is used, so nested rsp elements stay inside the content.
		return xml.lastIndexOf("</rsp>");
	}

	/**
	 * Get content from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Textual content from the response
	 */
	public static String getContent(String xml) {
		int cs = getContentStartOffset(xml);
		int ce = getContentStopOffset(xml);
		if (cs < 0 || ce <= 0) {
			return null;
		}
		return xml.substring(cs, ce);
	}

	/**
	 * Get content from command XML server response, as extracted from CDATA field.
	 * 
	 * @param xml The server response
	 * @return Textual content from the response, as extracted from a CDATA field contained
	 */
	public static String getCDATAContent(String xml) {
		int cs = getContentStartOffset(xml);
		int ce = getContentStopOffset(xml);
		if (cs < 0 || ce <= 0) {
			return null;
		}
		// The CDATA must follow the rsp start tag. lastIndexOf from ce takes the last "]]>"
		// starting at or before the closing rsp tag.
		cs = xml.indexOf(cdataTag, cs);
		if (cs <= 0) {
			return null;
		}
		cs += cdataTag.length();
		ce = xml.lastIndexOf("]]>", ce);
		if (ce <= 0) {
			return null;
		}
		return xml.substring(cs, ce);
	}

	/**
	 * Get xml declaration from XML text.
	 *
	 */
	public static String getXMLDecl(String xml) {
		int cs = xml.indexOf(XMLDeclStart);
		if (cs < 0) {
			return null;
		}
		int ce = xml.indexOf(XMLDeclStop, cs + XMLDeclStart.length());
		if (ce < 0) {
			return null;
		}
		return xml.substring(cs, ce + XMLDeclStop.length());
	}

	/**
	 * Get xml content from XML return text
	 * 
	 * @param xml The server response
	 * @return The XML part of the reponse, ignoring XMLCommand elements
	 */
	public static String getXMLContent(String xml) {
		return getXMLContent(xml,null);
	}

	/**
	 * Get xml content from XML return text
	 * 
	 * @param xml The server response
	 * @param root Root attribute to add, or null
	 * @return The XML part of the reponse, ignoring XMLCommand elements
	 */
	public static String getXMLContent(String xml, String root) {
		int cs = getBstContentStartOffset(xml);
		int ce = getBstContentStopOffset(xml);
		// The response's own declaration is prepended, so the extracted document keeps its
		// declared encoding.
		String decl = getXMLDecl(xml);
		if (decl == null)
			decl = "";
		if (cs < 0 || ce <= 0) {
			return null;
		}

		if (root!=null)
		   return decl+Doc.addRootAttribute(xml,cs,ce,root);
		else
		   return decl+xml.substring(cs, ce);	
	}

	/**
	 * Get content offset from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Offset where content starts
	 */
	public static int getBstContentStartOffset(String xml) {
		// Same rule as getContentStartOffset, applied to the first bst start tag.
		int x = xml.indexOf(bstTag);
		if (x >= 0) {
			x = xml.indexOf('>', x + 1);
		}
		return (x > 0) ? x + 1 : x;
	}

	/**
	 * Get content stop offset from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Offset where content stops
	 */
	public static int getBstContentStopOffset(String xml) {
		// The last closing bst tag is used, so the content may itself contain bst elements.
		return xml.lastIndexOf("</bst>");
	}

	/**
	 * Get content from command XML server response.
	 * 
	 * @param xml The server response
	 * @return Textual content from the response
	 */
	public static String getBstContent(String xml) {
		int cs = getBstContentStartOffset(xml);
		int ce = getBstContentStopOffset(xml);
		if (cs < 0 || ce <= 0) {
			return null;
		}
		return xml.substring(cs, ce);
	}

	/**
	 * Selection parameter needed for some commands to set, especially
	 * the import command.
	 *
	 * @param sel The selection
	 */
	public void setSel(String sel) {
		this.sel = sel;
	}

	/**
	 * Directory parameter needed for some commands to set, especially
	 * the runExtension command and the callback parameter for loadDocument.
	 *
	 * @param dir The directory
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	/**
	 * Get encoding from XML document header.
	 *
	 * @param xml The document XML containing encoding
	 *
	 * @return The encoding
	 */
	public static String getEncoding(String xml) {
		int cs = xml.indexOf(XMLDeclStart);
		if (cs < 0) {
			return null;
		}
		cs += XMLDeclStart.length();
		int ce = xml.indexOf(XMLDeclStop, cs);
		if (ce < 0) {
			return null;
		}
		xml = xml.substring(cs, ce);
		// Only the declaration text is searched here. A missing encoding gives "utf-8", while a
		// missing declaration gives null. Only double-quoted values are found, so encoding='UTF-8'
		// yields null.
		cs = xml.indexOf("encoding");
		if (cs < 0) {
			return "utf-8";
		}
		cs = xml.indexOf('\"', cs);
		if (cs < 0) {
			return null;
		}
		cs += 1;

		ce = xml.indexOf('\"', cs);
		if (ce < 0) {
			return null;
		}

		xml = xml.substring(cs, ce);

		return xml;
	}

	/**
	 * Get xml doc root offset to find where
	 * XML content starts.
	 *
	 * For documents starting with XML declaration this
	 *  is the end of XML declaration.
	 * 
	 * For documents not starting with XML declaration, this
	 * is "zero".
	 *
	 * @param { bytes }   bytes Document XML as byte array
	 *
	 * @return { integer } Document root offset
	 */
	public static int getRoot(byte[] bytes) {
		int cs = Text.indexOf(bytes, XMLDeclStart);
		if (cs >= 0) {
			cs = Text.indexOf(bytes, XMLDeclStop, cs);
			
			// Returns the offset just past "?>". For <?xml version="1.0"?><a/> that is 21. Without
			// a declaration, or without its closing "?>", the result is 0.
			if (cs > 0)
				return cs + XMLDeclStop.length();
		}
				
		return 0;
	}

	/**
	 * Get root from string.
	 * Returns 0 for documents not starting with XML declaration
	 * or end of declaration otherwise.
	 *
	 * @param xml String containing XML
	 *
	 * @return The end of XML declaration, zero otherwise
	 */
	public static int getRoot(String xml) {
		int cs = xml.indexOf(XMLDeclStart);
		if (cs >= 0) {
			cs = xml.indexOf(XMLDeclStop, cs);
			
			// Same rule as the byte form. The search for "?>" starts at the declaration, so an
			// earlier "?>" is skipped.
			if (cs > 0)
				return cs + XMLDeclStop.length();
		}
				
		return 0;
	}

	
	/**
	 * Get encoding from XML document header.
	 *
	 * @param  { bytes } bytes The document XML containing encoding
	 *
	 * @return { String }   The encoding
	 */
	public static String getEncoding(byte[] bytes) {
		int cs = Text.indexOf(bytes, XMLDeclStart);
		if (cs < 0) {
			return null;
		}

		cs += XMLDeclStart.length();
		int ce = Text.indexOf(bytes, XMLDeclStop, cs);
		if (ce < 0) {
			return null;
		}

		cs = Text.indexOf(bytes, "encoding");

		// "encoding" is searched from the start of the array. A match past the end of the
		// declaration is treated as absent and gives "utf-8", the XML default when no encoding is
		// declared.
		if ((cs < 0) || (cs > ce)) {
			return "utf-8";
		}

		cs = Text.indexOf(bytes, '\"', cs);
		if (cs < 0) {
			return null;
		}
		cs += 1;

		ce = Text.indexOf(bytes, '\"', cs);
		if (ce < 0) {
			return null;
		}

		// Decoded with the platform default charset.
		return new String(bytes, cs, ce - cs);
	}

	/**
	 * Extract lock code from XMLCommand response.
	 *
	 * @param xml The server response
	 *
	 * @return The lock code sent back with the document
	 */
	public static String getLockCode(String xml) {
		int x = xml.indexOf(lockCodeAttribute);

		// A missing lock code gives "" rather than null. The first chk attribute anywhere in the
		// response is used.
		if (x < 0) {
			return "";
		}
		x += lockCodeAttribute.length();
		return xml.substring(x, xml.indexOf('\"', x));
	}
	
	/**
	 * Get dispatcher value from xml document. 
	 * 
	 * @param xml The appropriate document fragment
	 * @param dtype The dispatcher type
	 * @param num Position of the dtl element
	 *
	 * @return The dispatcher value, empty string for failure
	 */
	public static String getDval(String xml, String dtype, int num) {
		// num 0 searches the whole fragment from its first dtl tag.
		if (num==0)
			return getDval( xml,dtype);
		
		int ix = 0;
		int kx = 0;
		int cnt = 0;
		
		String mnx = xml;
		while ((ix=mnx.indexOf(dtlTag,ix))>=0) {		
			kx = mnx.indexOf('>',ix+dtlTag.length());
			if (kx<0)
				return ""; // no correct XML except empty line
			cnt++;
			// The text is cut just after each tag, so the next search starts again at offset 0 of
			// the remainder.
			ix=0;
			mnx = mnx.substring(kx+1,mnx.length());
			// A match happens once num "<dtl " start tags have been passed, and the text
			// following that tag is then searched by the two-argument form. For num=1 the first
			// tag is skipped; for num=2, the first two. A negative num never matches and
			// yields "".
			if (cnt==num)
			   return getDval(mnx,dtype);
		}
		return "";
	}

	/**
	 * Get dispatcher value from xml document.
	 * 
	 * @param xml The appropriate document fragment
	 * @param dtype The dispatcher type
	 *
	 * @return The dispatcher value, empty string for failure
	 */
	public static String getDval(String xml, String dtype) {
		int ix = 0;
		int kx = 0;
		int ox = 0;
		String mnx = xml;
		// "<dtl " includes a trailing space, so a bare "<dtl>" tag without attributes is never
		// examined.
		while ((ix=mnx.indexOf(dtlTag,ix))>=0) {		
			kx = mnx.indexOf('>',ix+dtlTag.length());
			if (kx<0)
				return ""; // no correct XML except empty line
			ox = mnx.indexOf(" dtype=\""+dtype+"\"",ix);
			// The dtype counts only when it lies inside the current start tag, before its '>'. It
			// must appear exactly as a leading space, dtype=, and a double-quoted value.
			if (ox>0 && ox<kx) {
				String key = " dval=\"";
			    // The dval search starts at the tag start, not at the dtype match, so the order of
			    // the two attributes within the tag does not matter.
			    int fx =  mnx.indexOf(key,ix);
			    if (fx>0) {
			       fx+=key.length();
			       return mnx.substring(fx,mnx.indexOf('\"',fx));
			    }
			}
			ix = kx+1; // for next iteration
		}
		return ""; // not found		
	}
}
