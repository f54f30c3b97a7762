/*
 * Adapter that lists one row per device, showing its serial and type name together with a nested
 * CertCardAdapter of that device's certificates. Each row has a button that opens a PIN dialog.
 * The dialog's OK runs ChangePasswordTask, which validates the entered PINs and calls verifyPin
 * and then changePin off the main thread. It then shows the result and, when backup is chosen,
 * hands the serial and new PIN to the BackupCallback.
 */
package net.belrerix.pki.keyx.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.BelrerixCert;
import net.belrerix.pki.keyx.dialog.PinDialog;
import net.belrerix.pki.keyx.dialog.PinDialogListener;
import net.belrerix.pki.keyx.fragments.BackupCallback;
import net.belrerix.pki.keyx.views.CertDisplayListView;

public class CertListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Device2> certGroups = new ArrayList<>();
    private BackupCallback callback;

    /**
     * Groups are copied before the context is stored; a null list leaves the adapter empty.
     */
    public CertListAdapter(ArrayList<Device2> certGroups, Context context) {
        this.setCertGroups(certGroups);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Any exception stops the conversion and returns the certificates converted before it,
     * possibly none.
     */
    private ArrayList<BelrerixCert> toBelrerixCerts(Device2 certGroup) {
        ArrayList<BelrerixCert> certs = new ArrayList<>();
        try {
            for (Certificate it : certGroup.getAllCerts()) {
                BelrerixCert belrerixCert = new BelrerixCert(it);
                certs.add(belrerixCert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs;
    }

    public void setCertGroups(ArrayList<Device2> groups) {
        // Null is ignored and the current groups remain; otherwise the adapter's list is replaced
        // by a copy.
        if (groups == null) {
            return;
        }
        this.certGroups.clear();
        this.certGroups.addAll(groups);
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        if (certGroups == null) {
            return 0;
        }
        return certGroups.size();
    }

    @Override
    public Object getItem(int position) {
        if (certGroups == null) {
            return null;
        }
        if (position >= certGroups.size()) {
            return null;
        }
        return certGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Device2 certGroup = (Device2) this.getItem(position);

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             convertView = inflater.inflate(R.layout.device_cert_listview, null);
        }
        TextView deviceSn = convertView.findViewById(R.id.device_cert_list_view_device_sn);
        TextView deviceLabel = convertView.findViewById(R.id.device_cert_list_view_device_label);
        // Texts are cleared first so a recycled row never keeps the previous device's serial or
        // label if the getters throw.
        deviceSn.setText("");
        deviceLabel.setText("");
        try {
            deviceSn.setText("序列号:" + certGroup.getId());
            deviceLabel.setText(certGroup.getTypeName());
        }catch (Exception e) {
            e.printStackTrace();
        }

        CertDisplayListView certListItemsview = convertView.findViewById(R.id.device_cert_list_view_item_certs_items);
        if(certListItemsview == null) {
            return convertView;
        }

        Button changeDevicePassword = convertView.findViewById(R.id.btn_device_modify_pwd);


        configButton(changeDevicePassword, position);
        // A new CertCardAdapter is built on every getView, so the nested list always reflects
        // getAllCerts at bind time.
        ArrayList<BelrerixCert> certSNs = toBelrerixCerts(certGroup);
        CertCardAdapter itemsViewAdapter = new CertCardAdapter(certSNs, this.context);
        certListItemsview.setAdapter(itemsViewAdapter);
        certListItemsview.setVisibility(View.VISIBLE);
        certListItemsview.setOnItemClickListener(itemsViewAdapter);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void configButton(final Button button, int position) {
        // The position is stored as the button's tag and read back at click time, so a recycled
        // row's button acts on the position it was last bound to.
        button.setTag(position);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (int) v.getTag();
                PinDialog pinDialog = new PinDialog(context);
                pinDialog.setListener(new PinDialogListener() {
                    @Override
                    public void onCancel(PinDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onOk(PinDialog dialog) {
                        // The group is looked up by position when OK is pressed, using the current
                        // certGroups list.
                        new ChangePasswordTask(dialog, certGroups.get(position)).execute();
                    }
                });
                pinDialog.show();
            }
        });
    }

    /**
     * onPreExecute shows the dialog's progress, doInBackground validates and changes the PIN, and
     * onPostExecute hides progress and reports the returned message. success and newPassword carry
     * the outcome between the two.
     */
    class ChangePasswordTask extends AsyncTask<String, Integer, String> {
        private boolean success = false;
        private final PinDialog dialog;
        private final Device2 certGroup;
        private String newPassword = "";

        public ChangePasswordTask(PinDialog dialog, Device2 certGroup) {
            this.dialog = dialog;
            this.certGroup = certGroup;
        }

        protected String changePassword(String... params) {
            final String mOldPin = dialog.getOldPwd();
            final String mNewPin = dialog.getNewPwd();
            final String mNewPinConfirm = dialog.getNewPwdConfirm();

            this.success = false;
            try {
                // The double negation means this returns when the old PIN is empty.
                if (!TextUtils.isEmpty(mOldPin) == false) {
                    return "原密码为空";
                }
                // Length is checked before the emptiness test. For example, "12345" is rejected
                // here, and a null new PIN throws and is reported by the outer catch.
                if (mNewPin.length() < 6) {
                    return "新密码长度小于6";
                }
                if (TextUtils.isEmpty(mNewPin) || !mNewPin.equals(mNewPinConfirm)) {
                    return "两次输入的新密码不一致或为空！";
                }
                // The old PIN is verified before changePin is tried. On a wrong PIN, the remaining
                // retry count is added to the message.
                if (certGroup.verifyPin(mOldPin)) {
                    if (certGroup.changePin(mOldPin, mNewPin)) {
                        success = true;
                        newPassword = mNewPin;
                        return "修改密码成功！";
                    } else {
                        return "修改密码失败！原密码错误";
                    }
                } else {
                    String leftCount = "";
                    try {
                        int retryNum = certGroup.getPinRetryNumber();
                        // A positive count gives the "left count" text, zero gives the locked
                        // text, and a negative count adds nothing.
                        if (retryNum > 0) {
                            leftCount = String.format(context.getResources().getString(belrerix.secure.R.string.interface_pin_left_count), retryNum);
                        } else if (retryNum == 0) {
                            leftCount = String.format(context.getResources().getString(belrerix.secure.R.string.interface_pin_lock));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "修改密码失败,原因旧密码不正确！" + leftCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringBuffer strb = new StringBuffer("修改密码失败，错误信息为：");
                strb.append(e.getMessage());
                return strb.toString();
            }
        }

        protected void showResult(String result) {
            super.onPostExecute(result);
            dialog.hideProgress();
            if (success) {
                dialog.dismiss();
                try {
                    if (callback != null && dialog.isBackup()) {
                        String id = certGroup.getId();
                        // Keeps the part after the first "#". For example, "A#123" gives "123"; an
                        // id without "#" is used whole because indexOf returns -1.
                        String sn = id.substring(id.indexOf("#") + 1);
                        callback.backupPassword(sn, newPassword);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The result dialog is shown whether or not the change succeeded.
            new AlertDialog.Builder(context, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("提示").setMessage(result).setPositiveButton("确定", null).show();
        }

        @Override
        protected String doInBackground(String... params) {
            return changePassword(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.showProgress();
        }
    }

}
