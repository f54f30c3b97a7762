/*
 * Decrypts with one key pair whose label is fixed at construction. decrypt copies the requested
 * slice of the ciphertext, converts it with Util.sm2CipherToDer when algorithm is 64, and passes
 * it to the device's Decrypt under the stored label.
 */
package net.belrerix.pki.longmaigm3000.ble;

import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.Util;

public class GM3000BlePrivateKeyDecrypt implements PrivateKeyDecryptObject {
	
	private GM3000BleDevice m_dev = null;
	private String m_keypairName = null;
	public GM3000BlePrivateKeyDecrypt(GM3000BleDevice dev, String keypairName) {
		m_dev = dev;
		m_keypairName = keypairName;
	}

	@Override
	public byte[] decrypt(int algorithm, Object param, byte[] ciphertext, int offset, int length)
			throws PkiException {
		if (m_dev == null)
			throw new CryptoException("device is null.");
		
		if (m_keypairName == null)
			throw new CryptoException("keypair name is null");
		
		// Only length bytes of ciphertext, from offset on, are used.
		byte[] bCipherText = new byte[length];
		// offset plus length must stay within ciphertext, or arraycopy throws.
		System.arraycopy(ciphertext, offset, bCipherText, 0, length);
		
		if(algorithm == 64)
		{
			byte[] bCipherTextDer = Util.sm2CipherToDer(bCipherText);
			// A null from Decrypt, returned for a label the device lacks, passes through to the
			// caller.
			return m_dev.Decrypt(m_keypairName, bCipherTextDer);
		}
		else
		{
			return m_dev.Decrypt(m_keypairName, bCipherText);
		}
	}

}
