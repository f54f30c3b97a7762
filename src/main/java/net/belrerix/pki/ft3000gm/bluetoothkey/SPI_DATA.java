/*
 * Package-private holder for a data id, its length and its bytes.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

public class SPI_DATA {
    int m_dataid	= 0;
    int m_datalen	= 0;
    byte[] m_data	= null;
}
