/*
 * QrcodeParser routes a scanned QR string for a host fragment. Device-configuration strings go to
 * QrCodeConfigHandler. Other strings are handled as URIs, and the scheme picks one of four paths:
 * pass the text after "://" to a listener, start a QR login through the login SDK, open
 * WebViewActivity, or fire an ACTION_VIEW intent. Outcomes appear as host toasts, and any
 * exception shows the not-supported string.
 */
package net.belrerix.pki.keyx.connection;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import net.belrerix.loginsdk.login.LoginClient;
import net.belrerix.loginsdk.login.LoginClientFactory;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.WebViewActivity;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.fragments.BackupCallback;
import net.belrerix.pki.keyx.fragments.BaseFragment;
import net.belrerix.pki.keyx.sign.SignService;

/**
 * Class description：二维码解析
 */
public class QrcodeParser {

    private final BaseFragment host;

    public QrcodeParser(BaseFragment host) {
        this.host = host;
    }

    /**
     * 获取Fragment所在activity的资源
     */
    private Resources getHostResources() {
        return host.getResources();
    }

    private void launchIntent(Intent intent) {
        host.startActivity(intent);
    }

    //启动登录SDK
    private void startLoginSdk(String qrcode) {
        SignService service = SignService.getInstance(host.getActivity());
        LoginClientFactory.getClient().startQrLogin(this.host.getActivity(), qrcode, service, new LoginClient.ResultCallback() {
            @Override
            public void onResult(Integer type, Integer progress, String message) {
                AppLog.logError("xxx", "code: " + progress + ", message: " + message);
                // For type 1 or 2, a progress other than 1 shows the message and returns, while
                // progress 1 breaks out and also shows it. So type 2 with progress 1 still gives a
                // toast, and any other type shows nothing.
                switch (type) {
                    case 1:
                        if (progress != 1) {
                            showMessage(message);
                            return;
                        }
                        break;
                    case 2:
                        if (progress != 1) {
                            showMessage(message);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                showMessage(message);
            }
        });
    }

    private void showMessage(String message) {
        host.showToast(message);
    }

    /**
     * 工具-二维码识别
     */
    public void handleQrcode(String qrcode) {
        try {
            QrCodeConfigHandler handler = QrCodeConfigHandler.getInstance();
            // Configuration strings are checked first and return early, so they are never parsed
            // as URIs.
            if (handler.isValidConfig(qrcode)) {
                boolean success = handler.parseQrCode(qrcode);
                showMessage(success ? "设备信息配置成功" : handler.getErrorMessage());
                return;
            }
            Uri uri = Uri.parse(qrcode);
            // A string without a scheme, such as "abc", yields null, so the equalsIgnoreCase call
            // below throws and the catch shows the not-supported message.
            String scheme = uri.getScheme();
            // Without "://" indexOf gives -1, so substring starts at index 2; for example, "ab:cd"
            // yields ":cd".
            String content = qrcode.substring(qrcode.indexOf("://") + 3);
            AppLog.logError("QrcodeParseManager", "qrcode: " + qrcode);
            if (scheme.equalsIgnoreCase("netcack")) {
                // With no listener set, the scanned content is dropped without any message.
                if (listener != null) {
                    listener.onQrCodeScanned(content);
                }
            } else if (scheme.equalsIgnoreCase("netcaas")) {
                startLoginSdk(content);
            } else {
                Intent intent;
                if (scheme.equalsIgnoreCase("netcaselfservice")) {
                    intent = new Intent();
                    intent.setClass(host.getActivity(), WebViewActivity.class);
                    intent.putExtra("self_service", "https://selfservice.example/um/index.html");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                launchIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getHostResources().getString(R.string.tools_qrcode_not_support));
        }
    }

    /**
     * Set through setListener and may stay null, which handleQrcode checks before use.
     */
    private BackupCallback listener;

    public void setListener(BackupCallback listener) {
        this.listener = listener;
    }
}
