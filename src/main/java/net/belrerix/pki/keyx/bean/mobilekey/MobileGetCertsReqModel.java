package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileGetCertsReq;

/**
 * Request carrying a MobileGetCertsReq as params, null until set.
 */
public class MobileGetCertsReqModel extends BaseKeyReqModel {
    MobileGetCertsReq params;

    public MobileGetCertsReq getParams() {
        return params;
    }

    public void setParams(MobileGetCertsReq params) {
        this.params = params;
    }
}
