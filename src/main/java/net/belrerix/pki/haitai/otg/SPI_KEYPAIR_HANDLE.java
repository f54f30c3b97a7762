/*
 * Holds one key pair's index, algorithm, key type, bit size, public key and certificate, tied to
 * its device handle; every field starts at zero or null.
 */
package net.belrerix.pki.haitai.otg;

public class SPI_KEYPAIR_HANDLE {
    int		m_index;
    int		m_algo;
    int		m_keytype;
    int		m_bits;
    byte [] m_pubKey;
    byte [] m_cert;
    SPI_DEVICE_HANDLE m_device;

    public SPI_KEYPAIR_HANDLE( SPI_DEVICE_HANDLE device ) {
        m_index = 0;
        m_algo  = 0;
        m_keytype = 0;
        m_bits = 0;
        m_pubKey = null;
        m_cert = null;
        this.m_device = device;
    }
}
