package net.belrerix.pki.algorithm.ecc;

import java.io.IOException;
import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

/**
 * An SM2 ciphertext: C1 = kG, C3 = SM3(x2 || M || y2), C2 = M xor KDF(x2 || y2). Its DER form (GM/T 0009) is
 * SEQUENCE { XCoordinate INTEGER, YCoordinate INTEGER, HASH OCTET STRING, CipherText OCTET STRING };
 * the raw form C1 || C3 || C2 is put together by the callers from getC1/getC3/getC2.
 */
public final class SM2Cipher
{
	private final Point c1;
	private final byte[] c3;
	private final byte[] c2;

	SM2Cipher(Point c1, byte[] c3, byte[] c2)
	{
		this.c1 = c1;
		this.c3 = c3;
		this.c2 = c2;
	}

	/**
	 * @throws PkiException when der is not an SM2 ciphertext with C1 on the curve's field
	 */
	public static SM2Cipher parse(Curve curve, byte[] der) throws PkiException
	{
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			if (seq.size() != 4) {
				throw new PkiException("bad sm2 cipher");
			}
			BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
			return new SM2Cipher(new Point(curve, x, y), ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
					ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
		} catch (RuntimeException e) {
			throw new PkiException("bad sm2 cipher", e);
		}
	}

	/** The DER form. */
	public byte[] encode()
	{
		try {
			return new DERSequence(new ASN1Encodable[] { new ASN1Integer(c1.ec.getAffineXCoord().toBigInteger()),
					new ASN1Integer(c1.ec.getAffineYCoord().toBigInteger()), new DEROctetString(c3),
					new DEROctetString(c2) }).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** C1 = kG. */
	public Point getC1()
	{
		return c1;
	}

	/** C2, the masked message. */
	public byte[] getC2()
	{
		return c2;
	}

	/** C3, the hash. */
	public byte[] getC3()
	{
		return c3;
	}

	/** KDF(x2 || y2, len) with SM3 (the X9.63 KDF, counter from 1); null when all of it is zero. */
	static byte[] kdf(byte[] x2, byte[] y2, int len)
	{
		byte[] z = new byte[x2.length + y2.length];
		System.arraycopy(x2, 0, z, 0, x2.length);
		System.arraycopy(y2, 0, z, x2.length, y2.length);
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
		kdf.init(new KDFParameters(z, null));
		byte[] t = new byte[len];
		kdf.generateBytes(t, 0, len);
		for (byte b : t) {
			if (b != 0) {
				return t;
			}
		}
		return null;
	}

	static byte[] c3(byte[] x2, byte[] message, byte[] y2)
	{
		SM3 sm3 = new SM3();
		sm3.update(x2);
		sm3.update(message);
		sm3.update(y2);
		return sm3.doFinal();
	}
}
