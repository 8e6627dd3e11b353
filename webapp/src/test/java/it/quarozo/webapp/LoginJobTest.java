package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Login and session: the base page with the rights and the last access written to the
 * ACL archive, logout, the password change, the administration mode, the administrator's
 * property setting and the company chooser.
 */
public class LoginJobTest extends JobTest {
	static final String PATH = "application/generic/engine/generic";
	/**
	 * Computed once, when the class is loaded, as eight digits with the year first, the form the
	 * ACL archive stores; a run that crosses midnight compares with the previous day.
	 */
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * _cd carries a parameter list of its own, decoded "&forceLogin=true&"; requests that must go
	 * through the login again append it.
	 */
	static final String FORCE_LOGIN = "&_cd=%26forceLogin%3Dtrue%26";

	@Test
	public void loginWritesTheLastAccess() throws Exception {
		// not ajax: the login writes the last access into the person's profile in the ACL archive
		String body = get("verbo=response&transformJava=false" + FORCE_LOGIN);
		assertContains("<?xml-stylesheet type=\"text/xsl\" href=\"../formatter/factory/default.xsl\"?>", body);
		assertContains("userInfo=\"Rossi Mario (Ufficio Protocollo) [mario.rossi@quarozo.example] %Istruttore amministrativo%\"", body);
		String person = Xway.first("acl", "[persint_loginname]=mrossi");
		assertContains("<property name=\"lastLoginDate\">" + TODAY + "</property>", person);
		// the next login of the search page shows that access
		body = get("verbo=query&transformJava=false" + FORCE_LOGIN);
		assertEquals(TODAY, attr(body, "lastLoginDate"));
		// an ajax request reads the rights but writes nothing
		String before = Xway.first("acl", "[persint_loginname]=mrossi");
		// Waits over a second, so that any write stamping the time to the second would leave the
		// record different from before.
		Thread.sleep(1100);
		get("verbo=response&transformJava=ajax" + FORCE_LOGIN);
		assertEquals(before, Xway.first("acl", "[persint_loginname]=mrossi"));
	}

	@Test
	public void logout() throws Exception {
		String body = get("verbo=logout&transformJava=ajax");
		assertContains("verbo=\"query\"", body);
		assertContains("dbTable=\"@logout\"", body);
	}

	@Test
	public void passwordChange() throws Exception {
		String body = get("verbo=query&xverb=changePwd&transformJava=ajax");
		assertContains("dbTable=\"@pwd\"", body);
		assertEquals("mrossi", attr(body, "pwdLogin"));
		String lock = attr(body, "pwdLock"), physDoc = attr(body, "pwdPhysdoc");
		assertTrue(lock.length() > 0);
		// pwdChangeInfo holds four fields joined by sep: the login, the old password, the new
		// password and its repetition.
		String form = "verbo=query&xverb=confirmChangePwd&transformJava=ajax" + FORCE_LOGIN + "&pwdLock=" + lock + "&pwdPhysdoc=" + physDoc + "&pwdChangeInfo=";
		// A separator that a typed password is unlikely to contain.
		String sep = encode("_\u00e7-");

		// refused: too short, then "banale" (in the names of the user and office), then a wrong old password
		Reply r = request(PATH, null, USER, PASSWORD, null, form + "mrossi" + sep + "mrossi" + sep + "corta" + sep + "corta");
		assertEquals(500, r.status);
		assertContains("Deve essere lunga almeno 8 caratteri", r.body);
		r = request(PATH, null, USER, PASSWORD, null, form + "mrossi" + sep + "mrossi" + sep + "Protocollo" + sep + "Protocollo");
		assertContains("La password digitata", r.body);
		r = request(PATH, null, USER, PASSWORD, null, form + "mrossi" + sep + "sbagliata" + sep + "Quarozo2026" + sep + "Quarozo2026");
		assertContains("La vecchia password non e' corretta", r.body);

		r = request(PATH, null, USER, PASSWORD, null, form + "mrossi" + sep + "mrossi" + sep + "Quarozo2026" + sep + "Quarozo2026");
		assertEquals(r.body, 200, r.status);
		assertContains("dbTable=\"@pwdchanged\"", r.body);
		File users = new File(System.getProperty("catalina.base"), "conf/tomcat-users.xml");
		String xml = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
		assertContains("password=\"Quarozo2026\"", xml);
		// the realm reads its file again: the new password logs in without a restart
		assertEquals(200, loginAs(USER, "Quarozo2026"));
		// Puts the seed password back so the later tests and requests still log in with PASSWORD.
		Files.write(users.toPath(), xml.replace("Quarozo2026", PASSWORD).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, loginAs(USER, PASSWORD));
		// the record is saved with the date of the change
		assertContains("<password data_cambio=\"" + TODAY + "\"", Xway.first("acl", "[persint_loginname]=mrossi"));
		// the page of the change keeps the record locked; giving up the change unlocks it
		body = get("verbo=query&xverb=changePwd&transformJava=ajax");
		// p is the physdoc of the person's record, used to try a direct save against the
		// application's lock.
		int p = Xway.find("acl", "[persint_loginname]=mrossi").get(0);
		String person = Xway.doc("acl", p);
		// A save on a record locked by the application fails with SQLException, so success here
		// means the lock is missing.
		try {
			Xway.save("acl", p, person);
			fail("the record is not locked");
		} catch (SQLException e) {
			// locked by the application
		}
		// Gives up with the lock of the second changePwd page, the one now holding the record.
		body = get("verbo=response&xverb=annulChangePwdCanEnter&transformJava=ajax&pwdLock=" + attr(body, "pwdLock") + "&pwdPhysdoc=" + physDoc);
		assertContains("xverb=\"\"", body);
		// Succeeds only once the record is unlocked, and leaves the record as it was.
		Xway.save("acl", p, person);
	}

	/** The status of a login, waiting (15 s at most) while it is refused. */
	int loginAs(String user, String password) throws Exception {
		Reply r;
		// Retries every 100 ms while the answer is 401, up to 150 times (15 s); after that it
		// returns the last status, which may still be 401.
		for (int i = 0; (r = request(PATH, "verbo=response&transformJava=ajax", user, password, null, null)).status == 401 && i < 150; i++)
			Thread.sleep(100);
		return r.status;
	}

	@Test
	public void sharedLoginChangesThePasswordOfThePersonChosen() throws Exception {
		// The shared login segreteria acts for the person chosen by matricola.
		String verdi = "&transformJava=ajax&matricola=PI000003";
		// the first request computes the rights of the person chosen, the next ones find them cached
		request(PATH, "verbo=response" + verdi + FORCE_LOGIN, "segreteria", "segreteria", null, null);
		String body = request(PATH, "verbo=query&xverb=changePwd" + verdi, "segreteria", "segreteria", null, null).body;
		assertContains("dbTable=\"@pwd\"", body);
		// The record offered for the change is the chosen person's, not the one of the login
		// segreteria.
		assertEquals("" + Xway.find("acl", "[persint_matricola]=PI000003").get(0), attr(body, "pwdPhysdoc"));
	}

	@Test
	public void administrationMode() throws Exception {
		// The shared login acting for PI000002, without the right RIS32.
		String segreteria = "verbo=response&transformJava=ajax&matricola=PI000002";
		// a user without the right RIS32 cannot switch it on
		assertContains("administrationMode=\"false\"", request(PATH, segreteria + "&xverb=changeAdministrationMode", "segreteria", "segreteria", null, null).body);
		// changeAdministrationMode toggles the mode, so the finally block must switch it off again
		// or every other non-administrator request would be refused.
		try {
			assertContains("administrationMode=\"true\"", get("verbo=response&transformJava=ajax&xverb=changeAdministrationMode"));
			Reply r = request(PATH, segreteria, "segreteria", "segreteria", null, null);
			assertEquals(500, r.status);
			assertContains("l'accesso è temporaneamente consentito ai soli amministratori", r.body);
			assertContains("administrationMode=\"true\"", get("verbo=response&transformJava=ajax"));
		} finally {
			assertContains("administrationMode=\"false\"", get("verbo=response&transformJava=ajax&xverb=changeAdministrationMode"));
		}
		// With the mode off, the same request gets through again.
		assertEquals(200, request(PATH, segreteria, "segreteria", "segreteria", null, null).status);
	}

	@Test
	public void administratorSetsAProperty() throws Exception {
		// Each property of the list is name:value:value. An attribute of funzionalita_disponibili
		// turns true when the value set equals the third field: pageCount set to 5 matches 12:5,
		// while invioEmailNotifica set to No does not match Si:Si.
		String adm = "verbo=query&transformJava=ajax&dbTable=%40adm_tools&_cd=" + encode("&listOfPropertiesAdmTools=invioEmailNotifica:Si:Si|pageCount:12:5&") + "&xverb=";
		try {
			String body = get(adm + encode("setPropertyValue:invioEmailNotifica:No"));
			assertContains("<funzionalita_disponibili invioEmailNotifica=\"false\" pageCount=\"false\"/>", body);
			body = get(adm + encode("setPropertyValue:pageCount:5"));
			assertContains("<funzionalita_disponibili invioEmailNotifica=\"false\" pageCount=\"true\"/>", body);
			assertContains("pageCount=\"5\"", get("verbo=response&transformJava=ajax"));
			// not an administrator: refused, nothing written
			body = request(PATH, adm.replace("verbo=query", "verbo=query&matricola=PI000002") + encode("setPropertyValue:pageCount:7"), "segreteria", "segreteria", null, null).body;
			assertContains("<errtype>Impossibile eseguire l'operazione richiesta</errtype><extra>Non si dispone dei diritti necessari</extra>", body);
		} finally {
			get(adm + encode("setPropertyValue:invioEmailNotifica:Si"));
			get(adm + encode("setPropertyValue:pageCount:12"));
		}
		// Shows that the finally block restored the value that the other tests expect.
		assertContains("pageCount=\"12\"", get("verbo=response&transformJava=ajax"));
	}

	@Test
	public void companyChooser() throws Exception {
		int o = Xway.find("acl", "[struint_coduff]=SI000001").get(0);
		String office = Xway.doc("acl", o);
		// Gives the office SI000001 two companies; the original text is kept in office to restore
		// it.
		Xway.save("acl", o, office.replace("</nome>", "</nome><multisocieta>QRZ,QRZSRV</multisocieta>"));
		String adm = "verbo=query&transformJava=ajax&dbTable=%40adm_tools&xverb=";
		get(adm + encode("setPropertyValue:multiSocieta:Si"));
		try {
			// With multiSocieta on, the login stops at the chooser page instead of the base page.
			Reply r = request(PATH, "verbo=response&transformJava=ajax" + FORCE_LOGIN, USER, PASSWORD, null, null);
			assertEquals(r.body, 200, r.status);
			assertContains("<h1>Scelta della società</h1>", r.body);
			assertContains("<option value=\"QRZ\">Comune di Quarozo</option>\n<option value=\"QRZSRV\">Quarozo Servizi s.p.a.</option>\n</select>", r.body);
			assertContains("name=\"transformJava\" value=\"ajax\"", r.body);

			// The choice is sent in the request body, as the chooser form posts it.
			r = request(PATH, null, USER, PASSWORD, null, "verbo=response&transformJava=ajax&setMultiSoc=QRZSRV");
			assertEquals(r.body, 200, r.status);
			assertContains("ssInMS=QRZSRV", r.body);
			assertContains("multiSocieta=\"true\"", r.body);
		} finally {
			get(adm + encode("setPropertyValue:multiSocieta:No") + "&setMultiSoc=QRZ");
			Xway.save("acl", o, office);
		}
		// Once the office and the property are restored, the login reaches the base page again.
		assertContains("userInfo=\"Rossi Mario", get("verbo=response&transformJava=ajax" + FORCE_LOGIN));
	}
}
