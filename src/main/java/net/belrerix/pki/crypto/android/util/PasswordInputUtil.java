/*
 * Asks the user for a device password from a background thread. The dialog is created on the main
 * looper while the calling thread blocks on a lock it shares with the dialog. The wait ends when
 * that lock is notified or after 60 seconds, and the password is then read from the dialog.
 */
package net.belrerix.pki.crypto.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.dialog.PasswordInputDialog;
import net.belrerix.pki.crypto.android.res.AppResources;

public class PasswordInputUtil {
    private GeneralDevice device;
    private Certificate certificate;
    private PasswordInputDialog passwordDialog;
    /**
     * The calling thread waits on this monitor, and the same object is handed to the dialog.
     */
    private final Object lock = new Object();
    private Context context;

    public PasswordInputUtil(Context context, Certificate certificate, GeneralDevice device) {
        this.certificate = certificate;
        this.context = context;
        this.device = device;
    }

    private void showPasswordInputDialog(final Context context, final String pwdTitle,
            final Object lock) {
        passwordDialog = new PasswordInputDialog(device, context, pwdTitle, lock);

        passwordDialog.show();
    }

    public String inputPassword() throws PkiException {
        // The dialog is posted to the main thread, so waiting there would keep it from appearing
        // until the timeout.
        MainThreadGuard.ensureBackgroundThread();

        String pwdTitle = context.getResources().getString(
                AppResources.StringRes.interface_input_password);
        try {
            // With a certificate, the generic title is replaced by a key-specific one built from
            // one of its attributes. If that fails, the generic title stays.
            if (certificate != null) {
                pwdTitle = String.format(
                        context.getResources().getString(
                                AppResources.StringRes.interface_input_key_password),
                        certificate.getAttribute(16));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("PasswordInputUtil", e);
        }

        final String finalPwdTitle = pwdTitle;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPasswordInputDialog(context, finalPwdTitle, lock);
            }
        });
        // 等待对话框输入，最长60秒
        synchronized (lock) {
            try {
                lock.wait(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil2.logThrowable("PasswordInputUtil", e);
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // No dialog yet when the wait timed out before the main thread showed it.
        if (passwordDialog == null) {
            return null;
        }
        return passwordDialog.getPassword();
    }
}
