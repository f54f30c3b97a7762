/*
 * Mutable record holding an id byte, three 16-bit values each split into a high and a low byte,
 * and a payload.
 */
package net.belrerix.pki.ft3000gm.otg;

public class BELRERIX_HID_PACK {
    public byte id;
    public byte uc0PacketSizeH;
    public byte uc1PacketSizeL;
    public byte uc2BlockOffsetH;
    public byte uc3BlockOffsetL;
    public byte uc4BlockSizeH;
    public byte uc5BlockSizeL;
    public byte uc6Buffer[];

    public BELRERIX_HID_PACK(){
        id = 0;
        uc0PacketSizeH = 0;
        uc1PacketSizeL = 0;
        uc2BlockOffsetH = 0;
        uc3BlockOffsetL = 0;
        uc4BlockSizeH = 0;
        uc5BlockSizeL = 0;
        // The payload is fixed at 58 bytes; with the id and the six header bytes, the fields hold
        // 65 bytes in all.
        uc6Buffer = new byte[58];
    }
}
