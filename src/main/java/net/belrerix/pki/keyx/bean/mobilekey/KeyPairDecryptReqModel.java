/*
 * Request wrapper carrying a MobileDecryptReq as params beside the inherited function string;
 * params holds whatever reference setParams received, null initially.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDecryptReq;

public class KeyPairDecryptReqModel extends BaseKeyReqModel {

    MobileDecryptReq params;

    public MobileDecryptReq getParams() {
        return params;
    }

    public void setParams(MobileDecryptReq params) {
        this.params = params;
    }
}
