/*
 * Base class for device scanners: `createScanner` stores the shared static adapter, then builds a
 * BLE or a classic subclass from the mode flag and device support. Each instance registers a
 * receiver for adapter state changes in its constructor. It forwards those changes, and scan
 * timeouts, to the current listener on the main thread. `enableBluetooth` shows the system enable
 * request and follows the answer through activity lifecycle callbacks and a delayed runnable, and
 * `enableBluetoothAndWait` adds a lock that state dispatch releases. `retrieveDeviceInfoByData`
 * turns a data string into a name, a connection type and auth bytes, then wraps the listener so
 * only a matching device is reported; `getDeviceInfoByData` blocks on that result.
 */
package com.mividex.slotapi;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mividex.driver.ble.BleManager;
import com.mividex.slotapi.ext.DataWrapper;
import com.mividex.slotapi.ext.DeviceInfoDBService;
import com.mividex.util.LibUtil;
import com.mividex.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙扫描器，负责搜索蓝牙设备，监控手机蓝牙的状态。 一个扫描器同一时刻只能有一种模式（蓝牙或者BLE使用）
 */
public abstract class EsDeviceScanner {

	/**
	 * Callbacks for one scanner; the state changes and timeouts raised in this class are posted to
	 * the main thread, and each callback receives the scanner that raised it.
	 */
	public static interface EsBluetoothScanListener {
		/**
		 * @param profile
		 * @param state
		 */
		public void onBluetoothStateChange(EsDeviceScanner profile, int state);

		/**
		 * 发现新设备
		 * 
		 * @param profile
		 * @param device 扫描到的设备
		 */
		public void onDeviceFound(EsDeviceScanner profile, EsDeviceInfo device);

		public void onScanStart(EsDeviceScanner profile);

		public void onScanStop(EsDeviceScanner profile);

		public void onScanTimeout(EsDeviceScanner profile);
	}

	/**
	 * Indicates the local Bluetooth adapter is on, and ready for use.
	 */
	public final static int STATE_ON = 12;

	/**
	 * Indicates the local Bluetooth adapter is turning on. However local clients should wait for {@link #STATE_ON} before attempting to use the
	 * adapter.
	 */
	public final static int STATE_TURNING_ON = 11;
	/**
	 * 关闭中
	 * 
	 * @see #STATE_OFF
	 */
	public final static int STATE_TURNING_OFF = 13;
	/**
	 * 关闭
	 * 
	 * @see #STATE_TURNING_ON
	 */
	public final static int STATE_OFF = 10;
	/**
	 * Always the application context, so it can be cast to `Application` for lifecycle callbacks
	 * and used to start activities and register receivers.
	 */
	protected final Context mContext;
	/**
	 * Static, so it is shared by every scanner instance; in this class only
	 * `createScanner(Context)` assigns it, and a null value is treated throughout as no Bluetooth,
	 * reported as `STATE_OFF`.
	 */
	protected static BluetoothAdapter mBluetoothAdapter;
	// 是否允许重复
	protected boolean allowDuplicateDevice;
	/**
	 * Bound to the main looper, so every runnable posted here, including listener callbacks and
	 * timeouts, runs on the UI thread.
	 */
	protected static Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	static final String TAG = EsDeviceScanner.class.getSimpleName();

	/**
	 * Set by `enableBluetooth(int)`; the full value delays the first state dispatch, and half of
	 * it is used again after each activity resume.
	 */
	int mEnableBluetoothTimeout = 10 * 1000;
	/**
	 * 创建扫描器，可能是蓝牙的也可能是BLE的。
	 * 
	 * @param context
	 */
	public static EsDeviceScanner createScanner(Context context) {
		// The adapter is fetched before the mode is chosen, so the static field is set even when a
		// classic scanner is built.
		mBluetoothAdapter = getDefaultAdapter(context);
		return createScanner(context, shouldUseBleMode(context));
	}

	/**
	 * The mode flag is checked again here even though `shouldUseBleMode` already includes it; the
	 * library context is set before either subclass is constructed.
	 */
	private static EsDeviceScanner createScanner(Context context, boolean isBleDevice) {
		LibUtil.setApplicationContext(context);
		// 是否支持BLE模式
		if ((isBleDevice) && (EsBluetoothMode.isEnableBleScan())) {
            LogUtil.i(TAG, "use ble scanner");
			return new EsBleScanner(context);
		} else {
            LogUtil.i(TAG, "use bluetooth scanner");
            return new EsBluetoothScanner(context);
		}
	}

	private static BluetoothAdapter getDefaultAdapter(Context context) {
		return BleManager.getInstance(context).getBluetoothAdapter();
	}

	/**
	 * 手机是否支持BLE
	 * 
	 * @param context
	 */
	public static boolean isLESupport(Context context) {
		// BLE needs API 18 (JELLY_BEAN_MR2) or later plus the BLE system feature; either one
		// missing gives false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && BleManager.hasBleFeature(context.getApplicationContext());
	}

	/**
	 * 是否使用BLE模式扫描
	 * 
	 * @param context
	 */
	public static boolean shouldUseBleMode(Context context) {
		// True only when BLE scanning is enabled in the mode settings and the phone supports BLE.
		return EsBluetoothMode.isEnableBleScan() && isLESupport(context.getApplicationContext());
	}

	protected EsDeviceScanner(Context context) {
		mContext = context.getApplicationContext();
		allowDuplicateDevice = false;
		// Every instance listens for adapter state changes from construction on; `finalize`
		// unregisters the receiver.
		registerBluetoothReceiver();
	}

	protected EsBluetoothScanListener mScanListener = null;

	/**
	 * Held by `enableBluetoothAndWait` and released by `dispatchBluetoothState` once a state other
	 * than turning on or turning off arrives.
	 */
	private EsLock bluetoothStateLock = new EsLock();

	/**
	 * One shared instance, so `removeCallbacks` in `startScan` and `stopScan` cancels exactly the
	 * pending timeout.
	 */
	private Runnable scanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			scanTimeout();
		}

	};

	/**
	 * 请求打开蓝牙超时后，分发当前蓝牙状态
	 */
	Runnable enableBluetoothTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Reports whatever state the adapter has now, even if the user declined, then drops
			// the lifecycle callbacks, which ends tracking of this enable request.
			dispatchBluetoothState(mBluetoothAdapter == null ? STATE_OFF : mBluetoothAdapter.getState());
			unregisterActivityLifecycleCallbacks();
		}
	};

	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i(TAG, "bluetoothReceiver onReceive: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, STATE_OFF));
			String action = intent.getAction();

			// Only state-change broadcasts are forwarded; a missing extra defaults to `STATE_OFF`.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, STATE_OFF);
				dispatchBluetoothState(state);
			}
		}
	};

	/**
	 * Registered only while an enable request is pending; these callbacks keep the timeout from
	 * firing while an activity of this app is paused behind the system request.
	 */
	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

		@Override
		public void onActivityStopped(Activity activity) {
			LogUtil.e(TAG, "onActivityStopped");
		}

		@Override
		public void onActivityStarted(Activity activity) {
			LogUtil.e(TAG, "onActivityStarted");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			LogUtil.e(TAG, "onActivitySaveInstanceState");
		}

		@Override
		public void onActivityResumed(Activity activity) {
			LogUtil.e(TAG, "onActivityResumed");
			// Restarts the wait after the user returns. With the default 10000 ms, the current
			// state is dispatched 5000 ms after resume unless the receiver reports a change first.
			UI_HANDLER.postDelayed(enableBluetoothTimeoutRunnable, mEnableBluetoothTimeout / 2);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			LogUtil.e(TAG, "onActivityPaused");
			// Cancels the pending timeout while the app's activity is paused, so the state is not
			// reported while the request is still on screen.
			UI_HANDLER.removeCallbacks(enableBluetoothTimeoutRunnable);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			LogUtil.e(TAG, "onActivityDestroyed");
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			LogUtil.e(TAG, "onActivityCreated");
		}
	};

	/**
	 * 注册页面生命周期监听事件
	 */
	private void registerActivityLifecycleCallbacks() {
		// Activity lifecycle callbacks exist only from API 14, so older versions skip
		// registration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
	}

	/**
	 * 注销页面生命周期监听事件
	 */
	private void unregisterActivityLifecycleCallbacks() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
	}

	/**
	 * 关闭蓝牙
	 */
	public boolean disableBluetooth() {
		// With no adapter or an adapter already off, listeners still get `STATE_OFF` and false is
		// returned. Otherwise the result of `disable()` is returned, and the later state change
		// arrives through the receiver.
		if (mBluetoothAdapter == null || mBluetoothAdapter.getState() == STATE_OFF) {
			dispatchBluetoothState(STATE_OFF);
			return false;
		}
		return mBluetoothAdapter.disable();
	}

	/**
	 * @param state
	 */
	protected void dispatchBluetoothState(final int state) {
		LogUtil.i(TAG, "** dispatchBluetoothState :" + state);
		// Turning on and turning off are intermediate states, so only a settled state releases a
		// waiter in `enableBluetoothAndWait`.
		if (bluetoothStateLock.isLocked() && state != BluetoothAdapter.STATE_TURNING_ON && state != BluetoothAdapter.STATE_TURNING_OFF) {
			bluetoothStateLock.unlock();
            LogUtil.i(TAG, "bluetoothStateLock.unlock()");
		}
		if (mScanListener != null) {
			// Posted to the main thread; the listener is read again when the runnable runs, so a
			// listener replaced or cleared in the meantime is honoured.
			UI_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (mScanListener != null) {
						mScanListener.onBluetoothStateChange(EsDeviceScanner.this, state);
					}
				}
			});
		}
	}

	/**
	 * Used by every overload that takes no timeout: 10 seconds.
	 */
	private int DEFAULT_TIME_OUT = 10 * 1000;

	/**
	 * 打开蓝牙
	 */
	public boolean enableBluetooth() {
		return enableBluetooth(DEFAULT_TIME_OUT);
	}

	/**
	 * 打开蓝牙，会提示用户允许开启蓝牙
	 */
	public boolean enableBluetooth(int timeoutMillis) {
		// The STATE_ constants match BluetoothAdapter's state values, so getState() compares with
		// them directly. False means no request was shown, and listeners receive the current state.
		if (mBluetoothAdapter == null || mBluetoothAdapter.getState() == STATE_ON) {
			LogUtil.d(TAG, "enableBluetooth redispatch");
			dispatchBluetoothState(getBluetoothState());
			return false;
		}
		LogUtil.d(TAG, "enableBluetooth and request user");
		Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// 从Application Context启动Activity需要NEW_TASK
		enableBluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(enableBluetoothIntent);
		// Unregistering first keeps a repeated call from adding the same callbacks twice.
		unregisterActivityLifecycleCallbacks();
		registerActivityLifecycleCallbacks();
		// Replaces any earlier pending timeout, so only the latest request dispatches a state when
		// time runs out.
		mEnableBluetoothTimeout = timeoutMillis;
		UI_HANDLER.removeCallbacks(enableBluetoothTimeoutRunnable);
		// 用户未响应打开蓝牙的请求时，应当通知请求打开蓝牙超时
		UI_HANDLER.postDelayed(enableBluetoothTimeoutRunnable, mEnableBluetoothTimeout);
		return true;
	}

	/**
	 * 打开蓝牙，且等待结果返回
	 */
	public boolean enableBluetoothAndWait() {
		return enableBluetoothAndWait(DEFAULT_TIME_OUT);
	}
	
	public boolean enableBluetoothAndWait(int timeoutMillis) {
		// The request is shown first; if the adapter is already on, true is returned at once.
		enableBluetooth(timeoutMillis);
		if (getBluetoothState() == STATE_ON) {
			LogUtil.i(TAG, "getBluetoothState() == STATE_ON");
			return true;
		}
		if (mBluetoothAdapter == null) {
			return false;
		}
		// The result is the adapter state read after `lock()` returns, which
		// `dispatchBluetoothState` allows on a settled state.
		bluetoothStateLock.lock();
		LogUtil.i(TAG, "enableBluetoothAndWait return");
		return getBluetoothState() == STATE_ON;
	}

	@Override
	protected void finalize() throws Throwable {
		// Errors from unregistering are logged inside `unregisterBluetoothReceiver`, so
		// `super.finalize()` is still reached.
		unregisterBluetoothReceiver();
		super.finalize();
	}

	public EsBluetoothScanListener getBluetoothScanListener() {
		return mScanListener;
	}

	public int getBluetoothState() {
		// 不支持蓝牙
		if (mBluetoothAdapter == null) {
			return STATE_OFF;
		}
		return mBluetoothAdapter.getState();
	}

	/**
	 * 获取已配对的蓝牙设备
	 */
	public Set<EsDeviceInfo> getBondedDevices() {
		// Returns an empty set when there is no adapter or the adapter returns null; otherwise
		// each bonded device is converted with `EsDeviceInfo.create`.
		Set<EsDeviceInfo> bondedSet = new HashSet<EsDeviceInfo>();
		if (mBluetoothAdapter == null) {
			return bondedSet;
		}
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		if (bondedDevices == null) {
			return bondedSet;
		}
		for (BluetoothDevice bluetoothDevice : bondedDevices) {
			EsDeviceInfo deviceInfo = EsDeviceInfo.create(bluetoothDevice);
			bondedSet.add(deviceInfo);
		}
		return bondedSet;
	}

	/**
	 * 根据data来获取对应的deviceInfo
	 * 
	 * @param data
	 */
	public EsDeviceInfo getDeviceInfoByData(String data) {
		return getDeviceInfoByData(data, DEFAULT_TIME_OUT);
	}

	/**
	 * 根据data来获取对应的deviceInfo，阻塞等待直到找到设备、扫描停止或超时
	 * 
	 * @param data
	 * @see {@link #getDeviceInfoByData(String)}
	 */
	public EsDeviceInfo getDeviceInfoByData(final String data, int timeoutMillis) {
		// A null data returns null at once without touching the listener or the duplicate flag.
		if (data == null) {
			return null;
		}
		// The one-element array holds the result written from the inner listener and also serves
		// as the monitor for wait and notify.
		final EsDeviceInfo[] infos = new EsDeviceInfo[1];
		final boolean origin_allowDuplicate = isAllowDuplicateDevice();
		final EsBluetoothScanListener origin_listener = getBluetoothScanListener();
		// 修改代理
		setAllowDuplicateDevice(false);
		setScanListener(new EsBluetoothScanListener() {

			@Override
			public void onScanTimeout(EsDeviceScanner profile) {
				LogUtil.i(TAG, "getDeviceInfoFromMediaId scan timeout");
			}

			@Override
			public void onScanStop(EsDeviceScanner profile) {
				LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStop");
				// A scan stop wakes the waiting thread too, so the method returns null early if
				// the scan ends without a match.
				synchronized (infos) {
					try {
						infos.notifyAll();
					} catch (Exception exception) {
						LogUtil.w(TAG, exception.getLocalizedMessage());
					}
				}
			}

			@Override
			public void onScanStart(EsDeviceScanner profile) {
				LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStart");
			}

			@Override
			public void onDeviceFound(EsDeviceScanner profile, EsDeviceInfo device) {
				LogUtil.i(TAG, "getDeviceInfoFromMediaId onDeviceScan:" + device.name + "; param:" + data);
				// Only devices whose name equals the parsed mediaId reach here, because
				// `retrieveDeviceInfoByData` wraps this listener and filters by name.
				infos[0] = device;
				synchronized (infos) {
					try {
						infos.notifyAll();
					} catch (Exception e) {
						LogUtil.w(TAG, e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void onBluetoothStateChange(EsDeviceScanner profile, int state) {
			}
		});
		// This call sleeps one second before starting the scan, so the whole method can block for
		// about `timeoutMillis` plus one second.
		retrieveDeviceInfoByData(data, timeoutMillis);
		synchronized (infos) {
			try {
				// Returns on notify, on timeout or on interruption; the result is read from
				// `infos[0]`, so a device stored before the wait begins is still returned.
				infos.wait(timeoutMillis);
			} catch (Exception e) {
				LogUtil.w(TAG, e.getLocalizedMessage());
			}
		}

		setAllowDuplicateDevice(origin_allowDuplicate);
		setScanListener(origin_listener);
		LogUtil.i(TAG, "nativeScanDeviceInfo start finish,obj=" + infos[0]);
		return infos[0];
	}

	List<EsDeviceInfo> getDirectlyConnectingDeviceInfo() {
		// Every stored record becomes a device info with connection type 2; a null list from the
		// store gives an empty list.
		DeviceInfoDBService deviceInfoDBService = new DeviceInfoDBService(mContext);
		List<DataWrapper> lastList = deviceInfoDBService.listAll();
		LogUtil.i(TAG, "getDirectlyConnectingDeviceInfo last device info:" + lastList);
		List<EsDeviceInfo> deviceInfoList = new ArrayList<EsDeviceInfo>();
		if (lastList != null) {
			for (DataWrapper dataWrapper : lastList) {
				EsDeviceInfo deviceInfo = EsDeviceInfo.create(dataWrapper);
				// 直连模式
				deviceInfo.connectionType = 2;
				deviceInfoList.add(deviceInfo);
			}
		}
		return deviceInfoList;
	}

	public boolean isAllowDuplicateDevice() {
		return allowDuplicateDevice;
	}

	/**
	 * 是否是经典蓝牙设备
	 * 
	 * @param bluetoothDevice
	 */
	protected boolean isClassicDevice(BluetoothDevice bluetoothDevice) {
		// Only the first byte of the address is parsed; for "C4:…" it is 0xC4, and for "3A:…" it
		// is 0x3A.
		String address = bluetoothDevice.getAddress();
		String hex = address.substring(0, 2);
		int result = 0;
		try {
			result = Integer.parseInt(hex, 16);
		} catch (Exception e) {
			// 解析失败时按经典蓝牙设备处理
		}
		// A device counts as classic unless both top bits are set: 0xC4 & 0xC0 = 0xC0 gives false,
		// while 0x3A & 0xC0 = 0x00 gives true.
		return (result & 0xff & 0xC0) != 0xC0;
	}

	/**
	 * 是否扫描中
	 */
	public boolean isScaning() {
		// False when there is no adapter; otherwise this reports the adapter's discovery flag.
		return mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering();
	}

	protected void registerBluetoothReceiver() {
		try {
			// 注册通知，蓝牙的状态改变
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			// Registration errors are only logged, so construction still succeeds.
			mContext.registerReceiver(bluetoothReceiver, filter);
		} catch (Exception e) {
			LogUtil.w(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * 根据data扫描并读取设备信息
	 * @param data (mediaId) device name
	 */
	public void retrieveDeviceInfoByData(final String data) {
		retrieveDeviceInfoByData(data, DEFAULT_TIME_OUT);
	}

	/**
	 * 根据data扫描并读取设备信息
	 * @param data
	 */
	public void retrieveDeviceInfoByData(final String data, int timeoutMillis) {
		if (data == null) {
			return;
		}
		LogUtil.i(TAG, "Data:" + data);
        // A null data returns above without changing the listener or the scan.
        int pos = 0;
        // 跳过data开头的空格，pos为第一个非空格字符的位置
        while(pos < data.length() && data.charAt(pos) == ' ') pos++;
        final String mediaId;
        // pos stops at the first non-space, so userName is exactly the
        // leading spaces. For "   ABC" the loop leaves pos at 3, and userName is
        // three spaces.
        final String userName = data.substring(0, pos);
        // When pos is above 20, `Math.max` makes the end equal pos, so 25 spaces followed by "AB"
        // give an empty mediaId. Data made only of 5 or more spaces also gives an empty mediaId.
        final int connectionType;
        // Up to 4 leading spaces keeps the whole data, spaces included, as mediaId with
        // connectionType 0. More spaces take characters pos..19, so 6 spaces give a 14-character
        // mediaId, and data shorter than 20 characters is taken up to its end.
        if(userName.length() <= 4){
            // 开头空格不超过4个时，整个data即为mediaId
            mediaId = data;
            connectionType  = 0;
        } else {
            // 否则从第一个非空格字符截取到第20位作为mediaId
            mediaId = data.substring(pos, Math.max(pos, Math.min(data.length(), 20)));
            connectionType  = 1;
        }
		byte[] bytes;
		try{
			// The auth bytes come from the full data, leading spaces included, not from mediaId;
			// if UTF-8 encoding fails, the platform default charset is used.
			bytes = data.getBytes("UTF-8");
		}catch(Exception e){
			bytes = data.getBytes();
		}
		final byte[] authData = bytes;
		LogUtil.i(TAG, "nativeScanDeviceInfo mediaId:" + mediaId);
		// The listener in place before this call is kept here; the wrapper below forwards to it
		// and puts it back when the scan stops.
		final EsBluetoothScanListener bluetoothScanListener = getBluetoothScanListener();
		// 暂停之前的扫描
		setScanListener(null);
		stopScan();
		// The calling thread sleeps one second between stopping the old scan and starting the new
		// one.
		try {
			// 延迟1s
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogUtil.w(TAG, e.getLocalizedMessage());
		}
		// 开始更新
		setScanListener(new EsBluetoothScanListener() {
			@Override
			public void onScanTimeout(EsDeviceScanner profile) {
				LogUtil.i(TAG, "scan timeout, getDeviceInfoFromMediaId scanStop");
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanTimeout(profile);
                }
			}

			@Override
			public void onScanStop(EsDeviceScanner profile) {
				// The wrapped listener is notified first and then reinstalled, so later scans
				// report to it directly again.
				LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStop");
				if (bluetoothScanListener != null) {
					bluetoothScanListener.onScanStop(profile);
				}
				// 恢复代理
				profile.setScanListener(bluetoothScanListener);
			}

			@Override
			public void onScanStart(EsDeviceScanner profile) {
				LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStart");
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanStart(profile);
                }
			}

			@Override
			public void onDeviceFound(EsDeviceScanner profile, EsDeviceInfo device) {
				// Devices whose name is null or differs from mediaId are dropped without any
				// callback.
				LogUtil.i(TAG, "getDeviceInfoFromMediaId onDeviceScan:" + device.name + "; param:" + mediaId);
				// 名称与mediaId匹配时设置授权信息
				if (device.getName() != null && device.getName().equals(mediaId)) {
					device.authData = authData;
					device.connectionType = connectionType;
					// A match is stamped with the auth bytes and connection type from the parsed
					// data, forwarded, and then ends the scan.
					LogUtil.i(TAG, "mediaId found, getDeviceInfoFromMediaId scanStop");
					if (bluetoothScanListener != null) {
						bluetoothScanListener.onDeviceFound(profile, device);
					}
					// 停止扫描
					stopScan();
				}
			}

			@Override
			public void onBluetoothStateChange(EsDeviceScanner profile, int state) {
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onBluetoothStateChange(profile, state);
                }
			}
		});
		// Starts the scan with the wrapper installed; its timeout reaches the caller's listener
		// through `onScanTimeout` above.
		startScan(timeoutMillis);
	}

	protected void scanTimeout() {
		// The timeout callback is posted to the main thread, while the scan is stopped right away
		// on the current thread.
		if (mScanListener != null) {
			UI_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (mScanListener != null) {
						mScanListener.onScanTimeout(EsDeviceScanner.this);
					}
				}
			});
		}
		stopScan();

	}

	/**
	 * 是否允许重复
	 * 
	 * @param allowDuplicateDevice
	 */
	public void setAllowDuplicateDevice(boolean allowDuplicateDevice) {
		this.allowDuplicateDevice = allowDuplicateDevice;
	}

	/**
	 * 设置查找设备监听器
	 * 
	 * @param listener
	 */
	public void setScanListener(EsBluetoothScanListener listener) {
		// Callbacks posted earlier read this field when they run, so they reach whichever listener
		// is set at that moment.
		mScanListener = listener;
	}

	/**
	 * 开始扫描，超时后回调onScanTimeout
	 */
	public void startScan(int timeoutMillis) {
		// Any earlier timeout is removed first, so calling again restarts the countdown, and only
		// one timeout is ever pending.
		UI_HANDLER.removeCallbacks(scanTimeoutRunnable);
		UI_HANDLER.postDelayed(scanTimeoutRunnable, timeoutMillis);
	}
	
	/**
	 * 停止扫描
	 */
	public void stopScan() {
		// Cancels the pending timeout, so `onScanTimeout` is not raised after a stop.
		UI_HANDLER.removeCallbacks(scanTimeoutRunnable);
	}
	
	protected void unregisterBluetoothReceiver() {
		try {
			// Unregistering a receiver that is not registered throws, so the exception is only
			// logged.
			mContext.unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			LogUtil.w(TAG, e.getLocalizedMessage());
		}
	}

}
