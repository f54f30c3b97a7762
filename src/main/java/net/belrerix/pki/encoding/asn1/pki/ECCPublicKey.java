/*
 * Holds an elliptic-curve public key as a curve OID and a point, and keeps a SubjectPublicKeyInfo
 * for it. One constructor reads both from an existing SubjectPublicKeyInfo. The other parses the
 * GlobalPlatform TLV, finds the curve by the F0 reference in GP_CURVES and builds the
 * SubjectPublicKeyInfo itself. encode() goes the other way, looking the OID up in the same table,
 * so both directions depend on the table's order. readLength and tlv handle the TLV lengths, with
 * p as a one-element array serving as a cursor that readLength moves.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

/**
 * 椭圆曲线公钥: a named curve and the uncompressed point 04||X||Y. It is read from a
 * SubjectPublicKeyInfo, or from the GlobalPlatform form '7F49' { 'B0' point, 'F0' key parameter
 * reference } that encode() writes back.
 */
public final class ECCPublicKey extends PublicKey {

	/** GlobalPlatform key parameter references 00..08 (GPC Amendment E), by curve OID. */
	private static final String[] GP_CURVES = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35",
			"1.3.36.3.3.2.8.1.1.7", "1.3.36.3.3.2.8.1.1.8", "1.3.36.3.3.2.8.1.1.11", "1.3.36.3.3.2.8.1.1.12",
			"1.3.36.3.3.2.8.1.1.13", "1.3.36.3.3.2.8.1.1.14" };

	/**
	 * Both constructors set all three fields, and encode and getBits rely on curveOid and point
	 * being filled.
	 */
	private String curveOid;
	private byte[] point;
	private SubjectPublicKeyInfo spki;

	public ECCPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
		ASN1Object param = spki.getAlgorithm().getParam();
		if (param == null)
			throw new PkiException("no ecc curve");
		// Only a named curve is read: the algorithm parameter is converted to an OBJECT
		// IDENTIFIER.
		this.curveOid = ((ObjectIdentifier) param.to(ObjectIdentifierType.getInstance())).getString();
		BitString bs = spki.getSubjectPublicKey();
		// The point is whole octets, so any unused bits mean a malformed key.
		if (bs.getUnusedBits() != 0)
			throw new PkiException("bad ecc public key");
		this.point = bs.getValue();
		this.spki = spki;
	}

	public ECCPublicKey(byte[] data, int off, int len) throws PkiException {
		// At least four octets are needed, starting with the two-octet tag 7F 49.
		if (len < 4 || (data[off] & 0xff) != 0x7f || data[off + 1] != 0x49)
			throw new PkiException("bad gp public key");
		int[] p = { off + 2 };
		// The outer length must end exactly at off+len, so both trailing and missing octets are
		// refused.
		int end = readLength(data, p, off + len);
		if (end != off + len)
			throw new PkiException("bad gp public key length");
		int ref = 0;
		// Each inner element is one tag octet, a length and a value. Tags other than B0 and F0 are
		// skipped, as is an F0 that is not one octet, and a repeated B0 replaces the earlier
		// point. With no F0, ref stays 0 and the first table entry is taken.
		while (p[0] < end) {
			int tag = data[p[0]++] & 0xff;
			int vend = readLength(data, p, end);
			byte[] v = Arrays.copyOfRange(data, p[0], vend);
			if (tag == 0xb0)
				point = v;
			else if (tag == 0xf0 && v.length == 1)
				ref = v[0] & 0xff;
			p[0] = vend;
		}
		// A reference of 9 or more has no table entry.
		if (point == null || ref >= GP_CURVES.length)
			throw new PkiException("bad gp public key");
		curveOid = GP_CURVES[ref];
		spki = new SubjectPublicKeyInfo(AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curveOid), point);
	}

	/** Reads a BER length at p[0], moves p[0] past it and returns where the value ends. */
	private static int readLength(byte[] data, int[] p, int limit) throws PkiException {
		if (p[0] >= limit)
			throw new PkiException("bad gp public key length");
		// In short form, a first octet below 0x80 is the length itself, so 41 gives 65. In long
		// form, 0x81..0x83 gives the count of big-endian length octets that follow, so 81 C8 gives
		// 200. More than three length octets, and the indefinite form 0x80, are refused.
		int n = data[p[0]++] & 0xff;
		if (n > 0x80) {
			int count = n & 0x7f;
			if (count > 3 || p[0] + count > limit)
				throw new PkiException("bad gp public key length");
			n = 0;
			for (int i = 0; i < count; i++)
				n = (n << 8) | (data[p[0]++] & 0xff);
		} else if (n == 0x80) {
			throw new PkiException("bad gp public key length");
		}
		// The value must end by limit, which keeps reads inside the enclosing element and the
		// array.
		if (p[0] + n > limit)
			throw new PkiException("bad gp public key length");
		return p[0] + n;
	}

	/**
	 * @return 曲线的位数，如P-256为256
	 */
	public int getBits() throws PkiException {
		Curve c = Curve.getCurve(curveOid);
		if (c == null)
			throw new PkiException("unknown curve " + curveOid);
		return c.getBits();
	}

	/**
	 * @return GlobalPlatform编码 '7F49' { 'B0' point, 'F0' key parameter reference }
	 */
	public byte[] encode() {
		int ref = Arrays.asList(GP_CURVES).indexOf(curveOid);
		byte[] b0 = tlv(0xb0, point);
		// A curve not in the table gets no F0 element, and reading such an encoding back gives
		// reference 0.
		byte[] f0 = ref < 0 ? new byte[0] : tlv(0xf0, new byte[] { (byte) ref });
		byte[] body = Arrays.copyOf(b0, b0.length + f0.length);
		System.arraycopy(f0, 0, body, b0.length, f0.length);
		// The two-octet tag 7F49 is written as a tlv with tag 49, and then 7F is put in front.
		byte[] inner = tlv(0x49, body);
		byte[] out = new byte[inner.length + 1];
		out[0] = 0x7f;
		System.arraycopy(inner, 0, out, 1, inner.length);
		return out;
	}

	private static byte[] tlv(int tag, byte[] v) {
		// For example, 65 octets take the one-octet length 41, 200 octets take 81 C8, and 256 up
		// to 65535 take 82 and two octets. The loop fills the length octets big-endian, writing
		// the lowest octet last.
		int lenBytes = v.length < 0x80 ? 1 : v.length < 0x100 ? 2 : 3;
		byte[] out = new byte[1 + lenBytes + v.length];
		out[0] = (byte) tag;
		if (lenBytes == 1) {
			out[1] = (byte) v.length;
		} else {
			out[1] = (byte) (0x80 | (lenBytes - 1));
			for (int i = 0; i < lenBytes - 1; i++)
				out[lenBytes - i] = (byte) (v.length >> (8 * i));
		}
		System.arraycopy(v, 0, out, 1 + lenBytes, v.length);
		return out;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return spki;
	}
}
