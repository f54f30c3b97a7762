/*
 * Spreads envelope decryption across several devices by asking each GeneralDevice in list order
 * for its own provider. The first non-null result is returned, and that provider's decrypt
 * certificate is kept for getDecryptCertificate.
 */
package net.belrerix.pki;

import java.util.Iterator;
import java.util.List;

class DecryptKeyFromDeviceList implements Freeable,DecryptKeyProvider{
	private List<GeneralDevice> devices;
	private Certificate cert;
	
	DecryptKeyFromDeviceList(List<GeneralDevice> devices){
		this.devices=devices;
	}
	public byte[] decrypt(int type,byte certID[],int algorithm,Object algorithmParameter,byte encryptedKey[])throws PkiException{
		Iterator<GeneralDevice> it=devices.iterator();
		while(it.hasNext()){
			GeneralDevice gDev=it.next();
			DecryptKeyProvider decryptKeyFromDevice=gDev.getEnvelopedDataDecryptKeyObject();
			try{
				// Null means this device had no matching key, so the loop tries the next, while an
				// exception stops the loop and propagates.
				byte result[]=decryptKeyFromDevice.decrypt(type, certID, algorithm, algorithmParameter, encryptedKey);
				if(result==null)
					continue;
				// The certificate is fetched before the per-device provider is freed in finally,
				// and the old one is released only after replacement.
				Certificate previous=cert;
				cert=decryptKeyFromDevice.getDecryptCertificate();
				if(previous!=null)
					previous.free();
				return result;
			}finally{
				// Each per-device provider is freed after its attempt, whether it succeeded,
				// returned null or threw.
				if(decryptKeyFromDevice instanceof Freeable)
					((Freeable)decryptKeyFromDevice).free();
			}
		}
		return null;
	}
	public void free(){
		if(cert!=null)
			cert.free();
	}
	public Certificate getDecryptCertificate()throws PkiException{
		if(cert==null)
			return null;
		return cert.dup();
	}
}
