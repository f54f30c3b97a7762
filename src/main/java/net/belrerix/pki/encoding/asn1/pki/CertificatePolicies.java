/*
 * Holds a certificate policies list as a SequenceOf of PolicyInformation sequences. It either
 * starts empty, adopts a sequence that matches the registered type, or decodes DER. Policies are
 * appended with add and read back by index with get, and getASN1Object refuses to hand out the
 * list until it holds at least one entry.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

/**
 * <p> CertificatePolicies
</p>
 */
public final class CertificatePolicies {
    /**
     * ASN1类型
     */
    private static final SequenceOfType type;
    /**
     * CertificatePolicies
     */
    private SequenceOf seqOf;
    /**
     * 生成一个CertificatePolicies
     */
    public CertificatePolicies() {
        // Starts empty, so getASN1Object throws until add has been called at least once.
        this.seqOf = new SequenceOf(CertificatePolicies.type);
    }
    /**
     * 从ASN1对象生成
     * @param sequenceof CertificatePolicies的ASN1对象
     * @throws PkiException
     */
    public CertificatePolicies(final SequenceOf sequenceof) throws PkiException {
        if (!CertificatePolicies.type.match(sequenceof)) {
            throw new PkiException("not CertificatePolicies");
        }
        // The given sequence is adopted, not copied, so later add calls also change the caller's
        // object.
        this.seqOf = sequenceof;
    }
    /**
     * 从编码解析
     * @param der CertificatePolicies的DER编码
     * @throws ASN1Exception
     */
    private CertificatePolicies(final byte[] der) throws ASN1Exception {
        this.seqOf = (SequenceOf)ASN1Object.decode(der, CertificatePolicies.type);
    }
    /**
     * 从编码解析
     * @param der CertificatePolicies编码
     * @return CertificatePolicies
     * @throws ASN1Exception
     */
    public static CertificatePolicies decode(final byte[] der) throws ASN1Exception {
        return new CertificatePolicies(der);
    }
    /**
     * 获取ASN1类型
     * @return ASN1类型
     */
    public static SequenceOfType getASN1Type() {
        return CertificatePolicies.type;
    }
    /**
     * 添加一个PolicyInformation
     * @param policyInfo 一个PolicyInformation
     * @throws ASN1Exception
     */
    public void add(final PolicyInformation policyInfo) throws ASN1Exception {
        this.seqOf.add(policyInfo.getASN1Object());
    }
    /**
     * 获取指定PolicyInformation
     * @param index PolicyInformation索引
     * @return 指定PolicyInformation
     * @throws PkiException
     */
    public PolicyInformation get(final int index) throws PkiException {
        // Returns null when the SequenceOf yields no element for the index; otherwise the element
        // is cast to a Sequence and wrapped.
        final ASN1Object value = this.seqOf.get(index);
        if (value == null) {
            return null;
        }
        return new PolicyInformation((Sequence)value);
    }
    /* 获取CertificatePolicies ASN1对象
     */
    public ASN1Object getASN1Object() throws PkiException {
        // An empty list is rejected, because CertificatePolicies must contain one or more
        // PolicyInformation entries.
        if (this.size() == 0) {
            throw new PkiException("not CertificatePolicies");
        }
        return this.seqOf;
    }
    /**
     * 获取PolicyInformation个数
     * @return PolicyInformation个数
     */
    public int size() {
        return this.seqOf.size();
    }
    
    static {
        // The type is fetched by name from ASN1TypeManager once, when the class loads.
        type = (SequenceOfType)ASN1TypeManager.getInstance().get("CertificatePolicies");
    }
}
