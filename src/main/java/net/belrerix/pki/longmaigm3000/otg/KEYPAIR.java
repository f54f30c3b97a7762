package net.belrerix.pki.longmaigm3000.otg;

/**
 * Holder filled by DEVICE.DeviceGetAllKeypair. Here -1 means unset, and an m_algo of 4 is treated
 * as SM2 when decrypting.
 */
public class KEYPAIR {
    String m_containerName = null; //密钥key 索引名称
    String m_label = null; //密钥label
    int m_keytype = -1;  //密钥类型
    int m_keybits = -1;  //密钥长度
    int m_algo = -1;     //密钥算法
    byte[] m_cert = null; //密钥对应证书编码byte
}
