/*
 * Stand-in for it.tredi.SAPWSClient (proprietary, not available): a business partner read from
 * the data file (see SAPWSClient).
 */
package it.tredi.SAPWSClient;

import it.tredi.SAPWSClient.client_stub.lettura.ZubCentralserviceBpAddr;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class BusinessPartner implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sapCode;
	private String organizationName;
	private String organizationSecondName;
	private String[] piva;
	private ZubCentralserviceBpAddr[] addresses;
	/** the bp element as written in the data file */
	private String xml;

	BusinessPartner(Element bp) {
		sapCode = bp.attributeValue("sapCode", "");
		organizationName = bp.attributeValue("name", "");
		organizationSecondName = bp.attributeValue("secondName", "");
		List l = bp.elements("piva");
		piva = new String[l.size()];
		for (int i = 0; i < piva.length; i++)
			piva[i] = ((Element)l.get(i)).getTextTrim();
		l = bp.elements("address");
		addresses = new ZubCentralserviceBpAddr[l.size()];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = new ZubCentralserviceBpAddr((Element)l.get(i));
		xml = bp.asXML();
	}

	public String getSAPCode() {
		return sapCode;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getOrganizationSecondName() {
		return organizationSecondName;
	}

	public String[] getPIVA() {
		return piva;
	}

	public ZubCentralserviceBpAddr[] getAddresses() {
		return addresses;
	}

	/**
	 * @return the address marked standard="true", or null
	 */
	public ZubCentralserviceBpAddr getStandardAddress() {
		for (int i = 0; i < addresses.length; i++)
			if (addresses[i].isStandard())
				return addresses[i];
		return null;
	}

	/**
	 * @return the bp element of the data file
	 * @param xmlDeclaration whether the text starts with an XML declaration naming encoding
	 */
	public String asXML(String encoding, boolean xmlDeclaration) {
		return xmlDeclaration ? "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + xml : xml;
	}
}
