package net.belrerix.pki.ft3000gm.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.stubs.ftcos.FtUsbLink;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;
import net.belrerix.testsupport.FtTokenJobs;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;
import net.belrerix.testsupport.UsbTokens;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ft3000gmOtgDeviceTest {
    private Provider provider;

    @After
    public void clearTokens() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        NativeState.reset();
        ShadowUsbBulkConnection.clear();
    }

    /**
     * The device registry, on the USB attach, opens the token through its factory; every job runs on it,
     * then a new SM2 key pair is made in a free container and its PKCS#10 request verifies.
     */
    @Test
    public void tokenOpenedOverUsbDoesEveryJobAndCertifiesANewKey() throws Exception {
        provider = ProviderSupport.start();
        UsbTokens.plug(RuntimeEnvironment.getApplication(), "/dev/bus/usb/001/002", 0x096E, 0x0317,
                new FtUsbLink(SoftTokens.defaultToken()));
        CertCacheProxyDevice dev = RegistrySupport.usb("47#");
        FtTokenJobs.check(dev);

        String name = dev.generateKeyPair(4);
        assertTrue(name.endsWith("#SM2_256#S"));
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(
                dev.generatePKCS10CertReq("CN=FT OTG,C=CN", name, 25, null));
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TokenCrypto.BC)
                .build(p10.getSubjectPublicKeyInfo())));
        String container = name.substring(0, name.indexOf('#'));
        assertArrayEquals(SoftTokens.defaultToken().application(SoftTokens.DEFAULT_APPLICATION).container(container)
                .publicKey(net.belrerix.stubs.token.Container.Usage.SIGN).getEncoded(),
                p10.getSubjectPublicKeyInfo().getEncoded());
        assertTrue(((Ft3000gmOtgDevice) dev.getDevice()).update()); // read the token again
        List<String> names = dev.getKeyPairNames();
        assertTrue(names.contains(name));
        assertEquals(5, names.size()); // in a free container: the token's own key pairs stay
    }
}
