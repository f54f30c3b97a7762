package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * 密钥派生: the Concat KDF of ECDH-ES and PBKDF2 of PBES2; algo names the hash (SHA256...).
 */
public interface IJWEKDF {
	byte[] eccKDF(String algo, byte[] z, byte[] otherInfo, int keyLen) throws PkiException;

	byte[] pkcs5PBKDF2(String algo, byte[] password, byte[] salt, int count, int keyLen) throws PkiException;
}
