package net.belrerix.pki.keyx.views;

import android.webkit.WebViewClient;

/**
 * Keeps every page the user follows inside the WebView.
 */
public class ProgressWebViewClient extends WebViewClient {
}
