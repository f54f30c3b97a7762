/*
 * Parses a PKCS#10 certification request from DER bytes, bare Base64 or PEM text, given either as
 * a String or as a byte range. It keeps two views of the request: an ASN1Data for field lookup by
 * dotted path, and the raw encoding. Every input path ends in initDer except the Sequence
 * constructor, which checks the type and encodes the given object. The getters read paths such as
 * certificationRequestInfo.subject from the ASN1Data, and verify combines getTbs, getSignature,
 * the subject public key and the signature algorithm.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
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
public final class CertificationRequest {
	/**
	 * CertificationRequest的ASN1类型
	 */
    private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("CertificationRequest");
    /**
     * CertificationRequest
     */
    private ASN1Data req;
    /**
     * 编码
     */
    private byte[] encode;
    /**
     * 根据Base64或PEM编码的请求生成对象。
     * @param pem Base64或PEM格式的请求
     * @throws PkiException
     */
    public CertificationRequest(final String pem) throws PkiException {
        this.init(pem);
    }
    /**
     * 生成请求
     * @param certreq CertificationRequest
     * @throws PkiException
     */
    public CertificationRequest(final Sequence certreq) throws PkiException {
        // Only the shape is checked against the type; the stored encoding is produced by encoding
        // the given Sequence.
        if (!CertificationRequest.type.match(certreq)) {
            throw new PkiException("bad cert");
        }
        this.req = new ASN1Data("CertificationRequest", certreq);
        this.encode = certreq.encode();
    }
    /**
     * 生成请求
     * @param der CertificationRequest
     * @throws PkiException
     */
    public CertificationRequest(final byte[] der) throws PkiException {
        this.init(der, 0, der.length);
    }
    /**
     * 生成请求
     * @param certreq CertificationRequest
     * @param offset 偏移
     * @param len len
     * @throws PkiException
     */
    public CertificationRequest(final byte[] certreq, final int offset, final int len) throws PkiException {
        this.init(certreq, offset, len);
    }
    /**
     * 生成请求
     * @param der CertificationRequest
     * @return CertificationRequest
     * @throws PkiException
     */
    public static CertificationRequest decode(final byte[] der) throws PkiException {
        return new CertificationRequest(der);
    }
    /**
     * 获取CertificationRequest的ASN1类型
     * @return CertificationRequest的ASN1类型
     */
    public static SequenceType getASN1Type() {
        return CertificationRequest.type;
    }
    /**
     * 解析Base64或PEM编码的请求
     * @param pem Base64或PEM编码
     * @throws PkiException
     */
    private void init(final String pem) throws PkiException {
        if (pem == null || pem.length() == 0) {
            throw new PkiException("bad input param");
        }
        // The first character picks the format. DER starts with the SEQUENCE tag 0x30, whose top
        // six bits are 001100, so its Base64 form begins with 'M'. PEM text begins with the dash
        // of its header line. Anything else is rejected.
        final char flag = pem.charAt(0);
        byte[] der = null;
        if (flag == 'M') {
            der = Base64.decode(true, pem);
            this.initDer(der, 0, der.length);
        }
        else {
            if (flag != '-') {
                throw new PkiException("bad cert encode");
            }
            // The NEW CERTIFICATE REQUEST label is tried first; if it fails, the plain label is
            // tried, and a second failure propagates to the caller.
            try {
                der = Base64.pemDecode("NEW CERTIFICATE REQUEST", pem);
            }
            catch (PkiException e) {
                der = Base64.pemDecode("CERTIFICATE REQUEST", pem);
            }
            this.initDer(der, 0, der.length);
        }
    }
    /**
     * 解析DER、Base64或PEM编码的请求
     * @param der 编码
     * @param start 起始位置
     * @param len 长度
     * @throws PkiException
     */
    private void init(final byte[] der, final int start, final int len) throws PkiException {
        // start + len must not exceed the array: for a 100-byte array, start 90 with len 10 is
        // accepted and len 11 is rejected.
        if (der == null || start < 0 || len <= 0) {
            throw new PkiException("bad input param");
        }
        if (start + len > der.length) {
            throw new PkiException("bad input param");
        }
        // The first byte is checked as the DER SEQUENCE tag 48 (0x30), then as ASCII 'M' (77) for
        // bare Base64, then as '-' (45) for PEM, mirroring the String parser.
        if (der[start] == 48) {
            this.initDer(der, start, len);
        }
        else {
            byte[] val = null;
            int vallen = 0;
            if (der[start] == 77) {
                String str;
                try {
                    // Only the bytes from start to start + len are turned into text, so any
                    // surrounding data in the array is ignored.
                    str = new String(der, start, len, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new PkiException("bad cert encode");
                }
                val = Base64.decode(true, str);
                vallen = val.length;
            }
            else {
                if (der[start] != 45) {
                    throw new PkiException("bad cert encode");
                }
                String str;
                try {
                    str = new String(der, start, len, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new PkiException("bad cert encode");
                }
                try {
                    val = Base64.pemDecode("NEW CERTIFICATE REQUEST", str);
                }
                catch (PkiException e2) {
                    val = Base64.pemDecode("CERTIFICATE REQUEST", str);
                }
                vallen = val.length;
            }
            this.initDer(val, 0, vallen);
        }
    }
    /**
     * 解析DER编码的请求
     * @param der DER编码
     * @param start 起始位置
     * @param len 长度
     * @throws PkiException
     */
    private void initDer(final byte[] der, final int start, final int len) throws PkiException {
        // Decoding is limited to the given range and must match the CertificationRequest type; a
        // null result is treated as a malformed encoding.
        final ASN1Object tmpobj = ASN1Object.decode(der, start, len, CertificationRequest.type);
        if (tmpobj == null) {
            throw new PkiException("bad cert der encode");
        }
        this.req = new ASN1Data("CertificationRequest", tmpobj);
        // The range is copied into a new array, so later changes to the caller's buffer do not
        // alter derEncode or pemEncode.
        this.encode = new byte[len];
        System.arraycopy(der, start, this.encode, 0, len);
    }
    /**
     * 获取对象的ASN1编码
     * @return ASN1编码
     */
    public byte[] derEncode() {
        // Returns the stored array itself, so a caller that modifies it changes what later calls
        // see.
        return this.encode;
    }
    /**
     * 获取CertificationRequest对象
     * @return CertificationRequest对象
     */
    public Sequence getASN1Object() {
        return (Sequence)this.req.getValue();
    }
    /**
     * 获取CertificationRequest中的Attributes
     * @return CertificationRequest中的Attributes
     * @throws PkiException
     */
    public Attributes getAttributes() throws PkiException {
        // The path ends in value to step inside the [0] tagged attributes; null is returned when
        // nothing is found there.
        final ASN1Object obj = this.req.getValue("certificationRequestInfo.attributes.value");
        if (obj == null) {
            return null;
        }
        return new Attributes((SetOf)obj);
    }
    /**
     * 获取CertificationRequest对象
     * @return CertificationRequest对象
     */
    public Sequence getCertReqObject() {
        // Returns the same object as getASN1Object.
        return (Sequence)this.req.getValue();
    }
    /**
     * 获取请求的签名值。
     * @return 签名值
     */
    public byte[] getSignature() throws PkiException {
        // Signature, algorithm, subject, public key info and version are required fields, so their
        // absence throws instead of returning null as getAttributes does.
        final ASN1Object obj = this.req.getValue("signature");
        if (obj == null) {
            throw new PkiException("get signature fail");
        }
        final BitString bit = (BitString)obj;
        // A signature must fill whole bytes; any unused trailing bits cause a PkiException.
        if ((bit).getUnusedBits() != 0) {
            throw new PkiException("signature's unusedBits is not zeor " + bit.getUnusedBits());
        }
        return bit.getValue();
    }
    /**
     * 获取签名算法标识
     * @return 签名算法标识
     */
    public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
        final ASN1Object obj = this.req.getValue("signatureAlgorithm");
        if (obj == null) {
            throw new PkiException("get signature algorithm fail");
        }
        return new AlgorithmIdentifier((Sequence)obj);
    }
    /**
     * 获取CertificationRequest中的subject
     * @return CertificationRequest中的subject
     * @throws PkiException
     */
    public X500Name getSubject() throws PkiException {
        final ASN1Object obj = this.req.getValue("certificationRequestInfo.subject");
        if (obj == null) {
            throw new PkiException("get subject fail");
        }
        return new X500Name((SequenceOf)obj);
    }
    /**
     * 获取CertificationRequest中的请求者公钥信息
     * @return CertificationRequest中的请求者公钥信息
     * @throws PkiException
     */
    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
        final ASN1Object obj = this.req.getValue("certificationRequestInfo.subjectPKInfo");
        if (obj == null) {
            throw new PkiException("get subjectPublicKeyInfo fail");
        }
        return new SubjectPublicKeyInfo((Sequence)obj);
    }
    /**
     * 获取请求的待签名值
     * @return 待签名值
     * @throws PkiException
     */
    public byte[] getTbs() throws PkiException {
        final ASN1Object obj = this.req.getValue("certificationRequestInfo");
        if (obj == null) {
            throw new PkiException("get certificationRequestInfo fail");
        }
        // The signed bytes come from encoding the parsed certificationRequestInfo object again,
        // not from a slice of the stored encoding.
        return obj.encode();
    }
    /**
     * 获取CertificationRequest版本
     * @return CertificationRequest版本
     * @throws PkiException
     */
    public int getVersion() throws PkiException {
        final ASN1Object obj = this.req.getValue("certificationRequestInfo.version");
        if (obj == null) {
            throw new PkiException("get version fail");
        }
        // Version 0 stands for v1, the only value listed for this field.
        return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
    }
    /**
     * pem编码编码
     * @return pem编码编码
     */
    public String pemEncode() {
        // The NEW CERTIFICATE REQUEST label is always used, even when the input was read with the
        // plain CERTIFICATE REQUEST label.
        return Base64.pemEncode("NEW CERTIFICATE REQUEST", this.encode);
    }
    /**
     * 验签串。
     * @param verify 签名验证
     * @return 签名是否正确
     * @throws PkiException
     */
    public boolean verify(final Verifible verify) throws PkiException {
        // The signed data and the signature are fetched first. A failure in any getter throws
        // PkiException before the verifier is called, and the verifier's boolean is returned
        // unchanged.
        final byte[] inbuf = this.getTbs();
        final byte[] signature = this.getSignature();
        return verify.verify(this.getSubjectPublicKeyInfo().getPublicKey(), this.getSignatureAlgorithmIdentifier(), inbuf, 0, inbuf.length, signature);
    }
}
