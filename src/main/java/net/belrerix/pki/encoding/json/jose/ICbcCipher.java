package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * CBC加解密 (PKCS#7 padding) for the CBC-HMAC content algorithms; encrypt is true to encrypt.
 */
public interface ICbcCipher {
	byte[] cipher(boolean encrypt, String algo, byte[] key, byte[] iv, byte[] in, int off, int len)
			throws PkiException;
}
