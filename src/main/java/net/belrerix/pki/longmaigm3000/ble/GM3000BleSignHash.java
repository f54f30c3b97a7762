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
	public byte[] sign(Certificate arg0, int arg1, Object arg2, byte[] arg3)
			throws PkiException {
		if (m_dev == null)
			throw new CryptoException("device is null.");
		
		// The padding info arg2 is ignored. arg1 becomes the signing algorithm type.
		return m_dev.Sign2(arg0,arg1,arg3);
		
	}

}
