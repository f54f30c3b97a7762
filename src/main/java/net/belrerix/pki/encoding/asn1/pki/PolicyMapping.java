/*
 * Wraps one ASN.1 PolicyMapping, a SEQUENCE of two object identifiers, around a single Sequence
 * field. An instance comes from two dotted OID strings, from an existing Sequence checked against
 * the registered type, or from DER bytes through decode. The getters read elements 0 and 1 back as
 * strings.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/*
   PolicyMapping ::= SEQUENCE {
        issuerDomainPolicy      CertPolicyId,
        subjectDomainPolicy     CertPolicyId
   }
 */

/**
 * 用于表示PolicyMapping
 */
public final class PolicyMapping {

    /**
     * Looked up by name once, at class load, from the shared type registry; the constructors and
     * the match check all use it.
     */
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyMapping");

    /**
     * Element 0 holds the issuer-domain OID and element 1 the subject-domain OID, the positions
     * both getters cast and read.
     */
    private Sequence seq;


    /**
     * 用来构造PolicyMapping
     * @param issuerDomainPolicy issuerDomainPolicy
     * @param subjectDomainPolicy subjectDomainPolicy
     * @throws PkiException
     */
    public PolicyMapping(String issuerDomainPolicy, String subjectDomainPolicy) throws PkiException {

        // Refuses a mapping of a policy onto itself, e.g. "1.2.3" to "1.2.3"; a null issuer
        // argument fails here with NullPointerException before any other check.
        if (issuerDomainPolicy.equals(subjectDomainPolicy))
            throw new PkiException("issuerDomainPolicy==subjectDomainPolicy");

        // 2.5.29.32.0 is the anyPolicy OID, which this constructor refuses on either side of a
        // mapping.
        if (issuerDomainPolicy.equals("2.5.29.32.0"))
            throw new PkiException("issuerDomainPolicy is AnyPolicy");

        if (subjectDomainPolicy.equals("2.5.29.32.0"))
            throw new PkiException("issuerDomainPolicy is AnyPolicy");

        // The order of the two adds fixes the issuer at index 0 and the subject at index 1.
        this.seq = new Sequence(type);
        this.seq.add(new ObjectIdentifier(issuerDomainPolicy));
        this.seq.add(new ObjectIdentifier(subjectDomainPolicy));

    }

    /**
     * 从Sequence对象创建PolicyMapping
     * @param seq Sequence对象
     * @throws PkiException
     */
    public PolicyMapping(Sequence seq) throws PkiException {
        // A Sequence that does not match the registered PolicyMapping structure is refused; a
        // matching one is kept as the same object, not rebuilt.
        if (!type.match(seq))
            throw new PkiException("not PolicyMapping");
        this.seq = seq;
    }

    private PolicyMapping(byte[] encoded) throws ASN1Exception {
        // Decodes against the PolicyMapping type and casts the result, so the getters see the same
        // two-element layout.
        this.seq = (Sequence) ASN1Object.decode(encoded, type);
    }


    /**
     * 解码出PolicyMapping对象
     * @param encoded DER编码数据
     * @return PolicyMapping对象
     * @throws ASN1Exception
     */
    public static PolicyMapping decode(byte[] encoded) throws ASN1Exception {
        return new PolicyMapping(encoded);
    }

    /**
     * 取PolicyMapping的类型
     * @return PolicyMapping类型
     */
    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * 获取ASN1对象
     * @return ASN1对象
     */
    public ASN1Object getASN1Object() {
        return this.seq;
    }

    /**
     * 取issuerDomainPolicy
     * @return issuerDomainPolicy
     */
    public String getIssuerDomainPolicy() {
        // Casts element 0 to ObjectIdentifier, which depends on the Sequence having been built or
        // type-checked by one of the constructors.
        return ((ObjectIdentifier) this.seq.get(0)).getString();
    }

    /**
     * 取subjectDomainPolicy
     * @return subjectDomainPolicy
     */
    public String getSubjectDomainPolicy() {
        return ((ObjectIdentifier) this.seq.get(1)).getString();
    }
}
