/*
 * Connects to one BLE peripheral at a time and exchanges framed byte messages with it by polling.
 * initBle stores the context, and Connect opens a GATT link and waits on mStatus, which
 * GattCallback sets; once connected, the callback discovers services, picks the write
 * characteristic and enables notifications on a second one. Transmit and AsynTramit split outgoing
 * data into writes of up to 20 bytes. Incoming notifications are reassembled in GattCallback using
 * the shared tag counter until a full frame is stored in result, which Transmit or AsynGetResult
 * poll for.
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

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleBlueLib {
	private static final String TAG = "BlueLibs";
	// 蓝牙服务类
	private static BluetoothGatt mGatt;
	private static BluetoothAdapter mBluetoothAdapter;
	// 蓝牙数据写入、读取服务类
	private static BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Connection state: -1 while pending, otherwise the last BluetoothProfile state reported by
	 * GattCallback.
	 */
	private static volatile int mStatus;
	/**
	 * Last complete received frame; cleared before each send and polled by Transmit and
	 * AsynGetResult.
	 */
	private static volatile byte[] result = null;
	/**
	 * Count of bytes of the current incoming frame already copied; 0 means the next notification
	 * starts a new frame.
	 */
	private static volatile int tag = 0;
	private static Context mContext;

	@SuppressLint("NewApi")
	public static void initBle(Context context) {
		// 初始化，保存上下文并打开蓝牙
		mContext = context;
		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.enable();
		}

	}

	// 检查当前环境是否支持BLE
	public static boolean isSupportBle() {
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@SuppressLint("NewApi")
	public static int Connect(String addr) { // 连接某外围设备， 成功返回0 否则返回错误码;
		// 获取远程蓝牙设备
		mStatus = -1;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
		if (device == null) {
			return -1;
		}

		if (mGatt != null) {
			mGatt.close();
		}
		mGatt = device.connectGatt(mContext, false, new GattCallback());
		// 尝试连接设备
		mGatt.connect();
		// Polls up to 40 times at 100 ms, about 4 seconds; any change from -1 ends the wait early,
		// including STATE_DISCONNECTED, which is 0.
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				mGatt.close();
				mGatt = null;
				return -1;
			}

			if (mStatus != -1) {
				break;
			}
		}
		// Only STATE_CONNECTED (2) counts as success and is mapped to return code 0; a disconnect
		// or timeout closes the GATT and returns -1.
		if (mStatus == 2) {
			mStatus = 0;
		} else {
			mGatt.close();
			mGatt = null;
			mStatus = -1;
		}

		return mStatus;
	}

	@SuppressLint("NewApi")
	public static int DisConnect() { // 断开与某外围设备， 成功返回0 否则返回错误码;
		try {
			if (mGatt != null) {
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
				mCharacteristic = null;
			}
			return 0;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static int getErrorCode() {
		return -1;
	}

	/**
	 * Returns true at once for an already bonded device; otherwise sets the pin, starts bonding
	 * and polls the bond state up to 50 times at 100 ms, returning false if it never becomes
	 * bonded.
	 */
	public static boolean pair(BluetoothDevice device, String pin)
			throws Exception {// 配对。(安卓专用方法)
		boolean result = true;
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			ClsUtils.setPin(device.getClass(), device, pin); // 手机和蓝牙采集器配对
			result = ClsUtils.createBond(device.getClass(), device);
			if (result == false) {
				throw new Exception("createBond Fail");
			}
			int i;
			for (i = 0; i < 50; i++) {
				Thread.sleep(100);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					result = true;
					break;
				}
			}
			if (i == 50) {
				result = false;
			}
		}

		return result;

	}

	@SuppressLint("NewApi")
	public static byte[] Transmit(byte[] data) { // 发送数据，并等着返回结果;
		if (mGatt == null || mCharacteristic == null || data == null) {
			return null;
		}
		result = null;

		// Data goes out in 20-byte writes; for 45 bytes, i is 2 and j is 5, giving two full chunks
		// and a final 5-byte chunk.
		if (data.length > 20) {
			int i = data.length / 20;
			int j = data.length % 20;
			byte[] temp = new byte[20];
			for (int k = 0; k < i; k++) {
				System.arraycopy(data, k * 20, temp, 0, 20);
				if (!writeChunk(temp)) {
					return null;
				}
				SystemClock.sleep(10);
			}
			if (j != 0) {
				temp = new byte[j];
				System.arraycopy(data, i * 20, temp, 0, j);
				if (!writeChunk(temp)) {
					return null;
				}
			}
		} else {
			if (!writeChunk(data)) {
				return null;
			}
		}
		// Resets reassembly so the reply is read as a new frame, then waits up to 30 polls of 100
		// ms, about 3 seconds, returning null on timeout or interrupt.
		tag = 0;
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
		} else {
			return null;
		}

	}

	/**
	 * Each write is retried up to 30 times, 100 ms apart, while writeCharacteristic reports it
	 * could not start.
	 */
	private static boolean writeChunk(byte[] chunk) {
		mCharacteristic.setValue(chunk);
		for (int n = 0; n < 30; n++) {
			if (mGatt.writeCharacteristic(mCharacteristic)) {
				return true;
			}
			SystemClock.sleep(100);
		}
		return false;
	}

	/**
	 * Sends like Transmit without waiting for a reply. Returns 0 when the data was written, or
	 * when nothing was sent because the link, characteristic or data is null, and -1 when a write
	 * fails. For 40 bytes, two full chunks are written and 0 is returned without a further write.
	 */
	@SuppressLint("NewApi")
	public static int AsynTramit(byte[] data) { // 异步发送数据;
		if (mGatt == null || mCharacteristic == null || data == null) {
			return 0;
		}
		result = null;
		tag = 0;
		if (data.length > 20) {
			int i = data.length / 20;
			int j = data.length % 20;
			byte[] temp = new byte[20];
			for (int k = 0; k < i; k++) {
				System.arraycopy(data, k * 20, temp, 0, 20);
				if (!writeChunk(temp)) {
					return -1;
				}
				SystemClock.sleep(10);
			}
			if (j != 0) {
				temp = new byte[j];
				System.arraycopy(data, i * 20, temp, 0, j);
				data = temp;
			} else {
				return 0;
			}
		}

		return writeChunk(data) ? 0 : -1;

	}

	public static byte[] AsynGetResult() { // 异步获取数据，成功返回结果 否则返回NULL
		for (int k = 0; k < 30; k++) {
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
		} else {
			return null;
		}
	}

	/**
	 * Builds a semicolon-separated list of addresses of bonded devices whose name starts with HT
	 * in any case; two matches give "A;B".
	 */
	public static String List() {
		Set<BluetoothDevice> set = BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices();
		String list = "";
		for (BluetoothDevice bt : set) {
			String name = bt.getName();
			if (name == null || name.length() < 2) {
				continue;
			}
			String temp = name.substring(0, 2);
			if (temp.equalsIgnoreCase("HT")) {
				if (!list.equals("")) {
					list += ";";
				}
				list += bt.getAddress();
			}
		}
		return list;
	}

	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@SuppressLint("NewApi")
	static class GattCallback extends BluetoothGattCallback {
		byte[] all;
		int length;

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			if (data == null) {
				return;
			}
			// A frame's first packet holds its size: bytes 1 and 2 form a big-endian count and 3
			// header bytes are added, so 0x01, 0x04 gives 256 + 4 + 3 = 263 bytes.
			if (tag == 0) {
				if (data.length < 3) {
					return;
				}
				length = (data[1] & 0xFF) * 256 + (data[2] & 0xFF) + 3;
				all = new byte[length];
			}
			// A packet that would overflow the frame, or that arrives with no frame started, is
			// dropped and reassembly restarts.
			if (all == null || tag < 0 || data.length > length - tag) {
				tag = 0;
				return;
			}
			System.arraycopy(data, 0, all, tag, data.length);
			tag += characteristic.getValue().length;
			if (length == tag) {
				result = all;
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// 监听连接状态信息
			super.onConnectionStateChange(gatt, status, newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.e(TAG, "连接成功");
				mStatus = newState;
				// Service discovery starts only after connecting; its callback selects the
				// characteristics that Transmit needs.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mStatus = newState;
				Log.e(TAG, "连接失败");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// 发现服务，在该方法里面获取服务中的Characteristic并通过gatt进行设置。
			Log.d(TAG, "发现服务" + gatt.getServices().size());
			Iterator<BluetoothGattService> GattServiceIterator = gatt
					.getServices().iterator();
			while (GattServiceIterator.hasNext()) {
				BluetoothGattService gattService = GattServiceIterator.next();
				List<BluetoothGattCharacteristic> lbgl = gattService
						.getCharacteristics();
				Iterator<BluetoothGattCharacteristic> GattCharacteristicterator = lbgl
						.iterator();
				while (GattCharacteristicterator.hasNext()) {
					BluetoothGattCharacteristic bgc = GattCharacteristicterator
							.next();
					// The characteristic with this UUID becomes the write target for writeChunk;
					// if several match, the last one found is kept.
					if (bgc.getUuid().toString()
							.equals("0783b03e-8535-b5a0-7140-a304d2495cba")) {
						mCharacteristic = bgc;
					}
					if (bgc.getUuid().toString()
							.equals("0783b03e-8535-b5a0-7140-a304d2495cb8")) {
						// Notifications are enabled locally, and also on the device when the
						// standard client configuration descriptor is present, by writing
						// ENABLE_NOTIFICATION_VALUE to it.
						gatt.setCharacteristicNotification(bgc, true);
						BluetoothGattDescriptor cccd = bgc.getDescriptor(UUID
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
