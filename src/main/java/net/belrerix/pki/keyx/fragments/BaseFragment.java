/*
 * Gives fragments shared helpers for a progress dialog, toasts, runtime permission prompts and the
 * application's crypto service. The progress dialog is only created in onViewCreated, so
 * showProgressDialog and dismissProgressDialog depend on that having run. Those two, like
 * showToast, post their work to the activity's UI thread and do nothing while getActivity()
 * returns null. showPermissionRationale either hands off to the system permission request or, on
 * refusal, passes an all-denied result straight to onRequestPermissionsResult, so subclasses
 * handle both outcomes in one place.
 */
package net.belrerix.pki.keyx.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;

public class BaseFragment extends Fragment {

    /**
     * One dialog is reused by every show call; it stays null until initProgressDialog runs from
     * onViewCreated.
     */
    ProgressDialog progressDialog;

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this.getContext());
    }

    private static void showToastMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The isShowing check makes dismissing a dialog that is not on screen a no-op.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        progressDialog.show();
    }

    /**
     * 在 Android 6.0+ 设备上说明并请求权限
     */
    public void showPermissionRationale(String message, final int requestCode, final String... permissions) {
        // Android 6.0 以下版本不需要运行时权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Not cancelable, so the user must press one of the two buttons, and each button ends in
        // exactly one permission result for requestCode.
        new AlertDialog.Builder(this.getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(
                        R.string.tips_agree,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The system answers through this fragment's
                                // onRequestPermissionsResult with the same requestCode.
                                requestPermissions(permissions, requestCode);
                            }
                        })
                .setNegativeButton(
                        R.string.tips_disagree,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //用户拒绝，按全部拒绝回调
                                int[] grantResults = new int[permissions.length];
                                // For two requested permissions the array becomes
                                // {PERMISSION_DENIED, PERMISSION_DENIED}, matching permissions
                                // index by index, as a system result would.
                                for (int i = 0; i < permissions.length; i++) {
                                    grantResults[i] = PackageManager.PERMISSION_DENIED;
                                }
                                onRequestPermissionsResult(requestCode, permissions, grantResults);
                            }
                        })
                .show();
    }

    public void showProgressDialog(boolean cancelable) {
        Activity activity = getActivity();
        if (activity != null) {
            // The dialog is set up and shown on the UI thread so callers on worker threads can use it.
            // While the fragment is detached nothing is shown.
            activity.runOnUiThread(() -> {
                // A dialog already on screen is closed first, so a repeat call applies the new
                // cancelable flag and text before showing again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.setCancelable(cancelable);
                progressDialog.setTitle(R.string.dialog_tips);
                progressDialog.setMessage(activity.getResources().getString(R.string.dialog_operating));
                showProgress();
            });
        }
    }

    public boolean hasPermission(String permission) {
        // ContextCompat lets the same check run below Android 6.0, where permissions granted at
        // install report PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Provider getService() {
        // Every fragment gets the crypto service held by the application instance rather than
        // creating its own.
        return BelrerixApplication.getInstance().getCryptoService();
    }

    public void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showToastMessage(activity, message));
        }
    }

    public void dismissProgressDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> dismissProgress());
        }
    }

    public void finishActivity() {
        // Finishing is skipped while the fragment is detached.
        if (this.getActivity() == null) return;
        this.getActivity().finish();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is built here, once the fragment has a view and a context.
        initProgressDialog();
    }
}
