/*
 * Stamps registration data onto an XMLDocumento and turns the document's fields into notification
 * texts and registration markings. A constructor binds the document and takes its root name
 * (docPneName) for the XPaths below. The date-taking constructors also store the yyyyMMdd
 * registration date, whose first four characters become the year; addAttrsToNewDoc, addNumRep and
 * protocollaRep write data_prot, anno, num_prot and repertorio numbers from that shared state, so
 * a date must be supplied before they run. annullaDoc and validaDoc check rights, set a root flag
 * and record the event through Storia with the same date and time. The body and subject builders
 * read nrecord, tipo, num_prot, data_prot, the first external reference name and oggetto, may fill
 * a custom template looked up with nomePackage and nomeApp, and append links from getNotifyURL;
 * the static marking methods fill a per-type template file from the document.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.code.PersonalRights;
import it.quarozo.apps.code.Rights;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * One instance wraps one document, and every instance method except the name accessors and
 * setRepertori reads or changes that document; the fields below are the state those methods share.
 */
public class Protocollo {
	private static final Log log = LogFactory.getLogger(Protocollo.class);
	
	/**
	 * Registration date in yyyyMMdd form, set by the date-taking constructors. addAttrsToNewDoc
	 * empties it for drafts and refills it with today's date for a varie document that has neither
	 * a date nor data_prot.
	 */
	private String data; // AAAAMMGG
	/**
	 * Time of day handed to Storia by annullaDoc and validaDoc; only the five-argument date
	 * constructor sets it, so with other constructors Storia receives null.
	 */
	private String ora;
	/**
	 * Normally the first four characters of data; addAttrsToNewDoc may replace it with the year of
	 * rpp_data_prot or of an existing data_prot, or empty it for drafts, before writing it as the
	 * anno attribute.
	 */
	private String anno; // year of the protocollo
	/**
	 * Bound once in a constructor; no setter replaces it, so all instance methods work on the same
	 * document tree and change it in place.
	 */
	private XMLDocumento document;
	/**
	 * Root element name from getIUName, such as "doc" or "fascicolo"; the body and subject
	 * builders splice it into absolute XPaths, so their queries follow whatever root the bound
	 * document has.
	 */
	private String docPneName;
	/**
	 * Filled only through setRepertori; addNumRep and protocollaRep take their Repertori as a
	 * parameter instead.
	 */
	private Repertori privateRepManager = null;
	/**
	 * Defaults to false, and then getNotifyURL appends "&wfActive=false" to every link; only the
	 * boolean-taking constructors can turn it on and drop that parameter.
	 */
	private boolean wfActiveSetting = false;
	/**
	 * When true, getNotifyURL appends "&transformJava=true" to both links; only the three-argument
	 * boolean constructors set it.
	 */
	private boolean transformJavaSetting = false;
	
	// Constants for email subject generation
	private static final int MITT_DEST_LENGTH = 25;
	/**
	 * Subject builders keep at most this many characters of oggetto and add "...", as
	 * MITT_DEST_LENGTH does for the sender or recipient name.
	 */
	private static final int OGGETTO_LENGTH = 25;
	
	/**
	 * Placeholders looked for in httpHost and httpHost1: if any of the three occurs, getNotifyURL
	 * treats that host value as a complete link template and substitutes db, alias and nrecord
	 * into it.
	 */
	private static final String _DB_ = "%DB%";
	private static final String _ALIAS_ = "%ALIAS%";
	private static final String _NRECORD_ = "%NRECORD%";
	
	// Email header constants for ITF fascicolo notifications
	public static final String headerITFAssegnazioneFascicolo = "Notifica automatica di assegnazione tenuta fascicolo";
	public static final String headerITFArchiviazioneFascicolo = "Notifica automatica di archiviazione fascicolo";
	public static final String headerITFRiaperturaFascicolo = "Notifica automatica di riapertura fascicolo";
	public static final String headerITFRimozioneFascicolo = "Notifica automatica di rimozione fascicolo";
	public static final String headerITFInserimentoDocumento = "Notifica automatica di inserimento di documento in fascicolo";
	public static final String headerITFRimozioneDocumento = "Notifica automatica di rimozione documento da fascicolo";
	
	// Used for reading application properties
	private String nomePackage = "apps";
	/**
	 * Together with nomePackage, names the application whose customEmailBody and
	 * customEmailSubject properties are read through Response.readProperty; each constructor keeps
	 * these defaults when given null or empty names.
	 */
	private String nomeApp = "xdocway";

	/**
	 * Chains to the four-argument form with null package and application names, so the defaults
	 * stay and data sets both data and anno.
	 */
	public Protocollo(XMLDocumento doc, String data) {
		this(doc, data, null, null);
	}
	public String getNomePackage() {
		return this.nomePackage;
	}
	public void setNomePackage(String nomePackage) {
		this.nomePackage = nomePackage;
	}
	public String getNomeApp() {
		return this.nomeApp;
	}
	public void setNomeApp(String nomeApp) {
		this.nomeApp = nomeApp;
	}
	
	/**
	 * Same as the two-argument form plus the time of day, which is only used when annullaDoc or
	 * validaDoc write history.
	 */
	public Protocollo(XMLDocumento doc, String data, String ora) {
		this(doc, data, ora, null, null);
	}
	
	/**
	 * Leaves data, anno and ora null, so methods that read them, such as addNumRep, protocollaRep,
	 * applyDifferitoRules and the year part of addAttrsToNewDoc, need a date-taking constructor
	 * instead.
	 */
	public Protocollo(XMLDocumento doc) {
		this(null, null, doc);
		}

	/**
	 * The workflow flag reaches getNotifyURL; no date is stored, so this form suits callers that
	 * only build notifications.
	 */
	public Protocollo(XMLDocumento doc, boolean wfActivation) {
		this(doc, wfActivation, null, null);
	}
	
	/**
	 * Adds the transformJava link flag on top of the workflow flag; still no registration date is
	 * stored.
	 */
	public Protocollo(XMLDocumento doc, boolean wfActivation, boolean transformJava) {
		this(doc, wfActivation, transformJava, null, null);
	}

	/**
	 * this(doc) first binds the document and root name. data must then be non-null and at least
	 * four characters long, because its first four characters become anno, e.g. "AAAAMMGG" gives
	 * "AAAA".
	 */
	public Protocollo(XMLDocumento doc, String data, String packageName, String appName) {
		this(doc);
		this.data = data;
		this.anno = data.substring(0,4);
		// An empty name counts as missing, so the default "apps" or "xdocway" set by the field
		// initializer is kept.
		this.nomePackage =  (packageName != null && !packageName.equalsIgnoreCase("")) ? packageName : nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase("")) ? appName : nomeApp;
		}
	
	/**
	 * Same sequence as the four-argument form but also stores ora for history entries written
	 * later.
	 */
	public Protocollo(XMLDocumento doc, String data, String ora, String packageName, String appName) {
		this(doc);
		this.data = data;
		this.ora = ora;
		this.anno = data.substring(0,4);
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase("")) ? packageName : nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase("")) ? appName : nomeApp;
		}
		
	/**
	 * Base constructor that every doc-taking form ends in: doc must be non-null because getIUName
	 * is called at once. The package and application names come first so that its signature
	 * differs from (doc, data, ora).
	 */
	public Protocollo(String packageName, String appName, XMLDocumento doc) {
		this.document = doc;
		this.docPneName = document.getIUName(); // "doc" or "fascicolo"
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase("")) ? packageName : this.nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase("")) ? appName : this.nomeApp;
		}
	
	/**
	 * Repeats the base constructor's work instead of chaining to it, because it also has to store
	 * the workflow flag; no date is set.
	 */
	public Protocollo(XMLDocumento doc, boolean wfActivation, String packageName, String appName) {
		this.document = doc;
		this.wfActiveSetting = wfActivation;
		this.docPneName = document.getIUName(); // "doc" or "fascicolo"
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase("")) ? packageName : this.nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase("")) ? appName : this.nomeApp;
		}
	
	/**
	 * Like the previous form but also stores transformJava; both flags only change the links that
	 * getNotifyURL builds.
	 */
	public Protocollo(XMLDocumento doc, boolean wfActivation, boolean transformJava, String packageName, String appName) {
		this.document = doc;
		this.wfActiveSetting = wfActivation;
		this.transformJavaSetting = transformJava;
		this.docPneName = document.getIUName(); // "doc" or "fascicolo"
		this.nomePackage = (packageName != null && !packageName.equalsIgnoreCase("")) ? packageName : this.nomePackage;
		this.nomeApp = (appName != null && !appName.equalsIgnoreCase("")) ? appName : this.nomeApp;
		}

	/**
	 * Leaves document null; no setter assigns it, so such an instance can only use members that do
	 * not read the document, such as the package and application accessors.
	 */
	public Protocollo() {}

	public XMLDocumento getDocument() {
		return document;
		}
	
	/**
	 * Passing null for societa means no societa element is added to the root.
	 */
	public void addAttrsToNewDoc(String cod_sede) throws DocumentException {
		addAttrsToNewDoc(cod_sede, null);
	}
	/**
	 * Fills the registration attributes of a new "doc": data_prot, anno, cod_amm_aoo, annullato
	 * and, when a num_prot attribute is already present, the formatted protocol number. It
	 * consumes the import hints rpp_data_prot and rpp_num_prot, fills names for varie and interno
	 * documents and may append a societa element.
	 */
	public void addAttrsToNewDoc(String cod_sede, String societa) throws DocumentException {
		// Only "doc" roots are registered; a fascicolo or any other root returns unchanged, which
		// also makes the fixed "doc" prefix below valid.
		if (!document.getIUName().equals("doc"))
			return;
		
		log.debug("Protocollo.addAttrsToNewDoc(): cod_sede: " + cod_sede);
		log.debug("Protocollo.addAttrsToNewDoc(): societa: " + societa);
		log.debug("Protocollo.addAttrsToNewDoc(): global var. 'anno': " + anno);
		log.debug("Protocollo.addAttrsToNewDoc(): global var. 'data': " + data);
		
		String docPne = "doc";
		
		// dataStr is the value written to data_prot: it starts as the registration date, may be
		// replaced by rpp_data_prot, and the varie branch may empty it so an existing data_prot is
		// left alone.
		String dataStr = data;
		// tipo is a single attribute, so isVarie and isInterno are never both true; bozza is
		// independent and can combine with either.
		boolean isBozza = document.testAttributeValue("/" + docPne + "/@bozza", "si");
		boolean isVarie = document.testAttributeValue("/" + docPne + "/@tipo", "varie");
		boolean isInterno = document.testAttributeValue("/" + docPne + "/@tipo", "interno");
		
		log.debug("Protocollo.addAttrsToNewDoc(): isBozza: " + isBozza);
		log.debug("Protocollo.addAttrsToNewDoc(): isVarie: " + isVarie);
		log.debug("Protocollo.addAttrsToNewDoc(): isInterno: " + isInterno);
		
		// if the document has an attribute containing the date of protocol,
		// use that date for the new document attributes
		if(document.getAttributeValue("/" + docPne + "/@rpp_data_prot") != null) {
			// rpp_data_prot may be yyyyMMdd or a ten-character day-month-year string (see
			// normalizeDate); it replaces both the written date and the year, and is removed so it
			// is not stored in the document.
			dataStr = normalizeDate(document.getAttributeValue("/" + docPne + "/@rpp_data_prot"));
			this.anno = dataStr.substring(0, 4);
			// cancella attributo che contine data di protocollazione
			document.removeXPath("/" + docPne + "/@rpp_data_prot");
		}

		// Drafts get an empty year and registration date. dataStr was copied earlier, so unless
		// the varie branch empties it, data_prot is still written for a draft while anno is
		// written empty.
		if (isBozza) {
			this.anno = "";
			this.data = "";
			}
		// Varie documents take their year from an existing data_prot when there is one; otherwise
		// they fall back to the registration date or today.
		if (isVarie) {
			// if the document has 'data_prot' attribute, use its year
			// as the year to use for 'anno' document attribute creation
			String s = document.getAttributeValue("/" + docPne + "/@data_prot");
			// dataStr is emptied here, so the later data_prot write is skipped and the document's
			// own data_prot stays as it was; only anno follows its year.
			if(s != null && s.length() > 0) {
				this.anno = normalizeDate(s).substring(0, 4);
				dataStr = "";
			}
			else {
				log.warn("Protocollo.addAttrsToNewDoc(): document without '/" + docPne + "/@data_prot'" + " --> using current date and year...");
                // data can be empty here because the draft step above cleared it; today's date is
                // then formatted as yyyyMMdd and kept in the field.
                if(this.data == null || this.data.length() == 0) {
            		// no current date set already --> set it now
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    this.data = df.format(new Date());
                    }
                dataStr = normalizeDate(this.data);
                
                // anno is refilled from the date only when it is empty, as happens for a varie
                // draft; a year already taken from rpp_data_prot is kept.
                if(this.anno == null || this.anno.length() == 0)
                	this.anno = dataStr.substring(0, 4);
			}
			
			// Varie
			// Modifica autore se lasciato a _PROPONENTE_
			if (document.getElementText("/doc/autore","").equals("_PROPONENTE_")) {
				// getElementText returns "" for a missing autore, so the placeholder test fails
				// and the element lookup below is not reached. A matching autore becomes "name
				// (office)" of the RPA reference.
				RifInterni rifInterni = new RifInterni(document);
				Element autore_el = document.getRootElement().element("autore");
				autore_el.setText(rifInterni.getNomePersonaRPA() + " (" + rifInterni.getNomeUffRPA() + ")");
				}			
		}
		Element el = document.getRootElement();
		// add date and year attributes to the document
		if(dataStr.length() > 0)
			el.addAttribute("data_prot", dataStr);
		// anno is written for every doc, even empty for drafts; annullato is reset to "no" on each
		// call, so the method is meant for a document that is not yet annulled.
		el.addAttribute("anno", anno);
		el.addAttribute("cod_amm_aoo", cod_sede);
		el.addAttribute("annullato","no");
		
		// Registration number process
		String num_prot = el.attributeValue("num_prot");
		if (num_prot != null) {
			// num_prot is built as anno + "-" + cod_sede + "-" + progressive
			// new_num_prot takes the value of rpp_num_prot if it is present
			String new_num_prot = ".";
			// if the document has an attribute containing the progressive number of protocol,
			// use that number
			if(document.getAttributeValue("/" + docPne + "/@rpp_num_prot") != null) {
				// The imported progressive is left-padded with zeros to seven characters, e.g.
				// "123" becomes "0000123"; longer values pass through unchanged.
				new_num_prot = document.getAttributeValue("/" + docPne + "/@rpp_num_prot");
				if(new_num_prot.length() < 7)
					new_num_prot = fillChars(new_num_prot, "0", 7);
				// cancella attributo che contine numero progressivo di protocollo
				document.removeXPath("/" + docPne + "/@rpp_num_prot");
				}

			// Non-drafts get year-sede-progressive, e.g. anno "AAAA", cod_sede "XYZ1234" and hint
			// "123" give "AAAA-XYZ1234-0000123", or "AAAA-XYZ1234-." without a hint; drafts get an
			// empty num_prot.
			if (isBozza)
				el.addAttribute("num_prot", "");
			else
				el.addAttribute("num_prot", anno + "-" + cod_sede + "-" + new_num_prot);
			}
		
		// For internal documents the minuta sender gets the RPAM person and office names and the
		// proposal proponent gets the RPA names, each only when that element exists.
		if (isInterno) {
			RifInterni rifInterni = new RifInterni(document);
			
			Element el1 = (Element) document.selectSingleNode("/" + docPne + "/minuta/mittente");
			if (el1 != null) {
				el1.addAttribute("nome_persona", rifInterni.getNomePersonaRPAM());
				el1.addAttribute("nome_uff", rifInterni.getNomeUffRPAM());
			}
			el1 = (Element) document.selectSingleNode("/" + docPne + "/proposta/proponente");
			if (el1 != null) {
				el1.addAttribute("nome_persona", rifInterni.getNomePersonaRPA());
				el1.addAttribute("nome_uff", rifInterni.getNomeUffRPA());
			}
		
		}
	
		// aggiunge il tag societa' alla radice se richiesto
		if (societa != null) {
			// A new element is appended on every call that passes societa, so calling twice yields
			// two societa children.
			Element el1 = DocumentHelper.createElement("societa");
			el1.setText(societa);
	        document.getRootElement().add(el1);
		}
		
	}

	/**
	 * Writes the repertorio code, description and number. repManager must be non-null, and its
	 * getDataInizioNumrep must return non-null, because both are dereferenced; a document without
	 * a repertorio element is left unchanged.
	 */
	public void addNumRep(String cod_sede, String codice_rep, String descrizione_rep, String appCode, Repertori repManager) throws Exception {
		String docPne = "doc";
		boolean isBozza = document.testAttributeValue("/" + docPne + "/@bozza", "si");
		Element el = document.getRootElement().element("repertorio");
		if (el != null) {
			// The current numero only matters when it is the "_REMOVE_YEAR_" marker; a missing
			// attribute defaults to ".".
			String num_rep = el.attributeValue("numero",".");
			// flag to decide whether to append year to numrep or not
			boolean addYear = true;
			// Either the marker in the document or the repertorio's own setting drops the year
			// from the number, and the progressive is reset to the "." placeholder.
			if (num_rep.equals("_REMOVE_YEAR_") || repManager.repHasNumberWithoutYear(appCode, codice_rep)) {
				// don't add year to numrep
				addYear = false;
				num_rep = ".";
				}
			// if the document has an attribute containing the progressive number of repertorio,
			// use that number
			if(document.getAttributeValue("/" + docPne + "/repertorio/@rpp_num_rep") != null) {
				// Like rpp_num_prot in addAttrsToNewDoc: the hint is zero-padded to seven
				// characters, used as the progressive and then removed from the document.
				num_rep = document.getAttributeValue("/" + docPne + "/repertorio/@rpp_num_rep");
				if(num_rep.length() < 7)
					num_rep = fillChars(num_rep, "0", 7);
				// cancella attributo che contine numero progressivo di repertorio
				document.removeXPath("/" + docPne + "/repertorio/@rpp_num_rep");
				}
			
			el.addAttribute("cod", codice_rep);
			el.setText(descrizione_rep);
			if (isBozza)
				el.addAttribute("numero", "");
			else {
				String anno_s = anno;
				// check if a 'numrep data inizio' is defined
				String dataInizioNumrep = repManager.getDataInizioNumrep(appCode, codice_rep);
				// A non-empty start value moves the numbering year: the month-day part of data
				// (its characters from index 4) is compared to it as a string, and an earlier
				// value gives the previous year, e.g. anno Y becomes Y-1, so one numbering year
				// runs from start to start.
				if(dataInizioNumrep.length() > 0) {
					// if the current mese/giorno is less than
					// the 'numero rep data inizio', decrease year of 1
					String meseGiorno = this.data.substring(4);//(mese+giorno)
					if(meseGiorno.compareTo(dataInizioNumrep) < 0)
						anno_s = Integer.toString(Integer.parseInt(anno_s) - 1);
				}
				// No separator is placed between year and progressive, e.g.
				// "REP^XYZ1234-AAAA0000123" or, without year, "REP^XYZ1234-0000123"; the <NumRep>
				// marking tag later skips the dash and four characters to reach the progressive.
				el.addAttribute("numero", codice_rep + "^" + cod_sede + "-" + (addYear ? anno_s : "") + num_rep);
			}
			
		}
	}
	
	/**
	 * With an empty application code and no Repertori, the year is never moved back and anno is
	 * used as it is.
	 */
	public void protocollaRep(String cod_sede, String codice_rep) {
		protocollaRep(cod_sede, codice_rep, "", null);
	}
	
	/**
	 * Sets the repertorio number to the placeholder form code^sede-year. with "." as progressive;
	 * unlike addNumRep the year is always included. Any exception from the start-date lookup is
	 * logged and the unshifted anno is kept.
	 */
	public void protocollaRep(String cod_sede, String codice_rep, String appCode, Repertori repManager) {
		String anno_s = anno;
		if(repManager != null) {
			try {
				// check if a 'numrep data inizio' is defined
				String dataInizioNumrep = repManager.getDataInizioNumrep(appCode, codice_rep);
				if(dataInizioNumrep.length() > 0) {
					// if the current mese/giorno is less than
					// the 'numero rep data inizio', decrease year of 1
					String meseGiorno = this.data.substring(4);//(mese+giorno)
					if(meseGiorno.compareTo(dataInizioNumrep) < 0)
						anno_s = Integer.toString(Integer.parseInt(anno_s) - 1);
					}
			} catch(Exception e) {
				log.error(e);
			}
		}
		// se e`gia stato associato un numero al repertorio 
		// modifica il numero
		Attribute numeroVecchio = (Attribute) document.selectSingleNode("/"+docPneName+"/repertorio/@numero");
		if (numeroVecchio != null) {
			numeroVecchio.setValue(codice_rep + "^" + cod_sede + "-" + anno_s + ".");
		} else {
			Element repBase = (Element) document.selectSingleNode("/"+docPneName+"/repertorio");
				if (repBase != null)
					repBase = repBase.addAttribute("numero", codice_rep + "^" + cod_sede + "-" + anno_s + ".");
		}
		

		
	}
	
	/**
	 * Returns "" instead of null when cod_amm_aoo is missing, so callers can concatenate the
	 * result.
	 */
	public String getCodSede() {
		String val = document.getRootElement().attributeValue("cod_amm_aoo");
		if(val == null)
			return "";
		else
			return val;
	}

	/**
	 * Prepends c until the length reaches n, e.g. ("45", "0", 7) gives "0000045"; a string already
	 * n long or longer comes back as it is.
	 */
	private String fillChars(String s, String c, int n) {
		for(int i = s.length(); i < n; i++)
			s = c + s;
		return s;
		}

	/**
	 * Strips leading '0' characters, e.g. "0000123" becomes "123"; s must contain a non-zero
	 * character, because charAt(0) is read on every pass.
	 */
	private String deleteZeros(String s) {
		while(s.charAt(0) == '0')
			s = s.substring(1);
		return s;
		}
		
	/**
	 * Turns yyyyMMdd into dd/MM/yyyy by slicing; any other length is returned untouched, so
	 * already formatted dates pass through.
	 */
	public String dateFormat(String s) {
		// AAAAMMGG
		if (s.length() == 8)
			return s.substring(6,8)+"/"+s.substring(4,6)+"/"+s.substring(0,4);
		else
			return s;
	}
	
	/**
	 * Inverse of dateFormat: an eight-character value is taken as yyyyMMdd already; any other
	 * value must have day at 0-1, month at 3-4 and year at 6-9, as in dd/MM/yyyy, which yields
	 * yyyyMMdd.
	 */
	public String normalizeDate(String s) {
		if (s.length() == 8)
			return s;
		else
			return s.substring(6,10)+s.substring(3,5)+s.substring(0,2);
	}
	
	
	/**
	 * Builds the plain-text notification for a document. A configured customEmailBody replaces the
	 * whole text with processCustomEmailBody; otherwise the text is protocol summary, sender or
	 * recipient, oggetto and the link or links from getNotifyURL.
	 */
	public String getBodyForEmail(String httpHost, String httpHost1, String theURL, String db) throws MalformedURLException { 
		String customEmailBody = null;
		
		// Check for custom email body XML tags
		  if(this.nomePackage != null && this.nomeApp != null)
			customEmailBody = Response.readProperty(this.nomePackage, this.nomeApp, "customEmailBody", ""); 
			// customEmailBody stays null when either name is null, so this test also covers the
			// case where no property was read.
			if(customEmailBody != null  && customEmailBody.length() > 0) {
				// Use custom tags for email body
		    	return processCustomEmailBody(customEmailBody);
			}
		
		String mittOrDest;
		String ret;
		String nrecord;
		String tipo_doc;
		String num_prot;
		String data_prot;
		List l;

		nrecord = document.getRootElement().attributeValue("nrecord");

		tipo_doc = document.getRootElement().attributeValue("tipo");

		data_prot = document.getRootElement().attributeValue("data_prot");

		num_prot = document.getRootElement().attributeValue("num_prot");
		
		// Three outcomes: a non-empty num_prot gives a protocol or draft line, a date alone gives
		// "documento non protocollato del dd/MM/yyyy", and neither gives "documento non
		// protocollato".
		if (num_prot != null && num_prot.length() > 0) {
			
			// At least 13 characters counts as a numbered protocol and the progressive is what
			// follows the first 13, e.g. "AAAA-XYZ1234-0000123" yields "N. 123 del ..."; shorter
			// values are treated as drafts and dated from the creation entry in storia.
			if (num_prot.length() >= 13) 
				num_prot = "N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "bozza del " + dateFormat(d);
				}

		} else if (data_prot != null && data_prot.length() > 0)
			num_prot = "documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "documento non protocollato";	

		// "tipo" puo' essere null
		mittOrDest = "";
		// Without a tipo the protocol line is dropped entirely and, since neither label below
		// matches, no sender or recipient line is added either.
		if(tipo_doc == null) {
			tipo_doc = "";
			num_prot = "";
		}
		if (tipo_doc.equals("arrivo")) {
			mittOrDest = "\nMittente: ";
		} else if (tipo_doc.equals("partenza"))
			mittOrDest = "\nDestinatario: ";

		if (mittOrDest.length() > 0) {
			// Only the first external reference name is used, even when a document has several
			// recipients.
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = "";
		Element el = document.getRootElement().element("oggetto");
		if (el != null) 
			oggetto = "\nOggetto: " + el.getText();
		else if(document.getIUName().equals("wf_entity")) {
			// Workflow model roots have no oggetto, so the text of their entity element stands in
			// for it.
			oggetto = "\nModello di workflow\nOggetto: " + document.getRootElement().element("entity").getText();
			}

		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "docnrecord", nrecord);
		
		// "$#$" is the separator stored inside reference names; it is escaped because replaceAll
		// takes a regular expression, and shows as " - " in the mail.
		mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
		ret = num_prot + mittOrDest + oggetto + "\n\nPer visualizzare:\n " + tmpURL;
				
		return ret;
	}

	/**
	 * Builds an HTML deletion notice. A custom body gets the prefix, or a default heading, in
	 * front of the filled template; without one a fixed table of protocol, id, AOO code, sender or
	 * recipient and oggetto is produced.
	 */
	public String getBodyForEmailDeletedDoc(String prefix) { 
		String customEmailBody = "";
		// Check for custom email body XML tags
		customEmailBody = Response.readProperty(this.nomePackage, this.nomeApp, "customEmailBody", ""); 
		// A custom body counts as HTML when it contains "<html>" in lower or upper case; that
		// decides whether the prefix is escaped and its newlines turned into <br>.
		if(customEmailBody != null  && customEmailBody.length() > 0) {
			// Use custom tags for email body
			boolean htmlBody = customEmailBody.indexOf("<html>") != -1 || 
							   customEmailBody.indexOf("<HTML>") != -1;
			String customBody = "";
			// "\r" is removed before "\n" becomes "<br>", so a CRLF line end produces one break
			// instead of two.
			if(prefix != null && prefix.length() > 0) {
				if(htmlBody)
					customBody = escapeHtml(prefix).replaceAll("\r", "").replaceAll("\n", "<br>");
				else
					customBody = prefix;
			}
			else
				customBody = "Cancellazione documento:" + (htmlBody ? "<br><br>" : "\n\n");
			customBody += processCustomEmailBody(customEmailBody);
			return customBody;
			}

		// Build simple HTML email body
		String mittOrDest;
		String ret;
		String nrecord;
		String tipo_doc;
		String num_prot;
		String data_prot;
		String cod_ammaoo;

		// Defaults of "" let the checks below use length() without null tests.
		nrecord = document.getRootElement().attributeValue("nrecord", "");
		tipo_doc = document.getRootElement().attributeValue("tipo", "");
		data_prot = document.getRootElement().attributeValue("data_prot", "");
		cod_ammaoo = document.getRootElement().attributeValue("cod_amm_aoo", "");
		num_prot = document.getRootElement().attributeValue("num_prot", "");
		
		if (num_prot.length() > 0) {
			if (num_prot.length() >= 13) 
				num_prot = "N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "bozza del " + dateFormat(d);
				}
		} else if (data_prot.length() > 0)
			num_prot = "documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "documento non protocollato";	

		mittOrDest = "";
		String mittOrDestLabel = "";
		if (tipo_doc.equals("arrivo")) {
			mittOrDestLabel = "Mittente:";
		} else if (tipo_doc.equals("partenza"))
			mittOrDestLabel = "Destinatario:";

		if (mittOrDestLabel.length() > 0) {
			// selectSingleNode returns the first match, the same name the plain-text builders take
			// from the list's first element.
			Element firstExtRifName = (Element) document.selectSingleNode("/"+docPneName+"/rif_esterni/rif/nome");
			if (firstExtRifName != null)
				mittOrDest += firstExtRifName.getText();
		}
		
		String oggetto = "";
		String oggettoLabel = "";
		Element el = document.getRootElement().element("oggetto");
		if (el != null) {
			oggetto = el.getText();
			oggettoLabel = "Oggetto:";
		}
		else if(document.getIUName().equals("wf_entity")) {
			oggetto = document.getRootElement().element("entity").getText();
			oggettoLabel = "Modello di workflow - Oggetto:";
			}
		
		mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
		// Every document value and the prefix pass through escapeHtml before entering the markup;
		// the sender or recipient row appears only for arrivo and partenza.
		ret = "<html><head><title>notifica email</title></head><body>" + (prefix != null && prefix.length() > 0 ? escapeHtml(prefix).replaceAll("\r", "").replaceAll("\n", "<br>") : "Cancellazione documento:<br><br>") + 
				"<table>" +
				"<tr><td align=\"left\">Protocollo:</td><td align=\"left\">" + escapeHtml(num_prot) + "</td></tr>" +
				"<tr><td align=\"left\">Id:</td><td align=\"left\">" + escapeHtml(nrecord) + "</td></tr>" +
				"<tr><td align=\"left\">Cod. AMMAOO:</td><td align=\"left\">" + escapeHtml(cod_ammaoo) + "</td></tr>" +
				(mittOrDestLabel.length() > 0 ? "<tr><td align=\"left\">" + mittOrDestLabel + "</td><td align=\"left\">" + escapeHtml(mittOrDest) + "</td></tr>" : "" )+
				"<tr><td align=\"left\">" + oggettoLabel + "</td><td align=\"left\">" + escapeHtml(oggetto) + "</td></tr>" +
				"</table>";
		ret += "</body></html>";
		return ret;
	} 
	
	/**
	 * Replaces the five characters that are significant in HTML markup, e.g. "a<b & c" becomes
	 * "a&lt;b &amp; c"; null is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/** Replace the custom tags in the email body with the related document values */
	private String processCustomEmailBody(String customEmailBody) {
		// Process custom HTML body tags
		
		String[] tags={"<TIPO_DOC>", "<NRECORD>", "<DATA_PROT>", "<NUM_PROT>", "<MITT_DEST>", "<OGGETTO>"};
		
		// Each uppercase tag is first rewritten to its lowercase form, so templates may use either
		// spelling and the lookups below only look for lowercase.
		for(int i = 0; i < tags.length; i++)
			// Convert uppercase tags to lowercase tags
			customEmailBody = XmlReplacer.replaceString(customEmailBody, tags[i], tags[i].toLowerCase());
		
		// HTML detection runs after tag lowering, which does not touch "<html>"; in HTML mode each
		// inserted value is escaped.
		boolean htmlBody = customEmailBody.indexOf("<html>") != -1 || 
						   customEmailBody.indexOf("<HTML>") != -1;
		
		// Replace tags in customEmailBody with the related values (taken from document)
		if(customEmailBody.indexOf("<tipo_doc>") != -1) {
			// <mitt_dest> is replaced only inside this branch, and only for arrivo or partenza;
			// for other types, or with no tipo, the tag text stays in the body.
			Attribute tipoDocNode = document.getRootElement().attribute("tipo");
			if(tipoDocNode != null) {
				customEmailBody = customEmailBody.replaceAll("<tipo_doc>", htmlBody ? escapeHtml(tipoDocNode.getText()) : tipoDocNode.getText());
					if((tipoDocNode.getText().equalsIgnoreCase("arrivo") || tipoDocNode.getText().equalsIgnoreCase("partenza")) && customEmailBody.indexOf("<mitt_dest>") != -1) {
					String mittOrDest = "";
					List l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
					if (l.size() > 0)
						mittOrDest += (((Element) l.get(0)).getText());
					mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
					customEmailBody = customEmailBody.replaceAll("<mitt_dest>", htmlBody ? escapeHtml(mittOrDest) : mittOrDest);
				}
			}
		}
		if(customEmailBody.indexOf("<nrecord>") != -1) {
			Attribute nrecordNode = document.getRootElement().attribute("nrecord");
			if(nrecordNode != null)
				customEmailBody = customEmailBody.replaceAll("<nrecord>", htmlBody ? escapeHtml(nrecordNode.getText()) : nrecordNode.getText());
		}
		if(customEmailBody.indexOf("<data_prot>") != -1) {
			// The date is shown as dd/MM/yyyy through dateFormat; without data_prot the tag is
			// left as it is.
			Attribute dataProtNode = document.getRootElement().attribute("data_prot");
			if(dataProtNode != null)
				customEmailBody = customEmailBody.replaceAll("<data_prot>", htmlBody ? escapeHtml(dateFormat(dataProtNode.getText())) : dateFormat(dataProtNode.getText()));
		}
		if(customEmailBody.indexOf("<num_prot>") != -1) {
			// progressive number starts after the first 13 chars
			Attribute numProtNode = document.getRootElement().attribute("num_prot");
			// Only protocols with at least 13 characters yield a progressive, stripped of leading
			// zeros; otherwise the tag is removed rather than left visible.
			if(numProtNode != null && numProtNode.getText().length() >= 13)
				customEmailBody = customEmailBody.replaceAll("<num_prot>", htmlBody ? escapeHtml(deleteZeros(numProtNode.getText().substring(13))) : deleteZeros(numProtNode.getText().substring(13))); 
			else
				customEmailBody = customEmailBody.replaceAll("<num_prot>", "");
		}
		if(customEmailBody.indexOf("<oggetto>") != -1) {
			// Without an oggetto element the <oggetto> tag remains in the text.
			Element oggettoNode = document.getRootElement().element("oggetto");
			if(oggettoNode != null)
				customEmailBody = customEmailBody.replaceAll("<oggetto>", htmlBody ? escapeHtml(oggettoNode.getText()) : oggettoNode.getText());
		}
		return customEmailBody;
	}
	
	public String getBodyForEmailFascicolo(String httpHost, String httpHost1, String theURL, String db) throws DocumentException, MalformedURLException {
		// Empty classifFormat is passed on to GenericUtils.printFascNum.
		return getBodyForEmailFascicolo(httpHost, httpHost1, theURL, db, "");
	}

	/**
	 * Builds the plain-text notice for a fascicolo: number, oggetto and link. The root must have
	 * an oggetto element, and the link uses the fasc_nrecord alias.
	 */
	public String getBodyForEmailFascicolo(String httpHost, String httpHost1, String theURL, String db, String classifFormat) throws DocumentException, MalformedURLException {
		String ret;
		String numero;
		String nrecord = document.getRootElement().attributeValue("nrecord");

		numero = document.getRootElement().attributeValue("numero");
		
		if (numero != null && numero.length() > 0) {
			// The stored number is formatted by GenericUtils.printFascNum with classifFormat
			// before "N. " is put in front.
			numero = "N. " + GenericUtils.printFascNum(numero, classifFormat);
		}

		String oggetto = "\nOggetto: " + document.getRootElement().element("oggetto").getText();
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "fasc_nrecord", nrecord);
		ret = numero + oggetto + "\n\nPer visualizzare:\n " + tmpURL;

		return ret;
	}

	/**
	 * Returns 2 when Rights refuses the annulment and 1 after setting annullato="si" and adding an
	 * annulment entry to the history with this instance's date and time.
	 */
	public int annullaDoc(String motivazione, String realUserRightsPath, String cod_sede, String codUff,
			String codPersona, String doceditUOR, PersonalRights personalRights, String allRightsEnc, String specificAppCode, String specificDbCode,
			String operatore, String groups, String mansioni, String multiSocieta) throws Exception {
		Rights rights = new Rights();
		if (!rights.userCanAnnulThisDoc(document, cod_sede, codUff, codPersona, doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups, null, mansioni, multiSocieta))
			return 2;
		// The flag is set before the history entry, so Storia works on a document that is already
		// marked annulled.
		document.getRootElement().addAttribute("annullato", "si");

		Storia storia = new Storia(document, this.data, this.ora);
		storia.addAnnullamentoDoc(motivazione, codPersona, operatore);
		return 1;
	}

	/**
	 * Checks the delayed-registration block: returns false without an arrival date, when arrival
	 * is after the registration date, or when arrival is earlier and no reason is given. A
	 * same-day arrival without a reason removes the block and returns true, as does any other
	 * case.
	 */
	public boolean applyDifferitoRules() {
		// data must be set by a date-taking constructor; normalizeDate accepts it as yyyyMMdd.
		String dataRegistrazione = normalizeDate(this.data);
		
		Attribute attribute = (Attribute) document.selectSingleNode("//"+docPneName+"/prot_differito/@data_arrivo");
		if (attribute == null)
			return false;
		String dataArrivo = normalizeDate(attribute.getText());
		// Both dates are yyyyMMdd, so string comparison orders them as dates.
		if (dataArrivo.compareTo(dataRegistrazione) > 0)
			return false;
		String motivazione = document.selectSingleNode("//"+docPneName+"/prot_differito").getText();
		if (dataArrivo.compareTo(dataRegistrazione) < 0 && motivazione.length() == 0)
			return false;
		// A block with the same day and no reason carries nothing, so it is detached instead of
		// being stored.
		if (dataArrivo.equals(dataRegistrazione) && motivazione.length() == 0)
			document.selectSingleNode("//"+docPneName+"/prot_differito").detach();
		
		return true;
	}

	/* Imposta a "no" l'attributo validato del document, creandolo se non esiste */
	public void annulValidazione() throws DocumentException {
		// The "//" search takes the first matching root anywhere in the tree; when validato is
		// missing it is created on that element.
		Attribute attribute = (Attribute) document.selectSingleNode("//"+docPneName+"/@validato");
		if (attribute == null) {
			((Element) document.selectSingleNode("//"+docPneName)).addAttribute("validato", "no");
		} else 
			attribute.setValue("no");
	}
	
	/**
	 * Same pattern as annullaDoc: 2 when Rights refuses validation, otherwise validato="si", a
	 * history entry and 1.
	 */
	public int validaDoc(String realUserRightsPath, String cod_sede, String codUff, String codPersona, String doceditUOR, PersonalRights personalRights,
			 String allRightsEnc, String specificAppCode, String specificDbCode,
			String operatore, String groups) throws Exception {
		Rights rights = new Rights();
		if (!rights.userCanValidateThisDoc(document, cod_sede, codUff, codPersona, doceditUOR, personalRights, allRightsEnc, specificAppCode, specificDbCode, groups))
			return 2;
		
		document.getRootElement().addAttribute("validato", "si");

		Storia storia = new Storia(document, this.data, this.ora);
		storia.addValidazioneDoc(codPersona, operatore);
		return 1;
	}

	/**
	 * Only stores the manager in privateRepManager; the repertorio methods above take theirs as a
	 * parameter.
	 */
	public void setRepertori(Repertori newRepManager) {
		this.privateRepManager = newRepManager;
	}
	
	/**
	 * Check-in notice: the same protocol summary as getBodyForEmail after a header and the file
	 * name; the root must have an oggetto element.
	 */
	public String getBodyForChkinEmail(String fileName, String httpHost, String httpHost1, String theURL, String db) throws MalformedURLException { 
		String mittOrDest;
		String ret;
		String nrecord;
		String tipo_doc;
		String num_prot;
		String data_prot;
		List l;

		nrecord = document.getRootElement().attributeValue("nrecord");

		tipo_doc = document.getRootElement().attributeValue("tipo", "");

		data_prot = document.getRootElement().attributeValue("data_prot");

		num_prot = document.getRootElement().attributeValue("num_prot");
		
		if (num_prot != null && num_prot.length() > 0) {
			if (num_prot.length() >= 13) 
				num_prot = "N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "bozza del " + dateFormat(d);
				}

		} else if (data_prot != null && data_prot.length() > 0)
			num_prot = "documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "documento non protocollato";	

		mittOrDest = "";
		if (tipo_doc.equals("arrivo")) {
			mittOrDest = "\nMittente: ";
		} else if (tipo_doc.equals("partenza"))
			mittOrDest = "\nDestinatario: ";

		if (mittOrDest.length() > 0) {
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = "\nOggetto: " + document.getRootElement().element("oggetto").getText();
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "docnrecord", nrecord);
		
		mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
		// The file name sits between the header and the summary, separated by blank lines.
		ret = "Notifica automatica di nuova versione di file.\n" +
		"Nome file:\n" +
		fileName + "\n\n\n" + 
		num_prot + mittOrDest + oggetto + "\n\nPer visualizzare:\n " + tmpURL;
				
		return ret;
	}
	/**
	 * Post-it notice with the same protocol summary, preceded by a header picked by type and the
	 * note text.
	 */
	public String getBodyForPostitEmail(String postitText, String httpHost, String httpHost1, String theURL, String db, String type) throws MalformedURLException { 
		// type: NEW, MODIFY, any other value means removal
		String mittOrDest;
		String ret;
		String nrecord;
		String tipo_doc;
		String num_prot;
		String data_prot;
		List l;

		nrecord = document.getRootElement().attributeValue("nrecord");

		tipo_doc = document.getRootElement().attributeValue("tipo", "");

		data_prot = document.getRootElement().attributeValue("data_prot");

		num_prot = document.getRootElement().attributeValue("num_prot");
		
		if (num_prot != null && num_prot.length() > 0) {
			if (num_prot.length() >= 13) 
				num_prot = "N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "bozza del " + dateFormat(d);
				}

		} else if (data_prot != null && data_prot.length() > 0)
			num_prot = "documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "documento non protocollato";	

		mittOrDest = "";
		if (tipo_doc.equals("arrivo")) {
			mittOrDest = "\nMittente: ";
		} else if (tipo_doc.equals("partenza"))
			mittOrDest = "\nDestinatario: ";

		if (mittOrDest.length() > 0) {
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = "\nOggetto: " + document.getRootElement().element("oggetto").getText();
		String header = "";
		// "NEW" and "MODIFY" pick their headers; any other type, including null-free unknown
		// values, is reported as a removal.
		if(type.equals("NEW"))
			header = "Postit: notifica automatica di aggiunta annotazione.\n";
		else if(type.equals("MODIFY"))
			header = "Postit: notifica automatica di modifica annotazione.\n";
		else
			header = "Postit: notifica automatica di rimozione annotazione.\n";
				
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "docnrecord", nrecord);
		
		mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
		ret = header +
		"Annotazione:\n" +
		postitText + "\n\n\n" + 
		num_prot + mittOrDest + oggetto + "\n\nPer visualizzare:\n " + tmpURL;
				
		return ret;
	}

	
	/**
	 * Subject of the form "[CHKIN]" + name + ":" + oggetto, with both parts shortened by the
	 * helpers below.
	 */
	public String getChkinSubject() {
		String mittOrDest;
		String ret;
		String tipo_doc;
		List l;

		tipo_doc = document.getRootElement().attributeValue("tipo", "");

		mittOrDest = "";
		if (tipo_doc.equals("arrivo") || tipo_doc.equals("partenza")) {
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = document.getRootElement().element("oggetto").getText();
		// The name part is empty for types other than arrivo and partenza, which gives "[CHKIN]:"
		// followed by the oggetto.
		ret = "[CHKIN]" + getMittDestSubjectFor(mittOrDest) + ":" + getOggettoSubjectFor(oggetto);
				
		return ret;
	}
	
	/**
	 * Same layout as getChkinSubject with the "[POST-IT]" prefix.
	 */
	public String getPostitSubject() {
		String mittOrDest;
		String ret;
		String tipo_doc;
		List l;


		tipo_doc = document.getRootElement().attributeValue("tipo", "");
		
		mittOrDest = "";
		if (tipo_doc.equals("arrivo") || tipo_doc.equals("partenza")) {
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = document.getRootElement().element("oggetto").getText();
		ret = "[POST-IT]" + getMittDestSubjectFor(mittOrDest) + ":" + getOggettoSubjectFor(oggetto);
				
		return ret;
	}
	
	/**
	 * Newlines become spaces and "$#$" becomes " - ", then the result is cut to MITT_DEST_LENGTH
	 * characters plus "...", e.g. a 30-character name yields its first 25 characters followed by
	 * "...".
	 */
	private String getMittDestSubjectFor(String mittOrDest) {
		// Return final mittOrDest string for email subject
		mittOrDest = mittOrDest.replaceAll("\n"," "); // Remove all newlines
		mittOrDest = mittOrDest.replaceAll("\\$#\\$", " - ");
		String ret= "";
		if(mittOrDest.length() > this.MITT_DEST_LENGTH)
			ret = mittOrDest.substring(0,this.MITT_DEST_LENGTH) + "...";
		else
			ret = mittOrDest;
		return ret;
	}
	
	/**
	 * Same shortening for oggetto, without the separator replacement.
	 */
	private String getOggettoSubjectFor(String oggetto) {
		// Return final oggetto string for email subject
		oggetto = oggetto.replaceAll("\n"," "); // Remove all newlines
		String ret= "";
		if(oggetto.length() > this.OGGETTO_LENGTH)
			ret = oggetto.substring(0,this.OGGETTO_LENGTH) + "...";
		else
			ret = oggetto;
		return ret;
	}
	
	/**
	 * Builds the mail subject. Without a customEmailSubject property it is "[type]" + shortened
	 * name + ":" + shortened oggetto; with one, its tags are filled, unescaped because a subject
	 * is plain text.
	 */
	public String getMailSubject(String type) throws MalformedURLException { 
		// Check for custom Subject
		String customEmailSubject = Response.readProperty(this.nomePackage, this.nomeApp, "customEmailSubject", ""); 
		if(customEmailSubject == null || customEmailSubject.equalsIgnoreCase("")) {
				// No custom email subject available
				String mittOrDest;
				String ret;
				String tipo_doc;
				List l;
			
				// && binds tighter than ||, so tipo is skipped for "TRASF. FASC." and for every
				// type starting with "ITF " except the two document insert and remove notices.
				if(type.equals("TRASF. FASC.") || type.startsWith("ITF ") && !type.equals("ITF - Inserimento doc.") && !type.equals("ITF - Rimozione doc."))
					tipo_doc = "";
				else 
					tipo_doc = document.getRootElement().attributeValue("tipo");
			
				if(tipo_doc == null)
					tipo_doc = "";
				
				mittOrDest = "";
				if (tipo_doc.equals("arrivo") || tipo_doc.equals("partenza")) {
					l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
					if (l.size() > 0)
						mittOrDest += (((Element) l.get(0)).getText());
				}
			
				String oggetto = ""; 
				// Workflow models have no oggetto, so "workflow - " plus the entity text is used
				// instead.
				Element el = document.getRootElement().element("oggetto");
				if (el != null) 
					oggetto = el.getText();
				else if(document.getIUName().equals("wf_entity")) {
					oggetto = "workflow - " + document.getRootElement().element("entity").getText();
					}
			
				// E.g. type "X", recipient name "Name" and oggetto "Object" give "[X]Name:Object".
				ret = "[" + type + "]" + getMittDestSubjectFor(mittOrDest) + ":" + getOggettoSubjectFor(oggetto);
				return ret;
			
		} else {
				// Return custom email subject
				String[] tags={"<TIPO_DOC>", "<OGGETTO>", "<MITT_DEST>"};
				// Convert uppercase tags to lowercase tags
				for(int i = 0; i < tags.length; i++)
					customEmailSubject = XmlReplacer.replaceString(customEmailSubject, tags[i], tags[i].toLowerCase());
				
				// Replace tags in customEmailSubject with the related values (taken from document)
				if(customEmailSubject.indexOf("<oggetto>") != -1) {
					// Replace <OGGETTO> tag with the oggetto element tag value
					Element oggettoNode = document.getRootElement().element("oggetto");
					// The oggetto is shortened exactly as in the default subject, so a custom
					// template cannot exceed OGGETTO_LENGTH plus "..." for that part.
					if(oggettoNode != null) {
						String insteadOfOggetto = getOggettoSubjectFor(oggettoNode.getText());						
						customEmailSubject = customEmailSubject.replaceAll("<oggetto>", insteadOfOggetto);
					}
				}
				if(customEmailSubject.indexOf("<tipo_doc>") != -1) {
					// Replace <TIPO_DOC> tag with the tipo document value
					Attribute tipoDocNode = document.getRootElement().attribute("tipo");
					if(tipoDocNode != null) {
						customEmailSubject = customEmailSubject.replaceAll("<tipo_doc>", tipoDocNode.getText());
						// As in processCustomEmailBody, <mitt_dest> is filled only for arrivo or
						// partenza and only while handling <tipo_doc>; otherwise it stays in the
						// subject.
						if((tipoDocNode.getText().equalsIgnoreCase("arrivo") || tipoDocNode.getText().equalsIgnoreCase("partenza")) && customEmailSubject.indexOf("<mitt_dest>") != -1) {
							// If tipo document is arrivo or partenza 
							// replace also <MITT_DEST> tag with the mittente/destinatario name element value
							String mittOrDest = "";
							List l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
							if (l.size() > 0)
								mittOrDest += (((Element) l.get(0)).getText());
							customEmailSubject = customEmailSubject.replaceAll("<mitt_dest>", getMittDestSubjectFor(mittOrDest));
						}
					}
				}
				return customEmailSubject;
			}
		} // End of getMailSubject implementation
	
	/* static function to get header for fascicolo transfer notification */
	public static String getHeaderTrasfFascicolo(String oldUOR_RPA, String newUOR_RPA) {
		// Names the source and target office in the transfer header; the arguments are inserted as
		// given.
		String ret = "Notifica automatica di trasferimento fascicolo da " + oldUOR_RPA + " a " + newUOR_RPA;
		return ret;
	}

	/**
	 * Returns one link, or two separated by a blank line when httpHost1 is set. Each host either
	 * replaces the host part of theURL or, if it holds %DB%, %ALIAS% or %NRECORD%, is itself the
	 * link template. Non-template links get a query selecting alias=nrecord, and the workflow and
	 * transformJava flags are added.
	 */
	private String getNotifyURL(String theURL, String httpHost, String httpHost1, String db, String alias, String nrecord) throws MalformedURLException {
		// Both links start from theURL, so an empty httpHost leaves theURL as the primary link.
		String newURL = theURL, newURL1 = theURL;
		boolean completeUrl = false, completeUrl1 = false;
		
		// The hcadm.dll to hcprot.dll swap is applied to theURL and to its copies newURL and
		// newURL1.
		if(theURL.indexOf("hcadm.dll") != -1)
			newURL = newURL1 = theURL = theURL.replaceAll("hcadm.dll", "hcprot.dll");
			
		// Generate primary notify URL
		if(httpHost.length() > 0)
			// Replace theURL with supplied httpHost
			if(httpHost.indexOf(_DB_) > -1 ||  httpHost.indexOf(_ALIAS_) > -1 || httpHost.indexOf(_NRECORD_) > -1) {
				// complete url provided (common query)...
				completeUrl = true;
				// Template case, e.g. httpHost "host/%DB%/%ALIAS%/%NRECORD%" with db "d", alias
				// "docnrecord" and nrecord "n" gives "host/d/docnrecord/n"; completeUrl then
				// suppresses the generated query string.
				newURL = httpHost.replaceAll(_DB_, db).replaceAll(_ALIAS_, alias).replaceAll(_NRECORD_, nrecord);
				}			
			else {
				// A theURL without "//" is treated as relative and appended to the host value.
				if(newURL.indexOf("//") == -1)
					newURL = httpHost + newURL;
				else {
					// theURl contains protocol and host
					// split protocol, host and the rest of theURL
					int index = newURL.indexOf("//");  
					// get host and the rest of theURL (after host)
					index = newURL.indexOf("/", index+2);						
					newURL = httpHost + newURL.substring(index);
					}
			}
	
		// Generate secondary notify URL (if any)
		if(httpHost1.length() > 0)
			// Replace theURL with supplied httpHost1
			if(httpHost1.indexOf(_DB_) > -1 ||  httpHost1.indexOf(_ALIAS_) > -1 || httpHost1.indexOf(_NRECORD_) > -1) {
				// complete url provided (common query)...
				completeUrl1 = true;
				// Same template rule for the secondary host, tracked by completeUrl1.
				newURL1 = httpHost1.replaceAll(_DB_, db).replaceAll(_ALIAS_, alias).replaceAll(_NRECORD_, nrecord);
				}
				else {
				// Same host replacement as for the primary link, starting again from theURL.
				if(newURL1.indexOf("//") == -1)
					newURL1 = httpHost1 + newURL1;
				else {
					// theURl contains protocol and host
					// split protocol, host and the rest of theURL
					int index = newURL1.indexOf("//");  
					// get host and the rest of theURL1 (after host)
					index = newURL1.indexOf("/", index+2);						
					newURL1 = httpHost1 + newURL1.substring(index);
					}
			}
		else
			newURL1 = "";
		// When httpHost1 is empty, newURL1 was set to "", which later skips the secondary link
		// entirely.
		String tmpURL = "", tmpURL1 = "";
		if(!completeUrl) {
			// %5B, %5D and %3D are the percent-encoded "[", "]" and "=", e.g. db "d", alias
			// "docnrecord" and nrecord "n" give
			// "?db=d&verbo=queryplain&query=%5Bdocnrecord%5D%3Dn".
			tmpURL = "?db=" + db + "&verbo=queryplain&query=%5B" + alias + "%5D%3D" + nrecord;
			}
		if(!completeUrl1) {
			// Generate secondary notify URL query string
			tmpURL1 = "?db=" + db + "&verbo=queryplain&query=%5B" + alias + "%5D%3D" + nrecord;
			}

		// The flags are appended even after a template link, whose tmpURL is empty, so the
		// template must already contain a query for "&..." to attach to.
		if (!wfActiveSetting) {
			// Workflow has been deactivated
			tmpURL += "&wfActive=false";
			tmpURL1 += "&wfActive=false";
		}
		
		if (transformJavaSetting) {
			tmpURL += "&transformJava=true";
			tmpURL1 += "&transformJava=true";
		}

		
		String defURL = newURL + tmpURL;
		// new URL rejects text without a known protocol with MalformedURLException, so theURL or
		// the host values must yield an absolute link; toExternalForm then rebuilds the string
		// from the parsed parts.
		URL url = new URL(defURL);
		defURL = url.toExternalForm();
		
		String defURL1 = "";
		// The secondary link goes through the same check only when one was built.
		if(newURL1.length() > 0) {
			// Generate secondary notify URL (if any)
			defURL1 = newURL1 + tmpURL1;
			URL url1 = new URL(defURL1);
			defURL1 = url1.toExternalForm();
			}

		String ret = defURL;
		if(defURL1.length() > 0)
			ret += "\n\n" + defURL1;
		
		return ret;
	}
	
	/**
	 * Size-alert notice: the thresholds in KB, the list of files with their sizes and the operator
	 * precede the usual protocol summary and link; the root must have an oggetto element.
	 */
	public String getBodyForAttachSizeAlert(String operatore, String sizeAlertFile, String sizeAlertImg, String filesWithSize, String httpHost, String httpHost1, String theURL, String db) throws MalformedURLException { 
		String mittOrDest;
		String ret;
		String nrecord;
		String tipo_doc;
		String num_prot;
		String data_prot;
		List l;

		nrecord = document.getRootElement().attributeValue("nrecord");

		tipo_doc = document.getRootElement().attributeValue("tipo", "");

		data_prot = document.getRootElement().attributeValue("data_prot");

		num_prot = document.getRootElement().attributeValue("num_prot");
		
		if (num_prot != null && num_prot.length() > 0) {
			if (num_prot.length() >= 13) 
				num_prot = "N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "bozza del " + dateFormat(d);
				}

		} else if (data_prot != null && data_prot.length() > 0)
			num_prot = "documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "documento non protocollato";	

		mittOrDest = "";
		if (tipo_doc.equals("arrivo")) {
			mittOrDest = "\nMittente: ";
		} else if (tipo_doc.equals("partenza"))
			mittOrDest = "\nDestinatario: ";

		if (mittOrDest.length() > 0) {
			l = document.selectNodes("/"+docPneName+"/rif_esterni/rif/nome");
			if (l.size() > 0)
				mittOrDest += (((Element) l.get(0)).getText());
		}
		
		String oggetto = "\nOggetto: " + document.getRootElement().element("oggetto").getText();
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "docnrecord", nrecord);
		
		mittOrDest = mittOrDest.replaceAll("\\$#\\$",  " - ");
		// sizeAlertFile and sizeAlertImg are inserted as given with "KB" appended, so callers pass
		// the bare numbers.
		ret = "E' stato registrato un documento contenente immagini o file associati di dimensioni superiori alla soglia di allerta.\n" +
		"Le dimensioni dei seguenti file hanno superato la soglia di " + sizeAlertFile + "KB per i file e " + sizeAlertImg + "KB per le immagini:\n" +
		filesWithSize + "\n" +
		"Documento registrato da " + operatore +
		"\n\n\n" + num_prot + mittOrDest + oggetto + "\n\nPer visualizzare:\n " + tmpURL;
				
		return ret;
	}

	/**
	 * The text depends only on prodName and not on the document.
	 */
	public String getAttachSizeAlertSubject(String prodName) throws DocumentException { 
		String ret = prodName + ": file o immagini di dimensioni ragguardevoli";
		return ret;
	}


	/**
	 * The document parameter shadows the field, so the classification is looked up in the passed
	 * document; an element with the given cod must exist because its text is read without a null
	 * check.
	 */
	public String getOggettiDiversiSubject(String prodName, XMLDocumento document, String classif_cod, String classifFormat) throws DocumentException { 
		Element el = (Element) document.selectSingleNode("//classif[@cod=\""+classif_cod+"\"]");
		String classif = GenericUtils.printClassif(el.getText(), classifFormat);
		String ret = prodName + ": registrazione con classif. \"" + classif + "\"";
		return ret;
	}

	/**
	 * Council proposal notice: a message chosen by tipo, the oggetto line and the link. An
	 * unrecognised tipo leaves the message empty, so only oggetto and link remain.
	 */
	public String getBodyForEmailForProposta(String httpHost, String httpHost1, String theURL, String db, String tipo, String dicitComunicazioni) throws MalformedURLException { 
		String ret;
		String nrecord = document.getRootElement().attributeValue("nrecord");

		String oggetto = "";
		Element el = document.getRootElement().element("oggetto");
		if (el != null) 
			oggetto = "\nOggetto: " + el.getText();

		String data_seduta = GenericUtils.dateFormat(document.getAttributeValue("/doc/odg_seduta/@data_convocazione"));
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, "docnrecord", nrecord);
		String message = "";
		
		// dicitComunicazioni must contain "|", since the text before the first one becomes the
		// label, e.g. "Comunicazione|x" gives "Comunicazione".
		dicitComunicazioni = dicitComunicazioni.substring(0,dicitComunicazioni.indexOf("|"));
		// Documents whose personalView cod is "PRP" are called "Proposta di delibera"; all others
		// use the label from dicitComunicazioni.
		String tipodoc = document.testAttributeValue("/doc/personalView/@cod", "PRP") ? "Proposta di delibera" : dicitComunicazioni;
		
		if (tipo.equals("non discussa")) {
			message += "La seguente " + tipodoc + " non \u00e8 stata discussa ed \u00e8 stata rinviata alla seduta del " + data_seduta + ".";
		} else if (tipo.equals("rinviata")) {
			message += "La seguente " + tipodoc + " \u00e8 stata rinviata alla seduta del " + data_seduta + ".";
		} else if (tipo.equals("sospesa")) {
			message += "La seguente " + tipodoc + " \u00e8 stata sospesa.";
		} else if (tipo.equals("cambio data")) {
			message += "\u00c8 stata spostata al " + data_seduta + " la data di convocazione della seduta relativa alla seguente " + tipodoc + ".";
		} else if (tipo.equals("verbale")) {
			// For "verbale" and "seduta stante" the deciding body comes from the proposta organo
			// attribute and is inserted as it is.
			String organo = document.getAttributeValue("/doc/proposta/@organo");
			message += "Con la presente si notifica che il " + organo + " del " + data_seduta + " ha deliberato sulla seguente " + tipodoc + ".";
		} else if (tipo.equals("seduta stante")) {
			String organo = document.getAttributeValue("/doc/proposta/@organo");
			message += "Con la presente si notifica che il " + organo + " del " + data_seduta + " ha deliberato seduta stante sulla seguente " + tipodoc + ".";
		}
		
		ret = message + oggetto + "\n\nPer visualizzare:\n " + tmpURL;
		return ret;
	}

	/**
	 * Meeting notice without a link: an optional "Seduta del <organo>." line followed by a message
	 * for "inserimento" or "modifica"; other tipo values give only the organo line.
	 */
	public String getBodyForEmailForSeduta(String httpHost, String httpHost1, String theURL, String db, String tipo, String data_originale) { 
		String organo = "";
		Element el = document.getRootElement().element("organo");
		if (el != null) 
			organo = "Seduta del " + el.getText() + ".\n";

		// The date comes from the seduta root, so this method expects a seduta document rather
		// than a doc.
		String data_seduta = GenericUtils.dateFormat(document.getAttributeValue("/seduta/@data_convocazione"));
		String message = "";
		
		if (tipo.equals("inserimento")) {
			message += "Inserimento nuova seduta a calendario per il " + data_seduta + ".";
		} else if (tipo.equals("modifica")) {
			message += "\u00c8 stata spostata al " + data_seduta + " la data di convocazione della seduta precedentemente a calendario per il " + data_originale + ".";
		}
		String ret = organo + message;
		return ret;
	}

	/**
	 * The prefix follows the same PRP test as the body builder; an unrecognised tipo leaves just
	 * the prefix.
	 */
	public String getMailSubjectForProposta(String tipo) throws MalformedURLException { 
		String message = document.testAttributeValue("/doc/personalView/@cod", "PRP") ? "Proposta di delibera: " : "Comunicazione: ";
		
		if (tipo.equals("non discussa")) {
			message += "mancata disussione";
		} else if (tipo.equals("rinviata")) {
			message += "rinviata";
		} else if (tipo.equals("sospesa")) {
			message += "sospesa";
		} else if (tipo.equals("cambio data")) {
			message += "modificata data seduta";
		} else if (tipo.equals("verbale")) {
			message += "verbale prodotto";
		} else if (tipo.equals("seduta stante")) {
			message += "delibera seduta stante";
		}
		return message;
	}

	/**
	 * Maps each known tipo to a fixed subject; anything else returns an empty string.
	 */
	public String getMailSubjectForSeduta(String tipo) { 
		String message = "";
		
		if (tipo.equals("inserimento")) {
			message += "Inserimento nuova seduta";
		} else if (tipo.equals("modifica")) {
			message += "Modifica data seduta";
		} else if (tipo.equals("lista_odg")) {
			message += "Seduta: Ordine del giorno";
		} else if (tipo.equals("lista_risultati")) {
			message += "Seduta: Modello dei Risultati";
		} else if (tipo.equals("lista_verbali")) {
			message += "Seduta: Modello del verbale";
		}
		return message;
	}

	/**
	 * Explains that a document or fascicolo was registered with a classification, adding the
	 * optional reasons and the link. A draft switches the sentence to the feminine forms.
	 */
	public String getBodyForOggettiDiversi(String httpHost, String httpHost1, String theURL, String db, String classif_cod, String motivazione, String motivazione_minuta, String classifFormat) throws MalformedURLException { 
		String nrecord = document.getRootElement().attributeValue("nrecord");
		String data_prot = document.getRootElement().attributeValue("data_prot");
		// grammatical gender of the subject in the message
		boolean maschile = true;
		String num_prot;
		
		// Fascicoli are described by their formatted number; documents use the same three-way
		// protocol summary as the mail bodies, here in a sentence-opening form.
		if (document.getIUName().equals("fascicolo")) {
			String num_fasc = GenericUtils.printFascNum(document.getAttributeValue("fascicolo/@numero"), classifFormat);
			num_prot = "Il fascicolo numero " + num_fasc;
		}
		else {
			num_prot = document.getRootElement().attributeValue("num_prot");
			
			if (num_prot != null && num_prot.length() > 0) {
				if (num_prot.length() >= 13) 
					num_prot = "Il protocollo N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
				else {
					String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
					num_prot = "La bozza del " + dateFormat(d);
					// "La bozza" is feminine, so the verb endings below change from "o" to "a".
					maschile = false;
					}
	
			} else if (data_prot != null && data_prot.length() > 0)
				num_prot = "Il documento non protocollato del " + dateFormat(data_prot);
			else
				num_prot = "Il documento non protocollato";	
		}

		// An element with this classification code must exist, because its text is read without a
		// null check.
		Element el = (Element) document.selectSingleNode("//classif[@cod=\""+classif_cod+"\"]");
		String classif = GenericUtils.printClassif(el.getText(), classifFormat);
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, document.getIUName().equals("doc") ? "docnrecord" : "fasc_nrecord", nrecord);
		// E.g. a numbered protocol gives "Il protocollo N. 123 ... è stato registrato", a draft
		// "La bozza del ... è stata registrata".
		String s = maschile ? "o" : "a";
		
		String motivazione_string = "";
		// Each reason adds its own line only when non-empty; both must be non-null.
		if (motivazione.length() > 0)
			motivazione_string += "\nMotivazione: " + motivazione;
		if (motivazione_minuta.length() > 0)
			motivazione_string += "\nMotivazione (riferita alla minuta): " + motivazione_minuta;
		
		String ret = num_prot + " \u00e8 stat" + s + " registrat" + s + " con classificazione \"" + classif + "\"" + 
		motivazione_string + 
		"\n\nPer visualizzare:\n " + tmpURL;
		return ret;
	}
	
	public String getCambioClassificazioneSubject(String prodName) throws DocumentException { 
		String ret = prodName + ": cambio classificazione";
		return ret;
	}


	/**
	 * Builds the classification-change notice with the old and new classification as given, a
	 * protocol summary in the genitive form and the link.
	 */
	public String getBodyForCambioClassificazione(String httpHost, String httpHost1, String theURL, String db, String old_classif, String new_classif) throws MalformedURLException { 
		String nrecord = document.getRootElement().attributeValue("nrecord");
		String num_prot;
		String data_prot = document.getRootElement().attributeValue("data_prot");
		num_prot = document.getRootElement().attributeValue("num_prot");
		
		if (num_prot != null && num_prot.length() > 0) {
			if (num_prot.length() >= 13) 
				num_prot = "del protocollo N. " + deleteZeros(num_prot.substring(13)) + " del " + data_prot + " (" + num_prot + ")";
			else {
				String d = document.getAttributeValue("/"+docPneName+"/storia/creazione/@data");
				num_prot = "della bozza del " + dateFormat(d);
				}

		} else if (data_prot != null && data_prot.length() > 0)
			num_prot = "del documento non protocollato del " + dateFormat(data_prot);
		else
			num_prot = "del documento non protocollato";	


		// The alias follows the root: docnrecord for "doc" and fasc_nrecord for any other root, so
		// that the query finds the record in the right archive.
		String tmpURL = getNotifyURL(theURL, httpHost, httpHost1, db, document.getIUName().equals("doc") ? "docnrecord" : "fasc_nrecord", nrecord);
		String ret = "La classificazione " + num_prot + " \u00e8 stata modificata" +
		"\nClassificazione precedente: \"" + old_classif + "\"" + 
		"\nNuova classificazione: \"" + new_classif + "\"" + 
		"\n\nPer visualizzare:\n " + tmpURL;
		return ret;
	}

	
	// Methods to add/build/and get regist. marking
	public static XMLDocumento applyRegistrationMarking(XMLDocumento theDocument, String codPersona, String codUff, String nomePersona, String nomeUff) {
		// Stamps the marking with the current moment rather than a registration date, because it
		// may be applied after registration.
		Date data_obj = new Date();
		String data = GenericUtils.getData(data_obj);
		String ora = GenericUtils.getOra(data_obj);
	
		// Storia adds the marking entry to the given document; the returned document comes from
		// Storia.
		Storia storia = new Storia(theDocument, data, ora);
		storia.addSegnatura(codPersona, codUff, nomePersona, nomeUff);
		return storia.getDocument();
		}
	
	  // Return String containing the registration marking of document "theDocument"
	  public static String getRegistrationMarking(XMLDocumento theDocument, 
		  String markingExtType, String xdocwayAppPath, 
		  String nomePersona, String nomeUff, 
		  String codPersona, String codUff, String classifFormat) throws Exception{
	
	// Loads the template file for the document's tipo, fills its tags and returns HTML text, or
	// base64 for any non-HTML extension; a document without a tipo attribute yields "".
	String fileContent = "";
	  String filePath = "";
	  FileInputStream fw;
	
	  // Only ".html" keeps <BR/> as line separator; any other extension is replaced by ".txt" and
	  // uses CRLF.
	  String newLine = "<BR/>";
	  
	  Attribute attribute = (Attribute) theDocument.selectSingleNode("/doc/@tipo");
	  if (attribute != null) {
		  String tipo = attribute.getValue();
		  
		  if ( !markingExtType.equals(".html") ) {
			  markingExtType = ".txt";
			  newLine = "\r\n";
		  }
		  
		  // The file name is built from tipo and extension, e.g. tipo "arrivo" and ".txt" give
		  // segnatura/segnatura_arrivo.txt under xdocwayAppPath.
		  filePath = xdocwayAppPath + "/segnatura/segnatura_" + tipo + markingExtType;
		  
		  try {
			  fw=new FileInputStream(filePath);
			  byte[] buffer=new byte[65536];
			  		  
			  while(true)
			  {
			  // read returns -1 at the end of the file, which ends the loop.
			  int count=fw.read(buffer);
			  if (count<=0) break;
			  // Decoding chunk by chunk is possible because ISO-8859-1 maps each byte to one
			  // character, so a chunk boundary never splits a character.
			  fileContent+=new String(buffer,0,count,"iso-8859-1");
			  }               
			  fw.close();
			  // Update Marking info if need
			  fileContent = getInfoForPrinterFilledWithDocInfo(theDocument, fileContent, newLine, nomePersona, codPersona, nomeUff, codUff, classifFormat);	
			  
			  // The same single-byte charset is used to encode the bytes for base64 and to turn
			  // the base64 output back into a String.
			  if ( markingExtType.equals(".txt") ) {
				  // txt markings are encoded in base64
				  fileContent = new String(new Base64().encode(fileContent.getBytes("iso-8859-1")), "iso-8859-1");
			  }
		  }
		  catch (Exception e) {
		      throw e;
		     }
	  }
	  
	  return fileContent;
	}
	
	/**
	 * Replaces the marking tags in fileContent with document values, in a fixed order: conditional
	 * sections first, then operator, CC/CDS lists, protocol, classification, repertorio, reference
	 * lists, an XPath tag and the tagged fragments. A null document yields "". List tags are
	 * joined with separator.
	 */
	public static String getInfoForPrinterFilledWithDocInfo(XMLDocumento document, String fileContent, String separator, String nomePersona, String codPersona, String nomeUff, String codUff, String ClassifFormat) {	
		
		if(document == null)
			return "";
		
		String val, tipo;
		Element el;
		
		// A public document, one with an empty visibility tipo, keeps the section and only loses
		// the tags; any other visibility removes the first section together with its text.
		if(fileContent.indexOf("<SePubblico>") != -1) {
			tipo = document.getAttributeValue("/doc/visibilita/@tipo", "");
			if(tipo.length() == 0) {
				fileContent = fileContent.replaceAll("<SePubblico>", "");
				fileContent = fileContent.replaceAll("</SePubblico>", "");
				}
			else {
				int index,index1;
				index = fileContent.indexOf("<SePubblico>");
				// 13 is the length of "</SePubblico>", so the cut removes the closing tag too; the
				// same pattern with 14, 27, 12 and 16 follows for the other sections.
				index1 = fileContent.indexOf("</SePubblico>") + 13;
				fileContent = fileContent.substring(0, index) + fileContent.substring(index1);
				}
			}
		// The reserved section is kept only for visibility "Riservato"; inside it <RIS_FINO_AL>
		// gets the formatted end date or disappears when none is set.
		if(fileContent.indexOf("<SeRiservato>") != -1) {
			tipo = document.getAttributeValue("/doc/visibilita/@tipo", "");
			if(tipo.equals("Riservato")) {
				fileContent = fileContent.replaceAll("<SeRiservato>", "");
				fileContent = fileContent.replaceAll("</SeRiservato>", "");

				if(fileContent.indexOf("<RIS_FINO_AL>") != -1) {
					val = document.getAttributeValue("/doc/visibilita/@fino_al", "");
					if(val.length() > 0)
						fileContent = fileContent.replaceAll("<RIS_FINO_AL>", GenericUtils.dateFormat(val));
					else
						fileContent = fileContent.replaceAll("<RIS_FINO_AL>", "");
					}
				}
			else {
				int index,index1;
				index = fileContent.indexOf("<SeRiservato>");
				index1 = fileContent.indexOf("</SeRiservato>") + 14;
				fileContent = fileContent.substring(0, index) + fileContent.substring(index1);
				}
			}
		
		// Kept only for visibility "Altamente confidenziale", otherwise the first such section is
		// cut out.
		if(fileContent.indexOf("<SeAltamenteConfidenziale>") != -1) {
			tipo = document.getAttributeValue("/doc/visibilita/@tipo", "");
			if(tipo.equals("Altamente confidenziale")) {
				fileContent = fileContent.replaceAll("<SeAltamenteConfidenziale>", "");
				fileContent = fileContent.replaceAll("</SeAltamenteConfidenziale>", "");
				}
			else {
				int index,index1;
				index = fileContent.indexOf("<SeAltamenteConfidenziale>");
				index1 = fileContent.indexOf("</SeAltamenteConfidenziale>") + 27;
				fileContent = fileContent.substring(0, index) + fileContent.substring(index1);
				}
			}
		
		// Kept only for visibility "Segretissimo".
		if(fileContent.indexOf("<SeSegreto>") != -1) {
			tipo = document.getAttributeValue("/doc/visibilita/@tipo", "");
			if(tipo.equals("Segretissimo")) {
				fileContent = fileContent.replaceAll("<SeSegreto>", "");
				fileContent = fileContent.replaceAll("</SeSegreto>", "");
				}
			else {
				int index,index1;
				index = fileContent.indexOf("<SeSegreto>");
				index1 = fileContent.indexOf("</SeSegreto>") + 12;
				fileContent = fileContent.substring(0, index) + fileContent.substring(index1);
				}
			}

		// The operator tags take the values passed by the caller, not values from the document.
		if(fileContent.indexOf("<OPER>") != -1) 
			fileContent = fileContent.replaceAll("<OPER>", nomePersona);

		if(fileContent.indexOf("<COD_OPER>") != -1) 
			fileContent = fileContent.replaceAll("<COD_OPER>", codPersona);

		if(fileContent.indexOf("<UFF_OPER>") != -1) 
			fileContent = fileContent.replaceAll("<UFF_OPER>", nomeUff);

		if(fileContent.indexOf("<COD_UFF_OPER>") != -1) 
			fileContent = fileContent.replaceAll("<COD_UFF_OPER>", codUff);

		int start, end;

		// Only the first <CC(...)> tag is expanded; handleComplexSegnaturaTag receives the
		// position just past ")>" as end.
		start = fileContent.indexOf("<CC(");
		end = fileContent.indexOf(")>", start);
		if(start != -1 && end != -1) 
			fileContent = handleComplexSegnaturaTag(document, "CC", fileContent, start, end+2);

		start = fileContent.indexOf("<CDS(");
		end = fileContent.indexOf(")>", start);
		if(start != -1 && end != -1) 
			fileContent = handleComplexSegnaturaTag(document, "CDS", fileContent, start, end+2);

		// Joins the office names of all CC references with separator; the identical block further
		// down then finds no tag left.
		if(fileContent.indexOf("<UORCC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']/@nome_uff");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<UORCC>", val_l);
			}
		}

		// The progressive is whatever follows the second "-": "AAAA-XYZ1234-0000123" gives
		// "0000123" for <NUM_PROT>, the output of GenericUtils.trimLeftZeros for <NPROT> and the
		// full value for <NPROT_AIPA>.
		if(fileContent.indexOf("<NUM_PROT>") != -1 || fileContent.indexOf("<NPROT>") != -1 || fileContent.indexOf("<NPROT_AIPA>") != -1) {

			Attribute att = (Attribute) document.selectSingleNode("/doc/@num_prot");
			
			if (att != null) 
				val = att.getValue();
			else
				val = "n.d";
			
			// ricava il progressivo
			int index = val.indexOf("-", val.indexOf("-")+1);
			// For the "n.d" fallback there is no dash, so index is -1 and the substring starting
			// at 0 inserts "n.d" itself.
			fileContent = fileContent.replaceAll("<NUM_PROT>", val.substring(index+1));
			fileContent = fileContent.replaceAll("<NPROT>", GenericUtils.trimLeftZeros(val.substring(index+1)));
			fileContent = fileContent.replaceAll("<NPROT_AIPA>", val);
		}

		if(fileContent.indexOf("<DATAPROT>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/@data_prot");
			if (att != null) {
				val = att.getValue();
				fileContent = fileContent.replaceAll("<DATAPROT>", GenericUtils.dateFormat(val));
			}
		}

		if(fileContent.indexOf("<CLASSIF>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/classif/@cod");
			if (att != null) {
				val = att.getValue();
				fileContent = fileContent.replaceAll("<CLASSIF>", GenericUtils.printClassif(val, ClassifFormat));
			}	
		}

		if(fileContent.indexOf("<ANNO>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/@anno");
			if (att != null) {	
				val = att.getValue();
				fileContent = fileContent.replaceAll("<ANNO>", val);
			}	
		}

		// cod_amm_aoo must have at least seven characters: the first four fill <COD_AMM> and the
		// next three <COD_AOO>.
		if(fileContent.indexOf("<COD_AMM>") != -1 || fileContent.indexOf("<COD_AOO>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/@cod_amm_aoo");
			if (att != null) {	
				val = att.getValue();
				fileContent = fileContent.replaceAll("<COD_AMM>", val.substring(0, 4));
				fileContent = fileContent.replaceAll("<COD_AOO>", val.substring(4, 7));
			}	
		}

		if(fileContent.indexOf("<Se_Repertorio>") != -1) {
			// Only a repertorio with a non-empty numero keeps the section; drafts, which get an
			// empty numero from addNumRep, lose it.
			el = (Element) document.selectSingleNode("/doc/repertorio[@numero!='']");
			if(el != null) {
				fileContent = fileContent.replaceAll("<Se_Repertorio>", "");
				fileContent = fileContent.replaceAll("</Se_Repertorio>", "");
				}
			else {
				int index,index1;
				index = fileContent.indexOf("<Se_Repertorio>");
				index1 = fileContent.indexOf("</Se_Repertorio>") + 16;
				fileContent = fileContent.substring(0, index) + fileContent.substring(index1);
				}
			}
		
		if(fileContent.indexOf("<NomeRep>") != -1) {
			el = (Element) document.selectSingleNode("/doc/repertorio");
			if (el != null) {
				val = el.getText();
				fileContent = fileContent.replaceAll("<NomeRep>", val);
			}
		}
	
		if(fileContent.indexOf("<NumRep>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/repertorio/@numero");
			if (att != null) {	
				val = att.getValue();
				// Skips the dash and the four year characters that addNumRep puts before the
				// progressive, e.g. "REP^XYZ1234-AAAA0000123" yields "0000123" before
				// trimLeftZeros.
				int index = val.indexOf("-") + 5;
				fileContent = fileContent.replaceAll("<NumRep>", GenericUtils.trimLeftZeros(val.substring(index)));
			}
		}
	
		// The RPA tags use the first reference with diritto RPA and stay in place when it lacks
		// the attribute.
		if(fileContent.indexOf("<UOR>") != -1){
			Attribute att = (Attribute) document.selectSingleNode("/doc/rif_interni/rif[@diritto='RPA']/@nome_uff");
			if (att != null) { 
				val = att.getValue();
				fileContent = fileContent.replaceAll("<UOR>", val);
			}
		}	
	
		if(fileContent.indexOf("<RPA>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/rif_interni/rif[@diritto='RPA']/@nome_persona");
			if (att != null) {	
				val = att.getValue();
				fileContent = fileContent.replaceAll("<RPA>", val);
			}
		}
		
		if(fileContent.indexOf("<CODUOR>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/rif_interni/rif[@diritto='RPA']/@cod_uff");
			if (att != null) {	
				val = att.getValue();
				fileContent = fileContent.replaceAll("<CODUOR>", val);
			}
		}
		
		if(fileContent.indexOf("<CODRPA>") != -1) {
			Attribute att = (Attribute) document.selectSingleNode("/doc/rif_interni/rif[@diritto='RPA']/@cod_persona");
			if (att != null) {	
				val = att.getValue();
				fileContent = fileContent.replaceAll("<CODRPA>", val);
			}
		}
		
		if(fileContent.indexOf("<UORCC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']/@nome_uff");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<UORCC>", val_l);
			}
		}
		
		// The CC and CDS list tags below all follow one pattern: collect one attribute per
		// matching reference and join the values with separator.
		if(fileContent.indexOf("<CODUORCC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']/@cod_uff");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<CODUORCC>", val_l);
			}
		}


		
		if(fileContent.indexOf("<RPACC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']/@nome_persona");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<RPACC>", val_l);
			}
		}

		// Each CC reference contributes "office - person"; the CODUOR variant below uses the
		// office code instead of the office name.
		if(fileContent.indexOf("<UORRPACC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					val_l += ((Element) l.get(i)).attributeValue("nome_uff") + " - " + 
								((Element) l.get(i)).attributeValue("nome_persona");
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<UORRPACC>", val_l);
			}
		}
		
		if(fileContent.indexOf("<CODUORRPACC>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CC']");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					val_l += ((Element) l.get(i)).attributeValue("cod_uff") + " - " + 
								((Element) l.get(i)).attributeValue("nome_persona");
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<CODUORRPACC>", val_l);
			}
		}

		if(fileContent.indexOf("<UORCDS>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CDS']/@nome_uff");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<UORCDS>", val_l);
			}
		}

		if(fileContent.indexOf("<CODUORCDS>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CDS']/@cod_uff");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<CODUORCDS>", val_l);
			}
		}


		if(fileContent.indexOf("<RPACDS>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CDS']/@nome_persona");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					Attribute att = (Attribute) l.get(i);
					val_l += att.getValue();
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<RPACDS>", val_l);
			}
		}

		if(fileContent.indexOf("<UORRPACDS>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CDS']");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					val_l += ((Element) l.get(i)).attributeValue("nome_uff") + " - " + 
								((Element) l.get(i)).attributeValue("nome_persona");
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<UORRPACDS>", val_l);
			}
		}

		if(fileContent.indexOf("<CODUORRPACDS>") != -1) {
			List l = document.selectNodes("/doc/rif_interni/rif[@diritto='CDS']");
			if (l != null) {	
				String val_l = "";
				for (int i=0; i<l.size(); i++){
					val_l += ((Element) l.get(i)).attributeValue("cod_uff") + " - " + 
								((Element) l.get(i)).attributeValue("nome_persona");
					if (i != l.size()-1)
						val_l += separator;
				}
				fileContent = fileContent.replaceAll("<CODUORRPACDS>", val_l);
			}
		}

		// <XPATH>xpath expression</XPATH>
		if(fileContent.indexOf("<XPATH>") != -1 && fileContent.indexOf("</XPATH>") != -1) {
			// Only the first <XPATH>…</XPATH> pair is handled; its expression is evaluated on the
			// document, and a missing node removes the tag.
			String xpath = fileContent.substring(fileContent.indexOf("<XPATH>") + "<XPATH>".length(), fileContent.indexOf("</XPATH>"));
			// Replace "tags" (xpath) with the related values
			Node replacement = document.selectSingleNode(xpath);
			
			if(replacement != null)
				fileContent = fileContent.replaceAll("<XPATH>" + xpath + "</XPATH>", replacement.getStringValue());
			else
				fileContent = fileContent.replaceAll("<XPATH>" + xpath + "</XPATH>","");
		}
		
		if(fileContent.indexOf("<AnnoNumRep>") != -1) {
			// The whole tagged fragment, content included, is passed to
			// GenericUtils.replaceTagForSignature with the repertorio number XPath and "-", and
			// its result replaces that fragment.
			String tagToReplace = fileContent.substring(fileContent.indexOf("<AnnoNumRep>"), fileContent.indexOf("</AnnoNumRep>") + "</AnnoNumRep>".length());
			String replacement = GenericUtils.replaceTagForSignature(tagToReplace, "/doc/repertorio/@numero", "-", document);
			
			fileContent = fileContent.replaceAll(tagToReplace, replacement);
		}

		if(fileContent.indexOf("<SOCIETA>") != -1) {
			String tagToReplace = fileContent.substring(fileContent.indexOf("<SOCIETA>"), fileContent.indexOf("</SOCIETA>") + "</SOCIETA>".length());
			String replacement = GenericUtils.replaceTagForSignature(tagToReplace, "/doc/societa", null, document);
			
			fileContent = fileContent.replaceAll(tagToReplace, replacement);
		}
		
		if(fileContent.indexOf("<NumProt>") != -1) {
			String tagToReplace = fileContent.substring(fileContent.indexOf("<NumProt>"), fileContent.indexOf("</NumProt>") + "</NumProt>".length());
			String replacement = GenericUtils.replaceTagForSignature(tagToReplace, "/doc/@num_prot", "-", document);
			
			fileContent = fileContent.replaceAll(tagToReplace, replacement);
		}
		
		if(fileContent.indexOf("<DataProt>") != -1) {
			String tagToReplace = fileContent.substring(fileContent.indexOf("<DataProt>"), fileContent.indexOf("</DataProt>") + "</DataProt>".length());
			// The date returned for the fragment is then shown in dd/MM/yyyy form through
			// GenericUtils.dateFormat.
			String replacement = GenericUtils.replaceTagForSignature(tagToReplace, "/doc/@data_prot", null, document);
			
			fileContent = fileContent.replaceAll(tagToReplace, GenericUtils.dateFormat(replacement));
		}

		// Counts xw:file children of immagini that have no der_from attribute and no nested
		// xw:file; attached files elsewhere are not counted.
		if(fileContent.indexOf("<TOTIMGS>") != -1) {
			// Recupera numero immagini allegate (file allegati non considerati)
			List imgsList = document.selectNodes("/doc/immagini/*[name()='xw:file' and not(@der_from)][count(./xw:file)=0]");
			fileContent = fileContent.replaceAll("<TOTIMGS>", String.valueOf(imgsList.size()));
		}
		
		return fileContent;
	}
	
	/**
	 * Expands one <CC("text",n,"sep")> tag: text is repeated for every reference with that
	 * diritto, with <UOR>, <CODUOR>, <RPA> and <CODRPA> filled; items are joined by sep, with a
	 * newline after every n items.
	 */
	private static String handleComplexSegnaturaTag(XMLDocumento document, String diritto, String testo, int start, int end) {
		// Skipping the diritto plus "<" and "(" and stopping before ")>" leaves the argument list,
		// e.g. "\"<UOR>\",2,\"; \"".
		String s1 = testo.substring(start + diritto.length() + 2 ,end - 2);		
		int index = s1.indexOf("\",");
		String text = s1.substring(1, index);
		int index1 = s1.indexOf(",\"", index + 2);
		// The number between the first '",' and the next ',"' is how many items go on one line.
		int num4line = Integer.parseInt(s1.substring(index + 2, index1));
		// The separator is everything up to, but not including, the final quote.
		String sep = s1.substring(index1 + 2, s1.length() - 1);
		
		List l = document.selectNodes("doc/rif_interni/rif[@diritto=\"" + diritto + "\"]");
		String tmp_s = "", s;
		for (int i=0; i<l.size(); i++){
			Element el = (Element) l.get(i);
			String uor = el.attributeValue("nome_uff");
			String coduor = el.attributeValue("cod_uff");
			String rpa = el.attributeValue("nome_persona");
			String codrpa = el.attributeValue("cod_persona");

			s = text;
			s = s.replaceAll("<UOR>", uor);
			s = s.replaceAll("<CODUOR>", coduor);
			s = s.replaceAll("<RPA>", rpa);
			s = s.replaceAll("<CODRPA>", codrpa);
			
			tmp_s += s;
		
			if (i != l.size()-1) {
				// E.g. three references A, B, C with n=2 and sep "; " give "A; B\nC".
				if ( (i+1) % num4line == 0 )
					tmp_s += "\n";
				else
					tmp_s += sep;
			}
		}

		// An empty result becomes one space, so the tag never collapses to nothing in the marking.
		if ( tmp_s.length() == 0)
			tmp_s = " ";
		
		// Only the tag between start and end is replaced; text before and after stays as it was.
		testo = testo.substring(0, start) + tmp_s + testo.substring(end);
		
		return testo;
	}


	/**
	 * The root must have an oggetto element; it is shortened to OGGETTO_LENGTH plus "...".
	 */
	public String getPubblicazioneInAlboOnLineSubject() { 
		String oggetto = document.getRootElement().element("oggetto").getText();
		
		String ret = "[Pubblicazione Albo On-Line]:" + getOggettoSubjectFor(oggetto);
		return ret;
	}


	/**
	 * Same layout as the publication subject with the "[Referta Albo On-Line]" prefix.
	 */
	public String getRefertaProdottaAlboOnLineSubject() { 
		String oggetto = document.getRootElement().element("oggetto").getText();
		
		String ret = "[Referta Albo On-Line]:" + getOggettoSubjectFor(oggetto);
		return ret;
	}
}
