/*
 * Adapts a FeiTianBluetoothDevice to the SignHash interface, passing the hash to the device for
 * signing once the certificate's validity is checked.
 */
package net.belrerix.pki.feitianbluetooth;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class FeiTianBluetoothDeviceSignHash implements SignHash{
	private FeiTianBluetoothDevice device = null;
	
	FeiTianBluetoothDeviceSignHash(FeiTianBluetoothDevice device){
		this.device = device;
	}
	
	@Override
	public byte[] sign(Certificate cert, int hashAlg, Object hashParam,
			byte[] hash) throws PkiException {
		if (cert.isInValidity() == false){
			throw new PkiException("cert not in validity");
		}
		else if (this.device == null){
			// With no device, an empty signature is returned rather than an error.
			return new byte[0];
		}
		
		return this.device.sign(cert, hashAlg, hashParam, hash);
	}

}
