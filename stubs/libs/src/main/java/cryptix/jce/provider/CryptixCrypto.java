/*
 * Stand-in for cryptix.jce.provider (proprietary, not available): the Cryptix JCE provider. It
 * registers no algorithm: CryptoUtils uses the JDK's own (AES/GCM, SHA-256).
 */
package cryptix.jce.provider;

import java.security.Provider;

public class CryptixCrypto extends Provider {
	private static final long serialVersionUID = 1L;

	public CryptixCrypto() {
		// Unlike the real Cryptix provider, which registers its own ciphers and digests, this one
		// registers none.
		super("CryptixCrypto", "1.0", "stand-in for the Cryptix provider; no algorithms of its own");
	}
}
