/*
 * Wraps an already decoded OCSPRequest sequence after a type check and DER-encodes it on request.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * OCSPRequest ::= SEQUENCE { tbsRequest TBSRequest, optionalSignature [0] EXPLICIT Signature OPTIONAL }
 */
public final class OCSPRequest {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPRequest");

	private Sequence seq;

	public OCSPRequest(Sequence seq) throws PkiException {
		// Rejects any sequence that does not fit the OCSPRequest type.
		if (!type.match(seq))
			throw new PkiException("not OCSPRequest");
		this.seq = seq;
	}

	public byte[] derEncode() throws ASN1Exception {
		return seq.encode();
	}
}
