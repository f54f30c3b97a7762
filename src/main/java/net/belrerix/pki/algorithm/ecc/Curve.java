package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * A named elliptic curve over a prime field; the arithmetic is BouncyCastle's.
 */
public final class Curve
{
	private static final Curve SM2 = getCurve("1.2.156.10197.1.301");

	final X9ECParameters params;

	private Curve(X9ECParameters params)
	{
		this.params = params;
	}

	/** The SM2 curve sm2p256v1 (GB/T 32918.5). */
	public static Curve getSM2Curve()
	{
		return SM2;
	}

	/**
	 * @param oid curve OID, e.g. "1.2.156.10197.1.301" or "1.2.840.10045.3.1.7"
	 * @return the curve, or null when the OID names no known curve
	 */
	public static Curve getCurve(String oid)
	{
		ASN1ObjectIdentifier id;
		try {
			id = new ASN1ObjectIdentifier(oid);
		} catch (IllegalArgumentException e) {
			return null;
		}
		X9ECParameters p = CustomNamedCurves.getByOID(id);
		if (p == null) {
			p = ECNamedCurveTable.getByOID(id);
		}
		return p == null ? null : new Curve(p);
	}

	/** Field size in bits (256 for SM2, 521 for P-521). */
	public int getBits()
	{
		return params.getCurve().getFieldSize();
	}

	/** A random scalar k in [1, n-1] drawn from rnd. */
	BigInteger randomScalar(SecureRandomGenerator rnd) throws PkiException
	{
		BigInteger n = params.getN();
		int bytes = (n.bitLength() + 7) / 8;
		while (true) {
			BigInteger k = new BigInteger(1, rnd.generate(bytes)).shiftRight(bytes * 8 - n.bitLength());
			if (k.signum() > 0 && k.compareTo(n) < 0) {
				return k;
			}
		}
	}
}
