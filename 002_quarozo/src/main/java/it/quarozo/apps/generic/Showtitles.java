/*
 * Builds the titles page for a stored selection: exec reloads the query result named by selId, can
 * rearrange, remove from or sort it, then writes one "titolo" element per entry of the current
 * page into an XML document added to the response. For a saved collection (selId equal to
 * cIdTupleValue) each title is read from the broker one entry at a time. Other selections go
 * through Selezione, and then either a single broker getTitles call or Titoli, with a title mode
 * taken from properties. After the titles, query fields, header cells, data cells and buttons are
 * added from application properties, and cell markers are expanded into span or anchor fragments.
 * keyList, klAll and riprOpz, which sendAttributes writes back as attributes, are only set by
 * exec.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponse;
import it.quarozo.application.IResponseContext;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Title;
import it.quarozo.util.Text;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Showtitles extends Response
{
	
	private final String keyListTupleName = "keylist";
	private final String riprOpzTupleName = "ripropz";
	private final String removeXVerb = "remove";
	
	/**
	 * Markers inside a title's text: everything up to and including sortSeparator is dropped, and
	 * the part before endPrimaryNodeSeparator becomes the dbTable attribute.
	 */
	private final String endPrimaryNodeSeparator = "|epn|";
	private final String sortSeparator = "|sort|";

    /**
     * When titlesMode equals exactly this value, exec uses the broker's getTitles instead of
     * Titoli.
     */
    public static final int TITLES_ONLY = 4096;
    private String keyList;
    private String klAll;
    private String riprOpz;
    /**
     * Read from the request parameter titlesMode, default 0; in the Titoli path the "titolo"
     * properties override it only in a local copy.
     */
    protected int titlesMode;
    protected final String titlesModeTupleName = "titlesMode";
	protected String whichXWFiles;
	protected final String whichXWFilesTupleName = "whichXWFiles";
    protected Selezione selezione;
    /**
     * begin and end bound the current page as a half-open range of 0-based entries.
     */
    protected int begin;
    protected int end;
    protected String titColOrd;
    final String titColOrdTupleName = "titColOrd";
	
	/**
	 * Set by sendAttributes from the showtitlesPage property and sent as personalViewToUse only
	 * when non-empty.
	 */
	protected String personalView="";
	
	private boolean hideCheckbox = false;
	private boolean forzaPaginaUnica = false;
	
	/**
	 * When selId is set, the showtitlesPage property may hold "table|view": "tab|v" sets dbTable
	 * "tab" and personalView "v". A value without a pipe sets only personalView and leaves dbTable
	 * as it was.
	 */
	public void sendAttributes(Writer w) throws IOException {
		
		if (selId.length()>0) {
			
			log.info("Query.exec(): looking for property \"showtitlesPage\"...");
			String showtitlesPage=this.readProperty("showtitlesPage", "");
			if (showtitlesPage.length()>0) {
				int pipePos = showtitlesPage.indexOf("|");
				if (pipePos!=-1) {
					dbTable = showtitlesPage.substring(0, pipePos);
					personalView = showtitlesPage.substring(pipePos+1);
				} else {
					personalView = showtitlesPage;
				}
			}
			log.info("Query.exec(): using dbTable="+dbTable+" and personalView="+personalView);
		}
		
		super.sendAttributes(w);

		sendAttribute(w, "sele", accumulatedSearchTree);
		sendAttribute(w, "pos", Integer.toString(position));
		sendAttribute(w, "count", Integer.toString(foundCount));
		sendAttribute(w, keyListTupleName, keyList);
		sendAttribute(w, "klAll", klAll);
		sendAttribute(w, riprOpzTupleName, riprOpz);
		sendAttribute(w, titColOrdTupleName, titColOrd);
		if(personalView.length()>0){
			sendAttribute(w, "personalViewToUse", personalView);
		}

	}

	/**
	 * Asks the broker for the document number at index; when the broker puts an archive name into
	 * db, the connection switches to it and extrawayArchive is reassigned, so later calls use that
	 * archive.
	 */
	private String getTitle(Request rq, QueryResult qr, int index, StringBuffer db) throws SQLException {
		int docNumber = rq.connessione.getBroker().getNumDoc(rq.connessione.getConnection(), extrawayArchive, qr, index, db);
		if(db.length()>0)
			rq.connessione.connect(extrawayArchive=db.toString());
		return rq.connessione.getBroker().getTitle(rq.connessione.getConnection(), extrawayArchive, docNumber).getTitle();
	}

	/**
	 * super.exec() runs before the extra parameters are read; whichXWFiles defaults to "immagini"
	 * and titlesMode to 0.
	 */
	public Showtitles(Request request, IResponseContext responseTemplate) throws Exception {
		super(request, responseTemplate);
		super.exec();
		titColOrd = request.readParameterValue(titColOrdTupleName);//ottengo il valore di quale colonna ordinare
		titlesMode = request.readParameterValue(titlesModeTupleName, 0);
		whichXWFiles = request.readParameterValue(whichXWFilesTupleName, "immagini"); 
	}
	
	/**
	 * Appends one "titolo" element with a 1-based indice, the text and the db name; only the
	 * TITLES_ONLY path uses it.
	 */
	private void formatTitle(XMLDocumento document, int position, String title, String db) {
		
		org.dom4j.Element el = DocumentHelper.createElement("titolo");
		el.addAttribute("indice", Integer.toString(position));
		el.addAttribute("testo", title);
		el.addAttribute("db", db);
		document.getRootElement().add( el );
	}
	
	/**
	 * Both branches return this; with an empty selId nothing is added to the response.
	 */
	public IResponse exec() throws java.io.IOException, javax.xml.transform.TransformerConfigurationException, SQLException, InterruptedException, Exception {

		keyList = rq.readParameterValue(keyListTupleName);
		klAll = rq.readParameterValue("klAll");
		riprOpz = rq.readParameterValue(riprOpzTupleName);

		if(selId.length() > 0) {

			// The DUMMY root is only a container; its "titolo" children are what the page shows.
			XMLDocumento theDocument = new XMLDocumento( DocumentHelper.createElement("DUMMY"));

			QueryResult qr = getSearch(rq, extrawayArchive, selId);
			log.info("pos="+position+" count="+foundCount+" chunk="+pageCount);
			
			if(qr != null) {
				
				// Bit 0 of these options decides how removal ids map to positions and whether
				// Selezione reads in reverse.
				int options=SearchTree.getOptions(accumulatedSearchTree,selId);

				/* <remove case> */
				if(keyList.length() > 0) {
					
					String pairList;
					int stop;
					// For "@a,b@3,5", pairList "a,b" goes to arrangeQueryResult and keyList
					// becomes "3,5". With no closing '@', stop is 0, so only the leading '@' is
					// dropped.
					if(keyList.startsWith("@")) {
						stop = keyList.indexOf('@', 1);
						if(stop < 0) {
							log.warn("badly formed arrange string");
							stop = 0;
						}
						else {
							pairList = keyList.substring(1, stop);
							if(pairList.length() > 0)
								rq.connessione.getBroker().arrangeQueryResult(rq.connessione.getConnection(), extrawayArchive, qr, pairList);
						}
						keyList = keyList.substring(stop+1);
					}
					// An arrange-only string such as "@a,b@" leaves keyList empty, so nothing is
					// removed.
					if(keyList.length() > 0) { // after '@'keyList may be empty
					if(xverb.startsWith(removeXVerb)) {

						log.debug("rimozione di elementi dalla selezione corrente");

						log.debug("selId "+selId+" cIdTupleValue "+cIdTupleValue);
						// Sorting lets the descending loop remove higher positions first, so they
						// don't shift lower ones: ids [2,5] remove index 4, then index 1. In the
						// other branch each position is counted from qr.elements, as it stands at
						// each call.
						int[] idList = Text.split2intArray(keyList, ",");
						Arrays.sort(idList);
						if(selId.compareTo(cIdTupleValue) != 0 && (options & 1) == 0)
							for(int index=0; index < idList.length; index ++)
								rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(), extrawayArchive, qr, qr.elements+index-idList[index]);
						else
							for(int index=idList.length-1; index >= 0; index --)
								rq.connessione.getBroker().removeDocFromQueryResult(rq.connessione.getConnection(), extrawayArchive, qr, idList[index]-1);
						// If entries remain, the page returns to the first entry; if none remain,
						// verb becomes "query".
						if(qr.elements > 0) {
							position = 0;
							xverb = "";
							xxverb = "";
						}
						else {
							verb = "query";
							xverb = "";
							xxverb = "";
						}
					/*fine remove case*/

						foundCount = qr.elements;
						keyList = "";

						// Removing from a saved collection writes the collection back with its id
						// and name.
						if(selId.compareTo(cIdTupleValue) == 0) rq.connessione.getBroker().collectionSave(rq.connessione.getConnection(), extrawayArchive, cIdTupleValue, cNameTupleValue);	
					}
					}
				}
				/* </remove case> */

				if(xverb.compareTo("sort") == 0) {
					// An order of "*" becomes an empty order string with flag 1; any other order
					// is passed with flag 0.
					qr = rq.connessione.getBroker().sortQueryResult(rq.connessione.getConnection(), extrawayArchive, qr, (extrawayQOrd.equals("*") ? "" : extrawayQOrd), (byte)(extrawayQOrd.equals("*") ? 1 : 0));
					// Sorting yields a result with a new id, so selId follows it, and
					// cIdTupleValue too when it named the same selection.
					if(selId.equals(cIdTupleValue))
						cIdTupleValue = qr.id;
					selId = qr.id;
				}

				// With position 20, pageCount 10 and 25 entries, end = min(30, 25) = 25. With
				// forzaPaginaUnica every entry is shown and pageCount becomes the count.
				begin = position;
				int count = qr.elements;
				if ( !forzaPaginaUnica )
				{
					end = Math.min(position + pageCount, count);
				}
				else
				{
					end = count;
					pageCount = count;
				}
				
				// This local shadows the dbTable field and survives loop iterations, so a title
				// without endPrimaryNodeSeparator reuses the previous entry's dbTable.
				String dbTable = "";
				
				if ( selId. equals( cIdTupleValue ))
				{
					StringBuffer db = new StringBuffer("");
					for ( int i = begin; i < end; i ++)
					{
						org.dom4j.Element el = DocumentHelper.createElement( "titolo" );
						theDocument.getRootElement().add( el );
						el.addAttribute( "indice",Integer.toString( i + 1 ));
						String titolo = getTitle(rq, qr, i, db); 
						int index;
						// "k|sort|tab|epn|Text" becomes "tab|epn|Text" after the sort strip, then
						// dbTable "tab" and testo "Text".
						if ( ((index = titolo.indexOf( sortSeparator )) != -1) )
						{
							titolo = titolo.substring( index + sortSeparator.length() );
						}
						if ((index = titolo.indexOf(endPrimaryNodeSeparator)) != -1)
						{
							dbTable = titolo.substring( 0, index );
							titolo = titolo.substring( index +endPrimaryNodeSeparator.length() );
						}
						el.addAttribute( "testo", titolo  );
						el.addAttribute( "dbTable",dbTable);
						el.addAttribute( "db", db.toString());
						
					}
				}
				else
				{
					// Bit 0 clear means Selezione reads the result in reverse.
					boolean reverse = ((options & 1) == 0);
					selezione = new Selezione(this.rq.connessione, qr, reverse);
					if ( titlesMode == TITLES_ONLY )
					{
						String db = this.rq.connessione.getDb();
						Vector result = this.rq.connessione.getBroker().getTitles(
							this.rq.connessione.getConnection(),
							db, 
							this.selezione.getQueryResult(),
							this.selezione.getPosition(begin),
							this.selezione.getSignedCountRange(begin, end),
							riprOpz);
					// The loop follows the size of the returned vector, so a shorter result writes
					// fewer elements than end - begin.
					for ( int i = begin; i < begin+result.size(); i++ )
						this.formatTitle(theDocument, i + 1,((Title)result.get(i-begin)).getTitle(), db);
					}
					else
					{
						Titoli titoli = new Titoli(this.selezione);
						int mymode=titlesMode;
						// The general "titolo" property is read first, then "titolo.<table>" with
						// '@' removed, so the table-specific value wins. A non-numeric value makes
						// Integer.parseInt throw.
						if (this.dbTable!=null && this.dbTable.length()>0){
							
							String mytableorig=this.dbTable.replaceAll("@", "");
							String propValue;
							if ((propValue=this.readProperty("titolo", "")).length()>0){
								mymode=Integer.parseInt(propValue);
							}
							if ((propValue=this.readProperty("titolo."+mytableorig, "")).length()>0){
								mymode=Integer.parseInt(propValue);
							}
						}else{
							String propValue;
							if ((propValue=this.readProperty("titolo", "")).length()>0){
								mymode=Integer.parseInt(propValue);
							}
						}
						titoli.setMode(mymode);
						titoli.setWhichXWFiles(whichXWFiles);
						// Multi-archive fetching is turned on only when the property equals "Si".
						titoli.setDbGetMode(readProperty("multiarchivio", "No").equals("Si"));
						titoli.setPersonalViewVector(getSpecificAppPropertyList("personalView", specificAppName));
						titoli.setNumFascPerInfoContenutoFasc(rq.readParameterValue("num_fasc"));
						repManager.initializeByRights(personalRightsEnc);
						titoli.addXMLTitlesWithInfo(theDocument, begin, end, riprOpz,cod_sede,codUff,codPersona,
								this.showdocUOR,personalRights,personalRightsEnc,specificAppCode,specificDbCode,repManager,
								groups,getSpecificAppPropertyListWithDb("fascicoliSpeciali", specificAppName, rq.connessione.getDb()),doceditUOR,mansioni,multiSocieta);
					}
				}
				// File ids in the titles are encrypted before the document joins the response.
				Documento.encryptFileId(theDocument);
				responseDocument.addDocument( theDocument);

				foundCount = qr.elements; // because of query -> qr.elements < searchCount

			}
			else {
				log.warn("null result from selection "+selId);
			}
			// Ordering options and everything below are added even when the query result was null.
			this.addExtrawayOrdOptions(responseDocument, "ordinamento");
			
            this.doChecksOnTitles(responseDocument);
            
			this.addFields(responseDocument, this.getSpecificAppPropertyList("campoRicerca", specificAppName), "queryField", false);
			addTitleCellFields(responseDocument, 
				rimuoviColonnaCheckbox(this.getSpecificAppPropertyList("titleHeader", specificAppName)), 
				"titleHeader", "th", "", "");
			
			// The first ';' part of titleType is passed as num to each data-cell set. Each later
			// part is a suffix naming a "titleCell<suffix>" property list, with '!' turned into
			// '_' for the element name.
			String titleType = readProperty("titleType", ";");
			Vector titleTypeParts=Text.split(titleType, ";");
			
			for(int i=1; i<titleTypeParts.size(); i++){
				String suffix = (String)titleTypeParts.get(i);
				
				addTitleCellFields(responseDocument, rimuoviColonnaCheckbox(this.getSpecificAppPropertyList("titleCell"+suffix, specificAppName)), 
					"titleCell"+suffix.replaceAll("!", "_"), "td", "titleCell"+suffix,(String)titleTypeParts.get(0));
			}
			
			//leggiamo pulsanti vari dal properties
			this.addFields(responseDocument, this.getSpecificAppPropertyList("pulsante", specificAppName), "button", true);
			
			// Saving column sizes writes them into the logged-in user's profile document during
			// this request.
			if(xverb.equals("saveColsSize")) {
				xxverb = "";
				saveColsSize(rq);
			
			}
			// stpTitle is kept only when it starts with the current selId followed by "|".
			if ( ! stpTitle.startsWith( this.selId+"|"))
			{
				stpTitle = "";
			}
			
			if ( Print_profiles.thereArePrintProfiles(rq) )
				responseDocument.addFunctionality("showPrintButton", "true");

			return this;
			
			
		} else {
			log.warn("empty selId");
			return this;
		}
	}

    /**
     * Sets the selection state directly, bypassing the request, then runs the normal exec with
     * verb "showtitles".
     */
    public void exec(String selId, int foundCount, int position) throws Exception
    {
        this.foundCount = foundCount;
        this.position = position;
        this.selId = selId;
        this.verb="showtitles";
        this.exec();
    }
    
	//aggiunge al documento un elemento per ogni campo letto dalle properties
	private void addFields(XMLDocumento document,Vector campi,String xmlContainerName, boolean putXmlContainerId) throws Exception{
			
		// A null list or empty container name adds nothing. With putXmlContainerId,
		// "save|<b>x</b>" gives id "save" and fragment "<b>x</b>".
		if(campi!=null&&xmlContainerName!=null&&xmlContainerName.length()>0){
			for(int i=0;i<campi.size();i++){
				org.dom4j.Element el = DocumentHelper.createElement( xmlContainerName );
				String propertyValue=(String)campi.get(i);
				int pipePos;
				if(putXmlContainerId && (pipePos = propertyValue.indexOf("|"))!=-1) {
					el.addAttribute( "id", propertyValue.substring(0, pipePos));
					propertyValue = propertyValue.substring(pipePos+1);
				}
				XMLDocumento.writeFragment(el, propertyValue);
				document.getRootElement().add( el );
			}
		}
	}

	//aggiunge al documento le celle dei titoli (intestazioni o dati) lette dalle properties
	private void addTitleCellFields(XMLDocumento document, Vector campi,
		String xmlContainerName, String th_row_td_cell,String titleCellTrueName, String num) throws Exception{
		// colsSize entry i+1 sizes cell i; for "x,120,80" cell 0 gets width "120px" and cell 1
		// "80px", overriding the width field of the property.
		Vector colsSizeArr = null;

		if (colsSize.length()>0) {
			colsSizeArr = Text.split(colsSize,",");
		}
			
		if(campi!=null && xmlContainerName!=null && xmlContainerName.length()>0){
			for(int i=0;i<campi.size();i++){
				String propertyValue = (String)campi.get(i);
				// Each property value is "cell|class|colspan|width|align", with trailing fields
				// optional and empty fields skipped.
				Vector parts = Text.split(propertyValue, "|");
				String cell = (String)parts.get(0);
				Object[] result = cellMustBeShown(cell);
				// Hidden cells are skipped, but i still counts them, so widths and th ids stay
				// tied to property positions.
				if(((Boolean)result[0]).booleanValue()==true) {
					cell = (String)result[1];
					cell = decodePARTS("PART-",       cell, "hxp-title-data-vispart-");
					cell = decodePARTS("PARTLN-",     cell, "hxp-title-data-vispart-ln-");
					cell = decodePARTS("PARTDATA-",   cell, "hxp-title-data-vispartdata-");
					cell = decodePARTS("MACRO-",      cell, "hxp-contextcustom-");
					cell = decodePARTS("SORT-",       cell, "");
					cell = decodePARTS("SPECIALPT-",  cell, "hxp-title-data-visspecpart-");
					cell = decodePARTS("SPECIALPTLN-",cell, "hxp-title-data-visspecpart-ln-");
					cell = decodePARTS("SPECIALPTDATA-",cell, "hxp-title-data-visspecpartdata-");

				Element container = DocumentHelper.createElement( xmlContainerName );
				document.getRootElement().add( container );

				Element el = DocumentHelper.createElement( th_row_td_cell );
				container.add( el );

				String attrValue="";
				if (parts.size()>1) {
					attrValue=(String)parts.get(1);
					if(attrValue.length()>0) el.addAttribute( "class", attrValue);
				}
				if (parts.size()>2) {
					attrValue=(String)parts.get(2);
					if(attrValue.length()>0) el.addAttribute( "colspan", attrValue);
				}
				if(colsSizeArr!=null&&colsSizeArr.size()>i+1){
					attrValue=(String)colsSizeArr.get(i+1);
					if(attrValue.length()>0) el.addAttribute( "width", attrValue+"px");
				}else{
				if (parts.size()>3) {
					attrValue=(String)parts.get(3);
					if(attrValue.length()>0) el.addAttribute( "width", attrValue);
				}
				}
				if (parts.size()>4) {
					attrValue=(String)parts.get(4);
					if(attrValue.length()>0) el.addAttribute( "align", attrValue);
				}
				//abilita l'azione per copiare l'informazione secondo l'attributo part
				if(titleCellTrueName.startsWith("titleCell")&&!titleCellTrueName.equals("titleCell")){
					el.addAttribute( "id", "hxp-title-action-copyIfPart-"+num+","+titleCellTrueName.substring(9));
				}
				if(xmlContainerName.equals("titleHeader")){
					// Header cells get ids th.1, th.2, … by property position.
					el.addAttribute( "id", "th."+Integer.toString(i+1));
				}
				XMLDocumento.writeFragment(el, cell);
				}
			}
		}
	}
	
	/**
	 * Replaces each "TYPE-name;" marker, one per recursive call, until none is left. "PART-aut;"
	 * becomes a span with id "hxp-title-data-vispart-aut". Each marker needs a closing ';'.
	 */
	private String decodePARTS(String type, String cell, String id) {
		String lpart;
		int index,index1, index2;
		String part, replaceWith;
		
		if(cell.indexOf(type)==-1) {
			return cell;
		}
		
		index  = cell.indexOf(type);
		index1 = cell.indexOf(";", index);
		part   = cell.substring(index, index1+1);
		lpart  = cell.substring(index+type.length(), index1);
		replaceWith = "<span id=\""+id+lpart+"\"/>";
		// "SORT-Label-key;" becomes an anchor showing Label, plus ascending and descending arrow
		// spans keyed by key.
		if ( type.equals( "SORT-" )) {
			index2 = cell.indexOf( "-", index + 6 );
			String label = cell.substring( index + type.length(), index2 );
			String sort = cell.substring( index2 + 1, index1 );
			replaceWith =
				"<a id=\"hxp-title-action-sortCol-"+sort+"\">"+
				label+
				"</a>"+
				"<span id=\"hxp-title-action-arrowSortCol-"+sort+"\">"+
					"<img border=\"0\" src=\"../formatter/html/data/common/imgs/cresc.gif\"/>"+
				"</span>"+
				"<span id=\"hxp-title-action-arrowSortCol-"+(sort.replaceAll("xml", "XML"))+"\">"+
					"<img border=\"0\" src=\"../formatter/html/data/common/imgs/decr.gif\"/>"+
				"</span>";
		}
		return decodePARTS(type,XmlReplacer.replaceString(cell, part,replaceWith), id);
	}

	/**
	 * Each "SHOWIF_PARAM-name-value;" marker is removed when the request parameter name equals
	 * value. Any mismatch, missing parameter or malformed marker returns false. For
	 * "SHOWIF_PARAM-mode-full;PART-x;" with mode=full, the result is {true, "PART-x;"}.
	 */
	private Object[] cellMustBeShown(String cell) {
		boolean boolRet = true;
		int pos;
		while( (pos=cell.indexOf("SHOWIF_PARAM-")) != -1 ) {
			int end;
			end = cell.indexOf(";", pos);
			if(end==-1) {
				log.error("Showtitles.cellMustBeShown(): missing ';' in cell: "+cell);
				log.error("Showtitles.cellMustBeShown(): cell must be skipped!");
				boolRet = false;
				break;
			}
			
			String parNameVal = cell.substring( pos+"SHOWIF_PARAM-".length(), end );
			int sepPos = parNameVal.indexOf("-");
			if(sepPos==-1) {
				log.error("Showtitles.cellMustBeShown(): missing '-' in cell: "+cell);
				log.error("Showtitles.cellMustBeShown(): cell must be skipped!");
				boolRet = false;
				break;
			}
			String paramName=parNameVal.substring(0, sepPos);
			String paramValWanted=parNameVal.substring(sepPos+1);
			String paramVal=rq.readParameterValue(paramName, null);
			if( paramVal!=null && paramVal.equals(paramValWanted) ){
				cell = cell.substring(0,pos) + cell.substring(end+1);
			}else{
				log.debug("Showtitles.cellMustBeShown(): must skip cell: "+cell);
				log.debug("Showtitles.cellMustBeShown(): paramName: "+paramName);
				log.debug("Showtitles.cellMustBeShown(): paramVal: "+paramVal);
				log.debug("Showtitles.cellMustBeShown(): paramValWanted: "+paramValWanted);
				boolRet = false;
				break;
			}
		}
		return new Object[]{new Boolean(boolRet), cell};
	}
	
	//salva la larghezza delle colonne nel profilo dell'utente loggato
	public Vector saveColsSize(Request rq) throws SQLException{
		Vector v = null;
	
		rq.connessione.connect(rq.connessione.getDbStruttur());
			
		// trovo il documento della persona interna loggata
	
		Selezione uSelezione = new Selezione(rq.connessione);
		uSelezione.Search("[persint_loginname]="+rq.loginUser, null, "", 0, 0);
	
		int pDoc = rq.connessione.getBroker().getNumDoc(rq.connessione.getConnection(), rq.connessione.getDb(), uSelezione.getQueryResult(), 0);
	
		// cerco di lockarlo...
		XMLCommand theCommand = new XMLCommand(XMLCommand.LoadDocument, XMLCommand.LoadDocument_Lock, pDoc);
		String xresponse = rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.connessione.getDb(), theCommand.toString());
	
		// The lock code from the load response must go with the save, or with the re-lock after a
		// failed save.
		String loginUserLock = XMLCommand.getLockCode(xresponse);
	
		// cerco di leggerlo...
		String theContent = xresponse.substring(XMLCommand.getBstContentStartOffset(xresponse), XMLCommand.getBstContentStopOffset(xresponse));
	
		Document loginUserDocument = null;
	
		try {
			loginUserDocument = DocumentHelper.parseText(theContent);
		} catch(Exception e) {
			log.error("",e);
			throw new SQLException("Errore di parsing del documento");
		}
	
		Element root = (Element)loginUserDocument.selectSingleNode("/persona_interna");
		Element el = (Element)loginUserDocument.selectSingleNode("/persona_interna/profile[@applicationCode='"+this.specificAppCode+"']");
	
		if(el == null) {
			el = DocumentHelper.createElement("profile");
			el.addAttribute("applicationCode", specificAppCode);
			root.add(el);
		}
	
		Element pe = (Element)loginUserDocument.selectSingleNode("/persona_interna/profile[@applicationCode=\""+specificAppCode+"\"]/property[@name='colsSize']");
	
		if(pe == null) {
			pe = DocumentHelper.createElement("property");
			pe.addAttribute("name", "colsSize");
			el.add(pe);
		}
		pe.setText((this.colsSize.length()>0 ? this.colsSize : "*NHL*"));
	
		String xml = XmlReplacer.unmountXML(loginUserDocument,""); 
	
		// salvo il documento
		try {
			theCommand = new XMLCommand(XMLCommand.SaveDocument, XMLCommand.SaveDocument_Save, pDoc, xml, "persona_interna", "",loginUserLock);
			theCommand.encoding = this.encoding;
			rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.connessione.getDb(), theCommand.toString());
		} catch (SQLException e) {
			log.error("",e);
			// ripristino il locking sul documento ...
			theCommand = new XMLCommand(physDoc, loginUserLock);
			rq.connessione.getBroker().XMLCommand(rq.connessione.getConnection(), rq.connessione.getDb(), theCommand.toString());
			throw new SQLException("Errore durante il salvataggio per l'aggiornamento delle informazioni di accesso.");
		}
	
		rq.connessione.restoreConnect();
	
		return v;
	}
	
	public void doChecksOnTitles(XMLDocumento titlesToCheck)
	{
        // punto di estensione per modificare i titoli da una sottoclasse; qui non fa nulla
	}

	//Tolgo la colonna dei checkbox
	private Vector rimuoviColonnaCheckbox(Vector vCells){
		// Only when hideCheckbox is set, checkbox macro cells from index 1 onward are removed from
		// the passed Vector itself; the entry at index 0 is never checked.
		if ( hideCheckbox )
		{
			for(int j=1;j<vCells.size();j++) {
				String str = (String)vCells.get(j);
				if(str.startsWith("MACRO-macro-checkBox;")||str.startsWith("MACRO-macro-checkAll;")){
					vCells.remove(j);
				}
			}
			return vCells;
		}
		else return vCells;
	}
	/*
	 * Nasconde le colonne dei checkbox relative ai titoli.
	 */
	public void setNascondiCheckbox(boolean val){
		this.hideCheckbox = val;
	}
	
	/*
	 * Mostra tutti i titoli della selezione in un'unica pagina.
	 */
	public void setForzaPaginaUnica(boolean val){
		this.forzaPaginaUnica = val;
	}
}
