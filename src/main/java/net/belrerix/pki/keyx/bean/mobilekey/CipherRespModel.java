/*
 * Response wrapper adding a MobileCipherResp params object to the inherited errmsg and status;
 * params stays null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileCipherResp;

public class CipherRespModel extends BaseKeyRespModel {

    MobileCipherResp params;

    public MobileCipherResp getParams() {
        return params;
    }

    public void setParams(MobileCipherResp params) {
        this.params = params;
    }
}
