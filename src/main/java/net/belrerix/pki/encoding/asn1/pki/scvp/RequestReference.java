/*
 * Wraps a response's reference to its request and compares it with a request the caller holds.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Hashable;

/**
 * RequestReference ::= CHOICE { requestHash [0] HashValue, fullRequest [1] CVRequest }
 */
public final class RequestReference {
	public static final int REQUEST_HASH_TYPE = 0;
	public static final int FULL_REQUEST_TYPE = 1;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPRequestReference");

	private TaggedValue value;

	public RequestReference(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not RequestReference");
		this.value = value;
	}

	/**
	 * @return true when this is the hash of the DER encoding of req, or req itself
	 */
	public boolean match(CVRequest req, Hashable hasher) throws PkiException {
		// The request is DER-encoded once, and that encoding is used by both branches.
		byte[] der = req.getASN1Object().encode();
		if (value.getTagNumber() == FULL_REQUEST_TYPE)
			return Arrays.equals(der, value.getInnerValue().encode());
		// Any other tag that passed the CHOICE check is tag 0. The inner HashValue names the
		// algorithm, the hasher digests the whole encoding with it, and the two digests must be
		// equal.
		HashValue hash = new HashValue((Sequence) value.getInnerValue());
		return Arrays.equals(hash.getValue(), hasher.hash(hash.getAlgorithm(), der, 0, der.length));
	}
}
