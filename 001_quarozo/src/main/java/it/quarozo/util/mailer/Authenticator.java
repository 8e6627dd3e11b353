package it.quarozo.util.mailer;

import javax.mail.PasswordAuthentication;

/**
 * Mail session authenticator that always answers with the user and password given at
 * construction.
 */
public class Authenticator extends javax.mail.Authenticator {
	private String user;
	private String password;

	public Authenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * The mail session calls this whenever the server asks for credentials, and it answers with
	 * the same pair every time.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
