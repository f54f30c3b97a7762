/*
 * Wraps the top-level OCSP response sequence: a status enumerated, followed on success by a
 * [0]-tagged responseBytes sequence of a type OID and an octet string. Factories build error
 * responses, which hold the status alone, or successful ones from raw bytes or a BasicOCSPResponse
 * encoded under the basic OID. Constructors also accept DER or an existing sequence checked
 * against the type. The readers rely on the two-element shape, and getBasicOCSPResponse checks
 * status and type before parsing, then caches its result.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class OCSPResponse {
	public static final String OCSP_BASIC_OID = "1.3.6.1.5.5.7.48.1.1";

	public static final int SUCCESSFUL = 0;/* Response has valid confirmations */

	public static final int MALFORMEDREQUEST = 1;/* Illegal confirmation request */

	public static final int INTERNALERROR = 2;/* Internal error in issuer */

	public static final int TRYLATER = 3;/*
											 * Try again later
											 */
	/* 4 is not used */
	public static final int SIGREQUIRED = 5;/* Must sign the request */

	public static final int UNAUTHORIZED = 6;/* Request unauthorized */

	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("OCSPResponse");
	private static final SequenceType bytesType = (SequenceType) ASN1TypeManager
			.getInstance().get("OCSPResponseBytes");

	private Sequence seq;

	/**
	 * SUCCESSFUL is refused because a successful response needs response bytes. Any other int,
	 * including 4 or values outside the constants, is accepted unchecked.
	 */
	private OCSPResponse(int status) throws PkiException {
		if (status == SUCCESSFUL)
			throw new PkiException("status is successful");
		this.seq = new Sequence(type);
		this.seq.add(new Enumerated(status));
	}

	/**
	 * The parameter named type shadows the static field, which is why the outer sequence below
	 * names OCSPResponse.type explicitly.
	 */
	private OCSPResponse(String type, byte[] resp) throws ASN1Exception {
		Sequence responseBytes = new Sequence(bytesType);
		responseBytes.add(new ObjectIdentifier(type));
		responseBytes.add(new OctetString(resp));
		this.seq = new Sequence(OCSPResponse.type);
		// Status is fixed at 0, the SUCCESSFUL value, because this form always carries response
		// bytes.
		this.seq.add(new Enumerated(0L));
		this.seq.add(new TaggedValue(ASN1Object.Context, 0, false,
				responseBytes));
	}

	public OCSPResponse(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not OCSPResponse");
		this.seq = seq;
	}

	public OCSPResponse(byte[] der, int offset, int count) throws ASN1Exception {
		// Decodes only the count bytes starting at offset.
		this.seq = (Sequence) ASN1Object.decode(der, offset, count, type);
	}

	public OCSPResponse(byte[] der) throws ASN1Exception {
		this(der, 0, der.length);
	}

	public static OCSPResponse NewBasicOCSPResponse(BasicOCSPResponse resp)
			throws ASN1Exception {
		// The basic response is DER-encoded and stored as the octet string under the basic OID.
		return new OCSPResponse(OCSP_BASIC_OID, resp.getASN1Object().encode());
	}

	public static OCSPResponse NewErrorResponse(int status) throws PkiException {
		return new OCSPResponse(status);
	}

	public static OCSPResponse NewResponse(String type, byte[] resp)
			throws ASN1Exception {
		return new OCSPResponse(type, resp);
	}

	public static OCSPResponse decode(byte[] der) throws ASN1Exception {
		return new OCSPResponse(der);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public byte[] derEncode() throws ASN1Exception {
		return this.seq.encode();
	}

	public Sequence getASN1Object() {
		return this.seq;
	}

	/**
	 * Filled on the first successful getBasicOCSPResponse call and never reset. Later changes to
	 * the sequence from getASN1Object are not reflected in it.
	 */
	private BasicOCSPResponse basicOCSPResponse = null;

	public BasicOCSPResponse getBasicOCSPResponse() throws PkiException {
		if (basicOCSPResponse != null)
			return basicOCSPResponse;

		// Status is checked first, so an error response fails with its status in the message
		// instead of reaching getResponseType, which would throw on the one-element sequence.
		int status = this.getStatus();
		if (status != SUCCESSFUL)
			throw new PkiException("bad ocsp resp,status=" + status);

		if (!this.getResponseType().equals(OCSP_BASIC_OID))
			throw new PkiException("bad ocsp resp,no ocsp basic");

		basicOCSPResponse = new BasicOCSPResponse(getResponse());
		return basicOCSPResponse;
	}

	public byte[] getResponse() throws PkiException {
		// Error responses hold only the status, so they fail here; success needs exactly status
		// plus the tagged bytes.
		if (this.seq.size() != 2)
			throw new PkiException("get responseType fail");
		TaggedValue response = (TaggedValue) this.seq.get(1);
		if (response == null)
			return null;
		Sequence responseBytes = (Sequence) response.getInnerValue();
		// Inside responseBytes, element 0 is the type OID and element 1 is the octet string
		// returned here.
		OctetString responseO = (OctetString) responseBytes.get(1);
		return responseO.getValue();
	}

	public String getResponseType() throws PkiException {
		if (this.seq.size() != 2)
			throw new PkiException("get responseType fail");
		TaggedValue response = (TaggedValue) this.seq.get(1);
		if (response == null)
			return null;
		Sequence responseBytes = (Sequence) response.getInnerValue();
		ObjectIdentifier responseType = (ObjectIdentifier) responseBytes.get(0);
		return responseType.getString();
	}

	public int getStatus() throws PkiException {
		// Element 0 is present in every form this class builds.
		Enumerated responseStatus = (Enumerated) this.seq.get(0);
		return responseStatus.getIntegerValue();
	}
}
