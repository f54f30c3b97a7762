/*
 * Wraps an RFC 5755 V2Form sequence once it matches the registered type, and reads the optional
 * issuerName member from it as GeneralNames.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

/**
 * V2Form ::= SEQUENCE { issuerName GeneralNames OPTIONAL, baseCertificateID [0] IssuerSerial
 * OPTIONAL, objectDigestInfo [1] ObjectDigestInfo OPTIONAL } (RFC 5755)
 */
public final class V2Form {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("V2Form");

	private Sequence seq;

	public V2Form(Sequence seq) throws PkiException {
		// A sequence that fails the type check is refused before it is stored.
		if (!type.match(seq))
			throw new PkiException("not V2Form");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * @return 颁发者名字，没有时返回null
	 */
	public GeneralNames getIssuerName() throws PkiException {
		// The member is looked up by name; when issuerName is absent the result is null rather
		// than an empty GeneralNames.
		ASN1Object o = seq.get("issuerName");
		return o == null ? null : new GeneralNames((SequenceOf) o);
	}
}
