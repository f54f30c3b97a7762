package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ASN.1 stack's signers, verifiers, hashers, encrypters and MACs over the native library (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BelrerixAdaptersTest {
    private static final byte[] MSG = "a message for the native adapters".getBytes(StandardCharsets.UTF_8);

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void pfxKeysFromTheStoreSignDecryptAndMac() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        java.security.cert.X509Certificate x = TestPki.cert("C=CN,CN=Store User", kp,
                TestPki.SIGN_USAGE | TestPki.ENC_USAGE, "SHA256withRSA");
        CertStore cs = CertStore.loadPfx(TestPki.pfx("user", kp.getPrivate(), x, "pfx-pass"), "pfx-pass");
        BelrerixMyStore store = new BelrerixMyStore(cs, 0, "pfx-pass");
        Iterator<X509CertificateAndPrivateKey> it = store.iterator();
        X509CertificateAndPrivateKey entry = it.next();
        assertFalse(it.hasNext());
        assertArrayEquals(x.getEncoded(), entry.getCert().getASN1Object().encode());

        SignedDataBuilder builder = new SignedDataBuilder();
        builder.setContent(MSG);
        builder.setHasher(new BelrerixHasher());
        Signer signer = new Signer(entry.getCert(), entry.getSigner());
        signer.setSignatureAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11"));
        builder.addSigner(signer);
        byte[] sd = builder.sign().encode(true);
        assertTrue(new SignedData(sd).verify(0, new BelrerixVerifier(), new BelrerixHasher(), (X509Certificate) null));
        assertTrue(new CMSSignedData(sd).getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(x)));
        byte[] changed = sd.clone();
        changed[changed.length - 1] ^= 1; // the end of the signature value
        assertFalse(new SignedData(changed).verify(0, new BelrerixVerifier(), new BelrerixHasher(), (X509Certificate) null));

        EnvelopedDataBuilder eb = new EnvelopedDataBuilder();
        eb.setEncryptAlgorithm(4);
        eb.setPublicKeyEncrypter(new BelrerixPublicKeyEncrypter());
        eb.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
        eb.setSymEncrypter(new JCESymEncrypter());
        eb.addCert(entry.getCert(), 1);
        byte[] env = eb.encypt(MSG, 0, MSG.length).encode(true);
        EnvelopedData opened = new EnvelopedData(env, 0, env.length);
        opened.setSymEncrypter(new JCESymEncrypter());
        opened.setCertAndPrivKey(entry);
        assertArrayEquals(MSG, opened.decrypt());

        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        assertArrayEquals(hmac.doFinal(MSG), new BelrerixMac().mac(
                AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9"), key, MSG, 0, MSG.length));
        store.free();
    }
}
