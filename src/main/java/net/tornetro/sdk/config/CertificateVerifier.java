/*
 * Verifies detached signatures over strings against a public key taken from an X.509 certificate
 * embedded as PEM text. The constructor parses that certificate once, through loadPublicKey and
 * parseCertificate, and keeps its key. After that, each verify call only builds a Signature.
 * verifyWith lets a caller supply another algorithm and key.
 */
package net.tornetro.sdk.config;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertificateVerifier {
	
	/**
	 * PEM text fed to the certificate factory as UTF-8 bytes; the header and footer lines must
	 * stay intact for parsing to succeed.
	 */
	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + 
			"MIIDOzCCAiOgAwIBAgIJAKjo38r1vj4CMA0GCSqGSIb3DQEBBQUAMDQxCzAJBgNV\n" + 
			"BAYTAkFVMRMwEQYDVQQIDApTb21lLVN0YXRlMRAwDgYDVQQKDAdUZW5zZXJhMB4X\n" + 
			"DTE0MTEyNDE0MDkzN1oXDTE1MTEyNDE0MDkzN1owNDELMAkGA1UEBhMCQVUxEzAR\n" + 
			"BgNVBAgMClNvbWUtU3RhdGUxEDAOBgNVBAoMB1RlbnNlcmEwggEiMA0GCSqGSIb3\n" + 
			"DQEBAQUAA4IBDwAwggEKAoIBAQDYvv0jYWRxfOCq58SM3KI8EoEhv9osx7U0LAMi\n" + 
			"rjhoM5ElJJPRKarJjgzLzItGg3EO99bq1/TwikPr/Dr3N7U1VK2hPhWkYK/AL+NH\n" + 
			"HRJQTzwjq/fDQfaq1SmwnKN2lWVS4YpWQCu34h8B61oiKu3GgdHcOxkmGdFqi+q3\n" + 
			"MY72kcjAtgjyz7Gv5D31AmgmaWC1XbJN1s09GaN89iQj5IzRLAefu6f4bLdQoQqp\n" + 
			"IE71bWrfQ2BK4rGpmoT8ajgHkXmUJC7IBzfTRSZaAoEHYh4LjvlxDVPYA/X9i64P\n" + 
			"FvQRIVyJsmwmf6L7vyMuK+g0gyZ9OYqALlnAezrnxtPEWtEDAgMBAAGjUDBOMB0G\n" + 
			"A1UdDgQWBBSM7VQLBToaUgONYPt4Q+5vMefieTAfBgNVHSMEGDAWgBSM7VQLBToa\n" + 
			"UgONYPt4Q+5vMefieTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCG\n" + 
			"Gp+u8L1LxzASWHTd+kIS4L0wCX6xGeFyTemL2TARG2my8q7Evnd+9LCsRvz+rqC+\n" + 
			"3+VeIqXrX7uABGn6hmcR0vTN9eLsGHdxsIWFdUETAy7RWaenbYfmfmY2pCGV2Vd0\n" + 
			"f2E1bFLGXTAtA/xEGfbxq+9dGzCWcSd+Et+kR3kv60CxttyOW/T55nR8/jIhmD0o\n" + 
			"QWSbRLejQwLMXNfr5kp0SmfdlRx/f6HUAgSQ58jZwOj/5bjzG/dtGLjnXjp6flYg\n" + 
			"Zd0HnEdxyW9gmfmWRlFPluyJGnYAY/ohTtl0kcdI5MXFruLkhgtyZzVAzCiAQg0D\n" + 
			"VreTY3QzLU0/tTu3W3hi\n" + 
			"-----END CERTIFICATE-----\n";
	
	private final PublicKey publicKey;
	
	/**
	 * Either exception from parsing propagates, so no instance exists without a key.
	 */
	public CertificateVerifier() throws CertificateException, NoSuchProviderException {
		this.publicKey = loadPublicKey();
	}
	
	private PublicKey parseCertificate(byte[] publicKeyBytes) throws CertificateException, NoSuchProviderException{
		// Asking for the provider named BC means it must already be registered with java.security,
		// otherwise getInstance throws NoSuchProviderException.
		CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");
		Certificate cert = cf.generateCertificate(new ByteArrayInputStream(publicKeyBytes));
		PublicKey pubKey = cert.getPublicKey();
		return pubKey;
	}
	
	PublicKey loadPublicKey() throws CertificateException, NoSuchProviderException{
		byte[] publicKeyBytes = certificatePem.getBytes(Charset.forName("UTF-8"));
		
		return parseCertificate(publicKeyBytes);
	}
	
	
	public boolean verify(String input, byte[] signature) throws Exception{
		// Fixed to SHA1withRSA and the embedded key, so the signer must use that same algorithm.
		return verifyWith(input, signature, "SHA1withRSA", publicKey);
	}
	
	public boolean verifyWith(String input, byte[] signature, String algorithm, PublicKey pubKey) throws Exception{
		Signature sg = Signature.getInstance(algorithm);
		sg.initVerify(pubKey);
		
		// The bytes come from the platform default charset, so a signature matches only when the
		// signer encoded the string the same way.
		byte[] buff = input.getBytes();
		sg.update(buff);
		
		// Returns false for a well-formed signature that does not match; a malformed signature
		// makes Signature.verify throw SignatureException instead.
		boolean ok = sg.verify(signature);	
		
		return ok;
	}
}
