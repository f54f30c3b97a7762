/*
 * Runs one CBC encryption or decryption through the native BelrerixSymEncrypter, for the CBC part
 * of the JWE CBC-HMAC content algorithms. The JOSE name selects a cipher identifier whose
 * parameter is the IV wrapped in an OctetString. No authentication is done in this class.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixSymEncrypter;
import net.belrerix.pki.encoding.json.jose.ICbcCipher;

/**
 * ICbcCipher基于NetcaJNI API实现
 */
public class BelrerixCBCCipher implements ICbcCipher {
	/**
	 * Only the cipher part of each combined name affects the result; the HMAC suffix is not used
	 * here. An unknown name throws, and the message does not say which name it was.
	 */
	private AlgorithmIdentifier createAlgo(String algo, byte[] iv) throws PkiException
	{
		if(algo.equals("A128CBC-HS256")) {
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2",new OctetString(iv));
		} else if(algo.equals("A192CBC-HS384")) {
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22",new OctetString(iv));
		} else if(algo.equals("A256CBC-HS512")) {
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42",new OctetString(iv));
		} else if(algo.equals("SM4CBC-HSM3")) {
			return new AlgorithmIdentifier("1.3.6.1.4.1.18760.8.3",new OctetString(iv));
		} else {
			throw new PkiException("unsupport algo");
		}
	}
	
	@Override
	public byte[] cipher(
			boolean encrypt, 
			String algo, 
			byte[] keyData, 
			byte[] iv, 
			byte[] inbuf, 
			int off, int len) throws PkiException
	{
		AlgorithmIdentifier algoId = createAlgo(algo, iv);
		// A fresh native encrypter is created for each call. The finally block frees it even when
		// cipher throws, so no encrypter outlives the call.
		BelrerixSymEncrypter symEncrypter = new BelrerixSymEncrypter();
		try {
			return symEncrypter.cipher(encrypt, keyData, algoId, inbuf, off, len);
		} finally {
			symEncrypter.free();
		}
	}
}
