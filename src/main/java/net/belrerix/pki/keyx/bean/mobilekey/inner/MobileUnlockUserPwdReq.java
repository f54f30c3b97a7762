/*
 * Holds label, sn, sopwd and newpwd strings and an int type as package-private fields.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileUnlockUserPwdReq {
    String label;
    int type;
    String sn;
    String sopwd;
    String newpwd;
}
