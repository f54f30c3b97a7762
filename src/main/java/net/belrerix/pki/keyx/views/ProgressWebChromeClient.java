/*
 * Shows page-load progress on a progress bar and answers file upload requests from the page. Each
 * chooser entry point stores the page's callback in its own field, then launches the same system
 * picker through the fragment. The getters and setters let the result handler reach the callback
 * that is still waiting.
 */
package net.belrerix.pki.keyx.views;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page load progress and opens a file chooser for upload fields. The picked file comes
 * back to the fragment's onActivityResult under request code 100, which hands it to the stored
 * callback.
 */
public class ProgressWebChromeClient extends WebChromeClient {
    private final Fragment fragment;
    private final ProgressBar progressBar;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    public ProgressWebChromeClient(Fragment fragment, ProgressBar progressBar) {
        this.fragment = fragment;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The bar stays visible below 100 and is hidden at 100; a value of 40 shows it at 40
        // percent.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadMessageAboveL = filePathCallback;
        chooseFile();
        // Returning true tells the WebView that this client will answer through filePathCallback.
        return true;
    }

    /** Called instead of onShowFileChooser before Android 5. */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        uploadMessage = valueCallback;
        chooseFile();
    }

    private void chooseFile() {
        // GET_CONTENT with the OPENABLE category and any MIME type lists files from every provider
        // that can open a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // A null title leaves the chooser with its default title.
        fragment.startActivityForResult(Intent.createChooser(intent, null), 100);
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public ValueCallback<Uri[]> getUploadMessageAboveL() {
        return uploadMessageAboveL;
    }

    public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
        this.uploadMessageAboveL = uploadMessageAboveL;
    }
}
