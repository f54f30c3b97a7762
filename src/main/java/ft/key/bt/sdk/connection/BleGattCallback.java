package ft.key.bt.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import ft.key.bt.sdk.gatt.ScanRecord;

class BleGattCallback extends BluetoothGattCallback {
    final Bt4Transport connection;

    BleGattCallback(Bt4Transport transport) {
        this.connection = transport;
    }

    /**
     * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // When the link comes up, only a successful start of service discovery returns early.
        // Every other outcome ends with status 10, state 0 and a disconnect.
        Bt4Transport.log("onConnectionStateChange() status=" + status + ", newState=" + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connection.gattConnected = true;
                boolean ret = connection.gatt.discoverServices();
                Bt4Transport.log("discoverServices:" + ret);
                if (ret) {
                    // While this is true, writeCharacteristic blocks on discoveryLock until
                    // onServicesDiscovered clears it.
                    connection.discovering = true;
                    return;
                }else {
                    Bt4Transport.log("discoverServices starts failed");
                    connection.discovering = false;
                }
            }else {
                Bt4Transport.log(String.format("connect err:0x%x", status));
                connection.gattConnected = false;
            }
            connection.statusCode = 10;
            connection.setState(0);
            connection.disconnect();
        }
    	//disconnected
        else if (newState == BluetoothProfile.STATE_DISCONNECTED){
        	Bt4Transport.log("newState == BluetoothProfile.STATE_DISCONNECTED");
        	connection.gattConnected = false;
        	// These two statuses produce status 10 only when the link drops before state 3 was
        	// reached.
        	if ((status == 0x85 || status == 0x89) && connection.state != 3) {
    			connection.statusCode = 10;
    		}
		   	// close already sets state 0, so the setState(0) below only matters if close returns
		   	// early.
		   	connection.close();

		   	connection.setState(0);
		   	//do not forget  notify the MessageLoop that we are disconnected
			synchronized (connection.writeLock) {
				connection.writeLock.notify();
				Bt4Transport.log("mLock.notify()");
			}
		   	//notify auth process/timer that we are disconnected
		   	if (connection.listener != null) connection.listener.onDisconnected();
        }//disconnected
    	else {
    		// Any intermediate state (connecting or disconnecting) is treated as a failure and
    		// reported with status 11.
    		connection.statusCode = 11;
		   	connection.close();
		   	connection.setState(0);
    	}
    }
    
    /**
     * Callback invoked when the list of remote services, characteristics and descriptors 
     * has been discovered.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	// Notifications are enabled only when discovery succeeded and applyKeyProfile returned
    	// true; every other path disconnects with status 10.
    	Bt4Transport.log("onServicesDiscovered() status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Bt4Transport.log(ScanRecord.describeServices(gatt.getServices()));
            boolean ok = ScanRecord.applyKeyProfile(gatt.getServices());
            if (ok) {
                ok = connection.enableNotification(true);
                if (!ok) {
                    Bt4Transport.log("Notification Enable Fail !!");
                    connection.statusCode = 10;
                    connection.setState(0);
                    connection.disconnect();
                }
            }
            else {
            	connection.statusCode = 10;
            	connection.setState(0);
            	connection.disconnect();
            }
        }else {
        	connection.statusCode = 10;
        	connection.setState(0);
        	connection.disconnect();
        }

        // Released on every outcome, so writers waiting in writeCharacteristic never stay blocked
        // after discovery ends.
        synchronized (connection.discoveryLock) {
            connection.discovering = false;
            connection.discoveryLock.notify();
        }
    }

    /**
     * Callback invocation after enableNotification()
     * 
     * Callback reporting the result of a descriptor write operation
     * This is triggered by gatt.writeDescriptor()
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    	// State 3 is reported here, once the descriptor write succeeds, and not when the GATT link
    	// connects.
    	Bt4Transport.log(String.format("onDescriptorWrite() status=0x%x", status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Bt4Transport.log("通知监听打开成功！！！");
        	connection.statusCode = 9;
        	connection.setState(3);
        }else {
            Bt4Transport.log("通知监听打开失败！！！");
        	connection.statusCode = 10;
        	connection.setState(0);
        	connection.disconnect();
        } //status
    }
    
    /**
	 * Callback reporting the result of a characteristic read operation
	 * This is triggered by a reading characteristic from gatt.readCharacteristic()
	 * status: BluetoothGatt.GATT_SUCCESS if the read operation was completed successfully
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Bt4Transport.log("onCharacteristicRead() status=" + status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			byte[] data = characteristic.getValue();
		    // data.length is passed, so the whole characteristic value is delivered.
		    if (connection.listener != null) connection.listener.onDataReceived(data, data.length);
		}
	}
	
	/**
	 * Callback reporting the result of a characteristic write operation
	 * This is triggered by writing a characteristic to gatt.writeCharacteristic()
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Bt4Transport.log("onCharacteristicWrite() status=" +status);
        if (status == BluetoothGatt.GATT_SUCCESS){
            Bt4Transport.log("onCharacteristicWrite() = GATT_SUCCESS");
	    	// This is the only place writeSuccess becomes true; writePackets clears it before each
	    	// packet.
	    	connection.writeSuccess = true;
        }
		// Notifies on failure too, so the writer wakes before its 2-second timeout and sees
		// writeSuccess still false.
		synchronized (connection.writeLock) {
			connection.writeLock.notify();
            Bt4Transport.log("mLock.notify()");
		}
	}
	
	/**
	 * Callback triggered as a result of a remote characteristic notification
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Bt4Transport.log("onCharacteristicChanged()");
		Bt4Transport.log("onDataAvailable" + Thread.currentThread().getId() + Thread.currentThread().getName());
		byte[] data = characteristic.getValue();
		if (connection.listener != null) connection.listener.onDataReceived(data, data.length);
	}//onCharacteristicChanged()
    
}//BleGattCallback class
