/*
 * Runnable that ScanReceiver posts to the main-looper handler, so onDeviceFound reaches the owning
 * BtScanner's listener on that thread with an empty Bundle.
 */
package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

class FoundRunnable implements Runnable {

	final ScanReceiver receiver;
	private final BluetoothDevice device;
	
	FoundRunnable(ScanReceiver receiver,BluetoothDevice device) {
		super();
		this.receiver = receiver;
		this.device = device;
	}

	public void run() {
		receiver.owner.listener.onDeviceFound(device, new Bundle());
	}
	
}
