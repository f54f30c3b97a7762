/*
 * BLE scanner built on BluetoothAdapter.startLeScan. init checks BLE support, obtains the adapter
 * from BluetoothManager and creates a main-looper Handler. LeCallback filters scan results and
 * calls notifyFound, which posts a NotifyRunnable so the ScanListener receives devices on the main
 * thread. foundAddresses is shared with LeCallback and reset on each start and stop, so a device
 * is reported once per scan.
 */
package ft.key.bt.sdk.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import ft.key.bt.sdk.gatt.ScanRecord;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * 4.0蓝牙扫描者
 */
@SuppressLint("NewApi")
public class LeScanner implements Scanner
{
	private BluetoothAdapter adapter;
	private Handler handler;
	/**
	 * A copy-on-write list because it is read and appended from the scan callback as well as
	 * cleared by startScan and stopScan.
	 */
	List<String> foundAddresses = new CopyOnWriteArrayList<String>();
	private BluetoothAdapter.LeScanCallback scanCallback = new LeCallback(this);
	Scanner.ScanListener listener;

	void notifyFound(BluetoothDevice device, ScanRecord.ScanRecordData r) {
		Bundle bundle = new Bundle();
		// Only the decoded name is passed to the listener, under this Bundle key.
		bundle.putString("zenlevex.key.bt.sdk.scan.extra.NAME", r.getName());
		
		handler.post(new NotifyRunnable(this, device, bundle));
	}

	@Override
	public void release() {
		// Only stops the scan, since this scanner registers no broadcast receiver.
		stopScan();
	}
	

	@Override
	public void init(Context context, ScanListener listener) 
	{
		if(context == null || listener == null){
			throw new RuntimeException("init() - invalid params.");
		}
		
		// Each failed precondition throws a RuntimeException before listener is set, so later
		// startScan and stopScan calls do nothing.
		if(!ScanRecord.isBleSupported(context)){
			throw new RuntimeException("init() - fail 1.");
		}
		
		BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		if(manager == null){
			throw new RuntimeException("init() - fail 2.");
		}
		
		adapter = manager.getAdapter();
		if(adapter == null){
			throw new RuntimeException("init() - fail 3.");
		}
		this.listener = listener;
		
		handler = new Handler(context.getMainLooper());
	}

	@Override
	public void startScan() {
		if(adapter != null && listener != null){
			foundAddresses.clear();
			adapter.startLeScan(scanCallback);
		}
	}

	@Override
	public void stopScan() {
		// Cleared even when init has not run.
		foundAddresses.clear();
		if(adapter != null && listener != null){
			adapter.stopLeScan(scanCallback);
			listener.onScanFinished();
		}
	}
}
