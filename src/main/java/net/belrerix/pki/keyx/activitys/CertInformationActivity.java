/*
 * Shows the details of one certificate passed in through the intent and lets the user save or
 * share it as a .cer file. readExtras reads the encoded certificate string, findViews wires up the
 * title bar and detail views, and bindData turns the string into a CertificateInfo through the
 * crypto service and fills each field. bindData also hides optional rows that are empty. The
 * export listener and the share button both use certCode and certInfo: they write certCode's bytes
 * through saveCertFile under a name built from the subject common name. Export writes to a folder
 * picked in a chooser dialog, while share writes into the Download folder on external storage and
 * passes the file to FileUtils.shareFile.
 */
package net.belrerix.pki.keyx.activitys;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.cert.CertificateInfo;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.DisplayUtils;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.file.chooser.FileChooserDialog;

/**
 * 证书详情页面
 */
public class CertInformationActivity extends BaseActivity {
    /**
     * Shared by both validity dates, so the start and end in the expiry row use the same 24-hour
     * year-month-day pattern.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TextView titleCenterView;
    private TextView titleLeftView;
    private TextView titleRightView;
    /**
     * Rows for optional subject fields; bindData hides each one with GONE when its value is empty.
     */
    private RelativeLayout orgLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout provinceLayout;

    /**
     * Encoded certificate text from the intent extras; it stays null unless the type extra is
     * CERT, and while it is null the export listener does nothing.
     */
    private String certCode = null;
    /**
     * Parsed from certCode in bindData; the share and export handlers take the subject common name
     * from it to build the file name.
     */
    CertificateInfo certInfo;

    private TextView subjectView,
            certTypeView,
            expiryView,
            issuerView,
            orgView,
            addressView,
            serialView,
            thumbView,
            countryView,
            provinceView,
            emailView;

    private Button exportButton;
    private TextView keyTypeView;

    /**
     * 绑定数据
     */
    private void bindData() {
        // The Certificate object is only needed to produce certInfo, so it is freed in the finally
        // block whether or not toCertificateInfo throws.
        try {
            Certificate currentCert = new Certificate(certCode);
            try {
                certInfo = getCryptoService().getCertificateService().toCertificateInfo(currentCert);
            } finally {
                currentCert.free();
            }
        } catch (PkiException e) {
            // A parse failure is only logged here; certInfo then stays null and the check below
            // closes the page.
            e.printStackTrace();
        }

        // Returning right after finish keeps the field-filling code below from running without
        // certificate info.
        if (certInfo == null) {
            finish();
            return;
        }

        //主题
        String subjectCN = certInfo.getSubjectCN();
        if (!TextUtils.isEmpty(subjectCN)) {
            subjectView.setText(subjectCN);
        }

        //证书类型
        String certType = "";
        // The usage labels are concatenated: a certificate with both usages shows the signing
        // label followed by the encryption label, and one with neither shows an empty type.
        if (certInfo.isDigitalSignatureUsage()) {
            certType = certType + "签名";
        }
        if (certInfo.isEncryptionUsage()) {
            certType = certType + "加密";
        }
        certTypeView.setText(certType);

        //有效期
        String endDate = DATE_FORMAT.format(certInfo.getValidityEnd());
        String startDate = DATE_FORMAT.format(certInfo.getValidityStart());
        if (!TextUtils.isEmpty(endDate) && !TextUtils.isEmpty(startDate)) {
            // The row shows the start date first and then the end date, joined by the literal in
            // the format string.
            expiryView.setText(String.format("%s至%s", startDate, endDate));
        }

        //颁发者
        String issuerCN = certInfo.getIssuerCN();
        if (!TextUtils.isEmpty(issuerCN)) {
            issuerView.setText(issuerCN);
        }

        //算法
        String alg;
        // Maps the algorithm code to a name: 1 is RSA, 2 is DSA, 3 is DH, 4 is ECC, and any other
        // value gets the unknown label. Every branch sets a non-empty string, so the view is
        // always set.
        switch (certInfo.getPublicKeyAlgorithm()) {
            case 1:
                alg = "RSA";
                break;
            case 2:
                alg = "DSA";
                break;
            case 3:
                alg = "DH";
                break;
            case 4:
                alg = "ECC";
                break;
            default:
                alg = "未知";
                break;
        }
        if (!TextUtils.isEmpty(alg)) {
            keyTypeView.setText(alg);
        }

        //组织，没有则隐藏
        String org = certInfo.getSubjectO();
        // Organization, e-mail, province and locality hide their whole row when empty. Subject,
        // issuer, serial, thumbprint and country instead keep whatever text the layout gives them.
        if (!TextUtils.isEmpty(org)) {
            orgView.setText(org);
        } else {
            orgLayout.setVisibility(View.GONE);
        }

        //邮箱地址，没有则隐藏
        String email = certInfo.getSubjectEmail();
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
        } else {
            emailLayout.setVisibility(View.GONE);
        }

        //证书序列号
        String sn = certInfo.getSerialNumber();
        if (!TextUtils.isEmpty(sn)) {
            serialView.setText(sn);
        }

        //sha1指纹
        String sha1 = certInfo.getThumbprint();
        if (!TextUtils.isEmpty(sha1)) {
            thumbView.setText(sha1);
        }

        //主体国家
        String c = certInfo.getSubjectC();
        if (!TextUtils.isEmpty(c)) {
            countryView.setText(c);
        }

        //省份，没有则隐藏
        String province = certInfo.getSubjectST();
        if (!TextUtils.isEmpty(province)) {
            provinceView.setText(province);
        } else {
            provinceLayout.setVisibility(View.GONE);
        }

        //主体位置，没有则隐藏
        String address = certInfo.getSubjectL();
        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
        } else {
            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取跳转传递的参数
     */
    private void readExtras() {
        // Missing extras or a missing "type" throw here and close the page. finish() does not stop
        // onCreate, so findViews and bindData still run afterwards.
        try {
            Bundle bundle = this.getIntent().getExtras();
            // Only a type of CERT, compared without regard to case, fills certCode; any other type
            // leaves it null.
            if (bundle.getString("type").equalsIgnoreCase("CERT")) {
                certCode = bundle.getString("certCode");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("CertInfoAct", e);
            finish();
        }
    }

    /**
     * 导出证书
     */
    class ExportClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Without certificate text there is nothing to write, so the chooser is never opened.
            if (certCode == null) {
                return;
            }

            // The chooser is opened with mode 4. It can be cancelled, but not by tapping outside
            // it.
            FileChooserDialog.Builder builder = new FileChooserDialog.Builder(CertInformationActivity.this)
                    .setMode(4)
                    .setCancelable(true)
                    .setCancelOnOutside(false)
                    .setTitle("selectFolder")
                    .setListener(new FileChooserDialog.OnFileSelectedListener() {
                        @Override
                        public void onSelected(ArrayList<File> files) {
                            String name;

                            // Only a single selection is used as the destination folder; zero or
                            // several selected files are ignored without any message.
                            if (files.size() == 1) {
                                // The file name is the subject common name cut to its first 50
                                // characters plus .cer. For example, a 60-character name keeps
                                // characters 0 to 49 and becomes a 54-character file name.
                                name = certInfo.getSubjectCN();
                                if (name.length() > 50) {
                                    name = name.substring(0, 50);
                                }
                                name = name + ".cer";

                                try {
                                    // The certificate text is written as bytes in the platform
                                    // default charset, so the file holds the same encoded text
                                    // that was passed in.
                                    saveCertFile(certCode.getBytes(), files.get(0), name);
                                    Toast.makeText(getApplicationContext(), R.string.setting_export_success, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.setting_export_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

            builder.build(CertInformationActivity.this).show();
        }
    }

    /**
     * 绑定控件，初始化
     */
    private void findViews() {
        // Sets up the title bar first, then looks up the detail views that bindData fills.
        setupTitleBar();

        subjectView = findViewById(R.id.tv_subject);
        certTypeView = findViewById(R.id.tv_cert_type);
        expiryView = findViewById(R.id.tv_expiry_date);
        issuerView = findViewById(R.id.tv_issuer);
        orgView = findViewById(R.id.tv_cert_o);
        addressView = findViewById(R.id.tv_cert_address);
        serialView = findViewById(R.id.tv_cert_sn);
        thumbView = findViewById(R.id.tv_cert_thumb_sha1);
        countryView = findViewById(R.id.tv_cert_c);
        provinceView = findViewById(R.id.tv_cert_province);
        emailView = findViewById(R.id.tv_cert_email);
        exportButton = findViewById(R.id.cert_information_bt_export_cert);
        orgLayout = findViewById(R.id.rl_cert_o);
        addressLayout = findViewById(R.id.rl_cert_address);
        emailLayout = findViewById(R.id.rl_cert_email);
        provinceLayout = findViewById(R.id.rl_cert_province);
        keyTypeView = findViewById(R.id.tv_public_key_type);

        exportButton.setOnClickListener(new ExportClickListener());
    }


    /**
     * 绑定标题
     */
    private void setupTitleBar() {
        titleCenterView = findViewById(R.id.tv_title_center_text);
        titleLeftView = findViewById(R.id.tv_title_left_text);

        titleCenterView.setText(R.string.cert_information_activity_toolbar_name);

        titleRightView = findViewById(R.id.tv_title_right_text);
        titleRightView.setText(R.string.tips_share);

        // The drawable needs explicit bounds because setCompoundDrawables uses them as they are;
        // 19 by 32 dp is converted to pixels for the screen density.
        Drawable d = ContextCompat.getDrawable(this, R.drawable.btn_return_selector);
        d.setBounds(0, 0,
                DisplayUtils.dip2px(this, 19.0F),
                DisplayUtils.dip2px(this, 32.0F));

        // The return icon goes into the right-hand drawable slot of the left title text.
        titleLeftView.setCompoundDrawables(null, null, d, null);
        titleLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //绑定事件
        titleRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception while building the name, writing the file or sharing it is caught
                // and reported with the share-failed toast.
                try {
                    //名称
                    String subject = certInfo.getSubjectCN();
                    // Uses the same 50-character cut as export, so both produce the same file name
                    // for a certificate.
                    subject = subject.length() > 50 ? subject.substring(0, 50) : subject;
                    String name = subject + ".cer";

                    //下载路徑
                    File downloadFolder = new File(Environment.getExternalStorageDirectory(), "Download");
                    if (!downloadFolder.exists()) {
                        downloadFolder.mkdirs();
                    }

                    // Writing the file first means the share call receives the path of a file that
                    // already exists.
                    saveCertFile(certCode.getBytes(), downloadFolder, name);

                    //分享证书
                    File file = new File(downloadFolder, name);
                    FileUtils.shareFile(CertInformationActivity.this, file.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CertInformationActivity.this, R.string.cert_information_share_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 写文件
     *
     * @param pfxCode 证书内容
     * @param folder  存储目录
     * @param name    文件名称
     * @throws IOException 写文件失败
     */
    public void saveCertFile(byte[] pfxCode, File folder, String name) throws IOException {
        // Any existing file with this name is deleted and recreated, so saving the same
        // certificate again overwrites the earlier file.
        File file = new File(folder, name);
        //删除旧文件
        file.delete();
        file.createNewFile();

        FileOutputStream fos = new FileOutputStream(file);
        // The stream is closed in finally, so it is released even when the write fails; the
        // IOException still reaches the caller.
        try {
            fos.write(pfxCode);
        } finally {
            fos.close();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cert_information_activity);
        // readExtras sets certCode and findViews finds the views. bindData needs both, so it
        // runs last.
        readExtras();
        findViews();
        bindData();
    }

}
