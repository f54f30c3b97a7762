package com.zenlevex.bluetooth.channel;

import android.content.Context;

/**
 * Process-wide state of the audio channel to the key: whether it is open and receiving. A call or
 * an unplugged headset takes the line away from the key.
 */
public class BluetoothManager2 {

	private static BluetoothManager2 instance;

	private final Context appContext;
	private boolean open = true;
	private boolean receiving = true;

	private BluetoothManager2(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized BluetoothManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothManager2(context);
		}
		return instance;
	}

	public void onCallStateChanged() {
		stopReceiving();
	}

	public void onHeadsetUnplugged() {
		close();
	}

	public void stopReceiving() {
		receiving = false;
	}

	public void close() {
		stopReceiving();
		open = false;
	}

	/**
	 * Back to the state of a fresh channel.
	 */
	public void resetState() {
		open = true;
		receiving = true;
	}
}
