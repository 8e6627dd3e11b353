package it.quarozo.apps.generic.utils;

import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.IOException;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Classe di utilità per gestire appendice di documenti RTF
 *
 */
public class RtfMerge {
	/** logger */
	protected static final Log log = LogFactory.getLogger(RtfMerge.class);
	
	/** pezzo di rtf per il salto pagina */
	public static final String SALTO_PAGINA = "\\par \\page ";
	private static final String RTF_ENC_RELATIVE_CLASSPATH_PATH = "encoding_rtf.txt";
	private static Properties rtfEncConvTable = null;
	
	/** documento principale */
	private RtfDocument docMaster = null;
	/** lista dei documenti da inserire */
	private String[] docToMerge = null;
	/** mantiene il valore massimo degli id
	 * associati agli elementi \f all'interno della 
	 * fonttable */
	private int maxFontId = -1;
	/** ultima fonttable slave usata per estrarre il valore
	 * massimo degli id così da valorizzare maxFontId */
	private String lastSlaveFontTable = "";
	
	/** tags associati agli stili organizzati in tabelle */
	private String[] stylesTags = {"{\\s","{\\*\\cs","{\\ds"};
	private int maxStyleId = -1;
	private String lastSlaveStylesheetTable = "";
	
	private int maxListOverrideId = -1;
	
	/**
	 * Costruttore che mette a disposizione possibilità di 
	 * appendice di un solo documento e quindi richiama l'altro costruttore
	 * passando un array con all'interno un solo documento.
	 * 
	 * @param sDocMaster documento principale rtf al quale vogliamo attaccare 
	 * delle appendici
	 * @param sDocToMerge documento da attaccare all'appendice
	 */
	public RtfMerge(String sDocMaster, String sDocToMerge) {
		this(sDocMaster, new String[] {sDocToMerge});
	}
	
	/**
	 * Costruttore
	 *
	 * @param sDocMaster documento principale rtf al quale vogliamo attaccare 
	 * delle appendici
	 * @param sDocToMerge array di documenti da attaccare all'appendice
	 */
	public RtfMerge(String sDocMaster, String[] sDocToMerge) {
		docMaster = new RtfDocument(sDocMaster);
		docToMerge = sDocToMerge;
		
		//calcola il maxId (di fontable) del documento master
		maxFontId = getMaxId(docMaster.getFontTable(), "{\\f", null);
		
		//calcola il maxId (di stylesheet) del documento master
		String masterStylesheetTable = docMaster.getStylesheetTable();
		if (masterStylesheetTable != null && masterStylesheetTable.length() > 0) {
			for (int j=0; j<stylesTags.length; j++) {
				int maxId = getMaxId(masterStylesheetTable, stylesTags[j], null);
				if (maxId > maxStyleId) maxStyleId = maxId;
			}
		}
	}
	
	/**
	 * Ricerca il valore massimo degli id associati al tag 
	 * all'interno della tabella del documento rtf. 
	 * 
	 * @param table tabella
	 * @param tag tag da cercare per estrarre l'id
	 * @param optionalTagEnd tag opzionale di fine tag
	 * @return max id trovato
	 */
	private int getMaxId(String table, String tag,String optionalTagEnd) {
		// Each occurrence of tag yields one id: the text from the end of the tag up to the next
		// backslash, or up to optionalTagEnd if that comes first. For example, "{\f3\froman
		// Times;}" with tag "{\f" yields 3.
		int pos = -1;
		int maxId = -1;
		do {
			// The search restarts one character after the last match start. After pos is advanced
			// past the tag, the next search still finds every later occurrence.
			pos = table.indexOf(tag,pos+1);
			if (pos != -1) {
				pos = pos + tag.length();
				int pos2 = table.indexOf("\\",pos);
				if (optionalTagEnd != null && optionalTagEnd.length() > 0) {
					int posOTE = table.indexOf(optionalTagEnd,pos);
					if (posOTE != -1) {
						if (pos2 == -1 || posOTE < pos2) {
							pos2 = posOTE;
						}
					}
				}
				if (pos2 >= 0) {
					String idxString="";
					// A non-numeric id is logged and ignored. The method returns -1 when the table
					// contains no parsable id.
					try {
						idxString = table.substring(pos,pos2).trim();
						int idx = Integer.parseInt(idxString);
						if (idx > maxId) maxId = idx;
					} catch(NumberFormatException ex) {
						log.error("RtfMerge.getMaxId(): found a non-numeric id at char "+pos+" --> skip! [id: "+idxString+", table: "+table+"]");
					}
				} else {
					log.error("RtfMerge.getMaxId(): tag termination not found! [tag: "+tag+", optionalTagEnd: "+optionalTagEnd+", table starting from current pos: "+table.substring(pos)+"]");
				}
			}
		} while(pos != -1);
		return maxId;
	}
	
	/**
	 * Esegue il merge di tutti i documenti passati in sostituzione del contenuto di 
	 * <code>sPointToReplace</code>.
	 * 
	 * @param sPointToReplace testo da sostituire con appendici
	 * @return risultato della sostituzione
	 */
	public String merge(String sPointToReplace) {
		return this.merge(sPointToReplace, null);
	}
	
	/**
	 * Esegue il merge di tutti i documenti passati in sostituzione del contenuto di 
	 * <code>sPointToReplace</code>.
	 * 
	 * @param sPointToReplace testo da sostituire con appendici
	 * @param docSeparator separatore da inserire tra i documenti da appendere
	 * @return risultato della sostituzione
	 */
	public String merge(String sPointToReplace, String docSeparator) {
		String contentToMerge = "";

		log.info("RtfMerge.merge(): starting to merge "+docToMerge.length+" documents...");
		for (int j=0; j<docToMerge.length; j++) {
			log.debug("RtfMerge.merge(): examining document "+(j+1)+"/"+docToMerge.length+"...");
			if (docToMerge[j] != null && docToMerge[j].length() != 0) {
				contentToMerge += prepareMerge(docToMerge[j]);
				// No separator is added after the last array position. Skipped null or empty
				// documents add neither content nor a separator.
				if (docSeparator != null && docSeparator.length() > 0 && j != (docToMerge.length-1)) {
					contentToMerge += docSeparator;
				}
			} else {
				log.warn("RtfMerge.merge(): document "+(j+1)+" is null or empty --> skipping...");
			}
		}
	    log.info("RtfMerge.merge(): rtf merge ended");
		// The master is rebuilt from its updated tables only after every document has been
		// prepared, because each prepareMerge call changes those tables.
		return Text.replace(docMaster.toString(), sPointToReplace, contentToMerge);
	}
	
	/**
	 * Ricerca il blocco in docMaster e lo sostituisce con "$BLOCK_REPLACE$", 
	 * quindi applica le operazioni di merge rtf appendendo ad ogni occorrenza 
	 * di "$BLOCK_REPLACE$" uno dei docToMerge sostituendo il testo identificato da sPointToReplace 
	 * all'interno di "$BLOCK_REPLACE$"; infine applica i replace ricevuti come parametro 
	 * ed inizializza quindi il testo. 
	 * 
	 * @param sBlockName testo identificativo del blocco
	 * @param sPointToReplace testo da sostituire con il testo di docToMerge, da inserire poi nel blocco
	 * @param replTag matrice contenente 
	 * i testi da sostituire nel doc (seconda dimensione)
	 * per ogni documento da mergiare (prima dimensione)
	 * @param replVal matrice contenente 
	 * i testi con i quali sostituire i tag nel doc (seconda dimensione)
	 * per ogni documento da mergiare (prima dimensione)
	 * 
	 * @return rtf con append del doc ottenuto dal merge di tutti i contenuti
	 */
	public String mergeInBlock(String sBlockName, String sPointToReplace, String[][] replTag, String[][] replVal) {
		// This also removes the block from the master text, leaving $BLOCK_REPLACE$ where the
		// repeated copies will go.
		String blockContent = docMaster.remBlockToRepeat(sBlockName);
		String contentToMerge = "";
		String block = "";
		
		log.info("RtfMerge.mergeInBlock(): starting to merge "+docToMerge.length+" documents...");
		for (int j=0; j<docToMerge.length; j++) {
			log.debug("RtfMerge.mergeInBlock(): examining document "+(j+1)+"/"+docToMerge.length+"...");
			if (docToMerge[j] != null && docToMerge[j].length() != 0) {
				// replTag and replVal are indexed by document position, so both must have at least
				// as many rows as docToMerge. For a given j their rows must also be the same
				// length.
				block = applySubstitutions(blockContent, replTag[j], replVal[j]);
				// The merge point inside the block is written as $sPointToReplace$, with dollar
				// signs added here. merge() instead uses sPointToReplace exactly as given.
				contentToMerge += Text.replace(block, "$"+sPointToReplace+"$", 
											   prepareMerge(docToMerge[j]));
			}else{
				log.warn("RtfMerge.mergeInBlock(): document "+(j+1)+" is null or empty --> skipping...");
			}
		}
	    log.info("RtfMerge.mergeInBlock(): rtf merge ended");
		return Text.replace(docMaster.toString(), "$BLOCK_REPLACE$", contentToMerge);
	}

	/**
	 * Separa il blocco presente nel testo al blocco da ripetere
	 * 
	 * @param sDoc documento rtf
	 * @param blockName nome del blocco
	 * 
	 * @return result[0] = blocco da ripetere
	 * @return result[1] = documento vuoto (al posto del blocco ripetuto si trova $BLOCK_REPLACE$)
	 */
	private String[] removeBlockToRepeat(String sDoc, String blockName) {
		// The markers are $inizio_NAME$ and $fine_NAME$. The removed span covers both markers, and
		// only the text between them is returned as the block.
		int posStart = sDoc.indexOf("$inizio_"+blockName+"$");
		int posEnd = sDoc.indexOf("$fine_"+blockName+"$");
		
		// Adding blockName.length()+7 moves the end past "$fine_"+name+"$". For a block named
		// riga, "$fine_riga$" is 11 characters, which is 4+7.
		String blockContent = sDoc.substring(posStart,posEnd+blockName.length()+7);
		// Every identical copy of the block in the document is replaced by the single placeholder
		// that mergeInBlock later fills.
		sDoc = Text.replace(sDoc,blockContent,"$BLOCK_REPLACE$");
		
		// The start marker is name+9 characters long ("$inizio_" plus "$") and the end marker is
		// name+7. For riga that means 13 characters are stripped at the front and 11 at the back.
		blockContent = blockContent.substring(blockName.length()+9,(blockContent.length()-blockName.length()-7));

		return new String[]{blockContent,sDoc};
	}
	
	/**
	 * Sostituisce i replTag con replVal all'interno di blockContent.
	 * 
	 * @param blockContent blocco di testo in cui 
	 * vengono sostituiti i tag
	 * @param replTag testi da sostituire in blockContent
	 * @param replVal testi con i quali sostituire i tag in blockContent
	 * 
	 * @return blocco di testo con le sostituzioni dei replVal
	 */
	private String applySubstitutions(String blockContent, String[] replTag, String[] replVal) {
		
		for (int j=0; j<replTag.length; j++) {
			blockContent = Text.replace(blockContent, "$"+replTag[j]+"$", replVal[j]);
		}

		return blockContent;
	}
	
	/**
	 * Predispone il documento da inserire, eliminando le sezioni non necessarie
	 * al merge e settando i dati in base all'attuale fase di merge rispetto a 
	 * documento destinatario (quello da inserire) e documento master (quello che 
	 * riceve il merge).
	 * 
	 * @param docToBeInserted documento da inserire
	 * 
	 * @return risultato della pulitura del documento
	 */
	private String prepareMerge(String docToBeInserted) {
		// A document without an opening {\rtf1 group contributes nothing, so merge() still runs
		// and only the separator may be added for it.
		if (docToBeInserted.indexOf("{\\rtf1")==-1) {
			log.warn("RtfMerge.prepareMerge(): examined document is not a rtf file! Skipping...");
			return "";
		}
		
		//Toglie sezione header del doc da inserire
		docToBeInserted = removeComplexTag(docToBeInserted, "\\header")[1];
	
		//Toglie sezione footer del doc da inserire
		docToBeInserted = removeComplexTag(docToBeInserted, "\\footer")[1];	
		
		//Toglie sezione info del doc da inserire
		docToBeInserted = removeComplexTag(docToBeInserted, "\\info")[1];
		
		//comportamento particolare per la font table
		docToBeInserted = mergeFontTables(docToBeInserted);
		
		//comportamento particolare per la color table
		docToBeInserted = mergeColorTables(docToBeInserted);
		
		//comportamento particolare per la stylesheet table
		docToBeInserted = mergeStylesheetTables(docToBeInserted);

		//comportamento particolare per la list table
		docToBeInserted = mergeListTables(docToBeInserted);
		
		// List override ids are renumbered after the list table is appended. The \ls references in
		// the body are rewritten here, while the \listid values are carried over unchanged.
		docToBeInserted = mergeListOverrideTables(docToBeInserted);
		
		//Toglie tag /deftab e il suo valore
		docToBeInserted = removeSimpleTag(docToBeInserted, "\\deftab");
		
		//Toglie tag /paper e il suo valore
		docToBeInserted = removeSimpleTag(docToBeInserted, "\\paper");
        
		//toglie il tag \rtf1 e parentesi (anche la relativa parentesi di 
		//chiusura) associate così da accorpare solo l'interno di tale sezione
		//al documento principale.
		docToBeInserted = getComplexTag(docToBeInserted, "\\rtf1");   
		
        return docToBeInserted;
	}
	
	/**
	 * Rimuove tutti i tag del tipo \tag valore dalla stringa sDoc.
	 * 
	 * @param sDoc stringa da manipolare
	 * @param sTagName elemento da rimuovere
	 * 
	 * @return stringa manipolata
	 */
	private String removeSimpleTag(String sDoc, String sTagName) {
		int tagBegin = -1;
		// Each tag is removed together with its value up to and including the next space. A tag
		// with no space after it is left in place.
		while ((tagBegin =sDoc.indexOf(sTagName,tagBegin + 1))!=-1) {
			int tagEnd = sDoc.indexOf(" ",tagBegin);
			if (tagEnd != -1) {
				sDoc = sDoc.substring(0,tagBegin) + sDoc.substring(tagEnd+1);
			}
		}
		return sDoc;
	}
	
	/**
	 * Rimuove dalla stringa sDoc il tag sTagName con 
	 * tutto il contenuto all'interno delle parentesi 
	 * e le parentesi stesse associate al tag.
	 * 
	 * @param sDoc Stringa da manipolare
	 * @param sTagName Nome del tag da rimuovere
	 * 
	 * @return result[0] = contenuto del tag rimosso
	 * @return result[1] = stringa sDoc rimuovendo sTagName e il suo contenuto completo
	 */
	private String[] removeComplexTag(String sDoc, String sTagName) {
		return getRemoveComplexTag(sDoc, sTagName, true);
	}
	
	/**
	 * Ritorna il contenuto del primo tag sTagName presente in sDoc, 
	 * senza modificare sDoc. 
	 * 
	 * @param sDoc stringa da manipolare
	 * @param sTagName tag da ottenere
	 * 
	 * @return contenuto del tag
	 */
	private String getComplexTag(String sDoc, String sTagName) {
		return getRemoveComplexTag(sDoc, sTagName, false)[0];
	}
	
	/**
	 * Modifica o meno la stringa sDoc eliminando sTagName con 
	 * tutto il contenuto all'interno delle parentesi e le parentesi 
	 * stesse associate al tag in base al valore di remove.
	 * 
	 * @param sDoc Stringa da manipolare
	 * @param sTagName Nome del tag da rimuovere
	 * @param remove se vero sDoc viene manipolato eliminando sTagName
	 * 
	 * @return result[0] = contenuto del tag
	 * @return result[1] = sDoc rimuovendo sTagName e il suo contenuto completo
	 * o null a seconda di remove
	 */
	private String[] getRemoveComplexTag(String sDoc, String sTagName, boolean remove) {
		sTagName = "{"+sTagName;
		int tagBegin;
		String contenutoTag = null;
		// When remove is true this loop deletes every occurrence of the tag, and the returned
		// content is that of the last one removed. When remove is false it stops at the first
		// occurrence.
		while ((tagBegin = sDoc.indexOf(sTagName))!=-1) {
			// Brace counting starts just after "{"+tag with a depth of 1. Escaped braces are
			// counted like any other brace, and an unbalanced group runs past the end of the
			// string and throws.
			int tagEnd = tagBegin+sTagName.length()-1;
			int contoParentesi = 1;
			do {
				tagEnd++;
				char caratt = sDoc.charAt(tagEnd);
				if (caratt=='{') {
					contoParentesi++;
				}else if (caratt=='}') {
					contoParentesi--;
				}
			}
			while (contoParentesi != 0);
			// The content excludes the opening "{"+tag and the matching closing brace. The caller
			// rebuilds both when the table is written back.
			contenutoTag = sDoc.substring(tagBegin+sTagName.length(),tagEnd);
			
			if (remove) {
				sDoc	= sDoc.substring(0,tagBegin)+sDoc.substring(tagEnd+1);
			}else {
				break;
			}
		}
		return new String[]{contenutoTag,(remove ? sDoc : null)};
	}
	
	/**
	 * Estrae il contenuto tra parentesi 
	 * dal primo carattere "{" fino al primo carattere "}" successivo.
	 * 
	 * @param s stringa a cui togliere il tag
	 * @param doNotRemoveParenthesis su true non rimuove (dal 
	 * valore ritornato) la parentesi graffa aperta e quella
	 * chiusa.
	 * 
	 * @return result[0] = contenuto del tag
	 * @return result[1] = stringa s senza il tag
	 */
	private String[] extractEmptyNameTag(String s, boolean doNotRemoveParenthesis) {
		// Extraction ends at the first "}" and ignores nesting. Callers then fix the doubled-brace
		// forms.
		int tagBegin = s.indexOf("{");
		String contenutoTag = null;
		
		if (tagBegin!=-1) {
			int tagEnd = s.indexOf("}",tagBegin+1);
			
			if (tagEnd!= -1) {
				if (!doNotRemoveParenthesis) {
					contenutoTag = s.substring(tagBegin+1,tagEnd);
				}else {
					contenutoTag = s.substring(tagBegin,tagEnd+1);
				}
				s = s.substring(0,tagBegin)+s.substring(tagEnd+1);
			}
		}
		
		return new String[] {contenutoTag, s};
	}
	
	/**
	 * Estrae il contenuto del primo gruppo tra parentesi graffe, 
	 * tenendo conto delle parentesi annidate.
	 * 
	 * @param s testo da manipolare
	 * 
	 * @return result[0] = contenuto del gruppo (senza le parentesi esterne)
	 * @return result[1] = stringa s senza il gruppo
	 */
	private String[] extractEmptyNameComplexTag(String s) {
		int tagBegin = s.indexOf("{");
		String contenutoTag = null;
		
		if (tagBegin!=-1) {
			// This counts nested braces, so a style that contains inner groups is returned whole.
			int tagEnd = tagBegin;
			int contoParentesi = 1;
			do {
				tagEnd++;
				char caratt = s.charAt(tagEnd);
				if (caratt=='{') {
					contoParentesi++;
				}else if (caratt=='}') {
					contoParentesi--;
				}
			}
			while (contoParentesi != 0);
						
			contenutoTag = s.substring(tagBegin+1,tagEnd);
			
			s = s.substring(0,tagBegin)+s.substring(tagEnd+1);
		}
		return new String[]{contenutoTag, s};
	}
	
	/**
	 * Rimuove il primo tag del tipo {sTagName ...} con tutto 
	 * il suo contenuto.
	 * 
	 * @param s stringa da manipolare
	 * @param sTagName nome tag da ottenere
	 * 
	 * @return result[0] = contenuto del tag
	 * @return result[1] = testo pari a s senza il primo tag sTagName trovato
	 */
	private String[] removeFirstComplexTag(String s, String sTagName) {
		sTagName = "{"+sTagName;
		int tagBegin = s.indexOf(sTagName);
		String contenutoTag = null;
		
		if (tagBegin!=-1) {
			int tagEnd = tagBegin+sTagName.length()-1;
			int contoParentesi = 1;
			do {
				tagEnd++;
				char caratt = s.charAt(tagEnd);
				if (caratt=='{') {
					contoParentesi++;
				}else if (caratt=='}') {
					contoParentesi--;
				}
			}
			while (contoParentesi != 0);
						
			contenutoTag = s.substring(tagBegin+sTagName.length(),tagEnd);
			
			s = s.substring(0,tagBegin)+s.substring(tagEnd+1);
		}
		return new String[]{contenutoTag, s};
	}
	
	/**
	 * Merge il rtf slave nel master mergiando la tabella dei colori del 
	 * rtf slave. Restituisce lo slave privato di tale tabella.
	 * 
	 * @param docToBeInserted documento slave
	 * 
	 * @return slave con colortbl rimossa
	 */
	private String mergeColorTables(String docToBeInserted) {
		// The tag includes the first semicolon, which is the default color slot. Entry i of the
		// split list is therefore color id i+1 in \cf and \cb references.
		String[] res = removeComplexTag(docToBeInserted, "\\colortbl;");
		String clrtbl2Merge = res[0];
		docToBeInserted = res[1];
		
		if (clrtbl2Merge != null && clrtbl2Merge.length() != 0) {
	        //rimuove eventuali \r\n dalla color table del rtf slave
	        clrtbl2Merge = XmlReplacer.replaceString(clrtbl2Merge, "\r\n", "");
	        clrtbl2Merge = XmlReplacer.replaceString(clrtbl2Merge, "\n", "");
	        
	        //ricerca colori master
	        Vector masterColorTable = docMaster.getColorTable();
	        // When the master has no colors it takes the slave table as is. Since the positions
	        // match, the body references need no change.
	        if (masterColorTable == null || masterColorTable.size() == 0) {
		        //non ci sono colori nella tabella colori del master --> ne aggiunge 
		        //di conseguenza tutti quelli dello slave
	        	docMaster.setColorTable(clrtbl2Merge);
	        	return docToBeInserted;
	        }
	        
	        Vector slaveColorTable = Text.split(clrtbl2Merge, ";");
	        //rimuove le stringhe vuote generate dallo split del clrtbl2Merge
	        new RtfDocument().removeEmptyStrings(slaveColorTable);
	        log.trace("RtfMerge.mergeColorTables(): found "+slaveColorTable.size()+" colors in the slave color table");
	        int i, masterColorId;
	        String slaveColor;
	        
	        for (i=0; i<slaveColorTable.size(); i++) {
	            slaveColor = (String)slaveColorTable.get(i);
	            log.trace("RtfMerge.mergeColorTables(): examining color: "+slaveColor);
	            // Colors are matched by their exact text, such as "\red0\green0\blue0", after line
	            // breaks have been removed.
	            if ((masterColorId = masterColorTable.indexOf(slaveColor)) != -1) {
	            	log.trace("RtfMerge.mergeColorTables(): color already present in master color table");
	                //il colore c'e' gia' nella color table master
	            	if (masterColorId != i) {
	            		//cambia l'id del colore nel doc da integrare: l'id iniziale del colore 
	            		//e' la sua posizione nella color table del doc slave, mentre ora 
	            		//il colore va impostato alla sua posizione nella color table master
	            		docToBeInserted = changeColorId(docToBeInserted, i+1, masterColorId+1);
	            	}
	            }else{
	            	log.trace("RtfMerge.mergeColorTables(): adding color to master color table");
	                //bisogna aggiungere il colore alla color table master
	            	masterColorTable.add(slaveColor);
	                //in questo caso il colore va impostato alla sua posizione nella color table master
	            	docToBeInserted = changeColorId(docToBeInserted, i+1, masterColorTable.size());
	            }
	        }
	        docToBeInserted = Text.replace(Text.replace(docToBeInserted, "\\cf#", "\\cf"), "\\cb#", "\\cb");
	    }
		return docToBeInserted;
	}
	
	/**
	 * Mergia due tabelle dei font specificando casi particolari.
	 * 
	 * @param docToBeInserted documento da integrare
	 * 
	 * @return docToBeInserted modificato
	 */
	private String mergeFontTables(String docToBeInserted) {
		String[] result = removeComplexTag(docToBeInserted, "\\fonttbl");
		String fnttbl2Merge = result[0];
		
		if (fnttbl2Merge != null && fnttbl2Merge.length() != 0) {
			//Toglie sezione fonttable del doc da inserire
			docToBeInserted = result[1];
			
			//ricerca fonttable del master
	        String newMasterFontTable = docMaster.getFontTable();
			
			String fontable = fnttbl2Merge;
			String singleFont = null;
			String fMergeId, fMasterId, fMergeName, newId;
		
			//rimuove eventuali \r\n dalla fonttable
			fontable = XmlReplacer.replaceString(fontable, "\r\n", "");
			fontable = XmlReplacer.replaceString(fontable, "\n", "");
			
	        // Fonts are taken one {\f...} group at a time from a working copy. fnttbl2Merge stays
	        // unchanged, so id lookups and getNewFontId still see the full slave table.
	        do {
	        	String[] res = removeFirstComplexTag(fontable, "\\f");
	        	singleFont = res[0];
	        	fontable = res[1];
	        	
	        	if (singleFont != null) {
	        		singleFont = singleFont.trim();
	        		log.trace("RtfMerge.mergeFontTables(): examining font: "+singleFont);
	        		fMergeId = getFirstId(singleFont);
	        		// The name is everything after the id, including the font flags and the
	        		// trailing semicolon, so name matches compare the full definition text.
	        		fMergeName = singleFont.substring(fMergeId.length());
	        		log.trace("RtfMerge.mergeFontTables(): font id: "+fMergeId);
	        		log.trace("RtfMerge.mergeFontTables(): font name: "+fMergeName);
	        		if (isFontInTable(newMasterFontTable,fMergeName)) {
	        			//caso 1
	        			fMasterId = getFontIdForNameInTable(newMasterFontTable,fMergeName);
	        			log.trace("RtfMerge.mergeFontTables(): font already present in master font table with id: "+fMasterId);
	        			if (!fMasterId.equals(fMergeId)) {
	        				//Caso 1.1
	        				if (isFontIdInTable(fnttbl2Merge,fMasterId)) {
	        					//Caso 1.1.1
	        					newId = String.valueOf(getNewFontId(newMasterFontTable,fnttbl2Merge));
	        					log.trace("RtfMerge.mergeFontTables(): using new id: "+newId);
	        					//l'altro font slave con l'id del master prende il nuovo id nel doc da mergiare e nella fonttable slave ancora da esaminare
	        					docToBeInserted = changeFontIdInRtf(docToBeInserted,fMasterId,newId);
	        					fontable = changeFontIdInTable(fontable, fMasterId, newId);
	        					//Cambio id del font nel doc da mergiare
	        					docToBeInserted = changeFontIdInRtf(docToBeInserted,fMergeId,fMasterId);
	        				}else{
	        					//Caso 1.1.2
	        					log.trace("RtfMerge.mergeFontTables(): maintaining font id");
	        					//Cambio id del font nel doc da mergiare
	        					docToBeInserted = changeFontIdInRtf(docToBeInserted,fMergeId,fMasterId);
	        				}								
	        			}
	        		}else{
	        			// The name is new but the id is taken in the master, so a fresh id is used
	        			// and the font is appended under that id.
	        			if (isFontIdInTable(newMasterFontTable,fMergeId)) {
	        				//Caso 2.1
			        		newId = String.valueOf(getNewFontId(newMasterFontTable,fnttbl2Merge));
			        		log.trace("RtfMerge.mergeFontTables(): adding new font with id: "+newId);
			        		//Cambio id del font nel doc da mergiare
			        		docToBeInserted = changeFontIdInRtf(docToBeInserted,fMergeId,newId);
			        		//inserisco fMergeName con id newId in ft master
		        			newMasterFontTable = addFontInTable(newMasterFontTable,newId, fMergeName);
	        			}else{
	        				//Caso 2.2
	        				log.trace("RtfMerge.mergeFontTables(): adding new font maintaining its id");
	        				//inserisco fMergeName con id fMergeId in ft master
	        				newMasterFontTable = addFontInTable(newMasterFontTable,fMergeId, fMergeName);
		        		}					
					}
	        	}				
			}while (singleFont!=null);
	        // The table is written back once per inserted document. Later documents are then
	        // compared against the fonts added by earlier ones.
	        docMaster.setFontTable(newMasterFontTable);	        
		}
		return docToBeInserted;
	}
	
	private String mergeStylesheetTables(String docToBeInserted) {
		String[] result = removeComplexTag(docToBeInserted, "\\stylesheet");
		String stylesheetTbl2Merge = result[0];
		docToBeInserted = result[1];
		
		if (stylesheetTbl2Merge != null && stylesheetTbl2Merge.length() != 0) {
			//ricerca stylesheet table nel master
	        String masterStylesheetTbl = docMaster.getStylesheetTable();
	        // With no master stylesheet the slave styles are dropped, because the slave table has
	        // already been removed from the text.
	        if (masterStylesheetTbl == null || masterStylesheetTbl.length() == 0) return docToBeInserted;

	        String styleId = "";
	        String newStyleId = "";
	        String idType = "";
	        String stylesheetTbl = stylesheetTbl2Merge;
	        String singleStyle = null;
			
		
			//rimuove eventuali \r\n dalla stylesheettable
			stylesheetTbl = XmlReplacer.replaceString(stylesheetTbl, "\r\n", "");
			stylesheetTbl = XmlReplacer.replaceString(stylesheetTbl, "\n", "");
			
	        do {
	        	String[] res = extractEmptyNameComplexTag(stylesheetTbl);
	        	singleStyle = res[0];
	        	stylesheetTbl = res[1];
	        	
	        	if (singleStyle != null) {
	        		singleStyle = singleStyle.trim();
	        		log.trace("RtfMerge.mergeStylesheetTables(): examining style: "+singleStyle);
	        		
	        		// A style counts as present only when an identical {...} group already exists
	        		// in the master.
	        		if (masterStylesheetTbl.indexOf("{"+singleStyle+"}")==-1) {
	        			log.trace("RtfMerge.mergeStylesheetTables(): style not found in master stylesheet table. Checking style's id...");
	        			int pos;
	        			
	        			//se il tag è un \s | \*\cs | \ds vuol dire che c'è un id da cambiare e sostituire
	        			if (singleStyle.startsWith("\\s")) {
	        				//\sn
	        				idType = "\\s";
	        			}else if (singleStyle.startsWith("\\*\\cs")) {
	        				//\*\csn
	        				idType = "\\*\\cs";
	        			}else if (singleStyle.startsWith("\\ds")) {
	        				//\dsn
	        				idType = "\\ds";
	        			}else{
	        				//gli altri tipi di stile non vengono gestiti
	        				continue;
	        			}
	        			
	        			//cerca la fine dell'id di style
	        			pos = singleStyle.indexOf("\\", idType.length());
	        			if (pos!=-1) {
	        				//recupera id di style da cambiare se necessario
	        				styleId = singleStyle.substring(idType.length(), pos).trim();
	        				log.trace("RtfMerge.mergeStylesheetTables(): style's id: "+styleId);
	        				
	        				//se presente un altro stile con il medesimo id
	        				//bisogna rinumerare lo stile e sostituire l'id 
	        				//anche nel testo da inserire
	        				if (masterStylesheetTbl.indexOf(idType+styleId) != -1) {
	        					log.trace("RtfMerge.mergeStylesheetTables(): found a style with the same id in master stylesheet table");
	        					newStyleId = String.valueOf(getNewStyleId(stylesheetTbl2Merge));
	        					log.trace("RtfMerge.mergeStylesheetTables(): new style's id: "+newStyleId);
	        					
	        					//cambio nello stile recuperato il nuovo id
	        					singleStyle = Text.replace(singleStyle, idType+styleId+"\\", idType+newStyleId+"\\");
	        					singleStyle = Text.replace(singleStyle, idType+styleId+" \\", idType+newStyleId+" \\");
	        					singleStyle = Text.replace(singleStyle, idType+styleId+" ", idType+newStyleId+" ");
	        					//e nel testo da inserire se presente
	        					docToBeInserted = Text.replace(docToBeInserted, idType+styleId+"\\", idType+newStyleId+"\\");
	        					docToBeInserted = Text.replace(docToBeInserted, idType+styleId+" \\", idType+newStyleId+" \\");
	        					docToBeInserted = Text.replace(docToBeInserted, idType+styleId+" ", idType+newStyleId+" ");
	        				}
	        				
	        				log.trace("RtfMerge.mergeStylesheetTables(): adding style to master stylesheet table...");
	        				//aggiunge lo stile alla stylesheet table master
	        				masterStylesheetTbl = masterStylesheetTbl + "{" + singleStyle + "}";
	        			}else{
	        				log.warn("RtfMerge.mergeStylesheetTables(): style's id not found. Skipping style: "+singleStyle);
	        			}
	        		}else{
	        			log.trace("RtfMerge.mergeStylesheetTables(): style already present in master stylesheet table");
	        		}
	        	}
	        }while (singleStyle!=null);
	        
	        docMaster.setStylesheetTable(masterStylesheetTbl);
		}
		
		return docToBeInserted;
	}
	
	private String mergeListTables(String docToBeInserted) {
		//for doc to merge: ricerca list table
	    String[] result = removeComplexTag(docToBeInserted, "\\*\\listtable");
		String listTbl2Merge = result[0];
		docToBeInserted = result[1];
		
		if (listTbl2Merge != null && listTbl2Merge.length() != 0) {
			String masterListTbl;
			
			//ricerca list table nel master
	        masterListTbl = docMaster.getListTable();
	        if (masterListTbl == null || masterListTbl.length() == 0) {
	        	masterListTbl = "";
	        }
	        
	        //rimuove eventuali \r\n dalla listable
	        listTbl2Merge = XmlReplacer.replaceString(listTbl2Merge, "\r\n", "");
	        listTbl2Merge = XmlReplacer.replaceString(listTbl2Merge, "\n", "");
	        log.trace("RtfMerge.mergeListTables(): adding slave list table to master list table...");
	        // List tables are concatenated without renumbering \listid values.
	        String newMasterListTbl = masterListTbl+listTbl2Merge;
			
			docMaster.setListTable(newMasterListTbl);
		}
		
		return docToBeInserted;
	}
	
	private String mergeListOverrideTables(String docToBeInserted) {
		String[] result = removeComplexTag(docToBeInserted, "\\*\\listoverridetable");
		String listOverrideTbl2Merge = result[0];
		docToBeInserted = result[1];
		
		if (listOverrideTbl2Merge != null && listOverrideTbl2Merge.length() != 0) {
			String masterListOverrideTbl = docMaster.getListOverrideTable();
	        if (masterListOverrideTbl == null || masterListOverrideTbl.length() == 0) {
	        	masterListOverrideTbl = "";
	        }
	        //rimuove eventuali \r\n dalla listoverridetable
	        listOverrideTbl2Merge = XmlReplacer.replaceString(listOverrideTbl2Merge, "\r\n", "");
	        listOverrideTbl2Merge = XmlReplacer.replaceString(listOverrideTbl2Merge, "\n", "");
	        
	        // The master maximum is read only once. The counter then persists across all inserted
	        // documents, and is raised to the slave maximum so that no new id equals an old id
	        // still to be renamed.
	        if (maxListOverrideId < 0) maxListOverrideId = getMaxId(masterListOverrideTbl, "\\ls","}"); 
	        maxListOverrideId = Math.max(maxListOverrideId, getMaxId(listOverrideTbl2Merge, "\\ls","}"));
	        log.trace("RtfMerge.mergeListOverrideTables(): maxListOverrideId: "+maxListOverrideId);
	        
	        String singleList = null;
	        do {
	        	String[] res = extractEmptyNameTag(listOverrideTbl2Merge,true);
	        	singleList = res[0];
	        	listOverrideTbl2Merge = res[1];
	        	
	        	if (singleList != null) {
	        		// Some producers wrap each override in double braces, and this strips one of
	        		// them.
	        		if (singleList.startsWith("{{\\listoverride") && singleList.endsWith("}}")) {
	        			//a volte le parentesi sono doppie
	        			singleList = singleList.substring(1, singleList.length()-1);
	        		}else if (singleList.startsWith("{{\\listoverride") && singleList.endsWith("}")) {
	        			singleList = singleList.substring(1);
	        		}
	        		
	        		log.trace("RtfMerge.mergeListOverrideTables(): examining list: "+singleList);
	        		int start = singleList.indexOf("\\ls");
	        		if (start != -1) {
	        			int end = singleList.indexOf("\\", start+1);
	        			//a volte il tag della listoverride è:
	        			//{\listoverride\listid1663273282\listoverridecount0\ls70}
	        			//quindi senza backslash di seguito
	        			if (end == -1) {
	        				// An id can close the group directly, as in "\ls70}", so "}" also ends
	        				// it.
	        				end = singleList.indexOf("}", start+1);
	        			}
	        			if (end != -1) {
	        				String oldId = singleList.substring(start+3, end).trim();
	        				// Every override gets a new id, even when its old id is unused. If the
	        				// master maximum is 3 and the slave ids are 1 and 2, the first slave
	        				// override becomes \ls4.
	        				String newId = String.valueOf(++maxListOverrideId);
	        				log.trace("RtfMerge.mergeListOverrideTables(): newId: "+newId);
	        				
	        				//cambia nell'override rtf
	        				singleList = Text.replace(singleList, "\\ls"+oldId+"\\", "\\ls"+newId+"\\");
	        				singleList = Text.replace(singleList, "\\ls"+oldId+"}", "\\ls"+newId+"}");
	        				
	        				//cambia nel testo rtf
	        				docToBeInserted = Text.replace(docToBeInserted, "\\ls"+oldId+"\\", "\\ls"+newId+"\\");
	        				docToBeInserted = Text.replace(docToBeInserted, "\\ls"+oldId+"}", "\\ls"+newId+"}");
	        				
	        				masterListOverrideTbl = masterListOverrideTbl+singleList;
	        			}
	        		}
	        	}	        	
	        }while(singleList!=null);
	        //end loop extract/remove tags listoverrides
	        docMaster.setListOverrideTable(masterListOverrideTbl);
		}
		
		return docToBeInserted;
	}
	
	/**
	 * Aggiunge la definizione del font alla font table.
	 * 
	 * @param fontTable font table in cui aggiungere il font
	 * @param id id font
	 * @param name nome famiglia font
	 * 
	 * @return fontTable con aggiunta
	 */
	private String addFontInTable(String fontTable, String id, String name) {
		return fontTable + "{\\f"+id+name+"}";
	}
	
	/**
	 * Verifica che l'id id sia presente nella font table fontTable
	 * 
	 * @param fontTable font table
	 * @param id id font
	 * @return vero se l'id è presente nella table
	 */
	private boolean isFontIdInTable(String fontTable, String id) {
		// The id must be followed directly by a backslash. An entry written as "\f3 " with a space
		// after the id is not matched.
		if (fontTable.indexOf("\\f"+id+"\\")!=-1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Modifica nella stringa rtfString il vecchio id 
	 * con il nuovo id newId. 
	 * 
	 * @param rtfString codice rtf contenente il vecchio id
	 * @param oldId vecchio id
	 * @param newId nuovo id con cui sostituire il vecchio
	 * 
	 * @return rtfString con id cambiato
	 */
	private String changeFontIdInRtf(String rtfString, String oldId,String newId) {
		rtfString = XmlReplacer.replaceString(rtfString, "\\f"+oldId+"\\", "\\f"+newId+"\\");
		// Both forms, with the id followed by a backslash or by a space, are rewritten. Without
		// that check on the next character, "\f1" would also match the start of "\f12".
		rtfString = XmlReplacer.replaceString(rtfString, "\\f"+oldId+" ", "\\f"+newId+" ");
		
		return rtfString;
	}
	
	/**
	 * Modifica nella stringa fontTable il vecchio id 
	 * con il nuovo id newId. 
	 * 
	 * @param fontTable font table in cui cambiare l'id
	 * @param oldId vecchio id
	 * @param newId nuovo id
	 * 
	 * @return fontTable opportunamente manipolato
	 */
	private String changeFontIdInTable(String fontTable, String oldId,String newId) {
		// Only the backslash-terminated form is rewritten, since table entries are written as
		// {\fN\...}.
		fontTable = XmlReplacer.replaceString(fontTable, "\\f"+oldId+"\\", "\\f"+newId+"\\");
		
		return fontTable;
	}
	
	/**
	 * Verifica se il nome del font fontName è presente nella font table
	 * 
	 * @param fontTable font table
	 * @param fontName nome font
	 * 
	 * @return vero se nella font table è presente il font
	 */
	private boolean isFontInTable(String fontTable, String fontName) {
		// This matches the name followed by "}", meaning the last part of a table entry.
		if (fontTable.indexOf(fontName+"}")!=-1) {
			return true;
		}
		return false;
	}		
	
	/**
	 * Ritorna l'id associato al nome del font.
	 * 
	 * @param fontTable font table
	 * @param fontName nome del font associato all'id
	 * 
	 * @return id del font fontName
	 */
	private String getFontIdForNameInTable(String fontTable, String fontName) {
		int index = fontTable.indexOf(fontName+"}");
		String offset = "";
		
		if (index!=-1) {
			StringCharacterIterator sI = new StringCharacterIterator(fontTable,index);
			char c;
			// The id is collected backwards from the name to the nearest 'f'. A name that itself
			// ends in an 'f' before the match would change the result.
			while ((c = sI.previous()) != 'f') {
				offset = c + offset;
			}

			return offset;
		}
		
		return null;
	}
	
	/**
	 * Ritorna un id valido per un font che va inserito in un rtf senza 
	 * conflitti.
	 * 
	 * @param masterFontTable font table master
	 * @param fnttbl2Merge font table slave
	 * 
	 * @return id valido non usato nella master font table
	 */
	private int getNewFontId(String masterFontTable, String fnttbl2Merge) {
		int maxId = -1;
		
		// The slave's highest id is folded in only when a different slave table is seen. maxFontId
		// keeps growing across calls, so each returned id is greater than every id already handed
		// out.
		if (!lastSlaveFontTable.equals(fnttbl2Merge)) {
			lastSlaveFontTable = fnttbl2Merge;
			//allora i font dello slave vanno 
			//considerati nella valutazione
			maxId = getMaxId(fnttbl2Merge, "{\\f",null);
			if (maxId > maxFontId) maxFontId = maxId;
		}
		
		// maxFontId starts from the master's highest id in the constructor. If the master has ids
		// up to 5 and the slave up to 8, the next call returns 9.
		return ++maxFontId;		
		
	}
	
	/**
	 * Ritorna un id valido per uno stylesheet che va inserito 
	 * in un rtf senza conflitti.
	 * 
	 * @param styleTbl stylesheet table
	 *
	 * @return id valido non usato nello stylesheet
	 */
	private int getNewStyleId(String styleTbl) {
		int maxId = -1;
		
		// This follows the same rule as getNewFontId, covering all three style tags. maxStyleId
		// starts from the master stylesheet.
		if (!lastSlaveStylesheetTable.equals(styleTbl)) {
			lastSlaveStylesheetTable = styleTbl;
			for (int j=0; j<stylesTags.length; j++) {
				maxId = getMaxId(styleTbl, stylesTags[j], null);
				if (maxId > maxStyleId) maxStyleId = maxId;
			}
		}
		
		return ++maxStyleId;			
	}

	
	/**
	 * Ritorna il primo id contenuto in target, ovvero il testo 
	 * dall'inizio fino al primo backslash.
	 * 
	 * @param target target
	 * 
	 * @return id estratto
	 */
	private String getFirstId(String target) {
		String sId;
		// The target must contain a backslash after the id; otherwise substring throws.
		sId = target.substring(0,target.indexOf("\\"));
		return sId;
	}
	
	/**
	 * Modifica i valori del tipo "\cf"+oldId con "\cf#"+newId e "\cb"+oldId con "\cb#"+newId.
	 * Il carattere che segue l'id non deve essere una cifra, quindi ad esempio "\cf1" 
	 * non corrisponde all'inizio di "\cf12"; il "#" evita che un id gia' cambiato venga 
	 * cambiato di nuovo e va tolto dal chiamante al termine.
	 * 
	 * @param doc documento
	 * @param oldId vecchio colore
	 * @param newId nuovo colore
	 * 
	 * @return stringa passata con i colori aggiornati
	 */
	private String changeColorId(String doc, int oldId, int newId) {
		doc = doc.replaceAll("\\\\cf"+oldId+"(?![0-9])", "\\\\cf#"+newId);
		return doc.replaceAll("\\\\cb"+oldId+"(?![0-9])", "\\\\cb#"+newId);
	}
	
	/**
	 * Utility per la conversione dalla codifica della pagina di
	 * codice caratteri a quella unicode. <br>
	 * E' dotata di cache per evitare di ricaricare ogni volta
	 * la tabella dei caratteri di conversione.
	 * 
	 * @param rtfContent contenuto del file rtf da convertire
	 * @return contenuto rtf convertito
	 * @throws IOException 
	 */
	public static String convertRtfCodePageEncToUnicodeEnc(String rtfContent) throws IOException {
		// The table is loaded once and cached for all later calls. A missing resource makes the
		// load fail.
		if (rtfEncConvTable == null) {
			log.debug("RtfMerge.convertRtfCodePageEncToUnicodeEnc(): rtf encoding conversion table not loaded yet --> loading it...");
			rtfEncConvTable = new Properties();
			//il path e' relativo al classpath
			rtfEncConvTable.load(RtfMerge.class.getClassLoader().getResourceAsStream(RTF_ENC_RELATIVE_CLASSPATH_PATH));
			log.debug("RtfMerge.convertRtfCodePageEncToUnicodeEnc(): loaded rtf encoding conversion table is: "+rtfEncConvTable);
		}
		//a questo punto rtfEncConvTable e' caricato
		
		String cpEntity;
		String uEntity;
		
		Enumeration cpEntities = rtfEncConvTable.propertyNames();
		while (cpEntities.hasMoreElements()) {
			cpEntity = (String)cpEntities.nextElement();
			uEntity = rtfEncConvTable.getProperty(cpEntity);
			// Backslashes are doubled because each key is used as a regular expression and each
			// value as a replacement string. Any other regex characters in a key keep their
			// special meaning.
			cpEntity = cpEntity.replaceAll("\\\\", "\\\\\\\\");
			uEntity = uEntity.replaceAll("\\\\", "\\\\\\\\");
			
			// Replacements are applied in the table's enumeration order, so one entry's output can
			// be matched by a later key.
			rtfContent = rtfContent.replaceAll(cpEntity, uEntity);
		}
		
		return rtfContent;
	}
	
	/**
	 * Wrapper del documento rtf con metodi per
	 * manipolare il documento per questioni di
	 * merge
	 * 
	 */
	private class RtfDocument {

		private String document=null;
		private int fontTableOffset;
		
		private String fontTable=null;
		private Vector colorTable=null;
		
		private String fileTable=null;
		private String stylesheetTable=null;
		private String listTable=null;
		private String listOverrideTable=null;
		
		public RtfDocument() {}
		
		
		/**
		 * Costruttore.
		 * Scinde la struttura di un documento rtf 
		 * in varie tabelle se presenti e le rende quindi 
		 * disponibili e manipolabili.
		 * 
		 * @param doc documento rtf a cui applicare il 
		 * merge appendendo altri documenti
		 */
		public RtfDocument(String doc) {
			document = doc;
			
			// The offset is taken before any table is removed. toString puts all tables back at
			// this same point, in a fixed order.
			fontTableOffset = document.indexOf("{\\fonttbl");
			
			String[] res = removeComplexTag(document, "\\fonttbl");
			fontTable = res[0];
			document = res[1];
			//toglie eventuali \r\n dalla fonttable
			fontTable = XmlReplacer.replaceString(fontTable, "\r\n", "");
			fontTable = XmlReplacer.replaceString(fontTable, "\n", "");
			
			// Text without a file table leaves fileTable null, and toString then omits it.
			res = removeComplexTag(document, "\\*\filetbl");
			fileTable = res[0];
			document = res[1];
			
			//rimuove eventuali \r\n dalla filetable
			if (fileTable != null && fileTable.length() > 0) {
				fileTable = XmlReplacer.replaceString(fileTable, "\r\n", "");
				fileTable = XmlReplacer.replaceString(fileTable, "\n", "");
			}
			
			res = removeComplexTag(document, "\\colortbl;");
			document = res[1];
			//separa i singoli colori
			if (res[0] != null && res[0].length() > 0) {
				//rimuove eventuali \r\n dalla color table
				res[0] = XmlReplacer.replaceString(res[0], "\r\n", "");
				res[0] = XmlReplacer.replaceString(res[0], "\n", "");
				colorTable = Text.split(res[0], ";");
				this.removeEmptyStrings(colorTable);
			}
			
			res = removeComplexTag(document, "\\stylesheet");
			stylesheetTable = res[0];
			document = res[1];
			
			if (stylesheetTable != null && stylesheetTable.length() > 0) {
				//Toglie eventuali \r\n 
				stylesheetTable = XmlReplacer.replaceString(stylesheetTable,"\r\n","");
				stylesheetTable = XmlReplacer.replaceString(stylesheetTable,"\n","");
			}
			
			res = removeComplexTag(document, "\\*\\listtable");
			listTable = res[0];
			document = res[1];
			
			if (listTable != null && listTable.length() > 0) {
				listTable = XmlReplacer.replaceString(listTable,"\r\n","");
				listTable = XmlReplacer.replaceString(listTable,"\n","");
			}
			
			res = removeComplexTag(document, "\\*\\listoverridetable");
			listOverrideTable = res[0];
			document = res[1];
			
			if (listOverrideTable != null && listOverrideTable.length() > 0) {
				listOverrideTable = XmlReplacer.replaceString(listOverrideTable,"\r\n","");
				listOverrideTable = XmlReplacer.replaceString(listOverrideTable,"\n","");
			}
		}
		
		public String getFontTable() {
			return fontTable;
		}

		public void setFontTable(String fntTbl) {
			fontTable = fntTbl;
		}
		
		public Vector getColorTable() {
			return colorTable;
		}
		
		public void setColorTable(Vector clrTbl) {
			colorTable = clrTbl;
		}
		
		public void setColorTable(String clrTbl) {
			colorTable = Text.split(clrTbl, ";");
			this.removeEmptyStrings(colorTable);
		}

		public String getStylesheetTable() {
			return stylesheetTable;
		}

		public void setStylesheetTable(String styleshtTbl) {
			stylesheetTable = styleshtTbl;
		}
		
		public String getListTable() {
			return listTable;
		}

		public void setListTable(String listTbl) {
			listTable = listTbl;
		}

		public String getListOverrideTable() {
			return listOverrideTable;
		}

		public void setListOverrideTable(String listOvrTbl) {
			listOverrideTable = listOvrTbl;
		}

		/**
		 * Ricostruisce la stringa document rimettendo al suo
		 * posto le sottotabelle presenti (fonttable, colortable
		 * e via discorrendo)
		 * 
		 * @return document ricostruito come da rtf
		 */
		@Override
		public String toString() {
			//ricostruzione color table
			String colorTableStr = "";
			if (colorTable != null) {
		        for (int j=0; j<colorTable.size(); j++) {
		            colorTableStr += ((String)colorTable.get(j))+";";
		        }
			}			
						
			// The font table is always written, even when it was missing. Other tables are written
			// only when not null.
			return document.substring(0,fontTableOffset)+
					"{\\fonttbl"+fontTable+"}"+
					(fileTable != null ? "{\\*\filetbl"+fileTable+"}" : "")+
					(colorTable != null ? "{\\colortbl;"+colorTableStr+"}" : "")+
					(stylesheetTable != null ? "{\\stylesheet"+stylesheetTable+"}" : "")+
					(listTable != null ? "{\\*\\listtable"+listTable+"}" : "")+
					(listOverrideTable != null ? "{\\*\\listoverridetable"+listOverrideTable+"}" : "")+
					document.substring(fontTableOffset);
		}
		
		/**
		 * Rimuove le stringhe vuote presenti nel vettore
		 * passato come parametro.
		 * 
		 * @param v vettore da considerare
		 */
		public void removeEmptyStrings(Vector v) {
	        // The loop runs backwards so that removing an entry does not shift the indexes still
	        // to be visited.
	        for (int j=v.size()-1; j>=0; j--) {
	            String rgb = (String)v.get(j);
	            if (rgb.length()==0) {
	                v.remove(j);
	            }
	        }
	    }
		
		/**
		 * Richiama il metodo RtfMerge.removeBlockToRepeat(...)
		 * 
		 * @param blockName nome del blocco
		 * @return blocco
		 */
		public String remBlockToRepeat(String blockName) {
			String[] res = removeBlockToRepeat(document, blockName);
			document = res[1];
			return res[0];
		}
		
	} //end of RtfDocument class
	
} //end of public class RtfMerge
