/*
 * Validates a Sequence against the registered CertifiedKeyPair type and holds it unchanged.
 * Callers reach the certificate, the optional private key and the publication info through
 * getASN1Object, since no field accessors are given here.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * source : RFC4210
 *
 * CertifiedKeyPair ::= SEQUENCE {
 *      certOrEncCert       CertOrEncCert,
 *      privateKey      [0] EncryptedValue      OPTIONAL,
 *      publicationInfo [1] PKIPublicationInfo  OPTIONAL
 * }
 */
public final class CertifiedKeyPair {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertifiedKeyPair");

	private Sequence seq;

	public CertifiedKeyPair(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad CertifiedKeyPair");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
