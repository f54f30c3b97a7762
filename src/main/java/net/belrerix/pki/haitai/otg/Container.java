package net.belrerix.pki.haitai.otg;

/**
 * One of the eight container slots listed in the CSP file: m_valid is 1 when the slot's bit is set,
 * m_type 0 means RSA and any other value SM2, and m_label holds the label bytes, zero-terminated.
 */
public class Container {
	int		m_type;
	byte[]	m_label = new byte[64];
	int		m_index;
	int		m_valid;
}
