/*
 * Computes JOSE HMAC values with a SoftwareHmac, optionally backed by a JCEHasher created from a
 * named class. mac turns the JOSE name into a hash algorithm identifier and processes the whole
 * data array.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.SoftwareHmac;
import net.belrerix.pki.encoding.json.jose.IMac;

/**
 * IMac基于JCE实现
 */
public class JCEMac implements IMac {
	private SoftwareHmac hmac = null;
	
	/**
	 * 用默认提供者构造对象
	 */
	public JCEMac() {
		hmac = new SoftwareHmac();
	}
	
	/**
	 * 用特定提供者构造对象
	 * @param hasherClassName		哈希提供者类名
	 */
	public JCEMac(String hasherClassName) {
		hmac = new SoftwareHmac(new JCEHasher(hasherClassName));
	}
	
	/**
	 * HS256, HS384, HS512 and HSM3 each select their own hash identifier. Any other name throws
	 * PkiException before any hashing starts.
	 */
	private String getHashAlgo(String macAlgo) throws PkiException
	{
		if(macAlgo.equals("HS256")) {
			return "2.16.840.1.101.3.4.2.1";
		} else if(macAlgo.equals("HS384")) {
			return "2.16.840.1.101.3.4.2.2";
		} else if(macAlgo.equals("HS512")) {
			return "2.16.840.1.101.3.4.2.3";
		} else if(macAlgo.equals("HSM3")) {
			return "1.2.156.10197.1.401";
		} else {
			throw new PkiException("mac algo unsupport " + macAlgo);
		}
	}

	@Override
	public byte[] mac(String algo, byte[] data, byte[] keyData) throws PkiException {
		String hashAlgo = getHashAlgo(algo);
		// The argument order differs from mac: here the key comes before the data.
		return hmac.hmac(hashAlgo, keyData, data, 0, data.length);
	}
}
