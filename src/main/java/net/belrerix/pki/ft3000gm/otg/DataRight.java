/*
 * Package-private read and write right bytes, both starting at 0x10.
 */
package net.belrerix.pki.ft3000gm.otg;

public class DataRight {
    byte readRight;
    byte writeRight;

    public DataRight() {
        readRight = 0x10;
        writeRight = 0x10;
    }
}
