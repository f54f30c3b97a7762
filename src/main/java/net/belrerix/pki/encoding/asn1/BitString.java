/*
 * Represents an ASN.1 BIT STRING (universal tag 3) as a byte array plus a count of unused
 * low-order bits in the final byte. Values come from the public constructors, from BitStringType
 * when it decodes primitive contents, or from a list of decoded segments joined by the list
 * constructor. init enforces the 0-7 range and the empty-string rule; the boolean-array path
 * computes its own fields instead. Bits are numbered from the most significant bit of the first
 * byte, which both isSet and the boolean-array packing assume.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * BIT STRING值
 * <br>
 * <br>
 * <b>Example 1:</b>
 * <br>
 * <br> &nbsp;to encode follow value
 * <br> &nbsp;&nbsp;01001
 * <br>
 * <br> &nbsp;use the follow code
 * <br>
 * <pre>BitString bs = new BitString(3, new byte[]{ (byte) 0x48 });</pre>
 */
public final class BitString extends ASN1Object {

    public BitString(int unusedBits, byte[] value) throws ASN1Exception {
        init(unusedBits, value, BitStringType.getInstance());
    }

    /**
     * Unlike the two-argument form, the supplied type must accept this object via match, so a type
     * meant for another value class raises ASN1Exception.
     */
    public BitString(int unusedBits, byte[] value, ASN1Type type) throws ASN1Exception {
        init(unusedBits, value, type);
        // 检查类型匹配
        if (!type.match(this)) {
            throw new ASN1Exception("ASN1 Type Mismatch");
        }
    }

    /**
     * Joins the segments of a constructed encoding in order. Every segment but the last must use
     * all its bits, and the last segment's unused-bit count becomes the result's. An empty list
     * gives an empty string.
     */
    BitString(ArrayList<BitString> list) throws ASN1Exception {
        if (list.size() == 0) {
            init(0, new byte[0], BitStringType.getInstance());
            return;
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            for (i = 0; i < list.size() - 1; i++) {
                BitString item = list.get(i);
                if (item.getUnusedBits() != 0) {
                    throw new ASN1Exception("the unusedbits in nonlast bitstring must be 0");
                }
                bo.write(item.getValue());
            }
            BitString item = list.get(i);
            int unusedBits = item.getUnusedBits();
            bo.write(item.getValue());
            init(unusedBits, bo.toByteArray(), BitStringType.getInstance());
        } catch (IOException ex) {
            throw new ASN1Exception("ByteArrayOutputStream error");
        }
    }

    /**
     * Packs booleans MSB-first after dropping trailing false entries. For {F,T,F,F,T},
     * lastTrueIndex is 4, so byteCount is 1, unusedBits is 7-4 = 3 and the byte is 01001000 =
     * 0x48, as in the class example. All-false or empty input gives an empty string.
     */
    public BitString(boolean[] value) throws ASN1Exception {
        // 移除尾部缺省的,以尾部非缺省的对齐
        int lastTrueIndex = value.length - 1;
        for (; lastTrueIndex >= 0; lastTrueIndex--) {
            if (value[lastTrueIndex]) {
                break;
            }
        }
        if (lastTrueIndex == -1) {
            init(0, new byte[0], BitStringType.getInstance());
            return;
        }
        int byteCount = lastTrueIndex / 8 + 1;
        this.value = new byte[byteCount];
        this.unusedBits = 7 - (lastTrueIndex % 8);
        int bitIndex = 0;
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            int currentValue = 0;
            for (int shiftCount = 0; shiftCount < 8; shiftCount++) {
                // 为了保证返回是一个int，在统计最后一写精度不足byte的时，需要使用int补齐
                currentValue = currentValue << 1;
                // Positions past the last true bit still shift, so the final byte stays
                // left-aligned with zero padding in its low bits.
                if (bitIndex > lastTrueIndex) {
                    continue;
                }
                if (value[bitIndex]) {
                    currentValue++;
                }
                bitIndex++;
            }
            // Maps the 0-255 result into the signed byte range; for example, 0xC0 (192) becomes
            // -64.
            if (currentValue > 0x7F) {
                currentValue -= 0x100;
            }
            this.value[byteIndex] = (byte) currentValue;
        }
        this.asn1Type = BitStringType.getInstance();

    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BitString)) {
            return false;
        }
        BitString that = (BitString) obj;
        int unusedBits = that.getUnusedBits();
        if (unusedBits != getUnusedBits()) {
            return false;
        }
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

    /**
     * {@inheritDoc}
     */
    public ASN1Type getASN1Type() {
        return asn1Type;
    }

    public int getBitCount() {
        return this.value.length * 8 - this.unusedBits;
    }

    /**
     * {@inheritDoc}
     */
    public long getContentLength() {
        // The extra octet is the unused-bits count that BitStringType.encodeContent writes before
        // the value bytes.
        return (this.value.length + 1);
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
        return 3;
    }

    /**
     * 返回填充位计数
     * @return 填充位计数 返回值的范围在0-7
     */
    public int getUnusedBits() {
        return unusedBits;
    }

    /**
     * 返回value
     * @return value
     */
    public byte[] getValue() {
        return value;
    }

    void init(int unusedBits, byte[] value, ASN1Type asn1Type) throws ASN1Exception {
        if (unusedBits < 0 || unusedBits > 7) {
            throw new ASN1Exception("unusedBits " + unusedBits + " is not in 0-7");
        }
        // An empty string has no final byte to pad, so 0 is the only valid unused-bit count for
        // it.
        if (value.length == 0 && unusedBits != 0) {
            throw new ASN1Exception("the empty bitstring'unusedBits is not zero," + "the value is " + unusedBits);
        }
        this.unusedBits = unusedBits;
        this.value = value;
        this.asn1Type = asn1Type;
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

    /**
     * Returns false instead of throwing for any index outside 0 to getBitCount()-1. With value
     * 0x48 and 3 unused bits, num 1 uses byte 0 and mask 1<<6 = 0x40, so the result is true; num 5
     * is past the 5 valid bits, so it is false.
     */
    public boolean isSet(int num) {
        if (num < 0) {
            return false;
        }
        if (num >= value.length * 8 - unusedBits) {
            return false;
        }
        int byteIndex = num / 8;
        int mask = 1 << (7 - num % 8);
        return (mask & value[byteIndex]) != 0;
    }

    private byte[] value;
    private int unusedBits;
    private ASN1Type asn1Type;

}
