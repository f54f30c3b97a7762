/*
 * Response model whose params is a plain String kept beside errmsg and status, null until set.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

public class EmptyKeyRespModel extends BaseKeyRespModel {
    String params;

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
