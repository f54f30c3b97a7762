/*
 * Classic Bluetooth discovery scanner. init registers a ScanReceiver for device-found and
 * discovery-finished broadcasts on the application context and creates a main-looper Handler, and
 * the receiver posts found devices through that handler to the ScanListener. startScan restarts
 * adapter discovery, stopScan cancels it and reports onScanFinished, and release stops the scan
 * and unregisters the receiver.
 */
package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/** 3.0蓝牙扫描者 */
public class BtScanner implements Scanner
{
	/** 蓝牙适配器 */
	private BluetoothAdapter adapter;
	/** 广播接收器 */
	private BroadcastReceiver receiver = new ScanReceiver(this);
	/** Application的Context */
	private Context context;
	/** 扫描监听器 */
	ScanListener listener;
	/** 消息处理器 */
	Handler handler;
	
	@Override
	public void release() {
		stopScan();
		
		if(context != null){
			// Unregistered only when init has run. context is set to null so a second release
			// does not unregister twice.
			context.unregisterReceiver(receiver);
			context = null;
		}
	}
	
	@Override
	public void init(Context context, ScanListener listener) 
	{
		// startScan and stopScan do nothing until init has set adapter and listener.
		if(context == null || listener == null){
			throw new RuntimeException("init() - invalid params.");
		}
		
		adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null){
			throw new RuntimeException("BluetoothAdapter is null.");
		}
		
		// The application context is kept so the receiver registration is not tied to the caller's
		// Activity.
		this.context = context.getApplicationContext();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		this.context.registerReceiver(receiver, filter);
		
		this.listener = listener;
		handler = new Handler(context.getMainLooper());
	}

	@Override
	public void startScan() 
	{
		if(adapter != null && listener != null){
			// Cancelling a running discovery first makes startScan restart discovery from the
			// beginning.
			if(adapter.isDiscovering()){
				adapter.cancelDiscovery();
			}
			adapter.startDiscovery();
		}
	}

	@Override
	public void stopScan() 
	{
		if(adapter != null && listener != null){
			adapter.cancelDiscovery();
			// onScanFinished is called directly here and may be called again by ScanReceiver when
			// the discovery-finished broadcast arrives.
			listener.onScanFinished();
		}
	}
}
