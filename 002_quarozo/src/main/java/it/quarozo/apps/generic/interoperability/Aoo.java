/*
 * Holds an administrative area's configuration parsed from its XML document: DocWay and
 * interoperability codes, name, outgoing and incoming mailbox settings, notification endpoint and
 * responsible person and office. Every constructor ends in getAooInfo, which fills the fields.
 * loadAoo first switches to the structure database, requires exactly one record matching either
 * code pair, and hands that record's XML to getAooInfo. The getters only return what parsing
 * stored; fields whose element is absent keep their earlier values, initially null, false or -1.
 */
package it.quarozo.apps.generic.interoperability;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.Documento;
import it.quarozo.apps.generic.Selezione;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.db.Doc;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class Aoo {
	/**
	 * Logger instance
	 */
	private static Log log = LogFactory.getLogger( Aoo.class );

	/**
	 * Codice dell'amministrazione in sistema PEC (segnatura XML)
	 */
	private String	codAMM;
	/**
	 * Codice dell'area organizzativa omogenea in sistema PEC (segnatura XML)
	 */
	private String 	codAOO;
	/**
	 * Denominazione dell'amministrazione (tag <nome> del documento
	 * di conf. dell'amministrazione)
	 */
	private String denominazione;
	
	private String emailInvio;
	private String loginInvio;
	private String passwordInvio;
	private String protocolInvio;
	private String hostInvio;
	
	/**
	 * -1 means no port; it stays that way when mailbox_out is missing or its port attribute is
	 * absent or empty.
	 */
	private int portInvio = -1;
	
	private String emailRicezione;
	private String loginRicezione;
	private String passwordRicezione;
	private String protocolRicezione;
	private String hostRicezione;
	
	/**
	 * -1 means no port; it stays that way when mailbox_in is missing or its port attribute is
	 * absent or empty.
	 */
	private int portRicezione = -1;
	
	/**
	 * Codice dell'amministrazione in sistema DocWay (numerico)
	 */
	private String dcwCodAMM;
	/**
	 * Codice dell'area organizzativa omogenea in sistema DocWay (numerico)
	 */
	private String dcwCodAOO;
	
	private String dbName;
	
	private String nomePersonaResponsabile;
	private String nomeUffResponsabile;
	private String codPersonaResponsabile;
	private String codUffResponsabile;
	
	private String oper;
	private String uffOper;
	
	private String notifyHttpHost;
	private String notifyHttpHost1;
	private String notifyURI;
	/**
	 * Only ever set to true, by an rpa attribute on notify equal to "true" ignoring case; a later
	 * parse never turns it back to false.
	 */
	private boolean doNotify = false;  
	
	/**
	 * Looks the area up by its DocWay codes, i.e. loadAoo with fromDcwCodes true.
	 */
	public Aoo( Connessione conn, String dcwCodAMM, String dcwCodAOO ) throws Exception {
		this( conn, dcwCodAMM, dcwCodAOO, true );
	}
	
	/**
	 * fromDcwCodes chooses which code pair the lookup matches: the DocWay codes when true, the
	 * interoperability codes used in XML signatures when false.
	 */
	public Aoo( Connessione conn, String codAmm, String codAoo, boolean fromDcwCodes ) throws Exception {
		loadAoo( conn, codAmm, codAoo, fromDcwCodes );
	}
	
	/**
	 * Builds the object from an XML string directly, with no database access.
	 */
	public Aoo( String xmlDoc ) throws Exception {
		getAooInfo( xmlDoc );
	}
	
	/**
	 * Order matters: connect to the structure database, search, parse the single hit, then
	 * restore; the connection is restored on success and in the catch, where the original
	 * exception is rethrown unchanged.
	 */
	public void loadAoo( Connessione conn, String codAmm, String codAoo, boolean fromDcwCodes ) throws Exception {
		conn.connect( conn.getDbStruttur() );
		
		try {
			// aoo_codamm contiene i codici in formato docway, mentre
			// aoo_interopcodamm contiene eventuali codici dell'amministrazione e dell'ufficio
			// utilizzati nelle segnature XML con sistemi di interoperabilita'
			String searchQuery = "";
			// Example: codAmm A and codAoo B with DocWay codes give the query [aoo_codamm]=A AND
			// [aoo_codaoo]=B.
			if ( fromDcwCodes ) {
				searchQuery = "[aoo_codamm]=" + codAmm + " AND [aoo_codaoo]=" + codAoo;
			} else {
				searchQuery = "[aoo_interopcodamm]=" + codAmm + " AND [aoo_interopcodaoo]=" + codAoo;
			}
			
			Selezione sel = new Selezione( conn );
			// recFound is the hit count; both zero and more than one raise an exception, so the
			// codes must identify exactly one record.
			int recFound = sel.Search( searchQuery, null, "", 0, 0);
			
			if ( recFound == 0 ) throw new Exception( "Area Organizzativa omogenea non trovata in ACL: " + codAmm + codAoo );
			if ( recFound > 1 ) throw new Exception ( "Piu' documenti corrispondenti alla Area Organizzativa Omogenea"
					+ " trovati in ACL" + codAmm + codAoo
					);
			 
			// With exactly one hit, document index 0 is that record.
			Documento doc = new Documento( sel );
			Doc aooDoc = doc.getDoc( 0 );
			getAooInfo( aooDoc.XML() );
			
			doc = null;
			sel = null;
			
			// Restored here and in the catch so the connect call above is undone on both paths.
			conn.restoreConnect();
		} catch ( Exception e ) {
			conn.restoreConnect();
			throw e;
		}
	}
	
	
	/**
	 * Reads the root attributes and the nome child, then each optional section under
	 * interoperabilita only when it exists; a repeated call overwrites only the fields whose
	 * elements it finds.
	 */
	public void getAooInfo( String xmlDoc ) throws DocumentException {
		// the document is not logged: it holds the mailbox passwords
		log.trace( "Aoo.getAooInfo(): loaded AOO's document" );
		
		XMLDocumento doc = new XMLDocumento( xmlDoc );
		Element aooTag = doc.getRootElement();
		
		// DocWay codes come from attributes of the root element and are null when missing.
		dcwCodAMM = aooTag.attributeValue( "cod_amm" );
		dcwCodAOO = aooTag.attributeValue( "cod_aoo" );
		
		// The root must have a nome child; its text becomes the name.
		denominazione = doc.getRootElement().element("nome").getText();
		
		// segnatura XML codici AMM e AOO, non necessariamente uguali a quelli di DocWay
		aooTag = (Element)doc.selectSingleNode( "aoo/interoperabilita" );
		if ( aooTag != null ) {
			// Attributes read in this section are null when absent, unlike the mailbox attributes
			// below, which default to empty strings.
			codAMM = aooTag.attributeValue( "cod_amm" );
			codAOO = aooTag.attributeValue( "cod_aoo" );
			dbName = aooTag.attributeValue( "db" );
			oper = aooTag.attributeValue("oper");
			uffOper = aooTag.attributeValue("uff_oper");
			aooTag = (Element)doc.selectSingleNode( "aoo/interoperabilita/notify" );
			if ( aooTag != null ) {
				notifyHttpHost = aooTag.attributeValue( "httpHost" );
				notifyHttpHost1 = aooTag.attributeValue( "httpHost1" );
				// Normalized so callers get an empty string when notify lacks httpHost1; it stays
				// null when there is no notify element at all.
				if( notifyHttpHost1 == null ) {
					notifyHttpHost1 = "";
				}
				notifyURI = aooTag.attributeValue( "uri" );
				// Checked for null first, so a missing rpa leaves doNotify unchanged.
				if( aooTag.attributeValue( "rpa" ) != null && aooTag.attributeValue( "rpa" ).equalsIgnoreCase( "true" ) ) {
					doNotify = true;
				}
			}
		}
		
		// These paths pass through interoperabilita, so without that element the mailbox and
		// responsabile sections are skipped as well.
		aooTag = (Element)doc.selectSingleNode( "aoo/interoperabilita/mailbox_out" );
		if ( aooTag != null ) {
			emailInvio = aooTag.attributeValue( "email", "" );
			loginInvio = aooTag.attributeValue( "login", "" );
			passwordInvio = aooTag.attributeValue( "password", "" );
			protocolInvio = aooTag.attributeValue( "protocol", "" );
			hostInvio = aooTag.attributeValue( "host", "" );
			String portStr = aooTag.attributeValue( "port", "" );
			
			// An empty port keeps -1; a non-numeric value makes parseInt throw
			// NumberFormatException out of this method. Example: port="993" gives 993.
			if ( portStr.length() > 0 )
				portInvio = Integer.parseInt( portStr );
		}
		
		aooTag = (Element)doc.selectSingleNode( "aoo/interoperabilita/mailbox_in" );
		if ( aooTag != null ) {
			emailRicezione = aooTag.attributeValue( "email", "" );
			loginRicezione = aooTag.attributeValue( "login", "" );
			passwordRicezione = aooTag.attributeValue( "password", "" );
			protocolRicezione = aooTag.attributeValue( "protocol", "" );
			hostRicezione = aooTag.attributeValue( "host", "" );
			String portStr = aooTag.attributeValue( "port", "" );
			
			if ( portStr.length() > 0 )
				portRicezione = Integer.parseInt( portStr );
		}
		
		// Name and code of the responsible person and office; the person code comes from the
		// matricola attribute.
		aooTag = (Element)doc.selectSingleNode( "aoo/interoperabilita/responsabile" );
		if ( aooTag != null ) {
			nomePersonaResponsabile = aooTag.attributeValue( "nome_pers" );
			nomeUffResponsabile = aooTag.attributeValue( "nome_uff" );
			codPersonaResponsabile = aooTag.attributeValue( "matricola" );
			codUffResponsabile = aooTag.attributeValue( "cod_uff" );
		}
		
		xmlDoc = null;
		doc = null;
	}

	public String getCodAMM() {
		return codAMM;
	}

	public String getCodAOO() {
		return codAOO;
	}

	public String getEmailInvio() {
		return emailInvio;
	}

	public String getLoginInvio() {
		return loginInvio;
	}

	public String getPasswordInvio() {
		return passwordInvio;
	}

	public String getProtocolInvio() {
		return protocolInvio;
	}

	public String getHostInvio() {
		return hostInvio;
	}

	/**
	 * -1 when no outgoing port is configured.
	 */
	public int getPortInvio() {
		return portInvio;
	}

	public String getEmailRicezione() {
		return emailRicezione;
	}

	public String getLoginRicezione() {
		return loginRicezione;
	}

	public String getPasswordRicezione() {
		return passwordRicezione;
	}

	public String getProtocolRicezione() {
		return protocolRicezione;
	}

	public String getHostRicezione() {
		return hostRicezione;
	}

	/**
	 * -1 when no incoming port is configured.
	 */
	public int getPortRicezione() {
		return portRicezione;
	}

	/**
	 * @return Denominazione dell'amministrazione in sistema DocWay 
	 * 			(tag <nome> del documento di configurazione dell'amministrazione).
	 */
	public String getDenominazione() {
		return denominazione;
	}

	/**
	 * @return Codice dell'amministrazione in sistema DocWay 
	 */
	public String getDCWCodAMM() {
		return dcwCodAMM;
	}

	/**
	 * @return Codice dell'area organizzativa omogenea in sistema DocWay
	 */
	public String getDCWCodAOO() {
		return dcwCodAOO;
	}

	public String getDbName() {
		return dbName;
	}

	public String getNomePersonaResponsabile() {
		return nomePersonaResponsabile;
	}

	public String getNomeUffResponsabile() {
		return nomeUffResponsabile;
	}

	public String getCodPersonaResponsabile() {
		return codPersonaResponsabile;
	}

	public String getCodUffResponsabile() {
		return codUffResponsabile;
	}
	
	public String getOper() {
		return oper;
	}
	
	public String getUffOper() {
		return uffOper;
	}
	
	public String getNotifyHttpHost() {
		return notifyHttpHost;
	}
	
	/**
	 * Empty string when notify exists without httpHost1; null when notify or interoperabilita is
	 * missing.
	 */
	public String getNotifyHttpHost1() {
		return notifyHttpHost1;
	}
	
	public String getNotifyURI() {
		return notifyURI;
	}
	
	public boolean getDoNotify() {
		return doNotify;
	}
}
