/*
 * Holds cipher settings tied to a device handle, with 16-byte key and IV buffers allocated up
 * front and every numeric field starting at zero.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_CIPHER_HANDLE {
    public SPI_DEVICE_HANDLE m_device;
    public int m_algo;
    public int m_keylen;
    public int m_enc;
    public byte[] m_key;
    public byte[] m_iv;

    public int m_CLA;
    public int m_INS;
    public int m_P1;

    public SPI_CIPHER_HANDLE() {
        m_device = null;
        m_algo = 0;
        m_keylen = 0;
        m_enc = 0;
        m_key = new byte[16];
        m_iv = new byte[16];
        m_CLA = 0;
        m_INS = 0;
        m_P1 = 0;
    }
}
