/*
 * Signs a hash by passing the certificate, hash algorithm and hash to the device's Sign2; option
 * is ignored and a null device throws PkiException.
 */
package net.belrerix.pki.talbevel3000.tf;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class Gm3000Signer implements SignHash
{
	private GM3000TfDevice device = null;
	
	public Gm3000Signer(GM3000TfDevice device)
	{
		this.device = device;
	}

	@Override
	public byte[] sign(Certificate cert, int hashAlg, Object option, byte[] hash) throws PkiException
	{
		if ( device == null )
		{
			throw new PkiException("device is null.");
		}
		
		return device.Sign2(cert, hashAlg, hash);
	}

}
