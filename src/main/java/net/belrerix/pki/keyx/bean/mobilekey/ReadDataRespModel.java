/*
 * Response wrapper carrying a MobileReadDataResp in params beside the inherited errmsg and status;
 * params starts null and is set by reference.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileReadDataResp;

public class ReadDataRespModel extends BaseKeyRespModel {

    MobileReadDataResp params;

    public MobileReadDataResp getParams() {
        return params;
    }

    public void setParams(MobileReadDataResp params) {
        this.params = params;
    }
}
