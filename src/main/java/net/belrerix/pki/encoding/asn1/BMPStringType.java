/*
 * Describes the BMPString type as a stateless singleton that checks and decodes encodings with
 * universal tag 30. Primitive, constructed and indefinite-length forms are all accepted. Segmented
 * forms are flattened through OctetStringType helpers, and the resulting octets are handed to the
 * BMPString byte constructor. Matching only checks that the total number of content octets is
 * even, so a stream can be tested without building the string.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BMPString类型
 */
public final class BMPStringType extends ASN1Type {

    /**
     * Single shared instance; equals treats every BMPStringType as equal, and both BMPString
     * constructors bind this one.
     */
    private static final BMPStringType value = new BMPStringType();

    private BMPStringType() {
    }

    public static BMPStringType getInstance() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] contentsOctets) throws ASN1Exception {
        // In the constructed branch, OctetStringType gathers the nested segments' octets, and the
        // BMPString constructor then rejects an odd total.
        if (!constructed) {
            return new BMPString(contentsOctets);
        } else {
            return new BMPString(OctetStringType.decodeConstructedContent(contentsOctets));
        }
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam contentsLength) throws IOException,
            ASN1Exception {
        return new BMPString(OctetStringType.decodeIndefiniteLengthFormContent(is, contentsLength));
    }

    /**
     * {@inheritDoc}
     */
    protected void encodeContent(OutputStream s, ASN1Object value) throws IOException {
        s.write(((BMPString) value).getValue());
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (obj instanceof BMPStringType) {
            return true;
        }
        return false;
    }

    public boolean match(ASN1Object obj) {
        if (obj instanceof BMPString) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchConstructed(boolean constructed) {
        // 这里不做严格检查
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchContent(boolean constructed, boolean allowIndefiniteFormLength, InputStream is, long contentLength)
            throws IOException {
        // A primitive body of odd length is refused before anything is read from the stream.
        if (!constructed) {
            if (contentLength % 2 != 0) {
                return false;
            }
        }
        ASN1Object.LongOutputParam contentsLength;
        {
            contentsLength = new ASN1Object.LongOutputParam();
        }
        // The parity test above only covers primitive bodies, so the octet count the helper
        // reports in contentsLength is tested as well. Constructed segments of 3 and 5 octets
        // total 8 and pass, while a single 3-octet segment fails.
        if (!OctetStringType.internalMatchContent(constructed, allowIndefiniteFormLength, is, contentLength, contentsLength)) {
            return false;
        }
        if (contentsLength.value % 2 != 0) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam contentLength)
            throws IOException {
        ASN1Object.LongOutputParam contentsLengthOutput = new ASN1Object.LongOutputParam();
        if (!OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, is, contentLength, contentsLengthOutput)) {
            return false;
        }
        // Indefinite-length content follows the same evenness rule, using the total the helper
        // writes into contentsLengthOutput.
        if (contentsLengthOutput.value % 2 != 0) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchLengthForm(boolean indefiniteFormLength) {
        // 这里不做严格检查
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
        if (tagClass != ASN1Object.Universal) {
            return false;
        }
        return tagNumber == 30;
    }

}
