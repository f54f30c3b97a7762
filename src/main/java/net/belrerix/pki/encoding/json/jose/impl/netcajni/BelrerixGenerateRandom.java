/*
 * Supplies random bytes for JOSE operations from a native Device. The device is either the pseudo
 * device or a duplicate of one the caller passes. The instance owns that device and must be freed
 * after use.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IRandomGenerator;

/**
 * IRandomGenerator基于NetcaJNI API实现
 */
public class BelrerixGenerateRandom implements Freeable, IRandomGenerator {
	Device device = null;
	
	/**
	 * 构造函数
	 */
	public BelrerixGenerateRandom() {
		device = Device.getPseudoDevice();
	}
	
	/**
	 * 构造函数
	 * @param device		设备
	 * @throws PkiException
	 */
	public BelrerixGenerateRandom(Device device) throws PkiException {
		// This object keeps a duplicate rather than the caller's object, so free releases only
		// that duplicate.
		this.device = device.dup();
	}
	
	@Override
	public void free() {
		device.free();
	}

	@Override
	public byte[] generate(int length) throws PkiException {
		return device.generateRandom(length);
	}
}
