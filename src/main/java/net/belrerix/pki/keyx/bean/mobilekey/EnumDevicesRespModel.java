/*
 * Response wrapper whose params is a MobileDevices object, added to the inherited errmsg and
 * status; it is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDevices;

public class EnumDevicesRespModel extends BaseKeyRespModel {

    MobileDevices params;

    public MobileDevices getParams() {
        return params;
    }

    public void setParams(MobileDevices params) {
        this.params = params;
    }
}
