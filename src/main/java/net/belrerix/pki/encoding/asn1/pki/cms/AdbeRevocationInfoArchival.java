/*
 * Builds a revocation archive value, for encoding only, from lists of CRLs and OCSP responses. The
 * schema, a sequence with two optional explicitly tagged SEQUENCE OF fields, is assembled once at
 * class load. The constructor fills a fresh sequence against it and adds each field only when its
 * list has items, so two null or empty lists give an empty sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.List;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * Adobe's signed attribute 1.2.840.113583.1.1.8:<pre>
 * RevocationInfoArchival ::= SEQUENCE {
 *   crl [0] EXPLICIT SEQUENCE OF CRLs OPTIONAL,
 *   ocsp [1] EXPLICIT SEQUENCE OF OCSP Responses OPTIONAL,
 *   otherRevInfo [2] EXPLICIT SEQUENCE OF OtherRevInfo OPTIONAL }</pre>
 */
public final class AdbeRevocationInfoArchival {

	/**
	 * Element types come from the shared registry by name; each list field is a SEQUENCE OF those
	 * elements.
	 */
	private static final SequenceOfType crlsType = new SequenceOfType(ASN1TypeManager.getInstance().get("CRL"));
	private static final SequenceOfType ocspsType = new SequenceOfType(ASN1TypeManager.getInstance().get("OCSPResponse"));
	private static final SequenceType type = new SequenceType();
	static {
		try {
			// The false flag gives the explicit form that [0] EXPLICIT asks for, and the trailing
			// true marks the field optional; ocsp below follows the same pattern with tag 1.
			type.add("crl", new TaggedType(ASN1Object.Context, 0, false, crlsType), true);
			type.add("ocsp", new TaggedType(ASN1Object.Context, 1, false, ocspsType), true);
		} catch (ASN1Exception e) {
			// A schema that cannot be built leaves the class unusable, so the failure surfaces as
			// an unchecked error during class initialization.
			throw new IllegalStateException(e);
		}
	}

	private Sequence seq = new Sequence(type);

	/**
	 * @param crls 可为null
	 * @param ocsps 可为null
	 */
	public AdbeRevocationInfoArchival(List<X509CRL> crls, List<OCSPResponse> ocsps) throws ASN1Exception {
		// Null and empty lists are treated alike: the crl field is left out rather than written as
		// an empty sequence.
		if (crls != null && crls.size() > 0) {
			SequenceOf s = new SequenceOf(crlsType);
			for (int i = 0; i < crls.size(); i++)
				s.add(crls.get(i).getASN1Object());
			// Tag number and explicit flag must mirror the crl entry of the schema so the value
			// fits type.
			seq.add(new TaggedValue(ASN1Object.Context, 0, false, s));
		}
		if (ocsps != null && ocsps.size() > 0) {
			SequenceOf s = new SequenceOf(ocspsType);
			for (int i = 0; i < ocsps.size(); i++)
				s.add(ocsps.get(i).getASN1Object());
			seq.add(new TaggedValue(ASN1Object.Context, 1, false, s));
		}
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
