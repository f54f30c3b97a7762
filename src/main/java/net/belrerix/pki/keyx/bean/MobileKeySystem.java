package net.belrerix.pki.keyx.bean;

/**
 * The PC a mobile key is connected to, as sent in the connect info.
 */
public class MobileKeySystem {
    String name;
    String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
