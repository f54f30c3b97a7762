package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * HMAC实现: algo is HS256, HS384, HS512 or HSM3.
 */
public interface IMac {
	byte[] mac(String algo, byte[] data, byte[] key) throws PkiException;
}
