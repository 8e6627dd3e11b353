/*
 * Stand-in for it.tredi.SAPWSClient.client_stub.lettura (proprietary, not available): an address
 * of a business partner (the SAP structure ZUB_CENTRALSERVICE_BP_ADDR), read from an address
 * element of the data file (see SAPWSClient).
 */
package it.tredi.SAPWSClient.client_stub.lettura;

import it.tredi.SAPWSClient.utils.BusinessPartnerUtils;

import java.io.Serializable;

import org.dom4j.Element;

public class ZubCentralserviceBpAddr implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean standard;
	private String street;
	private String houseNumber;
	private String postalCode;
	private String city;
	private String region;
	private String country;

	public ZubCentralserviceBpAddr(Element address) {
		standard = "true".equals(address.attributeValue("standard"));
		street = address.attributeValue("street", "");
		houseNumber = address.attributeValue("houseNumber", "");
		postalCode = address.attributeValue("postalCode", "");
		city = address.attributeValue("city", "");
		region = address.attributeValue("region", "");
		country = address.attributeValue("country", "");
	}

	public boolean isStandard() {
		return standard;
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCity() {
		return city;
	}

	public String getRegion() {
		return region;
	}

	public String getCountry() {
		return country;
	}

	public String toString() {
		return BusinessPartnerUtils.bpAddressToString(this);
	}
}
