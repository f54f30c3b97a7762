package com.mividex.slotapi.ext;

/** A remembered key: its name, address and authorising data. */
public class DataWrapper {
    private final String name;
    private final String address;
    private final byte[] data;

    public DataWrapper(String name, String address, byte[] data) {
        this.name = name;
        this.address = address;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + "(" + address + ")";
    }
}
