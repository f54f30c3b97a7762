package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.PrintableStringType;

/**
 * A Printable String extension object.
 */
public class PrintableStringExtension extends ExtensionObject {
    private PrintableString printableString;

    /**
     * The string is validated as a PrintableString at construction; this throws ASN1Exception if
     * that fails.
     */
    public PrintableStringExtension(String printableString) throws ASN1Exception {
        this.printableString = new PrintableString(printableString);
    }

    private PrintableStringExtension(byte[] data) throws ASN1Exception {
        // Decodes against the PrintableString type, so other string types in the data fail to
        // decode.
        printableString = (PrintableString) ASN1Object.decode(data,PrintableStringType.getInstance());
    }

    public static PrintableStringExtension decode(byte[] data) throws ASN1Exception {
        return new PrintableStringExtension(data);
    }

    /**
     * Gets the ASN.1 type of PrintableStringExtension.
     * @return the ASN.1 type.
     */
    public static PrintableStringType getASN1Type() {
        return PrintableStringType.getInstance();
    }

    @Override
    public ASN1Object getASN1Object() {
        return printableString;
    }

    /**
     * Gets ASN1 ’PrintableString‘ as a Java ’String‘ Object.
     * @return the Java "String".
     * @throws ASN1Exception on error.
     */
    public String getString() throws ASN1Exception {
        return printableString.getString();
    }

}
