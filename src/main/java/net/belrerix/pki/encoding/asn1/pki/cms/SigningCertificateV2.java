/*
 * Builds or wraps a SigningCertificateV2 sequence. Building takes ESSCertIDv2 wrappers and
 * optional policies in order; wrapping only checks the type. getCerts rebuilds fresh ESSCertIDv2
 * wrappers from the certs field on every call.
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
 * SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2,
 * policies SEQUENCE OF PolicyInformation OPTIONAL }
 */
public final class SigningCertificateV2 {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SigningCertificateV2");

	private Sequence seq;

	/**
	 * @param policies 可为null
	 */
	public SigningCertificateV2(ArrayList<ESSCertIDv2> certs, ArrayList<PolicyInformation> policies) throws PkiException {
		// The element list type is taken from the registry by field path name, as in the v1 class.
		SequenceOf c = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("SigningCertificateV2.certs"));
		// A null list throws NullPointerException, while an empty list gives an empty certs
		// sequence.
		for (int i = 0; i < certs.size(); i++)
			c.add(certs.get(i).getASN1Object());
		seq = new Sequence(type);
		seq.add(c);
		// A null policies list leaves the optional field out entirely.
		if (policies != null) {
			SequenceOf p = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("SigningCertificateV2.policies"));
			for (int i = 0; i < policies.size(); i++)
				p.add(policies.get(i).getASN1Object());
			seq.add(p);
		}
	}

	public SigningCertificateV2(Sequence seq) throws PkiException {
		// Decoded input is type-checked before it is kept, so getCerts can assume the certs field
		// is present.
		if (!type.match(seq))
			throw new PkiException("not SigningCertificateV2");
		this.seq = seq;
	}

	public ArrayList<ESSCertIDv2> getCerts() throws PkiException {
		SequenceOf c = (SequenceOf) seq.get("certs");
		ArrayList<ESSCertIDv2> ret = new ArrayList<ESSCertIDv2>();
		// Each element becomes a new ESSCertIDv2, whose constructor may throw on a bad entry.
		for (int i = 0; i < c.size(); i++)
			ret.add(new ESSCertIDv2((Sequence) c.get(i)));
		return ret;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
