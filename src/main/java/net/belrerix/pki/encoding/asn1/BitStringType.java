/*
 * Reads and writes the BIT STRING content octets for universal tag 3 as a stateless singleton.
 * Decoding depends on the form. Primitive content is an unused-bits octet followed by data.
 * Constructed content is parsed element by element as nested BIT STRINGs. Indefinite-length
 * content is read through a two-member ChoiceType until the end-of-contents element appears. In
 * the last two cases the segments are joined by the package-private BitString list constructor.
 * The match methods walk the same structures without building values and report consumed lengths
 * through LongOutputParam.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * BIT STRING类型
 */
public final class BitStringType extends ASN1Type {

    private static final BitStringType value = new BitStringType();

    private BitStringType() {
    }

    public static BitStringType getInstance() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] contentsOctets) throws ASN1Exception {
        // The first octet is passed as a signed byte, so 0x80 arrives as -128, and BitString.init
        // rejects it along with anything above 7.
        if (!constructed) {
            if (contentsOctets.length < 1) {
                throw new ASN1Exception("the length of bitstring contents octets must >=1");
            }
            byte[] bitStringValue = new byte[contentsOctets.length - 1];
            System.arraycopy(contentsOctets, 1, bitStringValue, 0, bitStringValue.length);
            return new BitString(contentsOctets[0], bitStringValue);
        }
        // CONSTRUCTED
        try {
            ByteArrayInputStream si = new ByteArrayInputStream(contentsOctets);
            ArrayList<BitString> list = new ArrayList<BitString>();
            // Each nested element is decoded against this type until the buffered contents are
            // used up, and only BitString results are collected.
            while (si.available() > 0) {
                ASN1Object.LongOutputParam contentsLength = new ASN1Object.LongOutputParam();

                ASN1Object obj = ASN1Object.decode(si, BitStringType.getInstance(), contentsLength);
                if (obj instanceof BitString) {
                    list.add((BitString) obj);
                }
            }
            return new BitString(list);
        } catch (IOException ex) {
            throw new ASN1Exception("read content fail");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam contentsLength) throws IOException, ASN1Exception {
        // The choice lets each read yield either another segment or the end-of-contents marker,
        // and the first non-BitString result ends the loop.
        ChoiceType temp = new ChoiceType();
        temp.add("bitString", this);
        temp.add("endofContents", EndofContentsType.getInstance());
        ASN1Object.LongOutputParam contentsLengthOutput = new ASN1Object.LongOutputParam();
        ArrayList<BitString> list = new ArrayList<BitString>();
        long totalLength = 0;
        while (true) {
            ASN1Object obj = ASN1Object.decode(is, temp, contentsLengthOutput);
            // The total counts the length reported for the terminating element as well as for each
            // segment, and is returned to the caller in contentsLength.
            totalLength += contentsLengthOutput.value;
            if (obj instanceof BitString) {
                list.add((BitString) obj);
            } else {
                break;
            }
        }
        contentsLength.value = totalLength;
        return new BitString(list);
    }

    /**
     * {@inheritDoc}
     */
    protected void encodeContent(OutputStream s, ASN1Object value) throws IOException {
        BitString bitstring = (BitString) value;
        // The unused-bits count goes first as one octet, which matches the +1 in
        // BitString.getContentLength.
        s.write(bitstring.getUnusedBits());
        s.write(bitstring.getValue());
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (obj instanceof BitStringType) {
            return true;
        }
        return false;
    }

    public boolean match(ASN1Object obj) {
        if (obj instanceof BitString) {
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
        if (!constructed) {
            // A primitive body needs at least the unused-bits octet, and its value must be 0-7;
            // read returns -1 at end of stream.
            if (contentLength < 1) {
                return false;
            }
            int firstBitCount = is.read();
            if (firstBitCount == -1) {
                return false;
            }
            if (firstBitCount < 0 || firstBitCount > 7) {
                return false;
            }
            long osContentLength = contentLength - 1;
            return skipContent(is, osContentLength);
        }
        // A constructed body is accepted here only when indefinite lengths are allowed.
        if (!allowIndefiniteFormLength) {
            return false;
        }
        long osContentLength = contentLength;
        // Each nested element must match as a BIT STRING, and its reported length is subtracted.
        // If the lengths overshoot, osContentLength goes negative and the check below fails; an
        // outer length of 10 with nested elements of 4 and 6 ends at exactly 0 and passes.
        while (osContentLength > 0) {
            ASN1Object.LongOutputParam ocontentsLength = new ASN1Object.LongOutputParam();
            if (!ASN1Object.match(allowIndefiniteFormLength, is, getInstance(), ocontentsLength)) {
                return false;
            }
            osContentLength -= ocontentsLength.value;
        }
        if (osContentLength != 0) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam contentLength)
            throws IOException {
        ChoiceType temp = new ChoiceType();
        try {
            temp.add("bitString", this);
            temp.add("endofContents", EndofContentsType.getInstance());
        } catch (ASN1Exception ex) {
            return false;
        }
        long totalLength = 0;
        ASN1Object.LongOutputParam contentsLengthOutput = new ASN1Object.LongOutputParam();
        ASN1Type asn1Type;
        while (true) {
            // Matching continues segment by segment until the end-of-contents type is found; a
            // null result means the next element is neither, and the whole match fails.
            asn1Type = ASN1Object.getMatchType(allowIndefiniteFormLength, is, temp, contentsLengthOutput);
            if (asn1Type == null) {
                return false;
            }
            totalLength += contentsLengthOutput.value;
            if (asn1Type instanceof EndofContentsType) {
                break;
            }
        }
        // 返回参数设置
        contentLength.value = totalLength;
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
        // The constructed flag is ignored, so both primitive and constructed encodings pass the
        // tag test.
        if (tagClass != ASN1Object.Universal) {
            return false;
        }
        return tagNumber == 3;
    }

}
