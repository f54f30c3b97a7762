/*
 * Describes one key pair's container, label, type, bit length, algorithm and certificate; numeric
 * fields start at -1 and references at null.
 */
package net.belrerix.pki.esbluetoothkey;

//密钥对
public class SPI_KEYPAIR {
	String m_containerName;		
	int m_containerid;	//容器ID
	String m_label;		//名称
	int m_keytype;		//类型
	int m_keybits;		//模长长度
	int m_algo;			//算法
	byte[] m_cert;		//签名证书
	
	public SPI_KEYPAIR() {
		m_containerName = null;
		m_containerid = -1;
		m_label = null;
		m_keytype = -1;
		m_keybits = -1;
		m_algo = -1;
		m_cert = null;
	}

}
