/*
 * Exception carrying a message and a Vector of user information, with an optional URI that is set
 * after construction.
 */
package it.quarozo.apps.generic;

import java.util.Vector;

public class LoginException extends Exception {
	private Vector loginUsersInfos = null;
	private String uri = null;
	
	public LoginException(String mesg, Vector users) {
		super(mesg);
		loginUsersInfos = users;
	}

	public Vector getLoginUsersInfos() {
		return loginUsersInfos;
	}
	
	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	} 
}
