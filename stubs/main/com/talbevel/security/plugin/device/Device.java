// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (a device to connect to).
package com.talbevel.security.plugin.device;

/**
 * A device named by its link address (the Bluetooth MAC SOF_ConnectEx is given) or by the name
 * SOF_EnumDevices listed. The stand-in keeps the name only: the index and the size argument concern
 * the radio link, which a software token does not have.
 */
public class Device {
    private final String name;

    public Device(int index, String name, int size) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
