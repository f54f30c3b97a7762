/*
 * Shows a password dialog on the main thread and blocks the calling thread until the dialog
 * signals a shared lock, then returns the entered password and a flag as a PasswordResult.
 * requestPassword builds the prompt text, posts the dialog's creation to the main looper and then
 * waits on lock; CheckPasswordDialog is given the same lock object, so it has to notify it when
 * finished. Calling it from the main thread would block the very thread that must show the dialog.
 */
package net.belrerix.pki.keyx.error;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.dialog.CheckPasswordDialog;

public class PasswordPrompt {

    private Certificate certificate;
    /**
     * Monitor shared with the dialog: requestPassword waits on it, and the dialog receives it so
     * it can wake the caller.
     */
    private Object lock = new Object();
    private CheckPasswordDialog dialog;
    private Device2 device;
    private Context context;
    public PasswordPrompt (Context context, Certificate cert,Device2 device){
        this.certificate = cert;
        this.context = context;
        this.device = device;
    }

    public PasswordResult requestPassword() {
        // The set-password text is the default; with a certificate, the key-password format string
        // is filled with the certificate's attribute 16 instead, and any failure while doing so
        // keeps the default.
        String message = context.getResources().getString(R.string.interface_set_password);
        try {
            if (certificate != null) {
                message = String.format(context.getResources().getString(belrerix.secure.R.string.interface_input_key_password),certificate.getAttribute(16));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String msg = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog = new CheckPasswordDialog(device,context, msg, lock);
                dialog.show();
            }
        });
        // Block the calling thread until the dialog releases the lock
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                // On interrupt the interrupt flag is restored and a result with a null password
                // and remember false is returned, without reading the dialog.
                return new PasswordResult(null, false);
            }
        }
        // The remember flag comes from the dialog's isBackup value.
        return new PasswordResult(dialog.getPassword(), dialog.isBackup());
    }



    public class PasswordResult {
        String password;
        boolean remember;

        public PasswordResult (String password, boolean remember){
            setRemember(remember);
            setPassword(password);
        }

        public void setPassword (String password){
            this.password = password;
        }

        public void setRemember (boolean remember){
            this.remember = remember;
        }

        public boolean isRemember (){
            return this.remember;
        }

        public String getPassword (){
            return this.password;
        }
    }

}
