/*
 * Base for the request models, which inherit this function string; it stays null until setFunction
 * is called.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

public class BaseKeyReqModel {
    String function;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
