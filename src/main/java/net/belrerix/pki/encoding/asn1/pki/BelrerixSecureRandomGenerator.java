/*
 * Produces random bytes from the software pseudo-device obtained at construction, asking it for
 * the requested count on each generate call; free releases that device.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;

public final class BelrerixSecureRandomGenerator implements Freeable, SecureRandomGenerator {
	private Device device;
	
	/** 使用软件设备 */
	public BelrerixSecureRandomGenerator() throws PkiException {
		this.device=Device.getPseudoDevice();
		if(this.device==null) {
			throw new PkiException("get software device fail");
		}
	}
	
	public void free() {
		 this.device.free();
	}

	public byte[] generate(int size) throws PkiException {
		return device.generateRandom(size);
	}
}
