/*
 * Request wrapper adding a MobileReadDataReq as params to the inherited function string; setParams
 * stores the reference without copying or checking it.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileReadDataReq;

public class ReadDataReqModel extends BaseKeyReqModel {

    MobileReadDataReq params;

    public MobileReadDataReq getParams() {
        return params;
    }

    public void setParams(MobileReadDataReq params) {
        this.params = params;
    }
}
