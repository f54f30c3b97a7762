/*
 * Runs a screen where the user reads a downloaded PDF agreement, signs its configured signature
 * fields with a certificate held on a connected key device, and uploads the signed file. Startup
 * reads the launch URI, fetches a JSON signing configuration keyed by document type, then
 * downloads the PDF, either directly or after the user enters a code. Network, certificate and
 * signing work runs on a cached thread pool, and each result is posted as a numbered message to
 * one main-thread handler that owns the dialogs and views. The configuration must be parsed before
 * the download result is handled, because field positions and overlays are taken from it. Shared
 * state such as signIndex, currentPdfPath, selectedCert, pin and the OCSP/CRL lists carries each
 * signing round from step to step.
 */
package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.ResponseBody;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.bean.stock.BelrerixRespModel;
import net.belrerix.pki.keyx.bean.stock.PDFSignConfigModel;
import net.belrerix.pki.keyx.bean.stock.PDFSignInfoModel;
import net.belrerix.pki.keyx.bean.stock.SinaRespModel;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.BluetoothState;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.IntentLauncher;
import net.belrerix.pki.keyx.error.PdfSignatureUtils;
import net.belrerix.pki.keyx.http.HttpClient;
import net.belrerix.pki.keyx.prefs.SettingStore;
import net.belrerix.pki.keyx.views.BelrerixPDFView;
import net.belrerix.pki.keyx.views.BelrerixPDFViewListener;

import org.json.JSONObject;

/**
 * 开户协议书签署页面
 *
 */
public class StockFragment extends BaseFragment implements View.OnClickListener, BelrerixPDFViewListener {
    /**
     * Used in signAreas to build the names of the intermediate signed files; the query parameter
     * names read by readIntentParams follow it.
     */
    final String agreementSuffix = "开户协议书";
    final String pdfFileNameKey = "pdfFileName";
    final String successUrlKey = "successUrl";
    final String typeKey = "type";
    final String postwayKey = "postway";
    final String versionKey = "version";
    final String clientIdKey = "clientId";

    /**
     * Replaced by the launch intent's scheme once the URI passes validation; loadSignConfig and
     * handler message 16 choose the config and download path by comparing against the two
     * recognised values.
     */
    String scheme = "belrerix";
    /**
     * Latched to true the first time onPageChange reports the last page and never reset;
     * signOrPrompt refuses to sign until then.
     */
    boolean pagesRead = false;
    /**
     * True only after the entry at lastSignIndex has been signed; together with
     * areNeededAreasSigned it gates the upload button.
     */
    boolean allSigned = false;
    RelativeLayout mainLayout;
    /**
     * A null or empty PIN makes startSigning ask for it again; error and cancel paths reset it so
     * the next attempt prompts.
     */
    String pin = null;
    /**
     * Both lists collect validation data appended by signWithCertificate and passed to every
     * signPdfArea call; signOrPrompt clears them before a new round.
     */
    List<byte[]> crls = new ArrayList<>();
    List<byte[]> ocspResponses = new ArrayList<>();
    List<String> certSubjects;
    List<Certificate> certificates;
    Certificate selectedCert;
    Activity activity;
    AlertDialog pinDialog, codeDialog, confirmDialog;
    ProgressDialog loadingDialog, bluetoothDialog;
    Provider deviceService;
    BelrerixPDFView pdfView;
    /**
     * All three come from the launch URI; clientId and type are mandatory, and type also selects
     * the entry inside the sign configuration.
     */
    String clientId, successUrl, type;
    private BroadcastReceiver bluetoothReceiver;
    ArrayAdapter<String> deviceAdapter;
    /**
     * Every background task (config fetch, download, certificate checks, signing, upload, device
     * connection) runs here and reports back only through handler messages.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * downloadedPath keeps the fetched file, while currentPdfPath moves forward to each newest
     * signed output so later signatures stack on earlier ones.
     */
    String downloadedPath = "";
    String currentPdfPath = "";
    /**
     * Raw JSON object whose keys are document types; parseSignConfig reads the entry for the
     * current type.
     */
    String signConfigJson = "";
    String pdfUrl = "";
    /**
     * 1 when the postway query parameter is exactly "true", otherwise 0; forwarded unchanged to
     * uploadPdf.
     */
    int postway = 0;
    String version = "1";
    final String charset = "UTF-8";
    /**
     * Index into signInfos of the entry being signed; it runs from 0 to lastSignIndex, which is
     * signInfos.size() - 1.
     */
    private int signIndex = 0;
    private int lastSignIndex = 0;
    private HttpClient httpClient;
    private Button prevButton, nextButton, signButton, uploadButton;
    private TextView pageText, tipsText;
    private PDFSignConfigModel signConfig = null;
    private List<PDFSignInfoModel> signInfos = null;
    /**
     * Parallel to signInfos: position i turns true once entry i has been signed.
     */
    private List<Boolean> signedFlags = new ArrayList<>();
    /**
     * deviceNames backs the device list adapter and deviceAddresses holds the matching address at
     * the same index, so a tap on row i connects to address i.
     */
    private List<String> deviceNames;
    private List<String> deviceAddresses;
    /**
     * Unsigned signature fields read from the downloaded PDF; their names decide which configured
     * areas exist and supply the real positions.
     */
    List<PDFAreaModel> pdfAreas = new ArrayList<>();
    private AlertDialog deviceDialog;
    private EditText pinInput, codeInput;
    private ImageView logoView;

    /**
     * All UI work is done here on the thread that created the fragment; background tasks post an
     * integer code in what and an optional String or PDFSignInfoModel in obj.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String path;
            Toast toast;
            // Every message first closes the progress dialog, so each background task can finish
            // with one message and no separate dismiss; message 14 shows it again right away.
            loadingDialog.dismiss();
            switch (msg.what) {
                // Download finished: obj is the cached file path. The unsigned fields are read
                // first so applyFieldPositions can copy their geometry into the config before
                // loadPdf draws the overlays.
                case 1:
                    tipsText.setText(R.string.pdf_read_all_tips);
                    tipsText.setTextColor(Color.RED);
                    downloadedPath = (String) msg.obj;
                    currentPdfPath = downloadedPath;
                    try {
                        pdfAreas = PdfSignatureUtils.loadUnsignedFields(currentPdfPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "文件解析失败", Toast.LENGTH_SHORT).show();
                        activity.finish();
                        break;
                    }
                    applyFieldPositions();
                    loadPdf(currentPdfPath, 0);
                    break;
                // Download failed: obj holds the server or network message, and the screen closes.
                case 2:
                    path = (String) msg.obj;
                    Toast.makeText(activity, path, Toast.LENGTH_SHORT).show();
                    activity.finish();
                    break;
                // Upload accepted: a dialog that cannot be dismissed shows the configured success
                // text, then opens successUrl if one was given, ignoring launch errors, and always
                // finishes.
                case 3:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_tips)
                            .setCancelable(false)
                            .setMessage(signConfig.getSuccessTips()).setPositiveButton(R.string.pdf_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(successUrl)) {
                                        try {
                                            IntentLauncher.launch(activity, successUrl, Intent.FLAG_ACTIVITY_NEW_TASK);
                                        } catch (Exception e) {
                                        }
                                    }
                                    activity.finish();
                                }
                            });
                    builder.show();
                    break;
                // Upload rejected or failed: obj is put into the pdf_upload_fail format string and
                // the user stays on the screen, so the upload can be tried again.
                case 4:
                    String errorTips = (String) msg.obj;
                    String text = String.format(activity.getResources().getString(R.string.pdf_upload_fail), errorTips);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_tips)
                            .setCancelable(false)
                            .setMessage(text).setPositiveButton(R.string.pdf_ok, null);
                    builder2.show();
                    break;
                // Pages to the first area of the current entry, then asks message 12 to show its
                // prompt; this needs the entry to have at least one area.
                case 6:
                    PDFSignInfoModel signInfo = signInfos.get(signIndex);
                    if (pdfView != null)
                        pdfView.setPage(signInfo.getArea().get(0).getPageIndex());
                    handler.sendEmptyMessage(12);
                    break;
                // Every entry has been processed: any earlier prompt is cancelled first so only
                // one confirm dialog is live, and the user chooses between uploading now or later.
                case 8:
                    tipsText.setText(R.string.pdf_signed_can_upload);
                    tipsText.setTextColor(Color.GREEN);
                    if (confirmDialog != null) {
                        confirmDialog.cancel();
                        confirmDialog = null;
                    }
                    confirmDialog = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_tips)
                            .setCancelable(false)
                            .setMessage(R.string.pdf_stock_sign_success)
                            .setPositiveButton(R.string.pdf_now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadSignedPdf(currentPdfPath);
                                }
                            })
                            .setNegativeButton(R.string.pdf_later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing later drops the PIN and frees the certificate, so
                                    // the next signing round has to authenticate again.
                                    pin = null;
                                    if (selectedCert != null) {
                                        selectedCert.free();
                                        selectedCert = null;
                                    }
                                }
                            })
                            .show();
                    // Reloads the view from currentPdfPath, now the last signed output, after a
                    // 500 ms delay via message 9.
                    handler.sendEmptyMessageDelayed(9, 500);
                    break;
                case 9:
                    loadPdf(currentPdfPath, 0);
                    break;
                // Signing or certificate-loading error: frees the chosen certificate and clears
                // the PIN before showing the short error text from obj.
                case 10:
                    if (selectedCert != null) {
                        selectedCert.free();
                        selectedCert = null;
                    }
                    pin = null;
                    path = (String) msg.obj;
                    toast = Toast.makeText(activity, path, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 12:
                    showSignArea();
                    break;
                // Certificate validation failed (revoked, unknown status or broken chain); it gets
                // the same cleanup as message 10 but a long toast.
                case 13:
                    if (selectedCert != null) {
                        selectedCert.free();
                        selectedCert = null;
                    }
                    pin = null;
                    path = (String) msg.obj;
                    toast = Toast.makeText(activity, path, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                // Validation data has been collected; obj is the PDFSignInfoModel passed through
                // signWithCertificate, and signing starts on the pool behind a fresh progress
                // dialog.
                case 14:
                    loadingDialog.setTitle(R.string.pdf_tips);
                    loadingDialog.setMessage(activity.getResources().getString(R.string.pdf_cert_signing_tips));
                    loadingDialog.show();
                    final PDFSignInfoModel refSignInfo = (PDFSignInfoModel) msg.obj;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            signAreas(refSignInfo);
                        }
                    });

                    break;
                case 15:
                    PDFSignInfoModel signInfo2 = (PDFSignInfoModel) msg.obj;
                    showCertChooser(signInfo2);
                    break;
                // Config fetched: it is parsed first, and parseSignConfig may already have
                // finished the activity on bad JSON, which is checked before any download starts.
                case 16:
                    if (!TextUtils.isEmpty(pdfUrl)) {
                        parseSignConfig();
                        if (activity.isFinishing()) {
                            break;
                        }
                        // One scheme downloads straight away; the other first asks for a code,
                        // which downloadPdf appends as authCode.
                        if ("netcastock".equals(scheme)) {
                            loadingDialog.setMessage(getResources().getString(R.string.pdf_loading));
                            loadingDialog.show();
                            downloadPdf(null);
                        } else if ("belrerix".equals(scheme)) {
                            codeDialog.show();
                        }
                    }
                    break;
                // Config fetch failed or the scheme is not recognised: obj carries the error text
                // and the screen closes.
                case 17:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    activity.finish();
                    break;
                // Messages 18 and 19 report a device connection succeeding or failing; they close
                // the Bluetooth progress dialog, which the general dismiss above does not cover.
                case 18:
                    bluetoothDialog.dismiss();
                    toast = Toast.makeText(activity, R.string.pdf_ble_connect_success, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 19:
                    bluetoothDialog.dismiss();
                    toast = Toast.makeText(activity, R.string.pdf_ble_connect_fail, Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    };


    /**
     * Reads the launch URI's query parameters into fields. It finishes the activity when there is
     * no URI or when pdfFileName, type or clientId is empty; version falls back to "1".
     */
    private void readIntentParams(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri == null) {
                Toast.makeText(activity, R.string.pdf_url_format_error, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            pdfUrl = uri.getQueryParameter(pdfFileNameKey);
            successUrl = uri.getQueryParameter(successUrlKey);
            String sublay = uri.getQueryParameter(postwayKey);
            // Any value other than the exact string "true", including a missing one, gives postway
            // 0.
            postway = "true".equals(sublay) ? 1 : 0;
            type = uri.getQueryParameter(typeKey);
            version = uri.getQueryParameter(versionKey);
            if (TextUtils.isEmpty(version)) {
                version = "1";
            }
            clientId = uri.getQueryParameter(clientIdKey);
            if (TextUtils.isEmpty(pdfUrl)
                    || TextUtils.isEmpty(type)
                    || (TextUtils.isEmpty(clientId))) {
                Toast.makeText(activity, R.string.pdf_url_format_error, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            // The scheme is stored only after validation passes, so early returns keep the default
            // value.
            scheme = intent.getScheme();

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("StockFragment", e);
            getActivity().finish();
        }
    }


    /**
     * Finds the views and builds the dialogs reused later. This must run before loadSignConfig,
     * because that shows loadingDialog and every handler message dismisses it.
     */
    private void bindViews(View layout) {
        mainLayout = layout.findViewById(R.id.rl_main);
        prevButton = layout.findViewById(R.id.btn_prev);
        nextButton = layout.findViewById(R.id.btn_next);
        signButton = layout.findViewById(R.id.btn_sign);
        pageText = layout.findViewById(R.id.tv_page);
        uploadButton = layout.findViewById(R.id.btn_upload);
        tipsText = layout.findViewById(R.id.tv_pdf_tips);
        // loadingDialog cannot be cancelled, so the user cannot leave it while a background task
        // is still going to post its result.
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setCancelable(false);
        logoView = layout.findViewById(R.id.iv_belrerix);

        // codeDialog is built here because handler message 16 may show it as soon as the config
        // arrives.
        initCodeDialog();

        bluetoothDialog = new ProgressDialog(getContext());
        bluetoothDialog.setTitle(R.string.pdf_tips);
        bluetoothDialog.setMessage(getString(R.string.pdf_ble_connecting));
    }

    /**
     * 连接蓝牙key
     */
    private void connectDevice(final String devName, final String deviceAddress) {
        // The connect call runs on the pool; the outcome comes back as message 18 on success or 19
        // on any exception.
        bluetoothDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceService.getConnectionManager().connectDevice(deviceAddress, devName);
                    handler.sendEmptyMessage(18);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(19);
                }
            }
        });
    }

    /**
     * Lists the loaded certificates as "CN start-date" rows; a tapped row index maps straight back
     * to the same index in certificates, since both lists are built in the same order.
     */
    private void showCertChooser(final PDFSignInfoModel signInfo) {
        certSubjects = new ArrayList<>();
        for (Certificate cert : certificates) {
            // A failed date format leaves sdt empty, so a row shows only the CN followed by a
            // space, for example "Alice " instead of "Alice 2020-01-01 08:00:00".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sdt = "";
            try {
                sdt = sdf.format(cert.getValidityStart());
            } catch (Exception e) {
            }

            certSubjects.add(cert.getSubjectCN() + " " + sdt);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.belrerix_list_item_1, R.id.tv_text,certSubjects);
        new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is kept in selectedCert, which signWithCertificate and later
                        // signAreas read.
                        selectedCert = certificates.get(which);
                        signWithCertificate(signInfo);

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Cancelling forgets the PIN so the next attempt asks for it again.
                        pin = null;
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Returns true when every area name in datas matches some unsigned field in pdfAreas, by exact
     * string equality. It returns false at the first missing name, and true for an empty datas.
     */
    private boolean containsAllAreas(List<PDFAreaModel> datas) {
        boolean retVal = true;
        for (PDFAreaModel model : datas) {
            boolean matched = false;
            for (PDFAreaModel temp : pdfAreas) {
                if (temp.getName().equals(model.getName())) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Fetches pdfUrl on the pool into a per-scheme cache file inside the app files directory,
     * overwriting any earlier copy; success posts message 1 with the path and any failure posts
     * message 2.
     */
    private void downloadPdf(final String code) {
        final String outputPath = activity.getFilesDir().getAbsolutePath() + "/" + scheme + "_cache.pdf";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String realPdfUrl = pdfUrl;
                    // The code is appended with "?" or "&" depending on whether the URL already
                    // has a query: pdfUrl "a.pdf?id=7" with code "42" gives
                    // "a.pdf?id=7&authCode=42", while "a.pdf" gives "a.pdf?authCode=42".
                    if (!TextUtils.isEmpty(code)) {
                        if (!pdfUrl.contains("?")) {
                            realPdfUrl = String.format("%s?authCode=%s", pdfUrl, code);
                        } else {
                            realPdfUrl = String.format("%s&authCode=%s", pdfUrl, code);
                        }
                    }
                    Response response = httpClient.get(realPdfUrl);
                    Message msg;
                    if (response.isSuccessful()) {
                        InputStream is = response.body().byteStream();
                        File outputPdf = new File(outputPath);
                        // The old cache file is deleted and recreated before the copy, so no bytes
                        // from a longer earlier download remain.
                        outputPdf.delete();
                        outputPdf.createNewFile();
                        FileUtils.copyStream(is, new FileOutputStream(outputPdf));
                        msg = new Message();
                        msg.what = 1;
                        msg.obj = outputPath;
                        handler.sendMessage(msg);
                    } else {
                        // On an HTTP error the body is parsed as JSON and its msg shown; with no
                        // body the HTTP status message is used instead.
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            SinaRespModel respModel = JSON.parseObject(responseBody.string(), SinaRespModel.class);
                            msg = new Message();
                            msg.what = 2;
                            msg.obj = respModel.getMsg();
                            handler.sendMessage(msg);
                        } else {
                            msg = new Message();
                            msg.what = 2;
                            msg.obj = response.message();
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from parsing the error body, is reported with
                    // one fixed network-error text.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "网络异常";
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Builds, without showing, a PIN dialog tied to this entry; the caller shows it. Confirming
     * passes the entry to checkCertificates, which reads the typed PIN.
     */
    private void showPinDialog(final PDFSignInfoModel signInfo) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View pinInputLayout = inflater.inflate(R.layout.item_edit_text_view, null);
        pinInput = pinInputLayout.findViewById(R.id.edt_password);
        pinInput.setHint(R.string.pdf_pin);
        pinDialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_please_input_pin).setView(pinInputLayout)
                .setNegativeButton(R.string.pdf_cancel, null)
                .setPositiveButton(R.string.pdf_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkCertificates(signInfo);
                    }
                })
                .create();
    }

    /**
     * Stores the typed PIN, then on the pool frees any certificate objects from a previous load
     * and asks the device for signing certificates. None gives message 10 with an error, one is
     * used at once, and several go to the chooser through message 15.
     */
    private void checkCertificates(final PDFSignInfoModel signInfo) {
        pin = pinInput.getText().toString();
        loadingDialog.setTitle(R.string.pdf_tips);
        loadingDialog.setMessage(activity.getResources().getString(R.string.pdf_cert_check_tips));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Earlier certificate objects are freed before the list is replaced, since the
                    // list is about to be overwritten.
                    if (certificates != null) {
                        for (Certificate cert : certificates) {
                            cert.free();
                        }
                    }
                    certificates = deviceService.getCertificateService().getSignCertificates();
                    if (certificates == null || certificates.isEmpty()) {
                        throw new Exception("没有合适的证书,或证书过期，或设备未连接。点击\"示例应用\"中间图标连接设备");
                    } else if (certificates.size() == 1) {
                        selectedCert = certificates.get(0);
                        signWithCertificate(signInfo);
                    } else {
                        Message msg = new Message();
                        msg.what = 15;
                        msg.obj = signInfo;
                        handler.sendMessage(msg);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Message msg2 = new Message();
                    msg2.what = 10;
                    msg2.obj = e.getMessage();
                    handler.sendMessage(msg2);
                }
            }
        });
    }

    /**
     * With no PIN yet, this takes the full path: PIN dialog, certificate loading, validation and
     * signing. With a PIN already set it signs right away, reusing selectedCert and the validation
     * data already collected.
     */
    private void startSigning(final PDFSignInfoModel signInfo) {
        if (TextUtils.isEmpty(pin)) {
            showPinDialog(signInfo);
            pinDialog.show();
        } else {
            loadingDialog.setTitle(R.string.pdf_tips);
            loadingDialog.setMessage(activity.getResources().getString(R.string.pdf_cert_signing_tips));
            loadingDialog.show();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        signAreas(signInfo);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Message msg2 = new Message();
                        msg2.what = 10;
                        msg2.obj = e.getMessage();

                        handler.sendMessage(msg2);
                    }
                }
            });
        }
    }

    /**
     * Signs every area of the entry in turn, feeding each output file into the next call. It then
     * marks the entry signed and moves on: message 6 for the next entry, or message 8 after the
     * last one.
     */
    private void signAreas(PDFSignInfoModel signInfo) {
        try {
            String name = scheme + agreementSuffix;
            String parentDir = new File(currentPdfPath).getParent();
            List<PDFAreaModel> areas = signInfo.getArea();
            String inputPdf = currentPdfPath;
            String outputPdf = "";
            for (int i = 0; i < areas.size(); i++) {
                PDFAreaModel model = areas.get(i);
                // The output name is "<scheme>开户协议书_<signIndex>_<i>.pdf" next to the current file.
                // For signIndex 1 with two areas it writes _1_0.pdf from currentPdfPath, then
                // _1_1.pdf from _1_0.pdf.
                outputPdf = String.format("%s/%s_%d_%d.pdf", parentDir, name, signIndex, i);
                File output = new File(outputPdf);
                output.delete();
                PdfSignatureUtils.signPdfArea(deviceService.getKeyInstaller(), inputPdf, outputPdf, model.getName(), model.getPageIndex() + 1, model.toRectf(), selectedCert, pin, ocspResponses, crls);
                // Chaining the input this way keeps earlier signatures; afterwards currentPdfPath
                // points at the last file written.
                inputPdf = outputPdf;
            }
            currentPdfPath = outputPdf;
            // With three entries, lastSignIndex is 2, so allSigned turns true only when entry 2 is
            // signed.
            allSigned = signIndex == lastSignIndex;
            signedFlags.set(signIndex, true);
            // The index is advanced before message 6 is posted, so the handler pages to the next
            // entry's first area.
            if (signIndex < lastSignIndex) {
                signIndex++;
                handler.sendEmptyMessage(6);
            } else {
                handler.sendEmptyMessage(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The empty PIN makes the next startSigning prompt again; message 10 then clears the
            // PIN and the certificate.
            pin = "";
            Message msg2 = new Message();
            msg2.what = 10;
            msg2.obj = e.getMessage();

            handler.sendMessage(msg2);
        }
    }

    /**
     * Picks the configuration for the current type out of signConfigJson and resets the signing
     * progress: signIndex goes to 0 and lastSignIndex to the entry count minus one. Each entry
     * gets a false flag.
     */
    private void parseSignConfig() {
        try {
            JSONObject jsonObject = new JSONObject(signConfigJson);
            // A missing type key or malformed JSON throws here; that shows the config error toast
            // and finishes the activity.
            signConfig = JSON.parseObject(jsonObject.get(type).toString(), PDFSignConfigModel.class);
            signInfos = signConfig.getSignAreas();
            signIndex = 0;
            lastSignIndex = signInfos.size() - 1;
            signedFlags = new ArrayList<>();
            for (int i = 0; i <= lastSignIndex; i++) {
                signedFlags.add(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.pdf_config_error, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Prompts for the current entry when its fields exist in the PDF or the entry may create them.
     * Otherwise it skips the entry without signing, and that entry's flag stays false.
     */
    private void showSignArea() {
        final PDFSignInfoModel signInfo = signInfos.get(signIndex);
        // Any earlier prompt is cancelled first so only one confirm dialog is live.
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        try {
            if (signInfo.isCreateIfNotExit() || containsAllAreas(signInfo.getArea())) {
                confirmDialog = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_tips)
                        .setCancelable(false)
                        .setMessage(signInfo.getShowTips()).setPositiveButton(R.string.pdf_agree, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startSigning(signInfo);
                                } catch (Exception e) {
                                    Toast.makeText(activity, "签名失败", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.pdf_continue_read, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Going back to reading reloads the current file and drops the
                                // certificate and PIN, so signing later starts fresh.
                                loadPdf(currentPdfPath, 0);
                                if (selectedCert != null) {
                                    selectedCert.free();
                                    selectedCert = null;
                                }
                                pin = null;
                            }
                        })
                        .show();
            } else {
                // A skipped entry advances exactly like a signed one: on to the next entry, or to
                // the final upload prompt after the last.
                if (signIndex < lastSignIndex) {
                    signIndex++;
                    handler.sendEmptyMessage(6);
                } else {
                    handler.sendEmptyMessage(8);
                }
            }
        } catch (Exception e) {
            Toast.makeText(activity, "签名失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Must exist before loadSignConfig's task runs, since that task calls it.
     */
    private void initHttpClient() {
        httpClient = new HttpClient();
    }

    /**
     * Listens for discovered Bluetooth devices and adds each one the connection manager accepts to
     * the open device list. A device is added only while a list exists, and at most once per
     * address.
     */
    private void registerBluetoothReceiver() {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    try {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String deviceAddress = device.getAddress();
                        String devName = device.getName() == null ? "" : device.getName();
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                            if (deviceService.getConnectionManager().checkDevice(deviceAddress, devName)) {
                                // deviceAdapter is null until showBluetoothDevices has run; the
                                // address check stops a device found repeatedly during discovery
                                // from being listed twice.
                                if (deviceAdapter != null && !deviceAddresses.contains(deviceAddress)) {
                                    deviceAddresses.add(deviceAddress);
                                    deviceNames.add(devName);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // Registered against the activity; onDestroyView unregisters it.
        IntentFilter filter = new IntentFilter();
        // Register the receiver for bluetooth device found event
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * One onClick handles all five views, switching on the view id.
     */
    private void setClickListeners() {
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        signButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        logoView.setOnClickListener(this);
    }

    /**
     * Builds the access-code dialog. Cancelling closes the screen, since the PDF cannot be fetched
     * without a code; confirming starts the download with the typed text.
     */
    private void initCodeDialog() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View pinInputLayout = inflater.inflate(R.layout.item_edit_text_view, null);
        codeInput = pinInputLayout.findViewById(R.id.edt_password);
        codeInput.setHint(R.string.pdf_code);
        codeDialog = new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(R.string.pdf_please_input_code).setView(pinInputLayout)
                .setNegativeButton(R.string.pdf_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).setPositiveButton(R.string.pdf_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadingDialog.setMessage(getResources().getString(R.string.pdf_loading));
                        loadingDialog.show();
                        String code = codeInput.getText().toString();
                        downloadPdf(code);
                    }
                })
                .create();
    }

    /**
     * Fetches the sign configuration for type and version on the pool into signConfigJson. Message
     * 16 continues setup, and message 17 closes the screen with the error.
     */
    private void loadSignConfig() {
        loadingDialog.setMessage(getResources().getString(R.string.pdf_loading));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both recognised schemes currently fetch the same settings URL; any other
                    // scheme throws and ends up at message 17.
                    if ("belrerix".equals(scheme)) {
                        signConfigJson = httpClient.fetchUpdateInfo(new SettingStore(activity).getStockConfigUrl(), type, version);
                        handler.sendEmptyMessage(16);
                    } else if ("netcastock".equals(scheme)) {
                        signConfigJson = httpClient.fetchUpdateInfo(new SettingStore(activity).getStockConfigUrl(), type, version);
                        handler.sendEmptyMessage(16);
                    } else throw new Exception("URL Error");
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg2 = new Message();
                    msg2.what = 17;
                    msg2.obj = "加载配置失败," + e.getMessage();

                    handler.sendMessage(msg2);
                }
            }
        });
    }

    /**
     * Shows a list of key devices that fills in as discovery finds them. It ends with a toast
     * instead when BluetoothState reports 1 or 2.
     */
    private void showBluetoothDevices() {
        // The permission request does not block, so discovery below starts whether or not it has
        // been granted yet.
        requestLocationPermission();
        int state = BluetoothState.getState();
        switch (state) {
            case 1:
                Toast.makeText(activity, R.string.pdf_ble_no_device, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(activity, R.string.pdf_ble_off, Toast.LENGTH_LONG).show();
                break;
            // Fresh lists and a fresh adapter each time, so devices found in an earlier scan do
            // not carry over.
            default:
                deviceAddresses = new ArrayList<String>();
                deviceNames = new ArrayList<String>();
                deviceAdapter = new ArrayAdapter<String>(activity, R.layout.belrerix_list_item_1, R.id.tv_text,deviceNames);

                deviceDialog = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String selectedName = deviceNames.get(which);
                                String selectedAddr = deviceAddresses.get(which);
                                connectDevice(selectedName, selectedAddr);
                            }
                        })
                        .setNegativeButton(R.string.pdf_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            }
                        })
                        .create();

                deviceDialog.show();
                // Discovery starts after the dialog is shown; the receiver then fills deviceNames
                // and calls notifyDataSetChanged.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
                break;
        }
    }

    /**
     * Sign button: does nothing but warn until the last page has been seen. If everything is
     * already signed it goes straight to the upload prompt; otherwise it starts a signing round at
     * the current entry.
     */
    private void signOrPrompt() {
        if (pagesRead) {
            tipsText.setText(R.string.pdf_read_finish);
            tipsText.setTextColor(Color.GREEN);
            if (areNeededAreasSigned() && allSigned) {
                handler.sendEmptyMessage(8);
            } else {
                // The lists are cleared so validation data added by earlier certificate checks is
                // not passed again to signPdfArea in this round.
                crls.clear();
                ocspResponses.clear();
                jumpToCurrentArea();
            }
        } else {
            tipsText.setText(R.string.pdf_read_all_tips);
            tipsText.setTextColor(Color.RED);
            Toast.makeText(activity, R.string.pdf_read_unfinish, Toast.LENGTH_SHORT).show();
        }
    }

    //跳转到需要签章的开户协议书
    private void jumpToCurrentArea() {
        // Message 6 pages to the entry's first area and then shows its prompt.
        handler.sendEmptyMessage(6);
    }

    /**
     * Copies page index and rectangle from each unsigned field found in the PDF onto every
     * configured area with the same name; areas with no match keep their configured geometry. If
     * several fields share a name, the last one in pdfAreas wins.
     */
    public void applyFieldPositions() {
        for (PDFSignInfoModel model : signConfig.getSignAreas()) {
            for (PDFAreaModel model0 : model.getArea()) {
                for (PDFAreaModel model1 : pdfAreas) {
                    if (model0.getName().equals(model1.getName())) {
                        model0.setPageIndex(model1.getPageIndex());
                        model0.setTop(model1.getTop());
                        model0.setLeft(model1.getLeft());
                        model0.setWidth(model1.getWidth());
                        model0.setHeight(model1.getHeight());
                    }
                }
            }
        }
    }

    /**
     * On the pool, builds the chosen certificate's path and takes its second-to-last entry as the
     * issuer: a path of length 3 gives index 1. It then fetches OCSP data for that issuer and CRL
     * data for the certificate, appending both to the shared lists.
     */
    public void signWithCertificate(final Object signInfoObj) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Certificate issuerCertificateBC = null;
                final Message msg = new Message();
                try {
                    // A path shorter than two entries makes the index negative and throws;
                    // issuerCertificateBC then stays null and the chain error is reported.
                    Certificate[] chains = selectedCert.buildCertPath();
                    issuerCertificateBC = chains[chains.length - 2];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (issuerCertificateBC != null) {
                    try {
                        byte[] ocspResponse = deviceService.getCertificateService().getVerifiedData(issuerCertificateBC, null);
                        ocspResponses.add(ocspResponse);
                        byte[] crl = deviceService.getCertificateService().getCrlVerifiedData(selectedCert, null);
                        crls.add(crl);
                    } catch (CertRevokedException revokedException) {
                        msg.what = 13;
                        msg.obj = activity.getResources().getString(R.string.pdf_cert_revoked);
                        handler.sendMessage(msg);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 13;
                        msg.obj = activity.getResources().getString(R.string.pdf_cert_unknown);
                        handler.sendMessage(msg);
                        return;
                    }

                    // The entry goes back through the handler, because message 14 must show the
                    // progress dialog on the main thread before signAreas runs.
                    msg.what = 14;
                    msg.obj = signInfoObj;
                    handler.sendMessage(msg);
                } else {
                    msg.what = 13;
                    msg.obj = activity.getResources().getString(R.string.pdf_cert_chain_error);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Posts the signed file with type, postway and clientId to the configured upload URL. A
     * response with status 200 gives message 3; any other status gives message 4 with the server's
     * msg.
     */
    public void uploadSignedPdf(final String path) {
        loadingDialog.setMessage(getResources().getString(R.string.pdf_uploading));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = httpClient.uploadPdf(signConfig.getPostSignedPDFUrl(), path, type, postway, clientId);
                    BelrerixRespModel respModel = JSON.parseObject(result, BelrerixRespModel.class);
                    Message msg;
                    if (respModel.getStatus() == 200) {
                        msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } else {
                        msg = new Message();
                        msg.what = 4;
                        msg.obj = respModel.getMsg();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any failure, including an unparsable response, is reported with the
                    // network-error text and leaves the screen open for a retry.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = activity.getResources().getString(R.string.pdf_upload_network_error);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Tears down any existing PDF view and builds a new one for file at page 0, replacing the
     * layout's contents. All areas from every entry are handed over as tips.
     */
    public void loadPdf(String file, int pageNum) {
        // The old view is released before a new one is made, so only one view holds the file open.
        if (pdfView != null) {
            pdfView.release();
            pdfView = null;
        }
        pdfView = new BelrerixPDFView(activity, file);
        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.removeAllViews();
        mainLayout.addView(pdfView);
        pdfView.setPage(0);
        pageText.setText(String.format("%d/%d", pdfView.getCurrentPageIndex() + 1, pdfView.getPageSize()));

        // The overlay covers the areas of all entries, not just the current one; it needs
        // signInfos, so the config must already be parsed.
        List<PDFAreaModel> allSignAreas = new ArrayList<>();
        for (PDFSignInfoModel infoModel : signInfos) {
            allSignAreas.addAll(infoModel.getArea());
        }
        pdfView.setListener(this);
        pdfView.setTips(allSignAreas);
    }

    /**
     * Asks for fine location at runtime on API 23 and above only when it is not granted yet;
     * Android ties Bluetooth discovery results to location access on these versions.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 申请权限
            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 4);
            }
        }
    }

    /**
     * Returns false as soon as an entry marked needed has a false flag; entries not marked needed
     * can stay unsigned, and when none are marked needed the result is true.
     */
    public boolean areNeededAreasSigned() {
        for (int i = 0; i <= lastSignIndex; i++) {
            PDFSignInfoModel model = signInfos.get(i);
            if (model.isNeeded() && !signedFlags.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignores every click until a PDF view exists; paging clicks are also ignored while the
     * current page is still loading.
     */
    @Override
    public void onClick(View view) {
        if (pdfView == null)
            return;
        int pageSize = pdfView.getPageSize();
        int currentPageIndex = pdfView.getCurrentPageIndex();
        int nextPageIndex;
        switch (view.getId()) {
            case R.id.btn_prev:
                if (!pdfView.isLoadPageFinish())
                    return;
                nextPageIndex = currentPageIndex - 1;
                // The bounds check keeps paging inside 0 to pageSize - 1, so Prev on the first
                // page and Next on the last change nothing. The counter is still refreshed in
                // 1-based form, for example "3/10".
                if (nextPageIndex >= 0 && nextPageIndex < pageSize) {
                    pdfView.setPage(nextPageIndex);
                }
                pageText.setText(String.format("%d/%d", pdfView.getCurrentPageIndex() + 1, pdfView.getPageSize()));
                break;
            case R.id.btn_next:
                if (!pdfView.isLoadPageFinish())
                    return;
                nextPageIndex = currentPageIndex + 1;
                if (nextPageIndex >= 0 && nextPageIndex < pageSize) {
                    pdfView.setPage(nextPageIndex);
                }
                pageText.setText(String.format("%d/%d", pdfView.getCurrentPageIndex() + 1, pdfView.getPageSize()));
                break;
            case R.id.btn_sign:
                signOrPrompt();
                break;
            case R.id.btn_upload:
                // Upload requires both every needed entry signed and the last entry signed;
                // message 8 then offers the upload.
                if (areNeededAreasSigned() && allSigned) {
                    handler.sendEmptyMessage(8);
                } else {
                    Toast.makeText(activity, R.string.pdf_file_not_sign, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_belrerix:
                showBluetoothDevices();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screen in a fixed order: the crypto service and activity first, since
     * readIntentParams uses the activity, then views and dialogs, then the HTTP client and
     * receiver, and finally the async config fetch that sets off the rest.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = layoutInflater.inflate(R.layout.fragment_stock, container, false);
        deviceService = BelrerixApplication.getInstance().getCryptoService();
        activity = this.getActivity();
        readIntentParams(activity.getIntent());
        bindViews(layout);
        setClickListeners();
        initHttpClient();
        registerBluetoothReceiver();
        loadSignConfig();
        return layout;
    }

    /**
     * Releases the PDF view and unregisters the discovery receiver, catching any exception so
     * cleanup does not throw out of teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (pdfView != null) {
                pdfView.release();
                pdfView = null;
            }
            if (bluetoothReceiver != null) {
                activity.unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long presses on the PDF view are ignored.
     */
    @Override
    public void onLongClick(BelrerixPDFView view, float x, float y) {

    }

    /**
     * Marks the document as read on reaching the last page, for example index 9 of 10 pages, and
     * refreshes the page counter on every change.
     */
    @Override
    public void onPageChange(BelrerixPDFView view, int index) {
        if (pdfView.getCurrentPageIndex() + 1 == pdfView.getPageSize()) {
            // The check keeps the tip from being reset on later visits to the last page; pagesRead
            // never goes back to false.
            if (!pagesRead) {
                pagesRead = true;
                tipsText.setText(R.string.pdf_read_finish);
                tipsText.setTextColor(Color.GREEN);
            }
        }
        pageText.setText(String.format("%d/%d", pdfView.getCurrentPageIndex() + 1, pdfView.getPageSize()));
    }
}
