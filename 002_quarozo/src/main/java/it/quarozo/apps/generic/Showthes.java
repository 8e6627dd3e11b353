/*
 * Serves a thesaurus page for one request. The constructor reads navigation parameters into
 * fields, exec uses them to build XML, and sendAttributes and sendContent write the result, so
 * exec must run between construction and output. With a non-empty xverb, "new" inserts a narrower
 * term and "delete" removes one after checking for children; both then fall into navigation, which
 * builds nested <thes> XML through Thesauro and updates the breadcrumb cPath, or hands off to a
 * Queryplain search when no nodes come back. With an empty xverb, key paths are fetched forwards
 * or backwards through the broker and rendered as one nested <thes> element per tree level, and
 * position and foundCount are set to flag earlier and later pages.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.KeyPath;
import it.quarozo.db.KeyPathList;
import it.quarozo.db.QueryResult;
import it.quarozo.db.ThsKey;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

public class Showthes extends Response {

	/**
	 * Names of request parameters read in the constructor and exec; most also name the attributes
	 * written by sendAttributes.
	 */
	public static final String keyLowerTupleName = "keylower";
	public static final String xmlKeyTupleName = "keypath";
	public static final String keyListTupleName = "keylist";
	public static final String startKeyTupleName = "startkey";
	public static final String xModeTupleName = "xMode";
	public static final String vRelsTupleName = "vRels";
	public static final String xRelsTupleName = "xRels";
	public static final String cRelsTupleName = "cRels";
	public static final String cnewTermTupleName = "newTerm";
	public static final String mycPathTupleName = "mycPath";
	public static final String myaPathTupleName = "cPath";
	public static final String lastRelTupleName = "lRel";
	public static final String relationTupleName = "relation";

	private Errormsg errResponse = null;

	private String xMode;
	protected String xmlKey;
	private String keyList;
	protected String startPath;
	/**
	 * Body written by sendContent; exec assigns it on every path that returns this.
	 */
	public String xmlContent;
	private String vRels;
	private String xRels;
	private String cRels;
	private String newTerm;
	private String myaPath;
	private String mycPath;
	/**
	 * Relation number read from lRel, default 0; when positive, a key whose last step uses this
	 * relation shows its final term as a description instead of a tree level.
	 */
	private int lastRel;
	protected String relation;
	/**
	 * When true, navigation first calls checkThesValidity and blanks the output and path if it
	 * returns false.
	 */
	protected boolean execThesKeyCheck = false;

	protected Thesauro ths;

	protected boolean useClassifCodes = false;

	protected boolean isVisGerarchica = false;

	/**
	 * position and foundCount come from the browsing branch of exec, where position 1 means
	 * earlier keys exist and foundCount is raised by one page size when more keys follow.
	 */
	public void sendAttributes(Writer w) throws IOException {
		super.sendAttributes(w);
		sendAttribute(w, "sele", accumulatedSearchTree);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "count", Integer
				.toString(foundCount));
		sendAttribute(w, xmlKeyTupleName, xmlKey);
		sendAttribute(w, keyListTupleName, keyList);
		sendAttribute(w, startKeyTupleName, startPath);
		sendAttribute(w, vRelsTupleName, vRels);
		sendAttribute(w, xRelsTupleName, xRels);
		sendAttribute(w, cRelsTupleName, cRels);
		sendAttribute(w, lastRelTupleName, Integer.toString(lastRel));
		sendAttribute(w, xModeTupleName, xMode);
		sendAttribute(w, "maxFreq", Integer
				.toString(maxFrequency));
		sendAttribute(w, "minFreq", Integer
				.toString(minFrequency));
		sendAttribute(w, relationTupleName, relation);
	}

	public void sendContent(Writer w) throws IOException {
		w.write("\n");
		w.write(xmlContent);
		w.write("\n");
	}

	/**
	 * Fetches up to keyCount key paths from the "TABELLA" index starting at key/start, reading
	 * backwards when keysBefore (flags 6|8) and forwards otherwise (5|8), following vRels or, when
	 * it is empty, all sixteen relations. Any Throwable is logged and becomes null, which callers
	 * treat as no keys.
	 */
	private KeyPathList getKeys(Request request, String key, String start,
			boolean keysBefore, int keyCount, int mode)
			throws SQLException, UnsupportedEncodingException {
		KeyPathList result = null;
		try {
			result = request.connessione.getBroker().getKeysEx(
					request.connessione.getConnection(), extrawayArchive,
					"TABELLA",
					key,
					(byte) -1,
					keyCount,
					(keysBefore ? 6 : 5) | 8,
					(vRels != null && vRels.length() > 0 ? vRels
							: getDefaultRelList()), xRels, cRels, start,
					(byte) lastRel, cPath);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		return result;
	}

	private boolean isLastKey(Request request, String key, String start,
			int mode, int returnCount, int requestSize, int requestCount,
			boolean keysBefore, boolean keyLower) throws SQLException,
			UnsupportedEncodingException {
		KeyPathList result = null;
		log.trace("keyLower=" + keyLower + " keysBefore=" + keysBefore
				+ " returnCount=" + returnCount + " readCount=" + requestSize
				+ " requestCount=" + requestCount);
		// The first clause answers without a query: a page read in the same direction as the
		// check, shorter than requested and fully consumed, ends the list; e.g.
		// keyLower=keysBefore=false, requestSize 7, requestCount 10, returnCount 7 gives true.
		// When the directions differ or a full page came back, a two-key fetch from start probes
		// instead: fewer than two keys means nothing lies beyond start, and a null probe gives
		// false.
		boolean returnValue = ((keyLower == keysBefore)
				&& (requestSize < requestCount) && (returnCount == requestSize))
				|| (((keyLower != keysBefore) || (requestSize == requestCount)) && ((result = getKeys(
						request, key, start, keysBefore, 2, mode)) != null && (result
						.length() < 2)));
		return returnValue;
	}

	/**
	 * Long labels for relation numbers 1 to 16, written as reldes in the browsing output; any
	 * other number comes back as its decimal string.
	 */
	private static String relNumber2Descr(int relNumber) {
		switch (relNumber) {
		case 1:
			return "NT";
		case 2:
			return "BT";
		case 3:
			return "RT";
		case 4:
			return "SN";
		case 5:
			return "USE";
		case 6:
			return "UF";
		case 7:
			return "VI";
		case 8:
			return "Classifica";
		case 9:
			return "unused";
		case 10:
			return "In";
		case 11:
			return "Lemma di";
		case 12:
			return "Forma di";
		case 13:
			return "And";
		case 14:
			return "Or";
		case 15:
			return "Seme di";
		case 16:
			return "Frutto di";
		}
		return new Integer(relNumber).toString();
	}

	/**
	 * Short codes for the same numbers; sint2relNumber is the inverse, so for 1 to 16 a round trip
	 * returns n, e.g. 11 gives "F" and "F" gives 11.
	 */
	public static String relNumber2Sint(int relNumber) {
		switch (relNumber) {
		case 1:
			return "NT";
		case 2:
			return "BT";
		case 3:
			return "RT";
		case 4:
			return "SN";
		case 5:
			return "USE";
		case 6:
			return "UF";
		case 7:
			return "VI";
		case 8:
			return "CL";
		case 9:
			return "xx";
		case 10:
			return "IN";
		case 11:
			return "F";
		case 12:
			return "L";
		case 13:
			return "A";
		case 14:
			return "O";
		case 15:
			return "S";
		case 16:
			return "IS";
		}
		return new Integer(relNumber).toString();
	}

	/**
	 * Turns the relation parameter into the number passed to Thesauro.getXMLNodes; an unknown code
	 * gives 0. sint must not be null, since equals is called on it.
	 */
	protected static int sint2relNumber(String sint) {
		if (sint.equals("NT")) {
			return 1;
		} else if (sint.equals("BT")) {
			return 2;
		} else if (sint.equals("RT")) {
			return 3;
		} else if (sint.equals("SN")) {
			return 4;
		} else if (sint.equals("USE")) {
			return 5;
		} else if (sint.equals("UF")) {
			return 6;
		} else if (sint.equals("VI")) {
			return 7;
		} else if (sint.equals("CL")) {
			return 8;
		} else if (sint.equals("xx")) {
			return 9;
		} else if (sint.equals("IN")) {
			return 10;
		} else if (sint.equals("F")) {
			return 11;
		} else if (sint.equals("L")) {
			return 12;
		} else if (sint.equals("A")) {
			return 13;
		} else if (sint.equals("O")) {
			return 14;
		} else if (sint.equals("S")) {
			return 15;
		} else if (sint.equals("IS")) {
			return 16;
		} else {
			return 0;
		}
	}

	/**
	 * Used by getKeys when vRels is empty, so every relation from 1 to 16 is followed.
	 */
	private String getDefaultRelList() {
		return "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16";
	}

	/**
	 * True when both paths hold the same term at every level below maxLevel, checked from
	 * maxLevel-1 down to 0; maxLevel 0 gives true.
	 */
	private boolean checkParent(KeyPath node, KeyPath prevNode, int maxLevel)
			throws UnsupportedEncodingException {
		for (; --maxLevel >= 0;) {
			if (node.getTerm(maxLevel).compareTo(prevNode.getTerm(maxLevel)) != 0)
				return false;
		}
		return true;
	}

	/**
	 * Counts the terms that form tree levels: when lastRel is positive and the relation before the
	 * final term equals it, that term is a description, not a level. E.g. a three-term key with
	 * getRel(1)==lastRel gives 2, otherwise 3.
	 */
	private int getLastTreeIndex(int lastRel, KeyPath key) {
		return ((lastRel > 0) && (key.getRel(key.length() - 2) == lastRel)) ? key
				.length() - 1
				: key.length();
	}

	/**
	 * Finds where a backwards page must start to render exactly keyCount rows. Walking from the
	 * last key to the first, each key adds one row per level from its deepest down to
	 * firstTreeIndex. E.g. with keyCount 3 and one row per key, it returns the index of the third
	 * key from the end; a list with fewer rows gives 0.
	 */
	private int reverseRowCounter(KeyPathList result, int keyCount,
			int lastRel, int firstTreeIndex) throws SQLException,
			UnsupportedEncodingException {
		String lastParent = "";
		int rowCounter = 0;
		int index = result.length();
		for (; --index >= 0;) {
			KeyPath keyPath = result.keyPath(index);
			KeyPath prevKeyPath = (index == 0 ? null : result
					.keyPath(index - 1));
			int lastTreeIndex = getLastTreeIndex(lastRel, keyPath);
			int pathIndex = lastTreeIndex - 1;
			// Counting stops at the first level whose term and parents match the previous key,
			// since that element is already open.
			for (; pathIndex >= firstTreeIndex
					&& (prevKeyPath == null
							|| prevKeyPath.length() <= pathIndex
							|| keyPath.getTerm(pathIndex).compareTo(
									prevKeyPath.getTerm(pathIndex)) != 0 || (pathIndex != 0 && !checkParent(
							keyPath, prevKeyPath, pathIndex))); pathIndex--) {
				if (++rowCounter >= keyCount)
					return index;
			}
		}
		return 0;
	}

	/**
	 * The base constructor and exec run before the parameters are copied into fields, with lRel
	 * defaulting to 0.
	 */
	public Showthes(Request request, IResponseContext ctx) throws Exception {
		super(request, ctx);
		super.exec();
		xmlKey = request.readParameterValue(xmlKeyTupleName);
		keyList = request.readParameterValue(keyListTupleName);
		startPath = request.readParameterValue(startKeyTupleName);
		xMode = request.readParameterValue(xModeTupleName);
		vRels = request.readParameterValue(vRelsTupleName);
		xRels = request.readParameterValue(xRelsTupleName);
		cRels = request.readParameterValue(cRelsTupleName);
		newTerm = request.readParameterValue(cnewTermTupleName);
		myaPath = request.readParameterValue(myaPathTupleName);
		mycPath = request.readParameterValue(mycPathTupleName);
		lastRel = request.readParameterValue(lastRelTupleName, 0);
		relation = request.readParameterValue(relationTupleName);
	}

	/**
	 * "new" and "delete" edit the thesaurus, then rewrite xverb to "NT" so the navigation block
	 * that follows redisplays the affected level.
	 */
	public IResponse exec() throws Exception {
		boolean insertAction = false;
		boolean deleteAction = false;
		boolean fratelli = false;
		boolean newson = false;

		//checking if it's an add
		if (xverb.equals("new")) {
			insertAction = true;
			// newson marks an insert under a node other than the one shown, so the path later
			// gains startPath.
			if(!mycPath.equals(myaPath)){
				newson=true;
			}
			xverb = "NT";
			xxverb = "@NT";
			// Uses the current language, or the default application language when none is set.
			ths = new Thesauro(rq.connessione,doThMultilangNav,
					strCurrentLanguage.length()>0?strCurrentLanguage:defaultAppLanguage);
			ServerConnection sc = rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection());
			// The key number identifies the "TABELLA" index named by xmlKey; insert adds newTerm
			// under startPath with relation "NT".
			int numero_chiave = sc.getThsKeyNumber(rq.connessione.getDb(), "TABELLA", xmlKey);
			ths.insert(numero_chiave, xmlKey, startPath, xverb, newTerm);
		}

		//checking if it's a delete
		if (xverb.equals("delete")) {
			deleteAction = true;
			ths = new Thesauro(rq.connessione,doThMultilangNav,
					strCurrentLanguage.length()>0?strCurrentLanguage:defaultAppLanguage);
			ServerConnection sc = rq.connessione.getBroker().getServerConnection(rq.connessione.getConnection());
			int numero_chiave = sc.getThsKeyNumber(rq.connessione.getDb(), "TABELLA", xmlKey);
			//checking for figli
			boolean figli = false;
			// Reads the keys whose parent is mycPath; any whose relation rule type is not "-1"
			// counts as a child, and the delete is then refused with "thesauro_integrity" before
			// anything is removed.
			Vector figlicr = rq.connessione.getBroker().getThsKeys(rq.connessione.getConnection(),
					rq.connessione.getDb(),"tabella",xmlKey,mycPath,0,0,"",mycPath,65536,5,1);
			if(figlicr.size()>0){
				for(int z=0;z<figlicr.size();z++){
					log.debug(((ThsKey)figlicr.elementAt(z)).getParent()+" "+((ThsKey)figlicr.elementAt
							(z)).getRel()+" "+((ThsKey)figlicr.elementAt(z)).getChild());
					if(!ths.getRule(((ThsKey)figlicr.elementAt(z)).getRel()).getRelationType().
							equals("-1"))
						figli = true;
				}
			}
			if(figli){
				throw(new SQLException("thesauro_integrity"));
			}
			// Removes the NT link from startPath to mycPath and, when NT has a non-zero inverse
			// relation number, the reverse link too.
			ThsKey chiave_thesauro = new ThsKey(numero_chiave,startPath.
					getBytes(),ths.getRelationNumber("NT"),-1,mycPath.getBytes());
			ths.remove(chiave_thesauro);
			if(ths.getInvRelationNumber("NT")!=0) {
				ThsKey chiave_thesauro_inv = new ThsKey(numero_chiave,mycPath
						.getBytes(),ths.getInvRelationNumber("NT"),-1,startPath
						.getBytes());
				ths.remove(chiave_thesauro_inv);
			}
			// Splits cPath at its last two '|' separators; e.g. "|Radice|A|B" gives prel "B",
			// ptemp "|Radice|A" and pnonno "A". cPath must contain a '|' or substring throws.
			String prel = cPath.substring(cPath.lastIndexOf("|")+1,cPath.length());
			String ptemp = cPath.substring(0,cPath.lastIndexOf("|"));
			String pnonno = cPath.substring(ptemp.lastIndexOf("|")+1,ptemp.length());
			//checking for fratelli
			Vector fratellicr = rq.connessione.getBroker().getThsKeys(rq.connessione.getConnection(),
					rq.connessione.getDb(),"tabella",xmlKey,startPath,0,0,"",startPath,65536,5,1);
			// Siblings count only when linked by NT; with none left, navigation moves up to the
			// grandparent.
			if(fratellicr!=null&&fratellicr.size()>0){
				for(int z=0;z<fratellicr.size();z++){
					log.debug(((ThsKey)fratellicr.elementAt(z)).getParent()+" "+((ThsKey)fratellicr.
							elementAt(z)).getRel()+" "+((ThsKey)fratellicr.elementAt(z)).getChild());
					if(ths.getRule(((ThsKey)fratellicr.elementAt(z)).getRel()).getName().equals("NT")){
						fratelli = true;
					}
				}
			}
			if(fratelli==false){
				//startPath serve per il get xml nodes
				startPath = pnonno;
			}
			xverb = "NT";
			xxverb = "@NT";
		}

		//a relation verb was given: navigate the thesaurus
		if (xverb.length() > 0) {

			ths = new Thesauro(rq.connessione,doThMultilangNav,
					strCurrentLanguage.length()>0?strCurrentLanguage:defaultAppLanguage);

			// Blanking output and path makes the empty-content handling below apply; since the
			// base checkThesValidity returns false, this branch is always taken unless a subclass
			// overrides it.
			if(execThesKeyCheck && checkThesValidity(xmlKey)==false) {
				cPath="";
				this.xmlContent = "";
				startPath = "";
			}
			else {

				if(this.toDo.startsWith("set_minFreq_for_TH_navigation:")) {
					// The minimum is the text after the first ':', e.g.
					// "set_minFreq_for_TH_navigation:5" gives 5; non-numeric text throws
					// NumberFormatException.
					ths.setMinFreq(new Integer(toDo.substring(toDo.indexOf(":")+1)).intValue());
					ths.setMaxFreq(maxFrequency);
					if(useClassifCodes) {
						ths.enableThNavWithClassifCodes(getSearchAliasForClassif(xmlKey));
					}
				}

				if(toDo.indexOf("print_all")!=-1) {
					isVisGerarchica = true;
				}


				if(!isVisGerarchica) {
					this.xmlContent = ths.getXMLNodes(xmlKey, startPath, Showthes.sint2relNumber(relation));
				} else {
					String content = ths.getXMLNodes(xmlKey, startPath, Showthes.sint2relNumber(relation));
					// A DUMMY root gives the node list a single root so it parses as a document
					// before getXMLAllNodes expands it.
					XMLDocumento tmpXmlContent = new XMLDocumento("<DUMMY>"+content+"</DUMMY>");
					ths.getXMLAllNodes(tmpXmlContent, xmlKey, Showthes.sint2relNumber(relation));
					this.xmlContent = tmpXmlContent.getStringDocument();
				}
			}
			// Taken before cPath changes and used as the wrapper's chiave; with no '|' in cPath,
			// all of cPath is used.
			String prel = cPath.substring(cPath.lastIndexOf("|")+1);

			//setting current path
			if (insertAction == true || deleteAction == true) {
				if(insertAction == true && newson == true){
					cPath = cPath+"|"+startPath;
				}
				if (deleteAction== true&&fratelli==false) {
					cPath = myaPath.substring(0,myaPath.lastIndexOf("|"));
				}
			} else {
				cPath = cPath+"|"+startPath;
			}
			log.debug("cPath "+cPath);
			//forward to queryplain result response?
			if (this.xmlContent.length() == 0) {
				// With no nodes and an xMode alias, the page becomes a search: verbs are cleared
				// before building the queryplain response, and that response, carrying cPath, is
				// returned instead of this.
				if (xMode.length() > 0) {
					rq.writeParameterValue("xverb", "");
					rq.highwayXVerb = "";
					rq.highwayXXVerb = "";
					Queryplain queryResponse = (Queryplain) rq.buildResponse("queryplain");
					String phraseQuery = buildQueryPhrase(xMode,startPath,extrawayQExt);
					IResponse r = queryResponse.exec(phraseQuery, "");
					((Response) r).cPath = cPath;
					if (this.toDo.startsWith("set_minFreq_for_TH_navigation:")) {
						((Response) r).toDo = "";
					}
					return r;
				} else {
					if(!this.cPath.equals("|Radice")) {
						this.toDo = "_CLOSE_";
					} else if(deleteAction == true && this.xmlContent.length() == 0) {
						//nothing left to show after a delete: close the dialog
						this.toDo = "_CLOSE_";
					}

					if(this.doThMultilangNav == true) {
						// The path gains startPath, followed by " - " and its translation when the
						// two differ.
						String keyTrans = this.ths.translateThKey(xmlKey, startPath);
						cPath += "|"+((keyTrans.equals(startPath)?startPath:startPath+" - "+keyTrans));
					}
				}
			} else {
				String vistaGerarchicaAttr = "";
				if(isVisGerarchica) {
					vistaGerarchicaAttr = " vista_gerarchica=\"true\" ";
				}
				// Attributes go through Text.tohtml while only ampersands are escaped in the node
				// XML.
				this.xmlContent = "<thes chiave=\""+Text.tohtml(prel)+"\" nome=\"" + Text.tohtml(startPath)
						+ "\""+vistaGerarchicaAttr+">\n" + XmlReplacer.escapeAmpersand(this.xmlContent) + "</thes>";
			}
			if((cPath.length() > 0) && xmlContent.length() > 0) {
				// Breadcrumb XML built from cPath follows the nodes.
				xmlContent+="\n" + ths.createThPath(cPath, xmlKey);
			}
			return this;
		}
		// An xMode such as "C3" gives codeLen 3: each term's first three characters become chiave
		// and the text after one separator character becomes descr, e.g. "ABC-Foo" gives "ABC" and
		// "Foo". Non-numeric text after 'C' throws NumberFormatException.
		int codeLen = xMode.length() > 0 && xMode.charAt(0) == 'C' ? Integer
				.parseInt(xMode.substring(1)) : 0;
		log.debug("xmlKey =\"" + xmlKey + "\"");
		boolean keysBefore = rq.readParameterValue(keyLowerTupleName, false);
		boolean bFfreq = true;
		int mode = bFfreq ? 1 : 0;
		StringBuffer content = new StringBuffer();
		xmlContent = "";
		// With a selection id, the stored search becomes the broker's current set, its size
		// becomes maxFrequency, and mode, later passed to getFrequency, gains every bit from 7 up.
		if (bFfreq && selId.length() > 0) {
			QueryResult qr = getSearch(this.rq, this.extrawayArchive, selId);
			if (qr != null && qr.elements > 0) {
				rq.connessione.getBroker().setCurrentSet(
						rq.connessione.getConnection(), this.extrawayArchive, qr);
				maxFrequency = qr.elements;
				mode |= 0xffffff80;
			} else log.debug("null result");
		}
		// The mask keeps bits 1 to 6; mode is 1 or 0xffffff81 here, and both give 0.
		int bogousMode = (mode & 0x7e);
		KeyPathList keys = getKeys(rq, xmlKey, startPath, keysBefore,
				keyCount, codeLen > 0 ? 0 : bogousMode);
		position = 0;
		foundCount = 0;
		int requestedCount = keyCount;
		// If the chosen direction yields nothing, the other direction is tried, asking for a
		// single key when that means reading backwards.
		if (keys == null) {
			keysBefore = !keysBefore;
			if (keysBefore)
				requestedCount = 1;
			keys = getKeys(rq, xmlKey, startPath, keysBefore,
					requestedCount, codeLen > 0 ? 0 : bogousMode);
		}
		if (keys != null) {
			foundCount = keys.length();
			KeyPath keyIt = null;
			int relCounter = foundCount;
			int rowCounter = 0;
			int j = 0;
			int prevLastTreeIndex = 0;
			// A non-empty cPath means level 0 is already shown in the path, so rendering starts at
			// level 1.
			int firstTreeIndex = cPath.length() > 0 ? 1 : 0;
			// Backwards pages start at reverseRowCounter's index and run to the end; forward pages
			// start at 0 and stop after keyCount rows.
			int keyCounter = keysBefore ? reverseRowCounter(keys,
					keyCount, lastRel, firstTreeIndex) : 0;
					int i = keyCounter;
					for (; i < foundCount && (keysBefore || rowCounter < keyCount); i++) {
						keyIt = keys.keyPath(i);
						KeyPath prevKeyIt = (i == keyCounter ? null : keys
								.keyPath(i - 1));
						prevLastTreeIndex = j;
						j = getLastTreeIndex(lastRel, keyIt);
						int k = firstTreeIndex;
						// skip the levels shared with the previous key
						for (; k < j
						&& (prevKeyIt != null
								&& prevKeyIt.length() >= k + 1 && prevKeyIt
								.getTerm(k).compareTo(
										keyIt.getTerm(k)) == 0); k++)
							;
						// Levels the previous key opened below the shared prefix are closed before
						// new ones open, keeping the nesting balanced.
						if (prevKeyIt != null)
							for (int n = k; n < prevLastTreeIndex; n++)
								content.append("</thes>\n");
						// Each level not shared with the previous key opens one element and counts
						// one row.
						for (; k < j; k++) {
							String theKey = keyIt.getTerm(k);
							content.append("<thes chiave=\"");
							if (codeLen > 0) {
								content.append(theKey.substring(0, codeLen));
								content.append("\" descr=\"");
								content.append(Text.tohtml(theKey
										.substring(codeLen + 1)));
							} else {
								content.append(Text.tohtml(theKey));
								// With lastRel set, descr holds the relation data for the level; a
								// NullPointerException there leaves descr empty.
								if (lastRel > 0) {
									content.append("\" descr=\"");
									try {
										content.append(Text
												.tohtml(
														keyIt
														.getRelData(
																k,
																lastRel,
																rq.connessione
																.getBroker()
																.getServerConnection(
																		rq.connessione
																		.getConnection()),
																extrawayArchive,
																"TABELLA",
																xmlKey)));
									} catch (NullPointerException ex) {
									}
								}
							}
							// relnum is the relation from the parent level to this term; reldes is
							// added only when lastRel is not in use.
							if (k > 0) {
								content.append("\" relnum=\"" + keyIt.getRel(k - 1));
								if (lastRel <= 0) {
									content.append("\" reldes=\"");
									content.append(relNumber2Descr(keyIt.getRel(k - 1)));
								}
							}
							// A failed lookup or a negative count is written as 0.
							if (bFfreq) {
								int frequency;
								try {
									frequency = rq.connessione.getBroker()
									.getFrequency(
											rq.connessione.getConnection(), this.extrawayArchive,
											"TABELLA", xmlKey,
											codeLen > 0 ? theKey.substring(0,
													codeLen) : theKey,
													mode);
								} catch (SQLException ex) {
									frequency = 0;
								}
								content.append("\" frequenza=\"" + (frequency > 0 ? frequency : 0));
							}
							// coord holds the full key path of the page's first row and of its
							// last row (the final key, or the row that fills a forward page),
							// giving the anchors for paging.
							if ((i == keyCounter && k == firstTreeIndex)
									|| (((i == foundCount - 1)
									|| (!keysBefore && ((rowCounter + 1) >= keyCount))) && k == (j-1)
							))
								content.append("\" coord=\"" + Text.tohtml(keyIt.toString()));
							content.append("\">\n");
							rowCounter++;
						}
					}
					// Closes the elements still open from the last key, down to firstTreeIndex.
					if (keyIt != null)
						for (int k = j; k > firstTreeIndex; k--)
							content.append("</thes>\n");
					// position becomes 1 when keys exist before the first one shown.
					if (!isLastKey(this.rq, xmlKey, keys.keyPath(0).toString(), (int) (mode
							& 0x7e),
					i - keyCounter, foundCount, requestedCount, true,
					keysBefore)) {
						position++;
					}
					// If keys follow the last one, foundCount grows by one page size; otherwise an
					// end-of-list marker is appended.
					if (!isLastKey(this.rq, xmlKey, keys.keyPath(foundCount - 1)
							.toString(), (int) (mode
									& 0x7e),
					i - keyCounter, foundCount, requestedCount, false,
					keysBefore)) {
						foundCount += requestedCount;
					} else
						content.append("<thes descr=\"--- Fine lista ---\"></thes>\n");
		} else
			log.debug("no keys");
		xmlContent = content.toString();
		return this;
	}

	/**
	 * Builds [alias]="val", wrapped as qext(...) when qext is non-empty; e.g. alias "title", val
	 * "x" and qext "Q" give Q([title]="x").
	 */
	protected String buildQueryPhrase(String alias,String val,String qext) {
		String query = "["+alias+"]=\""+val +"\"";
		if(qext.length()>0) query = qext+"("+query+")";
		return query;
	}

	/**
	 * Subclasses can override this; here every key is reported invalid, which matters only when
	 * execThesKeyCheck is true.
	 */
	protected boolean checkThesValidity(String key) throws SQLException {
		return false;
	}

	/**
	 * Subclasses can override this; here the alias is empty.
	 */
	protected String getSearchAliasForClassif(String thXmlKey) {
		return "";
	}
}
