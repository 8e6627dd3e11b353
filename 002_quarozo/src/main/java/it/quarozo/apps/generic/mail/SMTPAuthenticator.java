/*
 * Supplies SMTP credentials to JavaMail: the constructor reads smtpUser and smtpPwd from the
 * application properties, each defaulting to an empty string, and getPasswordAuthentication hands
 * them out when a user name is set.
 */
package it.quarozo.apps.generic.mail;

import it.quarozo.apps.generic.ApplicationPropertiesReader;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator {
	private String username=null;
	private String password=null;

	protected SMTPAuthenticator() {
		ApplicationPropertiesReader apr=ApplicationPropertiesReader.getInstance();
		username=apr.getProperty("smtpUser","");
		password=apr.getProperty("smtpPwd","");
	}

	public boolean isValid() {
        if(username!=null && username.length()>0) {
        	return true;
        } else {
        	return false;
        }
   		
	}
    
	/**
	 * Returns null instead of credentials when isValid fails, that is, when no user name was
	 * configured.
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		if(isValid()) {
			return new PasswordAuthentication(username, password);
		} else {
			return null;
		}
   }
}
