package net.belrerix.pki.talbevel3000.tf;

import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

/**
 * Loads the SDK with its TF card driver, as InitialSingleton does for OTG and Bluetooth.
 */
public class LibraryLoader {
    private static LibraryLoader instance;
    private LibraryLoader() {}

    /**
     * The loader once SOF_LoadLibrary has succeeded; null if it failed, and the next call tries again.
     */
    public static LibraryLoader load(Context ctx) {
        if (instance == null) {
            int result = SOF_DeviceLib.SOF_LoadLibrary(ctx, "3", "mToken TF", "com.talbevel.security.plugin.driver.tf.TFDriver", "GM3000RSA");
            if (result == 0)
                instance = new LibraryLoader();
        }
        return instance;
    }
}
