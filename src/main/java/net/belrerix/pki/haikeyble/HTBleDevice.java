/*
 * Wraps a Bluetooth key, reached through HaikeyDevice, as a GeneralDevice and DataDevice: password
 * handling, key-pair lookup, RSA and SM2 signing and decryption, and cached reads and writes of
 * data objects. Key pairs are known only through a map from name to certificate, loaded from the
 * device on first use. Each name carries a tag such as "#RSA_2048#" or "#SM2_256#", from which the
 * key type and bit length are read. sign and decrypt find the container by name and, if the user
 * PIN is not yet verified, verify it through the PwdVerifier callback before calling the device.
 * getDeviceInfo must run first; it connects and reads the serial number that getId uses.
 */
package net.belrerix.pki.haikeyble;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.Signature;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;

public class HTBleDevice extends GeneralDevice implements DataDevice
{
	private HaikeyDevice m_device = null;
	/**
	 * Set only by getDeviceInfo, so getId returns "4#null" until that has run.
	 */
	private String m_sn;
	private String m_typeName = "HT Bluetooth Key";
	/**
	 * Optional callback that supplies the user password when sign or decrypt finds the PIN
	 * unverified; if it is null, no verification is attempted and the device call runs as is.
	 */
	private PwdVerifier iVerifyPwd = null;
	/**
	 * True only after a successful user-PIN verify, change or unlock. Each of those calls clears
	 * it first, so a failed attempt leaves it false and the next sign or decrypt asks the callback
	 * again.
	 */
	private boolean m_isverifypin;
	/**
	 * Lazily filled from m_device.getCerts() by the first lookup that finds it null. It is never
	 * reloaded afterwards, so key pairs added to the device later are not seen by this object.
	 */
	private HashMap<String,Certificate> m_certs = null;
	/**
	 * Cache of whole data-object contents keyed by data id, seeded by createData, readData and
	 * full writes, and dropped by deleteData.
	 */
	private HashMap<Integer,byte[]> m_data = new HashMap<Integer,byte[]>();
	
	public HTBleDevice(Context ctx, String mac)
	{
		m_device = new HaikeyDevice(ctx, mac);
	}

	/**
	 * Builds a DigestInfo by prepending the fixed DER prefix for the hash code alg to the digest.
	 * Returns null when alg is not listed or when the digest length does not match that hash, for
	 * example 31 bytes with alg 4. For alg 4, the 19-byte prefix plus a 32-byte digest gives 51
	 * bytes.
	 */
	private final byte[] encodedigestinfo(int alg, byte[] buffer)
	{
		byte[] buf,out;
		if (alg == 1) /* MD5 */
		{
			if (buffer.length != 16)
				return null;
			else
				buf = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
		}
		else if (alg == 2) /* SHA1 */
		{
			if (buffer.length != 20)
				return null;
			else
				buf = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
		}
		else if (alg == 3) /* SHA224 */
		{
			if (buffer.length != 28)
				return null;
			else
				buf = new byte[]{0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C};
		}
		else if (alg == 4) /* SHA256 */
		{
			if (buffer.length != 32)
				return null;
			else
				buf = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
		}
		else if (alg == 5) /* SHA384 */
		{
			if (buffer.length != 48)
				return null;
			else
				buf = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
		}
		else if (alg == 6) /* SHA512 */
		{
			if (buffer.length != 64)
				return null;
			else
				buf = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
		}
		else if (alg == 34) /* SHA512/224 */
		{
			if (buffer.length != 28)
				return null;
			else
				buf = new byte[]{0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x05, 0x05, 0x00, 0x04, 0x1C};
		}
		else if (alg == 35) /* SHA512/256 */
		{
			if (buffer.length != 32)
				return null;
			else
				buf = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x06, 0x05, 0x00, 0x04, 0x20};
		}
		else if (alg == 31) /* SM3 */
		{
			if (buffer.length != 32)
				return null;
			else
				buf = new byte[]{0x30, 0x30, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x83, 0x11, 0x05, 0x00, 0x04, 0x20};
		}
		else if (alg == 36) /* SHA3-224 */
		{
			if (buffer.length != 28)
				return null;
			else
				buf = new byte[]{0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x07, 0x05, 0x00, 0x04, 0x1C};
		}
		else if (alg == 37) /* SHA3-256 */
		{
			if (buffer.length != 32)
				return null;
			else
				buf = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x08, 0x05, 0x00, 0x04, 0x20};
		}
		else if (alg == 38) /* SHA3-384 */
		{
			if (buffer.length != 48)
				return null;
			else
				buf = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x09, 0x05, 0x00, 0x04, 0x30};
		}
		else if (alg == 39) /* SHA3-512 */
		{
			if (buffer.length != 64)
				return null;
			else
				buf = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x0A, 0x05, 0x00, 0x04, 0x40};
		}
		else
			return null;
	
		out = new byte[buf.length + buffer.length];
		System.arraycopy(buf, 0, out, 0, buf.length);
		System.arraycopy(buffer, 0, out, buf.length, buffer.length);
		
		return out;
	}

	/**
	 * Pads to keylen bytes as 00 01 FF..FF 00 followed by the data. The 11-byte check keeps at
	 * least eight FF bytes. Example: keylen 256 with 51 bytes of data places the zero at index
	 * 204, the data at 205..255, and 202 FF bytes at 2..203.
	 */
	private final byte[] encodepkcs1_1_5_sign(byte[] buffer, int keylen)
	{
		byte[] pskpad = new byte[keylen];
		if (buffer.length + 11 > keylen)
			return null;

		Arrays.fill(pskpad, (byte)0xff);

		pskpad[0] = 0x00;
		pskpad[1] = 0x01;
		pskpad[keylen - buffer.length - 1] = 0x00;
		System.arraycopy(buffer, 0,  pskpad, keylen - buffer.length, buffer.length);

		return pskpad;
	}
	
	private final boolean isEqualByteArray(byte[] b1, byte[] b2)
	{
		if (b1.length != b2.length)
			return false;
		
		for (int i = 0; i < b1.length; i++)
		{
			if (b1[i] != b2[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Two certificates count as equal when their DER encodings match byte for byte; a null on
	 * either side is never equal.
	 */
	private final boolean isEqualCertificate(Certificate cert1, Certificate cert2)
	{
		
		if (cert1 == null || cert2 == null)
			return false;
		
		return isEqualByteArray(cert1.derEncode(),cert2.derEncode());
	}

	/**
	修改口令
	@param pwdType  (输入) 待修改口令的类型：
					BELRERIX_PKI_USER_PWD - 用户口令
					BELRERIX_PKI_SO_PWD - SO口令
	@param oldPwd  (输入) 原口令
	@param newPwd  (输入) 新口令
	@return 是否修改成功
	@exception PkiException
	*/
	@Override
	public boolean changePwd(int pwdType, String oldPwd, String newPwd)
		throws PkiException
	{
		// Clearing the flag before the device call means a failed change leaves the user PIN
		// unverified. SO password changes leave the flag untouched.
		if (pwdType == CryptoConstant.BELRERIX_PKI_USER_PWD)
			m_isverifypin = false;
		
		if (m_device.changePwd(pwdType, oldPwd, newPwd) == CryptoConstant.BELRERIX_PKI_SUCCESS)
		{
			if (pwdType == CryptoConstant.BELRERIX_PKI_USER_PWD)
				m_isverifypin = true;
			return true;
		}
		else
			return false;
	}
	/**
	 建立数据对象
	 @param dataId (IN) ： 数据的标识符
	 @param mode (IN): 数据对象的访问模式
	 @param size (IN): 数据对象的大小
	 @exception PkiException
	 */
	@Override
	public void createData(int dataId,
			String mode, int size) 
			throws PkiException
	{
		// The device object is created first, so a throwing device call leaves no cache entry. The
		// cache then holds a zero-filled array of the requested size.
		m_device.HT_createData(dataId, mode, size);
		m_data.put(new Integer(dataId), new byte[size]);
	}
	
	/**
	 根据证书解密。如果找不到对应证书的私钥，将抛出异常
	 @param certMatchType (IN): 证书匹配类型
	 @param certMatchCriteria (IN): 用于和证书进行匹配的的数据
	 @param encryptAlgo (IN): 加密算法
	 @param enc (IN): 待解密数据
	 @param sb (OUT): 保存对应的证书的PEM编码
	 @return 解密后的数据
	 @exception PkiException
	 @see Certificate#match(int, byte[]) 证书和对象的匹配
	 
	*/
	public byte[] decrypt(int certMatchType, byte[] certMatchCriteria, 
			int encryptAlgo, byte[] enc, StringBuffer sb) 
			throws PkiException
	{
		String keyPairName = null;
		Certificate cert = null;
		
		// Every matching certificate overwrites the previous one, so when several match, the last
		// in HashMap iteration order wins.
		if (m_certs == null)
			m_certs = m_device.getCerts();
		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			Certificate mycert = entry.getValue();
			if (mycert != null && mycert.match(certMatchType, certMatchCriteria))
			{
				keyPairName = entry.getKey();
				cert = mycert;
			}
		}
		if (keyPairName == null)
			throw new NonExistentException("not find keypair.");
		// The caller's buffer gets the PEM of the matched certificate before decryption runs, so
		// it is filled even if decryption then throws.
		sb.append(cert.pemEncode());
		// SM2密文需先转换格式
		if (encryptAlgo == 64)
			return decrypt(keyPairName, encryptAlgo, Util.sm2CipherFromDer(enc));
		else
			return decrypt(keyPairName, encryptAlgo, enc);
	}
	/**
	 使用指定密钥对解密
	 @param keyPairName (IN): 密钥对名称
	 @param encryptAlgo (IN): 加密算法
	 @param enc (IN): 待解密数据
	 @return 解密后的数据
	 @exception PkiException
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	public byte[] decrypt(String keyPairName, int encryptAlgo, byte[] enc) 
			throws PkiException
	{
		// The returned bit count is unused, but the call throws NonExistentException for a name
		// missing from the certificate map, so unknown names fail here before the type check.
		getKeyPairBits(keyPairName);
		int Type =  getKeyPairType(keyPairName);

		if(Type == CryptoConstant.BELRERIX_PKI_ALGORITHM_RSA)
		{
			// 16: RSA PKCS#1 v1.5, 48: RSA 无填充
			if(!(encryptAlgo == 16 || encryptAlgo == 48))
			{
				throw new PkiException("algorithm error.");
			}
		}
		else if(Type == CryptoConstant.BELRERIX_PKI_ALGORITHM_ECC)
		{
			// 64: SM2
			if(encryptAlgo != 64)
			{
				throw new PkiException("algorithm error.");
			}
		}
		else
			throw new PkiException("keypair type error.");
	
		// A name present in the certificate map can still lack a container on the device, which is
		// reported separately.
		HaikeyContainer ct = m_device.findContainer(keyPairName);
		if (ct == null)
			throw new PkiException("not find container.");

		if (!m_isverifypin && iVerifyPwd != null)
			verifyPwd(CryptoConstant.BELRERIX_PKI_USER_PWD, iVerifyPwd.getPassword());
		
		// Output size is capped at this 1024-byte buffer for both RSA and SM2 results.
		byte[] buffer = new byte[1024];
		int[] outlen = new int[1];
		int ret;
		if (Type == CryptoConstant.BELRERIX_PKI_ALGORITHM_RSA)
		{
			ret = m_device.rsaOperation(ct, false, enc, buffer, outlen);
	        if(ret != CryptoConstant.BELRERIX_PKI_SUCCESS)
	        {
	        	throw new PkiException("decrypt fail.");
	        }
	        //不需要剥掉pad
	        if (encryptAlgo == 48)
	        {
	     	   byte[] data = new byte[outlen[0]];
	     	   System.arraycopy(buffer, 0,  data, 0, outlen[0]);
	     	   return data;
	        }
	        else
	        {
	     	   // A PKCS#1 v1.5 encryption block must be 00 02, then at least eight nonzero padding
	     	   // bytes, then a 00 separator, then the message.
	     	   int len = outlen[0];
	     	   //剥离PKCS#1 v1.5填充
	     	   if (len < 11 || len > buffer.length || buffer[0] != 0x00 || buffer[1] != 0x02)
	     		   throw new PkiException("decrypt fail.");
	     	   //剥离随机数
	     	   int i = 2;
	     	   while (i < len && buffer[i] != 0x00)
	     		   i++;
	     	   // Rejects a missing separator, or one found before index 10, which would mean fewer
	     	   // than eight padding bytes. Example: len 128 with the separator at index 120 gives
	     	   // i = 121 and returns 7 bytes.
	     	   if (i >= len || i < 10)
	     		   throw new PkiException("decrypt fail.");
	     	   i++;
	     	   byte[] data = new byte[len - i];
	     	   System.arraycopy(buffer, i,  data, 0, len - i);
	     	   return data;
	        }
		}
		else
		{
	         // SM2 results are returned exactly as the device produced them, trimmed to outlen.
	         ret = m_device.sm2Decrypt(ct, false, enc, buffer, outlen);
	         if(ret != CryptoConstant.BELRERIX_PKI_SUCCESS)
	         {
	        	 throw new PkiException("decrypt fail.");
	         }
	         byte[] data = new byte[outlen[0]];
	         System.arraycopy(buffer, 0,  data, 0, outlen[0]);
	         return data;
	    }
	}
	/**
	 删除数据对象
	 @param dataId (IN) ： 数据的标识符
	 @exception PkiException
	 */
	@Override
	public void deleteData(int dataId) throws PkiException
	{
		// The device deletion runs first; if it throws, the cached copy is kept.
		m_device.HT_DeleteData(dataId);
		Iterator<Map.Entry<Integer, byte[]>> it = m_data.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<Integer, byte[]> entry = it.next(); 
			if (entry.getKey().intValue() == dataId)
			{
				m_data.remove(entry.getKey());
				break;
			}
		}
	}
	/**
	 * 释放内部资源。不能使用此设备下的任何密钥操作了
	 */
	@Override
	public void free()
	{
		m_device.disconnectDevice();
	}

	/**
	 获取使用指定密钥对的证书
	 @param keyPairName (IN): 密钥对名称
	 @return 使用指定密钥对的证书列表
	 @exception PkiException
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	@Override
	public List<Certificate> getCerts(String keyPairName)
                throws PkiException
	{
		// An empty map throws NonExistentException, but a name that matches nothing returns an
		// empty list. Each certificate is returned as a dup copy, so callers cannot alter the
		// cached ones.
		if (m_certs == null)
			m_certs = m_device.getCerts();
		if (m_certs.size() == 0)
			throw new NonExistentException("not find keypair.");

		Certificate tempcert;
		List<Certificate> certs = new ArrayList<Certificate>();
		
		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			if (entry.getKey().equals(keyPairName))
			{
				tempcert = entry.getValue();
				if (tempcert != null)
					certs.add(tempcert.dup());
			}
		}
		return certs;
	}
	/**
	 获取指定数据对象的实际长度
	 @param dataId (IN) ： 数据的标识符
	 @return 数据长度
	 @exception PkiException
	 */
	@Override
	public int getDataLength(int dataId) throws PkiException
	{
		return m_device.HT_GetDataLength(dataId);
	}
	public void getDeviceInfo()
			throws PkiException
	{
		// Any result other than success aborts before the serial number is read.
		if (m_device.connectDevice() != CryptoConstant.BELRERIX_PKI_SUCCESS)
			throw new PkiException("connect device fail.");
		m_sn = m_device.getSerialNumber();
		m_device.getDeviceInfo();
	}
	/**
	 返回信封数据解密器
	 @return 信封数据解密器
	 
	 */
	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject()
	{
		return new HTBleEnvelopedDataDecryptKey(this);
	}
	
	/**
	 获取设备ID标识设备
	 @return 设备ID
	 
	*/
	@Override
	public String getId()
	{
		return "4#"+m_sn;
	}

	/**
	 根据密钥对名称获取密钥长度
	 @param keyPairName (IN): 密钥对名称
	 @return 密钥长度
	 @exception PkiException
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	@Override
	public int getKeyPairBits(String keyPairName) throws PkiException
	{
		if (m_certs == null)
			m_certs = m_device.getCerts();
		if (m_certs.size() == 0)
			throw new NonExistentException("not find keypair.");

		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			if (entry.getKey().equals(keyPairName))
			{
				// Bit length comes only from the tag in the name. A name in the map without one of
				// the three tags returns -1, which makes RSA padding in sign fail with a bits
				// error.
				if (keyPairName.lastIndexOf("#RSA_1024#") != -1)
					return 1024;
				else if (keyPairName.lastIndexOf("#RSA_2048#") != -1)
					return 2048;
				else if (keyPairName.lastIndexOf("#SM2_256#") != -1)
					return 256;
				else
					return -1;
			}
		}
		throw new NonExistentException("not find keypair.");
	}
	/**
	 根据证书获取对应的密钥对名称
	 @param cert (IN): 用于密钥对名称定位的证书
	 @return 密钥对名称
	 @exception PkiException
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	@Override
	public String getKeyPairName(Certificate cert) throws PkiException
	{
		if (m_certs == null)
			m_certs = m_device.getCerts();
		if (m_certs.size() == 0)
			throw new NonExistentException("not find keypair.");

		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			Certificate c = entry.getValue();
			// A null certificate matches nothing, so it ends in NonExistentException rather than
			// being passed to the comparison.
			if (cert != null && isEqualCertificate(cert, c))
			{
				return entry.getKey();
			}
		}
		throw new NonExistentException("not find keypair.");
	}
	/**
	 获取密钥对名称列表
	 @return 密钥对的名称列表
	 @exception PkiException
	 */
	@Override
	public List<String> getKeyPairNames() throws PkiException
	{
		if (m_certs == null)
			m_certs = m_device.getCerts();

		List<String> names = new ArrayList<String>();
		// Unlike the other lookups, an empty map gives an empty list instead of
		// NonExistentException. Entries whose certificate is null are left out.
		if (m_certs.size() == 0)
			return names;

		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			Certificate c = entry.getValue();
			if (c != null)
				names.add(entry.getKey());
		}
		return names;
	}
	/**
	 根据密钥对名称获取密钥类型
	 @param keyPairName (IN): 密钥对名称
	 @return 密钥类型
	 @exception PkiException
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	@Override
	public int getKeyPairType(String keyPairName) throws PkiException
	{
		if (m_certs == null)
			m_certs = m_device.getCerts();
		if (m_certs.size() == 0)
			throw new NonExistentException("not find keypair.");

		Iterator<Map.Entry<String, Certificate>> it = m_certs.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<String, Certificate> entry = it.next(); 
			if (entry.getKey().equals(keyPairName))
			{
				// Type also comes only from the name: "#RSA_" maps to RSA, "#SM2_" to ECC, and
				// anything else to -1, which sign and decrypt reject as a keypair type error.
				if (keyPairName.lastIndexOf("#RSA_") != -1)
					return CryptoConstant.BELRERIX_PKI_ALGORITHM_RSA;
				else if (keyPairName.lastIndexOf("#SM2_") != -1)
					return CryptoConstant.BELRERIX_PKI_ALGORITHM_ECC;
				else
					return -1;
			}
		}
		throw new NonExistentException("not find keypair.");
	}
	/**
	 返回私钥解密对象
	 @param keyPairName (IN): 密钥对名称
	 @return 私钥解密对象
	 @see GeneralDevice#getKeyPairNames() 获取密钥对名称列表
	 
	*/
	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(
                String keyPairName)
	{
		return new HTBlePrivateKeyDecrypt(this, keyPairName);
	}
	@Override
	public int getPwdRetryNumber(int pwdType) throws PkiException
	{
		return m_device.getPwdRetryNumber(pwdType);
	}
	/**
	 返回签名对象
	 @see SignHash
	 */
	@Override
	public SignHash getSignHashObject()
	{
		return new HTBleSignHash(this);
	}
	/**
	 返回用于签名的Signature对象
	 @see Signature
	 */
	@Override
	public Signature getSignatureObjectForSign(Certificate cert,
			int hashalg, Object reserved) throws PkiException
	{
		SignHash sh = getSignHashObject();
		return new Signature(sh, cert, hashalg, reserved);
	}
	/**
	 获取设备类型名
	 @return 设备类型名
	 
	*/
	@Override
	public String getTypeName()
	{
		return m_typeName;
	}
	/**
	 从指定数据对象中读取数据
	 @param dataId (IN) ： 数据的标识符
	 @param ofs (IN) ： 访问指定数据对象的偏移量
	 @param buf (OUT) ： 接收数据缓冲
	 @param bufofs (IN) ： 读取数据缓冲的偏移量
	 @param readlen (IN) ： 读取数据长度
	 @return 数据长度
	 @exception PkiException
	 */
	@Override
	public int readData(int dataId, int ofs, byte[] buf, int bufofs, int readlen)
			throws PkiException
	{
		byte[] data = null;
		
		// The cached bytes are copied before use, so the cached array itself is only read here.
		Iterator<Map.Entry<Integer, byte[]>> it = m_data.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<Integer, byte[]> entry = it.next(); 
			if (entry.getKey().intValue() == dataId)
			{
				byte[] temp = entry.getValue();
				data = new byte[temp.length];
				System.arraycopy(temp, 0,  data, 0, temp.length);
				break;
			}
		}
		// On a cache miss, the whole object is read from the device once and cached, so later
		// reads of any range are served locally.
		if (data == null)
		{
			int size = m_device.HT_GetDataLength(dataId);
			data = new byte[size];
			m_device.HT_ReadDataEx(dataId, 0, data, 0, size);
			m_data.put(new Integer(dataId), data);
		}
		// Offsets past the end throw, while an offset equal to the length returns 0. The length is
		// clamped to what remains: a 100-byte object read at offset 90 for 20 bytes returns 10.
		if (ofs > data.length)
			throw new PkiException("offset too big.");
		if (readlen > (data.length - ofs))
			readlen = data.length - ofs;
		
		System.arraycopy(data, ofs,  buf, bufofs, readlen);
		return readlen;
	}
	/**
	 设置设备类型名
	 @param typeName (IN): 类型名
	 @see #getTypeName()
	 
	*/
	@Override
	public void setTypeName(String typeName)
	{
		m_typeName = typeName;
	}
	/**
	 设置用于验证口令的回调函数对象
	 @param iVerifyPwd 实现PwdVerifier。
	 @see PwdVerifier
	 @see #verifyPwd(int, String)
	 
	*/
	@Override
	public void setVerifyPwdUIObject(PwdVerifier iVerifyPwd)
	{
		this.iVerifyPwd = iVerifyPwd;
	}
	/**
	 使用指定密钥对对原文摘要进行数字签名
	 @param cert (IN) : 用于进行数字签名的证书
	 @param hashalg (IN) : 对数字签名使用的hash算法
	 @param reserved (IN) : 保留参数，暂设置为null
	 @param h (IN) : 数字签名的原文摘要
	 @return 数字签名值
	 @exception PkiException
	 @see #getSignatureObjectForSign(Certificate, int, Object)
	 
	*/
	public byte[] sign(Certificate cert, int hashalg, Object reserved, byte[] h)
			throws PkiException
	{
		// Resolving the name throws NonExistentException when the certificate is not one held on
		// the device.
		String name = getKeyPairName(cert);
		int modulus_len = getKeyPairBits(name);
		int Type = getKeyPairType(name);
	
	    HaikeyContainer ct = m_device.findContainer(name);
		if (ct == null)
			throw new PkiException("not find container.");
		if (!m_isverifypin && iVerifyPwd != null)
			verifyPwd(CryptoConstant.BELRERIX_PKI_USER_PWD, iVerifyPwd.getPassword());

		int ret;
		byte[] buffer;
		byte[] buf;
		int len;
		if (Type == CryptoConstant.BELRERIX_PKI_ALGORITHM_RSA)
		{

			// For RSA, hashalg uses the codes of encodedigestinfo, and the device receives a
			// complete padded block of modulus_len/8 bytes. Example: 2048 bits gives 256 bytes.
			byte[] digestinfo = encodedigestinfo(hashalg, h);
			if (digestinfo == null)
				throw new PkiException("hash algothrim mismatch with hash value.");
	
			byte[] pskpad = encodepkcs1_1_5_sign(digestinfo, modulus_len/8);
			if (pskpad == null)
				throw new PkiException("keypair bits error.");
			
			buffer = new byte[512];
			int[] outlen = new int[1];
			ret = m_device.rsaOperation(ct, true, pskpad, buffer, outlen);
	        if(ret != CryptoConstant.BELRERIX_PKI_SUCCESS)
	        {
	        	// An access-denied result gets its own exception type so callers can tell a
	        	// missing PIN from other failures.
	        	if (ret == CryptoConstant.BELRERIX_PKI_ACCESSDENIED)
	        		throw new AccessDeniedException("not verify pwd.");
	        	else
	        		throw new PkiException("sign fail.");
	        }
	        buf = new byte[outlen[0]];
	        len = outlen[0];
		}
		else if (Type == CryptoConstant.BELRERIX_PKI_ALGORITHM_ECC)
		{
			// SM2 accepts only hash code 25, and h is passed to the device unchanged.
			if (hashalg != 25)
				throw new PkiException("hash algothrim error.");

		    buffer = new byte[512];
		    int[] outlen = new int[1];
		    ret = m_device.sm2Sign(ct, h, buffer, outlen);
		    if (ret != CryptoConstant.BELRERIX_PKI_SUCCESS)
		    {
		    	if (ret == CryptoConstant.BELRERIX_PKI_ACCESSDENIED)
		    		throw new AccessDeniedException("not verify pwd.");
		    	else
		    		throw new PkiException("sign fail.");
		    }
			buf = new byte[outlen[0]];
			len = outlen[0];
		}
		else
			throw new PkiException("keypair type error.");
		
		

		System.arraycopy(buffer, 0,  buf, 0, len);

		return buf;
	}
	/**
	 解锁口令
	 @param pwdType (IN) : 待解锁口令的类型
	 BELRERIX_PKI_USER_PWD - 用户口令
	 @param unlockPwd (IN): 输入的解锁口令值
	 @param userPwd (IN): 要解锁的新口令值
	 @return 成功
	 @exception PkiException
	 
	 */
	@Override
	public boolean unlockPwd(int pwdType, 
			String unlockPwd, String userPwd)
			throws PkiException
	{
		// Only the user password can be unlocked here, and success also counts as a verified user
		// PIN.
		if (pwdType == CryptoConstant.BELRERIX_PKI_SO_PWD)
			throw new UnsupportedException("password type error.");
		m_isverifypin = false;
		if (m_device.unlockPwd(unlockPwd, userPwd) == CryptoConstant.BELRERIX_PKI_SUCCESS)
		{
			m_isverifypin = true;
			return true;
		}
		else
			return false;
	}
	/**
	 验证口令值
	 @param pwdType (IN) : 待验证口令的类型
	 @param pwdValue (IN) : 输入口令值
	 
	 */
	@Override
	public boolean verifyPwd(int pwdType, String pwdValue)
			throws PkiException
	{
		// Only user-PIN results change the cached verification flag.
		if (pwdType == CryptoConstant.BELRERIX_PKI_USER_PWD)
			m_isverifypin = false;
		
		if (m_device.verifyPwd(pwdType, pwdValue) == CryptoConstant.BELRERIX_PKI_SUCCESS)
		{
			if (pwdType == CryptoConstant.BELRERIX_PKI_USER_PWD)
				m_isverifypin = true;
			return true;
		}
		else
			return false;
	}
	/**
	 将内容写入数据对象
	 @param dataId (IN) ： 数据的标识符
	 @param ofs (IN) ： 访问指定数据对象的偏移量
	 @param buf (IN) ： 写入数据缓冲
	 @exception PkiException
	 */
	@Override
	public void writeData(int dataId, int ofs, byte[] buf)
			throws PkiException
	{
		byte[] data = null;
		
		Iterator<Map.Entry<Integer, byte[]>> it = m_data.entrySet().iterator();
		while(it.hasNext()) 
		{ 
			Map.Entry<Integer, byte[]> entry = it.next(); 
			if (entry.getKey().intValue() == dataId)
			{
				byte[] temp = entry.getValue();
				data = new byte[temp.length];
				System.arraycopy(temp, 0,  data, 0, temp.length);
				break;
			}
		}
		// With a cached copy, the write must fit inside its length. Example: 10 bytes at offset 95
		// into a 100-byte object throws. The device write runs before the cache update, so a
		// throwing device call leaves the cache unchanged.
		if (data != null)//说明以前有缓存
		{
			if ((buf.length + ofs) > data.length)
				throw new PkiException("data too long.");
			
			m_device.HT_WriteDataEx(dataId, ofs, buf);
			System.arraycopy(buf, 0,  data, ofs, buf.length);
			m_data.remove(new Integer(dataId));
			m_data.put(new Integer(dataId), data);
		}
		else
		{
			m_device.HT_WriteDataEx(dataId, ofs, buf);
			int size = m_device.HT_GetDataLength(dataId);
			// Without a cache entry, buf is cached only when it covers the whole object. A copy
			// is stored, and partial writes stay uncached.
			if (ofs == 0 && buf.length == size)
				m_data.put(new Integer(dataId), buf.clone());
		}
	}
}
