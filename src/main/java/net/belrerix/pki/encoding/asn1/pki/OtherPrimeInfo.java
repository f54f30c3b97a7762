/*
 * Wraps an ASN.1 OtherPrimeInfo SEQUENCE of three INTEGERs in fixed order: prime, exponent and
 * coefficient at elements 0, 1 and 2, which the getters read back by index.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class OtherPrimeInfo {
    private static final SequenceType type = (SequenceType) ASN1TypeManager
	    .getInstance().get("OtherPrimeInfo");

    public static SequenceType getASN1Type() {
	return type;
    }

    private Sequence info;

    /**
     * Each value must be strictly positive and is checked in argument order. For example, a zero
     * prime throws "prime<=0" before anything is built, and a negative coefficient throws only
     * after prime and exponent pass.
     */
    public OtherPrimeInfo(BigInteger prime, BigInteger exponent,
	    BigInteger coefficient) throws PkiException {
	if (prime.signum() <= 0)
	    throw new PkiException("prime<=0");
	if (exponent.signum() <= 0)
	    throw new PkiException("exponent<=0");
	if (coefficient.signum() <= 0)
	    throw new PkiException("coefficient<=0");

	info = new Sequence(type);
	info.add(new Integer(prime));
	info.add(new Integer(exponent));
	info.add(new Integer(coefficient));

    }

    /**
     * Unlike the BigInteger constructor, this constructor and decode check only the ASN.1 shape,
     * not the signs of the values.
     */
    public OtherPrimeInfo(Sequence info) throws PkiException {
	if (!type.match(info))
	    throw new PkiException("not OtherPrimeInfo");
	else
	    this.info = info;

    }

    private OtherPrimeInfo(byte[] b) throws ASN1Exception {
	info = (Sequence) ASN1Object.decode(b, type);
    }

    public static OtherPrimeInfo decode(byte[] b) throws ASN1Exception {
	return (new OtherPrimeInfo(b));
    }

    public Sequence getASN1Object() {
	return info;
    }

    public BigInteger getCoefficient() {
	return ((Integer) info.get(2)).getValue();
    }

    public BigInteger getExponent() {
	return ((Integer) info.get(1)).getValue();
    }

    public BigInteger getPrime() {
	return ((Integer) info.get(0)).getValue();
    }

}
