/*
 * Performs JWE content encryption and decryption for two families. CBC-HMAC names are delegated to
 * CbcHmac, built from BelrerixCBCCipher and BelrerixMac; GCM names run through the native AES-GCM
 * Cipher. encrypt returns only the ciphertext and leaves the authentication tag in a field that
 * getTag reads, so getTag must follow encrypt on the same instance, and concurrent encryptions
 * must not share an instance. decrypt takes the tag as an argument and leaves the field untouched.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.CbcHmac;
import net.belrerix.pki.encoding.json.jose.IJWECipher;

/**
 * IJWECipher基于NetcaJNI API实现
 */
public class BelrerixJWECipher implements IJWECipher {
	/**
	 * Holds the tag from the most recent encrypt. It is null until then and is overwritten by each
	 * later encrypt.
	 */
	private byte[] tag;
	
	/**
	 * The native steps run in a fixed order: set the key, then the GCM parameters (tag length, iv,
	 * aad), then init with the direction, then one cipher call over the whole input. The callers
	 * in this class treat the tag as sitting at the end of the buffer, both on input and on
	 * output.
	 */
	private byte[] aesGcm(boolean encrypt, byte[] keyData, byte[] iv, byte[] aad, int tagLen, byte[] input, int off, int len) throws PkiException
	{
	    Cipher cipher = null;
	    try
	    {
	        // 原生AES-GCM算法标识
	        cipher = new Cipher(Cipher.AES_GCM);
	        cipher.setKey(keyData);
	        cipher.setGcmParam(tagLen, iv, aad);
	        cipher.init(encrypt);
	        return cipher.cipher(input, off, len);
	    }
	    finally
	    {
	    	if(cipher != null) {
	    		cipher.free();
	    	}
	    }
	}
	
	/**
	 * Each GCM name and its KW twin need a key whose byte length is the number in the name divided
	 * by 8; for example, A192GCMKW needs 192/8 = 24 bytes. A null key or an unrecognised name
	 * throws.
	 */
	private void checkGcmKeyLength(String algo,byte[] keyData) throws PkiException
	{
	    if(keyData == null) throw new PkiException("no key");
	    if(algo.equals("A128GCM") || algo.equals("A128GCMKW")) {
	        if(keyData.length != 16) throw new PkiException("bad key length");
	    } else if(algo.equals("A192GCM") || algo.equals("A192GCMKW")) {
	    	if(keyData.length != 24) throw new PkiException("bad key length");
	    } else if(algo.equals("A256GCM") || algo.equals("A256GCMKW"))  {
	    	if(keyData.length != 32) throw new PkiException("bad key length");
	    } else {
	        throw new PkiException("bad algo");
	    }
	}
	
	private CbcHmac newCBCHMAC() {
		return new CbcHmac(new BelrerixCBCCipher(), new BelrerixMac());
	}

	@Override
	public byte[] decrypt(
			String algo, 
			byte[] keyData, 
			byte[] iv, 
			byte[] aad, 
			byte[] encData, 
			int encDataOff, int encDataLen, 
			byte[] tag) throws PkiException {
		if(	algo.equals("A128CBC-HS256") ||
			algo.equals("A192CBC-HS384") ||
			algo.equals("A256CBC-HS512") ||
			algo.equals("SM4CBC-HSM3")) {
			return newCBCHMAC().decrypt(algo, keyData, iv, aad, encData, encDataOff, encDataLen, tag);
		} else if (algo.equals("A128GCM") ||
				algo.equals("A192GCM") ||
				algo.equals("A256GCM") ||
				algo.equals("A128GCMKW") ||
				algo.equals("A192GCMKW") ||
				algo.equals("A256GCMKW")) {
			checkGcmKeyLength(algo, keyData);
			if(iv == null) throw new PkiException("no iv");
			if(iv.length != 12) throw new PkiException("bad iv length");
			if(tag == null) throw new PkiException("no tag");
			if(tag.length != 16) throw new PkiException("bad tag length");
			// The KW variants run with no additional authenticated data, so any aad the caller
			// passes is ignored for them.
			byte[] newaad = aad;
			if(algo.equals("A128GCMKW") ||
			   algo.equals("A192GCMKW") ||
			   algo.equals("A256GCMKW"))
			{
				newaad = null;
			}
			// The native cipher reads the tag from the end of its input, so the buffer is built as
			// ciphertext followed by tag. For example, 5 ciphertext bytes give a 21-byte buffer.
			byte[] combinedCiphertext = new byte[tag.length + encDataLen];
			System.arraycopy(encData, encDataOff, combinedCiphertext, 0, encDataLen);
			System.arraycopy(tag, 0, combinedCiphertext, encDataLen, tag.length);
			return aesGcm(false, keyData, iv, newaad, 16, combinedCiphertext, 0, combinedCiphertext.length);
		} else {
			throw new PkiException("unsupport algo");
		}
	}
	
	@Override
	public byte[] encrypt(String algo,
			byte[] keyData, 
			byte[] iv, 
			byte[] aad, 
			byte[] plainData, int off, int len) throws PkiException {
		if(	algo.equals("A128CBC-HS256") ||
			algo.equals("A192CBC-HS384") ||
			algo.equals("A256CBC-HS512") ||
			algo.equals("SM4CBC-HSM3")) {
			CbcHmac cbcHmac = newCBCHMAC();
			byte[] buf = cbcHmac.encrypt(algo, keyData, iv, aad, plainData, off, len);
			// The CBC-HMAC tag is copied into the field before returning, so getTag works the same
			// way for both families.
			tag = cbcHmac.getTag();
			return buf;
		} else if (algo.equals("A128GCM") ||
				algo.equals("A192GCM") ||
				algo.equals("A256GCM") ||
				algo.equals("A128GCMKW") ||
				algo.equals("A192GCMKW") ||
				algo.equals("A256GCMKW")) {
			checkGcmKeyLength(algo, keyData);
			if(iv == null) throw new PkiException("no iv");
			if(iv.length != 12) throw new PkiException("bad iv length");
			byte[] newaad = aad;
			if(algo.equals("A128GCMKW") ||
			   algo.equals("A192GCMKW") ||
			   algo.equals("A256GCMKW"))
			{
				newaad = null;
			}
			byte[] ret =  aesGcm(true, keyData, iv, newaad, 16, plainData, off, len);
			// A result shorter than 16 bytes cannot contain the 16-byte tag, so it is rejected.
			if(ret.length<16) throw new PkiException("encrypt fail,tag too short");
			// Splits the output; for example, 21 bytes become 5 bytes of ciphertext, which are
			// returned, and a final 16 bytes, which are stored as the tag.
			byte[] encData = new byte[ret.length-16];
			System.arraycopy(ret, 0, encData, 0, encData.length);
			tag = new byte[16];
			System.arraycopy(ret, encData.length, tag, 0, tag.length);
			return encData;
		} else {
			throw new PkiException("unsupport algo");
		}
	}

	@Override
	public byte[] getTag() {
		return tag;
	}
}
