/*
 * Lets Signature sign with a device key: sign forwards the certificate and data to Sign2, which
 * checks validity and finds the key pair whose stored certificate equals the given one.
 */
package net.belrerix.pki.longmaigm3000.ble;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class GM3000BleSignHash implements SignHash {
	
	private GM3000BleDevice m_dev = null;
	
	public GM3000BleSignHash(GM3000BleDevice dev) {
		m_dev = dev;
	}
	@Override
	public byte[] sign(Certificate cert, int signAlgorithm, Object param, byte[] data)
			throws PkiException {
		if (m_dev == null)
			throw new CryptoException("device is null.");
		
		// The padding info param is ignored. signAlgorithm becomes the signing algorithm type.
		return m_dev.Sign2(cert,signAlgorithm,data);
		
	}

}
