package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * JWS签名实现: returns the JWS form of the signature (R||S for ES* and SM2_1).
 */
public interface IJWSSign {
	byte[] sign(String algo, byte[] data, int off, int len) throws PkiException;
}
