/*
 * Starts a connection to a Bluetooth key and links the helper runnables and the handler around it.
 * onPreExecute fetches the shared key manager and gives it ConnectHandler. doInBackground checks
 * permissions and the adapter, then either opens a selection dialog or scans for address with a
 * timeout. State messages reach ConnectHandler, which calls sendDeviceName. The final outcome
 * reaches listener through the posted runnables. The static connecting flag is shared by all
 * instances.
 */
package com.zenlevex.keyinterface.implement;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import com.zenlevex.bluetooth.BluetoothKeyManager;
import com.zenlevex.util.Logger;

public class KeyConnectTask extends AsyncTask {
    public String address = "";
    /**
     * Must be assigned before execute(), because onPreExecute and the permission check both use
     * it.
     */
    public Context context;
    public ErrCodeListener listener = null;
    public boolean autoCheck = true;
    /**
     * Used as the postDelayed delay, in milliseconds, and only on the auto-scan path.
     */
    public int timeoutMs = 30000;//默认超时时间为30秒
    /**
     * Static, so every task shares it. It is set while a scan is pending and cleared by
     * ConnectHandler, TimeoutRunnable or cancel().
     */
    static boolean connecting;
    BluetoothKeyManager keyManager;
    String logTag = "ConnectKeyAsync";
    Runnable timeoutRunnable = new TimeoutRunnable(this);
    /**
     * Bound to the main looper, so the helper runnables and the state messages run on the UI
     * thread rather than the AsyncTask worker.
     */
    Handler handler = new ConnectHandler(this, Looper.getMainLooper());
    private BluetoothAdapter btAdapter;

    public KeyConnectTask(ErrCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the connected key in the private preferences file "bs" under btNameStr and
     * btAddressStr. commit() writes synchronously on the calling thread, which here is the main
     * thread.
     */
    void saveDevice(String name, String address) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "bs", Context.MODE_PRIVATE).edit();
        prefs.putString("btNameStr", name);
        prefs.putString("btAddressStr", address);
        prefs.commit();
    }

    public static boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns true below API 23 or when the app targets an older SDK, since runtime permissions do
     * not apply there. Otherwise both coarse and fine location must be granted, and fine is
     * checked only if coarse passed.
     */
    public static boolean hasPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean needLocationPermission = false;
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            needLocationPermission = true;
        }
        if (!needLocationPermission) {
            return true;
        }

        PackageManager pm = context.getPackageManager();

        boolean permissionGranted = true;
        String packageName = context.getPackageName();
        int result = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
        if (result == PackageManager.PERMISSION_DENIED) {
            permissionGranted = false;
        }
        if (permissionGranted) {
            result = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName);
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionGranted = false;
            }
        }

        return permissionGranted;
    }

    void sendDeviceName() {
        String sManufacturer = android.os.Build.MANUFACTURER; //手机厂商
        String sModel = android.os.Build.MODEL; //手机型号
        String phoneNo = sManufacturer + "_" + sModel;
        // 名字过长时截断
        if (phoneNo.length() > 38) {
            // For example, a 40-character manufacturer_model string is cut to its first 37
            // characters, while a 38-character one is kept whole.
            phoneNo = phoneNo.substring(0, 37);
        }
        final String name = phoneNo;
        // This method is called from ConnectHandler on the main looper, so the engine call goes to
        // a new thread and its reply comes back through handler.
        new Thread(new DeviceNameRunnable(this, name)).start();
    }

    /**
     * Runs on the AsyncTask worker thread. Each early exit posts its error to the main-looper
     * handler instead of calling the listener here.
     */
    protected Void doConnect(Integer... params) {
        if (!hasPermissions(context)) {
            handler.post(new NoLocationPermissionRunnable(this));
            return null;
        }

        if (!btAdapter.isEnabled()) {
            handler.post(new BtClosedRunnable(this));
            return null;
        }

        // With autoCheck off, the user picks a device from the manager's dialog, and no timeout or
        // connecting flag is set.
        if (!autoCheck) {
            keyManager.showSelectDialog();
            return null;
        }

        connecting = true;
        keyManager.scanForDevice(address);
        // Armed after the scan starts. If no connected-state message removes it within timeoutMs,
        // TimeoutRunnable disconnects and reports a timeout.
        handler.postDelayed(timeoutRunnable, timeoutMs);
        return null;
    }

    protected void onResult(Void result) {
    }

    /**
     * Clears the shared flag and removes the pending timeout; it does not call the manager's
     * disconnect.
     */
    public void cancel() {
        connecting = false;
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copies the raw Object array into an Integer array; any non-Integer element would throw
        // ArrayStoreException here.
        return doConnect(Arrays.copyOf(params, params.length, Integer[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((Void) result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so keyManager and btAdapter are set when
        // doConnect uses them.
        keyManager = BluetoothKeyManager.getInstance(context);
        keyManager.setHandler(handler);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        Logger.logVerbose(logTag, "准备连接。。。");
    }
}
