/*
 * Builds and reads an RFC 3161 time-stamp request held as one ASN.1 sequence. The constructor
 * appends the fields in schema order, and the getters look them up by field name in that same
 * sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * TimeStampReq ::= SEQUENCE { version INTEGER { v1(1) }, messageImprint MessageImprint,
 * reqPolicy TSAPolicyId OPTIONAL, nonce INTEGER OPTIONAL, certReq BOOLEAN DEFAULT FALSE,
 * extensions [0] IMPLICIT Extensions OPTIONAL }
 */
public final class TimeStampReq {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("TimeStampReq");

	private Sequence seq;

	/**
	 * @param reqPolicy 可为null
	 * @param nonce 可为null
	 */
	TimeStampReq(MessageImprint messageImprint, String reqPolicy, BigInteger nonce, boolean certReq) {
		// Version is always 1, followed by the imprint. Each optional field follows only when it
		// is given, in the order the type declares them, so skipping one leaves no gap.
		seq = new Sequence(type);
		seq.add(new Integer(1));
		seq.add(messageImprint.getASN1Object());
		if (reqPolicy != null)
			seq.add(new ObjectIdentifier(reqPolicy));
		if (nonce != null)
			seq.add(new Integer(nonce));
		// certReq is DEFAULT FALSE, so DER leaves it out when it is false and only a true value is
		// written.
		if (certReq)
			seq.add(Boolean.valueOf(certReq));
	}

	public byte[] derEncode() throws ASN1Exception {
		return seq.encode();
	}

	public MessageImprint getMessageImprint() throws PkiException {
		return new MessageImprint((Sequence) seq.get("messageImprint"));
	}

	/**
	 * @return 策略OID，没有时返回null
	 */
	public String getReqPolicy() {
		ASN1Object o = seq.get("reqPolicy");
		return o == null ? null : ((ObjectIdentifier) o).getString();
	}

	/**
	 * @return 随机数，没有时返回null
	 */
	public BigInteger getNonce() {
		ASN1Object o = seq.get("nonce");
		return o == null ? null : ((Integer) o).getValue();
	}
}
