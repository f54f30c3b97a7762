/*
 * Holds an ASN.1 BMPString as both a Java String and its UTF-16BE bytes, using universal tag 30.
 * Both constructors pass through init, which sets text and value together and binds the shared
 * BMPStringType singleton. BMPStringType uses the package-private byte constructor when decoding
 * contents octets. equals and hashCode both work on the encoded bytes, and getContentLength
 * reports that byte count, which BMPStringType writes out unchanged when encoding.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * BMPString ASN1对象
 */
public final class BMPString extends ASN1Object {

    private String text;

    /**
     * Construct a BMPString with java String. 
     * @param text The text
     * @throws ASN1Exception
     */
    public BMPString(String text) throws ASN1Exception {
        init(text, BMPStringType.getInstance());
    }

    /**
     * Rebuilds characters from big-endian pairs of octets; an odd length cannot form whole pairs,
     * so it is rejected before any array is built.
     */
    BMPString(byte[] contentsOctets) throws ASN1Exception {
        if (contentsOctets.length % 2 != 0) {
            throw new ASN1Exception("bad BMPString Encode");
        }
        char[] text = new char[contentsOctets.length / 2];
        for (int j = 0, i = 0; i < contentsOctets.length;) {
            // Adding 256 to a negative byte gives its unsigned value 0-255, so ch1 and ch2 are the
            // high and low halves; for example 0x00,0x41 gives (0<<8)+0x41 = 'A'.
            int ch1 = (contentsOctets[i++] < 0) ? contentsOctets[i - 1] + 256 : contentsOctets[i - 1];
            int ch2 = (contentsOctets[i++] < 0) ? contentsOctets[i - 1] + 256 : contentsOctets[i - 1];
            char ch = (char) ((ch1 << 8) + ch2);
            text[j++] = ch;
        }
        init(new String(text), BMPStringType.getInstance());
    }
    
    private void init(String text, ASN1Type asn1Type) throws ASN1Exception {
        this.text = text;
        try {
            // Encoding to UTF-16BE makes value two bytes per char, so "AB" gives 4 bytes and a
            // content length of 4. UTF-16BE is a charset every Java platform must support, so the
            // catch branch is not expected to run.
            this.value = text.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new ASN1Exception("UTF-16BE enocode fail");
        }
        this.asn1Type = asn1Type;
    }

    private byte[] value;
    private ASN1Type asn1Type;

    public boolean equals(Object obj) {
        if (!(obj instanceof BMPString)) {
            return false;
        }
        BMPString that = (BMPString) obj;
        int length = this.value.length;
        byte[] thatValue = that.getValue();
        int thatValueLength = thatValue.length;
        if (length != thatValueLength) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (thatValue[i] != this.value[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    public ASN1Type getASN1Type() {
        return asn1Type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength() {
        return this.value.length;
    }

    /**
     * 返回字符串
     * @return 字符串
     */
    public String getString() throws ASN1Exception {
        if (text == null) {
            throw new ASN1Exception("bad BMPString");
        }
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTagClass() {
        return Universal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTagNumber() {
        return 30;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstructed() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIndefiniteFormLength() {
        return false;
    }
}
