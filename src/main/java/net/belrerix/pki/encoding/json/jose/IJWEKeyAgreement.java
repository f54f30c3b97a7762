package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * ECDH: generateTempEccKeyPair makes the ephemeral key on the curve OID and keeps its private half
 * for the next ecdhkeyAgreement, which returns Z.
 */
public interface IJWEKeyAgreement {
	byte[] ecdhkeyAgreement(SubjectPublicKeyInfo remotePublicKey) throws PkiException;

	SubjectPublicKeyInfo generateTempEccKeyPair(String curveOid) throws PkiException;
}
