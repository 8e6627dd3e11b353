/*
 * Stand-in for it.tredi.SAPWSClient.utils (proprietary, not available): business partner helpers.
 */
package it.tredi.SAPWSClient.utils;

import it.tredi.SAPWSClient.client_stub.lettura.ZubCentralserviceBpAddr;

public class BusinessPartnerUtils {
	/**
	 * @return the address on one line, e.g. "Via Roma 1 - 20100 Milano (MI) IT"; empty parts are
	 *         left out
	 */
	public static String bpAddressToString(ZubCentralserviceBpAddr a) {
		String s = join(" ", a.getStreet(), a.getHouseNumber());
		s = join(" - ", s, join(" ", a.getPostalCode(), a.getCity()));
		if (a.getRegion().length() > 0)
			s = join(" ", s, "(" + a.getRegion() + ")");
		return join(" ", s, a.getCountry());
	}

	private static String join(String sep, String a, String b) {
		return a.length() == 0 ? b : b.length() == 0 ? a : a + sep + b;
	}
}
