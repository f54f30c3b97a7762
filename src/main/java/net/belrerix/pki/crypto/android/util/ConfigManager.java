/*
 * Holds process-wide configuration set up through init. Init copies bundled asset files into app
 * storage and sets HOME to the app's files directory, fixes the soft-device key file path on
 * external storage, and loads supported devices from JSON asset files. isSupportiveDevice later
 * matches a Bluetooth device name against that list by prefix. Each step logs and swallows its own
 * errors, so init does not throw, and a failed step just leaves its part unset or empty.
 */
package net.belrerix.pki.crypto.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.bean.BluetoothConfigParams;
import net.belrerix.pki.crypto.android.bean.SupportiveDeviceConfigItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置参数
 */
public class ConfigManager {


    private String configPath = "";
    /**
     * Singleton instance, created on first getInstance.
     */
    private static ConfigManager instance;
    /**
     * Empty until loadSupportiveConfigs runs; each load replaces the list instead of clearing it.
     */
    private List<SupportiveDeviceConfigItem> supportiveDevices = new ArrayList<>();

    private ConfigManager() {
    }

    /**
     * Turns the org.json array back into text and lets fastjson bind it to items; any failure
     * returns an empty list, so a bad file adds nothing.
     */
    private static List<SupportiveDeviceConfigItem> parseDeviceItems(JSONArray root) {
        try {
            String json = root.toString();
            return JSON.parseArray(json, SupportiveDeviceConfigItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("ConfigUtil", e);
        }
        return new ArrayList<>();
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public synchronized static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * 加载支持的配置
     */
    private void loadSupportiveConfigs(Context context) {
        // A fresh list on every load, so calling init again does not duplicate entries.
        supportiveDevices = new ArrayList<>();
        AssetManager assets = context.getAssets();
        //分析res/assets目录下的json文件
        //序列化到SupportiveDeviceConfigItem
        String[] folders = null;
        try {
            folders = assets.list("");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("ConfigUtil", e);
        }
        if (folders == null) {
            return;
        }
        for (String folder : folders) {
            // Every root asset whose name starts with this prefix is read, so the configuration
            // can be split across files; their items are appended in listing order.
            if (folder.startsWith("supportivedeviceconfigfile")) {
                InputStream is = null;
                try {
                    is = assets.open(folder);
                    byte[] configData = StreamUtil.readAllBytes(is);
                    String jsonText = StreamUtil.decodeString(configData, "utf-8");
                    JSONObject root = new JSONObject(jsonText);
                    // Only version 1, with its items under content, is understood; other versions
                    // are ignored without a message, and a missing version key throws, so that
                    // file is skipped.
                    int ver = root.getInt("version");
                    switch (ver) {
                        case 1:
                            JSONArray content = root.getJSONArray("content");
                            List<SupportiveDeviceConfigItem> list = parseDeviceItems(content);
                            supportiveDevices.addAll(list);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil2.logThrowable("ConfigUtil", e);
                } finally {
                    // Closed in finally so a parse failure does not leave the asset stream open.
                    StreamUtil.closeQuietly(is);
                }
            }
        }
        LogUtil2.logDebug("Config", "Config Size " + supportiveDevices.size());
    }

    /**
     * Creates belrerix folders on shared external storage and in the app's external files
     * directory, and registers the key file path under the shared-storage folder with FileUtils.
     */
    private void initConfigPath(Context context) {
        //内部存储器
        File baseDir = Environment.getExternalStorageDirectory();
        File externalDir = new File(baseDir, "belrerix");
        externalDir.mkdirs();
        File baseDir2 = context.getExternalFilesDir("");
        File externalDir2 = new File(baseDir2, "belrerix");
        externalDir2.mkdirs();

        File softDevicesFile = new File(externalDir, "netcasoftcertificate.key");
        File softDevicesFile2 = new File(externalDir2, "netcasoftcertificate.key");
        try {
            configPath = softDevicesFile.getAbsolutePath();
            LogUtil2.logInfo("ConfigUtil", "设置软设备地址" + configPath);
            FileUtils.setSoftDeviceFileName(this.configPath);
        } catch (PkiException e) {
            LogUtil2.logError("ConfigUtil", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 复制assets中的trust和ftkey_api.jar到应用文件目录
     */
    private void copyAssets(Context context) {
        File baseDir = context.getFilesDir();
        // Certificate directory under internal app storage, created if absent.
        File certDir = new File(baseDir + "/.BELRERIX/certs");
        if (!certDir.exists() || !certDir.isDirectory()) {
            certDir.mkdirs();
        }
        String trustPath = certDir.toString() + "/trust";
        String jarPath = context.getFilesDir() + "/ftkey_api.jar";
        // 判断assets下面是否存在这两个文件
        try {
            AssetManager mg = context.getResources().getAssets();
            //保存到目录
            if (FileUtils.assetExists(context, "", "trust")) {
                FileUtils.copyStreamToFile(mg.open("trust"), trustPath);
            }
            if (FileUtils.assetExists(context, "", "ftkey_api.jar")) {
                FileUtils.copyStreamToFile(mg.open("ftkey_api.jar"), jarPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logError("ConfigUtil", e.getMessage());
        }
    }

    private void initEnvironment(Context context) {
        copyAssets(context);
        //把HOME环境变量设置为应用的文件目录
        try {
            // HOME points at the app's files directory, which holds .BELRERIX/certs and the jar
            // copied just before; it uses the held application context, not the parameter.
            Util.setEnv("HOME", ContextHolder.getInstance().getAppContext().getFilesDir().getAbsolutePath());
        } catch (PkiException e) {
            e.printStackTrace();
            LogUtil2.logThrowable("ConfigUtil", e);
        }
    }

    /**
     * 初始化环境、软设备路径和支持的设备配置
     */
    public void init(Context context) {
        // Order: environment and copied files first, then the soft-device path, then the device
        // list; until this runs, getSupportiveDevices returns an empty list.
        initEnvironment(context);

        initConfigPath(context);

        loadSupportiveConfigs(context);
    }

    /**
     * 是否支持以下设备名这个设备
     *
     * @param mac MAC地址
     * @param deviceName 设备名
     * @return 是否支持
     */
    public boolean isSupportiveDevice(String mac, String deviceName) {
        // Returns true for the first config whose Bluetooth name is a prefix of deviceName; for
        // example, a configured name "ABC" matches a device named "ABC-1234". An empty device
        // name, or items without Bluetooth params, give no match.
        boolean ret = false;
        List<SupportiveDeviceConfigItem> items = getSupportiveDevices();
        if (items == null) {
            return ret;
        }
        if (TextUtils.isEmpty(deviceName)) {
            return ret;
        }
        for (SupportiveDeviceConfigItem item : items) {
            BluetoothConfigParams params = item.getBluetoothParams();
            if (params == null) {
                continue;
            }
            String name = params.getName();
            if (deviceName.startsWith(name)) {
                return true;
            }
        }
        return ret;
    }

    /**
     * 支持的设备
     *
     * @return 支持的设备
     */
    public List<SupportiveDeviceConfigItem> getSupportiveDevices() {
        // Returns the live list held by the manager, not a copy.
        return this.supportiveDevices;
    }

    /**
     * Reads the path back from FileUtils, where initConfigPath stored it.
     */
    public String getSoftDeviceFileName() {
        return FileUtils.getSoftDeviceFileName();
    }
}
