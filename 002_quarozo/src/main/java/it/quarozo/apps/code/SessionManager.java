package it.quarozo.apps.code;

/**
 * Encrypts the rights strings kept in the server-side field store (personalRightsEnc,
 * userRightsEnc). It keeps nothing itself; the cipher and the text form are those of
 * CryptoUtils, so decrypt returns null for a value it did not produce.
 */
public class SessionManager {

	/**
	 * Values stored with this are read back only with decrypt, which shares the cipher.
	 */
	public static String encrypt(String s) {
		return CryptoUtils.encrypt(s);
	}

	public static String decrypt(String s) {
		return CryptoUtils.decrypt(s);
	}
}
