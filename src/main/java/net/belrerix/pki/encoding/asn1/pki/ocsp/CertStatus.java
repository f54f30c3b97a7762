package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * CertStatus ::= CHOICE { good [0] IMPLICIT NULL, revoked [1] IMPLICIT RevokedInfo,
 * unknown [2] IMPLICIT UnknownInfo }
 */
public final class CertStatus {
	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("OCSPCertStatus");

	private TaggedValue value;

	public CertStatus(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not CertStatus");
		this.value = value;
	}

	/**
	 * @return GOOD, REVOKED or UNKNOWN (the tag number)
	 */
	public int getType() {
		return value.getTagNumber();
	}
}
