/*
 * Decrypts an encrypted key through the device's Decrypt2 and keeps the certificate text that
 * Decrypt2 writes into a buffer, so getDecryptCertificate can report it afterwards.
 */
package net.belrerix.pki.talbevel3000.tf;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class Gm3000CertDecryptor implements DecryptKeyProvider
{
	private GM3000TfDevice device = null;
	private Certificate certificate = null;

	public Gm3000CertDecryptor(GM3000TfDevice device)
	{
		this.device = device;
	}

	@Override
	public byte[] decrypt(int idType, byte[] id, int algorithm, Object param, byte[] encKey)
	{
		byte[] result;
		try
		{
			if (device == null)
			{
				return null;
			}
			
			StringBuffer cert = new StringBuffer();
			result = device.Decrypt2(idType, id, algorithm, encKey, cert);
			if (result == null || result.length == 0)
			{
				return null;
			}

			// certificate is replaced only after a non-empty result, so a failed decrypt keeps the
			// previous one, and a parse failure returns null while also keeping it.
			certificate = new Certificate(cert.toString());
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}

	@Override
	public Certificate getDecryptCertificate()
	{
		return certificate;
	}

}
