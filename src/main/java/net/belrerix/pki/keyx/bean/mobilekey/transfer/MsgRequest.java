/*
 * Public-field message carrying a Data string and an int DataSN, the same field name MessageResp
 * uses.
 */
package net.belrerix.pki.keyx.bean.mobilekey.transfer;

public class MsgRequest {
    public String Data;
    public int DataSN;
}
