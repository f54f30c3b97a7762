package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/*
   id-qt          OBJECT IDENTIFIER ::=  { id-pkix 2 }
   id-qt-cps      OBJECT IDENTIFIER ::=  { id-qt 1 }
   id-qt-unotice  OBJECT IDENTIFIER ::=  { id-qt 2 }

   PolicyQualifierInfo ::= SEQUENCE {
        policyQualifierId  PolicyQualifierId,
        qualifier          ANY DEFINED BY policyQualifierId }

   PolicyQualifierId ::= OBJECT IDENTIFIER ( id-qt-cps | id-qt-unotice )

   Qualifier ::= CHOICE {
        cPSuri           CPSuri,
        userNotice       UserNotice }

   CPSuri ::= IA5String

   UserNotice ::= SEQUENCE {
        noticeRef        NoticeReference OPTIONAL,
        explicitText     DisplayText OPTIONAL }

   NoticeReference ::= SEQUENCE {
        organization     DisplayText,
        noticeNumbers    SEQUENCE OF INTEGER }

   DisplayText ::= CHOICE {
        ia5String        IA5String      (SIZE (1..200)),
        visibleString    VisibleString  (SIZE (1..200)),
        bmpString        BMPString      (SIZE (1..200)),
        utf8String       UTF8String     (SIZE (1..200)) }
 */

/**
 * 用于表示PolicyQualifierInfo扩展
 */
public final class PolicyQualifierInfo {

    /**
     * id-qt-cps and id-qt-unotice, the two qualifier ids the schema above allows.
     */
    public final static String CPS_OID = "1.3.6.1.5.5.7.2.1";
    public final static String UNOTICE_OID = "1.3.6.1.5.5.7.2.2";

    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyQualifierInfo");

    private Sequence seq;


    /**
     * 用来构造PolicyQualifierInfo
     * @param policyQualifierId PolicyQualifierId
     * @param qualifier Qualifier
     */
    public PolicyQualifierInfo(String policyQualifierId, ASN1Object qualifier) {
        // Nothing checks that the qualifier fits the id; CreateCPS and CreateUserNotice pair them.
        this.seq = new Sequence(type);
        this.seq.add(new ObjectIdentifier(policyQualifierId));
        this.seq.add(qualifier);
    }

    /**
     * 从Sequence对象创建PolicyQualifierInfo
     * @param seq Sequence对象
     * @throws PkiException
     */
    public PolicyQualifierInfo(Sequence seq) throws PkiException {
        // The given Sequence is kept as is, not copied, after a structural match against the
        // registry type.
        if (!type.match(seq))
            throw new PkiException("not PolicyQualifierInfo");
        this.seq = seq;
    }


    private PolicyQualifierInfo(byte[] encoded) throws ASN1Exception {
        // Bytes that do not decode as PolicyQualifierInfo throw ASN1Exception.
        this.seq = (Sequence) ASN1Object.decode(encoded, type);
    }

    /**
     * 构造id-qt-cps对象的PolicyQualifierInfo
     * @param cpsUri cpsUri
     * @return PolicyQualifierInfo对象
     * @throws ASN1Exception
     */
    public static PolicyQualifierInfo CreateCPS(String cpsUri) throws ASN1Exception {
        // The CPS qualifier is a bare IA5String holding the URI; building it can throw
        // ASN1Exception.
        return new PolicyQualifierInfo(CPS_OID, new IA5String(cpsUri));
    }

    /**
     * 构造id-qt-unotice对象的PolicyQualifierInfo
     * @param userNotice userNotice
     * @return PolicyQualifierInfo对象
     */
    public static PolicyQualifierInfo CreateUserNotice(UserNotice userNotice) {
        // The notice's ASN.1 object is shared with the UserNotice, not copied.
        return new PolicyQualifierInfo(UNOTICE_OID, userNotice.getASN1Object());
    }


    /**
     * 解码出PolicyQualifierInfo类型
     * @param encoded DER编码数据
     * @return PolicyQualifierInfo对象
     * @throws ASN1Exception
     */
    public static PolicyQualifierInfo decode(byte[] encoded) throws ASN1Exception {
        return new PolicyQualifierInfo(encoded);
    }

    /**
     * 取PolicyQualifierInfo的类型
     * @return PolicyQualifierInfo类型
     */
    public static SequenceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return this.seq;
    }

    /**
     * 返回policyQualifierId
     *
     * @return policyQualifierId
     */
    public String getPolicyQualifierId() {
        return ((ObjectIdentifier) this.seq.get(0)).getString();
    }

    /**
     * 返回qualifier
     *
     * @return qualifier
     */
    public ASN1Object getQualifier() {
        // Typed only as ASN1Object: an IA5String under CPS_OID and the notice sequence under
        // UNOTICE_OID when built by the factory methods.
        return this.seq.get(1);
    }
}
