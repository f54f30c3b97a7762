package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

/**
 * An EC key pair (d, P = dG); SM2 signing and decryption (GB/T 32918.2 and .4).
 */
public final class ECCKeyPair
{
	private static final BigInteger TWO = BigInteger.valueOf(2);

	private final BigInteger d;
	private final ECCPublicKey publicKey;

	public ECCKeyPair(BigInteger d, ECCPublicKey publicKey)
	{
		this.d = d;
		this.publicKey = publicKey;
	}

	/** An SM2 key pair whose public key is computed from d. */
	public ECCKeyPair(BigInteger d)
	{
		this(d, new ECCPublicKey(new Point(Curve.getSM2Curve(),
				Curve.getSM2Curve().params.getG().multiply(d.mod(Curve.getSM2Curve().params.getN())))));
	}

	public ECCPublicKey getPublicKey()
	{
		return publicKey;
	}

	/** Whether d is in [1, n-2] and the public key is the point dG on the curve. */
	public boolean check()
	{
		Point p = publicKey.getPoint();
		BigInteger n = p.curve.params.getN();
		if (d.signum() <= 0 || d.compareTo(n.subtract(TWO)) > 0) {
			return false;
		}
		if (p.ec.isInfinity() || !p.ec.isValid()) {
			return false;
		}
		return p.curve.params.getG().multiply(d).equals(p.ec);
	}

	/**
	 * @param hash e = SM3(Z || M)
	 */
	public ECCSignature SM2SignHash(byte[] hash, SecureRandomGenerator rnd) throws PkiException
	{
		Curve curve = publicKey.getPoint().curve;
		BigInteger n = curve.params.getN();
		BigInteger e = new BigInteger(1, hash);
		BigInteger inv = d.add(BigInteger.ONE).modInverse(n);
		while (true) {
			BigInteger k = curve.randomScalar(rnd);
			BigInteger x1 = curve.params.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = e.add(x1).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			BigInteger s = inv.multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return new ECCSignature(r, s);
			}
		}
	}

	/**
	 * @return the message
	 * @throws PkiException when C1 is not on the curve or the hash C3 does not match
	 */
	public byte[] SM2Decrypt(SM2Cipher cipher) throws PkiException
	{
		Curve curve = publicKey.getPoint().curve;
		ECPoint c1 = cipher.getC1().ec;
		if (c1.isInfinity() || !c1.isValid() || c1.multiply(curve.params.getH()).isInfinity()) {
			throw new PkiException("bad sm2 cipher");
		}
		ECPoint s = c1.multiply(d).normalize();
		byte[] x2 = s.getAffineXCoord().getEncoded();
		byte[] y2 = s.getAffineYCoord().getEncoded();
		byte[] c2 = cipher.getC2();
		byte[] m = SM2Cipher.kdf(x2, y2, c2.length);
		if (m == null) {
			throw new PkiException("sm2 decrypt fail");
		}
		for (int i = 0; i < m.length; i++) {
			m[i] ^= c2[i];
		}
		if (!Arrays.constantTimeAreEqual(SM2Cipher.c3(x2, m, y2), cipher.getC3())) {
			throw new PkiException("sm2 decrypt fail");
		}
		return m;
	}
}
