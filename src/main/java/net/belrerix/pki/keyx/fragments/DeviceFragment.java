/*
 * Lists Bluetooth devices and lets the user connect, disconnect and rename them. The list starts
 * with the devices the connection manager reports as connected, under a header row, and a search
 * appends unconnected devices found by discovery that pass checkDevice. Tapping an unconnected row
 * connects it and tapping a connected row asks before disconnecting. Either job runs on a
 * background thread kept on the application instance, so a new one starts only when the last has
 * ended, and it reports back through the handler with a message code. A broadcast receiver,
 * registered in onResume and removed in onPause, adds found devices and rebuilds the list when any
 * device links or unlinks.
 */
package net.belrerix.pki.keyx.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.adapter.BleDevice;
import net.belrerix.pki.keyx.adapter.BleDeviceAdapter;
import net.belrerix.pki.keyx.database.PairingStore;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.BluetoothState;
import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;

/**
 * 描 述：蓝牙设备列表
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set only in onAttach when the host implements BackupCallback; it stays null otherwise, so
     * each use checks for null first.
     */
    BackupCallback listener;


    /**
     * Created at the end of initBleManager, after the list is first filled; the connect thread
     * calls markConnected on it after a successful connect.
     */
    PairingStore deviceStore;
    /**
     * Shared by showDeviceMenu and showRenameDialog; each cancels the one showing before building
     * its own, so at most one of them is open.
     */
    AlertDialog dialog;

    /**
     * Obtained from ProviderFactory in initBleManager; only its connection manager is used here.
     */
    Provider bleManager;
    /**
     * Runs checkDevice for discovery results and connectDevice and disconnectDevice on the worker
     * threads.
     */
    ConnectionManager bleController;

    /**
     * One progress dialog serves both connect and disconnect; the handler cancels it on every
     * result code.
     */
    ProgressDialog connectProgressDialog;
    /**
     * Kept so a repeated tap on a connected row cancels the old confirm dialog before showing a
     * new one.
     */
    AlertDialog disconnectDialog;
    private ListView deviceList;
    private Button searchButton;

    private BleDeviceAdapter deviceAdapter;
    /**
     * Non-null only while registered: onResume registers when it is null, and onPause and
     * onDestroy unregister it and reset it to null, so registration and removal stay paired.
     */
    private BroadcastReceiver receiver = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BackupCallback)
            listener = (BackupCallback) context;
    }


    /**
     * Must run before bindListeners and initDeviceList, which use the list and button found here.
     */
    private void bindViews(View view) {
        deviceList = view.findViewById(R.id.lv_ble_device);
        searchButton = view.findViewById(R.id.btn_device_search);
        connectProgressDialog = new ProgressDialog(getContext());
    }

    /**
     * Shows the progress dialog, then either refuses because a connect or disconnect thread is
     * still alive, or starts a thread that posts code 2 on success and 4 on any exception.
     */
    private void disconnectDevice(BleDevice item) {
        connectProgressDialog.setTitle(R.string.device_tips);
        connectProgressDialog.setMessage(getResources().getString(R.string.device_disconnecting));
        connectProgressDialog.show();

        // The same field is read and written by connectDevice, so connects and disconnects share
        // one slot.
        Thread connectThread = BelrerixApplication.getInstance().connectThread;
        if (connectThread != null && connectThread.isAlive()) {
            // The dialog was shown just above, so it is closed at once before the busy toast.
            connectProgressDialog.cancel();
            Toast.makeText(getContext(), R.string.device_someone_connecting, Toast.LENGTH_SHORT).show();
        } else {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bleController.disconnectDevice(item.getAddress());
                        // The worker cannot touch views; the result goes through the handler to
                        // the thread that created it.
                        handler.sendEmptyMessage(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4);
                    }
                }
            });
            // Stored before start so that the next tap already sees a live thread.
            BelrerixApplication.getInstance().connectThread = connectThread;
            connectThread.start();
        }
    }

    /*
    * 连接蓝牙设备Handler
    * */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Codes: 1 connected, 2 disconnected, 3 connect failed, 4 disconnect failed. The progress
        // dialog is cancelled before the context check, so it closes even when the fragment has
        // been detached and no toast can be shown.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);//父类方法
            connectProgressDialog.cancel();
            if (getContext() == null) return;
            switch (msg.what) {
                case 1:
                    Toast.makeText(getContext(), R.string.device_connected_success, Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.openHomeTab();
                    break;
                case 2:
                    Toast.makeText(getContext(), R.string.device_disconnected_success, Toast.LENGTH_SHORT).show();
                    // Rebuilding from the connection manager drops the row from the connected
                    // group.
                    refreshDeviceList();//断开后，需要在列表里更新一下状态：取消勾选
                    break;
                case 3:
                    Toast.makeText(getContext(), R.string.device_connected_fail, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(getContext(), R.string.device_disconnected_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Same single-thread guard as disconnectDevice; the worker connects by address and name,
     * records the connection in deviceStore, then posts 1, while an exception from either call
     * posts 3.
     */
    private void connectDevice(BleDevice item) {
        connectProgressDialog.setTitle(R.string.device_tips);
        connectProgressDialog.setMessage(getResources().getString(R.string.device_connecting));
        connectProgressDialog.show();

        Thread connectThread = BelrerixApplication.getInstance().connectThread;
        if (connectThread != null && connectThread.isAlive()) {
            connectProgressDialog.cancel();
            Toast.makeText(getContext(), R.string.device_someone_connecting, Toast.LENGTH_SHORT).show();
        } else {
            //开启一个新线程去连接设备
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bleController.connectDevice(item.getAddress(), item.getDeviceName());
                        deviceStore.markConnected(item.getAddress());
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                    }
                }
            });
            BelrerixApplication.getInstance().connectThread = connectThread;//保存线程
            connectThread.start();
        }
    }

    /**
     * Fills the adapter with the connected devices and creates the pairing store; any exception is
     * shown as a toast and the remaining steps are skipped.
     */
    private void initBleManager() {
        bleManager = ProviderFactory.createProvider(2);
        try {
            bleController = bleManager.getConnectionManager();
            deviceAdapter.clear();
            deviceAdapter.addAll(getDevices());
            deviceAdapter.notifyDataSetChanged();
            deviceStore = new PairingStore(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
        }
    }

    /**
     * The adapter must exist before initBleManager and the receiver add rows to it.
     */
    private void initDeviceList() {
        deviceAdapter = new BleDeviceAdapter(getContext());
        deviceList.setAdapter(deviceAdapter);
    }

    /**
     * Builds the receiver once and registers it for three actions; a single unregisterReceiver
     * call in onPause or onDestroy removes all three registrations.
     */
    private void registerBleReceiver() {


        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Broadcasts without a device extra are ignored.
                    if (device == null) return;

                    String address = device.getAddress();
                    String name = device.getName();
                    // A missing name becomes "" so checkDevice and BleDevice always get a string.
                    if (name == null)
                        name = "";
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        try {
                            // Only devices accepted by checkDevice are added, as unchecked rows,
                            // so tapping them connects.
                            if (bleController.checkDevice(address, name)) {

                                //扫描到
                                deviceAdapter.add(new BleDevice(address, name, false));
                                // The row is added first and the adapter is told to redraw on the
                                // UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        //监听蓝牙连接
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A link change of any device rebuilds the list, so the checked
                                // rows follow the connection manager.
                                refreshDeviceList();
                            }
                        });
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        //监听断开蓝牙
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshDeviceList();
                            }
                        });
                    }
                }
            };
        }

        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

        IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Each filter is a separate registration of the same receiver.
        getContext().registerReceiver(receiver, foundFilter);

        getContext().registerReceiver(receiver, connectedFilter);
        getContext().registerReceiver(receiver, disconnectedFilter);
    }

    private void bindListeners() {
        deviceList.setOnItemClickListener(this);
        deviceList.setOnItemLongClickListener(this);
        searchButton.setOnClickListener(this);
    }

    /**
     * State 1 shows the device_no_ble dialog and state 2 the device_ble_off dialog, each returning
     * false; any other value asks for location permission and returns true.
     */
    private boolean checkBluetoothAvailable() {
        int bleState = BluetoothState.getState();
        switch (bleState) {
            case 1:
                new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.device_tips)
                        .setMessage(R.string.device_no_ble)
                        .setPositiveButton(R.string.device_ok, null)
                        .show();
                return false;
            case 2:
                new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.device_tips)
                        .setMessage(R.string.device_ble_off)
                        .setPositiveButton(R.string.device_ok, null)
                        .show();
                return false;

            default:
                requestLocationPermission();
                return true;
        }
    }

    public void requestLocationPermission() {
        // Runtime permissions exist from API 23; on older systems nothing is asked.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                //申请ACCESS_FINE_LOCATION权限
                showPermissionRationale("是否同意搜索蓝牙设备使用位置信息", 11, Manifest.permission.ACCESS_FINE_LOCATION);

            }
        }
    }

    /**
     * Only menu index 0, rename, has an action; other items just close the list dialog.
     */
    public void showDeviceMenu(final String address) {
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.device_tips)
                .setItems(R.array.ble_device_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            //重命名
                            DeviceFragment.this.dialog.cancel();
                            showRenameDialog(address);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    public void saveDeviceName(String address, String newName) {
        // A fresh store is made for each save rather than using the field.
        PairingStore deviceStore = new PairingStore(getContext());
        deviceStore.saveName(address, newName);
    }

    /**
     * Returns an empty list, with no header, when nothing is connected; otherwise a header row
     * followed by one checked row per connected device. On an exception it logs and returns the
     * rows added so far.
     */
    public List<BleDevice> getDevices() {
        List<BleDevice> devices = new ArrayList<>();
        try {
            List<net.belrerix.pki.crypto.android.ble.BleDevice> connectedDevices = getService().getConnectionManager().getDevices();
            if (connectedDevices == null || connectedDevices.isEmpty())
                return devices;
            // Header rows are skipped by both click handlers through isHeader.
            BleDevice header = new BleDevice("已连接蓝牙设备");
            devices.add(header);
            for (net.belrerix.pki.crypto.android.ble.BleDevice data : connectedDevices) {
                // true marks the row as connected; onItemClick uses it to choose disconnect over
                // connect.
                devices.add(new BleDevice(data.getAddress(), data.getName(), true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("BLEDeviceFragment", e);
        }
        return devices;
    }


    public void showRenameDialog(final String address) {
        if (dialog != null) {
            dialog.cancel();
        }
        final EditText editText = new EditText(getContext());
        // Whatever text is entered, even empty, is saved for the address.
        dialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.device_tips)
                .setView(editText)
                .setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString();
                        saveDeviceName(address, newName);
                        // Rebuilds the list from the connection manager after the save.
                        refreshDeviceList();
                    }
                })
                .setNegativeButton(R.string.setting_cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Same clear, fill and notify sequence as in initBleManager and the search click.
     */
    public void refreshDeviceList() {
        deviceAdapter.clear();
        deviceAdapter.addAll(getDevices());
        deviceAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View view) {
        // Search does nothing when there is no adapter, Bluetooth is off, or a discovery is
        // already running; otherwise the list is reset to the connected devices before discovery
        // so found devices land in a fresh list.
        if (view == searchButton) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!bluetoothAdapter.isDiscovering()) {
                    deviceAdapter.clear();
                    deviceAdapter.addAll(getDevices());
                    deviceAdapter.notifyDataSetChanged();
                    boolean result = bluetoothAdapter.startDiscovery();
                    // The result of startDiscovery is only logged.
                    AppLog.logError("ble result", "" + result);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ble_device, null);
        // Order matters: views are bound before listeners and the adapter, and the adapter exists
        // before initBleManager fills it.
        checkBluetoothAvailable();
        bindViews(contentView);
        bindListeners();
        initDeviceList();
        initBleManager();
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Normally onPause has already cleared the receiver, so this only acts when it is
            // still registered.
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows are ignored; an unconnected row connects at once, a connected row asks
        // first.
        final BleDevice item = (BleDevice) deviceAdapter.getItem(position);
        if (!item.isHeader()) {
            if (!item.isChecked()) {
                connectDevice(item);
            } else {

                // 先取消之前的断开蓝牙对话框，防止重复显示
                if (null != disconnectDialog) {
                    disconnectDialog.cancel();
                    disconnectDialog = null;
                }
                disconnectDialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.device_tips)
                        .setMessage(getResources().getString(R.string.device_whether_to_disconnect))
                        .setPositiveButton(R.string.device_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                disconnectDevice(item);
                            }
                        })
                        .setNegativeButton(R.string.device_cancel, null)
                        .show();
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        BleDevice device = (BleDevice) deviceAdapter.getItem(position);
        if (!device.isHeader()) {
            showDeviceMenu(device.getAddress());

        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts stop while paused; clearing the field lets onResume register again.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                // An empty result array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.ble_permission_success, Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.ble_permission_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the first resume and after every pause, since onPause clears the field.
        if (receiver == null) {
            registerBleReceiver();
        }
    }
}
