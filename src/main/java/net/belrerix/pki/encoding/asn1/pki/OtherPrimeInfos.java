/*
 * Holds a list of OtherPrimeInfo entries together with the SequenceOf they came from, if there was
 * one. Entries are parsed into the list when the object is built from a matched SequenceOf or
 * decoded bytes. getASN1Object returns that original SequenceOf, or else builds a new one from the
 * list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class OtherPrimeInfos {
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
	    .getInstance().get("OtherPrimeInfos");

    public static SequenceOfType getASN1Type() {
	return type;
    }

    /**
     * Backs get and size; add appends only here.
     */
    private ArrayList<OtherPrimeInfo> list = new ArrayList<OtherPrimeInfo>();

    /**
     * Null for an instance made with the no-argument constructor; set when the instance is built
     * from a SequenceOf or from bytes.
     */
    private SequenceOf seqOf;

    public OtherPrimeInfos() {
    }

    public OtherPrimeInfos(SequenceOf seqOf) throws PkiException {
	if (!type.match(seqOf))
	    throw new PkiException("not OtherPrimeInfos");
	else {
	    int size = seqOf.size();
	    for (int i = 0; i < size; i++) {
		ASN1Object obj = seqOf.get(i);
		add(new OtherPrimeInfo((Sequence) obj));

	    }
	    this.seqOf = seqOf;
	}
    }

    private OtherPrimeInfos(byte[] b) throws PkiException {
	seqOf = (SequenceOf) ASN1Object.decode(b, type);
	int size = seqOf.size();
	for (int i = 0; i < size; i++) {
	    ASN1Object obj = seqOf.get(i);
	    add(new OtherPrimeInfo((Sequence) obj));

	}
    }

    public static OtherPrimeInfos decode(byte[] b) throws PkiException {
	return (new OtherPrimeInfos(b));
    }

    public void add(OtherPrimeInfo aci) {
	list.add(aci);
    }

    public OtherPrimeInfo get(int i) {
	return list.get(i);
    }

    /**
     * When seqOf is set it is returned as is, so entries added later show in get and size but not
     * in this encoding. With no seqOf, an empty list yields an empty SequenceOf.
     */
    public SequenceOf getASN1Object() throws ASN1Exception {
	if (seqOf != null)
	    return seqOf;
	SequenceOf result = new SequenceOf(type);
	int size = size();
	for (int i = 0; i < size; i++) {
	    result.add(get(i).getASN1Object());
	}
	return result;
    }

    public int size() {
	return list.size();
    }

}
