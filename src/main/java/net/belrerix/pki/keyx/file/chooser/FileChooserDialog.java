/*
 * Browses the external storage directory in a dialog and returns a chosen folder or file through
 * OnFileSelectedListener. navigate is the only place that sets currentPath, updates the path field
 * and refills the list. The list holds subdirectories in mode 4 and all entries in mode 5. Tapping
 * a directory descends into it, and the back button climbs but stops at rootPath. A folder is
 * returned by OK in mode 4, and a file by tapping it in mode 5; Builder creates the dialog and
 * then overwrites its mode, root and listener.
 */
package net.belrerix.pki.keyx.file.chooser;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.adapter.FileListAdapter;
import net.belrerix.pki.keyx.error.FileUtils;

public class FileChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    ImageButton backButton;
    EditText pathInput;
    Button cancelButton;
    Button okButton;
    ListView fileList;
    OnFileSelectedListener listener;
    FileListAdapter adapter;

    // 4 chooses a folder, 5 chooses a file
    int mode = 5;
    /**
     * Starts at the storage root and is replaced by navigate on every move.
     */
    String currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();


    public FileChooserDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_file);

        bindViews();
        bindListeners();
        // This first listing uses the default mode 5. build calls navigate again after changing
        // the mode, so the list shown matches the Builder's mode.
        navigate(currentPath);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        fileList.setOnItemClickListener(this);
    }

    private void navigate(String path) {
        currentPath = path;
        pathInput.setText(currentPath);
        // One adapter is created lazily and refilled on each navigation instead of being replaced.
        if (adapter == null) {
            adapter = new FileListAdapter();
        }
        adapter.clear();
        // A mode other than 4 or 5 leaves the list empty.
        switch (mode) {
            case 4:
                adapter.addAll(FileUtils.listSubdirectories(new File(path)));
                break;
            case 5:
                adapter.addAll(FileUtils.listFilesMatching(new File(path), null));
                break;
        }
        fileList.setAdapter(adapter);
    }

    private void bindViews() {
        backButton = findViewById(R.id.imagebutton_dialog_file_back);
        pathInput = findViewById(R.id.edittext_dialog_file_path);
        cancelButton = findViewById(R.id.button_dialog_file_cancel);
        okButton = findViewById(R.id.button_dialog_file_ok);
        fileList = findViewById(R.id.listview_dialog_file);
    }

    @Override
    public void onClick(View v) {
        // At rootPath the back button does nothing, so navigation never climbs above the root.
        if (backButton == v && !currentPath.equals(rootPath)) {
            navigate(new File(currentPath).getParent());
        }
        if (cancelButton == v) {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        }
        if (okButton == v) {
            // In mode 4, OK returns the folder currently shown as a one-element list. In mode 5,
            // OK only shows a hint, because a file is chosen by tapping it.
            switch (mode) {
                case 4: {
                    if (listener != null) {
                        ArrayList<File> result = new ArrayList<>();
                        result.add(new File(currentPath));
                        listener.onSelected(result);
                    }
                    dismiss();
                }
                break;
                case 5:
                    Toast.makeText(getContext(), R.string.select_file_tips, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = adapter.getItems().get(position);

        // Directories are entered in either mode. A tapped file is returned only in mode 5 and is
        // ignored in mode 4.
        if (file.isDirectory()) {
            navigate(file.getAbsolutePath());
        } else if (file.isFile()) {
            switch (mode) {
                case 5: {
                    if (listener != null) {
                        ArrayList<File> result = new ArrayList<>();
                        result.add(file);
                        listener.onSelected(result);
                    }
                    dismiss();
                }
                break;
            }
        }
    }

    public interface OnFileSelectedListener {
        public void onSelected(ArrayList<File> selectedFiles);

        public void onCancel();
    }

    public static class Builder {
        /**
         * Defaults to mode 4, unlike a dialog constructed directly, which keeps mode 5.
         */
        private int mode = 4;
        private boolean cancelable = true;
        private boolean cancelOnOutside = true;
        private String title = "选择文件";
        /**
         * No setter changes this, so a built dialog's root is always the external storage
         * directory.
         */
        private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        private Context context;
        private OnFileSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setListener(OnFileSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOnOutside(boolean cancelOnOutside) {
            this.cancelOnOutside = cancelOnOutside;
            return this;
        }

        /**
         * The dialog is built with the context passed here, not the one given to the Builder. The
         * listener is attached last, and nothing in build triggers a callback, so it is in place
         * before any user action.
         */
        public FileChooserDialog build(Context context) {
            FileChooserDialog dialog = new FileChooserDialog(context);
            dialog.mode = this.mode;
            dialog.rootPath = this.rootPath;
            dialog.currentPath = this.rootPath;
            dialog.navigate(this.rootPath);
            dialog.setCancelable(this.cancelable);
            dialog.setCanceledOnTouchOutside(this.cancelOnOutside);
            dialog.setTitle(this.title);
            dialog.listener = this.listener;
            return dialog;
        }
    }
}
