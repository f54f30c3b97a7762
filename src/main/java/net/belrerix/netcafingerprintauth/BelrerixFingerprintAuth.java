/*
 * Checks whether the device supports fingerprint authentication and, if it does, shows a
 * FingerprintAuthFragment for a QR code string. startFingerprintAuth stores the string and posts
 * the check to the main thread. The result comes back as a message to the same main-looper
 * handler. That handler either shows the fragment or, when the activity implements AuthCallback,
 * reports that fingerprints are not supported. The singleton holds the activity weakly, and
 * release clears it and dismisses any fragment so that a later newInstance builds a fresh object.
 */
package net.belrerix.netcafingerprintauth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;

import net.belrerix.netcafingerprintauth.util.FingerprintSupport;
import net.belrerix.netcafingerprintauth.bean.QRCode;
import net.belrerix.netcafingerprintauth.fragment.FingerprintAuthFragment;

public class BelrerixFingerprintAuth {

    private static final int DEVICE_SUPPORT = 1;
    private static final int DEVICE_NO_SUPPORT = 2;

    private static BelrerixFingerprintAuth sInstance;
    private String qrCode;
    private WeakReference<AppCompatActivity> mActivityRefer;
    private FingerprintAuthFragment fragment;
    /**
     * Bound to the main looper, so showing the fragment and calling callbacks happen on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEVICE_SUPPORT:
                    fragment = FingerprintAuthFragment.newInstance(qrCode);
                    fragment.show(mActivityRefer.get().getSupportFragmentManager(), "FingerprintAuthFragment");
                    break;
                case DEVICE_NO_SUPPORT:
                    // instanceof is false for a cleared reference, so a collected activity gets no
                    // callback.
                    if (mActivityRefer.get() instanceof AuthCallback) {
                        ((AuthCallback) mActivityRefer.get()).onCheckFingerprintSupport(false, (String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BelrerixFingerprintAuth(AppCompatActivity activity) {
        mActivityRefer = new WeakReference<>(activity);
    }

    /**
     * Returns any existing instance unchanged, ignoring the given activity until release clears
     * the singleton.
     */
    public static BelrerixFingerprintAuth newInstance(AppCompatActivity activity) {
        if (sInstance == null) {
            sInstance = new BelrerixFingerprintAuth(activity);
        }
        return sInstance;
    }

    /**
     * Only reports whether the string parses into a non-null QRCode. No field inside it is
     * checked.
     */
    public boolean isQrCodeSupport(String qrCode) {
        QRCode bean;
        try {
            bean = JSON.parseObject(qrCode, QRCode.class);
        } catch (Exception e) {
            return false;
        }
        return bean != null;
    }

    /**
     * Clears the activity reference and the singleton so the next newInstance starts over, and
     * always returns true.
     */
    public boolean release() {
        mActivityRefer.clear();
        mActivityRefer = null;
        if (fragment != null) {
            fragment.dismiss();
        }
        fragment = null;
        sInstance = null;
        return true;
    }

    public void startFingerprintAuth(String json) {
        qrCode = json;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                try {
                    // An exception from the support check leads to DEVICE_NO_SUPPORT with the
                    // exception message as text. A plain false result sends no text, so msg.obj
                    // stays null.
                    msg.what = FingerprintSupport.checkFingerprintAvailable(mActivityRefer.get()) ? DEVICE_SUPPORT : DEVICE_NO_SUPPORT;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = DEVICE_NO_SUPPORT;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                handler.sendMessage(msg);
            }
        });

    }

}
