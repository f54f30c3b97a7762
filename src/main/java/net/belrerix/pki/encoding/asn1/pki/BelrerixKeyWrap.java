/*
 * Wraps a key under a key-encryption key (KEK). It maps the wrap OID to a library algorithm code,
 * sets a flag for the OIDs named by isHmacKey, checks the KEK length for that OID and then calls
 * Util.keywrap. BelrerixKeyUnwrap also calls the three static helpers.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.IntegerType;

public class BelrerixKeyWrap implements IKeyWrap 
{
	static int getAlgo(String oid)
	{
		if (oid.equals("2.16.840.1.101.3.4.1.5") || oid.equals("2.16.840.1.101.3.4.1.25")
				|| oid.equals("2.16.840.1.101.3.4.1.45") || oid.equals("1.2.840.113549.1.9.16.3.12"))
			return 37748736;
		if (oid.equals("1.2.840.113549.1.9.16.3.6") || oid.equals("1.2.840.113549.1.9.16.3.11"))
			return 12582912;
		if (oid.equals("1.2.840.113549.1.9.16.3.7"))
			return 29360128;
		return -1;
	}

	static boolean isHmacKey(String oid)
	{
		return oid.equals("1.2.840.113549.1.9.16.3.12") || oid.equals("1.2.840.113549.1.9.16.3.11");
	}

	static boolean matchKeyLength(AlgorithmIdentifier algoId, int keyLen)
	{
		String oid = algoId.getOid();
		if (oid.equals("2.16.840.1.101.3.4.1.5")) //16
			return keyLen == 16;
		if (oid.equals("2.16.840.1.101.3.4.1.25")) //24
			return keyLen == 24;
		if (oid.equals("2.16.840.1.101.3.4.1.45")) //32
			return keyLen == 32;
		if (oid.equals("1.2.840.113549.1.9.16.3.6")) //24
			return keyLen == 24;
		if (oid.equals("1.2.840.113549.1.9.16.3.11")) //24
			return keyLen == 24;
		// This OID accepts any of three KEK sizes, unlike the fixed-size entries above.
		if (oid.equals("1.2.840.113549.1.9.16.3.12"))
			return keyLen == 16 || keyLen == 24 || keyLen == 32;
		if (oid.equals("1.2.840.113549.1.9.16.3.7"))
		{
			// For this OID the KEK length depends on an INTEGER parameter: 120 requires an 8-byte
			// KEK, and a missing parameter, one that does not convert to INTEGER, or another value
			// gives false.
			ASN1Object param = algoId.getParam();
			if (param == null)
				return false;
			try
			{
				int version = ((net.belrerix.pki.encoding.asn1.Integer) param.to(IntegerType.getInstance())).getIntegerValue();
				if (version == 160)
					return keyLen == 5;
				if (version == 120)
					return keyLen == 8;
				if (version == 58)
					return keyLen == 16;
			}
			catch (PkiException e) {}
		}
		return false;
	}

	@Override
	public byte[] keywrap(AlgorithmIdentifier algoId, byte[] kek, byte[] key) throws UnsupportedException
	{
		String oid = algoId.getOid();
		int algo = getAlgo(oid);
		if (algo < 0)
			throw new UnsupportedException("unsupport keywrap algo:" + oid);
		boolean useEncryptKey = isHmacKey(oid);
		// Only the KEK length is checked here; the key being wrapped is passed on as given.
		if (!matchKeyLength(algoId, kek.length))
			throw new UnsupportedException("bad or unsupport key length");
		return Util.keywrap(algo, useEncryptKey, kek, key);
	}
}
