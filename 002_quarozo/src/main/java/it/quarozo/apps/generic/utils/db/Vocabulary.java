package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.broker.ServerConnection;
import it.quarozo.db.Db;
import it.quarozo.db.DbKey;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds one page of index keys for a channel, read through the broker, plus flags telling whether
 * the first and last keys of the vocabulary were reached.
 */
public class Vocabulary {
	public static final String MONO_INDEXING = "mono";
	public static final String MULTI_INDEXING = "multi";
	public static final String DOUBLE_INDEXING = "double";
	
	private static Log log = LogFactory.getLogger(Vocabulary.class);  
	
	private Connessione conn;
	private String channel;
	private String vocabularyIdxType;

	private String commonRadix;
	private int numKeys;
	private int minKeyFrequency;
	private int maxKeyFrequency;
	private String thRel;
	
	private QueryResult selection;
	private boolean pagingEnabled = true;
	private boolean endOfVocReached;
	private boolean beginnigOfVocReached;
	private Vector keys;
	
	public Vocabulary(Connessione conn, String channel, int numKeys, String selId) throws Exception {
		this(conn, channel, null, null, numKeys, 1, -1, null, selId);
	}
	
	public Vocabulary(Connessione conn, String channel, String startKey, int numKeys, String selId) throws Exception {
		this(conn, channel, startKey, null, numKeys, 1, -1, null, selId);
	}

	public Vocabulary(Connessione conn, String channel, String startKey, String commonRadix, int numKeys, int minKeyFrequency, int maxKeyFrequency, String thRel, String selId) throws Exception {
		log.debug("Vocabulary(): connection: " + conn.toString());
		log.debug("Vocabulary(): channel: " + channel);
		log.debug("Vocabulary(): startKey: \"" + startKey + "\"");
		log.debug("Vocabulary(): commonRadix: \"" + commonRadix + "\"");
		log.debug("Vocabulary(): numKeys: " + numKeys);
		log.debug("Vocabulary(): minKeyFrequency: " + minKeyFrequency);
		log.debug("Vocabulary(): maxKeyFrequency: " + maxKeyFrequency);
		log.debug("Vocabulary(): thRel: " + thRel);
		log.debug("Vocabulary(): selId: " + selId);
		
		this.conn = conn;
		this.channel = channel;
		// A null radix or relation becomes "", so getIdxKeys never receives null.
		this.commonRadix = (commonRadix != null) ? commonRadix : "";
		this.numKeys = numKeys;
		// Only a negative minimum falls back to 1; zero is kept.
		this.minKeyFrequency = (minKeyFrequency >= 0) ? minKeyFrequency : 1;
		this.thRel = (thRel != null) ? thRel : "";
		
		//Effettuo una selezione se richiesto
		this.selection = (selId != null && selId.length() > 0) ? this.conn.getBroker().getQuery(this.conn.getConnection(), this.conn.getDb(), selId) : null;
		
		//Se la frequenza massima non è valida e c'è una selezione uso il numero di documenti della selezione
		if (maxKeyFrequency <= 0 && this.selection != null) {
			log.warn("Vocabulary(): 'maxKeyFrequency' <= 0 --> using selection's docs number (" + this.selection.elements + ")");
			// With an empty selection this stays 0, but no keys are read in that case anyway.
			this.maxKeyFrequency = this.selection.elements;
		} else {
			this.maxKeyFrequency = maxKeyFrequency;
		}

		//Leggo informazioni sull'archivio per poter settare valori di default a parametri < 0
		log.debug("Vocabulary(): getting information about db \"" + conn.getDb() + "\"...");
		Db db = conn.getBroker().getDb(this.conn.getConnection(), this.conn.getDb());
		ServerConnection sc = conn.getBroker().getServerConnection(this.conn.getConnection());
		
		//Ricavo il tipo di indicizzazione del canale
		log.debug("Vocabulary(): getting indexing info for channel: " + channel);
		int keyAttr = db.keyAttributes(sc, "TABELLA", channel);
		//Doppia indicizzazione: bit mono (8) e multi (16) entrambi attivi
		int ximDouble = 24;
		// Double must be tested first: 24 also passes the mono and multi tests, so it would
		// otherwise be taken as mono.
		if ((keyAttr & ximDouble) == ximDouble) {
			log.debug("Vocabulary(): double indexing [idxMode: " + keyAttr + "]");
			this.vocabularyIdxType = Vocabulary.DOUBLE_INDEXING;
		} else if ((keyAttr & 8) == 8) {
			log.debug("Vocabulary(): mono indexing [idxMode: " + keyAttr + "]");
			this.vocabularyIdxType = Vocabulary.MONO_INDEXING;
		} else if((keyAttr & 0x10) == 16) {
			log.debug("Vocabulary(): multi indexing [idxMode: " + keyAttr + "]");
			this.vocabularyIdxType = Vocabulary.MULTI_INDEXING;
		} else {
			log.error("Vocabulary(): unknown indexing type [idxMode: " + keyAttr + "]");
			this.vocabularyIdxType = "unknown";
		}

		//Se il numero di chiavi (letture) è <= 0 leggi tutto il vocabolario
		//Se il numero max di occorrenze è <= 0 leggi quelle indipendentemente dalla frequenza
		if (this.numKeys <= 0 || ((this.maxKeyFrequency <= 0) && this.selection == null)) {
			log.debug("Vocabulary(): archived docs: " + db.totDocs);
			log.debug("Vocabulary(): archive's keys: " + db.totKeys);
			
			if (this.numKeys <= 0) {
				log.warn("Vocabulary(): 'numKeys' <= 0 --> using archive's keys number");
				// The whole vocabulary comes in one read; getIdxKeys is then asked for totKeys + 1
				// keys.
				this.numKeys = db.totKeys;
				this.pagingEnabled = false;
				this.endOfVocReached = true;
				this.beginnigOfVocReached = true;
			}

			if (this.maxKeyFrequency <= 0 && this.selection == null) {
				log.warn("Vocabulary(): 'maxKeyFrequency' <= 0 --> using archive's docs number");
				// Reached only without a selection; with one, a non-positive maximum was already
				// replaced by the selection's document count.
				this.maxKeyFrequency = db.totDocs;
			}
		}
		
		//Se devo leggere solo una chiave disabilito il paging
		if (this.numKeys == 1) {
			this.pagingEnabled = false;
			this.endOfVocReached = true;
			this.beginnigOfVocReached = true;
		}
		
		//Inizializzo il vocabolario (5 = lettura in avanti, NEXTKEY)
		log.debug("Vocabulary(): initializing vocabulary...");
		this.readIndexKeys((byte) 5, startKey, true, false);
		log.debug("Vocabulary(): initialization done");
	}
	
	/**
	 * Reads numKeys + 1 keys from startKey (direction 5 forward, 6 backward), replaces the page
	 * when the result qualifies, updates the flags and trims the extra key. pagingEnabled is never
	 * set back to true once it is turned off.
	 */
	private void readIndexKeys(byte direction, String startKey, boolean instanceInitialization, boolean isGoTo) throws Exception {
		log.debug("Vocabulary.readIndexKeys(): direction: " + (direction == 5 ? "ServerCommand.btree_NEXTKEY" : "ServerCommand.btree_PREVKEY"));
		log.debug("Vocabulary.readIndexKeys(): startKey: \"" + startKey + "\"");
		log.debug("Vocabulary.readIndexKeys(): instanceInitialization: " + instanceInitialization);
		log.debug("Vocabulary.readIndexKeys(): isGoTo: " + isGoTo);
		
		long start = System.currentTimeMillis();

		//Provo a leggere una chiave più del necessario perché altrimenti non so se la prossima pagina è vuota oppure no
		int mode = 1;
		
		//Imposto la key da cui iniziare
		startKey = (startKey != null) ? startKey : "";

		//Leggo le chiavi
		Vector tmp = null;
		
		//Considero la xw selection se presente
		if (this.selection != null && this.selection.elements > 0) {
			log.debug("Vocabulary.readIndexKeys(): setting current xw selection to \"" + this.selection.id + "\" [" + this.selection.elements + " elements]...");
			mode |= 0xffffff80;
			// The return value is discarded; the call runs before getIdxKeys to make the selection
			// current, as the log states.
			this.conn.getBroker().getNumDoc(this.conn.getConnection(), this.conn.getDb(), this.selection, 0);
		}
		
		//Provo a leggere le chiavi solo se non c'è selezione o se la selezione ha prodotto risultati
		if (this.selection == null || this.selection.elements > 0) {
			log.debug ("Vocabulary.readIndexKeys(): reading keys...");
			tmp = this.conn.getBroker().getIdxKeys(this.conn.getConnection(), this.conn.getDb(), "tabella", this.channel, startKey, this.commonRadix, (this.numKeys + 1), direction, mode, this.minKeyFrequency, this.maxKeyFrequency, this.thRel);
		} else {
			log.warn("Vocabulary.readIndexKeys(): selection \"" + this.selection.id + "\" is empty --> vocabulary is empty");
		}
		
		//Numero delle chiavi lette
		if (tmp != null) {
			log.debug("Vocabulary.readIndexKeys(): " + (tmp.size() - 1) + " keys read [requested keys: " + this.numKeys + "]");
			
			//Se è l'inizializzazione o devo fare una goTo e ho trovato la chiave la prendo
			if (instanceInitialization || ((tmp.size() == 1) && isGoTo) || tmp.size() > 1) {
				this.keys = tmp;
			}
			
			//Eseguo i controlli sulla paginazione
			if (this.pagingEnabled) {
				//Se è l'inizializzazione controllo il risultato
				if (instanceInitialization) {
					//Controllo se ho letto meno chiavi di quanto richiesto per capire se ho raggiunto inizio/fine del vocabolario
					if (startKey.length() == 0) {
						// An empty start key reads from the first key, so the beginning counts as
						// reached; fewer than numKeys + 1 keys means everything fits on one page
						// and paging is turned off.
						if (this.keys.size() < this.numKeys + 1) {
							this.endOfVocReached = true;
							this.beginnigOfVocReached = true;
							this.pagingEnabled = false;
						} else {
							this.endOfVocReached = false;
							this.beginnigOfVocReached = true;					
						}
					} else {
						this.endOfVocReached = (this.keys.size() < this.numKeys + 1) ? true : false;
						this.beginnigOfVocReached = false;
					}
				} else {
					//Se la lettura si è conclusa con una sola chiave vuol dire che il vocabolario è finito (cioè quella chiave non era nel vocabolario) 
					if (tmp.size() == 1) {
						if (direction == 5) {
							this.endOfVocReached = true;
							this.beginnigOfVocReached = false;
						} else {
							this.endOfVocReached = false;
							this.beginnigOfVocReached = true;
						}
					} else {
						if (direction == 5) {
							this.endOfVocReached = (this.keys.size() < this.numKeys + 1) ? true : false;
							this.beginnigOfVocReached = false;
						} else {
							this.endOfVocReached = false;
							this.beginnigOfVocReached = (this.keys.size() < this.numKeys + 1) ? true : false;
						}
					}
				}
			}

			//Se ho letto una chiave più del numero richiesto vuol dire che posso avanzare nella paginazione
			//L'ultima (o prima in base al verso della lettura - NEXTKEY/PREVKEY) è quella da togliere
			if (this.keys.size() == this.numKeys + 1) {
				if (direction == 5) {
					this.keys.removeElementAt(keys.size() - 1);
				} else {
					this.keys.removeElementAt(0);
				}
			}
		} else {
			log.debug("Vocabulary.readIndexKeys(): no keys read [requested keys: " + this.numKeys + "; null result]");
			// Reached when the selection is empty or the broker returns null; keys keep their
			// previous value (null at construction), so the getters return 0 or null.
			this.endOfVocReached = true;
			this.beginnigOfVocReached = true;
			this.pagingEnabled = false;
		}

		long end = System.currentTimeMillis();

		if (this.beginnigOfVocReached) {
			log.debug("Vocabulary.readIndexKeys(): beginning of vocabulary reached");
		}
		
		if (this.endOfVocReached) {
			log.debug("Vocabulary.readIndexKeys(): end of vocabulary reached");
		}
		log.debug("Vocabulary.readIndexKeys(): elapsed time: " + (end - start) + "ms");
	}
	
	public boolean nextPage() throws Exception {
		log.debug("Vocabulary.nextPage(): next page requested [paging is enabled: " + this.pagingEnabled + "]");
		// Reads forward from the last key of the page and returns true once the end is reached;
		// returns true at once if paging is off or the end was already reached.
		if (this.pagingEnabled && !this.endOfVocReached) {
			this.readIndexKeys((byte) 5, ((DbKey)this.keys.lastElement()).toString(), false, false);
			return this.endOfVocReached;
		}
		return true;
	}

	public boolean previousPage() throws Exception {
		log.debug("Vocabulary.previousPage(): previous page requested [paging is enabled: " + this.pagingEnabled + "]");
		if (this.pagingEnabled && !this.beginnigOfVocReached) {
			// Reads backward from the first key; returns true when the beginning is reached or no
			// read was possible.
			this.readIndexKeys((byte) 6, ((DbKey)this.keys.firstElement()).toString(), false, false);
			return this.beginnigOfVocReached;
		}
		return true;
	}
	
	public boolean goTo(String key) throws Exception  {
		log.debug("Vocabulary.goTo(): reading vocabulary starting from key: " + key);
		// Reads forward from any key. The flags change only while paging is enabled; the result is
		// the end flag.
		this.readIndexKeys((byte) 5, key, false, true);
		return this.endOfVocReached;
	}
	
	public boolean endReached() {
		return this.endOfVocReached;
	}
	
	public boolean beginningReached() {
		return this.beginnigOfVocReached;
	}
	
	public boolean isPagingEnabled() {
		return this.pagingEnabled;
	}
	
	public int getNumKeys() {
		return (this.keys != null) ? keys.size() : 0;
	}

	public DbKey getKey(int index) {
		// Vector.get throws for an index outside 0..size-1.
		return (this.keys != null) ? (DbKey)this.keys.get(index) : null;
	}

	public DbKey getFirstKey() {
		// firstElement and lastElement throw NoSuchElementException on an empty page.
		return (this.keys != null) ? (DbKey)this.keys.firstElement() : null;
	}

	public DbKey getLastKey() {
		return (this.keys != null) ? (DbKey)this.keys.lastElement() : null;
	}
	
	public int getKeyFrequency(String key) {
		int result = 0;
		
		if (this.keys != null) {
			// The lookup relies on DbKey equality with a key built from the string; an absent key
			// gives 0.
			int keyIndex = this.keys.indexOf(new DbKey(key));
			if (keyIndex != -1) {
				result = ((DbKey)this.keys.get(keyIndex)).getKeyFrequency();
			}
		}

		return result;
	}

	public Iterator keysIterator() {
		return (this.keys != null) ? keys.iterator() : null;
	}
	
	public Iterator keysIterator(String prefix) {
		Vector result = null;
		if (this.keys != null) {
			result = new Vector();
			Iterator i = this.keys.iterator();
			while (i.hasNext()) {
				DbKey key = (DbKey)i.next();
				if (key.toString().startsWith(prefix)) {
					result.add(key);
				}
			}
		}
		return (result != null) ? result.iterator() : null;
	}
	
	public Iterator getWholeKeysIterator() {
		// Double-indexed channels return only keys starting with a space; every other type,
		// including "unknown", returns all keys.
		if (!this.vocabularyIdxType.equals(Vocabulary.DOUBLE_INDEXING)) {
			return keysIterator();
		} else {
			return keysIterator(" ");
		}
	}
	
	public String toString() {
		if (this.keys != null) {
			String result = "channel \"" + this.channel + "\" - " + this.getNumKeys() + " keys: [";
			Iterator i = this.keys.iterator();
			while (i.hasNext()) {
				DbKey key = (DbKey)i.next();
				result += key.toString() + " (" + key.getKeyFrequency() + "), ";
			}
			return result.substring(0, result.length() - 2) + "]";
		} else {
			return "empty vocabulary";
		}
	}

	public String getVocabularyIdxType()
	{
		return this.vocabularyIdxType;
	}
}
