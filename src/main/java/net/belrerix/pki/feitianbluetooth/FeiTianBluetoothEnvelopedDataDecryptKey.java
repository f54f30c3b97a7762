/*
 * Supplies envelope key decryption backed by a FeiTianBluetoothDevice and keeps the certificate
 * the device reports for the key it used. getDecryptCertificate returns null until a decrypt call
 * yields a certificate, and after that the most recent one reported.
 */
package net.belrerix.pki.feitianbluetooth;

import android.util.Log;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class FeiTianBluetoothEnvelopedDataDecryptKey implements
		DecryptKeyProvider {

	private FeiTianBluetoothDevice device = null;
	private Certificate cert = null;

	public FeiTianBluetoothEnvelopedDataDecryptKey(FeiTianBluetoothDevice device){
		this.device = device;
	}

	@Override
	public byte[] decrypt(int idType, byte[] id, int algorithm, Object param, byte[] encKey) {
		try{
			if (this.device == null){
				return null;
			}
			
			StringBuffer strbuf = new StringBuffer();
			
			byte[] retData = this.device.decrypt2(idType, id, algorithm, param, encKey, strbuf);
			
			// An empty buffer means the device reported no certificate, so the stored one is left
			// unchanged.
			if (strbuf.length() == 0)
				return retData;
			else{
				this.cert = new Certificate(strbuf.toString());
				Log.d("cert", cert != null ? this.cert.getSerialNumber() : " is null");
			}
			
			return retData;
		}
		catch(Exception e) {
			return null;
		}
	}

	@Override
	public Certificate getDecryptCertificate() {
		return this.cert;
	}

	
}
