package it.quarozo.apps.generic.utils.security;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

/**
 * A CMS (PKCS#7) signed file, e.g. a .p7m, and the check of each of its signers.
 * <p>
 * A signer is verified when its signature over the content verifies with the public key of its
 * certificate (taken from the certificates in the file). It is trusted when its certificate
 * chain, built from the certificates in the file, verifies link by link and ends at a
 * certificate issued by (or equal to) a CA of the JVM's default trust store, the one named by
 * javax.net.ssl.trustStore when set.
 */
public class Signature {
	protected static Log log = LogFactory.getLogger(Signature.class);

	private CMSSignedData signedData;

	/** Parses the DER encoding of the signed data. */
	public Signature(byte[] p7m) throws CMSException {
		signedData = new CMSSignedData(p7m);
	}

	/**
	 * One SignerData per signer, in the file's order. The certificate chain starts with the
	 * signer's own certificate; it is empty if the file does not hold that certificate.
	 */
	public List getSignersData() throws Exception {
		Store<X509CertificateHolder> store = signedData.getCertificates();
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		// A null selector matches every certificate, so all certificates of the file are
		// candidates for the chains.
		for (X509CertificateHolder holder : store.getMatches(null))
			certificates.add(converter.getCertificate(holder));
		X509Certificate[] anchors = getTrustedIssuers();

		List<SignerData> result = new ArrayList<SignerData>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			boolean verified = false;
			// Only the first certificate matching the signer id is used for the chain and the
			// check.
			Collection<X509CertificateHolder> matches = store.getMatches(signer.getSID());
			if (!matches.isEmpty()) {
				X509Certificate cert = converter.getCertificate(matches.iterator().next());
				buildChain(cert, certificates, chain);
				try {
					// A failing check is only logged: the signer stays unverified and the
					// remaining signers are still processed.
					verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
				} catch (Exception e) {
					log.warn("Signature.getSignersData(): signature of \"" + cert.getSubjectX500Principal() + "\" not verified: " + e.getMessage());
				}
			} else
				log.warn("Signature.getSignersData(): certificate of signer " + signer.getSID().getSerialNumber() + " not found");
			// A signer whose certificate is missing gets an empty chain, so it is neither verified
			// nor trusted.
			result.add(new SignerData(signer, chain, verified, isTrusted(chain, anchors)));
		}
		return result;
	}

	/** Appends cert and then, while found among certificates, the issuer of the last one. */
	private static void buildChain(X509Certificate cert, List<X509Certificate> certificates, List<X509Certificate> chain) {
		// The contains test stops on cycles, e.g. A issued by B and B issued by A.
		while (cert != null && !chain.contains(cert)) {
			chain.add(cert);
			X509Certificate issuer = null;
			// A self-issued certificate ends the chain; when several certificates share the issuer
			// name, the last one found wins.
			if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
				for (X509Certificate c : certificates)
					if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
						issuer = c;
			cert = issuer;
		}
	}

	/** True if every link of the chain verifies and its last certificate was issued by an anchor. */
	private static boolean isTrusted(List<X509Certificate> chain, X509Certificate[] anchors) {
		if (chain.isEmpty())
			return false;
		try {
			for (int i = 0; i < chain.size() - 1; i++) {
				chain.get(i).verify(chain.get(i + 1).getPublicKey());
				// getBasicConstraints() is -1 for a non-CA certificate, which cannot be an issuer
				// inside the chain.
				if (chain.get(i + 1).getBasicConstraints() < 0)
					return false;
			}
			// Validity is checked against the current time for every certificate, anchors
			// excluded.
			for (X509Certificate c : chain)
				c.checkValidity();
		} catch (Exception e) {
			return false;
		}
		X509Certificate last = chain.get(chain.size() - 1);
		for (int i = 0; i < anchors.length; i++) {
			// Anchors are matched by name first, then by signature; a self-signed last certificate
			// equal to an anchor passes too.
			if (!anchors[i].getSubjectX500Principal().equals(last.getIssuerX500Principal()))
				continue;
			try {
				last.verify(anchors[i].getPublicKey());
				return true;
			} catch (Exception e) {
				// another CA with the same name may follow
			}
		}
		return false;
	}

	/** The CAs of the default trust store. */
	private static X509Certificate[] getTrustedIssuers() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the default trust store.
		factory.init((KeyStore) null);
		TrustManager[] managers = factory.getTrustManagers();
		for (int i = 0; i < managers.length; i++)
			if (managers[i] instanceof X509TrustManager)
				return ((X509TrustManager) managers[i]).getAcceptedIssuers();
		// Without an X509 trust manager no chain can be trusted.
		return new X509Certificate[0];
	}
}
