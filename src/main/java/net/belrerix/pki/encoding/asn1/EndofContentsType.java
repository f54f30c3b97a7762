/*
 * Defines the end-of-contents marker type: universal tag 0, primitive, definite length and no
 * content octets. It is a stateless singleton. decodeContent returns the
 * EndofContents.getInstance() object, and encodeContent writes nothing. BitStringType adds this
 * type next to itself in a ChoiceType, so an indefinite-length BIT STRING is read until this
 * element turns up.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * EndofContents类型,该类型与EndofContents对象一一对应。
 */
public final class EndofContentsType extends ASN1Type {

    /**
     * The single instance; equals treats every EndofContentsType as equal.
     */
    private static final EndofContentsType value = new EndofContentsType();

    private EndofContentsType() {
    }

    public static EndofContentsType getInstance() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public ASN1Object decode(byte[] ber, int berOffset, int berLength) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] contentsOctets) throws ASN1Exception {
        // Any constructed form or non-empty body is rejected, so a successful decode yields the
        // EndofContents.getInstance() object.
        if (constructed) {
            throw new ASN1Exception("end of contents must be primitive");
        }
        if (contentsOctets.length != 0) {
            throw new ASN1Exception("end of contents has not contents octets");
        }
        return EndofContents.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam contentsLength) throws ASN1Exception {
        throw new ASN1Exception("end of contents does not support indefinite form length");
    }

    /**
     * {@inheritDoc}
     */
    protected void encodeContent(OutputStream s, ASN1Object value) {

    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (obj instanceof EndofContentsType) {
            return true;
        }
        return false;
    }

    public boolean match(ASN1Object obj) {
        if (obj instanceof EndofContents) {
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
    protected boolean matchContent(boolean constructed, boolean allowIndefiniteFormLength, InputStream is, long contentLength) {
        // Nothing is read from the stream, because a valid marker carries no content; only a
        // length of 0 passes.
        if (constructed) {
            return false;
        }
        if (contentLength == 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam contentLength) {
        // The marker cannot itself have an indefinite length.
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
        if (constructed) {
            return false;
        }
        // Only the primitive form with tag number 0 is accepted.
        return tagNumber == 0;
    }

}
