/*
 * Response wrapper adding a MobileSignResp params object to the inherited errmsg and status;
 * params is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileSignResp;

public class KeyPairSignRespModel extends BaseKeyRespModel {

    MobileSignResp params;

    public MobileSignResp getParams() {
        return params;
    }

    public void setParams(MobileSignResp params) {
        this.params = params;
    }
}
