/*
 * Response wrapper whose params is a MobileRetryNumResp, alongside the inherited errmsg and
 * status; params remains null until setParams runs.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileRetryNumResp;

public class RetryNumRespModel extends BaseKeyRespModel {

    MobileRetryNumResp params;

    public MobileRetryNumResp getParams() {
        return params;
    }

    public void setParams(MobileRetryNumResp params) {
        this.params = params;
    }
}
