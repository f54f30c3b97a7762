/*
 * Binds one keypair label to its device so callers can decrypt through PrivateKeyDecryptObject.
 * The slice cipher[offset, offset + length) is copied out, converted for algorithm 64, and handed
 * to HaikeyOtgDevice.decrypt, which does the label lookup and the PIN check.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.Util;

public class HaikeyPrivateKeyDecrypt implements PrivateKeyDecryptObject {

	private HaikeyOtgDevice m_device=null;
	private String m_keypairName=null;
	
	/**
	 * 构造函数
	 * @param device 设备
	 * @param keypairName 密钥对名
	 */
	public HaikeyPrivateKeyDecrypt(HaikeyOtgDevice device,String keypairName){
		m_device=device;
		m_keypairName=keypairName;
	}
	@Override
	public byte[] decrypt(int algorithm, Object param, byte[] cipher,
			int offset, int length) throws PkiException {
		// An unknown but non-null name passes this check and comes back as null from the device.
		if(m_device==null || m_keypairName==null)
			throw new PkiException("not initialize.");
		
		byte[]_cipher=new byte[length];
		System.arraycopy(cipher, offset, _cipher, 0, length);
		// SM2 ciphertext is converted before it goes to the device
		if (algorithm==64) {
			_cipher=Util.sm2CipherToDer(_cipher);
		}	
		return m_device.decrypt(m_keypairName, algorithm, _cipher);
	}

}
