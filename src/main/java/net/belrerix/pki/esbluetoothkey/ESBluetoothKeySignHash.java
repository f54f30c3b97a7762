/*
 * Signs a precomputed hash for the device's SignHash interface. It throws on a missing device or a
 * certificate outside its validity, and otherwise passes everything to the device's sign.
 */
package net.belrerix.pki.esbluetoothkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class ESBluetoothKeySignHash implements SignHash {
	private ESBluetoothKeyDevice m_dev = null;
	
	public ESBluetoothKeySignHash(ESBluetoothKeyDevice dev){
		m_dev = dev;
	}
	
	@Override
	public byte[] sign(Certificate cert, 
					  int digestType, 
					  Object reserved, 
					  byte[] hash) throws PkiException {
		if( m_dev == null ){
			throw new CryptoException("device is null.");
		}
		
		// Validity is checked before the device is used.
		if( !cert.isInValidity() ){
			throw new CryptoException("the certificate is not in validity.");
		}
		else{
			return m_dev.sign(cert, digestType, reserved, hash);
		}
	}
}
