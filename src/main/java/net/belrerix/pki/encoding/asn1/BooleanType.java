/*
 * Defines the BOOLEAN type as a stateless singleton for universal tag 1. It accepts only the
 * primitive, definite-length form with exactly one content octet. decodeContent builds a Boolean
 * that keeps the octet as given, and encodeContent writes it back. The matching hooks reject
 * constructed or indefinite-length input, and indefinite decoding always throws.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BOOLEAN类型
 */
public final class BooleanType extends ASN1Type {

    private static final BooleanType value = new BooleanType();

    private BooleanType() {
    }

    public static BooleanType getInstance() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] contentsOctets) throws ASN1Exception {
        // Both checks run before the value is built, so a constructed body, an empty body or a
        // body of two octets raises ASN1Exception.
        if (constructed) {
            throw new ASN1Exception("boolean must be primitive");
        }
        if (contentsOctets.length != 1) {
            throw new ASN1Exception("the length of boolean contents octets must be 1");
        }
        return new Boolean(contentsOctets[0]);
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam contentsLength) throws ASN1Exception {
        throw new ASN1Exception("boolean does not support indefinite form length");
    }

    /**
     * {@inheritDoc}
     */
    protected void encodeContent(OutputStream s, ASN1Object value) throws IOException {
        s.write(((Boolean) value).getValue());
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (obj instanceof BooleanType) {
            return true;
        }
        return false;
    }

    public boolean match(ASN1Object obj) {
        if (obj instanceof Boolean) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchConstructed(boolean constructed) {
        if (constructed) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchContent(boolean constructed, boolean allowIndefiniteFormLength, InputStream is, long contentLength)
            throws IOException {
        if (constructed) {
            return false;
        }
        // The single octet is read so that the stream ends up past this element. Any value is
        // accepted, and a read below 0 means the stream ended early.
        if (contentLength != 1) {
            return false;
        }
        if (is.read() < 0) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam contentLength) {
        // Indefinite-length content is never valid for BOOLEAN.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchLengthForm(boolean indefiniteFormLength) {
        if (indefiniteFormLength) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
        if (tagClass != ASN1Object.Universal) {
            return false;
        }
        // Unlike the BIT STRING and BMPString tag checks, this one also tests the constructed bit.
        if (constructed) {
            return false;
        }
        return tagNumber == 1;
    }

}
