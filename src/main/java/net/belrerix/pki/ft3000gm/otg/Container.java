/*
 * Mutable record of one container's label and of the ids and start values that link it to its
 * signing and encryption key pairs and certificates.
 */
package net.belrerix.pki.ft3000gm.otg;

public class Container {
    /**
     * The constructor does not set m_type, so it keeps Java's default of 0, the same value the
     * other ints are given.
     */
    public int    m_type;
    public byte[] m_label; // 64

    public int    m_container_id;      // 容器ID
    public int    m_container_sid;     // 容器里面各个文件SID的起始值

    public int    m_sign_keypair_id;   // 签名密钥ID
    public int    m_enc_keypair_id;

    public int    m_sign_certificate_id;
    public int    m_enc_certificate_id;

    public int    m_sign_certificate_sid;
    public int    m_enc_certificate_sid;

    public Container(){
        m_label = new byte[64];

        m_container_id = 0;
        m_container_sid = 0;

        m_sign_keypair_id = 0;
        m_enc_keypair_id = 0;

        m_sign_certificate_id = 0;
        m_enc_certificate_id = 0;

        m_sign_certificate_sid = 0;
        m_enc_certificate_sid = 0;
    }
}
