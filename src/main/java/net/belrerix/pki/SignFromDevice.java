/*
 * Signs precomputed hashes with a key held on a device, keeping its own duplicate of the device
 * and fetching a fresh signature object for each call.
 */
package net.belrerix.pki;

/*
 * package
 */
 class SignFromDevice implements Freeable,SignHash
{
	private Device device = null;

	SignFromDevice(Device device)  throws PkiException
	{
		this.device = device.dup();
	}

	@Override
	public void free()
	{
		device.free();
	}

	@Override
	public byte[] sign(Certificate cert,int signFlag,Object signParam,byte[] hash) throws CryptoException
	{
		Signature sign = null;
		try
		{
			sign = device.getSignatureObjectForSign(cert, signFlag, signParam);
			
			// Password verification is forced before each signing.
			device.forceVerifyUserPwd("签名");
			return sign.signHash(hash);			
		}
		catch( Exception e )
		{
			// Every failure surfaces as CryptoException, and the signature object is freed either
			// way.
			throw new CryptoException(e);
		}
		finally
		{
			if( sign != null )
			{
				sign.free();
				sign = null;
			}
		}
	}
}
