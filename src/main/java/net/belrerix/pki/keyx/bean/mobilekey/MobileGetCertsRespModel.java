/*
 * Response wrapper whose params is a MobileGetCertsResp, carried next to the inherited errmsg and
 * status; params is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileGetCertsResp;

public class MobileGetCertsRespModel extends BaseKeyRespModel {

    MobileGetCertsResp params;

    public MobileGetCertsResp getParams() {
        return params;
    }

    public void setParams(MobileGetCertsResp params) {
        this.params = params;
    }
}
