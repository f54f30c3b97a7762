/*
 * Serializable holder for a parsed QR JSON object, filled through its setters by fastjson in
 * FingerprintAuthFragment, where o equal to 1 selects registration and any other value selects
 * login.
 */
package net.belrerix.netcafingerprintauth.bean;

import java.io.Serializable;

/**
 * 字段名与二维码JSON中的键对应
 */
public class QRCode implements Serializable{

    private int a;

    private String n;
    private int o;
    private String u;

    public int getA() {
        return a;
    }

    public String getN() {
        return n;
    }


    public int getO() {
        return o;
    }

    public String getU() {
        return u;
    }

    public void setA(int a) {
        this.a = a;
    }

    public void setN(String n) {
        this.n = n;
    }


    public void setO(int o) {
        this.o = o;
    }

    public void setU(String u) {
        this.u = u;
    }
}
