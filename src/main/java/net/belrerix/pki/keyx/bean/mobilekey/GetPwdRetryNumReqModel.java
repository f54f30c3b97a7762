/*
 * Request wrapper adding a MobileRetryNumberReq params object to the inherited function string;
 * the getter returns the reference setParams stored, or null.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileRetryNumberReq;

public class GetPwdRetryNumReqModel extends BaseKeyReqModel {

    MobileRetryNumberReq params;

    public MobileRetryNumberReq getParams() {
        return params;
    }

    public void setParams(MobileRetryNumberReq params) {
        this.params = params;
    }
}
