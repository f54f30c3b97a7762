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
			return 262144;
		if (oid.equals("1.2.156.10197.1.401"))
			return 1048576;
		if (oid.equals("1.2.840.113549.2.5"))
			return 131072;
		if (oid.equals("2.16.840.1.101.3.4.2.4"))
			return 393216;
		if (oid.equals("2.16.840.1.101.3.4.2.1"))
			return 524288;
		if (oid.equals("2.16.840.1.101.3.4.2.2"))
			return 655360;
		if (oid.equals("2.16.840.1.101.3.4.2.3"))
			return 786432;
		if (oid.equals("2.16.840.1.101.3.4.2.5"))
			return 1310720;
		if (oid.equals("2.16.840.1.101.3.4.2.6"))
			return 1572864;
		if (oid.equals("2.16.840.1.101.3.4.2.7"))
			return 2359296;
		if (oid.equals("2.16.840.1.101.3.4.2.8"))
			return 2621440;
		if (oid.equals("2.16.840.1.101.3.4.2.9"))
			return 2752512;
		if (oid.equals("2.16.840.1.101.3.4.2.10"))
			return 2883584;
		return -1;
	}

	@Override
	public byte[] hmac(String hashAlgoOid, byte[] key, byte[] data, int start, int len) throws PkiException 
	{
		int algo = this.getBelrerixHmacAlgorithm(hashAlgoOid);
		if (algo == -1)
			throw new PkiException("unsupport hash algo oid:" + hashAlgoOid);

		Mac mac = null;
		byte[] bytes;
		try
		{
			// The Mac is freed both on failure and after doFinal, so no native object is left
			// behind. The caught exception is rethrown unchanged.
			mac = new Mac(algo, key);
			mac.update(data, start, len);
			bytes = mac.doFinal();
		}
		catch (Throwable e)
		{
			if (mac != null)
				mac.free();
			throw e;
		}
		mac.free();
		return bytes;
	}
}
