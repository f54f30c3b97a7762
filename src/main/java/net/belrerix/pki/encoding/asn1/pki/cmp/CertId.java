/*
 * Checks a Sequence against the registered CertId type, an issuer name plus a serial number, and
 * holds it. getASN1Object returns that same sequence, and no field accessors are provided.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * source : RFC4211
 *
 * CertId ::= SEQUENCE {
 *      issuer           GeneralName,
 *      serialNumber     INTEGER
 * }
 */
public final class CertId {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertId");

	private Sequence seq;

	public CertId(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad CertId");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
