/*
 * Adapts a caller-supplied JCA Signature object to IVerify: verifyUpdate feeds data to it and
 * verifyFinal checks the signature.
 */
package net.belrerix.pki.impl.jce;

import java.security.Signature;
import java.security.SignatureException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IVerify;

public final class JCEVerify implements IVerify
{
	private Signature signObj;
	
	JCEVerify(Signature signObj)
	{
		this.signObj = signObj;
	}
	
	/**
	 * A SignatureException, such as one from a badly encoded signature, is reported as a failed
	 * verification instead of being thrown.
	 */
	public boolean verifyFinal(byte[] signature)
	{
		try {
			return signObj.verify(signature);
		} catch (SignatureException e) {
			return false;
		}
	}
	
	/**
	 * Unlike verifyFinal, update errors propagate, wrapped in PkiException.
	 */
	public void verifyUpdate(byte[] data, int offset, int length) throws PkiException
	{
		try {
			signObj.update(data, offset, length);
		} catch (SignatureException e) {
			throw new PkiException("sign update fail", e);
		}
	}
}
