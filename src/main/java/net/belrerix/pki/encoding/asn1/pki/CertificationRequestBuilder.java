package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.PkiException;

/**
 * <p>CertificationRequest ::= SEQUENCE {
 * certificationRequestInfo        SEQUENCE {
 * 	version         INTEGER { v1(0) },
 * 	subject         Name,
 * 	subjectPKInfo   SubjectPublicKeyInfo,
 * 	attributes      [0] IMPLICIT SET OF Attribute {{ CRIAttributes }}
 * },
 * signatureAlgorithm  AlgorithmIdentifier,
 * signature           BIT STRING
 * }
 * 
 * CRIAttributes   ATTRIBUTE ::= {
 * 	aa-challengePassword | aa-extensionRequest , ... }
 * aa-challengePassword ATTRIBUTE ::= {
 * 	WITH SYNTAX           DirectoryString {pkcs-9-ub-challengePassword}
 * 	EQUALITY MATCHING RULE       caseExactMatch
 * 	SINGLE VALUE  TRUE
 * 	ID                     pkcs-9-at-challengePassword }
 * aa-extensionRequest  AttributeOneAndOnly {Extensions}
 * ID            pkcs-9-at-extensionRequest
 * }
 * </p>
 */
public final class CertificationRequestBuilder {
	/**
	 * CertificationRequest的ASN1类型
	 */
    private static final SequenceType certreqType=(SequenceType)ASN1TypeManager.getInstance().get("CertificationRequest");
    
    /**
     * CertificationRequestInfo的ASN1类型
     */
    private static final SequenceType tbsType=(SequenceType)ASN1TypeManager.getInstance().get("CertificationRequestInfo");
    /**
     * CertificationRequestInfo.attributes的ASN1类型
     */
    private static final TaggedType attrsType=(TaggedType)ASN1TypeManager.getInstance().get("CertificationRequestInfo.attributes");
    /**
     * 请求者公钥信息
     */
    private SubjectPublicKeyInfo pubkey;
    /**
     * 标识名
     */
    private X500Name subject;
    /**
     * 版本号
     */
    private int version=0;
    /**
     * Attributes
     */
    private Attributes attrs=new Attributes();
    /**
     * 构造待签名数据 CertificationRequestInfo。
     * @param sigalg 签名算法
     * @return CertificationRequestInfo
     * @throws PkiException
     */
    private Sequence buildTbs(final AlgorithmIdentifier sigalg) throws PkiException {
        //检查信息完整性
        this.checkCompleteness();
        // Field order must follow CertificationRequestInfo: version, subject, subjectPKInfo,
        // attributes.
        final Sequence res=new Sequence(CertificationRequestBuilder.tbsType);
        // Always 0 (v1); no method here changes version.
        res.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
        res.add(this.subject.getASN1Object());
        res.add(this.pubkey.getASN1Object());
        // The attributes field is always written, even with no attributes, since the type does not
        // mark it OPTIONAL.
        res.add(new TaggedValue(CertificationRequestBuilder.attrsType,this.attrs.getASN1Object()));
        return res;
    }
    /**
     * 检查请求是否完整。
     * @throws PkiException
     */
    private void checkCompleteness() throws PkiException {
        if(this.attrs == null) {
            throw new PkiException("no attrs");
        }
        if(this.subject == null) {
            throw new PkiException("no subject");
        }
        if(this.pubkey == null) {
            throw new PkiException("no pubkey");
        }
    }
    /**
     * 设置 attribute
     * @param attr
     * @throws PkiException
     */
    public void setAttributes(Attributes attr) throws PkiException {
        if(attr == null) {
            throw new PkiException("attrs is null");
        }
        this.attrs=attr;
    }
    /**
     * 设置主题名
     * @param subjectName 主题名
     * @throws PkiException
     */
    public void setSubject(X500Name subjectName) throws PkiException {
        if(subjectName == null) {
            throw new PkiException("subject is null");
        }
        this.subject=subjectName;
    }
    /**
     * 设置请求者公钥信息
     * @param pub
     * @throws PkiException
     */
    public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo pub) throws PkiException {
        if(pub == null) {
            throw new PkiException("pubkey is null");
        }
        this.pubkey=pub;
    }
    /**
     * 签名。
     * @param signer 签名者
     * @param sigalg 签名算法
     * @return 签名结果
     * @throws PkiException
     */
    public CertificationRequest sign(Signable signer,AlgorithmIdentifier sigalg) throws PkiException {
        // setSubject and setSubjectPublicKeyInfo must be called first, or building the data to
        // sign throws PkiException.
        if(signer == null) {
            throw new PkiException("signer is null");
        }
        if(sigalg == null) {
            throw new PkiException("signAlgo is null");
        }
        Sequence tbs=this.buildTbs(sigalg);
        // These exact bytes are signed, and the same tbs object is placed in the request, so the
        // two stay the same.
        byte[] to_sign=tbs.encode();
        byte[] sig=signer.sign(sigalg,to_sign,0,to_sign.length);
        Sequence sigcert=new Sequence(CertificationRequestBuilder.certreqType);
        sigcert.add(tbs);
        sigcert.add(sigalg.getASN1Object());
        // Zero unused bits, which CertificationRequest.getSignature requires.
        sigcert.add(new BitString(0,sig));
        // The constructor checks the result against the CertificationRequest type and stores its
        // encoding.
        return new CertificationRequest(sigcert);
    }
}
