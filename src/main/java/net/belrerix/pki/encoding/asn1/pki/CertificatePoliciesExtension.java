/*
 * Adapts a CertificatePolicies list to the ExtensionObject interface. Encoding is delegated to the
 * wrapped list. Decoding parses DER against the same registered type and then hands the result to
 * CertificatePolicies.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

/**
 * 
 * <p>CertificatePolicies扩展</p>
 * <p>CertificatePolicies ::= SEQUENCE SIZE(1..MAX) OF PolicyInformation</p>
 *
 */
public final class CertificatePoliciesExtension extends ExtensionObject {
    private static final SequenceOfType type;
    private CertificatePolicies policies;
    
    public CertificatePoliciesExtension(final CertificatePolicies policies) {
        // The argument is stored as is, and getASN1Object later calls into it.
        this.policies = policies;
    }
    
    private CertificatePoliciesExtension(final byte[] der) throws PkiException {
        final SequenceOf seqof = (SequenceOf)ASN1Object.decode(der, CertificatePoliciesExtension.type);
        // The decoded sequence passes a second type match inside the CertificatePolicies
        // constructor.
        this.policies = new CertificatePolicies(seqof);
    }
    
    public static CertificatePoliciesExtension decode(final byte[] der) throws PkiException {
        return new CertificatePoliciesExtension(der);
    }
    
    public static SequenceOfType getASN1Type() {
        return CertificatePoliciesExtension.type;
    }
    
    @Override
    public ASN1Object getASN1Object() throws PkiException {
        // Because of the delegation, an empty policy list throws PkiException here as well.
        return this.policies.getASN1Object();
    }
    
    public CertificatePolicies getCertificatePolicies() {
        return this.policies;
    }
    
    static {
        type = (SequenceOfType)ASN1TypeManager.getInstance().get("CertificatePolicies");
    }
}
