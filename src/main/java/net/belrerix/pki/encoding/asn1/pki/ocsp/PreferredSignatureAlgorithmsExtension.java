/*
 * Holds the preferred-signature-algorithms extension value as a sequence-of. Entries are added as
 * PreferredSignatureAlgorithm ASN.1 objects and rewrapped when read back. The underlying list,
 * returned by getASN1Object, is what the extension framework encodes.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;
import net.belrerix.pki.encoding.asn1.pki.PreferredSignatureAlgorithm;

public final class PreferredSignatureAlgorithmsExtension extends ExtensionObject {
    private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("OCSPPreferredSignatureAlgorithms");

    private SequenceOf seqOf;

    private PreferredSignatureAlgorithmsExtension(byte[] der) throws ASN1Exception {
        // Reached only through decode; the DER must match the registered sequence-of type.
        seqOf=(SequenceOf)ASN1Object.decode(der,type);
    }

    public PreferredSignatureAlgorithmsExtension() {
        this.seqOf =new SequenceOf(type);
    }

    public static PreferredSignatureAlgorithmsExtension decode(byte[] der) throws ASN1Exception {
        return new PreferredSignatureAlgorithmsExtension(der);
    }

    public static SequenceOfType getASN1Type() {
        return type;
    }

    public void add(PreferredSignatureAlgorithm alg) throws ASN1Exception {
        this.seqOf.add(alg.getASN1Object());
    }

    /**
     * Returns null when the list yields null for the index. Otherwise each call wraps the stored
     * sequence in a new PreferredSignatureAlgorithm.
     */
    public PreferredSignatureAlgorithm get(int index) throws PkiException {
        ASN1Object object=this.seqOf.get(index);
        if (object==null) return null;
        return new PreferredSignatureAlgorithm((Sequence)object);
    }

    @Override
    public ASN1Object getASN1Object() {
        // Returns the live list, so entries added later appear in it.
        return this.seqOf;
    }

    public int size() {
        return this.seqOf.size();
    }

}
