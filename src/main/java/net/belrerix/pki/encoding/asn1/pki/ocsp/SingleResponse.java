/*
 * Wraps a decoded SingleResponse after a type check and exposes its certificate status as a
 * CertStatus.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * SingleResponse ::= SEQUENCE { certID CertID, certStatus CertStatus, thisUpdate GeneralizedTime,
 * nextUpdate [0] EXPLICIT GeneralizedTime OPTIONAL, singleExtensions [1] EXPLICIT Extensions OPTIONAL }
 */
public final class SingleResponse {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPSingleResponse");

	private Sequence seq;

	public SingleResponse(Sequence seq) throws PkiException {
		// Rejects sequences that do not fit the type, so getCertStatus can assume the field
		// exists.
		if (!type.match(seq))
			throw new PkiException("not SingleResponse");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public CertStatus getCertStatus() throws PkiException {
		// The status is stored as a tagged value. CertStatus checks it again against its CHOICE
		// type.
		return new CertStatus((TaggedValue) seq.get("certStatus"));
	}
}
