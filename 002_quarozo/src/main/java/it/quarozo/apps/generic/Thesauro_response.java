/*
 * Builds a paged list of keys for one thesaurus relation, after optionally adding, deleting or
 * renaming keys. exec reads the paging and lookup parameters and splits campi into root, relation,
 * key and field. It then resolves the index aliases and their types, applies the verb, and fetches
 * a page with Thesauro.getThsKeys, adding one titolo element per key with the frequency from
 * getKeyFrequency. The first and last keys shown, the count and the prev/next flags are stored in
 * fields that sendAttributes writes back, so exec must run before the attributes are sent.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.Broker;
import it.quarozo.db.ThNode;
import it.quarozo.db.ThsKey;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Thesauro_response extends Response
{
    /**
     * Passed unchanged to every getThsKeys call; nothing in this class assigns it.
     */
    protected ArrayList	arKeyValues = null;
      	
	/**
	 * Parameter and attribute names: exec reads most of them from the request and sendAttributes
	 * writes values back under them; fieldVal is only read, while count, enablePrev and enableNext
	 * are only written.
	 */
	protected final String campiTupleName = "lookup_campi";
	protected final String fieldValTupleName = "lookup_fieldVal";
	protected final String newrecordTupleName = "lookup_new";
	protected final String relRulesTupleName = "relRules";
	protected final String selectedCampiTupleName = "selected_campi";
	protected final String keyListTupleName = "keylist";
	protected final String firstKeyTupleName = "firstKey";
	protected final String lastKeyTupleName = "lastKey";
	protected final String countTupleName = "count";	
	protected final String enablePrevTupleName = "enablePrev";
	protected final String enableNextTupleName = "enableNext";
	protected final String keyPathTupleName = "keypath";
	

	/**
	 * Set when the response should select the key equal to startKey rather than just list a page;
	 * cleared when startKey ends up empty or the fetched page does not begin with it.
	 */
	boolean doAssign = false;
	
	private String keyPath;
	private String enableNext;
	private String enablePrev;
	private int foundCount;
	private String firstKey;
	private String lastKey;
	private String keyList;
	private String fieldVal;
	private String campi;
	private String newRecord;
	private String insRight, delRight;
	String relRulesTupleValue;
	
	/**
	 * Both default to true, so with an empty lookup_new parameter insert and delete both stay
	 * allowed.
	 */
	private boolean canInsRecord = true;
	private boolean canDelRecord = true;

	ThNode node;	
	private String selCampi;
	ThsKey key;
	protected String radice = "";
	protected String relazione = "";
	protected String chiave = "";
	protected String field = "";

	/**
	 * When true, a successful new or rename starts the listing at the new key and tries to select
	 * it.
	 */
	protected boolean onInsertDoAssign = true;
	/**
	 * Values of chiave whose keys getKeyFrequency must not cut at keySeparator.
	 */
	protected ArrayList notCutKeyList;
	/**
	 * An empty separator turns off key cutting in getKeyFrequency.
	 */
	protected String keySeparator = "";
    /**
     * Extra alias derived from field, tried by getKeyFrequency only after the index aliases give
     * no frequency; emptied when it is invalid, already among the index aliases, or when it
     * throws.
     */
    protected String alternativeAlias;
    protected String alternativeAliasType;
	
	/**
	 * firstKey and lastKey pass through Text.toAttribute, and count is the number computed in
	 * exec.
	 */
	public void sendAttributes(Writer w) throws IOException
	{
		super.sendAttributes(w);
		sendAttribute(w, newrecordTupleName, newRecord);
		sendAttribute(w, campiTupleName, campi);
		sendAttribute(w, relRulesTupleName, relRulesTupleValue);
		sendAttribute(w, selectedCampiTupleName, selCampi);
		sendAttribute(w, keyListTupleName, keyList);
		sendAttribute(w, firstKeyTupleName, Text.toAttribute(firstKey).toString());
		sendAttribute(w, lastKeyTupleName, Text.toAttribute(lastKey).toString());
		sendAttribute(w, countTupleName, Integer.toString(foundCount));
		sendAttribute(w, enablePrevTupleName, enablePrev);
		sendAttribute(w, enableNextTupleName, enableNext);
		sendAttribute(w, keyPathTupleName, keyPath);
	}

	
	/**
	 * Runs the base exec at once; notCutKeyList is created afterwards, before getKeyFrequency can
	 * read it.
	 */
	public Thesauro_response(Request request, IResponseContext ctx) throws Exception
	{
		super(request, ctx);
		super.exec();		
		
		notCutKeyList = new ArrayList();		
	}
	
	public IResponse exec()
		throws IOException, javax.xml.transform.TransformerConfigurationException, SQLException, InterruptedException
	{		
		firstKey = rq.readParameterValue(firstKeyTupleName);
		lastKey = rq.readParameterValue(lastKeyTupleName);
		campi = rq.readParameterValue(campiTupleName);
		fieldVal = rq.readParameterValue(fieldValTupleName);
		newRecord = rq.readParameterValue(newrecordTupleName);
		relRulesTupleValue = rq.readParameterValue(relRulesTupleName);
		selCampi = rq.readParameterValue(selectedCampiTupleName);
		keyList = rq.readParameterValue(keyListTupleName);
		keyPath = rq.readParameterValue(keyPathTupleName);
		// Defaults: direction 5 and mode 1; only prev changes direction, to 6.
		String startKey = "";
		int direction = 5;
		int mode =  1;
		Object[] indexAlias = null;
		String[] indexTypes = null;
		DbXmlKeys keyInfo = null;
		Vector v = null; 
		Thesauro ths = new Thesauro(rq.connessione);
		String currentValue = "";
		// Only seek starts from the separate startkey parameter; every other verb begins at
		// firstKey, and the branches below may replace it.
		if (!xverb.equals("seek"))
			startKey = firstKey;
		else
			startKey = rq.readParameterValue("startkey");
		// campi must split into at least four parts, in the order root, relation, key, field; for
		// example R|3|K|[.F] gives radice R, relazione 3, chiave K and field [.F]. relazione is
		// later parsed with Integer.parseInt.
		v = Text.split(campi, "|");
		radice = (String) v.get(0);
		relazione = (String) v.get(1);
		chiave = (String) v.get(2);
		field = (String) v.get(3);		
		
		try
		{
		    // A DocumentException here is only logged and leaves indexAlias null, so frequencies
		    // then depend on alternativeAlias alone.
		    keyInfo = new DbXmlKeys(rq.connessione.getConnection(),rq.highwayDb,
		            rq.connessione.getBroker());				
		    indexAlias = keyInfo.getIdxAlias(chiave);
		}
		catch (DocumentException ex)
		{
		    log.error("Thesauro_response.exec(): error getting information about db's indexes" , ex);
		}		

		if (indexAlias != null)
		{
		    // indexTypes is kept parallel to indexAlias, so getKeyFrequency can read idxTypes[k]
		    // for alias k.
		    indexTypes = new String[indexAlias.length];
			for (int k=0; k < indexAlias.length; k++)
			{
			    String tmpVal = (String)indexAlias[k];
			    {
				    indexTypes[k] = ths.getKeyIndexType(tmpVal);
				    log.debug(((String)indexAlias[k]) + "  ==> getKeyAttr ==> " + indexTypes[k]);
				}
			}
		}
		
	    // field may be wrapped in brackets and may start with a dot: [.TITLE] becomes .TITLE and
	    // then TITLE. A leftover bracket, as in [[X]], makes the alias invalid, and it is emptied.
	    if ((field.length() > 0) && field.startsWith("[") && field.endsWith("]"))
            alternativeAlias = field.substring(1, field.length() - 1);
	    else
            alternativeAlias = field;
	    
        if ((alternativeAlias.indexOf("[") != -1) || (alternativeAlias.indexOf("]") != -1))
        {
            log.error("Thesauro_response.exec(): unvalid alternativeAlias [" + alternativeAlias + "]");
            alternativeAlias = "";
        }
        if ((alternativeAlias.length() > 0) && (alternativeAlias.charAt(0) == '.'))
            alternativeAlias = alternativeAlias.substring(1);
        
	    // if alternativeAlias is already used as field one, then skip it
        if (alternativeAlias.length() > 0)
        {
            if (isPresent(indexAlias, alternativeAlias))
                alternativeAlias = "";
        }

        if (alternativeAlias.length() > 0)
        {
            alternativeAliasType = ths.getKeyIndexType(alternativeAlias);
            log.debug(alternativeAlias + "  ==> getKeyAttr ==> " + alternativeAliasType);
        }
            
		
		// lookup_new holds an insert and a delete right name joined by |, a single insert right
		// name (delete then off), or disableAll (both off); each named right is looked up in
		// personalRights.
		if (newRecord.length() > 0)
		{
			int index = newRecord.indexOf("|");
			if (index != -1)
			{
				insRight = newRecord.substring(0,index);
				delRight = newRecord.substring(index+1);
				canInsRecord = personalRights.getBooleanValue(personalRightsEnc,insRight);
				canDelRecord = personalRights.getBooleanValue(personalRightsEnc,delRight);
			}
			else
			{				
				if (!newRecord.equals("disableAll"))
				{
					insRight = newRecord;
					canInsRecord = personalRights.getBooleanValue(personalRightsEnc,insRight);
					canDelRecord = false;					
				}				
				else
				{
					canDelRecord = false;
					canInsRecord = false;
				}
			}
		}				
		if (canInsRecord)
		{
			responseDocument.addFunctionality("ins_record_thvincolato", "true");
		}
		if (canDelRecord)
		{
			responseDocument.addFunctionality("del_record_thvincolato", "true");
		}
		// A verb that changes data runs only when its right holds. A denied new or remove matches
		// none of the later branches, so the page is then listed from firstKey.
		if ((xverb.equals("new")) && canInsRecord)
		{
			ths.editRelation("ADD", chiave, radice, Integer.parseInt(relazione), fieldVal);
			log.debug("Thesauro_response.exec(): added key \"" + fieldVal + "\"");			
			if (onInsertDoAssign)
			{
				startKey = fieldVal;
				doAssign = true;
			}
		}
		else if ((xverb.equals("remove")) && canDelRecord)
		{			
			// remove accepts several keys joined by " or "; for example, A or B deletes A and then
			// B. The kept key list and selection are then cleared.
			Vector elemList = Text.split(fieldVal," or ");
        	for (int j=0;j<elemList.size();j++)
        	{
				ths.editRelation("DEL", chiave, radice, Integer.parseInt(relazione), (String) elemList.get(j));
				log.debug("\r\nThesauro_response.exec(): removed key \"" + ((String) elemList.get(j)) + "\"");
        	}			
			keyList = "";
			selCampi = "";
		}
		else if (xverb.equals("next")) 
		{
			// next starts from the last key shown, and prev starts from the first key with
			// direction 6 instead of 5.
			startKey = lastKey;
		}
		else if (xverb.equals("prev")) 
		{
			startKey = firstKey;
			direction = 6;
		}
		else if (xverb.equals("rename") && canInsRecord && canDelRecord)
		{			
			int sepIndex;
			// rename needs both rights and expects fieldVal as <new>|<old>. For <B>|<A>, sepIndex
			// is 2, newKey is B and oldKey is A. The old key is deleted before the new one is
			// added.
			if ((fieldVal.length() > 0) && fieldVal.startsWith("<") && 
			    ((sepIndex = fieldVal.indexOf(">|<")) != -1) && fieldVal.endsWith(">"))
			{
			    String newKey = fieldVal.substring(1, sepIndex);
			    String  oldKey = fieldVal.substring(sepIndex + 3, fieldVal.length() - 1 );
				ths.editRelation("DEL", chiave, radice, Integer.parseInt(relazione), oldKey);
				log.debug("Thesauro_response.exec(): removed key \"" + oldKey + "\"");
				ths.editRelation("ADD", chiave, radice, Integer.parseInt(relazione), newKey);
				log.debug("Thesauro_response.exec(): added key \"" + newKey + "\"");			
				keyList = "";
				selCampi = "";
				if (onInsertDoAssign)
				{
					startKey = newKey;
					doAssign = true;
				}
			}
			else
			    log.warn("\r\nThesauro_response.exec(): wrong syntax of fieldVal [" + fieldVal + "]");
		}		
		else if (xverb.length() == 0)
		{
			// With no verb, fieldVal is the key to look up and select.
			startKey = fieldVal;
			doAssign = true;
		}
		
		// An empty start key cannot be matched, so selection is turned off.
		if ( startKey.length() == 0 )
			doAssign = false;

        try
        {
		    // Fetches up to keyCount keys from the upper-cased start key. A failure is logged and
		    // leaves v null, which gives a count of 0 and leaves prev and next disabled.
		    v = ths.getThsKeys(chiave, radice, Integer.parseInt(relazione), startKey.toUpperCase() , keyCount, direction, arKeyValues, mode );
        }
        catch (Exception e)
        {
            v = null;
            log.error("Thesauro_response.java - Errore" , e);
        }
		// If the first key fetched does not begin with the start key, ignoring case, the page is
		// fetched again with an empty start key and without selection.
		if ((v != null) && doAssign && (v.size() > 0))
		if (((ThsKey)v.get(0)).getChild().toUpperCase().indexOf(startKey.toUpperCase()) != 0)
		{
			startKey = "";
			doAssign = false;
			
			v = ths.getThsKeys( chiave, radice, Integer.parseInt(relazione),
								startKey , keyCount, direction, arKeyValues, mode );			
		}
		// With keys present the count is the page size plus one, so 10 keys give 11. It is 1 when
		// selection is on and one key came back, and the matching passes below may also set it to
		// 1.
		if ((v==null) || (v.size()==0))
			foundCount = 0;
		else
			foundCount = v.size()+1;
		if ((v != null) && (v.size() == 1) && doAssign)
		    foundCount = 1;
		    
		if (v != null)
		{
			boolean done = false;
			// Selection first looks for a case-sensitive exact match and then for a
			// case-insensitive one. The first hit becomes the only titolo element, and its indice
			// is its 1-based position in the page.
			if (doAssign)
			{
				for (int i = 0; i < v.size(); i++)
				{
					currentValue = ((ThsKey) v.get(i)).getChild();
					if (currentValue.equals(startKey))
					{
						foundCount = 1;
						done = true;
						final int freq = getKeyFrequency(rq, currentValue, indexAlias, indexTypes);
						Element el = DocumentHelper.createElement("titolo");
						responseDocument.getRootElement().add(el);
						el.addAttribute("indice"	, Integer.toString(i+1));
						el.addAttribute("testo"		, currentValue);
						el.addAttribute("campo"		, field);
						el.addAttribute("frequenza"	, Integer.toString(freq));
						break;
					}
				}
			}
			
			if (!done && doAssign)
			{

				for (int i = 0; i < v.size(); i++)
				{
					currentValue = ((ThsKey) v.get(i)).getChild();
					
					if (currentValue.equalsIgnoreCase(startKey))
					{
						foundCount = 1;
						done = true;
						
						final int freq = getKeyFrequency(rq, currentValue, indexAlias, indexTypes);
						
						Element el = DocumentHelper.createElement("titolo");
						responseDocument.getRootElement().add(el);
						el.addAttribute("indice"	, Integer.toString(i+1));
						el.addAttribute("testo"		, currentValue);
						el.addAttribute("campo"		, field);
						el.addAttribute("frequenza"	, Integer.toString(freq));
						
						break;
					}
				}
			}

			
			// Otherwise each key is listed with its position, text, field and frequency. firstKey
			// takes the first key, and lastKey takes the last key if the loop reaches it. When
			// selecting, if the second key no longer begins with the start key, the listing stops
			// after the first key with a count of 1.
			if (!done)
			{
				for (int i=0; i<v.size(); i++)
				{
				    currentValue = ((ThsKey) v.get(i)).getChild();
					if ((i == 1) && doAssign && 
					        (currentValue.toUpperCase().indexOf(startKey.toUpperCase()) != 0))
					{
						foundCount = 1;
						break;
					}
					
					if (i==0)
						firstKey = currentValue;
					if (i==v.size()-1)
						lastKey = currentValue;

					final int freq = getKeyFrequency(rq, currentValue, indexAlias, indexTypes);
										
					Element el = DocumentHelper.createElement("titolo");
					responseDocument.getRootElement().add(el);
					el.addAttribute("indice"	, Integer.toString(i+1));
					el.addAttribute("testo"		, currentValue);
					el.addAttribute("campo"		, field);
					el.addAttribute("frequenza"	, Integer.toString(freq));
				}
			}
		}
		
		// Each flag is probed by fetching two keys, from lastKey with direction 5 and from
		// firstKey with direction 6; the flag is enabled when the probe returns more than one key.
		enableNext = "false";
		enablePrev = "false";
		if (v != null)
		{
			v = ths.getThsKeys(chiave, radice, Integer.parseInt(relazione), lastKey.toUpperCase() , 2, 5, arKeyValues, mode);
			if (v.size() > 1)
			{
				enableNext = "true";
			}
			v = ths.getThsKeys(chiave, radice, Integer.parseInt(relazione), firstKey.toUpperCase() , 2, 6, arKeyValues, mode);
			if (v.size() > 1)
			{
				enablePrev = "true";
			}
		}
			
		return this;
		}			
		
	/**
	 * Turns a comma-separated list into a byte array through Text.split2byteArray.
	 */
	byte[] getRelRules(String s)
	{		
		return Text.split2byteArray(s, ",");
	
	}
	
    	
	/**
	 * Returns a frequency that is never negative. The key is cut at keySeparator, unless chiave is
	 * in notCutKeyList, and then trimmed; with separator # the key ROSSI#2 is looked up as ROSSI.
	 * Index aliases are tried in order until one gives zero or more, and double-typed aliases get
	 * a leading space on the key. An exception sets 0 and ends the search. Otherwise
	 * alternativeAlias is tried last, and an exception there empties it for every later call.
	 */
	int getKeyFrequency(Request req, String key, Object[] idxAlias, String[] idxTypes)
	{
	    
	    int f = -1;
	    String idxKey = key;
	    String cAlias = "";
	    Broker theBroker = req.connessione.getBroker();
	    int theConn = req.connessione.getConnection();
	    String cType = "";
	    
	    if (!keySeparator.equals("") && !notCutKeyList.contains(chiave) &&
	            (key.indexOf(keySeparator) != -1))
	        idxKey = key.substring(0, key.indexOf(keySeparator));
	    
	    idxKey = idxKey.trim();
	    
	    log.debug("Thesauro_response.getKeyFrequency(): trying getting frequency of: " + idxKey);
	    
	    try
	    {	        					
	        for (int k=0; (idxAlias != null) && (k < idxAlias.length) && (f < 0); k++)
	        {
			    cAlias = (String)idxAlias[k];
		        cType = idxTypes[k]; 
			    log.debug("getKeyFrequency using  [" + cAlias + " : " + cType + ")]"); 
		        
			    // if cType == double put a space before key
			    if (cType.equalsIgnoreCase("double"))
			        f = theBroker.getFrequency( theConn, req.highwayDb, "TABELLA",                                
			                        cAlias, " " + idxKey, 0);
			    else
			        f = theBroker.getFrequency( theConn, req.highwayDb, "TABELLA",                                
	                        cAlias, idxKey, 0);			            
	        }	            
	    }
	    catch (Exception ex)
	    {
	    	log.error("Thesauro_response.getKeyFrequency(): exception getting frequency of: \"" 
	        		  + idxKey + "\"" , ex);
	    	f = 0;
	    }
	    
	    if ((f < 0) && (alternativeAlias.length() > 0))
	    {
	        log.debug("getKeyFrequency using alternativeAlias.");
	        try
	        {	        					
		        cAlias = alternativeAlias;
			    cType = alternativeAliasType; 
			    log.debug("getKeyFrequency using  [" + cAlias + " : " + cType + ")]"); 
		        
			    // if cType == double put a space before key
			    if (cType.equalsIgnoreCase("double"))
			        f = theBroker.getFrequency( theConn, req.highwayDb, "TABELLA",                                
			                        cAlias, " " + idxKey, 0);
			    else
			        f = theBroker.getFrequency( theConn, req.highwayDb, "TABELLA",                                
	                        cAlias, idxKey, 0);			        	        
	        }
	        catch (Exception ex)
	        {
	        	log.error("Thesauro_response.getKeyFrequency(): exception getting frequency of: \"" 
	            		  + idxKey + "\"" , ex);
	        	f = 0;
	        	alternativeAlias = "";
	        	log.error("Thesauro_response.getKeyFrequency(): alternativeAlias disabled because useless");
	        }
	        
	    }
	    
	    if (f < 0)
	    {
        	log.error("Thesauro_response.getKeyFrequency(): exception getting frequency of: \"" 
		        	  + idxKey + "\". Setting frequency to '0'");
        	f = 0;	        
	    }
	    
		return f;
	}
	
	
	/**
	 * Case-insensitive membership test; a null array contains nothing, and each element must be a
	 * String.
	 */
	boolean isPresent(Object[] array, String elem)
	{	    
	    if (array == null)
	        return false;
	    for (int i=0; i < array.length; i++)
	    {
	        if (((String)array[i]).equalsIgnoreCase(elem))
	            return true;
	            
	    }
	    return false;
	}
}
