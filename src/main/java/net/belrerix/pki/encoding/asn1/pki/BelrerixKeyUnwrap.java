package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;

/**
 * Reuses BelrerixKeyWrap's OID table, flag and KEK length check, so unwrap accepts the same
 * algorithms and key lengths as wrap.
 */
public class BelrerixKeyUnwrap implements IKeyUnwrap
{
	@Override
	public byte[] keyunwrap(AlgorithmIdentifier algoId, byte[] kek, byte[] wrappedKey)
			throws UnsupportedException
	{
		String oid = algoId.getOid();
		int algo = BelrerixKeyWrap.getAlgo(oid);
		if (algo < 0)
			throw new UnsupportedException("unsupport keywrap algo:" + oid);
		boolean useEncryptKey = BelrerixKeyWrap.isHmacKey(oid);
		if (!BelrerixKeyWrap.matchKeyLength(algoId, kek.length))
			throw new UnsupportedException("bad or unsupport key length");
		return Util.keyunwrap(algo, useEncryptKey, kek, wrappedKey);
	}
}
