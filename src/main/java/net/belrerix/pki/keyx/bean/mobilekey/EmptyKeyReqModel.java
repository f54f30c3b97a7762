/*
 * Request model whose params is a plain String rather than an object; it is null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

public class EmptyKeyReqModel extends BaseKeyReqModel {
    String params;

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
