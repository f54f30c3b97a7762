/*
 * Holds one key container as read from the device: its name and type, and for the signing and the
 * exchange slot a key length, exported public key, certificate-present flag and certificate bytes.
 */
package net.belrerix.pki.longmaigm3000.ble;

public class Container {
	String m_name;						//容器名称
	int m_type;                         //容器类型1-RSA，2-ECC
	
	int m_signKeyLen;					//签名公钥长度
	byte[] m_signKey;				    //签名公钥
	int m_signCertFlag;					//签名证书标志，是否存在
	byte[] m_signCert;					//签名证书

	int m_exchKeyLen;					//加密公钥长度
	byte[] m_exchKey;				    //加密公钥
	int m_exchCertFlag;					//加密证书标志，是否存在
	byte[] m_exchCert;					//加密证书

	public Container(){
		m_name = null;
		m_type = 0;
		
		m_signKeyLen = 0;
		m_signKey = null;
		m_signCertFlag = 0;
		m_signCert = null;
		
		m_exchKeyLen = 0;
		m_exchKey = null;
		m_exchCertFlag = 0;
		m_exchCert = null;
	}
}
