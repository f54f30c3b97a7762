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
	public byte[] decrypt(int arg0, Object arg1, byte[] arg2, int arg3, int arg4)
			throws PkiException {
		if (m_dev == null)
			throw new CryptoException("device is null.");
		
		if (m_keypairName == null)
			throw new CryptoException("keypair name is null");
		
		// Only arg4 bytes from offset arg3 of arg2 are used as ciphertext.
		byte[] bCipherText = new byte[arg4];
		System.arraycopy(arg2, arg3, bCipherText, 0, arg4);
		
		// For algorithm 64, the ciphertext is first converted with Util.sm2CipherToDer before it
		// reaches the device.
		if(arg0 == 64)
		{
			byte[] bCipherTextDer = Util.sm2CipherToDer(bCipherText);
			return m_dev.Decrypt(m_keypairName, bCipherTextDer);
		}
		else
		{
			return m_dev.Decrypt(m_keypairName, bCipherText);
		}
	}

}
