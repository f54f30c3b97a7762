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
        synchronized (lock) {
            try {
                lock.wait(60000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached on selection, timeout or interrupt alike, and returns whatever the dialog holds
        // at that moment.
        return dialog.getSelectedCert();
    }

    Context context;
    List<Certificate> certificates;
    final Object lock = new Object();
    CertSelectDialog dialog;
}
