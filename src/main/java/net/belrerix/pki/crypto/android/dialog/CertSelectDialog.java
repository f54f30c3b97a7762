/*
 * Shows a modal list of certificates and reports the user's pick to a thread waiting on a shared
 * lock object. Picking a row or pressing cancel stores the choice, frees every certificate not
 * chosen, closes the dialog and wakes the waiter with notifyAll. The waiter then reads
 * getSelectedCert, where null means cancelled.
 */
package net.belrerix.pki.crypto.android.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.adapter.SelectCertAdapter;
import net.belrerix.pki.crypto.android.res.AppResources;

public class CertSelectDialog extends OverlayDialog {
   private Context context;
   private List<Certificate> certificates;
   private SelectCertAdapter adapter;
   private ListView listView;
   private Button cancelButton;
   /**
    * Monitor supplied by the caller. It is expected to be waiting on it, and it is only notified
    * here.
    */
   private final Object lock;
   private Certificate selectedCert;

   public CertSelectDialog(Context context, List<Certificate> certList, Object slt) {
      super(context, AppResources.StyleRes.belrerix_passwordDialog);
      this.context = context;
      this.certificates = certList;
      this.lock = slt;
      initViews();
   }

   /**
    * Frees every certificate except the one at index. Passing -1 matches none, so all of them are
    * freed. The chosen certificate stays alive for the caller.
    */
   private void freeOtherCerts(int index) {
      for (int i = 0; i < certificates.size(); i++) {
         if (i != index) {
            Certificate otherCert = certificates.get(i);
            otherCert.free();
         }
      }
   }

   public void initViews() {
      setContentView(AppResources.Layout.interface_select_cert_dialog);
      // Not cancelable, so the only ways out are a row click or the cancel button, both of which
      // notify the lock. Dismissing it any other way would leave the waiter blocked.
      setCancelable(false);
      getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
      listView = findViewById(AppResources.Id.select_cert_listview);
      cancelButton = findViewById(AppResources.Id.btn_interface_dialog_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // selectedCert is set before notifyAll, so the woken thread sees the final value.
            selectedCert = null;
            freeOtherCerts(-1);
            CertSelectDialog.this.cancel();
            synchronized (lock) {
               lock.notifyAll();
            }
         }
      });

      adapter = new SelectCertAdapter(getContext(), certificates);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedCert = certificates.get(i);
            freeOtherCerts(i);
            CertSelectDialog.this.cancel();
            synchronized (lock) {
               lock.notifyAll();
            }
         }
      });

      // Needed when the dialog is built from a non-Activity context.
      applyWindowType(context);
   }

   public Certificate getSelectedCert() {
      return selectedCert;
   }
}
