/*
 * Drives a hardware token through the SOF device and application libraries. connect enumerates
 * devices, opens the first one, reads its manufacturer and serial, opens the first application
 * into appLib and caches each container's key lengths, public keys and certificates. The PIN,
 * file, decrypt and sign methods all call appLib, so they need a connect that got past
 * openApplication. Library failures become PkiException carrying SOF_GetLastError, and code 0x6982
 * is reported as an unverified PIN, as AccessDeniedException in privateDecrypt and signData.
 * listKeys turns the cached containers into KeyEntry records, and disconnect closes the device.
 */
package net.belrerix.pki.talbevel3000.tf;

import android.content.Context;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class Gm3000Token
{
	/**
	 * Used by connect to enumerate devices and by loadLibrary; connect throws at once when it is
	 * null.
	 */
	private Context context;
	//打开应用路径
	private SOF_AppLib appLib = null;
	//設備列表
	private List<String> devices = new ArrayList<String>();
	//APP名字列表
	private List<String> applications = new ArrayList<String>();
	//容器名字列表
	private List<String> containerNames = new ArrayList<String>();
	//是否已經打開設備
	private int connected = 0;
	//设备序列号
	private String deviceSerial = null;
	//设备名
	private String deviceName = null;
	//容器列表
	private List<KeyPairData> containers = new ArrayList<KeyPairData>();
	
	/**
	 * Only stores the context; nothing reaches the device until loadLibrary and connect are
	 * called.
	 */
	public Gm3000Token(Context context)
	{
		this.context = context;
	}
	
	//分析文件访问权限
	private int parseFileRight(String mode, int[] readRight, int[] writeRight) throws PkiException
	{
		//十六进制参数
		if ( mode.length() != 8 )
		{
			// 不是十六进制的参数
			return 0;
		}

		// A return of 0 means the mode was rejected, and createFile turns any result other than 1
		// into a mode error.
		byte[] rights = Util.fromHex(
				mode);
		
		// 首字节必须为 0x04
		if (rights[0] != 0x04)
		{
			return 0;
		}

		// 需要从第二个字节开始处理
		int rightIndex = 1;

		// For each mode, bytes 1..3 are checked in order: bit 0 for read, bit 1 for write. The
		// first byte with the bit set gives 0xFF, 0x10 or 0x01; if none has it, the mode is 0x00.
		if ((rights[rightIndex] & 0x01) != 0)
		{
			readRight[0] = 0xFF;
		}
		else if ((rights[rightIndex + 1] & 0x01) != 0)
		{
			readRight[0] = 0x10;
		}
		else if ((rights[rightIndex + 2] & 0x01) != 0)
		{
			readRight[0] = 0x01;
		}
		else
		{
			readRight[0] = 0x00;
		}

		// Example: "04000201" gives read 0x01, since only byte 3 has bit 0. It gives write 0x10,
		// since byte 2 is the first with bit 1.
		if ((rights[rightIndex] & 0x02) != 0)
		{
			writeRight[0] = 0xFF;
		}
		else if ((rights[rightIndex + 1] & 0x02) != 0)
		{
			writeRight[0] = 0x10;
		}
		else if ((rights[rightIndex + 2] & 0x02) != 0)
		{
			writeRight[0] = 0x01;
		}
		else
		{
			writeRight[0] = 0x00;
		}

		// The out arrays are written only on this path; a 0 return leaves them as the caller set
		// them.
		return 1;
	}

	/**
	 * In the returned KeyPairData, signKeyLen and exchKeyLen hold the signing and encryption key
	 * lengths. signCertFlag and exchCertFlag are nonzero when the signing or encryption
	 * certificate was loaded. signKey/exchKey and signCert/exchCert hold the exported blobs.
	 */
	private KeyPairData readContainer(String containerName) throws PkiException
	{
		// Single-element arrays act as out parameters that SOF_GetContainerInfo fills.
		int[] type = new int[1];
		int[] signKeyLen = new int[1];
		int[] encKeyLen = new int[1];
		int[] signCertFlag = new int[1];
		int[] encCertFlag = new int[1];

		// 获取容器信息
		if ( appLib.SOF_GetContainerInfo(containerName, type, signKeyLen, encKeyLen, signCertFlag, encCertFlag) != 0 )
		{
			throw new PkiException("SOF_GetContainerInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}

		KeyPairData keyPairData = new KeyPairData();
		keyPairData.name = containerName;
		keyPairData.type = type[0];
		// A type of 0 returns the record with only name and type set, exporting no key or
		// certificate.
		if ( keyPairData.type == 0)
		{
			//空容器
			return keyPairData;
		}

		// Each length or flag is set before its export because loadPublicKey and loadUserCert
		// reset it to 0 when the export fails, so listKeys only sees keys and certificates that
		// were actually read.
		if (signKeyLen[0] != 0)
		{
			keyPairData.signKeyLen = signKeyLen[0];
			loadPublicKey(keyPairData, 1);
		}
		if (encKeyLen[0] != 0)
		{
			keyPairData.exchKeyLen = encKeyLen[0];
			loadPublicKey(keyPairData, 0);
		}
		if (signCertFlag[0] != 0)
		{
			keyPairData.signCertFlag = 1;
			loadUserCert(keyPairData, 1);
		}
		if (encCertFlag[0] != 0)
		{
			keyPairData.exchCertFlag = 1;
			loadUserCert(keyPairData, 0);
		}

		return keyPairData;
	}

	/**
	 * keyType 1 exports the signing key into signKey; any other value exports the encryption key
	 * into exchKey. The blob must fit in 512 bytes.
	 */
	private void loadPublicKey(KeyPairData container, int keyType )
	{
		// bufLength receives the exported size, and the copy trims the fixed buffer down to it.
		byte[] buf = new byte[512];
		int[] bufLength = new int[1];
		if ( appLib.SOF_ExportPublicKeyBlob(container.name, keyType, buf, bufLength) == 0 )
		{
			if (keyType == 1)
			{
				container.signKey = new byte[bufLength[0]];
				System.arraycopy(buf, 0, container.signKey, 0, bufLength[0]);
			}
			else
			{
				container.exchKey = new byte[bufLength[0]];
				System.arraycopy(buf, 0, container.exchKey, 0, bufLength[0]);
			}
		}
		else
		{
			// Clearing the length on failure makes listKeys skip this key.
			if (keyType == 1)
				container.signKeyLen = 0;
			else
				container.exchKeyLen = 0;
		}
	}

	/**
	 * Builds a DER SEQUENCE of two INTEGERs from unsigned big-endian r and s. BigInteger(1,
	 * x).toByteArray() drops leading zero bytes and adds one 0x00 when the top bit is set, so each
	 * value comes out minimal and positive; a 32-byte r with its top bit set becomes 33 bytes and
	 * is written as 02 21 00 followed by the rest.
	 */
	private byte[] encodeSignatureDer(byte[] r, byte[] s)
	{
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();
		byte [] der = new byte[128];
		int index = 0;
		der[index++] = 0x30;
		// Reserves the sequence length byte, filled at the end as a single short-form byte once
		// the content size is known.
		index++;
		der[index++] = 0x02;
		if ((r[0] & 0x80) == 0)
		{
			der[index++] = (byte)(r.length & 0xFF);
		}
		else
		{
			der[index++] = (byte)((r.length + 1) & 0xFF);
			der[index++] = 0x00;
		}

		System.arraycopy(r, 0, der, index, r.length);
		index += r.length;

		der[index++] = 0x02;
		if ((s[0] & 0x80) == 0)
		{
			der[index++] = (byte)(s.length & 0xFF);
		}
		else
		{
			der[index++] = (byte)((s.length + 1) & 0xFF);
			der[index++] = 0x00;
		}

		System.arraycopy(s, 0, der, index, s.length);
		index += s.length;

		// index - 2 leaves out the tag and length bytes; two 33-byte integers give index 72 and
		// length 0x46.
		der[1] = (byte) ((index - 2) & 0xFF);

		byte[] sig  = new byte[index];
		System.arraycopy(der, 0, sig, 0, index);
		return sig;
	}

	/**
	 * Lists every file in the open application and returns 1 on an exact name match, else 0;
	 * callers pass the file id as a decimal string.
	 */
	private int containsFile(String fileName) throws PkiException
	{
		List<String> fileNameList = new ArrayList<String>();
		if ( appLib.SOF_EnumFiles(fileNameList) != 0 )
		{
			throw new PkiException("SOF_EnumFiles Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		for ( int i=0;i<fileNameList.size();++i)
		{
			if ( fileName.equals(fileNameList.get(i)) )
			{
				return 1;
			}
		}
		
		return 0;

	}

	/**
	 * keyType 1 exports the signing certificate into signCert; any other value exports the
	 * encryption certificate into exchCert. The certificate must fit in 4096 bytes.
	 */
	private void loadUserCert(KeyPairData container, int keyType)
	{
		// Same pattern as loadPublicKey with a 4096-byte buffer; bufLength gives the size to keep.
		byte[] buf = new byte[4096];
		int[] bufLength = new int[1];
		if ( appLib.SOF_ExportUserCert(container.name, keyType, buf, bufLength) == 0 )
		{
			if (keyType == 1)
			{
				container.signCert = new byte[bufLength[0]];
				System.arraycopy(buf, 0, container.signCert, 0, bufLength[0]);
			}
			else
			{
				container.exchCert = new byte[bufLength[0]];
				System.arraycopy(buf, 0, container.exchCert, 0, bufLength[0]);
			}
		}
		else
		{
			// Clearing the flag on failure keeps listKeys from copying a certificate array that
			// was never set.
			if (keyType == 1)
				container.signCertFlag = 0;
			else
				container.exchCertFlag = 0;
		}
	}

	/**
	 * Little-endian: 0x00000123 gives the bytes 23 01 00 00.
	 */
	private byte[] intToLeBytes(int value)
	{
		byte[] result = new byte[4];
		result[0] = (byte) (value & 0xFF);
		result[1] = (byte) ((value >> 8) & 0xFF);
		result[2] = (byte) ((value >> 16) & 0xFF);
		result[3] = (byte) ((value >> 24) & 0xFF);
		return result;
	}

	/**
	 * Maps the caller's hash algorithm number to the algorithm value passed to SOF_SignData; -1
	 * marks a number not listed and makes signData throw. A result of 1 also makes signData
	 * re-encode the output as DER.
	 */
	private int mapAlgorithm(int algorithm)
	{
		switch (algorithm)
		{
			case 25:
				return 1;
			case 1:
				return 0x81;
			case 5:
				return 0x82;
			case 6:
				return 0x83;
			case 2:
				return 2;
			case 4:
				return 4;
			default:
				return -1;
		}
	}
	
	// 读取设备信息
	private int readDeviceInfo() throws PkiException
	{
		// Every failure path here calls SOF_Disconnect before it throws or returns 0.
		if ( connected == 0 )
		{
			SOF_DeviceLib.SOF_Disconnect();
			throw new PkiException("not connect device.");
		}
		
		byte pszManufacturer[] = new byte[128];
		byte pszDeviceSerial[] = new byte[128];
		
		int retryCount[] = new int[1];
		
		if ( SOF_DeviceLib.SOF_GetDeviceInfo(pszManufacturer, pszDeviceSerial, retryCount) != 0 )
		{
			SOF_DeviceLib.SOF_Disconnect();
			throw new PkiException("SOF_GetDeviceInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		int length = 0;
		try
		{
			// The library fills NUL-terminated strings, and each loop finds the terminator. A
			// 128-byte buffer with no zero drives the index past the end; the catch then
			// disconnects and 0 is returned, which connect passes on.
			while( pszManufacturer[length] != 0  )
			{
				++length;
			}
			byte[] buffer = new byte[length];
			System.arraycopy(pszManufacturer, 0, buffer, 0, length);
			deviceName = new String(buffer,"utf-8");
			
			length = 0;
			while( pszDeviceSerial[length] != 0  )
			{
				++length;
			}
			buffer = new byte[length];
			System.arraycopy(pszDeviceSerial, 0, buffer, 0, length);
			deviceSerial = new String(buffer,"utf-8");
			
			return 1;
		}
		catch(Exception ex)
		{
			SOF_DeviceLib.SOF_Disconnect();
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	// 打开应用
	private int openApplication() throws PkiException
	{
		// 获取IC卡上的 App 列表
		if ( SOF_DeviceLib.SOF_EnumApplication(applications) != 0 )
		{
			throw new PkiException("SOF_EnumApplication Fail. error code = " + SOF_DeviceLib.SOF_GetLastError() );
		}
		if ( applications.size() == 0 )
		{
			throw new PkiException("no application.");
		}
		// Only the first listed application is opened; appLib stays null until this succeeds.
		String appName = applications.get(0);
		
		// 获取 App 操作类实例
		appLib = SOF_DeviceLib.SOF_GetInstance(appName);
		if ( appLib == null )
		{
			throw new PkiException("SOF_GetInstance Fail. error code = " + SOF_DeviceLib.SOF_GetLastError() );
		}
		
		return 1;
	}
	
	//读取容器
	private int loadContainers() throws PkiException
	{
		// 读取密钥容器列表
		containerNames.clear();
		// Both container lists are cleared first so that a repeated connect replaces them instead
		// of adding to them.
		containers.clear();
		if (appLib.SOF_EnumContainers(containerNames) != 0) {
			throw new PkiException("SOF_EnumContainers Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}

		// A failure reading any container throws out of connect and leaves containers holding only
		// the ones read before it.
		for (int i = 0; i < containerNames.size(); ++i) {
			KeyPairData container = readContainer(containerNames.get(i));
			containers.add(container);
		}

		return 1;
	}
	
	//加載SDK.應用程序初始化應該調用
	public int loadLibrary() throws PkiException
	{
		// A null from LibraryLoader.load means the SDK was not loaded; the error code is taken
		// from SOF_DeviceLib.
		if ( LibraryLoader.load(context) == null )
		{
			throw new PkiException("SOF_LoadLibrary Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		return 1;
	}
	
	public int getPinRetryCount(int pinType) throws PkiException
	{
		// Caller type 2 maps to library PIN type 0 and type 1 stays 1; any other value throws.
		// login and changePassword use the same mapping.
		if ( pinType == 2 )
		{
			// 管理员口令
			pinType = 0;
		}
		else if ( pinType == 1 )
		{
			pinType = 1;
		}
		else
		{
			throw new PkiException("password type error. type = " + pinType);
		}
		
		int maxRetryCount[] = new int[1];
		int remainRetryCount[] = new int[1];
		int blocked[] = new int[1];
		
		if ( appLib.SOF_GetPINInfo(pinType, maxRetryCount, remainRetryCount, blocked) != 0 )
		{
			throw new PkiException("SOF_GetPINInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		// Only the remaining count is returned; the maximum and blocked values are read and
		// dropped.
		return remainRetryCount[0];
	}
	
	//讀取文件内容
	public int readFile(int fileId, int offset, byte[] buffer,int length) throws PkiException
	{
		// File ids serve as decimal names, so id 10 is looked up as "10".
		String fileName = "" + fileId;
		
		// 判断文件是否存在
		if ( containsFile(fileName) == 0 )
		{
			throw new PkiException("file is not exist. id = " + fileId);
		}
		
		int fileSize[] = new int[1];
		int flag[] = new int[1];
		int accessFlag[] = new int[1];
		if ( appLib.SOF_GetFileInfo(fileName, fileSize, flag, accessFlag) != 0 )
		{
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		if ( offset >= fileSize[0] )
		{
			throw new PkiException("offset = " + offset + " , fileSize = " + fileSize[0]);
		}
		// A read past the end is clipped rather than rejected: with fileSize 100, offset 90 and
		// length 20, length becomes 10, SOF_ReadFile reads 10 bytes into buffer and 10 is
		// returned.
		if ( (offset + length) > fileSize[0] )
		{
			length = fileSize[0] - offset; 
		}
		
		if ( appLib.SOF_ReadFile(fileName, offset, length, buffer) != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			// 0x6982 is reported as an unverified PIN, as in the other file, decrypt and sign
			// calls.
			if ( errorCode == 0x6982 )
			{
				throw new PkiException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_ReadFile Fail. error code = " + errorCode);
			}
		}
		
		return length;
	}
	
	//寫文件
	public void writeFile(int fileId,  int offset,byte[] buffer) throws PkiException
	{
		String fileName = "" + fileId;
		
		// 判断文件是否存在
		if ( containsFile(fileName) == 0 )
		{
			throw new PkiException("file is not exist. id = " + fileId);
		}
		
		int fileSize[] = new int[1];
		int flag[] = new int[1];
		int accessFlag[] = new int[1];
		if ( appLib.SOF_GetFileInfo(fileName, fileSize, flag, accessFlag) != 0 )
		{
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		if ( offset >= fileSize[0] )
		{
			throw new PkiException("offset = " + offset + " , fileSize = " + fileSize[0]);
		}
		
		// Unlike readFile, a write past the end is rejected, not clipped: fileSize 100 and offset
		// 90 allow at most 10 bytes.
		if ( (offset + buffer.length) > fileSize[0] )
		{
			throw new PkiException("data is too long.");
		}

		if ( appLib.SOF_WriteFile(fileName, offset, buffer, buffer.length) != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if ( errorCode == 0x6982 )
			{
				throw new PkiException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_WriteFile Fail. error code = " + errorCode);
			}
		}
	}
	
	//创建文件
	public void createFile( int fileId, String mode, int fileSize) throws PkiException
	{
		String fileName = "" + fileId;
		
		// 判断文件是否存在
		if ( containsFile(fileName) == 1 )
		{
			throw new PkiException("file is exist. id = " + fileId);
		}
		
		int[] readRight = new int[1];
		int[] writeRight = new int[1];
		// The mode must pass parseFileRight, e.g. "04000201". Its two results become the file's
		// access modes.
		if (parseFileRight(mode, readRight, writeRight) != 1)
		{
			throw new PkiException("data mode error. mode = " + mode);
		}
		
		if ( appLib.SOF_CreaterFile(fileName, fileSize,readRight[0],writeRight[0]) != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if ( errorCode == 0x6982 )
			{
				throw new PkiException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_CreaterFile Fail. error code = " + errorCode);
			}
		}

	}
	
	//用户登录
	public boolean login(int pinType, String password) throws PkiException
	{
		if ( pinType == 2 )
		{
			// 管理员口令
			pinType = 0;
		}
		else if ( pinType == 1 )
		{
			pinType = 1;
		}
		else
		{
			throw new PkiException("password type error. type = " + pinType);
		}

		int resultCode = 0;
		int retryCount[] = new int[1];
		
		// retryCount is filled by the library and quoted in the wrong-password message.
		resultCode = appLib.SOF_Login(pinType, password, retryCount);
		
		if ( resultCode != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			// 0x63C0 to 0x63CF is read as a wrong password and 0x6983 as a locked PIN; any other
			// code is reported as it is.
			if ( errorCode >= 0x63C0 && errorCode <= 0x63CF )
			{
				// 密码验证错误
				throw new PkiException("password error. retryCount = " + retryCount[0]);
			}
			else if ( errorCode == 0x6983 )
			{
				throw new PkiException("password is locked.");
			}
			
			throw new PkiException("SOF_Login Fail. error code = " + errorCode);
		}
		
		return true;
	}
	
	//修改口令
	public boolean changePassword(int pinType,String oldPassword,String newPassword) throws PkiException
	{
		if ( pinType == 2 )
		{
			// 管理员口令
			pinType = 0;
		}
		else if ( pinType == 1 )
		{
			pinType = 1;
		}
		else
		{
			throw new PkiException("password type error. type = " + pinType);
		}

		int resultCode = 0;
		int retryCount[] = new int[1];
		
		// PIN type mapping and error handling match login.
		resultCode = appLib.SOF_ChanegPassWd(pinType, oldPassword, newPassword, retryCount);
		
		if ( resultCode != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			
			if ( errorCode >= 0x63C0 && errorCode <= 0x63CF )
			{
				// 密码验证错误
				throw new PkiException("password error. retryCount = " + retryCount[0]);
			}
			else if ( errorCode == 0x6983 )
			{
				throw new PkiException("password is locked.");
			}
			
			throw new PkiException("SOF_Login Fail. error code = " + errorCode);
		}
		
		return true;
	}
	
	//解锁员工口令
	public boolean unblockPin(String adminstrationPassword,String newPassword) throws PkiException
	{
		int resultCode = 0;
		int retryCount[] = new int[1];
		
		// Takes no PIN type: the first argument is checked as the administrator PIN, and
		// retryCount appears in the error message.
		resultCode = appLib.SOF_UnblockPIN(adminstrationPassword, newPassword, retryCount);
		
		if ( resultCode != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			
			if ( errorCode >= 0x63C0 && errorCode <= 0x63CF )
			{
				// 密码验证错误
				throw new PkiException("amdin password error. retryCount = " + retryCount[0]);
			}
			else if ( errorCode == 0x6983 )
			{
				throw new PkiException("amdin password is locked.");
			}
			
			throw new PkiException("SOF_Login Fail. error code = " + errorCode);
		}
		
		return true;
	}
	
	//解密
	public byte[] privateDecrypt(String containerName,int isSm2,int keyType,byte[] data) throws PkiException
	{
		// The library writes the plaintext into this 1024-byte buffer and reports its length in
		// outDataLen.
		byte[] outData = new byte[1024];
		int outDataLen[] = new int[1];
		int resultCode = 0;
		
		if ( isSm2 == 1 )
		{
			byte[] decodeData = Util.sm2CipherFromDer(data);

			// Repacks decodeData, read as one leading byte, two 32-byte values, L ciphertext bytes
			// and a final 32-byte value (L = length - 97), into 164 + L bytes: each 32-byte value
			// fills the upper half of a 64-byte field at offsets 32 and 96, the final value goes
			// to 128, L as 4 little-endian bytes to 160, and the ciphertext from 164. Example: 117
			// input bytes give L = 20, length bytes 14 00 00 00 and 184 bytes in all.
			byte[] encData = new byte[decodeData.length + 67];
			System.arraycopy(decodeData, 1, encData, 32, 32);
			System.arraycopy(decodeData, 33, encData, 96, 32);
			System.arraycopy(decodeData, decodeData.length - 32, encData, 128, 32);
			System.arraycopy(intToLeBytes(decodeData.length - 64 - 33), 0, encData, 160, 4);	
			System.arraycopy(decodeData, 65, encData, 164, decodeData.length - 64 - 33);

			resultCode = appLib.SOF_PrivateDecrypt(containerName, keyType, encData, encData.length, outData, outDataLen);
		}
		else
		{
			resultCode = appLib.SOF_PrivateDecrypt(containerName, keyType, data, data.length, outData, outDataLen);
		}

		if ( resultCode != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if ( errorCode == 0x6982 )
			{
				throw new AccessDeniedException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_PrivateDecrypt Fail. error code = " + errorCode);
			}
		}
		
		// Trims the buffer to the length the library reported.
		byte[] outBuffer = new byte[outDataLen[0]];
		System.arraycopy(outData, 0, outBuffer, 0, outDataLen[0]);
		return outBuffer;
	}
	
	//连接设备
	public int connect() throws PkiException
	{
		if ( this.context == null )
		{
			throw new PkiException("Get app context fail.");
		}
		
		// 枚举设备
		if ( SOF_DeviceLib.SOF_EnumDevices(context, devices) != 0 )
		{
			throw new PkiException("SOF_LoadLibrary Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		if ( devices.size() == 0 )
		{
			throw new PkiException("no device.");
		}
		
		// 打开设备
		String deviceName = devices.get(0);
		if ( SOF_DeviceLib.SOF_Connect(deviceName) != 0 )
		{
			throw new PkiException("SOF_Connect Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		// Set before readDeviceInfo, which throws unless connected is nonzero.
		connected = 1;
		
		// 读取设备信息
		if ( readDeviceInfo() != 1 )
		{
			// readDeviceInfo has already disconnected, and connect returns 0 without opening the
			// application or loading containers.
			return 0;
		}
		
		// 打开应用
		openApplication();
		
		// 读取容器列表
		loadContainers();
		
		return 1;
	}
	
	//獲取文件大小
	public int getFileSize( int fileId) throws PkiException
	{
		String fileName = "" + fileId;
		
		// 判断文件是否存在
		if ( containsFile(fileName) == 0 )
		{
			throw new PkiException("file is not exist. id = " + fileId);
		}
		
		int fileSize[] = new int[1];
		int flag[] = new int[1];
		int accessFlag[] = new int[1];
		if ( appLib.SOF_GetFileInfo(fileName, fileSize, flag, accessFlag) != 0 )
		{
			throw new PkiException("SOF_GetFileInfo Fail. error code = " + SOF_DeviceLib.SOF_GetLastError());
		}
		
		return fileSize[0];

	}
	
	//签名
	public byte[] signData(String containerName,int keyType,int HashAlg,byte[] data) throws PkiException
	{
		int signAlg = mapAlgorithm(HashAlg);
		if (signAlg == -1)
		{
			throw new PkiException("signature algothrim error. algo = " + HashAlg);
		}

		// The library writes the signature into this 1024-byte buffer and its length into
		// signDataLen.
		byte[] signData = new byte[1024];
		int signDataLen[] = new int[1];
		int resultCode = 0;
		
		resultCode = appLib.SOF_SignData(containerName, keyType, signAlg, data, data.length, signData, signDataLen);
		
		if ( resultCode != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();
			if ( errorCode == 0x6982 )
			{
				throw new AccessDeniedException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_SignData Fail. error code = " + errorCode);
			}
		}

		byte[] sigData;
		// For algorithm value 1 the output is read as two 64-byte fields whose last 32 bytes are r
		// and s (offsets 32 and 96), the same padded layout privateDecrypt builds, and re-encoded
		// as DER; signDataLen is not used. Other algorithms return the first signDataLen bytes.
		if (signAlg == 1)
		{
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(signData, 32, r, 0, 32);
			System.arraycopy(signData, 96, s, 0, 32);
			sigData = encodeSignatureDer(r, s);
		}
		else
		{
			sigData = new byte[signDataLen[0] ];
			System.arraycopy(signData, 0, sigData, 0, signDataLen[0]);
		}
		
		return sigData;

	}
	
	//獲取設備序列號
	public String getDeviceSerial()
	{
		// Null until connect has read the device info.
		return deviceSerial;
	}
	
	//刪除文件
	public void deleteFile(int fileId) throws PkiException
	{
		// Same existence check and 0x6982 handling as readFile.
		String fileName = "" + fileId;

		// 判断文件是否存在
		if ( containsFile(fileName) == 0 )
		{
			throw new PkiException("file is not exist. id = " + fileId);
		}

		// 删除文件
		if ( appLib.SOF_DeleteFile(fileName) != 0 )
		{
			int errorCode = SOF_DeviceLib.SOF_GetLastError();

			if ( errorCode == 0x6982 )
			{
				throw new PkiException("not verify pin.");
			}
			else
			{
				throw new PkiException("SOF_DeleteFile Fail. error code = " + errorCode);
			}
		}
	}
	
	//獲取容器對象列表
	public List<KeyEntry> listKeys() throws PkiException
	{
		List<KeyEntry> keys = new ArrayList<KeyEntry>();
		
		// Works only from the containers cached at connect, so changes on the device are picked up
		// only by the next connect.
		if ( connected == 0 )
		{
			throw new PkiException("not connect device.");
		}

		// Each container yields up to two entries: signing (type 2) if its signing length is
		// nonzero, and encryption (type 1) if its encryption length is nonzero. algorithm is 1 for
		// type 1 containers and 4 for type 2. data gets the certificate only when one was
		// exported.
		for ( int i=0;i<containers.size();++i)
		{
			KeyPairData container = containers.get(i);

			if (container.type == 1)
			{
				if (container.signKeyLen != 0) {
					KeyEntry key = new KeyEntry();
					key.name = container.name;
					// For container "c1" with signing length 2048 the label is "c1#RSA_2048#S".
					key.label = container.name + "#" + "RSA_" + container.signKeyLen + "#S";
					key.type = 2;
					key.algorithm = 1;
					key.keyLength = container.signKeyLen;
					if (container.signCertFlag != 0)
					{
						// signCert is set whenever signCertFlag is still nonzero, and it is copied
						// so callers cannot change the cache through key.data.
						key.data = new byte[container.signCert.length];
						System.arraycopy(container.signCert, 0, key.data, 0,
								container.signCert.length);
					}
					keys.add(key);
				}
				
				if (container.exchKeyLen != 0)
				{
					KeyEntry key = new KeyEntry();
					key.name = container.name;
					key.label = container.name + "#" + "RSA_" + container.exchKeyLen + "#E";
					key.type = 1;
					key.algorithm = 1;
					key.keyLength = container.exchKeyLen;
					if (container.exchCertFlag != 0)
					{
						key.data = new byte[container.exchCert.length];
						System.arraycopy(container.exchCert, 0, key.data, 0,
								container.exchCert.length);
					}
					keys.add(key);
				}
			}
			else if (container.type == 2)
			{
				if (container.signKeyLen != 0)
				{
					KeyEntry key = new KeyEntry();
					key.name = container.name;
					// SM2 labels carry a fixed 256, not the stored key length.
					key.label = container.name + "#SM2_256#S";
					key.type = 2;
					key.algorithm = 4;
					key.keyLength = container.signKeyLen;
					if ( container.signCertFlag != 0 )
					{
						key.data = new byte[container.signCert.length];
						System.arraycopy(container.signCert,0,key.data,0,container.signCert.length);
					}
					keys.add(key);
				}
				
				if (container.exchKeyLen != 0)
				{
					KeyEntry key = new KeyEntry();
					key.name = container.name;
					key.label = container.name + "#SM2_256#E";
					key.type = 1;
					key.algorithm = 4;
					key.keyLength = container.exchKeyLen;
					if ( container.exchCertFlag != 0  )
					{
						key.data = new byte[container.exchCert.length];
						System.arraycopy(container.exchCert,0,key.data,0,container.exchCert.length);
					}
					keys.add(key);
				}
			}
		}
		
		return keys;
	}
	
	//關閉設備
	public void disconnect()
	{
		// The device is closed only once connect has set connected.
		if ( connected == 1 )
		{
			SOF_DeviceLib.SOF_Disconnect();
		}
	}
}
