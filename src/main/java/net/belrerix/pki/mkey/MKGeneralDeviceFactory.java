/*
 * Prepares the mobile key module and exposes it as a device list. createDevice copies and unpacks
 * the bundled module files, connects the shared MKeyDevice and reads its status. At status 5,
 * treated as uninitialized, it initializes the device with the u and id values from the JSON
 * configuration, and it rejects statuses 1 and 9. getAllDevices returns a list holding one new
 * MKGeneralDevice when its getDeviceInfo gives 1, otherwise an empty list.
 */
package net.belrerix.pki.mkey;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;
import net.belrerix.pki.PkiException;

import org.json.JSONException;
import org.json.JSONObject;

public class MKGeneralDeviceFactory extends SupportiveDevice {

    final static String TRUST_FILE_LIST = "crypto_module.zip";

    public MKGeneralDeviceFactory(Context ctx, String strConf) {
        // Only registers the application context with MKeyTransfer; strConf is not read here.
        MKeyTransfer.setAppContext(ctx);
    }

    public static void createDevice(Context ctx, String strConf, String password) throws Exception {
        MKeyTransfer.setAppContext(ctx);
        if (TextUtils.isEmpty(strConf)) {
            throw new Exception("移动Key配置信息为空。");
        }
        TextUtils.isEmpty(strConf);

        BelrerixDeviceInfo devInfo = null;
        MKeyDevice mkeyDev = null;
        try {
            // 拷贝密码模块配置文件
            initMKeyConfigFile(ctx);

            // 申请论证码模块对象
            MKeyModule.getInstance();

            mkeyDev = MKeyDevice.getInstance();

            // 获取设备信息
            devInfo = mkeyDev.getDeviceInfo();

            // Both keys must be present even when the device is already initialized and they go
            // unused.
            JSONObject conf = new JSONObject(strConf);
            if (!conf.has("u") || !conf.has("id")) {
                throw new Exception("移动Key配置信息服务器地址或appId未设置。");
            }

            // 1. 没有初始化
            if (devInfo.getStatus() == 0x05) {
                String u = conf.getString("u");
                String id = conf.getString("id");
                // At status 5 the device is initialized with the password, URL type 10 and the
                // configured u and id. Statuses 1 and 9 abort, and any other status passes without
                // change.
                mkeyDev.init(password, 10, u, id);
            } else if (devInfo.getStatus() == 1 || devInfo.getStatus() == 9) {
                throw new Exception("设备异常:状态码" + devInfo.getStatus());
            }

        } catch (JSONException e) {
            // Only JSON errors are rewritten; exceptions from the device or the checks above
            // propagate unchanged.
            throw new Exception("移动Key配置信息格式错误。");
        } finally {
            // Device info is backed by a native object and is freed on every path, failures
            // included.
            if (devInfo != null) {
                devInfo.free();
            }
        }
    }

    public static void initMKeyConfigFile(Context ctx) {
        InputStream stream = null;
        AssetManager am = null;

        try {
            am = ctx.getAssets();
            // Copies the zip from assets into the files directory and unpacks it there; any
            // failure is only printed, so createDevice carries on with whatever files exist.
            stream = am.open(TRUST_FILE_LIST);
            String filesPath = ctx.getFilesDir().getAbsolutePath();

            String fileName = filesPath + File.separator + TRUST_FILE_LIST;
            ZipUtil.copy(stream, fileName);

            // 根据配置压缩包解压释放必要的运行文件
            ZipUtil.unzip(fileName, filesPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public List<GeneralDevice> getAllDevices() throws PkiException {
        List<GeneralDevice> gendevs = new ArrayList<GeneralDevice>();
        MKGeneralDevice gendev = new MKGeneralDevice();

        if (gendev.getDeviceInfo() == 1) {
            gendevs.add(gendev);
        }
        return gendevs;
    }


}
