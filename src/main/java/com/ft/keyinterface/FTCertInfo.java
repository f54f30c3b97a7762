/*
 * Mutable record of one certificate's type, serial numbers, subject, issuer and time.
 */
package com.ft.keyinterface;

public class FTCertInfo {
    public FTCertType certType;

    public byte[] certSn; //证书序列号

    public String tokenSn; //设备序列号

    public String subjectDN;

    public String issuerDN;

    public String time;
}
