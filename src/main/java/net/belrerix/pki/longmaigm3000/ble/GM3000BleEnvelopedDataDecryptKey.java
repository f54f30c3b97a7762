/*
 * Serves enveloped-data decryption. decrypt hands the recipient identifier and encrypted key to
 * Decrypt2, which picks the key pair by certificate match and returns that certificate for
 * getDecryptCertificate to report.
 */
package net.belrerix.pki.longmaigm3000.ble;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class GM3000BleEnvelopedDataDecryptKey implements DecryptKeyProvider {

	private GM3000BleDevice m_dev = null;
	private Certificate m_cert = null;

	public GM3000BleEnvelopedDataDecryptKey(GM3000BleDevice dev) {
		m_dev = dev;
	}

	@Override
	public byte[] decrypt(int idType, byte[] id, int algorithm, Object param,
						  byte[] encKey) {
		try{
			if (m_dev == null)
				return null;
			
			StringBuffer strCert = new StringBuffer();
			byte[] plainText = m_dev.Decrypt2(idType, id, algorithm, encKey,strCert);
			if (plainText == null || plainText.length == 0)
				return null;

			m_cert = new Certificate(strCert.toString());
			return plainText;
			
		}catch(Exception E){
			// Any exception becomes a null result, the same as an empty plaintext.
			return null;
		}
	}

	@Override
	public Certificate getDecryptCertificate() {
		return m_cert;
	}

}
