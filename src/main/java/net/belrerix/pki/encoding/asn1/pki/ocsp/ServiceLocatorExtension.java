/*
 * Holds the value of the OCSP service-locator extension: the certificate issuer's name, optionally
 * followed by an info-access locator. It can be built from those parts or decoded from DER. The
 * getters read the issuer at index 0 and the locator at index 1, returning null when no locator is
 * stored.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;
import net.belrerix.pki.encoding.asn1.pki.InfoAccessExtension;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

public final class ServiceLocatorExtension extends ExtensionObject {
    private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("OCSPServiceLocator");

    private Sequence seq;

    private ServiceLocatorExtension(byte[] der) throws ASN1Exception {
        this.seq=(Sequence)ASN1Object.decode(der,type);
    }
    /**
     * The issuer is required and is added first. A null locator leaves a one-element sequence.
     */
    public ServiceLocatorExtension(X500Name issuer,InfoAccessExtension locator ) throws PkiException {
        this.seq=new Sequence(type);
        this.seq.add(issuer.getASN1Object());
        if (locator!=null) {
            this.seq.add(locator.getASN1Object());
        }
    }

    public static ServiceLocatorExtension decode(byte[] der) throws ASN1Exception {
        return new ServiceLocatorExtension(der);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    @Override
    public ASN1Object getASN1Object() {
        return this.seq;
    }

    public X500Name getIssuer() throws PkiException {
        // The issuer is stored as a sequence-of and rewrapped as a new X500Name on each call.
        SequenceOf issuer=(SequenceOf)this.seq.get(0);
        return new X500Name(issuer);
    }

    public InfoAccessExtension getLocator() throws ASN1Exception {
        if (this.seq.size()!=2)
            return null;
        // The stored element is re-encoded and decoded again, so the returned extension is a new
        // object rather than a view of the sequence.
        return InfoAccessExtension.decode(this.seq.get(1).encode());
    }
}
