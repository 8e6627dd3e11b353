/*
 * Builds the XML reply to a request and sends it either as XML or as HTML. init copies request
 * parameters and connection settings into fields. The public send calls initTransform, then writes
 * the XML declaration, an optional DOCTYPE and stylesheet instruction, and a root element whose
 * attributes echo that state, followed by whatever sendContent adds. If the client is not judged
 * able to apply XSLT, the whole document is built in a string and transformed on the server. The
 * helpers run searches through the broker, limit them to a database subset when one exists, expand
 * "[{find...}]" query extensions and turn a query into readable text.
 */
package it.quarozo.apps;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.Broker;
import it.quarozo.broker.QKeys;
import it.quarozo.db.Doc;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;
import it.quarozo.util.Trace;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Subclasses supply the body through sendContent; the attributes, declarations and transform step
 * are shared here.
 */
public class Response {

    protected static final Log   log      = LogFactory.getLogger(Response.class);
		public static final String xverbTupleName = "xverb";
		public static final String verboTupleName = "verbo";
               public static final String resolutionTupleName = "minRes";
		public static final String docStartTupleName = "docStart";
		public static final String hierCountTupleName = "hierCount";
		public static final String hierStatusTupleName = "hierStatus";
		public static final String hierSubsetTupleName = "hierSubset";
			/**
			 * Read from the hierSubset parameter in init, empty when absent, and echoed back
			 * unchanged as an attribute.
			 */
			String hierSubset;		
		public static final String langTupleName = "lang";
		public static final String qOptTupleName = "qopt";
		public static final String qExtTupleName = "qext";
		public static final String selidTupleName = "selid";
		public static final String seleTupleName = "sele";
               public static final String removeXVerb = "remove";
               public static final String printXVerb = "print";
               public static final String keyListTupleName = "keylist";                
               public static final int docStartDefaultValue = 0;
               /**
                * The defaults and bounds below go to request.checkIntParameter in init; each
                * default is first handed to getApplicationPropertyNumber under the same tuple
                * name.
                */
               public static final int hierCountDefaultValue = 24;
         	public static final String hierStatusDefaultValue = "0";
               public static final int hierCountMinValue = 2;
               public static final int hierCountMaxValue = Integer.MAX_VALUE;
		public static final String keyCountTupleName = "keyCount";
               /**
                * keyCount ends up in the range 8..128 and starts from 24 unless the application
                * property gives another default.
                */
               public static final int keyCountDefaultValue = 24;
               public static final int keyCountMinValue = 8;
               public static final int keyCountMaxValue = 128;
		public static final String maxFrequencyTupleName = "maxFreq";
		public static final String minFrequencyTupleName = "minFreq";
		public static final String optTupleName = "opt";
               public static final String returnAsText = "asText";
               public static final String revSelTupleName = "revSel";
		public static final String cNameTupleName = "cName";
		public static final String cIdTupleName = "cId";
		public static final String cCountTupleName = "cCount";
		public static final String cIsPublicTupleName = "cIsPublic";
               public static final String httpHwSelid = "Hw-Selid";
		
	
   protected String   cNameTupleValue;
   protected String   cIdTupleValue;
   protected String   cCountTupleValue;
   protected String   cIsPublicTupleValue;
   /**
    * Set in init from the keyCount parameter, then echoed as an attribute.
    */
   protected int      keyCount;

   public Request   request;
   int        maxFrequency;
   int        minFrequency;
   int        minRes;
   /**
    * Holds the opt parameter, read in init with default 0, and echoed back as an attribute.
    */
   int        optTupleValue=0;
	/**
	 * Bit flags meant to be OR-ed into an opt value; of these, only optHasFileList is tested here,
	 * against the options argument of modifySel.
	 */
	static final int optHasFileList=1;
	static final int optHasFullHier=2;
	static final int optSaveQopt   =4; 
	static final int optSaveQadj   =8;
	static final int optSaveQext   =16;
	static final int optSaveDblist =32;
	static final int optHasTitleHier=64;
               
   int        hierCount;
   int        docStart;
   /**
    * Read from the hierStatus parameter with default "0" and echoed back as an attribute.
    */
   String     hierStatus;

   public final static  String outContentHtml  = "html";
   public final static  String outContentPdf   = "pdf";
   public final static  String outContentXml   = "xml";
   public final static String   outContentTupleName = "outContent";
   protected String   outContentType;

   /**
    * verb picks the position rule in modifySel. xverb decides whether modifySel removes documents.
    * xxverb is the value echoed back under the attribute name "xverb".
    */
   protected String   verb;
   protected String   xxverb;
   protected String   xverb;

   /**
    * Matched without regard to case right after "[?" to spot selection and thesaurus fields in a
    * query.
    */
   private static final String selQueryExtension = "SEL";
   private static final String thQueryExtension = "TH";
	
   /**
    * Each extension has the form "[{findName args}]". Extensions may nest, and matchExtension
    * pairs each opener with its own "}]".
    */
   static final String findExtension = "[{find";
   static final String findHierCommand = findExtension + "Hier ";
   static final String findProjCommand = findExtension + "Proj ";
   static final String findLabelCommand = findExtension + "Label ";
   static final String findQueryCommand = findExtension + "Query ";
   static final String findSubselCommand = findExtension + "Subsel ";
   static final String findSubselPlainCommand = findExtension + "SubselPlain ";
   static final String findFromTitlesCommand = findExtension + "FromTitles ";
   static final String stopExtCommand = "}]";
   
    /**
     * Raw "query" parameter; unparsedExtraQuery keeps a separate copy of it.
     */
    protected String  extraQuery;
    protected String unparsedExtraQuery;

    /**
     * The server port, tested in testClientCanApplyXSL.
     */
    protected int   httpPort;
    protected String appURI;
    protected String xwayHost;
    protected String _sid;
	 
    protected int    xwayPort;

    protected String xwayArchive;
    protected String xwayUser;
    protected String xwayPassword;

	protected String xwayQOrd;
	protected int	 xwayQAdj;
	protected String xwayQExt;
	protected int	 xwayQOpt;

    public static final int qOptSQL = 256;
    public static final int qOptXML = 512;
    public static final int qOptCSV = 1024;

    /**
     * toplevelElement defaults to the archive name. position, foundCount and pageCount come from
     * the pos, count and pageCount parameters; pageCount falls back to 10.
     */
    protected String   toplevelElement;
    protected String   accumulatedSearchTree;
    protected String   selId;
    protected int      foundCount;
    protected int      pageCount;
    protected int      position;


	// Le stringhe referencedXSLStylesheet, referencedElement e referencedDTD
	// sono usate per scrivere nella risposta:
	//      il processing instruction dello stylesheet in testa al file XML
	//      l'elemento radice
	//      il riferimento al DTD
	// vengono impostate da initTransform()

	public String   referencedXSLStylesheet;
	/**
	 * It may hold attributes after the element name. getElement cuts it at the first space to get
	 * the name for the closing tag.
	 */
	protected String   referencedElement;
	protected String   referencedDTD;

   // vero se dopo closeQuoteAt ci sono solo spazi (eventualmente seguiti da '=')
   // e il campo che li precede non e' un'estensione SEL/TH ne' contiene "|(SrcStp:"
   boolean checkSyntax(String query,int closeQuoteAt){
	// Whitespace after the closing quote is skipped, and an '=' ends the scan early. Any other
	// character makes the check fail at once.
	for(int i=closeQuoteAt+1;i<query.length();i++){
		switch(query.charAt(i)){
			case ' ':
			case '\r':
			case '\n':
			case '\t':
				break;
			case '=':
				i=query.length();
				break;
			default:
				return false;
			}
		}
	// Walks back to the nearest '['; if none is found, fieldStart stops at 0 and the first four
	// characters of the query are tested.
	int fieldStart=closeQuoteAt;
	while(fieldStart>0 && query.charAt(fieldStart)!='[') fieldStart--;
	String test=query.substring(fieldStart,fieldStart+4);
	if(query.substring(fieldStart,closeQuoteAt).indexOf("|(SrcStp:")==-1 &&
			test.compareToIgnoreCase("[?SE")!=0 && test.compareToIgnoreCase("[?TH")!=0){
		return true;
		}
	return false;
	}

    // Esegue la ricerca; se fallisce per parole di stoplist ritenta una sola
    // volta dopo averle tolte dalla query
    protected final QueryResult Search(String h, String sel,String ord,int opt,int adj)
			throws SQLException {
	// Allows exactly one retry; after the stoplist words are stripped, a second failure is
	// rethrown.
	boolean trying=true;
	// A non-empty sort order sets bit 16 in opt. Otherwise the caller's opt is passed through
	// unchanged.
	if(ord!=null && ord.length()>0){
	opt|=16;
	}

	// Left only by the return on success or by the throw.
	while(true){
	try{
		Trace.out(this,"querying: '" + h + "' (sort='" + ord + "',sel='" + sel + "',opt="+opt+",adj="+adj+")");
		// Goes through dbSearch, so a database subset, if any, is ANDed into the query. sel is
		// passed as the refine argument and maxd is 0.
		QueryResult rv=dbSearch(request, request.highwayConnection, request.highwayDb, h,ord,opt,adj,0,sel,null);
		return rv;           
		}catch(SQLException ex){
		// Retries on error code 895, or on code 800 when the message contains "parola di Stoplist"
		// after its first character. A match at index 0 does not count.
		if(trying && ((ex.getErrorCode()==895) ||
				((ex.getErrorCode()==800) && (ex.getMessage().indexOf("parola di Stoplist")>0)))){
		 trying=false;
		 h=GenericUtils.nullStoplist(h);
		 continue;
		 }
		throw ex;
		}
	}
	}

    protected final QueryResult Search(String cmd, String sel,int opt)
	throws SQLException {
	// An empty order leaves bit 16 of opt clear, and adj is passed as -1.
	return Search(cmd, sel,"",opt,-1);
	}

	QueryResult dbSubset(String db, Broker broker, int connection) throws SQLException {
			// A null result means there is no subset, so callers use the whole database.
			return Request.dbSubset(db, broker, connection);
		}
	

	int visibleDocs(String db, Broker broker, int connection) throws SQLException {
		QueryResult qr;
		// With a subset, its element count is the answer; otherwise deleted documents are
		// subtracted, so 1000 total and 40 deleted gives 960.
		if ((qr=dbSubset(db, broker, connection))!=null) {
			log.debug
				("apps.Response.visibleDocs(): returning "+qr.elements+" from visibleDocs("+db+")");
			return qr.elements;
			}
		return broker.getDb(connection, db).totDocs-broker.getDb(connection, db).delDocs;
		}

	QueryResult dbSearch(Request r,int connection, String sDb,String query,String sort,int mode, int adj,int maxd,String refine,QKeys qk) throws SQLException {
		QueryResult q;
		// A null request falls back to the one stored by init.
		if (r==null) r=request;
		// The subset is applied only when the query does not already contain the literal "[?SEL]".
		// With subset id 7, [?TI]="x" becomes ([?SEL]="7") AND ([?TI]="x").
		if ((q=dbSubset(sDb, r.broker, connection))!=null && query.indexOf("[?SEL]")<0) {
			query="([?SEL]=\""+q.id+"\") AND ("+query+")";
			log.debug
				("apps.Response.dbSearch(): rewriting query to "+query);
			}
		return r.broker.find(connection, sDb, query,sort,mode, adj, maxd, refine, qk);	
		}
		
	/**
	 * pos is expected just past an opening quote. A backslash skips the next character. For "a\"b"
	 * c read from index 1, the escaped quote is skipped and 6 is returned, just past the closing
	 * quote; an unclosed string returns the length.
	 */
	static int closeQuotedString(String s,int pos) {
		int last=s.length();
		while(pos<last) {
			switch(s.charAt(pos)) {
				case '\\':
					pos++;
					break;
				case '"':
					return pos+1;
				}
			pos++;
			}
		return last;
		}
	
	/**
	 * Each pass pairs the next "}]" with the next "[{find". While an opener comes before the
	 * closer, both belong to a nested extension and are skipped. For [{findHier 5 [{findQuery x}]
	 * y}] read from after "Hier ", the inner pair is skipped and the final "}]" is returned; -1
	 * means no closer was found.
	 */
	static int matchExtension(String where, int start) {
		int match=start,lastmatch=start;
		while (true) {
			match=where.indexOf(stopExtCommand,match);
			lastmatch=where.indexOf(findExtension,lastmatch);
			if (lastmatch<0 || match<0 || lastmatch>match) break;
			match+=stopExtCommand.length();
			lastmatch+=findExtension.length();
			}
		return match;
		}
		
	/**
	 * A backslash skips the next character. A quote returns the index just past its matching close
	 * quote. A ')' that brings the depth to zero or below returns its own index. Running off the
	 * end returns the length.
	 */
	static int matchBrace(String s,int pos) {
		int last=s.length();
		int depth=0;
		while(pos<last) {
			switch(s.charAt(pos)) {
				case '\\':
					pos++;
					break;
				case '"':
					return closeQuotedString(s,pos+1);
				case '(':
					depth++;
					break;
				case ')':
					if (--depth<=0) return pos;
					return closeQuotedString(s,pos+1);
				}
			pos++;
			}
		return last;
		}
	
	static boolean isQuerySeparator(char ch) {
		if (ch==' ' || ch=='\t' || ch=='\r' || ch=='\n') return true;
		return false;
		}
	
	/**
	 * pos points at the '?' of "[?...". With a tree and a SEL field, the friendly id of the quoted
	 * selection is appended. For example, ([?SEL]="12") AND x reads as "(", then the friendly id
	 * of 12, then ") AND x". The returned index skips the field and its value, so a TH field, or a
	 * SEL field without a tree, is left out of the description.
	 */
	static int replaceQueryExtension(StringBuffer result , String query,int pos,SearchTree tree) {
		if (tree!=null && query.substring(pos+1,pos+4).compareToIgnoreCase(selQueryExtension)==0) {
			int start=query.indexOf('"',pos);
			if (start>0) {
				int stop=query.indexOf('"',start+1);
				if (stop>0) result.append(tree.getFriendlyId(query.substring(start+1,stop)));
				}
			}
		int nextField=query.indexOf('[',pos);
		int valueStart=query.indexOf('=',pos);
		// With no '=' or no later field, the end is found by matchBrace instead.
		if (valueStart==-1 || nextField==-1) return matchBrace(query,pos);
		// An '=' beyond the next field means this field has no value, so the scan resumes just
		// past its ']'.
		if (valueStart>nextField) return query.indexOf(']',pos)+1;
		pos=valueStart;
		while(pos++<query.length() && isQuerySeparator(query.charAt(pos)));
		if (pos<query.length()) {
			if (query.charAt(pos)=='"') {
				pos++;
				// A quoted value ends just past its closing quote; an unquoted one ends at the
				// next whitespace.
				return closeQuotedString(query,pos);
				}
			do pos++; while(pos<query.length() && !isQuerySeparator(query.charAt(pos)));
			}
		return pos;
		}
	
	/**
	 * Applies the keylist parameter to qr and returns whatever part of the keylist was not used;
	 * an empty string means it was used up or empty.
	 */
	String modifySel(QueryResult qr,int options) throws SQLException{
	String keylist=getParameter(keyListTupleName,"");
	int  klLen=keylist.length();
		 if (klLen>0) {
 		// A leading "@list@" part is passed to the broker's arrangeQueryResult, and the rest after
 		// the second '@' remains. "@3,1@5,7" arranges with "3,1" and leaves "5,7". Without a
 		// second '@' an error is logged and only the leading '@' is dropped.
 		if (keylist.startsWith("@")) {
 		 int tailStart=keylist.indexOf('@',1);
 		 if (tailStart<0) {
 			log.error("apps.Response.modifySel(): badly formed arrange string");
 			tailStart=0;
 			}else{
 			String reccelist=keylist.substring(1,tailStart);
 			if (reccelist.length()>0) request.broker.arrangeQueryResult(request.highwayConnection, request.highwayDb, qr, reccelist);
 			}
 		 keylist=keylist.substring(tailStart+1);
 		 }
		 if (keylist.length()>0) {
			int  keys[];
			// Only an xverb starting with "remove" uses the keys. Otherwise the keylist is
			// returned unchanged.
			if (xverb.startsWith(removeXVerb)) {
				keys=Text.split2intArray(keylist,",");
				Arrays.sort(keys);
				// sulla collezione, o con optHasFileList, le chiavi sono posizioni
				// dirette; altrimenti sono contate dalla fine della selezione
				if(selId.compareTo(cIdTupleValue)==0 || ((options&optHasFileList)!=0)) for (int i=keys.length-1;i>=0;i--) {// backward per evitare overwrite
					request.broker.removeDocFromQueryResult(request.highwayConnection, request.highwayDb,qr,(keys[i]-1));
					}
					else for (int i=0;i<keys.length;i++) {
					// With qr.elements at 10 and keys 1 and 3, the first call removes index 9. The
					// +i term keeps the second index at 7 if qr.elements has dropped to 9 by then.
					request.broker.removeDocFromQueryResult(request.highwayConnection, request.highwayDb,qr,((qr.elements+i)-keys[i]));
					}
				// For showtitles, position snaps to the start of the last page: 23 elements with
				// pageCount 10 gives ((22)/10)*10 = 20. Other verbs step back by one.
				if (position>=qr.elements) {// normalizziamo position se necessario
					if(verb.equals("showtitles")){
					 position=((qr.elements-1)/pageCount)*pageCount;
					 }else{
					 position--;
					 }
					}
				// Clearing keylist tells the caller that nothing is left to apply.
				foundCount=qr.elements;
				keylist="";
				// Se stiamo lavorando sulla collezione la salviamo
				if (selId.compareTo(cIdTupleValue)==0 && cNameTupleValue.length()>0)
					request.broker.collectionSave(request.highwayConnection, request.highwayDb, cIdTupleValue,cNameTupleValue);
				}
			}
		 }
	return keylist;
	}

    /**
     * Copies hwQuery from sFrom to sTo into readable text. Extension fields are replaced or
     * dropped, and commands are reduced to labels or recursive descriptions; ordinary fields are
     * copied as written.
     */
    static String queryDescription(String hwQuery,SearchTree tree,int sFrom,int sTo) {
		int pos=sFrom;
		int lastpos=sFrom;
		StringBuffer result=new StringBuffer("");
		while ((pos=hwQuery.indexOf('[',pos))!=-1 && pos<sTo) { // se e' un indicatore di campo...
			result.append(hwQuery.substring(lastpos,pos));
			if (hwQuery.charAt(pos+1)=='?' &&
					(hwQuery.substring(pos+2,pos+
										2+selQueryExtension.length()).compareToIgnoreCase(selQueryExtension)==0 ||
					 hwQuery.substring(pos+2,pos+
										2+thQueryExtension.length()).compareToIgnoreCase(thQueryExtension)==0)) 
				pos=lastpos=replaceQueryExtension(result,hwQuery,++pos,tree);
			else if (hwQuery.charAt(pos+1)=='{') {// Se e' un comando...
				if (hwQuery.substring(pos).startsWith(findHierCommand)) {
					result.append("contenuto di ");
					// Skips the command's first argument, so only the text after it is described,
					// prefixed with "contenuto di ".
					pos=hwQuery.indexOf(' ',pos+findHierCommand.length());
					int stop=matchExtension(hwQuery,pos);
					result.append(queryDescription(hwQuery,tree,pos+1,stop));
					pos=lastpos=stop+stopExtCommand.length();
					}
				else if (hwQuery.substring(pos).startsWith(findFromTitlesCommand)) {
					pos+=findFromTitlesCommand.length();
					int stop=matchExtension(hwQuery,pos);
					// Shows the text of the last {...} group before the closer.
					int dStop=hwQuery.lastIndexOf('}',stop-1);
					int dStart=hwQuery.lastIndexOf('{',dStop)+1;
					result.append(hwQuery.substring(dStart,dStop));
					pos=lastpos=stop+stopExtCommand.length();
					}
				else if (hwQuery.substring(pos).startsWith(findProjCommand)) {
					// Proj and Query keep their opener and closer around a recursive description
					// of the inner text.
					result.append(findProjCommand);
					pos+=findProjCommand.length();
					int stop=matchExtension(hwQuery,pos);
					result.append(queryDescription(hwQuery,tree,pos,stop));
					result.append(stopExtCommand);
					pos=lastpos=stop+stopExtCommand.length();
					}
				else if (hwQuery.substring(pos).startsWith(findSubselCommand) ||
				hwQuery.substring(pos).startsWith(findSubselPlainCommand)) {
					pos+=hwQuery.substring(pos).startsWith(findSubselCommand)?
								findSubselCommand.length():findSubselPlainCommand.length();
					int stop=matchExtension(hwQuery,pos);
					// Subsel and SubselPlain show the text of the first {...} group after the
					// command.
					int dStart=hwQuery.indexOf('{',pos)+1;
					int dStop=hwQuery.indexOf('}',dStart);
					result.append(hwQuery.substring(dStart,dStop));
					pos=lastpos=stop+stopExtCommand.length();
					}
				else if (hwQuery.substring(pos).startsWith(findQueryCommand)) {
					result.append(findQueryCommand);
					pos+=findQueryCommand.length();
					int stop=matchExtension(hwQuery,pos);
					result.append(queryDescription(hwQuery,tree,pos,stop));
					result.append(stopExtCommand);
					pos=lastpos=stop+stopExtCommand.length();
					}
				else if (hwQuery.substring(pos).startsWith(findLabelCommand)) {
					pos+=findLabelCommand.length();
					// Shows the text from after the command up to "}{", and skips the rest of the
					// extension.
					int stop=hwQuery.indexOf("}{",pos);
					result.append(hwQuery.substring(pos,stop));
					pos=stop+2;
					stop=matchExtension(hwQuery,pos);
					pos=lastpos=stop+stopExtCommand.length();
				}
				else {
					// An unknown command copies the rest of the range as is and ends the loop.
					result.append("unknown exstension: ");
					result.append(hwQuery.substring(pos));
					pos=lastpos=sTo;
					}
				}
			else if ((pos=hwQuery.indexOf('=',lastpos=pos))==-1 || pos>=sTo) break;
			}
		// Appends whatever follows the last handled piece up to sTo.
		if (lastpos>=0) result.append(hwQuery.substring(lastpos,sTo));
		return result.toString();
		}
	
	static String getQueryDescription(String hwQuery,SearchTree tree) {
		return queryDescription(hwQuery,tree,0,hwQuery.length());
		}

    /**
     * Replaces each "[{find...}]" extension in toParse between sFrom and sTo with its result and
     * returns the rewritten text. Inner text is expanded first by recursion, so nested extensions
     * are resolved before the outer command runs.
     */
    private String parseXQuery(SearchTree tree,String toParse,int sFrom,int sTo) throws SQLException {
	int pos=sFrom;
	int start,stop;
	int lastpos=sFrom;
	StringBuffer result=new StringBuffer("");
	
	while ((pos=toParse.indexOf(findExtension,lastpos))>=0 && pos<sTo) {
		result.append(toParse.substring(lastpos,pos));
		lastpos=pos;
		// start is just past the first space after "[{find", so parsed holds the arguments without
		// the command name.
		start=toParse.indexOf(' ',pos+findExtension.length())+1;
		stop=matchExtension(toParse,start);
		String parsed=parseXQuery(tree,toParse,start,stop);
		if (toParse.substring(pos).startsWith(findHierCommand)) {
			log.debug
				("apps.Response.parseXQuery(): findHier: "+parsed.substring(0,parsed.indexOf(' ')));
			// The first word must parse as an integer or a NumberFormatException is thrown.
			// [{findHier 42 text}] becomes ([?SEL]="id") with the id of the hierarchy selection.
			QueryResult qr=request.broker.findHier(request.highwayConnection, xwayArchive, Integer.parseInt(parsed.substring(0,parsed.indexOf(' '))),1); 
			 result.append("([?SEL]=\"");
			 result.append(qr.id);
			 result.append("\")");
			 lastpos=stop+stopExtCommand.length();
		}else if (toParse.substring(pos).startsWith(findProjCommand)) {
				log.debug
					("apps.Response.parseXQuery(): findProj: "+parsed);
				QueryResult qr=request.broker.findProj(request.highwayConnection, xwayArchive, parsed); 
				result.append("([?SEL]=\"");
				result.append(qr.id);
				result.append("\")");
				lastpos=stop+stopExtCommand.length();
			}else if (toParse.substring(pos).startsWith(findFromTitlesCommand)) {
				log.debug
					("apps.Response.parseXQuery(): findFromTitles: "+parsed);
				// formato: db formatter glue insieme, formatter e glue anche tra virgolette
				int offset=parsed.indexOf(' ');
				String db=parsed.substring(0,offset++);
				int end;
				String titFormatter,titGlue;
				if (parsed.charAt(offset)=='"') {
					offset++;
					end=Text.findSeparator(parsed,offset,'"','\\');
					titFormatter=Text.unescape(parsed,offset,end++,'"','\\');
					}
					else{
					end=parsed.indexOf(' ',offset);
					titFormatter=parsed.substring(offset,end);
					}
				// Steps over the space after the formatter; in the quoted case end has already
				// moved past the closing quote.
				end++;
				offset=end;
				if (parsed.charAt(offset)=='"') {
					offset++;
					end=Text.findSeparator(parsed,offset,'"','\\');
					titGlue=Text.unescape(parsed,offset,end++,'"','\\');
					}
					else{
					end=parsed.indexOf(' ',offset);
					titGlue=parsed.substring(offset,end);
					}
				end++;
				offset=end;
				// The title set ends at the next space, so parsed must continue past it.
				end=parsed.indexOf(' ',offset);
				String titleSet=parsed.substring(offset,end);
				QueryResult qrFrom;
				// A title set containing "[?" is run as a query in db with the request's qopt and
				// qadj. Anything else is taken as an existing selection id.
				if (titleSet.indexOf("[?")>=0) {
					qrFrom=request.broker.find(request.highwayConnection,db, titleSet,"", xwayQOpt, xwayQAdj, 0);
					}
					else qrFrom=request.broker.getQuery(request.highwayConnection, db, titleSet);
				Vector titleList=request.broker.getTitles(request.highwayConnection, db,qrFrom,0,qrFrom.elements,(titFormatter.length()>0?titFormatter:null));
				// Titles are joined with the glue, so A, B, C with glue ", " give "A, B, C".
				for (int i=0;i < titleList.size();i++) {
					if (i > 0) result.append(titGlue);
					result.append(((Title)titleList.get(i)).getTitle());
					}
				lastpos=stop+stopExtCommand.length();
			}else if (toParse.substring(pos).startsWith(findSubselCommand) ||
			toParse.substring(pos).startsWith(findSubselPlainCommand)) {
				log.debug
					("apps.Response.parseXQuery(): "+(toParse.substring(pos).startsWith(findSubselCommand)?
									"findSubsel":"findSubselPlain")+" "+parsed);
				QueryResult qr;
				String setFrom,setTo=null;
				int i=parsed.indexOf(' ');
				int offset=0;
				String db=xwayArchive;
				// A leading "*db*" switches the archive used to read the selections; the search
				// for the closing '*' starts at index 2.
				if (parsed.charAt(0)=='*'){// cambiare archivio
					offset=parsed.indexOf('*',2);
					db=parsed.substring(1,offset++);
					}
				QueryResult qrTo=null;
				setFrom=parsed.substring(offset,i);
				// "from|to" adds into an existing target selection. The target "#coll" first
				// creates a new collection and uses its id.
				offset=setFrom.indexOf('|');
				if (offset>0) {
					setTo=setFrom.substring(offset+1);
					setFrom=setFrom.substring(0,offset);
					if (setTo.equals("#coll")) {
						setTo=request.broker.collectionCreate(request.highwayConnection, db,null);
						}
					qrTo=request.broker.getQuery(request.highwayConnection, db, setTo);
				}		
				qr=request.broker.getQuery(request.highwayConnection, db, setFrom);
				offset=parsed.indexOf('}',i)+1;
				int list[]=(int [])null;
				// A '*' after the first '}' leaves list null. Otherwise the comma-separated
				// positions are parsed.
				if (parsed.charAt(offset)!='*') {
					list=Text.split2intArray(parsed.substring(offset,parsed.length()), ",");
					// Outside the collection, positions count from the end. With 10 elements, 1,3
					// become 9,7 and are then reversed to 7,9.
					if (!setFrom.equals(cIdTupleValue)) {// Assume a selId from Highway
						for (int j=0;j<list.length;j++) list[j]=qr.elements-list[j];
						if(list.length>1) for (int j=0;j<(list.length/2);j++){
							int x=list[j];
							list[j]=list[list.length-j-1];
							list[list.length-j-1]=x;
							}
						}
					}
				qr=request.broker.addToQueryResult(request.highwayConnection, xwayArchive,qrTo,qr,list);
				// Subsel wraps the resulting id as ([?SEL]="id"), while SubselPlain inserts the
				// bare id.
				if (toParse.substring(pos).startsWith(findSubselCommand)) result.append("([?SEL]=\"");
				result.append(qr.id);
				if (toParse.substring(pos).startsWith(findSubselCommand)) result.append("\")");
				lastpos=stop+stopExtCommand.length();
			}else if (toParse.substring(pos).startsWith(findQueryCommand)) {
				log.debug
					("apps.Response.parseXQuery(): findQuery: "+parsed);
				// The query is run through dbSearch, so a database subset, if any, is applied. The
				// bare selection id replaces the extension.
				QueryResult qr=dbSearch(request, request.highwayConnection,xwayArchive, parsed,"",0,1,0,null,null);
				result.append(qr.id);
				lastpos=stop+stopExtCommand.length();
			}else if (toParse.substring(pos).startsWith(findLabelCommand)) {
				log.debug
					("apps.Response.parseXQuery(): findLabel: "+parsed);
				 // The label is the original text between "}{" and the closer, not the expanded
				 // arguments.
				 int offset=toParse.indexOf("}{",start);
				 result.append(toParse.substring(offset+2,stop));
				lastpos=stop+stopExtCommand.length();
			}else{
				// An unrecognised command keeps only its expanded inner text. lastpos stays at
				// stop, so the closing "}]" is copied along with the text that follows.
				lastpos=stop;
				result.append(parsed);
			}
		}
	result.append(toParse.substring(lastpos,sTo));
	return result.toString();
	}

	String parseXQuery(String theQuery,SearchTree tree) throws SQLException {
		return parseXQuery(tree,theQuery,0,theQuery.length());
		}


	protected String getParameter(String name){
	return request.rq.keyVal(name);
	}	

	protected int getIntParameter(String name) throws NumberFormatException{
	// A missing or empty parameter yields 0; non-numeric text throws NumberFormatException.
	String v=getParameter(name,"0");
	return Integer.parseInt(v);
	}	

	protected String getParameter(String name,String replacement){
		String _v=new String(getParameter(name));
		// An empty value is treated as absent and gives the replacement.
		return _v.length()>0?_v:replacement;
	}

	/**
	 * Index-based access to the request's tuples, for walking all parameters with
	 * getParameterCount.
	 */
	protected String getParameter(int which){
		return request.rq.tupleVal(which);
	}

	protected String getParameterName(int which){
	return request.rq.tupleKey(which);
	}

	protected int getParameterCount(){
	return request.rq.numTuples;
	}

    

    /**
     * Writes the request state as root-element attributes in a fixed order. Every value must be
     * non-null, because escapeAttribute reads its length.
     */
    protected void sendAttributes(Writer w) throws IOException {
	sendAttribute(w, verboTupleName         , verb      );
	sendAttribute(w, xverbTupleName         , xxverb      );
	sendAttribute(w, "dt"			, toplevelElement);
	sendAttribute(w, "uri"                  , appURI       );
	sendAttribute(w, "host"                 , xwayHost      );
	sendAttribute(w, "_sid"			, _sid);		
	sendAttribute(w, "port"                 , Integer.toString(
					xwayPort));
	sendAttribute(w, "db", xwayArchive);
	sendAttribute(w, "user", xwayUser);
	sendAttribute(w, "pwd", xwayPassword);
	// These three are echoed straight from the request with empty defaults.
	sendAttribute(w, "_hca"	, request.readStringParameter("_hca",""));
	sendAttribute(w, "_hcf"	, request.readStringParameter("_hcf",""));
	sendAttribute(w, "_r"	, request.readStringParameter("_r",""));

	sendAttribute(w, seleTupleName                , accumulatedSearchTree );
	sendAttribute(w, "pos"                  , Integer.toString(
					position));
	sendAttribute(w, "count"                , Integer.toString(
					foundCount));
	sendAttribute(w, "pageCount"            , Integer.toString(
					pageCount));
	sendAttribute(w, selidTupleName         , selId       );
	// riferimento carries selId formatted through Text.qString.
	sendAttribute(w, "riferimento"  	, (Text.qString(selId)
					).toString());
	sendAttribute(w, "qord"        		,xwayQOrd);
	sendAttribute(w, "qadj"        		,Integer.toString(xwayQAdj));
	sendAttribute(w, qOptTupleName    		,Integer.toString(xwayQOpt));

	sendAttribute(w, keyCountTupleName	,Integer.toString(keyCount));
	sendAttribute(w, docStartTupleName 	,Integer.toString(docStart));
	sendAttribute(w, hierStatusTupleName 	, hierStatus); 
	sendAttribute(w, hierCountTupleName 	,Integer.toString(hierCount));
	sendAttribute(w, hierSubsetTupleName 	, hierSubset); 
	sendAttribute(w, optTupleName 	, Integer.toString(optTupleValue)); 
	sendAttribute(w, cNameTupleName        	,cNameTupleValue);
	sendAttribute(w, cIdTupleName       	,cIdTupleValue);
	sendAttribute(w, cCountTupleName       	,cCountTupleValue);
	sendAttribute(w, cIsPublicTupleName    	,cIsPublicTupleValue);
	// lang defaults to "it" when absent.
	sendAttribute(w, langTupleName          , request
					.readStringParameter(langTupleName,"it"));
	}

    /**
     * Subclasses override this to write the root element's body; here the root element stays
     * empty.
     */
    protected void sendContent(Writer w) throws IOException,SQLException {
	return;
	}

    protected void sendAttribute(Writer w, String name, String value)
	throws IOException {
	// The leading space lets calls follow the element name, and each other, directly.
	w.write(" ");
	w.write(name);
	w.write("=\"");
	w.write(escapeAttribute(value));
	w.write("\"");
	}

    /**
     * Replaces the five characters that are special in XML, so a<"b becomes a&lt;&quot;b.
     */
    private static String escapeAttribute(String value) {
	StringBuffer sb = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	    }
	return sb.toString();
	}

    // Return the QueryResult of an existing selection

    protected QueryResult getSearch(Request r, String archive, String selection)
	throws SQLException {
	QueryResult qr = r.broker.getQuery(r.highwayConnection, archive,
					 selection);
	return qr;
	}

    // Prepares the selection on the server by asking for its document count

    protected void initSelection(Request r, String archive, QueryResult qr)
	throws SQLException {
	// The count is requested for its effect on the selection; the returned value is ignored.
	r.broker.getNumDoc(r.highwayConnection, archive,qr, -1);
	}

    protected Doc getDoc(Request r, String archive, QueryResult qr,
			int pos, String format) throws SQLException {
	// Fetches the document at pos of qr in the given format.
	Doc doc = r.broker.getDoc(r.highwayConnection, archive, qr, pos, 0,
				 format);
	return doc;
	}
	
	// Estrae il contenuto compreso tra <?x> e l'ultimo <?/x>
	public String xmlContent(StringBuffer data) {
		// Takes the text between the first "<?x>" and the last "<?/x>"; the closer must come after
		// the opener. Text outside that pair is only traced, so "ab<?x>C<?/x>" returns "C". Input
		// without the pair returns "".
		String head="<?x>";String tail="<?/x>";int start,stop;
		String contentXml;
		if ((start=Text.indexOf(data,head))>=0 &&
		(stop=Text.lastIndexOf(data,tail))>start) {
			contentXml=data.substring(start+head.length(),stop);

			if (start!=0 || stop!=data.length()-tail.length()) {
				Trace.out(this,"Found extra content '"+
						data.substring(0,start+head.length())+" ... "+data.substring(stop)+"'");
				}

			}else{
				contentXml="";
				Trace.out(this,"No XML in \"" + data.toString() 
							+ "\"");
				}
		return contentXml;
	}



    private String getElement() {
	// "response lang=x" gives "response"; a space at index 0 leaves the whole string.
	int whereSpace = referencedElement.indexOf(' ');
	return whereSpace > 0
	    ? referencedElement.substring(0, whereSpace)
	    : referencedElement;
    }

    /**
     * null means ISO-8859-1 in getEncoding.
     */
    String encoding = null;

    public String getEncoding() {
		return encoding == null
		    ? "ISO-8859-1"
		    : encoding;
	}

    public void writeXMLandDoctypeDecl(Writer w, boolean clientXSLT) throws IOException {
    	StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\""+getEncoding()+"\"?>\n");

		// A DOCTYPE is written only when a DTD is named, and its root name is always "response".
		// With client XSLT the remote DTD path is used, otherwise the local one; path "/dtd" and
		// DTD "a.dtd" give "/dtd/a.dtd".
		if (referencedDTD.length()>0) {
			result.append("<!DOCTYPE response SYSTEM \"");
			result.append(clientXSLT ? request.remoteDTDPath() : request.localDTDPath());
			result.append(getPathSeparator(clientXSLT ? request.remoteDTDPath() : request.localDTDPath(), referencedDTD));
			result.append(referencedDTD);
			result.append("\">\n");

		}
		String decl=result.toString();
		log.debug
			("apps.Response.writeXMLandDoctypeDecl(): writing response header:\n"+decl+"\n");
		w.write(decl);
	}

    protected void writeStylesheetPI(Writer w) throws IOException {
	// href is the remote stylesheet path joined with the stylesheet name by getPathSeparator.
	w.write("<?xml-stylesheet type=\"text/xsl\" href=\"");
	w.write(request.remoteStylesheetPath());
	w.write(getPathSeparator(request.remoteStylesheetPath(), referencedXSLStylesheet));
	w.write(referencedXSLStylesheet);
	w.write("\"?>\n");
    }

    public void openRootElement(Writer w) throws IOException {
	w.write("<");
	// referencedElement is written whole, including any attributes it carries, before the
	// generated ones.
	w.write(referencedElement);
	sendAttributes(w);
	w.write(">\n");
    }

    public void closeRootElement(Writer w) throws IOException {
	w.write("</");
	// Only the element name is used, without any attributes from referencedElement.
	w.write(getElement());
	w.write(">");
    }

    // Scrive l'intero documento XML: dichiarazioni, elemento radice e contenuto

    private void send(Writer w) throws IOException,SQLException {
	// The declaration must come first; the stylesheet instruction is added only when the client
	// transforms and a stylesheet is named.
	writeXMLandDoctypeDecl(w, clientCanApplyXSL);
	if(
		clientCanApplyXSL
		&&
		referencedXSLStylesheet.length()>0
		) {
	    writeStylesheetPI(w);
	    }

	openRootElement(w);
	sendContent(w);
	closeRootElement(w);
	}

    private String getAppURI() {
	// A non-empty Hw-Uri header overrides the request's script path.
	String header_uri = request.rq.getHeader("Hw-Uri");
	return header_uri == null || header_uri.length() == 0
	    ? request.rq.script
	    : header_uri;
	}

    private String getExtraQuery() {
		return request.rq.keyVal("query");
	}

    private String getAccumulatedSearchTree(String archive)
	throws SQLException {
	// Reads the sele parameter, empty by default, and normalises it through checkSearchTree.
	return checkSearchTree(getParameter(seleTupleName, ""));	
	}


    private boolean isMulti(String list) {
	// True when any item differs from the first: "a,a" gives false, "a,b" gives true, and one item
	// or none gives false.
	String items[] = Text.split2stringArray(list, ",");
	for (int i = 1; i < items.length; i++) {
	    if (items[i].compareTo(items[0]) != 0) {
		return true;
		}
	    }
	return false;
	}

    /**
     * Filled from the broker in init. When there is no connection, dbTotDocs is set to 0.
     */
    int dbTotDocs=0;
	int dbDelDocs=0;
    /**
     * Set in init by testClientCanApplyXSL. send uses it to choose between plain XML and
     * server-side HTML.
     */
    private boolean clientCanApplyXSL;
       
    private String checkSearchTree(String addProspective) throws SQLException {
	String sele;
	if(addProspective.length()>0){
	// With several distinct databases listed, the tree is given a multiple root if it lacks one.
	if(request.highwayDbList!=null && isMulti(request.highwayDbList)){
		sele = addProspective;
		if(!SearchTree.isMulti(addProspective))sele = SearchTree.AddMultipleRoot(addProspective);
		}else{
		// A multiple tree that lacks the current archive gets a leaf for it, sized by its visible
		// documents, as first child. An empty selId then takes that leaf's uid.
		if(SearchTree.isMulti(addProspective) && SearchTree.find(addProspective, request.highwayDb, 1)<0){
			// l'albero multiplo non contiene ancora l'archivio corrente: lo aggiungiamo
			String newTree=SearchTree.getDbLeaf(addProspective, visibleDocs(request.highwayDb,request.broker,request.highwayConnection),request.highwayDb);
			sele=SearchTree.addFirstChild(addProspective,newTree);
			if(selId.length()==0)selId=SearchTree.getUid(sele,SearchTree.find(sele, request.highwayDb, 1));
			}else{               
			sele = addProspective; 
			}
		}
	}else{
	// With no tree given, a list of databases gives a bare multiple root. Otherwise an empty root
	// for the current archive is built and wrapped in a multiple root.
	sele=(request.highwayDbList!=null)? SearchTree.getMultiRoot() : SearchTree.getEmptyRoot(visibleDocs(request.highwayDb,request.broker,request.highwayConnection),request.highwayDb);
	if(request.highwayDbList==null)sele = SearchTree.AddMultipleRoot(sele);
	}
	return sele;
		}

	private String getSelId(){
	return getParameter(selidTupleName, "");
	}

    private int getPosition() throws NumberFormatException{
	return getIntParameter("pos");
	}

    private int getPageCount() throws NumberFormatException{
	int p=getIntParameter("pageCount");
	// A missing, zero or negative pageCount falls back to 10.
	return (p>0) ? p : 10; 
	}

    private int getFoundCount() throws NumberFormatException{
	return getIntParameter("count");
	}

    private void setContentType(String contentType) {
	request.rq.setContentType(contentType);
	}

	private boolean testClientCanApplyXSL() {
		// PDF output is always transformed on the server.
		if (outContentType.equals(outContentPdf)) return false;
		// An odd port whose last two decimal digits are not 41 gives false. For example, 8081
		// gives false, while 8041 and 8080 go on to the User-Agent test.
		if ((httpPort&0x1)==1 && (httpPort%100)!=41) return false;
		String header=request.rq.getHeader("User-Agent");
		log.debug("apps.Response.testClientCanApplyXSL(): User-Agent: "+header);
		// Only non-empty agent strings count. A missing User-Agent header gives false.
		for (int i=0;header!=null && i<Request.allowedTransformerAgentsStrings.length;++i) {
			if (Request.allowedTransformerAgentsStrings[i].length()>0 &&
			header.indexOf(Request.allowedTransformerAgentsStrings[i])>=0) return true;
			}
		return false;
		}
	
	public static String getPathSeparator(String before, String after) {
	// A slash is added only when the first part is non-empty and neither part has one at the join.
	// "a" and "b" give "/", "a/" and "b" give "", and "" and "b" give "".
	return (before.length()>0 && !before.endsWith("/") && !after.startsWith("/")) ? "/" : "";
	}
	
    public void init(Request r)	throws SQLException, UnsupportedEncodingException {
		try {
	// Must be set first, because every helper below reads from the request.
	this.request = r;
	verb=request.highwayVerb;
	xverb=request.highwayXVerb;
	xxverb=request.highwayXXVerb;

	httpPort=request.rq.rq.getServerPort();
       
	// The value is clamped to keyCountMinValue..keyCountMaxValue, from a default that the
	// application property may replace.
	keyCount=request.checkIntParameter(keyCountTupleName,request.getApplicationPropertyNumber(keyCountTupleName,keyCountDefaultValue),keyCountMinValue,keyCountMaxValue); 
	appURI = getAppURI();

	Trace.out(this, "verb=\"" + verb + "\"");

     
	xwayHost = request.highwayHost;
	xwayPort = request.highwayPort;
	_sid=request._sid;
	xwayUser = request.highwayUser;
	xwayPassword = request.highwayPwd;
	xwayArchive = request.highwayDb;
	toplevelElement = getParameter("dt",xwayArchive);
	   
	extraQuery = getExtraQuery();
	unparsedExtraQuery = new String(extraQuery);
	selId = getSelId();
	// opzioni della query
	xwayQOrd=request.readStringParameter("qord","");
	// qadj defaults to -3 and qopt to 0 when absent.
	xwayQAdj=request.readIntParameter("qadj", -3);
	xwayQExt=request.readStringParameter("qext","");
	xwayQOpt=request.readIntParameter("qopt", 0);
	hierCount=request.checkIntParameter(hierCountTupleName,request.getApplicationPropertyNumber(hierCountTupleName, hierCountDefaultValue),hierCountMinValue,hierCountMaxValue);
	docStart=request.readIntParameter(docStartTupleName, docStartDefaultValue);
	hierStatus=request.readStringParameter(hierStatusTupleName, hierStatusDefaultValue);
	cNameTupleValue= request.readStringParameter(cNameTupleName,"");
	cIdTupleValue= request.readStringParameter(cIdTupleName,"");
	cCountTupleValue= request.readStringParameter(cCountTupleName,"");
	cIsPublicTupleValue= request.readStringParameter(cIsPublicTupleName,"");
	hierSubset= request.readStringParameter(hierSubsetTupleName,"");
        
	outContentType=request.readStringParameter(outContentTupleName, outContentHtml);
	// senza connessione non si interroga l'archivio
	if (!request.connected){
			dbTotDocs=0;
		}else{
	dbTotDocs=request.broker.getDb(request.highwayConnection, xwayArchive).totDocs;
		dbDelDocs=request.broker.getDb(request.highwayConnection, xwayArchive).delDocs;
		}
        
	// Comes after selId is read, because checkSearchTree may fill an empty selId.
	accumulatedSearchTree = getAccumulatedSearchTree(xwayArchive);
	
	maxFrequency = visibleDocs(request.highwayDb, request.broker, request.highwayConnection);
	minFrequency = 1;
	minRes=-1;
	optTupleValue=request.readIntParameter(optTupleName,0);
	Trace.out(this, "selId=\"" + selId + "\"");

	// Non-numeric pos, count or pageCount throw here and are rethrown by the catch below.
	position = getPosition();
	foundCount= getFoundCount();
	pageCount= getPageCount();
	// Needs outContentType and httpPort, which are set above.
	clientCanApplyXSL=testClientCanApplyXSL();
	Trace.out(this, "foundCount=" + foundCount);
	}	catch(Throwable t) {
		// Any failure during setup is rethrown through Trace.reThrow with this method named in the
		// message.
		throw Trace.reThrow(this, "Exception occurred in method init", t);
		}
	}

    public void initTransform() {
	// Sets the element, stylesheet and DTD names per archive; the writing methods read all three.
	referencedElement=request.getReferencedElement(xwayArchive);
	referencedXSLStylesheet=request.getReferencedStylesheet(xwayArchive);
	referencedDTD=request.getReferencedDTD(xwayArchive);
	}

    String getXSLStylesheet(){
	return request.localStylesheetPath()+getPathSeparator(request.localStylesheetPath(), referencedXSLStylesheet)+referencedXSLStylesheet;
	}

	String styleSheetResource() {
	// For script "/a/b/c/x", "/b/c" is kept, and the stylesheet s.xsl gives "/b/c/s.xsl".
	String result=request.rq.script.substring(request.rq.script.indexOf('/')+1);
	result=result.substring(result.indexOf('/'),result.lastIndexOf('/'));
	return(result+getPathSeparator(result, referencedXSLStylesheet)+referencedXSLStylesheet);
	}

    public void doTransform(String doc,Writer w) throws IOException,TransformerException {
	String sLogT="apps.Response.doTransform(): transforming with "+getXSLStylesheet();
	log.info(sLogT);
	// A new factory and transformer are built from the local stylesheet on each call; the XML
	// string is transformed into w.
	TransformerFactory tf = TransformerFactory.newInstance();
	StreamSource streamSource = new StreamSource(getXSLStylesheet());
	Transformer transformer = tf.newTransformer(streamSource);
	transformer.transform(new StreamSource(new StringReader(doc)),
			 new StreamResult(w));
	}

    public void doTransform(String doc) throws IOException,TransformerException {
	doTransform(doc,request.rq.getWriter());
		}

    public void send() throws SQLException,IOException,TransformerException {
	initTransform();
	// The content type is set before any output is written.
	if(!clientCanApplyXSL) {
	   // la risposta viene serializzata in una stringa
	   // e trasformata sul server con l'XSLT
	   setContentType("text/html");
	   // The whole XML document is built in memory first, since the transform needs the complete
	   // input.
	   StringWriter sw=new StringWriter(4096);
  	   send(sw);
	   doTransform(sw.toString());
	    }else{
	    // The XML is streamed straight to the response for the client to transform.
	    setContentType("text/xml");
	    send(request.rq.getWriter());
	    }
	}

}
