/*
 * Request wrapper pairing the inherited function string with a MobileSignReq params object, null
 * until setParams is called.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileSignReq;

public class KeyPairSignReqModel extends BaseKeyReqModel {

    MobileSignReq params;

    public MobileSignReq getParams() {
        return params;
    }

    public void setParams(MobileSignReq params) {
        this.params = params;
    }
}
