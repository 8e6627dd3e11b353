package it.quarozo.apps.generic;

import it.quarozo.apps.code.CryptoUtils;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.db.Doc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Accesso ai documenti di un database, per posizione fisica o nella selezione.
 */
public class Documento {
	/** the connection */
	private Connessione connessione;

	/** the selection */
	private Selezione selezione;
  
  /** log */
  protected static final Log log=LogFactory.getLogger(Documento.class);
  
	/**
	 * Costruttori della classe
	 */
	public Documento(Connessione connessione) {
		this(connessione, null);
	}

	/**
	 * Costruttore con connessione e selezione; la selezione puo' essere
	 * impostata anche in seguito con setSelezione
	 */
	public Documento(Connessione connessione, Selezione selezione) {
		this.connessione = connessione;
		this.selezione = selezione;
	}

	/**
	 * Costruttore che usa la connessione presente nella selezione
	 */
	public Documento(Selezione selezione) {
		this(selezione.getConnessione(), selezione);
	}

	/**
	 * Imposta la selezione
	 */
	public void setSelezione(Selezione selezione) {
		this.selezione = selezione;
	}

	/**
	 * 
	 * @param position
	 *            -> posizione all'interno della selezione ( va da zero a count ). <br>
	 * @param ext
	 *            -> lista di estensioni da utilizzare.
	 * @return Doc equivalente.
	 */
	public Doc getDoc(int position, String ext) throws SQLException {
		// Requires a selection: position is mapped through the selection before asking the Broker.
		return connessione.getBroker().getDoc(connessione.getConnection(), connessione.getDb(), selezione.getQueryResult(),
				selezione.getPosition(position), 0, ext);
	}

	/**
	 * 
	 * @param numDoc
	 *            -> posizione all'interno del db ( va da zero a docsCount ). <br>
	 * @return Doc equivalente.
	 */
	public Doc getPhysDoc(int numDoc) throws SQLException {
		return connessione.getBroker().getDoc(connessione.getConnection(), connessione.getDb(), numDoc, 0);
	}

	/**
	 * 
	 * @param num
	 *            -> posizione all'interno del risultato della selezione ( va da zero a count ) o del db. <br>
	 * @return Doc equivalente.
	 */
	public Doc getDoc(int num) throws SQLException {
		// Without a selection, num is a physical document number in the database.
		if( selezione == null ) {
			// Documento costruito su numero posizione
			return getPhysDoc(num);
		} else {
			// Documento costruito su posizione in selezione			
			return getDoc(num, "");
		}
	}

	/** Cripta la prima occorrenza di un attributo ('attrName') che contiene un file id */
	private static void encryptFileIdInAttribute(Element el, String attrName) {
		String val = el.attributeValue(attrName);
		String enc_name = "";
		int pos = 0;
		if (val != null && val.length() > 0) {
		  //i file id che iniziano con "f_" vengono convertiti e marcati con force_sign
      if (val.toLowerCase().startsWith("f_")) {
  	    // Ids starting with "f_" (any case) are converted before encryption and the element is
  	    // flagged force_sign.
  	    val=GenericUtils.convertFileIdForHighwaySignedFiles(val);
  	    el.addAttribute("force_sign", "true");
  	  }  
			pos = val.lastIndexOf("\\");
			if (pos == -1)
				pos = val.lastIndexOf("/");
			if (pos == -1)
				pos = 0;
			// Only the part before the first dot after the last separator is encrypted, extension
			// kept. "dir/a.b.pdf" becomes encrypt("dir/a") + ".b.pdf".
			pos = val.indexOf(".", pos);
			if (pos == -1) {
				// non c'e' estensione
				enc_name = CryptoUtils.encrypt(val);
			} else {
				enc_name = CryptoUtils.encrypt(val.substring(0, pos)) + val.substring(pos);
			}
			// Overwrites the attribute in place, so a second call encrypts the already encrypted
			// value again.
			el.addAttribute(attrName, enc_name);
		}
	}

	/** Cripta le eventuali molteplici occorrenze di un attributo ('attrName') che contengono file id */
	private static void encryptMultipleFileIdInAttribute(Element el, String attrName) {
		String enc_name = "";
		int pos = 0;
		String attrVal = el.attributeValue(attrName);
		if (attrVal != null && attrVal.length() > 0) {
			// Each ';'-separated id is encrypted like a single one, and empty segments are
			// dropped.
			String[] fileIds = attrVal.split("[;]");
			for (int i = 0; i < fileIds.length; i++) {
				String singleFileId = fileIds[i];
				if (singleFileId.length() > 0) {
					pos = singleFileId.lastIndexOf("\\");
					if (pos == -1)
						pos = singleFileId.lastIndexOf("/");
					if (pos == -1)
						pos = 0;
					pos = singleFileId.indexOf(".", pos);
					if (pos == -1) {
						// non c'e' estensione
						enc_name += CryptoUtils.encrypt(singleFileId) + ";";
					} else {
						enc_name += CryptoUtils.encrypt(singleFileId.substring(0, pos)) + singleFileId.substring(pos) + ";";
					}
				}
			}
			// Removes the trailing ';'. "a.pdf;b" becomes encrypt("a") + ".pdf;" + encrypt("b").
			enc_name = enc_name.substring(0, enc_name.length() - 1);
			el.addAttribute(attrName, enc_name);
		}
	}

	/** Cripta tutti i FileId presenti nel documento, considerando gli attributi der_from e der_to
	    (se ci sono compaiiono piu' di una volta, come file multipli separati da punto e virgola) */
	static public void encryptFileId(XMLDocumento doc) {
		// Only xw:file elements get der_from and der_to handling; interoperabilita and thumb have
		// just name encrypted.
		List l = doc.selectNodes("//*[name()='xw:file']");
		for (int i = 0; i < l.size(); i++) {
			Element el = (Element) l.get(i);
			// controlla primariamente l'attributo name
			encryptFileIdInAttribute(el, "name");
			// attributo srn dell'elemento xw:file
			encryptFileIdInAttribute(el, "srn");
			// controlla unicamente i campi der_from e der_to perche' e' prevista la relation tra piu' fileid
			encryptMultipleFileIdInAttribute(el, "der_from");
			encryptMultipleFileIdInAttribute(el, "der_to");
		}
		// se ci sono nodi "interoperabilita" ne cripta il contenuto dell'attributo "name"
		l = doc.selectNodes("//interoperabilita");
		for (int i = 0; i < l.size(); i++) {
			Element el = (Element) l.get(i);
			// controlla primariamente l'attributo name
			encryptFileIdInAttribute(el, "name");
		}
		// se ci sono nodi "thumb" ne cripta il contenuto dell'attributo "name"
		l = doc.selectNodes("//thumb");
		for (int i = 0; i < l.size(); i++) {
			Element el = (Element) l.get(i);
			// controlla primariamente l'attributo name
			encryptFileIdInAttribute(el, "name");
		}
	}

	/** Estrae tutti i nodi 'xw:file' foglie dal documento xml passato come parametro,
	    li raccoglie sotto un tag "files" e successivamente cripta i relativi fileId */
	static public void encryptFileIdAndHideVersions(XMLDocumento doc) {
		Vector l = new Vector();
		//  Cripta i files e, se presenti, li mette tutti sotto il tag files di secondo livello
		Element element = (Element) doc.selectSingleNode("/" + doc.getIUName() + "/files");
		// The existing files element is detached and a new empty one is appended as the root's
		// last child.
		if (element != null) {
			element.detach();
			Element files = DocumentHelper.createElement("files");
			doc.getRootElement().add(files);

			// dall'elemento trovato individuo poi i singoli files
			l = invisitaStampaFoglie(l, element);
			// Only leaf xw:file nodes move into the new element. Non-leaf ones are dropped with
			// the detached subtree.
			for (int i = 0; i < l.size(); i++) {
				Element el = (Element) l.get(i);
				el.detach();
				files.add(el);
			}
		}

		// cripta i singoli FileId
		encryptFileId(doc);
	}

	/**
	 * visita l'albero formato dalle relazioni "xw:file" e raccoglie le foglie
	 */
	static private Vector invisitaStampaFoglie(Vector xwFileNodeList, Element el) {
		// Compares the qualified name, so the prefix must be exactly "xw".
		if (el.getQualifiedName().equals("xw:file")) {
			if (el.selectSingleNode("./*[name()='xw:file']") == null) {
				xwFileNodeList.add(el);
			}
		}
		// se ci sono figli li visita tutti
		List l = el.elements();
		if (l != null && l.size() > 0) {
			for (int i = 0; i < l.size(); i++) {
				invisitaStampaFoglie(xwFileNodeList, (Element)l.get(i));
			}
			return xwFileNodeList;
		}
		return xwFileNodeList;
	}
}
