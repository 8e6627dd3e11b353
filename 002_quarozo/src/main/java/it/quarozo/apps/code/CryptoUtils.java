package it.quarozo.apps.code;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the application hands to the browser and reads back: file ids, the
 * application and archive codes, the office lists and the rights template.
 * The text is AES-128/GCM (JDK provider) with a random 12-byte IV, written as
 * base64url without padding of IV + cipher text + 16-byte tag: it holds only [A-Za-z0-9_-], so
 * it travels in URLs, form fields and XML attributes and never contains the '.' or ';' that
 * callers split on. The key is drawn at random at start-up, so a value is valid until the
 * application stops. decrypt ignores blanks and line breaks (callers turn the spaces of a normalised
 * attribute back into '\n') and returns null for anything it did not produce.
 */
public class CryptoUtils {
	protected static Log log = LogFactory.getLogger(CryptoUtils.class);

	private static final SecureRandom random = new SecureRandom();
	private static SecretKeySpec key;

	/**
	 * Sets a new random key. Called once at start-up; encrypt and decrypt call it themselves when
	 * it has not run.
	 */
	public static void setKey() {
		byte[] k = new byte[16];
		random.nextBytes(k);
		key = new SecretKeySpec(k, "AES");
	}

	/**
	 * @return the cipher text of s (UTF-8), or null if s is null
	 */
	public static String encrypt(String s) {
		if (s == null)
			return null;
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(s.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(12 + enc.length).put(iv).put(enc).array());
		} catch (Exception e) {
			log.error("CryptoUtils.encrypt(): ", e);
			return null;
		}
	}

	/**
	 * @return the plain text, or null when s is null, malformed, or was not made by encrypt
	 */
	public static String decrypt(String s) {
		try {
			byte[] b = Base64.getUrlDecoder().decode(s.replaceAll("\\s", ""));
			return new String(cipher(Cipher.DECRYPT_MODE, b).doFinal(b, 12, b.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.debug("CryptoUtils.decrypt(): not a valid value: " + s);
			return null;
		}
	}

	/** The cipher set up with the first 12 bytes of iv as IV. */
	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		if (key == null)
			setKey();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
		return c;
	}
}
