package net.belrerix.pki.algorithm.ecc;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * An SM2/ECDSA signature (r, s), encoded as SEQUENCE { r INTEGER, s INTEGER }.
 */
public final class ECCSignature
{
	private final BigInteger r;
	private final BigInteger s;

	ECCSignature(BigInteger r, BigInteger s)
	{
		this.r = r;
		this.s = s;
	}

	/**
	 * @return the signature, or null when der is not a SEQUENCE of two INTEGERs
	 */
	public static ECCSignature parse(byte[] der)
	{
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			if (seq.size() != 2) {
				return null;
			}
			return new ECCSignature(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
					ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public byte[] encode()
	{
		try {
			return new DERSequence(new ASN1Encodable[] { new ASN1Integer(r), new ASN1Integer(s) })
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	BigInteger getR()
	{
		return r;
	}

	BigInteger getS()
	{
		return s;
	}
}
