/*
 * Holds a CMS EnvelopedData, either built by the builder in this package or parsed from bytes, and
 * decrypts it for one recipient. Parsing first tries a ContentInfo wrapper and falls back to the
 * bare structure. It records whether a wrapper was seen and whether its OID was the GM/T one, so
 * encode can write the same kind of wrapper back. setSymEncrypter and setCertAndPrivKey must be
 * called before decrypt. decrypt finds the recipient info that matches the certificate, recovers
 * the content key with the private key, deciphers the ciphertext and then records the certificate
 * it used.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

/**
 * EnvelopedData ::= SEQUENCE { version CMSVersion, originatorInfo [0] IMPLICIT OriginatorInfo
 * OPTIONAL, recipientInfos RecipientInfos, encryptedContentInfo EncryptedContentInfo,
 * unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * <p>
 * Read bare or wrapped in ContentInfo (PKCS#7 or the GM/T 0010 "Q7" type). Decryption goes
 * through the key transport recipient that matches the given certificate.
 */
public final class EnvelopedData {
	/** GM/T 0010 数字信封类型 */
	private static final String SM2_ENVELOPED_DATA_OID = "1.2.156.10197.6.1.4.2.3";

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("EnvelopedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get("ContentInfo");

	private Sequence seq;
	/**
	 * Set only by the parsing constructor; objects from the builder report false.
	 */
	private boolean isContentInfo;
	/**
	 * Chooses the wrapper OID in encode; it comes from the builder or from the parsed ContentInfo
	 * OID.
	 */
	private boolean isQ7;
	private SymEncrypter symEncrypter;
	private X509CertificateAndPrivateKey certAndPrivKey;
	private X509Certificate decryptCert;

	/**
	 * Used by EnvelopedDataBuilder; only version, recipient infos and encrypted content are
	 * written, in schema order.
	 */
	EnvelopedData(int version, RecipientInfos recipientInfos, EncryptedContentInfo encryptedContentInfo, boolean isQ7)
			throws PkiException {
		seq = new Sequence(type);
		seq.add(new Integer(version));
		seq.add(recipientInfos.getASN1Object());
		seq.add(encryptedContentInfo.getASN1Object());
		this.isQ7 = isQ7;
	}

	public EnvelopedData(byte[] data, int offset, int len) throws PkiException {
		ASN1Object o;
		try {
			// A failure to decode as ContentInfo is not fatal: the same bytes are then read as a
			// bare EnvelopedData, and an error from that second attempt propagates.
			o = ASN1Object.decode(data, offset, len, contentInfoType);
		} catch (ASN1Exception e) {
			o = ASN1Object.decode(data, offset, len, type);
		}
		if (o != null && contentInfoType.match(o)) {
			String oid = ((ObjectIdentifier) ((Sequence) o).get(0)).getString();
			// Only the PKCS#7 enveloped-data OID and the GM/T one are accepted; any other wrapped
			// type is rejected before its inner value is looked at.
			if (!oid.equals(ContentInfo.ENVELOPED_DATA_OID) && !oid.equals(SM2_ENVELOPED_DATA_OID))
				throw new PkiException("not EnvelopedData");
			isQ7 = oid.equals(SM2_ENVELOPED_DATA_OID);
			isContentInfo = true;
			// Unwraps the [0] value so the rest of the class always works on the inner
			// EnvelopedData sequence.
			o = ((Sequence) o).get("value");
		}
		// Covers both a bare decode and an unwrapped ContentInfo whose inner value is not an
		// EnvelopedData.
		if (o == null || !type.match(o))
			throw new PkiException("bad EnvelopedData");
		seq = (Sequence) o;
	}

	/**
	 * @param contentInfo 是否加上ContentInfo包装
	 */
	public byte[] encode(boolean contentInfo) throws ASN1Exception {
		if (!contentInfo)
			return seq.encode();
		Sequence ci = new Sequence(contentInfoType);
		// The wrapper is rebuilt on each call, so a parsed message is re-encoded with the OID it
		// was read with rather than returning the bytes it came from.
		ci.add(new ObjectIdentifier(isQ7 ? SM2_ENVELOPED_DATA_OID : ContentInfo.ENVELOPED_DATA_OID));
		ci.add(new TaggedValue(ASN1Object.Context, 0, false, seq));
		return ci.encode();
	}

	public boolean isContentInfo() {
		return isContentInfo;
	}

	private RecipientInfos getRecipientInfos() throws PkiException {
		return new RecipientInfos((SetOf) seq.get("recipientInfos"));
	}

	public EncryptedContentInfo getEncryptedContentInfo() throws PkiException {
		return new EncryptedContentInfo((Sequence) seq.get("encryptedContentInfo"));
	}

	public void setSymEncrypter(SymEncrypter symEncrypter) {
		this.symEncrypter = symEncrypter;
	}

	public void setCertAndPrivKey(X509CertificateAndPrivateKey certAndPrivKey) {
		this.certAndPrivKey = certAndPrivKey;
	}

	/**
	 * @return 解密所用的证书，解密成功前为null
	 */
	public X509Certificate getDecryptCert() {
		return decryptCert;
	}

	public byte[] decrypt() throws PkiException {
		if (symEncrypter == null)
			throw new PkiException("no symEncrypter");
		// Both collaborator checks run before any parsing, so a missing one is reported whatever
		// the message holds.
		if (certAndPrivKey == null || certAndPrivKey.getPrivateKeyDecrypter() == null)
			throw new PkiException("no private key decrypter");
		X509Certificate cert = certAndPrivKey.getCert();
		// The first recipient info that matches the certificate is used, even if a later one would
		// be of a supported type.
		RecipientInfo ri = getRecipientInfos().getMatchItem(cert);
		if (ri == null)
			throw new PkiException("no recipientinfo for the cert");
		// Only key transport goes on; a matching key agreement recipient ends here with its type
		// number, for example 2.
		if (ri.getType() != RecipientInfo.KTRI_TYPE)
			throw new PkiException("unsupported recipientinfo type " + ri.getType());
		EncryptedContentInfo eci = getEncryptedContentInfo();
		byte[] enc = eci.getEncryptedContent();
		if (enc == null)
			throw new PkiException("no encryptedContent");
		// The content key is recovered only after the ciphertext is known to exist.
		byte[] cek = ri.getKtri().decrypt(certAndPrivKey.getPrivateKeyDecrypter());
		try {
			byte[] plain = symEncrypter.cipher(false, cek, eci.getContentEncryptionAlgorithm(), enc, 0, enc.length);
			// Set only after the cipher returns, so a failed decryption leaves getDecryptCert
			// returning null or the certificate of an earlier success.
			decryptCert = cert;
			return plain;
		} finally {
			// Runs on success and on any exception from the cipher, so the content key does not
			// stay in this array after the call.
			Arrays.fill(cek, (byte) 0);
		}
	}
}
