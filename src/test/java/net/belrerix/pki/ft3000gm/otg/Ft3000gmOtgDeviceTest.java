/*
 * Plugs in a simulated USB token backed by the default soft token, gets its device from the
 * registry and runs the shared jobs. It then makes an SM2 key pair, checks the PKCS#10 request
 * against the key the soft token stored, has a test CA certify that key and installs the
 * certificate. Later steps rely on state left by earlier ones: the PIN FtTokenJobs set and the
 * handle update() refreshed. Teardown also clears the shadow USB connections.
 */
package net.belrerix.pki.ft3000gm.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.Certificate;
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
import net.belrerix.testsupport.Sm2Ca;
import net.belrerix.testsupport.Sm2Kit;
import net.belrerix.testsupport.TestPki;
import net.belrerix.testsupport.TokenCerts;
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
        // USB connections opened by this test are cleared along with the tokens and native state.
        ShadowUsbBulkConnection.clear();
    }

    /**
     * The device registry, on the USB attach, opens the token through its factory; every job runs on it,
     * then a new SM2 key pair is made in a free container and its PKCS#10 request verifies; the certificate a CA
     * issues from that request, once installed, is listed and signs.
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
        // The request's self-signature is checked with the public key it carries, which shows the
        // token signed it with the new private key.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TokenCrypto.BC)
                .build(p10.getSubjectPublicKeyInfo())));
        // The container is the text before the first '#': a name X#SM2_256#S gives X.
        String container = name.substring(0, name.indexOf('#'));
        // The request must carry exactly the public key the soft token stored as that container's
        // signing key.
        assertArrayEquals(SoftTokens.defaultToken().application(SoftTokens.DEFAULT_APPLICATION).container(container)
                .publicKey(net.belrerix.stubs.token.Container.Usage.SIGN).getEncoded(),
                p10.getSubjectPublicKeyInfo().getEncoded());
        assertTrue(((Ft3000gmOtgDevice) dev.getDevice()).update()); // read the token again
        List<String> names = dev.getKeyPairNames();
        assertTrue(names.contains(name));
        assertEquals(5, names.size()); // in a free container: the token's own key pairs stay

        byte[] der = new Sm2Ca().issue("CN=FT OTG,C=CN", p10.getSubjectPublicKeyInfo(), TestPki.SIGN_USAGE);
        assertTrue(dev.verifyPwd(1, "55667788")); // the PIN FtTokenJobs left, on the handle update() made
        dev.installCert(new Certificate(der));
        Certificate installed = null;
        // Finds the listed certificate whose DER equals the issued one. If none matches, installed
        // stays null and the next assert fails.
        for (Certificate c : dev.getCerts()) {
            installed = Arrays.equals(der, c.derEncode()) ? c : installed;
        }
        assertNotNull(installed);
        // The installed certificate must map back to the name of the generated key pair.
        assertEquals(name, dev.getKeyPairName(installed));
        byte[] message = "signed with the installed certificate".getBytes();
        java.security.Signature v = java.security.Signature.getInstance("SM3withSM2", TokenCrypto.BC);
        v.initVerify(TokenCerts.key(der));
        v.update(message);
        // The token's signature is checked by the standard SM3withSM2 verifier, using the plain
        // message and the certificate's public key.
        assertTrue(v.verify(dev.getSignHashObject().sign(installed, 25, null, Sm2Kit.e(TokenCerts.key(der), message))));
    }
}
