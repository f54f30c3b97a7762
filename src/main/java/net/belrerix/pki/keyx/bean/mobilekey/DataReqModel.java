/*
 * Request wrapper pairing the inherited function string with a MobileDataReq params object, which
 * is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDataReq;

public class DataReqModel extends BaseKeyReqModel {

    MobileDataReq params;

    public MobileDataReq getParams() {
        return params;
    }

    public void setParams(MobileDataReq params) {
        this.params = params;
    }
}
