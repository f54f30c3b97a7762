/*
 * Wraps an RFC 5755 Holder sequence after checking it against the registered Holder type, and
 * hands back the same sequence for encoding.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * Holder ::= SEQUENCE { baseCertificateID [0] IssuerSerial OPTIONAL, entityName [1] GeneralNames
 * OPTIONAL, objectDigestInfo [2] ObjectDigestInfo OPTIONAL } (RFC 5755)
 */
public final class Holder {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Holder");

	private Sequence seq;

	public Holder(Sequence seq) throws PkiException {
		// Any sequence that does not match the type is refused, so every Holder holds a matching
		// one.
		if (!type.match(seq))
			throw new PkiException("not Holder");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

}
