package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 公钥。Each kind of key gives itself back as a SubjectPublicKeyInfo.
 */
public abstract class PublicKey {

	public abstract SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException;
}
