package net.belrerix.pki.crypto.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belrerix.pki.clouddevice.YSTCloudDevice;
import net.belrerix.stubs.cloud.ShadowYSTCloudDevice;

/** The cloud key's last error, as the device error messages read it for device type 71. */
@RunWith(RobolectricTestRunner.class)
public class DeviceErrorUtilsTest {
    @Test
    public void cloudKeyErrorIsReportedForType71UntilCleared() throws Exception {
        YSTCloudDevice key = YSTCloudDevice.newInstance();
        key.free();
        key.setCloudKeyConfig("{}"); // on the freed handle: the cloud library records an error
        String expected = "invalid cloud key handle 0 错误码:" + ShadowYSTCloudDevice.ERROR_INVALID_HANDLE;
        assertEquals("", DeviceErrorUtils.getErrorMessage(70));
        assertEquals(expected, DeviceErrorUtils.getErrorMessage(71));
        DeviceErrorUtils.clearError(70);
        assertEquals(expected, DeviceErrorUtils.getErrorMessage(71));
        DeviceErrorUtils.clearError(71);
        assertEquals("", DeviceErrorUtils.getErrorMessage(71));
    }
}
