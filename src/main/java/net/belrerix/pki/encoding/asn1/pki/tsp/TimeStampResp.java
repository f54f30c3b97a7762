package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;

/**
 * TimeStampResp ::= SEQUENCE { status PKIStatusInfo, timeStampToken TimeStampToken OPTIONAL }
 * where TimeStampToken is a ContentInfo holding a SignedData over a TSTInfo.
 */
public final class TimeStampResp {
	/** id-ct-TSTInfo */
	private static final String TSTINFO_OID = "1.2.840.113549.1.9.16.1.4";

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("TimeStampResp");

	private Sequence seq;
	/** the SignedData inside timeStampToken, sharing its ASN.1 objects */
	private SignedData token;

	public TimeStampResp(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
		ASN1Object tst = seq.get("timeStampToken");
		if (tst != null)
			token = new SignedData((Sequence) tst);
	}

	public PKIStatusInfo getStatus() throws PkiException {
		return new PKIStatusInfo((Sequence) seq.get("status"));
	}

	/**
	 * @return 时间戳(ContentInfo)的编码，没有时返回null
	 */
	public byte[] getTimeStampToken() throws PkiException {
		return token == null ? null : token.encode(true);
	}

	/**
	 * @return 时间戳的ContentInfo，没有时返回null
	 */
	public ASN1Object getTimeStampTokenASN1Object() {
		return seq.get("timeStampToken");
	}

	public SignedData getTimeStampTokenObject() {
		return token;
	}

	public TSTInfo getTstInfo() throws PkiException {
		if (token == null)
			throw new PkiException("no timeStampToken");
		return new TSTInfo(token.getEncapContentInfo().getTbs());
	}

	/**
	 * Adds an unsigned attribute to the token's signer; the token objects change in place.
	 */
	public void addUnsignedAttrs(Attribute attr) throws PkiException {
		if (token == null)
			throw new PkiException("no timeStampToken");
		SignerInfo si = token.getSignerInfos().get(0);
		Attributes old = si.getUnsignedAttrs();
		Attributes attrs = new Attributes();
		for (int i = 0; old != null && i < old.size(); i++)
			attrs.add(old.get(i));
		attrs.add(attr);
		si.updateUnsignedAttrs(attrs);
	}

	/**
	 * A time-stamp token holds a TSTInfo and one signer, whose signature must verify (with cert, or
	 * with the certificate carried in the token when cert is null).
	 */
	public static boolean verifyTimeStamp(SignedData sd, Verifible verifier, Hashable hasher, X509Certificate cert)
			throws PkiException {
		if (!TSTINFO_OID.equals(sd.getEncapContentInfo().getContentType()) || sd.getSignerInfoCount() != 1)
			return false;
		return sd.verify(0, verifier, hasher, cert);
	}
}
