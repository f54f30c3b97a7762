/*
 * Pairs the inherited function string with a MobileChangePwdReq in params; params is stored by
 * reference and null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileChangePwdReq;

public class ChangePwdReqModel extends BaseKeyReqModel {

    MobileChangePwdReq params;

    public MobileChangePwdReq getParams() {
        return params;
    }

    public void setParams(MobileChangePwdReq params) {
        this.params = params;
    }
}
