/*
 * Holds an ECDSA signature as an ASN.1 Sequence of r and s, and converts between its DER and the
 * fixed-width r||s form. Both decode methods go through the private constructor, which builds a
 * new Sequence. So getR, getS and getASN1Object read the same items whichever form was decoded.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ECDSA-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }. The non-ASN.1 form is r||s, each
 * left-padded to the curve's byte length.
 */
public final class ECDSASigValue {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("ECDSA-Sig-Value");

	private Sequence seq;

	private ECDSASigValue(BigInteger r, BigInteger s) {
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(r));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(s));
	}

	public static ECDSASigValue decode(byte[] der) throws ASN1Exception {
		// The DER is decoded against the registered type, and its first two items are taken as r
		// and s.
		Sequence s = (Sequence) ASN1Object.decode(der, type);
		return new ECDSASigValue(((net.belrerix.pki.encoding.asn1.Integer) s.get(0)).getValue(),
				((net.belrerix.pki.encoding.asn1.Integer) s.get(1)).getValue());
	}

	/**
	 * @param rs r||s，两半等长
	 */
	public static ECDSASigValue decodeNonASN1(byte[] rs) throws PkiException {
		if (rs == null || rs.length == 0 || rs.length % 2 != 0)
			throw new PkiException("bad ecdsa signature length");
		// Both halves are read as unsigned; for example, 64 octets give r from octets 0..31 and s
		// from octets 32..63.
		int n = rs.length / 2;
		return new ECDSASigValue(new BigInteger(1, Arrays.copyOfRange(rs, 0, n)),
				new BigInteger(1, Arrays.copyOfRange(rs, n, rs.length)));
	}

	/**
	 * @param bits 曲线位数，决定r、s各自的字节数 (bits+7)/8
	 */
	public byte[] encodeNonASN1(int bits) throws PkiException {
		// For example, 256 bits give 32 octets each and 64 in all, while 521 bits give 66 each.
		int n = (bits + 7) / 8;
		byte[] out = new byte[2 * n];
		put(getR(), out, 0, n);
		put(getS(), out, n, n);
		return out;
	}

	private static void put(BigInteger v, byte[] out, int off, int n) throws PkiException {
		if (v.signum() < 0)
			throw new PkiException("bad ecdsa signature");
		byte[] b = v.toByteArray();
		// toByteArray adds a leading zero octet when the top bit is set, so 0x80 gives 00 80, and
		// that octet is dropped here. The value is right-aligned in its n octets, leaving zero
		// padding in front.
		int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
		int len = b.length - skip;
		if (len > n)
			throw new PkiException("ecdsa signature too long");
		System.arraycopy(b, skip, out, off + n - len, len);
	}

	public BigInteger getR() {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("r")).getValue();
	}

	public BigInteger getS() {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("s")).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
