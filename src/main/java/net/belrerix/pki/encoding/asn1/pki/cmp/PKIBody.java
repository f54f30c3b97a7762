package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * source : RFC4210
 *
 * PKIBody ::= CHOICE {
 *      ir  [0] CertReqMessages,  ip  [1] CertRepMessage,  cr  [2] CertReqMessages,
 *      cp  [3] CertRepMessage,   ...,  pollReq [25] PollReqContent,  pollRep [26] PollRepContent
 * }
 *
 * Each alternative is an explicitly tagged message content; the tag number tells which.
 */
public final class PKIBody {

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("PKIBody");

	private TaggedValue value;

	public PKIBody(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not PKIBody");
		this.value = value;
	}

	public TaggedValue getASN1Object() {
		return value;
	}
}
