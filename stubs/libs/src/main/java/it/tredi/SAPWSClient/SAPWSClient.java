/*
 * Stand-in for it.tredi.SAPWSClient (proprietary, not available): instead of calling the SAP
 * business partner web service it reads the business partners from a data file.
 */
package it.tredi.SAPWSClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads business partners from the XML file that the reading URL names (property
 * sapWsURL4Reading: a file path or a file: URL). The file:
 * <pre>
 * &lt;businessPartners&gt;
 *   &lt;bp sapCode="0000100123" name="Rossi S.p.A." secondName="Sede di Milano"&gt;
 *     &lt;piva&gt;01234567890&lt;/piva&gt;                      (any number)
 *     &lt;address standard="true" street="Via Roma" houseNumber="1" postalCode="20100"
 *              city="Milano" region="MI" country="IT"/&gt;  (any number; standard="true" marks
 *                                                         the standard address)
 *     ... any other content, kept in the partner's XML
 *   &lt;/bp&gt;
 * &lt;/businessPartners&gt;
 * </pre>
 * Each bp element, as written, is the partner's XML (BusinessPartner.asXML), so lookup models
 * read it with paths like "/bp/@name".
 */
public class SAPWSClient {
	private String serviceURL4Reading;
	private Comparator sorter;

	/**
	 * @param serviceURL4Writing not used: the stand-in only reads
	 * @param sorter orders the partners found (a Comparator of BusinessPartner), or null to keep
	 *            the file's order
	 */
	public SAPWSClient(String serviceURL4Reading, String serviceURL4Writing, Comparator sorter) {
		this.serviceURL4Reading = serviceURL4Reading;
		this.sorter = sorter;
	}

	public String getServiceURL4Reading() {
		return serviceURL4Reading;
	}

	/**
	 * Finds the business partners whose SAP code, names or partite IVA contain the text, ignoring
	 * case (all of them when the text is empty).
	 *
	 * @param sapCode if not null, only the partner with this SAP code
	 */
	public ReadingResult letturaAzienda(String text, String sapCode) throws Exception {
		Document doc;
		InputStream in = serviceURL4Reading.startsWith("file:") ? new URL(serviceURL4Reading).openStream() : new FileInputStream(serviceURL4Reading);
		try {
			doc = new SAXReader().read(in);
		} finally {
			in.close();
		}
		String t = text == null ? "" : text.trim().toLowerCase();
		List found = new ArrayList();
		for (Iterator it = doc.getRootElement().elementIterator("bp"); it.hasNext();) {
			BusinessPartner bp = new BusinessPartner((Element)it.next());
			if (sapCode != null && !sapCode.equals(bp.getSAPCode()))
				continue;
			String s = bp.getSAPCode() + "\n" + bp.getOrganizationName() + "\n" + bp.getOrganizationSecondName() + "\n" + String.join("\n", bp.getPIVA());
			if (s.toLowerCase().contains(t))
				found.add(bp);
		}
		if (sorter != null)
			Collections.sort(found, sorter);
		return new ReadingResult(found);
	}
}
