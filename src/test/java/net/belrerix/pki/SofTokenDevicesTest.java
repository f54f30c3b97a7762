package net.belrerix.pki;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.belrerix.pki.longmaigm3000.ble.GM3000BleDeviceFactory;
import net.belrerix.pki.longmaigm3000.otg.GM3000OtgDeviceFactory;
import net.belrerix.pki.talbevel3000.tf.GM3000TfDeviceFactory;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.TokenJobs;

/**
 * The mToken SOF backends (Bluetooth, USB OTG, TF card), each made by its factory with the
 * constructor the device registry calls, over the software token.
 */
@RunWith(RobolectricTestRunner.class)
public class SofTokenDevicesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        SoftTokens.reset();
        NativeState.reset();
    }

    private static GeneralDevice only(SupportiveDevice factory) throws PkiException {
        List<GeneralDevice> devices = factory.getAllDevices();
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    @Test
    public void bluetoothKeyAtItsAddress() throws Exception {
        SoftTokens.defaultToken();
        SoftToken token = SoftTokens.create("BLE0000002");
        SoftTokens.bind("00:11:22:33:44:55", token.serial());
        GeneralDevice dev = only(new GM3000BleDeviceFactory(ctx, "00:11:22:33:44:55", "K5"));
        assertEquals("55#BLE0000002", dev.getId());
        TokenJobs.run(dev, token);
    }

    @Test
    public void otgToken() throws Exception {
        GeneralDevice dev = only(new GM3000OtgDeviceFactory(ctx, 0x055C, 0xE600));
        assertEquals("54#" + SoftTokens.DEFAULT_SERIAL + "::" + SoftTokens.DEFAULT_APPLICATION, dev.getId());
        TokenJobs.run(dev, SoftTokens.defaultToken());
    }

    @Test
    public void tfCard() throws Exception {
        GeneralDevice dev = only(new GM3000TfDeviceFactory(ctx));
        assertEquals("56#" + SoftTokens.DEFAULT_SERIAL, dev.getId());
        TokenJobs.run(dev, SoftTokens.defaultToken());
    }
}
