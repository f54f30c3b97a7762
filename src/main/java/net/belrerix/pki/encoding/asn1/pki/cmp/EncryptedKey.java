/*
 * Validates any ASN1Object as one alternative of the EncryptedKey CHOICE and keeps it. The value
 * is typed as ASN1Object because the choice holds either an untagged EncryptedValue or a tagged
 * EnvelopedData.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;

/**
 * source : RFC4211
 *
 * EncryptedKey ::= CHOICE {
 *      encryptedValue        EncryptedValue,
 *      envelopedData     [0] EnvelopedData
 * }
 */
public final class EncryptedKey {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("EncryptedKey");

	private ASN1Object value;

	public EncryptedKey(ASN1Object value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not EncryptedKey");
		this.value = value;
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
