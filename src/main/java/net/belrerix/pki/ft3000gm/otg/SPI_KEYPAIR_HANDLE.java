/*
 * Describes one key pair on a device: its index, type, algorithm, size, a 64-byte label buffer and
 * a certificate flag.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_KEYPAIR_HANDLE {
    public int m_index;
    public int m_keytype;
    public int m_algo;
    public int m_bits;
    public byte[] m_label;
    public int m_hasCert;
    public SPI_DEVICE_HANDLE m_device;

    public SPI_KEYPAIR_HANDLE() {
        m_index = 0;
        m_keytype = 0;
        m_algo = 0;
        m_bits = 0;
        m_label = new byte[64];
        m_hasCert = 0;
        m_device = null;
    }
}
