/*
 * Bridges a native peer-to-peer connection library to Java through a process-wide singleton.
 * ConnectToPC frees any earlier native handle and creates a new one from a cookie string. It sets
 * reconnect options and registers this class's static methods by name as native callbacks, then
 * starts the connection. The native side calls those static methods, which update the shared
 * connection status and forward events to the registered MobileUINotifier. Incoming messages are
 * answered by sending back whatever the notifier returns, so the notifier should be set before
 * connecting.
 */
package net.belrerix.mobilekey;

import android.util.Log;

import net.belrerix.pki.crypto.android.util.LogUtil2;

public class BelrerixMobileKeyMobileComm implements MobileP2PComm {

    private static final String TAG = "MobileKeyComm";
    static {
        // Loads the native library when the class is initialised, before any native method can
        // run.
        System.loadLibrary("BelrerixMobileKey");
    }

    static final int DISCONNECTED = 0;
    static final int CONNECTED = 1;

    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_ERROR = 0;
    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CONNECTED = 1;
    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_MESSAGE = 2;
    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_REMOVED = 3;
    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_LOST = 4;
    public static final int BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CLOSED = 5;

    public static final int OPTION_RECONNECT_COUNT = 0;
    public static final int OPTION_RECONNECT_INTERVAL = 1;

    /**
     * Created on the first getInstance call and shared by the instance methods and the static
     * callbacks.
     */
    private static BelrerixMobileKeyMobileComm instance = null;
    private MobileUINotifier mNotify;
    /**
     * Written only by the static native callbacks. GetConnectStatus ignores it while no handle
     * exists.
     */
    private int mStatus = DISCONNECTED;
    /**
     * Native handle, where 0 means none was created or it has been freed.
     */
    private long m_handle = 0;

    private BelrerixMobileKeyMobileComm() {

    }

    public static BelrerixMobileKeyMobileComm getInstance() {
        if (instance == null) {
            instance = new BelrerixMobileKeyMobileComm();
        }
        return instance;
    }

    @Override
    public void SetUINotifier(MobileUINotifier nfy) {
        mNotify = nfy;
    }

    @Override
    public long ConnectToPC(String cookieStr) {

        // Releases any handle left from an earlier connection, so at most one native handle is
        // held at a time.
        free();

        LogUtil2.logDebug("JNI::", "nativeNewHandle ");
        m_handle = nativeNewHandle(cookieStr);
        LogUtil2.logDebug("JNI::", nativeGetLastError() +", handle: " + m_handle);
        nativeSetCallbackContext(m_handle, 0);
        // Sets up to 2 reconnect attempts with an interval value of 1.
        nativeSetOption(m_handle, OPTION_RECONNECT_COUNT, 2);
        nativeSetOption(m_handle, OPTION_RECONNECT_INTERVAL, 1);
        LogUtil2.logDebug("JNI::", "" + nativeGetLastError());
        // Each callback is registered by its JNI class path and static method name. Renaming or
        // moving this class or those methods breaks native dispatch without any compile error.
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CONNECTED, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onConnected");
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_ERROR, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onError");
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_MESSAGE, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onMessage");
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_REMOVED, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onRemoved");
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_LOST, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onLost");
        nativeSetCallback(m_handle, BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CLOSED, "net/belrerix/mobilekey/BelrerixMobileKeyMobileComm", "onClosed");
        // Returns the native connect result widened to long. The status field changes only when a
        // callback such as onConnected fires.
        return nativeConnect(m_handle);
    }

    @Override
    public long GetConnectStatus() {
    		// A freed or never-created handle reports DISCONNECTED even if mStatus still holds
    		// CONNECTED.
    		if(m_handle == 0)
    			return DISCONNECTED;
    		
        return getInstance().mStatus;
    }

    @Override
    public void CloseConnect() {
    		// Skips the native close when already disconnected. The status only becomes
    		// DISCONNECTED once a native callback such as onClosed runs.
    		if(GetConnectStatus() == DISCONNECTED)
    			return;
    		
    		nativeClose(m_handle);
    }

    @Override
    public void Refresh() {
        // do nothing
    }

    /**
     * Frees the handle once and zeroes it, so repeated calls do nothing.
     */
    public void free() {
        if (m_handle != 0) {
            nativeFreeHandle(m_handle);
            m_handle = 0;
        }
    }

    private static void onConnected(long h, byte[] ack) {
        getInstance().mStatus = CONNECTED;
        if (getInstance().mNotify != null) {
            // The ack bytes are decoded with the platform default charset.
            getInstance().mNotify.CommConnected(new String(ack));
        }
        Log.d("JNI::INFO", new String(ack));
    }

    private static void onClosed(long handle) {
        getInstance().mStatus = DISCONNECTED;
        if (getInstance().mNotify != null) {
            getInstance().mNotify.CommDisConnected(0, "已关闭");
        }
    }

    private static void onRemoved(long handle) {
        getInstance().mStatus = DISCONNECTED;
        if (getInstance().mNotify != null) {
            getInstance().mNotify.CommDisConnected(0, "已移除");
        }

    }

    private static void onLost(long handle) {
        getInstance().mStatus = DISCONNECTED;
        if (getInstance().mNotify != null) {
            getInstance().mNotify.CommDisConnected(0, "已断开");
        }
    }

    private static void onError(long l, int err, String errMsg) {
        // The status is reset in every case, but the native error text is logged only when a
        // notifier is set.
        getInstance().mStatus = DISCONNECTED;
        if (getInstance().mNotify != null) {
            LogUtil2.logDebug(TAG, nativeGetErrorMessage(err));
            getInstance().mNotify.CommDisConnected(err, errMsg);
        }
    }

    private static void onMessage(long handle, byte[] msg) {
        if (getInstance().mNotify != null) {
            // Sends the notifier's RecvNotify return value back as the reply on the current
            // handle. With no notifier the message is dropped unanswered.
            nativeSend(getInstance().m_handle, getInstance().mNotify.RecvNotify(msg));
        }
    }

    native private static long nativeNewHandle(String cookie);
    native private static void nativeFreeHandle(long h);
    native private static int nativeSetCallback(long h, int cbid, String f, String m);
    native private static int nativeSetOption(long h, int t, int type);
    native private static void nativeSetCallbackContext(long h, long context);
    native private static int nativeSend(long h, byte[] msg);
    native private static int nativeConnect(long h);
    native private static int nativeClose(long h);
    native private static int nativeGetLastError();
    native private static String nativeGetErrorMessage(int err);
}
