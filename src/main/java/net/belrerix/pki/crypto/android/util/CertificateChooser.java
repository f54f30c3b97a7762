package net.belrerix.pki.crypto.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.dialog.CertSelectDialog;

public class CertificateChooser {
    public CertificateChooser(Context context, List<Certificate> certs) {
        this.context = context;
        certificates = certs;
    }

    /**
     * Blocks the calling thread while the dialog is shown on the main thread, so this must not be
     * called from the main thread.
     */
    public Certificate selectCertificate() throws PkiException {
        MainThreadGuard.ensureBackgroundThread();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog receives the same lock object this method waits on.
                dialog = new CertSelectDialog(context, certificates, lock);
                dialog.show();
            }
        });

        // Wait up to 60 seconds for the dialog to report a selection
        long deadline = System.currentTimeMillis() + 60000L;
        synchronized (lock) {
            try {
                long remaining = 60000L;
                do {
                    lock.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                } while (dialog == null && remaining > 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // Reached on selection or timeout, and returns whatever the dialog holds at that moment,
        // or null if no dialog was shown in time.
        if (dialog == null) {
            return null;
        }
        return dialog.getSelectedCert();
    }

    Context context;
    List<Certificate> certificates;
    final Object lock = new Object();
    volatile CertSelectDialog dialog;
}
