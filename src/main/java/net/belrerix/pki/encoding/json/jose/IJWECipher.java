package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * 内容加解密 (A*CBC-HS*, A*GCM, A*GCMKW, SM4CBC-HSM3). getTag returns the tag of the last encrypt.
 */
public interface IJWECipher {
	byte[] encrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] plain, int off, int len)
			throws PkiException;

	byte[] decrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] cipher, int off, int len, byte[] tag)
			throws PkiException;

	byte[] getTag();
}
