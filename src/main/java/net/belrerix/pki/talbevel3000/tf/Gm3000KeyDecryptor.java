/*
 * Decrypts data with a named key pair on the device: the requested slice of the input is copied
 * out and handed, with the key pair name, to the device's Decrypt.
 */
package net.belrerix.pki.talbevel3000.tf;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.Util;

public class Gm3000KeyDecryptor implements PrivateKeyDecryptObject
{
	private GM3000TfDevice device = null;
	private String keyPairName = null;
	
	public Gm3000KeyDecryptor(GM3000TfDevice device,String keyPairName)
	{
		this.device = device;
		this.keyPairName = keyPairName;
	}

	@Override
	public byte[] decrypt(int scheme, Object userObj, byte[] data, int offset, int length) throws PkiException
	{
		if ( device == null )
		{
			throw new PkiException("device is null.");
		}
		if ( keyPairName == null )
		{
			throw new PkiException("keypair name is null");
		}
		
		// Copies data from offset for length bytes so the device sees only that slice; an offset
		// or length outside data makes arraycopy throw.
		byte[] srcData = new byte[length];
		System.arraycopy(data, offset, srcData, 0, length);

		// Scheme 64 input goes through Util.sm2CipherToDer first; every other scheme reaches the
		// device unchanged.
		if ( scheme == 64 )
		{
			byte[] decodeData = Util.sm2CipherToDer(srcData);
			return device.Decrypt(keyPairName, decodeData);
		}

		return device.Decrypt(keyPairName, srcData);
	}

}
