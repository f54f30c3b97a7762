/*
 * Runnable posted by LeScanner.notifyFound to the main-looper handler; it delivers the device and
 * its name Bundle to the owning scanner's listener on that thread.
 */
package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

class NotifyRunnable implements Runnable
{
    final  LeScanner owner;
    private final
    BluetoothDevice device;
    private final  Bundle bundle;
    NotifyRunnable(LeScanner scanner, BluetoothDevice device, Bundle bundle)
    {
    	owner = scanner;
        this.device = device;
        this.bundle = bundle;
    }

    public void run() {
    	owner.listener.onDeviceFound(device, bundle);
    }
}
