/*
 * Public-field response carrying RespData and a DataSN value, the same field name MsgRequest uses,
 * plus errcode and errinfo.
 */
package net.belrerix.pki.keyx.bean.mobilekey.transfer;

public class MessageResp {
    public int DataSN;
    public String RespData;
    public int errcode;
    public String errinfo;
}
