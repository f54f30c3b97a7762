/*
 * Wraps an SCVP validation response and reads its fields. A response arrives either as DER bytes
 * through decode or as an already parsed Sequence. Both paths end in the constructor, which checks
 * the value against the registered SCVPCVResponse type before storing it. Each getter looks a
 * field up by path in the stored ASN1Data and wraps it in the matching SCVP class, so every call
 * makes a new wrapper.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTF8String;

/**
 * CVResponse ::= SEQUENCE { cvResponseVersion INTEGER, serverConfigurationID INTEGER,
 * producedAt GeneralizedTime, responseStatus ResponseStatus,
 * respValidationPolicy [0] RespValidationPolicy OPTIONAL, requestRef [1] RequestReference OPTIONAL,
 * requestorRef [2] GeneralNames OPTIONAL, requestorName [3] GeneralNames OPTIONAL,
 * replyObjects [4] ReplyObjects OPTIONAL, respNonce [5] OCTET STRING OPTIONAL,
 * serverContextInfo [6] OCTET STRING OPTIONAL, cvResponseExtensions [7] Extensions OPTIONAL,
 * requestorText [8] UTF8String OPTIONAL }
 */
public final class CVResponse {

	/**
	 * The getters' casts rely on the stored value having passed this type's match check in the
	 * constructor.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPCVResponse");

	private ASN1Data data;

	public CVResponse(Sequence seq) throws PkiException {
		// A value of another shape is refused here, so no getter ever sees it.
		if (!type.match(seq))
			throw new PkiException("not CVResponse");
		data = new ASN1Data("SCVPCVResponse", seq);
	}

	public static CVResponse decode(byte[] der) throws PkiException {
		// Decodes against this type and then goes through the constructor, so decoded input is
		// match-checked as well.
		return new CVResponse((Sequence) ASN1Object.decode(der, type));
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public ResponseStatus getResponseStatus() throws PkiException {
		// responseStatus is a required field, so unlike the getters below this one has no null
		// check.
		return new ResponseStatus((Sequence) data.getValue("responseStatus"));
	}

	/**
	 * The optional fields below give null when absent.
	 */
	public ValidationPolicy getRespValidationPolicy() throws PkiException {
		// The .value suffix steps inside the context tag of the optional field. The lookup gives
		// null when the field is absent, e.g. for a response with no [0] element.
		ASN1Object o = data.getValue("respValidationPolicy.value");
		return o == null ? null : new ValidationPolicy((Sequence) o);
	}

	public RequestReference getRequestRef() throws PkiException {
		ASN1Object o = data.getValue("requestRef.value");
		// The whole TaggedValue is passed on because RequestReference is a CHOICE that is told
		// apart by its tag: 0 is a hash, 1 is the full request.
		return o == null ? null : new RequestReference((TaggedValue) o);
	}

	public ReplyObjects getReplyObjects() throws PkiException {
		ASN1Object o = data.getValue("replyObjects.value");
		return o == null ? null : new ReplyObjects((SequenceOf) o);
	}

	public byte[] getRespNonce() {
		ASN1Object o = data.getValue("respNonce.value");
		return o == null ? null : ((OctetString) o).getValue();
	}

	public String getRequestorText() throws ASN1Exception {
		ASN1Object o = data.getValue("requestorText.value");
		return o == null ? null : ((UTF8String) o).getString();
	}
}
