package net.belrerix.pki.talbevel3000.tf;

import android.content.Context;

import java.util.ArrayList;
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
import net.belrerix.pki.UnsupportedException;

/**
 * Token-backed device; key pairs and certificates are read from the token on first use and then
 * cached in m_keypiars and m_certs.
 */
public class GM3000TfDevice extends GeneralDevice implements DataDevice {
	
    private Gm3000Token m_dev = null;
	private PwdVerifier iVerifyPwd = null;
	private List<KeyEntry> m_keypiars = null;
	private HashMap<String, Certificate> m_certs	= null;
	private int m_isInit = 0;
	private String m_typeName = "Talbevel-OTG";
    private Context m_ctx = null;

    public GM3000TfDevice(Context ctx)
    {
        m_ctx = ctx;
    }
	
	/**
	 * Must run before any other method, since m_dev is only created here; each call opens a new
	 * connection and marks the device initialised.
	 */
	public void updateDeviceInfo() throws PkiException {
        if (m_dev != null)
            m_dev.disconnect();
        m_dev = new Gm3000Token(m_ctx);
        m_dev.loadLibrary();
        m_dev.connect();
		m_isInit = 1;
	}
	
	/** 
	 * 获取设备ID
	 * @return id
	 */
	public String getId() {
		// The id is the device id with "56#" in front, e.g. device id "A1B2" gives "56#A1B2".
		return 56 + "#" + m_dev.getDeviceSerial();
	}
	
	public void setTypeName(String typeName) {
		m_typeName = typeName;
	}
	
	/**
	 * 获取设备类型，默认为Longmai-OTG
	 * @return 类型描述
	 */
	public String getTypeName() {
		return m_typeName;
	}
	
	/*
	 * 签名过程实际实现
	*/
	private byte[] Sign(
		String keyPairName,         /* 密钥对名称                               */
		int hashId,                 /* 哈希算法                                 */
		byte[] toBeSigned           /* 需要签名的数据                            */
	) throws PkiException{
		KeyEntry entry = this.GetKeypair(keyPairName);
		if(entry != null)
		{
			int isS = 0; 
			// A type of 2 (sign key) passes 1 as isS; every other type passes 0.
			if(entry.type == 2)
				isS = 1;
			return m_dev.signData(entry.name, isS, hashId, toBeSigned);
		}else
		{
			// An unknown name throws here, while Decrypt returns null for the same case.
			throw new NonExistentException("not find keypair.");
		}
	}

    /**
     * Lengths are compared first so the loop never indexes past the shorter array; both arrays
     * must be non-null.
     */
    private final boolean isEqualByteArray(byte[] v1, byte[]v2) {

		if (v1.length != v2.length) {
			return false;
		}
		for (int i = 0; i<v1.length; i++)
		{
			if (v1[i]!= v2[i])
				return false;
		}
		return true;
	}

    private final boolean isEqualCertificate(Certificate c1, Certificate c2) {
		// A null on either side counts as unequal, so two nulls are not equal either.
		if (c1 == null || c2 == null) {
			return false;
		}
		return isEqualByteArray(c1.derEncode(), c2.derEncode());
	}


    private boolean verifyUserPwd() throws PkiException {

		// Without a verifier no PIN is checked and false is returned.
		if (iVerifyPwd == null) { 
			return false;
		}

		// 1: 用户PIN
		return verifyPwd(1,iVerifyPwd.getPassword());
    }
	
    /**
     * 进行字段解密。<BR><BR>
     * @param keyPairName 解密密钥对名称
     * @param data 需要解密的数据<BR>
     * @return 解密后的数据 <BR>
     */
	public byte[] Decrypt(String keyPairName, byte[] data) throws PkiException {

		KeyEntry entry = GetKeypair(keyPairName);

        // An unknown key pair name gives null, not an exception.
        if (entry == null) {
            return null;
        }

        // The PIN is only checked when a verifier is set; any result other than 1 stops before the
        // key is used.
        if ((iVerifyPwd != null)) {
           // 1: 用户PIN
           if (iVerifyPwd.verifyPassword(this, 1, iVerifyPwd.getPassword()) != 1)
		   {
			   throw new PkiException("verify pin fail.");
		   }
        }

        int isS = 0;
        if (entry.type == 2)
            isS = 1;

		int isSm2 = 0;
		// algorithm 4 (an SM2 key) sets the isSm2 flag.
		if (entry.algorithm == 4)
			isSm2 = 1;

        return  m_dev.privateDecrypt(entry.name, isSm2,isS, data);
    }
	
	 /**
	  * Finds the first cached certificate matching certMatchType and certValue, decrypts with its
	  * key pair, and appends that certificate's PEM to enc_cert_pem only when the result is
	  * non-empty.
	  */
	 public byte[] Decrypt2(
            /* in */ int certMatchType,
            /* in */byte[] certValue,
            /* in */ int alg,
            /* in */ byte[] cryptograph,
            /* out */StringBuffer enc_cert_pem) throws PkiException {
        String keyPairName = null;
        Certificate cert_obj = null;
        if (m_certs == null) //初始化密钥对
            getKeypairCertificate();
        // HashMap order is unspecified, so when several certificates match, which one is used is
        // not fixed.
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            Certificate cert = entry.getValue();
             if (cert != null) {
                 boolean isMatch = cert.match(certMatchType, certValue);
                 if (isMatch) {
                    keyPairName = entry.getKey();
                    cert_obj = cert;
                    break;
                 }
            }
        }

        if (keyPairName == null)
            throw new PkiException("not find keypair.");

        // The boolean is not used; Decrypt below makes its own verifier check.
        verifyUserPwd();

        byte[] data = Decrypt(keyPairName, cryptograph);
        if (data != null && data.length != 0)
            enc_cert_pem.append(cert_obj.pemEncode());

        return data;
    }
	
	/**
	 * 根据证书进行数据签名，内部自动获取密钥对名称 
     * @param cert 签名证书，必须为未过有效期证书 
     * @param hashId 签名使用的哈希算法 
     * @param data 需要签名的数据 
     * @return 签名数据 
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public byte[] Sign2(Certificate cert, int hashId, byte[] data) throws PkiException {
		//判断有效期
		boolean is=cert.isInValidity();
		// A certificate outside its validity period is rejected before any key lookup.
		if(!is){
			throw new PkiException("cert not in validity");
		}
        return Sign(getKeyPairName(cert),hashId,data);
    }
	
	private KeyEntry GetKeypair(String keyPairName) throws PkiException {
		if (m_keypiars == null) //初始化密钥对
        	getKeypairCertificate();
		
		// Linear search returning the first entry with an equal name; a null name matches nothing.
		for(int i = 0; i < m_keypiars.size(); i++)
		{
			if(m_keypiars.get(i).label.equals(keyPairName))
			{
				return m_keypiars.get(i);
			}
		}
		return null;
	}
	
	/**
	 * 获取密钥对列表<BR><BR>
     * @return 密钥对名称数组<BR>
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */ 
	public List<String> getKeyPairNames() throws PkiException{
        List<String> names = new ArrayList<String>();
        if (m_keypiars == null) //初始化密钥对
        	getKeypairCertificate();
        for(int i = 0; i < m_keypiars.size(); i++)
        {
        	names.add(m_keypiars.get(i).label);
        }
        return names;
    }
    
    /**
     * Keeps an already loaded key list but always rebuilds the certificate map. Pairs without a
     * certificate are stored with a null value, so they still count as existing names. With
     * duplicate names the later entry replaces the earlier one in the map.
     */
    private void getKeypairCertificate() throws PkiException {
    	if (m_keypiars == null)
        	m_keypiars = m_dev.listKeys();
    	m_certs = new HashMap<String, Certificate>();
    	for(int i = 0;i < m_keypiars.size();i++) {
    		if (m_keypiars.get(i).data == null) {
    			m_certs.put(m_keypiars.get(i).label, null);
    		}else {
    			Certificate  cert = new Certificate(m_keypiars.get(i).data);
    			m_certs.put(m_keypiars.get(i).label, cert);
    		}
    	}
	}
    
	/**
	 * 获取指定密钥对对应的证书
     * @param keyPairName 密钥对名称 
     * @return 证书列表，最多一条证书 
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */ 
	public List<Certificate> getCerts(String keyPairName) throws PkiException {	
		if (keyPairName == null) {
			throw new PkiException("keypair name error.");
		}
    	if (m_certs == null) {
		//初始化密钥对
			getKeypairCertificate();
		}
		List<Certificate> certs = new ArrayList<Certificate>();
		// Returns as soon as the named pair is found: one certificate, or an empty list when the
		// pair has none.
		for (Map.Entry<String, Certificate> entry: m_certs.entrySet()) {
			if (! entry.getKey().equals(keyPairName)) {
				continue;
			}
			Certificate cert = entry.getValue();
			if (cert != null) {
				certs.add(cert.dup());
			}
	        return certs;
	    }
        throw new NonExistentException("not find keypair.");
	}
	
	/**
	 * 根据证书获取密钥对的名称。<BR><BR>
     * @param cert 证书<BR>
     * @return 密钥对名称<BR>
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常<BR>
     * 
	 */
	public String getKeyPairName(/* in */ Certificate cert) throws PkiException {
		if (m_certs == null)
       		getKeypairCertificate();
		// Matches by identical DER encoding; pairs without a certificate are skipped.
		for (Map.Entry<String, Certificate> entry: m_certs.entrySet()) {		
			Certificate x = entry.getValue();
			if (x != null && isEqualCertificate(cert, x)) {
				return entry.getKey();
			}
		}
		throw new NonExistentException("not find keypair.");
	}
	
	/**
	 * 获取密钥对对应的密钥长度
     * @param keyPairName 密钥对名称
     * @return 密钥长度，无法识别时为-1 
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public int getKeyPairBits(/* in */String keyPairName) throws PkiException {
		if (keyPairName == null) {
			throw new PkiException("keypair name error.");
		}
    	
    	if (m_certs == null) //初始化密钥对
    		getKeypairCertificate();
    	
		for (Map.Entry<String, Certificate> entry: m_certs.entrySet()) {
			if (! entry.getKey().equals(keyPairName)) {
				continue;
			}
			
			// Bits come only from markers in the name, e.g. "k#RSA_2048#1" gives 2048; a known
			// name without a marker gives -1.
			if (keyPairName.lastIndexOf("#RSA_1024#") != -1) {
				return 1024;
			}
			if (keyPairName.lastIndexOf("#RSA_2048#") != -1) {
				return 2048;
			}
			if (keyPairName.lastIndexOf("#SM2_256#") != -1) {
				return 256;
			}
			
			return -1; 
		}
        throw new NonExistentException("not find keypair.");
	}
	
	/**
	 * 获取密钥对对应的密钥类型
     * @param keyPairName 密钥对名称
     * @return 密钥类型，RSA为1，SM2为4，无法识别时为-1
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public int getKeyPairType(/* in */String keyPairName) throws PkiException {
        if (keyPairName == null) {
            throw new PkiException("keypair name error.");
        }

        if (m_certs == null) //初始化密钥对
        	getKeypairCertificate();

		for (Map.Entry<String, Certificate> entry: m_certs.entrySet()) {
			if (! entry.getKey().equals(keyPairName)) {				
				continue;
			}
			
			// The type also comes from the name: "#RSA_" gives 1 and "#SM2_" gives 4, with RSA
			// checked first.
			if (keyPairName.lastIndexOf("#RSA_") != -1) {
				return 1;
			}
			if (keyPairName.lastIndexOf("#SM2_") != -1) {
				return 4;
			}
            
            return -1;
		}
        throw new NonExistentException("not find keypair.");
	}
	
	/**
	 * 创建数据文件<BR><BR>
     * @param dataID 数据ID<BR>
     * @param mode 数据访问模式<BR>
     * @param dataLength 数据长度<BR>
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常<BR>
	 */
	public void createData(/* in */int dataID, /* in */String mode, /* in */int dataLength) throws PkiException {
        m_dev.createFile(dataID, mode, dataLength);
	}
	
	/** 
	 * 删除数据文件<BR><BR>
     * @param id 数据ID<BR>
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常<BR>
	 */
	public void deleteData(/* in */int id) throws PkiException {
        m_dev.deleteFile(id);
	}
	
	/** 
	 * 写入数据。
     * @param dataId 数据ID 
     * @param dataOffset 数据偏移量，从0开始
     * @param data 数据   
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public void writeData(/* in */int dataId, /* in */int dataOffset, /* in */byte[] data) throws PkiException {
        m_dev.writeFile(dataId, dataOffset, data);
	}
	
	/** 
	 * 读取数据。
     * @param dataId 数据ID 
     * @param dataOffset 数据偏移
     * @param data 缓存 
     * @param index 要存入数据的缓存偏移 
     * @param length 读取的长度
     * @return 实际读取的长度
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */	
	public int readData(/* in */int dataId, /* in */int dataOffset, /* out */byte[] data, /* in */int index, /* in */int length)throws PkiException
	{
		// Reads into a temporary buffer of the requested length and copies only the len bytes
		// actually returned; data must have room for index + len.
		byte[] tmp = new byte[length];
		int len = m_dev.readFile(dataId, dataOffset, tmp, length);
		System.arraycopy(tmp, 0, data, index, len);
		return len;
	}
	
	/** 
	 * 获取数据的长度
     * @param dataId 数据ID 
     * @return 数据长度
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public int getDataLength(/* in */int dataId) throws PkiException {
		return m_dev.getFileSize(dataId);
	}
	
	
	/** 
	 * 释放设备资源
	 */
    public void free() {	    	
    	m_dev.disconnect();
    }
	
	/** 
	 * 修改PIN数值
     * @param pinType PIN类型 
     * @param oldPwd 旧值 
     * @param newPwd 新值 
     * @return true or false，修改是否成功 
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public boolean changePwd(/* in */int pinType, /* in */String oldPwd, /* in */String newPwd) throws PkiException {  
        return m_dev.changePassword(pinType, oldPwd, newPwd);  
	}

	/** 
	 * 解锁PIN，类型2不支持
     * @param pinType PIN类型 
     * @param adminPwd 管理员PIN 
     * @param newPwd 新PIN 
     * @return true or false，解锁是否成功 
     * @exception net.belrerix.pki.PkiException 本方法抛出各类PKI异常
	 */
	public boolean unlockPwd(/* in */int pinType, /* in */String adminPwd, /* in */String newPwd) throws PkiException {
		// Only type 2 is refused; the type itself is not passed on to the token.
		if (pinType == 2) {
			throw new UnsupportedException("not support type.");
		}
		return m_dev.unblockPin(adminPwd, newPwd);
	}

	/** 
	 * 获取PIN剩余重试次数
     * @param pinType PIN类型 
     * @return 重试次数 
	 */
	public int getPwdRetryNumber(/* in */int pinType) throws PkiException {
		return m_dev.getPinRetryCount(pinType);
	}
	
	public void setVerifyPwdUIObject(PwdVerifier pwdVerifier) {
		iVerifyPwd = pwdVerifier;
	}
	
	/** 
	 * 验证PIN
     * @param pinType PIN类型 
     * @param pin PIN信息 
     * @return  true or false验证是否成功 
	 */
	public boolean verifyPwd(/* in */int pinType, /* in */String pin) throws PkiException {
        return m_dev.login(pinType,pin);
    }

	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new Gm3000CertDecryptor(this);
	}

	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
		return new Gm3000KeyDecryptor(this, keyPairName);
	}

	public SignHash getSignHashObject() {
		return new Gm3000Signer(this);
	}

	/**
	 * Signing goes through a SignHash object bound to this device.
	 */
	public Signature getSignatureObjectForSign(Certificate cert, int alg, Object param) throws PkiException {
		SignHash signHashObject = getSignHashObject();
		return new Signature(signHashObject, cert, alg, param);
	}
}
