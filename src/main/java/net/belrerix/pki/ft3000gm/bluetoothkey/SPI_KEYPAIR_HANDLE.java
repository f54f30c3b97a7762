/*
 * Plain mutable record that describes one key pair on a device, with public fields the caller
 * fills in after construction.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

public class SPI_KEYPAIR_HANDLE 
{
    /*!
     (X) 密钥对或证书在OD中的索引
     */
    public int				m_index;
    /*!
     (X) 密钥对SPI_KEYPAIR_SIGNATURE或SPI_KEYPAIR_ENCRYPT
     */
    public int				m_keytype;
    /*!
     (X) 算法
     */
    public int				m_algo;
    /*!
     (X) 公钥长度，如果m_algo为RSA表示RSA模长
     */
    public int				m_bits;
    /*!
     (X) 密钥标签
     */
    public byte []		    m_label;
    /*!
     (X) 有证书为1，无证书为0
     */
    public int				m_hasCert;
    /*!
     (X) SPI_DEVICE_HANDLE句柄
     */
    public SPI_DEVICE_HANDLE	m_device;

    public SPI_KEYPAIR_HANDLE()
    {
        m_index			= 0;
        m_keytype		= 0;
        m_algo			= 0;
        m_bits			= 0;
        // The label buffer is preallocated at 64 bytes, and the device handle stays null until it
        // is assigned.
        m_label         = new byte[64];
        m_hasCert		= 0;
        m_device        = null;

    }
}
