/*
 * Lets the user write a seal image to a chosen seal device, either drawn by hand or loaded from an
 * image file under 32768 bytes, and read the stored seal back for preview. A device picker opens
 * once the view is created; with no devices, or on cancel, the activity finishes. inputMode
 * decides whether confirmWriteSeal takes the drawing's bitmap data or the file's raw bytes, and
 * the bytes are previewed before writing. Reads and writes run as tasks on a single-thread
 * executor, so they run one at a time in order; the progress dialog is shown before each task is
 * queued and the task dismisses it when it ends.
 */
package net.belrerix.pki.keyx.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.FileListActivity;
import net.belrerix.pki.keyx.dialog.ImagePreviewDialog;
import net.belrerix.pki.keyx.dialog.ImagePreviewListener;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.FreeUtils;
import net.belrerix.pki.keyx.error.IdGenerator;
import net.belrerix.pki.keyx.views.HandWriteDrawingView;

public class WriteSealFragment extends BaseFragment implements View.OnClickListener {

    Button clearButton;
    Button okButton;
    ImageView sealImage;
    HandWriteDrawingView handWriteView;
    TextView inputModeText;
    RelativeLayout handWriteLayout;
    RelativeLayout selectImageLayout;
    Button viewButton;

    /**
     * Switched by showSealImage and switchToHandWrite; confirmWriteSeal picks the data source from
     * it.
     */
    int inputMode = 1; // 1 手写， 2 导入
    /**
     * Path of the last imported image; confirmWriteSeal reads the file again from it.
     */
    String sealImagePath = "";
    List<Device2> devices;
    /**
     * Set only when a picker item is tapped; the picker cannot be cancelled other than by its
     * cancel button, which finishes the activity.
     */
    Device2 selectedDevice;
    /**
     * Reset on each confirm and read by the worker in writeSealToDevice.
     */
    private byte[] sealData = null;
    private String defaultSealName = "用户签章";
    /**
     * Filled by readSealData on the worker thread and decoded for preview on the UI thread.
     */
    private byte[] sealImageData = null;
    /**
     * A single worker keeps device calls in submission order, one at a time; it is shut down in
     * onDestroy.
     */
    ExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    //读取旋转后的签章图片
    private Bitmap loadRotatedBitmap(String path) {
        // The bitmap is turned 270 degrees, so a 200x100 image shows as 100x200. The source is
        // recycled only when createBitmap returned a new bitmap, since it can return the source
        // itself.
        Bitmap rotatedBitmap = null;
        Bitmap tmp = BitmapFactory.decodeFile(path);
        Matrix tMatrix = new Matrix();
        tMatrix.setRotate(270.0f);
        rotatedBitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), tMatrix, false);
        if (rotatedBitmap != tmp)
            tmp.recycle();
        return rotatedBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_seal, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but accepts no new ones.
        executor.shutdown();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before bindListeners, because it attaches click listeners to
        // those fields.
        bindViews(view);
        // The picker is shown before the listeners are attached, once the views exist.
        selectDevice();
        bindListeners();

    }

    private void bindListeners() {
        clearButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        handWriteLayout.setOnClickListener(this);
        selectImageLayout.setOnClickListener(this);
        viewButton.setOnClickListener(this);
    }

    private void bindViews(View view) {
        clearButton = view.findViewById(R.id.btn_clear);
        okButton = view.findViewById(R.id.btn_ok);
        sealImage = view.findViewById(R.id.ivSeal);
        handWriteView = view.findViewById(R.id.handWriteView);
        inputModeText = view.findViewById(R.id.tv_seal_input_mode);
        handWriteLayout = view.findViewById(R.id.rl_hand_write);
        selectImageLayout = view.findViewById(R.id.rl_select_image);
        viewButton = view.findViewById(R.id.btn_view);
    }

    private void selectDevice() {
        // Any exception while listing devices finishes the activity and shows its message.
        try {
            showDevicePicker();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
            showToast("发生异常:" + e.getMessage());
        }
    }

    private boolean isFileTooLarge(String path) {
        // True at 32768 bytes or more: a 32768-byte file is refused and a 32767-byte one accepted;
        // a missing file has length 0 and passes.
        File file = new File(path);
        if (file.length() >= 32768L) {
            return true;
        }
        return false;
    }

    private void showDevicePicker() throws net.belrerix.pki.PkiException {
        // Throws the library's PkiException, which selectDevice catches.
        devices = getService().getDeviceManager().getDevices();
        if (devices == null || devices.isEmpty()) {
            showToast(getString(R.string.tools_seals_not_found));
            getActivity().finish();
            return;
        }
        List<String> sealNames = new ArrayList<>();
        for (Device2 sealDevice : devices) {
            // Names are added in device order, so the tapped index maps straight back to devices.
            sealNames.add(sealDevice.getTypeName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.belrerix_list_item_1, R.id.tv_text, sealNames);
        new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.select_device_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedDevice = devices.get(which);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showSealImage(String sealImagePath) {
        // Only the screen shows the rotated image; confirmWriteSeal writes the file's bytes as
        // they are.
        inputMode = 2;
        this.sealImagePath = sealImagePath;
        handWriteView.setVisibility(View.GONE);
        sealImage.setVisibility(View.VISIBLE);
        sealImage.setImageBitmap(loadRotatedBitmap(sealImagePath));
    }

    private void startReadSeal() {
        readSealInBackground();
    }

    private void readSealInBackground() {
        // 使用ProgressDialog来处理
        showProgressDialog(true);
        // readSealData dismisses the progress dialog shown just before.
        executor.execute(() -> {
            readSealData();
        });
    }

    private void showSealPreviewOnUi() {
        Activity activity = getActivity();
        // When the fragment is detached there is no activity and the preview is skipped.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                showSealPreviewDialogOnUi();
            });
        }
    }

    private void showSealPreviewDialog() {
        ImagePreviewDialog previewDialog = new ImagePreviewDialog(getContext());
        previewDialog.setTitle(defaultSealName);
        previewDialog.setImage(BitmapFactory.decodeByteArray(sealImageData, 0, sealImageData.length));
        previewDialog.show();

    }

    private void openImagePicker() {
        Intent intent = new Intent();
        // The regex keeps only names ending in the listed image extensions.
        intent.putExtra("FILE_FILTER", ".*(.jpg|.png|.gif|.jpeg|.bmp)$");
        intent.setClass(getContext(), FileListActivity.class);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void switchToHandWrite() {
        inputMode = 1;
        sealImage.setVisibility(View.GONE);
        handWriteView.setVisibility(View.VISIBLE);
        // startNew wipes the drawing so a fresh seal is drawn.
        handWriteView.startNew();
    }

    private void confirmWriteSeal() {
        sealData = null;
        String msg = "是否写入此签章图片?";
        // If the count query throws, sealCount stays 0 and the plain write prompt is used.
        int sealCount = 0;
        try {
            sealCount = selectedDevice.getSealCount();

        } catch (Exception e) {

        }
        // If the count query throws, sealCount stays 0 and the plain write prompt is used. Any
        // positive count switches to the overwrite prompt.
        if (sealCount > 0) {
            msg = "是否覆盖已有的签章图片?";
        }
        switch (inputMode) {
            case 1:
                // With nothing drawn, a toast is shown and no preview opens.
                if (!handWriteView.isHasPaint()) {
                    showToast(getResources().getString(R.string.seal_view_nothing_paint));
                    return;
                }
                sealData = handWriteView.getBitmapData();
                // Integer division logs whole kilobytes, e.g. 5000 bytes logs 4.
                AppLog.logError("WriteSealFragment", "SealSize " + sealData.length / 1024);
                break;
            case 2:
                try {
                    // A read failure leaves sealData null, which the check below reports.
                    sealData = FileUtils.readBytesAndClose(new FileInputStream(sealImagePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        if (sealData == null) {
            showToast(getString(R.string.seal_read_image_fail));
            return;
        }
        AppLog.logError("writeSealSize", "" + sealData.length);
        ImagePreviewDialog previewDialog = new ImagePreviewDialog(getContext());
        previewDialog.setTitle(msg);
        // The preview decodes the exact bytes that will be written.
        previewDialog.setImage(BitmapFactory.decodeByteArray(sealData, 0, sealData.length));
        previewDialog.setListener(new ImagePreviewListener() {
            @Override
            public void onOk() {
                // Only OK queues the write; closing the dialog writes nothing.
                writeSealInBackground();
            }

            @Override
            public void onClose() {

            }
        });
        previewDialog.show();

    }

    private void writeSealInBackground() {
        // 使用ProgressDialog来处理
        showProgressDialog(true);
        executor.execute(() -> {
            writeSealToDevice();
        });
    }


    private void clearSeal() {
        // Clears both views whatever the mode; inputMode and sealImagePath stay as they were.
        sealImage.setImageBitmap(null);
        handWriteView.startNew();
    }

    private void writeSealToDevice() {
        // Runs on the executor thread. The alias defaults to a generated id and is replaced by the
        // first certificate's subject CN; the certificates are freed after reading it. With an
        // empty or null password nothing is written and no toast shows, and the finally block
        // always dismisses the progress dialog.
        try {
            String password = new PasswordPrompt(getContext(), null, selectedDevice).askCertificatePassword();
            List<Certificate> certs = selectedDevice.getAllCerts();
            String alias = IdGenerator.generateId();
            if (certs != null && !certs.isEmpty()) {
                Certificate cert = certs.get(0);
                alias = cert.getSubjectCN();
                FreeUtils.freeAll(certs);
            }

            if (!TextUtils.isEmpty(password)) {
                // Slot 0 is the same slot that readSealData reads with getSealData(0).
                selectedDevice.setSeal(password, 0, alias, sealData);
                showToast("写入成功");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showToast("发生异常:" + e.getMessage());
        } finally {
            dismissProgressDialog();
        }
    }

    private void showSealPreviewDialogOnUi() {
        showSealPreviewDialog();
    }

    private void readSealData() {
        try {
            // An empty result is handled like a missing one: a toast, then the dialog is
            // dismissed.
            sealImageData = selectedDevice.getSealData(0);
            if (sealImageData == null || sealImageData.length == 0) {
                showToast("暂无签章数据");
                dismissProgressDialog();
                return;
            }
            // The preview is posted to the UI thread because this runs on the worker.
            showSealPreviewOnUi();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("读取签章失败:" + e.getMessage());
        }
        // The exception path reaches this call; the empty path already dismissed and returned.
        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful pick from openImagePicker is handled; a cancelled pick is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            // The URI's path is used directly as a file path for the size check and later reads.
            String path = uri.getPath();
            if (isFileTooLarge(path)) {
                showToast("图片大于32KB");
                return;
            }
            showSealImage(path);
        }
    }

    @Override
    public void onClick(View view) {
        // Separate checks, but the views are distinct, so only one action runs per click.
        if (view == clearButton) {
            clearSeal();
        }
        if (view == okButton) {
            confirmWriteSeal();
        }
        if (view == handWriteLayout) {
            switchToHandWrite();
        }
        if (view == selectImageLayout) {
            openImagePicker();
        }
        if (view == viewButton) {
            startReadSeal();
        }
    }
}
