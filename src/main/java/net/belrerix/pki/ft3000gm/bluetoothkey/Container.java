/*
 * Plain record of one key container: a 64-byte label buffer, a type, and the ids and sids of its
 * signing and encryption key pairs and certificates, with every number zero after construction.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

public class Container {
	public byte[] m_label;
	public int m_container_id;
	public int m_container_sid;
	public int m_sign_keypair_id;
	public int m_enc_keypair_id;
	public int m_sign_certificate_id;
	public int m_enc_certificate_id;
	public int m_sign_certificate_sid;
	public int m_enc_certificate_sid;
	public int m_type;

	public Container() {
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
