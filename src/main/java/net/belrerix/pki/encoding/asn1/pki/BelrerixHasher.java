/*
 * Computes message digests on a Device, either in one shot through hash or step by step through
 * init, update and digest. A digest OID is first turned into a library hash code by
 * getBelrerixHashAlgorithm, and an unknown OID fails before any hash object is made. The
 * step-by-step calls share the hashObj field, so init must come before update and digest. digest
 * frees that object, so the next message needs a new init. This object owns its device and
 * releases it in free.
 */
package net.belrerix.pki.encoding.asn1.pki;

import lombok.SneakyThrows;
import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;

public final class BelrerixHasher implements Freeable, Hashable
{
	/**
	 * Live step-by-step hash state; null before init and again after digest.
	 */
	private Hash hashObj = null;
	private Device device = null;

	@SneakyThrows
	public BelrerixHasher()
	{
		// The no-argument constructor uses the software pseudo device; @SneakyThrows lets it throw
		// the checked PkiException without declaring it.
		this.device = Device.getPseudoDevice();
		if (this.device == null)
			throw new PkiException("get software device fail");
	}

	public BelrerixHasher(Device device) throws PkiException
	{
		// The handle returned by dup is the one free later releases; a null result fails
		// construction.
		this.device = device.dup();
		if (this.device == null)
			throw new PkiException("device dup fail");
	}

	/**
	 * Maps a digest OID to the library's hash code, or returns -1 when the OID is unknown.
	 * BelrerixKDF's PRF table yields codes from this same set.
	 */
	static int getBelrerixHashAlgorithm(String oid)
	{
		if (oid.equals("1.3.14.3.2.26"))
			return Hash.SHA1;
		if (oid.equals("1.2.156.10197.1.401"))
			return Hash.SM3;
		if (oid.equals("1.2.840.113549.2.5"))
			return Hash.MD5;
		if (oid.equals("2.16.840.1.101.3.4.2.4"))
			return Hash.SHA224;
		if (oid.equals("2.16.840.1.101.3.4.2.1"))
			return Hash.SHA256;
		if (oid.equals("2.16.840.1.101.3.4.2.2"))
			return Hash.SHA384;
		if (oid.equals("2.16.840.1.101.3.4.2.3"))
			return Hash.SHA512;
		if (oid.equals("2.16.840.1.101.3.4.2.5"))
			return Hash.SHA512_224;
		if (oid.equals("2.16.840.1.101.3.4.2.6"))
			return Hash.SHA512_256;
		if (oid.equals("2.16.840.1.101.3.4.2.7"))
			return Hash.SHA3_224;
		if (oid.equals("2.16.840.1.101.3.4.2.8"))
			return Hash.SHA3_256;
		if (oid.equals("2.16.840.1.101.3.4.2.9"))
			return Hash.SHA3_384;
		if (oid.equals("2.16.840.1.101.3.4.2.10"))
			return Hash.SHA3_512;
		// Example: "2.16.840.1.101.3.4.2.1" returns Hash.SHA256, while any OID not listed above
		// returns -1 and callers throw.
		return -1;
	}

	@Override
	@SneakyThrows
	public byte[] digest()
	{
		if (this.hashObj == null)
			throw new PkiException("call init first");
		// The result is read before free, and hashObj is nulled so that calling digest again
		// without init throws instead of using a freed object.
		byte[] mac = this.hashObj.doFinal();
		this.hashObj.free();
		this.hashObj = null;
		return mac;
	}

	@Override
	public void free()
	{
		if (this.hashObj != null)
			this.hashObj.free();
		this.device.free();
	}

	@Override
	public byte[] hash(AlgorithmIdentifier algoId, byte[] data, int start, int len) throws PkiException
	{
		String oid = algoId.getOid();
		int algo = BelrerixHasher.getBelrerixHashAlgorithm(oid);
		if (algo < 0)
			throw new PkiException("unknown signature algorithm " + oid);

		Hash hash = null;
		try
		{
			// A fresh hash per call leaves any step-by-step state in hashObj untouched; the
			// finally block frees it even when update or doFinal throws.
			hash = this.device.newHash(algo);
			hash.update(data, start, len);
			return hash.doFinal();
		}
		finally
		{
			if (hash != null)
				hash.free();
		}
	}

	@Override
	@SneakyThrows
	public void init(AlgorithmIdentifier algoId)
	{
		String oid = algoId.getOid();
		int algo = BelrerixHasher.getBelrerixHashAlgorithm(oid);
		if (algo < 0)
			throw new PkiException("unknown signature algorithm " + oid);
		// Calling init again frees the unfinished previous hash instead of leaking it.
		if (this.hashObj != null)
		{
			this.hashObj.free();
			this.hashObj = null;
		}
		this.hashObj = this.device.newHash(algo);
	}

	@Override
	@SneakyThrows
	public void update(byte[] data, int start, int len)
	{
		if (this.hashObj == null)
			throw new PkiException("call init first");
		this.hashObj.update(data, start, len);
	}
}
