/*
 * Builds a SigningCertificate sequence from ESSCertID wrappers and optional policy entries,
 * keeping the order of both lists. It offers no decoding path; callers get the node through
 * getASN1Object.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PolicyInformation;

/**
 * SigningCertificate ::= SEQUENCE { certs SEQUENCE OF ESSCertID,
 * policies SEQUENCE OF PolicyInformation OPTIONAL }
 */
public final class SigningCertificate {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SigningCertificate");

	private Sequence seq;

	/**
	 * @param policies 可为null
	 */
	public SigningCertificate(ArrayList<ESSCertID> certs, ArrayList<PolicyInformation> policies) throws PkiException {
		// The SEQUENCE OF type is looked up under the field's path name in the registry.
		SequenceOf c = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("SigningCertificate.certs"));
		// An empty list gives an empty certs sequence, and a null list throws
		// NullPointerException.
		for (int i = 0; i < certs.size(); i++)
			c.add(certs.get(i).getASN1Object());
		// certs must be added before policies to follow the SEQUENCE order.
		seq = new Sequence(type);
		seq.add(c);
		// null leaves the field out, while an empty list still adds an empty policies sequence.
		if (policies != null) {
			SequenceOf p = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("SigningCertificate.policies"));
			for (int i = 0; i < policies.size(); i++)
				p.add(policies.get(i).getASN1Object());
			seq.add(p);
		}
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
