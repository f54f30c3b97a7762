/*
 * Builds or wraps one OCSP Request entry: the CertID, plus optional extensions under an explicit
 * [0] tag.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

/**
 * Request ::= SEQUENCE { reqCert CertID, singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 */
public final class SingleRequest {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPSingleRequest");

	private Sequence seq;

	/**
	 * @param exts 可为null
	 */
	public SingleRequest(CertID certID, Extensions exts) throws PkiException {
		seq = new Sequence(type);
		seq.add(certID.getASN1Object());
		// The extensions use explicit tagging, hence false, and are left out entirely when exts is
		// null.
		if (exts != null)
			seq.add(new TaggedValue(ASN1Object.Context, 0, false, exts.getASN1Object()));
	}

	public SingleRequest(Sequence seq) throws PkiException {
		// Decoded input is type-checked before it is kept.
		if (!type.match(seq))
			throw new PkiException("not SingleRequest");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
