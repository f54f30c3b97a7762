/*
 * Connects a simulated FT3000GM Bluetooth key through the provider's device registry and runs the
 * shared token job checks on the device it returns. The teardown stops the registry and resets the
 * soft-token and native stub state, so each test starts empty.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import android.app.Application;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyPeer;
import net.belrerix.testsupport.FtTokenJobs;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FT3000GMBleDeviceTest {
    private Provider provider;

    @After
    public void clearTokens() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        NativeState.reset();
    }

    /** Connected through the device registry, the key is found over BLE; then every job runs on it. */
    @Test
    public void keyFoundOverBleDoesEveryJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same address and name go to the simulated peer and to the registry call, so the
        // registry can find this key.
        String mac = "C8:FD:19:00:00:01", name = "FT_0123456789ABC";
        BleKeyPeer key = new BleKeyPeer(app, mac, name);
        provider = ProviderSupport.start();
        FtTokenJobs.check(key.connect(RegistrySupport.bluetooth(provider, mac, name, "47#")));
    }
}
