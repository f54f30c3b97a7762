package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * 私钥解密 of the CEK: algo is RSA1_5, RSA-OAEP, RSA-OAEP-256 or SM2_3.
 */
public interface IJWEPrivateKeyDecrypter {
	byte[] decrypt(String algo, byte[] data, int off, int len) throws PkiException;
}
