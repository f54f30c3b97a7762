/*
 * Holds one SignerIdentifier CHOICE value, either an IssuerAndSerialNumber sequence or a
 * [0]-tagged OCTET STRING holding a certificate's subject key identifier. It is built from a
 * certificate or wrapped from a decoded object. getType infers the kind from the Java class of the
 * value, and match compares a certificate along that same kind. Construction and matching share
 * getSubjectKeyIdentifier.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SignerIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier }
 */
public final class SignerIdentifier {
	/**
	 * SignerInfo also uses these to choose its version: 1 for this kind and 3 otherwise.
	 */
	public static final int ISSUER_SN_TYPE = 1;
	public static final int SUBJECT_KEYID_TYPE = 2;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SignerIdentifier");

	/**
	 * Either a Sequence (issuer and serial) or a TaggedValue (key identifier); getType relies on
	 * this.
	 */
	private ASN1Object value;

	/**
	 * @param idType 1: issuer and serial number, 2: the certificate's subject key identifier
	 */
	public SignerIdentifier(int idType, X509Certificate cert) throws PkiException {
		// Any other idType throws. A certificate without the key identifier extension also throws,
		// through getSubjectKeyIdentifier.
		if (idType == ISSUER_SN_TYPE)
			value = new IssuerAndSerialNumber(cert).getASN1Object();
		else if (idType == SUBJECT_KEYID_TYPE)
			value = new TaggedValue(ASN1Object.Context, 0, true, new OctetString(getSubjectKeyIdentifier(cert)));
		else
			throw new PkiException("bad type " + idType);
	}

	public SignerIdentifier(ASN1Object obj) throws PkiException {
		// The object is checked against the CHOICE type before it is kept.
		if (!type.match(obj))
			throw new PkiException("not SignerIdentifier");
		value = obj;
	}

	private static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws PkiException {
		Extensions exts = cert.getExtensions();
		// A certificate with no extensions at all is treated like one lacking this extension.
		Extension ext = exts == null ? null : exts.get("2.5.29.14");
		if (ext == null)
			throw new PkiException("cert has not subject key identifier extension");
		// Assumes that the extension object is decoded as an OctetStringExtension.
		return ((OctetStringExtension) ext.getExtensionObject()).getValue();
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public int getType() {
		// Example: a decoded issuerAndSerialNumber is a Sequence, giving 1. A [0]-tagged value
		// gives 2, as does any value that is not a Sequence.
		return value instanceof Sequence ? ISSUER_SN_TYPE : SUBJECT_KEYID_TYPE;
	}

	/**
	 * A certificate without a subject key identifier, or one that cannot be read, does not match.
	 */
	public boolean match(X509Certificate cert) {
		try {
			if (getType() == ISSUER_SN_TYPE)
				return new IssuerAndSerialNumber((Sequence) value).match(cert);
			// Strips the [0] tag to reach the stored identifier bytes.
			byte[] ski = ((OctetString) ((TaggedValue) value).getInnerValue()).getValue();
			return Arrays.equals(ski, getSubjectKeyIdentifier(cert));
		} catch (PkiException e) {
			// Errors are read as no match, so a certificate lookup simply moves on to the next
			// candidate.
			return false;
		}
	}
}
