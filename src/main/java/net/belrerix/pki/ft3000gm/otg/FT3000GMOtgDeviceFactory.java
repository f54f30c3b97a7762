/*
 * Opens a USB connection to a device that matches the given vendor and product ids and offers it
 * as the single entry of getAllDevices. The constructor runs the setup steps in a fixed order,
 * each needing the one before: get the UsbManager, find the device, take interface 0, open and
 * claim it, then pick the endpoints. initFlag becomes true only when every step succeeds, and
 * getAllDevices returns an empty list whenever it is false. A failed device update clears
 * initFlag, so that instance returns empty lists from then on.
 */
package net.belrerix.pki.ft3000gm.otg;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;

public class FT3000GMOtgDeviceFactory extends SupportiveDevice {

    private UsbManager myUsbManager;
    private UsbDevice myUsbDevice;
    private UsbInterface myInterface;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;
    private UsbDeviceConnection myDeviceConnection;

    /**
     * The constructor always overwrites these defaults with its VID and PID.
     */
    private int VendorID   = 0x096E;
    private int ProductID  = 0x0317;

    private boolean initFlag   = false;
    private Context m_ctx      = null;

    public FT3000GMOtgDeviceFactory(Context ctx, int VID, int PID) {
        this.VendorID  = VID;
        this.ProductID = PID;
        this.m_ctx = ctx;

        if(initFlag == true)
            return;
        if(this.m_ctx != null)
            this.myUsbManager = (UsbManager)m_ctx.getSystemService(Context.USB_SERVICE);
        if(findDevice() == false)
            return ;
        if(findInterface() == false)
            return ;
        if(openDevice() == false)
            return ;
        if(assignEndpoint() == false){
            myDeviceConnection.close();
            return ;
        }

        initFlag = true;
    }

    private boolean assignEndpoint() {
        if(myInterface != null) {
            // If several endpoints share a direction, the last one found is kept; a direction with
            // no endpoint leaves its field null.
            for (int i = 0; i < myInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = myInterface.getEndpoint(i);
                if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = endpoint;
                } else if(endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = endpoint;
                }
            }
        }else {
            return false;
        }
        return true;
    }

    private boolean findDevice() {
        if(myUsbManager == null)
            return false;
        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

        if (!deviceList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (UsbDevice device : deviceList.values()) {                      //拿到USBDevice
                // The first match in HashMap iteration order wins, and that order is unspecified
                // when several devices match.
                if (device.getVendorId() == VendorID && device.getProductId() == ProductID) {
                    myUsbDevice = device;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean findInterface() {
        if (myUsbDevice != null) {
            myInterface = myUsbDevice.getInterface(0);
            return true;
        }
        return false;
    }

    private boolean openDevice() {
        if (myInterface != null) {
            UsbDeviceConnection conn = null;
            // Permission is only checked here, never requested, so without it the connection stays
            // null and setup stops.
            if (myUsbManager.hasPermission(myUsbDevice)) {
                conn = myUsbManager.openDevice(myUsbDevice);
            }
            if (null == conn)
                return false;

            byte [] buffer = new byte[256];
            // This is a standard USB GET_DESCRIPTOR request for string descriptor 1 with a 2000 ms
            // timeout; opening goes ahead whatever it returns.
            conn.controlTransfer( 0x80, 6, 0x0301, 0, buffer, buffer.length, 2000);

            // Passing force=true lets Android detach a kernel driver from the interface; if the
            // claim fails, the connection is closed.
            if (conn.claimInterface(myInterface, true)) {
                myDeviceConnection = conn;
                return true;
            }else {
                conn.close();
            }
        }
        return false;
    }

    @Override
    public List<GeneralDevice> getAllDevices() {
        List<GeneralDevice> result = new ArrayList<GeneralDevice>();
        if(initFlag == false){
            return result;
        }

        // Each call wraps the same connection and endpoints in a new token and a new device.
        OtgCosToken COSToken = new OtgCosToken(myDeviceConnection, epIn, epOut);
        Ft3000gmOtgDevice device = new Ft3000gmOtgDevice(COSToken);
        if (device.update()) {
            result.add(device);
        } else {
            device.free();
            this.initFlag = false;
        }

        return result;
    }
}
