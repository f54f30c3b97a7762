/*
 * Request wrapper carrying a MobileVerifyPwdReq as params next to the inherited function string;
 * params is null until setParams stores one.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileVerifyPwdReq;

public class VerifyPwdReqModel extends BaseKeyReqModel {

    MobileVerifyPwdReq params;

    public MobileVerifyPwdReq getParams() {
        return params;
    }

    public void setParams(MobileVerifyPwdReq params) {
        this.params = params;
    }
}
