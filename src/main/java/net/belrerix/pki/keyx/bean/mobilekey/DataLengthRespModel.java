/*
 * Response wrapper carrying a MobileDataLengthResp in params alongside the inherited errmsg and
 * status; params is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDataLengthResp;

public class DataLengthRespModel extends BaseKeyRespModel {

    MobileDataLengthResp params;

    public MobileDataLengthResp getParams() {
        return params;
    }

    public void setParams(MobileDataLengthResp params) {
        this.params = params;
    }
}
