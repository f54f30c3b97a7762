/*
 * Verifies SM2 signatures by hashing the key's Z value and then the message with SM3, and checking
 * that digest against the parsed signature with the public key.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.global.IVerify;

public final class SM2Verify implements IVerify
{
	private ECCPublicKey publicKey;
	private net.belrerix.pki.algorithm.SM3 sm3;
	
	SM2Verify(ECCPublicKey publicKey)
	{
		sm3 = new net.belrerix.pki.algorithm.SM3();
		this.publicKey = publicKey;
		
		// Z must enter the hash before any message data, so it is absorbed here, before
		// verifyUpdate can be called.
		sm3.update(publicKey.computeZ());
	}
	
	public boolean verifyFinal(byte[] sig)
	{
		// An unparsable signature is a plain verification failure, not an exception.
		ECCSignature signature = ECCSignature.parse(sig);
		if (signature == null) {
			return false;
		}
		
		return publicKey.SM2VerifyHash(sm3.doFinal(), signature);
	}
	
	public void verifyUpdate(byte[] data, int offset, int length)
	{
		sm3.update(data, offset, length);
	}
}
