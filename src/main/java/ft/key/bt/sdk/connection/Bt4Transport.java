package ft.key.bt.sdk.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ft.key.bt.sdk.gatt.ScanRecord;
import ft.key.bt.sdk.log.Log2;

/**
 * BLE transport. Progress runs connect, then service discovery, then the notification descriptor
 * write, then state 3; each failure disconnects with status 10.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Bt4Transport implements Transport {
	
	private static final String TAG = "b";
    /**
     * Shared by all instances. They must hold the key profile's UUIDs before service discovery
     * completes.
     */
    public static UUID rxCharUuid;
    public static UUID txCharUuid;
    public static UUID descriptorUuid;
    public static UUID serviceUuid;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Written from GATT callbacks and read without a lock by getState, write and writePackets.
     */
    int state = 0;
    int statusCode = 9;

	BluetoothGatt gatt; //used in BleGattCallback
    Object discoveryLock = new Object();
    boolean discovering;

	private BluetoothDevice device;
	private Context context;
	private Handler handler;		
    Transport.Listener listener;
	
	// Set the current state of THIS connection.
	synchronized void setState(int state) {
		// Same rule as the classic transport: a repeated state posts nothing, and the handler must
		// be set before connect.
		if (this.state == state) return;
        log("oldState==" + this.state + "***newState" + state);

		this.state = state;
		
		//notify the UI Activity of the change (what = 2: state change)
		Message msg = handler.obtainMessage(2);
		//set some value to msg
		msg.arg1 = this.statusCode;
		msg.arg2 = state; //this.state
		msg.obj = this.device;
		msg.sendToTarget();
	}

    static void log(String msg) {
        Log2.print(TAG, msg);
    }

	@Override
	public int getState() {
		return state;
	}
	
	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Initializes a reference to  the local Bluetooth adapter, which represents the device's own 
	 * Bluetooth adapter. For the whole system, there's only one Bluetooth adapter.
	 */
	@Override
	public boolean initialize(Context context) {

		// Fails without touching any field when BLE is unsupported; the manager is looked up only
		// once per instance.
		if (!ScanRecord.isBleSupported(context)) {
            Log.e(TAG, "BLE not supported.");
            return false;
        }
        this.context = context;
		//For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
        	bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        	if (bluetoothManager == null) {
        		Log.e(TAG, "Unable to initialize BluetoothManager.");
    	    	return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
	}

	//=======================================================================
	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device
	 * 
	 * @param device The destination device.
     * Returns false if the connection cannot be initiated.
     * the client will receive the result of the connection attempt through connectionStateChange()
	 */
	@Override
    public boolean connect(Context context, BluetoothDevice device) {
        // Returns true once the request is issued. The outcome arrives in onConnectionStateChange.
        if (bluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return false;
        }

        log("Trying to create a new connection.");
        //connect to the GATT server on the device
        gatt = device.connectGatt(context, false, gattCallback);
        log("Trying to create a new connection....");

        this.device = device;
		// State 3 comes only from onDescriptorWrite, so a caller can write in state 2. Writes then
		// wait in writeCharacteristic for discovery.
		setState(2); // connecting
        return true;
    }

	@Override
	public boolean write(byte[] data, int length) {
		// 20 bytes fits the default ATT MTU of 23 minus its 3-byte header. For example, 45 bytes
		// go out as 20, 20 and 5.
		if (this.state == 0) return false;
		return this.writePackets(data, length, 20);
	}
	
	/**
	 * Writes the buffer in packets of at most mtu bytes, waiting for each write to be confirmed.
	 */
	public boolean writePackets(byte[] buf, int buflen, int mtu) {
	    // state is checked before each packet, so a disconnect stops the remaining packets.
	    for(int pos=0; pos<buflen;) {
	    	if (this.state == 0) return false;
	    	
	        // With pos=40, mtu=20 and buflen=45, left = min(60, 45) - 40 = 5.
	        int left = Math.min(pos + mtu,  buflen) - pos;
	        byte[] packet = Arrays.copyOfRange(buf, pos, pos+left);
	        log("pack:" + pos + "," + (pos+left));

	        // The lock is held from the write request until wait(). The callback's notify needs
	        // this lock, so it cannot fire before the wait starts and get lost.
	        synchronized (this.writeLock) {
				writeSuccess = false;
	            if (!writeCharacteristic(packet)) {
	          		return false;
	            }
				try {
					//Blocks until the write callback arrives or 2 seconds pass
					this.writeLock.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A timeout, an interrupt or a failed callback all leave writeSuccess false, so
				// the method stops here.
				if (!this.writeSuccess) {
					log("===== write package fail");
					return false;
				}
                log("write package success");
	        }
	        pos += left;
	    }
	    return true;
	}
	
	public boolean writeCharacteristic(byte[] data) {
        log("writeCharacteristic() - enter");
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        //Wait for discovering to finish
        synchronized (this.discoveryLock) {
            // Waits without a timeout; onServicesDiscovered or close() clears discovering and notifies.
            if (this.discovering) {
                try{
                    this.discoveryLock.wait();
                }catch(InterruptedException E){
                    E.printStackTrace();
                }
            }
        }
		
		BluetoothGatt gatt = this.gatt;
		if (gatt == null) return false;
		List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices == null || gattServices.size() == 0) {
            log("NO Services!!");
            return false;
        }
        
        BluetoothGattService RxService = gatt.getService(serviceUuid);
        if (RxService == null) {
            log("writeCharacteristic() - service not found!");
            return false;
        }
 
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(Bt4Transport.rxCharUuid);
        if (RxChar == null) {
            log("writeCharacteristic() - charateristic not found!");
            return false;
        }
        
        boolean ok = RxChar.setValue(data);
    	log("RxChar.setValue() : " + ok);
        
        if (!ok) {
            log("writeCharacteristic() - setValue() fail!");
            return false;
        }

        int prop = RxChar.getProperties();
        // Uses a write without response when the characteristic supports it; otherwise the peer
        // acknowledges each packet.
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
        	RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }else {
        	RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        
    	// Only reports whether the request was queued. The result arrives in
    	// onCharacteristicWrite.
    	ok = gatt.writeCharacteristic(RxChar);
        log("writeCharacteristic() - status=" + ok);
    	return ok;
    }
		
	Object writeLock = new Object();
	boolean writeSuccess = false;

	//===================================================================
    /**
     * Enable or disable notifications/indications for a given characteristic.
     * @param enable If true, enable notification.  False otherwise.
     */
    public boolean enableNotification(boolean enable) {
        // Two steps are needed: local registration, then the configuration descriptor write on the
        // peer. A true return only means the descriptor write was queued; onDescriptorWrite
        // decides between state 3 and a disconnect.
        log("setCharacteristicNotification() - enter");
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
    	
        //get key service
        BluetoothGattService RxService = gatt.getService(serviceUuid);
        if (RxService == null) {
            log("setCharacteristicNotification() - service not found!");
            return false;
        }

        //get charateristic
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(Bt4Transport.txCharUuid);
        if (TxChar == null) {
            log("setCharacteristicNotification() - charateristic not found!");
            return false;
        }
        
        //Enable notification locally
        boolean ok = gatt.setCharacteristicNotification(TxChar, enable);
    	log("setCharacteristicNotification() - status=" + ok);
    	if (!ok) return false;
    	    	
    	//write configuration descriptor
       	BluetoothGattDescriptor desc = TxChar.getDescriptor(Bt4Transport.descriptorUuid);
        if (desc == null) {
            log("setCharacteristicNotification() - descriptor not found!");
            return false;
        }

        ok = desc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
       	log("desc.setValue() : " + ok);
        if (!ok) return false;
        
        ok = gatt.writeDescriptor(desc);
        log("setCharacteristicNotification() - writeDescriptor - status=" + ok);
        
        return ok;
    }

	
	//disconnected first, then do close
	@Override
	public void disconnect() {
        // If the link never connected, closes at once. Otherwise gatt.disconnect() is called and
        // onConnectionStateChange closes on STATE_DISCONNECTED.
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        log("disconnect()......");

        //When the gatt client is connected, disconnect it and let onConnectionStateChange() close it;
        //otherwise close it right away.
        if (gattConnected == false) close();
        else gatt.disconnect();
        return;
	}//
	
	/**
	 * After close, gatt is null, so later writes and notification calls return false at their null
	 * check.
	 */
	@Override
	public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        synchronized (this.discoveryLock) {
            this.discovering = false;
            this.discoveryLock.notifyAll();
        }
        this.setState(0);
    }
	
	/**
	 * Set only by BleGattCallback; disconnect uses it to choose between gatt.disconnect and close.
	 */
	boolean gattConnected = false;

    /**
     * One callback per transport, bound to this instance when the object is created.
     */
    private final BluetoothGattCallback gattCallback = new BleGattCallback(this);
    
}
