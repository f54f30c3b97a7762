/*
 * Holds one out string, package-private and null by default.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileCipherResp {

    String out;

}
