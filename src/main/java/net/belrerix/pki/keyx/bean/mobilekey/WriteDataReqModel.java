/*
 * Request wrapper adding a MobileWriteDataReq params object to the inherited function string; the
 * reference is stored as given and starts null.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileWriteDataReq;

public class WriteDataReqModel extends BaseKeyReqModel {

    MobileWriteDataReq params;

    public MobileWriteDataReq getParams() {
        return params;
    }

    public void setParams(MobileWriteDataReq params) {
        this.params = params;
    }
}
