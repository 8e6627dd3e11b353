/*
 * Runs a lookup against a SAP web service and turns the business partners found into lookup XML.
 * execLookupCall caches the ReadingResult in the HTTP session under the lookup id, so later calls
 * with the same id reuse it without a new web service call. It then builds one "titolo" element
 * per partner in the requested page through createTitleElement and stores the total in the "count"
 * property. Field texts come from application properties keyed by lookup id and field name, with
 * optional standard-address, skip and replace rules.
 */
package it.quarozo.apps.generic.utils.sap;

import it.quarozo.apps.generic.ApplicationPropertiesReader;
import it.quarozo.apps.generic.GenericLookup;
import it.quarozo.apps.generic.Request;
import it.quarozo.apps.generic.Response;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.tredi.SAPWSClient.BusinessPartner;
import it.tredi.SAPWSClient.ReadingResult;
import it.tredi.SAPWSClient.SAPWSClient;
import it.tredi.SAPWSClient.client_stub.lettura.ZubCentralserviceBpAddr;
import it.tredi.SAPWSClient.utils.BusinessPartnerUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SAPLookup implements GenericLookup {

	protected static Log log = LogFactory.getLogger(SAPLookup.class);

	/**
	 * Set through setLookupProperties before execLookupCall; it must hold the Request under "rq"
	 * and, when the web service is called, the Response under "resp".
	 */
	protected Properties lookupProp;
	/**
	 * Timings in milliseconds; wsCallDuration keeps its previous value when the result comes from
	 * the session.
	 */
	protected long wsCallDuration;
	protected long xmlCreationDuration;
	protected long bpXMLSerializationDuration;
	/**
	 * All three switches start false; when true they skip the XML body, the paging window and the
	 * count update.
	 */
	protected boolean disableXMLCreation = false;
	protected boolean disabledSAPXMLPaging = false;
	protected boolean disableUpdateLookupCounters = false;
	
	protected ReadingResult sapReadingResult;
	
	public SAPLookup() {
		super();
		log.info("SAPLookup: instance created");
	}

	@Override
	public void setLookupProperties(Properties props) {
		lookupProp = props;
	}

	@Override
	public Properties getLookupProperties() {
		return lookupProp;
	}

	@Override
	public XMLDocumento execLookupCall(String callInfo) throws Exception {
		log.info("SAPLookup.execLookupCall(): lookup id: " + callInfo);
		log.debug("SAPLookup.execLookupCall(): lookupProp: " + lookupProp);
		HttpSession session = ((Request)lookupProp.get("rq")).getSession();
		log.info("SAPLookup.execLookupCall(): session's id \"" + session.getId() +
				"\" [creation time: " + new Date(session.getCreationTime()).toString() +
				", lifetime: " + GenericUtils.millisToString(session.getMaxInactiveInterval() * 1000) +
				"]");
		// The session key is the lookup id plus ".sapReadingResult", the same key
		// CleanSAPLookupSessionData removes.
		sapReadingResult = (ReadingResult) session.getAttribute(callInfo + ".sapReadingResult");
		if (sapReadingResult == null) {
			log.info("SAPLookup.execLookupCall(): search results not found in session --> performing SAP web service call");
			//sorting class?
			ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
			// An optional "<lookupId>.sort" property names a Comparator class, created by
			// reflection through its no-argument constructor and passed to the SAPWSClient
			// constructor.
			String classNameForSorting = apr.getProperty(callInfo + ".sort", "");
			Comparator classForSorting = null;
			if (classNameForSorting.length() > 0) {
				log.info("SAPLookup.execLookupCall(): creating a new instance of sorting class: " + classNameForSorting);
				classForSorting = (Comparator) Class.forName(classNameForSorting).newInstance();
			}
			//create SAP web service client
			String sapWsURL4Reading = apr.getProperty("sapWsURL4Reading", "");
			SAPWSClient client = new SAPWSClient(sapWsURL4Reading, null, classForSorting);
			log.info("SAPLookup.execLookupCall(): using SAP web service URL: " + client.getServiceURL4Reading());
			//call sap web service
			log.info("SAPLookup.execLookupCall(): calling SAP web service, looking for \"" + lookupProp.getProperty("lookup_fieldVal", "") + "\"");
			wsCallDuration = System.currentTimeMillis();
			sapReadingResult = client.letturaAzienda(lookupProp.getProperty("lookup_fieldVal", ""), null);
			wsCallDuration = System.currentTimeMillis() - wsCallDuration;
			log.info("SAPLookup.execLookupCall(): found " + sapReadingResult.elements() + " business partners");
			//store result into session
			session.setAttribute(callInfo + ".sapReadingResult", sapReadingResult);
			log.info("SAPLookup.execLookupCall(): search results stored in session: " + session.getId());
			//save lookup id into response's custom tuple
			Response resp = (Response) lookupProp.get("resp");
			// The lookup id is stored under currentSAPLookupId, the parameter name
			// CleanSAPLookupSessionData reads.
			resp.setParameterFromCustomTupleValue("currentSAPLookupId", callInfo);
			log.info("SAPLookup.execLookupCall(): lookup id stored in custom tuple");
		} else {
			log.info("SAPLookup.execLookupCall(): search results found in session --> SAP web service call not necessary");
			log.info("SAPLookup.execLookupCall(): search results object id: " + sapReadingResult.getObjectUniqueId());
		}
		//create xml result document
		XMLDocumento lookupXML = new XMLDocumento("<DUMMY/>");
		if (!disableXMLCreation) {
			//paging
			int startTitleIndex = 0;
			int endTitleIndex = sapReadingResult.elements();
			if (!disabledSAPXMLPaging) {
				log.info("SAPLookup.execLookupCall(): paging results");
				// With pageCount 12 and pos 12 over 30 partners, indices 12 to 23 are emitted;
				// with 20 partners endTitleIndex is clipped to 20, and a pos past the total leaves
				// the loop empty.
				int pageCount = Integer.parseInt(lookupProp.getProperty("pageCount", "12"));
				startTitleIndex = Integer.parseInt(lookupProp.getProperty("pos", "0"));
				endTitleIndex = Math.min(startTitleIndex + pageCount, sapReadingResult.elements());
			}
			//create XML
			log.info("SAPLookup.execLookupCall(): creating xml result");
			// Only the part before "=" of each ";"-separated entry is used; an empty property
			// yields one empty entry, which is skipped.
			String[] campi = lookupProp.getProperty("lookup_campi","").split(";");
			xmlCreationDuration = System.currentTimeMillis();
			bpXMLSerializationDuration = 0;
			for (int j = startTitleIndex; j < endTitleIndex; j++) {
				log.info("SAPLookup.execLookupCall(): *** processing bp " + (j + 1) + "/" + endTitleIndex + " ***");
				BusinessPartner bp = sapReadingResult.getBusinessPartner(j);
				log.info("SAPLookup.execLookupCall(): bp code: " + bp.getSAPCode());
				log.info("SAPLookup.execLookupCall(): bp organization name: " + bp.getOrganizationName() + " (" + bp.getOrganizationSecondName() + ")");
				log.debug("SAPLookup.execLookupCall(): bp addresses: " + bp.getAddresses().length);
				log.debug("SAPLookup.execLookupCall(): bp 'piva' items: " + bp.getPIVA().length);
				//titolo
				Element titolo = createTitleElement(bp, campi, j + 1, callInfo);
				lookupXML.getRootElement().add(titolo);
				log.info("SAPLookup.execLookupCall(): *************************************");
			}
			xmlCreationDuration = System.currentTimeMillis() - xmlCreationDuration;
		} else {
			log.info("SAPLookup.execLookupCall(): skipping creation of xml result");
			xmlCreationDuration = 0;
		}
		//update lookup's total count
		if (!disableUpdateLookupCounters) {
			log.debug("SAPLookup.execLookupCall(): updating lookup's counters");
			// count is the total number of partners, not the page size.
			lookupProp.setProperty("count", String.valueOf(sapReadingResult.elements()));
		}
		//log info
		log.debug("SAPLookup.execLookupCall(): web service call duration: " + GenericUtils.millisToString(wsCallDuration));
		log.debug("SAPLookup.execLookupCall(): xml creation duration: " + GenericUtils.millisToString(xmlCreationDuration));
		return lookupXML;
	}
	
	/**
	 * Builds the "titolo" element of a business partner, with its lookup fields.
	 */
	protected Element createTitleElement(BusinessPartner bp, String[] campiLookup, int indice, String lookupId) throws Exception {
		log.debug("SAPLookup.createTitleElement(): generating business partner XML");
		long startSerialization = System.currentTimeMillis();
		// The partner is serialized to ISO-8859-1 XML and parsed again so parseModel can evaluate
		// property models against it; the time is added to bpXMLSerializationDuration, which
		// execLookupCall resets for each call.
		XMLDocumento businessPartnerXML = new XMLDocumento(bp.asXML("iso-8859-1", true));
		bpXMLSerializationDuration += System.currentTimeMillis() - startSerialization;
		
		//titolo
		Element titolo = DocumentHelper.createElement("titolo");
		ApplicationPropertiesReader apr = ApplicationPropertiesReader.getInstance();
		//testo
		log.debug("SAPLookup.createTitleElement(): generating lookup title");
			titolo.addAttribute("indice", String.valueOf(indice));
			// The title text is the "<lookupId>.testo" model applied to the partner XML; db and
			// type are fixed values.
			titolo.addAttribute("testo", GenericUtils.parseModel(
				apr.getProperty(lookupId + ".testo", ""), businessPartnerXML, true
			));
			titolo.addAttribute("db", "SAP");
			titolo.addAttribute("type", "ATTIV");
		//campi
		log.debug("SAPLookup.createTitleElement(): processing lookup fields");
		for (int i = 0; i < campiLookup.length; i++) {
			String campo = campiLookup[i].trim();
			log.debug("SAPLookup.createTitleElement(): processing lookup field: " + campo);
			if (campo.length() == 0) {
				//empty field
				log.debug("SAPLookup.createTitleElement(): skipping empty lookup field");
			} else {
				int pos = campo.indexOf("=");
				// Entries without "=" are skipped with a warning and get no campo element.
				if (pos == -1) {
					log.warn("SAPLookup.createTitleElement(): wrong lookup field: " + campo);
					continue;
				}
				String nomeCampo = campo.substring(0,pos);
				// Indexed names share one property set: "indirizzo[2]" keeps that name in the nome
				// attribute but reads the "<lookupId>.indirizzo" properties.
				String nomeCampo4Properties = nomeCampo.replaceAll("\\[[0-9]+\\]", "");
				Element campoEl = DocumentHelper.createElement("campo");
				// The campo element is attached before its text is known, so a skipped text still
				// leaves an empty campo.
				titolo.add(campoEl);
				campoEl.addAttribute("nome", nomeCampo);
				String propertyCampo = apr.getProperty(lookupId + "." + nomeCampo4Properties, "");
				//standard address?
				String campoTxt = "";
				// A property of the form "[STANDARD_ADDRESS|fallback]" uses the partner's standard
				// address, or the fallback text when the partner has none.
				if (!propertyCampo.startsWith("[STANDARD_ADDRESS|")) {
					//no standard address
					campoTxt = GenericUtils.parseModel(propertyCampo, businessPartnerXML, true);
				} else {
					//standard address
					log.debug("SAPLookup.createTitleElement(): found 'STANDARD_ADDRESS' tag for field \"" + nomeCampo + "\": " + propertyCampo);
					ZubCentralserviceBpAddr standardAddress = bp.getStandardAddress();
					log.debug("SAPLookup.createTitleElement(): standard address of bp \"" + bp.getSAPCode() + "\" is: " + standardAddress);
					if (standardAddress != null) {
						campoTxt = BusinessPartnerUtils.bpAddressToString(standardAddress);
					} else {
						// 18 is the length of "[STANDARD_ADDRESS|" and the last character is
						// dropped too, so "[STANDARD_ADDRESS|n.d.]" gives "n.d.".
						campoTxt = propertyCampo.substring(18, propertyCampo.length()-1);
					}
				}
				//skip pattern check
				String skipPattern = apr.getProperty(lookupId + "." + nomeCampo4Properties + ".skip_pattern" ,"");
				boolean setTxt = false;
				if (skipPattern.length() > 0) {
					log.debug("SAPLookup.createTitleElement(): found 'skip_pattern' property for field \"" + nomeCampo + "\": " + skipPattern);
					// When skip_pattern matches, the text is left off; replace_pattern is read
					// only when no skip_pattern is set.
					setTxt = !GenericUtils.stringMatchesPattern(campoTxt, 0, campoTxt.length(), skipPattern, 1);
				} else {
					setTxt = true;
					String replacePattern = apr.getProperty(lookupId + "." + nomeCampo4Properties + ".replace_pattern", "");
					if (replacePattern.length() > 0) {
						log.debug("SAPLookup.createTitleElement(): found 'replace_pattern' property for field \"" + nomeCampo + "\": " + replacePattern);
						// The property must be two quoted strings joined by the exact separator
						// quote-space-comma-space-quote: "-" , "/" splits into "- and /", the
						// outer quotes are stripped, and String.replaceAll then treats "-" as a
						// regular expression replaced by "/".
						String[] replacePatternArgs = replacePattern.split("\" , \"");
						if ((replacePatternArgs.length != 2) || !replacePatternArgs[0].startsWith("\"") || !replacePatternArgs[1].endsWith("\"")) {
							log.warn("SAPLookup.createTitleElement(): skipping wrong 'replace_pattern' property: " + replacePattern);
						} else {
							campoTxt = campoTxt.replaceAll(
								replacePatternArgs[0].substring(1),
								replacePatternArgs[1].substring(0, replacePatternArgs[1].length() - 1)
							);
						}
					}
				}
				if (setTxt) {
					//set text
					campoEl.setText(campoTxt);
				}
			}
		}
		
		return titolo;
	}

}
