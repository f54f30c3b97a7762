/*
 * AES key unwrapping (RFC 3394) that turns a wrapped key back into the CEK.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * AES密钥解包 (RFC 3394) under kek.
 */
public interface IJWEKeyUnwarp {
	byte[] keyunwrap(String algo, byte[] kek, byte[] wrappedKey) throws PkiException;
}
