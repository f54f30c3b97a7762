/*
 * Holds the policyMappings certificate extension as a SEQUENCE OF PolicyMapping entries on one
 * SequenceOf. A caller either starts empty and adds PolicyMapping objects, or decodes DER bytes.
 * get rebuilds a PolicyMapping around each stored element. getASN1Object hands out the list for
 * encoding only when it has at least one entry.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

/*
   id-ce-policyMappings OBJECT IDENTIFIER ::=  { id-ce 33 }

   PolicyMappings ::= SEQUENCE SIZE (1..MAX) OF SEQUENCE {
        issuerDomainPolicy      CertPolicyId,
        subjectDomainPolicy     CertPolicyId
   }
 */

/**
 * 用来表示policyMappings的扩展对象
 */
public final class PolicyMappingsExtension extends ExtensionObject {

    /**
     * Registry type for PolicyMappings, shared by the empty constructor, decode and getASN1Type.
     */
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PolicyMappings");

    private SequenceOf seqOf;


    /**
     * 构造PolicyMappingsExtension对象
     */
    public PolicyMappingsExtension() {
        // Starts with no entries, so getASN1Object throws until add has been called at least once.
        this.seqOf = new SequenceOf(type);
    }

    private PolicyMappingsExtension(byte[] encoded) throws ASN1Exception {
        this.seqOf = (SequenceOf) ASN1Object.decode(encoded, type);
    }


    /**
     * 解码出PolicyMappingsExtension对象
     * @param encoded DER编码数据
     * @return PolicyMappingsExtension对象
     * @throws ASN1Exception
     */
    public static PolicyMappingsExtension decode(byte[] encoded) throws ASN1Exception {
        return new PolicyMappingsExtension(encoded);
    }

    /**
     * 获取PolicyMappingsExtension类型
     * @return PolicyMappingsExtension类型
     */
    public static SequenceOfType getASN1Type() {
        return type;
    }

    /**
     * 添加PolicyMapping
     * @param policyMapping PolicyMapping对象
     * @throws ASN1Exception
     */
    public void add(PolicyMapping policyMapping) throws ASN1Exception {
        // Appends the mapping's underlying Sequence, not the wrapper object.
        this.seqOf.add(policyMapping.getASN1Object());
    }

    /**
     * 取PolicyMapping
     * @param i PolicyMapping序号
     * @return PolicyMapping对象
     * @throws PkiException
     */
    public PolicyMapping get(int i) throws PkiException {
        // A null element yields null rather than an exception; a present element is re-checked by
        // the PolicyMapping(Sequence) constructor, which may throw PkiException.
        ASN1Object o = this.seqOf.get(i);
        if (o == null)
            return null;
        return new PolicyMapping((Sequence) o);
    }

    @Override
    public ASN1Object getASN1Object() throws PkiException {
        // The ASN.1 definition requires SIZE (1..MAX), so an empty list is refused instead of
        // being encoded.
        if (size() == 0)
            throw new PkiException("not PolicyMappings");
        return this.seqOf;
    }

    /**
     * 取PolicyMapping的个数
     * @return PolicyMapping的个数
     */
    public int size() {
        return this.seqOf.size();
    }
}
