package net.belrerix.pki.haikeyble;

import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PkiException;

public class HTBlePrivateKeyDecrypt implements PrivateKeyDecryptObject {
	private HTBleDevice m_dev = null;
	private String m_keypairName = null;
	
	public HTBlePrivateKeyDecrypt(HTBleDevice dev,String keypairName){
		this.m_dev = dev;
		this.m_keypairName = keypairName;
	}

	@Override
	public byte[] decrypt(int algo, Object param, byte[] enc, int offset,
			int length) throws PkiException {
		if(m_dev == null)
			throw new PkiException("device is null.");
		// Copies length bytes from enc, starting at offset, into a new array; a range that runs
		// past the end of enc makes arraycopy throw.
		byte[] endata = new byte[length];
		System.arraycopy(enc, offset, endata, 0, length);
		return m_dev.decrypt(m_keypairName, algo, endata);
	}

}
