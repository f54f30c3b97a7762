/*
 * Pairs a key description string with a signature string; RegisterRequest holds two of these in
 * its authkey and ask fields.
 */
package net.belrerix.netcafingerprintauth.bean.register;

public class KeyParam {

    private String keyjson;
    private String signature;


    public String getKeyjson() {
        return keyjson;
    }


    public String getSignature() {
        return signature;
    }

    public void setKeyjson(String keyjson) {
        this.keyjson = keyjson;
    }


    public void setSignature(String signature) {
        this.signature = signature;
    }


}
