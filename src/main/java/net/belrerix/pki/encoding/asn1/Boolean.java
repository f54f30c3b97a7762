/*
 * Holds an ASN.1 BOOLEAN (universal tag 1) as its single raw content octet. The shared True and
 * False constants use 0xFF and 0, while decoded values keep whatever octet arrived. isTrue and
 * equals treat any nonzero byte as true, so 0x01 equals True. Within this package the simple name
 * Boolean refers to this class, not java.lang.Boolean.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * BOOLEAN值
 */
public final class Boolean extends ASN1Object {

    Boolean(byte value) {
        this.value = value;
        this.asn1Type = BooleanType.getInstance();
    }

    /**
     * The given type must accept this object through match; otherwise ASN1Exception is thrown.
     */
    Boolean(byte value, ASN1Type type) throws ASN1Exception {
        this.value = value;
        this.asn1Type = type;
        // 检查类型匹配
        if (!type.match(this)) {
            throw new ASN1Exception("ASN1 Type Mismatch");
        }
    }

    /**
     * Returns one of the two shared constants rather than a new object.
     */
    public static Boolean valueOf(boolean flag) {
        return flag ? True : False;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Boolean)) {
            return false;
        }
        Boolean that = (Boolean) obj;
        boolean thisIsTrue = this.isTrue();
        if (thisIsTrue) {
            return that.isTrue();
        }
        return !that.isTrue();
    }

    /**
     * {@inheritDoc}
     */
    public ASN1Type getASN1Type() {
        return asn1Type;
    }

    /**
     * {@inheritDoc}
     */
    public long getContentLength() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public int getTagClass() {
        return Universal;
    }

    /**
     * {@inheritDoc}
     */
    public int getTagNumber() {
        return 1;
    }

    /**
     * 返回值
     * @return 返回值
     */
    public byte getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConstructed() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIndefiniteFormLength() {
        return false;
    }

    public boolean isTrue() {
        return value != 0;
    }

    public static final Boolean True = new Boolean((byte) 0xFF);

    public static final Boolean False = new Boolean((byte) 0);

    /**
     * BooleanType.encodeContent writes this back unchanged, so a decoded 0x01 re-encodes as 0x01.
     */
    private byte value;
    private ASN1Type asn1Type;
}
