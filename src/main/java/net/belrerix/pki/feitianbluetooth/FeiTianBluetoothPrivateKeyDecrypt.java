/*
 * Decrypts a ciphertext slice with a named key pair held on a FeiTianBluetoothDevice, failing with
 * PkiException when no device is set.
 */
package net.belrerix.pki.feitianbluetooth;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.Util;

public class FeiTianBluetoothPrivateKeyDecrypt implements PrivateKeyDecryptObject{
	FeiTianBluetoothDevice device = null;
	private String keypairname = null;
	
	public FeiTianBluetoothPrivateKeyDecrypt(FeiTianBluetoothDevice device, String keypairname){
		this.device = device;
		this.keypairname = keypairname;
	}

	@Override
	public byte[] decrypt(int alg, Object param, byte[] c, int off, int len) throws PkiException
	{
		if (this.device == null)
			throw new PkiException("device is null.");
		
		
		// Only c[off, off+len) is passed on; with off 4 and len 100 that is bytes 4 through 103,
		// and a slice past the array end makes arraycopy throw.
		byte[] encData = new byte[len];
		
		System.arraycopy(c, off, encData, 0, len);
		
		byte[] encData2 = null;
		// SM2 ciphertext is converted to DER before being passed to the device
		if (alg == 64){
			encData2 = Util.sm2CipherToDer(encData);
		}else{
			encData2 = encData;
		}
		
		return this.device.decrypt(this.keypairname, alg, encData2);
	}
}
