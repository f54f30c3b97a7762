/*
 * Connects a hardware key store, reached through MKeyDevice, to the library's GeneralDevice,
 * CertStoreManager and DataDevice roles. It covers PIN checks, SM2 key generation, signing,
 * decryption, certificate and enveloped key-pair import, and small data files. Most operations
 * walk the device's key pairs by index, read each pair's ID and type, and match them against a
 * caller's key-pair name, certificate or public key. A key-pair name is the pair's ID followed by
 * "#S" or "#E", chosen by its type. getDeviceInfo must run first, because it is the only method
 * that assigns m_device and the serial used by getId.
 */
package net.belrerix.pki.mkey;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.CertReq;
import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.Device;
import net.belrerix.pki.CertStoreManager;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.Signature;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.crypto.android.err.ErrorMessageRegistry;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * Every key lookup reads the key-pair list live from the device. Apart from the cached PIN,
 * verifier and label, no device content is kept between calls.
 */
public class MKGeneralDevice extends GeneralDevice implements CertStoreManager,
		DataDevice {
	/**
	 * Assigned only in getDeviceInfo. Every other device call dereferences it, so those calls fail
	 * until getDeviceInfo has succeeded.
	 */
	private MKeyDevice m_device;
	private String m_sn;
	/**
	 * Returned by getTypeName and replaced by setTypeName.
	 */
	private String m_label = "mkey";
	/**
	 * Cached PIN. verifyPwd and changePwd set it on success and reset it to null on any device
	 * failure. PIN lookups use it only when no PwdVerifier is set.
	 */
	private String m_pwd;
	/**
	 * When non-null, its password takes priority over m_pwd in every PIN lookup in this class.
	 */
	private PwdVerifier m_iVerifyPwd = null;
	/**
	 * Forms the prefix of getId and is the key under which setErrorInfo stores messages.
	 */
	private int m_type = 67;
	private ErrorMessageRegistry m_err = ErrorMessageRegistry.getInstance();

	/**
	 * Turns an 8-hex-digit mode into four bytes. Byte 0 must be 0x04. Bit 0 decides the read right
	 * and bit 1 the write right. A set bit in byte 1 gives right 0, and a set bit in byte 2 gives
	 * right 1. Example: "04010200" yields read 0 and write 1, and the method returns 1. It returns
	 * 0 for any other shape, possibly after filling readright.
	 */
	private int GetFileRight(String mode, int[] readright, int[] writeright)
			throws PkiException {
		// Checking the length before fromHex keeps the b[1] and b[2] reads inside a four-byte
		// array.
		if (mode.length() != 8) {

			return 0;
		}
		byte[] b = Util.fromHex(mode);
		if (b[0] != 0x04)
			return 0;

		// Byte 1 is tested first, so if both bytes set the bit, the right becomes 0.
		if ((b[1] & 0x01) != 0) {

			readright[0] = 0;
		} else if ((b[2] & 0x01) != 0) {

			readright[0] = 1;
		} else {

			return 0;
		}

		if ((b[1] & 0x02) != 0) {

			writeright[0] = 0;
		} else if ((b[2] & 0x02) != 0) {

			writeright[0] = 1;
		} else {

			return 0;
		}

		return 1;
	}

	/**
	 * Builds an 85-byte public-key blob: an 8-byte ASCII tag, big-endian 4, 69 and 7 at offsets 8,
	 * 12 and 16, the point prefix at 20, X at 21..52 and Y at 53..84. findKeypairId and
	 * installCert compare it byte for byte with a certificate's exported public key, so the layout
	 * must match that export exactly. x and y need at least 32 bytes each.
	 */
	private byte[] encodeSM2Keyblob(byte[] x, byte[] y) {
		byte[] SM2KeyBlob = new byte[85];
		byte[] bytes = "_PUBKEY_".getBytes();// SM2PUBKEYBLOB
		System.arraycopy(bytes, 0, SM2KeyBlob, 0, 8);

		bytes = int2bigdian(4);
		System.arraycopy(bytes, 0, SM2KeyBlob, 8, 4);

		bytes = int2bigdian(69);
		System.arraycopy(bytes, 0, SM2KeyBlob, 12, 4);

		bytes = int2bigdian(7);
		System.arraycopy(bytes, 0, SM2KeyBlob, 16, 4);

		SM2KeyBlob[20] = 4;// uncompressed point prefix

		System.arraycopy(x, 0, SM2KeyBlob, 21, 32);
		System.arraycopy(y, 0, SM2KeyBlob, 21 + 32, 32);
		return SM2KeyBlob;
	}

	/**
	 * A device error becomes null rather than an exception, so getKeyPairName can skip pairs that
	 * have no certificate.
	 */
	private byte[] exportCertBlob(String keypairid, int containerType) {

		try {
			return m_device.exportCertificate(keypairid, containerType);
		} catch (MKeyException e) {
			return null;
		}
	}

	/**
	 * Key usage bit 0 selects getPublicKey(268435458); otherwise getPublicKey(1) is used. Each
	 * stored pair's public key is rebuilt as a blob and compared with the certificate's exported
	 * key. The first equal pair's ID is returned, and no match throws.
	 */
	private String findKeypairId(Certificate cert) throws PkiException {
		PublicKey pubKey;
		if ((cert.getKeyUsage() & 1) != 0) {

			pubKey = cert.getPublicKey(268435458);
		} else {

			pubKey = cert.getPublicKey(1);
		}
		if (pubKey == null)
			throw new PkiException("get publice key from certificate fail.");

		byte[] certPubKey = pubKey.export();
		pubKey.free();

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				// The exported array is read as X in bytes 0..31 and Y in bytes 32..63, so it must
				// hold at least 64 bytes.
				byte[] publickey = m_device.exportPublicKeyArray(keypairid,
						type);
				byte[] x = new byte[32];
				byte[] y = new byte[32];
				System.arraycopy(publickey, 0, x, 0, 32);
				System.arraycopy(publickey, 32, y, 0, 32);
				byte[] keyBlob = encodeSM2Keyblob(x, y);

				if (isEqualByteArray(certPubKey, keyBlob))
					return keypairid;
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * A failure is reported as 0 instead of an exception, so installEncCert can go on to the next
	 * key pair.
	 */
	private int importKeypair(String pin, String keypairid,
			BelrerixSM2EnvelopedKeyBlob blob) {

		try {
			m_device.importSM2KeyPair(pin, keypairid, blob);
		} catch (MKeyException e) {
			return 0;
		}

		return 1;
	}

	/**
	 * Writes the most significant byte first. Example: 69 becomes 00 00 00 45.
	 */
	private byte[] int2bigdian(int value) {

		byte[] kquText = new byte[4];

		kquText[0] = (byte) ((value >> 24) & 0xFF);
		kquText[1] = (byte) ((value >> 16) & 0xFF);
		kquText[2] = (byte) ((value >> 8) & 0xFF);
		kquText[3] = (byte) ((value) & 0xFF);
		return kquText;
	}

	/**
	 * Lengths are compared first, then bytes in order. It stops at the first difference.
	 */
	private final boolean isEqualByteArray(byte[] a, byte[] b) {

		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++) {

			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/**
	 * Certificates count as equal only when their DER encodings are identical. A null on either
	 * side gives false.
	 */
	private final boolean isEqualCertificate(Certificate c1, Certificate c2) {
		if (c1 == null || c2 == null)
			return false;
		byte[] derc1 = c1.derEncode();
		byte[] derc2 = c2.derEncode();
		return isEqualByteArray(derc1, derc2);
	}

	/**
	 * Decodes the SM2EnvelopedKey sequence. Element 0 is the algorithm identifier, element 1 the
	 * SM2 ciphertext of the session key, element 2 the public key bits and element 3 the encrypted
	 * private key bits. These are repacked into a device blob with version 1 and algorithm 8193.
	 */
	private BelrerixSM2EnvelopedKeyBlob parseEncKeypair(byte[] keypairBytes)
			throws PkiException {

		Sequence seq = (Sequence) Sequence
				.decode(
						keypairBytes,
						(SequenceType) ASN1TypeManager.getInstance().get(
								"SM2EnvelopedKey"));

		AlgorithmIdentifier algId = AlgorithmIdentifier.decode(seq.get(0)
				.encode());
		// Any symmetric algorithm OID other than this one is rejected before anything is built.
		if (algId.getOid().equals("1.2.156.10197.1.104") == false) {

			throw new PkiException("only support sm4 enveloped keypair.");
		}

		SM2Cipher sm2Cipher = SM2Cipher.parse(Curve.getSM2Curve(), seq.get(1)
				.encode());
		byte[] C1 = sm2Cipher.getC1().encode();
		byte[] C2 = sm2Cipher.getC2();
		byte[] C3 = sm2Cipher.getC3();

		// The session key is C1's encoding without its first byte, then C3, then C2. Example: with
		// C1 at 65 bytes, C3 at 32 and C2 at 16, the length is 112, with C1's body at 0..63, C3 at
		// 64..95 and C2 at 96..111.
		byte[] sessionkey = new byte[C1.length + C2.length + C3.length - 1];

		System.arraycopy(C1, 1, sessionkey, 0, C1.length - 1);
		System.arraycopy(C3, 0, sessionkey, C1.length - 1, C3.length);
		System.arraycopy(C2, 0, sessionkey, C1.length + C3.length - 1,
				C2.length);

		BitString bs = (BitString) seq.get(2);

		byte[] eccpubkey = ECCPublicKey.Parse(Curve.getSM2Curve(),
				bs.getValue()).encode();

		byte[] X = new byte[32];
		byte[] Y = new byte[32];
		// A 65-byte encoding has its leading byte skipped. A 64-byte encoding is taken as raw X
		// followed by Y. Any other length throws.
		if (eccpubkey.length == 65) {
			System.arraycopy(eccpubkey, 1, X, 0, 32);
			System.arraycopy(eccpubkey, 33, Y, 0, 32);
		} else if (eccpubkey.length == 64) {
			System.arraycopy(eccpubkey, 0, X, 0, 32);
			System.arraycopy(eccpubkey, 32, Y, 0, 32);
		} else {
			throw new PkiException("encKeypair error. publlic key length error.");
		}

		bs = (BitString) seq.get(3);
		// The encrypted private key bits pass into the blob unchanged.
		byte[] privatekey = bs.getValue();

		BelrerixSM2EnvelopedKeyBlob blob = null;

		try {

			blob = new BelrerixSM2EnvelopedKeyBlob();

			blob.setVersion(1);
			blob.setEncAlgo(8193);
			blob.setEncryptedSessionKey(sessionkey);
			blob.setEncryptedPrivateKey(privatekey);

			BelrerixSM2PublicKey pubKey = new BelrerixSM2PublicKey();

			pubKey.setX(X);
			pubKey.setY(Y);
			blob.setBelrerixSM2PublicKey(pubKey);

		} catch (MKeyException e) {

			throw new PkiException(e.getMessage());
		}
		return blob;
	}

	/**
	 * Writes data as a fixed-width big-endian unsigned field of (bitlen+7)/8 bytes at offset.
	 * toByteArray is two's complement, so a value with its top bit set gains a leading zero byte.
	 * startpos drops that byte, and would also drop any further high bytes. Shorter values are
	 * zero-padded on the left. Example, bitlen 256: a 33-byte array is copied from index 1. A
	 * 30-byte array gives two zero bytes, then 30 bytes at offset+2.
	 */
	static void unsignedBigIntegerEncode(int bitlen, BigInteger data,
			byte[] output, int offset) {
		int encodelen = (bitlen + 7) / 8;
		byte[] bytes = data.toByteArray();

		int i = 0;
		int startpos = 0;
		if (bytes.length > encodelen) {
			startpos = bytes.length - encodelen;
		} else if (bytes.length < encodelen) {
			for (i = 0; i < encodelen - bytes.length; ++i) {
				output[offset + i] = 0;
			}
			offset = offset + encodelen - bytes.length;
			encodelen = bytes.length;
		}

		System.arraycopy(bytes, startpos, output, offset, encodelen);
	}

	/**
	 * Returns false without a verifier. Otherwise it goes through verifyPwd, which also updates or
	 * clears m_pwd.
	 */
	private boolean verifyUserPwd() throws PkiException {
		if (m_iVerifyPwd == null)
			return false;
		return verifyPwd(1, m_iVerifyPwd.getPassword());
	}

	/**
	 * Scans the pairs, skipping any whose certificate export fails. The first certificate matching
	 * idtype and id picks the pair that decrypts the session. That certificate's PEM is appended
	 * to the caller's buffer, and the decrypted bytes are returned. No match throws.
	 */
	public byte[] DecryptKey(int idtype, byte[] id, int alg, byte[] session,
			StringBuffer cert) throws PkiException {

		// PIN source order: the verifier's password, then the cached m_pwd, else an exception. The
		// same order repeats in every PIN-using method below.
		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				byte[] certbytes = null;
				try {

					certbytes = m_device.exportCertificate(keypairid, type);
				} catch (Exception e) {

					e.printStackTrace();
					continue;
				}
				Certificate cert2 = new Certificate(certbytes);

				if (cert2.match(idtype, id)) {

					// A device error here falls through to the outer catch. It ends the whole
					// search as a PkiException instead of trying later pairs.
					byte[] decryptedSession = m_device.sm2Decrypt(pin,
							keypairid, type, session);

					cert.append(cert2.pemEncode());

					cert2.free();
					return decryptedSession;
				}
				cert2.free();
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Rejects certificates outside their validity and any algorithm other than 25. It then signs
	 * the hash with the first pair whose stored certificate has the same DER as cert.
	 */
	public byte[] SignHash(Certificate cert, int signalg, byte[] hash)
			throws PkiException {

		if (cert.isInValidity() == false) {

			throw new PkiException("cert not in validity");
		}

		if (signalg != 25) {

			throw new PkiException("algorithm error");
		}

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				byte[] certbytes = null;
				try {

					certbytes = m_device.exportCertificate(keypairid, type);
				} catch (Exception e) {

					continue;
				}

				Certificate cert2 = new Certificate(certbytes);
				if (isEqualCertificate(cert2, cert) == false) {
					cert2.free();
				} else {

					cert2.free();
					return m_device.sm2Sign(pin, keypairid, type, hash);
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Finds the pair by name. "#S" matches only type 2 and "#E" only type 1, so a pair of any
	 * other type is never found here. No certificate or validity check is made.
	 */
	public byte[] SignHash2(String keypairname, int signalg, byte[] hash)
			throws PkiException {

		if (signalg != 25) {

			throw new PkiException("algorithm error");
		}

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if ((type == 2 && keypairname
						.equals(keypairid + "#S"))
						|| (type == 1 && keypairname
								.equals(keypairid + "#E"))) {

					return m_device.sm2Sign(pin, keypairid, type, hash);
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Only PIN type 1 is accepted. Success caches the new PIN. Any device failure clears the
	 * cache. Error code 16777227 becomes a false return, and other codes are rethrown.
	 */
	@Override
	public boolean changePwd(int type, String old_pwd, String new_pwd)
			throws PkiException {

		if (type != 1) {

			throw new UnsupportedException("unsupported type");
		}

		try {

			m_device.changePIN(old_pwd, new_pwd);
			m_pwd = new_pwd;
		} catch (MKeyException e) {

			m_pwd = null;
			if (16777227 != e.getCode()) {

				throw new PkiException(e.getMessage());
			}
			return false;
		}
		return true;
	}

	/**
	 * The mode is checked through GetFileRight before the device is touched. The numeric name
	 * becomes a decimal file ID, e.g. 5 becomes "5".
	 */
	@Override
	public void createData(int name, String mode, int size) throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		int[] readright = new int[1];
		int[] writeright = new int[1];

		if (GetFileRight(mode, readright, writeright) != 1) {
			throw new PkiException("mode error");
		}

		try {

			String fid = name + "";
			m_device.createFile(pin, fid, size, readright[0], writeright[0]);
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * The key must be SM2. X and Y are encoded as 32-byte fields. The device result, read as A (64
	 * bytes), B (32 bytes) and C (the rest), is rearranged into 0x04, A, C, B. Example: a 112-byte
	 * result gives 113 bytes: A at 1..64, C at 65..80 and B at 81..112. The result must hold at
	 * least 96 bytes.
	 */
	public byte[] createEncryptedSoPin(PublicKey pub, String soPin)
			throws PkiException {

		byte[] X1 = new byte[32];
		byte[] Y1 = new byte[32];

		if (pub.isSM2() == false) {

			throw new PkiException("must be a sm2 publickey.");
		}

		unsignedBigIntegerEncode(256, pub.getX(), X1, 0);
		unsignedBigIntegerEncode(256, pub.getY(), Y1, 0);

		try {
			BelrerixSM2PublicKey sm2pubkey = new BelrerixSM2PublicKey();
			sm2pubkey.setX(X1);
			sm2pubkey.setY(Y1);

			byte[] SoPin = m_device.createEncryptedSoPin(soPin, sm2pubkey);
			byte[] newZDenvelopedData = new byte[1 + SoPin.length];
			newZDenvelopedData[0] = 0x04;
			// The first 64 device bytes follow the 0x04 prefix directly.
			System.arraycopy(SoPin, 0, newZDenvelopedData, 1, 64);
			// Everything from byte 96 onward goes next, starting at offset 65.
			System.arraycopy(SoPin, 96, newZDenvelopedData, 65, SoPin.length
					- 96);
			// Bytes 64..95 fill the last 32 positions, since the output length minus 32 equals
			// SoPin.length - 31.
			System.arraycopy(SoPin, 64, newZDenvelopedData,
					SoPin.length - 31, 32);
			return newZDenvelopedData;

		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * Deletes the certificate stored with the first pair whose certificate DER equals cert. Pairs
	 * whose export fails are skipped, and no match throws.
	 */
	@Override
	public void deleteCert(Certificate cert) throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				byte[] certbytes = null;
				try {

					certbytes = m_device.exportCertificate(keypairid, type);
				} catch (Exception e) {

					e.printStackTrace();
					continue;
				}

				Certificate cert2 = new Certificate(certbytes);
				if (isEqualCertificate(cert2, cert) == false) {
					cert2.free();
				} else {

					cert2.free();
					m_device.deleteCertificate(pin, keypairid, type);

					return;
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
		throw new PkiException("not find KeyPair.");
	}

	@Override
	public void deleteData(int name) throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {

			// Uses the same decimal file ID that createData produced for this name.
			String fid = name + "";
			m_device.deleteFile(pin, fid);
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * Uses the same name rule as SignHash2. The "not find" exception thrown inside the try is a
	 * PkiException, so the MKeyException catch lets it through unchanged.
	 */
	@Override
	public void deleteKeyPair(String keypairname) throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {

				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);
				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if ((type == 2 && keypairname
						.equals(keypairid + "#S"))
						|| (type == 1 && keypairname
								.equals(keypairid + "#E"))) {

					m_device.deleteKeyPair(pin, keypairid, type);
					return;
				}
			}
			throw new PkiException("not find KeyPair.");
		} catch (MKeyException e) {

			throw new PkiException(e.getMessage());
		}
	}

	@Override
	public void free() {
	}

	/**
	 * Only type 4 is accepted. The pair ID is 16 random bytes from the pseudo-device, hex-encoded.
	 * The returned name always carries "#S".
	 */
	@Override
	public String generateKeyPair(int type) throws PkiException {
		if (type != 4) {
			throw new PkiException("KeyPair type error.");
		}

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {
			Device pseudoDevice = Device.getPseudoDevice();
			byte[] b = pseudoDevice.generateRandom(16);
			pseudoDevice.free();

			String keypairid = Util.toHex(true, b);

			BelrerixSM2PublicKey netcasm2publickey = m_device.genSM2KeyPair(
					pin, keypairid);
			// The generated public key is freed without use. Callers fetch it later through
			// getPublicKeyBlob.
			netcasm2publickey.free();
			return keypairid + "#S";

		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * The public-key blob is re-imported through a pseudo-device only to obtain its encoding. The
	 * request itself is signed through MKCertReqSignHash, which signs with the named pair on this
	 * device. param is not read.
	 */
	@Override
	public byte[] generatePKCS10CertReq(String sub, String keyPairName,
			int signalg, Object param) throws PkiException {

		CertReq req = new CertReq();
		req.setSubject(sub);

		byte[] certScript = null;

		MKCertReqSignHash csh = new MKCertReqSignHash(this, keyPairName);

		byte[] keyblob = getPublicKeyBlob(keyPairName);
		Device localdevice = Device.getPseudoDevice();
		PublicKey pubkey = localdevice.importPublicKey(keyblob);
		byte[] pubkeybytes = pubkey.encode();
		pubkey.free();
		localdevice.free();

		certScript = req.sign(csh, pubkeybytes, signalg);
		req.free();

		return certScript;
	}

	@Override
	public CertReqSignHash getCertReqSignHashObject(String keypairname) {

		return new MKCertReqSignHash(this, keypairname);
	}

	/**
	 * Returns a one-element list for the first pair whose name matches. Here "#E" covers every
	 * type except 2. Error code 16777265 yields an empty list, other codes rethrow, and no match
	 * throws.
	 */
	@Override
	public java.util.List<Certificate> getCerts(String keyPairName)
			throws PkiException {
		List<Certificate> certs = new ArrayList<Certificate>();
		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if (type == 2) {

					if (keyPairName.equals(keypairid + "#S")) {

						byte[] certbytes = m_device.exportCertificate(
								keypairid, type);
						certs.add(new Certificate(certbytes));
						return certs;
					}
				} else {

					if (keyPairName.equals(keypairid + "#E")) {

						byte[] certbytes = m_device.exportCertificate(
								keypairid, type);
						certs.add(new Certificate(certbytes));
						return certs;
					}
				}
			}
		} catch (MKeyException e) {
			if (16777265 != e.getCode()) {
				throw new PkiException(e.getMessage());
			} else {

				return new ArrayList<Certificate>();
			}
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Reports the length recorded in the device's file info for the decimal file ID.
	 */
	@Override
	public int getDataLength(int name) throws PkiException {
		try {

			String fid = name + "";
			BelrerixFileInfo info = m_device.getFileInfo(fid);

			return info.getLength();
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * Initialises the module, stores the device handle and reads the serial. Status 5, 1 or 9
	 * throws. Device error 16777225 returns 0, and other device errors rethrow. Returns 1 once
	 * m_sn is set.
	 */
	public int getDeviceInfo() throws PkiException {
		try {
			MKeyModule.getInstance();
			m_device = MKeyDevice.getInstance();
			BelrerixDeviceInfo info = m_device.getDeviceInfo();
			Log.e("MKeyStatus", info.getStatus() + "");
			if (info.getStatus() == 5
					|| info.getStatus() == 1
					|| info.getStatus() == 9) {

				info.free();
				// This PkiException is not an MKeyException, so the catch below does not turn it
				// into a 0 return.
				throw new PkiException("device's status not init.");
			}

			m_sn = info.getSn();
			info.free();
		} catch (MKeyException e) {

			if (e.getCode() != 16777225) {

				throw new PkiException(e.getMessage());
			}

			return 0;
		}
		return 1;
	}

	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {

		return new MKEnvelopedDataDecryptKey(this);
	}

	@Override
	public String getId() {

		// Example: "67#" followed by the serial. Before getDeviceInfo succeeds, Java string
		// concatenation gives "67#null".
		return m_type + "#" + m_sn;
	}

	/**
	 * Any matched pair reports 256 bits whatever its type. An unknown name throws.
	 */
	@Override
	public int getKeyPairBits(String keyPairName) throws PkiException {
		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if (type == 2) {

					if (keyPairName.equals(keypairid + "#S")) {

						return 256;
					}
				} else {

					if (keyPairName.equals(keypairid + "#E")) {

						return 256;
					}
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * The reverse of the name lookups. It matches the certificate by DER and builds "#S" for type
	 * 2 and "#E" for any other type. Pairs without an exportable certificate are skipped.
	 */
	@Override
	public String getKeyPairName(Certificate cert) throws PkiException {

		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				byte[] certbytes = exportCertBlob(keypairid, type);

				if (certbytes == null)
					continue;
				Certificate cert2 = new Certificate(certbytes);

				if (isEqualCertificate(cert, cert2)) {
					cert2.free();

					if (type == 2) {
						return keypairid + "#S";
					} else {
						return keypairid + "#E";
					}
				}
				cert2.free();
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Produces one name per pair in device index order. Duplicates are possible only if the device
	 * repeats an ID with the same suffix.
	 */
	@Override
	public java.util.List<String> getKeyPairNames() throws PkiException {

		java.util.List<String> keypairList = new ArrayList<String>();
		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);
				String keypairid = info.getKeyPairID();
				int type = info.getType();
				String keypairname = null;
				if (type == 2) {
					keypairname = keypairid + "#S";
				} else {
					keypairname = keypairid + "#E";

				}
				keypairList.add(keypairname);
				info.free();
			}
			return keypairList;
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

	}

	/**
	 * Returns 4 for every matched pair, the only type generateKeyPair accepts.
	 */
	@Override
	public int getKeyPairType(String keyPairName) throws PkiException {
		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if (type == 2) {

					if (keyPairName.equals(keypairid + "#S")) {

						return 4;
					}
				} else {

					if (keyPairName.equals(keypairid + "#E")) {

						return 4;
					}
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
		return new MKPrivateKeyDecrypt(this, keyPairName);
	}

	/**
	 * Returns the 85-byte blob from encodeSM2Keyblob for the named pair. Here "#E" requires type
	 * 1.
	 */
	public byte[] getPublicKeyBlob(String keypairname) throws PkiException {

		try {
			int count = m_device.getKeyPairCount();
			int type;
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				type = info.getType();
				info.free();

				if ((type == 2 && keypairname
						.equals(keypairid + "#S"))
						|| (type == 1 && keypairname
								.equals(keypairid + "#E"))) {

					byte[] publickey = m_device.exportPublicKeyArray(keypairid,
							type);
					byte[] x = new byte[32];
					byte[] y = new byte[32];
					System.arraycopy(publickey, 0, x, 0, 32);
					System.arraycopy(publickey, 32, y, 0, 32);
					return encodeSM2Keyblob(x, y);
				}
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	@Override
	public int getPwdRetryNumber(int pwdtype) throws PkiException {

		if (pwdtype != 1) {

			throw new UnsupportedException("unsupported type");
		}

		try {

			return m_device.getPINRetryCount();
		} catch (MKeyException e) {

			throw new PkiException(e.getMessage());
		}
	}

	@Override
	public SignHash getSignHashObject() {
		return new MKSignHash(this);
	}

	@Override
	public Signature getSignatureObjectForSign(Certificate cert, int signAlg,
			Object param) throws PkiException {

		SignHash signHash = getSignHashObject();
		return new Signature(signHash, cert, signAlg, param);
	}

	@Override
	public String getTypeName() {
		return m_label;
	}

	/**
	 * Finds the pair whose public key blob equals the certificate's exported key, using the same
	 * key-usage rule as findKeypairId. The certificate is stored under that pair's own type.
	 */
	@Override
	public void installCert(Certificate cert) throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		PublicKey pubkey;
		if ((cert.getKeyUsage() & 1) != 0) {

			pubkey = cert
					.getPublicKey(268435458);
		} else {

			pubkey = cert.getPublicKey(1);
		}
		if (pubkey == null)
			throw new PkiException("get publice key from certificate fail.");
		byte[] certPubKey = pubkey.export();
		pubkey.free();

		try {

			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				byte[] publickey = m_device.exportPublicKeyArray(keypairid,
						type);
				byte[] x = new byte[32];
				byte[] y = new byte[32];
				System.arraycopy(publickey, 0, x, 0, 32);
				System.arraycopy(publickey, 32, y, 0, 32);
				byte[] pubKey = encodeSM2Keyblob(x, y);
				if (isEqualByteArray(certPubKey, pubKey) == false) {
					continue;
				}

				m_device.importCertificate(pin, keypairid, type,
						cert.derEncode());
				return;
			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	/**
	 * Only enveloped key type 5 is accepted. The encryption pair is imported under the ID of the
	 * pair that holds the signing certificate's key.
	 */
	@Override
	public void installCert(Certificate encCert, Certificate signCert,
			int ecKeyType, byte[] EncKeyPair) throws PkiException {
		if (ecKeyType != 5) {
			throw new PkiException("only support enckeypair type GBT_35276 ");
		}

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		// Parsing and the key lookup run before any device write, so a malformed blob or an
		// unknown signing key throws before anything is imported.
		BelrerixSM2EnvelopedKeyBlob blob = parseEncKeypair(EncKeyPair);

		String keypairid = findKeypairId(signCert);

		try {

			m_device.importSM2KeyPair(pin, keypairid, blob);
			// Both certificates share one pair ID: the signing certificate as type 2 and the
			// encryption certificate as type 1.
			m_device.importCertificate(pin, keypairid, 2, signCert.derEncode());
			m_device.importCertificate(pin, keypairid, 1, encCert.derEncode());
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * No certificate matching is done. The import is tried on each pair in index order, and
	 * failures are skipped silently. The first pair that accepts it receives EncCert as type 1. If
	 * none accepts, it throws.
	 */
	@Override
	public void installEncCert(byte[] EncCert, int ecKeyType, byte[] EncKeyPair)
			throws PkiException {
		if (ecKeyType != 5) {
			throw new PkiException("only support enckeypair type GBT_35276 ");
		}

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		BelrerixSM2EnvelopedKeyBlob blob = parseEncKeypair(EncKeyPair);

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);
				String keypairid = info.getKeyPairID();
				info.free();

				if (importKeypair(pin, keypairid, blob) == 1) {

					m_device.importCertificate(pin, keypairid,
							1, EncCert);
					return;
				}
			}

			throw new PkiException("import keypair fail.");

		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * Unlike SignHash2, "#E" here matches every type other than 2.
	 */
	public byte[] privateKeyDecrypt(String keypairname, byte[] encrypt)
			throws PkiException {

		String pin = null;
		if (m_iVerifyPwd != null) {

			pin = m_iVerifyPwd.getPassword();
		} else if (m_pwd != null) {

			pin = m_pwd;
		} else {
			throw new PkiException("not verify pin.");
		}

		try {
			int count = m_device.getKeyPairCount();
			for (int i = 0; i < count; i++) {
				BelrerixKeyPairInfo info = m_device.getKeyPairInfo(i);

				String keypairid = info.getKeyPairID();
				int type = info.getType();
				info.free();

				if ((type == 2 && keypairname
						.equals(keypairid + "#S"))
						|| (type != 2 && keypairname
								.equals(keypairid + "#E"))) {

					byte[] decData = m_device.sm2Decrypt(pin, keypairid, type,
							encrypt);
					return decData;
				}
			}

		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}

		throw new PkiException("not find KeyPair.");
	}

	@Override
	public int readData(int name, int offset, byte[] data, int off, int size)
			throws PkiException {

		try {

			String fid = name + "";
			BelrerixFileInfo info = m_device.getFileInfo(fid);

			// Read right 1 requires the resolved user PIN. Any other right passes the fixed
			// literal PIN instead.
			if (info.getReadRight() == 1) {
				// 普通用户可读
				String pin = null;
				if (m_iVerifyPwd != null) {

					pin = m_iVerifyPwd.getPassword();
				} else if (m_pwd != null) {

					pin = m_pwd;
				} else {
					throw new PkiException("not verify pin.");
				}

				byte[] readData = m_device.readFile(pin, fid, offset, size);

				// data must have room for readData.length bytes from off. The returned count is
				// the device's actual byte count, not size.
				System.arraycopy(readData, 0, data, off, readData.length);

				return readData.length;
			} else {

				byte[] readData = m_device.readFile("12345678", fid, offset,
						size);

				System.arraycopy(readData, 0, data, off, readData.length);

				return readData.length;
			}
		} catch (MKeyException e) {

			throw new PkiException(e.getMessage());
		}
	}

	/**
	 * Passes straight to the device and leaves the cached m_pwd unchanged.
	 */
	public void resetUserPin(byte[] unlockCode, String userPin)
			throws PkiException {
		try {

			m_device.resetUserPin(unlockCode, userPin);
		} catch (MKeyException e) {

			throw new PkiException(e.getMessage());
		}
	}

	public void setErrorInfo(String message) {

		// Messages are keyed by m_type, so every instance of this class shares one slot in the
		// registry.
		m_err.putMessage(m_type, message);
	}

	@Override
	public void setTypeName(String name) {
		m_label = name;
	}

	@Override
	public void setVerifyPwdUIObject(PwdVerifier obj) {

		m_iVerifyPwd = obj;
	}

	@Override
	public boolean unlockPwd(int type, String pin, String pwd)
			throws UnsupportedException {
		// Always throws, whatever the arguments.
		throw new UnsupportedException("unsupported");
	}

	/**
	 * Only PIN type 1 is accepted. Success caches the PIN for later lookups, and any device
	 * failure clears it. Error code 16777227 becomes false, and other codes rethrow.
	 */
	@Override
	public boolean verifyPwd(int type, String pwd) throws PkiException {

		if (type != 1) {

			throw new UnsupportedException("unsupported type");
		}
		try {

			m_device.verifyPIN(pwd);
			m_pwd = pwd;
		} catch (MKeyException e) {

			m_pwd = null;
			if (16777227 != e.getCode()) {

				throw new PkiException(e.getMessage());
			}
			return false;
		}
		return true;
	}

	@Override
	public void writeData(int name, int offset, byte[] data)
			throws PkiException {

		try {

			String fid = name + "";
			BelrerixFileInfo info = m_device.getFileInfo(fid);

			// Mirrors readData. Write right 1 uses the resolved user PIN, and any other right uses
			// the fixed literal PIN.
			if (info.getWriteRight() == 1) {

				String pin = null;
				if (m_iVerifyPwd != null) {

					pin = m_iVerifyPwd.getPassword();
				} else if (m_pwd != null) {

					pin = m_pwd;
				} else {
					throw new PkiException("not verify pin.");
				}

				m_device.writeFile(pin, fid, offset, data);
			} else {

				m_device.writeFile("12345678", fid, offset, data);

			}
		} catch (MKeyException e) {
			throw new PkiException(e.getMessage());
		}
	}
}
