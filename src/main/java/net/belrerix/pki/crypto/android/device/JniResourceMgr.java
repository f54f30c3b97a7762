package net.belrerix.pki.crypto.android.device;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import net.belrerix.pki.crypto.android.util.FileUtils;
import net.belrerix.pki.crypto.android.util.LogUtil2;

/**
 * 对jni库的动态库进行装载操作
 *
 */

public class JniResourceMgr {
    HashSet<String> loadedLibs = new HashSet<String>();

    private static JniResourceMgr instance;

    /**
     * Lazily created singleton. The class lock guards only its creation.
     */
    public synchronized static JniResourceMgr getInstance() {
        if (instance == null)
            instance = new JniResourceMgr();

        return instance;
    }

    /**
     * 从assets中复制动态库到files目录并装载
     *
     * @param context 上下文
     * @param libName 动态库文件名
     * @throws IOException
     */
    public void loadLibrary(Context context, String libName) throws IOException {
        // The name is recorded only after System.load succeeds, so a failed load is tried
        // again. A missing asset returns without recording, so it is checked again on each call.
        if (loadedLibs.contains(libName))
            return;

        if (!FileUtils.assetExists(context, "", libName))
            return;

        // 首先从assets下读取到files目录下
        File destFile = new File(context.getFilesDir(), libName);
        // System.load needs an absolute path, hence the copy out of assets into the files
        // directory.
        String destFilePath = destFile.getAbsolutePath();

        FileUtils.copyStreamToFile(context.getAssets().open(libName), destFilePath);

        // 从指定路径中，装载它
        try {
            System.load(destFilePath);
            loadedLibs.add(libName);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil2.logThrowable("JniResourceMgr", e);
            throw new IOException("Failed to load " + libName, e);
        }
    }
}
