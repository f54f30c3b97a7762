/*
 * Holds the policyQualifiers list of a PolicyInformation as a SEQUENCE OF PolicyQualifierInfo on
 * one SequenceOf. A caller can start empty and add entries, adopt a type-checked SequenceOf, or
 * decode DER bytes. get rebuilds a PolicyQualifierInfo around each element, and getASN1Object
 * refuses an empty list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

public final class PolicyQualifiers {

    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PolicyInformation.policyQualifiers");

    private SequenceOf seqOf;

    public PolicyQualifiers() {
        this.seqOf = new SequenceOf(type);
    }

    public PolicyQualifiers(SequenceOf seqOf) throws PkiException {
        // Refuses a SequenceOf whose structure does not match the registered policyQualifiers
        // type; a matching one is kept as the same object.
        if (!type.match(seqOf))
            throw new PkiException("not PolicyQualifiers");
        this.seqOf = seqOf;
    }

    private PolicyQualifiers(byte[] encoded) throws ASN1Exception  {
        this.seqOf = (SequenceOf) ASN1Object.decode(encoded, type);
    }

    public static PolicyQualifiers decode(byte[] encoded) throws ASN1Exception {
        return new PolicyQualifiers(encoded);
    }

    public static SequenceOfType getASN1Type() {
        return type;
    }

    public void add(PolicyQualifierInfo policyQualifierInfo) throws ASN1Exception {
        this.seqOf.add(policyQualifierInfo.getASN1Object());
    }

    public PolicyQualifierInfo get(int i) throws PkiException {
        // A null element yields null; otherwise the PolicyQualifierInfo constructor re-checks the
        // Sequence and may throw PkiException.
        ASN1Object o = this.seqOf.get(i);
        if (o == null)
            return null;
        return new PolicyQualifierInfo((Sequence) o);
    }

    public ASN1Object getASN1Object() throws PkiException {
        // An empty list is refused, so callers should check size first or handle the exception.
        if (size() == 0)
            throw new PkiException("not PolicyQualifiers");
        return this.seqOf;
    }

    public int size() {
        return this.seqOf.size();
    }
}
