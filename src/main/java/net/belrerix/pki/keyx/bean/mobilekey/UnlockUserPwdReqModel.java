/*
 * Request wrapper pairing the inherited function string with a MobileUnlockUserPwdReq params
 * object; the getter returns the reference last passed to setParams, or null.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileUnlockUserPwdReq;

public class UnlockUserPwdReqModel extends BaseKeyReqModel {
    MobileUnlockUserPwdReq params;

    public MobileUnlockUserPwdReq getParams() {
        return params;
    }

    public void setParams(MobileUnlockUserPwdReq params) {
        this.params = params;
    }
}
