package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on a curve, in affine coordinates.
 */
public final class Point
{
	final Curve curve;
	final ECPoint ec;

	/**
	 * The coordinates are not checked against the curve here (ECCKeyPair.check does that).
	 *
	 * @throws IllegalArgumentException if a coordinate is outside the field
	 */
	public Point(Curve curve, BigInteger x, BigInteger y)
	{
		this(curve, curve.params.getCurve().createPoint(x, y));
	}

	Point(Curve curve, ECPoint ec)
	{
		this.curve = curve;
		this.ec = ec.normalize();
	}

	/** The uncompressed form 04||X||Y, each coordinate as long as the field. */
	public byte[] encode()
	{
		return ec.getEncoded(false);
	}
}
