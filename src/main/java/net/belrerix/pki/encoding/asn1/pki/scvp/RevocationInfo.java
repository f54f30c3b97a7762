/*
 * Holds one revocation item as a tagged CHOICE value after checking it against the registered
 * type; getASN1Object returns it unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RevocationInfo ::= CHOICE { crl [0] CertificateList, delta-crl [1] CertificateList,
 * ocsp [2] OCSPResponse, other [3] OtherRevInfo }
 */
public final class RevocationInfo {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo");

	private TaggedValue value;

	public RevocationInfo(TaggedValue value) throws PkiException {
		// By the CHOICE above, the tag tells a CRL, a delta CRL, an OCSP response and an other
		// item apart; a value that matches none of them is refused.
		if (!type.match(value))
			throw new PkiException("not RevocationInfo");
		this.value = value;
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
