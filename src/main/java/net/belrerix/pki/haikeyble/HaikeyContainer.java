package net.belrerix.pki.haikeyble;

/**
 * @hide
 */
public class HaikeyContainer {
	/**
	 * Holds the data for one key container, with its signing and encryption certificates and their
	 * public keys.
	 */
	public int m_type;    //容器类型  
	public String m_label;  //容器名称
	public int m_index;   //索引号
	public byte[] m_signCertificate; //签名证书
	public byte[] m_signPubkey;   //签名公钥
	public int m_valid;  //有效性
	public byte[] m_encCertificate;  //加密证书
	public byte[] m_encPubkey;      //加密公钥
	public int m_algo;    //证书算法
	public int m_bits;   //密钥位数
	private long m_hContianer;
}
