/*
 * Row item for the Bluetooth device list: either a section header carrying a title, or a device
 * row carrying address, name and a checked flag.
 */
package net.belrerix.pki.keyx.adapter;

public class BleDevice {
    String address = "";
    String name = "";
    /**
     * The title constructor yields a header whose address stays "", so BleDeviceAdapter.add treats
     * any two headers as duplicates.
     */
    boolean header = true;
    String title = "";
    boolean checked = false;

    public BleDevice(String title) {
        header = true;
        this.title = title;
    }

    public BleDevice(String address, String name, boolean checked) {
        this.header = false;
        this.checked = checked;
        this.address = address;
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return name;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }
}
