/*
 * Talks to a hardware key through the HT_KeyInterface transport by sending hex-encoded command
 * APDUs and checking the trailing status word of each hex response. Most operations first select a
 * directory (DF) and then an elementary file (EF); the read, write and delete helpers act on
 * whatever file the device last selected, so that select-then-act order is the state every method
 * depends on. connectDevice must run first, since it opens the link and stores the serial m_sn
 * that PinEnc mixes into the PIN-verification key. getDeviceInfo then fills the eight m_containers
 * slots that findContainer, getCerts and the RSA and SM2 operations read, while the data-file
 * methods keep a 6-byte index record per file in EF 0x6f13 beside the files in DF 0x6f11. Results
 * are mostly int codes, 1 for success and 0 or a CryptoConstant code otherwise, while transport
 * failures become PkiException.
 */
package net.belrerix.pki.haikeyble;

import android.content.Context;

import com.bradevel.wzt.api.HT_KeyInterface;
import com.bradevel.wzt.api.HTkeyTool;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.JniException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

// Haikey设备类.
public class HaikeyDevice {
	/**
	 * Transport from HTkeyTool.getInstance(); every command in this class goes through its
	 * Transmit, which takes and returns hex strings.
	 */
	private HT_KeyInterface Keyinterface;
	/**
	 * Hex serial read in connectDevice with the status word stripped; PinEnc decodes its first 8
	 * bytes into the middle of the PIN key, so it must be set before verifyPwd.
	 */
	private String m_sn;
	private String m_mac;
	private String m_snDisplay;
	/**
	 * Eight slots, one per bit of m_state; filled by GetAllContainers and read by findContainer,
	 * getCerts and the key operations.
	 */
	private HaikeyContainer[] m_containers;
	/**
	 * Container-presence bitmask from byte 0 of EF 0x7f02: bit i set means slot i holds a
	 * container.
	 */
	private byte m_state;
	private byte[] m_dataFileIndexInfo; // 数据文件索引信息.
	private Context m_ctx;

	/**
	 * Only stores the context and address and allocates the eight empty slots; no device traffic
	 * happens until connectDevice.
	 */
	public HaikeyDevice(Context ctx, String mac) {
		m_ctx = ctx;
		m_mac = mac;
		m_containers = new HaikeyContainer[8];
		Keyinterface = HTkeyTool.getInstance();
	}

	//int类型大端法编码.
	private final byte[] BiggerEndianDecode(int v) {
		// Writes v most significant byte first, e.g. 0x01020304 becomes {0x01,0x02,0x03,0x04}.
		byte[] out = new byte[4];
		out[0] = (byte)((v >> 24)&0xff);
		out[1] = (byte)((v >> 16)&0xff);
		out[2] = (byte)((v >> 8)&0xff);
		out[3] = (byte)(v&0xff);
		return out;
	}

	//编码ECC公钥.
	private final byte[] EncodeECCPubKey(byte[] aByPublicKeyX, byte[] aByPublicKeyY, int withECC_CurveId) {
		// Layout: "_PUBKEY_" tag, big-endian 4 as key type, big-endian length of 0x04+X+Y,
		// big-endian curve id, 0x04, X, Y. With 32-byte X and Y the result is 85 bytes and the
		// length field holds 65.
		byte[] o = new byte[8 + 4 + 4 + 4 + 1 + aByPublicKeyX.length + aByPublicKeyY.length];//公钥长度 = 公钥标识 + 长度 + 长度 + 曲线ID + 公钥Flag0x04 + X + Y.
		System.arraycopy("_PUBKEY_".getBytes(), 0, o, 0, 8);
		System.arraycopy(BiggerEndianDecode(4), 0, o, 8, 4);
		System.arraycopy(BiggerEndianDecode(aByPublicKeyX.length + aByPublicKeyY.length + 1), 0, o, 12, 4);
		System.arraycopy(BiggerEndianDecode(withECC_CurveId), 0, o, 16, 4);
		o[20] = 0x04;
		System.arraycopy(aByPublicKeyX, 0, o, 21, aByPublicKeyX.length);
		System.arraycopy(aByPublicKeyY, 0, o, 21+aByPublicKeyX.length, aByPublicKeyY.length);
		return o;
	}

	//编码RSA公钥.
	private final byte[] EncodeRSAPubKey(byte[] aByPublicKeyX, byte[] aByPublicKeyY) {
		// Layout: "_PUBKEY_" tag, big-endian 1 as key type, body length, then length-prefixed
		// modulus and exponent. The body is built from offset 16 in a 2048-byte scratch buffer, so
		// the inputs must fit in it, and only the filled part is copied out.
		byte[] o = new byte[2048]; //临时值，长度暂时取2048，后续输出时再进行拷贝.
		System.arraycopy(new String("_PUBKEY_").getBytes(), 0, o, 0, 8);
		System.arraycopy(BiggerEndianDecode(1), 0, o, 8, 4);

		int i = 16;
		System.arraycopy(BiggerEndianDecode(aByPublicKeyX.length), 0, o, i, 4);
		i += 4;
		System.arraycopy(aByPublicKeyX, 0, o, i, aByPublicKeyX.length);
		i += aByPublicKeyX.length;
		// One leading zero byte of the exponent is dropped, while the modulus is never trimmed;
		// exponent {00,01,00,01} is written as length 3 and bytes {01,00,01}.
		if (aByPublicKeyY[0] == 0) {
			System.arraycopy(BiggerEndianDecode(aByPublicKeyY.length - 1), 0, o, i, 4);
			i += 4;
			System.arraycopy(aByPublicKeyY, 1, o, i, aByPublicKeyY.length - 1);
			i += aByPublicKeyY.length - 1;
		} else {
			System.arraycopy(BiggerEndianDecode(aByPublicKeyY.length), 0, o, i, 4);
			i += 4;
			System.arraycopy(aByPublicKeyY, 0, o, i, aByPublicKeyY.length);
			i += aByPublicKeyY.length;
		}
		// Body length counts everything after offset 16: a 256-byte modulus and that exponent end
		// i at 16+4+256+4+3=283, so 267 is stored at offset 12.
		System.arraycopy(BiggerEndianDecode(i - 16), 0, o, 12, 4);
		byte[] tmp = new byte[i];
		System.arraycopy(o, 0, tmp, 0, i);
		return tmp;
	}

	/**
	 * DF 0x6f04 and EF 0x7f02 are selected before reading because readBinaryFile reads the current
	 * file; any failure returns 0 and leaves the slots untouched.
	 */
	private int GetAllContainers() throws PkiException {
		if (SelectDF(0x6f04) != 1) {
			return 0;
		} else if (SelectEF(0x7f02, new int[1]) != 1) {
			return 0;
		} else {
			byte[] data = new byte[40];
			int ret = readBinaryFile(0, data);
			if (ret != 1) {
				return 0;
			} else {
				m_state = data[0];
				// Every slot gets a fresh container carrying its index even when its bit is clear;
				// m_state 0x05 loads details only for slots 0 and 2. A container whose label
				// cannot be read keeps only its index.
				for (int i = 0; i < 8; ++i) {
					HaikeyContainer tempInfo = new HaikeyContainer();
					tempInfo.m_index = i;
					m_containers[i] = tempInfo;
					if ((m_state & (1 << i)) != 0) {
						AtomicInteger type = new AtomicInteger(0);
						String label = getContainerLabel(i, type);
						if (label != null) {
							tempInfo.m_type = type.get();
							tempInfo.m_label = label;
							tempInfo.m_valid = 1;
							// Must follow the m_valid assignment, since GetContainerKeypair
							// returns at once for a container with m_valid 0.
							GetContainerKeypair(tempInfo);
							m_containers[i] = tempInfo;
						}
					}
				}
				return 1;
			}
		}
	}

	/**
	 * Reads a whole EF of the size SelectEF reports; null if it cannot be selected or read. The
	 * caller must have selected the DF.
	 */
	private byte[] GetCertificate(int ef) throws PkiException {
		int[] len = new int[1];
		if (SelectEF(ef, len) != 1) {
			return null;
		}
		byte[] cert = new byte[len[0]];
		if (readBinaryFile(0, cert) != 1) {
			return null;
		}
		return cert;
	}

	private void GetContainerKeypair(HaikeyContainer container) throws PkiException {
		if (container.m_valid == 0) {
			return;
		}
		// Label type 0 takes the RSA path (m_algo 1) and any other type the SM2 path (m_algo 4),
		// which getKeypairName and the key operations branch on.
		container.m_algo = container.m_type == 0 ? 1 : 4;
		if (container.m_algo == 1) {
			int[] len = new int[1];
			// Public keys sit at 0x7f40+index (sign) and 0x7f70+index (encrypt). When both load,
			// m_bits keeps the encryption key's size because it is read second.
			container.m_signPubkey = GetPublicKeyRSA(0x7f40 + container.m_index, len);
			if (container.m_signPubkey != null) {
				container.m_bits = len[0];
			}
			container.m_encPubkey = GetPublicKeyRSA(0x7f70 + container.m_index, len);
			if (container.m_encPubkey != null) {
				container.m_bits = len[0];
			}
		} else {
			container.m_signPubkey = GetPublicKeySM2(0x7f40 + container.m_index);
			if (container.m_signPubkey != null) {
				container.m_bits = 256;
			}
			container.m_encPubkey = GetPublicKeySM2(0x7f70 + container.m_index);
			if (container.m_encPubkey != null) {
				container.m_bits = 256;
			}
		}
		// Certificates sit at 0x7f50+index and 0x7f80+index; either stays null when its file is
		// absent.
		container.m_signCertificate = GetCertificate(0x7f50 + container.m_index);
		container.m_encCertificate = GetCertificate(0x7f80 + container.m_index);
	}

	/**
	 * pBits[0] receives the key size, chosen only from the file length, and the raw file is
	 * rewrapped by EncodeRSAPubKey.
	 */
	private final byte[] GetPublicKeyRSA(int ef, int[] pBits) throws PkiException {
		byte[] pk = null;
		int[] len = new int[1];
		if (SelectEF(ef, len) != 1) {
			return null;
		}
		byte[] pubkey = new byte[len[0]];
		if (readBinaryFile(0, pubkey) != 1) {
			return null;
		}
		byte[] modulus;
		byte[] exponent;
		// Longer than 256 bytes means modulus at 0..255 and exponent at 256..259, so at least 260
		// bytes are needed; otherwise modulus at 11..138 and exponent at 142..145, needing at
		// least 146 bytes, or the copy throws an index exception.
		if (pubkey.length > 256) {
			pBits[0] = 2048;
			modulus = new byte[256];
			exponent = new byte[4];
			System.arraycopy(pubkey, 0, modulus, 0, 256);
			System.arraycopy(pubkey, 256, exponent, 0, 4);
			pk = EncodeRSAPubKey(modulus, exponent);
		} else {
			pBits[0] = 1024;
			modulus = new byte[128];
			exponent = new byte[4];
			System.arraycopy(pubkey, 11, modulus, 0, 128);
			System.arraycopy(pubkey, 142, exponent, 0, 4);
			pk = EncodeRSAPubKey(modulus, exponent);
		}
		return pk;
	}

	/**
	 * Returns null unless the file starts with 0x04; then X is bytes 1..32 and Y 33..64, so at
	 * least 65 bytes are needed, wrapped with curve id 7.
	 */
	private final byte[] GetPublicKeySM2(int ef) throws PkiException {
		byte[] pk = null;
		int[] len = new int[1];
		if (SelectEF(ef, len) != 1) {
			return null;
		}
		byte[] pubkey = new byte[len[0]];
		if (readBinaryFile(0, pubkey) != 1) {
			return null;
		}
		if (pubkey[0] == 0x4) {
			byte[] x = new byte[32];
			byte[] y = new byte[32];
			System.arraycopy(pubkey, 1, x, 0, 32);
			System.arraycopy(pubkey, 33, y, 0, 32);
			pk = EncodeECCPubKey(x, y, 7);
		}
		return pk;
	}

	/**
	 * The index in EF 0x6f13 under DF 0x3f00 is made of 6-byte records: file id high and low,
	 * delete, read and write right, then 0xff. A failed read returns the read's own code.
	 */
	private int HT_AddDataFileInfo(HaikeyFileInfo pFileInfo) throws PkiException {
		if (SelectDF(0x3f00) != 1) {
			return 0;
		} else {
			int[] len = new int[1];
			if (SelectEF(0x6f13, len) != 1) {
				return 0;
			} else {
				byte[] fileInfo = new byte[len[0]];
				int ret = readBinaryFile(0, fileInfo);
				if (ret != 1) {
					return ret;
				} else {
					byte[] tmpInfo = new byte[] { (byte) ((0xff00 & pFileInfo.dwFileID) >> 8), (byte) (0x00ff & pFileInfo.dwFileID), (byte) (pFileInfo.dwDeleteRight & 0x00ff), (byte) (pFileInfo.dwReadRight & 0x00ff), (byte) (pFileInfo.dwWriteRight & 0x00ff), (byte) 0xff
					};
					// A record of six 0xff bytes is free and the first one is reused; with none
					// free, offset stays at capacity, so a 60-byte index gets the record written
					// at byte 60.
					int capacity = len[0] / 6;
					int offset = capacity;
					for (int i = 0; i < capacity; ++i) {
						if (fileInfo[6 * i] == (byte) 0xff && fileInfo[6 * i + 1] == (byte) 0xff && fileInfo[6 * i + 2] == (byte) 0xff && fileInfo[6 * i + 3] == (byte) 0xff && fileInfo[6 * i + 4] == (byte) 0xff && fileInfo[6 * i + 5] == (byte) 0xff) {
							offset = i;
							break;
						}
					}
					return writeBinaryFile(6 * offset, tmpInfo);
				}
			}
		}
	}

	/**
	 * Maps each right code to a security byte: 1 gives 0x3f, 2 gives 0x1f, anything else 0x0f;
	 * createBinaryFile gets 0 as the affair byte.
	 */
	private int HT_CreateDataFile(HaikeyFileInfo pFileInfo) throws PkiException {
		int read_security = 0x0f;
		if (pFileInfo.dwReadRight == 1) {
			read_security = 0x3f;
		} else if (pFileInfo.dwReadRight == 2) {
			read_security = 0x1f;
		}
		int write_security = 0x0f;
		if (pFileInfo.dwWriteRight == 1) {
			write_security = 0x3f;
		} else if (pFileInfo.dwWriteRight == 2) {
			write_security = 0x1f;
		}
		return createBinaryFile(pFileInfo.dwFileID, pFileInfo.dwFileSize, (byte) 0x00, (byte) read_security, (byte) write_security);
	}

	/**
	 * Clears the first record whose id bytes match file_id by writing six 0xff bytes, which
	 * HT_AddDataFileInfo later treats as free; returns 0 when no record matches.
	 */
	private int HT_DeleteDataFileInfo(int file_id) throws PkiException {
		if (SelectDF(0x3f00) != 1) {
			return 0;
		} else {
			int[] len = new int[1];
			if (SelectEF(0x6f13, len) != 1) {
				return 0;
			} else {
				byte[] fileInfo = new byte[len[0]];
				int ret = readBinaryFile(0, fileInfo);
				if (ret != 1) {
					return ret;
				} else {
					int capacity = len[0] / 6;
					int index = capacity;
					for (int i = 0; i < capacity; ++i) {
						if (fileInfo[6 * i] == (byte) ((file_id & 0xff00) >> 8) && fileInfo[6 * i + 1] == (byte) (file_id & 0x00ff)) {
							index = i;
							break;
						}
					}
					if (index >= capacity) {
						return 0;
					} else {
						byte[] tmpInfo = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
						};
						return writeBinaryFile(6 * index, tmpInfo);
					}
				}
			}
		}
	}

	/**
	 * security is hex; bytes 1, 2 and 3 carry the rights, with bit 0x01 for read, 0x02 for write
	 * and 0x04 for delete, so at least 8 hex digits are needed. For each right the first byte with
	 * its bit set wins: byte 1 gives code 0, byte 2 code 2, byte 3 code 1, and no bit at all
	 * returns null. "00000701" gives 2 for all three.
	 */
	private HaikeyFileInfo HT_GetFileInfo(int file_id, int file_len, String security) throws PkiException {
		HaikeyFileInfo tempFileInfo = new HaikeyFileInfo();
		tempFileInfo.dwFileID = file_id;
		tempFileInfo.dwFileSize = file_len;
		byte[] left_security = Util.fromHex(security);
		if ((left_security[1] & (byte) 0x01) != 0) {
			tempFileInfo.dwReadRight = 0;
		} else if ((left_security[2] & (byte) 0x01) != 0) {
			tempFileInfo.dwReadRight = 2;
		} else {
			if ((left_security[3] & (byte) 0x01) == 0) {
				return null;
			}
			tempFileInfo.dwReadRight = 1;
		}
		if ((left_security[1] & (byte) 0x02) != 0) {
			tempFileInfo.dwWriteRight = 0;
		} else if ((left_security[2] & (byte) 0x02) != 0) {
			tempFileInfo.dwWriteRight = 2;
		} else {
			if ((left_security[3] & (byte) 0x02) == 0) {
				return null;
			}
			tempFileInfo.dwWriteRight = 1;
		}
		if ((left_security[1] & (byte) 0x04) != 0) {
			tempFileInfo.dwDeleteRight = 0;
		} else if ((left_security[2] & (byte) 0x04) != 0) {
			tempFileInfo.dwDeleteRight = 2;
		} else {
			if ((left_security[3] & (byte) 0x04) == 0) {
				return null;
			}
			tempFileInfo.dwDeleteRight = 1;
		}
		return tempFileInfo;
	}

	//int类型小端法编码.
	private final byte[] LittleEndianDecode(int v) {
		// Least significant byte first: 0x01020304 becomes {0x04,0x03,0x02,0x01}.
		byte[] out = new byte[4];
		out[0] = (byte)(v&0xff);
		out[1] = (byte)((v >> 8) & 0xff);
		out[2] = (byte)((v >> 16) & 0xff);
		out[3] = (byte)((v >> 24) & 0xff);
		return out;
	}

	//小端法解码整数
	private final int LittleEndianEncode(byte[] data, int offset) {
		// Decodes four bytes at offset as a little-endian int; the masks stop sign extension of
		// negative bytes, and {0x10,0,0,0} gives 16.
		int width4 = (((int)data[offset + 3] << 24) & 0xff000000);
		int width3 = (((int)data[offset + 2] << 16) & 0x00ff0000);
		int width2 = (((int)data[offset + 1] << 8) & 0x0000ff00);
		int width1 = ((int)data[offset] & 0xff);
		return width4 | width3 | width2 | width1;
	}

	/**
	 * Hashes the password and keeps bytes whose two nibbles are both 0..9 (0x37 kept, 0x3a not),
	 * re-hashing the last hash until six are collected; the count carries across rounds and the
	 * loop exits only at six. The 8-byte result ends in two zero bytes.
	 */
	private byte[] PinCode(String pass) throws JniException {
		byte[] pin = new byte[8];
		byte[] pin_hash = Hash.computeHash(4096, pass.getBytes()); // 对pin码进行散列.
		byte[] pin_buffer = new byte[256];
		System.arraycopy(pin_hash, 0, pin_buffer, 0, pin_hash.length);
		int size = pin_hash.length;
		int index = 0;
		for (;;) {
			for (int i = 0; i < size; ++i) {
				if ((pin_buffer[i] & 0x0f) >= 0 && (pin_buffer[i] & 0x0f) <= 9 && ((pin_buffer[i] & 0xf0) >> 4) >= 0 && ((pin_buffer[i] & 0xf0) >> 4) <= 9) {
					pin[index++] = pin_buffer[i];
					if (index == 6) {
						return pin;
					}
				}
			}
			pin_hash = Hash.computeHash(4096, pin_hash);
			System.arraycopy(pin_hash, 0, pin_buffer, 0, pin_hash.length);
			size = pin_hash.length;
		}
	}

	/**
	 * Builds a 24-byte key K|S|K from an 8-byte device challenge K and the serial S, then encrypts
	 * the input with it; a fresh challenge is fetched on every call, so the output differs for the
	 * same PIN.
	 */
	private byte[] PinEnc(byte[] rand) throws PkiException { //用设备随机数和序列号组成的密钥加密口令.
		byte[] key = new byte[24];
		try {
			// The first 8 response bytes become K; a shorter response makes the copy throw, ending
			// in PkiException through the catch.
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, new byte[]{0, (byte) 0x84, 0, 0, 8}));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			}
			byte[] sessionkey = Util.fromHex(RespApduString);
			System.arraycopy(sessionkey, 0, key, 0, 8);
			System.arraycopy(sessionkey, 0, key, 16, 8);
		} catch(Exception e) {
			// Also catches the PkiException thrown above, so every failure leaves as PkiException
			// with the original message.
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		System.arraycopy(Util.fromHex(m_sn), 0, key, 8, 8);

		Cipher Cipher = new Cipher(12582912);
		Cipher.setKey(key);
		Cipher.setPadding(1);
		Cipher.init(true);
		// verifyPwd copies exactly 8 bytes of this output into its command.
		byte[] outData = Cipher.cipher(rand);
		Cipher.free();
		return outData;
	}

	/**
	 * Selects a DF by its 2-byte id with P1 0x00. Returns 1 on 9000, the not-exist code on 6A82 in
	 * either letter case, 0 on any other status; null or short responses and transport errors
	 * become PkiException.
	 */
	private int SelectDF(int DF_ID) throws PkiException {
		byte[] apdu = { 0x00, (byte) 0xa4, 0x00, 0x00, 2, 0x00, 0x00 };
		apdu[5] = (byte) ((DF_ID & 0xff00) >> 8);
		apdu[6] = (byte) (DF_ID & 0x00ff);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("6A82") || RespApduString.endsWith("6a82")) {
				return CryptoConstant.BELRERIX_PKI_NOTEXISIT; //文件或应用不存在.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 0;
	}

	/**
	 * Same command with P1 0x02 for an EF. On 9000 the response must echo the id 7 and 6 bytes
	 * from its end, and the size is the big-endian pair 4 and 3 bytes from the end: a tail 7F 02
	 * xx 00 28 90 00 gives 40. pEfLen is written only when 1 is returned.
	 */
	private int SelectEF(int EF_ID, int[] pEfLen) throws PkiException {
		byte[] apdu = { 0x00, (byte) 0xa4, 0x02, 0x00, 2, 0x00, 0x00 };
		apdu[5] = (byte) ((EF_ID & 0xff00) >> 8);
		apdu[6] = (byte) (EF_ID & 0x00ff);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("6A82") || RespApduString.endsWith("6a82")) {
				return CryptoConstant.BELRERIX_PKI_NOTEXISIT; //文件或应用不存在.
			} else if (RespApduString.endsWith("9000")) {
				byte[] RespApdu = Util.fromHex(RespApduString);
				if (RespApdu.length < 9) {
					return 0;
				} else {
					if (RespApdu[RespApdu.length - 7] == apdu[5] && RespApdu[RespApdu.length - 6] == apdu[6]) {
						pEfLen[0] = ((RespApdu[RespApdu.length - 4] << 8) & 0x0000ff00) | ((int) RespApdu[RespApdu.length - 3] & 0x000000ff);
						return 1;
					}
					return 0;
				}
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 0;
	}

	/**
	 * Data bytes: id high/low, affair, delete (always 0), read and write security, size high/low,
	 * so file_len must fit in 16 bits. Returns 1 on 9000, access denied on 6982, -6 on 6A80,
	 * otherwise 0.
	 */
	private int createBinaryFile(int file_id, int file_len, byte affair_security, byte read_security, byte write_security) throws PkiException {
		byte[] apdu = new byte[]{ (byte) 0x80, (byte) 0xe0, 0x00, 0x00, 8,
			(byte) ((file_id & 0x0000ff00) >> 8),
			(byte) (file_id & 0x000000ff),
			affair_security,	//事务安全属性.
			0,					//删除安全属性.
			read_security,		//读取安全属性.
			write_security,		//写入安全属性.
			(byte) ((file_len & 0x0000ff00) >> 8),
			(byte) (file_len & 0x000000ff)
		};
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			} else if (RespApduString.endsWith("6982")) {
				return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
			} else if (RespApduString.endsWith("6A80") || RespApduString.endsWith("6a80")) {
				return -6; //参数错误.
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 0;
	}

	/**
	 * A select result other than 1 is returned unchanged, so a missing file yields the not-exist
	 * code instead of a delete attempt.
	 */
	private int deleteBinaryFile(int file_id) throws PkiException {
		int[] tmp = new int[1];
		int result = SelectEF(file_id, tmp);
		if (result != 1) {
			return result;
		}
		byte[] apdu = new byte[]{ 0x00, (byte) 0xe4, 0x02, 0x00, 2,
			(byte) ((file_id & 0xff00) >> 8),
			(byte) (file_id & 0x00ff)
		};
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			} else if (RespApduString.endsWith("6982")) {
				return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
			} else if (RespApduString.endsWith("6A82") || RespApduString.endsWith("6a82")) {
				return CryptoConstant.BELRERIX_PKI_NOTEXISIT; //文件或应用不存在.
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 0;
	}

	/**
	 * Builds DER SEQUENCE { INTEGER r, INTEGER s }. BigInteger(1, x).toByteArray() strips leading
	 * zeros and adds one 0x00 when the top bit is set, so 32-byte r and s with high bits set
	 * become 33 bytes each and the output is 2+2*(2+33)=72 bytes, fitting one-byte lengths.
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) { //将ecc签名值编码为asn1格式.
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();
		byte[] sig = new byte[128];
		int index = 0;
		sig[index++] = 0x30;
		index++; //总长度进行填充.
		sig[index++] = (byte) 0x02; //INTEGER标识.
		if ((r[0] & 0x80) == 0) { //高位是0x80位则表示要进行补零.
			sig[index++] = (byte) (r.length & 0xff);
		} else {
			sig[index++] = (byte) ((r.length + 1) & 0xff); //补1位.
			sig[index++] = 0x00;
		}
		System.arraycopy(r, 0, sig, index, r.length); //拷贝字段r.
		index += r.length;
		sig[index++] = (byte) 0x02; //INTEGER标识.
		if ((s[0] & 0x80) == 0) { //高位是0x80位则表示要进行补零.
			sig[index++] = (byte) (s.length & 0xff);
		} else {
			sig[index++] = (byte) ((s.length + 1) & 0xff); //补零.
			sig[index++] = 0x00;
		}
		System.arraycopy(s, 0, sig, index, s.length); //拷贝字段s.
		index += s.length;
		sig[1] = (byte) ((index - 2) & 0xff); //长度字段为从index=2开始至签名值数据结束.
		byte[] outSig = new byte[index];
		System.arraycopy(sig, 0, outSig, 0, index);
		return outSig;
	}

	/**
	 * Container info file 0x7f20+index: type as a little-endian int at byte 0, label length as a
	 * little-endian int at byte 20, label bytes from 24, decoded with the default charset. Null on
	 * any select or read failure.
	 */
	private String getContainerLabel(int container_index, AtomicInteger type) throws PkiException {
		int[] len = new int[1];
		if (SelectEF(0x7f20 + container_index, len) != 1) {
			return null;
		}
		byte[] cInfo = new byte[len[0]];
		if (readBinaryFile(0, cInfo) != 1) {
			return null;
		}
		type.set(LittleEndianEncode(cInfo, 0));
		int labelLen = LittleEndianEncode(cInfo, 20);
		byte[] label = new byte[labelLen];
		System.arraycopy(cInfo, 24, label, 0, labelLen);
		return new String(label);
	}

	/**
	 * Reads EF 0x6f10 in the currently selected DF and returns byte 2 as 0..255, or -1 on failure;
	 * unlockPwd calls it right after verifyPwd selected 0x3f00.
	 */
	private int getUserPinMaxTryCount() throws PkiException {
		int[] len = new int[1];
		if (SelectEF(0x6f10, len) != 1) {
			return -1;
		}
		byte[] inf = new byte[len[0]];
		if (readBinaryFile(0, inf) != 1) {
			return -1;
		}
		return (int)inf[2] & 0x000000ff;
	}

	/**
	 * Reads buf.length bytes of the selected EF from offset: whole 1024-byte blocks use the 3-byte
	 * length 00 04 00, the remainder a one-byte length under 256 and three bytes otherwise. 2500
	 * bytes read 1024 at offset, 1024 at offset+1024 and 452 at offset+2048. Offsets go out as 16
	 * bits; an empty buf sends nothing and returns 1.
	 */
	private int readBinaryFile(int offset, byte[] buf) throws PkiException {
		int blockcount = buf.length / 1024;
		int mod = buf.length % 1024;

		try {
			for (int i = 0; i < blockcount; ++i) {
				byte[] apdu = new byte[]{
					0x00, (byte) 0xb0,
					(byte) ((offset & 0x0000ff00) >> 8), //偏移地址.
					(byte) (offset & 0x000000ff),
					0x00, 0x04, 0x00 //读取长度2字节长度.
				};
				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
				if (RespApduString == null || RespApduString.length() < 4) {
					throw new PkiException("transmit apdu fail."); //通信失败.
				}
				if (RespApduString.endsWith("6982")) {
					return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
				}
				if (!RespApduString.endsWith("9000")) {
					return 0;
				}
				byte[] recv = Util.fromHex(RespApduString);
				// The response minus its 2 status bytes goes into this block's place in buf.
				System.arraycopy(recv, 0, buf, i * 1024, recv.length - 2);
				offset += 1024;
			}
			if (mod > 0) {
				byte[] apdu;
				if (mod < 256) {
					apdu = new byte[] {
						0x00, (byte) 0xb0,
						(byte) ((offset & 0x0000ff00) >> 8), //偏移地址.
						(byte) (offset & 0x000000ff),
						(byte) (mod & 0x000000ff) //读取长度1字节长度.
					};
				} else {
					apdu = new byte[] {
						0x00, (byte) 0xb0,
						(byte) ((offset & 0x0000ff00) >> 8), //偏移地址.
						(byte) (offset & 0x000000ff),
						0x00,
						(byte) ((mod & 0x0000ff00) >> 8), //读取长度2字节长度.
						(byte) (mod & 0x000000ff)
					};
				}
				Util.toHex(true, apdu);
				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
				if (RespApduString == null || RespApduString.length() < 4) {
					throw new PkiException("transmit apdu fail."); //通信失败.
				}
				if (RespApduString.endsWith("6982")) {
					return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
				}
				if (!RespApduString.endsWith("9000")) {
					return 0;
				}
				byte[] recv = Util.fromHex(RespApduString);
				System.arraycopy(recv, 0, buf, blockcount * 1024, recv.length - 2);
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 1;
	}

	/**
	 * Writes in chunks of 249 bytes, the one-byte length 0xf9: 600 bytes go as 249 at offset, 249
	 * at offset+249 and 102 at offset+498. The first non-9000 status stops it with earlier chunks
	 * already written; an empty buf returns 1.
	 */
	private int writeBinaryFile(int offset, byte[] buf) throws PkiException {
		int blockcount = buf.length / 249;
		int mod = buf.length % 249;

		try {
			for (int i = 0; i < blockcount; ++i) {
				byte[] apdu = new byte[254];
				apdu[0] = 0x00;
				apdu[1] = (byte) 0xd6;
				apdu[2] = (byte) ((offset & 0x0000ff00) >> 8); //偏移地址.
				apdu[3] = (byte) (offset & 0x000000ff);
				apdu[4] = (byte) 0xf9;
				System.arraycopy(buf, i * 249, apdu, 5, 249);

				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu, 0, apdu.length));
				if (RespApduString == null || RespApduString.length() < 4) {
					throw new PkiException("transmit apdu fail."); //通信失败.
				}
				if (RespApduString.endsWith("6982")) {
					return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
				}
				if (!RespApduString.endsWith("9000")) {
					return 0;
				}
				offset += 249;
			}
			if (mod > 0) {
				byte[] apdu;
				apdu = new byte[5 + mod];
				apdu[0] = 0x00;
				apdu[1] = (byte) 0xd6;
				apdu[2] = (byte) ((offset & 0x0000ff00) >> 8); //偏移地址.
				apdu[3] = (byte) (offset & 0x000000ff);
				apdu[4] = (byte) ((mod) & 0x000000ff); //写入长度1字节长度.
				System.arraycopy(buf, blockcount * 249, apdu, 5, mod);
				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu, 0, apdu.length));
				if (RespApduString == null || RespApduString.length() < 4) {
					throw new PkiException("transmit apdu fail."); //通信失败.
				}
				if (RespApduString.endsWith("6982")) {
					return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //没有足够的权限.
				}
				if (!RespApduString.endsWith("9000")) {
					return 0;
				}
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return 1;
	}

	/**
	 * Steps: select DF 0x6f11 and the EF, delete the file, then clear its index record. Each
	 * failure throws; if only the index step fails, the file is already gone.
	 */
	public void HT_DeleteData(int file_id) throws PkiException {
		// select df.
		int ret = SelectDF(0x6f11);
		if (ret != 1) {
			throw new PkiException("select DF fail. fid:0x6f11 errorCode=" + ret);
		}

		// select ef
		ret = SelectEF(file_id, new int[1]);
		if (ret != 1) {
			throw new PkiException("select EF fail. fid:" + file_id + " errorCode=" + ret);
		}

		ret = deleteBinaryFile(file_id);
		if (ret != 1) {
			throw new PkiException("delete EF fail. fid:" + file_id + " errorCode=" + ret);
		}

		ret = HT_DeleteDataFileInfo(file_id);
		if (ret != 1) {
			throw new PkiException("delete EF file. fid:" + file_id + " errorCode=" + ret);
		}
	}

	/**
	 * Returns the size the device reports on selecting the EF inside DF 0x6f11.
	 */
	public int HT_GetDataLength(int file_id) throws PkiException {
		int[] len = new int[1];

		int ret = SelectDF(0x6f11);
		if (ret != 1) {
			throw new PkiException("select DF fail. fid:0x6f11, errorCode=" + ret);
		}

		ret = SelectEF(file_id, len);
		if (ret != 1) {
			throw new PkiException("select data file fail, errorCode=" + ret);
		}

		return len[0];
	}

	/**
	 * len is clamped to the bytes left: a 100-byte file at offset 90 with len 50 returns 10,
	 * offset equal to the size returns 0, past it throws. outData must hold off+len bytes.
	 */
	public int HT_ReadDataEx(int file_id, int offset, byte[] outData, int off, int len) throws PkiException {
		int ret = SelectDF(0x6f11);
		if (ret != 1) {
			throw new PkiException("select DF fail. fid:0x6f11, errorCode=" + ret);
		}

		int[] file_len = new int[1];
		ret = SelectEF(file_id, file_len);
		if (ret != 1) {
			throw new PkiException("select data file fail, errorCode=" + ret);
		} else if (file_len[0] < offset) {
			throw new PkiException("offset too big.");
		} else if (len > (file_len[0] - offset)) {
			len = file_len[0] - offset;
		}
		byte[] tempData = new byte[len];
		ret = readBinaryFile(offset, tempData);
		if (ret != 1) {
			throw new PkiException("read data file fail, errorCode=" + ret);
		}
		System.arraycopy(tempData, 0, outData, off, len);
		return len;
	}

	/**
	 * Writes only inside the existing file; offset plus inData.length beyond the size from
	 * SelectEF throws rather than growing it.
	 */
	public void HT_WriteDataEx(int data_id, int offset, byte[] inData) throws PkiException {
		int ret = SelectDF(0x6f11);
		if (ret != 1) {
			throw new PkiException("select DF fail. fid:0x6f11, errorCode=" + ret);
		}

		int[] dataLen = new int[1];
		ret = SelectEF(data_id, dataLen);
		if (ret != 1) {
			throw new PkiException("select data file fail, errorCode=" + ret);
		} else if (dataLen[0] < offset) {
			throw new PkiException("offset too big.");
		} else if (dataLen[0] < inData.length + offset) {
			throw new PkiException("data too long");
		}

		ret = writeBinaryFile(offset, inData);
		if (ret != 1) {
			throw new PkiException("write data file fail. errorCode=" + ret);
		}
	}

	/**
	 * Order: parse rights (null means a bad security string), select DF 0x6f11, require the EF to
	 * be absent, create it, then add its index record. Only a select result of -7 counts as
	 * absent.
	 */
	public void HT_createData(int file_id, String security, int file_len) throws PkiException {
		HaikeyFileInfo stFileInfo = HT_GetFileInfo(file_id, file_len, security);
		if (stFileInfo == null) {
			throw new PkiException("file mode error.");
		}

		int ret = SelectDF(0x6f11);
		if (ret != 1) {
			throw new PkiException("select df fail. fid : 0x6f11");
		}

		ret = SelectEF(file_id, new int[1]);
		if (ret == 1) {
			throw new PkiException("file exist");
		} else if (ret != -7) {
			throw new PkiException("select file error. errorCode=" + ret);
		}
		ret = HT_CreateDataFile(stFileInfo);
		if (ret != 1) {
			throw new PkiException("create file error. errorCode=" + ret);
		}

		ret = HT_AddDataFileInfo(stFileInfo);
		if (ret != 1) {
			throw new PkiException("add file error. errorCode=" + ret);
		}
	}

	/**
	 * P2 is 0x2a for type 1 and 0x6d for type 2, the same mapping verifyPwd and getPwdRetryNumber
	 * use; any non-9000 status returns the password-error code.
	 */
	public int changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException {
		if (pwdType != 2 && pwdType != 1) {
			throw new PkiException("pwd type error");
		}

		int ret = SelectDF(0x3f00);
		if (ret != 1) {
			return ret;
		}

		byte[] oPwdBuffer = PinCode(oldPwd);
		byte[] nPwdBuffer = PinCode(newPwd);
		byte[] send = new byte[18];
		send[0] = (byte) 0x80;
		send[1] = (byte) 0x5e;
		send[2] = (byte) 0x01;
		if (pwdType == 1) {
			send[3] = (byte) 0x2a;
		} else {
			send[3] = (byte) 0x6d;
		}
		// 13 data bytes: the first 6 of the old PinCode result, 0xff, then the first 6 of the new
		// one.
		send[4] = 13;
		System.arraycopy(oPwdBuffer, 0, send, 5, 6);
		send[11] = (byte) 0xff;
		System.arraycopy(nPwdBuffer, 0, send, 12, 6);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, send));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			} else {
				return CryptoConstant.BELRERIX_PKI_PWD_ERROR;
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
	}

	/**
	 * The transport's connect signals success with 0. The first command returns the display
	 * serial, length in byte 1 and text from byte 2; the second (P2 1, Le 8) returns the hex
	 * serial kept in m_sn. Each failure path disconnects first, so the caller gets 1 with both
	 * serials set or a closed link.
	 */
	public int connectDevice() throws PkiException {
		int connect = Keyinterface.connect(m_mac, m_ctx);
		if (connect != 0) {
			return 0;
		} else {
			try {
				byte[] apdu = new byte[] { (byte) 0x80, (byte) 0x85, 0x00, 0x00, 0x40 };
				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
				if (RespApduString == null || RespApduString.length() < 4) {
					Keyinterface.disConnect();
					throw new PkiException("transmit apdu fail."); //通信失败.
				} else if (!RespApduString.endsWith("9000")) {
					Keyinterface.disConnect();
					return 0;
				}
				byte[] recv = Util.fromHex(RespApduString);
				byte length = recv[1];
				// A length of zero, above 20 or running past the response ends the connection with
				// 0.
				if (length <= 20 && length != 0) {
					if (length + 2 > recv.length) {
						Keyinterface.disConnect();
						return 0;
					} else {
						m_snDisplay = new String(recv, 2, length);
						apdu[0] = (byte) 0x80;
						apdu[1] = (byte) 0xca;
						apdu[2] = 0;
						apdu[3] = 1; //key id = 1
						apdu[4] = 8;
						RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
						if (RespApduString == null || RespApduString.length() < 4) {
							Keyinterface.disConnect();
							throw new PkiException("transmit apdu fail."); //通信失败.
						} else if (!RespApduString.endsWith("9000")) {
							Keyinterface.disConnect();
							return 0;
						} else {
							m_sn = RespApduString.substring(0, RespApduString.length() - 4);
							return 1;
						}
					}
				} else {
					Keyinterface.disConnect();
					return 0;
				}
			} catch(Exception e) {
				Keyinterface.disConnect();
				throw new PkiException(e.getMessage()); //不确定异常.
			}
		}
	}

	public void disconnectDevice() {
		Keyinterface.disConnect();
	}

	/**
	 * Compares name with the names getKeypairName builds, signing name before encryption name in
	 * each slot; returns the first match or null. Works only after getDeviceInfo filled the slots.
	 */
	public HaikeyContainer findContainer(String name) {
		for (int i = 0; i < 8; ++i) {
			if (m_containers[i] == null) {
				continue;
			}
			String sign_key_name = getKeypairName(m_containers[i], true);
			if (sign_key_name != null && name.equals(sign_key_name)) {
				return m_containers[i];
			}
			String enc_key_name = getKeypairName(m_containers[i], false);
			if (enc_key_name != null && name.equals(enc_key_name)) {
				return m_containers[i];
			}
		}
		return null;
	}

	/**
	 * Keys are getKeypairName strings, so a certificate is listed only when its public key was
	 * also loaded; two containers yielding the same name leave the later slot's certificate.
	 */
	public HashMap<String, Certificate> getCerts() throws PkiException {
		HashMap<String, Certificate> mCerts = new HashMap<String, Certificate>();
		for (int i = 0; i < 8; ++i) {
			if (m_containers[i] == null || m_containers[i].m_valid == 0) {
				continue;
			}
			String name = getKeypairName(m_containers[i], true);
			if (name != null) {
				if (m_containers[i].m_signCertificate != null) {
					mCerts.put(name, new Certificate(m_containers[i].m_signCertificate));
				}
			}
			name = getKeypairName(m_containers[i], false);
			if (name != null) {
				if (m_containers[i].m_encCertificate != null) {
					mCerts.put(name, new Certificate(m_containers[i].m_encCertificate));
				}
			}
		}
		return mCerts;
	}

	/**
	 * Selects DF 0x3f00, then loads all containers; call it after connectDevice and before
	 * findContainer, getCerts or any key operation.
	 */
	public int getDeviceInfo() throws PkiException {
		if (SelectDF(0x3f00) != 1) {
			return 0;
		} else {
			return GetAllContainers();
		}
	}

	/**
	 * Format label#ALGO_bits#S or #E: label "abc" with a 256-bit SM2 encryption key gives
	 * "abc#SM2_256#E". Null for an invalid container or a public key that was not loaded.
	 */
	public String getKeypairName(HaikeyContainer container, boolean signKey) {
		if (container.m_valid == 0) {
			return null;
		}
		if (signKey) {
			if (container.m_signPubkey == null) {
				return null;
			}
			String algoName;
			if (container.m_algo == 1) {
				algoName = container.m_label + "#RSA_" + container.m_bits + "#S";
			} else {
				algoName = container.m_label + "#SM2_" + container.m_bits + "#S";
			}
			return algoName;
		} else {
			if (container.m_encPubkey == null) {
				return null;
			}
			String algoName;
			if (container.m_algo == 1) {
				algoName = container.m_label + "#RSA_" + container.m_bits + "#E";
			} else {
				algoName = container.m_label + "#SM2_" + container.m_bits + "#E";
			}
			return algoName;
		}
	}

	/**
	 * P1 is 0x2a for type 1 and 0x6d for type 2. Returns the first response byte as a signed
	 * value, or -1 when the select fails or the status is not 9000.
	 */
	public int getPwdRetryNumber(int pwdType) throws PkiException {
		if (pwdType != 2 && pwdType != 1) {
			throw new PkiException("pwd type error");
		}

		if (SelectDF(0x3f00) != 1) {
			return -1;
		}
		byte[] apdu = new byte[] { (byte) 0x80, (byte) 0xca, 0x2a, 0x00, 0x01 };
		if (pwdType == 2) {
			apdu[2] = 0x6d;
		}
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				byte[] recv = Util.fromHex(RespApduString);
				return recv[0];
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
		return -1;
	}

	public String getSerialNumber() {
		return m_sn;
	}

	// 返回值 1:操作成功 0:失败 -8:没有足够的权限.
	public int rsaOperation(HaikeyContainer container, boolean signKey, byte[] inData, byte[] outData, int[] outLen) throws PkiException {
		// Private keys are addressed as 0x7f30+index (sign) or 0x7f60+index (encrypt), and the
		// matching public key must be loaded. Input must be 128 bytes for 1024-bit or 256 for
		// 2048-bit keys, else 0. With outData null only outLen is set, to the input length, and
		// nothing is sent.
		int keyIndex;
		if (signKey) {
			keyIndex = 0x7f30 + container.m_index;
			if (container.m_signPubkey == null) {
				return 0;
			}
		} else {
			keyIndex = 0x7f60 + container.m_index;
			if (container.m_encPubkey == null) {
				return 0;
			}
		}

		byte[] apdu;
		// 1024-bit uses class 0x80 with the one-byte length 0x80 (128); 2048-bit uses class 0x90
		// with the 3-byte length 00 01 00 (256).
		if (container.m_bits == 1024) {
			if (inData.length != 128) {
				return 0;
			}
			apdu = new byte[5 + inData.length];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0xc6;
			apdu[3] = (byte) (keyIndex & 0x000000ff);
			apdu[2] = (byte) ((keyIndex & 0x0000ff00) >> 8);
			apdu[4] = (byte) 0x80;
			System.arraycopy(inData, 0, apdu, 5, 128);
		} else if (container.m_bits == 2048) {
			if (inData.length != 256) {
				return 0;
			}

			apdu = new byte[7 + inData.length];
			apdu[0] = (byte) 0x90;
			apdu[1] = (byte) 0xc6;
			apdu[3] = (byte) (keyIndex & 0x000000ff);
			apdu[2] = (byte) ((keyIndex & 0x0000ff00) >> 8);
			apdu[4] = 0x00;
			apdu[5] = 1;
			apdu[6] = 0x00;
			System.arraycopy(inData, 0, apdu, 7, 256);
		} else {
			return 0;
		}

		if (outData == null) {
			outLen[0] = inData.length;
			return 1;
		} else {
			// DF 0x6f04 is selected just before sending, since the key files are addressed inside
			// it.
			if (SelectDF(0x6f04) != 1) {
				return 0;
			}
			try {
				String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
				if (RespApduString == null || RespApduString.length() < 4) {
					throw new PkiException("transmit apdu fail."); //通信失败.
				} else if (RespApduString.endsWith("9000")) {
					byte[] recv = Util.fromHex(RespApduString);
					System.arraycopy(recv, 0, outData, 0, recv.length - 2);
					outLen[0] = recv.length - 2;
					return 1;
				} else if (RespApduString.endsWith("6982")) {
					return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //权限错误.
				}
			} catch(Exception e) {
				throw new PkiException(e.getMessage()); //不确定异常.
			}
		}
		return 0;
	}

	/**
	 * Same key addressing and size-query rule as rsaOperation. Input must be 97..240 bytes and the
	 * reported size is inData.length - 97, so 129 bytes report 32; 240 also keeps the length in
	 * the one-byte field.
	 */
	public int sm2Decrypt(HaikeyContainer container, boolean signKey, byte[] inData, byte[] outData, int[] outLen) throws PkiException {
		int keyIndex;
		if (signKey) {
			keyIndex = 0x7f30 + container.m_index;
			if (container.m_signPubkey == null) {
				return 0;
			}
		} else {
			keyIndex = 0x7f60 + container.m_index;
			if (container.m_encPubkey == null) {
				return 0;
			}
		}

		if (inData.length < 97 || inData.length > 240) {
			return 0;
		}

		if (outData == null) {
			outLen[0] = inData.length - 97;
			return 1;
		}

		if (SelectDF(0x6f04) != 1) {
			return 0;
		}
		byte[] apdu = new byte[5 + inData.length];
		apdu[0] = (byte) 0xe0;
		apdu[1] = 6;
		apdu[3] = (byte) (keyIndex & 0x000000ff);
		apdu[2] = (byte) ((keyIndex & 0x0000ff00) >> 8);
		apdu[4] = (byte) (inData.length & 0x000000ff);
		System.arraycopy(inData, 0, apdu, 5, inData.length);

		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				byte[] recv = Util.fromHex(RespApduString);
				System.arraycopy(recv, 0, outData, 0, recv.length - 2);
				outLen[0] = recv.length - 2;
				return 1;
			} else if (RespApduString.endsWith("6982")) {
				return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //权限错误.
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}

		return 0;
	}

	/**
	 * Signs with the key at 0x7f30+index. The size query reports 80, above the 72-byte maximum
	 * encodeECCSignature produces for 32-byte r and s.
	 */
	public int sm2Sign(HaikeyContainer container, byte[] inData, byte[] outData, int[] outLen) throws PkiException {
		int keyIndex = 0x7f30 + container.m_index;
		if (container.m_signPubkey == null) {
			return 0;
		}

		if (outData == null) {
			outLen[0] = 80;
			return 1;
		}

		if (SelectDF(0x6f04) != 1) {
			return 0;
		}

		byte[] apdu = new byte[5 + inData.length];
		apdu[0] = (byte) 0xe0;
		apdu[1] = 3;
		apdu[3] = (byte) (keyIndex & 0x000000ff);
		apdu[2] = (byte) ((keyIndex & 0x0000ff00) >> 8);
		// Only the low byte of inData.length is sent, so the input is expected to fit in 255
		// bytes.
		apdu[4] = (byte) (inData.length & 0x000000ff);
		System.arraycopy(inData, 0, apdu, 5, inData.length);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, apdu));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("6982")) {
				return CryptoConstant.BELRERIX_PKI_ACCESSDENIED; //权限错误.
			} else if (!RespApduString.endsWith("9000")) {
				return 0;
			}
			// The first 64 response bytes are r then s, re-encoded as DER; outData must hold the
			// encoded length.
			byte[] sig = Util.fromHex(RespApduString);
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(sig, 0, r, 0, 32);
			System.arraycopy(sig, 32, s, 0, 32);
			sig = encodeECCSignature(r, s);
			System.arraycopy(sig, 0, outData, 0, sig.length);
			outLen[0] = sig.length;
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}

		return 1;
	}

	/**
	 * The type-2 password must verify first, and any other verify result is returned as is. The
	 * new PIN occupies bytes 11..16, the last 6 of the 12-byte data field.
	 */
	public int unlockPwd(String oldPwd, String newPwd) throws PkiException {
		int ret = verifyPwd(2, oldPwd);
		if (ret != 1) {
			return ret;
		}
		int ret_count = getUserPinMaxTryCount();

		byte[] nPwdBuffer = PinCode(newPwd);
		byte[] send = new byte[] { (byte) 0x80, (byte) 0xd4, 0x00, 0x00, 12, 0x2a, (byte) 0x8a, 0x01, (byte) 0xaa, 0x0f, (byte) 0x3f, 0, 0, 0, 0, 0, 0
		};

		// A try count of 1..15 goes into both nibbles of byte 8, so 6 gives 0x66; otherwise,
		// including -1 from a failed read, the preset 0xaa stays.
		if (ret_count >= 1 && ret_count <= 15) {
			send[8] = (byte) ((ret_count << 4) | ret_count);
		}
		System.arraycopy(nPwdBuffer, 0, send, 11, 6);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, send));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			} else {
				return CryptoConstant.BELRERIX_PKI_PWD_ERROR; //修改口令失败.
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
	}

	/**
	 * Selects DF 0x3f00, then sends 8 bytes of PinEnc(PinCode(pwd)) with class 0x84 and P2 0x2a
	 * for type 1 or 0x6d for type 2. Needs m_sn from connectDevice; any non-9000 status returns
	 * the password-error code.
	 */
	public int verifyPwd(int pwdType, String pwd) throws PkiException {
		if (pwdType != 2 && pwdType != 1) {
			throw new PkiException("pwd type error");
		}

		int ret = SelectDF(0x3f00);
		if (ret != 1) {
			return ret;
		}
		byte[] pwdBuffer = PinEnc(PinCode(pwd));
		byte[] send = new byte[13];
		send[0] = (byte) 0x84;
		send[1] = 0x20;
		send[2] = 0;
		if (pwdType == 1) {
			send[3] = 0x2a;
		} else {
			send[3] = 0x6d;
		}
		send[4] = 8;
		System.arraycopy(pwdBuffer, 0, send, 5, 8);
		try {
			String RespApduString = Keyinterface.Transmit(Util.toHex(true, send));
			if (RespApduString == null || RespApduString.length() < 4) {
				throw new PkiException("transmit apdu fail."); //通信失败.
			} else if (RespApduString.endsWith("9000")) {
				return 1;
			} else {
				return CryptoConstant.BELRERIX_PKI_PWD_ERROR;
			}
		} catch(Exception e) {
			throw new PkiException(e.getMessage()); //不确定异常.
		}
	}
}
