/*
 * Serialises an elliptic-curve public key into a fixed 132-byte layout: a 4-byte little-endian bit
 * length, then X and Y, each left-padded with zeros to 64 bytes.
 */
package com.talbevel.security.plugin.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ECCPublicKeyBlob extends Blob
{
    private int BitLen;
    private byte[] XCoordinate;
    private byte[] YCoordinate;
    
    public ECCPublicKeyBlob(final int BitLen, final byte[] XCoordinate, final byte[] YCoordinate) {
        this.BitLen = BitLen;
        this.XCoordinate = XCoordinate;
        this.YCoordinate = YCoordinate;
    }
    
    @Override
    public byte[] getEncode() {
        final ByteBuffer buffer = ByteBuffer.allocate(132);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(this.BitLen);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // A 32-byte X gets 32 leading zeros; a coordinate longer than 64 bytes makes the size
        // negative and throws.
        buffer.put(new byte[64 - this.XCoordinate.length]);
        buffer.put(this.XCoordinate);
        buffer.put(new byte[64 - this.YCoordinate.length]);
        buffer.put(this.YCoordinate);
        return buffer.array();
    }
}
