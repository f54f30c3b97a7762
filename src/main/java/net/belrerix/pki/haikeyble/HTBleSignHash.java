/*
 * Adapts an HTBleDevice to SignHash by passing every sign call, unchanged, to the device it was
 * built with.
 */
package net.belrerix.pki.haikeyble;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.PkiException;

public class HTBleSignHash implements SignHash {
	private HTBleDevice m_dev = null;
	
	
	public HTBleSignHash(HTBleDevice dev){
		this.m_dev = dev;
	}

	@Override
	public byte[] sign(Certificate cert, int algo, Object param, byte[] hash)
			throws PkiException {
		return this.m_dev.sign(cert, algo, param, hash);
	}

}
