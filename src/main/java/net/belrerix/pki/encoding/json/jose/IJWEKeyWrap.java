/*
 * AES key wrapping (RFC 3394) of a content-encryption key under a key-encryption key.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * AES密钥包裹 (RFC 3394) under kek.
 */
public interface IJWEKeyWrap {
	byte[] keywrap(String algo, byte[] kek, byte[] cek) throws PkiException;
}
