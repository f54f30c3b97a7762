package com.mividex.slotapi;

public class EsRSAPublicKey extends EsDevice.EsPublicKey {
    private byte[] n;
    private byte[] e;

    public byte[] getN() {
        return n;
    }

    public void setN(byte[] n) {
        this.n = n;
    }

    public byte[] getE() {
        return e;
    }

    public void setE(byte[] e) {
        this.e = e;
    }
}
