/*
 * Imports and exports the thesaurus relations of a workspace through the Broker, using a text
 * format of bracketed attribute names, quoted parent terms and relation/child lines. Both
 * constructors first load the relation rules from the server into theDSP, then derive the direct
 * rule numbers and their inverses, which every insert and delete passes to the broker. The export
 * constructor also fixes the attribute list that esporta and exporta walk page by page. The import
 * constructor wraps the uploaded bytes, and run, as the thread body, parses them in importa,
 * replacing each attribute's relations, then reports through the observer and releases the
 * connection.
 */
package it.quarozo.apps.generic;

import com.tredi.extraway.ir.ThesaurusRule;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerObserver;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.ThsKey;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.SimpleOrderedHashtable;
import it.quarozo.util.Text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
* Thesaurus Importing Tool
*/

public class THTools extends Thread {
    protected static Log log = LogFactory.getLogger(THTools.class);
    
    /**
     * Charset for the term bytes sent to the broker and for all export output; esporta() decodes
     * with it too, so both directions match.
     */
    protected String encoding = "ISO-8859-1";

    /**
     * Output buffer of exporta; it is never cleared, so a further call appends to the text
     * returned by the previous one.
     */
    protected StringBuffer theExport = new StringBuffer();
    /**
     * HTML fragments describing rejected import lines; run shows them as the final warning, or a
     * completion message when the buffer is empty.
     */
    protected StringBuffer theErrors = new StringBuffer();
    
	protected Broker theBR;						// Broker
	protected int theCN;						// Connection
	protected String theDB;						// Workspace Name
	protected ByteArray2Text theFile = null;	// Import File
	protected ServerObserver theObserver = null;// Observer Object for status messages update
	protected int theObserverID = -1;
	/**
	 * One rule key per entry of theDSP, in enumeration order, each narrowed to a byte.
	 */
	protected byte[] theRelRulesDir = null;		// Da CFG
	/**
	 * Inverse rule number for the rule at the same position of theDSP, 0 where it could not be
	 * resolved; passed with every insert and delete.
	 */
	protected byte[] theRelRulesInv = null;		// Calcolate da theRelRulesDir
	protected String[] theAttrList = null;		// Attributes List
	protected SimpleOrderedHashtable theDSP = null;    // List of ThesaurusRule found in CFG (for validation use)
	
	
	// Constructors =======================================================
	/**
     * Thesaurus Importing Tool.<br>
	 */
	public THTools(Broker xBR, int xCN, String xDB, String xAL) {
		theBR = xBR;
		theCN = xCN;
		theDB = xDB;
		
		// The rule table must be loaded first: THGetRules and THGetInvRules both read theDSP, and
		// the inverse array takes its length from the direct one.
		THGetDSP();
		
		theRelRulesDir = THGetRules();
		theRelRulesInv = THGetInvRules(theRelRulesDir);

		// A null or empty list means every attribute linked in the thesaurus configuration;
		// otherwise a list such as "A,B" gives {"A","B"}.
		theAttrList = (xAL==null || xAL.length()==0) ? THGetAttr() : xAL.split(",");
	}
	
	/**
	 * Sets theFile, which importa reads, but not theAttrList, which the export methods loop over;
	 * the other constructor does the reverse.
	 */
	public THTools(Broker xBR, int xCN, String xDB, byte[] xFA, ServerObserver xOB, int xID) {	// Importer
		theBR = xBR;
		theCN = xCN;
		theDB = xDB;
		theObserver = xOB;
		theObserverID = xID;
		theFile = new ByteArray2Text(xFA);
		
		THGetDSP();
		
		theRelRulesDir = THGetRules();
		theRelRulesInv = THGetInvRules(theRelRulesDir);
	}
	
	// Methods =======================================================

    private void THGetDSP() {
        try {
	        // Each child of the rsp reply carries a dval of comma-separated fields; the rule is
	        // built from dval prefixed with "1," and stored under the text between the first and
	        // second commas.
	        XMLCommand theCommand = new XMLCommand(4, 2);
	        String dspInfo = theBR.XMLCommand(theCN, theDB, theCommand.toString());
	        Document dspDoc = DocumentHelper.parseText(dspInfo);
	        List l = dspDoc.selectNodes("/rsp/*");
            theDSP = new SimpleOrderedHashtable();
            for (int k = 0; k < l.size(); k++) {
                String dval = ((Element)l.get(k)).attributeValue("dval");
                if (dval != null && dval.length() != 0) {
                    int commaPos = dval.indexOf(",");
                    if (commaPos != -1) {
                        try {
                            // For dval "a,b,c" the key is "b"; a dval with only one comma makes
                            // the inner indexOf return -1, so substring throws and that entry is
                            // skipped with a debug log.
                            theDSP.put(dval.substring(commaPos + 1, dval.indexOf(",", commaPos + 1)), new ThesaurusRule("1," + dval));
                        } catch (Exception ex) {
                            log.debug("caught exception loading dsp information:", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("caught exception loading dsp information:", ex);
            // On failure an empty table is kept, so later lookups and array sizes see zero rules
            // rather than null.
            if (theDSP == null) theDSP = new SimpleOrderedHashtable();
        }
    }

	// Get Rel Number
	public int THGetRelNum(String rl) throws NumberFormatException {
	    // Linear search by rule name returning the parsed key, or -1 when no rule has that name,
	    // which THInsNewRel treats as an unknown relation; a non-numeric key throws
	    // NumberFormatException to the caller.
	    for (int k = 0; k < theDSP.size(); k++) {
	        if (((ThesaurusRule)theDSP.elementAt(k)).getName().equals(rl)) return Integer.parseInt(((ThesaurusRule)theDSP.elementAt(k)).getKey());
	    }
	    return -1;
	}

	// ======================================================
	// Get Rel Number for Inverse rule
	public int THGetRelNumInv(String rl) {
		// Looks up the rule stored under rl, then the rule stored under that rule's relation, and
		// parses its key; any missing entry or bad number yields 0.
		try {
		    // RelationName->RelationKey(Direct)->InverseRelationKey
		    return Integer.parseInt(((ThesaurusRule)theDSP.get(((ThesaurusRule)theDSP.get(rl)).getRelation())).getKey());
		} catch (Exception e) {
			log.error("caught exception THGetRelNumInv:");
		}
		return 0;
	}
	// ======================================================
	// Calculate the List of Inverse Rules
	private byte[] THGetInvRules(byte[] rel) {
		// Position k matches position k of theDSP, so the result lines up with the direct rule
		// array; each inverse number is narrowed to a byte.
		byte[] result = new byte[rel.length];
		for (int k=0; k < rel.length; k++) {
			try {
		        result[k] = (byte) THGetRelNumInv(((ThesaurusRule)theDSP.elementAt(k)).getName());
			} catch (Exception e) {
				log.error("caught exception THGetInvRules:",e);
				result[k] = 0;
			}
		}
		return result;
	}
	// =======================================================
	// Get the List of Direct (not inverse) Rules
	private byte[] THGetRules() {
	    // A key that fails to parse stops the loop, leaving that entry and all later ones 0, and
	    // the partly filled array is returned.
	    Enumeration regole = theDSP.elements();
	    byte[] theRules = new byte[theDSP.size()];
        int count = 0;
        ThesaurusRule curRule = null;
	    try {
	        while (regole.hasMoreElements()) {
	            curRule = (ThesaurusRule)regole.nextElement();
            	theRules[count++] = (byte)Integer.parseInt(curRule.getKey());
	        }
	        return theRules;
        } catch (Exception e) {
			log.error("caught exception THGetRules:",e);        
        }
	    return theRules;
	}	
	// =======================================================
	// Rimuove tutte le Relazioni di un Attributo
	public void THAttrRemove(String theKeyName) {
		ThsKey tmpKey = null;		// Chiave Corrente
		int theKeyNumber = THGetKeyNumber(theKeyName);
		int RelCounter = 0;			// Chiavi Contate
	
		log.trace("Start THAttrRemove");
		log.trace("["+theKeyName+"]");
		setWarning("<p>Start THAttrRemove ["+toHtml(theKeyName.toUpperCase())+"]<p>");
		
		try {
			// Deletes by re-reading the first key at the attribute name: after each delete the
			// next key moves to the head, and the loop ends when the head belongs to another
			// attribute number or the list is empty.
			Vector tmpVec = theBR.getThsKeys(theCN, theDB, "TABELLA", theKeyName, null, 0, 0, null, "", 1, 5, 0); 
			while ((tmpVec != null) && (tmpVec.size()>0)) {
				RelCounter++;
				setWarning("<p>Start THAttrRemove ["+toHtml(theKeyName.toUpperCase())+"] Counter: "+RelCounter+"<p>");
				
				tmpKey = (ThsKey) tmpVec.get(0);
				if (tmpKey.getKeyNumber()==theKeyNumber) {
					theBR.deleteThsKey(theCN, theDB, tmpKey, theRelRulesInv);
					tmpVec = theBR.getThsKeys(theCN, theDB, "TABELLA", theKeyName, null, 0, 0, null, "", 1, 5, 0);
				} else {
					// Attributo finito... Esci dal Ciclo
					tmpVec = null;
				}	
			}	
		} catch (Exception ex) {
			// A broker error ends the removal early and the remaining keys stay.
			log.error("Errore su THAttrRemove "+ex.toString());
		}
		log.trace("End THAttrRemove");
		// Clears the progress message set above.
		setWarning("");
	}
	
	// Restituisce il Nome della Relazione dato il Numero ================
	public String THGetRelName(int relNumber) {
		// Returns the name of the first rule whose key equals relNumber, "" when none does, and
		// null if a key is not numeric.
		String KN="";
		try {
		    Enumeration regole = theDSP.elements();
            while (regole.hasMoreElements() && KN=="") {
                ThesaurusRule curRule = (ThesaurusRule)regole.nextElement();
                if(Integer.parseInt(curRule.getKey())==relNumber){
                    KN=curRule.getName();
                }
            }
		} catch (Exception e) {
			return null;
		}
		return KN;
	}
	
	// Setta gli Attributi/Tabelle fra cui effettuare l'Esportazione
	private String[] THGetAttr() {
		String theAtt = "";
		String tmpXML = "";
		// Asks the server for the workspace configuration; only the text from the first <thesaurus
		// to the end of the last </thesaurus> (12 characters) is parsed.
		String theCMD = "<?xml version=\"1.0\" encoding=\"windows-1252\"?><cmd c=\"5\" bits=\"x11\" arc=\""+theDB+"\"></cmd>";
		try {
			tmpXML = theBR.XMLCommand(theCN, theDB, theCMD);
			
			tmpXML = tmpXML.substring(tmpXML.indexOf("<thesaurus"), (tmpXML.lastIndexOf("</thesaurus>")+12));

			XMLDocumento XD = new XMLDocumento(tmpXML);
			List theLis = XD.selectNodes("//th_link");
			for (int i=0;i<theLis.size();i++) {
				Element theEle = (Element)theLis.get(i);
				String theVal = theEle.attributeValue("th_key");
				if (theVal.length() != -1) {
					theAtt += theVal+"§";
				}
			}
        } catch (Exception ex) {
            log.error("caught exception loading dsp information:", ex);
        }
		// Names are joined with § and split here; if nothing was collected, "".split yields a
		// single empty name.
		return theAtt.split("§");
	}
	// ==============================================================================
	// Restituisce l'indice dell'Attributo Indicato
	public int THGetKeyNumber(String theKeyName) {
		int n = -1;
		try {
			// Returns -1 when the broker call fails; the export methods use -1 to report an
			// unknown attribute.
			n = theBR.keyString2ThsNumber(theCN, theDB, "TABELLA", theKeyName);
		} catch (Exception e) {
			log.error("getThsKeyNumber "+e.toString());
		}
		return n;
	}	
	// =======================================================
	public boolean THInsNewRel(String KN, String T1, String RL, String T2) {
		int IDRel = THGetRelNum(RL);
		int IDKey = THGetKeyNumber(KN);
		boolean IsFatto = true;
		// T1, RL and T2 must all be non-empty and RL a known rule; otherwise the four values go
		// HTML-escaped into theErrors and false is returned. A broker failure during insertion is
		// only logged, and the result stays true.
		if (!"".equals(T1) && !"".equals(RL) && !"".equals(T2) && IDRel != -1) {
			try {
				ThsKey tmpKey = new ThsKey(IDKey, T1.getBytes(encoding), IDRel, -1, T2.getBytes(encoding));
				theBR.insertThsKey( theCN, theDB, tmpKey, theRelRulesInv);
				log.trace("\""+KN+"\"");
				log.trace(T1+" ["+RL+"] "+T2);
			} catch (Exception e) {
				log.error("ThsKey / insertThsKey "+e.toString());
			}
		} else {
			theErrors.append("KN=["+toHtml(KN)+"]<br/>\r\n");
			theErrors.append("T1=["+toHtml(T1)+"]<br/>\r\n");
			theErrors.append("RL=["+toHtml(RL)+"]<br/>\r\n");
			theErrors.append("T2=["+toHtml(T2)+"]<br/>\r\n<br/>\r\n");
			log.error("Impossibile inserire ThsKey - Parametro assente");
			log.error("T1=["+T1+"]");
			log.error("RL=["+RL+"]");
			log.error("T2=["+T2+"]");
			IsFatto = false;
		}
		return IsFatto;
	}
	// =======================================================
	// GET ary key
	private java.util.Vector THGetKeys(String Attributo) {
		Vector v = null;
		try {
			// Reads keys starting at the attribute name; null on broker error, which the export
			// methods report as an error line.
			v = theBR.getThsKeys(theCN, theDB, "TABELLA", Attributo, null, 0, 0, null, "", 1, 5, 0);
		} catch (Exception e) {
			log.error("Error in TH_Tools.getKeys() "+e.toString());
		}
		return v;
	}			
	// =======================================================
	// GET next key
	private java.util.Vector THGetKeys(ThsKey k, int n)	{
		Vector v = null;
		try {
			// Reads up to n keys continuing from key k; null on broker error.
			v = theBR.getThsKeys(theCN, theDB, k, "", n, 5, 0);
		} catch (Exception e) {
			log.error("; Errore in TH_Tools.getOtherKeys() "+e.toString());
		}		
		return v;
	}	
	// =======================================================
	// Write Attributes/Keys List
	public void esporta(OutputStream os) throws UnsupportedEncodingException, IOException {
		ThsKey tmpKey = null;
		// Page size: another page is read only when the previous one came back full, and reading
		// also stops at the first key of a different attribute number.
		int MaxNumElVe = 100;
		int intAttr = -1;
		boolean LetturaOK = true;
		String LastT1 = "";
		String LastRL = "";
		String T1 = "";
		String RL = "";
		String T2 = "";
		
		try {
			for (int i=0; i<theAttrList.length; i++) {
				LetturaOK = true;
				// LastT1 is reset per attribute so its first relation always starts with a parent
				// line.
				LastT1 = "";
				os.write(("\r\n["+theAttrList[i]+"]\r\n").getBytes(encoding));
				Vector tmpVec = null;
				intAttr = THGetKeyNumber(theAttrList[i]);
				if (intAttr == -1) {
					// Error lines start with ';', so importa, which needs brackets or quotes,
					// skips them when this output is read back.
					os.write(";Error in THTools.THGetKeyNumber()\r\n".getBytes(encoding));
				} else {
					tmpVec = THGetKeys(theAttrList[i]);
					// ----------------------------
					if (tmpVec == null) {
						os.write(";Error in THTools.getKeys()\r\n".getBytes(encoding));
					} else if ((tmpVec != null) && (tmpVec.size()>0)) {
						tmpKey = (ThsKey) tmpVec.get(0);
						while (LetturaOK) {
							// Each page continues from the last key handled so far.
							tmpVec = THGetKeys(tmpKey, MaxNumElVe);
							// ============
							if (tmpVec == null) {
								os.write(";Error in THTools.getKeys() [2]\r\n".getBytes(encoding));
								LetturaOK = false;
							} else {
								for(int y=0; y<tmpVec.size(); y++) {
									tmpKey = (ThsKey) tmpVec.get(y);
									if (tmpKey.getKeyNumber() != intAttr) {
										LetturaOK = false;
										break;
									}
									// Consecutive keys are grouped: a new parent (compared
									// case-insensitively) writes a blank line, the quoted parent
									// and a relation line; a new relation under the same parent
									// writes " RL\t "child""; otherwise only the tab and child.
									// For (A,BT,x),(A,BT,y),(A,NT,z) this gives "A", then BT x, a
									// tab line for y, and NT z.
									T1 = tmpKey.getParent();
									RL = THGetRelName(tmpKey.getRel());
									T2 = tmpKey.getChild();
									// ====
									if (!T1.equalsIgnoreCase(LastT1))
										os.write(("\r\n\""+T1+"\"\r\n "+RL+"\t \""+T2+"\"\r\n" ).getBytes(encoding));
									else if (!RL.equalsIgnoreCase(LastRL))
										os.write((" "+RL+"\t \""+T2+"\"\r\n").getBytes(encoding));
									else
										os.write(("\t \""+T2+"\"\r\n").getBytes(encoding));
									//---
									LastT1 = T1;
									LastRL = RL;
								}
								// A full page of 100 may continue; a shorter page means the
								// attribute's keys are exhausted.
								LetturaOK = LetturaOK && (tmpVec.size() == MaxNumElVe);
							}	
						}
					}	
				}
			} 
		} catch (Exception ex) {
			log.error("Error in esporta "+ex.toString());
			// The exception text is written without a line end.
			os.write((";Error in esporta "+ex.toString()).getBytes(encoding));
		} 
	}
	
	/**
	 * Export data as String.
	 * @return data
	 * @throws UnsupportedEncodingException charset conversion error
	 * @throws IOException write error
	 */
	public String esporta() throws UnsupportedEncodingException, IOException {
		// Collects the stream form in memory and decodes it with the same charset used to write
		// it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		esporta(bos);
		return bos.toString(encoding);
	}	
	/**
	 * Same walk and line format as esporta, but appended to theExport, with error lines not
	 * prefixed by ';'; exceptions are recorded in the returned text instead of being thrown.
	 */
	public String exporta() {
		ThsKey tmpKey = null;
		int MaxNumElVe = 100;
		int intAttr = -1;
		boolean LetturaOK = true;
		String LastT1 = "";
		String LastRL = "";
		String T1 = "";
		String RL = "";
		String T2 = "";
		
		try {
			for (int i=0; i<theAttrList.length; i++) {
				LetturaOK = true;
				LastT1 = "";
				theExport.append("\r\n["+theAttrList[i]+"]\r\n");
				Vector tmpVec = null;
				intAttr = THGetKeyNumber(theAttrList[i]);
				if (intAttr == -1) {
					theExport.append("Error in THTools.THGetKeyNumber()\r\n");
				} else {
					tmpVec = THGetKeys(theAttrList[i]);
					// ----------------------------
					if (tmpVec == null) {
						theExport.append("Error in THTools.getKeys()\r\n");
					} else if ((tmpVec != null) && (tmpVec.size()>0)) {
						tmpKey = (ThsKey) tmpVec.get(0);
						while (LetturaOK) {
							tmpVec = THGetKeys(tmpKey, MaxNumElVe);
							// ============
							if (tmpVec == null) {
								theExport.append("Error in THTools.getKeys() [2]\r\n");
								LetturaOK = false;
							} else {
								for(int y=0; y<tmpVec.size(); y++) {
									tmpKey = (ThsKey) tmpVec.get(y);
									if (tmpKey.getKeyNumber() != intAttr) {
										LetturaOK = false;
										break;
									}
									T1 = tmpKey.getParent();
									RL = THGetRelName(tmpKey.getRel());
									T2 = tmpKey.getChild();
									// ====
									if (!T1.equalsIgnoreCase(LastT1))
										theExport.append("\r\n\""+T1+"\"\r\n "+RL+"\t \""+T2+"\"\r\n" );
									else if (!RL.equalsIgnoreCase(LastRL))
										theExport.append(" "+RL+"\t \""+T2+"\"\r\n");
									else
										theExport.append("\t \""+T2+"\"\r\n");
									//---
									LastT1 = T1;
									LastRL = RL;
								}
								LetturaOK = LetturaOK && (tmpVec.size() == MaxNumElVe);
							}		
						}	
					}	
				}
			} 
		} catch (Exception ex) {
			log.error("Error in esporta "+ex.toString());
			theExport.append("Error in esporta "+ex.toString());
		}
		return theExport.toString();
	}
	// =======================================================
	// Importa il File
	// =========================================================================================
	public void importa() {
		// KN, T1 and RL persist across lines: a child line uses the last attribute and parent
		// seen, and keeps the previous relation when it names none.
		String T1 = "", RL = "", T2 = "", KN = "";
		
		String linea = "";		// each time line value (I/O)
		
		setStatus("Lines: ");

		// The observer's progress runs up to the file's line count and is advanced after each
		// read.
		setMax(theFile.LinesNumber);

		
		do {
			try {
				// The loop ends when readLine returns null.
				linea = theFile.readLine();
				setCur(theFile.CurrentLineNumber);				// a line was imported
				// =======================
				
				log.trace("Line number: "+theFile.CurrentLineNumber);
				log.trace("Data line  : "+theFile.CurrentLine);
	
				// ===========================================================
			} catch (Exception e) {
		    	log.error("Error: "+e.toString());
			}
			
			if (linea != null) {
				// ---------------------------------------------------
				linea = linea.replaceAll("\t", " ");
				
				// ---------------------------------------------------
				if (linea.trim().length() > 0) {
					// Lines matching none of the three shapes, including ';' error lines, are
					// skipped.
					if ((linea.startsWith("[")) && (linea.endsWith("]"))) {
						// riga attributo
						KN = linea.substring(1,linea.length()-1);
						// An attribute line wipes every existing relation of that attribute before
						// the following lines re-insert them, so the file replaces rather than
						// merges.
						log.trace("AttrName: "+KN);
						//
						THAttrRemove(KN);
						//
						T1 = ""; RL = ""; T2 = "";
					} else if ((linea.startsWith("\"")) && (linea.endsWith("\""))) {
						// riga Parent
						T1 = linea.substring(1,linea.length()-1);
						// A new parent clears the relation, so its first child line must name one.
						RL = ""; T2 = "";
					} else if (
						(linea.indexOf("\"")>0) 
						&& (linea.lastIndexOf("\"")>0) 
						&& ((linea.indexOf("\"")) < (linea.lastIndexOf("\"")))							
					) {
						// riga Child(+Rel)
						T2 = linea.substring(linea.indexOf('"')+1, linea.lastIndexOf('"'));
						// The first quote must lie past position 0 and before the last quote, and
						// the child is the text between them. Cutting at indexOf-1 drops the space
						// before the quote: in " BT  "x"" the quote is at 5, substring(0,4) is "
						// BT ", and the relation becomes "BT".
						linea = linea.substring(0,linea.indexOf('"')-1).trim();
						if (linea.length() > 0) {
							RL = linea;
						}
						if (!THInsNewRel(KN, T1, RL, T2))
						{
							// The failing line number follows the parameter dump written by
							// THInsNewRel.
							theErrors.append("Line number: "+theFile.CurrentLineNumber+"<br/>\r\n<br/>\r\n");
						}
					}
				}
			} // linea != null	
		} while (linea != null);
		// ==========================================================================================
	}
	// ===========================================================
	// Metodo run di servizio
	
	public void run() { 
		// Thread body: the import runs first, then the status line is cleared and the final
		// warning shows success or the collected errors.
		importa();
		setStatus("");
		
	    if (theErrors.length()==0)
	        setWarning("<p>Import completed</p>");
	    else
	        setWarning("<p><b>Errors</b></p>" + theErrors.toString());
	    
		try {
			// Cleanup order: the observer is ended, then unregistered if it has an id, then the
			// connection is released; an exception stops the remaining steps.
			theObserver.end();
			if (theObserverID!=-1) theBR.removeObserver(theObserverID);
			if (theBR!=null && theCN>=0) theBR.releaseConnection(theCN);
		} catch (Exception e) {
			log.error("Error closing import "+e.toString());
		}
	}
	// ===========================================================
	// Metodi di servizio 
	private static String toHtml(String s) {
		// Null becomes "", so error dumps of missing parameters still build.
		return (s == null) ? "" : Text.tohtml(s).toString();
	}
	/**
	 * Every observer helper does nothing when no observer was given, as with the export
	 * constructor.
	 */
	public void setMax(int n) {									// lines to import total
		if (theObserver != null)
			theObserver.openStat(n);
	}
	private void setCur(int n) {								// a line was imported
		if (theObserver != null) {
			theObserver.updateDoc(n);
		}
	}
	
	private void setKeyN(int n) {
		if (theObserver != null)
			theObserver.updateKey(n);
	}
	// ==========================================================
	public void addWarning(String s) {
		if (theObserver != null) {
			theObserver.storeWarning(s + "<br/>");
		}
	}
	// ==========================================================
	public void setWarning(String s) {
		// Replaces the whole warning text, unlike addWarning, which appends a line.
		if (theObserver != null) {
			theObserver.warnings = new StringBuffer().append(s);
		}
	}
	// ==========================================================
	public void addStatus(String s) {
		if (theObserver != null) {
			theObserver.storeStatus(s + "<br/>");
		}
	}
	// ==========================================================
	public void setStatus(String s) {
		if (theObserver != null) {
			// Replaces the status text; addStatus appends instead.
			theObserver.jobStatus = new StringBuffer().append(s);
		}
	}
	// ==========================================================
}
