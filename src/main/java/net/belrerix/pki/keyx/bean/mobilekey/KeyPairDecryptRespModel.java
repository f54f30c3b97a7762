/*
 * Response wrapper whose params is a MobileDecryptResp, added to the inherited errmsg and status;
 * it stays null until setParams runs.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDecryptResp;

public class KeyPairDecryptRespModel extends BaseKeyRespModel {
    MobileDecryptResp params;

    public MobileDecryptResp getParams() {
        return params;
    }

    public void setParams(MobileDecryptResp params) {
        this.params = params;
    }
}
