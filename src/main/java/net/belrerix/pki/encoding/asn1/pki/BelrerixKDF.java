/*
 * Derives key material from a shared secret Z for a named derivation scheme. For the ECC scheme
 * OIDs it picks a hash and calls Util.eccKDF with Z and otherInfo. For the PBKDF2 OID it reads the
 * salt, iteration count, optional key length and PRF from the algorithm parameters, then calls
 * Util.pkcs5PBKDF2 with Z in the password position and otherInfo unused. Any other OID throws
 * UnsupportedException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public class BelrerixKDF implements IKDF 
{
	// prf:"id-hmacWithSHA1" et.
	private int getHashAlgoFromPrf(String oid)
	{
		if (oid.equals("1.2.840.113549.2.7"))
			return Hash.SHA1;
		if (oid.equals("1.2.840.113549.2.8"))
			return Hash.SHA224;
		if (oid.equals("1.2.840.113549.2.9"))
			return Hash.SHA256;
		if (oid.equals("1.2.840.113549.2.10"))
			return Hash.SHA384;
		if (oid.equals("1.2.840.113549.2.11"))
			return Hash.SHA512;
		if (oid.equals("1.2.840.113549.2.12"))
			return Hash.SHA512_224;
		if (oid.equals("1.2.840.113549.2.13"))
			return Hash.SHA512_256;
		if (oid.equals("2.16.840.1.101.3.4.2.13"))
			return Hash.SHA3_224;
		if (oid.equals("2.16.840.1.101.3.4.2.14"))
			return Hash.SHA3_256;
		if (oid.equals("2.16.840.1.101.3.4.2.15"))
			return Hash.SHA3_384;
		if (oid.equals("2.16.840.1.101.3.4.2.16"))
			return Hash.SHA3_512;
		// The SM3 entry matches an arc below the SM3 digest OID, not the digest OID itself.
		if (oid.equals("1.2.156.10197.1.401.3.1"))
			return Hash.SM3;
		return -1;
	}

	@Override
	public byte[] kdf(AlgorithmIdentifier kdfAlgo, byte[] Z, byte[] otherInfo, int keySize) throws PkiException 
	{
		// Each ECC branch sets this, while the PBKDF2 branch returns and the last branch throws,
		// so eccKDF never receives the initial 0.
		int hashAlgoId = 0;

		String oid = kdfAlgo.getOid();
		// Each pair groups the two scheme forms that BelrerixKeyAgreement splits into ecDH and ecCDH,
		// and both forms share one hash.
		if (oid.equals("1.3.133.16.840.63.0.3") || oid.equals("1.3.133.16.840.63.0.2"))
			hashAlgoId = Hash.SHA1;
		else if (oid.equals("1.3.132.1.14.0") || oid.equals("1.3.132.1.11.0"))
			hashAlgoId = Hash.SHA224;
		else if (oid.equals("1.3.132.1.14.1") || oid.equals("1.3.132.1.11.1"))
			hashAlgoId = Hash.SHA256;
		else if (oid.equals("1.3.132.1.14.2") || oid.equals("1.3.132.1.11.2"))
			hashAlgoId = Hash.SHA384;
		else if (oid.equals("1.3.132.1.14.3") || oid.equals("1.3.132.1.11.3"))
			hashAlgoId = Hash.SHA512;
		else if (oid.equals("1.2.840.113549.1.5.12")) //pbkdf2
		{
			ASN1Object param = kdfAlgo.getParam();
			if (param == null)
				throw new PkiException("PBKDF2 no param");
			// The raw parameter is first converted to the PBKDF2Params ASN.1 type, then wrapped
			// for typed access.
			PBKDF2Params pbkdf2Params = new PBKDF2Params((Sequence) param.to(PBKDF2Params.getASN1Type()));
			byte[] salt = pbkdf2Params.getSalt();
			if (salt == null)
				throw new PkiException("PBKDF2 param no salt value");
			int iterCnt = pbkdf2Params.getIterationCount();
			// keyLength is optional; when present it must equal keySize, so a stored 16 with a
			// request for 32 throws rather than deriving a key of a different length.
			if (pbkdf2Params.hasKeyLength())
			{
				if (pbkdf2Params.getKeyLength() != keySize)
					throw new PkiException("keyLength mismatch");
			}
			AlgorithmIdentifier prf = pbkdf2Params.getPrf();

			int prfHashAlgoId = getHashAlgoFromPrf(prf.getOid());
			if (prfHashAlgoId == -1)
				throw new PkiException("unsupport prf:" + prf.getOid());
			return Util.pkcs5PBKDF2(prfHashAlgoId, Z, salt, iterCnt, keySize);
		}
		else
			throw new UnsupportedException("unsupport kdf algo:" + oid);

		// Reached only from the ECC branches, with the chosen hash and otherInfo passed through.
		return Util.eccKDF(5, hashAlgoId, Z, otherInfo, keySize);
	}
}
