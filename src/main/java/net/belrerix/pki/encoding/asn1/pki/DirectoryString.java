/*
 * Wraps one value of the DirectoryString CHOICE, which is a Teletex, Printable, Universal, UTF8 or
 * BMP string held as an ASN1Object. The factory methods build each kind from a Java String, except
 * Teletex, which takes raw bytes and stores them unconverted. decode and the public constructor
 * accept an existing value only if it matches the registered CHOICE type. getType and getString
 * find the held alternative by its runtime class and return its constant or its text.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.TeletexString;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UniversalString;
import net.belrerix.pki.PkiException;

/**
 * 4.1.2.4 - Issuer
 * <blockquote>
 * <pre>
 * DirectoryString ::= CHOICE {
 *       teletexString           TeletexString (SIZE (1..MAX)),
 *       printableString         PrintableString (SIZE (1..MAX)),
 *       universalString         UniversalString (SIZE (1..MAX)),
 *       utf8String              UTF8String (SIZE (1..MAX)),
 *       bmpString               BMPString (SIZE (1..MAX)) }
 *
 * </pre>
 * </blockquote>
 *
 */
public final class DirectoryString {

    /**
     * 标识BMPSTRING_TYPE
     */
    public static final int BMPSTRING_TYPE = 3;

    /**
     * 标识PRINTABLESTRING_TYPE
     */
    public static final int PRINTABLESTRING_TYPE = 1;

    /**
     * 标识UNIVERSALSTRING_TYPE
     */
    public static final int UNIVERSALSTRING_TYPE = 2;

    /**
     * 标识UTF8STRING_TYPE
     */
    public static final int UTF8STRING_TYPE = 4;

    /**
     * 标识TELETEXSTRING_TYPE,T61String 的一个别名
     */
    public static final int TELETEXSTRING_TYPE = 0;

    /**
     * Looked up by name from the shared ASN1TypeManager at class load; used both to validate
     * values and to decode bytes.
     */
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("DirectoryString");

    /**
     * The held alternative, set once by a constructor and not replaced afterwards.
     */
    private ASN1Object value;

    /**
     * 创建一个DirectoryString对象
     *
     * @param stringType
     * @param str
     * @throws PkiException
     */
    private DirectoryString(final int stringType, final String str) throws PkiException {
        // TELETEXSTRING_TYPE has no case here, so passing it reaches default and throws; teletex
        // values come only through the byte[] constructor. Any other unknown int also throws, with
        // the value in the message.
        switch (stringType) {
            case PRINTABLESTRING_TYPE:
                value = new PrintableString(str);
                return;
            case BMPSTRING_TYPE:
                value = new BMPString(str);
                return;
            case UNIVERSALSTRING_TYPE:
                value = new UniversalString(str);
                return;
            case UTF8STRING_TYPE:
                value = new UTF8String(str);
                return;
            default:
                throw new PkiException("bad type " + stringType);
        }
    }

    /**
     * @param value
     * @throws PkiException
     */
    public DirectoryString(ASN1Object value) throws PkiException {
        // Rejects a value that is not one of the CHOICE alternatives.
        if (!type.match(value))
            throw new PkiException("not DirectoryString");

        this.value = value;
    }

    /**
     * @param b 使用TeletexString编码
     */
    private DirectoryString(byte[] b) {
        // The bytes are stored as given, with no character-set conversion.
        value = new TeletexString(b);
    }

    /**
     * 对一个BMPString 按照字符集转码形成DirectoryString对象
     *
     * @param s 字符串
     * @return
     * @throws PkiException
     */
    public static DirectoryString NewBMPString(final String s) throws PkiException {
        return new DirectoryString(BMPSTRING_TYPE, s);
    }

    /**
     * 对一个PrintableString 按照字符集转码形成DirectoryString对象
     *
     * @param s
     * @return
     * @throws PkiException
     */
    public static DirectoryString NewPrintableString(final String s) throws PkiException {
        return new DirectoryString(PRINTABLESTRING_TYPE, s);
    }

    /**
     * 对一个TeletexString 不做转换
     *
     * @param t
     * @return
     */
    public static DirectoryString NewTeletexString(final byte[] t) {
        // This is the only public way to build a TeletexString, and it declares no exception
        // because no string conversion happens.
        return new DirectoryString(t);
    }

    /**
     * 对一个UTF8String 按照字符集转码形成DirectoryString对象
     *
     * @param s
     * @return
     * @throws PkiException
     */
    public static DirectoryString NewUTF8String(final String s) throws PkiException {
        return new DirectoryString(UTF8STRING_TYPE, s);
    }

    /**
     * 对一个UniversalString 按照字符集转码形成DirectoryString对象
     *
     * @param s
     * @return
     * @throws PkiException
     */
    public static DirectoryString NewUniversalString(final String s) throws PkiException {
        return new DirectoryString(UNIVERSALSTRING_TYPE, s);
    }

    /**
     * Decodes DER bytes against the CHOICE type, then re-validates the result through the public
     * constructor.
     */
    public static DirectoryString decode(byte[] b) throws PkiException {
        ASN1Object ao = ASN1Object.decode(b, type);

        return new DirectoryString(ao);
    }

    public static ChoiceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return value;
    }

    /**
     * 如果内部保存的是TeletexString,该函数会直接按照Ascii解释
     *
     * @return
     * @throws PkiException
     */
    public String getString() throws PkiException {
        // Dispatches on the runtime class of the value and returns null for a class not listed.
        // Teletex bytes are read as ASCII, so the Java String constructor replaces any byte above
        // 0x7F with the replacement character instead of failing.
        if (value instanceof PrintableString)
            return ((PrintableString) value).getString();
        else if (value instanceof UniversalString)
            return ((UniversalString) value).getString();
        else if (value instanceof BMPString)
            return ((BMPString) value).getString();
        else if (value instanceof UTF8String)
            return ((UTF8String) value).getString();
        else if (value instanceof TeletexString) {
            // A charset name not recognised by the platform ends up wrapped as a PkiException that
            // keeps the cause.
            try {
                return new String(((TeletexString) value).getValue(), "ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new PkiException("t61string not ascii,unsupport", e);
            }
        } else
            return null;
    }

    /**
     * Maps the runtime class back to the public constants and returns -1 for any other class.
     */
    public int getType() {

        if (value instanceof PrintableString)
            return PRINTABLESTRING_TYPE;
        else if (value instanceof UniversalString)
            return UNIVERSALSTRING_TYPE;
        else if (value instanceof BMPString)
            return BMPSTRING_TYPE;
        else if (value instanceof UTF8String)
            return UTF8STRING_TYPE;
        else if (value instanceof TeletexString)
            return TELETEXSTRING_TYPE;
        else
            return -1;
    }
}
