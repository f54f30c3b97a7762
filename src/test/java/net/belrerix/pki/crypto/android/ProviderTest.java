/*
 * Drives the provider's service layer end to end: each test starts a provider with
 * ProviderSupport.start, puts TestPki keys and certificates on the file device with importPfx, and
 * calls the provider's device, certificate, signing and decryption services. Results are checked
 * apart from the provider, with the JDK Signature class and Bouncy Castle's CMS and TSP parsers.
 * Calls that open a dialog run off the main thread through untilDialog and offMain while the test
 * clicks the dialog, and toCallable unwraps their failures. tearDown releases the provider and
 * resets the shared native, soft-token and USB state, so no test sees another's keys or devices.
 */
package net.belrerix.pki.crypto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;
import static net.belrerix.testsupport.ProviderSupport.fileDevice;
import static net.belrerix.testsupport.ProviderSupport.importPfx;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.crypto.android.ble.BleDeviceManager;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.res.AppResources;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalCrlServer;
import net.belrerix.stubs.server.LocalOcspResponder;
import net.belrerix.stubs.server.LocalTsa;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;
import net.belrerix.testsupport.HaiTaiSupport;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPki;

/** The service layer as the Application starts it (ProviderFactory.createProvider(2)), over the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * The PIN the tests pass when signing and decrypting with the imported keys; those calls
     * succeed with it, and the dialog test treats 87654321 as a wrong PIN.
     */
    static final String PIN = "12345678";

    /**
     * Set by start so that tearDown can release it; it stays null when a test fails before
     * starting, and tearDown then skips the release.
     */
    private Provider provider;

    /** Starts the provider as the Application does; tearDown releases it as Application.onTerminate does. */
    Provider start() throws Exception {
        provider = ProviderSupport.start();
        return provider;
    }

    @After
    public void tearDown() throws Exception {
        // With no provider there is nothing to release, but the shared state below is still reset,
        // because a failed start may have left some of it behind.
        if (provider != null) {
            provider.release();
            // BleDeviceManager is reached through getInstance, so it is shared across tests;
            // clearing it keeps a key connected in one test out of the next one's device list.
            BleDeviceManager.getInstance().clearDevices();
        }
        NativeState.reset();
        SoftTokens.reset();
        ShadowUsbBulkConnection.clear();
    }

    /**
     * Matches by DER bytes, because the provider's Certificate and the JDK's X509Certificate are
     * different types; returns on the first match, and an empty list gives false.
     */
    static boolean contains(List<Certificate> certs, X509Certificate x) throws Exception {
        for (Certificate c : certs) {
            if (java.util.Arrays.equals(c.derEncode(), x.getEncoded())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void providerListsTheFileDeviceAndAnImportedPfxAndSignsWithIt() throws Exception {
        Provider provider = start();
        Device2 file = fileDevice(provider);
        assertTrue(file.getId().startsWith("52#"));
        // A new file device holds no certificates, so the count of 1 below is the import alone.
        assertTrue(file.getAllCerts().isEmpty());

        KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("CN=PFX Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        importPfx(file, kp, x, 2);
        assertEquals(1, file.getAllCerts().size());
        assertArrayEquals(x.getEncoded(), file.getAllCerts().get(0).derEncode());
        // The imported signing certificate must also reach the provider-wide list of signing
        // certificates, not only the device's own list.
        assertTrue(contains(provider.getCertificateService().getSignCertificates(), x));

        SignOperator signer = provider.getSignOperator();
        // setCertificate with the PIN comes first, then update feeds the data and getSignature
        // signs everything fed since.
        signer.setCertificate(Signature.SHA256WITHRSA, new Certificate(x.getEncoded()), PIN);
        byte[] data = "data signed on the file device".getBytes("UTF-8");
        signer.update(data, 0, data.length);
        // The signature is checked with the JDK's own verifier and the public key, so a wrong hash
        // or padding fails here.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(kp.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signer.getSignature()));
    }

    /**
     * Ids are copied in the order getDevices returns them; the registry test relies on index 0
     * being the first device listed.
     */
    static List<String> deviceIds(Provider provider) {
        List<String> ids = new java.util.ArrayList<String>();
        for (Device2 d : provider.getDeviceManager().getDevices()) {
            ids.add(d.getId());
        }
        return ids;
    }

    /** Sends a system broadcast to the app and waits until the device list passes the check. */
    static void broadcastUntil(Provider provider, Intent intent, String idPrefix, boolean listed) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Up to 2000 rounds with a 10 ms sleep each, so the wait stops after roughly 20 seconds;
        // each round idles the main looper so the receiver and any work it posts can run.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean found = false;
            for (String id : deviceIds(provider)) {
                // Any id with the prefix counts, so listed true waits for one to appear and listed
                // false waits until none is left.
                found |= id.startsWith(idPrefix);
            }
            if (found == listed) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only on timeout; the message names the broadcast and the ids that were listed at
        // the end.
        fail(intent.getAction() + ": " + deviceIds(provider));
    }

    @Test
    public void deviceRegistryBuildsTheDevicesTheConfigAssetNames() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final Provider provider = start();
        // The count of supported devices from the config asset is fixed at 11, so a change to the
        // asset shows up here.
        assertEquals(11, ConfigManager.getInstance().getSupportiveDevices().size());
        assertTrue(deviceIds(provider).toString(), deviceIds(provider).get(0).startsWith("56#")); // the TF card

        // USB: the HaiTai key (its VID/PID in the config) joins on attach and leaves on detach
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        // Registers a USB device with these vendor and product ids, backed by a new soft token
        // with serial OTG0000004.
        HaiTaiSupport.plugOtg(ctx, 0x5448, 0x0001, SoftTokens.create("OTG0000004"));
        // The first device is taken because the plug above is the only one in the list.
        UsbDevice key = usb.getDeviceList().values().iterator().next();
        broadcastUntil(provider, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, key), "4#", true);
        // The device is removed from the UsbManager before the detach broadcast, so the registry
        // finds it gone when it handles the broadcast.
        shadowOf(usb).removeUsbDevice(key);
        broadcastUntil(provider, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, key), "4#", false);

        // Bluetooth: only names the config knows are supported; a connected key joins, and leaves when disconnected
        final ConnectionManager connections = provider.getConnectionManager();
        // The two calls differ in name as well as address, and only K5-0001 is accepted.
        assertTrue(connections.checkDevice("00:11:22:33:44:55", "K5-0001"));
        assertFalse(connections.checkDevice("00:11:22:33:44:66", "Headset"));
        // Binds the address to a new token's serial, so connecting this address reaches that token
        // and its device id ends in BLE0000055.
        SoftTokens.bind("00:11:22:33:44:55", SoftTokens.create("BLE0000055").serial());
        ProviderSupport.offMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                connections.connectDevice("00:11:22:33:44:55", "K5-0001");
                return null;
            }
        });
        // Once connectDevice returns, the key is already listed under 55# and the bound serial,
        // with no broadcast needed.
        assertTrue(deviceIds(provider).contains("55#BLE0000055"));
        // The permission is granted and the name is set before the broadcast, so the device that
        // the intent carries reports K5-0001.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(ble).setName("K5-0001");
        broadcastUntil(provider, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ble), "55#", true);
        // After the connection broadcast, the connection manager lists the key by its address as
        // its first device.
        assertEquals("00:11:22:33:44:55", connections.getDevices().get(0).getAddress());
        ProviderSupport.offMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                connections.disconnectDevice("00:11:22:33:44:55");
                return null;
            }
        });
        // A disconnect takes the key out of both the connection list and the device list.
        assertTrue(connections.getDevices().isEmpty());
        assertFalse(deviceIds(provider).contains("55#BLE0000055"));
        // Connecting a name the config does not know must throw PkiException; any return, or any
        // other exception, fails the test.
        try {
            ProviderSupport.offMain(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    connections.connectDevice("00:11:22:33:44:66", "Headset");
                    return null;
                }
            });
            fail("an unsupported Bluetooth device was connected");
        } catch (PkiException expected) {
        }
    }

    @Test
    public void signAndEncryptCertificatesAreSelectedByKeyUsage() throws Exception {
        final Provider provider = start();
        Device2 file = fileDevice(provider);
        KeyPair signKeys = TestPki.keys("RSA");
        // The two certificates differ only in their key usage bits, SIGN_USAGE or ENC_USAGE, so
        // the lists below can be told apart by usage alone.
        X509Certificate sign = TestPki.cert("CN=Signer", signKeys, TestPki.SIGN_USAGE, "SHA256withRSA");
        importPfx(file, signKeys, sign, 2);
        KeyPair encKeys = TestPki.keys("RSA");
        X509Certificate enc = TestPki.cert("CN=Encrypter", encKeys, TestPki.ENC_USAGE, "SHA256withRSA");
        importPfx(file, encKeys, enc, 1);

        final CertificateService certs = provider.getCertificateService();
        // Each certificate must appear only in the list that matches its usage, not in both.
        assertTrue(contains(certs.getSignCertificates(), sign));
        assertFalse(contains(certs.getSignCertificates(), enc));
        assertTrue(contains(certs.getEncryptCertificates(), enc));
        assertFalse(contains(certs.getEncryptCertificates(), sign));

        // several candidates (the TF card's too): the chooser asks; the pick is returned, a cancel throws
        Callable<Certificate> select = new Callable<Certificate>() {
            @Override
            public Certificate call() throws Exception {
                return certs.selectSignCertificate();
            }
        };
        // untilDialog returns the pending call once a dialog is showing, which the getLatestDialog
        // lookup below relies on.
        Future<Certificate> picked = ProviderSupport.untilDialog(select);
        ListView list = ShadowDialog.getLatestDialog().findViewById(AppResources.Id.select_cert_listview);
        // The row whose subject CN is Signer is clicked; the other rows, such as the card's
        // certificates, are left alone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Signer".equals(((Certificate) list.getAdapter().getItem(i)).getSubjectCN())) {
                list.performItemClick(null, i, i);
            }
        }
        // The result is read through offMain and toCallable, so a failure inside the selection
        // surfaces as its own exception type.
        assertArrayEquals(sign.getEncoded(), ProviderSupport.offMain(toCallable(picked)).derEncode());
        // A second call opens a new chooser; pressing its cancel button must end the call with
        // UserCancelException.
        Future<Certificate> cancelled = ProviderSupport.untilDialog(select);
        ShadowDialog.getLatestDialog().findViewById(AppResources.Id.btn_interface_dialog_cancel).performClick();
        try {
            ProviderSupport.offMain(toCallable(cancelled));
            fail("a cancelled choice returned a certificate");
        } catch (UserCancelException expected) {
        }
    }

    /**
     * Adapts a Future for offMain; an ExecutionException is replaced by its cause, so callers can
     * catch UserCancelException or PinErrorException directly.
     */
    static <T> Callable<T> toCallable(final Future<T> f) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    return f.get();
                } catch (ExecutionException e) {
                    throw (Exception) e.getCause();
                }
            }
        };
    }

    @Test
    public void ocspAndCrlChecksGoThroughOkHttpToTheLocalServers() throws Exception {
        Provider provider = start();
        // Both bits are set so that the root and the CA may sign certificates as well as CRLs.
        int caUsage = org.bouncycastle.asn1.x509.KeyUsage.keyCertSign | org.bouncycastle.asn1.x509.KeyUsage.cRLSign;
        // Validity starts a day back, so the certificates are already valid when they are checked.
        Date from = new Date(System.currentTimeMillis() - TestPki.DAY);
        KeyPair rootKeys = TestPki.keys("secp256r1");
        X509Certificate root = TestPki.cert("CN=Root", rootKeys, caUsage, "SHA256withECDSA");
        KeyPair caKeys = TestPki.keys("secp256r1");
        // The chain is root, then CA, then user; the stranger is issued by the root directly and
        // so not by the CA behind the responder or CRL server.
        X509Certificate ca = TestPki.cert("CN=CA", caKeys.getPublic(), root, rootKeys.getPrivate(), caUsage, from, 365, "SHA256withECDSA");
        X509Certificate user = TestPki.cert("CN=User", TestPki.keys("secp256r1").getPublic(), ca, caKeys.getPrivate(),
                TestPki.SIGN_USAGE, from, 365, "SHA256withECDSA");
        X509Certificate stranger = TestPki.cert("CN=Stranger", TestPki.keys("secp256r1").getPublic(), root, rootKeys.getPrivate(),
                TestPki.SIGN_USAGE, from, 365, "SHA256withECDSA");
        // The root and CA go into the current user's stores, so the user certificate's chain can
        // be built up to the root.
        new CertStore(CertStore.CURRENT_USER, CertStore.ROOT).addCertificate(new Certificate(root.getEncoded()));
        new CertStore(CertStore.CURRENT_USER, CertStore.CA).addCertificate(new Certificate(ca.getEncoded()));

        CertificateService certs = provider.getCertificateService();
        try (LocalOcspResponder responder = new LocalOcspResponder(ca, caKeys.getPrivate())) {
            assertTrue(certs.getVerifiedData(new Certificate(user.getEncoded()), responder.url()).length > 0);
            try {
                // The stranger must fail with a PkiException that is not CertRevokedException, so
                // an unknown issuer is reported apart from a revocation.
                certs.getVerifiedData(new Certificate(stranger.getEncoded()), responder.url());
                fail("a certificate of another issuer passed");
            } catch (PkiException expected) {
                assertFalse(expected instanceof CertRevokedException);
            }
            // The same request that passed above must now fail with CertRevokedException.
            responder.revoke(user.getSerialNumber(), new Date());
            try {
                certs.getVerifiedData(new Certificate(user.getEncoded()), responder.url());
                fail("a revoked certificate passed");
            } catch (CertRevokedException expected) {
            }
        }
        try (LocalCrlServer crls = new LocalCrlServer(ca, caKeys.getPrivate())) {
            assertTrue(certs.getCrlVerifiedData(new Certificate(user.getEncoded()), crls.url()).length > 0);
            // The revocation date is a minute in the past, so the revocation is already in effect
            // when the next check reads the CRL.
            crls.revoke(user.getSerialNumber(), new Date(System.currentTimeMillis() - 60000));
            try {
                certs.getCrlVerifiedData(new Certificate(user.getEncoded()), crls.url());
                fail("a certificate on the CRL passed");
            } catch (CertRevokedException expected) {
            }
        }
    }

    @Test
    public void missingPinIsAskedForInThePasswordDialog() throws Exception {
        Provider provider = start();
        KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("CN=Dialog Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        importPfx(fileDevice(provider), kp, x, 2);
        final SignOperator signer = provider.getSignOperator();
        final byte[] data = "data".getBytes("UTF-8");
        Callable<byte[]> sign = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                signer.update(data, 0, data.length);
                return signer.getSignature();
            }
        };
        // Three rounds: a wrong PIN, the right PIN, and null for pressing cancel.
        String[] answers = {"87654321", PIN, null};
        for (String answer : answers) {
            // A null PIN leaves the signer without one, so getSignature has to ask for it in the
            // password dialog.
            signer.setCertificate(Signature.SHA256WITHRSA, new Certificate(x.getEncoded()), null);
            Future<byte[]> f = ProviderSupport.untilDialog(sign);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (answer != null) {
                ((EditText) dialog.findViewById(AppResources.Id.input_dialog_password)).setText(answer);
                dialog.findViewById(AppResources.Id.input_dialog_ok).performClick();
            } else {
                dialog.findViewById(AppResources.Id.input_dialog_cancel).performClick();
            }
            // Exactly one outcome fits each answer: a signature only for the right PIN,
            // PinErrorException only for the wrong one, UserCancelException only for cancel.
            try {
                byte[] sig = ProviderSupport.offMain(toCallable(f));
                assertEquals(PIN, answer);
                java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
                verifier.initVerify(kp.getPublic());
                verifier.update(data);
                assertTrue(verifier.verify(sig));
            } catch (PinErrorException e) {
                assertEquals("87654321", answer);
                assertTrue(e.getMessage(), e.getMessage().contains("9"));
            } catch (UserCancelException e) {
                assertEquals(null, answer);
            }
        }
    }

    @Test
    public void signedDataGetsATimeStampAndEnvelopesAreDecryptedOnTheDevice() throws Exception {
        Provider provider = start();
        Device2 file = fileDevice(provider);
        KeyPair signKeys = TestPki.keys("RSA");
        X509Certificate sign = TestPki.cert("CN=Signer", signKeys, TestPki.SIGN_USAGE, "SHA256withRSA");
        importPfx(file, signKeys, sign, 2);
        KeyPair encKeys = TestPki.keys("RSA");
        X509Certificate enc = TestPki.cert("CN=Encrypter", encKeys, TestPki.ENC_USAGE, "SHA256withRSA");
        importPfx(file, encKeys, enc, 1);
        byte[] data = "the content".getBytes("UTF-8");

        // SignedData (attached), then a time stamp from the TSA on the signature through the OkHttp requester
        CryptoHelper signedData = provider.getCryptoHelper();
        signedData.setSignCertificate(new Certificate(sign.getEncoded()));
        signedData.setSignAlgorithm(0, Signature.SHA256WITHRSA);
        // Not detached, so the content travels inside the SignedData and can be read back from the
        // stamped result below.
        signedData.setDetached(false);
        signedData.sign(PIN, data, 0, data.length);
        KeyPair tsaKeys = TestPki.keys("RSA");
        // A self-signed TSA certificate with a critical extended key usage of time stamping alone,
        // as time stamp tokens require.
        X509Certificate tsaCert = TestCerts.x509(TestCerts.cert("CN=TSA", tsaKeys.getPublic(), "CN=TSA", tsaKeys.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        byte[] stamped;
        try (LocalTsa tsa = new LocalTsa(tsaCert, tsaKeys.getPrivate())) {
            // The TSA server is only reachable inside this block, so the stamp has to be fetched
            // before it closes.
            stamped = signedData.addTimeStamp(tsa.url());
        }
        CMSSignedData cms = new CMSSignedData(stamped);
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sign)));
        // The token is read from the signer's unsigned attribute id_aa_signatureTimeStampToken and
        // parsed as its own SignedData.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The imprint must be the SHA-256 of the signature value, so the stamp covers the
        // signature and not the content.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());

        // an envelope to the encryption certificate is opened with the key on the device
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(enc));
        byte[] envelope = gen.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        assertArrayEquals(data, provider.getCertEncryptor().decrypt(PIN, envelope, 0, envelope.length));
    }
}
