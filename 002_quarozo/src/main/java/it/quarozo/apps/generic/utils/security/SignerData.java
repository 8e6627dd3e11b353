/*
 * Wraps one CMS signer together with its certificate chain and its verified and trusted flags, and
 * turns the first certificate of the chain into a multi-line text report. The package-private
 * constructor only stores the references it is given.
 */
package it.quarozo.apps.generic.utils.security;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.cms.SignerInformation;

public class SignerData {
	
	SignerInformation signer;
	List certChain;
	boolean verified;
	boolean trusted;

	SignerData(SignerInformation signer, List certChain, boolean verified, boolean trusted) {
		this.signer = signer;
		this.certChain = certChain;
		this.verified = verified;
		this.trusted = trusted;
	}

	
	public String getSigner() {
		return signer.toString();
	}
	
	public String getCertificate() {
		// The first list element is cast to X509Certificate, so the chain must be non-empty and
		// start with that type, or this line throws.
		X509Certificate certificate = (X509Certificate) certChain.get(0);
		// validity dates are labelled GMT, so they must be formatted in GMT
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d HH:mm:ss yyyy", new Locale("en", "US"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Commas in the issuer and subject names gain a trailing space, so "CN=A,O=B" becomes
		// "CN=A, O=B". In the subject, "/N=" and "/D=" are also replaced with ", N=" and ", D=".
		String result = 
				"Trusted: " + trusted + "\n" +
				"Verified: " + verified + "\n" +
				"Version: " + certificate.getVersion() + "\n" +
				"Serial Number: " + certificate.getSerialNumber() + "\n" +
				"Signature Algorithm: " + certificate.getSigAlgName() + "\n" +
				"Issuer: " + certificate.getIssuerDN().toString().replaceAll(",", ", ") + "\n" +
				"Validity\n" +
				"  Not Before: " + dateFormat.format(certificate.getNotBefore()) + " GMT\n" +
				"  Not After : " + dateFormat.format(certificate.getNotAfter()) + " GMT\n" +
				"Subject: " + certificate.getSubjectDN().toString().replaceAll(",", ", ").replaceAll("/N=", ", N=").replaceAll("/D=", ", D=").replaceAll("=C=", "D=C=") + "\n";
		return result;
	}
		
	public boolean getVerified() {
		return verified;
	}
}
