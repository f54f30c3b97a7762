package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileGetCertsReq;

/**
 * Holds MobileGetCertsReq params alongside the inherited status and errmsg fields.
 */
public class MobileGetCertsReqModel extends BaseKeyRespModel {
    MobileGetCertsReq params;

    public MobileGetCertsReq getParams() {
        return params;
    }

    public void setParams(MobileGetCertsReq params) {
        this.params = params;
    }
}
