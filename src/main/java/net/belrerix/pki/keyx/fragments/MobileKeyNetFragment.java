/*
 * Shows and drives a phone-key network connection whose target address comes from the launching
 * intent's data URI or, failing that, the manager's current address. onCreateView reads that
 * address, binds the views and starts the first connect, and onResume requests another. Connect
 * and disconnect work runs on a single background worker that calls MobileKeyManager and posts
 * integer-coded messages to a Handler, which redraws the status image, texts, button and progress
 * dialog. A six-second timer keeps posting the connected or disconnected state. The last parsed
 * device info sits in a static field shared by all instances and is shown again by initConnection.
 */
package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import net.belrerix.pki.keyx.bean.ConnectInfo;
import net.belrerix.pki.keyx.prefs.SettingConstants;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.NetworkUtil;

public class MobileKeyNetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 设备连接的二维码
     */
    String qrcodeUrl;

    /**
     * 手机key网络连接管理类
     */
    net.belrerix.pki.keyx.connection.MobileKeyManager keyNetManager;

    /**
     * 设备连接状态显示图标
     */
    ImageView statusImage;

    /**
     * 设备连接状态显示的文字
     */
    TextView statusText;

    /**
     * 操作按钮
     */
    Button operateButton;

    /**
     * 设备连接状态的提示文字
     */
    TextView statusHintText;

    TextView deviceNameHint;
    TextView deviceTypeHint;
    /**
     * Filled with the system name and type from connectInfo by showDeviceInfo.
     */
    TextView deviceName;
    TextView deviceType;

    //设备信息
    static ConnectInfo connectInfo;


    public MobileKeyNetFragment()
    {
        super();
        // Obtained from MobileKeyManager.getInstance rather than built here; every method below
        // asks this object for isConnected and getConnectAddress.
        keyNetManager = net.belrerix.pki.keyx.connection.MobileKeyManager.getInstance();
    }

    /**
     * Draws the disconnected state first. If a QR address was read, it either connects at once or,
     * when the manager is connected to a different address, asks the user before dropping that
     * link. Last, it starts the status poll.
     */
    private void initConnection() {
        //设置初始的状态显示
        statusImage.setBackgroundResource(R.drawable.pic_disconnect);
        statusText.setText(R.string.mobile_key_no_connection);
        statusText.setTextColor(Color.parseColor("#ff756e"));
        statusHintText.setText(R.string.mobile_key_disconnect_hint);

        //显示设备信息
        if(connectInfo!=null){
            showDeviceInfo(connectInfo);
        }

        operateButton.setText(R.string.mobile_key_to_connect);

        //添加了Qrcode Url,应该是扫描过来的
        if (!TextUtils.isEmpty(qrcodeUrl)) {

            //软key已经有另一个连接并且新的连接与之不同
            if (keyNetManager.isConnected() && !keyNetManager.getConnectAddress().equals(qrcodeUrl)) {
                // Cancel leaves the existing link alone. Yes calls refresh on the manager and then
                // connect, whose worker disconnects any remaining link before connecting to
                // qrcodeUrl.
                new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.mobile_key_tips)
                        .setMessage(R.string.mobile_key_disconnect_old_tips)
                        .setNegativeButton(R.string.mobile_key_cancel, null)
                        .setPositiveButton(R.string.mobile_key_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                keyNetManager.refresh();
                                connect(qrcodeUrl);
                            }
                        }).create().show();
            } else {
                // onResume calls connectWithProgress again right after this. That second request is
                // dropped while this worker is still alive, or shows the connected state once it
                // has connected.
                connectWithProgress();
            }
        }

        // First run after 6000 ms, then every 6000 ms. The task runs on the timer's own thread, so
        // it only posts code 2 or 1 and leaves every view change to the handler.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!keyNetManager.isConnected()) {
                    handler.sendEmptyMessage(2);
                }
                if (keyNetManager.isConnected()) {
                    handler.sendEmptyMessage(1);
                }
            }
        }, 6000, 6000);
    }

    /**
     * Every view field stays null until this runs, so initConnection and the handler depend on it.
     */
    private void bindViews(View view) {
        statusImage = view.findViewById(R.id.iv_status);
        statusText = view.findViewById(R.id.tv_status);
        statusHintText = view.findViewById(R.id.tv_status_hint);

        deviceNameHint = view.findViewById(R.id.tv_mobile_key_device_name_hint);
        deviceName = view.findViewById(R.id.tv_mobile_key_device_name);

        deviceTypeHint = view.findViewById(R.id.tv_mobile_key_device_type_hint);
        deviceType = view.findViewById(R.id.tv_mobile_key_device_type);

        operateButton = view.findViewById(R.id.btn_operate);

        // Created here, so bindViews must run before any connect or connectWithProgress call.
        connectProgressDialog = new ProgressDialog(getContext());
        connectProgressDialog.setTitle(R.string.mobile_key_tips);
        connectProgressDialog.setMessage(getString(R.string.mobile_key_waiting));
    }

    ProgressDialog connectProgressDialog;

    Thread workerThread;

    /**
     * Starts the runnable only when there is no worker or the last one has finished. Otherwise the
     * runnable is dropped silently, so a connect or disconnect requested while one is running
     * starts nothing, even though its caller may already have shown the dialog.
     */
    private void runInBackground(Runnable runnable) {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(runnable);
            workerThread.start();
        }
    }

    /**
     * Unlike connectWithProgress, this skips the network check and reconnects even when already
     * connected: the worker disconnects first, then connects to url.
     */
    private void connect(final String url) {

        connectProgressDialog.setCancelable(false);
        connectProgressDialog.show();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (keyNetManager.isConnected()) {
                    keyNetManager.disconnect();
                }
                // Set before connect(url), so the manager already holds this fragment's handler
                // during the connect.
                keyNetManager.setUiHandler(handler);
                long statusCode = keyNetManager.connect(url);
                // Status 0 means success, and the manager is then stored in
                // ToolsFragment.connection. Any other status posts an error code instead.
                if (statusCode == 0) {
                    onConnected();

                    //记录手机key状态
                    ToolsFragment.connection = keyNetManager;
                } else {
                    Message message;
                    // A status equal to SettingConstants.unsetTime posts code 10 with the
                    // expired-QR text, which toasts and finishes the activity. Every other failure
                    // posts code 3 with no obj, so only the no-connection view is drawn and no
                    // toast appears.
                    if (statusCode == SettingConstants.unsetTime) {
                        message = new Message();
                        message.what = 10;
                        message.obj = "二维码已过期,请重新获取二维码";
                    } else {
                        message = new Message();
                        message.what = 3;
                    }
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Any exception, such as getSystem returning null, is caught and printed, and both views keep
     * their old text.
     */
    private void showDeviceInfo(ConnectInfo connectInfo){
        try{
            deviceName.setText(connectInfo.getSystem().getName());
            deviceType.setText(connectInfo.getSystem().getType());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The intent's data URI wins. Without one, the manager's current address is used. If that is
     * null or empty, initConnection starts no connection.
     */
    private void readQrcode() {
        try {
            Intent intent = getActivity().getIntent();
            Uri uri = intent.getData();
            qrcodeUrl=uri != null ? uri.toString() : keyNetManager.getConnectAddress();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("MobileKeyNetFragment", e);
            getActivity().finish();
        }

    }

    /**
     * Called from initConnection, onResume and the button. When a context exists and NetworkUtil
     * reports type 0, only a toast is shown and no dialog or worker starts.
     */
    private void connectWithProgress() {
        Context context = getContext();
        if (context != null && NetworkUtil.getNetworkType(context) == 0) {
            Toast.makeText(context, R.string.mobile_key_no_network, Toast.LENGTH_LONG).show();
            return;
        }

        connectProgressDialog.setCancelable(false);
        connectProgressDialog.show();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // When already connected, the worker skips connecting and just posts code 1 to
                // redraw the connected state.
                if (!keyNetManager.isConnected()) {
                    keyNetManager.setUiHandler(handler);
                    long statusCode = keyNetManager.connect(qrcodeUrl);
                    // The status is logged in hexadecimal, so a status of 255 appears as ff.
                    AppLog.logInfo("MobileKeyNetFragment", "status code: " + Long.toHexString(statusCode) + " qrcode:" + qrcodeUrl);

                    Message message;
                    if (statusCode == 0) {
                        onConnected();
                        //记录手机key状态
                        ToolsFragment.connection = keyNetManager;
                        // No message is posted on success, so the progress dialog stays up until
                        // the next code reaches the handler, for example the poll timer's code 1.
                        return;
                    } else {
                        if (statusCode == SettingConstants.unsetTime) {
                            message = new Message();
                            message.what = 10;
                            message.obj = "二维码已过期,请重新获取二维码";
                        } else {
                            message = new Message();
                            message.what = 3;
                        }
                    }
                    handler.sendMessage(message);

                } else {
                    //如果手机key已经连接过，直接显示已连接
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        });
    }

    private void onConnected() {
    }

    /**
     * Posts code 2 whether or not a link existed, but only when runInBackground accepts the
     * runnable.
     */
    private void disconnect() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (keyNetManager.isConnected()) {
                    keyNetManager.disconnect();
                }
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        });
    }

    private void bindClickListener() {
        operateButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null when the fragment is detached. Toasts and JSON parsing are then skipped, but
            // the view updates still run.
            Context context = getContext();
            switch (msg.what) {
                case 1:
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_connect);
                    statusText.setText(R.string.mobile_key_connect);
                    statusText.setTextColor(Color.parseColor("#4da9d3"));
                    statusHintText.setText(R.string.mobile_key_connect_hint);

                    operateButton.setText(R.string.mobile_key_to_disconnect);
                    operateButton.setBackgroundResource(R.drawable.bt_disconnect_selector);

                    //解析连接信息
                    String connect=(String)msg.obj;
                    // Only a message carrying JSON text in obj is parsed; the timer's code 1 has
                    // none. If parsing throws, the previous connectInfo, if any, is shown again.
                    if (context != null && !TextUtils.isEmpty(connect)) {
                        try{
                            connectInfo= JSON.parseObject(connect,ConnectInfo.class);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(connectInfo!=null) {
                            showDeviceInfo(connectInfo);
                        }
                    }
                    break;
                // Differs from case 3 only in the status text: disconnected rather than no
                // connection.
                case 2:
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_disconnect);
                    statusText.setText(R.string.mobile_key_disconnect);
                    statusText.setTextColor(Color.parseColor("#ff756e"));
                    statusHintText.setText(R.string.mobile_key_disconnect_hint);

                    operateButton.setText(R.string.mobile_key_to_connect);
                    operateButton.setBackgroundResource(R.drawable.bt_connect_selector);

                    String disconnect=(String)msg.obj;
                    if (context != null && !TextUtils.isEmpty(disconnect)) {
                        Toast.makeText(context, disconnect, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    connectProgressDialog.cancel();
                    statusImage.setBackgroundResource(R.drawable.pic_disconnect);
                    statusText.setText(R.string.mobile_key_no_connection);
                    statusText.setTextColor(Color.parseColor("#ff756e"));
                    statusHintText.setText(R.string.mobile_key_disconnect_hint);

                    operateButton.setText(R.string.mobile_key_to_connect);
                    operateButton.setBackgroundResource(R.drawable.bt_connect_selector);

                    String connectFail=(String)msg.obj;
                    if (context != null && !TextUtils.isEmpty(connectFail)) {
                        Toast.makeText(context, connectFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 10://二维码已经过期
                    connectProgressDialog.cancel();
                    String qrcodeFail=(String)msg.obj;
                    if (context != null && !TextUtils.isEmpty(qrcodeFail)) {
                        Toast.makeText(context, qrcodeFail, Toast.LENGTH_SHORT).show();
                    }
                    // The activity is finished only while the fragment is still attached to it.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The status flag is set before the worker is requested. Because both branches go through
     * runInBackground, a click while a worker runs changes the flag but starts nothing.
     */
    private void toggleConnection() {
        if (!keyNetManager.isConnected()) {
            keyNetManager.setStatusFlag(false);
            connectWithProgress();
        } else {
            keyNetManager.setStatusFlag(true);
            disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_operate) {
            toggleConnection();
            return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.fragment_mobile_key, null);
        // Must run before initConnection, which reads qrcodeUrl. If reading the intent throws,
        // the activity is finished.
        readQrcode();
        bindViews(rootView);
        bindClickListener();
        initConnection();
        return rootView;
    }

    /**
     * Created in initConnection and cancelled in onDestroyView, which stops status posts once the
     * views are gone.
     */
    Timer pollTimer = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stays null if onCreateView never reached initConnection.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreateView. When already
        // connected, this only redraws the connected state.
        connectWithProgress();
    }
}
