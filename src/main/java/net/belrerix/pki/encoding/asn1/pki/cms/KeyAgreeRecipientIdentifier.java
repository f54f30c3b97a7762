/*
 * Wraps the CHOICE that names a key agreement recipient: a bare IssuerAndSerialNumber sequence, or
 * a RecipientKeyIdentifier under implicit context tag 0. The factories build each alternative and
 * the constructor type-checks the result. match tells the two apart by whether the value is a
 * plain Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * KeyAgreeRecipientIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber,
 * rKeyId [0] IMPLICIT RecipientKeyIdentifier }
 */
public final class KeyAgreeRecipientIdentifier {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("KeyAgreeRecipientIdentifier");

	private ASN1Object value;

	public KeyAgreeRecipientIdentifier(ASN1Object value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not KeyAgreeRecipientIdentifier");
		this.value = value;
	}

	public static KeyAgreeRecipientIdentifier NewIssuerAndSerialNumber(IssuerAndSerialNumber ias) throws PkiException {
		return new KeyAgreeRecipientIdentifier(ias.getASN1Object());
	}

	/**
	 * Implicit tagging replaces the sequence tag with [0], which is what lets match tell this
	 * alternative from the untagged one.
	 */
	public static KeyAgreeRecipientIdentifier NewRecipientKeyIdentifier(RecipientKeyIdentifier rki) throws PkiException {
		return new KeyAgreeRecipientIdentifier(new TaggedValue(ASN1Object.Context, 0, true, rki.getASN1Object()));
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * rKeyId matches by the certificate's subject key identifier; a certificate without one, or
	 * one that cannot be read, does not match.
	 */
	public boolean match(X509Certificate cert) {
		try {
			if (value instanceof Sequence)
				return new IssuerAndSerialNumber((Sequence) value).match(cert);
			// For the key identifier alternative, a certificate with no extensions, or without
			// this extension, cannot match.
			Extensions exts = cert.getExtensions();
			Extension ext = exts == null ? null : exts.get("2.5.29.14");
			if (ext == null)
				return false;
			RecipientKeyIdentifier rki = new RecipientKeyIdentifier((Sequence) ((TaggedValue) value).getInnerValue());
			// The extension value and the stored identifier are compared byte for byte with
			// Arrays.equals.
			return Arrays.equals(((OctetStringExtension) ext.getExtensionObject()).getValue(), rki.getSubjectKeyIdentifier());
		} catch (PkiException e) {
			// Any PkiException while reading either side counts as no match rather than an error.
			return false;
		}
	}
}
