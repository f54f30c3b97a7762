/*
 * Parses an X.509 CRL from a Sequence, DER or PEM, and keeps both a path-addressable ASN1Data view
 * and the DER bytes. The bytes back derEncode, pemEncode, equals and hashCode, so two CRLs are
 * equal when their encodings are identical. The view backs the field getters, which read
 * tbsCertList entries by dotted path. Signature checking takes the re-encoded tbsCertList, the
 * algorithm and the signature bytes, and hands them to a Verifible.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * X509 CRL (CertificateList ::= SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue }).
 */
public final class X509CRL {

	/** Every reason of ReasonFlags (bits 0..8), the mask of a CRL that is not limited to some. */
	public static final int ALL_REASONS = 0x1ff;

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CRL");

	private ASN1Data crl;
	private byte[] encode;

	public X509CRL(Sequence crl) throws PkiException {
		if (!type.match(crl))
			throw new PkiException("bad crl");
		this.crl = new ASN1Data("CRL", crl);
		// The Sequence is encoded once here, so equality and hashing compare stored bytes instead
		// of re-encoding each time.
		this.encode = crl.encode();
	}

	/**
	 * @param crl DER, or PEM labelled X509 CRL
	 */
	public X509CRL(byte[] crl) throws PkiException {
		if (crl == null || crl.length == 0)
			throw new PkiException("bad input param");
		// A first byte of 0x30, the DER SEQUENCE tag, means DER; anything else is read as US-ASCII
		// PEM text with the X509 CRL label.
		byte[] der = crl[0] == 0x30 ? crl : Base64.pemDecode("X509 CRL", new String(crl, java.nio.charset.StandardCharsets.US_ASCII));
		ASN1Object doc = ASN1Object.decode(der, type);
		if (doc == null)
			throw new PkiException("bad crl der encode");
		this.crl = new ASN1Data("CRL", doc);
		// Cloned, so later changes to the caller's array cannot alter the stored encoding.
		this.encode = der.clone();
	}

	public static X509CRL decode(byte[] crl) throws PkiException {
		return new X509CRL(crl);
	}

	public byte[] derEncode() {
		return encode;
	}

	public String pemEncode() {
		return Base64.pemEncode("X509 CRL", encode);
	}

	public Sequence getASN1Object() {
		return (Sequence) crl.getValue();
	}

	@Override
	public boolean equals(Object that) {
		return that instanceof X509CRL && Arrays.equals(encode, ((X509CRL) that).encode);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encode);
	}

	public X500Name getIssuer() throws PkiException {
		return new X500Name((SequenceOf) crl.getValue("tbsCertList.issuer"));
	}

	public Date getThisUpdate() throws PkiException {
		return new Time(crl.getValue("tbsCertList.thisUpdate")).getTime();
	}

	/**
	 * @return 下次更新时间，没有时返回null
	 */
	public Date getNextUpdate() throws PkiException {
		ASN1Object t = crl.getValue("tbsCertList.nextUpdate");
		return t == null ? null : new Time(t).getTime();
	}

	/**
	 * @return 吊销列表，没有吊销项时返回null
	 */
	public CRLEntries getCRLEntries() throws PkiException {
		ASN1Object entries = crl.getValue("tbsCertList.revokedCertificates");
		return entries == null ? null : new CRLEntries((SequenceOf) entries);
	}

	/**
	 * @return 该序列号的吊销项，未吊销时返回null
	 */
	public CRLEntry getCRLEntry(byte[] serialNumber) throws PkiException {
		CRLEntries entries = getCRLEntries();
		for (int i = 0; entries != null && i < entries.size(); i++) {
			// Serials are compared as raw byte arrays, so the argument must use the same byte form
			// as the entry, including any leading zero byte.
			if (Arrays.equals(entries.get(i).getSerialNumber(), serialNumber))
				return entries.get(i);
		}
		return null;
	}

	/**
	 * @return CRL扩展，没有时返回null
	 */
	public Extensions getExtensions() throws PkiException {
		// The ".value" step reaches inside the explicit tag that wraps crlExtensions.
		ASN1Object exts = crl.getValue("tbsCertList.crlExtensions.value");
		return exts == null ? null : new Extensions((SequenceOf) exts);
	}

	/**
	 * The reasons this CRL covers (bit i for ReasonFlags bit i): the onlySomeReasons of its
	 * issuing distribution point, or ALL_REASONS.
	 */
	public int getReasonsMask() throws PkiException {
		Extensions exts = getExtensions();
		Extension idp = exts == null ? null : exts.get("2.5.29.28");
		// No extensions, or no issuing distribution point among them, means the CRL covers all
		// reasons.
		if (idp == null)
			return ALL_REASONS;
		BitString reasons = ((IssuingDistributionPointExtension) idp.getExtensionObject()).getOnlySomeReasons();
		if (reasons == null)
			return ALL_REASONS;
		int mask = 0;
		// Only ReasonFlags bits 0 to 8 are read, stopping early on a shorter bit string. With bits
		// 1 and 2 set the mask is 0b110, which is 6; a present onlySomeReasons with no set bits
		// yields 0.
		for (int i = 0; i < 9 && i < reasons.getBitCount(); i++) {
			if (reasons.isSet(i))
				mask |= 1 << i;
		}
		return mask;
	}

	public byte[] getTbs() throws PkiException {
		// The tbsCertList is re-encoded from the parsed object, so verification depends on that
		// encoding matching the signed bytes.
		return crl.getValue("tbsCertList").encode();
	}

	/**
	 * Throws when the algorithm inside tbsCertList differs from the outer one.
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object inner = crl.getValue("tbsCertList.signature");
		ASN1Object outer = crl.getValue("signatureAlgorithm");
		// Both copies are compared as ASN.1 objects; a mismatch is an error, and neither copy is
		// chosen.
		if (!inner.equals(outer))
			throw new PkiException("inner and outter signature algorithm differ");
		return new AlgorithmIdentifier((Sequence) outer);
	}

	public byte[] getSignature() throws PkiException {
		BitString bs = (BitString) crl.getValue("signatureValue");
		// Signatures are whole bytes, so any unused bits mean a malformed value.
		if (bs.getUnusedBits() != 0)
			throw new PkiException("signature's unusedBits is not zero " + bs.getUnusedBits());
		return bs.getValue();
	}

	/**
	 * @param pk 颁发者公钥
	 * @return true验证成功，false验证失败
	 */
	public boolean verifySignature(final Verifible verifier, final PublicKey pk) throws PkiException {
		byte[] tbs = getTbs();
		// The algorithm check and the unused-bits check can each throw before the verifier is
		// called.
		return verifier.verify(pk, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, getSignature());
	}
}
