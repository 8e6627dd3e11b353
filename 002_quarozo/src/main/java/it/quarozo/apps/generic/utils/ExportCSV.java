/*
 * Exports records to CSV bytes. The byte[] entry runs a query, returns null when nothing matches,
 * and sends the broker a command for the resulting selection. It reads the "file" value from the
 * reply and fetches that attachment. It skips the attachment's header up to the first zero byte
 * and passes the remaining XML on. The XML entry makes two passes over the root's child records.
 * The first finds each column group's maximum instance count. The second writes the header and
 * then one row per record, both in the same group, instance and derived-path order, so the columns
 * line up.
 */
package it.quarozo.apps.generic.utils;

import com.Ostermiller.util.ExcelCSVPrinter;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.broker.BinData;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ExportCSV {
	private static Log log = LogFactory.getLogger(ExportCSV.class);
	public ExportCSV() {
	}

	public byte[] exportToCSV(Connessione connessione, String query,	String[] xpaths, String[] labels) throws Exception {
		Selezione selezione = new Selezione(connessione);
		selezione.Search(query, null, "", 0, 0);
		// Check selezione e caclolo xsl
		if (selezione.getCount() == 0)
			return null;
		String sXMLCmd = setXMLCmd(selezione.getSelId(), getXslInclusionList(xpaths));
		String r = connessione.getBroker().XMLCommand(
				connessione.getConnection(),
				connessione.getDb(),
				sXMLCmd);
		BinData binData = connessione.getBroker().getAttachData(
   			 			connessione.getConnection(),
   			 			connessione.getDb(),
   			 			getDval(r, "file"),
   			 			false);
		
		byte[] ba = binData.content; 
		int dataOffset = 0;
		while(ba[dataOffset] != 0) dataOffset++;  // dataOffset is the position of the trailer (first 0)
		dataOffset++;
		String xml = new String(ba,dataOffset,binData.length);
		return exportToCSV(xml, xpaths, labels);
	}

	/**
	 * Finds dtype="<value>", then the next "dval" after it, and returns the text between the
	 * following pair of quotes. For example, dtype="file" dval="x" gives "x". The result is ""
	 * when either marker is missing.
	 */
	private String getDval(String sRspXW, String sDtypeVal) {
		// read the dval value for the dtype value defined in input
		String sRet = ""; 
		String sSearch1 = "", sSearch2 = "", sCheck = "";
		int iCheck1 = 0, iCheck2 = 0, iStart = 0, iEnd = 0;
		sSearch1 = "dtype=\"" + sDtypeVal + "\"";
		sSearch2 = "dval";
		iCheck1 = sRspXW.indexOf(sSearch1);
		if (iCheck1 != -1) {
			iCheck2 = sRspXW.indexOf(sSearch2, iCheck1 + sSearch1.length());		
			if(iCheck2 != -1)	{
				sCheck = sRspXW.substring(iCheck2);
				iStart = sCheck.indexOf("\"") + 1;
				iEnd = sCheck.indexOf("\"", iStart);
				sRet = sCheck.substring(iStart, iEnd);
			}
		}	
		return sRet;
	}

	/**
	 * Builds an XSLT stylesheet with a copy template guarded by a name() test built from the
	 * xpaths joined by '|'.
	 */
	private String getXslInclusionList(String[] xpaths)
	{
		String sRet = "", sStylesheetAttLst = "", sOutputAttLst = "", sExclusionFields = "";
		
		sStylesheetAttLst = "version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:xw=\"http://www.3di.it/ns/xw-200303121136\"";
		sOutputAttLst = "method=\"xml\" version=\"1.0\" encoding=\"iso-8859-1\" indent=\"yes\""; 
		sExclusionFields = getStringFromVector(xpaths);
		
		sRet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			 + "<xsl:stylesheet " + sStylesheetAttLst + " >"
			 + "<xsl:output " + sOutputAttLst + " />"
			 + "<xsl:template match=\"*|@*\" >"
			 + "<xsl:if test=\"name()='" + sExclusionFields + "'\">"
			 + "<xsl:copy>"
			 + "<xsl:apply-templates select=\"node()|@*\"/>"
			 + "</xsl:copy>"
			 + "</xsl:if>"
			 + "</xsl:template>"
			 + "</xsl:stylesheet>";
	
		return sRet;
	}
	
	/**
	 * For example, {"a","b"} gives "a|b", and an empty array gives "".
	 */
	private String getStringFromVector(String[] xpaths)
	{
		//returns a pipe separated string from a vector
		String s = "";
		for(int i=0; i < xpaths.length; i++)
			s += "|" + xpaths[i];
		return (s.length() > 0 ? s.substring(1) : "");
	}
	
	/**
	 * Builds the broker command that carries the selection id.
	 */
	private String setXMLCmd(String sel, String xslInclusionList)
	{
		String sRet = "";
		sRet = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><cmd c=\"8\" bits=\"7\" sel=\"" + sel + "\">"
				+ "</cmd>";
		
		log.debug("setXMLCmd:" + sRet);
		return sRet;
	}

	public byte[] exportToCSV(String xml, String[] xpaths, String[] labels) throws Exception {

		StringWriter sW = new StringWriter();
		ExcelCSVPrinter csvPrinter =  new ExcelCSVPrinter(sW);
		XMLDocumento xmlDocument = new XMLDocumento(xml);
		ColumnGroups columnGroups = new ColumnGroups(xpaths, labels);
		log.debug("columnGroups: " + columnGroups);
		List iuS = xmlDocument.getRootElement().elements();
		for(int i = 0; i < iuS.size(); i++) {
			columnGroups.updateMaxInstanceForPaths((Element)iuS.get(i));
		}
		log.debug("updated columnGroups: " + columnGroups);
		
		List groups = columnGroups.getGroups();
		printCSVHeader(groups, csvPrinter);
		for(int i = 0; i < iuS.size(); i++) {
			Element informationUnit = (Element)iuS.get(i);
			printCSVRow(informationUnit, groups, csvPrinter);
		}
		// Encodes as ISO-8859-1, so characters outside that charset become the encoder's
		// replacement byte.
		return sW.getBuffer().toString().getBytes("iso-8859-1");
		
	}

	/**
	 * For each group, selects the base nodes, or uses the record itself when the base is empty. It
	 * then emits maxInstance × derived-path cells. Cells are blank when the record has fewer
	 * matches or the attribute is missing. For example, with maxInstance 2, derived ["id",""] and
	 * one match, the row gets [id, text, "", ""].
	 */
	private void printCSVRow(Element informationUnit, List groups, ExcelCSVPrinter csvPrinter) throws Exception {
		//stampo la riga
		List row = new ArrayList();
		for(int k=0; k < groups.size(); k++) {
			ColumnGroup cG = (ColumnGroup)groups.get(k);
			String xPathBase = cG.getXpathBase();
			List els = null;
			if(xPathBase.length() > 0)
				els = informationUnit.selectNodes(xPathBase);
			else {
				els = new ArrayList();
				els.add(informationUnit);
			}
			int maxInstance = cG.getMaxInstance();
			for(int j=0; j < maxInstance; j++) {
				Element el = (j < els.size() ? (Element)els.get(j) : null);
				for(int z = 0; z < cG.getXpathsDerivedSize(); z++) {
					String val2 = "";
					if(el != null) {
						String derPath = cG.getXpathsDerivedAtIndex(z);
						if(derPath.length() == 0)
							val2 = el.getText();
						else if(el.attribute(derPath) != null)
							val2 = el.attributeValue(derPath);
					}
					row.add(val2);
				}
			}
		}
		log.debug("row: " + row);
		csvPrinter.writeln((String[])row.toArray(new String[]{}));
	}

	/**
	 * When maxInstance > 1, each label is suffixed with its instance number. For example, labels
	 * Id and Text with maxInstance 2 give "Id 1", "Text 1", "Id 2", "Text 2", matching the cell
	 * order in printCSVRow.
	 */
	private void printCSVHeader(List groups, ExcelCSVPrinter csvPrinter) throws Exception {
		//stampo l'header
		List row = new ArrayList();
		for(int k=0; k < groups.size(); k++) {
			ColumnGroup cG = (ColumnGroup)groups.get(k);
			int maxInstance = cG.getMaxInstance();
			for(int j=0; j < maxInstance; j++) {
				for(int z = 0; z < cG.getXpathsDerivedSize(); z++) {
					String label = cG.getLabelAtIndex(z);
					if(maxInstance > 1)
						label += " " + Integer.toString(j+1);
					row.add(label);
				}
			}
		}
		log.debug("header row: " + row);
		csvPrinter.writeln((String[])row.toArray(new String[]{}));
	}

}
