/*
 * Holds the certificate list carried as an EnumCertsRespModel's params. The list is kept by
 * reference and is null until set.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

import java.util.List;

public class EnumCertsResp {

    List<EnumCert> certs;

    public List<EnumCert> getCerts() {
        return certs;
    }

    public void setCerts(List<EnumCert> certs) {
        this.certs = certs;
    }
}
