/*
 * Loads the native device library and keeps one shared instance once loading succeeds. getInstance
 * returns null when loading fails, and a later call retries because instance is still null.
 */
package net.belrerix.pki.longmaigm3000.ble;

import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

/**
 * SDK初始化文件
 */

public class InitialSingleton {

    private InitialSingleton(){}

    private static InitialSingleton instance;

    /*
     * 加载SDK
     */
    public static InitialSingleton getInstance(Context context){
        if (instance != null) {
            return instance;
        }
        // A return of zero from SOF_LoadLibrary counts as success.
        if (0 == SOF_DeviceLib.SOF_LoadLibrary(context, "2",
                "mToken K5 Bluetooth",
                "com.talbevel.security.plugin.driver.ble.BLEDriver","K5RSA")) {
            instance = new InitialSingleton();
        }
        return instance;
    }
}
