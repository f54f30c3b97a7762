/*
 * Produces random bytes from the pseudo device obtained at construction; free releases that
 * device.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IGenerateRandom;

public class BelrerixGenerateRandom implements Freeable, IGenerateRandom {
	
	private Device device;

	public BelrerixGenerateRandom() throws PkiException {
		device = Device.getPseudoDevice();
		if (device == null) {
			throw new PkiException("Device.getPseudoDevice fail");
		}
	}

	@Override
	public void free() {
		device.free();
	}

	@Override
	public byte[] generateRandom(int len) throws PkiException {
		// Zero or negative lengths are rejected before the device is asked, so len 0 throws rather
		// than returning an empty array.
		if (len <= 0) {
			throw new PkiException("bad random length");
		}
		return device.generateRandom(len);
	}

}
