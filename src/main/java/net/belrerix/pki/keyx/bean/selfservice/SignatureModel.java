/*
 * Adds the signature string to the base status and message; the single constructor fixes all
 * three.
 */
package net.belrerix.pki.keyx.bean.selfservice;

/**
 * Reply carrying a signature.
 */
public class SignatureModel extends BaseModel {
    String signature;

    public SignatureModel(int status, String msg, String signature) {
        super(status, msg);
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
