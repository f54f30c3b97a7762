/*
 * Loads the native device library through SOF_DeviceLib.SOF_LoadLibrary and keeps a process-wide
 * marker instance. getInstance returns null while the load returns non-zero, and it retries the
 * load on the next call.
 */
package net.belrerix.pki.longmaigm3000.otg;

import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

public class InitialSingleton {
    private static InitialSingleton instance;
    private InitialSingleton() {}

    public static InitialSingleton getInstance(Context ctx) {
        if (instance == null) {
            int result = SOF_DeviceLib.SOF_LoadLibrary(ctx, "1", "mToken OTG", "com.talbevel.security.plugin.driver.otg.OTGDriver", "GM3000RSA");
            if (result == 0)
                instance = new InitialSingleton();
        }
        return instance;
    }
}
