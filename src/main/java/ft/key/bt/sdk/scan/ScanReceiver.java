/*
 * Broadcast receiver for BtScanner: device-found broadcasts are handed to the main-looper handler
 * as FoundRunnable, and discovery-finished broadcasts call onScanFinished directly.
 */
package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScanReceiver extends BroadcastReceiver{
	final BtScanner owner;
	
	ScanReceiver(BtScanner scanner) {
		super();
		owner = scanner;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if(BluetoothDevice.ACTION_FOUND.equals(action))
		{//发现一个扫描设备
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// Skips the broadcast when the device extra is missing or no listener is set; there is
			// no duplicate filtering, so a device found twice is reported twice.
			if(device != null && owner.listener != null)
			{
				owner.handler.post(new FoundRunnable(this, device));
			}
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		{//扫描结束
			// Fires for any discovery that ends while the receiver is registered, not only ones
			// started by startScan.
			if(owner.listener != null){
				owner.listener.onScanFinished();
			}
		}
	}
}
