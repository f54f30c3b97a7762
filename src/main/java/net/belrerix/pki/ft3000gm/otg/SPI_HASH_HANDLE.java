/*
 * Pairs a device handle with a hash algorithm code, initially unset.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_HASH_HANDLE {
    public SPI_DEVICE_HANDLE m_device;
    public int m_algo;

    public SPI_HASH_HANDLE() {
        m_device = null;
        m_algo = 0;
    }
}
