/*
 * Prepares XML document strings for PDF output. checkHtmlContent takes named fields whose content
 * holds escaped HTML and unescapes it. It then normalizes the markup: attribute values get quotes,
 * missing LI end tags are added and tag names are lowercased. Each processed field is passed to
 * checkDocsOldLinks, which turns '<a "nrecord">' links into href links built from a URL template.
 * The whole result is then parsed as a well-formedness check, and the untouched input is returned
 * if the check fails. tableColumnCounter parses editor content and sets a cols attribute on each
 * table. All methods are static and share only the logger.
 */
package it.quarozo.apps.generic;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.List;

import org.dom4j.Element;

public class PrepareDocForPdf {

	/**
	 * Shared by every method; trace and error output includes whole documents.
	 */
	private static Log log = LogFactory.getLogger(PrepareDocForPdf.class);

	/** 
	 * Converts the escaped html content of the given fields into markup usable for the pdf.
	 * If the resulting document is not well-formed the original document is returned.
	 * @param docXml document to check
	 * @param htmlFieldsList names of the fields that may hold html content
	 * @param docUrl url template for links to other documents (%PNE%, %NRECORD%)
	 * @param removeEditorTag if true the jsEditorContent tags are removed
	 * @return
	 */
	public static String checkHtmlContent(String docXml, String[] htmlFieldsList, String docUrl, boolean removeEditorTag) {
		// A null docXml throws at the length check below; an empty string returns "" without any
		// parsing.
		log.trace("PrepareDocForPdf.checkHtmlContent(): \r\n" + docXml);
		String end_indx_str;
		String fieldStr;
		String strAttrVal;
		int indTagEnd;
		int indFieldEnd;
		int indTag;
		int indName;
		int indValue;
		int indexSpace;
		int ind = 0;
		int i; 
		int j;

		if (docXml.length() == 0)
			return "";

		// If a jsEditorContent tag appears anywhere, the document skips all field processing and
		// the final parse; at most the editor tags are stripped.
		if (docXml.indexOf("<jsEditorContent>") != -1) {
			// content produced by the editor
			if (removeEditorTag) {
				log.trace("PrepareDocForPdf.checkHtmlContent(): remove <jsEditorContent>");
				// removing <jsEditorContent> and </jsEditorContent>
				docXml = docXml.replaceAll("<jsEditorContent>", "");
				docXml = docXml.replaceAll("</jsEditorContent>", "");
				log.trace("PrepareDocForPdf.checkHtmlContent(): \r\n" + docXml);
			}
			return docXml;
		}

		// Fallback returned when a tag is left unclosed or the final parse fails, which discards
		// the changes made to every field.
		String oldDoc = docXml;

		//looking for primary node in document
		String docPne = XmlReplacer.getPrimaryNode(docXml);
		// %PNE% is filled in once here, so checkDocsOldLinks only has to substitute %NRECORD% for
		// each link.
		docUrl = XmlReplacer.replaceString(docUrl, "%PNE%", docPne);

		for (int k = 0; htmlFieldsList != null && k < htmlFieldsList.length; k++) {

			log.debug("PrepareDocForPdf.checkHtmlContent(): checking node \"" + htmlFieldsList[k] + "\"");
			// Only the first occurrence of each field is handled, and the prefix match also finds
			// longer names, so "<note" matches "<notes".
			indTag = docXml.indexOf("<" + htmlFieldsList[k]);
			indFieldEnd = docXml.indexOf(">", indTag +1);
			end_indx_str = "</" + htmlFieldsList[k];
			// The end tag is searched from the start of the document; the ind > indTag test
			// rejects an end tag that comes before the opening tag.
			ind = docXml.indexOf(end_indx_str);
			if (indTag != -1 && indFieldEnd != -1 && indFieldEnd > indTag &&
					ind != -1 && ind > indTag) {
				// Content between the opening tag's '>' and "</name"; for <body a="1">x</body>
				// this gives "x".
				fieldStr = docXml.substring(indFieldEnd + 1, ind);

				if (fieldStr.length() > 0) {
					String LCTS = fieldStr.toLowerCase();
					// The check is case-insensitive and looks only for a few escaped tag starts;
					// "&lt;u" also matches "&lt;ul".
					if (LCTS.indexOf("&lt;br") != -1 || LCTS.indexOf("&lt;p") != -1||
							LCTS.indexOf("&lt;table") != -1 || LCTS.indexOf("&lt;font") != -1 ||
							LCTS.indexOf("&lt;div") != -1 || LCTS.indexOf("&lt;strong") != -1 ||
							LCTS.indexOf("&lt;u") != -1 || LCTS.indexOf("&lt;ol") != -1 ||
							LCTS.indexOf("&lt;ul") != -1 || LCTS.indexOf("&lt;em") != -1) {

						//HTML content
						log.debug("PrepareDocForPdf.checkHtmlContent(): checking html content...");

						//ricerca html tag tra i dati
						int start_tag = 0;
						int end_tag = 0;

						// '&lt;' and '&gt;' are unescaped before the br/hr replacements, so those
						// replacements can match the real tags.
						fieldStr = fieldStr.replaceAll("&lt;","<"); // start-tag for html content
						fieldStr = fieldStr.replaceAll("&gt;",">"); // end-tag for html content
						fieldStr = fieldStr.replaceAll("&amp;nbsp;"," "); // space
						// Only the exact spellings <BR>, <br>, <HR> and <hr> are rewritten; mixed
						// case such as <Br> is left as it is.
						fieldStr = fieldStr.replaceAll("<BR>", "<br/>"); //break line
						fieldStr = fieldStr.replaceAll("<br>", "<br/>"); //break line
						fieldStr = fieldStr.replaceAll("<HR>", "<hr/>"); //horizontal rule
						fieldStr = fieldStr.replaceAll("<hr>", "<hr/>"); //horizontal rule

						// Removes the first xmlns:xw and xmlns:h declaration together with the
						// character before it. For ' xmlns:h="u"', the quote search starts at
						// indName + 9, just past the opening quote.
						String nsList[] = { "xw", "h" }; 
						for(j=0; j < nsList.length; j++) {
							indName = fieldStr.indexOf("xmlns:" + nsList[j] + "=\"");
							if(indName != -1) {
								indValue = fieldStr.indexOf("\"", indName + 8 + nsList[j].length());
								strAttrVal = fieldStr.substring(indName - 1, indValue + 1);
								fieldStr = XmlReplacer.replaceString(fieldStr, strAttrVal, "");
							}
						}

						// Each entry holds a tag name before '!' and attribute prefixes after it,
						// split on ';'. Matching is case-sensitive, which is why several tags are
						// listed in both cases.
						String tagList[] = {
								"FONT!face=;size=;color=",
								"P!align=;class=;dir=",
								"DIV!align=",
								"TABLE!cellSpacing=;cellPadding=;border=;align=",
								"SPAN!class=",
								"span!class=",
								"IMG!hspace=;align=;vspace=;border=;alt=",
								"BLOCKQUOTE!dir=",
								"h1!dir=",
								"H1!dir=",								
								"TD!id=",
								"td!id=",
								"OL!type=",
								"ol!type=",
								"UL!type=",
								"ul!type=",
								"LI!type=",
								"li!type="
						};

						for(i=0; i < tagList.length; i++) {
							String tagName = tagList[i].substring(0, tagList[i].indexOf("!"));
							String attrList[] = tagList[i].substring(tagList[i].indexOf("!") + 1).split(";");

							indTag = fieldStr.indexOf("<" + tagName);  
							while (indTag != -1) {  
								// The tag text taken below excludes the closing '>'.
								indTagEnd = fieldStr.indexOf(">", indTag + tagName.length() + 1);

								if (indTagEnd != -1)
									log.trace("TAG found: " + fieldStr.substring(indTag, indTagEnd));

								if (indTagEnd == -1) {
									// se non c'è tag di chiusura
									log.trace("TAG not closed: " + fieldStr.substring(indTag));
									// One unclosed listed tag aborts the whole method and returns
									// the original document.
									return oldDoc;
								}

								String tagStr = fieldStr.substring(indTag, indTagEnd);

								if(!tagStr.equals("")) {
									for(j=0; j < attrList.length; j++) { 
										// Only the first occurrence of each attribute prefix
										// inside the tag is checked.
										indValue = tagStr.indexOf(attrList[j]);
										if(indValue != -1) {
											// aggiungo "
											if(tagStr.charAt(indValue + attrList[j].length()) != '"') {
												// metto doppio apice prima del valore e alla fine se manca un apice
												indexSpace = tagStr.indexOf(" ", indValue + attrList[j].length());
												if (indexSpace == -1)
													indexSpace = tagStr.length();  
												tagStr = tagStr.substring(0, indValue + attrList[j].length()) + "\"" +
														tagStr.substring(indValue + attrList[j].length(), indexSpace) + "\"" +
														tagStr.substring(indexSpace, tagStr.length());
											}
										}
									} // ciclo for attributi	
									fieldStr = fieldStr.substring(0, indTag) + tagStr + fieldStr.substring(indTagEnd, fieldStr.length());
								}							
								// The search resumes at the old end offset. The tag only grew by
								// the inserted quotes and holds no '<', so the next match is still
								// a later tag.
								indTag = fieldStr.indexOf("<" + tagName, indTagEnd);
							}
						}
						String liste[] = { "OL", "UL" };
						for(i=0; i < liste.length; i++) {
							// Searching an uppercased copy finds list tags in any case.
							indTag = fieldStr.toUpperCase().indexOf("<" + liste[i]);
							while (indTag != -1) {
								// Here indTagEnd is the length of the opening tag including '>',
								// not an index; <OL type="1"> at 10 with '>' at 22 gives 13.
								indTagEnd = fieldStr.indexOf(">", indTag + 1) - indTag + 1;
								int indexLista = fieldStr.toUpperCase().indexOf("</" + liste[i] + ">", indTag + indTagEnd);
								// controllo sulla sintassi html
								if(fieldStr.substring(indTag+1).indexOf(">") > fieldStr.substring(indTag+1).indexOf("<")) {
									log.trace("Content of " + htmlFieldsList[k] + ": " + fieldStr);
									String strError = fieldStr.substring(indTag);
									log.trace("HTML TAG not closed: " + strError);
									return oldDoc;
								}

								if(indexLista == -1) {
									log.trace("Content of " + htmlFieldsList[k] + ": " + fieldStr);
									// se non c'è tag di chiusura
									String strError = fieldStr.substring(indTag, indTag + indTagEnd);
									log.trace("HTML TAG not closed: " + strError);
									return oldDoc;
								}
								String listaStr = fieldStr.substring(indTag, indTag + indTagEnd);
								// The list body between the opening tag and its closing tag.
								listaStr = fieldStr.substring(indTag + indTagEnd, indexLista);

								if (!listaStr.equals("")) {
									// Only uppercase <LI> without attributes is matched.
									int indexTagLi = listaStr.indexOf("<LI>");
									while (indexTagLi != -1) {
										int indTagLiEnd;
										int indexNextTagLi = listaStr.indexOf("<LI>", indexTagLi + 4);
										if(indexNextTagLi == -1)
											indexNextTagLi = listaStr.length();
										// If no </LI> lies between this <LI> and the next one, it
										// is inserted before the next one or at the end;
										// <LI>a<LI>b becomes <LI>a</LI><LI>b</LI>.
										indTagLiEnd = listaStr.substring(indexTagLi + 4, indexNextTagLi).indexOf("</LI>");
										if(indTagLiEnd == -1) {
											listaStr = listaStr.substring(0, indexNextTagLi) + "</LI>" + listaStr.substring(indexNextTagLi);
										}
										indexTagLi = listaStr.indexOf("<LI>", indexTagLi + 4);
									}	
									// Puts the repaired body back between the unchanged opening
									// and closing list tags.
									fieldStr = fieldStr.substring(0, indTag + indTagEnd) + listaStr + fieldStr.substring(indexLista, fieldStr.length());
								}		
								indTag = fieldStr.indexOf("<" + liste[i], indTag + indTagEnd);
							}
						}

						// ultimo passaggio: tutti i tag in minuscolo
						start_tag = 0;
						// Lowercases each tag's name, up to the first space or '>', and leaves
						// attributes as they are; <TABLE border="1"> becomes <table border="1">
						// and </LI> becomes </li>.
						while ((start_tag = fieldStr.indexOf("<", start_tag)) != -1) {
							end_tag = fieldStr.indexOf(">", start_tag + 1);
							if (end_tag == -1)
								break;
							indTag = fieldStr.indexOf(" ", start_tag + 1);
							if(indTag == -1 || indTag > end_tag) {
								fieldStr = fieldStr.substring(0, start_tag +1) + fieldStr.substring(start_tag +1, end_tag).toLowerCase() + fieldStr.substring(end_tag);
							}
							else {
								fieldStr = fieldStr.substring(0, start_tag +1) + fieldStr.substring(start_tag +1, indTag).toLowerCase() + fieldStr.substring(indTag);
							}
							start_tag = end_tag;
						}
					}
					else {
						//Plain text content
						log.debug("PrepareDocForPdf.checkHtmlContent(): checking text content...");			

						// html tag break <br>
						fieldStr = fieldStr.replaceAll("\r\n", "<br/>");
						fieldStr = fieldStr.replaceAll("\n", "<br/>");

						// When an anchor is present, every escaped bracket in the field is
						// unescaped, not only the anchor's.
						if(fieldStr.indexOf("&lt;A") != -1 || fieldStr.indexOf("&lt;a") != -1) {
							log.debug("anchors found in text content --> preparing tags for pdf...");
							fieldStr = fieldStr.replaceAll("&lt;", "<");
							fieldStr = fieldStr.replaceAll("&gt;", ">");
							fieldStr = fieldStr.replaceAll("<A", "<a");
							fieldStr = fieldStr.replaceAll("</A", "</a");
						}
					}
					// Always called with unescaped delimiters, so in plain text without anchors,
					// escaped links are not converted.
					fieldStr = checkDocsOldLinks(fieldStr, docUrl, false);
					// The splice uses offsets from the current docXml, and each later field is
					// searched again in the updated string.
					docXml = docXml.substring(0, indFieldEnd + 1) + fieldStr + docXml.substring(ind);			
				}
			}
		}

		//now testing if result document is well-formed
		try {
			// The parsed object is discarded; only whether parsing succeeds matters.
			new XMLDocumento(docXml);
		}
		catch(Exception e) {
			log.error("PrepareDocForPdf: caugth exception parsing document:\r\n" + docXml + "\r\n", e);
			docXml = oldDoc;
		}

		return docXml;
	}

	public static String transformEuroSymbol(String docXml) {
		// maps Windows-1252 code points (euro, curly quotes) to their Unicode equivalents
		String keyW = "&#x80;";

		// &#x80; is replaced first, so the next call receives only the &#x20AC; form.
		docXml = XmlReplacer.replaceString(docXml, keyW, "&#x20AC;");

		docXml = XmlReplacer.escapeEuroSymbol(docXml, "&#x20AC;");
		
		// Both curly single quotes become a straight apostrophe.
		docXml = XmlReplacer.replaceString(docXml, "&#x91;", "'");
		docXml = XmlReplacer.replaceString(docXml, "&#x92;", "'");

		// Both curly double quotes become a straight double quote.
		docXml = XmlReplacer.replaceString(docXml, "&#x93;", "\"");
		docXml = XmlReplacer.replaceString(docXml, "&#x94;", "\"");



		return docXml;
	}
	
	/**
	 * The selectNodes results are cast to List<Element>.
	 */
	@SuppressWarnings("unchecked")
	
	public static String tableColumnCounter(String docXml) {
		
		// Only documents containing editor content are parsed; anything else is returned
		// unchanged.
		if (docXml.length() != 0 && docXml.indexOf("<jsEditorContent>") != -1) {
			
			XMLDocumento doc;
			
			try {
				doc = new XMLDocumento(docXml);
			}
			catch(Exception ex){
				log.error("PrepareDocForPdf.tableColumnCounter(): caugth exception parsing document:\r\n" + docXml + "\n", ex);
				// On a parse failure the input is returned unchanged.
				return docXml;
			}
			
			
			// The absolute XPath selects editor nodes anywhere in the document.
			List<Element> editorElements = doc.getRootElement().selectNodes("//jsEditorContent");
			
			if (editorElements != null && editorElements.size() > 0) {
				
				log.debug("PrepareDocForPdf.tableColumnCounter(): found "+ editorElements.size() +" elements 'jsEditorContent'");
				
				for (int j = 0; j < editorElements.size(); j++) {
					
					// The descendant path also finds nested tables, and each one is counted on its
					// own.
					List<Element> tablesList = editorElements.get(j).selectNodes(".//table");
					
					if (tablesList != null && tablesList.size() > 0) {
						
						log.debug("PrepareDocForPdf.tableColumnCounter(): found "+ tablesList.size() +" elements 'table' in element " +
								"'jsEditorContent' number " + j);
						
						for (int k = 0; k < tablesList.size(); k++) {
							
							Element tab = tablesList.get(k);
							
							// Only rows that are direct children of tbody count, so a table with
							// tr directly under it gets no cols attribute.
							List<Element> rows = tab.selectNodes("./tbody/tr");
							
							if (rows != null && rows.size() > 0) {
								
								Element firstRow = rows.get(0);
								
								// The count uses only td cells of the first row, ignoring th and
								// colspan; three td cells give cols="3".
								List<Element> columns = firstRow.selectNodes("./td");
								
								if (columns != null && columns.size() > 0) {
									
									log.debug("PrepareDocForPdf.tableColumnCounter(): found "+ columns.size() +" columns in table number " + k);
									
									tab.addAttribute("cols", String.valueOf(columns.size()));
								} else {
									
									log.debug("PrepareDocForPdf.tableColumnCounter(): columns not found in table number " + k);
								}									
									
							} else {
								
								log.debug("PrepareDocForPdf.tableColumnCounter(): rows not found in table number " + k);
							}								

						}
							
					} else {
						
						log.debug("PrepareDocForPdf.tableColumnCounter(): elements 'table' not found in 'jsEditorContent' node number " + j);
					}						

				}					
					
			} else {
				
				log.debug("PrepareDocForPdf.tableColumnCounter(): elements 'jsEditorContent' not found in document:\r\n" + docXml + "\n");
			}
			
			// The document is reserialized even when no attribute was added.
			return doc.getStringDocument();
		}
		
		return docXml;
	}

	
	/**
	 * Rewrites each '<a "nrecord">text</a>' into '<a href="url">text</a>', taking url from docUrl
	 * with %NRECORD% replaced. Occurrences with no closing </a> or no '">' are left as they are.
	 */
	public static String checkDocsOldLinks(String field, String docUrl, boolean contentEscaped) {
		// i link ai doc passati nella forma <a "123455">oggetto del messaggio</a>
		// vengono convertiti nell'html link ai doc all'interno del .pdf
		
		String fieldLowerCase;
		int startTag, startTagLen, endTag, endNrec;
		String nrecord, descr;
		String tmpUrl;
		String charOpenTag, charCloseTag;
		
		// Chooses between plain and escaped tag delimiters.
		if (contentEscaped) {
			charOpenTag = "&lt;";
			charCloseTag = "&gt;";
		}
		else {
			charOpenTag = "<";
			charCloseTag = ">";
		}
		
		// Matching runs on a lowercase copy, and the offsets found are applied to field.
		fieldLowerCase = field.toLowerCase();
		startTag = fieldLowerCase.indexOf(charOpenTag + "a \"");
    	// Plain markup gives 4 ('<a "'), escaped markup gives 7 ('&lt;a "'); everything after this
    	// offset up to '">' is read as the record number.
    	startTagLen = charOpenTag.length() + 3;	// = length of '<a "' (include the blank)

    	while (startTag != -1) {
    		endTag = fieldLowerCase.indexOf(charOpenTag + "/a" + charCloseTag, startTag + 1);
        	if (endTag != -1) {
        		// For <a "123">Subj</a>: startTag 0, startTagLen 4, endNrec 7, so nrecord is "123"
        		// and descr runs from 9 to endTag 13, giving "Subj".
        		endNrec = fieldLowerCase.indexOf("\"" + charCloseTag, startTag + startTagLen);
        		if (endNrec != -1) {
        			nrecord = field.substring(startTag + startTagLen, endNrec);
        			
        			tmpUrl = XmlReplacer.replaceString(docUrl, "%NRECORD%", nrecord);
        			// The + 1 and charCloseTag length skip the closing quote and the delimiter
        			// after the record number.
        			descr  = field.substring(endNrec + charCloseTag.length() +1, endTag);
        			
        			log.debug("PrepareDocForPdf.checkDocsOldLinks(): converting '" + charOpenTag + "a \"" + nrecord + "\"" + charCloseTag +
        					descr + charOpenTag + "/a" + charCloseTag + "' in '" +
        					charOpenTag + "a href=\"" + tmpUrl + "\"" + charCloseTag +
        					descr + charOpenTag + "/a" + charCloseTag + "'...");
        			
        			// The skipped length covers the whole closing tag, e.g. 4 characters for
        			// "</a>".
        			field = field.substring(0, startTag) + charOpenTag + "a href=\"" + tmpUrl + "\"" + charCloseTag + 
        					descr + charOpenTag + "/a" + charCloseTag +
        					field.substring(endTag + charOpenTag.length() + 2 + charCloseTag.length());
        		}
        	}
        	// The lowercase copy must be rebuilt because field changed. Resuming at startTag + 1
        	// skips the rewritten link, since it reads '<a href' and does not match.
        	fieldLowerCase = field.toLowerCase();
        	startTag = fieldLowerCase.indexOf(charOpenTag + "a \"", startTag + 1);
    	}

    	return field;
	}


}
