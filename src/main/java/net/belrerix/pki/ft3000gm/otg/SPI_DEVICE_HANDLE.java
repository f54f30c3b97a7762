/*
 * Drives a token device by building command APDUs and sending them through an OtgCosToken, then
 * reading the two trailing status bytes of each response. GetDeviceInfo must run first: it selects
 * the directory, reads the 800-byte master file into m_sn, m_label and eight m_containers records,
 * and builds keypair handles from those records. The Device* methods check their arguments, call
 * selectDF, re-verify the cached user PIN through verifyPwd, then send commands for key
 * generation, certificates, signing, decryption, session keys, symmetric blocks and data files.
 * The login flag, cached PIN, container mirror and keypair list are shared public fields that
 * these calls read and update. Int results mostly use 1 for success, 0 for failure and -8 for
 * status 6982, while others throw PkiException.
 */
package net.belrerix.pki.ft3000gm.otg;

import java.util.Arrays;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;

public class SPI_DEVICE_HANDLE {
	/**
	 * Transport that every command goes through; the constructor sets it and nothing here changes
	 * it afterwards.
	 */
	private OtgCosToken otgCosToken = null;
	int m_deviceType;

	/**
	 * Filled by GetDeviceInfo from master file bytes 0 to 63; DeviceGetSerialNumber returns the
	 * bytes before the first zero.
	 */
	public byte[] m_sn = new byte[64];
	/**
	 * Filled from master file bytes 64 to 127; DeviceGetLabel converts all 64 bytes, trailing
	 * zeros included.
	 */
	public byte[] m_label = new byte[64];
	/**
	 * GetDeviceInfo resets it to 1, getAllKeypairInfo adds one per handle it creates, and
	 * DeviceGetKeypair adds one per successful lookup; nothing shown decrements it.
	 */
	public int m_refCount = 0;
	/**
	 * Set to 1 after a user PIN verify, change or unlock succeeds and back to 0 when one fails;
	 * protected operations refuse to proceed while it is 0.
	 */
	public int m_isLogin = 0;
	/**
	 * Last user PIN that the device accepted; protected operations pass it back into verifyPwd
	 * right before their own command, and failures reset it to an empty string.
	 */
	public String m_pwd = "";

	/**
	 * Mirror of the eight 76-byte container records stored at offset 128 of the master file; slots
	 * stay null until getAllContainerInfo fills all eight.
	 */
	public Container[] m_containers = new Container[8];

	/**
	 * Sixteen is eight containers times one signing and one encryption keypair each, the most
	 * getAllKeypairInfo can produce.
	 */
	final private int KEYPAIR_COUNT_MAX = 16;
	public int m_keypairCount = 0;
	/**
	 * getAllKeypairInfo packs handles from slot 0 using m_keypairCount as the next index,
	 * DeviceGenerateKeypair uses the first null slot, and DeviceGetKeypair skips null slots when
	 * counting.
	 */
	public SPI_KEYPAIR_HANDLE[] m_keypairs = new SPI_KEYPAIR_HANDLE[KEYPAIR_COUNT_MAX];

	/**
	 * Allocated length of m_hashs; addHash grows it in steps of 64, and GetDeviceInfo resets it
	 * with the array.
	 */
	public int m_hashAllocCount = 0;
	/**
	 * Number of live entries at the front of m_hashs; addHash appends at this index and removeHash
	 * shifts entries down and decrements it.
	 */
	public int m_hashCount = 0;
	public SPI_HASH_HANDLE[] m_hashs = null;

	/**
	 * Same bookkeeping as the hash list, kept by addCipher and removeCipher for m_ciphers.
	 */
	public int m_cipherAllocCount = 0;
	public int m_cipherCount = 0;
	public SPI_CIPHER_HANDLE[] m_ciphers = null;

	// 证书文件ID起始值
	private int CERTIFICATE_INDEX_START = 12288;
	// 容器文件ID起始值
	private int CONTAINER_INDEX_START = 16384;
	// 数据文件SID起始值
	private int DATA_INDEX_START = 25;
	// 容器文件大小
	private int CONTAINER_LENGTH_MAX = 10240;
	// 主目录文件ID
	private int MASTER_FILE_ID = 0xF0FF;
	// 主目录文件长度
	private int MASTER_FILE_LEN = 800;
	// 容器信息大小
	private int CONTAINER_INFO_LENGTH = 76;

	/**
	 * Stores the transport only; no command is sent until a method such as GetDeviceInfo runs.
	 */
	public SPI_DEVICE_HANDLE(OtgCosToken otgCosToken) {
		this.otgCosToken = otgCosToken;
	}

	/**
	 * Holder for the two byte arrays ReadPublicKeyRSA parses out of the device response and
	 * EncodePublicKeyRSA serialises.
	 */
	private class PublicKeyRSAParams {
		public byte[] n = null;
		public byte[] e = null;
	}

	/**
	 * Holder for the two 32-byte halves ReadPublicKeySM2 copies out of a 66-byte response.
	 */
	private class PublicKeySM2Params {
		public byte[] x = null;
		public byte[] y = null;
	}

	/**
	 * Forwards to OTGSend with the caller's response buffer and a timeout argument of 2000; the
	 * methods in this class all use transmitApdu instead.
	 */
	public int sendApdu(byte[] apdu, byte[] response, int nResponse) {
		return otgCosToken.OTGSend(apdu, response, nResponse, 2000);
	}

	/**
	 * Returns the raw response; every caller treats null as a transport failure and the last two
	 * bytes as the status word, with 90 00 meaning success.
	 */
	public byte[] transmitApdu(byte[] apdu) {
		return otgCosToken.OTGTransmitApdu(apdu, 2000);
	}

	/**
	 * Returns 1 when the session state was rebuilt, selectDF's -1 when directory selection fails,
	 * and 0 when the master file cannot be selected or read. Calling it again discards login
	 * state, hash and cipher lists and keypair handles.
	 */
	public int GetDeviceInfo() {
		int rv = 0;
		byte[] masterFileInfo, masterFileData, binContainerInfo;

		rv = selectDF();
		if (rv != 1) {
			return rv;
		}

		// Selecting the master file here makes it the target of the readBinaryFile call below,
		// which takes no file id.
		masterFileInfo = selectFile(MASTER_FILE_ID);
		if (masterFileInfo == null || masterFileInfo.length < 2
				|| masterFileInfo[masterFileInfo.length - 2] != (byte) (0x90 & 0xff)
				|| masterFileInfo[masterFileInfo.length - 1] != (byte) (0x00 & 0xff)) {
			return 0;
		}

		// 读主目录文件内容
		masterFileData = new byte[MASTER_FILE_LEN];
		// The 800 bytes hold the serial at 0, the label at 64, eight container records of 76 bytes
		// from 128 to 735, and a 64-byte file table from 736 that getDataIndex and
		// updateMasterFile use.
		rv = readBinaryFile(0, masterFileData, MASTER_FILE_LEN);
		if (rv != 1) {
			return 0;
		}

		// // 获得证书序列和接口卡名称
		System.arraycopy(masterFileData, 0, m_sn, 0, 64);
		System.arraycopy(masterFileData, 64, m_label, 0, 64);

		// // 获得设备和设备密钥对个数
		m_refCount = 1;
		// Resetting the count is required because getAllKeypairInfo appends at m_keypairCount.
		m_keypairCount = 0;

		m_isLogin = 0;

		// // 删除现有密钥对
		for (int i = 0; i < 8; ++i) {
			m_keypairs[i] = null;
		}

		// // 删除列表中的hashs
		m_hashAllocCount = 0;
		m_hashCount = 0;
		// Dropping the list makes the next addHash allocate a fresh 64-slot array.
		m_hashs = null;

		// // 删除列表中的ciphers
		m_cipherAllocCount = 0;
		m_cipherCount = 0;
		m_ciphers = null;

		// // 获取所有容器信息
		binContainerInfo = new byte[CONTAINER_INFO_LENGTH * 8];
		// 76 times 8 gives the 608 bytes of container records that start right after the label.
		System.arraycopy(masterFileData, 128, binContainerInfo, 0, CONTAINER_INFO_LENGTH * 8);
		// Containers must be parsed before getAllKeypairInfo, which reads every m_containers slot.
		getAllContainerInfo(binContainerInfo);

		// // 设置所有密钥对句柄
		getAllKeypairInfo();

		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 获取所有容器信息
	public void getAllContainerInfo(byte[] binContainerInfo) {
		// Replaces all eight Container objects from 76-byte records: byte 0 type, 1-2 container
		// id, 3 container sid, 4 sign key id, 5-6 sign certificate id, 7 its sid, 8 encryption key
		// id, 9-10 encryption certificate id, 11 its sid, and 12-75 the label. Two-byte ids are
		// big-endian, so bytes 40 01 give 16385.
		for (int i = 0; i < 8; ++i) {
			m_containers[i] = new Container();
			// Masking with 0xFF keeps each byte unsigned, so a stored 0xFF reads as 255 and not
			// -1, which the 0xFF absent-key test in GetKeypairInfo depends on.
			m_containers[i].m_type = binContainerInfo[i * CONTAINER_INFO_LENGTH + 0] & 0xFF;
			m_containers[i].m_container_id = ((binContainerInfo[i * CONTAINER_INFO_LENGTH + 1] << 8) & 0xFF00)
					| (binContainerInfo[i * CONTAINER_INFO_LENGTH + 2] & 0xFF);
			m_containers[i].m_container_sid = binContainerInfo[i * CONTAINER_INFO_LENGTH + 3] & 0xFF;

			m_containers[i].m_sign_keypair_id = binContainerInfo[i * CONTAINER_INFO_LENGTH + 4] & 0xFF;
			m_containers[i].m_sign_certificate_id = ((binContainerInfo[i * CONTAINER_INFO_LENGTH + 5] << 8) & 0xFF00)
					| (binContainerInfo[i * CONTAINER_INFO_LENGTH + 6] & 0xFF);
			m_containers[i].m_sign_certificate_sid = binContainerInfo[i * CONTAINER_INFO_LENGTH + 7] & 0xFF;

			m_containers[i].m_enc_keypair_id = binContainerInfo[i * CONTAINER_INFO_LENGTH + 8] & 0xFF;
			m_containers[i].m_enc_certificate_id = ((binContainerInfo[i * CONTAINER_INFO_LENGTH + 9] << 8) & 0xFF00)
					| (binContainerInfo[i * CONTAINER_INFO_LENGTH + 10] & 0xFF);
			m_containers[i].m_enc_certificate_sid = binContainerInfo[i * CONTAINER_INFO_LENGTH + 11] & 0xFF;

			System.arraycopy(binContainerInfo, i * CONTAINER_INFO_LENGTH + 12, m_containers[i].m_label, 0, 64);
		}
	}

	///////////////////////////////////////////////////////////////
	// 获取密钥对信息
	public void GetKeypairInfo(Container container, SPI_KEYPAIR_HANDLE kp_sign, SPI_KEYPAIR_HANDLE kp_enc) {
		// Fills the two caller-made handles from one container record and leaves both untouched
		// when either is null, the container type is 0, or the type is not one of the three it
		// maps. A key id of 0xFF means that key is absent, and a certificate id of 0xffff means no
		// certificate.
		if (kp_sign == null || kp_enc == null)
			return;
		if (container.m_type == 0)
			return;

		int alg = 0, bits = 0;

		// Type 17 becomes algo 1 with 1024 bits, 18 becomes algo 1 with 2048 bits, and 33 becomes
		// algo 4 with 256 bits; DeviceGenerateKeypair uses the same mapping in reverse.
		if (container.m_type == 17) {
			alg = 1;
			bits = 1024;
		} else if (container.m_type == 18) {
			alg = 1;
			bits = 2048;
		} else if (container.m_type == 33) {
			alg = 4;
			bits = 256;
		} else {
			return;
		}

		if (container.m_sign_keypair_id != 0xFF && kp_sign != null) {
			kp_sign.m_algo = alg;
			kp_sign.m_bits = bits;
			// Both handles get keytype 2 here; getAllKeypairInfo then sets the encryption handle
			// to 1.
			kp_sign.m_keytype = 2;
			kp_sign.m_hasCert = 0;
			if (container.m_sign_certificate_id != 0xffff)
				kp_sign.m_hasCert = 1;
			System.arraycopy(container.m_label, 0, kp_sign.m_label, 0, 64);
		}

		if (container.m_enc_keypair_id != 0xFF && kp_enc != null) {
			kp_enc.m_algo = alg;
			kp_enc.m_bits = bits;
			kp_enc.m_keytype = 2;
			kp_enc.m_hasCert = 0;
			if (container.m_enc_certificate_id != 0xffff)
				kp_enc.m_hasCert = 1;
			System.arraycopy(container.m_label, 0, kp_enc.m_label, 0, 64);
		}
	}

	///////////////////////////////////////////////////////////////
	// 获取所有密钥对信息并设置句柄
	public void getAllKeypairInfo() {
		// Builds two handles per container and keeps one only when GetKeypairInfo gave it a
		// nonzero m_bits, appending signing before encryption. For example, container 0 holding
		// only a signing key and container 2 holding both give slots 0, 1 and 2 with m_index 0, 2
		// and 2.
		for (int i = 0; i < 8; ++i) {
			SPI_KEYPAIR_HANDLE kp_sign = new SPI_KEYPAIR_HANDLE();
			SPI_KEYPAIR_HANDLE kp_enc = new SPI_KEYPAIR_HANDLE();

			GetKeypairInfo(m_containers[i], kp_sign, kp_enc);

			if (kp_sign.m_bits != 0) {
				// // 存在签名密钥对
				kp_sign.m_keytype = 2;
				kp_sign.m_index = i;
				kp_sign.m_device = this;

				// Appends at the running count, so GetDeviceInfo must have reset it to 0; with all
				// eight containers holding both keys the count reaches exactly 16.
				m_keypairs[m_keypairCount] = kp_sign;
				m_keypairCount++;
				m_refCount++;
			}

			if (kp_enc.m_bits != 0) {
				// // 存在加密密钥对
				kp_enc.m_keytype = 1;
				kp_enc.m_index = i;
				kp_enc.m_device = this;

				m_keypairs[m_keypairCount] = kp_enc;
				m_keypairCount++;
				m_refCount++;
			}
		}
	}

	///////////////////////////////////////////////////////////////
	// 添加散列句柄
	public int addHash(SPI_HASH_HANDLE handle) {
		// Returns 1 after appending the handle; the same handle can be added more than once since
		// no duplicate check is made. The first call allocates 64 null slots, and when the list is
		// full it copies into an array 64 longer, so the 65th handle triggers growth to 128 and is
		// stored at index 64.
		final int HASH_BLOCK_CNT = 64;
		// // 判断当前是否允许添加
		if (m_hashs == null) {
			m_hashAllocCount = HASH_BLOCK_CNT;
			m_hashCount = 0;
			m_hashs = new SPI_HASH_HANDLE[m_hashAllocCount];
			if (m_hashs == null) {
				return 0;
			}

			for (int i = 0; i < m_hashAllocCount; ++i) {
				m_hashs[i] = null;
			}
		}

		// Growth copies references only, so handles keep their identity and removeHash can still
		// find them by reference.
		if (m_hashAllocCount == m_hashCount) {
			int newAllocCount = m_hashAllocCount + HASH_BLOCK_CNT;

			SPI_HASH_HANDLE[] nlist = new SPI_HASH_HANDLE[newAllocCount];
			if (nlist.length == 0) {
				return 0;
			}

			int i = 0;
			for (i = 0; i < m_hashAllocCount; ++i) {
				nlist[i] = m_hashs[i];
			}
			for (i = m_hashAllocCount; i < newAllocCount; ++i) {
				nlist[i] = null;
			}

			m_hashs = nlist;
			m_hashAllocCount = newAllocCount;
		}

		// // 将句柄加入列表
		m_hashs[m_hashCount++] = handle;
		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 删除散列句柄
	public void removeHash(SPI_HASH_HANDLE handle) {
		// Removes only the first entry that is the same reference, shifting later entries down by
		// one to keep order; does nothing when the list is null or the handle is absent.
		if (m_hashs == null) {
			return;
		}

		for (int i = 0; i < m_hashCount; ++i) {
			if (m_hashs[i] == handle) {
				for (int j = i; j < m_hashCount - 1; ++j) {
					m_hashs[j] = m_hashs[j + 1];
				}
				--m_hashCount;
				return;
			}
		}
	}

	///////////////////////////////////////////////////////////////
	// 添加密码算法句柄
	public int addCipher(SPI_CIPHER_HANDLE handle) {
		// Same growth scheme as addHash, in blocks of 64; a zero-length array is also treated as
		// unallocated and replaced.
		final int CIPHER_BLOCK_CNT = 64;
		// // 判断当前是否允许添加
		if (m_ciphers == null || m_ciphers.length == 0) {
			m_cipherAllocCount = CIPHER_BLOCK_CNT;
			m_cipherCount = 0;
			m_ciphers = new SPI_CIPHER_HANDLE[m_cipherAllocCount];
			if (m_ciphers == null || m_ciphers.length == 0) {
				return 0;
			}

			for (int i = 0; i < m_cipherAllocCount; ++i) {
				m_ciphers[i] = null;
			}
		}

		if (m_cipherAllocCount == m_cipherCount) {
			int newAllocCount = m_cipherAllocCount + CIPHER_BLOCK_CNT;

			SPI_CIPHER_HANDLE[] nlist = new SPI_CIPHER_HANDLE[newAllocCount];
			if (nlist.length == 0) {
				return 0;
			}

			int i = 0;
			for (i = 0; i < m_cipherAllocCount; ++i) {
				nlist[i] = m_ciphers[i];
			}
			for (i = m_cipherAllocCount; i < newAllocCount; ++i) {
				nlist[i] = null;
			}

			m_ciphers = nlist;
			m_cipherAllocCount = newAllocCount;
		}

		// // 将句柄加入列表
		m_ciphers[m_cipherCount++] = handle;
		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 删除密码算法句柄
	public void removeCipher(SPI_CIPHER_HANDLE handle) {
		// Same removal as removeHash: first reference match, later entries shifted down, order
		// preserved.
		if (m_ciphers == null) {
			return;
		}

		for (int i = 0; i < m_cipherCount; ++i) {
			if (m_ciphers[i] == handle) {
				for (int j = i; j < m_cipherCount - 1; ++j) {
					m_ciphers[j] = m_ciphers[j + 1];
				}
				--m_cipherCount;
				return;
			}
		}
	}

	///////////////////////////////////////////////////////////////
	public int hasFile(int fid) {
		// Returns 1 only when selecting fid answers with status 90 00, 0 for a null, short or
		// other response.
		byte[] rspFile = null;

		rspFile = selectFile(fid);
		if (rspFile == null || rspFile.length < 2) {
			return 0;
		}
		if (rspFile[rspFile.length - 2] != (byte) (0x90 & 0xFF) || rspFile[rspFile.length - 1] != (byte) (0x00 & 0xFF)) {
			return 0;
		}

		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 选择文件
	public byte[] selectFile(int fid) {
		byte[] rsp = null;
		// Seven-byte select command carrying fid big-endian in its last two bytes; the byte casts
		// keep only the low 16 bits, so 0xF0FF becomes F0 FF. The raw response, including null,
		// goes back to the caller.
		byte[] sc = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) (fid >> 8), (byte) fid};

		rsp = transmitApdu(sc);
		return rsp;
	}

	///////////////////////////////////////////////////////////////
	// 删除文件
	public int deleteFile(int fid) {
		byte[] rsp = null;

		// Returns 1 on status 90 00, -8 on 69 82, -6 on 69 85 and 0 otherwise; DeleteContainer and
		// DeviceDeleteData rely on this mapping.
		byte[] sc = {(byte) 0x80, (byte) 0xE4, 0x00, 0x00, 0x02, (byte) (fid >> 8), (byte) fid};

		rsp = transmitApdu(sc);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}

		if (rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == (byte) 0x00) {
			return 1;
		} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			return -8;
		} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x85) {
			return -6;
		} else {
			return 0;
		}
	}

	///////////////////////////////////////////////////////////////
	// 选择根目录下数据文件
	public int selectDF() {
		// Selects 0x3F00 and then 0x1F01, and both must answer 90 00 for a result of 1, otherwise
		// -1. Device* methods call it again when they finish, returning the device to this
		// directory after selecting other files.
		byte[] rspFile = null;
		int DF_NAME = 0x3f00;
		int MAIN_DF_NAME = 0x1f01;

		rspFile = selectFile(DF_NAME);
		if (rspFile == null || rspFile.length < 2) {
			return -1;
		}
		if (rspFile[rspFile.length - 2] != (byte) (0x90 & 0xFF) || rspFile[rspFile.length - 1] != (byte) (0x00 & 0xFF)) {
			return -1;
		}

		rspFile = selectFile(MAIN_DF_NAME);
		if (rspFile == null || rspFile.length < 2) {
			return -1;
		}
		if (rspFile[rspFile.length - 2] != (byte) (0x90 & 0xFF) || rspFile[rspFile.length - 1] != (byte) (0x00 & 0xFF)) {
			return -1;
		}

		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 密钥算法支持检查
	public int isSupportPublicKeyAlgo(int algo, byte[] parameters) {
		// Algo 16 returns 1 with no parameter check. For algo 64 the first four parameter bytes
		// are read big-endian and must equal 0x7000; decodeint returns 0 for null or short input,
		// so those cases return 0, as does every other algo.
		int algId = 0;

		if (algo == 16) {
			return 1;
		}

		if (algo == 64) {
			algId = decodeint(parameters, 0);
			if (algId == 0) {
				return 0;
			}
			if (algId == 0x7000) {
				return 1;
			}
			return 0;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 生成密钥对
	public int generateKeypair(int index, int bits) {
		// Bits other than 256, 1024 or 2048 return 0 before anything is sent; a response of 90 00
		// gives 1 and 69 82 gives -8.
		int keypairKind = 0;
		int ret = 0;
		byte[] rsp = null;

		int sid = index + 1;
		int kid = sid * 2 - 1;

		// // 生成密钥对
		if (bits == 256) {
			keypairKind = 0x19;
		} else if (bits == 1024 || bits == 2048) {
			keypairKind = 0x29;
		} else {
			return 0;
		}

		// 生成
		{
			byte[] sc = {};

			rsp = transmitApdu(sc);
			if (rsp == null || rsp.length < 2) {
				return 0;
			}

			if (rsp[rsp.length - 2] == (byte) (0x90 & 0xFF) && rsp[rsp.length - 1] == (byte) (0x00 & 0xFF)) {
				ret = 1;
			} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
				return -8;
			}
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////
	// 产生RSA密钥对
	private int GenerateKeypair(int index, int bits) {
		// Sends one 16-byte command: the header with Lc 0x0B, then eleven data bytes of bits
		// big-endian, container sid, key id, key kind and six fixed bytes. For index 0 and 2048
		// bits the data starts 08 00 01 01 29. Returns 1 on 90 00, -8 on 69 82, otherwise 0.
		int keypairKind = 0;
		byte[] apdu = new byte[16];
		byte[] rsp = null;

		int dwIndex = 0;

		int sid = index + 1;
		// 2*sid-1 is the signing key id that UpdateContainer later records for this container.
		int kid = sid * 2 - 1;

		// // 生成密钥对
		if (bits == 256) {
			keypairKind = 0x19;
		} else if (bits == 1024 || bits == 2048) {
			keypairKind = 0x29;
		} else {
			return 0;
		}

		{
			byte[] sc = {0x00, 0x46, 0x00, 0x00, 0x0B};

			System.arraycopy(sc, dwIndex, apdu, 0, 5);
			dwIndex += 5;

			apdu[dwIndex++] = (byte) ((bits >> 8) & 0xff);
			apdu[dwIndex++] = (byte) (bits & 0xff);
			apdu[dwIndex++] = (byte) (sid & 0xff);
			apdu[dwIndex++] = (byte) (kid & 0xff);
			apdu[dwIndex++] = (byte) (keypairKind & 0xff);

			apdu[dwIndex++] = 0x10;
			apdu[dwIndex++] = 0x10;
			apdu[dwIndex++] = 0x31;
			apdu[dwIndex++] = 0x31;
			apdu[dwIndex++] = (byte) (0xff & 0xff);
			apdu[dwIndex++] = 0x31;
		}
		rsp = transmitApdu(apdu);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}

		if (rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == (byte) 0x00) {
			return 1;
		} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			return -8;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 创建容器文件
	private int CreateContainer(int index, byte[] label) {
		// Creates the container file at CONTAINER_INDEX_START + index + 1, so index 2 gives 16387.
		// The 88-byte command has Lc 0x53, which is 83 data bytes: fid, size 10240 (28 00), three
		// bytes ending in the sid, ten access-right bytes, two zero bytes and a 64-byte label, so
		// label must hold at least 64 bytes.
		int sid = index + 1;
		int fid = CONTAINER_INDEX_START + sid;
		byte[] apdu = new byte[88];
		byte[] sc = {(byte) 0x80, (byte) 0xE0, 0x02, 0x00, 0x53};
		byte[] right = {0x10, 0x31, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10};
		byte[] rsp = null;

		System.arraycopy(sc, 0, apdu, 0, 5);

		apdu[5] = (byte) ((fid >> 8) & 0xff);
		apdu[6] = (byte) (fid & 0xff);
		apdu[7] = (byte) ((CONTAINER_LENGTH_MAX >> 8) & 0xff);
		apdu[8] = (byte) (CONTAINER_LENGTH_MAX & 0xff);
		apdu[9] = 0x10;
		apdu[10] = 0x00;
		apdu[11] = (byte) (sid & 0xff);

		System.arraycopy(right, 0, apdu, 12, 10);
		apdu[22] = 0x00;
		apdu[23] = 0x00;

		System.arraycopy(label, 0, apdu, 24, 64);

		rsp = transmitApdu(apdu);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		// Combines the two status bytes into one int, so 69 82 becomes 0x6982.
		int rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
			return 1;
		} else if (rv == 0x6982) {
			return -8;
		} else if (rv == 0x6985) {
			return -6;
		}

		return 0;
	}

	// 删除容器文件
	private int DeleteContainer(int index) {
		// Uses the same fid formula as CreateContainer, so both address the same file for a given
		// index.
		return deleteFile(CONTAINER_INDEX_START + index + 1);
	}

	// 查找可用的容器位置，同名容器已存在时返回-1
	private int GetEmptyContainerPos(byte[] label) {
		// Compares whole 64-byte label arrays, so callers must pass a zero-padded 64-byte label as
		// DeviceGenerateKeypair does. A matching label anywhere returns -1 even when a free slot
		// was seen earlier; otherwise the first slot with type 0 is returned, or -1 if none is
		// free.
		int pos = -1;

		for (int i = 0; i < 8; ++i) {
			if (Arrays.equals(label, m_containers[i].m_label)) {
				return -1;
			}
			if (pos == -1 && m_containers[i].m_type == 0) {
				pos = i;
			}
		}

		return pos;
	}

	///////////////////////////////////////////////////////////////
	// 更新容器信息并写入主目录文件
	private int UpdateContainer(int index, int type, byte[] label, int signKeypair, int signCert, int encKeypair,
			int encCert) throws PkiException {
		// Passing -1 for type, label or any of the four key and certificate flags leaves that
		// field alone; any other value derives the id from index, not from the value passed. For
		// index 1: sid 2, sign key id 3, encryption key id 4, sign certificate 12291 with sid 10,
		// encryption certificate 12292 with sid 18.
		int sid = index + 1;
		int encKid = sid * 2;
		int signKid = encKid - 1;
		byte[] info = new byte[CONTAINER_INFO_LENGTH];

		m_containers[index].m_container_id = CONTAINER_INDEX_START + index + 1;
		m_containers[index].m_container_sid = sid;

		if (type != -1) {
			m_containers[index].m_type = type;
		}
		if (label != null) {
			System.arraycopy(label, 0, m_containers[index].m_label, 0, 64);
		}
		if (signKeypair != -1) {
			m_containers[index].m_sign_keypair_id = signKid;
		}
		if (signCert != -1) {
			m_containers[index].m_sign_certificate_id = CERTIFICATE_INDEX_START + signKid;
			m_containers[index].m_sign_certificate_sid = sid + 8;
		}
		if (encKeypair != -1) {
			m_containers[index].m_enc_keypair_id = encKid;
		}
		if (encCert != -1) {
			m_containers[index].m_enc_certificate_id = CERTIFICATE_INDEX_START + encKid;
			m_containers[index].m_enc_certificate_sid = sid + 16;
		}

		info[0] = (byte) (m_containers[index].m_type & 0xff);
		info[1] = (byte) ((m_containers[index].m_container_id >> 8) & 0xff);
		info[2] = (byte) (m_containers[index].m_container_id & 0xff);
		info[3] = (byte) (m_containers[index].m_container_sid & 0xff);
		info[4] = (byte) (m_containers[index].m_sign_keypair_id & 0xff);
		info[5] = (byte) ((m_containers[index].m_sign_certificate_id >> 8) & 0xff);
		info[6] = (byte) (m_containers[index].m_sign_certificate_id & 0xff);
		info[7] = (byte) (m_containers[index].m_sign_certificate_sid & 0xff);
		info[8] = (byte) (m_containers[index].m_enc_keypair_id & 0xff);
		info[9] = (byte) ((m_containers[index].m_enc_certificate_id >> 8) & 0xff);
		info[10] = (byte) (m_containers[index].m_enc_certificate_id & 0xff);
		info[11] = (byte) (m_containers[index].m_enc_certificate_sid & 0xff);
		// The label argument, not the stored one, is written into the record, and both callers
		// pass a 64-byte label here.
		System.arraycopy(label, 0, info, 12, 64);

		// 容器信息位于主目录文件偏移128处
		int offset = index * CONTAINER_INFO_LENGTH + 128;
		// Besides checking the size, this selects the master file, which the following
		// writeBinaryFile call writes into since it takes no file id.
		if (getBinaryFileLength(MASTER_FILE_ID) != MASTER_FILE_LEN) {
			return 0;
		}

		return writeBinaryFile(offset, info, CONTAINER_INFO_LENGTH);
	}

	// 删除RSA密钥对
	public int deleteRSAKeypair(int isSign, int index) {
		// Sends an 84 D4 command with extended length whose data is an 11-byte key description
		// followed by a zero-filled key area. Key kind is 0x22 for encryption and 0x29 for
		// signing. Type 17 gives keyLen 580, so Lc is 591 (02 4F) and the command is 598 bytes.
		// Types other than 17 and 18 return 1 without sending.
		int sid = m_containers[index].m_container_sid;
		byte[] keyInfo = new byte[11];
		int kid;
		int keypairKind;

		if (isSign == 0) {
			kid = m_containers[index].m_enc_keypair_id;
			keypairKind = 0x22;
		} else {
			kid = m_containers[index].m_sign_keypair_id;
			keypairKind = 0x29;
		}

		int bits;
		int keyLen;
		if (m_containers[index].m_type == 17) {
			bits = 1024;
			keyLen = 580;
		} else if (m_containers[index].m_type == 18) {
			bits = 2048;
			keyLen = 1156;
		} else {
			return 1;
		}

		keyInfo[0] = (byte) ((bits >> 8) & 0xff);
		keyInfo[1] = (byte) (bits & 0xff);
		keyInfo[2] = (byte) (sid & 0xff);
		keyInfo[3] = (byte) (kid & 0xff);
		keyInfo[4] = (byte) (keypairKind & 0xff);
		keyInfo[5] = 0x10;
		keyInfo[6] = 0x10;
		keyInfo[7] = 0x31;
		keyInfo[8] = 0x31;
		keyInfo[9] = (byte) 0xff;
		keyInfo[10] = 0x31;

		// The length is 7 header bytes plus 11 description bytes plus keyLen, so apdu[18] onward
		// is the key area where four bytes are then set.
		byte[] apdu = new byte[keyLen + 18];
		Arrays.fill(apdu, (byte) 0);
		apdu[0] = (byte) 0x84;
		apdu[1] = (byte) 0xD4;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		int lc = keyLen + 11;
		apdu[5] = (byte) ((lc >> 8) & 0xff);
		apdu[6] = (byte) (lc & 0xff);
		System.arraycopy(keyInfo, 0, apdu, 7, 11);
		apdu[18] = 0x01;
		apdu[19] = 0x00;
		apdu[20] = 0x01;
		apdu[21] = 0x00;

		byte[] rsp = transmitApdu(apdu);
		if (rsp != null && rsp.length >= 2) {
			int rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);
			if (rv == 0x6982) {
				return -8;
			}
			if (rv == 0x9000) {
				return 1;
			}
		}

		return 0;
	}

	// 删除SM2密钥对
	public int deleteSM2Keypair(int isSign, int index) {
		// Same command as deleteRSAKeypair with a short 112-byte form: Lc 0x6B is 107 data bytes,
		// the description carries fixed bits 01 00, kind 0x12 for encryption and 0x19 for signing,
		// and the rest stays zero.
		int sid = m_containers[index].m_container_sid;
		byte[] keyInfo = new byte[11];
		int kid;
		int keypairKind;

		if (isSign == 0) {
			kid = m_containers[index].m_enc_keypair_id;
			keypairKind = 0x12;
		} else {
			kid = m_containers[index].m_sign_keypair_id;
			keypairKind = 0x19;
		}

		keyInfo[0] = (byte) 0x01;
		keyInfo[1] = (byte) 0x00;
		keyInfo[2] = (byte) (sid & 0xff);
		keyInfo[3] = (byte) (kid & 0xff);
		keyInfo[4] = (byte) (keypairKind & 0xff);
		keyInfo[5] = 0x10;
		keyInfo[6] = 0x10;
		keyInfo[7] = 0x31;
		keyInfo[8] = 0x31;
		keyInfo[9] = (byte) 0xff;
		keyInfo[10] = 0x31;

		byte[] apdu = new byte[112];
		Arrays.fill(apdu, (byte) 0);
		apdu[0] = (byte) 0x84;
		apdu[1] = (byte) 0xD4;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x6B;
		System.arraycopy(keyInfo, 0, apdu, 5, 11);

		byte[] rsp = transmitApdu(apdu);
		if (rsp != null && rsp.length >= 2) {
			int rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);
			if (rv == 0x6982) {
				return -8;
			}
			if (rv == 0x9000) {
				return 1;
			}
		}

		return 0;
	}

	// 读取RSA公钥
	public PublicKeyRSAParams ReadPublicKeyRSA(int index, int onSign) {
		// Command class is 0x80 with the sid in its low five bits; P1 is 0x2A and P2 is key id
		// 2*sid for the encryption key, or 0x29 and 2*sid-1 when onSign is 1. The response must
		// carry tag 0x45 and a one-byte length, then tag 0x4e at 2+e_len, then a two-byte length
		// at 2+e_len+2 and the data from 2+e_len+4. Returns null on any status or tag mismatch.
		PublicKeyRSAParams Pubkey = null;
		int sid = 0;
		byte[] apdu = new byte[5];
		int dwIndex = 0;
		byte[] rsp = null;
		int kid = 0;
		int n_len = 0;
		int e_len = 0;
		int cmd = 0x2A;

		sid = index + 1;
		kid = sid * 2;

		if (onSign == 1) {
			cmd = 0x29;
			kid--;
		}

		apdu[dwIndex++] = (byte) (0x80 | (sid & 0x1f));
		apdu[dwIndex++] = (byte) (0xe6);
		apdu[dwIndex++] = (byte) (cmd & 0xff);
		apdu[dwIndex++] = (byte) (kid & 0xff);
		apdu[dwIndex++] = (byte) (0x00);

		rsp = transmitApdu(apdu);

		if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
				|| rsp[rsp.length - 1] != (byte) 0x00) {
			return null;
		}

		if (rsp[0] != 0x45) {
			return null;
		}

		e_len = rsp[1] & 0xff;
		if (rsp[2 + e_len] != 0x4e) {
			return null;
		}

		Pubkey = new PublicKeyRSAParams();
		Pubkey.e = new byte[e_len];

		for (int i = 0; i < e_len; ++i) {
			// Bytes are copied in reverse, so with e_len 3 response bytes 2, 3 and 4 land in e as
			// 4, 3, 2.
			Pubkey.e[i] = rsp[2 + e_len - 1 - i];
		}

		// The byte at 2+e_len+1 sits between the tag and the length and is not read.
		n_len = ((rsp[2 + e_len + 2] << 8) & 0xFF00) | (rsp[2 + e_len + 3] & 0xFF);

		Pubkey.n = new byte[n_len];

		for (int i = 0; i < n_len; ++i) {
			Pubkey.n[i] = rsp[2 + e_len + 4 + n_len - 1 - i];
		}

		return Pubkey;
	}

	// 读取EC公钥
	public PublicKeySM2Params ReadPublicKeySM2(int index, int onSign) {
		// Uses the ReadPublicKeyRSA command layout with P1 0x1A for encryption or 0x19 for
		// signing, and accepts only a 66-byte response: 32 bytes for x, 32 for y and two status
		// bytes, copied in order without reversal.
		PublicKeySM2Params Pubkey = null;
		int sid = 0;
		byte[] apdu = {};
		byte[] rsp = null;
		int kid = 0;
		int cmd = 0x1A;

		sid = index + 1;
		kid = sid * 2;

		if (onSign == 1) {
			cmd = 0x19;
			kid--;
		}
		apdu = new byte[] {(byte) (0x80 | (sid & 0x1f)), (byte) 0xE6, (byte) cmd, (byte) kid, 0x00};

		rsp = transmitApdu(apdu);

		if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
				|| rsp[rsp.length - 1] != (byte) 0x00) {
			return null;
		}

		if (rsp.length != 66) {
			return null;
		}

		Pubkey = new PublicKeySM2Params();
		Pubkey.x = new byte[32];
		Pubkey.y = new byte[32];

		System.arraycopy(rsp, 0, Pubkey.x, 0, 32);
		System.arraycopy(rsp, 32, Pubkey.y, 0, 32);

		return Pubkey;
	}

	///////////////////////////////////////////////////////////////
	// 编码SM2公钥
	private byte[] EncodePublicKeyECC(byte[] x, byte[] y, int eccType) {
		// Layout is the 8-byte "_PUBKEY_" marker, the value 4, a payload length, eccType, a 0x04
		// prefix byte, x and y, with ints written big-endian by int2buf. The payload length counts
		// eccType, the prefix and both coordinates, so 32-byte x and y give 69 and an 85-byte
		// result.
		int totalLength = 8 + 4 + 4 + 4 + 1 + x.length + y.length;
		byte[] encodePublicKey = new byte[totalLength];
		int dwIndex = 0;

		System.arraycopy("_PUBKEY_".getBytes(), 0, encodePublicKey, dwIndex, 8);
		dwIndex += 8;
		System.arraycopy(int2buf(4), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;
		System.arraycopy(int2buf(5 + x.length + y.length), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;
		System.arraycopy(int2buf(eccType), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;

		encodePublicKey[dwIndex++] = 0x04;
		System.arraycopy(x, 0, encodePublicKey, dwIndex, x.length);
		dwIndex += x.length;
		System.arraycopy(y, 0, encodePublicKey, dwIndex, y.length);
		dwIndex += y.length;

		return encodePublicKey;
	}

	///////////////////////////////////////////////////////////////
	// 编码RSA公钥
	private byte[] EncodePublicKeyRSA(byte[] n, byte[] e) {
		// Layout is "_PUBKEY_", the value 1, a payload length of 8 plus both arrays, then each
		// array preceded by its 4-byte length. With a 128-byte n and a 3-byte e the length field
		// is 139 and the result 155 bytes.
		int totalLength = 8 + 4 + 4 + 4 + n.length + 4 + e.length;
		byte[] encodePublicKey = new byte[totalLength];
		int dwIndex = 0;

		System.arraycopy("_PUBKEY_".getBytes(), 0, encodePublicKey, dwIndex, 8);
		dwIndex += 8;
		System.arraycopy(int2buf(1), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;
		System.arraycopy(int2buf(8 + n.length + e.length), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;

		System.arraycopy(int2buf(n.length), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;
		System.arraycopy(n, 0, encodePublicKey, dwIndex, n.length);
		dwIndex += n.length;
		System.arraycopy(int2buf(e.length), 0, encodePublicKey, dwIndex, 4);
		dwIndex += 4;
		System.arraycopy(e, 0, encodePublicKey, dwIndex, e.length);
		dwIndex += e.length;

		return encodePublicKey;
	}

	/**
	 * Big-endian four bytes, so 260 becomes 00 00 01 04.
	 */
	private byte[] int2buf(int data) {
		return new byte[] {(byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
	}

	// ECB模式加解密
	public byte[] DES_ECB(int encrypt, int algo, byte[] key, byte[] input) {
		Cipher cipher = new Cipher(algo);

		try {
			cipher.setKey(key);
			cipher.setPadding(1);
			if (encrypt != 0) {
				cipher.init(true);
			} else {
				cipher.init(false);
			}

			return cipher.cipher(input);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cipher.free();
		}

		return new byte[0];
	}

	/**
	 * Reads a big-endian int at offset; null input, fewer than 4 bytes, or a range past the end
	 * return 0, which cannot be told apart from a stored zero.
	 */
	public int decodeint(byte[] input, int offset) {
		if (input == null || input.length < 4)
			return 0;
		if (offset + 4 > input.length)
			return 0;

		return ((input[offset] << 24) & 0xFF000000) | ((input[offset + 1] << 16) & 0x00FF0000)
				| ((input[offset + 2] << 8) & 0x0000FF00) | (input[offset + 3] & 0x000000FF);
	}

	/**
	 * Writes 30, total length, then two 02-tagged integers; a value whose first byte has its high
	 * bit set gets a leading zero and a length one larger. Only single-byte lengths are written,
	 * so the result stays under 128 bytes. A 32-byte r and a 33-byte s give a length byte of 69
	 * and 71 bytes out.
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) {
		byte[] encoded = new byte[128];
		int dwIndex = 0;

		encoded[dwIndex++] = 0x30; // 签名
		encoded[dwIndex++] = 0;
		encoded[dwIndex++] = 0x02; // 整数
		if ((r[0] & 0x80) == 0) {
			encoded[dwIndex++] = (byte) (r.length & 0xFF);
		} else {
			encoded[dwIndex++] = (byte) ((r.length + 1) & 0xFF);
			encoded[dwIndex++] = 0;
		}
		System.arraycopy(r, 0, encoded, dwIndex, r.length);
		dwIndex += r.length;

		encoded[dwIndex++] = 0x02; // 整数
		if ((s[0] & 0x80) == 0) {
			encoded[dwIndex++] = (byte) (s.length & 0xFF);
		} else {
			encoded[dwIndex++] = (byte) ((s.length + 1) & 0xFF);
			encoded[dwIndex++] = 0;
		}
		System.arraycopy(s, 0, encoded, dwIndex, s.length);
		dwIndex += s.length;

		// The sequence length is only known after both integers are written, so it is filled in
		// afterwards; the 2 excludes the tag and length bytes.
		encoded[1] = (byte) ((dwIndex - 2) & 0xFF);

		byte[] signature = new byte[dwIndex];
		System.arraycopy(encoded, 0, signature, 0, dwIndex);

		return signature;
	}

	// RSA签名
	public byte[] signRSA(int m_index, byte[] binToSign) throws PkiException {
		// Data under 256 bytes uses a short Lc of length+4, otherwise a zero byte plus a two-byte
		// Lc; the four extra bytes are 0x80, the container sid, the signing key id and 0x21. A
		// 35-byte input gives Lc 39 and a 44-byte command. Returns the response without its
		// status; 69 82 throws AccessDeniedException and other failures throw PkiException.
		byte[] cmd = null;
		byte[] rsp = null;
		int dwIndex = 0;

		if (binToSign.length < 256) {
			cmd = new byte[binToSign.length + 9];

			cmd[dwIndex++] = (byte) 0x00;
			cmd[dwIndex++] = (byte) 0x2A;
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) 0x86;

			cmd[dwIndex++] = (byte) ((binToSign.length + 4) & 0xFF);
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_container_sid & 0xFF);
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_sign_keypair_id & 0xFF);
			cmd[dwIndex++] = (byte) 0x21;
		} else {
			cmd = new byte[binToSign.length + 11];

			cmd[dwIndex++] = (byte) 0x00;
			cmd[dwIndex++] = (byte) 0x2A;
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) 0x86;

			cmd[dwIndex++] = (byte) ((0x00) & 0xFF);
			cmd[dwIndex++] = (byte) (((binToSign.length + 4) >> 8) & 0xFF);
			cmd[dwIndex++] = (byte) ((binToSign.length + 4) & 0xFF);
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_container_sid & 0xFF);
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_sign_keypair_id & 0xFF);
			cmd[dwIndex++] = (byte) 0x21;
		}
		System.arraycopy(binToSign, 0, cmd, dwIndex, binToSign.length);
		dwIndex += binToSign.length;

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length < 2) {
			throw new PkiException("signature fail.");
		}

		if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			throw new AccessDeniedException("permission denied.");
		} else if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
		} else {
			throw new PkiException("signature fail.");
		}

		byte[] signature = new byte[rsp.length - 2];
		System.arraycopy(rsp, 0, signature, 0, rsp.length - 2);
		return signature;
	}

	// SM2签名
	public byte[] signSM2(int m_index, byte[] binToSign) throws PkiException {
		// Sends three commands in order and stops at the first failure: 00 22 F3 00, then 00 2A 90
		// 81 carrying the data with a one-byte length, then 00 2A 9E 00 with 42, container sid,
		// signing key id and 11. The last must return exactly 66 bytes: 32 for r, 32 for s and the
		// status.
		byte[] cmd = null;
		byte[] rsp = null;
		byte[] sc = {0x00, 0x22, (byte) 0xF3, 0x00};

		rsp = transmitApdu(sc);
		if (rsp == null || rsp.length < 2) {
			throw new PkiException("signatrue fail.");
		}
		if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
			throw new PkiException("signatrue fail.");
		}

		int dwIndex = 0;
		cmd = new byte[binToSign.length + 5];

		cmd[dwIndex++] = (byte) 0x00;
		cmd[dwIndex++] = (byte) 0x2A;
		cmd[dwIndex++] = (byte) 0x90;
		cmd[dwIndex++] = (byte) 0x81;

		cmd[dwIndex++] = (byte) (binToSign.length & 0xFF);
		System.arraycopy(binToSign, 0, cmd, dwIndex, binToSign.length);
		dwIndex += binToSign.length;

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length < 2) {
			throw new PkiException("signatrue fail.");
		}
		if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
			throw new PkiException("signatrue fail.");
		}

		cmd = new byte[] { (byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x00, (byte) (0x04 & 0xFF),

				(byte) (0x42 & 0xFF),
				(byte) (m_containers[m_index].m_container_sid & 0xFF),
				(byte) (m_containers[m_index].m_sign_keypair_id & 0xFF),
				(byte) 0x11 };

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length != 66) {
			throw new PkiException("signatrue fail.");
		}

		if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			throw new AccessDeniedException("permission denied");
		} else if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
		} else {
			throw new PkiException("signatrue fail.");
		}

		byte[] r = new byte[32];
		System.arraycopy(rsp, 0, r, 0, 32);
		byte[] s = new byte[32];
		System.arraycopy(rsp, 32, s, 0, 32);

		// BigInteger(1, ...) reads each half as unsigned and toByteArray gives its shortest signed
		// form: r starting with 0x80 becomes 33 bytes with a leading zero, and r starting 00 7F
		// becomes 31 bytes.
		return encodeECCSignature(new java.math.BigInteger(1, r).toByteArray(), new java.math.BigInteger(1, s).toByteArray());
	}

	// RSA解密
	public byte[] decryptRSA(int flags, int m_index, int keyId, byte[] cipher) throws PkiException {
		// The four extra data bytes are 0x82, container sid, keyId and 0x22. A 128-byte cipher
		// gives Lc 132 in a 137-byte command; a 256-byte cipher needs the extended form with Lc 01
		// 04 in a 267-byte command.
		byte[] cmd = null;
		byte[] rsp = null;
		int dwIndex = 0;

		if (cipher.length + 4 < 256) {
			cmd = new byte[cipher.length + 9];

			cmd[dwIndex++] = (byte) 0x00;
			cmd[dwIndex++] = (byte) 0x2A;
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) 0x86;

			cmd[dwIndex++] = (byte) ((cipher.length + 4) & 0xFF);
			cmd[dwIndex++] = (byte) 0x82;
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_container_sid & 0xFF);
			cmd[dwIndex++] = (byte) (keyId & 0xFF);
			cmd[dwIndex++] = (byte) 0x22;
			System.arraycopy(cipher, 0, cmd, dwIndex, cipher.length);
			dwIndex += cipher.length;
		} else {
			cmd = new byte[cipher.length + 11];

			cmd[dwIndex++] = (byte) 0x00;
			cmd[dwIndex++] = (byte) 0x2A;
			cmd[dwIndex++] = (byte) 0x80;
			cmd[dwIndex++] = (byte) 0x86;

			cmd[dwIndex++] = (byte) (0x00 & 0xFF);
			cmd[dwIndex++] = (byte) (((cipher.length + 4) >> 8) & 0xFF);
			cmd[dwIndex++] = (byte) ((cipher.length + 4) & 0xFF);
			cmd[dwIndex++] = (byte) 0x82;
			cmd[dwIndex++] = (byte) (m_containers[m_index].m_container_sid & 0xFF);
			cmd[dwIndex++] = (byte) (keyId & 0xFF);
			cmd[dwIndex++] = (byte) 0x22;
			System.arraycopy(cipher, 0, cmd, dwIndex, cipher.length);
			dwIndex += cipher.length;
		}

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length < 2) {
			throw new PkiException("rsa decrypt fail.");
		}

		if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			throw new AccessDeniedException("Permission denied");
		} else if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
		} else {
			throw new PkiException("rsa decrypt fail.");
		}

		int start = 0;

		// 无填充时直接返回
		if (flags == 48) {
			byte[] plainData = new byte[rsp.length - 2];
			System.arraycopy(rsp, 0, plainData, 0, rsp.length - 2);
			return plainData;
		}

		// 按PKCS#1去掉填充
		if (rsp[0] == 0 && rsp[1] == 2) {
			for (start = 2; rsp[start] != 0; ++start) {
			}
		}
		++start;

		byte[] plainData = new byte[rsp.length - 2 - start];
		System.arraycopy(rsp, start, plainData, 0, rsp.length - 2 - start);

		return plainData;
	}

	// SM2解密
	public byte[] decryptSM2(int m_index, int keyId, byte[] cipher) throws PkiException {
		byte[] cmd = null;
		byte[] rsp = null;
		int dwIndex = 0;

		if (cipher.length < 96 + 1) {
			throw new PkiException("cipher format error.");
		}
		if (cipher[0] != 4) {
			throw new PkiException("cipher format error.");
		}
		if (cipher.length + 4 > 0xFF) {
			throw new PkiException("cipher format error.");
		}

		cmd = new byte[cipher.length + 9];
		cmd[dwIndex++] = (byte) 0x00;
		cmd[dwIndex++] = (byte) 0x2A;
		cmd[dwIndex++] = (byte) 0x80;
		cmd[dwIndex++] = (byte) 0x86;

		cmd[dwIndex++] = (byte) ((cipher.length + 4) & 0xFF);
		cmd[dwIndex++] = (byte) 0x83;
		cmd[dwIndex++] = (byte) (m_containers[m_index].m_container_sid & 0xFF);
		cmd[dwIndex++] = (byte) (keyId & 0xFF);
		cmd[dwIndex++] = (byte) 0x12;

		// C1X C1Y
		System.arraycopy(cipher, 0, cmd, dwIndex, 65);
		dwIndex += 65;

		// Hash(C3)
		System.arraycopy(cipher, cipher.length - 32, cmd, dwIndex, 32);
		dwIndex += 32;

		// C2
		System.arraycopy(cipher, 65, cmd, dwIndex, cipher.length - 65 - 32);
		dwIndex += cipher.length - 65 - 32;

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length < 2) {
			throw new PkiException("sm2 decrypt fail.");
		}

		if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			throw new AccessDeniedException("Permission denied");
		} else if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
		} else {
			throw new PkiException("sm2 decrypt fail.");
		}

		byte[] plainData = new byte[rsp.length - 2];
		System.arraycopy(rsp, 0, plainData, 0, rsp.length - 2);
		return plainData;
	}

	// 获取证书文件长度
	public int getCertificateLegnth(int fid) {
		// Selects fid and needs at least four response bytes ending 90 00; the header test rejects
		// only when byte 0 is not 0x6F and byte 1 is not 0x05 together. Then reads the 2-byte
		// big-endian prefix that DeviceInstallCertificate writes: 03 2A gives 810, 00 00 gives 0,
		// failures give -1.
		byte[] rsp = null;
		int length = 0;
		byte[] binLength = null;

		// // 选择文件
		rsp = selectFile(fid);
		if (rsp == null || rsp.length < 4) {
			return -1;
		}
		if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
			return -1;
		}
		if (rsp[0] != 0x6F && rsp[1] != 0x05) {
			return -1;
		}

		// 获取证书长度

		binLength = new byte[2];
		int rv = readBinaryFile(0, binLength, binLength.length);
		if (rv != 1) {
			return -1;
		}

		if (binLength[0] == 0 && binLength[1] == 0) {
			// // 未写证书
			return 0;
		}
		length = ((binLength[0] << 8) & 0xFF00) | (binLength[1] & 0xFF);
		return length;
	}

	///////////////////////////////////////////////////////////////
	// 写证书文件
	private int writeCertificate(int fid, int sid, byte[] cert) {
		// Writes cert to file fid in 1024-byte pieces, each command carrying fid and sid before
		// the data, so Lc is the piece length plus 3. A 1500-byte file sends one extended command
		// with Lc 04 03 at offset 0, then 476 bytes with Lc 479 at offset 1024 (P1 04, P2 00).
		// Returns 1 or 0.
		int rtimes = cert.length / 1024;
		int left_len = cert.length % 1024;
		int nWrite = 0;
		int offset = 0;
		byte[] apdu;
		byte[] rsp;

		for (; nWrite < rtimes; nWrite++) {
			apdu = new byte[1034];
			apdu[0] = 0x00;
			apdu[1] = (byte) 0xD6;
			// Masking with 0x7f clears the top bit of P1 for every offset.
			apdu[2] = (byte) ((offset >> 8) & 0x7f);
			apdu[3] = (byte) (offset & 0xff);
			apdu[4] = 0x00;
			apdu[5] = (byte) 0x04;
			apdu[6] = (byte) 0x03;
			apdu[7] = (byte) ((fid >> 8) & 0xff);
			apdu[8] = (byte) (fid & 0xff);
			apdu[9] = (byte) (sid & 0xff);
			System.arraycopy(cert, nWrite * 1024, apdu, 10, 1024);

			rsp = transmitApdu(apdu);
			if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
					|| rsp[rsp.length - 1] != (byte) 0x00) {
				return 0;
			}
			offset += 1024;
		}

		// 剩余数据
		if (left_len > 0) {
			int lc = left_len + 3;
			int dataIndex;
			// The remainder uses a one-byte Lc when data plus the three id bytes is under 256,
			// otherwise a zero byte and a two-byte Lc, which moves the data start from 8 to 10.
			if (lc < 256) {
				apdu = new byte[left_len + 8];
				apdu[0] = 0x00;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) ((offset >> 8) & 0x7f);
				apdu[3] = (byte) (offset & 0xff);
				apdu[4] = (byte) (lc & 0xff);
				apdu[5] = (byte) ((fid >> 8) & 0xff);
				apdu[6] = (byte) (fid & 0xff);
				apdu[7] = (byte) (sid & 0xff);
				dataIndex = 8;
			} else {
				apdu = new byte[left_len + 10];
				apdu[0] = 0x00;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) ((offset >> 8) & 0x7f);
				apdu[3] = (byte) (offset & 0xff);
				apdu[4] = 0x00;
				apdu[5] = (byte) ((lc >> 8) & 0xff);
				apdu[6] = (byte) (lc & 0xff);
				apdu[7] = (byte) ((fid >> 8) & 0xff);
				apdu[8] = (byte) (fid & 0xff);
				apdu[9] = (byte) (sid & 0xff);
				dataIndex = 10;
			}
			System.arraycopy(cert, nWrite * 1024, apdu, dataIndex, left_len);

			rsp = transmitApdu(apdu);
			if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
					|| rsp[rsp.length - 1] != (byte) 0x00) {
				return 0;
			}
		}

		return 1;
	}

	// 计算MD5
	public byte[] calculateHashMD5(byte[] data) {
		Hash hash = null;
		try {
			hash = new Hash(4096);

			hash.update(data, 0, data.length);
			return hash.doFinal();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			hash.free();
		}
		return new byte[0];
	}

	/**
	 * Copies len bytes only when both arrays are non-empty and both ranges fit; returns false
	 * without copying otherwise.
	 */
	private boolean copyBytes(byte[] srcBuf, int offset, byte[] dstBuf, int index, int len) {
		if (srcBuf == null || srcBuf.length == 0) {
			return false;
		}
		if (dstBuf == null || dstBuf.length == 0) {
			return false;
		}
		if (srcBuf.length < offset + len || dstBuf.length < index + len) {
			return false;
		}
		int i = 0;
		for (i = 0; i < len; i++) {
			dstBuf[index + i] = srcBuf[offset + i];
		}
		return true;
	}

	/**
	 * False also comes back for null, empty or too-short buffers, so it does not only mean the
	 * ranges differ; len 0 on non-empty buffers gives true.
	 */
	boolean compareBytes(byte[] buf1, int offset1, byte[] buf2, int offset2, int len) {
		if (buf1 == null || buf2 == null || buf1.length == 0 || buf2.length == 0 || buf1.length < len + offset1
				|| buf2.length < len + offset2) {
			return false;
		}

		byte[] tmp1 = new byte[len];
		System.arraycopy(buf1, offset1, tmp1, 0, len);
		byte[] tmp2 = new byte[len];
		System.arraycopy(buf2, offset2, tmp2, 0, len);

		return Arrays.equals(tmp1, tmp2);
	}

	/**
	 * Asks the device for random bytes with 00 84 00 00 and an Le byte that is 0x08 only when len
	 * is 8, otherwise 0x00. Each whole 256-byte block needs a response of exactly 256 bytes plus
	 * status; the remainder takes its first bytes from one more response. Len 300 uses one full
	 * block, then 44 bytes of the next reply. Returns null on failure.
	 */
	private byte[] generateRandom(int len) {
		byte[] buffer = new byte[len];
		final int MAX_PACKET = 256;
		int rtimes, left_len, dwIndex = 0;
		byte[] sc = {0x00, (byte) 0x84, 0x00, 0x00, 0x00}, rsp;

		rtimes = len / MAX_PACKET;
		left_len = len % MAX_PACKET;

		// 请求8字节随机数
		if (len == 8) {
			sc[4] = 0x08;
		}

		while (dwIndex < rtimes) {
			rsp = transmitApdu(sc);

			if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
					|| rsp[rsp.length - 1] != (byte) 0x00) {
				return null;
			} else if (rsp.length - 2 != MAX_PACKET) {
				return null;
			}

			System.arraycopy(rsp, 0, buffer, dwIndex * MAX_PACKET, rsp.length - 2);
			dwIndex++;
		}

		if (left_len > 0) {
			rsp = transmitApdu(sc);

			if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
					|| rsp[rsp.length - 1] != (byte) 0x00) {
				return null;
			}

			System.arraycopy(rsp, 0, buffer, dwIndex * MAX_PACKET, left_len);
		}

		return buffer;
	}

	// 外部认证主目录密钥
	public int authMasterKeyDF() {
		// Fetches an 8-byte challenge (the response must be exactly 10 bytes with 90 00), encrypts
		// it with DES_ECB and a 24-byte key built in the method, and sends the result with 00 82
		// 01 00 08. Returns 1 or 0; verifyPwd, changePwd and unlockPwd each call it first and stop
		// if it fails.
		byte[] key = null;
		byte[] sc = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		byte[] rsp = null;
		byte[] rand8 = null;

		rsp = transmitApdu(sc);

		if (rsp == null || rsp.length != 10 || rsp[rsp.length - 2] != (byte) 0x90
				|| rsp[rsp.length - 1] != (byte) 0x00) {
			return 0;
		}

		rand8 = new byte[8];

		System.arraycopy(rsp, 0, rand8, 0, 8);

		key = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C,
				0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18};

		rand8 = DES_ECB(1, 3 << 22, key, rand8);

		// The key bytes are overwritten as soon as the encryption is done; the variable is then
		// reused to build the command.
		java.util.Arrays.fill(key, (byte) 0x00);

		if (rand8.length == 0) {
			return 0;
		}

		key = new byte[rand8.length + 5];

		key[0] = (byte) 0x00;
		key[1] = (byte) 0x82;
		key[2] = (byte) 0x01;
		key[3] = (byte) 0x00;
		key[4] = (byte) 0x08;

		System.arraycopy(rand8, 0, key, 5, rand8.length);

		rsp = transmitApdu(key);

		if (rsp == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90
				|| rsp[rsp.length - 1] != (byte) 0x00) {
			return 0;
		}

		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 修改PIN/PUK
	int changePwd(int cls, byte[] oldpwd, byte[] newpwd) {
		// cls 1 uses P2 0x0B and cls 2 uses P2 0x04. The key is the 16-byte digest of oldpwd
		// followed by its first 8 bytes again, and the 24 encrypted bytes are 8 random bytes
		// followed by the digest of newpwd, giving a 29-byte command. Returns 1, -5 for statuses
		// 63C0 to 63CF, or 0; only cls 1 updates m_isLogin and m_pwd.
		int dwIndex = 0;
		int dwLen = 0;
		int rv = 0;
		byte[] rsp = null;
		byte[] sc = null;
		byte[] rand = null;
		byte[] hash_oldpwd = null;
		byte[] hash_newpwd = null;
		byte[] key = null;

		// 认证主目录密钥
		if (authMasterKeyDF() != 1) {
			return 0;
		}

		// 计算oldpwd hash值
		hash_oldpwd = calculateHashMD5(oldpwd);

		if (hash_oldpwd == null || hash_oldpwd.length != 16) {
			return 0;
		}

		// 计算newpwd hash值
		hash_newpwd = calculateHashMD5(newpwd);
		if (hash_newpwd == null || hash_newpwd.length != 16) {
			return 0;
		}

		// 产生随机数
		rand = generateRandom(8);
		if (rand == null || rand.length != 8) {
			return 0;
		}

		// 计算密钥
		key = new byte[24];
		// Digest bytes h0..h15 become key h0..h15 h0..h7, filling all 24 bytes.
		System.arraycopy(hash_oldpwd, 0, key, 0, 16);
		System.arraycopy(hash_oldpwd, 0, key, 16, 8);

		// 加密数据
		byte[] data = new byte[24];
		System.arraycopy(rand, 0, data, 0, 8);
		System.arraycopy(hash_newpwd, 0, data, 8, 16);

		data = DES_ECB(1, 3 << 22, key, data);
		if (data == null || data.length != 24) {
			return 0;
		}

		byte[] scData = new byte[29];
		dwIndex = 0;
		{
			sc = new byte[] { (byte) 0x00, (byte) 0x24, (byte) 0x00, (byte) 0x0b };
			System.arraycopy(sc, dwIndex, scData, dwIndex, sc.length);
			dwIndex += sc.length;
		}
		// Lc
		dwLen = data.length;
		scData[dwIndex++] = (byte) (dwLen & 0xFF);
		if (cls == 2) {
			// After the Lc byte dwIndex is 5, so index 3, which is P2, changes from 0x0B to 0x04.
			scData[dwIndex - 2] = (byte) 0x04; // p1=00; p2=04
		}

		// Data
		System.arraycopy(data, 0, scData, dwIndex, data.length);
		dwIndex += data.length;

		rsp = transmitApdu(scData);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
			if (cls == 1) {
				this.m_isLogin = 1;
				this.m_pwd = new String(newpwd);
			}
			return 1;
		}

		if (cls == 1) {
			this.m_isLogin = 0;
			this.m_pwd = "";
		}

		// 63C0 to 63CF is the family whose low nibble DeviceGetPwdRetryNum returns as a count; any
		// other failure gives 0.
		if (rv <= 0x63CF && rv >= 0x63C0) {
			return -5;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 解锁PIN
	int unlockPwd(byte[] puk, byte[] newpwd) {
		byte[] key = null;
		byte p1 = 0x00;
		byte p2 = 0x00;
		int rv = 0;
		byte[] hash_puk = null;
		byte[] hash_newpwd = null;
		byte[] rand = null;
		byte[] cmd = null;
		byte[] rsp = null;
		int dwIndex = 0;

		if (authMasterKeyDF() != 1) {
			return 0;
		}

		// 计算puk hash值
		hash_puk = calculateHashMD5(puk);
		if (hash_puk == null || hash_puk.length != 16) {
			return 0;
		}

		// 计算newpwd hash值
		hash_newpwd = calculateHashMD5(newpwd);
		if (hash_newpwd == null || hash_newpwd.length != 16) {
			return 0;
		}
		// 产生随机数
		rand = generateRandom(8);
		if (rand == null || rand.length != 8) {
			return 0;
		}

		// 计算密钥
		key = new byte[24];
		System.arraycopy(hash_puk, 0, key, 0, hash_puk.length);
		System.arraycopy(hash_puk, 0, key, hash_puk.length, 8);

		byte[] data = new byte[24];
		int tmp = 0;

		System.arraycopy(rand, 0, data, tmp, rand.length);
		tmp += rand.length;
		System.arraycopy(hash_newpwd, 0, data, tmp, hash_newpwd.length);
		tmp += hash_newpwd.length;

		// 加密数据
		data = DES_ECB(1, 3 << 22, key, data);
		if (data == null || data.length != 24) {
			return 0;
		}

		cmd = new byte[29];
		dwIndex = 0;

		{ // [1]CLA
			cmd[dwIndex++] = (byte) (0x00 & 0xFF);

			// 2INS
			cmd[dwIndex++] = (byte) (0x2C & 0xFF);

			// 3p1
			cmd[dwIndex++] = (byte) (p1 & 0xFF);

			// 4p2
			cmd[dwIndex++] = (byte) (p2 & 0xFF);
		}
		// Lc
		cmd[dwIndex++] = (byte) (data.length & 0xFF);

		// Data
		System.arraycopy(data, 0, cmd, dwIndex, data.length);
		dwIndex += data.length;

		// Login state is cleared before the command goes out, so every return after this point
		// other than success leaves m_isLogin at 0.
		m_isLogin = 0;
		m_pwd = "";

		rsp = transmitApdu(cmd);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
			// // 记录PWD
			m_isLogin = 1;
			m_pwd = new String(newpwd);
			return 1;
		}

		if (rv <= 0x63CF && rv >= 0x63C0) {
			return -5;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 验证PIN
	int verifyPwd(int cls, byte[] pwd) {
		// Builds the 24-byte key from the digest of pwd as changePwd does, encrypts 8 random bytes
		// with it and sends a 13-byte command with Lc 8: 00 20 00 00 for cls 1, 00 2C 02 00 for
		// any other cls. Returns 1, -5 for statuses 63C0 to 63CF, otherwise 0.
		byte[] key = null;
		byte[] cmd = null;
		byte[] rsp = null;
		int rv = 0;
		byte[] random = null;
		byte[] hash_pwd = null;
		byte[] cipher = null;

		// // 认证主目录密钥
		if (authMasterKeyDF() != 1) {
			return 0;
		}

		// 计算pwd hash值
		hash_pwd = calculateHashMD5(pwd);
		if (hash_pwd == null || hash_pwd.length != 16) {
			return 0;
		}
		// // 拼接形成密钥
		// // 前16字节为hash_pwd，后8字节为hash_pwd前8字节
		key = new byte[24];
		System.arraycopy(hash_pwd, 0, key, 0, 16);
		System.arraycopy(hash_pwd, 0, key, 16, 8);

		// // 产生8字节随机数
		random = generateRandom(8);
		if (random == null || random.length == 0) {
			return 0;
		}

		// // DES加密
		cipher = DES_ECB(1, 3 << 22, key, random);
		if (cipher == null || cipher.length == 1) {
			return 0;
		}

		cmd = new byte[13];
		// // 拼接APDU
		if (cls == 1) {
			// // 用户PIN
			cmd[0] = 0x00;
			cmd[1] = 0x20;
			cmd[2] = 0x00;
			cmd[3] = 0x00;
			cmd[4] = 0x08;
		} else {
			// // 管理员PIN
			cmd[0] = 0x00;
			cmd[1] = 0x2C;
			cmd[2] = 0x02;
			cmd[3] = 0x00;
			cmd[4] = 0x08;
		}
		System.arraycopy(cipher, 0, cmd, 5, cipher.length);

		rsp = transmitApdu(cmd);

		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		// Only cls 1 changes the cached login, so verifying the other PIN type never logs the user
		// in or out.
		if (rv == 0x9000) {
			// // 验证用户PIN
			if (cls == 1) {
				m_isLogin = 1;
				m_pwd = new String(pwd);
			}
			return 1;
		}

		if (cls == 1) {
			// // 清空
			m_isLogin = 0;
			m_pwd = "";
		}

		if (rv <= 0x63CF && rv >= 0x63C0) {
			return -5;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 获取证书
	byte[] DeviceGetCertificate(SPI_KEYPAIR_HANDLE kp, int index, Integer pError) {
		// Returns the certificate bytes of the signing or encryption slot chosen by kp.m_keytype,
		// or an empty array when the handle has no certificate, index is not 0, or directory
		// selection or the length read fails.
		SPI_DEVICE_HANDLE device = kp.m_device;

		int rv = 0;
		int fid = 0;
		int certLength = 0;
		byte[] cert = null;

		// // 校验参数有效性
		if (kp == null) {
			if (pError != null) {
				pError = -2;
			}
			return new byte[0];
		} else if (device == null) {
			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		} else if (kp.m_hasCert == 0) {
			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		} else if (index != 0) {
			// // 仅支持一张证书
			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		}

		rv = DeviceLockDevice();
		if (rv != 1) {
			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		}

		rv = selectDF();
		if (rv != 1) {
			DeviceUnlockDevice();
			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		}

		if (kp.m_keytype == 2) {
			fid = device.m_containers[kp.m_index].m_sign_certificate_id;
		} else {
			fid = device.m_containers[kp.m_index].m_enc_certificate_id;
		}

		if (fid == 0xFFF) {
			DeviceUnlockDevice();

			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		}

		// // 获取文件长度
		certLength = getCertificateLegnth(fid);
		if (certLength == -1) {
			DeviceUnlockDevice();

			if (pError != null) {
				pError = 0;
			}
			return new byte[0];
		}

		cert = new byte[certLength];
		// Reading starts at offset 2 to skip the length prefix; getCertificateLegnth has just
		// selected fid, which this read depends on.
		rv = readBinaryFile(2, cert, cert.length);

		DeviceUnlockDevice();

		return cert;
	}

	// 设置会话密钥
	public int setSessionKey(SPI_KEYPAIR_HANDLE kp, int scalgo, byte[] sesk, byte[] iv) {
		// Sends the key to the container of kp with P2 0x12 for type 33 and 0x22 otherwise, and
		// CLA 00, 80 or C0 chosen by pairs of scalgo values; other values return 0. Lc is key
		// length+2 because sid and key id 2*sid-1 come first. A 16-byte key gives Lc 18 in a
		// 23-byte command. For CBC values a second 80 D2 02 00 10 command sends 16 IV bytes.
		// Returns 1, -8 or 0.
		SPI_DEVICE_HANDLE device = kp.m_device;
		int cls = 0;

		int dwIndex = 0;

		byte[] apdu = null;

		int rv = 0;
		byte[] rsp = null;

		int p2 = 0;
		int sid = 0;
		int kid = 0;

		sid = kp.m_index + 1;
		kid = sid * 2 - 1;

		if (device.m_containers[kp.m_index].m_type == 33) {
			p2 = 0x12;
		} else {
			p2 = 0x22;
		}

		if (scalgo == 62914560 || scalgo == 67108864) {
			cls = 0x00;
		} else if (scalgo == 50331648 || scalgo == 54525952) {
			cls = 0x80;
		} else if (scalgo == 75497472 || scalgo == 79691776) {
			cls = 0xC0;
		} else {
			return 0;
		}

		if (sesk.length + 2 < 256) {
			apdu = new byte[sesk.length + 7];

			// INS
			apdu[1] = (byte) 0xD0;

			// P1
			apdu[2] = (byte) (0x0 & 0xFF);

			// P2
			apdu[3] = (byte) (p2 & 0xFF);

			// Lc
			apdu[4] = (byte) ((sesk.length + 2) & 0xFF);
			apdu[5] = (byte) (sid & 0xFF);
			apdu[6] = (byte) (kid & 0xFF);
			System.arraycopy(sesk, 0, apdu, 7, sesk.length);
		} else {
			apdu = new byte[sesk.length + 9];

			// INS
			apdu[1] = (byte) 0xD0;

			// P1
			apdu[2] = (byte) (0x0 & 0xFF);

			// P2
			apdu[3] = (byte) (p2 & 0xFF);

			// Lc
			apdu[4] = (byte) (0x00 & 0xFF);
			apdu[5] = (byte) (((sesk.length + 2) >> 8) & 0xFF);
			apdu[6] = (byte) ((sesk.length + 2) & 0xFF);
			apdu[7] = (byte) (sid & 0xFF);
			apdu[8] = (byte) (kid & 0xFF);
			System.arraycopy(sesk, 0, apdu, 9, sesk.length);
		}
		// CLA
		apdu[0] = (byte) cls;

		rsp = transmitApdu(apdu);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
		} else if (rv == 0x6982) {
			return -8;
		} else {
			return 0;
		}

		// // 写初始向量
		if (isCBCMode(scalgo) == 1) {
			// An IV under 16 bytes is refused, since exactly 16 bytes are copied into the command.
			if (iv.length < 16) {
				return 0;
			}

			apdu = new byte[21];
			dwIndex = 0;

			// CLA
			apdu[dwIndex++] = (byte) 0x80;

			// INS
			apdu[dwIndex++] = (byte) 0xD2;

			// P1
			apdu[dwIndex++] = (byte) 0x2;

			// P2
			apdu[dwIndex++] = (byte) 0x0;

			// Lc
			apdu[dwIndex++] = (byte) 0x10;

			System.arraycopy(iv, 0, apdu, dwIndex, 16);
			dwIndex += 16;
		} else {
			return 1;
		}

		rsp = transmitApdu(apdu);

		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
			return 1;
		}

		return 0;
	}

	// 是否为CBC模式
	public int isCBCMode(int scalgo) {
		// The three values here are the ones checkCipherParam treats as needing an IV.
		if (scalgo == 54525952 || scalgo == 67108864 || scalgo == 79691776) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns 1 for the three ECB values, 1 for the three CBC values only when iv is non-null and
	 * non-empty, and 0 for anything else.
	 */
	public int checkCipherParam(int scalgo, byte[] iv) {
		if (scalgo == 50331648 || scalgo == 62914560 || scalgo == 75497472) {
			// // ECB模式
			return 1;
		} else if (scalgo == 54525952 || scalgo == 67108864 || scalgo == 79691776) {
			// // CBC模式需要初始向量
			if (iv == null || iv.length <= 0) {
				return 0;
			}
			return 1;
		}
		return 0;
	}

	// 写初始向量
	public int setIV(SPI_CIPHER_HANDLE handle, int blockCnt) {
		byte[] apdu = null;
		int dwIndex = 0;

		apdu = new byte[21];

		// CLA
		apdu[dwIndex++] = (byte) 0x80;

		// INS
		apdu[dwIndex++] = (byte) (handle.m_INS & 0xFF);

		// P1
		apdu[dwIndex++] = (byte) 0x3;

		// P2
		apdu[dwIndex++] = (byte) (blockCnt & 0xFF);

		// Lc
		apdu[dwIndex++] = (byte) 0x10;

		System.arraycopy(handle.m_iv, 0, apdu, dwIndex, 16);
		dwIndex += 16;

		byte[] rsp = transmitApdu(apdu);

		if (rsp == null || rsp.length < 2) {
			return 0;
		}
		int rv = (0xFF00 & (rsp[rsp.length - 2] << 8)) | (0xFF & rsp[rsp.length - 1]);

		if (rv == 0x9000) {
			return 1;
		}
		return 0;
	}

	// 对称加解密
	public byte[] cipherUpdate(SPI_CIPHER_HANDLE handle, byte[] data, Integer pError) {
		int blockCnt = data.length / 16;

		if (isCBCMode(handle.m_algo) != 1 || setIV(handle, blockCnt) == 1) {
			int lc = data.length + 16;
			int keyIndex = 5;
			int dataIndex;
			byte[] apdu;

			// A short Lc fits data up to 239 bytes; longer data uses a zero byte and a two-byte
			// Lc, moving the key to 7 and the data to 23.
			if (lc < 256) {
				dataIndex = 21;
				apdu = new byte[data.length + 21];
				apdu[0] = (byte) (handle.m_CLA & 0xFF);
				apdu[1] = (byte) (handle.m_INS & 0xFF);
				apdu[2] = (byte) (handle.m_P1 & 0xFF);
				apdu[3] = (byte) (blockCnt & 0xFF);
				apdu[4] = (byte) (lc & 0xFF);
			} else {
				dataIndex = 23;
				apdu = new byte[data.length + 23];
				apdu[0] = (byte) (handle.m_CLA & 0xFF);
				apdu[1] = (byte) (handle.m_INS & 0xFF);
				apdu[2] = (byte) (handle.m_P1 & 0xFF);
				apdu[3] = (byte) (blockCnt & 0xFF);
				apdu[4] = 0x00;
				apdu[5] = (byte) ((lc >> 8) & 0xFF);
				apdu[6] = (byte) (lc & 0xFF);
				keyIndex = 7;
			}
			System.arraycopy(handle.m_key, 0, apdu, keyIndex, 16);
			System.arraycopy(data, 0, apdu, dataIndex, data.length);

			byte[] rsp = transmitApdu(apdu);
			if (rsp != null && rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90
					&& rsp[rsp.length - 1] == (byte) 0x00) {
				byte[] out = new byte[rsp.length - 2];
				System.arraycopy(rsp, 0, out, 0, rsp.length - 2);

				// // CBC模式下以最后一个密文分组作为后续的初始向量
				if (isCBCMode(handle.m_algo) == 1) {
					if (handle.m_enc != 0) {
						// rsp.length-18 is where the last 16 output bytes start, since the two
						// status bytes follow them.
						System.arraycopy(rsp, rsp.length - 18, handle.m_iv, 0, 16);
					} else {
						// Decryption takes the next IV from the input at that same offset, which
						// is the last input block when output and input are the same length.
						System.arraycopy(data, rsp.length - 18, handle.m_iv, 0, 16);
					}
				}
				return out;
			}
		}

		pError = 0;
		return new byte[0];
	}

	///////////////////////////////////////////////////////////////
	// 创建证书文件
	public int createCertificateFile(int fid, int sid, int size) {
		// 24-byte create command 80 E0 02 00 with Lc 19: fid, size, 08 00, sid, rights 10 31,
		// eight 10 bytes and two zeros, which adds up to 19. Returns 1 on 90 00, -8 on 69 82,
		// otherwise 0.
		byte[] rsp = null;

		byte[] scData = new byte[24];
		int dwIndex = 0;
		{
			byte[] sc = { (byte) (0x80 & 0xFF), (byte) (0xE0 & 0xFF), (byte) (0x02 & 0xFF), (byte) (0x00 & 0xFF) };
			System.arraycopy(sc, dwIndex, scData, dwIndex, sc.length);
			dwIndex += sc.length;
		}
		// Lc
		scData[dwIndex++] = (byte) (19 & 0xFF);

		// Data
		scData[dwIndex++] = (byte) ((fid >> 8) & 0xff);
		scData[dwIndex++] = (byte) (fid & 0xff);
		scData[dwIndex++] = (byte) ((size >> 8) & 0xff);
		scData[dwIndex++] = (byte) (size & 0xff);

		scData[dwIndex++] = 0x08;
		scData[dwIndex++] = 0x00;
		scData[dwIndex++] = (byte) (sid & 0xff);

		// C_FILE_RIGHT
		scData[dwIndex++] = 0x10;
		scData[dwIndex++] = 0x31;

		for (int i = 0; i < 8; ++i) {
			scData[dwIndex++] = (byte) (0x10 & 0xFF);
		}

		scData[dwIndex++] = 0x00;
		scData[dwIndex++] = 0x00;

		rsp = transmitApdu(scData);
		if (rsp == null || rsp.length < 2) {
			return 0;
		}

		if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			return -8;
		} else if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
			return 1;
		}

		return 0;
	}

	///////////////////////////////////////////////////////////////
	// 写文件数据
	public int writeBinaryFile(int offset, byte[] data, int dataLen) {
		// Writes to the file currently selected. Full 1024-byte pieces use the extended Lc 00 04
		// 00; a remainder of 256 or more uses a zero byte and a two-byte Lc, a smaller one a
		// one-byte Lc. A 76-byte container record goes out as one short command with Lc 4C.
		// Returns 1, -8 for 69 82, -7 for 6A 82, otherwise 0.
		int rtimes, left_len;
		byte[] sc;
		int dwIndex = 0;

		byte[] scData;
		byte[] rsp;
		int nRead = 0;

		rtimes = dataLen / 1024;
		left_len = dataLen % 1024;

		while (nRead < rtimes) {
			scData = new byte[7 + 1024];
			dwIndex = 0;

			scData[dwIndex++] = (byte) 0x80;

			scData[dwIndex++] = (byte) 0xD6;

			scData[dwIndex++] = (byte) (((offset) >> 8) & 0xff);
			scData[dwIndex++] = (byte) ((offset) & 0xff);

			scData[dwIndex++] = 0x00;
			scData[dwIndex++] = (byte) 0x04;
			scData[dwIndex++] = 0x00;

			System.arraycopy(data, nRead * 1024, scData, dwIndex, 1024);
			dwIndex += 1024;

			rsp = transmitApdu(scData);

			if (rsp == null || rsp.length < 2) {
				return 0;
			}

			if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
				return -8;
			} else if (rsp[rsp.length - 2] == (byte) 0x6A && rsp[rsp.length - 1] == (byte) 0x82) {
				return -7;
			} else if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
				return 0;
			}

			offset += 1024;
			nRead++;
		}

		// 剩余数据
		if (left_len > 0) {
			if (left_len >= 256) {
				scData = new byte[7 + left_len];
				dwIndex = 0;

				scData[dwIndex++] = (byte) 0x80;
				scData[dwIndex++] = (byte) 0xD6;

				scData[dwIndex++] = (byte) (((offset) >> 8) & 0xff);
				scData[dwIndex++] = (byte) ((offset) & 0xff);

				scData[dwIndex++] = 0x00;
				scData[dwIndex++] = (byte) ((left_len >> 8) & 0xff);
				scData[dwIndex++] = (byte) (left_len & 0xff);

				System.arraycopy(data, nRead * 1024, scData, dwIndex, left_len);
				dwIndex += left_len;

				rsp = transmitApdu(scData);
			} else {
				sc = new byte[5];
				dwIndex = 0;

				sc[dwIndex++] = (byte) 0x80;
				sc[dwIndex++] = (byte) 0xD6;
				sc[dwIndex++] = (byte) (((offset) >> 8) & 0xff);
				sc[dwIndex++] = (byte) ((offset) & 0xff);

				sc[dwIndex++] = (byte) (left_len & 0xff);

				scData = new byte[sc.length + left_len];
				System.arraycopy(sc, 0, scData, 0, sc.length);
				System.arraycopy(data, nRead * 1024, scData, sc.length, left_len);

				rsp = transmitApdu(scData);

			}

			if (rsp == null || rsp.length < 2) {
				return 0;
			}

			if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
				return -8;
			} else if (rsp[rsp.length - 2] == (byte) 0x6A && rsp[rsp.length - 1] == (byte) 0x82) {
				return -7;
			} else if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
				return 0;
			}
		}

		return 1;
	}

	/**
	 * Reads from the file currently selected into data from index 0. Full pieces request 1024
	 * bytes and need a 1026-byte response; the remainder must return exactly its length plus
	 * status. GetDeviceInfo's 800 bytes go in one command with Le 03 20 and need an 802-byte
	 * response. Returns 1, -8 for 69 82, -7 for 69 85, otherwise 0.
	 */
	public int readBinaryFile(int offset, byte[] data, int datalen) {
		int rtimes, left_len;
		byte[] sc;
		int dwIndex = 0;
		byte[] scData;
		byte[] rsp;
		int nRead = 0;

		rtimes = datalen / 1024;
		left_len = datalen % 1024;

		while (nRead < rtimes) {
			scData = new byte[7]; // 包含预期响应数据长度
			dwIndex = 0;
			scData[dwIndex++] = (byte) 0x80;
			scData[dwIndex++] = (byte) 0xB0;

			scData[dwIndex++] = (byte) (((offset) >> 8) & 0xff);
			scData[dwIndex++] = (byte) ((offset) & 0xff);

			scData[dwIndex++] = 0x00;
			scData[dwIndex++] = (byte) 0x04;
			scData[dwIndex++] = 0x00;

			rsp = transmitApdu(scData);

			if (rsp == null) {
				return 0;
			} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
				return -8;
			} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x85) {
				return -7;
			} else if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
				return 0;
			} else if (rsp.length != 1024 + 2) {
				return 0;
			}
			System.arraycopy(rsp, 0, data, nRead * 1024, rsp.length - 2);
			offset += 1024;
			nRead++;
		}

		// 剩余数据
		if (left_len > 0) {
			if (left_len >= 256) {
				scData = new byte[7];
				dwIndex = 0;

				scData[dwIndex++] = (byte) 0x80;
				scData[dwIndex++] = (byte) 0xB0; // INS

				scData[dwIndex++] = (byte) (((offset) >> 8) & 0xff); // off
																		// high
				scData[dwIndex++] = (byte) ((offset) & 0xff); // off low

				scData[dwIndex++] = 0x00;
				scData[dwIndex++] = (byte) ((left_len >> 8) & 0xff);
				scData[dwIndex++] = (byte) (left_len & 0xff);

				rsp = transmitApdu(scData);
			} else {
				sc = new byte[5];
				dwIndex = 0;

				sc[dwIndex++] = (byte) 0x80;
				sc[dwIndex++] = (byte) 0xB0; // INS

				sc[dwIndex++] = (byte) (((offset) >> 8) & 0xff); // off
																	// high
				sc[dwIndex++] = (byte) ((offset) & 0xff); // off low

				sc[dwIndex++] = (byte) (left_len & 0xff);

				rsp = transmitApdu(sc);
			}

			if (rsp == null) {
				return 0;
			} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
				return -8;
			} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x85) {
				return -7;
			} else if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff)) {
				return 0;
			} else if (rsp.length != left_len + 2) {
				return 0;
			}
			System.arraycopy(rsp, 0, data, nRead * 1024, rsp.length - 2);
		}

		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 根据FID获取DATA文件SID值
	private int getDataIndex(int fid) throws PkiException {
		// Reads the 64-byte table at offset 736 of the master file as sixteen 4-byte entries
		// written by updateMasterFile (fid high, fid low, 0, sid) and returns the index of the
		// first entry whose first two bytes match fid. Throws when the master file is not 800
		// bytes, the read fails, or no entry matches.
		int rv = 0;
		int dwIndex = 0;
		byte[] masterFileRight = null;

		// // 读取主目录文件内容和设置
		masterFileRight = new byte[64];

		rv = getBinaryFileLength(MASTER_FILE_ID);
		if (rv != MASTER_FILE_LEN) {
			throw new PkiException("file length error, fid=" + MASTER_FILE_ID);
		}

		rv = readBinaryFile(rv - 64, masterFileRight, masterFileRight.length);
		if (rv != 1) {
			throw new PkiException("read file data fail, fid=" + MASTER_FILE_ID);
		}

		for (int i = 0; i < 16; i++) {
			dwIndex = i * 4;
			if (masterFileRight[dwIndex] == (byte) ((fid >> 8) & 0xff)) {
				dwIndex++;
				if (masterFileRight[dwIndex] == (byte) ((fid) & 0xff)) {
					return i;
				}
			}
		}

		throw new PkiException("not exist.");
	}

	///////////////////////////////////////////////////////////////
	// 获取有效的数据文件SID
	// 成功则返回文件SID，无空闲位置时返回-1
	private int getInvalidFileIndex(int fid) throws PkiException {
		// Scans the same sixteen entries, remembering the first all-zero one, and throws as soon
		// as any entry already holds fid, even after a free slot was found. With entries 0 and 1
		// in use and entry 2 zero it returns 2; with no zero entry it returns -1.
		int rv = 0;
		byte[] masterFileRight = null;
		int sid = -1;
		int dwIndex = 0;

		// // 读主目录文件内容
		masterFileRight = new byte[64];

		rv = getBinaryFileLength(MASTER_FILE_ID);
		if (rv != MASTER_FILE_LEN) {
			throw new PkiException("fail.");
		}

		rv = readBinaryFile(rv - 64, masterFileRight, masterFileRight.length);
		if (rv != 1) {
			throw new PkiException("read file data file. fid : " + MASTER_FILE_ID);
		}

		byte[] bins = new byte[4];
		java.util.Arrays.fill(bins, (byte) 0x00);

		for (int i = 0; i < 16; i++) {
			byte[] binFileSID = new byte[4];

			dwIndex = i * 4;
			System.arraycopy(masterFileRight, i * 4, binFileSID, 0, 4);

			// // 找到空闲的FID（0,0,0,0）和SID
			if (Arrays.equals(bins, binFileSID)) {
				if (sid == -1) {
					sid = i;
				}
			} else if (masterFileRight[dwIndex] == (byte) ((fid >> 8) & 0xff)) {
				dwIndex++;
				// // 存在该文件ID，则返回错误
				if (masterFileRight[dwIndex] == (byte) ((fid) & 0xff)) {
					throw new PkiException("file exist. fid : " + fid);
				}
			}
		}

		return sid;
	}

	///////////////////////////////////////////////////////////////
	// 获得文件数据大小
	private int getBinaryFileLength(int fid) throws PkiException {
		// Selects fid and reads the size from the two bytes right before the status, big-endian,
		// so a response ending 03 20 90 00 gives 800. Throws for null, too-short, 6A 82 or any
		// other failing response. The file stays selected, and callers rely on that for the
		// following read or write.
		byte[] rspFile = null;
		int dataLength = 0;
		int dwIndex = 0;

		// // 选择文件
		rspFile = selectFile(fid);
		if (rspFile == null) {
			throw new PkiException("select file fail. fid : " + fid);
		}

		if (rspFile[rspFile.length - 2] == (byte) 0x90 && rspFile[rspFile.length - 1] == (byte) 0x00) {
			// // 获取文件长度
			if (rspFile.length < 4) {
				throw new PkiException("get file info fail. fid : " + fid);
			}

			dwIndex = rspFile.length - 4;
			dataLength = ((0xFF00 & (rspFile[dwIndex++] << 8)) | (0xFF & rspFile[dwIndex]));
		} else if (rspFile[rspFile.length - 2] == (byte) 0x6A && rspFile[rspFile.length - 1] == (byte) 0x82) {
			throw new PkiException("file not exist. fid : " + fid);
		} else {
			throw new PkiException("select file fail. fid : " + fid);
		}

		return dataLength;
	}

	/**
	 * A mode of any length other than 8 returns null. After Util.fromHex, bit 0 of bytes 1, 2 and
	 * 3 picks read right 16, 17 or 18 and bit 1 picks the write right, first match winning; byte 0
	 * is not consulted. If the conversion gives 00 00 03 02, both rights come out as 17.
	 */
	private DataRight getFileRight(String mode) throws PkiException {
		if (mode.length() != 8) {
			return null;
		}

		DataRight right = new DataRight();
		// 用户
		byte[] bytes = net.belrerix.pki.Util.fromHex(mode);
		if ((bytes[1] & 0x01) != 0) {
			right.readRight = 16;
		} else if ((bytes[2] & 0x01) != 0) {
			right.readRight = 17;
		} else if ((bytes[3] & 0x01) != 0) {
			right.readRight = 18;
		}

		if ((bytes[1] & 0x02) != 0) {
			right.writeRight = 16;
		} else if ((bytes[2] & 0x02) != 0) {
			right.writeRight = 17;
		} else if ((bytes[3] & 0x02) != 0) {
			right.writeRight = 18;
		}

		return right;
	}

	// 更新MF
	private void updateMasterFile(int fid, int sid, int mfSid) throws PkiException {
		// Read-modify-write of the 64-byte table at offset 736: entry mfSid becomes fid high, fid
		// low, 0, sid low byte, and all 64 bytes are written back. DeviceDeleteData passes 0, 0 so
		// the entry reads all zeros and getInvalidFileIndex counts it as free again.
		byte[] masterFileInfo = new byte[64];
		byte[] sidInfo = new byte[4];
		int addr = 0, dwlen = 0, rv = 0;

		dwlen = getBinaryFileLength(MASTER_FILE_ID);
		if (dwlen != MASTER_FILE_LEN) {
			throw new PkiException("file len error. fid :" + MASTER_FILE_ID);
		}

		dwlen -= masterFileInfo.length;
		addr = dwlen;

		rv = readBinaryFile(dwlen, masterFileInfo, masterFileInfo.length);
		if (rv != 1) {
			throw new PkiException("read file data fail. fid : " + MASTER_FILE_ID);
		}

		sidInfo[0] = (byte) ((fid >> 8) & 0xff);
		sidInfo[1] = (byte) (fid & 0xff);
		sidInfo[2] = (byte) 0;
		sidInfo[3] = (byte) (sid & 0xff);

		System.arraycopy(sidInfo, 0, masterFileInfo, mfSid * 4, sidInfo.length);

		rv = writeBinaryFile(addr, masterFileInfo, masterFileInfo.length);
		if (rv != 1) {
			throw new PkiException("update file data fail. fid : " + MASTER_FILE_ID);
		}
	}

	// 创建文件
	public void createData(int fid, int sid, byte r_right, byte w_right, int maxLen) throws PkiException {
		// 24-byte create command 80 E0 02 00 with Lc 19: fid, maxLen (low 16 bits), 00 00, sid,
		// read right, write right, eight 10 bytes and two zeros. Throws AccessDeniedException on
		// 69 82, and PkiException on 69 85 or any other failure.
		int dwIndex = 0;
		byte[] apdu = null;

		apdu = new byte[24];

		// CLA
		apdu[dwIndex++] = (byte) 0x80;

		// INS
		apdu[dwIndex++] = (byte) 0xE0;

		// P1
		apdu[dwIndex++] = (byte) 0x02;

		// P2
		apdu[dwIndex++] = 0;

		// Lc
		apdu[dwIndex++] = 19;

		// FID
		apdu[dwIndex++] = (byte) ((fid >> 8) & 0xff);
		apdu[dwIndex++] = (byte) (fid & 0xff);

		// size
		apdu[dwIndex++] = (byte) ((maxLen >> 8) & 0xff);
		apdu[dwIndex++] = (byte) (maxLen & 0xff);

		// ac_knid
		apdu[dwIndex++] = 0;
		apdu[dwIndex++] = 0;

		// sid 密钥引用
		apdu[dwIndex++] = (byte) (sid & 0xff);

		// 读权限
		apdu[dwIndex++] = (byte) (r_right & 0xff);

		// 写权限
		apdu[dwIndex++] = (byte) (w_right & 0xff);

		for (int i = 0; i < 8; ++i) {
			apdu[dwIndex++] = (byte) (0x10 & 0x00FF);
		}

		apdu[dwIndex++] = 0;
		apdu[dwIndex++] = 0;

		byte[] rsp = transmitApdu(apdu);

		if (rsp == null || rsp.length < 2) {
			throw new PkiException("send apdu fail.");
		}

		if (rsp[rsp.length - 2] == (byte) (0x90 & 0xff) && rsp[rsp.length - 1] == (byte) (0x00 & 0xff)) {
		} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x82) {
			throw new AccessDeniedException("not verify pin");
		} else if (rsp[rsp.length - 2] == (byte) 0x69 && rsp[rsp.length - 1] == (byte) 0x85) {
			throw new PkiException("file exist.");
		} else {
			throw new PkiException("create file fail.");
		}
	}

	// 删除密钥对
	int DeviceFreeKeypair(SPI_KEYPAIR_HANDLE kp) {
		SPI_DEVICE_HANDLE device = null;

		if (kp == null) {
			return 1;
		}

		device = kp.m_device;

		return 1;
	}

	// 添加散列句柄
	public SPI_HASH_HANDLE newHash(int m_algo) {
		// Returns a handle bound to this device only when the device answers 90 00, otherwise
		// null; the handle is not placed in m_hashs here, which is what addHash does.
		SPI_HASH_HANDLE handle = null;
		byte[] rsp = null;

		byte[] sc = {};

		rsp = transmitApdu(sc);
		if (rsp == null || rsp.length < 2) {
			return null;
		}

		if (rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == (byte) 0x00) {
			// // 初始化Hash句柄
			handle = new SPI_HASH_HANDLE();
			handle.m_algo = m_algo;
			handle.m_device = this;
		}

		return handle;
	}

	///////////////////////////////////////////////////////////////
	// 锁定设备
	int DeviceLockDevice() {
		// Returns 1 and holds nothing; callers still pair it with DeviceUnlockDevice.
		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 解锁设备
	int DeviceUnlockDevice() {
		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 获得密钥对数目
	int DeviceGetKeypairCount() {
		return m_keypairCount;
	}

	///////////////////////////////////////////////////////////////
	// 获取密钥对
	SPI_KEYPAIR_HANDLE DeviceGetKeypair(int index) {
		// index counts only non-null slots, so with slots holding A, null, B, index 1 returns B.
		// It is first checked against m_keypairCount, and a successful lookup adds one to
		// m_refCount.
		SPI_KEYPAIR_HANDLE kp = null;
		int rv = 0;
		int counter = 0;

		if (index < 0 || index >= m_keypairCount) {
			return null;
		}

		// // 绑定设备
		rv = DeviceLockDevice();
		if (rv != 1) {
			return null;
		}

		for (int i = 0; i < KEYPAIR_COUNT_MAX; ++i) {
			if (m_keypairs[i] == null) {
				continue;
			}
			if (counter == index) {
				kp = m_keypairs[i];
				break;
			}
			counter++;
		}

		if (kp == null) {
			DeviceUnlockDevice();
			return null;
		}

		++m_refCount;

		DeviceUnlockDevice();

		return kp;
	}

	///////////////////////////////////////////////////////////////
	// 生成签名密钥对并创建容器
	public int DeviceGenerateKeypair(int algo, int bits, int keytype, String name) throws PkiException {
		// Steps run in order and stop at the first failure: build a zero-padded 64-byte label,
		// accept only keytype 2, map algo and bits to a container type, find a free slot, select
		// the directory, re-verify the cached PIN, create the container, generate the key, write
		// the record, then store a new handle. Names longer than 64 bytes make the label copy
		// throw. Returns 1, 0, -8 or a code from container creation, deletion or generation.
		byte[] label = new byte[64];
		Arrays.fill(label, (byte) 0);
		System.arraycopy(name.getBytes(), 0, label, 0, name.getBytes().length);

		// // 仅支持生成签名密钥对
		if (keytype != 2) {
			return 0;
		}

		int containerType = 0;
		if (algo == 1) {
			if (bits == 1024) {
				containerType = 17;
			} else if (bits == 2048) {
				containerType = 18;
			} else {
				return 0;
			}
		} else if (algo == 4 && bits == 256) {
			containerType = 33;
		} else {
			return 0;
		}

		int index = GetEmptyContainerPos(label);
		if (index == -1) {
			return 0;
		}

		if (selectDF() != 1) {
			return 0;
		}

		// 验证PIN
		if (m_isLogin == 0) {
			return -8;
		}
		if (verifyPwd(1, m_pwd.getBytes()) != 1) {
			return -8;
		}

		int rv = CreateContainer(index, label);
		// A -6 result means the container file already exists; it is deleted and created once
		// more, and a failed delete returns its code.
		if (rv == -6) {
			// // 容器文件已存在，删除后重新创建
			int rvDelete = DeleteContainer(index);
			if (rvDelete != 1) {
				selectDF();
				return rvDelete;
			}
			rv = CreateContainer(index, label);
		}
		if (rv != 1) {
			selectDF();
			return rv;
		}

		rv = GenerateKeypair(index, bits);
		if (rv != 1) {
			// Steps after container creation delete the container on failure, so no container file
			// is left without a record.
			DeleteContainer(index);
			selectDF();
			return rv;
		}

		// Only the signing key argument differs from -1, so the record gets the type, label and
		// signing key id 2*(index+1)-1 while the certificate and encryption fields stay unchanged.
		if (UpdateContainer(index, containerType, label, (index + 1) * 2 - 1, -1, -1, -1) != 1) {
			DeleteContainer(index);
			selectDF();
			return 0;
		}

		SPI_KEYPAIR_HANDLE kp = new SPI_KEYPAIR_HANDLE();
		System.arraycopy(label, 0, kp.m_label, 0, 64);
		kp.m_index = index;
		kp.m_keytype = keytype;
		kp.m_algo = algo;
		kp.m_bits = bits;
		kp.m_device = this;
		kp.m_hasCert = 0;

		// // 查找空闲的密钥对位置
		int pos = 0;
		while (pos < KEYPAIR_COUNT_MAX && m_keypairs[pos] != null) {
			pos++;
		}
		if (pos >= KEYPAIR_COUNT_MAX) {
			selectDF();
			return 0;
		}

		m_keypairs[pos] = kp;
		m_keypairCount++;

		selectDF();
		return 1;
	}

	///////////////////////////////////////////////////////////////
	// 创建并写入密钥对的证书文件（2字节长度，然后是证书）
	int DeviceInstallCertificate(SPI_KEYPAIR_HANDLE kp, byte[] cert) throws PkiException {
		// Certificate fid is 12288 plus 2*sid-1 for a signing key or 2*sid otherwise, and its sid
		// is sid+8 or sid+16, matching what UpdateContainer derives. The file is a 2-byte
		// big-endian length followed by cert, so a 700-byte certificate on index 0 for signing
		// gives fid 12289, sid 9 and 702 bytes. Creation, writing and the record update stop at
		// the first result other than 1, which is returned.
		boolean sign = kp.m_keytype == 2;
		int sid = kp.m_index + 1;
		int fid = CERTIFICATE_INDEX_START + (sign ? sid * 2 - 1 : sid * 2);
		int certSid = sign ? sid + 8 : sid + 16;
		byte[] file = new byte[cert.length + 2];
		file[0] = (byte) ((cert.length >> 8) & 0xff);
		file[1] = (byte) (cert.length & 0xff);
		System.arraycopy(cert, 0, file, 2, cert.length);

		if (selectDF() != 1) {
			return 0;
		}

		// 验证PIN
		if (m_isLogin == 0 || verifyPwd(1, m_pwd.getBytes()) != 1) {
			return -8;
		}

		int rv = createCertificateFile(fid, certSid, file.length);
		if (rv == 1) {
			rv = writeCertificate(fid, certSid, file);
		}
		if (rv == 1) {
			// The certificate flag passed matches the key kind, so UpdateContainer derives the
			// same fid and sid used above.
			rv = UpdateContainer(kp.m_index, -1, m_containers[kp.m_index].m_label, -1, sign ? 1 : -1, -1, sign ? -1 : 1);
		}
		if (rv == 1) {
			kp.m_hasCert = 1;
		}

		selectDF();
		return rv;
	}

	///////////////////////////////////////////////////////////////
	// 获得密钥对位数
	int DeviceGetKeypairBits(SPI_KEYPAIR_HANDLE kp) {
		if (kp == null) {
			return -1;
		}

		return kp.m_bits;
	}

	///////////////////////////////////////////////////////////////
	// 私钥解密
	byte[] DevicePrivateKeyDecrypt(SPI_KEYPAIR_HANDLE kp, int encmode, Object param, byte[] cipher)
			throws PkiException {
		// Needs the cached PIN to re-verify. RSA handles (algo 1) accept encmode 48 or 16 and a
		// cipher exactly (bits+7)/8 bytes long, so 2048 bits need 256 bytes; algo 4 handles accept
		// encmode 64 and a DER input converted by Util.sm2CipherFromDer. Any other algo throws.
		SPI_DEVICE_HANDLE device = kp.m_device;
		byte[] plainData = null;

		int rv = 0;

		if (kp == null || device == null || cipher == null || cipher.length == 0) {
			throw new PkiException("Invalid paramer.");
		}

		// // 绑定设备
		rv = DeviceLockDevice();
		if (rv != 1) {
			throw new PkiException("general fail.");
		}

		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("general fail.");
		}

		// The encryption key id is used only for keytype 1; any other keytype uses the signing key
		// id.
		int keyId = device.m_containers[kp.m_index].m_enc_keypair_id;
		if (kp.m_keytype != 1) {
			keyId = device.m_containers[kp.m_index].m_sign_keypair_id;
		}

		// // RSA Decrypt
		if (kp.m_algo == 1) {
			if ((encmode != 48 && encmode != 16)) {
				throw new PkiException("Incorrect algothrim.");
			} else if ((kp.m_bits + 7) / 8 != cipher.length) {
				throw new PkiException("Cipher length is incorrect.");
			}

			if (device.m_isLogin == 0) {
				throw new AccessDeniedException("not verify pin.");
			}

			rv = verifyPwd(1, device.m_pwd.getBytes());
			if (rv != 1) {
				throw new AccessDeniedException("not verify pin.");
			}

			plainData = decryptRSA(encmode, kp.m_index, keyId, cipher);
		}
		// // SM2 Decrypt
		else if (kp.m_algo == 4) {
			if (encmode != 64) {
				throw new PkiException("Incorrect algothrim.");
			}
			if (device.m_isLogin == 0) {
				throw new AccessDeniedException("not verify pin.");
			}

			// // 验证用户PIN
			rv = verifyPwd(1, device.m_pwd.getBytes());
			if (rv != 1) {
				throw new AccessDeniedException("not verify pin.");
			}

			byte[] enc = net.belrerix.pki.Util.sm2CipherFromDer(cipher);
			plainData = decryptSM2(kp.m_index, keyId, enc);
		} else {
			// // 不支持其它密钥算法
			throw new PkiException("keypair algothrim is incorrect.");
		}

		selectDF();

		DeviceUnlockDevice();

		return plainData;
	}

	///////////////////////////////////////////////////////////////
	// 获得设备序列号[证书序列号]
	String DeviceGetSerialNumber() {
		// Stops at the first zero byte and uses all 64 bytes when there is none; bytes are decoded
		// with the default charset.
		if (m_sn == null || m_sn.length == 0) {
			return null;
		}

		int len;
		for (len = 0; len < m_sn.length; ++len) {
			if (m_sn[len] == 0) {
				break;
			}
		}

		byte[] bytes = new byte[len];

		System.arraycopy(m_sn, 0, bytes, 0, len);

		return new String(bytes);
	}

	///////////////////////////////////////////////////////////////
	// 获得设备标识[接口卡名]
	String DeviceGetLabel() {
		// Unlike DeviceGetSerialNumber, all 64 bytes are converted, so trailing zero bytes stay in
		// the string.
		if (m_label == null || m_label.length == 0) {
			return null;
		}

		return new String(m_label);
	}

	// 密钥对签名
	byte[] DeviceSign(SPI_KEYPAIR_HANDLE kp, int sgnmode, byte[] reserved, byte[] plainData) throws PkiException {
		// Accepts only keytype 2 with non-empty data, then re-verifies the cached PIN. Algo 1
		// needs sgnmode 768 and uses signRSA, algo 4 needs sgnmode 4096 and uses signSM2; the data
		// is passed on unchanged. Any other algo restores the directory and returns null.
		int rv = 0;

		byte[] signature = null;
		SPI_DEVICE_HANDLE device = kp.m_device;

		if (kp == null) {
			throw new PkiException("keypair is null.");
		}
		if (kp.m_keytype != 2) {
			throw new PkiException("keypair type is not signature.");
		}
		if (plainData == null || plainData.length == 0) {
			throw new PkiException("data is null.");
		}

		// // 确保设备锁定成功
		rv = DeviceLockDevice();
		if (rv != 1) {
			throw new PkiException("lock device fail.");
		}

		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("general fail.");
		}

		{
			// // 签名时需要验证用户PIN
			if (device.m_isLogin == 0) {
				throw new AccessDeniedException("not verify pin.");
			}

			rv = verifyPwd(1, device.m_pwd.getBytes());
			if (rv != 1) {
				throw new AccessDeniedException("not verify pin.");
			}
		}

		if (kp.m_algo == 1) {
			if (sgnmode != 768) {
				throw new PkiException("algothrim is incorrect.");
			}

			signature = signRSA(kp.m_index, plainData);
		} else if (kp.m_algo == 4) {
			if (sgnmode != 4096) {
				throw new PkiException("algothrim is incorrect.");
			}

			signature = signSM2(kp.m_index, plainData);
		} else {
			selectDF();

			DeviceUnlockDevice();

			return null;
		}

		selectDF();

		DeviceUnlockDevice();

		return signature;
	}

	/**
	 * The path is chosen by the container type (17 or 18 for RSA, 33 for SM2), not by kp.m_algo,
	 * and reads the signing key for keytype 2 or the encryption key otherwise. SM2 points are
	 * encoded with eccType 7. Returns null for other types or when the key read fails.
	 */
	public SPI_PUBLICKEY_HANDLE DeviceGetPublicKeyFromKeypair(SPI_KEYPAIR_HANDLE kp) {
		PublicKeyRSAParams RSAParams = null;
		PublicKeySM2Params SM2Params = null;
		SPI_PUBLICKEY_HANDLE pk = null;
		byte[] encodeData = null;
		int isSign = 0;
		if (kp.m_keytype == 2) {
			isSign = 1;
		}

		// // RSA密钥处理
		if (m_containers[kp.m_index].m_type == 17 || m_containers[kp.m_index].m_type == 18) {
			RSAParams = ReadPublicKeyRSA(kp.m_index, isSign);
			if (RSAParams == null) {
				return null;
			}

			pk = new SPI_PUBLICKEY_HANDLE();
			pk.m_algo = kp.m_algo;
			pk.m_bits = kp.m_bits;

			encodeData = EncodePublicKeyRSA(RSAParams.n, RSAParams.e);

			pk.m_encode = encodeData;
		}
		// // SM2密钥处理
		else if (m_containers[kp.m_index].m_type == 33) {
			SM2Params = ReadPublicKeySM2(kp.m_index, isSign);
			if (SM2Params == null) {
				return null;
			}

			pk = new SPI_PUBLICKEY_HANDLE();
			pk.m_algo = kp.m_algo;
			pk.m_bits = kp.m_bits;

			encodeData = EncodePublicKeyECC(SM2Params.x, SM2Params.y, 7);

			pk.m_encode = encodeData;
		} else {
			return null;
		}

		return pk;
	}

	/**
	 * -1 for null, otherwise 0 or 1 from m_hasCert; DeviceGetCertificate likewise accepts only
	 * index 0.
	 */
	int DeviceGetCertificateCount(SPI_KEYPAIR_HANDLE kp) {
		if (kp == null) {
			return -1;
		}

		if (kp.m_hasCert == 0) {
			return 0;
		}

		return 1;
	}

	/**
	 * len of 0 or less returns an empty array, while a failed device read returns generateRandom's
	 * null, so callers see two different failure values.
	 */
	byte[] DeviceGenerateRandom(int len) {
		byte[] rand = null;
		int rv;

		// // 长度有效性检查
		if (len <= 0) {
			// // 这里失败的调用将返回长度为0的数组
			return new byte[0];
		}

		rv = DeviceLockDevice();
		if (rv != 1) {
			return new byte[0];
		}

		rand = generateRandom(len);

		DeviceUnlockDevice();

		return rand;
	}

	/**
	 * -1 for a null or empty pwd, -2 for a type other than 1 or 2; otherwise verifyPwd's 1, -5 or
	 * 0 is returned, with the directory selected before and after. Type 2 takes the 00 2C 02 00
	 * branch of verifyPwd.
	 */
	int DeviceVerifyPwd(int type, byte[] pwd) {
		int rv = 0;

		if (pwd == null || pwd.length == 0) {
			return -1;
		}
		if (type != 1 && type != 2) {
			return -2;
		}

		rv = DeviceLockDevice();
		if (rv != 1) {
			return 0;
		}

		rv = selectDF();
		if (rv != 1) {
			DeviceUnlockDevice();
			return 0;
		}

		rv = verifyPwd(type, pwd);

		selectDF();

		DeviceUnlockDevice();

		return rv;
	}

	/**
	 * Same argument checks and codes as DeviceVerifyPwd, passing type on to changePwd as cls.
	 */
	int DeviceChangePwd(int type, byte[] oldPin, byte[] newPin) {
		int rv = 0;

		if (oldPin == null || oldPin.length == 0 || newPin == null || newPin.length == 0) {
			return -1;
		}
		if (type != 1 && type != 2) {
			return -2;
		}

		rv = DeviceLockDevice();
		if (rv != 1) {
			return 0;
		}

		rv = selectDF();
		if (rv != 1) {
			DeviceUnlockDevice();
			return 0;
		}

		rv = changePwd(type, oldPin, newPin);

		selectDF();

		DeviceUnlockDevice();

		return rv;
	}

	/**
	 * Only type 1 is allowed; both empty arguments and other types return -1.
	 */
	int DeviceUnlockPwd(int type, byte[] puk, byte[] newPin) {
		int rv = 0;

		if (puk == null || puk.length == 0 || newPin == null || newPin.length == 0) {
			return -1;
		}

		if (type != 1) {
			return -1;
		}

		rv = DeviceLockDevice();
		if (rv != 1) {
			return 0;
		}

		rv = selectDF();
		if (rv != 1) {
			return 0;
		}

		rv = unlockPwd(puk, newPin);

		selectDF();

		DeviceUnlockDevice();

		return rv;
	}

	/**
	 * Sends 80 CA 00 0B 01 for type 1 and 80 CA 00 04 01 for type 2, the same P2 values changePwd
	 * uses for the two kinds. Returns the low nibble of the first response byte, so 35 gives 5;
	 * other types throw UnsupportedException.
	 */
	int DeviceGetPwdRetryNum(int type) throws PkiException {
		byte[] rsp = null;
		byte[] sc = {(byte) 0x80, (byte) 0xCA, 0x00, 0x0B, 0x01};
		if (type != 1 && type != 2)
			throw new UnsupportedException("pwd type error.");

		if (type == 2) {
			sc[3] = 0x04;
		}

		if (selectDF() != 1)
			throw new PkiException("fail");

		rsp = transmitApdu(sc);
		if (rsp == null || rsp.length < 2)
			throw new PkiException("fail");
		if (rsp[rsp.length - 2] != (byte) (0x90 & 0xff) || rsp[rsp.length - 1] != (byte) (0x00 & 0xff))
			throw new PkiException("fail");

		return rsp[0] & 0x0f;
	}

	/**
	 * Label bytes up to the first zero are followed by "#RSA_" for algo 1 or "#SM2_" for any other
	 * algo, then bits, then "#S" for keytype 2 or "#E" otherwise. "work" with algo 1, 2048 bits,
	 * signing gives "work#RSA_2048#S".
	 */
	byte[] DeviceGetKeypairLabel(SPI_KEYPAIR_HANDLE kp) {
		if (kp == null || kp.m_label == null || kp.m_label.length == 0) {
			return new byte[0];
		}

		int len;
		for (len = 0; len < kp.m_label.length; ++len) {
			if (kp.m_label[len] == 0) {
				break;
			}
		}

		byte[] bytes = new byte[len];
		System.arraycopy(kp.m_label, 0, bytes, 0, len);
		String label = new String(bytes);
		if (kp.m_algo == 1) {
			label += "#RSA_";
		} else {
			label += "#SM2_";
		}

		label += Integer.toString(kp.m_bits);

		if (kp.m_keytype == 2) {
			label += "#S";
		} else {
			label += "#E";
		}

		return label.getBytes();
	}

	// 创建数据文件
	public void DeviceCreateData(int id, String mode, int size) throws PkiException {
		// Sets the top bit and keeps the low 15 bits of id, so id 5 becomes 0x8005;
		// DeviceDeleteData, DeviceGetDataLength and the read and write methods map id the same
		// way.
		int fid = 0x8000 | (id & 0x7fff);
		int sid;
		int rv = 0;

		if (size < 0 || size > 65535) {
			throw new PkiException("length error.");
		}
		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("select df fail.");
		}

		// 查找空闲SID，并判断同名文件
		sid = getInvalidFileIndex(fid);
		if (sid == -1) {
			throw new PkiException();
		}

		// // 获取读写权限信息
		DataRight right = getFileRight(mode);
		if (right == null) {
			throw new PkiException("mode error.");
		}

		// 验证PIN
		if (m_isLogin == 0) {
			throw new AccessDeniedException("not verify pin");
		}
		rv = verifyPwd(1, m_pwd.getBytes());
		if (rv != 1) {
			throw new AccessDeniedException("not verify pin");
		}

		// 实际SID与文件SID差值为DATA_INDEX_START
		int keyId = DATA_INDEX_START + sid;

		// // 创建文件
		createData(fid, keyId, right.readRight, right.writeRight, size);

		// // 设置文件对应SID
		updateMasterFile(fid, keyId, sid);

		// // 恢复目录状态
		selectDF();
	}

	// 删除文件
	public void DeviceDeleteData(int id) throws PkiException {
		int rv = 0;
		// id must be zero or more; the slot is found with getDataIndex before the PIN check, then
		// the file is deleted and its table entry cleared with zeros.
		int fid = 0x8000 | (id & 0x7FFF);

		if (id < 0) {
			throw new PkiException("param bad");
		}

		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("select df fail.");
		}

		// // 获取DATA文件SID
		int sid = getDataIndex(fid);

		// 验证PIN
		if (m_isLogin == 0) {
			throw new AccessDeniedException("not verify pin");
		}
		rv = verifyPwd(1, m_pwd.getBytes());
		if (rv != 1) {
			throw new AccessDeniedException("not verify pin");
		}

		// // 删除DATA文件
		rv = deleteFile(fid);
		if (rv != 1) {
			throw new PkiException("delete data file fail. error code=" + rv);
		}

		// // 设置文件对应SID
		updateMasterFile(0, 0, sid);

		// // 恢复目录状态
		selectDF();
	}

	// 获取数据文件长度
	public int DeviceGetDataLength(int id) throws PkiException {
		// Returns the size reported when the file is selected, read as getBinaryFileLength does.
		int fid = 0x8000 | (id & 0x7fff);

		return getBinaryFileLength(fid);
	}

	// 读取数据文件
	public int DeviceReadDataEx(int id, int offset, byte[] data, int length) throws PkiException {
		// Clamps the read to what the file holds: size 100, offset 90, length 50 reads 10 bytes
		// and returns 10. An offset equal to the size gives length 0, which sends nothing and
		// returns 0. On -8 while logged in, the PIN is verified again and the read tried once
		// more.
		int dataLength = 0;
		int rv = 0;
		int fid = 0x8000 | (id & 0x7FFF);

		if (id < 0) {
			throw new PkiException("param bad");
		}

		if (offset < 0 || length < 0) {
			throw new PkiException("param bad");
		}

		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("select df fail.");
		}

		dataLength = getBinaryFileLength(fid);
		// // offset是否超界
		if (offset > dataLength) {
			throw new PkiException("offset > file length");
		}

		// // 读取长度超过文件长度时，将以实际文件长度返回
		if (offset + length > dataLength) {
			length = dataLength - offset;
		}

		rv = readBinaryFile(offset, data, length);
		if (rv == -8 && m_isLogin == 1) {
			if (verifyPwd(1, m_pwd.getBytes()) == 1) {
				rv = readBinaryFile(offset, data, length);
				selectDF();
			}
		}

		if (rv == 1) {
			return length;
		} else if (rv == -8) {
			throw new AccessDeniedException("not verify pin");
		} else {
			throw new PkiException("read file data fail. error code=" + rv);
		}
	}

	// 写入数据文件
	public void DeviceWriteDataEx(int id, int offset, byte[] data) throws PkiException {
		// Data that would run past the file size is rejected as a whole, not shortened; on -8
		// while logged in, the PIN is verified again and the write tried once more before the
		// result is mapped to an exception.
		int dataLength = 0;
		int rv = 0;
		int fid = 0x8000 | (id & 0x7fff);

		if (id < 0) {
			throw new PkiException("param bad");
		}

		if (offset < 0) {
			throw new PkiException("param bad");
		}

		rv = selectDF();
		if (rv != 1) {
			throw new PkiException("select df fail.");
		}

		dataLength = getBinaryFileLength(fid);
		// // 判断写入长度
		if (data.length + offset > dataLength) {
			throw new PkiException("data too long.");
		}

		rv = writeBinaryFile(offset, data, data.length);
		if (rv == -8 && m_isLogin == 1) {
			if (verifyPwd(1, m_pwd.getBytes()) == 1) {
				rv = writeBinaryFile(offset, data, data.length);
				selectDF();
			}
		}

		if (rv == 1) {
			// 成功
		} else if (rv == -8) {
			throw new AccessDeniedException("not verify pin");
		} else {
			throw new PkiException("write file data fail. error code=" + rv);
		}
	}
}
