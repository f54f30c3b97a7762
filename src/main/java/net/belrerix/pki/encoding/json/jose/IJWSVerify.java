package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * JWS验证实现: signature is in the JWS form (R||S for ES* and SM2_1).
 */
public interface IJWSVerify {
	boolean verifySignature(SubjectPublicKeyInfo publicKeyInfo, String algo, byte[] data, byte[] signature)
			throws PkiException;
}
