/*
 * Validates a TaggedValue as one of the POPOPrivKey CHOICE alternatives and keeps it. Every
 * alternative carries a context tag, so the constructor takes a TaggedValue, and the tag number
 * tells callers which proof-of-possession form is present.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * source : RFC4211
 *
 * POPOPrivKey ::= CHOICE {
 *      thisMessage       [0] BIT STRING,
 *      subsequentMessage [1] SubsequentMessage,
 *      dhMAC             [2] BIT STRING,
 *      agreeMAC          [3] PKMACValue,
 *      encryptedKey      [4] EnvelopedData
 * }
 */
public final class POPOPrivKey {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("POPOPrivKey");

	private TaggedValue value;

	public POPOPrivKey(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not POPOPrivKey");
		this.value = value;
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
