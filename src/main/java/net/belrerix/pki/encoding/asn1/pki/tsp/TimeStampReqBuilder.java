package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * Collects the fields of a TimeStampReq; a message imprint must be set before build().
 */
public final class TimeStampReqBuilder {
	private MessageImprint messageImprint;
	private String reqPolicy;
	private BigInteger nonce;
	private boolean certReq = false;

	public void setMessageImprint(MessageImprint messageImprint) {
		this.messageImprint = messageImprint;
	}

	public void setReqPolicy(String reqPolicy) {
		this.reqPolicy = reqPolicy;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	/**
	 * A positive nonce of 8 random bytes.
	 */
	public void setNonce(SecureRandomGenerator randGenerator) throws PkiException {
		setNonce(randGenerator, 8);
	}

	/**
	 * A positive nonce of length random bytes.
	 */
	public void setNonce(SecureRandomGenerator randGenerator, int length) throws PkiException {
		nonce = new BigInteger(1, randGenerator.generate(length));
	}

	public TimeStampReq build() throws PkiException {
		if (messageImprint == null)
			throw new PkiException("no messageImprint");
		return new TimeStampReq(messageImprint, reqPolicy, nonce, certReq);
	}
}
