package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Holds the responses list of OCSP response data as a sequence-of SingleResponse entries. It can
 * start empty, be decoded from DER, or wrap an existing sequence-of that matches the registered
 * type. Entries go in and come out through their ASN.1 sequences.
 */
public final class Responses {
    private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("OCSPResponseData.responses");

    private SequenceOf list;

    private Responses(byte[] der) throws ASN1Exception {
        list=(SequenceOf)ASN1Object.decode(der,type);
    }

    public Responses() {
        list=new SequenceOf(type);
    }

    /**
     * Rejects a sequence-of of the wrong type, so the wrapped list always matches.
     */
    public Responses(SequenceOf seqOf) throws PkiException {
        if (!type.match(seqOf)) {
            throw new PkiException("not Responses");
        }
        this.list=seqOf;
    }

    public static Responses decode(byte[] der) throws ASN1Exception {
        return new Responses(der);
    }

    public static SequenceOfType getASN1Type() {
        return type;
    }

    public void add(SingleResponse singleResponse) throws ASN1Exception {
        this.list.add(singleResponse.getASN1Object());
    }

    /**
     * Each call builds a new SingleResponse over the stored element, which is cast to Sequence.
     */
    public SingleResponse get(int index) throws PkiException {
        return new SingleResponse((Sequence)this.list.get(index));
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ASN1Object getASN1Object() {
        return this.list;
    }

    public int size() {
        return this.list.size();
    }
}
