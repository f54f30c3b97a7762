/*
 * Collects settings and recipient certificates, then encypt produces an EnvelopedData. A content
 * key and an IV of the lengths listed for the chosen algorithm are drawn from the random
 * generator, and the data is enciphered once. The same key is then transported to every recipient
 * with the public key encrypter and wiped on return or failure. addCert fills two parallel lists,
 * and the three collaborators must be set before encypt.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Builds an EnvelopedData: the content is encrypted under a fresh key, which is handed to each
 * recipient by key transport.
 */
public final class EnvelopedDataBuilder {
	/**
	 * Content encryption algorithms by number (1: 3DES, 2..4: AES-128/192/256, 5: SM1, 6: SSF33,
	 * 7: SM4, all CBC): OID, key length, IV length.
	 */
	private static final Object[][] ALGOS = {
		null,
		{ "1.2.840.113549.3.7", 24, 8 },
		{ "2.16.840.1.101.3.4.1.2", 16, 16 },
		{ "2.16.840.1.101.3.4.1.22", 24, 16 },
		{ "2.16.840.1.101.3.4.1.42", 32, 16 },
		{ "1.3.6.1.4.1.18760.8.1", 16, 16 },
		{ "1.3.6.1.4.1.18760.8.2", 16, 16 },
		{ "1.3.6.1.4.1.18760.8.3", 16, 16 },
	};

	/**
	 * Index into ALGOS; the default 2 selects the AES-128 row, and index 0 is refused by
	 * setEncryptAlgorithm because that row is null.
	 */
	private int encAlgo = 2;
	private PublicKeyEncrypter publicKeyEncrypter;
	private SecureRandomGenerator randGenerator;
	private SymEncrypter symEncrypter;
	private boolean isQ7 = false;
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	/**
	 * Parallel to certs: entry i says how recipient i is identified.
	 */
	private ArrayList<java.lang.Integer> certIdTypes = new ArrayList<java.lang.Integer>();

	public void setEncryptAlgorithm(int encAlgo) throws PkiException {
		// The valid range is 1 to ALGOS.length - 1, which is 1 to 7 with the table as written.
		if (encAlgo < 1 || encAlgo >= ALGOS.length)
			throw new PkiException("bad encrypt algorithm " + encAlgo);
		this.encAlgo = encAlgo;
	}

	public void setPublicKeyEncrypter(PublicKeyEncrypter publicKeyEncrypter) {
		this.publicKeyEncrypter = publicKeyEncrypter;
	}

	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}

	public void setSymEncrypter(SymEncrypter symEncrypter) {
		this.symEncrypter = symEncrypter;
	}

	/**
	 * 设置是否GM/T 0010的数字信封(内容类型用SM2的OID)
	 */
	public void setSM2Q7(boolean isQ7) {
		this.isQ7 = isQ7;
	}

	/**
	 * @param certIdType 1: issuer and serial number, 2: subject key identifier
	 */
	public void addCert(X509Certificate cert, int certIdType) throws PkiException {
		// Rejects the type before anything is added, so certs and certIdTypes always keep the same
		// length.
		if (certIdType != RecipientIdentifier.ISSUER_SN_TYPE && certIdType != RecipientIdentifier.SUBJECT_KEYID_TYPE)
			throw new PkiException("bad certIdType");
		certs.add(cert);
		certIdTypes.add(certIdType);
	}

	/**
	 * The version is 0 when every recipient info is version 0 (issuer and serial number), else 2.
	 */
	public EnvelopedData encypt(byte[] data, int offset, int len) throws PkiException {
		if (certs.size() == 0)
			throw new PkiException("no recipient cert");
		if (publicKeyEncrypter == null || randGenerator == null || symEncrypter == null)
			throw new PkiException("no publicKeyEncrypter, randGenerator or symEncrypter");
		Object[] algo = ALGOS[encAlgo];
		// For example, encAlgo 2 gives a 16-byte key and a 16-byte IV, and encAlgo 1 gives a
		// 24-byte key and an 8-byte IV.
		byte[] cek = randGenerator.generate((java.lang.Integer) algo[1]);
		try {
			// The random IV is carried as the algorithm parameter, so the same identifier is what
			// the recipient needs to decrypt.
			AlgorithmIdentifier alg = new AlgorithmIdentifier((String) algo[0],
					new OctetString(randGenerator.generate((java.lang.Integer) algo[2])));
			byte[] enc = symEncrypter.cipher(true, cek, alg, data, offset, len);
			RecipientInfos recipientInfos = new RecipientInfos();
			// Starts at 0 and becomes 2 once any recipient info reports a non-zero version, so one
			// such recipient among several version-0 ones still yields 2.
			int version = 0;
			for (int i = 0; i < certs.size(); i++) {
				KeyTransRecipientInfo ktri = new KeyTransRecipientInfo(certIdTypes.get(i), certs.get(i), cek,
						publicKeyEncrypter);
				if (ktri.getVersion() != 0)
					version = 2;
				recipientInfos.add(new RecipientInfo(ktri.getASN1Object()));
			}
			// With setSM2Q7 the inner content type is the GM/T data OID, and encode later wraps
			// with the GM/T enveloped OID; otherwise plain PKCS#7 data is used.
			String contentType = isQ7 ? "1.2.156.10197.6.1.4.2.1" : ContentInfo.DATA_OID;
			return new EnvelopedData(version, recipientInfos, new EncryptedContentInfo(contentType, alg, enc), isQ7);
		} finally {
			// Runs on success and on any exception, including a failing key transport, so the
			// content key is always zeroed before the call ends.
			Arrays.fill(cek, (byte) 0);
		}
	}
}
