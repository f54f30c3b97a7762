/*
 * Parameters for a signed-data signing request: a pin, an int algo, a cert string and an is_detach
 * flag, each set and read through its own accessor.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

public class SignedDataSignReq {

    String pin;
    int algo;
    String cert;
    /**
     * Read through a method named is_detach() and written through setIs_detach, so the two
     * accessors do not share one bean property name. It is false when unset.
     */
    boolean is_detach;

    public int getAlgo() {
        return algo;
    }

    public String getCert() {
        return cert;
    }

    public String getPin() {
        return pin;
    }

    public boolean is_detach() {
        return is_detach;
    }

    public void setAlgo(int algo) {
        this.algo = algo;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setIs_detach(boolean is_detach) {
        this.is_detach = is_detach;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
