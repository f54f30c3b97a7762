/*
 * Holds a DistributionPointName CHOICE as a single TaggedValue whose tag number tells the
 * alternative: 0 for fullName (GeneralNames) and 1 for nameRelativeToCRLIssuer
 * (RelativeDistinguishedName). The factories wrap the given object under that alternative's tagged
 * type, and decode parses bytes against the CHOICE. The typed getters return the inner value only
 * when the tag matches, and null otherwise.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.PkiException;

/**
 * 4.2.1.14 - CRL Distribution Points
 * <blockquote>
 * <pre>
 * DistributionPointName ::= CHOICE {
 *        fullName                [0]     GeneralNames,
 *        nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
 *
 * </pre>
 * </blockquote>
 *
 */
public final class DistributionPointName {

    /**
     * 标识fullName
     */
    public static final int FULLNAME_TYPE = 0;

    /**
     * 标识nameRelativeToCRLIssuer
     */
    public static final int NAMERELATIVETOISSUER_TYPE = 1;

    /**
     * Both the CHOICE type and the two tagged alternative types are loaded by name at class init.
     */
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance()
            .get("DistributionPointName");

    private static final TaggedType fullNameType = (TaggedType) ASN1TypeManager.getInstance()
            .get("DistributionPointName.fullName");

    private static final TaggedType nameRelativeToCRLIssuerType = (TaggedType) ASN1TypeManager.getInstance()
            .get("DistributionPointName.nameRelativeToCRLIssuer");

    /**
     * Its tag number doubles as the alternative indicator that getType reports.
     */
    private TaggedValue value;

    public DistributionPointName(TaggedValue value) throws PkiException {

        if (!type.match(value))
            throw new PkiException("not DistributionPointName");

        this.value = value;
    }

    private DistributionPointName(final GeneralNames fullName) throws PkiException {
        value = new TaggedValue(fullNameType, fullName.getASN1Object());
    }

    private DistributionPointName(final RelativeDistinguishedName nameRelativeToCRLIssuer) throws ASN1Exception {
        value = new TaggedValue(nameRelativeToCRLIssuerType, nameRelativeToCRLIssuer.getASN1Object());
    }

    /**
     * The decoded CHOICE value is cast to TaggedValue, since both alternatives are tagged.
     */
    private DistributionPointName(byte[] b) throws ASN1Exception {
        value = (TaggedValue) ASN1Object.decode(b, type);
    }

    public static DistributionPointName NewFullName(final GeneralNames fullName) throws PkiException {
        return new DistributionPointName(fullName);
    }

    public static DistributionPointName NewNameRelativeToCRLIssuer(final RelativeDistinguishedName nameRelativeToCRLIssuer)
            throws ASN1Exception {
        return new DistributionPointName(nameRelativeToCRLIssuer);
    }

    public static DistributionPointName decode(byte[] b) throws ASN1Exception {
        return new DistributionPointName(b);
    }

    public static ChoiceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return value;
    }

    /**
     * Returns null instead of throwing when the held alternative is the relative name; otherwise
     * the inner value is read as a SequenceOf.
     */
    public GeneralNames getFullName() throws PkiException {
        if (getType() != FULLNAME_TYPE)
            return null;
        return new GeneralNames((SequenceOf) getValue());
    }

    /**
     * Returns null for the fullName alternative; otherwise the inner value is read as a SetOf.
     */
    public RelativeDistinguishedName getNameRelativeToCRLIssuer() throws PkiException {
        if (getType() != NAMERELATIVETOISSUER_TYPE)
            return null;
        return new RelativeDistinguishedName((SetOf) getValue());
    }

    /**
     * 获取内部类型
     *
     * @return
     */
    public int getType() {
        // For values built by the factories this is FULLNAME_TYPE or NAMERELATIVETOISSUER_TYPE.
        return value.getTagNumber();
    }

    public ASN1Object getValue() {
        return value.getInnerValue();
    }
}
