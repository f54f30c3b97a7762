package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTF8String;

/**
 * ResponseStatus ::= SEQUENCE { statusCode CVStatusCode DEFAULT okay, errorMessage UTF8String OPTIONAL }
 */
public final class ResponseStatus {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPResponseStatus");

	private Sequence seq;

	public ResponseStatus(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not ResponseStatus");
		this.seq = seq;
	}

	/**
	 * @return 0 okay, 1 skipUnrecognizedItems, others are errors (see
	 *         HttpSCVPGetCertPath.getResponseStatusString)
	 */
	public int getStatusCode() throws PkiException {
		return ((Enumerated) seq.get("statusCode")).getIntegerValue();
	}

	/**
	 * @return the server's error text, null when absent
	 */
	public String getErrorMessage() throws PkiException {
		ASN1Object o = seq.get("errorMessage");
		return o == null ? null : ((UTF8String) o).getString();
	}
}
