/*
 * Implements the key interface as a lazily created singleton whose constructor initializes for
 * Bluetooth 4.0. Most state is static (context, comm type, engine, handler, connection flag), so
 * HeadsetPhoneReceiver reads and changes it directly. initDevice wires the session, the engine
 * and, in audio mode, a broadcast receiver, then initializes the native engine; releaseDevice
 * undoes this before a type switch. connectKey validates the platform, drops any running or
 * different connection and starts a KeyConnectTask whose outcome reaches the app through
 * BtConnectResultHandler. sendApdu runs only once the connection flag is set and translates native
 * codes.
 */
package com.zenlevex.keyinterface.implement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.zenlevex.audio.BluetoothManager2;
import com.zenlevex.bluetooth.BluetoothKeyManager;
import com.zenlevex.audio.state.PhoneStateMonitor;
import com.zenlevex.device.DeviceIdUtils;
import com.zenlevex.impl.KeyEngine;
import com.zenlevex.impl.comm.BtCommon;
import com.zenlevex.impl.comm.BtCommon.CommType;
import com.zenlevex.impl.comm.BtCommon.InitParams;
import com.zenlevex.impl.comm.BtCommon.InitResult;
import com.zenlevex.impl.comm.BtCommon.SignAlgorithm;
import com.zenlevex.impl.utils.FT_ErrCodeUtils;
import com.zenlevex.impl.utils.FT_TOKEN_INFO;
import com.zenlevex.keyinterface.FTCallback;
import com.zenlevex.keyinterface.FTUserDeviceType;
import com.zenlevex.keyinterface.FTUserErrCode;
import com.zenlevex.keyinterface.IKeyInterface;
import com.zenlevex.util.LogConfig;
import com.zenlevex.util.Logger;

public final class IKeyInterfaceImp implements IKeyInterface {
    /**
     * The tag.
     */
    static String TAG = "IKeyInterfaceImp";
    private static IKeyInterfaceImp instance = null;
    /**
     * Device session
     */
    private static BluetoothKeyManager deviceSession = null;
    /**
     * Main handler
     */
    private static Handler mainHandler;
    /**
     * 应用上下文
     */
    static Context appContext = null;
    /**
     * 蓝牙设备的连接状态
     */
    private static boolean btConnected;
    /**
     * Static and shared with HeadsetPhoneReceiver, which releases it on headset unplug; initDevice
     * fetches it only if it is still null.
     */
    static KeyEngine keyEngine = null;
    /**
     * Connection task
     */
    private KeyConnectTask connectTask;
    /**
     * Headset plugged
     */
    boolean headsetPlugged = false;
    private boolean inCall = false;
    /**
     * 当前已连接的蓝牙设备的mac地址
     */
    String connectedAddress = "";
    /**
     * The constant commType.
     */
    static BtCommon.CommType commType;
    /**
     * Retry count
     */
    private int retryCount = 0;
    /**
     * Checked for null before every use; when it is absent, call state is not forwarded and
     * sendConnectionState broadcasts nothing.
     */
    private PhoneStateMonitor phoneStateMonitor;
    private FT_TOKEN_INFO tokenInfo = null;
    private FT_ErrCodeUtils errCodeUtils = null;
    private boolean initialized = false;
    /**
     * 耳机模式连接
     */
    private BroadcastReceiver headsetReceiver = new HeadsetPhoneReceiver(this);
    private static int retryPinTimes = 6;
    static FTCallback<String, Integer> callback;

    //*******************签名，密码相关****************************************
    private SignAlgorithm signAlgorithm = SignAlgorithm.FTM_RSA_SHA1;
    private int errorCount = 0;

    /**
     * Private so that getInstance is the only entry point; stores the context before initDevice,
     * which stores it again, and fixes the initial comm type to BT4.
     */
    private IKeyInterfaceImp(Context context) {
        appContext = context;
        initDevice(context, FTUserDeviceType.FT_COMMTYPE_BT4);
    }

    /**
     * Decides from TelephonyManager's current call state, not from the intent extras; idle clears
     * inCall and returns without touching audio, while ringing and off-hook set it and then resume
     * audio.
     */
    void onPhoneStateChanged(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();
        Logger.logVerbose(TAG, "state = " + state);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                inCall = false;
                if (phoneStateMonitor != null) phoneStateMonitor.setInCall(inCall);
                return;
            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                if (phoneStateMonitor != null) phoneStateMonitor.setInCall(inCall);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                if (phoneStateMonitor != null) phoneStateMonitor.setInCall(inCall);
                break;
            default:
                return;
        }
        BluetoothManager2.getInstance(appContext).resumeAudio();
    }

    /**
     * 依据设备类型，初始化设备对象。
     */
    private void initDevice(Context context, FTUserDeviceType type) {
        if (null == context || null == type) {
            return;//出错不能连接
        }
        if (commType != null) {
            // FTUserDeviceType is converted to CommType by ordinal position, so the two enums must
            // list their types in the same order; a repeat call with the current type does
            // nothing.
            if (commType == CommType.fromOrdinal(type.ordinal())) {
                return;
            } else {
                // Switching type first releases the old device, which unregisters any audio
                // receiver and clears commType.
                releaseDevice();
            }
        }
        commType = CommType.fromOrdinal(type.ordinal());
        appContext = context;
        deviceSession = BluetoothKeyManager.getInstance(context);
        // Main-thread handler used by postUiEvent, which therefore needs initDevice to have run
        // first.
        mainHandler = new Handler(context.getMainLooper());
        if (keyEngine == null) {
            keyEngine = KeyEngine.getInstance();
        }
        if (tokenInfo == null) tokenInfo = new FT_TOKEN_INFO();
        if (errCodeUtils == null) errCodeUtils = new FT_ErrCodeUtils();
        deviceSession.setBtType(LogConfig.levelVerbose);
        keyEngine.setContext(context);
        // The receiver is registered only in audio mode; releaseDevice unregisters it under the
        // same check before clearing commType, which keeps registration and unregistration paired.
        if (commType == CommType.FT_COMMTYPE_AUDIO) { // 耳机
            IntentFilter headset = new IntentFilter();
            headset.addAction(Intent.ACTION_HEADSET_PLUG);
            headset.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // 注册广播接收器
            appContext.getApplicationContext().registerReceiver(headsetReceiver, headset);
        }
        // Runs last because InitParams reads the static commType set above and keyEngine must
        // already exist.
        nativeInitialize(context);
    }

    /**
     * 发送连接状态信息
     */
    void sendConnectionState(CommType commType, boolean isConnect) {
        Logger.logVerbose(TAG, "IKeyInterfaceImp - sendConnectionState");
        // Broadcasts nothing unless a phone state monitor is present and enabled.
        if (phoneStateMonitor == null || !phoneStateMonitor.isEnabled()) {
            return;
        }
        Intent intent = new Intent("CONNECTION_STATE_CHANGED");
        intent.putExtra("ft_isConnect", isConnect);
        intent.putExtra("ft_commtype", commType.ordinal());
        if (appContext != null) {
            appContext.sendOrderedBroadcast(intent, null);
        }
    }

    static void postUiEvent(int type) {
        mainHandler.post(new UiCallbackRunnable(type));
    }

    /**
     * Builds init parameters from the static commType, the device id and a new
     * ConnectStateListener; used by initDevice and on headset plug.
     */
    static void nativeInitialize(Context context) {
        Logger.logVerbose(TAG, "nativeInitialize");
        String deviceId = DeviceIdUtils.getDeviceId(context);
        InitParams p = new InitParams(commType);
        p.setDeviceId(deviceId);
        p.setStateListener(new ConnectStateListener());
        InitResult initResult = keyEngine.initialize(p);
        // If the engine was already set up, it is released and initialized again so that the new
        // parameters take effect.
        if(initResult== InitResult.FTR_ALREADY_INITIALIZED){
            keyEngine.release();
            keyEngine.initialize(p);
        }
    }

    /**
     * Stores the flag that getBtConnectState returns; connectKey and sendApdu both gate on it.
     */
    static void setBtConnectState(boolean connected) {
        btConnected = connected;
    }

    /**
     * 释放设备，关闭线程，关闭通道。
     */
    private void releaseDevice() {
        // Release order is engine, receiver, audio routing, session, then pending task; commType
        // is cleared last so the audio check below still sees the old type.
        if (keyEngine != null) keyEngine.release();
        if (null != appContext) {
            if (commType == CommType.FT_COMMTYPE_AUDIO) {
                // 解除注册广播接收器
                appContext.getApplicationContext().unregisterReceiver(headsetReceiver);
            }
            BluetoothManager2.getInstance(appContext).resumeAudio();
            BluetoothManager2.getInstance(appContext).suspendAudio();
            BluetoothManager2.getInstance(appContext).resetAudioUse();
        }
        if (null != deviceSession) {
            deviceSession.destroy();
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
        commType = null;
    }

    /**
     * 返回设备蓝牙连接状态
     *
     * @return boolean
     */
    public static boolean getBtConnectState() {
        return btConnected;
    }


    /**
     * 返回当前使用的通信类型
     *
     * @return commType
     */
    public static CommType getCommType() {
        return commType;
    }

    /**
     * Return Current instance of this object
     *
     * @return Current instance of this object
     */
    public static synchronized IKeyInterfaceImp getInstance(Context context) {
        // Synchronized lazy creation; the context argument is used only on the first call and
        // ignored afterwards.
        if (null == instance) {
            instance = new IKeyInterfaceImp(context);
        }
        return instance;
    }

    /**
     * 返回PIN码重试次数
     *
     * @return retryPinTimes
     */
    public static int getRetryPinTimes() {
        return retryPinTimes;
    }


    /**
     * Only replaces the static field; it does not release, re-register the receiver or
     * reinitialize the engine.
     */
    public static void setCommType(CommType commType) {
        IKeyInterfaceImp.commType = commType;
    }

    /**
     * Switches the stored type and announces the connection state for it.
     */
    void setCommType(CommType commType, boolean isConnect) {
        setCommType(commType);
        sendConnectionState(commType, isConnect);
    }

    /*********************************************对外接口**********************************************************/
    @Override
    public void connectKey(Context context, String futureKeyMac, int timeout, FTCallback<String, Void> callback1) {
        // Checks the stored comm type, not an argument: in BT4 mode the platform must be API 18 or
        // later and report the Bluetooth LE feature, otherwise the callback gets
        // FT_BLE_PLATFORM_NOT_SUPPORT_BLE and nothing else happens.
        if (commType==CommType.FT_COMMTYPE_BT4&&!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {//不支持BLE
            callback1.onResult(FTUserErrCode.FT_BLE_PLATFORM_NOT_SUPPORT_BLE, FTUserErrCode.FT_BLE_PLATFORM_NOT_SUPPORT_BLE.getInfo(), null);
            return;
        }

        // An attempt still in progress is cancelled and the session disconnected before a new one
        // is considered.
        if (KeyConnectTask.isConnecting()) {//正在连接时先断开
            disConnectKey();
        }
        if (getBtConnectState()) {//如果已连接同一设备就不再处理
            // Exact, case-sensitive match against the stored address; a match reports
            // FT_BT_CONNECT_SUCCESS immediately, and any other address disconnects first.
            // futureKeyMac must be non-null here.
            if (connectedAddress.equals(futureKeyMac)){
                callback1.onResult(FTUserErrCode.FT_BT_CONNECT_SUCCESS, FTUserErrCode.FT_BT_CONNECT_SUCCESS.getInfo(), null);
                return;
            }//重新连接
            disConnectKey();
        }
        // Addresses that are empty or shorter than 3 characters end the call without invoking the
        // callback.
        if (!futureKeyMac.equalsIgnoreCase("") && futureKeyMac.length() >= 3) {//如果地址非空且长度大于等于3
            // Audio mode stops here without a callback; disConnectKey is also a no-op in that
            // mode.
            if (commType == CommType.FT_COMMTYPE_AUDIO) {//如果通信的类型是音频，不执行下面连接过程
                return;
            }
            // The UI hint is sent before the task starts; the final result comes later through
            // BtConnectResultHandler, which gets this instance, the address and the callback.
            callback1.onShowUI(FTCallback.UICallbackType.FT_CONNECTING_BTKEY, "正在连接蓝牙设备");
            connectTask = new KeyConnectTask(new BtConnectResultHandler(this, futureKeyMac, callback1));
            connectTask.context=context;
            connectTask.address=futureKeyMac;
            // Timeout is given in seconds, so 10 becomes 10000 ms; zero or negative leaves the
            // task's own default.
            if (timeout>0){
                connectTask.timeoutMs=timeout*1000;
            }
            connectTask.execute(0);
        }
    }

    @Override
    public void disConnectKey() {
        if (commType == CommType.FT_COMMTYPE_AUDIO) {//如果通信的类型是音频，不执行下面连接过程
            return;
        }
        // Relies on initDevice having set deviceSession.
        deviceSession.disconnect();
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    @Override
    public String getLibVersion() {
        return LogConfig.version;
    }

    @Override
    public FTUserErrCode sendApdu(byte[] cmdApdu, byte[] resApdu, Integer resLen) {
        if (!getBtConnectState()) return FTUserErrCode.FT_NO_DEVICE;
        int error = keyEngine.sendApdu(cmdApdu, resApdu, resLen);
        //将本地的错误码转换为上层接口的错误码
        FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;
        if (error == 0) {
            ret = FTUserErrCode.FT_SUCCESS;
        } else if (error==0x60010001){
            ret = FTUserErrCode.FT_INVALID_PARAMETER;//参数错误
        } else if (error==0x60010010){
            ret = FTUserErrCode.FT_ENERGY_LOW;//电量不足，不能与安卓通信
        } else if (error==0x60010040 || (error&0xFFFF0000)==0x60060000){
            ret = FTUserErrCode.FT_COMM_ERROR;//通讯错误
        } else {
            ret = FTUserErrCode.FT_OTHER_ERROR;
        }
        return ret;
    }
}
