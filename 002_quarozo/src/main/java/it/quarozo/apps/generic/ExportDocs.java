/*
 * Exports a selection or a range of documents as XML, CSV or an HTML page of links. The doExport
 * methods check the export right that was fixed at construction. They then build an XML command
 * (setXMLCmd, with setBits and an optional <bst> XSL filter taken from the inclusion list, the
 * exclusion list or a URL), send it through the broker of connessione, and pass the file
 * references in the response to the optional ServerObserver. exportCSV runs the same kind of
 * command and loads the exported file. It gathers every distinct relative XPath into xPaths, sorts
 * these into the columns of xPathsSorted, and fills the shared lineV row for each visible
 * document. exportXML and exportDocLinks instead read each document of a QueryResult through
 * Selezione and Documento.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.broker.BinData;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExportDocs{

	/**
	 * Nothing in this class assigns it, so it stays empty and setXMLCmd leaves the fn attribute
	 * out for both doExport methods.
	 */
	private String sExpFileName="";
	/**
	 * Values for intTypeExp, read by setBst. EXP_ALL, or any value not listed, sends no <bst>
	 * filter. The other three choose where the XSL filter text comes from.
	 */
	public static final int EXP_ALL=0;
	public static final int EXP_WITH_INCLUSION=1;
	public static final int EXP_WITH_EXCLUSION=2;
	public static final int EXP_WITH_XSL_FILE=3;
	String informationUnit;
	ServerObserver observer = null;
	/**
	 * Supplies the broker, connection and db handle used by every command and query in this class.
	 */
	protected Connessione connessione = null;
	String nomePersonaUff;
	String codPersona;
	String specificAppCode;
	String specificDbCode;
	String personalRightsEnc;
	PersonalRights personalRights;

	/**
	 * Both lists stay null when a constructor without lists is used, which is why setBst checks
	 * for null before reading them.
	 */
	private Vector exclusionList = null;
	private Vector inclusionList = null;
	/**
	 * Set only by the constructors that take a URL string. Only the EXP_WITH_XSL_FILE mode reads
	 * it.
	 */
	private URL xslExportFilterUrl = null;
	/**
	 * Gate checked by doExportSelection and doExportRange before any command is sent.
	 */
	private boolean exportDocsRight = false;
	protected static Log log = LogFactory.getLogger(ExportDocs.class);
	private static final String CSV_SEPARATOR = ";";
	/**
	 * Joins the repeated values of one column inside lineV. VIRTUAL_NODE marks padding slots so
	 * that positions in a child column line up with its parent's slots. toCSVColumn turns both
	 * into their final text.
	 */
	private static final String TAB_SEPARATOR = "|ç|";
	private static final String REAL_TAB_SEPARATOR = " ";
	private static final String VIRTUAL_NODE = "_VIRTUAL_";

	/**
	 * The export right is computed once, here. Later changes to personalRights do not change
	 * exportDocsRight. The vectors are stored as given, so the caller and this object share them.
	 */
	public ExportDocs(Connessione connessione,Vector exclusionList,Vector inclusionList,String nomePersonaUff,String codPersona,String specificAppCode,String specificDbCode,String personalRightsEnc,PersonalRights personalRights)throws Exception{
		this.connessione=connessione;
		this.exclusionList=exclusionList;
		this.inclusionList=inclusionList;
		this.nomePersonaUff=nomePersonaUff;
		this.codPersona=codPersona;
		this.specificAppCode=specificAppCode;
		this.specificDbCode=specificDbCode;
		this.personalRightsEnc=personalRightsEnc;
		this.personalRights=personalRights;
		this.exportDocsRight=checkExportDocsRight();
	}

	/**
	 * new URL throws on a malformed string, so no instance is built. The lists stay null, so the
	 * inclusion and exclusion modes produce no filter.
	 */
	public ExportDocs(Connessione connessione,String xslExportFilterUrl,String nomePersonaUff,String codPersona,String specificAppCode,String specificDbCode,String personalRightsEnc,PersonalRights personalRights)throws Exception{
		this.connessione=connessione;
		this.xslExportFilterUrl= new URL(xslExportFilterUrl);
		this.nomePersonaUff=nomePersonaUff;
		this.codPersona=codPersona;
		this.specificAppCode=specificAppCode;
		this.specificDbCode=specificDbCode;
		this.personalRightsEnc=personalRightsEnc;
		this.personalRights=personalRights;
		this.exportDocsRight=checkExportDocsRight();
	}

	/**
	 * Grants the export right without checking any rights. The lists and URL stay null, so every
	 * mode behaves like EXP_ALL.
	 */
	public ExportDocs(Connessione connessione){
		this.connessione=connessione;
		this.exportDocsRight = true;
	}

	/**
	 * Grants the right without checking. Only EXP_WITH_XSL_FILE adds a filter, loaded from the
	 * given URL.
	 */
	public ExportDocs(Connessione connessione, String xslExportFilterUrl) throws Exception{
		this.connessione=connessione;
		this.xslExportFilterUrl= new URL(xslExportFilterUrl);
		this.exportDocsRight = true;
	}

	/**
	 * The key is the app code, the db code and a fixed suffix joined by "-". For app "A" and db
	 * "B" that gives "A-B-RIS29". The key must first pass testRight, and its boolean value then
	 * decides; otherwise the result is false.
	 */
	private boolean checkExportDocsRight(){
		Rights rights = new Rights();
		if (rights.testRight(this.personalRightsEnc,this.specificAppCode+"-"+this.specificDbCode+"-"+"RIS29")) {
			return this.personalRights.getBooleanValue(this.personalRightsEnc,this.specificAppCode+"-"+this.specificDbCode+"-"+"RIS29");
		} else
			return false;
	}

	/**
	 * Clears the same Vector the caller passed in, so the caller sees it empty too.
	 */
	public void clearExclusionList(){

		exclusionList.clear();
	}

	public void clearInclusionList(){

		inclusionList.clear();
	}

	/**
	 * Returns false without adding anything when the object was built without lists.
	 */
	public boolean addToInclusionList(String sElement){
		boolean bReturn = false;
		if (inclusionList!=null){
			inclusionList.add(sElement);
			bReturn = true;
		}

		return bReturn;
	}

	/**
	 * Reports the result of Vector.add.
	 */
	public boolean addToExclusionList(String sElement){
		boolean bReturn = false;
		if(exclusionList.add(sElement)){
			bReturn = true;
		}

		return bReturn;
	}

	/**
	 * intSelId is used only as the document count for observer progress. Because selId is passed
	 * as sel, setXMLCmd writes sel="..." instead of num and num2. Returns "" without contacting
	 * the broker when the right is missing.
	 */
	public String doExportSelection(String selId,Integer intSelId,Integer intTypeExp,Boolean boolAttachments)throws IOException,DocumentException,SQLException,Exception{
		log.debug("ExportDocs.doExportSelection(): selId: "+selId);
		log.debug("ExportDocs.doExportSelection(): intSelId: "+intSelId);
		log.debug("ExportDocs.doExportSelection(): intTypeExp: "+intTypeExp);
		log.debug("ExportDocs.doExportSelection(): boolAttachments: "+boolAttachments);
		log.debug("ExportDocs.doExportSelection(): exportDocsRight: "+this.exportDocsRight);
		String sRet = "";
		if(!this.exportDocsRight){
			log.error("ExportDocs.doExportSelection(): user doesn't have the export right!");
			return sRet;
		}
		int iDocs = intSelId.intValue();
		this.updateObserver(0);
		this.openStat(iDocs);

		log.info("ExportDocs.doExportSelection(): exporting selection \""+selId+"\" [sExpFileName: "+this.sExpFileName+", intTypeExp: "+intTypeExp+", boolAttachments: "+boolAttachments+"]");
		// "8" and "7" go out as the c and bits attributes. The empty range and fmode are omitted
		// from the command.
		sRet = this.exportDocs("8","7",sExpFileName,"","",selId,"",intTypeExp,boolAttachments);
		this.updateObserver(iDocs);
		// After this the observer's customData holds "PRINT_XML|" followed by an <exportfile>
		// element built from the response.
		this.setCustomData("PRINT_XML|",sRet);
		log.trace("ExportDocs.doExportSelection(): exported documents:\r\n\n"+sRet+"\n");

		return sRet;
	}

	/**
	 * intLast alone sets the progress total. A range from 11 to 20 opens the statistic with 20,
	 * not 10. The empty selection makes setXMLCmd write num and num2.
	 */
	public String doExportRange(Integer intFirst,Integer intLast,Integer intTypeExp,Boolean boolAttachments)throws IOException,DocumentException,SQLException,Exception{
		log.debug("ExportDocs.doExportRange(): intFirst: "+intFirst);
		log.debug("ExportDocs.doExportRange(): intLast: "+intLast);
		log.debug("ExportDocs.doExportRange(): intTypeExp: "+intTypeExp);
		log.debug("ExportDocs.doExportRange(): boolAttachments: "+boolAttachments);
		log.debug("ExportDocs.doExportRange(): exportDocsRight: "+this.exportDocsRight);
		String sRet = "";
		if(!this.exportDocsRight){
			log.error("ExportDocs.doExportRange(): user doesn't have the export right!");
			return sRet;
		}
		int iDocs = intLast.intValue();
		this.updateObserver(0);
		this.openStat(iDocs);
		sRet = this.exportDocs("8","7",sExpFileName,Integer.toString(intFirst.intValue()),Integer.toString(intLast.intValue()),"","",intTypeExp,boolAttachments);
		this.updateObserver(iDocs);
		this.setCustomData("PRINT_XML|",sRet);
		log.trace("ExportDocs.doExportRange(): exported documents:\r\n\n"+sRet+"\n");

		return sRet;
	}

	/**
	 * imposta il tracciato xml del dettagli "exportfile"
	 */
	private void setCustomData(String sOperation,String sRet){
		log.trace("setCustomData");

		String sRefFile="";
		String sRefAttach="";
		String sValue = "";

		// Takes the dval of the first dtl whose dtype is "file", and of the one whose dtype is
		// "info". A missing entry yields "".
		sRefFile = this.getDval(sRet,"file");
		sRefAttach = this.getDval(sRet,"info");

		// For a response holding dtype="file" dval="x" and no info entry, the value is <exportfile
		// pathFile="x" pathAttachments=""/>.
		sValue = "<exportfile pathFile=\""+sRefFile+"\" pathAttachments=\""+sRefAttach+"\""+"/>";

		// With no observer set, the value is only logged.
		if (observer!=null){
			observer.customData = sOperation+sValue;
		}
		log.trace("setCustomData return= "+sOperation+sValue);

	}

	/**
	 * Exceptions from building or sending the command propagate to the caller. The broker response
	 * is returned unparsed.
	 */
	private String exportDocs(String c,String bits,String fn,String num,String num2,String sel,String fmode,Integer intTypeExp,Boolean boolAttachments)throws IOException,DocumentException,SQLException,Exception{
		log.debug("ExportDocs.exportDocs(): export called with params [c="+c+", bits="+bits+", fn="+fn+", num="+num+", num2="+num2+", sel="+sel+", fmode="+fmode+", intTypeExp="+String.valueOf(intTypeExp.intValue())+", boolAttachments="+String.valueOf(boolAttachments.booleanValue())+"]");

		String sXMLCmd = setXMLCmd(c,bits,fn,num,num2,sel,fmode,intTypeExp,boolAttachments);
		String sRet = this.connessione.getBroker().XMLCommand(this.connessione.getConnection(),this.connessione.getDb(),sXMLCmd);

		log.trace("ExportDocs.exportDocs(): xml command's result:\r\n\n"+sRet+"\n");

		return sRet;
	}

	private String setXMLCmd(String c,String bits,String fn,String num,String num2,String sel,String fmode,int iTypeExp,boolean bAttachments) throws IOException,DocumentException,SQLException,Exception{
		// Trace: c="8", bits="7", empty fn, sel="S1", empty fmode, no attachments, EXP_ALL gives
		// <cmd c="8" bits="7" sel="S1"></cmd>. With an empty sel and range 1..5, it writes num="1"
		// num2="5" instead.
		String sRet = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"+"<cmd c=\""+c+"\""+this.setBits(bits,bAttachments)+(fn.length()>0?(" fn=\""+fn+"\""):"")+(sel.length()==0?(" num=\""+num+"\" num2=\""+num2+"\""):(" sel=\""+sel+"\""))+(fmode.length()>0?(" fmode=\""+fmode+"\""):"")+">"+this.setBst(iTypeExp)+"</cmd>";

		log.trace("ExportDocs.setXMLCmd(): xml command: "+sRet);

		return sRet;
	}

	/**
	 * With attachments, 1<<30 is added to the parsed bits: "7" becomes 1073741831. In that case
	 * bits must be numeric, or Integer.parseInt throws NumberFormatException. Without attachments,
	 * bits is copied as text.
	 */
	private String setBits(String bits,boolean bAttachments){
		log.trace("ExportDocs.setBits(): bits: "+bits);
		log.trace("ExportDocs.setBits(): bAttachments: "+bAttachments);
		String sRet = "";
		if(bAttachments){
			sRet = " bits=\""+String.valueOf((1<<30)+Integer.parseInt(bits))+"\"";
		}else{
			sRet	 = " bits=\""+bits+"\"";
		}
		log.trace("ExportDocs.setBits(): returning: "+sRet);

		return sRet;
	}

	/**
	 * Returns "" for EXP_ALL, for unknown modes, and when the chosen source is null or empty. In
	 * each of those cases the <cmd> element gets no child.
	 */
	private String setBst(int iTypeExp) throws Exception{

		String sRet = "";

		switch (iTypeExp){
			case ExportDocs.EXP_WITH_INCLUSION:{
				if(this.inclusionList!=null && this.inclusionList.size()>0)
					sRet =  "<bst>"+getXslInclusionList()+"</bst>";
				break;
			}
			case ExportDocs.EXP_WITH_EXCLUSION:{
				if(this.exclusionList!=null && this.exclusionList.size()>0)
					sRet = "<bst>"+getXslExclusionList()+"</bst>";
				break;
			}
			case ExportDocs.EXP_WITH_XSL_FILE:{
				if(this.xslExportFilterUrl!=null)
					sRet = "<bst>"+(new String(GenericUtils.loadResource(this.xslExportFilterUrl)))+"</bst>";
				break;
			}
		}

		log.trace("ExportDocs.setBst(): returning: "+sRet);
		return sRet;
	}

	/**
	 * Finds the first dtype="X", then the next "dval" after it, then returns the text between the
	 * next two double quotes. For <dtl dtype="file" dval="abc"/> and X="file" the result is "abc".
	 * It returns "" when either marker is absent.
	 */
	private String getDval(String sRspXW,String sDtypeVal){
		String sRet = "";
		String sSearch1 = "";
		String sSearch2 = "";
		String sCheck = "";
		int iCheck1 = 0;
		int iCheck2 = 0;
		int	iStart = 0;
		int iEnd = 0;

		log.trace("getDval");

		sSearch1 = "dtype=\""+sDtypeVal+"\"";
		sSearch2 = "dval";

		iCheck1 = sRspXW.indexOf(sSearch1);
		if(iCheck1 != -1){
			// The search starts past the dtype match, so a dval that appears earlier in the
			// response is ignored.
			iCheck2 = sRspXW.indexOf(sSearch2, iCheck1+sSearch1.length());
			if(iCheck2 != -1){
				sCheck = sRspXW.substring(iCheck2);
				iStart = sCheck.indexOf("\"")+1;
				iEnd = sCheck.indexOf("\"",iStart);
				sRet = sCheck.substring(iStart, iEnd);
			}
		}

		log.trace("getDval return= "+sRet+"\n");

		return sRet;
	}

	/**
	 * The stylesheet copies an element or attribute only when its name passes getTest.
	 * apply-templates sits inside xsl:if, so a node that fails the test is dropped together with
	 * its whole subtree.
	 */
	private String getXslInclusionList(){
		String sRet = "";

		String sStylesheetAttLst ="version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\"";
		String sOutputAttLst = "method=\"xml\" version=\"1.0\" encoding=\"iso-8859-1\" indent=\"yes\"";

		sRet =	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<xsl:stylesheet "+sStylesheetAttLst+" >"+
				"<xsl:output "+sOutputAttLst+" />"+
				"<xsl:template match=\"*|@*\" >"+
				"<xsl:if test=\""+getTest()+"\">"+
				"<xsl:copy>"+
				"<xsl:apply-templates select=\"node()|@*\"/>"+
				"</xsl:copy>"+
				"</xsl:if>"+
				"</xsl:template>"+
				"</xsl:stylesheet>";
		return sRet;
	}

	/**
	 * Builds an XPath test made of name()='...' terms joined by "or", taken from inclusionList. An
	 * empty list returns "".
	 */
	private String getTest(){
		String sRet = "";

		if(this.inclusionList.size()>0){
		    for(int i=0; i<this.inclusionList.size()-1;i++){
		    	if(i!=0)
		    		sRet += "or ";
		    	sRet += "name()=\'"+this.inclusionList.get(i).toString()+"\' ";
		    }
		}else {
			return sRet;
		}
		return sRet;
	}

	/**
	 * An identity template copies everything. A second, empty template matches the excluded names
	 * joined by "|". Under XSLT priority rules that more specific pattern wins over "*|@*", so
	 * matching nodes produce no output.
	 */
	private String getXslExclusionList(){
		String sRet = "";
		String sExclusionFields = getStringFromVector(this.exclusionList,"|");

		String sStylesheetAttLst ="version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:xw=\"http://www.3di.it/ns/xw-200203121136\"";
		String sOutputAttLst = "method=\"xml\" version=\"1.0\" encoding=\"iso-8859-1\" indent=\"yes\"";
		sRet  =	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<xsl:stylesheet "+sStylesheetAttLst+" >"+
				"<xsl:output "+sOutputAttLst+" />"+
				"<xsl:template match=\"*|@*\" >"+
				"<xsl:copy>"+
				"<xsl:apply-templates select=\"node()|@*\"/>"+
				"</xsl:copy>"+
				"</xsl:template>"+
				"<xsl:template match=\""+sExclusionFields+"\">"+
				"</xsl:template>"+
				"</xsl:stylesheet>";
		return sRet;
	}

	/**
	 * Joins the entries with the separator and no leading separator, and returns "" for an empty
	 * vector.
	 */
	private String getStringFromVector(Vector vSample,String sSeparatore){
		String sReturn = "";

		if(vSample.size()>0){
		    for(int i=0; i<vSample.size()-1;i++){
		    	log.trace("vSample.get("+String.valueOf(i)+")= "+vSample.get(i));
		    	if(i==0)
		        	sReturn += vSample.get(i).toString();
		    	else
		        	sReturn += sSeparatore+vSample.get(i).toString();
		    }
		}
		log.trace("vSample= "+vSample.toString());
		log.trace("getStringFromVector= "+sReturn);

		return sReturn;
	}

	/**
	 * The observer must not be null. customData is reset to empty, and it stays empty when a
	 * doExport method returns early for lack of the right.
	 */
	public void setObserver(ServerObserver observer)
	{
		this.observer = observer;

		observer.customData = new String("");

	}

	/**
	 * No-op without an observer, as are openStat and setObsStatus below.
	 */
	private void updateObserver(int nDoc)
	{
		if (observer!=null){
			observer.updateDoc(nDoc);
		}
	}

	private void openStat(int nStat)
	{
		if (observer!=null){
			observer.openStat(nStat);
		}
	}

	/**
	 * Replaces jobStatus with a new buffer instead of appending to it.
	 */
	private void setObsStatus(String status)
	{
		if (observer!=null){
			observer.jobStatus = new StringBuffer(status);
		}
	}

//esportazione in formato CSV
	public void exportCSV(String selRac, String klRac, Repertori repManager,
			String personalRightsEnc, String cod_sede, String codUff,
			String codPersona, String showdocUOR, PersonalRights personalRights,
			String specificAppCode, String specificDbCode, String groups, Vector fascicoliSpeciali,
			String mansioni, String multiSocieta) throws IOException, DocumentException, SQLException, Exception {
		log.debug("ExportDocs.exportCSV(): selRac: "+selRac);
		log.debug("ExportDocs.exportCSV(): klRac: "+klRac);
		log.debug("ExportDocs.exportCSV(): repManager: "+repManager);
		log.debug("ExportDocs.exportCSV(): personalRightsEnc: "+personalRightsEnc);
		log.debug("ExportDocs.exportCSV(): cod_sede: "+cod_sede);
		log.debug("ExportDocs.exportCSV(): codUff: "+codUff);
		log.debug("ExportDocs.exportCSV(): codPersona: "+codPersona);
		log.debug("ExportDocs.exportCSV(): showdocUOR: "+showdocUOR);
		log.debug("ExportDocs.exportCSV(): personalRights: "+personalRights);
		log.debug("ExportDocs.exportCSV(): specificAppCode: "+specificAppCode);
		log.debug("ExportDocs.exportCSV(): specificDbCode: "+specificDbCode);
		log.debug("ExportDocs.exportCSV(): groups: "+groups);
		log.debug("ExportDocs.exportCSV(): fascicoliSpeciali: "+fascicoliSpeciali);
		log.debug("ExportDocs.exportCSV(): mansioni: "+mansioni);
		log.debug("ExportDocs.exportCSV(): multiSocieta: "+multiSocieta);

		// Runs the selection query. elements is the number of documents it holds.
		QueryResult qr = this.connessione.getBroker().getQuery(this.connessione.getConnection(),this.connessione.getDb(), selRac);
		int docsTotali = qr.elements;
		log.info("ExportDocs.exportCSV(): got selection of "+docsTotali+" elements");

		if (klRac.length() > 0) // se eseguo una restrict
		{
			// preparo l'array degli elementi in klRac
			int index = 0;
			// The number of "}{" occurrences in klRac, halved, sizes the array of restricted
			// positions.
			int totSelezionati = 0;
			String separator = "}{";
			while ((index = klRac.indexOf(separator,index)) != -1) {
				totSelezionati++;
				index++;
			}

			totSelezionati = totSelezionati / 2;
			int[] arr = new int[totSelezionati];
			index = 0;
			for (int i=0;i<docsTotali;i++)
			{
				// Stores docsTotali - i for each position i whose "{i}" token appears in klRac.
				// With 10 documents, token {3} stores 7. Since i runs from 0 to docsTotali-1, the
				// stored values lie between 1 and docsTotali.
				if (klRac.indexOf("{" + Integer.toString(i) + "}") != -1)
				{
					int pos = docsTotali - i;
					arr[index++] = pos;
				}
			}

            // creo il queryResult per i documenti restricted
            qr = this.connessione.getBroker().addToQueryResult(this.connessione.getConnection(), this.connessione.getDb(), null, qr, arr);

            // The export command and the progress total below both use the restricted selection
            // from here on.
            selRac = qr.id;
           	docsTotali = qr.elements;
			log.info("ExportDocs.exportCSV(): 'klRac' is not empty --> restricted selection to "+docsTotali+" elements");
		}

		updateObserver(0);
		openStat(docsTotali);
		setObsStatus("Elaborazione preliminare dei documenti");

		log.info("ExportDocs.exportCSV(): sending xml command for xml export...");
		// Same command shape as the doExport methods: c "8", bits "7", no fn, sel=selRac, no <bst>
		// filter and no attachments.
		String sXMLCmd = this.setXMLCmd("8",Integer.toString(7),"","","",selRac,"",ExportDocs.EXP_ALL,false);
		log.debug("ExportDocs.exportCSV(): command for xml export is:\r\n\n"+sXMLCmd+"\n");

		String r = this.connessione.getBroker().XMLCommand(this.connessione.getConnection(), this.connessione.getDb(), sXMLCmd);
		log.debug("ExportDocs.exportCSV(): command's result is:\r\n\n"+r+"\n");

		log.info("ExportDocs.exportCSV(): loading xml export file...");
		// The dval of the response's "file" entry names the stored export that is loaded back
		// here.
		BinData binData = this.connessione.getBroker().getAttachData(this.connessione.getConnection(),this.connessione.getDb(),getDval(r,"file"),false);
		byte[] ba = binData.content;
// scorre fino al primo carattere nullo: i dati iniziano subito dopo
		int dataOffset = 0;
		// The content starts with a header that ends at the first zero byte, and the XML begins
		// right after it.
		while (ba[dataOffset] != 0)
			dataOffset++;

		log.info("ExportDocs.exportCSV(): parsing xml export file...");
		// dataOffset e' sul carattere nullo usato come separatore
		String xmlString =  new String(ba,dataOffset+1,binData.length);

		XMLDocumento exportedXml = new XMLDocumento(xmlString,0,true) ;

// rinomina la radice dell'export
		exportedXml.getRootElement().setName("xw_export");
		List<Element> docs = exportedXml.selectNodes("/xw_export/*");
		int counter = 1;
		log.info("ExportDocs.exportCSV(): processing "+docs.size()+" documents before csv conversion");
		for(Element doc: docs) {
			log.info("ExportDocs.exportCSV(): processing document "+counter+"/"+docs.size()+"...");
			// Runs before the hook and before path collection, so any nodes it adds also become
			// CSV columns.
			GenericUtils.inserisciCCFascicolo(this.connessione, doc,false);

			processDocBeforeCsvConversion(doc);

			log.info("ExportDocs.exportCSV(): extracting document's xpaths...");
            // Collects the element and attribute paths of this document into xPaths.
            this.visitaDoc(doc);

			this.updateObserver(counter);
			counter++;
		}

		log.info("ExportDocs.exportCSV(): sorting documents' xpaths...");
		// Insertion sort: each path goes in before the first larger entry by String.compareTo, so
		// [b, a, c] becomes [a, b, c]. Ascending order puts every path after its own prefix, and
		// buildCSVVectorRowFromDoc and getParents depend on that.
		for (int i=0;i<xPaths.size();i++) {
			String val = xPaths.get(i);
			boolean inserted = false;
			for (int j=0;j<xPathsSorted.size() && !inserted;j++) {
				String val1 = xPathsSorted.get(j);
				if (val.compareTo(val1) < 0)
				{
					xPathsSorted.add(j,val);
					inserted = true;
				}
			}
			if (!inserted)
				xPathsSorted.add(val);
		}

		// The progress count restarts from 0 for the writing phase.
		this.updateObserver(0);
		this.setObsStatus("Creazione del file CSV");

//		apro il file CSV
		log.info("ExportDocs.exportCSV(): creating csv file...");
		// The temp file is removed when the JVM exits. Its path is handed to the client in the
		// encrypted response.
		File tmpf = File.createTempFile("csv",".csv");
		tmpf.deleteOnExit();
		String path = tmpf.getPath();
		FileOutputStream fw = new FileOutputStream(path);
		log.debug("ExportDocs.exportCSV(): created temp file: "+tmpf.getAbsolutePath());

//		compongo il titolo
		String riga = "";
		// The header lists the sorted paths, each followed by ";", so every line ends with a
		// trailing separator.
		for (int i=0;i<this.xPathsSorted.size();i++) {
			riga += xPathsSorted.get(i)+CSV_SEPARATOR;
		}
		riga+="\n";
//		scrivo il titolo
		fw.write(riga.getBytes("utf-8"));

//		SCRIVO I DATI
		counter = 1;
		for(Element doc: docs) {
			log.info("ExportDocs.exportCSV(): exporting document "+counter+"/"+docs.size()+"...");
			// Separates this document from the exported tree before it is wrapped on its own.
			doc.detach();
			// One empty slot per column, because the row builder and getParents write and read
			// cells by column index.
			lineV = new Vector<>();
			for (int j=0;j<xPathsSorted.size();j++) {
				lineV.add("");
			}

			// An invisible document writes no line and does not advance the progress counter.
			if (buildCSVVectorRowFromDoc(new XMLDocumento(doc),repManager,
					personalRightsEnc,cod_sede,codUff,codPersona,showdocUOR,
					personalRights,specificAppCode,specificDbCode, groups, fascicoliSpeciali, mansioni,multiSocieta))
			{
//				compongo la riga
				riga = "";
				for (int j=0;j<lineV.size();j++) {
					riga += this.toCSVColumn(lineV.get(j))+CSV_SEPARATOR;
				}
				riga+="\n";
//				scrivo il documento nel file CSV
				fw.write(riga.getBytes("utf-8"));

				lineV = null;
				riga = null;
				this.updateObserver(counter);
				counter++;
			}
		}

		fw.flush();
		fw.close();

		// Mimics a broker response so that setCustomData's getDval finds the "file" entry. The
		// extension is removed, "local_" is prefixed, the result is encrypted, and ".csv" is
		// appended. "/tmp/csv1.csv" becomes encrypt("local_/tmp/csv1") + ".csv". With no "info"
		// entry, pathAttachments is empty.
		String response = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><rsp ack=\"1\" e=\"0\"><dtl dtype=\"file\" dval=\""+CryptoUtils.encrypt("local_"+path.substring(0,path.lastIndexOf("."))) + ".csv" +"\"/></rsp>";

		this.setCustomData("PRINT_XML|",response);

		log.info("ExportDocs.exportCSV(): csv export ended");
	}

	/**
	 * xPaths holds distinct relative paths in discovery order. xPathsSorted holds them in column
	 * order. lineV is the row of the document currently being written.
	 */
	private Vector<String> xPaths = new Vector<>();
	protected Vector<String> xPathsSorted = new Vector<>();
	private Vector<String> lineV;

	private void visitaDoc(Element el) {

//		esclusione dei metadata degli allegati dei documenti
		if (el.getName().equals("metadata") && el.getParent().getQualifiedName().equals("xw:file"))
			return;

		String path = el.getPath();
// toglie la parte fino a xw_export
		if (!path.equals("/xw_export")) {
			// 10 is the length of "xw_export/", so the substring starts just after it.
			path = path.substring( path.indexOf("xw_export/") + 10);
			if (xPaths.indexOf(path) == -1)
				xPaths.add(path);
		}
// scandisce gli attributi controllando la loro presenza
		List atts = el.attributes();
		for (int i=0;i<atts.size();i++) {
			Attribute att = (Attribute) atts.get(i);
			// xml:space attributes are not turned into columns.
			if (!att.getQualifiedName().equals("xml:space"))
			{
				path = att.getPath();
// toglie la parte fino a xw_export
				path = path.substring( path.indexOf("xw_export/") + 10);
				if (xPaths.indexOf(path) == -1)
					xPaths.add(path);
			}
		}

		List els = el.elements();
// visita tutti gli elementi figli
		for (int i=0;i<els.size();i++) {
			visitaDoc( (Element)els.get(i) );
		}
	}


	/**
	 * Costruisco il vector con i dati del documento
	 * @param xml documento esportato
	 * @return false se il documento non e' visibile all'utente
	 */
	private boolean buildCSVVectorRowFromDoc(XMLDocumento xml, Repertori repManager, String personalRightsEnc, String cod_sede, String codUff, String codPersona, String showdocUOR, PersonalRights personalRights, String specificAppCode, String specificDbCode, String groups, Vector fascicoliSpeciali, String mansioni, String multiSocieta) throws Exception
	{
		log.debug("ExportDocs.buildCSVVectorRowFromDoc(): building csv row from xml document...");
		log.debug("ExportDocs.buildCSVVectorRowFromDoc(): testing document visibility...");
		// The repertory manager is re-initialised from the encoded rights for every document
		// before visibility is tested.
		repManager.initializeByRights(personalRightsEnc);
		Rights rights = new Rights(repManager);

		boolean visible = rights.userCanSeeDoc(xml,
			 cod_sede,
			 codUff,
			 codPersona,
			 showdocUOR,
			 personalRights,
			 personalRightsEnc,
			 specificAppCode,
			 specificDbCode,
			 groups,
			 fascicoliSpeciali,
			 mansioni,
			 multiSocieta
		);

		// When the document is hidden, lineV keeps its empty cells and the caller skips the line.
		if(!visible){
			log.debug("ExportDocs.buildCSVVectorRowFromDoc(): this document is not visible. Skipping it...");
			return false;
		}

		// Column 0 is the first sorted path, the document root. Its text is kept only if something
		// remains after removing newlines, tabs and spaces.
		Element root = (Element) xml.selectSingleNode("//"+xPathsSorted.get(0));
		String rT = root.getText();
		String testVal = rT.replaceAll("[\n\t]","");
		testVal = testVal.replaceAll(" ","");
		if (testVal.length()>0)
			lineV.set(0, rT);

// 1 senza la radice di ogni FrammeWork
		for (int i=1;i<xPathsSorted.size();i++)
		{
			String xP = xPathsSorted.get(i);
			// verifico che il path esista nel documento
			if (xml.selectSingleNode(this.getXPathNamespaceCompatible(xP)) != null) {
				// The parent's column comes earlier in sorted order and is therefore already
				// filled, which getParents needs.
				int maxNum = getMaxNum(xml,xP);

				Vector els = getParents(xml,xP);

				String column = "";

				for (int j=0;j<els.size();j++) {
					Element el = (Element)els.get(j);

					// A padding slot in the parent propagates maxNum padding slots, so deeper
					// columns stay aligned.
					if (el == null)
					{
						for (int k=0;k<maxNum;k++)
							column+=TAB_SEPARATOR +VIRTUAL_NODE;
					}
					else
					{
						// Element column: one slot per same-named child, with whitespace-only text
						// blanked, padded up to maxNum. If parents have 2 and 1 <nome> children,
						// maxNum is 2 and the cell is "a|ç|b|ç|c|ç|_VIRTUAL_".
						if (xP.indexOf("@")==-1) {

							String elName = xP.substring( xP.lastIndexOf("/")+1 );
							if (elName.indexOf(":") != -1)
								elName=elName.substring(elName.indexOf(":")+1);

							List childs = el.elements(elName);
							for (int k=0;k<childs.size();k++)
							{
								Element child = (Element) childs.get(k);
								String val = child.getText();
								testVal = val.replaceAll("[\n\t]","");
								testVal = testVal.replaceAll(" ","");
								if (testVal.length() == 0)
									val = "";

								column+=TAB_SEPARATOR + val;
							}

							for (int k=childs.size();k<maxNum;k++)
							{
								column+=TAB_SEPARATOR+ VIRTUAL_NODE;
							}
						}
						else {
							// Attribute column: exactly one slot per parent, matching getMaxNum's
							// 1. A missing attribute gives "".
							String val;
							String attrName = xP.substring( xP.indexOf("@")+1);
							//se il nome dell'attibuto e' namespace compatible prendo l'ultima parte
							if(attrName.indexOf(":")!=-1)
								attrName = attrName.substring(attrName.indexOf(":")+1);

//							un primo controllo sull'attributo
							if (el.attribute(attrName) == null)
								val = "" ;
							else
							{
								val = el.attributeValue(attrName);
							}
							column += TAB_SEPARATOR + val;
						}
					}
				}
//				aggiusto la testa della stringa
				lineV.set(i,column.startsWith(TAB_SEPARATOR)?column.substring(TAB_SEPARATOR.length()):column);
			}
			else
			{
				lineV.set(i,"");
			}
		}

		log.debug("ExportDocs.buildCSVVectorRowFromDoc(): csv row built: "+lineV);

		return true;
	}

	protected void processDocBeforeCsvConversion(Element exportedDocRootEl)
	{
// stub
// puo' servire a modificare il documento restituito in export prima della costruzione del file CSV
	}

//	estrae l'array con i nodi di riferimento del path
	private Vector getParents(XMLDocumento xml, String xP) {

		int index = xP.lastIndexOf("/");
//		tutto il path senza l'ultima parte
		String prefix=xP.substring(0,index);

		List l = xml.selectNodes("//"+getXPathNamespaceCompatible(prefix));

//		ricavare il riferimento colonna contenente il parent
//		ora prendo il rifeimento alla colonna del parent
		String val = lineV.get(xPathsSorted.indexOf(prefix));

//		campo contenente i riferimenti ai nodi (vedi TAB)
		Vector v = Text.split(val,TAB_SEPARATOR);

// riutilizzo l'indice per scandire l'array di elementi
		index = 0;
//		ottengo l'array di nodi doppi
		for (int i=0;i<v.size();i++)
		{
			val = (String)v.get(i);
			if (val.equals(VIRTUAL_NODE))
				v.set(i,null);
// altrimenti imposto l'elemento
			else
			{
				v.set(i,l.get(index));
				index++;
			}
		}

		return v;
	}

	// calcola il numero massimo di figli omonimi sotto i nodi parent del path
	private int getMaxNum(XMLDocumento xml, String xP) {

//		se l'xpath riferisce un attributo il numero e' 1
		if (xP.indexOf("@") != -1)
			return 1;

		int index = xP.lastIndexOf("/");
//		tutto il path senza l'ultima parte (es. da pne.profisica.nome ottengo pne.profisica)
		String prefix=xP.substring(0,index);
//		NOME ELEMENTO
		String name = xP.substring(index+1);
		if (name.indexOf(":") != -1)
			name=name.substring(name.indexOf(":")+1);

//		Verifico per tutti i parent e prendo il max all'interno degli omonimi
		int max = 0;
		List l = xml.selectNodes("//"+getXPathNamespaceCompatible(prefix));
		for (int i=0;i<l.size();i++)
		{
			Element el = (Element)l.get(i);
			int m = el.elements(name).size();
			if (m > max)
				max = m;
		}

		return max;
	}

	/**
	 * Serve per trasformare un xpath in ingresso in un altro compatibile con un xml avente i namespace:
	 * il nodo /xw:file va cambiato cosi: /*[name()='xw:file']
	 */
	private String getXPathNamespaceCompatible(String xpath)
	{
		if (xpath.indexOf("xw:file")!=-1)
			return xpath.replaceAll("xw:file", "*[name()='xw:file']");
		else
			return xpath;
	}

	/** Utilizzata per creare la colonna del file csv
	 */
	private String toCSVColumn(String value)
	{
		// tolgo caratteri di a capo e tabulatori
	    value = value.replaceAll("[\n\t]"," ");
		// tolgo i nodi virtuali e metto un carattere spazio al posto del separatore "|ç|"
		value=XmlReplacer.replaceString(value,VIRTUAL_NODE,"");
		value=XmlReplacer.replaceString(value,TAB_SEPARATOR,REAL_TAB_SEPARATOR);
	    if (value.indexOf("\"") == -1 && value.indexOf(CSV_SEPARATOR) == -1)
	    	return value;
// devo toglere eventuali doppi apici " sostituendoli con 2
	    value = value.replaceAll("\"", "\"\"");
// metto tutto fra doppi apici "
	    return "\""+value+"\"";
	}

	/**
	 * Metodo che esegue l'export in xml.
	 * @param qr
	 * @param pnce nome della radice che contiene le <iu>, può essere un parent node
	 * @param xslFilterPath path dello stylesheet xslt da usare per filtrare i contenuti dei documenti esportati
	 * @param docUrl indirizzo url di un documento analogo alla url per il browsing, che viene appesa come elemento <doc_url> all'interno dell'xml esportato per ciascun documento di ogni modello
	 * @return un file xml col formato del modello prescelto, oppure nullo in caso di errore
	 */
	public String exportXML(QueryResult qr,String pnce,String xslFilterPath,String docUrl){
		// The opening tag gets its namespaces from XmlReplacer, while the closing tag below is the
		// plain pnce name.
		String res = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"+XmlReplacer.addNamespacesToIU("<"+pnce+">");
		Selezione selezione=new Selezione(this.connessione,qr);
		Documento doc=new Documento(selezione);
		log.debug("ExportDocs.exportDocsXml(): reading "+qr.elements+" docs of selection \""+qr.id+"\"...");
		try{
			for (int j=0;j<qr.elements;j++){
				log.debug("ExportDocs.exportDocsXml(): loading document "+j+"...");
				// With docUrl, each document is parsed so its nrecord can be read and a doc_url
				// element placed under its extra element. Without docUrl, the raw XML is appended.
				if (docUrl != null && docUrl.length()>0)
				{
					String xml = doc.getDoc(j).XML();
					String docRoot = XmlReplacer.getPrimaryNode(xml);
					log.debug("ExportDocs.exportDocsXml(): parsing document to add element '/"+docRoot+"/extra/doc_url'..." );
					XMLDocumento docXml = null;
					try {
						docXml = new XMLDocumento("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + xml);
					} catch (DocumentException e) {
						log.error("ExportDocs.exportDocsXml(): caught exception parsing document:\r\n"+xml+"\n",e);
						// A document that fails to parse makes the whole export return null.
						return null;
					}
					String nrecord = docXml.getAttributeValue("/" + docRoot + "/@nrecord");

					Element url = DocumentHelper.createElement("doc_url");
					// %NRECORD% is replaced with the record number and %PNE% with the document's
					// root name.
					String tmpUrl = docUrl.replaceAll("%NRECORD%",nrecord);
					tmpUrl = tmpUrl.replaceAll("%PNE%", docRoot);
					url.setText(tmpUrl);
					log.debug("ExportDocs.exportDocsXml(): adding element: <doc_url>" +url.getText()+ "</doc_url>...");
					docXml.insertElement(docRoot + ".extra.doc_url",url);
					res+=docXml.getStringDocument();
				}
				else
				{
					res+=doc.getDoc(j).XML();
				}
			}
			res+="</"+pnce+">";
			// The stylesheet is applied to the whole assembled document, and only when the path
			// ends in .xsl or .XSL. Any exception here or in the loop returns null.
			if (xslFilterPath != null && xslFilterPath.length()>0 &&
				(xslFilterPath.endsWith(".xsl") || xslFilterPath.endsWith(".XSL")))
			{
				log.debug("ExportDocs.exportDocsXml(): transforming result with stylesheet \""+xslFilterPath+"\"...");
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer engine = tf.newTransformer(new StreamSource(xslFilterPath));
				StringWriter sw = new StringWriter();
				StreamSource ss = new StreamSource(new StringReader(res));
				engine.transform(ss, new StreamResult(sw));
				log.debug("ExportDocs.exportDocsXml(): result transformed");
				res = sw.toString();
			}
		}catch(Exception ex){
			log.error("ExportDocs.exportDocsXml(): caught exception:",ex);
			return null;
		}
		return res;
	}

	/**
	 * Restituisce una pagina web contenente un elenco di link, uno per ogni url di documento,
	 * derivato dall'indirizzo docUrl col riferimento al nrecord sostituito a %NRECORD%
	 * e con l'indirizzo del modello sostituito a %PNE%
	 * @param qr
	 * @param docUrl indirizzo url di un documento analogo alla url per il browsing
	 * @return la pagina html, oppure nullo in caso di errore
	 */
	public String exportDocLinks(QueryResult qr,String docUrl){
		String res = "";
		if (docUrl != null && docUrl.length()>0)
		{
			try
			{
				Selezione selezione=new Selezione(this.connessione,qr);
				Documento doc=new Documento(selezione);
				log.debug("ExportDocs.exportDocLinks(): reading "+qr.elements+" docs of selection \""+qr.id+"\"...");
				for (int j=0;j<qr.elements;j++)
				{
					log.debug("ExportDocs.exportDocLinks(): loading document "+j+"...");
					String xml = doc.getDoc(j).XML();
					String docRoot = XmlReplacer.getPrimaryNode(xml);
					String nrecord = XmlReplacer.getAttribute(xml, docRoot, "nrecord");
					// Both a null and an empty nrecord count as missing.
					if (nrecord != null && nrecord.length()>0)
					{
						String tmpUrl = docUrl.replaceAll("%NRECORD%",nrecord);
						tmpUrl = tmpUrl.replaceAll("%PNE%", docRoot);
						log.debug("ExportDocs.exportDocLinks(): adding url: " + tmpUrl);
						res += "<a href=\""+escapeHtml(tmpUrl)+"\">"+escapeHtml(nrecord)+"</a><br/>";
					}
					else
						log.error("ExportDocs.exportDocLinks(): document "+j+" does not have a nrecord!\r\n"+xml+"\n");
				}
			}
			catch(Exception ex)
			{
				// Any failure while reading documents discards the partial page and returns null.
				log.error("ExportDocs.exportDocLinks(): caught exception:",ex);
				return null;
			}
			return "<html><head><title>Documents' urls export</title></head><body>"+res+"</body></html>";
		}
		else
			log.error("ExportDocs.exportDocLinks(): param. 'docUrl' is null or empty --> exiting!");

		return null;
	}

	/**
	 * Escapes the five characters that are special in HTML text and quoted attributes: & becomes
	 * &amp;, < becomes &lt;, > becomes &gt;, " becomes &quot;, and ' becomes &#39;.
	 */
	private static String escapeHtml(String s) {
		// The builder starts at the input length and grows as escapes are added.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
