package net.belrerix.pki.ft3000gm.bluetoothkey;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyPeer;
import net.belrerix.testsupport.FtTokenJobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FT3000GMBleDeviceTest {

    @After
    public void clearTokens() {
        SoftTokens.reset();
        NativeState.reset();
    }

    /** The factory, as the device registry calls it, finds the key over BLE; then every job runs on it. */
    @Test
    public void keyFoundOverBleDoesEveryJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mac = "C8:FD:19:00:00:01", name = "FT_0123456789ABC";
        BleKeyPeer key = new BleKeyPeer(app, mac, name);
        final FT3000GMBleDeviceFactory factory = new FT3000GMBleDeviceFactory(app, mac, name);
        List<GeneralDevice> devices = key.connect(factory::getAllDevices);
        assertEquals(1, devices.size());
        FtTokenJobs.check(devices.get(0));
    }
}
