/*
 * Wraps the SOF device library to talk to a security device. It connects to the first enumerated
 * device, opens its first application and caches each container's public keys and certificates; it
 * then offers PIN, data-file, signing and decryption operations on top of that. DeviceInit loads
 * the library, and DeviceConnectDevice must run next: it connects, reads device info, stores the
 * application handle in m_appLib and takes a snapshot of the containers into m_containers, which
 * DeviceGetAllKeypair turns into KEYPAIR entries. The other public methods call m_appLib directly
 * and turn a nonzero library return into a PkiException carrying SOF_GetLastError, with code 27010
 * given its own message.
 */
package net.belrerix.pki.longmaigm3000.otg;

import android.content.Context;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class DEVICE {
	/**
	 * Set only by OpenApplication, so every method that calls m_appLib needs a successful
	 * DeviceConnectDevice first; before that the field is null.
	 */
	private SOF_AppLib   m_appLib = null;            // 应用操作句柄
	/**
	 * Filled by SOF_EnumDevices; only element 0 is ever connected.
	 */
	private List<String> m_devNames = new ArrayList<String>();        // 设备名称集合
	/**
	 * Filled by SOF_EnumApplication; element 0 is opened and returned by DeviceGetApplicationName.
	 */
	private List<String> m_appNames = new ArrayList<String>();        // 设备应用集合
	/**
	 * Filled by SOF_EnumContainers; each name is expanded into a Container by GetContainers.
	 */
	private List<String> m_containerNames = new ArrayList<String>();  // 证书容器集合
	/**
	 * Set to 1 only in DeviceConnectDevice, and no method here resets it; GetDeviceInfo and
	 * DeviceGetAllKeypair refuse to run while it is 0.
	 */
	private int          m_isConnect = 0;            // 是否已连接设备
	private String       m_sn = null;                // 序列号
	private String       m_label = null;             // 标签号
	/**
	 * Snapshot taken at connect time; DeviceGetAllKeypair reads this list and does not query the
	 * device again.
	 */
	private List<Container> m_containers = new ArrayList<Container>(); // 证书容器信息

	/**
	 * Passed to device enumeration and library loading; DeviceConnectDevice throws at once when it
	 * is null.
	 */
	private Context m_ctx;

	public DEVICE(Context ctx) {
		this.m_ctx = ctx;
	}

	/**
	 * Exports one certificate into a 4096-byte scratch buffer and keeps only the reported length;
	 * p_pub 1 selects the signing slot and any other value the exchange slot.
	 */
	private void GetCertificateEncode(Container p_con, int p_pub) {
		byte[] certBuf = new byte[4096];
		int[] intLen = new int[1];
		int p_ret = m_appLib.SOF_ExportUserCert(p_con.m_name, p_pub, certBuf, intLen);
		if (p_ret == 0) {
			if (p_pub == 1) {
				p_con.m_signCert = new byte[intLen[0]];
				System.arraycopy(certBuf, 0, p_con.m_signCert, 0, intLen[0]);
			} else {
				p_con.m_exchCert = new byte[intLen[0]];
				System.arraycopy(certBuf, 0, p_con.m_exchCert, 0, intLen[0]);
			}
		} else {
			// On export failure the flag goes back to 0 and the certificate array stays null, so
			// DeviceGetAllKeypair, which checks the flag before copying, never reads a null array.
			if (p_pub == 1)
				p_con.m_signCertFlag = 0;
			else
				p_con.m_exchCertFlag = 0;
		}
	}

	/**
	 * Builds one Container from the library's container info, then pulls the public keys and
	 * certificates the device reports as present.
	 */
	private Container GetContainerInfo(String p_name) throws PkiException {
		int[] intType = new int[1];
		int[] intSignKeyLen = new int[1];
		int[] intExchKeyLen = new int[1];
		int[] intSignCertFlag = new int[1];
		int[] intExchCertFlag = new int[1];
		
		int p_ret = m_appLib.SOF_GetContainerInfo(p_name, intType, intSignKeyLen, intExchKeyLen,
				intSignCertFlag, intExchCertFlag);
		// The library reports failure through a nonzero return, and the detailed code is fetched
		// afterwards with SOF_GetLastError.
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetContainerInfo Fail. error code = " + p_ret);
		}

		Container p_con = new Container();
		p_con.m_name = p_name;
		p_con.m_type = intType[0];
		// A type-0 container keeps zero key lengths and flags, so DeviceGetAllKeypair skips it.
		if (p_con.m_type == 0)
			return p_con;
		// The length is stored before the export call because GetPublicKeyEncode sets it back to 0
		// on failure, and a zero length hides the key from DeviceGetAllKeypair.
		if (intSignKeyLen[0] != 0) {
			p_con.m_signKeyLen = intSignKeyLen[0];
			// 导出公钥
			GetPublicKeyEncode(p_con, 1);
		}
		if (intExchKeyLen[0] != 0) {
			p_con.m_exchKeyLen = intExchKeyLen[0];
			// 导出公钥
			GetPublicKeyEncode(p_con, 0);
		}
		// The library's flag becomes exactly 1, set before the export so GetCertificateEncode can
		// clear it again when the certificate cannot be read.
		if (intSignCertFlag[0] != 0) {
			p_con.m_signCertFlag = 1;
			// 导出证书
			GetCertificateEncode(p_con, 1);
		}
		if (intExchCertFlag[0] != 0) {
			p_con.m_exchCertFlag = 1;
			// 导出证书
			GetCertificateEncode(p_con, 0);
		}
		return p_con;
	}

	/**
	 * Enumerates container names, then fetches full info for each; one failing container aborts
	 * the loop with an exception, and the containers already added stay in m_containers.
	 */
	private int GetContainers() throws PkiException {
		int p_ret = m_appLib.SOF_EnumContainers(m_containerNames);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_EnumContainers Fail. error code = " + p_ret);
		}
		for (int i = 0; i < m_containerNames.size(); i++) {
			Container p_con = GetContainerInfo(m_containerNames.get(i));
			m_containers.add(p_con);
		}
		return 1;
	}

	/**
	 * Reads serial and label into 128-byte buffers that the library fills as zero-terminated
	 * bytes, then trims each at its first zero byte and decodes it as UTF-8.
	 */
	private int GetDeviceInfo() throws PkiException {
		if (m_isConnect == 0) {
			throw new PkiException("not connect device.");
		}
		// 设备信息
		byte[] szSN = new byte[128];
		byte[] szLabel = new byte[128];
		int[] pLen = new int[1];
		int p_ret = SOF_DeviceLib.SOF_GetDeviceInfo(szSN, szLabel, pLen);
		if (p_ret != 0) {
			// On failure the device is disconnected before the error code is read, but m_isConnect
			// stays 1.
			SOF_DeviceLib.SOF_Disconnect();
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetDeviceInfo Fail. error code = " + p_ret);
		}
		try {
			// Counts bytes up to the terminator; with no zero byte in the 128, the index runs off
			// the array, the exception is caught below and the method returns 0.
			int p_i = 0;
			while (szSN[p_i] != 0)
				p_i++;
			byte[] p_szSN = new byte[p_i];
			System.arraycopy(szSN, 0, p_szSN, 0, p_i);
			m_label = new String(p_szSN, "utf-8");
			p_i = 0;
			while (szLabel[p_i] != 0)
				p_i++;
			byte[] p_szLabel = new byte[p_i];
			System.arraycopy(szLabel, 0, p_szLabel, 0, p_i);
			m_sn = new String(p_szLabel, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	/**
	 * 文件权限转换
	 * 
	 * @param pStr
	 *            文件权限字符串
	 * @param pRead
	 *            读权限
	 * @param pWrite
	 *            写权限
	 * @return 1：成功；<=0：失败
	 * @throws PkiException
	 */
	private int GetFileRight(String pStr, int[] pRead, int[] pWrite)
			throws PkiException {
		// 文件权限字符串为4字节16进制字符串
		if (pStr.length() != 8)
			return 0;
		// 转成二进制字节组
		byte[] aryBytes = Util.fromHex(pStr);
		// The hex string gives 4 bytes, and byte 0 must equal 4. Bytes 1 to 3 are checked in that
		// order and the first one with the bit set wins. Bit 0x01 decides read access and bit 0x02
		// decides write access. Example "04020001": the read check finds only byte 3 bit 0 set, so
		// read becomes 1, and the write check finds byte 1 bit 1 set, so write becomes 255.
		if (aryBytes[0] != 4)
			return 0; // 文件状态
		if ((aryBytes[1] & 0x01) != 0)
			pRead[0] = 255; // 读权限：管理员
		else if ((aryBytes[2] & 0x01) != 0)
			pRead[0] = 16;
		else if ((aryBytes[3] & 0x01) != 0)
			pRead[0] = 1; // 用户
		else
			pRead[0] = 0;
		if ((aryBytes[1] & 0x02) != 0)
			pWrite[0] = 255; // 写权限：管理员
		else if ((aryBytes[2] & 0x02) != 0)
			pWrite[0] = 16;
		else if ((aryBytes[3] & 0x02) != 0)
			pWrite[0] = 1; // 用户
		else
			pWrite[0] = 0;
		return 1;
	}

	/**
	 * 签名算法转换
	 * 
	 * @param p_intSGNMech
	 *            签名算法
	 * @return 摘要算法，不支持时返回-1
	 */
	private int GetHashAlgoFromSignAlgo(int p_intSGNMech) {
		// Maps the caller's signature mechanism to the hash code passed to SOF_SignData, e.g. 0x19
		// to 0x01 and 0x05 to 0x82; unlisted mechanisms give -1, which SignHash rejects before
		// touching the device.
		int p_intHashAlgo;
		switch (p_intSGNMech) { // 签名
		case 0x00000001:
			p_intHashAlgo = 0x00000081;
			break;
		case 0x00000002:
			p_intHashAlgo = 0x00000002;
			break;
		case 0x00000019:
			p_intHashAlgo = 0x00000001;
			break;
		case 0x00000004:
			p_intHashAlgo = 0x00000004;
			break;
		case 0x00000005:
			p_intHashAlgo = 0x00000082;
			break;
		case 0x00000006:
			p_intHashAlgo = 0x00000083;
			break;
		default:
			p_intHashAlgo = -1;
			break;
		}
		return p_intHashAlgo;
	}
	
	/**
	 * Same pattern as GetCertificateEncode, with a 512-byte blob buffer; on failure the key length
	 * is reset to 0 so the key is treated as absent.
	 */
	private void GetPublicKeyEncode(Container p_con, int p_pub) {
		byte[] p_pbtBlob = new byte[512]; // 字节数组
		int[] p_intLen = new int[1]; // 字节数组的长度

		int p_ret = m_appLib.SOF_ExportPublicKeyBlob(p_con.m_name, p_pub, p_pbtBlob, p_intLen);
		if (p_ret == 0) {
			if (p_pub == 1) {
				p_con.m_signKey = new byte[p_intLen[0]];
				System.arraycopy(p_pbtBlob, 0, p_con.m_signKey, 0, p_intLen[0]);
			} else {
				p_con.m_exchKey = new byte[p_intLen[0]];
				System.arraycopy(p_pbtBlob, 0, p_con.m_exchKey, 0, p_intLen[0]);
			}
		} else {
			if (p_pub == 1)
				p_con.m_signKeyLen = 0;
			else
				p_con.m_exchKeyLen = 0;
		}
	}
	
	/**
	 * Lowest byte first, e.g. 0x01020304 becomes {0x04, 0x03, 0x02, 0x01} and 100 becomes {0x64,
	 * 0, 0, 0}.
	 */
	private byte[] Num2LittleEndian(int n) {
		byte[] aryBytes = new byte[4];
		
		aryBytes[0] = (byte)(n&0xff);
		aryBytes[1] = (byte)((n>>8)&0xff);
		aryBytes[2] = (byte)((n>>16)&0xff);
		aryBytes[3] = (byte)((n>>24)&0xff);
		return aryBytes;
	}	

	/**
	 * Always opens the first listed application; an empty list or a null handle is reported as an
	 * exception, never as a 0 return.
	 */
	private int OpenApplication() throws PkiException {
		// 打开应用
		int p_ret = SOF_DeviceLib.SOF_EnumApplication(m_appNames);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_EnumApplication Fail. error code = " + p_ret);
		}
		if (m_appNames.size() == 0) {
			throw new PkiException("no application.");
		}
		m_appLib = SOF_DeviceLib.SOF_GetInstance(m_appNames.get(0));
		if (m_appLib == null) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetInstance Fail. error code = " + p_ret);
		}

		return 1;
	}

	/**
	 * 将R和S编码成DER格式
	 * 
	 * @param r
	 *            签名R
	 * @param s
	 *            签名S
	 * @return 二进制签名值
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) {
		// Going through an unsigned BigInteger drops leading zero bytes and adds one 0x00 byte
		// when the top bit is set, so each value is already a minimal positive DER integer body.
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();
		byte[] derSign = new byte[128];
		// The layout is SEQUENCE tag, total length, INTEGER tag, r length and then r, followed by
		// INTEGER tag, s length and s.
		int offset = 4;

		derSign[0] = 0x30;
		derSign[2] = 0x02;
		if ((r[0] & 0x80) == 0) {
			derSign[3] = (byte) (r.length & 0xFF);
		} else {
			derSign[3] = (byte) (((r.length + 1) & 0xFF));
			derSign[4] = 0x00;
			offset = 5;
		}
		System.arraycopy(r, 0, derSign, offset, r.length);
		offset += r.length;
		derSign[offset] = 0x02;
		offset += 1;
		if ((s[0] & 0x80) == 0) {
			derSign[offset] = (byte) (s.length & 0xFF);
		} else {
			derSign[offset] = (byte) (((s.length + 1) & 0xFF));
			offset++;
			derSign[offset] = 0x00;
		}
		offset++;
		System.arraycopy(s, 0, derSign, offset, s.length);
		offset += s.length;
		// The SEQUENCE length is everything after the two header bytes. Example: a 33-byte r and a
		// 32-byte s end at offset 71, so the length byte is 69. With two 32-byte inputs the
		// content stays at most 70 bytes, so one length byte and the 128-byte buffer are enough.
		derSign[1] = (byte) ((offset - 2) & 0xFF);
		byte[] p = new byte[offset];
		System.arraycopy(derSign, 0, p, 0, offset);
		return p;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param p_szID
	 *            文件名称
	 * @return 1 存在；0 不存在
	 * @throws PkiException
	 */
	private int isFileExist(String p_szID) throws PkiException {
		// Fetches the whole file list from the application on every call and compares names
		// exactly with equals.
		List<String> szFiles = new ArrayList<String>();
		// 枚举文件
		int p_ret = m_appLib.SOF_EnumFiles(szFiles);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_EnumFiles Fail. error code = " + p_ret);
		}
		for (int i = 0; i < szFiles.size(); i++) {
			if (p_szID.equals(szFiles.get(i)))
				return 1;
		}
		return 0;
	}

	/**
	 * 解密
	 * 
	 * @param p_szContainer
	 *            容器名称
	 * @param p_intDecMech
	 *            解密算法
	 * @param p_intKeyIndex
	 *            密钥索引值
	 * @param p_pbtEnc
	 *            密文数据
	 * @return 明文数据
	 * @throws PkiException 
	 */
	public byte[] Decrypt(String p_szContainer, int p_intDecMech, int p_intKeyIndex,
			byte[] p_pbtEnc) throws PkiException {
		// Plaintext goes into a fixed 1024-byte buffer and is trimmed to the length the library
		// reports.
		byte[] pData = new byte[1024];
		int[] intOutLen = new int[1];
		byte[] pEn = null;
		int p_ret;

		// Mechanism 1 turns the DER ciphertext into the fixed layout passed to SOF_PrivateDecrypt:
		// 32 zero bytes, x at 32, 32 zero bytes, y at 96, hash at 128, the 4-byte little-endian
		// ciphertext length at 160, and the ciphertext from 164.
		if (p_intDecMech == 1) { // 对SM2原始密文数据进行重组
			int p_i = 0;
			int p_x, p_y;
			int p_hash;

			// The code then reads this array as one leading byte, x at 1 to 32, y at 33 to 64,
			// ciphertext from 65, and the hash as the last 32 bytes.
			byte[] aryTemp = Util.sm2CipherFromDer(p_pbtEnc);

			// The output needs 164 header bytes plus the ciphertext (length - 97). Example: a
			// 113-byte array holds 16 ciphertext bytes, giving 180 = 113 + 67.
			pEn = new byte[aryTemp.length + 67];

			// 椭圆曲线_x分量
			for (p_x = 32; p_x < 64; p_x++, p_i++) {
				pEn[p_x] = aryTemp[1 + p_i];
			}
			// 椭圆曲线_y分量
			for (p_y = 96; p_y < 128; p_y++, p_i++) {
				pEn[p_y] = aryTemp[1 + p_i];
			}
			p_i = aryTemp.length - 32;
			// 杂凑值
			for (p_hash = 128; p_hash < 160; p_hash++, p_i++) {
				pEn[p_hash] = aryTemp[p_i];
			}
			// 密文长度（小端）
			byte[] p_bytHash = Num2LittleEndian(aryTemp.length - 97);
			for (p_i = 0; p_i < 4; p_i++) {
				pEn[p_i + 160] = p_bytHash[p_i];
			}
			p_i = aryTemp.length - 97;
			// 密文值
			for (p_hash = 164; p_hash < (164 + p_i); p_hash++) {
				// Source index 65 + (p_hash - 164) starts right after y and stops just before the
				// trailing 32-byte hash.
				pEn[p_hash] = aryTemp[65 + p_hash - 164];
			}
			p_ret = m_appLib.SOF_PrivateDecrypt(p_szContainer, p_intKeyIndex, pEn,
					pEn.length, pData, intOutLen);
		} else {
			p_ret = m_appLib.SOF_PrivateDecrypt(p_szContainer, p_intKeyIndex, p_pbtEnc,
					p_pbtEnc.length, pData, intOutLen);
		}
		
		// Code 27010 becomes AccessDeniedException here and in SignHash, so callers can tell a
		// missing PIN login apart; the file methods report the same code as a plain PkiException.
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new AccessDeniedException("not verify pin.");
			} else  {
				throw new PkiException("SOF_PrivateDecrypt Fail. error code = " + p_ret);
			}
		}
		byte[] p_data = new byte[intOutLen[0]];
		System.arraycopy(pData, 0, p_data, 0, intOutLen[0]);
		return p_data;
	}

	/**
	 * 设备修改PIN
	 * 
	 * @param pType
	 *            1管理员 2用户
	 * @param pOldPwd
	 *            旧PIN
	 * @param pPwd
	 *            新PIN
	 * @return true 修改成功
	 * @throws PkiException
	 */
	public boolean DeviceChangePwd(int pType, String pOldPwd, String pPwd) throws PkiException {
		// Maps the caller's type (2 user, 1 admin) to the library's (0, 1); any other value is
		// rejected before the device is called.
		int intType;
		if (pType == 2) { // 用户
			intType = 0;
		} else if (pType == 1) { // 管理员
			intType = 1;
		} else {
			throw new PkiException("password type error. type = " + pType);
		}
		
		int[] intRetryCount = new int[1];
		
		int p_ret = m_appLib.SOF_ChanegPassWd(intType, pOldPwd, pPwd,
			    intRetryCount);
		if (p_ret == 0) { 
			return true;
		} else {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			// Errors from 0x63C0 to 0x63CF are reported as a wrong old PIN, with the retry count
			// the library returned; 0x6983 is reported as a locked PIN.
			if (p_ret >= 0x63C0 && p_ret <= 0x63CF) {
				throw new PkiException("password error. retryCount = "
						+ intRetryCount[0]);
			} else if(p_ret == 0x6983) {
				throw new PkiException("password is locked.");
			} else {
				throw new PkiException("SOF_Login Fail. error code = " + p_ret);
			}
		}
	}

	/**
	 * 打开设备
	 * 
	 * @return 1:成功 0:失败
	 * @throws PkiException
	 */
	public int DeviceConnectDevice() throws PkiException {
		// Connection order matters: GetDeviceInfo needs m_isConnect set, and GetContainers needs
		// the m_appLib handle that OpenApplication sets.
		if (m_ctx == null ) {
			throw new PkiException("Get app context fail.");
		}
		// 枚举设备
		int p_ret = SOF_DeviceLib.SOF_EnumDevices(m_ctx, m_devNames);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_LoadLibrary Fail. error code = " + p_ret);
		}
		if (m_devNames.size() == 0) {
			throw new PkiException("no device.");
		}
		// 连接设备
		p_ret = SOF_DeviceLib.SOF_Connect(m_devNames.get(0));
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_Connect Fail. error code = " + p_ret);
		}
		m_isConnect = 1;

		// 得到设备信息
		if ( 1 != GetDeviceInfo() )
			return 0;

		// 打开应用
		OpenApplication();

		// 枚举容器
		GetContainers();

		return 1;
	}

	/**
	 * 设备创建数据
	 * 
	 * @param pID
	 *            数据标识
	 * @param pMode
	 *            数据权限字符串
	 * @param pSize
	 *            数据大小
	 * @throws PkiException
	 */
	public void DeviceCreateData(int pID, String pMode, int pSize)
			throws PkiException {
		// Data ids become decimal file names, e.g. 7 becomes "7"; the same conversion is used by
		// every file method, so names stay consistent.
		String p_ID = "" + pID;
		if (isFileExist(p_ID) == 1) {
			throw new PkiException("file is exist. id = " + pID);
		}
		int[] intRead = new int[1];
		int[] intWrite = new int[1];
		// The mode string is checked only after the existence check passes; a malformed mode or a
		// first byte other than 4 is reported as a mode error.
		if ( 1 != GetFileRight(pMode, intRead, intWrite) ) {
			throw new PkiException("data mode error. mode = " + pMode);
		}
		
		int p_ret = m_appLib.SOF_CreaterFile(p_ID, pSize, intRead[0], intWrite[0]);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new PkiException("not verify pin.");
			} else  {
				throw new PkiException("SOF_CreaterFile Fail. error code = " + p_ret);
			}
		}		
	}

	/**
	 * 设备删除数据
	 * 
	 * @param pID
	 *            数据标识
	 * @throws PkiException
	 */
	public void DeviceDeleteData(int pID) throws PkiException {
		String p_ID = "" + pID;
		if (isFileExist(p_ID) == 0) {
			throw new PkiException("file is not exist. id = " + pID);
		}
		int p_ret = m_appLib.SOF_DeleteFile(p_ID); 
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new PkiException("not verify pin.");
			} else {
				throw new PkiException("SOF_DeleteFile Fail. error code = " + p_ret);
			}
		}			
	}

	/**
	 * 设备释放
	 */
	public void DeviceFreeDevice() {

	}

	/**
	 * 设备获取所有非对称密钥对
	 * 
	 * @return 密钥对数组
	 * @throws PkiException
	 */
	public List<KEYPAIR> DeviceGetAllKeypair() throws PkiException {
		// Each container yields up to two entries, a signing one (keytype 2, label suffix #S) and
		// an exchange one (keytype 1, #E). Example: RSA container "c1" with a 2048 signing length
		// gives label "c1#RSA_2048#S"; SM2 labels always read SM2_256, whatever the stored length.
		List<KEYPAIR> keypairs = new ArrayList<KEYPAIR>();
		if (m_isConnect == 0) {
			throw new PkiException("not connect device.");
		}
		for (int i = 0; i < m_containers.size(); i++) {
			KEYPAIR kp = null;
			Container p_con = m_containers.get(i);
			if (p_con.m_type == 1) { // RSA容器
				if (p_con.m_signKeyLen != 0) {
					kp = new KEYPAIR();
					kp.m_containerName = p_con.m_name;
					kp.m_label = p_con.m_name + "#RSA_" + p_con.m_signKeyLen + "#S";
					kp.m_keytype = 2;
					kp.m_algo = 1; // RSA
					kp.m_keybits = p_con.m_signKeyLen;
					if (p_con.m_signCertFlag != 0) {
						// The certificate is copied into a fresh array, so changing a returned
						// KEYPAIR does not alter the cached Container.
						kp.m_cert = new byte[p_con.m_signCert.length];
						System.arraycopy(p_con.m_signCert, 0, kp.m_cert, 0, p_con.m_signCert.length);
					}
					keypairs.add(kp);
				}
				if (p_con.m_exchKeyLen != 0) {
					kp = new KEYPAIR();
					kp.m_containerName = p_con.m_name;
					kp.m_label = p_con.m_name + "#RSA_" + p_con.m_exchKeyLen + "#E";
					kp.m_keytype = 1;
					kp.m_algo = 1; // RSA
					kp.m_keybits = p_con.m_exchKeyLen;
					if (p_con.m_exchCertFlag != 0) {
						kp.m_cert = new byte[p_con.m_exchCert.length];
						System.arraycopy(p_con.m_exchCert, 0, kp.m_cert, 0, p_con.m_exchCert.length);
					}					
					keypairs.add(kp);
				}
			} else if (p_con.m_type == 2) { // SM2容器
				if (p_con.m_signKeyLen != 0) {
					kp = new KEYPAIR();
					kp.m_containerName = p_con.m_name;
					kp.m_label = p_con.m_name + "#SM2_256#S";
					kp.m_keytype = 2;
					kp.m_algo = 4; // SM2
					kp.m_keybits = p_con.m_signKeyLen;
					if (p_con.m_signCertFlag != 0) {
						kp.m_cert = new byte[p_con.m_signCert.length];
						System.arraycopy(p_con.m_signCert, 0, kp.m_cert, 0, p_con.m_signCert.length);
					}
					keypairs.add(kp);
				}
				if (p_con.m_exchKeyLen != 0) {
					kp = new KEYPAIR();
					kp.m_containerName = p_con.m_name;
					kp.m_label = p_con.m_name + "#SM2_256#E";
					kp.m_keytype = 1;
					kp.m_algo = 4; // SM2
					kp.m_keybits = p_con.m_exchKeyLen;
					if (p_con.m_exchCertFlag != 0) {
						kp.m_cert = new byte[p_con.m_exchCert.length];
						System.arraycopy(p_con.m_exchCert, 0, kp.m_cert, 0, p_con.m_exchCert.length);
					}
					keypairs.add(kp);
				}
			} else
				continue;
		}
		return keypairs;
	}

	/**
	 * 设备获取应用名称
	 * 
	 * @return 应用名称
	 */
	public String DeviceGetApplicationName() {
		// Valid only after a connect; before that the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		return m_appNames.get(0);
	}

	/**
	 * 设备获取数据长度
	 * 
	 * @param pID
	 *            数据标识
	 * @return 数据长度
	 * @throws PkiException
	 */
	public int DeviceGetDataLength(int pID) throws PkiException {
		String p_ID = "" + pID;
		if (isFileExist(p_ID) == 0) {
			throw new PkiException("file is not exist. id = " + pID);
		}		
		int[] intSize = new int[1];
		int[] intRead = new int[1];
		int[] intWrite = new int[1];
		// Only the size is returned; the read and write rights the call also fills in are
		// discarded.
		int p_ret = m_appLib.SOF_GetFileInfo(p_ID, intSize, intRead, intWrite);
		if (p_ret != 0) {
            p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + p_ret);
		}
		return intSize[0];
	}

	/**
	 * 设备获取标签号
	 * 
	 * @return 标签号
	 */
	public String DeviceGetLabel() {
		return m_label;
	}

	/**
	 * 设备获取PIN重试次数
	 * 
	 * @return 剩余重试次数
	 * @throws PkiException
	 */
	public int DeviceGetPwdRetryNumber(int pType) throws PkiException {
		int intType;
		if (pType == 2) { // 用户
			intType = 0;
		} else if (pType == 1) { // 管理员
			intType = 1;
		} else {
			throw new PkiException("password type error. type = " + pType);
		}
		int[] intMaxRetryCount = new int[1];
		int[] intRetryCount = new int[1];
		int[] intBlockFlag = new int[1];
		
		// Returns the remaining retry count only; the maximum and the block flag are ignored.
		int p_ret = m_appLib.SOF_GetPINInfo(intType, intMaxRetryCount, intRetryCount, intBlockFlag);
		if (p_ret != 0 ) {
            p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetPINInfo Fail. error code = " + p_ret);
		}
		return intRetryCount[0];
	}

	/**
	 * 设备获取序列号
	 * 
	 * @return 序列号
	 */
	public String DeviceGetSerialNumber() {
		return m_sn;
	}

	/**
	 * 设备初始化
	 * 
	 * @throws PkiException
	 */
	public int DeviceInit() throws PkiException {
		// 加载动态库
		if (InitialSingleton.getInstance(m_ctx) == null) {
            int p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_LoadLibrary Fail. error code = " + p_ret);
		}
		return 1;
	}

	/**
	 * 设备读数据
	 * 
	 * @param pID
	 *            数据标识
	 * @param pOffset
	 *            数据偏移值
	 * @param pData
	 *            读取数据的缓冲区
	 * @param pSize
	 *            要读取的数据大小
	 * @return 实际读取的值大小
	 * @throws PkiException
	 */
	public int DeviceReadData(int pID, int pOffset, byte[] pData, int pSize)
			throws PkiException {
		String p_ID = "" + pID;
		if (isFileExist(p_ID) == 0) {
			throw new PkiException("file is not exist. id = " + pID);
		}		
		int[] intFileSize = new int[1];
		int[] intRead = new int[1];
		int[] intWrite = new int[1];
		int p_ret = m_appLib.SOF_GetFileInfo(p_ID, intFileSize, intRead, intWrite);
		if (p_ret != 0) {
            p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + p_ret);
		}
		// An offset at or past the end is an error, while a request running past the end is cut
		// short. Example: size 100, offset 90, pSize 20 reads 10 bytes and returns 10. pData must
		// hold at least the clipped size.
		if ( pOffset >= intFileSize[0] ) {
			throw new PkiException("offset = " + pOffset + " , fileSize = " + intFileSize[0]);
		}
		if ( (pOffset + pSize) > intFileSize[0]) {
			pSize = intFileSize[0] - pOffset;
		}
		p_ret = m_appLib.SOF_ReadFile(p_ID, pOffset, pSize, pData);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new PkiException("not verify pin.");
			} else {
				throw new PkiException("SOF_ReadFile Fail. error code = " + p_ret);
			}
		}
		return pSize;
	}

	/**
	 * 设备解锁PIN
	 * 
	 * @param pAdminPwd
	 *            管理员PIN
	 * @param pPwd
	 *            新用户PIN
	 * @return true 解锁成功
	 * @throws PkiException
	 */
	public boolean DeviceUnlockPwd(String pAdminPwd, String pPwd) throws PkiException {
		int[] intRetryCount = new int[1];
		
		// The retry count in the error message is the one the library reports for the admin PIN.
		int p_ret = m_appLib.SOF_UnblockPIN(pAdminPwd, pPwd, intRetryCount);
		if (p_ret == 0) { 
			return true;
		} else {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret >= 0x63C0 && p_ret <= 0x63CF) {
				throw new PkiException("amdin password error. retryCount = "
						+ intRetryCount[0]);
			} else if(p_ret == 0x6983) {
				throw new PkiException("amdin password is locked.");
			} else {
				throw new PkiException("SOF_Login Fail. error code = " + p_ret);
			}
		}
	}

	/**
	 * 设备验证PIN
	 * 
	 * @param pType
	 *            1＝管理员;2＝用户
	 * @param pPwd
	 *            pin码
	 * @return true 验证成功
	 * @throws PkiException
	 */
	public boolean DeviceVerifyPwd(int pType, String pPwd) throws PkiException {
		int intType;
		if (pType == 2) { // 用户
			intType = 0;
		} else if (pType == 1) { // 管理员
			intType = 1;
		} else {
			throw new PkiException("password type error. type = " + pType);
		}
		
		int[] intRetryCount = new int[1];
		
		int p_ret = m_appLib.SOF_Login(intType, pPwd, intRetryCount);
		if (p_ret == 0) { // 验证成功
			return true;
		} else {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			// Unlike the change and unlock methods, a wrong PIN returns false here instead of
			// throwing; only a locked PIN or any other error throws.
			if (p_ret >= 0x63C0 && p_ret <= 0x63CF) {
				// 验证失败
				return false;
			} else if(p_ret == 0x6983) {
				throw new PkiException("password is locked.");
			} else {
				throw new PkiException("SOF_Login Fail. error code = " + p_ret);
			}
		}
	}

	/**
	 * 设备写数据
	 * 
	 * @param pID
	 *            数据标识
	 * @param pOffset
	 *            数据偏移值
	 * @param pData
	 *            数据
	 * @throws PkiException
	 */
	public void DeviceWriteData(int pID, int pOffset, byte[] pData)
			throws PkiException {
		String p_ID = "" + pID;
		if (isFileExist(p_ID) == 0) {
			throw new PkiException("file is not exist. id = " + pID);
		}		
		
		int[] intFileSize = new int[1];
		int[] intRead = new int[1];
		int[] intWrite = new int[1];
		int p_ret = m_appLib.SOF_GetFileInfo(p_ID, intFileSize, intRead, intWrite);
		if (p_ret != 0) {
            p_ret = SOF_DeviceLib.SOF_GetLastError();
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + p_ret);
		}
		if ( pOffset >= intFileSize[0] ) {
			throw new PkiException("offset = " + pOffset + " , fileSize = " + intFileSize[0]);
		}
		// Writes are never clipped. Example: size 100, offset 90 and 20 bytes of data is rejected
		// with no write at all.
		if ( (pOffset + pData.length) > intFileSize[0]) {
			throw new PkiException("data is too long.");
		}
		p_ret = m_appLib.SOF_WriteFile(p_ID, pOffset, pData, pData.length);
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new PkiException("not verify pin.");
			} else  {
				throw new PkiException("SOF_WriteFile Fail. error code = " + p_ret);
			}
		}
	}

	/**
	 * 对哈希值进行签名
	 * 
	 * @param p_szContainer
	 *            容器名称
	 * @param p_intKeyIndex
	 *            密钥索引
	 * @param p_intSGNMech
	 *            签名算法
	 * @param p_pbtHash
	 *            哈希值		
	 * @return 签名值
	 * @throws PkiException
	 */
	public byte[] SignHash(String p_szContainer, int p_intKeyIndex, int p_intSGNMech, byte[] p_pbtHash)
			throws PkiException {
		// Raw signature output goes into a 1024-byte buffer before it is reshaped below.
		byte[] p_pbtSignValue = new byte[1024];										// 签名值
		int[] p_intLenth = new int[1];  											// 签名值长度
		
		// 根据签名算法得到摘要算法
		int p_intHashAlgo = GetHashAlgoFromSignAlgo(p_intSGNMech);
		if (p_intHashAlgo == -1) {
			throw new PkiException("signature algothrim error. algo = " + p_intSGNMech);
		}

		int p_ret = m_appLib.SOF_SignData(p_szContainer, p_intKeyIndex,
				p_intHashAlgo, p_pbtHash, p_pbtHash.length, p_pbtSignValue,
				p_intLenth);
		
		if (p_ret != 0) {
			p_ret = SOF_DeviceLib.SOF_GetLastError();
			if (p_ret == 27010) { // 未登录
				throw new AccessDeniedException("not verify pin.");
			} else {
				throw new PkiException("SOF_SignData Fail. error code = " + p_ret);
			}
		}
		// 取出R、S分量并编码为DER格式的签名值
		if (p_intHashAlgo == 0x00000001) {
			byte[] p_bytR = new byte[32];
			byte[] p_bytS = new byte[32];
			System.arraycopy(p_pbtSignValue, 32, p_bytR, 0, 32);
			System.arraycopy(p_pbtSignValue, 96, p_bytS, 0, 32);
			p_pbtSignValue = this.encodeECCSignature(p_bytR, p_bytS);
		} else {
			byte[] p_bytTemp = new byte[p_intLenth[0]];
			System.arraycopy(p_pbtSignValue, 0, p_bytTemp, 0, p_intLenth[0]);
			p_pbtSignValue = p_bytTemp;
		}
		return p_pbtSignValue;
	}
}
