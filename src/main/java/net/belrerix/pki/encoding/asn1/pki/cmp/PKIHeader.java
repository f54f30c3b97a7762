package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * source : RFC4210
 *
 * PKIHeader ::= SEQUENCE {
 *      pvno                INTEGER     { cmp1999(1), cmp2000(2) },
 *      sender              GeneralName,
 *      recipient           GeneralName,
 *      messageTime     [0] GeneralizedTime         OPTIONAL,
 *      protectionAlg   [1] AlgorithmIdentifier     OPTIONAL,
 *      senderKID       [2] KeyIdentifier           OPTIONAL,
 *      recipKID        [3] KeyIdentifier           OPTIONAL,
 *      transactionID   [4] OCTET STRING            OPTIONAL,
 *      senderNonce     [5] OCTET STRING            OPTIONAL,
 *      recipNonce      [6] OCTET STRING            OPTIONAL,
 *      freeText        [7] PKIFreeText             OPTIONAL,
 *      generalInfo     [8] SEQUENCE SIZE (1..MAX) OF InfoTypeAndValue OPTIONAL
 * }
 */
public final class PKIHeader {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PKIHeader");

	private Sequence seq;

	public PKIHeader(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad PKIHeader");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
