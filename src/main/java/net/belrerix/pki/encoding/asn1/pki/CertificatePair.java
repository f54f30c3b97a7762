/*
 * Wraps a CertificatePair sequence holding up to two certificates, each under its own context tag:
 * [0] for the one issued to this CA and [1] for the one issued by it. Instances come from checking
 * an existing Sequence, building from two certificates, or decoding DER. The getters look fields
 * up by name and unwrap the tagged value into an X509Certificate.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.PkiException;

/**
 * <p>CertificatePair ::= SEQUENCE {

        issuedToThisCA          [0] X509Certificate OPTIONAL,
        issuedByThisCA          [1] X509Certificate OPTIONAL,
        ... }
-- at least one of the pair shall be present
</p>
 *
 */
public final class CertificatePair {
    private static final SequenceType type;
    private Sequence seq;
    
    public CertificatePair(final Sequence sequence) throws PkiException {
        if (!CertificatePair.type.match(sequence)) {
            throw new PkiException("not CertificatePair");
        }
        // A sequence can match the type and still be empty, since both fields are optional; this
        // check requires at least one of them.
        if (sequence.size() == 0) {
            throw new PkiException("no issuedToThisCA nor issuedByThisCA");
        }
        this.seq = sequence;
    }
    
    public CertificatePair(final X509Certificate issuedToThisCA, final X509Certificate issuedByThisCA) throws PkiException {
        if (issuedToThisCA == null && issuedByThisCA == null) {
            throw new PkiException("issuedToThisCA and issuedByThisCA both null");
        }
        this.seq = new Sequence(CertificatePair.type);
        // Tags are added in the order 0 then 1, matching the field order of the sequence type; a
        // null argument simply leaves its field out.
        if (issuedToThisCA != null) {
            this.seq.add(new TaggedValue(ASN1Object.Context, 0, false, issuedToThisCA.getASN1Object()));
        }
        if (issuedByThisCA != null) {
            this.seq.add(new TaggedValue(ASN1Object.Context, 1, false, issuedByThisCA.getASN1Object()));
        }
    }
    
    private CertificatePair(final byte[] der) throws ASN1Exception {
        this.seq = (Sequence)ASN1Object.decode(der, CertificatePair.type);
    }
    
    public static CertificatePair decode(final byte[] der) throws ASN1Exception {
        return new CertificatePair(der);
    }
    
    public static SequenceType getASN1Type() {
        return CertificatePair.type;
    }
    
    public Sequence getASN1Object() {
        return this.seq;
    }
    
    public X509Certificate getIssuedByThisCA() throws PkiException {
        // Returns null when the named field is absent; otherwise the inner value is cast to a
        // Sequence and passed to the X509Certificate constructor.
        final TaggedValue value = (TaggedValue)this.seq.get("issuedByThisCA");
        if (value == null) {
            return null;
        }
        return new X509Certificate((Sequence)value.getInnerValue());
    }
    
    public X509Certificate getIssuedToThisCA() throws PkiException {
        final TaggedValue value = (TaggedValue)this.seq.get("issuedToThisCA");
        if (value == null) {
            return null;
        }
        return new X509Certificate((Sequence)value.getInnerValue());
    }
    
    static {
        type = (SequenceType)ASN1TypeManager.getInstance().get("CertificatePair");
    }
}
