package net.belrerix.pki.longmaigm3000.otg;

/**
 * Filled by DEVICE.GetContainerInfo. A zero key length or cert flag means that slot is absent, or
 * that its export failed.
 */
public class Container {
	String   m_name = null;       // 容器名称
	int      m_type = 0;          // 容器类型
	
	int      m_signKeyLen = 0;    // 签名密钥长度
	byte[]   m_signKey = null;    // 签名密钥
	int      m_signCertFlag = 0;  // 签名证书标志
	byte[]   m_signCert = null;   // 签名证书
	
	int      m_exchKeyLen = 0;    // 加密密钥长度
	byte[]   m_exchKey = null;    // 加密密钥
	int      m_exchCertFlag = 0;  // 加密证书标志
	byte[]   m_exchCert = null;   // 加密证书
}
