package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * The sequence holds the signature algorithm at index 0 and an optional public-key algorithm at
 * index 1. The getters depend on that order.
 */
public final class PreferredSignatureAlgorithm {
    private static final SequenceType type;

    private Sequence seq;

    static {
        type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPPreferredSignatureAlgorithm");
    }

    /**
     * Creates a Preferred Signature Algorithm object from Sequence object.
     * @param seq  the Sequence object
     * @exception PkiException  if not a preferred signature algorithm
     */
    public PreferredSignatureAlgorithm(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("not PreferredSignatureAlgorithm");
        this.seq = seq;
    }

    /**
     * Creates a Preferred Signature Algorithm object.
     * @param sigIdentifier  signature algorithm identifier
     * @param pubKeyAlgIdentifier  signing public key algorithm identifier
     */
    public PreferredSignatureAlgorithm(AlgorithmIdentifier sigIdentifier, SMIMECapability pubKeyAlgIdentifier) {
        // sigIdentifier must not be null; it is added first so it sits at index 0.
        seq = new Sequence(type);
        seq.add(sigIdentifier.getASN1Object());
        // Leaving out a null public-key algorithm keeps the sequence at size 1, and that size is
        // what getPubKeyAlgIdentifier tests.
        if(pubKeyAlgIdentifier != null)
        {
            seq.add(pubKeyAlgIdentifier.getASN1Object());
        }
    }

    private PreferredSignatureAlgorithm(byte[] value) throws ASN1Exception {
        seq = (Sequence) ASN1Object.decode(value, type);
    }

    /**
     * Decodes a preferred signature algorithm from ASN.1 DER encoded bytes.
     * @param value  the preferred signature algorithm
     * @return the preferred signature algorithm
     * @exception ASN1Exception  on decoding error
     */
    public static PreferredSignatureAlgorithm decode(byte[] value) throws ASN1Exception {
        return new PreferredSignatureAlgorithm(value);
    }

    /**
     * Gets the ASN.1 type of Preferred Signature Algorithm.
     * @return the ASN.1 type
     */
    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * Casts this into an ASN.1 object.
     * @return the ASN.1 object
     */
    public ASN1Object getASN1Object() {
        return seq;
    }

    /**
     * Gets the pubKeyAlgIdentifier.
     * @return the public key algorithm.
     */
    public SMIMECapability getPubKeyAlgIdentifier() throws PkiException {
        // Size 2 means the optional second element is present; any other size is reported as
        // absent.
        if(seq.size() == 2)
            return new SMIMECapability((Sequence) seq.get(1));
        else
            return null;
    }

    /**
     * Gets the sigIdentifier.
     * @return The Signature Algorithm.
     */
    public AlgorithmIdentifier getSigIdentifier() {
        return new AlgorithmIdentifier((Sequence) seq.get(0));
    }
}
