/*
 * Describes a device by its sn, type and label strings. You can construct it empty and fill it
 * through the setters, or pass all three values at once.
 */
package net.belrerix.pki.keyx.bean.selfservice;

public class DeviceInfo {
    String sn;
    String type;
    String label;

    public DeviceInfo() {
    }

    /**
     * Stores the three arguments as given, with no null or empty check.
     */
    public DeviceInfo(String sn, String type, String label) {
        this.sn = sn;
        this.type = type;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getSn() {
        return sn;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(String type) {
        this.type = type;
    }
}
