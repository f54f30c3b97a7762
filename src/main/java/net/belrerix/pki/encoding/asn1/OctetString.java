package net.belrerix.pki.encoding.asn1;

/**
 * OCTET STRING值
 */
public final class OctetString extends ASN1Object {

    private byte[] value;

    public OctetString(byte[] value) {
        this.value = value;
    }

    /**
     * Equal when both hold the same bytes.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof OctetString)) {
            return false;
        }
        return java.util.Arrays.equals(value, ((OctetString) obj).value);
    }

    public ASN1Type getASN1Type() {
        return OctetStringType.getInstance();
    }

    public long getContentLength() {
        return value.length;
    }

    public int getTagClass() {
        return Universal;
    }

    public int getTagNumber() {
        return 4;
    }

    /**
     * 返回字节值
     * @return 字节值
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Always encoded primitive: a decoded constructed OCTET STRING keeps only the joined bytes.
     */
    public boolean isConstructed() {
        return false;
    }

    public boolean isIndefiniteFormLength() {
        return false;
    }
}
