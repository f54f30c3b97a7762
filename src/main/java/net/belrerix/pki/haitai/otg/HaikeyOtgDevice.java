/*
 * Adapts a token reached through OtgCosToken to the GeneralDevice and DataDevice interfaces.
 * update() builds the SPI_DEVICE_HANDLE and reads the device information; until it runs, most
 * methods throw or return null. Keypairs are identified by their device labels. getKeyPairNames
 * walks every keypair, exports its certificate and caches label-to-certificate pairs in
 * m_keypairNames, which the lookups by name or by certificate then read. Signing builds the
 * DigestInfo and PKCS#1 v1.5 block in Java before calling DeviceSign, decryption can run the
 * PwdVerifier first, and the data-object calls pass straight to the handle.
 */
package net.belrerix.pki.haitai.otg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Signature;
import net.belrerix.pki.SignHash;

public class HaikeyOtgDevice extends GeneralDevice implements DataDevice {

	/**
	 * Optional PIN callback set by setVerifyPwdUIObject. When it is non-null, decrypt asks it for
	 * a PIN and requires verifyPassword to return 1 before the private key is used.
	 */
	PwdVerifier iVerifyPwd = null;
	/**
	 * Maps each keypair label to its exported certificate and is filled only by getKeyPairNames.
	 * The lookup methods fill it on demand only while it is empty, and decrypt2 reads it without
	 * filling it.
	 */
	private HashMap<String, Certificate> m_keypairNames = new HashMap<String, Certificate>();

	// 成员
	private OtgCosToken otgCosToken;
	/**
	 * Stays null until update() runs, and every device call below goes through it.
	 */
	private SPI_DEVICE_HANDLE spi_device_handle;

	/**
	 * 构造函数
	 * 
	 * @param otgCosToken
	 */
	public HaikeyOtgDevice(OtgCosToken otgCosToken) {
		// update() uses the token to open the handle, and free() uses it to release the token.
		this.otgCosToken = otgCosToken;
	}

	// 内部使用
	private final byte[] encodedigestinfo(int hash_algorithm, byte digest[]) {
		// Builds the DER DigestInfo for a digest: a fixed prefix chosen by the algorithm code,
		// followed by the digest bytes. It returns null for an unknown code or when the digest
		// length does not fit the code. For example, code 4 needs 32 bytes and yields 19 + 32 = 51
		// bytes.
		byte info[];
		int offset = 0;
		if (1 == hash_algorithm) { // MD5
			if (digest.length != 16)
				return null;
			// Prefix lengths differ between codes: 18 bytes here, 15 for SHA-1, 18 for SM3 and 19
			// for the other codes. offset ends at the prefix length in each branch.
			info = new byte[16 + 18];
			info[offset++] = 0x30;
			info[offset++] = 0x20;
			info[offset++] = 0x30;
			info[offset++] = 0xC;
			info[offset++] = 0x06;
			info[offset++] = 8;
			info[offset++] = 0x2a;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = (byte) 0x86;
			info[offset++] = (byte) 0xf7;
			info[offset++] = 0x0d;
			info[offset++] = 0x02;
			info[offset++] = 0x05;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x10;
		} else if (2 == hash_algorithm) { // SHA-1
			if (digest.length != 20)
				return null;
			info = new byte[20 + 15];
			info[offset++] = 0x30;
			info[offset++] = 0x21;
			info[offset++] = 0x30;
			info[offset++] = 0x09;
			info[offset++] = 0x06;
			info[offset++] = 0x05;
			info[offset++] = 0x2B;
			info[offset++] = 0x0E;
			info[offset++] = 0x03;
			info[offset++] = 0x02;
			info[offset++] = 0x1A;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x14;
		} else if (3 == hash_algorithm) { // SHA-224
			if (digest.length != 28)
				return null;
			info = new byte[28 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x2D;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x04;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x1C;
		} else if (4 == hash_algorithm) { // SHA-256
			if (digest.length != 32)
				return null;
			info = new byte[32 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x31;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x01;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x20;
		} else if (5 == hash_algorithm) { // SHA-384
			if (digest.length != 48)
				return null;
			info = new byte[48 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x41;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x02;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x30;
		} else if (6 == hash_algorithm) { // SHA-512
			if (digest.length != 64)
				return null;
			info = new byte[64 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x51;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x03;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x40;
		} else if (34 == hash_algorithm) { // SHA-512/224
			if (digest.length != 28)
				return null;
			info = new byte[28 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x2D;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x05;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x1C;
		} else if (35 == hash_algorithm) { // SHA-512/256
			if (digest.length != 32)
				return null;
			info = new byte[32 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x31;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x06;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x20;
		} else if (36 == hash_algorithm) { // SHA3-224
			if (digest.length != 28)
				return null;
			info = new byte[28 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x2D;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x07;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x1C;
		} else if (31 == hash_algorithm) { // SM3
			if (digest.length != 32)
				return null;
			info = new byte[18 + 32];
			info[offset++] = 0x30;
			info[offset++] = 0x30;
			info[offset++] = 0x30;
			info[offset++] = 12;
			info[offset++] = 0x06;
			info[offset++] = 8;
			info[offset++] = 0x2A;
			info[offset++] = (byte) 0x81;
			info[offset++] = 0x1C;
			info[offset++] = (byte) 0xCF;
			info[offset++] = 0x55;
			info[offset++] = 0x01;
			info[offset++] = (byte) 0x83;
			info[offset++] = 0x11;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x20;
		} else if (37 == hash_algorithm) { // SHA3-256
			if (digest.length != 32)
				return null;
			info = new byte[32 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x31;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x08;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x20;
		} else if (38 == hash_algorithm) { // SHA3-384
			if (digest.length != 48)
				return null;
			info = new byte[48 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x41;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x09;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x30;
		} else if (39 == hash_algorithm) { // SHA3-512
			if (digest.length != 64)
				return null;
			info = new byte[64 + 19];
			info[offset++] = 0x30;
			info[offset++] = 0x51;
			info[offset++] = 0x30;
			info[offset++] = 0x0D;
			info[offset++] = 0x06;
			info[offset++] = 0x09;
			info[offset++] = 0x60;
			info[offset++] = (byte) 0x86;
			info[offset++] = 0x48;
			info[offset++] = 0x01;
			info[offset++] = 0x65;
			info[offset++] = 0x03;
			info[offset++] = 0x04;
			info[offset++] = 0x02;
			info[offset++] = 0x0A;
			info[offset++] = 0x05;
			info[offset++] = 0x00;
			info[offset++] = 0x04;
			info[offset++] = 0x40;
		} else {
			return null;
		}
		// offset now equals the prefix length, so the digest fills the rest of the array exactly.
		System.arraycopy(digest, 0, info, offset, digest.length);
		return info;
	}

	// 内部使用
	private final byte[] encodepkcs1_1_5_sign(byte info[], int outbits) {
		// Builds a PKCS#1 v1.5 signature block of outbits bytes, which is a byte count because
		// signhash passes m_bits / 8. The layout is 0x00 0x01, 0xFF filler, 0x00, then info.
		// Example: a 256-byte block with a 51-byte SHA-256 DigestInfo has 0xFF at indexes 2..203,
		// 0x00 at 204 and info at 205..255.
		byte em[] = new byte[outbits];
		// At least 8 filler bytes and the three fixed bytes must fit, so info may be at most
		// outbits - 11 bytes; otherwise the method returns null.
		if (info.length + 11 > outbits)
			return null;
		Arrays.fill(em, (byte) 0xFF);
		em[0] = 0;
		em[1] = 0x01;
		em[outbits - info.length - 1] = 0;
		System.arraycopy(info, 0, em, outbits - info.length, info.length);
		return em;
	}

	// 内部使用
	private SPI_KEYPAIR_HANDLE getKeypairHandle(String name) {
		// Scans the device keypairs by index and returns the first one whose label equals name. It
		// returns null when none matches or the device reports no keypairs. Unlike the lookups
		// below, it reads the device directly rather than m_keypairNames.
		int count;
		count = spi_device_handle.DeviceGetKeypairCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				SPI_KEYPAIR_HANDLE keypair = spi_device_handle
						.DeviceGetKeypair(i);
				// A null slot is skipped rather than ending the scan.
				if (keypair != null) {
					String str = spi_device_handle
							.DeviceGetKeypairLabel(keypair);
					if (str.equals(name)) {
						return keypair;
					}
				}
			}
		}
		return null;
	}

	// 内部使用
	private final boolean isEqualByteArray(byte src1[], byte src2[]) {
		if (src1.length != src2.length)
			return false;
		for (int i = 0; i < src1.length; i++)
			if (src1[i] != src2[i])
				return false;
		return true;
	}

	// 内部使用
	private final boolean isEqualCertificate(Certificate src1, Certificate src2) {
		// Two certificates count as equal only when both are non-null and their DER encodings
		// match byte for byte.
		if (src1 == null || src2 == null)
			return false;
		return isEqualByteArray(src1.derEncode(), src2.derEncode());
	}

	@Override
	public boolean changePwd(int pin_flags, String oldpin, String newpin)
			throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");
		// The device reports success as 1, and any other status becomes false.
		return spi_device_handle.DeviceChangePwd(pin_flags, oldpin, newpin) == 1 ? true
				: false;
	}

	@Override
	public void createData(int id, String mode, int length) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("spi_device_handle is null.");
		spi_device_handle.DeviceCreateData(id, mode, length);
	}

	public byte[] decrypt(String name, int alg, byte cipher[])
			throws PkiException {
		// The keypair is resolved by label first, so an unknown name returns null without
		// prompting for a PIN.
		SPI_KEYPAIR_HANDLE keypair = getKeypairHandle(name);
		if (keypair == null)
			return null;

		// When a verifier is set, verification runs on every call with pin flag 1. Any result
		// other than 1 aborts before the private key is used.
		if (iVerifyPwd != null) {
			String strpin = iVerifyPwd.getPassword();
			int result = iVerifyPwd.verifyPassword(this, 1, strpin);
			if (result != 1) {
				throw new PkiException("verify pin error");
			}
		}

		return spi_device_handle.DevicePrivateKeyDecrypt(keypair, alg, cipher);
	}

	public byte[] decrypt2(int certMatchType, final byte[] certFind, int alg,
			byte[] cipher, StringBuffer certPem) throws PkiException {
		// Picks the first cached certificate that matches certMatchType and certFind.
		// m_keypairNames is only read here, so the keypairs must already have been listed. With no
		// match, name stays null and is passed on to decrypt.
		String name = null;
		Certificate cert = null;
		for (Map.Entry<String, Certificate> entry : m_keypairNames.entrySet()) {
			cert = entry.getValue();
			if (cert != null && cert.match(certMatchType, certFind)) {
				name = entry.getKey();
				break;
			}
		}
		byte[] rv = decrypt(name, alg, cipher);
		// certPem only receives the matched certificate's PEM on a non-empty result. That can only
		// happen when a match set name, so cert is the matched one.
		if (rv != null && rv.length != 0)
			certPem.append(cert.pemEncode());
		return rv;
	}

	@Override
	public void deleteData(int id) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("spi_device_handle is null.");
		spi_device_handle.DeviceDeleteData(id);
	}

	@Override
	public void free() {
		// Releases the underlying token but leaves the handle field as it is.
		otgCosToken.free();
	}

	@Override
	public List<Certificate> getCerts(String name) throws PkiException {
		// A null name, or a device with no labelled keypair that has a certificate, yields an
		// empty list rather than an exception. The list holds at most one entry, the certificate
		// for the matching label.
		List<Certificate> certs = new ArrayList<Certificate>();
		if (name == null)
			return certs;

		// The device is queried only while the cache is empty.
		if (m_keypairNames.size() == 0)
			getKeyPairNames();

		if (m_keypairNames.size() == 0)
			return certs;

		for (Map.Entry<String, Certificate> entry : m_keypairNames.entrySet()) {
			if (entry.getKey().equals(name)) {
				certs.add(entry.getValue().dup());
				break;
			}
		}

		return certs;
	}

	@Override
	public int getDataLength(int id) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("spi_device_handle is null.");
		return spi_device_handle.DeviceGetDataLength(id);
	}

	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new HaikeyEnvlopedDataDecryptKey(this);
	}

	@Override
	public String getId() {
		if (spi_device_handle == null)
			return null;

		// The id is the literal 4, then '#', then whatever DeviceGetSerialNumber returns.
		return 4 + "#" + spi_device_handle.DeviceGetSerialNumber();
	}

	@Override
	public int getKeyPairBits(String name) throws PkiException {
		if (name == null)
			throw new PkiException("keypair name error.");

		if (m_keypairNames.size() == 0)
			getKeyPairNames();

		if (m_keypairNames.size() == 0)
			throw new NonExistentException("not find keypair.");

		// The size is read from the label, not from the device. A label containing '#RSA_2048#'
		// gives 2048 and one containing '#SM2_256#' gives 256. A cached label without any of the
		// three markers gives -1.
		for (Map.Entry<String, Certificate> entry : m_keypairNames.entrySet()) {
			if (entry.getKey().equals(name)) {
				if (name.lastIndexOf("#RSA_1024#") != -1) {
					return 1024;
				} else if (name.lastIndexOf("#RSA_2048#") != -1) {
					return 2048;
				} else if (name.lastIndexOf("#SM2_256#") != -1) {
					return 256;
				} else {
					return -1;
				}
			}
		}

		// Reached when the name is not among the cached labels.
		throw new NonExistentException("not find keypair.");
	}

	@Override
	public String getKeyPairName(Certificate cert) throws PkiException {
		if (m_keypairNames.size() == 0)
			getKeyPairNames();

		if (m_keypairNames.size() == 0)
			throw new NonExistentException("not find keypair.");

		// Compares DER encodings, so a certificate object other than the cached one still matches
		// when its bytes are the same.
		for (Map.Entry<String, Certificate> entry : m_keypairNames.entrySet()) {
			Certificate _cert = entry.getValue();
			if (_cert != null && isEqualCertificate(cert, _cert)) {
				return entry.getKey();
			}
		}

		throw new NonExistentException("not find keypair.");
	}

	@Override
	public List<String> getKeyPairNames() throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");

		List<String> pairnames = new ArrayList<String>();
		// A keypair is returned and cached only when it has a label and
		// DeviceExportCertificate(keypair, 0) gives bytes. A keypair without a certificate is left
		// out of both, so the name lookups cannot find it. A label seen again overwrites its cache
		// entry.
		int count = spi_device_handle.DeviceGetKeypairCount();
		if (count <= 0) {
			return pairnames;
		}
		for (int i = 0; i < count; i++) {
			SPI_KEYPAIR_HANDLE keypair = spi_device_handle.DeviceGetKeypair(i);
			if (keypair != null) {
				String str = spi_device_handle.DeviceGetKeypairLabel(keypair);
				byte cert[] = spi_device_handle.DeviceExportCertificate(
						keypair, 0);
				if (str != null && cert != null) {
					pairnames.add(str);
					m_keypairNames.put(str, new Certificate(cert));
				}
			}
		}
		return pairnames;
	}

	@Override
	public int getKeyPairType(String name) throws PkiException {
		if (name == null)
			throw new PkiException("keypair name error.");
		if (m_keypairNames.size() == 0)
			getKeyPairNames();
		if (m_keypairNames.size() == 0)
			throw new NonExistentException("not find keypair.");

		for (Map.Entry<String, Certificate> entry : m_keypairNames.entrySet()) {
			if (entry.getKey().equals(name)) {
				// The type comes from the label: '#RSA_' gives 1 and '#SM2_' gives 4, checked in
				// that order.
				if (name.lastIndexOf("#RSA_") != -1) {
					return 1; // RSA
				} else if (name.lastIndexOf("#SM2_") != -1) {
					return 4; // SM2
				} else {
					return -1;
				}
			}
		}
		throw new NonExistentException("not find keypair.");
	}

	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String name) {

		// The name is not checked here. HaikeyPrivateKeyDecrypt rejects only a null name, and an
		// unknown one makes decrypt return null.
		return new HaikeyPrivateKeyDecrypt(this, name);
	}

	@Override
	public int getPwdRetryNumber(int pin_flags) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");
		return spi_device_handle.DeviceGetPwdRetryNum(pin_flags);
	}

	@Override
	public SignHash getSignHashObject() {
		return new HaikeySignHash(this);
	}

	@Override
	public Signature getSignatureObjectForSign(Certificate signCert,
			final int signature_algorithm, final Object signParam)
			throws PkiException {
		// Signature signs through HaikeySignHash, which calls back into signhash on this device.
		SignHash signhash = this.getSignHashObject();
		Signature sign = new Signature(signhash, signCert, signature_algorithm,
				signParam);
		return sign;
	}

	@Override
	public String getTypeName() {
		if (spi_device_handle == null)
			return null;

		return spi_device_handle.DeviceGetLabel();
	}

	@Override
	public int readData(int id, int position, byte[] data, int offset,
			int length) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("spi_device_handle is null.");
		// The device reads into a temporary buffer of length bytes. Only the count it returns is
		// copied into data at offset, and that count is also the return value.
		byte[] _data = new byte[length];
		int result = spi_device_handle.DeviceReadDataEx(id, position, _data,
				length);

		System.arraycopy(_data, 0, data, offset, result);

		return result;
	}

	@Override
	public void setTypeName(String typeName) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");
		// Only status 1 counts as success; anything else throws.
		if (spi_device_handle.SetDeviceLabel(typeName) != 1)
			throw new PkiException("set device label fail.");

	}

	@Override
	public void setVerifyPwdUIObject(PwdVerifier verifypwd) {
		this.iVerifyPwd = verifypwd;
	}

	public byte[] signhash(Certificate usersigncert, int digest_algorithm,
			byte hash[]) throws PkiException {
		// The certificate must be within its validity period before any device work starts.
		if (!usersigncert.isInValidity())
			throw new PkiException("cert not in validity");
		// 25: hash is passed to the device as is
		int padding = 4096;
		// Only codes 1 to 6 and 25 pass. SM3, SHA-512/224, SHA-512/256 and the SHA3 codes that
		// encodedigestinfo knows are rejected here.
		if (1 != digest_algorithm
				&& 2 != digest_algorithm
				&& 3 != digest_algorithm
				&& 4 != digest_algorithm
				&& 5 != digest_algorithm
				&& 6 != digest_algorithm
				&& 25 != digest_algorithm)
			throw new PkiException("signature algorithm error.");

		// 1..6: DigestInfo and PKCS#1 v1.5 padding are built here
		if (25 != digest_algorithm)
			padding = 768;

		// The keypair is found through the certificate. getKeyPairName throws NonExistentException
		// when no cached certificate has the same DER bytes, and that happens before the label
		// scan runs.
		SPI_KEYPAIR_HANDLE keypair = getKeypairHandle(getKeyPairName(usersigncert));
		if (keypair == null)
			throw new PkiException("not find keypair.");

		byte rsa_data[];
		// Example: code 4 with a 32-byte hash and a 2048-bit key gives a 51-byte DigestInfo padded
		// to 256 bytes. A hash of the wrong length makes signhash return null.
		if (padding == 768) {
			rsa_data = encodedigestinfo(digest_algorithm, hash);
			if (rsa_data == null)
				return null;
			rsa_data = encodepkcs1_1_5_sign(rsa_data, keypair.m_bits / 8);
		} else {
			rsa_data = hash;
		}
		return spi_device_handle.DeviceSign(keypair, padding, rsa_data);
	}

	@Override
	public boolean unlockPwd(int pin_flags, String adminpin, String newpin)
			throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");
		return spi_device_handle.DeviceUnlockPwd(pin_flags, adminpin, newpin) == 1 ? true
				: false;
	}

	/**
	 * Creates a new handle on every call, replacing any earlier one, and returns true only when
	 * the device information read reports 1. The keypair cache is not reset here.
	 */
	public boolean update() {
		spi_device_handle = new SPI_DEVICE_HANDLE(this.otgCosToken);
		return spi_device_handle.GetDeviceInfomation() == 1 ? true : false;
	}

	@Override
	public boolean verifyPwd(int pin_flags, String pin) throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("not connect device.");
		return spi_device_handle.DeviceVerifyPwd(pin_flags, pin) == 1 ? true
				: false;
	}

	@Override
	public void writeData(int id, int position, byte[] data)
			throws PkiException {
		if (spi_device_handle == null)
			throw new PkiException("spi_device_handle is null.");
		spi_device_handle.DeviceWriteDataEx(id, position, data);
	}

}
