package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: the web application in Tomcat against the stand-in server logs the user in
 * through the ACL archive and the rights files.
 */
public class StartJobTest extends JobTest {

	@Test
	public void rightsOfTheSeedUser() throws Exception {
		// forceLogin: read the rights again, not from the cache of an earlier request
		String body = get("verbo=response&transformJava=ajax&_cd=" + encode("&forceLogin=true&"));
		assertContains("<response", body);
		assertContains("verbo=\"response\"", body);
		assertContains("db=\"xdocwaydoc\"", body);
		assertContains("userInfo=\"Rossi Mario (Ufficio Protocollo) [mario.rossi@quarozo.example] %Istruttore amministrativo%\"", body);
		assertContains("cod_sede=\"QRZCAOO\"", body);
		assertContains("respUOR=\"Ufficio Protocollo\"", body);
		// Only a prefix is checked here, so any further entries after the office name can change
		// without failing the test.
		assertContains("docInGestioneUOR=\"SI000001|Ufficio Protocollo", body);
		assertContains("aclDb=\"acl\"", body);
	}

	@Test
	public void aBrowserGetsHtml() throws Exception {
		JobTest.Reply r = request("application/generic/engine/generic", "verbo=response", USER, PASSWORD, BROWSER, null);
		// The reply body is the assertion message, so a wrong status shows what the server sent.
		assertEquals(r.body, 200, r.status);
		assertTrue(r.contentType, r.contentType.startsWith("text/html"));
		assertContains("<html>", r.body);
		assertContains("class=\"quarozo-response\"", r.body);
		assertContains("Rossi Mario (Ufficio Protocollo)", r.body);
	}

	@Test
	public void aSharedLoginChoosesThePerson() throws Exception {
		// The shared account gets a form to pick a person, and it carries transformJava=ajax into
		// the next request.
		JobTest.Reply r = request("application/generic/engine/generic", "verbo=response&transformJava=ajax", "segreteria", "segreteria", null, null);
		assertEquals(r.body, 200, r.status);
		assertContains("Bianchi Anna", r.body);
		assertContains("Verdi Luca", r.body);
		assertContains("name=\"matricola\" value=\"PI000003\"", r.body);
		assertContains("name=\"transformJava\" value=\"ajax\"", r.body);

		// The query argument is null and the chosen matricola goes in the last argument, answering
		// the form above.
		r = request("application/generic/engine/generic", null, "segreteria", "segreteria", null, "verbo=response&transformJava=ajax&matricola=PI000003");
		assertEquals(r.body, 200, r.status);
		assertContains("userInfo=\"Verdi Luca (Servizio Ragioneria)", r.body);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		assertEquals(401, request("application/generic/engine/generic", "verbo=response&transformJava=ajax", USER, "wrong", null, null).status);
		// No credentials at all gets the same 401 as a wrong password.
		assertEquals(401, request("application/generic/engine/generic", "verbo=response&transformJava=ajax", null, null, null, null).status);
	}
}
