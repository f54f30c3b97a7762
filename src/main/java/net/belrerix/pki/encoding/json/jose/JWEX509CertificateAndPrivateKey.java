package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * A recipient's certificate with the private-key object that opens JWEs made for it: a decrypter
 * for RSA1_5, RSA-OAEP(-256) and SM2_3, or a key agreement for ECDH-ES(+A*KW).
 */
public class JWEX509CertificateAndPrivateKey {
	private X509Certificate cert;
	private IJWEPrivateKeyDecrypter privateKeyDecrypter;
	private IJWEKeyAgreement keyAgreement;

	public JWEX509CertificateAndPrivateKey(X509Certificate cert, IJWEPrivateKeyDecrypter privateKeyDecrypter) {
		this.cert = cert;
		this.privateKeyDecrypter = privateKeyDecrypter;
	}

	public JWEX509CertificateAndPrivateKey(X509Certificate cert, IJWEKeyAgreement keyAgreement) {
		this.cert = cert;
		this.keyAgreement = keyAgreement;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public IJWEPrivateKeyDecrypter getPrivateKeyDecrypter() {
		return privateKeyDecrypter;
	}

	public IJWEKeyAgreement getKeyAgreementObject() {
		return keyAgreement;
	}
}
