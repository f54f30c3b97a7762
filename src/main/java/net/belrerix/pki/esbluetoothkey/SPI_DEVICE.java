/*
 * Talks to a Bluetooth key device by building raw command byte arrays and sending them through
 * sendSlotApdu on an EsDevice, which DeviceConnectDevice pulls out of the library's IBankDevice by
 * reflection. DeviceConnectDevice must succeed first, because nativeDevice stays null until then.
 * Most public methods then call OpenApplication, which reads the application name, selects it and
 * stores the two-byte m_appid that later commands place in their headers. DeviceUpdateInfomation
 * caches the serial number, the label and one Container per device container, holding key lengths,
 * public keys and certificates. PIN commands derive a 16-byte key from a password hash, encrypt
 * with it and append a 4-byte chained MAC. File commands look up decimal file ids in the device's
 * name list and move data in 2048-byte chunks.
 */
package net.belrerix.pki.esbluetoothkey;

import android.content.Context;
import android.util.Log;

import com.mividex.ibankdevice.IBankDevice;
import com.mividex.ibankdevice.IBankDeviceCommon;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsException;
import com.mividex.slotapi.EsIBankDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.JniException;
import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

/**
 * Instance state fills in stages: the constructor stores address and name, DeviceConnectDevice
 * sets esDevice and nativeDevice, OpenApplication sets m_appName and m_appid, and
 * DeviceUpdateInfomation sets m_sn, m_label and m_containers.
 */
public class SPI_DEVICE {

	/**
	 * Access-right codes that GetFileRight picks from the mode string; createData sends them as
	 * four-byte big-endian read and write rights.
	 */
	public static final int SECURE_ADM_ACCOUNT = 1;
	public static final int SECURE_ANYONE_ACCOUNT = 255;
	public static final int SECURE_NEVER_ACCOUNT = 0;
	public static final int SECURE_USER_ACCOUNT = 16;

	private String m_name = null;
	private String m_mac = null;
	private Context m_ctx = null;

	/**
	 * The library-facing connection; connect and disconnect go through it, but every command goes
	 * through nativeDevice.
	 */
	private IBankDevice esDevice = null;
	/**
	 * Read from esDevice's private field "esDevice"; this is the only object the class sends
	 * commands through.
	 */
	private EsDevice nativeDevice = null;

	private String m_sn = null;
	private String m_label = null;
	private String m_appName = null;
	/**
	 * Zero until OpenApplication succeeds; commands put it high byte first, either in P1/P2 (bytes
	 * 2-3) or at the start of the data field.
	 */
	private int m_appid = 0;

	/**
	 * A 0x80 byte followed by fifteen zeros. CalculateMacSM4 and encrypt_newpwd copy its leading
	 * bytes after their data to fill a 16-byte block. Nothing writes to it, so every copy starts
	 * with 0x80.
	 */
	private byte[] padding = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * DeviceUpdateInfomation appends to this list and never clears it, so a second call adds the
	 * same containers again.
	 */
	private List<Container> m_containers = new ArrayList<Container>();
	private List<SPI_DATA> m_datas = new ArrayList<SPI_DATA>();

	/**
	 * constructor
	 * 
	 * @param ctx
	 *            上下文对象
	 * @param mac
	 *            设备蓝牙地址
	 * @param name
	 *            设备名称
	 */
	public SPI_DEVICE(Context ctx, String mac, String name) {
		// Only stores the arguments; no device traffic happens until DeviceConnectDevice.
		m_ctx = ctx;
		m_mac = mac;
		m_name = name;
	}

	/**
	 * 连接设备
	 * 
	 * @return 1:success, 0:fail
	 * @throws PkiException
	 */
	public int DeviceConnectDevice() throws PkiException {
		// Only the name is checked; the address goes to connect as given.
		if (m_name == null) {
			throw new PkiException("device name is null.");
		}

		// A missing library instance is reported as 0, not thrown.
		esDevice = EsIBankDevice.getInstance(m_ctx);
		if (esDevice == null) {
			Log.e("Exception", "EsIBankDevice.getInstance, Fail.");
			return 0;
		}

		// The callback body is empty, so connection state changes are not tracked by this class.
		esDevice.addConnectStatusListener(new IBankDeviceCommon.OnConnectStatusChangedListener() {
			@Override
			public void onStateChange(int device, Object msg) {
			}
		});

		// The library returns 0 for success; any other code is logged and turned into this
		// method's 0.
		int ret = esDevice.connect(m_mac);
		if (ret != 0) {
			Log.e("Exception", "esDevice.connect, Fail. error code = " + ret);
			return 0;
		}

		try {
			// Reads the field by its declared name on the runtime class of esDevice. If the field
			// is absent or not an EsDevice, the exception is logged and 0 is returned, although
			// connect has already succeeded.
			Field fDevice = esDevice.getClass().getDeclaredField("esDevice");
			fDevice.setAccessible(true);
			nativeDevice = (EsDevice) fDevice.get(esDevice);
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(e.getMessage()));
			e.printStackTrace();
			return 0;
		}

		// Reaching here means both connect and the field read succeeded.
		return 1;
	}

	/**
	 * 断开连接
	 */
	public void DeviceDisconnectDevice() {
		// Only the library connection is closed; nativeDevice, m_appid and the cached lists keep
		// their values.
		if (esDevice != null) {
			esDevice.disconnect();
			Log.e("Exception", "disconnect ++++++++++++++++++");
		}
	}

	/**
	 * 更新所有信息
	 * 
	 * @throws PkiException
	 */
	public void DeviceUpdateInfomation() throws PkiException {
		// GetDeviceInfo goes first because it needs only nativeDevice. OpenApplication must follow
		// before GetContainerNames, since that command embeds m_appid. Each step's 0 result
		// becomes a PkiException.
		int ret = GetDeviceInfo();
		if (ret != 1) {
			throw new PkiException("GetDevInfo Error.");
		}

		ret = OpenApplication();
		if (ret != 1) {
			throw new PkiException("OpenApplication Error.");
		}

		// Names whose GetContainer returns null, which happens when a device command raises
		// EsException, are skipped silently.
		List<String> names = GetContainerNames(m_appid);
		for (int i = 0; i < names.size(); i++) {
			Container container = GetContainer(m_appid, names.get(i));
			if (container != null) {
				m_containers.add(container);
			}
		}
	}

	/**
	 * 获取设备序列号
	 * 
	 * @return 序列号
	 */
	public String DeviceGetSerialNumber() {
		// Null until DeviceUpdateInfomation has run GetDeviceInfo.
		return m_sn;
	}

	/**
	 * 获取设备标签
	 * 
	 * @return 标签名称
	 */
	public String DeviceGetLabel() {
		// Null until DeviceUpdateInfomation has run GetDeviceInfo.
		return m_label;
	}

	/**
	 * 获取所有容器
	 * 
	 * @return 容器列表
	 */
	public List<Container> DeviceGetAllContainer() {
		// Returns the internal list itself, so a caller's changes alter this object's cache.
		return m_containers;
	}

	/**
	 * 获取用户口令重试次数
	 * 
	 * @param pinType
	 *            1:管理员口令，2:用户口令
	 * @return 重试次数（重试次数为0，则该口令被锁）
	 * @throws PkiException
	 */
	public int DeviceGetPwdRetryNumber(int pinType) throws PkiException {
		// Does not reopen the application; it uses m_appid from the last OpenApplication.
		// GetPinRetryCount throws for any type other than 1 or 2.
		return GetPinRetryCount(m_appid, pinType);
	}

	/**
	 * 校验口令
	 * 
	 * @param pinType
	 *            1:管理员口令，2:用户口令
	 * @param password
	 *            口令内容
	 * @return true，false
	 * @throws PkiException
	 */
	public boolean DeviceVerifyPwd(int pinType, String password) throws PkiException {
		// The type is validated before any device traffic.
		if (pinType != 1 && pinType != 2) {
			throw new PkiException("password type error.");
		}

		// Reselects the application so the verify command carries a current m_appid.
		int ret = OpenApplication();
		if (ret != 1) {
			throw new PkiException("OpenApplication Error.");
		}

		// VerifyPwd reports 0 only when the device raises EsException. Failures while fetching
		// random bytes or building the key still propagate as exceptions.
		ret = VerifyPwd(m_appid, password, pinType);
		if (ret != 1) {
			return false;
		}

		return true;
	}

	/**
	 * 修改口令
	 * 
	 * @param pinType
	 *            1:管理员口令，2:用户口令
	 * @param oldPwd
	 *            旧密码
	 * @param newPwd
	 *            新密码
	 * @return true，false
	 * @throws PkiException
	 */
	public boolean DeviceChangePwd(int pinType, String oldPwd, String newPwd) throws PkiException {
		if (pinType != 1 && pinType != 2) {
			throw new PkiException("password type error.");
		}

		// Reselects the application so the change command carries a current m_appid.
		int ret = OpenApplication();
		if (ret != 1) {
			throw new PkiException("OpenApplication Error.");
		}

		// The MAC key comes from oldPwd, so the device sees a valid MAC only when the old password
		// is the one it holds.
		ret = ChangePwd(m_appid, oldPwd, newPwd, pinType);
		if (ret != 1) {
			return false;
		}

		return true;
	}

	/**
	 * 解锁
	 * 
	 * @param pinPwd
	 *            管理员口令内容
	 * @param userPwd
	 *            用户口令内容
	 * @return true，false
	 * @throws PkiException
	 */
	public boolean DeviceUnlockPwd(String pinPwd, String userPwd) throws PkiException {
		// There is no type argument here. The admin password always supplies the key that encrypts
		// the new user password and computes the MAC.
		int ret = OpenApplication();
		if (ret != 1) {
			throw new PkiException("OpenApplication Error.");
		}

		ret = UnlockPwd(m_appid, pinPwd, userPwd);
		if (ret != 1) {
			return false;
		}

		return true;
	}

	/**
	 * 在设备上创建文件
	 * 
	 * @param id
	 *            文件ID
	 * @param mode
	 *            文件访问模式
	 * @param size
	 *            文件长度
	 * @throws PkiException
	 */
	public void DeviceCreateData(int id, String mode, int size) throws PkiException {
		Log.e("", "DeviceCreateData, begin+++++++++");
		// The return value is not checked, here or in the other data methods. A 0 result leaves
		// m_appid at its previous value.
		OpenApplication();
		Log.e("", "Open Application success.");
		createData(id, mode, size);
	}

	/**
	 * 删除设备上的文件
	 * 
	 * @param id
	 *            文件ID
	 * @throws PkiException
	 */
	public void DeviceDeleteData(int id) throws PkiException {
		// createData, deleteData, readData and writeData all address the file by the decimal
		// string of its id.
		OpenApplication();
		deleteData(id);
	}

	/**
	 * 读取设备上的文件
	 * 
	 * @param fileId
	 *            文件ID
	 * @param offset
	 *            偏移量
	 * @param dstData
	 *            目标缓冲区
	 * @param dstOff
	 *            目标缓冲区偏移量
	 * @param rdLen
	 *            读取数据长度
	 * @return 实际读取文件长度
	 * @throws PkiException
	 */
	public int DeviceReadData(int fileId, int offset, byte[] dstData, int dstOff, int rdLen) throws PkiException {
		OpenApplication();
		// The scratch buffer has exactly rdLen bytes. readData either fills all of it or throws,
		// so realLen equals rdLen here. dstData must have room for rdLen bytes from dstOff.
		byte[] buffer = new byte[rdLen];
		int realLen = readData(fileId, offset, buffer, rdLen);
		System.arraycopy(buffer, 0, dstData, dstOff, realLen);
		return realLen;
	}

	/**
	 * 获取文件长度
	 * 
	 * @param fileId
	 *            文件ID
	 * @return 文件长度
	 * @throws PkiException
	 */
	public int DeviceGetDataLength(int fileId) throws PkiException {
		OpenApplication();
		// Single-element arrays act as out parameters. Only the length is returned, and
		// GetFileInfo throws if the file is absent.
		int[] filelen = new int[1];
		int[] filetype = new int[1];
		int[] filerights = new int[1];
		GetFileInfo(fileId, filelen, filetype, filerights);
		return filelen[0];
	}

	/**
	 * 向设备上文件写入数据
	 * 
	 * @param fileId
	 *            文件ID
	 * @param off
	 *            写入文件偏移量
	 * @param writeBuffer
	 *            写入数据
	 * @throws PkiException
	 */
	public void DeviceWriteData(int fileId, int off, byte[] writeBuffer) throws PkiException {
		OpenApplication();
		// The whole buffer is written starting at off; writeData chunks it.
		writeData(fileId, off, writeBuffer);
	}

	/*
	 * Reads the serial number and label from the device information.
	 */
	private int GetDeviceInfo() throws PkiException {
		// Sends a command with no data and reads two NUL-terminated strings from fixed response
		// offsets: serial from 164 and label from 132. Each scan stops at the first zero byte, so
		// the response must contain a zero after each string. Bytes become Strings through the
		// platform default charset.
		byte[] apdu = { (byte) 0x80, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] data = null;
		try {
			data = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
		if (data == null || data.length == 0) {
			return 0;
		}
		// Example: if bytes 164 to 171 are nonzero and byte 172 is zero, the loop ends at 172 and
		// the serial is 8 bytes long.
		int offset = 164;
		while (data[offset] != 0) {
			offset++;
		}
		byte[] sn = new byte[offset - 164];
		System.arraycopy(data, 164, sn, 0, sn.length);
		m_sn = new String(sn);
		offset = 132;
		while (data[offset] != 0) {
			offset++;
		}
		byte[] label = new byte[offset - 132];
		System.arraycopy(data, 132, label, 0, label.length);
		m_label = new String(label);
		return 1;
	}

	/*
	 * key: first 16 bytes of the password hash
	 */
	private byte[] CalculateKey(String pwd) throws JniException {
		// The constant selects the digest inside Hash. Only the first 16 bytes of the digest form
		// the key, so the digest must be at least 16 bytes. The password bytes use the platform
		// default charset.
		Hash hash = new Hash(8192);
		hash.update(pwd.getBytes());
		byte[] result = hash.doFinal();
		hash.free();
		byte[] key = new byte[16];
		System.arraycopy(result, 0, key, 0, 16);

		return key;
	}

	private byte[] SM4_ECB(byte[] key, byte[] input, int offset, int len) throws PkiException {
		// A new native Cipher is created and freed on every call, so no key state carries over
		// between calls. Every caller passes whole 16-byte blocks.
		Cipher cipher = new Cipher(75497472);
		cipher.setKey(key);
		cipher.setPadding(1);
		cipher.init(true);
		byte[] output = cipher.cipher(input, offset, len);
		cipher.free();
		return output;
	}

	/*
	 * XORs init into buffer
	 */
	private void OR(byte[] buffer, byte[] init, int len) {
		// Changes buffer in place; init is only read.
		for (int i = 0; i < len; i++) {
			buffer[i] = (byte) (buffer[i] ^ init[i]);
		}
	}

	/*
	 * 4-byte MAC, init.len=16, key.len=16
	 */
	private byte[] CalculateMacSM4(byte[] key, byte[] init, byte[] data, int offset, int len) throws PkiException {
		// Chained-block MAC. tmp0 full 16-byte blocks are each XORed with the running value and
		// encrypted, and the result becomes the next running value. The caller's init array is
		// overwritten along the way. The remaining tmp1 bytes, padded with 0x80 and zeros, form
		// one more block. When len is a multiple of 16, that last block is pure padding.
		int tmp0 = len / 16;
		int tmp1 = len % 16;

		byte[] outBuff = new byte[16];
		byte[] out = null;

		for (int i = 0; i < tmp0; i++) {
			System.arraycopy(data, offset, outBuff, 0, 16);
			offset += 16;
			OR(outBuff, init, 16);
			out = SM4_ECB(key, outBuff, 0, 16);
			System.arraycopy(out, 0, init, 0, 16);
		}

		// Example: len 41 (9 header bytes plus 32 encrypted bytes) gives tmp0 = 2 and tmp1 = 9.
		// The final block is then 9 data bytes, 0x80 and six zeros.
		System.arraycopy(data, offset, outBuff, 0, tmp1);
		int tmp2 = 16 - tmp1;
		System.arraycopy(padding, 0, outBuff, tmp1, tmp2);

		OR(outBuff, init, 16);
		out = SM4_ECB(key, outBuff, 0, 16);
		byte[] mac = new byte[4];
		// Only the first 4 bytes of the final encrypted block are returned.
		System.arraycopy(out, 0, mac, 0, 4);

		return mac;
	}

	/*
	 * length-prefixed, padded password encrypted with SM4
	 */
	private byte[] encrypt_newpwd(byte[] key, String pwd) throws PkiException {
		// The block holds a two-byte length, low byte first, then the password bytes, then padding
		// up to the next multiple of 16. At least one padding byte is always added. Example: a
		// 6-byte password gives 8, encsize 16 and padsize 8. A 14-byte password gives 16, encsize
		// 32 and padsize 16.
		byte[] pwdBytes = pwd.getBytes();
		int pwdlen = pwdBytes.length;
		// Fixed at 128 bytes, so encsize fits only while pwdlen + 2 is at most 127. A longer
		// password overruns the array.
		byte[] outBuff = new byte[128];
		outBuff[0] = (byte) (pwdlen & 0xff);
		outBuff[1] = (byte) ((pwdlen >> 8) & 0xff);
		System.arraycopy(pwdBytes, 0, outBuff, 2, pwdlen);
		int encsize = ((pwdlen + 2) / 16 + 1) * 16;
		int padsize = encsize - (pwdlen + 2);
		System.arraycopy(padding, 0, outBuff, pwdlen + 2, padsize);

		return SM4_ECB(key, outBuff, 0, encsize);
	}

	/**
	 * Returns 0 for a null array, an array shorter than 4 bytes or an offset within 4 bytes of the
	 * end, so callers cannot tell these cases from a real zero. Example: 00 00 01 02 gives 258. A
	 * top byte of 0x80 or more gives a negative int.
	 */
	private int bigendian2int(byte[] target, int srcOff) {
		if (target == null) {
			return 0;
		}
		if (target.length < 4) {
			return 0;
		}
		if (srcOff + 4 > target.length) {
			return 0;
		}
		int ret = target[srcOff] << 24 & 0xff000000 | target[srcOff + 1] << 16 & 0xff0000
				| target[srcOff + 2] << 8 & 0xff00 | target[srcOff + 3] & 0xff;
		return ret;
	}

	/*
	 * modes validate
	 */
	private int GetFileRight(String modes, int[] readRight, int[] writeRight) throws PkiException {

		// The mode must be eight characters, and modeData is indexed 0 to 3. Byte 0 must be 0x04.
		// Bytes 1, 2 and 3 grant anyone, user or admin access, with bit 0x01 for read and bit 0x02
		// for write. The first byte with the bit set wins. Example: "04000102" gives read user
		// (byte 2 bit 0x01) and write admin (byte 3 bit 0x02).
		if (modes.length() != 8)
			return 0;
		byte[] modeData = Util.fromHex(modes);

		if (modeData[0] != 0x04)
			return 0;

		if ((modeData[1] & 0x01) == 0x01)
			readRight[0] = SECURE_ANYONE_ACCOUNT;
		else if ((modeData[2] & 0x01) == 0x01)
			readRight[0] = SECURE_USER_ACCOUNT;
		else if ((modeData[3] & 0x01) == 0x01)
			readRight[0] = SECURE_ADM_ACCOUNT;
		else
			readRight[0] = SECURE_NEVER_ACCOUNT;

		if ((modeData[1] & 0x02) == 0x02)
			writeRight[0] = SECURE_ANYONE_ACCOUNT;
		else if ((modeData[2] & 0x02) == 0x02)
			writeRight[0] = SECURE_USER_ACCOUNT;
		else if ((modeData[3] & 0x02) == 0x02)
			writeRight[0] = SECURE_ADM_ACCOUNT;
		else
			writeRight[0] = SECURE_NEVER_ACCOUNT;

		return 1;
	}

	/**
	 * Rejects a missing file before sending the info command. The command carries m_appid in P1/P2
	 * and the decimal id as data.
	 */
	private void GetFileInfo(int id, int[] file_len, int[] file_type, int[] file_right) throws PkiException {
		String name = "" + id;
		int ret = isFileExist(name);
		if (ret != 1) {
			throw new PkiException("file is not exist. id = " + id);
		}

		// The id string holds only digits and possibly '-', so its character count equals its byte
		// count.
		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x36;
		apdu[2] = (byte) ((m_appid >> 8) & 0xff);
		apdu[3] = (byte) (m_appid & 0xff);
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) 0x00;
		apdu[6] = (byte) (name.length() & 0xff);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		byte[] respdata = null;
		try {
			respdata = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}

		// The response must be exactly 12 bytes: three big-endian ints for length, type and
		// rights, in that order.
		if (respdata == null || respdata.length != 12) {
			throw new PkiException("transfer apdu fail.");
		}
		file_len[0] = ((respdata[0] << 24) & 0xFF000000) | ((respdata[1] << 16) & 0x00FF0000)
				| ((respdata[2] << 8) & 0x0000FF00) | (respdata[3] & 0x000000FF);
		file_type[0] = ((respdata[4] << 24) & 0xFF000000) | ((respdata[5] << 16) & 0x00FF0000)
				| ((respdata[6] << 8) & 0x0000FF00) | (respdata[7] & 0x000000FF);
		file_right[0] = ((respdata[8] << 24) & 0xFF000000) | ((respdata[9] << 16) & 0x00FF0000)
				| ((respdata[10] << 8) & 0x0000FF00) | (respdata[11] & 0x000000FF);
	}

	/**
	 * Encrypts the new user password under a key derived from the admin password. Eight random
	 * bytes from the device fill the first half of the MAC starting value, and the second half
	 * stays zero. The MAC covers the 9-byte header plus the ciphertext and is appended at the end.
	 * Any EsException, including one from sending, becomes 0.
	 */
	private int UnlockPwd(int appid, String pinPwd, String userPwd) throws PkiException {
		byte[] mac = null;
		try {
			byte[] key = CalculateKey(pinPwd);
			byte[] encoded_newpwd = encrypt_newpwd(key, userPwd);
			byte[] intdata = GenerateRandom(8);
			byte[] init = new byte[16];
			System.arraycopy(intdata, 0, init, 0, 8);
			int apduSize = encoded_newpwd.length + 9 + 4;
			byte[] apduTemp = new byte[apduSize];
			apduTemp[0] = (byte) 0x84;
			apduTemp[1] = (byte) 0x1A;
			apduTemp[2] = (byte) 0x00;
			apduTemp[3] = (byte) 0x00;
			apduTemp[4] = (byte) 0x00;
			apduTemp[5] = (byte) 0;
			// The length byte counts the 2-byte appid, the ciphertext and the 4-byte MAC. Example:
			// a 16-byte ciphertext gives 22.
			apduTemp[6] = (byte) ((encoded_newpwd.length + 6) & 0xff);
			apduTemp[7] = (byte) ((appid >> 8) & 0xff);
			apduTemp[8] = (byte) (appid & 0xff);
			System.arraycopy(encoded_newpwd, 0, apduTemp, 9, encoded_newpwd.length);
			mac = CalculateMacSM4(key, init, apduTemp, 0, encoded_newpwd.length + 9);
			System.arraycopy(mac, 0, apduTemp, encoded_newpwd.length + 9, mac.length);
			nativeDevice.sendSlotApdu(apduTemp);
			return 1;
		} catch (EsException e) {
			return 0;
		}
	}

	/**
	 * The first command returns a NUL-terminated list of application names, and only the first
	 * name is used. An empty list (first byte 0) throws. The second command selects that name. Its
	 * response must hold at least 10 bytes, because bytes 8 and 9 form m_appid.
	 */
	private int OpenApplication() throws PkiException {
		byte[] apdu = new byte[] { (byte) 0x80, 0x22, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] respdata = null;

		try {
			respdata = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
		if (respdata == null || respdata.length == 0) {
			return 0;
		}
		if (respdata[0] == 0) {
			throw new PkiException("not application.");
		}
		int i = 0;
		while (respdata[i] != 0) {
			i++;
		}
		byte[] aid = new byte[i];
		System.arraycopy(respdata, 0, aid, 0, i);
		m_appName = new String(aid);

		byte[] apduselect = new byte[(7 + aid.length)];
		apduselect[0] = (byte) 0x80;
		apduselect[1] = (byte) 0x26;
		apduselect[2] = (byte) 0x00;
		apduselect[3] = (byte) 0x00;
		apduselect[4] = (byte) 0x00;
		apduselect[5] = (byte) 0x00;
		apduselect[6] = (byte) aid.length;
		System.arraycopy(aid, 0, apduselect, 7, aid.length);

		try {
			respdata = nativeDevice.sendSlotApdu(apduselect);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
		if (respdata == null || respdata.length == 0) {
			return 0;
		}

		byte sw1 = respdata[8];
		byte sw2 = respdata[9];
		// Example: bytes 8 and 9 of 0x00 and 0x01 give m_appid 1.
		m_appid = ((sw1 & 0xff) << 8) | (sw2 & 0xff);
		return 1;
	}

	/**
	 * The data field is the 2-byte appid followed by the name bytes, so the length byte is name
	 * length plus 2. The first two response bytes are the big-endian container id.
	 */
	private int OpenContainer(int appid, String name) throws PkiException {
		int contid = 0;
		try {
			byte[] apdu = new byte[9 + name.getBytes().length];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0x42;
			apdu[2] = (byte) 0x00;
			apdu[3] = (byte) 0x00;
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) 0;
			apdu[6] = (byte) ((name.getBytes().length + 2) & 0xff);
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
			byte[] response = nativeDevice.sendSlotApdu(apdu);
			contid = ((response[0] << 8) & 0xff00) | (response[1] & 0xff);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}

		return contid;
	}

	/**
	 * 生成随机数
	 * 
	 * @param len
	 *            随机数长度
	 * @return 随机数
	 * @throws PkiException
	 */
	private byte[] GenerateRandom(int len) throws PkiException {
		// The requested count goes big-endian into bytes 5 and 6. A response of any other length
		// returns null rather than throwing.
		byte[] apdu = new byte[] { (byte) 0x80, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00 };
		apdu[5] = (byte) ((len >> 8) & 0xff);
		apdu[6] = (byte) (len & 0xff);
		byte[] respdata = null;
		try {
			respdata = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
		if (respdata == null || respdata.length != len) {
			return null;
		}
		return respdata;
	}

	/**
	 * P2 is 0x01 for the admin PIN and 0x00 for the user PIN, and the data is the 2-byte appid.
	 * The response must be exactly 3 bytes, with the retry count in the middle. The PkiException
	 * thrown inside the try is not caught by the EsException handler, so it reaches the caller.
	 */
	private int GetPinRetryCount(int appid, int pintype) throws PkiException {
		int retrycount = 0;
		if (pintype != 2 && pintype != 1) {
			throw new PkiException("pin type error.");
		}
		byte[] respdata = null;
		try {
			byte[] apdu = new byte[] { (byte) 0x80, 0x14, 0x00, 0x01, 0x00, 0x00, 0x02, 0x00, 0x00 };
			if (pintype == 2)
				apdu[3] = (byte) 0x00;
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			respdata = nativeDevice.sendSlotApdu(apdu);
			if (respdata == null || respdata.length != 3) {
				throw new PkiException("sendSlotApdu, Fail.");
			}
			retrycount = respdata[1];
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}

		return retrycount;
	}

	/**
	 * The 25-byte command is a 7-byte header, the 2-byte appid and one 16-byte encrypted block,
	 * giving a data length of 18. Type 1 sets P2 to 1, and every other value sets 0.
	 */
	private int VerifyPwd(int appid, String pwd, int pintype) throws PkiException {
		byte[] encPwd = null;
		byte[] apdu = null;
		try {
			encPwd = EcondePwd(pwd);
			apdu = new byte[25];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0x18;
			apdu[2] = (byte) 0x00;
			if (pintype == 1) {
				apdu[3] = (byte) 0x01;
			} else {
				apdu[3] = (byte) 0x00;
			}
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) 0x00;
			apdu[6] = (byte) (18 & 0xff);
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			System.arraycopy(encPwd, 0, apdu, 9, 16);
			nativeDevice.sendSlotApdu(apdu);
			return 1;
		} catch (EsException e) {
			return 0;
		}
	}

	/*
	 * random data=8, block=16
	 */
	private byte[] EcondePwd(String pwd) throws PkiException {
		// Fetches 8 random bytes from the device before deriving the key. The block is byte 0 = 8,
		// byte 1 = 0, bytes 2-9 the random bytes, byte 10 = 0x80 and zeros after. It is encrypted
		// under the key derived from the password being checked.
		byte[] intdata = GenerateRandom(8);
		byte[] key = CalculateKey(pwd);
		byte[] encpin = new byte[16];
		encpin[0] = (byte) 0x08;
		encpin[10] = (byte) 0x80;
		System.arraycopy(intdata, 0, encpin, 2, 8);
		return SM4_ECB(key, encpin, 0, 16);
	}

	/**
	 * Same layout and MAC steps as UnlockPwd, with command byte 0x16 and P2 set from the password
	 * type.
	 */
	private int ChangePwd(int appid, String oldPwd, String newPwd, int pintype) throws PkiException {
		byte[] mac = null;
		try {
			byte[] key = CalculateKey(oldPwd);
			byte[] encoded_newpwd = encrypt_newpwd(key, newPwd);
			byte[] intdata = GenerateRandom(8);
			byte[] init = new byte[16];
			System.arraycopy(intdata, 0, init, 0, 8);
			int apduSize = encoded_newpwd.length + 9 + 4;
			byte[] apduTemp = new byte[apduSize];
			apduTemp[0] = (byte) 0x84;
			apduTemp[1] = (byte) 0x16;
			apduTemp[2] = (byte) 0x00;
			if (pintype == 1) {
				apduTemp[3] = (byte) 0x01;
			} else {
				apduTemp[3] = (byte) 0x00;
			}
			apduTemp[4] = (byte) 0x00;
			apduTemp[5] = (byte) 0;
			apduTemp[6] = (byte) ((encoded_newpwd.length + 6) & 0xff);
			apduTemp[7] = (byte) ((appid >> 8) & 0xff);
			apduTemp[8] = (byte) (appid & 0xff);
			System.arraycopy(encoded_newpwd, 0, apduTemp, 9, encoded_newpwd.length);
			mac = CalculateMacSM4(key, init, apduTemp, 0, encoded_newpwd.length + 9);
			System.arraycopy(mac, 0, apduTemp, encoded_newpwd.length + 9, mac.length);
			nativeDevice.sendSlotApdu(apduTemp);
			return 1;
		} catch (EsException e) {
			return 0;
		}
	}

	/**
	 * DER-encodes a signature as a SEQUENCE of two INTEGERs, each with a single length byte.
	 * BigInteger(1, x).toByteArray gives the shortest non-negative form, so leading zeros are
	 * stripped and a 0x00 is prefixed when the high bit is set. Example: a 32-byte R starting 0x9A
	 * becomes 33 bytes and gets length 0x21. Two 32-byte values produce at most 72 bytes, well
	 * within the 128-byte buffer.
	 */
	private byte[] encodeECCSignature(byte[] R, byte[] S) {
		R = new java.math.BigInteger(1, R).toByteArray();
		S = new java.math.BigInteger(1, S).toByteArray();
		byte[] EncodeResult = new byte[128];
		/* 在数组中固定位置写入如下写入SEQUENCE标志,长度字节与R标志 */
		EncodeResult[0] = 0x30;
		EncodeResult[2] = 0x02;
		/* 写入R值长度值与具体的R实例 */
		int offset = 3;
		if ((R[0] & 0x80) == 0x00)/* 0x80=1000 0000 , R[0]首位是否为0(数高位) */
			EncodeResult[offset++] = (byte) (R.length & 0xFF);
		else {
			EncodeResult[offset++] = (byte) ((R.length + 1) & 0xFF);
			EncodeResult[offset++] = 0x00;/* 首位为1需前加0x00 */
		}
		System.arraycopy(R, 0, EncodeResult, offset, R.length);
		offset += R.length;
		/* 写入S值长度值与具体的S实例 */
		EncodeResult[offset++] = 0x02;/* 写入S标志 */
		if ((S[0] & 0x80) == 0x00) {
			EncodeResult[offset++] = (byte) (S.length & 0xFF);
		} else {
			EncodeResult[offset++] = (byte) ((S.length + 1) & 0xFF);
			EncodeResult[offset++] = 0x00;/* 首位为1需前加0x00 */
		}
		System.arraycopy(S, 0, EncodeResult, offset, S.length);
		offset += S.length;
		// body length
		EncodeResult[1] = (byte) (offset - 2 & 0xFF);
		// 返回结果
		byte[] tmp64_body = new byte[offset];
		System.arraycopy(EncodeResult, 0, tmp64_body, 0, offset);
		return tmp64_body;
	}

	/**
	 * 获取文件是否存在
	 * 
	 * @param fileName
	 *            文件Id
	 * @return 1,exist，0，not exist
	 */
	private int isFileExist(String fileName) {
		// Lists the application's files, with m_appid in P1/P2. The response is NUL-separated
		// names ending in a double NUL. An EsException, a null or empty response, or a leading
		// zero all count as not found.
		byte[] apdu = new byte[] { (byte) 0x80, 0x34, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] data = null;
		apdu[2] = (byte) ((m_appid >> 8) & 0xFF);
		apdu[3] = (byte) (m_appid & 0xFF);

		try {
			data = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			return 0;
		}

		if (data == null) {
			return 0;
		}

		if (data.length == 0) {
			return 0;
		}
		if (data[0] == 0) {
			return 0;
		}

		// Example: the response "1\0" "2\0\0" with fileName "2" yields "1" first. off moves to
		// index 2, and at the next zero "2" matches and 1 is returned.
		int off = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				byte[] dbName = new byte[i - off];
				System.arraycopy(data, off, dbName, 0, dbName.length);
				String name = new String(dbName);
				if (name.equals(fileName)) {
					return 1;
				}

				off = i + 1;
				if (data[off] == 0)
					break;
			}
		}
		return 0;
	}

	/**
	 * 删除设备上的文件
	 * 
	 * @param fileId
	 *            文件ID
	 */
	private void deleteData(int fileId) throws PkiException {
		// Throws before sending the delete when the id is not in the device's file list.
		String name = "" + fileId;
		int ret = isFileExist(name);
		if (ret == 0) {
			throw new PkiException("file is not exist. id = " + fileId);
		}

		byte[] apdu = new byte[name.length() + 7];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x32;
		apdu[2] = (byte) ((m_appid >> 8) & 0xff);
		apdu[3] = (byte) (m_appid & 0xff);
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) 0x00;
		apdu[6] = (byte) (name.length() & 0xff);
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);

		try {
			nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
	}

	/**
	 * 读取设备上的文件
	 * 
	 * @param fileId
	 *            文件ID
	 * @param offset
	 *            偏移量
	 * @param dstData
	 *            目标缓冲区
	 * @param rdLen
	 *            读取数据长度
	 * @return 实际读取文件长度
	 */
	private int readData(int fileId, int offset, byte[] dstData, int rdLen) throws PkiException {
		String name = "" + fileId;
		int ret = isFileExist(name);
		if (ret == 0) {
			throw new PkiException("file is not exist. id = " + fileId);
		}

		// Layout: 7-byte header, appid at 7-8, file offset at 9-10, chunk length at 11-12, name
		// length at 13-14, then the name. The data length is therefore 8 plus the name. The offset
		// is sent in two bytes, so only its low 16 bits reach the device.
		byte[] apdu = new byte[name.getBytes().length + 15];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x38;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) 0x00;
		apdu[6] = (byte) ((8 + name.getBytes().length) & 0xff);
		apdu[7] = (byte) ((m_appid >> 8) & 0xff);
		apdu[8] = (byte) (m_appid & 0xff);

		apdu[13] = (byte) ((name.length() >> 8) & 0xff);
		apdu[14] = (byte) (name.length() & 0xff);
		System.arraycopy(name.getBytes(), 0, apdu, 15, name.getBytes().length);

		// Example: rdLen 5000 gives 2 full chunks at offset and offset+2048, then 904 bytes at
		// offset+4096.
		int total_packages = rdLen / 2048;
		int last_packages = rdLen % 2048;

		byte[] respdata = null;
		int dataOff = 0;
		try {
			for (int i = 0; i < total_packages; i++) {
				int currOff = offset + dataOff;
				apdu[9] = (byte) ((currOff >> 8) & 0xFF);
				apdu[10] = (byte) (currOff & 0xFF);
				// Bytes 0x08 0x00 encode the chunk length 2048.
				apdu[11] = (byte) 8;
				apdu[12] = (byte) 0;
				respdata = nativeDevice.sendSlotApdu(apdu);
				// Every chunk must come back at exactly the requested size, otherwise the read
				// fails with an exception.
				if (respdata.length != 2048) {
					throw new PkiException("read data error.");
				}
				System.arraycopy(respdata, 0, dstData, dataOff, respdata.length);
				dataOff += respdata.length;
			}
			if (last_packages != 0) {
				int currOff = offset + dataOff;
				apdu[9] = (byte) ((currOff >> 8) & 0xFF);
				apdu[10] = (byte) (currOff & 0xFF);
				apdu[11] = (byte) ((last_packages >> 8) & 0xFF);
				apdu[12] = (byte) (last_packages & 0xFF);
				respdata = nativeDevice.sendSlotApdu(apdu);
				if (respdata.length != last_packages) {
					throw new PkiException("read data error.");
				}
				System.arraycopy(respdata, 0, dstData, dataOff, respdata.length);
				dataOff += respdata.length;
			}
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}

		return dataOff;
	}

	/**
	 * 向设备上文件写入数据
	 * 
	 * @param fileId
	 *            文件ID
	 * @param offset
	 *            写入文件偏移量
	 * @param indata
	 *            写入数据
	 */
	private void writeData(int fileId, int offset, byte[] indata) throws PkiException {
		// Each chunk's layout differs from readData's: appid at 7-8, offset at 9-10, name length
		// at 11-12, the name from byte 13, then a two-byte data length and the data. Device
		// responses are not inspected. An empty buffer sends nothing.
		String name = "" + fileId;
		int ret = isFileExist(name);
		if (ret == 0) {
			throw new PkiException("file is not exist. id = " + fileId);
		}

		int filelen = indata.length;
		int nameLen = name.getBytes().length;

		int total_packages = filelen / 2048;
		int last_packages = filelen % 2048;
		int dataOff = 0;
		try {
			for (int i = 0; i < total_packages; i++) {
				// A 15-byte fixed part plus the name plus 2048 data bytes. The two-byte data
				// length in bytes 5-6 excludes the 7-byte header. Example: a 1-byte name gives a
				// 2064-byte command with data length 2057.
				byte[] apdu = new byte[2063 + nameLen];
				apdu[0] = (byte) 0x80;
				apdu[1] = (byte) 0x3a;
				apdu[2] = (byte) 0x00;
				apdu[3] = (byte) 0x00;
				apdu[4] = (byte) 0x00;
				apdu[5] = (byte) (((2056 + nameLen) >> 8) & 0xFF);
				apdu[6] = (byte) ((2056 + nameLen) & 0xff);
				apdu[7] = (byte) ((m_appid >> 8) & 0xFF);
				apdu[8] = (byte) (m_appid & 0xff);
				int currOff = offset + dataOff;
				apdu[9] = (byte) ((currOff >> 8) & 0xFF);
				apdu[10] = (byte) (currOff & 0xFF);
				apdu[11] = (byte) ((nameLen >> 8) & 0xFF);
				apdu[12] = (byte) (nameLen & 0xFF);
				System.arraycopy(name.getBytes(), 0, apdu, 13, nameLen);
				apdu[13 + nameLen] = (byte) 8;
				apdu[14 + nameLen] = (byte) 0;
				System.arraycopy(indata, dataOff, apdu, 15 + nameLen, 2048);
				dataOff += 2048;
				nativeDevice.sendSlotApdu(apdu);
			}
			if (last_packages != 0) {
				int iDataLen = 15 + last_packages + nameLen;
				byte[] apdu = new byte[iDataLen];
				apdu[0] = (byte) 0x80;
				apdu[1] = (byte) 0x3a;
				apdu[2] = (byte) 0x00;
				apdu[3] = (byte) 0x00;
				apdu[4] = (byte) 0x00;
				apdu[5] = (byte) (((last_packages + 8 + nameLen) >> 8) & 0xFF);
				apdu[6] = (byte) ((last_packages + 8 + nameLen) & 0xff);
				apdu[7] = (byte) ((m_appid >> 8) & 0xFF);
				apdu[8] = (byte) (m_appid & 0xff);
				int currOff = offset + dataOff;
				apdu[9] = (byte) ((currOff >> 8) & 0xFF);
				apdu[10] = (byte) (currOff & 0xFF);
				apdu[11] = (byte) ((nameLen >> 8) & 0xFF);
				apdu[12] = (byte) (nameLen & 0xFF);
				System.arraycopy(name.getBytes(), 0, apdu, 13, nameLen);
				apdu[13 + nameLen] = (byte) ((last_packages >> 8) & 0xFF);
				apdu[14 + nameLen] = (byte) (last_packages & 0xFF);
				System.arraycopy(indata, dataOff, apdu, 15 + nameLen, last_packages);
				nativeDevice.sendSlotApdu(apdu);
			}
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
	}

	/**
	 * 在设备上创建文件
	 * 
	 * @param id
	 *            文件ID
	 * @param mode
	 *            文件访问模式
	 * @param size
	 *            文件长度
	 */
	private void createData(int id, String mode, int size) throws PkiException {
		// Fails if the id already exists or the mode string is rejected, in both cases before
		// sending.
		String name = "" + id;
		int ret = isFileExist(name);
		if (ret == 1) {
			throw new PkiException("data is existed. id=" + name);
		}

		int[] read = new int[1];
		int[] write = new int[1];
		ret = GetFileRight(mode, read, write);
		if (ret != 1) {
			throw new PkiException("data mode error. mode = " + mode);
		}

		// 83 bytes: 7-byte header, a 64-byte name field at 7-70, then size at 71, read right at 75
		// and write right at 79. Each value is a big-endian int, and 0x4C = 76 is the data length.
		// An id string fits easily in the 64-byte field.
		byte[] apdu = new byte[83];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x30;
		apdu[2] = (byte) ((m_appid >> 8) & 0xFF);
		apdu[3] = (byte) (m_appid & 0xFF);
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) 0x00;
		apdu[6] = (byte) 0x4C;
		System.arraycopy(name.getBytes(), 0, apdu, 7, name.getBytes().length);
		apdu[71] = (byte) ((size >> 24) & 0xFF);
		apdu[72] = (byte) ((size >> 16) & 0xFF);
		apdu[73] = (byte) ((size >> 8) & 0xFF);
		apdu[74] = (byte) (size & 0xFF);
		apdu[75] = (byte) ((read[0] >> 24) & 0xFF);
		apdu[76] = (byte) ((read[0] >> 16) & 0xFF);
		apdu[77] = (byte) ((read[0] >> 8) & 0xFF);
		apdu[78] = (byte) (read[0] & 0xFF);
		apdu[79] = (byte) ((write[0] >> 24) & 0xFF);
		apdu[80] = (byte) ((write[0] >> 16) & 0xFF);
		apdu[81] = (byte) ((write[0] >> 8) & 0xFF);
		apdu[82] = (byte) (write[0] & 0xFF);

		try {
			// m_appid was copied into bytes 2-3 before this reopen, so the command carries the
			// value from before it.
			OpenApplication();
			nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			throw new PkiException(e.getErrorString());
		}
	}

	/**
	 * The data field is the appid. The response is NUL-separated names ending in a double NUL, and
	 * a leading zero means no containers. One specific inner error code yields the empty list; any
	 * other EsException is rethrown as PkiException.
	 */
	private List<String> GetContainerNames(int appid) throws PkiException {
		List<String> containerNames = new ArrayList<String>();
		byte[] apdu = new byte[] { (byte) 0x80, 0x46, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00 };
		byte[] respdata = null;

		try {
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			respdata = nativeDevice.sendSlotApdu(apdu);
			if (respdata == null || respdata.length == 0) {
				throw new PkiException("sendSlotApdu, Fail.");
			}

			if (respdata[0] == 0x00) {
				return containerNames;
			}

			int j = 0;
			for (int i = 0; i < respdata.length; i++) {
				if (respdata[i] == 0) {
					byte[] dbName = new byte[i - j];
					System.arraycopy(respdata, j, dbName, 0, dbName.length);
					containerNames.add(new String(dbName));
					j = i + 1;
					if (respdata[j] == 0x00)
						break;
				}
			}
		} catch (EsException e) {
			if (e.getInnerErrorCode() == -530486636) {
				// device not container
			} else {
				throw new PkiException(e.getErrorString());
			}
		}
		return containerNames;
	}

	/**
	 * keyspectype 0 sets P1 to 1, and any other value leaves it 0. GetContainer passes 1 for the
	 * signing key and 0 for the exchange key. The raw response is returned unparsed, or null on
	 * any error or an empty response.
	 */
	private byte[] ReadPublicKeyEncode(int appid, int contid, int keyspectype) {
		byte[] apdu = new byte[] { (byte) 0x80, (byte) 0x88, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00 };
		byte[] respdata = null;
		try {
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			apdu[9] = (byte) ((contid >> 8) & 0xff);
			apdu[10] = (byte) (contid & 0xff);
			if (keyspectype == 0) {
				apdu[2] = (byte) 0x01;
			}
			respdata = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			return null;
		}
		if (respdata == null || respdata.length == 0) {
			return null;
		}
		return respdata;
	}

	/**
	 * P1 is the certificate type. The response is a 4-byte big-endian length followed by the
	 * certificate. Example: a 704-byte response beginning 00 00 02 BC yields a 700-byte
	 * certificate. Any mismatch returns null.
	 */
	private byte[] ReadCertificateEncode(int appid, int contid, int certspectype) {
		byte[] apdu = new byte[11];
		byte[] respdata = null;
		try {
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0x4E;
			apdu[2] = (byte) (certspectype & 0xff);
			apdu[6] = (byte) 4;
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			apdu[9] = (byte) ((contid >> 8) & 0xff);
			apdu[10] = (byte) (contid & 0xff);
			respdata = nativeDevice.sendSlotApdu(apdu);
		} catch (EsException e) {
			return null;
		}
		if (respdata == null || respdata.length == 0) {
			return null;
		}
		int len = bigendian2int(respdata, 0);
		if ((len + 4) != respdata.length) {
			return null;
		}
		byte[] cert = new byte[len];
		System.arraycopy(respdata, 4, cert, 0, cert.length);
		return cert;
	}

	/**
	 * Reselects the application, opens the container to get its id, then queries container info by
	 * name. The info response carries the type at byte 0, key sizes at bytes 3 and 7 (times 256),
	 * and certificate presence flags at bytes 9 and 10. Example: byte 3 = 0x08 gives a sign key
	 * length of 2048.
	 */
	private Container GetContainer(int appid, String name) throws PkiException {
		try {
			OpenApplication();

			int contid = OpenContainer(appid, name);

			byte[] apdu = new byte[9 + name.getBytes().length];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0x4A;
			apdu[6] = (byte) ((name.getBytes().length + 2) & 0xff);
			apdu[7] = (byte) ((appid >> 8) & 0xff);
			apdu[8] = (byte) (appid & 0xff);
			System.arraycopy(name.getBytes(), 0, apdu, 9, name.getBytes().length);
			byte[] respdata = nativeDevice.sendSlotApdu(apdu);

			if (respdata == null || respdata.length == 0) {
				return null;
			}

			byte spectype = (respdata[0]);
			int signkeylen = (respdata[3] * 256);
			int exchkeylen = (respdata[7] * 256);
			int signcertstate = (respdata[9]);
			int exchcertstate = (respdata[10]);

			Container cont = new Container();
			cont.m_type = spectype;
			cont.m_signKeyLen = signkeylen;
			cont.m_exchKeyLen = exchkeylen;
			cont.m_label = name;
			cont.m_id = contid;

			// Reselects the application before reading keys and certificates. A read that fails
			// leaves the matching Container field null instead of failing the whole container.
			OpenApplication();

			if (signkeylen != 0)
				cont.m_signKey = ReadPublicKeyEncode(appid, contid, 1);
			if (exchkeylen != 0)
				cont.m_exchKey = ReadPublicKeyEncode(appid, contid, 0);
			if (signcertstate != 0)
				cont.m_signCert = ReadCertificateEncode(appid, contid, 1);
			if (exchcertstate != 0)
				cont.m_exchCert = ReadCertificateEncode(appid, contid, 0);

			return cont;
		} catch (EsException e) {
			return null;
		}
	}

	/**
	 * The outer data length in bytes 5-6 is 13 plus the input. Inside, byte 7 is tag 0xED with its
	 * own length of 10 plus the input. Then come appid, container id, a zero byte, the key
	 * selector (1 for keyType 2, else 0), the 4-byte input length and the input. Example: 256
	 * input bytes give a 276-byte command, outer length 269 and inner length 266.
	 */
	private byte[] PrivateKeyOperationRSA(int appid, String cntname, int keyType, byte[] in) throws PkiException {
		OpenApplication();

		int contid = OpenContainer(appid, cntname);

		byte[] apdu = new byte[20 + in.length];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x33;
		apdu[2] = (byte) 0;
		apdu[3] = (byte) 0;
		apdu[4] = (byte) 0;
		apdu[5] = (byte) ((13 + in.length) >> 8 & 0xff);
		apdu[6] = (byte) ((13 + in.length) & 0xff);
		apdu[7] = (byte) 0xED;
		apdu[8] = (byte) ((10 + in.length) >> 8 & 0xff);
		apdu[9] = (byte) ((10 + in.length) & 0xff);
		apdu[10] = (byte) ((appid >> 8) & 0xff);
		apdu[11] = (byte) (appid & 0xff);
		apdu[12] = (byte) ((contid >> 8) & 0xff);
		apdu[13] = (byte) (contid & 0xff);
		apdu[14] = (byte) 0;
		if (keyType == 2)
			apdu[15] = (byte) 1;
		else
			apdu[15] = (byte) 0;
		apdu[16] = (byte) (in.length >> 24 & 0xff);
		apdu[17] = (byte) (in.length >> 16 & 0xff);
		apdu[18] = (byte) (in.length >> 8 & 0xff);
		apdu[19] = (byte) (in.length & 0xff);

		System.arraycopy(in, 0, apdu, 20, in.length);
		try {
			byte[] respdata = nativeDevice.sendSlotApdu(apdu);
			if (respdata == null || respdata.length < 4) {
				return null;
			}

			// The response is a 4-byte big-endian length followed by exactly that many output
			// bytes. Any mismatch returns null.
			int len = bigendian2int(respdata, 0);
			if ((len + 4) != respdata.length) {
				return null;
			}

			byte[] out = new byte[len];
			System.arraycopy(respdata, 4, out, 0, out.length);
			return out;
		} catch (EsException e) {
			return null;
		}
	}

	private byte[] PrivateKeyDecryptSM2(int appid, String cntname, int keyType, byte[] in) throws PkiException {
		OpenApplication();

		int contid = OpenContainer(appid, cntname);

		// The input is read as one leading byte, 64 bytes, outlen middle bytes and a final 32
		// bytes. It must therefore be at least 97 bytes long. Example: 113 bytes give outlen 16, a
		// 136-byte command and outer length 129.
		int outlen = in.length - 65 - 32;
		byte[] apdu = new byte[outlen + 120];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x33;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) ((outlen + 113) >> 8 & 0xff);
		apdu[6] = (byte) ((outlen + 113) & 0xff);
		apdu[7] = (byte) 0xED;
		apdu[8] = (byte) ((outlen + 110) >> 8 & 0xff);
		apdu[9] = (byte) ((outlen + 110) & 0xff);
		apdu[10] = (byte) ((appid >> 8) & 0xff);
		apdu[11] = (byte) (appid & 0xff);
		apdu[12] = (byte) ((contid >> 8) & 0xff);
		apdu[13] = (byte) (contid & 0xff);
		apdu[14] = (byte) 0x00;
		if (keyType == 2)
			apdu[15] = (byte) 0x01;
		else
			apdu[15] = (byte) 0x00;
		// Bytes 16-19 are the fixed value 00 00 01 00. The 64 bytes after the leading byte go to
		// 20-83 and the final 32 bytes to 84-115. The middle section, prefixed by its 4-byte
		// length, comes last.
		apdu[16] = (byte) 0x00;
		apdu[17] = (byte) 0x00;
		apdu[18] = (byte) 0x01;
		apdu[19] = (byte) 0x00;
		System.arraycopy(in, 1, apdu, 20, 64);
		System.arraycopy(in, in.length - 32, apdu, 20 + 64, 32);
		apdu[116] = (byte) ((outlen >> 24) & 0xFF);
		apdu[117] = (byte) ((outlen >> 16) & 0xFF);
		apdu[118] = (byte) ((outlen >> 8) & 0xFF);
		apdu[119] = (byte) (outlen & 0xFF);
		System.arraycopy(in, 65, apdu, 120, outlen);

		try {
			byte[] respdata = nativeDevice.sendSlotApdu(apdu);
			if (respdata == null || respdata.length < 4) {
				return null;
			}

			int len = bigendian2int(respdata, 0);
			if ((len + 4) != respdata.length) {
				return null;
			}

			byte[] out = new byte[len];
			System.arraycopy(respdata, 4, out, 0, out.length);
			return out;
		} catch (EsException e) {
			return null;
		}
	}

	private byte[] PrivateKeySignSM2(int appid, String cntname, int keyType, byte[] in) throws PkiException {
		OpenApplication();

		int contid = OpenContainer(appid, cntname);

		// Same header as the RSA command, except bytes 16-19 are zero and the input length follows
		// at 20-23. Example: 32 input bytes give a 56-byte command, outer length 49 and inner
		// length 46.
		byte[] apdu = new byte[24 + in.length];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x33;
		apdu[2] = (byte) 0;
		apdu[3] = (byte) 0;
		apdu[4] = (byte) 0;
		apdu[5] = (byte) ((17 + in.length) >> 8 & 0xff);
		apdu[6] = (byte) ((17 + in.length) & 0xff);
		apdu[7] = (byte) 0xED;
		apdu[8] = (byte) ((14 + in.length) >> 8 & 0xff);
		apdu[9] = (byte) ((14 + in.length) & 0xff);
		apdu[10] = (byte) ((appid >> 8) & 0xff);
		apdu[11] = (byte) (appid & 0xff);
		apdu[12] = (byte) ((contid >> 8) & 0xff);
		apdu[13] = (byte) (contid & 0xff);
		apdu[14] = (byte) 0;
		if (keyType == 2)
			apdu[15] = (byte) 1;
		else
			apdu[15] = (byte) 0;
		apdu[16] = (byte) 0;
		apdu[17] = (byte) 0;
		apdu[18] = (byte) 0;
		apdu[19] = (byte) 0;
		apdu[20] = (byte) (in.length >> 24 & 0xff);
		apdu[21] = (byte) (in.length >> 16 & 0xff);
		apdu[22] = (byte) (in.length >> 8 & 0xff);
		apdu[23] = (byte) (in.length & 0xff);

		System.arraycopy(in, 0, apdu, 24, in.length);
		try {
			byte[] respdata = nativeDevice.sendSlotApdu(apdu);
			// The response must be exactly 68 bytes. The first 4 are skipped.
			if (respdata == null || respdata.length != 68) {
				return null;
			}

			// raw R || S, 64 bytes
			byte[] sig = new byte[64];
			System.arraycopy(respdata, 4, sig, 0, sig.length);
			return sig;
		} catch (EsException e) {
			return null;
		}
	}

	/**
	 * SM2解密
	 * 
	 * @param cntname
	 *            容器名
	 * @param in
	 *            解密数据
	 * @return 解密后数据
	 * @throws PkiException
	 */
	public byte[] DecryptSM2(String cntname, int keyType, byte[] in) throws PkiException {
		// m_appid is read as the argument before PrivateKeyDecryptSM2 reopens the application, so
		// the command carries the previously stored value. The same holds for SignSM2 and
		// DecryptRSA.
		return PrivateKeyDecryptSM2(m_appid, cntname, keyType, in);
	}

	/**
	 * SM2签名
	 * 
	 * @param cntname
	 *            容器名
	 * @param in
	 *            签名数据
	 * @return 签名结果
	 * @throws PkiException
	 */
	public byte[] SignSM2(String cntname, int keyType, byte[] in) throws PkiException {
		// A null here means the device command failed or returned a response that was not 68
		// bytes.
		byte[] sig = PrivateKeySignSM2(m_appid, cntname, keyType, in);
		if (sig == null) {
			return null;
		}
		byte[] R = new byte[32];
		byte[] S = new byte[32];
		// The first 32 bytes are R and the last 32 are S, DER-encoded by encodeECCSignature.
		System.arraycopy(sig, 0, R, 0, R.length);
		System.arraycopy(sig, 32, S, 0, S.length);
		return encodeECCSignature(R, S);
	}

	/**
	 * RSA私钥运算
	 * 
	 * @param cntname
	 *            容器名
	 * @param in
	 *            解密数据
	 * @return 解密后数据
	 * @throws PkiException
	 */
	public byte[] DecryptRSA(String cntname, int keyType, byte[] in) throws PkiException {
		// keyType 2 selects key byte 1, and every other value selects 0. The result is null on any
		// device error or malformed length prefix.
		return PrivateKeyOperationRSA(m_appid, cntname, keyType, in);
	}
}
