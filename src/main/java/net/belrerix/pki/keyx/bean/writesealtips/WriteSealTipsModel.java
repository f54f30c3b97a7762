package net.belrerix.pki.keyx.bean.writesealtips;

/**
 * Device config reply of a sign server; s is 1 when the user is to be told to write a seal.
 */
public class WriteSealTipsModel {
    int s;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
