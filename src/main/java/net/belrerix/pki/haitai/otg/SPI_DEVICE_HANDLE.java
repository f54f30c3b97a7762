/*
 * Drives a smart-card token through APDUs sent to an OtgCosToken and presents it as a PKI device.
 * It reads the serial number, label, containers, key pairs and certificates into cached fields. It
 * also verifies, changes and unlocks PINs, runs private-key signing and decryption on the card,
 * and manages generic data files. GetDeviceInfomation fills m_containers, m_keypairs and the
 * data-file index cache, which the other methods read, so it has to run before them. A verified
 * user password is cached in m_pin and m_isverifypin: sign and decrypt re-verify it before acting,
 * and data operations retry once after an access-denied result (-8). Data files use an index-table
 * layout when the token pid is 0x0103 and an HT_ layout keyed directly by file id otherwise.
 */
package net.belrerix.pki.haitai.otg;

import java.util.Arrays;
import java.util.UUID;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class SPI_DEVICE_HANDLE {

	/**
	 * Base file ids for the per-container files; the file for container slot i is base + i, so
	 * slot 3's signing private key is 0x7F33.
	 */
	private int CSP_BASE_CONTAINER = 0x7F20;
	private int CSP_BASE_PRI_S = 0x7F30;
	private int CSP_BASE_PUB_S = 0x7F40;
	private int CSP_BASE_CERT_S = 0x7F50;
	private int CSP_BASE_PRI_E = 0x7F60;
	private int CSP_BASE_PUB_E = 0x7F70;
	private int CSP_BASE_CERT_E = 0x7F80;

	private int MF_ID = 0x3F00;
	private int LABEL_ID = 0x6F03;
	private int DF_ID = 0x6F04;
	private int PIN_MANAGE_ID = 0x6F08;

	/**
	 * PIN reference bytes placed in the P1 or P2 byte of verify, change, unlock and retry-count
	 * APDUs to choose the SO or user PIN.
	 */
	private byte SO_PIN = 0x6D;
	private byte USER_PIN = 0x2A;
	private int CSP_ID = 0x7F02;
	private int CSP_FILE_LEN = 40;

	/**
	 * Index table for the pid 0x0103 data-file layout: 1280 bytes hold 35 records of 36 bytes each
	 * (1280 / 36 = 35, with 20 bytes to spare). Each record is a 4-byte little-endian file id
	 * followed by a 32-byte zero-padded data id string.
	 */
	private int INDEXDATAFILE = 0x0F78;
	private int INDEXDATAFILESIZE = 32 * 40;
	private int FILE_BASE_ID = 0x0F80;
	/**
	 * In-memory copy of the index table. It is loaded by GetDataFileIndexInfo and updated by
	 * UpdateFileIndexInfo before the matching card write.
	 */
	private byte m_dataFileIndexInfo[] = new byte[INDEXDATAFILESIZE];
	/**
	 * Right levels stored in HT_FILEINFO. HT_CreateDataFile maps them to access bytes 15, 63 and
	 * 31.
	 */
	private byte HT_NEEDNT_PIN = 0;
	private byte HT_SO_PIN = 1;
	private byte HT_USER_PIN = 2;
	/**
	 * Set to 1 and paired with m_pin only after a successful user-PIN verify, change or unlock.
	 * Any failure of those resets both, so later operations that need the PIN fail until the user
	 * verifies again.
	 */
	private int m_isverifypin = 0;
	private String m_pin = "";

	private String m_sn = "";
	private String m_label = "";

	private int m_refCount = 0;
	/**
	 * Bitmask read from the first byte of the CSP file. Bit i set means container slot i is
	 * occupied; for example, 0x05 marks slots 0 and 2.
	 */
	private byte m_state = 0;
	/**
	 * Every slot holds a Container after GetDeviceContainers succeeds, occupied or not, because
	 * GetKeypairs dereferences all eight.
	 */
	private Container m_containers[] = new Container[8];
	private int m_keypairCount = 0;
	/**
	 * Two slots per container: slot 2i holds the signing key pair of container i and slot 2i+1 the
	 * encryption key pair. Slots are null where the public key could not be read.
	 */
	private SPI_KEYPAIR_HANDLE m_keypairs[] = new SPI_KEYPAIR_HANDLE[16];
	/**
	 * Capability flags set to 1 by GetSupportAlgo from bits in two card responses. They stay 0 if
	 * a query fails.
	 */
	private int m_hasSSF33 = 0;
	private int m_hasSM1 = 0;
	private int m_hasSM2 = 0;
	private int m_hasSM3 = 0;
	private int m_hasSM4 = 0;
	private int m_hasRSA1024 = 0;
	private int m_hasRSA2048 = 0;
	private OtgCosToken m_otgCosToken = null;

	/**
	 * Holds the transport only. No APDU is sent until a method such as GetDeviceInfomation is
	 * called.
	 */
	public SPI_DEVICE_HANDLE(OtgCosToken otgCosToken) {
		m_otgCosToken = otgCosToken;
	}

	/**
	 * Splits an int into 4 little-endian bytes; for example, 0x12345678 gives 78 56 34 12.
	 */
	private final byte[] LittleEndianDecode(int len) {
		byte[] ret = new byte[4];

		ret[0] = (byte) (len & 0xFF);
		ret[1] = (byte) ((len >> 8) & 0xFF);
		ret[2] = (byte) ((len >> 16) & 0xFF);
		ret[3] = (byte) ((len >> 24) & 0xFF);

		return ret;
	}

	/**
	 * Rebuilds an int from 4 little-endian bytes starting at off. Each byte is masked so that sign
	 * extension cannot bleed into the higher bytes.
	 */
	private final int LittleEndianEncode(byte[] cLen, int off) {
		int ret = 0;

		ret = (cLen[off + 3] << 24) & 0xFF000000;
		ret |= ((cLen[off + 2] << 16) & 0x00FF0000);
		ret |= ((cLen[off + 1] << 8) & 0x0000FF00);
		ret |= (cLen[off] & 0x000000FF);

		return ret;
	}

	/**
	 * Splits an int into 4 big-endian bytes; for example, 0x12345678 gives 12 34 56 78.
	 */
	private final byte[] BiggerEndianDecode(int len) {
		byte[] ret = new byte[4];

		ret[0] = (byte) ((len >> 24) & 0xFF);
		ret[1] = (byte) ((len >> 16) & 0xFF);
		ret[2] = (byte) ((len >> 8) & 0xFF);
		ret[3] = (byte) (len & 0xFF);

		return ret;
	}

	/**
	 * Reads 4 big-endian bytes starting at off into an int, masking each byte after the shift.
	 */
	private final int BiggerEndianEncode(byte[] cLen, int off) {
		int ret = 0;

		ret = (cLen[off] << 24) & 0xFF000000;
		ret |= ((cLen[off + 1] << 16) & 0x00FF0000);
		ret |= ((cLen[off + 2] << 8) & 0x0000FF00);
		ret |= (cLen[off + 3] & 0x000000FF);

		return ret;
	}

	/**
	 * Builds the "_PUBKEY_" blob: tag (8 bytes), the value 1 at offset 8, the body length at 12,
	 * the modulus length at 16, the modulus, then the exponent length and the exponent. A leading
	 * zero byte of e is dropped. For example, a 128-byte n and e = 00 01 00 01 give i = 20 + 128 +
	 * 4 + 3 = 155 and a body length of 139.
	 */
	private final byte[] EncodeRSAPubKey(byte[] n, byte[] e) {
		byte[] ret = new byte[2048];
		String id = "_PUBKEY_";

		byte[] pid = id.getBytes();
		// The scratch buffer is 2048 bytes, so n and e together must fit in the 2048 - 28 bytes
		// left after the fixed fields.
		System.arraycopy(pid, 0, ret, 0, 8);
		System.arraycopy(BiggerEndianDecode(1), 0, ret, 8, 4);
		System.arraycopy(BiggerEndianDecode(n.length), 0, ret, 16, 4);
		System.arraycopy(n, 0, ret, 20, n.length);
		int i = 20 + n.length;
		if (e[0] == 0x00) {
			System.arraycopy(BiggerEndianDecode(e.length - 1), 0, ret, i, 4);
			i += 4;
			System.arraycopy(e, 1, ret, i, e.length - 1);
			i += (e.length - 1);
		} else {
			System.arraycopy(BiggerEndianDecode(e.length), 0, ret, i, 4);
			i += 4;
			System.arraycopy(e, 0, ret, i, e.length);
			i += e.length;
		}

		// Written last because the body length (everything after offset 16) is only known once the
		// exponent form is chosen.
		System.arraycopy(BiggerEndianDecode(i - 16), 0, ret, 12, 4);

		byte[] realRet = new byte[i];
		System.arraycopy(ret, 0, realRet, 0, i);
		return realRet;
	}

	/**
	 * Builds the "_PUBKEY_" blob for a curve point: tag, the value 4, a length of X + Y + 1,
	 * algid, then 0x04 followed by X and Y. With 32-byte coordinates the result is 85 bytes and
	 * the length field holds 65.
	 */
	private final byte[] EncodeECCPubKey(byte X[], byte Y[], int algid) {
		byte[] ret = new byte[X.length + Y.length + 8 + 12 + 1];
		String id = "_PUBKEY_";

		System.arraycopy(id.getBytes(), 0, ret, 0, 8);
		System.arraycopy(BiggerEndianDecode(4), 0, ret, 8, 4);
		System.arraycopy(BiggerEndianDecode(X.length + Y.length + 1), 0, ret,
				12, 4);
		System.arraycopy(BiggerEndianDecode(algid), 0, ret, 16, 4);
		ret[20] = 0x04;
		System.arraycopy(X, 0, ret, 21, X.length);
		System.arraycopy(Y, 0, ret, 21 + X.length, Y.length);

		return ret;
	}

	/**
	 * Hashes with the algorithm code 4096 through Hash.computeHash. Any exception becomes null,
	 * which PinCode passes on as failure.
	 */
	private byte[] CalculateHashMD5(byte[] source) {
		try {
			return Hash.computeHash(4096, source);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Derives a 6-byte PIN from a password. It hashes the password bytes and keeps, in order, each
	 * output byte whose two hex nibbles are both 0-9 (0x47 is kept, 0x3A is skipped). If fewer
	 * than six such bytes turn up, it hashes the previous hash and keeps scanning.
	 */
	private byte[] PinCode(String password) {
		byte[] hash = new byte[6];
		byte[] in = password.getBytes();
		int index = 0;

		do {
			byte[] out = CalculateHashMD5(in);
			if (out == null)
				return null;
			for (int i = 0; i < out.length; i++) {
				if ((((out[i] & 0x0F) < 0) || ((out[i] & 0x0F) > 9))
						|| (((out[i] & 0xF0) >> 4 < 0) || ((out[i] & 0xF0) >> 4 > 9)))
					continue;
				hash[index++] = out[i];
				if (index == 6)
					return hash;
			}
			in = out.clone();
		} while (true);

	}

	/**
	 * Runs the library Cipher with padding mode 1, encrypting when alg is nonzero. Any exception
	 * becomes null.
	 */
	private byte[] DES_ECB(int alg, int mode, byte[] key, byte[] in,
			int offset, int len) {
		try {
			Cipher cip = new Cipher(mode);
			cip.setKey(key);
			cip.setPadding(1);
			cip.init(alg != 0);
			byte[] out = cip.cipher(in, offset, len);
			cip.free();

			return out;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a 24-byte key from two card responses: the 8-byte reply to 80 CA 00 01 08 goes in
	 * bytes 8-15, and an 8-byte challenge from 00 84 fills bytes 0-7 and 16-23. The 8-byte
	 * zero-padded PIN is then encrypted under that key. Each reply must be exactly 10 bytes (8
	 * data bytes plus status 90 00), otherwise the method returns null.
	 */
	private byte[] PinEnc(byte[] pin) {
		byte[] key = new byte[24];
		byte[] serialNum = { (byte) 0x80, (byte) 0xCA, 0x00, 0x01, 0x08 };
		byte[] out = transmitApdu(serialNum);
		if ((out != null) && (out.length == 10)
				&& (out[out.length - 2] == (byte) 0x90)
				&& (out[out.length - 1] == 0x00)) {
			System.arraycopy(out, 0, key, 8, 8);

			byte random[] = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
			out = transmitApdu(random);
			if ((out != null) && (out.length == 10)
					&& (out[out.length - 2] == (byte) 0x90)
					&& (out[out.length - 1] == 0x00)) {
				System.arraycopy(out, 0, key, 0, 8);
				System.arraycopy(out, 0, key, 16, 8);
				out = DES_ECB(1, 12582912, key, pin, 0,
						pin.length);
				return out;
			}
		}
		return null;
	}

	/**
	 * Returns 1 on status 0x9000, -5 on 0x63C0-0x63CF, and 0 otherwise. Mode 1 selects the user
	 * PIN; any other mode selects the SO PIN.
	 */
	private int VerifyPin(int mode, byte[] pin, byte[] orgpin) {
		byte[] verifyPin = new byte[13];
		verifyPin[0] = (byte) 0x84;
		verifyPin[1] = (byte) 0x20;
		verifyPin[2] = 0x00;
		if (mode == 1)
			verifyPin[3] = USER_PIN;
		else
			verifyPin[3] = SO_PIN;
		verifyPin[4] = 8;
		System.arraycopy(pin, 0, verifyPin, 5, 8);
		byte[] out = transmitApdu(verifyPin);
		if ((out != null) && (out.length >= 2)) {
			// Only status 0x6E00 triggers the second attempt. It sends the first 6 bytes of orgpin
			// unencrypted with CLA 0x00.
			if ((out[out.length - 2] == 0x6E) && (out[out.length - 1] == 0x00)) {
				// the card rejected the encrypted form, retry with the plain pin
				byte[] plainPin = new byte[11];
				plainPin[0] = 0x00;
				plainPin[1] = 0x20;
				plainPin[2] = 0x00;
				plainPin[3] = verifyPin[3];
				plainPin[4] = 6;
				System.arraycopy(orgpin, 0, plainPin, 5, 6);
				out = transmitApdu(plainPin);
				if ((out == null) || (out.length < 2))
					return 0;
			}

			// Masking the high byte with 0xFF00 keeps a negative byte such as 0x90 from
			// sign-extending, so 90 00 compares equal to 0x9000.
			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);

			if (sw == 0x9000) {
				return 1;
			} else if ((sw >= 0x63C0) && (sw <= 0x63CF))
				return -5;

		}

		return 0;
	}

	/**
	 * Selects the MF first so that the PIN APDUs run against the master file, then derives, pads
	 * and encrypts the PIN. Only pwdtype 1 (user) touches the cached PIN state; an SO check leaves
	 * it unchanged.
	 */
	private int VerifyPwd(int pwdtype, String password) {
		if (SelectDF(MF_ID) != 1)
			return 0;

		byte[] pin = PinCode(password);
		if ((pin == null) || (pin.length != 6))
			return 0;

		byte[] p = new byte[8];
		Arrays.fill(p, (byte) 0);
		System.arraycopy(pin, 0, p, 0, pin.length);
		byte[] enc = PinEnc(p);
		if (enc == null)
			return 0;

		int result = VerifyPin(pwdtype, enc, p);

		if (pwdtype == 1) {
			if (result == 1) {
				m_isverifypin = 1;
				m_pin = password;
			} else {
				m_isverifypin = 0;
				m_pin = "";
			}
		}

		return result;
	}

	/**
	 * The 13 data bytes are old PIN (6 bytes), a 0xFF separator, then new PIN (6 bytes). The
	 * status is mapped to 1, -5 or 0 in the same way as VerifyPin.
	 */
	private int ChangePin(int mode, byte[] orgpin, byte[] pin) {
		byte pPin[] = new byte[18];
		pPin[0] = (byte) 0x80;
		pPin[1] = 0x5E;
		pPin[2] = 0x01;
		if (mode == 1)
			pPin[3] = USER_PIN;
		else
			pPin[3] = SO_PIN;
		pPin[4] = 13;
		System.arraycopy(orgpin, 0, pPin, 5, 6);
		pPin[11] = (byte) 0xFF;
		System.arraycopy(pin, 0, pPin, 12, 6);
		byte[] outdata = transmitApdu(pPin);
		if ((outdata != null) && (outdata.length >= 2)) {
			int sw = (outdata[outdata.length - 2] << 8) & 0xFF00;
			sw |= (outdata[outdata.length - 1] & 0x00FF);

			if (sw == 0x9000) {
				return 1;
			} else if ((sw >= 0x63C0) && (sw <= 0x63CF))
				return -5;
		}

		return 0;
	}

	/**
	 * Both passwords are reduced to 6-byte PINs by PinCode before the change APDU. For the user
	 * PIN, success caches the new password as verified and failure clears the cache.
	 */
	private int ChangePwd(int mode, String orgpassword, String password) {
		byte[] orgpin = PinCode(orgpassword);
		if ((orgpin == null) || (orgpin.length != 6))
			return 0;
		byte[] pin = PinCode(password);
		if ((pin == null) || (pin.length != 6))
			return 0;

		int result = ChangePin(mode, orgpin, pin);

		if (mode == 1) {
			if (result == 1) {
				m_isverifypin = 1;
				m_pin = password;
			} else {
				m_isverifypin = 0;
				m_pin = "";
			}
		}

		return result;
	}

	/**
	 * Reads the PIN management file and returns its third byte as the user PIN's maximum tries, or
	 * -1 if the file cannot be selected or read. It does not select a DF itself, so the caller has
	 * to leave the MF selected.
	 */
	private int GetUserPinMaxTryCount() {
		int[] fileLength = new int[1];
		if (SelectEF(PIN_MANAGE_ID, fileLength) != 1)
			return -1;

		byte[] readBuf = new byte[fileLength[0]];
		if (ReadBinaryFile(0, fileLength[0], readBuf, 0) == 1) {
			return readBuf[2] & 0xff;
		}

		return -1;
	}

	/**
	 * Resets the user PIN to the PIN derived from password. Byte 8 carries the try limit in both
	 * nibbles: a limit of 5 gives 0x55, and anything outside 1-15 keeps the default 0xAA (a limit
	 * of 10).
	 */
	private int UnlockPin(String password) {
		int maxTryCount = GetUserPinMaxTryCount();

		byte[] pin = PinCode(password);
		if ((pin == null) || (pin.length != 6))
			return 0;

		byte[] unlockPin = new byte[17];
		unlockPin[0] = (byte) 0x80;
		unlockPin[1] = (byte) 0xD4;
		unlockPin[2] = 0x00;
		unlockPin[3] = 0x00;
		unlockPin[4] = 12;
		unlockPin[5] = USER_PIN;
		unlockPin[6] = (byte) 0x8A;
		unlockPin[7] = 0x01;
		unlockPin[8] = (byte) 0xAA;
		unlockPin[9] = 0x0F;
		unlockPin[10] = 0x3F;
		if ((maxTryCount >= 1) && (maxTryCount <= 15))
			unlockPin[8] = (byte) ((maxTryCount << 4) | maxTryCount);
		System.arraycopy(pin, 0, unlockPin, 11, 6);

		byte[] outdata = transmitApdu(unlockPin);
		if ((outdata != null) && (outdata.length >= 2)
				&& (outdata[outdata.length - 2] == (byte) 0x90)
				&& (outdata[outdata.length - 1] == 0x00)) {
			return 1;
		}

		return 0;
	}

	/**
	 * VerifyPwd(2, ...) checks the SO password first and also leaves the MF selected, which
	 * GetUserPinMaxTryCount inside UnlockPin depends on. A non-1 SO result, including -5, is
	 * returned before anything is unlocked.
	 */
	private int UnlockPwd(String orgpassword, String password) {
		int ret = VerifyPwd(2, orgpassword);
		if (ret != 1)
			return ret;

		ret = UnlockPin(password);
		if (ret == 1) {
			m_isverifypin = 1;
		} else {
			m_isverifypin = 0;
			password = "";
		}
		// On success the new user password is cached as verified, and on failure the cache is
		// emptied.
		m_pin = password;

		return ret;
	}

	/**
	 * The file id is always taken from the signing private-key range, for example 0x7F32 for
	 * container 2. Lc is in.length & 0xFF, so inputs longer than 255 bytes do not fit. A
	 * successful reply starts with 32 bytes of r and 32 bytes of s, which are re-encoded as DER.
	 */
	private byte[] SignSM2(SPI_KEYPAIR_HANDLE keypair, byte[] in) {
		int fileID = keypair.m_index + CSP_BASE_PRI_S;
		byte[] result;
		byte[] hash = new byte[in.length + 5];
		hash[0] = (byte) 0xE0;
		hash[1] = 0x03;
		hash[2] = (byte) ((fileID >> 8) & 0xFF);
		hash[3] = (byte) ((fileID) & 0xFF);
		hash[4] = (byte) (in.length & 0x00FF);
		System.arraycopy(in, 0, hash, 5, in.length);
		byte[] out = transmitApdu(hash);

		if ((out != null) && (out.length >= 2)
				&& (out[out.length - 2] == (byte) 0x90)
				&& (out[out.length - 1] == 0x00)) {
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(out, 0, r, 0, 32);
			System.arraycopy(out, 32, s, 0, 32);
			result = encodeECCSignature(r, s);
			return result;
		}
		return null;
	}

	/**
	 * Signing key pairs (keytype 2) decrypt with the signing private-key file and all other key
	 * pairs with the encryption file. On status 90 00 the method returns the reply without its
	 * status bytes, and otherwise null.
	 */
	byte[] DecryptSM2(SPI_KEYPAIR_HANDLE keypair, byte[] in) {
		byte[] out = null;
		int fileID = 0;
		if (keypair.m_keytype == 2) {
			fileID = CSP_BASE_PRI_S;
		} else {
			fileID = CSP_BASE_PRI_E;
		}
		fileID += keypair.m_index;
		byte decry[] = new byte[in.length + 5];
		decry[0] = (byte) 0xe0;
		decry[1] = 0x06;
		decry[2] = (byte) ((fileID >> 8) & 0xFF);
		decry[3] = (byte) ((fileID) & 0xFF);
		decry[4] = (byte) (in.length & 0xFF);
		System.arraycopy(in, 0, decry, 5, in.length);
		byte[] ret = transmitApdu(decry);
		if ((ret != null) && (ret.length >= 2)
				&& (ret[ret.length - 2] == (byte) 0x90)
				&& (ret[ret.length - 1] == 0x00)) {
			out = new byte[ret.length - 2];
			System.arraycopy(ret, 0, out, 0, ret.length - 2);
		}
		return out;
	}

	/**
	 * Runs the card's RSA private-key operation on decry, which DeviceSign also uses for signing.
	 * For 1024-bit keys Lc is fixed at 0x80 (128). For other sizes it uses a 3-byte extended Lc of
	 * 00 01 00 (256), so the input is expected to match the modulus length.
	 */
	private byte[] DecryptRSA(SPI_KEYPAIR_HANDLE keypair, int Algorithm,
			byte[] decry) {
		byte out[] = null;
		int fileID;
		if (keypair.m_keytype == 2) {
			fileID = CSP_BASE_PRI_S;
		} else {
			fileID = CSP_BASE_PRI_E;
		}
		fileID += keypair.m_index;

		if (keypair.m_bits == 1024) {
			byte[] in = new byte[decry.length + 5];
			in[0] = (byte) 0x80;
			in[1] = (byte) 0xc6;
			in[2] = (byte) ((fileID >> 8) & 0xff);
			in[3] = (byte) (fileID & 0xff);
			in[4] = (byte) 0x80;
			System.arraycopy(decry, 0, in, 5, decry.length);
			out = transmitApdu(in);
		} else {
			byte[] in = new byte[decry.length + 7];
			in[0] = (byte) 0x90;
			in[1] = (byte) 0xc6;
			in[2] = (byte) ((fileID >> 8) & 0xff);
			in[3] = (byte) (fileID & 0xff);
			in[4] = 0x00;
			in[5] = 0x01;
			in[6] = 0x00;
			System.arraycopy(decry, 0, in, 7, decry.length);
			out = transmitApdu(in);
		}

		if ((out != null) && (out.length >= 2)
				&& (out[out.length - 2] == (byte) 0x90)
				&& (out[out.length - 1] == 0x00)) {
			// For Algorithm 16 a block starting 00 02 is stripped through its zero separator. For
			// example, 00 02 r r r 00 m m 90 00 stops the scan at index 5, so the offset is 6 and
			// the result is m m (10 - 6 - 2 = 2 bytes).
			if (Algorithm == 16) {
				// strip PKCS#1 type 2 padding up to and including the zero separator
				int offset = 0;
				if ((out[0] == 0x00) && (out[1] == 0x02)) {
					for (offset = 2; out[offset] != 0x00; offset++)
						;
					offset++;
				} else
					offset = 0;

				byte[] mOut = new byte[out.length - offset - 2];
				System.arraycopy(out, offset, mOut, 0, out.length - offset - 2);
				return mOut;
			} else {
				byte[] mOut = new byte[out.length - 2];
				System.arraycopy(out, 0, mOut, 0, out.length - 2);
				return mOut;
			}

		}

		return null;
	}

	/**
	 * Returns the whole certificate file, or null if it cannot be selected or read. A key pair
	 * with no certificate still works, with m_cert left null.
	 */
	private byte[] GetCertificate(int fileID) {
		int[] fileLength = new int[1];
		if (SelectEF(fileID, fileLength) != 1)
			return null;

		byte[] out = new byte[fileLength[0]];
		if (ReadBinaryFile(0, fileLength[0], out, 0) != 1)
			return null;

		return out;
	}

	/**
	 * The file must start with 0x04 followed by 32-byte X and 32-byte Y. The point is rewrapped by
	 * EncodeECCPubKey with algid 7.
	 */
	private final byte[] GetPublicKeySM2(int fileID) {
		int[] fileLength = new int[1];
		if (SelectEF(fileID, fileLength) != 1)
			return null;

		byte[] out = new byte[fileLength[0]];
		if (ReadBinaryFile(0, fileLength[0], out, 0) != 1)
			return null;

		if (out[0] != 0x04)
			return null;
		byte[] wx = new byte[32];
		byte[] wy = new byte[32];
		System.arraycopy(out, 1, wx, 0, 32);
		System.arraycopy(out, 1 + 32, wy, 0, 32);
		out = EncodeECCPubKey(wx, wy, 7);
		return out;
	}

	private final byte[] GetPublicKeyRSA(int fileID) {
		int[] fileLength = new int[1];
		if (SelectEF(fileID, fileLength) != 1)
			return null;

		byte[] out = new byte[fileLength[0]];
		if (ReadBinaryFile(0, fileLength[0], out, 0) != 1)
			return null;

		byte[] n;
		byte[] e;
		byte[] ret;

		// A file longer than 256 bytes holds n in bytes 0-255 and e in 256-259. A shorter file
		// holds a 128-byte n at offset 11 and e at offset 142.
		if (out.length > 256) {
			n = new byte[256];
			e = new byte[4];
			System.arraycopy(out, 0, n, 0, 256);
			System.arraycopy(out, 256, e, 0, 4);
		} else {// 1024
			n = new byte[128];
			e = new byte[4];

			System.arraycopy(out, 11, n, 0, 128);
			System.arraycopy(out, 11 + 131, e, 0, 4);
		}

		ret = EncodeRSAPubKey(n, e);

		return ret;
	}

	/**
	 * The encoded public key decides the size: a 1024-bit blob is about 156 bytes (20 + 128 + 4 +
	 * 4) and a 2048-bit one about 284, so more than 256 bytes means 2048. A missing public key
	 * drops the whole key pair (null); a missing certificate does not.
	 */
	private SPI_KEYPAIR_HANDLE GetSignKeypair(int AlgoId, int index) {
		SPI_KEYPAIR_HANDLE keypair = new SPI_KEYPAIR_HANDLE(this);
		keypair.m_index = index;
		keypair.m_algo = AlgoId;
		keypair.m_keytype = 2;

		if (AlgoId == 1) {
			keypair.m_pubKey = GetPublicKeyRSA(CSP_BASE_PUB_S + index);
			if (keypair.m_pubKey == null)
				return null;

			keypair.m_bits = 1024;
			if (keypair.m_pubKey.length > 256)
				keypair.m_bits = 2048;
		} else {
			keypair.m_pubKey = GetPublicKeySM2(CSP_BASE_PUB_S + index);
			if (keypair.m_pubKey == null)
				return null;

			keypair.m_bits = 256;
		}

		keypair.m_cert = GetCertificate(CSP_BASE_CERT_S + index);

		return keypair;
	}

	/**
	 * Mirrors GetSignKeypair on the encryption file range, with keytype 1.
	 */
	private SPI_KEYPAIR_HANDLE GetEncKeypair(int AlgoId, int index) {
		SPI_KEYPAIR_HANDLE keypair = new SPI_KEYPAIR_HANDLE(this);
		keypair.m_index = index;
		keypair.m_algo = AlgoId;
		keypair.m_keytype = 1;

		if (AlgoId == 1) {
			keypair.m_pubKey = GetPublicKeyRSA(CSP_BASE_PUB_E + index);
			if (keypair.m_pubKey == null)
				return null;

			keypair.m_bits = 1024;
			if (keypair.m_pubKey.length > 256)
				keypair.m_bits = 2048;
		} else {
			keypair.m_pubKey = GetPublicKeySM2(CSP_BASE_PUB_E + index);
			if (keypair.m_pubKey == null)
				return null;

			keypair.m_bits = 256;
		}

		keypair.m_cert = GetCertificate(CSP_BASE_CERT_E + index);

		return keypair;
	}

	/**
	 * Rebuilds the key pair table from scratch. It clears it first so that pairs from an earlier
	 * scan do not survive. Container type 0 takes the RSA path (algo 1) and any other type the SM2
	 * path (algo 4). m_keypairCount counts only non-null slots.
	 */
	private int GetKeypairs() {
		int i;
		m_keypairCount = 0;
		Arrays.fill(m_keypairs, null);

		for (i = 0; i < 8; i++) {
			if (m_containers[i].m_valid == 0)
				continue;

			int AlgoId = 1;
			if (m_containers[i].m_type != 0)
				AlgoId = 4;

			m_keypairs[i * 2] = GetSignKeypair(AlgoId, i);
			if (m_keypairs[i * 2] != null)
				m_keypairCount++;

			m_keypairs[i * 2 + 1] = GetEncKeypair(AlgoId, i);
			if (m_keypairs[i * 2 + 1] != null)
				m_keypairCount++;
		}

		return 1;
	}

	/**
	 * Decodes bytes up to the first zero byte, or all of them if there is none.
	 */
	private final String bianryArray2String(byte[] data) {
		int i;
		for (i = 0; i < data.length; i++) {
			if (data[i] == 0)
				break;
		}

		byte[] newData = new byte[i];
		System.arraycopy(data, 0, newData, 0, i);

		return new String(newData);
	}

	/**
	 * A random UUID in upper case gives a 36-character container name.
	 */
	private static String GeneraterKeypairLabel() {
		UUID uuid = UUID.randomUUID();
		String s = uuid.toString();
		return s.toUpperCase();
	}

	/**
	 * Checks run in this order: a free container slot, then the algorithm (only 1 or 4 pass), then
	 * the cached user PIN, which is re-verified against the card.
	 */
	public String DeviceGenerateKeypair(int algotype, int bits)
			throws PkiException {
		String containerName = GeneraterKeypairLabel();
		int index = GetEmptyContainerIndex(containerName);
		if (index == -1)
			index = GetEmptyContainerIndex(containerName);
		if (index == -2)
			throw new PkiException("not find empty container.");

		if ((algotype != 4) && (algotype != 1))
			throw new PkiException("algothrim is error. algo = " + algotype);

		if (m_isverifypin == 0)
			throw new AccessDeniedException("not verify pin.");
		if (VerifyPwd(1, m_pin) != 1)
			throw new AccessDeniedException("not verify pin.");

		return null;
	}

	/**
	 * Reads CSP_FILE_LEN (40) bytes of the CSP file into a buffer sized by the file length, so the
	 * file must be at least 40 bytes. Byte 0 becomes m_state. For each set bit the label of that
	 * container is loaded, and any label failure aborts with 0.
	 */
	private final int GetDeviceContainers() {
		if (SelectDF(DF_ID) != 1)
			return 0;

		int[] fileLength = new int[1];
		if (SelectEF(CSP_ID, fileLength) != 1)
			return 0;

		byte[] readbuf = new byte[fileLength[0]];
		if (ReadBinaryFile(0, CSP_FILE_LEN, readbuf, 0) != 1)
			return 0;

		m_state = readbuf[0];

		for (int i = 0; i < 8; i++) {
			Container container = new Container();
			if ((m_state & (1 << i)) != 0) {
				container.m_valid = 1;
				container.m_index = i;

				if (GetContainerLabel(container) != 1)
					return 0;
			}
			m_containers[i] = container;
		}

		return 1;
	}

	/**
	 * Returns -1 if an occupied slot already carries this name, -2 if every slot is occupied, and
	 * otherwise the lowest free slot. For example, m_state 0x07 gives 3.
	 */
	private int GetEmptyContainerIndex(String name) {
		byte[] labelname = new byte[64];
		Arrays.fill(labelname, (byte) 0);
		System.arraycopy(name.getBytes(), 0, labelname, 0, name.getBytes().length);
		int index = -1;

		int i = 0;
		for (; i < 8; i++) {
			if ((m_state & (1 << i)) != 0) {
				if (name.equals(bianryArray2String(m_containers[i].m_label)))
					return -1;
			} else if (index == -1)
				index = i;
		}
		if (index == -1)
			return -2;
		return index;
	}

	/**
	 * The container file holds the type as little-endian bytes 0-3, the label length at bytes
	 * 20-23 and the label from byte 24 on. The length is used unchecked as the copy size into
	 * m_label.
	 */
	private final int GetContainerLabel(Container container) {
		int fileID = CSP_BASE_CONTAINER + container.m_index;

		int[] fileLength = new int[1];
		if (SelectEF(fileID, fileLength) != 1)
			return 0;

		byte[] readbuf = new byte[fileLength[0]];
		if (ReadBinaryFile(0, fileLength[0], readbuf, 0) != 1)
			return 0;

		container.m_type = LittleEndianEncode(readbuf, 0);
		int len = LittleEndianEncode(readbuf, 20);

		System.arraycopy(readbuf, 24, container.m_label, 0, len);
		return 1;
	}

	/**
	 * The label file begins with a 2-byte big-endian length followed by that many label bytes; any
	 * padding after them is ignored.
	 */
	private String GetDeviceLabel() {
		if (SelectDF(MF_ID) != 1)
			return null;

		int[] fileLength = new int[1];
		if (SelectEF(LABEL_ID, fileLength) != 1)
			return null;

		byte[] out = new byte[fileLength[0]];
		if (ReadBinaryFile(0, out.length, out, 0) != 1)
			return null;

		int len = ((out[0] << 8) & 0xFF00) | (out[1] & 0x00FF);
		byte[] label = new byte[len];
		Arrays.fill(label, (byte) 0);
		System.arraycopy(out, 2, label, 0, label.length);
		return new String(label);
	}

	/**
	 * Every card command passes through here with a 2000 ms timeout. Without a token it returns
	 * null, which each caller treats as failure.
	 */
	private final byte[] transmitApdu(byte[] apdu) {
		if (m_otgCosToken == null)
			return null;

		return m_otgCosToken.HaikeyTransimtApdu(apdu, 2000 /* ms */);
	}

	/**
	 * The serial number is the reply to 80 CA 00 01 08 minus its two status bytes, as upper-case
	 * hex. For pid 0x0103 it becomes "<hex>::<text>", the text being read from file 0x08A3 in DF
	 * 0x6F11 up to its first zero byte. Any failure on that extra path returns the bare hex.
	 */
	private String GetDeviceSN() {
		byte[] apdu = { (byte) 0x80, (byte) 0xCA, 0x00, 0x01, 0x08 };
		byte[] outdata = transmitApdu(apdu);

		if ((outdata != null) && (outdata.length >= 2)) {
			String dSN = byteArray2HexString(outdata, outdata.length - 2);
			if (dSN.length() == 0)
				return dSN;

			if (m_otgCosToken.pid == 0x0103) {
				if (SelectDF(0x6F11) != 1)
					return dSN;

				int[] fileLength = new int[1];
				if (SelectEF(0x08A3, fileLength) != 1)
					return dSN;

				byte[] label = new byte[fileLength[0]];
				if (ReadBinaryFile(0, fileLength[0], label, 0) != 1)
					return dSN;

				int len;
				for (len = 0; (len < label.length) && (label[len] != 0); len++)
					;
				byte[] newLabel = new byte[len];
				System.arraycopy(label, 0, newLabel, 0, len);

				dSN += "::" + new String(newLabel);
			}

			return dSN;
		}

		return (new String(""));
	}

	/**
	 * Resets the token and then fills the caches in a fixed order: algorithms, serial number,
	 * label, containers, key pairs, data-file index. An empty serial number or label, or a
	 * container failure, returns 0. The results of the key pair and data-index steps are ignored.
	 */
	public int GetDeviceInfomation() {
		ResetDevice();

		if (SelectDF(MF_ID) != 1)
			return 0;

		GetSupportAlgo();

		m_sn = GetDeviceSN();
		if ((m_sn == null) || (m_sn.length() == 0))
			return 0;

		m_label = GetDeviceLabel();
		if ((m_label == null) || (m_label.length() == 0))
			return 0;

		if (GetDeviceContainers() != 1)
			return 0;

		GetKeypairs();
		GetDataFileIndexInfo();

		return 1;
	}

	/**
	 * Two queries reuse one APDU array by changing P2. Reply bit 0x10 or 0x20 sets the RSA-1024 or
	 * RSA-2048 flag, and in the 0x1D reply bits 0x01 to 0x10 set SSF33, SM1, SM2, SM3 and SM4 in
	 * turn. A reply must be longer than 2 bytes so that byte 0 is data, not status.
	 */
	private int GetSupportAlgo() {
		byte[] apdu = { (byte) 0x80, (byte) 0xCA, (byte) 0x00, (byte) 0x06,
				(byte) 0x01 };
		byte[] ret = transmitApdu(apdu);
		if ((ret != null) && (ret.length > 2)
				&& (ret[ret.length - 2] == (byte) 0x90)
				&& (ret[ret.length - 1] == 0x00)) {
			if ((ret[0] & 0x10) != 0)
				m_hasRSA1024 = 1;
			if ((ret[0] & 0x20) != 0)
				m_hasRSA2048 = 1;
		}

		apdu[3] = 0x1D;
		ret = transmitApdu(apdu);
		if ((ret != null) && (ret.length > 2)
				&& (ret[ret.length - 2] == (byte) 0x90)
				&& (ret[ret.length - 1] == 0x00)) {
			if ((ret[0] & 0x01) != 0)
				m_hasSSF33 = 1;
			if ((ret[0] & 0x02) != 0)
				m_hasSM1 = 1;
			if ((ret[0] & 0x04) != 0)
				m_hasSM2 = 1;
			if ((ret[0] & 0x08) != 0)
				m_hasSM3 = 1;
			if ((ret[0] & 0x10) != 0)
				m_hasSM4 = 1;
		}

		return 1;
	}

	/**
	 * Converts the first len bytes (capped at the array length) into two upper-case hex digits
	 * each; for example, 0A FF gives "0AFF".
	 */
	private final String byteArray2HexString(byte[] in, int len) {
		if (len > in.length)
			len = in.length;

		String out = new String("");

		for (int i = 0; i < len; i++) {
			String t = Integer.toHexString(in[i] & 0xFF).toUpperCase();
			if (t.length() == 1) {
				out += "0";
			}
			out += t;
		}

		return out;
	}

	/**
	 * Returns 1 only on status 90 00 and 0 otherwise, including when there is no reply.
	 */
	private final int SelectDF(int fileID) {
		byte[] selectDF = { (byte) 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00,
				0x00 };
		selectDF[5] = (byte) ((fileID >> 8) & 0xFF);
		selectDF[6] = (byte) (fileID & 0xFF);

		byte[] out = transmitApdu(selectDF);
		if ((out != null) && (out.length >= 2)
				&& (out[out.length - 2] == (byte) 0x90)
				&& (out[out.length - 1] == 0x00))
			return 1;

		return 0;
	}

	/**
	 * Returns -7 on status 0x6A82, or 1 when a 90 00 reply of at least 9 bytes echoes the file id
	 * at length-7 and length-6. In that case the big-endian file size at length-4 and length-3 is
	 * written to len[0]; every other outcome returns 0 and leaves len[0] untouched.
	 */
	private final int SelectEF(int fileID, int[] len) {
		byte[] selectEF = { 0x00, (byte) 0xA4, 0x02, 0x00, 0x02, 0x00, 0x00 };
		selectEF[5] = (byte) ((fileID >> 8) & 0xFF);
		selectEF[6] = (byte) (fileID & 0xFF);

		byte[] out = transmitApdu(selectEF);
		if ((out != null) && (out.length >= 2)) {
			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);
			if (sw == 0x6A82) {
				return -7;
			} else if (sw == 0x9000) {
				if (out.length < 9)
					return 0;
				if ((out[out.length - 7] == selectEF[5])
						&& (out[out.length - 6] == selectEF[6])) {
					len[0] = (out[out.length - 4] << 8) & 0xFF00;
					len[0] |= (out[out.length - 3] & 0x00FF);

					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Sends 8 data bytes: file id (2), flag, 0, read right, write right, size (2, big-endian).
	 * Status 0x6A80 maps to -6, 0x6982 to -8 and 0x9000 to 1.
	 */
	private final int CreateBinaryFile(int fileID, int len, byte flag,
			byte readRight, byte writeRight) {
		byte[] create = new byte[13];
		create[0] = (byte) 0x80;
		create[1] = (byte) 0xE0;
		create[2] = 0;
		create[3] = 0;
		create[4] = 8;
		create[5] = (byte) ((fileID >> 8) & 0xff);
		create[6] = (byte) (fileID & 0xff);
		create[7] = flag;
		create[8] = 0;
		create[9] = readRight;
		create[10] = writeRight;
		create[11] = (byte) ((len >> 8) & 0xff);
		create[12] = (byte) (len & 0xff);

		byte[] out = transmitApdu(create);
		if ((out != null) && (out.length >= 2)) {
			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);
			if (sw == 0x6A80)
				return -6;
			if (sw == 0x6982)
				return -8;
			if (sw == 0x9000)
				return 1;
		}

		return 0;
	}

	private int CreateContainer(int index, int algotype, String name) {
		int fileID = CSP_BASE_CONTAINER + index;
		int len = 24 + name.length();

		if (SelectDF(DF_ID) != 1)
			return 0;

		int[] fileLength = new int[1];
		// An existing container file is deleted before anything is written, and a failed delete is
		// returned as is.
		if (SelectEF(fileID, fileLength) == 1) {
			int flag = 0;
			flag = DeleteBinaryFile(fileID);
			if (flag != 1)
				return flag;
		}

		byte[] buff = new byte[len];
		System.arraycopy(LittleEndianDecode(algotype), 0, buff, 0, 4);
		System.arraycopy(LittleEndianDecode(2), 0, buff, 0, 8);
		System.arraycopy(LittleEndianDecode(name.length()), 0, buff, 0, 20);
		System.arraycopy(name.getBytes(), 0, buff, 24, name.length());

		return 0;
	}

	/**
	 * The label must fit in the label file minus its 2-byte length prefix; a 32-byte file allows
	 * 30 bytes. The whole file is rewritten with zero padding, so no bytes of a longer old label
	 * remain. The cached m_label is not updated.
	 */
	public int SetDeviceLabel(String devicename) throws PkiException {
		byte[] nameBytes = devicename.getBytes();
		int len = nameBytes.length;

		if (SelectDF(MF_ID) != 1)
			return 0;

		int[] fileLength = new int[1];
		if (SelectEF(LABEL_ID, fileLength) != 1)
			return 0;

		if (len > fileLength[0] - 2)
			throw new PkiException("the label's length is too long.");

		byte[] out = new byte[fileLength[0]];
		out[0] = (byte) ((len >> 8) & 0xff);
		out[1] = (byte) (len & 0xff);
		System.arraycopy(nameBytes, 0, out, 2, len);
		return WriteBinaryFile(0, out);
	}

	public String DeviceGetLabel() {
		return m_label;
	}

	public int DeviceGetKeypairCount() {
		return m_keypairCount;
	}

	/**
	 * Maps a dense index onto the sparse 16-slot table by counting non-null slots. For example,
	 * with slots 0, 1 and 4 filled, index 2 returns slot 4.
	 */
	public SPI_KEYPAIR_HANDLE DeviceGetKeypair(int index) {
		if ((index < 0) || (index >= m_keypairCount))
			return null;

		int pos = 0;
		for (int i = 0; i < 16; i++) {
			if (m_keypairs[i] == null)
				continue;

			if (pos == index)
				return m_keypairs[i];

			pos++;
		}

		return null;
	}

	/**
	 * Returns the first data byte of the reply as the remaining retries. The reply needs at least
	 * 3 bytes with status 90 00, otherwise -1.
	 */
	public int DeviceGetPwdRetryNum(int pwdtype) throws PkiException {
		if (SelectDF(MF_ID) != 1)
			throw new PkiException("get password retry number fail.");

		byte[] apdu = new byte[5];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xCA;
		if (pwdtype == 1)
			apdu[2] = USER_PIN;
		else if (pwdtype == 2)
			apdu[2] = SO_PIN;
		else
			throw new PkiException("the password type error.");

		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x01;

		byte[] outdata = transmitApdu(apdu);
		if ((outdata != null) && (outdata.length >= 3)
				&& (outdata[outdata.length - 2] == (byte) 0x90)
				&& (outdata[outdata.length - 1] == 0x00)) {
			return outdata[0] & 0xff;
		}

		return -1;
	}

	/**
	 * Accepts only encryption key pairs (keytype 1) and needs the cached user PIN on
	 * keypair.m_device, which is re-verified here. VerifyPwd leaves the MF selected, so DF_ID is
	 * selected next. Algorithms 16 and 48 go to RSA, and 64 goes to SM2 after the DER ciphertext
	 * is converted with Util.sm2CipherFromDer.
	 */
	public byte[] DevicePrivateKeyDecrypt(SPI_KEYPAIR_HANDLE keypair, int Algorithm, byte[] cipher) throws PkiException {
		byte[] out = null;

		if (keypair == null)
			return null;

		if (keypair.m_keytype != 1)
			throw new PkiException("keypair type error.");

		// verify pin
		if (keypair.m_device.m_isverifypin == 0)
			throw new PkiException("not verify password.");
		if (VerifyPwd(1, keypair.m_device.m_pin) != 1)
			throw new PkiException("not verify password.");

		if (SelectDF(DF_ID) != 1) {
			ResetDevice();
			return null;
		} else {
			if ((Algorithm == 16) || (Algorithm == 48))
				out = DecryptRSA(keypair, Algorithm, cipher);
			else if (Algorithm == 64)
				out = DecryptSM2(keypair, Util.sm2CipherFromDer(cipher));
			else
				throw new PkiException("algorithm error.");
		}

		ResetDevice();
		return out;
	}

	/**
	 * Accepts only signing key pairs (keytype 2). Algorithm 0x0300 needs an RSA key pair and
	 * passes data straight to the card's private-key operation; since Algorithm is not 16, no
	 * padding is stripped. 0x1000 needs an SM2 key pair. A key pair of the wrong type returns null
	 * after a reset.
	 */
	public byte[] DeviceSign(SPI_KEYPAIR_HANDLE keypair, int Algorithm,
			byte[] data) throws PkiException {
		byte[] out = null;

		if (keypair.m_keytype != 2)
			return null;

		// verify pin
		if (keypair.m_device.m_isverifypin == 0)
			throw new PkiException("not verify password.");
		if (VerifyPwd(1, keypair.m_device.m_pin) != 1)
			throw new PkiException("not verify password.");

		if (SelectDF(DF_ID) != 1) {
			ResetDevice();
			return null;
		} else {
			if (Algorithm == 0x0300) {
				if (keypair.m_algo != 1) {
					ResetDevice();

					return null;
				}
				out = DecryptRSA(keypair, Algorithm, data);
			} else if (Algorithm == 0x1000) {
				if (keypair.m_algo != 4) {
					ResetDevice();

					return null;
				}
				out = SignSM2(keypair, data);
			} else
				throw new PkiException("algorithm error.");
		}

		ResetDevice();
		return out;
	}

	/**
	 * Wraps r and s as a DER SEQUENCE of two INTEGERs. BigInteger.toByteArray trims or adds a
	 * leading zero so each value stays positive. For example, a 32-byte r with its high bit set
	 * becomes 33 bytes and a plain 32-byte s stays 32, giving 2 + 35 + 34 = 71 bytes with a
	 * sequence length of 69.
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) {
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();
		int index = 0;
		byte[] result = new byte[128];

		result[index++] = (byte) 0x30;
		result[index++] = 0x00;

		result[index] = (byte) 0x02;
		result[index + 1] = (byte) ((r[0] & 0x80) == 0 ? r.length : r.length + 1);
		index += 2;
		if ((r[0] & 0x80) != 0)// leading zero keeps the integer positive
			result[index++] = 0x00;
		System.arraycopy(r, 0, result, index, r.length);
		index += r.length;

		result[index] = (byte) 0x02;
		result[index + 1] = (byte) ((s[0] & 0x80) == 0 ? s.length : s.length + 1);
		index += 2;
		if ((s[0] & 0x80) != 0)// leading zero keeps the integer positive
			result[index++] = 0x00;
		System.arraycopy(s, 0, result, index, s.length);
		index += s.length;

		// The sequence length is patched in once both INTEGER sizes are known. It fits in one byte
		// because at most 2 + 33 + 2 + 33 = 70 bytes follow.
		result[1] = (byte) (index - 2);
		byte[] newResult = new byte[index];
		System.arraycopy(result, 0, newResult, 0, index);

		return newResult;
	}

	/**
	 * On -8 (access denied) with a cached user PIN, the PIN is re-verified once and the delete
	 * retried. Any result other than 1 ends in an exception.
	 */
	public void DeviceDeleteData(int dataID) throws PkiException {
		int result;
		if (m_otgCosToken.pid == 0x0103) {
			result = DeleteData(dataID);
			if ((result == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					result = DeleteData(dataID);
				}
			}
		} else {
			result = HT_DeleteData(dataID);
			if ((result == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					result = HT_DeleteData(dataID);
				}
			}
		}
		if (result != 1)
			throw new PkiException("delete data file fail. error code = "
					+ result);
	}

	/**
	 * The data id is matched as its decimal string in the index cache. File FILE_BASE_ID + index
	 * is deleted, and then its index record is zeroed on the card and in the cache.
	 */
	private int DeleteData(int dataID) throws PkiException {
		int index = GetExistFileIndex(dataID + "");
		if (index == -1)
			throw new PkiException("not exist file.");

		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int ret = DeleteBinaryFile(FILE_BASE_ID + index);
		if (ret != 1)
			return ret;

		return UpdateFileIndexInfo(index, null);
	}

	/**
	 * In the HT layout the data id is the file id itself. The file is deleted and then its record
	 * is cleared from the 0x6F13 table.
	 */
	private int HT_DeleteData(int dataID) throws PkiException {
		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] len = new int[1];
		int ret = SelectEF(dataID, len);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		ret = DeleteBinaryFile(dataID);
		if (ret != 1)
			return ret;

		return HT_DeleteDataFileInfo(dataID);
	}

	/**
	 * Table 0x6F13 in the MF holds 6-byte records: file id (2, big-endian), delete, read and write
	 * rights, and 0xFF. The matching record is overwritten with six 0xFF bytes, which
	 * HT_AddDataFileInfo treats as free. If no record matches, the method returns 0.
	 */
	private int HT_DeleteDataFileInfo(int dataID) {
		if (SelectDF(MF_ID) != 1)
			return 0;// fail.

		int[] len = new int[1];
		int ret = SelectEF(0x6F13, len);
		if (ret != 1)
			return ret;

		byte[] fileInfos = new byte[len[0]];
		ReadBinaryFile(0, len[0], fileInfos, 0);

		int i = 0;
		int count = len[0] / 6;
		for (; i < count; i++) {
			if (fileInfos[6 * i] != (byte) ((dataID >> 8) & 0xFF)
					|| fileInfos[6 * i + 1] != (byte) (dataID & 0xFF))
				continue;

			byte[] buf = new byte[6];
			Arrays.fill(buf, (byte) 0xFF);
			return WriteBinaryFile(6 * i, buf);
		}

		return 0; // file id not found
	}

	/**
	 * Selecting first makes a missing file return -7 before the delete is sent. The delete status
	 * then maps 0x6A82 to -7, 0x6982 to -8 and 0x9000 to 1.
	 */
	private int DeleteBinaryFile(int fileID) {
		int[] len = new int[1];
		int ret = SelectEF(fileID, len);
		if (ret != 1)
			return ret;

		byte[] delete = { (byte) 0x00, (byte) 0xE4, 0x02, 0x00, 0x02, 0x00,
				0x00 };
		delete[5] = (byte) ((fileID >> 8) & 0xFF);
		delete[6] = (byte) (fileID & 0xFF);

		byte[] out = transmitApdu(delete);
		if ((out != null) && (out.length >= 2)) {
			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);
			if (sw == 0x6A82)
				return -7;
			if (sw == 0x6982)
				return -8;
			if (sw == 0x9000)
				return 1;
		}

		return 0;
	}

	public int DeviceGetDataLength(int dataID) throws PkiException {
		if (m_otgCosToken.pid == 0x0103)
			return GetDataLength(dataID);

		return HT_GetDataLength(dataID);
	}

	/**
	 * Loads the data-file index into m_dataFileIndexInfo. If the index file cannot be selected, it
	 * is created at 1280 bytes with both rights 0x0F and filled from the cache, which is still all
	 * zero at that point, so every record starts empty.
	 */
	private int GetDataFileIndexInfo() {
		if (SelectDF(0x6F11) != 1)
			return 0;

		int[] length = new int[1];
		int ret = SelectEF(INDEXDATAFILE, length);
		if (ret != 1) {
			if (CreateBinaryFile(INDEXDATAFILE, INDEXDATAFILESIZE, (byte) 0,
					(byte) 0x0F, (byte) 0x0F) != 1)
				return 0;
			if (WriteBinaryFile(0, m_dataFileIndexInfo) != 1)
				return 0;
		} else {
			byte[] data = new byte[length[0]];
			if (ReadBinaryFile(0, INDEXDATAFILESIZE, data, 0) != 1)
				return 0;
			System.arraycopy(data, 0, m_dataFileIndexInfo, 0, length[0]);
		}

		return 1;
	}

	// 0: FAIL
	// 1: SUCCESS
	private final int ReadBinaryFile(int offset, int len, byte[] buff, int gen) {
		// Reads in chunks of 249 bytes, each with its offset in P1/P2. For example, len 600 gives
		// reads at offsets 0 and 249 and then 102 bytes at 498. Each reply must be exactly the
		// chunk size plus 2 status bytes. Data lands in buff from position gen.
		int count = len / 249;
		int left = len % 249;
		byte[] read = { (byte) 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };

		for (int i = 0; i < count; i++) {
			read[2] = (byte) ((offset >> 8) & 0xFF);
			read[3] = (byte) (offset & 0xFF);
			read[4] = (byte) 249;

			byte[] out = transmitApdu(read);
			if ((out == null) || (out.length != 251))
				return 0;

			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);
			// 0x6982 is reported as -8 so that callers can re-verify the user PIN and retry.
			if (sw == 0x6982)
				return -8;
			else if (sw != 0x9000)
				return 0;
			else {
				System.arraycopy(out, 0, buff, gen, 249);
				offset += 249;
				gen += 249;
			}
		}

		if (left > 0) {
			read[2] = (byte) ((offset >> 8) & 0xFF);
			read[3] = (byte) (offset & 0xFF);
			read[4] = (byte) (left & 0x00FF);

			byte[] out = transmitApdu(read);
			if ((out == null) || (out.length != (left + 2)))
				return 0;

			int sw = (out[out.length - 2] << 8) & 0xFF00;
			sw |= (out[out.length - 1] & 0x00FF);
			if (sw == 0x6982)
				return -8;
			else if (sw != 0x9000)
				return 0;
			else {
				System.arraycopy(out, 0, buff, gen, left);
			}
		}

		return 1;
	}

	/**
	 * Uses the index-table layout: the data id must already be recorded, and the size comes from
	 * selecting FILE_BASE_ID + index.
	 */
	private int GetDataLength(int dataID) throws PkiException {
		int index = GetExistFileIndex(dataID + "");
		if (index == -1)
			throw new PkiException("not exist file.");

		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] length = new int[1];
		int ret = SelectEF(FILE_BASE_ID + index, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		return length[0];
	}

	// 0: FAIL
	// 1: SUCCESS
	private int WriteBinaryFile(int offset, byte[] data) {
		// Writes in chunks of 249 bytes; for example, 300 bytes become 249 at offset and 51 at
		// offset + 249. Empty data sends nothing and returns 1. Status 0x6982 maps to -8 and
		// 0x6A82 to -7.
		int count = data.length / 249;
		int left = data.length % 249;

		int i;
		for (i = 0; i < count; i++) {
			byte[] out = new byte[5 + 249];
			out[0] = 0x00;
			out[1] = (byte) 0xD6;
			out[2] = (byte) ((offset >> 8) & 0xFF);
			out[3] = (byte) (offset & 0xFF);
			out[4] = (byte) 249;
			System.arraycopy(data, i * 249, out, 5, 249);

			byte[] wret = transmitApdu(out);
			if ((wret == null) || (wret.length < 2))
				return 0;

			int sw = (wret[wret.length - 2] << 8) & 0xFF00;
			sw |= (wret[wret.length - 1] & 0x00FF);

			if (sw == 0x6982)
				return -8;
			else if (sw == 0x6A82)
				return -7;
			else if (sw != 0x9000)
				return 0;
			else
				offset += 249;
		}

		if (left > 0) {
			byte[] out = new byte[5 + left];
			out[0] = 0x00;
			out[1] = (byte) 0xD6;
			out[2] = (byte) ((offset >> 8) & 0xFF);
			out[3] = (byte) (offset & 0xFF);
			out[4] = (byte) (left & 0xFF);
			System.arraycopy(data, i * 249, out, 5, left);
			byte[] wret = transmitApdu(out);
			if ((wret == null) || (wret.length < 2))
				return 0;

			int sw = (wret[wret.length - 2] << 8) & 0xFF00;
			sw |= (wret[wret.length - 1] & 0x00FF);
			if (sw == 0x6982)
				return -8;
			if (sw == 0x6A82) {
				return -7;
			}
			if (sw == 0x9000)
				return 1;
			else
				return 0;
		}

		return 1;
	}

	/**
	 * Only index 0 exists, since a key pair holds at most one certificate. The cached bytes are
	 * returned and the card is not read.
	 */
	public byte[] DeviceExportCertificate(SPI_KEYPAIR_HANDLE keypair, int index) {
		if (index != 0)
			return null;

		int count = DeviceGetCertificateCount(keypair);
		if (count <= 0)
			return null;

		return keypair.m_cert;
	}

	public int DeviceGetCertificateCount(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair == null)
			return -1;

		if (keypair.m_cert != null)
			return 1;

		return 0;
	}

	public byte[] DeviceExportPublicKey(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair == null)
			return null;

		return keypair.m_pubKey;
	}

	public int DeviceGetKeypairBits(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair == null)
			return -1;

		return keypair.m_bits;
	}

	public int DeviceGetKeypairType(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair == null)
			return -1;

		return keypair.m_keytype;
	}

	public int DeviceGetKeypairAlgorithm(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair == null)
			return -1;

		return keypair.m_algo;
	}

	/**
	 * Builds "<container label>#<RSA_|SM2_><bits>#<S|E>", for example "ABC#RSA_2048#S". Algo 1
	 * counts as RSA and anything else as SM2.
	 */
	public String DeviceGetKeypairLabel(SPI_KEYPAIR_HANDLE keypair) {
		if (keypair.m_device == null)
			return null;

		String name = bianryArray2String(keypair.m_device.m_containers[keypair.m_index].m_label);
		name += (keypair.m_algo == 1) ? "#RSA_" : "#SM2_";

		String bits = keypair.m_bits + "";
		name += bits;

		name += (keypair.m_keytype == 2) ? "#S" : "#E";

		return name;
	}

	public String DeviceGetSerialNumber() {
		return m_sn;
	}

	/**
	 * Only the user PIN (type 1) can be unlocked. soPin is checked as the SO password before the
	 * user PIN is reset to userPin.
	 */
	public int DeviceUnlockPwd(int pwdtype, String soPin, String userPin)
			throws PkiException {
		if (pwdtype != 1)
			throw new PkiException("password type error.");

		int ret = UnlockPwd(soPin, userPin);

		ResetDevice();
		return ret;
	}

	public int DeviceChangePwd(int pwdtype, String orgpassword, String password)
			throws PkiException {
		if ((pwdtype != 1) && (pwdtype != 2))
			throw new PkiException("password type error");

		int ret = ChangePwd(pwdtype, orgpassword, password);

		ResetDevice();
		return ret;
	}

	public int DeviceVerifyPwd(int pwdtype, String password)
			throws PkiException {
		if ((pwdtype != 1) && (pwdtype != 2))
			throw new PkiException("password type error");

		int ret = VerifyPwd(pwdtype, password);

		ResetDevice();
		return ret;
	}

	/**
	 * Same single re-verify-and-retry on -8 as DeviceDeleteData. The token is reset before the
	 * result is checked. A remaining -8 throws AccessDeniedException, and any other non-1 result
	 * throws PkiException.
	 */
	public void DeviceCreateData(int dataID, String right, int len)
			throws PkiException {
		int ret;
		if (m_otgCosToken.pid == 0x0103) {
			ret = CreateData(dataID, right, len);
			if ((ret == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = CreateData(dataID, right, len);
				}
			}
		} else {
			ret = HT_CreateData(dataID, right, len);
			if ((ret == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = HT_CreateData(dataID, right, len);
				}
			}
		}
		ResetDevice();

		if (ret == -8)
			throw new AccessDeniedException("not verify pin");
		else if (ret != 1)
			throw new PkiException("create data fail. error code = " + ret);
	}

	/**
	 * Returns the number of bytes actually read, which can be less than len at the end of the
	 * file. PIN retry happens inside the layout-specific readers.
	 */
	public int DeviceReadDataEx(int dataID, int offset, byte[] out, int len)
			throws PkiException {
		int ret;
		if (m_otgCosToken.pid == 0x0103) {
			ret = ReadDataEx(dataID, offset, out, len);
		} else {
			ret = HT_ReadDataEx(dataID, offset, out, len);
		}
		ResetDevice();
		return ret;
	}

	public void DeviceWriteDataEx(int dataID, int offset, byte[] in)
			throws PkiException {
		int ret;
		if (m_otgCosToken.pid == 0x0103) {
			ret = WriteDataEx(dataID, offset, in);
			if ((ret == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = WriteDataEx(dataID, offset, in);
				}
			}
		} else {
			ret = HT_WriteDataEx(dataID, offset, in);
			if ((ret == -8) && (m_isverifypin == 1)) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = HT_WriteDataEx(dataID, offset, in);
				}
			}
		}
		if (ret != 1)
			throw new PkiException("write data fail. error code = " + ret);
	}

	/**
	 * Reads are clipped to the file size: off 100 with length 200 on a 250-byte file reads 150
	 * bytes. An offset at or past the end throws. On -8 with a cached PIN, the PIN is re-verified
	 * once and the read retried.
	 */
	private int ReadDataEx(int dataID, int off, byte[] pbData, int dwDataLen)
			throws PkiException {
		int nRet = -1;
		int index = GetExistFileIndex(dataID + "");
		if (index == -1)
			throw new PkiException("not exist file.");

		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 0X"
					+ Integer.toHexString(0x6F11));

		int[] length = new int[1];
		int ret = SelectEF(FILE_BASE_ID + index, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		if (off >= length[0])
			throw new PkiException("offset error.");

		if (off + dwDataLen > length[0])
			dwDataLen = length[0] - off;

		ret = ReadBinaryFile(off, dwDataLen, pbData, 0);
		if (ret == -8) {
			if (m_isverifypin == 1) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = ReadBinaryFile(off, dwDataLen, pbData, 0);
					if (ret == 1)
						nRet = dwDataLen;
				}
			}
		} else if (ret == 1)
			nRet = dwDataLen;

		if (nRet == -1)
			throw new PkiException("read file data fail. error code = " + ret);

		return nRet;
	}

	/**
	 * Writes are not clipped. Data that would run past the end of the file throws before anything
	 * is written.
	 */
	private int WriteDataEx(int dataID, int off, byte[] pbData)
			throws PkiException {
		int index = GetExistFileIndex(dataID + "");
		if (index == -1)
			throw new PkiException("not exist file.");

		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] length = new int[1];
		int ret = SelectEF(FILE_BASE_ID + index, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		if (pbData.length + off > length[0])
			throw new PkiException("the data is too long.");

		return WriteBinaryFile(off, pbData);
	}

	/**
	 * Compares the 32-byte zero-padded id against bytes 4-35 of each of the 35 records in the
	 * cache. Returns the first matching record index, or -1.
	 */
	private int GetExistFileIndex(String pszDataID) {
		int nMaxFilecount = INDEXDATAFILESIZE / 36;
		byte[] abyDataID = new byte[32];
		Arrays.fill(abyDataID, (byte) 0x00);
		System.arraycopy(pszDataID.getBytes(), 0, abyDataID, 0, pszDataID
				.getBytes().length);

		byte[] buf = new byte[32];
		for (int i = 0; i < nMaxFilecount; i++) {
			System.arraycopy(m_dataFileIndexInfo, i * 36 + 4, buf, 0, 32);
			if (Arrays.equals(abyDataID, buf))
				return i;
		}

		return -1;
	}

	/**
	 * A record is free when byte 0 is zero. Used records never have a zero there, because their
	 * low id byte is 0x80 + index (0x80-0xA2). The first free index is kept, but the scan goes on
	 * through all records so that a duplicate id throws. Returns -1 if there is no free record.
	 */
	private int GetEmptyFileIndex(String pszDataID) throws PkiException {
		int nMaxFilecount = INDEXDATAFILESIZE / 36;
		byte[] abyDataID = new byte[32];
		Arrays.fill(abyDataID, (byte) 0x00);
		System.arraycopy(pszDataID.getBytes(), 0, abyDataID, 0, pszDataID
				.getBytes().length);

		int flag = -1;
		for (int i = 0; i < nMaxFilecount; i++) {
			if (m_dataFileIndexInfo[i * 36] == 0) {
				if (flag == -1)
					flag = i;
				continue;
			}

			byte[] buf = new byte[32];
			System.arraycopy(m_dataFileIndexInfo, i * 36 + 4, buf, 0, 32);
			if (Arrays.equals(abyDataID, buf))
				throw new PkiException("the data file is exist.");
		}

		return flag;
	}

	/**
	 * Passing null writes an all-zero record, which marks the slot free. The cache is updated
	 * first, and then the same 36 bytes are written to the card at index * 36.
	 */
	private int UpdateFileIndexInfo(int index, String pszDataID)
			throws PkiException {
		int fileID = FILE_BASE_ID + index;

		byte[] file = new byte[36];
		Arrays.fill(file, (byte) 0);
		if (pszDataID != null) {
			System.arraycopy(LittleEndianDecode(fileID), 0, file, 0, 4);
			System.arraycopy(pszDataID.getBytes(), 0, file, 4,
					pszDataID.getBytes().length);
		}

		System.arraycopy(file, 0, m_dataFileIndexInfo, index * 36, file.length);
		int dfID = 0x6F11;
		if (SelectDF(dfID) != 1)
			throw new PkiException("select df fail. dfid = " + dfID);

		int[] length = new int[1];
		int ret = SelectEF(INDEXDATAFILE, length);
		if (ret != 1)
			throw new PkiException("select ef fail. efid = " + INDEXDATAFILE);

		return WriteBinaryFile(index * 36, file);
	}

	/**
	 * Order: parse rights, claim a free index, create file FILE_BASE_ID + index, then record it.
	 * If recording fails, the new file is deleted again so that it does not exist without an index
	 * entry.
	 */
	private int CreateData(int dataID, String right, int len)
			throws PkiException {
		String pszDataID = dataID + "";

		DataRight rights = GetFileRight(right);
		if (rights == null)
			throw new PkiException("the file data mode error.");
		int index = GetEmptyFileIndex(pszDataID);
		if (index == -1)
			throw new PkiException("not empty data file id");

		int dfID = 0x6F11;
		if (SelectDF(dfID) != 1)
			throw new PkiException("select df fail. dfid=" + dfID);

		int fileID = FILE_BASE_ID + index;
		int ret = CreateBinaryFile(fileID, len, (byte) 0x00,
				rights.readRight, rights.writeRight);
		if (ret != 1)
			return ret;

		ret = UpdateFileIndexInfo(index, pszDataID);
		if (ret != 1) {
			DeleteBinaryFile(fileID);
		}

		return ret;
	}

	/**
	 * The file must not exist yet: a successful select returns -6, and any result other than -7
	 * (not found) is passed back unchanged.
	 */
	private int HT_CreateData(int dataID, String right, int len)
			throws PkiException {
		HT_FILEINFO fileInfo = HT_GetFileInfo(dataID, len, right);
		if (fileInfo == null)
			throw new PkiException("the file data mode error.");

		int dfID = 0x6F11;
		if (SelectDF(dfID) != 1)
			throw new PkiException("select df fail. dfid = " + dfID);

		int[] length = new int[1];
		int ret = SelectEF(dataID, length);
		if (ret == 1)
			return -6;
		else if (ret != -7)
			return ret;

		ret = HT_CreateDataFile(fileInfo);
		if (ret != 1)
			return ret;

		return HT_AddDataFileInfo(fileInfo);
	}

	/**
	 * Writes the new 6-byte record into the first all-0xFF slot of table 0x6F13. Returns 0 if the
	 * table is full.
	 */
	private int HT_AddDataFileInfo(HT_FILEINFO fileInfo) {
		if (SelectDF(MF_ID) != 1)
			return 0;

		int[] length = new int[1];
		int ret = SelectEF(0x6F13, length);
		if (ret != 1)
			return ret;

		byte[] fileInfos = new byte[length[0]];
		ret = ReadBinaryFile(0, length[0], fileInfos, 0);
		if (ret != 1)
			return ret;

		byte[] buf = new byte[6];
		buf[0] = (byte) ((fileInfo.dwFileID >> 8) & 0xFF);
		buf[1] = (byte) (fileInfo.dwFileID & 0xFF);
		buf[2] = (byte) (fileInfo.dwDeleteRight & 0xFF);
		buf[3] = (byte) (fileInfo.dwReadRight & 0xFF);
		buf[4] = (byte) (fileInfo.dwWriteRight & 0xFF);
		buf[5] = (byte) 0xFF;

		int i = 0;
		int count = length[0] / 6;
		for (; i < count; i++) {
			if (fileInfos[6 * i] != (byte) 0xFF
					|| fileInfos[6 * i + 1] != (byte) 0xFF
					|| fileInfos[6 * i + 2] != (byte) 0xFF
					|| fileInfos[6 * i + 3] != (byte) 0xFF
					|| fileInfos[6 * i + 4] != (byte) 0xFF
					|| fileInfos[6 * i + 5] != (byte) 0xFF)
				continue;

			return WriteBinaryFile(6 * i, buf);
		}

		return 0;
	}

	/**
	 * Maps right levels to access bytes: no PIN gives 15, user gives 31 and SO gives 63, the same
	 * values GetFileRight uses.
	 */
	private int HT_CreateDataFile(HT_FILEINFO fileInfo) {
		int readRight = 15;
		int writeRight = 15;

		if (fileInfo.dwReadRight == HT_SO_PIN)
			readRight = 63;
		else if (fileInfo.dwReadRight == HT_USER_PIN)
			readRight = 31;
		if (fileInfo.dwWriteRight == HT_SO_PIN)
			writeRight = 63;
		else if (fileInfo.dwWriteRight == HT_USER_PIN)
			writeRight = 31;

		return CreateBinaryFile(fileInfo.dwFileID, fileInfo.dwFileSize,
				(byte) 0x00, (byte) readRight, (byte) writeRight);
	}

	/**
	 * Right is a hex string. In bytes 1, 2 and 3, bit 0x01 sets read, 0x02 write and 0x04 delete,
	 * and the first byte with the bit wins: byte 1 means no PIN, byte 2 user, byte 3 SO. For
	 * example, "04010606" gives read with no PIN and write and delete with the user PIN. A right
	 * with no bit set anywhere returns null.
	 */
	private HT_FILEINFO HT_GetFileInfo(int fileID, int len, String Right)
			throws PkiException {
		HT_FILEINFO fileInfo = new HT_FILEINFO();
		fileInfo.dwFileID = fileID;
		fileInfo.dwFileSize = len;

		byte[] eac = Util.fromHex(Right);

		if ((eac[1] & 0x01) != 0)
			fileInfo.dwReadRight = HT_NEEDNT_PIN;
		else if ((eac[2] & 0x01) != 0)
			fileInfo.dwReadRight = HT_USER_PIN;
		else if ((eac[3] & 0x01) != 0)
			fileInfo.dwReadRight = HT_SO_PIN;
		else
			return null;

		if ((eac[1] & 0x02) != 0)
			fileInfo.dwWriteRight = HT_NEEDNT_PIN;
		else if ((eac[2] & 0x02) != 0)
			fileInfo.dwWriteRight = HT_USER_PIN;
		else if ((eac[3] & 0x02) != 0)
			fileInfo.dwWriteRight = HT_SO_PIN;
		else
			return null;

		if ((eac[1] & 0x04) != 0)
			fileInfo.dwDeleteRight = HT_NEEDNT_PIN;
		else if ((eac[2] & 0x04) != 0)
			fileInfo.dwDeleteRight = HT_USER_PIN;
		else if ((eac[3] & 0x04) != 0)
			fileInfo.dwDeleteRight = HT_SO_PIN;
		else
			return null;

		return fileInfo;
	}

	/**
	 * Needs exactly 8 hex characters with a first byte of 0x04. It uses the same bit scheme as
	 * HT_GetFileInfo, but a right with no bit set defaults to 15 instead of failing.
	 */
	private DataRight GetFileRight(String right) throws PkiException {
		DataRight rights = new DataRight();

		if ((right == null) || (right.length() != 8))
			return null;

		byte[] eac = Util.fromHex(right);
		if (eac[0] != 0x04)
			return null;

		if ((eac[1] & 0x01) != 0)
			rights.readRight = 15;
		else if ((eac[2] & 0x01) != 0)
			rights.readRight = 31;
		else if ((eac[3] & 0x01) != 0)
			rights.readRight = 63;
		else
			rights.readRight = 15;

		if ((eac[1] & 0x02) != 0)
			rights.writeRight = 15;
		else if ((eac[2] & 0x02) != 0)
			rights.writeRight = 31;
		else if ((eac[3] & 0x02) != 0)
			rights.writeRight = 63;
		else
			rights.writeRight = 15;

		return rights;
	}

	/**
	 * Resets the token with the same 2000 ms timeout as transmitApdu.
	 */
	private int ResetDevice() {
		return m_otgCosToken.ResetToken(2000 /* ms */);
	}

	private int HT_ReadDataEx(int dataID, int off, byte[] pbData, int dwDataLen)
			throws PkiException {
		int nRet = -1;

		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] length = new int[1];
		int ret = SelectEF(dataID, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		if (off >= length[0])
			throw new PkiException("offset error.");

		if (off + dwDataLen > length[0])
			dwDataLen = length[0] - off;

		ret = ReadBinaryFile(off, dwDataLen, pbData, 0);
		if (ret == -8) {
			if (m_isverifypin == 1) {
				if (VerifyPwd(1, m_pin) == 1) {
					ret = ReadBinaryFile(off, dwDataLen, pbData, 0);
					if (ret == 1)
						nRet = dwDataLen;
				}
			}
		} else if (ret == 1)
			nRet = dwDataLen;

		if (nRet == -1)
			throw new PkiException("read file data fail. error code = " + ret);

		return nRet;
	}

	private int HT_WriteDataEx(int dataID, int off, byte[] pbData)
			throws PkiException {
		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] length = new int[1];
		int ret = SelectEF(dataID, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		if (pbData.length + off > length[0])
			throw new PkiException("the data is too long.");

		return WriteBinaryFile(off, pbData);
	}

	private int HT_GetDataLength(int dataID) throws PkiException {
		if (SelectDF(0x6F11) != 1)
			throw new PkiException("select df fail. dfid = 28433");

		int[] length = new int[1];
		int ret = SelectEF(dataID, length);
		if (ret != 1)
			throw new PkiException("dataId error. error code = " + ret);

		return length[0];
	}

	/**
	 * Access bytes for CreateBinaryFile in the index-table layout.
	 */
	class DataRight {
		byte readRight;
		byte writeRight;
	}

	/**
	 * Describes one HT_ data file: rights hold HT_NEEDNT_PIN, HT_USER_PIN or HT_SO_PIN, and only
	 * the low byte of each is stored in table 0x6F13.
	 */
	class HT_FILEINFO {
		int dwFileID;
		int dwReadRight;
		int dwWriteRight;
		int dwDeleteRight;
		int dwFileSize;
	}

}
