package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.Hashtable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Inserisce un elemento 'jsEditorContent'
 * In ogni nodo dall'elenco passato.
 *
 */

public class PrepareDocForXhtml {
	
    private static Log log = LogFactory.getLogger(PrepareDocForXhtml.class);
    
    /**
     * Keys are the literal values of an HTML font size attribute, absolute or relative. For
     * example, "3" maps to 12pt and "+1" maps to 140%.
     */
    private static Hashtable fontSizes = new Hashtable();
    static {
        fontSizes.put("1", "7.5pt");
        fontSizes.put("2", "10pt");
        fontSizes.put("3", "12pt");
        fontSizes.put("4", "14pt");
        fontSizes.put("5", "18pt");
        fontSizes.put("6", "24pt");
        fontSizes.put("7", "36pt");
        fontSizes.put("-2", "80%");
        fontSizes.put("-1", "100%");
        fontSizes.put("+1", "140%");
        fontSizes.put("+2", "190%");
        fontSizes.put("+3", "250%");
        fontSizes.put("+4", "370%");
    }

    /**
	 * Controlla il contenuto dei nodi passati, inserisce dove serve un elemento
	 * 'jsEditorContent' e ne rende il contenuto compatibile con XHTML.
	 *
	 * @param docXml         il contenuto del documento da controllare
	 * @param nodeList       la lista dei nodi da controllare
	 * @param docUrl		 l'urlBase del documento da controllare
	 * @return il documento con i nodi aggiornati.
	 */
	public static String checkJsEditorContentNodes (String docXml, String[] nodeList, String docUrl) {
		
		// Empty input is returned as is. A null docXml throws here.
		if ( docXml.length() == 0 ) return docXml;
		
        XMLDocumento doc;
        
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): first phase check: calling PrepareDocForPdf.checkHtmlContent()...");
		docXml = PrepareDocForPdf.checkHtmlContent(docXml, nodeList, docUrl, false);
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): second phase check: inserting tables' container element...");
		docXml = insertTableContainer(docXml, nodeList);
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): third phase check: parsing document...");
        try {
          doc = new XMLDocumento(docXml);
        } catch (Exception ex) {
        	log.error("PrepareDocForXhtml.checkJsEditorContentNodes(): caugth exception parsing document:\r\n" + docXml + "\n", ex);
        	// On a parse failure the text returned already carries the changes from the first two
        	// phases, not the caller's original input.
        	return docXml;
        }
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): inserting elements 'jsEditorContent' where needed...");
		for ( int j = 0; j < nodeList.length; j++ ) {
			List editorNodes = doc.getRootElement().selectNodes("//" + nodeList[j]);
			for ( int k = 0; k < editorNodes.size(); k++ ) {
				Element eNode = (Element)editorNodes.get(k);
				Element jsEditorContentEl = (Element)eNode.selectSingleNode("./jsEditorContent");
				// An element that already holds a jsEditorContent child is left alone, so running
				// this again does not nest wrappers.
				if (jsEditorContentEl == null){
					//creo il nodo jsEditorContent solo se c'è un contenuto interno da mettere al suo interno
					List nodeContent = eNode.content();
					// Elements with no content get no wrapper.
					if (nodeContent.size() > 0){
						log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): inserting element 'jsEditorContent' in node '" + eNode.getName() + "'...");
						jsEditorContentEl = DocumentHelper.createElement("jsEditorContent");
						// The child list is taken before clearing and then moved as a whole into
						// the new element, which becomes the only child of eNode.
						eNode.clearContent();
						//metto il nuovo nodo js Editor come unico contenuto di eNode
						jsEditorContentEl.setContent(nodeContent);
						eNode.add(jsEditorContentEl);
					}
				}
			}
		}
		
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): xhtml check for nodes 'jsEditorContent'...");
		// This runs on every jsEditorContent in the document, including ones that already existed
		// or sit outside the listed nodes.
		List editorNodes = doc.getRootElement().selectNodes("//jsEditorContent");
		log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): found " + editorNodes.size() + " nodes...");
		for ( int j = 0; j < editorNodes.size(); j++ ) {
			 Element eNode = (Element)editorNodes.get(j);
			 log.debug("PrepareDocForXhtml.checkJsEditorContentNodes(): checking node " + j + " [xpath: " + eNode.getUniquePath() + "]...");
			 checkXhtmlContent(eNode);
		}
		
		return doc.getStringDocument();
	}
	
	/**
	 * Rewrites legacy HTML under eNode in place. font and u become span with CSS style, align on
	 * p/div becomes text-align, and table attributes are lowercased or turned into float.
	 */
	public static void checkXhtmlContent (Element eNode){
		List list;
		
		String face, color, size, style, newSize, align , cellPadding, cellSpacing;
		//sostituisco i nodi 'font' con nodi 'span' aggiungendo eventuale caratteristica di font e size
		log.debug("PrepareDocForXhtml.checkXhtmlContent(): 'font' elements' substitution with elements 'span'...");
		list = eNode.selectNodes(".//font");
		log.debug("PrepareDocForXhtml.checkXhtmlContent(): found " + list.size() + " 'font' nodes...");
		for ( int j = 0; j < list.size(); j++ ) {
			Element font = (Element)list.get(j);
			style = "";
			face = font.attributeValue("face");
			size = font.attributeValue("size");
			color = font.attributeValue("color");
			if ( (face != null) && (face.length() > 0) ) 
				style += "font-family: " + face + ";";
			if ( (size != null) && (size.length() > 0) ) { 
				newSize = (String)fontSizes.get(size);
				// A size not in the table, such as "8", falls back to 12pt.
				if ( newSize == null ) {
					log.warn("PrepareDocForXhtml.checkXhtmlContent(): strange font size [" + font.asXML() + "]");
					newSize = "12pt";
				}
				style += "font-size: " + newSize + ";";
			}
			if ( (color != null) && (color.length() > 0) ) 
				style += "color: " + color + ";";
			log.debug("PrepareDocForXhtml.checkXhtmlContent(): inserting <span style=\"" + style + "\">...");
			// In dom4j, a null value removes the attribute. The element keeps its children and
			// only the name changes.
			font.addAttribute("face", null);
			font.addAttribute("size", null);
			font.addAttribute("color", null);
			if ( style.length() > 0 )
				font.addAttribute("style", style);
			font.setName("span");
		}

		//sostituisco i nodi 'u' con nodi 'span' aggiungendo caratteristica di text-decoration: underline
		list = eNode.selectNodes(".//u");
		log.debug("PrepareDocForXhtml.checkXhtmlContent(): found " + list.size() + " 'u' nodes...");
		for ( int j = 0; j < list.size(); j++ ) {
			Element uEl = (Element)list.get(j);
			uEl.setName("span");
			// This overwrites any style the u element already had.
			uEl.addAttribute("style","text-decoration: underline;");
		}
		
		//in div o p, se ho l'attributo 'align' aggiungo 'text-align' nello style
		list = eNode.selectNodes(".//*[name()='p' or name()='div']");
		log.debug("PrepareDocForXhtml.checkXhtmlContent(): found " + list.size() + " 'p'/'div' nodes...");
		for ( int j = 0; j < list.size(); j++ ) {
			Element el = (Element)list.get(j);
			align = el.attributeValue("align");
			if ( (align != null) && (align.length() > 0) ) 
				el.addAttribute("style", "text-align: " + align + ";"); 
			el.addAttribute("align", null);
		}

		//sistemo gli attributi errati sulle table
		list = eNode.selectNodes(".//table");
		log.debug("PrepareDocForXhtml.checkXhtmlContent(): found " + list.size() + " nodes with attributes that must be checked...");
		for ( int j = 0; j < list.size(); j++ ) {
			Element table = (Element)list.get(j);

			//controllo prima gli attributi cellPadding, cellSpacing ed il loro CaseSensitive
			cellPadding = table.attributeValue("cellPadding");
			// The mixed-case attribute is copied to its lowercase name and the original is then
			// dropped. An empty value is dropped without being copied.
			if ( (cellPadding != null) && (cellPadding.length() > 0) ) 
				table.addAttribute("cellpadding", cellPadding); 
			table.addAttribute("cellPadding", null);
			cellSpacing = table.attributeValue("cellSpacing");
			if ( (cellSpacing != null) && (cellSpacing.length() > 0) ) 
				table.addAttribute("cellspacing", cellSpacing); 
			table.addAttribute("cellSpacing", null);
			
			//controllo poi che su eventuale 'align' sistemo accordemente lo style inserendo float...
			align = table.attributeValue("align");
			// Only left or right become a float, and the original case of the value is kept. Any
			// other align is simply removed.
			if ( (align != null) && (align.length() > 0) && ( (align.toLowerCase().equals("left")) || (align.toLowerCase().equals("right")) ) ) 
				table.addAttribute("style", "float: " + align + ";"); 
			table.addAttribute("align", null);
		}
	
	}


	/**
	 * Racchiude in un elemento 'ins' ogni tabella contenuta nei nodi dell'elenco nodeList
	 * @param docXml il contenuto del documento
	 * @param nodeList la lista dei nodi da controllare
	 * @return il documento con le tabelle racchiuse
	 */
	private static String insertTableContainer(String docXml, String[] nodeList) {
		int nodeStart;
		int nodeEnd;
		for (int i = 0 ; i < nodeList.length ; i++){
			String nodeName = nodeList[i]; 
			nodeStart = docXml.indexOf("<"+nodeName);
			while ( nodeStart != -1){
				// Only the first closing tag after the start is used, so with nested elements of
				// the same name just the text up to the inner close is rewritten.
				nodeEnd = docXml.indexOf("</"+nodeName+">", nodeStart);
				//se ho un nodo dall'elenco
				if (nodeEnd != -1){
					String elemContent = docXml.substring(nodeStart,nodeEnd);
					
					elemContent = XmlReplacer.replaceString(elemContent,"<table","<ins><table");
					elemContent = XmlReplacer.replaceString(elemContent,"</table>","</table></ins>");
					
					// Everything from the open tag up to, but not including, the closing tag is
					// replaced. The closing tag itself is kept.
					docXml = docXml.substring(0, nodeStart) + elemContent + docXml.substring(nodeEnd);
				
				}
				// The next search starts one character after the current match, so each occurrence
				// is visited once even though the string grew. Any tag whose name merely begins
				// with nodeName also matches this prefix search.
				nodeStart = docXml.indexOf("<"+nodeName, nodeStart + 1);
			}
		}
		return docXml;
	}


}
