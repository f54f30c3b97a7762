/*
 * Decrypts enveloped-data keys through the device's decrypt2 and remembers which certificate was
 * used. Any failure is turned into a null result. getDecryptCertificate then reports the
 * certificate from the last successful call.
 */
package net.belrerix.pki.esbluetoothkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.Util;

public class ESBluetoothKeyEnvelopedDataDecryptKey implements DecryptKeyProvider {
	private ESBluetoothKeyDevice m_dev  = null;
	private Certificate    m_cert = null;
	
	public ESBluetoothKeyEnvelopedDataDecryptKey(ESBluetoothKeyDevice dev){
		this.m_dev = dev;
	}
	
	@Override
	public byte[] decrypt(int certtype, 
			             byte[] identify,  
			             int    algo, 
			             Object para, 
			             byte[] indata){
		byte[] decrypt = null;
		
		try{
			if( m_dev == null )
				return null;
			
			StringBuffer cert = new StringBuffer();
			// For algo 64 the input is converted from DER by Util.sm2CipherFromDer before
			// decryption; other algos pass the input through unchanged.
			if( algo == 64 ){
				byte[] sm2matrix = Util.sm2CipherFromDer(indata);
				decrypt = m_dev.decrypt2(certtype, identify, algo, para, sm2matrix, cert);
				if( decrypt == null || decrypt.length == 0){
					return null;
				}
			}
			else{
				decrypt = m_dev.decrypt2(certtype, identify, algo, para, indata, cert);
				if( decrypt == null || decrypt.length == 0){
					return null;
				}
			}
			
			// The certificate is set only after a non-empty result, so a failed call leaves the
			// previous one, or null, in place.
			m_cert = new Certificate(cert.toString());
			
		}catch(Exception e){
			return null;
		}

		return decrypt;
	}
	
	/**
   *	Get the used cert when decrypt operation.
   *	@return If succeed, return the reference to the cert object; else
   *	return null.
   */
    @Override
    public Certificate getDecryptCertificate(){
		return m_cert;
	}
}
