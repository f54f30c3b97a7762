/*
 * Represents the end-of-contents marker (universal tag 0, no content) as one shared instance: the
 * private constructor keeps getInstance the only source, and equals accepts any EndofContents.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * End-of-contents值 (universal tag 0, length 0)，结束一个不定长格式编码。
 * 该类为单例类，与EndofContentsType一一对应。
 */
public final class EndofContents extends ASN1Object {

    private static final EndofContents value = new EndofContents();

    private EndofContents() {
    }

    public static EndofContents getInstance() {
        return value;
    }

    public boolean equals(Object obj) {
        return obj instanceof EndofContents;
    }

    public ASN1Type getASN1Type() {
        return EndofContentsType.getInstance();
    }

    public long getContentLength() {
        return 0;
    }

    public int getTagClass() {
        return Universal;
    }

    public int getTagNumber() {
        return 0;
    }

    public boolean isConstructed() {
        return false;
    }

    /**
     * Definite form, so the marker's length is written as zero rather than opening another
     * indefinite-length value.
     */
    public boolean isIndefiniteFormLength() {
        return false;
    }
}
