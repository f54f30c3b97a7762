package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * 公钥加密 of the CEK: algo is RSA1_5, RSA-OAEP, RSA-OAEP-256 or SM2_3.
 */
public interface IJWEPublicKeyEncrypter {
	byte[] encrypt(SubjectPublicKeyInfo publicKeyInfo, String algo, byte[] data, int off, int len)
			throws PkiException;
}
