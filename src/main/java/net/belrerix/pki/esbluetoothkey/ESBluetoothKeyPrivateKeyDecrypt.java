/*
 * Decrypts a slice of a buffer with one named key pair by delegating to the device's decrypt. Both
 * the device and the key pair name must be non-null, otherwise it throws before touching the data.
 */
package net.belrerix.pki.esbluetoothkey;

import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;

public class ESBluetoothKeyPrivateKeyDecrypt implements PrivateKeyDecryptObject {
	private ESBluetoothKeyDevice m_dev         = null;
	private String         m_keypairName = null;
	
	public ESBluetoothKeyPrivateKeyDecrypt(ESBluetoothKeyDevice dev, String keypairName){
		m_dev         = dev;
		m_keypairName = keypairName;
	}
	
	@Override
	public byte[] decrypt(int algo,
            Object para,
            byte[] in,
            int    idx,
            int    len) throws PkiException{
		if( m_dev == null ){
			throw new CryptoException("device is null.");
		}
		if( m_keypairName == null ){
			throw new CryptoException("keypair name is null");
		}
		
		// Copies the len bytes starting at idx. algo is passed as the device's padding type: 16 or
		// 48 for RSA keys, 64 for SM2.
		byte[] indata = new byte[len];
		System.arraycopy(in, idx, indata, 0, len);
		
		return m_dev.decrypt(m_keypairName, algo, indata);
	}
}
