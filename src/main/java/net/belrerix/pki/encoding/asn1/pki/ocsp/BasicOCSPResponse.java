/*
 * Decodes a DER BasicOCSPResponse and gives access to the responses list inside tbsResponseData.
 * getResponses walks two levels down and wraps the result.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * BasicOCSPResponse ::= SEQUENCE { tbsResponseData ResponseData,
 * signatureAlgorithm AlgorithmIdentifier, signature BIT STRING,
 * certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 */
public final class BasicOCSPResponse {

	/**
	 * Registered under an OCSP-prefixed name rather than the class name.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPBasicResponse");

	private Sequence seq;

	public BasicOCSPResponse(byte[] der) throws PkiException {
		// A decode failure propagates as the decoder's exception. No separate match step follows.
		seq = (Sequence) ASN1Object.decode(der, type);
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public Responses getResponses() throws PkiException {
		// responses sits inside tbsResponseData, not directly in the outer sequence.
		Sequence tbs = (Sequence) seq.get("tbsResponseData");
		return new Responses((SequenceOf) tbs.get("responses"));
	}
}
