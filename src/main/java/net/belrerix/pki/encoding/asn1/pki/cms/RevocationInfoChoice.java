/*
 * Wraps one revocation entry. A CRL is stored as its own untagged ASN.1 object, while any other
 * format goes under implicit context tag 1, so the tag alone tells the two apart.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

/**
 * RevocationInfoChoice ::= CHOICE { crl CertificateList,
 * other [1] IMPLICIT OtherRevocationInfoFormat }
 */
public final class RevocationInfoChoice {

	private ASN1Object value;

	public RevocationInfoChoice(X509CRL crl) {
		value = crl.getASN1Object();
	}

	public RevocationInfoChoice(OtherRevocationInfoFormat other) throws ASN1Exception {
		// Implicit tagging replaces the inner sequence's own tag with [1].
		value = new TaggedValue(ASN1Object.Context, 1, true, other.getASN1Object());
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
