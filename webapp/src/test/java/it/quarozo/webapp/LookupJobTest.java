/*
 * Tests the pickers of the generic application against the seed ACL archive. rifintlookup_response
 * searches people and offices, then sorts or removes entries of a kept selection by its selid, or
 * searches by a person or office code. lookup_response looks up another archive, or reaches the
 * business partners written to server.sapPartners through generic-lookup-call;lookupSAP. The
 * overridden get puts transformJava=ajax first in every query. people builds a person search whose
 * title joins surname and first name.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The pickers of the edit pages: people and offices of the ACL (rifintlookup_response),
 * a lookup on another archive and on the SAP business partners (lookup_response).
 */
public class LookupJobTest extends JobTest {

	/** raw XML */
	@Override
	protected String get(String query) throws Exception {
		return super.get("transformJava=ajax&" + query);
	}
	static final String PEOPLE = "verbo=rifintlookup_response&lookup_campi=nome_uff%7Cnome_persona%7Ccod_uff%7Ccod_persona&lookup_titolo=";

	String people(String query) throws Exception {
		return get(PEOPLE + encode("xml,/persona_interna/@cognome \" \" xml,/persona_interna/@nome") + "&lookup_alias=persint_nomcogn&" + query);
	}

	@Test
	public void peopleAndOffices() throws Exception {
		// lookup_fieldVal is an office part and a person part split by a bar; "|*" leaves the
		// office empty and matches any person, which gives the three people of the seed.
		String body = people("lookup_fieldVal=" + encode("|*"));
		assertEquals("3", attr(body, "count"));
		assertContains("<titolo indice=\"1\" testo=\"Verdi Luca\" db=\"acl\" extra=\"SI000002|PI000003\"><campo nome=\"nome_uff\"></campo><campo nome=\"nome_persona\">Verdi Luca</campo><campo nome=\"cod_uff\"></campo><campo nome=\"cod_persona\">PI000003</campo>", body);

		// sorted by surname (shown last first), then the first one shown removed
		String selid = attr(people("lookup_fieldVal=" + encode("|*")), "selid");
		body = people("lookup_fieldVal=" + encode("|*") + "&xverb=sort&count=3&selid=" + selid + "&qord=" + encode("xml(xpart:/persona_interna/@cognome)"));
		// Cutting from the first titolo keeps the indexOf checks on the result entries only, not
		// on the selection's own attributes.
		String titles = body.substring(body.indexOf("<titolo"));
		assertTrue(body, titles.indexOf("Verdi Luca") < titles.indexOf("Rossi Mario") && titles.indexOf("Rossi Mario") < titles.indexOf("Bianchi Anna"));
		// keylist=1 removes the entry with indice 1, which after the sort is Verdi Luca, so count
		// drops from 3 to 2.
		body = people("lookup_fieldVal=" + encode("|*") + "&xverb=remove&keylist=1&count=3&selid=" + attr(body, "selid"));
		assertEquals("2", attr(body, "count"));
		assertFalse(body, body.contains("testo=\"Verdi Luca\""));

		// With search_persona the person part is a code; extra then holds only the bar and that
		// code.
		body = people("xverb=search_persona&lookup_fieldVal=" + encode("|PI000002"));
		assertContains("testo=\"Bianchi Anna\" db=\"acl\" extra=\"|PI000002\"", body);

		// The same request on the office alias with "Serv*|" matches offices by name, so the
		// person fields of the entry stay empty.
		body = get(PEOPLE + encode("xml,/struttura_interna/nome") + "&lookup_alias=struint_nome&lookup_fieldVal=" + encode("Serv*|"));
		assertContains("<titolo indice=\"1\" testo=\"Servizio Ragioneria\" db=\"acl\" extra=\"PI000003|SI000002\"><campo nome=\"nome_uff\">Servizio Ragioneria</campo><campo nome=\"nome_persona\"></campo><campo nome=\"cod_uff\">SI000002</campo>", body);
		body = get(PEOPLE + encode("xml,/struttura_interna/nome") + "&lookup_alias=struint_nome&xverb=search_uff&lookup_fieldVal=" + encode("SI000001|"));
		assertContains("testo=\"Ufficio Protocollo\" db=\"acl\" extra=\"|SI000001\"", body);
	}

	@Test
	public void aPersonOfAnOfficeThatIsNotFoundIsNoResult() throws Exception {
		// The office part must match as well: Rossi exists, but the office name matches none, so
		// count is 0.
		assertEquals("0", attr(people("lookup_fieldVal=" + encode("Ufficio Inesistente|Rossi")), "count"));
	}

	@Test
	public void lookupOnAnotherArchive() throws Exception {
		String body = get("verbo=lookup_response&lookup_db=acl&lookup_alias=struint_nome&lookup_fieldVal=" + encode("Uff*")
				+ "&lookup_titolo=" + encode("xml,/struttura_interna/nome")
				+ "&lookup_campi=" + encode("nome_uff=xml,/struttura_interna/nome ; cod_uff=xml,/struttura_interna/@cod_uff"));
		assertContains("lookup_db=\"acl\"", body);
		assertContains("<titolo indice=\"1\" testo=\"Ufficio Protocollo\" db=\"acl\"><campo nome=\"nome_uff\">Ufficio Protocollo</campo><campo nome=\"cod_uff\">SI000001</campo></titolo>", body);
	}

	@Test
	public void sapBusinessPartners() throws Exception {
		// The partners file is rewritten before the lookup; "alfa" matches only the first partner
		// by name.
		Files.write(server.sapPartners.toPath(), ("<businessPartners>"
				+ "<bp sapCode=\"0000100123\" name=\"Alfa Forniture S.p.A.\" secondName=\"Sede di Milano\"><piva>01234567890</piva>"
				+ "<address standard=\"true\" street=\"Via Roma\" houseNumber=\"1\" postalCode=\"20100\" city=\"Milano\" region=\"MI\" country=\"IT\"/></bp>"
				+ "<bp sapCode=\"0000100456\" name=\"Beta Servizi s.r.l.\"><piva>09876543210</piva></bp>"
				+ "</businessPartners>").getBytes(StandardCharsets.UTF_8));
		String body = get("verbo=lookup_response&lookup_db=" + encode("generic-lookup-call;lookupSAP")
				+ "&lookup_campi=" + encode("ragione_sociale=;piva=;indirizzo=") + "&lookup_fieldVal=alfa");
		assertEquals("1", attr(body, "count"));
		// The address field joins street, house number, postal code, city, region in brackets and
		// country.
		assertContains("<titolo indice=\"1\" testo=\"Alfa Forniture S.p.A. (0000100123)\" db=\"SAP\" type=\"ATTIV\"><campo nome=\"ragione_sociale\">Alfa Forniture S.p.A.</campo>"
				+ "<campo nome=\"piva\">01234567890</campo><campo nome=\"indirizzo\">Via Roma 1 - 20100 Milano (MI) IT</campo></titolo>", body);
	}
}
