package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * A time stamp fetched for a Signer: the time, the token (a ContentInfo) and the TSA certificate.
 */
final class TimeStampRespInfo {
	private Date time;
	private ASN1Object token;
	private X509Certificate cert;

	TimeStampRespInfo(Date time, ASN1Object token, X509Certificate cert) {
		this.time = time;
		this.token = token;
		this.cert = cert;
	}

	Date getTime() {
		return time;
	}

	ASN1Object getTokenObject() {
		return token;
	}

	X509Certificate getCert() {
		return cert;
	}
}
