/*
 * Holds the requestList of an OCSP TBS request as a sequence-of SingleRequest entries.
 * OCSPRequestBuilder embeds this list through getASN1Object. A list can start empty, be decoded
 * from DER, or wrap an existing sequence-of that matches the registered type.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class RequestList {
    private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("OCSPTBSRequest.requestList");

    private SequenceOf list;

    private RequestList(byte[] der) throws ASN1Exception {
        this.list =(SequenceOf)ASN1Object.decode(der, type);
    }

    public RequestList() {
        this.list =new SequenceOf(type);
    }

    /**
     * Rejects a sequence-of that doesn't match the requestList type, so the wrapped list always
     * has that type.
     */
    public RequestList(SequenceOf seqOf) throws PkiException {
        if (!type.match(seqOf)) {
            throw new PkiException("not RequestList");
        }
        this.list =seqOf;
    }

    public static RequestList decode(byte[] der) throws ASN1Exception {
        return new RequestList(der);
    }

    public static SequenceOfType getASN1Type() {
        return type;
    }

    public void add(SingleRequest singleRequest) throws ASN1Exception {
        this.list.add(singleRequest.getASN1Object());
    }

    /**
     * Each call builds a new SingleRequest over the stored element, which is cast to Sequence.
     */
    public SingleRequest get(int index) throws PkiException {
        return new SingleRequest((Sequence)this.list.get(index));
    }

    /**
     * Returns the live list, so later adds show in an already-built request that holds it.
     */
    public ASN1Object getASN1Object() {
        return this.list;
    }

    public int size() {
        return this.list.size();
    }
}
