package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * CertReference ::= CHOICE { pkc PKCReference, ac ACReference }. Both are CHOICEs of tagged
 * alternatives, so the value is one TaggedValue: tags 0 and 1 are a PKCReference, 2 and 3 an
 * ACReference.
 */
public final class CertReference {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPCertReference");

	private TaggedValue value;

	public CertReference(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not CertReference");
		this.value = value;
	}

	public static CertReference NewPkc(PKCReference pkc) throws PkiException {
		return new CertReference((TaggedValue) pkc.getASN1Object());
	}

	public static CertReference NewPkc(X509Certificate cert) throws PkiException {
		return NewPkc(PKCReference.NewCert(cert));
	}

	public static CertReference NewPkc(AlgorithmIdentifier certHashAlg, X509Certificate cert, Hashable hasher)
			throws PkiException {
		return NewPkc(PKCReference.NewPkcRef(certHashAlg, cert, hasher));
	}

	public static CertReference NewAC(ACReference ac) throws PkiException {
		return new CertReference((TaggedValue) ac.getASN1Object());
	}

	public static CertReference NewAC(AttributeCertificate cert) throws PkiException {
		return NewAC(ACReference.NewAttrCert(cert));
	}

	public static CertReference NewAC(AlgorithmIdentifier certHashAlg, AttributeCertificate cert, Hashable hasher)
			throws PkiException {
		return NewAC(ACReference.NewAcRef(certHashAlg, cert, hasher));
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * @return true when this references cert (by its full encoding or by its SCVPCertID); an
	 *         attribute certificate reference never matches
	 */
	public boolean match(X509Certificate cert, Hashable hasher) throws PkiException {
		if (value.getTagNumber() > PKCReference.PKCREF_TYPE)
			return false;
		return new PKCReference(value).match(cert, hasher);
	}
}
