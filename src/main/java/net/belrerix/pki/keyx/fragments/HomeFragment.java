/*
 * Shows the home screen: a pull-to-refresh list of devices and their certificates, plus shortcuts
 * to QR scanning, PDF signing, a mail app, a seal screen and a self-service web page. onCreateView
 * binds the views, wires the click and refresh listeners, fills the adapter from the crypto
 * service's device manager and registers a broadcast receiver. Bluetooth connect or disconnect
 * events and the app's device-change broadcast reload the list on the UI thread. Refresh requests
 * go to the host activity through BackupCallback, set in onAttach; without it the spinner is just
 * stopped. Results from the QR scanner (request 3) and the PDF picker (request 4) return in
 * onActivityResult.
 */
package net.belrerix.pki.keyx.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.adapter.CertListAdapter;
import net.belrerix.pki.keyx.activitys.FileListActivity;
import net.belrerix.pki.keyx.activitys.PdfActivity;
import net.belrerix.pki.keyx.activitys.QrCodeActivity;
import net.belrerix.pki.keyx.activitys.WebViewActivity;
import net.belrerix.pki.keyx.activitys.WriteSealActivity;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.IntentLauncher;
import net.belrerix.pki.keyx.connection.QrcodeParser;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView deviceListView = null;
    private CertListAdapter adapter = null;
    private BroadcastReceiver receiver = null;
    /**
     * The host activity when it implements BackupCallback, else null; it is passed to the adapter
     * and the QR parser and used to request refreshes.
     */
    private BackupCallback listener;
    private Context context = null;
    RelativeLayout qrCodeLayout;
    RelativeLayout pdfSignLayout;
    RelativeLayout emailLayout;
    RelativeLayout sealLayout;
    RelativeLayout selfServiceLayout;

    private void bindViews(View view) {
        deviceListView = view.findViewById(R.id.device_cert_list_view);
        refreshLayout = view.findViewById(R.id.srl_device_list);
        qrCodeLayout = view.findViewById(R.id.rl_qrcode);
        pdfSignLayout = view.findViewById(R.id.rl_pdfsign);
        emailLayout = view.findViewById(R.id.rl_email);
        sealLayout = view.findViewById(R.id.rl_seal);
        selfServiceLayout = view.findViewById(R.id.rl_selfservice);
    }

    private void initDeviceList() {
        // loadDevices never returns null, so the adapter always starts with a list, possibly an
        // empty one.
        ArrayList<Device2> devices = loadDevices();
        adapter = new CertListAdapter(devices, getContext());
        adapter.setCallback(listener);
        deviceListView.setAdapter(adapter);
        // The adapter also acts as the row click listener, so taps on list items are handled
        // there.
        deviceListView.setOnItemClickListener(adapter);
    }

    private void setupClickListeners() {
        refreshLayout.setOnRefreshListener(this);
        qrCodeLayout.setOnClickListener(this);
        pdfSignLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        sealLayout.setOnClickListener(this);
        selfServiceLayout.setOnClickListener(this);
    }

    private void registerReceivers() {
        // The receiver object is built once and kept in the field, so later calls reuse it.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // ACL connect and disconnect both lead to the same reload; getActivity() is
                    // checked because a broadcast can arrive after detaching, and the reload runs
                    // on the UI thread because it touches views.
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshDeviceList();
                            }
                        });
                    } else if ("net.belrerix.pki.keyx.device.change".equals(action)) {
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshDeviceList();
                            }
                        });
                    }
                }
            };
        }
        // Four filters feed the one receiver; ACTION_FOUND intents reach onReceive but match
        // neither branch, so they cause no reload.
        IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter deviceHangupFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter deviceConnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        getContext().registerReceiver(receiver, deviceFoundFilter);
        getContext().registerReceiver(receiver, deviceHangupFilter);
        getContext().registerReceiver(receiver, deviceConnectFilter);
        IntentFilter intentFilter = new IntentFilter("net.belrerix.pki.keyx.device.change");
        getContext().registerReceiver(receiver, intentFilter);
    }

    private ArrayList<Device2> loadDevices() {
        ArrayList<Device2> deviceList = new ArrayList<>();
        List<Device2> list;
        // A null result or any exception from the service leaves the list empty; the exception is
        // only printed, so the screen still loads.
        try {
            list = BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDevices();
            if (list != null) {
                deviceList.addAll(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    public void refreshDeviceList() {
        // The spinner is stopped first, so it ends even when the adapter is not yet set.
        AppLog.logError("stop", "stop refresh");
        refreshLayout.setRefreshing(false);
        if (adapter != null) {
            AppLog.logDebug("RefreshDevice", "updateAdapter");
            // The whole list is replaced by a fresh query, then notifyDataSetChanged redraws the
            // ListView.
            adapter.setCertGroups(loadDevices());
            adapter.notifyDataSetChanged();
        }
    }

    public void startRefresh() {
        // The spinner shows at once; refreshDeviceList clears it later, or it is cleared here when
        // there is no callback to carry out the refresh.
        refreshLayout.setRefreshing(true);
        if (listener != null) {
            listener.requestRefresh();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // Request 3 is the QR scanner started in onClick; its text goes to
                    // QrcodeParser along with the same callback.
                    String result = data.getStringExtra("qrcode_result");
                    QrcodeParser qrcodeParser = new QrcodeParser(this);
                    qrcodeParser.setListener(listener);
                    qrcodeParser.handleQrcode(result);
                    break;
                case 4:
                    // Request 4 is the PDF picker; the returned URI is passed on to PdfActivity.
                    intent.setData(data.getData());
                    intent.setClass(getContext(), PdfActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a context implementing BackupCallback becomes the listener; otherwise refreshes
        // fall back to stopping the spinner.
        if (context instanceof BackupCallback)
            this.listener = (BackupCallback) context;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // One intent serves every branch; each case sets only the class, extras and request code
        // it needs.
        Intent pdfSignIntent = new Intent();
        switch (v.getId()) {
            case R.id.rl_qrcode:
                pdfSignIntent.setClass(getContext(), QrCodeActivity.class);
                startActivityForResult(pdfSignIntent, 3);
                break;
            case R.id.rl_pdfsign:
                // The FILE_FILTER regex limits the picker to names ending in pdf, e.g. report.pdf
                // matches while report.docx does not.
                pdfSignIntent.putExtra("FILE_FILTER", ".*(.pdf)$");
                pdfSignIntent.setClass(getContext(), FileListActivity.class);
                startActivityForResult(pdfSignIntent, 4);
                break;
            case R.id.rl_email:
                try {
                    // If launching the mail app throws, the catch opens a web page instead.
                    IntentLauncher.launchApp(getContext(), "net.belrerix.securmailer");
                } catch (Exception e) {
                    e.printStackTrace();
                    IntentLauncher.launch(getContext(), "http://www.vendor.example/android_app_email/");
                }
                break;
            case R.id.rl_seal:
                pdfSignIntent.setClass(getContext(), WriteSealActivity.class);
                startActivity(pdfSignIntent);
                break;
            case R.id.rl_selfservice:
                pdfSignIntent.setClass(getContext(), WebViewActivity.class);
                // The self-service address travels as the self_service extra for WebViewActivity
                // to read.
                pdfSignIntent.putExtra("self_service", "https://portal.vendor.example/um/index.html");
                startActivity(pdfSignIntent);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Inflating with a null parent means the root element's layout params are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_home, null);
        bindViews(view);
        setupClickListeners();
        initDeviceList();
        // The receiver is registered last because its reload touches refreshLayout and the
        // adapter, which must already be set.
        registerReceivers();
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistering happens in onDestroy rather than onDestroyView, so the receiver lives as
        // long as the fragment.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Same hand-off as startRefresh, except the layout has already shown its spinner for the
        // swipe gesture.
        if (listener != null) {
            listener.requestRefresh();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on each return to the screen, so changes to the devices made
        // meanwhile appear.
        refreshDeviceList();
    }
}
