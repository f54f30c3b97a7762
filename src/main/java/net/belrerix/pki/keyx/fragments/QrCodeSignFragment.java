/*
 * Shows content to be signed and signs it with a certificate chosen by the provider's certificate
 * service. A signed-form string arrives from the launching intent's data or from a rescan result.
 * processSignedForm passes it to signer.init, then either asks for a password or calls
 * fetchSignData, whose executor calls requestSignContent and posts the outcome back. Worker
 * threads report only through postMessage, and the handler applies the codes: 3 shows the content,
 * 4 offers a reload, and 17 and 18 report the signing outcome. signer is created in onCreateView
 * and the views in onViewCreated, before the intent is handled.
 */
package net.belrerix.pki.keyx.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.PinVerifier;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.QrCodeActivity;
import net.belrerix.pki.keyx.dialog.InputDialog;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.IntentLauncher;

public class QrCodeSignFragment extends BaseFragment implements View.OnClickListener {

    Button rescanButton;
    Button loginButton;
    TextView dataText;
    ProgressBar loadingBar;

    /**
     * A single worker thread runs content fetches one at a time in submission order. shutdownNow
     * in onDestroy interrupts a running fetch and drops any queued ones.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    InputDialog passwordDialog;
    net.belrerix.pki.crypto.android.api.Provider signerProvider;
    net.belrerix.pki.crypto.android.api.PinVerifier signer;

    /**
     * Last password passed to fetchSignData, kept so the reload dialog can send it again.
     */
    String authPassword;
    Context context;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // setLoading(true) fades the bar to alpha 0 and then sets it GONE, so a visible bar is
            // hidden before any code is handled.
            if (loadingBar.getVisibility() == View.VISIBLE) {
                setLoading(true);
            }

            try {
                switch (msg.what) {
                    case 4: {
                        showLoadError(getActivity());
                        break;
                    }

                    case 3: {
                        // Code 3 carries the text returned by requestSignContent.
                        setLoading(true);
                        dataText.setText((String) msg.obj);
                        break;
                    }

                    case 17: { // success
                        // Code 17 is posted after signContent returns 0. The dialog's only action
                        // is the OK button.
                        final String url = (String) msg.obj;
                        AlertDialog dialog = new AlertDialog.Builder(getContext(),
                                belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle(R.string.dialog_tips)
                                .setMessage(R.string.qrcode_sign_success)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            // The activity is finished first. Then the url, if it
                                            // is non-empty, is passed to IntentLauncher, and any
                                            // exception from that call is only printed.
                                            activity.finish();
                                            try {
                                                if (!TextUtils.isEmpty(url)) {
                                                    IntentLauncher.launch(getActivity(), url);
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                        break;
                    }

                    case 18: { // error
                        String error = (String) msg.obj;
                        // Code 18 carries either a fixed failure text or an exception message,
                        // which may be null.
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The password is kept in authPassword so the reload dialog can send it again. A null argument
     * overwrites the stored value with null.
     */
    private void fetchSignData(String password) {
        this.authPassword = password;

        // The task reads the authPassword field when it runs, not the argument. Success posts code
        // 3 with the content, and any exception posts code 4 with a message built from the
        // exception.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = signer.requestSignContent(authPassword);
                    postMessage(3, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    postMessage(4, "\u8bf7\u6c42\u5185\u5bb9\u5931\u8d25\uff1a" + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the signed form from the launching intent's data URI. A missing URI throws
     * NullPointerException, which is logged through AppLog and ends the activity, and a
     * PkiException from processSignedForm is handled the same way.
     */
    public void handleIntentData() {
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        try {
            String message = intent.getData().toString();
            processSignedForm(message);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("QrCodeSignFragment", e);
            getActivity().finish();
        }
    }

    /**
     * Safe to call from any thread, because the message is processed by handleMessage on the
     * handler's looper.
     */
    public void postMessage(int code, Object what) {
        Message message = new Message();
        message.what = code;
        message.obj = what;
        handler.sendMessage(message);
    }

    /**
     * Shown for code 4. Back and outside touches cannot dismiss it. The retry button shows the
     * loading bar and fetches again, using the stored password when signer still reports that auth
     * is required and null otherwise. The cancel button only closes the dialog.
     */
    public void showLoadError(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.reloadDialog);

        builder.setCancelable(false);
        builder.setTitle("\u63d0\u793a");
        builder.setMessage("\u52a0\u8f7d\u5931\u8d25");
        builder.setPositiveButton("\u91cd\u65b0\u52a0\u8f7d", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setLoading(false);
                try {
                    if (signer.isAuthRequired()) {
                        fetchSignData(authPassword);
                    } else {
                        fetchSignData(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }

        });

        builder.setNegativeButton("\u53d6\u6d88", null);

        Dialog reloaddialog = builder.create();
        reloaddialog.show();
    }

    /**
     * Must run before processSignedForm, which shows passwordDialog and animates loadingBar. The
     * bar starts GONE, and submitting the password dialog makes it visible and starts the fetch
     * with the typed password.
     */
    public void initViews(View view) {
        loginButton = view.findViewById(R.id.btn_sign_login);
        loginButton.setOnClickListener(this);

        rescanButton = view.findViewById(R.id.btn_rescan);
        rescanButton.setOnClickListener(this);

        dataText = view.findViewById(R.id.tv_sign_data);

        loadingBar = view.findViewById(R.id.pb_loading);
        loadingBar.setVisibility(View.GONE);

        passwordDialog = new InputDialog(getActivity(), null);

        passwordDialog.setHint("\u8bf7\u8f93\u5165\u6821\u9a8c\u5bc6\u7801");
        passwordDialog.setListener(new InputDialog.InputListener() {

            @Override
            public void onInput(String password) {
                setLoading(false);
                fetchSignData(password);
            }

        });
    }

    /**
     * A null message is ignored. init must run before isAuthRequired, so the answer reflects
     * this message. When auth is required, the fetch waits for the password dialog callback.
     */
    public void processSignedForm(String message) throws PkiException {
        if (message != null) {
            signer.init(message);

            if (signer.isAuthRequired()) {
                passwordDialog.show();
            } else {
                // setLoading(false) brings the bar to alpha 1 and VISIBLE while the fetch runs.
                setLoading(false);
                fetchSignData(null);
            }
        }
    }

    /**
     * The loading argument is inverted for the bar. True fades it to alpha 0 and sets GONE when
     * the 200 ms animation ends, and false fades it to alpha 1 and sets VISIBLE.
     */
    public void setLoading(final boolean loading) {
        float alpha = loading ? 0.0f : 1.0f;
        loadingBar.animate().alpha(alpha).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingBar.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x1001 matches the request started by the rescan button. Only results starting with
        // "BelrerixSignedForm" are processed, and all others are dropped silently.
        if (requestCode == 0x1001 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String message = extras.getString("qrcode_result");
            if (message.startsWith("BelrerixSignedForm")) {
                try {
                    processSignedForm(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_rescan: {
                Intent intent = new Intent();
                intent.setClass(context, QrCodeActivity.class);
                startActivityForResult(intent, 0x1001);
                break;
            }

            // Each tap starts a new thread. A null certificate from selectSignCertificate is
            // turned into a PkiException, and signing passes null as the second argument. A return
            // of 0 posts code 17, and any other value or any exception posts code 18.
            case R.id.btn_sign_login: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            net.belrerix.pki.Certificate certificate = signerProvider.getCertificateService().selectSignCertificate();
                            if (certificate == null) {
                                throw new PkiException("\u6ca1\u6709\u627e\u5230\u5408\u9002\u7684\u8bc1\u4e66");
                            }

                            int result = signer.signContent(certificate, null);
                            if (result == 0) {
                                postMessage(17, null);
                            } else {
                                postMessage(18, "\u7b7e\u540d\u5931\u8d25");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            postMessage(18, e.getMessage());
                        }
                    }
                }).start();

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With attachToRoot false, the returned view is the inflated layout root, and the fragment
        // manager attaches it to the container.
        View view = inflater.inflate(R.layout.fragment_qrcode_sign, container, false);
        // Cached for the toasts and the rescan intent that are built later.
        context = getContext();

        // Provider type 2 is passed as given. If getPinVerifier throws, the error is printed and
        // signer stays null.
        signerProvider = net.belrerix.pki.crypto.android.api.ProviderFactory.createProvider(2);
        try {
            signer = signerProvider.getPinVerifier();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are set up before the intent is read, because handling the intent can show
        // passwordDialog or animate loadingBar.
        initViews(view);
        handleIntentData();
    }

}
