/*
 * Wraps one value of the DisplayText CHOICE, which is an IA5, Visible, BMP or UTF8 string. The
 * factories build a chosen alternative from a Java String. decode and the public constructor
 * accept only values matching the registered CHOICE type. getType and getString dispatch on the
 * runtime class of the held value, and there is no byte-based alternative.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.VisibleString;
import net.belrerix.pki.PkiException;

/**
 * <blockquote>
 * <pre>
 * DisplayText ::= CHOICE {
 *       ia5String        IA5String      (SIZE (1..200)),
 *       visibleString    VisibleString  (SIZE (1..200)),
 *       bmpString        BMPString      (SIZE (1..200)),
 *       utf8String       UTF8String     (SIZE (1..200)) }
 *
 * </pre>
 * </blockquote>
 *
 */
public final class DisplayText {

    /**
     * 标识BMPSTRING_TYPE
     */
    public static final int BMPSTRING_TYPE = 2;

    /**
     * 标识IA5STRING_TYPE
     */
    public static final int IA5STRING_TYPE = 0;

    /**
     * Looked up by name from the shared ASN1TypeManager at class load, then used for validation
     * and decoding.
     */
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("DisplayText");

    /**
     * 标识UTF8STRING_TYPE
     */
    public static final int UTF8STRING_TYPE = 3;

    /**
     * 标识VISIBLESTRING_TYPE
     */
    public static final int VISIBLESTRING_TYPE = 1;

    private ASN1Object value;

    /**
     * 创建一个DisplayText对象
     * <p>
     * 注意:本函数要求输入的字符串符合字符集定义,否则编码可能出现不可避免的错误,因此调用者需要自行检测输入的字符串的正确性
     * </p>
     *
     * @param stringType
     * @param str
     * @throws PkiException
     */
    private DisplayText(final int stringType, final String str) throws PkiException {
        // Only the four factory methods call this; any int outside 0..3 throws with the value in
        // the message.
        switch (stringType) {
            case IA5STRING_TYPE:
                value = new IA5String(str);
                return;
            case VISIBLESTRING_TYPE:
                value = new VisibleString(str);
                return;
            case BMPSTRING_TYPE:
                value = new BMPString(str);
                return;
            case UTF8STRING_TYPE:
                value = new UTF8String(str);
                return;
            default:
                throw new PkiException("bad type " + stringType);
        }
    }

    /**
     * Accepts an already-built value only if it matches one of the CHOICE alternatives.
     */
    public DisplayText(ASN1Object value) throws PkiException {

        if (!type.match(value))
            throw new PkiException("not DisplayText");

        this.value = value;

    }

    public static DisplayText NewBMPString(final String str) throws PkiException {
        return new DisplayText(BMPSTRING_TYPE, str);
    }

    public static DisplayText NewIA5String(final String str) throws PkiException {
        return new DisplayText(IA5STRING_TYPE, str);
    }

    public static DisplayText NewUTF8String(final String str) throws PkiException {
        return new DisplayText(UTF8STRING_TYPE, str);
    }

    public static DisplayText NewVisibleString(final String str) throws PkiException {
        return new DisplayText(VISIBLESTRING_TYPE, str);
    }

    /**
     * Decodes the bytes against the CHOICE type, then re-checks the result through the public
     * constructor.
     */
    public static DisplayText decode(byte[] b) throws PkiException {
        ASN1Object ao = ASN1Object.decode(b, type);
        return new DisplayText(ao);
    }

    public static ChoiceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return value;
    }

    /**
     * Returns null for a value of any class not listed; the string getters may throw
     * ASN1Exception.
     */
    public String getString() throws ASN1Exception {
        if (value instanceof IA5String)
            return ((IA5String) value).getString();
        else if (value instanceof VisibleString)
            return ((VisibleString) value).getString();
        else if (value instanceof BMPString)
            return ((BMPString) value).getString();
        else if (value instanceof UTF8String)
            return ((UTF8String) value).getString();
        else
            return null;
    }

    /**
     * -1 marks a value whose class is none of the four alternatives.
     */
    public int getType() {
        if (value instanceof IA5String)
            return IA5STRING_TYPE;
        else if (value instanceof VisibleString)
            return VISIBLESTRING_TYPE;
        else if (value instanceof BMPString)
            return BMPSTRING_TYPE;
        else if (value instanceof UTF8String)
            return UTF8STRING_TYPE;
        else
            return -1;
    }
}
