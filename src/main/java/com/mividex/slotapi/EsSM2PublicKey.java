package com.mividex.slotapi;

public class EsSM2PublicKey extends EsDevice.EsPublicKey {
    private byte[] x;
    private byte[] y;

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }
}
