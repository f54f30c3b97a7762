package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import java.util.Timer;
import java.util.TimerTask;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.MobileKeyModel;
import net.belrerix.pki.keyx.connection.MobileP2PConnection;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.NetworkUtil;
import net.belrerix.pki.keyx.prefs.SettingConstants;

public class MobileKeyFragment extends BaseFragment implements View.OnClickListener {

    ImageView statusImage;

    TextView statusText;

    TextView statusHint;

    TextView deviceNameHint;

    TextView deviceName;

    TextView deviceTypeHint;

    TextView deviceType;

    Button operateButton;

    String qrcodeJson;
    String qrcode;

    ProgressDialog connectProgressDialog;

    MobileKeyModel model;

    /**
     * A shared singleton; after a successful connect, ToolsFragment.connection is pointed at this
     * same object.
     */
    MobileP2PConnection keyManager = MobileP2PConnection.getInstance();

    /**
     * Written by worker threads and read by the timer thread, hence volatile. It holds the state
     * this screen last saw, which the timer compares with keyManager.
     */
    volatile boolean connected = false;

    /**
     * At most one background job runs at a time; see runInBackground.
     */
    Thread worker;

    /**
     * Updates the connection status views
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // The handler is created on the main thread without a Looper argument, so it runs there
        // and may touch views; worker and timer threads only send it messages. Every case uses
        // connectProgressDialog, so bindViews must run before any message arrives. Timer messages
        // carry no obj, so they update the views without a toast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context context = MobileKeyFragment.this.getContext();
            String message = "";
            switch (msg.what) {
                case 1:
                    // connected
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_connect);
                    statusText.setText(R.string.mobile_key_connect);
                    statusText.setTextColor(Color.parseColor("#4da9d3"));
                    statusHint.setText(R.string.mobile_key_connect_hint);
                    operateButton.setText(R.string.mobile_key_to_disconnect);
                    operateButton.setBackgroundResource(R.drawable.bt_disconnect_selector);
                    message = (String) msg.obj;
                    // A toast appears only when the message carries text and the fragment is still
                    // attached. The view changes above are applied either way.
                    if (context == null || TextUtils.isEmpty(message)) return;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // disconnected
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_disconnect);
                    statusText.setText(R.string.mobile_key_disconnect);
                    statusText.setTextColor(Color.parseColor("#ff756e"));
                    statusHint.setText(R.string.mobile_key_disconnect_hint);
                    operateButton.setText(R.string.mobile_key_to_connect);
                    operateButton.setBackgroundResource(R.drawable.bt_connect_selector);
                    message = (String) msg.obj;
                    if (context == null || TextUtils.isEmpty(message)) return;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_disconnect);
                    statusText.setText(R.string.mobile_key_no_connection);
                    statusText.setTextColor(Color.parseColor("#ff756e"));
                    statusHint.setText(R.string.mobile_key_disconnect_hint);
                    operateButton.setText(R.string.mobile_key_to_connect);
                    operateButton.setBackgroundResource(R.drawable.bt_connect_selector);
                    //连接失败
                    message = (String) msg.obj;
                    if (context == null || TextUtils.isEmpty(message)) return;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    // QR code expired
                    connectProgressDialog.cancel();
                    message = (String) msg.obj;
                    if (context != null && !TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    // Code 10 closes the hosting activity after the toast.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
            }
        }
    };

    Timer timer = null;

    /**
     * Sets the initial status views, starts connecting and polls the connection state
     */
    private void initConnection() {
        statusImage.setBackgroundResource(R.drawable.pic_disconnect);
        statusText.setText(R.string.mobile_key_no_connection);
        statusText.setTextColor(Color.parseColor("#ff756e"));
        statusHint.setText(R.string.mobile_key_disconnect_hint);
        operateButton.setText(R.string.mobile_key_to_connect);
        // model stays null if readQrcode failed, and the device fields then keep their layout
        // text.
        if (null != model) {
            deviceName.setText(model.getDn());
            deviceType.setText(model.getDt());
        }

        if (!TextUtils.isEmpty(qrcode)) {
            // Connects directly when nothing is connected, or when the current connection already
            // uses this address; in that second case connectWithProgress just reports connected. A
            // different address brings up a confirmation, and Yes calls connect, which drops the
            // old connection first.
            if (!keyManager.isConnected() || keyManager.getDeviceAddress().equals(qrcode)) {
                connectWithProgress();
            } else {
                new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.mobile_key_tips)
                        .setMessage(R.string.mobile_key_disconnect_old_tips).setNegativeButton(R.string.mobile_key_cancel, null).setPositiveButton(R.string.mobile_key_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                connect(qrcode);
                            }
                        }).create().show();
            }
        }

        // Runs on the Timer thread, first after 6000 ms and then every 6000 ms, until
        // onDestroyView cancels it.
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Only posts messages. For example, if connected is true but keyManager is no
                // longer connected, it sends 2 and the views switch to disconnected.
                if (connected && !keyManager.isConnected()) {
                    // 连接已中断
                    handler.sendEmptyMessage(2);
                }
                if (!connected && keyManager.isConnected()) {
                    // 连接已建立
                    handler.sendEmptyMessage(1);
                }
            }
        }, 6000, 6000);
    }

    /**
     * View finding
     */
    private void bindViews(View view) {
        statusImage = view.findViewById(R.id.iv_status);
        statusText = view.findViewById(R.id.tv_status);
        statusHint = view.findViewById(R.id.tv_status_hint);
        deviceNameHint = view.findViewById(R.id.tv_mobile_key_device_name_hint);
        deviceName = view.findViewById(R.id.tv_mobile_key_device_name);
        deviceTypeHint = view.findViewById(R.id.tv_mobile_key_device_type_hint);
        deviceType = view.findViewById(R.id.tv_mobile_key_device_type);
        operateButton = view.findViewById(R.id.btn_operate);
        connectProgressDialog = new ProgressDialog(getContext());
        connectProgressDialog.setTitle(R.string.mobile_key_tips);
        connectProgressDialog.setMessage(getString(R.string.mobile_key_waiting));
    }

    /**
     * If the previous job is still alive, the new one is dropped without notice; for example,
     * pressing the button during a connect starts nothing.
     */
    private void runInBackground(Runnable job) {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(job);
            worker.start();
        }
    }

    /**
     * connect to the specified address
     *
     * @param address device address
     */
    private void connect(final String address) {
        runInBackground(new Runnable() {

            @Override
            public void run() {

                // Any existing connection is closed first, so connecting to a new address replaces
                // it.
                if (keyManager.isConnected()) {
                    keyManager.disconnect();
                    connected = false;
                }
                // Gives the connection object this same handler before connecting.
                keyManager.setHandler(handler);
                long errorCode = keyManager.connect(address);
                Message message;
                // 0 means success. SettingConstants.unsetTime is reported as code 10, which closes
                // the screen, and any other value is code 3 with no toast text.
                if (errorCode == 0L) {
                    requestIgnoreBatteryOptimization();
                    ToolsFragment.connection = keyManager;
                    connected = true;
                    message = new Message();
                    message.what = 1;
                } else if (errorCode == SettingConstants.unsetTime) {
                    message = new Message();
                    message.what = 10;
                    message.obj = "二维码已过期,请重新获取二维码";
                } else {
                    message = new Message();
                    message.what = 3;
                }
                handler.sendMessage(message);
            }
        });

    }

    private void readQrcode() {
        try {
            Uri uri = getActivity().getIntent().getData();
            if (uri != null) {
                qrcode = uri.toString();
                qrcodeJson = qrcode.replace("mobilekey://", "");
                model = JSON.parseObject(qrcodeJson, MobileKeyModel.class);
            } else {
                // With no intent data, the fragment shows the device already connected and reuses
                // its address as the code.
                qrcode = keyManager.getDeviceAddress();
                qrcodeJson = qrcode.replace("mobilekey://", "");
                model = JSON.parseObject(qrcodeJson, MobileKeyModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("MobileKeyFragment", e);
            getActivity().finish();
        }
    }

    /**
     * Connects to the scanned address, showing the connecting progress
     */
    private void connectWithProgress() {

        Context context = getContext();
        // A network type of 0 shows the no-network toast and skips connecting. With no context,
        // this check is skipped.
        if (context != null && NetworkUtil.getNetworkType(context) == 0) {
            Toast.makeText(context, R.string.mobile_key_no_network, Toast.LENGTH_LONG).show();
            return;
        }
        // Shown before the worker starts; the handler closes it on codes 1, 2, 3 and 10.
        connectProgressDialog.show();

        runInBackground(new Runnable() {
            @Override
            public void run() {

                Message message;
                int what;

                if (!keyManager.isConnected()) {
                    keyManager.setHandler(handler);
                    long ret = keyManager.connect(qrcode);

                    // Logs the result code in hex together with the address at error level,
                    // whatever the outcome.
                    AppLog.logError("MobileKeyFragment", "status code: " + Long.toHexString(ret) + " qrcode:" + qrcode);

                    if (ret == 0L) {
                        requestIgnoreBatteryOptimization();
                        what = 1;
                        ToolsFragment.connection = keyManager;
                        connected = true;
                        message = new Message();
                        message.what = what;
                    } else if (ret == SettingConstants.unsetTime) {
                        message = new Message();
                        message.what = 10;
                        message.obj = "二维码已过期,请重新获取二维码";
                    } else {
                        message = new Message();
                        what = 3;
                        message.what = what;
                    }

                } else {
                    // When already connected, nothing is reconnected and the state is just
                    // reported as connected.
                    what = 1;
                    connected = true;
                    message = new Message();
                    message.what = what;
                }

                handler.sendMessage(message);

            }
        });
    }

    /**
     * On API 23 and later, this opens the system prompt asking to exempt this package from battery
     * optimization, unless it already is. It is called from worker threads after a successful
     * connect and does nothing once the fragment is detached.
     */
    private void requestIgnoreBatteryOptimization() {
        // ignore battery optimization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getContext();
            if (context == null) return;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Always posts code 2 afterwards, even when nothing was connected, so the views end in the
     * disconnected state.
     */
    private void disconnect() {
        runInBackground(new Runnable() {

            @Override
            public void run() {
                if (keyManager.isConnected()) {
                    keyManager.disconnect();
                    connected = false;
                }

                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        });

    }

    /**
     * views binding for listeners
     */
    private void bindListeners() {
        operateButton.setOnClickListener(this);
    }

    /**
     * Chooses the action from the live connection state, not the button label. keyManager's flag
     * is set to false before connecting and to true before a user disconnect.
     */
    private void toggleConnection() {
        if (!keyManager.isConnected()) {
            keyManager.setFlag(false);
            connectWithProgress();
        } else {
            keyManager.setFlag(true);
            disconnect();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_operate:
                toggleConnection();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_key, null);
        // readQrcode must run first, because initConnection reads qrcode and model. bindViews must
        // run before initConnection, which fills the views and may show the progress dialog.
        readQrcode();
        bindViews(view);
        bindListeners();
        initConnection();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the polling so no more state messages are posted for a view that is gone; a worker
        // that is already running still posts its result.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including right after creation. If initConnection already started
        // a worker, runInBackground drops this job, and the progress dialog shown here is closed
        // by the first job's message.
        connectWithProgress();
    }

}
