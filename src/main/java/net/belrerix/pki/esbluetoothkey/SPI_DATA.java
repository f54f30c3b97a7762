/*
 * Holder for one data object: its id, length and byte content, initially empty.
 */
package net.belrerix.pki.esbluetoothkey;

public class SPI_DATA {
	int m_dataid;
	int m_datalen;
	byte[] m_data;
	
	public SPI_DATA() {
		m_dataid = 0;
		m_datalen = 0;
		m_data = null;
	}
}
