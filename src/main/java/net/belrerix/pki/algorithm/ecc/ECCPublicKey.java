package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC public key; SM2 verification and encryption (GB/T 32918.2 and .4).
 */
public final class ECCPublicKey
{
	/** The signer's ID that SM2 uses when none is agreed (GB/T 35276). */
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

	private final Point point;

	public ECCPublicKey(Point point)
	{
		this.point = point;
	}

	/**
	 * @param encoded the point: 04||X||Y, or compressed 02/03||X
	 * @return the key, or null when the bytes are no point on the curve
	 */
	public static ECCPublicKey Parse(Curve curve, byte[] encoded)
	{
		try {
			ECPoint p = curve.params.getCurve().decodePoint(encoded);
			return p.isInfinity() ? null : new ECCPublicKey(new Point(curve, p));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 04||X||Y. */
	public byte[] encode()
	{
		return point.encode();
	}

	Point getPoint()
	{
		return point;
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default ID; SM2 signs SM3(Z || M).
	 */
	public byte[] computeZ()
	{
		SM3 sm3 = new SM3();
		int bits = DEFAULT_ID.length * 8;
		sm3.update(new byte[] { (byte) (bits >> 8), (byte) bits });
		sm3.update(DEFAULT_ID);
		ECPoint g = point.curve.params.getG().normalize();
		sm3.update(point.ec.getCurve().getA().getEncoded());
		sm3.update(point.ec.getCurve().getB().getEncoded());
		sm3.update(g.getAffineXCoord().getEncoded());
		sm3.update(g.getAffineYCoord().getEncoded());
		sm3.update(point.ec.getAffineXCoord().getEncoded());
		sm3.update(point.ec.getAffineYCoord().getEncoded());
		return sm3.doFinal();
	}

	/**
	 * @param hash e = SM3(Z || M)
	 * @return whether sig is an SM2 signature of hash under this key
	 */
	public boolean SM2VerifyHash(byte[] hash, ECCSignature sig)
	{
		BigInteger n = point.curve.params.getN();
		BigInteger r = sig.getR();
		BigInteger s = sig.getS();
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(point.curve.params.getG(), s, point.ec, t).normalize();
		if (p.isInfinity()) {
			return false;
		}
		return new BigInteger(1, hash).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	/**
	 * @return the cipher, or null when SM2 cannot encrypt: an empty message or a point of small order
	 */
	public SM2Cipher SM2Encrypt(byte[] message, SecureRandomGenerator rnd) throws PkiException
	{
		Curve curve = point.curve;
		if (message.length == 0 || point.ec.multiply(curve.params.getH()).isInfinity()) {
			return null;
		}
		while (true) {
			BigInteger k = curve.randomScalar(rnd);
			ECPoint c1 = curve.params.getG().multiply(k);
			ECPoint kp = point.ec.multiply(k).normalize();
			byte[] x2 = kp.getAffineXCoord().getEncoded();
			byte[] y2 = kp.getAffineYCoord().getEncoded();
			byte[] c2 = SM2Cipher.kdf(x2, y2, message.length);
			if (c2 == null) {
				continue;
			}
			for (int i = 0; i < c2.length; i++) {
				c2[i] ^= message[i];
			}
			return new SM2Cipher(new Point(curve, c1), SM2Cipher.c3(x2, message, y2), c2);
		}
	}
}
