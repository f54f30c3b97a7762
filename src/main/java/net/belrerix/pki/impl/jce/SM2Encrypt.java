/*
 * Encrypts with an SM2 public key using the shared JCESecureRandomGenerator instance and returns
 * the cipher structure's encoding; a null cipher becomes a PkiException.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.global.IPublicKeyEncrypt;

public final class SM2Encrypt implements IPublicKeyEncrypt
{
	ECCPublicKey publicKey;
	
	SM2Encrypt(ECCPublicKey publicKey)
	{
		this.publicKey = publicKey;
	}
	
	public byte[] encrypt(byte[] plainText) throws PkiException
	{
		SM2Cipher cipher = publicKey.SM2Encrypt(plainText, JCESecureRandomGenerator.getInstance());
		if (cipher == null) {
			throw new PkiException("sm2 encrypt fail");
		}
		return cipher.encode();
	}
}
