/*
 * Result model that adds a list of publicKeyInfoSha256s strings to the status and errmsg kept by
 * BaseModel.
 */
package net.belrerix.pki.keyx.bean.selfservice;

import java.util.List;

public class KeyPairModel extends BaseModel {

    public KeyPairModel() {
    }

    /**
     * Passes status and errmsg up to BaseModel. It keeps the caller's list reference rather than a
     * copy, so later changes to that list show up here.
     */
    public KeyPairModel(int status, String errmsg,
            List<String> publicKeyInfoSha256s) {
        super(status, errmsg);
        this.publicKeyInfoSha256s = publicKeyInfoSha256s;
    }

    List<String> publicKeyInfoSha256s;

    public List<String> getPublicKeyInfoSha256s() {
        return publicKeyInfoSha256s;
    }

    public void setPublicKeyInfoSha256s(List<String> publicKeyInfoSha256s) {
        this.publicKeyInfoSha256s = publicKeyInfoSha256s;
    }
}
