/*
 * Wraps one int length, which reads 0 until setLength is called.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileDataLengthResp {

    int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
