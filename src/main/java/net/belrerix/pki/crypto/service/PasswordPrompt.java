/*
 * Asks for a password by showing a PasswordDialog on the main thread while blocking the calling
 * thread until the dialog releases a shared lock. Both methods post the dialog creation to the
 * main looper, wait on lock, and then read the password from the dialog that the posted task
 * stored in the dialog field. The dialog gets the same lock object, so it has to notify on lock
 * when input ends. The calling thread must not be the main thread, or the posted task could never
 * run while it waits.
 */
package net.belrerix.pki.crypto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.keyx.dialog.PasswordDialog;

public class  PasswordPrompt  {

    private PasswordDialog dialog;
    private Object lock = new Object();
    private Certificate certificate;
    private Context context;
    private Device2 device;

    public PasswordPrompt(Context ctx, Certificate cert,Device2 device){
        this.certificate=cert;
        this.context = ctx;
        this.device = device;
    }

    public String askCertificatePassword(){
        String prompt = context.getResources().getString(R.string.interface_input_password);
        try {
            // The prompt is built from certificate attribute 16; if the certificate is null or the
            // lookup throws, the generic prompt is kept.
            if(certificate != null){
                prompt = String.format(context.getResources().getString(R.string.interface_input_key_password),certificate.getAttribute(16));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        final String finalPrompt = prompt;

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog = new PasswordDialog(device,context, finalPrompt,lock);
                dialog.show();
            }
        });

        synchronized (lock){
            try{
                // Releases only when the dialog notifies on the shared lock.
                lock.wait();
            }catch (InterruptedException e){
                e.printStackTrace();
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and returns null instead of a password, so callers
                // must handle null.
                return null;
            }
        }
        return dialog.getPassword();
    }

    public String askPassword(String prompt){
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog = new PasswordDialog(device,context, prompt,lock);
                dialog.show();
            }
        });

        synchronized (lock){
            try{
                lock.wait();
            }catch (InterruptedException e){
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return dialog.getPassword();
    }
}
