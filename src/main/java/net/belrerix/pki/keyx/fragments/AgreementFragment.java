/*
 * Shows an agreement page in a WebView, taking its URL from the hosting activity's intent extra
 * agreement_url. When that extra is missing or empty, the activity is closed instead. Before
 * loading, two specific URLs are recorded in SettingStore as read: one as the privacy agreement
 * and one as the user agreement.
 */
package net.belrerix.pki.keyx.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.prefs.SettingStore;
import net.belrerix.pki.keyx.views.ProgressWebViewClient;

/**
 * 用户协议/隐私政策协议
 */
public class AgreementFragment extends BaseFragment {

    WebView webView;
    SettingStore agreementHelper;

    private void initProgressDialog() {
    }

    private void initWebView(View view) {

        webView = view.findViewById(R.id.webviewAgreement);
        // Removes the JavaScript bridge objects that some older WebView versions register by
        // default, so loaded pages cannot call them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new ProgressWebViewClient());
        // Stops the WebView from offering to store passwords typed into the page.
        webView.getSettings().setSavePassword(false);

        String agreementUrl = null;
        try {
            // A failure here is logged and leaves the URL null, which the emptiness check below
            // treats like a missing extra.
            agreementUrl = getActivity().getIntent().getStringExtra("agreement_url");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("AgreementFgm", e);
        }
        if (TextUtils.isEmpty(agreementUrl)) {
            getActivity().finish();
        } else {
            applyAgreementType(agreementUrl);
            webView.loadUrl(agreementUrl);
        }
    }

    private void applyAgreementType(String url) {
        agreementHelper = new SettingStore(getContext());
        // Matching is exact string equality, and any other URL marks nothing. The read flag is set
        // as soon as loading starts, not after the page has been shown.
        if (url.equals("http://www.vendor.example/weixin/agreement.html")) {
            agreementHelper.setReadPrivacyAgreement(true);
        } else if (url.equals("http://www.vendor.example/weixin/useragreement.html")) {
            agreementHelper.setReadUserAgreement(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(view);
        initProgressDialog();
    }

}
