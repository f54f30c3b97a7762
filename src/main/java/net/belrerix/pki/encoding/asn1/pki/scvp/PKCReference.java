/*
 * Refers to a certificate in one of two tagged forms, either the full certificate or an SCVPCertID
 * computed with a hasher. Factory methods build the tagged value, while the constructor and decode
 * accept only values matching the registered choice type. The tag number read by getType decides
 * which getter returns non-null, and match compares a local certificate against either form.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class PKCReference {
	/**
	 * These constants are compared with the tag number of the stored value.
	 */
	public static final int CERT_TYPE = 0;
	public static final int PKCREF_TYPE = 1;

	private static final ChoiceType type;
	private static final TaggedType certType;
	private static final TaggedType pkcRefType;

	static {
		type = (ChoiceType) ASN1TypeManager.getInstance().get(
				"SCVPPKCReference");
		certType = (TaggedType) ASN1TypeManager.getInstance().get(
				"SCVPPKCReference.cert");
		pkcRefType = (TaggedType) ASN1TypeManager.getInstance().get(
				"SCVPPKCReference.pkcRef");
	}

	private TaggedValue value;

	public PKCReference(TaggedValue derObj) throws PkiException {
		if (type.match(derObj)) {
			value = derObj;
		} else {
			throw new PkiException("not PKCReference");
		}
	}

	public static PKCReference NewCert(X509Certificate cert)
			throws PkiException {
		return new PKCReference(new TaggedValue(certType, cert
				.getASN1Object()));
	}

	/**
	 * Computes the identifier from the certificate with the given hash algorithm and hasher, then
	 * wraps it in the second tagged form.
	 */
	public static PKCReference NewPkcRef(AlgorithmIdentifier certHashAlg,
			X509Certificate cert, Hashable hasher) throws PkiException {
		return NewPkcRef(new SCVPCertID(certHashAlg, cert, hasher));
	}

	public static PKCReference NewPkcRef(SCVPCertID pkcRef) throws PkiException {
		return new PKCReference(new TaggedValue(pkcRefType, pkcRef
				.getASN1Object()));
	}

	public static PKCReference decode(byte[] data) throws PkiException {
		TaggedValue tValue = (TaggedValue) ASN1Object.decode(data, type);
		return new PKCReference(tValue);
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * Returns null rather than throwing when the reference holds the identifier form.
	 */
	public X509Certificate getCert() throws PkiException {
		if (getType() != CERT_TYPE)
			return null;

		return new X509Certificate((Sequence) getValue());
	}

	public SCVPCertID getPkcRef() throws PkiException {
		if (getType() != PKCREF_TYPE)
			return null;

		return new SCVPCertID((Sequence) getValue());
	}

	public int getType() {
		return value.getTagNumber();
	}

	public ASN1Object getValue() {
		return value.getInnerValue();
	}

	/**
	 * The full-certificate form compares DER encodings byte for byte; any other tag delegates to
	 * SCVPCertID.match with the hasher, and a PkiException while extracting either value counts as
	 * no match.
	 */
	public boolean match(X509Certificate cert, Hashable hasher) {
		try {
			if (getType() == CERT_TYPE) {
				return Arrays.equals(cert.derEncode(), getCert().derEncode());
			} else {
				return getPkcRef().match(cert, hasher);
			}
		} catch (PkiException e) {
			return false;
		}
	}
}
