/*
 * Request wrapper joining the inherited function string with a MobileCipherReq params object, null
 * until setParams runs.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileCipherReq;

public class CipherReqModel extends BaseKeyReqModel {

    MobileCipherReq params;

    public MobileCipherReq getParams() {
        return params;
    }

    public void setParams(MobileCipherReq params) {
        this.params = params;
    }
}
