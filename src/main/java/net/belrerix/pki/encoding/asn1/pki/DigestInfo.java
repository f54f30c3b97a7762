package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/**
 * 6.2 - RSA Algorithm Identifier
 *
 * <blockquote>
 *
 * <pre>
 * When PKCS #1 v1.5conforming implementations generate a digital signature, they encode an ASN.1 value of the following type,
 *   DigestInfo ::= SEQUENCE
 *   {
 *     digestAlgorithm DigestAlgorithmIdentifier
 *     digest OCTET STRING
 *   }
 *
  *  DigestAlgorithmIdentifier ::= AlgorithmIdentifier
 * </pre>
 *
 * </blockquote>
 *
 */
public final class DigestInfo {
    /**
     * Two-element SEQUENCE: index 0 is the algorithm identifier and index 1 is the digest OCTET
     * STRING. getDigest and getDigestAlgorithm read by these positions.
     */
    private Sequence info;
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("DigestInfo");

    /**
     * 6.3 - MD5 Algorithm Identifier
     *
     * <blockquote>
     *
     * <pre>
     * 	The object identifier for MD5 follows.
     *
     * 		mD5 OBJECT IDENTIFIER ::=
     *    			{ iso(1) member-body(2) US(840) rsadsi(113549)
     *			digestAlgorithm(2) 5 }
     *
     * When this OID is used the parameters MUST be present and MUST be NULL
     *
     * </pre>
     *
     * </blockquote>
     *
     *
     * @param algoOid digest算法OID
     * @param digest  数字摘要
     *
     */
    public DigestInfo(final String algoOid, final byte[] digest) {
        info = new Sequence(type);

        // The identifier always gets an explicit NULL parameter, as the MD5 note above requires.
        info.add(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(algoOid).getASN1Object());
        info.add(new OctetString(digest));
    }

    /**
     * 使用该构造函数,需要清楚info里的内容,用户自己构造Sequence
     *
     * @param info
     * @throws PkiException
     */
    public DigestInfo(Sequence info) throws PkiException {
        // A Sequence not matching DigestInfo is rejected, so the casts in the getters hold for
        // stored values.
        if (!type.match(info))
            throw new PkiException("not DigestInfo");

        this.info = info;
    }

    /**
     * 调用者能确保algo的param内容正确
     *
     * @param algo
     * @param digest
     */
    public DigestInfo(AlgorithmIdentifier algo, byte[] digest) {
        info = new Sequence(type);
        // The identifier is added exactly as given. Its parameter is not replaced by NULL.
        info.add(algo.getASN1Object());
        info.add(new OctetString(digest));
    }

    private DigestInfo(byte[] b) throws ASN1Exception {
        info = (Sequence) ASN1Object.decode(b, type);
    }

    public static DigestInfo decode(byte[] b) throws ASN1Exception {
        return new DigestInfo(b);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    public Sequence getASN1Object() {
        return info;
    }

    public byte[] getDigest() {
        return ((OctetString) info.get(1)).getValue();
    }

    /**
     * 可能不知道具体的算法OID,由用户自己解析
     *
     * @return
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        Sequence algo = (Sequence) info.get(0);
        return new AlgorithmIdentifier(algo);
    }
}
