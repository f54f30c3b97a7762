/*
 * Holds the relative endpoint paths used for public-key registration and login requests.
 */
package net.belrerix.netcafingerprintauth.bean;

public class Constant {
    /**
     * 注册目标接口
     */
    public static final String REGISTER_STUFF = "cloudkeyserver/publickey/register";

    /**
     * 验证目标接口
     */
    public static final String LOGIN_STUFF = "cloudkeyserver/publickey/login";
}
