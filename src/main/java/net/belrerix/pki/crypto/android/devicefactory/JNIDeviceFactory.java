/*
 * Registers a vendor device provider from a native library and lists the devices of one device
 * type as GeneralDevice objects. The full constructor first loads the native library through
 * JniResourceMgr, then registers the provider with Util using a path under the app's files
 * directory and a Base64-decoded blob. Both steps log failures instead of throwing, so an instance
 * can exist with no working provider. getAllDevices later opens a DeviceSet for the stored type,
 * and the static createDevice works on the soft device file without needing an instance.
 */
package net.belrerix.pki.crypto.android.devicefactory;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Base64;
import net.belrerix.pki.Device;
import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SupportiveDevice;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.android.device.JniResourceMgr;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.FileUtils;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;

/**
 * 加载设备厂商结构体
 */
public class JNIDeviceFactory extends SupportiveDevice
{

    private static final String TAG = "JNIDeviceFactory";
    /**
     * Set only by the full constructor; the no-argument constructor leaves it 0, and getAllDevices
     * then uses 0.
     */
    private int mDevicetype;
    public JNIDeviceFactory() {
    }

    public JNIDeviceFactory(Context context, int mDevicetype, String deviceFileName, String base64, String moudleName) {
        this.mDevicetype = mDevicetype;
        try {
            JniResourceMgr.getInstance().loadLibrary(context, deviceFileName);
        }catch (Exception e){
            LogUtil2.logThrowable(TAG, e);
            e.printStackTrace();
        }
        // deviceFileName fills loadProvider's path parameter and moudleName its last parameter, so
        // the registered path is the files directory plus the device file name.
        loadProvider(context.getFilesDir().getAbsolutePath(),mDevicetype, deviceFileName, base64, moudleName);
    }


    private void loadProvider(String libPath,int deviceType, String moudleName, String base64, String libraryName)
    {
        try {
            // For example, files directory /data/x/files and name libdev.so give
            // /data/x/files/libdev.so; a failed registration is logged by message only.
            Util.addDeviceProviderByPath(deviceType, libPath + File.separator + moudleName, Base64.decode(0, base64), libraryName);
        } catch (PkiException e) {
            LogUtil2.logError(TAG, e.getMessage());
        }
    }

    private void loadProviderMinAndroid23(String x,int deviceType, String deviceFileName, String base64, String password)
    {
        try {
            // Joins the two names with "!" rather than a file separator.
            Util.addDeviceProviderByPath(deviceType, x + "!" + deviceFileName, Base64.decode(0, base64), password);
        } catch (PkiException e) {
            LogUtil2.logError(TAG, e.getMessage());
        }
    }

    /**
     * Creation is refused with error -6 only when the soft device file exists and
     * verifySoftDeviceFile reports true. Otherwise the soft device file is created.
     */
    public static void createDevice(Context context, String param, String pin)
            throws IOException, NoSuchAlgorithmException, PkiException
    {
        File file = new File(ConfigManager.getInstance().getSoftDeviceFileName());
        if (file.exists()) {
            if (FileUtils.verifySoftDeviceFile(ConfigManager.getInstance().getSoftDeviceFileName())) {
                throw ErrorMessages.errorFromCode(-6);
            }
        }

        FileUtils.createSoftDeviceFile(ConfigManager.getInstance().getSoftDeviceFileName());
    }

  @Override
    public List<GeneralDevice> getAllDevices() {
        // If an error occurs partway through, the devices added so far are still returned, and the
        // list comes back empty when the set cannot be opened.
        List<GeneralDevice> deviceList = new ArrayList<>();

        DeviceSet deviceSet = null;
        try {
            deviceSet = new DeviceSet(mDevicetype, 256);
            int size = deviceSet.count();

            for (int i = 0; i < size; i++) {
                Device device = deviceSet.get(i);
                device.setAlwaysVerifyPassword(true);
                deviceList.add(device);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logError(TAG, e.getMessage());
        } finally {
            // Runs on success and failure alike, including when the DeviceSet constructor threw
            // and deviceSet is still null.
            ObjectFreeUtils.free(deviceSet);
        }

        return deviceList;

    }
}
