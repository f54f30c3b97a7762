/*
 * Holds one int retrynum, which reads 0 until setRetrynum stores a value.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileRetryNumResp {

    int retrynum;

    public int getRetrynum() {
        return retrynum;
    }

    public void setRetrynum(int retrynum) {
        this.retrynum = retrynum;
    }
}
