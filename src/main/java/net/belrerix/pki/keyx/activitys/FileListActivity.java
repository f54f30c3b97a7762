/*
 * Lets the user browse external storage from its root, pick a file and hand its Uri back as the
 * activity result, or long-press an entry to share or delete it. onCreate reads an optional filter
 * from the launch intent, finds the views, binds the list listeners, lists the storage root and
 * then asks for storage permissions. showDirectory is the one place that sets currentDir, the path
 * label and the adapter contents, so navigation, deletes and a permission grant all refresh
 * through it. Back presses climb toward the root recorded by initData, and the action menu and the
 * delete confirmation share one dialog field.
 */
package net.belrerix.pki.keyx.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.adapter.FileListAdapter;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.AppLog;

public class FileListActivity extends BaseActivity implements AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener{
    /**
     * Directory currently on screen; reassigned only inside showDirectory.
     */
    File currentDir;
    FileListAdapter adapter;
    ListView fileList;
    TextView pathView;
    /**
     * Absolute path of the storage root, where back navigation stops climbing and closes the
     * activity instead.
     */
    String rootPath;
    Activity activity;
    /**
     * Holds whichever dialog is open, either the action menu or the delete confirmation.
     */
    AlertDialog dialog;
    private TextView titleView ;
    /**
     * Must match the check in onRequestPermissionsResult, or a grant will not refresh the listing.
     */
    final int permissionRequestCode = 2;

    /**
     * 用于过滤显示的文件。
     */
    private String fileFilter = null;

    /**
     * 删除文件对话框
     * @param file 要删除的文件
     */
    private void showDeleteDialog(final File file) {
        // Cancelling the previous dialog keeps at most one open.
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(activity, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
				.setTitle(R.string.pdf_tips)
				.setMessage(R.string.pdf_where_to_delete_file)
				.setNegativeButton(R.string.pdf_cancel,null)
		        .setPositiveButton(R.string.pdf_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // File.delete returns false instead of throwing on failure, and for a directory it
                // only succeeds when the directory is empty.
                if (file.delete()) {
                    Toast.makeText(activity, R.string.pdf_file_delete_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.pdf_file_delete_fail, Toast.LENGTH_SHORT).show();
                }
                // Relisting runs after both outcomes, so a deleted entry drops out of the list.
                showDirectory(currentDir);
			}
		}).create();
        dialog.show();

    }
    /**
     * 检查并申请存储读写权限
     */
    private void requestStoragePermissions() {
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(getResources().getString(R.string.tips_open_file_permission), permissionRequestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 从启动参数中读取文件过滤条件
     */
    private void readFileFilter(){
        try{
            // getStringExtra yields null when the extra is absent, leaving the filter null.
            fileFilter = getIntent().getStringExtra("FILE_FILTER");
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logThrowable("FileListAct",e);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        adapter = new FileListAdapter();
        fileList.setAdapter(adapter);
        // initData runs again after a permission grant, so it also resets navigation to the root
        // and installs a fresh adapter.
        currentDir = Environment.getExternalStorageDirectory();
        rootPath = currentDir.getAbsolutePath();
        // This first listing happens before the permission request, with whatever access is held
        // at that moment.
        showDirectory(currentDir);
        titleView.setText(R.string.file_list_title);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        fileList.setOnItemClickListener(this);
        fileList.setOnItemLongClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        fileList = findViewById(R.id.lv_file_list);
        pathView = findViewById(R.id.tv_path);
        titleView = findViewById(R.id.tv_title_center_text);
    }

    public void showDirectory(File directory) {
        currentDir = directory;
        pathView.setText(currentDir.getAbsolutePath().toString());
        // The filter is passed exactly as read from the intent, possibly null.
        List<File> files = FileUtils.listFilesMatching(currentDir, fileFilter);
        // Replacing the whole list, then notifying, keeps the adapter in step with currentDir.
        adapter.clear();
        adapter.addAll(files);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Paths are compared as strings: with root /storage/emulated/0 and currentDir
        // /storage/emulated/0/Download the parent is shown; at the root itself the default back
        // handling finishes the activity.
        if (rootPath.equals(currentDir.getAbsolutePath().toString())) {
            super.onBackPressed();
        } else {
            File parent = currentDir.getParentFile();
            showDirectory(parent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        activity = this;
        readFileFilter();
        initViews();
        bindListeners();
        initData();
        // Requested last, so the views and adapter already exist when the result arrives.
        requestStoragePermissions();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the list last given to the adapter by showDirectory.
        File file = (File) adapter.getItem(position);
        if (file.isDirectory()) {
            showDirectory(file);
        }else {
            Intent intent = new Intent();
            // The caller receives this file Uri through its activity result along with RESULT_OK.
            intent.setData(Uri.fromFile(file));
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (dialog != null) {
            dialog.cancel();
        }
        final File file = (File) adapter.getItem(position);
        // Entry 0 shares and entry 1 deletes in the switch below; any other index does nothing.
        String [] menuList = getResources().getStringArray(R.array.pdf_share_or_delete);
        dialog = new AlertDialog.Builder(this, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).
                setTitle(R.string.pdf_please_choose_method).
                setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        FileUtils.shareFile(activity, file.getAbsolutePath());
                        // Qualified with FileListActivity.this because the dialog parameter
                        // shadows the field.
                        FileListActivity.this.dialog.cancel();
                        break;
                    case 1:
                        // The menu is closed before the confirmation replaces it in the shared
                        // field.
                        FileListActivity.this.dialog.cancel();
                        showDeleteDialog(file);
                        break;
                    default:
                        break;
                }
            }
        }).create();
        dialog.show();
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listing is rebuilt only when both storage permissions are granted. The two results
        // follow the order they were requested in requestStoragePermissions: read, then write.
        if (permissionRequestCode == requestCode && grantResults != null
                && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            initData();
        }
    }
}
