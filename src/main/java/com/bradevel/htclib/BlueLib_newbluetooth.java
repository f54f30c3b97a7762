/*
 * Keeps one Bluetooth LE link in static state without bonding. Connect opens GATT straight to the
 * given address and waits until GattCallback reports a connected state and finds the
 * characteristic named by NEWWRITEUUID. Transmit and AsynTramit cut a command into 20-byte writes.
 * Notifications on the NEWREADUUID characteristic are stitched into result using the length in the
 * first packet, and Transmit or AsynGetResult poll that field. initBle and a successful Connect
 * must come before sending, and each send clears result, so only the newest command's reply is
 * seen.
 */
package com.bradevel.htclib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.bradevel.wzt.utils.Util;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BlueLib_newbluetooth {
	private static final String TAG = "BlueLibs";
	/**
	 * Last connection state written by the callback thread. -1 means none for this attempt, and
	 * Connect turns a connected 2 into 0 on success.
	 */
	private static volatile int mStatus;
	private static Context mContext = null;
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothGatt mGatt = null;
	private static BluetoothGattCharacteristic mCharacteristic = null;
	// 写服务
	private static String NEWWRITEUUID="49535343-8841-43f4-a8d4-ecbe34729bb3";
	// 读服务
	private static String NEWREADUUID="49535343-1e4d-4bd9-ba61-23c647249616";
	private String OLDWRITEUUID="0783b03e-8535-b5a0-7140-a304d2495cba";
	private static String OLDREADUUID="0783b03e-8535-b5a0-7140-a304d2495cb8";
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@SuppressLint("NewApi")
	@SuppressWarnings("unused")
	public static void initBle(Context c) {
		// Sets the mContext that Connect and isSupportBle read, and asks the adapter to turn on
		// without waiting for it.
		mContext = c;
		BluetoothManager mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.enable();
		}
	}

	public static boolean isSupportBle() {
		if (mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static int Connect(String address) {
		// Clearing the old characteristic makes the wait depend on this connection's own
		// discovery.
		if (mCharacteristic != null) {
			mCharacteristic = null;
		}
		mStatus = -1;
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		if (device == null) {
			return -1;
		}
		// Any earlier GATT client is released so that only one callback instance feeds the shared
		// fields.
		if (mGatt != null) {
			mGatt.close();
			mGatt.disconnect();
			mGatt = null;
		}		
		if (mGatt == null) {			
			mGatt = device.connectGatt(mContext, false,
					new GattCallback());
		}
		mGatt.connect();
		// Stops early only once a state has arrived and onServicesDiscovered has found the write
		// characteristic.
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				return -1;
			}
			if (mStatus != -1 && mCharacteristic != null) {		
				break;
			}
		}	
		// 2 is BluetoothProfile.STATE_CONNECTED and is reported as 0 once the write characteristic
		// is found; otherwise the last state is returned, -1 if none arrived or it was disconnected.
		if (mStatus == 2 && mCharacteristic != null) {
			mStatus = 0;
			SystemClock.sleep(500);
			return 0;
		}
		if (mStatus == BluetoothProfile.STATE_DISCONNECTED) {
			return -1;
		}
		return mStatus;
	}

	@SuppressLint("NewApi")
	public static int DisConnect() {
		try {
			if (mCharacteristic != null) {	
				
				mCharacteristic = null;
			}				
			if (mGatt != null) {
				mGatt.disconnect();
				mGatt.close();				
				mGatt = null;
			}		
			
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}

	public static int getErrorCode() {
		return -1;
	}

	/**
	 * Collects addresses of bonded devices named with an HT prefix in any case, joined by ';'.
	 * Null or one-character names are skipped, and no match gives an empty string.
	 */
	public static String List() {
		String result = "";
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
		for (BluetoothDevice bluetoothDevice : pairedDevices) {
			String name = bluetoothDevice.getName();
			if (name == null || name.length() < 2) {
				continue;
			}
			String s = name.substring(0, 2);
			if (!s.equalsIgnoreCase("HT")) {
				continue;
			}
			if (!result.equals("")) {
				result += ";";
			}
			result += bluetoothDevice.getAddress();
		}
		return result;
	}

	@SuppressLint("NewApi")
	public static byte[] Transmit(byte[] bs) {
		L.e("Transmit=="+Util.byteToHexString(bs));
		if (mGatt == null || mCharacteristic == null) {
			return null;
		}
		if (bs == null) {
			return null;
		}
		byte[] value;
		// Clearing result first keeps an earlier reply from being returned.
		result = null;
		// For 41 bytes, n = 2 and m = 1: pieces cover bytes 0–19 and 20–39, then a 1-byte tail.
		if (bs.length > 20) {
			int n = bs.length / 20;
			int m = bs.length % 20;
			value = new byte[20];
			for (int i = 0; i < n; i++) {
				System.arraycopy(bs, i * 20, value, 0, 20);
				mCharacteristic.setValue(value);
				boolean oresult = mGatt.writeCharacteristic(mCharacteristic);
				L.e("发送数据======"+oresult);
				// A refused write is retried once after 50 ms, and a second refusal fails the
				// command; every piece is then followed by a 20 ms pause.
				if (!oresult) {
					SystemClock.sleep(50);
					if (!mGatt.writeCharacteristic(mCharacteristic)) {
						return null;
					}
				}
				SystemClock.sleep(20);
			}
			if (m != 0) {
				value = new byte[m];
				System.arraycopy(bs, n * 20, value, 0, m);
				mCharacteristic.setValue(value);
				// This tail write, like the short-command write below, is not checked, so a
				// refusal shows up only as a timeout.
				mGatt.writeCharacteristic(mCharacteristic);
			}
		} else {
			mCharacteristic.setValue(bs);
			boolean oresult=mGatt.writeCharacteristic(mCharacteristic);
			L.e("发送数据======"+oresult);
		}
		// With tag at 0, the next notification is parsed as a new reply header.
		tag=0;
		// Polls every 100 ms for up to 40 tries. An interrupt restores the flag and ends the wait.
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			if (result != null) {
				break;
			}			
		}
		// A missing reply to this fixed command disconnects the link before null is returned.
		if ("0000058050000000".equals(Util.byteToHexString(bs))&&result == null) {
			DisConnect();	
		}			
		if (result != null) {
			return result;
		} else {			
			return null;
		}
	}

	/**
	 * Published by GattCallback once all announced bytes are in. Null while waiting.
	 */
	static volatile byte[] result = null;
	static byte[] all;
	/**
	 * Bytes copied into the reply being assembled.
	 */
	static volatile int tag = 0;

	@SuppressLint("NewApi")
	public static int AsynTramit(byte[] bs) {
		if (mGatt == null || mCharacteristic == null) {
			return 0;
		}
		if (bs == null) {
			return 0;
		}
		byte[] value;
		result = null;
		tag = 0;
		if (bs.length > 20) {
			int n = bs.length / 20;
			int m = bs.length % 20;
			value = new byte[20];
			for (int i = 0; i < n; i++) {
				System.arraycopy(bs, i * 20, value, 0, 20);
				mCharacteristic.setValue(value);
				boolean written = mGatt.writeCharacteristic(mCharacteristic);
				SystemClock.sleep(10);
				// The retry comes after the 10 ms pause that follows every first attempt.
				if (!written && !mGatt.writeCharacteristic(mCharacteristic)) {
					return -1;
				}
			}
			// A length that is an exact multiple of 20 is finished here. Any tail or short command
			// is written by the shared call below.
			if (m == 0) {
				return 0;
			}
			value = new byte[m];
			System.arraycopy(bs, n * 20, value, 0, m);
			mCharacteristic.setValue(value);			
		} else {
			mCharacteristic.setValue(bs);			
		}
		mGatt.writeCharacteristic(mCharacteristic);		
		return 0;
	}

	/**
	 * Waits up to 30 × 100 ms. result stays set, so repeated calls return the same reply until the
	 * next send clears it.
	 */
	public static byte[] AsynGetResult() {
		for (int i = 0; i < 30; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}			
			if (result != null) {
				break;
			}
		}
		if (result != null) {
			return result;
		}
		return null;
	}

	public static int Connect1(String address) {		
		return 0;
	}

	/**
	 * Returns true for an already bonded device. Otherwise it passes strPsw to ClsUtils.setPin,
	 * throws when createBond is refused, and polls 50 × 100 ms, returning false on timeout.
	 */
	public static boolean pair(BluetoothDevice device, String strPsw)
			throws Exception {
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			ClsUtils.setPin(device.getClass(), device, strPsw);
			if (!ClsUtils.createBond(device.getClass(), device)) {
				throw new Exception("createBond Fail");
			}
			int i = 0;
			for (i = 0; i < 50; i++) {
				Thread.sleep(100);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					return true;
				}
			}
			if (i == 50) {
				return false;
			}
		}
		return true;
	}
    //蓝牙连接断开回调
	public interface bleclose {
		/**
		 * Called with 100 and a fixed message when the GATT callback reports disconnection.
		 */
		void onResult(int tag,String error);
	}

	public static bleclose discallback;

	public static void setBleDisCallBack(bleclose discallback1) {
		discallback = discallback1;
	}
    /**
     * Updates mStatus and mCharacteristic for Connect's wait, and assembles replies into result
     * through tag.
     */
    @SuppressLint("NewApi")
	static  class GattCallback extends BluetoothGattCallback  {
      int length;
      byte[] all;
      @Override
      public void onCharacteristicChanged(
    		  BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			L.e("onCharacteristicChanged=value="+Util.byteToHexString(value));
			if (value == null) {
				return;
			}
			if(tag==0){
				if (value.length < 3) {
					return;
				}
				// Bytes 1 and 2 form a big-endian count, and 3 is added for bytes 0–2. For
				// example, 0x01 0x00 gives 256 + 3 = 259 bytes.
				length = (value[1]&0xff) * 256 + (value[2]&0xff);
				length+=3;
				all=new byte[length];
				L.e("onCharacteristicChanged=-------length------="+length);
			}
			// Without a buffer, or when a packet would overrun it, the partial reply is dropped
			// and tag returns to 0.
			if (all == null || tag < 0 || value.length > all.length - tag) {
				tag = 0;
				return;
			}
			System.arraycopy(value, 0, all, tag, value.length);
			tag+=value.length;

			// Only an exact fill publishes the reply. Length 23 from packets of 20 and 3 sets
			// result after the second.
			if(length==tag){
				result=all;
				L.e("onCharacteristicChanged=-------all------="+Util.byteToHexString(result));
				L.e("onCharacteristicChanged=-------指令接受成功------=");
			}							

		}


		@Override
		public void onCharacteristicRead(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
						byte[] value = characteristic.getValue();
						L.e("onCharacteristicRead=value="+Util.byteToHexString(value));
		
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			byte[] value = characteristic.getValue();
		  L.e("onCharacteristicWrite=value="+Util.byteToHexString(value));

		}

		@SuppressLint("NewApi")
		@Override
		public void onConnectionStateChange(
				BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status,
					newState);
			// A connected state starts asynchronous service discovery. A disconnected state stores
			// 0, which Connect reports as -1, and notifies discallback only when initBle set a
			// context.
			if (newState ==  BluetoothProfile.STATE_CONNECTED) {
				mStatus = newState;								
				gatt.discoverServices();
			}else if(newState== BluetoothProfile.STATE_DISCONNECTED){
				mStatus = newState;
				Log.e(TAG, "连接失败");
				if(mContext==null){
					return;
				}
				if(discallback!=null){
					discallback.onResult(100,"连接断开");
				}
			}
		}

		@Override
		public void onServicesDiscovered(
				BluetoothGatt gatt, int status) {					

			// Scans every characteristic of every service. The NEWWRITEUUID match becomes the
			// write target. The NEWREADUUID match gets notifications enabled locally and through
			// its 0x2902 configuration descriptor, so the peripheral is asked to send replies as
			// notifications.
			Iterator<?> iter = gatt.getServices().iterator();
			while (iter.hasNext()) {
				BluetoothGattService service = (BluetoothGattService) iter
						.next();
				for (BluetoothGattCharacteristic characteristic : service
						.getCharacteristics()) {
					L.e("服务-------------------"+characteristic
							.getUuid().toString());					
					if (characteristic
							.getUuid()
							.toString()
							.equals(NEWWRITEUUID)) {
						gatt.setCharacteristicNotification(
								characteristic, true);
						L.e("发现到写服务-------------------");
						mCharacteristic = characteristic;
					}
					if (characteristic
							.getUuid()
							.toString()
							.equals(NEWREADUUID)) {
						boolean notify=gatt.setCharacteristicNotification(characteristic, true);
						L.e("发现到读服务-------------------"+notify);
						BluetoothGattDescriptor cccd = characteristic.getDescriptor(UUID
								.fromString("00002902-0000-1000-8000-00805f9b34fb"));
						if (cccd != null) {
							cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(cccd);
						}
					}

				}
			}							

		}

    }
    
}
