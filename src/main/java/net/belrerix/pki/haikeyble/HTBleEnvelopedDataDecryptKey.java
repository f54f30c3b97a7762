/*
 * Adapts HTBleDevice to DecryptKeyProvider for enveloped data. decrypt delegates matching and
 * decryption to the device, which also yields the matched certificate's PEM. getDecryptCertificate
 * then returns the certificate from the last call that gave non-empty plaintext, or null before
 * any such call.
 */
package net.belrerix.pki.haikeyble;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.PkiException;

public class HTBleEnvelopedDataDecryptKey implements DecryptKeyProvider
{
	
		private HTBleDevice m_dev;
		private Certificate m_certs;

		public HTBleEnvelopedDataDecryptKey(HTBleDevice dev)
		{
			m_dev = dev;
		}
		@Override
		public byte[] decrypt(int certMatchType,
				byte[] certMatchCriteria, int encryptAlgo, Object param, byte[] enc)
				throws PkiException
		{
			StringBuffer sb = new StringBuffer();
			byte[] p = m_dev.decrypt(certMatchType, certMatchCriteria, encryptAlgo, enc, sb);
			// A null or empty result returns early and leaves the previously stored certificate in
			// place.
			if (p == null || p.length == 0)
				return p;
			m_certs = new Certificate(sb.toString());
			return p;
		}
		@Override
		public Certificate getDecryptCertificate()
		{
			return m_certs;
		}



}
