/*
 * Imports thesaurus relations from a text file on its own thread, inserting each one through the
 * broker. importa must be called before start: it stores the broker, connection, database, reader
 * and observer, builds the direct and inverse relation lists, and derives the rule bytes passed
 * with every insert. run feeds each non-blank line to four matchers that recognise a [key] header,
 * a quoted parent, an operator with a quoted child, or an indented quoted child. It calls
 * producicomando whenever a child completes a relation under a key that was found. Progress goes
 * to the log and to the observer, which is ended before the connection is released.
 */
package it.quarozo.apps.generic;

import it.quarozo.broker.Broker;
import it.quarozo.broker.ServerConnection;
import it.quarozo.broker.ServerObserver;
import it.quarozo.db.ThsKey;

import java.util.ArrayList;

public class ImportTh extends Thread {

	private java.io.BufferedReader lineReader; 
	private String linea; 
	private String nome_chiave="";
	private int numero_chiave;
	/**
	 * Cleared when the number lookup for the current [key] header fails; no relation is inserted
	 * until a later header's lookup succeeds.
	 */
	private boolean chiavetrovata=true;
	private int chiave_thesauro;
	/**
	 * Index into ldirrel of the current operator; -1 when no operator has been read since the last
	 * header or parent.
	 */
	private int relazione=-1;
	private String genitore="";
	private String figlio="";
	private ServerConnection sc;
        private static it.quarozo.util.Log log = it.quarozo.util.LogFactory.getLogger(ImportTh.class);
	private ByteArray2Text filetoread;
	private java.util.List ldirrel;
	private java.util.List linvrel;
	/**
	 * Text trace of every relation produced, one line each, logged once the import ends.
	 */
	private StringBuffer results=new StringBuffer();
	private ServerObserver thissobserver;
	private int thisobserverid;
	private Broker thisbroker;
	private int thisconnection;
	private String thisdb;
	private int linee=0;
	private boolean makeoutput;
	private String relRulesTupleValue;
	/**
	 * Built only when coerenzaliste accepts the lists, otherwise left null.
	 */
	private byte[] relRulesTupleValuearray;

	private String msg="Dimensione Liste in ingresso non congruenti fra loro";
	private String msg1="La lista delle relazioni inverse non puo' contenere indici minori di -1 o maggiori della dimensione della lista delle relazioni -1";
	private String msg2="Inizio procedura di importazione thesausus dal file ";
	private String msg3= "Fine procedura di importazione thesausus dal file ";
	private String msg4="Errore nel leggere il file alla linea ";
	private String msg5="Linee lette ";

        	
	/**
	 * Splits both arguments on ';'. StringTokenizer skips empty tokens, so "A;;B" gives two
	 * entries.
	 */
	public void crealiste(String rel,String inv) {
		ldirrel=new ArrayList();
		linvrel=new ArrayList();
		java.util.StringTokenizer st=new java.util.StringTokenizer(rel,";");
		while (st.hasMoreTokens())
			ldirrel.add(st.nextToken());
		st=new java.util.StringTokenizer(inv,";");
		while (st.hasMoreTokens())
			linvrel.add(st.nextToken());
	}

	public byte[] getRelRules(String s) {
		return it.quarozo.util.Text.split2byteArray(s, ",");
	}

	/**
	 * Adds one to each inverse index and joins the results with commas, so ["2","-1","0"] becomes
	 * "3,0,1"; -1, meaning no inverse, becomes 0.
	 */
	public String setRelRules(java.util.List r) {
		StringBuffer temp=new StringBuffer();
		int p=r.size();
		int k;
		for (k=0;k<p;k++) {
			temp.append(Integer.toString(Integer.parseInt(r.get(k).toString())+1));
			if (k!=p-1)
				temp.append(',');
		}
		log.debug("Relazioni " +temp.toString());
		return temp.toString();
	}

	
	public void importa(Broker broker,int connection,String theDb,ByteArray2Text f,
		ServerObserver sobserver,int observerid,String dirrel,String invrel) {

		filetoread=f;
		thissobserver=sobserver;
		thisbroker=broker;
		thisconnection=connection;
		thisdb=theDb;
		thisobserverid=observerid;
		try {
			sc=broker.getServerConnection(thisconnection);
			crealiste(dirrel,invrel);
			if (coerenzaliste()) {
				relRulesTupleValue=setRelRules(linvrel);
				relRulesTupleValuearray=getRelRules(relRulesTupleValue);
			}
		} catch (Exception ec) {
			log.error("importa conn "+ec.toString());
			storeStatus("importa conn "+ec.toString());
			
		}
	}
	public void storeStatus (String s) {
	  if (thissobserver!=null)
                thissobserver.storeStatus(s+"<BR>");
	}
	/**
	 * The lists are consistent when they have the same length and every inverse entry is an
	 * integer from -1 to size-1. With three relations, "3" or "-2" is rejected and reported.
	 */
	public boolean coerenzaliste() {
		boolean coerenza=true;
		int k;
		int dimensione=ldirrel.size();
		if (ldirrel.size()!=linvrel.size()) {
                        log.debug(msg);
                        storeStatus(msg);
			coerenza=false;
		}
		if (coerenza){
			for (k=0;k<ldirrel.size();k++) {
				try {
					int testidx=Integer.parseInt((linvrel.get(k)).toString())+0;
				} catch (Exception en) {
					log.error(msg1);
	                                storeStatus(msg1);
					return false;
				}
				if (Integer.parseInt(linvrel.get(k).toString())>=dimensione||Integer.parseInt(linvrel.get(k).toString())<-1) {
					coerenza=false;
					log.error(msg1);
					storeStatus(msg1);
					return coerenza;
				}
			}
			return coerenza;
		}
		else 
			return coerenza;
	}
	
	/**
	 * A trimmed line of the form [name] starts a new key: its number is looked up in the database
	 * and all relation state is reset. run passes only non-blank lines, so the trimmed text is
	 * never empty.
	 */
	public void cercanomechiave (String s) {
		String t=s.trim();
		if (t.charAt(0)=='['	&& t.charAt(t.length()-1)==']') {
			nome_chiave=t.substring(1,t.length()-1);
			log.debug("Trovata nome chiave "+nome_chiave);

				chiavetrovata=false;
				try {
					numero_chiave=sc.getThsKeyNumber(thisdb,"TABELLA",nome_chiave);
					chiavetrovata=true;
				} catch (Exception ex) {
					log.debug("cercanomechiave "+ex.toString());
				}
			relazione=-1;
			genitore="";
			figlio="";
			makeoutput=false;
		}
		
	}
	
	
	
	/**
	 * A parent line must start with a quote in its first column, since charAt(0) is tested on the
	 * untrimmed line, and must end with a quote after trimming. It clears the operator and child.
	 */
	public void cercagenitore (String s) {
		String t=s.trim();
		if (s.charAt(0)=='"' &&t.charAt(t.length()-1)=='"') {
			try {
				genitore=t.substring(1,t.length()-1);
			} catch (Exception eg) {
				log.error(eg.toString());
			}
			log.debug("TROVATO GENITORE !!! "+genitore);
			relazione=-1;
			figlio="";
			makeoutput=false;
		} 
		
	}
	
	/**
	 * The operator is the text before the first quote minus the character just before it, so BT
	 * "child" yields BT. Only a name found in ldirrel sets relazione; the child is the trimmed
	 * text between the first and last quotes.
	 */
	public void cercaoperatore (String s) {
		String t=s.trim();
		
		if(t.indexOf('"')>0) {
			String w=t.substring(0,t.indexOf('"')-1);
			w=w.trim();
			boolean found=false;
			if (w.length()>0) {
				for (int k=0;k<ldirrel.size();k++) {
					if (ldirrel.get(k).toString().equals(w)) {
						relazione=k;
						found=true;
						break;	
					}
				
				}
			}
			
			if (found) {
			try {
				figlio=t.substring(t.indexOf('"')+1,t.lastIndexOf('"'));
				figlio=figlio.trim();
			} catch (Exception ef1) {log.error(ef1);}
			makeoutput=true;
			}
		}
			 
	}
	/**
	 * A line whose second character is a space and whose trimmed text is quoted adds another child
	 * under the current parent and operator.
	 */
	public void cercafiglio (String s) {
		if (s.length()>1 && s.charAt(1)==' ') {
			log.debug("trovato figlio !!!");
			String w=s.trim();
			if (w.charAt(0)=='"' && w.charAt(w.length()-1)=='"') {
				try {
					figlio=w.substring(1,w.length()-1);
				} catch (Exception ef2) {log.error(ef2);
				}
				makeoutput=true;
			}
		}
	}
	
	/**
	 * Stored relation numbers are one-based. The direct link from parent to child uses
	 * relazione+1; when the inverse index is not -1, a reverse link from child to parent uses that
	 * index plus one. Insert failures are logged and reported but do not stop the import, and
	 * names are encoded with the platform default charset.
	 */
	public void producicomando() throws Exception{

		results.append(numero_chiave+"# "+nome_chiave+" # "+genitore+" # "+(relazione+1)+" # "+figlio+"\n");
		try {
			ThsKey chiave_thesauro=new ThsKey(numero_chiave,genitore.getBytes(),relazione+1,-1,figlio.getBytes());
			thisbroker.insertThsKey(thisconnection,thisdb,chiave_thesauro,this.relRulesTupleValuearray);
			
		} catch (Exception e1) {
			log.error("producicomando "+e1.toString());
			storeStatus("producicomando "+e1.toString());
		}
		if (Integer.parseInt(linvrel.get(relazione).toString())!=-1) {
			results.append(numero_chiave+"# "+nome_chiave+" # "+figlio+" # "+(Integer.parseInt(linvrel.get(relazione).toString())+1)+" # "
			+genitore+"\n");
			try {
				ThsKey chiave_thesauro=new ThsKey(numero_chiave,figlio.getBytes(),Integer.parseInt(linvrel.get(relazione).toString())+1,-1,genitore.getBytes());
				thisbroker.insertThsKey(thisconnection,thisdb,chiave_thesauro,this.relRulesTupleValuearray);
			} catch (Exception e2) {
				log.error("producicomando "+e2.toString());
				storeStatus("producicomando "+e2.toString());
			}


		}

	}
	
	
	public void run() {
		linee=0;
		makeoutput=false;
		log.debug(msg2);
		storeStatus(msg2);
		// makeoutput is cleared on each line, so a relation is produced only on the line that
		// completes it. All four matchers see every line, and the header and parent matchers reset
		// state before the other two can set it.
		do {
			try {
				linea=filetoread.readLine();
				linee++;
				makeoutput=false;
			} catch (Exception p) {
				log.error("run read " +msg4+linee);
				storeStatus("run read "+msg4+linee);
			}
			if (linea!=null) 
			{
				if (!(linea.trim().equals(""))) {
					cercanomechiave(linea);
					cercagenitore(linea);
					cercaoperatore(linea);
					cercafiglio(linea);
				} else {
				makeoutput=false;
				}
			
				if (makeoutput && chiavetrovata)	{
					try {
						producicomando();
					} catch (Exception r) {
						log.error("run do "+r.toString());
						storeStatus("run do "+r.toString());
					
					}
				}
			
			}
		
		} while (linea!=null);
		
		log.debug(msg3);
		storeStatus(msg3);
		log.debug("");
		log.debug(results.toString());
		log.debug("");
		log.debug(msg5+linee);
		storeStatus(msg5+linee);
		// An observer id of -1 means there is no observer to remove; the connection is released
		// only when its number is non-negative.
		try {
			thissobserver.end();
			if (thisobserverid!=-1) {
				thisbroker.removeObserver(thisobserverid);
			}
			if (thisbroker!=null && thisconnection>=0)
				thisbroker.releaseConnection(thisconnection);
		} catch (Exception e){
			log.error("importa fine"+e.toString());
			storeStatus("importa fine"+e.toString());
		}
		
	}

	
	
}
