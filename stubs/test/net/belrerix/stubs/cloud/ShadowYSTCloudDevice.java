// Stand-in for the cloud key's native library (the YSTCloudDevice natives): key handles, their configuration, and the last-error state.
package net.belrerix.stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.belrerix.pki.clouddevice.YSTCloudDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A call that fails records its code and message as the last error, shared by every handle, until
 * a clear; success leaves it alone. Its only failure: a handle that is unknown or freed.
 */
@Implements(value = YSTCloudDevice.class, isInAndroidSdk = false)
public class ShadowYSTCloudDevice {
    /** the code of this stand-in for an unknown or freed handle */
    public static final int ERROR_INVALID_HANDLE = 0x0A000006;

    private static final Map<Long, byte[]> CONFIGS = new ConcurrentHashMap<Long, byte[]>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static volatile int lastCode = YSTCloudDevice.CODE_SUCCESS;
    private static volatile String lastMessage = "";

    private static boolean live(long handle) {
        if (CONFIGS.containsKey(handle)) {
            return true;
        }
        lastCode = ERROR_INVALID_HANDLE;
        lastMessage = "invalid cloud key handle " + handle;
        return false;
    }

    @Implementation
    protected static long nativeYSTCreateCloudKeyHandle() {
        long h = NEXT.getAndIncrement();
        CONFIGS.put(h, new byte[0]);
        return h;
    }

    @Implementation
    protected static void nativeYSTFreeCloudKeyHandle(long handle) {
        if (live(handle)) {
            CONFIGS.remove(handle);
        }
    }

    @Implementation
    protected static void nativeYSTSetCloudKeyConfig(long handle, byte[] configInfo) {
        if (live(handle)) {
            CONFIGS.put(handle, configInfo.clone());
        }
    }

    @Implementation
    protected static byte[] nativeYSTGetLastErrorMsg() {
        return lastMessage.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int nativeYSTGetLastErrorCode() {
        return lastCode;
    }

    @Implementation
    protected static void nativeYSTClearLastErrorCode() {
        lastCode = YSTCloudDevice.CODE_SUCCESS;
        lastMessage = "";
    }
}
