/*
 * Holds a USB vendor and product ID pair, which UsbDeviceManager compares field by field against
 * its allow list.
 */
package net.belrerix.pki.crypto.android.usb;

/**
 * USB设备id
 */

public class UsbDeviceId {
    /**
     * 厂商ID
     */
    public int vendorId = 0;

    /**
     * 产品ID
     */
    public int productId = 0;

    public UsbDeviceId(int vendorId, int productId)
    {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
