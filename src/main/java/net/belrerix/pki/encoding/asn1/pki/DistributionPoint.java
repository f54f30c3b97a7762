/*
 * Builds and reads a DistributionPoint SEQUENCE of three optional, context-tagged fields. The
 * building constructor wraps each non-null argument in its field's TaggedType and appends the
 * fields in schema order. The getters look a field up by name, strip its outer tag and wrap the
 * inner value in the matching PKI class. Each getter returns null when its field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.PkiException;

/**
 * <blockquote>
 * <pre>
 *4.2.1.14 - CRL Distribution Points
 *
 *   CRLDistributionPoints ::= SEQUENCE SIZE (1..MAX) OF DistributionPoint
 *
 *   DistributionPoint ::= SEQUENCE {
 *        distributionPoint       [0]     DistributionPointName OPTIONAL,
 *        reasons                 [1]     ReasonFlags OPTIONAL,
 *        cRLIssuer               [2]     GeneralNames OPTIONAL }
 *
 * </pre>
 * </blockquote>
 *
 */
public final class DistributionPoint {

    /**
     * Registered type of the whole SEQUENCE, used to validate a given Sequence and to decode
     * bytes.
     */
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("DistributionPoint");

    /**
     * Tagged field types, loaded at class init and used to wrap values added by the building
     * constructor.
     */
    private static final TaggedType distributionPointType = (TaggedType) ASN1TypeManager.getInstance()
            .get("DistributionPoint.distributionPoint");

    private static final TaggedType reasonsType = (TaggedType) ASN1TypeManager.getInstance()
            .get("DistributionPoint.reasons");

    private static final TaggedType cRLIssuerType = (TaggedType) ASN1TypeManager.getInstance()
            .get("DistributionPoint.cRLIssuer");

    /**
     * Backing sequence, handed out unchanged by getASN1Object.
     */
    private Sequence seq;

    /**
     * 创建一个DistributionPoint对象
     *
     * @param seq
     * @throws PkiException
     */
    public DistributionPoint(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("not DistributionPoint");

        this.seq = seq;
    }

    /**
     * 创建一个DistributionPoint对象,对不想要的参数传递null
     *
     * @param distributionPoint
     * @param reasons
     * @param cRLIssuer
     * @throws PkiException
     */
    public DistributionPoint(final DistributionPointName distributionPoint, final BitString reasons,
                             final GeneralNames cRLIssuer) throws PkiException {
        // At least one of distributionPoint and cRLIssuer must be given, so a point holding only
        // reasons is rejected.
        if (distributionPoint == null && cRLIssuer == null)
            throw new PkiException("either distributionPoint or cRLIssuer MUST be present");

        seq = new Sequence(type);

        // Fields are appended in the SEQUENCE's declared order (distributionPoint, reasons,
        // cRLIssuer), and this order must be kept.
        if (distributionPoint != null)
            seq.add(new TaggedValue(distributionPointType, distributionPoint.getASN1Object()));

        if (reasons != null)
            seq.add(new TaggedValue(reasonsType, reasons));

        if (cRLIssuer != null)
            seq.add(new TaggedValue(cRLIssuerType, cRLIssuer.getASN1Object()));
    }

    /**
     * Decodes against the SequenceType; unlike the Sequence constructor, there is no separate
     * match check.
     */
    private DistributionPoint(byte[] b) throws ASN1Exception {
        seq = (Sequence) ASN1Object.decode(b, type);
    }

    public static DistributionPoint decode(byte[] b) throws ASN1Exception {
        return new DistributionPoint(b);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * 获取内部类型
     *
     * @return 返回Sequence
     */
    public ASN1Object getASN1Object() {
        return seq;
    }

    public GeneralNames getCRLIssuer() throws PkiException {
        // A null lookup result means the optional field is absent from the sequence.
        ASN1Object target = seq.get("cRLIssuer");
        if (target == null)
            return null;

        return new GeneralNames((SequenceOf) ((TaggedValue) target).getInnerValue());
    }

    public DistributionPointName getDistributionPoint() throws PkiException {
        ASN1Object target = seq.get("distributionPoint");
        if (target == null)
            return null;

        // The inner value is itself a TaggedValue because DistributionPointName is a CHOICE of
        // tagged alternatives; only the outer [0] tag is removed here.
        DistributionPointName ret = new DistributionPointName(
                (TaggedValue) ((TaggedValue) target).getInnerValue());
        return ret;
    }

    public BitString getReasons() {
        ASN1Object target = seq.get("reasons");
        if (target == null)
            return null;

        // Reason flags are returned as the raw BitString, without being interpreted.
        return (BitString) ((TaggedValue) target).getInnerValue();
    }
}
