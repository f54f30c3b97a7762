/*
 * Supplies the key for enveloped data by having HaikeyOtgDevice decrypt the wrapped key. It also
 * keeps the certificate the device reports for that key.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class HaikeyEnvlopedDataDecryptKey implements DecryptKeyProvider{
	Certificate m_cert = null;
	HaikeyOtgDevice m_device = null;
	
	public HaikeyEnvlopedDataDecryptKey(HaikeyOtgDevice dev)
	{
		m_device = dev;
	}
	
	@Override
	public byte[] decrypt(int idType, byte[] id, int algorithm,
			Object param, byte[] encKey) {
		
		try {
			if(m_device == null) return null;
			
			StringBuffer outCert = new StringBuffer();
			byte[] plain = m_device.decrypt2(idType, id, algorithm, encKey,outCert);
			if(plain == null || plain.length == 0) return null;
	    	 
			// m_cert changes only on a non-empty result. After a failure, getDecryptCertificate
			// still returns the earlier certificate, or null.
			m_cert = new Certificate(outCert.toString());
		  
			return plain;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Certificate getDecryptCertificate() {
		return m_cert;
	}

}
