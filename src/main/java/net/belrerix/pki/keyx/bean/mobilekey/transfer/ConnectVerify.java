/*
 * Public-field result of a connection check, carrying a PCKeyExchange string plus errcode and
 * errinfo.
 */
package net.belrerix.pki.keyx.bean.mobilekey.transfer;

public class ConnectVerify {
    public String PCKeyExchange;
    public int errcode;
    public String errinfo;
}
