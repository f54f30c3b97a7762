package net.belrerix.pki.keyx.bean.mobilekey.inner;

import java.util.List;

/**
 * The certificates (hex DER) of one key pair, answered to GetCerts.
 */
public class MobileGetCertsResp {
    List<String> certs;

    public List<String> getCerts() {
        return certs;
    }

    public void setCerts(List<String> certs) {
        this.certs = certs;
    }
}
