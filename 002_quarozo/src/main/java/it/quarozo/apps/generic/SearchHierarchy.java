package it.quarozo.apps.generic;

import com.tredi.extraway.ir.ArchiveConnection;
import com.tredi.extraway.ir.query.IRQueryResult;

import it.quarozo.db.Db;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The purpose of this class is to handle collective information related to the user searches
 * The searchs can be represented using a tree notation with leafs and with informations
 * field related to query, result, and some flag to explain what to do, inserting or showing a selection
 * Typical action are: insert, remove, refresh
 */
public class SearchHierarchy {
	
	private static Log log = LogFactory.getLogger(SearchHierarchy.class);
	
	// XML Hierarchy attribute
	private static final String DEFAULT_ARCHIVE_SELECTION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ArchiveSelection></ArchiveSelection>";
	/**
	 * The pipe is escaped because String.split takes a regular expression. An unescaped "|" would
	 * split between every character.
	 */
	private static final String SPLITTING_CHAR = "\\|";
	private static final String XML_HEADER_END = "?>";
	private static final String START_QUERY = "[";
	private static final String STOP_QUERY = "]";
	
	private Document archiveSelection = null;
	private Hashtable cacheQueryResult = null;
	private ArchiveConnection aConnection = null;
	private String dbName = null;
	private int counter = -1;

	/**
	 * SearchHierarchy initializing method: this initiate all local private class attributes
	 * 
	 * @param aConnection db connection reference
	 */
	protected SearchHierarchy(ArchiveConnection aConnection) {
		this.cacheQueryResult = new Hashtable();
		this.aConnection = aConnection;
		this.dbName = aConnection.getDb();
		this.reset();
	}
	
	/**
	 * Reset all the XML information and leaf just leaving the informations
	 * relative to the database where the Xml can operate
	 */
	protected void reset() {
		this.counter = -1;
		//initialize archive selection
		archiveSelection = asXML(DEFAULT_ARCHIVE_SELECTION);
		Element Root = archiveSelection.getRootElement();
		Root.addAttribute("name", this.dbName);
		//get the information about database
		int connId = -1;
		try {
			connId = aConnection.doConnect();
			aConnection.getBroker().updateDbInfo(connId, this.dbName);
			Db objDb = aConnection.getBroker().getDb(connId, this.dbName);
			// The size counts only live documents. For example, 120 total minus 20 deleted writes
			// size="120"-"20" = "100".
			Root.addAttribute("size", String.valueOf(objDb.totDocs - objDb.delDocs));
			
			// The connection is opened and closed for each reset. The catch block below
			// disconnects only when doConnect returned an id.
			aConnection.disConnect();
		} catch (Exception e) {
			log.error( e.toString(), e);
			try {
				if(connId != -1)
					aConnection.disConnect();
			} catch (Exception e1){}	
		}
		// Cached results are dropped together with the XML, so no cached entry outlives its
		// Selection node.
		cacheQueryResult.clear();
	}

	/**
	 * Returns the string describing the Selection Hierarchy
	 * 
	 * @return the String Selections XML representation without header and footer
	 */
	protected String asString() {
		String retValue = archiveSelection.asXML();
		try {
			StringWriter sWrite = new StringWriter();
			XMLWriter xWrite = new XMLWriter( sWrite, new OutputFormat( "  " , true ));
			xWrite.write(archiveSelection);
			retValue = sWrite.toString();
			//Note: the xml header is cut here, before returning the string
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
		// Everything up to and including the end of the XML declaration ("?>") is cut. Callers
		// therefore receive only the ArchiveSelection element.
		return retValue.substring(retValue.indexOf(XML_HEADER_END) + XML_HEADER_END.length());
	}

	/**
	 * Append a new query to the end of the SearchHierarchy
	 * 
	 * @param irqResult a Reference to the new irQResult Object
	 * @param seleId the Index Id of the Search mantained by the data manager id
	 * @param sQuery the final Query used to find the searched element (without Selection Word)
	 * @param size the total of result element querying the data manager
	 */
	protected void append(IRQueryResult irqResult, String seleId, String sQuery, int size) {
		try {
      		// A name is taken before anything else. If a later step throws, the counter has still
      		// advanced and that name is never used.
      		String logicId = this.logicId();
			//Append the QueryResult to the Cache Hashtable
			cacheQueryResult.put(seleId, irqResult);
			
			//deactive all selection browsed
			this.deactive();
      		//Append the Query string node to the existing Archive Selection element
      		Element Root = archiveSelection.getRootElement();
      		Element Selection = Root.addElement(new QName("Selection"));
      		Selection.addAttribute("active", "true");
      		Selection.addAttribute("id", seleId);
      		Selection.addAttribute("name", logicId);
      		Selection.addAttribute("size", String.valueOf(size));
      		Element Query = Selection.addElement(new QName("Query"));
      		Query.addText(sQuery);			
		} catch (Exception e) {
			log.error(e.toString(), e);
		}

	}
	
	/**
	 * Wraps the raw result and uses the wrapper's own id and size for the new top-level Selection.
	 */
	protected void append(QueryResult qResult, String sQuery) throws Exception {
		IRQueryResult iRqResult = null;
		try {
			iRqResult = new IRQueryResult(aConnection, qResult);
			append(iRqResult, iRqResult.getId(), sQuery, iRqResult.size());
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Works like append, but the new Selection is nested under the Selection whose id is
	 * parentSeleId.
	 */
	protected void insert(IRQueryResult irqResult, String seleId, String sQuery, int size, String parentSeleId) {
		try {
      		String logicId = this.logicId();
			//Append the QueryResult to the Cache Hashtable
			cacheQueryResult.put(seleId, irqResult);
			
			//deactive all selection browsed
			this.deactive();
      		//Append the Query string node to the existing Archive Selection element
			//checking if the parent selection are choose by the calling function
      		Element elementWhereInsert = (Element)archiveSelection.selectSingleNode("//Selection[@id='" + parentSeleId+"']");
      		// If no Selection has parentSeleId, this line throws and the error is only logged. The
      		// cache entry stored above then remains without a node.
      		Element Selection = elementWhereInsert.addElement(new QName("Selection"));
      		Selection.addAttribute("active", "true");
      		Selection.addAttribute("id", seleId);
      		Selection.addAttribute("name", logicId);
      		Selection.addAttribute("size", String.valueOf(size));
      		Element Query = Selection.addElement(new QName("Query"));
      		Query.addText(sQuery);			
		} catch (Exception e) {
			log.error(e.toString(), e);
		}

	}
	
	protected void insert(QueryResult qResult, String sQuery, String parentSeleId) throws Exception {
		IRQueryResult iRqResult = null;
		try {
			iRqResult = new IRQueryResult(aConnection, qResult);
			insert(iRqResult, iRqResult.getId(), sQuery, iRqResult.size(), parentSeleId);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Removes every explode="false" mark, so all Selections start out exploded again.
	 */
	protected void explodeAll() {
		//Detach all explode=false attribute nodes retrieved
		List unExplodeList = archiveSelection.selectNodes("//Selection/@explode[.='false']");
		for (int idx = 0; unExplodeList != null && idx < unExplodeList.size(); idx++) {
			((Node)unExplodeList.get(idx)).detach();
		}
	}

	protected void active(String seleId) {
		try {
			//Deactivate all the active selection
			this.deactive();
			// If no node has this id, the previous active node has already lost its flag. No
			// Selection is left active.
			Element elementToActive = (Element)archiveSelection.selectSingleNode("//Selection[@id=\""+seleId+"\"]");
			if(elementToActive != null)
				elementToActive.addAttribute("active", "true");
		} catch (Exception e) {
			log.error(e.toString(), e);	
		}
	}
	
	protected void unexplode(String seleId) {
		try {
			//Put the starting selection wants to explode in explode=false attribute
			//to identify that one it doesn't have to be exploded
			Element elementToUnExplode = (Element)archiveSelection.selectSingleNode("//Selection[@id=\""+seleId+"\"]");
			if(elementToUnExplode != null)
				elementToUnExplode.addAttribute("explode", "false");
		} catch (Exception e) {
			log.error(e.toString(), e);	
		}

	}
	
	/**
	 * The purpose of this function is to activate the Selected Archive Selection at the specified location
	 * 
	 * @param seleIdList the Id of the selection string needed to find the correct selection
	 */
	protected void refresh(String seleIdList) {
		// The first id becomes the active Selection. Every later id is marked explode="false"
		// after all old marks are cleared. For example, "7|3|9" activates 7 and marks 3 and 9.
		String[] idList = seleIdList.split(SPLITTING_CHAR);
		this.explodeAll();
		for (int idx = 0; idList != null && idx < idList.length; idx++) {
			if(idx == 0) {
				//activate the first selection of the list
				//and switch the previous to passive
				this.active(idList[idx]);
			} else {
				//select explode=false attribute for all the list
				//of Selection involved
				this.unexplode(idList[idx]);
			}				
		}		
	}
	
	/**
	 * The purpose of this function is to remove the selection pointed in the list of selection
	 * 
	 * @param seleId the selection identifier to remove
	 */
	private void remove(String seleId) {
		try {
			//Find the wanted selection
			Element elementToRemove = (Element)archiveSelection.selectSingleNode("//Selection[@id=\""+seleId+"\"]");
			if(elementToRemove != null)
				elementToRemove.detach();
			
			//Remove from cache
			this.cacheQueryResult.remove(seleId);
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
	}

	/**
	 * The purpose of this function is to remove the selection pointed in the list of selection
	 * 
	 * @param seleIdList list of selection to remove
	 * @return true if a selection is still active
	 */
	protected boolean removeList(String[] seleIdList) {
		boolean retValue = false;
		for (int idx = 0; seleIdList != null && idx < seleIdList.length; idx++) {
			remove(seleIdList[idx]);
		}
		//check if there is a selection active and return the value
		Node nodeActive = archiveSelection.selectSingleNode("//Selection/@active[.='true']");
		if(nodeActive != null)
			retValue = true;
		return retValue;
	}

	/**
	 * The purpose of this function is to remove the selection pointed by seleId
	 * 
	 * @param seleId the selection to remove
	 * @return true if a selection is still active
	 */
	protected boolean cutting(String seleId) {
		String[] idList = {seleId};
		return this.removeList(idList);
	}
	
	/**
	 * The purpose of this function is to read the query and substitute
	 * eventual selection names placed in square brackets with the query
	 * needed to consume the selection pointed
	 * 
	 * @param query the query to read, split and activate
	 */
	protected String queryExtension(String query) {
		String retValue = query; 

		try {
			// - finding a Selection XML name placed between [ and ]
			// - finding the relative query
			// - attaching the resulting string to the older
			
			int idx_start = -1;
			// idx_stop is also the start position for the next search, so the scan moves forward
			// through the string.
			int idx_stop = 0;
			// Each pass handles one "[name]" pair. A name that matches no Selection is left as
			// written, and the scan resumes from its ']'.
			while ((idx_start= query.indexOf(START_QUERY,idx_stop)) > -1 && (idx_stop = query.indexOf(STOP_QUERY, idx_start)) > -1) {
				String name = query.substring(idx_start + START_QUERY.length(), idx_stop);
				//Take out the extra space and put in uppercase to take care
				//about the use of the the same name passed in lowercase or uppercase
				String selectionQuery = this.getQueryFromName(name.trim().toUpperCase()); 
				if(selectionQuery != null) {
					//substitute the selection query where the selection name was placed
					query = query.substring(0,idx_start) + selectionQuery + query.substring(idx_stop + STOP_QUERY.length());
					// The scan skips past the inserted text, because that text itself contains "["
					// and "]". For example, "[a] and x" with A's id 12 becomes "[?SEL]=12 and x".
					idx_stop = idx_start + selectionQuery.length();
					retValue = query;
				}	
			}
		} catch (Exception e) {
			log.error("",e);	
			retValue = query;
		}
		return retValue; 

	}
	
	private void deactive() {
		try {
			Node nodeActive = archiveSelection.selectSingleNode("//Selection/@active[.='true']");
			if(nodeActive != null)
				nodeActive.detach();
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
	}
	
	/**
	 * The counter starts at -1, so the first name is "A". When 65+counter lands on 'E' (counter 4)
	 * or 'O' (counter 14), that letter is skipped. The check applies only in the first round of
	 * letters.
	 */
	private String logicId() {
		//use and increment the counter
		this.counter++;
	
		//skip the letters E and O
		if((65 + this.counter) == 0x45 || (65 + this.counter) == 0x4F)
			this.counter++;
		
		StringBuffer retValue = new StringBuffer(""); 
		// After 26 names, the letter repeats with the round number added. Counter 26 gives "A1"
		// and counter 30 gives "E1".
		retValue.append((char)(65 + (this.counter % 26)));
		if(this.counter >= 26)
			retValue.append(this.counter / 26);
		return retValue.toString();	
	}
	
	/**
	 * By using the attribute name in the actual selection, returns the Query String
	 * using in a formatted manner the Selection Id for querying (used in the Data Manager)
	 * to select in the right Selection
	 * 
	 * @param name the value of the attribute made by the unique letter and number identifier of this selection
	 * @return the String Query Syntax formatted with the Selection Id as query argument
	 */
	private String getQueryFromName(String name) {
		String retValue = null;
		
		//Search the Xml node corresponding to the selection requested
		Element elementToQuery = (Element)archiveSelection.selectSingleNode("//Selection[@name=\""+name+"\"]");
		if(elementToQuery != null) {
			// Builds the query text that queryExtension places where "[name]" was written.
			retValue = "[?SEL]=" + elementToQuery.attributeValue("id");
		}
		return retValue;
	}
	
	/**
	 * Returns null when the text does not parse. The error is only logged.
	 */
	private Document asXML(String strDocument) {
		Document retValue = null;
		try {
			retValue = DocumentHelper.parseText(strDocument);
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
		return retValue;
	}
}
