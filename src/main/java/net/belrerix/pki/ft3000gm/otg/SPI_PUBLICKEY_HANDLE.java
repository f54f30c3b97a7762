/*
 * Holds a public key's algorithm, bit size and encoding, which stays null until assigned.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_PUBLICKEY_HANDLE {
    public int m_algo;
    public int m_bits;
    public byte[] m_encode;

    public SPI_PUBLICKEY_HANDLE() {
        m_algo = 0;
        m_bits = 0;
        m_encode = null;
    }
}
