/*
 * Application object that, on creation, sets up crash reporting, the pairing store and the crypto
 * provider, and syncs QR-code configuration. It then refreshes the provider's devices on a
 * one-thread executor, starts a local WebSocket server on port 6984 and starts periodic Bluetooth
 * discovery. Discovery results pass through the provider's ConnectionManager, which filters them.
 * A device the pairing store marks as connected is reconnected on a background thread, but only
 * when auto-connect is on and the provider lists no devices. Activities reach the shared provider
 * and current activity through the static getInstance().
 */
package net.belrerix.pki.keyx;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.alibaba.fastjson.util.TypeUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.ble.BleDevice;
import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.keyx.connection.QrCodeConfigHandler;
import net.belrerix.pki.keyx.connection.SignRequestHandler;
import net.belrerix.pki.keyx.database.PairingStore;
import net.belrerix.pki.keyx.error.AppLog;

public class BelrerixApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate, so getInstance() returns null before the application has been created.
     */
    private static BelrerixApplication instance;
    private Provider cryptoService;
    /**
     * A single thread, so device refreshes submitted here run one after another and never block
     * the main thread.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    Activity currentActivity;
    SignRequestHandler connectionHandler;
    AsyncHttpServer webServer;
    PairingStore pairingStore;
    public BroadcastReceiver bluetoothReceiver;
    /**
     * Static and checked with isAlive() before reuse, so at most one connect attempt started by
     * the receiver runs at a time.
     */
    public static Thread connectThread;
    Timer discoveryTimer;

    /**
     * Off by default, so the discovery receiver never connects on its own until
     * setAutoConnect(true) is called.
     */
    boolean autoConnect = false;

    /**
     * Overwritten by every broadcast that carries a device, so these hold the most recently
     * reported device, not necessarily a connected one.
     */
    String deviceAddress = "";
    String deviceName = "";


    public static synchronized BelrerixApplication getInstance() {
        return instance;
    }

    private void initServices() {
        startWebServer();
    }

    /**
     * 初始化本地WebServer服务，出错时重新启动
     */
    private void startWebServer() {
        // Safe to call again as a restart: the server and handler are reused, existing sessions
        // are dropped with clearAll, and the server is stopped before it listens again so the port
        // can be bound anew.
        if (webServer == null) {
            webServer = new AsyncHttpServer();
        }
        if (connectionHandler == null) {
            connectionHandler = new SignRequestHandler(getInstance());
        }else {
            connectionHandler.clearAll();
        }
        webServer.stop();
        webServer.listen(6984);
        webServer.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    // Restarts on every error report, so each failure leads to another full
                    // restart that clears all sessions.
                    startWebServer();
                }
            }
        });
        // Each socket is registered with the handler on connect and removed on close, and every
        // text frame is passed to onMessage along with the socket it came from.
        webServer.websocket("/ws/belrerix", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket socket, AsyncHttpServerRequest request) {
                connectionHandler.addSession(socket);
                socket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        connectionHandler.removeSession(socket);
                    }
                });
                socket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        connectionHandler.onMessage(socket, s);
                    }
                });
            }
        });
    }

    /**
     * 开启蓝牙扫描
     */
    private void startBluetoothDiscovery() {
        if (bluetoothReceiver == null) {
            // Created and registered only once; later calls only start the timer if it is missing.
            bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // When discovery finds a device
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Broadcasts without a device extra are ignored before the shared address and
                    // name fields change.
                    if (device == null) {
                        return;
                    }
                    deviceAddress = device.getAddress();
                    deviceName = device.getName();
                    // A null name is normalised to an empty string so the device check and the
                    // pairing calls always get a non-null name.
                    if (deviceName == null) {
                        deviceName = "";
                    }
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        try {
                            final ConnectionManager connectionManager = cryptoService.getConnectionManager();
                            if (!connectionManager.checkDevice(deviceAddress,
                                    deviceName)) {
                                // 不是指定的设备
                                return;
                            }
                            List<BleDevice> devices = connectionManager.getDevices();
                            // Reconnection is tried only when the provider reports no devices
                            // (null or empty), the address is marked connected in the pairing
                            // store, and auto-connect is enabled.
                            if (devices == null || devices.isEmpty()) {
                                //被绑定过
                                if (pairingStore.isConnected(deviceAddress) && autoConnect) {
                                    if (connectThread == null || !connectThread.isAlive()) {
                                        // Copied to finals because deviceAddress and deviceName
                                        // may be overwritten by later broadcasts while the thread
                                        // is still running.
                                        final String address = deviceAddress, name = deviceName;
                                        connectThread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    connectionManager.connectDevice(address, name);
                                                    //绑定指定设备
                                                    pairingStore.markConnected(address);
                                                }catch (Exception e) {
                                                    e.printStackTrace();
                                                    AppLog.logThrowable("BelrerixApplication",e);
                                                }
                                            }
                                        };
                                        connectThread.start();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(bluetoothReceiver, filter);
        }
        // Starts discovery every 10 seconds after a 10-second delay. The task skips a tick when
        // there is no adapter, it is disabled, or a scan is already running.
        if (discoveryTimer == null) {
            discoveryTimer = new Timer();
            discoveryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        return;
                    }
                    if (!adapter.isDiscovering()) {
                        adapter.startDiscovery();
                    }
                }
            }, 10000L, 10000L);
        }
    }

    public Provider getCryptoService() {
        return this.cryptoService;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so the PairingStore below and the SignRequestHandler created in
        // startWebServer can obtain the instance through getInstance().
        instance = this;
        //初始化腾讯bugly SDK
        Context context = getApplicationContext();
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);

        TypeUtils.compatibleWithJavaBean = true;
        pairingStore = new PairingStore(getInstance());
        // If attaching the context fails, the exception is only printed and startup continues with
        // the same provider object.
        cryptoService = ProviderFactory.createProvider(2);
        try {
            cryptoService.attachContext(this);
        } catch (PkiException e) {
            e.printStackTrace();
        }
        QrCodeConfigHandler qrCodeConfigHandler = QrCodeConfigHandler.getInstance();
        qrCodeConfigHandler.init(this);
        qrCodeConfigHandler.syncConfig();
        // Runs off the main thread; a PkiException from the refresh is printed and otherwise
        // ignored.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cryptoService.refreshDevices();
                } catch (PkiException e) {
                    e.printStackTrace();
                }
            }
        });

        // The web server is started before Bluetooth discovery; both depend on the provider and
        // pairing store created above.
        initServices();
        startBluetoothDiscovery();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public void onTerminate() {
        // Releases the provider first, then unregisters the receiver, cancels the timer and stops
        // the server. The fields are nulled so a later start would create fresh ones.
        try {
            cryptoService.release();
        } catch (PkiException e) {
            e.printStackTrace();
        }
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        if (discoveryTimer != null) {
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
        if (webServer != null) {
            webServer.stop();
        }
        super.onTerminate();
    }
}
