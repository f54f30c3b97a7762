/*
 * Acts as another app: each exported service is started with Robolectric, bound by component name,
 * and wrapped in a plain Binder so that calls go through Parcels as they would across processes.
 * Before each test a signing and an encryption certificate are imported into the app's file
 * device, and their Base64 encodings serve as the handles passed to the services. Each answer is a
 * JSON object whose data is checked with JCE or BouncyCastle: signatures are verified with the
 * signing certificate and decryptions compared with the test's own bytes. Calls that show the
 * certificate chooser run off the main thread while the test clicks an entry in the dialog.
 */
package net.belrerix.pki.crypto.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.res.AppResources;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.AppCerts;
import net.belrerix.testsupport.ProviderSupport;

/** Another app binds each exported AIDL service of the started app and gets JSON {code,msg,data} answers. */
@RunWith(RobolectricTestRunner.class)
public class AidlServicesTest {
    /**
     * PIN of the file device's keys as AppCerts sets them up; the error checks pass other PINs to
     * get code 6.
     */
    private static final String PIN = AppCerts.PIN;
    /**
     * Encoded with the platform charset; every check compares these bytes with what the services
     * return, so only consistency matters.
     */
    private final byte[] data = "data from another app".getBytes();
    private Device2 file;
    private X509Certificate signCert;
    private X509Certificate encCert;
    private String signB64;
    private String encB64;

    @After
    public void tearDown() {
        // Clears native and soft-token state so that keys imported in one test are not seen in the
        // next.
        NativeState.reset();
        SoftTokens.reset();
    }

    /** A signing and an encryption key on the app's file device. */
    @Before
    public void keys() throws Exception {
        file = AppCerts.fileDevice();
        // The subject CN given here is the name choose() later picks from the chooser list.
        signCert = (X509Certificate) AppCerts.importNew(file, "Aidl Signer", 2, "RSA").getCertificate();
        encCert = (X509Certificate) AppCerts.importNew(file, "Aidl Encrypter", 1, "RSA").getCertificate();
        signB64 = b64(signCert.getEncoded());
        encB64 = b64(encCert.getEncoded());
    }

    /** Binds the service as another app does (by its component, which the manifest exports); calls go through Parcels. */
    private static IBinder bind(Class<? extends Service> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, cls);
        // Fails early if the manifest does not export the service, since another app could not
        // bind it.
        assertTrue(app.getPackageManager().getServiceInfo(name, 0).exported);
        Intent intent = new Intent().setComponent(name);
        // Robolectric does not create services on bindService by itself: the service is built and
        // its onBind binder registered for this component first.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                Robolectric.buildService(cls, intent).create().get().onBind(intent));
        // The one-element array lets the anonymous connection hand the binder out.
        final IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; idling it runs onServiceConnected,
        // so bound[0] is set after this line.
        shadowOf(Looper.getMainLooper()).idle();
        final IBinder service = bound[0];
        return new Binder() { // the binder as a client in another process holds it: no local interface
            @Override
            protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) throws RemoteException {
                // Every call reaches the service's own onTransact, with arguments and answer
                // marshalled as Parcels.
                return service.transact(code, in, reply, flags);
            }
        };
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** The data of a successful answer. */
    private static String ok(String json) {
        // Fails with the whole answer as the message unless code is 0, then returns the data field
        // as a string, which may itself be JSON.
        JSONObject o = JSON.parseObject(json);
        assertEquals(json, 0, o.getIntValue("code"));
        return o.getString("data");
    }

    private void verifies(String sigB64) throws Exception {
        // The raw signature, Base64-decoded, must verify over data with the signing certificate's
        // key under SHA256withRSA.
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(signCert.getPublicKey());
        v.update(data);
        assertTrue(v.verify(Base64.getDecoder().decode(sigB64)));
    }

    private void verifiesSignedData(String b64) throws Exception {
        // The content must be attached, since getSignedContent is what is compared with data.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(b64));
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert)));
    }

    private byte[] rsaEncrypted() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypted to the encryption certificate, so only the key on the device can open it.
        c.init(Cipher.ENCRYPT_MODE, encCert.getPublicKey());
        return c.doFinal(data);
    }

    private byte[] envelope() throws Exception {
        // An envelope for the encryption certificate with an AES-128-CBC content key, made by
        // BouncyCastle outside the app.
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encCert));
        return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())
                .getEncoded();
    }

    /** The RecipientInfos of an envelope and the content key that decryptKey must give back, checked by opening the content. */
    private void checkDecryptKey(String answer, byte[] envelope) throws Exception {
        // The data is JSON naming the certificate used under b64Cert and holding the content key,
        // Base64-encoded, under origin.
        JSONObject origin = JSON.parseObject(ok(answer));
        assertEquals(encB64, origin.getString("b64Cert"));
        org.bouncycastle.asn1.cms.EnvelopedData ed = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(
                ContentInfo.getInstance(envelope).getContent());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the OCTET STRING parameter of the content encryption algorithm; decrypting the
        // content with it and the returned key must give data.
        aes.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(Base64.getDecoder().decode(origin.getString("origin")), "AES"),
                new javax.crypto.spec.IvParameterSpec(org.bouncycastle.asn1.ASN1OctetString.getInstance(
                        ed.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters()).getOctets()));
        assertArrayEquals(data, aes.doFinal(ed.getEncryptedContentInfo().getEncryptedContent().getOctets()));
    }

    private static String recipientInfos(byte[] envelope) throws Exception {
        // Only the RecipientInfos SET leaves the test, so decryptKey has nothing but the wrapped
        // key to work on.
        ASN1Set ris = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent())
                .getRecipientInfos();
        return b64(ris.getEncoded());
    }

    /** Runs a call that shows the certificate chooser (several candidates) and picks the one named cn. */
    private static String choose(Callable<String> call, String cn) throws Exception {
        // The call waits on the user's choice; the dialog is read right after, so untilDialog must
        // return with the chooser showing and the answer pending in f.
        Future<String> f = ProviderSupport.untilDialog(call);
        ListView list = ShadowDialog.getLatestDialog().findViewById(AppResources.Id.select_cert_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (cn.equals(((net.belrerix.pki.Certificate) list.getAdapter().getItem(i)).getSubjectCN())) {
                // Clicks each entry whose subject CN equals cn, which completes the pending call.
                list.performItemClick(null, i, i);
            }
        }
        return ProviderSupport.offMain(() -> f.get());
    }

    @Test
    public void externalUnionServiceSignsDecryptsSelectsAndReadsSeals() throws Exception {
        final ExternalUnionInterface service = ExternalUnionInterface.Stub.asInterface(bind(IExternalUnionService.class));

        // The data form and the prehashed form must both give a SHA256withRSA signature of data
        // that verifies with the signing certificate.
        verifies(ok(service.sign(Signature.SHA256WITHRSA, signB64, PIN, b64(data))));
        verifies(ok(service.signHash(Signature.SHA256WITHRSA, signB64, PIN, b64(MessageDigest.getInstance("SHA-256").digest(data)))));
        verifiesSignedData(ok(service.signedData(signB64, b64(data), Signature.SHA256WITHRSA, false, 0, PIN, null)));
        // An RSA PKCS#1 ciphertext made with the encryption certificate's public key decrypts back
        // to data.
        assertEquals(b64(data), ok(service.decrypt(encB64, b64(rsaEncrypted()), PIN)));
        byte[] envelope = envelope();
        // envelopedDataDecrypt answers with JSON carrying the plain content, Base64-encoded, under
        // origin.
        assertEquals(b64(data), JSON.parseObject(ok(service.envelopedDataDecrypt(b64(envelope), PIN))).getString("origin"));
        checkDecryptKey(service.decryptKey(recipientInfos(envelope), PIN), envelope);

        // The listing must include the imported signing certificate among whatever else it holds.
        assertTrue(ok(service.selectCerts("Signature")).contains(signB64));
        // The single-select form opens the chooser; picking the entry named Aidl Signer must
        // return exactly its Base64 certificate.
        assertEquals(signB64, ok(choose(() -> service.selectSingleCert("Signature"), "Aidl Signer")));

        // a seal written to the device as the seal screen does: listed by name, read by name and by certificate
        byte[] seal = "seal picture".getBytes();
        file.setSeal(PIN, 0, "Aidl Seal", seal);
        // The quotes make the match a whole JSON string rather than part of another name.
        assertTrue(ok(service.getAllSealsName()).contains("\"Aidl Seal\""));
        // The seal comes back in hex; lower-casing makes the comparison independent of letter
        // case.
        assertEquals(Hex.toHexString(seal), ok(service.getDataBySealName("Aidl Seal")).toLowerCase());
        // The lookup by the signing certificate returns an array whose first entry must be this
        // seal.
        assertEquals("Aidl Seal", JSON.parseArray(ok(service.getDataByCert(signB64))).getJSONObject(0).getString("sealName"));

        // errors: no PIN 6, a wrong PIN 6, an unknown certificate type 1
        assertEquals(6, JSON.parseObject(service.sign(Signature.SHA256WITHRSA, signB64, "", b64(data))).getIntValue("code"));
        // A wrong PIN gets the same code 6 as an empty one.
        assertEquals(6, JSON.parseObject(service.decrypt(encB64, b64(rsaEncrypted()), "00000000")).getIntValue("code"));
        assertEquals(1, JSON.parseObject(service.selectCerts("All")).getIntValue("code"));
    }

    @Test
    public void olderServicesSignDecryptAndSelect() throws Exception {
        // The older interfaces each have their own exported service, bound separately; their
        // methods take the same arguments and give the same JSON answers as the union service.
        SignatureInterface2 signature = SignatureInterface2.Stub.asInterface(bind(ISignatureService.class));
        verifies(ok(signature.sign(Signature.SHA256WITHRSA, signB64, PIN, b64(data))));
        verifies(ok(signature.signHash(Signature.SHA256WITHRSA, signB64, PIN, b64(MessageDigest.getInstance("SHA-256").digest(data)))));
        SignedDataInterface signedData = SignedDataInterface.Stub.asInterface(bind(ISignedDataService.class));
        verifiesSignedData(ok(signedData.sign(signB64, b64(data), Signature.SHA256WITHRSA, false, 0, PIN, null)));

        // This interface names its stub EnvelopedDataStub, as the certificate interface names its
        // CertInterfaceStub.
        IEnvelopedDataInterface enveloped = IEnvelopedDataInterface.EnvelopedDataStub.asInterface(bind(IEnvelopedDataService.class));
        byte[] envelope = envelope();
        assertEquals(b64(data), JSON.parseObject(ok(enveloped.envelopedDataDecrypt(b64(envelope), PIN))).getString("origin"));
        checkDecryptKey(enveloped.decryptKey(recipientInfos(envelope), PIN), envelope);

        final ICertInterface certs = ICertInterface.CertInterfaceStub.asInterface(bind(ICertService.class));
        // The certificate service lists encryption certificates when asked for Encrypt.
        assertTrue(ok(certs.selectCerts("Encrypt")).contains(encB64));
        assertEquals(signB64, ok(choose(() -> certs.selectSingleCert("Signature"), "Aidl Signer")));
        assertEquals(b64(data), ok(certs.decrypt(encB64, b64(rsaEncrypted()), PIN)));

        file.setSeal(PIN, 0, "Old Seal", "old seal".getBytes());
        SealInterface seals = SealInterface.Stub.asInterface(bind(ISealService.class));
        // Here the seal is looked up by the encryption certificate, where the union test used the
        // signing one.
        assertEquals("Old Seal", JSON.parseArray(ok(seals.getDataByCert(encB64))).getJSONObject(0).getString("sealName"));
    }
}
