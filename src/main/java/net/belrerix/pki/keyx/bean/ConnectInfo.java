/*
 * Holds one MobileKeySystem value behind a getter and setter, with no checks.
 */
package net.belrerix.pki.keyx.bean;

public class ConnectInfo {
    MobileKeySystem system;

    public MobileKeySystem getSystem() {
        return system;
    }

    public void setSystem(MobileKeySystem system) {
        this.system = system;
    }
}
