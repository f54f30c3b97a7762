/*
 * Holds one ACReference CHOICE value. The two factories build it either from a whole attribute
 * certificate or from an SCVPCertID computed by hashing that certificate. Both factories go
 * through the validating constructor, so factory-built values are checked against the CHOICE type
 * as well.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * ACReference ::= CHOICE { attrCert [2] AttributeCertificate, acRef [3] SCVPCertID }
 */
public final class ACReference {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPACReference");
	/**
	 * The tagged types from the registry carry the tag numbers, so the factories never pass tags
	 * themselves.
	 */
	private static final TaggedType attrCertType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPACReference.attrCert");
	private static final TaggedType acRefType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPACReference.acRef");

	private TaggedValue value;

	public ACReference(TaggedValue value) throws PkiException {
		// A value whose tag fits neither alternative is rejected.
		if (!type.match(value))
			throw new PkiException("not ACReference");
		this.value = value;
	}

	public static ACReference NewAttrCert(AttributeCertificate cert) throws PkiException {
		return new ACReference(new TaggedValue(attrCertType, cert.getASN1Object()));
	}

	public static ACReference NewAcRef(AlgorithmIdentifier certHashAlg, AttributeCertificate cert, Hashable hasher)
			throws PkiException {
		// The SCVPCertID is computed from the certificate with the given hasher and hash
		// algorithm.
		return new ACReference(new TaggedValue(acRefType, new SCVPCertID(certHashAlg, cert, hasher).getASN1Object()));
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
