/*
 * Adapts a key device reached through FTInterface to the GeneralDevice contract, so callers can
 * list key pairs, sign, decrypt and manage the user PIN. updateDevice must run first: it binds the
 * interface, reads the device's identity strings and caches every readable certificate in two maps
 * keyed by serial number, and that serial number is the key pair name the other methods expect.
 * Signing picks its path from the cached key type: RSA keys get a digest prefix and block padding
 * built here before the device signs, while other keys sign the raw data and the 64-byte result is
 * DER-encoded as an r,s pair. decrypt2 finds a certificate, asks a PwdVerifier for the PIN, then
 * decrypts on the device. After free, every method that checks for a missing interface throws
 * PkiException.
 */
package net.belrerix.pki.feitianbluetooth;

import android.util.Log;

import com.ft.keyinterface.FTCertInfo;
import com.ft.keyinterface.FTCertType;
import com.ft.keyinterface.FTEncDecAlg;
import com.ft.keyinterface.FTErrCode;
import com.ft.keyinterface.FTInterface;
import com.ft.keyinterface.FTSignAlg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Signature;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;

public class FeiTianBluetoothDevice extends GeneralDevice {

	/**
	 * Value returned by getTypeName until setTypeName replaces it.
	 */
	private String typeName = "BelrerixFeiTianBluetoothDevice";
	private String mac = null;
	private String id;
	
	private FTInterface ftInterface = null;

	private String pbVid = null;
	private String pbPid = null;
	private String pbSN = null;
	private String pbLabel = null;
	private int totalSpace = 0;
	private int freeSpace = 0;


	/**
	 * Both maps hold the same keys, the certificate serial numbers filled in by updateCerts; one
	 * holds the parsed certificate for lookups by callers, the other holds the device's own handle
	 * that FT_Sign and FT_Decrypt need.
	 */
	private HashMap<String, Certificate> certificateHashMap = new HashMap<String, Certificate>();
	private HashMap<String, FTCertInfo> ftCertInfoHashMap = new HashMap<String, FTCertInfo>();

	/**
	 * Reads a zero-terminated byte buffer as text: it stops at the first 0 byte, or uses the whole
	 * array if there is none, and decodes with the platform default charset. For example {0x41,
	 * 0x42, 0, 0x43} gives "AB".
	 */
	public static String byteToString(byte[] data) {
		int i = 0;
		for (i = 0; i < data.length;i++) {
			if (data[i] == 0) {
				break;
			}
		}
		return new String(data, 0, i);
	}

	/**
	 * Builds a DER SEQUENCE of two INTEGERs from unsigned r and s. Lengths use the single-byte
	 * short form, so the total content must stay below 128 bytes, which holds for the 32-byte
	 * halves sign passes in.
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) {
		// BigInteger with signum 1 reads the bytes as unsigned; toByteArray drops leading zero
		// bytes and adds one 0x00 when the top bit is set, so each value is encoded as a minimal
		// positive integer.
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();

		byte[] sequence = new byte[128];
		int i = 0;


		sequence[0] = (byte) 0x30;

		sequence[2] = 0x2;


		if ((r[0] & 0x80) == 0) {
			sequence[3] = (byte) ((r.length) & 0xff);
			i = 4;
		} else {
			sequence[3] = (byte) ((r.length + 1) & 0xff);
			sequence[4] = (byte) 0;
			i = 5;
		}

		System.arraycopy(r, 0, sequence, i, r.length);

		i = i + r.length;



		sequence[i] = 0x02;
		i++;

		if ((s[0] & 0x80) == 0) {

			sequence[i] = (byte) ((s.length) & 0xff);
			i++;
		} else {
			sequence[i] = (byte) ((s.length + 1) & 0xff);
			sequence[i+1] = (byte) 0;
			i = i+2;
		}

		System.arraycopy(s, 0, sequence, i, s.length);
		i += s.length;

		
		// The outer length is everything after the two header bytes. Example: with 33-byte r and
		// 33-byte s the content is (2+33)+(2+33) = 70, so sequence[1] is 70 and 72 bytes are
		// returned.
		sequence[1] = (byte) ((i - 2) & 0xff);
		

		byte[] ret_val;
		ret_val = new byte[i];
		System.arraycopy(sequence, 0, ret_val, 0, i);


		return ret_val;
	}


	/**
	 * Prepends a fixed byte prefix chosen by the hash index to the digest. Each branch first
	 * checks that the digest has the length that index demands and returns null on a mismatch or
	 * an unknown index; sign turns that null into a PkiException. Example: index 4 with a 32-byte
	 * digest uses a 19-byte prefix, giving 51 bytes.
	 */
	private final byte[] encodedigestinfo(int iHashtypeIndex, byte[] indata) {

		if (iHashtypeIndex == 1) {
			// MD5

			if (indata.length != 16) {
				return null;
			}


			byte digestinfomd5byte[] = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86,
				(byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
			byte output[] = new byte[16 + digestinfomd5byte.length];

			System.arraycopy(digestinfomd5byte, 0, output, 0, digestinfomd5byte.length);
			System.arraycopy(indata, 0, output, digestinfomd5byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 2) {
			// SHA-1



			if (indata.length != 20) {
				return null;
			}

			byte digestinfosha1byte[] = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
					0x05, 0x00, 0x04, 0x14 };
			byte output[] = new byte[20 + digestinfosha1byte.length];

			System.arraycopy(digestinfosha1byte, 0, output, 0, digestinfosha1byte.length);
			System.arraycopy(indata, 0, output, digestinfosha1byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 3) {
			// SHA-224


			if (indata.length != 28) {
				return null;
			}

			byte digestinfosha224byte[] = {0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
					0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C};
			byte output[] = new byte[28 + digestinfosha224byte.length];

			System.arraycopy(digestinfosha224byte, 0, output, 0, digestinfosha224byte.length);
			System.arraycopy(indata, 0, output, digestinfosha224byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 4) {
			// SHA-256

			if (indata.length != 32) {
				return null;
			}

				byte digestinfosha256byte[] = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

			byte output[] = new byte[32 + digestinfosha256byte.length];

			System.arraycopy(digestinfosha256byte, 0, output, 0, digestinfosha256byte.length);
			System.arraycopy(indata, 0, output, digestinfosha256byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 5) {
			// SHA-384


			if (indata.length != 48) {
				return null;
			}

				byte digestinfosha384byte[] = {0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};


			byte output[] = new byte[48 + digestinfosha384byte.length];

			System.arraycopy(digestinfosha384byte, 0, output, 0, digestinfosha384byte.length);
			System.arraycopy(indata, 0, output, digestinfosha384byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 6) {
			// SHA-512


			if (indata.length != 64) {
				return null;
			}

				byte digestinfosha512byte[] = {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

			byte output[] = new byte[64 + digestinfosha512byte.length];

			System.arraycopy(digestinfosha512byte, 0, output, 0, digestinfosha512byte.length);
			System.arraycopy(indata, 0, output, digestinfosha512byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 34) {
			// SHA-512/224


			if (indata.length != 28) {
				return null;
			}

				byte digestinfosha_224byte[] = { 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x05, 0x05, 0x00, 0x04, 0x1c };

			byte output[] = new byte[28 + digestinfosha_224byte.length];

			System.arraycopy(digestinfosha_224byte, 0, output, 0, digestinfosha_224byte.length);
			System.arraycopy(indata, 0, output, digestinfosha_224byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 35) {
			// SHA-512/256

			if (indata.length != 32) {
				return null;
			}

				byte digestinfosha_256byte[] = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x06, 0x05, 0x00, 0x04, 0x20 };

			byte output[] = new byte[32 + digestinfosha_256byte.length];

			System.arraycopy(digestinfosha_256byte, 0, output, 0, digestinfosha_256byte.length);
			System.arraycopy(indata, 0, output, digestinfosha_256byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 31) {
			// SM3

			if (indata.length != 32) {
				return null;
			}


				byte digestinfoSM3byte[] = { 0x30, 0x30, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x81, 0x1C, (byte)0xCF,
						0x55, 0x01, (byte)0x83, 0x11, 0x05, 0x00, 0x04, 0x20 };

			byte output[] = new byte[32 + digestinfoSM3byte.length];

			System.arraycopy(digestinfoSM3byte, 0, output, 0, digestinfoSM3byte.length);
			System.arraycopy(indata, 0, output, digestinfoSM3byte.length, indata.length);

			return output;

		}  else if (iHashtypeIndex == 36) {
			// SHA3-224


			if (indata.length != 28) {
				return null;
			}

				byte digestinfosha3_224byte[] = { 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x07, 0x05, 0x00, 0x04, 0x1c};
			byte output[] = new byte[28 + digestinfosha3_224byte.length];

			System.arraycopy(digestinfosha3_224byte, 0, output, 0, digestinfosha3_224byte.length);
			System.arraycopy(indata, 0, output, digestinfosha3_224byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 37) {
			// SHA3-256

			if (indata.length != 32) {
				return null;
			}

			byte digestinfosha3_256byte[] = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
					0x65, 0x03, 0x04, 0x02, 0x08, 0x05, 0x00, 0x04, 0x20};

			byte output[] = new byte[32 + digestinfosha3_256byte.length];

			System.arraycopy(digestinfosha3_256byte, 0, output, 0, digestinfosha3_256byte.length);
			System.arraycopy(indata, 0, output, digestinfosha3_256byte.length, indata.length);

			return output;

		}  else if (iHashtypeIndex == 38) {
			// SHA3-384


			if (indata.length != 48) {
				return null;
			}

			byte digestinfosha3_384byte[] = { 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
					0x65, 0x03, 0x04, 0x02, 0x09, 0x05, 0x00, 0x04, 0x30};

			byte output[] = new byte[48 + digestinfosha3_384byte.length];

			System.arraycopy(digestinfosha3_384byte, 0, output, 0, digestinfosha3_384byte.length);
			System.arraycopy(indata, 0, output, digestinfosha3_384byte.length, indata.length);

			return output;

		} else if (iHashtypeIndex == 39) {
			// SHA3-512


			if (indata.length != 64) {
				return null;
			}

			byte digestinfosha3_512byte[] = { 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
					0x65, 0x03, 0x04, 0x02, 0x0A, 0x05, 0x00, 0x04, 0x40};

			byte output[] = new byte[64 + digestinfosha3_512byte.length];

			System.arraycopy(digestinfosha3_512byte, 0, output, 0, digestinfosha3_512byte.length);
			System.arraycopy(indata, 0, output, digestinfosha3_512byte.length, indata.length);

			return output;

		}else return null;
	}

	/**
	 * Pads the data to the key length in bytes as a PKCS#1 v1.5 signature block: 0x00, 0x01, a run
	 * of 0xFF, a 0x00 separator, then the data. Returns null when the data plus 11 bytes of
	 * overhead does not fit.
	 */
	private final byte[] encodepkcs1_1_5_sign(byte[] indata, int keylen) {

		byte outdata[] = new byte[keylen];

		if ((indata.length + 11) > keylen) {
			return null;
		}
		Arrays.fill(outdata, (byte) 0xff);
		outdata[0] = 0x00;
		outdata[1] = 0x01;
		// The separator sits just before the data. Example: keylen 256 and 51 bytes of data puts
		// it at index 204, leaves 0xFF in indexes 2 through 203 and copies the data into 205
		// through 255.
		outdata[keylen - indata.length - 1] = 0x00;
		System.arraycopy(indata, 0, outdata, keylen - indata.length,
				indata.length);

		return outdata;
	}



	/**
	 * Picks an output length from the device certificate type: 128 for the RSA1024 types, 256 for
	 * the RSA2048 types, otherwise the input length minus 96, so a 160-byte input gives 64. The
	 * algo argument is not read.
	 */
	private Integer getDecryptOriginDataLen(FTCertInfo certInfo, FTEncDecAlg algo, byte[] indata) {

		Integer origLen = new Integer(0);

		if (certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_MIX ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_PLAIN ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_REEXAMINE) {
			origLen = 1024/8;
		}
		else if (certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_MIX ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_PLAIN ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_REEXAMINE) {
			origLen = 2048/8;
		}
		else {
			origLen = indata.length - 96;
		}
		return origLen;
	}

	/**
	 * Turns the certificate's key algorithm and ECC curve into a key pair type code, or -1 when it
	 * is unknown or cannot be read. Curve 7 maps to 4, which belrerixCertToFTCert treats as SM2.
	 */
	private int getKeyPairType(Certificate cert) {
		int type = -1;

		try {
			int algo = cert.getPublicKeyAlgorithm();
			if (algo == 1) {
				type = 1;
			} else if (algo == 2) {
				type = 2;
			} else if (algo == 3) {
				type = 3;
			} else if (algo == 4) {
				int curve = cert.getPublicKeyEccCurve();
				if (curve == 1) {
					type = 5;
				} else if (curve == 2) {
					type = 6;
				} else if (curve == 3) {
					type = 7;
				} else if (curve == 4) {
					type = 8;
				} else if (curve == 5) {
					type = 9;
				} else if (curve == 7) {
					type = 4;
				} else if (curve == 6) {
					type = 10;
				}
			}
		} catch (Exception e) {
			// Any exception from reading the key algorithm or curve is printed and -1 is returned,
			// the same value as an unknown algorithm or curve.
			e.printStackTrace();
		}

		return type;
	}

	/**
	 * Returns the signature length in bytes from the device certificate type: 128 for RSA1024, 256
	 * for RSA2048 and 64 for every other type. The algo and indata arguments are not read. The
	 * result is a mutable holder because sign passes it to FT_Sign as the length argument.
	 */
	private AtomicInteger getSignLen(FTCertInfo certInfo, FTSignAlg algo,byte[] indata){
		Integer origLen = new Integer(0);

		AtomicInteger signLen = new AtomicInteger();

		if (certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_MIX ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_PLAIN ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA1024_REEXAMINE) {
			origLen = 1024/8;
		}
		else if (certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_MIX ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_PLAIN ||
				certInfo.certType == FTCertType.FTO_CERTTYPE_RSA2048_REEXAMINE) {
			origLen = 2048/8;
		}
		else {
			origLen = 64;
		}
		signLen.set(origLen);

		return signLen;
	}

	/**
	 * Throws PkiException when the device cannot enumerate its files; otherwise returns 0.
	 */
	private int isFileExist(int fileIndex) throws PkiException {
		String fileName = fileIndex+"";

		byte[] fileNames = new byte[1024];
		AtomicInteger fileNamesLen = new AtomicInteger(fileNames.length);
		FTErrCode ftErrCode = ftInterface.FT_EnumFiles(fileNames, fileNamesLen);
		if(ftErrCode != FTErrCode.FTR_OK){
			throw new PkiException("enum file fail.");
		}

		return 0;
	}


	/**
	 * Describes a certificate in the device's FTCertInfo form, taking the validity dates, serial
	 * number, issuer, subject and the token serial read by updateDeviceInfo.
	 */
	private FTCertInfo belrerixCertToFTCert(Certificate cert) {
		FTCertInfo ftCertInfo = new FTCertInfo();
		try {
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			// Start and end dates are joined as two yyyyMMdd strings, for example a certificate
			// valid from 1 March to 31 December of one year gives 16 digits.
			ftCertInfo.time = df.format(cert.getValidityStart())+df.format(cert.getValidityEnd());
			ftCertInfo.certSn = cert.getSerialNumber().getBytes();
			int keyPairType = getKeyPairType(cert);
			int keyBits = cert.getPublicKeyBits();
			if (keyPairType == 1 && keyBits == 1024) {
				ftCertInfo.certType = FTCertType.FTO_CERTTYPE_RSA1024_PLAIN;
			} else if (keyPairType == 1 && keyBits == 2048) {
				ftCertInfo.certType = FTCertType.FTO_CERTTYPE_RSA2048_PLAIN;
			} else if (keyPairType == 4) {
				ftCertInfo.certType = FTCertType.FTO_CERTTYPE_SM2_PLAIN;
			} else {
				// Only 1024 or 2048 bit RSA keys and key pair type 4 are mapped; any other key, or
				// a PkiException while reading the certificate, gives null.
				return null;
			}
			ftCertInfo.issuerDN = cert.getIssuer();
			ftCertInfo.subjectDN = cert.getSubject();
			ftCertInfo.tokenSn = pbSN;
		} catch (PkiException e) {
			e.printStackTrace();
			return null;
		}
		return ftCertInfo;
	}


	/**
	 * Rebuilds both certificate maps from the device. They are cleared first, so an enumeration
	 * error leaves them empty rather than stale.
	 */
	private void updateCerts() {
		certificateHashMap.clear();
		ftCertInfoHashMap.clear();

		List<FTCertInfo> arrayCertInfo = new ArrayList<>();
		Integer outCertCount = new Integer(0);
		FTErrCode ret = ftInterface.FT_EnumCertificate(arrayCertInfo, outCertCount);

		// Each FTCertInfo at index i is paired with the certificate bytes read for it into an
		// 8192-byte buffer; a certificate the device cannot return or that fails to parse is
		// skipped and does not stop the loop.
		if (ret != FTErrCode.FTR_OK) {
			return;
		}

		for (int i = 0; i < outCertCount;i++) {

			byte[] bCert = new byte[8192];
			Integer lenCert = new Integer(0);
			ret = ftInterface.FT_GetCert(arrayCertInfo.get(i),bCert, lenCert);
			if (ret == FTErrCode.FTR_OK) {
				try {
					Certificate certTmp = new Certificate(bCert,0,lenCert);
					// Both maps are keyed by the same serial number, so a later certificate with a
					// duplicate serial replaces the earlier one in both.
					certificateHashMap.put(certTmp.getSerialNumber(),certTmp);
					ftCertInfoHashMap.put(certTmp.getSerialNumber(),arrayCertInfo.get(i));
				} catch (PkiException e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * Reads the identity strings and space counters from the device into the fields, trimming each
	 * 256-byte buffer at its first zero byte. On a device error it returns false and the fields
	 * keep their previous values.
	 */
	private boolean updateDeviceInfo() {
		byte[] abVid = new byte[256];
		byte[] abPid = new byte[256];
		byte[] abSN = new byte[256];
		byte[] abLabel = new byte[256];
		Integer iTotalSpace = new Integer(0);
		Integer iFreeSpace = new Integer(0);
		FTErrCode ftErrCode = ftInterface.FT_GetDeviceInfo(abVid, abPid, abSN, abLabel, iTotalSpace,
				iFreeSpace);
		if (ftErrCode != FTErrCode.FTR_OK) {
			return false;
		}

		pbVid = byteToString(abVid);
		pbPid = byteToString(abPid);
		pbSN = byteToString(abSN);
		pbLabel = byteToString(abLabel);
		totalSpace = iTotalSpace;
		freeSpace = iFreeSpace;
		return true;
	}
	/**
	 * Set through setVerifyPwdUIObject; without it verifyUserPwd always fails, and so does
	 * decrypt2.
	 */
	private PwdVerifier iVerifyPwd = null;

	/**
	 * Asks the verifier for the user password with type 1, then checks it on the device. Returns
	 * false when no verifier is set, the password is null or empty, the device rejects it, or any
	 * exception is thrown; exceptions are logged, not passed on.
	 */
	private boolean verifyUserPwd() {
		boolean verifyPin = false;

		if (null == iVerifyPwd) {
			return false;
		}
		try {
			iVerifyPwd.verifyPassword(this, 1, "Input password");
			String userPin = iVerifyPwd.getPassword();

			if (userPin != null && userPin.length() != 0) {
				FTErrCode rv = ftInterface.FT_VerifyPin(userPin.getBytes());

				if (FTErrCode.FTR_OK == rv) {
					verifyPin = true;
				}

			}
		} catch (Exception e) {
			Log.d("verifyUserPwd Error",String.valueOf(e.getMessage()));

		}

		return verifyPin;
	}
	/**
	 * Only type 1, the user PIN, is supported; both PINs are sent as bytes in the platform default
	 * charset, and any device error becomes a PkiException carrying its info text.
	 */
	@Override
	public boolean changePwd(int type, String oldPwd, String newPwd) throws PkiException {
		if (ftInterface == null) {
			throw new PkiException("FTInterface is null,object may be destroyed");
		}

		if (type == 1) {
			FTErrCode ftRv = ftInterface.FT_ChangeUserPin(oldPwd.getBytes(),newPwd.getBytes());
			if (ftRv != FTErrCode.FTR_OK) {
				Log.d("changePwd",ftRv.getInfo());
				throw new PkiException("changePwd failed,"+ftRv.getInfo());
			}
		} else {
			throw new UnsupportedException("unsupport pwd type "+type);
		}
		return true;
	}


	/**
	 * Decrypts on the device with the key whose serial number is keyPairName. Algorithm 64 selects
	 * SM2 and 16 selects RSA; any other value throws. A null or empty name, or null data, returns
	 * null before the interface is checked.
	 */
	public byte[] decrypt(String keyPairName, int algo, byte[] data) throws PkiException {
		byte[] result = null;
		if(keyPairName == null || keyPairName.length() == 0) return null;
		if(data == null) return null;
		if (ftInterface == null) {
			throw new PkiException("FTInterface is null,object may be destroyed");
		}

		if (algo != 64 && algo != 16) {
			throw new PkiException("Unsupported decrypt algorithm" + algo);
		}

		FTCertInfo ftCertInfo = ftCertInfoHashMap.get(keyPairName);

		FTEncDecAlg ftEncDecAlgo = null;
		if (algo == 64) {
			ftEncDecAlgo = FTEncDecAlg.FTM_ENC_DEC_SM2;
		} else if(algo == 16){
			ftEncDecAlgo = FTEncDecAlg.FTM_ENC_DEC_RSA;
		}


		// The output buffer is fixed at 256 bytes and origDataLen is passed to the device as its
		// size.
		Integer origDataLen = new Integer(256);

		byte[] origData = new byte[origDataLen.intValue()];

		if (algo == 64) {
			// the converted SM2 cipher text is passed on without its first byte
			byte[] oridata = Util.sm2CipherFromDer(data);
			byte[] befordata = new byte[oridata.length-1];
			System.arraycopy(oridata,1,befordata,0, oridata.length-1);
			oridata = befordata;

			data = oridata;
		}

		FTErrCode ftErrCode = ftInterface.FT_Decrypt(ftCertInfo, ftEncDecAlgo, data, origData, origDataLen);
		if(ftErrCode != FTErrCode.FTR_OK){
			throw new PkiException("sign fail.");
		}

		// The result is cut to origDataLen bytes from the start of the 256-byte buffer.
		result = new byte[origDataLen];
		System.arraycopy(origData,0,result,0,origDataLen);

		return result;
	}

	/**
	 * Unlike decrypt, this finds the key by matching a certificate and verifies the user PIN
	 * first. The found certificate is appended to cert in PEM form after decryption succeeds.
	 */
	public byte[] decrypt2(int matchType, byte[] matchValue, int algo, Object options, byte[] data, StringBuffer cert) throws PkiException {
		if(this.ftInterface == null)
		{
			throw new PkiException("FTInterface is null,object may be destroyed");
		}

		if(algo != 64 && algo != 16)
		{
			throw new PkiException("Unsupported decrypt algorithm" + algo);
		}

		Certificate foundCert = null;

		// HashMap iteration order is unspecified, so when several cached certificates match, which
		// one is used is not fixed.
		for (Map.Entry<String, Certificate> entry : this.certificateHashMap.entrySet())
		{
			Certificate certificate = entry.getValue();
			if (certificate.match(matchType, matchValue))
			{
				foundCert = certificate;
				break;
			}
		}
		if(foundCert == null)
		{
			throw new PkiException("Not found decrypt cert");
		}

		//verify user pwd
		if (verifyUserPwd() == false) {
			throw new PkiException("Error password!");
		}

		// The name is recovered by comparing PEM encodings, which gives the serial number key that
		// decrypt looks up.
		String keyPairName = getKeyPairName(foundCert);


		byte[] decryptData = decrypt(keyPairName, algo, data);
		cert.append(foundCert.pemEncode());

		return decryptData;
	}

	/**
	 * Frees every cached certificate and closes the device. Setting the interface to null
	 * afterwards makes later calls that check it throw PkiException.
	 */
	@Override
	public void free() {

		for (Map.Entry<String, Certificate> entry : certificateHashMap.entrySet()) {
			Certificate certificate = entry.getValue();
			if (certificate != null)
			{
				certificate.free();
			}
		}


		if  (ftInterface != null) {
			ftInterface.FT_CloseDevice();
		}
		ftInterface = null;
	}

	/**
	 * Matches keyPairName against the serial number keys ignoring case and returns a list with at
	 * most one copy made by dup.
	 */
	@Override
	public List<Certificate> getCerts(String keyPairName) throws PkiException {
		List<Certificate> certificates = new ArrayList<Certificate>();

		for (Map.Entry<String, Certificate> entry : this.certificateHashMap.entrySet()) {
			if(!keyPairName.equalsIgnoreCase(entry.getKey())) continue;

			Certificate certificate = entry.getValue();
			if (certificate != null)
			{
				Certificate cert = certificate.dup();
				certificates.add(cert);
			}

			break;
		}

		return certificates;
	}

	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new FeiTianBluetoothEnvelopedDataDecryptKey(this);
	}

	/**
	 * Built as "50#" followed by the token serial; before updateDeviceInfo succeeds pbSN is null
	 * and StringBuffer appends the text "null".
	 */
	@Override
	public String getId() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("50");
		buffer.append("#");
		buffer.append(pbSN);
		return buffer.toString();

	}

	/**
	 * Returns the public key size of the certificate whose serial number matches ignoring case, or
	 * 0 for an empty name or no match.
	 */
	@Override
	public int getKeyPairBits(String keyPairName) {
		if(keyPairName == null || keyPairName.length() == 0) return 0;

		int bits = 0;

		for (Map.Entry<String, Certificate> entry : this.certificateHashMap.entrySet()) {
			if(!entry.getKey().equalsIgnoreCase(keyPairName)) continue;

			Certificate certificate = entry.getValue();
			if (certificate != null)
			{
				bits = certificate.getPublicKeyBits();
				break;
			}
		}

		return bits;
	}

	/**
	 * Compares PEM encodings ignoring case and returns the serial number key of the first cached
	 * match, or null.
	 */
	@Override
	public String getKeyPairName(Certificate cert) {
		if (cert == null) return null;

		for (Map.Entry<String, Certificate> entry : certificateHashMap.entrySet()) {
			Certificate certificate = entry.getValue();
			if(certificate.pemEncode().equalsIgnoreCase(cert.pemEncode())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Names are the cached serial numbers in HashMap iteration order.
	 */
	@Override
	public List<String> getKeyPairNames() {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Certificate> entry : certificateHashMap.entrySet()) {
			names.add(entry.getKey());
		}
		return names;
	}

	/**
	 * Looks the certificate up by serial number ignoring case and reuses the certificate-based
	 * mapping, so -1 means no match as well as an unknown key.
	 */
	@Override
	public int getKeyPairType(String keyPairName) {
		if(keyPairName == null || keyPairName.length() == 0) return -1;

		int type = -1;

		for (Map.Entry<String, Certificate> entry : certificateHashMap.entrySet()) {
			if(!entry.getKey().equalsIgnoreCase(keyPairName)) continue;

			Certificate certificate = entry.getValue();
			type = getKeyPairType(certificate);
			break;
		}

		return type;
	}

	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
		return new FeiTianBluetoothPrivateKeyDecrypt(this,keyPairName);
	}

	/**
	 * Only type 1, the user PIN, is supported; the count comes from the device and any device
	 * error becomes a PkiException.
	 */
	@Override
	public int getPwdRetryNumber(int type) throws PkiException {
		int retryNumber = 0;
		if (type == 1) {

			if (ftInterface == null) {
				throw new PkiException("FTInterface is null,object may be destroyed");
			}
			Integer outRetryCount = new Integer(0);
			FTErrCode ftRv = ftInterface.FT_GetPinRetryCount(outRetryCount);
			if (ftRv != FTErrCode.FTR_OK) {
				Log.d("verifyPwd",ftRv.getInfo());
				throw new PkiException("getPwdRetryNumber failed,"+ftRv.getInfo());
			}
			retryNumber = outRetryCount;
		} else {
			throw new UnsupportedException("unsupport pwd type "+type);
		}
		return retryNumber;
	}

	@Override
	public SignHash getSignHashObject() {
		return new FeiTianBluetoothDeviceSignHash(this);
	}

	/**
	 * The signature object delegates its hashing and signing to this device's SignHash.
	 */
	@Override
	public Signature getSignatureObjectForSign(Certificate cert, int signAlg, Object options) throws PkiException {
		SignHash hash = getSignHashObject();
		return new Signature(hash, cert, signAlg, options);
	}

	@Override
	public String getTypeName()
	{
		return typeName;
	}
	@Override
	public void setTypeName(String name)
	{
		typeName = name;
	}
	/**
	 * The verifier is used only by verifyUserPwd, which decrypt2 calls before decrypting.
	 */
	@Override
	public void setVerifyPwdUIObject(PwdVerifier verifier) {
		 iVerifyPwd = verifier; 
	}
	/**
	 * Signs a digest with the private key behind cert. The certificate must be within its validity
	 * period and cached under its serial number. hashAlgo selects the digest prefix for RSA keys
	 * and must fit the digest length.
	 */
	public byte[] sign(Certificate cert, int hashAlgo, Object options, byte[] data)
			throws PkiException {
		if (ftInterface == null) {
			throw new PkiException("FTInterface is null,object may be destroyed");
		}

		{
			if (cert.isInValidity() == false)
			{
				throw new PkiException("cert not in validity");
			}

			String serial = cert.getSerialNumber();

			FTCertInfo ftCertInfo = ftCertInfoHashMap.get(serial);
			if (ftCertInfo == null) {
				throw new PkiException("Not found suitable cert");
			}

			AtomicInteger signValueLen = new AtomicInteger(0);
			signValueLen = getSignLen(ftCertInfo, null,data);


			if(signValueLen.intValue() == 0){
				throw new PkiException("get signature value length fail.");
			}

			FTErrCode ft_errcode = FTErrCode.FTR_OK;
			// A length of 128 or 256 means an RSA key. Example: 2048-bit key, hashAlgo 4 and a
			// 32-byte digest give 51 prefixed bytes, padded to a 256-byte block that the device
			// signs.
			if (signValueLen.intValue() == 128 || signValueLen.intValue() == 256) {
				byte[] encdigestinf = encodedigestinfo(hashAlgo, data);
				if (null != encdigestinf) {
					encdigestinf = encodepkcs1_1_5_sign(encdigestinf, signValueLen.get());
				} else {
					throw new PkiException("hash algothrim mismatch with hash value.");
				}
				byte[] signValue = new byte[signValueLen.intValue()];
				Log.e("++", "encode = "+Util.toHex(true, encdigestinf));
				ft_errcode = ftInterface.FT_Sign(ftCertInfo, encdigestinf, encdigestinf.length, signValue, signValueLen);
				Log.e("++", "error code = "+ft_errcode);
				if(ft_errcode != FTErrCode.FTR_OK){
					throw new PkiException("FT_Sign Fail. error code = "+ft_errcode);
				}
				return signValue;
			} else {
				// For every other key type the device signs the data as given and returns 64
				// bytes, the first 32 taken as r and the last 32 as s.
				byte[] signValue = new byte[signValueLen.intValue()];


				ft_errcode = ftInterface.FT_Sign(ftCertInfo,data,data.length,signValue, signValueLen);
				Log.e("++", "error code = "+ft_errcode);

				if(ft_errcode != FTErrCode.FTR_OK){
					throw new PkiException("FT_Sign Fail. error code = "+ft_errcode);
				}


				Log.e("++", "sign value = "+Util.toHex(true, signValue));

				byte[] r = new byte[32];
				byte[] s = new byte[32];

				System.arraycopy(signValue,0,r,0,32);
				System.arraycopy(signValue,32,s,0,32);

				return encodeECCSignature(r, s);
			}
		}
	}

	/**
	 * Always throws; unlocking a PIN is not offered for this device.
	 */
	@Override
	public boolean unlockPwd(int type, String password, String newPassword) throws UnsupportedException {
		throw new UnsupportedException("unsupport unlock pwd");
	}

	/**
	 * Binds the device interface and loads its state; call this before any other operation. The
	 * device info must be read first, because belrerixCertToFTCert and getId use the token serial.
	 * When that read fails the new interface stays set but the certificate maps are not refreshed
	 * and mac is not stored.
	 */
	public boolean updateDevice(FTInterface ftInterface, String mac) {
		if (ftInterface == null) {
			return false;
		}
		this.ftInterface = ftInterface;

		boolean suc = updateDeviceInfo();
		if (!suc) {
			return false;
		}

		updateCerts();
		this.mac = mac;

		return true;
	}

	/**
	 * Only type 1 is supported. The return separates a wrong PIN, which gives false, from other
	 * device errors, which throw PkiException.
	 */
	@Override
	public boolean verifyPwd(int type, String password) throws PkiException {
		boolean result = true;
		if (type == 1) {

			if (ftInterface == null) {
				throw new PkiException("FTInterface is null,object may be destroyed");
			}
			FTErrCode ftRv = ftInterface.FT_VerifyPin(password.getBytes());
			if (ftRv == FTErrCode.FTR_OK) {
				result = true;
			} else if (ftRv == FTErrCode.FTR_PIN_INCORRECT) {
				result = false;
			} else {
				Log.d("verifyPwd",ftRv.getInfo());
				throw new PkiException("verifyPwd failed,"+ftRv.getInfo());
			}
		} else {
			throw new UnsupportedException("unsupport pwd type "+type);
		}
		return result;
	}
}
