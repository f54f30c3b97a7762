/*
 * Validates a Sequence against the registered PKMACValue type, an algorithm identifier with a MAC
 * bit string, and keeps it. getASN1Object returns the same sequence for field access.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * source : RFC4211
 *
 * PKMACValue ::= SEQUENCE {
 *      algId  AlgorithmIdentifier,
 *      value  BIT STRING
 * }
 */
public final class PKMACValue {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PKMACValue");

	private Sequence seq;

	public PKMACValue(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad PKMACValue");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
