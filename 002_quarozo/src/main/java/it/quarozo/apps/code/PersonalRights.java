package it.quarozo.apps.code;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.LoginException;
import it.quarozo.apps.generic.Struttura;
import it.quarozo.apps.generic.XMLDocumento;
import it.quarozo.apps.generic.XmlDoc;
import it.quarozo.broker.XMLCommand;
import it.quarozo.db.QueryResult;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Login data and personal rights of a user, read from the ACL archive and from the rights files
 * of realUserRightsPath (the listof_rights files Struttura.getAllRights merges).
 * <p>
 * The person is the persona_interna record found by [persint_loginname] (and [persint_matricola]
 * when given). Fields read: attributes matricola, cod_uff, cod_amm, cod_aoo, nome, cognome;
 * recapito/email/@addr; qualifica; mansione (text, @cod); gruppo_appartenenza/@cod;
 * diritti/diritto (@cod, @val); profile[@applicationCode]/property[@name] (colsSize,
 * lastLoginDate, lastLoginTime); password (@data_cambio yyyyMMdd, @cambio_obbligatorio="si").
 * Its office is the struttura_interna found by [struint_coduff] (nome, multisocieta); the
 * offices it is responsible for are those with @cod_responsabile equal to its matricola. The
 * rights files give applicativo[@cod] (application name as text), archivio[@cod] (archive name
 * as text) and right[@cod][@default].
 * <p>
 * The rights string is "code=value|" repeated: every right of the files with TRUE or FALSE from
 * @default, overridden by the record's diritti, then the record's profile properties; it is
 * encrypted with SessionManager.
 */
public class PersonalRights {
	protected static Log log = LogFactory.getLogger(PersonalRights.class);

	/** lock code of the person record, set by checkPasswordValidityLockDocAndSetLastLogin */
	public String loginUserLock = "";
	/** physical number of the person record */
	public int physDoc;
	/** matricola of the person chosen among those sharing the login (the request's, set by Response) */
	public String matricola;

	private Connessione connessione;
	private String realUserRightsPath;
	private String encoding;
	private String aclDb;
	private XMLDocumento allRights;
	private XMLDocumento person;
	private String personLogin;
	private String codUff = "", codPersona = "", nomeUff = "", nomePersona = "", email = "", codSede = "", respUORCodes = "";

	public PersonalRights(Connessione connessione, String realUserRightsPath, String encoding, String aclDb) {
		this.connessione = connessione;
		this.realUserRightsPath = realUserRightsPath;
		this.encoding = encoding;
		this.aclDb = aclDb;
	}

	public String extractAllPersonalRights(String login) throws Exception {
		return extractAllPersonalRights(login, null);
	}

	/**
	 * @return the encrypted rights of all the applications
	 * @throws LoginException when the login (and matricola) match more than one person; its
	 *           users are "matricola|cognome nome|nome ufficio" strings
	 */
	public String extractAllPersonalRights(String login, String matricola) throws Exception {
		return SessionManager.encrypt(rightsString(loadPerson(login, matricola), null));
	}

	/** @return the encrypted rights of the application appName only */
	public String extractPersonalRightsWithName(String login, String appName) throws Exception {
		// Uses the matricola field, not a parameter, so the person Response chose is the one
		// loaded.
		return SessionManager.encrypt(rightsString(loadPerson(login, matricola), getApplicationCode(appName)));
	}

	/** Whether code is TRUE in the encrypted rights. */
	public boolean getBooleanValue(String allRightsEnc, String code) {
		String plain = SessionManager.decrypt(allRightsEnc);
		// The leading '|' lets the first entry match like the others, so code "b" cannot match
		// inside "ab=TRUE". The trailing '|' excludes values that merely start with TRUE.
		return plain != null && ("|" + plain).indexOf("|" + code + "=TRUE|") != -1;
	}

	/** The value of code in the encrypted rights, "" if absent. */
	public String getStringValue(String allRightsEnc, String code) {
		String plain = "|" + SessionManager.decrypt(allRightsEnc);
		int i = plain.indexOf("|" + code + "=");
		if (i == -1)
			return "";
		// Skips the '|', the code and the '='; for example, code "xy" found at i has its value
		// starting at i + 4. Every entry ends with '|', so the closing indexOf finds one.
		i += code.length() + 2;
		return plain.substring(i, plain.indexOf('|', i));
	}

	/** The code of the application named appName in the rights files, "" if none. */
	public String getApplicationCode(String appName) throws Exception {
		// normalize-space ignores leading, trailing and repeated blanks in the name written in the
		// file.
		return getAllRights().getAttributeValue("//listof_rights/applicativo[normalize-space(.)=\"" + appName + "\"]/@cod", "");
	}

	/** The code of the archive dbName in the rights files, "" if none. */
	public String getDbCode(String dbName) throws Exception {
		return getAllRights().getAttributeValue("//listof_rights/archivio[normalize-space(.)=\"" + dbName + "\"]/@cod", "");
	}

	/**
	 * @return the 13 '|'-separated user fields: login, userAddr, codUff, nomeUff, codPersona,
	 *         nomePersona, email, codSede, qualifica, mansioni ("name$#$code;..."),
	 *         names of the offices the user is responsible for, groups, multiSocieta (",")
	 */
	public String extractUserRights(String login, String userAddr) throws Exception {
		XMLDocumento p = loadPerson(login, matricola);
		codUff = p.getAttributeValue("/persona_interna/@cod_uff", "");
		codPersona = p.getAttributeValue("/persona_interna/@matricola", "");
		// trim removes the joining space when either name is empty.
		nomePersona = (p.getAttributeValue("/persona_interna/@cognome", "") + " " + p.getAttributeValue("/persona_interna/@nome", "")).trim();
		email = p.getAttributeValue("/persona_interna/recapito/email/@addr", "");
		// The two codes are joined with no separator.
		codSede = p.getAttributeValue("/persona_interna/@cod_amm", "") + p.getAttributeValue("/persona_interna/@cod_aoo", "");
		String mansioni = "", groups = "", respUORNames = "", multiSocieta = "";
		for (Object o : p.selectNodes("/persona_interna/mansione"))
			mansioni += (mansioni.length() > 0 ? ";" : "") + ((Element) o).getTextTrim() + "$#$" + ((Element) o).attributeValue("cod", "");
		for (Object o : p.selectNodes("/persona_interna/gruppo_appartenenza/@cod"))
			groups += (groups.length() > 0 ? "," : "") + ((Node) o).getText();
		// The office lookups run on the ACL archive. The finally block puts back the previous
		// archive even on error.
		connessione.connect(aclDb);
		try {
			List<XMLDocumento> l = find("[struint_coduff]=\"" + codUff + "\"");
			if (l.size() > 0) {
				nomeUff = l.get(0).getElementText("/struttura_interna/nome", "").trim();
				multiSocieta = l.get(0).getElementText("/struttura_interna/multisocieta", "").trim();
			}
			// Reset on every call, so codes from an earlier call don't accumulate.
			respUORCodes = "";
			for (XMLDocumento uff : find("[xml,/struttura_interna/@cod_responsabile]=\"" + codPersona + "\"")) {
				respUORCodes += (respUORCodes.length() > 0 ? "," : "") + uff.getAttributeValue("/struttura_interna/@cod_uff", "");
				respUORNames += (respUORNames.length() > 0 ? "," : "") + uff.getElementText("/struttura_interna/nome", "").trim();
			}
		} finally {
			connessione.restoreConnect();
		}
		return login + "|" + userAddr + "|" + codUff + "|" + nomeUff + "|" + codPersona + "|" + nomePersona + "|" + email + "|" + codSede + "|"
				+ p.getElementText("/persona_interna/qualifica", "").trim() + "|" + mansioni + "|" + respUORNames + "|" + groups + "|" + multiSocieta;
	}

	public String getCodUff() {
		return codUff;
	}

	public String getCodPersona() {
		return codPersona;
	}

	public String getNomeUff() {
		return nomeUff;
	}

	public String getNomePersona() {
		return nomePersona;
	}

	public String getEmail() {
		return email;
	}

	public String getCodSede() {
		return codSede;
	}

	/** Codes of the offices the user is responsible for (from extractUserRights), for Rights. */
	String getRespUORCodes() {
		return respUORCodes;
	}

	/**
	 * Locks the record of login (loginUserLock, physDoc; loginUserLock stays "" if someone else
	 * holds it, with a warning as 4th element) and checks the password age.
	 * @return lastLoginDate, lastLoginTime for appName, the days the password has left ("0":
	 *         expired or to be changed, "" when pwdChangeEnabled is false) [, warning]
	 * @throws Exception when the password expired more than pwdLockDays ago
	 */
	public Vector<String> checkPasswordValidityLockDocAndSetLastLogin(String login, int pwdLifeDays, int pwdLockDays, boolean pwdChangeEnabled, String appName) throws Exception {
		// Also sets physDoc, which the lock below uses.
		loadPerson(login, matricola);
		Vector<String> v = new Vector<String>();
		connessione.connect(aclDb);
		try {
			XmlDoc x = new XmlDoc(null, 0, physDoc, connessione);
			String warning = null;
			try {
				// If the lock fails, the record is only read and the login goes on with a warning.
				// loginUserLock stays "".
				x.loadAndLock();
				loginUserLock = x.getLock() == null ? "" : x.getLock();
			} catch (Exception e) {
				log.warn("PersonalRights.checkPasswordValidityLockDocAndSetLastLogin(): record of " + login + " not locked: " + e.getMessage());
				x.load();
				loginUserLock = "";
				warning = "Impossibile registrare l'ultimo accesso: la scheda dell'utente e' in modifica.";
			}
			// A profile missing from the record is created in memory only and is not saved here.
			Element profile = profile(x.getDocument(), getApplicationCode(appName));
			v.add(property(profile, "lastLoginDate"));
			v.add(property(profile, "lastLoginTime"));
			String left = "";
			if (pwdChangeEnabled) {
				String changed = x.getDocument().getAttributeValue("/persona_interna/password/@data_cambio", "");
				// No change date, or a forced change, counts as expired: 0 days left.
				if (changed.length() == 0 || x.getDocument().testAttributeValue("/persona_interna/password/@cambio_obbligatorio", "si")) {
					left = "0";
				} else {
					// Whole days since the change, counted from local midnight of data_cambio. For
					// example, a life of 90 days and a change 100 days ago gives -10.
					long days = pwdLifeDays - (new Date().getTime() - new SimpleDateFormat("yyyyMMdd").parse(changed).getTime()) / 86400000L;
					// Refused only after pwdLockDays beyond expiry; for example, 30 refuses from
					// -30. The lock is released while still connected to aclDb, the archive unlock
					// acts on.
					if (days <= -pwdLockDays) {
						unlock();
						throw new Exception("Impossibile entrare nel sistema: la password e' scaduta da oltre " + pwdLockDays + " giorni. Contattare l'amministratore.");
					}
					// A password that has expired but is still under the refusal limit shows 0
					// days.
					left = String.valueOf(Math.max(days, 0));
				}
			}
			v.add(left);
			if (warning != null)
				v.add(warning);
		} finally {
			connessione.restoreConnect();
		}
		return v;
	}

	/**
	 * Writes date and time as last access to appName and, if pwdChangeDate is not null, the
	 * password change (nextChange: the password must be changed again at the next access) into
	 * the locked record (loginUserLock, physDoc), then unlocks it.
	 * @return the previous lastLoginDate, lastLoginTime
	 */
	public Vector<String> saveAccessInfoChanges(String date, String time, String pwdChangeDate, String appName, boolean nextChange) throws Exception {
		Vector<String> v = new Vector<String>();
		connessione.connect(aclDb);
		try {
			XmlDoc x = new XmlDoc(null, 0, physDoc, connessione);
			// Loaded without locking. The lock taken by
			// checkPasswordValidityLockDocAndSetLastLogin reaches save through loginUserLock.
			x.load();
			XMLDocumento doc = x.getDocument();
			Element profile = profile(doc, getApplicationCode(appName));
			v.add(property(profile, "lastLoginDate"));
			v.add(property(profile, "lastLoginTime"));
			setProperty(profile, "lastLoginDate", date);
			setProperty(profile, "lastLoginTime", time);
			if (pwdChangeDate != null) {
				Element pwd = child(doc.getRootElement(), "password");
				pwd.addAttribute("data_cambio", pwdChangeDate);
				// With nextChange false, the null value removes cambio_obbligatorio from the
				// record.
				pwd.addAttribute("cambio_obbligatorio", nextChange ? "si" : null);
			}
			// The save releases the lock, so loginUserLock is cleared after it.
			new XmlDoc(loginUserLock, physDoc, doc, connessione).save();
			loginUserLock = "";
		} finally {
			connessione.restoreConnect();
		}
		return v;
	}

	/**
	 * Changes the password of login in the Tomcat realm file
	 * ${catalina.base}/conf/tomcat-users.xml (user[@username]/@password), after checking oldPwd
	 * unless it is "#null#".
	 */
	public void tomcatChangePwd(String login, String oldPwd, String newPwd) throws Exception {
		File f = new File(System.getProperty("catalina.base", "."), "conf/tomcat-users.xml");
		XMLDocumento users = new XMLDocumento(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		Element user = (Element) users.selectSingleNode("//*[local-name()='user'][@username=\"" + login + "\"]");
		if (user == null)
			throw new Exception("Impossibile cambiare la password.\nUtente sconosciuto");
		// "#null#" skips the old-password check.
		if (!oldPwd.equals("#null#") && !oldPwd.equals(user.attributeValue("password")))
			throw new Exception("Impossibile cambiare la password.\nLa vecchia password non e' corretta");
		user.addAttribute("password", newPwd);
		// The whole file is rewritten as UTF-8.
		Files.write(f.toPath(), users.getStringXMLDocument().getBytes("UTF-8"));
	}

	/** Unlocks the record loginUserLock, physDoc on the current archive. */
	public void unlock() throws Exception {
		// Acts on the archive currently connected, so callers must be on aclDb. With no lock held
		// nothing is sent, and the field is cleared either way.
		if (loginUserLock != null && loginUserLock.length() > 0)
			connessione.getBroker().XMLCommand(connessione.getConnection(), connessione.getDb(), new XMLCommand(physDoc, loginUserLock).toString());
		loginUserLock = "";
	}

	/** The rights files, read once per instance. */
	private XMLDocumento getAllRights() throws Exception {
		if (allRights == null)
			allRights = Struttura.getAllRights(realUserRightsPath, encoding);
		return allRights;
	}

	/**
	 * The person record of login (cached for the same login and matricola), and its physDoc.
	 */
	private XMLDocumento loadPerson(String login, String matricola) throws Exception {
		// An empty matricola counts as not given. The cached record is reused only for the same
		// login and, when given, the same matricola.
		boolean byMatricola = matricola != null && matricola.length() > 0;
		if (person != null && login.equals(personLogin) && (!byMatricola || person.testAttributeValue("/persona_interna/@matricola", matricola)))
			return person;
		connessione.connect(aclDb);
		try {
			String query = "[persint_loginname]=\"" + login + "\"" + (byMatricola ? " AND [persint_matricola]=\"" + matricola + "\"" : "");
			QueryResult qr = connessione.getBroker().find(connessione.getConnection(), connessione.getDb(), query, "", 0, -1, 0);
			// physDoc and the cached person are left unchanged when no record matches, or when
			// more than one does.
			if (qr.elements == 0)
				throw new Exception("Impossibile entrare nel sistema: la login '" + login + "' non corrisponde a nessun utente di ACL.");
			if (qr.elements > 1) {
				Vector<String> users = new Vector<String>();
				// Each candidate is described with the name of its office so the user can choose,
				// and none of them is kept.
				for (XMLDocumento p : load(qr)) {
					// Still connected to aclDb, so this office lookup uses the ACL archive.
					List<XMLDocumento> uff = find("[struint_coduff]=\"" + p.getAttributeValue("/persona_interna/@cod_uff", "") + "\"");
					users.add(p.getAttributeValue("/persona_interna/@matricola", "") + "|" + p.getAttributeValue("/persona_interna/@cognome", "") + " "
							+ p.getAttributeValue("/persona_interna/@nome", "") + "|" + (uff.isEmpty() ? "" : uff.get(0).getElementText("/struttura_interna/nome", "").trim()));
				}
				throw new LoginException("Trovati più record per la login '" + login + "'", users);
			}
			physDoc = connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(), qr, 0);
			XmlDoc x = new XmlDoc(null, 0, physDoc, connessione);
			x.load();
			person = x.getDocument();
			personLogin = login;
		} finally {
			connessione.restoreConnect();
		}
		return person;
	}

	/** The records found by query on the current archive. */
	private List<XMLDocumento> find(String query) throws Exception {
		return load(connessione.getBroker().find(connessione.getConnection(), connessione.getDb(), query, "", 0, -1, 0));
	}

	private List<XMLDocumento> load(QueryResult qr) throws Exception {
		List<XMLDocumento> l = new Vector<XMLDocumento>();
		for (int i = 0; i < qr.elements; i++) {
			XmlDoc x = new XmlDoc(null, 0, connessione.getBroker().getNumDoc(connessione.getConnection(), connessione.getDb(), qr, i), connessione);
			x.load();
			l.add(x.getDocument());
		}
		return l;
	}

	/** The plain rights string of person, restricted to the codes and profile of appCode when not null. */
	private String rightsString(XMLDocumento person, String appCode) throws Exception {
		// Rights of one application have codes that begin with its code followed by '-'.
		String prefix = (appCode == null) ? "" : appCode + "-";
		// LinkedHashMap keeps the order of the files. A later put changes the value but keeps the
		// first position.
		Map<String, String> rights = new LinkedHashMap<String, String>();
		for (Object o : getAllRights().selectNodes("//right[starts-with(@cod,\"" + prefix + "\")]")) {
			Element r = (Element) o;
			// Only a @default of "true", in any case, gives TRUE; anything else, or none, gives
			// FALSE.
			rights.put(r.attributeValue("cod"), "true".equalsIgnoreCase(r.attributeValue("default")) ? "TRUE" : "FALSE");
		}
		for (Object o : person.selectNodes("/persona_interna/diritti/diritto[starts-with(@cod,\"" + prefix + "\")]"))
			rights.put(((Element) o).attributeValue("cod"), ((Element) o).attributeValue("val", ""));
		// With appCode null, the properties of every profile are read, and the last profile wins
		// on a shared name.
		for (Object o : person.selectNodes("/persona_interna/profile" + (appCode == null ? "" : "[@applicationCode=\"" + appCode + "\"]") + "/property[@name]")) {
			String val = ((Element) o).getText();
			// "*NHL*" is stored as an empty value.
			rights.put(((Element) o).attributeValue("name"), val.equals("*NHL*") ? "" : val);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : rights.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('|');
		return sb.toString();
	}

	/** The profile element of appCode, created if missing. */
	private static Element profile(XMLDocumento doc, String appCode) {
		Element el = (Element) doc.selectSingleNode("/persona_interna/profile[@applicationCode=\"" + appCode + "\"]");
		// The new profile is added to doc and is saved only when doc is saved.
		return el != null ? el : doc.getRootElement().addElement("profile").addAttribute("applicationCode", appCode);
	}

	private static String property(Element profile, String name) {
		Element el = (Element) profile.selectSingleNode("property[@name=\"" + name + "\"]");
		return el == null ? "" : el.getText();
	}

	private static void setProperty(Element profile, String name, String value) {
		Element el = (Element) profile.selectSingleNode("property[@name=\"" + name + "\"]");
		(el != null ? el : profile.addElement("property").addAttribute("name", name)).setText(value);
	}

	private static Element child(Element parent, String name) {
		Element el = parent.element(name);
		return el != null ? el : parent.addElement(name);
	}
}
