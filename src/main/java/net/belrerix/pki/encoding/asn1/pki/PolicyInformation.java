/*
 * Wraps a PolicyInformation sequence, either checked from a parsed Sequence or built from an OID
 * string and optional qualifiers. The getters read fields by name from the held sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * PolicyInformation ::= SEQUENCE { policyIdentifier CertPolicyId,
 * policyQualifiers SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo OPTIONAL }
 */
public final class PolicyInformation {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyInformation");

	private Sequence seq;

	public PolicyInformation(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PolicyInformation");
		this.seq = seq;
	}

	/**
	 * @param qualifiers null leaves policyQualifiers out
	 */
	public PolicyInformation(String policyIdentifier, PolicyQualifiers qualifiers) throws PkiException {
		// Fields go in declaration order: the identifier first, then the qualifiers only when
		// given, so a null argument yields a one-field sequence.
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(policyIdentifier));
		if (qualifiers != null)
			seq.add(qualifiers.getASN1Object());
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public String getPolicyIdentifier() {
		return ((ObjectIdentifier) seq.get("policyIdentifier")).getString();
	}

	/**
	 * @return 策略限定符，没有时返回null
	 */
	public PolicyQualifiers getPolicyQualifiers() throws PkiException {
		// A missing optional field comes back from the lookup as null, and that null is passed on
		// to the caller instead of an empty PolicyQualifiers.
		ASN1Object q = seq.get("policyQualifiers");
		return q == null ? null : new PolicyQualifiers((SequenceOf) q);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
