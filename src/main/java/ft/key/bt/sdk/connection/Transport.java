/*
 * Declares the connection contract shared by the RFCOMM and GATT transports, with received data
 * and disconnects pushed back through Listener.
 */
package ft.key.bt.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public interface Transport {
	boolean initialize(Context context);
	void setHandler(Handler handler);
	void setListener(Listener bluetoothListener);
	/**
	 * Implementations use 0 for disconnected, 2 for connecting and 3 for connected.
	 */
	int getState();
	boolean connect(Context context, BluetoothDevice device);
	boolean write(byte[] data, int length);
	void close();
    void disconnect();
	
    public static interface Listener {
        public void onDataReceived(byte[] data, int length);
        public void onDisconnected();
    }
}
