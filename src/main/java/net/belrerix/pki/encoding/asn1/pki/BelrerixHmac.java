/*
 * Computes a one-shot HMAC over a slice of data. The digest OID is mapped to a library HMAC code,
 * and a Mac is built with the key, fed the slice and finished. The Mac is freed on both the
 * success path and the error path.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

public final class BelrerixHmac implements IHmac 
{
	/**
	 * Maps a digest OID to the library's HMAC code for that digest, or returns -1 when unknown. It
	 * covers the same OIDs as BelrerixHasher.
	 */
	private int getBelrerixHmacAlgorithm(String oid)
	{
		if (oid.equals("1.3.14.3.2.26"))
			return Mac.HMAC_SHA1;
		if (oid.equals("1.2.156.10197.1.401"))
			return Mac.HMAC_SM3;
		if (oid.equals("1.2.840.113549.2.5"))
			return Mac.HMAC_MD5;
		if (oid.equals("2.16.840.1.101.3.4.2.4"))
			return Mac.HMAC_SHA224;
		if (oid.equals("2.16.840.1.101.3.4.2.1"))
			return Mac.HMAC_SHA256;
		if (oid.equals("2.16.840.1.101.3.4.2.2"))
			return Mac.HMAC_SHA384;
		if (oid.equals("2.16.840.1.101.3.4.2.3"))
			return Mac.HMAC_SHA512;
		if (oid.equals("2.16.840.1.101.3.4.2.5"))
			return Mac.HMAC_SHA512_224;
		if (oid.equals("2.16.840.1.101.3.4.2.6"))
			return Mac.HMAC_SHA512_256;
		if (oid.equals("2.16.840.1.101.3.4.2.7"))
			return Mac.HMAC_SHA3_224;
		if (oid.equals("2.16.840.1.101.3.4.2.8"))
			return Mac.HMAC_SHA3_256;
		if (oid.equals("2.16.840.1.101.3.4.2.9"))
			return Mac.HMAC_SHA3_384;
		if (oid.equals("2.16.840.1.101.3.4.2.10"))
			return Mac.HMAC_SHA3_512;
		return -1;
	}

	@Override
	public byte[] hmac(String hashAlgoOid, byte[] key, byte[] data, int start, int len) throws PkiException 
	{
		// An unknown OID gives -1 and fails before any Mac exists, so nothing needs freeing there.
		int algo = this.getBelrerixHmacAlgorithm(hashAlgoOid);
		if (algo == -1)
			throw new PkiException("unsupport hash algo oid:" + hashAlgoOid);

		Mac mac = null;
		byte[] bytes;
		try
		{
			mac = new Mac(algo, key);
			mac.update(data, start, len);
			bytes = mac.doFinal();
		}
		catch (Throwable e)
		{
			// mac is still null when the Mac constructor itself throws, so only a Mac that was
			// built is freed before the same exception is rethrown.
			if (mac != null)
				mac.free();
			throw e;
		}
		// Freed outside the try so that the success path releases it exactly once.
		mac.free();
		return bytes;
	}
}
