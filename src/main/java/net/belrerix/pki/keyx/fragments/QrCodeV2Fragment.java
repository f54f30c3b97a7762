/*
 * Returns a QR code's text to the host activity, reading it either from the live camera preview or
 * from an image file picked in FileListActivity. Both paths end in finishWithResult, which sets
 * RESULT_OK with the text under the "qrcode_result" extra, the same key QrCodeSignFragment reads,
 * and then finishes the activity. Scanning starts only when camera permission is held. A
 * permission result becomes handler message 1, which starts scanning, or message 2, which shows a
 * failure toast. The camera is stopped in onPause and restarted in onResume.
 */
package net.belrerix.pki.keyx.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.FileListActivity;
import net.belrerix.pki.keyx.error.QrCodeDecoder;
import net.belrerix.pki.keyx.prefs.SettingStore;

public class QrCodeV2Fragment extends BaseFragment implements QRCodeView.Delegate {

    /* Controls */
    private ZXingView scanView;
    private Button selectImageButton;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    startScan();
                    break;
                }

                case 2: {
                    Toast.makeText(getContext(), R.string.camera_permission_fail, Toast.LENGTH_SHORT).show();
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Only paths ending in .png, .jpg, .jpeg, .gif or .bmp, in any letter case, are decoded. For
     * example, /x/A.JPG passes after lowercasing, while /x/a.webp gets the format toast. The
     * bitmap is recycled once QrCodeDecoder returns, because only the text is kept. An empty or
     * null result shows the qrcode_spot_fail toast and leaves the activity open.
     */
    private void decodeImageFile(Uri uri){
        Context context = getContext();
        String strImagePath =uri.getPath();
        if (!strImagePath.toLowerCase().endsWith(".png") && !strImagePath.toLowerCase().endsWith(".jpg")
                && !strImagePath.toLowerCase().endsWith(".jpeg") && !strImagePath.toLowerCase().endsWith(".gif")
                && !strImagePath.toLowerCase().endsWith(".bmp")) {
            Toast.makeText(context,R.string.qrcode_file_format_error,Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        String result = QrCodeDecoder.decodeQrCode(bitmap);
        if(bitmap!=null){
            bitmap.recycle();
        }
        if(!TextUtils.isEmpty(result)){
            finishWithResult(result);
        }else{
            Toast.makeText(context,R.string.qrcode_spot_fail,Toast.LENGTH_LONG).show();
        }
    }

    private void initViews(View view) {
        scanView = view.findViewById(R.id.zXingView);
        selectImageButton = view.findViewById(R.id.btnSelectImage);
    }

    private void bindListeners() {
        scanView.setDelegate(this);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if(context!=null){
                    Intent intent = new Intent();
                    intent.setClass(context, FileListActivity.class);
                    // Request code 9 is matched in onActivityResult, which passes the returned URI
                    // to decodeImageFile.
                    startActivityForResult(intent, 9);
                }
            }
        });
    }

    public void startScan() {
        scanView.startSpotAndShowRect();
    }

    /**
     * setResult runs before finish so that the caller receives the text. Text that starts with the
     * checked prefix is also stored through SettingStore.setLastSelfServiceUrl.
     */
    public void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("qrcode_result", result);
        getActivity().setResult(Activity.RESULT_OK, intent);

        if(result.startsWith("netcaselfservice://")) {
            SettingStore settingStore = new SettingStore(getContext());
            settingStore.setLastSelfServiceUrl(result);
        }

        getActivity().finish();
    }

    /**
     * Below API 23 permissions are granted at install, so no runtime check is made.
     */
    public boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below API M, where hasCameraPermission already returns true. The 2 passed here
     * is the request code checked in onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String message = "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u76f8\u673a\u6743\u9650\u8fdb\u884c\u626b\u7801";
            showPermissionRationale(message, 2, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK && 9 == requestCode){
            decodeImageFile(data.getData());
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code_v2, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (scanView != null) {
            scanView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Counts as granted only when the request code is 2 and the first result equals
        // PERMISSION_GRANTED (0). Any other outcome, including an empty result array, posts
        // message 2.
        if (requestCode == 2 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == 0) {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restart the camera that onPause stopped.
        if (scanView != null && hasCameraPermission()) {
            // Also runs on the first resume after onViewCreated has started scanning.
            startScan();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        finishWithResult(result);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views and the delegate are bound before scanning, because startScan uses scanView and
        // scan results come back through the delegate set in bindListeners.
        initViews(view);
        bindListeners();

        if (hasCameraPermission()) {
            startScan();
        } else {
            requestCameraPermission();
        }
    }

}
