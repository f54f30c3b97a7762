/*
 * Runs one fingerprint registration or login inside a bottom-anchored dialog. onCreateView
 * inflates the layout, binds the views and calls initAuth, which parses the qr_code argument and
 * posts SOTER initialization to the main thread. The init callback sends message 3 or 4 to the
 * handler, and that choice decides which authenticator runs. The authenticator reports back
 * through onHint and onProgress, which swap the fingerprint and loading panels, and through
 * onResult, which sends message 5 or 6 so the handler notifies the host's AuthCallback and
 * dismisses the dialog. The host activity must implement AuthCallback, because the handler calls
 * callback without a null check.
 */
package net.belrerix.netcafingerprintauth.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessNoExtResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessResultBase;

import net.belrerix.netcafingerprintauth.AuthCallback;
import net.belrerix.netcafingerprintauth.R;
import net.belrerix.netcafingerprintauth.callback.AuthListener;
import net.belrerix.netcafingerprintauth.callback.FingerprintAuthenticator;
import net.belrerix.netcafingerprintauth.callback.fingerprint.FingerprintAuthenticatorImpl;
import net.belrerix.netcafingerprintauth.bean.QRCode;
import net.belrerix.netcafingerprintauth.util.FingerprintSupport;

/**
 * Bottom dialog that parses a QR JSON argument and initializes SOTER. It then runs
 * the SOTER FingerprintAuthenticator if initialization succeeded, or FingerprintAuthenticatorImpl if it failed.
 * Flow results come back through AuthListener.
 */
public class FingerprintAuthFragment extends DialogFragment implements AuthListener {

    /**
     * Inflated in onCreateView; bindViews reads every child view from it, so it must be set first.
     */
    private View rootView;
    private LinearLayout fingerprintPanel;
    private RelativeLayout loadingPanel;
    private TextView loadingTips;
    private TextView operaTips;
    private TextView cancelButton;
    /**
     * Taken from getContext in onCreateView and passed to SOTER init and to both authenticator
     * constructors.
     */
    private Context context;
    private Handler handler;
    /**
     * Set by initAuth and read by the start methods, which run only after SOTER init reports back.
     */
    private QRCode qrCode;
    /**
     * Assigned in onAttach only when the host context implements AuthCallback; otherwise it stays
     * null.
     */
    private AuthCallback callback;
    /**
     * Null until message 3 or 4 arrives, hence the null checks before cancel in the cancel button
     * and in onCancel.
     */
    private FingerprintAuthenticator authFlow;


    public FingerprintAuthFragment() {
        // Bound to the main looper, so results posted from any thread reach the views and the
        // callback on the UI thread. Codes 3 and 4 come from initAuth; codes 5 and 6 come from
        // onResult.
        handler = new Handler(Looper.getMainLooper()) {
            // Carries the same API 23 annotation as startRegisterFlow, which this override calls.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 认证成功
                    case 5:
                        // msg.obj is the string passed to onResult; the host is notified before
                        // the dialog closes.
                        callback.onFingerprintAuthSuccess((String) msg.obj);
                        // The dialog is closed only while it is still showing, so a result that
                        // arrives after the user closed it notifies the host without dismissing
                        // again.
                        if (getDialog() != null && getDialog().isShowing()) {
                            getDialog().dismiss();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(FingerprintAuthFragment.this);
                        }
                        break;
                    // 认证失败
                    case 6:
                        // Failures reach the host with code 0 and the message from onResult.
                        callback.onFingerprintAuthFail(0, (String) msg.obj);
                        if (getDialog() != null && getDialog().isShowing()) {
                            getDialog().dismiss();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(FingerprintAuthFragment.this);
                        }
                        break;
                    // SOTER初始化失败
                    case 4:
                        // SOTER init failed, so the flow falls back to
                        // FingerprintAuthenticatorImpl.
                        startRegisterFlow();
                        break;
                    // SOTER初始化成功
                    case 3:
                        // Despite its name, this runs the SOTER FingerprintAuthenticator for both registration and
                        // login.
                        startLoginFlow();
                        break;
                }
            }
        };
    }

    /**
     * Stores the raw QR JSON under the qr_code key that initAuth reads; the fragment must be built
     * this way, since initAuth calls getArguments without a null check.
     */
    public static FingerprintAuthFragment newInstance(String string) {
        Bundle args = new Bundle();
        args.putString("qr_code", string);
        FingerprintAuthFragment fragment = new FingerprintAuthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * SOTER初始化失败时的认证流程
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startRegisterFlow() {
        // Each call replaces authFlow, so cancel always reaches the most recently started flow.
        authFlow = new FingerprintAuthenticatorImpl(context);
        // o equal to 1 selects registration; every other value, including the 0 left by a missing
        // key, selects login.
        if (qrCode.getO() == 1) {
            authFlow.startRegister(this, qrCode);
        } else {
            authFlow.startLogin(this, qrCode);
        }
    }

    /**
     * SOTER初始化成功时的认证流程
     */
    private void startLoginFlow() {
        // Fully qualified because the FingerprintAuthenticator type from the callback package is
        // already imported under the same simple name.
        authFlow = new net.belrerix.netcafingerprintauth.auth.soter.FingerprintAuthenticator(context);
        if (qrCode.getO() == 1) {
            authFlow.startRegister(this, qrCode);
        } else {
            authFlow.startLogin(this, qrCode);
        }
    }


    /**
     * 绑定控件及按钮点击事件
     */
    public void bindViews() {
        // Must run after rootView is inflated; onCreateView calls it right after inflation.
        fingerprintPanel = (LinearLayout) rootView.findViewById(R.id.ll_auth_fingerprint);
        loadingPanel = (RelativeLayout) rootView.findViewById(R.id.rl_auth_loading);
        loadingTips = (TextView) rootView.findViewById(R.id.tv_auth_loading_tips);
        operaTips = (TextView) rootView.findViewById(R.id.tv_auth_opera_tips);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_auth_opera_cancle);
        // Cancel only forwards to the running flow and does not close the dialog itself; before a
        // flow exists it does nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authFlow != null) {
                    authFlow.cancel();
                }
            }
        });
    }

    /**
     * 业务逻辑处理结果
     */
    @Override
    public void onResult(boolean returnCode, String msg) {
        // Goes through the main-thread handler, so an authenticator may call this from any thread;
        // true becomes message 5 and false becomes message 6.
        Message message = handler.obtainMessage();
        message.what = returnCode ? 5 : 6;
        message.obj = msg;
        handler.sendMessage(message);
    }


    /**
     * 初始化认证
     */
    public void initAuth() {
        // fastjson maps the JSON keys onto QRCode's setters by name, and malformed JSON throws
        // here, inside onCreateView.
        String qr = getArguments().getString("qr_code");
        qrCode = JSON.parseObject(qr, QRCode.class);
        // Posting defers SOTER initialization to a later pass of the main thread instead of
        // running it inside onCreateView.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Obtained up front so the SOTER callback only has to set what and send it.
                final Message msg = handler.obtainMessage();
                FingerprintSupport.initSoter(context, new SoterProcessCallback() {
                    public void handleResult(@NonNull SoterProcessNoExtResult result) {
                        // errCode 0 means success and sends message 3 for the SOTER flow; any
                        // other code sends 4 for the fallback flow.
                        if (result.errCode == 0) {
                            msg.what = 3;
                        } else {
                            msg.what = 4;
                        }
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResult(@NonNull SoterProcessResultBase base) {

                        // The cast relies on SOTER delivering a SoterProcessNoExtResult here, the
                        // result type initSoter declares for its callback.
                        handleResult((SoterProcessNoExtResult) base);
                    }
                });

            }
        });
    }


    @Override
    public void onHint(boolean flag, String tips) {
        // true shows the fingerprint panel and sets the tips text; false switches to the loading
        // panel and leaves the text unchanged.
        if (flag) {
            // Visibility changes only when the panel is hidden, so repeated hints just update the
            // text.
            if (fingerprintPanel.getVisibility() == View.GONE) {
                fingerprintPanel.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
            }
            operaTips.setText(tips);
        } else {
            if (fingerprintPanel.getVisibility() == View.VISIBLE) {
                fingerprintPanel.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onProgress(boolean flag, String tips) {
        // Mirror of onHint: true shows the loading panel with tips, and false returns to
        // the fingerprint panel.
        if (flag) {
            if (loadingPanel.getVisibility() == View.GONE) {
                loadingPanel.setVisibility(View.VISIBLE);
                fingerprintPanel.setVisibility(View.GONE);
            }
            loadingTips.setText(tips);
        } else {
            if (loadingPanel.getVisibility() == View.VISIBLE) {
                loadingPanel.setVisibility(View.GONE);
                fingerprintPanel.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves callback null, and messages 5 and 6 would then fail when they call
        // it.
        if (context instanceof AuthCallback) {
            callback = (AuthCallback) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or another dialog cancel stops the running flow; touches outside cannot
        // cancel, because onStart turns that off.
        if (authFlow != null) {
            authFlow.cancel();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fingerprint_auth, container, false);

        // Captured before initAuth, which passes it on to SOTER.
        context = getContext();
        bindViews();
        initAuth();

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // With outside touches off, only the cancel button or a back press can end the flow early.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        // A transparent window background lets the layout's own background show.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the dialog to the bottom edge at full width and content height.
        params.gravity = Gravity.BOTTOM;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.horizontalMargin = 10f;

        window.setAttributes(params);
    }


}
