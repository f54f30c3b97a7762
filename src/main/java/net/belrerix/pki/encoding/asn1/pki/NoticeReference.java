/*
 * Wraps an ASN.1 NoticeReference SEQUENCE whose element 0 is the organization DisplayText and
 * whose element 1 is a SEQUENCE OF INTEGER of notice numbers. An instance is built from those
 * parts, from a matched Sequence, or by decoding bytes, and each getter reads directly from the
 * held Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class NoticeReference {
    private static final SequenceType type = (SequenceType) ASN1TypeManager
	    .getInstance().get("NoticeReference");

    public static SequenceType getASN1Type() {
	return type;
    }

    private Sequence seq;

    public NoticeReference(DisplayText organization, int[] numbers)
	    throws ASN1Exception {
	// The SEQUENCE OF INTEGER type is created here rather than taken from the registry; an empty
	// numbers array gives an empty list.
	SequenceOfType t = new SequenceOfType(IntegerType.getInstance());
	SequenceOf seqOf = new SequenceOf(t);
	for (int i = 0; i < numbers.length; i++)
	    seqOf.add(new Integer(numbers[i]));
	seq = new Sequence(type);
	seq.add(organization.getASN1Object());
	seq.add(seqOf);
    }

    public NoticeReference(Sequence seq) throws PkiException {

	// Only the shape is checked, and the given Sequence is stored by reference, not copied.
	if (!type.match(seq))
	    throw new PkiException("not NoticeReference");
	else
	    this.seq = seq;
    }

    private NoticeReference(byte[] b) throws ASN1Exception {
	this.seq = (Sequence) ASN1Object.decode(b, type);
    }

    public static NoticeReference decode(byte[] b) throws ASN1Exception {
	return (new NoticeReference(b));
    }

    public Sequence getASN1Object() {
	return seq;
    }

    /**
     * Reads each element through getIntegerValue, which declares PkiException;
     * getNoticeNumbersValue returns the full BigInteger values instead.
     */
    public int[] getNoticeNumbers() throws PkiException {
	SequenceOf seqOf = (SequenceOf) seq.get(1);
	int[] result = new int[seqOf.size()];
	for (int i = 0; i < result.length; i++) {
	    Integer n = (Integer) seqOf.get(i);
	    result[i] = n.getIntegerValue();
	}
	return result;
    }

    public BigInteger[] getNoticeNumbersValue() {
	SequenceOf seqOf = (SequenceOf) seq.get(1);
	BigInteger[] result = new BigInteger[seqOf.size()];
	for (int i = 0; i < result.length; i++) {
	    Integer n = (Integer) seqOf.get(i);
	    result[i] = n.getValue();
	}
	return result;

    }

    public DisplayText getOrganization() throws PkiException {
	return new DisplayText(seq.get(0));
    }

}
