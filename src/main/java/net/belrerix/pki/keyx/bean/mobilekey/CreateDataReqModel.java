/*
 * Request wrapper that adds a MobileCreateDataReq as params beside the inherited function string;
 * setParams stores the reference unchanged.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileCreateDataReq;

public class CreateDataReqModel extends BaseKeyReqModel {

    MobileCreateDataReq params;

    public MobileCreateDataReq getParams() {
        return params;
    }

    public void setParams(MobileCreateDataReq params) {
        this.params = params;
    }
}
