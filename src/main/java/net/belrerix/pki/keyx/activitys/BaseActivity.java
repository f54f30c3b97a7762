/*
 * Base for the app's screens. On create it colours the status bar, locks the screen to portrait
 * and builds a progress dialog. On resume it registers the activity with ActivityTracker, the
 * application's current-activity slot and the crypto service; on pause it clears those again, so
 * they hold the screen in front and null once it pauses. Subclasses also get helpers for swapping
 * fragments, short toasts, permission requests with a rationale dialog, permission checks and
 * access to the crypto service.
 */
package net.belrerix.pki.keyx.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import net.belrerix.pki.common.lifecycle.ActivityTracker;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;

import belrerix.secure.BelrerixPWDActivity;

public class BaseActivity extends BelrerixPWDActivity {

    ProgressDialog progressDialog;

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
    }


    /**
     * Skips the transaction when the fragment is already added, so a second call with the same
     * instance does nothing. The commit runs asynchronously, so the fragment is not attached when
     * this method returns.
     */
    public void replaceFragment(int viewId, Fragment fragment) {
        if (!fragment.isAdded()) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(viewId, fragment);
            transaction.commit();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a non-cancelable rationale dialog before the system prompt. Agreeing passes the
     * permissions to the platform request. Disagreeing calls onRequestPermissionsResult with a
     * PERMISSION_DENIED entry for each permission, so a subclass handles both outcomes in one
     * callback. Below Android M no dialog is shown and no result callback is made.
     */
    public void requestPermission(String message, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new AlertDialog.Builder(this, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.tips_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(permissions, requestCode);
                        }
                    }).setNegativeButton(R.string.tips_disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // refusing counts as every permission being denied
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = PackageManager.PERMISSION_DENIED;
                    }
                    onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }).show();
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this,
                permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Goes through the application singleton each time instead of keeping a reference in the
     * activity.
     */
    protected Provider getCryptoService() {
        return BelrerixApplication.getInstance().getCryptoService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window styling and orientation are wrapped together, so a failure in them is only logged
        // and createProgressDialog still runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                //取消透明状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //添加标记，代表要渲染状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
            }
            // Requested on every API level, outside the Lollipop check.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the paused screen from the tracker, the crypto service and the application
        // slot; the next resumed activity registers itself in onResume.
        ActivityTracker.getInstance().activityPaused(this);
        getCryptoService().attachActivity(null);
        BelrerixApplication.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().activityResumed();
        // Sets the application slot before attaching to the crypto service, the reverse of the
        // order in onPause.
        BelrerixApplication.getInstance().setCurrentActivity(this);
        getCryptoService().attachActivity(this);
    }
}
