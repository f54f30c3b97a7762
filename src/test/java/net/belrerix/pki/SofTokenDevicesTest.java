/*
 * Reaches each device backend through the device registry of a started Provider, with a SoftToken
 * behind it, and runs the shared token jobs on the device found. A device's id starts with the
 * prefix given to the registry, followed by the token serial and, for USB, the application name.
 * start() brings up the provider, and reset() stops it and clears soft tokens, native state and
 * the USB shadow, so no token or plugged device reaches the next test.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.Container.Usage;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;
import net.belrerix.testsupport.TokenJobs;
import net.belrerix.testsupport.UsbTokens;

/**
 * The mToken SOF backends (Bluetooth, USB OTG, TF card), each reached as the app reaches it through
 * the device registry, over the software token.
 */
@RunWith(RobolectricTestRunner.class)
public class SofTokenDevicesTest {
    private Provider provider;

    @Before
    public void start() throws Exception {
        provider = ProviderSupport.start();
    }

    @After
    public void reset() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        NativeState.reset();
        ShadowUsbBulkConnection.clear();
    }

    @Test
    public void bluetoothKeyAtItsAddress() throws Exception {
        // The default token exists beside the named one; binding ties the Bluetooth address to the
        // named token's serial, and the id below shows that this is the token reached.
        SoftTokens.defaultToken();
        SoftToken token = SoftTokens.create("BLE0000002");
        SoftTokens.bind("00:11:22:33:44:55", token.serial());
        GeneralDevice dev = ProviderSupport.offMain(RegistrySupport.bluetooth(provider, "00:11:22:33:44:55", "K5-0002", "55#"));
        assertEquals("55#BLE0000002", dev.getId());
        TokenJobs.run(dev, token);
    }

    @Test
    public void bluetoothKeyNamesEncryptionKeyByItsBits() throws Exception {
        SoftTokens.defaultToken();
        SoftToken token = SoftTokens.create("BLE0000003");
        Application app = token.application(SoftTokens.DEFAULT_APPLICATION);
        app.pin(Application.USER).verify(SoftTokens.USER_PIN);
        // A 1024-bit encryption pair is generated under the user PIN, and the session is closed
        // before the registry sees the token.
        app.container(SoftTokens.RSA_CONTAINER).generateKeyPair(Usage.ENC, Container.RSA, 1024);
        app.logout();
        SoftTokens.bind("00:11:22:33:44:66", token.serial());
        GeneralDevice dev = ProviderSupport.offMain(RegistrySupport.bluetooth(provider, "00:11:22:33:44:66", "K5-0003", "55#"));
        // The key-pair name joins the container, the algorithm with its bits, and E for the
        // encryption usage, separated by #.
        assertEquals(1024, dev.getKeyPairBits(SoftTokens.RSA_CONTAINER + "#RSA_1024#E"));
    }

    @Test
    public void otgToken() throws Exception {
        // Plugs a shadow USB device with these vendor and product ids; the registry lookup by
        // prefix then finds it.
        UsbTokens.plug(RuntimeEnvironment.getApplication(), "/dev/bus/usb/001/003", 0x055C, 0xE600, null);
        GeneralDevice dev = RegistrySupport.usb("54#");
        assertEquals("54#" + SoftTokens.DEFAULT_SERIAL + "::" + SoftTokens.DEFAULT_APPLICATION, dev.getId());
        TokenJobs.run(dev, SoftTokens.defaultToken());
    }

    @Test
    public void tfCard() throws Exception {
        GeneralDevice dev = RegistrySupport.find("56#");
        assertEquals("56#" + SoftTokens.DEFAULT_SERIAL, dev.getId());
        TokenJobs.run(dev, SoftTokens.defaultToken());
    }
}
