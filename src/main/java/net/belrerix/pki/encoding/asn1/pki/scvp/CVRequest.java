package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTF8String;

/**
 * CVRequest ::= SEQUENCE { cvRequestVersion INTEGER DEFAULT 1, query Query,
 * requestorRef [0] GeneralNames OPTIONAL, requestNonce [1] OCTET STRING OPTIONAL,
 * requestorName [2] GeneralName OPTIONAL, responderName [3] GeneralName OPTIONAL,
 * requestExtensions [4] Extensions OPTIONAL, signatureAlg [5] AlgorithmIdentifier OPTIONAL,
 * hashAlg [6] OBJECT IDENTIFIER OPTIONAL, requestorText [7] UTF8String OPTIONAL }.
 * Made by CVRequestBuilder.
 */
public final class CVRequest {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPCVRequest");

	private ASN1Data data;

	public CVRequest(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not CVRequest");
		data = new ASN1Data("SCVPCVRequest", seq);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return data.getValue();
	}

	/**
	 * @return null when the request has no nonce
	 */
	public byte[] getRequestNonce() {
		ASN1Object o = data.getValue("requestNonce.value");
		return o == null ? null : ((OctetString) o).getValue();
	}

	/**
	 * @return null when the request has no requestorText
	 */
	public String getRequestorText() throws ASN1Exception {
		ASN1Object o = data.getValue("requestorText.value");
		return o == null ? null : ((UTF8String) o).getString();
	}
}
